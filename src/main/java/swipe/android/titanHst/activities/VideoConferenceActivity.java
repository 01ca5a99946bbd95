/*
 * Runs a one-screen video call in a Twilio Video room. onCreate reads the user, conversation,
 * session URL, access token and optional track names from intent extras. It builds local camera
 * and microphone tracks and connects with them. Room callbacks attach a participant listener to
 * each remote participant. That listener's track events feed participantAdded and
 * updateParticipantDisplay, which keep the horizontal participant list and the large video view in
 * step. Picking someone in the list comes back through selectedParticipant, which renders that
 * person's first video track while the local preview stays on top.
 */
package swipe.android.titanHst.activities;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.twilio.video.AudioTrackPublication;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.Participant;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoRenderer;
import com.twilio.video.VideoTrackPublication;
import com.twilio.video.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.webrtc.RendererCommon;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.adapters.VideoConferenceParticipantsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.model.TitanVideoParticipant;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.userchat.UserChatConversation;
import swipe.android.titanHst.model.userchat.UserChatConversationContext;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LoadingView;
import swipe.android.titanHst.views.LoadingViewHolder;

/**
 * The activity is the participant adapter's listener, so list selections arrive in
 * selectedParticipant; it also exposes the loading overlay and the current user through the
 * LoadingViewHolder and UserActivity interfaces.
 */
public class VideoConferenceActivity extends AppCompatActivity implements LoadingViewHolder, UserActivity, View.OnClickListener, VideoConferenceParticipantsAdapter.VideoConferenceParticipantsAdapterListener {

    /**
     * Intent extra keys; onCreate reads all six with getSerializableExtra and casts them, so
     * callers must store a TitanUser, a UserChatConversation and four Strings under these keys.
     */
    public static final String USER_ARGUMENT = "USER";
    public static final String CONVERSATION_ARGUMENT = "CONVERSATION";
    public static final String CHAT_SESSION_URL_ARGUMENT = "CHAT_SESSION_URL";
    public static final String TOKEN_ARGUMENT = "TOKEN";
    public static final String AUDIO_TRACK_NAME_ARGUMENT = "AUDIO_TRACK_NAME";
    public static final String VIDEO_TRACK_NAME_ARGUMENT = "VIDEO_TRACK_NAME";
    public static String TAG = "VdCnfrncActivity";
    private static VideoConferenceActivity instance;
    /**
     * Starts from the system microphone mute flag; toggleMute writes it both to AudioManager and
     * to the local audio track.
     */
    public boolean isMuted = false;
    /**
     * True while the local camera track is disabled, either by the user's toggle or while the
     * activity is paused; refreshUI reads it to choose the icon and overlay.
     */
    public boolean isVideoHidden = false;
    /**
     * Assigned from Video.connect, which returns before the connection completes, so its
     * participant list is empty until onConnected.
     */
    public Room room;
    public ImageView audio_disabled;
    public ImageView audio_disabled_me;
    public ImageView toggleCameraIcon;
    public ImageView muteIcon;
    public ImageView hideVideoIcon;
    public ImageView endCallIcon;
    public TextView eventNameText;
    public TextView waitingForOthersText;
    private LoadingView loadingView;
    private TitanUser user;
    private UserChatConversation conversation;
    private String chatSessionUrl;
    private String audioTrackName;
    private String videoTrackName;
    private String accessToken;
    private RecyclerView recyclerView;
    private VideoConferenceParticipantsAdapter participantsListAdapter;
    private LocalVideoTrack localVideoTrack;
    private LocalAudioTrack localAudioTrack;
    private CameraCapturer cameraCapturer;

    private VideoView videoViewMe;
    private VideoView videoViewMain;

    private RelativeLayout videoDisabled;
    private RelativeLayout videoDisabledMe;
    /**
     * Participant shown in the large view; updateParticipantDisplay matches it by SID,
     * participantRemoved by reference.
     */
    private Participant selectedParticipant;
    /**
     * Publication whose track currently draws into videoViewMain; kept so its renderer can be
     * removed before another track is attached to the same view.
     */
    private VideoTrackPublication mainVideoTrackPublication;

