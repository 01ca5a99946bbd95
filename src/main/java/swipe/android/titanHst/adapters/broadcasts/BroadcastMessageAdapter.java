/*
 * Shows the audio and video attachments of broadcast messages inside RecyclerView holders. It
 * keeps one MediaPlayer per message id for audio and one ExoPlayer per message id for video, so a
 * player and its position outlive view recycling. Binding either attaches an existing player to
 * the holder or queues creation of a new one on mediaHandler. Shared sets track which audio
 * players are prepared, which are playing, which videos were started and which URLs failed. While
 * audio plays, the progress and time views refresh themselves every 50 ms, and destroy stops and
 * releases the players.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.GlideUtil;

/**
 * Subclasses pick their own holder type, but it must extend BroadcastMessageViewHolder, because
 * every show method reads that holder's audio, video, image and progress views.
 */
public abstract class BroadcastMessageAdapter<VH extends BroadcastMessageViewHolder> extends RecyclerView.Adapter<VH> {

    static final String COMMENTS_UPDATED = "comments_updated";

    /**
     * Synchronized because downloadVideoThumbnail adds URLs on the calling thread and removes them
     * on an AsyncTask worker; a URL already in the set is not extracted a second time.
     */
    private Set<String> thumbnailsDownloading = Collections.synchronizedSet(new HashSet<>());

    /**
     * Keyed by broadcast message id, so a recycled holder bound again to the same message gets the
     * same player and playback position.
     */
    private Map<String, MediaPlayer> audioPlayers = new HashMap<>();
    Map<String, SimpleExoPlayer> videoPlayers = new HashMap<>();
    FullscreenListener fullscreenListener;

    /**
     * Filled only from OnPreparedListener; a player missing here has not finished prepareAsync,
     * and the seek listener and time helpers ignore it.
     */
    private Set<MediaPlayer> preparedAudioPlayers = new HashSet<>();
    /**
     * showBroadcastVideo shows the live video surface for players in this set, and the thumbnail
     * with a play icon for any other player.
     */
    Set<SimpleExoPlayer> videoHasPlayed = new HashSet<>();

    /**
     * failedUrls holds thumbnail URLs whose load failed; failedVideoUrls holds video URLs that
     * errored and is checked before creating a player, so a broken video is not retried on every
     * bind.
     */
    ArrayList<String> failedUrls = new ArrayList<>();
    ArrayList<String> failedVideoUrls = new ArrayList<>();

    protected Context context;
    /**
     * playPauseClicked starts a player only while this list is empty, so at most one recording
     * plays at a time; pausing, completion and errors remove entries.
     */
    ArrayList<MediaPlayer> audioPlayersCurrentlyPlaying = new ArrayList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter, and
     * player creation and the 50 ms refresh loops are queued there.
     */
    private Handler mediaHandler = new Handler();

    BroadcastMessageAdapter(Context context) {
        this.context = context;
    }

    /**
     * After this call the released players are unusable, so it belongs at the end of the adapter's
     * life.
     */
    public void destroy() {
        for (String key : audioPlayers.keySet()) {
            // stop throws IllegalStateException for a player that never finished preparing or is
            // in an error state, so the exception is swallowed and release still runs.
            try {
                audioPlayers.get(key).stop();
            } catch (IllegalStateException e) {
            }
            audioPlayers.get(key).release();
        }
        audioPlayers.clear();
        for (String key : videoPlayers.keySet()) {
            videoPlayers.get(key).stop();
            videoPlayers.get(key).release();
        }
    }

