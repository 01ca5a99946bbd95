/*
 * Shows the signed-in user's chat conversations and manages one UserChatSession, which is created
 * once a chat URL and a user are available; this fragment is that session's listener. Session
 * callbacks refresh allConversations, reorder it, push it to the adapter and raise CHAT_UPDATED.
 * Each conversation gets a UserChatMessageStore kept in messageStores, and the stores are handed
 * to one reused ConversationsChatFragment. After each full refresh the list is saved encrypted
 * through UserManager, and it is reloaded once, on the first disconnect, so the list can still be
 * shown offline. Chat messages from mesh peers are merged into the same stores.
 */
package swipe.android.titanHst.fragments.userchat;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.main.MainActivity;
import swipe.android.titanHst.activities.tabs.TabType;
import swipe.android.titanHst.adapters.userchat.ConversationsListAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.UserChatAPI;
import swipe.android.titanHst.data.UserChatMessageStore;
import swipe.android.titanHst.data.UserChatSession;
import swipe.android.titanHst.data.UserManager;
import swipe.android.titanHst.fragments.InternetConnectionAwareFragment;
import swipe.android.titanHst.fragments.MeFragment;
import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.base.BaseFragmentEvent;
import swipe.android.titanHst.fragments.base.pushnotifications.NotificationReceiverFragment;
import swipe.android.titanHst.fragments.questionnaire.QuestionnaireUpdateListener;
import swipe.android.titanHst.model.TitanPushNotification;
import swipe.android.titanHst.model.peers.TitanPeerPayload;
import swipe.android.titanHst.model.userchat.UserChatConversation;
import swipe.android.titanHst.model.userchat.UserChatMessage;
import swipe.android.titanHst.utils.TitanActionItemBadge;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;

/**
 * The fragment implements many listener interfaces so that the adapter, the session, the child
 * chat screens, the search box and questionnaire updates all call back into this one object and
 * share the fields below.
 */
