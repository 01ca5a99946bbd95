/*
 * Plays one video from either a URL string or a Uri supplied by PlayerActivity, in a VideoView
 * with a standard MediaController. The loading view stays up until the video is prepared.
 * Preparation then sets up the more button and either starts playback at the beginning or holds
 * the video paused at a restored position. A playback error shows an alert whose OK button closes
 * the screen, and reaching the end replays the video. The position survives recreation through the
 * saved instance state.
 */
package swipe.android.titanHst.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;

public class VideoPlayerActivity extends PlayerActivity {

    private MediaController mediaController;
    private VideoView videoView;

    private int position = 0;

    @Override
    protected void onCreate(Bundle state) {

        super.onCreate(state);

        setContentView(R.layout.activity_video_player);
        mediaController = new MediaController(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // moreButton is inherited from PlayerActivity and must be found here before
        // configureMoreButton runs in the prepared listener.
        moreButton = findViewById(R.id.moreButton);
        videoView = findViewById(R.id.video_view);

        showLoadingView();

        try {
            videoView.setMediaController(mediaController);
            // A URL string takes precedence over a Uri; with neither, no source is set.
            if (videoUrl != null) {
                Uri uri = Uri.parse(videoUrl);
                videoView.setVideoURI(uri);
            } else if (videoUri != null) {
                videoView.setVideoURI(videoUri);

            }
        } catch (Exception e) {
            // Any failure while setting the source closes the player.
            e.printStackTrace();
            finish();
        }

        videoView.requestFocus();

        videoView.setOnPreparedListener(mediaPlayer -> {
            hideLoadingView();
            configureMoreButton();
            videoView.seekTo(position);
            // A fresh start has position 0 and plays; a restored position such as 42000 ms seeks
            // there and stays paused until the user resumes.
            if (position == 0) {
                videoView.start();
            } else {
                videoView.pause();
            }
        });

        videoView.setOnErrorListener((mediaPlayer, i, i1) -> {
            AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), this::finish);
            AlertView alertView = new AlertView(this, AlertView.AlertViewType.ERROR, getString(R.string.error), getString(R.string.sorry_this_video_cannot_be_played), action);
            alertView.show();
            // Returning true tells VideoView the error is handled, so it shows no error dialog of
            // its own.
            return true;
        });

        videoView.setOnCompletionListener(mediaPlayer -> {
            // Closes the player when there is no source, otherwise replays from the stored position
            if (videoUrl == null && videoUri == null) {
                finish();
            } else {
                videoView.seekTo(position);
                videoView.start();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        TitanUtils.saveLastActivityTime(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Store current position.
        savedInstanceState.putInt("position", videoView.getCurrentPosition());
    }

    // Restores the playback position saved in onSaveInstanceState.
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Get saved position.
        position = savedInstanceState.getInt("position");
        // Seek to the saved position.
        videoView.seekTo(position);
    }

    @Override
    public void moreButtonClicked() {
        // buildContextMenu, from PlayerActivity, fills the menu that showContextMenu then opens on
        // the video view.
        videoView.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> buildContextMenu(contextMenu));
        videoView.showContextMenu();
    }
}
