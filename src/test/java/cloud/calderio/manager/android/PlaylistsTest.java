/*
 * Exercises the playlist and schedule screens end to end under Robolectric. Each test starts the
 * server from StandIn, opens the main activity and moves through the app by tapping the text shown
 * on views. It then checks both the screen and the server's own data, fetched with authenticated
 * GET calls on the app's HTTP client. The view helpers find views by exact shown text, climb to
 * the nearest clickable ancestor, and wait for lists and dialogs to settle. The server helpers
 * look items up by name and turn an item's entries into "type:name" strings, so order can be
 * compared as a list. Shared presenters are cleared before every test.
 */
package cloud.calderio.manager.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.actions.ui.ActionsAdapter;
import app.catalog.model.AppInfo;
import app.schedule.model.ScheduleItem;
import app.core.NetworkConfig;
import app.screens.detail.ScreenListFragment;
import app.screentime.model.MediaItem;
import app.session.ScreenTimeManager;
import cloud.calderio.contents.viewer.ViewerContents;
import cloud.calderio.manager.android.controls.ItemInput;
import cloud.calderio.manager.android.modules.schedules.view.ViewerSchedules;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import playlist.model.Playlist;
import playlist.ui.PlaylistsFragment;
import standin.server.StandInServer;

/** Playlists and schedules from the drawer, their entries and entry editors, and sending an item to them from a menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Started by each test; stays null if a test fails first, which stop() checks.
     */
    private StandInServer server;

    /**
     * These presenters are held on each class's companion, so they outlive the activities of a
     * test. Nulling them before every test makes each list load again from this test's server
     * instead of showing what an earlier test loaded.
     */
    @Before
    public void forgetLoadedLists() {
        PlaylistsFragment.Companion.setSharedPresenter(null);
        ViewerSchedules.Companion.setSharedPresenter(null);
        ViewerContents.Companion.setSharedPresenter(null);
        ScreenListFragment.Companion.setSharedPresenter(null);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    // ------------------------------------------------------------ helpers

    static List<TextView> texts(View root, String text) {
        // Depth-first walk over the whole tree. A view matches only when its full text equals the
        // argument exactly, and matches come back in tree order, parent before children. A root
        // that is neither a TextView nor a ViewGroup yields an empty list.
        List<TextView> out = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) out.add((TextView) root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i), text));
        return out;
    }

    static View find(View root, String text) {
        List<TextView> found = texts(root, text);
        // The first match in tree order, or null when no view shows the text, so callers can
        // assert absence with assertNull.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Waits until the text shows under root. */
    static void await(View root, String text) {
        StandIn.waitFor(() -> find(root, text) != null);
    }

    /** The nearest view from the one showing the text upwards that takes clicks: a row (once its list is laid out) or a button. */
    static View clickable(View root, String text) {
        // Fails at once with the missing text in the message, rather than later with a
        // NullPointerException.
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners() && !v.isLongClickable()) v = (View) v.getParent();
        // The climb stops at the first view with a click listener or long-click enabled, such as a
        // row or a button. If no ancestor qualifies, the climb passes the window's root and the
        // cast to View throws.
        View row = v;
        // For a row of a RecyclerView, the list is settled first, and the row must then hold an
        // adapter position. A row being recycled or laid out mid-update reports NO_POSITION, and
        // clicking it could act on the wrong item.
        if (row.getParent() instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) row.getParent();
            settle(list);
            assertTrue(list.getChildAdapterPosition(row) != RecyclerView.NO_POSITION);
        }
        return v;
    }

    /** Waits until the list shows its adapter's rows. */
    static void settle(RecyclerView list) {
        // Polls until the adapter has no pending updates and no layout is requested, so the rows
        // on screen match the adapter's data.
        StandIn.waitFor(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
    }

    /** Lets the main looper run what a dialog's button posted. */
    static void idle() {
        // Called right after each dialog button click, before the caller reads that click's
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, String text) {
        clickable(root, text).performClick();
    }

    /** Long-presses the row and taps the entry of its menu. */
    static void menu(View root, String row, String entry) {
        // The menu entry is looked up under fabView only, so a list row with the same title, such
        // as Playlist, is never tapped by mistake.
        clickable(root, row).performLongClick();
        click(root.findViewById(R.id.fabView), entry);
    }

    static View root(Activity activity) {
        // The decor view roots the whole window, so searches from it also reach the title bar and
        // any pushed screens.
        return activity.getWindow().getDecorView();
    }

    /** Opens the drawer's section of that title and waits for its list's first page. */
    static View openSection(Activity main, String title, String loaded) {
        View drawer = main.findViewById(R.id.layoutLeft);
        // The drawer row is clicked as soon as its title is in the view tree; the drawer is not
        // slid open first.
        await(drawer, title);
        click(drawer, title);
        View content = main.findViewById(R.id.layoutContent);
        // Waiting for the status text, such as "2 playlists loaded", makes sure the first page has
        // arrived before the caller looks for rows.
        await(content, loaded);
        return content;
    }

    /** Taps the row and returns the started activity (the entries of a playlist or schedule, an editor...). */
    static Activity open(Activity from, View root, String row) {
        // The row's click starts an activity, and StandIn.next turns that started intent into the
        // running activity.
        click(root, row);
        return StandIn.next(from);
    }

    static void input(View root, int id, String text) {
        ((ItemInput) root.findViewById(id)).setInput(text);
    }

    /** Opens the picker of an input and chooses the entry of that title. */
    static void choose(View root, int id, String title) {
        ((ItemInput) root.findViewById(id)).getControl().performClick();
        // The picker is a list AlertDialog, and the item is found by its shown title. If no item
        // has that title, indexOf gives -1.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(title));
    }

    static void date(View root, int id, int year, int month, int day) {
        ((ItemInput) root.findViewById(id)).getControl().performClick();
        // updateDate takes a zero-based month, as java.util.Calendar does, so 0 means January.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button posts the date back to the form; idling runs that before
        // the caller's next step.
        idle();
    }

    static void time(View root, int id, int hour, int minute) {
        ((ItemInput) root.findViewById(id)).getControl().performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime takes the hour in 24-hour form, so 18 is six in the evening.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void confirm() {
        // Always presses the positive button of the latest alert dialog, then idles so that the
        // work the button posted runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown or it has no message view. Otherwise the text
        // comes from the platform's android.R.id.message view.
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** Submits an editor activity and waits for it to close. */
    static void submit(Activity editor) {
        // Clicking submit only starts the save; a successful save finishes the editor, so
        // isFinishing is what the wait checks.
        editor.findViewById(R.id.buttonSubmit).performClick();
        try {
            StandIn.waitFor(editor::isFinishing);
        } catch (AssertionError notClosed) {
            // On timeout, the latest toast and dialog text go into the error, since the editor
            // reports refused input through one or the other.
            throw new AssertionError("not closed; toast: " + ShadowToast.getTextOfLatestToast() + "; dialog: " + message(), notClosed);
        }
    }

    /** The count shown on the row of that title. */
    static String count(View list, String title) {
        // Climbs from the title to the enclosing view with id layoutRow and reads its textCount. A
        // missing title gives null here and a NullPointerException on the next line.
        View row = find(list, title);
        while (row.getId() != R.id.layoutRow) row = (View) row.getParent();
        return ((TextView) row.findViewById(R.id.textCount)).getText().toString();
    }

    /** The data of a GET call to the stand-in, made as the logged-in user. */
    static JSONArray server(String path) {
        try {
            // The URL is built from the app's own app_domain string and the /api/v1/ prefix, so
            // the call reaches the same server the app talks to.
            Request.Builder request = new Request.Builder()
                    .url("https://" + StandIn.context().getString(R.string.app_domain) + "/api/v1/" + path);
            // The headers come from the app's own builder, so the GET is made as the logged-in
            // user.
            for (Map.Entry<String, String> h : ScreenTimeManager.INSTANCE.buildAuthHeaders(StandIn.context()).entrySet())
                request.header(h.getKey(), h.getValue());
            // Reuses the OkHttpClient behind the app's Retrofit instance, so the call goes the
            // same way as the app's calls. It runs synchronously on the test thread, and the
            // response is closed by try-with-resources.
            try (Response response = ((OkHttpClient) NetworkConfig.retrofit.callFactory()).newCall(request.build()).execute()) {
                JSONObject body = new JSONObject(response.body().string());
                // A false status fails the test, with the server's message as the assertion text.
                assertTrue(body.optString("message"), body.getBoolean("status"));
                Object data = body.opt("data");
                // A single object under data is wrapped in a one-element array, so callers can
                // always index into a JSONArray.
                return data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
            }
        } catch (Exception e) {
            // Any network or JSON error becomes an AssertionError, so helpers can be called from
            // tests without declaring exceptions.
            throw new AssertionError(e);
        }
    }

    static JSONObject named(JSONArray items, String name) {
        // Linear scan that compares the name field exactly. The first match wins, and null means
        // no item has that name, which the delete tests assert.
        for (int i = 0; i < items.length(); i++) if (name.equals(items.optJSONObject(i).optString("name"))) return items.optJSONObject(i);
        return null;
    }

    static String hash(String kind, String name) {
        // size=100 asks for one page large enough for every item the tests create. A missing name
        // makes named return null and this line throw.
        return named(server(kind + "/list?size=100"), name).optString("hash");
    }

    /** The entries of a playlist or schedule on the server, in order, as "type:item name". */
    static List<String> entries(String kind, String name) {
        // Each entry object names its type and holds the linked item under a key equal to that
        // type. For example, type "plugin" with a name of Clock under "plugin" becomes
        // "plugin:Clock".
        JSONArray list = server("action/list?size=100&container=" + kind + "&parent=" + hash(kind, name));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.optJSONObject(i);
            out.add(a.optString("type") + ":" + a.optJSONObject(a.optString("type")).optString("name"));
        }
        return out;
    }

    static JSONObject entry(String kind, String name, int index) {
        // index follows the server's order, 0 being the first entry.
        return server("action/list?size=100&container=" + kind + "&parent=" + hash(kind, name)).optJSONObject(index);
    }

    /** The titles of the rows of a list, in order. */
    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Reads titles from the adapter's items rather than from views, so rows scrolled off
        // screen are included. The cast requires the list's adapter to be an ActionsAdapter.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(name(((ActionsAdapter) list.getAdapter()).getItem(i)));
        return out;
    }

    static String name(ScheduleItem entry) {
        // Content is checked first, then plugin. Anything else is read as a playlist entry, so an
        // entry with none of the three throws here.
        if (entry.getContent() != null) return entry.getContent().getName();
        return entry.getPlugin() != null ? entry.getPlugin().getName() : entry.getPlaylist().getName();
    }

    // ------------------------------------------------------------ playlists

    @Test
    public void playlistsFromTheDrawerAreSearchedAndDeletedAfterConfirm() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Playlists", "2 playlists loaded");
        assertNotNull(find(list, "Lobby loop"));
        assertEquals("3", count(list, "Lobby loop"));
        assertNotNull(find(list, "Evening"));

        // titleBarOption opens the search field. Typing narrows the list to the one playlist the
        // search finds, so Lobby loop disappears.
        list.findViewById(R.id.titleBarOption).performClick();
        ((EditText) list.findViewById(R.id.titleBarSearch)).setText("quiet");
        await(list, "1 playlist found");
        assertNull(find(list, "Lobby loop"));
        // Closing the search restores the full list of two.
        list.findViewById(R.id.titleBarClose).performClick();
        await(list, "2 playlists loaded");

        // The first delete is cancelled with the negative button, and Evening must still be
        // listed. Only the second, confirmed delete removes it.
        menu(list, "Evening", "Delete");
        assertEquals("Delete playlist", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(find(list, "Evening"));
        menu(list, "Evening", "Delete");
        confirm();
        await(list, "1 playlist loaded");
        assertNull(find(list, "Evening"));
        assertEquals("The playlist has been deleted", ShadowToast.getTextOfLatestToast());
        // Checks the server as well, so a list that only hid the row would fail.
        assertNull(named(server("playlist/list"), "Evening"));
    }

    @Test
    public void playlistsLoadTheNextPageByTheServersCursorWhenScrolledToTheirEnd() throws InterruptedException {
        server = StandIn.start();
        // 30 added to the 2 seeded playlists makes 32. The first page shows 25, so the scroll has
        // to fetch the remaining 7 by the cursor.
        server.addItems("playlist", 30);
        Activity main = StandIn.openMain();
        View list = openSection(main, "Playlists", "25 playlists loaded");
        // The list asks for more only two seconds after its last load.
        Thread.sleep(2100);
        ((RecyclerView) list.findViewById(R.id.itemList)).scrollBy(0, 10000);
        await(list, "32 playlists loaded");
    }

    @Test
    public void playlistIsCreatedThenEdited() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Playlists", "2 playlists loaded");
        // The editor is pushed into layoutStack inside the list's section. Its Add button is then
        // pressed through its shown text.
        list.findViewById(R.id.buttonAdd).performClick();
        View editor = list.findViewById(R.id.layoutStack);
        await(editor, "New playlist");
        input(editor, R.id.inputName, "Morning");
        input(editor, R.id.inputDesc, "Coffee time");
        ((Switch) editor.findViewById(R.id.switchLive)).setChecked(true);
        click(editor, "Add");
        await(list, "3 playlists loaded");
        JSONObject made = named(server("playlist/list"), "Morning");
        assertEquals("Coffee time", made.optString("desc"));
        assertTrue(made.optBoolean("live"));

        // Edit pushes a second form while the first may still be in the tree. lastOf therefore
        // takes the last view of each id, the one pushed last, where findViewById would return the
        // first.
        menu(list, "Morning", "Edit");
        await(editor, "Edit playlist");
        View form = editor;
        assertEquals("Morning", ((ItemInput) lastOf(form, R.id.inputName)).getInput());
        assertEquals("Coffee time", ((ItemInput) lastOf(form, R.id.inputDesc)).getInput());
        assertTrue(((Switch) lastOf(form, R.id.switchLive)).isChecked());
        ((ItemInput) lastOf(form, R.id.inputName)).setInput("Breakfast");
        ((Switch) lastOf(form, R.id.switchLive)).setChecked(false);
        lastOf(form, R.id.buttonSubmit).performClick();
        // Renaming must replace the row, not add one: Morning is gone and the count stays at 3.
        await(list.findViewById(R.id.itemList), "Breakfast");
        assertNull(find(list.findViewById(R.id.itemList), "Morning"));
        assertEquals("3 playlists loaded", ((TextView) list.findViewById(R.id.textStatus)).getText().toString());
        assertTrue(!named(server("playlist/list"), "Breakfast").optBoolean("live"));
    }

    /** The last view of that id under root: the editor pushed last. */
    static View lastOf(View root, int id) {
        // Collects every view with that id in depth-first order and returns the last. It throws
        // IndexOutOfBoundsException when no view has the id.
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found.get(found.size() - 1);
    }

    private static void collect(View v, int id, List<View> out) {
        // A matching view is added before its children are searched, so nested matches come after
        // their parent.
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    @Test
    public void namesMustHaveOneTo32Characters() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        // Each row holds the section title, its loaded status, the toast for an empty name, the
        // toast for an over-long name, and the status once one more item exists.
        String[][] sections = {{"Playlists", "2 playlists loaded", main.getString(R.string.ask_playlist_name),
                main.getString(R.string.ask_playlist_valid_name), "3 playlists loaded"},
                {"Schedules", "1 schedule loaded", main.getString(R.string.ask_schedule_name),
                main.getString(R.string.ask_schedule_valid_name), "2 schedules loaded"}};
        for (String[] s : sections) {
            View list = openSection(main, s[0], s[1]);
            list.findViewById(R.id.buttonAdd).performClick();
            View editor = list.findViewById(R.id.layoutStack);
            // The editor's views appear in layoutStack only after the add click is handled, so the
            // submit button is awaited before it is used.
            StandIn.waitFor(() -> editor.findViewById(R.id.buttonSubmit) != null);
            // Submitting with no name gives the first toast. 33 characters gives the second. 32 is
            // accepted and raises the count by one.
            editor.findViewById(R.id.buttonSubmit).performClick();
            assertEquals(s[2], ShadowToast.getTextOfLatestToast());
            input(editor, R.id.inputName, "x".repeat(33));
            editor.findViewById(R.id.buttonSubmit).performClick();
            assertEquals(s[3], ShadowToast.getTextOfLatestToast());
            input(editor, R.id.inputName, "x".repeat(32));
            editor.findViewById(R.id.buttonSubmit).performClick();
            await(list, s[4]);
        }
    }

    // ------------------------------------------------------------ schedules

    @Test
    public void schedulesFromTheDrawerAreCreatedEditedAndDeleted() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Schedules", "1 schedule loaded");
        assertNotNull(find(list, "Weekdays"));
        assertEquals("1", count(list, "Weekdays"));

        list.findViewById(R.id.buttonAdd).performClick();
        View editor = list.findViewById(R.id.layoutStack);
        await(editor, "New schedule");
        input(editor, R.id.inputName, "Weekend");
        input(editor, R.id.inputDesc, "Saturday and Sunday");
        click(editor, "Add");
        await(list, "2 schedules loaded");
        // Schedule creation is reported in a dialog, whereas the playlist deletion above used a
        // toast.
        assertEquals("The schedule has been created", message());
        assertEquals("Saturday and Sunday", named(server("schedule/list"), "Weekend").optString("desc"));

        menu(list, "Weekend", "Edit");
        // Finds the form by its title text before taking the last inputs, so the edit form rather
        // than the create form is changed.
        StandIn.waitFor(() -> find(editor, "Edit schedule") != null);
        ((ItemInput) lastOf(editor, R.id.inputName)).setInput("Holidays");
        ((Switch) lastOf(editor, R.id.switchLive)).setChecked(true);
        lastOf(editor, R.id.buttonSubmit).performClick();
        await(list.findViewById(R.id.itemList), "Holidays");
        assertTrue(named(server("schedule/list"), "Holidays").optBoolean("live"));

        menu(list, "Holidays", "Delete");
        confirm();
        await(list, "1 schedule loaded");
        assertNull(find(list.findViewById(R.id.itemList), "Holidays"));
        assertNull(named(server("schedule/list"), "Holidays"));
    }

    @Test
    public void pickersReturnThePickedPlaylistOrSchedule() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        // The selectors are started straight from ScreenTimeManager, not through a menu. The
        // picker must hide its add button and finish with RESULT_OK.
        ScreenTimeManager.INSTANCE.startPlaylistSelector(main, 105);
        Activity picker = StandIn.next(main);
        await(root(picker), "Evening");
        assertNotNull(find(root(picker), "Select playlist"));
        assertEquals(View.GONE, picker.findViewById(R.id.buttonAdd).getVisibility());
        click(root(picker), "Evening");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The playlist picker's result is rebuilt into a Playlist from its extras. The schedule
        // picker below returns only a hash, which is checked against the server's.
        assertEquals("Evening", Playlist.PlaylistFactory.fromBundle(picker, shadowOf(picker).getResultIntent().getExtras()).getName());

        ScreenTimeManager.INSTANCE.startScheduleSelector(main, 106);
        picker = StandIn.next(main);
        await(root(picker), "Weekdays");
        assertNotNull(find(root(picker), "Select schedule"));
        click(root(picker), "Weekdays");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(hash("schedule", "Weekdays"), shadowOf(picker).getResultIntent().getStringExtra("hash"));
    }

    // ------------------------------------------------------------ entries and their editors

    @Test
    public void playlistEntriesAreAddedThroughTheContentAndPluginPickersAndCounted() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View playlists = openSection(main, "Playlists", "2 playlists loaded");
        Activity entries = open(main, playlists, "Lobby loop");
        // The entries activity is opened with 50 under key_proxy.
        assertEquals(50, entries.getIntent().getIntExtra(main.getString(R.string.key_proxy), 0));
        await(root(entries), "3 actions loaded");
        assertNotNull(find(root(entries), "Lobby loop"));
        // rows reads the adapter, so this is the full order of the three seeded entries before any
        // add.
        assertEquals(Arrays.asList("Welcome banner", "Company website", "Clock"), rows(entries.findViewById(R.id.itemList)));

        entries.findViewById(R.id.buttonAdd).performClick();
        click(entries.findViewById(R.id.fabView), "Contents");
        // The intent is peeked before StandIn.next consumes it, so that it can be handed back with
        // the picker's result through receiveResult, the way onActivityResult would be delivered.
        Intent pick = shadowOf(entries).peekNextStartedActivityForResult().intent;
        Activity picker = StandIn.next(entries);
        await(root(picker), "Product video");
        click(root(picker), "Product video");
        shadowOf(entries).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Activity editor = StandIn.next(entries);
        await(root(editor), "New playlist action");
        assertNotNull(find(root(editor), "Product video"));
        // The duration is entered as text, and the server stores it as the number 30.
        input(root(editor), R.id.inputDuration, "30");
        choose(root(editor), R.id.inputTransition, "zoom");
        submit(editor);
        assertEquals("The entry has been added", message());
        await(root(entries), "4 actions loaded");
        // The new entry goes last: index 3 of four.
        assertEquals("Product video", rows(entries.findViewById(R.id.itemList)).get(3));
        // The count on the playlists list in main follows the add, so it is awaited rather than
        // read at once.
        StandIn.waitFor(() -> "4".equals(count(playlists, "Lobby loop")));
        JSONObject added = entry("playlist", "Lobby loop", 3);
        assertEquals(30, added.optInt("duration"));
        assertEquals("zoom", added.optString("transition"));

        entries.findViewById(R.id.buttonAdd).performClick();
        // A playlist cannot be added as an entry of a playlist, so the add menu offers no Playlist
        // item here.
        assertNull(find(entries.findViewById(R.id.fabView), "Playlist"));
        click(entries.findViewById(R.id.fabView), "Plugin");
        pick = shadowOf(entries).peekNextStartedActivityForResult().intent;
        picker = StandIn.next(entries);
        await(root(picker), "Clock");
        // The plugin picker lists Clock but not Weather.
        assertNull(find(root(picker), "Weather"));
        click(root(picker), "Clock");
        shadowOf(entries).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        editor = StandIn.next(entries);
        // Choosing top puts the new Clock entry first on the server. The earlier Product video
        // stays last, giving five entries in the order asserted below.
        choose(root(editor), R.id.inputPosition, "top");
        submit(editor);
        StandIn.waitFor(() -> "5".equals(count(playlists, "Lobby loop")));
        assertEquals(Arrays.asList("plugin:Clock", "content:Welcome banner", "content:Company website", "plugin:Clock", "content:Product video"),
                entries("playlist", "Lobby loop"));
    }

    @Test
    public void entryEditKeepsTheCountAndDeleteLowersIt() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View playlists = openSection(main, "Playlists", "2 playlists loaded");
        Activity entries = open(main, playlists, "Lobby loop");
        await(root(entries), "3 actions loaded");

        Activity editor = open(entries, root(entries), "Company website");
        await(root(editor), "Edit playlist action");
        // The editor shows the seeded entry's values. Its position is zero-based: Company website
        // is the second entry, so 1.
        assertEquals("20", ((ItemInput) editor.findViewById(R.id.inputDuration)).getInput());
        assertEquals("fade", ((ItemInput) editor.findViewById(R.id.inputTransition)).getInput());
        assertEquals("1", ((ItemInput) editor.findViewById(R.id.inputPosition)).getInput());
        input(root(editor), R.id.inputDuration, "45");
        // Position 0 moves Company website ahead of Welcome banner. The number of entries stays 3,
        // both in the status and on the playlists list.
        input(root(editor), R.id.inputPosition, "0");
        submit(editor);
        assertEquals("The entry has been updated", message());
        assertEquals(Arrays.asList("content:Company website", "content:Welcome banner", "plugin:Clock"), entries("playlist", "Lobby loop"));
        assertEquals(45, entry("playlist", "Lobby loop", 0).optInt("duration"));
        assertEquals("3 actions loaded", ((TextView) entries.findViewById(R.id.textStatus)).getText().toString());
        assertEquals("3", count(playlists, "Lobby loop"));

        // Deleting asks for confirmation first. The count then drops from 3 to 2, both here and on
        // the playlists list in main.
        menu(root(entries), "Welcome banner", "Delete");
        assertEquals("Delete action", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        await(root(entries), "2 actions loaded");
        assertNull(find(entries.findViewById(R.id.itemList), "Welcome banner"));
        StandIn.waitFor(() -> "2".equals(count(playlists, "Lobby loop")));
        assertEquals(Arrays.asList("content:Company website", "plugin:Clock"), entries("playlist", "Lobby loop"));
    }

    @Test
    public void entryMenuOpensTheContentOrThePluginSettings() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        Activity entries = open(main, openSection(main, "Playlists", "2 playlists loaded"), "Lobby loop");
        await(root(entries), "3 actions loaded");

        menu(root(entries), "Welcome banner", "Open content");
        Intent viewer = shadowOf(entries).getNextStartedActivity();
        // The content entry opens a viewer with 31 under key_proxy and the content in its extras.
        assertEquals(31, viewer.getIntExtra(entries.getString(R.string.key_proxy), 0));
        assertEquals("Welcome banner", MediaItem.Factory.fromBundle(entries, viewer.getExtras()).getName());

        menu(root(entries), "Clock", "Plugin settings");
        Intent settings = shadowOf(entries).getNextStartedActivity();
        assertEquals(41, settings.getIntExtra(entries.getString(R.string.key_proxy), 0));
        assertEquals("Clock", AppInfo.Companion.fromBundle(entries, settings.getExtras()).getName());
        // Plugin settings carry the entry itself under key_action. It is matched by the hash of
        // the entry at index 2, the Clock plugin.
        assertEquals(entry("playlist", "Lobby loop", 2).optString("hash"),
                settings.getBundleExtra(entries.getString(R.string.key_action)).getString("hash"));
    }

    /** A tall screen, so that the drag stays clear of the list's edges (where the list would scroll). */
    @Test
    @Config(qualifiers = "h1000dp")
    public void entriesAreReorderedByDragWithEachMoveSent() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        Activity entries = open(main, openSection(main, "Playlists", "2 playlists loaded"), "Lobby loop");
        await(root(entries), "3 actions loaded");
        RecyclerView list = entries.findViewById(R.id.itemList);
        // Reorder turns on the drag handles. The list is settled so that the handle of the row at
        // position 1, Company website, is laid out before its location is read.
        menu(root(entries), "Company website", "Reorder");
        settle(list);
        View handle = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.buttonHandle);
        StandIn.waitFor(() -> handle.isShown() && handle.getWidth() > 0);

        // The website goes down one row, then back up, in one drag.
        int[] at = new int[2], origin = new int[2];
        // Touch events on the list use coordinates relative to the list. The handle's window
        // position minus the list's window position, plus half the handle's size, gives the
        // handle's centre in list space.
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // The height of the first row is the unit for each move; every row is taken to have that
        // height.
        int h = list.getChildAt(0).getHeight();
        // The toast count is recorded so that the wait below can require exactly two new toasts.
        int toasts = ShadowToast.shownToastCount();
        long down = SystemClock.uptimeMillis();
        // Every event shares the same down time, which marks them as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Each step is {offset in rows, expected position}. The finger goes 1.3 rows below the
        // start, where Company website must reach position 2, then 0.3 rows above the start, back
        // to position 1. Each move is resent until the adapter shows the expected position.
        for (float[] step : new float[][] {{1.3f, 2}, {-0.3f, 1}}) {
            StandIn.waitFor(() -> {
                list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step[0] * h, 0));
                return "Company website".equals(rows(list).get((int) step[1]));
            });
        }
        // Lifting at the last point ends the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - 0.3f * h, 0));
        // Two new toasts are awaited, one for each move of the drag as it is sent, and the last
        // must report the saved order.
        StandIn.waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("The order has been saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Welcome banner", "Company website", "Clock"), rows(list));
        // After the round trip, both the list and the server hold the original order.
        assertEquals(Arrays.asList("content:Welcome banner", "content:Company website", "plugin:Clock"), entries("playlist", "Lobby loop"));
    }

    @Test
    public void scheduleEntryAddsAPlaylistThroughThePlaylistPicker() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View schedules = openSection(main, "Schedules", "1 schedule loaded");
        Activity entries = open(main, schedules, "Weekdays");
        await(root(entries), "1 action loaded");

        entries.findViewById(R.id.buttonAdd).performClick();
        click(entries.findViewById(R.id.fabView), "Playlist");
        Intent pick = shadowOf(entries).peekNextStartedActivityForResult().intent;
        Activity picker = StandIn.next(entries);
        await(root(picker), "Evening");
        click(root(picker), "Evening");
        shadowOf(entries).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Activity editor = StandIn.next(entries);
        await(root(editor), "New schedule action");
        View form = root(editor);
        choose(form, R.id.inputFrequency, "weekly");
        // The weekly frequency shows the weekday buttons in layoutWeek.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layoutWeek).getVisibility());
        // Month 0 is January, so the start is 7 January 2030 at 08:30.
        date(form, R.id.inputDateStart, 2030, 0, 7);
        time(form, R.id.inputTimeStart, 8, 30);
        // Monday, Wednesday and Friday are tapped, and the server must receive them as the
        // interval 2 | 8 | 32 = 42.
        for (int day : new int[] {R.id.buttonMon, R.id.buttonWed, R.id.buttonFri}) editor.findViewById(day).performClick();
        submit(editor);
        await(root(entries), "2 actions loaded");
        StandIn.waitFor(() -> "2".equals(count(schedules, "Weekdays")));
        JSONObject added = entry("schedule", "Weekdays", 1);
        assertEquals("playlist:Evening", "playlist:" + added.optJSONObject("playlist").optString("name"));
        assertEquals("weekly", added.optString("frequency"));
        assertEquals(2 | 8 | 32, added.optInt("interval"));
        // The expected start is rebuilt with Calendar in the default time zone. clear() first
        // zeroes every field, seconds and milliseconds included, so dividing by 1000 matches the
        // server's seconds.
        java.util.Calendar start = java.util.Calendar.getInstance();
        start.clear();
        start.set(2030, 0, 7, 8, 30);
        assertEquals(start.getTimeInMillis() / 1000, added.optLong("start"));
        // No end date or time was entered, and the server stores stop as -1.
        assertEquals(-1, added.optLong("stop"));
    }

    @Test
    public void scheduleEntryEditorRefusesAnIncompleteOrInvertedTime() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        Activity entries = open(main, openSection(main, "Schedules", "1 schedule loaded"), "Weekdays");
        await(root(entries), "1 action loaded");
        Activity editor = open(entries, root(entries), "Lobby loop");
        await(root(editor), "Edit schedule action");
        View form = root(editor);
        // The seeded entry is weekly; the refused edits below must leave it that way on the
        // server.
        assertEquals("weekly", ((ItemInput) editor.findViewById(R.id.inputFrequency)).getInput());

        choose(form, R.id.inputFrequency, "daily");
        // An end time with no end date is refused first, with its own toast.
        time(form, R.id.inputTimeEnd, 18, 0);
        editor.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(main.getString(R.string.ask_schedule_end_date), ShadowToast.getTextOfLatestToast());
        // Once the end date of 1 January 2000 is added, the first check passes and a second,
        // start/end check gives a different toast.
        date(form, R.id.inputDateEnd, 2000, 0, 1);
        editor.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(main.getString(R.string.ask_schedule_start_end), ShadowToast.getTextOfLatestToast());

        // Start and end both become 1 June 2031 at 18:00, the end time having been set above.
        // Equal times get past the form's checks, but the server refuses them in a dialog and the
        // editor stays open.
        date(form, R.id.inputDateStart, 2031, 5, 1);
        time(form, R.id.inputTimeStart, 18, 0);
        date(form, R.id.inputDateEnd, 2031, 5, 1);
        editor.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("The end must come after the start", message());
        assertTrue(!editor.isFinishing());
        // The server's entry is still weekly, so the refused change stored nothing.
        assertEquals("weekly", entry("schedule", "Weekdays", 0).optString("frequency"));
    }

    // ------------------------------------------------------------ set on screen, add to playlist, add to schedule

    @Test
    public void contentMenuAddsTheContentToAPickedPlaylist() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View contents = openSection(main, "Contents", "3 contents loaded");
        menu(contents, "Product video", "Add to playlist");
        Activity picker = StandIn.next(main);
        await(root(picker), "Evening");
        click(root(picker), "Evening");
        // The picker finishes and starts the entry editor itself, so the editor is taken from the
        // picker rather than from main.
        assertTrue(picker.isFinishing());
        Activity editor = StandIn.next(picker);
        await(root(editor), "New playlist action");
        assertNotNull(find(root(editor), "Product video"));
        input(root(editor), R.id.inputDuration, "12");
        submit(editor);
        // Evening had no entries before, so the new one is its only entry.
        assertEquals(Arrays.asList("content:Product video"), entries("playlist", "Evening"));
        assertEquals(12, entry("playlist", "Evening", 0).optInt("duration"));
    }

    @Test
    public void playlistMenuAddsItToAPickedScheduleAndScheduleMenuSetsItOnAScreen() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View playlists = openSection(main, "Playlists", "2 playlists loaded");
        menu(playlists, "Evening", "Add to schedule");
        Activity picker = StandIn.next(main);
        await(root(picker), "Weekdays");
        click(root(picker), "Weekdays");
        Activity editor = StandIn.next(picker);
        await(root(editor), "New schedule action");
        // A once entry is given only a start date and time here.
        choose(root(editor), R.id.inputFrequency, "once");
        date(root(editor), R.id.inputDateStart, 2030, 2, 1);
        time(root(editor), R.id.inputTimeStart, 9, 0);
        submit(editor);
        // Evening is added after the seeded Lobby loop entry.
        assertEquals(Arrays.asList("playlist:Lobby loop", "playlist:Evening"), entries("schedule", "Weekdays"));

        View schedules = openSection(main, "Schedules", "1 schedule loaded");
        menu(schedules, "Weekdays", "Set on screen");
        picker = StandIn.next(main);
        // The screen picker lists screens by title, and picking one is expected to finish the
        // picker.
        await(root(picker), "Shop window");
        click(root(picker), "Shop window");
        StandIn.waitFor(picker::isFinishing);
        JSONObject screen = null;
        JSONArray screens = server("screen/list?size=100");
        // The screen is found by its title field. If none matches, screen stays null and the next
        // line throws.
        for (int i = 0; i < screens.length(); i++) if ("Shop window".equals(screens.optJSONObject(i).optString("title"))) screen = screens.optJSONObject(i);
        // Setting a schedule on a screen must change that screen's mode to schedule on the server.
        assertEquals("schedule", screen.optString("mode"));
    }
}
