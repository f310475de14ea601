/*
 * A state in the states reply; toString supplies the spinner label.
 */
package com.pelvemex.mba.tsoperator.pojo.state_list

class State {
    var code: String? = null
    var name: String? = null

    override fun toString() = name.toString()
}
