/*
 * A form screen that creates a new schedule or edits an existing one, chosen by whether the
 * fragment arguments carry a schedule hash. onCreateView decodes the arguments, picks the title
 * and button text for the mode and fills the inputs. Tapping submit validates the name, then save
 * sends a create or update request through ScheduleApi. On success it broadcasts the parsed
 * schedule with EventMessage and navigates back. Any request still running is cancelled when the
 * view is destroyed.
 */
package app.schedule.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import app.core.EventMessage
import app.core.NetworkConfig
import app.ui.fragments.BackHandlingFragment
import app.session.ScreenTimeManager
import app.ui.base.BaseFragment
import modules.schedules.api.ScheduleApi
import app.schedule.model2.Schedule
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

class ScheduleEditFragment(host : BackHandlingFragment) : BaseFragment(host), View.OnClickListener, TitleBar.TitleBarListener{

    private var titleBar: TitleBar? = null
    private var layoutMain: LinearLayout? = null
    private var inputName: ItemInput? = null
    private var inputDesc: ItemInput? = null
    private var switchLive: Switch? = null
    private var buttonSubmit: Button? = null

    /**
     * Holds the latest request so onDestroyView can cancel it.
     */
    private var call: ApiRequest<ResponseBody>? = null
    /**
     * Null means create mode; otherwise it holds the schedule being edited, whose hash identifies
     * it in the update call.
     */
    private var schedule: Schedule? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout: View = inflater.inflate(R.layout.viewer_schedules_edit, container, false)
        schedule = Schedule.fromBundle(activity, fragment.arguments)
        // A bundle without a hash is treated the same as no bundle, which switches the screen into
        // create mode.
        if (schedule?.hash == null){
            schedule = null
        }

        layoutMain = layout.findViewById(R.id.layoutMain)

        titleBar = layout.findViewById(R.id.titleBar)
        titleBar?.setTitle((if (schedule == null) getString(R.string.new_schedule) else getString(R.string.edit_schedule)))
        titleBar?.setOnButtonListener(this)

        inputName = layout.findViewById(R.id.inputName)
        inputDesc = layout.findViewById(R.id.inputDesc)
        switchLive = layout.findViewById(R.id.switchLive)
        buttonSubmit = layout.findViewById(R.id.buttonSubmit)
        buttonSubmit?.setOnClickListener(this)
        buttonSubmit?.text = context.getString(if (schedule == null) R.string.add else R.string.update)

        // populate fields
        schedule?.let{
            inputName?.input = schedule?.name
            inputDesc?.input = schedule?.desc
            switchLive?.isChecked = schedule?.live?:false
        }

        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        call?.cancel()
    }

    fun submit(){
        val name = inputName?.input?:""
        val desc = inputDesc?.input?:""
        // The switch state is sent as the text of a string resource, not as a boolean.
        val liveMode = getString(if (switchLive?.isChecked == true) R.string.key_true else R.string.key_false)
        // A 6-character name such as "Weekly" passes; an empty name or a 33-character one shows a
        // snackbar and sends nothing.
        if (name.isEmpty()){
            DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_schedule_name))
            return
        }else if (name.length > 32){
            DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_schedule_valid_name))
            return
        }
        save(name, desc, liveMode)
    }

    fun save(name: String, desc: String, live: String){
        // Hides the keyboard before the loading indicator appears.
        DialogHelper.hideKeyboard(activity, layoutMain as View)

        val callback = object : ApiCallback<ResponseBody>{
            override fun onSuccess(request: ApiRequest<ResponseBody>?, data: ResponseBody?) {
                // A callback with no parsed response is passed to onError, so the loader is hidden
                // and a message is shown on both paths.
                if (request?.response != null){
                    hideLoading()
                    // The saved schedule is read from the response's data object; if that object
                    // is missing, item is null and is still posted.
                    val item = Schedule.fromJson(activity, request.response?.optJSONObject(getString(R.string.key_data)))
                    // broadcast the saved schedule: 1002 when added, 1003 when updated
                    if (schedule == null) {
                        EventMessage.post(EventMessage(1002, null, item))
                    } else {
                        EventMessage.post(EventMessage(1003, null, item))
                    }
                    DialogHelper.showMessage(activity, request.message)
                    navigateBack() // close the fragment
                }else{
                    // Falls back to a generic error text when the request carries no message.
                    val message = request?.message?: getString(R.string.error_occurred)
                    onError(request, message)
                }
            }
            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading() // show loader
            }
        }

        // The same callback serves both calls; only the endpoint differs, and update adds the
        // hash.
        if (schedule == null) {
            call = ApiRequest(activity, NetworkConfig.retrofit.create(ScheduleApi::class.java).createSchedule(ScreenTimeManager.buildAuthHeaders(activity), name, desc, live), callback)
            call?.execute()
        }else {
            // schedule is non-null in this branch, and onCreateView keeps it only when its hash is
            // set.
            call = ApiRequest(activity, NetworkConfig.retrofit.create(ScheduleApi::class.java).updateSchedule(ScreenTimeManager.buildAuthHeaders(activity), name, desc, live, schedule!!.hash?:""), callback)
            call?.execute()
        }
    }

    override fun onLeftClick() {
        navigateBack() // close
    }

    override fun onRightClick() {}

    override fun onOptionClick() {}

    /**
     * Only the submit button is registered with this listener, so other views are ignored.
     */
    override fun onClick(view: View?) {
        if (view == buttonSubmit) {
            submit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object{
        private val TAG: String = ScheduleEditFragment::class.java.simpleName
    }
}
