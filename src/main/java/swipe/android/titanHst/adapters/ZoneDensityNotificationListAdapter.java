/*
 * Backs a RecyclerView of zone density alerts, turning a list of notifications into typed rows:
 * one notification row per alert, a divider row between alerts, an optional trailing load-more
 * row, and a single empty-state row when there are none. buildItems produces that row list at
 * construction and on each updateNotifications call, and the RecyclerView callbacks then inflate
 * and bind each row by its view type. Binding a notification row fills its text, sets an
 * accessibility description, and shows the broadcast action only if the user holds a broadcasting
 * role in the zone's org unit. Reaching the load-more row and tapping broadcast are both reported
 * through the listener.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanZoneDensityNotification;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class ZoneDensityNotificationListAdapter extends RecyclerView.Adapter<ZoneDensityNotificationListAdapter.NotificationListViewHolder> {
    public static final String TAG = "ZoneDensityNotificationListAdapter";
    public List<NotificationListItem> items;
    /**
     * Maps a notification id to that notification's row index in items, and is rebuilt whenever
     * buildItems runs.
     */
    private Map<String, Integer> notificationMap = new HashMap<>();
    private NotificationMessagesListAdapterListener listener;
    private Context context;
    private TitanUser user;

    public ZoneDensityNotificationListAdapter(Context context, TitanUser user, List<TitanZoneDensityNotification> notificationList, boolean hasMorePages, NotificationMessagesListAdapterListener listener) {
        this.context = context;
        this.user = user;
        this.listener = listener;
        this.items = buildItems(notificationList, hasMorePages);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) { return items.get(position).viewType; }

    @NonNull
    @Override
    public NotificationListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A view type not covered below leaves this at 0, so every type the adapter creates needs
        // a case here.
        int layout = 0;
        switch (viewType) {
            case NotificationListItem.ITEM_VIEW_TYPE_NOTIFICATION:
                layout = R.layout.item_notification;
                break;
            case NotificationListItem.ITEM_VIEW_TYPE_LOAD_MORE:
                layout = R.layout.item_load_more_automatic;
                break;
            case NotificationListItem.ITEM_VIEW_TYPE_EMPTY:
                layout = R.layout.item_empty_list_large;
                break;
            case NotificationListItem.ITEM_VIEW_TYPE_DIVIDER:
                layout = R.layout.item_divider;
            default:
                break;
        }
        View view = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);
        return new NotificationListViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull final ZoneDensityNotificationListAdapter.NotificationListViewHolder holder, int position) {
        NotificationListItem item = items.get(position);
        switch (item.viewType) {
            case NotificationListItem.ITEM_VIEW_TYPE_NOTIFICATION:
                TitanZoneDensityNotification zoneDensityNotification = item.notification;

                // The threshold text is built once and reused three times: as the visible message,
                // at the end of the content description, and as the message passed to
                // sendBroadcastSelected.
                String threshold = getString(R.string.density_threshold, zoneDensityNotification.thresholdPassed);
                String timestamp = TitanUtils.formatDate(zoneDensityNotification.getTimestamp(), false, false);

                StringBuilder message = new StringBuilder();
                // Spoken description for accessibility, in the order unread label, zone name,
                // absolute timestamp, then "for" plus the org unit name and the threshold. The
                // visible date instead shows relative time through timeAgo.
                message.append(context.getString(R.string.unread) + ". ").append(zoneDensityNotification.getZone().getName() + ". ").append(timestamp + ". ")
                        .append(context.getString(R.string.word_for) + ": " + zoneDensityNotification.zone.getOrgUnitName() + ". " + threshold);
                holder.itemView.setContentDescription(message.toString());

                String zoneName = zoneDensityNotification.getZone().getName();

                holder.senderNameView.setText(zoneName);
                holder.dateView.setText(TitanUtils.timeAgo(zoneDensityNotification.getTimestamp(), context));
                holder.orgUnitView.setText(zoneDensityNotification.getZone().getOrgUnitName());

                holder.messageView.setAutoLinkMask(Linkify.ALL);
                holder.messageView.setText(threshold);
                holder.messageView.setEllipsize(TextUtils.TruncateAt.END);
                holder.messageView.setTextColor(ContextCompat.getColor(context, R.color.colorText));

                // Check for ellipsizing once the text has been laid out
                final Handler handler = new Handler(Looper.getMainLooper());
                // The TextView has no Layout until it has been measured, and detectEllipsize
                // reports false while getLayout is null, so the check is posted to the main looper
                // to run after layout. When the text is cut off, "read more" is shown and
                // ellipsizing is turned off on the message.
                handler.postDelayed(() -> {
                    boolean isEllipsized = detectEllipsize(holder.messageView);

                    if (isEllipsized) {
                        holder.readMore.setVisibility(View.VISIBLE);
                        holder.messageView.setEllipsize(null);
                    } else {
                        holder.readMore.setVisibility(View.GONE);
                    }
                }, 1);

                // Recycled holders keep their old listeners, so the else branch clears both click
                // listeners as well as hiding the bar. Otherwise a row without broadcast rights
                // could still fire sendBroadcastSelected for an earlier notification.
                if (canSendBroadcastsInOrgUnit(zoneDensityNotification)){
                    holder.bottomLayout.setOnClickListener(v -> {
                        listener.sendBroadcastSelected(threshold, item.notification);
                    });
                    holder.broadcastLayout.setOnClickListener(v -> {
                        listener.sendBroadcastSelected(threshold, item.notification);
                    });
                    holder.bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.bottomLayout.setVisibility(View.GONE);
                    holder.bottomLayout.setOnClickListener(null);
                    holder.broadcastLayout.setOnClickListener(null);
                }
                break;
            case NotificationListItem.ITEM_VIEW_TYPE_EMPTY:
                holder.emptyList.setText(context.getResources().getString(R.string.no_notifications));
                break;
            case NotificationListItem.ITEM_VIEW_TYPE_LOAD_MORE:
                // Runs each time the load-more row is bound, so scrolling it into view again calls
                // listener.loadMoreReached again.
                loadMoreReached(holder);
                break;
            case NotificationListItem.ITEM_VIEW_TYPE_DIVIDER:
                holder.emptyLayout.setBackgroundColor(context.getResources().getColor(R.color.divider));
                break;
            default:
                break;
        }
    }

    /**
     * Looks only at the last laid-out line, because with END truncation that is the line that
     * carries the ellipsis. A null layout or a zero line count yields false.
     */
    private boolean detectEllipsize(TextView textView) {
        Layout layout = textView.getLayout();
        boolean isEllipsized = false;

        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
                isEllipsized = true;
            }
        }

        return isEllipsized;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull NotificationListViewHolder holder) {

    }

    /**
     * Replaces the whole row list and rebinds every row, with no item-level change notifications.
     */
    public void updateNotifications(List<TitanZoneDensityNotification> notifications, boolean hasMorePages) {
        this.items = buildItems(notifications, hasMorePages);
        notifyDataSetChanged();
    }

    /**
     * For notifications A, B, C the loop yields A, divider, B, divider, C, divider. The trailing
     * divider is then dropped, leaving 5 rows with A, B and C at indices 0, 2 and 4 in
     * notificationMap, and a load-more row makes 6. An empty input returns only the empty row,
     * with no load-more row even when hasMorePages is true.
     */
    private List<NotificationListItem> buildItems(List<TitanZoneDensityNotification> notifications, boolean hasMorePages) {
        notificationMap.clear();
        List<NotificationListItem> returnedItems = new ArrayList<>();
        if (notifications.isEmpty()) {
            NotificationListItem notificationListItem = new NotificationListItem(NotificationListItem.ITEM_VIEW_TYPE_EMPTY);
            returnedItems.add(notificationListItem);
            return returnedItems;
        }
        for (TitanZoneDensityNotification notification: notifications) {
            NotificationListItem notificationListItem = new NotificationListItem(notification);
            returnedItems.add(notificationListItem);
            // The index is taken right after the notification row is added, before its divider, so
            // it is that row's adapter position.
            notificationMap.put(notification.id, returnedItems.size() - 1);

            NotificationListItem divider = new NotificationListItem(NotificationListItem.ITEM_VIEW_TYPE_DIVIDER);
            returnedItems.add(divider);
        }

        // The list is non-empty here because at least one notification was added, so removing the
        // last element always drops a divider.
        returnedItems.remove(returnedItems.size() - 1);

        if (hasMorePages) {
            NotificationListItem spinnerListItem = new NotificationListItem(NotificationListItem.ITEM_VIEW_TYPE_LOAD_MORE);
            returnedItems.add(spinnerListItem);
        }
        return returnedItems;
    }

    /**
     * Looks up the user's org unit for the zone's org unit id, then returns true as soon as any
     * membership in it has a role with sendsBroadcasts set. A null membership list counts as no
     * permission.
     */
    private boolean canSendBroadcastsInOrgUnit(TitanZoneDensityNotification notification) {
        TitanOrgUnit orgUnit = user.getOrgUnit(notification.zone.getOrgUnitId());
        List<TitanMembership> memberships = user.getMemberships(orgUnit);

        if (memberships == null) {
            return false;
        }

        for (TitanMembership membership: memberships) {
            if (membership.role.sendsBroadcasts) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string instead of resolving the resource when no context is held.
     */
    public String getString(int resourceId) {
        if (context != null) {
            return context.getResources().getString(resourceId);
        } else {
            return "";
        }
    }

    /**
     * Formats the string resource with count as its argument, and also returns an empty string
     * when no context is held.
     */
    public String getString(int resourceId, int count) {
        if (context != null) {
            return context.getResources().getString(resourceId, count);
        } else {
            return "";
        }
    }

    private void loadMoreReached(@NonNull NotificationListViewHolder holder) {
        holder.loadMoreProgressBar.setVisibility(View.VISIBLE);
        listener.loadMoreReached();
    }

    /**
     * One entry of the adapter's row list, pairing a view type with the notification it shows.
     * Only notification rows carry a non-null notification, and divider, empty and load-more rows
     * carry none.
     */
    private class NotificationListItem {
        final static int ITEM_VIEW_TYPE_EMPTY = 1;
        final static int ITEM_VIEW_TYPE_LOAD_MORE = 2;
        final static int ITEM_VIEW_TYPE_NOTIFICATION = 3;
        /**
         * getItemViewType returns these values unchanged, and onCreateViewHolder and the holder
         * constructor switch on them, so every value must stay distinct.
         */
        final static int ITEM_VIEW_TYPE_DIVIDER = 18;

        final int viewType;
        final TitanZoneDensityNotification notification;

        NotificationListItem(int viewType) {
            this.viewType = viewType;
            this.notification = null;
        }

        NotificationListItem(TitanZoneDensityNotification notification) {
            this.viewType = ITEM_VIEW_TYPE_NOTIFICATION;
            this.notification = notification;
        }
    }

    static class NotificationListViewHolder extends RecyclerView.ViewHolder {
        /*
        Notification and divider items
         */
        View emptyLayout;

        /*
        Load more item
         */
        View loadMoreView;
        ProgressBar loadMoreProgressBar;

        /*
        Empty item
         */
        TextView emptyList;

        /*
        Notification item
         */
        RelativeLayout loadingLayout;
        RelativeLayout messageLayout;
        LinearLayout moreButton;
        TextView senderNameView;
        TextView dateView;
        TextView orgUnitView;
        TextView messageView;
        TextView readMore;
        TextView commentsButton;
        RelativeLayout bottomLayout;
        LinearLayout broadcastLayout;

        /**
         * Looks up only the views the given row type's layout contains, leaving the other fields
         * null. The notification case falls through so that it also looks up R.id.empty, which the
         * divider case reads.
         */
        NotificationListViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case NotificationListItem.ITEM_VIEW_TYPE_NOTIFICATION:
                    loadingLayout = itemView.findViewById(R.id.loadingLayout);
                    messageLayout = itemView.findViewById(R.id.messageLayout);
                    moreButton = itemView.findViewById(R.id.more_button_layout);
                    senderNameView = itemView.findViewById(R.id.sender_name);
                    dateView = itemView.findViewById(R.id.date);
                    orgUnitView = itemView.findViewById(R.id.org_unit);
                    messageView = itemView.findViewById(R.id.message);
                    readMore = itemView.findViewById(R.id.read_more);
                    commentsButton = itemView.findViewById(R.id.comments_button);
                    bottomLayout = itemView.findViewById(R.id.bottom_layout);
                    broadcastLayout = itemView.findViewById(R.id.broadcast_layout);
                    //fall through
                case NotificationListItem.ITEM_VIEW_TYPE_DIVIDER:
                    emptyLayout = itemView.findViewById(R.id.empty);
                    break;
                case NotificationListItem.ITEM_VIEW_TYPE_LOAD_MORE:
                    loadMoreView = itemView;
                    loadMoreProgressBar = itemView.findViewById(R.id.progress_bar);
                    break;
                case NotificationListItem.ITEM_VIEW_TYPE_EMPTY:
                    emptyList = itemView.findViewById(R.id.empty_text);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Implemented by the screen that owns the list, to fetch the next page and to start a
     * broadcast from a tapped notification.
     */
    public interface NotificationMessagesListAdapterListener {
        void loadMoreReached();
        /**
         * Receives the formatted threshold text as the message, together with the notification
         * whose row was tapped.
         */
        void sendBroadcastSelected(String message, TitanZoneDensityNotification iopNotification);
    }
}
