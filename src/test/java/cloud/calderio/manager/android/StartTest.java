/*
 * Runs the launcher in Robolectric: the splash, the first-run branch, and log in with its local
 * and server-side refusals. Most tests launch the server through StandIn.start, which also resets
 * the session. The no-server test calls only StandIn.reset, so nothing listens and the splash must
 * show its error. The server field therefore stays null there, and stop() checks for that.
 */
package cloud.calderio.manager.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.session.ScreenTimeManager;
import app.session.UserPrefs;
import cloud.calderio.manager.android.activities.ActivityMain;
import standin.server.StandInServer;

/** The launcher: the splash, device verification, the first run's help, and log in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set by the tests that need a server; it stays null in
     * splashWithoutServerShowsTheErrorAndGoesOn.
     */
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void splashVerifiesTheDeviceThenOffersLogInAndSignUp() {
        server = StandIn.start();
        // A run count of 1 skips the first-run branch that firstRunOpensTheHelpAndFinishes takes
        // with 0.
        Activity splash = StandIn.launch(1);
        assertNotNull(splash.findViewById(R.id.logoView));
        View text = splash.findViewById(R.id.layoutText);
        StandIn.waitFor(() -> text.getVisibility() == View.VISIBLE);
        // reset() set the username to "", so a non-empty one shows that verification stored a
        // value.
        assertFalse(ScreenTimeManager.INSTANCE.getUsername().isEmpty());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.buttonRegister).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.buttonSignup).getVisibility());
    }

    @Test
    public void splashWithoutServerShowsTheErrorAndGoesOn() {
        StandIn.reset();
        Activity splash = StandIn.launch(1);
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        // Only after the error is answered does the splash show its text layout.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View text = splash.findViewById(R.id.layoutText);
        StandIn.waitFor(() -> text.getVisibility() == View.VISIBLE);
    }

    @Test
    public void firstRunOpensTheHelpAndFinishes() {
        server = StandIn.start();
        Activity splash = StandIn.launch(0);
        // With a run count of 0, the splash starts the activity with proxy type 6 and finishes
        // itself.
        StandIn.waitFor(splash::isFinishing);
        Intent help = shadowOf(splash).getNextStartedActivity();
        assertEquals(6, help.getIntExtra(splash.getString(R.string.key_proxy), 0));
        // The run count goes from 0 to 1, so the next launch takes the normal path.
        assertEquals(1L, UserPrefs.Companion.getRunCount(StandIn.context()));
    }

    @Test
    public void logInWithTheSeededUserOpensTheMainScreen() {
        server = StandIn.start();
        Activity login = StandIn.openLogin();
        StandIn.logIn(login, "demo", "demo12345");
        // peek leaves the intent queued for next(), which consumes it to build the main screen.
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity main = StandIn.next(login);
        assertTrue(main instanceof ActivityMain);
        // "acc1" is the seeded demo account's hash, now the session's current account.
        assertEquals("acc1", ScreenTimeManager.INSTANCE.getCurrentAccount().getHash());
        assertEquals("demo", UserPrefs.Companion.getUsername(login));
    }

    @Test
    public void logInRefusesShortInputAndAWrongPassword() {
        server = StandIn.start();
        Activity login = StandIn.openLogin();
        // The first two attempts are refused on the device with a toast, while the third reaches
        // the server and is refused with a dialog.
        StandIn.logIn(login, "dem", "demo12345");
        assertEquals(login.getString(R.string.ask_username_valid), ShadowToast.getTextOfLatestToast());
        StandIn.logIn(login, "demo", "short");
        assertEquals(login.getString(R.string.ask_password_valid), ShadowToast.getTextOfLatestToast());
        StandIn.logIn(login, "demo", "wrong-password");
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Incorrect username or password", message.getText().toString());
        // The refused log in leaves no session.
        assertTrue(ScreenTimeManager.INSTANCE.getSession() == null);
    }
}
