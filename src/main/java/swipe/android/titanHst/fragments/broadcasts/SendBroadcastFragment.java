/*
 * Runs the broadcast compose screen. It holds the form adapter and opens the recipient,
 * preset-recipient and schedule screens, then collects their results through callbacks. The result
 * goes to a message sender or, when a preset is being edited, to a preset creator. Control runs
 * from the menu's send item to a recipient screen and back through a selection callback, then
 * through beginSendFlow (optional confirmation), sendClicked (optional social-media check) and
 * prepareAndSend. The success and error callbacks reset isSending and navigate away. Audio uses
 * one WAV recorder and three amplitude lists, and setters that may run before onCreate build the
 * adapter on demand.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.ExoPlayerActivity;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.broadcasts.SendBroadcastAdapter;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.data.AudioRecordWav;
import swipe.android.titanHst.data.BroadcastMessageSender;
import swipe.android.titanHst.data.BroadcastMessagesStore;
import swipe.android.titanHst.data.PresetBroadcastMessageCreator;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.CreatePresetFragment;
import swipe.android.titanHst.fragments.FullImageFragment;
import swipe.android.titanHst.fragments.PDFOpenerFragment;
import swipe.android.titanHst.fragments.PresetBroadcastRecipientsFragment;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanMediaAttachment;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanOrgUnitConfiguration;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod;
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;
import swipe.android.titanHst.utils.MediaUtils;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.ScrollableDialog;
import swipe.android.titanHst.views.dialogs.UploadingDialog;

public class SendBroadcastFragment extends BroadcastFormFragment implements SendBroadcastAdapter.SendBroadcastFormListener,
        BroadcastRecipientsFragment.BroadcastRecipientsSelection, PresetBroadcastsFragment.PresetBroadcastSelection,
        PresetBroadcastRecipientsFragment.PresetBroadcastRecipientsSelection,
        AudioRecordWav.AudioPlaybackCompletion, ScheduleBroadcastFragment.ScheduleBroadcastFragmentListener {

    private static final String TAG = "SendBroadcastFragment";
    /**
     * Sender for the current broadcast, kept in a field so the upload dialog's cancel action can
     * reach it and stop its upload.
     */
    BroadcastMessageSender broadcastMessageSender;
    /**
     * Text to prefill. onCreate reads it from saved form data, and a preset or setMessageInput can
     * replace it. onCreateView writes it into the adapter.
     */
    private String initialMessageInput;
    /**
     * Preset chosen for this form. When set, the send item leads to the preset recipients screen,
     * and the preset's recording or media is loaded into the form.
     */
    protected TitanPresetBroadcastMessage selectedPreset;
    /**
     * Main-looper handler that drives the amplitude ticker; onDestroy removes every callback and
     * message queued on it.
     */
    private android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

    /**
     * Argument keys read once in onCreate and then removed from the arguments bundle.
     */
    protected static final String IS_EMERGENCY_KEY = "IS_EMERGENCY_KEY";
    protected static final String IS_SCHEDULED_KEY = "IS_SCHEDULED_KEY";

    /**
     * Media handed over through setSharedMedia. While sharedMediaId is set, a send with an
     * attachment reuses that id instead of uploading the file. attachmentDeleted clears both
     * fields.
     */
    private String sharedMediaId;
    private TitanFileAttachment sharedAttachment;
    protected SendBroadcastAdapter adapter;
    protected BroadcastType broadcastType = BroadcastType.NORMAL;

    /**
     * True while a send or save is running. It disables the send item and blocks back navigation.
     * It is cleared on cancel, on error and on the success paths.
     */
    private boolean isSending = false;
    /**
     * Set when a user who may only send presets sends one. shouldGoBackToRoot then skips the
     * discard prompt, and onResume shows the success prompt again and returns to root.
     */
    private boolean hasOnlySentAPreset = false;
    PresetBroadcastMessageCreator presetBroadcastMessageCreator;
    /**
     * When true, the form saves a preset through PresetBroadcastMessageCreator instead of sending
     * a broadcast, and skips the send confirmation.
     */
    protected boolean editingPreset = false;

    private AlertView successPrompt;
    private AudioRecordWav wavAudioRecorder;
    private AudioManager audioManager;
    /**
     * Tick period in milliseconds of the amplitude ticker. It is also passed as the interval when
     * a waveform is generated from a downloaded audio file.
     */
    public static final int AUDIO_UPDATE_INTERVAL = 20;

    /**
     * playbackAmplitudes holds the values still to draw. Recording fills it, and playback pops one
     * value per tick and moves it into nextPlaybackAmplitudes. That list replaces
     * playbackAmplitudes when playback completes, so the next play starts with the full set.
     * fullRecordingAmplitudes keeps the whole take for restoring the waveform in onResume.
     */
    private LinkedList<Float> playbackAmplitudes;
    private LinkedList<Float> nextPlaybackAmplitudes;
    private LinkedList<Float> fullRecordingAmplitudes;
    /**
     * Bound to the looper of the thread that constructs the fragment; used only to post the
     * waveform update after a preset recording loads.
     */
    private Handler audioHandler = new Handler();

    private BroadcastMessagesStore broadcastStore;
    private boolean isCancelled = false;
    /**
     * Prevents stacking discard prompts; either button of the prompt clears it.
     */
    private boolean goBackConfirmationIsDisplayed = false;

    /**
     * Prevents stacking re-record prompts; either button clears it.
     */
    private boolean confirmDeleteRecordingShown = false;

    /**
     * Schedule values set by onClickNext and passed only to the scheduled sender constructors.
     */
    private Date startDate;
    private Date endDate;
    private String scheduleInterval;
    protected boolean isScheduled;

    /**
     * Last recipient selection, kept so onClickNext can resume the send flow once the schedule
     * screen returns.
     */
    private Map<TitanOrgUnit, Set<TitanZone>> zones;
    private Map<TitanOrgUnit, Set<TitanRole>> recipients;
    private Map<TitanOrgUnit, Set<PeopleUser>> individuals;

    /**
     * Stores the emergency and schedule flags as arguments; onCreate turns them into broadcastType
     * and isScheduled.
     */
    public static SendBroadcastFragment newInstance(boolean isEmergency, boolean isScheduled) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_EMERGENCY_KEY, isEmergency);
        bundle.putBoolean(IS_SCHEDULED_KEY, isScheduled);
        SendBroadcastFragment fragment = new SendBroadcastFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Variant that preselects a preset. The preset is assigned directly on the instance rather
     * than through the arguments, and scheduling is forced off.
     */
    public static SendBroadcastFragment newInstance(boolean isEmergency, TitanPresetBroadcastMessage selectedPreset) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(IS_EMERGENCY_KEY, isEmergency);
        bundle.putBoolean(IS_SCHEDULED_KEY, false);
        SendBroadcastFragment fragment = new SendBroadcastFragment();
        fragment.selectedPreset = selectedPreset;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the form text that fragmentDismissed saved through TitanUtils, or the empty
        // text stored after a successful send.
        initialMessageInput = TitanUtils.getBroadcastFormData(getContext());
        // The adapter must exist before populateFieldsFromPreset, which writes every preset field
        // into it.
        createAdapter();

        if (selectedPreset != null) {
            populateFieldsFromPreset(selectedPreset);
        }

        isSending = false;
        // For example, newInstance(true, false) yields an EMERGENCY, unscheduled form. Both keys
        // are then removed from the bundle, so a later pass through this block reads the false
        // defaults.
        if (getArguments() != null) {
            broadcastType = (getArguments().getBoolean(IS_EMERGENCY_KEY, false) ?
                    BroadcastType.EMERGENCY : BroadcastType.NORMAL);
            isScheduled = getArguments().getBoolean(IS_SCHEDULED_KEY, false);
            getArguments().remove(IS_EMERGENCY_KEY);
            getArguments().remove(IS_SCHEDULED_KEY);
        }

        // The title depends on broadcastType and isScheduled, which were just set; see
        // getTitleStringId.
        reloadTitle();
        // The host must be MainActivity. This store is passed to every sender and preset creator
        // that prepareAndSend builds.
        broadcastStore = ((MainActivity) getActivity()).getDataStore().getBroadcastMessagesStore();

        // The recorder is created only once recording and both storage permissions are granted.
        // Otherwise all three are requested, and onRequestPermissionsResult creates the recorder.
        if (recordPermissionsGranted()) {
            initWavRecorder();
        } else {
            if (getActivity() == null) {
                return;
            }
            String[] permissionsArray = new String[]{
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            requestPermissions(permissionsArray, 4);
        }

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // createAdapter above built a new adapter, so an attachment given earlier through
        // setSharedMedia is set again on it.
        if (sharedAttachment != null) {
            adapter.setAttachment(sharedAttachment);
        }
    }

    /**
     * Builds the adapter only when both a context and a user exist. Otherwise the field keeps its
     * old value, possibly null, which is why most callers check it.
     */
    private void createAdapter() {
        if (getContext() != null && getUser() != null) {
            adapter = new SendBroadcastAdapter(getContext(), getUser(), editingPreset, selectedPreset, this);
        }
    }

    /**
     * Without a context the recorder stays null; callers such as configureAudioFileMessage check
     * for that afterwards.
     */
    private void initWavRecorder() {
        if (getContext() != null) {
            wavAudioRecorder = new AudioRecordWav(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_basic, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Prefills the saved or preset text unless this is a CreatePresetFragment; null or empty
        // text leaves the field untouched.
        if (initialMessageInput != null && initialMessageInput.length() > 0 && !(this instanceof CreatePresetFragment)) {
            adapter.setMessageInput(initialMessageInput);
        }

        // Refreshes the menu so the send item's title and enabled state reflect the adapter that
        // was just attached.
        reloadOptionsMenu();
        reloadTitle();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // When a recording exists, the playback list is refilled from the full take and the
            // player is reset, so playback restarts from the beginning. The waveform is redrawn 50
            // ms later on a handler bound to the current thread.
            if (fullRecordingAmplitudes != null && (playbackAmplitudes != null && nextPlaybackAmplitudes != null) && wavAudioRecorder != null) {
                if (fullRecordingAmplitudes.size() > 0) {
                    playbackAmplitudes.clear();
                    playbackAmplitudes.addAll(fullRecordingAmplitudes);
                    nextPlaybackAmplitudes.clear();
                    wavAudioRecorder.resetAudioPlayer();
                    new Handler().postDelayed(() -> {
                        adapter.setAudioWaveForm(fullRecordingAmplitudes);
                        adapter.setRecordingAvailable(true);
                    }, 50);
                }
            }
        }
        // After a presets-only send, coming back to this screen dismisses and shows the stored
        // success prompt again, then returns to root.
        if (hasOnlySentAPreset && successPrompt != null) {
            successPrompt.dismiss();
            successPrompt.show();
            goBackToRoot();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving mid-recording stops the take by calling the record toggle. Once its call and
        // permission checks pass, the toggle takes its stop branch because isRecording is true.
        if (wavAudioRecorder != null && wavAudioRecorder.isRecording()) {
            recordAudioButtonTapped();
        }
    }

    @Override
    public void onDestroy() {
        // Removes pending amplitude ticks so none runs against the recorder after it is released
        // below.
        handler.removeCallbacksAndMessages(null);
        if (wavAudioRecorder != null) {
            wavAudioRecorder.releaseRecord();
            wavAudioRecorder = null;
        }
        if (adapter != null) {
            adapter.destroy();
        }

        // Several delayed callbacks check adapter for null, so clearing it here makes them return
        // instead of drawing.
        adapter = null;
        broadcastStore = null;
        hideLoadingView();
        super.onDestroy();
    }

    @Override
    public void attachmentSelected() {
        showAttachmentDialog();
    }

    /**
     * Clears any shared media so a later send uploads the newly chosen file. Deletes the local
     * copy when the attachment did not come straight from the file system. The send paths also
     * call this after a successful upload to remove that copy.
     */
    @Override
    public void attachmentDeleted(TitanFileAttachment attachment) {
        if (sharedAttachment != null) {
            sharedAttachment = null;
        }
        if (sharedMediaId != null) {
            sharedMediaId = null;
        }
        if (!attachment.isFromFileSystem && attachment.uri != null) {
            FileUtils.deleteQuietly(new File(attachment.uri.getPath()));
        }
    }

    @Override
    public void showMethodNotConfigured(TitanBroadcastNotificationMethod method) {
        // Only the two social methods with strings here produce a notice; any other method shows
        // nothing.
        if (method == TitanBroadcastNotificationMethod.FACEBOOK) {
            showInfo(getString(R.string.facebook), getString(R.string.facebook_not_configured));
        } else if (method == TitanBroadcastNotificationMethod.TWITTER) {
            showInfo(getString(R.string.twitter), getString(R.string.twitter_not_configured));
        }
    }

    @Override
    public void selectedBroadcastAttachment(TitanMediaAttachment attachment) {
        // Opens media that is already uploaded, by URL. Images go to the full-image fragment,
        // videos to ExoPlayerActivity through the VIDEO_URL_ARGUMENT extra, and documents to the
        // PDF opener. Any other type does nothing.
        if (attachment.type == TitanDocumentType.IMAGE) {
            goToFragment(FullImageFragment.newInstance(attachment.url, ""));
        } else if (attachment.type == TitanDocumentType.VIDEO) {
            Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
            intent.putExtra("VIDEO_URL_ARGUMENT", attachment.url);
            startActivity(intent);
        } else if (attachment.type == TitanDocumentType.DOCUMENT) {
            goToFragment(PDFOpenerFragment.newInstance(attachment.url, attachment.name));
        }
    }

    @Override
    public void selectedBroadcastAttachment(TitanFileAttachment attachment) {
        // Local-file counterpart, routed by content URI with the VIDEO_URI_ARGUMENT extra. A
        // document without a title shows the file name taken from the URI, falling back to the PDF
        // string.
        if (attachment.type == TitanDocumentType.IMAGE) {
            goToFragment(FullImageFragment.newInstance(attachment.uri.toString(), ""));
        } else if (attachment.type == TitanDocumentType.VIDEO) {
            Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
            intent.putExtra("VIDEO_URI_ARGUMENT", attachment.uri.toString());
            startActivity(intent);
        } else if (attachment.type == TitanDocumentType.DOCUMENT) {
            goToFragment(PDFOpenerFragment.newInstance(attachment.uri,
                    StringUtils.isEmpty(attachment.title) ? MediaUtils.extractFileName(getContext(), attachment.uri,
                            getString(R.string.pdf)) : attachment.title));
        }
    }

    @Override
    public void selectedChoosePreset() {
        // Opens the preset list, passing whether this is an emergency broadcast, and registers
        // this fragment to receive the choice.
        PresetBroadcastsFragment fragment = PresetBroadcastsFragment.newInstance(broadcastType ==
                BroadcastType.EMERGENCY);
        fragment.setSelectionListener(this);
        goToFragment(fragment);
    }

    @Override
    public void selectedPresetBroadcast(TitanPresetBroadcastMessage presetBroadcast) {
        // Fills the form from the chosen preset, then pops the preset list to return here.
        populateFieldsFromPreset(presetBroadcast);
        goBack();
    }

    private void populateFieldsFromPreset(TitanPresetBroadcastMessage presetBroadcast) {
        // Copies the preset's message, subject, methods and media into the adapter. A recording
        // URL switches the adapter to recording mode. The recording is downloaded only for users
        // not limited to presets; limited users send by the preset's recordingMediaId in
        // prepareAndSend. Without a downloaded recording, the preset's media (or none) becomes the
        // selected media.
        selectedPreset = presetBroadcast;
        initialMessageInput = selectedPreset.message;
        adapter.setSelectedPreset(selectedPreset);
        adapter.setMessageInputFromPreset(selectedPreset.message);
        adapter.setSubjectInputFromPreset(selectedPreset.title);
        adapter.setPresetNotificationMethods(selectedPreset.notificationMethods);
        adapter.setRecordingMode(StringUtils.isNotEmpty(selectedPreset.recordingURL));

        if (StringUtils.isNotEmpty(selectedPreset.recordingURL) && !adapter.userCanOnlySendPresets()) {
            configureAudioFileMessage(selectedPreset.recordingURL);
        } else if (selectedPreset.mediaAttachment != null) {
            adapter.setSelectedMedia(selectedPreset.mediaAttachment);
        } else {
            adapter.setSelectedMedia(null);
        }
    }

    private void configureAudioFileMessage(String audioFileUrl) {
        // Downloads the recording, builds its waveform, loads the file into the recorder and
        // switches the adapter to voice mode. A failed download or a null waveform shows the same
        // error. The amplitude lists are recreated before the null check, so a null waveform
        // leaves them empty.
        showLoadingView();
        MediaUtils.downloadAudioMessage(getContext(), audioFileUrl, audioFile -> {
            hideLoadingView();

            if (audioFile == null) {
                showError(R.string.failed_to_load_audio_preset);
                return;
            } else {
                // The recorder is missing when permissions were not granted in onCreate. One more
                // attempt is made here, and if it also fails the form stays without audio.
                if (wavAudioRecorder == null) {
                    initWavRecorder();
                    if (wavAudioRecorder == null) {
                        Log.d(TAG, "configureAudioFileMessage: Unable to initiate the wavAudioRecorder. Exiting.");
                        return;
                    }
                }

                LinkedList<Float> amplitudes = new LinkedList<>();
                if (wavAudioRecorder != null) {
                    amplitudes = wavAudioRecorder.generateWaveformFromAudioFile(audioFile, AUDIO_UPDATE_INTERVAL);
                }

                playbackAmplitudes = new LinkedList<>();
                nextPlaybackAmplitudes = new LinkedList<>();
                fullRecordingAmplitudes = new LinkedList<>();

                if (amplitudes == null) {
                    showError(R.string.failed_to_load_audio_preset);
                    return;
                }

                // Both lists get the same values: playback consumes one, and onResume restores
                // from the other.
                playbackAmplitudes.addAll(amplitudes);
                fullRecordingAmplitudes.addAll(amplitudes);
                nextPlaybackAmplitudes.clear();
                wavAudioRecorder.resetAudioPlayer();
                wavAudioRecorder.setAudioFile(audioFile);

                // Posted 50 ms later; the adapter is checked again because onDestroy may have
                // cleared it by then.
                audioHandler.postDelayed(() -> {
                    if (adapter != null) {
                        adapter.setAudioWaveForm(playbackAmplitudes);
                        adapter.setRecordingAvailable(true);
                    }
                }, 50);

                if (adapter != null) {
                    adapter.setToVoiceMode(true);
                }
            }
        });
    }

    // BroadcastRecipientsSelection
    @Override
    public void broadcastRecipientsSelected(Map<TitanOrgUnit, Set<TitanZone>> zones, Map<TitanOrgUnit,
            Set<TitanRole>> recipientsInput, Map<TitanOrgUnit, Set<PeopleUser>> employees) {
        // Keeps the selection for onClickNext. A scheduled form opens the schedule screen first.
        // Any other form starts the send flow with no extra org units.
        this.zones = zones;
        this.recipients = recipientsInput;
        this.individuals = employees;

        if (isScheduled) {
            goToFragment(ScheduleBroadcastFragment.newInstance(this));
        } else {
            beginSendFlow(null, zones, recipientsInput, employees);
        }
    }

    // PresetBroadcastRecipientsSelection
    @Override
    public void presetBroadcastRecipientsSelected(Set<TitanOrgUnit> orgUnits, Map<TitanOrgUnit, Set<TitanZone>> zones, Map<TitanOrgUnit,
            Set<TitanRole>> recipientsInput, Map<TitanOrgUnit, Set<PeopleUser>> individuals) {
        // The selection is stored for a scheduled form. isSending is set at once, so shouldGoBack
        // refuses navigation during the 250 ms delay. After it, a broadcast goes through
        // beginSendFlow, while an edited preset is saved directly through prepareAndSend, skipping
        // confirmation and social-media checks.
        this.zones = zones;
        this.recipients = recipientsInput;
        this.individuals = individuals;

        isSending = true;
        if (isScheduled) {
            goToFragment(ScheduleBroadcastFragment.newInstance(this));
        } else {
            // Marks a presets-only send so that returning to root afterwards skips the discard
            // prompt.
            if (adapter != null && adapter.userCanOnlySendPresets() && !editingPreset) {
                hasOnlySentAPreset = true;
            }

            new Handler().postDelayed(() -> {
                if (!editingPreset) {
                    beginSendFlow(orgUnits, zones, recipientsInput, individuals);
                } else if (adapter != null) {
                    prepareAndSend(orgUnits, zones, recipientsInput, individuals, adapter.selectedNotificationMethods());
                }

                reloadOptionsMenu();
            }, 250);
        }
    }

    private void beginSendFlow(Set<TitanOrgUnit> orgUnits, Map<TitanOrgUnit, Set<TitanZone>> zones, Map<TitanOrgUnit,
            Set<TitanRole>> recipientsInput, Map<TitanOrgUnit, Set<PeopleUser>> individuals) {

        // zones, recipientsInput and individuals must be non-null here because isEmpty is called
        // on them; orgUnits may be null.
        if (adapter == null) {
            return;
        }

        // Marks the send as running and disables the send item until a success, error or cancel
        // path clears the flag.
        isSending = true;
        showLoadingView();
        reloadOptionsMenu();

        // Example: roles for unit A and zones for unit B give the set {A, B}. The loop below stops
        // at the first unit that has the confirmation setting.
        Set<TitanOrgUnit> allSelectedOrgUnits = new HashSet<>();

        if (orgUnits != null && !orgUnits.isEmpty()) {
            allSelectedOrgUnits.addAll(orgUnits);
        }
        if (!zones.isEmpty()) {
            allSelectedOrgUnits.addAll(zones.keySet());
        }
        if (!recipientsInput.isEmpty()) {
            allSelectedOrgUnits.addAll(recipientsInput.keySet());
        }
        if (!individuals.isEmpty()) {
            allSelectedOrgUnits.addAll(individuals.keySet());
        }

        boolean anyOrgUnitRequiresConfirmation = false;
        for (TitanOrgUnit orgUnit : allSelectedOrgUnits) {
            if (orgUnit.hasConfiguration(TitanOrgUnitConfiguration.CONFIRM_BEFORE_SENDING_BROADCAST)) {
                anyOrgUnitRequiresConfirmation = true;
                break;
            }
        }

        // Only show confirmation dialog if setting is configured for any of the selected org units and is not a scheduled broadcast
        if (anyOrgUnitRequiresConfirmation && !isScheduled) {
            showSendConfirmationDialog(orgUnits, zones, recipientsInput, individuals,
                    adapter.selectedNotificationMethods(), new ScrollableDialog.DialogActionListener() {
                        @Override
                        public void submitSelected() {
                            android.os.Handler handler = new android.os.Handler();
                            // The dialog's submit continues 250 ms later on a handler bound to the
                            // current thread. Only the cancel branch below clears isSending here.
                            handler.postDelayed(() -> sendClicked(zones, recipientsInput, individuals), 250);
                        }

                        @Override
                        public void cancelSelected() {
                            isSending = false;
                            reloadOptionsMenu();
                            hideLoadingView();
                        }
                    });
        } else { // No confirmation required, proceed with send
            android.os.Handler handler = new android.os.Handler();
            // Without confirmation, the same delayed hand-off to sendClicked happens straight
            // away.
            handler.postDelayed(() -> sendClicked(zones, recipientsInput, individuals), 250);
        }
    }

    private void sendClicked(Map<TitanOrgUnit, Set<TitanZone>> zones,
                             Map<TitanOrgUnit, Set<TitanRole>> recipientsInput, Map<TitanOrgUnit, Set<PeopleUser>> individuals) {
        if (getContext() == null) {
            return;
        }

        // The flag becomes true as soon as any social-media method is among the chosen methods.
        // Only then are org unit connections verified before sending; otherwise prepareAndSend
        // runs with no preset org units.
        Set<TitanBroadcastNotificationMethod> methods = adapter.selectedNotificationMethods();
        boolean containsSocialMediaMethod = false;
        for (TitanBroadcastNotificationMethod socialMethod : TitanBroadcastNotificationMethod.socialMediaMethods()) {
            containsSocialMediaMethod = containsSocialMediaMethod || methods.contains(socialMethod);
        }

        if (containsSocialMediaMethod) {
            verifyAndSend(zones, recipientsInput, individuals, methods);
        } else {
            prepareAndSend(null, zones, recipientsInput, individuals, methods);
        }
    }

    private void showSendConfirmationDialog(Set<TitanOrgUnit> orgUnits, Map<TitanOrgUnit, Set<TitanZone>> zones, Map<TitanOrgUnit,
            Set<TitanRole>> recipientsInput, Map<TitanOrgUnit, Set<PeopleUser>> individuals, Set<TitanBroadcastNotificationMethod> methods,
            ScrollableDialog.DialogActionListener listener) {

        // With no context, adapter or activity, the method returns and no dialog is shown.
        if (getContext() == null || adapter == null || getActivity() == null) {
            return;
        }

        // Do not prompt for confirmation upon editing a preset
        if (editingPreset) {
            prepareAndSend(orgUnits, zones, recipientsInput, individuals, methods);
            return;
        }

        // In recording mode the typed text is left out of the summary, and containsRecording
        // reports the audio instead. CONFERENCE among the methods is what marks the message as a
        // text message here.
        String message = adapter.isRecordingMode() ?
                "" : adapter.getMessageInput();
        boolean isConfirmDialog = true;
        boolean isTextMessage = adapter.selectedNotificationMethods().
                contains(TitanBroadcastNotificationMethod.CONFERENCE);
        boolean containsRecording = (adapter.isRecordingMode() && wavAudioRecorder != null) &&
                wavAudioRecorder.hasRecording();

        String confirmationMessage = TitanUtils.buildBroadcastConfirmationMessage(getContext(), message, containsRecording, isTextMessage,
                recipientsInput, zones, individuals, methods);
        String title = getString(R.string.broadcast_confirmation);
        // The confirm button reads Schedule or Send, following isScheduled.
        String action = isScheduled ? getString(R.string.schedule) : getString(R.string.send);

        ScrollableDialog.newDialog(getContext(), title, confirmationMessage, action, isConfirmDialog, listener).show();
    }

    private void prepareAndSend(Set<TitanOrgUnit> orgUnits, Map<TitanOrgUnit, Set<TitanZone>> zones, Map<TitanOrgUnit,
            Set<TitanRole>> recipientsInput, Map<TitanOrgUnit, Set<PeopleUser>> individuals, Set<TitanBroadcastNotificationMethod> methods) {

        // Reads the form, builds the upload dialog and progress listener, then picks a sender or
        // creator and the call that matches the content: recording, shared media id, local file,
        // existing media, or text only. orgUnits is used only by the preset creator and its error
        // handler.
        if (adapter == null) {
            return;
        }

        // Cleared for each attempt so only a cancel during this upload silences the error handler.
        isCancelled = false;

        String contentInput = adapter.getMessageInput();
        String subjectInput = adapter.getSubjectInput();
        TitanFileAttachment selectedAttachment = adapter.getSelectedAttachment();
        TitanMediaAttachment selectedMediaAttachment = adapter.getSelectedMedia();
        boolean sendAudioMessage = adapter.isRecordingMode() && wavAudioRecorder != null && wavAudioRecorder.hasRecording();
        // Presets-only users sending a preset that has a recording always send audio, even without
        // a local take; that case sends the preset's recordingMediaId below.
        if (selectedPreset != null && adapter.userCanOnlySendPresets() && StringUtils.isNotEmpty(selectedPreset.recordingURL)) {
            sendAudioMessage = true;
        }

        // Cancel sets isCancelled, so the resulting error callback returns without showing an
        // error. It also stops the upload of whichever object exists, checking the sender before
        // the creator.
        final UploadingDialog uploadingDialog = UploadingDialog.newDialog(getContext(),
                (getString(R.string.uploading_your_document) + "\n" + getString(R.string.this_may_take_several_minutes_for_file)),
                () -> {
                    if (broadcastMessageSender != null) {
                        isCancelled = true;
                        broadcastMessageSender.cancelMediaUpload();
                    } else if (presetBroadcastMessageCreator != null) {
                        isCancelled = true;
                        presetBroadcastMessageCreator.cancelMediaUpload();
                    }
                });

        // Start time for the close delay computed in onUIProgressFinish.
        long startTime = System.currentTimeMillis();

        final ProgressUIListener progressUIListener = new ProgressUIListener() {
            @Override
            public void onUIProgressStart(long totalBytes) {
                super.onUIProgressStart(totalBytes);
                if (uploadingDialog == null) {
                    return;
                }

                uploadingDialog.show();
                uploadingDialog.progress.setProgress(0);
            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                // percent is multiplied by 100, so 0.42 shows 42. Values of 100 or more are held
                // at 99 until onUIProgressFinish sets 100, e.g. 1.0 gives 99.
                int progress = (int) (percent * 100);
                if (uploadingDialog == null) {
                    return;
                }

                if (progress >= 100) {
                    uploadingDialog.progress.setProgress(99);
                } else {
                    uploadingDialog.progress.setProgress(progress);
                }
            }

            @Override
            public void onUIProgressFinish() {
                super.onUIProgressFinish();

                if (uploadingDialog == null) {
                    return;
                }

                // If the upload took under 2000 ms, the dialog shows 100% for 500 ms before
                // closing; longer uploads close at once. E.g. 1200 ms gives a delayed close, 3500
                // ms an immediate one.
                long endTime = System.currentTimeMillis();
                long totalTime = endTime - startTime;

                uploadingDialog.progress.setProgress(100);
                if (totalTime < 2000) {
                    new Handler().postDelayed(uploadingDialog::dismissDialog, 500);
                } else {
                    uploadingDialog.dismissDialog();
                }
            }
        };

        // Non-audio content: the sender or creator is built now. Scheduled sends use the
        // constructor that takes the dates and interval. Edited presets get a creator that carries
        // the preset org units and the preset being edited.
        if (!sendAudioMessage) {
            if (!editingPreset) {
                if (isScheduled) {
                    broadcastMessageSender = new BroadcastMessageSender(getActivity(), contentInput, subjectInput,
                            broadcastType, startDate, endDate, scheduleInterval, zones, individuals, recipientsInput, broadcastStore,
                            methods, progressUIListener);
                } else {
                    broadcastMessageSender = new BroadcastMessageSender(getActivity(), contentInput, subjectInput,
                            broadcastType, zones, recipientsInput, individuals, broadcastStore, methods, progressUIListener);
                }
            } else {
                presetBroadcastMessageCreator = new PresetBroadcastMessageCreator(getActivity(), contentInput, subjectInput,
                        orgUnits, zones, recipientsInput, individuals, broadcastStore, methods, progressUIListener, selectedPreset);
            }
        }

        if (sendAudioMessage) {
            if (wavAudioRecorder != null && wavAudioRecorder.hasRecording()) {
                // The recording URI arrives in a callback, so the audio sender or creator is built
                // and started there. A null URI resets the sending state and shows a read error.
                wavAudioRecorder.getCurrentRecording(uri -> {
                    if (uri != null) {
                        if (!editingPreset) {
                            if (isScheduled) {
                                broadcastMessageSender = new BroadcastMessageSender(getActivity(), contentInput, subjectInput,
                                        broadcastType, startDate, endDate, scheduleInterval, uri, zones, individuals,
                                        recipientsInput, broadcastStore, methods, progressUIListener);
                            } else {
                                broadcastMessageSender = new BroadcastMessageSender(getActivity(), contentInput, subjectInput,
                                        broadcastType, uri, zones, recipientsInput, individuals, broadcastStore, methods, progressUIListener);
                            }

                            broadcastMessageSender.sendMessage(this::broadcastMessageSentSuccessfully,
                                    ((error, failedOrgUnits) -> broadcastMessageSendError(error, failedOrgUnits, zones, recipientsInput, individuals, null)));
                        } else {
                            presetBroadcastMessageCreator = new PresetBroadcastMessageCreator(getActivity(), contentInput, subjectInput,
                                    uri, orgUnits, zones, recipientsInput, individuals, broadcastStore, methods, progressUIListener, selectedPreset);
                            presetBroadcastMessageCreator.saveMessage(this::presetMessageSavedSuccessfully, ((error, failedOrgUnits) -> presetMessageSaveError(error, failedOrgUnits, orgUnits, zones, recipientsInput, individuals, null)));
                        }
                    } else { // Must be a file read error
                        isSending = false;
                        hideLoadingView();
                        reloadOptionsMenu();
                        showError(R.string.file_read_error);
                    }
                });
            } else {
                // Reached only when the preset override above set sendAudioMessage without a local
                // take, so the preset's stored recordingMediaId is sent instead of a file.
                broadcastMessageSender = new BroadcastMessageSender(getActivity(), contentInput, subjectInput, broadcastType,
                        zones, recipientsInput, individuals, broadcastStore, methods, progressUIListener);
                broadcastMessageSender.sendMessage(selectedPreset.recordingMediaId, this::broadcastMessageSentSuccessfully,
                        (error, failedOrgUnits) -> broadcastMessageSendError(error, failedOrgUnits, zones, recipientsInput, individuals, null));
            }
        } else {
            // Order of preference: shared media id with the attachment's type, then upload of the
            // local attachment, then an existing media item by id, then text only.
            if (!editingPreset) {
                if (selectedAttachment != null) {
                    if (sharedMediaId != null) {
                        broadcastMessageSender.sendMessage(sharedMediaId, selectedAttachment.type, this::broadcastMessageSentSuccessfully,
                                (error, failedOrgUnits) -> broadcastMessageSendError(error, failedOrgUnits, zones, recipientsInput, individuals, null));
                    } else {
                        // After a local file is uploaded, its local copy is removed through
                        // attachmentDeleted before the success handling runs.
                        broadcastMessageSender.sendMessage(selectedAttachment, () -> {
                            attachmentDeleted(selectedAttachment);
                            broadcastMessageSentSuccessfully();
                        }, (error, failedOrgUnits) -> broadcastMessageSendError(error, failedOrgUnits, zones, recipientsInput,
                                individuals, selectedAttachment));
                    }
                } else if (selectedMediaAttachment != null) {
                    broadcastMessageSender.sendMessage(selectedMediaAttachment.id, selectedMediaAttachment.type, this::broadcastMessageSentSuccessfully,
                            (error, failedOrgUnits) -> broadcastMessageSendError(error, failedOrgUnits, zones, recipientsInput, individuals, null));
                } else {
                    broadcastMessageSender.sendMessage(this::broadcastMessageSentSuccessfully,
                            (error, failedOrgUnits) -> broadcastMessageSendError(error, failedOrgUnits, zones, recipientsInput, individuals, null));
                }
            } else {
                // The same order of preference applies when a preset is saved, using the creator's
                // saveMessage variants.
                if (selectedAttachment != null) {
                    if (sharedMediaId != null) {
                        presetBroadcastMessageCreator.saveMessage(sharedMediaId, selectedAttachment.type, this::presetMessageSavedSuccessfully,
                                (error, failedOrgUnits) -> presetMessageSaveError(error, failedOrgUnits, orgUnits, zones, recipientsInput,
                                        individuals, null));
                    } else {
                        presetBroadcastMessageCreator.saveMessage(selectedAttachment, () -> {
                            attachmentDeleted(selectedAttachment);
                            presetMessageSavedSuccessfully();
                        }, (error, failedOrgUnits) -> presetMessageSaveError(error, failedOrgUnits, orgUnits, zones, recipientsInput,
                                individuals, selectedAttachment));
                    }
                } else if (selectedMediaAttachment != null) {
                    presetBroadcastMessageCreator.saveMessage(selectedMediaAttachment.id, selectedMediaAttachment.type, this::presetMessageSavedSuccessfully,
                            (error, failedOrgUnits) -> presetMessageSaveError(error, failedOrgUnits, orgUnits, zones, recipientsInput,
                                    individuals, null));
                } else {
                    presetBroadcastMessageCreator.saveMessage(this::presetMessageSavedSuccessfully,
                            (error, failedOrgUnits) -> presetMessageSaveError(error, failedOrgUnits, orgUnits, zones, recipientsInput,
                                    individuals, null));
                }
            }
        }
    }

    private void verifyAndSend(Map<TitanOrgUnit, Set<TitanZone>> zones, Map<TitanOrgUnit, Set<TitanRole>> recipientsInput, Map<TitanOrgUnit,
            Set<PeopleUser>> individuals, Set<TitanBroadcastNotificationMethod> methods) {
        // Checks the org units from roles and zones only; the units of individuals are not
        // included. With none selected it sends directly.
        Set<TitanOrgUnit> disconnectedOrgUnits = new HashSet<>();
        Set<TitanOrgUnit> selectedOrgUnits = new HashSet<>(recipientsInput.keySet());
        selectedOrgUnits.addAll(new HashSet<>(zones.keySet()));

        if (!selectedOrgUnits.isEmpty()) {
            // After UserManager verifies the units, each membership of the current user whose org
            // unit was selected is checked. A unit is collected when a chosen social method is not
            // among its enabled methods. Example: chosen method X with unit A (X enabled) and unit
            // B (X not enabled) collects {B} and shows the prompt.
            UserManager.getInstance().verifyOrgUnits(selectedOrgUnits, () -> {
                for (TitanMembership membership : UserManager.getInstance().getUser().memberships) {
                    if (selectedOrgUnits.contains(membership.orgUnit)) {
                        for (TitanBroadcastNotificationMethod socialMediaMethod : TitanBroadcastNotificationMethod.socialMediaMethods()) {
                            if (methods.contains(socialMediaMethod) && !membership.orgUnit.enabledNotificationMethods.contains(socialMediaMethod)) {
                                disconnectedOrgUnits.add(membership.orgUnit);
                            }
                        }
                    }
                }

                if (!disconnectedOrgUnits.isEmpty()) {
                    showDisconnectedSocialMediaOrgs(disconnectedOrgUnits, zones, recipientsInput, individuals, methods);
                } else {
                    prepareAndSend(null, zones, recipientsInput, individuals, methods);
                }
            });
        } else {
            prepareAndSend(null, zones, recipientsInput, individuals, methods);
        }
    }

    private void showDisconnectedSocialMediaOrgs(Set<TitanOrgUnit> disconnectedOrgUnits, Map<TitanOrgUnit, Set<TitanZone>> zones,
                                                 Map<TitanOrgUnit, Set<TitanRole>> recipientsInput, Map<TitanOrgUnit,
            Set<PeopleUser>> individuals, Set<TitanBroadcastNotificationMethod> methods) {
        // Lists the affected units by name. Cancel resets the sending state, and Send goes on to
        // prepareAndSend with no further checks.
        if (getActivity() == null) {
            return;
        }

        Resources res = getActivity().getResources();
        String dialogTitle = res.getString(R.string.social_media);
        String dialogMessage = res.getString(R.string.the_following_sites_no_social_media) + ":\n\n";

        for (TitanOrgUnit orgUnit : disconnectedOrgUnits) {
            dialogMessage += orgUnit.name + "\n";
        }

        dialogMessage += "\n" + res.getString(R.string.prompt_send_broadcast_no_social_media);

        AlertView.AlertViewAction negativeAction = new AlertView.AlertViewAction(res.getString(R.string.cancel), () -> {
            isSending = false;
            hideLoadingView();
            reloadOptionsMenu();
        }, AlertView.AlertViewActionColor.RED);

        AlertView.AlertViewAction positiveAction = new AlertView.AlertViewAction(res.getString(R.string.send),
                () -> prepareAndSend(null, zones, recipientsInput, individuals, methods));

        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, dialogTitle, dialogMessage, negativeAction, positiveAction);
        alertView.show();
    }

    /**
     * Clears the saved and on-screen text and shows the success prompt. The prompt is kept in
     * successPrompt so onResume can show it again. Then isSending is reset and the screen returns
     * to root.
     */
    private void broadcastMessageSentSuccessfully() {
        if (getContext() == null || getContext().getResources() == null) {
            return;
        }

        hideLoadingView();
        TitanUtils.saveBroadcastFormData(getContext(), "");
        if (adapter != null) {
            adapter.setMessageInput("");
        }

        String successMessage = isScheduled ? getContext().getResources().getString(R.string.schedule_broadcast_success) :
                getContext().getResources().getString(R.string.send_broadcast_success);
        AlertView.AlertViewAction positiveAction = new AlertView.AlertViewAction(getContext().getResources().
                getString(R.string.ok), null);
        successPrompt = new AlertView(getContext(), AlertView.AlertViewType.SUCCESS,
                getContext().getResources().getString(R.string.success), successMessage, positiveAction);
        successPrompt.show();

        isSending = false;
        goBackToRoot();
    }

    /**
     * Same clearing as a broadcast success. An edited preset returns to the preset list; anything
     * else returns to root.
     */
    private void presetMessageSavedSuccessfully() {
        hideLoadingView();
        TitanUtils.saveBroadcastFormData(getContext(), "");
        if (adapter != null) {
            adapter.setMessageInput("");
        }

        isSending = false;
        showSuccess(R.string.preset_saved_success);
        if (editingPreset) {
            goBackSilently(PresetBroadcastsFragment.class);
        } else {
            goBackToRoot();
        }
    }

    /**
     * Resets the sending state first, and a cancelled upload stops there. Upload failures and
     * failure of every unit show the network error path, and file read errors show their own
     * message. Anything else is treated as partial success, e.g. three selected units with one
     * failed. A null failedOrgUnits also lands in that branch. A scheduled partial success returns
     * to root and then opens the scheduled broadcasts list.
     */
    private void broadcastMessageSendError(BroadcastMessageSender.BroadcastMessageError broadcastError, Set<TitanOrgUnit> failedOrgUnits,
                                           Map<TitanOrgUnit, Set<TitanZone>> zones, Map<TitanOrgUnit, Set<TitanRole>> recipientsInput,
                                           Map<TitanOrgUnit, Set<PeopleUser>> individuals, TitanFileAttachment fileAttachment) {
        isSending = false;
        reloadOptionsMenu();
        hideLoadingView();
        if (isCancelled) {
            return;
        }

        // All possible orgUnits for this broadcast so we infer if all of them failed based on the ones that failed to send
        Set<TitanOrgUnit> selectedOrgUnits = new HashSet<>();
        selectedOrgUnits.addAll(recipientsInput.keySet());
        selectedOrgUnits.addAll(zones.keySet());
        selectedOrgUnits.addAll(individuals.keySet());
        int totalOrgUnits = selectedOrgUnits.size();

        if (broadcastError == BroadcastMessageSender.BroadcastMessageError.UPLOAD_FAILED) {
            showSendBroadcastError();
        } else if (broadcastError == BroadcastMessageSender.BroadcastMessageError.FILE_READ_ERROR) {
            showError(R.string.file_read_error);
        } else if (failedOrgUnits != null && failedOrgUnits.size() == totalOrgUnits) {
            showSendBroadcastError();
        } else { // Partial success
            if (fileAttachment != null) {
                attachmentDeleted(fileAttachment);
            }
            showSuccess(R.string.send_broadcast_success);
            TitanUtils.saveBroadcastFormData(getContext(), "");
            if (isScheduled) {
                goBackToRoot();
                goToFragment(ScheduledBroadcastsListFragment.newInstance());
            } else {
                goBackToRoot();
            }
        }
    }

    /**
     * Same classification as for broadcasts, but the preset's org units also count toward the
     * total, and failedOrgUnits is dereferenced here, so it must be non-null.
     */
    private void presetMessageSaveError(PresetBroadcastMessageCreator.PresetBroadcastMessageError error, Set<TitanOrgUnit> failedOrgUnits,
                                        Set<TitanOrgUnit> presetOrgUnits, Map<TitanOrgUnit, Set<TitanZone>> zones,
                                        Map<TitanOrgUnit, Set<TitanRole>> recipientsInput, Map<TitanOrgUnit, Set<PeopleUser>> individuals,
                                        TitanFileAttachment fileAttachment) {
        isSending = false;
        reloadOptionsMenu();
        hideLoadingView();
        if (isCancelled) {
            return;
        }

        // All possible orgUnits for this broadcast so we infer if all of them failed based on the ones that failed to send
        Set<TitanOrgUnit> selectedOrgUnits = new HashSet<>();
        selectedOrgUnits.addAll(recipientsInput.keySet());
        selectedOrgUnits.addAll(zones.keySet());
        selectedOrgUnits.addAll(individuals.keySet());
        selectedOrgUnits.addAll(presetOrgUnits);
        int totalOrgUnits = selectedOrgUnits.size();

        if (error == PresetBroadcastMessageCreator.PresetBroadcastMessageError.UPLOAD_FAILED) {
            showSendBroadcastError();
        } else if (error == PresetBroadcastMessageCreator.PresetBroadcastMessageError.FILE_READ_ERROR) {
            showError(R.string.file_read_error);
        } else if (failedOrgUnits.size() == totalOrgUnits) {
            showSendBroadcastError();
        } else { // Partial success
            if (fileAttachment != null) {
                attachmentDeleted(fileAttachment);
            }
            showSuccess(R.string.preset_saved_success);
            TitanUtils.saveBroadcastFormData(getContext(), "");
            if (editingPreset) {
                goBackSilently(PresetBroadcastsFragment.class);
            } else {
                goBackToRoot();
            }
        }
    }

    /**
     * A plain error is shown unless mesh networking is enabled, the device supports BLE and the
     * message is text only, with no attachment, media or recording. In that case a network-error
     * notice appears, whose OK returns to root. Without an adapter or recorder the notice is shown
     * directly.
     */
    private void showSendBroadcastError() {
        if (adapter != null && wavAudioRecorder != null) {
            TitanFileAttachment selectedAttachment = adapter.getSelectedAttachment();
            TitanMediaAttachment selectedMedia = adapter.getSelectedMedia();
            boolean sendAudioMessage = adapter.isRecordingMode() && wavAudioRecorder.hasRecording();

            boolean canSendGoTennaMessage = TitanUtils.getMeshNetworkingEnabled(getContext()) &&
                    TitanUtils.doesDeviceSupportBLE(getContext()) && selectedAttachment == null && selectedMedia == null && !sendAudioMessage;

            if (!canSendGoTennaMessage) {
                showError(R.string.send_broadcast_error);
                return;
            }
        }

        String title = getString(R.string.confirm);
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), this::goBackToRoot);
        String message = getString(R.string.your_communication_was_not_sent_due_to_a_network_error_message);
        AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.INFO, title, message, action);
        alertView.show();
    }

    // Called from the form adapter
    @Override
    public void formDataChanged() {
        // Each form edit reloads the menu, which re-evaluates shouldNextBeEnabled.
        reloadOptionsMenu();
    }

    @Override
    public void messageFieldReturned() {
        closeKeyboard();
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // The send item is retitled Next when it leads to a recipient screen: always for users not
        // limited to presets, and for limited users only when the selected preset has no
        // recipients. Otherwise it keeps the title from the menu resource.
        inflater.inflate(R.menu.send_menu, menu);
        if (adapter != null && adapter.userCanOnlySendPresets()) {
            if (selectedPreset != null && !selectedPreset.hasRecipients()) {
                menu.findItem(R.id.send_item).setTitle(R.string.next);
            }
        } else {
            menu.findItem(R.id.send_item).setTitle(R.string.next);
        }

        menu.findItem(R.id.send_item).setEnabled(shouldNextBeEnabled());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tells the adapter that send was pressed, then reads back whether scheduling was chosen.
        // Users not limited to presets reach a recipient screen after 250 ms: the preset screen
        // when a preset is selected, else the scheduled or normal one. Limited users pick
        // recipients only when the preset has none; otherwise the preset is sent after
        // authentication.
        if (item.getItemId() == R.id.send_item && adapter != null) {
            adapter.sendClicked();
            isScheduled = adapter.isScheduled();
            boolean containsTextMessage = adapter.selectedNotificationMethods().contains(TitanBroadcastNotificationMethod.CONFERENCE);
            if (adapter == null || !adapter.userCanOnlySendPresets()) {
                if (selectedPreset != null) {
                    new Handler().postDelayed(() -> {
                        PresetBroadcastRecipientsFragment fragment = PresetBroadcastRecipientsFragment.newInstance(selectedPreset, editingPreset,
                                isScheduled, containsTextMessage, broadcastType);
                        fragment.setSelectionListener(this);
                        goToFragment(fragment);
                    }, 250);
                } else if (isScheduled) {
                    new Handler().postDelayed(() -> {
                        ScheduleBroadcastRecipientsFragment fragment = ScheduleBroadcastRecipientsFragment.newInstance(containsTextMessage, broadcastType);
                        fragment.setSelectionListener(this);
                        goToFragment(fragment);
                    }, 250);
                } else { // not scheduled
                    new Handler().postDelayed(() -> {
                        BroadcastRecipientsFragment fragment = BroadcastRecipientsFragment.newInstance(containsTextMessage, broadcastType);
                        fragment.setSelectionListener(this);
                        goToFragment(fragment);
                    }, 250);
                }
            } else { // User can only send presets
                if (!selectedPreset.hasRecipients()) {
                    new Handler().postDelayed(() -> {
                        PresetBroadcastRecipientsFragment fragment = PresetBroadcastRecipientsFragment.newInstance(selectedPreset, editingPreset,
                                isScheduled, containsTextMessage, broadcastType);
                        fragment.setSelectionListener(this);
                        goToFragment(fragment);
                    }, 250);
                } else {
                    authenticateAndSendPresetBroadcast();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void authenticateAndSendPresetBroadcast() {
        // When authentication is required, a biometric prompt must succeed before sending; a
        // failure hides loading and shows a combined cancelled and unable-to-send message.
        if (isAuthenticationRequired()) {
            BiometricAuthenticationHandler.showBiometricPrompt(this, "Send Broadcast",
                    "Authenticate to send a broadcast", authenticated -> {
                        if (authenticated) {
                            beginSendOnlyPresetFlow();
                        } else {
                            hideLoadingView();
                            showError(getString(R.string.authentication_cancelled) +  "\n" + getString(R.string.unable_to_send_broadcast));
                        }
                    });
        } else {
            beginSendOnlyPresetFlow();
        }
    }

    protected void beginSendOnlyPresetFlow() {
        // Builds single-entry maps keyed by the preset's org unit from its roles, zones and
        // individuals. It then feeds them to the preset recipients callback as if the user had
        // chosen them.
        showLoadingView();
        isSending = true;
        reloadOptionsMenu();

        Set<TitanOrgUnit> presetOrgUnit = new HashSet<>();
        presetOrgUnit.add(selectedPreset.orgUnit);

        Map<TitanOrgUnit, Set<TitanRole>> recipientsMap = new HashMap<>();
        Map<TitanOrgUnit, Set<TitanZone>> zonesMap = new HashMap<>();
        Map<TitanOrgUnit, Set<PeopleUser>> individualsMap = new HashMap<>();

        recipientsMap.put(selectedPreset.orgUnit, selectedPreset.getRoles());
        zonesMap.put(selectedPreset.orgUnit, selectedPreset.getZones());
        individualsMap.put(selectedPreset.orgUnit, selectedPreset.getIndividuals());

        presetBroadcastRecipientsSelected(presetOrgUnit, zonesMap, recipientsMap, individualsMap);
    }

    protected boolean shouldNextBeEnabled() {
        // Rules in order: disabled with no adapter, while recording or while sending. Enabled
        // whenever CONFERENCE is a chosen method, and for presets-only users with a preset and
        // non-empty text. In recording mode it follows hasRecording. Otherwise the trimmed text
        // must be non-empty, e.g. "   " gives false.
        if (adapter == null || adapter.isRecording() || isSending) {
            return false;
        }

        String input = adapter.getMessageInput().trim();

        // Text messages can always be sent
        if (adapter.selectedNotificationMethods().contains(TitanBroadcastNotificationMethod.CONFERENCE)) {
            return true;
        } else if (selectedPreset != null && adapter.userCanOnlySendPresets() && !input.isEmpty() && !isSending) {
            return true;
        } else if (wavAudioRecorder != null && adapter.isRecordingMode() && !adapter.isRecording()) {
            return wavAudioRecorder.hasRecording();
        }

        // All others require a non empty message
        return !input.isEmpty();
    }

    @Override
    public int getTitleStringId() {
        // Presets-only users always get the plain send title; for everyone else the emergency and
        // scheduled flags pick one of four titles.
        if (adapter != null && adapter.userCanOnlySendPresets()) {
            return R.string.send_broadcast;
        } else if (broadcastType == BroadcastType.EMERGENCY && isScheduled) {
            return R.string.schedule_emergency_broadcast;
        } else if (isScheduled) {
            return R.string.schedule_broadcast;
        } else if (broadcastType == BroadcastType.EMERGENCY) {
            return R.string.emergency_broadcast;
        } else {
            return R.string.send_standard_broadcast_title;
        }
    }

    @Override
    protected void updateWithAttachment(TitanFileAttachment fileAttachment) {
        adapter.setAttachment(fileAttachment);
    }

    @Override
    public boolean shouldGoBack() {
        // Back navigation is refused while a send or save is running.
        return !isSending;
    }

    @Override
    public boolean shouldGoBackToRoot() {
        // Returning to root goes through directly only after a presets-only send. Otherwise the
        // discard prompt is shown and the request is refused; its Discard button returns to root.
        if (!hasOnlySentAPreset) {
            showGoBackConfirmation();
            return false;
        }

        return true;
    }

    private void showGoBackConfirmation() {
        // Got it keeps the form, and Discard returns to root. The flag is set after show, so
        // further calls while the prompt is up do nothing.
        if (getActivity() == null || goBackConfirmationIsDisplayed) {
            return;
        }

        String title = "";
        String body = getString(R.string.prompt_to_send_your_broadcast_form);

        AlertView.AlertViewAction positiveButton = new AlertView.AlertViewAction(getString(R.string.got_it),
                () -> {
                    goBackConfirmationIsDisplayed = false;
                });

        AlertView.AlertViewAction negativeButton = new AlertView.AlertViewAction(getString(R.string.discard_broadcast),
                () -> {
                    goBackConfirmationIsDisplayed = false;
                    goBackToRoot();
                }, AlertView.AlertViewActionColor.RED);

        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, body,
                positiveButton, negativeButton, AlertView.AlertViewOrientation.VERTICAL);
        alertView.show();

        goBackConfirmationIsDisplayed = true;
    }

    @Override
    public void fragmentDismissed() {
        // Runs only when both the adapter and the recorder exist. It stops recording or pauses
        // playback, then saves the typed text so onCreate can restore it next time.
        if (adapter != null) {
            if (wavAudioRecorder != null) {
                if (wavAudioRecorder.isRecording()) {
                    wavAudioRecorder.recordWavStop();
                    adapter.setRecording(false);
                    adapter.setRecordingAvailable(wavAudioRecorder.hasRecording());
                    reloadOptionsMenu();
                } else if (wavAudioRecorder.isPlaying() && !wavAudioRecorder.isPaused()) {
                    wavAudioRecorder.pauseRecordedFile();
                    adapter.setPlaying(false);
                }

                if (adapter != null) {
                    TitanUtils.saveBroadcastFormData(getContext(), adapter.getMessageInput());
                }
                hideLoadingView();
            }
        }
    }

    @Override
    public boolean isSendingBroadcast() {
        return isSending;
    }

    public void setSharedMedia(String sharedMediaId, TitanFileAttachment fileAttachment, boolean isEmergency) {
        // May be called before onCreate, so the adapter is built on demand. The shared id and
        // attachment are also kept in fields, where onCreate and the send path pick them up.
        if (adapter == null) {
            createAdapter();
        }

        broadcastType = isEmergency ? BroadcastType.EMERGENCY : BroadcastType.NORMAL;
        this.sharedMediaId = sharedMediaId;
        this.sharedAttachment = fileAttachment;

        if (adapter != null && fileAttachment != null) {
            adapter.setAttachment(fileAttachment);
        }
    }

    public void setMessageInput(String messageInput, TitanFile selectedMedia, String recordingURL) {
        // Prefill from outside: the text always, plus either a media item or, when there is none,
        // a recording downloaded from recordingURL.
        initialMessageInput = messageInput;

        if (adapter == null) {
            createAdapter();
        }

        if (adapter != null) {
            adapter.setMessageInput(messageInput);
            if (selectedMedia != null) {
                adapter.setSelectedMedia(new TitanMediaAttachment(selectedMedia));
            } else if (StringUtils.isNotEmpty(recordingURL)) {
                configureAudioFileMessage(recordingURL);
            }
        }
    }

    void setNotificationMethods(Set<TitanBroadcastNotificationMethod> notificationMethods) {
        // Unlike the other setters, this one does nothing when no adapter exists yet.
        if (adapter == null) {
            return;
        }
        adapter.setPresetNotificationMethods(notificationMethods);
    }

    /**
     * Builds the adapter on demand, then sets the subject the same way a preset does.
     */
    void setSubjectInput(String subject) {
        if (adapter == null) {
            createAdapter();
        }

        if (adapter != null) {
            adapter.setSubjectInputFromPreset(subject);
        }
    }

    @Override
    public void recordAudioButtonTapped() {
        // Record toggle. It is refused during a phone call, during an in-app call, or without
        // permissions. A running take is stopped and its amplitudes are copied into
        // fullRecordingAmplitudes. An existing take asks for confirmation before re-recording;
        // otherwise recording starts.
        if (getContext() != null && TitanUtils.isCallActive(getContext())) {
            showError(R.string.error_user_on_call_voice_broadcast_message);
            return;
        }

        if (getActiveAudioCall() != null || isInActiveCall()) {
            showError(R.string.error_user_on_alert_call_voice_broadcast_message);
            return;
        }

        if (!recordPermissionsGranted()) {
            showError(R.string.need_storage_and_microphone_permissions);
            return;
        }

        if (wavAudioRecorder == null) {
            initWavRecorder();
        }

        // Unmute the mic to record
        audioManager.setMicrophoneMute(false);

        if (wavAudioRecorder.isRecording()) {
            wavAudioRecorder.recordWavStop();

            // The background goes back to the accent color when recording stops; startRecording
            // dims it while recording.
            if (getView() != null) {
                getView().setBackgroundResource(R.color.colorAccent);
            }

            adapter.setRecording(false);
            adapter.setRecordingAvailable(wavAudioRecorder.hasRecording());
            fullRecordingAmplitudes.addAll(playbackAmplitudes);
            reloadOptionsMenu();
        } else if (wavAudioRecorder.hasRecording()) {
            showConfirmDeleteRecording();
        } else if (recordPermissionsGranted()) {
            startRecording();
        } else if (!recordPermissionsGranted()) {
            if (getActivity() == null) {
                return;
            }

            String[] permissionsArray = new String[]{
                    Manifest.permission.RECORD_AUDIO
            };
            requestPermissions(permissionsArray, 4);
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        // Fresh amplitude lists drop the previous take's waveform. The ticker is removed before it
        // is posted, so only one instance runs.
        if (wavAudioRecorder == null || !wavAudioRecorder.isRecordingSupported()) {
            showError(R.string.recording_not_supported);
            return;
        }

        if (getView() != null) {
            getView().setBackgroundResource(R.color.recording_dim);
        }

        playbackAmplitudes = new LinkedList<>();
        nextPlaybackAmplitudes = new LinkedList<>();
        fullRecordingAmplitudes = new LinkedList<>();

        wavAudioRecorder.recordWavStart();
        adapter.setRecordingAvailable(false);
        adapter.resetAudioWaveform();
        adapter.setRecording(true);
        handler.removeCallbacks(updateAmplitude);
        handler.post(updateAmplitude);
    }

    private void showConfirmDeleteRecording() {
        // Re-record discards the current take by starting a new one; the flag keeps a single
        // prompt on screen.
        if (confirmDeleteRecordingShown) {
            return;
        }

        AlertView.AlertViewAction negativeAction = new AlertView.AlertViewAction(getString(R.string.cancel), () ->
                confirmDeleteRecordingShown = false);
        AlertView.AlertViewAction positiveAction = new AlertView.AlertViewAction(getString(R.string.re_record), () -> {
            confirmDeleteRecordingShown = false;
            startRecording();
        }, AlertView.AlertViewActionColor.RED);
        String confirmationMessage = getString(R.string.confirm_delete_recording);
        confirmDeleteRecordingShown = true;
        AlertView alertView = new AlertView(getContext(), AlertView.AlertViewType.INFO, null, confirmationMessage, positiveAction, negativeAction);
        alertView.show();
    }

    @Override
    public void playPauseAudioButtonTapped() {
        // Three states. Playing pauses without removing the ticker, which stops reposting once
        // isPaused is true. Paused resumes and restarts the ticker. Stopped plays from the start
        // with speakerphone on and normal audio mode, and the ticker begins one interval later. A
        // false return from playRecordedFile shows an error.
        if (adapter == null || wavAudioRecorder == null) {
            return;
        }

        if (wavAudioRecorder.isPlaying() && !wavAudioRecorder.isPaused()) {
            wavAudioRecorder.pauseRecordedFile();
            adapter.setPlaying(false);
        } else if (wavAudioRecorder.isPlaying() && wavAudioRecorder.isPaused()) {
            wavAudioRecorder.resumeRecordedFile();
            adapter.setPlaying(true);
            handler.postDelayed(updateAmplitude, AUDIO_UPDATE_INTERVAL);
        } else {
            adapter.resetAudioWaveform();
            if (!wavAudioRecorder.playRecordedFile(this)) {
                showError(R.string.recording_failure);
            } else {
                adapter.setPlaying(true);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                handler.postDelayed(updateAmplitude, AUDIO_UPDATE_INTERVAL);
            }
        }
    }

    @Override
    public void audioFileError() {
        showError(R.string.failed_to_load_audio_preset);
    }

    @Override
    public void playbackCompleted() {
        if (adapter == null) {
            return;
        }

        // Everything drawn during this play becomes the list for the next play, and a new empty
        // list collects the following one.
        adapter.setPlaying(false);
        playbackAmplitudes = nextPlaybackAmplitudes;
        nextPlaybackAmplitudes = new LinkedList<>();
    }

    /**
     * Ticks every AUDIO_UPDATE_INTERVAL ms on the main handler. While recording, it samples the
     * current max amplitude, draws it and stores it. While playing unpaused, it pops the next
     * stored value, draws it and moves it to nextPlaybackAmplitudes. In any other state, such as
     * paused or out of values, it stops reposting.
     */
    private Runnable updateAmplitude = new Runnable() {
        @Override
        public void run() {
            if (adapter == null || wavAudioRecorder == null) {
                return;
            }
            if (wavAudioRecorder.isRecording()) {
                float percentage = wavAudioRecorder.getCurrentMaxAmplitude();
                adapter.updateAudioWaveform(percentage);
                playbackAmplitudes.add(percentage);
                handler.postDelayed(this, AUDIO_UPDATE_INTERVAL);
            } else if (wavAudioRecorder.isPlaying() && !wavAudioRecorder.isPaused() && !playbackAmplitudes.isEmpty()) {
                float amplitude = playbackAmplitudes.pop();
                adapter.updateAudioWaveform(amplitude);
                nextPlaybackAmplitudes.add(amplitude);
                handler.postDelayed(this, AUDIO_UPDATE_INTERVAL);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and results are not used. All three permissions are checked again, and
        // the recorder is created only when all are granted.
        if (recordPermissionsGranted()) {
            initWavRecorder();
        }
    }

    private boolean recordPermissionsGranted() {
        // Needs record-audio plus both storage permissions; no context counts as not granted.
        return getContext() != null && ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.RECORD_AUDIO)
                && ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && ApplicationPermissionsManager.permissionsGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // ScheduleBroadcastFragmentListener
    @Override
    public void onClickNext(boolean isScheduled, String interval, Date startDate, Date endDate) {
        // Stores the schedule chosen on the schedule screen and resumes the send with the
        // selection kept earlier; preset org units are not kept, so null is passed.
        this.isScheduled = isScheduled;
        this.startDate = startDate;
        scheduleInterval = interval;
        this.endDate = endDate;

        beginSendFlow(null, zones, recipients, individuals);
    }
}
