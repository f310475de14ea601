package com.pelvemex.mba.tsoperator

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where network replies are delivered, until [done] holds (10 s at most). */
fun idleUntil(done: () -> Boolean): Boolean {
    // Ten seconds of wall time, because replies come from real sockets on other threads.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        // Runs the main-thread tasks already posted, such as Retrofit callbacks.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        // Gives the network threads time to post their replies.
        Thread.sleep(20)
    }
    // Callers go on after a timeout; their assertions then fail.
    return false
}

/** Idles until [activity]'s progress bar has stayed hidden for half a second: its calls have ended. */
fun settle(activity: Activity) {
    var quiet = 0
    idleUntil {
        // Any visible moment resets the count; 26 hidden checks about 20 ms apart make half a
        // second.
        if (activity.findViewById<ProgressBar>(R.id.progress_bar).visibility == View.VISIBLE) quiet = 0 else quiet++
        quiet > 25
    }
}
