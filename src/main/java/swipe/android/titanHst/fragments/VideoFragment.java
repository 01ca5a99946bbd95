/*
 * Runs a live video session for one alert, either as its sender, who publishes camera and
 * microphone, or as a viewer, who only watches. retrieveToken asks the alert's core API for a
 * token and track names. checkPermissionsAndConnect then asks the sender for camera and then
 * microphone permission, setupMedia builds the local tracks, and connectToRoom joins the room
 * named by the alert id. Room listener callbacks update the connecting, live and viewer labels,
 * and the participant listener draws the sender's remote video into the shared videoView for
 * viewers. Comparing the current user's id with the alert's sender id picks the branch at each
 * step, and most failures end in a dialog that closes the video.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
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
import com.twilio.video.VideoScaleType;
import com.twilio.video.VideoView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.VideoActivity;
import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanVideoParticipant;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.views.AlertView;

/**
 * Fragment shown when a broadcaster is broadcasting video or
 * when a viewer is viewing a broadcast
 */
public class VideoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key for the serialized alert; onCreate reads it from the bundle.
     */
    private static final String ALERT_ARGUMENT = "ALERT";
    /**
     * Log tag used by the room listener's reconnect messages.
     */
    public static String TAG = "VideoFragment";

    /**
     * Single render surface: the sender's local camera track or, for a viewer, the sender's remote
     * video track draws into it. It is nulled in onDestroy, so the media listener checks it before
     * use.
     */
    private VideoView videoView;
    private ProgressBar progressBar;
    private TextView connectingText;
    /**
     * Stays null when setupMedia finds no camera or never runs; checkPermissionsAndConnect
     * connects the sender only when it is set, and the toggle button switches its camera.
     */
    private CameraCapturer cameraCapturer;
    private LocalVideoTrack localVideoTrack;
    private LocalAudioTrack localAudioTrack;
    /**
     * Set from the token response; onRequestPermissionsResult uses it to resume connecting without
     * fetching a new token, and fetches one when it is still null.
     */
    private String accessToken;
    /**
     * Track names come from the same response; an empty value makes setupMedia create the track
     * without a name.
     */
    private String audioTrackName;
    private String videoTrackName;
    private TitanVideoParticipant localParticipant;
    /**
     * Holds the Room returned by Video.connect and is cleared in onDisconnected; onDestroy
     * disconnects it only while its state is not DISCONNECTED.
     */
    private Room room;
    private TitanAlert alert;
    /**
     * Set by onDestroy just before it disconnects the room, so onDisconnected can tell a
     * deliberate teardown from a lost connection and skip the error dialog.
     */
    private boolean disconnectedFromOnDestroy;
    private AudioManager audioManager;
    /**
     * Audio mode saved by setAudioFocus(true) and written back by setAudioFocus(false).
     */
    private int previousAudioMode;

    /**
     * Set in onStop and cleared at the end of onResume, so the not-broadcasting check in onResume
     * only shows a dialog when the fragment returns from being stopped, not on its first resume.
     */
    private boolean wasStopped = false;

    /**
     * Create a new fragment
     *
     * @param alert the alert to broadcast/view
     * @return new instance of the fragment
     */
    public static VideoFragment newInstance(TitanAlert alert) {
        Bundle args = new Bundle();
        // TitanAlert is stored with putSerializable, and onCreate reads it back under the same
        // ALERT_ARGUMENT key.
        args.putSerializable(ALERT_ARGUMENT, alert);

        VideoFragment videoFragment = new VideoFragment();
        videoFragment.setArguments(args);
        return videoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The alert is read before super.onCreate; it stays in the arguments bundle so a recreated
        // fragment reads it again.
        if (getArguments() != null) {
            alert = (TitanAlert) getArguments().getSerializable(ALERT_ARGUMENT);
        }

        super.onCreate(savedInstanceState);

        // The participant is built only when a current user is present; its name joins first and
        // last name with a single space.
        if (getCurrentUser() != null) {
            localParticipant = new TitanVideoParticipant(getCurrentUser().id, getCurrentUser().getFirstName() + " " + getCurrentUser().getLastName());
        }

        // Hardware volume keys adjust the voice-call stream while this activity is shown, the same
        // stream setAudioFocus requests focus for.
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // the alert sender broadcasts audio, so make sure the microphone is not muted
        if (alert != null && alert.getSenderId().equals(getCurrentUser().id)) {
            audioManager.setMicrophoneMute(false);
        }

        showLoadingView();
        // retrieveToken starts the token, permission, media and connect chain; failures along it
        // end in an error dialog that closes the video.
        retrieveToken();
    }

    @Override
    public void onResume() {
        super.onResume();

        // the alert sender does not get the not broadcasting alert,
        // they are broadcasting after all.
        if (!isCurrentUserAlertSender() && !isAlertSenderInRoom(room)) {

            // show not broadcasting alert if activity has been stopped
            if(wasStopped) {
                showVideoNotBroadcastingAlert();
            }
        }
        // Cleared after the check so a later resume without an onStop in between shows nothing.
        wasStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        wasStopped = true;
    }

    private boolean isCurrentUserAlertSender() {
        // Needs alert to be set; the sender id is compared with the id of the user that
        // UserManager holds, not with getCurrentUser.
        return alert.getSenderId().equals(UserManager.getInstance().getUser().id);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflate the layout
        View view = layoutInflater.inflate(R.layout.fragment_video, viewGroup, false);
        // These views are kept in fields for setupMedia and the room callbacks, and are nulled
        // again in onDestroy.
        videoView = view.findViewById(R.id.video_view);
        progressBar = view.findViewById(R.id.progress_bar);
        connectingText = view.findViewById(R.id.connecting_text);

        TextView messageTextView = view.findViewById(R.id.connection_message);

        // listen for clicks on toggle camera and close buttons
        view.findViewById(R.id.toggle_camera).setOnClickListener(this);
        view.findViewById(R.id.close).setOnClickListener(this);

        // if the current user is not the video broadcaster, show a different message and hide the
        // toggle camera button
        if(alert != null && !alert.getSenderId().equals(getCurrentUser().id)) {
            // The viewer message puts the sender's name on its own line above the layout's
            // existing connection text, i.e. the name, a line break, then that text.
            String message = alert.getSenderName() + System.lineSeparator() + messageTextView.getText().toString();
            messageTextView.setText(message);
            // Viewers publish no camera, so the toggle is hidden for them.
            view.findViewById(R.id.toggle_camera).setVisibility(View.GONE);
            videoView.setContentDescription(getString(R.string.live_video_of) + ": " + alert.getSenderName());
        } else {
            videoView.setContentDescription(getString(R.string.your_live_video));
            // there is only one camera, so don't show toggle camera button
            if(!doesDeviceHaveMultipleCameras()) {
                view.findViewById(R.id.toggle_camera).setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // The flag is set before disconnect so that onDisconnected, whenever it arrives, sees a
        // deliberate teardown.
        if (room != null && room.getState() != Room.State.DISCONNECTED) {
            disconnectedFromOnDestroy = true;
            room.disconnect();
        }

        // Puts back the saved audio mode, gives up focus, turns the speakerphone on and unmutes
        // the microphone, whether or not focus was taken earlier.
        setAudioFocus(false);

        // The null checks cover viewers, who never create local tracks, and senders whose
        // setupMedia never ran.
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
        // The capturer and views are dropped, so room callbacks arriving after destruction hit the
        // null checks in onConnected and the media listener.
        cameraCapturer = null;
        videoView = null;
        progressBar = null;
        connectingText = null;
        super.onDestroy();
    }

    private void setupMedia() {
        // Without a context nothing is created and cameraCapturer stays null, so
        // checkPermissionsAndConnect does not connect.
        if (getContext() == null) {
            return;
        }

        // either front Camera or back camera
        if (doesDeviceHaveCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
            cameraCapturer = new CameraCapturer(getContext(), CameraCapturer.CameraSource.BACK_CAMERA);
        } else if (doesDeviceHaveCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
            cameraCapturer = new CameraCapturer(getContext(), CameraCapturer.CameraSource.FRONT_CAMERA);
        } else {
            // Returns with cameraCapturer null, which stops the caller from connecting while the
            // error dialog closes the video.
            showNoCameraError();
            return;
        }

        // set up video and audio tracks
        if (StringUtils.isNotEmpty(videoTrackName)) {
            // The true argument creates the track enabled, so capture starts at once.
            localVideoTrack = LocalVideoTrack.create(getContext(), true, cameraCapturer, videoTrackName);
        } else {
            localVideoTrack = LocalVideoTrack.create(getContext(), true, cameraCapturer);
        }

        if (StringUtils.isNotEmpty(audioTrackName)) {
            localAudioTrack = LocalAudioTrack.create(getContext(), true, audioTrackName);
        } else {
            localAudioTrack = LocalAudioTrack.create(getContext(), true);
        }

        // start video
        videoView.setMirror(false);
        localVideoTrack.addRenderer(videoView);
        videoView.setVideoScaleType(VideoScaleType.ASPECT_FIT);
    }

    /**
     * @param facing the facing of the camera
     * @return true if device has the camera with the passed in facing
     */
    private boolean doesDeviceHaveCamera(int facing) {
        // Reads the camera count on each pass and returns on the first camera whose facing
        // matches; with zero cameras the loop never runs and the result is false.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if device has at least two cameras
     */
    private boolean doesDeviceHaveMultipleCameras() {
        // Only the count is checked, not facing, so any two cameras show the toggle button for the
        // sender.
        return Camera.getNumberOfCameras() > 1;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.toggle_camera) {
            // toggle camera button clicked

            CameraCapturer.CameraSource previousCamera = cameraCapturer.getCameraSource();

            // switch camera
            cameraCapturer.switchCamera();

            // mirror video when switching from the back camera to the front camera
            videoView.setMirror(previousCamera == CameraCapturer.CameraSource.BACK_CAMERA);

        } else if (id == R.id.close) {
            // close button clicked

            if (isCurrentUserAlertSender()) {
                // The sender confirms before ending the broadcast, and the dialog's stop action
                // calls closeVideo; a viewer leaves at once.
                showCloseVideoConfirmation();
            } else {
                closeVideo();
            }
        }

    }

    /**
     * Closes the fragment
     */
    private void closeVideo() {
        // Uses VideoActivity.closeVideo when hosted there; any other host activity is finished,
        // and a detached fragment does nothing.
        if (getActivity() != null && getActivity() instanceof VideoActivity) {
                VideoActivity activity = (VideoActivity) getActivity();
                activity.closeVideo();
        } else {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Show close video confirmation
     */
    private void showCloseVideoConfirmation() {
        if (getActivity() == null) {
            return;
        }

        // set up stop and cancel actions
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
        // The stop action is drawn in red and runs closeVideo; the cancel action comes from
        // AlertViewAction.cancelAction.
        AlertView.AlertViewAction stopAction = new AlertView.AlertViewAction(getActivity().getResources().getString(R.string.stop_streaming), this::closeVideo, AlertView.AlertViewActionColor.RED);

        // set up dialog title and message
        String title = getActivity().getResources().getString(R.string.confirm);
        String message = getString(R.string.stop_streaming_confirmation);

        // show dialog
        AlertView.AlertViewType type = AlertView.AlertViewType.INFO;
        new AlertView(getActivity(), type, title, message, stopAction, cancelAction).show();
    }

    /**
     * Retrieve token from the server
     */
    public void retrieveToken() {

        if (alert != null && alert.getOrgUnit() != null) {
            // The request goes to the API of the alert's own core, chosen through ApiCache by the
            // org unit's core value; the callback reports a success flag and a JSON response.
            ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class).startVideoCall(alert, (success, response) -> {
                if (success && response != null) {

                    // All three fields are stored before the token is checked, so the track names
                    // are ready when setupMedia runs.
                    accessToken = response.optString("token");
                    audioTrackName = response.optString("audioTrackName");
                    videoTrackName = response.optString("videoTrackName");

                    // An empty or missing token ends in the connection error, just like a failed
                    // request or an alert without an org unit.
                    if (!StringUtils.isEmpty(accessToken)) {

                        checkPermissionsAndConnect(accessToken);

                    } else {
                        showConnectionFailureError();
                    }
                } else {
                    showConnectionFailureError();
                }
            });
        } else {
            showConnectionFailureError();
        }
    }

    /**
     * Connect to room
     *
     * @param accessToken access token for connecting
     */
    private void connectToRoom(String accessToken) {

        // A detached fragment skips connecting silently, without a dialog.
        if(getContext() == null) {
            return;
        }

        // viewer just connects to room, does not share video
        if (alert != null && !alert.getSenderId().equals(getCurrentUser().id)) {
            // A viewer takes voice-call audio focus and the speakerphone before joining. The room
            // is named by the alert id, so the sender and the viewers meet in the same room.
            setAudioFocus(true);
            ConnectOptions connectOptions = new ConnectOptions.Builder(accessToken)
                    .roomName(alert.getId())
                    .build();
            room = Video.connect(getContext(), connectOptions, roomListener());
            return;
        }

        // broadcaster shares video and audio tracks
        ArrayList<LocalVideoTrack> localVideoTracks = new ArrayList<LocalVideoTrack>() {{
            add(localVideoTrack);
        }};
        ArrayList<LocalAudioTrack> localAudioTracks = new ArrayList<LocalAudioTrack>() {{
            add(localAudioTrack);
        }};
        ConnectOptions connectOptions = new ConnectOptions.Builder(accessToken)
                .roomName(alert.getId())
                .audioTracks(localAudioTracks)
                .videoTracks(localVideoTracks)
                .build();
        // Both roles store the returned Room at once, before onConnected, so onDestroy can
        // disconnect a connection that is still being set up.
        room = Video.connect(getContext(), connectOptions, roomListener());
    }

    /**
     * Check permissions, ask for permissions if not obtained
     *
     * @param token access token for connecting
     */
    private void checkPermissionsAndConnect(String token) {

        // viewers don't need camera and microphone permissions
        if (alert != null && !alert.getSenderId().equals(getCurrentUser().id)) {
            connectToRoom(token);
            return;
        }

        // request camera permission
        if (!ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.CAMERA)) {
            // The camera is asked for first with request code 3. Once that is answered,
            // onRequestPermissionsResult calls back here and the microphone is asked for with code
            // 4, so the two prompts come one after the other.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
        }

        // request microphone permission
        else if (!ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 4);
        }

        // permissions granted
        // initialize the local media tracks and connect to the Twilio room
        else {
            // Tracks are built only when both permissions are granted. A missing camera leaves
            // cameraCapturer null and skips the connect, since showNoCameraError already closes
            // the video.
            setupMedia();
            if (cameraCapturer != null) {
                connectToRoom(token);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // check if camera permission was granted
        if (requestCode == 3) {
            if (!ApplicationPermissionsManager.permissionsGranted(getActivity(), Manifest.permission.CAMERA)) {
                showCameraPermissionsError();
                return;
            }
        }

        // check if microphone permission was granted
        else if (requestCode == 4) {
            if (!ApplicationPermissionsManager.permissionsGranted(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                showAudioPermissionsError();
                return;
            }
        }

        // With no stored token the whole chain restarts from retrieveToken, whose callback runs
        // the permission check again.
        if (accessToken != null) {
            checkPermissionsAndConnect(accessToken);
        } else {
            retrieveToken();
        }
    }

    /**
     * Show error dialog and quit
     *
     * @param message string resource of the message to show to the user
     */
    private void showErrorAndQuit(int message) {

        // Without a context no dialog can be built, so the video closes at once.
        if (getContext() == null) {
            closeVideo();
            return;
        }

        // set up dialog title and message
        String title = getContext().getResources().getString(R.string.error);
        String errorMessage = getContext().getResources().getString(message);

        // set up dialog action
        AlertView.AlertViewAction action = AlertView.AlertViewAction.okAction(getContext());

        // Pressing OK closes the video.
        action.setListener(this::closeVideo);

        // show dialog
        AlertView.AlertViewType type = AlertView.AlertViewType.ERROR;
        new AlertView(getContext(), type, title, errorMessage, action).show();
    }

    /**
     * Show no camera error
     **/
    private void showNoCameraError() {
        showErrorAndQuit(R.string.no_camera_error);
    }

    /**
     * Show camera permission error
     **/
    private void showCameraPermissionsError() {
        showErrorAndQuit(R.string.camera_permission_error);
    }

    /**
     * Show audio permission error
     **/
    private void showAudioPermissionsError() {
        showErrorAndQuit(R.string.audio_permissions_error);
    }

    /**
     * Show connection failure error
     **/
    private void showConnectionFailureError() {
        showErrorAndQuit(R.string.video_connection_error);
    }

    /**
     * Show disconnection error
     **/
    private void showDisconnectionError() {
        showErrorAndQuit(R.string.video_connection_lost);
    }

    /**
     * Show not broadcasting alert.
     **/
    private void showVideoNotBroadcastingAlert() {
        // Unlike showErrorAndQuit, a missing context just returns and leaves the video open.
        if (getContext() == null) {
            return;
        }

        // set up dialog message
        String message = alert.getSenderName() + " " + getContext().getResources().getString(R.string.not_broadcasting_video);

        // set up dialog action
        AlertView.AlertViewAction action = AlertView.AlertViewAction.okAction(getContext());
        action.setListener(this::closeVideo);

        // show dialog
        AlertView.AlertViewType type = AlertView.AlertViewType.INFO;
        // The dialog has no title, and its OK action closes the video.
        new AlertView(getContext(), type, null, message, action).show();
    }

    private void updateViewersLabel() {
        if(room == null) {
            return;
        }

        if (getView() != null) {
            getView().findViewById(R.id.viewers_text).setVisibility(View.VISIBLE);
            // Counts every remote participant, so for a sender with three people watching the
            // label reads 3 followed by the viewers string; it is refreshed on connect and on each
            // participant join or leave.
            String viewersCountStr = room.getRemoteParticipants().size() + " " + getString(R.string.viewers);
            ((TextView) getView().findViewById(R.id.viewers_text)).setText(viewersCountStr);
        }
    }

    private void setAudioFocus(boolean setFocus) {
        if (setFocus) {
            // The mode is saved before it is changed so that setAudioFocus(false) can put it back.
            previousAudioMode = audioManager.getMode();
            // Request audio focus before making any device switch.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            /*
             * Viewers listen through the speakerphone.
             */
            if (alert != null && !alert.getSenderId().equals(getCurrentUser().id)) {
                // For the sender the current speaker route is left unchanged here.
                audioManager.setSpeakerphoneOn(true);
            }
        } else {
            audioManager.setMode(previousAudioMode);
            audioManager.abandonAudioFocus(null);
            // Release leaves the speakerphone on and the microphone unmuted for both roles.
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMicrophoneMute(false);
        }
    }

    /**
     * Check if the user broadcasting this alert is in the room
     */
    private boolean isAlertSenderInRoom(Room room) {
        // A null room, as before connecting or after onDisconnected cleared the field, counts as
        // sender absent.
        if (room == null) {
            return false;
        }

        for (RemoteParticipant participant : room.getRemoteParticipants()) {
            try {
                // Each remote participant is converted so its id can be read. The first one whose
                // id equals the alert's sender id gets the media listener, so this check also
                // wires the sender's video into the view.
                TitanVideoParticipant remoteParticipant = new TitanVideoParticipant(participant);
                if (alert != null && remoteParticipant.id.equals(alert.getSenderId())) {
                    participant.setListener(mediaListener());
                    return true;
                }
            } catch (Exception exception) {
                // A participant that cannot be converted is skipped and the scan goes on.
                continue;
            }
        }
        return false;
    }

    private Room.Listener roomListener() {
        return new Room.Listener() {

            @Override
            public void onConnected(Room room) {

                // hide connecting progress bar and show live text
                if(progressBar == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                connectingText.setVisibility(View.GONE);

                // show viewers text
                updateViewersLabel();

                if (getView() != null) {
                    // The live indicator is shown for both roles once connected.
                    getView().findViewById(R.id.live_text).setVisibility(View.VISIBLE);
                }

                // don't show not broadcasting alert for the alert sender
                if (alert != null && alert.getSenderId().equals(getCurrentUser().id)) {
                    return;
                }

                // the alert sender is not in the room when user is connected, so show the not broadcasting alert
                if (!isAlertSenderInRoom(room)) {
                    showVideoNotBroadcastingAlert();
                }
            }

            @Override
            public void onConnectFailure(Room room, TwilioException e) {
                // A connect failure ends with the connection error dialog, which closes the video.
                showConnectionFailureError();
            }

            @Override
            public void onReconnecting(Room room, TwilioException twilioException) {
                // Reconnect attempts are only logged; the UI keeps its live state.
                Log.d(TAG, "onReconnecting: Reconnecting to room.");
            }

            @Override
            public void onReconnected(Room room) {
                Log.d(TAG, "onReconnected: Reconnected to room.");
            }

            @Override
            public void onDisconnected(Room room, TwilioException e) {
                // The field is cleared first so onResume and updateViewersLabel treat the fragment
                // as not connected; the check below uses the callback's own room argument.
                VideoFragment.this.room = null;

                // For a viewer, the handling below runs only when the sender is still among the
                // remote participants; otherwise this returns quietly.
                if (!isCurrentUserAlertSender() && !isAlertSenderInRoom(room)) {
                    return;
                }

                // onDestroy's own disconnect sets the flag, so closing the screen produces no
                // error dialog here and audio is released by onDestroy instead.
                if (!disconnectedFromOnDestroy) {
                    setAudioFocus(false);
                    showDisconnectionError();
                }
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
                // Only the viewer count changes when someone joins.
                updateViewersLabel();
            }

            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
                updateViewersLabel();

                // don't continue if the current participant is the alert sender
                if (alert != null && alert.getSenderId().equals(getCurrentUser().id)) {
                    return;
                }

                // check if the remote participant for which onParticipantDisconnected is called is the alert sender
                try {
                    // A participant that cannot be converted is logged and ignored.
                    TitanVideoParticipant participant = new TitanVideoParticipant(remoteParticipant);
                    if (alert != null && participant.id.equals(alert.getSenderId())) {
                        // When the sender leaves, the broadcast is over for viewers, who get the
                        // not-broadcasting dialog.
                        showVideoNotBroadcastingAlert();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // Recording events are not handled.
            @Override
            public void onRecordingStarted(Room room) {
            }

            @Override
            public void onRecordingStopped(Room room) {
            }
        };
    }

    private RemoteParticipant.Listener mediaListener() {
        // Installed on the sender's participant by isAlertSenderInRoom. Of its callbacks, only the
        // video subscribe, unsubscribe, enable and disable ones act, and all of them act on
        // videoView.
        return new RemoteParticipant.Listener() {
            @Override
            public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
            }

            @Override
            public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
            }

            @Override
            public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException) {
            }

            @Override
            public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {
            }

            @Override
            public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {
            }

            @Override
            public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }

            @Override
            public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                // Remote video draws unmirrored into the same view used for the local preview; the
                // null check covers callbacks that arrive after onDestroy.
                if (videoView != null) {
                    videoView.setMirror(false);
                    remoteVideoTrack.addRenderer(videoView);
                }
            }

            @Override
            public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException) {
            }

            @Override
            public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
            }

            @Override
            public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {
                if (videoView != null) {
                    // The renderer is removed when the subscription ends, so the view stops
                    // drawing a track that is gone.
                    remoteVideoTrack.removeRenderer(videoView);
                }
            }

            @Override
            public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
            }

            @Override
            public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
            }

            @Override
            public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException) {
            }

            @Override
            public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {
            }

            @Override
            public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {
            }

            @Override
            public void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

            }

            @Override
            public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                // A track that is enabled again is reattached only when the publication still
                // holds a subscribed track.
                if(remoteVideoTrackPublication.getRemoteVideoTrack() != null && videoView != null) {
                    videoView.setMirror(false);
                    remoteVideoTrackPublication.getRemoteVideoTrack().addRenderer(videoView);
                }
            }

            @Override
            public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {
                // Disabling detaches the renderer, and the next enable reattaches it.
                if(remoteVideoTrackPublication.getRemoteVideoTrack() != null && videoView != null) {
                    remoteVideoTrackPublication.getRemoteVideoTrack().removeRenderer(videoView);
                }
            }
        };
    }
}
