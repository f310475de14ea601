package com.pelvemex.mba.tsoperator.pojo.angular_meta

/** The app's colours (as colour strings such as "#1565C0"), kept in the preferences. */
class AppColorCodes {
    /**
     * Both values go to Color.parseColor, which throws on a malformed colour.
     */
    var iconsAndButtonsColor: String? = null
    var textTitleColor: String? = null
}