    // Audio source
    private AudioManager audioManager;

    private ProgressBar progressBar;

    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Non-null only while the admin end-call dialog is on screen; its dismiss listener clears it.
     */
    private AlertView endCallPrompt = null;

    /**
     * Holds isVideoHidden as it was at pause time, so onResume can restore the user's choice
     * instead of leaving video forced off.
     */
    private boolean originalVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed so no saved view state is restored; the screen is always rebuilt from the
        // intent extras.
        super.onCreate(null);
        setContentView(R.layout.activity_video_conference);
        // Keeps the display awake for the length of the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //
        // Initialize fields.
        //

        findViewById(R.id.end_call).setOnClickListener(this);

        user = (TitanUser) getIntent().getSerializableExtra(USER_ARGUMENT);
        conversation = (UserChatConversation) getIntent().getSerializableExtra(CONVERSATION_ARGUMENT);
        chatSessionUrl = (String) getIntent().getSerializableExtra(CHAT_SESSION_URL_ARGUMENT);
        accessToken = (String) getIntent().getSerializableExtra(TOKEN_ARGUMENT);
        audioTrackName = (String) getIntent().getSerializableExtra(AUDIO_TRACK_NAME_ARGUMENT);
        videoTrackName = (String) getIntent().getSerializableExtra(VIDEO_TRACK_NAME_ARGUMENT);

        // The adapter gets this activity as its listener, which is how list selections reach
        // selectedParticipant.
        participantsListAdapter = new VideoConferenceParticipantsAdapter(this, TitanApplication.getContext());
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setAdapter(participantsListAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(1);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);

        toggleCameraIcon = findViewById(R.id.toggle_camera);
        toggleCameraIcon.setOnClickListener(this);

        muteIcon = findViewById(R.id.toggle_microphone);
        muteIcon.setOnClickListener(this);

        hideVideoIcon = findViewById(R.id.toggle_video);
        hideVideoIcon.setOnClickListener(this);

        endCallIcon = findViewById(R.id.end_call);
        endCallIcon.setOnClickListener(this);

        videoDisabled = findViewById(R.id.video_disabled);
        videoDisabledMe = findViewById(R.id.video_disabled_me);

        audio_disabled = findViewById(R.id.audio_disabled);
        audio_disabled_me = findViewById(R.id.audio_disabled_me);

        loadingView = findViewById(R.id.loading_view);

        videoViewMe = findViewById(R.id.video_view_me);
        videoViewMain = findViewById(R.id.video_view_main);

        eventNameText = findViewById(R.id.event_name_text);

        waitingForOthersText = findViewById(R.id.waiting_for_others_text);
        // Appends an ellipsis to the localized waiting text.
        waitingForOthersText.setText(getText(R.string.waiting_for_others_to_join) + "...");

        // Set the audio manager driver.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // While this activity is in front, the hardware volume keys adjust the voice call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Seeding from the system flag means a microphone already muted on the device shows as
        // muted, and setupMedia_Me then creates the audio track disabled.
        isMuted = audioManager.isMicrophoneMute();

        // Routes call audio to the loudspeaker rather than the earpiece.
        audioManager.setSpeakerphoneOn(true);

        // The call goes on whatever the result; a resolvable problem shows a dialog, any other
        // only logs.
        checkPlayServices();

        instance = this;

        hideActionBar();

        // Order matters: refreshUI draws the icons from isMuted, and setupMedia_Me must run before
        // connectToRoom, which puts localVideoTrack and localAudioTrack into the connect options.
        refreshUI();
        setupMedia_Me();
        connectToRoom();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onResume() {
        // onResume also runs right after onCreate; originalVideo is still false then, so the
        // camera track stays enabled.
        super.onResume();
        hideActionBar();
        appStateToggleVideo(true);
    }

    @Override
    protected void onPause() {
        // Disables the local camera while the activity is in the background and records the
        // activity time.
        super.onPause();
        appStateToggleVideo(false);
        TitanUtils.saveLastActivityTime(this);
    }

