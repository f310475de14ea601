package com.pelvemex.mba.tsoperator.listener

/** Receives the outcome of a call made through ApiRepo. */
interface ApiListener {
    /** [url] is the string the call was made with; [response] is the reply's body. */
    fun success(url: String, response: Any)

    /** The server answered with an HTTP error. */
    fun error(error: String)

    /** The call failed before a reply came. */
    fun failure(message: String, url: String)
}
