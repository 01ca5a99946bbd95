/*
 * Lets the user pick chat participants, either by browsing roles or by typing a name into a search
 * box, and hands the chosen users to an AddChatUsersListener. onCreate picks the starting adapter
 * from allowSelectByRole. onQueryTextChange then switches between the role list and the
 * name-search list, starting a server search on each change. Choosing a role fetches that role's
 * users and opens SelectChatUsersFragment, whose callback returns here through addUsersSelected.
 * Choosing one search result calls the listener directly. The listener must be set through
 * newInstance or setListener before any selection, because both selection paths call it without a
 * null check.
 */
package swipe.android.titanHst.fragments.userchat;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.userchat.SearchChatUserAdapter;
import swipe.android.titanHst.adapters.userchat.SelectChatRoleAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.UserChatAPI;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.userchat.ChatSearchUser;
import swipe.android.titanHst.views.AlertView;

public class AddChatUsersFragment extends BaseFragment implements SearchView.OnQueryTextListener, SelectChatRoleAdapter.AddChatUsersSelectRoleAdapterListener, SearchChatUserAdapter.AddChatUsersByNameAdapterListener, SelectChatUsersFragment.SelectChatUsersListener {

    private RecyclerView recyclerView;
    private SelectChatRoleAdapter roleAdapter;
    private SearchChatUserAdapter userAdapter;
    private UserChatAPI userChatApi = ApiCache.userChatApi();
    private AddChatUsersListener listener;
    /**
     * Read in onCreate and in onQueryTextChange, so it must be set before onCreate runs; the
     * factories do this, and the default is true.
     */
    public boolean allowSelectByRole = true;
    /**
     * Token of the most recent name search; a response whose token differs from this value is
     * dropped.
     */
    private String currentSearchId;
    /**
     * May be null; when set, it narrows name searches and is passed to the role adapter.
     */
    private TitanOrgUnit selectedOrgUnit;

    public static AddChatUsersFragment newInstance(AddChatUsersListener listener, TitanOrgUnit selectedOrgUnit, boolean allowSelectByRole) {
        AddChatUsersFragment f = new AddChatUsersFragment();
        f.listener = listener;
        f.allowSelectByRole = allowSelectByRole;
        f.selectedOrgUnit = selectedOrgUnit;
        return f;
    }

    /**
     * Leaves allowSelectByRole at its default of true.
     */
    public static AddChatUsersFragment newInstance(TitanOrgUnit selectedOrgUnit, AddChatUsersListener listener) {
        AddChatUsersFragment f = new AddChatUsersFragment();
        f.listener = listener;
        f.selectedOrgUnit = selectedOrgUnit;
        return f;
    }

    public interface AddChatUsersListener {
        void addChatUsers(List<ChatSearchUser> users);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //If filter by role is allowed then we show the role selection by default
        if (allowSelectByRole) {
            // Only one of the two adapters is built here and the other stays null; userAdapter is
            // created later in onQueryTextChange once the user types.
            this.roleAdapter = new SelectChatRoleAdapter(getContext(), getCurrentUser(), selectedOrgUnit, this);
        } else {
            //Otherwise we'll just reveal all the users by default
            this.userAdapter = new SearchChatUserAdapter(getContext(), this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_and_list_users, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // onCreate has already run, so exactly one of these adapters is non-null at this point.
        if (roleAdapter != null) {
            setRecyclerViewAdapter(roleAdapter);
        } else if (userAdapter != null) {
            setRecyclerViewAdapter(userAdapter);
        }

        //Search view
        SearchView searchView = (SearchView) v.findViewById(R.id.searchView);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getStringResource(R.string.search_all_users));
        searchView.setOnQueryTextListener(this);
        // Leaves the search field expanded but without focus.
        searchView.clearFocus();
        return v;
    }

    @Override
    public void onDestroy() {
        // Once recyclerView is cleared, setRecyclerViewAdapter becomes a no-op for any late
        // callbacks.
        listener = null;
        recyclerView = null;
        super.onDestroy();
    }

    private void setRecyclerViewAdapter(RecyclerView.Adapter<?> adapter) {
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
    }

    private String getStringResource(int stringId) {
        return getContext().getResources().getString(stringId);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // For example, if the user types "ann" and then deletes back to "", the role list returns
        // with no search. When roles are not allowed, an empty string still runs a search.
        if (s.length() == 0 && this.allowSelectByRole) {
            //We show the role adapter if no query string was provided and role-based selection is allowed
            setRecyclerViewAdapter(this.roleAdapter);
        } else {
            //We show the searchable user adapter if query string was provided or if only searching by user name is allowed
            if (this.userAdapter == null) {
                // Needed because role mode skips creating this adapter in onCreate.
                this.userAdapter = new SearchChatUserAdapter(getContext(), this);
            }
            setRecyclerViewAdapter(this.userAdapter);

            this.findUsersWithinText(s);
        }
        return false;
    }

