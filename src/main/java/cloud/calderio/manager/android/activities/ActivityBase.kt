/*
 * Runs a screen whose behavior comes from a BaseActivityDelegate that ScreenTimeManager hands out
 * in onCreate. Each forwarded callback first lets the framework handle the event through super,
 * then passes it to the delegate if one is set. Back presses are the exception: the delegate is
 * asked first. Other code can reach the same delegate through getLifecycleDelegate.
 */
package cloud.calderio.manager.android.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.callbacks.DelegateProvider
import app.ui.fragments.BaseActivityDelegate
import app.session.ScreenTimeManager

class ActivityBase : AppCompatActivity(), DelegateProvider {
    /**
     * Stays null until onCreate assigns it, so getLifecycleDelegate returns null while
     * super.onCreate is still running.
     */
    private var delegate: BaseActivityDelegate? = null

    //*************************
    //send base lifecycle methods to current delegate
    //*************************

    override fun getLifecycleDelegate(): BaseActivityDelegate? {
        return delegate
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        delegate?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // A delegate that answers true consumes the press; a false answer or a missing delegate
        // falls through to the default back handling.
        if (delegate?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = ScreenTimeManager.getActivityDelegate(this)
        delegate?.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate?.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        delegate?.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        delegate?.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        delegate?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        delegate?.onResume()
    }
}
