/*
 * Runs the main screen by handing its lifecycle to a MainController built in onCreate, which acts
 * as this activity's BaseActivityDelegate. Framework handling through super runs before the
 * controller sees each event, except for back presses, where the controller decides first.
 * getLifecycleDelegate exposes the controller to other code.
 */
package cloud.calderio.manager.android.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.callbacks.DelegateProvider
import app.ui.fragments.BaseActivityDelegate
import app.controller.selector.MainController

class ActivityMain : AppCompatActivity(), DelegateProvider {
    /**
     * Null until onCreate runs, so a call to getLifecycleDelegate during super.onCreate gets null
     * instead of the controller.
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
        // Only an explicit true from the controller stops the default back behavior; false or a
        // missing controller lets super handle it.
        if (delegate?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate = MainController(this)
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
