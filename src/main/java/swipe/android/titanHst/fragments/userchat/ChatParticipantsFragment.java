/*
 * Shows the participants of one chat conversation and lets the current user manage them through
 * the chat API: load the list, add a picked user, remove someone, grant or revoke admin, leave,
 * rename, and mute notifications. The public session and conversation fields must be set before
 * onCreate runs, since onCreate and every request read them. onCreate starts the participant load
 * and builds the adapter. Each network callback then pushes its result into the adapter and
 * refreshes the options menu. Taps in the list come back through the adapter listener methods.
 * Destructive actions go through an AlertView confirmation first.
 */
package swipe.android.titanHst.fragments.userchat;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.userchat.ChatParticipantsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.UserChatAPI;
import swipe.android.titanHst.data.UserChatSession;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.userchat.ChatSearchUser;
import swipe.android.titanHst.model.userchat.UserChatConversation;
import swipe.android.titanHst.model.userchat.UserChatParticipant;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.EditConversationNameDialog;

/**
 * Serves both as the adapter's listener for taps in the list and as the receiver of users chosen
 * in AddChatUsersFragment.
 */
public class ChatParticipantsFragment extends BaseFragment implements ChatParticipantsAdapter.ViewParticipantsAdapterListener, AddChatUsersFragment.AddChatUsersListener {

    private ChatParticipantsAdapter adapter;
    /**
     * Non-null only while the rename dialog is open, which lets editConversationName refuse to
     * open a second one.
     */
    private EditConversationNameDialog editNameDialog;

    /**
     * Read in onCreate and used in every API call (session.url is the endpoint base), so the
     * creator must assign it before the fragment is created.
     */
    public UserChatSession session;
    public UserChatConversation conversation;
    /**
     * Called without a null check after the current user successfully leaves, so it must be set
     * before the leave action can run.
     */
    public ParticipationListener listener;
    /**
     * Stays null when the conversation has a blank or missing orgUnitId; it is passed on to both
     * the adapter and the add-users picker.
     */
    private TitanOrgUnit tMedOrgUnit = null;

    private UserChatAPI userChatApi = ApiCache.userChatApi();

    public interface ParticipationListener {
        void removedFromConversation(UserChatConversation conversation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isNotBlank rejects null, empty and whitespace-only ids, so no lookup happens for them.
        if(StringUtils.isNotBlank(conversation.orgUnitId)) {
            tMedOrgUnit = getCurrentUser().getOrgUnit(conversation.orgUnitId);
        }

        // The request starts before the adapter below exists, which is why the load callback
        // checks adapter for null before using it.
        getParticipants();

        adapter = new ChatParticipantsAdapter(getContext(),
                conversation, tMedOrgUnit, getCurrentUser(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_conversation_fragment, container, false);
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);

        // The add-person item depends on the adapter's admin flag, so the menu is rebuilt here and
        // again once participants load.
        reloadOptionsMenu();
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.add_person) {
            // Opens the user picker with this fragment as its listener, so the chosen users come
            // back through addChatUsers.
            goToFragment(AddChatUsersFragment.newInstance(this,tMedOrgUnit, false));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Only a conversation admin gets the add-person item; the flag is set from the participant
        // load, so the item can appear only after that callback reloads the menu.
        if(adapter != null && adapter.isConversationAdmin()) {
            inflater.inflate(R.menu.add_user_menu, menu);
        }
    }

    /**
     * Fetches the participant array, marks admins and replaces the adapter's list. A failed call,
     * a null response or a missing "participants" array leaves the current list untouched and only
     * hides the loading view.
     */
    private void getParticipants() {
        showLoadingView();
        userChatApi.getConversationParticipants(session.url, conversation.id, (success, json) -> {
            if(!success || json == null) {
                hideLoadingView();
                return;
            }

            ArrayList<UserChatParticipant> pList = new ArrayList<>();
            JSONArray pArray = json.optJSONArray("participants");

            if(pArray == null) {
                hideLoadingView();
                return;
            }

            for(int i = 0; i < pArray.length(); i++) {
                // A malformed entry is dropped by the empty catch and the loop moves on, so the
                // list can be shorter than the JSON array.
                try {
                    JSONObject obj = pArray.getJSONObject(i);
                    UserChatParticipant participant = new UserChatParticipant(obj);
                    // The conversation starter is always flagged admin, on top of whatever the
                    // participant JSON sets.
                    if(participant.userId.equals(conversation.starterUserId)) {
                        participant.isConversationAdmin = true;
                    }

                    // The current user's own admin flag decides which actions the adapter offers
                    // and whether the add-person item shows.
                    if(participant.userId.equals(getCurrentUser().id) && adapter != null) {
                        adapter.setConversationAdmin(participant.isConversationAdmin);
                    }
                    pList.add(participant);
                } catch (Exception e) {
                }
            }
            if(adapter != null) {
                adapter.updateParticipantsList(pList);
            }
            reloadOptionsMenu();
            hideLoadingView();
        });
    }

