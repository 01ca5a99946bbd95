/*
 * Shows an alert's current invitees in a full-screen dialog, lets the user search for more people
 * to invite, and sends the membership changes to the server when Done is tapped. Two adapters
 * share one RecyclerView: the current-invitee adapter holds the list being edited, and the search
 * adapter shows results and reports taps back through userSelected, which moves the tapped user
 * into the edited list. getInviteeList fills the edited list and a snapshot of who was already
 * invited. doneSelected chains the removal calls, then the add calls, and finally passes one
 * success flag to the listener before dismissing.
 */
package swipe.android.titanHst.fragments.alerts;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.AlertInviteeListAdapter;
import swipe.android.titanHst.api.AlertsApi;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.alerts.TitanAlertAddedUser;
import swipe.android.titanHst.model.user.TitanUser;

public class AlertInviteesListFragment extends DialogFragment
        implements SearchView.OnQueryTextListener, AlertInviteeListAdapter.AlertInviteeListAdapterListener {

    public static final String TAG = AlertInviteesListFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private FrameLayout loadingView;
    private TitanAlert alert;
    /**
     * Id of the newest search. A search callback applies its results only while this still equals
     * the id it was started with, so slower replies to older queries are dropped.
     */
    private String currentSearchId;
    private TitanUser appUser;

    private AlertInviteeListAdapter alertInviteeListAdapter;
    private AlertInviteeListAdapter searchedInviteesListAdapter;

    /**
     * Snapshot of the invitees loaded from the server, held in its own list separate from the one
     * handed to the adapter. inviteAddedUsers skips anyone it contains.
     */
    private ArrayList<TitanAlertAddedUser> originalUsersList = new ArrayList<>();

    /**
     * Called once the requests started from Done have all answered; true is reported only when
     * every request sent succeeded.
     */
    public interface AlertInviteesListListener {

        void updatesCompleted(boolean success);
    }

    private AlertInviteesListListener listener;

    /**
     * The values are kept in fields, not in the arguments bundle. onCreate dereferences alert at
     * once, so alert must not be null.
     */
    public static AlertInviteesListFragment newInstance(TitanUser appUser, TitanAlert alert, AlertInviteesListListener listener) {

        final AlertInviteesListFragment fragment = new AlertInviteesListFragment();
        fragment.listener = listener;
        fragment.appUser = appUser;
        fragment.alert = alert;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Both adapters are scoped to the alert's org unit id. Only the search adapter gets this
        // fragment as its listener, so only taps on search results reach userSelected.
        alertInviteeListAdapter = new AlertInviteeListAdapter(getContext(), alert.getOrgUnit().id, AlertInviteeListAdapter.AlertInviteeListType.CURRENT, null);
        searchedInviteesListAdapter = new AlertInviteeListAdapter(getContext(), alert.getOrgUnit().id, AlertInviteeListAdapter.AlertInviteeListType.SEARCHED, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_alert_added_users_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The edited list is shown first and stays empty until getInviteeList's reply fills it.
        recyclerView.setAdapter(alertInviteeListAdapter);

        getInviteeList();

        SearchView searchView = (SearchView)v.findViewById(R.id.searchView);

        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        // The field stays expanded but does not keep focus when the dialog opens.
        searchView.clearFocus();

        TextView doneButton = (TextView) v.findViewById(R.id.done_button);
        doneButton.setOnClickListener((View view) -> {
            doneSelected();
        });

        TextView cancelButton = (TextView) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((View view) -> {
            dismiss();
        });

        loadingView = (FrameLayout) v.findViewById(R.id.loading_view);

        getDialog().setTitle(getContext().getResources().getString(R.string.add_or_remove_users));

        return v;
    }

    @Override
    public void onResume() {

        super.onResume();

        // make the dialog fill the screen
        if (getDialog() != null && getDialog().getWindow() != null) {
            android.view.ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        }
    }

    @Override
    public void onDestroy() {

        // Cleared so later callbacks find null; findUsersWithinText and userSelected check for it
        // before swapping adapters.
        recyclerView = null;
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {

        // Submitting adds nothing because every text change already runs a search; returning false
        // leaves the default handling to SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {

        // The edited list is set first, and findUsersWithinText swaps to the search list when the
        // text is not empty.
        recyclerView.setAdapter(alertInviteeListAdapter);
        findUsersWithinText(s);

        return false;
    }

    /**
     *
     * If the userSearch text is empty then we set the adapter back to alertInviteeListAdapter.
     * If not empty, we load up searchedInviteesListAdapter.
     *
     *
     * @param userSearch the text to search for
     *
     */
    private void findUsersWithinText(String userSearch) {

        if (StringUtils.isEmpty(userSearch)) {

            if (recyclerView != null) {
                recyclerView.setAdapter(alertInviteeListAdapter);
            }

            // Resetting the id means no search still in flight matches it, so its late results are
            // discarded.
            currentSearchId = "";
            return;
        }

        if (recyclerView != null) {
            recyclerView.setAdapter(searchedInviteesListAdapter);
        }

        Log.d(TAG, "findUsersWithinText: " + userSearch);

        // Each query gets a fresh random id. Typing "ab" and then "abc" starts two requests, and
        // only the "abc" reply, whose id is still current, fills the list.
        final String searchId = UUID.randomUUID().toString();
        currentSearchId = searchId;

        AlertsApi api = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);
        api.searchInvitableAlertUsers(alert, userSearch, (success, returnData) -> {

            if (success && returnData != null && currentSearchId.equals(searchId)) {

                JSONArray usersJson = returnData.optJSONArray("users");

                // A reply without a users array leaves the previous results on screen.
                if (usersJson == null) {
                    return;
                }

                ArrayList<TitanAlertAddedUser> usersList = new ArrayList<>();

                for (int i = 0; i < usersJson.length(); i++) {
                    // Entries that fail to parse are skipped, so one bad entry does not drop the
                    // rest.
                    try {
                        JSONObject userJson = usersJson.getJSONObject(i);
                        usersList.add(new TitanAlertAddedUser(userJson, appUser));
                    } catch (Exception e) {}
                }

                Log.d(TAG, "searched users: " + usersList.size());

                // Sorted by first name ignoring case, so "bob" comes before "Carl".
                Collections.sort(usersList, (TitanAlertAddedUser t1, TitanAlertAddedUser t2) ->
                        t1.firstName.toLowerCase().compareTo(t2.firstName.toLowerCase()));


                searchedInviteesListAdapter.updateUserList(usersList);

            } else {
                Log.d(TAG, "findUsersWithinText: " + success + ", " + returnData + ", " + currentSearchId + "=" + searchId);
            }
        });
    }

    private void getInviteeList() {

        AlertsApi api = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);
        api.getAlertInvitees(alert, (success, returnData) -> {

            if (success && returnData != null) {

                ArrayList<TitanAlertAddedUser> usersList = new ArrayList<>();

                // Here the reply is itself the JSON array of invitees, not an object wrapping one.
                for (int i = 0; i < returnData.length(); i++) {
                    try {
                        JSONObject userJson = returnData.getJSONObject(i);
                        usersList.add(new TitanAlertAddedUser(userJson, appUser));
                    } catch (Exception e) {}
                }

                Collections.sort(usersList, (TitanAlertAddedUser t1, TitanAlertAddedUser t2) ->
                    t1.firstName.toLowerCase().compareTo(t2.firstName.toLowerCase()));

                originalUsersList = new ArrayList<>(usersList);
                alertInviteeListAdapter.updateUserList(usersList);
            }
        });
    }

    /**
     * Removes the deselected invitees, then adds the new ones; the calls are asynchronous.
     *
     */
    private void doneSelected() {

        // Both sets come from the edited-list adapter, which tracks the changes made in this
        // dialog.
        Set<TitanAlertAddedUser> usersRemoved = alertInviteeListAdapter.getRemovedUsers();
        Set<TitanAlertAddedUser> usersAdded = alertInviteeListAdapter.getAddedUsers();

        AlertsApi api = ApiCache.coreApi(alert.getOrgUnit().core, AlertsApi.class);

        // Additions wait until every removal callback has returned. The result passed on is true
        // only if every removal succeeded.
        if (usersRemoved != null && usersRemoved.size() != 0) {

            ArrayList<Object> removedList = new ArrayList<>();
            // One-element arrays let the callbacks, which may capture only effectively final
            // locals, record a failure. Whichever reply brings the count up to the set size starts
            // the additions; with three removals, the third reply to arrive does this, whatever
            // order they come in.
            final boolean[] allRemoved = {true};

            for (TitanAlertAddedUser user : usersRemoved) {

                api.removeAlertInvitee(alert, user, (removedSuccess, returnData) -> {

                    removedList.add(user);
                    if (!removedSuccess) {
                        allRemoved[0] = false;
                    }

                    if (removedList.size() == usersRemoved.size()) {

                        inviteAddedUsers(usersAdded, api, allRemoved[0]);
                    }
                });
            }

        } else {
            inviteAddedUsers(usersAdded, api, false);
        }
    }

    /**
     * Sends an add request for each selected user not in originalUsersList (matched with contains,
     * so it depends on TitanAlertAddedUser equality). With nothing to send it reports
     * removeSuccess. Otherwise it reports true only if every add succeeded and any removals did.
     */
    private void inviteAddedUsers(Set<TitanAlertAddedUser> usersAdded, AlertsApi api, boolean removeSuccess) {

        if (usersAdded == null || usersAdded.size() == 0) {

            notifyListenerAndDismiss(removeSuccess);
            return;
        }

        // Users already in the snapshot are left out, so an existing invitee who is still selected
        // causes no request.
        ArrayList<TitanAlertAddedUser> usersToAdd = new ArrayList<>();

        for (TitanAlertAddedUser user : usersAdded) {
            if (!originalUsersList.contains(user)) {
                usersToAdd.add(user);
            }
        }

        if (usersToAdd.size() == 0) {

            notifyListenerAndDismiss(removeSuccess);
            return;
        }

        ArrayList<Object> addedList = new ArrayList<>();
        Set<TitanAlertAddedUser> usersRemoved = alertInviteeListAdapter.getRemovedUsers();
        // The removal set is read again because "no removals" and "a removal failed" both arrive
        // as removeSuccess false. Only a real failed removal makes the final result false when
        // every add succeeds.
        final boolean[] allSucceeded = {removeSuccess || usersRemoved == null || usersRemoved.size() == 0};

        for (TitanAlertAddedUser user : usersToAdd) {

            api.addAlertInvitee(alert, user, (addedSuccess, returnData) -> {

                addedList.add(user);
                if (!addedSuccess) {
                    allSucceeded[0] = false;
                }
                // The last reply to arrive reports the combined result, so the listener is told
                // once and dismiss runs once.
                if (addedList.size() == usersToAdd.size()) {

                    notifyListenerAndDismiss(allSucceeded[0]);
                }
            });
        }
    }

    private void notifyListenerAndDismiss(boolean success) {

        // The listener is optional; the dialog dismisses either way.
        if (listener != null) {
            listener.updatesCompleted(success);
        }

        dismiss();
    }

    /**
     * {@link AlertInviteeListAdapter.AlertInviteeListAdapterListener}
     *
     * @param user
     */
    @Override
    public void userSelected(TitanAlertAddedUser user) {

        // Returns early once the view is gone or the list was cleared in onDestroy.
        if (recyclerView == null || alertInviteeListAdapter == null || getView() == null) {
            return;
        }

        SearchView searchView = (SearchView) getView().findViewById(R.id.searchView);

        if (searchView != null) {
            // Clearing the query ends the search before the edited list is shown again.
            searchView.setQuery("", false);
            searchView.clearFocus();
        }

        Log.d(TAG, "userSelected: " + user.firstName);
        // The chosen user joins the edited list, which is then put back on screen.
        alertInviteeListAdapter.addUser(user);
        recyclerView.setAdapter(alertInviteeListAdapter);
    }
}
