/*
 * Lets the user add a screen by typing a code or by scanning one, then assigns it through
 * ScreenApi.assignScreen. The title bar option checks the camera permission, requests it if
 * needed, and then starts the scan activity. The scan result comes back in onActivityResult, which
 * fills the input and submits only six-character codes, while the add button submits any non-empty
 * trimmed text. createScreen wraps the call in an ApiRequest kept in pendingCall, so onDestroy can
 * cancel it. On success it builds a DeviceStatus from the response data, posts it in an
 * EventMessage and closes.
 */
package app.screen.controller

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.session.ScreenTimeManager
import app.ui.base.BaseController
import app.core.EventMessage
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.screen.api.ScreenApi
import app.device.status.DeviceStatus
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.CharInput
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

internal class ScreensInputController(activity: AppCompatActivity) : BaseController(activity),
    View.OnClickListener, TitleBar.TitleBarListener {

    companion object {
        private val LOG_TAG = ScreensInputController::class.java.simpleName

        /**
         * These request codes tell the scanner result in onActivityResult apart from the camera
         * permission answer in onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_SCAN = 100
        private const val REQUEST_CODE_CAMERA = 102
    }

    private val mainHandler = Handler()

    private var contentLayout: LinearLayout? = null
    private var titleBar: TitleBar? = null
    private var codeInput: CharInput? = null
    private var addButton: Button? = null

    /**
     * Holds only the latest request; a second createScreen replaces the reference, so onDestroy
     * cancels just the newest one.
     */
    private var pendingCall: ApiRequest<ResponseBody>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity.setContentView(R.layout.controller_screens_input)

        contentLayout = activity.findViewById(R.id.layoutMain)

        titleBar = activity.findViewById(R.id.titleBar)
        titleBar?.setTitle(getString(R.string.add_screen))
        titleBar?.setOption(ContextCompat.getDrawable(activity, R.drawable.ic_photo_black_24dp))
        titleBar?.setOnButtonListener(this)

        codeInput = activity.findViewById(R.id.inputChar)
        codeInput?.setCharacters("")

        addButton = activity.findViewById(R.id.buttonAdd)
        addButton?.setOnClickListener(this)
    }

    override fun onStart() {

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        // The null-safe call does nothing when no request was ever started.
        pendingCall?.cancel()
        pendingCall = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled scan and other request codes are ignored. A missing extra becomes an empty
        // string, which clears the input. A five-character code such as ABC12 is shown but not
        // submitted, so the user must press add.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            val code = data?.getStringExtra(getString(R.string.key_code)) ?: ""
            codeInput?.setCharacters(code)

            if (code.length == 6) {
                createScreen(code)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray?
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CODE_CAMERA) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and shows the alert.
            if (grantResults != null && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                openScanner()
            } else {
                DialogHelper.showAlert(
                    activity,
                    ScreenTimeManager.appName,
                    getString(R.string.camera_permission_denied),
                    null
                )
            }
        }
    }

    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    override fun onLeftClick() {
        close()
    }

    override fun onClick(view: View?) {
        if (view == addButton) {
            submitCode()
        }
    }

    /**
     * When the camera permission is already granted the scanner opens at once; otherwise opening
     * waits for onRequestPermissionsResult with REQUEST_CODE_CAMERA.
     */
    override fun onOptionClick() {
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CODE_CAMERA
            )
        } else {
            openScanner()
        }
    }

    fun openScanner() {
        val intent = ScreenTimeManager.createProxyIntent(
            activity,
            61
        )
        activity.startActivityForResult(
            intent,
            REQUEST_CODE_SCAN
        )
    }

    fun submitCode() {
        // Trimming makes whitespace-only input count as empty. Unlike scanned codes, typed codes
        // have no length check, so any non-empty text is sent.
        val code = (codeInput?.getCharacters() ?: "").trim()

        if (code.isEmpty()) {
            DialogHelper.showSnackbar(
                contentLayout as View,
                getString(R.string.ask_screen_input)
            )
        } else {
            // The not-null assertion relies on onCreate having set contentLayout.
            DialogHelper.hideKeyboard(activity, contentLayout!!)
            createScreen(code)
        }
    }

    fun createScreen(code: String) {
        val title = String.format(getString(R.string.format_screen_title), code)
        val api = NetworkConfig.retrofit.create(ScreenApi::class.java)
        val call = api.assignScreen(
            ScreenTimeManager.buildAuthHeaders(activity),
            code,
            title
        )
        val request = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onError(request: ApiRequest<ResponseBody>?, msg: String) {
                hideLoading()
                DialogHelper.showMessage(activity, msg)
            }

            // A success with no parsed JSON in request.response is routed to onError with the
            // request message or a generic error, so the loading indicator is hidden on every
            // path.
            override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                val json = request?.response

                if (json != null) {
                    hideLoading()

                    // optJSONObject gives null when the data key is missing or is not an object,
                    // and that null is passed on to DeviceStatus.fromJson.
                    val status = DeviceStatus.fromJson(
                        activity,
                        json.optJSONObject(getString(R.string.key_data))
                    )
                    EventMessage.post(
                        EventMessage(
                            1002,
                            null,
                            status
                        )
                    )

                    close(false)
                } else {
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                }
            }
        })

        // Stored before execute, so onDestroy can cancel a request that is already in flight.
        pendingCall = request
        request.execute()
    }
}
