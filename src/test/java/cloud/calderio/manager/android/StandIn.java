package cloud.calderio.manager.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.NetworkConfig;
import app.session.ScreenTimeManager;
import app.session.UserPrefs;
import app.ui.proxy.ProxyFragment;
import cloud.calderio.manager.android.activities.ActivityBase;
import cloud.calderio.manager.android.activities.ActivityMain;
import cloud.calderio.manager.android.controls.ItemInput;
import standin.server.StandInServer;

/** Test helpers: the stand-in server at the port the app's domain names, a fresh session, and waiting on the main looper. */
public final class StandIn {
    private StandIn() {
    }

    /**
     * The same RuntimeEnvironment application backs every call, so prefs and resources here are
     * the app's own.
     */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the device's verification and any session. */
    public static void reset() {
        ScreenTimeManager.INSTANCE.clearSession(context());
        ScreenTimeManager.INSTANCE.setUsername("");
        // The token is a static field, so without clearing it a session from one test would carry
        // into the next.
        NetworkConfig.sessionToken = "";
        // A fresh process has no event receivers left from an earlier run
        Map<Object, ?> receivers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
        // The keys are copied first because unregister removes entries from this same map, and
        // iterating it directly would throw ConcurrentModificationException. The field name is a
        // private one of EventBus, read by reflection.
        for (Object receiver : new ArrayList<>(receivers.keySet())) EventBus.getDefault().unregister(receiver);
    }

    /** Starts the stand-in server where R.string.app_domain points, with fresh state, and forgets any session. */
    public static StandInServer start() {
        reset();
        String domain = context().getString(R.string.app_domain);
        // The port is whatever follows the first colon, so "host:8080" gives 8080. A domain with a
        // scheme, or a non-numeric one with no colon, makes parseInt throw.
        return StandInServer.start(Integer.parseInt(domain.substring(domain.indexOf(':') + 1)));
    }

    /** Runs the main looper (its clock moving on) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The timeout runs on the wall clock. Each pass moves the looper's own clock 100 ms so
        // delayed posts come due, and the short sleep lets other threads, such as the server's, go
        // on. A condition already true returns without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the launcher as a user who has run the app before. */
    public static Activity launch(long runCount) {
        UserPrefs.Companion.setRunCount(context(), runCount);
        return Robolectric.buildActivity(ActivityBase.class).setup().get();
    }

    /** The activity that the given one started last, created and shown. */
    public static Activity next(Activity from) {
        // This consumes the recorded intent, so a second call does not return it again. With
        // nothing started it is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Any started class other than ActivityMain is built as ActivityBase, with the intent as
        // given.
        Class<? extends Activity> type = ActivityMain.class.getName().equals(intent.getComponent().getClassName())
                ? ActivityMain.class : ActivityBase.class;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the log in from the splash, once the device is verified, as a user does. */
    public static Activity openLogin() {
        // Run count 1 keeps the splash off the first-run path, which opens the help and finishes
        // instead.
        Activity splash = launch(1);
        View text = splash.findViewById(R.id.layoutText);
        waitFor(() -> text.getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.buttonRegister).performClick();
        return next(splash);
    }

    public static void logIn(Activity login, String username, String password) {
        ((ItemInput) login.findViewById(R.id.inputUser)).setInput(username);
        ((ItemInput) login.findViewById(R.id.inputPass)).setInput(password);
        login.findViewById(R.id.buttonRegister).performClick();
    }

    /** Logs in as the seeded user "demo" and returns the main screen. */
    public static Activity openMain() {
        return mainController().get();
    }

    /** Logs in as "demo" and returns the main screen's controller, which moves it through its lifecycle. */
    public static ActivityController<ActivityMain> mainController() {
        Activity login = openLogin();
        logIn(login, "demo", "demo12345");
        // Peeking leaves the intent in place so the next line can take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ActivityMain.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** The main screen goes to the background and comes back, as when the user visits another app. */
    public static void background(ActivityController<ActivityMain> main) {
        // The controller calls must follow Android's order: pause before stop, and restart before
        // start and resume.
        main.pause().stop();
        main.restart().start().resume();
    }

    /** A table of the stand-in server's state (screens, plans, plugins...), for a test to shape what it answers. */
    public static Map<String, Map<String, Object>> table(StandInServer server, String name) {
        // The maps are the server's own objects, not copies, so a test's edits change what it
        // answers next. Both field names are read by reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(server, "backend"), name);
    }

    /** The list's view holder at that position, scrolled into view. */
    public static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // The row is only laid out once the looper runs, hence the wait. A position past the end
        // times out after 20 s.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The licence balance as the shop and the licence assignment show it, with the short unit words. */
    public static String available(int months, int years) {
        // With months 3 and years 1 the placeholder gets "3 " + mons + ", 1 " + yrs.
        return String.format(context().getString(R.string.format_available), months + " " + context().getString(R.string.mons) + ", "
                + years + " " + context().getString(R.string.yrs));
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The title a row shows, or "" for a row with none. */
    private static String title(View row) {
        // Several untitled rows all give "", so row(list, "") finds only the first of them.
        return row.findViewById(R.id.textTitle) == null ? "" : text(row, R.id.textTitle);
    }

    /** The titles of a list's rows, in order. */
    public static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(title(holder(list, i).itemView));
        return out;
    }

    /** The row of the list whose title shows the text. */
    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = holder(list, i).itemView;
            if (title(v).equals(title)) return v;
        }
        throw new AssertionError("no row " + title);
    }

    /** The fragment the main screen shows as its content. */
    public static ProxyFragment content(Activity main) {
        return (ProxyFragment) ((ActivityMain) main).getSupportFragmentManager().findFragmentById(R.id.layoutContent);
    }

    /** The activity the given one started last, of the given type, created. */
    public static Activity open(Activity from, int type) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        // getIntExtra gives 0 when the extra is absent, so a type of 0 would also match an intent
        // without one.
        assertEquals(type, intent.getIntExtra(from.getString(R.string.key_proxy), 0));
        return next(from);
    }

    /** Hands the finished child's result back to the activity that started it. */
    public static void returnResult(Activity from, Intent started, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Waits for a dialog to show and returns it. */
    public static AlertDialog dialog() {
        // A dialog from an earlier step that is still showing satisfies this at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a dialog to show, answers it with the given button and returns its message. */
    public static String answer(int button) {
        AlertDialog dialog = dialog();
        String message = message(dialog);
        dialog.getButton(button).performClick();
        // This runs what the click posted, so the dismissal and its follow-up happen before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    public static void fill(Activity activity, int id, String text) {
        ((ItemInput) activity.findViewById(id)).setInput(text);
    }

    /** The texts of the visible views of the activity, one a line, with their ids. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static String idName(View view) {
        try {
            // A view without an id, or with one not in the resources, throws
            // Resources.NotFoundException and is listed without a prefix.
            return view.getResources().getResourceEntryName(view.getId()) + ": ";
        } catch (RuntimeException noName) {
            return "";
        }
    }

    private static void describe(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree from the listing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their labels and input appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(idName(view)).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
