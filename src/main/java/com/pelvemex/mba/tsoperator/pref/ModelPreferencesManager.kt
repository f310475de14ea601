/*
 * Each model is written with Gson under its own key and read back by parsing the stored string.
 * Only the login reply has a writer here; the colours are only read.
 */
package com.pelvemex.mba.tsoperator.pref

import android.content.Context
import android.content.SharedPreferences
import com.pelvemex.mba.tsoperator.pojo.angular_meta.AppColorCodes
import com.pelvemex.mba.tsoperator.pojo.login.LoginResponse
import com.google.gson.Gson

/** Keeps the app's models as Gson JSON in SharedPreferences; set up once by the Application. */
object ModelPreferencesManager {
    const val PREFERENCES_FILE_NAME = "model_preferences"
    const val KEY_APP_COLORS = "app_color_codes"
    const val KEY_LOGIN = "login_response"

    /**
     * with must run before any get or put; otherwise reading this lateinit property throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    fun with(context: Context) {
        preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
    }

    fun getAppColorResponse(): AppColorCodes? = get(KEY_APP_COLORS, AppColorCodes::class.java)

    fun getLoginResponse(): LoginResponse? = get(KEY_LOGIN, LoginResponse::class.java)

    fun putLoginResponse(loginResponse: LoginResponse) {
        // apply writes to disk in the background, while reads in this process see the new value at
        // once.
        preferences.edit().putString(KEY_LOGIN, Gson().toJson(loginResponse)).apply()
    }

    /**
     * A missing key gives null, not an empty model.
     */
    private fun <T> get(key: String, type: Class<T>): T? =
        preferences.getString(key, null)?.let { Gson().fromJson(it, type) }
}
