/*
 * Holds process-wide session state as a singleton and routes navigation through one host activity
 * and one host fragment by integer type codes. createProxyIntent puts a type under key_proxy, and
 * getActivityDelegate and delegateFor read it back to build the matching controller or screen; a
 * code missing from their tables gives null. Selectors and setters reuse the type 8 controller,
 * with extras naming the list type, data and setter. buildAuthHeaders reads session and
 * currentAccount, which updateAccount and clearSession change; clearSession also empties the
 * account list and stops the socket.
 */
package app.session

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.account.controller.AccountController
import app.account.controller.AccountPermissionsController
import app.account.controller.AccountPlansController
import app.account.model.Account
import app.account.ui.AccountUserController
import app.account.ui.AccountUsersController
import app.core.NetworkConfig
import app.action.holder.ActionListController
import app.action.holder.PlaylistActionEditController
import app.action.holder.ScheduleEditController
import app.activate.controller.ActivateController
import app.catalog.model.AppInfo
import app.content.edit.ControllerContentsEditor
import app.content.edit.ControllerContentsViewer
import app.controller.password.PasswordController
import app.controller.selector.ControllerSelector
import app.dashboard.stats.DashboardData
import app.dashboard.viewer.ViewerDashboardFragment
import app.drawer.ViewerDrawerFragment
import app.device.status.DeviceStatus
import app.forgot.ForgotController
import app.licence.controller.LicencePurchaseController
import app.licence.controller.LicenceScreensController
import app.login.api.UserInfo
import app.login.view.ControllerLogin
import app.login.view.InvitationController
import app.permission.PermissionManager
import app.plugin.edit.ControllerPluginsEditor
import app.plugin.settings.ControllerPluginsSettings
import app.profile.controller.ControllerProfile
import app.schedule.model.ScheduleItem
import app.schedule.model2.Schedule
import app.schedule.view.ScheduleEditFragment
import app.screen.controller.ScreenControlController
import app.screen.controller.ScreenReplaceController
import app.screen.controller.ScreenScannerController
import app.screen.controller.ScreensInputController
import app.screens.detail.ScreenDetailFragment
import app.screens.detail.ScreenListFragment
import app.screentime.model.MediaItem
import app.ui.signup.SignupController
import app.splash.controller.ControllerSplash
import app.splash.controller.HelpController
import app.ui.fragments.BaseActivityDelegate
import app.ui.fragments.FragmentDelegate
import app.ui.proxy.ProxyFragment
import app.ui.resetpassword.ControllerReset
import app.ui.about.ViewerAboutFragment
import app.ui.row.ViewerSettingsFragment
import app.ui.viewer.ViewerPlan
import app.ui.viewer.ViewerStart
import app.viewer.shop.ViewerShop
import cloud.calderio.contents.viewer.ViewerContents
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.activities.ActivityBase
import cloud.calderio.manager.android.activities.ActivityMain
import cloud.calderio.manager.android.modules.plugins.listing.ViewerPlugins
import cloud.calderio.manager.android.modules.schedules.view.ViewerSchedules
import playlist.model.Playlist
import playlist.ui.PlaylistEditFragment
import playlist.ui.PlaylistsFragment
import java.util.Locale

/**
 * The app's session: the device credential from verification, the logged-in user and its accounts, and the
 * navigation between the screens, each under its activity type (hosted by ActivityBase) or fragment type
 * (hosted by ProxyFragment).
 */
object ScreenTimeManager {

    const val appName = "Signage Manager"
    const val appProvider = "cloud.calderio.manager.android.provider"
    /**
     * handleIntent returns false for any link whose scheme differs from this one.
     */
    const val deepLinkScheme = "calderio"

    /** The device user that verification gives; empty until the device is verified. */
    var username: String = ""
    /**
     * Null before log in and after clearSession; its token is the Authorization header of
     * logged-in calls, sent as an empty value while it is null.
     */
    var session: UserInfo? = null
    /**
     * updateAccount replaces the entry with a matching hash instead of adding a second one.
     */
    val accounts: MutableList<Account> = mutableListOf()
    /**
     * Its hash is the Account header; openDefaultScreen needs it as well as a session to skip the
     * log in.
     */
    var currentAccount: Account? = null
    var dashboardData: DashboardData? = null

