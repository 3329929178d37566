/*
 * Robolectric tests for the contents section, run against the server that StandIn.start()
 * provides. They cover the list opened from the drawer with its search and delete, the picker that
 * returns a result, the viewer for images, video and websites with its more menu, and the editor
 * with its file upload. Helpers find views by the text they show and climb up to the view that
 * takes clicks. They also read items from the shared presenter in ViewerContents, which is cleared
 * before every test. Waits poll until the list's count line shows the expected number.
 */
package cloud.calderio.manager.android;

import static cloud.calderio.manager.android.StandIn.message;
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import app.core.NetworkConfig;
import app.screentime.model.MediaItem;
import app.session.ScreenTimeManager;
import cloud.calderio.contents.viewer.ViewerContents;
import cloud.calderio.manager.android.activities.ActivityMain;
import cloud.calderio.manager.android.controls.ItemInput;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.server.StandInServer;

/** Contents from the drawer: the list, its search and delete, the picker, the preview and the editor with its upload. */
@RunWith(RobolectricTestRunner.class)
public class ContentsTest {
    /**
     * Null until a test calls StandIn.start(), which is why stop() checks it.
     */
    private StandInServer server;

    @Before
    public void forgetLoadedLists() {
        // The presenter is held by the companion object and so outlives a test; clearing it makes
        // each test load its list from the server again.
        ViewerContents.Companion.setSharedPresenter(null);
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    // ------------------------------------------------------------ helpers

    /** The first view under root that shows the text, or null. */
    static View find(View root, String text) {
        // Searches depth first, checking each view before its children, and matches the whole text
        // exactly; the first match in that order is returned.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The nearest view from the one showing the text upwards that takes clicks. */
    static View clickable(View root, String text) {
        // Rows react to the parent that has a listener and not to the text view inside them, so
        // the search climbs parents until it reaches a view with a click listener or one that
        // takes long clicks.
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners() && !v.isLongClickable()) v = (View) v.getParent();
        return v;
    }

    static void click(View root, String text) {
        clickable(root, text).performClick();
    }

    /** Opens the drawer's section of that title and waits for its list's first page. */
    static View openSection(Activity main, String title, String loaded) {
        // The drawer fills its items asynchronously, so the test waits for the title before
        // tapping it and then waits for the section's count line.
        View drawer = main.findViewById(R.id.layoutLeft);
        StandIn.waitFor(() -> find(drawer, title) != null);
        click(drawer, title);
        View content = main.findViewById(R.id.layoutContent);
        StandIn.waitFor(() -> find(content, loaded) != null);
        return content;
    }

    static void confirm() {
        // Presses the positive button of the latest dialog, without checking what the dialog says.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static byte[] download(String url) throws Exception {
        // Uses the same OkHttp client that the app's Retrofit calls use, so the download reaches
        // the server the same way the app does.
        OkHttpClient client = (OkHttpClient) NetworkConfig.retrofit.callFactory();
        // try-with-resources closes the response once its body has been read.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes();
        }
    }

    /** The loaded item of that name. */
    static MediaItem loaded(String name) {
        // Looks through the items the shared presenter currently holds, so it reflects the last
        // load or change. If no item has the name, it throws.
        for (MediaItem m : ViewerContents.Companion.getSharedPresenter().getActiveItems()) if (name.equals(m.getName())) return m;
        throw new AssertionError("not loaded: " + name);
    }

    static MediaItem item(Intent intent) {
        // Builds the item back from the intent's extras, as the screens that receive it do.
        return MediaItem.Factory.fromBundle(StandIn.context(), intent.getExtras());
    }

    // ------------------------------------------------------------ list

    @Test
    public void listLoadsFromTheDrawerAndSearches() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Contents", "3 contents loaded");
        assertNotNull(find(list, "Welcome banner"));
        assertNotNull(find(list, "Company website"));
        assertNotNull(find(list, "Product video"));

        // The option button opens the search field. Text typed into it filters the loaded list,
        // and the count line changes to say how many were found.
        list.findViewById(R.id.titleBarOption).performClick();
        ((EditText) list.findViewById(R.id.titleBarSearch)).setText("video");
        StandIn.waitFor(() -> find(list, "1 content found") != null);
        assertNull(find(list, "Welcome banner"));
        assertNotNull(find(list, "Product video"));

