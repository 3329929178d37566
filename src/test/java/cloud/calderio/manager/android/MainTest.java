/*
 * Drives the logged-in main activity under Robolectric against the server that StandIn.start
 * returns. It checks the navigation drawer, the dashboard cards, the settings rows and the
 * preferences they write, the change-password form, the about rows and the realtime socket. Each
 * test starts its own server into the field, and stop() shuts down both the server and the socket
 * after every test. The private helpers reach the drawer and content lists by layout id and find
 * the presenter behind a ProxyFragment. They open a section as a user would: tap the title bar,
 * tap a drawer row, and step the drawer's slide until it rests.
 */
package cloud.calderio.manager.android;

import static cloud.calderio.manager.android.StandIn.message;
import static cloud.calderio.manager.android.StandIn.row;
import static cloud.calderio.manager.android.StandIn.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.core.EventMessage;
import app.dashboard.viewer.ViewerDashboardFragment;
import app.screens.detail.ScreenListFragment;
import app.session.ScreenTimeSocket;
import app.session.UserPrefs;
import app.ui.about.ViewerAboutFragment;
import app.ui.fragments.FragmentDelegate;
import app.ui.proxy.ProxyFragment;
import app.ui.row.ViewerSettingsFragment;
import cloud.calderio.manager.android.activities.ActivityMain;
import cloud.calderio.manager.android.controls.ItemInput;
import playlist.ui.PlaylistEditFragment;
import playlist.ui.PlaylistsFragment;
import standin.server.StandInServer;

