/*
 * Lets the user edit one setting of a remote display device, or request a screenshot from it.
 * onCreate reads a menu entry and a device status from the launching intent, binds the views and
 * calls refreshUi, which brings one panel (name, list, seek bar, color or screenshot) to the front
 * and seeds it from the status. submitChanges checks the panel's value, writes it into the status
 * and finishes with a result intent holding the key, the value and the updated status. Screenshot
 * instead sends a request, runs a 30-tick countdown and waits for an event-bus message whose image
 * URL is loaded into the panel. selectedIndex, progressValue, listItems and countdownTimer are
 * written by the listeners and read on submit.
 */
package app.screen.controller

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.base.BaseController
import app.core.EventMessage
import app.core.NetworkConfig
import app.device.status.DeviceStatus
import app.device.status.KeyValue
import app.device.status.MenuId
import app.device.status.DetailMenuItem
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.screen.adapter.ControlItemAdapter
import app.screen.api.ScreenApi
import app.session.ScreenTimeManager
import app.session.ScreenTimeSocket
import app.ui.callbacks.ItemActionListener
import app.util2.DialogHelper

import cloud.calderio.library.android.views.LogoView
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput

import com.squareup.picasso.Callback

import java.util.Timer
import java.util.TimerTask

import okhttp3.ResponseBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import top.defaults.colorpicker.ColorPickerView

