/*
 * Shows a list of beacon summaries, a single "No Beacons" row when the list is empty, and an
 * optional trailing load-more row. setBeacons replaces every row and clears the loadMoreClicked
 * flag. Binding the load-more row then asks the listener for the next page at most once per
 * setBeacons call. The adapter never appends, so each new page reaches it only through another
 * setBeacons call with the whole list. Tapping a beacon row passes its summary to selectedBeacon.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.hardware.TitanBeaconSummary;
import swipe.android.titanHst.utils.TitanUtils;

public class BeaconsListAdapter extends RecyclerView.Adapter<BeaconsListAdapter.BeaconListViewHolder> {

    private static final String TAG = "BeaconsListAdapter";

    /**
     * Callbacks for row taps and for reaching the load-more row.
     */
    public interface BeaconListAdapterListener {

        void selectedBeacon(TitanBeaconSummary beacon);

        void loadMoreReached();
    }

    /**
     * Holds the views for one row type; fields belonging to other types stay null. The stored
     * viewType is not read by binding, which switches on the item's type instead.
     */
    static class BeaconListViewHolder extends RecyclerView.ViewHolder {

        int viewType;
        ImageView activeStatusDot;
        TextView titleText;
        TextView locationText;
        TextView lastSeenText;
        TextView siteNameText;
        ProgressBar loadMoreProgress;

        BeaconListViewHolder(View view, int viewType) {
            super(view);

            this.viewType = viewType;
            switch (viewType) {
                case 1:
                    titleText = view.findViewById(R.id.empty_text);
                    break;
                case 2:
                    titleText = view.findViewById(R.id.load_more);
                    loadMoreProgress = view.findViewById(R.id.progress_bar);
                    break;
                case 3:
                    titleText = view.findViewById(R.id.title_text);
                    locationText = view.findViewById(R.id.location_text);
                    lastSeenText = view.findViewById(R.id.last_seen_text);
                    siteNameText = view.findViewById(R.id.site_name);
                    activeStatusDot = view.findViewById(R.id.active_status_dot);
                    break;
            }
        }
    }

    private List<BeaconsListAdapter.BeaconListItem> items;

    private Context context;
    private BeaconListAdapterListener listener;

    /**
     * True once the listener has been asked for the next page; only setBeacons clears it.
     */
    private boolean loadMoreClicked = false;

    /**
     * Beacon rows are always type 3; the int constructor makes placeholder rows with a null
     * beacon.
     */
    private class BeaconListItem {

        final TitanBeaconSummary beacon;
        final int viewType;

        BeaconListItem(TitanBeaconSummary beacon) {
            this.beacon = beacon;
            viewType = 3;
        }

        BeaconListItem(int viewType) {
            this.beacon = null;
            this.viewType = viewType;
        }
    }

    public BeaconsListAdapter(Context context, BeaconListAdapterListener listener) {
        this.context = context;
        this.listener = listener;

        // Starts empty, so getItemCount is 0 and no "No Beacons" row shows until setBeacons is
        // called.
        items = new ArrayList<>();
    }

    /**
     * Example: 3 summaries with showLoadMore true give 4 rows, three beacon rows and one load-more
     * row. A null or empty list gives a single type-1 row whatever showLoadMore is.
     */
    private List<BeaconListItem> buildItems(List<TitanBeaconSummary> beacons, boolean showLoadMore) {
        List<BeaconListItem> list = new ArrayList<>();

        if (beacons == null || beacons.size() == 0) {
            list.add(new BeaconListItem(1));      // Empty list text
            return list;
        }

        for (TitanBeaconSummary beacon : beacons) {
            list.add(new BeaconListItem(beacon));
        }

        if (showLoadMore) {
            list.add(new BeaconListItem(2));        // Load more
        }
        return list;
    }

    public void setBeacons(List<TitanBeaconSummary> beacons, boolean showLoadMore) {
        items = buildItems(beacons, showLoadMore);
        // Cleared so that the new list's load-more row, if any, can request one more page.
        loadMoreClicked = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public BeaconsListAdapter.BeaconListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId = 0;
        switch (viewType) {
            case 1:
                resId = R.layout.item_empty_list_center;
                break;
            case 2:
                resId = R.layout.item_load_more_automatic;
                break;
            case 3:
                resId = R.layout.item_list_beacon;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new BeaconsListAdapter.BeaconListViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final BeaconsListAdapter.BeaconListViewHolder holder, int position) {

        final BeaconsListAdapter.BeaconListItem item = items.get(position);

        // Remove click handler, click handlers are provided using item
        holder.itemView.setOnClickListener(null);

        switch (item.viewType) {
            case 1:
                holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.titleText.setText("No Beacons");
                break;

            case 2:
                // Binding the load-more row is itself the trigger: the next page is requested as
                // soon as the row is bound, with no tap needed. Later rebinds of this row call the
                // listener again only after setBeacons.
                loadMoreReached(holder);
                break;

            case 3:
                // Clickable is set even when the row is then left unfilled below.
                holder.itemView.setClickable(true);
                TitanBeaconSummary beacon = item.beacon;
                // A missing summary or configuration leaves the recycled row's previous text and
                // click state in place.
                if (beacon == null || beacon.getConfiguration() == null) {
                    break;
                }

                holder.titleText.setText(beacon.getConfiguration().getName());

                // The text is also cleared when hidden, so a recycled row keeps no stale location.
                String locationStr = beacon.getConfiguration().getLocation().getDisplayString(context);
                if (StringUtils.isNotBlank(locationStr)) {
                    holder.locationText.setVisibility(View.VISIBLE);
                    holder.locationText.setText(locationStr);
                } else {
                    holder.locationText.setVisibility(View.GONE);
                    holder.locationText.setText("");
                }

                if (StringUtils.isNotBlank(beacon.getConfiguration().getOrgUnitName())) {
                    holder.siteNameText.setVisibility(View.VISIBLE);
                    holder.siteNameText.setText(beacon.getConfiguration().getOrgUnitName());
                } else {
                    holder.siteNameText.setVisibility(View.GONE);
                }

                if (beacon.getLastSeen() != null) {
                    String lastSeenStr = "Last seen: " + TitanUtils.timeAgo(item.beacon.getLastSeen(), context);
                    holder.lastSeenText.setText(lastSeenStr);
                } else {
                    holder.lastSeenText.setText("Last seen: Never");
                }

                // A status not listed here keeps the recycled view's previous dot drawable.
                switch (beacon.getStatus()) {
                    case ALIVE:
                        holder.activeStatusDot.setImageDrawable(getDrawable(R.drawable.green_dot));
                        break;
                    case DYING:
                        holder.activeStatusDot.setImageDrawable(getDrawable(R.drawable.orange_dot));
                        break;
                    case DEAD:
                        holder.activeStatusDot.setImageDrawable(getDrawable(R.drawable.red_dot));
                        break;
                }

                // The tap hands the row's own summary to the listener.
                holder.itemView.setOnClickListener(v -> listener.selectedBeacon(item.beacon));

                break;
        }
    }

    private Drawable getDrawable(int resId) {
        if (context != null) {
            return context.getResources().getDrawable(resId);
        }
        return null;
    }

    /**
     * The spinner is shown on every bind, but the listener fires only on the first one. Example:
     * the row is bound, scrolled off and bound again before setBeacons; the spinner shows both
     * times, and only one page request is made.
     */
    private void loadMoreReached(BeaconsListAdapter.BeaconListViewHolder holder) {
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        if (loadMoreClicked) {
            return;
        }
        loadMoreClicked = true;
        listener.loadMoreReached();
    }
}
