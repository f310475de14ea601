/*
 * Drives the EditPersonalDetails screen under Robolectric against a MockWebServer. Its dispatcher
 * answers each request by method and path from a mutable reply table and records every request
 * with its body. Each test stores colours and a login through open, then builds and settles the
 * activity. It then acts on views and dialogs and checks the requests sent, the toasts, the views
 * and the stored login. Tests change replies or idCards before open to vary what the server
 * returns. sent and toastAfter wait on the main looper, because replies are delivered there.
 */
package com.pelvemex.mba.tsoperator.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelvemex.mba.tsoperator.R
import com.pelvemex.mba.tsoperator.api.APIClient
import com.pelvemex.mba.tsoperator.idleUntil
import com.pelvemex.mba.tsoperator.pref.ModelPreferencesManager
import com.pelvemex.mba.tsoperator.settle
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * JUnit makes a fresh instance for each test, so each test gets its own server, records and reply
 * table, and startServer points APIClient.baseUrl at that server.
 */
@RunWith(RobolectricTestRunner::class)
class EditPersonalDetailsTest {
    private val server = MockWebServer()
    /**
     * Requests and bodies are appended as a pair by the server's dispatcher thread, so one index
     * names one request in both lists. Copy-on-write lists let the test thread read them while the
     * server writes.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val bodies = CopyOnWriteArrayList<String>()
    /**
     * ID card JSON spliced into the profile reply; a test sets it before open to change the cards
     * the screen lists.
     */
    private var idCards = """[{"idCardType":"Passport","idCardNumber":"G1234567"},{"idCardType":"Voter ID","idCardNumber":"RM900"}]"""
    /**
     * Canned bodies keyed by "METHOD path" with the query dropped. Tests replace entries to change
     * a reply, and a key found nowhere makes the dispatcher answer 404.
     */
    private val replies = mutableMapOf(
        "POST /customer/personal-info" to """{"code":200,"message":"Saved"}""",
        "GET /states" to """{"code":200,"states":[{"code":"JAL","name":"Jalisco"},{"code":"NLE","name":"Nuevo Leon"}]}""",
        "GET /cities" to """{"code":200,"city":[{"id":"7","name":"Monterrey"},{"id":"8","name":"San Pedro"}]}""",
        "POST /customer/phone" to """{"code":200,"message":"OTP sent","otp":"1234","key":"key-1"}""",
        "POST /customer/phone/verify" to """{"code":200,"message":"Phone number updated"}""",
        "POST /customer/profile-pic" to """{"code":200,"message":"Picture updated"}"""
    )

