/*
 * Shows what a device screen is currently playing and lets the user switch it to a content item,
 * plugin, playlist or schedule. onCreate reads the device status from the launching intent and
 * wires the views. onResume loads the playing-screen config while none is held, and a successful
 * load replaces screenData and screen and redraws. Tapping a section tile opens a selector for a
 * result, and onActivityResult records the pick in both screenData and selected. The update button
 * sends the pick's hash and mode, then finishes the activity with RESULT_OK.
 */
package app.screen.controller

import app.ui.base.BaseController
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.catalog.model.AppInfo
import app.core.EventMessage
import app.core.NetworkConfig
import app.device.status.DeviceStatus
import app.device.status.ModeConfig
import app.device.status.Section
import app.device.status.SectionItem
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.permission.PermissionManager
import app.schedule.model.ScheduleItem
import app.schedule.model2.Schedule
import app.screen.adapter.ScreenReplaceAdapter
import app.screen.api.ScreenApi
import app.screentime.model.MediaItem
import app.session.ScreenTimeManager
import app.ui.callbacks.ItemActionListener
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.TitleBar
import java.util.Locale
import okhttp3.ResponseBody
import playlist.model.Playlist

/**
 * Acts as the click listener for the playing area and the update button, as the title bar
 * listener, and as the item listener for the section grid.
 */
