/*
 * Builds one form whose fields depend on the content type: a website shows the address input,
 * while an image or video shows the file line and the picker button. pickFile starts the system
 * picker, and onActivityResult stores the picked FileInfo. submit checks the fields, builds text
 * parts and an optional file part, and sends a create or an update chosen by the item's hash. The
 * file part streams through ProgressRequestBody, which calls onProgress to update the percent on
 * the UI thread. On success the saved item is posted as an event and the screen closes; any error
 * leaves the form open.
 */
package app.content.edit

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.content.api.ContentService
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.network.request.FileInfo
import app.network.request.InputStreamRequestBody
import app.network.request.ProgressRequestBody
import app.screentime.model.MediaItem
import app.session.ScreenTimeManager
import app.ui.base.BaseController
import app.util.DeviceInfo
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * Adds a content (extras: key_type image, video or website) or edits one (extras: its bundle). An image or a video
 * is uploaded from a picked file with its progress shown, a website is its address; the saved item goes to the list.
 */
class ControllerContentsEditor(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener,
    TitleBar.TitleBarListener, ProgressRequestBody.ProgressListener {

    private var mainLayout: LinearLayout? = null
    private var nameInput: ItemInput? = null
    private var descInput: ItemInput? = null
    private var urlInput: ItemInput? = null
    private var fileText: TextView? = null
    private var fileButton: Button? = null
    private var submitButton: Button? = null

    /**
     * Defaults to an empty item, which is kept when the extras cannot be read.
     */
    private var item = MediaItem()
    /**
     * The picked file; null until onActivityResult stores one, and kept through later submits.
     */
    private var file: FileInfo? = null
    private var request: ApiRequest<ResponseBody>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An edit passes the whole item, an add only its type; the hash tells them apart.
        item = MediaItem.fromBundle(activity, activity.intent.extras) ?: item
        // Decides once which inputs are shown; submit repeats the same test.
        val website = item.type == getString(R.string.key_website)

        activity.setContentView(R.layout.controller_contents_editor)
        mainLayout = activity.findViewById(R.id.layoutMain)
        val titleBar = activity.findViewById<TitleBar>(R.id.titleBar)
        titleBar.setTitle(getString(if (item.hash == null) R.string.new_content else R.string.edit_content))
        titleBar.setOnButtonListener(this)

        nameInput = activity.findViewById(R.id.inputName)
        nameInput?.setPlaceholder(getString(R.string.name))
        nameInput?.setInput(item.name)
        descInput = activity.findViewById(R.id.inputDesc)
        descInput?.setPlaceholder(getString(R.string.description))
        descInput?.setInput(item.desc)
        urlInput = activity.findViewById(R.id.inputUrl)
        urlInput?.setPlaceholder(getString(R.string.website))
        urlInput?.setInput(item.url)
        urlInput?.visibility = if (website) View.VISIBLE else View.GONE

        fileText = activity.findViewById(R.id.textFile)
        // A new item has nothing stored yet, so the line starts empty.
        fileText?.text = if (item.hash == null) "" else item.getSubtitle(activity)
        fileButton = activity.findViewById(R.id.buttonFile)
        fileButton?.setOnClickListener(this)
        fileText?.visibility = if (website) View.GONE else View.VISIBLE
        // The button follows the text's visibility.
        fileButton?.visibility = fileText?.visibility ?: View.GONE

        submitButton = activity.findViewById(R.id.buttonSubmit)
        submitButton?.setText(if (item.hash == null) R.string.add else R.string.update)
        submitButton?.setOnClickListener(this)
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
        // The content type names the files offered: image/* or video/*.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType(item.type + "/*").addCategory(Intent.CATEGORY_OPENABLE)
        try {
            // With no app to handle this intent the call throws, and the exception becomes a
            // toast.
            activity.startActivityForResult(intent, PICK_FILE)
        } catch (e: ActivityNotFoundException) {
            DialogHelper.showToast(activity, getString(R.string.file_picker_fail))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or another request code leaves the earlier file in place.
        if (requestCode != PICK_FILE || resultCode != Activity.RESULT_OK) return
        val uri = data?.data
        if (uri == null) {
            DialogHelper.showToast(activity, getString(R.string.file_unavailable))
            return
        }
        file = FileInfo(activity, uri)
        // The file's name and its size, formatted by DeviceInfo, fill the two slots of the format
        // string; a missing size counts as 0.
        fileText?.text = String.format(getString(R.string.format_s_s), file?.name, DeviceInfo.formatBytes(file?.size ?: 0))
    }

    private fun submit() {
        DialogHelper.hideKeyboard(activity, mainLayout!!)
        val website = item.type == getString(R.string.key_website)
        val name = nameInput?.getInput()?.trim() ?: ""
        val url = urlInput?.getInput()?.trim() ?: ""
        // A new image or video needs its file; an edit keeps the stored one unless another is picked.
        val missing = if (name.isEmpty()) R.string.ask_content_name else if (website && url.isEmpty()) R.string.ask_content_url
            else if (!website && item.hash == null && file == null) R.string.no_item_selected else 0
        if (missing != 0) {
            DialogHelper.showSnackbar(mainLayout!!, getString(missing))
            return
        }

        val mime = MediaType.parse(getString(R.string.key_mime_text_plain))
        // Insertion order keeps the text parts in the order they are added here.
        val parts = LinkedHashMap<String, RequestBody>()
        parts[getString(R.string.key_name)] = RequestBody.create(mime, name)
        parts[getString(R.string.key_desc)] = RequestBody.create(mime, descInput?.getInput()?.trim() ?: "")
        parts[getString(R.string.key_type)] = RequestBody.create(mime, item.type ?: "")
        // The address is sent only for a website.
        if (website) parts[getString(R.string.key_url)] = RequestBody.create(mime, url)

        val files = ArrayList<MultipartBody.Part>()
        val picked = file
        // Only a newly picked file is sent; otherwise the part list stays empty.
        if (!website && picked != null) {
            val stream = picked.openStream()
            if (stream == null) {
                DialogHelper.showMessage(activity, getString(R.string.file_unavailable))
                // A file that can no longer be opened stops the submit before any request starts.
                return
            }
            // The MIME type comes from the content resolver, and the picked size is passed as the
            // body length.
            val body = InputStreamRequestBody(MediaType.parse(activity.contentResolver.getType(picked.uri) ?: ""), stream, picked.size)
            // Wrapping the body reports the bytes written to this controller's onProgress.
            files.add(MultipartBody.Part.createFormData(getString(R.string.key_files), picked.name, ProgressRequestBody(body, this)))
        }

        val api = NetworkConfig.retrofit.create(ContentService::class.java)
        val headers = ScreenTimeManager.buildAuthHeaders(activity)
        // The hash picks between create and update.
        val call = if (item.hash == null) api.createContent(headers, parts, files) else api.updateContent(headers, item.hash!!, parts, files)

        request = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, response: ResponseBody?) {
                val saved = MediaItem.fromJson(activity, request?.response?.optJSONObject(getString(R.string.key_data)))
                if (saved == null) {
                    // A reply without a usable item is handled as an error, so the form stays
                    // open.
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                    return
                }
                hideLoading()
                // The list puts a new item on top and replaces an edited one in place.
                EventMessage.post(EventMessage(if (item.hash == null) 1002 else 1003, null, saved))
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
        // The percent is computed in Long before the cast, so large files do not overflow:
        // 3,145,728 of 6,291,456 bytes gives 50. A zero or unknown length skips the update.
        if (contentLength > 0) activity.runOnUiThread { showProgressPercent((bytesWritten * 100 / contentLength).toInt()) }
        return !activity.isFinishing
    }

    companion object {
        /**
         * Request code checked in onActivityResult.
         */
        private const val PICK_FILE = 132
    }
}
