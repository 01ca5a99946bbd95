/*
 * Guides a user through critical-notification setup in two display states, instructions and then
 * per-type toggles. If the emergency channel does not override Do Not Disturb, the instructions
 * send the user to the app's notification settings. Otherwise a got-it button switches to the
 * toggles. onResume rebuilds the instructions while still in that state, so coming back from
 * settings refreshes the button. Saving writes four settings from the adapter, then obtains the
 * push token and registers it with the backend before the listener hears that setup finished.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.Serializable;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.adapters.CriticalNotificationPromptPermissionsAdapter;
import swipe.android.titanHst.api.PushNotificationsApi;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class CriticalNotificationPromptPermissionsFragment extends Fragment {

    private static final String TAG = CriticalNotificationPromptPermissionsFragment.class.getSimpleName();

    /**
     * The listener extends Serializable because newInstance places it in the arguments bundle.
     */
    public interface CriticalNotificationPromptPermissionsFragmentListener extends Serializable {
        void finishedCriticalNotificationPromptPermissions();

        void skipClicked();
    }

    private static final String USER_ARGUMENT = "USER_ARGUMENT";
    private static final String LISTENER_ARGUMENT = "LISTENER_ARGUMENT";

    private TitanUser user;
    private CriticalNotificationPromptPermissionsFragmentListener listener;
    private CriticalNotificationPromptPermissionsAdapter adapter;
    private Button mainButton;
    private TextView infoTV, messageTV;
    private RecyclerView recyclerView;

    private DisplayState displayState = DisplayState.SHOW_INSTRUCTIONS;

    public static CriticalNotificationPromptPermissionsFragment newInstance(TitanUser user, CriticalNotificationPromptPermissionsFragmentListener listener) {
        Bundle args = new Bundle();
        CriticalNotificationPromptPermissionsFragment fragment = new CriticalNotificationPromptPermissionsFragment();
        args.putSerializable(USER_ARGUMENT, user);
        args.putSerializable(LISTENER_ARGUMENT, listener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.user = (TitanUser) getArguments().getSerializable(USER_ARGUMENT);
            this.listener = (CriticalNotificationPromptPermissionsFragmentListener) getArguments().getSerializable(LISTENER_ARGUMENT);
            // Both entries are removed from the arguments once read, so these fields become the
            // only references to the user and the listener.
            getArguments().remove(USER_ARGUMENT);
            getArguments().remove(LISTENER_ARGUMENT);
        }
        // The adapter is built even when no user was supplied. It supplies the toggle values that
        // configureToggles saves.
        this.adapter = new CriticalNotificationPromptPermissionsAdapter(getActivity(), this.user);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions_critical_notifications, container, false);
        this.mainButton = view.findViewById(R.id.got_it_button);
        view.findViewById(R.id.skip_button).setOnClickListener((View clicked) -> {
            if (this.listener != null) {
                this.listener.skipClicked();
            }
        });
        this.infoTV = view.findViewById(R.id.info_text);
        this.messageTV = view.findViewById(R.id.message_text);
        // configureInstructions uses mainButton and messageTV, so it must run after both are
        // found. recyclerView is only touched by configureToggles.
        configureInstructions();
        this.recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(adapter);
        // These visibilities match the starting SHOW_INSTRUCTIONS state, with the toggles list
        // hidden.
        infoTV.setVisibility(View.VISIBLE);
        messageTV.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        return view;
    }

    private void configureInstructions() {
        String message = getString(R.string.critical_notifications_always_play_a_sound_prompt);
        // The button's label and action depend on whether the emergency channel already overrides
        // Do Not Disturb.
        if (!TitanUtils.doesEmergencyNotificationChannelOverrideDnD(getContext())) {
            // Three line breaks separate the common prompt from the branch-specific instruction.
            message += "\n\n\n";
            message += getString(R.string.click_go_to_settings_to_override_do_not_disturb);
            this.mainButton.setText(R.string.go_to_settings);
            this.mainButton.setOnClickListener(view -> {
                TitanUtils.openAppNotificationSettings("com.titanhst.criticalNotifications", this);
            });
        } else {
            message += "\n\n\n";
            message += getString(R.string.click_the_got_it_button_below);
            this.mainButton.setText(R.string.got_it);
            this.mainButton.setOnClickListener(view -> {
                // Switching the state first stops onResume from restoring the instructions later.
                this.displayState = DisplayState.SHOW_TOGGLES;
                configureToggles();
            });
        }
        this.messageTV.setText(message);
    }

    private void configureToggles() {
        this.infoTV.setVisibility(View.GONE);
        this.messageTV.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
        this.mainButton.setText(getString(R.string.save));
        this.mainButton.setOnClickListener(view -> {
            // The four settings are saved only when the adapter and a context exist, but
            // savePushToken runs in either case.
            if (this.adapter != null && getContext() != null) {
                TitanUtils.saveCriticalNotificationsSettings(getContext(), TitanUtils.CriticalNotificationType.ALERTS, this.adapter.getAlertsSetting());
                TitanUtils.saveCriticalNotificationsSettings(getContext(), TitanUtils.CriticalNotificationType.EMERGENCY_BROADCASTS, this.adapter.getEmergencyBroadcastsSetting());
                TitanUtils.saveCriticalNotificationsSettings(getContext(), TitanUtils.CriticalNotificationType.LOCKDOWNS, this.adapter.getLockdownsSetting());
                TitanUtils.saveCriticalNotificationsSettings(getContext(), TitanUtils.CriticalNotificationType.SAFETY_STATUS_REQUESTS, this.adapter.getSafetyStatusSetting());
            }
            savePushToken();
        });
    }

    /**
     * This field is shared by savePushToken and its asynchronous callback, which fills it once
     * Firebase returns a token.
     */
    String pushToken;

    /**
     * This will get the push token and remember to submit it and the
     * settings to the backend.
     */
    private void savePushToken() {
        // A stored token is used first, and only a null result triggers an asynchronous Firebase
        // request. If that request fails, the failure is logged and the flow stops, so the
        // listener is not notified.
        this.pushToken = TitanUtils.getFireBaseToken(getContext());
        if (this.pushToken == null) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    TitanApplication.log(TAG + ", Fetching FCM registration token failed" + ", due to: " + task.getException());
                    return;
                }
                this.pushToken = task.getResult();
                submitPushTokenWithSettings();
            });
        } else {
            submitPushTokenWithSettings();
        }
    }

    private void submitPushTokenWithSettings() {
        // Without a token, no request is made and the listener is not notified.
        if (this.pushToken == null) {
            return;
        }
        PushNotificationsApi pushNotificationsApi = new PushNotificationsApi();
        pushNotificationsApi.registerPushToken(getContext(), this.pushToken, (boolean success, JSONObject response) -> {
            // The token is recorded as sent only after a successful registration. The listener is
            // told setup finished whether or not registration succeeded.
            if (success) {
                TitanUtils.sentFirebaseToken(getContext(), this.pushToken);
            }
            if (listener != null) {
                this.listener.finishedCriticalNotificationPromptPermissions();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the toggles are showing, resuming leaves the screen as it is.
        if (this.displayState == DisplayState.SHOW_INSTRUCTIONS) {
            configureInstructions();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the user reference when the fragment is destroyed.
        this.user = null;
        super.onDestroy();
    }

    public enum DisplayState {
        SHOW_INSTRUCTIONS,
        SHOW_TOGGLES
    }

}
