/*
 * Shortcuts for view visibility and short toasts; GONE frees the view's layout space, while
 * INVISIBLE keeps it.
 */
package com.pelvemex.mba.tsoperator.util.extentions

import android.content.Context
import android.view.View
import android.widget.Toast

fun gone(view: View) {
    view.visibility = View.GONE
}

fun visible(view: View) {
    view.visibility = View.VISIBLE
}

fun invisible(view: View) {
    view.visibility = View.INVISIBLE
}

fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
