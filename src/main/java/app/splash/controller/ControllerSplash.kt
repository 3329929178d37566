/*
 * Runs a splash screen that verifies the device before sending the user on. onCreate styles the
 * window, binds views, builds the footer links and creates the verifier, then either shows
 * everything at once or waits 2000 ms and calls hideText. hideText starts verification, and each
 * verifier callback stops the logo and calls decideNextScreen. decideNextScreen either opens help
 * on the first run or shows the text. All delays go through one Handler, which onDestroy clears.
 */
package app.splash.controller

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spannable
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.ui.base.BaseController
import app.session.ScreenTimeManager
import app.session.UserPrefs
import app.util2.DialogHelper
import app.verify.response.DeviceVerifier
import app.verify.response.VerifyListener
import cloud.calderio.library.android.views.LogoView
import cloud.calderio.manager.android.R

class ControllerSplash(activity: AppCompatActivity) : BaseController(activity), VerifyListener, View.OnClickListener {

    companion object {
        private val TAG = ControllerSplash::class.java.simpleName
    }

    var logoView: LogoView? = null
    var loginButton: Button? = null
    var signupButton: Button? = null
    var textLayout: LinearLayout? = null
    var footerLayout: LinearLayout? = null
    var footerText: TextView? = null

    /**
     * Read from the launch intent in onCreate and true when the extra is absent; it is only
     * consulted when ScreenTimeManager did not handle that intent.
     */
    var shouldLoad : Boolean = false

    var presenter: DeviceVerifier? = null

    /**
     * onActivityResult tells the two screens apart by these codes, so they must stay distinct.
     */
    private val requestLogin = 122
    private val requestSignup = 123

    /**
     * Every delayed step is posted here so that onDestroy can drop them all with one call.
     */
    private val handler = Handler()


    override fun allowsBack(): Boolean {
        return false
    }

