/*
 * Prepares the inherited recipient data for choosing poll recipients. It takes the org units where
 * the user may send polls, sorts them by name and keeps only each unit's roles that can receive
 * polls. From these it builds a role-name index, a per-unit role list and an empty selection for
 * every unit not already selected. The items are built last, once all those fields are set.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.user.TitanUser;

public class PollRecipientsAdapter extends AbstractRecipientsAdapter {

    public interface PollRecipientsListener extends RecipientsListener {

    }

    /**
     * A non-null selectedUnits map is used as it is, so the empty sets added below also land in
     * the caller's map.
     */
    public PollRecipientsAdapter(Context context, TitanUser user, PollRecipientsListener listener,
                                 Map<TitanOrgUnit, Set<TitanRole>> selectedUnits) {
        this.context = context;
        this.listener = listener;
        this.orgUnits = user.orgUnitsWithSendPollPermissions();
        if (selectedUnits != null) {
            this.selectedRecipients = selectedUnits;
        }
        // Sorting by name first makes each role's unit list below follow alphabetical unit order.
        Collections.sort(orgUnits, (o1, o2) -> o1.name.compareTo(o2.name));

        Set<String> roleNamesSet = new HashSet<>();
        Map<String, List<TitanOrgUnit>> mapRoleNameToOrgUnit = new HashMap<>();
        Map<TitanOrgUnit, List<TitanRole>> mapOrgUnitToRoles = new HashMap<>();

        for (TitanOrgUnit orgUnit : orgUnits) {
            List<TitanRole> titanRoles = new ArrayList<>();
            if (this.selectedRecipients.get(orgUnit) == null) {
                this.selectedRecipients.put(orgUnit, new HashSet<>());
            }

            for (TitanRole role : orgUnit.roles) {
                if (role.canReceivePolls) {
                    roleNamesSet.add(role.name);
                    // Maps each receiving role name to the units that have it; a unit holding two
                    // roles with the same name is added twice.
                    List<TitanOrgUnit> units = mapRoleNameToOrgUnit.get(role.name);
                    if (units == null) {
                        units = new ArrayList<>();
                    }
                    units.add(orgUnit);
                    mapRoleNameToOrgUnit.put(role.name, units);
                    titanRoles.add(role);
                }
            }
            // A unit with no receiving role still gets an entry, an empty list.
            mapOrgUnitToRoles.put(orgUnit, titanRoles);
        }
        this.roleData = mapRoleNameToOrgUnit;
        // Role names are de-duplicated through the set, then sorted alphabetically on the next
        // lines.
        this.roleNames = new ArrayList<>(roleNamesSet);
        this.sendableRoles = mapOrgUnitToRoles;
        Collections.sort(roleNames);
        items = buildItems();
    }
}
