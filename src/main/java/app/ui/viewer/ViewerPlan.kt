/*
 * Shows one plan read from the fragment arguments: its title, description, bulleted features and
 * monthly and yearly prices. The arguments also carry the current plan's id, and comparing the two
 * ids decides whether the select button reads select, upgrade or downgrade. Tapping more shares a
 * pricing text built from the plan code. Tapping select returns the plan as a bundle with
 * RESULT_OK and finishes the activity.
 */
package app.ui.viewer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.account.model.Product
import app.http.JsonListUtils
import app.ui.fragments.BackHandlingFragment
import app.ui.fragments.FragmentDelegate
import app.util2.ShareHelper
import cloud.calderio.manager.android.R

class ViewerPlan(fragment: BackHandlingFragment) : FragmentDelegate(fragment), View.OnClickListener {
    private var titleView: TextView? = null
    private var descView: TextView? = null
    private var monthlyView: TextView? = null
    private var yearlyView: TextView? = null
    private var featuresView: TextView? = null
    private var moreButton: Button? = null
    private var selectButton: Button? = null

    private var plan : Product? = null
    /**
     * Stays -1 when the arguments do not carry the current plan.
     */
    private var currentPlanId : Int = -1
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val v = inflater.inflate(R.layout.viewer_plan, container, false)

        titleView = v.findViewById(R.id.textTitle)
        descView = v.findViewById(R.id.textDesc)
        monthlyView = v.findViewById(R.id.textMonthly)
        yearlyView = v.findViewById(R.id.textYearly)
        featuresView = v.findViewById(R.id.textFeatures)

        moreButton = v.findViewById(R.id.buttonMore)
        selectButton = v.findViewById(R.id.buttonSelect)

        moreButton?.setOnClickListener(this)
        selectButton?.setOnClickListener(this)

        plan = Product.fromBundle(activity, fragment.arguments)
        currentPlanId = fragment.arguments?.getInt(getString(R.string.key_current), -1) ?: -1

        titleView?.text = plan?.title
        descView?.text = plan?.description
        val features = plan?.features
        // Features ["A","B"] become "• A\n• B". A null or empty list clears the text.
        if (features != null && features.isNotEmpty()) {
            featuresView?.text = "• " + features.joinToString(separator = "\n• ")
        }
        else
            featuresView?.text = ""
        val currency = plan?.currency ?: ""
        val monthly = plan?.monthlyPrice ?: 0.00
        val yearly  = plan?.yearlyPrice ?: 0.00
        // The free label appears only when both prices are zero. Monthly 0 with yearly 50 still
        // shows the formatted monthly price of 0.
        val price = if (monthly == 0.00 && yearly == 0.00) getString(R.string.free)
                    else String.format(getString(R.string.format_screen_month), currency, JsonListUtils.formatNumber(monthly)).trim()
        monthlyView?.text = price
        // A negative monthly price hides the row, and zero keeps it visible.
        monthlyView?.visibility = if (monthly < 0) View.GONE else View.VISIBLE

        // A zero yearly price leaves a single space instead of a formatted price.
        val yearlyText = if (yearly != 0.00) String.format(getString(R.string.format_screen_year), currency, JsonListUtils.formatNumber(yearly)).trim() else " "
        yearlyView?.text = yearlyText
        yearlyView?.visibility = if (yearly < 0) View.GONE else View.VISIBLE

        // The button is hidden only when the code is an empty string. A null code or null plan
        // leaves it visible.
        moreButton?.visibility = if (plan?.code?.isEmpty() == true) View.GONE else View.VISIBLE

        val planId = plan?.id ?: -1
        // Plan 3 against current 2 reads upgrade, and against current 5 reads downgrade. If either
        // id is -1, or they are equal, it reads select.
        if (planId == -1 || currentPlanId == -1 || planId == currentPlanId)
            selectButton?.setText(R.string.select)
        else selectButton?.setText(if (planId > currentPlanId) R.string.upgrade else R.string.downgrade)
        return v
    }
    
    override fun onClick(v: View) {
       if (v == moreButton)
       {
           // Joins the pricing string and the plan code with the slash format. A null code
           // contributes an empty string.
           val invite = String.format(getString(R.string.format_s_slash_s), getString(R.string.app_pricing), plan?.code ?: "")
           ShareHelper.share(this.activity, invite)
       }
       else if (v == selectButton)
       {
           // With no plan, an empty bundle is returned, so the caller still gets RESULT_OK.
           val data = Intent().apply {
               putExtras(plan?.toBundle(activity) ?: Bundle())
           }
           activity.setResult(Activity.RESULT_OK, data)
           activity.finish()
       }
    }

    companion object {
        private val TAG = ViewerPlan::class.java.simpleName
    }
}
