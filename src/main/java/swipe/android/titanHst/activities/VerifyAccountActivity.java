/*
 * Screen that asks the user to verify their email address. Get Started returns
 * RegisterActivity.GET_STARTED_RESULT_CODE and finishes. The resend control asks RegisterApi to
 * send the verification email again to the address given in EMAIL_EXTRA.
 */
package swipe.android.titanHst.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatActivity;

import swipe.android.titanHst.R;
import swipe.android.titanHst.api.RegisterApi;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.LoadingView;

public class VerifyAccountActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EMAIL_EXTRA = "EMAIL";
    private String email;
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Themes are set before setContentView so the layout inflates with them. When both checks
        // pass, the negative-colors theme is set last and takes effect.
        TitanUtils.setAccessibilityManager((AccessibilityManager) getSystemService(
                Context.ACCESSIBILITY_SERVICE));
        if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
            setTheme(R.style.AppTheme_Accessible);
        }

        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            setTheme(R.style.AppTheme_NegativeColors);
        }
        setContentView(R.layout.activity_verify_account);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The email comes from EMAIL_EXTRA and is used only for resending.
        email = (String) getIntent().getSerializableExtra(EMAIL_EXTRA);
        loadingView = findViewById(R.id.loading_view);

        findViewById(R.id.get_started_button).setOnClickListener(this);
        findViewById(R.id.resend_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.get_started_button:
                setResult(RegisterActivity.GET_STARTED_RESULT_CODE, new Intent());
                finish();
                break;
            case R.id.resend_layout:
                resendVerificationEmail();
                break;
        }
    }

    /**
     * Shows the loading view during the request. When the callback runs, whatever the response,
     * the loading view hides and the resend control becomes invisible, so it can be used only once
     * on this screen.
     */
    private void resendVerificationEmail() {
        loadingView.show();
        RegisterApi api = new RegisterApi();
        api.resendVerificationEmail(email, (response) -> {
            loadingView.hide();
            findViewById(R.id.resend_layout).setVisibility(View.INVISIBLE);
        });
    }
}
