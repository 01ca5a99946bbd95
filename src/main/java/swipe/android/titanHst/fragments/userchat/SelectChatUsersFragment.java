/*
 * Shows a searchable list of chat users for one role and lets the user pick some, then report them
 * through a Done menu item. newInstance supplies the role, the candidate users and a listener, and
 * onCreate passes the first two to SelectChatUsersAdapter. Search text changes are forwarded to
 * the adapter's filter. Selection changes reload the menu, so Done is enabled only while something
 * is selected. Leaving with a non-empty selection is intercepted by shouldGoBack, which shows a
 * confirmation alert instead of navigating.
 */
package swipe.android.titanHst.fragments.userchat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.userchat.SelectChatUsersAdapter;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.userchat.ChatSearchUser;
import swipe.android.titanHst.views.AlertView;

public class SelectChatUsersFragment extends BaseFragment implements
        SearchView.OnQueryTextListener,
        SelectChatUsersAdapter.SelectChatUsersListener
{
    private TitanRole role;
    private List<ChatSearchUser> users = new ArrayList<>();
    SelectChatUsersAdapter adapter;
    RecyclerView recyclerView;
    private SelectChatUsersListener listener;

    /**
     * Prevents a second alert from stacking on the first. Either alert action resets it.
     */
    private boolean goBackConfirmationIsDisplayed = false;

    public SelectChatUsersFragment() {
    }

    /**
     * Fields are assigned directly and the users list is passed to the adapter as given, so
     * newInstance must run before onCreate builds the adapter.
     */
    public static SelectChatUsersFragment newInstance(TitanRole role, List<ChatSearchUser> users, SelectChatUsersListener listener) {
        SelectChatUsersFragment fragment = new SelectChatUsersFragment();
        fragment.role = role;
        fragment.users = users;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new SelectChatUsersAdapter(getContext(), role, users, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_and_list_users, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        SearchView searchView = rootView.findViewById(R.id.searchView);
        // The maximum width lets the field span the layout and non-iconified mode shows it
        // expanded. clearFocus leaves it unfocused when the screen opens.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getStringResource(R.string.search_within_group) + "...");
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        return rootView;
    }

    @Override
    public void onDestroy() {
        adapter = null;
        listener = null;

        super.onDestroy();
    }

    @Override
    public boolean shouldGoBack() {
        // Returning false cancels this navigation. The alert's "Go Back" action later calls goBack
        // itself.
        if (adapter != null && adapter.getSelectedUsers().size() != 0) {
            showGoBackConfirmation();
            return false;
        } else {
            return true;
        }
    }

    private void showGoBackConfirmation() {
        // The alert needs an activity, so with none attached nothing is shown and the flag stays
        // false.
        if (getActivity() != null && !goBackConfirmationIsDisplayed) {
            // The red action leaves the screen and drops the selection. The OK action only closes
            // the alert and keeps the user here.
            AlertView.AlertViewAction action = new AlertView.AlertViewAction("Go Back", () -> {
                goBackConfirmationIsDisplayed = false;
                goBack();
            }, AlertView.AlertViewActionColor.RED);
            AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(getString(R.string.ok), () -> {
                goBackConfirmationIsDisplayed = false;
            });
            new AlertView(getActivity(), AlertView.AlertViewType.INFO, "Hold on!", "You have selected users to add to your chat conversation. Press the 'Done' button in the top right to save your selection or go back if you don't want to add these additional users.", action, okAction).show();

            goBackConfirmationIsDisplayed = true;
        }
    }

    private String getStringResource(int id) {
        return getContext().getResources().getString(id);
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Before onCreate or after onDestroy there is no adapter, so no menu is inflated.
        if (adapter == null) {
            return;
        }

        inflater.inflate(R.menu.done_menu, menu);
        menu.findItem(R.id.done_item).setEnabled(!adapter.getSelectedUsers().isEmpty());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done_item) {
            // Done only hands the selection to the listener. Any navigation away is left to that
            // listener.
            listener.addUsersSelected(adapter.getSelectedUsers());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Submitting does no extra work, because filtering already happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query restores the full list through resetFilter rather than filtering on empty
        // text.
        if (newText.isEmpty()) {
            adapter.resetFilter();
        } else {
            adapter.filterUsersWithText(newText);
        }

        return true;
    }

    @Override
    public void selectedUsersChanged() {
        reloadOptionsMenu();
    }

    @Override
    public int getTitleStringId() {
        return R.string.add_users;
    }

    /***
     * INTERFACES
     ***/
    public interface SelectChatUsersListener {
        void addUsersSelected(List<ChatSearchUser> users);
    }
}
