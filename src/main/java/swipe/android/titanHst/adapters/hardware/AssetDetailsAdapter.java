/*
 * Builds the rows of a single asset's detail screen and binds each one by a numeric view type. The
 * rows are an info card with name, category, status dot, location text and site; a map snapshot;
 * the description; and either a photo or a "No Photo" line. The row list is rebuilt from the
 * current asset by the constructor and by updateAsset. The map bitmap arrives on its own path:
 * while it is missing, binding the map row reports the image view's size through imageViewReady. A
 * later setLocationSnapshot call rebinds every row, and the map row then shows the bitmap and
 * becomes clickable. Taps on the photo and the map go to the listener.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.hardware.TitanDeviceModel;
import swipe.android.titanHst.model.hardware.TitanAssetLocation;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.model.hardware.TitanDeviceMedia;
import swipe.android.titanHst.model.hardware.TitanDeviceStatus;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.TitanUtils;

public class AssetDetailsAdapter extends RecyclerView.Adapter<AssetDetailsAdapter.BeaconDetailsViewHolder> {
    private static final String TAG = "AssetDetailsAdapter";

    /**
     * Used for string, color and drawable lookups. A non-null asset makes buildItems call
     * getStringResource, which reads this without a null check, so it needs a context.
     */
    private Context context;
    /**
     * Rows in display order. A row's index is its adapter position, and its viewType chooses both
     * the layout in onCreateViewHolder and the branch in onBindViewHolder.
     */
    private List<AssetDetailsItem> items;
    private AssetDetailsAdapterListener listener;
    private TitanAssetTag asset;
    /**
     * Map snapshot from setLocationSnapshot. While it is null, a located asset's map row shows a
     * progress bar and asks the listener for the image size on every bind.
     */
    private Bitmap mapImage;

    public AssetDetailsAdapter(Context context, TitanAssetTag asset, AssetDetailsAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.asset = asset;
        // The row list is rebuilt only here and in updateAsset, so a new asset is shown only after
        // one of these runs.
        this.items = buildItems();
    }

    // View types: 1 empty text, 5 section header, 9 photo, 10 asset info header, 13 map image, 14 text
    private List<AssetDetailsItem> buildItems() {
        List<AssetDetailsItem> items = new ArrayList<>();
        // With no asset the list is empty and no row is ever bound, so the binding code that reads
        // asset without a check does not run.
        if (asset == null) {
            return items;
        }
        TitanDeviceMedia media = asset.getMedia();
        // An asset with a preview URL gives eight rows: info card, location header, map,
        // description header, description text, photo header, photo, and a type-1 row with a blank
        // title. An asset without one gives seven rows, ending with "No Photo".
        items.add(new AssetDetailsItem(asset.getName(), 10));
        items.add(new AssetDetailsItem(getStringResource(R.string.last_known_location), 5));
        // The map row's title is never shown. Its content comes from mapImage and from the asset's
        // last known location.
        items.add(new AssetDetailsItem("", 13));
        items.add(new AssetDetailsItem(getStringResource(R.string.description), 5));
        items.add(new AssetDetailsItem(asset.getDescription(), 14));
        items.add(new AssetDetailsItem("Photo", 5));
        // isNotEmpty is false for both null and "", so either case takes the "No Photo" branch.
        if (media != null && StringUtils.isNotEmpty(media.previewUrl)) {
            items.add(new AssetDetailsItem("", 9));
            items.add(new AssetDetailsItem("", 1));
        } else {
            items.add(new AssetDetailsItem("No Photo", 1));
        }
        return items;
    }

    public void updateAsset(TitanAssetTag asset) {
        this.asset = asset;
        items = buildItems();
        // A full rebind is needed because the row count can change between seven and eight, and
        // the card, map and photo rows all read the asset.
        notifyDataSetChanged();
    }

    public void setLocationSnapshot(Bitmap mapImage) {
        this.mapImage = mapImage;
        // This rebinds every row. The map row then hides its progress bar, draws the bitmap and
        // gets its click handler.
        notifyDataSetChanged();
    }

    /**
     * Returns null without a context. setImageDrawable(null) then clears the status dot instead of
     * drawing one.
     */
    private Drawable getDrawable(int resource) {
        if (context != null) {
            return context.getResources().getDrawable(resource);
        }
        return null;
    }

    private String getStringResource(int id) {
        return context.getResources().getString(id);
    }

    /**
     * photoClicked fires on a tap on the loaded photo row. mapClicked fires only once a snapshot
     * is shown. imageViewReady fires from each map-row bind while no snapshot is set.
     */
    public interface AssetDetailsAdapterListener {
        void photoClicked();
        void mapClicked();

        void imageViewReady(int width, int height);
    }

    @NonNull
    @Override
    public BeaconDetailsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 9 and 13 share the photo layout. The holder constructor looks up the same three
        // views for both, and binding decides what they show.
        View itemView;
        switch (viewType) {
        case 1:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_list_center, parent, false);
            break;
        case 10:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset_details_info, parent, false);
            break;
        case 5:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_header, parent, false);
            break;
        case 14:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text, parent, false);
            break;
        case 13:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
            break;
        case 9:
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
            break;
        default:
            itemView = LayoutInflater.from(parent.getContext()).inflate(0, parent, false);
            break;
        }
        return new BeaconDetailsViewHolder(itemView, viewType);
    }

    /**
     * GlideUtil.With gets two callbacks: the first only hides the progress bar, the second also
     * makes the image visible. The content description is set at once, before either callback
     * runs.
     */
    private void downloadThumbnail(String previewUrl, BeaconDetailsViewHolder holder) {
        RequestOptions default_requestOption = new RequestOptions().fitCenter();
        GlideUtil.With(context, holder.image, previewUrl, default_requestOption,
                () -> {
                    holder.progressBar.setVisibility(View.GONE);
                }, () -> {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);
                });
        holder.image.setContentDescription(context.getResources().getString(R.string.image));
    }

    @Override
    public void onBindViewHolder(@NonNull BeaconDetailsViewHolder holder, int position) {
        final AssetDetailsItem item = items.get(position);
        // Media is read again here rather than stored per row. The photo row therefore loads
        // whatever preview URL the asset holds at bind time.
        TitanDeviceMedia media = null;
        if (asset != null) {
            media = asset.getMedia();
        }

        int viewType = getItemViewType(position);
        switch (viewType) {
        case 5:
            // Headers are upper-cased at bind time, so the "Photo" title is shown as "PHOTO".
            holder.titleText.setText(item.title.toUpperCase());
            break;
        case 14:
            holder.titleText.setText(item.title);

            break;
        case 10:
            // A missing category object or an empty name both fall back to "-No Category-".
            String categoryName = asset.getCategory() != null ? asset.getCategory().getName() : null;
            if (StringUtils.isEmpty(categoryName)) {
                categoryName = "-No Category-";
            }
            holder.categoryName.setText(categoryName);

            String nearLocation = null;

            String lastSeenTimeAgoText;
            // The status starts as DEAD and stays DEAD when there is no last known location or
            // when getMinutesSince gives 20 or more. For example, 3 gives ALIVE, 12 gives DYING,
            // and exactly 5 gives DYING.
            TitanDeviceStatus activeStatus = TitanDeviceStatus.DEAD;
            TitanAssetLocation lastKnownLocation = asset.getLastKnownLocation();

            // Only the presence of a last known location decides this branch. An asset with no
            // location shows "Never" and a red dot whatever its last seen date holds.
            if (lastKnownLocation != null) {
                String location = lastKnownLocation.getName();
                String floor = lastKnownLocation.floor;
                String room = lastKnownLocation.room;
                if (StringUtils.isNotEmpty(floor) && StringUtils.isNotEmpty(room)) {
                    // Example: location "Lobby", room "12", floor "3" gives "Near Lobby,12, Floor
                    // 3". With only the floor it gives "Near Lobby, Floor 3".
                    nearLocation = "Near " + location + "," + room + ", " + "Floor " + floor;
                } else if (StringUtils.isNotEmpty(floor)) {
                    nearLocation = "Near " + location + ", Floor " + floor;
                } else if (StringUtils.isNotEmpty(room)) {
                    nearLocation = "Near " + location + "," + room;
                } else {
                    nearLocation = "Near " + location;
                }

                Date lastSeenDate = asset.getLastSeenDate();

                if (TitanUtils.getMinutesSince(lastSeenDate) < 5) {
                    activeStatus = TitanDeviceStatus.ALIVE;
                } else if (TitanUtils.getMinutesSince(lastSeenDate) < 20) {
                    activeStatus = TitanDeviceStatus.DYING;
                }

                lastSeenTimeAgoText = "Last seen: "
                                        + TitanUtils.timeAgo(lastSeenDate, context);
            } else {
                lastSeenTimeAgoText = "Last seen: Never";
            }

            // This row's status dot is always made visible. Only its drawable changes with the
            // status.
            holder.lastSeenText.setText(lastSeenTimeAgoText);

            holder.statusDot.setVisibility(View.VISIBLE);
            switch (activeStatus) {
                case ALIVE:
                     holder.statusDot.setImageDrawable(getDrawable(R.drawable.green_dot));
                     break;
                case DYING:
                    holder.statusDot.setImageDrawable(getDrawable(R.drawable.orange_dot));
                    break;
                case DEAD:
                    holder.statusDot.setImageDrawable(getDrawable(R.drawable.red_dot));
                    break;
                default: break;
            }

            TitanDeviceModel model = asset.getModel();
            if (model != null) {
                Drawable icon = model.getDrawable(context);
                holder.deviceIcon.setImageDrawable(icon);
                holder.deviceIcon.setVisibility(View.VISIBLE);
            } else {
                holder.deviceIcon.setVisibility(View.GONE);
            }

            holder.titleText.setText(item.title);
            // Every branch above starts nearLocation with "Near ", so the location line is hidden
            // only when the asset has no last known location.
            if (StringUtils.isNotEmpty(nearLocation)) {
                holder.locationDetails.setVisibility(View.VISIBLE);
                holder.locationDetails.setText(nearLocation);
            } else {
                holder.locationDetails.setVisibility(View.GONE);
            }
            // getSiteName gives "-No Site-" for a null org unit name. The line is hidden only when
            // that name is present but empty or whitespace.
            String siteName = getSiteName();
            if (StringUtils.isNotBlank(siteName)) {
                holder.siteName.setVisibility(View.VISIBLE);
                holder.siteName.setText(siteName);
            } else {
                holder.siteName.setVisibility(View.GONE);
            }
            break;
        case 9:
            // The progress bar is shown before the load starts, and downloadThumbnail's callbacks
            // hide it. The click handler is attached without waiting for the image.
            if (media != null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                downloadThumbnail(media.previewUrl, holder);

                holder.image.setOnClickListener((view) -> {
                    if (listener != null) {
                        listener.photoClicked();
                    }
                });
            }
            break;
        // Type 1 covers both the "No Photo" line and the blank row after the photo. Both are drawn
        // start-aligned in the info color.
        case 1:
            holder.titleText.setText(item.title);
            holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.info));
            break;
        default:
            break;
        }
        // The map row is bound in its own switch. The first switch has no case for type 13, so
        // this is its only binding.
        switch (viewType) {
            case 13:
                // Never located: the image and the progress bar are hidden and the shared title
                // view shows "Never Located". The other branch reverses these visibilities for a
                // recycled holder.
                if (asset.getLastKnownLocation() == null) {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.image.setVisibility(View.GONE);
                    holder.titleText.setVisibility(View.VISIBLE);
                    holder.titleText.setText("Never Located");
                } else {
                    holder.titleText.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);
                    if (mapImage == null) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        if (listener != null) {
                            // The view's width and height are 0 until it has been laid out, and
                            // they are passed on as read.
                            listener.imageViewReady(holder.image.getWidth(), holder.image.getHeight());
                        }
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.image.setImageBitmap(mapImage);
                        // The map only becomes tappable once a snapshot has been drawn into it.
                        holder.image.setOnClickListener((view) -> {
                            if (listener != null) {
                                listener.mapClicked();
                            }
                        });
                    }
                }
                break;
            default: break;
        }
    }

    private String getSiteName() {
        if (asset != null && asset.getOrgUnitName() != null) {
            return asset.getOrgUnitName();
        }
        return "-No Site-";
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        AssetDetailsItem item = items.get(position);
        return item.viewType;
    }

    /**
     * A row's title is the display text for header, text and empty rows. The info card reads it as
     * the asset name, and photo and map rows ignore it.
     */
    private class AssetDetailsItem {
        final String title;
        final int viewType;

        AssetDetailsItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
        }
    }

    /**
     * The constructor fills only the fields its view type uses and leaves the rest null. Binding
     * touches only the fields of the row's own type.
     */
    static class BeaconDetailsViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        ImageView image;
        ProgressBar progressBar;

        ImageView deviceIcon;
        ImageView statusDot;
        TextView categoryName;
        TextView locationDetails;
        TextView siteName;
        TextView lastSeenText;

        BeaconDetailsViewHolder(View v, int viewType) {
            super(v);
            switch (viewType) {
            case 14:
                this.titleText = v.findViewById(R.id.title_text);
                break;
            case 1:
                this.titleText = v.findViewById(R.id.empty_text);
                break;
            case 5:
                this.titleText = v.findViewById(R.id.header_text);
                break;
            case 10:
                deviceIcon = v.findViewById(R.id.device_icon);
                statusDot = v.findViewById(R.id.active_status_dot);
                titleText = v.findViewById(R.id.device_name);
                categoryName = v.findViewById(R.id.category_name);
                locationDetails = v.findViewById(R.id.location_details);
                siteName = v.findViewById(R.id.site_name);
                lastSeenText = v.findViewById(R.id.last_seen_text);
                break;
            case 9:
            // Photo and map rows share the item_photo layout, so they look up the same three
            // views.
            case 13:
                this.titleText = v.findViewById(R.id.title_text);
                this.image = v.findViewById(R.id.image);
                progressBar = v.findViewById(R.id.progress_bar);
                break;
            default: break;
            }
        }
    }
}
