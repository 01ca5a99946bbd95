/*
 * Handles a password-reset link: the activity opens with a data URI whose token query parameter
 * identifies the reset, and without a URI or token it closes and opens MainActivity. Two matching
 * passwords of at least 8 characters are sent with the token to PasswordsApi; success either signs
 * the user in from the response or, when a user is already loaded, confirms and exits. A rejected
 * token offers to request another email through exchangeToken. Signing in also registers a
 * Firebase push token before MainActivity starts.
 */
package swipe.android.titanHst.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PasswordsApi;
import swipe.android.titanHst.api.PushNotificationsApi;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LoadingView;

public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = ResetPasswordActivity.class.toString();

    /**
     * Read from the link and sent by both resetPassword and exchangeToken.
     */
    private String token;
    private LoadingView loadingView;
    private TextView tv_password1;
    private TextView tv_password2;

    String pushToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        Uri uri = getIntent().getData();
        if (uri == null) {
            endActivity();
            return;
        }

        if (uri.isHierarchical()) {
            Log.i("VerifyEmail", "Deep link clicked");
        }

        token = uri.getQueryParameter("token");

        if (token != null) {
            tv_password1 = findViewById(R.id.edit_pass1);
            tv_password2 = findViewById(R.id.edit_pass2);
            Button btn_submit = findViewById(R.id.submit_btn);
            TextView tv_close = findViewById(R.id.close);
            btn_submit.setOnClickListener(this);
            tv_close.setOnClickListener(this);
        } else {
            endActivity();
        }
    }

    /**
     * Finishes, then starts MainActivity; used by the close button, the missing-token cases and
     * the alert actions.
     */
    public void endActivity() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    private void resetPassword(String token, String password) {
        showLoadingView();
        ApiCache.hubApi(PasswordsApi.class).resetPassword(token, password, (success, response) -> {

            Log.d("VerifyEmail", "Verification: " + success);

            if (success) {
                // With no loaded user the reset response is used to log in; with one, only a
                // confirmation is shown and OK leaves via endActivity. Any failure is shown as a
                // token error.
                if (UserManager.getInstance().getUser() == null) {
                    loginUser(response);
                } else {
                    showSuccess(getString(R.string.password_reset_success), this::endActivity);
                }
            } else {
                hideLoadingView();
                showInvalidTokenError();
            }
        });
    }

    private void loginUser(JSONObject response) {
        showLoadingView();
        // The loading view stays up through login and is hidden only on failure, where OK leaves
        // through endActivity.
        UserManager.getInstance().loginUser(response, user -> {

            if (user != null) {
                loggedIn();
            } else {
                hideLoadingView();
                String errorMessage = getString(R.string.failed_to_load_user);
                AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), this::endActivity);
                AlertView alert = new AlertView(this, AlertView.AlertViewType.ERROR, getString(R.string.error), errorMessage, action);
                alert.show();
            }

        });
    }

    public void loggedIn() {
        sendPushToken();

        TitanUtils.saveMeshNetworkingEnabled(this, true);

        startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    private void sendPushToken() {
        // Returns at once when TitanUtils already has a stored token; otherwise fetches one from
        // Firebase, sends it to the server and stores it locally only after the server accepts it.
        pushToken = TitanUtils.getFireBaseToken(this);

        if (pushToken != null) {
            return;
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {

                    if (!task.isSuccessful()) {
                        TitanApplication.log(TAG + ", " + "Fetching FCM registration token failed, due to: " + task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    pushToken = task.getResult();

                    // Send push token to the server and store locally
                    new PushNotificationsApi().registerPushToken(this, pushToken, (success, response) -> {
                        if (success) {
                            TitanUtils.sentFirebaseToken(this, pushToken);
                        }
                    });
                });
    }

    public void showLoadingView() {
        if (loadingView != null) {
            loadingView.show();
        } else {
            loadingView = findViewById(R.id.loading_view);
            loadingView.show();
        }
    }

    /**
     * Hiding also drops the reference, so showLoadingView looks the view up again next time.
     */
    public void hideLoadingView() {
        if (loadingView == null) {
            return;
        }

        loadingView.hide();
        loadingView = null;
    }

    @Override
    public void onClick(View view) {
        // Mismatch is checked before length, so "abc" and "abd" report the mismatch although both
        // are too short; error alerts get a null OK listener.
        if (view.getId() == R.id.submit_btn) {
            String pass1 = tv_password1.getText().toString();
            String pass2 = tv_password2.getText().toString();
            if (!pass1.equals(pass2)) {
                showError(getString(R.string.passwords_do_not_match), null);
                return;
            }
            if (pass1.length() < 8) {
                showError(getString(R.string.password_too_short), null);
                return;

            }
            resetPassword(token, pass1);
        } else if (view.getId() == R.id.close) {
            endActivity();
        }
    }

    /**
     * Requests a fresh reset email for the same token; success shows a confirmation whose OK
     * leaves via endActivity, failure shows the invalid-token alert again so the user can retry or
     * cancel.
     */
    private void exchangeToken() {
        showLoadingView();
        ApiCache.hubApi(PasswordsApi.class).exchangeToken(token, (success, response) -> {
            hideLoadingView();
            if (!success) {
                showInvalidTokenError();
                return;
            }
            String okBtn = getString(R.string.ok);
            String success_title = getString(R.string.success);
            String success_msg = getString(R.string.forgot_password_success);

            AlertView.AlertViewAction action = new AlertView.AlertViewAction(okBtn, this::endActivity);
            AlertView alert = new AlertView(this, AlertView.AlertViewType.SUCCESS, success_title, success_msg, action);
            alert.show();
        });
    }

    /**
     * Offers two stacked actions: request another email (exchangeToken) or cancel (endActivity).
     */
    private void showInvalidTokenError() {
        String title = getString(R.string.error);
        String message = getString(R.string.unable_to_reset_password);
        String cancelBtn = getString(R.string.cancel);
        String requestAnotherEmail = getString(R.string.request_another_email);

        AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(cancelBtn, this::endActivity);
        AlertView.AlertViewAction requestEmailAction = new AlertView.AlertViewAction(requestAnotherEmail, this::exchangeToken);
        AlertView alert = new AlertView(this, AlertView.AlertViewType.ERROR,
                title, message, requestEmailAction, cancelAction, AlertView.AlertViewOrientation.VERTICAL);

        alert.show();
    }

    public void showError(String errorMessage, AlertView.AlertActionListener listener) {
        String title = getString(R.string.error);
        String ok_title = getString(R.string.ok);
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(ok_title, listener);
        AlertView alert = new AlertView(this, AlertView.AlertViewType.ERROR, title, errorMessage, action);
        alert.show();
    }

    public void showSuccess(String message, AlertView.AlertActionListener listener) {
        String title = getString(R.string.success);
        String ok_title = getString(R.string.ok);
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(ok_title, listener);
        AlertView alert = new AlertView(this, AlertView.AlertViewType.SUCCESS, title, message, action);
        alert.show();
    }
}