        ((EditText) list.findViewById(R.id.titleBarSearch)).setText("nothing like this");
        // A query with no match shows the empty view in place of the rows.
        StandIn.waitFor(() -> list.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertNotNull(find(list.findViewById(R.id.emptyView), "No content found"));

        // Closing the search restores all three items and hides the empty view again.
        list.findViewById(R.id.titleBarClose).performClick();
        assertNotNull(find(list, "3 contents loaded"));
        assertEquals(View.GONE, list.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheRow() {
        server = StandIn.start();
        // The controller is kept so the test can send the main screen to the background later.
        ActivityController<ActivityMain> controller = StandIn.mainController();
        Activity main = controller.get();
        View list = openSection(main, "Contents", "3 contents loaded");
        // A long click on the row opens the action menu in fabView, where Delete asks first.
        clickable(list, "Product video").performLongClick();
        click(list.findViewById(R.id.fabView), "Delete");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete content", shadowOf(ask).getTitle().toString());
        // Cancelling leaves the row in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(find(list, "Product video"));

        // The list, back from the background, still shows what the presenter holds
        StandIn.background(controller);
        StandIn.waitFor(() -> !ViewerContents.Companion.getSharedPresenter().getLoading());
        PlaylistsTest.settle(list.findViewById(R.id.itemList));
        clickable(list, "Product video").performLongClick();
        click(list.findViewById(R.id.fabView), "Delete");
        confirm();
        // Confirming removes the row, and the count falls from three to two.
        StandIn.waitFor(() -> find(list, "2 contents loaded") != null);
        PlaylistsTest.settle(list.findViewById(R.id.itemList));
        assertNull(find(list, "Product video"));
        assertEquals("The content has been deleted", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void pickerReturnsThePickedContent() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        // Opens the picker for a result with request code 103, which the next line checks on the
        // queued intent.
        ScreenTimeManager.INSTANCE.startContentSelector(main, "", 103);
        assertEquals(103, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        Activity picker = StandIn.next(main);
        View root = picker.getWindow().getDecorView();
        StandIn.waitFor(() -> find(root, "Welcome banner") != null);
        assertNotNull(find(root, "Select content"));
        // In picking mode the add button is hidden, and a long click opens no action menu.
        assertEquals(View.GONE, picker.findViewById(R.id.buttonAdd).getVisibility());
        clickable(root, "Welcome banner").performLongClick();
        assertEquals(View.GONE, picker.findViewById(R.id.fabView).getVisibility());

        // A plain click picks the item: the picker finishes with RESULT_OK, and the item is in the
        // result's extras.
        click(root, "Welcome banner");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        MediaItem picked = item(shadowOf(picker).getResultIntent());
        assertEquals("Welcome banner", picked.getName());
        assertEquals("image", picked.getType());
    }

    // ------------------------------------------------------------ preview

    /** Opens the list's row of that name in the viewer (activity 31). */
    static Activity preview(Activity main, View list, String name) {
        // A tap on a row starts the viewer with key_proxy 31; the intent is peeked first, then
        // taken by StandIn.next.
        click(list, name);
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(31, intent.getIntExtra(main.getString(R.string.key_proxy), 0));
        return StandIn.next(main);
    }

    @Test
    public void previewShowsAnImage() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Contents", "3 contents loaded");
        Activity viewer = preview(main, list, "Welcome banner");
        ImageView image = viewer.findViewById(R.id.imageContent);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The image loads asynchronously, so the test waits for a drawable; the web and video
        // views stay hidden.
        StandIn.waitFor(() -> image.getDrawable() != null);
        assertEquals(View.GONE, viewer.findViewById(R.id.webContent).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.exoContent).getVisibility());
        assertEquals("Welcome banner", ((TextView) viewer.findViewById(R.id.textTitle)).getText().toString());
    }

    @Test
    public void previewSetsUpTheVideoPlayerForTheItemsUrl() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Contents", "3 contents loaded");
        Activity viewer = preview(main, list, "Product video");
        PlayerView view = viewer.findViewById(R.id.exoContent);
        assertEquals(View.VISIBLE, view.getVisibility());
        Player player = view.getPlayer();
        assertNotNull(player);
        // The player is set up with the item's URL and is told to play once it is ready.
        assertEquals(Uri.parse(loaded("Product video").getUrl()), player.getCurrentMediaItem().playbackProperties.uri);
        assertTrue(player.getPlayWhenReady());
        assertEquals(View.GONE, viewer.findViewById(R.id.imageContent).getVisibility());
    }

    @Test
    public void previewLoadsTheWebsite() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Contents", "3 contents loaded");
        Activity viewer = preview(main, list, "Company website");
        WebView web = viewer.findViewById(R.id.webContent);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The website loads in the web view, with JavaScript turned on.
        assertEquals("https://example.com", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void moreMenuOffersTheItemsActions() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Contents", "3 contents loaded");
        Activity viewer = preview(main, list, "Welcome banner");
        viewer.findViewById(R.id.buttonMore).performClick();
        View menu = viewer.findViewById(R.id.fabView);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The viewer's menu offers all five actions that are checked here.
        for (String entry : new String[] {"Set on screen", "Add to playlist", "Add to schedule", "Edit", "Delete"})
            assertNotNull(entry, find(menu, entry));

        click(menu, "Edit");
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        // Edit starts the editor with key_proxy 32 and passes the item in the extras.
        assertEquals(32, edit.getIntExtra(main.getString(R.string.key_proxy), 0));
        assertEquals("Welcome banner", item(edit).getName());

        viewer.findViewById(R.id.buttonMore).performClick();
        // Deleting from the viewer closes the viewer, and the list behind it drops to two items.
        click(menu, "Delete");
        confirm();
        StandIn.waitFor(viewer::isFinishing);
        StandIn.waitFor(() -> find(list, "2 contents loaded") != null);
        assertNull(find(list, "Welcome banner"));
    }

    // ------------------------------------------------------------ editor

    @Test
    public void addImageUploadsThePickedFileAndListsIt() throws Exception {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Contents", "3 contents loaded");
        list.findViewById(R.id.buttonAdd).performClick();
        // Choosing Image from the add menu opens the editor for a new item.
        click(list.findViewById(R.id.fabView), "Image");
        Activity editor = StandIn.next(main);
        assertNotNull(find(editor.getWindow().getDecorView(), "New content"));

        ((ItemInput) editor.findViewById(R.id.inputName)).setInput("Lobby photo");
        editor.findViewById(R.id.buttonFile).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // 100 KiB in a repeating pattern where each byte is i times 7 cut to 8 bits; for example,
        // i = 37 gives 259, stored as 3.
        byte[] bytes = new byte[100 * 1024];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Uri uri = Uri.parse("content://cloud.test.files/photo.png");
        // The stream gives its bytes in two parts, as a pipe does: what it has at first is not all of it
        shadowOf(editor.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
            new ByteArrayInputStream(bytes, 0, 1000), new ByteArrayInputStream(bytes, 1000, bytes.length - 1000)));
        // The picked URI is delivered to the editor as the result of the file request.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        editor.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(editor::isFinishing);
        StandIn.waitFor(() -> find(list, "4 contents loaded") != null);
        // The new item is expected first among the presenter's active items, which is how the test
        // finds it.
        MediaItem added = ViewerContents.Companion.getSharedPresenter().getActiveItems().get(0);
        assertEquals("Lobby photo", added.getName());
        assertEquals("image", added.getType());
        // The file downloaded from the item's URL must match the original bytes one for one.
        assertArrayEquals(bytes, download(added.getUrl()));
    }

