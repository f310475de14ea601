package com.pelvemex.mba.tsoperator.app_data

import com.pelvemex.mba.tsoperator.pojo.angular_meta.Nationality

/** Data the app loads at start and the screens share. */
object AppData {
    /**
     * Stays empty until OperatorApplication fills it from the raw nationalities file.
     */
    var nationalityList = mutableListOf<Nationality?>()
}
