/*
 * Hosts an info screen. It applies the accessibility themes, adds an info fragment for the
 * InfoType passed in the launch intent, and acts as that fragment's listener. A click on the
 * privacy or terms link swaps in a web view fragment on the back stack. The finish click closes
 * the activity.
 */
package swipe.android.titanHst.activities.info;

import android.os.Bundle;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatActivity;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.InfoFragment;
import swipe.android.titanHst.fragments.WebViewFragment;
import swipe.android.titanHst.utils.TitanUtils;

public class InfoActivity extends AppCompatActivity implements InfoFragment.InfoListener {

    public static final String INFO_TYPE_EXTRA = "INFO_TYPE";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The accessibility manager is stored before the accessibility checks below run.
        TitanUtils.setAccessibilityManager((AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE));

        // Both themes are set after super.onCreate but before setContentView, so the layout is
        // inflated with them. If both checks pass, the negative-colors theme is set last and wins.
        if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
            setTheme(R.style.AppTheme_Accessible);
        }

        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            setTheme(R.style.AppTheme_NegativeColors);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_info);

        // This is null when the intent has no extra under INFO_TYPE_EXTRA, and it goes to the
        // fragment as it is.
        InfoType infoType = (InfoType) getIntent().getSerializableExtra(INFO_TYPE_EXTRA);

        // On recreation the fragment manager restores the existing fragment, so the info fragment
        // is added only on first creation. executePendingTransactions runs the commit at once
        // instead of later.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.info_container, InfoFragment.newInstance(infoType))
                    .commit();
            getSupportFragmentManager().executePendingTransactions();
        }

    }

    private void showHTMLFile(String htmlFileName, int title) {

        WebViewFragment webViewFragment = WebViewFragment.newInstance(htmlFileName, title);
        // Replace plus addToBackStack lets Back pop the web view and bring the info fragment back,
        // using the two reverse slide animations.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right)
                .replace(R.id.info_container, webViewFragment, WebViewFragment.class.toString())
                .addToBackStack(null)
                .commit();

    }

    @Override
    public void onPrivacyPolicyClicked() {
        showHTMLFile("https://www.company.example/privacy/", R.string.privacy_policy);
    }

    @Override
    public void onTermsOfServiceClicked() {
        showHTMLFile("https://www.company.example/terms/", R.string.terms_of_service);
    }

    @Override
    public void onFinishClicked() {
        finish();
    }

}
