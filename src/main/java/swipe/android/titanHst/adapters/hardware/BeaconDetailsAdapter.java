/*
 * Renders a detail screen for one beacon as a flat list of rows, each holding a title string and
 * an integer view type that picks both the inflated layout and which views the holder looks up.
 * The rows are first built from the summary given to the constructor. updateBeacon later supplies
 * the full beacon and rebuilds them, which can replace the notes and photo placeholders with real
 * content. The map snapshot arrives separately through setLocationSnapshot; until then, binding
 * the map row reports the image view's size to the listener. Both update methods call
 * notifyDataSetChanged, so every row rebinds.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.hardware.TitanBeacon;
import swipe.android.titanHst.model.hardware.TitanBeaconSummary;
import swipe.android.titanHst.model.hardware.TitanDeviceConfiguration;
import swipe.android.titanHst.model.hardware.TitanDeviceLocation;
import swipe.android.titanHst.model.hardware.TitanDeviceMedia;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.TitanUtils;

public class BeaconDetailsAdapter extends RecyclerView.Adapter<BeaconDetailsAdapter.BeaconDetailsViewHolder> {

    private static final String TAG = "BeaconDetailsAdapter";

    /**
     * Callbacks to the hosting screen: the adapter only reports taps and the map view's size, and
     * never produces the map image itself.
     */
    public interface BeaconDetailsAdapterListener {

        void photoClicked();

        void mapClicked();

        /**
         * Called on every bind of the map row while no snapshot is set, with the image view's
         * current size; on Android this is 0 by 0 if the view has not been laid out yet.
         */
        void imageViewReady(int width, int height);
    }

    /**
     * One holder class serves every row type, and the constructor looks up only the views that
     * type's layout has, so the other fields stay null and binding must touch only the fields for
     * its own type. Types 9 and 13 share the photo layout and fill the same two fields.
     */
    static class BeaconDetailsViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView titleText;
        ProgressBar progressBar;
        TextView locationDetails;
        ImageView deviceIcon;
        ImageView statusDot;
        TextView siteName;
        TextView lastSeenText;

        BeaconDetailsViewHolder(View view, int viewType) {
            super(view);
            switch (viewType) {
                case 1:
                    titleText = view.findViewById(R.id.empty_text);
                    break;
                case 5:
                    titleText = view.findViewById(R.id.header_text);
                    break;
                case 9:
                    image = view.findViewById(R.id.image);
                    progressBar = view.findViewById(R.id.progress_bar);
                    break;
                case 10:
                    deviceIcon = view.findViewById(R.id.device_icon);
                    statusDot = view.findViewById(R.id.active_status_dot);
                    titleText = view.findViewById(R.id.device_name);
                    locationDetails = view.findViewById(R.id.location_details);
                    siteName = view.findViewById(R.id.site_name);
                    lastSeenText = view.findViewById(R.id.last_seen_text);
                    break;
                case 13:
                    image = view.findViewById(R.id.image);
                    progressBar = view.findViewById(R.id.progress_bar);
                    break;
                case 14:
                    titleText = view.findViewById(R.id.title_text);
                    break;
            }
        }
    }

    /**
     * Replaced whole by buildItems, and each position maps to exactly one row.
     */
    private List<BeaconDetailsItem> items;
    private TitanBeaconSummary beaconSummary;
    private BeaconDetailsAdapterListener listener;
    private Context context;
    /**
     * Bitmap shown in the map row; null means the row still shows its progress bar.
     */
    private Bitmap mapImage;
    /**
     * Full beacon set by updateBeacon; while it is null, buildItems, binding and getSiteName fall
     * back to beaconSummary.
     */
    private TitanBeacon beacon;

    public BeaconDetailsAdapter(Context context, TitanBeaconSummary beacon, BeaconDetailsAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.beaconSummary = beacon;
        // context must be assigned before this call, because buildItems reads a string resource
        // through it.
        items = buildItems();
    }

    /**
     * A single row: the display text plus the view type; rows that show no text carry an empty
     * title.
     */
    private class BeaconDetailsItem {

        final String title;
        final int viewType;

        BeaconDetailsItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
        }
    }

    /**
     * Rows come in a fixed order: device info (10), Location header, map (13), Notes header and
     * body, then Photo header and photo. The summary path always adds the "No Notes" and "No
     * Photo" placeholders, giving 7 rows. With the full beacon, notes "Near door" and a preview
     * URL give 8 rows: 10, 5, 13, 5, 14, 5, 9, 1.
     */
    private List<BeaconDetailsItem> buildItems() {
        List<BeaconDetailsItem> list = new ArrayList<>();
        if (beacon == null) {
            TitanDeviceConfiguration conf = beaconSummary.getConfiguration();
            if (conf == null) {
                // Without a configuration the list stays empty, so getItemCount is 0 and nothing
                // is drawn.
                return list;
            } else {
                list.add(new BeaconDetailsItem(conf.getName(), 10));
            }

            list.add(new BeaconDetailsItem(getStringResource(R.string.location), 5));
            // Add map placeholder
            list.add(new BeaconDetailsItem("", 13));

            list.add(new BeaconDetailsItem("Notes", 5));                // Section header
            list.add(new BeaconDetailsItem("No Notes", 1));                 // Empty list placeholder

            list.add(new BeaconDetailsItem("Photo", 5));
            list.add(new BeaconDetailsItem("No Photo", 1));
        } else {
            TitanDeviceConfiguration conf = beacon.getConfiguration();

            if (conf == null) {
                return list;
            }

            String notes = conf.getNotes();
            TitanDeviceMedia media = conf.getMedia();
            list.add(new BeaconDetailsItem(conf.getName(), 10));

            list.add(new BeaconDetailsItem(getStringResource(R.string.location), 5));
            // Add map placeholder
            list.add(new BeaconDetailsItem("", 13));

            list.add(new BeaconDetailsItem("Notes", 5));                // Section header
            if (StringUtils.isNotEmpty(notes)) {
                list.add(new BeaconDetailsItem(notes, 14));                 // Body text
            } else {
                list.add(new BeaconDetailsItem("No Notes", 1));             // Empty list placeholder
            }

            list.add(new BeaconDetailsItem("Photo", 5));
            // A photo row is added only when a preview URL exists, and it is followed by a type-1
            // row with an empty title.
            if (media != null && StringUtils.isNotEmpty(media.previewUrl)) {
                list.add(new BeaconDetailsItem("", 9));
                list.add(new BeaconDetailsItem("", 1));
            } else {
                list.add(new BeaconDetailsItem("No Photo", 1));
            }
        }

        return list;
    }

    /**
     * A full rebuild is needed because the notes and photo rows depend on data that only the full
     * beacon carries.
     */
    public void updateBeacon(TitanBeacon beacon) {
        this.beacon = beacon;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * The row list stays the same; the full rebind makes the map row take its bitmap branch.
     */
    public void setLocationSnapshot(Bitmap mapImage) {
        this.mapImage = mapImage;
        notifyDataSetChanged();
    }

    private Drawable getDrawable(int resId) {
        if (context != null) {
            return context.getResources().getDrawable(resId);
        }
        return null;
    }

    /**
     * Unlike getDrawable there is no null check, so context must be non-null here.
     */
    private String getStringResource(int resId) {
        return context.getResources().getString(resId);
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
    public BeaconDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId = 0;
        // Types 9 and 13 share the item_photo layout; the holder constructor then picks the same
        // fields for both.
        switch (viewType) {
            case 1:
                resId = R.layout.item_empty_list_center;
                break;
            case 5:
                resId = R.layout.section_header;
                break;
            case 9:
            case 13:
                resId = R.layout.item_photo;
                break;
            case 10:
                resId = R.layout.item_device_details_info;
                break;
            case 14:
                resId = R.layout.item_text;         // Body text
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new BeaconDetailsViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final BeaconDetailsViewHolder holder, int position) {

        final BeaconDetailsItem item = items.get(position);

        TitanDeviceMedia media = null;

        // Media is read only from the full beacon, which is also the only source buildItems uses
        // to add a type-9 row.
        if (beacon != null) {
            media = beacon.getConfiguration().getMedia();
        }

        switch (getItemViewType(position)) {
            case 1:
                holder.titleText.setText(item.title);
                holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                holder.titleText.setTextColor(context.getResources().getColor(R.color.info));
                break;

            case 5:
                // Headers are shown uppercase, e.g. "Notes" becomes "NOTES".
                holder.titleText.setText(item.title.toUpperCase());
                break;

            case 9:
                // The progress bar stays visible until one of the load callbacks in
                // downloadThumbnail hides it.
                if (media != null) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    downloadThumbnail(media.previewUrl, holder);        // callbacks handle hiding progress bar
                    holder.image.setOnClickListener(view -> {
                        if (listener != null) {
                            listener.photoClicked();
                        }
                    });
                }
                break;

            case 10:
                // The full beacon's location is preferred over the location in the summary's
                // configuration.
                TitanDeviceLocation loc = beacon != null ? beacon.getLocation() : beaconSummary.getConfiguration().getLocation();

                String locationString = "";
                if (loc != null) {
                    String floor = loc.floor;
                    String room = loc.room;
                    // Example: floor "2" and room "Lab" give "Lab, Floor 2"; floor alone gives
                    // "Floor 2"; room alone gives "Lab"; neither leaves the string empty, which
                    // hides the view.
                    if (StringUtils.isNotEmpty(floor) && StringUtils.isNotEmpty(room)) {
                        locationString = room + ", Floor " + floor;
                    } else if (StringUtils.isNotEmpty(floor)) {
                        locationString = "Floor " + floor;
                    } else if (StringUtils.isNotEmpty(room)) {
                        locationString = room;
                    }
                }

                holder.statusDot.setVisibility(View.VISIBLE);
                // Status is read from the summary even after updateBeacon. A status not listed
                // here leaves whatever drawable the recycled view already had.
                switch (beaconSummary.getStatus()) {
                    case ALIVE:
                        holder.statusDot.setImageDrawable(getDrawable(R.drawable.green_dot));
                        break;
                    case DYING:
                        holder.statusDot.setImageDrawable(getDrawable(R.drawable.orange_dot));
                        break;
                    case DEAD:
                        holder.statusDot.setImageDrawable(getDrawable(R.drawable.red_dot));
                        break;
                }

                // Last-seen time also comes from the summary, not from the full beacon.
                if (beaconSummary.getLastSeen() != null) {
                    String lastSeenString = "Last seen: " + TitanUtils.timeAgo(beaconSummary.getLastSeen(), context);
                    holder.lastSeenText.setText(lastSeenString);
                } else {
                    holder.lastSeenText.setText("Last seen: Never");
                }

                holder.deviceIcon.setImageDrawable(getDrawable(R.drawable.beacon_large));
                holder.titleText.setText(item.title);

                // Both branches set visibility because holders are recycled between binds.
                if (StringUtils.isNotEmpty(locationString)) {
                    holder.locationDetails.setVisibility(View.VISIBLE);
                    holder.locationDetails.setText(locationString);
                } else {
                    holder.locationDetails.setVisibility(View.GONE);
                }

                // getSiteName prefers the full beacon's org unit name.
                String siteName = getSiteName();
                if (StringUtils.isNotBlank(siteName)) {
                    holder.siteName.setVisibility(View.VISIBLE);
                    holder.siteName.setText(siteName);
                } else {
                    holder.siteName.setVisibility(View.GONE);
                }
                break;

            case 13:
                // With no snapshot yet, the view's size goes to the listener; once
                // setLocationSnapshot supplies a bitmap, the rebind takes the else branch, shows
                // it and enables map taps.
                if (mapImage == null) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    if (this.listener != null) {
                        listener.imageViewReady(holder.image.getWidth(), holder.image.getHeight());
                    }
                } else {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.image.setImageBitmap(mapImage);
                    holder.image.setOnClickListener(v -> {
                        if (this.listener != null) {
                            listener.mapClicked();
                        }
                    });
                }
                break;

            case 14:
                String text = item.title;
                holder.titleText.setText(text);
                break;
        }
    }

    /**
     * Uses the full beacon's org unit name when the beacon and its configuration exist, otherwise
     * the summary configuration's.
     */
    private String getSiteName() {
        if (beacon != null && beacon.getConfiguration() != null) {
            return beacon.getConfiguration().getOrgUnitName();
        }
        return beaconSummary.getConfiguration().getOrgUnitName();
    }

    /**
     * Loads the URL into holder.image with fit-center scaling through GlideUtil. The first
     * callback only hides the progress bar, while the second also makes the image visible. The
     * content description is set right after the request starts, without waiting for the load.
     */
    private void downloadThumbnail(String imageUrl, BeaconDetailsViewHolder holder) {
        RequestOptions requestOptions = new RequestOptions()
                .fitCenter();

        GlideUtil.With(context, holder.image, imageUrl, requestOptions, () -> {
                    holder.progressBar.setVisibility(View.GONE);
                }, () -> {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);
                }
        );

        holder.image.setContentDescription(context.getResources().getString(R.string.image));
    }
}
