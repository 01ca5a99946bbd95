/*
 * Prepares the recipient choices for scheduling a normal or emergency broadcast by filling the
 * state of the shared recipients adapter base class. The constructor picks the org units where the
 * user may schedule that type of broadcast and gives each one an empty selection. It then indexes
 * their roles by name and by org unit, and builds the rows only at the end. shouldShowIndividuals
 * tells the screen whether individual people can be picked for the same broadcast type.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.adapters.AbstractRecipientsAdapter;
import swipe.android.titanHst.fragments.broadcasts.BroadcastType;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.model.user.TitanUser;

public class ScheduledBroadcastsRecipientsAdapter extends AbstractRecipientsAdapter {

    public ScheduledBroadcastsRecipientsAdapter(Context context, TitanUser user, boolean isConferenceBridge, BroadcastType broadcastType, ScheduleBroadcastRecipientsListener listener) {
        this.listener = listener;
        this.context = context;
        this.user = user;
        this.broadcastType = broadcastType;
        this.isConferenceBridge = isConferenceBridge;

        if (broadcastType == BroadcastType.NORMAL) {
            this.orgUnits = user.orgUnitsWithScheduleBroadcastPermissions();
        } else {
            this.orgUnits = user.orgUnitsWithScheduleEmergencyBroadcastPermissions();
        }

        // Runs before the indexing below, so only the org units it leaves in place are indexed.
        cleanOrgUnitsForBroadcast();

        Set<String> roleNames = new HashSet<>();
        Map<String, List<TitanOrgUnit>> roleData = new HashMap<>();
        Map<TitanOrgUnit, List<TitanRole>> sendableRoles = new HashMap<>();

        // Example: unit A with roles Nurse and Admin plus unit B with Nurse give role names
        // [Admin, Nurse], Nurse mapped to [A, B], and A mapped to both of its roles.
        for (TitanOrgUnit orgUnit : this.orgUnits) {

            List<TitanRole> ouRoles = new ArrayList<>();
            this.selectedRecipients.put(orgUnit, new HashSet<>());

            for (TitanRole role : orgUnit.roles) {
                roleNames.add(role.name);

                List<TitanOrgUnit> roleDataForName = roleData.get(role.name);
                if (roleDataForName == null) {
                    roleDataForName = new ArrayList<>();
                }
                roleDataForName.add(orgUnit);
                roleData.put(role.name, roleDataForName);

                ouRoles.add(role);
            }
            sendableRoles.put(orgUnit, ouRoles);
        }

        this.roleData = roleData;
        // The set has already removed role names repeated across org units before they are sorted.
        this.roleNames = new ArrayList<>(roleNames);
        this.sendableRoles = sendableRoles;
        Collections.sort(this.roleNames);
        // Rows are built only after every field above has been assigned.
        this.items = buildItems();
    }

    /**
     * Individuals can be chosen only when the user has at least one org unit that allows both
     * sending to individuals and scheduling for this broadcast type.
     */
    public boolean shouldShowIndividuals() {
        if (this.broadcastType == BroadcastType.NORMAL) {
            return !user.orgUnitsWithSendBroadcastsToIndividualsAndSchedulePermissions().isEmpty();
        } else {
            return !user.orgUnitsWithSendEmergencyBroadcastsToIndividualsAndSchedulePermissions().isEmpty();
        }
    }

    // Extend Recipients Listener with Schedule options
    public interface ScheduleBroadcastRecipientsListener extends AbstractRecipientsAdapter.RecipientsListener {
        /**
         * Receives the chosen people grouped by org unit.
         */
        void selectIndividuals(Map<TitanOrgUnit, Set<PeopleUser>> individuals);
    }
}