    /**
     * Uses the leave endpoint with another participant's id to remove them.
     */
    private void removeUserFromConversation(UserChatParticipant participant) {
        showLoadingView();
        userChatApi.leaveChatConversation(session.url, conversation.id, participant.userId, (success, json) -> {
            // The list is reloaded on both outcomes; the reload is also what hides the loading
            // view started above.
            getParticipants();
            if(success) {
                showSuccess(participant.name + " was successfully removed from the conversation.");
            } else {
                showError("There was a problem trying to remove " + participant.name + " from the conversation. Please try again later.");
            }
        });
    }

    private void showSelectedUserPrompt(String userId, String userName) {
        if(getActivity() == null || adapter == null || conversation == null) {
            return;
        }

        UserChatParticipant participant = adapter.getParticipant(userId);
        // Unknown ids and the conversation starter get no action menu, so the starter can never be
        // demoted or removed from here.
        if(participant == null || conversation.starterUserId.equals(userId)) {
            return;
        }

        Resources res = getActivity().getResources();
        String title = participant.name;

        AlertView.AlertViewAction adminAction;
        // The offered label follows the participant's current flag: an admin is offered removal,
        // anyone else promotion.
        if(participant.isConversationAdmin) {
            adminAction = new AlertView.AlertViewAction("Remove as Admin", () -> {
                showToggleConversationAdminPrompt(participant, false);
            });
        } else {
            adminAction = new AlertView.AlertViewAction("Set Conversation Admin", () -> {
                showToggleConversationAdminPrompt(participant, true);
            });
        }

        AlertView.AlertViewAction removeAction =
                new AlertView.AlertViewAction("Remove from Conversation", () -> {
                    showRemoveFromConversationPrompt(participant);
                }, AlertView.AlertViewActionColor.RED);

        AlertView.AlertViewAction dismiss = new AlertView.AlertViewAction(res.getString(R.string.dismiss), null, AlertView.AlertViewActionColor.BLUE);

        new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, "Choose an action", adminAction, removeAction, dismiss).show();
    }

