/*
 * Runs one medical consultation as a video call and keeps it in step with the server. A timer
 * polls the request every five seconds through the coordinator or the alerts store, and
 * medicalRequestUpdated reacts to each result: it ends the screen when the request is no longer
 * active, decides on the first result whether to connect or start on hold, and starts the call
 * once a waiting sender's request gets an assigned user. Connecting follows retrieveVideoToken,
 * then handleConnectionFlow or connectIfPossible, then startVideoCall for a token, then
 * setupMedia_Me and connectToRoom. From there the room and participant listeners feed the
 * participants adapter, whose selection decides the video shown in the main view. Placing the room
 * on hold releases local tracks and disconnects, and resuming runs the same setup again.
 */
package swipe.android.titanHst.fragments.tmed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.webrtc.RendererCommon;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.UserActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.VideoConferenceParticipantsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.TMedCoreApi;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.data.MedicalAlertsStore;
import swipe.android.titanHst.data.MedicalRequestCoordinator;
import swipe.android.titanHst.fragments.LocationAwareFragment;
import swipe.android.titanHst.fragments.ProviderListFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.TitanVideoParticipant;
import swipe.android.titanHst.model.tmed.MedicalRequestStatusType;
import swipe.android.titanHst.model.tmed.TitanMedicalProvider;
import swipe.android.titanHst.model.tmed.TitanMedicalRequest;
import swipe.android.titanHst.utils.TitanBadgeDrawable;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewActionColor;
import swipe.android.titanHst.views.CustomActionBanner;
import swipe.android.titanHst.views.LoadingView;
import swipe.android.titanHst.views.LoadingViewHolder;

/**
 * Screen for a live consultation, built by one of two factories. With a coordinator it shows the
 * waiting-room text for the person who made the request. With an alerts store and a request
 * checker it shows "Waiting for patient". Besides the call controls, it receives
 * participant-selection callbacks from the list adapter, provider picks from ProviderListFragment
 * and push notifications that trigger an early refresh.
 */
public class MedicalRequestVideoConferenceFragment extends BaseFragment implements LoadingViewHolder, UserActivity, LocationAwareFragment, View.OnClickListener, VideoConferenceParticipantsAdapter.VideoConferenceParticipantsAdapterListener, NotificationReceiverFragment, ProviderListFragment.ProviderListListener {

    public static String TAG = "MedicalRequestVideoConferenceFragment";

    /**
     * Set only from the startVideoCall response. While it is non-null, connectIfPossible skips the
     * server call and connects with it directly. Nothing here clears it, so a resume after hold
     * reuses the same token.
     */
    private String accessToken;
    /**
     * Server-supplied track names. When they are non-empty, setupMedia_Me creates the local tracks
     * under these names; otherwise the SDK's default names are used.
     */
    private String audioTrackName;
    private String videoTrackName;

    // video and audio tracks
    private LocalAudioTrack localAudioTrack;
    /**
     * Both local tracks are built by setupMedia_Me and released on hold, in onDestroy and before
     * being rebuilt. Each stays null when the matching permission is missing.
     */
    private LocalVideoTrack localVideoTrack;

    /**
     * Front camera capturer feeding localVideoTrack; the toggle_camera button switches its source,
     * and hold stops it.
     */
    private CameraCapturer cameraCapturer;
    private RecyclerView recyclerView;
    private VideoConferenceParticipantsAdapter participantsListAdapter;

    /**
     * Starts from the system microphone-mute state read in onCreateView. It is forced to true when
     * the microphone permission is missing and drives both the track's enabled flag and the icons
     * in refreshUI.
     */
    public boolean isMuted = false;
    public boolean isVideoHidden = false;

    private TitanMedicalRequest medicalRequest;
    /**
     * Used only to open the read-only chat screen for the provider-side flow.
     */
    private ActiveMedicalRequestChecker medicalRequestChecker;
    private MedicalAlertsStore medicalRequestStore;
    /**
     * The first factory sets only the coordinator and the second only the store, so
     * refreshMedicalRequest reaches exactly one of them in practice.
     */
    private MedicalRequestCoordinator medicalRequestCoordinator;

    private AudioManager audioManager;

    // Current video track
    private VideoTrackPublication mainVideoTrackPublication;

    private CustomActionBanner permissionView;
    /**
     * Told through medicalRequestEnded once a poll finds the request inactive.
     */
    private MedicalRequestEndListener endListener;

    public ImageView muteIcon;
    public ImageView hideVideoIcon;
    public ImageView endCallIcon;
    public ImageView toggleCameraIcon;
    public ImageView audioDisabled;
    public ImageView audioDisabledMe;
    public TextView mainInfoText;
    public TextView recordingText;

    /**
     * Null until connectToRoom runs. After hold or destroy it keeps the disconnected Room, which
     * retrieveVideoToken reads as "not connected" and answers by connecting again.
     */
    public Room room;

    private RelativeLayout layoutVideoViewMe;
    private RelativeLayout videoDisabledMe;
    private RelativeLayout videoDisabled;

    private VideoView videoViewMain;
    private VideoView videoViewMe;

    /**
     * Polls the request on the Timer's own thread. onDestroy cancels it and sets it to null so no
     * poll outlives the fragment.
     */
    private Timer timer = new Timer();
    private ProgressBar progressBar;

    private LoadingView loadingView;

    private boolean isUpdatingLocation = false;
    /**
     * Read on the first poll result: true fetches a token and connects, false starts the screen on
     * hold behind the Resume button.
     */
    private boolean connectImmediately = false;

    /**
     * Participant whose video fills the main view. Hold and the departure of that participant
     * reset it to null, which lets the next participantAdded pick a new one.
     */
    private Participant selectedParticipant;

    /**
     * isRoomOnHold mirrors the last toggleRoomHoldStatus call. tryingToResume is set by the Resume
     * button so connectIfPossible lifts the hold instead of connecting directly.
     * shouldWaitToConnect marks a sender with no assigned user, whose call is started by a later
     * poll.
     */
    private boolean isRoomOnHold = false;
    private boolean tryingToResume = false;
    private boolean shouldWaitToConnect = false;

    /**
     * While true, the next poll result makes the connect-or-hold decision; the decision resets it,
     * and so do onPause and handleConnectionFlow.
     */
    private boolean firstRefresh = true;

    /**
     * Tells selectedProvider whether the provider chosen from the list is to be invited (true) or
     * given the request (false). hangUpClicked resets it so reassignment is the default.
     */
    private boolean selectedInviteProvider = false;

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Non-null while a hang-up prompt is showing, so a second tap or back press cannot stack
     * another prompt. Each prompt's dismiss listener sets it back to null.
     */
    private AlertView endCallPrompt = null;


    private static final float MINIMUM_LOCATION_ACCURACY = 20;

    private boolean originalVideo = false;

    /**
     * Milliseconds between polls of the medical request.
     */
    private static final int POLLING_PERIOD = 5000;

    /**
     * List status the request was opened from; TREATING lets a provider who is not the assigned
     * user join the room without the already-acknowledged prompt.
     */
    private MedicalRequestStatusType statusSelectedFrom;

