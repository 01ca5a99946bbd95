/*
 * Shows a pulsing logo while the signed-in user is refreshed, then opens MainActivity, passing
 * along any push notification from the launch intent, or returns to LoginActivity. onCreate starts
 * the refresh and, one second later, the pulse loop: each pulse's end schedules checkProgress,
 * which either pulses again or ends the splash. finishedRefreshingUser and checkProgress share
 * isFinishedRefreshing, shouldPulse and pulseCount. The loop leaves only once isFinishedRefreshing
 * is true, and while the error alert is up the logo keeps pulsing without counting.
 */
package swipe.android.titanHst.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.api.PushNotificationsApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;

/**
 * A launch activity that pulses the logo at launch and, if the user is authenticated, refreshes the user
 * before moving on to MainActivity.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Intent extra key under which a launching component passes a TitanPushNotification; onCreate
     * also accepts the extra "TITAN_NOTIFICATION" when this one is absent.
     */
    public static final String STARTUP_PUSH_ARGUMENT = "STARTUP_PUSH_NOTIFICATION";
    public static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Startup Push notification, if present, the activity will pass this value on to MainActivity.
     */
    private TitanPushNotification startupPushNotification;
    /** Whether the splash screen shield should keep pulsing, or not. */
    private boolean shouldPulse;
    /** Whether the refresh of the user has finished.*/
    private boolean isFinishedRefreshing;
    private ImageView logoImageView;
    /**
     * Counts pulse cycles while the refresh is pending; from the fifth on, checkProgress stops
     * waiting on the network and settles for the cached user. The alert's retry action resets it
     * to zero.
     */
    private int pulseCount = 0;
    String pushToken;

    /**
     * Initializes the spash screen activity class.
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shouldPulse = true;
        isFinishedRefreshing = false;
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate.");
        // Without an authenticated user there is nothing to refresh, so the activity logs out,
        // opens the login screen and returns before any layout or animation is set up.
        if (!UserManager.getInstance().isAuthenticated()) {
            goBackToLoginActivity();
            return;
        }

        TitanUtils.setAccessibilityManager((AccessibilityManager)this.getSystemService(Context.ACCESSIBILITY_SERVICE));
        if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
            setTheme(R.style.AppTheme_Accessible);
        }
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            setTheme(R.style.AppTheme_NegativeColors);
        }

        startupPushNotification = (TitanPushNotification) getIntent().getSerializableExtra(STARTUP_PUSH_ARGUMENT);
        if(startupPushNotification==null) {
            startupPushNotification = (TitanPushNotification) getIntent().getSerializableExtra("TITAN_NOTIFICATION");
        }
        setContentView(R.layout.activity_splash);
        this.logoImageView = findViewById(R.id.splash_logo);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The refresh result goes to finishedRefreshingUser; the pulse loop then polls the flags
        // it sets rather than being told directly.
        UserManager.getInstance().refreshUser(user -> finishedRefreshingUser(user));

        new Handler(Looper.getMainLooper()).postDelayed(() -> pulse(false), 1000);
    }

    /**
     * Grows the logo icon and shrinks it back down to normal size.
     * @param waitBeforeGrowing indicates whether there should be a delay before growing,
     * or whether to just immediately begin growing.
     */
    private void pulse(boolean waitBeforeGrowing) {
        PropertyValuesHolder propertyValuesHolder1 = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
        PropertyValuesHolder propertyValuesHolder2 = PropertyValuesHolder.ofFloat("scaleY", 1.2f);
        ObjectAnimator scaleAnim = ObjectAnimator.ofPropertyValuesHolder(this.logoImageView, propertyValuesHolder1, propertyValuesHolder2);
        scaleAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }
            @Override
            public void onAnimationEnd(Animator animator) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> checkProgress(), 400);
            }
            @Override
            public void onAnimationCancel(Animator animator) {

            }
            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        scaleAnim.setDuration(300);
        // One repeat plays the 300 ms run twice, so a pulse lasts 600 ms plus its start delay;
        // with the 400 ms wait before checkProgress, each later cycle takes 500 + 600 + 400 = 1500
        // ms.
        scaleAnim.setRepeatCount(1);
        scaleAnim.setStartDelay(waitBeforeGrowing ? 500 : 0);
        // The fraction rises to 0.5 at mid-run and falls back to 0, so the logo never reaches 1.2:
        // from a resting 1.0 it peaks at 1.0 + 0.5 × 0.2 = 1.1 and ends each run at 1.0, giving
        // two bumps per pulse.
        scaleAnim.setInterpolator(t -> t < 0.5 ? t : Math.abs(t - 1.0f));
        scaleAnim.start();
    }

    /**
     * Checks the animation progress.  If the refresh of the user has not finished, the shield keeps pulsing,
     * otherwise it scales up, fades out and the next activity is started.
     */
    private void checkProgress() {
        // While the error alert is shown, shouldPulse is false, so the logo keeps pulsing without
        // counting until the user retries or logs out.
        if (shouldPulse) {
            // The first check comes about 2 s after launch, so the fifth comes near 2 + 4 × 1.5 =
            // 8 s. From then on each check passes the cached user to finishedRefreshingUser, which
            // ignores calls once the wait has finished or the alert is up.
            if (++pulseCount >= 5 && !isFinishedRefreshing) {
                finishedRefreshingUser(UserManager.getInstance().getUser());
                pulse(true);
            } else if (!isFinishedRefreshing) {
                pulse(true);
            } else {
                scaleShield();
                new Handler(Looper.getMainLooper()).postDelayed(() -> proceedToNextActivity(), 320);
            }
        } else {
            pulse(true);
        }
    }

    private void scaleShield() {
        // scaleXBy and scaleYBy add 2 to the current scale, so a resting logo grows from 1.0 to
        // 3.0 while the whole layout fades out over the same 360 ms.
        logoImageView.animate()
                .setDuration(360)
                .scaleXBy(2)
                .scaleYBy(2)
                .start();

        findViewById(R.id.splash_layout).animate().setDuration(360).alpha(0f).start();
    }

    private void proceedToNextActivity() {
        if (UserManager.getInstance().getUser() != null) {
            sendPushToken();
            Intent main = createMainActivityIntent();
            try {
                startActivity(main);
            } catch (IllegalArgumentException e) {
                TitanApplication.log("Caught exception in proceedToMainActivity: " + e.getMessage());
                startActivity(createMainActivityIntent());
            } finally {
                finish();
            }
            if (TitanUtils.shouldShowPhoneNumberPrompt(this, UserManager.getInstance().getUser())) {
                startActivity(new Intent(this, PhoneNumberActivity.class).putExtra(PhoneNumberActivity.USER_ARGUMENT, UserManager.getInstance().getUser()));
            }
        } else {
            goBackToLoginActivity();
        }
    }

    private Intent createMainActivityIntent() {
        Intent main = new Intent(SplashActivity.this, MainActivity.class);
        if (startupPushNotification != null) {
            // Forwarded under "STARTUP_PUSH", not under the key the notification was read from;
            // nothing is added when none came in.
            main.putExtra("STARTUP_PUSH", startupPushNotification);
        }

        return main;
    }

    private void goBackToLoginActivity() {
        UserManager.getInstance().logoutUser(false);
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void finishedRefreshingUser(@Nullable TitanUser user) {
        // Late refresh callbacks and the repeated fallback calls from checkProgress stop here once
        // the wait has finished or while the alert is up.
        if (isFinishedRefreshing || !shouldPulse) return;

        // A null refresh result falls back to the cached user; authentication counts as failed
        // only when both are null.
        if (user == null) {
            user = UserManager.getInstance().getUser();
        }



        if (user == null) {
            this.shouldPulse = false;
            String logoutText = getResources().getString(R.string.logout);
            AlertView.AlertViewAction logoutAction = new AlertView.AlertViewAction(logoutText, () -> goBackToLoginActivity(), AlertView.AlertViewActionColor.RED);

            String tryAgainText = getResources().getString(R.string.try_again);
            AlertView.AlertViewAction tryAgainAction = new AlertView.AlertViewAction(tryAgainText, () -> {
                // Retry restores the launch state: the count restarts, giving five more cycles
                // before the cached-user fallback, and a new refresh reports back here.
                this.pulseCount = 0;
                this.shouldPulse = true;
                UserManager.getInstance().refreshUser(u ->
                        finishedRefreshingUser(u));
            });


            String problemText = getResources().getString(R.string.problem_authenticating);
            AlertView alertView = new AlertView(this, AlertView.AlertViewType.ERROR, problemText, null,
                    logoutAction, tryAgainAction);


            alertView.show();
        } else {
            isFinishedRefreshing = true;
        }
    }

    private void sendPushToken() {
        // Nothing is sent when a token is already stored. Otherwise a token is fetched from
        // Firebase and registered with the server, and sentFirebaseToken records it only after the
        // server reports success; a failed fetch is logged and ends the attempt.
        pushToken = TitanUtils.getFireBaseToken(this);
        if (pushToken == null) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    TitanApplication.log(TAG + ", Fetching FCM registration token failed, due to: " + task.getException());
                    return;
                }
                pushToken = task.getResult();
                PushNotificationsApi pushNotificationsApi = new PushNotificationsApi();
                pushNotificationsApi.registerPushToken(this, pushToken, (success, response) -> {
                    if (success) {
                        TitanUtils.sentFirebaseToken(this, pushToken);
                    }
                });
            });
        }
    }

}
