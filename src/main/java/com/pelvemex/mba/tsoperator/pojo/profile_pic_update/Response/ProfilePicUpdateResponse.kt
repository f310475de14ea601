/*
 * Gson model of the picture upload reply: status code and message.
 */
package com.pelvemex.mba.tsoperator.pojo.profile_pic_update.Response

class ProfilePicUpdateResponse {
    var code: Int? = null
    var message: String? = null
}
