/*
 * Collects the questionnaires of every member of the user groups, grouped by each group's core,
 * and hands the result to a list adapter. refreshGroupUserScreenings builds one list of unique
 * users per core and sends one request per user to that core's API. It gathers the parsed results
 * in a map keyed by user identifier. When every core has answered, or no request was needed,
 * finishedLoadingQuestionnaires stops the loading indicators and swaps the map into the adapter. A
 * refresh runs from onCreate, onResume, pull-to-refresh and questionnaire push notifications.
 * Clicking a questionnaire opens either the screening form or its results, depending on completion
 * status.
 */
package swipe.android.titanHst.fragments.questionnaire;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.GroupScreeningsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.UserGroupsApi;
import swipe.android.titanHst.data.UserGroupStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.TitanCore;
import swipe.android.titanHst.model.TitanIdentifier;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.questionnaire.TitanQuestionnaire;
import swipe.android.titanHst.model.usergroups.TitanUserGroup;
import swipe.android.titanHst.model.usergroups.TitanUserGroupMember;

/**
 * Loads the questionnaires of all members of the user groups and shows them in a list
 */
public class GroupScreeningsFragment extends BaseFragment implements GroupScreeningsAdapter.QuestionnairesAdapterListener, NotificationReceiverFragment {
    private static final String TAG = "GroupScreeningsFragment";

    private UserGroupStore groupStore;
    private GroupScreeningsAdapter screeningsAdapter;
    private boolean initialLoad = true;

    /**
     * Shared with the adapter at creation; each finished load replaces this field with a newly
     * built map.
     */
    private Map<TitanIdentifier, List<TitanQuestionnaire>> groupUsersQuestionnaires = new HashMap<>();

