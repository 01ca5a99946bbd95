/*
 * Finishes a registration identified by a URL token, first collecting account details and then a
 * password, before submitting the TitanRegisterUser with that token. Each step is a
 * CompleteRegistrationFormFragment that reports back through the listener methods. goToNextStep
 * pushes the next fragment onto the back stack, and onBackPressed moves currentStep back before
 * the stack pops, so currentStep, the back stack, the progress dots and the header buttons must
 * move together. An email that already exists offers to merge accounts instead, and a completed
 * registration hands off to AccountCreatedSuccessActivity.
 */
package swipe.android.titanHst.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.api.RegisterApi;
import swipe.android.titanHst.fragments.CompleteRegistrationFormFragment;
import swipe.android.titanHst.fragments.RegisterFormFragment;
import swipe.android.titanHst.model.registration.TitanCompleteRegistrationStep;
import swipe.android.titanHst.model.registration.TitanRegisterUser;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LoadingView;

/**
 * Completes a registration opened with a URL token: account details, then password.
 */
public class CompleteRegistrationActivity extends AppCompatActivity implements View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        CompleteRegistrationFormFragment.CompleteRegistrationFormListener {

    private static final String TAG = CompleteRegistrationActivity.class.toString();

    /**
     * Intent key for the registration token, which is sent with both the completion request and
     * the merge request.
     */
    public static final String URL_TOKEN_TAG = "URL_TOKEN_TAG";

    /**
     * When this result code comes back in onActivityResult, it is returned to the caller together
     * with the email and password extras.
     */
    public static final int GET_STARTED_RESULT_CODE = 34;
    public static final String EMAIL_EXTRA = "EMAIL";
    public static final String PASSWORD_EXTRA = "PASSWORD";

    public static final int EXISTING_EMAIL_RESULT_CODE = 33;
    public static final String EXISTING_EMAIL_EXTRA = "EXISTING_EMAIL";


    private LoadingView loadingView;
    private TextView contactUs;

    private String token;

    /**
     * Progress dots, with at most one enabled at a time by setDotEnabled; only the first two are
     * used, and the others are hidden in onCreate.
     */
    private List<View> dotViews = new ArrayList<>();

    private RegisterApi registerApi = new RegisterApi();

    /**
     * Collects answers across steps: email and names from the first form, then the password from
     * the second.
     */
    private TitanRegisterUser registerUser = new TitanRegisterUser();