    /** The key and e-mail of an invitation link. */
    var inviteKey: String? = ""
    var inviteEmail: String? = ""

    /**
     * Computed once on first use: the country name of each ISO code in the device's default
     * locale, sorted by plain string comparison rather than by locale collation.
     */
    val countries: List<Any> by lazy {
        Locale.getISOCountries().map { Locale("", it).displayCountry }.sorted()
    }

    /** The controller for the activity's type; an intent without one opens the splash. */
    fun getActivityDelegate(activity: AppCompatActivity): BaseActivityDelegate? {
        // A missing extra reads as 0, the splash. Each controller is built only by its number
        // here, so a new screen needs both an entry here and callers that pass its code.
        return when (activity.intent.getIntExtra(activity.getString(R.string.key_proxy), 0)) {
            0 -> ControllerSplash(activity)
            3 -> ControllerLogin(activity)
            4 -> ForgotController(activity)
            5 -> SignupController(activity)
            6 -> HelpController(activity)
            7 -> InvitationController(activity)
            8 -> ControllerSelector(activity)
            9 -> AccountPlansController(activity)
            11 -> PasswordController(activity)
            12 -> ControllerProfile(activity)
            13 -> ActivateController(activity)
            14 -> ControllerReset(activity)
            31 -> ControllerContentsViewer(activity)
            32 -> ControllerContentsEditor(activity)
            41 -> ControllerPluginsSettings(activity)
            43 -> ControllerPluginsEditor(activity)
            50 -> ActionListController(activity)
            51 -> PlaylistActionEditController(activity)
            52 -> ScheduleEditController(activity)
            60 -> ScreensInputController(activity)
            61 -> ScreenScannerController(activity)
            62 -> ScreenControlController(activity)
            63 -> ScreenReplaceController(activity)
            70 -> AccountController(activity)
            71 -> AccountUsersController(activity)
            72 -> AccountUserController(activity)
            73 -> AccountPermissionsController(activity)
            75 -> LicencePurchaseController(activity)
            76 -> LicenceScreensController(activity)
            else -> null
        }
    }

    /** The screen for the fragment's type. */
    fun delegateFor(fragment: ProxyFragment): FragmentDelegate? {
        // Missing arguments give null and a missing key gives 0, and neither matches, so both
        // return null. These numbers are separate from the activity table: 3 is ViewerStart here
        // but the log in there.
        return when (fragment.arguments?.getInt(fragment.requireContext().getString(R.string.key_proxy), 0)) {
            1 -> ViewerDrawerFragment(fragment)
            2 -> ViewerPlan(fragment)
            3 -> ViewerStart(fragment)
            10 -> ViewerDashboardFragment(fragment)
            20 -> ScreenListFragment(fragment)
            21 -> ScreenDetailFragment(fragment)
            30 -> ViewerContents(fragment)
            40 -> ViewerPlugins(fragment)
            50 -> PlaylistsFragment(fragment)
            51 -> PlaylistEditFragment(fragment)
            60 -> ViewerSchedules(fragment)
            61 -> ScheduleEditFragment(fragment)
            100 -> ViewerShop(fragment)
            101 -> ViewerSettingsFragment(fragment)
            102 -> ViewerAboutFragment(fragment)
            else -> null
        }
    }

    fun createProxyIntent(context: Context, type: Int): Intent {
        // The single ActivityBase class hosts every activity type; only this extra tells them
        // apart.
        return Intent(context, ActivityBase::class.java).putExtra(context.getString(R.string.key_proxy), type)
    }

    fun openProxy(activity: Activity, type: Int) {
        activity.startActivity(createProxyIntent(activity, type))
    }

    fun startIntent(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
    }

