/*
 * Shows the choices for one population status request and submits the chosen status, either for
 * the signed-in user or, as an admin, for another user. A tap on the send menu item runs
 * submitStatusClicked. That either sends at once or takes the location path: permission check,
 * then a recent or delayed location, then an accuracy check and possibly a LocationPickerView. The
 * location path ends in sendStatusResponse, whose store callback sets result flags and notifies
 * the listener. The callbacks share four boolean flags, and onResume replays the final result to
 * the listener.
 */
package swipe.android.titanHst.fragments.populationstatus;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.CheckInResponseAdapter;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.data.PopulationStatusRequestStore;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LocationPickerView;

public class CheckInResponseFragment extends BaseFragment implements CheckInResponseAdapter.CheckInResponseListener, LocationPickerView.LocationPickerViewListener {

    /**
     * Bundle keys for the serialized request and store. onCreate reads them into fields and then
     * removes them from the arguments.
     */
    private static final String STATUS_REQUEST_ARGUMENT = "STATUS_REQUEST";
    private static final String STATUS_REQUESTS_STORE_ARGUMENT = "STATUS_REQUESTS_STORE";

    /**
     * Set straight on the instance rather than through the arguments. onDestroy clears it, and
     * every callback checks for null before using it.
     */
    private CheckInResponseListener listener;

    private TitanPopulationStatusRequest statusRequest;
    /**
     * Set only by the second factory. When its userId differs from the current user's id, the
     * fragment acts as an admin responding for that user.
     */
    private TitanPopulationStatusResponse responseForUser;
    private CheckInResponseAdapter checkInAdapter;

    private PopulationStatusRequestStore statusRequestStore;

    private LocationPickerView locationPickerView;

    /**
     * True while waiting for a location fix. It disables the send item and tells the delayed check
     * whether it still has work to do.
     */
    private boolean isSendingStatus = false;
    /**
     * Kept so that onResume can report a result that arrived while the fragment was paused.
     */
    private boolean statusResponseSent = false;
    private boolean statusRequestInactive = false;
    /**
     * Set when the fragment is dismissed before the delayed location picker appears, so the picker
     * is then never shown.
     */
    private boolean cancelLocationPicker = false;
    /**
     * Milliseconds passed to postDelayed before the single retry for a recent location.
     */
    private static final int MAX_TIME_TO_WAIT_FOR_LOCATION = 6000;


    /**
     * Factory for a user responding for themselves; responseForUser stays null.
     */
    public static CheckInResponseFragment newInstance(
            TitanPopulationStatusRequest statusRequest,
            PopulationStatusRequestStore requestStore,
            CheckInResponseListener listener
    ) {
        Bundle args = new Bundle();
        args.putSerializable(STATUS_REQUESTS_STORE_ARGUMENT, requestStore);
        args.putSerializable(STATUS_REQUEST_ARGUMENT, statusRequest);

        CheckInResponseFragment checkInFragment = new CheckInResponseFragment();
        checkInFragment.listener = listener;
        checkInFragment.setArguments(args);
        return checkInFragment;
    }

    public static CheckInResponseFragment newInstance(
            TitanPopulationStatusRequest statusRequest,
            TitanPopulationStatusResponse responseForUser,
            PopulationStatusRequestStore requestStore,
            CheckInResponseListener listener
    ) {
        Bundle args = new Bundle();
        args.putSerializable(STATUS_REQUESTS_STORE_ARGUMENT, requestStore);
        args.putSerializable(STATUS_REQUEST_ARGUMENT, statusRequest);

        CheckInResponseFragment checkInFragment = new CheckInResponseFragment();
        checkInFragment.responseForUser = responseForUser;
        checkInFragment.listener = listener;
        checkInFragment.setArguments(args);
        return checkInFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            statusRequest = (TitanPopulationStatusRequest) getArguments().getSerializable(STATUS_REQUEST_ARGUMENT);
            statusRequestStore = (PopulationStatusRequestStore) getArguments().getSerializable(STATUS_REQUESTS_STORE_ARGUMENT);
            getArguments().remove(STATUS_REQUEST_ARGUMENT);
            getArguments().remove(STATUS_REQUESTS_STORE_ARGUMENT);
        }

        // The adapter gets the other user's name only in the admin case, and otherwise null. The
        // null check inside isAdminRespondingForUser protects the name access.
        checkInAdapter = new CheckInResponseAdapter(statusRequest, getActivity(), isAdminRespondingForUser() ? responseForUser.name : null, this);
        reloadTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rv = inflater.inflate(R.layout.fragment_recyclerview_top_margin, container, false);
        RecyclerView recyclerView = rv.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(checkInAdapter);

