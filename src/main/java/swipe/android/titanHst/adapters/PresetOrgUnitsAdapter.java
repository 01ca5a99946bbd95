/*
 * Shows the org units where the user may send broadcasts as checkable rows under a "sites" header,
 * and keeps the set of units the user has ticked. The rows are built once in the constructor from
 * the user's permissions. Tapping a row adds or removes its unit in orgUnits, tells the listener,
 * and redraws the list so every checkbox reflects the set. Callers read the selection through
 * getOrgUnits or the public field, which are the same live set.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.polling.TitanPollResult;
import swipe.android.titanHst.model.user.TitanUser;

public class PresetOrgUnitsAdapter extends RecyclerView.Adapter<PresetOrgUnitsAdapter.PresetOrgUnitViewHolder>
{
    public ArrayList<TitanPollResult> results = new ArrayList<>();
    /**
     * Selected units. Membership and toggling depend on TitanOrgUnit's equals and hashCode, and
     * getOrgUnits returns this same set, not a copy.
     */
    public Set<TitanOrgUnit> orgUnits = new HashSet<>();

    private Context context;
    private PresetOrgUnitsAdapter.PresetOrgUnitsListener listener;
    private List<OrgUnitItem> items;
    private TitanUser user;

    public interface PresetOrgUnitsListener
    {
        /**
         * Takes no arguments; the listener reads the current selection through getOrgUnits.
         */
        void selectedOrgUnit();
    }

    public PresetOrgUnitsAdapter(Context context, TitanUser user, PresetOrgUnitsListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.user = user;
        // Built once here, so changes to the user's permissions later do not reach the list.
        this.items = buildItems();
    }

    /**
     * The header is always at position 0, followed by one type-3 row per sendable unit; for
     * example, two units give three rows. With none, only the header shows.
     */
    private List<OrgUnitItem> buildItems()
    {
        List<OrgUnitItem> items = new ArrayList<>();
        items.add(new OrgUnitItem(context.getString(R.string.sites).toUpperCase()));

        List<TitanOrgUnit> sendableOrgUnits = user.orgUnitsWithSendBroadcastPermissions();
        for(TitanOrgUnit orgUnit : sendableOrgUnits)
        {
            OrgUnitItem item = new OrgUnitItem(orgUnit, 3);
            items.add(item);
        }

        return items;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        OrgUnitItem item = items.get(position);
        return item.viewType;
    }

    @Override
    public PresetOrgUnitViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = null;

        int layout = 0;
        switch (viewType)
        {
            case 5:
            {
                layout = R.layout.section_header;
                break;
            }
            case 3:
            {
                layout = R.layout.item_selection;
                break;
            }
        }

        v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new PresetOrgUnitViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final PresetOrgUnitsAdapter.PresetOrgUnitViewHolder holder, int position)
    {
        final OrgUnitItem item = items.get(position);

        switch(item.viewType)
        {

            case 5:
            {
                holder.titleText.setText(item.title);
                break;
            }

            case 3:
            {
                holder.titleText.setText(item.title);

                // The checkbox is set from the set on every bind, so reused rows never keep a
                // stale tick.
                holder.selectionCheckbox.setChecked(orgUnits.contains(item.titanOrgUnit));

                holder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // A tap toggles membership, so tapping the same row twice returns the
                        // selection to how it was.
                        if(orgUnits.contains(item.titanOrgUnit)){
                            orgUnits.remove(item.titanOrgUnit);
                        } else {
                            orgUnits.add(item.titanOrgUnit);
                        }

                        listener.selectedOrgUnit();
                        // The whole list is redrawn so the tapped row's checkbox is rebound from
                        // the updated set.
                        notifyDataSetChanged();
                    }
                });

                break;
            }

        }
    }

    public Set<TitanOrgUnit> getOrgUnits(){return orgUnits; }

    static class PresetOrgUnitViewHolder extends RecyclerView.ViewHolder
    {

        TextView titleText;
        int viewType;
        CheckBox selectionCheckbox;

        PresetOrgUnitViewHolder(View v, int viewType)
        {
            super(v);
            this.viewType = viewType;

            switch(viewType)
            {
                case 5:
                {
                    titleText = (TextView) v.findViewById(R.id.header_text);

                    break;
                }
                case 3:
                {
                    titleText = (TextView) v.findViewById(R.id.title_text);
                    selectionCheckbox = (CheckBox) v.findViewById(R.id.checkbox);
                    // The checkbox is not clickable, so its tick changes only through the row's
                    // click handler and stays in step with orgUnits.
                    selectionCheckbox.setClickable(false);

                    break;
                }

            }

        }
    }

    /**
     * A header row holds only a title and is always type 5; an org unit row takes its title from
     * the unit's name.
     */
    private class OrgUnitItem
    {
        final int viewType;
        final TitanOrgUnit titanOrgUnit;
        final String title;

        OrgUnitItem(String title)
        {
            this.title = title;
            this.viewType = 5;
            this.titanOrgUnit = null;
        }


        OrgUnitItem(TitanOrgUnit orgUnit, int viewType)
        {
            this.title = orgUnit.name;
            this.viewType = viewType;
            this.titanOrgUnit = orgUnit;
        }

    }
}
