/*
 * Edits one schedule item, either a content entry or a plugin entry, inside a playlist and saves
 * it through the action API. onCreate reads the item and its parent playlist from the launching
 * intent's bundle extras. It closes the activity if either is missing, if the item has neither
 * content nor plugin, or if permission is denied; otherwise it builds the screen and fills the
 * inputs from an existing item. Tapping the listed item opens a matching selector, and
 * onActivityResult swaps the chosen object into the item. submitAction turns the inputs into form
 * parameters, creates the action when item.hash is null and updates it otherwise, then posts event
 * messages and closes.
 */
package app.action.holder

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.core.EventMessage
import app.core.NetworkConfig
import app.ui.callbacks.ItemActionListener
import app.session.ScreenTimeManager
import app.ui.base.BaseController
import app.action.api.ActionApi
import app.schedule.model.ScheduleItem
import app.action.presenter.ActionListPresenter
import app.actions.ui.ActionsAdapter
import app.catalog.model.AppInfo
import app.screentime.model.MediaItem
import playlist.model.Playlist
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

/**
 * The controller is its own listener for the title bar, the submit button, the input changes and
 * the list item events, so every callback below reaches the same fields.
 */
class PlaylistActionEditController(activity: AppCompatActivity) : BaseController(activity), TitleBar.TitleBarListener, View.OnClickListener, ItemInput.InputChangeListener, ItemActionListener {

    private var itemList: RecyclerView? = null
    private var titleBar: TitleBar? = null
    private var nameView: TextView? = null
    private var positionInput: ItemInput? = null
    private var durationInput: ItemInput? = null
    private var transitionInput: ItemInput? = null

    private var submitButton: Button? = null

    /**
     * Holds the request started by the latest submit; onDestroy cancels it and clears the
     * reference.
     */
    private var apiCall: ApiRequest<ResponseBody>? = null

    /**
     * Set in onCreate from the intent extras; a null hash means the screen is adding a new action
     * rather than editing one.
     */
    var item: ScheduleItem? = null
    var parent: Playlist? = null

    private var adapter: ActionsAdapter? = null
    private var presenter: ActionListPresenter? = null

    companion object {
        /**
         * These request codes are passed to the selectors in onItemClick and matched again in
         * onActivityResult.
         */
        var requestContent = 103
        var requestPlugin = 104
    }

    override fun onDestroy() {
        super.onDestroy()

        this.apiCall?.cancel()
        this.apiCall = null
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * With returnValue true this returns the entry's "value" (Int 0 or -1, or the String
     * "custom"); with false it returns the "title" text. Items that are not maps fall back to
     * toString, e.g. {"title": "bottom", "value": -1} gives -1 or "bottom".
     */
    private object PositionPickerMapper : Function2<Any, Boolean, Any?> {
        override fun invoke(item: Any, returnValue: Boolean): Any? {
            if (item is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                return if (returnValue) {
                    item["value"]
                } else {
                    item["title"] as? String
                }
            }
            return item.toString()
        }
    }

    /**
     * Same mapping as for position, but every transition value is a String, so selectedValue can
     * be cast to String in submitAction.
     */
    private object TransitionPickerMapper : Function2<Any, Boolean, Any?> {
        override fun invoke(item: Any, returnValue: Boolean): Any? {
            if (item is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                return if (returnValue) {
                    item["value"]
                } else {
                    item["title"] as? String
                }
            }
            return item.toString()
        }
    }

    /**
     * Only positionInput and transitionInput are handled; any other input, including null or
     * durationInput, is left unchanged. It is called when "custom" is picked, or when a stored
     * value matches no picker entry.
     */
    fun resetInputType(input: ItemInput?) {
        if (input == positionInput) {
            positionInput?.reset()
            positionInput?.setType(getString(R.string.key_number))
        } else if (input == transitionInput) {
            transitionInput?.reset()
            transitionInput?.setType(getString(R.string.key_username))
        }
    }

