/*
 * Defines the app's tabs. For each tab it gives a plain title, a title string resource, icons for
 * the selected and unselected state, and the container fragment that wraps the tab's content.
 * tabTypesForUser builds a user's ordered tab list from their memberships and permission flags.
 */
package swipe.android.titanHst.activities.tabs;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.TabContainerFragment;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.userchat.ChatTabContainerFragment;
import swipe.android.titanHst.model.user.TitanUser;

public enum TabType {
    SOS,
    CHAT,
    MESSAGES,
    SEND,
    INBOX,
    SEND_TIP,
    TMED,
    SCREENING,
    FILES,
    NO_MEMBERSHIPS;

    /**
     * Plain lowercase labels. TMED is the one mixed-case title.
     */
    public String title() {
        switch(this) {
            case SOS:
                return "sos";
            case CHAT:
                return "chat";
            case MESSAGES:
                return "messages";
            case SEND:
                return "send";
            case INBOX:
                return "inbox";
            case SEND_TIP:
                return "send tip";
            case TMED:
                return "tMed";
            case SCREENING:
                return "screening";
            case NO_MEMBERSHIPS:
                return "no memberships";
            case FILES:
                return "files";
        }
        return null;
    }

    public int titleId() {
        switch (this) {
            case SOS:
                return R.string.sos_tab_title;
            case CHAT:
                return R.string.chat_tab_title;
            case MESSAGES:
                return R.string.messages_tab_title;
            case SEND:
                return R.string.send_tab_title;
            case INBOX:
                return R.string.inbox_tab_title;
            case SEND_TIP:
                return R.string.tip_tab_title;
            case TMED:
                return R.string.tmed;
            case SCREENING:
                return R.string.screening_lower;
            case NO_MEMBERSHIPS:
                return R.string.no_memberships_tab_title;
            case FILES:
                return R.string.files_tab_title;
        }
        return R.string.sos_title;
    }

    /**
     * Only CHAT gets the chat-specific container. Every other tab wraps its fragment in a plain
     * container that is also given the tab's type.
     */
    public TabContainerFragment container(BaseFragment fragment) {
        if (this == CHAT) {
            return ChatTabContainerFragment.newInstance(fragment);
        }

        return TabContainerFragment.newInstance(this, fragment);
    }

    /**
     * MESSAGES and INBOX share the inbox icons. NO_MEMBERSHIPS returns the same icon whatever
     * isSelected is.
     */
    public int drawable(boolean isSelected) {
        switch(this) {
            case SOS: {
                if(isSelected) {
                    return R.drawable.sos_tab_selected;
                } else {
                    return R.drawable.sos_tab;
                }
            }
            case CHAT: {
                if(isSelected) {
                    return R.drawable.chat_tab_selected;
                } else {
                    return R.drawable.chat_tab;
                }
            }
            case MESSAGES:
            case INBOX: {
                if(isSelected) {
                    return R.drawable.inbox_tab_selected;
                } else {
                    return R.drawable.inbox_tab;
                }
            }
            case SEND: {
                if(isSelected) {
                    return R.drawable.send_tab_selected;
                } else {
                    return R.drawable.send_tab;
                }
            }
            case SEND_TIP: {
                if(isSelected) {
                    return R.drawable.tip_tab_selected;
                } else {
                    return R.drawable.tip_tab;
                }
            }
            case TMED: {
                if(isSelected) {
                    return R.drawable.t_med_tab_selected;
                } else {
                    return R.drawable.t_med_tab;
                }
            }
            case SCREENING: {
                if (isSelected) {
                    return R.drawable.screening_tab_selected;
                } else {
                    return R.drawable.screening_tab;
                }
            }
            case NO_MEMBERSHIPS: {
                return R.drawable.broadcasts_tab_selected;
            }
            case FILES: {
                if(isSelected) {
                    return R.drawable.files_tab_selected;
                } else {
                    return R.drawable.files_tab;
                }
            }
        }
        return 0;
    }

    /**
     * The order of the checks below is the order of the tabs. Once the membership check passes,
     * INBOX is always added, so the insert at index 1 further down always has a valid position.
     */
    public static List<TabType> tabTypesForUser(TitanUser user) {
        List<TabType> result = new ArrayList<>();

        // A user with no memberships gets only NO_MEMBERSHIPS, not even INBOX.
        if(user.memberships.size() == 0) {
            result.add(NO_MEMBERSHIPS);
            return result;
        }

        if (user.sendsAlerts) {
            result.add(SOS);
        }

        if (user.isMedicalProvider || user.sendsMedicalRequests) {
            result.add(TMED);
        }

        if (user.canChat) {
            result.add(CHAT);
        }

        result.add(INBOX);

        // FILES is left out when the user is in an org with the manage-covid-reports permission,
        // or when TMED was already added.
        if (!user.inOrgWithManageCovidReportsPermission() && !result.contains(TMED)) {
            result.add(FILES);
        }

        // Need at least one org unit to send tips to
        if ( !user.sendsAlerts && user.orgUnitsWithEnabledAnonymousTips().size() > 0) {
            // Users who send alerts never get SEND_TIP, even when they have tip-enabled org units.
            result.add(SEND_TIP);
        }

        // Any one of these sending permissions is enough to add SEND.
        if (user.sendsBroadcasts || user.sendOnlyPresetBroadcasts || user.sendsEmergencyBroadcasts || user.locksdownOrgUnit || user.sendsPopulationStatusRequests || user.sendsPollRequests) {
            result.add(SEND);
        }

        // SCREENING is inserted second, and only while fewer than five tabs were chosen. Example:
        // a chat-only user in such an org gets CHAT, INBOX; size 2 is below 5, so the result is
        // CHAT, SCREENING, INBOX. A user with SOS, TMED, CHAT, INBOX and SEND already has five
        // tabs and gets no SCREENING.
        if (result.size() < 5 && user.inOrgWithManageCovidReportsPermission()) {
            result.add(1, SCREENING);
        }

        return result;
    }
}
