/*
 * Final step of sign-up. When the get-started button is tapped, this screen logs in with the email
 * and password carried in the intent's serialized TitanRegisterUser and passes the server response
 * to UserManager. If that yields a user, it registers a Firebase push token, turns mesh networking
 * on and replaces itself with MainActivity. A loading overlay covers the network calls. A login
 * failure shows an error alert whose OK button closes this screen. The login callback and the
 * user-manager callback are chained, so each starts only after the previous one answers.
 */
package swipe.android.titanHst.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.api.LoginApi;
import swipe.android.titanHst.api.PushNotificationsApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.model.TitanRegion;
import swipe.android.titanHst.model.registration.TitanRegisterUser;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LoadingView;

public class AccountCreatedSuccessActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "AccountC..essActivity";
    /**
     * Intent key under which the registering screen passes the TitanRegisterUser; when the extra
     * is missing, registerUser stays null and loginUser does nothing.
     */
    public static final String REGIESTERED_USER_EXTRA = "REGISTERED_USER";

    /**
     * Holds the token found in local storage or, when none is stored, the one returned later by
     * Firebase's asynchronous fetch.
     */
    String pushToken;
    private LoadingView loadingView;
    private TitanRegisterUser registerUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NOTE: Need to update theme for certain accessibility settings

        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        TitanUtils.setAccessibilityManager(accessibilityManager);

        // setTheme has to run before setContentView inflates the layout; when both settings are
        // on, the negative-colors theme is set second and is the one applied.
        if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
            setTheme(R.style.AppTheme_Accessible);
        }
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            setTheme(R.style.AppTheme_NegativeColors);
        }
        setContentView(R.layout.activity_created_account_success);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        registerUser = (TitanRegisterUser) getIntent().getSerializableExtra(REGIESTERED_USER_EXTRA);

        loadingView = findViewById(R.id.loading_view);
        findViewById(R.id.get_started_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.get_started_button:
                loginUser();
                break;
        }
    }

    /*
    Login User
     */
    private void loginUser() {
        // Returns without any alert when there is no user, or when the user record carries a
        // non-empty phone number.
        if (registerUser == null || StringUtils.isNotEmpty(registerUser.phoneNumber))
            return;

        showLoadingView();

        // The region is sent to LoginApi along with the credentials.
        final TitanRegion region = TitanUtils.getRegion(this);

        LoginApi loginApi = new LoginApi();
        loginApi.login(registerUser.email, registerUser.password, region, new LoginApi.LoginResponse() {
            @Override
            public void receivedError(LoginApi.LoginError loginError) {
                hideLoadingView();
                showError(getString(R.string.unable_to_login_at_this_time), true);
            }

            @Override
            public void receivedResponse(JSONObject response) {
                UserManager userManager = UserManager.getInstance();
                // A null user from UserManager counts as a failed login and shows the same alert,
                // with the same finish-on-OK, as a network error.
                userManager.loginUser(response, (TitanUser titanUser) -> {
                    hideLoadingView();
                    if (titanUser != null) {
                        loggedIn();
                    } else {
                        showError(getString(R.string.unable_to_login_at_this_time), true);
                    }
                });
            }
        });
    }

    private void loggedIn() {
        // The token upload runs in the background and is not awaited; MainActivity starts and this
        // screen finishes at once, so the Firebase callbacks can fire after it is gone.
        sendPushToken();
        //Turn mesh networking to yes
        TitanUtils.saveMeshNetworkingEnabled(this, true);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void sendPushToken() {
        // When a token is already stored locally, nothing is fetched or sent from here.
        pushToken = TitanUtils.getFireBaseToken(this);
        if (pushToken == null) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // A failed fetch is only logged; there is no retry, so no token is
                            // registered on this path.
                            if (!task.isSuccessful()) {
                                TitanApplication.log(TAG + ", Fetching FCM registration token failed, due to: " + task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            pushToken = task.getResult();

                            PushNotificationsApi pushNotificationsApi = new PushNotificationsApi();
                            pushNotificationsApi.registerPushToken(AccountCreatedSuccessActivity.this, pushToken, (result, errorMessage) -> {
                                if (result) {
                                    // The token is recorded as sent only after the server accepts
                                    // it, so a failed upload leaves it unrecorded.
                                    TitanUtils.sentFirebaseToken(AccountCreatedSuccessActivity.this, pushToken);
                                }
                            });
                        }
                    });
        }
    }

    /*
    Error Presentations
     */
    public void showError(String message, boolean finishActivity) {
        showError(message, finishActivity, null);
    }

    /**
     * On OK, the optional listener runs first and then the activity finishes if asked; both
     * overloads show the same error title.
     */
    public void showError(String message, boolean finishActivity, AlertView.AlertActionListener alertActionListener) {
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), () -> {
            if (alertActionListener != null) {
                alertActionListener.actionSelected();
            }
            if (finishActivity) {
                finish();
            }
        });
        AlertView alertView = new AlertView(this, AlertView.AlertViewType.ERROR, getResources().getString(R.string.error), message
                , action);
        alertView.show();

    }


    /*
    Loading View
     */

    public void showLoadingView() {
        // loadingView is null after hideLoadingView, so it is looked up from the layout again
        // before being shown.
        if (loadingView != null)
            loadingView.show();
        else {
            loadingView = findViewById(R.id.loading_view);
            loadingView.show();
        }
    }

    public void hideLoadingView() {
        if (loadingView == null)
            return;
        loadingView.hide();
        // Clearing the reference makes the next showLoadingView look the view up again, and a
        // second hide becomes a no-op.
        loadingView = null;
    }
}
