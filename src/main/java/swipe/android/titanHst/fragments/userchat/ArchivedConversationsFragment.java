/*
 * Shows the user's archived chat conversations and lets them filter the list, open a conversation
 * in a chat view, or unarchive it. onCreateView starts an asynchronous load that fills
 * archivedConversations and pushes it to the adapter. Unarchiving runs through a confirmation
 * dialog and then an API call. After the call succeeds, the conversation is removed locally, the
 * adapter is refreshed, and ArchivedConversationsListener is notified. One chat fragment and one
 * message store per conversation are cached and reused across openings. The public
 * conversationUnarchived and conversationUpdated methods let outside code keep this list in step
 * with changes made elsewhere.
 */
package swipe.android.titanHst.fragments.userchat;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.TitanApplication;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.adapters.userchat.ArchivedConversationsListAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.UserChatAPI;
import swipe.android.titanHst.data.UserChatMessageStore;
import swipe.android.titanHst.data.UserChatSession;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.userchat.UserChatConversation;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;

public class ArchivedConversationsFragment extends BaseFragment implements NotificationReceiverFragment, ArchivedConversationsListAdapter.ConversationsListAdapterListener, ChatParticipantsFragment.ParticipationListener, SearchView.OnQueryTextListener {

    private ArchivedConversationsListAdapter adapter;
    private ConversationsChatFragment chatFragment = null;
    private UserChatAPI userChatApi = ApiCache.userChatApi();
    /**
     * Must be set by the caller; while it is null, goToChat returns without opening anything.
     */
    public UserChatSession userChatSession = null;
    /**
     * Optional; only unarchiveConversation uses it, and it checks for null first.
     */
    public ArchivedConversationsListener listener = null;

    /**
     * Kept so that showRemovedConfirmation can avoid stacking a second alert on top of one already
     * showing.
     */
    private AlertView removedFromConversationAlertView;

    private List<UserChatConversation> archivedConversations = new ArrayList<UserChatConversation>();
    /**
     * A store is created the first time a conversation is opened and reused on later openings.
     * Lookup depends on UserChatConversation's equals and hashCode.
     */
    private Map<UserChatConversation, UserChatMessageStore> messageStores = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reloadOptionsMenu();

