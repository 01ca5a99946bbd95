/*
 * Drives a RecyclerView form for composing a broadcast: a flat list of SendBroadcastItem rows is
 * built from the current mode (typed text or voice recording), whether the user may only send
 * presets, whether a preset is being edited, the scheduling permission and any chosen attachment,
 * and onBindViewHolder turns each row's view type into configured widgets. Message, subject,
 * attachment, checked notification methods, scheduling and recorder flags live in fields that the
 * host reads back through getters, while taps are forwarded through SendBroadcastFormListener.
 * Methods that change the mode or the chosen media rebuild the rows with buildItems before
 * notifying. Preset recordings play through MediaPlayers cached per preset id, prepared
 * asynchronously and polled every 50 ms on mediaHandler to refresh the seek bar and time labels;
 * destroy releases the cached players.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanMediaAttachment;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastNotificationMethod;
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.MediaUtils;
import swipe.android.titanHst.views.AudioWaveformView;

/**
 * The adapter is also the TextWatcher of the message field and the listener of the text/voice
 * tabs, so binding attaches this same object rather than creating a new watcher per row.
 */
public class SendBroadcastAdapter extends RecyclerView.Adapter<BroadcastFormViewHolder> implements TextWatcher, TabLayout.OnTabSelectedListener {

    /**
     * View-type ids returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder; they only need to be distinct from one another.
     */
    private static final int kAudioRecorderFormViewType = 1;
    private static final int kSendBroadcastNotificationMethodFormViewType = 3;
    private static final int kSectionHeaderFormViewType = 5;
    private static final int kMessageFormViewType = 6;
    private static final int kChoosePresetFormViewType = 7;
    private static final int kSelectAttachmentFormViewType = 9;
    private static final int kSectionHeaderSmallViewType = 11;
    private static final int kBroadcastTypeFormViewType = 12;
    private static final int kCharacterCountViewType = 13;
    private static final int kInformationFormViewType = 14;
    private static final int kResponseFormViewType = 17;
    private static final int kSubjectFormViewType = 19;
    private static final int kAudioPlayerViewType = 20;
    /**
     * Used only by the two-string SendBroadcastItem constructor, for the recipients summary row of
     * a preset.
     */
    private static final int kSendBroadcastOrgRole = 22;

