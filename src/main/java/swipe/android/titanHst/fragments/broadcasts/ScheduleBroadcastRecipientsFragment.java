/*
 * Runs the recipient-picking step of scheduling a broadcast. A list adapter collects zones,
 * recipient groups and individually chosen users, and the menu's schedule item hands all three to
 * a selection listener. Adapter callbacks re-check whether the menu item is enabled. Choosing
 * individuals opens a site list when more than one org unit grants the individual-and-schedule
 * permission for the broadcast type, and otherwise opens that unit's user list. Those screens
 * report back through selectUsers or doneSelected, which pop back and push the choice into the
 * adapter. setSelectionListener must be called before the menu inflates, because inflateMenu
 * dereferences the listener whenever the adapter exists.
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
import swipe.android.titanHst.adapters.broadcasts.ScheduledBroadcastsRecipientsAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.views.AlertView;

public class ScheduleBroadcastRecipientsFragment extends BaseFragment implements ScheduledBroadcastsRecipientsAdapter.ScheduleBroadcastRecipientsListener, BroadcastIndividualRecipientsSitesFragment.BroadcastIndividualRecipientsSitesListener, BroadcastIndividualRecipientsUsersFragment.BroadcastIndividualRecipientsUsersListener {

    private ScheduledBroadcastsRecipientsAdapter adapter;
    private boolean isConferenceBridge = false;
    private BroadcastRecipientsFragment.BroadcastRecipientsSelection selectionListener;
    private BroadcastType broadcastType;


    /**
     * The two flags are written straight into fields, and the arguments bundle stays empty, so
     * they must be set here before onCreate builds the adapter from them.
     */
    public static ScheduleBroadcastRecipientsFragment newInstance(boolean isConferenceBridge, BroadcastType broadcastType) {
        Bundle arguments = new Bundle();
        ScheduleBroadcastRecipientsFragment fragment = new ScheduleBroadcastRecipientsFragment();
        fragment.broadcastType = broadcastType;
        fragment.isConferenceBridge = isConferenceBridge;
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once per fragment instance, so onCreateView can reattach the same
        // adapter, with its selections, each time the view is recreated.
        adapter = new ScheduledBroadcastsRecipientsAdapter(getContext(), getUser(), isConferenceBridge, broadcastType, this);
        reloadOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Change animations are turned off so updated rows redraw in place instead of
        // cross-fading. The cast assumes the default animator, which is a SimpleItemAnimator.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        return view;
    }


    @Override
    public void onDestroy() {
        // inflateMenu and scheduleBroadcastAuthenticated null-check these references, so late menu
        // or callback events after destruction do nothing.
        adapter = null;
        selectionListener = null;
        super.onDestroy();
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.send_menu, menu);
        menu.findItem(R.id.send_item).setTitle(R.string.schedule);
        // Short-circuiting means a null adapter disables the item without touching the listener.
        // Otherwise the item is enabled only when recipients exist and no send is already in
        // progress.
        if (adapter != null && !selectionListener.isSendingBroadcast()) {
            menu.findItem(R.id.send_item).setEnabled(adapter.hasRecipients());
        } else {
            menu.findItem(R.id.send_item).setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send_item) {
            scheduleBroadcastAuthenticated();
            // The menu is rebuilt right after the hand-off so that isSendingBroadcast can now
            // disable the item and block a second tap.
            reloadOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void scheduleBroadcastAuthenticated() {
        if (selectionListener != null && adapter != null) {
            selectionListener.broadcastRecipientsSelected(adapter.getZones(), adapter.getRecipients(), adapter.getSelectedIndividuals());
        }
    }

    @Override
    public void recipientsChanged() {
        reloadOptionsMenu();
    }

    public void setSelectionListener(BroadcastRecipientsFragment.BroadcastRecipientsSelection selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int getTitleStringId() {
        return R.string.select_recipients;
    }

    @Override
    public boolean shouldGoBack() {
        return true;
    }

    @Override
    public boolean shouldGoBackToRoot() {
        // Returning false keeps this screen showing. Only the alert's discard action actually
        // navigates to the root.
        showGoBackConfirmation();
        return false;
    }

    /**
     * This flag stops repeated back-to-root requests from stacking several alerts. Either alert
     * action clears it.
     */
    private boolean goBackConfirmationIsDisplayed = false;
    private void showGoBackConfirmation() {
        if (getActivity() != null && !goBackConfirmationIsDisplayed) {
            String promptToDiscardBroadcast = getString(R.string.prompt_to_schedule_your_broadcast_recipients);

            AlertView.AlertViewAction rejectAction = new AlertView.AlertViewAction(getString(R.string.got_it), () -> {
                goBackConfirmationIsDisplayed = false;
            });

            AlertView.AlertViewAction confirmAction = new AlertView.AlertViewAction(getString(R.string.discard_broadcast), () -> {
                goBackConfirmationIsDisplayed = false;
                goBackToRoot();
            }, AlertView.AlertViewActionColor.RED);

            new AlertView(getActivity(), AlertView.AlertViewType.INFO, "", promptToDiscardBroadcast, rejectAction, confirmAction, AlertView.AlertViewOrientation.VERTICAL).show();
            goBackConfirmationIsDisplayed = true;
        }
    }

    @Override
    public void selectIndividuals(Map<TitanOrgUnit, Set<PeopleUser>> currentRecipients) {

        if(getUser() == null) {
            return;
        }

        List<TitanOrgUnit> orgUnits;
        if (broadcastType == BroadcastType.NORMAL){
            orgUnits = getUser().orgUnitsWithSendBroadcastsToIndividualsAndSchedulePermissions();
        } else {
            orgUnits = getUser().orgUnitsWithSendEmergencyBroadcastsToIndividualsAndSchedulePermissions();
        }

        // With several permitted units the user first picks a site; the trailing true is passed
        // through to that screen. With one unit the user goes straight to its users, passing that
        // unit's current set, which Map.get returns as null if nothing was chosen there yet.
        if (orgUnits.size() > 1) {
            goToFragment(BroadcastIndividualRecipientsSitesFragment.newInstance(this, currentRecipients, new HashSet<>(orgUnits), true));
        } else {
            TitanOrgUnit currentOrgUnit = orgUnits.get(0);
            goToFragment(BroadcastIndividualRecipientsUsersFragment.newInstance(this, currentOrgUnit, currentRecipients.get(currentOrgUnit)));
        }
    }

    @Override
    public void selectUsers(Map<TitanOrgUnit, Set<PeopleUser>> selectedUsers) {

        // The child screen is popped before the adapter is updated, so this screen is on top again
        // when the adapter's change callback rebuilds the menu.
        goBack();

        adapter.updateSelectedRecipients(selectedUsers);
    }


    @Override
    public void doneSelected(TitanOrgUnit selectedOrgUnit, Set<PeopleUser> selectedUsers) {

        goBack();

        Map<TitanOrgUnit, Set<PeopleUser>> selection = new HashMap<>();
        // An empty user set produces an empty map rather than a unit mapped to an empty set.
        if (!selectedUsers.isEmpty()) {
            selection.put(selectedOrgUnit, selectedUsers);
        }
        adapter.updateSelectedRecipients(selection);
    }
}
