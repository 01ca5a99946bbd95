/*
 * Prepares the recipient picker for preset broadcasts by deciding which org units it covers and
 * indexing their roles and zones into inherited maps before the inherited buildItems makes the
 * rows. The first constructor takes a given set of org units and always runs in editing mode with
 * no preset. The second takes a preset and picks org units from the preset, the broadcast type and
 * scheduling, then preselects the preset's stored roles, zones and individuals. Order matters:
 * orgUnits must be set before the location lookup, and the organize steps reset each unit's
 * selection to empty, so preselection has to come after them.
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
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.model.user.TitanUser;

public class PresetBroadcastsRecipientsAdapter extends AbstractRecipientsAdapter {

    private TitanPresetBroadcastMessage presetBroadcastMessage;
    private ZonesStore zonesStore;

    public PresetBroadcastsRecipientsAdapter(Context context, TitanUser user, boolean isConferenceBridge, Set<TitanOrgUnit> orgUnits, ZonesStore zonesStore, PresetBroadcastRecipientsListener listener){
        this.listener = listener;
        this.context = context;
        this.user = user;
        this.zonesStore = zonesStore;

        this.orgUnits = new ArrayList<>();
        this.orgUnits = new ArrayList<>(orgUnits);
        this.isConferenceBridge = isConferenceBridge;
        // editingPreset is true and presetBroadcastMessage stays null here, which
        // shouldShowIndividuals handles in its editing branch.
        this.editingPreset = true;

        cleanOrgUnitsForBroadcast();

        this.locationOrgUnits = getOrgsWithSendableLocations();
        this.scheduled = false;

        organizeOrgUnitsAndRoles();
        organizeLocationOrgUnits();

        this.items = buildItems();
    }

    public PresetBroadcastsRecipientsAdapter(Context context, TitanUser user, ZonesStore zonesStore, BroadcastType broadcastType, TitanPresetBroadcastMessage presetBroadcastMessage, boolean scheduled, boolean editingPreset, boolean isConferenceBridge, PresetBroadcastRecipientsListener listener){
        this.listener = listener;
        this.context = context;
        this.user = user;
        this.zonesStore = zonesStore;

        this.editingPreset = editingPreset;
        this.isConferenceBridge = isConferenceBridge;
        this.presetBroadcastMessage = presetBroadcastMessage;
        this.broadcastType = broadcastType;

        // When editing, or when the user may only send presets in the preset's unit, the picker is
        // limited to that single unit.
        if (editingPreset || user.orgUnitsWithSendOnlyPresetPermissions().contains(presetBroadcastMessage.orgUnit)) {
            this.orgUnits = new ArrayList<>();
            this.orgUnits.add(presetBroadcastMessage.orgUnit);
        } else {
            // Otherwise the unit list follows two choices: normal or emergency, and scheduled or
            // immediate, giving four permission sets.
            if (broadcastType == BroadcastType.NORMAL)
                this.orgUnits = scheduled ? this.user.orgUnitsWithScheduleBroadcastPermissions() : this.user.orgUnitsWithSendBroadcastPermissions();
            else
                this.orgUnits = scheduled ? this.user.orgUnitsWithScheduleEmergencyBroadcastPermissions() : this.user.orgUnitsWithSendEmergencyBroadcastPermissions();
        }

        Collections.sort(orgUnits, (o1, o2) -> o1.name.compareTo(o2.name));

        this.locationOrgUnits = getOrgsWithSendableLocations();
        this.scheduled = scheduled;

        organizeOrgUnitsAndRoles();
        organizeLocationOrgUnits();

        // Stored selections are applied only when the preset's unit is on offer, and individuals
        // only when the preset has some.
        if (orgUnits.contains(presetBroadcastMessage.orgUnit)) {
            selectedRecipients.put(presetBroadcastMessage.orgUnit, presetBroadcastMessage.getRoles());
            selectedLocations.put(presetBroadcastMessage.orgUnit, presetBroadcastMessage.getZones());
            if (!presetBroadcastMessage.getIndividuals().isEmpty())
                selectedIndividuals.put(presetBroadcastMessage.orgUnit, presetBroadcastMessage.getIndividuals());
        }

        this.items = buildItems();
    }

    private void organizeLocationOrgUnits() {
        // With no units that have zones, sendableLocations and selectedLocations are left as they
        // were.
        if (locationOrgUnits.size() == 0) return;

        Map<TitanOrgUnit, List<TitanZone>> theSendableLocations = new HashMap<>();
        for (TitanOrgUnit orgUnit : locationOrgUnits) {
            // Each location unit starts with an empty zone selection, which the second constructor
            // then fills for the preset's unit.
            selectedLocations.put(orgUnit, new HashSet<>());
            theSendableLocations.put(orgUnit, zonesStore.getZonesOfOrgUnit(orgUnit.id));
        }
        sendableLocations = theSendableLocations;
    }

    /**
     * Builds three indexes over orgUnits: for example, unit X with Nurse and Admin and unit Y with
     * Nurse give roleData Nurse to [X, Y] and Admin to [X], roleNames [Admin, Nurse], and
     * sendableRoles listing every role of each unit.
     */
    private void organizeOrgUnitsAndRoles() {
        Set<String> rolesSet = new HashSet<>();
        Map<String, List<TitanOrgUnit>> theRoleData = new HashMap<>();
        Map<TitanOrgUnit, List<TitanRole>> theSendableRoles = new HashMap<>();

        for (TitanOrgUnit orgUnit : orgUnits) {
            List<TitanRole> sendableOrgRoles = new ArrayList<>();
            selectedRecipients.put(orgUnit, new HashSet<>());

            for (TitanRole role : orgUnit.roles) {
                rolesSet.add(role.name);

                // This local list is the units already indexed under this role name; it shadows
                // the field of the same name.
                List<TitanOrgUnit> orgUnits = theRoleData.get(role.name);
                if (orgUnits == null)
                    orgUnits = new ArrayList<>();

                orgUnits.add(orgUnit);
                theRoleData.put(role.name, orgUnits);

                sendableOrgRoles.add(role);
            }
            theSendableRoles.put(orgUnit, sendableOrgRoles);
        }

        roleData = theRoleData;
        roleNames = new ArrayList<>(rolesSet);
        sendableRoles = theSendableRoles;

        Collections.sort(roleNames);
    }

    /**
     * A unit counts as having locations whenever the zone lookup returns a list, even an empty
     * one; with no ZonesStore, no unit does.
     */
    private List<TitanOrgUnit> getOrgsWithSendableLocations(){
        List<TitanOrgUnit> orgUnits = new ArrayList<>();
        if (zonesStore == null)
            return orgUnits;

        for (TitanOrgUnit orgUnit : this.orgUnits) {
            List<TitanZone> zones = zonesStore.getZonesOfOrgUnit(orgUnit.id);
            if (zones != null) {
                orgUnits.add(orgUnit);
            }
        }
        return orgUnits;
    }

    public boolean shouldShowIndividuals(){
        // When sending a preset whose unit is send-only-preset, the answer depends solely on that
        // unit's individuals permission.
        if (!editingPreset) {
            if (user.orgUnitsWithSendOnlyPresetPermissions().contains(presetBroadcastMessage.orgUnit)) {
                return user.orgUnitsWithSendBroadcastsToIndividualsPermissions().contains(presetBroadcastMessage.orgUnit);
            }
            // && binds tighter than ||, so this is true when an individuals permission matching
            // the broadcast type and schedule exists in any unit.
            if (broadcastType == BroadcastType.NORMAL)
                return !user.orgUnitsWithSendBroadcastsToIndividualsPermissions().isEmpty() && !scheduled || !user.orgUnitsWithSendBroadcastsToIndividualsAndSchedulePermissions().isEmpty() && scheduled;
            else
                return !user.orgUnitsWithSendEmergencyBroadcastsToIndividualsPermissions().isEmpty() && !scheduled || !user.orgUnitsWithSendEmergencyBroadcastsToIndividualsAndSchedulePermissions().isEmpty() && scheduled;
        }
        else {
            // When editing, a given preset's unit decides; without a preset, any covered unit with
            // the individuals permission is enough.
            if (presetBroadcastMessage != null) {
                return user.orgUnitsWithSendBroadcastsToIndividualsPermissions().contains(presetBroadcastMessage.orgUnit);
            }
            for (TitanOrgUnit orgUnit : orgUnits) {
                if (user.orgUnitsWithSendBroadcastsToIndividualsPermissions().contains(orgUnit))
                    return true;
            }
            return false;
        }
    }

    public interface PresetBroadcastRecipientsListener extends RecipientsListener {
        void selectIndividuals(Map<TitanOrgUnit, Set<PeopleUser>> individualsMap);
    }
}