    private void hideActionBar() {
        if (getSupportActionBar()!=null)
            getSupportActionBar().hide();
    }

    /**
     * Syncs the own-preview overlays and the mute and video button icons from isMuted and
     * isVideoHidden; call it after either flag changes.
     */
    public void refreshUI(){

        if(isMuted){
            audio_disabled_me.setVisibility(View.VISIBLE);
            muteIcon.setImageDrawable(getResources().getDrawable(R.drawable.mic_video_disabled));

        }else {
            audio_disabled_me.setVisibility(View.GONE);
            muteIcon.setImageDrawable(getResources().getDrawable(R.drawable.mic_video_enabled));

        }

        if(isVideoHidden){
            videoDisabledMe.setVisibility(View.VISIBLE);
            hideVideoIcon.setImageDrawable(getResources().getDrawable(R.drawable.video_disabled));
        }else{
            videoDisabledMe.setVisibility(View.GONE);
            hideVideoIcon.setImageDrawable(getResources().getDrawable(R.drawable.video_enabled));
        }
    }

    /**
     * Shows a one-off message such as "Name joined." in the event label, then after 2000 ms runs
     * displayParticipantName on the main looper to put the selected participant's name back.
     */
    private void displayEvent(String eventName) {

        if(TitanApplication.getContext()==null)
            return;

        if(eventNameText==null)
            return;

        eventNameText.setText(eventName);

        // Nothing cancels an earlier posted reset, so two events within two seconds each schedule
        // their own restore.
        new Handler(Looper.getMainLooper()).postDelayed(this::displayParticipantName, 2000);
    }

    /**
     * Sets the label to the selected participant's name through TitanVideoParticipant, or to empty
     * when none is selected.
     */
    private void displayParticipantName() {

        if(TitanApplication.getContext()==null)
            return;

        if(eventNameText==null)
            return;

        if(waitingForOthersText==null)
            return;

        if(selectedParticipant!=null){
            TitanVideoParticipant titanVideoParticipant = new TitanVideoParticipant(selectedParticipant);
            eventNameText.setText(titanVideoParticipant.name);
        }else
            eventNameText.setText("");

        // Reads room, so this may only run after connectToRoom has assigned it; the waiting text
        // shows only while the room lists no remote participants.
        if(room.getRemoteParticipants().size()>0) waitingForOthersText.setVisibility(View.GONE);
        else waitingForOthersText.setVisibility(View.VISIBLE);
    }

    //
    // Local media
    //

