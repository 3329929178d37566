/*
 * Lets the user spend the month and year counts held on an account's licence to extend licences
 * for one or more selected screens. onCreate reads an optional screen and account from the intent,
 * binds the views and calls refresh(), and onResume loads the account from the server while none
 * is held. refresh() rebuilds the labels and the cycle list, then updateSeekBar() sets the slider
 * range, and updateSummaryText() turns the slider position into the summary text. Picking a cycle
 * sets cycleType and resets the slider, screens are picked in another activity started with
 * request code 101, and the purchase button sends cycle, slider duration and screen hashes through
 * submitPurchase. Both network requests are kept in fields so onDestroy can cancel them.
 */
package app.licence.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.api.AccountApi
import app.account.model.Account
import app.ui.base.BaseController
import app.billing.plan.PlanSummary
import app.billing.plan.PlanType
import app.core.EventMessage
import app.core.NetworkConfig
import app.device.status.DeviceStatus
import app.network.request.ApiCallback
import app.network.request.ApiRequest
import app.screen.api.ScreenApi
import app.session.ScreenTimeManager
import app.ui.callbacks.ItemActionListener
import app.util2.DialogHelper
import app.viewer.adapters.CycleAdapter
import cloud.calderio.manager.android.R
import cloud.calderio.manager.android.controls.TitleBar
import okhttp3.ResponseBody
import java.util.Locale

/**
 * Acts as its own listener for the title bar, clicks, the slider and the cycle list items, so
 * every callback below works on the same shared fields.
 */