        return rv;
    }

    @Override
    public void onDestroy() {
        listener = null;
        checkInAdapter = null;
        statusRequestStore = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no listener there is nobody to replay the result to.
        if (listener == null)
            return;

        // An inactive request is reported in place of a sent status, even if both flags are set.
        if (statusRequestInactive)
            listener.statusRequestInactive();

        else if (statusResponseSent)
            listener.checkInStatusSent();
    }

    @Override
    public void formDataChanged() {
        reloadOptionsMenu();
    }

    @Override
    public String getTitleString() {
        if (statusRequest == null)
            return null;

        return statusRequest.orgUnit.name;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        // The adapter is null after onDestroy, so no menu is inflated then.
        if (checkInAdapter == null)
            return;

        menuInflater.inflate(R.menu.send_menu, menu);
        menu.findItem(R.id.send_item).setTitle(R.string.submit);

        // The item stays disabled until a status is chosen and while a location is awaited.
        // formDataChanged reloads the menu whenever the adapter's form changes.
        if (isSendingStatus || checkInAdapter.getSelectedStatus() == null)
            menu.findItem(R.id.send_item).setEnabled(false);

        else
            menu.findItem(R.id.send_item).setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            dimView();
            submitStatusClicked();
            // Disabling the item blocks a second submit while one is pending. The failure paths
            // later call reloadOptionsMenu, which rebuilds the item through inflateMenu.
            item.setEnabled(false);

            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }




    /**
     *  ---------------------- Send Status ----------------------
     */

    private void submitStatusClicked() {
        // Clears any earlier dismissal so that a new attempt can show the picker again.
        cancelLocationPicker = false;

        if (getActivity() == null) {
            hideLoadingView();
            return;
        }

        // An admin always gets a choice of send with location, send without, or cancel, whatever
        // the status needs. A user sends a location only when the selected status requires one.
        if (isAdminRespondingForUser()) {
            AlertView.AlertViewAction cancel = new AlertView.AlertViewAction(getString(R.string.cancel), null);
            AlertView.AlertViewAction sendWithoutLocation = new AlertView.AlertViewAction(getString(R.string.send_without_location), () -> sendStatusResponse(null));
            AlertView.AlertViewAction sendWithLocation = new AlertView.AlertViewAction(getString(R.string.send_with_location), this::submitStatusWithLocation);
            new AlertView(getContext(), AlertView.AlertViewType.INFO, getString(R.string.confirm), getString(R.string.respond_for_user_location), sendWithLocation, sendWithoutLocation, cancel).show();
        }
        else {
            if (checkInAdapter.getSelectedStatus().isLocationRequired()) {
                submitStatusWithLocation();
            }
            else {
                sendStatusResponse(null);
            }
        }
    }

    private void submitStatusWithLocation() {
        // Without fine location permission, the prompt still lets the user send with no location.
        if (!ApplicationPermissionsManager.permissionsGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            hideLoadingView();
            showNoLocationPrompt();
            return;
        }

        // Use a recent location if there is one, else wait and check again
        Location location = getLastRecentLocation();

        if (location != null) {
            checkLocationAndSendResponse(location);
        }
        else {
            // If no recent location exists, it waits MAX_TIME_TO_WAIT_FOR_LOCATION once and checks
            // once more. If there is still none, it shows an inaccurate-location error.
            isSendingStatus = true;
            showLoadingView();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The runnable acts only if the wait is still pending. Clearing the flag first
                // lets reloadOptionsMenu enable the send item again.
                if (isSendingStatus) {
                    isSendingStatus = false;
                    Location newLocation = getLastRecentLocation();

                    if (newLocation != null)
                        checkLocationAndSendResponse(newLocation);
                    else {
                        hideLoadingView();
                        showError(R.string.inaccurate_location);
                        reloadOptionsMenu();
                    }
                }
            }, MAX_TIME_TO_WAIT_FOR_LOCATION);
        }
    }

    private void showNoLocationPrompt() {
        String title = getContext().getString(R.string.error);
        String body = getContext().getString(R.string.location_disabled) + " " +
                getContext().getString(R.string.prompt_checkin_location_disabled) +
                "\n\n" +
                getContext().getString(R.string.note_location_disabled);

        String send = getContext().getString(R.string.send);
        AlertView.AlertViewAction sendAction = new AlertView.AlertViewAction(send, () -> {
            showLoadingView();
            sendStatusResponse(null);
        });

        String dontSend = getContext().getString(R.string.dont_send);
        // Choosing not to send just rebuilds the menu, so the user can try again.
        AlertView.AlertViewAction dontSendAction = new AlertView.AlertViewAction(dontSend, this::reloadOptionsMenu, AlertView.AlertViewActionColor.RED);

        new AlertView(getContext(), AlertView.AlertViewType.ERROR, title, body, dontSendAction, sendAction).show();
    }

    private void checkLocationAndSendResponse(Location location) {
        TitanLocation currentLocation = (location != null) ? new TitanLocation(location) : null;

        // A fix with accuracy above 5 on a non-tablet device opens the picker so the user can
        // refine the position. For example, accuracy 12 on a phone shows the picker, while
        // accuracy 3, or any value on a tablet, sends directly.
        if (currentLocation != null && currentLocation.accuracy > 5 && !TitanUtils.isDeviceTablet()) {
            // Show location picker
            showLoadingView();

            // Show the location picker after a short delay, unless it was cancelled meanwhile
            new Handler().postDelayed(() -> {
                // fragmentDismissed sets cancelLocationPicker if the fragment is closed during the
                // 500 ms delay; the loading view is then hidden instead.
                if (!cancelLocationPicker) {
                    TitanPopulationStatus status = checkInAdapter.getSelectedStatus();
                    LocationPickerView.LocationPickerView_PinColor pinColor = LocationPickerView.LocationPickerView_PinColor.BLUE;

                    // UNSAFE gets a red pin; every other status, including null, keeps blue.
                    if (status != null && status == TitanPopulationStatus.UNSAFE)
                        pinColor = LocationPickerView.LocationPickerView_PinColor.RED;

                    // The picker reports back through locationSelected and
                    // locationPickerViewDismissed. Keeping the reference lets fragmentDismissed
                    // close it.
                    locationPickerView = new LocationPickerView(getContext(), currentLocation, pinColor, this);
                    dimView();
                }
                else
                    hideLoadingView();


            }, 500);
        }
        else {
            // Send response
            sendStatusResponse(currentLocation);
        }
    }

    private boolean isAdminRespondingForUser() {
        // True only when a response was passed in and it belongs to a user other than the one
        // signed in.
        return responseForUser != null && !responseForUser.userId.equals(UserManager.getInstance().getUser().id);
    }

    private void sendStatusResponse(TitanLocation location) {
        // onDestroy clears the store, so a send attempted after destruction does nothing.
        if (statusRequestStore == null)
            return;

        TitanPopulationStatus status = checkInAdapter.getSelectedStatus();
        String remark = checkInAdapter.getCommentText();

        showLoadingView();

        // If admin responding for user, send user's id, otherwise null
        statusRequestStore.sendStatus(status, location, remark, isAdminRespondingForUser() ? responseForUser.userId : null, statusRequest, (success, requestInactive) -> {
            hideLoadingView();

            if (success) {
                // The flag is set before the listener is notified, so onResume can repeat the
                // notification if the listener is reached only later.
                statusResponseSent = true;

                showSuccess(R.string.check_in_success);

                // The chosen status is saved on the device only when users respond for themselves,
                // never for another user.
                if (!isAdminRespondingForUser())
                    TitanUtils.saveLocalStatusResponse(getContext(), statusRequest, status);

                if (listener != null)
                    listener.checkInStatusSent();
            }
            else {
                // An inactive request is final: unlike the generic error, the menu is not reloaded
                // here.
                if (requestInactive) {
                    statusRequestInactive = true;
                    showError(R.string.status_request_inactive);

                    if (listener != null)
                        listener.statusRequestInactive();
                }
                else {
                    showError(R.string.check_in_error);
                    reloadOptionsMenu();
                }
            }
        });
    }




    /**
     *  ---------------------- Location Picker View ----------------------
     */

    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();

        // If the picker is already showing, it is closed. Otherwise the flag stops a pending
        // delayed picker from appearing.
        if (locationPickerView != null)
            locationPickerView.dismiss();
        else
            cancelLocationPicker = true;
    }

    @Override
    public void locationPickerViewDismissed() {
        hideLoadingView();
        // Clearing the reference means a later dismissal sets the cancel flag instead of closing a
        // picker that is already gone.
        locationPickerView = null;
        reloadOptionsMenu();
    }

    @Override
    public void locationSelected(TitanLocation location) {
        // A null selection sends nothing; the menu comes back through the dismissal callback.
        if (location != null)
            sendStatusResponse(location);
    }




    /**
     *  ---------------------- Inner Interface ----------------------
     */

    public interface CheckInResponseListener {
        /**
         * The host is told the outcome through checkInStatusSent or statusRequestInactive.
         * onResume may call either one again with the same outcome.
         */
        void checkInStatusSent();
        void statusRequestInactive();
    }

}
