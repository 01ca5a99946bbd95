/*
 * Shows a paged list of asset tags. Each row gives the name, category, site, nearby location, last
 * seen time and a colored status dot. An empty list shows a single message row, and a load-more
 * row is added after the assets when the caller says more pages exist. setAssets replaces the
 * whole list and re-arms the load-more trigger. Binding the load-more row then asks the listener
 * for the next page, and tapping an asset row passes that asset to selectedAsset.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.model.hardware.TitanDeviceStatus;
import swipe.android.titanHst.utils.TitanUtils;

public class AssetTagsListAdapter extends RecyclerView.Adapter<AssetTagsListAdapter.BeaconListViewHolder> {
    private static final String TAG = "AssetTagsListAdapter";

    private Context context;

    private List<AssetListItem> items;
    private AssetsListAdapterListener listener;
    /**
     * Set by the first bind of the load-more row and cleared only by setAssets. Until the next
     * setAssets call, further binds of that row only show the progress bar.
     */
    private boolean loadMoreClicked = false;

    public AssetTagsListAdapter(Context context, AssetsListAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        // The list starts empty, so nothing is shown, not even the empty message, until setAssets
        // is called.
        items = new ArrayList<>();
    }

    // View types: 1 empty list, 2 load more, 3 asset row
    private List<AssetListItem> buildItems(List<TitanAssetTag> assets, boolean hasLoadMore) {
        List<AssetListItem> items = new ArrayList<>();
        // Example: three assets with hasLoadMore true give four rows, the last of type 2. Null or
        // zero assets give one empty-message row, whatever hasLoadMore says.
        if (assets == null || assets.size() == 0) {
            items.add(new AssetListItem(1));
        } else {
            for (TitanAssetTag asset : assets) {
                items.add(new AssetListItem(asset));
            }
            if (hasLoadMore) {
                items.add(new AssetListItem(2));
            }
        }
        return items;
    }

    public void setAssets(List<TitanAssetTag> assets, boolean hasLoadMore) {
        this.items = buildItems(assets, hasLoadMore);
        // Reset so that binding the new list's load-more row can request the next page.
        loadMoreClicked = false;
        notifyDataSetChanged();
    }

    public interface AssetsListAdapterListener {
        void selectedAsset(TitanAssetTag asset);

        void loadMoreReached();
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
    public BeaconListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView;
        switch (viewType) {
        case 1:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_list_center, parent, false);
            break;
        case 2:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more_automatic, parent, false);
            break;
        case 3:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_asset, parent, false);
            break;
        default:
            itemView = LayoutInflater.from(parent.getContext()).inflate(0, parent, false);
            break;
        }
        return new BeaconListViewHolder(itemView, viewType);

    }

    @Override
    public void onBindViewHolder(@NonNull BeaconListViewHolder holder, int position) {
        final AssetListItem item = items.get(position);
        // Holders are reused across positions, so any old click handler is cleared first. A type-3
        // row whose asset is null then stays without one.
        holder.itemView.setOnClickListener(null);

        switch (item.viewType) {
        case 1:
            holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            String emptyListMessage = getStringResource(R.string.no_assets);
            holder.titleText.setText(emptyListMessage);
            break;
        case 2:
            // Binding the load-more row is what requests the next page. Only the first bind after
            // each new list calls the listener; later binds just show the progress bar.
            loadMoreReached(holder);
            break;
        case 3:
            // The asset is read from the row item on each bind, and the click lambda captures that
            // same item's asset.
            holder.itemView.setClickable(true);
            TitanAssetTag asset = item.asset;
            if (asset != null) {
                holder.titleText.setText(asset.getName());
                if (asset.getCategory() != null) {
                    holder.categoryText.setVisibility(View.VISIBLE);
                    holder.categoryText.setText(asset.getCategory().name);
                } else {
                    holder.categoryText.setVisibility(View.GONE);
                }

                // isNotBlank hides the site line for null, empty and whitespace-only names alike.
                if (StringUtils.isNotBlank(asset.getOrgUnitName())) {
                    holder.siteNameText.setVisibility(View.VISIBLE);
                    holder.siteNameText.setText(asset.getOrgUnitName());
                } else {
                    holder.siteNameText.setVisibility(View.GONE);
                }
                // The status starts as DEAD. With a location, a getMinutesSince value below 5
                // gives ALIVE and one below 20 gives DYING. For example, 7 gives DYING and 20
                // stays DEAD.
                TitanDeviceStatus activeStatus = TitanDeviceStatus.DEAD;
                if (asset.getLastKnownLocation() != null) {
                    // The near_location string resource formats the location's display string. A
                    // blank display string hides the line and clears its text.
                    String displayString = asset.getLastKnownLocation().getDisplayString(context);
                    if (StringUtils.isNotBlank(displayString)) {
                        holder.locationText.setVisibility(View.VISIBLE);
                        holder.locationText.setText(getStringResource(R.string.near_location, displayString));
                    } else {
                        holder.locationText.setVisibility(View.GONE);
                        holder.locationText.setText("");
                    }
                    Date lastSeenDate = asset.getLastSeenDate();
                    if (TitanUtils.getMinutesSince(lastSeenDate) < 5) {
                        activeStatus = TitanDeviceStatus.ALIVE;
                    } else if (TitanUtils.getMinutesSince(lastSeenDate) < 20) {
                        activeStatus = TitanDeviceStatus.DYING;
                    }
                    String lastSeenTimeAgeText = TitanUtils.timeAgo(lastSeenDate, context);
                    String lastSeenAgoText = getStringResource(R.string.last_seen, lastSeenTimeAgeText);
                    holder.lastSeenText.setText(lastSeenAgoText);
                } else {
                    // With no last known location the row shows the "never" text inside the
                    // last_seen format and hides the location line. The dot stays red.
                    holder.lastSeenText.setText(getStringResource(R.string.last_seen, getStringResource(R.string.never)));
                    holder.locationText.setVisibility(View.GONE);
                    holder.locationText.setText("");
                }

                switch (activeStatus) {
                case ALIVE:
                    holder.activeStatusDot.setImageDrawable(getDrawable(R.drawable.green_dot));
                    break;
                case DYING:
                    holder.activeStatusDot.setImageDrawable(getDrawable(R.drawable.orange_dot));
                    break;
                case DEAD:
                    holder.activeStatusDot.setImageDrawable(getDrawable(R.drawable.red_dot));
                    break;
                default:
                    break;

                }

                // The listener is called with no null check, so tappable rows need a non-null
                // AssetsListAdapterListener.
                holder.itemView.setOnClickListener((view) -> {
                    listener.selectedAsset(item.asset);
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Both string helpers return "" without a context, so the rows show empty text rather than
     * failing.
     */
    private String getStringResource(int id) {
        if (context != null) {
            return context.getResources().getString(id);
        }
        return "";
    }

    private String getStringResource(int id, String argument) {
        if (context != null) {
            return context.getResources().getString(id, argument);
        }
        return "";
    }

    /**
     * Returns null without a context, which clears the status dot's image.
     */
    private Drawable getDrawable(int resource) {
        if (context != null) {
            return context.getResources().getDrawable(resource);
        }
        return null;
    }

    /**
     * The flag is set before the listener runs. If the listener calls setAssets synchronously,
     * that call's reset to false is the value that remains.
     */
    private void loadMoreReached(BeaconListViewHolder holder) {
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        if (loadMoreClicked) {
            return;
        }
        loadMoreClicked = true;
        listener.loadMoreReached();
    }

    /**
     * The asset constructor always gives type 3. The int constructor is used for types 1 and 2 and
     * leaves the asset null.
     */
    private static class AssetListItem {
        final TitanAssetTag asset;
        final int viewType;

        AssetListItem(TitanAssetTag asset) {
            this.asset = asset;
            this.viewType = 3;
        }

        AssetListItem(int viewType) {
            this.asset = null;
            this.viewType = viewType;
        }
    }

    /**
     * The constructor fills only the fields the view type needs. For type 2, titleText holds the
     * load_more view and loadMoreProgress holds the progress bar.
     */
    static class BeaconListViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView locationText;
        TextView categoryText;
        TextView siteNameText;
        ProgressBar loadMoreProgress;
        ImageView activeStatusDot;
        TextView lastSeenText;
        int viewType;

        BeaconListViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;
            switch (viewType) {
            case 3:
                this.titleText = v.findViewById(R.id.title_text);
                this.locationText = v.findViewById(R.id.location_text);
                this.categoryText = v.findViewById(R.id.category_text);
                this.lastSeenText = v.findViewById(R.id.last_seen_text);
                this.siteNameText = v.findViewById(R.id.site_name);
                this.activeStatusDot = v.findViewById(R.id.active_status_dot);
                break;
            case 1:
                this.titleText = v.findViewById(R.id.empty_text);
                break;
            case 2:
                this.titleText = v.findViewById(R.id.load_more);
                loadMoreProgress = v.findViewById(R.id.progress_bar);
                break;
            default:
                break;
            }
        }
    }
}