    fun openMainActivity(activity: Activity) {
        // NEW_TASK with CLEAR_TASK removes every activity already in the task, so going back from
        // the main screen does not return to the log in or the splash.
        activity.startActivity(Intent(activity, ActivityMain::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /** The main screen once logged in with an account, else the log in. */
    fun openDefaultScreen(activity: Activity) {
        // Both are needed: a logged-in user with no account chosen still gets type 3, the log in.
        if (session != null && currentAccount != null) openMainActivity(activity) else openProxy(activity, 3)
    }

    fun logoutAndOpenLogin(activity: Activity) {
        // The session is cleared before the log in starts, so the new screen finds no session or
        // account.
        clearSession(activity)
        openProxy(activity, 3)
    }

    /** The help pages; after them the splash shows at once, unless the help only returns. */
    fun openHelp(activity: Activity, returnOnly: Boolean) {
        // HelpController reads key_return to decide whether to start the splash at the end.
        activity.startActivity(createProxyIntent(activity, 6).putExtra(activity.getString(R.string.key_return), returnOnly))
    }

    /**
     * Handles the app's links: <scheme>://activate or reset?key=..&username=.. open their screens;
     * <scheme>://invite?key=..&email=.. keeps the invitation for the log in. Other intents give false.
     */
    fun handleIntent(activity: Activity, intent: Intent?): Boolean {
        // A null intent, or one without data, is not a link.
        val uri: Uri = intent?.data ?: return false
        if (uri.scheme != deepLinkScheme) return false
        // A missing key becomes an empty string instead of rejecting the link.
        val key = uri.getQueryParameter("key") ?: ""
        // Only activate, reset and invite are handled; for example,
        // <scheme>://reset?key=k&username=u opens type 14 with key k and username u.
        when (uri.host) {
            "activate", "reset" -> activity.startActivity(createProxyIntent(activity, if (uri.host == "activate") 13 else 14)
                .putExtra(activity.getString(R.string.key_key), key)
                .putExtra(activity.getString(R.string.key_username), uri.getQueryParameter("username") ?: ""))
            "invite" -> {
                // An invite opens no screen; it only stores the key and e-mail for the log in and
                // still returns true.
                inviteKey = key
                inviteEmail = uri.getQueryParameter("email") ?: ""
            }
            else -> return false
        }
        return true
    }

    private fun startSelector(activity: Activity, type: Int, data: Bundle?, selector: String?, multiple: Boolean, request: Int) {
        // Every selector is the type 8 controller: type picks the list, and the selector, multiple
        // flag and data bundle are passed along as given.
        val intent = createProxyIntent(activity, 8)
            .putExtra(activity.getString(R.string.key_proxy_type), type)
            .putExtra(activity.getString(R.string.key_proxy_selector), selector)
            .putExtra(activity.getString(R.string.key_proxy_multiple), multiple)
            .putExtra(activity.getString(R.string.key_proxy_data), data)
        // The pick returns to the caller's onActivityResult under its request code.
        activity.startActivityForResult(intent, request)
    }

    /** Picks a content. */
    fun startContentSelector(activity: Activity, selector: String, request: Int) = startSelector(activity, 30, null, selector, false, request)

    /** Picks a plugin; the selector filters the list (e.g. the installed ones). */
    fun startPluginSelector(activity: Activity, selector: String, request: Int) = startSelector(activity, 40, null, selector, false, request)

    /** Picks a playlist. */
    fun startPlaylistSelector(activity: Activity, request: Int) = startSelector(activity, 50, null, null, false, request)

    /** Picks a schedule. */
    fun startScheduleSelector(activity: Activity, request: Int) = startSelector(activity, 60, null, null, false, request)

    /** Picks several screens, the given ones selected. */
    fun startMultipleSelection(activity: Activity, screens: List<DeviceStatus>, request: Int) {
        // The screens go as one JSON string inside the data bundle, under the same key_proxy_data
        // key that holds the bundle itself.
        val data = Bundle()
        data.putString(activity.getString(R.string.key_proxy_data), DeviceStatus.toJsonString(activity, screens))
        startSelector(activity, 20, data, null, true, request)
    }

    /** Picks a plan, the current one marked. */
    fun startPlanSelector(activity: Activity, current: Int, request: Int) {
        // Plans use their own type 9 controller, not the type 8 selector.
        activity.startActivityForResult(createProxyIntent(activity, 9).putExtra(activity.getString(R.string.key_current), current), request)
    }

    /**
     * Types other than these five give null; startSetter then sends an empty bundle, and
     * openChildEditor sends a null extra.
     */
    private fun bundleOf(activity: Activity, item: Any): Bundle? = when (item) {
        is MediaItem -> item.toBundle(activity)
        is AppInfo -> item.toBundle(activity)
        is ScheduleItem -> item.toBundle(activity)
        is Playlist -> item.toBundle(activity)
        is Schedule -> item.toBundle(activity)
        else -> null
    }

    /** Opens the list of the given type, where a pick sets the item (named by the setter key) there. */
    private fun startSetter(activity: Activity, type: Int, item: Any, setter: String, limit: Int) {
        // An item of another type still opens the list, with only the setter key in its data.
        val data = bundleOf(activity, item) ?: Bundle()
        data.putString(activity.getString(R.string.key_proxy_setter), setter)
        // Request code 0; multiple is set only when limit exceeds 1, so limit 1 picks one target
        // and limit 3 allows several.
        startSelector(activity, type, data, null, limit > 1, 0)
    }

    /** Sets the item on screens. */
    fun startSetOnScreens(activity: Activity, item: Any, setter: String, limit: Int) = startSetter(activity, 20, item, setter, limit)

    /** Adds the item to a playlist. */
    fun startAddToPlaylist(activity: Activity, item: Any, setter: String, limit: Int) = startSetter(activity, 50, item, setter, limit)

    /** Adds the item to a schedule. */
    fun startAddToSchedule(activity: Activity, item: Any, setter: String, limit: Int) = startSetter(activity, 60, item, setter, limit)

    /** Opens the editor of an entry of a playlist or a schedule. */
    fun openChildEditor(activity: Activity, item: Any, parent: Any) {
        // Any parent that is not a Playlist, not only a Schedule, opens the schedule entry editor,
        // type 52.
        val intent = createProxyIntent(activity, if (parent is Playlist) 51 else 52)
            .putExtra(activity.getString(R.string.key_item), bundleOf(activity, item))
            .putExtra(activity.getString(R.string.key_parent), bundleOf(activity, parent))
        activity.startActivity(intent)
    }

    /**
     * Reads the network configuration's token, not the session's token that buildAuthHeaders
     * sends.
     */
    fun getSessionToken(): String = NetworkConfig.sessionToken

    /** The Authorization value of the calls made before log in: the device's token. */
    fun buildDeviceAuthorization(context: Context): String = NetworkConfig.sessionToken

    /** The headers of a logged-in call: the session's token and the current account. */
    fun buildAuthHeaders(context: Context): MutableMap<String, String> {
        // A missing session or account gives an empty value instead of dropping the header; a new
        // map is built on each call.
        return mutableMapOf("Authorization" to (session?.token ?: ""), "Account" to (currentAccount?.hash ?: ""))
    }

    fun setAccountCredentials(account: Account?) {
        // Sets only the current account; unlike updateAccount, it does not touch the list or
        // reload permissions.
        currentAccount = account
    }

    /** Keeps the server's copy of an account and makes it the current one. */
    fun updateAccount(activity: Activity, account: Account) {
        // With accounts [A, B], an update of B replaces index 1 in place and an unknown hash is
        // appended; permissions are then reloaded from the new copy, so checks follow the current
        // account.
        val index = accounts.indexOfFirst { it.hash == account.hash }
        if (index >= 0) accounts[index] = account else accounts.add(account)
        currentAccount = account
        PermissionManager.load(activity, account.permissions)
    }

    fun clearSession(context: Context) {
        // username and the invitation fields are kept; only the logged-in state, the cached
        // dashboard and the socket are reset.
        session = null
        accounts.clear()
        currentAccount = null
        dashboardData = null
        ScreenTimeSocket.stop()
    }
}
