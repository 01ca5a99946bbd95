/*
 * Runs the screen for a voice conference call held by the shared static VoiceCallManager. It
 * checks the microphone permission, starts the call when none is active, and drives the speaker,
 * mute and hang-up controls. Every three seconds a Timer polls the alert or chat participant
 * endpoint, chosen by call type, drops the current user from the result and shows the others in an
 * avatar list. isOnSpeaker and isMuted mirror AudioManager and manager state, and refreshUI
 * redraws the icons from them after each toggle. The static instance lets closeInstance and
 * onCallDisconnected finish the live screen, and onDestroy stops polling and detaches the
 * listener.
 */
package swipe.android.titanHst.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.CallType;
import swipe.android.titanHst.activities.main.VoiceCallManager;
import swipe.android.titanHst.adapters.AvatarListAdapter;
import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.UserChatAPI;
import swipe.android.titanHst.data.TitanUserName;
import swipe.android.titanHst.data.UserChatSession;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.model.userchat.UserChatParticipant;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LoadingView;
import swipe.android.titanHst.views.LoadingViewHolder;
import swipe.android.titanHst.voice.SoundPoolManager;

/**
 * Voice call screen
 * Represents a voice conference call in progress.
 */

public class VoiceConferenceActivity extends AppCompatActivity implements LoadingViewHolder, UserActivity, View.OnClickListener, VoiceCallManager.VoiceCallManagerListener, AvatarListAdapter.AvatarListAdapterListener {


    /**
     * Intent extra key for the serialized TitanUser that getCurrentUser returns and that is
     * filtered out of the participant lists.
     */
    public static final String USER_ARGUMENT = "USER";
    /**
     * Intent extra flag meaning the screen is reopened for a call already in progress, which
     * changes how the starting speaker state is chosen.
     */
    public static final String OPEN_ONGOING_ARGUMENT = "OPEN_ONGOING";

    private static final String TAG = "VoiceConferenceActivity";
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;

    /**
     * Last screen created; onCreate sets it and onDestroy clears it, so static callers can finish
     * the live screen.
     */
    private static VoiceConferenceActivity instance;
    /**
     * Set by goToChat just before finishing so that onPause hands off to the manager's chat
     * navigation.
     */
    boolean goToChat = false;
    public boolean isMuted = false;
    public boolean isOnSpeaker;
    public boolean isRefreshingParticipants;
    /**
     * Shared call manager that is read here but never assigned in this class; most methods check
     * it for null before use.
     */
    public static VoiceCallManager voiceCallManager;

    private boolean isOngoing;
    private AvatarListAdapter avatarListAdapter;
    private TextView waitingForOthersText;
    private TextView speakerIcon;
    private TextView muteIcon;
    private LinearLayout.LayoutParams muteIconOrig;
    private LinearLayout.LayoutParams speakerIconOrig;
    private LoadingView loadingView;
    private TitanUser user;
    private ImageView backArrow;

    /**
     * Polls participants every three seconds once startParticipantsPolling runs, and is cancelled
     * in onDestroy.
     */
    private Timer participantRefreshTimer = new Timer();

    private AudioManager audioManager;
    /**
     * MODE_INVALID marks that no audio mode is saved yet; setAudioFocus stores the mode here and
     * later restores it.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean userSaysNoToMic = false;
    boolean isCallOver = false;
    /**
     * True while the delayed call start posted in onCreate is waiting, so onResume does not start
     * a second call.
     */
    private boolean callStartPending = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Sets the accessibility manager
        TitanUtils.setAccessibilityManager((AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE));