    private void findUsersWithinText(String query) {
        // A new id is made for every text change, so only the newest request can update the list.
        final String searchId = UUID.randomUUID().toString();
        this.currentSearchId = searchId;
        //Get users
        String searchQuery = query;
        if (selectedOrgUnit != null) {
            // With query "ann" and an org unit whose id is 7, the string sent is "ann&orgUnit=7".
            searchQuery += "&orgUnit=" + selectedOrgUnit.id;
        }
        this.userChatApi.searchChatUsers(searchQuery, (success, result) -> {
            if (success && result != null) {
                ArrayList<ChatSearchUser> users = new ArrayList<>();
                JSONArray jsonUsers = result.optJSONArray("users");

                //If another search id was set as the current then this is a stale request
                if (!searchId.equals(this.currentSearchId) || jsonUsers == null){
                    return;
                }

                // Entries that fail to parse are skipped without notice, and the rest are still
                // shown.
                for (int i = 0; i < jsonUsers.length(); i++) {
                    try {
                        JSONObject jsonUser = jsonUsers.getJSONObject(i);
                        ChatSearchUser searchUser = new ChatSearchUser(jsonUser);
                        users.add(searchUser);
                    } catch (Exception e) {

                    }
                }
                // userAdapter is non-null here because onQueryTextChange creates it before calling
                // this method.
                this.userAdapter.updateUserList(users);
            }
        });
    }

    @Override
    public void addUserSelected(ChatSearchUser user) {
        // Wraps the single pick in a one-item list so the listener needs only one signature.
        ArrayList<ChatSearchUser> selectedUsers = new ArrayList<>();
        selectedUsers.add(user);
        this.listener.addChatUsers(selectedUsers);
    }

    @Override
    public void addUsersSelected(List<ChatSearchUser> users) {
        // Pops SelectChatUsersFragment off the stack before the users are passed on.
        goBack();
        this.listener.addChatUsers(users);
    }

    @Override
    public void roleSelected(TitanOrgUnit orgUnit, TitanRole role) {
        findUsersWithinRole(orgUnit, role);
    }

    private void findUsersWithinRole(TitanOrgUnit orgUnit, final TitanRole role) {
        // Every branch of the callback hides this loading view again.
        showLoadingView();
        // Role searches carry no stale-request token, so each response that succeeds can navigate.
        this.userChatApi.searchChatUsers(role, orgUnit, (success, result) -> {
            if (success && result != null) {
                List<ChatSearchUser> users = new ArrayList<>();
                JSONArray jsonUsers = result.optJSONArray("users");

                if (jsonUsers == null) {
                    hideLoadingView();
                    return;
                }

                for (int i = 0; i < jsonUsers.length(); i++) {
                    try {
                        JSONObject jsonUser = jsonUsers.getJSONObject(i);
                        ChatSearchUser searchUser = new ChatSearchUser(jsonUser);
                        users.add(searchUser);
                    } catch (Exception e) {

                    }
                }

                goToAddWithinRoleFragment(users, role);

                hideLoadingView();
            } else {
                hideLoadingView();
            }
        });
    }

    private void goToAddWithinRoleFragment(List<ChatSearchUser> users, TitanRole role) {
        // An empty role shows an error dialog instead of opening an empty selection screen.
        if (users.size() == 0) {
            showNoUsersInRoleDialog(role);
            return;
        }
        // Passes this fragment as the SelectChatUsersListener, so the final choice comes back
        // through addUsersSelected.
        SelectChatUsersFragment addWithRoleFragment = SelectChatUsersFragment.newInstance(role, users, this);
        goToFragment(addWithRoleFragment);
    }

    private void showNoUsersInRoleDialog(TitanRole role) {
        // The callback can arrive after the fragment has detached, when there is no activity to
        // show a dialog.
        if (getActivity() == null) {
            return;
        }

        Resources r = getActivity().getResources();

        String title = r.getString(R.string.error);
        // The message is the resource text followed by a space and the role name.
        String msg = r.getString(R.string.there_are_currently_no_users_in_role) + " " + role.name;
        AlertView.AlertViewAction action
                = new AlertView.AlertViewAction(r.getString(R.string.ok), null);

        new AlertView(getActivity(), AlertView.AlertViewType.ERROR, title, msg, action).show();
    }

    @Override
    public int getTitleStringId() {
        return R.string.add_users;
    }

    public void setListener(AddChatUsersListener listener){
        this.listener = listener;
    }

}
