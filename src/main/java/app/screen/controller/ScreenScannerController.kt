/*
 * Runs a camera QR scanner and hands a six-character code back to the activity that started it.
 * onCreate builds the layout, limits decoding to QR codes and asks for the vibrate permission.
 * onResume and onPause start and stop the camera, so it runs only while the screen is visible.
 * Each decoded text goes through handleResult. A deep link whose host has six characters triggers
 * a vibration, returns RESULT_OK with the code under the key_code extra and finishes the activity.
 * Anything else shows a toast and reopens the preview.
 */
package app.screen.controller

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.session.ScreenTimeManager
import app.ui.base.BaseController
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.views.ViewScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

internal class ScreenScannerController(activity: AppCompatActivity) : BaseController(activity),
    View.OnClickListener, ZXingScannerView.ResultHandler {

    companion object {
        private val LOG_TAG = ScreenScannerController::class.java.simpleName
    }

    private var scanner: ViewScanner? = null
    private var closeButton: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity.setContentView(R.layout.controller_screens_scanner)

        val contentLayout = activity.findViewById<FrameLayout>(R.id.layoutMain)

        scanner = activity.findViewById<ViewScanner>(R.id.viewScanner)

        closeButton = activity.findViewById<ImageButton>(R.id.buttonClose)
        closeButton?.setOnClickListener(this)

        // Because the list holds only QR_CODE, other barcode types are never reported to
        // handleResult.
        scanner?.setFormats(ArrayList<BarcodeFormat>().apply {
            add(BarcodeFormat.QR_CODE)
        })

        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.VIBRATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.VIBRATE),
                100
            )
        }
    }

    override fun onResume() {
        super.onResume()
        startScanning()
    }

    override fun onPause() {
        super.onPause()
        stopScanning()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The text must start with the deep link scheme and parse to a URI whose host has exactly six
     * characters. A host of five or seven characters, or a null host, falls through to the
     * invalid-code toast.
     */
    override fun handleResult(rawResult: Result) {
        val result = rawResult.text

        if (result.startsWith(ScreenTimeManager.deepLinkScheme)) {
            vibrateOnScan()

            val uri = Uri.parse(result)
            val code = uri?.host

            if (!code.isNullOrEmpty() && code.length == 6) {
                val intent = Intent()
                intent.putExtra(getString(R.string.key_code), code)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
                return
            }
        }

        DialogHelper.showToast(activity, getString(R.string.invalid_qr_code))

        // scan again
        scanner?.resumeCameraPreview(this)
    }

    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    override fun onClick(view: View?) {
        if (view == closeButton) {
            close()
        }
    }

    fun startScanning() {
        // The handler is set again on every resume, before the camera starts, so results from the
        // new session reach handleResult.
        scanner?.setResultHandler(this)
        scanner?.startScanning()
    }

    fun stopScanning() {
        scanner?.stopScanning()
    }

    /**
     * On Android O and later this plays a 200 ms one-shot effect at default amplitude. Older
     * versions use the deprecated vibrate(long) for the same length, which the annotation
     * silences. Devices without a vibrator are skipped.
     */
    @Suppress("DEPRECATION")
    fun vibrateOnScan() {
        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        200,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                vibrator.vibrate(200)
            }
        }
    }
}
