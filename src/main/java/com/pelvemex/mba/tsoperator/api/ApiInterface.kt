/*
 * Declares the backend's Retrofit endpoints: loading and saving the customer's profile, changing
 * the phone in two steps (send, then verify an OTP), listing states and cities, and uploading a
 * profile picture. Every call takes the auth token as a header and returns a Call that ApiRepo
 * enqueues. Bodies go as JSON through the Gson converter, except the picture, which goes as one
 * multipart part.
 */
package com.pelvemex.mba.tsoperator.api

import com.pelvemex.mba.tsoperator.pojo.city_list.CityListResponse
import com.pelvemex.mba.tsoperator.pojo.personal_info.PersonalInfoResponse
import com.pelvemex.mba.tsoperator.pojo.profile_pic_update.Response.ProfilePicUpdateResponse
import com.pelvemex.mba.tsoperator.pojo.state_list.StateListResponse
import com.pelvemex.mba.tsoperator.pojo.update_personal_info.Request.UpdatePersonalInfoRequest
import com.pelvemex.mba.tsoperator.pojo.update_personal_info.Response.UpdatePersonalInfoResponse
import com.pelvemex.mba.tsoperator.pojo.update_phone_no.Request.UpdatePhoneNoRequest
import com.pelvemex.mba.tsoperator.pojo.update_phone_no.Response.UpdatePhoneNoResponse
import com.pelvemex.mba.tsoperator.pojo.verify_otp.Request.VerifyOTPRequest
import com.pelvemex.mba.tsoperator.pojo.verify_otp.Response.VerifyOTPResponse
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiInterface {
    @GET("customer/personal-info")
    fun getPersonalInfoApi(@Header(AUTH_HEADER) authToken: String): Call<PersonalInfoResponse>

    @POST("customer/personal-info")
    fun updatePersonalInfoApi(
        @Header(AUTH_HEADER) authToken: String,
        @Body request: UpdatePersonalInfoRequest
    ): Call<UpdatePersonalInfoResponse>

    @POST("customer/phone")
    fun updatePhoneNoApi(@Header(AUTH_HEADER) authToken: String, @Body request: UpdatePhoneNoRequest): Call<UpdatePhoneNoResponse>

    @POST("customer/phone/verify")
    fun verifyOTPApi(@Header(AUTH_HEADER) authToken: String, @Body request: VerifyOTPRequest): Call<VerifyOTPResponse>

    @GET("states")
    fun getStateListApi(@Header(AUTH_HEADER) authToken: String, @Query("countryCode") countryCode: String): Call<StateListResponse>

    /**
     * Cities are looked up by state within a country, so both codes go as query parameters, e.g.
     * cities?stateCode=NLE&countryCode=MX.
     */
    @GET("cities")
    fun getCityListApi(
        @Header(AUTH_HEADER) authToken: String,
        @Query("stateCode") stateCode: String,
        @Query("countryCode") countryCode: String
    ): Call<CityListResponse>

    @Multipart
    @POST("customer/profile-pic")
    fun profilePicUpdateApi(
        @Header(AUTH_HEADER) authToken: String,
        @Part profileImage: MultipartBody.Part
    ): Call<ProfilePicUpdateResponse>

    companion object {
        // The token goes in this header exactly as given, so an empty string sends an empty
        // header.
        const val AUTH_HEADER = "authToken"
    }
}