    private Context context;
    private SendBroadcastFormListener listener;
    private boolean editingPreset;
    private TitanPresetBroadcastMessage selectedPreset;
    /**
     * Holds the message text, or the optional description in recording mode; it starts empty so
     * the constructor's character count and getMessageInput never see null.
     */
    private String messageInput = "";
    private String subjectInput = "";
    /**
     * References to the most recently bound message and subject fields, kept so sendClicked can
     * clear their focus; they are null until those rows are bound.
     */
    private EditText messageText;
    private EditText subjectText;
    /**
     * A separate watcher for the subject field, so subject edits only update subjectInput and do
     * not run the adapter's own afterTextChanged, which would overwrite messageInput and the
     * character count.
     */
    private final TextWatcher subjectWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            subjectInput = editable.toString();
        }
    };
    private TitanFileAttachment selectedAttachment;
    /**
     * Checked notification methods are tracked per mode; toggling a method in text mode leaves the
     * recording-mode set untouched and the other way round.
     */
    private Set<TitanBroadcastNotificationMethod> defaultTextNotificationMethods = new HashSet<>();
    private Set<TitanBroadcastNotificationMethod> defaultRecordingNotificationMethods = new HashSet<>();
    /**
     * Union of the methods enabled on the user's org units, sorted by raw value; computed once in
     * the constructor and read by buildItems for text mode.
     */
    private List<TitanBroadcastNotificationMethod> availableNotificationMethods;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter;
     * player creation and the 50 ms refresh loops are posted here.
     */
    private Handler mediaHandler = new Handler();
    /**
     * One player per preset id, reused when the audio row is rebound so playback position survives
     * recycling.
     */
    private Map<String, MediaPlayer> audioPlayers = new HashMap<>();
    /**
     * Players whose prepared callback has fired; the time and seek code checks this set before
     * asking a player for duration or position.
     */
    private Set<MediaPlayer> preparedAudioPlayers = new HashSet<>();
    /**
     * Players started through the play button; a seek resumes playback only for players in this
     * list, and completion or pause removes them.
     */
    ArrayList<MediaPlayer> audioPlayersCurrentlyPlaying = new ArrayList<>();
    /**
     * Waveform of the last bound recorder row; it stays null until that row is bound, and the
     * waveform methods return early while it is null.
     */
    private AudioWaveformView waveformView;

    /**
     * Recorder flags, checked in binding in the order isRecording, isPlaying,
     * isRecordingAvailable, so the first true one decides which buttons are enabled.
     */
    private boolean isPlaying = false;
    private boolean isRecording = false;
    private boolean recordingMode = false;
    private boolean isRecordingAvailable = false;
    /**
     * Read from an integer resource; the remaining count is this minus the text length, so it goes
     * negative once the text is longer.
     */
    private int maxCharacterCount;
    /**
     * The last string counted, reused when the character-count row is rebound so it shows the
     * current number rather than the full maximum.
     */
    private String currentString = "";
    private TextView characterCountTextView = null;

    private TitanMediaAttachment selectedMedia;
    private TitanUser user;
    /**
     * False means send now; the send-now and schedule-later rows set it, and the host reads it
     * through isScheduled.
     */
    private boolean scheduled = false;
    /**
     * Rows currently shown; replaced wholesale by buildItems and indexed by position in
     * getItemCount, getItemViewType and onBindViewHolder.
     */
    private List<SendBroadcastItem> items;

    /**
     * Immutable description of one row; the constructor used decides the view type. It is an inner
     * class because the notification-method constructors read the adapter's context to resolve
     * titles.
     */
    private class SendBroadcastItem {
        final String title;
        final int viewType;
        final TitanBroadcastNotificationMethod notificationMethod;
        final boolean notificationMethodEnabled;
        final String description;

        /**
         * Generic row: a title (also used as hint or label text) with the given view type and no
         * notification method.
         */
        SendBroadcastItem(String title, int formViewType) {
            this.title = title;
            viewType = formViewType;
            notificationMethod = null;
            notificationMethodEnabled = false;
            description = "";
        }

        /**
         * Recipients row: the title is shown as the heading and the description as the multi-line
         * recipients text.
         */
        SendBroadcastItem(String title, String description) {
            this.title = title;
            viewType = kSendBroadcastOrgRole;
            notificationMethod = null;
            notificationMethodEnabled = false;
            this.description = description;
        }

        /**
         * Notification-method row titled with the method's own display string; passing false marks
         * the method as not configured, which binding shows greyed with an info icon.
         */
        SendBroadcastItem(TitanBroadcastNotificationMethod notificationMethod, boolean notificationMethodEnabled) {
            this.notificationMethod = notificationMethod;
            title = context.getString(notificationMethod.displayStringId());
            viewType = kSendBroadcastNotificationMethodFormViewType;
            this.notificationMethodEnabled = notificationMethodEnabled;
            description = "";
        }

        /**
         * Same as above but with an explicit label, used so PUSH gets the longer push_long text.
         */
        SendBroadcastItem(TitanBroadcastNotificationMethod notificationMethod, int stringResource, boolean notificationMethodEnabled) {
            this.notificationMethod = notificationMethod;
            title = context.getString(stringResource);
            viewType = kSendBroadcastNotificationMethodFormViewType;
            this.notificationMethodEnabled = notificationMethodEnabled;
            description = "";
        }
    }

    /**
     * Order matters here: context must be set before the resource lookups, and user and
     * selectedPreset must be set before buildAvailableNotificationMethods and buildItems, which
     * both read them; user.memberships is iterated, so user must not be null.
     */
    public SendBroadcastAdapter(Context context,
                                TitanUser user,
                                boolean editingPreset,
                                TitanPresetBroadcastMessage selectedPreset,
                                SendBroadcastFormListener listener) {

        this.context = context;
        this.listener = listener;
        maxCharacterCount = context.getResources().getInteger(R.integer.max_char_cnt);

        this.user = user;
        this.selectedPreset = selectedPreset;
        this.editingPreset = editingPreset;

        // Runs before any count row is bound, so characterCountTextView is still null and this
        // only sets currentString to the empty message.
        calculateMessageCharCnt(messageInput);

        // Default checked methods: EMAIL and TEXT_MESSAGE for text broadcasts, plus AUTOCALL for
        // voice broadcasts.
        defaultTextNotificationMethods.add(TitanBroadcastNotificationMethod.EMAIL);
        defaultTextNotificationMethods.add(TitanBroadcastNotificationMethod.TEXT_MESSAGE);

        defaultRecordingNotificationMethods.add(TitanBroadcastNotificationMethod.AUTOCALL);
        defaultRecordingNotificationMethods.add(TitanBroadcastNotificationMethod.EMAIL);
        defaultRecordingNotificationMethods.add(TitanBroadcastNotificationMethod.TEXT_MESSAGE);

        // Must precede buildItems, which iterates this list when building text-mode rows.
        availableNotificationMethods = buildAvailableNotificationMethods();
        items = buildItems();
    }

    /**
     * Callbacks to the host screen for every action the adapter cannot complete itself, such as
     * picking presets or attachments and driving the audio recorder.
     */
    public interface SendBroadcastFormListener {
        void formDataChanged();
        void selectedChoosePreset();
        void selectedBroadcastAttachment(TitanFileAttachment attachment);
        void selectedBroadcastAttachment(TitanMediaAttachment triggerAttachment);
        void attachmentDeleted(TitanFileAttachment attachment);
        void attachmentSelected();
        void recordAudioButtonTapped();
        void playPauseAudioButtonTapped();
        void showMethodNotConfigured(TitanBroadcastNotificationMethod method);
        void messageFieldReturned();
        void audioFileError();
    }

    /**
     * Merges every membership's enabled methods into a HashSet, which drops duplicates, then sorts
     * by rawValue so row order is stable regardless of hash order. For example, org units enabling
     * {EMAIL, PUSH} and {EMAIL, TEXT_MESSAGE} yield three methods ordered by their raw values.
     */
    private List<TitanBroadcastNotificationMethod> buildAvailableNotificationMethods() {
        Set<TitanBroadcastNotificationMethod> methodsSet = new HashSet<>();
        for (TitanMembership membership : user.memberships) {
            methodsSet.addAll(membership.orgUnit.enabledNotificationMethods);
        }

        List<TitanBroadcastNotificationMethod> methods = new ArrayList<>(methodsSet);
        Collections.sort(methods, (method1, method2) -> Integer.compare(method1.rawValue(), method2.rawValue()));
        return methods;
    }

    /**
     * Stops and releases each cached player and empties the map, so no player created by this
     * adapter keeps running after the screen goes away.
     */
    public void destroy() {
        for (String presetID : audioPlayers.keySet()) {
            MediaPlayer mediaPlayer = audioPlayers.get(presetID);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }
        audioPlayers.clear();
    }

    /**
     * Builds rows in a fixed order: type tabs, subject, message or recording section, attachment,
     * presets and scheduling, notification methods, then the recipients summary. Each section is
     * gated by userCanOnlySendPresets, editingPreset, recordingMode, the scheduling permission and
     * the current attachment.
     */
    private List<SendBroadcastItem> buildItems() {
        List<SendBroadcastItem> newItems = new ArrayList<>();

        // The text/voice tabs appear only when composing freely; editing a preset or being limited
        // to presets hides them.
        if (!editingPreset && !userCanOnlySendPresets()) {
            newItems.add(new SendBroadcastItem("", kBroadcastTypeFormViewType));
        }

        // Users limited to presets see the subject only if the selected preset supplies a
        // non-empty title.
        if (!userCanOnlySendPresets() || (selectedPreset != null && StringUtils.isNotEmpty(selectedPreset.title))) {
            newItems.add(new SendBroadcastItem(getStringResource(R.string.subject), kSectionHeaderSmallViewType));
            newItems.add(new SendBroadcastItem(getStringResource(R.string.enter_subject), kSubjectFormViewType));
        }

        // In text mode, users limited to presets get the message_tap heading instead of the plain
        // message heading.
        newItems.add(new SendBroadcastItem(getStringResource(userCanOnlySendPresets() && !recordingMode ? R.string.message_tap : R.string.message), kSectionHeaderSmallViewType));
        if (!recordingMode) {
            newItems.add(new SendBroadcastItem(getStringResource(R.string.type_message), kMessageFormViewType));
            // The count row starts at the full maximum; binding then recalculates it from
            // currentString.
            newItems.add(new SendBroadcastItem(getStringResource(R.string.characters_left) + ": " + maxCharacterCount, kCharacterCountViewType));

            // The attachment section is shown to users limited to presets only when an attachment
            // or media item is already chosen, since they cannot pick one themselves.
            if (!userCanOnlySendPresets() || selectedAttachment != null || selectedMedia != null) {
                newItems.add(new SendBroadcastItem(getStringResource(R.string.attachment), kSectionHeaderFormViewType));
                newItems.add(new SendBroadcastItem(getStringResource(R.string.select_an_attachment) + "...", kSelectAttachmentFormViewType));
            }

            if (!editingPreset) {

                if (!userCanOnlySendPresets()) {
                    newItems.add(new SendBroadcastItem(getStringResource(R.string.presets), kSectionHeaderFormViewType));
                    newItems.add(new SendBroadcastItem(getStringResource(R.string.or_choose_preset), kChoosePresetFormViewType));
                }

                // Scheduling rows reuse the notification-method view type with no method set;
                // binding tells them apart by the null method and by comparing the title with the
                // send_now string.
                if (user.scheduleBroadcastMessage && !userCanOnlySendPresets()) {
                    newItems.add(new SendBroadcastItem(getStringResource(R.string.when_send_broadcast).toUpperCase(), kSectionHeaderSmallViewType));
                    newItems.add(new SendBroadcastItem(getStringResource(R.string.send_now), kSendBroadcastNotificationMethodFormViewType));
                    newItems.add(new SendBroadcastItem(getStringResource(R.string.schedule_later), kSendBroadcastNotificationMethodFormViewType));
                }
            }
        } else {

            // In recording mode, free users get the recorder, while users limited to presets get a
            // player for the preset's recording.
            if (!userCanOnlySendPresets()) {
                newItems.add(new SendBroadcastItem("", kAudioRecorderFormViewType));
            } else {
                newItems.add(new SendBroadcastItem("", kAudioPlayerViewType));
            }

            // Same scheduling rows as in text mode, placed here after the recorder or player.
            if (user.scheduleBroadcastMessage && !userCanOnlySendPresets() && !editingPreset) {
                newItems.add(new SendBroadcastItem(getStringResource(R.string.when_send_broadcast).toUpperCase(), kSectionHeaderSmallViewType));
                newItems.add(new SendBroadcastItem(getStringResource(R.string.send_now), kSendBroadcastNotificationMethodFormViewType));
                newItems.add(new SendBroadcastItem(getStringResource(R.string.schedule_later), kSendBroadcastNotificationMethodFormViewType));
            }

            // In recording mode the text field becomes an optional description; it shares
            // messageInput and the character count with text mode.
            newItems.add(new SendBroadcastItem(getStringResource(userCanOnlySendPresets() ? R.string.description_tap : R.string.description), kSectionHeaderSmallViewType));
            newItems.add(new SendBroadcastItem(getStringResource(R.string.type_a_description_optional), kMessageFormViewType));
            newItems.add(new SendBroadcastItem(getStringResource(R.string.characters_left) + ": " + maxCharacterCount, kCharacterCountViewType));
        }

        if (recordingMode) {

            // userCanOnlySendPresets is true only when selectedPreset is non-null, so
            // dereferencing it here is covered; every method in the preset is listed as enabled,
            // with PUSH given the longer label.
            if (userCanOnlySendPresets()) {
                newItems.add(new SendBroadcastItem(getStringResource(R.string.send_notifications_via) + "...", kSectionHeaderFormViewType));
                for (TitanBroadcastNotificationMethod notificationMethod : selectedPreset.notificationMethods) {
                    if (notificationMethod == TitanBroadcastNotificationMethod.PUSH) {
                        newItems.add(new SendBroadcastItem(notificationMethod, R.string.push_long, true));
                    } else {
                        newItems.add(new SendBroadcastItem(notificationMethod, true));
                    }
                }
            } else {
                // Free voice broadcasts always list exactly AUTOCALL, EMAIL and TEXT_MESSAGE as
                // enabled, independent of availableNotificationMethods, followed by an information
                // row.
                newItems.add(new SendBroadcastItem(getStringResource(R.string.send_notifications_via) + "\n" + getStringResource(R.string.titan_web_and_mobile_apps) + "...", kSectionHeaderFormViewType));
                newItems.add(new SendBroadcastItem(TitanBroadcastNotificationMethod.AUTOCALL, true));
                newItems.add(new SendBroadcastItem(TitanBroadcastNotificationMethod.EMAIL, true));
                newItems.add(new SendBroadcastItem(TitanBroadcastNotificationMethod.TEXT_MESSAGE, true));
                newItems.add(new SendBroadcastItem(context.getString(R.string.voice_broadcast_info), kInformationFormViewType));
            }

        } else {

            if (userCanOnlySendPresets()) {
                newItems.add(new SendBroadcastItem(getStringResource(R.string.send_notifications_via) + "...", kSectionHeaderFormViewType));
                for (TitanBroadcastNotificationMethod notificationMethod : selectedPreset.notificationMethods) {
                    if (notificationMethod == TitanBroadcastNotificationMethod.PUSH) {
                        newItems.add(new SendBroadcastItem(notificationMethod, R.string.push_long, true));
                    } else {
                        newItems.add(new SendBroadcastItem(notificationMethod, true));
                    }
                }
            } else {
                newItems.add(new SendBroadcastItem(getStringResource(R.string.send_notifications_via) + "\n" + getStringResource(R.string.titan_web_and_mobile_apps) + "...", kSectionHeaderFormViewType));
                // Free text broadcasts list each available method as enabled, then append TWITTER
                // and FACEBOOK as not configured when they are missing, so those two always
                // appear.
                for (TitanBroadcastNotificationMethod notificationMethod : availableNotificationMethods) {
                    newItems.add(new SendBroadcastItem(notificationMethod, true));
                }

                if (!availableNotificationMethods.contains(TitanBroadcastNotificationMethod.TWITTER)) {
                    newItems.add(new SendBroadcastItem(TitanBroadcastNotificationMethod.TWITTER, false));
                }
                if (!availableNotificationMethods.contains(TitanBroadcastNotificationMethod.FACEBOOK)) {
                    newItems.add(new SendBroadcastItem(TitanBroadcastNotificationMethod.FACEBOOK, false));
                }
            }
        }

        // Builds one multi-line recipients string: a roles line, a zones line and an individuals
        // line, each present only when non-empty. For example, roles [R1, R2] with no zones and
        // one user U gives roles_colon + " R1, R2" + "\n" + individual_users_msg + " U".
        if (userCanOnlySendPresets() && selectedPreset != null && selectedPreset.hasRecipients()) {
            newItems.add(new SendBroadcastItem(getStringResource(R.string.recipients), kSectionHeaderFormViewType));
            String roleMessage = "";
            if (!selectedPreset.getRoles().isEmpty()) {
                roleMessage = roleMessage + getStringResource(R.string.roles_colon);
            }
            // The counter adds a comma after every name except the last; with three roles, commas
            // follow the first and second.
            int i = 0;
            for (TitanRole selectedRole : selectedPreset.getRoles()) {
                roleMessage = roleMessage + " " + selectedRole.name;
                if (i < selectedPreset.getRoles().size() - 1) {
                    roleMessage = roleMessage + ",";
                }
                i++;
            }

            if (!selectedPreset.getZones().isEmpty()) {
                // A line break is inserted only if an earlier section was written, so the text
                // never starts with a blank line.
                if (!selectedPreset.getRoles().isEmpty()) {
                    roleMessage = roleMessage + "\n";
                }
                roleMessage = roleMessage + getStringResource(R.string.zones);
            }
            int n = 0;
            for (TitanZone selectedZone : selectedPreset.getZones()) {
                roleMessage = roleMessage + " " + selectedZone.getName();
                if (n < selectedPreset.getZones().size() - 1) {
                    roleMessage = roleMessage + ",";
                }
                n++;
            }

            if (!selectedPreset.getIndividuals().isEmpty()) {
                // Individuals follow either earlier section, so either non-empty list triggers the
                // separating line break.
                if (!selectedPreset.getZones().isEmpty() || !selectedPreset.getRoles().isEmpty()) {
                    roleMessage = roleMessage + "\n";
                }
                roleMessage = roleMessage + getStringResource(R.string.individual_users_msg);
            }
            int j = 0;
            for (PeopleUser selectedIndividual : selectedPreset.getIndividuals()) {
                roleMessage = roleMessage + " " + selectedIndividual.getName();
                if (j < selectedPreset.getIndividuals().size() - 1) {
                    roleMessage = roleMessage + ",";
                }
                j++;
            }
            // The preset's org unit name becomes the row heading above the recipients text.
            newItems.add(new SendBroadcastItem(selectedPreset.orgUnit.name, roleMessage));
        }

        return newItems;
    }

    /**
     * Resolves a string resource through the adapter's context.
     */
    private String getStringResource(int resourceID) {
        return context.getResources().getString(resourceID);
    }

    /**
     * Variant that formats the resource with one integer argument.
     */
    private String getStringResource(int resourceID, int countValue) {
        return context.getResources().getString(resourceID, countValue);
    }


    /**
     * Row count of the current list; it changes only when items is reassigned.
     */
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the stored view type so RecyclerView recycles holders only between rows that use the
     * same layout.
     */
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    /**
     * True only when both a preset and a user exist and the preset's org unit is among the user's
     * send-only-preset org units; with no preset it returns false, so the full form is built. It
     * is recomputed on each call, so a new preset changes the answer immediately.
     */
    public boolean userCanOnlySendPresets() {
        if (selectedPreset != null && user != null) {
            return user.orgUnitsWithSendOnlyPresetPermissions().contains(selectedPreset.orgUnit);
        }
        return false;
    }

    /**
     * Maps the view type to its layout; the type is also passed to the holder so it can find the
     * views that layout contains.
     */
    public BroadcastFormViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        int layout = 0;
        switch (type) {

            case kSectionHeaderSmallViewType:
                layout = R.layout.section_header_small;
                break;
            case kCharacterCountViewType:
                layout = R.layout.item_character_count;
                break;
            case kMessageFormViewType:
                layout = R.layout.item_edit_text;
                break;
            case kSubjectFormViewType:
                layout = R.layout.item_phone_edit_text;
                break;
            case kSectionHeaderFormViewType:
                layout = R.layout.section_header;
                break;
            case kSelectAttachmentFormViewType:
                layout = R.layout.item_attachment;
                break;
            case kSendBroadcastNotificationMethodFormViewType:
                layout = R.layout.item_selection;
                break;
            case kChoosePresetFormViewType:
                layout = R.layout.item_simple_chevron;
                break;
            case kAudioRecorderFormViewType:
                layout = R.layout.item_audio_recorder;
                break;
            case kAudioPlayerViewType:
                layout = R.layout.view_audio_player;
                break;
            case kBroadcastTypeFormViewType:
                layout = R.layout.item_broadcast_type;
                break;
            case kSendBroadcastOrgRole:
                layout = R.layout.item_org_roles;
                break;
            case kInformationFormViewType:
                layout = R.layout.item_information;
                break;
            case kResponseFormViewType:
                layout = R.layout.item_response;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new BroadcastFormViewHolder(v, type);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(final BroadcastFormViewHolder holder, int position) {
        SendBroadcastItem item = items.get(position);

        switch (item.viewType) {
            case kSectionHeaderFormViewType:
            case kSectionHeaderSmallViewType:
                // A header whose title equals the your_message string gets the accent background.
                if (item.title.equals(context.getString(R.string.your_message))) {
                    holder.itemView.setBackgroundResource(R.color.colorAccent);
                }
                holder.titleText.setText(item.title.toUpperCase());
                break;
            case kBroadcastTypeFormViewType:
                // Blocks tab touches while recording, mirrors the recording state on the overlay
                // and selects the tab for the current mode. onTabSelected ignores a tab that
                // already matches recordingMode, so restoring the selection does not switch modes.
                setTabOnTouchListener(holder.recipientTabs);
                holder.recipientTabOverlay.setVisibility(isRecording ? View.VISIBLE : View.GONE);
                holder.recipientTabs.setEnabled(!isRecording);
                holder.recipientTabs.getTabAt(recordingMode ? 1 : 0).select();
                holder.recipientTabs.addOnTabSelectedListener(this);
                break;
            case kCharacterCountViewType:
                // Remembers the label so typing can update it, then recalculates from
                // currentString so the bound text replaces the static maximum in the row title.
                characterCountTextView = holder.titleText;
                holder.titleText.setText(item.title);
                calculateMessageCharCnt(currentString);
                break;
            case kMessageFormViewType: {
                holder.messageText.setEnabled(!isRecording);
                holder.messageText.setHint(item.title);
                // Removing first keeps a recycled field from carrying the adapter twice; setText
                // runs after the watcher is attached, so it passes through afterTextChanged, which
                // stores messageInput and calls formDataChanged.
                holder.messageText.removeTextChangedListener(this);
                holder.messageText.addTextChangedListener(this);
                holder.messageText.setText(messageInput);
                // A scroller with a scrolling movement method lets long messages scroll inside the
                // field instead of growing it.
                holder.messageText.setScroller(new Scroller(context));
                holder.messageText.setVerticalScrollBarEnabled(true);
                holder.messageText.setMovementMethod(new ScrollingMovementMethod());
                messageText = holder.messageText;
                calculateMessageCharCnt(messageInput);
            }
            break;
            case kSubjectFormViewType: {
                // The subject is read-only while recording or for users limited to presets, and a
                // 255-character length filter replaces any filters the layout declared.
                holder.messageText.setEnabled(!isRecording && !userCanOnlySendPresets());
                holder.messageText.setHint(item.title);
                holder.messageText.setText(subjectInput);
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(255);
                holder.messageText.setFilters(filterArray);
                // The subject watcher is removed before being added, for the same recycling reason
                // as the message field.
                holder.messageText.removeTextChangedListener(subjectWatcher);
                holder.messageText.addTextChangedListener(subjectWatcher);
                subjectText = holder.messageText;
            }
            break;
            case kSelectAttachmentFormViewType:
                holder.titleText.setText(item.title);
                // A file attachment: each remove button tells the listener, clears the selection
                // and rebinds; the row list itself is not rebuilt.
                if (selectedAttachment != null) {
                    holder.removeImageButton.setOnClickListener((v) -> {
                        // reset the selected attachment
                        listener.attachmentDeleted(selectedAttachment);
                        selectedAttachment = null;
                        notifyDataSetChanged();
                    });

                    holder.removeVideoButton.setOnClickListener((v) -> {
                        // reset the selected attachment
                        listener.attachmentDeleted(selectedAttachment);
                        selectedAttachment = null;
                        notifyDataSetChanged();
                    });

                    holder.removeFileButton.setOnClickListener((v) -> {
                        // reset the selected attachment
                        listener.attachmentDeleted(selectedAttachment);
                        selectedAttachment = null;
                        notifyDataSetChanged();
                    });

                    // The row's own click is cleared so only the attachment preview responds,
                    // opening the chosen file through the listener.
                    holder.itemView.setOnClickListener(null);
                    holder.attachmentLayout.setOnClickListener((v) -> {
                        listener.selectedBroadcastAttachment(selectedAttachment);
                    });

                    holder.attachmentTextLayout.setVisibility(View.GONE);
                    holder.attachmentLayout.setVisibility(View.VISIBLE);

                    // Images show the stored preview bitmap when there is one; otherwise a
                    // thumbnail is generated from the full image, and if that throws IOException
                    // the full bitmap is shown instead.
                    if (selectedAttachment.type == TitanDocumentType.IMAGE || selectedAttachment.type == TitanDocumentType.VIDEO) {
                        holder.configureForImageAttachment();
                        if (selectedAttachment.type == TitanDocumentType.IMAGE) {
                            if (selectedAttachment.previewImage != null) {
                                holder.attachmentImage.setImageBitmap(selectedAttachment.previewImage);
                            } else {
                                try {
                                    Bitmap miniPhoto = MediaUtils.generateThumbnail(selectedAttachment.image);
                                    holder.attachmentImage.setImageBitmap(miniPhoto);
                                } catch (IOException e) {
                                    holder.attachmentImage.setImageBitmap(selectedAttachment.image);
                                    e.printStackTrace();
                                }
                            }
                        } else if (selectedAttachment.type == TitanDocumentType.VIDEO) {
                            // Videos load a thumbnail from the attachment's uri and show the play
                            // overlay on top.
                            downloadThumbnail(selectedAttachment, holder);
                            holder.playButton.setVisibility(View.VISIBLE);
                        }
                    } else if (selectedAttachment.type == TitanDocumentType.DOCUMENT) {
                        holder.configureForDocumentAttachment();
                        String fileName;
                        // Without a title the file name is extracted from the uri, falling back to
                        // the pdf string; only names containing ".pdf" get a click listener that
                        // opens the file.
                        if (StringUtils.isEmpty(selectedAttachment.title)) {
                            fileName = MediaUtils.extractFileName(context, selectedAttachment.uri, context.getString(R.string.pdf));
                        } else {
                            fileName = selectedAttachment.title;
                        }
                        if (fileName.contains(".pdf")) {
                            holder.fileLayout.setOnClickListener((v) -> {
                                listener.selectedBroadcastAttachment(selectedAttachment);
                            });
                        } else {
                            holder.fileLayout.setOnClickListener(null);
                        }
                        // The video and image views are cleared so a recycled holder does not keep
                        // showing a previous image or video behind the file row.
                        holder.videoView.setVideoURI(null);
                        holder.attachmentImage.setImageBitmap(null);
                        holder.attachmentTextLayout.setVisibility(View.GONE);
                        holder.attachmentLayout.setVisibility(View.GONE);
                        holder.fileLayout.setVisibility(View.VISIBLE);
                        holder.fileName.setText(fileName);
                        holder.fileSize.setText(MediaUtils.extractFileSize(context, selectedAttachment.uri, context.getString(R.string.document)));
                    } else {
                        holder.configureForEmptyAttachment((v) -> {
                            listener.attachmentSelected();
                        });
                    }
                    // Users limited to presets cannot remove the preset's attachment, so the
                    // remove buttons are hidden.
                    if (userCanOnlySendPresets()) {
                        holder.removeFileButton.setVisibility(View.GONE);
                        holder.removeImageButton.setVisibility(View.GONE);
                        holder.removeVideoButton.setVisibility(View.GONE);
                    }
                } else if (selectedMedia != null) {
                    holder.removeImageButton.setOnClickListener((v) -> {
                        // reset the selected attachment
                        selectedMedia = null;
                        selectedAttachment = null;
                        notifyDataSetChanged();
                    });

                    holder.removeVideoButton.setOnClickListener((v) -> {
                        // reset the selected attachment
                        selectedMedia = null;
                        selectedAttachment = null;
                        notifyDataSetChanged();
                    });

                    holder.removeFileButton.setOnClickListener((v) -> {
                        // reset the selected attachment
                        selectedMedia = null;
                        selectedAttachment = null;
                        notifyDataSetChanged();
                    });

                    holder.attachmentLayout.setOnClickListener((v) -> {
                        listener.selectedBroadcastAttachment(selectedMedia);
                    });

                    holder.attachmentTextLayout.setVisibility(View.GONE);
                    holder.attachmentLayout.setVisibility(View.VISIBLE);

                    // Image and video media load their thumbnail by URL; videos also show the play
                    // overlay.
                    if (selectedMedia.type == TitanDocumentType.IMAGE || selectedMedia.type == TitanDocumentType.VIDEO) {
                        holder.configureForImageAttachment();
                        downloadThumbnail(selectedMedia, holder);
                        if (selectedMedia.type == TitanDocumentType.VIDEO) {
                            holder.playButton.setVisibility(View.VISIBLE);
                        }
                    } else if (selectedMedia.type == TitanDocumentType.DOCUMENT) {

                        // Document media falls back to the pdf string as name, and the size line
                        // shows the generic document string rather than a measured size.
                        String fileName;
                        if (StringUtils.isEmpty(selectedMedia.name)) {
                            fileName = context.getString(R.string.pdf);
                        } else {
                            fileName = selectedMedia.name;
                        }
                        holder.fileLayout.setOnClickListener((v) -> {
                            listener.selectedBroadcastAttachment(selectedMedia);
                        });
                        holder.configureForDocumentAttachment();
                        holder.fileName.setText(fileName);
                        holder.fileSize.setText(context.getString(R.string.document));
                    } else {
                        holder.configureForEmptyAttachment((v) -> {
                            listener.attachmentSelected();
                        });
                    }
                    // Here the remove buttons become invisible but keep their space, unlike the
                    // GONE used for file attachments.
                    if (userCanOnlySendPresets()) {
                        holder.removeFileButton.setVisibility(View.INVISIBLE);
                        holder.removeImageButton.setVisibility(View.INVISIBLE);
                        holder.removeVideoButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // With no attachment at all the row offers the picker.
                    holder.configureForEmptyAttachment((v) -> {
                        listener.attachmentSelected();
                    });
                }
                break;
            case kSendBroadcastNotificationMethodFormViewType:
                // A null method marks a scheduling row. The checkbox is not clickable so taps
                // reach the row; each tap sets scheduled and rebinds everything, so the other
                // scheduling row shows unchecked.
                if (item.notificationMethod == null) {
                    // Send now / Send Later
                    holder.titleText.setText(item.title);
                    holder.selectionCheckbox.setClickable(false);
                    if (item.title.equals(getStringResource(R.string.send_now))) {
                        holder.selectionCheckbox.setChecked(!scheduled);
                        holder.itemView.setOnClickListener((view) -> {
                            scheduled = false;
                            holder.selectionCheckbox.setChecked(true);
                            notifyDataSetChanged();
                        });
                    } else {
                        holder.selectionCheckbox.setChecked(scheduled);
                        holder.itemView.setOnClickListener((view) -> {
                            scheduled = true;
                            holder.selectionCheckbox.setChecked(true);
                            notifyDataSetChanged();
                        });
                    }
                } else {
                    // The checkbox reflects the set that belongs to the current mode, so the same
                    // method can be checked in one mode and unchecked in the other.
                    if (recordingMode) {
                        holder.selectionCheckbox.setChecked(defaultRecordingNotificationMethods.contains(item.notificationMethod));
                    } else {
                        holder.selectionCheckbox.setChecked(defaultTextNotificationMethods.contains(item.notificationMethod));
                    }

                    // Method rows cannot be used while recording or by users limited to presets.
                    holder.itemView.setEnabled(!isRecording && !userCanOnlySendPresets());

                    holder.titleText.setText(item.title);
                    // Configured methods toggle through selectedNotificationMethod; methods that
                    // are not configured get grey text and the info icon, and a tap reports them
                    // to the host instead of toggling.
                    if (item.notificationMethodEnabled) {
                        holder.itemView.setOnClickListener((view) -> {
                            selectedNotificationMethod(item.notificationMethod, holder);
                        });
                        holder.selectionCheckbox.setVisibility(View.VISIBLE);
                        holder.iconImage.setVisibility(View.GONE);
                        holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.info));
                        holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                    } else {
                        holder.selectionCheckbox.setVisibility(View.GONE);
                        holder.iconImage.setVisibility(View.VISIBLE);
                        holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.info));
                        holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.gray));
                        holder.itemView.setOnClickListener((view) -> {
                            listener.showMethodNotConfigured(item.notificationMethod);
                        });
                    }

                    // Applied last, so it sets checkbox visibility for every method row: invisible
                    // but space-keeping for users limited to presets, visible otherwise.
                    holder.selectionCheckbox.setVisibility(userCanOnlySendPresets()? View.INVISIBLE : View.VISIBLE);

                    holder.selectionCheckbox.setClickable(false);
                }
                break;
            case kChoosePresetFormViewType:
                holder.titleText.setText(item.title);
                holder.itemView.setOnClickListener((view) -> {
                    listener.selectedChoosePreset();
                });
                break;
            case kInformationFormViewType:
                holder.titleText.setText(item.title);
                break;
            case kSendBroadcastOrgRole:
                holder.titleText.setText(item.title);
                holder.infoText.setText(item.description);
                // The recipients row gets full-width, wrap-content layout params with a 40-pixel
                // bottom margin.
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams (
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                relativeParams.bottomMargin = 40;
                holder.itemView.setLayoutParams(relativeParams);
                break;
            case kAudioRecorderFormViewType: {
                // Captures the waveform so the host's amplitude updates reach it. The branches
                // show four states: recording (stop icon, play disabled), playing (pause icon), a
                // recording available (play icon enabled) and ready to record (play disabled).
                waveformView = holder.waveformView;
                if (isRecording) {
                    holder.recordInstructions.setVisibility(View.GONE);
                    holder.recordButton.setBackgroundResource(R.drawable.recording_stop);
                    holder.playPauseButton.setEnabled(false);
                    holder.playPauseButton.setAlpha(0.5f);
                }else if (isPlaying) {
                    holder.recordInstructions.setVisibility(View.GONE);
                    holder.recordButton.setBackgroundResource(R.drawable.record);
                    holder.playPauseButton.setEnabled(true);
                    holder.playPauseButton.setAlpha(1f);
                    holder.playPauseButton.setBackgroundResource(R.drawable.recording_pause);
                } else if (isRecordingAvailable) {
                    holder.recordInstructions.setVisibility(View.GONE);
                    holder.recordButton.setBackgroundResource(R.drawable.record);
                    holder.playPauseButton.setEnabled(true);
                    holder.playPauseButton.setAlpha(1f);
                    holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
                } else { // ready to record
                    holder.recordButton.setBackgroundResource(R.drawable.record);
                    holder.playPauseButton.setEnabled(false);
                    holder.playPauseButton.setAlpha(0.5f);
                    holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
                }

                // Both buttons only notify the host, which drives recording and playback and
                // reports back through setRecording, setPlaying and setRecordingAvailable.
                holder.recordButton.setOnClickListener((v) -> {
                    recordButtonTapped();
                });

                holder.playPauseButton.setOnClickListener((v) -> {
                    playPauseButtonTapped();
                });

                break;
            }
            case kAudioPlayerViewType:
                // The preset audio player row binds the selected preset's recording.
                showBroadcastAudio(selectedPreset, holder);
                break;
        }
    }

    /**
     * Treats the TabLayout's first child as the strip holding one view per tab; returning true
     * while recording consumes each touch so no tab can be chosen mid-recording.
     */
    private void setTabOnTouchListener(TabLayout tabs) {
        LinearLayout tabStrip = ((LinearLayout) tabs.getChildAt(0));
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(isRecording){
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Loads the media's preview URL, or its full URL when there is no preview, scaled with
     * fitCenter, and passes GlideUtil a callback that hides the image view.
     */
    private void downloadThumbnail(TitanMediaAttachment attachment, BroadcastFormViewHolder holder) {
        String url;
        if (attachment.previewUrl == null) {
            url = attachment.url;
        } else {
            url = attachment.previewUrl;
        }

        RequestOptions requestOptions = new RequestOptions().fitCenter();

        GlideUtil.With(context,
                holder.attachmentImage,
                url,
                requestOptions,
                ()-> holder.attachmentImage.setVisibility(View.GONE),
                null
                );
    }

    /**
     * Same load for a local file attachment, using its uri as the source string.
     */
    private void downloadThumbnail(TitanFileAttachment attachment, BroadcastFormViewHolder holder) {

        String url = attachment.uri.toString();

        RequestOptions requestOptions = new RequestOptions().fitCenter();

        GlideUtil.With(context,
                holder.attachmentImage,
                url,
                requestOptions,
                ()-> holder.attachmentImage.setVisibility(View.GONE),
                null
        );
    }

    /**
     * Read by the host when sending to decide between immediate and scheduled delivery.
     */
    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * Switches mode and rebuilds the rows without notifying the listener, unlike setToVoiceMode.
     */
    public void setRecordingMode(boolean recordingMode) {
        this.recordingMode = recordingMode;
        items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Tab 0 is text and tab 1 is voice; a switch happens only when the tapped tab differs from the
     * current mode.
     */
    public void onTabSelected(TabLayout.Tab tab) {
        if (tab.getPosition() == 0 && recordingMode) {
            setToVoiceMode(false);
        } else if (tab.getPosition() == 1 && !recordingMode) {
            setToVoiceMode(true);
        }
    }

    public void onTabUnselected(TabLayout.Tab tab) {

    }

    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Returning to text mode also calls messageFieldReturned; both directions call formDataChanged
     * before the rows are rebuilt for the new mode.
     */
    public void setToVoiceMode(boolean recording) {
        if (recording) {
            recordingMode = true;
        } else {
            recordingMode = false;
            listener.messageFieldReturned();
        }
        listener.formDataChanged();
        items = buildItems();
        notifyDataSetChanged();
    }

    public String getMessageInput() {
        return messageInput;
    }

    public String getSubjectInput() {
        return subjectInput;
    }

    /**
     * Updates the count before storing the text; the rebind then puts the text into the message
     * field.
     */
    public void setMessageInput(String input) {
        calculateMessageCharCnt(input);
        messageInput = input;
        notifyDataSetChanged();
    }

    /**
     * Presets fill the message through the same path as typed input, so the character count stays
     * in step.
     */
    public void setMessageInputFromPreset(String message) {
        setMessageInput(message);
    }

    /**
     * Stores the preset's subject and rebinds; the subject watcher then keeps it in sync with
     * later edits.
     */
    public void setSubjectInputFromPreset(String subject) {
        subjectInput = subject;
        notifyDataSetChanged();
    }

    /**
     * Replaces both mode sets with the preset's methods, then drops FACEBOOK and TWITTER from the
     * voice set. For example, {EMAIL, FACEBOOK} leaves text mode with both and voice mode with
     * EMAIL only. It does not rebind by itself.
     */
    public void setPresetNotificationMethods(Set<TitanBroadcastNotificationMethod> notificationMethods) {
        defaultTextNotificationMethods.clear();
        defaultRecordingNotificationMethods.clear();
        defaultTextNotificationMethods.addAll(notificationMethods);
        defaultRecordingNotificationMethods.addAll(notificationMethods);
        defaultRecordingNotificationMethods.remove(TitanBroadcastNotificationMethod.FACEBOOK);
        defaultRecordingNotificationMethods.remove(TitanBroadcastNotificationMethod.TWITTER);
    }

    /**
     * Binds the audio row for a preset. Without a preset or recording URL it returns before
     * touching the views. A cached player is reused and its views refreshed; otherwise creation is
     * posted to mediaHandler, the player is cached by preset id and prepared asynchronously, and
     * the prepared callback reveals the play button.
     */
    void showBroadcastAudio(TitanPresetBroadcastMessage broadcastMessage, BroadcastFormViewHolder holder) {
        if (broadcastMessage == null) {
            return;
        }

        if (broadcastMessage.recordingURL == null) {
            return;
        }

        Uri uri = Uri.parse(broadcastMessage.recordingURL);

        // The spinner stays up and the play button hidden until the player is known to be
        // prepared.
        holder.audioSpinner.setVisibility(View.VISIBLE);
        holder.playPauseButton.setVisibility(View.GONE);

        // The click looks the player up by id at tap time, so it works whether the player already
        // exists or is created later.
        holder.playPauseButton.setOnClickListener((v) -> {
            playPauseClicked(holder, broadcastMessage.id);
        });

        // pull the audio player of the map
        MediaPlayer audioPlayer = audioPlayers.get(broadcastMessage.id);

        //if it's already there, repopulate the player views
        if (audioPlayer != null) {
            // A cached player that is not prepared yet returns here with the spinner showing; the
            // prepared callback set when it was created is the one that will run.
            if (preparedAudioPlayers.contains(audioPlayer)) {
                holder.playPauseButton.setVisibility(View.VISIBLE);
            } else {
                return;
            }

            // The callbacks are reassigned so completion and any later preparation update this
            // holder rather than the one the player was first bound to.
            audioPlayer.setOnPreparedListener((mediaPlayer) -> {
                preparedAudioPlayers.add(mediaPlayer);
                holder.audioSpinner.setVisibility(View.GONE);
                holder.playPauseButton.setVisibility(View.VISIBLE);
                holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
                updateCurrentTime(holder.currentTime, broadcastMessage.id);
                updateRemainingTime(holder.remainingTime, broadcastMessage.id);
            });

            // On completion the player is paused and leaves the playing list; the icon change is
            // posted to the main looper so it happens on the UI thread.
            audioPlayer.setOnCompletionListener((mediaPlayer) -> {
                mediaPlayer.pause();
                audioPlayersCurrentlyPlaying.remove(audioPlayer);
                new Handler(Looper.getMainLooper()).post(() -> {
                    holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
                });
            });

            // Only user drags on a prepared player with a known duration seek; if the player was
            // playing it is started again, and the bar maximum is refreshed from the duration each
            // time.
            holder.audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser) {
                        if (preparedAudioPlayers.contains(audioPlayer)) {
                            if (audioPlayer.getDuration() >= 0) {
                                audioPlayer.seekTo(progress);
                                if (audioPlayersCurrentlyPlaying.contains(audioPlayer)) {
                                    audioPlayer.start();
                                }
                                holder.audioProgress.setMax(audioPlayer.getDuration());
                                holder.audioProgress.setProgress(progress);
                                updateCurrentTime(holder.currentTime, broadcastMessage.id);
                                updateRemainingTime(holder.remainingTime, broadcastMessage.id);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // A playing player restarts the polling loops; a paused one gets a single snapshot of
            // its position and times.
            if (audioPlayer.isPlaying()) {
                holder.audioSpinner.setVisibility(View.GONE);
                holder.playPauseButton.setBackgroundResource(R.drawable.recording_pause);
                updateAudioDisplay(holder.audioProgress, holder.currentTime, holder.remainingTime, broadcastMessage.id);
            } else {
                holder.audioSpinner.setVisibility(View.GONE);
                holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
                updateCurrentTime(holder.currentTime, broadcastMessage.id);
                updateRemainingTime(holder.remainingTime, broadcastMessage.id);
                int progress = audioPlayer.getCurrentPosition();
                holder.audioProgress.setMax(audioPlayer.getDuration());
                holder.audioProgress.setProgress(progress);
            }
            //if not, download and repopulate
        } else {
            // A new player starts from zero progress, and its creation is queued on mediaHandler
            // instead of running inside the bind.
            holder.audioProgress.setProgress(0);
            mediaHandler.post(() -> {
                // A bind queued earlier may already have created the player for this preset.
                if (audioPlayers.containsKey(broadcastMessage.id)) {
                    showBroadcastAudio(broadcastMessage, holder);
                    return;
                }
                final MediaPlayer newAudioPlayer = new MediaPlayer();
                try {
                    // setDataSource can throw for an unreadable URI; the catch below releases the
                    // player and reports the error.
                    newAudioPlayer.setDataSource(context, uri);

                    newAudioPlayer.setOnPreparedListener((mediaPlayer) -> {
                        preparedAudioPlayers.add(mediaPlayer);
                        holder.audioSpinner.setVisibility(View.GONE);
                        holder.playPauseButton.setVisibility(View.VISIBLE);
                        holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
                        updateCurrentTime(holder.currentTime, broadcastMessage.id);
                        updateRemainingTime(holder.remainingTime, broadcastMessage.id);
                    });

                    newAudioPlayer.setOnCompletionListener((mediaPlayer) -> {
                        mediaPlayer.pause();
                        audioPlayersCurrentlyPlaying.remove(newAudioPlayer);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
                        });
                    });

                    newAudioPlayer.setLooping(false);
                    // prepareAsync returns immediately and the prepared callback fires later; the
                    // player is cached straight away so a rebind finds it instead of creating a
                    // second one.
                    newAudioPlayer.prepareAsync();
                    audioPlayers.put(broadcastMessage.id, newAudioPlayer);
                    // These calls return early until preparation finishes, since the player is not
                    // yet in preparedAudioPlayers.
                    updateCurrentTime(holder.currentTime, broadcastMessage.id);
                    updateRemainingTime(holder.remainingTime, broadcastMessage.id);

                    holder.audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Seeking is ignored until the player is prepared, so early drags
                            // cannot reach an unprepared player.
                            if(fromUser && preparedAudioPlayers.contains(newAudioPlayer)) {
                                newAudioPlayer.seekTo(progress);
                                if (audioPlayersCurrentlyPlaying.contains(newAudioPlayer)) {
                                    newAudioPlayer.start();
                                }
                                holder.audioProgress.setMax(newAudioPlayer.getDuration());
                                holder.audioProgress.setProgress(progress);
                                updateCurrentTime(holder.currentTime, broadcastMessage.id);
                                updateRemainingTime(holder.remainingTime, broadcastMessage.id);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    // Drops the failed player from the map only if it is still the one cached for
                    // this preset, removes it from both tracking collections, releases it and
                    // notifies the host; returning true marks the error handled, so the completion
                    // listener is not called.
                    newAudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                            // consume media player errors
                            if (audioPlayers.get(broadcastMessage.id) == mediaPlayer) {
                                audioPlayers.remove(broadcastMessage.id);
                            }
                            preparedAudioPlayers.remove(mediaPlayer);
                            audioPlayersCurrentlyPlaying.remove(mediaPlayer);
                            mediaPlayer.release();
                            holder.audioSpinner.setVisibility(View.GONE);
                            listener.audioFileError();
                            return true;
                        }
                    });

                } catch (Exception exception) {
                    // The player is released before reporting, so a failed setup does not leave it
                    // holding resources.
                    newAudioPlayer.release();
                    listener.audioFileError();
                }
            });
        }
    }

    /**
     * Toggles playback for the preset's cached player. The player is added to the playing list
     * before start so a seek during playback resumes it; an IllegalStateException brings back the
     * spinner in place of the button.
     */
    private void playPauseClicked(BroadcastFormViewHolder holder, String identifier) {
        MediaPlayer mediaPlayer = audioPlayers.get(identifier);
        if (mediaPlayer == null) {
            return;
        }

        try {
            if (mediaPlayer.isPlaying()) {
                audioPlayersCurrentlyPlaying.remove(mediaPlayer);
                mediaPlayer.pause();
                holder.playPauseButton.setBackgroundResource(R.drawable.recording_play);
            } else {
                audioPlayersCurrentlyPlaying.add(mediaPlayer);
                mediaPlayer.start();
                holder.playPauseButton.setBackgroundResource(R.drawable.recording_pause);
                updateAudioDisplay(holder.audioProgress, holder.currentTime, holder.remainingTime, identifier);
            }
        } catch (IllegalStateException exception) {
            holder.playPauseButton.setVisibility(View.GONE);
            holder.audioSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts all three refresh loops; each one keeps rescheduling itself while the player is
     * playing.
     */
    private void updateAudioDisplay(ProgressBar progressBar, TextView currentTime, TextView remainingTime, String identifier) {
        updateProgressBar(progressBar, identifier);
        updateCurrentTime(currentTime, identifier);
        updateRemainingTime(remainingTime, identifier);
    }

    /**
     * Stops when the player is missing, paused or in an invalid state; otherwise it sets the bar
     * on the view's thread and schedules itself again 50 ms later. For example, duration 90000
     * with position 45000 puts the bar halfway.
     */
    private void updateProgressBar(ProgressBar progressBar, String identifier) {
        MediaPlayer mediaPlayer = audioPlayers.get(identifier);
        if (mediaPlayer == null) {
            return;
        }

        try {
            if (!mediaPlayer.isPlaying()) {
                return;
            }
        } catch (IllegalStateException exception) {
            return;
        }

        progressBar.post(() -> {
            try {
                progressBar.setMax(mediaPlayer.getDuration());
                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                mediaHandler.postDelayed(() -> updateProgressBar(progressBar, identifier), 50);
            } catch (IllegalStateException exception) {
                mediaHandler.postDelayed(() -> updateProgressBar(progressBar, identifier), 50);
            }
        });
    }

    /**
     * Formats the current position as zero-padded minutes and seconds and posts it to the label,
     * rescheduling every 50 ms while the player was playing when sampled. For example, 3725000 ms
     * leaves 125000 ms within the hour, which shows as 02 and 05.
     */
    final void updateCurrentTime(TextView currentTime, String identifier) {
        MediaPlayer mediaPlayer = audioPlayers.get(identifier);
        if (preparedAudioPlayers.contains(mediaPlayer) == false) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }

        // Playing state and position are sampled before the label is posted, so the reschedule
        // decision uses the state at sampling time.
        boolean isPlaying = mediaPlayer.isPlaying();
        int position = mediaPlayer.getCurrentPosition();

        if (mediaPlayer.getDuration() < 0) {
            return;
        }

        // Hours are dropped; only the minutes and seconds inside the current hour reach the label.
        int MS_PER_HOUR = 60 * 60 * 1000;
        int MS_PER_MINUTE = 60 * 1000;
        int MS_PER_SECOND = 1000;
        // only minutes and seconds within the current hour are shown
        int ms_in_hour = position % MS_PER_HOUR;
        int minutes = ms_in_hour / MS_PER_MINUTE;
        int seconds = (ms_in_hour % MS_PER_MINUTE) / MS_PER_SECOND;

        String minutesString =  "" + minutes;
        String secondsString =  "" + seconds;

        // Single-digit values get a leading zero so the label is always two digits per field.
        if (minutes < 10){
            minutesString =  "0" + minutes;
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        }

        String positionString = context.getString(R.string.digital_time, minutesString, secondsString);

        currentTime.post(() -> {
            currentTime.setText(positionString);
            if (isPlaying) {
                mediaHandler.postDelayed(() -> updateCurrentTime(currentTime, identifier), 50);
            }
        });
    }

    /**
     * Same formatting applied to duration minus position; it stops when the duration is zero or
     * unknown. For example, duration 200000 with position 65500 leaves 134500 ms, which shows as
     * 02 and 14.
     */
    final void updateRemainingTime(TextView remainingTime, String identifier) {
        MediaPlayer mediaPlayer = audioPlayers.get(identifier);

        if (preparedAudioPlayers.contains(mediaPlayer) == false) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }

        boolean isPlaying = mediaPlayer.isPlaying();
        int duration = mediaPlayer.getDuration();

        if (duration <= 0) {
            return;
        }

        int position = mediaPlayer.getCurrentPosition();

        int MS_PER_HOUR = 60 * 60 * 1000;
        int MS_PER_MINUTE = 60 * 1000;
        int MS_PER_SECOND = 1000;
        // only minutes and seconds within the current hour are shown
        int ms_in_hour = (duration - position) % MS_PER_HOUR;
        int minutes = ms_in_hour / MS_PER_MINUTE;
        int seconds = (ms_in_hour % MS_PER_MINUTE) / MS_PER_SECOND;

        String minutesString =  "" + minutes;
        String secondsString =  "" + seconds;

        if (minutes < 10){
            minutesString =  "0" + minutes;
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        }

        String durationString = context.getString(R.string.digital_time_remaining, minutesString, secondsString);

        remainingTime.post(() -> {
            remainingTime.setText(durationString);
            if (isPlaying) {
                mediaHandler.postDelayed(() -> updateRemainingTime(remainingTime, identifier), 50);
            }
        });
    }

    /**
     * Clearing focus on the last bound fields before sending; any exception is printed and
     * otherwise ignored so sending is not interrupted.
     */
    public void sendClicked() {
        try {
            if (messageText != null) {
                messageText.clearFocus();
            }
            if (subjectText != null) {
                subjectText.clearFocus();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns a copy of the current mode's set, so callers cannot change the adapter's selection
     * through it.
     */
    public Set<TitanBroadcastNotificationMethod> selectedNotificationMethods() {
        if (recordingMode) {
            return new HashSet<>(defaultRecordingNotificationMethods);
        } else {
            return new HashSet<>(defaultTextNotificationMethods);
        }
    }

    /**
     * Toggles the method in the current mode's set and updates the checkbox directly without a
     * rebind, then tells the listener the form changed.
     */
    private void selectedNotificationMethod(TitanBroadcastNotificationMethod notificationMethod, BroadcastFormViewHolder holder) {
        Set<TitanBroadcastNotificationMethod> notificationMethods;
        if (recordingMode) {
            notificationMethods = defaultRecordingNotificationMethods;
        } else {
            notificationMethods = defaultTextNotificationMethods;
        }
        if (notificationMethods.contains(notificationMethod)) {
            notificationMethods.remove(notificationMethod);
            holder.selectionCheckbox.setChecked(false);
        } else {
            notificationMethods.add(notificationMethod);
            holder.selectionCheckbox.setChecked(true);
        }

        if (listener != null) {
            listener.formDataChanged();
        }
    }

    /**
     * Stores the string, shows max minus length on the bound count label when there is one, and
     * returns the length. With a maximum of 160 and 10 characters typed, the label reads
     * characters_left: 150.
     */
    private int calculateMessageCharCnt(String input) {
        currentString = input;
        int count = currentString.length();
        int charactersLeft = maxCharacterCount - count;

        if (characterCountTextView != null) {
            String charactersLeftString = getStringResource(R.string.characters_left) + ": " + charactersLeft;
            characterCountTextView.setText(charactersLeftString);
        }

        return count;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Collapses a run of three trailing newlines to two, then records the text and notifies the
     * listener on every edit.
     */
    public void afterTextChanged(Editable s) {
        if (s.length() > 2) {
            String str = s.toString();
            Character thirdLast =  str.charAt(str.length() - 3);
            Character secondLast =  str.charAt(str.length() - 2);
            Character last =  str.charAt(str.length() - 1);
            // For "ab\n\n\n" (length 5) this deletes index 3, leaving "ab\n\n". Editing s here
            // calls afterTextChanged again; that inner call sees only two trailing newlines and
            // just records the text.
            if (last == '\n' && secondLast == '\n' && thirdLast == '\n') {
                s.delete(s.length() - 2, s.length() - 1);
            }
        }
        //calculate character count
        calculateMessageCharCnt(s.toString());
        // Stored after counting; formDataChanged lets the host refresh anything that depends on
        // the message, such as whether sending is possible.
        messageInput = s.toString();
        listener.formDataChanged();
    }

    public boolean isRecordingMode() {
        return recordingMode;
    }

    /**
     * Recording is driven by the host; the adapter only forwards the tap.
     */
    private void recordButtonTapped() {
        listener.recordAudioButtonTapped();
    }

    /**
     * Playback of the fresh recording is also driven by the host.
     */
    private void playPauseButtonTapped() {
        listener.playPauseAudioButtonTapped();
    }

    /**
     * Rebinds so fields, tabs and method rows enable or disable according to the new recording
     * state.
     */
    public void setRecording(boolean isRecording) {
        this.isRecording = isRecording;
        notifyDataSetChanged();
    }

    /**
     * Starting or stopping playback also ends the recording state, so the recorder row shows play
     * or pause instead of stop.
     */
    public void setPlaying(boolean playing) {
        isRecording = false;
        isPlaying = playing;
        notifyDataSetChanged();
    }

    /**
     * A new or removed recording resets both the recording and playing flags, so the recorder row
     * shows ready or available.
     */
    public void setRecordingAvailable(boolean recordingAvailable) {
        isRecordingAvailable = recordingAvailable;
        isRecording = false;
        isPlaying = false;
        notifyDataSetChanged();
    }

    /**
     * Only stores the preset; the rows stay as built until buildItems runs again through
     * setRecordingMode, setToVoiceMode or setSelectedMedia.
     */
    public void setSelectedPreset(TitanPresetBroadcastMessage selectedPreset) {
        this.selectedPreset = selectedPreset;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Appends one amplitude and redraws; this does nothing until the recorder row has been bound.
     */
    public void updateAudioWaveform(float newAmplitude) {
        if (waveformView == null) {
            return;
        }

        waveformView.addAmplitude(newAmplitude);
        waveformView.invalidate();
    }

    /**
     * Replaces all amplitudes at once and redraws, for example when showing an existing recording.
     */
    public void setAudioWaveForm(List<Float> amplitudes) {
        if (waveformView == null) {
            return;
        }

        waveformView.setAmplitudes(amplitudes);
        waveformView.invalidate();
    }

    /**
     * Clears the drawn waveform; like the other waveform methods it returns early while no
     * recorder row is bound.
     */
    public void resetAudioWaveform() {
        if (waveformView == null) {
            return;
        }

        waveformView.clear();
        waveformView.invalidate();
    }

    public TitanFileAttachment getSelectedAttachment() {
        return selectedAttachment;
    }

    /**
     * A file attachment and a media attachment never coexist: setting one clears the other. This
     * rebinds without rebuilding the row list.
     */
    public void setAttachment(TitanFileAttachment attachment) {
        selectedMedia = null;
        selectedAttachment = attachment;
        notifyDataSetChanged();
    }

    public TitanMediaAttachment getSelectedMedia() {
        return selectedMedia;
    }

    /**
     * Rebuilds the rows as well, so a user limited to presets gets the attachment section once
     * media is present.
     */
    public void setSelectedMedia(TitanMediaAttachment selectedMedia) {
        selectedAttachment = null;
        this.selectedMedia = selectedMedia;
        items = buildItems();
        notifyDataSetChanged();
    }
}
