/*
 * Plays one video full screen with ExoPlayer, using the URL or URI that PlayerActivity has already
 * read from the intent. onCreate closes the screen when neither source is set. Otherwise it wires
 * the exit button, builds and starts the player, and shows the loading view; the player listener
 * hides that view and enables the more button once playback is ready. The player field is shared
 * by the listener, onPause, onDestroy and exitFullscreen, and the last two release it and set it
 * to null so the others skip it afterwards.
 */
package swipe.android.titanHst.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.microsoft.identity.common.internal.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;

public class ExoPlayerActivity extends PlayerActivity {

    private SimpleExoPlayer player;
    private PlayerView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exoplayer);

        // super.onCreate has already filled videoUrl and videoUri from the intent. Returning here
        // keeps the code below from building a view and a player with no source.
        if (StringUtils.isEmpty(videoUrl) && videoUri == null) {
            finish();
            return;
        }

        videoView = findViewById(R.id.video_view);
        setupExitFullscreenButton();
        configureMediaSource();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // moreButton must be set before the listener's STATE_READY callback calls
        // configureMoreButton. That callback arrives through the player's listener after prepare,
        // not during this method.
        moreButton = findViewById(R.id.moreButton);

        showLoadingView();
    }

    private void setupExitFullscreenButton() {
        // The fullscreen button is found inside the PlayerView's controller layout rather than the
        // activity layout. It is given the exit icon and leaves the screen through exitFullscreen,
        // which releases the player.
        ImageView fullScreenButton = videoView.findViewById(R.id.exo_fullscreen);
        fullScreenButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.exo_controls_fullscreen_exit));
        fullScreenButton.setOnClickListener(view -> exitFullscreen());
        fullScreenButton.setScaleX(1.0f);
        fullScreenButton.setScaleY(1.0f);
    }

    private void configureMediaSource() {
        DefaultDataSourceFactory fdsf = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "TitanHst"));
        // The URL wins when it is non-empty. For example, with videoUrl null and videoUri set from
        // the intent, the media item is built from videoUri.
        MediaItem mediaItem = new MediaItem.Builder().setUri(StringUtil.isEmpty(videoUrl) ? videoUri : Uri.parse(videoUrl)).build();
        ProgressiveMediaSource fileSource = new ProgressiveMediaSource.Factory(fdsf).createMediaSource(mediaItem);

        player = new SimpleExoPlayer.Builder(this)
                .setTrackSelector(new DefaultTrackSelector(this))
                .setLoadControl(new DefaultLoadControl())
                .build();

        player.setMediaSource(fileSource);
        player.prepare();
        // prepare starts loading, and playWhenReady makes playback begin as soon as enough is
        // buffered, with no user tap.
        player.setPlayWhenReady(true);

        videoView.setPlayer(player);

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                showError();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_READY:
                        hideLoadingView();
                        configureMoreButton();
                        break;
                    case Player.STATE_ENDED:
                        if (videoUrl == null && videoUri == null) {
                            exitFullscreen();
                        } else {
                            // stop and rewind to the default position
                            player.setPlayWhenReady(false);
                            // C.TIME_UNSET makes seekTo use the window's default position instead
                            // of a fixed millisecond offset, so pressing play starts the video
                            // again.
                            player.seekTo(C.TIME_UNSET);
                        }
                        break;
                }
            }
        });
    }

    private void showError() {
        // The alert's only action finishes the activity, so an unplayable video leaves the screen
        // once the user acknowledges the error.
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), () -> finish());
        new AlertView(this, AlertView.AlertViewType.ERROR, getString(R.string.error), getString(R.string.sorry_this_video_cannot_be_played), action).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Pauses without releasing, so the prepared player and its position survive until
            // exitFullscreen or onDestroy.
            player.setPlayWhenReady(false);
        }
        // Runs on every pause, including when the app goes to the background.
        TitanUtils.saveLastActivityTime(this);
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // Setting the field to null after release makes exitFullscreen and onPause skip the
            // player instead of touching a released instance.
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override public void moreButtonClicked() {
        // The listener is set again on each click and replaces the previous one, so the menu is
        // rebuilt from the current share and download flags each time it opens.
        videoView.setOnCreateContextMenuListener((menu, v, menuInfo) -> buildContextMenu(menu));
        videoView.showContextMenu();
    }

    public void exitFullscreen() {
        if (player != null) {
            // The player is stopped and released before finish so that playback ends at once. The
            // null check also keeps onDestroy from releasing it a second time.
            player.stop();
            player.release();
            player = null;
        }
        finish();
    }

}