    public TextView eventNameText;
    private AppCompatButton resumeButton;

    /**
     * Factory for the coordinator-backed flow. It assigns the collaborators straight into fields
     * rather than into an arguments bundle, and leaves the store and checker null.
     */
    public static MedicalRequestVideoConferenceFragment newInstance(TitanMedicalRequest medicalRequest, MedicalRequestCoordinator medicalRequestCoordinator, boolean connectImmediately, MedicalRequestEndListener endListener) {
        MedicalRequestVideoConferenceFragment videoConferenceFragment = new MedicalRequestVideoConferenceFragment();
        videoConferenceFragment.medicalRequest = medicalRequest;
        videoConferenceFragment.endListener = endListener;
        videoConferenceFragment.medicalRequestCoordinator = medicalRequestCoordinator;
        videoConferenceFragment.connectImmediately = connectImmediately;
        return videoConferenceFragment;
    }

    /**
     * Factory for the store-backed flow. It sets the coordinator to null, so goToChat,
     * endMedicalRequest and updateInfoText take their store-side branches.
     */
    public static MedicalRequestVideoConferenceFragment newInstance(TitanMedicalRequest medicalRequest, MedicalAlertsStore medicalRequestStore, boolean connectImmediately, MedicalRequestStatusType statusSelectedFrom, MedicalRequestEndListener endListener, ActiveMedicalRequestChecker activeMedicalRequestChecker) {
        MedicalRequestVideoConferenceFragment videoConferenceFragment = new MedicalRequestVideoConferenceFragment();
        videoConferenceFragment.medicalRequest = medicalRequest;
        videoConferenceFragment.endListener = endListener;
        videoConferenceFragment.medicalRequestCoordinator = null;
        videoConferenceFragment.medicalRequestStore = medicalRequestStore;
        videoConferenceFragment.connectImmediately = connectImmediately;
        videoConferenceFragment.medicalRequestChecker = activeMedicalRequestChecker;
        videoConferenceFragment.statusSelectedFrom = statusSelectedFrom;
        return videoConferenceFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reloadOptionsMenu();
        // Created here rather than in onCreateView, so the adapter outlives view recreation;
        // lifecycle methods empty it and retrieveVideoToken fills it again from the room.
        participantsListAdapter = new VideoConferenceParticipantsAdapter(this, getContext());

        // First poll after 1000 ms and then one every POLLING_PERIOD, for example at 1 s, 6 s and
        // 11 s after onCreate, until onDestroy cancels the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshMedicalRequest();
            }
        }, 1000, POLLING_PERIOD);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tmed_video_conference, container, false);

        // The layout is inflated first, but without a host activity the method returns no view at
        // all.
        if (getContext() == null || getActivity() == null) {
            return null;
        }

        // Keeps the display awake for as long as the window carries this flag during the call.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Volume keys then control the voice-call stream. The microphone mute state is global to
        // the device, which is why onDestroy turns it back off.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        isMuted = audioManager.isMicrophoneMute();
        audioManager.setSpeakerphoneOn(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(participantsListAdapter);

        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(1);
        // Horizontal strip of participant tiles under the main video.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.setLayoutManager(layoutManager);

        view.findViewById(R.id.end_call).setOnClickListener(this);
        toggleCameraIcon = view.findViewById(R.id.toggle_camera);
        toggleCameraIcon.setOnClickListener(this);
        muteIcon = view.findViewById(R.id.toggle_microphone);
        muteIcon.setOnClickListener(this);
        hideVideoIcon = view.findViewById(R.id.toggle_video);
        hideVideoIcon.setOnClickListener(this);
        endCallIcon = view.findViewById(R.id.end_call);
        endCallIcon.setOnClickListener(this);
        permissionView = view.findViewById(R.id.permission_view);
        // The banner's button opens the app settings, where camera and microphone access can be
        // granted; onResume re-checks them.
        permissionView.setBannerButtonOnClick(v -> {
            openAppSettings();
        });

        view.findViewById(R.id.messages_button).setOnClickListener(v -> {
            firstRefresh = true;
            goToChat();
        });

        videoDisabled = view.findViewById(R.id.video_disabled);
        videoDisabledMe = view.findViewById(R.id.video_disabled_me);
        audioDisabled = view.findViewById(R.id.audio_disabled);
        audioDisabledMe = view.findViewById(R.id.audio_disabled_me);
        loadingView = view.findViewById(R.id.loading_view);

        layoutVideoViewMe = view.findViewById(R.id.layout_video_view_me);
        videoViewMe = view.findViewById(R.id.video_view_me);
        videoViewMain = view.findViewById(R.id.video_view_main);

        recordingText = view.findViewById(R.id.recording_text);
        eventNameText = view.findViewById(R.id.event_name_text);
        mainInfoText = view.findViewById(R.id.main_info_text);

        resumeButton = view.findViewById(R.id.resume_button);
        // Sets tryingToResume before calling connectIfPossible, whose first branch then calls
        // toggleRoomHoldStatus(false). That rebuilds local media and runs retrieveVideoToken,
        // which reconnects with the stored token or walks the acknowledgement flow again.
        resumeButton.setOnClickListener(v -> {

            tryingToResume = true;
            connectIfPossible();

        });
        // Makes the next poll result, including the direct refresh below, decide between
        // connecting and hold.
        firstRefresh = true;

        // Without usable Play services nothing is refreshed or drawn here; checkPlayServices shows
        // a resolution dialog or logs instead.
        if (checkPlayServices()) {
            refreshMedicalRequest();
            updateInfoText();
            refreshUI();
        }

        return view;
    }

    /**
     * Opens the chat variant that matches the flow this fragment was built for. If neither
     * collaborator is set, nothing happens.
     */
    private void goToChat() {
        if (medicalRequestCoordinator != null) {
            goToFragment(ActiveMedicalRequestChatFragment.newInstance(medicalRequest, medicalRequestCoordinator, endListener));
        } else if (medicalRequestStore != null && medicalRequestChecker != null) {
            goToFragment(ViewMedicalRequestChatFragment.newInstance(medicalRequest, endListener, medicalRequestChecker));
        }
    }

    /**
     * Entry point for joining the call. It returns early during a phone call or with no request.
     * If a room is already connected or connecting, it only re-attaches the local preview and
     * replays the room's participants into the adapter, because onStop emptied both. Otherwise it
     * clears stale tiles and chooses a path: non-senders go through handleConnectionFlow; a sender
     * with a token connects; a sender without a token either connects now or shows only the local
     * preview until a poll sees an assigned user.
     */
    public void retrieveVideoToken() {

        if (getContext() != null && TitanUtils.isCallActive(getContext())) {
            showError(R.string.error_user_on_call_alert_video_message);
            return;
        }

        if (medicalRequest == null) {
            showError(getString(R.string.video_connection_error));
            return;
        }

        // CONNECTING counts as joined too, so a second call during the handshake does not open
        // another room.
        if (room != null && (room.getState() == Room.State.CONNECTED || room.getState() == Room.State.CONNECTING)) {
            if (videoViewMe != null && localVideoTrack != null) {
                videoViewMe.setMirror(false);
                localVideoTrack.addRenderer(videoViewMe);
                videoViewMe.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            }

            for (RemoteParticipant remoteParticipant : room.getRemoteParticipants()) {
                participantAdded(remoteParticipant);
            }

            if (participantsListAdapter != null) {
                participantsListAdapter.setSelectedParticipant(selectedParticipant);
            }

            return;
        } else {
            if (participantsListAdapter != null) {
                participantsListAdapter.removeAllParticipants();
            }
        }

        // Anyone other than the sender must first acknowledge or be assigned before getting a
        // token.
        if (!medicalRequest.getSenderId().equals(getUser().id)) {
            handleConnectionFlow();
            return;
        }

        if (accessToken != null) {
            connectIfPossible();
            return;
        }

        // Without a token, a sender whose request has no assigned user and no ongoing video waits to connect.
        shouldWaitToConnect = medicalRequest.getAssignedUser() == null && getUser().id.equals(medicalRequest.getSenderId()) && !medicalRequest.isOngoingVideo();

        if (!shouldWaitToConnect) {
            connectIfPossible();
        } else {
            // display the user's video before connecting to the room
            setupMedia_Me();
        }
    }

    /**
     * Asks once whether to record the session. Yes calls startVideoCall(true) and No calls
     * startVideoCall(false); each choice first calls saveLocalTmedRecordingSetting for this
     * request.
     */
    private void showRecordingPrompt() {

        String yesString = getResources().getString(R.string.yes);
        AlertViewAction yesAction = new AlertViewAction(yesString, () -> {
            TitanUtils.saveLocalTmedRecordingSetting(getContext(), medicalRequest, true);
            startVideoCall(true);
        });

        String noString = getResources().getString(R.string.no);
        AlertViewAction noAction = new AlertViewAction(noString, () -> {
            TitanUtils.saveLocalTmedRecordingSetting(getContext(), medicalRequest, true);
            startVideoCall(false);
        });

        String title = getResources().getString(R.string.confirm);
        String promptMessage = getResources().getString(R.string.recording_prompt);

        new AlertView(getContext(), AlertView.AlertViewType.INFO, title, promptMessage, yesAction, noAction, AlertView.AlertViewOrientation.VERTICAL).show();
    }

    /**
     * Asks the organisation's core API to start the call and return a token plus track names.
     * optString yields an empty string for a missing key, so a response without a token reaches
     * the error message instead of a connect. With a token, connectIfPossible now takes its token
     * branch and joins the room.
     */
    private void startVideoCall(boolean recording) {

        ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedCoreApi.class).startVideoCall(medicalRequest, recording, (success, json) -> {
            if (success && json != null) {

                accessToken = json.optString("token");
                audioTrackName = json.optString("audioTrackName");
                videoTrackName = json.optString("videoTrackName");
                boolean isOtherUsersRequest = !getUser().id.equals(medicalRequest.getSenderId());

                if (StringUtils.isEmpty(accessToken)) {
                    showError("Unable to connect to video chat. Please try again later.");
                } else {
                    connectIfPossible();
                }
            } else {
                showError(R.string.video_connection_error);
            }
        });
    }

    /**
     * Claims the request for the current user. On success, a request whose recording choice is
     * still null gets the recording prompt and otherwise the call starts without recording. Any
     * failure is treated as someone else having acknowledged it first.
     */
    private void acknowledgeRequest() {
        ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedCoreApi.class).acknowledgeAlert(medicalRequest, false, (success, json) -> {
            if (success) {

                if (medicalRequest.isRecordingVideo() == null) {
                    showRecordingPrompt();
                } else {
                    startVideoCall(false);
                }

            } else {
                showAlreadyAcknowledgedPrompt();
            }
        });
    }

    /**
     * Yes joins the call without recording even though the request belongs to someone else; No
     * leaves the screen.
     */
    private void showAlreadyAcknowledgedPrompt() {
        String yesButtonString = getResources().getString(R.string.yes);
        AlertViewAction yesAction = new AlertViewAction(yesButtonString, () -> {
            startVideoCall(false);
        });

        String noButtonString = getResources().getString(R.string.no);
        AlertViewAction noAction = new AlertViewAction(noButtonString, this::goBack);

        String title = getResources().getString(R.string.info);
        String promptMessage = getResources().getString(R.string.already_acknowledged);

        new AlertView(getContext(), AlertView.AlertViewType.INFO, title, promptMessage, yesAction, noAction, AlertView.AlertViewOrientation.VERTICAL).show();
    }

    @Override
    public String getTitleString() {
        return super.getTitleString();
    }

    /**
     * A request found inactive on return sends the user to the root screen. The
     * closed-consultation notice appears only while the host, cast to MainActivity, is not paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null) {
            return;
        }

        if (medicalRequest != null && !medicalRequest.isActive()) {
            goBackToRoot();
            if (getActivity() != null && !((MainActivity) getActivity()).isPaused()) {
                showInfo(getString(R.string.info_consultation_closed), null);
            }
            return;
        }
        // The banner stays visible while either camera or microphone access is missing.
        showPermissionBanner(!shouldHidePermissionBanner());
    }

    @Override
    public void onPause() {
        super.onPause();
        // A poll that lands while the screen is paused cannot make the first-refresh decision.
        firstRefresh = false;
    }

    /**
     * Detaches the local and main renderers and empties the participant list while the screen is
     * hidden. The room itself stays connected, and retrieveVideoToken rebuilds the views when it
     * runs again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (participantsListAdapter != null) {
            participantsListAdapter.removeAllParticipants();
        }

        if (localVideoTrack != null && videoViewMe != null) {
            localVideoTrack.removeRenderer(videoViewMe);
        }

        if (mainVideoTrackPublication != null && mainVideoTrackPublication.getVideoTrack() != null && videoViewMain != null) {
            mainVideoTrackPublication.getVideoTrack().removeRenderer(videoViewMain);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (participantsListAdapter != null) {
            participantsListAdapter.removeAllParticipants();
        }

        if (localVideoTrack != null && videoViewMe != null) {
            localVideoTrack.removeRenderer(videoViewMe);
        }

        if (mainVideoTrackPublication != null && mainVideoTrackPublication.getVideoTrack() != null && videoViewMain != null) {
            mainVideoTrackPublication.getVideoTrack().removeRenderer(videoViewMain);
        }

        // Unlike onStop, saving state also puts the room on hold, which releases local tracks and
        // disconnects the room.
        toggleRoomHoldStatus(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stopping the timer first keeps a late poll from touching the fragment while it is being
        // torn down.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (participantsListAdapter != null) {
            participantsListAdapter.removeAllParticipants();
        }

        /*
         * Release the local audio and video tracks ensuring any memory allocated to audio
         * or video is freed.
         */
        if (room != null && room.getState() != Room.State.DISCONNECTED) {
            room.disconnect();
        }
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

        if (endCallPrompt != null) {
            endCallPrompt.dismiss();
        }

        // Lets listeners of base-fragment events know the user has left the video call.
        notifyEvent(BaseFragmentEvent.LEFT_MEDICAL_VIDEO_CALL);


        // toggleMute changes the device-wide microphone mute, so it is turned back off here and
        // does not carry over to other apps.
        if (audioManager != null) {
            audioManager.setMicrophoneMute(false);
        }
    }

    /**
     * Asks the coordinator or the store to reload the request; either one then calls
     * medicalRequestUpdated. It runs from the timer thread, onCreateView and push notifications.
     */
    private void refreshMedicalRequest() {

        if (medicalRequestCoordinator != null) {
            medicalRequestCoordinator.refreshMedicalRequest(medicalRequest, this::medicalRequestUpdated);
        }

        if (medicalRequestStore != null) {
            medicalRequestStore.refreshMedicalRequest(medicalRequest, this::medicalRequestUpdated);
        }
    }

    /**
     * Applies the latest request state. An inactive request, or a coordinator that no longer has
     * an active request for the org unit, ends the screen through the listeners. Otherwise exactly
     * one of three branches runs: the first-refresh connect-or-hold decision, starting the call
     * for a waiting sender who now has an assigned user, or refreshing the waiting text while
     * nobody is assigned.
     */
    private void medicalRequestUpdated() {

        if (getActivity() == null) {
            return;
        }

        if (!medicalRequest.isActive() || (medicalRequestCoordinator != null && !medicalRequestCoordinator.hasActiveMedicalRequest(medicalRequest.getOrgUnit()))) {

            if (medicalRequestCoordinator != null) {
                medicalRequestCoordinator.medicalRequestEnded(medicalRequest);
            }

            // The end listener is invoked directly, so both factories must be given a non-null
            // listener.
            this.endListener.medicalRequestEnded(medicalRequest);

            updateUnreadMessagesCount();
            return;
        }

        if (firstRefresh) {
            firstRefresh = false;

            // A room already on hold stays on hold even when the factory asked for an immediate
            // connection.
            if (connectImmediately && !isRoomOnHold) {
                retrieveVideoToken();
            } else {
                toggleRoomHoldStatus(true);
            }
        } else if (shouldWaitToConnect && medicalRequest.getAssignedUser() != null) {
            // Cleared before the call starts, so the next poll does not start a second call.
            shouldWaitToConnect = false;

            startVideoCall(false);
        } else if (medicalRequest.getAssignedUser() == null) {
            updateInfoText();
        }

        //Display Recording Text
        if (medicalRequest.isRecordingVideo() != null && medicalRequest.isRecordingVideo()) {
            recordingText.setVisibility(View.VISIBLE);
        }

        updateUnreadMessagesCount();
    }

    private void showPermissionBanner(boolean show) {
        permissionView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * True only when both the camera and the microphone permissions are granted, or when there is
     * no context to check.
     */
    private boolean shouldHidePermissionBanner() {

        if (getContext() == null) {
            return true;
        }

        return ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.CAMERA) && ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Join logic for users other than the sender. If the request is assigned to this user, they
     * connect once the recording choice is known and are prompted for it otherwise. If it is
     * assigned to someone else, they connect when they came from the TREATING list and see the
     * already-acknowledged prompt otherwise. If nobody is assigned yet, they acknowledge it first.
     */
    private void handleConnectionFlow() {
        firstRefresh = false;

        if (medicalRequest.getAssignedUser() != null) {
            if (medicalRequest.getAssignedUser().getId().equals(getUser().id)) {

                if (getContext() != null && medicalRequest.isRecordingVideo() != null) {
                    connectIfPossible();
                } else {
                    showRecordingPrompt();
                }
            } else {

                if (statusSelectedFrom == MedicalRequestStatusType.TREATING) {
                    connectIfPossible();
                } else {
                    showAlreadyAcknowledgedPrompt();
                }
            }
            return;
        }
        acknowledgeRequest();
    }

    /**
     * Draws the chat button's badge from the request's unread count. Zero hides it, 1 to 9 shows
     * the digit, and anything larger shows "!" (12 unread gives "!").
     */
    private void updateUnreadMessagesCount() {
        if (getView() == null || getContext() == null || medicalRequest == null) {
            return;
        }

        int unreadMessages = medicalRequest.getUnreadMessages();
        ImageView badgeView = getView().findViewById(R.id.badge_view);

        if (unreadMessages == 0) {
            badgeView.setVisibility(View.GONE);
            return;
        }

        String messagesString = unreadMessages > 9 ? "!" : String.valueOf(unreadMessages);
        TitanBadgeDrawable badge = new TitanBadgeDrawable.Builder()
                .badgeColor(ContextCompat.getColor(getContext(), R.color.titanRed))
                .text(messagesString)
                .build();

        badgeView.setVisibility(View.VISIBLE);
        badgeView.setImageDrawable(badge);
    }

    /**
     * Central switch between hold and live. Hold dims and disables the media buttons, clears the
     * selection and main view, releases both local tracks, stops the camera, disconnects the room
     * and empties the list. Live shows the preview, rebuilds local media and runs
     * retrieveVideoToken, which reconnects because the stored room is no longer connected.
     */
    public void toggleRoomHoldStatus(boolean isRoomOnHold) {

        this.isRoomOnHold = isRoomOnHold;

        if (resumeButton != null) {
            resumeButton.setVisibility(isRoomOnHold ? View.VISIBLE : View.GONE);
        }

        if (mainInfoText != null) {
            mainInfoText.setVisibility(isRoomOnHold ? View.GONE : View.VISIBLE);
        }

        if (layoutVideoViewMe != null) {
            layoutVideoViewMe.setVisibility(isRoomOnHold ? View.INVISIBLE : View.VISIBLE);
        }

        if (videoViewMe != null) {
            videoViewMe.setVisibility(isRoomOnHold ? View.GONE : View.VISIBLE);
        }

        if (toggleCameraIcon != null) {
            toggleCameraIcon.setEnabled(!isRoomOnHold);
            // Half alpha marks the control as unavailable while on hold.
            toggleCameraIcon.setAlpha(isRoomOnHold ? 0.5f : 1);
        }

        if (hideVideoIcon != null) {
            hideVideoIcon.setEnabled(!isRoomOnHold);
            hideVideoIcon.setAlpha(isRoomOnHold ? 0.5f : 1);
        }

        if (muteIcon != null) {
            muteIcon.setEnabled(!isRoomOnHold);
            muteIcon.setAlpha(isRoomOnHold ? 0.5f : 1);
        }

        if (isRoomOnHold) {

            selectedParticipant = null;

            if (videoViewMain != null) {
                videoViewMain.setVisibility(View.GONE);
            }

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

            if (videoDisabled != null) {
                videoDisabled.setVisibility(View.INVISIBLE);
            }

            if (audioDisabled != null) {
                audioDisabled.setVisibility(View.INVISIBLE);
            }

            if (room != null && room.getState() != Room.State.DISCONNECTED) {
                room.disconnect();
            }

            if (participantsListAdapter != null) {
                participantsListAdapter.removeAllParticipants();
            }

            // Has no visible effect until a room exists, since displayParticipantName returns
            // early when room is null.
            displayParticipantName();
            return;
        }

        displayParticipantName();
        setupMedia_Me();
        retrieveVideoToken();

    }

    /**
     * Syncs the self-view overlays and button icons with isMuted and isVideoHidden. It uses the
     * view fields without null checks, so it must run only after onCreateView has bound them.
     */
    public void refreshUI() {

        if (isMuted) {
            audioDisabledMe.setVisibility(View.VISIBLE);
            muteIcon.setImageDrawable(getResources().getDrawable(R.drawable.mic_video_disabled));
        } else {
            audioDisabledMe.setVisibility(View.GONE);
            muteIcon.setImageDrawable(getResources().getDrawable(R.drawable.mic_video_enabled));
        }

        if (isVideoHidden) {
            videoDisabledMe.setVisibility(View.VISIBLE);
            hideVideoIcon.setImageDrawable(getResources().getDrawable(R.drawable.video_disabled));
        } else {
            videoDisabledMe.setVisibility(View.GONE);
            hideVideoIcon.setImageDrawable(getResources().getDrawable(R.drawable.video_enabled));
        }
    }

    /**
     * Shows waiting text only when the room has no remote participants and is not on hold. Later
     * checks override earlier ones. A coordinator with assigned user X gives "Waiting for X to
     * join...", and any store-backed screen ends with "Waiting for patient to join..." whatever
     * the assignment.
     */
    private void updateInfoText() {

        if (getContext() == null || mainInfoText == null) {
            return;
        }

        if ((room != null && room.getRemoteParticipants().size() > 0) || isRoomOnHold) {
            mainInfoText.setVisibility(View.GONE);
            return;
        }

        mainInfoText.setVisibility(View.VISIBLE);

        String infoMessage = "Waiting for others to join...";

        if (medicalRequestCoordinator != null) {
            infoMessage = "You are now in your medical provider's virtual waiting room. Your medical provider will be with you shortly";
        }
        if (medicalRequest.getAssignedUser() != null) {
            infoMessage = "Waiting for " + medicalRequest.getAssignedUser().getName() + " to join...";
        }
        if (medicalRequestStore != null) {
            infoMessage = "Waiting for patient to join...";
        }

        mainInfoText.setText(infoMessage);
    }

    //Display the current main video screen participant name
    private void displayParticipantName() {
        // Before the first connect room is null, so nothing is changed here.
        if (getContext() == null || eventNameText == null || mainInfoText == null || room == null) {
            return;
        }

        if (selectedParticipant != null) {
            eventNameText.setText(new TitanVideoParticipant(selectedParticipant).name);
        } else {
            eventNameText.setText("");
        }

        if (room.getRemoteParticipants().size() > 0) {
            mainInfoText.setVisibility(View.GONE);
        } else {
            mainInfoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds local media from scratch. It first releases existing tracks and stops the capturer,
     * so the camera is not held twice, then creates a front capturer and a track for each granted
     * permission. A missing camera permission sets isVideoHidden and a missing microphone
     * permission sets isMuted, so the icons match. Finally it applies the flags to the tracks and
     * attaches the preview.
     */
    private void setupMedia_Me() {

        if (getContext() == null) {
            return;
        }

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

        cameraCapturer = new CameraCapturer(getContext(), CameraCapturer.CameraSource.FRONT_CAMERA);

        if (checkPermissionForCamera()) {

            if (StringUtils.isNotEmpty(videoTrackName)) {
                localVideoTrack = LocalVideoTrack.create(getContext(), true, cameraCapturer, videoTrackName);
            } else {
                localVideoTrack = LocalVideoTrack.create(getContext(), true, cameraCapturer);
            }
        } else {
            isVideoHidden = true;
            refreshUI();
        }

        if (checkPermissionForMicrophone()) {

            if (StringUtils.isNotEmpty(audioTrackName)) {
                localAudioTrack = LocalAudioTrack.create(getContext(), true, audioTrackName);
            } else {
                localAudioTrack = LocalAudioTrack.create(getContext(), true);
            }

        } else {
            isMuted = true;
            refreshUI();
        }

        if (localAudioTrack != null) {
            localAudioTrack.enable(!isMuted);
        }

        // onDestroy sets the field to null, so it is looked up again from the current view when
        // one exists.
        if (videoViewMe == null && getView() != null) {
            videoViewMe = getView().findViewById(R.id.video_view_me);
        }

        if (videoViewMe != null) {
            videoViewMe.setMirror(false);

            if (localVideoTrack != null) {
                // The track is enabled only after the renderer is attached, and follows
                // isVideoHidden, so a hidden camera stays hidden across a rebuild.
                localVideoTrack.addRenderer(videoViewMe);
                localVideoTrack.enable(!isVideoHidden);
            }

            videoViewMe.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }
    }

    /**
     * Shows a participant in the main view. With null it detaches the current track, hides the
     * view and clears both remote overlays. Otherwise it records the participant as selected and
     * renders its first video track. If that participant has no subscribed video track yet, it
     * returns after the selection change and leaves the main view unchanged; a later subscription
     * event re-adds the participant.
     */
    private void displayParticipant(Participant participant) {

        if (getContext() == null || videoViewMain == null || videoViewMe == null) {
            return;
        }

        if (participant == null) {
            if (mainVideoTrackPublication != null && mainVideoTrackPublication.getVideoTrack() != null) {
                mainVideoTrackPublication.getVideoTrack().removeRenderer(videoViewMain);
            }
            mainVideoTrackPublication = null;
            videoViewMain.setVisibility(View.GONE);

            audioDisabled.setVisibility(View.INVISIBLE);
            videoDisabled.setVisibility(View.INVISIBLE);

            displayParticipantName();
            return;
        }

        selectedParticipant = participant;

        VideoTrackPublication videoTrackPublication = null;
        if (selectedParticipant.getVideoTracks().size() > 0) {
            videoTrackPublication = selectedParticipant.getVideoTracks().get(0);
        }

        if (videoTrackPublication == null || videoTrackPublication.getVideoTrack() == null || videoViewMain == null || videoViewMe == null) {
            return;
        }

        // The previous track's renderer is removed before the new one is attached, so two tracks
        // never draw into the main view at once.
        if (mainVideoTrackPublication != null && mainVideoTrackPublication.getVideoTrack() != null) {
            mainVideoTrackPublication.getVideoTrack().removeRenderer(videoViewMain);
        }
        mainVideoTrackPublication = videoTrackPublication;

        videoViewMain.setVisibility(View.VISIBLE);
        videoViewMain.setMirror(false);
        videoTrackPublication.getVideoTrack().addRenderer(videoViewMain);

        videoViewMain.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

        // Keeps the self preview above the main video; requestLayout on the parent makes the new
        // child order take effect.
        videoViewMe.bringToFront();
        videoViewMe.getParent().requestLayout();

        displayParticipantName();

        audioDisabled.setVisibility(isParticipantsAudioEnabled(selectedParticipant) ? View.GONE : View.VISIBLE);

        videoDisabled.setVisibility(isParticipantsVideoEnabled(selectedParticipant) ? View.GONE : View.VISIBLE);
    }

    /**
     * Called on remote track events. The adapter tile is refreshed in every case, but the
     * main-view overlays change only when the event belongs to the selected participant, matched
     * by SID, and the room is not disconnected.
     */
    private void updateParticipantDisplay(RemoteParticipant participant) {
        if (participantsListAdapter != null) {
            participantsListAdapter.updateParticipant(participant);
        }

        if (selectedParticipant == null || !selectedParticipant.getSid().equals(participant.getSid()) || room.getState() == Room.State.DISCONNECTED) {
            return;
        }

        selectedParticipant = participant;

        audioDisabled.setVisibility(isParticipantsAudioEnabled(selectedParticipant) ? View.GONE : View.VISIBLE);
        videoDisabled.setVisibility(isParticipantsVideoEnabled(selectedParticipant) ? View.GONE : View.VISIBLE);
    }

    /**
     * A participant counts as audible when at least one published audio track is subscribed and
     * enabled; with no tracks the result is false and the muted overlay shows.
     */
    private boolean isParticipantsAudioEnabled(Participant participant) {
        for (AudioTrackPublication audioTrackPublication : participant.getAudioTracks()) {
            if (audioTrackPublication.getAudioTrack() != null && audioTrackPublication.getAudioTrack().isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule for video: any subscribed and enabled video track counts, so an empty list hides
     * the remote video behind its overlay.
     */
    private boolean isParticipantsVideoEnabled(Participant participant) {
        for (VideoTrackPublication videoTrackPublication : participant.getVideoTracks()) {
            if (videoTrackPublication.getVideoTrack() != null && videoTrackPublication.getVideoTrack().isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a participant leaving the room. A toast appears only when the fragment is resumed
     * and visible. If the room is now empty the waiting text comes back and the main view is
     * cleared. Every renderer on the leaver's video tracks is detached. If the leaver was
     * selected, the selection is cleared and the adapter is asked to select the room's first
     * remaining participant. The tile is removed last.
     */
    public void participantRemoved(Participant participant) {

        if (room == null || participantsListAdapter == null) {
            return;
        }

        TitanVideoParticipant titanVideoParticipant = new TitanVideoParticipant(participant);
        String toastMessage = titanVideoParticipant.name != null ? titanVideoParticipant.name + " has left." : "Participant has left.";
        if (isResumed() && getUserVisibleHint()) {
            Toast toast = Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        if (room.getRemoteParticipants().size() == 0) {
            mainInfoText.setVisibility(View.VISIBLE);
            displayParticipant(null);
        }

        for (VideoTrackPublication videoTrackPublication : participant.getVideoTracks()) {
            if (videoTrackPublication.getVideoTrack() == null) {
                continue;
            }

            List<VideoRenderer> renderers = videoTrackPublication.getVideoTrack().getRenderers();
            for (VideoRenderer renderer : renderers) {
                videoTrackPublication.getVideoTrack().removeRenderer(renderer);
            }

        }

        if (participant == selectedParticipant) {
            // If the participant leaving is the current participant, select someone else
            displayParticipant(null);
            selectedParticipant = null;

            if (room.getRemoteParticipants().size() > 0) {
                participantsListAdapter.setSelectedParticipant(room.getRemoteParticipants().get(0));
            }
        }

        updateInfoText();

        participantsListAdapter.removeParticipant(participant);
    }

    /**
     * Runs on every video-track subscription and whenever retrieveVideoToken replays the room's
     * participants, so one participant can arrive here more than once. The waiting text is hidden
     * when the room holds exactly one remote participant, and the newcomer becomes selected only
     * while nothing else is.
     */
    public void participantAdded(RemoteParticipant participant) {
        if (participantsListAdapter == null) {
            return;
        }

        TitanVideoParticipant titanVideoParticipant = new TitanVideoParticipant(participant);
        String toastMessage = titanVideoParticipant.name != null ? titanVideoParticipant.name + " has joined." : "New participant has joined.";

        if (isResumed() && getUserVisibleHint()) {
            Toast toast = Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // Reads room without a null check, so this must run after connectToRoom has set it.
        if (room.getRemoteParticipants().size() == 1) {
            mainInfoText.setVisibility(View.GONE);
        }

        participantsListAdapter.addParticipant(participant);

        if (selectedParticipant == null) {
            participantsListAdapter.setSelectedParticipant(participant);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.end_call:
                hangUpClicked();
                break;

            case R.id.toggle_camera:
                if (videoViewMe != null && cameraCapturer != null) {
                    // The source is read before switching, so switching from the back camera
                    // mirrors the preview for the front one, while switching from the front camera
                    // turns mirroring off.
                    CameraCapturer.CameraSource cameraSource = cameraCapturer.getCameraSource();
                    cameraCapturer.switchCamera();
                    videoViewMe.setMirror(cameraSource == CameraCapturer.CameraSource.BACK_CAMERA);
                }
                break;

            case R.id.toggle_microphone:
                this.toggleMute();
                break;

            case R.id.toggle_video:
                this.toggleVideo();
                break;
        }
    }

    /**
     * Offers exit choices that depend on the user's role. The sender can end the visit or place it
     * on hold, which keeps this screen open in hold mode. The assigned user can also send the
     * request back to the waiting room, reassign it or invite another provider, and their "Place
     * on Hold" just leaves the screen. Anyone else can leave, reassign or invite. While already on
     * hold, the hold choice is left out of the menu.
     */
    private void hangUpClicked() {

        if (getContext() == null) {
            return;
        }

        // A prompt is already showing; its dismiss listener clears the guard.
        if (endCallPrompt != null) {
            return;
        }

        selectedInviteProvider = false;

        if (medicalRequest.getSenderId().equals(getUser().id)) {
            AlertViewAction endVisitAction = new AlertViewAction(getString(R.string.end_visit), this::endMedicalRequest, AlertViewActionColor.RED);
            AlertViewAction holdVisitAction = new AlertViewAction("Place on Hold", () -> {
                toggleRoomHoldStatus(true);
            });

            AlertViewAction cancelVisitAction = new AlertViewAction(getString(R.string.cancel), null);

            String endVideoCallMessage = "Would you like to end your consultation?";

            if (isRoomOnHold) {
                endCallPrompt = new AlertView(getContext(), AlertView.AlertViewType.INFO, null, endVideoCallMessage, endVisitAction, cancelVisitAction, AlertView.AlertViewOrientation.VERTICAL);
            } else {
                endCallPrompt = new AlertView(getContext(), AlertView.AlertViewType.INFO, null, endVideoCallMessage, endVisitAction, holdVisitAction, cancelVisitAction);
            }
            endCallPrompt.setOnDismissListener(dialog -> {
                endCallPrompt = null;
            });
            endCallPrompt.show();

            return;
        }

        if (medicalRequest.getAssignedUser() != null && medicalRequest.getAssignedUser().getId().equals(getUser().id)) {
            AlertViewAction endVisitAction = new AlertViewAction(getString(R.string.end_visit), this::endMedicalRequest, AlertViewActionColor.RED);
            AlertViewAction holdVisitAction = new AlertViewAction("Place on Hold", this::goBack);
            AlertViewAction cancelVisitAction = new AlertViewAction(getString(R.string.cancel), null);
            AlertViewAction reassignAction = new AlertViewAction(getString(R.string.reassign), this::openProviderList);

            AlertViewAction inviteProviderAction = new AlertViewAction(getString(R.string.invite_provider), this::onClickInviteProvider);

            AlertViewAction sendBackToWaitingRoomAction = new AlertViewAction("Send Back to Waiting Room", this::sendBackToWaitingRoom);

            String leaveVideoCallMessage = "Are you sure you want to leave the call?";

            if (isRoomOnHold) {
                endCallPrompt = new AlertView(
                    getContext(),
                    AlertView.AlertViewType.INFO,
                    null,
                    leaveVideoCallMessage,
                    endVisitAction,
                    sendBackToWaitingRoomAction,
                    reassignAction,
                    inviteProviderAction,
                    cancelVisitAction
                );
            } else {
                endCallPrompt = new AlertView(
                    getContext(),
                    AlertView.AlertViewType.INFO,
                    null,
                    leaveVideoCallMessage,
                    endVisitAction,
                    holdVisitAction,
                    sendBackToWaitingRoomAction,
                    reassignAction,
                    inviteProviderAction,
                    cancelVisitAction
                );
            }
            endCallPrompt.setOnDismissListener(dialog -> {
                endCallPrompt = null;
            });
            endCallPrompt.show();

            return;

        }

        AlertViewAction leaveVisitAction = new AlertViewAction(getString(R.string.leave), this::goBack, AlertViewActionColor.RED);
        AlertViewAction reassignAction = new AlertViewAction(getString(R.string.reassign), this::openProviderList);

        AlertViewAction inviteProviderAction = new AlertViewAction(getString(R.string.invite_provider), this::onClickInviteProvider);

        AlertViewAction holdVisitAction = new AlertViewAction("Place on Hold", this::goBack);

        AlertViewAction cancelVisitAction = new AlertViewAction(getString(R.string.cancel), null);

        String leaveVideoCallMessage = "Are you sure you want to leave the call?";

        if (isRoomOnHold) {
            endCallPrompt = new AlertView(getContext(), AlertView.AlertViewType.INFO, null, leaveVideoCallMessage, leaveVisitAction, reassignAction, inviteProviderAction, cancelVisitAction);
        } else {
            endCallPrompt = new AlertView(getContext(), AlertView.AlertViewType.INFO, null, leaveVideoCallMessage, leaveVisitAction, holdVisitAction, reassignAction, inviteProviderAction, cancelVisitAction);
        }
        endCallPrompt.setOnDismissListener(dialog -> {
            endCallPrompt = null;
        });
        endCallPrompt.show();
        return;
    }

    /**
     * Opens the provider picker as a dialog with this fragment as its listener; the pick comes
     * back through selectedProvider.
     */
    private void openProviderList() {
        ProviderListFragment.newInstance(
            this,
            medicalRequest
        )
            .show(getFragmentManager(), ProviderListFragment.TAG);
    }

    /**
     * Consumes the invite flag, so a pick made after choosing Invite asks for confirmation and any
     * other pick reassigns the request at once.
     */
    @Override
    public void selectedProvider(TitanMedicalRequest medicalRequest, TitanMedicalProvider provider) {

        if (selectedInviteProvider) {
            selectedInviteProvider = false;
            showInviteProviderConfirmation(medicalRequest, provider);
        } else {
            assignAlertToAnotherUser(medicalRequest, provider.id);
        }
    }

    private void onClickInviteProvider() {
        selectedInviteProvider = true;
        openProviderList();
    }

    /**
     * Builds the display name from first and last name and, on Confirm, sends the invitation
     * through inviteProvider.
     */
    private void showInviteProviderConfirmation(TitanMedicalRequest medicalRequest, TitanMedicalProvider provider) {
        String providerName = provider.firstName + " " + provider.lastName;

        AlertViewAction confirmAction = new AlertViewAction(getString(R.string.confirm), () -> {
            inviteProvider(medicalRequest, provider);
        });
        AlertViewAction cancelAction = AlertViewAction.cancelAction(getContext());

        new AlertView(getContext(), AlertView.AlertViewType.INFO, "", getString(R.string.invite_provider_confirmation, providerName), confirmAction, cancelAction).show();

    }

    /**
     * Reports success or failure by provider name; the user stays in the call either way.
     */
    private void inviteProvider(TitanMedicalRequest medicalRequest, TitanMedicalProvider provider) {
        ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedCoreApi.class).inviteProvider(medicalRequest, provider.id, (success, json) -> {

            String providerName = provider.firstName + " " + provider.lastName;

            if (success) {
                showSuccess(getString(R.string.invite_provider_success, providerName));
            } else {
                showError(getString(R.string.invite_provider_error, providerName));
            }
        });
    }

    /**
     * Reassigns the request to the chosen user under a loading view. The screen is left on success
     * and on failure, because either way the request may no longer be this user's to treat.
     */
    private void assignAlertToAnotherUser(TitanMedicalRequest medicalRequest, String userId) {

        showLoadingView();

        ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedCoreApi.class).acknowledgeAlertForUser(medicalRequest, userId, (success, json) -> {
            hideLoadingView();

            if (success) {
                showSuccess(R.string.assign_success);
                goBack();
            } else {
                showError(R.string.assign_alert_error);
                goBack();
            }

        });
    }

    /**
     * Only the assigned user can unacknowledge the request; for anyone else nothing happens. The
     * screen is left only after the server confirms.
     */
    private void sendBackToWaitingRoom() {
        if (medicalRequest.getAssignedUser() != null && medicalRequest.getAssignedUser().getId().equals(getUser().id)) {
            ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedCoreApi.class).unacknowledgeAlert(medicalRequest, (success, json) -> {
                if (success) {
                    goBack();
                } else {
                    showError("Unable to perform that action at this time. Please try again later.");
                }
            });
        }
    }

    /**
     * Ends the request through the coordinator when one is set, and through the core API
     * otherwise. On success it leaves the screen and posts MEDICAL_REQUEST_ENDED with the request
     * attached; on failure it shows an error and stays.
     */
    private void endMedicalRequest() {

        if (medicalRequestCoordinator != null) {
            showLoadingView();

            medicalRequestCoordinator.endMedicalRequest(medicalRequest, error -> {
                hideLoadingView();

                if (error != null) {
                    showError("There was a problem ending your medical consultation. Please try again later.");
                } else {
                    goBack();
                    BaseFragmentEvent event = BaseFragmentEvent.MEDICAL_REQUEST_ENDED;
                    event.setRelevantObject(medicalRequest);
                    notifyEvent(event);
                }
            });
        } else {
            ApiCache.coreApi(medicalRequest.getOrgUnit().core, TMedCoreApi.class).endAlert(medicalRequest, (success, json) -> {
                hideLoadingView();

                if (!success) {
                    showError("There was a problem ending this medical consultation. Please try again later.");
                } else {
                    goBack();
                    BaseFragmentEvent event = BaseFragmentEvent.MEDICAL_REQUEST_ENDED;
                    event.setRelevantObject(medicalRequest);
                    notifyEvent(event);
                }
            });
        }
    }

    /**
     * Mutes both the device microphone and the local track, then refreshes the icons. It does
     * nothing without a local track, for example on hold or without microphone permission.
     */
    public void toggleMute() {

        if (localAudioTrack == null || this.audioManager == null) {
            return;
        }

        isMuted = !isMuted;
        this.audioManager.setMicrophoneMute(isMuted);
        localAudioTrack.enable(!isMuted);

        refreshUI();
    }

    /**
     * Flips whether the camera track is sent and redraws the icons; it is a no-op without a local
     * video track.
     */
    public void toggleVideo() {
        if (localVideoTrack == null) {
            return;
        }

        isVideoHidden = !isVideoHidden;
        localVideoTrack.enable(!isVideoHidden);

        refreshUI();
    }

    /**
     * Back presses open the hang-up prompt instead of leaving; returning false tells the base
     * fragment not to go back itself.
     */
    @Override
    public boolean shouldGoBack() {
        hangUpClicked();
        return false;
    }

    @Override
    public boolean displayActionBar() {
        return false;
    }

    @Override
    public boolean shouldGoBackToRoot() {
        return detectIfShouldGoBack();
    }

    /**
     * The screen should return to the root once the request is no longer active.
     */
    private boolean detectIfShouldGoBack() {
        if (!medicalRequest.isActive()) {
            return true;
        }

        return false;
    }

    @Override
    public void locationReceived(Location location) {}

    /**
     * Resolves the next step. A pending resume lifts the hold and returns, because
     * toggleRoomHoldStatus(false) comes back here through retrieveVideoToken. With a token it
     * rebuilds local media and joins the room. Without one it asks the server to start the call,
     * and that response calls this method again.
     */
    private void connectIfPossible() {

        if (tryingToResume) {
            tryingToResume = false;
            toggleRoomHoldStatus(false);
            return;
        }

        if (accessToken != null) {
            setupMedia_Me();
            connectToRoom();
        } else {
            startVideoCall(false);
        }

    }

    /**
     * Joins the room with the stored token, publishing only the tracks whose permission is
     * granted. With camera access but no microphone access, for example, only the video list is
     * passed. The Room is returned at once and reports its progress to roomListener.
     */
    private void connectToRoom() {

        if (getContext() == null) {
            showError("Unable to join video call. PLease try again later.");
            return;
        }

        // Each list holds the current track field as it is at this moment, which setupMedia_Me has
        // just rebuilt.
        List<LocalVideoTrack> validVideoTrack = new ArrayList<LocalVideoTrack>() {{add(localVideoTrack);}};
        List<LocalAudioTrack> validAudioTrack = new ArrayList<LocalAudioTrack>() {{add(localAudioTrack);}};


        ConnectOptions connectOptions;

        if (checkPermissionForMicrophone() && checkPermissionForCamera()) {
            connectOptions = new ConnectOptions.Builder(accessToken)
                .audioTracks(validAudioTrack)
                .videoTracks(validVideoTrack)
                .build();
        } else if (checkPermissionForCamera()) {
            connectOptions = new ConnectOptions.Builder(accessToken)
                .videoTracks(validVideoTrack)
                .build();
        } else if (checkPermissionForMicrophone()) {
            connectOptions = new ConnectOptions.Builder(accessToken)
                .audioTracks(validAudioTrack)
                .build();
        } else {
            connectOptions = new ConnectOptions.Builder(accessToken)
                .build();
        }

        room = Video.connect(getContext(), connectOptions, roomListener());
    }

    /**
     * Both permission checks show a join error and report false when the fragment has no context.
     */
    private boolean checkPermissionForMicrophone() {

        if (getContext() == null) {
            showError("Unable to join video call. PLease try again later.");
            return false;
        }

        return ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkPermissionForCamera() {

        if (getContext() == null) {
            showError("Unable to join video call. PLease try again later.");
            return false;
        }

        return ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when Google Play services reports SUCCESS. A user-resolvable problem opens
     * the platform's dialog; any other problem is only logged.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(getActivity(), resultCode,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.e(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Room events. On connect the in-call event is posted, the texts are refreshed and a media
     * listener is attached to each participant already present. Participants who join later get
     * their listener in onParticipantConnected. Either way, a participant reaches the list once
     * one of its video tracks is subscribed.
     */
    private Room.Listener roomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room room) {

                notifyEvent(BaseFragmentEvent.IN_MEDICAL_VIDEO_CALL);

                updateInfoText();
                displayParticipantName();
                for (RemoteParticipant remoteParticipant : room.getRemoteParticipants()) {
                    // An exception while attaching a listener stops the loop, so participants
                    // after the failing one get no listener here.
                    try {
                        remoteParticipant.setListener(mediaListener());
                    } catch (Exception x) {
                        break;
                    }
                }
            }

            @Override
            public void onReconnecting(Room room, TwilioException twilioException) {
                Log.d(TAG, "onReconnecting: Reconnecting to room.");
            }

            @Override
            public void onReconnected(Room room) {
                Log.d(TAG, "onReconnected: Reconnected to room.");
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // Only an error is shown; the room field keeps the failed Room and the hold state
                // is unchanged.
                showError(getString(R.string.video_connection_error), null);
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                Log.d(TAG, "onDisconnected: Disconnected from room.");
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
                remoteParticipant.setListener(mediaListener());
            }

            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
                // An exception in removal is printed and dropped so the room callback itself does
                // not fail.
                try {
                    participantRemoved(remoteParticipant);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRecordingStarted(Room room) {

            }

            @Override
            public void onRecordingStopped(Room room) {

            }
        };
    }

    /**
     * Builds a new listener for each remote participant. Subscription and enable or disable events
     * refresh that participant's tile and overlays, while a subscribed video track also adds the
     * participant to the list.
     */
    private RemoteParticipant.Listener mediaListener() {
        return new RemoteParticipant.Listener() {
            @Override
            public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
                updateParticipantDisplay(remoteParticipant);
            }

            @Override
            public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException e) {

            }

            @Override
            public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
                updateParticipantDisplay(remoteParticipant);
            }

            @Override
            public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

            }

            @Override
            public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException e) {

            }

            @Override
            public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

            }

            @Override
            public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

            }

            @Override
            public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

            }

            @Override
            public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                // A video track is what makes a participant displayable, so the list is updated
                // here rather than on connect.
                participantAdded(remoteParticipant);
            }

            @Override
            public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException e) {
                updateParticipantDisplay(remoteParticipant);
            }

            @Override
            public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                updateParticipantDisplay(remoteParticipant);
            }

            @Override
            public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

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

    /**
     * Adapter callback when a tile is chosen; the participant's video moves into the main view.
     */
    @Override
    public void selectedParticipant(Participant participant) {
        displayParticipant(participant);
    }

    @Override
    public void receivedPushNotification(TitanPushNotification titanPushNotification) {
        // Start, resolve and message notifications trigger an immediate reload instead of waiting
        // for the next five-second poll.
        if (titanPushNotification.type == TitanPushNotification.PushNotificationType.MEDICAL_ALERT_START ||
            titanPushNotification.type == TitanPushNotification.PushNotificationType.MEDICAL_ALERT_RESOLVED ||
            titanPushNotification.type == TitanPushNotification.PushNotificationType.MEDICAL_ALERT_MESSAGE) {
            refreshMedicalRequest();
        }
    }

}
