/*
 * Drives the plugin screens of the Android manager under Robolectric, against a StandInServer that
 * each test starts and the @After hook stops. Each test opens the main activity, reaches a list
 * through openSection, and then uses the static helpers here to read rows, open a row's long-press
 * menu, read the settings form and feed a file to the editor. Each started activity is then taken
 * with StandIn.next and polled with StandIn.waitFor until its background work is done. The @Before
 * hook clears the shared presenters of ViewerPlugins and PlaylistsFragment, so none set by an
 * earlier test carries over into the next. Because menu leaves its popup open, it is followed by a
 * click on an entry of fabView.
 */
package cloud.calderio.manager.android;

import static cloud.calderio.manager.android.ContentsTest.click;
import static cloud.calderio.manager.android.ContentsTest.clickable;
import static cloud.calderio.manager.android.ContentsTest.confirm;
import static cloud.calderio.manager.android.ContentsTest.download;
import static cloud.calderio.manager.android.ContentsTest.find;
import static cloud.calderio.manager.android.StandIn.message;
import static cloud.calderio.manager.android.ContentsTest.openSection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.catalog.model.AppInfo;
import app.session.ScreenTimeManager;
import cloud.calderio.manager.android.activities.ActivityMain;
import cloud.calderio.manager.android.controls.ItemInput;
import cloud.calderio.manager.android.modules.plugins.listing.ViewerPlugins;
import playlist.ui.PlaylistsFragment;
import standin.server.StandInServer;