class LicenceScreensController(activity: AppCompatActivity) : BaseController(activity), View.OnClickListener,
    TitleBar.TitleBarListener,
    SeekBar.OnSeekBarChangeListener,ItemActionListener {
    private var layoutMain: LinearLayout? = null
    private var titleBar: TitleBar? = null
    private var accountText: TextView? = null
    private var availableText: TextView? = null
    private var screensLayout: FrameLayout? = null
    private var screenText: TextView? = null
    private var screenDescText: TextView? = null
    private var cycleText:TextView?=null
    private var cycleList:RecyclerView?=null
    private var cycleAdapter:CycleAdapter?=null
    private var durationLayout: LinearLayout? = null
    private var durationText: TextView? = null
    private var seekBar: SeekBar? = null
    private var summaryLayout: LinearLayout? = null
    private var summaryText: TextView? = null
    private var totalLayout: FrameLayout? = null
    private var purchaseButton: Button? = null
    private var handler = Handler()
    /**
     * Held only so onDestroy can cancel a purchase still in flight.
     */
    private var submitRequest: ApiRequest<ResponseBody>? = null
    private var licenceRequest: ApiRequest<ResponseBody>? = null
    /**
     * Null means no usable account yet; onResume keeps fetching one until it is set.
     */
    private var account:Account?=null
    /**
     * Screens whose licences will be extended; the result of the selection activity replaces the
     * whole list.
     */
    private var selectedScreens:MutableList<DeviceStatus> = ArrayList()
    /**
     * Stays None until refresh finds a non-zero count or the user taps a cycle item; refresh never
     * sets it back to None.
     */
    private var cycleType:PlanType= PlanType.None
    /**
     * Same list instance given to CycleAdapter, so refresh clears and refills it in place and then
     * asks the adapter to update.
     */
    private var cycleItems:MutableList<PlanSummary> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen bundle is optional; without it the page opens with no screen selected.
        val bndScreen = activity.intent.getBundleExtra(getString(R.string.key_screen))
        val screen = DeviceStatus.fromBundle(activity,bndScreen)
        if(screen!=null){
            selectedScreens.add(screen)
        }
        val bndAccount = activity.intent.getBundleExtra(getString(R.string.key_account))
        account = Account.Factory.fromBundle(activity,bndAccount)
        // An account without a hash is dropped so that onResume fetches a fresh one from the
        // server.
        if(account?.hash==null){
            account = null
        }
        activity.setContentView(R.layout.controller_licence_screens)
        layoutMain = activity.findViewById(R.id.layoutMain)
        titleBar = activity.findViewById(R.id.titleBar)
        titleBar?.setTitle(getString(R.string.extend_screen_licence))
        titleBar?.setOnButtonListener(this)
        accountText = activity.findViewById(R.id.textAccount)
        availableText = activity.findViewById(R.id.textAvailable)
        screensLayout = activity.findViewById(R.id.layoutScreens)
        screenText = activity.findViewById(R.id.textScreen)
        screenDescText = activity.findViewById(R.id.textScreenDesc)
        screensLayout?.setOnClickListener(this)
        cycleAdapter = CycleAdapter(activity, cycleItems, this)
        cycleText = activity.findViewById(R.id.textCycle)
        cycleList = activity.findViewById(R.id.cycleList)
        cycleList?.itemAnimator = DefaultItemAnimator()
        cycleList?.layoutManager = GridLayoutManager(activity,2)
        cycleList?.adapter = cycleAdapter
        cycleList?.setHasFixedSize(true)
        durationLayout = activity.findViewById(R.id.layoutDuration)
        durationText = activity.findViewById(R.id.textDuration)
        seekBar = activity.findViewById(R.id.seekBar)
        seekBar?.setOnSeekBarChangeListener(this)
        summaryLayout = activity.findViewById(R.id.layoutSummary)
        summaryText = activity.findViewById(R.id.textSummary)
        totalLayout = activity.findViewById(R.id.layoutTotal)
        val textTotal = activity.findViewById<TextView>(R.id.textTotal)
        purchaseButton = activity.findViewById(R.id.buttonPurchase)
        purchaseButton?.setOnClickListener(this)
        // Runs before any account is loaded, so the page first shows its empty state with no
        // cycles and the purchase button hidden.
        refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        licenceRequest?.cancel()
        licenceRequest = null
        submitRequest?.cancel()
        submitRequest = null
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Also runs on every later resume, for example after returning from screen selection,
        // while the first load has not succeeded.
        if(account==null){
            requestLicence()
        }
    }

    fun setLicence(a:Account){
        this.account= a
    }
    private fun requestLicence(){
        val api = NetworkConfig.retrofit.create(AccountApi::class.java)
        val params = ScreenTimeManager.buildAuthHeaders(activity)
        val call = api.getAccount(params)
        val handler = object :ApiCallback<ResponseBody>{
            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                // The error dialog's action calls requestLicence(), which offers a way to try the
                // load again.
                DialogHelper.showMessage(activity,message,{requestLicence()})
            }

            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, content: ResponseBody?) {
                val json = request?.response
                // The account is read from the key_data object of the parsed response; a missing
                // response or an object that cannot be parsed goes to onError, which offers a
                // retry.
                val a = if(json==null){null}else{Account.Factory.fromJson(activity,json.optJSONObject(getString(R.string.key_data)))}
                if(a==null){
                    val msg = getString(R.string.error_occurred)
                    this.onError(request,msg)
                }else{
                    hideLoading()
                    setLicence(a)
                    refresh()
                    // Checked after refresh, so the page is already drawn when the user is told
                    // that the account has neither months nor years.
                    if((account?.licence?.months?:0)==0&&(account?.licence?.years?:0)==0){
                        DialogHelper.showConfirm(activity,getString(R.string.screen_licence),getString(R.string.no_licence_on_account),{})
                    }
                }
            }
        }
        licenceRequest = ApiRequest(activity, call, handler)
        licenceRequest?.execute()
    }

    private fun submitPurchase(duration:Int){
        // Any cycle other than Monthly sends the yearly key, but onPurchaseClick never calls this
        // while the cycle is None.
        val cycle = if(cycleType==PlanType.Monthly){getString(R.string.key_monthly)}else{getString(R.string.key_yearly)}
        // Hashes are sent as one comma-and-space separated string, for example two screens give
        // "h1, h2".
        val hashes = selectedScreens.filter { i-> i.hash!=null}.mapNotNull { i -> i.hash }.joinToString(", ")
        val api = NetworkConfig.retrofit.create(ScreenApi::class.java)
        val params = ScreenTimeManager.buildAuthHeaders(activity)
        val call = api.createLicence(params,cycle,duration,hashes)
        val handler = object :ApiCallback<ResponseBody>{
            override fun onError(request: ApiRequest<ResponseBody>?, message: String) {
                hideLoading()
                DialogHelper.showMessage(activity,message)
            }

            override fun onStart(request: ApiRequest<ResponseBody>?) {
                showLoading()
            }

            override fun onSuccess(request: ApiRequest<ResponseBody>?, content: ResponseBody?) {
                // A success callback without a parsed response is handled as an error, using the
                // request's own message when it has one.
                if(request?.response==null){
                    val msg = request?.message?:getString(R.string.error_occurred)
                    this.onError(request,msg)
                }else{
                    hideLoading()
                    // Posts event code 1000 with an empty DeviceStatus before the confirmation
                    // dialog, so listeners get it even if the dialog is never confirmed.
                    EventMessage.post(EventMessage(1000, null, DeviceStatus()))
                    DialogHelper.showConfirm(activity,getString(R.string.screen_licence),request.message,{ close() })
                }
            }
        }
        submitRequest = ApiRequest(activity, call, handler)
        submitRequest?.execute()
    }

    private fun refresh(){
        accountText?.text = account?.name
        availableText?.text = Account.Factory.describeLicence(activity,account)
        // The format receives the count and a plural suffix, empty for exactly one screen and "s"
        // otherwise.
        screenText?.text = if(selectedScreens.size==0){ getString(R.string.no_screen_selected) }else{String.format(getString(R.string.format_screens_selected),selectedScreens.size,(if (selectedScreens.size==1){""}else{"s"}))}
        val gScreenDesc = {if(selectedScreens.size==0){getString(R.string.screen_extend_desc)}else{selectedScreens.joinToString(", ") { i-> i.title as CharSequence }}}
        screenDescText?.text = gScreenDesc()
        val intThisMonthCount = account?.licence?.months?:0
        val intThisYearCount = account?.licence?.years?:0
        cycleItems.clear()
        // Monthly wins whenever the account has months, even if Yearly was picked earlier; with 6
        // months and 2 years a refresh after screen selection switches back to Monthly.
        if(intThisMonthCount>0) {
            cycleType=PlanType.Monthly
            cycleItems.add(PlanSummary(cycleType, getString(R.string.monthly),cycleType==PlanType.Monthly))
        }
        if(intThisYearCount>0) {
            // Yearly becomes the default only when no cycle was set by the monthly branch or a
            // previous choice.
            if(cycleType== PlanType.None) {
                cycleType = PlanType.Yearly
            }
            cycleItems.add(PlanSummary(PlanType.Yearly, getString(R.string.yearly),cycleType==PlanType.Yearly))
        }
        cycleAdapter?.update()
        cycleText?.visibility = if(cycleItems.size==0){View.GONE}else{View.VISIBLE}
        updateSeekBar()
    }

    private fun updateSeekBar(){
        // With no screens the range is worked out as for one screen, so the user still sees how
        // much a single screen could get.
        val screenCount = if(selectedScreens.size==0){1}else{selectedScreens.size}
        val max:Int
        val timeUnit:String
        if(cycleType== PlanType.Monthly){
            timeUnit= getString(R.string.months)
            val months = account?.licence?.months?:0
            // Integer division keeps duration times screen count within the months available, for
            // example 7 months over 3 screens gives a maximum of 2.
            max = if(months>0){months/screenCount}else{0}
        }else if(cycleType== PlanType.Yearly){
            timeUnit= getString(R.string.years)
            val years = account?.licence?.years?:0
            max = if(years>0){years/screenCount}else{0}
        }else{
            timeUnit= ""
            max = 0
        }
        seekBar?.max = max
        // Set after max; when max is 0 the SeekBar clamps the progress to 0.
        seekBar?.progress = 1
        updateSummaryText()
        if(max==0){
            // Overwrites the summary just written by updateSummaryText when nothing can be bought
            // with the current cycle.
            summaryText?.text= String.format(getString(R.string.format_insufficient_licence),timeUnit)
        }
        // The slider is only shown when there is more than one duration to choose from and at
        // least one screen is selected.
        durationLayout?.visibility = if(max>1&&selectedScreens.size!=0){View.VISIBLE}else{View.GONE}
        purchaseButton?.visibility = if(max==0||selectedScreens.size==0){View.GONE}else{View.VISIBLE}
    }
    private fun updateSummaryText(){
        // The slider position is the duration in the chosen cycle's units.
        val duration = seekBar?.progress?:1
        var timeUnit:String
        var timeUnitShort:String
        var selectedItemText:String
        // Every cycle other than Monthly, None included, is described with yearly words.
        if(cycleType== PlanType.Monthly){
            selectedItemText = getString(R.string.monthly)
            timeUnit = getString(R.string.month)
            timeUnitShort = getString(R.string.months)
        }else{
            selectedItemText = getString(R.string.yearly)
            timeUnit = getString(R.string.year)
            timeUnitShort = getString(R.string.years)
        }
        // The singular unit is used only when the duration is exactly 1.
        val durationUnit = String.format(getString(R.string.format_d_s),duration,if(duration==1){timeUnit}else{timeUnitShort})
        durationText?.text= durationUnit
        val summary = String.format(getString(R.string.format_licence_summary),durationUnit,selectedItemText.lowercase(Locale.getDefault()),selectedScreens.size,getString(if(selectedScreens.size==1){R.string.screen}else{R.string.screens}).lowercase(Locale.getDefault()))
        summaryText?.text = summary
        summaryLayout?.visibility = if(selectedScreens.size==0){View.GONE}else{View.VISIBLE}
        // The total row is always hidden here.
        totalLayout?.visibility = View.GONE
    }

    private fun onPurchaseClick () {
        val duration=seekBar?.progress?:1
        // Cycle is checked before screens, so with neither chosen only the missing cycle is
        // reported.
        when{
            cycleType== PlanType.None ->{
                DialogHelper.showSnackbar(layoutMain!!,getString(R.string.no_cycle_selected))
                return
            }
            selectedScreens.size==0 ->{
                DialogHelper.showSnackbar(layoutMain!!,getString(R.string.no_screen_selected))
                return
            }
            else ->{
                DialogHelper.hideKeyboard(activity,layoutMain!!)
                submitPurchase(duration)
            }
        }
    }

    override fun onLeftClick() {
        close()
    }

    override fun onSearch(phrase: String) {
        super<TitleBar.TitleBarListener>.onSearch(phrase)

    }

    override fun onRightClick() {
        requestLicence()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 101 matches the request code passed to startMultipleSelection in onClick.
        if(requestCode==101&&resultCode==Activity.RESULT_OK&&data!=null){
            val json = data.extras?.getString(getString(R.string.key_proxy_data))
            val screens = DeviceStatus.listFromString(activity,json)
            if(screens!=null){
                // Null entries and screens without a hash are dropped, and the rest replace the
                // previous selection instead of being added to it.
                val list = screens.filterNotNull().filter { i-> i.hash!=null }
                selectedScreens.clear()
                selectedScreens.addAll(list)
                refresh()
            }
        }
    }

    override fun onBackPressed(): Boolean {
        close()
        return false
    }

    override fun onClick(view: View) {
        if(view==screensLayout){
            ScreenTimeManager.startMultipleSelection(activity,selectedScreens,101)
        }else if(view==purchaseButton){
            onPurchaseClick()
        }
    }

    override fun onProgressChanged(seek: SeekBar?, value: Int, fromTouch: Boolean) {
        // Only drags by the user are handled here; updateSeekBar refreshes the summary itself
        // after changing the slider in code.
        if(fromTouch){
            updateSummaryText()
        }
    }

    override fun onStartTrackingTouch(seek: SeekBar?) {
    }

    override fun onStopTrackingTouch(seek: SeekBar?) {
    }

    override fun onItemClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int) {
        val item = cycleAdapter?.getItem(position)?:return
        // Toggles the tapped item in the adapter before cycleType is changed, then the slider
        // range is rebuilt for the new cycle.
        cycleAdapter?.toggleItem(item)
        cycleType = item.type
        updateSeekBar()
    }

    override fun onItemLongClick(adapter: RecyclerView.Adapter<*>?, view: View?, position: Int): Boolean {
        // Reports the long press as handled and does nothing else.
        return true
    }

    override fun onItemTouch(adapter: RecyclerView.Adapter<*>?, touchView: View?, position: Int) {
    }
}