    private void setupMedia_Me() {

        // Builds the local preview tracks; with no application context it returns before any track
        // is created.
        if(TitanApplication.getContext()==null)
            return;

        // Any earlier track or capturer is released first so a repeat call does not leave the old
        // camera running; in the shown flow it runs once, from onCreate, when all three are still
        // null.
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }

        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }

        if (cameraCapturer != null) {
            cameraCapturer.stopCapture();
            cameraCapturer = null;
        }

        // The front camera is the starting source; the toggle_camera button switches it.
        cameraCapturer = new CameraCapturer(TitanApplication.getContext(), CameraCapturer.CameraSource.FRONT_CAMERA);

        // A named track is made only when a non-empty name came in the intent; the true argument
        // creates the track enabled.
        if(StringUtils.isNotEmpty(videoTrackName))
            localVideoTrack = LocalVideoTrack.create(TitanApplication.getContext(), true, cameraCapturer, videoTrackName);
        else
            localVideoTrack = LocalVideoTrack.create(TitanApplication.getContext(), true, cameraCapturer);

        if(StringUtils.isNotEmpty(audioTrackName))
            localAudioTrack = LocalAudioTrack.create(TitanApplication.getContext(), true, audioTrackName);
        else
            localAudioTrack = LocalAudioTrack.create(TitanApplication.getContext(), true);

        // Applies the starting mute state, so a microphone muted at launch publishes a disabled
        // audio track.
        if(localAudioTrack!=null)
            localAudioTrack.enable(!isMuted);

        // The preview starts unmirrored; onClick changes mirroring when the camera is switched.
        videoViewMe.setMirror(false);

        localVideoTrack.addRenderer(videoViewMe);

        // Aspect-fit scaling shows the whole frame, letterboxed if needed, rather than cropping
        // it.
        videoViewMe.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    //
    // Remote participant media
    //

    private void displayParticipant(Participant participant) {
        // With a null participant the large view is cleared: its renderer is detached, it is
        // hidden and both remote status badges are hidden; selectedParticipant itself is left for
        // the caller to reset.
        if (TitanApplication.getContext() == null)
            return;

        if (participant == null) {
            if (mainVideoTrackPublication != null && mainVideoTrackPublication.getVideoTrack() != null) {
                mainVideoTrackPublication.getVideoTrack().removeRenderer(videoViewMain);
            }

            mainVideoTrackPublication = null;
            videoViewMain.setVisibility(View.GONE);

            audio_disabled.setVisibility(View.INVISIBLE);
            videoDisabled.setVisibility(View.INVISIBLE);

            return;
        }

        // The selection is stored even when the participant has no video track yet; the large view
        // then keeps what it showed before and the badges are not updated.
        selectedParticipant = participant;

        // Only the first published video track of a participant is ever shown.
        VideoTrackPublication videoTrackPublication = null;
        if (selectedParticipant.getVideoTracks().size()>0)
            videoTrackPublication = selectedParticipant.getVideoTracks().get(0);

        if (videoTrackPublication!=null) {

            // The previous track's renderer is removed first, otherwise two tracks would draw into
            // videoViewMain.
            if (mainVideoTrackPublication != null && mainVideoTrackPublication.getVideoTrack() != null) {
                mainVideoTrackPublication.getVideoTrack().removeRenderer(videoViewMain);
            }

            mainVideoTrackPublication = videoTrackPublication;
            videoViewMain.setVisibility(View.VISIBLE);

            videoViewMain.setMirror(false);
            videoTrackPublication.getVideoTrack().addRenderer(videoViewMain);

            videoViewMain.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

            // Showing videoViewMain can cover the own preview, so the preview is raised again and
            // its parent relaid out for the new stacking to take effect.
            videoViewMe.bringToFront();
            videoViewMe.getParent().requestLayout();

            displayParticipantName();

            // Each badge is visible when no track of that kind is enabled, per the two helpers
            // below.
            audio_disabled.setVisibility(isParticipantsAudioEnabled(selectedParticipant) ? View.GONE : View.VISIBLE);
            videoDisabled.setVisibility(isParticipantsVideoEnabled(selectedParticipant) ? View.GONE : View.VISIBLE);
        }
    }

    private void updateParticipantDisplay(RemoteParticipant participant) {
        // Refreshes the participant's row in the list whether or not it is the selected one.
        if (participantsListAdapter != null)
            participantsListAdapter.updateParticipant(participant);

        // Matching by SID catches the selected person even when the event carries a different
        // object; the stored reference is then replaced with the event's one.
        if ((selectedParticipant != null) && (selectedParticipant.getSid().equals(participant.getSid()))) {

            selectedParticipant = participant;

            // Only the badges are refreshed here; the large view's track is not reattached.
            audio_disabled.setVisibility(isParticipantsAudioEnabled(participant) ? View.GONE : View.VISIBLE);
            videoDisabled.setVisibility(isParticipantsVideoEnabled(selectedParticipant) ? View.GONE : View.VISIBLE);
        }
    }

    // True if any of the participant's audio tracks is enabled
    private boolean isParticipantsAudioEnabled(Participant participant){
        // Returns false for a participant with no audio publications or whose publications have no
        // subscribed track yet.
        for(AudioTrackPublication audioTrackPublication : participant.getAudioTracks()){
            if(audioTrackPublication.getAudioTrack()!=null && audioTrackPublication.getAudioTrack().isEnabled())
                return true;
        }
        return false;
    }

    // True if any of the participant's video tracks is enabled
    private boolean isParticipantsVideoEnabled(Participant participant){
        // Same rule as the audio check: a publication without a subscribed track counts as
        // disabled.
        for(VideoTrackPublication videoTrackPublication : participant.getVideoTracks()){
            if(videoTrackPublication.getVideoTrack()!=null && videoTrackPublication.getVideoTrack().isEnabled())
                return true;
        }
        return false;
    }

    //
    // Participant
    //

    public void participantRemoved(Participant participant) {
        // Does nothing before the room or adapter exists.
        if(room==null || participantsListAdapter==null)
            return;

        // No remote participants left in the room
        if(room.getRemoteParticipants().size()==0) {

            // With nobody left the waiting text returns and the large view is cleared.
            waitingForOthersText.setVisibility(View.VISIBLE);
            displayParticipant(null);
        }


        // Tell renders to release videos
        for (VideoTrackPublication videoTrackPublication : participant.getVideoTracks()) {

            // Skip publications without a track
            if(videoTrackPublication.getVideoTrack()==null)
                continue;
            // Every renderer is detached from each of the leaving participant's video tracks, not
            // just videoViewMain.
            for (VideoRenderer renderer : videoTrackPublication.getVideoTrack().getRenderers())
                videoTrackPublication.getVideoTrack().removeRenderer(renderer);
        }

        // If the selected participant is the removed participant then we must change the selected participant
        if (participant == selectedParticipant) {
            displayParticipant(null);
            selectedParticipant = null;

            // If there is another selectable participant then change to that
            if (room.getRemoteParticipants().size()>0)
                participantsListAdapter.setSelectedParticipant(room.getRemoteParticipants().get(0));
        }

        // The row is removed last, after the selection has moved off it.
        participantsListAdapter.removeParticipant(participant);
    }

    public void participantAdded(RemoteParticipant participant) {
        // Runs once per subscribed video track, so a participant publishing two video tracks is
        // passed to the adapter twice.
        if(participantsListAdapter==null)
            return;

        // A count of exactly 1 means this is the first remote participant with video, so the
        // waiting text is hidden.
        if(room.getRemoteParticipants().size()==1)
            waitingForOthersText.setVisibility(View.GONE);

        participantsListAdapter.addParticipant(participant);

        // if selectedParticipant hasn't been set yet then set to first person entering call
        if (selectedParticipant == null) {
            participantsListAdapter.setSelectedParticipant(participant);
        }
    }

    //
    // UI Button Functions
    //

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.toggle_camera:
                if (videoViewMe == null || cameraCapturer == null) {
                    return;
                }
                // The source is read before switching, so mirroring follows the new camera: front
                // to back gives setMirror(false), back to front gives setMirror(true).
                CameraCapturer.CameraSource cameraSource = cameraCapturer.getCameraSource();
                cameraCapturer.switchCamera();
                videoViewMe.setMirror(cameraSource == CameraCapturer.CameraSource.BACK_CAMERA);
                break;

            case R.id.toggle_microphone:
                toggleMute();
                break;

            case R.id.toggle_video:
                 toggleVideo();
                break;

            case R.id.end_call:
                hangUpClicked();
                break;
        }
    }

    public void hangUpClicked() {
        // Only a conversation admin in the TMED context is offered a choice; everyone else leaves
        // at once, and the room is disconnected in onDestroy.
        if (conversation.conversationContext == UserChatConversationContext.TMED &&
                conversation.userIsConversationAdmin) {
            AlertView.AlertViewAction leaveCallAction = new AlertView.AlertViewAction(getString(R.string.leave_call), this::finish);
            AlertView.AlertViewAction endCallAction = new AlertView.AlertViewAction(
                    getString(R.string.end_call_for_all),
                    this::endCallForAll,
                    AlertView.AlertViewActionColor.RED);

            // Title and message are null, so the dialog shows only the two stacked buttons.
            endCallPrompt = new AlertView(this, AlertView.AlertViewType.INFO, null, null, leaveCallAction, endCallAction, AlertView.AlertViewOrientation.VERTICAL);
            endCallPrompt.setOnDismissListener(dialogInterface -> {
                endCallPrompt = null;
            });
            endCallPrompt.show();
        } else {
            this.finish();
        }
    }

    private void endCallForAll() {
        // The activity finishes once the request answers, whether isSuccess is true or false.
        ApiCache.userChatApi().endCallForAll(chatSessionUrl, conversation.id, (isSuccess, response) -> {
            this.finish();
        });
    }

    public void toggleMute() {
        if (localAudioTrack == null || audioManager == null) {
            return;
        }
        // Flips the state and writes it to both the device microphone and the published track, so
        // the remote side and the device agree; onDestroy unmutes the device again.
        isMuted = !isMuted;
        audioManager.setMicrophoneMute(isMuted);
        localAudioTrack.enable(!isMuted);
        refreshUI();
    }

    public void toggleVideo() {
        if (localVideoTrack == null) {
            return;
        }
        // Flips the camera state; the track stays published and is only enabled or disabled.
        isVideoHidden = !isVideoHidden;
        localVideoTrack.enable(!isVideoHidden);
         refreshUI();
    }

    /**
     * Pausing saves the user's choice and forces video off; resuming restores it. Example: video
     * visible (false), pause saves false and sets true, resume restores false and the camera comes
     * back; video hidden (true), pause saves true, resume keeps it hidden.
     */
    public void appStateToggleVideo(boolean isOn) {
        if (localVideoTrack == null) {
            return;
        }
        if (isOn)   isVideoHidden = originalVideo;
        else {
            originalVideo = isVideoHidden;
            isVideoHidden = true;
        }
        localVideoTrack.enable(!isVideoHidden);
         refreshUI();
    }

    @Override
    public void onBackPressed() {
        // The back button goes through the same leave flow as the end-call button, including the
        // admin prompt.
        hangUpClicked();
    }

    // Activity Methods
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnects only if the room is not already disconnected; when this activity ends the
        // call, the disconnect happens here rather than in hangUpClicked.
        if (null != room && room.getState() != Room.State.DISCONNECTED) {
            room.disconnect();
        }

        // Tracks are released so the camera and microphone are freed; the capturer reference is
        // just dropped.
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }

        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
        cameraCapturer = null;

        videoViewMe = null;

        videoViewMain = null;

        // toggleMute changes a device-wide setting through AudioManager, so it is reset here to
        // keep the microphone from staying muted after the call.
        if (audioManager != null)
            audioManager.setMicrophoneMute(false);
    }

    //
    // AlertView
    //

    public void showError(String error, AlertView.AlertActionListener dismissListener) {
        // The listener may be null, as onConnectFailure passes; the OK button then only closes the
        // dialog.
        if (TitanApplication.getContext()==null)
            return;

        AlertView.AlertViewAction dismissViewAction = new AlertView.AlertViewAction(getString(R.string.ok), dismissListener);
        new AlertView(
                this,
                AlertView.AlertViewType.ERROR,
                getString(R.string.error),
                error,
                dismissViewAction
        ).show();
    }


    //
    // Twilio Methods
    //

    private void connectToRoom() {
        // Each list is an anonymous ArrayList subclass holding the single local track.
        List<LocalVideoTrack> localVideoTracks = new ArrayList<LocalVideoTrack>() {{
            add(localVideoTrack);
        }};

        List<LocalAudioTrack> audioTracks = new ArrayList<LocalAudioTrack>() {{
            add(localAudioTrack);
        }};

        // Only the access token and the two track lists are set on the options; no room name is
        // given here.
        ConnectOptions connectOptions = new ConnectOptions.Builder(accessToken)
                .audioTracks(audioTracks)
                .videoTracks(localVideoTracks)
                .build();
        // Connection results and later room events arrive through roomListener.
        room = Video.connect(TitanApplication.getContext(), connectOptions, roomListener());
    }

    public boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(TitanApplication.getContext());
        // Any result other than SUCCESS returns false, with a dialog for errors the user can
        // resolve and a log line otherwise.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "This device is not supported.");

            }
            return false;
        }
        return true;
    }

    //
    // LoadingViewHolder
    //

    @Override
    public void dimView() {
        loadingView.dim();
    }

    @Override
    public void showLoadingView() {
        loadingView.show();
    }

    @Override
    public void hideLoadingView() {
        loadingView.hide();
    }

    //
    // UserActivity
    //

    @Override
    public TitanUser getCurrentUser() {
        return user;
    }

    //
    // Twilio Room Listener
    //

    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                // Refreshes the label and the waiting text, then attaches the media listener to
                // participants already in the room; those joining later get it in
                // onParticipantConnected.
                displayParticipantName();

                participant_loop:
                for (RemoteParticipant participant : room.getRemoteParticipants()) {
                    try {
                        participant.setListener(mediaListener());
                    } catch (Exception e) {
                        // The labeled break leaves the whole loop, so participants after one that
                        // throws get no listener.
                        break participant_loop;
                    }
                }
            }

            @Override
            public void onReconnecting(@NonNull Room room, @NonNull TwilioException twilioException) {
                Log.d(TAG, "onReconnecting: Reconnecting to room.");
            }

            @Override
            public void onReconnected(@NonNull Room room) {
                Log.d(TAG, "onReconnected: Reconnected to room.");

            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // The error dialog is shown but the activity stays open.
                showError(getString(R.string.video_connection_error), null);
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                // Any disconnect, whether from the server, a network loss, or onDestroy, finishes
                // the activity.
                VideoConferenceActivity.this.finish();
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
                // Attaching the listener here is what lets this participant's track events reach
                // participantAdded and updateParticipantDisplay.
                TitanVideoParticipant titanVideoParticipant = new TitanVideoParticipant(remoteParticipant);
                remoteParticipant.setListener(mediaListener());
                displayEvent(titanVideoParticipant.name + " " + TitanApplication.getContext().getString(R.string.joined) + ".");
            }

            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
                // Exceptions are caught and printed so a failure while handling a departure does
                // not crash the call screen.
                try{
                    TitanVideoParticipant titanVideoParticipant = new TitanVideoParticipant(remoteParticipant);
                    displayEvent(titanVideoParticipant.name + " " + TitanApplication.getContext().getString(R.string.left) + ".");
                    participantRemoved(remoteParticipant);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onRecordingStarted(@NonNull Room room) {

            }

            @Override
            public void onRecordingStopped(@NonNull Room room) {

            }
        };
    }

    private RemoteParticipant.Listener mediaListener() {
        // Only subscriptions and enable or disable changes are handled; a video subscription adds
        // the participant to the list, other handled events refresh the row and badges.
        return new RemoteParticipant.Listener() {

            @Override
            public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
                updateParticipantDisplay(remoteParticipant);
            }

            @Override
            public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException e) {

            }

            @Override
            public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
                updateParticipantDisplay(remoteParticipant);
            }

            @Override
            public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

            }

            @Override
            public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

            }

            @Override
            public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException e) {

            }

            @Override
            public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

            }

            @Override
            public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                // Joining the list is driven by video, so a participant who publishes audio only
                // never gets a row.
                participantAdded(remoteParticipant);
            }

            @Override
            public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException e) {
                updateParticipantDisplay(remoteParticipant);
            }

            @Override
            public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

            }

            @Override
            public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                updateParticipantDisplay(remoteParticipant);
            }

            @Override
            public void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
                updateParticipantDisplay(remoteParticipant);

            }

            @Override
            public void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
                updateParticipantDisplay(remoteParticipant);

            }

            @Override
            public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                updateParticipantDisplay(remoteParticipant);

            }

            @Override
            public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                updateParticipantDisplay(remoteParticipant);

            }
        };
    }

    @Override
    public void selectedParticipant(Participant participant) {
        // Called when a participant is chosen in the list; it renders that participant in the
        // large view.
        displayParticipant(participant);
    }
}
