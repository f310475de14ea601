package com.pelvemex.mba.tsoperator.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object APIClient {
    /** The backend's address: by default the stand-in of stubs/ on this machine. */
    var baseUrl = "http://127.0.0.1:8099/"

    private val okHttpClient = OkHttpClient()

    /**
     * A new Retrofit is built on each call, so a changed baseUrl applies from the next call.
     */
    fun getClient(): Retrofit? = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