    /**
     * With no message or no recording URL nothing changes; otherwise the holder switches to the
     * audio layout with a spinner, and the play button appears only once this message's player is
     * prepared.
     */
    void showBroadcastAudio(TitanBroadcastMessage broadcastMessage, BroadcastMessageViewHolder holder) {
        if (broadcastMessage == null || broadcastMessage.getRecordingUrl() == null) return;
        Uri uri = Uri.parse(broadcastMessage.getRecordingUrl());
        holder.videoAttachmentView.setVisibility(View.GONE);
        holder.imageAttachmentView.setVisibility(View.GONE);
        holder.playImage.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.audioPlayer.setVisibility(View.VISIBLE);
        holder.audioSpinner.setVisibility(View.VISIBLE);
        holder.playPauseButton.setVisibility(View.GONE);
        holder.attachmentLayout.setVisibility(View.VISIBLE);
        holder.playPauseButton.setOnClickListener(v -> playPauseClicked(holder, broadcastMessage.getId()));
        MediaPlayer audioPlayer = audioPlayers.get(broadcastMessage.getId());
        if (audioPlayer != null) {
            // Replaced on every bind, so a player that is still preparing updates the holder it is
            // now bound to.
            audioPlayer.setOnPreparedListener(mp -> {
                preparedAudioPlayers.add(mp);
                holder.audioSpinner.setVisibility(View.GONE);
                holder.playPauseButton.setVisibility(View.VISIBLE);
                holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
            });
            // An unprepared player keeps the spinner, and the completion, seek and display updates
            // below are skipped for now.
            if (!preparedAudioPlayers.contains(audioPlayer)) return;
            holder.playPauseButton.setVisibility(View.VISIBLE);
            audioPlayer.setOnCompletionListener(mediaPlayer -> {
                mediaPlayer.pause();
                audioPlayersCurrentlyPlaying.remove(audioPlayer);
                // Posted to the main looper so the button change runs on the UI thread, whichever
                // looper delivered the completion callback.
                new Handler(Looper.getMainLooper()).post(() -> holder.playPauseButton.setBackgroundResource(R.drawable.recording_play));
            });
            holder.audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The refresh loop also sets progress from code, which fires this callback, so
                    // only user drags may seek.
                    if (!fromUser || !preparedAudioPlayers.contains(audioPlayer))
                        return;
                    // MediaPlayer reports -1 when the duration is unknown, and then seeking is
                    // skipped.
                    if (audioPlayer.getDuration() < 0) return;
                    // Progress is in milliseconds because the seek bar max is the duration; a
                    // player recorded as playing is started again after the seek.
                    audioPlayer.seekTo(progress);
                    if (audioPlayersCurrentlyPlaying.contains(audioPlayer))
                        audioPlayer.start();
                    holder.audioProgress.setMax(audioPlayer.getDuration());
                    holder.audioProgress.setProgress(progress);
                    updateCurrentTime(holder.currentTime, broadcastMessage.getId());
                    updateRemainingTime(holder.remainingTime, broadcastMessage.getId());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Brings a rebound view up to date with the player: if it is playing, the 50 ms
            // refresh loop restarts; if paused, the view shows a single snapshot of the position.
            if (audioPlayer.isPlaying()) {
                holder.audioSpinner.setVisibility(View.GONE);
                holder.playPauseButton.setBackgroundResource(R.drawable.recording_pause);
                updateAudioDisplay(holder.audioProgress, holder.currentTime, holder.remainingTime, broadcastMessage.getId());
            } else {
                holder.audioSpinner.setVisibility(View.GONE);
                holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
                updateCurrentTime(holder.currentTime, broadcastMessage.getId());
                updateRemainingTime(holder.remainingTime, broadcastMessage.getId());
                int pos = audioPlayer.getCurrentPosition();
                holder.audioProgress.setMax(audioPlayer.getDuration());
                holder.audioProgress.setProgress(pos);
            }

        } else {
            // The reset clears progress left from the message this recycled holder showed before.
            holder.audioProgress.setProgress(0);
            mediaHandler.post(() -> {
                try {
                    final MediaPlayer player = new MediaPlayer();
                    player.setDataSource(context, uri);
                    player.setOnPreparedListener(mp -> {
                        preparedAudioPlayers.add(mp);
                        holder.audioSpinner.setVisibility(View.GONE);
                        holder.playPauseButton.setVisibility(View.VISIBLE);
                        holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
                    });
                    player.setOnCompletionListener(mp -> {
                        mp.pause();
                        audioPlayersCurrentlyPlaying.remove(mp);
                        new Handler(Looper.getMainLooper()).post(() -> holder.playPauseButton.setBackgroundResource(R.drawable.recording_play));

                    });
                    player.setLooping(false);
                    player.prepareAsync();
                    // Stored before preparation completes, so playPauseClicked can already find it
                    // under this message id.
                    audioPlayers.put(broadcastMessage.getId(), player);
                    // These calls return at once: the prepared callback is queued on this same
                    // looper, which is busy running this runnable, so the player cannot be in
                    // preparedAudioPlayers yet.
                    updateCurrentTime(holder.currentTime, broadcastMessage.getId());
                    updateRemainingTime(holder.remainingTime, broadcastMessage.getId());
                    holder.audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                player.seekTo(progress);
                                if (audioPlayersCurrentlyPlaying.contains(player))
                                    player.start();
                                holder.audioProgress.setMax(player.getDuration());
                                holder.audioProgress.setProgress(progress);
                                updateCurrentTime(holder.currentTime, broadcastMessage.getId());
                                updateRemainingTime(holder.remainingTime, broadcastMessage.getId());
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    // every playback error is reported as handled
                    player.setOnErrorListener((mp, what, extra) -> {
                        // Removing the player frees the single playing slot, and returning true
                        // keeps MediaPlayer from also calling the completion listener.
                        audioPlayersCurrentlyPlaying.remove(mp);
                        new Handler(Looper.getMainLooper()).post(() -> holder.audioPlayer.setVisibility(View.GONE));
                        return true;
                    });
                } catch (Exception e) {
                    // Thrown by setDataSource or player setup; no player is stored, so the next
                    // bind tries again.
                    new Handler(Looper.getMainLooper()).post(() -> holder.audioPlayer.setVisibility(View.GONE));
                }
            });
        }
    }

