/*
 * Starts whatever activity the app's launch intent names under Robolectric, waits until its calls
 * settle, and prints the form's fields, spinner choices, ID card rows and latest toast rather than
 * asserting on them.
 */
package com.pelvemex.mba.tsoperator

import android.app.Activity
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvemex.mba.tsoperator.api.APIClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/**
 * The host's part only: Robolectric starts the manifest's launcher activity against the backend at
 * -DbaseUrl (default: the stand-in of stubs/ on this machine) and prints what the screen shows.
 * Not run by the plain test command; see the README.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        // Must run before the activity is built, since getClient reads baseUrl each time it builds
        // a Retrofit.
        System.getProperty("baseUrl")?.let { APIClient.baseUrl = it }
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle(activity)
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        // Shows the chosen item and the list size, e.g. "Jalisco (of 2)".
        fun selected(id: Int) = activity.findViewById<Spinner>(id).let { "${it.selectedItem} (of ${it.count})" }
        // The title is the checked radio's text, or "none" when neither is checked.
        val title = listOf(R.id.rb_male, R.id.rb_female).map { activity.findViewById<RadioButton>(it) }
            .firstOrNull { it.isChecked }?.text ?: "none"
        println("Title: $title\nFirst name: ${text(R.id.etName)}\nLast name: ${text(R.id.etLastName)}")
        println("Date of birth: ${text(R.id.tvDob)}\nPhone: ${text(R.id.etPhoneNumber)}")
        println("Emergency phone: ${text(R.id.etEmergencyPhone)}\nEmail: ${text(R.id.etEmail)}\nAddress: ${text(R.id.etAddress)}")
        println("Nationality: ${selected(R.id.spinnerNationality)}\nState: ${selected(R.id.spinnerState)}\nCity: ${selected(R.id.spinnerCity)}")
        val cards = activity.findViewById<RecyclerView>(R.id.spinnerIdCardNo)
        // Only rows laid out as children are read, and a list that is not shown prints "hidden"
        // instead.
        val cardTexts = (0 until cards.childCount).map { i ->
            cards.getChildAt(i).let { "${it.findViewById<TextView>(R.id.tvIdCardType).text} ${it.findViewById<TextView>(R.id.tvIdCardNumber).text}" }
        }
        println("ID cards: ${if (cards.isShown) cardTexts else "hidden"}\nToast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
