/*
 * Shows one media item from the launching intent's extras full screen as an image, a video or a
 * web page, with overlay controls and a menu of item actions. onCreate reads the item and its
 * menu, binds the views, creates the player, and then runs one loader chosen by the item type.
 * Each loader hides the other two surfaces. The player listener and the pause and resume helpers
 * share the flags ready, paused and resumePosition. togglePlayback does nothing until STATE_READY
 * sets ready. All control visibility goes through applyControlsVisible, which drops pending
 * handler posts before showControlsAndHideLater schedules a fresh five-second hide. onPause
 * records whether playback was requested, onResume resumes it, and onDestroy clears the surfaces,
 * releases the player and cancels the delete request.
 */
package app.content.edit

import app.core.EventMessage
import app.core.NetworkConfig
import app.util2.AppUtils
import app.session.ScreenTimeManager
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.content.api.ContentService
import app.screentime.model.MediaItem
import app.content.presenter.ContentPresenter
import app.ui.base.AccountUserAction
import app.ui.base.BaseController
import app.ui.base.ContentMenuItem
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.util2.DialogHelper
import cloud.calderio.library.android.views.LogoView
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.FABView
import cloud.calderio.manager.android.controls.TitleBar
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.squareup.picasso.Callback
import okhttp3.ResponseBody
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * One object takes click, title bar, FAB, touch and Picasso callbacks, so every event lands on the
 * same shared fields. The Callback methods onSuccess and onError report the image load that
 * loadImageContent starts.
 */
