/*
 * Base class for the video screens. It applies the accessibility themes, reads the video source
 * and the share and download rights from the intent, and builds the "more" context menu whose
 * choices report back through the activity result. Subclasses set moreButton, call
 * configureMoreButton once playback is ready, and implement moreButtonClicked to open the menu
 * from buildContextMenu. Share and Download return RESULT_OK with the file and a flag, while Exit
 * finishes without setting a result.
 */
package swipe.android.titanHst.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.LoadingView;

public abstract class PlayerActivity extends AppCompatActivity {

    /**
     * These keys serve both as intent extras read in onCreate and as extras in the result Intent
     * returned to the caller.
     */
    public static final String TITAN_FILE_ARGUMENT = "TITAN_FILE_ARGUMENT";
    public static final String VIDEO_URL_ARGUMENT = "VIDEO_URL_ARGUMENT";
    public static final String VIDEO_URI_ARGUMENT = "VIDEO_URI_ARGUMENT";
    public static final String USER_CAN_SHARE_ARGUMENT = "USER_CAN_SHARE_ARGUMENT";
    public static final String USER_CAN_DOWNLOAD_ARGUMENT = "USER_CAN_DOWNLOAD_ARGUMENT";
    public static final String USER_HAS_SHARED_ARGUMENT = "USER_HAS_SHARED_ARGUMENT";
    public static final String USER_HAS_DOWNLOADED_ARGUMENT = "USER_HAS_DOWNLOADED_ARGUMENT";

    /**
     * The fields are package-private so that subclasses in this package can read and set them
     * directly.
     */
    TitanFile file;
    String videoUrl;
    Uri videoUri;
    ImageView moreButton;
    boolean userCanShare = false;
    boolean userCanDownload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Themes are set before super.onCreate so that they are in place before the activity's
        // views are created.
        TitanUtils.setAccessibilityManager((AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE));
        if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
            setTheme(R.style.AppTheme_Accessible);
        }
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            setTheme(R.style.AppTheme_NegativeColors);
        }

        super.onCreate(savedInstanceState);

        // Only one source is used, in order of precedence: TitanFile first, then URL, then URI.
        // For example, if an intent carries both a file and a URI, the URI is ignored and videoUrl
        // becomes file.url.
        if (getIntent().getSerializableExtra(TITAN_FILE_ARGUMENT) != null) {
            file = (TitanFile) getIntent().getSerializableExtra(TITAN_FILE_ARGUMENT);
            if (file != null) {
                videoUrl = file.url;
            }
        } else if (getIntent().getSerializableExtra(VIDEO_URL_ARGUMENT) != null) {
            videoUrl = getIntent().getStringExtra(VIDEO_URL_ARGUMENT);
        } else if (getIntent().getStringExtra(VIDEO_URI_ARGUMENT) != null) {
            videoUri = Uri.parse(getIntent().getStringExtra(VIDEO_URI_ARGUMENT));
        }
        // Both flags default to false, so the Share and Download items appear only when the caller
        // grants them.
        userCanShare = getIntent().getBooleanExtra(USER_CAN_SHARE_ARGUMENT, false);
        userCanDownload = getIntent().getBooleanExtra(USER_CAN_DOWNLOAD_ARGUMENT, false);
    }

    void configureMoreButton() {
        // The button stays hidden until this call, so the menu cannot be opened before a subclass
        // reports that it is ready.
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setOnClickListener(view -> moreButtonClicked());
    }

    public void showLoadingView() {
        ((LoadingView) findViewById(R.id.loading_view)).show();
    }

    public void hideLoadingView() {
        ((LoadingView) findViewById(R.id.loading_view)).hide();
    }

    void buildContextMenu(ContextMenu menu) {
        MenuInflater inflater = new MenuInflater(this);
        // empty_menu is inflated first and the items are then added in code according to the
        // flags.
        inflater.inflate(R.menu.empty_menu, menu);
        if (userCanShare) {
            menu.add(R.string.share).setOnMenuItemClickListener(item -> {
                Intent result = new Intent();
                // The same file object goes back to the caller. It is null when the screen was
                // opened with a URL or URI extra instead of a TitanFile.
                result.putExtra(TITAN_FILE_ARGUMENT, file);
                result.putExtra(USER_HAS_SHARED_ARGUMENT, true);
                setResult(Activity.RESULT_OK, result);
                finish();
                return true;
            });
        }
        if (userCanDownload) {
            menu.add(R.string.download).setOnMenuItemClickListener(item -> {
                Intent result = new Intent();
                result.putExtra(TITAN_FILE_ARGUMENT, file);
                result.putExtra(USER_HAS_DOWNLOADED_ARGUMENT, true);
                setResult(Activity.RESULT_OK, result);
                finish();
                return true;
            });
        }
        // Exit finishes without calling setResult, so the caller receives RESULT_CANCELED.
        menu.add(R.string.exit_video).setOnMenuItemClickListener(item -> {
            finish();
            return true;
        });
        if (TitanUtils.getAccessibilityFeaturesEnabled(getApplicationContext())) {
            // Cancel consumes the click and does nothing else, giving accessibility users an
            // explicit way to close the menu.
            menu.add(R.string.cancel).setOnMenuItemClickListener(item -> true);
        }
    }

    /**
     * Each subclass decides how the menu is opened, for example by showing a context menu on its
     * own view.
     */
    public abstract void moreButtonClicked();

}
