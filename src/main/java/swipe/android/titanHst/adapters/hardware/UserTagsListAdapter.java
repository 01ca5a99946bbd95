/*
 * Shows a paged list of user tags. setUserTags replaces every row: a single placeholder when there
 * are no tags, otherwise one row per tag plus an optional trailing load-more row. When the
 * load-more row is bound, meaning it has scrolled into view, it shows a spinner and asks the
 * listener for more tags. A tag row shows the user name, or a red "unassigned" label, with either
 * the org unit or the serial number underneath. Tapping a tag row sends that tag to the listener.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.graphics.Typeface;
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
import swipe.android.titanHst.model.hardware.TitanUserTag;

public class UserTagsListAdapter extends RecyclerView.Adapter<UserTagsListAdapter.BeaconListViewHolder> {

    private static final String TAG = "UserTagsListAdapter";

    /**
     * View type ids. Each one selects a layout, a holder setup and a bind branch.
     */
    private static final int EMPTY_LIST = 1;
    private static final int AUTOMATIC_LOAD_MORE = 2;
    private static final int USER_TAG = 3;

    private List<UserTagListItem> items;
    private UserTagsListAdapterListener listener;
    private Context context;

    /**
     * Set when the load-more row is bound, and cleared whenever setUserTags replaces the rows.
     */
    private boolean loadMoreClicked = false;

    public UserTagsListAdapter(Context context, UserTagsListAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        // The list starts with no rows at all, so even the empty placeholder appears only after
        // the first setUserTags call.
        this.items = new ArrayList<>();
    }

    private List<UserTagListItem> buildItems(List<TitanUserTag> userTags, boolean showLoadMore) {
        final List<UserTagListItem> returnList = new ArrayList<>();

        // A null list and an empty list both give one placeholder row, and showLoadMore is then
        // ignored. For example, no tags with showLoadMore true gives 1 row, while 3 tags with
        // showLoadMore true gives 4 rows, the last being load-more.
        if (userTags == null || userTags.size() == 0) {
            returnList.add(new UserTagListItem(EMPTY_LIST));
        } else {

            for (TitanUserTag userTag : userTags) {
                returnList.add(new UserTagListItem(userTag));
            }

            if (showLoadMore) {
                returnList.add(new UserTagListItem(AUTOMATIC_LOAD_MORE));
            }
        }
        return returnList;
    }

    /**
     * Replaces the rows as a whole rather than appending, so the caller passes the full list each
     * time, plus whether more pages exist.
     */
    public void setUserTags(List<TitanUserTag> userTags, boolean showLoadMore) {
        this.items = buildItems(userTags, showLoadMore);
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
    public BeaconListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        int layoutCode = 0;
        switch (viewType) {
            case EMPTY_LIST:
                layoutCode = R.layout.item_empty_list_center;
                break;

            case USER_TAG:
                layoutCode = R.layout.item_list_asset;
                break;

            case AUTOMATIC_LOAD_MORE:
                layoutCode = R.layout.item_load_more_automatic;
                break;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutCode, parent, false);
        return new BeaconListViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(BeaconListViewHolder holder, int position) {
        final UserTagListItem item = items.get(position);

        // Clears any listener left from an earlier bind, so rows whose branch sets no listener are
        // not clickable.
        holder.itemView.setOnClickListener(null);

        switch (item.viewType) {

            case EMPTY_LIST:
                holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.titleText.setText(getStringResource(R.string.no_user_tags));
                break;

            case AUTOMATIC_LOAD_MORE:
                // when user has scrolled to where this view is being shown, call the listener to load more
                loadMoreReached(holder);
                break;

            case USER_TAG:

                holder.itemView.setClickable(true);
                TitanUserTag userTag = item.userTag;

                if (userTag != null) {

                    // The colour is set in both branches because a holder moves between tags.
                    // Otherwise an unassigned row's red would carry over to a named user.
                    if (StringUtils.isNotBlank(userTag.getUserName())) {
                        holder.titleText.setTextColor(context.getResources().getColor(R.color.colorText));
                        holder.titleText.setText(userTag.getUserName());
                    } else {
                        holder.titleText.setTextColor(context.getResources().getColor(R.color.red));
                        holder.titleText.setText(R.string.unassigned);
                    }

                    // The typeface and visibility are reset on every bind so that reused rows all
                    // look the same.
                    holder.siteNameText.setTypeface(Typeface.DEFAULT);
                    holder.siteNameText.setVisibility(View.VISIBLE);
                    // Shows the org unit when one is present, otherwise the tag's serial number.
                    if (StringUtils.isNotBlank(userTag.getOrgUnitName())) {
                        holder.siteNameText.setText(userTag.getOrgUnitName());
                    } else {
                        holder.siteNameText.setText(userTag.getDisplayableSerialNumber());
                    }

                    // Last-seen text, location and status dot are hidden for every user tag row.
                    holder.lastSeenText.setVisibility(View.GONE);
                    holder.lastSeenText.setText("");

                    holder.locationText.setVisibility(View.GONE);
                    holder.locationText.setText("");

                    holder.activeStatusDot.setVisibility(View.GONE);

                    holder.itemView.setOnClickListener(v -> listener.selectedUserTag(item.userTag));
                }

                break;

        }
    }

    /**
     * Returns an empty string instead of throwing when there is no context.
     */
    private String getStringResource(int resourceCode){
        if (context != null)
            return context.getResources().getString(resourceCode);
        else return "";
    }

    /**
     * Same as above, but fills the resource's format argument with arg.
     */
    private String getStringResource(int resourceCode, String arg){
        if (context != null)
            return context.getResources().getString(resourceCode, arg);
        else return "";
    }

    private Drawable getDrawable(int resourceCode) {
        if (context != null)
            return context.getResources().getDrawable(resourceCode);
        else return null;
    }

    /**
     * Runs on every bind of the load-more row, so the listener is called again each time that row
     * is bound.
     */
    private void loadMoreReached(BeaconListViewHolder holder) {
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        listener.loadMoreReached();
        loadMoreClicked = true;
    }

    /**
     * Placeholder and load-more rows have a null tag. Only tag rows, made with the second
     * constructor, carry one.
     */
    private static class UserTagListItem {
        final int viewType;
        final TitanUserTag userTag;

        UserTagListItem(int viewType) {
            this.userTag = null;
            this.viewType = viewType;
        }

        UserTagListItem(TitanUserTag userTag) {
            this.userTag = userTag;
            this.viewType = USER_TAG;
        }
    }

    /**
     * loadMoreReached asks for the next page. selectedUserTag receives the tag whose row was
     * tapped.
     */
    public interface UserTagsListAdapterListener {
        void loadMoreReached();

        void selectedUserTag(TitanUserTag userTag);

    }

    /**
     * Looks up only the views for its view type. For example, loadMoreProgress exists only on
     * load-more holders, and locationText only on tag holders.
     */
    static class BeaconListViewHolder extends RecyclerView.ViewHolder {
        int viewType;
        TextView titleText;
        TextView locationText;
        TextView lastSeenText;
        TextView siteNameText;
        ImageView activeStatusDot;
        ProgressBar loadMoreProgress;

        BeaconListViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            switch (viewType) {

                case EMPTY_LIST:
                    titleText = (TextView) itemView.findViewById(R.id.empty_text);
                    break;

                case USER_TAG:
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    locationText = (TextView) itemView.findViewById(R.id.location_text);
                    lastSeenText = (TextView) itemView.findViewById(R.id.last_seen_text);
                    siteNameText = (TextView) itemView.findViewById(R.id.site_name);
                    activeStatusDot = (ImageView) itemView.findViewById(R.id.active_status_dot);
                    break;

                case AUTOMATIC_LOAD_MORE:
                    titleText = (TextView) itemView.findViewById(R.id.load_more);
                    loadMoreProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar);
                    break;
            }
        }
    }
}
