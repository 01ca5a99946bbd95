/*
 * Lists the user's alert devices from a shared coordinator and runs one of two Bluetooth checks on
 * a chosen device: a readiness test or a trigger test. Picking a row opens a choice dialog. Either
 * test then shows a searching dialog and, 100 ms later, sets testingMode and searchingAlertButton,
 * raises the host's beacon scanner to high priority and registers this fragment as its listener.
 * foundBeacons checks each reported batch against that target according to the mode and ends the
 * test on the first match. The trigger test also asks the server to enter test mode before
 * scanning, and records the success there afterwards.
 */
package swipe.android.titanHst.fragments.hardware;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Set;

import org.altbeacon.beacon.Beacon;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.hardware.MyAlertButtonsListAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.IotApi;
import swipe.android.titanHst.data.MyDevicesCoordinator;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.hardware.TitanAlertButton;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.ble.BeaconScanner;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewType;
import swipe.android.titanHst.views.dialogs.SearchingDialog;

/**
 * Acts as the pull-to-refresh listener, the list adapter's row listener and a beacon scanner
 * listener; this class adds itself to the scanner only when a test starts.
 */
public class MyAlertButtonsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        MyAlertButtonsListAdapter.MyAlertButtonsListAdapterListener, BeaconScanner.BeaconScannerListener {

    private MyDevicesCoordinator coordinator;
    private MyAlertButtonsListAdapter adapter;

    /**
     * Selects how foundBeacons matches: READINESS by Bluetooth address suffix, TRIGGER by instance
     * id. NONE matches nothing.
     */
    private enum TestingMode { READINESS, TRIGGER, NONE }

    private SearchingDialog searchingDialog;
    /**
     * The host activity's scanner; the priority set here stays in force until onDestroy calls
     * prioritizeBeaconScanner.
     */
    private BeaconScanner beaconScanner;

    private static final String TAG = "MyAlertButtonsFragment";

    /**
     * Device under test; null means no test is running, and foundBeacons then returns at once.
     */
    private TitanAlertButton searchingAlertButton;
    private TestingMode testingMode = TestingMode.NONE;

    public MyAlertButtonsFragment() {

    }

    /**
     * The coordinator is set on the field, not in arguments, so an instance made through the empty
     * constructor keeps it null and neither refreshes nor builds an adapter.
     */
    public static MyAlertButtonsFragment newInstance(MyDevicesCoordinator coordinator) {
        MyAlertButtonsFragment fragment = new MyAlertButtonsFragment();
        fragment.coordinator = coordinator;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the host to be a MainActivity; any other activity type throws a
        // ClassCastException here.
        beaconScanner = ((MainActivity) getActivity()).getBeaconScanner();

        // Starts the fetch before the view exists. If results arrive before onCreateView,
        // alertDevicesUpdated skips both of its steps, and the adapter is later seeded from
        // coordinator.getAlertButtons().
        refreshAlertDevices();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alerts, container, false);

        // Built once and reused when the view is recreated, so the loaded list is kept.
        if (adapter == null && coordinator != null) {
            adapter = new MyAlertButtonsListAdapter(getCurrentUser(), getActivity(), coordinator.getAlertButtons(), this);
        }

        RecyclerView listView = rootView.findViewById(R.id.recycler_view);
        listView.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        listView.setLayoutManager(layoutManager);

        SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void appEnteredForeground() {
        super.appEnteredForeground();

        refreshAlertDevices();
    }

