/*
 * Drives the shop screens through Robolectric against the server that StandIn.start launches for
 * each test. Each test logs in as "demo" and reaches the shop from the drawer with openShop. It
 * taps a button, then opens the activity the tap started with StandIn.open, which checks the
 * intent's proxy type and consumes the intent. A child's result goes back to its parent through
 * returnResult, using the intent peeked before open. Process-wide state is reset around every
 * test: the screen picker's shared presenter before it, and the billing test store, the socket and
 * the server after it.
 */
package cloud.calderio.manager.android;

import static cloud.calderio.manager.android.StandIn.content;
import static cloud.calderio.manager.android.StandIn.dialog;
import static cloud.calderio.manager.android.StandIn.holder;
import static cloud.calderio.manager.android.StandIn.message;
import static cloud.calderio.manager.android.StandIn.open;
import static cloud.calderio.manager.android.StandIn.returnResult;
import static cloud.calderio.manager.android.StandIn.row;
import static cloud.calderio.manager.android.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.dashboard.viewer.ViewerDashboardFragment;
import app.screens.detail.ScreenListFragment;
import app.session.ScreenTimeManager;
import app.session.ScreenTimeSocket;
import app.ui.base.BaseController;
import app.viewer.shop.ViewerShop;
import cloud.calderio.manager.android.activities.ActivityBase;
import cloud.calderio.manager.android.activities.ActivityMain;
import standin.server.StandInServer;

