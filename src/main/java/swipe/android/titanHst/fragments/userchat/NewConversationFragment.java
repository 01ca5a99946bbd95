/*
 * Lets the user start a new chat conversation. An adapter collects the conversation name, the
 * selected users and, for TMED, a site, and this fragment reacts to the adapter's callbacks by
 * reloading the options menu. The Start item is enabled only when at least one user is selected,
 * the trimmed name is non-empty and no create request is running. Medical providers see two tabs
 * that switch the context between STANDARD and TMED, and that context goes to both the adapter and
 * the create call. A successful response is parsed into a UserChatConversation and handed to the
 * listener given to newInstance; a failure clears the in-flight flag and shows an error.
 */
package swipe.android.titanHst.fragments.userchat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.userchat.NewConversationAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.hardware.NewConversationSelectOrgUnitFragment;
import swipe.android.titanHst.model.userchat.ChatSearchUser;
import swipe.android.titanHst.model.userchat.UserChatConversation;
import swipe.android.titanHst.model.userchat.UserChatConversationContext;
import swipe.android.titanHst.views.DoubleTabView;

public class NewConversationFragment extends BaseFragment
        implements NewConversationAdapter.NewConversationAdapterListener,
        AddChatUsersFragment.AddChatUsersListener,
        DoubleTabView.DoubleTabListener {
    private NewConversationAdapter adapter;
    private StartConversationListener listener;
    private DoubleTabView tabView;

    /**
     * Set when Start is pressed and reset only when the request fails. While it is true,
     * shouldStartMenuItemBeEnabled returns false, so a second tap cannot send a duplicate request.
     */
    private boolean conversationIsBeingCreated = false;
    /**
     * Defaults to STANDARD. It lives on the fragment rather than the view, so onCreateView
     * reselects the matching tab when the view is rebuilt.
     */
    private UserChatConversationContext currentTabType = UserChatConversationContext.STANDARD;

    public NewConversationFragment() {
    }

    /**
     * The listener is stored on the instance, not in arguments. A fragment made with the no-arg
     * constructor has a null listener, and createConversationSuccess then returns without
     * reporting.
     */
    public static NewConversationFragment newInstance(StartConversationListener mListener) {
        NewConversationFragment fragment = new NewConversationFragment();
        fragment.listener = mListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created in onCreate rather than onCreateView, so the name, users and site
        // it holds outlive a rebuilt view.
        adapter = new NewConversationAdapter(getContext(), getCurrentUser(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_conversation_fragment, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        tabView = rootView.findViewById(R.id.conversation_type_tabs);
        tabView.setTabTitles(getResources().getString(R.string.standard).toUpperCase(), getResources().getString(R.string.tmed).toUpperCase());
        tabView.setTabListener(this);

        // Only medical providers can choose TMED. For anyone else the tabs stay hidden and
        // currentTabType keeps its STANDARD default.
        if (getCurrentUser().isMedicalProvider) {
            tabView.setVisibility(View.VISIBLE);

            if (currentTabType == UserChatConversationContext.STANDARD) {
                tabView.selectFirstTab();
            } else {
                tabView.selectSecondTab();
            }
        } else {
            tabView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Nulling these lets late callbacks see the fragment is gone. The Start handler and
        // shouldStartMenuItemBeEnabled check the adapter, and createConversationSuccess checks the
        // listener.
        adapter = null;
        listener = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        closeKeyboard();
        showLoadingView();
        if (item.getItemId() == R.id.start_item && adapter != null) {
            // The flag is set and the menu reloaded before the request is sent, so Start is
            // already disabled while the call is in flight.
            conversationIsBeingCreated = true;
            reloadOptionsMenu();
            ApiCache.userChatApi().createChatConversation(adapter.getNameInput(), adapter.getSelectedUsers(), currentTabType, adapter.getSelectedTmedOrgunit(), (isSuccess, response) -> {
                // A success flag with a null response is handled as a failure: the loading view is
                // hidden, the flag is cleared and the error is shown.
                if (isSuccess && response != null) {
                    createConversationSuccess(response);
                } else {
                    hideLoadingView();
                    conversationIsBeingCreated = false;
                    showError(R.string.create_conversation_error);
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void selectedFirstTab() {
        currentTabType = UserChatConversationContext.STANDARD;
        adapter.setConversationContext(currentTabType);
    }

    @Override
    public void selectedSecondTab() {
        currentTabType = UserChatConversationContext.TMED;
        adapter.setConversationContext(currentTabType);
    }

    /**
     * If the response cannot be parsed into a conversation, the listener is still called, with
     * null.
     */
    private void createConversationSuccess(JSONObject conversationResponse) {
        hideLoadingView();
        if (listener == null) {
            return;
        }
        try {
            UserChatConversation newConversation = new UserChatConversation(conversationResponse);
            listener.conversationStarted(newConversation);
        } catch (Exception e) {
            listener.conversationStarted(null);
        }
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.start_menu, menu);

        // the start menu button should only be enabled if the user has actually selected users AND there is text in the chat name
        menu.findItem(R.id.start_item).setEnabled(shouldStartMenuItemBeEnabled());
    }

    /**
     * Worked example: one selected user and the name "  " trims to length 0, so Start stays
     * disabled. The name "Ward" with no users gives size 0 and also disables it.
     */
    private boolean shouldStartMenuItemBeEnabled() {
        boolean enabled = false;
        if (adapter != null && adapter.getSelectedUsers() != null && !conversationIsBeingCreated) {
            String conversationName = adapter.getNameInput();
            if (adapter.getSelectedUsers().size() > 0 && conversationName.trim().length() > 0) {
                enabled = true;
            }
        }
        return enabled;
    }

    @Override
    public void conversationNameChanged(String conversationName) {
        reloadOptionsMenu();
    }

    @Override
    public void addUsersButtonSelected() {
        AddChatUsersFragment fragment = null;
        // In STANDARD the user picker is opened with no site restriction. In TMED the selected org
        // unit is passed along, so only that site's users are offered.
        if (currentTabType == UserChatConversationContext.STANDARD) {
            fragment = new AddChatUsersFragment();
            fragment.setListener(this);
        } else {
            // for a tMed conversation, we only show TMed users for the selected site, so you must pick a site before you add users.
            if (adapter.getSelectedTmedOrgunit() != null) {
                fragment = AddChatUsersFragment.newInstance(adapter.getSelectedTmedOrgunit(), this);
            }
        }
        // In TMED with no site chosen, fragment stays null and the tap does nothing.
        if (fragment != null) {
            goToFragment(fragment);
        }
    }

    @Override
    public void removeUserSelected(ChatSearchUser user) {
        reloadOptionsMenu();
    }

    @Override
    public void assignSiteSelected() {
        // The site picker lists only org units where the current user has medical-provider
        // permissions. A null choice leaves the adapter's current site unchanged.
        goToFragment(NewConversationSelectOrgUnitFragment.newInstance(getCurrentUser().orgUnitsWithMedicalProviderPermissions(), orgUnit -> {
            if (orgUnit != null) {
                // if the user has selected an orgunit, pass it to the adapter
                adapter.setOrgUnit(orgUnit);
            }
        }));
    }

    @Override
    public void addChatUsers(List<ChatSearchUser> users) {
        // The picked users are appended to the adapter's list, then goBack returns from the picker
        // to this screen.
        adapter.addUsersToList(users);
        goBack();
    }

    @Override
    public int getTitleStringId() {
        return R.string.new_conversation;
    }

    /***
     * INTERFACES
     ***/
    public interface StartConversationListener {
        /**
         * Receives the created conversation, or null if the server response could not be turned
         * into one.
         */
        void conversationStarted(UserChatConversation newConversation);
    }
}
