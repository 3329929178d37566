/*
 * Robolectric tests that drive the account screens end to end against the server that
 * StandIn.start() runs: sign-up, activation, password recovery and reset, invitations, and
 * creating an account after choosing a plan. Each test starts from a launched screen and fills its
 * fields by id. It taps buttons, then follows the chain with StandIn.next, which gives the screen
 * the previous one started. Outcomes are read from the latest dialog or toast, from UserPrefs and
 * from ScreenTimeManager's current account. The server and the socket companion are stopped after
 * every test so that no state is left for the next one.
 */
package cloud.calderio.manager.android;

import static cloud.calderio.manager.android.StandIn.answer;
import static cloud.calderio.manager.android.StandIn.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.core.NetworkConfig;
import app.session.ScreenTimeManager;
import app.session.ScreenTimeSocket;
import app.session.UserPrefs;
import cloud.calderio.manager.android.activities.ActivityBase;
import cloud.calderio.manager.android.activities.ActivityMain;
import standin.server.StandInServer;

/** Sign up, forgot password, reset and activate by link, accepting an invitation, and creating an account after picking a plan. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {
    /**
     * Set by each test through StandIn.start(); it stays null when a test fails before that call,
     * which is why stop() checks it.
     */
    private StandInServer server;

    @After
    public void stop() {
        // The socket is reached through its companion object, so it lives beyond any one activity;
        // stopping it here keeps one test's connection out of the next.
        ScreenTimeSocket.Companion.stop();
        if (server != null) server.stop();
    }

    /**
     * Reads the key_proxy extra that the screens use to pick what to show, giving 0 when the
     * intent has none.
     */
    private static int proxy(Intent intent) {
        return intent.getIntExtra(StandIn.context().getString(R.string.key_proxy), 0);
    }

    /** Launches the splash as the app's link would, the device's app having run before. */
    private static Activity openLink(String link) {
        // A run count of 1 is written before the splash is built, so the splash reads it in
        // onCreate.
        UserPrefs.Companion.setRunCount(StandIn.context(), 1);
        // setup() carries the activity through create, start and resume. The ACTION_VIEW intent
        // carries the parsed link as its data, as a tapped link would.
        return Robolectric.buildActivity(ActivityBase.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    private static Activity openSignup(Activity splash) {
        // The tap on sign-up waits until the splash has shown its text layout, so the button is
        // pressed only in the state a user could reach.
        View text = splash.findViewById(R.id.layoutText);
        StandIn.waitFor(() -> text.getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.buttonSignup).performClick();
        return StandIn.next(splash);
    }

    /**
     * Fills all four fields on every call, so a later call on the same screen replaces the earlier
     * values before it taps register.
     */
    private static void signUp(Activity signup, String username, String email, String password, String confirm) {
        fill(signup, R.id.inputUser, username);
        fill(signup, R.id.inputEmail, email);
        fill(signup, R.id.inputPass, password);
        fill(signup, R.id.inputPass2, confirm);
        signup.findViewById(R.id.buttonRegister).performClick();
    }

    @Test
    public void signUpFromTheSplashThenItsActivationLinkActivatesTheUser() {
        server = StandIn.start();
        Activity signup = openSignup(StandIn.launch(1));
        signUp(signup, "newbie", "newbie@example.com", "newbie123", "newbie123");
        // answer takes the latest dialog, returns its message and presses its positive button; the
        // welcome text names the address that was signed up.
        assertEquals("Welcome! An activation key has been sent to newbie@example.com", answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals("newbie", UserPrefs.Companion.getUsername(signup));
        assertEquals("newbie@example.com", UserPrefs.Companion.getEmail(signup));
        // Once the welcome dialog is dismissed, sign-up starts its next screen with key_proxy 3.
        assertEquals(3, proxy(shadowOf(signup).getNextStartedActivity()));

        // mailedKey gives back the key the server mailed to that address, so the link carries a
        // key the server will accept, along with the username.
        Activity splash = openLink("calderio://activate?key=" + server.mailedKey("newbie@example.com") + "&username=newbie");
        Activity activate = StandIn.next(splash);
        assertEquals("Your account has been activated", answer(AlertDialog.BUTTON_POSITIVE));
        // After its dialog, the activate screen both finishes and starts the screen with key_proxy
        // 3.
        assertTrue(activate.isFinishing());
        assertEquals(3, proxy(shadowOf(activate).getNextStartedActivity()));
    }

    @Test
    public void signUpChecksItsFieldsInOrderAndShowsTheServersMessageForATakenUsername() {
        server = StandIn.start();
        Activity signup = openSignup(StandIn.launch(1));
        // Each row is username, email, password, confirmation and the expected toast. Each row
        // makes one more field valid than the row before it, so only the next check fails. For
        // example, "new" fails ask_username_valid while "newbie" passes and moves the failure to
        // the e-mail check.
        Object[][] cases = {
            {"", "", "", "", R.string.ask_username},
            {"new", "", "", "", R.string.ask_username_valid},
            {"newbie", "", "", "", R.string.ask_email},
            {"newbie", "newbie", "", "", R.string.ask_email_valid},
            {"newbie", "newbie@example.com", "", "", R.string.ask_password},
            {"newbie", "newbie@example.com", "short", "", R.string.ask_password_valid},
            {"newbie", "newbie@example.com", "newbie123", "", R.string.ask_confirm_password},
            {"newbie", "newbie@example.com", "newbie123", "short", R.string.ask_confirm_password_valid},
            {"newbie", "newbie@example.com", "newbie123", "newbie456", R.string.ask_match_password}};
        for (Object[] c : cases) {
            signUp(signup, (String) c[0], (String) c[1], (String) c[2], (String) c[3]);
            assertEquals(signup.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
        }
        // All nine refusals were toasts and no dialog appeared, so no server answer was shown.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The username belongs to a user who already exists on the server, so every check on the
        // device passes and the refusal comes back from the server.
        signUp(signup, "demo", "other@example.com", "newbie123", "newbie123");
        assertEquals("Username is already taken", answer(AlertDialog.BUTTON_POSITIVE));
        // A refused sign-up starts no next screen.
        assertEquals(null, shadowOf(signup).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordFromTheLogInThenTheResetLinkSetsTheNewPassword() {
        server = StandIn.start();
        Activity login = StandIn.openLogin();
        login.findViewById(R.id.buttonForgot).performClick();
        Activity forgot = StandIn.next(login);
        fill(forgot, R.id.inputEmail, "demo@example.com");
        forgot.findViewById(R.id.buttonRegister).performClick();
        assertEquals("A recovery key has been sent to demo@example.com", answer(AlertDialog.BUTTON_POSITIVE));
        // Once the recovery dialog is dismissed, the forgot screen closes.
        assertTrue(forgot.isFinishing());

        // The reset link uses the key mailed to the existing user.
        Activity reset = StandIn.next(openLink("calderio://reset?key=" + server.mailedKey("demo@example.com") + "&username=demo"));
        fill(reset, R.id.inputPass, "fresh12345");
        fill(reset, R.id.inputPass2, "fresh12345");
        reset.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Your password has been reset", answer(AlertDialog.BUTTON_POSITIVE));

        // Logging in on a fresh screen with the new password reaches the main screen, which shows
        // the server stored the reset.
        Activity again = StandIn.openLogin();
        StandIn.logIn(again, "demo", "fresh12345");
        // The login is answered asynchronously, so the test polls until a next screen has been
        // queued.
        StandIn.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertTrue(StandIn.next(again) instanceof ActivityMain);
    }

    @Test
    public void forgotRefusesABadEmailAndLinksWithABadKeyShowTheServersMessage() {
        server = StandIn.start();
        Activity login = StandIn.openLogin();
        login.findViewById(R.id.buttonForgot).performClick();
        Activity forgot = StandIn.next(login);
        // The three submits run in check order: an empty field, a string with no address form, and
        // a well-formed address the server does not know. Only the last one reaches the server, so
        // it is the only one shown in a dialog.
        fill(forgot, R.id.inputEmail, "");
        forgot.findViewById(R.id.buttonRegister).performClick();
        assertEquals(forgot.getString(R.string.ask_email), ShadowToast.getTextOfLatestToast());
        fill(forgot, R.id.inputEmail, "demo");
        forgot.findViewById(R.id.buttonRegister).performClick();
        assertEquals(forgot.getString(R.string.ask_email_valid), ShadowToast.getTextOfLatestToast());
        fill(forgot, R.id.inputEmail, "nobody@example.com");
        forgot.findViewById(R.id.buttonRegister).performClick();
        assertEquals("No user is registered with this e-mail address", answer(AlertDialog.BUTTON_POSITIVE));

        // The server accepts no key like this one for either link, so the reset and the activation
        // both show the server's refusal.
        Activity reset = StandIn.next(openLink("calderio://reset?key=000000&username=demo"));
        fill(reset, R.id.inputPass, "fresh12345");
        fill(reset, R.id.inputPass2, "fresh12345");
        reset.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Invalid or expired recovery key", answer(AlertDialog.BUTTON_POSITIVE));

        Activity activate = StandIn.next(openLink("calderio://activate?key=000000&username=demo"));
        assertEquals("Invalid or expired activation key", answer(AlertDialog.BUTTON_POSITIVE));
        // A failed activation closes its screen as well.
        assertTrue(activate.isFinishing());
    }

    @Test
    public void leavingTheActivationWhileItWaitsAfterVerifyingSendsNothing() {
        server = StandIn.start();
        // The splash's next intent is taken but not launched, so the test can build it under a
        // controller of its own and destroy it later.
        Intent link = shadowOf(openLink("calderio://activate?key=000000&username=demo")).getNextStartedActivity();
        // Frames of the spinning logo move the clock only when the test does, so the screen closes within the two seconds
        ShadowChoreographer.setPaused(true);
        // The controller stays in the test's hands, so the screen can be driven through pause,
        // stop and destroy.
        ActivityController<ActivityBase> activate = Robolectric.buildActivity(ActivityBase.class, link).setup();
        // Once a session token is set, verification has finished, so the screen is torn down while
        // it waits and not before it verifies.
        StandIn.waitFor(() -> !NetworkConfig.sessionToken.isEmpty());
        // The lifecycle is ended in Android's order before any delayed step can run.
        activate.pause().stop().destroy();
        // Advances the main looper's clock by three seconds, past the two-second wait, so that
        // anything the closed screen had posted runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // An activation sent now would be answered within a second
        long end = System.currentTimeMillis() + 1000;
        // This wait uses real time, since the server's reply comes back on its own threads and not
        // on the paused looper.
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
        // No dialog means the destroyed screen neither sent the activation nor showed an answer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theInvitedUserOpensTheLinkSignsUpAcceptsAndTheNextLogInFindsTheAccount() {
        server = StandIn.start();
        // The key is read before sign-up, so the invitation for that address already exists on the
        // server.
        String key = server.mailedKey("guest@example.com");
        Activity signup = openSignup(openLink("calderio://invite?key=" + key + "&email=guest@example.com"));
        signUp(signup, "guest", "guest@example.com", "guest12345", "guest12345");
        // The welcome dialog is dismissed without checking its text; this test only needs the flow
        // to go on to login.
        answer(AlertDialog.BUTTON_POSITIVE);
        Activity login = StandIn.next(signup);
        StandIn.logIn(login, "guest", "guest12345");
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity invitation = StandIn.next(login);
        TextView email = invitation.findViewById(R.id.textEmail);
        // Invitation details load asynchronously, so the test waits for the address before it
        // checks the role.
        StandIn.waitFor(() -> email.getText().toString().equals("guest@example.com"));
        assertEquals("Editor", ((TextView) invitation.findViewById(R.id.textRole)).getText().toString());
        invitation.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("You have joined the account", answer(AlertDialog.BUTTON_POSITIVE));
        assertTrue(invitation.isFinishing());

        // The same login screen is used a second time; now the user belongs to an account, so the
        // login leads to main instead of the invitation.
        StandIn.logIn(login, "guest", "guest12345");
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(StandIn.next(login) instanceof ActivityMain);
        // The current account is the one the invitation joined, and its role is "editor" in lower
        // case.
        assertEquals("acc1", ScreenTimeManager.INSTANCE.getCurrentAccount().getHash());
        assertEquals("editor", ScreenTimeManager.INSTANCE.getCurrentAccount().getRole().getRole());
    }

    @Test
    public void logInWithoutAnAccountPicksAPlanThenCreatesTheAccount() {
        server = StandIn.start();
        Activity login = StandIn.openLogin();
        StandIn.logIn(login, "solo", "solo12345");
        // A user with no account gets the account_none dialog, and dismissing it leads to the plan
        // screen.
        assertEquals(login.getString(R.string.account_none), answer(AlertDialog.BUTTON_POSITIVE));
        Activity plans = StandIn.next(login);
        ViewPager pager = plans.findViewById(R.id.viewPager);
        // The pager loads its pages asynchronously; the test goes on only once three pages are
        // attached.
        StandIn.waitFor(() -> pager.getChildCount() == 3);
        View professional = null;
        // Pages are matched by the title they show and not by child index. The search uses the
        // child views the pager holds at the time. If no page shows that title, professional stays
        // null and the click below throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.textTitle)).getText().toString().equals("Professional")) professional = page;
        }
        professional.findViewById(R.id.buttonSelect).performClick();
        assertTrue(plans.isFinishing());
        // Robolectric does not return results to the caller on its own, so the plan screen's
        // result code and intent are handed to login here.
        shadowOf(login).receiveResult(plans.getIntent(), shadowOf(plans).getResultCode(), shadowOf(plans).getResultIntent());

        Activity account = StandIn.next(login);
        // Once the plan is chosen, login opens the account screen with key_proxy 70.
        assertEquals(70, proxy(account.getIntent()));
        String[][] fields = {{"inputName", "Solo Screens"}, {"inputDesc", "The screens of Solo"}, {"inputEmail", "solo@example.com"},
            {"inputPhone", "+1 555 0111"}, {"inputAddress", "2 High Street"}, {"inputCity", "Shelbyville"}, {"inputState", "IL"},
            {"inputCountry", "United States"}};
        // Field ids are looked up by name at run time through getIdentifier, which lets one loop
        // fill all eight inputs.
        for (String[] f : fields) fill(account, account.getResources().getIdentifier(f[0], "id", account.getPackageName()), f[1]);
        account.findViewById(R.id.buttonSubmit).performClick();
        StandIn.waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertTrue(StandIn.next(account) instanceof ActivityMain);
        // The new account becomes current, with the entered name and the chosen plan, and this
        // user owns it.
        assertEquals("Solo Screens", ScreenTimeManager.INSTANCE.getCurrentAccount().getName());
        assertEquals("Professional", ScreenTimeManager.INSTANCE.getCurrentAccount().getPlan().getTitle());
        assertEquals(true, ScreenTimeManager.INSTANCE.getCurrentAccount().getOwned());
    }
}
