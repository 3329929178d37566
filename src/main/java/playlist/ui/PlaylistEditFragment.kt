/*
 * Screen for creating a new playlist or editing an existing one, with the mode chosen by whether
 * the fragment arguments carry a playlist hash. That choice sets the title, the button label, the
 * prefilled inputs, and whether submit calls the create or the update endpoint. Submitting checks
 * the name, hides the keyboard and runs an ApiRequest that is kept in a field so it can be
 * cancelled when the fragment is destroyed. On success it posts event 1002 for a create or 1003
 * for an update, carrying the returned playlist, then navigates back.
 */
package playlist.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import app.core.EventMessage
import app.core.NetworkConfig
import app.ui.fragments.BackHandlingFragment
import app.session.ScreenTimeManager
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.ui.base.BaseFragment
import app.util2.DialogHelper
import app.playlists.api.PlaylistApi
import playlist.model.Playlist
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.ItemInput
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

class PlaylistEditFragment(parent: BackHandlingFragment) : BaseFragment(parent), View.OnClickListener, TitleBar.TitleBarListener {
    private var titleBar: TitleBar? = null
    private var layoutMain: LinearLayout? = null
    private var nameInput: ItemInput? = null
    private var descInput: ItemInput? = null
    private var liveSwitch: Switch? = null

    private var submitButton: Button? = null
    /**
     * Holds the latest request so onDestroy can cancel it, and each submit replaces it.
     */
    private var request: ApiRequest<ResponseBody>? = null
    /**
     * Null means create mode, and a non-null value always has a non-null hash after onCreateView.
     */
    private var playlist: Playlist? = null

    companion object {
        private val TAG = PlaylistEditFragment::class.java.simpleName
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.viewer_playlists_edit, container, false)

        // Missing arguments give null, and arguments without a hash key give a playlist with a
        // null hash. In both cases the screen falls back to create mode.
        playlist = Playlist.fromBundle(activity, fragment.arguments)
        if(playlist?.hash == null) {
            playlist = null
        }

        layoutMain = rootView.findViewById(R.id.layoutMain)

        titleBar = rootView.findViewById(R.id.titleBar)
        titleBar?.setTitle(
            if (playlist == null) getString(R.string.new_playlist)
            else getString(R.string.edit_playlist)
        )
        titleBar?.setOnButtonListener(this)
        nameInput = rootView.findViewById(R.id.inputName)
        descInput = rootView.findViewById(R.id.inputDesc)
        liveSwitch = rootView.findViewById(R.id.switchLive)

        submitButton = rootView.findViewById(R.id.buttonSubmit)
        submitButton?.setOnClickListener(this)
        submitButton?.setText(context.getString(if(playlist == null) R.string.add else R.string.update))

        // Inputs are prefilled only in edit mode, so a new playlist starts with empty fields and
        // the switch off.
        playlist?.let { currentPlaylist ->
            nameInput?.setInput(currentPlaylist.name)
            descInput?.setInput(currentPlaylist.description)
            liveSwitch?.isChecked = currentPlaylist.live ?: false
        }

        return rootView;
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.cancel()
    }

    /**
     * Names are limited to 1 to 32 characters: "" and a 33-character name each show a snackbar and
     * send nothing, while a 32-character name is sent.
     */
    private fun submit() {
        val name = nameInput?.getInput() ?: ""
        val desc = descInput?.getInput() ?: ""
        // The live flag is sent as the text of a string resource rather than as a boolean.
        val live = getString(if(liveSwitch?.isChecked == true) R.string.key_true else R.string.key_false)
        if(name.isEmpty()) {
            DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_playlist_name))
        }
        else if(name.length > 32) {
            DialogHelper.showSnackbar(layoutMain as View, getString(R.string.ask_playlist_valid_name))
        }
        else {
            sendPlaylist(name, desc, live)
        }
    }

    private fun sendPlaylist(name: String, desc: String, live: String) {
        DialogHelper.hideKeyboard(activity, layoutMain as View)

        val callback = object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            // A null parsed response counts as a failure even though the call succeeded, and it is
            // routed to onError. If the response has no data object, fromJson receives null and
            // the event carries a null playlist.
            override fun onSuccess(request: ApiRequest<ResponseBody>?, body: ResponseBody?) {
                val response = request?.response
                if(response != null) {
                    hideLoading()
                    val newPlaylist = Playlist.fromJson(
                        activity, response.optJSONObject(getString(R.string.key_data)))
                    // 1002: playlist created, 1003: playlist updated
                    if(playlist == null) {
                        EventMessage.post(
                            EventMessage(1002, null, newPlaylist))
                    } else {
                        EventMessage.post(
                            EventMessage(1003, null, newPlaylist))
                    }
                    // Shows the server message from the request, then leaves the screen.
                    DialogHelper.showToast(activity, request?.message)
                    navigateBack()
                }
                else {
                    // Calls this callback's own onError, which hides the loading indicator shown
                    // in onStart.
                    onError(request, request?.message ?: getString(R.string.error_occurred))
                }
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message)
            }
        }

        // Uses the same mode test as onCreateView, so the title, the button and the endpoint
        // always agree.
        if(playlist == null) {
            // Create
            val api = NetworkConfig.retrofit.create(PlaylistApi::class.java)
            val call = api.createPlaylist(
                ScreenTimeManager.buildAuthHeaders(activity),
                name, desc, live
            )
            request = ApiRequest(activity, call, callback)
            request?.execute()
        } else {
            // Update
            val api = NetworkConfig.retrofit.create(PlaylistApi::class.java)
            // In this branch playlist is non-null, and its hash was checked non-null when the
            // screen was built. The hash identifies which playlist to update.
            val call = api.updatePlaylist(
                ScreenTimeManager.buildAuthHeaders(activity),
                name, desc, live, playlist!!.hash ?:""
            )
            request = ApiRequest(activity, call, callback)
            request?.execute()
        }
    }

    /**
     * The left title-bar button leaves without saving, and the right button has no action.
     */
    override fun onLeftClick() {
        navigateBack()
    }

    override fun onClick(view: View?) {
        // Only the submit button is handled, matched by reference.
        if(view == submitButton) {
            submit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onRightClick() {
        // Do nothing
    }
}