    /**
     * Starts at the first step; after recreation, onCreate replays it forward from the back stack.
     */
    private TitanCompleteRegistrationStep currentStep = TitanCompleteRegistrationStep.firstStep();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // getStringExtra returns null when the key is absent, so the token can be null here;
            // mergeAccounts checks for that.
            token = getIntent().getStringExtra(URL_TOKEN_TAG);
        } catch (Exception e) {
            finish();
            return;
        }


        // NOTE: Need to update theme for certain accessibility settings

        AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        TitanUtils.setAccessibilityManager(accessibilityManager);

        if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
            setTheme(R.style.AppTheme_Accessible);
        }
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            setTheme(R.style.AppTheme_NegativeColors);
        }
        setContentView(R.layout.activity_register);
        if (getSupportActionBar() != null) getSupportActionBar().hide();

        loadingView = findViewById(R.id.loading_view);

        findViewById(R.id.cancel_text_left).setOnClickListener(this);
        findViewById(R.id.cancel_text_right).setOnClickListener(this);
        contactUs = findViewById(R.id.contact_us);
        contactUs.setOnClickListener(this);

        findViewById(R.id.back_image).setOnClickListener(this);

        findViewById(R.id.dot_3).setVisibility(View.GONE);
        findViewById(R.id.dot_4).setVisibility(View.GONE);
        findViewById(R.id.dot_5).setVisibility(View.GONE);

        dotViews.add(findViewById(R.id.dot_1));
        dotViews.add(findViewById(R.id.dot_2));
        // Add Register Form fragment
        if (savedInstanceState == null) {
            // The first form is added without a back-stack entry, so pressing back on the first
            // step leaves the activity.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.bottom_container, CompleteRegistrationFormFragment.newInstance(currentStep))
                    .commit();

            setDotEnabled(0);
        } else {
            // After recreation the fragments are restored but currentStep starts over at the first
            // step; each goToNextStep adds one back-stack entry, so advancing once per entry
            // recovers the step (one entry means the second step).
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                currentStep = currentStep.nextStep();
            }
            setDotEnabled(currentStep.stepNumber());
            setupNavigationHeaders();
        }

        updateStepDescription();

    }

    @Override
    protected void onDestroy() {
        // The network callbacks check isDestroyed before touching these references again.
        loadingView = null;
        dotViews = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_text_left:
            case R.id.cancel_text_right:
                endActivity();
                break;
            case R.id.back_image:
                onBackPressed();
                break;
            case R.id.contact_us:
                PopupMenu popupMenu = new PopupMenu(this, v);
                popupMenu.getMenuInflater().inflate(R.menu.contact_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
                break;
        }
    }


    /*
    Navigation
     */
    private void endActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Enables only the dot at index; an index outside 0 to 1 leaves every dot disabled.
     */
    private void setDotEnabled(int index) {
        for (int i = 0; i < dotViews.size(); i++) {
            dotViews.get(i).setEnabled(i == index);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.call:
                callClicked();
                return true;
            case R.id.email:
                emailClicked();
                return true;
        }
        return false;
    }


    private void callClicked() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // You only need to ask if the user has not granted the
            // permission already and the context is appropriate.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + TitanUtils.titanPhoneNumber()));
            try {
                startActivity(callIntent);
            } catch (ActivityNotFoundException ex) {
                // The activity stays open, and the alert shows the number so the user can dial it
                // by hand.
                CompleteRegistrationActivity.this.showError(getString(R.string.unable_to_start_phone_call) + "\n" +
                        getString(R.string.call_us_at) + ":\n" + TitanUtils.titanPhoneNumber(), false);

            }
        }

    }

    private void emailClicked() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the recipient
        // and subject travel as extras.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{TitanUtils.supportEmailAddress()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));

        startActivity(Intent.createChooser(intent, getString(R.string.select_email_sender)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /*
    Step
     */
    private void goToNextStep() {
        // currentStep advances first so that the new fragment, title, dots and headers all reflect
        // the new step.
        currentStep = currentStep.nextStep();
        CompleteRegistrationFormFragment fragment = CompleteRegistrationFormFragment.newInstance(currentStep);

        // Set Animation Direction
        int enterAnim = R.anim.slide_from_right;
        int exitAnim = R.anim.slide_to_left;
        int popEnterAnim = R.anim.slide_from_left;
        int popExitAnim = R.anim.slide_to_right;

        // The back-stack entry lets onBackPressed return to the previous form using the reversed
        // slide animations.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim)
                .replace(R.id.bottom_container, fragment, RegisterFormFragment.class.toString())
                .addToBackStack(null)
                .commit();

        updateStepDescription();

        setDotEnabled(currentStep.stepNumber());

        setupNavigationHeaders();
    }

    private void setupNavigationHeaders() {
        // The first step shows contact-us and a left cancel; later steps show the back arrow and a
        // right cancel instead.
        if (currentStep != TitanCompleteRegistrationStep.firstStep()) {
            findViewById(R.id.back_image).setVisibility(View.VISIBLE);
            findViewById(R.id.contact_us).setVisibility(View.INVISIBLE);
            findViewById(R.id.cancel_text_right).setVisibility(View.VISIBLE);
            findViewById(R.id.cancel_text_left).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.contact_us).setVisibility(View.VISIBLE);
            findViewById(R.id.back_image).setVisibility(View.INVISIBLE);
            findViewById(R.id.cancel_text_left).setVisibility(View.VISIBLE);
            findViewById(R.id.cancel_text_right).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // GET_STARTED_RESULT_CODE passes the collected credentials back to the caller; every
        // result closes this screen.
        if (resultCode == GET_STARTED_RESULT_CODE) {
            Intent intent = new Intent();
            intent.putExtra(EMAIL_EXTRA, registerUser.email);
            intent.putExtra(PASSWORD_EXTRA, registerUser.password);
            setResult(GET_STARTED_RESULT_CODE, intent);
            // Leave Create Account Story
            finish();
        } else {
            // Close for any other result as well
            this.finish();
        }

    }

    /** CompleteRegistrationFormFragment Callbacks **/

    @Override
    public void submittedSetupAccount(String email, String firstName, String lastName) {

        // The fields are stored before the check, so the merge flow already finds the email if the
        // account exists.
        registerUser.email = email;
        registerUser.lastName = lastName;
        registerUser.firstName = firstName;

        loadingView.show();
        // The check is asynchronous; the overlay stays up until it answers, and onBackPressed
        // ignores back in the meantime.
        registerApi.isUsernameValid(email, error -> {
            // An answer that comes after the screen is gone is dropped.
            if (isDestroyed()) return;
            registerUser.email = email;

            loadingView.hide();
            if (error == RegisterApi.RegistrationError.ALREADY_EXISTS) {
                showMergeAccountsDialog();
            } else if (error != null) {

                // USER_NOT_VERIFIED closes the screen after OK; other errors leave the user on
                // this step to try again.
                boolean finishActivity = (error == RegisterApi.RegistrationError.USER_NOT_VERIFIED);

                showError(error.message(this), finishActivity);
            } else {
                goToNextStep();
            }
        });

    }

    /*
    Offers to combine the existing account with this registration
     */
    private void showMergeAccountsDialog() {
        String label = getString(R.string.account_exists);
        String msg = getString(R.string.prompt_account_with_email_exists);

        String buttonText = getString(R.string.combine_accounts);

        AlertView.AlertViewAction actionButton = new AlertView.AlertViewAction(buttonText, () -> {
            mergeAccounts();
        });

        String buttonDismissText = getResources().getString(R.string.dismiss);
        AlertView.AlertViewAction dismissButton = new AlertView.AlertViewAction(buttonDismissText, null);

        AlertView alertView = new AlertView(this, AlertView.AlertViewType.INFO,
                label, msg, actionButton, dismissButton, AlertView.AlertViewOrientation.VERTICAL);

        alertView.show();


    }

    private void mergeAccounts() {
        // token is null when the intent carried no token extra; in that case the merge request is
        // skipped without any message.
        if (registerApi == null || token == null || registerUser == null)
            return;

        // Any non-null error counts as failure.
        registerApi.mergeEmailRequest(token, registerUser.email, error -> showMergeRequestStatus(error == null));
    }

    private void showMergeRequestStatus(boolean success) {
        if (!success) {
            showError(getString(R.string.problem_sending_confirmation_email), false);
            return;
        }
        // On success, OK closes the registration screen.
        showSuccess(getString(R.string.success_email_sent_merge_accounts), true);
    }

    @Override
    public void submittedPassword(String password) {
        // Example: "abc1234" (7 characters) is rejected locally without any request, while
        // "abc12345" (8 characters) is sent on.
        if (password.length() < 8) {
            showError(getResources().getString(R.string.password_too_short), false);
            return;
        }

        registerUser.password = password;

        //Submit Account Creation
        loadingView.show();
        registerApi.completeRegisterUser(registerUser, token, error -> {
            if (isDestroyed()) return;
            loadingView.hide();

            if (error != null) {
                // Only ALREADY_EXISTS closes the screen after OK; other errors keep the password
                // form open for another attempt.
                boolean finish = (error == RegisterApi.CompleteRegistrationError.ALREADY_EXISTS);
                showError(error.message(this), finish);
            } else {
                showCreatedSuccess();
            }
        });

    }

    private void showCreatedSuccess() {
        Intent intent = new Intent(this, AccountCreatedSuccessActivity.class);
        // Passes the email and password so the success screen can log in with them.
        intent.putExtra(AccountCreatedSuccessActivity.REGIESTERED_USER_EXTRA, registerUser);
        startActivity(intent);
        finish();
    }


    /*
    Update title field
     */
    private void updateStepDescription() {
        if (currentStep == null) return;

        TextView titleText = (TextView) findViewById(R.id.title_text);
        TextView contentText = (TextView) findViewById(R.id.step_description);

        String description = getResources().getString(currentStep.descriptionId());
        String title = getResources().getString(currentStep.titleId());

        animateTextViewChange(titleText, title);
        animateTextViewChange(contentText, description);
    }

    private void animateTextViewChange(TextView textView, String newText) {
        // Fades out over 150 ms, swaps the text while the view is invisible, then fades back in
        // over 150 ms, about 300 ms in all.
        textView.animate().setDuration(150).alpha(0).withEndAction(() -> {
            textView.setText(newText);
            textView.animate().setDuration(150).alpha(1.0f).start();
        }).start();
    }

    // Handle back button
    @Override
    public void onBackPressed() {
        // Ignore back while loading
        if (loadingView.getVisibility() == View.VISIBLE)
            return;

        // On the first step the default behaviour finishes the activity. On later steps,
        // currentStep, the title, the dots and the headers are stepped back first so they match
        // the fragment that super.onBackPressed pops.
        if (currentStep == TitanCompleteRegistrationStep.firstStep()) {
            // just handle normally
            super.onBackPressed();
        } else {
            currentStep = currentStep.previousStep();
            updateStepDescription();
            setDotEnabled(currentStep.stepNumber());
            setupNavigationHeaders();

            super.onBackPressed();
        }
    }


        /*
         Alert Management
        */
    public void showError(String errorTxt, boolean finish) {
        showError(errorTxt, finish, null);
    }

    public void showError(String errorTxt, boolean finish, AlertView.AlertActionListener listener) {
        // On OK, the optional listener runs before the optional finish.
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), () -> {
            if (listener != null) {
                listener.actionSelected();
            }
            if (finish) {
                finish();
            }
        });
        AlertView alertView = new AlertView(this, AlertView.AlertViewType.ERROR, getResources().getString(R.string.error), errorTxt
                , action);
        alertView.show();
    }

    public void showSuccess(String successTxt, boolean finish) {

        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getResources().getString(R.string.ok), () -> {
            if (finish) {
                finish();
            }
        });
        AlertView alertView = new AlertView(this, AlertView.AlertViewType.SUCCESS, getResources().getString(R.string.success),
                successTxt, action);
        alertView.show();
    }


    /*
      Loading View
    */

    public void showLoadingView() {
        // loadingView is looked up again when an earlier hideLoadingView cleared it.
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
        // Clearing the reference makes the next showLoadingView look the view up again.
        loadingView = null;
    }
}