    @Override
    public void onDestroy() {
        // The steps are guarded together. If one throws, for example when there is no activity,
        // the exception is dropped and the later steps in the block are skipped, but
        // super.onDestroy still runs.
        try {
            ((MainActivity) getActivity()).prioritizeBeaconScanner();
            coordinator = null;
            adapter = null;
            beaconScanner.removeListener(this);

        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        refreshAlertDevices();
    }

    /**
     * Results arrive through the coordinator's callback in alertDevicesUpdated; without a
     * coordinator nothing is requested.
     */
    private void refreshAlertDevices() {
        if (coordinator == null) {
            return;
        }

        coordinator.getMyAlertButtons(this::alertDevicesUpdated);
    }

    /**
     * The callback can arrive after the view is gone, so each step is null-checked. The spinner is
     * stopped on every result.
     */
    private void alertDevicesUpdated(Set<TitanAlertButton> myAlertButtons) {
        if (adapter != null) {
            adapter.setAlertDevices(myAlertButtons);
        }

        if (getView() != null) {
            SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void selectedAlertDevice(final TitanAlertButton alertDevice) {
        if (alertDevice == null || getActivity() == null) {
            return;
        }

        // Both tests depend on beacon scanning, so a missing scanner or disabled Bluetooth ends
        // here with an error instead of a dialog.
        if (beaconScanner == null || !TitanUtils.isBluetoothEnabled()) {
            showError(R.string.unable_to_test_alert_device_bluetooth);
            return;
        }

        Resources resources = getActivity().getResources();
        String testAlertButton = resources.getString(R.string.test_alert_button);
        // Only the SEAB1 model gets the button wording; every other model gets the card wording.
        int promptStringId = R.string.test_alert_device_prompt_message_button;
        if (alertDevice.getType() != TitanAlertButton.AlertDeviceModel.SEAB1) {
            promptStringId = R.string.test_alert_device_prompt_message_card;
        }
        String testAlert = resources.getString(promptStringId);

        String cardReadiness = resources.getString(R.string.card_readiness);
        // Each action captures alertDevice, so the chosen test always targets the row that was
        // tapped.
        AlertViewAction testCardReadiness = new AlertViewAction(cardReadiness, () -> setTestReadiness(alertDevice));

        String triggerTest = resources.getString(R.string.trigger_test);
        AlertViewAction testTrigger = new AlertViewAction(triggerTest, () -> setTestTrigger(alertDevice));

        String cancel = resources.getString(R.string.cancel);
        AlertViewAction cancelAction = new AlertViewAction(cancel, null);

        AlertView alertView = new AlertView(getActivity(), AlertViewType.INFO, testAlertButton, testAlert, testCardReadiness, testTrigger, cancelAction);
        alertView.show();
    }

    private void setTestTrigger(TitanAlertButton alertDevice) {
        Log.d(TAG, "setTestTrigger: " + alertDevice.getDisplayableSerialNumber());
        IotApi api = ApiCache.getIotApi();

        // The server must accept test mode before any scanning starts. On failure the user sees an
        // error and no dialog opens. Once the screen is gone, neither happens.
        api.startAlertDeviceTestingMode(alertDevice, (isSuccess, errorMessage) -> {
            if (getContext() == null) {
                return;
            }
            if ( ! isSuccess) {
                String message = getString(R.string.failed_alert_device_test_trigger_message);
                showError(message);
                return;
            }

            scanForTestTrigger(alertDevice);
        });
    }

    /**
     * Unlike the readiness test, this path also refreshes the device list when the scan starts.
     */
    private void scanForTestTrigger(TitanAlertButton alertDevice) {
        searchingDialog = SearchingDialog.newDialog(getContext(), getString(R.string.searching_trigger_alert_device_prompt_message), () -> {
            testingMode = TestingMode.NONE;
            searchingAlertButton = null;
        });

        searchingDialog.show();
        // Both the delayed task and the success paths read this null to tell that the dialog is
        // already gone.
        searchingDialog.setOnDismissListener(dialog -> {
            searchingDialog = null;
        });

        // Start the high priority scan shortly after the dialog is shown
        new Handler().postDelayed(() -> {
            // A dialog that is already gone was cancelled, so the test does not start.
            if (searchingDialog == null) {
                return;
            }
            refreshAlertDevices();
            testingMode = TestingMode.TRIGGER;
            searchingAlertButton = alertDevice;
            // The scanner stays at high priority and this listener stays registered after the test
            // ends; onDestroy is where both are undone.
            beaconScanner.setScan(BeaconScanner.Priority.HIGH);
            beaconScanner.addListener(MyAlertButtonsFragment.this);
        }, 100);
    }

    /**
     * Mode and target are cleared before the server call, so later beacon batches cannot record a
     * second success. The searching dialog closes whatever the server answers, and a failed record
     * shows no message.
     */
    private void setSuccessForTestTrigger(final TitanAlertButton alertDevice) {
        Log.d(TAG, "setSuccessForTestTrigger: " + alertDevice.getDisplayableSerialNumber());
        IotApi api = ApiCache.getIotApi();

        testingMode = TestingMode.NONE;
        searchingAlertButton = null;

        api.recordAlertDeviceTestingSuccess(alertDevice, (isSuccess, errorMessage) -> {
            if (searchingDialog != null) {
                searchingDialog.dismissDialog();
            }

            if ( ! isSuccess) {
                return;
            }

            int successString = R.string.success_test_trigger_alert_card_message;

            if (alertDevice.getType() == TitanAlertButton.AlertDeviceModel.SEAB1) {
                successString = R.string.success_test_trigger_alert_button_message;
            }

            showSuccess(successString);
        });
    }

    /**
     * No server call is made here; readiness only waits for a beacon whose address matches the
     * device.
     */
    private void setTestReadiness(TitanAlertButton alertDevice) {
        int stringId = R.string.searching_alert_button_prompt_message;
        if (alertDevice.getType() != TitanAlertButton.AlertDeviceModel.SEAB1) {
            stringId = R.string.searching_alert_card_prompt_message;
        }

        searchingDialog = SearchingDialog.newDialog(getContext(), getString(stringId), () -> {
            testingMode = TestingMode.NONE;
            searchingAlertButton = null;
        });

        searchingDialog.show();
        searchingDialog.setOnDismissListener(dialog -> {
            searchingDialog = null;
        });

        // Start the high priority scan shortly after the dialog is shown
        new Handler().postDelayed(() -> {
            // A dialog that is already gone was cancelled, so the test does not start.
            if (searchingDialog == null) {
                return;
            }
            testingMode = TestingMode.READINESS;
            beaconScanner.setScan(BeaconScanner.Priority.HIGH);
            beaconScanner.addListener(MyAlertButtonsFragment.this);
            // foundBeacons needs both the mode and this target before anything can match.
            searchingAlertButton = alertDevice;
        }, 100);
    }

    private void showSuccessForTestReadiness(TitanAlertButton alertDevice) {
        if (searchingDialog != null) {
            searchingDialog.dismissDialog();
        }

        testingMode = TestingMode.NONE;
        searchingAlertButton = null;


        int successString = R.string.success_test_readiness_alert_card_message;

        if (alertDevice.getType() == TitanAlertButton.AlertDeviceModel.SEAB1) {
            successString = R.string.success_test_readiness_alert_button_message;
        }

        showSuccess(successString);
    }

    /**
     * A beacon with identifiers is considered only in TRIGGER mode, and only if it is an alert
     * device with a matching instance id. A beacon with no identifiers counts only in READINESS
     * mode, matched by address suffix. A non-matching identified beacon is skipped without
     * reaching the address check.
     */
    @Override
    public void foundBeacons(ArrayList<Beacon> beacons) {
        if (searchingAlertButton == null || beacons == null || beacons.size() == 0 ) {
            return;
        }

        // An empty serial would match every address, since any string ends with the empty string.
        // Returning here also stops trigger matching for this device.
        String serialNumber = searchingAlertButton.getDisplayableSerialNumber().toLowerCase();
        if (serialNumber.length() == 0) {
            return;
        }

        for (Beacon beacon : beacons) {
            if (beacon.getIdentifiers().size() != 0 ) {

                if (testingMode != TestingMode.TRIGGER) {
                    continue;
                }

                if ( ! BeaconScanner.isBeaconAnAlertDevice(beacon) ) {
                    continue;
                }

                // Drops a leading 0x so the hex can be compared, ignoring case, with the stored
                // instance id; for example 0x0A1B becomes 0A1B, which matches 0a1b.
                String instanceId = beacon.getId2().toString().replaceFirst("0x", "");

                if (searchingAlertButton.getInstanceId().equalsIgnoreCase(instanceId)) {
                    TitanApplication.log(TAG + " trigger test found my own alert device: " + searchingAlertButton.getId());
                    setSuccessForTestTrigger(searchingAlertButton);
                    return;
                }
                continue;
            }

            // Colons are removed and letters lowered, so AA:BB:CC:DD:EE:FF becomes aabbccddeeff,
            // which matches a serial of eeff.
            String address = beacon.getBluetoothAddress().replace(":", "").toLowerCase();

            if (testingMode == TestingMode.READINESS && address.endsWith(serialNumber)) {
                Log.d(TAG, "foundBeacons: Readiness success, beacon strength: " + beacon.getRssi() + "\t  ---  \t"+ beacon.getRunningAverageRssi());
                showSuccessForTestReadiness(searchingAlertButton);
                return;
            }
        }
    }

    @Override public int getTitleStringId() {
        return R.string.my_alert_devices;
    }
}