    fun submitAction() {
        var value: String?

        value = if (positionInput?.pickerList == null)
            positionInput?.input
        else
            (positionInput?.selectedValue as? Int)?.toString()

        // A missing duration input counts as "0", and a blank one is replaced by "0" at the params
        // step.
        val duration = (durationInput?.input ?: "0").trim()

        // A null position falls back to "-1", and an empty typed value does the same below, e.g.
        // "" is sent as "-1".
        val position = value ?: "-1"

        value = if (transitionInput?.pickerList == null) transitionInput?.input else transitionInput?.selectedValue as? String

        // Lowercased, so a typed "Fade" is sent as "fade"; picking "none" gives "", and "slide
        // right" sends "slide rt".
        val transition = (value ?: "").toLowerCase()
        val parentHash = parent?.hash ?: ""
        val container = getString(R.string.key_playlist)
        val params = mutableMapOf<String, String>()

        params["parent"] = parentHash
        params["container"] = container

        // Content wins when both content and plugin are set. If neither is set, no item or type
        // key is sent, but onCreate finishes the activity in that case.
        if (item?.content != null) {
            params["item"] = item?.content?.hash ?: ""
            params["type"] = "content"

        } else if (item?.plugin != null) {
            params["item"] = item?.plugin?.hash ?: ""
            params["type"] = "plugin"
        }

        params["data"] = ""
        params["duration"] = if (duration.isEmpty()) "0" else duration
        params["position"] = if (position.isEmpty()) "-1" else position
        params["transition"] = transition

        // onStart shows the loading indicator; onError hides it and shows the message in a dialog.
        val callback = object : ApiCallback<ResponseBody> {
            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }

            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {

                // A success callback counts only if the request holds a parsed response; otherwise
                // it is routed to onError with the request's message or a generic error string.
                if (request?.response != null) {
                    hideLoading()

                    val response = request.response

                    // Parses the object under the resources' data key. The local name shadows the
                    // controller's item, so the checks below qualify with
                    // this@PlaylistActionEditController.
                    val item = ScheduleItem.fromJson(activity, response?.optJSONObject(getString(R.string.key_data)))

                    // The outcome is decided by the controller's own item hash, not by the parsed
                    // result. 1001 announces a new item for this container and parent hash, and
                    // 1003 an update.
                    if (this@PlaylistActionEditController.item?.hash == null) {
                        // new action created
                        EventMessage.post(EventMessage(1001, container, parentHash, item))

                        // The parent playlist gains one entry (1005 bumps its count).
                        EventMessage.post(EventMessage(1005, null, parent))
                    } else {
                        // updated
                        EventMessage.post(EventMessage(1003, container, parentHash, item))
                    }

                    // A message from the server takes precedence over the local added or updated
                    // text.
                    val msg = request.message
                        ?: getString(if (this@PlaylistActionEditController.item?.hash == null) R.string.action_added else R.string.action_updated)

                    // show message and dispose
                    DialogHelper.showMessage(activity, msg)

                    // Closing follows the dialog call, so the screen is dismissed after the
                    // message is shown.
                    close()

                } else {
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                }
            }
        }

        val api = NetworkConfig.retrofit.create(ActionApi::class.java)

        // Both branches share the same params and callback; only the endpoint differs, and update
        // also sends the item hash.
        if (this.item?.hash == null) {
            val endpoint = api.createAction(ScreenTimeManager.buildAuthHeaders(activity), params)
            apiCall = ApiRequest(activity, endpoint, callback)

        } else {
            // The hash was checked non-null by the if above, so the !! here relies on that check.
            val endpoint = api.updateAction(ScreenTimeManager.buildAuthHeaders(activity), item?.hash!!, params)
            apiCall = ApiRequest(activity, endpoint, callback)
        }