    /**
     * Built anew on every request, so later changes to idCards are picked up. The picture URL
     * points back at this same server, so fetching it shows up in the records.
     */
    private fun profile() = """{"code":200,"title":"Mr","name":"Carlos","lastName":"Ramirez","dob":"14/02/1990",
        "mobileNumber":"5512345678","emergencyPhone":"5587654321","email":"carlos@mail.test","idCardDetails":$idCards,
        "nationalityId":"MX","nationality":"Mexico","stateCode":"NLE","state":"Nuevo Leon","cityId":"8",
        "city":"San Pedro","address":"Av. Juarez 1","profilePic":"${server.url("/pic.png")}"}"""

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body is stored before the request so that once sent sees a request in the
                // list, the body at its index already exists.
                bodies.add(request.body.readUtf8())
                requests.add(request)
                // The query is cut off, so GET /states?countryCode=MX matches the key "GET
                // /states".
                val key = request.method + " " + request.path!!.substringBefore('?')
                // GET /customer/personal-info has no entry at start and falls back to profile(); a
                // test can override it by adding an entry, and anything else unknown stays null.
                val body = replies[key] ?: (if (key == "GET /customer/personal-info") profile() else null)
                return if (body == null) MockResponse().setResponseCode(404) else MockResponse().setBody(body)
            }
        }
        server.start()
        // Set before any activity is built, so the screen's calls reach this server.
        APIClient.baseUrl = server.url("/").toString()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Writes colours and login straight into the file ModelPreferencesManager reads, with commit
     * so they are stored before the activity reads them. It then builds the activity through
     * resume and waits until its calls have ended.
     */
    private fun open(colours: Boolean = true, login: Boolean = true): EditPersonalDetails {
        val editor = RuntimeEnvironment.getApplication()
            .getSharedPreferences(ModelPreferencesManager.PREFERENCES_FILE_NAME, 0).edit()
        if (colours) editor.putString(ModelPreferencesManager.KEY_APP_COLORS,
            """{"iconsAndButtonsColor":"#0D47A1","textTitleColor":"#FFEB3B"}""")
        if (login) editor.putString(ModelPreferencesManager.KEY_LOGIN,
            """{"body":{"customer":{"authenticationToken":"token-1","firstName":"Old","lastName":"Name","mobileNumber":"1"}}}""")
        editor.commit()
        val activity = Robolectric.buildActivity(EditPersonalDetails::class.java).setup().get()
        settle(activity)
        return activity
    }

    /**
     * Waits up to 10 s for a matching request, then returns the latest match with its body, or
     * null if none came. Paths match by prefix, so a query can be part of the check, e.g.
     * "/states?countryCode=MX".
     */
    private fun sent(method: String, path: String): Pair<RecordedRequest, String>? {
        idleUntil { requests.any { it.method == method && it.path!!.startsWith(path) } }
        val index = requests.indexOfLast { it.method == method && it.path!!.startsWith(path) }
        return if (index < 0) null else requests[index] to bodies[index]
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.spinner(id: Int) = findViewById<Spinner>(id)
    private fun Dialog.text(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    /**
     * The !! make a test fail at once if the stored login or its customer is missing.
     */
    private fun storedLogin() = ModelPreferencesManager.getLoginResponse()!!.body!!.customer!!
    /**
     * Clears the last toast first so only one shown after action counts; returns null when none
     * appears within 10 s.
     */
    private fun toastAfter(action: () -> Unit): String? {
        ShadowToast.reset()
        action()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Checks the loaded form, the two ID cards and the saved spinner choices. It checks that
     * states and cities are requested with the saved codes and the token, and that the picture URL
     * is fetched. It also checks the stored colours on the update button, and that the stored
     * login takes the profile's names and phone.
     */
    @Test
    fun openLoadsProfileListsPictureAndColours() {
        val activity = open()
        assertTrue(activity.findViewById<RadioButton>(R.id.rb_male).isChecked)
        assertEquals(listOf("Carlos", "Ramirez", "14/02/1990", "5512345678", "5587654321", "carlos@mail.test", "Av. Juarez 1"),
            listOf(R.id.etName, R.id.etLastName, R.id.tvDob, R.id.etPhoneNumber, R.id.etEmergencyPhone, R.id.etEmail, R.id.etAddress)
                .map { activity.text(it) })
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.spinnerIdCardNo).adapter!!.itemCount)
        assertEquals(listOf("Mexico", "Nuevo Leon", "San Pedro"),
            listOf(R.id.spinnerNationality, R.id.spinnerState, R.id.spinnerCity).map { activity.spinner(it).selectedItem.toString() })
        assertEquals("token-1", sent("GET", "/states?countryCode=MX")!!.first.getHeader("authToken"))
        assertTrue(sent("GET", "/cities?stateCode=NLE&countryCode=MX") != null)
        assertTrue("the picture is fetched", sent("GET", "/pic.png") != null)
        val update = activity.findViewById<Button>(R.id.btnUpdate)
        assertEquals(Color.parseColor("#0D47A1"), (update.background as GradientDrawable).color!!.defaultColor)
        assertEquals(Color.parseColor("#FFEB3B"), update.currentTextColor)
        assertEquals(listOf("Carlos", "Ramirez", "5512345678"), storedLogin().let { listOf(it.firstName, it.lastName, it.mobileNumber) })
        // saved entries first in their lists stay chosen when the spinners first report a selection
        replies["GET /customer/personal-info"] = profile().replace("\"MX\"", "\"IN\"")
        replies["GET /states"] = """{"code":200,"states":[{"code":"NLE","name":"Nuevo Leon"},{"code":"JAL","name":"Jalisco"}]}"""
        val again = open()
        assertEquals(listOf("India", "Nuevo Leon", "San Pedro"),
            listOf(R.id.spinnerNationality, R.id.spinnerState, R.id.spinnerCity).map { again.spinner(it).selectedItem.toString() })
    }

    /**
     * Nationality index 2 must be code US, so states reload for US and cities for the first state,
     * JAL. State index 1 in [JAL, NLE] is NLE and reloads cities. City index 1 in [7, 8] is id 8,
     * so the save carries US, NLE and 8.
     */
    @Test
    fun pickingNationalityStateAndCityReloadsListsAndSetsCitySent() {
        val activity = open()
        activity.spinner(R.id.spinnerNationality).setSelection(2)
        assertTrue(sent("GET", "/states?countryCode=US") != null)
        assertTrue(sent("GET", "/cities?stateCode=JAL&countryCode=US") != null)
        // settle waits out each reload so the next setSelection acts on the refreshed list.
        settle(activity)
        activity.spinner(R.id.spinnerState).setSelection(1)
        assertTrue(sent("GET", "/cities?stateCode=NLE&countryCode=US") != null)
        settle(activity)
        activity.spinner(R.id.spinnerCity).setSelection(1)
        settle(activity)
        activity.findViewById<Button>(R.id.btnUpdate).performClick()
        val body = sent("POST", "/customer/personal-info")!!.second
        assertTrue(body, body.contains(""""nationalityId":"US","stateCode":"NLE","cityId":"8""""))
    }

    /**
     * Checking the female radio must make the save send title Mrs.
     */
    @Test
    fun genderRadiosSetTitleSentOnUpdate() {
        val activity = open()
        activity.findViewById<RadioButton>(R.id.rb_female).performClick()
        activity.findViewById<Button>(R.id.btnUpdate).performClick()
        assertTrue(sent("POST", "/customer/personal-info")!!.second.contains(""""title":"Mrs""""))
    }

    /**
     * DatePicker months start at 0, so month 2 is March and 5 March 1995 must show zero-padded as
     * 05/03/1995. Done must close the dialog; cancel must close the second one and leave the date
     * as it was.
     */
    @Test
    fun dateOfBirthDialogWritesPaddedDateAndCancelCloses() {
        val activity = open()
        activity.findViewById<View>(R.id.tvDob).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val picker = dialog.findViewById<DatePicker>(R.id.datePicker)
        // The picker's upper bound must be no later than now, so no future birth date can be
        // picked.
        assertTrue(picker.maxDate <= System.currentTimeMillis())
        picker.updateDate(1995, 2, 5)
        dialog.findViewById<View>(R.id.done_button).performClick()
        assertEquals("05/03/1995", activity.text(R.id.tvDob))
        assertFalse(dialog.isShowing)
        activity.findViewById<View>(R.id.tvDob).performClick()
        val second = ShadowDialog.getLatestDialog()
        second.findViewById<View>(R.id.cancel_button).performClick()
        assertFalse(second.isShowing)
        assertEquals("05/03/1995", activity.text(R.id.tvDob))
    }

    /**
     * Edits the first name and saves. It expects the server's message as the toast, the token
     * header, the exact JSON body, the new first name in the stored login and the screen
     * finishing.
     */
    @Test
    fun saveSendsFormStoresNamesAndCloses() {
        val activity = open()
        activity.findViewById<TextView>(R.id.etName).text = "Juan"
        assertEquals("Saved", toastAfter { activity.findViewById<Button>(R.id.btnUpdate).performClick() })
        val (request, body) = sent("POST", "/customer/personal-info")!!
        assertEquals("token-1", request.getHeader("authToken"))
        // The comparison is exact, so it also pins the field order and that no null field is sent.
        assertEquals("""{"authToken":"token-1","title":"Mr","name":"Juan","lastName":"Ramirez","dob":"14/02/1990",""" +
            """"emergencyPhone":"5587654321","nationalityId":"MX","stateCode":"NLE","cityId":"8","address":"Av. Juarez 1"}""", body)
        assertEquals("Juan", storedLogin().firstName)
        assertTrue(activity.isFinishing)
    }

    /**
     * Sends an OTP request for 5599 and expects a new verify dialog whose resend button is
     * invisible at first. After the looper moves 31 s, the button must be visible; it then resends
     * and verifies with the OTP and key from the resend. Finally it expects both dialogs closed
     * and 5599 both shown and stored.
     */
    @Test
    fun phoneChangeByOtpCountsDownResendsAndStoresVerifiedNumber() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnEditPhoneNumber).performClick()
        val sendDialog = ShadowDialog.getLatestDialog()
        sendDialog.text(R.id.etMobileNumber, "5599")
        val message = activity.getString(R.string.enterOTPMessage)
        assertEquals(message, toastAfter { sendDialog.findViewById<Button>(R.id.btnSendOtp).performClick() })
        val verifyDialog = ShadowDialog.getLatestDialog()
        assertNotSame(sendDialog, verifyDialog)
        assertEquals(View.INVISIBLE, verifyDialog.findViewById<View>(R.id.btnResendOtp).visibility)
        // idleFor advances the paused main looper's clock, so the countdown runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(View.VISIBLE, verifyDialog.findViewById<View>(R.id.btnResendOtp).visibility)
        // The resend reply carries key-2, and the verify body must carry key-2, so the latest key
        // must replace the first one.
        replies["POST /customer/phone"] = """{"code":200,"otp":"5678","key":"key-2"}"""
        assertEquals(message, toastAfter { verifyDialog.findViewById<Button>(R.id.btnResendOtp).performClick() })
        // A resend must reuse the open verify dialog rather than stack a new one.
        assertSame("a resend keeps the open dialog", verifyDialog, ShadowDialog.getLatestDialog())
        verifyDialog.text(R.id.etOtp, "5678")
        assertEquals("Phone number updated", toastAfter { verifyDialog.findViewById<Button>(R.id.btnVerifyOtp).performClick() })
        assertEquals("""{"authToken":"token-1","phoneNo":"5599","otp":"5678","key":"key-2"}""",
            sent("POST", "/customer/phone/verify")!!.second)
        assertFalse(verifyDialog.isShowing || sendDialog.isShowing)
        assertEquals("5599", activity.text(R.id.etPhoneNumber))
        assertEquals("5599", storedLogin().mobileNumber)
    }

    /**
     * Clicking the picture area must start a pick from external images. The result is a file URI
     * in filesDir holding the app's own ic_profile.png. The test expects the upload toast, a
     * multipart part named profile_img with the file's name and PNG bytes, and a byte-equal copy
     * in cacheDir.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy shadow cannot decode the picked file
    fun pickedPictureIsShownCopiedAndUploaded() {
        val activity = open()
        activity.findViewById<View>(R.id.layoutProfilePic).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data)
        // The path is relative to the module directory, the working directory Gradle gives unit
        // tests.
        val image = File("src/main/res/drawable/ic_profile.png").readBytes()
        val picked = File(activity.filesDir, "me.png").apply { writeBytes(image) }
        val reply = toastAfter {
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        assertEquals("Picture updated", reply)
        val body = sent("POST", "/customer/profile-pic")!!.second
        assertTrue(body, body.contains("""name="profile_img"; filename="me.png"""") && body.contains("PNG"))
        assertTrue(image.contentEquals(File(activity.cacheDir, "me.png").readBytes()))
    }

    /**
     * The back arrow must finish the activity.
     */
    @Test
    fun backArrowLeavesTheScreen() {
        val activity = open()
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * MockResponse answers HTTP 200 unless told otherwise, so these refusals live only in the JSON
     * code field and reach the screen as ApiListener.success. A 401 on load must toast its
     * message, skip the states request and keep the stored login. A 400 on save must toast its
     * message, keep the screen open and keep the stored name.
     */
    @Test
    fun refusedLoadAndSaveShowServerMessageAndChangeNothing() {
        replies["GET /customer/personal-info"] = """{"code":401,"message":"Session expired"}"""
        assertEquals("Session expired", toastAfter { open() })
        assertTrue(requests.none { it.path!!.startsWith("/states") })
        assertEquals("Old", storedLogin().firstName)
        // Removing the override restores the profile fallback for the second open.
        replies.remove("GET /customer/personal-info")
        replies["POST /customer/personal-info"] = """{"code":400,"message":"First name is required"}"""
        val activity = open()
        activity.findViewById<TextView>(R.id.etName).text = ""
        assertEquals("First name is required", toastAfter { activity.findViewById<Button>(R.id.btnUpdate).performClick() })
        assertFalse(activity.isFinishing)
        assertEquals("Carlos", storedLogin().firstName)
    }

    /**
     * A refused phone send must toast and open no verify dialog. A wrong OTP must toast, keep the
     * verify dialog open, and leave the shown and stored number unchanged.
     */
    @Test
    fun refusedPhoneAndWrongOtpShowServerMessageAndKeepNumber() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnEditPhoneNumber).performClick()
        val sendDialog = ShadowDialog.getLatestDialog()
        replies["POST /customer/phone"] = """{"code":400,"message":"Phone number is required"}"""
        assertEquals("Phone number is required", toastAfter { sendDialog.findViewById<Button>(R.id.btnSendOtp).performClick() })
        assertSame("no verify dialog", sendDialog, ShadowDialog.getLatestDialog())
        replies["POST /customer/phone"] = """{"code":200,"otp":"1234","key":"key-1"}"""
        sendDialog.text(R.id.etMobileNumber, "5599")
        toastAfter { sendDialog.findViewById<Button>(R.id.btnSendOtp).performClick() }
        val verifyDialog = ShadowDialog.getLatestDialog()
        replies["POST /customer/phone/verify"] = """{"code":400,"message":"Invalid OTP"}"""
        verifyDialog.text(R.id.etOtp, "0000")
        assertEquals("Invalid OTP", toastAfter { verifyDialog.findViewById<Button>(R.id.btnVerifyOtp).performClick() })
        assertTrue(verifyDialog.isShowing)
        assertEquals("5512345678", activity.text(R.id.etPhoneNumber))
        assertEquals("5512345678", storedLogin().mobileNumber)
    }

    /**
     * Covers no stored colours, no stored login and an empty card list. The form must still fill
     * and the token header must be empty. The card section must be GONE, the update button must
     * keep its own background, and no login may be written.
     */
    @Test
    fun withoutStoredColoursLoginOrIdCardsTheScreenStillLoads() {
        idCards = "[]"
        val activity = open(colours = false, login = false)
        assertEquals("Carlos", activity.text(R.id.etName))
        assertEquals("", sent("GET", "/customer/personal-info")!!.first.getHeader("authToken"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutIdCard).visibility)
        assertFalse(activity.findViewById<Button>(R.id.btnUpdate).background is GradientDrawable)
        assertTrue(ModelPreferencesManager.getLoginResponse() == null)
    }
}
