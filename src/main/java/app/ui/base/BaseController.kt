/*
 * Activity-level delegate that finishes the activity with a result and a fade transition, starts
 * intents, and owns one progress dialog. showLoading and showProgressPercent update the held
 * dialog when there is one and create it otherwise. hideLoading dismisses the dialog and drops the
 * reference, so the next show call builds a new dialog.
 */
package app.ui.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialog.ProgressDialog
import app.session.ScreenTimeManager
import app.ui.fragments.BaseActivityDelegate
import cloud.calderio.manager.android.R

open class BaseController(activity: AppCompatActivity) : BaseActivityDelegate(activity) {
    var progressDialog: ProgressDialog? = null

    /**
     * Sets the result before finish() so the caller receives resultCode and intent, then applies
     * the same fade used on open.
     */
    fun finishWithResult(resultCode: Int, intent: Intent) {
        activity.setResult(resultCode, intent)
        activity.finish()
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Plain close() reports RESULT_CANCELED. Pass false to report RESULT_OK.
     */
    fun close(cancelled: Boolean = true) {
        activity.setResult(if (cancelled) Activity.RESULT_CANCELED else Activity.RESULT_OK)
        activity.finish()
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Passes the type through to ScreenTimeManager along with this controller's activity.
     */
    fun openProxy(type: Int)
    {
        ScreenTimeManager.openProxy(activity, type)
    }


    fun startIntent(intent: Intent) {
        activity.startActivity(intent)
    }

    fun hideLoading() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * This counts as showing while a reference is held. hideLoading clears it so the next call
     * creates a new dialog.
     */
    val isProgressShowing: Boolean
        get() = progressDialog != null

    /**
     * A second call while the dialog is held only swaps the message, so repeated calls keep one
     * dialog on screen.
     */
    fun showLoading(message: String = "") {
        if (isProgressShowing) {
            progressDialog?.setMessage(message)
            progressDialog?.updateViews()
        } else {
            progressDialog = ProgressDialog.show(activity, message, null)
            progressDialog?.show()
        }
    }

    /**
     * With no dialog held, one is created with an empty message, and the percent is set before it
     * is shown.
     */
    fun showProgressPercent(percent: Int) {
        if (isProgressShowing) {
            progressDialog?.setProgress(percent)
            progressDialog?.updateViews()
        } else {
            progressDialog = ProgressDialog.show(activity, "", null)
            progressDialog?.setProgress(percent)
            progressDialog?.show()
        }
    }

    /**
     * The fade is applied when the activity is created as well as when it closes, so both
     * directions animate the same way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }


}
