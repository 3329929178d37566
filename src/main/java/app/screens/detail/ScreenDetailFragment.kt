/*
 * Shows one screen device's details and lets the user refresh, rename, edit, sync or delete it
 * through the server API. onCreateView reads the device from the fragment arguments into
 * screenItem, wires the title bar, the rename button and a two-column menu grid, and updateViews
 * copies screenItem into every view. Refresh, update and delete calls are each kept in a field so
 * onDestroyView can cancel them, and a successful refresh or update replaces screenItem and posts
 * it as event 1003. Editors opened from the menu return through onActivityResult, which turns
 * their key and value into an update call. Event bus registration lasts from onAttach to onDetach.
 */
package app.screens.detail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.EventMessage
import app.core.NetworkConfig
import app.ui.callbacks.ItemActionListener
import app.ui.fragments.BackHandlingFragment
import cloud.calderio.manager.android.R
import app.session.ScreenTimeManager
import app.ui.base.BaseFragment
import cloud.calderio.manager.android.controls.TitleBar
import app.screen.adapter.ScreenDetailAdapter
import app.screen.api.ScreenApi
import app.device.status.DeviceStatus
import app.device.status.MenuId
import app.device.status.DetailMenuItem
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.text.capitalizeFirst
import app.util2.DateTime
import app.util2.DialogHelper
import java.util.Locale
import okhttp3.ResponseBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Acts as its own title bar, click and grid item listener; the navigator goes only to the base
 * class constructor.
 */
