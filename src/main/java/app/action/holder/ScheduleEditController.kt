/*
 * Creates or edits one scheduled action that plays a content item, plugin or playlist inside a
 * parent schedule, then sends it to the action API. onCreate reads the item and its parent from
 * the launching intent's bundles, shows the item as a one-row list, sets up the pickers and, when
 * the item already has a hash, fills the form from it. Changing the frequency shows or hides the
 * date, time, weekday and interval fields, and tapping the row opens a selector whose result
 * replaces the item's target in onActivityResult. saveSchedule checks the form, turns dates and
 * times into epoch seconds and posts a create or an update, and the callback broadcasts events and
 * closes the screen. Throughout, a null item hash means adding and a non-null hash means editing.
 */
package app.action.holder

import app.core.NetworkConfig
import app.core.EventMessage
import app.network.request.ApiRequest
import app.network.request.ApiCallback
import app.session.ScreenTimeManager
import app.util2.DialogHelper
import app.actions.ui.ActionsAdapter
import app.action.api.ActionApi
import app.action.presenter.ActionListPresenter
import app.permission.PermissionManager
import app.schedule.model.ScheduleItem
import app.screentime.model.MediaItem
import app.schedule.model2.Schedule
import app.catalog.model.AppInfo
import app.ui.callbacks.ItemActionListener
import app.ui.base.BaseController
import playlist.model.Playlist
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody
import java.util.Locale

/**
 * The controller is its own listener for title bar buttons, input changes, list row taps and
 * clicks on the submit and weekday buttons, so each handler first checks which view fired.
 */
