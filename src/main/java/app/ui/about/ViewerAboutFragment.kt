/*
 * Runs the about screen inside a host fragment: it sets up the title bar, builds an AboutAdapter
 * that reports back to this class, attaches the adapter to the list and fills it. Each row tap
 * comes back through onItemClick, which looks up the row's AboutItem and chooses an action by its
 * type. The action is a web page opened with ACTION_VIEW, a share or mail chooser, or the help
 * screen. The adapter is kept in a field so that taps can be turned back into items, and it is
 * null until onCreateView runs.
 */
package app.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.EventMessage
import app.session.ScreenTimeManager
import app.ui.about.model.AboutItem
import app.ui.callbacks.ItemActionListener
import app.ui.fragments.BackHandlingFragment
import app.ui.fragments.FragmentDelegate
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.TitleBar

/**
 * The about section: the app's info, social links and contacts; a tap on a row does what the row
 * names. Its title-bar button opens the drawer.
 */
class ViewerAboutFragment(fragment: BackHandlingFragment) : FragmentDelegate(fragment), ItemActionListener,
    TitleBar.TitleBarListener {

    /**
     * Set in onCreateView. Until then onItemClick does nothing.
     */
    private var adapter: AboutAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.viewer_about, container, false)
        view.findViewById<TitleBar>(R.id.titleBar).apply {
            setTitle(getString(R.string.about))
            setOnButtonListener(this@ViewerAboutFragment)
        }
        // The local val is passed to the list, and also() stores the same instance in the field.
        val adapter = AboutAdapter(fragment.requireContext(), this).also { this.adapter = it }
        view.findViewById<RecyclerView>(R.id.itemList).apply {
            layoutManager = LinearLayoutManager(fragment.requireContext())
            // Inside apply, this is the RecyclerView, so this line sets the list's adapter and not
            // the field.
            this.adapter = adapter
        }
        adapter.populateItems()
        return view
    }

    override fun onLeftClick() {
        EventMessage.post(EventMessage(300))
    }

    /**
     * The adapter argument is ignored. The item comes from this class's own adapter field.
     */
    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        val item = this.adapter?.getItem(position) ?: return
        // Built from the package name, so a package "a.b" gives a link ending in "?id=a.b". The
        // Version, StoreRate and SocialTell rows use it.
        val storePage = "https://play.google.com/store/apps/details?id=" + fragment.requireContext().packageName
        // Header and Spacer rows fall to the else branch and do nothing on tap.
        when (item.type) {
            AboutItem.AboutItemType.Intro -> ScreenTimeManager.openHelp(fragment.requireActivity(), true)
            AboutItem.AboutItemType.Website -> openPage(getString(R.string.app_website))
            // Tapping the version row leads to the same store page as the rate row.
            AboutItem.AboutItemType.Version, AboutItem.AboutItemType.StoreRate -> openPage(storePage)
            AboutItem.AboutItemType.StoreMore -> openPage(getString(R.string.store_more_url))
            // Each social row's handle comes from a string resource and is added to the site's
            // base address.
            AboutItem.AboutItemType.SocialFacebook -> openPage("https://www.facebook.com/" + getString(R.string.fb))
            AboutItem.AboutItemType.SocialInstagram -> openPage("https://www.instagram.com/" + getString(R.string.ig))
            AboutItem.AboutItemType.SocialTwitter -> openPage("https://twitter.com/" + getString(R.string.tw))
            AboutItem.AboutItemType.SocialTell -> {
                val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.tell_about_screentime) + " " + storePage)
                fragment.startActivity(Intent.createChooser(share, getString(R.string.tell_a_friend)))
            }
            AboutItem.AboutItemType.ContactSupport -> {
                // SENDTO with a mailto: URI offers only apps that handle that scheme, with the
                // support address taken from a resource.
                val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.app_email)))
                fragment.startActivity(Intent.createChooser(mail, getString(R.string.support)))
            }
            AboutItem.AboutItemType.ContactPublisher -> openPage(getString(R.string.publisher_url))
            else -> {}
        }
    }

    private fun openPage(url: String) {
        // ACTION_VIEW leaves the system to choose the app that opens the URL.
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Returning false leaves long presses unconsumed.
     */
    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean = false

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {}
}
