package com.pelvemex.mba.tsoperator.pojo.login

/** The stored login reply; the screens read and update the customer in it. */
class LoginResponse {
    var body: Body? = null

    class Body {
        var customer: Customer? = null
    }

    class Customer {
        /**
         * Sent as the authToken header and in the bodies of updates.
         */
        var authenticationToken: String? = null
        var firstName: String? = null
        var lastName: String? = null
        var mobileNumber: String? = null
    }
}