        apiCall?.execute()
    }

    override fun onLeftClick() {
        close()
    }

    /**
     * Any change, including a plain picker choice, enables the submit button.
     */
    override fun onInputChanged(input: ItemInput?, value: String?) {
        if (input == positionInput && positionInput?.pickerList != null) {
            val selected = positionInput?.selectedValue

            // Only the "custom" entry has a String value in the position picker; the others are
            // Int, so the is String test singles it out.
            if (selected is String && selected == "custom") {
                // so it can accept number input
                resetInputType(positionInput!!)
            }

        } else if (input == transitionInput && transitionInput?.pickerList != null) {
            val selected = transitionInput?.selectedValue

            if (selected is String && selected == "custom") {
                // so it can accept free text input
                resetInputType(transitionInput)
            }
        }

        submitButton?.isEnabled = true
    }

    override fun onClick(v: View?) {
        if (v == submitButton) {
            submitAction()
        }
    }

    /**
     * The result code is not checked. A selection is applied only if the bundle parses to an
     * object with a non-null hash. The presenter is then rebuilt with the updated item as its
     * single row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PlaylistActionEditController.requestContent) {
            val content = MediaItem.fromBundle(activity, data?.extras)

            if (content != null && content.hash != null) {
                item?.content = content
                presenter?.clearItems()
                presenter?.insertItem(0, item!!)
                adapter?.notifyDataSetChanged()
            }

        } else if (requestCode == PlaylistActionEditController.requestPlugin) {
            val plugin = AppInfo.fromBundle(activity, data?.extras)

            if (plugin != null && plugin.hash != null) {
                item?.plugin = plugin
                presenter?.clearItems()
                presenter?.insertItem(0, item!!)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Back always closes the controller and reports false to the caller.
     */
    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        item = ScheduleItem.fromBundle(activity, activity.getIntent().getBundleExtra(getString(R.string.key_item)))
        parent = Playlist.fromBundle(activity, activity.getIntent().getBundleExtra(getString(R.string.key_parent)))

        // The checks run in order: missing item or parent, then no content or plugin, then
        // permission. Each failure finishes the activity and skips all UI setup.
        if (item == null || parent == null) {
            DialogHelper.showMessage(activity, getString(R.string.no_action_or_container))
            activity.finish()

        } else if (item?.content == null && item?.plugin == null) {
            DialogHelper.showMessage(activity, getString(R.string.no_action_content_selected))
            activity.finish()

        } else if (!PermissionManager.isActionAllowed(activity, if (item?.hash == null) "add" else "edit")) {
            activity.finish()

        } else {
            // The presenter holds exactly one row, the edited item at index 0, and the adapter
            // reports clicks back to this controller.
            presenter = ActionListPresenter(activity)
            presenter!!.insertItem(0, item!!)
            adapter = ActionsAdapter(activity, presenter!!, false, this)

            // ui
            activity.setContentView(R.layout.controller_actions_playlist_edit)

            val layout = activity.findViewById<FrameLayout>(R.id.layoutMain)

            titleBar = activity.findViewById<TitleBar>(R.id.titleBar)
            titleBar?.setTitle((if (item?.hash == null) getString(R.string.new_playlist_action) else getString(R.string.edit_playlist_action)))
            titleBar?.setOnButtonListener(this)

            nameView = activity.findViewById<TextView>(R.id.textName)
            nameView?.setText(parent?.name)

            itemList = activity.findViewById<RecyclerView>(R.id.itemList)
            itemList?.itemAnimator = DefaultItemAnimator()
            itemList?.layoutManager = LinearLayoutManager(activity)
            itemList?.adapter = adapter
            itemList?.setHasFixedSize(true)

            positionInput = activity.findViewById(R.id.inputPosition)
            durationInput = activity.findViewById(R.id.inputDuration)
            transitionInput = activity.findViewById(R.id.inputTransition)

            // Values 0 and -1 match the "top" and "bottom" positions sent by submitAction.
            // "custom" switches the input to typed entry.
            val positionPickerList = mutableListOf<Map<String, Any>>()
            positionPickerList.add(mapOf("title" to "top", "value" to 0))
            positionPickerList.add(mapOf("title" to "bottom", "value" to -1))
            positionPickerList.add(mapOf("title" to "custom", "value" to "custom"))

            positionInput?.setPickerList(positionPickerList, PositionPickerMapper)
            positionInput?.setOnInputChanged(this)

            val transitionPickerList = mutableListOf<Map<String, String>>()

            // Titles differ from values for the slide and push-down entries, so the picker shows
            // one text and sends another. "none" sends an empty transition.
            transitionPickerList.add(mapOf("title" to "none", "value" to ""))
            transitionPickerList.add(mapOf("title" to "fade", "value" to "fade"))
            transitionPickerList.add(mapOf("title" to "zoom", "value" to "zoom"))
            transitionPickerList.add(mapOf("title" to "slide left", "value" to "slide lt"))
            transitionPickerList.add(mapOf("title" to "slide right", "value" to "slide rt"))
            transitionPickerList.add(mapOf("title" to "push up", "value" to "push up"))
            transitionPickerList.add(mapOf("title" to "push down", "value" to "push dn"))
            transitionPickerList.add(mapOf("title" to "custom", "value" to "custom"))

            transitionInput?.setPickerList(transitionPickerList, TransitionPickerMapper)
            transitionInput?.setOnInputChanged(this)

            submitButton = activity.findViewById<Button>(R.id.buttonSubmit)
            submitButton?.setText(if (item?.hash == null) R.string.add else R.string.update)
            submitButton?.setOnClickListener(this)

            adapter?.notifyDataSetChanged()

            // setup default values
            if (item?.hash != null) {
                if (durationInput != null) {
                    // A stored duration of 0 shows as empty, and submitAction turns the empty
                    // value back into "0".
                    durationInput!!.input = if (item?.duration == 0) "" else item?.duration.toString()
                }

                if (positionInput != null) {
                    // If the stored position is not 0 or -1, the input switches to typed mode and
                    // shows the number, e.g. position 5 appears as "5".
                    if (!positionInput!!.selectByValue(item?.position)) {
                        resetInputType(positionInput)
                        positionInput?.input = item?.position.toString()
                    }
                }

                // An empty transition leaves the picker as it is. The lookup is lowercased, so
                // "Fade" selects fade, while an unmatched value is shown in its original case.
                if (!item?.transition.isNullOrEmpty() && transitionInput != null) {
                    if (!transitionInput!!.selectByValue(item?.transition?.toLowerCase())) {
                        resetInputType(transitionInput)
                        transitionInput?.input = item?.transition
                    }
                }
            }
        }
    }

    /**
     * The clicked position is ignored. The selector opened matches the item's current kind, so a
     * content item can only be swapped for other content and a plugin for another plugin.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        if (item?.content != null) {
            ScreenTimeManager.startContentSelector(activity, "", PlaylistActionEditController.requestContent)

        } else if (item?.plugin != null) {
            ScreenTimeManager.startPluginSelector(activity, getString(R.string.key_installed), PlaylistActionEditController.requestPlugin)
        }
    }

    /**
     * Returning false leaves long presses unconsumed.
     */
    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean {
        return false
    }

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {

    }

    fun onScrollStateChanged() {

    }

    fun onSelectionCleared() {

    }
}
