/*
 * Gson model of the profile save reply: status code and message.
 */
package com.pelvemex.mba.tsoperator.pojo.update_personal_info.Response

class UpdatePersonalInfoResponse {
    var code: Int? = null
    var message: String? = null
}
