/*
 * Shows a selectable list of account permissions and returns the chosen ones to the launching
 * activity. onCreate reads the available and allowed permissions from a bundle in the launching
 * intent, along with any earlier selections, and hands them to a PermissionAdapter that reports
 * clicks back to this controller. Each click refreshes the title bar so that its check button
 * follows the current selections. The check button writes the selections into the result intent
 * and finishes. If the intent has no usable permission data, the screen shows a toast and finishes
 * without setting a result.
 */
package app.account.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.model.AccountPermissions
import app.ui.base.BaseController
import app.ui.adapter.PermissionAdapter
import app.ui.callbacks.ItemActionListener
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.EmptyView
import cloud.calderio.manager.android.controls.TitleBar

class AccountPermissionsController(activityContext: AppCompatActivity) : BaseController(activityContext),
    View.OnClickListener,
    TitleBar.TitleBarListener, ItemActionListener {

    private var titleBar: TitleBar? = null
    private var emptyView: EmptyView? = null
    private var statusText: TextView? = null
    private var itemList: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var adapter: PermissionAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Parsed from the intent's key_data bundle in onCreate; when it or its available list is null,
     * neither the views nor the adapter are created.
     */
    private var permissionsData: AccountPermissions? = null
    private val handler: Handler = Handler()

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the count text and the check button are recomputed after the
        // user returns from another screen.
        updateViews()
    }

    private fun saveAndFinish() {
        // An empty selection blocks saving. A null adapter gives a null list here, falls through,
        // and returns an empty list.
        val allow = adapter?.selections
        if (allow != null && allow.isEmpty()) {
            return
        }
        val dataIntent = Intent()
        // Stored under the same key_permissions key that onCreate reads its preselection from.
        dataIntent.putStringArrayListExtra(
            getString(R.string.key_permissions),
            ArrayList(adapter?.selections ?: emptyList())
        )
        activity.setResult(Activity.RESULT_OK, dataIntent)
        activity.finish()
    }


    private fun updateViews() {
        updateTitleBar()
        val data = adapter
        emptyView?.setTitleText(getString(R.string.no_permission_available))
        // The empty view and the status text are mutually exclusive: a created adapter with zero
        // items shows the empty view, and any other state shows the count text.
        emptyView?.setVisible(data != null && data.itemCount == 0)
        statusText?.visibility = if (data != null && data.itemCount == 0) View.GONE else View.VISIBLE
        val format = getString(R.string.format_permissions_available)
        // The second format argument is a plural suffix: 1 item gives "", while 0 or 3 items give
        // "s".
        statusText?.text = String.format(
            format, data?.itemCount ?: 0,
            if (data != null && data.itemCount == 1) "" else "s"
        )
        adapter?.notifyDataSetChanged()
    }


    /**
     * The check button appears only while at least one permission is selected, and it is the only
     * way to reach onRightClick and save.
     */
    private fun updateTitleBar() {
        val data = adapter
        // With no adapter, selections is null, the comparison with false fails, and the right
        // button is cleared.
        titleBar?.setRight(
            if (data?.selections?.isEmpty() == false)
                ContextCompat.getDrawable(activity, R.drawable.ic_check_black_24dp) else null
        )
    }

    override fun onLeftClick() {
        close()
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        val data = this.adapter
        data?.getItem(position)
        // Refreshed after every click so the check button appears or disappears as the adapter's
        // selections change.
        updateTitleBar()
    }

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        val viewHolder = itemList?.findViewHolderForAdapterPosition(position)
    }

    override fun onRightClick() {
        saveAndFinish()
    }

    /**
     * Returning false after close leaves back handling to BaseController's caller.
     */
    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Earlier selections default to an empty list, so the adapter always receives a non-null
        // preselection.
        val previous = activity.intent.getStringArrayListExtra(getString(R.string.key_permissions))
            ?: ArrayList<String>()
        permissionsData = AccountPermissions.fromBundle(
            activity,
            activity.intent.getBundleExtra(getString(R.string.key_data))
        )
        permissionsData.also {
            if (it != null && it.available != null) {
                activity.setContentView(R.layout.controller_account_permissions)
                // A null allowed list becomes an empty one. This controller is passed as the
                // listener so that list clicks reach onItemClick.
                adapter = PermissionAdapter(activity, it.available ?: emptyList(),
                    it.allowed ?: emptyList(), previous,  this)
                layoutManager = LinearLayoutManager(activity)
                // Controls setup
                val mainLayout = activity.findViewById<FrameLayout>(R.id.layoutMain)
                titleBar = activity.findViewById(R.id.titleBar)

                titleBar?.setTitle(getString(R.string.select_permissions))
                titleBar?.setLeft(ContextCompat.getDrawable(activity, R.drawable.ic_back_white_24dp))
                titleBar?.setOption(null)
                // The check button starts hidden; updateViews at the end of this block sets it
                // from the adapter's selections.
                titleBar?.setRight(null)
                titleBar?.setOnButtonListener(this)
                emptyView = activity.findViewById(R.id.emptyView)
                emptyView?.setCenterImage(ContextCompat.getDrawable(activity, R.drawable.contents_empty))
                emptyView?.setTitleText(getString(R.string.no_permission_available))
                emptyView?.setVisible(false)
                statusText = activity.findViewById(R.id.textStatus)
                progressBar = activity.findViewById(R.id.progressRing)
                itemList = activity.findViewById(R.id.itemList)
                itemList?.itemAnimator = DefaultItemAnimator()
                itemList?.layoutManager = layoutManager
                itemList?.adapter = adapter
                itemList?.setHasFixedSize(true)
                progressBar?.visibility = View.GONE
                updateViews()
            } else {
                // Finishing here skips setContentView and adapter creation, so the updateViews
                // call in onResume only reaches null views.
                DialogHelper.showToast(activity, "No permission data!")
                activity.finish()
            }
        }
    }

    override fun onClick(v: View?) {}
    override fun onOptionClick() {}
    override fun onItemLongClick(
        adapter: RecyclerView.Adapter<*>?, view: View?,
        position: Int
    ): Boolean {
        return true
    }

    override fun onSearch(phrase: String) {}
}