    private void showToggleConversationAdminPrompt(UserChatParticipant participant, boolean isAdding) {
        if(getActivity() == null || getContext() == null || adapter == null || conversation == null || participant == null) {
            return;
        }

        String title = "Confirm";
        String message = "Are you sure you want to set " + participant.name + " as conversation admin?";

        AlertView.AlertViewAction action;
        // The message and button follow the participant's current admin flag. For example, an
        // admin gets a red Remove button that calls toggleConversationAdmin with false.
        if(participant.isConversationAdmin) {
            message = "Are you sure you want to remove " + participant.name + " as conversation admin?";
            action = new AlertView.AlertViewAction("Remove", () -> {
                toggleConversationAdmin(participant, false);
            }, AlertView.AlertViewActionColor.RED);
        } else {
            action = new AlertView.AlertViewAction("Confirm", () -> {
                toggleConversationAdmin(participant, true);
            });
        }

        AlertView.AlertViewAction cancel = AlertView.AlertViewAction.cancelAction(getContext());

        new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, message, action, cancel, AlertView.AlertViewOrientation.VERTICAL).show();
    }

    /**
     * The local participant object changes only after the server reports success, and it is then
     * pushed to the adapter. On failure the list stays as it was and no error is shown.
     */
    private void toggleConversationAdmin(UserChatParticipant participant, boolean isAdding) {
        showLoadingView();

        if(isAdding) {
            userChatApi.addConversationAdmin(session.url, conversation.id, participant.userId, (success, json) -> {
                hideLoadingView();
                if(!success || adapter == null) {
                    return;
                }
                participant.isConversationAdmin = true;
                adapter.updateParticipant(participant);
            });

        } else {
            userChatApi.removeConversationAdmin(session.url, conversation.id, participant.userId, (success, json) -> {
                hideLoadingView();
                if(!success || adapter == null) {
                    return;
                }
                participant.isConversationAdmin = false;
                adapter.updateParticipant(participant);
            });
        }
    }

    private void showRemoveFromConversationPrompt(UserChatParticipant participant) {
        if(getActivity() == null) {
            return;
        }

        String userName = participant.name;
        String userId = participant.userId;

        Resources res = getActivity().getResources();
        String title = res.getString(R.string.confirm);
        // Joins the name, two prompt strings and the name again with spaces, then ends with a
        // question mark.
        String message = userName + " " + res.getString(R.string.prompt_remove_user) + " " + res.getString(R.string.confirm_remove_user) + " " + userName + "?";
        AlertView.AlertViewAction cancel = new AlertView.AlertViewAction(res.getString(R.string.cancel), null);
        AlertView.AlertViewAction remove =
                new AlertView.AlertViewAction(res.getString(R.string.remove), () -> {
                    removeUserFromConversation(participant);
                }, AlertView.AlertViewActionColor.RED);

        new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, message, remove, cancel).show();
    }

    /**
     * On success the host is told the user left through the listener; on failure the loading view
     * just closes with no message.
     */
    private void removeSelfFromConversation() {
        showLoadingView();
        userChatApi.leaveChatConversation(session.url, conversation.id, getCurrentUser().id, (success, json) -> {
            hideLoadingView();
            if(!success) {
                return;
            }
            listener.removedFromConversation(conversation);
        });
    }

    private void showSelfRemovalConfirmation() {
        if(getActivity() == null) {
            return;
        }
        Resources res = getActivity().getResources();
        String title = res.getString(R.string.confirm);
        String message = res.getString(R.string.confirm_self_leave_conversation);
        AlertView.AlertViewAction cancel = new AlertView.AlertViewAction(res.getString(R.string.cancel), null);
        AlertView.AlertViewAction remove =
                new AlertView.AlertViewAction(res.getString(R.string.leave), () -> {
                    removeSelfFromConversation();
                }, AlertView.AlertViewActionColor.RED);

        // This dialog lists Cancel before Leave, while the remove-other prompt puts Remove first.
        new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, message, cancel, remove).show();
    }

    @Override
    public void addChatUsers(List<ChatSearchUser> users) {
        // An empty selection does nothing. Otherwise goBack closes the picker before the request
        // starts.
        if(users.size() == 0) {
            return;
        }
        goBack();

        showLoadingView();

        //TODO: Add multiple users to convo?
        ChatSearchUser user = users.get(0);
        // Only the first selected user is sent. The list reloads whatever the result, and that
        // reload hides the loading view.
        userChatApi.addUserToConversation(session.url, conversation.id, user.token, (success, json) -> {
            getParticipants();
        });
    }

    @Override
    public void editConversationName() {
        // Blocks a second dialog while one is still showing.
        if(editNameDialog != null) {
            return;
        }
        editNameDialog = EditConversationNameDialog.newDialog(getContext(),
                conversation.name, this::updateConversationName);

        editNameDialog.show();
        // Clearing the reference on dismiss lets the next call open a fresh dialog.
        editNameDialog.onDismissListener(dialog -> editNameDialog = null);
    }

    /**
     * On failure the name stays unchanged and nothing is shown. On success the response replaces
     * the conversation object.
     */
    private void updateConversationName(String name) {
        showLoadingView();
        userChatApi.setConversationName(session.url, conversation.id,
                name, (success, response) -> {
                    hideLoadingView();

                    if(!success) {
                        return;
                    }

                    if(adapter == null || conversation == null) {
                        return;
                    }

                    showSuccess(getString(R.string.the_name_of_your_chat_was_successfully_changed));
                    // The new object replaces the field, so the adapter must be handed it
                    // explicitly to show the new name.
                    conversation = new UserChatConversation(response);
                    adapter.updateConversation(conversation);
                });
    }

    //
    // Implementation of ViewParticipantsAdapterListener
    //
    @Override
    public void removeSelf() {
        showSelfRemovalConfirmation();
    }

    @Override
    public void selectedUser(String userId, String userName) {
        showSelectedUserPrompt(userId, userName);
    }

    @Override
    public void toggleNotifications(boolean on) {
        // A true value asks to mute, and muting needs confirmation. Unmuting is sent straight away
        // with isMuted false.
        if(on) {
            showConfirmDialog();
        } else {
            toggleReceiveNotifications(false);
        }
    }

    private void showConfirmDialog() {
        if(getContext() == null) {
            return;
        }
        // The red "disable" button confirms muting by sending isMuted true.
        AlertView.AlertViewAction confirmAction = new AlertView.AlertViewAction(getString(R.string.disable),
                () -> toggleReceiveNotifications(true), AlertView.AlertViewActionColor.RED);
        AlertView.AlertViewAction cancelAction =
                new AlertView.AlertViewAction(getString(R.string.cancel), this::cancelSave);
        String title = getContext().getResources().getString(R.string.confirm);
        String message = getString(R.string.confirm_disable_notifications);
        //show alert view
        new AlertView(getContext(), AlertView.AlertViewType.INFO, title, message, confirmAction, cancelAction).show();
    }

    private void cancelSave() {
        adapter.setNotificationsMuted(false);
    }

    /**
     * On failure the adapter's switch is set back to the opposite of the requested state and an
     * error is shown. On success only the conversation model records the new muted state.
     */
    private void toggleReceiveNotifications(boolean isMuted) {
        userChatApi.toggleReceiveNotificationsForConversation(session.url, conversation.id, isMuted,
                (success, response) -> {
            hideLoadingView();
            if(!success) {
                if(adapter != null) {
                    adapter.setNotificationsMuted(!isMuted);
                }
                showError("There was a problem updating notifications for this conversation. Please try again later.");
                return;
            }

            if(conversation != null) {
                conversation.setNotificationsMuted(isMuted);
            }
        });

    }
    //
    // End Implementation of ViewParticipantsAdapterListener
    //

    @Override
    public int getTitleStringId() {
        // Title shown for this screen.
        return R.string.chat_details;
    }
}
