/*
 * Shows one alert device's details in a list and carries out the actions that list offers:
 * assigning or reassigning through an org-unit and user picker, unassigning after a confirmation,
 * and two field tests. Every update path ends in alertButtonUpdated, which replaces the held
 * device, refreshes the adapter and tells the caller's listener. A test shows a searching dialog,
 * then after 100 ms sets testingMode and subscribes to scan results at high priority. foundBeacons
 * matches each batch against the held device and ends the test. A null adapter, as left by
 * onDestroy, tells late asynchronous replies to do nothing.
 */
package swipe.android.titanHst.fragments.hardware;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.hardware.AlertButtonDetailsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.IotApi;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.model.hardware.TitanAlertButtonRegistration;
import swipe.android.titanHst.utils.ble.BeaconScanner;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.SearchingDialog;

public class AlertButtonDetailsFragment extends BaseFragment
        implements AlertButtonDetailsAdapter.AlertButtonDetailsAdapterListener,
        BeaconScanner.BeaconScannerListener {

    private static final String TAG = "AlertButtonDetailsFragment";

    private AlertButtonDetailsFragmentListener listener;
    private TitanAlertButton alertButton;
    private TitanDeviceStore deviceStore;
    private AlertButtonDetailsAdapter adapter;
    private BeaconScanner beaconScanner;
    /**
     * NONE makes foundBeacons ignore every batch. READINESS allows only the card branch to match,
     * and TRIGGER allows only the button branch.
     */
    private TestingMode testingMode = TestingMode.NONE;
    /**
     * Non-null while a searching dialog is showing. Its dismiss listener clears the field, and the
     * delayed test start reads it to tell whether the user has already cancelled.
     */
    private SearchingDialog searchingDialog;

    public interface AlertButtonDetailsFragmentListener {
        void alertButtonUpdated(TitanAlertButton alertButton);
    }

    private enum TestingMode {
        READINESS, TRIGGER, NONE
    }

    /**
     * Fills the fields directly, so the fragment must be built here before it is added. onCreate
     * reads alertButton to build the adapter.
     */
    public static AlertButtonDetailsFragment newInstance(TitanAlertButton alertButton, TitanDeviceStore deviceStore, AlertButtonDetailsFragmentListener listener) {
        AlertButtonDetailsFragment fragment = new AlertButtonDetailsFragment();
        fragment.alertButton = alertButton;
        fragment.deviceStore = deviceStore;
        fragment.listener = listener;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity. The scanner is the activity's shared instance, so
        // listeners and priority set here affect the whole activity.
        beaconScanner = ((MainActivity)getActivity()).getBeaconScanner();

        adapter = new AlertButtonDetailsAdapter(getActivity(), alertButton, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
        reloadOptionsMenu();

        return view;
    }

    @Override
    public void onDestroy() {
        // Hands scan priority back to the activity, drops the adapter so pending callbacks stop,
        // and unsubscribes so foundBeacons is no longer called. Any exception is swallowed so that
        // super.onDestroy still runs.
        try {
            ((MainActivity)getActivity()).prioritizeBeaconScanner();
            adapter = null;
            adapter = null;
            beaconScanner.removeListener(AlertButtonDetailsFragment.this);
        } catch (Exception ignore) {}

        super.onDestroy();
    }

    private void goToAssignUserFragment() {
        // Opens the org-unit picker. Its callback forwards only non-null devices, so a cancelled
        // or failed assignment leaves this screen unchanged.
        goToFragment(AlertButtonSelectOrgUnitFragment.newInstance(alertButton, deviceStore, new AlertButtonSelectOrgUnitFragment.AlertButtonSelectOrgUnitListener() {
            @Override
            public void alertButtonUpdated(TitanAlertButton updatedAlertButton) {
                if (updatedAlertButton != null) {
                    AlertButtonDetailsFragment.this.alertButtonUpdated(updatedAlertButton);
                }
            }
        }));
    }

    /**
     * The single point where a new device state is applied. The adapter and listener are each
     * skipped when null.
     */
    private void alertButtonUpdated(TitanAlertButton updatedAlertButton) {
        alertButton = updatedAlertButton;
        if (adapter != null) {
            adapter.updateAlertButton(updatedAlertButton);
        }
        if (listener != null) {
            listener.alertButtonUpdated(updatedAlertButton);
        }
    }

    /* --------------------------------------------------------------------------------------------
     * Callbacks from Alert Button Details Adapter Listener
     * --------------------------------------------------------------------------------------------*/

    @Override
    public void assignToUserSelected() {
        goToAssignUserFragment();
    }

    @Override
    public void reassignSelected() {
        goToAssignUserFragment();
    }

    @Override
    public void unassignSelected() {
        final TitanAlertButtonRegistration registration = alertButton.getRegistration();
        // Nothing happens when the device has no registration or the fragment is detached, because
        // the prompt needs the registered user's name and an activity.
        if (registration == null || getActivity() == null) {
            return;
        }

        String message = "Are you sure you want to unassign this " + "Alert Button" + " from " + registration.getUser().getName() + "?";
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
        AlertView.AlertViewAction unassignAction = new AlertView.AlertViewAction("Unassign", () -> unassignRegistration(), AlertView.AlertViewActionColor.RED);

        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, null, message, unassignAction, cancelAction, AlertView.AlertViewOrientation.VERTICAL);
        alertView.show();
    }

    private void unassignRegistration() {
        // The store calls back with the updated device. The adapter check drops the reply once the
        // fragment has been destroyed.
        deviceStore.unassignAlertButtonRegistration(alertButton.getId(), alertButton -> {
            if (adapter != null) {
                alertButtonUpdated(alertButton);
            }
        });
    }

    // Testing
    @Override
    public void testSelected() {
        if (alertButton == null || getActivity() == null) {
            return;
        }
        Resources resources = getActivity().getResources();
        String title = resources.getString(R.string.test_alert_button);
        // Only model SEAB1 counts as a button. Every other model gets the card wording here and in
        // the success messages.
        final boolean isButton = alertButton.getType() == TitanAlertButton.AlertDeviceModel.SEAB1;
        String message = resources.getString(isButton ? R.string.test_alert_device_prompt_message_button : R.string.test_alert_device_prompt_message_card);

        // Each lambda reads the alertButton field when tapped, so it tests whatever device is held
        // at that moment.
        AlertView.AlertViewAction triggerAction = new AlertView.AlertViewAction(resources.getString(R.string.trigger_test), () -> setTestTrigger(alertButton));

        AlertView.AlertViewAction testReadinessAction = new AlertView.AlertViewAction(resources.getString(R.string.card_readiness), () -> setTestReadiness(alertButton));

        // Cancel has a null handler and only closes the dialog.
        AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(resources.getString(R.string.cancel), null);
        AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO,
                title, message,
                triggerAction, testReadinessAction, cancelAction);
        alertView.show();
    }

    private void setTestTrigger(TitanAlertButton alertButton) {
        Log.d(TAG, "setTestTrigger: " + alertButton.getDisplayableSerialNumber());
        IotApi iotApi = ApiCache.getIotApi();

        // The server must first put the device into testing mode. Scanning starts only after it
        // reports success, otherwise an error is shown.
        iotApi.startAlertDeviceTestingMode(alertButton, (success, response) -> {
            if (adapter == null) {
                return;
            }
            if (success) {
                scanForTestTrigger(alertButton);
            } else {
                showError(getString(R.string.failed_alert_device_test_trigger_message));
            }
        });
    }

    private void scanForTestTrigger(TitanAlertButton alertButton) {
        // Flags the held device as in testing mode and redraws its row before the search begins.
        this.alertButton.setInTestingMode(true);
        adapter.updateAlertButton(this.alertButton);

        // Cancelling the dialog resets testingMode, so scan batches that arrive afterwards are
        // ignored.
        searchingDialog = SearchingDialog.newDialog(getContext(),
                getString(R.string.searching_trigger_alert_device_prompt_message),
                () -> testingMode = TestingMode.NONE);
        searchingDialog.show();
        searchingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                searchingDialog = null;
            }
        });

        // The handler is tied to the thread running this method, the UI thread here. The delayed
        // start re-checks the dialog, so a cancel within 100 ms stops the test from starting.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A dialog that is already gone was cancelled, so the test does not start.
                if (searchingDialog == null) {
                    return;
                }
                testingMode = TestingMode.TRIGGER;
                beaconScanner.setScan(BeaconScanner.Priority.HIGH);
                beaconScanner.addListener(AlertButtonDetailsFragment.this);
            }
        }, 100L);
    }

    private void setSuccessForTestTrigger(TitanAlertButton alertButton) {
        Log.d(TAG, "setSuccessForTestTrigger: " + alertButton.getDisplayableSerialNumber());

        IotApi iotApi = ApiCache.getIotApi();
        // Reset before the network call so that further matching beacons in later batches do not
        // record the success again.
        testingMode = TestingMode.NONE;

        iotApi.recordAlertDeviceTestingSuccess(alertButton, (success, response) -> {
            // The dialog closes whatever the server answers, but the success message appears only
            // when the result was recorded.
            if (searchingDialog != null) {
                searchingDialog.dismissDialog();
            }

            if (success) {
                boolean isButton = alertButton.getType() == TitanAlertButton.AlertDeviceModel.SEAB1;
                int message = isButton ? R.string.success_test_trigger_alert_button_message : R.string.success_test_trigger_alert_card_message;
                showSuccess(message);
            }
        });
    }

    /**
     * The readiness test needs no server step: it only waits for the card's advertisement. The
     * dialog and delayed start work as in scanForTestTrigger.
     */
    private void setTestReadiness(TitanAlertButton alertButton) {
        boolean isButton = alertButton.getType() == TitanAlertButton.AlertDeviceModel.SEAB1;
        int message = isButton ? R.string.searching_alert_button_prompt_message : R.string.searching_alert_card_prompt_message;

        searchingDialog = SearchingDialog.newDialog(getContext(),
                getString(message),
                () -> testingMode = TestingMode.NONE);
        searchingDialog.show();
        searchingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                searchingDialog = null;
            }
        });

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A dialog that is already gone was cancelled, so the test does not start.
                if (searchingDialog == null) {
                    return;
                }
                testingMode = TestingMode.READINESS;
                beaconScanner.setScan(BeaconScanner.Priority.HIGH);
                beaconScanner.addListener(AlertButtonDetailsFragment.this);
            }
        }, 100L);


    }

    /**
     * Closes the dialog and stops matching, then shows the success text for the device's model.
     */
    private void showSuccessForTestReadiness(final TitanAlertButton alertButton) {
        if (searchingDialog != null) {
            searchingDialog.dismissDialog();
        }
        testingMode = TestingMode.NONE;

        boolean isButton = alertButton.getType() == TitanAlertButton.AlertDeviceModel.SEAB1;
        int message = isButton ? R.string.success_test_readiness_alert_button_message : R.string.success_test_readiness_alert_card_message;
        showSuccess(message);
    }


    // BeaconScanner.BeaconScannerListener

    @Override
    public void foundBeacons(ArrayList<Beacon> beaconList) {

        // Returns early when no test is running or the batch is null or empty.
        if (testingMode == TestingMode.NONE || beaconList == null || beaconList.size() == 0) {
            return;  // Not testing, or no beacons found
        }

        final String AlertDeviceSN = alertButton.getDisplayableSerialNumber().toLowerCase();
        // No matching is tried when the device has no displayable serial.
        if (AlertDeviceSN.length() == 0) {
            return;
        }

        for (Beacon beacon : beaconList) {

            // Detect Alert Cards by their MAC addresses

            if (beacon.getIdentifiers().size() == 0) {
                String macAddress = beacon.getBluetoothAddress();
                macAddress = macAddress.replace(":", "").toLowerCase();

                if (testingMode == TestingMode.READINESS && macAddress.endsWith(AlertDeviceSN)) {
                    Log.d(TAG, "foundBeacons: Readiness success, beacon strength: " + beacon.getRssi() + "\t  ---  \t" + beacon.getRunningAverageRssi());
                    showSuccessForTestReadiness(alertButton);
                    return;
                }
            } else { // Detect Alert Buttons by their instance ID

                // Beacons with identifiers count only if the scanner recognises them as alert
                // devices. id2 is compared after its first "0x" is removed, ignoring case, so
                // "0xABC123" matches instance id "abc123".
                if (testingMode == TestingMode.TRIGGER && BeaconScanner.isBeaconAnAlertDevice(beacon)) {
                    String instanceId = beacon.getId2().toString();
                    instanceId = instanceId.replaceFirst("0x", "");

                    if (alertButton.getInstanceId().equalsIgnoreCase(instanceId)) {
                        TitanApplication.log(TAG + " trigger test found alert device: " + alertButton.getId());
                        setSuccessForTestTrigger(alertButton);
                        // Returns on the first match, so one batch completes at most one test.
                        return;
                    }
                }
            }


        }
    }

    @Override
    public String getTitleString() {
        return "Alert Button Details";
    }

}