class ScreenDetailFragment(navigator: BackHandlingFragment):
    BaseFragment(navigator), View.OnClickListener, TitleBar.TitleBarListener, ItemActionListener {

    companion object {
        private val TAG: String = ScreenDetailFragment::class.java.simpleName
    }

    private var titleBar: TitleBar? = null
    private var textTitle: TextView? = null
    private var buttonRename: Button? = null
    private var textHardware: TextView? = null
    private var viewOnline: View? = null
    private var textOS: TextView? = null
    private var textPlayer: TextView? = null
    private var textResolution: TextView? = null
    private var textConnection: TextView? = null
    private var textLast: TextView? = null
    private var itemList: RecyclerView? = null

    private var adapter: ScreenDetailAdapter? = null
    private var layoutManager: GridLayoutManager? = null

    /**
     * Null only before onCreateView; every later assignment stores a non-null item, so the !!
     * reads further down depend on onCreateView having run.
     */
    private var screenItem: DeviceStatus? = null
    /**
     * Each field holds the most recent call of its kind so that onDestroyView can cancel it.
     */
    private var refreshCall: ApiRequest<ResponseBody>? = null
    private var updateCall: ApiRequest<ResponseBody>? = null
    private var deleteCall: ApiRequest<ResponseBody>? = null

    /**
     * Set by refreshScreenForced and cleared by refreshScreen; only the refresh call's onStart
     * reads it. It stays set until the next user refresh.
     */
    private var reloadPending = false
    private var mHandler: Handler

    init {
        // The no-argument Handler binds to the looper of the thread that builds the fragment.
        mHandler = Handler()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.viewer_screens_detail, container, false)
        fragment.setHasOptionsMenu(false)
        // When fromBundle returns null, an empty DeviceStatus is used, and the adapter is built
        // around that same object.
        screenItem = DeviceStatus.fromBundle(activity, fragment.arguments) ?: DeviceStatus()
        adapter = ScreenDetailAdapter(activity, screenItem!!, this)
        layoutManager = GridLayoutManager(activity, 2)

        val layoutMain = view.findViewById<FrameLayout>(R.id.layoutMain)

        titleBar = view.findViewById(R.id.titleBar)
        titleBar?.setTitle(getString(R.string.screen_details))
        // The delete icon is shown only with the screens/delete permission, and null is passed
        // otherwise; confirmDeleteScreen checks permission again before deleting.
        titleBar?.setOption(if (PermissionManager.checker.isAllowed(activity, "screens", "delete")) {
            ContextCompat.getDrawable(activity, R.drawable.ic_delete_black_24dp)
        } else { null })
        titleBar?.setOnButtonListener(this)

        textTitle = view.findViewById(R.id.textTitle)

        buttonRename = view.findViewById(R.id.buttonRename)
        buttonRename?.setOnClickListener(this)
        // Without the screens/edit permission the rename button is removed from layout;
        // startItemActivity checks edit permission again in any case.
        buttonRename?.visibility = if (PermissionManager.checker.isAllowed(activity, "screens", "edit")) {
            View.VISIBLE
        } else { View.GONE }

        textHardware = view.findViewById(R.id.textHardware)
        viewOnline = view.findViewById(R.id.viewOnline)
        textOS = view.findViewById(R.id.textOS)
        val textStorage = view.findViewById<TextView>(R.id.textStorage)
        textPlayer = view.findViewById(R.id.textPlayer)
        textResolution = view.findViewById(R.id.textResolution)
        textConnection = view.findViewById(R.id.textConnection)
        textLast = view.findViewById(R.id.textLast)

        itemList = view.findViewById(R.id.itemList)
        itemList?.itemAnimator = DefaultItemAnimator()
        itemList?.layoutManager = layoutManager
        itemList?.adapter = adapter
        itemList?.setHasFixedSize(true)

        // Fills the views once at creation; onResume repeats this so a screenItem change made
        // while paused is shown.
        updateViews()
        return view
    }

    /**
     * Pending refresh, update and delete calls are cancelled so their callbacks do not touch views
     * that no longer exist.
     */
    override fun onDestroyView() {
        refreshCall?.cancel()
        refreshCall = null
        updateCall?.cancel()
        updateCall = null
        deleteCall?.cancel()
        deleteCall = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration lasts longer than the view, so events can arrive when no views exist; every
        // view field is nullable and written through safe calls for that reason.
        EventMessage.register(this);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        updateViews()
    }

    /**
     * The title bar's option icon is the delete icon set in onCreateView, so tapping it starts the
     * delete confirmation.
     */
    override fun onOptionClick() {
        confirmDeleteScreen()
    }

    /**
     * A right tap is a user refresh, so reloadPending is cleared and progress is shown.
     */
    override fun onRightClick() {
        refreshScreen()
    }

    override fun onCancel() {
    }

    override fun onLeftClick() {
        navigateBack()
    }

    override fun onSearch(phrase: String) {
    }

    /**
     * Only the rename button is registered with this listener, so all other views are ignored.
     */
    override fun onClick(view: View?) {
        if (view == buttonRename) {
            openTitleEditor()
        }
    }

    override fun onDetach() {
        super.onDetach()
        EventMessage.unregister(this);
    }


    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, item: View?, position: Int) {}
    /**
     * The position is looked up in this fragment's own adapter, not the one passed in. Playing and
     * Licence open their own screens, Sync and Settings send an update directly, and any other
     * menu id opens the generic item editor.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, item: View?, position: Int) {
        val menuItem = this.adapter?.getItem(position)
        if (menuItem != null) {
            when (menuItem.menuId) {
                MenuId.Playing -> {
                    openModeActivity()
                }
                MenuId.Licence -> {
                    openLicenceActivity()
                }
                MenuId.Sync -> {
                    // Sync and Settings reuse the update call, sending a key string as the key
                    // argument and a "now" string as the value argument with no item.
                    updateScreenData(getString(R.string.key_sync), getString(R.string.key_now), null)
                }
                MenuId.Settings -> {
                    updateScreenData(getString(R.string.key_settings), getString(R.string.key_now), null)
                }
                else -> {
                    startItemActivity(menuItem)
                }
            }
        }
    }

    /**
     * Returning true consumes the long press without doing anything.
     */
    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, item: View?, position: Int): Boolean {
        return true
    }

    /**
     * Runs on the main thread. Code 400, and code 1000 with a DeviceStatus payload, both start a
     * silent reload; code 500 hands the payload to handleScreenEvent. Every other code or payload,
     * including 1004 posted after a delete, is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(e: EventMessage?) {
        if (e != null) {
            if (e.code == 400) {
                refreshScreenForced(false)
            } else if (e.code == 500) {
                handleScreenEvent(e.payload)
            } else {
                if (e.payload is DeviceStatus) {
                    when (e.code) {
                        1000 -> {
                            refreshScreenForced(false)
                        }
                        // 1003 is the same event this fragment posts after a refresh or update, so
                        // it also arrives back here and re-renders with the same item.
                        1003 -> {
                            screenItem = e.payload as DeviceStatus
                            updateViews()
                        }
                    }
                }
            }
        }
    }

    //==============================================================================================
    private fun refreshScreenData() {
        //Load data from server
        if (screenItem?.hash != null) {
            // Does nothing when screenItem or its hash is null. Fetches the screen by hash with
            // the auth headers, and the reply's data object becomes the new screenItem.
            refreshCall = ApiRequest(activity, NetworkConfig.retrofit.create(ScreenApi::class.java)
                .getScreen(ScreenTimeManager.buildAuthHeaders(activity), screenItem?.hash!!),
                object : ApiCallback<ResponseBody> {
                override fun onStart(request: ApiRequest<ResponseBody>?) {
                    // Forced reloads from push events or a failed update parse run silently; only
                    // a user-started refresh shows progress.
                    if (!reloadPending) {
                        showLoading()
                    }
                }

                override fun onSuccess(request: ApiRequest<ResponseBody>?, data: ResponseBody?) {
                    // A missing response, or a data object that fromJson cannot turn into an item,
                    // is sent to onError with the request message or a generic error text.
                    val item = if (request?.response != null) {
                        DeviceStatus.fromJson(activity, request.response?.optJSONObject(getString(R.string.key_data)))
                    } else {
                        null
                    }
                    if (item != null) {
                        // Loading is hidden here only when an item was parsed; the failure path
                        // hides it in onError instead.
                        hideLoading()
                        screenItem = item
                        EventMessage.post(EventMessage(1003, null, screenItem))
                        updateViews()
                    } else {
                        onError(request, request?.message ?: getString(R.string.error_occurred))
                    }
                }

                override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                    hideLoading()
                    DialogHelper.showMessage(activity, message)
                }
            })
            refreshCall?.execute()
        }
    }

    /**
     * User-started refresh, so the request's onStart shows the loading indicator.
     */
    private fun refreshScreen() {
        reloadPending = false
        refreshScreenData()
    }

    /**
     * Silent refresh: setting reloadPending makes the request start without the loading indicator.
     */
    private fun refreshScreenForced(isSent: Boolean) {
        reloadPending = true
        refreshScreenData()
    }

    /**
     * Returns silently without the screen edit permission or a hash. It sends one key and value
     * pair, such as the sync key with the now string. On success the new item is stored and posted
     * as 1003 without calling updateViews here; the views are redrawn when that same event comes
     * back through onMessageEvent.
     */
    private fun updateScreenData(key: String, value: String, item: DeviceStatus?) {
        if (!PermissionManager.checker.isScreenAllowed(activity, "edit")) {
            return
        }
        if (screenItem?.hash != null) {
            //Load data from server
            updateCall = ApiRequest(activity, NetworkConfig.retrofit.create(ScreenApi::class.java)
                .updateScreenData(ScreenTimeManager.buildAuthHeaders(activity), screenItem?.hash!!, key, value),
                object : ApiCallback<ResponseBody> {
                override fun onStart(request: ApiRequest<ResponseBody>?) {
                    showLoading()
                }

                override fun onSuccess(request: ApiRequest<ResponseBody>?, data: ResponseBody?) {
                    if (request?.response != null) {
                        // Loading is hidden before parsing, so when parsing fails the forced
                        // refresh that follows runs without showing it again.
                        hideLoading()
                        val newItem = DeviceStatus.fromJson(activity, request.response?.optJSONObject(getString(R.string.key_data)))
                        if (newItem != null) {
                            screenItem = newItem
                            EventMessage.post(EventMessage(1003, null, newItem))
                        } else {
                            // When the update reply lacks a usable item, a silent reload fetches
                            // the current state instead of keeping a stale copy.
                            refreshScreenForced(true)
                        }
                        // The server's message is shown as a toast whether or not the reply held a
                        // usable item.
                        DialogHelper.showToast(activity, request.message)
                    } else {
                        onError(request, request?.message ?: getString(R.string.error_occurred))
                    }
                }

                override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                    hideLoading()
                    DialogHelper.showMessage(activity, message)
                }
            })
            updateCall?.execute()
        }
    }

    /**
     * Needs the screen delete permission and a hash; the delete call starts only after the user
     * confirms the dialog.
     */
    private fun confirmDeleteScreen() {
        if (!PermissionManager.checker.isScreenAllowed(activity, "delete")) {
            return
        }
        if (screenItem?.hash != null) {
            DialogHelper.showConfirm(activity, getString(R.string.delete_screen), getString(R.string.ask_delete_screen), fun(ok: Boolean) {
                if (ok) {
                    deleteScreen(screenItem!!)
                }
            })
        }
    }

    /**
     * item.hash!! relies on the hash check in confirmDeleteScreen. On success it posts 1004
     * carrying the deleted item, then leaves with navigateBack; on failure the fragment stays open
     * and shows the message.
     */
    private fun deleteScreen(item: DeviceStatus) {
        deleteCall = ApiRequest(activity, NetworkConfig.retrofit.create(ScreenApi::class.java)
            .deleteScreen(ScreenTimeManager.buildAuthHeaders(activity), item.hash!!),
            object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, data: ResponseBody?) {
                if (request?.response != null) {
                    hideLoading()
                    EventMessage.post(EventMessage(1004, null, item))
                    navigateBack()
                } else {
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                }
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }
        })
        deleteCall?.execute()
    }

    /**
     * Rename reuses the generic editor with a Title item, so it also needs the edit permission and
     * returns through request code 100.
     */
    private fun openTitleEditor() {
        val item = DetailMenuItem().apply {
            menuId = MenuId.Title
            icon = R.drawable.ic_tv_black_24dp
            color = R.color.black
        }
        startItemActivity(item)
    }

    private fun openModeActivity() {
        if (!PermissionManager.checker.isScreenAllowed(activity, "mode")) {
            return
        }
        // The current screen is passed as a bundle; the result comes back under request code 101,
        // which onActivityResult ignores.
        activity.startActivityForResult(ScreenTimeManager.createProxyIntent(activity, 63).apply {
            putExtra(getString(R.string.key_screen), screenItem!!.toBundle(activity))
        }, 101)
    }

    private fun openLicenceActivity() {
        if (!PermissionManager.checker.isScreenAllowed(activity, "extend")) {
            return
        }
        val intent = ScreenTimeManager.createProxyIntent(activity, 76).apply {
            putExtra(getString(R.string.key_screen), screenItem!!.toBundle(activity))
        }
        // Started without a request code, so no result comes back to this fragment.
        activity.startActivity(intent)
    }

    private fun startItemActivity(item: DetailMenuItem) {
        if (!PermissionManager.checker.isScreenAllowed(activity, "edit")) {
            return
        }
        // Passes both the screen and the chosen menu item; on RESULT_OK the key, value and screen
        // extras return under request code 100.
        activity.startActivityForResult(ScreenTimeManager.createProxyIntent(activity, 62).apply {
            putExtra(getString(R.string.key_screen), screenItem!!.toBundle(activity))
            putExtra(getString(R.string.key_item), item.toBundle(activity))
        }, 100)
    }

    /**
     * Copies every field of screenItem into the views and the adapter. Null fields are printed by
     * the string templates as the word null, e.g. a missing model gives "<make> null <product>".
     */
    private fun updateViews() {
        titleBar?.setTitle(getString(R.string.screen_details))

        textTitle?.text = screenItem?.title
        // trim removes only the outer spaces left by empty parts: make "M1", model "T2" and an
        // empty product give "M1 T2".
        textHardware?.text = "${screenItem?.make} ${screenItem?.model} ${screenItem?.product}".trim()
        viewOnline?.let { DialogHelper.setViewColor(it, ContextCompat.getColor(context, if (screenItem?.online == true) R.color.online else R.color.offline)) }
        textOS?.text = "${screenItem?.os} ${screenItem?.osVersion}".trim()
        // Width 1920 and height 1080 give "1920x1080".
        textResolution?.text = "${screenItem?.width}x${screenItem?.height}"
        textPlayer?.text = "${screenItem?.app?.toUpperCase(Locale.getDefault())} ${screenItem?.appVersion}"
        // accessed is multiplied by 1000 before timeAgo, e.g. 1000 becomes 1,000,000; a null value
        // becomes 0.
        textLast?.text = DateTime.timeAgo((screenItem?.accessed ?: 0L) * 1000)
        textConnection?.text = when {
            // An empty network string shows the unknown text. A null network has a null length,
            // which is not 0, so it skips this branch and reaches else; any other value goes
            // through capitalizeFirst.
            screenItem?.network?.length == 0 -> {
                getString(R.string.unknown)
            }
            screenItem?.network != null -> {
                screenItem?.network?.capitalizeFirst()
            }
            else -> null
        }

        // The adapter is given the same item so the menu grid matches the header views.
        adapter?.setScreen(screenItem)
    }

    /**
     * Acts only on a JSON payload whose event is the online or offline key and whose hash equals
     * the shown screen's; an empty hash never matches. Only the online indicator and the online
     * flag change; the other views are not redrawn.
     */
    private fun handleScreenEvent(data: Any?) {
        if (data is JSONObject) {
            val event = data.optString(getString(R.string.key_event), "")
            if (event == getString(R.string.key_screen_online) || event == getString(R.string.key_screen_offline)) {
                val hash = data.optString(getString(R.string.key_hash), "")
                if (hash.isNotEmpty() && hash == screenItem?.hash) {
                    val online = event == getString(R.string.key_screen_online)
                    viewOnline?.let { DialogHelper.setViewColor(it, ContextCompat.getColor(context, if (online) R.color.online else R.color.offline)) }
                    screenItem?.online = online
                }
            }
        }
    }

    /**
     * For request code 100 with RESULT_OK, a non-empty key is sent to the server with its value,
     * which may be empty. An empty or missing key, any result other than RESULT_OK, and code 101
     * all do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == 101 && resultCode == Activity.RESULT_OK -> {
                // Nothing to do when the mode screen returns
            }
            requestCode == 100 && resultCode == Activity.RESULT_OK -> {
                val key = data?.getStringExtra(getString(R.string.key_key)) ?: ""
                val value = data?.getStringExtra(getString(R.string.key_value)) ?: ""
                // newItem is handed to updateScreenData, which does not use its item argument.
                val newItem = DeviceStatus.fromBundle(activity, data?.getBundleExtra(getString(R.string.key_screen)))
                if (key.isNotEmpty()) {
                    updateScreenData(key, value, newItem)
                }
            }
        }
    }
}
