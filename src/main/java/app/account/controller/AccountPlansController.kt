/*
 * Shows the account's subscription plans as swipeable pages, with a row of dot indicators, and
 * lets the user reload them. The first resume fetches the plan list through AccountApi.getPlans,
 * parses the response's data array into Products, and rebuilds the dots and the pager from that
 * list. The plans list and the fragments map are shared with the inner pager adapter, which builds
 * one ProxyFragment per plan on demand and caches it by position. The plan id passed in the intent
 * chooses the first page shown and is also copied into each page's arguments.
 */
package app.account.controller

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.account.api.AccountApi
import app.account.model.Product
import app.ui.base.BaseController
import app.core.NetworkConfig
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.session.ScreenTimeManager
import app.ui.proxy.ProxyFragment
import app.util2.DialogHelper
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody

class AccountPlansController(act: AppCompatActivity) : BaseController(act),
    ViewPager.OnPageChangeListener, TitleBar.TitleBarListener {

    private var titleBar: TitleBar? = null
    private var viewPager: ViewPager? = null
    private var dotLayout: LinearLayout? = null
    private var pagerAdapter: PlanPagerAdapter? = null
    private var dataLoaded: Boolean = false
    private var plansRequest: ApiRequest<ResponseBody>? = null
    /**
     * Position-to-fragment cache filled by getItem; it is cleared whenever plans is replaced,
     * because otherwise a position would map to a page built for the old list.
     */
    private val fragments: MutableMap<Int, ProxyFragment> = LinkedHashMap()
    private val plans: MutableList<Product> =
        ArrayList()
    private val dots: MutableList<ImageView> = ArrayList()
    /**
     * Read from the intent's key_current extra; -1 means no current plan was passed.
     */
    private var currentPlanId = -1

    /**
     * Moves to the page whose plan id equals currentPlanId, or to the middle page when no id was
     * passed: 5 plans give index 2, 4 plans give index 2, and 0 plans give 0. A passed id that
     * matches no plan leaves the pager where it is.
     */
    private fun selectCurrentPlan() {
        if (currentPlanId != -1) {
            for (i in plans.indices) {
                val p = plans[i]
                if (p.id != null && p.id == currentPlanId) {
                    viewPager?.setCurrentItem(i, true)
                    break
                }
            }
        } else {
            val count = plans.size
            viewPager?.setCurrentItem(count / 2, true)
        }
    }

    private fun loadPlans() {
        val callService = NetworkConfig.retrofit.create(AccountApi::class.java)
        // Auth headers are built anew from ScreenTimeManager for each load.
        val call = callService.getPlans(ScreenTimeManager.buildAuthHeaders(activity))
        plansRequest = ApiRequest(activity, call, object : ApiCallback<ResponseBody> {
            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(result: ApiRequest<ResponseBody>?, value: ResponseBody?) {
                // A missing parsed response is routed to onError with the request's message, or a
                // generic one, and dataLoaded stays unchanged.
                if (result?.response != null) {
                    val arr = result.response?.optJSONArray(getString(
                        R.string.key_data))
                    val items = Product.listFromJson(activity, arr)
                    hideLoading()
                    // Cached fragments are dropped with the plans, from the fragment manager too (where
                    // the pager would find them again by tag), so getItem rebuilds pages from the new
                    // list instead of reusing stale ones.
                    activity.supportFragmentManager.beginTransaction().apply { fragments.values.forEach { remove(it) } }.commitNowAllowingStateLoss()
                    fragments.clear()
                    plans.clear()
                    // A null list from listFromJson leaves plans empty, so the pager and the dots
                    // come up empty.
                    if (items != null) {
                        plans.addAll(items)
                    }
                    buildDots()
                    // Detaching the adapter first makes the pager discard pages built for the
                    // previous plan list before the new one is attached; it also goes back to the
                    // first page, so the position is read before.
                    val position = viewPager?.currentItem ?: 0
                    viewPager?.setAdapter(null)
                    setupPager()
                    // The initial plan is selected only on the first load; later reloads from
                    // onRightClick keep the user's position.
                    if (!dataLoaded) {
                        selectCurrentPlan()
                    } else {
                        viewPager?.currentItem = position
                    }
                    dataLoaded = true
                } else {
                    onError(result, result?.message ?: getString(R.string.error_occurred))
                }
            }

            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity, message) { }
            }
        })
        plansRequest?.execute()
    }

    private fun reloadPlans() {
        loadPlans()
    }

    /**
     * Rebuilds one 10dp dot per plan, with 4dp on each side. The first dot starts highlighted to
     * match page 0, and onPageScrolled updates the dots afterwards.
     */
    private fun buildDots() {
        dotLayout?.removeAllViews()
        val d10 = DialogHelper.dpToPx(10f).toInt()
        val d8 = DialogHelper.dpToPx(8f).toInt()
        dots.clear()
        for (i in plans.indices) {
            val imageView = ImageView(activity)
            imageView.setImageResource(if (i == 0) R.drawable.ic_circle_base else R.drawable.ic_circle_gray)
            val param = LinearLayout.LayoutParams(d10, d10)
            param.setMargins(d8 / 2, 0, d8 / 2, 0)
            dotLayout!!.addView(imageView, param)
            dots.add(imageView)
        }
    }

    private fun setupPager() {
        fragments.clear()
        // A limit equal to the plan count keeps every plan page on either side of the current one
        // built; with no adapter, the limit falls back to 3.
        viewPager?.offscreenPageLimit = pagerAdapter?.count ?: 3
        viewPager?.adapter = pagerAdapter
        pagerAdapter?.notifyDataSetChanged()
    }

    private fun refreshPlans() {
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched only until a load succeeds, because dataLoaded is set only on a
        // successful response; after a failed load, the next resume tries again.
        if (!dataLoaded) {
            loadPlans()
        } else {
            refreshPlans()
        }
    }

    override fun onLeftClick() {
        close()
    }

    override fun onOptionClick() {
        super.onOptionClick()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // position is the leftmost visible page, so swiping forward highlights the next dot only
        // once that page settles, while swiping back highlights the previous dot as soon as the
        // drag starts.
        for ((i, d) in dots.withIndex()) {
            if (i == position) {
                d.setImageResource(R.drawable.ic_circle_base)
            } else {
                d.setImageResource(R.drawable.ic_circle_gray)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onSearch(phrase: String) {
        super.onSearch(phrase)
    }

    override fun onRightClick() {
        // The title bar's right button reloads the list; after a successful first load, loadPlans
        // keeps the current page instead of reselecting the plan.
        reloadPlans()
    }

    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentPlanId = activity.intent.getIntExtra(getString(R.string.key_current), -1)

        activity.setContentView(R.layout.controller_plan)
        val layoutMain = activity.findViewById<FrameLayout>(R.id.layoutMain)
        titleBar = activity.findViewById(R.id.titleBar)

        titleBar?.setOnButtonListener(this)

        // Main View
        dotLayout = activity.findViewById(R.id.layoutDot)
        viewPager = activity.findViewById(R.id.viewPager)
        pagerAdapter = PlanPagerAdapter(activity.supportFragmentManager)

        val dp40 = DialogHelper.dpToPx(40f).toInt()
        // With clipToPadding off, the padding lets neighbouring pages show at the edges: 40dp left
        // and right, 20dp top, 10dp bottom, and a 20dp gap between pages.
        viewPager?.setClipToPadding(false)
        viewPager?.setPadding(dp40, dp40 / 2, dp40, dp40 / 4)
        viewPager?.setPageMargin(dp40 / 2)
        viewPager?.addOnPageChangeListener(this)
        // No plans exist yet at this point, so this only clears the dot row.
        buildDots()
    }

    /**
     * This Adapter keeps track of the fragments already created for each position.
     */
    inner class PlanPagerAdapter(fm: FragmentManager?) :
        FragmentPagerAdapter(fm!!, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Builds a page only for a position that is not cached yet, from the plan's bundle with
         * currentPlanId added under key_current. If toBundle returns null, the page is created
         * with no arguments and no current id. The adapter's behaviour flag resumes only the
         * current page's fragment.
         */
        override fun getItem(position: Int): Fragment {
            if (fragments[position] == null) {
                val plan = plans[position]
                val bundle = plan.toBundle(activity)
                if (bundle != null) {
                    bundle.putInt(getString(
                        R.string.key_current), currentPlanId)
                }
                fragments[position] =
                    ProxyFragment.newInstance(activity, 2, bundle)
            }
            return fragments[position] ?: ProxyFragment()
        }

        override fun getPageTitle(index: Int): CharSequence {
            // A plan without a title gives an empty page title.
            return plans[index].title ?: ""
        }

        override fun getCount(): Int {
            // The count follows plans directly, which is why loadPlans reattaches the pager
            // through setupPager after replacing the list.
            return plans.size
        }
    }
}
