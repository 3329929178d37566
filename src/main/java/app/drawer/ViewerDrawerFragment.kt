package app.drawer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.EventMessage
import app.drawer.adapter.MenuAdapter
import app.session.ScreenTimeManager
import app.session.UserPrefs
import app.ui.callbacks.ItemActionListener
import app.ui.fragments.BackHandlingFragment
import app.ui.fragments.FragmentDelegate
import cloud.calderio.manager.android.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The drawer menu: the sections the permissions allow. A tap shows the section (event 302 with
 * the section id) and closes the drawer (event 301); a section shown in the content pane is kept
 * as the last one, for "open to last".
 */
class ViewerDrawerFragment(fragment: BackHandlingFragment) : FragmentDelegate(fragment), ItemActionListener {

    private var adapter: MenuAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.viewer_drawer, container, false) as RecyclerView
        val adapter = MenuAdapter(fragment.requireContext(), this).also { this.adapter = it }
        view.layoutManager = LinearLayoutManager(fragment.requireContext())
        view.adapter = adapter
        adapter.populateItems()
        // This is paired with the unregister in onDestroyView. EventBus throws if the same
        // subscriber is registered twice.
        EventMessage.register(this)
        return view
    }

    override fun onDestroyView() {
        EventMessage.unregister(this)
    }

    /** An account or plan change may change the permissions, so the list is built again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage?) {
        if (event?.code == 401 || event?.code == 402) {
            adapter?.populateItems()
        }
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        // A position with no item does nothing, and the drawer stays open.
        val item = this.adapter?.getItem(position) ?: return
        // Account (8) and profile (9) open screens of their own, not a section of the main screen.
        when (item.id) {
            8 -> ScreenTimeManager.openProxy(fragment.requireActivity(), 70)
            9 -> ScreenTimeManager.openProxy(fragment.requireActivity(), 12)
            else -> {
                // Only sections of the main screen become the last one; account and profile never
                // do.
                UserPrefs.setTabIndex(fragment.requireContext(), item.id)
                // The section id travels as the event's value, so the main screen can show that
                // section.
                EventMessage.post(EventMessage(302, "", "", item.id))
            }
        }
        // The drawer closes for every tap that found an item, account and profile included.
        EventMessage.post(EventMessage(301))
    }

    /**
     * Returning false leaves a long press unconsumed.
     */
    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean = false

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {}
}
