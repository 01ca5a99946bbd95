/*
 * Lets the user edit a selection of org units, each mapped to a set of roles, and reports the
 * edited selection back. The selection passed to newInstance is kept in a field as the baseline,
 * and onCreate gives the adapter a copy whose role sets are separate objects. After each edit the
 * adapter calls recipientsChanged, which enables the done button only when the edited map differs
 * from the baseline. Tapping done passes the adapter's map to the selection listener, if one is
 * set, and then goes back.
 */
package swipe.android.titanHst.fragments.polling;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.PollRecipientsAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;

/**
 * This class is used to select users to send a polling request to
 */
public class PollRecipientsFragment extends BaseFragment implements PollRecipientsAdapter.PollRecipientsListener {

    private PollRecipientsAdapter adapter;
    /**
     * Baseline for checkRecipientsEqual; it is held in a field rather than in the arguments bundle
     * and is never given to the adapter itself.
     */
    private HashMap<TitanOrgUnit, Set<TitanRole>> selectedRecipients;
    private Button doneButton;
    private PollRecipientsSelection selectionListener;

    /**
     * Returns a PollRecipientsFragment Object
     * @param selectedRecipients the selected users and roles to send the request
     * @return a new instance of a PollRecipientsFragment
     */
    public static PollRecipientsFragment newInstance(HashMap<TitanOrgUnit, Set<TitanRole>> selectedRecipients) {
        Bundle args = new Bundle();
        PollRecipientsFragment fragment = new PollRecipientsFragment();
        fragment.setArguments(args);
        fragment.selectedRecipients = selectedRecipients;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter works on a copy with its own role sets, so edits made through it cannot
        // reach the baseline; comparing against a shared map would always report no change.
        HashMap<TitanOrgUnit, Set<TitanRole>> clone = createClone(selectedRecipients);
        adapter = new PollRecipientsAdapter(getContext(), getCurrentUser(), this, clone);
        reloadOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poll_recipients, container, false);
        this.doneButton = (Button) view.findViewById(R.id.button_done);
        // Right after opening, the two maps match, so the button starts disabled.
        doneButton.setEnabled(!checkRecipientsEqual());
        this.doneButton.setOnClickListener((View buttonView) -> {
            if (this.selectionListener != null && this.adapter != null) {
                this.selectionListener.pollRecipientsSelected(this.adapter.getRecipients());
            }
            goBack();
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Set the layout manager before binding the adapter
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        this.adapter = null;
        this.selectionListener = null;
        super.onDestroy();
    }

    @Override
    public void recipientsChanged() {
        // If the adapter is null, checkRecipientsEqual returns false and the button is enabled.
        this.doneButton.setEnabled(!checkRecipientsEqual());
    }

    /**
     * Returns a clone of the manipulatable data structure selectedRecipients
     * @param map a hashMap of TitanOrgUnits and Set <TitanRole> Objects
     * @return returns a cloned instance of the map Object
     */
    public HashMap<TitanOrgUnit, Set<TitanRole>> createClone(HashMap<TitanOrgUnit, Set<TitanRole>> map) {
        HashMap<TitanOrgUnit, Set<TitanRole>> clone = new HashMap<>();
        for (TitanOrgUnit org : map.keySet()) {
            // Each value must be a HashSet: any other Set type throws ClassCastException, and a
            // null value fails at clone. Keys and the TitanRole objects themselves are shared with
            // the source map; only the set containers are new.
            HashSet<TitanRole> roles = (HashSet<TitanRole>) map.get(org);
            clone.put(org, (Set<TitanRole>) roles.clone());
        }
        return clone;
    }

    /**
     * Makes sure there have been no changes
     * @return returns true if there have been no changes
     */
    public boolean checkRecipientsEqual() {
        // Different unit counts, or no adapter, mean the selections differ, so the method falls
        // through to false.
        if (this.adapter != null && this.adapter.getRecipients().size() == this.selectedRecipients.size()) {
            // When the adapter reports no recipients and the baseline is empty, the two selections
            // count as equal without walking any entries.
            if (this.adapter.hasRecipients() || !selectedRecipients.isEmpty()) {
                Map<TitanOrgUnit, Set<TitanRole>> recipients = this.adapter.getRecipients();
                for (TitanOrgUnit unit : recipients.keySet()) {
                    Set<TitanRole> adapterRoles = selectedRecipients.get(unit);
                    Set<TitanRole> currentRoles = recipients.get(unit);
                    // Here adapterRoles is the baseline set and currentRoles the edited one.
                    // Example: baseline {A:{r1,r2}} against edited {A:{r1}} gives sizes 2 and 1,
                    // so the result is false. A unit present only in the edited map makes
                    // adapterRoles null.
                    if (adapterRoles == null || currentRoles == null || currentRoles.size() != adapterRoles.size()) {
                        return false;
                    }
                    // With equal sizes, finding every edited role in the baseline set proves that
                    // the two sets hold the same roles.
                    for (TitanRole role : currentRoles) {
                        if (!adapterRoles.contains(role)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the selectionListener
     * @param selectionListener an object that helps get the selected recipients
     */
    public void setSelectionListener(PollRecipientsSelection selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public int getTitleStringId() {
        return R.string.select_recipients;
    }

    /**
     * Callback through which the chosen map goes back to whoever opened this screen; it is set by
     * setSelectionListener.
     */
    public interface PollRecipientsSelection {
        void pollRecipientsSelected(Map<TitanOrgUnit, Set<TitanRole>> recipients);
    }
}
