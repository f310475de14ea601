package com.pelvemex.mba.tsoperator.pojo.update_phone_no.Response

/** The reply to a phone change: the OTP sent to the new number and the key that verify sends back. */
class UpdatePhoneNoResponse {
    var code: Int? = null
    var message: String? = null
    var otp: String? = null
    /**
     * Sent back unchanged in VerifyOTPRequest; a resend replaces it.
     */
    var key: String? = null
}
