/*
 * Lists the assets under one map pin as tappable rows below a header row. Each row shows an
 * asset's name followed by how long ago its last known location was recorded. createItems turns
 * the pin's asset list into rows, and updateData swaps in a new pin and rebinds everything. A tap
 * on an asset row hands that asset to the SelectionListener, and getPinData exposes the pin
 * currently shown.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.hardware.AssetPinData;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.utils.TitanUtils;

public class AssetMapAssetInfoListAdapter extends RecyclerView.Adapter<AssetMapAssetInfoListAdapter.AssetInfoViewHolder> {
    public static final String TAG = "AssetMapAssetInfoListAdapter";

    private Context context;
    private List<AssetInfoItem> items;
    private SelectionListener listener;

    /**
     * The pin whose assets are listed. It is replaced only by updateData and returned by
     * getPinData.
     */
    private AssetPinData pinData;

    public AssetMapAssetInfoListAdapter(Context context, AssetPinData pinData, SelectionListener listener) {
        this.context = context;
        this.pinData = pinData;
        this.listener = listener;
        this.items = createItems();
    }

    // View types: 1 empty, 3 asset row, 10 header
    private List<AssetInfoItem> createItems() {
        List<AssetInfoItem> items = new ArrayList<>();
        // The header row with an empty title is always at position 0, so the first asset row is at
        // position 1. The focus handling in onBindViewHolder relies on this.
        items.add(new AssetInfoItem(""));

        // The pin's asset list must be non-null, since the ArrayList copy constructor throws on
        // null. The copy lets the loop walk the list's contents as they were at this moment.
        ArrayList<TitanAssetTag> assetsCopy = new ArrayList<>(this.pinData.assets);
        if (assetsCopy.size() > 0) {
            for (TitanAssetTag assetTag : assetsCopy) {
                items.add(new AssetInfoItem(assetTag, 3));
            }
        }
        return items;
    }

    /**
     * Each call rebuilds every row from the new pin, so the row count becomes its asset count plus
     * one.
     */
    public void updateData(AssetPinData pinData) {
        this.pinData = pinData;
        this.items = createItems();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        AssetInfoItem item = items.get(position);
        return item.viewType;
    }

    @NonNull
    @Override
    public AssetMapAssetInfoListAdapter.AssetInfoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {

        View itemView;
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(context).inflate(R.layout.item_empty, parent, false);
                break;
            case 3:
            // Asset rows and the header share one layout, and the holder binds both to its
            // header_text view. Binding sets the typeface, color and clickability that tell them
            // apart.
            case 10:
                itemView = LayoutInflater.from(context).inflate(R.layout.item_population_user_info_selection, parent, false);
                break;
            default:
                itemView = LayoutInflater.from(context).inflate(0, parent, false);
                break;
        }
        return new AssetInfoViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull AssetMapAssetInfoListAdapter.AssetInfoViewHolder holder, int position) {
        final AssetInfoItem item = items.get(position);
        switch (item.viewType) {
            case 3:
                holder.itemView.setClickable(true);
                TitanAssetTag asset = item.asset;
                String assetName = asset.getName();
                // The row needs a last known location with a timestamp. Its time is copied into a
                // new Date for timeAgo.
                Date lastKnownDate = new Date(asset.getLastKnownLocation().getTimestamp().getTime());
                String timeAgo = TitanUtils.timeAgo(lastKnownDate, context);
                // The row text is the asset name followed by the timeAgo text in parentheses.
                String finalText = assetName + " (" + timeAgo + ")";
                holder.sectionText.setTypeface(Typeface.DEFAULT);
                holder.sectionText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                holder.sectionText.setText(finalText);
                holder.itemView.setOnClickListener((view) -> {
                    // The listener is called with no null check, so a tappable asset row needs a
                    // non-null SelectionListener.
                    listener.selectedResponse(item.asset);
                });
                break;
            case 10:
                // The header is bold in the primary color and is made unclickable. Asset rows use
                // the default typeface in the text color.
                holder.sectionText.setTypeface(Typeface.DEFAULT_BOLD);
                holder.sectionText.setTextColor(getColor(R.color.colorPrimary));
                holder.sectionText.setText(item.title);
                holder.itemView.setClickable(false);
                break;
            default:
                break;
        }

        // Position 1 is the first asset row. It takes focus, and after 500 ms a focused
        // accessibility event is sent from the main thread. This happens on every bind
        // of that position, including rebinds.
        if (position == 1) {
            holder.itemView.requestFocus();
            Runnable runnable = () -> {
                holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            };
            holder.itemView.postDelayed(runnable, 500);
        }
    }

    /**
     * Falls back to black when there is no context.
     */
    private int getColor(int resource) {
        if (context != null) {
            return context.getResources().getColor(resource);
        }
        return Color.BLACK;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public AssetPinData getPinData() {
        return pinData;
    }

    public interface SelectionListener {
        void selectedResponse(TitanAssetTag asset);
    }

    /**
     * Rows from an asset take their title from the asset's name. The one-argument constructor
     * always makes a type-10 header with no asset.
     */
    private class AssetInfoItem {
        final int viewType;
        final String title;
        final TitanAssetTag asset;

        AssetInfoItem(TitanAssetTag asset, int viewType) {
            this.asset = asset;
            this.title = asset.getName();
            this.viewType = viewType;
        }

        AssetInfoItem(String title) {
            this.viewType = 10;
            this.title = title;
            this.asset = null;
        }

    }

    public class AssetInfoViewHolder extends RecyclerView.ViewHolder {
        TextView sectionText;

        AssetInfoViewHolder(View v, int viewType) {
            super(v);
            switch (viewType) {
                case 3:
                    sectionText = (TextView) v.findViewById(R.id.header_text);
                    break;
                case 10:
                    sectionText = (TextView) v.findViewById(R.id.header_text);
                    break;
                default:
                    break;
            }
        }
    }

}
