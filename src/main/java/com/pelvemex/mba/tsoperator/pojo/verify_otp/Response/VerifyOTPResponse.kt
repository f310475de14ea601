/*
 * Gson model of the OTP check reply: status code and message.
 */
package com.pelvemex.mba.tsoperator.pojo.verify_otp.Response

class VerifyOTPResponse {
    var code: Int? = null
    var message: String? = null
}
