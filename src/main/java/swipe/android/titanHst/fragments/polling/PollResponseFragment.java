/*
 * Shows a poll request's choices in a list and sends the user's selected choices and comment back
 * as a reply, sometimes with the device location. A tap on Send goes through submitPollClicked. If
 * no location is requested, it calls sendPollResponse directly. Otherwise submitPollWithLocation
 * runs, which may ask to send without a location, wait for a fix, or open a LocationPickerView
 * when the fix is too coarse; the picker's callbacks then finish the send. isSendingResponse lasts
 * from the tap until an outcome, blocks repeat taps and drives the menu state. The sent and
 * inactive outcomes are stored so onResume can report them to the listener again.
 */
package swipe.android.titanHst.fragments.polling;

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

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PollResponseAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.PollApi;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.data.PollRequestStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanLocation;
import swipe.android.titanHst.model.polling.TitanPollChoice;
import swipe.android.titanHst.model.polling.TitanPollRequest;
import swipe.android.titanHst.model.polling.TitanPollResponse;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.LocationPickerView;

public class PollResponseFragment extends BaseFragment implements PollResponseAdapter.PollResponseListener, LocationPickerView.LocationPickerViewListener {

    /**
     * Bundle keys; both values are read once in onCreate and then removed from the arguments.
     */
    private static final String POLL_REQUEST_ARGUMENT = "POLL_REQUEST";
    private static final String POLL_REQUESTS_STORE_ARGUMENT = "POLL_REQUESTS_STORE";
    /**
     * Milliseconds passed to postDelayed; after this delay the location is read one more time
     * before an error is shown.
     */
    private static final int MAX_TIME_TO_WAIT_FOR_LOCATION = 6000;

    private PollResponseAdapter pollResponseAdapter;
    private TitanPollRequest pollRequest;
    private PollRequestStore pollRequestStore;
    /**
     * Set directly on the instance in newInstance rather than through the arguments, so every use
     * checks it for null.
     */
    private PollResponseListener listener;
    /**
     * Choices from the server's current reply, or null if there was none; matchesPreviousReply
     * uses them to keep Send disabled for an unchanged reply.
     */
    private List<TitanPollChoice> previouslySelectedChoices;

    /**
     * True from the Send tap until a send result, a location timeout, "Don't send" or a picker
     * dismissal; while true the menu item is disabled and taps are ignored.
     */
    private boolean isSendingResponse = false;
    private boolean pollResponseSent = false;
    private boolean pollRequestInactive = false;
    /**
     * Set when the fragment is dismissed before the delayed picker has opened, so the delayed
     * callback hides the loading view instead of showing a picker.
     */
    private boolean cancelLocationPicker = false;
    private LocationPickerView locationPickerView;
    /**
     * Held for locationSelected, which receives only the new location.
     */
    private List<TitanPollChoice> optionToSend;
    private String commentToSend;

    public static PollResponseFragment newInstance(TitanPollRequest pollRequest, PollRequestStore pollRequestStore, PollResponseListener listener) {

        Bundle args = new Bundle();

        args.putSerializable(POLL_REQUESTS_STORE_ARGUMENT, pollRequestStore);
        args.putSerializable(POLL_REQUEST_ARGUMENT, pollRequest);

        PollResponseFragment fragment = new PollResponseFragment();
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pollRequest = (TitanPollRequest) getArguments().getSerializable(POLL_REQUEST_ARGUMENT);
            pollRequestStore = (PollRequestStore) getArguments().getSerializable(POLL_REQUESTS_STORE_ARGUMENT);
            getArguments().remove(POLL_REQUEST_ARGUMENT);
            getArguments().remove(POLL_REQUESTS_STORE_ARGUMENT);
        }

        // pollRequest must be non-null from here on, since the next lines dereference it; the
        // adapter is created before the view so onCreateView attaches this instance.
        pollResponseAdapter = new PollResponseAdapter(getActivity(), pollRequest, this);

        // For a poll already answered, the current reply is fetched and the loading view stays up
        // until the callback returns.
        if (pollRequest.replied) {
            showLoadingView();
            getCurrentReply();
        }

        reloadTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview_top_margin, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(pollResponseAdapter);

