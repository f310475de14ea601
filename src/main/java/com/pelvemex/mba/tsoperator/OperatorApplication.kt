/*
 * At process start, points ModelPreferencesManager at its preferences file, then reads the raw
 * nationalities JSON array with Gson into AppData's list, so both are ready before any screen
 * opens.
 */
package com.pelvemex.mba.tsoperator

import android.app.Application
import com.pelvemex.mba.tsoperator.app_data.AppData
import com.pelvemex.mba.tsoperator.pojo.angular_meta.Nationality
import com.pelvemex.mba.tsoperator.pref.ModelPreferencesManager
import com.google.gson.Gson

class OperatorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ModelPreferencesManager.with(this)
        resources.openRawResource(R.raw.nationalities).reader().use {
            AppData.nationalityList = Gson().fromJson(it, Array<Nationality?>::class.java).toMutableList()
        }
    }
}