    /**
     * Null intents are ignored, and ScreenTimeManager's result is discarded here, unlike in
     * onCreate.
     */
    override fun handleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        ScreenTimeManager.handleIntent(activity, intent)
    }

    fun decideNextScreen() {

        // A count of 0 marks the first launch. It becomes 1, help opens and the splash finishes.
        // Any other count stops the logo and shows the text 2000 ms later.
        val runningCount = UserPrefs.getRunCount(activity)
        if (runningCount == 0L) {
            UserPrefs.setRunCount(activity, runningCount + 1)
            ScreenTimeManager.openHelp(activity, false)

            activity.finish()
        } else {
            logoView?.stop()
            handler.postDelayed( {
                showText()
            }, 2000)
        }
    }

    fun showContent() {
        // The alpha is reset to 1 because hideText left it at 0; otherwise the fade-in would run
        // on an invisible layout.
        footerLayout?.visibility = View.VISIBLE
        textLayout?.alpha = 1.0f // todo: translate y 0
        val appearAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        textLayout?.animation = appearAnimation
        appearAnimation.start()
    }

    fun openLogin() {
        // Proxy intent type 3 opens the log in; a RESULT_OK return finishes the splash.
        val intent: Intent = ScreenTimeManager.createProxyIntent(activity, 3)
        activity.startActivityForResult(intent, requestLogin)
    }

    fun hideText() {
        // Forcing alpha to 0 after the animation hides the text even if the animation has not yet
        // taken effect.
        textLayout?.let {
            DialogHelper.animateOut(it, 0)
        }
        textLayout?.alpha = 0f // todo: translate y 50

        // Verification is asynchronous and reports back through onVerified, onVerifyStarted, onError
        // or onUpdateRequired.
        presenter?.requestVerify()
    }

    /**
     * Wraps each case-sensitive occurrence of the terms and privacy strings inside the agreement
     * text in an anchor to its link. For example, if the agreement contains the terms string once,
     * that one span becomes <a href="link">terms</a>. A string that does not appear gets no link.
     */
    fun setupFooterText() {

        val tos = getString(R.string.terms_of_service)
        val pp = getString(R.string.privacy_policy)

        val tosU = getString(R.string.terms_of_service_link)
        val ppU = getString(R.string.privacy_policy_link)

        var spanned : Spanned?
        var value = getString(R.string.agreement)

        value = value.replace(tos, "<a href=\"" + tosU + "\">" + tos + "</a>", false)
        value = value.replace(pp, "<a href=\"" + ppU + "\">" + pp + "</a>", false)

        // The one-argument fromHtml is deprecated from API 24, and legacy mode parses the same
        // way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY)
        } else {
            spanned = Html.fromHtml(value)
        }

        // Without LinkMovementMethod the anchors would render but not respond to taps.
        footerText?.movementMethod = LinkMovementMethod.getInstance()
        DialogHelper.styleLinks(spanned as Spannable)
        footerText?.text = spanned
    }

    /**
     * The text animates in over 1000 ms, and showContent is posted after the same 1000 ms, so the
     * footer fades in as the text settles.
     */
    fun showText() {
        textLayout?.visibility = View.VISIBLE
        textLayout?.let {
            DialogHelper.animateIn(it, 1000)
        }
        handler.postDelayed( {
            showContent()
        }, 1000)
    }

    fun openSignup() {

        // Proxy intent type 5 opens sign-up, tracked separately from the log in by request code.
        val intent: Intent = ScreenTimeManager.createProxyIntent(activity, 5)
        activity.startActivityForResult(intent, requestSignup)
    }

    /**
     * Show content without animations
     */
    fun showWithoutAnimation() {
        // No verification is requested on this path, so the verifier callbacks and
        // decideNextScreen never run from it.
        logoView?.stop()
        footerLayout?.visibility = View.VISIBLE
        textLayout?.visibility = View.VISIBLE
        textLayout?.alpha = 1.0f // todo: translate y 0
    }

    override fun onVerified() {
        logoView?.stop()
        // Verification finished successfully, so the normal next-screen choice follows.
        decideNextScreen()
    }

    override fun onVerifyStarted() {
        logoView?.startLogoAnimation()
    }

    /**
     * Only the two stored buttons are acted on, and any other view is ignored.
     */
    override fun onClick(view: View?) {
        if (view == loginButton) {
            openLogin()
        } else if (view == signupButton) {
            openSignup()
        }
    }

    override fun onError(error: String) {
        logoView?.stop()
        // decideNextScreen runs from the alert's callback, so an error still leads on to the next
        // screen.
        DialogHelper.showAlert(activity, "Error", error) {
            decideNextScreen()
        }
    }

    override fun onUpdateRequired() {
        logoView?.stop()

        // todo show dialog
        decideNextScreen()
    }

    // Delayed steps still pending (verification, showing the text) would run on a finished screen.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Only RESULT_OK finishes the splash. A cancelled log in or sign-up leaves it open so the user
     * can choose again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    requestLogin -> {
                        activity.finish()
                    }
                    requestSignup -> {
                        activity.finish()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= 11) {
            // layout will extend into the status bar area
            val window = activity.window
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity.window

            // let the window draw the system bar backgrounds:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // finally change the color
            window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimary)
        }

        // A missing extra defaults to true, which selects the animated, verifying path.
        shouldLoad = activity.intent.getBooleanExtra(getString(R.string.key_load), true)

        activity.setContentView(R.layout.controller_splash)

        // The nullable casts mean a missing view becomes null, and every later call on it is
        // skipped through ?.
        logoView = activity.findViewById(R.id.logoView) as LogoView?

        loginButton = activity.findViewById(R.id.buttonRegister) as Button?
        signupButton = activity.findViewById(R.id.buttonSignup) as Button?

        loginButton?.setOnClickListener(this)
        signupButton?.setOnClickListener(this)

        footerLayout = activity.findViewById(R.id.layoutFooter) as LinearLayout?
        textLayout = activity.findViewById(R.id.layoutText) as LinearLayout?
        footerText = activity.findViewById(R.id.textFooter) as TextView?

        setupFooterText()

        // Must exist before the hideText posted below runs, since hideText calls requestVerify on
        // it.
        presenter = DeviceVerifier(activity, this)

        val intent = activity.intent
        // A true result means ScreenTimeManager took over the launch intent, so the splash skips
        // its animation and verification.
        val handled = ScreenTimeManager.handleIntent(activity, intent)

        if (!handled) {
            if (shouldLoad) {
                // INVISIBLE keeps the footer's space while GONE collapses the text. showText and
                // showContent make both visible again.
                footerLayout?.visibility = View.INVISIBLE
                textLayout?.visibility = View.GONE

                // Verification starts 2000 ms after creation. A verified, non-first run then shows
                // the text 2000 ms later and the footer 1000 ms after that.
                handler.postDelayed( {
                    hideText()
                }, 2000)

            } else {
                showWithoutAnimation()
            }

        } else {
            // intent handled, show screen without animation
            showWithoutAnimation()
        }
    }
}