        // Applies the accessible theme if accessibility features are on
        if (TitanUtils.getAccessibilityFeaturesEnabled(this)) {
            // Themes are set before super.onCreate and setContentView so inflated views pick them
            // up; if both checks pass, the negative-colors theme set second wins.
            setTheme(R.style.AppTheme_Accessible);
        }

        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            setTheme(R.style.AppTheme_NegativeColors);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice);
        findViewById(R.id.end_call).setOnClickListener(this);
        // May be null if the extra is missing, in which case the participant filters compare
        // against a null user.
        user = (TitanUser) getIntent().getSerializableExtra(USER_ARGUMENT);
        isOngoing = getIntent().getBooleanExtra(OPEN_ONGOING_ARGUMENT, false);

        waitingForOthersText = findViewById(R.id.waiting_for_others);

        speakerIcon = findViewById(R.id.speaker);
        speakerIcon.setOnClickListener(this);
        speakerIconOrig = (LinearLayout.LayoutParams) speakerIcon.getLayoutParams();
        muteIcon = findViewById(R.id.mute);
        muteIcon.setOnClickListener(this);
        muteIconOrig = (LinearLayout.LayoutParams) muteIcon.getLayoutParams();

        loadingView = findViewById(R.id.loading_view);
        backArrow = findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(this);

        TextView goToMessage = findViewById(R.id.message);
        goToMessage.setOnClickListener(this);

        if(TitanUtils.getAccessibilityFeaturesEnabled(this) || TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            // Index 1 of getCompoundDrawables is the top drawable, which is where the icon images
            // are placed.
            speakerIcon.getCompoundDrawables()[1].setColorFilter(TitanUtils.getTitanColor(this, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            muteIcon.getCompoundDrawables()[1].setColorFilter(TitanUtils.getTitanColor(this, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            goToMessage.getCompoundDrawables()[1].setColorFilter(TitanUtils.getTitanColor(this, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        }

        String headerString = getString(R.string.call);
        String subheaderText = "";
        // Without a manager the header falls back to the generic "call" string and an empty
        // subheader.
        if(voiceCallManager != null) {
            headerString = voiceCallManager.getCallHeaderName();
            subheaderText = voiceCallManager.getCallSubHeaderName();
            // Registers as the secondary listener so onCallConnected and onCallDisconnected reach
            // this screen.
            voiceCallManager.setSecondaryVoiceCallManagerListener(this);
        }
        //Check mic and starts the call
        if (!checkPermissionForMicrophone()) {
            // The call is not started here; onRequestPermissionsResult starts it once the user
            // grants access.
            requestPermissionForMicrophone();
        } else if(voiceCallManager != null && voiceCallManager.activeCall == null) {
            showLoadingView();
            Handler newHandler = new Handler(Looper.getMainLooper());
            callStartPending = true;
            // The start is delayed by 250 ms on the main looper. onResume, which runs in between,
            // sees callStartPending and skips its own start.
            newHandler.postDelayed(() -> {
                callStartPending = false;
                voiceCallManager.startVoiceCall();
            }, 250);
        } else {
            hideLoadingView();
        }

        TextView callNameHeader = findViewById(R.id.call_name_header);
        callNameHeader.setText(headerString);

        TextView callNameSubheader = findViewById(R.id.call_name_subheader);
        callNameSubheader.setText(subheaderText);
        if(TitanUtils.isAccessibilityNegativeColorsEnabled())
        {
            callNameHeader.setTextColor(ContextCompat.getColor(TitanApplication.getContext(), R.color.black));
            callNameSubheader.setTextColor(ContextCompat.getColor(TitanApplication.getContext(), R.color.black));
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // if user clicks go back to ongoing call, we must toggle the opposite of what we're told, otherwise, check
        // if TalkBack is enabled, in which case the speaker starts off
        if (isOngoing && voiceCallManager != null) {
            // toggleSpeakerPhone below flips isOnSpeaker, so each branch stores the opposite of
            // the state to apply. For example, if the manager reports speaker on, false is stored
            // here and the toggle turns it back on.
            isOnSpeaker = !voiceCallManager.isOnSpeaker();
        } else if (TitanUtils.isAccessibilityTalkBackEnabled()) {
            // After the toggle this branch leaves the speaker on.
            isOnSpeaker = false;
        } else {
            // After the toggle this branch applies the opposite of the current speakerphone state.
            isOnSpeaker = audioManager.isSpeakerphoneOn();
        }

        // Also requests audio focus and switches to communication mode, saving the prior mode.
        toggleSpeakerPhone();

        // Taken from the device state so the mute icon matches what the microphone is actually
        // doing.
        isMuted = audioManager.isMicrophoneMute();

        // set the instance, so we can access the current running instance from anywhere.
        instance = this;


        if(getSupportActionBar() != null){
            getSupportActionBar().hide();
            if(TitanUtils.getAccessibilityFeaturesEnabled(this) || TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                ColorDrawable background = new ColorDrawable(TitanUtils.getTitanColor(this, R.attr.colorPrimary));
                getSupportActionBar().setBackgroundDrawable(background);
            }
        }

        avatarListAdapter = new AvatarListAdapter(this, getCurrentUser(), this);
        RecyclerView avatarList = findViewById(R.id.avatar_list);
        avatarList.setLayoutManager(new LinearLayoutManager(this));
        avatarList.setAdapter(avatarListAdapter);

        // Returns without polling if there is no manager or reference object yet.
        startParticipantsPolling();

        refreshUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(voiceCallManager != null && voiceCallManager.activeCall == null) {
            if (!checkPermissionForMicrophone()) {
                if (userSaysNoToMic) {
                    displayMicPermissionsError();
                } else {
                    requestPermissionForMicrophone();
                }
            } else if (!callStartPending) {
                showLoadingView();
                voiceCallManager.startVoiceCall();
            }
        }
    }

    public void refreshUI() {
        // if the speaker is on, display the filled speaker icon
        if (isOnSpeaker) {
            speakerIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.speaker_filled, 0, 0);
            // The saved layout params are put back only when an icon is shown filled.
            speakerIcon.setLayoutParams(speakerIconOrig);
            speakerIcon.setContentDescription(getString(R.string.speaker_button_on));
        } else {
            speakerIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.speaker, 0, 0);
            speakerIcon.setContentDescription(getString(R.string.speaker_button_off));
        }

        // if the mic is muted, display it. If not, display the mic icon like normal.
        if(isMuted) {
            muteIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.mute_filled, 0, 0);
            muteIcon.setLayoutParams(muteIconOrig);
            muteIcon.setContentDescription(getString(R.string.mute_button_on));

        } else {
            muteIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.mute, 0, 0);
            muteIcon.setContentDescription(getString(R.string.mute_button_off));
        }

        if(TitanUtils.getAccessibilityFeaturesEnabled(this) || TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            // Drawables replaced above do not keep the earlier color filter, so it is applied
            // again each redraw.
            speakerIcon.getCompoundDrawables()[1].setColorFilter(TitanUtils.getTitanColor(this, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            muteIcon.getCompoundDrawables()[1].setColorFilter(TitanUtils.getTitanColor(this, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void startParticipantsPolling() {
        // The TimerTask reads voiceCallManager on each tick, so polling is only scheduled when a
        // call reference exists.
        if(voiceCallManager == null || voiceCallManager.referenceObject == null) {
            return;
        }
        if(participantRefreshTimer == null) {
            participantRefreshTimer = new Timer();
        }
        // First run is immediate and repeats every 3000 ms on the Timer's own thread. Call types
        // other than ALERT and CHAT poll nothing.
        participantRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(voiceCallManager.getCallType() == CallType.ALERT) {
                    refreshAlertParticipants();
                } else if(voiceCallManager.getCallType() == CallType.CHAT) {
                    refreshConversationParticipants();
                }
            }
        }, 0, 3000);
    }

    //Checks if other users are on the call yet
    private void refreshAlertParticipants() {
        // Skips a tick while a previous alert request is still outstanding; the flag is cleared
        // when its callback arrives.
        if(isRefreshingParticipants) {
            return;
        }
        if(voiceCallManager == null || voiceCallManager.referenceObject == null) {
            return;
        }

        // For alert calls the reference object is a TitanAlert; its org unit's core selects the
        // AlertsApi instance.
        TitanAlert conference = (TitanAlert) voiceCallManager.referenceObject;
        isRefreshingParticipants = true;
        ApiCache.coreApi(conference.getOrgUnit().core, AlertsApi.class).getAlertConferenceParticipants(conference, (success, response) -> {
            isRefreshingParticipants = false;
            // A null response or missing app context drops the update and leaves the current list
            // as it is.
            if (response == null || TitanApplication.getContext() == null) {
                return;
            }
            List<TitanUserName> names = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
                try {
                    JSONObject participant = response.getJSONObject(i);
                    // Each entry holds its user under _embedded.user. An entry missing a field
                    // throws and is skipped by the catch, so the other entries still show.
                    JSONObject user = participant.getJSONObject("_embedded").getJSONObject("user");
                    String firstName = user.getString("firstName");
                    String lastName = user.getString("lastName");
                    String userId = user.getString("id");
                    // Excludes the signed-in user. For example, three entries including this user
                    // give two names, which hides the waiting text.
                    if (!userId.equals(getCurrentUser().id)) {
                        names.add(new TitanUserName(firstName, lastName));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (avatarListAdapter != null) {
                updateParticipantsList(names);
            }
        });
    }

    private void refreshConversationParticipants() {
        if(voiceCallManager == null) {
            return;
        }
        UserChatAPI conversationApi = ApiCache.userChatApi();
        // For chat calls the reference object is cast to UserChatSession, and its url is sent with
        // the reference id.
        UserChatSession session = (UserChatSession) voiceCallManager.referenceObject;
        conversationApi.getConferenceCallParticipants(voiceCallManager.referenceId, session.url, (success, response) -> {
            // The loading view is hidden on every response, even a failed one, before the success
            // check.
            hideLoadingView();
            if (!success || response == null) {
                return;
            }
            if(TitanApplication.getContext() == null) {
                return;
            }
            // Without a participants array nothing changes on screen.
            JSONArray participants = response.optJSONArray("participants");
            if(participants == null) {
                return;
            }
            List<TitanUserName> names = new ArrayList<>();
            for (int i=0; i<participants.length(); i++) {
                try {
                    JSONObject participantJson = participants.getJSONObject(i);
                    // An entry that fails to parse or lacks a userId is skipped silently by the
                    // catch below.
                    UserChatParticipant participant = new UserChatParticipant(participantJson);
                    if(!participant.userId.equals(getCurrentUser().id)) {
                        names.add(new TitanUserName(participant.name));
                    }
                } catch (Exception e) {
                }
            }
            if (avatarListAdapter != null) {
                updateParticipantsList(names);
            }
        });
    }

    private void updateParticipantsList(List<TitanUserName> names) {
        // Null or empty input shows the waiting-for-others text, and the adapter still receives
        // the list as given.
        if(names != null && names.size() > 0) {
            waitingForOthersText.setVisibility(View.GONE);
        } else {
            waitingForOthersText.setVisibility(View.VISIBLE);
        }
        avatarListAdapter.updateParticipants(names);
    }

    // onClick methods
    @Override
    public void onClick(View view) {
        // Routes each control by view id; an unlisted id does nothing.
        switch (view.getId()) {
            case R.id.message:
                goToChat();
                break;
            case R.id.end_call:
                hangUpClicked();
                break;

            case R.id.speaker:
                toggleSpeakerPhone();
                break;

            case R.id.mute:
                toggleMute();
                break;

            case R.id.back_arrow:
                onBackPressed();
                break;


        }
    }

    // Completely hangs up the call
    public void hangUpClicked() {

        // fully exit on hanging up and not just hide the view
        if (voiceCallManager != null) {
            // Marks the call over before endCall so onDestroy clears the static instance. The
            // screen itself is not finished here.
            isCallOver = true;
            voiceCallManager.endCall();
        }
    }

    public void goToChat() {
        // closeInstance finishes the screen, and the flag makes onPause call the manager's
        // goToChat.
        goToChat = true;
        closeInstance();
    }

    public void toggleSpeakerPhone() {
        // Flips first, then pushes the new value to AudioManager and the manager so all three
        // agree before the redraw.
        isOnSpeaker = !isOnSpeaker;
        // Focus is requested on every toggle, even when turning the speaker off.
        setAudioFocus(true);
        audioManager.setSpeakerphoneOn(isOnSpeaker);
        if(voiceCallManager != null) {
            voiceCallManager.setOnSpeaker(isOnSpeaker);
        }
        if(isOnSpeaker) {
            speakerIcon.announceForAccessibility(getString(R.string.speaker_on));
        } else {
            speakerIcon.announceForAccessibility(getString(R.string.speaker_off));
        }
        refreshUI();
    }


    public void toggleMute() {
        // Mute only changes during an active call, so isMuted keeps its value until a call exists.
        if(voiceCallManager == null || voiceCallManager.activeCall == null) {
            return;
        }
        isMuted = !isMuted;
        // Mute is set both on the device microphone and on the call through the manager.
        audioManager.setMicrophoneMute(isMuted);
        voiceCallManager.setCallMute(isMuted);
        if(isMuted) {
            muteIcon.announceForAccessibility(getString(R.string.mute_on));
        } else {
            muteIcon.announceForAccessibility(getString(R.string.mute_off));
        }
        refreshUI();
    }

    public void resetUI() {
        // Turns the speaker off, releases focus and restores the saved audio mode, then redraws.
        isOnSpeaker = false;
        audioManager.setSpeakerphoneOn(false);
        setAudioFocus(false);
        refreshUI();
    }

    // change the audio focus for the current audio manager
    public void setAudioFocus(boolean yes) {
        // A null AudioManager, before onCreate assigns it, makes this a no-op.
        if(audioManager != null) {
            if (yes) {
                // The mode is saved only on the first enable, so later enables keep the original
                // mode until a disable restores it.
                if (savedAudioMode == AudioManager.MODE_INVALID) {
                    savedAudioMode = audioManager.getMode();
                }

                // Transient focus on the voice-call stream with no change listener, then
                // communication mode for call audio routing.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                if (savedAudioMode != AudioManager.MODE_INVALID) {
                    audioManager.setMode(savedAudioMode);
                    savedAudioMode = AudioManager.MODE_INVALID;
                }
                // Focus is abandoned even when no mode was saved.
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    // handle back press
    @Override
    public void onBackPressed() {
        // Leaves by finishing the tracked instance rather than the default back behaviour.
        closeInstance();

    }

    // pause the current activity
    @Override
    protected void onPause() {
        super.onPause();
        if(goToChat && voiceCallManager != null) {
            // Runs on pause after goToChat set the flag, handing off to the manager's chat
            // navigation.
            voiceCallManager.goToChat();
        }
        // Stores the time of this pause through TitanUtils.saveLastActivityTime.
        TitanUtils.saveLastActivityTime(this);
    }

    // stop polling, release sounds and detach from the call manager
    @Override
    public void onDestroy() {
        // Stops further participant polls; the Timer is not reused after this.
        participantRefreshTimer.cancel();
        SoundPoolManager.getInstance(TitanApplication.getContext()).release();
        // The static instance is cleared when it points here, so a closed screen is not kept in
        // memory.
        if(isCallOver || instance == this) {
            instance = null;
        }
        if(voiceCallManager != null) {
            // Detaches so manager callbacks stop reaching a destroyed screen.
            voiceCallManager.setSecondaryVoiceCallManagerListener(null);
        }
        super.onDestroy();
    }



    /**
     * Finishes the screen stored in instance, which may differ from the caller; with no instance
     * it does nothing.
     */
    public static void closeInstance() {
        // kill this activity and return to the conversation
        if (instance != null) {
            instance.finish();
        }
    }

    public boolean checkPermissionForMicrophone() {
        // Checked against the application context; true only for a granted RECORD_AUDIO.
        int resultMic = ContextCompat.checkSelfPermission(TitanApplication.getContext(), Manifest.permission.RECORD_AUDIO);
        return resultMic == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForMicrophone() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is asked for, so only the first result is read; an empty result is
        // ignored.
        if (requestCode == MIC_PERMISSION_REQUEST_CODE && permissions.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(voiceCallManager != null) {
                    voiceCallManager.startVoiceCall();
                    // Reapplies the mute state read in onCreate to the new call.
                    voiceCallManager.setCallMute(isMuted);
                }
            } else {
                // Remembered so onResume shows the error instead of asking again each time the
                // screen resumes.
                userSaysNoToMic = true;
                displayMicPermissionsError();
            }
        }
    }

    private void displayMicPermissionsError() {
        // Pressing OK finishes the screen, since a call cannot run without the microphone.
        AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(getResources().getString(R.string.ok), this::finish);
        String error = getResources().getString(R.string.mic_permissions_error);
        new AlertView(this, AlertView.AlertViewType.INFO, error, null, okAction).show();
    }

    @Override
    public void dimView() {
        loadingView.dim();
    }

    @Override
    public void showLoadingView() {
        // Null-safe because the loading view is only found after setContentView in onCreate.
        if(loadingView != null) {
            loadingView.show();
        }
    }

    @Override
    public void hideLoadingView() {
        if(loadingView != null) {
            loadingView.hide();
        }
    }

    @Override
    public TitanUser getCurrentUser() {
        return user;
    }

    @Override
    public void onCallConnected() {
        hideLoadingView();
    }

    @Override
    public void onCallDisconnected() {
        // Marks the call over, releases audio focus and restores the mode, then closes the tracked
        // screen, or this one when none is tracked.
        isCallOver = true;
        setAudioFocus(false);
        if(instance != null) {
            instance.finish();
        } else {
            finish();
        }
    }


    /**
     * Avatar taps take no action on this screen.
     */
    @Override
    public void selectedAvatar(String team) {

    }

}
