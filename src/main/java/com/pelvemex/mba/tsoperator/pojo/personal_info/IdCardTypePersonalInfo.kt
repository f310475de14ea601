package com.pelvemex.mba.tsoperator.pojo.personal_info

/** One ID card of the customer: its type and number. */
class IdCardTypePersonalInfo {
    /**
     * Either field may be null; the adapter then shows empty text.
     */
    var idCardType: String? = null
    var idCardNumber: String? = null
}
