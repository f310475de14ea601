/*
 * Lets a signed-in customer view and edit their profile. On creation it reads the stored login
 * token and colour settings, fetches the personal details, and fills the form. It then chains the
 * nationality, state and city lists so that each choice loads the next list from the server. Every
 * request goes through ApiRepo.callRetrofit with this activity as listener, and each call first
 * stores its request string in a field so success can tell which reply arrived by comparing
 * against those fields. Changing the phone number takes two steps: a send dialog requests a code
 * for the new number, then a verify dialog returns that code with the key from the first reply.
 * Saving posts the form and closes the screen on success, while a picked gallery image is copied
 * to the cache directory and uploaded at once.
 */
package com.pelvemex.mba.tsoperator.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvemex.mba.tsoperator.R
import com.pelvemex.mba.tsoperator.adapter.IdCardTypesAdapter
import com.pelvemex.mba.tsoperator.api.APIClient
import com.pelvemex.mba.tsoperator.api.ApiInterface
import com.pelvemex.mba.tsoperator.api.ApiRepo
import com.pelvemex.mba.tsoperator.app_data.AppData
import com.pelvemex.mba.tsoperator.listener.ApiListener
import com.pelvemex.mba.tsoperator.pojo.angular_meta.AppColorCodes
import com.pelvemex.mba.tsoperator.pojo.angular_meta.IdCardType
import com.pelvemex.mba.tsoperator.pojo.angular_meta.Nationality
import com.pelvemex.mba.tsoperator.pojo.city_list.City
import com.pelvemex.mba.tsoperator.pojo.city_list.CityListResponse
import com.pelvemex.mba.tsoperator.pojo.personal_info.IdCardTypePersonalInfo
import com.pelvemex.mba.tsoperator.pojo.personal_info.PersonalInfoResponse
import com.pelvemex.mba.tsoperator.pojo.profile_pic_update.Request.UploadRequestBody
import com.pelvemex.mba.tsoperator.pojo.profile_pic_update.Response.ProfilePicUpdateResponse
import com.pelvemex.mba.tsoperator.pojo.state_list.State
import com.pelvemex.mba.tsoperator.pojo.state_list.StateListResponse
import com.pelvemex.mba.tsoperator.pojo.update_personal_info.Request.UpdatePersonalInfoRequest
import com.pelvemex.mba.tsoperator.pojo.update_personal_info.Response.UpdatePersonalInfoResponse
import com.pelvemex.mba.tsoperator.pojo.update_phone_no.Request.UpdatePhoneNoRequest
import com.pelvemex.mba.tsoperator.pojo.update_phone_no.Response.UpdatePhoneNoResponse
import com.pelvemex.mba.tsoperator.pojo.verify_otp.Request.VerifyOTPRequest
import com.pelvemex.mba.tsoperator.pojo.verify_otp.Response.VerifyOTPResponse
import com.pelvemex.mba.tsoperator.pref.ModelPreferencesManager
import com.pelvemex.mba.tsoperator.util.common.changeColorCode
import com.pelvemex.mba.tsoperator.util.common.getFileName
import com.pelvemex.mba.tsoperator.util.extentions.gone
import com.pelvemex.mba.tsoperator.util.extentions.invisible
import com.pelvemex.mba.tsoperator.util.extentions.toast
import com.pelvemex.mba.tsoperator.util.extentions.visible
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.ArrayList

import okhttp3.MultipartBody

/**
 * Acts as its own click listener, API listener and upload callback, so one instance receives the
 * taps, the replies to every request made here and the profile picture upload progress.
 */
