package cloud.calderio.manager.android.views

import android.content.Context
import android.util.AttributeSet
import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * The QR scanner view of the add-screen scanner: the zxing scanner view, started with startScanning()
 * and stopped with stopScanning().
 */
class ViewScanner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ZXingScannerView(context, attrs) {

    /**
     * Opens the camera and starts decoding its preview.
     */
    fun startScanning() = startCamera()

    /**
     * Releases the camera; each start should be matched by this stop.
     */
    fun stopScanning() = stopCamera()
}
