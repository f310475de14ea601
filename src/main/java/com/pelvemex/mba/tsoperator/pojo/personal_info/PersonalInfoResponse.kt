/*
 * Gson model of the customer's profile reply. Every field but idCardDetails may be null; that list
 * starts empty, so a reply without the key still yields a list.
 */
package com.pelvemex.mba.tsoperator.pojo.personal_info

class PersonalInfoResponse {
    var code: Int? = null
    var message: String? = null
    var title: String? = null
    var name: String? = null
    var lastName: String? = null
    var dob: String? = null
    var mobileNumber: String? = null
    var emergencyPhone: String? = null
    var email: String? = null
    var idCardDetails: MutableList<IdCardTypePersonalInfo?> = mutableListOf()
    var nationalityId: String? = null
    var nationality: String? = null
    var stateCode: String? = null
    var state: String? = null
    var cityId: String? = null
    var city: String? = null
    var address: String? = null
    var profilePic: String? = null
}