/** The shop: plan and licence balance, plan change, buying a licence from the (unpaid) store, assigning licences to screens. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Set by each test from StandIn.start; it stays null if start throws, which is why stop checks
     * it.
     */
    private StandInServer server;

    /** The screen picker's presenter outlives the main screen (a process-wide field): each test starts as a fresh process would. */
    @Before
    public void forgetTheList() {
        ScreenListFragment.Companion.setSharedPresenter(null);
    }

    @After
    public void stop() {
        // Two tests install products and purchases into the billing test store. Clearing it here
        // means the next test starts with a store that offers no products, which buyingALicence
        // relies on before it sets its own.
        BillingClient.setStoreForTests(null, null);
        // The socket is stopped through its Companion, so it does not outlive the test, and this
        // happens before the server it talks to goes down.
        ScreenTimeSocket.Companion.stop();
        if (server != null) server.stop();
    }

    /** Logs in, taps the drawer's Shop section and waits for the account. */
    private static View openShop(Activity main) {
        ViewGroup left = main.findViewById(R.id.layoutLeft);
        // The drawer's list is added to layoutLeft asynchronously, so row() would find no
        // RecyclerView at child 0 until this holds.
        StandIn.waitFor(() -> left.getChildCount() > 0);
        row((RecyclerView) left.getChildAt(0), "Shop").performClick();
        // Both checks are needed: the presenter becomes ViewerShop before its view is created, and
        // the caller reads texts from that view.
        StandIn.waitFor(() -> content(main).getPresenter() instanceof ViewerShop && content(main).getView() != null);
        View shop = content(main).getView();
        // The account name arrives from the server, so waiting for it means the plan and balance
        // texts the tests read next are already filled.
        StandIn.waitFor(() -> text(shop, R.id.textAccount).equals("Demo Account"));
        return shop;
    }

    private static boolean loading(Activity activity) {
        // Assumes the activity is an ActivityBase whose lifecycle delegate is a BaseController. It
        // reports whether that controller's progress indicator is up.
        return ((BaseController) ((ActivityBase) activity).getLifecycleDelegate()).isProgressShowing();
    }

    private static SkuDetails product(String sku, long micros) throws JSONException {
        // Prices are in micros, so 3990000 shows as "EUR 3.99" and 39990000 as "EUR 39.99", as the
        // buying test asserts.
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"EUR\"}");
    }

    @Test
    public void shopShowsThePlanAndBalanceAndAPickedPlanChangesTheAccountsPlan() {
        server = StandIn.start();
        ActivityController<ActivityMain> controller = StandIn.mainController();
        Activity main = controller.get();
        View shop = openShop(main);
        assertEquals("Professional", text(shop, R.id.textPlan));
        assertEquals("12 Months, 2 Years available", text(shop, R.id.textLicenceDesc));

        // Leaving the app puts no loading over the shop
        controller.pause();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The activity is resumed again so the plan button is tapped in the state a user would be
        // in.
        controller.resume();

        shop.findViewById(R.id.layoutButtonPlan).performClick();
        // peek, not get, keeps the intent queued: open() below consumes it, and returnResult needs
        // this same intent to match the result.
        Intent started = shadowOf(main).peekNextStartedActivity();
        assertEquals(2, started.getIntExtra(main.getString(R.string.key_current), 0));
        Activity plans = open(main, 9);
        ViewPager pager = plans.findViewById(R.id.viewPager);
        // ViewPager builds page views lazily, so requiring three attached children makes sure the
        // loop below can find every plan's page.
        StandIn.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3 && pager.getChildCount() == 3);
        View business = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The loop keeps the last page titled Business. If none matches, business stays null
            // and the next line throws.
            if (text(pager.getChildAt(i), R.id.textTitle).equals("Business")) business = pager.getChildAt(i);
        }
        assertEquals(plans.getString(R.string.upgrade), text(business, R.id.buttonSelect));
        business.findViewById(R.id.buttonSelect).performClick();
        // The Select tap must have finished the plan screen, or returnResult's assertion fails.
        // Its result is then delivered to the main screen.
        returnResult(main, started, plans);

        AlertDialog changed = dialog();
        assertEquals("The plan has been changed to Business", message(changed));
        changed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> content(main).getPresenter() instanceof ViewerDashboardFragment);
        // The picked plan must reach the session's current account, not only the dialog. Reopening
        // the shop below shows the same plan from the drawer.
        assertEquals("Business", ScreenTimeManager.INSTANCE.getCurrentAccount().getPlan().getTitle());
        assertEquals("Business", text(openShop(main), R.id.textPlan));
    }

    @Test
    public void restoreWithTheUnpaidStoreFindsNoPurchases() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View shop = openShop(main);
        shop.findViewById(R.id.layoutButtonRestore).performClick();
        // No store purchases are configured here, because stop() cleared them, so restore reports
        // none.
        assertEquals(main.getString(R.string.no_purchases_found), message(dialog()));
    }

    @Test
    public void buyingALicenceListsTheStoresProductsAndTheUnpaidStoreCompletesNoPurchase() throws JSONException {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View shop = openShop(main);
        shop.findViewById(R.id.layoutButtonLicence).performClick();
        // open() checks that the licence button started an activity with proxy type 75 before
        // creating it.
        Activity buy = open(main, 75);
        StandIn.waitFor(() -> !loading(buy));
        assertEquals(StandIn.available(12, 2), text(buy.getWindow().getDecorView(), R.id.textAvailable));
        RecyclerView products = buy.findViewById(R.id.productList);
        assertEquals(0, products.getAdapter().getItemCount());
        // With no store products, the list is empty and its heading is hidden.
        assertEquals(View.GONE, buy.findViewById(R.id.textProducts).getVisibility());

        BillingClient.setStoreForTests(List.of(product("licence.monthly", 3990000), product("licence.yearly", 39990000)), null);
        // The title bar's right button makes the screen ask the store again, now with the two
        // products set.
        buy.findViewById(R.id.titleBarRight).performClick();
        // The two SKUs show as one row, whose price follows the cycle picked below: monthly gives
        // 3.99, and picking yearly gives 39.99.
        StandIn.waitFor(() -> !loading(buy) && products.getAdapter().getItemCount() == 1);
        assertEquals("EUR 3.99", text(holder(products, 0).itemView, R.id.textPrice));
        row(buy.findViewById(R.id.cycleList), buy.getString(R.string.yearly)).performClick();
        assertEquals("EUR 39.99", text(holder(products, 0).itemView, R.id.textPrice));

        holder(products, 0).itemView.performClick();
        StandIn.waitFor(() -> !loading(buy));
        // Robolectric resets shadows between tests, so null here means this test showed no alert
        // at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(buy.isFinishing());
    }

    @Test
    public void aStorePurchaseTheServerCannotVerifyIsReportedAndGrantsNothing() throws JSONException {
        server = StandIn.start();
        // The store is set before login, so the first product query already finds the product. The
        // purchase it returns for the buy is one the server does not verify.
        BillingClient.setStoreForTests(List.of(product("licence.monthly", 3990000)),
                List.of(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"licence.monthly\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"t1\",\"acknowledged\":false}", "")));
        Activity main = StandIn.openMain();
        openShop(main).findViewById(R.id.layoutButtonLicence).performClick();
        Activity buy = open(main, 75);
        RecyclerView products = buy.findViewById(R.id.productList);
        StandIn.waitFor(() -> !loading(buy) && products.getAdapter().getItemCount() == 1);
        holder(products, 0).itemView.performClick();

        AlertDialog summary = dialog();
        assertEquals("1 purchase not verified", message(summary));
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> !loading(buy));
        // The failed verification leaves the balance at 12 months and 2 years.
        assertEquals(StandIn.available(12, 2), text(buy.getWindow().getDecorView(), R.id.textAvailable));
    }

    /** Opens the licence assignment from the shop and picks the screens in the screen picker. */
    private static Activity assignTo(Activity main, String... screens) {
        openShop(main).findViewById(R.id.layoutButtonScreens).performClick();
        Activity assign = open(main, 76);
        assign.findViewById(R.id.layoutScreens).performClick();
        // The intent is peeked before open() consumes it, so the picker's result can be delivered
        // against it below.
        Intent started = shadowOf(assign).peekNextStartedActivity();
        Activity picker = open(assign, 8);
        RecyclerView list = picker.findViewById(R.id.itemList);
        // The seeded account has three screens. The wait also covers the list loading from the
        // server.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 3);
        for (String s : screens) row(list, s).performClick();
        // The title bar's right button confirms the selection and finishes the picker, which
        // returnResult asserts.
        picker.findViewById(R.id.titleBarRight).performClick();
        returnResult(assign, started, picker);
        return assign;
    }

    @Test
    public void licencesAreAssignedToThePickedScreensFromTheAccountsBalance() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        Activity assign = assignTo(main, "Lobby TV", "Meeting room");
        View screen = assign.getWindow().getDecorView();
        assertEquals("2 screens selected", text(screen, R.id.textScreen));
        SeekBar duration = assign.findViewById(R.id.seekBar);
        // The 12 months split over 2 screens gives a maximum of 6 months each.
        assertEquals(6, duration.getMax());
        // Assigning 3 months to each of the 2 screens uses 6 of the 12 months, which leaves the 6
        // months and 2 years waited for below.
        duration.setProgress(3);
        assign.findViewById(R.id.buttonPurchase).performClick();

        AlertDialog done = dialog();
        assertEquals("The licence has been extended on 2 screens", message(done));
        assign.findViewById(R.id.titleBarRight).performClick();
        StandIn.waitFor(() -> text(screen, R.id.textAvailable).equals(StandIn.available(6, 2)));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Answering the confirmation finishes the assignment screen.
        StandIn.waitFor(assign::isFinishing);
    }

    @Test
    public void theBalanceIsSplitEvenlyAndTooLittleForEveryScreenHidesThePurchase() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        Activity assign = assignTo(main, "Lobby TV", "Meeting room", "Shop window");
        SeekBar duration = assign.findViewById(R.id.seekBar);
        // The 12 months split over 3 screens gives 4.
        assertEquals(4, duration.getMax());
        assertEquals(View.VISIBLE, assign.findViewById(R.id.buttonPurchase).getVisibility());

        row(assign.findViewById(R.id.cycleList), assign.getString(R.string.yearly)).performClick();
        // The 2 years split over 3 screens gives 0 under integer division, so the duration cannot
        // be moved. The summary then says there is not enough, and the purchase button goes.
        assertEquals(0, duration.getMax());
        assertEquals("Not enough Years of licence for the screens selected", text(assign.getWindow().getDecorView(), R.id.textSummary));
        assertEquals(View.GONE, assign.findViewById(R.id.buttonPurchase).getVisibility());
    }
}
