/*
 * Shows one row per org unit that has background-tracking geofences, sorted by name, and shows a
 * geofence notice on a row when the last known location falls inside any of that unit's circles.
 * The location sits in one field that every membership check reads at bind time. locationUpdated
 * replaces it, rebuilds the rows and refreshes the whole list, so each visible row re-runs its
 * check. The public isInGeoFence asks the same question across all such units at once.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanGeofenceCircle;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;

public class CovidTracingSettingsAdapter extends RecyclerView.Adapter<CovidTracingSettingsAdapter.SettingsViewHolder> {

    /**
     * Rebuilt from the user on construction and on each location update. Only SITE_WITH_INFO rows
     * are ever put in it, so that is the only view type this list produces.
     */
    private List<SettingsItem> items;

    private Context context;
    private TitanUser user;
    /**
     * Read by the geofence checks when a row is bound, not when rows are built. It is replaced
     * only through locationUpdated.
     */
    private Location lastLocation;


    public CovidTracingSettingsAdapter(Context context, TitanUser user, Location lastLocation){
        this.context = context;
        this.user = user;
        this.lastLocation = lastLocation;
        this.items = buildItems();
    }

    private List<SettingsItem> buildItems(){

        List<SettingsItem> list = new ArrayList<>();

        List<TitanOrgUnit> geofenceEnabledOrgUnits = user.orgUnitsWithBackgroundTrackingEnabledGeofences();
        // Sorts with String.compareTo, so the order is case-sensitive ("Zeta" comes before
        // "alpha") and every unit needs a non-null name. The sort is done in place on the list
        // returned by the user object.
        Collections.sort(geofenceEnabledOrgUnits, (o1, o2) -> o1.name.compareTo(o2.name));
        for (TitanOrgUnit orgUnit : geofenceEnabledOrgUnits){
            list.add(new SettingsItem(orgUnit));
        }

        return list;
    }

    public void locationUpdated(Location newLocation ){
        this.lastLocation = newLocation;
        // The rows hold no location, so rebuilding them is not what moves the notice.
        // notifyDataSetChanged makes every visible row rebind, and each rebind re-runs
        // isInGeoFence(orgUnit) against the new location.
        items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * This checks all geofence-enabled org units, not one row's unit. Rows use the per-unit check
     * below.
     */
    public boolean isInGeoFence(){
        // Stops at the first unit with a match. If there are no such units, it returns false.
        List<TitanOrgUnit> geofenceEnabledOrgUnits = user.orgUnitsWithBackgroundTrackingEnabledGeofences();
        for (TitanOrgUnit orgUnit : geofenceEnabledOrgUnits){
            if (isInGeoFence(orgUnit)){
                return true;
            }
        }
        return false;
    }

    /**
     * True at the first of the unit's background-tracking circles that contains lastLocation. A
     * unit with no such circles gives false.
     */
    private boolean isInGeoFence(TitanOrgUnit orgUnit){
        for(TitanGeofenceCircle circle : orgUnit.getBackgroundTrackingEnabledGeofences()){
            if (circle.contains(lastLocation)){
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null) return 0;
        return items.get(position).viewType;
    }

    @NonNull
    @Override
    public SettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only SITE_WITH_INFO maps to a layout. buildItems creates no other type, so rows from
        // this adapter never reach the other cases.
        int layout = 0;

        switch (viewType){
            case ViewTypes.SITE_WITH_INFO:
                layout = R.layout.item_org_unit_tracing;
                break;
            case ViewTypes.DEFAULT:
            case ViewTypes.HEADER:
            case ViewTypes.INFORMATION:
            default:
                break;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new SettingsViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsViewHolder holder, int position) {
        SettingsItem item = items.get(position);
        holder.itemView.setFocusable(true);
        switch (item.viewType) {
            case ViewTypes.SITE_WITH_INFO:
                holder.titleText.setText(item.title);
                // This is recomputed for each bind, walking this row's geofences each time.
                if (isInGeoFence(item.orgUnit)){
                    holder.geofenceLayout.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so a row outside every circle collapses to just
                    // its title.
                    holder.geofenceLayout.setVisibility(View.GONE);
                }

        }
    }

    static class SettingsViewHolder extends RecyclerView.ViewHolder{

        TextView titleText;
        LinearLayout geofenceLayout;

        /**
         * Views are looked up only for SITE_WITH_INFO. For any other type both fields stay null.
         */
        SettingsViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            switch (viewType){
                case ViewTypes.SITE_WITH_INFO:
                    titleText = itemView.findViewById(R.id.site_text);
                    geofenceLayout = itemView.findViewById(R.id.geofence_info);
                    break;
                case ViewTypes.DEFAULT:
                case ViewTypes.HEADER:
                case ViewTypes.INFORMATION:
                    break;

            }
        }
    }

    /**
     * Carries the org unit itself rather than a stored result, so geofence membership is worked
     * out again from lastLocation on each bind.
     */
    private class SettingsItem {

        final int viewType;
        final String title;
        final TitanOrgUnit orgUnit;

        SettingsItem(TitanOrgUnit orgUnit){
            this.orgUnit = orgUnit;
            this.viewType = ViewTypes.SITE_WITH_INFO;
            this.title = orgUnit.name;
        }
    }

    private class ViewTypes {
        final static int HEADER = 5;
        final static int SITE_WITH_INFO = 4;
        final static int INFORMATION = 14;

        final static int DEFAULT = 0;
    }
}