        return view;
    }

    @Override
    public void onDestroy() {
        listener = null;
        pollResponseAdapter = null;
        pollRequestStore = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the stored outcome again on resume, and an inactive poll takes precedence over a
        // sent response.
        if (listener == null) return;
        if (pollRequestInactive) {
            listener.pollInactive();
        } else if (pollResponseSent) {
            listener.activePollResponseSent();
        }
    }

    // Adapter methods
    @Override
    public void formDataChanged() {
        reloadOptionsMenu();
    }

    @Override
    public String getTitleString() {
        if (pollRequest == null) return null;
        return pollRequest.orgUnit.name;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {

        // The adapter is null after onDestroy, so no menu is built then.
        if (pollResponseAdapter == null) return;

        menuInflater.inflate(R.menu.send_menu, menu);

        MenuItem sendItem = menu.findItem(R.id.send_item);
        sendItem.setTitle(R.string.submit);

        // Send is disabled while a send is in flight, when nothing is selected, or when the
        // selection equals the previous reply and the comment is empty.
        if (isSendingResponse || pollResponseAdapter.getSelectedOptions().isEmpty() || matchesPreviousReply()) {
            menu.findItem(R.id.send_item).setEnabled(false);
        } else {
            menu.findItem(R.id.send_item).setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item && !isSendingResponse) {
            dimView();
            String commentText = pollResponseAdapter.getCommentText();
            List<TitanPollChoice> options = pollResponseAdapter.getSelectedOptions();
            // Set before submitPollClicked so that its delayed callbacks and the menu reload below
            // see a send in progress.
            isSendingResponse = true;
            submitPollClicked(options, commentText);
            reloadOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitPollClicked(List<TitanPollChoice> options, String commentText) {

        // Cleared for each attempt so that an earlier dismissal does not suppress this attempt's
        // picker.
        cancelLocationPicker = false;

        if (getActivity() == null) {
            hideLoadingView();
            return;
        }

        if (pollRequest.requestLocation) {
            submitPollWithLocation(options, commentText);
        } else {
            sendPollResponse(null, options, commentText);
        }
    }

    private void getCurrentReply() {
        PollApi pollApi = ApiCache.coreApi(pollRequest.orgUnit.core, PollApi.class);
        pollApi.getCurrentPollReply(pollRequest, (success, response) -> {
            hideLoadingView();
            // The adapter is checked because the fragment may be destroyed before the reply
            // arrives.
            if (success && response != null && pollResponseAdapter != null) {
                TitanPollResponse pollResponse = new TitanPollResponse(response);
                List<TitanPollChoice> selectedChoices = pollResponse.getChoices(pollRequest);
                previouslySelectedChoices = selectedChoices;
                pollResponseAdapter.setSelectedOptions(selectedChoices);
            }
        });
    }

    /**
     * Order is ignored. With previous [A, B], a selection of [B, A] and an empty comment gives
     * true. Adding a comment "x" gives false, and a selection of [A] fails the size check and
     * gives false.
     */
    private boolean matchesPreviousReply() {
        if (previouslySelectedChoices == null) return false;
        if (pollResponseAdapter.getSelectedOptions().size() != previouslySelectedChoices.size()) return false;
        for (TitanPollChoice option : pollResponseAdapter.getSelectedOptions()) {
            if (!previouslySelectedChoices.contains(option)) return false;
        }
        return StringUtils.isEmpty(pollResponseAdapter.getCommentText());
    }

    private void submitPollWithLocation(List<TitanPollChoice> options, String commentText) {
        if (!ApplicationPermissionsManager.permissionsGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            hideLoadingView();
            showNoLocationPrompt(options, commentText); // Ask whether to send the response without a location.
            return;
        }

        // A recent fix is used at once; otherwise the code waits MAX_TIME_TO_WAIT_FOR_LOCATION and
        // tries once more.
        Location location = getLastRecentLocation();
        if (location != null) {
            checkLocationAndSendResponse(location, options, commentText);
        } else {
            showLoadingView();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // This checks that no other outcome has already ended the send during the wait.
                if (isSendingResponse) {
                    Location updatedLocation = getLastRecentLocation();
                    if (updatedLocation != null) {
                        checkLocationAndSendResponse(updatedLocation, options, commentText);
                    } else {
                        // Still no location available. Show an error.
                        hideLoadingView();
                        showError(R.string.inaccurate_location);
                        isSendingResponse = false;
                        reloadOptionsMenu();
                    }
                }
            }, MAX_TIME_TO_WAIT_FOR_LOCATION);
        }
    }

    private void showNoLocationPrompt(List<TitanPollChoice> options, String commentText) {
        String title = getContext().getString(R.string.error);
        String message = getContext().getString(R.string.location_disabled);
        message += " " + getContext().getString(R.string.prompt_poll_location_disabled);
        message += "\n\n" + getContext().getString(R.string.note_location_disabled);

        String buttonTitle = getContext().getString(R.string.send);
        // "Send" replies without a location. "Don't send" re-enables Send.
        AlertView.AlertViewAction send = new AlertView.AlertViewAction(buttonTitle, () -> {
            showLoadingView();
            sendPollResponse(null, options, commentText);
        });

        String dontSend = getContext().getString(R.string.dont_send);
        AlertView.AlertViewAction dontSendAction = new AlertView.AlertViewAction(dontSend, () -> {
            isSendingResponse = false;
            reloadOptionsMenu();
        }, AlertView.AlertViewActionColor.RED);

        AlertView alert = new AlertView(getContext(), AlertView.AlertViewType.ERROR, title, message, dontSendAction, send);
        alert.show();
    }

    private void checkLocationAndSendResponse(Location location, List<TitanPollChoice> options, String commentText) {

        TitanLocation deviceLocation;
        if (location != null) {
            deviceLocation = new TitanLocation(location);
        } else {
            deviceLocation = null;
        }

        // Send directly unless a phone reports an accuracy worse than 5 meters
        if (deviceLocation == null || deviceLocation.accuracy <= 5.0 || TitanUtils.isDeviceTablet()) {
            sendPollResponse(deviceLocation, options, commentText);
        } else {
            // If the location is not accurate enough, we want to show the user a map where they can move the pin.
            showLoadingView();
            TitanLocation finalDeviceLocation = deviceLocation;
            // After 500 ms the reply data is stashed and the picker opens, unless the fragment was
            // dismissed in the meantime.
            new android.os.Handler().postDelayed(() -> {
                optionToSend = options;
                commentToSend = commentText;

                if (cancelLocationPicker) {
                    hideLoadingView();
                } else {
                    // The picker reports back through locationSelected or
                    // locationPickerViewDismissed, with this fragment as its listener.
                    locationPickerView = new LocationPickerView(getContext(), finalDeviceLocation, LocationPickerView.LocationPickerView_PinColor.BLUE, this);
                    dimView();
                }
            }, 500);
        }
    }

    private void sendPollResponse(TitanLocation location, List<TitanPollChoice> options, String commentText) {

        // The store is cleared in onDestroy, so a send that starts after destruction does nothing.
        if (pollRequestStore == null) return;

        showLoadingView();
        // The callback distinguishes success, a poll that has ended and any other failure; in each
        // case the loading view is hidden, isSendingResponse is cleared and the menu is rebuilt.
        pollRequestStore.sendPollResponse(options, location, commentText, pollRequest, (success, pollInactive) -> {
            hideLoadingView();
            isSendingResponse = false;
            if (success) {
                pollResponseSent = true;
                showSuccess(R.string.poll_response_success);
                if (listener != null) listener.activePollResponseSent();
            } else if (pollInactive) {
                pollRequestInactive = true;
                showError(R.string.poll_has_ended);
                if (listener != null) listener.pollInactive();
            } else {
                showError(R.string.check_in_error);
            }
            reloadOptionsMenu();
        });
    }

    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();
        // An open picker is dismissed; if none exists yet, the flag stops the pending delayed
        // callback from creating one.
        if (locationPickerView != null) {
            locationPickerView.dismiss();
        } else {
            cancelLocationPicker = true;
        }
    }

    @Override
    public void locationPickerViewDismissed() {
        hideLoadingView();
        locationPickerView = null;
        isSendingResponse = false;
        reloadOptionsMenu();
    }

    @Override
    public void locationSelected(TitanLocation newDeviceLocation) {
        // A null location is ignored, so nothing is sent and isSendingResponse remains as it is.
        if (newDeviceLocation != null) {
            sendPollResponse(newDeviceLocation, optionToSend, commentToSend);
        }
    }

    // INTERFACE
    public interface PollResponseListener {
        void activePollResponseSent();

        void pollInactive();
    }
}