class ControllerContentsViewer(activity: AppCompatActivity): BaseController(activity),
    View.OnClickListener, TitleBar.TitleBarListener, FABView.FABListener,
    View.OnTouchListener, Callback {

    companion object {
        private val TAG = ControllerContentsViewer::class.java.simpleName
    }

    //region Components

    private var resumePlayback = false
    /**
     * Holds the pending delete request so onDestroy can cancel it.
     */
    private var contentCall: ApiRequest<ResponseBody>? = null
    /**
     * Kept so releasePlayer removes the same listener instance that initPlayer added.
     */
    private var playerListener:Player.EventListener? = null

    private var titleBar: TitleBar? = null
    /**
     * Receives every touch on the viewer. onTouch forwards events from here to the web view when
     * that view is showing.
     */
    private var touchLayout: FrameLayout? = null
    private var overlayLayout: FrameLayout? = null
    private var infoLayout: LinearLayout? = null

    private var imageView: ImageView? = null
    private var webView: WebView? = null
    private var playerView: PlayerView? = null
    private var player: SimpleExoPlayer? = null
    private var logoView: LogoView? = null
    private var fabView: FABView? = null

    private var titleText: TextView? = null
    private var descText: TextView? = null
    private var moreButton: ImageButton? = null
    private var playButton: ImageButton? = null
    private var progressBar: ProgressBar? = null

    private var item: MediaItem? = null
    /**
     * ready is true only between STATE_READY and the next stopPlayer. paused is set by
     * pausePlayback and STATE_ENDED. resumePosition of -1 means there is no stored position, and
     * resumePlayer then skips the seek.
     */
    private var paused = false
    private var ready = false
    private var resumePosition = -1L
    private var progressTimer: Timer? = null

    /**
     * Previous touch action, used to detect a tap as ACTION_UP directly after ACTION_DOWN. It
     * starts at 0, the value of ACTION_DOWN, so the first UP counts as a tap.
     */
    private var lastAction: Int? = 0
    /**
     * Handler() binds to the looper of the thread that builds the controller. Timer ticks and the
     * auto-hide post here so their view updates run on that thread.
     */
    private val handler = Handler()
    /**
     * Stays empty until onCreate fills it. While it is empty, applyControlsVisible keeps
     * moreButton hidden.
     */
    private var menuItems: List<ContentMenuItem> = ArrayList()

    //endregion

    override fun onDestroy() {
        super.onDestroy()
        // Hides and empties every surface before release. player.stop runs inside stopPlayer while
        // the instance still exists, and releasePlayer then frees it.
        clearImage()
        clearWebView()
        stopPlayer()
        releasePlayer()

        // Cancels any delete request still pending and drops the reference.
        contentCall?.cancel()
        contentCall = null
    }

    override fun onPause() {
        super.onPause()
        // playWhenReady must be read before pausePlayback sets it to false; otherwise
        // resumePlayback would always be false. With no player it defaults to false.
        resumePlayback = player?.playWhenReady ?: false
        pausePlayback()
    }

    override fun onResume() {
        super.onResume()
        if(resumePlayback) {
            // Acts only if the video surface is visible and the player is both paused and ready,
            // so non-video items ignore this call.
            resumePlayer()
        }
    }

    //region Events

    override fun onClick(view: View?) {
        when(view) {
            // When the menu is open, it collapses and the controls get the timed hide. When it is
            // closed, applyControlsVisible(true) cancels any pending hide, so the controls stay up
            // while the items show. isOpen is read before the toggle, so both checks see the same
            // state.
            moreButton -> {
                // Show menu items
                if(fabView?.isOpen == true) {
                    showControlsAndHideLater()
                } else {
                    applyControlsVisible(true)
                }

                if (fabView?.isOpen == true) fabView?.collapse() else fabView?.showItems(menuItems)
            }
            playButton -> {
                togglePlayback()
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // Exit from viewer
        close()
        return false
    }

    override fun onLeftClick() {
        close()
    }

    override fun onOptionClick() {

    }

    /**
     * Failure of the Picasso load. It stops the loading logo and shows a toast; the controls stay
     * as they were.
     */
    override fun onError(e: Exception?) {
        // Picasso callback
        logoView?.stop()
        DialogHelper.showToast(activity, "Unable to load image!")
    }

    /**
     * The image loaded, so the loading logo stops and the controls show, then hide after the
     * delay.
     */
    override fun onSuccess() {
        // Picasso callback
        logoView?.stop()
        showControlsAndHideLater()
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // If user taps the screen,
        // show controls
        // else hide controls

        // Check action for toggle controls
        var returnVal = false
        var doAction = false
        val action = lastAction
        if (event != null) {
            val isTapped = event.action == MotionEvent.ACTION_UP
            // For example, DOWN then UP gives doAction true. DOWN, MOVE, UP gives false, because
            // lastAction is MOVE when UP arrives, so drags and scrolls never toggle the controls.
            doAction = isTapped && action != null && action == MotionEvent.ACTION_DOWN
        }

        // Set action/view for toggle controls
        if (view == touchLayout) {
            // Returning true for touchLayout consumes the gesture, so this listener keeps
            // receiving its later events.
            returnVal = true
            if (webView != null && webView?.visibility == View.VISIBLE) {
                // The web page gets every raw event so it can still scroll and follow links. A tap
                // here only shows the controls and never hides them.
                webView?.onTouchEvent(event)
                if (doAction) showControlsAndHideLater()
            } else if (doAction) {
                toggleControls()
            }
        }
        // A null event stores null, so the next UP is not counted as a tap.
        lastAction = event?.getAction()

        return returnVal
    }

    //region Helpers

    private fun showControlsAndHideLater() {
        applyControlsVisible(true)
        // 5 * 1000 ms gives a five-second hide delay.
        val delay: Long = 5 * 1000L
        val callback = Runnable {
            applyControlsVisible(false)
        }
        // applyControlsVisible(true) has just removed every earlier post, so only this hide is
        // pending. Each repeated call restarts the five seconds.
        handler.postDelayed(callback, delay)
    }

    private fun loadImageContent() {
        clearWebView()
        stopPlayer()

        //Show image view
        imageView?.visibility = View.VISIBLE
        // An empty URL clears the image and stops the logo without showing any message.
        if (item?.url.isNullOrEmpty()) {
            clearImage()
            logoView?.stop()
        } else {
            logoView?.startLogoAnimation()
            NetworkConfig.imageLoader.load(item?.url).into(imageView, this)
        }
    }

    private fun loadVideoContent() {
        clearWebView()
        clearImage()

        // Reset paused flag and resume position
        // Set playerView visible
        paused = false
        // Clears playback state left by an earlier item. pausePlayback later overwrites
        // resumePosition with the real position.
        resumePosition = 0L
        playerView?.visibility = View.VISIBLE

        // If there is no url, report it
        if (item?.url.isNullOrEmpty()) {
            DialogHelper.showToast(activity, getString(R.string.err_no_video_link))
            logoView?.stop()
            stopProgressTimer()
            return
        }
        logoView?.startLogoAnimation()

        val userAgent = "exoplayer-screentime-manager"
        // Builds an HTTP source for a progressive (single-file) stream. The user agent string is
        // sent with each request.
        val dsFactory = DefaultHttpDataSourceFactory(userAgent)

        // Build mediaSource and mediaLink
        // Prepare view and play immediately
        val uri = Uri.parse(item?.url)
        val factory = ProgressiveMediaSource.Factory(dsFactory)
        val mediaSource = factory.createMediaSource(uri)
        player?.playWhenReady = true
        // playWhenReady is already true, so playback starts by itself. The STATE_READY listener
        // then sets ready and starts the progress timer. The second argument resets the position
        // to the start.
        player?.prepare(mediaSource, true, false)

        // Set playButton right place
        playButton?.setImageResource(R.drawable.ic_pause_circle_outline_48dp)
    }

    private fun loadWebsiteContent() {
        //Show web view
        webView?.visibility = View.VISIBLE
        // Only hides the player and image views, without calling stopPlayer or clearImage as the
        // other loaders do.
        playerView?.visibility = View.GONE
        imageView?.visibility = View.GONE

        // If the URL is empty or there is no network, only a toast appears, and neither the
        // progress bar nor the logo animation starts.
        if (item?.url.isNullOrEmpty()) {
            DialogHelper.showToast(activity, "No website address!")
        } else if (!AppUtils.isNetworkConnected(activity)) {
            DialogHelper.showToast(activity, "No internet connection!")
        } else {
            // The bar is reset to 0 here. onProgressChanged and onPageFinished later move it and
            // hide it.
            progressBar?.visibility = View.VISIBLE
            progressBar?.progress = 0
            webView?.loadUrl(item?.url)
            logoView?.startLogoAnimation()
        }
    }

    override fun onItemSelected(type: AccountUserAction) {
        // Ignore actions without an item
        item?:return

        /// Run actions (Open editors)
        when(type) {
            AccountUserAction.ContentEdit -> activity.apply {
                editContent()
            }
            AccountUserAction.ContentDelete -> {
                confirmDeleteContent()
            }

            // Playlist, schedule and screen actions hand the item to ScreenTimeManager along with
            // the content key string and 0. Any other action type is ignored.
            AccountUserAction.PlaylistAddTo -> ScreenTimeManager.startAddToPlaylist(activity, item!!,
                getString(R.string.key_content), 0)
            AccountUserAction.ScheduleAddTo -> ScreenTimeManager.startAddToSchedule(activity, item!!,
                getString(R.string.key_content), 0)
            AccountUserAction.ScreenSet -> ScreenTimeManager.startSetOnScreens(activity, item!!,
                getString(R.string.key_content), 0)
            else -> {}
        }
    }

    private fun pausePlayback() {
        // For image and web items the player view is hidden, so this returns at once, including
        // when onPause calls it.
        if(playerView?.visibility != View.VISIBLE) return
        try {
            player?.playWhenReady = false
            paused = true
            // Stores the current position for the seek in resumePlayer. For example, pausing at
            // 12000 ms resumes at 12000 ms.
            resumePosition = player?.contentPosition ?: 0L
            playButton?.setImageResource(R.drawable.ic_play_circle_outline_48dp)

            stopProgressTimer()
            // Shows the controls with no hide timer, so they stay visible while playback is
            // paused.
            applyControlsVisible(true)
        } catch (e:Exception) {
            // Player related operation error catch
        }
    }

    private fun releasePlayer() {
        if(player != null) {
            // Removes the listener before release, then nulls the player so a second call skips
            // the block.
            player?.removeListener(playerListener!!)
            player?.release()
            player = null
        }
    }

    private fun confirmDeleteContent() {
        item ?: return
        // Stops silently if the user lacks delete permission on contents.
        if(!PermissionManager.isAllowed(activity, "contents", "delete"))
            return

        // Deleting needs the hash, and the confirm callback relies on it not being null.
        if (item?.hash == null) return
        val title = getString(R.string.delete_content)
        val message = getString(R.string.ask_delete_content)
        // deleteContent runs only when the dialog returns true.
        DialogHelper.showConfirm(activity, title, message) { isOK ->
            if(isOK) deleteContent(item?.hash!!)
        }
    }

    private fun deleteContent(id: String) {
        // Delete selected content
        val service = NetworkConfig.retrofit.create(ContentService::class.java)
        // Authentication headers for the request come from ScreenTimeManager.
        val params = ScreenTimeManager.buildAuthHeaders(activity)
        val call = service.deleteContent(params, id)

        val callback = object : ApiCallback<ResponseBody> {
            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }

            // Shows loading when the request starts. Every path through onError or the success
            // branch hides it again.
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                // A null response is treated as a failure. Its message, or the generic error
                // string, goes to onError, which hides loading and shows a dialog.
                if(request?.response != null) {
                    // Notify others and leave the viewer
                    hideLoading()
                    DialogHelper.showToast(activity, request.message)
                    EventMessage.post(EventMessage(411))
                    // After a successful delete the viewer closes, because the item no longer
                    // exists.
                    close()
                } else {
                    val msg = request?.message ?: getString(R.string.error_occurred)
                    onError(request, msg)
                }
            }
        }

        // Kept in contentCall so onDestroy can cancel it.
        contentCall = ApiRequest<ResponseBody>(activity, call, callback)
        contentCall?.execute()
    }

    private fun togglePlayback() {
        // If ready is true,
        // Set state playing or paused
        if(!ready) return

        // Update playback status method
        if(paused) {
            // paused is true after a user pause or after STATE_ENDED. In the second case
            // resumePosition is 0, so playback starts again from the beginning.
            resumePlayer()
        } else {
            pausePlayback()
        }
    }

    private fun toggleControls() {
        // If title bar visible hide else show
        if(titleBar?.visibility == View.VISIBLE) {
            applyControlsVisible(false)
        } else {
            showControlsAndHideLater()
        }
    }

    private fun setupWebView(){
        /// Initialize web view settings
        webView?.settings?.setAppCacheEnabled(true)
        webView?.settings?.setDatabaseEnabled(true)
        webView?.settings?.setDomStorageEnabled(true)
        webView?.settings?.loadsImagesAutomatically = true

        webView?.settings?.defaultTextEncodingName = getString(R.string.key_utf8)
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = false
        webView?.settings?.allowFileAccess = true

        // LOAD_NO_CACHE makes the page load from the network instead of cache.
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webView?.settings?.useWideViewPort = false

        webView?.settings?.builtInZoomControls = true
        webView?.settings?.displayZoomControls = false
        webView?.settings?.setSupportZoom(true)
        webView?.settings?.pluginState = WebSettings.PluginState.ON
        // An initial scale of 0 leaves the WebView at its default scale.
        webView?.setInitialScale(0)
        webView?.setBackgroundColor(Color.BLACK)

        webView?.isVerticalScrollBarEnabled = true
        webView?.isHorizontalScrollBarEnabled = false
        webView?.isFocusable = true
        webView?.isFocusableInTouchMode = true
        webView?.isSaveEnabled = true

        /// Setup web view clients
        webView?.webViewClient = object : WebViewClient() {
            // A finished page stops the logo, hides the bar and shows the controls on their timer.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                logoView?.stop()
                progressBar?.visibility = View.GONE
                showControlsAndHideLater()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // The resource-error callback can also fire for failed subresources, so the toast
                // may appear while the main page still loads.
                DialogHelper.showToast(activity, activity.getString(R.string.err_unable_to_load_website))
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        webView?.webChromeClient = object : WebChromeClient() {
            // Values below 100 keep the bar visible; for example, 40 shows 40 percent. Reaching
            // 100 hides the bar and stops the logo, even before onPageFinished runs.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar?.progress = newProgress
                if(newProgress < 100) {
                    progressBar?.visibility = View.VISIBLE
                }
                progressBar?.progress = newProgress
                if(newProgress == 100) {
                    progressBar?.visibility = View.GONE
                    logoView?.stop()
                }
            }
        }

        // The cookie setting applies to the shared CookieManager instance, not only to this
        // WebView.
        CookieManager.getInstance()?.setAcceptCookie(true)
    }

    private fun applyControlsVisible(status: Boolean) {
        // Removes every pending post on the handler first, so an earlier scheduled hide cannot
        // undo this change.
        handler.removeCallbacks(null)
        handler.removeCallbacksAndMessages(null)

        // playButton shows only when the video surface is visible, and moreButton only when the
        // menu has items. For example, status true on an image item leaves playButton hidden.
        playButton?.visibility = if(status && playerView?.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        moreButton?.visibility = if(status && menuItems.isNotEmpty()) View.VISIBLE else View.GONE
        infoLayout?.visibility = if(status) View.VISIBLE else View.GONE
        titleBar?.visibility = if(status) View.VISIBLE else View.GONE
        overlayLayout?.visibility = if(status) View.VISIBLE else View.GONE
    }

    private fun clearImage() {
        imageView?.visibility = View.GONE
        // Clearing the bitmap drops the displayed image as well as hiding the view.
        imageView?.setImageBitmap(null)
    }

    private fun stopPlayer() {
        playerView?.visibility = View.GONE
        playButton?.visibility = View.GONE
        // Clearing ready blocks togglePlayback and updateProgress until the next STATE_READY. An
        // exception from player.stop is ignored.
        ready = false
        paused = false
        try{ player?.stop() } catch(ignored: Exception) { }
        stopProgressTimer()
    }

    private fun clearWebView() {
        // Loads the URL from R.string.key_about_blank in place of the current page. A failure here
        // is ignored.
        try{ webView?.loadUrl(getString(R.string.key_about_blank)) } catch(ignored: Exception) { }
        webView?.visibility = View.GONE
        progressBar?.visibility = View.GONE
    }

    //endregion

    //endregion

    //region Player controllers

    private fun resumePlayer() {
        // If the player view is hidden return
        if(playerView?.visibility != View.VISIBLE) return
        // Resumes only when both paused and ready are true. The seek is skipped when
        // resumePosition is -1.
        try {
            if (paused && ready) {
                logoView?.startLogoAnimation()
                player?.playWhenReady = true
                if (resumePosition != -1L) player?.seekTo(resumePosition)
                playButton?.visibility = View.VISIBLE
                playButton?.setImageResource(R.drawable.ic_pause_circle_outline_48dp)
                startProgressTimer()
                showControlsAndHideLater()
            }
        } catch(e:Exception) {
            // Player related operation error catch
        }
        // paused is cleared even when nothing resumed or an exception was caught.
        paused = false
    }

    private fun stopProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null
    }

    private fun startProgressTimer() {
        // Cancels any previous timer first, so only one timer ticks at a time.
        stopProgressTimer()
        progressTimer = Timer()
        val callback = object : TimerTask() {
            override fun run() {
                handler.post {
                    updateProgress()
                }
            }
        }
        // The first tick comes after 500 ms, then one every 500 ms. Each tick runs on the timer's
        // thread and posts updateProgress to the handler.
        progressTimer?.schedule(callback, 500L, 500L)
    }

    private fun updateProgress() {
        // If ready is true update play progress
        // Update progress bar with percentage value
        if(playerView?.visibility != View.VISIBLE) return
        if(!ready) return

        val position: Long = player?.contentPosition ?: 0
        val duration: Long = player?.duration ?: 0
        // Percentage of content played. For example, position 30000 ms and duration 120000 ms give
        // 25.
        val value = (position / duration.toDouble()) * 100
        val progress = value.toInt()
        progressBar?.visibility = View.VISIBLE

        progressBar?.progress = progress
    }

    //endregion

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Extract item
        // Initialize menu items
        item = MediaItem.fromBundle(activity, activity.intent.extras)
        // Without an item and its hash there is nothing to show or act on, so the viewer closes
        // before any layout is set up.
        if(item == null || item?.hash == null) {
            close()
            return
        }
        // item is non-null after the check above, so the MediaItem() fallback is not reached.
        menuItems = ContentPresenter.getMenuItems(activity, item?:MediaItem())

        // Register layout
        // Initialize title bar
        activity.setContentView(R.layout.controller_contents_viewer)
        activity.findViewById<FrameLayout>(R.id.layoutMain)
        titleBar =  activity.findViewById(R.id.titleBar)
        titleBar?.setTitle("")
        titleBar?.setOnButtonListener(this)

        /// Initialize layouts/views
        // Touch/tap gesture
        // Overlay, image, video views
        touchLayout =  activity.findViewById(R.id.layoutTouch)
        touchLayout?.setOnTouchListener(this)

        overlayLayout =  activity.findViewById(R.id.layoutOverlay)
        infoLayout =  activity.findViewById(R.id.layoutInfo)

        titleText =  activity.findViewById(R.id.textTitle)
        descText =  activity.findViewById(R.id.textDesc)

        progressBar =  activity.findViewById(R.id.progressBar)
        progressBar?.visibility = View.GONE

        // More/play buttons
        moreButton =  activity.findViewById(R.id.buttonMore)
        moreButton?.setOnClickListener(this)
        // Hidden when the item has no menu actions.
        moreButton?.visibility = if (menuItems.isEmpty()) View.GONE else View.VISIBLE

        playButton =  activity.findViewById(R.id.buttonPlay)
        playButton?.setOnClickListener(this)
        playButton?.visibility = View.GONE

        // FAB view initialize
        fabView =  activity.findViewById(R.id.fabView)
        fabView?.setup(moreButton, this, 90f)
        // The FAB starts hidden. onClick opens it through showItems and closes it through
        // collapse.
        fabView?.visibility = View.GONE

        // Initialize logo view
        // Content viewers
        logoView =  activity.findViewById(R.id.logoView)
        imageView =  activity.findViewById(R.id.imageContent)
        webView =  activity.findViewById(R.id.webContent)
        playerView =  activity.findViewById(R.id.exoContent)

        /// Update UI data
        titleText?.text = item?.name
        // A null subtitle shows as an empty string.
        descText?.text = item?.getSubtitle(activity) ?: ""

        /// Prepare for item
        // Force orientation
        // Clear/stop other elements
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        // Runs after playerView is found, because initPlayer attaches the player to it. It also
        // runs before any loader, which all call stopPlayer or use the player.
        initPlayer()

        // The type is compared with string resources. An unknown type leaves every surface cleared
        // and the logo stopped.
        if(item?.type == getString(R.string.key_image)) {
            // Load image content
            loadImageContent()
        } else if(item?.type == getString(R.string.key_video)) {
            // Load video content
            loadVideoContent()
        } else if(item?.type == getString(R.string.key_website)) {
            // Load web page content
            setupWebView()
            loadWebsiteContent()
        } else {
            logoView?.stop()
            clearImage()
            stopPlayer()
            clearImage()
        }
    }

    private fun initPlayer() {
        player = SimpleExoPlayer.Builder(activity, DefaultRenderersFactory(activity))
            .setTrackSelector(DefaultTrackSelector(activity)).setLoadControl(DefaultLoadControl()).build()

        playerListener = object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when(playbackState) {
                    Player.STATE_READY -> {
                        // Runs on every change into READY, including after buffering. The logo
                        // stops, the screen stays on, the controls show and the progress timer
                        // restarts.
                        logoView?.stop()
                        ready = true
                        playerView?.keepScreenOn = true
                        showControlsAndHideLater()
                        startProgressTimer()
                    }
                    Player.STATE_ENDED -> {
                        // paused true lets togglePlayback restart playback, and resumePosition 0
                        // makes that restart seek to the start. The bar is set to 100 and the
                        // timer stops.
                        paused = true
                        resumePosition = 0L
                        playerView?.keepScreenOn = false
                        playButton?.visibility = View.VISIBLE
                        playButton?.setImageResource(R.drawable.ic_play_circle_outline_48dp)
                        progressBar?.progress = 100
                        stopProgressTimer()
                    }
                }
            }

            // A playback error lets the screen turn off and shows a toast. The flags ready and
            // paused are left unchanged.
            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                playerView?.keepScreenOn = false
                DialogHelper.showToast(activity, "Unable to play video!")
            }
        }

        playerView?.player = player
        player?.playWhenReady = true
        // Registers the same instance that releasePlayer removes.
        player?.addListener(playerListener!!)
    }

    private fun editContent() {
        // Confirm rules
        // Open content editor
        item ?: return
        // Stops silently if the user lacks edit permission on contents.
        if (!PermissionManager.isAllowed(activity, "contents", "edit")) return

        val intent = ScreenTimeManager.createProxyIntent(activity, 32)
        // Sends the item as extras on the intent from ScreenTimeManager.createProxyIntent. item is
        // non-null after the return above.
        intent.putExtras(item?.toBundle(activity)!!)
        activity.startActivity(intent)
    }

}