class EditPersonalDetails : AppCompatActivity(), View.OnClickListener, ApiListener,
    UploadRequestBody.UploadCallback {
    /**
     * Tag for every log line written by this activity.
     */
    private val TAG: String = EditPersonalDetails::class.java.simpleName
    private val titleList = ArrayList<String>()
    /**
     * Replaced by the personal info reply; whether it is null or empty decides if the id card
     * section is shown at all.
     */
    private var idCardList = mutableListOf<IdCardTypePersonalInfo?>()
    /**
     * After nationalityDropDown runs, this points at AppData.nationalityList itself, so spinner
     * positions index straight into that shared list.
     */
    private var nationalityList = mutableListOf<Nationality?>()
    /**
     * Seeded with the single saved state from the personal info reply, then replaced by each state
     * list reply. Spinner positions index into it, so it must be the same list the state adapter
     * was built on.
     */
    private var stateList = mutableListOf<State>()
    /**
     * Seeded with the saved city, then replaced by each city list reply. The city spinner's
     * positions index into it.
     */
    private var cityList = mutableListOf<City>()
    /**
     * Stays an empty AppColorCodes when no colour settings are stored; of the shown code, only the
     * date dialog reads this field, while the OTP dialogs read the preference directly.
     */
    private var colorCodes = AppColorCodes()
    /**
     * Both OTP dialogs are rebuilt each time they open. success checks isInitialized before
     * dismissing them, because a reply can arrive before either was ever created.
     */
    private lateinit var sendOTPDialogBuilder: AlertDialog
    private lateinit var verifyOTPDialogBuilder: AlertDialog
    /**
     * One shared countdown for the verify dialog; startTimer cancels the running one before
     * replacing it, so two timers never write to the same views.
     */
    private lateinit var countDownTimer: CountDownTimer
    private var OTPfromApi: String? = null
    /**
     * The code typed into the verify dialog; Resend sets it back to null until the user types
     * again.
     */
    private var OTPfromUser: String? = null
    /**
     * Returned by a successful code request and sent back with the verify request; each later
     * successful code request overwrites it.
     */
    private var key: String? = null
    /**
     * True from the moment the verify dialog is shown until it is dismissed; a code reply arriving
     * in that window does not open a second verify dialog.
     */
    private var isverifyOTPDialogBuilderVisible: Boolean = false
    /**
     * Stays empty when the stored login has no token, and is sent as-is with every request made
     * here.
     */
    private var authToken: String = ""
    /**
     * The nationality code whose states were last requested. The nationality listener compares
     * against it to skip a report of the country already loaded.
     */
    private var countryCode: String = ""
    /**
     * The state code whose cities were last requested. callCityListApi sends it, and the state
     * listener compares against it.
     */
    private var stateCode: String = ""
    private var personalInfoTitle: String? = null
    /**
     * Each of these url fields holds the request string of its latest call, taken from
     * call.request().toString() before dispatch. success matches the url it receives against them,
     * so each new call of the same kind overwrites its field.
     */
    private var personalInfoUrl: String = ""
    private var phoneNumber: String = ""
    /**
     * The number typed in the send dialog. It is used for both the code request and the verify
     * request, and is copied into the phone field once verified.
     */
    private var newPhoneNumber: String = ""
    private var updatePhoneUrl: String = ""
    private var verifyOTPUrl: String = ""
    private var stateListUrl: String = ""
    private var cityListUrl: String = ""
    private var updatePersonalInfoUrl: String = ""
    private var profilePicUpdateUrl: String = ""
    private var personalInfoIdCardType = IdCardType()
    /**
     * The saved nationality, state and city, built from the personal info reply. Each drop-down
     * preselects the entry that matches its value, and resetLocation sets all three to null.
     */
    private var personalInfoNationality: Nationality? = Nationality()
    private var personalInfoState: State? = State()
    private var personalInfoCity: City? = City()
    /**
     * From here down, the update fields are the values callUpdatePersonalInfo sends. The radio
     * group and the spinners set them, and when the saved value is not found in a list, the list's
     * first entry is used.
     */
    private var updateTitle: String? = null
    private var updateNationalityId: String = ""
    private var updateStateCode: String = ""
    private var updateCityId: String = ""
    private var updateIdCardTypeId: Int? = null
    /**
     * The URI returned by the gallery pick; callProfilePicUpdateApi reads it and refuses to upload
     * while it is null.
     */
    private var selectedImage: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_personal_details)
        // Must run before callPersonalInfoApi at the end of onCreate, because it sets authToken,
        // which that request sends.
        getPref()
        setColorTheme()
        titleList.add("Mr")
        titleList.add("Mrs")
        // Listeners are attached before the personal info reply arrives, so when success checks a
        // radio button, the gender listener also runs and sets updateTitle again.
        clickListener()
        // Starts the chain personal info, then state list, then city list. Each reply comes back
        // through success, which makes the next call.
        callPersonalInfoApi()
    }

    /**
     * Recolours the phone edit and update buttons from the stored colour settings; when none are
     * stored, both buttons keep their layout colours.
     */
    private fun setColorTheme() {
        val colorPrefResponse = ModelPreferencesManager.getAppColorResponse()
        colorPrefResponse?.let {
            changeColorCode(it.iconsAndButtonsColor, findViewById<Button>(R.id.btnEditPhoneNumber), 11, it.textTitleColor)
            changeColorCode(it.iconsAndButtonsColor, findViewById<Button>(R.id.btnUpdate), 11, it.textTitleColor)
        }
    }

    /**
     * When a preference is missing, the matching field keeps its default: colorCodes stays the
     * empty instance and authToken stays empty.
     */
    private fun getPref() {
        if (ModelPreferencesManager.getAppColorResponse() != null) {
            colorCodes = ModelPreferencesManager.getAppColorResponse()!!
        }
        ModelPreferencesManager.getLoginResponse()?.let {
            if (it.body?.customer?.authenticationToken != null) authToken = it.body?.customer?.authenticationToken!!
        }
    }

    /**
     * Routes five views to onClick and keeps updateTitle in step with the gender radios. Male
     * gives "Mr" and female gives "Mrs"; with neither checked, the title keeps its previous value.
     */
    private fun clickListener() {
        findViewById<ImageView>(R.id.btn_back).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.tvDob).setOnClickListener(this)
        findViewById<Button>(R.id.btnEditPhoneNumber).setOnClickListener(this)
        findViewById<Button>(R.id.btnUpdate).setOnClickListener(this)
        findViewById<RadioGroup>(R.id.rg_gender).setOnCheckedChangeListener { _, _ ->
            if (findViewById<RadioButton>(R.id.rb_male).isChecked) updateTitle = "Mr" else if (findViewById<RadioButton>(
                    R.id.rb_female
                ).isChecked
            )
                updateTitle = "Mrs"
        }
        findViewById<RelativeLayout>(R.id.layoutProfilePic).setOnClickListener(this)
    }

    /**
     * Hides the whole id card section when the reply had no id card details. Otherwise it lists
     * them in a vertical RecyclerView through IdCardTypesAdapter.
     */
    private fun idCardDropDown() {
        if (idCardList.isNullOrEmpty()) {
            gone(findViewById(R.id.layoutIdCard))
            return
        }
        val idCardAdapter = IdCardTypesAdapter(this, idCardList, object : IdCardTypesAdapter.CardNumberClickListener {
            override fun onCardNumberClick(position: Int) {
            }
        })
        findViewById<RecyclerView>(R.id.spinnerIdCardNo).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.spinnerIdCardNo).adapter = idCardAdapter
    }

    /**
     * Fills the nationality spinner and chooses updateNationalityId. With codes [A, B, C] and
     * saved B, index 1 is selected and B is used. With saved D, indexOfFirst gives -1 and A is
     * used. A match at index 0 also uses A, which the spinner already shows by default.
     */
    private fun nationalityDropDown() {
        nationalityList = AppData.nationalityList
        // ArrayAdapter shows each entry's toString(), so the text in the spinner depends on how
        // Nationality renders itself.
        val nationalityAdapter = ArrayAdapter(this, R.layout.spinner_layout, nationalityList)
        findViewById<Spinner>(R.id.spinnerNationality).adapter = nationalityAdapter
        if (nationalityList.isNotEmpty()) {
            val index = nationalityList.indexOfFirst { it?.code == personalInfoNationality?.code }
            if (index > 0) {
                updateNationalityId = nationalityList[index]?.code.toString()
                findViewById<Spinner>(R.id.spinnerNationality).setSelection(index, true)
            } else {
                updateNationalityId = nationalityList[0]?.code.toString()
            }
        }
        findViewById<Spinner>(R.id.spinnerNationality).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A nationality change clears the remembered state and city and reloads states for
                // the new country code. The later lists then default to their first entry unless
                // an entry's code equals the cleared null. The spinner's first report after layout
                // names the country whose states are already loaded, and changes nothing.
                if (nationalityList[position]?.code.toString() == countryCode) return
                // Both fields change together, so the next state request and the saved form both
                // use the newly chosen country.
                updateNationalityId = nationalityList[position]?.code.toString()
                countryCode = nationalityList[position]?.code.toString()
                resetLocation()
                callStateListApi()
                Log.d(TAG, "spinnerTitle " + nationalityList[position].toString())
            }
        }
    }

    /**
     * Fills the state spinner and selects the saved state, or falls back to the first entry.
     * Either way it requests that state's cities, so every non-empty state list reply leads to one
     * city request from here.
     */
    private fun stateDropDown() {
        val stateAdapter = ArrayAdapter(this, R.layout.spinner_layout, stateList)
        findViewById<Spinner>(R.id.spinnerState).adapter = stateAdapter
        if (stateList.isNotEmpty()) {
            val index = stateList.indexOfFirst { it.code == personalInfoState?.code }
            if (index > 0) {
                // stateCode is set before callCityListApi because that request reads it. Setting
                // it here also makes the spinner's own first report match and be skipped.
                stateCode = stateList[index].code.toString()
                findViewById<Spinner>(R.id.spinnerState).setSelection(index, true)
                updateStateCode = stateList[index].code.toString()
                callCityListApi()
            } else {
                stateCode = stateList[0].code.toString()
                updateStateCode = stateList[0].code.toString()
                callCityListApi()
            }
        }
        findViewById<Spinner>(R.id.spinnerState).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Picking a state clears the remembered location and requests that state's cities
                // using the current countryCode. The spinner's first report after layout names the
                // state whose cities are already requested, and changes nothing.
                if (stateList[position].code.toString() == stateCode) return
                stateCode = stateList[position].code.toString()
                updateStateCode = stateList[position].code.toString()
                resetLocation()
                callCityListApi()
                Log.d(TAG, "StateSpinnerTitle " + stateList[position].toString())
            }
        }
    }

    /**
     * Uses the same preselection as the other lists but keys on city id. Choosing a city ends the
     * chain, so the listener only records the id and makes no request.
     */
    private fun cityDropDown() {
        val cityAdapter = ArrayAdapter(this, R.layout.spinner_layout, cityList)
        findViewById<Spinner>(R.id.spinnerCity).adapter = cityAdapter
        findViewById<Spinner>(R.id.spinnerCity).setSelection(cityList.indexOfFirst { it.id == personalInfoCity?.id })
        if (cityList.isNotEmpty()) {
            val index = cityList.indexOfFirst { it.id == personalInfoCity?.id }
            if (index > 0) {
                updateCityId = cityList[index].id.toString()
            } else {
                // Reached both when no city matches (index -1) and when the match is the first
                // city.
                updateCityId = cityList[0].id.toString()
            }
        }
        findViewById<Spinner>(R.id.spinnerCity).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateCityId = cityList[position].id.toString()
                Log.d(TAG, "cityListSpinnerTitle " + cityList[position].name)
            }
        }
    }

    /**
     * Opens a date picker dialog anchored to the bottom of the screen, with no dimming behind it.
     * Done writes the chosen date into tvDob as day/month/year.
     */
    private fun showCalendar() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_calendar)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        // When setCanceledOnTouchOutside(true) is called on a dialog that is not cancelable, it
        // makes the dialog cancelable again. After both calls, a touch outside or the back key
        // closes it.
        dialog.setCanceledOnTouchOutside(true)
        val datePicker = dialog.findViewById<DatePicker>(R.id.datePicker)
        // No day after today can be picked.
        datePicker.maxDate = System.currentTimeMillis()
        val window = dialog.window
        val windowLayoutParams: WindowManager.LayoutParams = window!!.attributes
        windowLayoutParams.gravity = Gravity.BOTTOM
        // ANDing with the inverted FLAG_DIM_BEHIND clears only that bit and keeps every other
        // window flag as it was.
        windowLayoutParams.flags = windowLayoutParams.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        window.attributes = windowLayoutParams
        colorCodes?.let {
            // Color.parseColor throws IllegalArgumentException for a malformed colour string; the
            // catch logs it and leaves the dialog usable with whatever colours are already set.
            try {
                dialog.findViewById<TextView>(R.id.cancel_button).setTextColor(Color.parseColor(it.iconsAndButtonsColor))
                dialog.findViewById<TextView>(R.id.done_button).setTextColor(Color.parseColor(it.iconsAndButtonsColor))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        dialog.findViewById<TextView>(R.id.done_button).setOnClickListener {
            // DatePicker counts months from 0, hence the +1. Single digits get a leading zero, so
            // month index 2 and day 5 become "03" and "05".
            var month = (dialog.findViewById<DatePicker>(R.id.datePicker).month + 1).toString()
            if (month.length == 1) month = "0$month"
            var day = dialog.findViewById<DatePicker>(R.id.datePicker).dayOfMonth.toString()
            if (day.length == 1) day = "0$day"
            findViewById<TextInputEditText>(R.id.tvDob).setText(
                day + "/" +
                        month + "/" +
                        dialog.findViewById<DatePicker>(R.id.datePicker).year.toString()
            )
            dialog.cancel()
        }
        dialog.findViewById<TextView>(R.id.cancel_button).setOnClickListener {
            dialog.cancel()
        }
        dialog.show()
    }

    /**
     * Ids not listed below, and a null view, fall through without any action.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                onBackPressed()
            }
            R.id.tvDob -> {
                showCalendar()
            }
            R.id.btnEditPhoneNumber -> {
                sendOtpDialog()
            }
            R.id.btnUpdate -> {
                callUpdatePersonalInfo()
            }
            R.id.layoutProfilePic -> {
                getImageFromGallery()
            }
        }
    }

    /**
     * Builds a new send dialog on every tap and replaces the field. The dialog stays open while
     * the code is requested and verified, and a verify reply with code 200 closes it.
     */
    private fun sendOtpDialog() {
        sendOTPDialogBuilder = AlertDialog.Builder(this).create()
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_send_otp, null)
        sendOTPDialogBuilder.setCancelable(true)
        val colorCodes = ModelPreferencesManager.getAppColorResponse()
        colorCodes?.let {
            changeColorCode(
                it.iconsAndButtonsColor,
                dialogLayout.findViewById<Button>(R.id.btnSendOtp),
                11,
                it.iconsAndButtonsColor
            )
        }
        sendOTPDialogBuilder.setView(dialogLayout)
        dialogLayout.findViewById<Button>(R.id.btnSendOtp).text = getString(R.string.send_otp)
        // Each tap reads the number currently typed and requests a fresh code for it.
        dialogLayout.findViewById<Button>(R.id.btnSendOtp).setOnClickListener {
            newPhoneNumber = dialogLayout.findViewById<TextInputEditText>(R.id.etMobileNumber).text.toString()
            callUpdatePhoneInfo()
        }
        sendOTPDialogBuilder.show()
    }

    /**
     * Opened by the first successful code request. Verify sends the typed code with the stored
     * key. Resend clears the typed code, restarts the countdown and requests a new code for the
     * same newPhoneNumber.
     */
    private fun verifyOtpDialog() {
        verifyOTPDialogBuilder = AlertDialog.Builder(this).create()
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_verify_otp, null)
        verifyOTPDialogBuilder.setCancelable(true)
        val colorCodes = ModelPreferencesManager.getAppColorResponse()
        colorCodes?.let {
            changeColorCode(
                it.iconsAndButtonsColor,
                dialogLayout.findViewById<Button>(R.id.btnVerifyOtp), 11, it.iconsAndButtonsColor
            )
            changeColorCode(
                it.iconsAndButtonsColor, dialogLayout.findViewById<Button>(R.id.btnResendOtp), 11,
                it.textTitleColor
            )
        }
        dialogLayout.findViewById<Button>(R.id.btnVerifyOtp).setOnClickListener {
            OTPfromUser = dialogLayout.findViewById<TextInputEditText>(R.id.etOtp).text.toString()
            callVerifyOTPApi()
        }
        dialogLayout.findViewById<Button>(R.id.btnResendOtp).setOnClickListener {
            OTPfromUser = null
            startTimer(dialogLayout)
            callUpdatePhoneInfo()
        }
        // Resetting the flag on dismiss lets the next successful code request open a fresh verify
        // dialog.
        verifyOTPDialogBuilder.setOnDismissListener {
            isverifyOTPDialogBuilderVisible = false
        }
        verifyOTPDialogBuilder.setView(dialogLayout)
        verifyOTPDialogBuilder.show()
        // The timer writes into views inside dialogLayout, so it starts right after the dialog
        // shows them.
        startTimer(dialogLayout)
        isverifyOTPDialogBuilderVisible = true
    }

    /**
     * Shows a dialog with a single button that dismisses it.
     */
    private fun validateOtpDialog() {
        val dialog = AlertDialog.Builder(this).create()
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_validate_otp, null)
        dialog.setCancelable(true)
        dialogLayout.findViewById<Button>(R.id.btn_okay).setOnClickListener {
            dialog.dismiss()
        }
        dialog.setView(dialogLayout)
        dialog.show()
    }

    /**
     * Stores the request string before dispatch so success can recognise this reply, then hands
     * the call, the progress bar and this activity as listener to ApiRepo.
     */
    private fun callPersonalInfoApi() {
        // The !! throws if APIClient.getClient() returns null; the same holds for every request
        // method below.
        val apiService = APIClient.getClient()!!.create(ApiInterface::class.java)
        val call = apiService.getPersonalInfoApi(authToken)
        personalInfoUrl = call.request().toString()
        Log.d(TAG, "personalInfoCall: personalInfoUrl $personalInfoUrl")

        ApiRepo.callRetrofit(
            call, this@EditPersonalDetails,
            personalInfoUrl,
            this@EditPersonalDetails,
            findViewById<ProgressBar>(R.id.progress_bar),
            this
        )
    }

    /**
     * Sends the current text fields together with the title, nationality, state and city chosen
     * through the radios and spinners. The title is null when the reply had no title and no radio
     * has been checked since.
     */
    private fun callUpdatePersonalInfo() {
        val apiService = APIClient.getClient()!!.create(ApiInterface::class.java)
        val requestModel = UpdatePersonalInfoRequest()
        requestModel.authToken = authToken
        requestModel.title = updateTitle
        requestModel.name = findViewById<TextInputEditText>(R.id.etName).text.toString()
        requestModel.lastName = findViewById<TextInputEditText>(R.id.etLastName).text.toString()
        requestModel.dob = findViewById<TextInputEditText>(R.id.tvDob).text.toString()
        requestModel.emergencyPhone = findViewById<TextInputEditText>(R.id.etEmergencyPhone).text.toString()
        requestModel.nationalityId = updateNationalityId
        requestModel.stateCode = updateStateCode
        requestModel.cityId = updateCityId
        requestModel.address = findViewById<TextInputEditText>(R.id.etAddress).text.toString()
        val call = apiService.updatePersonalInfoApi(authToken, requestModel)
        updatePersonalInfoUrl = call.request().toString()
        Log.d(TAG, "updatePersonalInfoCall: updatePersonalInfoUrl $updatePersonalInfoUrl")

        ApiRepo.callRetrofit(
            call, this@EditPersonalDetails,
            updatePersonalInfoUrl,
            this@EditPersonalDetails,
            findViewById<ProgressBar>(R.id.progress_bar),
            this
        )
    }

    /**
     * Serves both Send and Resend. The number sent is whatever newPhoneNumber holds, which only
     * the send dialog's button sets.
     */
    private fun callUpdatePhoneInfo()
    {
        val apiService = APIClient.getClient()!!.create(ApiInterface::class.java)
        val requestModel= UpdatePhoneNoRequest()
        requestModel.authToken = authToken
        requestModel.phoneNo = newPhoneNumber
        val call = apiService.updatePhoneNoApi(authToken, requestModel)
        updatePhoneUrl = call.request().toString()
        Log.d(TAG, "updatePhoneInfoCall: updatePhoneUrl $updatePhoneUrl")

        ApiRepo.callRetrofit(
            call, this@EditPersonalDetails,
            updatePhoneUrl,
            this@EditPersonalDetails,
            findViewById<ProgressBar>(R.id.progress_bar),
            this
        )
    }

    /**
     * Sends the typed code with the number and key from the latest successful code request; key is
     * null if no such reply has arrived.
     */
    private fun callVerifyOTPApi()
    {
        val apiService = APIClient.getClient()!!.create(ApiInterface::class.java)
        val requestModel = VerifyOTPRequest()
        requestModel.authToken = authToken
        requestModel.phoneNo = newPhoneNumber
        requestModel.otp = OTPfromUser
        requestModel.key = key
        val call = apiService.verifyOTPApi(authToken, requestModel)
        verifyOTPUrl = call.request().toString()
        Log.d(TAG, "verifyOTPCall: verifyOTPUrl $verifyOTPUrl")


        ApiRepo.callRetrofit(
            call, this@EditPersonalDetails,
            verifyOTPUrl,
            this@EditPersonalDetails,
            findViewById<ProgressBar>(R.id.progress_bar),
            this
        )
    }

    /**
     * Sends countryCode, so callers set it first. The reply replaces stateList and runs
     * stateDropDown.
     */
    private fun callStateListApi() {
        val apiService = APIClient.getClient()!!.create(ApiInterface::class.java)
        val call = apiService.getStateListApi(authToken, countryCode)
        stateListUrl = call.request().toString()
        Log.d(TAG, "stateListCall: stateListUrl $stateListUrl")

        ApiRepo.callRetrofit(
            call, this@EditPersonalDetails,
            stateListUrl,
            this@EditPersonalDetails,
            findViewById<ProgressBar>(R.id.progress_bar),
            this
        )
    }

    /**
     * Sends stateCode and countryCode. Both are set before stateDropDown or the state listener
     * calls this.
     */
    private fun callCityListApi() {
        val apiService = APIClient.getClient()!!.create(ApiInterface::class.java)
        val call = apiService.getCityListApi(authToken, stateCode, countryCode)
        cityListUrl = call.request().toString()
        Log.d(TAG, "cityListCall: cityListUrl $cityListUrl")

        ApiRepo.callRetrofit(
            call,
            this@EditPersonalDetails,
            cityListUrl,
            this@EditPersonalDetails,
            findViewById(R.id.progress_bar), this
        )
    }

    /**
     * Checks url against the stored request strings in a fixed order. Each branch casts the reply
     * to its response type, treats code 200 as success, and shows the server's message otherwise.
     * A failed cast or any other exception inside a branch is logged and shown as a server error
     * toast.
     */
    override fun success(url: String, response: Any) {
        try {

            Log.d(TAG, "API Call: ${Gson().toJson(response)}")
            if (url == personalInfoUrl) {
                try {
                    val personalInfoResponse = response as PersonalInfoResponse
                    Log.d(TAG, "personalInfoCall: personalInfoResponse ${Gson().toJson(personalInfoResponse)}")
                    when (personalInfoResponse.code) {
                        200 -> {
                            // toString() turns a null title into the text "null", which checks
                            // neither radio, while updateTitle stays null. The comparison ignores
                            // case.
                            personalInfoTitle = personalInfoResponse.title.toString().trim()
                            updateTitle = personalInfoResponse.title?.trim()
                            if (personalInfoTitle.equals("Mr", true))
                                findViewById<RadioButton>(R.id.rb_male).isChecked = true
                            else
                                if (personalInfoTitle.equals("Mrs", true))
                                    findViewById<RadioButton>(R.id.rb_female).isChecked = true
                            findViewById<TextInputEditText>(R.id.etName).setText(personalInfoResponse.name.toString())
                            findViewById<TextInputEditText>(R.id.etLastName).setText(personalInfoResponse.lastName.toString())
                            findViewById<TextInputEditText>(R.id.tvDob).setText(personalInfoResponse.dob.toString())
                            findViewById<TextInputEditText>(R.id.etPhoneNumber).setText(personalInfoResponse.mobileNumber.toString())
                            phoneNumber = personalInfoResponse.mobileNumber.toString()
                            findViewById<TextInputEditText>(R.id.etEmergencyPhone).setText(personalInfoResponse.emergencyPhone.toString())
                            findViewById<TextInputEditText>(R.id.etEmail).setText(personalInfoResponse.email.toString())
                            // clear() empties the list object held before the reply; then the
                            // field points at the reply's own list.
                            idCardList.clear()
                            idCardList = personalInfoResponse.idCardDetails
                            idCardDropDown()
                            // The saved nationality is built from the reply's id and name;
                            // nationalityDropDown matches it by code against AppData's list.
                            val nationality = Nationality()
                            nationality.code = personalInfoResponse.nationalityId.toString()
                            nationality.country = personalInfoResponse.nationality.toString()
                            personalInfoNationality = nationality
                            nationalityDropDown()
                            // The state and city lists hold only the saved entries until the list
                            // replies replace them. personalInfoState and personalInfoCity keep
                            // these entries for preselection.
                            stateList.clear()
                            val state = State()
                            state.code = personalInfoResponse.stateCode.toString()
                            state.name = personalInfoResponse.state.toString()
                            stateList.add(state)
                            personalInfoState = state
                            cityList.clear()
                            val city = City()
                            city.id = personalInfoResponse.cityId.toString()
                            city.name = personalInfoResponse.city.toString()
                            cityList.add(city)
                            personalInfoCity = city
                            findViewById<TextInputEditText>(R.id.etAddress).setText(personalInfoResponse.address.toString())
                            // Set after nationalityDropDown but before callStateListApi, so the
                            // first state request asks for the saved nationality's states.
                            countryCode = personalInfoResponse.nationalityId.toString()
                            val requestOptions = RequestOptions()
                                .error(R.drawable.ic_profile)
                                .placeholder(R.drawable.ic_profile)
                            // A missing or failing picture URL falls back to ic_profile through
                            // the error and placeholder options.
                            Glide.with(this@EditPersonalDetails)
                                .load(personalInfoResponse.profilePic.toString())
                                .apply(requestOptions)
                                .circleCrop()
                                .into(findViewById<ImageView>(R.id.ivProfilePic))
                            callStateListApi()
                            // Copies the name and phone number from the reply into the stored
                            // login response, so the stored copy matches the server's details.
                            if (ModelPreferencesManager.getLoginResponse() != null) {
                                val loginResponse = ModelPreferencesManager.getLoginResponse()
                                loginResponse?.body?.customer?.firstName = personalInfoResponse.name
                                loginResponse?.body?.customer?.lastName = personalInfoResponse.lastName
                                loginResponse?.body?.customer?.mobileNumber = personalInfoResponse.mobileNumber
                                if (loginResponse != null)
                                    ModelPreferencesManager.putLoginResponse(loginResponse)
                            }
                        }
                        else -> {
                            toast(this@EditPersonalDetails, personalInfoResponse.message.toString())
                        }
                    }
                } catch (ex: Exception) {
                    Log.d(TAG, "error in personalInfoCall: ${ex.message}")
                    toast(this, getString(R.string.server_error))
                }
            }
            else
                if (url == stateListUrl) {
                    try {
                        val stateListResponse = response as StateListResponse
                        Log.d(TAG, "stateListCall: stateListResponse ${Gson().toJson(stateListResponse)}")
                        when (stateListResponse.code) {
                            200 -> {
                                stateList.clear()
                                // A null states value fails this cast and lands in the catch below
                                // with a server error toast; the same applies to the city cast
                                // further down.
                                stateList = stateListResponse.states as MutableList<State>
                                stateDropDown()
                            }
                            else -> {
                                toast(this@EditPersonalDetails, stateListResponse.message.toString())
                            }
                        }
                    } catch (ex: Exception) {
                        Log.d(TAG, "error in stateListCall: ${ex.message}")
                        toast(this, getString(R.string.server_error))
                    }
                } else if (url == cityListUrl) {
                    try {
                        val cityListResponse = response as CityListResponse
                        Log.d(TAG, "cityListCall: cityListResponse ${Gson().toJson(cityListResponse)}")
                        when (cityListResponse.code) {
                            200 -> {
                                cityList.clear()
                                cityList = cityListResponse.city as MutableList<City>
                                cityDropDown()
                            }
                            else -> {
                                toast(this@EditPersonalDetails, cityListResponse.message.toString())
                            }
                        }
                    } catch (ex: Exception) {
                        Log.d(TAG, "error in cityListCall: ${ex.message}")
                        toast(this, getString(R.string.server_error))
                    }
                }
            else
                if (url == updatePersonalInfoUrl)
                {
                    try {
                        val updatePersonalInfoResponse = response as UpdatePersonalInfoResponse
                        Log.d(TAG, "updatePersonalInfoCall: updatePersonalInfoResponse ${Gson().toJson(updatePersonalInfoResponse)}")
                        when (updatePersonalInfoResponse.code) {
                            // On success only the typed first and last name are written to the
                            // stored login response, and then the screen closes.
                            200 -> {
                                toast(this@EditPersonalDetails, updatePersonalInfoResponse.message.toString())
                                if (ModelPreferencesManager.getLoginResponse() != null) {
                                    val loginResponse = ModelPreferencesManager.getLoginResponse()
                                    loginResponse?.body?.customer?.firstName =
                                        findViewById<TextInputEditText>(R.id.etName).text.toString()
                                    loginResponse?.body?.customer?.lastName =
                                        findViewById<TextInputEditText>(R.id.etLastName).text.toString()
                                    if (loginResponse != null)
                                        ModelPreferencesManager.putLoginResponse(loginResponse)
                                }
                                finish()
                            }
                            else -> {
                                toast(this@EditPersonalDetails, updatePersonalInfoResponse.message.toString())
                            }
                        }
                    } catch (ex: Exception) {
                        Log.d(TAG, "error in updatePersonalInfoCall: ${ex.message}")
                        toast(this, getString(R.string.server_error))
                    }
                }
            else
                if (url == updatePhoneUrl) {
                    try {
                        val phoneNoResponse = response as UpdatePhoneNoResponse
                        Log.d(TAG, "updatePhoneNoCall: updatePhoneNoResponse ${Gson().toJson(phoneNoResponse)}")
                        when (phoneNoResponse.code) {
                            200 -> {
                                // callVerifyOTPApi needs key. A Resend reply overwrites it with
                                // the newly issued one.
                                OTPfromApi = phoneNoResponse.otp
                                key = phoneNoResponse.key
                                toast(this, getString(R.string.enterOTPMessage))
                                // Opens the verify dialog only when none has been created yet or
                                // the last one was dismissed, so a Resend reply keeps the dialog
                                // already on screen.
                                if (!::verifyOTPDialogBuilder.isInitialized || isverifyOTPDialogBuilderVisible == false)
                                    verifyOtpDialog()
                            }
                            else -> {
                                toast(this@EditPersonalDetails, phoneNoResponse.message.toString())
                            }
                        }
                    } catch (ex: Exception) {
                        Log.d(TAG, "error in updatePhoneNoCall: ${ex.message}")
                        toast(this, getString(R.string.server_error))
                    }
                }
            else
                if (url == verifyOTPUrl) {
                    try {
                        val verifyOTPResponse = response as VerifyOTPResponse
                        Log.d(TAG, "verifyOTPCall: verifyOTPResponse ${Gson().toJson(verifyOTPResponse)}")
                        when (verifyOTPResponse.code) {
                            200 -> {
                                // The phone field and the stored number change only when a verify
                                // dialog exists, which is the case for any request sent from its
                                // Verify button.
                                if (::verifyOTPDialogBuilder.isInitialized) {
                                    verifyOTPDialogBuilder.dismiss()
                                    findViewById<TextInputEditText>(R.id.etPhoneNumber).setText(newPhoneNumber)
                                    phoneNumber = newPhoneNumber
                                    if (ModelPreferencesManager.getLoginResponse() != null) {
                                        val loginResponse = ModelPreferencesManager.getLoginResponse()
                                        // Reads back the field that was just set to
                                        // newPhoneNumber.
                                        loginResponse?.body?.customer?.mobileNumber =
                                            findViewById<TextInputEditText>(R.id.etPhoneNumber).text.toString()
                                        if (loginResponse != null)
                                            ModelPreferencesManager.putLoginResponse(loginResponse)
                                    }
                                }
                                if (::sendOTPDialogBuilder.isInitialized)
                                    sendOTPDialogBuilder.dismiss()
                                toast(this@EditPersonalDetails, verifyOTPResponse.message.toString())
                            }
                            else -> {
                                toast(this@EditPersonalDetails, verifyOTPResponse.message.toString())
                            }
                        }
                    } catch (ex: Exception) {
                        Log.d(TAG, "error in verifyOTPCall: ${ex.message}")
                        toast(this, getString(R.string.server_error))
                    }
                }
            else
                    if (url == profilePicUpdateUrl) {
                        val profilePicUpdateResponse = response as ProfilePicUpdateResponse
                        Log.d(TAG, "success: profilePicUpdateResponse ${Gson().toJson(profilePicUpdateResponse)}")
                        when (profilePicUpdateResponse.code) {
                            200 -> {
                                toast(this@EditPersonalDetails, profilePicUpdateResponse.message.toString())
                            }
                            else -> {
                                toast(this@EditPersonalDetails, profilePicUpdateResponse.message.toString())
                            }
                        }
                    }
        } catch (ex: Exception) {
            Log.d(TAG, "exception: ${ex.message}")
            toast(this, getString(R.string.server_error))
        }
    }

    /**
     * Only logs; the screen shows nothing for this path.
     */
    override fun error(error: String) {
        Log.d(TAG, error)
    }

    /**
     * Logs the url and then the message; nothing on screen changes.
     */
    override fun failure(message: String, url: String) {
        Log.d(TAG, url)
        Log.d(TAG, message)
    }

    /**
     * Called whenever the user changes nationality or state, before the dependent list is
     * requested.
     */
    private fun resetLocation() {
        personalInfoNationality = null
        personalInfoState = null
        personalInfoCity = null
    }

    /**
     * Shows the countdown and hides Resend until it ends. onTick shows whole seconds through
     * integer division, so 29400 ms left shows 29.
     */
    private fun startTimer(v: View) {
        v.findViewById<LinearLayout>(R.id.otpTextLayout).weightSum = 1f
        visible(v.findViewById<TextView>(R.id.otpTimer))
        invisible(v.findViewById<Button>(R.id.btnResendOtp))
        if (::countDownTimer.isInitialized)
            countDownTimer.cancel()
        // Resend stays hidden until the 30 s countdown ends
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                v.findViewById<TextView>(R.id.otpTimer).text = (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                invisible(v.findViewById<TextView>(R.id.otpTimer))
                visible(v.findViewById<Button>(R.id.btnResendOtp))
            }
        }.start()
    }

    /**
     * Request code 3; the picked image comes back in onActivityResult.
     */
    private fun getImageFromGallery() {
        Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).also {
            startActivityForResult(it, 3)
        }
    }

    /**
     * Any result that is RESULT_OK and carries data counts as a picked image, and the upload
     * starts at once. The view first gets the raw URI, then Glide replaces it with a
     * circle-cropped load.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            selectedImage = data.data
            Log.d(TAG, "onActivityResult: SelectedImage ${selectedImage?.path}")
            findViewById<ImageView>(R.id.ivProfilePic).setImageURI(selectedImage)
            val requestOptions = RequestOptions()
                .error(R.drawable.ic_profile)
                .placeholder(R.drawable.ic_profile)
            Glide.with(this@EditPersonalDetails)
                .load(selectedImage)
                .apply(requestOptions)
                .circleCrop()
                .into(findViewById<ImageView>(R.id.ivProfilePic))
            callProfilePicUpdateApi()
        }
    }

    /**
     * Copies the picked image into the cache directory under its display name and uploads that
     * copy as a multipart part; the reply arrives in success under profilePicUpdateUrl.
     */
    private fun callProfilePicUpdateApi() {
        if (selectedImage == null) {
            toast(this@EditPersonalDetails, "File Not Selected")
        } else {
            val apiService = APIClient.getClient()!!.create(ApiInterface::class.java)
            // Returns without any message when the resolver gives no file descriptor.
            val parcelFileDescriptor = contentResolver.openFileDescriptor(selectedImage!!, "r", null) ?: return
            // Copy the picked image into the cache dir so it can be sent as a file
            val file = File(cacheDir, File(contentResolver.getFileName(selectedImage!!)).name)
            // File(...).name drops any directories from the display name. The canonical check then
            // rejects names that still resolve outside cacheDir; for example, ".." resolves to
            // cacheDir's parent and is refused.
            if (!file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                parcelFileDescriptor.close()
                toast(this@EditPersonalDetails, "File Not Selected")
                return
            }
            // The output stream is closed first, then the input stream, and the descriptor last.
            val inputStream = FileInputStream(parcelFileDescriptor.fileDescriptor)
            val outputStream = FileOutputStream(file)
            inputStream.copyTo(outputStream)
            outputStream.close()
            inputStream.close()
            parcelFileDescriptor.close()
            // This activity is passed as the upload callback, so progress arrives in
            // onProgressUpdate. The part is sent under the form name profile_img with the cached
            // file's name.
            val body = UploadRequestBody(file, "image", this)
            val call = apiService.profilePicUpdateApi(
                authToken,
                MultipartBody.Part.createFormData("profile_img", file.name, body)
            )
            profilePicUpdateUrl = call.request().toString()
            Log.d(TAG, "profilePicUpdateCall: profilePicUpdateUrl $profilePicUpdateUrl")
            ApiRepo.callRetrofit(
                call,
                this@EditPersonalDetails,
                profilePicUpdateUrl,
                this@EditPersonalDetails, findViewById(R.id.progress_bar), this
            )
        }
    }

    /**
     * Called by UploadRequestBody with the profile picture upload progress; the body takes no
     * action.
     */
    override fun onProgressUpdate(percentage: Int) {

    }
}