    @Test
    public void editRenamesTheItemInTheList() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Contents", "3 contents loaded");
        clickable(list, "Company website").performLongClick();
        click(list.findViewById(R.id.fabView), "Edit");
        Activity editor = StandIn.next(main);
        ItemInput name = editor.findViewById(R.id.inputName), url = editor.findViewById(R.id.inputUrl);
        assertEquals("Company website", name.getInput());
        assertEquals("https://example.com", url.getInput());
        // An existing website item has no file button, only name and address.
        assertEquals(View.GONE, editor.findViewById(R.id.buttonFile).getVisibility());

        name.setInput("Our website");
        url.setInput("https://example.org");
        editor.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(editor::isFinishing);
        StandIn.waitFor(() -> find(list, "Our website") != null);
        assertNull(find(list, "Company website"));
        // Editing renames the row in place, so the count stays at three and the loaded item has
        // the new address.
        assertNotNull(find(list, "3 contents loaded"));
        assertEquals("https://example.org", loaded("Our website").getUrl());
    }

    @Test
    public void editorRefusesMissingInputAndShowsTheServersRefusal() {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        View list = openSection(main, "Contents", "3 contents loaded");
        list.findViewById(R.id.buttonAdd).performClick();
        click(list.findViewById(R.id.fabView), "Video");
        Activity video = StandIn.next(main);
        // The video editor checks in order: first the missing name, then a missing file. Both are
        // toasts, and the screen stays open.
        video.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(video.getString(R.string.ask_content_name), ShadowToast.getTextOfLatestToast());
        ((ItemInput) video.findViewById(R.id.inputName)).setInput("Clip");
        video.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(video.getString(R.string.no_item_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(video.isFinishing());

        list.findViewById(R.id.buttonAdd).performClick();
        click(list.findViewById(R.id.fabView), "Website");
        Activity site = StandIn.next(main);
        ((ItemInput) site.findViewById(R.id.inputName)).setInput("Shop");
        site.findViewById(R.id.buttonSubmit).performClick();
        // A website with no address is refused on the device before anything is sent.
        assertEquals(site.getString(R.string.ask_content_url), ShadowToast.getTextOfLatestToast());
        ((ItemInput) site.findViewById(R.id.inputUrl)).setInput("shop.example.com");
        // An address with no scheme passes the device checks and is refused by the server. The
        // refusal is shown in a dialog, the editor stays open and the list keeps its three items.
        site.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Enter the website's address (http or https)", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(site.isFinishing());
        assertNotNull(find(list, "3 contents loaded"));
    }
}
