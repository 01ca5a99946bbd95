/*
 * Runs the app from its launcher activity, keeping its own stack of activities, because
 * Robolectric records the intents an activity starts but creates no activity for them. Each round
 * advances the main looper, builds whatever the top activity started, drops finished activities,
 * and prints the screen text when it changes. When a user is given, each round also takes at most
 * one log-in step on whatever screen is on top.
 */
package swipe.android.titanHst;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import swipe.android.titanHst.stubserver.StubServer;

/**
 * The README's start command: the host's part only. Starts the stand-in server, starts the
 * launcher activity that the manifest declares (Robolectric creates TitanApplication first), and
 * prints the screen each time it changes. Given -Duser and -Dpassword, it types them into the
 * log-in screen as a user would and taps log in. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        System.out.println("Stand-in server: " + StubServer.start());
        Host.bindServices();
        Host.allowPatch();
        Deque<Activity> shown = new ArrayDeque<>();
        shown.push(Robolectric.buildActivity(launcher()).setup().get());
        String user = System.getProperty("user");
        String password = System.getProperty("password");
        String printed = "";
        // There are 120 rounds of a 100 ms sleep plus 500 ms of looper time, so the looper clock
        // moves 60 seconds in all.
        for (int step = 0; step < 120; step++) {
            Thread.sleep(100); // the server answers on other threads, in real time
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Activity activity = shown.peek();
            // Pushing each intent to the front reverses Robolectric's order. For example, if A is
            // started and then B, they arrive as B, A; the deque iterates A, B; B is built last
            // and ends on top.
            Deque<Intent> started = new ArrayDeque<>(); // Robolectric hands the newest first
            for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                started.push(next);
            }
            if (!started.isEmpty()) {
                // An activity that finished as it started another is dropped first, so the new
                // activity replaces it rather than sitting above it.
                if (activity.isFinishing()) {
                    shown.pop();
                }
                for (Intent next : started) {
                    shown.push(Robolectric.buildActivity(classOf(next), next).setup().get());
                }
                continue;
            }
            // If the top activity finishes without starting anything, the one below it comes back.
            // The size check never empties the stack.
            if (activity.isFinishing() && shown.size() > 1) {
                shown.pop();
                continue;
            }
            String screen = Screen.text(activity);
            if (!screen.equals(printed)) {
                System.out.println("=== " + activity.getClass().getSimpleName() + " ===\n" + screen);
                printed = screen;
            }
            if (user == null) {
                continue;
            }
            // A dialog with Agree covers the screen, so it is answered before any field or button
            // underneath.
            if (screen.contains("--- dialog ---") && screen.contains("Agree")) {
                Screen.tapText(activity, "Agree");
            } else if (Screen.find(activity, "lets_go_button") != null) {
                Screen.tap(activity, "lets_go_button");
            } else if (Screen.type(activity, "edit_email", user)) {
                Screen.tap(activity, "next_button");
            } else if (password != null && Screen.type(activity, "edit_password", password)) {
                Screen.tap(activity, "login_button");
                // Clearing the password means log-in is typed and tapped only once, even if the
                // log-in screen stays up.
                password = null;
            } else if (Screen.find(activity, "skip_button") != null) {
                Screen.tap(activity, "skip_button");
            }
        }
        StubServer.stop();
    }

    private static Class<? extends Activity> launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        // Takes the first activity in the app's package that answers MAIN with the LAUNCHER
        // category. get(0) throws when there is none.
        return classOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name);
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        return classOf(intent.getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // An unknown class name ends the run with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
