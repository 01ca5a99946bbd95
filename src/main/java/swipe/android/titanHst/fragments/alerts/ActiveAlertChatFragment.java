package swipe.android.titanHst.fragments.alerts;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.AlertCoordinator;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Chat fragment to be used when the alert is active.
 */
public class ActiveAlertChatFragment extends AlertChatFragment {

    protected static final String ALERT_COORDINATOR_ARGUMENT = "ALERT_COORDINATOR";

    private AlertCoordinator alertCoordinator;
    private ActiveAlertFragment activeAlertFragment;

    /**
     * Create a new instance of the ActiveAlertChatFragment.
     *
     * @param alert               The user's current active alert
     * @param alertCoordinator    The user's current active alert coordinator
     * @param activeAlertFragment The fragment informed when the alert ends or a conference starts
     * @return a new instance of the ActiveAlertChatFragment.
     */
    public static ActiveAlertChatFragment newInstance(TitanAlert alert, AlertCoordinator alertCoordinator, ActiveAlertFragment activeAlertFragment) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("ALERT", alert);
        arguments.putSerializable(ALERT_COORDINATOR_ARGUMENT, alertCoordinator);
        ActiveAlertChatFragment chatFragment = new ActiveAlertChatFragment();
        // Kept only as a field, not in the arguments bundle, so a fragment the system recreates
        // has this null and is not told when the alert ends.
        chatFragment.activeAlertFragment = activeAlertFragment;
        chatFragment.setArguments(arguments);
        return chatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            alertCoordinator = (AlertCoordinator) getArguments().getSerializable(ALERT_COORDINATOR_ARGUMENT);
            // Removed once read, so a recreated fragment gets no coordinator and onResume skips
            // the active check.
            getArguments().remove(ALERT_COORDINATOR_ARGUMENT);
        }
    }

    @Override
    public void onDestroy() {
        alertCoordinator = null;
        activeAlertFragment = null;
        super.onDestroy();
    }

    // check to see if this alert is still active before displaying the chat UI
    @Override
    public void onResume() {
        super.onResume();
        // Without a coordinator the alert cannot be checked, so the chat stays as it is.
        if (alertCoordinator == null) {
            return;
        }
        if(!alertCoordinator.hasActiveAlert(alert.getOrgUnit())) {
            // inform the active alert fragment that the alert has ended.
            if(activeAlertFragment != null) {
                activeAlertFragment.alertEnded(alert);
            }
        }
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {

        // With no alert, no menu is inflated and the menu item fields keep their previous values.
        if (alert == null) {
            return;
        }
        boolean canReceiveChatInvitations = alert.getOrgUnit().hasReceiveAlertInvitationRoles();
        if (canReceiveChatInvitations) {
            inflater.inflate(R.menu.more_alert_chat_menu, menu);
        } else {
            inflater.inflate(R.menu.alert_chat_menu, menu);
        }

        audioMenu = menu.findItem(R.id.audio);
        videoMenu = menu.findItem(R.id.video);
        if (canReceiveChatInvitations) {
            moreMenu = menu.findItem(R.id.more);
            addUserMenu = menu.findItem(R.id.add_or_remove_users);
            // The cancel item stays visible only while TalkBack is on; otherwise it is hidden.
            if (!TitanUtils.isAccessibilityTalkBackEnabled()) {
                MenuItem cancel = menu.findItem(R.id.cancel);
                cancel.setVisible(false);
            } else {
                // red type for screen reading cancel
                SpannableString spanString = new SpannableString(getResources().getString(R.string.cancel));
                spanString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.titanRed)), 0, spanString.length(), 0);
                MenuItem cancel = menu.findItem(R.id.cancel);
                cancel.setTitle(spanString);
            }
        } else {
            // Without invitation roles this item is dropped, and moreMenu and addUserMenu are not
            // assigned here.
            menu.removeItem(R.id.add_or_remove_users);
        }
    }

    @Override
    public boolean shouldGoBackToRoot() {
        // Once the alert is no longer active, the chat returns to the root.
        return !alert.isActive();
    }

    @Override
    public void startAlertConference() {
        if (activeAlertFragment != null) {
            activeAlertFragment.startAlertConference(alert);
        }
    }
}
