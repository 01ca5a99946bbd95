/*
 * Edits the four critical notification settings: alerts, emergency broadcasts, lockdowns and
 * safety status requests. onCreate loads the stored values into four fields and hands them to the
 * adapter, which holds the values being edited, while the fields remain as a baseline. Each toggle
 * calls toggleSwitched, which reloads the options menu, so inflateMenu enables save only when an
 * adapter value differs from its baseline. Saving writes all four values, obtains a push token,
 * registers it with the backend and then goes back, with a loading view showing meanwhile.
 */
package swipe.android.titanHst.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.adapters.CriticalNotificationsSettingsFragmentAdapter;
import swipe.android.titanHst.api.PushNotificationsApi;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.utils.TitanUtils;

public class CriticalNotificationsSettingsFragment
        extends BaseFragment
        implements CriticalNotificationsSettingsFragmentAdapter.CriticalNotificationsSettingsAdapterListener {

    private static final String TAG = CriticalNotificationsSettingsFragment.class.getSimpleName();

    /**
     * These are the stored values at creation. They are set only in onCreate and used as the
     * baseline for detecting changes.
     */
    private boolean isAlertsEnabled;
    private boolean isEmergencyBroadcastsEnabled;
    private boolean isLockdownsEnabled;
    private boolean isSafetyStatusEnabled;

    private CriticalNotificationsSettingsFragmentAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAlertsEnabled = TitanUtils.getCriticalNotificationsSettings(
                getContext(),
                TitanUtils.CriticalNotificationType.ALERTS
        );
        isEmergencyBroadcastsEnabled = TitanUtils.getCriticalNotificationsSettings(
                getContext(),
                TitanUtils.CriticalNotificationType.EMERGENCY_BROADCASTS
        );
        isLockdownsEnabled = TitanUtils.getCriticalNotificationsSettings(
                getContext(),
                TitanUtils.CriticalNotificationType.LOCKDOWNS
        );
        isSafetyStatusEnabled = TitanUtils.getCriticalNotificationsSettings(
                getContext(),
                TitanUtils.CriticalNotificationType.SAFETY_STATUS_REQUESTS
        );
        // The adapter starts from the same stored values and reports each toggle through this
        // fragment's toggleSwitched.
        adapter = new CriticalNotificationsSettingsFragmentAdapter(
                getActivity(),
                getUser(),
                isAlertsEnabled,
                isEmergencyBroadcastsEnabled,
                isLockdownsEnabled,
                isSafetyStatusEnabled,
                this
        );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The menu is rebuilt here. With nothing toggled yet, every adapter value matches its
        // baseline, so save starts disabled.
        reloadOptionsMenu();
        return view;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        MenuItem save = menu.findItem(R.id.save_item);
        // The save item's enabled state is recomputed each time the menu is inflated.
        save.setEnabled(shouldSaveBeEnabled());
    }

    /**
     * Save is enabled only when at least one adapter value differs from its baseline. For example,
     * with a stored alerts value of true, switching alerts off enables save, and switching it back
     * on disables save again. Save stays disabled when there is no user or no adapter.
     */
    private boolean shouldSaveBeEnabled() {
        if (getUser() == null) {
            return false;
        }
        if (this.adapter == null) {
            return false;
        }
        return isAlertsEnabled != this.adapter.getAlertsSetting() ||
                isEmergencyBroadcastsEnabled != this.adapter.getEmergencyBroadcastsSetting() ||
                isLockdownsEnabled != this.adapter.getLockdownsSetting() ||
                isSafetyStatusEnabled != this.adapter.getSafetyStatusSetting();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_item) {
            saveSettings();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This will save the settings as well as remember to
     * register the push token with the backend.
     */
    private void saveSettings() {
        if (this.adapter == null || getContext() == null) {
            return;
        }
        // The loading view is hidden again in the token-failure branch and after the backend
        // replies.
        showLoadingView();
        // The settings are written locally before any token or network step, so they persist even
        // if the token fetch fails.
        TitanUtils.saveCriticalNotificationsSettings(getContext(), TitanUtils.CriticalNotificationType.ALERTS, this.adapter.getAlertsSetting());
        TitanUtils.saveCriticalNotificationsSettings(getContext(), TitanUtils.CriticalNotificationType.EMERGENCY_BROADCASTS, this.adapter.getEmergencyBroadcastsSetting());
        TitanUtils.saveCriticalNotificationsSettings(getContext(), TitanUtils.CriticalNotificationType.LOCKDOWNS, this.adapter.getLockdownsSetting());
        TitanUtils.saveCriticalNotificationsSettings(getContext(), TitanUtils.CriticalNotificationType.SAFETY_STATUS_REQUESTS, this.adapter.getSafetyStatusSetting());
        // A stored token is used first, and Firebase is asked only when that result is null.
        this.pushToken = TitanUtils.getFireBaseToken(getContext());
        if (this.pushToken == null) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // On failure a log entry is written, the loading view is hidden and the fragment
                // goes back. submitPushTokenWithSettings is not called.
                if (!task.isSuccessful()) {
                    TitanApplication.log(TAG + ", Fetching FCM registration token failed" + ", due to: " + task.getException());
                    hideLoadingView();
                    goBack();
                    return;
                }
                this.pushToken = task.getResult();
                submitPushTokenWithSettings();
            });
        } else {
            submitPushTokenWithSettings();
        }
    }

    /**
     * This field is shared between saveSettings and the Firebase callback that fills it.
     */
    String pushToken;
    private void submitPushTokenWithSettings() {
        // Without a token, no request is made and the screen stays as it is.
        if (this.pushToken == null) {
            return;
        }
        PushNotificationsApi pushNotificationsApi = new PushNotificationsApi();
        pushNotificationsApi.registerPushToken(getContext(), this.pushToken, (boolean success, JSONObject response) -> {
            // The token is recorded as sent only on success. Either way, the loading view is
            // hidden and the fragment goes back.
            if (success) {
                TitanUtils.sentFirebaseToken(getContext(), this.pushToken);
            }
            hideLoadingView();
            goBack();
        });
    }

    @Override
    public int getTitleStringId() {
        return R.string.critical_notifications;
    }

    @Override
    public void toggleSwitched() {
        // Each toggle re-runs the menu build, so the save item tracks whether anything differs
        // from the stored values.
        reloadOptionsMenu();
    }

}
