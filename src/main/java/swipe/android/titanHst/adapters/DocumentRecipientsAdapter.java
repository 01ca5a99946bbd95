/*
 * Prepares a document recipients picker from the org units the user may broadcast to, then builds
 * its rows with the inherited buildItems. The constructor sorts those units by name and makes sure
 * each one has a selection set. In one pass it also builds three lookups over their roles: role
 * name to units, unit to its roles, and the sorted distinct role names.
 */
package swipe.android.titanHst.adapters;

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

public class DocumentRecipientsAdapter extends AbstractRecipientsAdapter {

    public interface DocumentRecipientsListener extends RecipientsListener {}

    public DocumentRecipientsAdapter(TitanUser user, DocumentRecipientsListener listener, Map<TitanOrgUnit, Set<TitanRole>> initialTargets) {

        this.listener = listener;

        this.orgUnits = user.orgUnitsWithSendBroadcastPermissions();

        // The passed map is used as it is, not copied, so the empty sets added below also appear
        // in the caller's map.
        if (initialTargets != null) this.selectedRecipients = initialTargets;

        Collections.sort(orgUnits, (o1, o2) -> o1.name.compareTo(o2.name));


        // iterate over orgUnits and set selectedRecipients
        Set<String> allRoles = new HashSet<>();
        Map<String, List<TitanOrgUnit>> roleData = new HashMap<>();
        Map<TitanOrgUnit, List<TitanRole>> allSendableRoles = new HashMap<>();

        // build all data structures in 1 pass
        for (TitanOrgUnit orgUnit : orgUnits) {
            List<TitanRole> orgUnitRoles = new ArrayList<>();

            // Units missing from the initial targets get an empty set, so a lookup by any listed
            // unit finds a set.
            if (this.selectedRecipients.get(orgUnit) == null) {
                this.selectedRecipients.put(orgUnit, new HashSet<>());
            }

            for (TitanRole role : orgUnit.roles) {
                allRoles.add(role.name);

                // Keyed by role name, so same-named roles in different units share one list.
                // Example: units A (Admin, Staff) and B (Staff) give Staff → [A, B], Admin → [A],
                // and roleNames [Admin, Staff]. Each list follows the name order of orgUnits.
                List<TitanOrgUnit> orgUnitsWithRole = roleData.get(role.name);
                if (orgUnitsWithRole == null) {
                    orgUnitsWithRole = new ArrayList<>();
                }

                orgUnitsWithRole.add(orgUnit);

                roleData.put(role.name, orgUnitsWithRole);
                orgUnitRoles.add(role);
            }

            allSendableRoles.put(orgUnit, orgUnitRoles);
        }

        this.roleData = roleData;
        this.roleNames = new ArrayList<>(allRoles);
        this.sendableRoles = allSendableRoles;

        Collections.sort(roleNames);

        items = buildItems();
    }
}
