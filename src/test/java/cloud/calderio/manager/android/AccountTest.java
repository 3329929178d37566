/*
 * Robolectric tests for account management, run against the server that StandIn.start() provides.
 * They cover editing the account opened from the drawer, the account's user list and its per-row
 * menu, inviting a user with a role, editing permissions, and the profile with its gallery photo.
 * Small helpers open the drawer, find recycler rows by the text they show and press menu entries;
 * the tests then follow started screens with StandIn.next. Results are read from toasts, from
 * dialogs, from the current account in ScreenTimeManager and from UserPrefs.
 */
package cloud.calderio.manager.android;

import static cloud.calderio.manager.android.StandIn.answer;
import static cloud.calderio.manager.android.StandIn.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.account.model.Role;
import app.profile.controller.ControllerProfile;
import app.session.ScreenTimeManager;
import app.session.ScreenTimeSocket;
import app.session.UserPrefs;
import cloud.calderio.manager.android.activities.ActivityBase;
import cloud.calderio.manager.android.controls.ItemInput;
import standin.server.StandInServer;

/** The account (edit from the drawer), its users with their row menu, inviting and editing a user with permissions, the profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Null until a test calls StandIn.start(), which is why stop() checks it.
     */
    private StandInServer server;

    @After
    public void stop() {
        ScreenTimeSocket.Companion.stop();
        if (server != null) server.stop();
    }

    private static void idle() {
        // Runs every task already posted to the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForToast(String text) {
        // Toasts may come from asynchronous replies, so the test polls until the latest one
        // matches exactly.
        StandIn.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the drawer from the section's title bar (its slide run as frames would run it), taps the item and returns the screen it starts. */
    private static Activity openFromDrawer(Activity main, String item) {
        ((ViewGroup) main.findViewById(R.id.layoutContent)).findViewById(R.id.titleBarLeft).performClick();
        // Each poll calls computeScroll so the drawer's slide moves on. isDrawerOpen turns true
        // only once the slide has settled fully open.
        DrawerLayout drawer = main.findViewById(R.id.layoutDrawer);
        StandIn.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(main.findViewById(R.id.layoutLeft));
        });
        // The drawer's list is the first child of layoutLeft, and its rows are matched by their
        // title text.
        row((RecyclerView) ((ViewGroup) main.findViewById(R.id.layoutLeft)).getChildAt(0), R.id.textTitle, item).performClick();
        StandIn.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return StandIn.next(main);
    }

    /** The row of the list whose view of the given id shows the text. */
    private static View row(RecyclerView list, int id, String text) {
        // The recycler binds only rows that are on screen, so each position is scrolled to and
        // waited for before its row is read. If no row matches, the method throws an
        // AssertionError naming the text.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A copy of the loop variable that the lambda can capture, since i changes.
            int position = i;
            list.scrollToPosition(position);
            StandIn.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            if (((TextView) row.findViewById(id)).getText().toString().equals(text)) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the user's row and the entry of its menu. */
    private static void userMenu(Activity users, String email, String entry) {
        // Tapping the row opens the menu in fabView. Its first child holds the buttons, and the
        // entry is matched by its label. If no label matches, the method throws.
        row(users.findViewById(R.id.itemList), R.id.textEmail, email).performClick();
        ViewGroup menu = users.findViewById(R.id.fabView);
        for (int i = 0; i < ((ViewGroup) menu.getChildAt(0)).getChildCount(); i++) {
            Button button = (Button) ((ViewGroup) menu.getChildAt(0)).getChildAt(i);
            if (button.getText().toString().equals(entry)) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** The account users, as the account screen's title bar opens them. */
    private static Activity openUsers() {
        Activity account = openFromDrawer(StandIn.openMain(), "Account");
        View users = account.findViewById(R.id.titleBarRight);
        // The users button on the account screen's title bar becomes visible asynchronously, so
        // the test waits for it before tapping.
        StandIn.waitFor(() -> users.getVisibility() == View.VISIBLE);
        users.performClick();
        Activity list = StandIn.next(account);
        RecyclerView items = list.findViewById(R.id.itemList);
        // Returns only once the server's three users are listed, which the tests below rely on.
        StandIn.waitFor(() -> items.getAdapter().getItemCount() == 3);
        return list;
    }

    private static int count(String permissions) {
        // Takes the number before the first space; for example, "22 permissions" gives 22. A text
        // with no space makes indexOf return -1, and substring then throws.
        return Integer.parseInt(permissions.substring(0, permissions.indexOf(' ')));
    }

    @Test
    public void accountFromTheDrawerLoadsEditsAndSaves() {
        server = StandIn.start();
        Activity account = openFromDrawer(StandIn.openMain(), "Account");
        // The account screen is started with key_proxy 70, the same value the plan flow uses to
        // create an account.
        assertEquals(70, account.getIntent().getIntExtra(account.getString(R.string.key_proxy), 0));
        ItemInput name = account.findViewById(R.id.inputName);
        StandIn.waitFor(() -> name.getInput().equals("Demo Account"));
        // The country field holds the stored code and not a full country name.
        assertEquals("US", ((ItemInput) account.findViewById(R.id.inputCountry)).getInput());
        assertTrue(name.isEnabled());
        // A loaded account shows the update label on its submit button.
        assertEquals(account.getString(R.string.update), text(account, R.id.buttonSubmit));
        name.setInput("Renamed Account");
        account.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("The account has been updated", answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Renamed Account", ScreenTimeManager.INSTANCE.getCurrentAccount().getName());
    }

    @Test
    public void accountSaveRefusesAMissingNameAndABadEmail() {
        server = StandIn.start();
        Activity account = openFromDrawer(StandIn.openMain(), "Account");
        ItemInput name = account.findViewById(R.id.inputName);
        StandIn.waitFor(() -> name.getInput().equals("Demo Account"));
        // Both fields are made invalid at once, so the two submits show the order of the checks.
        // The missing name is reported first; once a name is set, the bad e-mail is reported.
        name.setInput("");
        fill(account, R.id.inputEmail, "not-an-email");
        account.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(account.getString(R.string.ask_account_name), ShadowToast.getTextOfLatestToast());
        name.setInput("Renamed Account");
        account.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(account.getString(R.string.ask_account_email), ShadowToast.getTextOfLatestToast());
        // The looper is run so that anything the submits posted would appear; with no dialog, no
        // refusal or reply was shown.
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void accountUsersListTheUsersAndTheRowMenuReinvitesEditsAndRemoves() {
        server = StandIn.start();
        Activity users = openUsers();
        RecyclerView list = users.findViewById(R.id.itemList);
        View guest = row(list, R.id.textEmail, "guest@example.com");
        // An invited user who has not yet joined shows as pending, with the role the invitation
        // named.
        assertEquals(users.getString(R.string.low_pending), ((TextView) guest.findViewById(R.id.textStatus)).getText().toString());
        assertEquals("Editor", ((TextView) guest.findViewById(R.id.textRole)).getText().toString());

        userMenu(users, "guest@example.com", users.getString(R.string.reinvite));
        waitForToast("The invitation has been sent again to guest@example.com");

        userMenu(users, "team@example.com", users.getString(R.string.edit));
        // Taking the intent here also removes it from the queue, so the edit screen is never
        // opened; only key_proxy 72 and the user's hash are checked.
        Intent edit = shadowOf(users).getNextStartedActivity();
        assertEquals(72, edit.getIntExtra(users.getString(R.string.key_proxy), 0));
        assertTrue(!edit.getStringExtra(users.getString(R.string.key_hash)).isEmpty());

        userMenu(users, "guest@example.com", users.getString(R.string.remove));
        assertEquals(users.getString(R.string.confirm_remove_user), answer(AlertDialog.BUTTON_POSITIVE));
        // After the remove is confirmed, the list goes from three users to two.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 2);
        waitForToast("The user has been removed from the account");
    }

    @Test
    public void inviteAUserWithARoleAndEditAUsersPermissions() {
        server = StandIn.start();
        Activity users = openUsers();
        RecyclerView list = users.findViewById(R.id.itemList);
        users.findViewById(R.id.titleBarRight).performClick();
        Activity invite = StandIn.next(users);
        fill(invite, R.id.inputEmail, "new@example.com");
        ItemInput role = invite.findViewById(R.id.inputRole);
        // The role picker's list comes from the server, so the test waits for it before opening
        // the picker.
        StandIn.waitFor(() -> role.getPickerList() != null);
        role.getControl().performClick();
        // Item 1 of the picker dialog is the Editor role.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Editor", role.getInput());
        invite.findViewById(R.id.buttonSubmit).performClick();
        waitForToast("An invitation has been sent to new@example.com");
        assertTrue(invite.isFinishing());
        // The invited user is added to the open list, so its count goes from three to four, and
        // the new row shows as pending.
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(users.getString(R.string.low_pending),
            ((TextView) row(list, R.id.textEmail, "new@example.com").findViewById(R.id.textStatus)).getText().toString());

        userMenu(users, "team@example.com", users.getString(R.string.edit));
        Activity edit = StandIn.next(users);
        // The count starts at 22, so waiting for that prefix confirms that the user's permissions
        // have loaded.
        StandIn.waitFor(() -> text(edit, R.id.textPermissions).startsWith("22 "));
        edit.findViewById(R.id.buttonPermissions).performClick();
        Activity permissions = StandIn.next(edit);
        // A second tap before the list is laid out again is dropped, not a crash
        View deleteScreens = row(permissions.findViewById(R.id.itemList), R.id.textTitle, "Delete screens");
        // If the second tap toggled again, the count would go back to 22; the check for 23 below
        // shows the second tap had no effect.
        deleteScreens.performClick();
        deleteScreens.performClick();
        // The title bar's right button closes the permissions screen with its result, which is
        // delivered to the edit screen by hand.
        permissions.findViewById(R.id.titleBarRight).performClick();
        assertTrue(permissions.isFinishing());
        shadowOf(edit).receiveResult(permissions.getIntent(), shadowOf(permissions).getResultCode(), shadowOf(permissions).getResultIntent());
        assertEquals(23, count(text(edit, R.id.textPermissions)));
        edit.findViewById(R.id.buttonSubmit).performClick();
        waitForToast("The user has been updated");
        assertTrue(edit.isFinishing());

        userMenu(users, "team@example.com", users.getString(R.string.edit));
        Activity again = StandIn.next(users);
        // Reopening shows 23, so the server stored the change and not just the edit screen.
        StandIn.waitFor(() -> text(again, R.id.textPermissions).startsWith("23 "));

        // Another role brings that role's permissions, and the server keeps them
        ItemInput memberRole = again.findViewById(R.id.inputRole);
        memberRole.getControl().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Viewer", memberRole.getInput());
        // The expected count is the size of the Viewer role's permission list at picker index 2,
        // so the check does not depend on a fixed number.
        int viewer = ((Role) memberRole.getPickerList().get(2)).getPermissions().size();
        assertEquals(viewer, count(text(again, R.id.textPermissions)));
        again.findViewById(R.id.buttonSubmit).performClick();
        waitForToast("The user has been updated");
        userMenu(users, "team@example.com", users.getString(R.string.edit));
        Activity viewed = StandIn.next(users);
        // After saving and reopening, the count and the role both match Viewer.
        StandIn.waitFor(() -> text(viewed, R.id.textPermissions).startsWith(viewer + " "));
        assertEquals("Viewer", ((ItemInput) viewed.findViewById(R.id.inputRole)).getInput());
    }

    @Test
    public void profileFromTheDrawerLoadsAndSavesWithAPhotoFromTheGallery() throws Exception {
        server = StandIn.start();
        Activity main = StandIn.openMain();
        Activity profile = openFromDrawer(main, "Profile");
        ItemInput first = profile.findViewById(R.id.inputFirst);
        StandIn.waitFor(() -> first.getInput().equals("Demo"));
        assertEquals("User", ((ItemInput) profile.findViewById(R.id.inputLast)).getInput());
        String[][] fields = {{"inputPhone", "+1 555 0199"}, {"inputAddress", "3 Low Road"}, {"inputCity", "Springfield"},
            {"inputState", "IL"}, {"inputCountry", "United States"}};
        for (String[] f : fields) fill(profile, profile.getResources().getIdentifier(f[0], "id", profile.getPackageName()), f[1]);

        // The storage permission is granted before the tap, so the add button opens its menu
        // without asking for the permission first.
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.findViewById(R.id.buttonAdd).performClick();
        PopupWindow popup = shadowOf(profile.getApplication()).getLatestPopupWindow();
        // Depending on the popup, its content is either the list itself or a container whose first
        // child is the list.
        ListView menu = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView()
            : (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        // The first menu entry leads to a chooser intent, which is answered below as if an image
        // had been picked.
        menu.performItemClick(null, 0, 0);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Builds a real 32 by 32 PNG in memory, so the picked file can be decoded as an image.
        android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://cloud.test.files/face.png");
        // The supplier makes a new stream each time the URI is opened, so more than one read gets
        // the full bytes.
        shadowOf(profile.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ControllerProfile controller = (ControllerProfile) ((ActivityBase) profile).getLifecycleDelegate();
        // The controller reads the photo asynchronously; submitting before its bytes are set would
        // send no photo.
        StandIn.waitFor(() -> controller.getPhotoBytes() != null);

        profile.findViewById(R.id.buttonSubmit).performClick();
        waitForToast("Your profile has been updated");
        // Once saved, the stored avatar points at the file path on the test server's own port.
        assertTrue(UserPrefs.Companion.getUserAvatar(profile).startsWith("https://localhost:" + server.port() + "/files/"));

        // Opened again, each field shows what was saved in it
        Activity again = openFromDrawer(main, "Profile");
        // Once the first name has loaded, the other fields have loaded with it, and each is
        // compared with the value entered before.
        StandIn.waitFor(() -> ((ItemInput) again.findViewById(R.id.inputFirst)).getInput().equals("Demo"));
        for (String[] f : fields) assertEquals(f[1], ((ItemInput) again.findViewById(again.getResources().getIdentifier(f[0], "id", again.getPackageName()))).getInput());
    }
}
