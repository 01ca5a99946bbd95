/*
 * Lists gateway summaries one row each. When there are none it shows a single empty-state row, and
 * when the caller says more pages exist it adds a trailing load-more row. setGateways replaces all
 * rows at once. Binding the load-more row right away shows its spinner and asks the listener for
 * the next page, so scrolling to the end loads more without a tap. Tapping a gateway row passes
 * its summary to the listener. View types 1, 2 and 3 choose the layout, the holder's view lookups
 * and the binding.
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
import swipe.android.titanHst.model.hardware.TitanDeviceLocation;
import swipe.android.titanHst.model.hardware.TitanGatewaySummary;
import swipe.android.titanHst.utils.TitanUtils;

public class GatewaysListAdapter extends RecyclerView.Adapter<GatewaysListAdapter.GatewayListViewHolder> {
   private final static String TAG = GatewaysListAdapter.class.getSimpleName();

   /**
    * Starts empty, so the list shows nothing, not even the empty-state row, until setGateways is
    * first called.
    */
   private List<GatewayListItem> items;
   private Context context;
   private GatewaysListAdapterListener listener;
   /**
    * Set true when the load-more row is bound and reset by setGateways.
    */
   private boolean loadMoreClicked = false;

   public interface GatewaysListAdapterListener {
      void loadMoreReached();
      void selectedGateway(TitanGatewaySummary gateway);
   }

   public GatewaysListAdapter(Context context, GatewaysListAdapterListener listener) {
      this.context = context;
      this.listener = listener;
      this.items = new ArrayList<GatewayListItem>();
   }

   /**
    * For example, two gateways with loadMore true give types [3, 3, 2], and the same gateways with
    * loadMore false give [3, 3]. A null or empty list gives only [1], whatever loadMore says.
    */
   private List<GatewayListItem> buildItems(List<TitanGatewaySummary> gateways, boolean loadMore) {
      List<GatewayListItem> items = new ArrayList<GatewayListItem>();
      if (gateways == null || gateways.size() == 0) {
         items.add(new GatewayListItem(1));
         return items;
      }

      for(TitanGatewaySummary gateway : gateways) {
         items.add(new GatewayListItem(gateway));
      }
      if(loadMore) {
         items.add(new GatewayListItem(2));
      }
      return items;
   }

   /**
    * Rows are replaced rather than appended, so the caller must pass every gateway loaded so far,
    * not just the newest page.
    */
   public void setGateways(List<TitanGatewaySummary> gateways, boolean loadMore) {
      this.items = buildItems(gateways, loadMore);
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
   public GatewayListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      int layout = 0;
      switch (viewType) {
         case 1:
            layout = R.layout.item_empty_list_center;
            break;
         case 2:
            layout = R.layout.item_load_more_automatic;
            break;
         case 3:
            layout = R.layout.item_list_beacon;
            break;
         default:
            break;
      }
      View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
      return new GatewayListViewHolder(view, viewType);
   }

   private Drawable getDrawable(int resource) {
      return this.context != null ? this.context.getResources().getDrawable(resource) : null;
   }

   @Override
   public void onBindViewHolder(final GatewayListViewHolder holder, int position) {
      final GatewayListItem item = items.get(position);
      // Holders are recycled, so any earlier click handler is removed first. Only gateway rows
      // that have a configuration set a new one.
      holder.itemView.setOnClickListener(null);
      switch (item.viewType) {
         case 1: { // Empty Item
            holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            holder.titleText.setText("No Beacons");
            break;
         }
         case 2: {  // Load More
            // This runs on every bind of the load-more row, so scrolling it away and back asks for
            // the next page again until setGateways replaces the rows.
            loadMoreReached(holder);
            break;
         }
         case 3: { // List Item
            holder.itemView.setClickable(true);
            TitanGatewaySummary gateway = item.gateway;
            // A gateway row whose configuration is null gets no text and no click handler.
            if( gateway != null && gateway.getConfiguration() != null) {
               holder.titleText.setText(gateway.getConfiguration().getName());
               TitanDeviceLocation location = gateway.getConfiguration().getLocation();
               // A missing or blank display string hides the location view and clears its text.
               String locationText = location != null ? location.getDisplayString(context) : null;
               if(StringUtils.isNotBlank(locationText)) {
                  holder.locationText.setVisibility(View.VISIBLE);
                  holder.locationText.setText(locationText);
               } else {
                  holder.locationText.setVisibility(View.GONE);
                  holder.locationText.setText("");
               }
               if(StringUtils.isNotBlank(gateway.getConfiguration().getOrgUnitName())) {
                  holder.siteNameText.setVisibility(View.VISIBLE);
                  holder.siteNameText.setText(gateway.getConfiguration().getOrgUnitName());
               } else {
                  holder.siteNameText.setVisibility(View.GONE);
               }
               if (gateway.getLastStatusUpdate() != null) {
                  String lastSeen = "Last seen: " + TitanUtils.timeAgo(item.gateway.getLastStatusUpdate(), context);
                  holder.lastSeenText.setText(lastSeen);
               } else {
                  holder.lastSeenText.setText("Last seen: Never");
               }

               switch(gateway.getStatus()) {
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

               // The listener is called without a null check, so this adapter needs a non-null
               // listener.
               holder.itemView.setOnClickListener(v -> {
                  listener.selectedGateway(item.gateway);
               });
            }
            break;
         }
      }
   }

   /**
    * Shows the row's spinner, then asks the listener for more.
    */
   private void loadMoreReached(GatewayListViewHolder holder) {
      holder.loadMoreProgress.setVisibility(View.VISIBLE);
      listener.loadMoreReached();
      loadMoreClicked = true;
   }

   /**
    * gateway is non-null only for type 3 rows, which the single-argument summary constructor
    * always creates.
    */
   private class GatewayListItem {
      final TitanGatewaySummary gateway;
      final int viewType;

      GatewayListItem(TitanGatewaySummary gateway) {
         this.gateway = gateway;
         this.viewType = 3;
      }

      GatewayListItem(int viewType) {
         this.gateway = null;
         this.viewType = viewType;
      }
   }

   /**
    * Each holder keeps its view type and looks up only the views that type's layout uses; the
    * other fields stay null.
    */
   static class GatewayListViewHolder extends RecyclerView.ViewHolder {
      TextView titleText;
      TextView locationText;
      TextView siteNameText;
      ImageView activeStatusDot;
      TextView lastSeenText;
      ProgressBar loadMoreProgress;
      int viewType;
      GatewayListViewHolder(View view, int viewType) {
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
               siteNameText = view.findViewById(R.id.site_name);
               lastSeenText = view.findViewById(R.id.last_seen_text);
               activeStatusDot = view.findViewById(R.id.active_status_dot);
               break;
            default:
               break;
         }
      }
   }
}
