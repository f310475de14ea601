package com.pelvemex.mba.tsoperator.util.common

import android.content.ContentResolver
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Button

/** Gives [button] a background of [color] with corners of [radius] dp, and text in [textColor]. */
fun changeColorCode(color: String?, button: Button, radius: Int, textColor: String?) {
    val background = GradientDrawable()
    // dp to pixels: a radius of 8 at density 2.75 gives 22 px.
    background.cornerRadius = radius * button.resources.displayMetrics.density
    // Throws on a missing or malformed colour string.
    background.setColor(Color.parseColor(color))
    button.background = background
    button.setTextColor(Color.parseColor(textColor))
}

/** The display name of the content at [uri], or its last path segment when it has none. */
fun ContentResolver.getFileName(uri: Uri): String {
    var name: String? = null
    // The query may return null or an empty cursor; either falls back to the path.
    query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) name = it.getString(0)
    }
    // Empty when the content has neither a display name nor a path segment.
    return name ?: uri.lastPathSegment ?: ""
}
