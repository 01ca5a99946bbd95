/*
 * Shows one user tag's details in a list and handles the adapter's four actions: assign, reassign,
 * unassign and test. Assign and reassign both open the org unit picker, whose callback swaps in
 * the returned tag and refreshes the adapter. Unassign asks for confirmation and then asks the
 * device store to clear the registration. Test shows a searching dialog and, after a 100 ms delay,
 * raises the shared scanner's priority and registers for beacon batches. Each batch is checked
 * against the tag's instance id until one matches. onDestroy hands priority back to the activity
 * and unregisters.
 */
package swipe.android.titanHst.fragments.hardware;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;
import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.hardware.UserTagDetailsAdapter;
import swipe.android.titanHst.data.TitanDeviceStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.hardware.TitanUserTag;
import swipe.android.titanHst.utils.ble.BeaconScanner;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.SearchingDialog;

public class TitanUserTagDetailsFragment
        extends BaseFragment
        implements UserTagDetailsAdapter.UserTagDetailsAdapterListener, BeaconScanner.BeaconScannerListener {

    private static final String TAG = TitanUserTagDetailsFragment.class.getSimpleName();

    // Variables
    private UserTagDetailsAdapter adapter;
    /**
     * Store passed in by newInstance; it is used here for unassigning and is handed on to the
     * assignment flow.
     */
    private TitanDeviceStore deviceStore;
    /**
     * The tag on screen; an assign or unassign callback replaces it with the tag it returns.
     */
    private TitanUserTag userTag;
    private BeaconScanner beaconScanner;
    /**
     * Non-null only while the test dialog is up; its dismiss listener clears it, which is how the
     * delayed start notices a cancelled test.
     */
    private SearchingDialog searchingDialog;
    /**
     * Gate for foundBeacons: beacon batches are ignored unless a test has started and not yet
     * succeeded or been cancelled.
     */
    private boolean isTestingTag = false;

    //
    // Constructor Methods
    //
    public static TitanUserTagDetailsFragment newInstance(TitanUserTag userTag, TitanDeviceStore deviceStore) {
        // The fields are set directly on the instance rather than through an arguments bundle.
        TitanUserTagDetailsFragment newFragment = new TitanUserTagDetailsFragment();
        newFragment.userTag = userTag;
        newFragment.deviceStore = deviceStore;
        return newFragment;
    }

    //
    // LifeCycle
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host to MainActivity and shares its scanner; this fragment only adds itself as
        // a listener once a test actually starts.
        beaconScanner = ( (MainActivity) getActivity() ).getBeaconScanner();
        // Built once in onCreate, so onCreateView reuses the same adapter when the view is
        // recreated.
        adapter = new UserTagDetailsAdapter(getActivity(), userTag, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_basic, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);

        reloadOptionsMenu();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Any exception from these steps, such as a null activity after detaching, is swallowed so
        // super.onDestroy still runs.
        try {
            ( (MainActivity) getActivity() ).prioritizeBeaconScanner();
            // With the adapter null, a late unassign callback skips its update.
            adapter = null;
            // Called even if no test was ever started; the listener may never have been added.
            beaconScanner.removeListener(this);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    //
    //
    // Listener Methods
    //
    //

    //
    // UserTagDetailsAdapter.UserTagDetailsAdapterListener
    //
    @Override
    public void assignToUserSelected() {
        goToAssignUserFragment();
    }

    @Override
    public void reassignSelected() {
        goToAssignUserFragment();
    }

    private void userTagUpdated(TitanUserTag userTag) {
        // The field is set before the adapter so that later actions on this screen use the new
        // tag.
        this.userTag = userTag;
        this.adapter.updateUserTag(userTag);
    }

    private void goToAssignUserFragment() {
        // The lambda parameter shadows the field; a null result means nothing changed, so the
        // current tag stays.
        BaseFragment fragment = UserTagSelectOrgUnitFragment.newInstance(userTag, deviceStore, userTag -> {
            if (userTag != null) {
                userTagUpdated(userTag);
            }
        });
        goToFragment(fragment);
    }

    @Override
    public void unassignSelected() {
        String userId = userTag.getUserId();
        String userName = userTag.getUserName();
        // isAllBlank is true only when both values are null, empty or whitespace. For example, an
        // id of null and a name of "" return here without showing a dialog.
        if (StringUtils.isAllBlank(userId, userName)) {
            // Nothing to unassign
            return;
        }
        // The activity is null once the fragment is detached, and then no prompt is shown.
        if (getActivity() != null) {
            AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getActivity());
            AlertView.AlertViewAction unassignAction = new AlertView.AlertViewAction(getString(R.string.unassign),
                    () -> this.unassignRegistration(),
                    AlertView.AlertViewActionColor.RED);

            //Dialog
            String promptMessageText = getString(R.string.unassign_user_tag_prompt) + " " + userName + "?";
            // No heading is passed; the prompt ends with the assigned user's name and a question
            // mark.
            AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, null, promptMessageText, unassignAction, cancelAction, AlertView.AlertViewOrientation.VERTICAL);
            alertView.show();
        }
    }

    private void unassignRegistration() {
        // The adapter check in the callback serves as a sign that onDestroy has not run yet.
        deviceStore.unassignUserTagRegistration(userTag.getId(), userTag -> {

            if (adapter != null) {
                userTagUpdated(userTag);
            }

        });
    }

    @Override
    public void testSelected() {
        if (userTag != null && getActivity() != null) {

            Resources res = getActivity().getResources();
            String heading = res.getString(R.string.scan_user_tag);
            String message = res.getString(R.string.scan_for_this_user_tag_prompt_message);
            //Action
            AlertView.AlertViewAction startScanAction = new AlertView.AlertViewAction(res.getString(R.string.start_scan),
                    () -> this.scanForUserTag(userTag));
            // Cancel Action
            AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(res.getString(R.string.cancel),
                    null);
            //Dialog
            AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, heading, message, startScanAction, cancelAction, AlertView.AlertViewOrientation.VERTICAL);
            // Nothing is scanned until the start action is chosen; cancel passes a null callback.
            alertView.show();
        }
    }

    private void scanForUserTag(TitanUserTag userTag) {
        // Cancelling the dialog resets isTestingTag, so batches that are already arriving are
        // dropped.
        searchingDialog = SearchingDialog.newDialog(getContext(),
                getString(R.string.please_have_this_tag_close_by),
                () -> {
                    isTestingTag = false;
                });
        searchingDialog.show();
        // Clearing the field on dismiss lets the delayed runnable and showSuccessforTestReadiness
        // both tell that the dialog has gone.
        searchingDialog.setOnDismissListener(dialog -> {
            searchingDialog = null;
        });
        new Handler().postDelayed(() -> {
            // A dialog that is already gone was cancelled, so the test does not start.
            if (searchingDialog == null) {
                return;
            }
            isTestingTag = true;
            // High priority is kept until onDestroy calls prioritizeBeaconScanner on the activity.
            beaconScanner.setScan(BeaconScanner.Priority.HIGH);
            beaconScanner.addListener(this);
        }, 100);
    }

    private void showSuccessforTestReadiness(TitanUserTag userTag) {
        if (searchingDialog != null) {
            searchingDialog.dismissDialog();

        }
        // The listener stays registered with the scanner; later batches are dropped by the
        // isTestingTag check.
        isTestingTag = false;
        showSuccess(R.string.this_tag_working_message);
    }

    @Override
    public void foundBeacons(ArrayList<Beacon> beacons) {

        if (!isTestingTag || beacons == null || beacons.size() == 0) {
            return;
        }

        for (Beacon beacon : beacons) {

            // getId2 reads the second identifier, so beacons with fewer than two are skipped.
            if (beacon.getIdentifiers().size() < 2) {
                continue;
            }

            // Only the first "0x" is removed, so "0x00ab12" becomes "00ab12". The comparison below
            // is exact and case-sensitive, so the instance id must match the letter case.
            String number = beacon.getId2().toString().replaceFirst("0x", "");

            String tagId = userTag.getTag().instanceId;

            if (tagId.equals(number)) { // Code is valid
                showSuccessforTestReadiness(userTag);
                // Stops at the first match so success is shown once per batch.
                break;
            }
        }

    }

    //
    // Other Methods
    //
    @Override
    public int getTitleStringId() {
        return R.string.user_tag_details;
    }


}
