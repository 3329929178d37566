/*
 * Hosts the activity's main screen: a drawer with a left panel fragment and a content area where
 * one section fragment at a time is swapped in. Each section's ProxyFragment is created on its
 * first request and cached in a field, so later navigation reuses it. showContent records the
 * shown one in currentFragment, which is then given back presses and activity results. Navigation
 * is driven by EventMessage events delivered on the main thread, so the controller registers in
 * onCreate and unregisters in onDestroy. A reset shows the dashboard, releases the shared
 * presenters of the section screens and drops the cached proxies so they are built anew.
 */
package app.controller.selector

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import app.ui.base.BaseController
import app.core.EventMessage
import app.screens.detail.ScreenListFragment
import app.session.UserPrefs
import cloud.calderio.contents.viewer.ViewerContents
import cloud.calderio.manager.android.modules.plugins.listing.ViewerPlugins
import cloud.calderio.manager.android.modules.schedules.view.ViewerSchedules
import playlist.ui.PlaylistsFragment
import app.ui.fragments.BackHandlingFragment
import app.ui.proxy.ProxyFragment
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainController(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener {

    companion object {
        private val TAG = MainController::class.java.getSimpleName()
    }

    /**
     * drawerLayout and leftPanel are looked up in onCreate; they are null before then, and every
     * method that uses them checks for null first.
     */
    var drawerLayout: DrawerLayout? = null
    var leftPanel: FrameLayout? = null
    /**
     * The last proxy passed to showContent; onBackPressed and onActivityResult forward to it, and
     * it stays null until the first section is shown.
     */
    var currentFragment: BackHandlingFragment? = null


    val isDrawerEnabled: Boolean
        get() = true

    /**
     * Created by setupLeftFragment and placed in R.id.layoutLeft; openDrawer resets its view's
     * alpha.
     */
    private var leftFragment: ProxyFragment? = null

    /**
     * Each cache is null until its show method first runs, and again after clearFragments, which
     * leaves dashboardFragment alone.
     */
    private var dashboardFragment: ProxyFragment? = null
    private var screensFragment: ProxyFragment? = null
    private var contentsFragment: ProxyFragment? = null
    private var pluginsFragment: ProxyFragment? = null
    private var playlistsFragment: ProxyFragment? = null
    private var schedulesFragment: ProxyFragment? = null
    private var shopFragment: ProxyFragment? = null
    private var settingsFragment: ProxyFragment? = null
    private var aboutFragment: ProxyFragment? = null

    override fun onDestroy() {
        super.onDestroy()
        EventMessage.unregister(this)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onClick(view: View) {
    }

    /**
     * Both resetNavigation and resetAll do exactly what resetToDashboard does; events 401 and 402
     * reach them.
     */
    fun resetNavigation() {
        resetToDashboard()
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the controller, so the delayed
     * drawer close runs on that thread.
     */
    private val handler = Handler()

    private fun closeDrawerDelayed() {
        handler.postDelayed({
            // The null check runs when the runnable fires 250 ms later, not when it is posted, so
            // views cleared in between are skipped.
            if (leftPanel != null && drawerLayout != null) {
                drawerLayout!!.closeDrawer(leftPanel!!)
            }
        }, 250L)
    }

    private fun showAbout() {
        if (aboutFragment == null) {
            // The first call builds the proxy with 102 and caches it; later calls reuse that
            // instance until clearFragments drops it.
            aboutFragment = ProxyFragment.newInstance(activity, 102, null)
        }
        showContent(aboutFragment!!)
    }

    fun showContents() {
        if (contentsFragment == null) {
            contentsFragment = ProxyFragment.newInstance(activity, 30, null)
        }
        showContent(contentsFragment!!)
    }

    fun showDashboard() {
        if (dashboardFragment == null) {
            dashboardFragment = ProxyFragment.newInstance(activity, 10, null)
        }
        showContent(dashboardFragment!!)
    }

    private fun openDrawer() {
        if (leftPanel != null) {
            // Alpha is forced to 1 on the panel and on the left fragment's view before opening, so
            // both are fully opaque whatever alpha they had before.
            leftPanel!!.alpha = 1f
            if (drawerLayout != null) {
                drawerLayout!!.openDrawer(leftPanel!!)
            }
        }
        if (leftFragment != null) {
            if (leftFragment!!.view != null) {
                leftFragment!!.view!!.alpha = 1f
            }
        }
    }

    fun showPlaylists() {
        if (playlistsFragment == null) {
            playlistsFragment = ProxyFragment.newInstance(activity, 50, null)
        }
        showContent(playlistsFragment!!)
    }

    fun showPlugins() {
        if (pluginsFragment == null) {
            pluginsFragment = ProxyFragment.newInstance(activity, 40, null)
        }
        showContent(pluginsFragment!!)
    }

    fun showSchedules() {
        if (schedulesFragment == null) {
            schedulesFragment = ProxyFragment.newInstance(activity, 60, null)
        }
        showContent(schedulesFragment!!)
    }

    fun showScreens() {
        if (screensFragment == null) {
            screensFragment = ProxyFragment.newInstance(activity, 20, null)
        }
        showContent(screensFragment!!)
    }

    private fun showSettings() {
        if (settingsFragment == null) {
            settingsFragment = ProxyFragment.newInstance(activity, 101, null)
        }
        showContent(settingsFragment!!)
    }

    fun showShop() {
        if (shopFragment == null) {
            shopFragment = ProxyFragment.newInstance(activity, 100, null)
        }
        showContent(shopFragment!!)
    }

    /**
     * The numbers are the same ones MenuAdapter gives its DrawerItems; 8 (account) and 9 (profile)
     * have no branch here, so they, like any unknown number, show the dashboard.
     */
    private fun showSection(section: Int) {
        when (section) {
            1 -> showDashboard()
            2 -> showScreens()
            3 -> showContents()
            4 -> showPlugins()
            5 -> showPlaylists()
            6 -> showSchedules()
            7 -> showShop()
            10 -> showSettings()
            11 -> showAbout()
            else -> showDashboard()
        }
    }

    fun resetAll() {
        resetToDashboard()
    }

    /**
     * dashboardFragment is not cleared, so the proxy that resetToDashboard has just shown stays
     * cached and currentFragment keeps pointing at it.
     */
    private fun clearFragments() {
        screensFragment = null
        contentsFragment = null
        playlistsFragment = null
        pluginsFragment = null
        schedulesFragment = null
        shopFragment = null
        settingsFragment = null
        aboutFragment = null
    }

    private fun clearSessions() {
        // The dropped presenters stop receiving events
        ViewerContents.sharedPresenter?.release()
        ScreenListFragment.sharedPresenter?.release()
        PlaylistsFragment.sharedPresenter?.release()
        ViewerSchedules.sharedPresenter?.release()
        ViewerPlugins.sharedPresenter?.release()
        ViewerPlugins.sharedSelectPresenter?.release()
        // References are nulled only after all releases; the safe-call skips release for a
        // presenter that is already null.
        ViewerContents.sharedPresenter = null
        ScreenListFragment.sharedPresenter = null
        PlaylistsFragment.sharedPresenter = null
        ViewerSchedules.sharedPresenter = null
        ViewerPlugins.sharedPresenter = null
        ViewerPlugins.sharedSelectPresenter = null
    }

    fun setupLeftFragment() {
        // Each call builds a new proxy and replaces whatever fragment R.id.layoutLeft holds.
        leftFragment = ProxyFragment.newInstance(activity, 1, null)
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.layoutLeft, leftFragment!!)
        transaction.commit()
    }

    fun showContent(frag: ProxyFragment) {
        currentFragment = frag
        // replace removes whatever fragment is in R.id.layoutContent; commit schedules the
        // transaction rather than running it at once.
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.layoutContent, frag)
        transaction.commit()
    }

    fun resetToDashboard() {
        // The dashboard is shown before presenters are released and caches dropped, so the reset
        // never leaves the content area empty.
        showDashboard()
        clearSessions()
        clearFragments()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage?) {
        // A null event is ignored, as are codes with no branch below. For 302 the payload is read
        // as the section number, for example 5 opens playlists.
        if (event == null) {
            return
        }
        when (event.code) {
            300 -> openDrawer()
            301 -> closeDrawerDelayed()
            302 -> showSection(event.payload as Int)
            401 -> resetNavigation()
            402 -> resetAll()
            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the content fragment gets the result; the left fragment is not called here.
        if (currentFragment != null) {
            currentFragment!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed(): Boolean {
        if (currentFragment != null) {
            if (currentFragment!!.handleBackPressed()) {
                return true
            }
        }

        // When the current fragment does not consume the press, the user is asked to confirm, and
        // the activity finishes only on a positive answer.
        DialogHelper.showConfirm(activity,
                getString(R.string.exit),
                getString(R.string.are_you_sure_close)) { confirmed ->
            if (confirmed) {
                activity.finish()
            }
        }
        // true is returned on both paths, so the caller treats every back press as handled even if
        // the dialog is dismissed.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls and before setupLeftFragment, which
        // need R.id.layoutDrawer, R.id.layoutLeft and R.id.layoutContent.
        activity.setContentView(R.layout.controller_main)
        drawerLayout = activity.findViewById(R.id.layoutDrawer)
        leftPanel = activity.findViewById(R.id.layoutLeft)

        setupLeftFragment()

        // When the last-tab preference is on, the stored index goes through showSection; a stored
        // 6 reopens schedules, while 8 or 9 lands on the dashboard.
        if (UserPrefs.getTabLast(activity)) {
            showSection(UserPrefs.getTabIndex(activity))
        } else {
            showDashboard()
        }

        isDrawerEnabled

        // Registration comes last, so no event arrives before the views and fragments above are in
        // place.
        EventMessage.register(this)
    }
}
