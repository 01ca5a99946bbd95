/*
 * Lists the user's tags from a shared coordinator and checks whether a chosen tag is heard over
 * Bluetooth. Picking a row and starting the scan shows a searching dialog. 100 ms later the tag
 * becomes searchingUserTag, the host's beacon scanner is raised to high priority and this fragment
 * is registered as its listener. foundBeacons compares each beacon's instance id with the tag's
 * and, on the first match, closes the dialog and shows success. The list reuses the alert
 * fragment's layout and loads through refreshUserTags and userTagsUpdated.
 */
package swipe.android.titanHst.fragments.hardware;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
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
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.hardware.MyUserTagsListAdapter;
import swipe.android.titanHst.data.MyDevicesCoordinator;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.hardware.TitanUserTag;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.ble.BeaconScanner;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewOrientation;
import swipe.android.titanHst.views.AlertView.AlertViewType;
import swipe.android.titanHst.views.dialogs.SearchingDialog;

public class MyUserTagsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        MyUserTagsListAdapter.MyUserTagsListAdapterListener, BeaconScanner.BeaconScannerListener {

    private static final String TAG = "MyUserTagsFragment";

    private MyDevicesCoordinator coordinator;
    private MyUserTagsListAdapter adapter;

    private SearchingDialog searchingDialog;
    private BeaconScanner beaconScanner;

    /**
     * Tag being scanned for; null means no scan is running, and every beacon batch is ignored.
     */
    private TitanUserTag searchingUserTag;

    public MyUserTagsFragment() {

    }

    /**
     * The coordinator goes on a field, not into arguments, so an instance built through the empty
     * constructor has none and loads nothing.
     */
    public static MyUserTagsFragment newInstance(MyDevicesCoordinator coordinator) {
        MyUserTagsFragment fragment = new MyUserTagsFragment();
        fragment.coordinator = coordinator;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a MainActivity; any other activity type throws a ClassCastException.
        beaconScanner = ((MainActivity) getActivity()).getBeaconScanner();

        // Starts loading before the view exists. Results that arrive first find neither adapter
        // nor view, so nothing is updated, and the adapter is later seeded from
        // coordinator.getUserTags().
        refreshUserTags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alerts, container, false);

        // Created once and kept when the view is rebuilt.
        if (adapter == null && coordinator != null) {
            adapter = new MyUserTagsListAdapter(getCurrentUser(), getActivity(), coordinator.getUserTags(), this);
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

        refreshUserTags();
    }

    @Override
    public void onDestroy() {
        // Any exception in the block, for example from a missing activity, is caught and the
        // remaining steps in the block are skipped; super.onDestroy still runs.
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
        refreshUserTags();
    }

    private void refreshUserTags() {
        if (coordinator == null) {
            return;
        }

        coordinator.getMyUserTags(this::userTagsUpdated);
    }

    /**
     * May run after the view is gone, so both the adapter and the view are null-checked; the
     * spinner is stopped on every result.
     */
    private void userTagsUpdated(Set<TitanUserTag> myUserTags) {
        if (adapter != null) {
            adapter.setUserTags(myUserTags);
        }

        if (getView() != null) {
            SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void selectedUserTag(final TitanUserTag userTag) {
        if (userTag == null || getActivity() == null) {
            return;
        }

        // Scanning is the whole test, so a missing scanner or disabled Bluetooth ends here with an
        // error.
        if (beaconScanner == null || !TitanUtils.isBluetoothEnabled()) {
            showError(R.string.unable_to_test_user_tag_bluetooth);
            return;
        }

        Resources resources = getActivity().getResources();
        String scanUserTag = resources.getString(R.string.scan_user_tag);
        String promptMessage = resources.getString(R.string.scan_for_your_user_tag_prompt_message);

        String startScan = resources.getString(R.string.start_scan);
        AlertViewAction startScanAction = new AlertViewAction(startScan, () -> scanForUserTag(userTag));

        String cancel = resources.getString(R.string.cancel);
        AlertViewAction cancelAction = new AlertViewAction(cancel, null);

        // Two actions laid out vertically; only start scan leads on to scanForUserTag.
        AlertView alertView = new AlertView(getActivity(), AlertViewType.INFO, scanUserTag, promptMessage, startScanAction, cancelAction,
                AlertViewOrientation.VERTICAL);
        alertView.show();
    }

    private void scanForUserTag(TitanUserTag userTag) {
        // The dialog's callback clears only the target, since this screen keeps no separate
        // testing mode.
        searchingDialog = SearchingDialog.newDialog(getContext(), getString(R.string.please_have_your_tag_close_by), () -> {
            searchingUserTag = null;
        });

        searchingDialog.show();
        // Nulling the field lets the delayed task and the success path see that the dialog is
        // gone.
        searchingDialog.setOnDismissListener(dialog -> {
            searchingDialog = null;
        });

        // Start the high priority scan shortly after the dialog is shown
        new Handler().postDelayed(() -> {
            // The target is set inside the delayed task, so beacons reported in the first 100 ms
            // never count.
            // A dialog that is already gone was cancelled, so the test does not start.
            if (searchingDialog == null) {
                return;
            }
            searchingUserTag = userTag;
            beaconScanner.setScan(BeaconScanner.Priority.HIGH);
            // The scanner remains at high priority and this listener remains registered after
            // success; onDestroy undoes both.
            beaconScanner.addListener(MyUserTagsFragment.this);
        }, 100);
    }

    /**
     * Closes the dialog if it is still open, and clears the target so further batches stop
     * matching.
     */
    private void showSuccessforTestReadiness(TitanUserTag userTag) {
        if (searchingDialog != null) {
            searchingDialog.dismissDialog();
        }

        searchingUserTag = null;

        showSuccess(R.string.your_tag_working_message);
    }

    /**
     * Takes the first beacon whose second identifier, with a leading 0x removed, equals the tag's
     * instanceId exactly. Unlike the alert trigger test, case matters here, so 0x0A1B matches 0A1B
     * but not 0a1b.
     */
    @Override
    public void foundBeacons(ArrayList<Beacon> beacons) {
        if (searchingUserTag == null || beacons == null || beacons.size() == 0 ) {
            return;
        }

        for (Beacon beacon : beacons) {
            // Beacons without a second identifier have no instance id to compare.
            if (beacon.getIdentifiers().size() < 2 ) {
                continue;
            }

            String instanceId = beacon.getId2().toString().replaceFirst("0x", "");

            if (searchingUserTag.getTag().instanceId.equals(instanceId)) {
                showSuccessforTestReadiness(searchingUserTag);
                return;
            }
        }
    }

    @Override public int getTitleStringId() {
        return R.string.my_user_tags;
    }
}
