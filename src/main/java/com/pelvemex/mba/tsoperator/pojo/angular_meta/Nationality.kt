package com.pelvemex.mba.tsoperator.pojo.angular_meta

/**
 * Filled by Gson from the nationalities resource; code is sent as countryCode.
 */
class Nationality {
    var code: String? = null
    var country: String? = null

    /** The spinner shows the country name. */
    override fun toString() = country.toString()
}