class ScreenControlController(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener, ItemInput.InputChangeListener, SeekBar.OnSeekBarChangeListener, ItemActionListener, Callback {
    companion object {
        private val TAG: String = ScreenControlController::class.java.simpleName
    }

    //Variables
    private var listAdapter: ControlItemAdapter? = null
    /**
     * Holds the request built by the latest requestScreenshot call; each call replaces it.
     */
    private var activeRequest: ApiRequest<ResponseBody>? = null
    /**
     * Menu entry passed in by the caller; its menuId decides which panel refreshUi shows and which
     * branch submitChanges runs.
     */
    private var itemModel: DetailMenuItem? = null
    /**
     * Working copy of the device status: submitChanges sets one field on it before it is returned
     * as a bundle, and requestScreenshot takes its hash for the request.
     */
    private var screenSettings: DeviceStatus? = null

    //Seek
    private var progressValue = 0

    //Layouts
    private var mainLayout: LinearLayout? = null

    //Icons
    private var iconImage: ImageView? = null

    //Titles
    private var titleText: TextView? = null

    //Box
    private var boxLayout: FrameLayout? = null

    //Name
    private var nameLayout: FrameLayout? = null
    /**
     * Text input of the title panel, seeded with the current title by refreshUi.
     */
    private var nameInput: ItemInput? = null

    //Screenshot
    private var screenshotLayout: FrameLayout? = null
    private var screenshotImage: ImageView? = null
    private var screenshotText: TextView? = null
    private var logoView: LogoView? = null
    /**
     * Non-null only while a screenshot answer is awaited; submitChanges reads null as "capture"
     * and non-null as "cancel".
     */
    private var countdownTimer: Timer? = null
    /**
     * Ticks left before the screenshot wait gives up; set to 30 and lowered once per tick.
     */
    private var screenshotCountdown = 0

    //Seek
    private var seekLayout: FrameLayout? = null
    private var seekText: TextView? = null
    private var seekBar: SeekBar? = null

    //Lists
    private var listLayout: FrameLayout? = null
    /**
     * List of choices for Power, Interval, Orientation, Sizing and AppMode, all backed by
     * listItems.
     */
    private var itemList: RecyclerView? = null

    //Color
    private var colorLayout: FrameLayout? = null
    /**
     * Hex text for the background color, kept in step with colorPicker in both directions.
     */
    private var colorInput: ItemInput? = null
    private var colorView: View? = null
    private var colorPicker: ColorPickerView? = null

    //Menu
    private var closeButton: ImageButton? = null
    /**
     * Its label switches between capture and cancel while a screenshot countdown runs.
     */
    private var submitButton: Button? = null

    //List
    private val listItems: MutableList<KeyValue> = mutableListOf()
    /**
     * Position in listItems picked by the user, or -1 for none; submitChanges checks it against
     * the list bounds before use.
     */
    private var selectedIndex = -1

    //Handler
    private val handler = Handler()

    //On Start
    override fun onStart() {
        super.onStart()
        onStartExtra()
    }

    //On Pause
    override fun onPause() {
        super.onPause()
    }

    //On Destroy
    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call at the end of onCreate, so onMessageEvent is no longer
        // delivered after destroy.
        EventMessage.unregister(this)
    }

    //************************************* HELPERS ********************************************//
    //Reset screenshot ui
    private fun resetScreenshotUi() {
        screenshotText?.text = ""
        submitButton?.setText(R.string.capture)
        // Cancelling stops the Timer thread, and clearing the field is how submitChanges and the
        // label tell that no countdown is running.
        countdownTimer?.cancel()
        countdownTimer = null
    }

    //Handle close
    private fun closeScreen() {
        // Stops a running screenshot countdown first, so its timer does not keep ticking after the
        // screen closes.
        if (itemModel?.menuId == MenuId.Screenshot) {
            resetScreenshotUi()
        }
        close()
    }

    //Apply color
    private fun applyColor(color: Long, updateInput: Boolean) {
        // The color is ARGB in a Long; toInt keeps the low 32 bits that the view expects.
        colorView?.setBackgroundColor(color.toInt())
        // The mask keeps the formatted number unsigned: opaque red arrives from the picker as Int
        // -65536, which toLong sign-extends, and masking turns it back into 0xFFFF0000
        // (4294901760).
        if (updateInput) colorInput?.input = String.format(getString(R.string.format_hexcolor), color and 0xFFFFFFFFL)
    }

    //On screenshot tick
    private fun onScreenshotTick() {
        // Runs the update on the handler's thread, since the views must not be touched from the
        // Timer thread.
        handler.post {
            screenshotCountdown--
            screenshotText?.text = String.format(getString(R.string.format_screenshot_wait), screenshotCountdown)
            // After 30 ticks of one second the count reaches 0, so the wait is dropped and a
            // no-response text replaces the countdown.
            if (screenshotCountdown <= 0) {
                resetScreenshotUi()
                screenshotText?.text = getString(R.string.screenshot_no_response)
            }
        }
    }

    //Select item in list by value
    private fun selectItemByValue(value: Int) {
        // Cleared first, so a value that matches no entry leaves nothing selected.
        selectedIndex = -1
        for (i in listItems.indices) {
            val listItem = listItems[i]
            // Entries whose value is not an Int are skipped; for Interval a value of 900 selects
            // index 3.
            val itemValue = listItem.value as? Int
            if (itemValue != null && itemValue == value) {
                selectedIndex = i
                break
            }
        }
        notifyAdapterSelection()
    }

    //Notify adapter of selection
    private fun notifyAdapterSelection() {
        // The adapter exists only after onCreate, so earlier calls just keep selectedIndex.
        val adapter = listAdapter ?: return
        adapter.setSelectedPosition(selectedIndex)
    }

    //Request screenshot
    private fun requestScreenshot(key : String, value : String) {
        // Needs screenSettings and its hash to be non-null, otherwise the !! throws
        // NullPointerException before any request is made.
        val call = NetworkConfig.retrofit.create(ScreenApi::class.java).updateScreenData(
            ScreenTimeManager.buildAuthHeaders(activity),
            screenSettings?.hash!!,
            key,
            value)

        // ApiRequest reports through onStart, onSuccess and onError; the loading indicator is
        // shown in onStart and hidden in both end paths.
        activeRequest = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            //On start
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading() //SHow progress
            }

            //On success
            override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                // A success callback without a response is routed to onError, which also hides the
                // loading indicator.
                if (request?.response != null) {
                    hideLoading() //Hide progress
                    DialogHelper.showToast(activity, request.message ?: getString(R.string.screen_data_updated)) //Show success
                    // Only the screenshot key starts the countdown; the answer itself comes later
                    // through onMessageEvent.
                    if (key == getString(R.string.key_screenshot)) {
                        startScreenshotCountdown() //Start countdown for screenshot
                    }
                } else {
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                }
            }

            //On error
            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading() //Hide progress
                DialogHelper.showMessage(activity, message) //Show Error
            }

        })
        activeRequest?.execute()
    }

    //Update seek progress display
    private fun updateSeekText() {
        // A progress of 45 is shown as "45%".
        seekText?.text = progressValue.toString()+"%"
    }

    //Set result and finish
    private fun setResultAndFinishController(key : String, value : String) {
        // The caller gets the changed key and its value as strings, plus the whole status bundle
        // with the change already applied.
        val intent = Intent().apply {
            putExtra(getString(R.string.key_key), key)
            putExtra(getString(R.string.key_value), value)
            putExtra(getString(R.string.key_screen), screenSettings?.toBundle(activity))
        }
        finishWithResult(Activity.RESULT_OK, intent)
    }

    //Apply changes based on current menu
    private fun submitChanges() {
        // Without a menu entry there is nothing to submit.
        val menuId = itemModel?.menuId ?: return
        when (menuId) {
            MenuId.Title -> {
                // Leading and trailing spaces are trimmed, so a title of only spaces becomes empty
                // and is rejected.
                val newTitle = nameInput?.input?.trim()
                if (newTitle.isNullOrEmpty()) {
                    return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.invalid_screen_title))
                }
                screenSettings?.title = newTitle
                setResultAndFinishController(getString(R.string.key_title), newTitle)
            }
            MenuId.Power -> {
                // Every list-based branch checks the index against the list bounds and then needs
                // an Int value, showing a snackbar and returning otherwise.
                if (selectedIndex < 0 || selectedIndex >= listItems.size) {
                    return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_power_state_selected))
                }
                val value = listItems[selectedIndex].value as? Int
                    ?: return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_power_state_selected))
                // The power value from the list (0, -1 or 1) is stored as is and sent as text, for
                // example "-1".
                screenSettings?.state = value
                setResultAndFinishController(getString(R.string.key_state), value.toString())
            }
            MenuId.Sizing -> {
                if (selectedIndex < 0 || selectedIndex >= listItems.size) {
                    return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_full_screen_mode_selected))
                }
                val value = listItems[selectedIndex].value as? Int
                    ?: return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_full_screen_mode_selected))
                // The list holds 1 for full screen and 0 for mini screen; any non-zero value
                // becomes true.
                screenSettings?.fullScreen = value != 0
                setResultAndFinishController(getString(R.string.key_fullscreen), value.toString())
            }
            MenuId.AppMode -> {
                if (selectedIndex < 0 || selectedIndex >= listItems.size) {
                    return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_app_mode_selected))
                }
                val value = listItems[selectedIndex].value as? Int
                    ?: return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_app_mode_selected))
                // As with sizing, 1 for TV mode becomes true and 0 for kiosk mode becomes false.
                screenSettings?.appMode = value != 0
                setResultAndFinishController(getString(R.string.key_appmode), value.toString())
            }
            MenuId.Interval -> {
                if (selectedIndex < 0 || selectedIndex >= listItems.size) {
                    return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_interval_selected))
                }
                val value = listItems[selectedIndex].value as? Int
                    ?: return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_interval_selected))
                // Interval values are seconds, matching the labels: the 5-minute entry is 300 and
                // the one-day entry is 86400.
                screenSettings?.interval = value
                setResultAndFinishController(getString(R.string.key_interval), value.toString())
            }
            MenuId.Orientation -> {
                if (selectedIndex < 0 || selectedIndex >= listItems.size) {
                    return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_orientation_selected))
                }
                val value = listItems[selectedIndex].value as? Int
                    ?: return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_orientation_selected))
                screenSettings?.orientation = value
                setResultAndFinishController(getString(R.string.key_orientation), value.toString())
            }
            MenuId.Volume -> {
                // progressValue follows the seek bar, whose max is 100 for both volume and
                // brightness.
                screenSettings?.volume = progressValue
                setResultAndFinishController(getString(R.string.key_volume), progressValue.toString())
            }
            MenuId.Brightness -> {
                screenSettings?.brightness = progressValue
                setResultAndFinishController(getString(R.string.key_brightness), progressValue.toString())
            }
            MenuId.BackgroundColor -> {
                val input = colorInput?.input
                // Text that parseColor cannot read is rejected; the color is sent as a decimal
                // number, not as hex.
                val color = DialogHelper.parseColor(input) ?: return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.invalid_color))
                screenSettings?.color = color
                setResultAndFinishController(getString(R.string.key_color), color.toString())
            }
            MenuId.Screenshot -> {
                // With no countdown running a tap asks for a capture; while one is running the
                // same button cancels it.
                if (countdownTimer == null) {
                    // Not connected: the socket is restarted only if it is not already running,
                    // and the user is asked to wait and tap again.
                    if (!ScreenTimeSocket.isConnected()) {
                        if (!ScreenTimeSocket.isRunning()) {
                            ScreenTimeSocket.restart(activity.applicationContext)
                        }
                        return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.app_not_connected_wait))
                    }
                    // Connected but still running a restart, so the tap only shows a reconnecting
                    // notice.
                    if (ScreenTimeSocket.isRunning()) {
                        return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.app_reconnecting_wait))
                    }
                    // Until authenticated, a tap only waits; auth is sent only when not already
                    // authenticating, so repeated taps do not send duplicate auth requests.
                    if (!ScreenTimeSocket.isAuthenticated()) {
                        if (!ScreenTimeSocket.isAuthenticating()) ScreenTimeSocket.sendAuth()
                        return DialogHelper.showSnackbar(mainLayout!!, getString(R.string.app_registering_wait))
                    }
                    // Every socket check passed, so the capture is requested through the screen
                    // API.
                    requestScreenshot(getString(R.string.key_screenshot), getString(R.string.key_default))
                } else {
                    // Cancels the wait without sending anything.
                    resetScreenshotUi()
                }
            }
            else -> {}
        }
    }

    //Start screenshot countdown
    private fun startScreenshotCountdown() {
        // Changing the label to cancel goes with the non-null timer that sends the next tap to the
        // cancel branch.
        submitButton?.setText(R.string.cancel)
        // Any earlier timer is stopped before it is replaced, so two timers never tick at once.
        countdownTimer?.cancel()
        countdownTimer = null
        // 30 ticks with a 1000 ms delay and period gives about a 30-second wait.
        screenshotCountdown = 30
        countdownTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // TimerTask.run runs on the Timer's own thread, so the tick is handed to the
                    // handler.
                    handler.post {
                        onScreenshotTick()
                    }
                }
            }, 1000, 1000)
        }
    }

    //Load menu UI
    private fun refreshUi() {
        // Title, icon tint and icon come from the menu entry, falling back to black and the logo.
        titleText?.text = itemModel?.getLabel(activity)
        iconImage?.setColorFilter(ContextCompat.getColor(activity, itemModel?.color ?: R.color.black), PorterDuff.Mode.SRC_IN)
        iconImage?.setImageResource(itemModel?.icon ?: R.drawable.logo)
        when (itemModel?.menuId) {
            MenuId.Title -> {
                // Each branch brings its panel to the front inside boxLayout; the !! needs those
                // layouts to be bound, which onCreate does before it calls this.
                DialogHelper.bringLayoutToFront(boxLayout!!, nameLayout!!)
                nameInput?.input = screenSettings?.title
            }
            MenuId.Power -> {
                DialogHelper.bringLayoutToFront(boxLayout!!, listLayout!!)
                listItems.clear()
                listItems.add(KeyValue(getString(R.string.reload), 0))
                listItems.add(KeyValue(getString(R.string.restart), -1))
                listItems.add(KeyValue(getString(R.string.standby), 1))
                // With no known state, -11 matches none of 0, -1 and 1, so no entry starts
                // selected.
                selectItemByValue(screenSettings?.state ?: -11)
            }
            MenuId.Interval -> {
                DialogHelper.bringLayoutToFront(boxLayout!!, listLayout!!)
                listItems.clear()
                listItems.add(KeyValue(getString(R.string.default_), 0))
                listItems.add(KeyValue(getString(R.string.interval_5mins), 300))
                listItems.add(KeyValue(getString(R.string.interval_10mins), 600))
                listItems.add(KeyValue(getString(R.string.interval_15mins), 900))
                listItems.add(KeyValue(getString(R.string.interval_30mins), 1800))
                listItems.add(KeyValue(getString(R.string.interval_1hour), 3600))
                listItems.add(KeyValue(getString(R.string.interval_2hours), 7200))
                listItems.add(KeyValue(getString(R.string.interval_3hours), 10800))
                listItems.add(KeyValue(getString(R.string.interval_12hours), 43200))
                listItems.add(KeyValue(getString(R.string.interval_1day), 86400))
                // -1 is not among the interval values, so a missing interval leaves nothing
                // selected.
                selectItemByValue(screenSettings?.interval ?: -1)
            }
            MenuId.Orientation -> {
                DialogHelper.bringLayoutToFront(boxLayout!!, listLayout!!)
                listItems.clear()
                listItems.add(KeyValue(getString(R.string.landscape), 0))
                listItems.add(KeyValue(getString(R.string.portrait), 1))
                selectItemByValue(screenSettings?.orientation ?: -1)
            }
            MenuId.Sizing -> {
                DialogHelper.bringLayoutToFront(boxLayout!!, listLayout!!)
                listItems.clear()
                listItems.add(KeyValue(getString(R.string.full_screen), 1))
                listItems.add(KeyValue(getString(R.string.mini_screen), 0))
                // Only an explicit false selects mini screen; null or true selects full screen.
                selectItemByValue(if (screenSettings?.fullScreen == false) 0 else 1)
            }
            MenuId.AppMode -> {
                DialogHelper.bringLayoutToFront(boxLayout!!, listLayout!!)
                listItems.clear()
                listItems.add(KeyValue(getString(R.string.tv_mode), 1))
                listItems.add(KeyValue(getString(R.string.kiosk_mode), 0))
                // As with sizing, only an explicit false selects kiosk mode.
                selectItemByValue(if (screenSettings?.appMode == false) 0 else 1)
            }
            MenuId.Volume -> {
                DialogHelper.bringLayoutToFront(boxLayout!!, seekLayout!!)
                progressValue = screenSettings?.volume ?: 0
                // A max of 100 makes the progress read directly as a percent.
                seekBar?.max = 100
                seekBar?.progress = progressValue
                updateSeekText()
            }
            MenuId.Brightness -> {
                DialogHelper.bringLayoutToFront(boxLayout!!, seekLayout!!)
                progressValue = screenSettings?.brightness ?: 0
                seekBar?.max = 100
                seekBar?.progress = progressValue
                updateSeekText()
            }
            MenuId.Screenshot -> {
                DialogHelper.bringLayoutToFront(boxLayout!!, screenshotLayout!!)
                // The image stays hidden until the image loader reports success.
                screenshotImage?.visibility = View.INVISIBLE
                resetScreenshotUi()
            }
            MenuId.BackgroundColor -> {
                DialogHelper.bringLayoutToFront(boxLayout!!, colorLayout!!)
                // A missing color becomes 0, which is fully transparent black in ARGB.
                val color = screenSettings?.color ?: 0L
                colorPicker?.setInitialColor(color.toInt())
                // Passing true writes the starting color into the hex input as well as the
                // preview.
                applyColor(color, true)
            }
            else -> {}
        }
    }

    //************************************* LISTENERS ******************************************//
    //On input changed
    override fun onInputChanged(item: ItemInput?, value: String?) {
        // Only the color input is handled; text that does not parse yet is ignored, so the picker
        // keeps the last valid color while the user types.
        if (item == colorInput) {
            val color = DialogHelper.parseColor(item?.input) ?: return
            colorPicker?.setInitialColor(color.toInt())
        }
    }

    //On item select
    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        // A tap only records the position; the value is applied when submit is pressed.
        selectedIndex = position
        notifyAdapterSelection()
    }

    //On item long click
    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean {
        // Returning false leaves long clicks unconsumed.
        return false
    }

    //On item touch
    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {

    }

    //*********************************** CALLBACKS ********************************************//
    //On progress changed
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Called for programmatic changes too, such as setting progress in refreshUi, so the text
        // always matches the bar.
        progressValue = progress
        updateSeekText()
    }

    //On progress start
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    //On progress end
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    //Image Loader callback
    override fun onSuccess() {
        // Image loaded: the loading animation stops and the screenshot is shown.
        logoView?.stop()
        screenshotImage?.visibility = View.VISIBLE
        screenshotText?.text = ""
    }

    //Image Loader callback
    override fun onError(e: Exception) {
        // On a load failure the image is cleared and the loading text removed.
        logoView?.stop()
        screenshotImage?.setImageBitmap(null)
        screenshotText?.text = ""
    }

    //************************************* OVERRIDE *******************************************//
    //Back button pressed
    override fun onBackPressed(): Boolean {
        // Goes through closeScreen so a running screenshot countdown is cancelled on back as well.
        closeScreen()
        return false
    }

    //*************************************** LIFECYCLE ****************************************//
    //On create
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // If a bundle is missing or cannot be read, default objects are used so the rest of the
        // code never sees null here.
        itemModel = DetailMenuItem.fromBundle(activity, activity.intent.getBundleExtra(getString(R.string.key_item))) ?: DetailMenuItem()
        screenSettings = DeviceStatus.fromBundle(activity, activity.intent.getBundleExtra(getString(R.string.key_screen))) ?: DeviceStatus()
        // The adapter gets the same listItems list that refreshUi fills later.
        listAdapter = ControlItemAdapter(activity, listItems, this)
        // The layout must be set before the findViewById calls below can find anything.
        activity.setContentView(R.layout.controller_screens_control)

        //Views
        mainLayout = activity.findViewById(R.id.layoutMain)
        iconImage = activity.findViewById(R.id.imageIcon)
        titleText = activity.findViewById(R.id.textTitle)
        boxLayout = activity.findViewById(R.id.layoutBox)

        //Screenshot views
        screenshotLayout = activity.findViewById(R.id.layoutScreenshot)
        screenshotImage = activity.findViewById(R.id.imageScreenshot)
        screenshotText = activity.findViewById(R.id.textScreenshot)
        logoView = activity.findViewById(R.id.logoView)

        //Name views
        nameLayout = activity.findViewById(R.id.layoutName)
        nameInput = activity.findViewById(R.id.inputName)

        //Seek views
        seekLayout = activity.findViewById(R.id.layoutSeek)
        seekText = activity.findViewById(R.id.textSeek)
        seekBar = activity.findViewById(R.id.seekSeek)
        seekBar?.setOnSeekBarChangeListener(this)

        //List views
        listLayout = activity.findViewById(R.id.layoutList)
        itemList = activity.findViewById(R.id.itemList)
        itemList?.itemAnimator = DefaultItemAnimator()
        itemList?.layoutManager = LinearLayoutManager(activity)
        itemList?.adapter = listAdapter
        itemList?.setHasFixedSize(true)

        //Color input
        colorLayout = activity.findViewById(R.id.layoutColor)
        colorInput = activity.findViewById(R.id.inputColor)
        colorInput?.setOnInputChanged(this)
        colorView = activity.findViewById(R.id.viewColor)
        colorPicker = activity.findViewById(R.id.pickerColor)
        // Only changes made by the user overwrite the hex text; other changes only recolor the
        // preview, so text the user is typing is not replaced.
        colorPicker?.subscribe { color, fromUser, _ ->
            applyColor(color.toLong(), fromUser)
        }

        //Menu
        closeButton = activity.findViewById(R.id.buttonClose)
        closeButton?.setOnClickListener(this)
        submitButton = activity.findViewById(R.id.buttonSubmit)
        submitButton?.setOnClickListener(this)
        // Called after every view is bound, because refreshUi uses !! on the panel layouts.
        refreshUi()
        // Registered last, so no event arrives before the views exist.
        EventMessage.register(this)
    }

    //On Start Extra
    private fun onStartExtra() {
    }

    //*************************************** CLICKS *******************************************//
    //On click
    override fun onClick(v: View?) {
        // The clicked view is compared with the stored buttons; other views are ignored.
        when (v) {
            closeButton -> closeScreen()
            submitButton -> submitChanges()
        }
    }

    //************************************** MESSAGES ******************************************//

    //Handle screeenshot results
    private fun handleScreenshotMessage(msg: Any?) {
        // Payloads that are not JSON objects are dropped.
        if (msg !is JSONObject) return
        val status = msg.optBoolean(getString(R.string.key_status), false)
        val evt = msg.optString(getString(R.string.key_event), "")
        // Only screenshot events are handled, and only while the screenshot panel is visible; a
        // late answer for a hidden panel is ignored.
        if (evt == getString(R.string.key_screen_shot) && screenshotLayout?.visibility == View.VISIBLE) {
            // An answer arrived, so the countdown stops and the button goes back to capture.
            resetScreenshotUi()
            if (status) {
                val url = msg.optString(getString(R.string.key_image), "")
                logoView?.startLogoAnimation()
                screenshotText?.text = getString(R.string.screenshot_loading)
                if (url.isNotEmpty()) {
                    // The time stamp makes each URL unique, so the loader does not serve an older
                    // capture of the same address from its cache.
                    NetworkConfig.imageLoader
                        .load("$url?stamp=${System.currentTimeMillis()}")
                        .into(screenshotImage, this)
                } else {
                    screenshotImage?.setImageBitmap(null)
                }
            } else {
                val message = msg.optString(getString(R.string.key_message), "")
                // The device's own message is shown when present, otherwise a generic
                // capture-failed text.
                screenshotText?.text = if (message.isEmpty())  getString(R.string.screenshot_capture_fail) else message
            }

        }
    }

    //Receive event messages
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage?) {
        //return if event is null
        event ?: return

        //Screenshot messages
        if (event.code == 500) {
            // Only events with code 500 are passed to the screenshot handler; all other codes are
            // ignored.
            handleScreenshotMessage(event.payload)
        }
    }
}
