/*
 * Confirms a phone change with the OTP and the change reply's key.
 */
package com.pelvemex.mba.tsoperator.pojo.verify_otp.Request

class VerifyOTPRequest {
    var authToken: String? = null
    var phoneNo: String? = null
    var otp: String? = null
    var key: String? = null
}
