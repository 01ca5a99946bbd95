/*
 * Shows one alert's chat and its video together, building both fragments from the alert in the
 * launching intent and exposing the intent's user through getCurrentUser. The theme is picked from
 * accessibility settings before the activity is created. A static reference to the live instance
 * lets closeInstance finish the screen from elsewhere, and onDestroy clears it. The loading-view
 * methods pass straight to the layout's LoadingView and do nothing when it is absent.
 */
package swipe.android.titanHst.activities;

import android.os.Bundle;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatActivity;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.VideoFragment;
import swipe.android.titanHst.fragments.alerts.AlertChatFragment;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.LoadingView;
import swipe.android.titanHst.views.LoadingViewHolder;

public class VideoActivity extends AppCompatActivity implements LoadingViewHolder, UserActivity {

    public static final String ALERT_ARGUMENT = "ALERT";
    public static final String USER_ARGUMENT = "USER";

    private TitanUser user;
    private TitanAlert alert;

    private LoadingView loadingView;

    static private VideoActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AccessibilityManager accessibilityManager = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);
        TitanUtils.setAccessibilityManager(accessibilityManager);

        // Themes are set before super.onCreate so they apply when the layout is inflated; if both
        // checks pass, the negative-colors theme is set last and wins.
        if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
            setTheme(R.style.AppTheme_Accessible);
        }

        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            setTheme(R.style.AppTheme_NegativeColors);
        }

        user = (TitanUser) getIntent().getSerializableExtra(USER_ARGUMENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        alert = (TitanAlert) getIntent().getSerializableExtra(ALERT_ARGUMENT);

        loadingView = findViewById(R.id.loading_view);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Fragments are added only on first creation, because after recreation the fragment
        // manager restores them itself, so only the attachment flag is set again on the restored
        // chat fragment.
        if (savedInstanceState == null) {
            AlertChatFragment chatFragment = AlertChatFragment.newInstance(alert);
            chatFragment.setSupportsAttachment(false);
            getSupportFragmentManager().beginTransaction().add(R.id.chat_container, chatFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.video_container, VideoFragment.newInstance(alert)).commit();
            // Runs both commits at once so the fragments exist before onCreate returns.
            getSupportFragmentManager().executePendingTransactions();
        } else {
            ((AlertChatFragment) getSupportFragmentManager().findFragmentById(R.id.chat_container)).setSupportsAttachment(false);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Set last so closeInstance only sees an activity whose setup has finished.
        instance = this;

    }

    @Override
    protected void onPause() {
        super.onPause();
        TitanUtils.saveLastActivityTime(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * Finishes the most recently created VideoActivity if one is still alive, and is a no-op after
     * its onDestroy has run.
     */
    public static void closeInstance() {
        if (instance != null) {
            instance.finish();
        }
    }

    public void closeVideo() {
        this.finish();
    }

    @Override
    public void dimView() {
        // The null check covers a layout without a loading view, where findViewById returned null.
        if (loadingView != null) {
            loadingView.dim();
        }
    }

    @Override
    public void showLoadingView() {
        if (loadingView != null) {
            loadingView.show();
        }
    }

    @Override
    public void hideLoadingView() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    @Override
    public TitanUser getCurrentUser() {
        return user;
    }
}
