/*
 * Shows, in a RecyclerView, which roles in which org units get a lockdown, and lets the user
 * toggle them. The constructor and updateWithLockdowns first run processLockdowns, which keeps
 * only org units where the user holds a locking role. They then run buildItems, which flattens
 * that state into one list of rows grouped by org unit or by role name. The live selection is
 * orgUnitLockdowns, mapping each org unit to its chosen roles. Every click handler changes that
 * map, refreshes the affected rows and calls the listener. Tab selection switches the grouping and
 * rebuilds the list, and getSelection reports only the org units whose roles differ from the
 * values loaded at start.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanLockdown;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.user.TitanUser;

public class LockdownsAdapter extends RecyclerView.Adapter<LockdownsAdapter.LockdownViewHolder>
        implements TabLayout.OnTabSelectedListener {

    /**
     * Flat row list in display order; adapter positions index straight into it, so it must be
     * rebuilt before any notifyDataSetChanged call that follows a change in grouping or data.
     */
    private List<LockdownItem> items;
    private TitanUser user;
    private Context context;
    private LockdownSelectionListener listener;

    /**
     * False groups rows by org unit with roles beneath; true groups rows by role name with org
     * units beneath.
     */
    private boolean selectingByRole = false;
    /**
     * Positions of the last selection row in each group; bound rows at these positions hide both
     * divider lines.
     */
    private Set<Integer> lastOfGroupingIndex = new HashSet<>();

    /**
     * Role name to the set of org units offering that role with receivesLockdowns set, filled by
     * processLockdowns.
     */
    private Map<String, Set<TitanOrgUnit>> roleLockdowns = new HashMap<>();
    /**
     * Key is role name concatenated with org unit name; value is the position of that role's group
     * header in role mode, so a toggle can refresh the header label.
     */
    private Map<String, Integer> roleIndex = new HashMap<>();
    /**
     * Role name to the sorted org units shown under that role in role mode; used to decide whether
     * every shown unit is selected.
     */
    private Map<String, List<TitanOrgUnit>> validOrgunits = new HashMap<>();

    /**
     * Current selection: each lockable org unit to the roles chosen for lockdown. Its key set is
     * the set of org units the adapter displays.
     */
    private Map<TitanOrgUnit, Set<TitanRole>> orgUnitLockdowns = new HashMap<>();
    /**
     * Copy of the roles as first loaded, kept apart from orgUnitLockdowns so getSelection can
     * detect edits.
     */
    private Map<TitanOrgUnit, Set<TitanRole>> originalOrgUnitLockdowns = new HashMap<>();
    /**
     * Role to the position of its org unit's group header in org-unit mode, used to refresh that
     * header after a single toggle.
     */
    private Map<TitanRole, Integer> orgUnitIndex = new HashMap<>();
    /**
     * Org unit to its roles with receivesLockdowns set, in the order of orgUnit.roles; the size is
     * the "all selected" threshold.
     */
    private Map<TitanOrgUnit, List<TitanRole>> validRoles = new HashMap<>();

    /**
     * View type ids returned by getItemViewType and switched on when creating and binding holders.
     */
    private class LockdownViewType {
        static final int SECTION_HEADER = 1;
        static final int GROUP_HEADER = 4;
        static final int SELECTION = 5;
        static final int CHOICE = 6;
    }

    public interface LockdownSelectionListener {
        void lockdownSelectionChanged();
    }

    public LockdownsAdapter(Context context, TitanUser user, Set<TitanLockdown> lockdowns,
                            LockdownSelectionListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;

        // processLockdowns must run before buildItems, because buildItems reads the org units from
        // orgUnitLockdowns.
        processLockdowns(lockdowns);

        this.items = buildItems();
    }

    /**
     * Replaces all loaded lockdowns and discards any unsaved toggles, since both the original and
     * current maps are refilled from the new set.
     */
    public void updateWithLockdowns(Set<TitanLockdown> lockdowns) {
        originalOrgUnitLockdowns.clear();
        orgUnitLockdowns.clear();
        roleLockdowns.clear();
        processLockdowns(lockdowns);

        this.items = buildItems();

        notifyDataSetChanged();
    }

    /**
     * Skips lockdowns in org units where the user cannot lock down. Both maps get separate copies
     * of the role set, so toggling the current set leaves the original intact. A later lockdown
     * for the same org unit replaces an earlier one.
     */
    private void processLockdowns(Set<TitanLockdown> lockdowns) {
        for (TitanLockdown lockdown : lockdowns) {
            if (!canSendLockdownsInOrgUnit(lockdown)) {
                continue;
            }
            originalOrgUnitLockdowns.put(lockdown.orgUnit,new HashSet<>(lockdown.roles));
            orgUnitLockdowns.put(lockdown.orgUnit,new HashSet<>(lockdown.roles));

            for (TitanRole role : lockdown.orgUnit.roles) {
                if (!role.receivesLockdowns) continue;

                Set<TitanOrgUnit> orgUnits;
                if (roleLockdowns.containsKey(role.name)) {
                    orgUnits = roleLockdowns.get(role.name);
                } else {
                    orgUnits = new HashSet<>();
                }
                orgUnits.add(lockdown.orgUnit);
                roleLockdowns.put(role.name, orgUnits);
            }
        }
    }

    /**
     * Builds rows, and it also refills validRoles, orgUnitIndex and lastOfGroupingIndex, which the
     * click handlers and bind code read. Example in org-unit mode with units "beta" and "Alpha",
     * where Alpha has receiving roles A1 and A2: rows are 0 tabs, 1 Alpha header, 2 A1, 3 A2, 4
     * beta header and so on. Then orgUnitIndex maps A1 and A2 to 1, and lastOfGroupingIndex holds
     * 3.
     */
    private List<LockdownItem> buildItems() {
        validRoles.clear();
        orgUnitIndex.clear();
        lastOfGroupingIndex.clear();

        List<LockdownItem> newItems = new ArrayList<>();
        // Only when more than one org unit is lockable does the first row offer the
        // by-site/by-role tabs; otherwise a plain section header takes row 0.
        if (orgUnitLockdowns.size() > 1) {
            newItems.add(new LockdownItem("", LockdownViewType.CHOICE));
        } else {
            newItems.add(new LockdownItem(getStringResource(R.string.select_sites_lockdown), LockdownViewType.SECTION_HEADER));
        }

        List<TitanOrgUnit> orgUnits = new ArrayList<>(orgUnitLockdowns.keySet());
        // Case-insensitive sort by name, so "Alpha" comes before "beta".
        Collections.sort(orgUnits, (unit1, unit2) -> unit1.name.toLowerCase().compareTo(unit2.name.toLowerCase()));

        if (selectingByRole) {
            // Groups org units by role name, so a role of the same name in several org units
            // becomes one group.
            Map<String, Set<TitanOrgUnit>> roleToOrgUnitMap = new HashMap<>();
            for (TitanOrgUnit orgUnit : orgUnits)
                for (TitanRole role : orgUnit.roles) {
                    if (!role.receivesLockdowns) {
                        continue;
                    }

                    Set<TitanOrgUnit> units;
                    if (roleToOrgUnitMap.containsKey(role.name)) {
                        units = roleToOrgUnitMap.get(role.name);
                    } else {
                        units = new HashSet<>();
                    }
                    units.add(orgUnit);
                    roleToOrgUnitMap.put(role.name, units);
                }

            List<String> roleNames = new ArrayList<>(roleToOrgUnitMap.keySet());
            Collections.sort(roleNames, (s1, s2) -> s1.toLowerCase().compareTo(s2.toLowerCase()));

            for (String roleName : roleNames) {
                newItems.add(new LockdownItem(roleName));
                // Position of the role header just added, which the following org unit rows refer
                // back to.
                int resourceIndex = newItems.size() - 1;

                List<TitanOrgUnit> orgUnitsForRole = new ArrayList<TitanOrgUnit>(roleToOrgUnitMap.get(roleName));

                Collections.sort(orgUnitsForRole, (unit1, unit2) -> unit1.name.toLowerCase().compareTo(unit2.name.toLowerCase()));

                validOrgunits.put(roleName, orgUnitsForRole);
                for (TitanOrgUnit orgUnit : orgUnitsForRole) {
                    roleIndex.put(roleName + orgUnit.name, resourceIndex);
                    // Each row carries the org unit's own role object of this name, found by
                    // getRole, so toggling it edits that unit's set.
                    newItems.add(new LockdownItem(orgUnit, orgUnit.getRole(roleName)));
                }
                lastOfGroupingIndex.add(newItems.size() - 1);
            }
        } else {
            for (TitanOrgUnit orgUnit : orgUnits) {
                List<TitanRole> roles = new ArrayList<>();
                for (TitanRole role : orgUnit.roles) {
                    if (role.receivesLockdowns) {
                        roles.add(role);
                    }
                }

                if (roles.isEmpty()) {
                    // Org units with no receiving roles get no header at all in org-unit mode, so
                    // they never appear in validRoles.
                    continue; // no roles for this org unit (or no roles under this group)
                }

                newItems.add(new LockdownItem(orgUnit));
                int resourceIndex = newItems.size() - 1;

                validRoles.put(orgUnit, roles);

                for (TitanRole role : roles) {
                    orgUnitIndex.put(role, resourceIndex);
                    newItems.add(new LockdownItem(role, orgUnit));
                    // Compared by identity with the final role, so only the closing row of each
                    // group is recorded.
                    if (role == roles.get(roles.size() - 1)) {
                        lastOfGroupingIndex.add(newItems.size() - 1);
                    }
                }
            }
        }

        return newItems;
    }

    private String getStringResource(int resourceId) {
        return context.getResources().getString(resourceId);
    }

    /**
     * One display row. Header rows have a null role, and the tab and section rows also have a null
     * org unit.
     */
    private class LockdownItem {
        final TitanRole role;
        final TitanOrgUnit orgUnit;
        final int itemType;
        final String title;

        /**
         * Org-unit mode group header titled with the org unit name.
         */
        LockdownItem(TitanOrgUnit orgUnit) {
            this.title = orgUnit.name;
            this.itemType = LockdownViewType.GROUP_HEADER;
            this.orgUnit = orgUnit;
            this.role = null;
        }

        /**
         * Role-mode group header titled with the role name.
         */
        LockdownItem(String roleName) {
            this.title = roleName;
            this.itemType = LockdownViewType.GROUP_HEADER;
            this.role = null;
            this.orgUnit = null;
        }

        /**
         * Org-unit mode selection row, titled by role name.
         */
        LockdownItem(TitanRole role, TitanOrgUnit orgUnit) {
            this.title = role.name;
            this.itemType = LockdownViewType.SELECTION;
            this.orgUnit = orgUnit;
            this.role = role;
        }

        /**
         * Role-mode selection row, titled by org unit name; the argument order alone separates it
         * from the role-first constructor.
         */
        LockdownItem(TitanOrgUnit orgUnit, TitanRole role) {
            this.title = orgUnit.name;
            this.itemType = LockdownViewType.SELECTION;
            this.orgUnit = orgUnit;
            this.role = role;
        }

        LockdownItem(String title, int itemType) {
            this.title = title;
            this.itemType = itemType;
            this.orgUnit = null;
            this.role = null;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (selectingByRole) {
            selectingByRole = false;
            items = buildItems();
            notifyDataSetChanged();
        } else {
            selectingByRole = true;
            items = buildItems();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Returns true if, for any given lockdown whose org unit is displayed, the currently selected
     * roles differ from that lockdown's roles. Lockdowns for org units not held here are ignored,
     * and an empty collection returns false.
     */
    public boolean lockdownsChanged(Collection<TitanLockdown> lockdowns) {
        boolean changed = false;
        for (TitanLockdown lockdown : lockdowns) {
            Set<TitanRole> roles = orgUnitLockdowns.get(lockdown.orgUnit);
            if (roles != null && !roles.equals(lockdown.roles)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * True only when the user has a membership in the lockdown's org unit whose role has
     * locksdownOrgUnit set. With no memberships, which is a null list, the answer is false.
     */
    private boolean canSendLockdownsInOrgUnit(TitanLockdown lockdown) {
        List<TitanMembership> members = user.getMemberships(lockdown.orgUnit);
        if (members == null) {
            return false;
        }

        for (TitanMembership membership : members) {
            if (membership.role.locksdownOrgUnit) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns only changed org units. If Alpha started with {A1} and is now {A1, A2}, it maps to
     * {A1, A2}; an org unit toggled back to its start value is left out. The values are the same
     * sets the adapter keeps changing.
     */
    public Map<TitanOrgUnit, Set<TitanRole>> getSelection() {
        Map<TitanOrgUnit, Set<TitanRole>> selection = new HashMap<>();
        for (TitanOrgUnit orgUnit : orgUnitLockdowns.keySet()) {
            if(originalOrgUnitLockdowns.get(orgUnit)==null){
                continue;
            }
            Set<TitanRole> originalRoles = originalOrgUnitLockdowns.get(orgUnit);
            Set<TitanRole> currentRoles = orgUnitLockdowns.get(orgUnit);

            if(currentRoles!=null&&originalRoles!=null&&!originalRoles.equals(currentRoles)&&orgUnitLockdowns.get(orgUnit)!=null) {
                selection.put(orgUnit, currentRoles);
            }
        }
        return selection;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the row itself, so header and selection rows can mix in any
        // order.
        return items.get(position).itemType;
    }

    @Override
    public LockdownsAdapter.LockdownViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int res;
        switch (viewType) {
            case LockdownViewType.SECTION_HEADER:
                res = R.layout.section_header;
                break;
            case LockdownViewType.GROUP_HEADER:
                res = R.layout.item_text_button;
                break;
            case LockdownViewType.SELECTION:
                res = R.layout.item_lockdown;
                break;
            case LockdownViewType.CHOICE:
                res = R.layout.item_recipient_option;
                break;
            default:
                res = 0;
                break;
        }
        // Each type inflates its own layout, and the holder looks up only the views that layout
        // holds.
        View v = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
        return new LockdownViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(LockdownViewHolder holder, int position) {
        LockdownItem item = items.get(position);
        // Every row, headers included, is made focusable.
        holder.itemView.setFocusable(true);

        if (getItemViewType(position) == LockdownViewType.SECTION_HEADER) {
            holder.titleText.setText(item.title.toUpperCase());
        } else if (getItemViewType(position) == LockdownViewType.CHOICE) {
            // The adapter itself listens to the tabs and rebuilds rows when a tab is chosen.
            holder.recipientTabs.addOnTabSelectedListener(this);
        } else if (getItemViewType(position) == LockdownViewType.GROUP_HEADER) {
            holder.titleText.setText(item.title);
            // The header label reads "deselect all" once every row in its group is selected, and
            // the button toggles the whole group.
            if (selectingByRole) {
                holder.selectAllButton.setOnClickListener(v -> selectAllClicked(item.title));
                if (areAllOrgUnitsClicked(item.title)) {
                    holder.selectAllButton.setText(getStringResource(R.string.deselect_all));
                } else {
                    holder.selectAllButton.setText(getStringResource(R.string.select_all));
                }
            } else {
                holder.selectAllButton.setOnClickListener(v -> selectAllClicked(item.orgUnit));
                // In org-unit mode, all are selected when the count of chosen roles equals the
                // count of receiving roles. For example, 2 of 2 shows "deselect all" and 1 of 2
                // shows "select all".
                if (orgUnitLockdowns.get(item.orgUnit).size() == validRoles.get(item.orgUnit).size()) {
                    holder.selectAllButton.setText(getStringResource(R.string.deselect_all));
                } else {
                    holder.selectAllButton.setText(getStringResource(R.string.select_all));
                }
            }
        } else if (getItemViewType(position) == LockdownViewType.SELECTION) {
            holder.titleText.setText(item.title);
            // Both divider lines are hidden on a group's last row and shown on every other row.
            holder.lastLineView.setVisibility(
                    lastOfGroupingIndex.contains(position) ? View.INVISIBLE : View.VISIBLE);
            holder.extraLineView.setVisibility(
                    !lastOfGroupingIndex.contains(position) ? View.VISIBLE : View.INVISIBLE);
            setItemSelected(holder, isChecked(item.role, item.orgUnit));
            // Tapping the row or its checkbox toggles the same org unit and role pair. The mode
            // only decides which header position gets refreshed afterwards.
            if (selectingByRole) {
                holder.roleSelectionView.setOnClickListener(v -> orgUnitClicked(item.role, item.orgUnit, holder));
                holder.lockCheckbox.setOnClickListener(v-> orgUnitClicked(item.role, item.orgUnit, holder));
            } else {
                holder.roleSelectionView.setOnClickListener(v -> roleClicked(item.role, item.orgUnit, holder));
                holder.lockCheckbox.setOnClickListener(v-> roleClicked(item.role, item.orgUnit, holder));
            }
        }
    }

    /**
     * Relies on every displayed org unit being a key in orgUnitLockdowns, which holds because rows
     * are built from its key set.
     */
    private boolean isChecked(TitanRole role, TitanOrgUnit orgUnit) {
        return orgUnitLockdowns.get(orgUnit).contains(role);
    }

    /**
     * Selected rows show a checked box and primary-colour title; others use the normal text
     * colour.
     */
    private void setItemSelected(LockdownViewHolder holder, boolean selected) {
        holder.lockCheckbox.setChecked(selected);
        holder.titleText.setTextColor(
                selected ? context.getResources().getColor(R.color.colorPrimary) :
                        ContextCompat.getColor(context, R.color.colorText));
    }

    /**
     * Toggles the whole org unit: if every receiving role is chosen it clears them all, otherwise
     * it adds every missing one. So 1 of 3 chosen becomes 3 of 3, and 3 of 3 becomes 0.
     */
    private void selectAllClicked(TitanOrgUnit orgUnit) {
        if (orgUnitLockdowns.get(orgUnit) == null) {
            orgUnitLockdowns.put(orgUnit, new HashSet<>());
        }

        if (orgUnitLockdowns.get(orgUnit).size() == validRoles.get(orgUnit).size()) {
            orgUnitLockdowns.get(orgUnit).clear();
        } else {
            orgUnitLockdowns.get(orgUnit).addAll(validRoles.get(orgUnit));
        }

        // Full refresh, since every role row under this header and the header label change
        // together.
        notifyDataSetChanged();

        listener.lockdownSelectionChanged();
    }

    /**
     * Counts displayed org units whose role of this name receives lockdowns and is selected. All
     * are clicked when that count equals the number of units shown under the role.
     */
    private boolean areAllOrgUnitsClicked(String roleName) {
        Set<TitanOrgUnit> units = new HashSet<>();
        List<TitanOrgUnit> displayedOrgUnits = validOrgunits.get(roleName);

        for (TitanOrgUnit orgUnit : orgUnitLockdowns.keySet()) {
            TitanRole orgUnitRole = orgUnit.getRole(roleName);

            if (orgUnitRole != null && orgUnitRole.receivesLockdowns && orgUnitLockdowns.get(orgUnit).contains(orgUnitRole)) {
                units.add(orgUnit);
            }
        }

        return units.size() == displayedOrgUnits.size();
    }

    /**
     * Role-mode select all. If the role is selected in every org unit shown under it, the role is
     * removed from each; otherwise it is added to every shown unit, including those already
     * selected.
     */
    private void selectAllClicked(String title) {
        // Ensures roleLockdowns has an entry for this role name; the selection itself is changed
        // only in orgUnitLockdowns.
        if (roleLockdowns.get(title) == null) {
            roleLockdowns.put(title, new HashSet<>());
        }

        Set<TitanOrgUnit> units = new HashSet<>();
        List<TitanOrgUnit> displayedOrgUnits = validOrgunits.get(title);

        for (TitanOrgUnit orgUnit : orgUnitLockdowns.keySet()) {
            TitanRole orgUnitRole = orgUnit.getRole(title);

            if (orgUnitRole != null && orgUnitRole.receivesLockdowns && orgUnitLockdowns.get(orgUnit).contains(orgUnitRole)) {
                units.add(orgUnit);
            }
        }

        if (units.size() == displayedOrgUnits.size()) {
            for (TitanOrgUnit orgUnit : units) {
                TitanRole orgUnitRole = orgUnit.getRole(title);

                if (orgUnitRole != null && orgUnitRole.receivesLockdowns) {
                    orgUnitLockdowns.get(orgUnit).remove(orgUnitRole);
                }

            }
        } else {
            for (TitanOrgUnit orgUnit : displayedOrgUnits) {
                TitanRole orgUnitRole = orgUnit.getRole(title);

                if (orgUnitRole != null && orgUnitRole.receivesLockdowns) {
                    orgUnitLockdowns.get(orgUnit).add(orgUnitRole);
                }
            }
        }
        notifyDataSetChanged();
        listener.lockdownSelectionChanged();
    }

    /**
     * Toggles one role in its org unit and repaints the tapped holder at once. It then refreshes
     * the org unit header through orgUnitIndex so its select/deselect label follows.
     */
    private void roleClicked(TitanRole role, TitanOrgUnit orgUnit, LockdownViewHolder holder) {
        Set<TitanRole> roles = orgUnitLockdowns.get(orgUnit);
        if (roles.contains(role)) {
            roles.remove(role);
            setItemSelected(holder, false);
        } else {
            roles.add(role);
            setItemSelected(holder, true);
        }
        // The set was changed in place, so this put keeps the same mapping.
        orgUnitLockdowns.put(orgUnit, roles);
        listener.lockdownSelectionChanged();
        notifyItemChanged(orgUnitIndex.get(role));
    }

    /**
     * Role-mode twin of roleClicked. It changes the same per-org-unit set, but refreshes the role
     * header found by role name plus org unit name in roleIndex.
     */
    private void orgUnitClicked(TitanRole role, TitanOrgUnit orgUnit, LockdownViewHolder holder) {
        Set<TitanRole> roles = orgUnitLockdowns.get(orgUnit);
        if (roles.contains(role)) {
            roles.remove(role);
            setItemSelected(holder, false);
        } else {
            roles.add(role);
            setItemSelected(holder, true);
        }
        orgUnitLockdowns.put(orgUnit, roles);
        listener.lockdownSelectionChanged();
        notifyItemChanged(roleIndex.get(role.name + orgUnit.name));
    }

    /**
     * Holds only the views its type uses; the rest stay null, and onBindViewHolder touches only
     * the fields matching each row's type.
     */
    static class LockdownViewHolder extends RecyclerView.ViewHolder {
        View lastLineView;
        View extraLineView;
        TextView titleText;
        Button selectAllButton;
        CheckBox lockCheckbox;
        TabLayout recipientTabs;
        View roleSelectionView;
        int viewType;

        LockdownViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;

            if (viewType == LockdownViewType.SECTION_HEADER) {
                titleText = v.findViewById(R.id.header_text);
            } else if (viewType == LockdownViewType.CHOICE) {
                recipientTabs = v.findViewById(R.id.tabs);
            } else if (viewType == LockdownViewType.GROUP_HEADER) {
                titleText = v.findViewById(R.id.display_text);
                selectAllButton = v.findViewById(R.id.text_btn);
            } else if (viewType == LockdownViewType.SELECTION) {
                lastLineView = v.findViewById(R.id.end_line);
                extraLineView = v.findViewById(R.id.extra_line);
                titleText = v.findViewById(R.id.title_text);
                lockCheckbox = v.findViewById(R.id.checkbox);
                // The whole row view is the click target for toggling, alongside the checkbox.
                roleSelectionView = v;
            }
        }
    }
}
