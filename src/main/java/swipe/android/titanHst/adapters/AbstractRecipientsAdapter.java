/*
 * Builds and drives a recipient picker list in which the user chooses who receives a broadcast,
 * grouped three ways: by site (a section per org unit listing its sendable roles), by role (a
 * section per role listing the sites that have it), or by location (a section per org unit listing
 * its zones). Subclasses fill the org unit, role and location collections and assign the result of
 * buildItems to items. onBindViewHolder then maps each flat row to a layout and wires taps into
 * the shared selection maps. Choosing a tab in the tab-bar row switches the grouping mode and
 * rebuilds the rows. Every selection change calls listener.recipientsChanged, and getRecipients,
 * getZones and getSelectedIndividuals return only the non-empty selections.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.adapters.broadcasts.BroadcastRecipientsAdapter;
import swipe.android.titanHst.adapters.broadcasts.PresetBroadcastsRecipientsAdapter;
import swipe.android.titanHst.adapters.broadcasts.ScheduledBroadcastsRecipientsAdapter;
import swipe.android.titanHst.fragments.broadcasts.BroadcastType;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.hardware.TitanZone;
import swipe.android.titanHst.model.people.PeopleUser;
import swipe.android.titanHst.model.user.TitanUser;

public abstract class AbstractRecipientsAdapter extends RecyclerView.Adapter<AbstractRecipientsAdapter.RecipientsViewHolder> implements TabLayout.OnTabSelectedListener {
    /**
     * Source of the permission lists that cleanOrgUnitsForBroadcast filters against.
     */
    protected TitanUser user;
    protected BroadcastType broadcastType;
    protected List<TitanOrgUnit> orgUnits;
    protected Map<String, List<TitanOrgUnit>> roleData;
    protected List<String> roleNames;
    protected Context context;
    /**
     * Current grouping mode. It starts at SITES, onTabSelected is the only place it changes, and
     * both buildItems and onBindViewHolder branch on it.
     */
    private SelectingByMode selectingByMode = SelectingByMode.SITES;
    /**
     * Roles listed under each site in site mode. The select-all label and toggle compare against
     * the size of each list.
     */
    protected Map<TitanOrgUnit, List<TitanRole>> sendableRoles = new HashMap<>();
    /**
     * Roles chosen per site. The click handlers and select-all mutate these sets in place, so each
     * site that appears in the list needs a set here before its rows are bound or tapped.
     */
    protected Map<TitanOrgUnit, Set<TitanRole>> selectedRecipients = new HashMap<>();
    /**
     * Maps a role object to the position of its site's header row, so toggling that role refreshes
     * only the header's select-all label.
     */
    private Map<TitanRole, Integer> orgUnitIndex = new HashMap<>();
    /**
     * Maps role name concatenated with site name to the position of that role's section header.
     * For example, role "Nurse" at site "North" gives the key "NurseNorth".
     */
    private Map<String, Integer> roleIndex = new HashMap<>();
    /**
     * Sites that have a location section. When this list is non-empty, the tab bar is shown even
     * if there is only one site.
     */
    protected List<TitanOrgUnit> locationOrgUnits = new ArrayList<>();
    protected Map<TitanOrgUnit, List<TitanZone>> sendableLocations = new HashMap<>();
    protected Map<TitanOrgUnit, Set<TitanZone>> selectedLocations = new HashMap<>();
    /**
     * Maps a zone to the position of its site header in location mode, used by zoneClicked to
     * refresh that header.
     */
    private Map<TitanZone, Integer> orgUnitLocationIndex = new HashMap<>();
    private Map<String, Integer> locationIndex = new HashMap<>();
    /**
     * Flat row list read by getItemCount, getItemViewType and onBindViewHolder. It is replaced
     * whenever buildItems runs after a tab change or an individuals update.
     */
    protected List<RecipientsItem> items;
    protected boolean scheduled;
    protected boolean isConferenceBridge;
    protected boolean editingPreset;
    protected RecipientsListener listener;
    /**
     * Individually chosen users per site. updateSelectedRecipients replaces this map by reference
     * and it is passed as is to the listener when the individuals row is tapped.
     */
    protected Map<TitanOrgUnit, Set<PeopleUser>> selectedIndividuals = new HashMap<>();

    protected void cleanOrgUnitsForBroadcast() {
        // A null or empty list is left unchanged, so no filtering or sorting happens.
        if (orgUnits == null || orgUnits.size() == 0) {
            return;
        }

        List <TitanOrgUnit> orgUnitsTemp = new ArrayList<>();
        for (TitanOrgUnit orgUnit : orgUnits) {
            // The scheduled check comes first, so when scheduled and isConferenceBridge are both
            // set, only the schedule permissions decide. A scheduled broadcast type other than
            // NORMAL or EMERGENCY keeps no sites.
            if (scheduled) {
                if ((broadcastType == BroadcastType.NORMAL
                        && user.orgUnitsWithScheduleBroadcastPermissions().contains(orgUnit)) ||
                        (broadcastType == BroadcastType.EMERGENCY
                                && user.orgUnitsWithScheduleEmergencyBroadcastPermissions().contains(orgUnit))) {
                    orgUnitsTemp.add(orgUnit);
                }
            } else if (isConferenceBridge) {
                if (user.orgUnitsWithConferenceBridgeEnabled().contains(orgUnit)) {
                    orgUnitsTemp.add(orgUnit);
                }
            } else {
                // Outside the scheduled and conference-bridge cases, every site is kept.
                orgUnitsTemp.add(orgUnit);
            }

        }
        // orgUnits now points at the same list that is sorted next, so it ends up sorted too.
        // compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        orgUnits = orgUnitsTemp;
        Collections.sort(orgUnitsTemp, (lhs, rhs) -> lhs.name.compareTo(rhs.name));
    }

    /**
     * Builds rows in this order: the optional individuals block, the tab bar, the poll header,
     * then the sections for the current mode. Each section-row index stored here is the position
     * of that section's header, so a row's change refreshes the header's select-all label.
     */
    protected List<RecipientsItem> buildItems() {
        // Each call starts a fresh list. Callers must assign it to items and notify the adapter
        // themselves.
        List<RecipientsItem> items = new ArrayList<>();

        //Clear out and refill these maps as we create the data set.
        orgUnitIndex.clear();
        // Only these two index maps are emptied here before the positions are recorded again.
        roleIndex.clear();

        // The individuals block appears only for the three subclasses whose shouldShowIndividuals
        // returns true. It adds three rows: a header, the chevron row (view type 17, carrying the
        // description text in its name), and a second header that introduces the groups.
        if ((this instanceof BroadcastRecipientsAdapter && ((BroadcastRecipientsAdapter) this).shouldShowIndividuals())
                || (this instanceof ScheduledBroadcastsRecipientsAdapter && ((ScheduledBroadcastsRecipientsAdapter) this).shouldShowIndividuals())
                || (this instanceof PresetBroadcastsRecipientsAdapter && ((PresetBroadcastsRecipientsAdapter) this).shouldShowIndividuals())) {
            // A preset adapter in editing mode uses the "optional" wording for both headers.
            items.add(new RecipientsItem(5, getStringResource((this instanceof PresetBroadcastsRecipientsAdapter && editingPreset) ?
                    R.string.send_to_individuals_optional : R.string.send_to_individuals).toUpperCase()));
            String individualsText = getIndividualsDescriptionText();
            items.add(new RecipientsItem(17, getStringResource(R.string.select_individual_users), individualsText));
            items.add(new RecipientsItem(5, getStringResource((this instanceof PresetBroadcastsRecipientsAdapter && editingPreset) ?
                    R.string.send_to_groups_optional : R.string.send_to_groups).toUpperCase()));
        }

        // The tab bar row is added only when another mode can be reached: more than one site, or
        // any location site. With one site and no locations, only the site view is built.
        if (orgUnits.size() > 1 || locationOrgUnits.size() > 0) {
            items.add(new RecipientsItem(12));
        }

        // Poll adapters get one extra header above the sections.
        if (this instanceof PollRecipientsAdapter) {
            items.add(new RecipientsItem(5, getStringResource(R.string.who_will_recieve_poll).toUpperCase()));
        }

        if (selectingByMode == SelectingByMode.ROLES) {
            // Sorts the shared roleNames list in place, case-insensitively.
            Collections.sort(roleNames, (lhs, rhs) -> lhs.toLowerCase().compareTo(rhs.toLowerCase()));
            for (String role : roleNames) {
                List<TitanOrgUnit> units = roleData.get(role);
                if (units == null || units.isEmpty()) {
                    continue;
                }

                // Role section header: orgUnit is null and name is the role, so binding sends its
                // select-all to the role-wide toggle.
                items.add(new RecipientsItem(role, null, role, true, false));
                int index = items.size() - 1;
                // Sorting roleData's own list in place keeps its last element equal to the last
                // row of the section. onBindViewHolder relies on this to hide the end line.
                Collections.sort(units, (o1, o2) -> o1.name.toLowerCase().compareTo(o2.name.toLowerCase()));

                for (TitanOrgUnit orgUnit : units) {
                    // Every site row in this role section records the header position under the
                    // role-plus-site key used by orgUnitClicked.
                    roleIndex.put(role+orgUnit.name, index);
                    items.add(new RecipientsItem(orgUnit.name, orgUnit, role, false,false));
                }
            }
        } else if (selectingByMode == SelectingByMode.SITES) {
            // Site mode follows orgUnits order, which cleanOrgUnitsForBroadcast sorts by name.
            for (TitanOrgUnit orgUnit : orgUnits) {
                items.add(new RecipientsItem(orgUnit.name, orgUnit, null, true, false));
                int index = items.size() - 1;
                // A site with no entry in sendableRoles gets a header with no rows beneath it.
                List<TitanRole> roles = sendableRoles.get(orgUnit);
                if (roles != null) {
                    for (TitanRole role : roles) {
                        orgUnitIndex.put(role, index);
                        items.add(new RecipientsItem(role.name, orgUnit, role.name, false,false));
                    }
                }
            }
        } else {
            // Location mode adds a header per location site (flagged as a location header)
            // followed by one row per zone.
            for (TitanOrgUnit orgUnit : locationOrgUnits) {
                items.add(new RecipientsItem(orgUnit.name, orgUnit, null, true, true));
                int index = items.size() - 1;
                List<TitanZone> zones = sendableLocations.get(orgUnit);
                if (zones != null) {
                    for (TitanZone zone : zones) {
                        orgUnitLocationIndex.put(zone, index);
                        items.add(new RecipientsItem(zone, orgUnit));
                    }
                }
            }
        }

        return items;
    }

    @Override
    public int getItemCount() {
        // items has no initial value, so a subclass must assign it before the RecyclerView first
        // asks for the count.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public RecipientsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the five view types that RecipientsItem produces (3, 5, 12, 16, 17) are mapped to
        // layouts.
        int layout = 0;
        switch (viewType) {
            case 3:
                layout = R.layout.item_sub_view;
                break;
            case 12:
                layout = R.layout.item_recipient_location_option;
                break;
            case 5:
                layout = R.layout.section_header;
                break;
            case 16:
                layout = R.layout.item_text_button;
                break;
            case 17:
                layout = R.layout.item_profile_chevron;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new RecipientsViewHolder(view, viewType);
    }

    private String getStringResource(int resourceId) {
        return context.getResources().getString(resourceId);
    }

    @Override
    public void onBindViewHolder(final RecipientsViewHolder holder, int position) {
        final RecipientsItem item = items.get(position);
        switch (item.viewType) {
            case 16:
                //Select all button
                holder.titleText.setText(item.title);
                // A header with a site is a per-site select-all, split into zones or roles by
                // isLocationHeader. A header without a site belongs to a role section.
                if (item.orgUnit != null) {
                    if (item.isLocationHeader) {
                        holder.selectAllButton.setOnClickListener(view -> selectAllZonesClicked(item.orgUnit));
                        // The label is chosen by comparing counts only. For example, with 3
                        // sendable zones and 3 selected, it reads "deselect all"; with 2 of 3
                        // selected, it reads "select all".
                        if (selectedLocations.get(item.orgUnit).size() == sendableLocations.get(item.orgUnit).size()) {
                            holder.selectAllButton.setText(R.string.deselect_all);
                        } else {
                            holder.selectAllButton.setText(R.string.select_all);
                        }
                    } else {
                        holder.selectAllButton.setOnClickListener(view -> selectAllClicked(item.orgUnit));
                        if (selectedRecipients.get(item.orgUnit).size() == sendableRoles.get(item.orgUnit).size()) {
                            holder.selectAllButton.setText(R.string.deselect_all);
                        } else {
                            holder.selectAllButton.setText(R.string.select_all);
                        }
                    }
                } else {
                    // Role headers keep the role in name. Their label reflects whether every site
                    // offering that role already has it selected.
                    holder.selectAllButton.setOnClickListener(view -> selectAllClicked(item.name));
                    if (isRoleSelectedInAllOrgUnits(item.name)) {
                        holder.selectAllButton.setText(R.string.deselect_all);
                    } else {
                        holder.selectAllButton.setText(R.string.select_all);
                    }
                }
                break;
            case 3:
                //ListView item
                holder.titleText.setText(item.title);

                if (selectingByMode == SelectingByMode.ROLES) {
                    //Role view (Sections by Role, entries are sites w/ role)
                    boolean endOfSection = false;
                    //Check if this is the end of section to determine whether the endline needs displayed
                    List<TitanOrgUnit> orgArr = roleData.get(item.name);
                    // Compares by reference against the last site in roleData's list for this
                    // role. buildItems sorted that same list, so the match falls on the last row
                    // of the section.
                    if (orgArr != null && orgArr.get(orgArr.size() - 1) == item.orgUnit) {
                        endOfSection = true;
                    }
                    holder.lastLineView.setVisibility(endOfSection ? View.INVISIBLE : View.VISIBLE);
                    holder.extraLineView.setVisibility(endOfSection ? View.INVISIBLE : View.VISIBLE);
                    // The whole row and the checkbox both call the same handler, so tapping either
                    // one toggles the selection.
                    holder.selectionView.setOnClickListener(view -> orgUnitClicked(item.name, item.orgUnit, holder));
                    holder.selectionCheckbox.setOnClickListener(view -> orgUnitClicked(item.name, item.orgUnit, holder));
                    Set<TitanRole> selectedRoles = selectedRecipients.get(item.orgUnit);
                    // The role object is fetched from the site by name, and the checkbox shows
                    // whether that object is in the site's selected set.
                    TitanRole role = item.orgUnit.getRole(item.name);
                    holder.selectionCheckbox.setChecked(selectedRoles != null && selectedRoles.contains(role));

                } else if (selectingByMode == SelectingByMode.SITES) {
                    //Site view (Sections by site, entries are roles)
                    List<TitanRole> orgArr = sendableRoles.get(item.orgUnit);
                    boolean endOfSection = false;
                    //Check if this is the end of section to determine whether the endline needs displayed
                    if (orgArr.get(orgArr.size() - 1).name.equals(item.name)) {
                        endOfSection = true;
                    }
                    holder.lastLineView.setVisibility(endOfSection ? View.INVISIBLE : View.VISIBLE);
                    holder.extraLineView.setVisibility(endOfSection ? View.INVISIBLE : View.VISIBLE);
                    holder.selectionView.setOnClickListener(view -> roleClicked(item.name, item.orgUnit, holder));
                    holder.selectionCheckbox.setOnClickListener(view -> roleClicked(item.name, item.orgUnit, holder));
                    Set<TitanRole> selectedRoles = selectedRecipients.get(item.orgUnit);
                    TitanRole role = item.orgUnit.getRole(item.name);
                    holder.selectionCheckbox.setChecked(selectedRoles != null && selectedRoles.contains(role));

                } else {
                    List<TitanZone> orgArr = sendableLocations.get(item.orgUnit);
                    boolean endOfSection = false;
                    //Check if this is the end of section to determine whether the endline needs displayed
                    if (orgArr.get(orgArr.size() - 1).getName().equals(item.name)) {
                        endOfSection = true;
                    }
                    holder.lastLineView.setVisibility(endOfSection ? View.INVISIBLE : View.VISIBLE);
                    holder.extraLineView.setVisibility(endOfSection ? View.INVISIBLE : View.VISIBLE);
                    holder.selectionView.setOnClickListener(view -> zoneClicked(item, item.orgUnit, holder));
                    holder.selectionCheckbox.setOnClickListener(view -> zoneClicked(item, item.orgUnit, holder));
                    Set<TitanZone> selectedZones = selectedLocations.get(item.orgUnit);
                    holder.selectionCheckbox.setChecked(selectedZones != null && selectedZones.contains(item.zone));

                }

                break;
            case 5:
                //Section header
                holder.titleText.setText(item.title);
                break;
            case 12:
                //Segmented control/tabbar
                ViewGroup segmentedControl = (ViewGroup) holder.recipientTabs.getChildAt(0);
                View locationTab = segmentedControl.getChildAt(2);
                View roleTab = segmentedControl.getChildAt(1);

                // Hides tabs whose mode has nothing to show. For example, one site with two
                // location sites hides only the roles tab.
                if (orgUnits.size() == 1 && locationOrgUnits.size() == 0) {
                    roleTab.setVisibility(View.GONE);
                    locationTab.setVisibility(View.GONE);
                } else if (locationOrgUnits.size() == 0) {
                    locationTab.setVisibility(View.GONE);
                } else if (orgUnits.size() == 1) {
                    roleTab.setVisibility(View.GONE);
                }

                // Tab selections are routed to this adapter's onTabSelected, which rebuilds the
                // list for the new mode.
                holder.recipientTabs.addOnTabSelectedListener(this);
                break;
            case 17:
                //Profile layout/Row item, used for 'select individual users row', not title.
                holder.titleText.setText(item.title);
                holder.descriptionText.setText(item.name);
                holder.itemView.setOnClickListener(view -> {
                    // The current selectedIndividuals map is passed to whichever of the three
                    // listener subtypes is set. Any other listener type ignores the tap.
                    if (listener instanceof BroadcastRecipientsAdapter.BroadcastRecipientsListener) {
                        ((BroadcastRecipientsAdapter.BroadcastRecipientsListener) listener).selectIndividuals(selectedIndividuals);
                    } else if (listener instanceof ScheduledBroadcastsRecipientsAdapter.ScheduleBroadcastRecipientsListener) {
                        ((ScheduledBroadcastsRecipientsAdapter.ScheduleBroadcastRecipientsListener) listener).selectIndividuals(selectedIndividuals);
                    } else if (listener instanceof PresetBroadcastsRecipientsAdapter.PresetBroadcastRecipientsListener) {
                        ((PresetBroadcastsRecipientsAdapter.PresetBroadcastRecipientsListener) listener).selectIndividuals(selectedIndividuals);
                    }
                });

                break;
            default:
                break;
        }
    }

    /**
     * Checks roles, then zones, then individuals, and returns true at the first non-empty set. If
     * the maps are empty or hold only empty sets, it returns false.
     */
    public boolean hasRecipients() {
        for (Map.Entry<TitanOrgUnit, Set<TitanRole>> orgUnitSetEntry : selectedRecipients.entrySet()) {
            if (orgUnitSetEntry.getValue().isEmpty()) {
                continue;
            }
            return true;
        }

        for (Map.Entry<TitanOrgUnit, Set<TitanZone>> orgUnitSetEntry : selectedLocations.entrySet()) {
            if (orgUnitSetEntry.getValue().isEmpty()) {
                continue;
            }
            return true;
        }

        for (Map.Entry<TitanOrgUnit, Set<PeopleUser>> orgUnitSetEntry : selectedIndividuals.entrySet()) {
            if (orgUnitSetEntry.getValue().isEmpty()) {
                continue;
            }
            return true;
        }

        return false;
    }

    public String getIndividualsDescriptionText() {
        String individualsText = "";
        // "None selected" is used only when the map has no keys at all. A site present with an
        // empty set still gets its own line, showing a count of 0.
        if (selectedIndividuals.isEmpty()) {
            individualsText = getStringResource(R.string.none_selected);
        }

        int i = 0;
        // Adds one formatted line per site with a non-null set, separated by newlines and
        // following the map's iteration order. For example, two sites with 2 and 1 users give two
        // lines joined by "\n".
        for (TitanOrgUnit titanOrgUnit : selectedIndividuals.keySet()) {
            if (selectedIndividuals.get(titanOrgUnit) != null) {
                int size = selectedIndividuals.get(titanOrgUnit).size();
                individualsText = individualsText + context.getResources().getString(R.string.org_users_selected, titanOrgUnit.name, size);
                if (i != selectedIndividuals.keySet().size() - 1) {
                    individualsText = individualsText + "\n";
                }
                i++;
            }
        }
        return individualsText;
    }

    public Map<TitanOrgUnit, Set<TitanRole>> getRecipients() {
        // The returned map is new, but the sets in it are the same objects the adapter keeps
        // mutating.
        Map<TitanOrgUnit, Set<TitanRole>> selected = new HashMap<>();
        for (Map.Entry<TitanOrgUnit, Set<TitanRole>> entry : selectedRecipients.entrySet()) {
            //Purge empties
            if (entry.getValue().isEmpty()) {
                continue;
            }
            selected.put(entry.getKey(), entry.getValue());
        }

        return selected;
    }

    /**
     * Same filtering as getRecipients: sites with an empty user set are left out.
     */
    public Map<TitanOrgUnit, Set<PeopleUser>> getSelectedIndividuals() {
        Map<TitanOrgUnit, Set<PeopleUser>> selectedUsers = new HashMap<>();
        for (Map.Entry<TitanOrgUnit, Set<PeopleUser>> entry : selectedIndividuals.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            selectedUsers.put(entry.getKey(), entry.getValue());
        }
        return selectedUsers;
    }

    /**
     * Same filtering for zones: only sites with at least one selected zone are returned.
     */
    public Map<TitanOrgUnit, Set<TitanZone>> getZones() {
        Map<TitanOrgUnit, Set<TitanZone>> zones = new HashMap<>();
        for (Map.Entry<TitanOrgUnit, Set<TitanZone>> entry : selectedLocations.entrySet()) {
            //Purge empties
            if (entry.getValue().isEmpty()) {
                continue;
            }
            zones.put(entry.getKey(), entry.getValue());
        }

        return zones;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tabs without a tag are ignored. Reselecting the current mode does not rebuild the list.
        if (tab.getTag() == null) {
            return;
        }
        SelectingByMode newTag = (SelectingByMode) tab.getTag();
        if (selectingByMode == newTag) {
            return;
        }
        selectingByMode = newTag;
        items = buildItems();
        notifyDataSetChanged();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Toggles a whole site: if the counts match, all roles are cleared; otherwise every sendable
     * role is added. A full refresh follows because every row in the section changes.
     */
    private void selectAllClicked(TitanOrgUnit orgUnit) {
        if (selectedRecipients.get(orgUnit).size() == sendableRoles.get(orgUnit).size()) {
            selectedRecipients.get(orgUnit).clear();
        } else {
            selectedRecipients.get(orgUnit).addAll(sendableRoles.get(orgUnit));
        }
        this.notifyDataSetChanged();
        listener.recipientsChanged();
    }

    /**
     * Same count-based toggle for a site's zones in location mode.
     */
    private void selectAllZonesClicked(TitanOrgUnit orgUnit) {
        if (selectedLocations.get(orgUnit).size() == sendableLocations.get(orgUnit).size()) {
            selectedLocations.get(orgUnit).clear();
        } else {
            selectedLocations.get(orgUnit).addAll(sendableLocations.get(orgUnit));
        }
        this.notifyDataSetChanged();
        listener.recipientsChanged();
    }

    private void selectAllClicked(String role) {
        // The all-selected state is read once before any change, so every site moves in the same
        // direction instead of flipping one by one.
        boolean isRoleSelectedInAllOrgUnits = isRoleSelectedInAllOrgUnits(role);

        for (TitanOrgUnit orgUnit : orgUnits) {
            TitanRole titanRole = orgUnit.getRole(role);
            // Sites that lack this role are skipped, both here and in isRoleSelectedInAllOrgUnits.
            if (titanRole == null) continue;

            Set<TitanRole> orgUnitSet = selectedRecipients.get(orgUnit);
            if (isRoleSelectedInAllOrgUnits) {
                orgUnitSet.remove(titanRole);
            } else {
                orgUnitSet.add(titanRole);
            }
        }

        notifyDataSetChanged();
        listener.recipientsChanged();
    }

    /**
     * Returns true when no site lacks the role in its selected set. If no site offers the role at
     * all, the loop finds nothing and the result is true.
     */
    private boolean isRoleSelectedInAllOrgUnits(String role) {
        for (TitanOrgUnit orgUnit : orgUnits) {
            TitanRole titanRole = orgUnit.getRole(role);
            if (titanRole == null) continue;
            Set<TitanRole> orgUnitSet = selectedRecipients.get(orgUnit);
            if (!orgUnitSet.contains(titanRole)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The checkbox is set directly so the tapped row updates at once. The stored index then
     * refreshes this site's header.
     */
    private void roleClicked(String role, TitanOrgUnit orgUnit, RecipientsViewHolder holder) {
        Set<TitanRole> orgUnitSet = selectedRecipients.get(orgUnit);
        TitanRole titanRole = orgUnit.getRole(role);
        //If it is found in the set already, then setSelected false, remove it, otherwise true add it.
        if (orgUnitSet.contains(titanRole)) {
            orgUnitSet.remove(titanRole);
            holder.selectionCheckbox.setChecked(false);
        } else {
            orgUnitSet.add(titanRole);
            holder.selectionCheckbox.setChecked(true);
        }
        selectedRecipients.put(orgUnit, orgUnitSet);
        listener.recipientsChanged();

        //Get the index and notify the correct section
        Integer roleIndexOpt = orgUnitIndex.get(titanRole);
        if (roleIndexOpt != null) {
            notifyItemChanged(roleIndexOpt);
        }
    }

    /**
     * Role-mode counterpart of roleClicked. The tapped row is a site under a role section, and the
     * header is found through the role-plus-site key.
     */
    private void orgUnitClicked(String role, TitanOrgUnit orgUnit, RecipientsViewHolder holder) {
        TitanRole titanRole = orgUnit.getRole(role);
        Set<TitanRole> orgUnitSet = selectedRecipients.get(orgUnit);
        if (orgUnitSet.contains(titanRole)) {
            orgUnitSet.remove(titanRole);
            holder.selectionCheckbox.setChecked(false);
        } else {
            orgUnitSet.add(titanRole);
            holder.selectionCheckbox.setChecked(true);
        }
        selectedRecipients.put(orgUnit, orgUnitSet);
        listener.recipientsChanged();

        //Get the index and notify the correct section
        Integer orgUnitsIndexOpt = roleIndex.get(role + orgUnit.name);
        if (orgUnitsIndexOpt != null) {
            notifyItemChanged(orgUnitsIndexOpt);
        }
    }

    /**
     * Replaces the individuals map and rebuilds all rows so the chevron row's description text is
     * regenerated.
     */
    public void updateSelectedRecipients(Map<TitanOrgUnit, Set<PeopleUser>> selectedIndividuals) {
        this.selectedIndividuals = selectedIndividuals;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Toggles the zone carried by the row itself, then refreshes its site header through
     * orgUnitLocationIndex.
     */
    private void zoneClicked(RecipientsItem item, TitanOrgUnit orgUnit, RecipientsViewHolder holder) {
        Set<TitanZone> orgUnitSet = selectedLocations.get(orgUnit);
        TitanZone titanZone = item.zone;
        if (orgUnitSet.contains(titanZone)) {
            orgUnitSet.remove(titanZone);
            holder.selectionCheckbox.setChecked(false);
        } else {
            orgUnitSet.add(titanZone);
            holder.selectionCheckbox.setChecked(true);
        }
        selectedLocations.put(orgUnit, orgUnitSet);
        listener.recipientsChanged();

        Integer orgUnitsIndexOpt = orgUnitLocationIndex.get(titanZone);
        if (orgUnitsIndexOpt != null) {
            notifyItemChanged(orgUnitsIndexOpt);
        }
    }

    /**
     * Only the views that belong to the row's view type are looked up. The others stay null, so
     * binding for one type must not touch another type's fields.
     */
    public static class RecipientsViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TabLayout recipientTabs;
        CheckBox selectionCheckbox;
        Button selectAllButton;
        TextView descriptionText;
        View lastLineView;
        View extraLineView;
        View selectionView;

        public RecipientsViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case 16:
                    //Select all button
                    titleText = (TextView) itemView.findViewById(R.id.display_text);
                    selectAllButton = (Button) itemView.findViewById(R.id.text_btn);
                    break;
                case 3:
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    selectionCheckbox = (CheckBox) itemView.findViewById(R.id.checkbox);
                    lastLineView = itemView.findViewById(R.id.end_line);
                    extraLineView = itemView.findViewById(R.id.extra_line);
                    selectionView = itemView;
                    break;
                case 5:
                    //Section header
                    titleText = (TextView) itemView.findViewById(R.id.header_text);
                    break;
                // The tab order SITES, ROLES, LOCATIONS must match the child indexes that
                // onBindViewHolder hides.
                case 12:
                    //Segmented control/tabbar
                    recipientTabs = (TabLayout) itemView.findViewById(R.id.tabs);
                    // Set tags that identify which control was selected.
                    recipientTabs.getTabAt(0).setTag(SelectingByMode.SITES);
                    recipientTabs.getTabAt(1).setTag(SelectingByMode.ROLES);
                    recipientTabs.getTabAt(2).setTag(SelectingByMode.LOCATIONS);
                    break;
                case 17:
                    //Profile layout/Row item, used for 'select individual users row', not title.
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    descriptionText = (TextView) itemView.findViewById(R.id.list_text);
                    break;
            }
        }
    }

    /**
     * Called after every selection change, whether from a single row or a select-all.
     */
    public interface RecipientsListener {
        void recipientsChanged();
    }

    /**
     * Grouping modes, one per tab. They are stored as tab tags and read back in onTabSelected.
     */
    private enum SelectingByMode {
        SITES,
        ROLES,
        LOCATIONS
    }

    /**
     * One flat row. View type 3 is a selectable row, 5 a plain header, 12 the tab bar, 16 a header
     * with a select-all button, and 17 the individuals chevron row.
     */
    class RecipientsItem {
        final int viewType;
        final String title;
        final String name;
        final TitanOrgUnit orgUnit;
        final TitanZone zone;
        final boolean isLocationHeader;

        RecipientsItem(int viewType) {
            this.viewType = viewType;
            this.title = null;
            this.name = null;
            this.orgUnit = null;
            this.zone = null;
            this.isLocationHeader = false;
        }

        RecipientsItem(int viewType, String title) {
            this.viewType = viewType;
            this.title = title;
            this.name = null;
            this.orgUnit = null;
            this.zone = null;
            this.isLocationHeader = false;
        }

        RecipientsItem(int viewType, String title, String name) {
            this.viewType = viewType;
            this.title = title;
            this.name = name;
            this.orgUnit = null;
            this.zone = null;
            this.isLocationHeader = false;
        }

        /**
         * addSectionHeader chooses type 16 or 3. name holds the role name for role-related rows
         * and site headers in role mode, and is null for site headers.
         */
        RecipientsItem(String title, TitanOrgUnit orgUnit, String name, boolean addSectionHeader, boolean isLocationHeader) {
            this.title = title;
            this.viewType = addSectionHeader ? 16 : 3;
            this.orgUnit = orgUnit;
            this.name = name;
            this.zone = null;
            this.isLocationHeader = isLocationHeader;
        }

        /**
         * Zone rows use the zone name as both title and name, so the end-of-section check can
         * compare names.
         */
        RecipientsItem(TitanZone zone, TitanOrgUnit orgUnit) {
            this.title = zone.getName();
            this.viewType = 3;
            this.orgUnit = orgUnit;
            this.name = zone.getName();
            this.zone = zone;
            this.isLocationHeader = false;
        }
    }
}
