/*
 * Lets the user change lockdown selections and submit them through a LockdownCoordinator. The
 * adapter lists the coordinator's lockdowns, and the Update button is enabled only while the
 * selection differs from the coordinator's state. Tapping Update opens a confirmation. In
 * accessibility mode a second confirmation follows and the update runs at once. Otherwise optional
 * biometric authentication leads to a cancellable three-second countdown before the update. The
 * coordinator's callback refreshes the list and reports errors or success. countdownAlertView is
 * shared by the countdown ticks, the cancel action and shouldGoBack.
 */
package swipe.android.titanHst.fragments;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.LockdownsAdapter;
import swipe.android.titanHst.data.LockdownCoordinator;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;

public class LockdownFragment extends BaseFragment implements View.OnClickListener, LockdownsAdapter.LockdownSelectionListener {

    /**
     * Arguments key under which newInstance stores the coordinator and onCreate reads it back.
     */
    public static final String LOCKDOWN_COORDINATOR_ARGUMENT = "LOCKDOWN_COORDINATOR";
    /**
     * Countdown start in seconds: the alert shows 3, 2 and 1, one second apart, and the update
     * runs on reaching 0.
     */
    private static final int LOCKDOWN_COUNTDOWN_DURATION = 3;

    public static LockdownFragment newInstance(LockdownCoordinator lockdownCoordinator) {
        Bundle args = new Bundle();
        args.putSerializable(LOCKDOWN_COORDINATOR_ARGUMENT, lockdownCoordinator);

        LockdownFragment fragment = new LockdownFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read from the arguments in onCreate and dereferenced there, so the fragment must be created
     * through newInstance.
     */
    private LockdownCoordinator lockdownCoordinator;
    private LockdownsAdapter adapter;
    /**
     * Non-null only while the countdown alert is showing. doCountdown treats null partway through
     * as a cancellation, and shouldGoBack blocks navigation while it is set.
     */
    private AlertView countdownAlertView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            lockdownCoordinator = (LockdownCoordinator) getArguments().getSerializable(LOCKDOWN_COORDINATOR_ARGUMENT);
        }

        // The adapter starts from the coordinator's full lockdown list; its selection is later
        // compared against that list to detect changes.
        adapter = new LockdownsAdapter(getContext(), getUser(), lockdownCoordinator.getAllLockdowns(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lockdowns, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Turns off change animations so rebinding an updated row does not cross-fade. The cast
        // assumes the animator is a SimpleItemAnimator.
        if(recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) (recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);
        }

        Button button = view.findViewById(R.id.update_status);
        // Starts disabled; lockdownSelectionChanged enables it once the selection differs from the
        // coordinator's lockdowns.
        button.setEnabled(false);
        button.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // With the adapter cleared, any countdown tick still queued on the main looper stops at
        // doCountdown's null check instead of starting an update.
        adapter = null;

        super.onDestroy();
    }

