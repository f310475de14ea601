/*
 * A city in the cities reply; toString supplies the spinner label.
 */
package com.pelvemex.mba.tsoperator.pojo.city_list

class City {
    var id: String? = null
    var name: String? = null

    override fun toString() = name.toString()
}
