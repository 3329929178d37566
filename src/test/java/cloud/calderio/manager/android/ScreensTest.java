package cloud.calderio.manager.android;

import static cloud.calderio.manager.android.StandIn.content;
import static cloud.calderio.manager.android.StandIn.dialog;
import static cloud.calderio.manager.android.StandIn.message;
import static cloud.calderio.manager.android.StandIn.open;
import static cloud.calderio.manager.android.StandIn.returnResult;
import static cloud.calderio.manager.android.StandIn.row;
import static cloud.calderio.manager.android.StandIn.text;
import static cloud.calderio.manager.android.StandIn.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.device.status.DeviceStatus;
import app.screens.detail.ScreenListFragment;
import app.session.ScreenTimeSocket;
import cloud.calderio.manager.android.activities.ActivityMain;
import cloud.calderio.manager.android.controls.CharInput;
import cloud.calderio.manager.android.controls.ItemInput;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import screens.presenter.ScreenListPresenter;
import standin.server.StandInServer;

/** The screens: the list with its search, live online state and long-press menu, the detail, add by code or QR, control, replace what plays. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Assigned at the start of each test; it stays null only if StandIn.start throws, hence the
     * null check in stop.
     */
    private StandInServer server;

    /** The list's presenter outlives the main screen (a process-wide field): each test starts as a fresh process would. */
    @Before
    public void forgetTheList() {
        // Without this, a presenter left from an earlier test would carry its loaded rows and
        // search state into the next one.
        ScreenListFragment.Companion.setSharedPresenter(null);
    }

    @After
    public void stop() {
        // The socket lives on a companion object, so a connection left open would still be
        // authenticated, or pushing, in the next test.
        ScreenTimeSocket.Companion.stop();
        if (server != null) server.stop();
    }

    private static RecyclerView screenList(Activity main) {
        // The search is scoped to layoutContent because the screen detail in layoutStack also
        // contains an itemList.
        return main.findViewById(R.id.layoutContent).findViewById(R.id.itemList);
    }

    /** Logs in, taps the drawer's Screens section and waits for the seeded account's three screens. */
    private static Activity openScreens() {
        return openScreens(3);
    }

    /**
     * firstPage is the row count expected after the first load. It is 3 for the seeded account and
     * 25 when the server holds more screens than one page, as in the paging tests.
     */
    private static Activity openScreens(int firstPage) {
        Activity main = StandIn.openMain();
        ViewGroup left = main.findViewById(R.id.layoutLeft);
        // The drawer fills asynchronously, so row lookup waits for its RecyclerView to be
        // attached.
        StandIn.waitFor(() -> left.getChildCount() > 0);
        row((RecyclerView) left.getChildAt(0), "Screens").performClick();
        // Clicking only asks for the section; the wait passes once the content area's presenter is
        // the screen-list fragment.
        StandIn.waitFor(() -> content(main).getPresenter() instanceof ScreenListFragment);
        StandIn.waitFor(() -> screenList(main).getAdapter().getItemCount() == firstPage);
        return main;
    }

    /** Long-presses the row and taps the menu entry. */
    private static void menu(Activity main, String title, String entry) {
        row(screenList(main), title).performLongClick();
        ViewGroup fab = main.findViewById(R.id.fabView);
        // The menu entries appear inside fabView after the long press. Only the first touchable
        // TextView whose text equals entry exactly is clicked, and an absent entry fails the test.
        for (View b : fab.getTouchables()) {
            if (b instanceof TextView && ((TextView) b).getText().toString().equals(entry)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    private static ScreenListPresenter presenter(Activity main) {
        // The fragment wraps the ScreenListPresenter, hence the two getPresenter calls. Tests read
        // its load time, loading flag and items through this.
        return ((ScreenListFragment) content(main).getPresenter()).getPresenter();
    }

    private static int onlineColor(View row) {
        // The online dot is drawn by tinting viewOnline, so the test compares the tint's default
        // colour with R.color.online or R.color.offline.
        return row.findViewById(R.id.viewOnline).getBackgroundTintList().getDefaultColor();
    }

    @Test
    public void listLoadsSearchesFromTheTitleBarAndShowsOnlineLiveFromTheRealtimeChannel() {
        server = StandIn.start();
        // A screen that never reported where it is comes without a location
        for (Map<String, Object> screen : StandIn.table(server, "screens").values())
            if (screen.get("title").equals("Shop window")) screen.keySet().removeAll(List.of("lat", "lon"));
        Activity main = openScreens();
        RecyclerView list = screenList(main);
        assertEquals(List.of("Lobby TV", "Meeting room", "Shop window"), titles(list));
        assertEquals("3 screens available", text(main.findViewById(R.id.layoutContent), R.id.textStatus));

        View content = main.findViewById(R.id.layoutContent);
        // titleBarOption opens the title-bar search. Typing "meet" narrows the list to the single
        // title containing it.
        content.findViewById(R.id.titleBarOption).performClick();
        ((EditText) content.findViewById(R.id.titleBarSearch)).setText("meet");
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Meeting room"), titles(list));
        // The load time is taken before closing the search, so the wait below passes only after a
        // fresh unfiltered load, not on the stale count.
        long searched = presenter(main).getLastLoadTime();
        content.findViewById(R.id.titleBarClose).performClick();
        StandIn.waitFor(() -> presenter(main).getLastLoadTime() != searched && list.getAdapter().getItemCount() == 3);

        int online = ContextCompat.getColor(main, R.color.online), offline = ContextCompat.getColor(main, R.color.offline);
        assertEquals(offline, onlineColor(row(list, "Meeting room")));
        // The online changes are pushed over the realtime socket, so the test waits for it to
        // authenticate before the server flips the state.
        StandIn.waitFor(ScreenTimeSocket.Companion::isAuthenticated);
        // Index 1 is "Meeting room" in the order asserted above (Lobby TV, Meeting room, Shop
        // window).
        String hash = presenter(main).getItem(1).getHash();
        server.setScreenOnline(hash, true);
        StandIn.waitFor(() -> onlineColor(row(list, "Meeting room")) == online);
        server.setScreenOnline(hash, false);
        StandIn.waitFor(() -> onlineColor(row(list, "Meeting room")) == offline);
    }

    @Test
    public void listLoadsTheNextPageByTheServersCursorWhenScrolledToItsEnd() {
        server = StandIn.start();
        server.addItems("screen", 30);
        Activity main = openScreens(25);
        RecyclerView list = screenList(main);
        // Scrolling far past the end triggers the request for the next page using the server's
        // cursor. Thirty added plus three seeded screens gives 33: 25 on the first page and 8 on
        // the second.
        list.scrollBy(0, 10000);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 33);
        // All 33 titles being distinct shows the second page did not repeat rows from the first.
        assertEquals(33, new HashSet<>(titles(list)).size());
    }

    @Test
    public void aRefreshWhileTheNextPageLoadsShowsTheFirstPage() throws InterruptedException {
        server = StandIn.start();
        // Sixty extra screens make sure a further page exists when the list reaches its end.
        server.addItems("screen", 60);
        Activity main = openScreens(25);
        RecyclerView list = screenList(main);
        List<String> first = titles(list);
        list.scrollToPosition(0);
        // Scrolling back to the top and settling gives the later scrollBy a known start, so it
        // reaches the end and asks for the next page.
        PlaylistsTest.settle(list);
        list.scrollBy(0, 10000);
        // The next page is asked for, and its answer has come, when the refresh is tapped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(1000);
        main.findViewById(R.id.layoutContent).findViewById(R.id.titleBarRight).performClick();
        Thread.sleep(1000);
        StandIn.waitFor(() -> !presenter(main).getLoading());
        // After the refresh, the list must equal the original first page; rows from the next page
        // that finished loading must not be appended.
        assertEquals(first, titles(list));
    }

    private static View stackView(Activity main) {
        return main.findViewById(R.id.layoutStack);
    }

    /** Taps the row and waits for the screen's detail over the list. */
    private static View openDetail(Activity main, String title) {
        row(screenList(main), title).performClick();
        // The detail is a fragment placed in layoutStack. The test waits for that fragment, then
        // for its title to match, because the title view may briefly hold another text.
        StandIn.waitFor(() -> ((ActivityMain) main).getSupportFragmentManager().findFragmentById(R.id.layoutStack) != null);
        View detail = stackView(main);
        StandIn.waitFor(() -> detail.findViewById(R.id.textTitle) != null && text(detail, R.id.textTitle).equals(title));
        return detail;
    }

    @Test
    public void longPressMenuOpensDetailsAndNowPlayingSyncsAndDeletesAfterConfirm() {
        server = StandIn.start();
        Activity main = openScreens();
        menu(main, "Meeting room", "Details");
        StandIn.waitFor(() -> stackView(main).findViewById(R.id.textTitle) != null);
        assertEquals("Meeting room", text(stackView(main), R.id.textTitle));
        // Back closes the detail so the following long presses reach the list again.
        main.onBackPressed();

        menu(main, "Lobby TV", "Now playing");
        // getNextStartedActivity consumes the intent; nothing here opens that activity, unlike the
        // later test, which only peeks.
        Intent playing = shadowOf(main).getNextStartedActivity();
        // 63 is the same number the now-playing test passes to open for this activity.
        assertEquals(63, playing.getIntExtra(main.getString(R.string.key_proxy), 0));
        assertEquals("Lobby TV", DeviceStatus.DeviceStatusConverter.fromBundle(main, playing.getBundleExtra(main.getString(R.string.key_screen))).getTitle());

        menu(main, "Lobby TV", "Sync");
        StandIn.waitFor(() -> "The screen has been asked to sync".equals(ShadowToast.getTextOfLatestToast()));

        menu(main, "Shop window", "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping Delete only shows a confirmation. The screen is removed once its positive button
        // is pressed.
        assertEquals(main.getString(R.string.delete_screen), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> screenList(main).getAdapter().getItemCount() == 2);
        long loaded = presenter(main).getLastLoadTime();
        // titleBarRight reloads from the server, so the two remaining titles confirm the delete
        // reached the server, not just the adapter.
        main.findViewById(R.id.layoutContent).findViewById(R.id.titleBarRight).performClick();
        StandIn.waitFor(() -> presenter(main).getLastLoadTime() != loaded);
        assertEquals(List.of("Lobby TV", "Meeting room"), titles(screenList(main)));
    }

    @Test
    public void detailShowsTheScreenAndTheRenameReachesTheServerAndTheList() {
        server = StandIn.start();
        Activity main = openScreens();
        View detail = openDetail(main, "Meeting room");
        assertEquals("Acme SignBox 2 signbox", text(detail, R.id.textHardware));
        assertEquals("1920x1080", text(detail, R.id.textResolution));

        detail.findViewById(R.id.buttonRename).performClick();
        // Peeking leaves the intent in place, so open can start the rename activity from it and
        // returnResult can deliver the result to main.
        Intent started = shadowOf(main).peekNextStartedActivity();
        Activity rename = open(main, 62);
        ItemInput name = rename.findViewById(R.id.inputName);
        assertEquals("Meeting room", name.getInput());
        name.setInput("Board room");
        rename.findViewById(R.id.buttonSubmit).performClick();
        returnResult(main, started, rename);
        // The detail updates from the returned result; the wait covers the asynchronous rename
        // call.
        StandIn.waitFor(() -> text(detail, R.id.textTitle).equals("Board room"));

        long loaded = presenter(main).getLastLoadTime();
        main.findViewById(R.id.layoutContent).findViewById(R.id.titleBarRight).performClick();
        StandIn.waitFor(() -> presenter(main).getLastLoadTime() != loaded);
        // After the reload, "Board room" comes first, matching the alphabetical order the seeded
        // titles already follow.
        assertEquals(List.of("Board room", "Lobby TV", "Shop window"), titles(screenList(main)));
    }

    @Test
    public void detailsLicenceRowOpensTheLicenceAssignmentForThatScreen() {
        server = StandIn.start();
        Activity main = openScreens();
        View detail = openDetail(main, "Shop window");
        // The row label is built the same way the detail formats it: the licence word and the
        // expired word put into format_licence.
        String expired = String.format(main.getString(R.string.format_licence), main.getString(R.string.licence), main.getString(R.string.expired));
        row(detail.findViewById(R.id.itemList), expired).performClick();
        Activity assign = open(main, 76);
        View screen = assign.getWindow().getDecorView();
        assertEquals("1 screen selected", text(screen, R.id.textScreen));
        // The available count arrives after a load, so the test waits rather than asserting at
        // once.
        StandIn.waitFor(() -> text(screen, R.id.textAvailable).equals(StandIn.available(12, 2)));

        // The assignment's screen picker shares the list's presenter; back on the list, a delete still shows
        assign.findViewById(R.id.layoutScreens).performClick();
        // 8 opens the picker activity; it loads the same three screens through the shared list
        // presenter.
        Activity picker = open(assign, 8);
        RecyclerView picked = picker.findViewById(R.id.itemList);
        StandIn.waitFor(() -> picked.getAdapter().getItemCount() == 3);
        picker.findViewById(R.id.titleBarLeft).performClick();
        // Each child is paused, stopped and destroyed in order after leaving it, so any teardown
        // that touches the shared presenter runs before main resumes.
        lifecycle(picker).pause().stop().destroy();
        assign.onBackPressed();
        lifecycle(assign).pause().stop().destroy();
        main.onBackPressed();
        // Pausing and resuming main brings its list back to the foreground after the children have
        // gone.
        lifecycle(main).pause().resume();
        menu(main, "Shop window", "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the status text and the child count must drop to 2, showing the shared presenter
        // still drives main's list after the picker's teardown.
        StandIn.waitFor(() -> text(main.findViewById(R.id.layoutContent), R.id.textStatus).equals("2 screens available"));
        assertEquals(2, screenList(main).getChildCount());
    }

    /** The lifecycle of an activity that the tests created, to pause, resume or destroy it as the system would. */
    private static ActivityController<?> lifecycle(Activity activity) {
        // The shadow keeps the controller that built the activity in a field named controller,
        // which is read by reflection.
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    private static Activity openAdd(Activity main) {
        main.findViewById(R.id.layoutContent).findViewById(R.id.buttonAdd).performClick();
        // 60 opens the add-screen activity started by the list's add button.
        return open(main, 60);
    }

    @Test
    public void addByCodeAssignsTheScreenAndPutsItAtTheTopOfTheList() {
        server = StandIn.start();
        Activity main = openScreens();
        Activity add = openAdd(main);
        ((CharInput) add.findViewById(R.id.inputChar)).setCharacters("ABC123");
        add.findViewById(R.id.buttonAdd).performClick();
        StandIn.waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Four rows with the new screen first, seen without a refresh, show the add result is
        // inserted at the top of the current list.
        assertEquals(4, screenList(main).getAdapter().getItemCount());
        assertEquals("Screen ABC123", titles(screenList(main)).get(0));
    }

    @Test
    public void addWithAnUnknownCodeShowsTheServersMessageAndStays() {
        server = StandIn.start();
        Activity main = openScreens();
        Activity add = openAdd(main);
        ((CharInput) add.findViewById(R.id.inputChar)).setCharacters("ZZZ999");
        add.findViewById(R.id.buttonAdd).performClick();
        // The dialog carries the server's error text. The add screen stays open for another try,
        // and the list keeps its three rows.
        assertEquals("No screen is waiting with the code ZZZ999", message(dialog()));
        assertFalse(add.isFinishing());
        assertEquals(3, screenList(main).getAdapter().getItemCount());
    }

    @Test
    public void qrScannerClosesOnItsButtonRefusesOtherTextsAndReturnsTheLinksCode() {
        server = StandIn.start();
        Activity main = openScreens();
        Activity add = openAdd(main);
        CharInput code = add.findViewById(R.id.inputChar);
        // A partial code is typed first, to show that closing the scanner leaves the field
        // untouched.
        code.setCharacters("AB");
        // The camera permission is granted up front so the scanner opens without a permission
        // prompt.
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        add.findViewById(R.id.titleBarOption).performClick();
        Intent started = shadowOf(add).peekNextStartedActivity();
        Activity scanner = open(add, 61);
        scanner.findViewById(R.id.buttonClose).performClick();
        returnResult(add, started, scanner);
        assertEquals("AB", code.getCharacters());

        add.findViewById(R.id.titleBarOption).performClick();
        started = shadowOf(add).peekNextStartedActivity();
        scanner = open(add, 61);
        // Results are fed to the scanner view's result handler directly, which avoids needing a
        // camera.
        ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(scanner.findViewById(R.id.viewScanner), "mResultHandler");
        handler.handleResult(new Result("https://example.com/ABC123", null, null, BarcodeFormat.QR_CODE));
        // A link without the app's scheme is refused with a toast, and the scanner stays open for
        // another scan.
        assertEquals(scanner.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        handler.handleResult(new Result("calderio://ABC123", null, null, BarcodeFormat.QR_CODE));
        returnResult(add, started, scanner);
        assertEquals("ABC123", code.getCharacters());
        StandIn.waitFor(add::isFinishing);
        assertEquals("Screen ABC123", titles(screenList(main)).get(0));
    }

    @Test
    public void controlSendsTheVolumeAndTheScreenshotArrivesOverTheRealtimeChannel() {
        server = StandIn.start();
        Activity main = openScreens();
        View detail = openDetail(main, "Lobby TV");
        RecyclerView grid = detail.findViewById(R.id.itemList);
        // The volume row's detail shows the screen's current volume as a percentage.
        assertEquals("50%", text(row(grid, "Volume"), R.id.textDetail));

        row(grid, "Volume").performClick();
        Intent started = shadowOf(main).peekNextStartedActivity();
        Activity volume = open(main, 62);
        ((SeekBar) volume.findViewById(R.id.seekSeek)).setProgress(30);
        volume.findViewById(R.id.buttonSubmit).performClick();
        returnResult(main, started, volume);
        StandIn.waitFor(() -> text(row(grid, "Volume"), R.id.textDetail).equals("30%"));

        String appMode = main.getString(R.string.app_mode);
        // The app mode row starts at kiosk mode and is switched to TV mode through the picker
        // below.
        assertEquals(main.getString(R.string.kiosk_mode), text(row(grid, appMode), R.id.textDetail));
        row(grid, appMode).performClick();
        started = shadowOf(main).peekNextStartedActivity();
        Activity mode = open(main, 62);
        row(mode.findViewById(R.id.itemList), main.getString(R.string.tv_mode)).performClick();
        mode.findViewById(R.id.buttonSubmit).performClick();
        returnResult(main, started, mode);
        StandIn.waitFor(() -> text(row(grid, appMode), R.id.textDetail).equals(main.getString(R.string.tv_mode)));

        row(grid, main.getString(R.string.interval)).performClick();
        started = shadowOf(main).peekNextStartedActivity();
        Activity interval = open(main, 62);
        row(interval.findViewById(R.id.itemList), main.getString(R.string.interval_3hours)).performClick();
        interval.findViewById(R.id.buttonSubmit).performClick();
        returnResult(main, started, interval);
        // The interval picker's "3 hours" entry is chosen by its string resource, and the row then
        // shows it.
        StandIn.waitFor(() -> text(row(grid, main.getString(R.string.interval)), R.id.textDetail).equals("3 hours"));

        // The screenshot comes back over the realtime socket, so the request waits until the
        // socket has authenticated.
        StandIn.waitFor(ScreenTimeSocket.Companion::isAuthenticated);
        row(grid, "Screenshot").performClick();
        // No intent is peeked here because no result goes back to main; the image shows up inside
        // this activity.
        Activity shot = open(main, 62);
        shot.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(() -> "A screenshot has been requested".equals(ShadowToast.getTextOfLatestToast()));
        StandIn.waitFor(() -> shot.findViewById(R.id.imageScreenshot).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nowPlayingShowsWhatPlaysAndSetsThePickedContent() {
        server = StandIn.start();
        Activity main = openScreens();
        menu(main, "Lobby TV", "Now playing");
        Intent started = shadowOf(main).peekNextStartedActivity();
        Activity replace = open(main, 63);
        // The replace screen opens showing the content the screen currently plays.
        assertEquals("Lobby loop", text(replace.getWindow().getDecorView(), R.id.textTitle));
        RecyclerView tiles = replace.findViewById(R.id.itemList);
        // The Contents tile's description fills in after its load, giving the number of items
        // available to pick.
        StandIn.waitFor(() -> text(row(tiles, replace.getString(R.string.contents)), R.id.textDesc).equals("3 items"));

        row(tiles, replace.getString(R.string.contents)).performClick();
        Intent pick = shadowOf(replace).peekNextStartedActivity();
        Activity picker = open(replace, 8);
        RecyclerView contents = picker.findViewById(R.id.itemList);
        StandIn.waitFor(() -> contents.getAdapter().getItemCount() == 3);
        row(contents, "Welcome banner").performClick();
        // The picked content comes back as a result and replaces the title before anything is
        // sent.
        returnResult(replace, pick, picker);
        assertEquals("Welcome banner", text(replace.getWindow().getDecorView(), R.id.textTitle));

        // Update sends the choice to the server, then the activity finishes with a confirming
        // toast.
        replace.findViewById(R.id.buttonUpdate).performClick();
        StandIn.waitFor(replace::isFinishing);
        assertEquals("The screen now plays Welcome banner", ShadowToast.getTextOfLatestToast());
        returnResult(main, started, replace);
        // The list row's description updates once main receives the replace activity's result.
        StandIn.waitFor(() -> text(row(screenList(main), "Lobby TV"), R.id.textDesc).equals("Welcome banner"));
    }
}