/** The main screen: the drawer and its sections, the dashboard, settings, change password, about, the realtime channel. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Set by each test as its first step. It stays null if a test fails before starting it, which
     * is why stop() checks it.
     */
    private StandInServer server;

    /**
     * Runs after every test, including failed ones. The socket is reached through its companion
     * rather than through an activity, so it is stopped here explicitly, before the server it
     * talks to goes away.
     */
    @After
    public void stop() {
        ScreenTimeSocket.Companion.stop();
        if (server != null) server.stop();
    }

    /** The delegate of the fragment shown in the given container, or null. */
    private static FragmentDelegate shown(Activity main, int containerId) {
        // An empty container, or a fragment not wrapped in a ProxyFragment, yields null. The
        // back-press test relies on that null to see that layoutStack has emptied.
        Fragment f = ((ActivityMain) main).getSupportFragmentManager().findFragmentById(containerId);
        return f instanceof ProxyFragment ? ((ProxyFragment) f).getPresenter() : null;
    }

    private static RecyclerView drawerList(Activity main) {
        // The drawer's list is taken as the first child of layoutLeft, so this cast needs the
        // RecyclerView to stay the first child in that layout.
        return (RecyclerView) ((ViewGroup) main.findViewById(R.id.layoutLeft)).getChildAt(0);
    }

    private static void tap(RecyclerView list, String text) {
        row(list, text).performClick();
    }

    /** Opens the drawer from the section's title bar and taps the section. */
    private static void openSection(Activity main, String section) {
        // Scoping the lookup to layoutContent picks the section's own title bar, whose left button
        // opens the drawer.
        ViewGroup content = main.findViewById(R.id.layoutContent);
        content.findViewById(R.id.titleBarLeft).performClick();
        // The row is tapped only once the drawer rests open, and the method returns only once it
        // rests closed, so the caller always sees a settled drawer.
        drawerSettles(main, true);
        tap(drawerList(main), section);
        drawerSettles(main, false);
    }

    /** Waits for the drawer to come to rest open or closed, its slide running as frames would run it. */
    private static void drawerSettles(Activity main, boolean open) {
        // computeScroll is the step DrawerLayout takes on each frame to move a settling drawer.
        // Calling it inside each poll advances the slide until isDrawerOpen matches; if it never
        // does, waitFor fails.
        DrawerLayout drawer = main.findViewById(R.id.layoutDrawer);
        StandIn.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(main.findViewById(R.id.layoutLeft)) == open;
        });
    }

    private static RecyclerView contentList(Activity main) {
        // itemList is searched under layoutContent so that the section's list is found rather than
        // the drawer's.
        return ((ViewGroup) main.findViewById(R.id.layoutContent)).findViewById(R.id.itemList);
    }

    /**
     * The drawer's titles are compared as a whole list, so an extra, missing or reordered section
     * fails the test.
     */
    @Test
    public void drawerListsTheAllowedSectionsShowsTheTappedOneAndBackGoesToTheSectionFirst() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        assertTrue(shown(main, R.id.layoutContent) instanceof ViewerDashboardFragment);
        assertEquals(List.of("Dashboard", "Screens", "Contents", "Plugins", "Playlists", "Schedules", "Shop", "Account", "Profile",
                "Settings", "About"), titles(drawerList(main)));

        // Profile starts another activity instead of filling the content pane. The test checks the
        // int that the started intent carries under key_proxy.
        openSection(main, "Profile");
        assertEquals(12, shadowOf(main).getNextStartedActivity().getIntExtra(main.getString(R.string.key_proxy), 0));
        openSection(main, "Playlists");
        assertTrue(shown(main, R.id.layoutContent) instanceof PlaylistsFragment);
        // The add button is awaited until visible. Its click then pushes the playlist editor onto
        // layoutStack over the list.
        View add = main.findViewById(R.id.buttonAdd);
        StandIn.waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        StandIn.waitFor(() -> shown(main, R.id.layoutStack) instanceof PlaylistEditFragment);

        // The first back press only pops the stacked editor: no dialog appears and the activity
        // keeps running.
        main.onBackPressed();
        StandIn.waitFor(() -> shown(main, R.id.layoutStack) == null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());

        // With the stack empty, back asks whether to exit. The exit dialog's positive button then
        // finishes the activity.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit), shadowOf(exit).getTitle().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(main::isFinishing);
    }

    @Test
    public void dashboardShowsTheServersCardsWithChartsAndACardTapOpensItsSection() {
        server = StandIn.start();
        // Takes the controller rather than an already opened activity, so the test can send the
        // activity to the background later.
        ActivityController<ActivityMain> controller = StandIn.mainController();
        Activity main = controller.get();
        RecyclerView cards = contentList(main);
        // The cards fill asynchronously from the server, so the test waits for a non-empty adapter
        // before reading titles.
        StandIn.waitFor(() -> cards.getAdapter().getItemCount() > 0);
        assertEquals(List.of("Screens", "Contents", "Plugins", "Playlists", "Schedules", "Storage", "Users"), titles(cards));

        View screens = row(cards, "Screens");
        // Each number on the Screens card is checked on its own field: total 3, active 2, online
        // 1.
        assertEquals("3", ((TextView) screens.findViewById(R.id.textTotal)).getText().toString());
        assertEquals("2", ((TextView) screens.findViewById(R.id.textActive)).getText().toString());
        assertEquals("1", ((TextView) screens.findViewById(R.id.textOnline)).getText().toString());
        // Both chart cards must hold a data set with at least one entry. The card name is the
        // assertion message, so a failure says which card it was.
        for (String card : new String[] {"Contents", "Storage"}) {
            PieChart pie = row(cards, card).findViewById(R.id.pieChart);
            assertNotNull(card, pie.getData());
            assertFalse(card, pie.getData().getDataSet().getEntries().isEmpty());
        }

        // Back from the background, a reload that another screen asks for (as a plan change does) shows the server's data
        server.addItems("screen", 2);
        // Two screens are added on the server before the reload. The total can therefore only
        // reach 3 + 2 = 5 if the reload asks the server again.
        StandIn.background(controller);
        EventMessage.post(new EventMessage(402));
        // The non-empty check comes first because row() on a list emptied mid-reload would find no
        // Screens row to read.
        StandIn.waitFor(() -> cards.getAdapter().getItemCount() > 0
            && ((TextView) row(cards, "Screens").findViewById(R.id.textTotal)).getText().toString().equals("5"));

        // The Users card starts another activity with its own key_proxy value. The Screens card,
        // tapped next, swaps the content pane to the screen list.
        row(cards, "Users").performClick();
        Intent users = shadowOf(main).getNextStartedActivity();
        assertEquals(71, users.getIntExtra(main.getString(R.string.key_proxy), 0));

        row(cards, "Screens").performClick();
        StandIn.waitFor(() -> shown(main, R.id.layoutContent) instanceof ScreenListFragment);
    }

    /**
     * Each preference is read before and after its row is tapped. The test fails if a tap does not
     * flip the value or does not update the row's description.
     */
    @Test
    public void settingsKeepOpenToPushStatusAndThePickedSoundAndOpenToLastReopensTheLastSection() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        openSection(main, "Settings");
        assertTrue(shown(main, R.id.layoutContent) instanceof ViewerSettingsFragment);
        RecyclerView rows = contentList(main);

        // On a fresh start, open-to-last is off and push status is on; each tap below flips one of
        // them.
        assertFalse(UserPrefs.Companion.getTabLast(main));
        tap(rows, main.getString(R.string.open_to));
        assertTrue(UserPrefs.Companion.getTabLast(main));
        assertEquals(main.getString(R.string.open_to_last), ((TextView) row(rows, main.getString(R.string.open_to))
                .findViewById(R.id.textDesc)).getText().toString());

        assertTrue(UserPrefs.Companion.getPushStatus(main));
        tap(rows, main.getString(R.string.status));
        assertFalse(UserPrefs.Companion.getPushStatus(main));
        assertEquals(main.getString(R.string.notify_status_off), ((TextView) row(rows, main.getString(R.string.status))
                .findViewById(R.id.textDesc)).getText().toString());

        tap(rows, main.getString(R.string.sound));
        // The sound row starts the ringtone picker. receiveResult hands back a result as if the
        // user had picked the default notification sound, and that URI is stored as a string.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Settings.System.DEFAULT_NOTIFICATION_URI;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), UserPrefs.Companion.getPushSound(main));
        tap(rows, main.getString(R.string.sound));
        // A second pick returns an intent without the picked-URI extra. This stores an empty
        // string, which the row shows as no sound.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals("", UserPrefs.Companion.getPushSound(main));
        assertEquals(main.getString(R.string.no_sound), ((TextView) row(rows, main.getString(R.string.sound))
                .findViewById(R.id.textDesc)).getText().toString());

        // About is left as the last section. Because open-to-last was turned on above, a freshly
        // built ActivityMain must open on it.
        openSection(main, "About");
        Activity again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(shown(again, R.id.layoutContent) instanceof ViewerAboutFragment);
    }

    /**
     * The first two submissions are refused by checks in the form and reported as toasts. The
     * third reaches the server, which answers with a dialog. Only the fourth changes the password.
     */
    @Test
    public void changePasswordChecksTheInputThenTheNewPasswordLogsIn() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        openSection(main, "Settings");
        tap(contentList(main), main.getString(R.string.change_password));
        // peek leaves the intent queued, so StandIn.next can still take it afterwards.
        Intent open = shadowOf(main).peekNextStartedActivity();
        assertEquals(11, open.getIntExtra(main.getString(R.string.key_proxy), 0));
        Activity password = StandIn.next(main);

        // The current password is checked before the match between the new password and its
        // confirmation.
        change(password, "", "newpass123", "newpass123");
        assertEquals(password.getString(R.string.ask_password_current), ShadowToast.getTextOfLatestToast());
        change(password, "demo12345", "newpass123", "newpass124");
        assertEquals(password.getString(R.string.ask_match_password_new), ShadowToast.getTextOfLatestToast());
        change(password, "wrong-pass", "newpass123", "newpass123");
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The current password is incorrect", message(ShadowAlertDialog.getLatestAlertDialog()));
        // The dialog is dismissed and the shadow's record is reset, so the next wait sees only the
        // dialog from the successful change.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();

        change(password, "demo12345", "newpass123", "newpass123");
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your password has been changed", message(ShadowAlertDialog.getLatestAlertDialog()));

        // Logging in again with the new password and reaching ActivityMain shows that the server
        // stored it.
        Activity login = StandIn.openLogin();
        StandIn.logIn(login, "demo", "newpass123");
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(StandIn.next(login) instanceof ActivityMain);
    }

    @Test
    public void formFieldsSayWhatTheyAreForPasswordsAreHiddenAndChangePasswordHasItsTitle() {
        server = StandIn.start();
        Activity login = StandIn.openLogin();
        ItemInput user = login.findViewById(R.id.inputUser), pass = login.findViewById(R.id.inputPass);
        assertEquals(login.getString(R.string.username), user.getPlaceholder());
        assertEquals(login.getString(R.string.password), pass.getPlaceholder());
        // The equality needs exactly this flag set, so any other variation, such as a
        // visible-password one, fails.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.getControl().getInputType());
        Activity main = StandIn.openMain();
        openSection(main, "Settings");
        tap(contentList(main), main.getString(R.string.change_password));
        Activity password = StandIn.next(main);
        assertEquals(main.getString(R.string.change_password), ((TextView) password.findViewById(R.id.titleBarText)).getText().toString());
    }

    /**
     * Fills the current, new and confirm fields in that order and submits. The caller checks the
     * outcome as a toast or a dialog.
     */
    private static void change(Activity screen, String current, String next, String confirm) {
        ((ItemInput) screen.findViewById(R.id.inputPass)).setInput(current);
        ((ItemInput) screen.findViewById(R.id.inputPass1)).setInput(next);
        ((ItemInput) screen.findViewById(R.id.inputPass2)).setInput(confirm);
        screen.findViewById(R.id.buttonSubmit).performClick();
    }

    /**
     * Only the presence of each title is checked, not order or count, so the test still passes if
     * more rows are added.
     */
    @Test
    public void aboutListsItsRowsAndTheWebsiteRowOpensAWebsite() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        openSection(main, "About");
        RecyclerView rows = contentList(main);
        List<String> titles = titles(rows);
        for (int id : new int[] {R.string.intro, R.string.website, R.string.version, R.string.rate_app, R.string.facebook,
                R.string.tell_a_friend, R.string.support, R.string.publisher}) {
            assertTrue(titles.contains(main.getString(id)));
        }
        tap(rows, main.getString(R.string.website));
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // startsWith("http") accepts both http and https links.
        assertTrue(site.getData().getScheme().startsWith("http"));
    }

    /**
     * Nothing here starts the socket directly; it has to connect after login by itself. The test
     * fails by timeout if isAuthenticated never turns true.
     */
    @Test
    public void afterLogInTheRealtimeChannelAuthenticates() {
        server = StandIn.start();
        StandIn.openMain();
        StandIn.waitFor(ScreenTimeSocket.Companion::isAuthenticated);
    }
}