public class ConversationsFragment extends BaseFragment implements
        NotificationReceiverFragment,
        InternetConnectionAwareFragment,
        ConversationsListAdapter.ConversationsListAdapterListener,
        UserChatSession.UserChatSessionListener,
        ChatParticipantsFragment.ParticipationListener,
        NewConversationFragment.StartConversationListener,
        ArchivedConversationsFragment.ArchivedConversationsListener,
        SearchView.OnQueryTextListener,
        QuestionnaireUpdateListener {

    private static final String TAG = "ConversationsFragment";

    // Session records
    private UserChatSession userChatSession;

    // Adapter and data
    private ConversationsListAdapter adapter;
    /**
     * Holds the conversations in display order. It is replaced rather than edited by
     * updateConversations and by both message callbacks, so other code should not keep a reference
     * to an old list.
     */
    private List<UserChatConversation> allConversations;
    /**
     * One message store per conversation. Because this is a HashMap, lookups depend on the equals
     * and hashCode of UserChatConversation.
     */
    private Map<UserChatConversation, UserChatMessageStore> messageStores;

    /**
     * The single chat screen. goToChat creates it once and afterwards only swaps its message
     * store. onResume and showRemovedConfirmation set it back to null, and the next goToChat then
     * builds a new one.
     */
    private ConversationsChatFragment chatFragment = null;
    /**
     * Makes sure the saved conversations are loaded only on the first disconnect, not on every
     * later drop.
     */
    private boolean hasLoadedSavedConversations = false;

    /**
     * Kept so that session callbacks can forward conversation updates and unarchives to the
     * archive screen while it exists.
     */
    private ArchivedConversationsFragment archivedConversationsFragment = null;


    private UserChatAPI userChatApi;
    private boolean isPaused;
    /**
     * Set when the user is removed from the conversation open in the chat screen. If the fragment
     * is paused, onResume shows the alert later.
     */
    private boolean needToShowRemovedConfirmation;
    /**
     * Keeps a reference to the visible alert so a second one is not stacked on top. It is cleared
     * when the alert is dismissed.
     */
    private AlertView removedFromConversationAlertView;


    /**
     * The collections are created here rather than in onCreateView, so session callbacks that
     * arrive before any view exists still find non-null lists.
     */
    public ConversationsFragment() {
        // Required empty public constructor
        userChatApi = ApiCache.userChatApi();
        allConversations = new ArrayList<>();
        messageStores = new HashMap<>();
        isPaused = false;
        needToShowRemovedConfirmation = false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu depends on the user and on pending questionnaires (see inflateMenu), so it is
        // rebuilt at creation.
        reloadOptionsMenu();

        // The adapter is created in onCreate, not onCreateView, so the same adapter and its data
        // are attached again whenever the view is rebuilt.
        this.adapter = new ConversationsListAdapter(getContext(), getUser(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Define the view
        View rootView = inflater.inflate(R.layout.fragment_conversations, container, false);

        // Connect or set up the session
        if (userChatSession == null) {
            // connectToSession may still leave the session null when there is no chat URL or no
            // user yet. internetConnectivityStatusChange retries later.
            this.connectToSession();
        } else {
            // When the view is rebuilt, the existing session is reconnected rather than replaced.
            if (!this.isChatSessionConnected()) {
                userChatSession.connect();
            }
        }

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(
                new DividerItemDecoration(getActivity(),
                        DividerItemDecoration.VERTICAL));

        if (!this.isChatSessionConnected()) {
            this.showConnectingDialog();
        }
        // false selects the orientation used for the list; goToChat passes true when it opens the
        // chat screen.
        this.orientateConnectionDialog(false);

        SearchView searchView = rootView.findViewById(R.id.searchView);

        // Removes the default width limit so the search field can span the whole toolbar area.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setIconifiedByDefault(false);
        // Keeps the field expanded as a text box instead of a search icon. clearFocus below stops
        // it from taking focus as soon as it appears.
        searchView.setIconified(false);
        searchView.setQueryHint(getString(R.string.filter_chat_groups));
        searchView.setOnQueryTextListener(this);
        searchView.clearFocus();

        recyclerView.setAdapter(this.adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isPaused = false;

        // Shows the removal alert that was deferred while the fragment was paused.
        if (this.needToShowRemovedConfirmation) {
            this.needToShowRemovedConfirmation = false;
            this.showRemovedConfirmation();
        }

        // Clearing the chat screen forces goToChat to build a fresh one. Until then, goToChatById
        // does nothing.
        chatFragment = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isPaused = true;
    }

    @Override
    public void onDestroy() {
        // The session lives only as long as this fragment, so it is disconnected here.
        if (userChatSession != null) {
            userChatSession.disconnect();
        }

        super.onDestroy();
    }


    // Navigation

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.new_conversation) {
            // NewConversationFragment reports back through conversationStarted.
            this.goToFragment(NewConversationFragment.newInstance(this));
            return true;
        } else if (item.getItemId() == R.id.me) {
            this.goToFragment(new MeFragment());
            return true;
        } else if (item.getItemId() == R.id.archive) {
            // A new archive screen is built on each tap. It shares this session and reports
            // unarchives back through conversationUnarchived.
            this.archivedConversationsFragment = new ArchivedConversationsFragment();
            this.archivedConversationsFragment.userChatSession = this.userChatSession;
            this.archivedConversationsFragment.listener = this;
            this.goToFragment(this.archivedConversationsFragment);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Without a user, no menu items are added.
        if (this.getUser() == null) {
            return;
        }
        inflater.inflate(R.menu.conversations_menu, menu);

        // Users who may not create conversations have the item both disabled and hidden.
        if (!this.getUser().canCreateConversations) {
            menu.findItem(R.id.new_conversation).setEnabled(false);
            menu.findItem(R.id.new_conversation).setVisible(false);
        } else {
            menu.findItem(R.id.new_conversation).setTitle(getString(R.string.new_conversation) + " " + getString(R.string.button));
        }

        // A pending questionnaire is flagged with a "!" badge on the Me item, but only when the
        // user has no screening tab that would show it instead. The cast assumes the host is
        // MainActivity.
        MenuItem meMenuItem = menu.findItem(R.id.me);
        meMenuItem.setTitle(getString(R.string.me) + " " + getString(R.string.button));

        if (this.getActivity() != null &&
                ((MainActivity) this.getActivity()).getDataStore().getScreeningsStore().hasPendingQuestionnaire() &&
                getUser() != null &&
                !TabType.tabTypesForUser(getUser()).contains(TabType.SCREENING)) {
            ContextCompat.getColor(this.getActivity(), R.color.titanRed);
            TitanActionItemBadge.update(this.getActivity(),
                    meMenuItem,
                    "",
                    meMenuItem.getIcon(),
                    "!");
        }
    }


    // Adapter list tap

    @Override
    public void selectedConversation(UserChatConversation conversation) {
        // Taps are ignored until a session exists, because goToChat needs the session.
        if (userChatSession != null) {
            this.goToChat(userChatSession, conversation);
        }
    }

    @Override
    public void selectedArchive(UserChatConversation conversation) {
        // Archiving asks for confirmation first; archiveConversation runs only if the archive
        // action is chosen.
        if (getContext() == null) return;
        String message = getString(R.string.confirm_archive_conversation);

        String actionString = getString(R.string.archive);
        AlertView.AlertViewAction archiveAction = new AlertView.AlertViewAction(actionString,
                () -> {
                    this.archiveConversation(conversation);
                });

        // Cancel
        AlertView.AlertViewAction cancelAction = AlertView.AlertViewAction.cancelAction(getContext());

        // Alert view
        AlertView alertView = new AlertView(getContext(),
                AlertView.AlertViewType.INFO,
                actionString,
                message,
                archiveAction,
                cancelAction,
                AlertView.AlertViewOrientation.VERTICAL);
        alertView.show();
    }


    // User chat session


    private void connectToSession() {
        // The URL is read from the context, so this needs the fragment to be attached.
        String chatUrl = TitanUtils.getChatUrl(getContext());

        // A connectivity change can come before onCreate gives the fragment its user; a session
        // without a user never connects, so it waits for onCreateView.
        if (!StringUtils.isEmpty(chatUrl) && this.getUser() != null) {
            // This fragment becomes the session's listener, so all session events come back to the
            // callbacks below.
            this.userChatSession = new UserChatSession(this.getUser(), chatUrl, this);
            this.userChatSession.connect();
        }
    }

    private void reconnectSessions() {
        // Unlike connectToSession, this never creates a session; it only reconnects an existing
        // one that has dropped.
        if (this.userChatSession == null) return;

        if (!this.isChatSessionConnected()) {
            this.userChatSession.connect();
        }
    }

    private void archiveConversation(UserChatConversation conversation) {
        if (getContext() == null) return;
        if (userChatApi == null) return;
        if (userChatSession == null) return;

        // The server is asked first. The local session is changed and the list refreshed only if
        // the call succeeds; otherwise an error is shown.
        userChatApi.archiveConversation(TitanUtils.getChatUrl(getContext()), conversation.id, (success, response) -> {
            if (success) {
                userChatSession.archiveConversation(conversation);
                this.conversationsUpdated();
            } else {
                showError(R.string.archive_error_message);
            }
        });
    }

    /**
     * Opens the chat screen for a conversation. The message store is reused if one exists, so
     * messages survive leaving and reopening the chat.
     */
    private void goToChat(UserChatSession userChatSession, UserChatConversation conversation) {

        // Messages
        UserChatMessageStore messageStore = messageStores.get(conversation);

        if (this.getUser() == null) return;

        // New message store
        if (messageStore == null) {
            // A store is created when none exists yet and is cached, so the next visit finds it.
            messageStore = new UserChatMessageStore(this.getUser(), userChatSession, conversation, (MainActivity) getActivity());
            messageStores.put(conversation, messageStore);
        }

        // The chat screen is created once and reused; later calls only swap its message store.
        if (chatFragment == null) {
            chatFragment = ConversationsChatFragment.newInstance(messageStore);
            chatFragment.setParticipationListener(this);
        } else {
            chatFragment.setMessageStore(messageStore);
        }

        this.orientateConnectionDialog(true);

        // Go to the chat fragment
        boolean wasUnread = conversation.isUnread();
        this.goToFragment(chatFragment);

        // Notify that the conversation has been read
        userChatSession.readConversation(conversation.id);

        // Update
        conversation.readConversation();
        // readConversation has just cleared the unread flag, so the row is redrawn without its
        // unread marker.
        adapter.notifyDataSetChanged();

        // Update the event
        if (wasUnread) {
            // wasUnread was captured before the read, so CHAT_UPDATED is raised only when the
            // conversation actually went from unread to read.
            notifyEvent(BaseFragmentEvent.CHAT_UPDATED);
        }
    }

    /**
     * Opens a conversation by id after a 100 ms delay. It needs a known conversation, a session
     * and an existing chat screen, and returns otherwise.
     */
    public void goToChatById(String conversationId) {
        UserChatConversation conversation = this.getConversationById(conversationId);
        if (conversation == null || userChatSession == null || chatFragment == null) return;

        // If the chat screen is already on top showing this conversation, nothing happens.
        if (this.getContainer().getTopFragment() instanceof ConversationsChatFragment &&
                chatFragment.conversation.equals(conversation)) {
            return;
        }

        // When another screen is on top, the stack is first popped to the root, and the chat opens
        // after a second 100 ms post, so the back navigation has run before goToChat pushes the
        // chat screen.
        if (this.getContainer().getTopFragment() != this) {
            // Go back, wait and launch the chat...
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                this.goBackToRoot();

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    this.goToChat(userChatSession, conversation);
                }, 100L);

            }, 100L);
        } else {

            // Launch the chat...
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                this.goToChat(userChatSession, conversation);
            }, 100L);
        }
    }

    // Data source


    private boolean isChatSessionConnected() {
        return userChatSession != null && userChatSession.isConnected();
    }

    /**
     * Pulls the current list from the session, makes sure each conversation has a store (existing
     * stores are given the new conversation object), then sorts and publishes the list through
     * updateConversations. saveConversations runs even when the session returns null, and then
     * saves the list already held.
     */
    private void conversationsUpdated() {
        if (userChatSession == null || messageStores == null || this.allConversations == null)
            return;

        List<UserChatConversation> list = this.userChatSession.getConversations();
        if (list != null) {
            for (UserChatConversation conversation : list) {
                this.allConversations.add(conversation);

                // Get the message store
                if (messageStores.get(conversation) == null && getUser() != null) {
                    UserChatMessageStore messageStore = new UserChatMessageStore(this.getUser(),
                            this.userChatSession,
                            conversation,
                            (MainActivity) getActivity());
                    messageStores.put(conversation, messageStore);
                } else if (messageStores.get(conversation) != null) {
                    messageStores.get(conversation).setConversation(conversation);
                }
            }
            // updateConversations sorts the session's own list in place and then uses it as
            // allConversations.
            this.updateConversations(list);
        }

        // Save the conversations
        this.saveConversations();
    }

    /**
     * Sorts newest activity first: a conversation last active at 10:05 comes before one last
     * active at 09:30. The given list is sorted in place and becomes allConversations.
     */
    private void updateConversations(List<UserChatConversation> conversations) {
        // Sorted by last activity, most recent first
        Collections.sort(conversations, (o1, o2) -> o2.getLastActivity().compareTo(o1.getLastActivity()));
        Log.d(TAG, "updateConversations: " + conversations.size());
        this.allConversations = conversations;

        // Update the chat fragment, if present
        boolean isChatFragmentAdded = this.getContainer() != null && this.getContainer().isFragmentAdded(chatFragment);
        // An open chat screen is given the fresh conversation object with the same id, so its
        // header and state reflect the update.
        if (chatFragment != null && isChatFragmentAdded) {
            UserChatConversation updatedConversation = this.getConversationById(chatFragment.conversation.id);
            if (updatedConversation != null) {
                chatFragment.conversation = updatedConversation;
                chatFragment.refreshUI();
            }
        }

        if (adapter != null) {
            adapter.updateConversationsListMessages(allConversations);
        }

        // CHAT_UPDATED is raised on every refresh so that listeners outside this fragment can
        // update.
        notifyEvent(BaseFragmentEvent.CHAT_UPDATED);
    }


    private void orientateConnectionDialog(boolean inverted) {
        // The orientation is only applied when the parent is a ChatTabContainerFragment; any other
        // parent leaves it unchanged.
        if (this.getParentFragment() instanceof ChatTabContainerFragment) {
            ((ChatTabContainerFragment) this.getParentFragment()).setConnectionOrientation(inverted);
        }
    }


    // User chat session listener

    @Override
    public void sessionConnected() {
        // On connect, every known store is asked to send messages that are still pending.
        if (getUser() == null || this.allConversations == null) return;

        checkPendingMessages();
        this.showConnectedDialog();
    }

    @Override
    public void sessionDisconnected() {
        // showConnectingDialog and showConnectedDialog have empty bodies here.
        this.showConnectingDialog();

        // Saved conversations are loaded only on the first disconnect. The flag is set even when
        // loading returns null, so a failed load is not retried.
        if (!this.hasLoadedSavedConversations) {
            ArrayList<UserChatConversation> savedConversations = this.getSavedConversations();
            if (savedConversations != null) {
                this.allConversations = savedConversations;
                this.updateConversations(this.allConversations);
            }
            this.hasLoadedSavedConversations = true;
        }
    }

    @Override
    public void sessionReceivedConversationsList() {
        // The session has a new full list, so it is pulled and published again.
        this.conversationsUpdated();
    }

    /**
     * Rebuilds the list with the matching conversation moved to index 0 while the rest keep their
     * order. For example, [A, B, C] with a message for C becomes [C, A, B].
     */
    @Override
    public void sessionSentMessageSuccess(UserChatMessage message, String conversationId) {
        if (userChatSession == null || messageStores == null || this.allConversations == null) return;

        List<UserChatConversation> sortedList = new ArrayList<>();

        // Update the latest message on the conversation
        for (UserChatConversation conversation : this.allConversations) {
            if (conversation.id.equals(conversationId)) {
                conversation.updateLatestMessage(message);

                boolean isChatFragmentAdded = this.getContainer() != null && this.getContainer().isFragmentAdded(chatFragment);
                // A message is the user's own when its sender id equals the signed-in user's id. A
                // missing sender or user counts as not mine.
                boolean isMine = message.getUser() != null && this.getUser() != null && message.getUser().getId().equals(this.getUser().id);

                // Own messages mark the conversation as read both locally and on the server.
                if (isMine) {
                    conversation.readConversation();
                    userChatSession.readConversation(conversationId);
                } else {
                    // Chat screen and delivery confirmation
                    if (chatFragment == null || !isChatFragmentAdded || !chatFragment.conversation.equals(conversation)) {
                        UserChatMessageStore messageStore = messageStores.get(conversation);
                        if (messageStore == null) {
                            messageStore = new UserChatMessageStore(this.getUser(),
                                    this.userChatSession,
                                    conversation,
                                    (MainActivity) getActivity());
                        }

                        messageStore.receivedMessage(message);
                    } else {
                        conversation.readConversation();
                        userChatSession.readConversation(conversationId);
                    }
                }

                // Brings it to the top of the list!
                sortedList.add(0, conversation);
            } else {
                sortedList.add(conversation);
            }
        }

        // The reordered list replaces allConversations, unlike updateConversations, which sorts by
        // last activity.
        allConversations = sortedList;
        adapter.updateConversationsListMessages(sortedList);

        notifyEvent(BaseFragmentEvent.CHAT_UPDATED);
    }

    /**
     * Works the same as sessionSentMessageSuccess: the matching conversation moves to the top and
     * the message is stored or marked read. In addition, it vibrates for conversations that are
     * not muted.
     */
    @Override
    public void sessionConversationReceivedMessage(UserChatMessage message, String conversationId) {
        if (userChatSession == null || messageStores == null || this.allConversations == null) return;

        List<UserChatConversation> sortedList = new ArrayList<>();

        // Update the latest message on the conversation
        for (UserChatConversation conversation : this.allConversations) {
            if (conversation.id.equals(conversationId)) {
                conversation.updateLatestMessage(message);

                boolean isChatFragmentAdded = this.getContainer() != null && this.getContainer().isFragmentAdded(chatFragment);
                boolean isMine = message.getUser() != null && this.getUser() != null && message.getUser().getId().equals(this.getUser().id);

                if (isMine) {
                    conversation.readConversation();
                    userChatSession.readConversation(conversationId);
                } else {
                    // Chat screen and delivery confirmation
                    if (chatFragment == null || !isChatFragmentAdded || !chatFragment.conversation.equals(conversation)) {
                        UserChatMessageStore messageStore = messageStores.get(conversation);
                        if (messageStore == null) {
                            messageStore = new UserChatMessageStore(this.getUser(),
                                    this.userChatSession,
                                    conversation,
                                    (MainActivity) getActivity());
                        }

                        messageStore.receivedMessage(message);
                    } else {
                        conversation.readConversation();
                        userChatSession.readConversation(conversationId);
                    }
                }

                // Vibrate
                if (getActivity() != null) {
                    // Vibrates for 250 ms for each message in a conversation that is not muted,
                    // including the user's own messages, because this check does not look at
                    // isMine.
                    if (!conversation.isNotificationsMuted()) {
                        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null) {
                            v.vibrate(250);
                        }
                    }
                }

                // Brings it to the top of the list!
                sortedList.add(0, conversation);
            } else {
                sortedList.add(conversation);
            }
        }

        allConversations = sortedList;
        adapter.updateConversationsListMessages(allConversations);

        notifyEvent(BaseFragmentEvent.CHAT_UPDATED);
    }

    @Override
    public void sessionConversationUpdated(UserChatConversation conversation) {
        // Refreshes the full list, then forwards the change to the archive screen if one was
        // opened.
        this.conversationsUpdated();

        if (this.archivedConversationsFragment != null) {
            this.archivedConversationsFragment.conversationUpdated(conversation);
        }

        notifyEvent(BaseFragmentEvent.CHAT_UPDATED);
    }

    @Override
    public void sessionConversationUnarchived(UserChatConversation conversation) {
        // Unarchive events go only to the archive screen; this list is refreshed through
        // conversationUnarchived when that screen reports back.
        if (this.archivedConversationsFragment != null) {
            this.archivedConversationsFragment.conversationUnarchived(conversation);
        }
    }

    @Override
    public void sessionAddedToConversation(UserChatConversation conversation) {
        this.conversationsUpdated();
    }

    @Override
    public void sessionRemovedFromConversation(UserChatConversation conversation) {
        // Refreshes the list. If the removal is for the conversation open in the chat screen, that
        // screen is flagged, the alert is queued for onResume, and the stack is popped to the
        // root.
        this.conversationsUpdated();

        if (chatFragment != null && chatFragment.conversation.equals(conversation)) {
            chatFragment.removedFromConversation = true;
            this.needToShowRemovedConfirmation = true;
            this.removedFromConversation(conversation);
        }
    }

    /**
     * Also called by the chat participants screen. Both paths only return to the root of this tab.
     */
    @Override
    public void removedFromConversation(UserChatConversation conversation) {
        this.goBackToRoot();
    }

    private void showRemovedConfirmation() {
        if (this.getActivity() == null) return;
        // An alert that is already showing is not shown a second time.
        if (this.removedFromConversationAlertView != null && this.removedFromConversationAlertView.isShowing()) return;

        // While paused, the alert is deferred again so that onResume shows it.
        if (this.isPaused) {
            this.needToShowRemovedConfirmation = true;
            return;
        }

        Resources resources = this.getActivity().getResources();
        String title = resources.getString(R.string.removed);
        String message = resources.getString(R.string.notify_removed_success);

        AlertView.AlertViewAction okAction = new AlertView.AlertViewAction(resources.getString(R.string.ok), null);

        this.removedFromConversationAlertView = new AlertView(this.getActivity(), AlertView.AlertViewType.INFO, title, message, okAction);
        this.removedFromConversationAlertView.setOnDismissListener(dialog -> {
            this.removedFromConversationAlertView = null;
        });
        this.removedFromConversationAlertView.show();
        // The chat screen for the removed conversation is dropped, so the next goToChat builds a
        // new one.
        chatFragment = null;
    }

    @Override
    public void conversationStarted(UserChatConversation conversation) {
        // Returns to the list, then prefers the instance already held in allConversations, so the
        // store lookup and later updates use the same object.
        this.goBackToRoot();

        // Replace with the actual one given stored, if possible
        UserChatConversation updatedConversation = this.getConversationById(conversation.id);
        if (updatedConversation != null) {
            conversation = updatedConversation;
        }

        // Go to the chat
        if (userChatSession != null) {
            this.goToChat(userChatSession, conversation);
        }
    }


    // Helpers

    public boolean hasUnreadConversations() {
        // A conversation counts when it is unread or has an active audio conference. An empty or
        // null list gives false.
        if (this.allConversations != null && this.allConversations.size() != 0) {
            for (UserChatConversation conversation : this.allConversations) {
                if (conversation.isUnread() || conversation.hasActiveAudioConference()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int getTitleStringId() {
        return R.string.chat;
    }

    /**
     * Linear search by id. It returns null when the list is empty or no id matches.
     */
    public UserChatConversation getConversationById(String conversationId) {
        if (this.allConversations != null && this.allConversations.size() != 0) {
            for (UserChatConversation conversation : this.allConversations) {
                if (conversation.id.equals(conversationId)) {
                    return conversation;
                }
            }
        }

        return null;
    }

    private void checkPendingMessages() {
        // Values are never null, because only stores that were just created or already stored are
        // put into the map.
        for (UserChatConversation conversation : messageStores.keySet()) {
            UserChatMessageStore messageStore = messageStores.get(conversation);

            messageStore.sendPendingMessages();
        }
    }

    private void showConnectingDialog() {
    }

    private void showConnectedDialog() {
    }


    // Local memory saving

    private void saveConversations() {
        // new Handler() binds to the calling thread's looper. The post runs the serialization on a
        // later turn of that loop, using allConversations as it is at that time.
        Handler handler = new Handler();
        handler.post(() -> {
            try {
                JSONArray jsonArray = new JSONArray();
                for (UserChatConversation conversation : this.allConversations) {
                    jsonArray.put(conversation.toJSON());
                }

                String jsonString = jsonArray.toString();
                // The JSON text is stored encrypted under the name "conversations", the same name
                // that getSavedConversations reads and deleteSavedConversations removes.
                byte[] dataBytes = jsonString.getBytes("UTF-8");

                // Encrypt and save
                UserManager userManager = UserManager.getInstance();
                userManager.encryptAndSaveData(dataBytes, "conversations");
                Log.d(TAG, "saveConversations: saved " + this.allConversations.size() + " conversations");

            } catch (Exception e) {
                // A failure is only printed, and the list is not saved this time.
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns an empty list when there is no session, the parsed list on success, and null after
     * any exception, in which case the saved data is deleted.
     */
    private ArrayList<UserChatConversation> getSavedConversations() {
        try {
            if (this.userChatSession == null) {
                return new ArrayList<>();
            }

            ArrayList<UserChatConversation> savedConversations = new ArrayList<>();

            // Load the data
            UserManager userManager = UserManager.getInstance();
            byte[] dataBytes = userManager.getAndDecryptData("conversations");

            // Convert to JSON and parse
            String dataString = new String(dataBytes, "UTF-8");
            JSONArray jsonArray = new JSONArray(dataString);

            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonConversation = jsonArray.getJSONObject(i);
                savedConversations.add(new UserChatConversation(jsonConversation));
            }

            // Pass to the session for data processing into conversations
            this.allConversations = savedConversations;
            List<UserChatConversation> conversations = new ArrayList<>();
            for (UserChatConversation conversation : this.allConversations) {
                conversations.add(conversation);

                UserChatMessageStore messageStore = new UserChatMessageStore(getUser(), userChatSession, conversation, (MainActivity) getActivity());
                messageStores.put(conversation, messageStore);
            }
            // The session receives a separate list holding the same conversation objects.
            this.userChatSession.processConversations(conversations);

            Log.d(TAG, "getSavedConversations. " + savedConversations.size());
            return savedConversations;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while reading, decoding or parsing deletes the saved data, so the same
            // bad data is not read again on the next load.
            this.deleteSavedConversations();

            // No saved conversations available
            return null;
        }
    }


    // Mesh

    public void receivedMeshChatMessage(TitanPeerPayload peerPayload) {
        // Turns a peer payload into a chat message and adds it to the store of the conversation
        // with the matching id. A message the store already contains (by equals) is only logged.
        // The list is then sorted again with updateConversations.
        try {

            Log.d(TAG, "receivedMeshChatMessage: " + peerPayload.content);

            // Create a user chat message from the peer message
            UserChatMessage chatMessage = new UserChatMessage(peerPayload);
            Log.d(TAG, "receivedMeshChatMessage(as message): " + chatMessage);

            // Apply to the right conversation
            for (UserChatConversation conversation : this.allConversations) {
                if (conversation.id.equals(chatMessage.conversationId)) {
                    UserChatMessageStore messageStore = this.messageStores.get(conversation);

                    // Ensure not already added
                    if (!messageStore.getMessages().contains(chatMessage)) {
                        // Add to the store
                        messageStore.insertNewMessage(chatMessage, peerPayload);
                        conversation.updateLatestMessage(chatMessage);

                        // Local notification
                        if (this.getActivity() instanceof MainActivity && !this.isVisible()) {
                            if (this.chatFragment == null || !this.chatFragment.isVisible()) {
                                ((MainActivity) this.getActivity()).generateLocalNotification(chatMessage.senderName + " : " + chatMessage.message);
                            }
                        }
                    } else {
                        int index = messageStore.getMessages().indexOf(chatMessage);
                        Log.d(TAG, "receivedMeshChatMessage: Message store already has message with id. " + messageStore.getMessages().get(index).toJSON());
                    }
                    // Ids are unique within the list, so the search stops at the first match.
                    break; // Done
                }
            }

            // Update conversation summaries and list
            updateConversations(this.allConversations);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes the saved data written by saveConversations.
     */
    public void deleteSavedConversations() {
        UserManager userManager = UserManager.getInstance();
        userManager.deleteFile("conversations");
    }


    // Archived conversations listener


    @Override
    public void conversationUnarchived(UserChatConversation conversation) {
        // The session unarchives first, and then the list is pulled again so the conversation
        // appears.
        if (this.userChatSession != null && conversation != null) {
            this.userChatSession.unarchiveConversation(conversation);
            this.conversationsUpdated();
        }
    }


    /**
     * Push notifications need no handling here; chat updates arrive through the session.
     */
    @Override
    public void receivedPushNotification(TitanPushNotification pushNotification) {

    }


    // Internet & network connection

    @Override
    public void internetConnectivityStatusChange(boolean status) {
        // When the connection comes back, a session is created if none exists, otherwise the
        // existing one is reconnected. A lost connection is ignored here.
        if (status && this.userChatSession == null) {
            this.connectToSession();
        } else if (status) {
            this.reconnectSessions();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView. Filtering already happens on
        // every change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // update adapter data
        if (adapter != null) {
            // The adapter filters on each keystroke; an empty query is passed through as it is.
            adapter.setChatGroupFilter(query);
        }
        return false;
    }

    @Override
    public void onQuestionnairesUpdated() {
        // A questionnaire change can add or remove the Me badge, so the menu is rebuilt.
        reloadOptionsMenu();
    }
}
