/*
 * Gson model of the cities reply; the list arrives under key city.
 */
package com.pelvemex.mba.tsoperator.pojo.city_list

class CityListResponse {
    var code: Int? = null
    var message: String? = null
    var city: List<City>? = null
}
