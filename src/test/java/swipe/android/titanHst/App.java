package swipe.android.titanHst;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.api.LoginApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.stubserver.StubServer;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * What the tests share: the stand-in server, signing a seeded user in through the app's own
 * log-in calls, starting the main screen, and waiting for the server's answers.
 */
public final class App {

    private App() {
    }

    /** Runs the main looper, its clock ahead of real time, until done holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets what is under way finish: a few rounds of the main looper with the server's answers. */
    public static void settle() {
        long end = System.currentTimeMillis() + 600;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Signs the user in as LoginActivity does: LoginApi, then UserManager. */
    public static TitanUser signIn(String email, String password) {
        StubServer.start();
        Host.allowPatch();
        UserManager.getInstance().logoutUser(false);
        AtomicReference<TitanUser> signedIn = new AtomicReference<>();
        AtomicReference<Object> error = new AtomicReference<>();
        new LoginApi().login(email, password, TitanUtils.getRegion(TitanApplication.getContext()),
                new LoginApi.LoginResponse() {
                    @Override
                    public void receivedError(LoginApi.LoginError loginError) {
                        error.set(loginError);
                    }

                    @Override
                    public void receivedResponse(JSONObject response) {
                        UserManager.getInstance().loginUser(response, user -> signedIn.set(user));
                    }
                });
        waitFor(() -> signedIn.get() != null || error.get() != null);
        if (signedIn.get() == null) {
            throw new AssertionError("Log-in failed: " + error.get());
        }
        return signedIn.get();
    }

    /** Starts the main screen of the signed-in user, as LoginActivity does after log-in. */
    public static MainActivity startMain() {
        Host.bindServices();
        Host.online();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }
}
