/*
 * Builds a multipart form for a plugin and sends it as an install when the plugin has no hash, or
 * otherwise as an update of that hash. onCreate loads the plugin from the intent extras and fills
 * the inputs, each stored under the string resource whose text names its form part.
 * onActivityResult keeps a file picked through pickFile. submit checks the name, turns every input
 * and the public switch into text parts, streams the file through ProgressRequestBody back to
 * onProgress, and on success posts the saved plugin as an event and closes.
 */
package app.plugin.edit

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.catalog.model.AppInfo
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.network.request.FileInfo
import app.network.request.InputStreamRequestBody
import app.network.request.ProgressRequestBody
import app.session.ScreenTimeManager
import app.ui.base.BaseController
import app.util.DeviceInfo
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import modules.plugins.api.PluginApi
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Adds a plugin (no extras) or edits one (extras: its bundle): its details and, when one is picked, its package
 * file, uploaded with its progress shown; the saved plugin goes to the list.
 */
class ControllerPluginsEditor(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener,
    TitleBar.TitleBarListener, ProgressRequestBody.ProgressListener {

    /**
     * Used by submit to hide the keyboard and show the snackbar; the !! there expects the layout
     * to have this view.
     */
    private var mainLayout: LinearLayout? = null
    /** The inputs by the key of the part each one is sent in. */
    private val inputs = LinkedHashMap<Int, ItemInput?>()
    private var publicSwitch: Switch? = null
    private var fileText: TextView? = null
    private var fileButton: Button? = null
    private var submitButton: Button? = null

    /**
     * Starts as an empty AppInfo; its hash decides add or edit everywhere: the title, file text,
     * button label, API call and event code.
     */
    private var plugin = AppInfo()
    /**
     * The picked file; while null, submit sends no file part.
     */
    private var file: FileInfo? = null
    private var request: ApiRequest<ResponseBody>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An edit passes the plugin; an add passes none, so the hash stays null.
        plugin = AppInfo.fromBundle(activity, activity.intent.extras) ?: plugin

        activity.setContentView(R.layout.controller_plugins_editor)
        mainLayout = activity.findViewById(R.id.layoutMain)
        val titleBar = activity.findViewById<TitleBar>(R.id.titleBar)
        // This title, the file text and the button label are chosen once here, so they describe
        // the plugin as it was when the screen opened.
        titleBar.setTitle(getString(if (plugin.hash == null) R.string.new_plugin else R.string.edit_plugin))
        titleBar.setOnButtonListener(this)

        // The LinkedHashMap keeps this insertion order, so submit sends the parts in this order.
        inputs[R.string.key_name] = bindInput(R.id.inputName, R.string.name, plugin.name)
        inputs[R.string.key_desc] = bindInput(R.id.inputDesc, R.string.description, plugin.description)
        inputs[R.string.key_keywords] = bindInput(R.id.inputKeywords, R.string.keywords, plugin.keywords)
        inputs[R.string.key_package] = bindInput(R.id.inputPackage, R.string.package_name, plugin.packageName)
        inputs[R.string.key_version] = bindInput(R.id.inputVersion, R.string.version, plugin.version)
        inputs[R.string.key_url] = bindInput(R.id.inputUrl, R.string.website, plugin.url)

        publicSwitch = activity.findViewById(R.id.switchPublic)
        // Type 0 is the one submit sends when the switch is on, so an edited plugin shows the
        // switch as it was saved.
        publicSwitch?.isChecked = plugin.type == 0

        fileText = activity.findViewById(R.id.textFile)
        // An edit shows the stored package's size, or 0 bytes when none is known; an add shows
        // nothing until a file is picked.
        fileText?.text = if (plugin.hash == null) "" else DeviceInfo.formatBytes(plugin.size ?: 0)
        fileButton = activity.findViewById(R.id.buttonFile)
        fileButton?.setOnClickListener(this)

        submitButton = activity.findViewById(R.id.buttonSubmit)
        submitButton?.setText(if (plugin.hash == null) R.string.add else R.string.update)
        submitButton?.setOnClickListener(this)
    }

    /**
     * When the layout lacks the view, null is returned and stored in inputs, and submit then sends
     * an empty part for that key.
     */
    private fun bindInput(id: Int, placeholder: Int, value: String?): ItemInput? {
        val input = activity.findViewById<ItemInput>(id)
        input?.setPlaceholder(getString(placeholder))
        input?.setInput(value)
        return input
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    override fun onLeftClick() {
        close()
    }

    override fun onClick(view: View?) {
        if (view == fileButton) pickFile() else if (view == submitButton) submit()
    }

    private fun pickFile() {
        // Any MIME type is accepted; CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as a stream, which submit needs.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
        try {
            // The result comes back through onActivityResult under PICK_FILE; without an app that
            // can handle the intent, a toast is shown instead.
            activity.startActivityForResult(intent, PICK_FILE)
        } catch (e: ActivityNotFoundException) {
            DialogHelper.showToast(activity, getString(R.string.file_picker_fail))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of other requests and cancelled picks leave the current file unchanged.
        if (requestCode != PICK_FILE || resultCode != Activity.RESULT_OK) return
        val uri = data?.data
        if (uri == null) {
            DialogHelper.showToast(activity, getString(R.string.file_unavailable))
            return
        }
        // Replaces any earlier pick; its name and size are shown, the size through the same
        // formatter used for a stored package.
        file = FileInfo(activity, uri)
        fileText?.text = String.format(getString(R.string.format_s_s), file?.name, DeviceInfo.formatBytes(file?.size ?: 0))
    }

    private fun submit() {
        DialogHelper.hideKeyboard(activity, mainLayout!!)
        // A name of only spaces counts as missing; the other inputs may be left empty.
        if (inputs[R.string.key_name]?.getInput()?.trim().isNullOrEmpty()) {
            DialogHelper.showSnackbar(mainLayout!!, getString(R.string.ask_plugin_name))
            return
        }

        val mime = MediaType.parse(getString(R.string.key_mime_text_plain))
        val parts = LinkedHashMap<String, RequestBody>()
        // Each input is sent trimmed as a part typed by key_mime_text_plain, under the text of its
        // key resource, and as an empty string when the view is missing.
        for ((key, input) in inputs) parts[getString(key)] = RequestBody.create(mime, input?.getInput()?.trim() ?: "")
        // Type 0 is public, any other private.
        parts[getString(R.string.key_type)] = RequestBody.create(mime, if (publicSwitch?.isChecked == true) "0" else "1")

        val files = ArrayList<MultipartBody.Part>()
        val picked = file
        if (picked != null) {
            // The stream is opened only now, so a file that can no longer be read stops the save
            // with a message before any call is made.
            val stream = picked.openStream()
            if (stream == null) {
                DialogHelper.showMessage(activity, getString(R.string.file_unavailable))
                return
            }
            // The picked size is given as the body length; when the resolver knows no type, an
            // empty string is parsed, which OkHttp's MediaType.parse turns into null.
            val body = InputStreamRequestBody(MediaType.parse(activity.contentResolver.getType(picked.uri) ?: ""), stream, picked.size)
            // Wrapping the body in ProgressRequestBody routes its write progress to this
            // controller's onProgress.
            files.add(MultipartBody.Part.createFormData(getString(R.string.key_files), picked.name, ProgressRequestBody(body, this)))
        }

        val api = NetworkConfig.retrofit.create(PluginApi::class.java)
        val headers = ScreenTimeManager.buildAuthHeaders(activity)
        // plugin is a var, so Kotlin cannot smart-cast its hash; the !! is reached only in the
        // branch where the hash was just found non-null.
        val call = if (plugin.hash == null) api.install(headers, parts, files) else api.update(headers, plugin.hash!!, parts, files)

        request = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                val saved = AppInfo.fromJson(activity, request?.response?.optJSONObject(getString(R.string.key_data)))
                if (saved == null) {
                    // A success whose data does not parse is reported like a failure, with the
                    // spinner hidden and the screen kept open.
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                    return
                }
                hideLoading()
                // The list puts a new plugin on top and replaces an edited one in place.
                EventMessage.post(EventMessage(if (plugin.hash == null) 1002 else 1003, null, saved))
                // The toast shows the server's message for the save, and the editor then closes
                // without further input.
                DialogHelper.showToast(activity, request?.message)
                close(false)
            }
        })
        request?.execute()
    }

    /**
     * Called on the upload's thread every 64 KiB; leaving the screen stops the upload.
     */
    override fun onProgress(bytesWritten: Long, contentLength: Long): Boolean {
        // Only a known length gives a percent: 3 MiB written of 12 MiB is 3145728 * 100 / 12582912
        // = 25. Multiplying first keeps the Long division from truncating to 0, and the percent is
        // posted to the UI thread.
        if (contentLength > 0) activity.runOnUiThread { showProgressPercent((bytesWritten * 100 / contentLength).toInt()) }
        return !activity.isFinishing
    }

    companion object {
        /**
         * Request code of the file picker, matched in onActivityResult.
         */
        private const val PICK_FILE = 143
    }
}
