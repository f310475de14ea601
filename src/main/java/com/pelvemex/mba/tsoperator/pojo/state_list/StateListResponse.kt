/*
 * Gson model of the states reply: status, message and the states.
 */
package com.pelvemex.mba.tsoperator.pojo.state_list

class StateListResponse {
    var code: Int? = null
    var message: String? = null
    var states: List<State>? = null
}