class ScheduleEditController(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener,
    TitleBar.TitleBarListener, ItemInput.InputChangeListener, ItemActionListener {

    /**
     * Holds only the one schedule item that the adapter shows; it is released and refilled
     * whenever the item's target changes.
     */
    private var presenter: ActionListPresenter? = null
    private var adapter: ActionsAdapter? = null

    /**
     * The schedule this item belongs to. Only its name is displayed, and its hash is sent as
     * "parent".
     */
    private var parent: Schedule? = null
    /**
     * Its content, plugin and playlist fields are checked in that order to pick the selector and
     * the "type" sent to the server; its hash decides between add and update.
     */
    private var scheduleItem: ScheduleItem? = null

    private var mainLayout: FrameLayout? = null
    private var titleBar: TitleBar? = null

    private var nameText: TextView? = null

    private var itemList: RecyclerView? = null

    private var frequencyInput: ItemInput? = null

    private var dateLayout: LinearLayout? = null
    private var startDateInput: ItemInput? = null
    private var endDateInput: ItemInput? = null

    private var timeLayout: LinearLayout? = null
    private var startTimeInput: ItemInput? = null
    private var endTimeInput: ItemInput? = null

    private var weekLayout: LinearLayout? = null
    /**
     * onCreate adds seven toggles, Sunday through Saturday. The list index is the bit position
     * used by getWeekdaysMask and applyWeekdaysMask, so the order of the adds must stay as it is.
     */
    private var dayToggles = mutableListOf<ButtonState>()

    private var intervalLayout: LinearLayout? = null
    private var intervalInput: ItemInput? = null

    private var positionInput: ItemInput? = null
    private var durationInput: ItemInput? = null
    private var transitionInput: ItemInput? = null

    private var submitButton: Button? = null

    /**
     * Kept so that onDestroy can cancel a create or update that is still pending.
     */
    private var apiCall: ApiRequest<ResponseBody>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both objects are rebuilt from bundles stored in the intent extras under resource keys;
        // either may come back null, which the next check handles.
        scheduleItem = ScheduleItem.fromBundle(activity, activity.intent.getBundleExtra(getString(R.string.key_item)))
        parent = Schedule.fromBundle(activity, activity.intent.getBundleExtra(getString(R.string.key_parent)))

        // The screen closes when either bundle is missing, or when the item has no content, plugin
        // or playlist, because there would be nothing to schedule and no selector to open.
        if (scheduleItem == null || parent == null || (
                    scheduleItem?.content == null && scheduleItem?.plugin == null &&
                            scheduleItem?.playlist == null)) {
            activity.finish()
            return
        }

        // The permission checked depends on the mode: "add" when the item has no hash, "edit"
        // otherwise. A denial closes the screen before any layout is set.
        if (!PermissionManager.checker.isActionAllowed(activity, if (scheduleItem?.hash == null) "add" else "edit")) {
            activity.finish()
            return
        }

        presenter = ActionListPresenter(activity)
        // The presenter must hold the item before the adapter is built and notified, so that the
        // list shows a single row at index 0.
        presenter!!.insertItem(0, scheduleItem!!)

        adapter = ActionsAdapter(activity, presenter!!, false, this)

        activity.setContentView(R.layout.controller_actions_schedule_edit)

        mainLayout = activity.findViewById(R.id.layoutMain)

        titleBar = activity.findViewById(R.id.titleBar)
        titleBar?.setTitle(getString(if (scheduleItem?.hash == null) R.string.new_schedule_action else R.string.edit_schedule_action))
        titleBar?.setOnButtonListener(this)

        nameText = activity.findViewById(R.id.textName)
        nameText?.text = parent?.name

        itemList = activity.findViewById(R.id.itemList)
        itemList?.itemAnimator = DefaultItemAnimator()
        itemList?.layoutManager = LinearLayoutManager(activity)
        itemList?.adapter = adapter
        itemList?.setHasFixedSize(true)

        frequencyInput = activity.findViewById(R.id.inputFrequency)

        dateLayout = activity.findViewById(R.id.layoutDate)
        startDateInput = activity.findViewById(R.id.inputDateStart)
        endDateInput = activity.findViewById(R.id.inputDateEnd)

        timeLayout = activity.findViewById(R.id.layoutTime)
        startTimeInput = activity.findViewById(R.id.inputTimeStart)
        endTimeInput = activity.findViewById(R.id.inputTimeEnd)

        weekLayout = activity.findViewById(R.id.layoutWeek)
        dayToggles.add(ButtonState(activity.findViewById(R.id.buttonSun), false))
        dayToggles.add(ButtonState(activity.findViewById(R.id.buttonMon), false))
        dayToggles.add(ButtonState(activity.findViewById(R.id.buttonTue), false))
        dayToggles.add(ButtonState(activity.findViewById(R.id.buttonWed), false))
        dayToggles.add(ButtonState(activity.findViewById(R.id.buttonThu), false))
        dayToggles.add(ButtonState(activity.findViewById(R.id.buttonFri), false))
        dayToggles.add(ButtonState(activity.findViewById(R.id.buttonSat), false))

        intervalLayout = activity.findViewById(R.id.layoutInterval)
        intervalInput = activity.findViewById(R.id.inputInterval)

        positionInput = activity.findViewById(R.id.inputPosition)
        durationInput = activity.findViewById(R.id.inputDuration)
        transitionInput = activity.findViewById(R.id.inputTransition)

        // Each frequency entry uses the same resource string as both title and value. That value
        // is compared against the keys in updateVisibleFields and saveSchedule, and it is sent to
        // the server.
        val frequencyPickerList = mutableListOf<Map<String, Any>>()
        frequencyPickerList.add(mapOf("title" to getString(R.string.key_once), "value" to getString(R.string.key_once)))
        frequencyPickerList.add(mapOf("title" to getString(R.string.key_hourly), "value" to getString(R.string.key_hourly)))
        frequencyPickerList.add(mapOf("title" to getString(R.string.key_daily), "value" to getString(R.string.key_daily)))
        frequencyPickerList.add(mapOf("title" to getString(R.string.key_weekly), "value" to getString(R.string.key_weekly)))
        frequencyPickerList.add(mapOf("title" to getString(R.string.key_monthly), "value" to getString(R.string.key_monthly)))
        frequencyPickerList.add(mapOf("title" to getString(R.string.key_custom), "value" to getString(R.string.key_custom)))

        frequencyInput?.setPickerList(frequencyPickerList, FrequencyPickerFunction)
        frequencyInput?.onInputChanged = this

        startDateInput?.dateFormat = "dd/MM/yyyy"
        endDateInput?.dateFormat = "dd/MM/yyyy"

        // Times are entered as "HH:mm", which parseDuration reads as two parts; for example,
        // "09:30" becomes 9*3600 + 30*60 = 34200 seconds.
        startTimeInput?.timeFormat = "HH:mm"
        endTimeInput?.timeFormat = "HH:mm"

        // Top (0) and bottom (-1) are Int values, read back with an Int cast in saveSchedule.
        // "custom" is a String, and onInputChanged compares it with key_custom to switch the field
        // to typed entry.
        val positionPickerList = mutableListOf<Map<String, Any>>()
        positionPickerList.add(mapOf("title" to "top", "value" to 0))
        positionPickerList.add(mapOf("title" to "bottom", "value" to -1))
        positionPickerList.add(mapOf("title" to "custom", "value" to "custom"))

        positionInput?.setPickerList(positionPickerList, PositionPickerFunction)
        positionInput?.onInputChanged = this

        // These values are what gets sent. "none" maps to an empty string, some values are
        // shortened forms of their titles, such as "slide lt", and "custom" switches the field to
        // typed entry.
        val transitionPickerList = mutableListOf<Map<String, Any>>()
        transitionPickerList.add(mapOf("title" to "none", "value" to ""))
        transitionPickerList.add(mapOf("title" to "fade", "value" to "fade"))
        transitionPickerList.add(mapOf("title" to "zoom", "value" to "zoom"))
        transitionPickerList.add(mapOf("title" to "slide left", "value" to "slide lt"))
        transitionPickerList.add(mapOf("title" to "slide right", "value" to "slide rt"))
        transitionPickerList.add(mapOf("title" to "push up", "value" to "push up"))
        transitionPickerList.add(mapOf("title" to "push down", "value" to "push dn"))
        transitionPickerList.add(mapOf("title" to "custom", "value" to "custom"))

        transitionInput?.setPickerList(transitionPickerList, TransitionPickerFunction)
        transitionInput?.onInputChanged = this

        for (button in dayToggles) {
            button.button?.setOnClickListener(this)
        }

        submitButton = activity.findViewById(R.id.buttonSubmit)
        submitButton?.setText(if (scheduleItem?.hash == null) R.string.add else R.string.update)
        submitButton?.setOnClickListener(this)

        adapter?.notifyDataSetChanged()

        if (scheduleItem?.hash != null) {
            frequencyInput?.selectByValue(scheduleItem?.frequency)

            // Stored start and stop are epoch seconds, with -1 meaning unset. They are scaled to
            // milliseconds for the inputs, so 3600 becomes 3600000. The same value feeds both the
            // date input and the time input.
            val startDateTime = if (scheduleItem?.start == null || scheduleItem?.start == -1L) null else scheduleItem?.start!! * 1000

            val stopDateTime = if (scheduleItem?.stop == null || scheduleItem?.stop == -1L) null else scheduleItem?.stop!! * 1000

            startDateInput?.setDate(startDateTime)
            endDateInput?.setDate(stopDateTime)

            startTimeInput?.setTime(startDateTime)
            endTimeInput?.setTime(stopDateTime)

            // For weekly schedules, interval holds a weekday bit mask rather than a count, so it
            // lights the day buttons. For custom schedules it is shown as a number, and 0 is shown
            // as an empty field.
            if (scheduleItem?.frequency == getString(R.string.key_weekly)) {
                applyWeekdaysMask(scheduleItem?.interval ?: 0)
            }

            if (scheduleItem?.frequency == getString(R.string.key_custom)) {
                intervalInput?.setInput(if (scheduleItem?.interval == 0) "" else scheduleItem?.interval.toString())
            }

            // A duration of 0 is shown as an empty field rather than "0".
            durationInput?.setInput(if (scheduleItem?.duration == 0) "" else scheduleItem?.duration.toString())

            // When the stored position matches no picker value, for example 5 rather than 0 or -1,
            // selectByValue returns false and the field becomes typed entry holding that number.
            positionInput?.let {
                if (!it.selectByValue(scheduleItem?.position)) {
                    resetInputType(positionInput)
                    positionInput?.setInput(scheduleItem?.position.toString())
                }
            }

            // The transition is matched in lowercase. An unknown value turns the field into typed
            // entry holding the stored text unchanged, and a null or empty transition leaves the
            // picker unselected.
            if (scheduleItem?.transition != null && scheduleItem!!.transition!!.isNotEmpty()) {
                transitionInput?.let {
                    if (!it.selectByValue(scheduleItem?.transition?.lowercase(Locale.getDefault()))) {
                        resetInputType(transitionInput)
                        transitionInput?.setInput(scheduleItem?.transition)
                    }
                }
            }

            // Visibility is applied after the prefill. A new item starts with "", which hides
            // every date, time, weekday and interval field until a frequency is picked.
            updateVisibleFields(scheduleItem?.frequency ?: "")
        } else {
            updateVisibleFields("")
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any request still pending when the screen is destroyed, and drops the reference
        // to it.
        apiCall?.cancel()
        apiCall = null
    }

    override fun onRightClick() {
    }

    /**
     * Called by the frequency, position and transition inputs. A frequency change re-runs
     * updateVisibleFields only when the selected value is a String, and any change from any of
     * these inputs enables submit.
     */
    override fun onInputChanged(inputView: ItemInput?, value: String?) {
        if (inputView == frequencyInput) {
            if (frequencyInput?.getSelectedValue() is String) {
                updateVisibleFields(frequencyInput?.getSelectedValue() as String)
            }
        }
        // The picker-list check limits the custom switch to fields that are still pickers.
        // saveSchedule reads typed text instead whenever a field's picker list is null.
        if (inputView == positionInput && positionInput?.getPickerList() != null) {
            if (positionInput?.getSelectedValue() is String &&
                positionInput?.getSelectedValue() == getString(R.string.key_custom)) {
                resetInputType(positionInput!!)
            }
        } else if (inputView == transitionInput && transitionInput?.getPickerList() != null) {
            if (transitionInput?.getSelectedValue() is String &&
                transitionInput?.getSelectedValue() == getString(R.string.key_custom)) {
                resetInputType(transitionInput)
            }
        }

        submitButton?.isEnabled = true
    }

    /**
     * Tapping the row opens the selector that matches the item's current target type. The request
     * code lets onActivityResult route the chosen item back.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, anchor: View?, position: Int) {
        if (scheduleItem?.content != null) {
            ScreenTimeManager.startContentSelector(activity, "", REQUEST_CODE_CONTENT)
        } else if (scheduleItem?.plugin != null) {
            ScreenTimeManager.startPluginSelector(activity, getString(R.string.key_installed), REQUEST_CODE_PLUGIN)
        } else if (scheduleItem?.playlist != null) {
            ScreenTimeManager.startPlaylistSelector(activity, REQUEST_CODE_PLAYLIST)
        }
    }

    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, anchor: View?, position: Int): Boolean {
        return false
    }

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, anchor: View?, position: Int) {
    }

    /**
     * The submit button saves. Any other Button is looked up among the day toggles and has its
     * state and colour flipped; a Button that is not in that list does nothing.
     */
    override fun onClick(view: View?) {
        if (view == submitButton) {
            saveSchedule()
        } else if (view is Button) {
            for (button in dayToggles) {
                if (button.button == view) {
                    button.enabled = !button.enabled
                    updateButtonColor(button)
                }
            }
        }
    }

    override fun onSearch(phrase: String) {
        super<TitleBar.TitleBarListener>.onSearch(phrase)
    }

    override fun onCancel() {
        super<TitleBar.TitleBarListener>.onCancel()
    }

    override fun onLeftClick() {
        close()
    }

    /**
     * The back button and the title bar's left button both leave through close().
     */
    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    /**
     * Each branch parses the returned extras into the matching model and ignores a result that
     * gives no item or an item without a hash.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE_CONTENT) {
            val item = MediaItem.fromBundle(activity, data?.extras)
            if (item != null && item.hash != null) {
                scheduleItem?.content = item

                // Releasing and then inserting at 0 keeps exactly one row, which now shows the new
                // target.
                presenter?.let { it.release(); it.insertItem(0, scheduleItem!!) }
                adapter?.notifyDataSetChanged()
            }
        } else if (requestCode == REQUEST_CODE_PLUGIN) {
            val item = AppInfo.fromBundle(activity, data?.extras)
            if (item != null && item.hash != null) {
                scheduleItem?.plugin = item

                presenter?.let { it.release(); it.insertItem(0, scheduleItem!!) }
                adapter?.notifyDataSetChanged()
            }
        } else if (requestCode == REQUEST_CODE_PLAYLIST) {
            val item = Playlist.fromBundle(activity, data?.extras)
            if (item != null && item.hash != null) {
                scheduleItem?.playlist = item

                presenter?.let { it.release(); it.insertItem(0, scheduleItem!!) }
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Switches a picker field to free entry: position becomes a number field, and transition takes
     * the type from key_username. Any other input is ignored.
     */
    private fun resetInputType(input: ItemInput?) {
        if (input == positionInput) {
            positionInput?.reset()
            positionInput?.setType(getString(R.string.key_number))
        } else if (input == transitionInput) {
            transitionInput?.reset()
            transitionInput?.setType(getString(R.string.key_username))
        }
    }

    fun getScheduleItem(): ScheduleItem? {
        return scheduleItem
    }

    fun getParent(): Schedule? {
        return parent
    }

    /**
     * "once" shows only the start date and start time; the end fields are set INVISIBLE, so they
     * keep their space. Every repeating frequency shows both ends as optional, the interval row
     * only for custom and the weekday row only for weekly. Any other value, including "", hides
     * them all. key_minutely is handled here although the picker built in onCreate does not offer
     * it.
     */
    private fun updateVisibleFields(frequency: String) {
        if (frequency == getString(R.string.key_once)) {
            dateLayout?.visibility = View.VISIBLE
            startDateInput?.visibility = View.VISIBLE
            endDateInput?.visibility = View.INVISIBLE
            timeLayout?.visibility = View.VISIBLE
            startTimeInput?.visibility = View.VISIBLE
            endTimeInput?.visibility = View.INVISIBLE
            weekLayout?.visibility = View.GONE
            intervalLayout?.visibility = View.GONE
        } else if (frequency == getString(R.string.key_hourly) ||
            frequency == getString(R.string.key_minutely) ||
            frequency == getString(R.string.key_daily) ||
            frequency == getString(R.string.key_weekly) ||
            frequency == getString(R.string.key_monthly) ||
            frequency == getString(R.string.key_custom)) {
            dateLayout?.visibility = View.VISIBLE
            startDateInput?.visibility = View.VISIBLE
            endDateInput?.visibility = View.VISIBLE
            endDateInput?.placeholder = "end date (optional)"
            timeLayout?.visibility = View.VISIBLE
            startTimeInput?.visibility = View.VISIBLE
            endTimeInput?.visibility = View.VISIBLE
            endTimeInput?.placeholder = "end time (optional)"
            intervalLayout?.visibility = if (frequency == getString(R.string.key_custom)) View.VISIBLE else View.GONE
            weekLayout?.visibility = if (frequency == getString(R.string.key_weekly)) View.VISIBLE else View.GONE
        } else {
            dateLayout?.visibility = View.GONE
            startDateInput?.visibility = View.GONE
            endDateInput?.visibility = View.GONE
            timeLayout?.visibility = View.GONE
            startTimeInput?.visibility = View.GONE
            endTimeInput?.visibility = View.GONE
            intervalLayout?.visibility = View.GONE
            weekLayout?.visibility = View.GONE
        }
    }

    // One bit per day toggle, Sunday first
    private fun getWeekdaysMask(): Int {
        // For example, with Monday and Wednesday on, indices 1 and 3 set bits worth 2 and 8,
        // giving a mask of 10.
        var mask = 0
        for (i in dayToggles.indices) {
            if (dayToggles[i].enabled) {
                mask = mask or (1 shl i)
            }
        }
        return mask
    }

    /**
     * The inverse of getWeekdaysMask: a mask of 10 turns on indices 1 and 3, turns the rest off
     * and repaints every button. Bits above index 6 are ignored because only seven toggles are
     * checked.
     */
    private fun applyWeekdaysMask(weekdays: Int) {
        for (i in dayToggles.indices) {
            val day = dayToggles[i]
            day.enabled = (weekdays and (1 shl i)) > 0
            updateButtonColor(day)
        }
    }

    /**
     * A null input returns -1, which saveSchedule treats as missing. Otherwise integer division
     * drops the milliseconds, so 1500 gives 1.
     */
    private fun toSeconds(milliseconds: Long?): Long {
        return (milliseconds ?: return -1) / 1000
    }

    /**
     * Turns "hh:mm" or "hh:mm:ss" into seconds, which are then added to a date as the time of day;
     * for example, "01:02:03" gives 3723. A null input, or any other number of parts, gives -1. An
     * empty string splits into one part, so it also gives -1.
     */
    private fun parseDuration(timeString: String?): Long {
        if (timeString == null) return -1

        val parts = timeString.split(':')
        return when (parts.size) {
            3 -> { // hh:mm:ss
                val hours = parts[0].toLong()
                val minutes = parts[1].toLong()
                val seconds = parts[2].toLong()
                (hours * 3600) + (minutes * 60) + seconds
            }
            2 -> { // hh:mm
                val hours = parts[0].toLong()
                val minutes = parts[1].toLong()
                (hours * 3600) + (minutes * 60)
            }
            else -> -1
        }
    }

    private fun updateButtonColor(button: ButtonState) {
        if (button.enabled) {
            button.button?.setTextColor(ContextCompat.getColor(activity, R.color.white))
            button.button?.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimary))
        } else {
            button.button?.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
            button.button?.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
        }
    }

    /**
     * Checks the frequency, start date, start time, end pairing and start-before-stop in that
     * order. Each failed check shows a snackbar and returns without sending anything.
     */
    private fun saveSchedule() {
        var frequency = frequencyInput?.getSelectedValue() as? String ?: ""
        var start = toSeconds(startDateInput?.getSelectedDateTime())
        var stop = toSeconds(endDateInput?.getSelectedDateTime())

        val startTime = parseDuration(startTimeInput?.getInput())
        var endTime = parseDuration(endTimeInput?.getInput())

        var interval = intervalInput?.getInput()?.trim() ?: "0"
        // Position comes from typed text when the field has no picker list. Otherwise it comes
        // from the selected Int value, and a value that is not an Int, such as "custom", falls
        // back to -1.
        val position = if (positionInput?.getPickerList() == null) positionInput?.getInput() ?: "-1" else (positionInput?.getSelectedValue() as? Int ?: -1).toString()
        val duration = durationInput?.getInput()?.trim() ?: "0"
        // Typed mode can yield null here, and null becomes "" when the parameters are built.
        val transition = if (transitionInput?.getPickerList() == null) transitionInput?.getInput() else transitionInput?.getSelectedValue() as? String ?: ""

        if (frequency.isEmpty()) {
            DialogHelper.showSnackbar(mainLayout!!, getString(R.string.ask_schedule_frequency))
            return
        }

        if (start == -1L) {
            DialogHelper.showSnackbar(mainLayout!!, getString(R.string.ask_schedule_start_date))
            return
        }

        if (startTime == -1L) {
            DialogHelper.showSnackbar(mainLayout!!, getString(R.string.ask_schedule_start_time))
            return
        }

        // A one-time schedule drops any end date or end time the user entered.
        if (frequency == getString(R.string.key_once)) {
            stop = -1
            endTime = -1
        }

        // Adds the time of day to the start date; for example, a date of 86400 plus "10:00"
        // (36000) gives 122400.
        start += startTime

        // An end time without an end date is rejected. An end date without an end time moves stop
        // to that day's last second by adding 86399, so 86400 becomes 172799.
        if (stop == -1L) {
            if (endTime != -1L) {
                DialogHelper.showSnackbar(mainLayout!!, getString(R.string.ask_schedule_end_date))
                return
            }
        } else {
            stop += if (endTime == -1L) 86400 - 1 else endTime
        }

        // The order check runs only when a stop is set, so open-ended schedules pass it.
        if (stop != -1L && start > stop) {
            DialogHelper.showSnackbar(mainLayout!!, getString(R.string.ask_schedule_start_end))
            return
        }

        // The interval sent depends on the frequency: weekly sends the weekday mask, custom sends
        // the typed interval, and every other frequency sends "0".
        if (frequency == getString(R.string.key_weekly)) {
            interval = getWeekdaysMask().toString()
        } else if (frequency != getString(R.string.key_custom)) {
            interval = "0"
        }

        // This local hides the field: it holds the parent's hash, or "" when there is none, and it
        // is reused in the events posted on success.
        val parent = this.parent?.hash ?: ""
        val container = getString(R.string.key_schedule)

        val params = mutableMapOf<String, String>()
        params["parent"] = parent
        params["container"] = container

        // The target is chosen in the order content, plugin, playlist, the same order as
        // onItemClick; onCreate ensures that at least one of them is set.
        when {
            scheduleItem?.content != null -> {
                params["item"] = scheduleItem?.content?.hash ?: ""
                params["type"] = "content"
            }
            scheduleItem?.plugin != null -> {
                params["item"] = scheduleItem?.plugin?.hash ?: ""
                params["type"] = "plugin"
            }
            scheduleItem?.playlist != null -> {
                params["item"] = scheduleItem?.playlist?.hash ?: ""
                params["type"] = "playlist"
            }
        }

        // Empty strings are replaced with defaults: "0" for interval and duration, "-1" for
        // position. The transition is lowercased with the default locale, and "data" is always
        // sent empty.
        params["frequency"] = frequency
        params["interval"] = if (interval.isEmpty()) "0" else interval
        params["start"] = start.toString()
        params["stop"] = stop.toString()
        params["data"] = ""
        params["duration"] = if (duration.isEmpty()) "0" else duration
        params["position"] = if (position.isEmpty()) "-1" else position
        params["transition"] = transition?.lowercase(Locale.getDefault()) ?: ""

        // onStart shows the loading indicator, and onError hides it and shows the message.
        val callback = object : ApiCallback<ResponseBody> {
            override fun onError(apiRequest: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }

            override fun onStart(apiRequest: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(apiRequest: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                // A success with no parsed response is passed to onError, with the request's
                // message or a generic error text.
                if (apiRequest?.response != null) {
                    hideLoading()

                    // The saved item is rebuilt from the response's key_data object and carried in
                    // the events below.
                    val item = ScheduleItem.fromJson(activity, apiRequest.response?.optJSONObject(getString(R.string.key_data)))

                    // An add posts event 1001 and then 1005 for the parent, whose count grows by
                    // one. An update posts 1003 for the item.
                    if (getScheduleItem()?.hash == null) {
                        EventMessage.post(EventMessage(1001, container, parent, item))

                        EventMessage.post(EventMessage(1005, null, getParent()))
                    } else {
                        EventMessage.post(EventMessage(1003, container, parent, item))
                    }

                    // The server's message is preferred over the local added or updated text, and
                    // the screen closes afterwards.
                    DialogHelper.showMessage(activity, apiRequest.message
                        ?: getString(if (getScheduleItem()?.hash == null) R.string.action_added else R.string.action_updated))
                    close()
                } else {
                    onError(apiRequest, apiRequest?.message
                        ?: getString(R.string.error_occurred))
                }
            }
        }

        // With no hash the item is created; otherwise it is updated by its hash. Authorisation
        // headers are built fresh for each request.
        apiCall = if (scheduleItem?.hash == null) {
            ApiRequest(activity, NetworkConfig.retrofit.create(ActionApi::class.java)
                .createAction(ScreenTimeManager.buildAuthHeaders(activity), params), callback)
        } else {
            ApiRequest(activity, NetworkConfig.retrofit.create(ActionApi::class.java)
                .updateAction(ScreenTimeManager.buildAuthHeaders(activity), scheduleItem?.hash ?: throw NullPointerException(), params), callback)
        }

        apiCall?.execute()
    }

    /**
     * These codes tell onActivityResult which selector returned; they only need to differ from one
     * another.
     */
    companion object {
        private var REQUEST_CODE_CONTENT = 103
        private var REQUEST_CODE_PLUGIN = 104
        private var REQUEST_CODE_PLAYLIST = 105
    }
}