        this.adapter = new ArchivedConversationsListAdapter(getContext(), this.getCurrentUser(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_conversations, container, false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), androidx.recyclerview.widget.DividerItemDecoration.VERTICAL));

        // The load runs asynchronously, and its callback is what hides the loading view shown
        // next.
        this.loadArchivedConversations();

        showLoadingView();

        //Search filter view
        SearchView searchView = (SearchView) v.findViewById(R.id.searchView);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.filter_chat_groups));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        // The adapter starts empty and receives data later through
        // updateConversationsListMessages.
        recyclerView.setAdapter(this.adapter);

        return v;
    }

    private void loadArchivedConversations(){
        String url = TitanUtils.getChatUrl(getContext());

        userChatApi.getArchivedConversations(url, (success, response) -> {
            // On failure the existing list is left untouched and only an error is shown.
            if(!success) {
                hideLoadingView();
                showError("Unable to load archived conversations. Please try again later.");
                return;
            }

            ArrayList<UserChatConversation> conversations = new ArrayList<>();
            try {
                // getJSONArray throws if the key is missing. The outer catch then resets the list
                // to empty without refreshing the adapter, and the loading view is still hidden.
                JSONArray jsonConversations = response.getJSONArray("conversations");
                for (int i = 0; i < jsonConversations.length(); i++) {
                    // Per-entry try block: a malformed conversation is logged and skipped while
                    // the others still load.
                    try {
                        JSONObject jsonConversation = jsonConversations.getJSONObject(i);
                        UserChatConversation conversation = new UserChatConversation(jsonConversation);
                        conversations.add(conversation);
                    } catch (Exception e) {
                        TitanApplication.log("Failed to parse chat conversation: " + e.getMessage());
                    }
                }
                this.archivedConversations = conversations;

                if(this.adapter != null){
                    this.adapter.updateConversationsListMessages(conversations);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.archivedConversations = new ArrayList<>();
            }
            hideLoadingView();
        });
    }

    /**
     * List.remove finds the entry through UserChatConversation.equals, so this works only if
     * equals matches the instance the caller passes in.
     */
    public void conversationUnarchived(UserChatConversation conversation) {
        if(this.adapter == null || this.archivedConversations == null) {
            return;
        }

        this.archivedConversations.remove(conversation);
        this.adapter.updateConversationsListMessages(this.archivedConversations);
    }

    public void conversationUpdated(UserChatConversation updatedConversation) {
        //Update conversations by replacing an old conversation with matching id with the updated conversation
        if(this.adapter == null || this.archivedConversations == null) {
            return;
        }

        // Matches by id rather than by object, and replaces only the first match. If nothing
        // matches, the list and adapter are left unchanged.
        for(int i = 0; i < this.archivedConversations.size(); i++) {
            UserChatConversation conversation = this.archivedConversations.get(i);
            if(updatedConversation.id.equals(conversation.id)) {
                this.archivedConversations.set(i, updatedConversation);
                this.adapter.updateConversationsListMessages(this.archivedConversations);
                return;
            }
        }
    }

    @Override
    public void receivedPushNotification(TitanPushNotification notification) {

    }

    @Override
    public int getTitleStringId() {
        return R.string.archived_conversations;
    }

    @Override
    public void selectedConversation(UserChatConversation conversation) {
        goToChat(conversation);
    }

    @Override
    public void selectedUnarchive(UserChatConversation conversation) {
        // getResources needs an attached context, so a detached fragment shows nothing.
        if(this.getContext() == null){
            return;
        }

        Resources resources = getResources();
        String msg = resources.getString(R.string.confirm_unarchive_conversation);
        String title = resources.getString(R.string.unarchive);


        // The server call runs only from the confirm action; the cancel action just closes the
        // dialog.
        AlertView.AlertViewAction unarchiveAction = new AlertView.AlertViewAction(title, () -> {
            unarchiveConversation(conversation);
        });
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());

        new AlertView(getContext(), AlertView.AlertViewType.INFO, title, msg, unarchiveAction, cancelAction, AlertView.AlertViewOrientation.VERTICAL).show();
    }

    private void unarchiveConversation(UserChatConversation conversation) {
        if(getContext() == null || this.userChatApi == null){
            return;
        }

        String url = TitanUtils.getChatUrl(getContext());
        userChatApi.unarchiveConversation(url,conversation.id, (success, response) -> {
            if(!success || this.archivedConversations == null) {
                showError(R.string.unarchive_error_message);
            } else {
                // The conversation is removed locally only after the server reports success, and
                // the listener then receives that same conversation.
                this.archivedConversations.remove(conversation);
                this.adapter.updateConversationsListMessages(this.archivedConversations);
                if(this.listener != null) {
                    this.listener.conversationUnarchived(conversation);
                }
            }
        });
    }

    private void goToChat(UserChatConversation conversation) {
        // The cache lookup comes before the guard, but a new store is created and cached only once
        // the current user and the session are both present.
        UserChatMessageStore messageStore = messageStores.get(conversation);

        if (this.getCurrentUser() == null || this.userChatSession == null) {
            return;
        }

        if (messageStore == null) {
            messageStore = new UserChatMessageStore(this.getCurrentUser(), this.userChatSession, conversation, (MainActivity) this.getActivity());
            messageStores.put(conversation, messageStore);
        }

        // A single chat fragment is reused; on later openings only its message store is swapped.
        if (chatFragment == null) {
            chatFragment = ConversationsChatFragment.newInstance(messageStore);
            // Lets the chat report removal of the current user, which arrives in
            // removedFromConversation.
            chatFragment.setParticipationListener(this);
        } else {
            chatFragment.setMessageStore(messageStore);
        }

        goToFragment(chatFragment);
    }

    @Override
    public void removedFromConversation(UserChatConversation conversation) {
        showRemovedConfirmation();
        // Returns to the root screen, since the user can no longer view the conversation they were
        // removed from.
        goBackToRoot();
    }

    private void showRemovedConfirmation(){
        if (getActivity() == null || (removedFromConversationAlertView != null && removedFromConversationAlertView.isShowing())) {
            return;
        }

        Resources r = getActivity().getResources();

        String title = r.getString(R.string.removed);
        String msg = r.getString(R.string.notify_removed_success);
        AlertView.AlertViewAction action
                = new AlertView.AlertViewAction(r.getString(R.string.ok), null);

        removedFromConversationAlertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, msg, action);
        removedFromConversationAlertView.show();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        if(this.adapter != null){
            // Filtering happens inside the adapter with no network call, so each keystroke only
            // narrows the loaded list.
            this.adapter.setChatGroupFilter(s);
        }
        return false;
    }

    public interface ArchivedConversationsListener {
        void conversationUnarchived(UserChatConversation conversation);
    }
}
