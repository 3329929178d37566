/*
 * Builds a fixed list of settings rows, hands it to a SettingsAdapter that calls back into this
 * delegate, and keeps the shown values in step with UserPrefs. Switch rows read their state
 * through isSwitchOn. They are written either by onSwitchChanged or by flipping the stored value
 * in onItemSelected, and each write is followed by a full list refresh. The sound row starts the
 * system ringtone picker. The picked URI comes back through onActivityResult, which stores it and
 * rewrites that row's text. The title bar's left button posts an event message to leave the
 * screen.
 */
package app.ui.row

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.EventMessage
import app.session.ScreenTimeManager
import app.session.UserPrefs
import app.ui.about.SettingsAdapter
import app.ui.callbacks.ItemActionListener
import app.ui.fragments.BackHandlingFragment
import app.ui.fragments.FragmentDelegate
import app.ui.settings.SettingItem
import app.ui.settings.SettingsListener
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.TitleBar

class ViewerSettingsFragment(fragment: BackHandlingFragment) : FragmentDelegate(fragment),
    ItemActionListener, SettingsListener, TitleBar.TitleBarListener {

    companion object {
        private val TAG = ViewerSettingsFragment::class.java.simpleName
    }

    private var recyclerView: RecyclerView? = null
    private var adapter: SettingsAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var titleBar: TitleBar? = null
    /**
     * Rebuilt on each onCreateView and passed to the adapter. updateSoundTitle later changes
     * entries of this list in place and then refreshes the adapter.
     */
    private var items = ArrayList<SettingItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.viewer_settings, container, false).also {

            fragment.setHasOptionsMenu(true)

            items = ArrayList()

            // Section headers all use 0, which no branch of onItemSelected, isSwitchOn or
            // onSwitchChanged handles, so tapping a header does nothing.
            items.add(SettingItem.Factory.section(0, getString(R.string.general)))
            // The numbers 1, 10, 2 and 30 given to the rows here are the same values that
            // onItemSelected, isSwitchOn, onSwitchChanged and updateSoundTitle test for.
            // Renumbering a row means changing those checks too.
            items.add(
                SettingItem.Factory.option(
                    1,
                    getString(R.string.open_to),
                    getString(R.string.open_to_last),
                    getString(R.string.open_to_home))
            )


            items.add(SettingItem.Factory.section(0, getString(R.string.notifications)))
            items.add(SettingItem.Factory.option(10, getString(R.string.status), getString(R.string.notify_status_on), getString(R.string.notify_status_off)))
            // The sound row's first text is derived from the stored URI through getSoundTitle, so
            // a URI that resolves to no ringtone shows the no_sound string.
            items.add(SettingItem.Factory.text(2, getString(R.string.sound), getSoundTitle(UserPrefs.getPushSound(activity!!))))


            items.add(SettingItem.Factory.section(0, getString(R.string.more)))
            items.add(SettingItem.Factory.text(30, getString(R.string.change_password), ""))


            // activity!! throws if the delegate has no activity, so building the view must only
            // happen while attached.
            adapter = SettingsAdapter(
                activity!!,
                items,
                this
            )
            layoutManager = LinearLayoutManager(contextSafe)


            titleBar = it.findViewById(R.id.titleBar)
            titleBar?.setOnButtonListener(this)

            recyclerView = it.findViewById(R.id.itemList)
            recyclerView?.itemAnimator = DefaultItemAnimator()
            recyclerView?.layoutManager = layoutManager
            recyclerView?.adapter = adapter
            recyclerView?.setHasFixedSize(true)
            adapter?.notifyDataSetChanged()
        }
        return view
    }


    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Only refreshes the list so every row is rebound; no stored state changes here.
     */
    override fun checkDebugFlag() {

        adapter?.notifyDataSetChanged()
    }


    /**
     * Starts the screen that ScreenTimeManager builds for the value 11. activity!! throws when
     * detached.
     */
    private fun openChangePassword() {
        val intent = ScreenTimeManager.createProxyIntent(
            activity,
            11
        )
        activity!!.startActivity(intent)
    }


    /**
     * Sets newTitle on every row whose type is 2 and refreshes the list after each match. With the
     * single sound row built in onCreateView, that is one refresh.
     */
    private fun updateSoundTitle(newTitle:String) {
        for (item in items) {
            if (item.type == 2) {
                item.setValue(newTitle)
                adapter?.notifyDataSetChanged()
            }
        }
    }




    /**
     * Resolves a stored sound URI to a display name. An empty value, or a URI that RingtoneManager
     * cannot turn into a ringtone, yields no_sound; anything else yields the ringtone's own title.
     */
    private fun getSoundTitle(uri:String):String {

        if (TextUtils.isEmpty(uri)) {
            return context.getString(R.string.no_sound)
        } else {
            val ringtone = android.media.RingtoneManager.getRingtone(activity, Uri.parse(uri))
            if (ringtone != null) {
                return ringtone.getTitle(contextSafe)
            } else {
                return context.getString(R.string.no_sound)
            }
        }
    }

    /**
     * Opens the system notification-sound picker and passes the stored URI as the existing choice,
     * so the picker can mark the current sound.
     */
    private fun pickRingtone() {

        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, context.getString(R.string.select_notify_sound))
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(UserPrefs.getPushSound(activity!!)))

        // 393 is the sound picker's request code, handled in onActivityResult
        activity!!.startActivityForResult(intent, 393)

    }




    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        when (requestCode) {
            393 -> {

                // A cancelled picker or missing result data leaves both the stored sound and the
                // row untouched.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val uri: Uri? = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)

                    var newTitle:String

                    // A null picked URI is stored as an empty value, which getSoundTitle also maps
                    // to no_sound when the view is built again.
                    if (uri != null) {
                        // User chose a sound, do something with the URI
                        val uriString = uri.toString()
                        UserPrefs.setPushSound(activity!!, uriString)
                        newTitle = getSoundTitle(uriString)
                    } else {
                        // User chose "None", so no sound URI
                        // Handle the scenario where the user chose silence
                        UserPrefs.setPushSound(activity!!, "")
                        newTitle = context.getString(R.string.no_sound)
                    }

                    // Updates the visible row now; otherwise the new title would only show after
                    // the view is rebuilt.
                    updateSoundTitle(newTitle)
                }
            }
        }
    }


    /**
     * Posts an EventMessage built from 300; onLeftClick routes the title bar's left button here.
     */
    override fun navigateBack() {
        EventMessage.post(EventMessage(300))
    }

    /**
     * Handles a tap by the item's type, returning early when there is no adapter or no item.
     * Switch rows flip the stored value instead of reading the tap. For example, if getPushStatus
     * is true, a tap on row 10 stores false and then refreshes the list.
     */
    override fun onItemSelected(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {

        val settingsAdapter = this.adapter ?: return
        val item = settingsAdapter.getItem(position) ?: return

        when (item.type) {
            10 -> {
                val c = contextSafe
                UserPrefs.setPushStatus(c, !UserPrefs.getPushStatus(c))
                this.adapter?.notifyDataSetChanged()
            }

            1 -> {

                val c = contextSafe
                UserPrefs.setTabLast(c, !UserPrefs.getTabLast(c))
                this.adapter?.notifyDataSetChanged()
            }

            2 -> {
                pickRingtone()
            }

            30 -> {
                openChangePassword()
            }


            else -> {

            }
        }
    }

    /**
     * Only looks the item up; taps are acted on in onItemSelected.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {

        val settingsAdapter = this.adapter ?: return
        settingsAdapter.getItem(position) ?: return

    }

    override fun setContext(context:Context?) {
        super.setContext(context)

    }


    override fun isItemEnabled(position: Int):Boolean {
        return true
    }

    /**
     * Reports stored states for ids 1 and 10 only. Every other id, including 2 and 30, reads as
     * off.
     */
    override fun isSwitchOn(id:Int):Boolean {

        when (id) {
            1 -> {
                return UserPrefs.getTabLast(activity!!)
            }

            10 -> {
                return UserPrefs.getPushStatus(activity!!)
            }
        }

        return false
    }

    /**
     * Writes the switch's new state directly, unlike onItemSelected, which flips the stored one.
     * Both paths end with a full refresh.
     */
    override fun onSwitchChanged(id:Int, isEnabled:Boolean) {

        when (id) {
            1 -> {
                UserPrefs.setTabLast(activity!!, isEnabled)
                adapter?.notifyDataSetChanged()
            }

            10 -> {
                UserPrefs.setPushStatus(activity!!, isEnabled)
                adapter?.notifyDataSetChanged()
            }
        }
    }



    override fun onSearch(phrase: String) {
        super<TitleBar.TitleBarListener>.onSearch(phrase)
    }

    override fun onLeftClick() {
        navigateBack()
    }

    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int):Boolean {
        return false
    }

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {

    }

    override fun onLoad() {

    }

    override fun onRefresh() {

    }
}
