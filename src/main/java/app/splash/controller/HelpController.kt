/*
 * Runs a four-page help pager whose button moves forward one page and, on the last page, finishes
 * the activity. Each page is a ProxyFragment of type 3, given its title, text and icon from pages.
 * onPageSelected keeps the button label in step with the page, whether the page was reached by the
 * button or by swiping. Unless the intent asked only to return, finishing first starts the type 0
 * screen with key_load set to false.
 */
package app.splash.controller

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.session.ScreenTimeManager
import app.ui.base.BaseController
import app.ui.proxy.ProxyFragment
import cloud.calderio.manager.android.R

/**
 * The help: a page each for what the app manages (title, text and icon, shown by ViewerStart). The button goes to
 * the next page and, on the last one, ends the help; unless the help was opened only to return, the splash then
 * shows without loading again.
 */
class HelpController(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener,
    ViewPager.OnPageChangeListener {

    /**
     * Title string, text string and icon drawable of each page; the list order is the paging
     * order, and its size marks the last page.
     */
    private val pages = listOf(
        Triple(R.string.screens, R.string.help_screens, R.drawable.ic_tv_black_24dp),
        Triple(R.string.contents, R.string.help_contents, R.drawable.ic_photo_black_24dp),
        Triple(R.string.playlists, R.string.help_playlists, R.drawable.ic_playlist_play_black_24dp),
        Triple(R.string.schedules, R.string.help_schedules, R.drawable.ic_event_black_24dp)
    )

    private var viewPager: ViewPager? = null
    private var nextButton: Button? = null
    /**
     * Set from key_return by openHelp; true means the last page only finishes the activity.
     */
    private var returnOnly = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        returnOnly = activity.intent.getBooleanExtra(getString(R.string.key_return), false)
        activity.setContentView(R.layout.controller_help)

        nextButton = activity.findViewById(R.id.buttonNext)
        nextButton?.setOnClickListener(this)

        viewPager = activity.findViewById(R.id.viewPager)
        viewPager?.adapter = object : FragmentPagerAdapter(activity.supportFragmentManager,
            BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = pages.size

            // The pager asks for a page only when it holds no fragment for that position, so each
            // page's arguments are built when first needed.
            override fun getItem(position: Int): Fragment {
                val bundle = Bundle()
                bundle.putString(getString(R.string.key_title), getString(pages[position].first))
                bundle.putString(getString(R.string.key_desc), getString(pages[position].second))
                bundle.putInt(getString(R.string.key_icon), pages[position].third)
                // Type 3 is ViewerStart in delegateFor, which shows these title, text and icon
                // arguments.
                return ProxyFragment.newInstance(activity, 3, bundle)
            }
        }
        viewPager?.addOnPageChangeListener(this)
        // The listener reports only page changes, so the label for the first page is set here.
        updateButton()
    }

    private fun updateButton() {
        // With 4 pages, index 3 is the last; a missing pager reads as page 0.
        val last = (viewPager?.currentItem ?: 0) >= pages.size - 1
        nextButton?.setText(if (last) R.string.help_done else R.string.help_next)
    }

    override fun onClick(view: View?) {
        val position = viewPager?.currentItem ?: 0
        if (position < pages.size - 1) {
            viewPager?.currentItem = position + 1
        } else {
            if (!returnOnly) {
                // Type 0 is the splash in getActivityDelegate; it is started before this activity
                // finishes, so the task does not end up empty.
                startIntent(ScreenTimeManager.createProxyIntent(activity, 0).putExtra(getString(R.string.key_load), false))
            }
            activity.finish()
        }
    }

    override fun onPageSelected(position: Int) {
        updateButton()
    }

    /**
     * Only a selected page changes the button; scrolling and scroll state are ignored.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
