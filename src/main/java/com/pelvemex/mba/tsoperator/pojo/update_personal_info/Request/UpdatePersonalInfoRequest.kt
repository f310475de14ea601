/*
 * Gson body of the profile save. The token travels here as well as in the header, and Gson leaves
 * null fields out.
 */
package com.pelvemex.mba.tsoperator.pojo.update_personal_info.Request

class UpdatePersonalInfoRequest {
    var authToken: String? = null
    var title: String? = null
    var name: String? = null
    var lastName: String? = null
    var dob: String? = null
    var emergencyPhone: String? = null
    var nationalityId: String? = null
    var stateCode: String? = null
    var cityId: String? = null
    var address: String? = null
}
