/*
 * Gson body that starts a phone change to phoneNo, with the token.
 */
package com.pelvemex.mba.tsoperator.pojo.update_phone_no.Request

class UpdatePhoneNoRequest {
    var authToken: String? = null
    var phoneNo: String? = null
}
