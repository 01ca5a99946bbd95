/*
 * Builds the recipient choices for a normal or an emergency broadcast from the signed-in user's
 * permissions. The constructor picks the org units the user may send that broadcast type to,
 * filters them with the inherited cleanup step, and then derives three views of them: role names
 * grouped across units, the roles each unit offers, and the zones of units that have locations.
 * Each step reads fields set by the step before, so the constructor's call order matters;
 * `buildItems` runs last on the finished data.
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
import swipe.android.titanHst.data.ZonesStore;
import swipe.android.titanHst.fragments.broadcasts.BroadcastType;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.model.user.TitanUser;

public class BroadcastRecipientsAdapter extends AbstractRecipientsAdapter {

    private ZonesStore zonesStore;

    public BroadcastRecipientsAdapter(Context ctx, TitanUser userParam, boolean isConferenceEnabled, BroadcastType broadcastTypeArg, ZonesStore zonesStoreArg, BroadcastRecipientsListener listenerParam) {
        this.listener = listenerParam;
        this.context = ctx;
        this.user = userParam;
        this.isConferenceBridge = isConferenceEnabled;
        this.zonesStore = zonesStoreArg;
        this.broadcastType = broadcastTypeArg;

        // Any type other than NORMAL is treated as emergency and draws on the emergency-broadcast
        // permission set.
        if (broadcastTypeArg == BroadcastType.NORMAL) {
            this.orgUnits = userParam.orgUnitsWithSendBroadcastPermissions();
        } else {
            this.orgUnits = userParam.orgUnitsWithSendEmergencyBroadcastPermissions();
        }
        this.cleanOrgUnitsForBroadcast();

        // Runs after the cleanup so only the filtered units are checked for zones.
        this.locationOrgUnits = getOrgsWithSendableLocations();
        this.organizeOrgUnitsAndRoles();
        this.organizeLocationOrgUnits();

        this.items = buildItems();
    }


    /**
     * Gives every location-capable unit an empty location selection and caches its zones; with no
     * such units it returns early, leaving `selectedLocations` and `sendableLocations` untouched.
     */
    private void organizeLocationOrgUnits() {
        if (this.locationOrgUnits.size() == 0) {
            return;
        }
        Map<TitanOrgUnit, List<TitanZone>> sendableLocationsHolder = new HashMap<>();
        for (TitanOrgUnit orgUnit : this.locationOrgUnits) {
            this.selectedLocations.put(orgUnit, new HashSet<>());
            sendableLocationsHolder.put(orgUnit, zonesStore.getZonesOfOrgUnit(orgUnit.id));
        }
        sendableLocations = sendableLocationsHolder;
    }

    /**
     * Groups units by role name. For example, unit A with roles Nurse and Admin and unit B with
     * Nurse give roleData {Nurse: [A, B], Admin: [A]} and the sorted roleNames [Admin, Nurse].
     * Each unit also gets an empty recipient selection set.
     */
    private void organizeOrgUnitsAndRoles() {
        Set<String> uniqueRoleNames = new HashSet<>();
        Map<String, List<TitanOrgUnit>> roleDataHolder = new HashMap<>();
        Map<TitanOrgUnit, List<TitanRole>> sendableRolesHolder = new HashMap<>();
        for (TitanOrgUnit orgUnit : orgUnits) {
            List<TitanRole> sendableRoles = new ArrayList<>();
            this.selectedRecipients.put(orgUnit, new HashSet<>());
            for (TitanRole role : orgUnit.roles) {
                uniqueRoleNames.add(role.name);
                List<TitanOrgUnit> associatedOrgUnits = roleDataHolder.get(role.name); // returns null or a list
                if (associatedOrgUnits == null) {
                    associatedOrgUnits = new ArrayList<>();
                }
                associatedOrgUnits.add(orgUnit); //we need to use put in case roledata wasn't made for this key already, otherwise we could use only add
                roleDataHolder.put(role.name, associatedOrgUnits);
                sendableRoles.add(role);
            }
            sendableRolesHolder.put(orgUnit, sendableRoles);
        }
        this.roleData = roleDataHolder;
        this.roleNames = new ArrayList<>(uniqueRoleNames);
        this.sendableRoles = sendableRolesHolder;
        Collections.sort(this.roleNames);
    }

    /**
     * Returns an empty list when no zone store was supplied. Otherwise it keeps each unit whose
     * zone lookup is non-null, even if that list is empty.
     */
    private List<TitanOrgUnit> getOrgsWithSendableLocations() {
        List<TitanOrgUnit> result = new ArrayList<>();
        if (zonesStore == null) {
            return result;
        }
        for (TitanOrgUnit unit : orgUnits) {
            List<TitanZone> zones = zonesStore.getZonesOfOrgUnit(unit.id);
            if (zones != null) {
                result.add(unit);
            }
        }
        return result;
    }


    public interface BroadcastRecipientsListener extends RecipientsListener {
        void selectIndividuals(Map<TitanOrgUnit, Set<PeopleUser>> selectedPeople);
    }

    /**
     * Shows the individuals option only when the user holds individual-send permission for the
     * current broadcast type in at least one org unit.
     */
    public boolean shouldShowIndividuals(){
        if (broadcastType == BroadcastType.NORMAL){
            return !user.orgUnitsWithSendBroadcastsToIndividualsPermissions().isEmpty();
        }else {
            return !user.orgUnitsWithSendEmergencyBroadcastsToIndividualsPermissions().isEmpty();
        }
    }

}
