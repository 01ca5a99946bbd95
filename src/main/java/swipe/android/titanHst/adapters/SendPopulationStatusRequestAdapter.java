/*
 * Backs a RecyclerView list where the user picks which roles in which organisational units should
 * receive a new population status request. The constructor works out which org units and role
 * names the user may target, then buildItems flattens them into one row list, grouped either by
 * org unit or by role name, as the tab row toggles. Taps on rows and select-all buttons edit the
 * shared newStatusRequests map, refresh the affected rows and tell the listener, which can read
 * the result through hasChanges and selectedStatusRequests. Requests that are already active are
 * shown checked and locked, so they cannot be picked again.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusRequest;
import swipe.android.titanHst.model.user.TitanUser;

public class SendPopulationStatusRequestAdapter extends RecyclerView.Adapter<SendPopulationStatusRequestAdapter.SendStatusViewHolder> implements TabLayout.OnTabSelectedListener {
  /**
   * View type codes; they only need to be distinct, because onCreateViewHolder, onBindViewHolder
   * and the view holder all switch on them to choose a layout and its views.
   */
  private static final int TYPE_RECIPIENT = 3;
  private static final int TYPE_TEXT_BUTTON = 4;
  private static final int TYPE_SECTION_HEADER = 5;
  private static final int TYPE_RECIPIENT_OPTION = 12;

  private Context context;
  private TitanUser user;
  /**
   * Role name to every org unit that has an eligible role with that name; filled once in the
   * constructor and used for the role-grouped layout.
   */
  private Map<String, List<TitanOrgUnit>> validOrgunits = new HashMap<>();
  /**
   * Org unit to its roles that receive population status requests; org units with no such roles
   * are left out.
   */
  private Map<TitanOrgUnit, List<TitanRole>> availableRolesForStatusRequests;
  /**
   * The user's current picks, keyed by org unit; a key is removed as soon as its set would be
   * empty, so an empty map means nothing is picked.
   */
  private Map<TitanOrgUnit, Set<TitanRole>> newStatusRequests;
  /**
   * Requests already active, rebuilt by processStatusRequests; rows found here are drawn checked
   * and disabled.
   */
  private Map<TitanOrgUnit, Set<TitanRole>> orgUnitStatusRequests;
  /**
   * Role to the adapter position of its org unit's header row, so a tap can refresh that header's
   * select-all label; rebuilt by buildItems.
   */
  private Map<TitanRole, Integer> orgUnitIndex = new HashMap<>();
  /**
   * Key is role name followed by org unit name, value is the position of that role's header row in
   * the role-grouped layout.
   */
  private Map<String, Integer> roleIndex = new HashMap<>();
  private List<SendStatusItem> items;
  /**
   * Positions of the last row in each group, whose divider lines are hidden.
   */
  private Set<Integer> lastOfGroupingIndex = new HashSet<>();
  /**
   * False groups rows by org unit, true groups them by role name; flipped on each tab selection.
   */
  private boolean selectingByRole = false;
  private StatusRequestSelectionListener listener;


  public interface StatusRequestSelectionListener {
     void statusRequestSelectionChanged();
  }

  public SendPopulationStatusRequestAdapter(Context context, TitanUser user,
      List<TitanPopulationStatusRequest> statusRequests, StatusRequestSelectionListener listener) {
    this.user = user;
    this.context = context;
    this.listener = listener;

    // Only roles that receive population status requests are kept, and their names are gathered so
    // they can be grouped by name below.
    Map<TitanOrgUnit, List<TitanRole>> availItems = new HashMap<>();
    Set<String> uniqueRoles = new HashSet<>();
    //only want org units with roles user has permission to send to
    List<TitanOrgUnit> orgUnits = user.orgUnitsWithSendStatusRequestPermissions();
    Collections.sort(orgUnits, (ou1, ou2) -> ou1.name.compareTo(ou2.name));
    for (TitanOrgUnit orgUnit : orgUnits) {
      List<TitanRole> roles = new ArrayList<>();
      for (TitanRole role : orgUnit.roles) {
        if(role.receivesPopulationStatusRequests) {
          roles.add(role);
          uniqueRoles.add(role.name);
        }
      }
      if (!roles.isEmpty()) {
        availItems.put(orgUnit, roles);
      }
    }
    // Finds, for each eligible role name, every org unit that has an eligible role with that name.
    // For example, if units A and B both have an eligible "Nurse" role, the entry is "Nurse" ->
    // {A, B}.
    Map<String, Set<TitanOrgUnit>> validrole = new HashMap<>();
    for(String role : uniqueRoles){
      for(TitanOrgUnit ou :orgUnits){
        for(TitanRole r : ou.roles){
          if(role.equals(r.name) && r.receivesPopulationStatusRequests) {
            Set<TitanOrgUnit> ous;
            if(validrole.containsKey(r.name)){
              ous = validrole.get(r.name);
            } else {
              ous = new HashSet<>();
            }
            ous.add(ou);
            validrole.put(r.name, ous);
          }
        }
      }
    }

    // Turned into lists so buildItems can sort each group in place.
    for(String role :validrole.keySet()){
      validOrgunits.put(role, new ArrayList<>(validrole.get(role)));
    }

    availableRolesForStatusRequests = availItems;

    // Must run after availableRolesForStatusRequests is set, because the first row and the
    // org-unit grouping both read it.
    items = buildItems();

    newStatusRequests = new HashMap<>();
    orgUnitStatusRequests = processStatusRequests(statusRequests);
  }

  /**
   * Updates the active population status requests shown in the list
   */
  public void statusRequestsUpdated(List<TitanPopulationStatusRequest> statusRequests){
    orgUnitStatusRequests = processStatusRequests(statusRequests);
    notifyDataSetChanged();
  }

  /**
   * Keeps only requests for org units where the user holds a role that may send requests. If two
   * requests name the same org unit, the later one in the list replaces the earlier one's roles.
   */
  private Map<TitanOrgUnit, Set<TitanRole>> processStatusRequests(List<TitanPopulationStatusRequest> statusRequests){
    Map<TitanOrgUnit, Set<TitanRole>> activeRequests = new HashMap<>();
    //ignore any new requests user is not allowed to make
    List<TitanPopulationStatusRequest> tempReqs = new ArrayList<>(statusRequests);
    for (TitanPopulationStatusRequest statusReq : tempReqs) {
      if (canSendPopulationRequest(statusReq)) {
        activeRequests.put(statusReq.orgUnit, statusReq.getRoles());
      }
    }
    return activeRequests;
  }

  /**
   * Rebuilds the flat row list and its index maps for the current grouping mode. Row 0 is the
   * grouping tab row if more than one org unit has eligible roles, and a plain header otherwise.
   * Example in org-unit mode with unit A (roles r1, r2) and unit B (r3): rows are [tabs, A, r1,
   * r2, B, r3]; orgUnitIndex maps r1 and r2 to 1 and r3 to 4; lastOfGroupingIndex is {3, 5}.
   */
  private List<SendStatusItem> buildItems(){
    // The index sets are cleared first because positions from the previous layout no longer match
    // the new rows.
    lastOfGroupingIndex.clear();
    orgUnitIndex.clear();
    roleIndex.clear();
    List<SendStatusItem> sortedItems = new ArrayList<>();
    if(availableRolesForStatusRequests.size() > 1) {
      sortedItems.add(new SendStatusItem("", TYPE_RECIPIENT_OPTION));
    } else {
      sortedItems.add(new SendStatusItem(getStringResource(R.string.select_recipients), TYPE_SECTION_HEADER));
    }

    if(selectingByRole) {
      // Role names sort case-insensitively here, while org units in the other mode sort
      // case-sensitively.
      List<String> validRoles = new ArrayList<>(validOrgunits.keySet());
      Collections.sort(validRoles, (s1, s2) -> s1.toLowerCase().compareTo(s2.toLowerCase()));
      for (String header : validRoles) {
        // In this mode the header row has only a title, the role name, and a null org unit, so
        // onBindViewHolder and selectAllClicked(String) work from the title.
        sortedItems.add(new SendStatusItem(header));
        int selectAllLocation = sortedItems.size() - 1;
        List<TitanOrgUnit> units = validOrgunits.get(header);
        Collections.sort(units, (ou1, ou2) -> ou1.name.toLowerCase().compareTo(ou2.name.toLowerCase()));
        for (TitanOrgUnit orgUnit : units) {
            roleIndex.put(header+orgUnit.name, selectAllLocation);
            sortedItems.add(new SendStatusItem(orgUnit, orgUnit.getRole(header)));
        }
        //prevent line from appearing below header
        lastOfGroupingIndex.add(sortedItems.size()-1);
      }
    } else {
      // Here the header row holds the org unit itself, and each following row is one of its roles.
      List<TitanOrgUnit> orgUnits = new ArrayList<>(availableRolesForStatusRequests.keySet());
      Collections.sort(orgUnits, (ou1, ou2) -> ou1.name.compareTo(ou2.name));
      for (TitanOrgUnit header : orgUnits) {
        List<TitanRole> roles = availableRolesForStatusRequests.get(header);
        sortedItems.add(new SendStatusItem(header));
        int selectAllIndex = sortedItems.size() - 1;
        for (TitanRole role : roles) {
          if (role.receivesPopulationStatusRequests) {
            sortedItems.add(new SendStatusItem(role, header));
            orgUnitIndex.put(role, selectAllIndex);
            // Matched by identity against the last list entry; the list holds only eligible roles,
            // so the last one always marks the end of the group.
            if (role == roles.get(roles.size() - 1)) {
              lastOfGroupingIndex.add(sortedItems.size() - 1);
            }
          }
        }
      }
    }
    return sortedItems;
  }

  /**
   * True when at least one of the user's memberships in the request's org unit has a role that may
   * send population status requests. A null or empty membership list gives false.
   */
  private boolean canSendPopulationRequest(TitanPopulationStatusRequest statusRequest) {
    boolean canSend = false;
    List<TitanMembership> memberships = user.getMemberships(statusRequest.orgUnit);
    if (memberships == null) {
      return false;
    }
    for (TitanMembership membership : memberships) {
      //any role that cannot send alert requests can be ignored
      if (membership.role.sendsPopulationStatusRequests) {
        canSend = true;
        break;
      }
    }
    return canSend;
  }

  private String getStringResource(int resource){
    return context.getResources().getString(resource);
  }

  /**
   * Each tab selection flips the grouping and rebuilds every row. It does not check which tab was
   * picked, so it relies on selections alternating between the two tabs.
   */
  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    //toggle through either roles or org units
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

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    return items.get(position).viewType;
  }

  @NonNull
  @Override
  public SendStatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    int layout = 0;
    switch (viewType) {
      case TYPE_SECTION_HEADER:
        layout = R.layout.section_header;
        break;
      case TYPE_RECIPIENT:
        layout = R.layout.item_status_request_recipient;
        break;
      case TYPE_TEXT_BUTTON:
        layout = R.layout.item_text_button;
        break;
      case TYPE_RECIPIENT_OPTION:
        layout = R.layout.item_recipient_option;
        break;
    }
    View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    return new SendStatusViewHolder(v, viewType);
  }

  @Override
  public void onBindViewHolder(@NonNull SendStatusViewHolder holder, int position) {
    // Bound views are recycled, so every branch below sets checked state, colour, enabled state
    // and click listeners again rather than relying on earlier values.
    SendStatusItem item = items.get(position);
    switch (item.viewType) {
      case TYPE_RECIPIENT:
        holder.titleText.setText(item.title);
        //add appropriate dividing line to separate items
        holder.lastLineView.setVisibility(lastOfGroupingIndex.contains(position) ? View.INVISIBLE : View.VISIBLE);
        holder.extraLineView.setVisibility(lastOfGroupingIndex.contains(position) ? View.INVISIBLE : View.VISIBLE);

        // An already active request takes precedence over a pick in newStatusRequests; its
        // listeners are cleared so a recycled row cannot still react to taps.
        if (isRequestActive(item.role, item.orgUnit)) {
          //request active so don't allow selection
          holder.itemView.setFocusable(false);
          holder.pulseCheckbox.setChecked(true);
          holder.roleSelectionView.setOnClickListener(null);
          holder.pulseCheckbox.setOnClickListener(null);
          holder.pulseCheckbox.setEnabled(false);
          holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.gray));
        } else if (selectingByRole) {
          if (isSelected(item.role, item.orgUnit)) {
            holder.itemView.setFocusable(true);
            holder.pulseCheckbox.setChecked(true);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
          } else {
            holder.itemView.setFocusable(true);
            holder.pulseCheckbox.setChecked(false);
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
          }
          holder.pulseCheckbox.setEnabled(true);
          holder.roleSelectionView.setOnClickListener(v -> orgUnitClicked(item.role, item.orgUnit, holder));
          holder.pulseCheckbox.setOnClickListener(v -> orgUnitClicked(item.role, item.orgUnit, holder));


        } else {
          if (isSelected(item.role, item.orgUnit)) {
            holder.itemView.setFocusable(true);
            holder.pulseCheckbox.setChecked(true);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
          } else {
            holder.itemView.setFocusable(true);
            holder.pulseCheckbox.setChecked(false);
            holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
          }
          holder.pulseCheckbox.setEnabled(true);
          holder.roleSelectionView.setOnClickListener(v -> roleClicked(item.role, item.orgUnit, holder));
          holder.pulseCheckbox.setOnClickListener(v -> roleClicked(item.role, item.orgUnit, holder));
        }
        break;
      case TYPE_SECTION_HEADER:
        holder.titleText.setText(item.title.toUpperCase());
        break;
      case TYPE_RECIPIENT_OPTION:
        // Registers this adapter on the tab row so tab selections reach onTabSelected.
        holder.recipientTabs.addOnTabSelectedListener(this);
        break;
      case TYPE_TEXT_BUTTON:
        // In role mode the header has no org unit, so the role name in the title drives both the
        // button label and the select-all action. Visibility is set to visible because a recycled
        // holder may have been hidden in the other mode.
        if(selectingByRole){
            holder.selectAllButton.setVisibility(View.VISIBLE);
            holder.selectAllButton.setOnClickListener(v -> selectAllClicked(item.title));
            holder.titleText.setText(item.title);
            if(areAllOrgUnitsClicked(item.title)){
              holder.selectAllButton.setText(getStringResource(R.string.deselect_all));
            } else {
              holder.selectAllButton.setText(getStringResource(R.string.select_all));
            }
        } else {
          //if no selected requests for orgunits button should be showing select all
          if(newStatusRequests.get(item.orgUnit) == null){
            holder.selectAllButton.setText(getStringResource(R.string.select_all));
          } else {
            //all roles selected so should show deselect all
            if(newStatusRequests.get(item.orgUnit).size() == availableRolesForStatusRequests.get(item.orgUnit).size()){
              holder.selectAllButton.setText(getStringResource(R.string.deselect_all));
            } else {
              holder.selectAllButton.setText(getStringResource(R.string.select_all));
            }
          }
          holder.titleText.setText(item.title);
          //no request active for all roles so allow select all button
          if (!isRequestActiveForAllRoles(item.orgUnit)) {
            holder.selectAllButton.setVisibility(View.VISIBLE);
            holder.selectAllButton.setOnClickListener(v -> selectAllClicked(item.orgUnit));
          } else {
            //deactivate the button
            holder.selectAllButton.setVisibility(View.GONE);
          }
        }
        break;
    }
  }


  /**
   * Toggles every eligible role of one org unit. If all are picked, the whole entry is removed;
   * otherwise all eligible roles are added. With 3 eligible roles and 1 picked, a click picks all
   * 3, and a second click clears them. The full refresh also updates the role rows.
   */
  private void selectAllClicked(TitanOrgUnit orgUnit){
    if(newStatusRequests.get(orgUnit) == null){
      //select all clicked so add orgunit for sending inactive roles
      newStatusRequests.put(orgUnit, new HashSet<>());
    }
    if(newStatusRequests.get(orgUnit).size() == availableRolesForStatusRequests.get(orgUnit).size()){
      //remove selected org unit as if items were selected deselected they might've been an older request item
      newStatusRequests.remove(orgUnit);
    } else {
      //all items not selected yet so select them
      newStatusRequests.get(orgUnit).addAll(availableRolesForStatusRequests.get(orgUnit));
    }
    notifyDataSetChanged();
    listener.statusRequestSelectionChanged();
  }

  /**
   * Toggles one role name across every org unit in its group. It counts how many units already
   * have that role picked, making sure each unit in the group has a set. If the count equals the
   * group size, such as 3 of 3, it removes the role everywhere and drops sets left empty;
   * otherwise, such as 2 of 3, it adds the role to every unit.
   */
  private void selectAllClicked(String role){
    Set<TitanOrgUnit> itemsSelected= new HashSet<>();
    List<TitanOrgUnit> orgUnits = validOrgunits.get(role);
    //find out which of displayed roles in select all group are already selected
    for(TitanOrgUnit ou : newStatusRequests.keySet()){
      TitanRole r = ou.getRole(role);
      if(r != null && r.receivesPopulationStatusRequests && newStatusRequests.get(ou).contains(r)){
        itemsSelected.add(ou);
      }
    }
    //check for every org unit and append new set if dont already have a set to this request
    for(TitanOrgUnit ou : orgUnits){
      TitanRole r = ou.getRole(role);
      if(r != null && r.receivesPopulationStatusRequests) {
        if (newStatusRequests.get(ou) == null) {
          newStatusRequests.put(ou, new HashSet<>());
        } else if (newStatusRequests.get(ou).contains(r)) {
          itemsSelected.add(ou);
          //check again if null (not going to be)
          if(newStatusRequests.get(ou) == null){
            newStatusRequests.put(ou, new HashSet<>());
          }
        }
      }
    }
    if(itemsSelected.size() == orgUnits.size()){
      //all items in this group selected so deselect
      for(TitanOrgUnit ou : itemsSelected){
        TitanRole r = ou.getRole(role);
        if(r != null && r.receivesPopulationStatusRequests) {
          newStatusRequests.get(ou).remove(r);
          if (newStatusRequests.get(ou).isEmpty()) {
            newStatusRequests.remove(ou);
          }
        }
      }
    } else {
      //all items not selected yet so select them
      for(TitanOrgUnit ou : orgUnits){
        TitanRole r = ou.getRole(role);
        if(r != null && r.receivesPopulationStatusRequests) {
          newStatusRequests.get(ou).add(r);
        }
      }
    }
    notifyDataSetChanged();
    listener.statusRequestSelectionChanged();
  }

  /**
   * Same count as the first loop of selectAllClicked(String): true when the number of org units
   * with this role picked equals the size of the role's group.
   */
  private boolean areAllOrgUnitsClicked(String role){
    boolean allClicked = false;
    Set<TitanOrgUnit> itemsSelected= new HashSet<>();
    List<TitanOrgUnit> orgUnits = validOrgunits.get(role);
    //find out which of displayed roles in select all group are already selected
    for(TitanOrgUnit orgUnit : newStatusRequests.keySet()){
      TitanRole r = orgUnit.getRole(role);
      if(r != null && r.receivesPopulationStatusRequests && newStatusRequests.get(orgUnit).contains(r)){
        itemsSelected.add(orgUnit);
      }
    }

    if(itemsSelected.size() == orgUnits.size()){
      allClicked = true;
    }
    return allClicked;
  }

  /**
   * Toggles one role for one org unit when the rows are grouped by org unit. The holder is updated
   * directly for instant feedback, an empty set is removed from the map so hasChanges stays
   * accurate, and the org unit's header row is refreshed so its select-all label follows.
   */
  private void roleClicked(TitanRole role, TitanOrgUnit orgUnit, SendStatusViewHolder holder){
    Set<TitanRole> activeRoles = newStatusRequests.get(orgUnit);
    if (activeRoles == null) {
      activeRoles = new HashSet<>();
    }
    if (activeRoles.contains(role)) {
      activeRoles.remove(role);
      holder.pulseCheckbox.setChecked(false);
      holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
    } else {
      activeRoles.add(role);
      holder.pulseCheckbox.setChecked(true);
      holder.titleText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }
    if (activeRoles.isEmpty()) {
      newStatusRequests.remove(orgUnit);
    } else {
      newStatusRequests.put(orgUnit, activeRoles);
    }
    listener.statusRequestSelectionChanged();
    notifyItemChanged(orgUnitIndex.get(role));
  }

  /**
   * Role-grouped version of roleClicked; it refreshes the role's header row, found through the
   * role name plus org unit name key built in buildItems.
   */
  private void orgUnitClicked(TitanRole role, TitanOrgUnit orgUnit, SendStatusViewHolder holder){
    Set<TitanRole> activeRoles = newStatusRequests.get(orgUnit);
    if (activeRoles == null) {
      activeRoles = new HashSet<>();
    }
    if (activeRoles.contains(role)) {
      activeRoles.remove(role);
      holder.pulseCheckbox.setChecked(false);
      holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
    } else {
      activeRoles.add(role);
      holder.pulseCheckbox.setChecked(true);
      holder.titleText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }
    if (activeRoles.isEmpty()) {
      newStatusRequests.remove(orgUnit);
    } else {
      newStatusRequests.put(orgUnit, activeRoles);
    }
    listener.statusRequestSelectionChanged();
    notifyItemChanged(roleIndex.get(role.name+orgUnit.name));
  }

  /**
   * False when the org unit has no active request; otherwise true unless some eligible role of the
   * org unit is missing from the active set. An org unit with an active entry but no eligible
   * roles counts as fully active.
   */
  private boolean isRequestActiveForAllRoles(TitanOrgUnit orgUnit){
    boolean isActive = false;
    Set<TitanRole> roles = orgUnitStatusRequests.get(orgUnit);
    if (roles == null) {
      return false;
    } else {
      isActive = true;
    }
    //With .contains(), Have to go through each role and check if in set
    TitanOrgUnit ou = orgUnit;
    for (TitanRole role : ou.roles) {
      if (role.receivesPopulationStatusRequests) {
        if (!roles.contains(role)) {
          //if at any point role is not present in this org unit then that means not everyone is selected
          isActive = false;
          break;
        }
      }
    }
    return isActive;
  }

  private boolean isRequestActive(TitanRole role, TitanOrgUnit orgUnit) {
    Set<TitanRole> roles = orgUnitStatusRequests.get(orgUnit);
    return (roles != null && roles.contains(role));
  }

  private boolean isSelected(TitanRole role, TitanOrgUnit orgUnit) {
    Set<TitanRole> roles = newStatusRequests.get(orgUnit);
    return (roles != null && roles.contains(role));

  }

  /**
   * True once any role has been picked; removing empty sets keeps this from reporting a selection
   * that was toggled back off.
   */
  public boolean hasChanges() {
    return !newStatusRequests.isEmpty();
  }

  /**
   * The outer map is a new HashMap, but the role sets inside it are the same objects this adapter
   * keeps editing.
   */
  public Map<TitanOrgUnit, Set<TitanRole>> selectedStatusRequests() {
    return new HashMap<>(newStatusRequests);
  }


  /**
   * One row of the list; title is what the row shows, and role and orgUnit stay null for rows that
   * do not need them.
   */
  private class SendStatusItem {
    int viewType;
    TitanRole role;
    TitanOrgUnit orgUnit;
    String title;

    /**
     * Header row for role-grouped mode, carrying only the role name.
     */
    SendStatusItem(String display) {
      this.title = display;
      this.viewType = TYPE_TEXT_BUTTON;
    }

    SendStatusItem(TitanOrgUnit header) {
      this.title = header.name;
      this.viewType = TYPE_TEXT_BUTTON;
      orgUnit = header;
    }

    /**
     * Role row under an org unit header, titled with the role name. The constructor below takes
     * the same two types in the opposite order and is titled with the org unit name, for use under
     * a role header.
     */
    SendStatusItem(TitanRole role, TitanOrgUnit orgUnit) {
      this.title = role.name;
      this.viewType = TYPE_RECIPIENT;
      this.orgUnit = orgUnit;
      this.role = role;
    }

    SendStatusItem(TitanOrgUnit orgUnit, TitanRole role) {
      this.title = orgUnit.name;
      this.viewType = TYPE_RECIPIENT;
      this.orgUnit = orgUnit;
      this.role = role;
    }

    /**
     * Used only for the first row, the grouping tabs or the plain section header.
     */
    SendStatusItem(String display, int viewType) {
      this.title = display;
      this.viewType = viewType;
    }
  }

  static class SendStatusViewHolder extends RecyclerView.ViewHolder {
    TextView titleText;
    TabLayout recipientTabs;
    CheckBox pulseCheckbox;
    Button selectAllButton;
    View lastLineView;
    View extraLineView;
    View roleSelectionView;
    int viewType;

    /**
     * Only the views for this view type are looked up and the rest stay null, so onBindViewHolder
     * must touch only the fields that match the item's type. For recipient rows the whole row is
     * the click target.
     */
    SendStatusViewHolder(View v, int viewType){
      super(v);
      this.viewType = viewType;
      switch (viewType) {
        case TYPE_SECTION_HEADER:
          titleText = v.findViewById(R.id.header_text);
          break;
        case TYPE_TEXT_BUTTON:
          titleText = v.findViewById(R.id.display_text);
          selectAllButton = v.findViewById(R.id.text_btn);
          break;
        case TYPE_RECIPIENT:
          lastLineView = v.findViewById(R.id.end_line);
          extraLineView = v.findViewById(R.id.extra_line);
          titleText = v.findViewById(R.id.title_text);
          pulseCheckbox = v.findViewById(R.id.checkbox);
          roleSelectionView = v;
          break;
        case TYPE_RECIPIENT_OPTION:
          recipientTabs = v.findViewById(R.id.tabs);
          titleText = v.findViewById(R.id.header_text);
          break;
      }
    }
  }
}