    @Override
    public void lockdownSelectionChanged() {
        if(getView() == null) {
            return;
        }


        boolean lockdownsChanged = adapter.lockdownsChanged(lockdownCoordinator.getAllLockdowns());
        Button button = getView().findViewById(R.id.update_status);
        button.setEnabled(lockdownsChanged);
        button.setAlpha(lockdownsChanged ? 1.0f : 0.4f);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.update_status:
                // Rechecked on click, so an unchanged selection never opens the confirmation.
                if(adapter.lockdownsChanged(lockdownCoordinator.getAllLockdowns())) {
                    confirmLockdown();
                }
                break;
        }
    }

    private void confirmLockdown() {
        if(getContext() == null) {
            return;
        }

        AlertView.AlertViewAction yesAction;
        // The accessibility path replaces both biometrics and the countdown with a second
        // confirmation dialog.
        boolean accessibilityModeEnabled  = TitanUtils.getAccessibilityFeaturesEnabled(this.getContext());
        String yesLabel = getContext().getResources().getString(R.string.yes);
        if(accessibilityModeEnabled){
            yesAction = new AlertView.AlertViewAction(yesLabel, () -> reconfirmLockdown());
        }
        else{
            yesAction =  new AlertView.AlertViewAction(yesLabel, () -> {

                // On failed or cancelled authentication the loader is hidden and an error is shown
                // that combines two messages on separate lines.
                if(isAuthenticationRequired()) {
                    BiometricAuthenticationHandler.BiometricAuthenticationHandlerListener callback = succeeded -> {
                        if(succeeded) {
                            updateLockdownAuthenticated();
                        } else {
                            hideLoadingView();
                            showError(getString(R.string.authentication_cancelled) + "\n" + getString(R.string.unable_to_update_lockdowns));
                        }
                    };

                    BiometricAuthenticationHandler.showBiometricPrompt(this, "Update Lockdown", "Authenticate to update lockdown status", callback);
                } else {
                    updateLockdownAuthenticated();
                }
            });
        }

        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());
        String alertTitle = getContext().getResources().getString(R.string.confirm);
        String alertMessage = getContext().getResources().getString(R.string.lockdown_confirmation);
        AlertView lockdownConfirmationAlert = new AlertView(getContext(), AlertView.AlertViewType.INFO, alertTitle, alertMessage,  yesAction, cancelAction);
        lockdownConfirmationAlert.show();
    }

    /**
     * Second confirmation for accessibility mode; Yes updates immediately with no countdown.
     */
    private void reconfirmLockdown() {
        if(getContext() == null) {
            return;
        }

        AlertView.AlertViewAction yesAction =
                new AlertView.AlertViewAction(this.getContext().getResources().getString(R.string.yes), () -> {
                    updateLockdowns();
                });

        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());
        String alertTitle = this.getContext().getResources().getString(R.string.reconfirm);
        String alertMessage = getContext().getResources().getString(R.string.lockdown_confirmation);

        AlertView lockdownConfirmationAlert = new AlertView(getContext(), AlertView.AlertViewType.INFO, alertTitle, alertMessage,  yesAction, cancelAction);
        lockdownConfirmationAlert.show();
    }

    private void updateLockdownAuthenticated() {
        doCountdown(LOCKDOWN_COUNTDOWN_DURATION);
    }

    /**
     * Trace from 3: the alert is null and 3 equals the duration, so the alert is created titled
     * "... 3..." and a tick for 2 is scheduled. At 2 and then 1 the title is updated. At 0 the
     * alert is dismissed and updateLockdowns runs. After a cancel, the next tick finds the alert
     * null and returns at the second check.
     */
    private void doCountdown(int currentSecond) {
        if(getContext() == null || adapter == null) {
            return;
        }

        // Reaching zero only triggers the update while the alert still exists, that is, when the
        // user has not cancelled.
        if(currentSecond == 0 && countdownAlertView != null) {
            countdownAlertView.dismiss();
            countdownAlertView = null;

            updateLockdowns();
            return;
        }

        // Only the first tick may create the alert; a later tick with no alert means the countdown
        // was cancelled, so it stops.
        if(currentSecond != LOCKDOWN_COUNTDOWN_DURATION && countdownAlertView == null) {
            return;
        }

        String updatedTitle = getContext().getResources().getString(R.string.lockdown_countdown) + " " + currentSecond + "...";
        if(countdownAlertView == null) {
            AlertView.AlertViewAction action = AlertView.AlertViewAction.cancelAction(getContext());
            action.setListener(this::lockdownUpdateCancelled);

            countdownAlertView = new AlertView(getContext(), AlertView.AlertViewType.INFO, updatedTitle, null, action);
            countdownAlertView.show();
        } else {
            countdownAlertView.setTitle(updatedTitle);
        }

        // Each tick runs one second later on the main thread, where the alert can be safely
        // updated.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            doCountdown(currentSecond - 1);
        }, 1000);
    }

    /**
     * Nulling the alert is the cancel signal that makes the next scheduled tick stop.
     */
    private void lockdownUpdateCancelled() {
        if(countdownAlertView != null) {
            countdownAlertView.dismiss();
            countdownAlertView = null;
        }
    }

    private void updateLockdowns() {
        showLoadingView();
        Location location = getLastRecentLocation();
        // The callback reloads the adapter from the coordinator and re-evaluates the button. Any
        // error keeps the user here. Only an error-free result reports success and goes
        // back.
        lockdownCoordinator.updateLockdowns(adapter.getSelection(), location, (errors) -> {
            hideLoadingView();

            // The event is sent and the list refreshed before any message, whatever the outcome.
            notifyEvent(BaseFragmentEvent.LOCKDOWNS_UPDATED);
            adapter.updateWithLockdowns(lockdownCoordinator.getAllLockdowns());
            lockdownSelectionChanged();

            // A geofence error takes priority. Errors holding both OUTSIDE_GEOFENCE and another
            // error show the geofence message.
            if(!errors.isEmpty() && errors.containsValue(LockdownCoordinator.LockdownActionError.OUTSIDE_GEOFENCE)) {
                showError(R.string.outside_geofence_lockdown_message);
            } else if(!errors.isEmpty()) {
                showError(R.string.unable_to_update_lockdowns);
            } else {
                showSuccess("Lockdowns successfully updated!");
                goBack();
            }
        });
    }

    @Override
    public boolean shouldGoBack() {
        return countdownAlertView == null && !loadingViewVisible();
    }

    @Override
    public int getTitleStringId() {
        return R.string.lockdowns;
    }
}