/** Plugins from the drawer: the list and its menu by state, install and uninstall, the picker, the settings form and the editor. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Set by each test; it stays null if a test fails before starting it, which is why stop checks
     * for null.
     */
    private StandInServer server;

    @Before
    public void forgetLoadedLists() {
        // All three presenters are static and would otherwise outlive a test, so each one is reset
        // before every test.
        ViewerPlugins.Companion.setSharedPresenter(null);
        ViewerPlugins.Companion.setSharedSelectPresenter(null);
        PlaylistsFragment.Companion.setSharedPresenter(null);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The entries of the long-press menu of a row, after which the menu is left open. */
    static List<String> menu(View list, String name) {
        clickable(list, name).performLongClick();
        // The first child of fabView holds the menu entries; each child is cast to TextView, so
        // any other kind of child would throw ClassCastException.
        ViewGroup entries = (ViewGroup) ((ViewGroup) list.findViewById(R.id.fabView)).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) out.add(((TextView) entries.getChildAt(i)).getText().toString());
        return out;
    }

    /**
     * Reads the textStatus label of the row found by name, such as "installed" or "available" in
     * the tests below.
     */
    static String status(View list, String name) {
        return ((TextView) clickable(list, name).findViewById(R.id.textStatus)).getText().toString();
    }

    /**
     * Reads the textType label of the row, such as "public" or "private" after the editor's switch
     * is changed.
     */
    static String type(View list, String name) {
        return ((TextView) clickable(list, name).findViewById(R.id.textType)).getText().toString();
    }

    /** The settings form's inputs, in order. */
    static List<ItemInput> inputs(Activity settings) {
        LinearLayout box = settings.findViewById(R.id.layoutBox);
        List<ItemInput> out = new ArrayList<>();
        // Every child of layoutBox is cast to ItemInput, so the box must hold only inputs; index 0
        // is the first child shown in the form.
        for (int i = 0; i < box.getChildCount(); i++) out.add((ItemInput) box.getChildAt(i));
        return out;
    }

    static Activity openSettings(Activity from) {
        // peekNextStartedActivity leaves the intent queued, so the check runs before StandIn.next
        // takes the settings activity.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        // The settings screen must be started with 41 under key_proxy; an absent extra yields the
        // default 0 and fails the check.
        assertEquals(41, intent.getIntExtra(from.getString(R.string.key_proxy), 0));
        Activity settings = StandIn.next(from);
        // Callers read the inputs as soon as this returns, so the wait for buttonSubmit to become
        // visible comes first.
        StandIn.waitFor(() -> settings.findViewById(R.id.buttonSubmit).getVisibility() == View.VISIBLE);
        return settings;
    }

    static void pickFile(Activity editor, Uri uri, byte[] bytes) {
        editor.findViewById(R.id.buttonFile).performClick();
        // getNextStartedActivityForResult takes the pending request off the queue, and its intent
        // is the one handed back to receiveResult.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The stream is registered before the result is delivered, so the uri can already be read
        // when the editor receives it.
        shadowOf(editor.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void listShowsEachPluginsStateAndItsMenu() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Plugins", "2 plugins loaded");
        assertEquals("installed", status(list, "Clock"));
        assertEquals("available", status(list, "Weather"));
        // An installed plugin offers seven entries and an available one only three, with Install
        // in place of the entries for screens, playlists, schedules, settings and uninstall.
        assertEquals(List.of("Set on screen", "Add to playlist", "Add to schedule", "Settings", "Uninstall", "Edit", "Delete"), menu(list, "Clock"));
        assertEquals(List.of("Install", "Edit", "Delete"), menu(list, "Weather"));

        // This relies on the popup that menu left open for Weather.
        click(list.findViewById(R.id.fabView), "Install");
        Activity settings = openSettings(main);
        assertEquals("Install", ((TextView) settings.findViewById(R.id.buttonSubmit)).getText().toString());
    }

    @Test
    public void installThenUninstallChangesTheRowsState() {
        server = StandIn.start();
        ActivityController<ActivityMain> controller = StandIn.mainController();
        Activity main = controller.get();
        View list = openSection(main, "Plugins", "2 plugins loaded");
        // Called only to open the popup; the returned entries are not used.
        menu(list, "Weather");
        click(list.findViewById(R.id.fabView), "Install");
        Activity settings = openSettings(main);
        settings.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(settings::isFinishing);
        // Success of an install is reported in an alert dialog, while the uninstall further down
        // is reported in a toast.
        assertEquals("The plugin has been installed", message(ShadowAlertDialog.getLatestAlertDialog()));
        StandIn.waitFor(() -> "installed".equals(status(list, "Weather")));

        // Back from the background, the rows still follow the list
        StandIn.background(controller);
        // The list is settled after the return from the background so that menu finds the bound
        // rows.
        PlaylistsTest.settle(list.findViewById(R.id.itemList));
        assertTrue(menu(list, "Weather").contains("Uninstall"));
        click(list.findViewById(R.id.fabView), "Uninstall");
        assertEquals("Uninstall plugin", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Answers the "Uninstall plugin" dialog; without it the row stays "installed" and the wait
        // below never succeeds.
        confirm();
        StandIn.waitFor(() -> "available".equals(status(list, "Weather")));
        assertEquals("The plugin has been uninstalled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerListsInstalledPluginsOnlyAndReturnsThePick() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        // With the "installed" filter the picker loads one plugin: Clock is listed and Weather is
        // absent. Request code 104 comes back on the started intent.
        ScreenTimeManager.INSTANCE.startPluginSelector(main, "installed", 104);
        assertEquals(104, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        Activity picker = StandIn.next(main);
        View root = picker.getWindow().getDecorView();
        StandIn.waitFor(() -> find(root, "1 plugin loaded") != null);
        assertNotNull(find(root, "Select plugin"));
        assertNull(find(root, "Weather"));

        click(root, "Clock");
        // A single click on a row finishes the picker with RESULT_OK, and AppInfo.fromBundle reads
        // the pick back from the result extras.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        AppInfo picked = AppInfo.Companion.fromBundle(picker, shadowOf(picker).getResultIntent().getExtras());
        assertEquals("Clock", picked.getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsFormShowsTheConfigAndSavesIt() {
        server = StandIn.start();
        // A list setting that comes without a title or options is left out of the form
        for (Map<String, Object> plugin : StandIn.table(server, "plugins").values()) {
            if (!plugin.get("name").equals("Clock")) continue;
            // The config list is copied before the extra entry is added, and the copy is put back
            // into the table row.
            List<Object> config = new ArrayList<>((List<?>) plugin.get("config"));
            // A shallow clone of the first setting, so removing keys below leaves the original
            // entry untouched.
            HashMap<String, Object> zone = (HashMap<String, Object>) ((HashMap<String, Object>) config.get(0)).clone();
            // Only "type" is kept, which gives a setting of the same type as the first but with no
            // title or options.
            zone.keySet().retainAll(List.of("type"));
            zone.put("key", "zone");
            config.add(zone);
            plugin.put("config", config);
        }
        Activity main = StandIn.openMain();
        View list = openSection(main, "Plugins", "2 plugins loaded");
        clickable(list, "Clock").performClick();
        Activity settings = openSettings(main);
        // Opening the form raises no dialog, even though the config holds the stripped entry.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        List<ItemInput> form = inputs(settings);
        // The config now has three settings, yet the form shows two, because the "zone" entry is
        // left out.
        assertEquals(2, form.size());
        assertEquals("format", form.get(0).getPlaceholder());
        assertEquals("12h", form.get(0).getInput());
        // Colours are shown in the eight-digit form with the alpha first, here fully opaque white.
        assertEquals("#FFFFFFFF", form.get(1).getInput());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.titleBarRight).getVisibility());
        assertEquals("Update", ((TextView) settings.findViewById(R.id.buttonSubmit)).getText().toString());

        form.get(0).getControl().performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second option, which turns "12h" into "24h".
        shadowOf(options).clickOnItem(1);
        assertEquals("24h", form.get(0).getInput());
        form.get(1).setInput("#FF0000");
        settings.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(settings::isFinishing);
        assertEquals("The plugin settings have been saved", message(ShadowAlertDialog.getLatestAlertDialog()));

        clickable(list, "Clock").performClick();
        Activity again = openSettings(main);
        assertEquals("24h", inputs(again).get(0).getInput());
        // "#FF0000" was saved and is read back as "#FFFF0000", with an opaque alpha put in front;
        // "#00FF00" below becomes "#FF00FF00" in the same way.
        assertEquals("#FFFF0000", inputs(again).get(1).getInput());
    }

    @Test
    public void settingsOfAPlaylistEntryResetToTheDefaultsAfterAConfirm() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View playlists = openSection(main, "Playlists", "Lobby loop");
        click(playlists, "Lobby loop");
        Activity entries = StandIn.next(main);
        View root = entries.getWindow().getDecorView();
        StandIn.waitFor(() -> find(root, "Clock") != null);
        clickable(root, "Clock").performLongClick();
        click(entries.findViewById(R.id.fabView), "Plugin settings");
        Activity settings = openSettings(entries);
        assertEquals("24h", inputs(settings).get(0).getInput());
        // On the first open of the entry's form titleBarRight is GONE, unlike in the drawer form;
        // after the entry's own settings are saved it can be clicked to reset them.
        assertEquals(View.GONE, settings.findViewById(R.id.titleBarRight).getVisibility());
        inputs(settings).get(1).setInput("#00FF00");
        settings.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(settings::isFinishing);
        assertEquals("The settings of this entry have been saved", message(ShadowAlertDialog.getLatestAlertDialog()));

        clickable(root, "Clock").performLongClick();
        click(entries.findViewById(R.id.fabView), "Plugin settings");
        Activity again = openSettings(entries);
        assertEquals("#FF00FF00", inputs(again).get(1).getInput());
        again.findViewById(R.id.titleBarRight).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels the reset and the form stays open; only the second click
        // followed by confirm resets the entry.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(again.isFinishing());
        again.findViewById(R.id.titleBarRight).performClick();
        confirm();
        StandIn.waitFor(again::isFinishing);
        assertEquals("The settings of this entry have been reset", message(ShadowAlertDialog.getLatestAlertDialog()));

        clickable(root, "Clock").performLongClick();
        click(entries.findViewById(R.id.fabView), "Plugin settings");
        // After the reset, the colour reads as the plugin's default "#FFFFFFFF" again.
        assertEquals("#FFFFFFFF", inputs(openSettings(entries)).get(1).getInput());
    }

    @Test
    public void addUploadsThePackageThenEditChangesIt() throws Exception {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Plugins", "2 plugins loaded");
        list.findViewById(R.id.buttonAdd).performClick();
        // The editor is started with 43 under key_proxy, where the settings screen uses 41.
        assertEquals(43, shadowOf(main).peekNextStartedActivity().getIntExtra(main.getString(R.string.key_proxy), 0));
        Activity editor = StandIn.next(main);
        assertNotNull(find(editor.getWindow().getDecorView(), "New plugin"));
        ((ItemInput) editor.findViewById(R.id.inputName)).setInput("Ticker");
        ((ItemInput) editor.findViewById(R.id.inputDesc)).setInput("News ticker");
        ((ItemInput) editor.findViewById(R.id.inputPackage)).setInput("com.example.ticker");
        ((ItemInput) editor.findViewById(R.id.inputVersion)).setInput("1.0");
        byte[] bundle = "ticker bundle".getBytes(StandardCharsets.UTF_8);
        // The picked bytes are compared below with what the uploaded package downloads as.
        pickFile(editor, Uri.parse("content://cloud.test.files/ticker.zip"), bundle);
        editor.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(editor::isFinishing);
        StandIn.waitFor(() -> find(list, "3 plugins loaded") != null);
        // The new plugin is read from the shared presenter at index 0 of the active items; the
        // count goes from 2 to 3.
        AppInfo added = ViewerPlugins.Companion.getSharedPresenter().getActiveItems().get(0);
        assertEquals("Ticker", added.getName());
        assertEquals("available", status(list, "Ticker"));
        assertEquals("public", type(list, "Ticker"));
        // The upload round-trips: downloading the new plugin's url returns exactly the picked
        // bytes.
        assertArrayEquals(bundle, download(added.getUrl()));

        assertTrue(menu(list, "Ticker").contains("Edit"));
        click(list.findViewById(R.id.fabView), "Edit");
        Activity edit = StandIn.next(main);
        ItemInput version = edit.findViewById(R.id.inputVersion);
        assertEquals("1.0", version.getInput());
        assertEquals("com.example.ticker", ((ItemInput) edit.findViewById(R.id.inputPackage)).getInput());
        version.setInput("1.1");
        ((Switch) edit.findViewById(R.id.switchPublic)).setChecked(false);
        edit.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(edit::isFinishing);
        // textIndex shows the version, so the wait ends once the edit to "1.1" has reached the
        // row.
        StandIn.waitFor(() -> "1.1".equals(((TextView) clickable(list, "Ticker").findViewById(R.id.textIndex)).getText().toString()));
        assertEquals("private", type(list, "Ticker"));
        // No file was picked during the edit, yet the package still downloads as the same bytes.
        assertArrayEquals(bundle, download(ViewerPlugins.Companion.getSharedPresenter().getActiveItems().get(0).getUrl()));

        menu(list, "Ticker");
        click(list.findViewById(R.id.fabView), "Delete");
        // confirm answers the delete question, and the count then drops back from 3 to 2.
        confirm();
        StandIn.waitFor(() -> find(list, "2 plugins loaded") != null);
        assertNull(find(list, "Ticker"));
    }

    @Test
    public void refusalsOfTheEditorAndTheSettingsAreShown() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Plugins", "2 plugins loaded");
        list.findViewById(R.id.buttonAdd).performClick();
        Activity editor = StandIn.next(main);
        // With an empty form the editor refuses with a toast that asks for the plugin's name.
        editor.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(editor.getString(R.string.ask_plugin_name), ShadowToast.getTextOfLatestToast());
        ((ItemInput) editor.findViewById(R.id.inputName)).setInput("Ticker");
        ((ItemInput) editor.findViewById(R.id.inputPackage)).setInput("com.example.ticker");
        editor.findViewById(R.id.buttonSubmit).performClick();
        // With a name and a package but no file, the refusal comes as a dialog instead, and the
        // editor stays open.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Choose the plugin file to upload", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(editor.isFinishing());

        menu(list, "Clock");
        click(list.findViewById(R.id.fabView), "Delete");
        confirm();
        // Clock cannot be deleted by this account; the refusal is shown in a dialog and the row
        // stays in the list.
        StandIn.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Only"));
        assertEquals("Only the account's own plugins can be deleted", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNotNull(find(list, "Clock"));

        menu(list, "Weather");
        click(list.findViewById(R.id.fabView), "Install");
        Activity settings = openSettings(main);
        // The second input of Weather's form is "Refresh (minutes)"; the value "soon" is refused,
        // so the form stays open and Weather stays "available".
        inputs(settings).get(1).setInput("soon");
        settings.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Enter a number"));
        assertEquals("Enter a number for Refresh (minutes)", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(settings.isFinishing());
        assertEquals("available", status(list, "Weather"));
    }
}
