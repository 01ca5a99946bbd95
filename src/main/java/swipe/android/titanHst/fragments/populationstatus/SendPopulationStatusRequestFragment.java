/*
 * Shows the active population status requests from a store passed in through the fragment
 * arguments, and sends the user's selected changes back to that store. The adapter reports each
 * selection change, and the update button is enabled only while the adapter has changes. A click
 * asks for confirmation in an alert, may require a biometric prompt, then passes the adapter's
 * selected requests to the store asynchronously. On success the fragment navigates back, shows a
 * success message and notifies the optional listener. The store must be supplied through
 * newInstance, because onCreate reads it from the arguments before building the adapter.
 */
package swipe.android.titanHst.fragments.populationstatus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Map;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.SendPopulationStatusRequestAdapter;
import swipe.android.titanHst.data.PopulationStatusRequestStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.AlertView.AlertViewAction;
import swipe.android.titanHst.views.AlertView.AlertViewType;

import static swipe.android.titanHst.views.AlertView.AlertViewAction.cancelAction;

public class SendPopulationStatusRequestFragment extends BaseFragment implements SendPopulationStatusRequestAdapter.StatusRequestSelectionListener, View.OnClickListener{

    /**
     * Bundle key under which newInstance stores the serializable request store and onCreate reads
     * it back.
     */
    public static final String STATUS_REQUESTS_STORE_ARGUMENT = "STATUS_REQUESTS_STORE";

    /**
     * Optional callback for a successful send; onDestroy clears it, so it lasts only for this
     * fragment instance.
     */
    private SendPopulationStatusListener listener;

    private PopulationStatusRequestStore statusRequestStore;
    private SendPopulationStatusRequestAdapter sendStatusAdapter;

    /**
     * Create a new instance of this fragment
     * @param statusRequestStore - the store for population status requests
     * @return {@link SendPopulationStatusRequestFragment}
     */
    public static SendPopulationStatusRequestFragment newInstance(@NonNull PopulationStatusRequestStore statusRequestStore) {
        Bundle args = new Bundle();
        // The store travels as a Serializable in the arguments, so it is held in the bundle rather
        // than in a field of the new fragment.
        args.putSerializable(STATUS_REQUESTS_STORE_ARGUMENT, statusRequestStore);

        SendPopulationStatusRequestFragment fragment = new SendPopulationStatusRequestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            statusRequestStore = (PopulationStatusRequestStore) getArguments().getSerializable(STATUS_REQUESTS_STORE_ARGUMENT);
            // After reading, the entry is removed, so the arguments bundle no longer holds the
            // store.
            getArguments().remove(STATUS_REQUESTS_STORE_ARGUMENT);
        }

        // The store must be non-null here; the adapter is seeded with the store's active requests
        // and reports selection changes back to this fragment.
        sendStatusAdapter = new SendPopulationStatusRequestAdapter(getActivity(), getCurrentUser(), statusRequestStore.getActiveRequests(), this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_send_status_request, container, false);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(sendStatusAdapter);
        // Turning off change animations stops rows from cross-fading when the adapter notifies
        // item changes after a selection.
        if (recyclerView.getItemAnimator() != null)
            ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        final Button updateButton = view.findViewById(R.id.update_status);
        // The button starts disabled and is enabled only once the adapter reports changes through
        // statusRequestSelectionChanged.
        updateButton.setEnabled(false);
        updateButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        listener = null;
        sendStatusAdapter = null;
        super.onDestroy();
    }

    /**
     * @see StatusRequestSelectionListener#statusRequestSelectionChanged()
     */
    @Override
    public void statusRequestSelectionChanged() {
        // The adapter is null after onDestroy and the view may not exist yet, so a late callback
        // does nothing instead of failing.
        if (sendStatusAdapter != null && getView() != null) {
            final boolean hasChanges = sendStatusAdapter.hasChanges();
            final Button updateButton = getView().findViewById(R.id.update_status);
            updateButton.setEnabled(hasChanges);
            // The button is dimmed to 40% opacity while there is nothing to send and shown at full
            // opacity otherwise.
            updateButton.setAlpha((hasChanges) ? 1.f : 0.4f);
        }
    }

    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.update_status:{
                updateStatusRequestsClicked();
                break;
            }
        }
    }

    /**
     * Called when population status requests are updated
     */
    public void statusRequestsUpdated() {
        // Pushes the store's current active requests into the adapter; after onDestroy the adapter
        // is null and the call does nothing.
        if (sendStatusAdapter != null)
            sendStatusAdapter.statusRequestsUpdated(statusRequestStore.getActiveRequests());
    }

    /**
     * Ask for confirmation, then send the status request update
     */
    private void updateStatusRequestsClicked() {

        // Without a context no strings can be loaded and no alert shown, so the click is ignored.
        if (getContext() == null)
            return;

        final String send = getContext().getResources().getString(R.string.send);
        final AlertViewAction sendAction = new AlertView.AlertViewAction(send, () -> {
            //require authentication credentials first
            if (isAuthenticationRequired()) {
                // If the prompt fails or is cancelled, the loading view is hidden and one error
                // message joins the cancellation text and the send failure text.
                BiometricAuthenticationHandler.showBiometricPrompt(this, "Update Status Requests", "Authenticate to update status requests", success -> {
                    if (success)
                        updateStatusRequests();
                    else {
                        hideLoadingView();
                        showError(getString(R.string.authentication_cancelled) + "\n" +getString(R.string.unable_to_send_status_request));
                    }
                });
            }
            else {
                updateStatusRequests();
            }
        });

        final AlertViewAction cancelAction = cancelAction(getContext());

        final String title = getContext().getResources().getString(R.string.confirm);
        final String message = getContext().getResources().getString(R.string.confirm_send_status_request);
        final AlertView view = new AlertView(getContext(), AlertViewType.INFO, title, message, sendAction, cancelAction);

        view.show();
    }

    private void updateStatusRequests(){
            //nothing to send without changes
            if (sendStatusAdapter == null || !sendStatusAdapter.hasChanges()) {
                return;
            }

            // The loading view stays up until the store's callback, which hides it whether the
            // update succeeded or failed.
            showLoadingView();

            Map selectedStatusRequests = sendStatusAdapter.selectedStatusRequests();

            statusRequestStore.updateStatusRequests(selectedStatusRequests, success -> {
                hideLoadingView();

                if (!success) {
                    showError(R.string.status_request_error);
                } else {
                    // Navigation back happens before the success message and the listener call, so
                    // the listener runs after this screen has been left.
                    goBack();
                    showSuccess(R.string.status_request_success);

                    if (listener != null) {
                        listener.statusRequestsSent();
                    }
                }
            });
        }

    /**
     * Set the listener
     * @param listener - the listener
     */
    public void setListener(final SendPopulationStatusListener listener) {
        // Not stored in the arguments, so a listener must be set again on any new instance.
        this.listener = listener;
    }

    /**
     * @see BaseFragment#getTitleString()
     */
    @Override
    public String getTitleString() {
        return "Update Status Requests";
    }

    /**
     * Listener for when an update of population status requests is sent
     */
    public interface SendPopulationStatusListener {
        void statusRequestsSent();
    }


}