    public static GroupScreeningsFragment newInstance(UserGroupStore userGroupStore) {
        GroupScreeningsFragment fragment = new GroupScreeningsFragment();
        // onCreate overwrites this with the store from the hosting MainActivity, so the value
        // given here is replaced.
        fragment.groupStore = userGroupStore;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the fragment to be hosted by a MainActivity.
        groupStore = ((MainActivity) getActivity()).getDataStore().getUserGroupStore();

        screeningsAdapter = new GroupScreeningsAdapter(getActivity(), groupUsersQuestionnaires, this);
        // This first load can finish before any view exists, in which case its result is dropped
        // and the refresh in onResume fills the list.
        refreshGroupUserScreenings();
        showLoadingView();
        reloadOptionsMenu();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_swipe_refresh_recyclerview, container, false);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.refresh);
        // A pull-to-refresh reruns the full load across every core.
        swipeRefreshLayout.setOnRefreshListener(this::refreshGroupUserScreenings);
        if (!initialLoad){
            swipeRefreshLayout.setRefreshing(true);
        }
        if (screeningsAdapter != null) {
            recyclerView.setAdapter(screeningsAdapter);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        showLoadingView();
        refreshGroupUserScreenings();
    }

    /**
     * Loads the questionnaires of every group member from the member's core
     */
    private void refreshGroupUserScreenings() {
        showLoadingView();

        List<TitanUserGroup> groups = groupStore.getItems();
        Map<TitanCore, List<TitanIdentifier>> usersByCoreMap = new HashMap<>();
        HashMap<TitanIdentifier, List<TitanQuestionnaire>> questionnairesByUser = new HashMap<>();

        // Group the member users by core
        for (TitanUserGroup group : groups) {
            // Groups on the same core share one user list. A user in two such groups is listed
            // and requested once.
            TitanCore core = group.getOrgUnit().core;
            // Cores merge into one entry only when TitanCore's equals and hashCode treat them as
            // equal; otherwise each gets its own list.
            List<TitanIdentifier> users = usersByCoreMap.get(core);
            if (users == null) {
                users = new ArrayList<>();
            }

            for (TitanUserGroupMember m : group.getMembers()) {
                // TitanIdentifier has no equals, so a user already listed is found by id.
                boolean listed = false;
                for (TitanIdentifier user : users) {
                    // Linear scan of the list so far; members with ids a, b, a across two groups
                    // on one core give the list [a, b].
                    listed = listed || user.id.equals(m.getUser().id);
                }
                if (!listed) {
                    users.add(m.getUser());
                }
            }

            usersByCoreMap.put(core, users);
        }

        // Filled as each core finishes; the load is complete when its size equals the number of
        // cores in the map.
        final List<TitanCore> completedCores = new ArrayList<>();
        boolean anyRequestSent = false;

        // For each core, for each member id
        for (TitanCore core: usersByCoreMap.keySet()) {
            UserGroupsApi api = ApiCache.coreApi(core, UserGroupsApi.class);
            List<TitanIdentifier> usersInThisCore = usersByCoreMap.get(core);
            // A core whose groups have no members counts as finished at once, so it never blocks
            // completion.
            if (usersInThisCore == null || usersInThisCore.isEmpty()) {
                // There are no users in this core
                completedCores.add(core);
                continue;
            }
            ArrayList<TitanIdentifier> completedUsers = new ArrayList<>();
            anyRequestSent = true;
            for (TitanIdentifier identifier: usersInThisCore) {
                // Every response, failed or not, counts as completed for its user, so a failed
                // request still lets the load finish, without that user's questionnaires.
                api.getQuestionnairesForUser(identifier.id, true, (success, response) -> {

                    if (success) {
                        List<TitanQuestionnaire> existingQuestionnaires = questionnairesByUser.get(identifier);
                        if (existingQuestionnaires == null) {
                            existingQuestionnaires = new ArrayList<>();
                        }
                        List<TitanQuestionnaire> questionnairesForUserReported = parseQuestionnaires(response, core);
                        existingQuestionnaires.addAll(questionnairesForUserReported);
                        questionnairesByUser.put(identifier, existingQuestionnaires);
                    }

                    completedUsers.add(identifier);

                    // Check if we've finished all the users in this core
                    if (completedUsers.size() == usersInThisCore.size()) {
                        completedCores.add(core);
                    }

                    // Example: core A has two users and core B none. B is added in the loop, A
                    // after its second response, so the size reaches 2 and loading ends.
                    if (completedCores.size() == usersByCoreMap.keySet().size()) {
                        // finished everyone (or failed)
                        finishedLoadingQuestionnaires(questionnairesByUser);
                    }
                });
            }
        }

        // With no groups, or only memberless ones, no callback will ever fire, so the empty result
        // is delivered here to hide the loading view.
        if (!anyRequestSent) {
            finishedLoadingQuestionnaires(questionnairesByUser);
        }
    }

    private void finishedLoadingQuestionnaires(Map<TitanIdentifier, List<TitanQuestionnaire>> usersQuestionnaireMap) {
        hideLoadingView();

        // The loading view is hidden even when the view is gone, but the result is then discarded
        // and the adapter is left unchanged.
        if (getView() == null)
            return;

        final SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh);
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);

        groupUsersQuestionnaires = usersQuestionnaireMap;
        screeningsAdapter.updateQuestionnaires(usersQuestionnaireMap);
    }

    public List<TitanQuestionnaire> parseQuestionnaires(JSONObject json, TitanCore core){
        // A response without a "questionnaires" array yields an empty list rather than an error.
        JSONArray qArr = json.optJSONArray("questionnaires");
        List<TitanQuestionnaire> result = new ArrayList<>();
        if (qArr == null){
            return result;
        }
        for (int i = 0; i < qArr.length(); i++){
            try {
                // Each entry is parsed on its own: with three entries where the second throws, the
                // other two are still returned.
                JSONObject questionnaireJSON = qArr.getJSONObject(i);
                result.add(new TitanQuestionnaire(questionnaireJSON, getCurrentUser(), core));
            } catch (Exception e){
                System.out.println("Failed to parse questionnaire: " + e.getMessage());
            }
        }

        return result;
    }

    @Override
    public void clickedQuestionnaire(TitanIdentifier user, TitanQuestionnaire questionnaire) {
        // A null questionnaire is ignored.
        if (questionnaire == null) {
            return;
        }

        Log.d(TAG, "clickedQuestionnaire: " + user.name + "\t\t   " + questionnaire.getName());

        // Only PENDING questionnaires open the screening form; every other status opens the
        // results screen.
        if (questionnaire.getCompletionStatus() == TitanQuestionnaire.TitanQuestionnaireCompletionStatus.PENDING) {
            goToFragment(ScreeningFragment.newInstance(questionnaire, user));
        } else {
            goToFragment(ScreeningResultsFragment.newInstance(questionnaire, user, false));
        }
    }

    @Override
    public int getTitleStringId() {
        return R.string.group_screenings;
    }

    @Override
    public boolean shouldGoBack() {
        // Back navigation is refused while the loading view is visible.
        return !loadingViewVisible();
    }

    @Override
    public void receivedPushNotification(TitanPushNotification notification) {
        // Only COVID questionnaire notifications trigger a reload; other types are ignored.
        if (notification.type == TitanPushNotification.PushNotificationType.COVID_QUESTIONNAIRE) {
            refreshGroupUserScreenings();
        }
    }
}
