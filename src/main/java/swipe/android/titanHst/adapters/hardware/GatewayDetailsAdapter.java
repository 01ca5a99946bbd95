/*
 * Renders the detail screen for one gateway as a flat list of rows, where each row's integer view
 * type picks the layout, the views the holder looks up and how the row is bound. Rows are first
 * built from the summary passed to the constructor and are rebuilt when updateGateway supplies the
 * full gateway, which adds the notes text and the photo row when they exist. The map snapshot row
 * shows a spinner and reports its size to the listener until setLocationSnapshot supplies a
 * bitmap. Status, last-seen time and icon always come from the summary, while location and site
 * name use the full gateway's values when it has them.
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
import swipe.android.titanHst.model.hardware.TitanDeviceConfiguration;
import swipe.android.titanHst.model.hardware.TitanDeviceLocation;
import swipe.android.titanHst.model.hardware.TitanDeviceMedia;
import swipe.android.titanHst.model.hardware.TitanGateway;
import swipe.android.titanHst.model.hardware.TitanGatewaySummary;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.TitanUtils;

public class GatewayDetailsAdapter extends RecyclerView.Adapter<GatewayDetailsAdapter.GatewayDetailsViewHolder> {
   private final static String TAG = GatewayDetailsAdapter.class.getSimpleName();

   /**
    * Rows in display order, always replaced whole by buildItems and never edited in place, so a
    * position means the same row for getItemCount, getItemViewType and onBindViewHolder.
    */
   private List<GatewayDetailsItem> items;
   /**
    * Null until updateGateway is called; whether it is set decides which branch buildItems takes
    * and where onBindViewHolder reads media, location and site name.
    */
   private TitanGateway gateway;
   private Context context;
   private GatewayDetailsAdapterListener listener;
   /**
    * Null means the snapshot is still pending, so the snapshot row shows its spinner and calls
    * imageViewReady instead of showing a map.
    */
   private Bitmap mapImage;
   private TitanGatewaySummary gatewaySummary;

   /**
    * photoClicked comes from a tap on the photo row, and mapClicked from a tap on the snapshot row
    * once a bitmap is set. imageViewReady fires on each bind of the snapshot row while no bitmap
    * is set, with the image view's current size, which Android reports as 0 before layout.
    */
   public interface GatewayDetailsAdapterListener {
      void photoClicked();
      void mapClicked();
      void imageViewReady(int width, int height);
   }
   
   public GatewayDetailsAdapter(Context context, TitanGatewaySummary gatewaySummary, GatewayDetailsAdapterListener listener) {
      this.context = context;
      this.listener = listener;
      this.gatewaySummary = gatewaySummary;
      // Context must be assigned before this call, because buildItems resolves the location header
      // through getStringResource.
      this.items = buildItems();
   }

   /**
    * With only the summary, this gives seven rows in the order name(10), location header(5),
    * snapshot(13), Notes header, "No Notes"(1), Photo header, "No Photo"(1). With the full
    * gateway, non-empty notes become a type 14 row, and a preview URL gives a photo row (9)
    * followed by a blank type 1 row. A null configuration gives no rows at all.
    */
   private List<GatewayDetailsItem> buildItems() {
      List<GatewayDetailsItem> items = new ArrayList<GatewayDetailsItem>();
      if(gateway == null) {
         TitanDeviceConfiguration configuration = gatewaySummary.getConfiguration();
         if(configuration == null) {
            return items;
         }
         items.add(new GatewayDetailsItem(configuration.getName(), 10));
         items.add(new GatewayDetailsItem(getStringResource(R.string.location), 5));
         // The title stays empty because the snapshot row gets its content from mapImage, not from
         // the item.
         items.add(new GatewayDetailsItem("", 13));
         items.add(new GatewayDetailsItem("Notes", 5));
         items.add(new GatewayDetailsItem("No Notes", 1));
         items.add(new GatewayDetailsItem("Photo", 5));
         items.add(new GatewayDetailsItem("No Photo", 1));
      } else {
         TitanDeviceConfiguration configuration = gateway.getConfiguration();
         if(configuration == null) {
            return items;
         }
         String notes = configuration.getNotes();
         TitanDeviceMedia media = configuration.getMedia();
         items.add(new GatewayDetailsItem(configuration.getName(), 10));
         items.add(new GatewayDetailsItem(getStringResource(R.string.location), 5));
         items.add(new GatewayDetailsItem("", 13));
         items.add(new GatewayDetailsItem("Notes", 5));
         // isNotEmpty is false for both null and "", so either one falls back to the "No Notes"
         // row; notes made only of spaces are still shown.
         if(StringUtils.isNotEmpty(notes)) {
            items.add(new GatewayDetailsItem(notes, 14));
         } else {
            items.add(new GatewayDetailsItem("No Notes", 1));
         }
         items.add(new GatewayDetailsItem("Photo", 5));
         // The photo row is followed by a type 1 row with an empty title. A media object with a
         // null or empty previewUrl counts as no photo.
         if(media != null && StringUtils.isNotEmpty(media.previewUrl)) {
            items.add(new GatewayDetailsItem("", 9));
            items.add(new GatewayDetailsItem("", 1));
         } else {
            items.add(new GatewayDetailsItem("No Photo", 1));
         }
      }
      return items;
   }

   /**
    * Passing null goes back to the summary-only rows. notifyDataSetChanged rebinds every row,
    * including the snapshot row.
    */
   public void updateGateway(TitanGateway gateway) {
      this.gateway = gateway;
      this.items = buildItems();
      notifyDataSetChanged();
   }

   /**
    * Setting null returns the snapshot row to its loading state, so the next bind calls
    * imageViewReady again.
    */
   public void setLocationSnapshot(Bitmap mapImage) {
      this.mapImage = mapImage;
      notifyDataSetChanged();
   }

   private Drawable getDrawable(int resource) {
      return this.context != null ? this.context.getResources().getDrawable(resource) : null;
   }

   private String getStringResource(int resource) {
      return this.context.getResources().getString(resource);
   }

   /**
    * Both callbacks passed to GlideUtil hide the spinner, but only the second one makes the image
    * visible. fitCenter scales the photo to fit inside the view.
    */
   private void downloadThumbnail(String thumbnailUrl, GatewayDetailsViewHolder holder) {
      RequestOptions options = new RequestOptions()
            .fitCenter();

      GlideUtil.With(context, holder.image, thumbnailUrl, options, () -> holder.progressBar.setVisibility(View.GONE), () -> {
         holder.progressBar.setVisibility(View.GONE);
         holder.image.setVisibility(View.VISIBLE);
      });
      holder.image.setContentDescription(context.getResources().getString(R.string.image));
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
   public GatewayDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Types 9 and 13 share the photo layout. A new type needs matching cases in buildItems,
      // here, in the holder constructor and in onBindViewHolder.
      int layout = R.layout.item_photo;
      switch (viewType) {
         case 1:
            layout = R.layout.item_empty_list_center;
            break;
         case 14:
            layout = R.layout.item_text;
            break;
         case 5:
            layout = R.layout.section_header;
            break;
         case 9:
            layout = R.layout.item_photo;
            break;
         case 13:
            layout = R.layout.item_photo;
            break;
         case 10:
            layout = R.layout.item_device_details_info;
            break;
         default:
            layout = 0;
            break;
      }
      View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
      return new GatewayDetailsViewHolder(view, viewType);
   }

   @Override
   public void onBindViewHolder(final GatewayDetailsViewHolder holder, int position) {
      final GatewayDetailsItem item = items.get(position);
      // Media is read only from the full gateway. Type 9 rows exist only when the full gateway has
      // media, so this is non-null whenever such a row is bound.
      final TitanDeviceMedia media = this.gateway != null ? this.gateway.getConfiguration().getMedia() : null;

      switch (getItemViewType(position)) {
         case 5: // Section Header
            holder.titleText.setText(item.title.toUpperCase());
            break;
         case 10: { // Device Details

            // The summary's location is the default, and the full gateway's location replaces it
            // only when it is non-null.
            TitanDeviceConfiguration summaryConfiguration = this.gatewaySummary.getConfiguration();
            TitanDeviceLocation location = summaryConfiguration != null ? summaryConfiguration.getLocation() : null;
            if(this.gateway != null && this.gateway.getConfiguration().getLocation() != null) {
               location = this.gateway.getConfiguration().getLocation();
            }
            String locationString = "";
            if(location != null) {
               String floorField = location.floor;
               String roomField = location.room;
               // For example, floor "2" with room "Lab" gives "Lab, Floor 2", floor alone gives
               // "Floor 2", and room alone gives "Lab". With neither, the string stays empty and
               // the location view is hidden below.
               if(StringUtils.isNotEmpty(floorField) && StringUtils.isNotEmpty(roomField)) {
                  locationString = roomField + ", Floor " + floorField;
               } else if(StringUtils.isNotEmpty(floorField)) {
                  locationString = "Floor " + floorField;
               } else if(StringUtils.isNotEmpty(roomField)) {
                  locationString = roomField;
               }
            }
            holder.statusDot.setVisibility(View.VISIBLE);
            // Only the three listed states set a dot drawable.
            switch (gatewaySummary.getStatus()) {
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
            if (gatewaySummary.getLastStatusUpdate() != null) {
               String lastSeenString = "Last seen: " + TitanUtils.timeAgo(gatewaySummary.getLastStatusUpdate(), context);
               holder.lastSeenText.setText(lastSeenString);
            } else {
               holder.lastSeenText.setText("Last seen: Never");
            }

            holder.deviceIcon.setImageDrawable(getDrawable(R.drawable.gateway));

            holder.titleText.setText(item.title);

            if( StringUtils.isNotEmpty(locationString)) {
               holder.locationDetails.setVisibility(View.VISIBLE);
               holder.locationDetails.setText(locationString);
            } else {
               holder.locationDetails.setVisibility(View.GONE);
            }

            // isNotBlank treats a whitespace-only site name as missing and hides the view.
            String location_name = getSiteName();
            if(StringUtils.isNotBlank(location_name)) {
               holder.siteName.setVisibility(View.VISIBLE);
               holder.siteName.setText(location_name);
            } else {
               holder.siteName.setVisibility(View.GONE);
            }

            break;
         }
         case 1: { // Empty List Text
            holder.titleText.setText(item.title);
            // The start alignment and info colour are set on every bind, because types 1 rows
            // share this layout.
            holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.info));
            break;
         }
         case 14: { // Normal Text
            holder.titleText.setText(item.title);
            break;
         }
         case 13: { // Snapshot
            // The image and click handler are cleared so a recycled holder does not show or open
            // an earlier map while waiting.
            if (this.mapImage == null) {
               holder.image.setImageDrawable(null);
               holder.image.setOnClickListener(null);
               holder.progressBar.setVisibility(View.VISIBLE);
               if (this.listener != null) {
                  this.listener.imageViewReady(holder.image.getWidth(), holder.image.getHeight()) ;
               }
            } else {
               holder.progressBar.setVisibility(View.GONE);
               holder.image.setImageBitmap(this.mapImage);
               holder.image.setOnClickListener(v -> {
                  if (this.listener != null) {
                     this.listener.mapClicked();
                  }
               });
            }
            break;
         }
         case 9: { // Gateway Photo
            if(media != null) {
               holder.progressBar.setVisibility(View.VISIBLE);
               downloadThumbnail(media.previewUrl, holder);
               holder.image.setOnClickListener(v -> {
                  if(listener != null) {
                     listener.photoClicked();
                  }
               });
            }
            break;
         }
      }

   }

   /**
    * Uses the full gateway's organisation unit name when the gateway and its configuration exist;
    * otherwise uses the summary's.
    */
   private String getSiteName() {
      if (this.gateway != null && this.gateway.getConfiguration() != null) {
         return this.gateway.getConfiguration().getOrgUnitName();
      }
      return this.gatewaySummary.getConfiguration().getOrgUnitName();
   }

   /**
    * What the title means depends on the type: the device name, header text, message or notes, and
    * it is empty for image rows.
    */
   private class GatewayDetailsItem {
      final String title;
      final int viewType;

      GatewayDetailsItem(String title, int viewType) {
         this.title = title;
         this.viewType = viewType;
      }
   }

   /**
    * The constructor looks up only the views its type uses and leaves the rest null, so binding
    * must touch only the fields that belong to the row's type.
    */
   static class GatewayDetailsViewHolder extends RecyclerView.ViewHolder {

      TextView titleText;
      ImageView image;
      ProgressBar progressBar;

      ImageView deviceIcon;
      TextView locationDetails;
      ImageView statusDot;
      TextView lastSeenText;
      TextView siteName;

      GatewayDetailsViewHolder(View view, int viewType) {
         super(view);

         switch (viewType) {
            case 1:
               titleText = view.findViewById(R.id.empty_text);
               break;
            case 5:
               titleText = view.findViewById(R.id.header_text);
               break;
            case 13:
               image = view.findViewById(R.id.image);
               progressBar = view.findViewById(R.id.progress_bar);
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
            case 14:
               titleText = view.findViewById(R.id.title_text);
               break;
            default:
               break;
         }
      }
   }
}
