/*
 * Screen controller that loads a plugin's settings schema for one schedule item, builds one input
 * view per setting, and then submits or resets the values on the server. onCreate reads the plugin
 * and action from the intent, binds views, calls updateViews and then loadPluginConfig. A
 * successful load replaces pluginConfig and then runs updateViews and populateInputs, which fills
 * the inputs map keyed by setting key. submitInputs reads values back from that map by the same
 * keys. Submit and reset both post event 1003 with the returned config and close the screen when
 * they succeed, and onDestroy cancels whatever request is still held.
 */
package app.plugin.settings

import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.ui.base.BaseController
import app.catalog.model.AppInfo
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.schedule.model.ScheduleItem
import app.session.ScreenTimeManager
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import com.google.gson.JsonObject
import modules.plugins.api.PluginApi
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import java.util.Locale

/**
 * Controller for configuring plugin settings.
 */
class ControllerPluginsSettings(activity: AppCompatActivity) :
    BaseController(activity),
    View.OnClickListener,
    TitleBar.TitleBarListener,
    ItemInput.InputChangeListener {
    //  Properties *================================================================================*
    private var mainLayout: LinearLayout? = null
    private var titleBar: TitleBar? = null
    private var infoText: TextView? = null
    private var boxLayout: LinearLayout? = null
    private var emptyLayout: LinearLayout? = null
    private var submitButton: Button? = null
    /**
     * Holds the request started by loadPluginConfig or by submitInputs, whichever ran last,
     * because both store their request here.
     */
    private var loadCall: ApiRequest<ResponseBody>? = null
    private var resetCall: ApiRequest<ResponseBody>? = null
    /**
     * Starts from the intent extras and is replaced by the server's copy after a load. Its hash
     * identifies the plugin in every request, and its config array drives both populateInputs and
     * submitInputs.
     */
    private var pluginConfig: AppInfo? = null
    /**
     * Its hash is sent as the schedule id in every request. If the hash is missing, an empty
     * string is sent.
     */
    private var actionData: ScheduleItem? = null
    /**
     * Setting key to input view, in insertion order. populateInputs uses its emptiness to find the
     * first input, and submitInputs reads the values back through it.
     */
    private val inputs: MutableMap<String, ItemInput> = LinkedHashMap()

    //  Overrides/Implementations *===============================================================*
    override fun onInputChanged(input: ItemInput?, data: String?) {}

    override fun onCancel() {}

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels whichever requests are still held in resetCall or loadCall when the screen is
        // destroyed.
        cancelRequests()
    }

    /**
     * Maps a setting type string to a localized label. "double", "float" and "decimal" share one
     * label, and an unknown type such as "bool" is returned unchanged.
     */
    fun typeLabel(input: String): String {
        return when (input) {
            "string-array" -> getString(R.string.key_list)
            "string" -> getString(R.string.key_desc)
            "color" -> getString(R.string.key_color)
            "double", "float", "decimal" -> getString(R.string.key_decimal)
            "integer" -> getString(R.string.key_number)
            else -> input
        }
    }

    //  Classes *===============================================================*
    private object PickerValueSelector : Function2<Any, Boolean, Any?> {
        /**
         * For a map item, selectValue true returns its "value" entry, and false returns its
         * "title" if that is a String, otherwise null. Any other item gives its toString for both.
         * For example, {title:"a", value:"a"} yields "a" either way.
         */
        private fun mapItem(item: Any, selectValue: Boolean): Any? {
            if (item is Map<*, *>) {
                return if (selectValue) {
                    item["value"]
                } else {
                    (item["title"] as? String)
                }
            }
            return item.toString()
        }

        override fun invoke(item: Any, selectValue: Boolean): Any? {
            return mapItem(item, selectValue)
        }
    }

    //  Callbacks *=========================================================================*
    override fun onBackPressed(): Boolean {
        // Closes the screen directly instead of leaving the back press to the default handling.
        close()
        return false
    }

    /**
     * Each held request is cancelled and its field set to null, so calling this a second time does
     * nothing.
     */
    private fun cancelRequests() {
        if (resetCall != null) {
            resetCall!!.cancel()
            resetCall = null
        }
        if (loadCall != null) {
            loadCall!!.cancel()
            loadCall = null
        }
    }

    fun setPluginConfig(config: AppInfo?) {
        this.pluginConfig = config
    }

    /**
     * Sends a delete-settings request for the plugin hash and schedule id. It is reached only
     * through the confirmation in onRightClick. On success it parses the data object into an
     * AppInfo, posts it, shows the server message and closes.
     */
    fun sendReset() {
        val hash = pluginConfig?.hash ?: ""
        val scheduleId = actionData?.hash ?: ""

        val api = NetworkConfig.retrofit.create(PluginApi::class.java)
        val headers = ScreenTimeManager.buildAuthHeaders(activity)
        val call = api.deleteSettings(headers, hash, scheduleId)

        resetCall = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(currentCall: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onError(currentCall: ApiRequest<ResponseBody>?, error: String) {
                hideLoading()
                DialogHelper.showMessage(activity, error)
            }

            override fun onSuccess(
                currentCall: ApiRequest<ResponseBody>?,
                response: ResponseBody?
            ) {
                // A success callback without a parsed response is passed to onError with the
                // server message or a generic error, so the loading indicator is still hidden.
                if (currentCall?.response != null) {
                    hideLoading()
                    val updatedConfig = AppInfo.fromJson(
                        activity,
                        currentCall.response?.optJSONObject(getString(R.string.key_data))
                    )
                    // Listeners of event 1003 receive the config that the reset returned.
                    EventMessage.post(EventMessage(1003, null, updatedConfig))
                    DialogHelper.showMessage(activity, currentCall.message)
                    close()
                } else {
                    onError(currentCall, currentCall?.message ?: getString(R.string.error_occurred))
                }
            }
        })
        resetCall?.execute()
    }

    /**
     * Fetches the current settings for this plugin and schedule. A response whose data object does
     * not parse into an AppInfo is reported as an error, and the screen stays open.
     */
    fun loadPluginConfig() {
        val hash = pluginConfig?.hash ?: ""
        val scheduleId = actionData?.hash ?: ""

        val api = NetworkConfig.retrofit.create(PluginApi::class.java)
        val headers = ScreenTimeManager.buildAuthHeaders(activity)
        val call = api.getSettings(headers, hash, scheduleId)

        loadCall = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(currentCall: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onError(currentCall: ApiRequest<ResponseBody>?, error: String) {
                hideLoading()
                DialogHelper.showMessage(activity, error)
            }

            override fun onSuccess(
                currentCall: ApiRequest<ResponseBody>?,
                response: ResponseBody?
            ) {
                if (currentCall?.response != null) {
                    val config = AppInfo.fromJson(
                        activity,
                        currentCall.response?.optJSONObject(getString(R.string.key_data))
                    )
                    if (config != null) {
                        hideLoading()
                        // Must run before updateViews and populateInputs, because both of them
                        // read pluginConfig.
                        setPluginConfig(config)
                        EventMessage.post(EventMessage(1003, null, config))
                        updateViews()
                        populateInputs()
                    } else {
                        onError(
                            currentCall,
                            currentCall.message ?: getString(R.string.error_occurred)
                        )
                    }
                } else {
                    onError(currentCall, currentCall?.message ?: getString(R.string.error_occurred))
                }
            }
        })
        loadCall?.execute()
    }

    /**
     * Builds one multipart text field per setting key from the current inputs and sends them with
     * the plugin hash and schedule id.
     */
    private fun submitInputs() {
        DialogHelper.hideKeyboard(activity, mainLayout!!)
        val settingsArray = if (pluginConfig != null) pluginConfig!!.config else null

        // Without a config array nothing is sent, and a snackbar is shown on mainLayout instead.
        if (settingsArray == null) {
            DialogHelper.showSnackbar(mainLayout!!, "Plugin config not available!")
            return
        }

        val namesArray = LinkedHashMap<String, RequestBody>()
        val filesArray = ArrayList<MultipartBody.Part>()
        val mime = getString(R.string.key_mime_text_plain)

        // An empty schema still produces exactly one field, "empty", with an empty text body, so
        // the request always carries at least one field.
        if (settingsArray.size() == 0) {
            // EMPTY settings - always send "empty" field
            val requestBody: RequestBody = RequestBody.create(
                MediaType.parse(mime),
                ""
            )
            namesArray["empty"] = requestBody
        } else {
            // POPULATED settings - send actual values
            for (settingsVal in settingsArray) {
                val settingsObj =
                    if (settingsVal.isJsonObject) settingsVal.asJsonObject else null

                val key = settingsObj?.get("key")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                val type =
                    settingsObj?.get("type")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                val title =
                    settingsObj?.get("title")?.takeIf { it.isJsonPrimitive }?.asString ?: ""

                if (key.isNotEmpty()) {
                    // For "string-array" the picker's selected value is sent. For lists built by
                    // populateInputs this equals the option string. A selection that is not a
                    // String, or a key with no input (for example an unsupported type), is sent as
                    // "".
                    val inputValue: String = when (type) {
                        "string-array" -> {
                            (inputs[key]?.getSelectedValue() as? String ?: "")
                        }
                        else -> inputs[key]?.getInput() ?: ""
                    }

                    val requestBody: RequestBody = RequestBody.create(
                        MediaType.parse(mime),
                        inputValue
                    )

                    // If two settings share a key, the later one's value replaces the earlier
                    // field.
                    namesArray[key] = requestBody
                }
            }
        }

        val hash: String = pluginConfig?.hash ?: ""
        val scheduleId: String = actionData?.hash ?: ""

        val api = NetworkConfig.retrofit.create(PluginApi::class.java)
        val headers = ScreenTimeManager.buildAuthHeaders(activity)
        val call = api.updateSettings(headers, hash, scheduleId, namesArray, filesArray)

        // The submit request is stored in loadCall, which replaces the reference to any earlier
        // load request.
        loadCall = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(currentCall: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onError(currentCall: ApiRequest<ResponseBody>?, error: String) {
                hideLoading()
                DialogHelper.showMessage(activity, error)
            }

            override fun onSuccess(
                currentCall: ApiRequest<ResponseBody>?,
                response: ResponseBody?
            ) {
                if (currentCall?.response != null) {
                    hideLoading()
                    val newPluginConfig =
                        AppInfo.fromJson(
                            activity,
                            currentCall.response?.optJSONObject(getString(R.string.key_data))
                        )
                    EventMessage.post(EventMessage(1003, null, newPluginConfig))
                    DialogHelper.showMessage(activity, currentCall.message)
                    close()
                } else {
                    onError(currentCall, currentCall?.message ?: getString(R.string.error_occurred))
                }
            }
        })
        loadCall?.execute()
    }

    /**
     * Refreshes the title-bar icon, the info text and the submit button label from pluginConfig.
     */
    private fun updateViews() {
        if (titleBar != null) {
            // The delete icon is shown only when overrides has at least one entry. Otherwise the
            // right icon is cleared.
            titleBar!!.setRight(
                if (pluginConfig?.overrides != null && pluginConfig?.overrides!!.size() > 0) ContextCompat.getDrawable(
                    activity,
                    R.drawable.ic_delete_black_24dp
                ) else null
            )
        }

        if (infoText != null) {
            // Replaces the text that onCreate sets just before it calls this method.
            infoText!!.text = getString(R.string.settings)
        }

        if (submitButton != null) {
            // A missing installed flag counts as not installed, so the button reads "install".
            val isInstalled = pluginConfig?.installed == true
            submitButton!!.setText(if (isInstalled) R.string.update else R.string.install)
        }
    }

    /**
     * Inflates one ItemInput per usable setting, fills it from overrides or settings, adds it to
     * boxLayout and records it in inputs. With no config array, the submit button stays hidden and
     * nothing is built.
     */
    private fun populateInputs() {
        val settingsArray = if (pluginConfig != null) pluginConfig!!.config else null
        if (settingsArray == null) {
            if (submitButton != null) submitButton!!.setVisibility(View.GONE)
            return
        }

        if (submitButton != null) submitButton!!.setVisibility(View.VISIBLE)
        // Both the submit button and the empty-state layout are shown for an empty schema, so
        // submitting then sends the "empty" field.
        if (emptyLayout != null) emptyLayout!!.setVisibility(if ((settingsArray.size() == 0))View.VISIBLE else View.GONE)

        var latestInput: ItemInput? = null

        for (element in settingsArray) {
            // Unlike submitInputs, this assumes every element is an object. A missing "key", "type"
            // or "title" reads as empty.
            val settingsObj: JsonObject = element.getAsJsonObject()

            val key = settingsObj.get("key")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            val type = settingsObj.get("type")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            val title = settingsObj.get("title")?.takeIf { it.isJsonPrimitive }?.asString ?: ""

            if (key.isEmpty()) {
                continue
            }

            // For example, overrides {"c":"#fff"} with settings {"c":"#000"} gives "#fff", and a
            // key absent from both gives "".
            val overrideValue = pluginConfig?.overrides?.get(key)?.asString
            // The default value is only read when no override exists
            val inputValue = overrideValue ?: pluginConfig?.settings?.get(key)?.asString ?: ""

            // Inflated without a parent, so its layout parameters come from itemParams when it is
            // added below.
            val input = LayoutInflater.from(activity).inflate(
                R.layout.content_plugin_input,
                null
            ) as ItemInput
            input.setOnInputChanged(this)

            var hasItem = false
            // The title is lowercased with the device locale for the placeholder. A missing title
            // gives an empty placeholder.
            input.setPlaceholder(title.lowercase(Locale.getDefault()))
            input.setReturner(getString(R.string.key_next))

            // Only list, color, text and numeric types produce a view. Any other type adds nothing
            // to inputs, so submitInputs sends "" for it.
            if (type == "string-array") {
                input.setType(getString(R.string.key_list))
                val optionsElement = settingsObj.get("options")
                // Options are plain strings and each one is both the shown title and the submitted
                // value, so a list of "a","b" becomes two entries of {title:"a", value:"a"}.
                // Elements that are not primitives are dropped, and an array with no primitives
                // still gives an empty picker with hasItem set; missing options give no input.
                if (optionsElement?.isJsonArray == true) {
                    val optionsArray = optionsElement.asJsonArray
                    if (optionsArray.size() > 0) {
                        val options = ArrayList<Map<String,String>>()
                        for(optionsVal in optionsArray){
                            if(optionsVal.isJsonPrimitive){
                                val optionsObj = optionsVal.asString
                                options.add(mapOf("title" to optionsObj, "value" to optionsObj))
                            }
                        }
                        input.setPickerList(options, PickerValueSelector)
                        input.selectByValue(inputValue)
                        hasItem = true
                    }
                }
            } else if (type == "color") {
                input.setType(typeLabel(type))
                // When parseColor returns null, the raw string is shown as text instead of as a
                // color.
                val color = DialogHelper.parseColor(inputValue)
                if (color != null) {
                    input.setColor(color)
                } else {
                    input.setInput(inputValue)
                }
                hasItem = true
            } else if (type == "string" || type == "integer" || type == "double" || type == "float" || type == "decimal") {
                input.setInput(inputValue)
                input.setType(typeLabel(type))
                hasItem = true
            } else {
                // Writes the unsupported type to standard output, and hasItem stays false.
                print(type)
            }

            if (hasItem) {
                val itemParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                itemParams.gravity = Gravity.CENTER
                // Only the first input added gets the 30dp top margin, because inputs is still
                // empty at that point. Every input gets a 40dp bottom margin, truncated to whole
                // pixels.
                itemParams.topMargin =
                    if (inputs.isEmpty()) DialogHelper.dpToPx(30.0f).toInt() else 0
                itemParams.bottomMargin = DialogHelper.dpToPx(40.0f).toInt()
                if (boxLayout != null) boxLayout!!.addView(input, itemParams)
                // A repeated key replaces the earlier map entry, but both views stay in boxLayout.
                inputs[key] = input
                latestInput = input
            }
        }

        // Only the last input shown gets "done" as its return action. Every other input keeps
        // "next", so the keyboard moves through the fields in list order.
        if (latestInput != null) latestInput.setReturner(getString(R.string.key_done))
    }

    /**
     * Closes without saving any edited values.
     */
    override fun onLeftClick() {
        close()
    }

    /**
     * The reset request is sent only when the user confirms.
     */
    override fun onRightClick() {
        DialogHelper.showConfirm(activity, "Reset Plugin Settings", "Are you sure you want to reset settings for this plugin?") {
            if (it) {
                sendReset()
            }
        }
    }

    /**
     * Only the submit button is registered with this listener in onCreate.
     */
    override fun onClick(view: View?) {
        if (view == submitButton) {
            submitInputs()
        }
    }

    //  Init *========================================================================*
    init {
        Handler()
    }

    /**
     * Reads the plugin and action from the intent, inflates the layout, binds the views and then
     * starts the load. setContentView must come before the findViewById calls, and
     * loadPluginConfig comes last so its callbacks find the views already bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Retrieve plugin and action data
        pluginConfig = AppInfo.fromBundle(activity, activity.intent.extras) ?: AppInfo()

        // The action is read from a nested bundle. A missing or unparseable bundle falls back to
        // an empty ScheduleItem.
        actionData = ScheduleItem.fromBundle(
            activity, activity.intent.getBundleExtra(
                getString(R.string.key_action)
            )
        ) ?: ScheduleItem()

        activity.setContentView(R.layout.controller_plugins_settings)

        // Initialize Views
        mainLayout = activity.findViewById<LinearLayout>(R.id.layoutMain)
        titleBar = activity.findViewById<TitleBar>(R.id.titleBar)
        // pluginConfig always has a value here because of the fallback above, so the title shows
        // the plugin name from the intent.
        titleBar?.setTitle(if (pluginConfig != null) pluginConfig!!.name else null)
        titleBar?.setOnButtonListener(this)
        infoText = activity.findViewById<View>(R.id.textInfo) as TextView?
        emptyLayout = activity.findViewById<LinearLayout>(R.id.layoutEmpty)
        boxLayout = activity.findViewById<LinearLayout>(R.id.layoutBox)
        submitButton = activity.findViewById<Button>(R.id.buttonSubmit)
        if (submitButton != null) {
            submitButton!!.setOnClickListener(this)
        }
        // Stays hidden until populateInputs finds a config array after a successful load.
        submitButton?.visibility = View.GONE

        infoText?.text = getString(R.string.plugin_settings)

        // Hidden until a loaded config shows that the plugin has no settings.
        emptyLayout?.visibility = View.GONE

        // Shows the intent's data right away, before the server's copy arrives.
        updateViews()
        loadPluginConfig()
    }
}