class ScreenReplaceController(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener,
  TitleBar.TitleBarListener, ItemActionListener {

  private var mainLayout: FrameLayout? = null
  private var titleBar: TitleBar? = null
  private var itemList: RecyclerView? = null
  private var statusText: TextView? = null
  private var currentText: TextView? = null
  private var typeImage: ImageView? = null
  private var titleText: TextView? = null
  private var descText: TextView? = null
  private var playingLayout: FrameLayout? = null
  private var updateButton: Button? = null

  /**
   * Stays null until loadScreen succeeds, and onResume keys its reload on that null.
   */
  private var screenData: ModeConfig? = null
  private var screen: DeviceStatus? = null
  /**
   * The item chosen in a selector. refreshView resets it to null, and updateScreen derives the
   * mode from its runtime class.
   */
  private var selected: Any? = null
  /**
   * Passed to the adapter in onCreate, so refreshView can clear and refill it in place and then
   * notify the adapter.
   */
  private val items = mutableListOf<SectionItem>()
  private var adapter: ScreenReplaceAdapter? = null
  /**
   * The request fields are kept so onDestroy can cancel anything still pending.
   */
  private var loadRequest: ApiRequest<ResponseBody>? = null
  private var updateRequest: ApiRequest<ResponseBody>? = null
  private var secondaryRequest: ApiRequest<ResponseBody>? = null
  private var layoutManager: GridLayoutManager? = null

  /**
   * These codes tell onActivityResult which selector returned, so each must be distinct.
   */
  private val requestCodeContent: Int = 100
  private val requestCodePlugin: Int = 101
  private val requestCodePlaylist: Int = 102
  private val requestCodeSchedule: Int = 103

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // If no status can be built from the intent bundle, an empty DeviceStatus is used instead.
    // loadScreen and updateScreen still return early whenever its hash is null.
    screen = DeviceStatus.fromBundle(
      activity, activity.intent
        .getBundleExtra(getString(R.string.key_screen))
    )
    if (screen == null) {
      screen = DeviceStatus()
    }

    activity.setContentView(R.layout.controller_screens_replace)
    mainLayout = activity.findViewById(R.id.layoutMain)
    titleBar = activity.findViewById(R.id.titleBar)
    titleBar?.setTitle(getString(R.string.now_playing))
    titleBar?.setOnButtonListener(this)
    statusText = activity.findViewById(R.id.textStatus)
    statusText?.text = screen?.title
    typeImage = activity.findViewById(R.id.imageType)
    titleText = activity.findViewById(R.id.textTitle)
    descText = activity.findViewById(R.id.textDesc)
    currentText = activity.findViewById(R.id.textCurrent)
    playingLayout = activity.findViewById(R.id.layoutPlaying)
    playingLayout?.setOnClickListener(this)
    itemList = activity.findViewById(R.id.itemList)
    adapter = ScreenReplaceAdapter(activity, items, this)
    layoutManager = GridLayoutManager(activity, 2)
    itemList?.setItemAnimator(DefaultItemAnimator())
    itemList?.layoutManager = layoutManager
    itemList?.adapter = adapter
    itemList?.setHasFixedSize(true)
    updateButton = activity.findViewById(R.id.buttonUpdate)
    updateButton?.setOnClickListener(this)
    // The button stays disabled until showSelection receives a non-null item.
    updateButton?.setEnabled(false)

    // screenData is still null here, so each permitted tile shows a count of 0.
    refreshView()
  }

  override fun onResume() {
    super.onResume()

    // Loading only while nothing is held means returning from a selector does not reload. A reload
    // would call refreshView and drop the pick that onActivityResult just made.
    if (screenData == null) {
      loadScreen()
    }
  }

  override fun onDestroy() {
    super.onDestroy()

    updateRequest?.cancel()
    updateRequest = null
    loadRequest?.cancel()
    loadRequest = null
    secondaryRequest?.cancel()
    secondaryRequest = null
  }

  /**
   * Back behaves like the left title button.
   */
  override fun onBackPressed(): Boolean {
    close()
    return false
  }

  fun getScreen(): DeviceStatus? {
    return screen
  }

  fun setScreenData(data: ModeConfig?) {
    screenData = data
  }

  fun setScreen(data: DeviceStatus?) {
    screen = data
  }

  /**
   * A count of 1 uses the singular word, and any other count, including 0, uses the plural. The
   * word is lowercased in the default locale and formatted with the count; for example, 3 gives
   * format_d_s applied to 3 and the lowercased plural.
   */
  private fun formatItemCount(count: Int): String {
    val viewStr = if (count == 1) getString(R.string.item)
    else getString(R.string.items)
    return String.format(getString(R.string.format_d_s), count, viewStr.lowercase(Locale.getDefault()))
  }

  private fun loadScreen() {
    if (screen?.hash == null) return

    val api = NetworkConfig.retrofit.create(ScreenApi::class.java)
    val headers = ScreenTimeManager.buildAuthHeaders(activity)
    // The guard at the top of the method makes both non-null assertions hold here.
    val call = api.getPlayingScreen(headers, screen!!.hash!!)
    val callback = object : ApiCallback<ResponseBody> {
      override fun onStart(call: ApiRequest<ResponseBody>?) {
        showLoading()
      }

      override fun onSuccess(call: ApiRequest<ResponseBody>?, result: ResponseBody?) {
        // Success requires a response whose data object ModeConfig.parse accepts. It then stores
        // the config, replaces screen when the config carries one, posts event 1003 with that
        // screen and redraws. Any other outcome falls through to onError with the call's message
        // or a generic one.
        if (call?.response != null) {
          val response = call.response
          val data = response?.optJSONObject(getString(R.string.key_data))
          val output = ModeConfig.parse(activity, data)
          if (output != null) {
            hideLoading()
            setScreenData(output)
            if (output.screen != null) {
              setScreen(output.screen)

              EventMessage.post(EventMessage(1003, null, getScreen()))
            }
            refreshView()
            return
          }
        }

        val message = call?.message ?: getString(R.string.error_occurred)
        onError(call, message)
      }

      override fun onError(call: ApiRequest<ResponseBody>?, message: String) {
        hideLoading()
        DialogHelper.showMessage(activity, message)
      }
    }

    loadRequest = ApiRequest(activity, call, callback)
    loadRequest?.execute()
  }

  private fun updateScreen() {
    if (screen?.hash == null) return
    // The button is already disabled without a selection, but this guard still covers any other
    // caller.
    if (selected == null) {
      DialogHelper.showSnackbar(mainLayout!!, getString(R.string.no_item_selected))
      return
    }

    val checker = PermissionManager.checker
    // If the "mode" permission is refused, the method returns with no message shown.
    if (!checker.isScreenAllowed(activity, "mode")) {
      return
    }

    var mode = ""
    var hash = ""
    // Maps the picked object's class to a mode key. A missing hash becomes an empty string, and an
    // unrecognised type shows an error and sends nothing.
    if (selected is MediaItem) {
      mode = getString(R.string.key_content)
      hash = (selected as MediaItem).hash ?: ""
    } else if (selected is AppInfo) {
      mode = getString(R.string.key_plugin)
      hash = (selected as AppInfo).hash ?: ""
    } else if (selected is ScheduleItem) {
      mode = getString(R.string.key_action)
      hash = (selected as ScheduleItem).hash ?: ""
    } else if (selected is Playlist) {
      mode = getString(R.string.key_playlist)
      hash = (selected as Playlist).hash ?: ""
    } else if (selected is Schedule) {
      mode = getString(R.string.key_schedule)
      hash = (selected as Schedule).hash ?: ""
    } else {
      DialogHelper.showMessage(activity, getString(R.string.err_unkown_screen_mode))
      return
    }

    val params = mutableMapOf<String, String>()
    // The request body carries only the item hash and the mode key.
    params[getString(R.string.key_item)] = hash
    params[getString(R.string.key_mode)] = mode

    val api = NetworkConfig.retrofit.create(ScreenApi::class.java)
    val headers = ScreenTimeManager.buildAuthHeaders(activity)
    val call = api.setScreenMode(headers, screen!!.hash!!, params)
    val callback = object : ApiCallback<ResponseBody> {
      override fun onStart(call: ApiRequest<ResponseBody>?) {
        showLoading()
      }

      override fun onSuccess(call: ApiRequest<ResponseBody>?, result: ResponseBody?) {
        // On success, the status parsed from the response's data object is posted as event 1003.
        // The server message is shown as a toast, and the activity finishes with RESULT_OK. A
        // missing response goes to onError instead.
        if (call?.response != null) {
          hideLoading()

          val response = call.response
          val data = response?.optJSONObject(getString(R.string.key_data))
          val output = DeviceStatus.fromJson(activity, data)

          EventMessage.post(EventMessage(1003, null, output))
          DialogHelper.showToast(activity, call.message)
          activity.setResult(RESULT_OK)
          activity.finish()
        } else {
          val message = call?.message ?: getString(R.string.error_occurred)
          onError(call, message)
        }
      }

      override fun onError(call: ApiRequest<ResponseBody>?, message: String) {
        hideLoading()
        DialogHelper.showMessage(activity, message)
      }
    }

    updateRequest = ApiRequest(activity, call, callback)
    updateRequest?.execute()
  }

  /**
   * Opens the item of the mode stored in screenData. onActivityResult overwrites that mode, so
   * after a pick this opens the picked item rather than the one playing. Nothing happens when the
   * mode is empty or its object is null.
   */
  private fun openSelectedItem() {
    val mode = screenData?.mode ?: ""
    if (mode == getString(R.string.key_content)) {
      if (screenData?.content != null) {
        val intent = ScreenTimeManager.createProxyIntent(activity, 31)
        intent.putExtras(screenData!!.content!!.toBundle(activity))
        activity.startActivity(intent)
        return
      }
    }
    if (mode == getString(R.string.key_plugin)) {
      if (screenData?.plugin != null) {
        val intent = ScreenTimeManager.createProxyIntent(activity, 41)
        intent.putExtras(screenData!!.plugin!!.toBundle(activity))
        activity.startActivity(intent)
        return
      }
    }
    if (mode == getString(R.string.key_playlist)) {
      if (screenData?.playlist != null) {
        val bundle = screenData!!.playlist!!.toBundle(activity)
        // Playlists and schedules share proxy code 50, so key_type tells the target which of the
        // two the bundle holds.
        bundle?.putString(getString(R.string.key_type), getString(R.string.key_playlist))
        val intent = ScreenTimeManager.createProxyIntent(activity, 50)
        intent.putExtras(bundle)
        activity.startActivity(intent)
        return
      }
    }
    if (mode == getString(R.string.key_schedule)) {
      if (screenData?.schedule != null) {
        val bundle = screenData!!.schedule!!.toBundle(activity)
        bundle.putString(getString(R.string.key_type), getString(R.string.key_schedule))
        val intent = ScreenTimeManager.createProxyIntent(activity, 50)
        intent.putExtras(bundle)
        activity.startActivity(intent)
        return
      }
    }
  }

  /**
   * Clears any selection and shows the screen's playing title and description. In content mode the
   * icon comes from the playing media type. Otherwise the screen supplies it, and a null resource
   * clears the image.
   */
  private fun refreshView() {
    // refresh status
    selected = null
    titleText?.text = screen?.playing?.title
    descText?.text = screen?.playing?.desc
    if (screen?.mode == getString(R.string.key_content)) {
      if (typeImage != null) {
        val resource = MediaItem.getIconRes(activity, screen?.playing?.type ?: "")
        typeImage!!.setImageResource(resource)
      }
    } else {
      val resource = screen?.getIconRes(activity)
      if (resource == null) {
        typeImage?.setImageBitmap(null)
      } else {
        typeImage?.setImageResource(resource)
      }
    }

    // fill available items
    items.clear()

    val checker = PermissionManager.checker

    // Adds one tile per section the permission checker allows, in the fixed order Contents,
    // Plugins, Playlists, Schedules. Counts come from the loaded availability, and 0 is used
    // before any load.
    if (checker.requirePermission(activity, "contents")) {
      val contents = screenData?.availability?.contents ?: 0
      items.add(SectionItem(Section.Contents, formatItemCount(contents)))
    }
    if (checker.requirePermission(activity, "plugins")) {
      val plugins = screenData?.availability?.plugins ?: 0
      items.add(SectionItem(Section.Plugins, formatItemCount(plugins)))
    }
    if (checker.requirePermission(activity, "playlists")) {
      val playlists = screenData?.availability?.playlists ?: 0
      items.add(SectionItem(Section.Playlists, formatItemCount(playlists)))
    }
    if (checker.requirePermission(activity, "schedules")) {
      val schedules = screenData?.availability?.schedules ?: 0
      items.add(SectionItem(Section.Schedules, formatItemCount(schedules)))
    }
    adapter?.notifyDataSetChanged()
  }

  /**
   * Replaces the displayed title, description and icon with the pick. It enables update only for a
   * non-null item.
   */
  fun showSelection(item: Any?, title: String?, desc: String?, res: Int) {
    selected = item
    currentText?.text = getString(R.string.selected)
    titleText?.text = title
    descText?.text = desc
    typeImage?.setImageResource(res)
    updateButton?.isEnabled = (selected != null)
  }

  override fun onClick(v: View?) {
    // Views are matched by reference against the two stored views.
    if (v == playingLayout) {
      openSelectedItem()
    } else if (v == updateButton) {
      updateScreen()
    }
  }

  override fun onLeftClick() {
    close()
  }

  override fun onCancel() {}

  override fun onSearch(phrase: String) {}

  /**
   * The right title button reloads. On success this redraws and discards any current pick.
   */
  override fun onRightClick() {
    loadScreen()
  }

  override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
    // The tile is read from this controller's own adapter by position, not from the adapter
    // parameter.
    val item = this.adapter?.getItem(position)
    if (item != null) {
      when (item.section) {
        Section.Contents -> {
          // The content selector gets an empty string, and the plugin selector below gets
          // key_installed. Other sections start nothing.
          ScreenTimeManager.startContentSelector(activity, "", requestCodeContent)
        }

        Section.Plugins -> {
          ScreenTimeManager.startPluginSelector(
            activity, getString(R.string.key_installed), requestCodePlugin
          )
        }

        Section.Playlists -> {
          ScreenTimeManager.startPlaylistSelector(activity, requestCodePlaylist)
        }

        Section.Schedules -> {
          ScreenTimeManager.startScheduleSelector(activity, requestCodeSchedule)
        }

        else -> {}
      }
    }
  }

  /**
   * Long presses are consumed with no action.
   */
  override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean {
    return true
  }

  override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {}

  /**
   * Each branch acts only on RESULT_OK and only when the returned item has a hash, so cancelled or
   * hashless results change nothing. screenData is updated through safe calls, so when no config
   * is loaded only selected and the display change. Each branch returns so later request codes are
   * not checked.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    if (requestCode == requestCodeContent && resultCode == RESULT_OK) {
      val item = MediaItem.fromBundle(activity, data?.extras)
      if (item?.hash != null) {
        screenData?.mode = getString(R.string.key_content)
        screenData?.content = item
        showSelection(item, item.name, item.getSubtitle(activity), item.getIconRes(activity))
      }
      return
    }
    if (requestCode == requestCodePlugin && resultCode == RESULT_OK) {
      val item = AppInfo.fromBundle(activity, data?.extras)
      if (item?.hash != null) {
        screenData?.mode = getString(R.string.key_plugin)
        screenData?.plugin = item
        showSelection(item, item.name, item.description, R.drawable.ic_widgets_black_24dp)
      }
      return
    }
    if (requestCode == requestCodePlaylist && resultCode == RESULT_OK) {
      val item = Playlist.fromBundle(activity, data?.extras)
      if (item?.hash != null) {
        screenData?.mode = getString(R.string.key_playlist)
        screenData?.playlist = item
        showSelection(item, item.name, item.description, R.drawable.ic_playlist_play_black_24dp)
      }
      return
    }
    if (requestCode == requestCodeSchedule && resultCode == RESULT_OK) {
      val item = Schedule.fromBundle(activity, data?.extras)
      if (item?.hash != null) {
        screenData?.mode = getString(R.string.key_schedule)
        screenData?.schedule = item
        showSelection(item, item.name, item.desc, R.drawable.ic_event_black_24dp)
      }
      return
    }
  }

  companion object {

    private val TAG = ScreenReplaceController::class.java.simpleName
  }
}
