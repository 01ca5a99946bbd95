/*
 * Screen where the user picks broadcast recipients, grouped by org unit, and hands them to a
 * listener when sending. `newInstance` stores the conference-bridge flag and the broadcast type,
 * and `onCreate` uses them to build the adapter that holds the selected zones, roles and
 * individuals. The adapter calls `recipientsChanged` to refresh the send item. Picking individuals
 * opens a sites or users sub-fragment, which reports back through `selectUsers` or `doneSelected`.
 * Sending can require biometric authentication first, and leaving for the root screen asks for
 * confirmation. `setSelectionListener` must be called before sending, or the send item stays
 * disabled.
 */
package swipe.android.titanHst.fragments.broadcasts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.broadcasts.BroadcastRecipientsAdapter;
import swipe.android.titanHst.data.ZonesStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.utils.BiometricAuthenticationHandler;
import swipe.android.titanHst.views.AlertView;

public class BroadcastRecipientsFragment extends BaseFragment implements BroadcastRecipientsAdapter.BroadcastRecipientsListener,
        BroadcastIndividualRecipientsSitesFragment.BroadcastIndividualRecipientsSitesListener,
        BroadcastIndividualRecipientsUsersFragment.BroadcastIndividualRecipientsUsersListener {

    /**
     * Set from outside via `setSelectionListener`. While it is null the send item stays disabled
     * and `sendBroadcastAuthenticated` does nothing.
     */
    private BroadcastRecipientsSelection selectionListener;
    private BroadcastRecipientsAdapter adapter;
    private ZonesStore zonesStore;

    private boolean isConferenceBridge;

    private BroadcastType broadcastType;

    /**
     * Keeps repeated back-to-root requests from stacking several dialogs. Either dialog action
     * clears it again.
     */
    private boolean goBackConfirmationIsDisplayed = false;

    /**
     * Both values are kept in args as well as in fields, so they are restored when the system
     * recreates the fragment.
     */
    public static BroadcastRecipientsFragment newInstance(boolean isConferenceBridge,
                                                          BroadcastType broadcastType) {
        Bundle args = new Bundle();
        args.putBoolean("isConferenceBridge", isConferenceBridge);
        args.putSerializable("broadcastType", broadcastType);
        BroadcastRecipientsFragment fragment = new BroadcastRecipientsFragment();
        fragment.isConferenceBridge = isConferenceBridge;
        fragment.broadcastType = broadcastType;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system recreates the fragment, the fields start at their defaults, so both
        // values are read back from the arguments here.
        if (getArguments() != null && getArguments().containsKey("broadcastType")) {
            isConferenceBridge = getArguments().getBoolean("isConferenceBridge");
            broadcastType = (BroadcastType) getArguments().getSerializable("broadcastType");
        }
        // The host activity must be `MainActivity`, or this cast throws.
        zonesStore = ((MainActivity) getActivity()).getDataStore().getZonesStore();
        adapter = new BroadcastRecipientsAdapter(getContext(), getCurrentUser(),
                isConferenceBridge, broadcastType, zonesStore, this);
        // Refreshes the menu so the send item reflects the new adapter's state.
        reloadOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_basic, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Turning off change animations lets rows that change rebind in place without the
        // cross-fade. The cast assumes the animator is a `SimpleItemAnimator`.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        // After this, menu inflation and send callbacks see a null adapter and listener and skip
        // their work.
        adapter = null;
        selectionListener = null;

        super.onDestroy();
    }

    @Override
    public int getTitleStringId() {
        return R.string.select_recipients;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.send_menu, menu);

        // The send item is enabled only when the adapter has recipients and no broadcast is
        // already being sent. In every other case, including after `onDestroy`, it is disabled.
        if(adapter != null && selectionListener != null && !selectionListener.isSendingBroadcast()) {
            menu.findItem(R.id.send_item).setEnabled(adapter.hasRecipients());
            return;
        }

        menu.findItem(R.id.send_item).setEnabled(false);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.send_item)
        {
            if (isAuthenticationRequired()) {
                BiometricAuthenticationHandler.showBiometricPrompt(BroadcastRecipientsFragment.this,
                        "Send Broadcast", "Authenticate to send a broadcast", authenticated -> {
                    if (authenticated) {
                        sendBroadcastAuthenticated();
                    } else {
                        // Reached when authentication fails or is cancelled. The loading view is
                        // hidden and a two-line error is shown.
                        hideLoadingView();
                        showError(getString(R.string.authentication_cancelled) + "\n" +
                                getString(R.string.unable_to_send_broadcast));
                    }
                });
            } else {
                sendBroadcastAuthenticated();
            }

            // Runs right after sending starts, even while the biometric prompt is still pending,
            // so the menu picks up the listener's sending state.
            reloadOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void sendBroadcastAuthenticated() {
        if(selectionListener == null || adapter == null)
            return;

        // Passes three per-org-unit maps in order: zones, roles from `getRecipients`, then
        // individually selected users.
        selectionListener.broadcastRecipientsSelected(adapter.getZones(), adapter.getRecipients(),
                adapter.getSelectedIndividuals());
    }

    @Override public boolean shouldGoBack() {
        return true;
    }

    @Override
    public void recipientsChanged() {
        reloadOptionsMenu();
    }

    public void setSelectionListener(BroadcastRecipientsSelection selectionListener) {
        this.selectionListener = selectionListener;
    }

    public interface BroadcastRecipientsSelection {

        void broadcastRecipientsSelected(Map<TitanOrgUnit, Set<TitanZone>> zones,
                                         Map<TitanOrgUnit, Set<TitanRole>> roles,
                                         Map<TitanOrgUnit, Set<PeopleUser>> individuals);

        boolean isSendingBroadcast();
    }

    @Override
    public boolean shouldGoBackToRoot() {
        // Returning false blocks leaving right away. `goBackToRoot` runs only if the user chooses
        // to discard in the dialog.
        showGoBackConfirmation();

        return false;
    }

    private void showGoBackConfirmation() {
        if(getActivity() == null || goBackConfirmationIsDisplayed)
            return;

        String message = getString(R.string.prompt_to_send_your_broadcast_recipients);

        AlertView.AlertViewAction negAction =
                new AlertView.AlertViewAction(getString(R.string.got_it), () -> {
                    goBackConfirmationIsDisplayed = false;
                });

        AlertView.AlertViewAction posAction =
                new AlertView.AlertViewAction(getString(R.string.discard_broadcast), () -> {
                    goBackConfirmationIsDisplayed = false;
                    goBackToRoot();
                }, AlertView.AlertViewActionColor.RED);

        // The dialog has an empty title. "Got it" keeps the user here, and the red discard action
        // leaves for the root screen.
        new AlertView(getActivity(), AlertView.AlertViewType.INFO, "", message,
                negAction, posAction, AlertView.AlertViewOrientation.VERTICAL).show();

        // Set after showing, so another request is ignored until one of the dialog actions resets
        // it.
        goBackConfirmationIsDisplayed = true;
    }

    @Override
    public void selectIndividuals(Map<TitanOrgUnit, Set<PeopleUser>> selectedRecipients) {
        if(getCurrentUser() == null)
            return;

        List<TitanOrgUnit> sites;

        // Every type other than `NORMAL` uses the emergency-broadcast permission list.
        if(broadcastType == BroadcastType.NORMAL) {
            sites = getCurrentUser().orgUnitsWithSendBroadcastsToIndividualsPermissions();
        } else {
            sites = getCurrentUser().orgUnitsWithSendEmergencyBroadcastsToIndividualsPermissions();
        }

        // With more than one permitted site, the user first picks a site. Otherwise the user list
        // opens for the first site, preselected with that site's current users, or null if it has
        // none.
        if(sites.size() > 1) {
            goToFragment(BroadcastIndividualRecipientsSitesFragment.newInstance(this,
                    selectedRecipients, new HashSet<>(sites), false));
        } else {

            TitanOrgUnit site = sites.get(0);

            goToFragment(BroadcastIndividualRecipientsUsersFragment.newInstance(this, site,
                    selectedRecipients.get(site)));
        }
    }

    @Override
    public void selectUsers(Map<TitanOrgUnit, Set<PeopleUser>> selectedRecipients) {
        // Pops the sub-fragment first, then pushes the new selection into the adapter.
        goBack();

        adapter.updateSelectedRecipients(selectedRecipients);
    }

    @Override
    public void doneSelected(TitanOrgUnit site, Set<PeopleUser> selectedRecipients) {
        goBack();

        Map<TitanOrgUnit, Set<PeopleUser>> recipients = new HashMap<>();

        // An empty selection leaves the map empty rather than storing an empty set. For example,
        // site A with no users chosen passes `{}`, so the adapter gets no individuals.
        if(!selectedRecipients.isEmpty())
            recipients.put(site, selectedRecipients);

        adapter.updateSelectedRecipients(recipients);
    }
}
