/*
 * Handles a verification link by reading verificationCode from the intent's data URI and sending
 * it to UserEmailApi. Two timers shape what the user sees: the result alert waits until at least
 * two seconds have passed, and if no answer comes within ten seconds an error is shown instead.
 * Four flags shared by the API callback and both timers decide which of them shows the alert.
 * Whatever the outcome, the alert's OK finishes this screen and opens MainActivity.
 */
package swipe.android.titanHst.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.UserEmailApi;
import swipe.android.titanHst.views.AlertView;

public class VerifyEmailActivity extends AppCompatActivity {

    /**
     * Delays in milliseconds: the result is held back until 2000 ms have passed, and 10000 ms with
     * no response counts as a timeout.
     */
    private int requiredTimePassed = 2000;
    private int maximumTime = 10000;
    private boolean minimumTimePassed = false;
    private boolean resultFinished = false;
    private boolean result = false;
    private boolean timedOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);




        Uri data = getIntent().getData();

        // A missing data URI, or an empty verificationCode below, shows the error at once and
        // sends no request.
        if (data == null) {
            showError(getString(R.string.unable_to_verify_email), this::endActivity);
            return;
        }

        boolean isHierarchical = data.isHierarchical();

        if (isHierarchical) {
            Log.i("VerifyEmail","Deep link clicked " + getIntent().getDataString());
        }
        String verificationCode = data.getQueryParameter("verificationCode");
        if (StringUtils.isNotEmpty(verificationCode)) {
            verifyCode(verificationCode);

            // If the response has already arrived, this timer shows it; otherwise the callback in
            // verifyCode will. For example, a response at 500 ms is shown at 2000 ms, and a
            // response at 3000 ms is shown at 3000 ms.
            new Handler().postDelayed(() -> {
                minimumTimePassed = true;
                if (resultFinished) {
                    showResult();
                }
            }, requiredTimePassed);

            // Counts as a timeout only when no response has come by 10000 ms. timedOut then keeps
            // a late response from showing a second alert.
            new Handler().postDelayed(() -> {
                if (!resultFinished) {
                    timedOut = true;
                    showError(getString(R.string.unable_to_verify_email), this::endActivity);
                }
            }, maximumTime);
        } else {
            showError(getString(R.string.unable_to_verify_email), this::endActivity);
        }

    }

    private void verifyCode(String verificationCode) {
        UserEmailApi emailApi = ApiCache.hubApi(UserEmailApi.class);

        // The callback records the outcome but shows it only when the minimum time has passed and
        // no timeout error has been shown.
        emailApi.verifyEmail(verificationCode, (result, response) -> {
            resultFinished = true;
            this.result = result;
            if (minimumTimePassed && !timedOut) {
                showResult();
            }
        });
    }

    public void endActivity() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    private void showResult() {
        if (result) {
            showSuccess(getString(R.string.success_verified_email), this::endActivity);
        } else {
            showError(getString(R.string.unable_to_verify_email), this::endActivity);
        }
    }

    public void showError(String message, AlertView.AlertActionListener action) {
        AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(getString(R.string.ok), action);
        new AlertView(this, AlertView.AlertViewType.ERROR, getString(R.string.error),
                message, okAction).show();
    }

    public void showSuccess(String message, AlertView.AlertActionListener action) {
        AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(getString(R.string.ok), action);
        new AlertView(this, AlertView.AlertViewType.SUCCESS, getString(R.string.success),
                message, okAction).show();
    }
}
