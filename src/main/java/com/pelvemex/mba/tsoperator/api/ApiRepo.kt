/*
 * Runs any Retrofit call asynchronously behind a progress bar and turns its outcome into one of
 * three ApiListener callbacks, each tagged with the caller's url string.
 */
package com.pelvemex.mba.tsoperator.api

import android.app.Activity
import android.content.Context
import android.widget.ProgressBar
import com.pelvemex.mba.tsoperator.listener.ApiListener
import com.pelvemex.mba.tsoperator.util.extentions.gone
import com.pelvemex.mba.tsoperator.util.extentions.visible
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ApiRepo {
    /**
     * Runs [call] with [progressBar] shown and hands its body to [listener] with the same [url],
     * which the caller uses to tell its calls apart.
     */
    fun <T> callRetrofit(
        call: Call<T>,
        context: Context,
        url: String,
        listener: ApiListener,
        progressBar: ProgressBar,
        activity: Activity
    ) {
        visible(progressBar)
        // On Android, Retrofit delivers these callbacks on the main thread, so hiding the bar and
        // the listener's view work happen there.
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                gone(progressBar)
                val body = response.body()
                // A 2xx reply with no body counts as an error. The error text joins code, reason
                // and url, e.g. a 404 on states gives "404 <reason>: states".
                if (response.isSuccessful && body != null) listener.success(url, body)
                else listener.error("${response.code()} ${response.message()}: $url")
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                gone(progressBar)
                // A throwable with no message passes the text "null".
                listener.failure(t.message.toString(), url)
            }
        })
    }
}