    /**
     * A message whose player is null is never in videoHasPlayed, so the first bind always shows
     * the thumbnail and play icon.
     */
    void showBroadcastVideo(TitanBroadcastMessage broadcastMessage, BroadcastMessageViewHolder holder, TitanFile titanFile) {
        SimpleExoPlayer videoPlayer = videoPlayers.get(broadcastMessage.getId());
        holder.audioPlayer.setVisibility(View.GONE);
        if (!videoHasPlayed.contains(videoPlayer)) {
            holder.imageAttachmentView.setVisibility(View.VISIBLE);
            holder.playImage.setVisibility(View.VISIBLE);
            holder.videoAttachmentView.setVisibility(View.INVISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.imageAttachmentView.setVisibility(View.GONE);
            holder.playImage.setVisibility(View.GONE);
            holder.videoAttachmentView.setVisibility(View.VISIBLE);
        }
        setupFullScreenButton(holder, titanFile);
        setupVideoPlayButton(holder, titanFile, broadcastMessage);
        // A thumbnail URL that failed before clears the image instead of loading again; a
        // previewUrl loads through Glide, otherwise a frame is taken from the video itself.
        if (failedUrls.contains(titanFile.previewUrl) || failedUrls.contains(titanFile.url)) {
            holder.imageAttachmentView.setImageDrawable(null);
        } else {
            if (titanFile.previewUrl != null) {
                downloadThumbnail(titanFile.previewUrl, holder);
            } else {
                downloadVideoThumbnail(titanFile.url, holder);
            }
            holder.videoAttachmentView.setCustomErrorMessage(null);
        }
        // A known-bad video shows the error message at once, and no player is created.
        if (failedVideoUrls.contains(titanFile.url)) {
            onVideoError(holder, titanFile.url);
            return;
        }
        // Reusing the player keeps its position and state; otherwise a paused player is created in
        // advance so playback starts sooner when play is tapped.
        if (videoPlayer != null) {
            holder.videoAttachmentView.setPlayer(videoPlayer);
        } else {
            initializePlayer(holder, titanFile, broadcastMessage, false);
        }
    }

    /**
     * The map is checked again inside the runnable because a bind and the play button can both
     * queue creation for one message; the later run just attaches the first player.
     */
    private void initializePlayer(BroadcastMessageViewHolder holder, TitanFile titanFile, TitanBroadcastMessage broadcastMessage, boolean playWhenReady) {
        mediaHandler.post(() -> {
            SimpleExoPlayer existing = videoPlayers.get(broadcastMessage.getId());
            if (existing != null) {
                holder.videoAttachmentView.setPlayer(existing);
                // Only the play button passes true, so only a user start marks the player as
                // played.
                if (playWhenReady) {
                    existing.setPlayWhenReady(true);
                    videoHasPlayed.add(existing);
                }
                return;
            }
            DataSource.Factory factory = new DefaultDataSourceFactory(
                    context,
                    Util.getUserAgent(context, "TitanHst"));
            MediaItem m = new MediaItem.Builder().setUri(Uri.parse(titanFile.url)).build();
            MediaSource videoSource = new ProgressiveMediaSource.Factory(factory)
                    .createMediaSource(m);
            SimpleExoPlayer player = new SimpleExoPlayer.Builder(context)
                    .setTrackSelector(new DefaultTrackSelector(context))
                    .setLoadControl(new DefaultLoadControl())
                    .build();
            player.setPlayWhenReady(playWhenReady);
            player.setMediaSource(videoSource);
            player.prepare();
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Ready hides the spinner; a player created paused is not added to
                    // videoHasPlayed, so a rebind still shows its thumbnail.
                    if (state == Player.STATE_READY) {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.videoAttachmentView.showController();
                        if (playWhenReady) videoHasPlayed.add(player);
                    } else if (state == Player.STATE_ENDED) {
                        player.setPlayWhenReady(false);
                        player.seekTo(C.TIME_UNSET);
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    onVideoError(holder, titanFile.url);
                }
            });
            holder.videoAttachmentView.setPlayer(player);
            videoPlayers.put(broadcastMessage.getId(), player);
        });
    }

    /**
     * Collection.remove on values() drops the first entry mapped to this player, so the next bind
     * makes a new one only if the URL has not failed.
     */
    final void onVideoError(BroadcastMessageViewHolder holder, String url) {
        holder.progressBar.setVisibility(View.GONE);
        holder.videoAttachmentView.setCustomErrorMessage(context.getString(R.string.sorry_this_video_cannot_be_played));
        if (holder.videoAttachmentView.getPlayer() != null) {
            videoPlayers.values().remove(holder.videoAttachmentView.getPlayer());
            videoHasPlayed.remove(holder.videoAttachmentView.getPlayer());
            holder.videoAttachmentView.getPlayer().release();
        }
        holder.videoAttachmentView.setPlayer(null);
        // The guard keeps one entry per URL even when errors repeat.
        if (!failedVideoUrls.contains(url)) {
            failedVideoUrls.add(url);
        }
    }

    private void setupFullScreenButton(BroadcastMessageViewHolder holder, TitanFile titanFile) {
        // The player view layout must contain exo_fullscreen; otherwise findViewById returns null
        // and setting the listener throws.
        ImageView fullscreenButton = holder.videoAttachmentView.findViewById(R.id.exo_fullscreen);
        fullscreenButton.setOnClickListener((v) -> {
            // Inline playback pauses before the file goes to fullscreenListener, which must be set
            // before the first click.
            if (holder.videoAttachmentView.getPlayer() != null)
                holder.videoAttachmentView.getPlayer().setPlayWhenReady(false);
            fullscreenListener.fullscreenSelected(titanFile);
        });
    }

    public interface FullscreenListener {
        void fullscreenSelected(TitanFile titanFile);
    }

    /**
     * A null user yields false; the contains check depends on TitanOrgUnit equality between the
     * user's units and the broadcast's unit.
     */
    public boolean canOnlySendPresetsInOrgUnit(TitanBroadcastMessage broadcast, TitanUser titanUser) {
        if (titanUser == null)
            return false;
        java.util.List<swipe.android.titanHst.model.TitanOrgUnit> onlyPresetOrgUnitsIds = titanUser.orgUnitsWithSendOnlyPresetPermissions();
        return onlyPresetOrgUnitsIds.contains(broadcast.getOrgUnit());
    }

    private void setupVideoPlayButton(BroadcastMessageViewHolder holder, TitanFile titanFile, TitanBroadcastMessage broadcastMessage) {
        holder.playImage.setOnClickListener((v) -> {
            holder.playImage.setVisibility(View.GONE);
            holder.imageAttachmentView.setVisibility(View.GONE);
            holder.videoAttachmentView.setVisibility(View.VISIBLE);
            // The layout switches even for a failed video, so the error message set by
            // onVideoError becomes visible.
            if (failedVideoUrls.contains(titanFile.url)) return;
            SimpleExoPlayer player = videoPlayers.get(broadcastMessage.getId());
            if (player != null) {
                videoHasPlayed.add(player);
                player.setPlayWhenReady(true);
                // A player that is still buffering keeps the spinner until its ready callback
                // hides it.
                if (player.getPlaybackState() != Player.STATE_READY)
                    holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                videoPlayers.remove(broadcastMessage.getId());
                // The spinner stays up until the new player reaches ready or onVideoError hides
                // it.
                holder.progressBar.setVisibility(View.VISIBLE);
                initializePlayer(holder, titanFile, broadcastMessage, true);
            }
        });
    }

    /**
     * Pausing always works; starting works only when no other recording is in
     * audioPlayersCurrentlyPlaying, so a tap while another recording plays does nothing.
     */
    private void playPauseClicked(BroadcastMessageViewHolder holder, String id) {
        MediaPlayer mp = audioPlayers.get(id);
        if (mp == null) return;
        try {
            if (mp.isPlaying()) {
                audioPlayersCurrentlyPlaying.remove(mp);
                mp.pause();
                holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
            } else if (audioPlayersCurrentlyPlaying.size() == 0) {
                audioPlayersCurrentlyPlaying.add(mp);
                mp.start();
                holder.playPauseButton.setBackgroundResource(R.drawable.recording_pause);
                updateAudioDisplay(holder.audioProgress, holder.currentTime, holder.remainingTime, id);
            }
        } catch (IllegalStateException e) {
            // IllegalStateException means the player is not in a playable state, so the spinner
            // replaces the button.
            holder.playPauseButton.setVisibility(View.GONE);
            holder.audioSpinner.setVisibility(View.VISIBLE);
        }
    }

    private void updateAudioDisplay(ProgressBar progressBar, TextView currentTime, TextView remainingTime, String id) {
        updateProgressBar(progressBar, id);
        updateCurrentTime(currentTime, id);
        updateRemainingTime(remainingTime, id);
    }

    /**
     * While playing, it re-queues itself every 50 ms; the isPlaying check at the start of each
     * round ends the loop after pause or completion.
     */
    private void updateProgressBar(final ProgressBar progressBar, final String id) {
        MediaPlayer mp = audioPlayers.get(id);
        if (mp == null) return;
        try {
            if (mp.isPlaying()) {
                progressBar.post(() -> {
                    try {
                        progressBar.setMax(mp.getDuration());
                        progressBar.setProgress(mp.getCurrentPosition());
                        mediaHandler.postDelayed(() -> updateProgressBar(progressBar, id), 50);
                    } catch (IllegalStateException e) {
                        mediaHandler.postDelayed(() -> updateProgressBar(progressBar, id), 50);
                    }
                });
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Formats the position as mm:ss after dropping whole hours, for example 3,725,000 ms mod
     * 3,600,000 is 125,000, which gives minutes 2 and seconds 5, shown as 02 and 05.
     */
    final void updateCurrentTime(final TextView currentTimeTv, final String id) {
        MediaPlayer mp = audioPlayers.get(id);
        if (!preparedAudioPlayers.contains(mp)) return;
        if (mp == null) return;

        boolean isPlaying = mp.isPlaying();

        int ms = mp.getCurrentPosition();
        // An unknown duration of -1 leaves the text as it was.
        if (mp.getDuration() < 0) return;
        ms = ms % 3600000;
        int minutes = (int) ((ms) / 60000);
        int seconds = (int) (ms % 60000) / 1000;
        String minutesS = "" + minutes;
        String secondsS = "" + seconds;
        if (minutes < 10)
            minutesS = "0" + minutesS;
        if (seconds < 10)
            secondsS = "0" + secondsS;

        final String currentTime = context.getString(R.string.digital_time, minutesS, secondsS);
        currentTimeTv.post(() -> {
            currentTimeTv.setText(currentTime);

            if (isPlaying) {
                // isPlaying was read before posting, so the loop stops on the first round after
                // playback pauses.
                mediaHandler.postDelayed(() -> updateCurrentTime(currentTimeTv, id), 50);
            }
        });
    }

    /**
     * For example, a duration of 200,000 ms at position 65,500 leaves 134,500 ms, which gives 2
     * minutes and 14 seconds (integer division floors the seconds), shown as 02 and 14.
     */
    final void updateRemainingTime(final TextView remainingTimeTv, final String id) {
        MediaPlayer mp = audioPlayers.get(id);
        if (!preparedAudioPlayers.contains(mp)) return;
        if (mp == null) return;
        boolean isPlaying = mp.isPlaying();

        int totalTime = mp.getDuration();
        // A zero or unknown duration would give a meaningless remainder, so the text is left as it
        // was.
        if (totalTime <= 0) return;

        int timeLeft = (totalTime - mp.getCurrentPosition());
        timeLeft = timeLeft % 3600000;
        int minutes = (int) ((timeLeft) / 60000);
        int seconds = (int) (timeLeft % 60000) / 1000;
        String minutesS = "" + minutes;
        String secondsS = "" + seconds;
        if (minutes < 10)
            minutesS = "0" + minutesS;
        if (seconds < 10)
            secondsS = "0" + secondsS;

        final String remainingTime = context.getString(R.string.digital_time_remaining, minutesS, secondsS);
        remainingTimeTv.post(() -> {
            remainingTimeTv.setText(remainingTime);

            if (isPlaying) {
                mediaHandler.postDelayed(() -> updateRemainingTime(remainingTimeTv, id), 50);
            }
        });
    }

    /**
     * The frame is taken on an AsyncTask pool thread with an empty header map, and the bitmap is
     * posted to the main looper for the holder.
     */
    void downloadVideoThumbnail(String url, BroadcastMessageViewHolder holder) {
        if (thumbnailsDownloading.contains(url)) return;
        thumbnailsDownloading.add(url);
        AsyncTask.execute(() -> {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {

                mediaMetadataRetriever.setDataSource(url, new HashMap<String, String>());
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
                // Only the success path removes the URL from the set; after a failure it stays
                // there, so later binds skip the extraction.
                thumbnailsDownloading.remove(url);
                new Handler(Looper.getMainLooper()).post(() -> {
                    holder.imageAttachmentView.setImageBitmap(bitmap);
                    holder.progressBar.setVisibility(View.GONE);
                });
            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(() -> {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.imageAttachmentView.setVisibility(View.GONE);
                });
            } finally {
                try {
                    // Runs on both paths to free the retriever; a failure here is only logged.
                    mediaMetadataRetriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void downloadThumbnail(String url, BroadcastMessageViewHolder holder) {
        RequestOptions placeHolderRequestOptions = new RequestOptions().fitCenter();
        // The first callback also records the URL in failedUrls, so later binds clear the image
        // instead of loading again; the second only hides the spinner.
        GlideUtil.With(context, holder.imageAttachmentView, url, placeHolderRequestOptions, () -> {
            holder.progressBar.setVisibility(View.GONE);
            failedUrls.add(url);
        }, () -> holder.progressBar.setVisibility(View.GONE));
        holder.imageAttachmentView.setContentDescription(context.getResources().getString(R.string.broadcast_image));
    }
}
