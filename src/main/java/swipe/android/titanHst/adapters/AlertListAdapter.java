/*
 * Feeds a RecyclerView with a flat list of alert rows: buildItems turns the active and resolved
 * alert lists into AlertListItem entries, each tagged with an integer view-type code, and both the
 * constructor and updateAlerts store that list. onCreateViewHolder maps each code to a layout,
 * AlertViewHolder looks up only the views that layout needs, and onBindViewHolder fills them and
 * wires taps and swipe buttons back to the AlertListAdapterListener. The loadMoreClicked flag is
 * shared between binding and updateAlerts, so scrolling to the load-more row asks the listener for
 * more at most once per data update.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.alerts.TitanAlert;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.AlertTypeDrawableFactory;
import swipe.android.titanHst.utils.TitanUtils;

public class AlertListAdapter extends RecyclerView.Adapter<AlertListAdapter.AlertViewHolder> {
    /**
     * Rows are read only from items; this list and resolvedAlerts are the inputs that buildItems
     * flattened.
     */
    private List<TitanAlert> activeAlerts;
    private List<TitanAlert> resolvedAlerts;
    /**
     * Flattened row list in display order; its size is the item count, and each entry's viewType
     * picks the layout and the binding branch.
     */
    private List<AlertListItem> items;
    private AlertListAdapterListener listener;
    private TitanUser user;
    private Context context;
    /**
     * True from the moment the load-more row notifies the listener until the next updateAlerts
     * call; while true, that row shows its progress bar and does not notify again.
     */
    private boolean loadMoreClicked = false;

    /**
     * Callbacks to the host: a request for more resolved alerts, a tap on an alert row, and the
     * end and unresolve actions from the swipe button.
     */
    public interface AlertListAdapterListener {
        void loadMoreReached();
        void selectedAlert(TitanAlert alert);
        void selectedEndAlert(TitanAlert alert);
        void selectedUnresolveAlert(TitanAlert alert);
    }

    /**
     * Replaces both lists, rebuilds every row and redraws the whole list; clearing loadMoreClicked
     * first lets a load-more row in the new data request the next page.
     */
    public void updateAlerts(List<TitanAlert> activeAlerts, List<TitanAlert> resolvedAlerts, boolean hasMoreToLoad) {
        this.loadMoreClicked = false;
        this.activeAlerts = activeAlerts;
        this.resolvedAlerts = resolvedAlerts;
        this.items = buildItems(activeAlerts, resolvedAlerts, hasMoreToLoad);
        this.notifyDataSetChanged();
    }

    /**
     * Builds the rows but does not notify observers; with a null context, titles come out empty
     * through getString.
     */
    public AlertListAdapter(TitanUser user, Context context, List<TitanAlert> activeAlerts, List<TitanAlert> resolvedAlerts, boolean hasMoreResolvedAlerts, AlertListAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.activeAlerts = activeAlerts;
        this.resolvedAlerts = resolvedAlerts;
        this.items = buildItems(activeAlerts, resolvedAlerts, hasMoreResolvedAlerts);
    }

    /**
     * Both lists empty gives a single empty-state row (type 1) and no load-more row, whatever the
     * flag says. Otherwise, for example, no active and two resolved alerts with more to load gives
     * six rows: a divider (18), an ACTIVE row of type 1, the resolved title (5), two alert rows
     * (3) and the load-more row (2).
     */
    private List<AlertListItem> buildItems(List<TitanAlert> activeAlerts, List<TitanAlert> resolvedAlerts, boolean hasMoreResolvedAlerts) {
        List<AlertListItem> items = new ArrayList<>();

        if (activeAlerts.isEmpty() && resolvedAlerts.isEmpty()) {
            items.add(new AlertListItem(1));
        } else {
            // With no active alerts, a divider and the empty-state row take the place of the
            // active title, so the empty state still shows above the resolved section.
            if (activeAlerts.isEmpty()) {
                items.add(new AlertListItem(18));
                items.add(new AlertListItem(AlertType.ACTIVE, 1));
            } else {
                items.add(new AlertListItem(getString(R.string.active_alerts), AlertType.ACTIVE, 5));
            }

            for (TitanAlert activeAlert : activeAlerts) {
                items.add(new AlertListItem(activeAlert, AlertType.ACTIVE));
            }

            if (!resolvedAlerts.isEmpty()) {
                items.add(new AlertListItem(getString(R.string.resolved_alerts), AlertType.RESOLVED, 5));
            }

            for (TitanAlert resolvedAlert : resolvedAlerts) {
                items.add(new AlertListItem(resolvedAlert, AlertType.RESOLVED));
            }

            // Matches the (AlertType, int) constructor with a null type; the load-more row carries
            // no alert.
            if (hasMoreResolvedAlerts) {
                items.add(new AlertListItem(null, 2));
            }
        }

        return items;
    }

    /**
     * Falls back to an empty string when no context was given, so buildItems can run without one.
     */
    private String getString(int resource) {
        if (this.context != null) {
            return this.context.getResources().getString(resource);
        } else {
            return "";
        }
    }

    /**
     * Falls back to opaque black when there is no context.
     */
    private int getColor(int color) {
        if (this.context != null) {
            return this.context.getResources().getColor(color);
        } else {
            return Color.rgb(0,0,0);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The stored code is passed straight to onCreateViewHolder, so every code buildItems uses
        // must also appear in the layout switch there.
        return items.get(position).viewType;
    }

    @NonNull
    @Override
    public AlertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = 0;

        // Codes: 3 alert row, 1 empty state, 2 load-more, 5 section title, 18 divider.
        switch (viewType) {
            case 3:
                layout = R.layout.item_alert;
                break;
            case 1:
                layout = R.layout.item_empty_safe;
                break;
            case 2:
                layout = R.layout.item_load_more_automatic;
                break;
            case 5:
                layout = R.layout.item_title_text;
                break;
            case 18:
                layout = R.layout.item_divider;
                break;
            default:
                break;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);

        // The holder receives the same code, so it looks up only the view references that this
        // layout contains.
        return new AlertViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull AlertViewHolder holder, int position) {
        AlertListItem thisItem = items.get(position);

        switch (thisItem.viewType) {
            case 3:
                // The subtitle is the sender name with the role in parentheses when a role is
                // present, so name X and role Y give "X (Y)". The type line appends the localized
                // word for alert to the type name.
                TitanAlert alert = thisItem.alert;
                String alertSubtitle = alert.getSenderName();

                if (StringUtils.isEmpty(alert.getSenderRole()) == false) {
                    alertSubtitle += " (" + alert.getSenderRole() + ")";
                }

                String alertTypeText = alert.getAlertTypeName() + " " + getString(R.string.alert);

                holder.senderName.setText(alertSubtitle);
                holder.orgUnitName.setText((alert.getOrgUnit()).name);
                holder.alertTypeName.setText(alertTypeText);
                // Each bind installs a fresh listener that captures this row's alert, so a
                // recycled holder reports the alert it now shows.
                holder.itemLayout.setOnClickListener(view -> {
                    this.listener.selectedAlert(alert);
                });
                holder.date.setText(TitanUtils.formatDate(alert.getCreationDate(),true,true));
                AlertTypeDrawableFactory.setAlertTypeImageResource(alert.getAlertTypeIcon(), holder.alertTypeImage, true);

                // When either accessibility option is on, the type image and the three status
                // icons are tinted with the theme's primary color; SRC_ATOP keeps each icon's
                // shape and replaces its colours.
                if (TitanUtils.getAccessibilityFeaturesEnabled(this.context) || TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.alertTypeImage.getDrawable().setColorFilter(
                            TitanUtils.getTitanColor(context, R.attr.colorPrimary),
                            android.graphics.PorterDuff.Mode.SRC_ATOP);

                    holder.chatIcon.getBackground().setColorFilter(
                            TitanUtils.getTitanColor(context, R.attr.colorPrimary),
                            android.graphics.PorterDuff.Mode.SRC_ATOP);

                    holder.audioIcon.getDrawable().setColorFilter(
                            TitanUtils.getTitanColor(context, R.attr.colorPrimary),
                            android.graphics.PorterDuff.Mode.SRC_ATOP);

                    holder.videoIcon.getDrawable().setColorFilter(
                            TitanUtils.getTitanColor(context, R.attr.colorPrimary),
                            android.graphics.PorterDuff.Mode.SRC_ATOP);
                }

                // Resolved rows show the total message count and hide the conference and video
                // icons. Active rows show only the unread count, left blank at zero, yet the
                // badge's visibility still follows the total. So an active alert with 3 messages
                // and 0 unread shows an empty chat badge.
                if (thisItem.alertType == AlertType.RESOLVED) {
                    holder.chatIcon.setText(String.valueOf(alert.getMessageCount()));
                    holder.chatIcon.setVisibility(alert.getMessageCount() > 0 ? View.VISIBLE : View.GONE);
                    holder.audioIcon.setVisibility(View.GONE);
                    holder.videoIcon.setVisibility(View.GONE);
                } else {
                    String messageCount = "";
                    if (alert.getUnreadMessages() > 0) messageCount += alert.getUnreadMessages();
                    holder.chatIcon.setText(messageCount);
                    holder.chatIcon.setVisibility(alert.getMessageCount() > 0 ? View.VISIBLE : View.GONE);
                    holder.audioIcon.setVisibility(alert.hasConference() ? View.VISIBLE : View.GONE);
                    holder.videoIcon.setVisibility(alert.isOngoingVideo() ? View.VISIBLE : View.GONE);
                }

                // Swipe actions apply only when the row's root is a SwipeRevealLayout;
                // close(false) snaps a recycled row shut without animation before its drag lock
                // and button are set.
                if (holder.itemView instanceof SwipeRevealLayout) {
                    ((SwipeRevealLayout) holder.itemView).close(false);

                    // A resolved alert can be swiped only if the user may reactivate alerts for
                    // its org unit. The button then reads unresolve on gray, and a tap reports the
                    // alert and animates the row closed.
                    if (!alert.isActive()) {
                        if (user.canReactivateAlertsForOrgunit(alert.getOrgUnit())) {
                            ((SwipeRevealLayout) holder.itemView).setLockDrag(false);
                            holder.swipeButton.setText(R.string.unresolve);
                            holder.swipeButton.setBackgroundColor(getColor(R.color.gray));
                            holder.swipeButton.setOnClickListener(view -> {
                                this.listener.selectedUnresolveAlert(alert);
                                ((SwipeRevealLayout) holder.itemView).close(true);
                            });
                        } else {
                            ((SwipeRevealLayout) holder.itemView).setLockDrag(true);
                        }
                    } else {

                        ((SwipeRevealLayout) holder.itemView).setLockDrag(false);

                        // Active alerts get a red end-alert button when canManageAlert finds a
                        // qualifying membership; each branch below sets the drag lock itself.
                        if (this.canManageAlert(alert)) {
                            ((SwipeRevealLayout) holder.itemView).setLockDrag(false);
                            holder.swipeButton.setText(R.string.end_alert);
                            holder.swipeButton.setBackgroundColor(getColor(R.color.titanRed));
                            holder.swipeButton.setOnClickListener(view -> {
                                this.listener.selectedEndAlert(alert);
                                ((SwipeRevealLayout) holder.itemView).close(true);
                            });
    
                            // An alert the current user sent stays locked with no button listener,
                            // even when the user could manage it, since its sender id equals
                            // user.id.
                            if (alert.getSenderId().equals(user.id)) {
                                ((SwipeRevealLayout) holder.itemView).setLockDrag(true);
                                holder.swipeButton.setOnClickListener(null);
                            }
                        } else {
                            ((SwipeRevealLayout) holder.itemView).setLockDrag(true);
                        }
                    }
                }
                break;
            case 1:
                holder.emptyText.setText(this.context.getResources().getString(R.string.no_active_alerts));
                break;
            case 2:
                holder.loadMoreProgress.setVisibility(loadMoreClicked ? View.VISIBLE : View.GONE);
                // Binding this row notifies the listener at once unless a load is pending, so
                // scrolling it into view triggers a load with no tap needed.
                if (!loadMoreClicked) this.loadMoreReached(holder);
                break;
            case 5:
                // Both section titles are bold: the active one is drawn in the red alert color,
                // the resolved one in the primary color.
                holder.headerText.setTypeface(Typeface.DEFAULT_BOLD);

                if (thisItem.alertType == AlertType.ACTIVE) {
                    holder.headerText.setText(thisItem.title);
                    holder.headerText.setTextColor(this.context.getResources().getColor(R.color.titanRed));
                } else {
                    holder.headerText.setText(thisItem.title);
                    holder.headerText.setTextColor(this.context.getResources().getColor(R.color.colorPrimary));
                }
                break;
            case 18:
                // Forces the divider row to 160 pixels tall by editing the RecyclerView layout
                // params it received at inflation.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                params.height = 160;
                holder.itemView.setLayoutParams(params);
                break;
            default:
                break;
        }
    }

    /**
     * Notifies the host, shows the spinner at once without waiting for a rebind, and sets the flag
     * that keeps later binds of this row silent until updateAlerts clears it.
     */
    private void loadMoreReached(@NonNull AlertViewHolder holder) {
        this.listener.loadMoreReached();
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
        this.loadMoreClicked = true;
    }

    /**
     * Returns true as soon as any membership in the alert's org unit has a role that receives
     * alerts or alert invitations; a null or empty membership list gives false.
     */
    private boolean canManageAlert(TitanAlert alert) {
        List<TitanMembership> memberships = this.user.getMemberships(alert.getOrgUnit());

        if (memberships == null) {
            return false;
        }

        for (TitanMembership membership : memberships) {
            if (membership.role.receivesAlerts == true || membership.role.receiveAlertInvitations == true) {
                return true;
            }
        }

        return false;
    }

    /**
     * Marks which section a row belongs to; the header colour and the chat, audio and video icon
     * handling depend on it.
     */
    private enum AlertType {
        ACTIVE,
        RESOLVED
    }

    /**
     * One row of the flattened list. Only the fields its view type needs are filled and the rest
     * stay null; only alert rows (type 3) carry an alert.
     */
    private class AlertListItem {
        final int viewType;
        final TitanAlert alert;
        final String title;
        final AlertType alertType;

        /**
         * Bare row, used for the empty state and the divider.
         */
        AlertListItem(int viewType) {
            this.viewType = viewType;
            this.alert = null;
            this.title = null;
            this.alertType = null;
        }

        AlertListItem(String title, AlertType alertType, int viewType) {
            this.title = title;
            this.viewType = viewType;
            this.alert = null;
            this.alertType = alertType;
        }

        /**
         * Typed row with no alert or title: either the empty state under the active section or the
         * load-more row with a null type.
         */
        AlertListItem(AlertType alertType, int viewType) {
            this.viewType = viewType;
            this.alert = null;
            this.alertType = alertType;
            this.title = null;
        }

        /**
         * Alert rows always use view type 3.
         */
        AlertListItem(TitanAlert alert, AlertType alertType) {
            this.viewType = 3;
            this.alert = alert;
            this.title = null;
            this.alertType = alertType;
        }
    }

    /**
     * Holds view references for one layout. Fields that belong to other view types stay null, so
     * binding must touch only those that match the row's code.
     */
    static class AlertViewHolder extends RecyclerView.ViewHolder {
        View itemLayout;
        ImageView alertTypeImage;
        TextView senderName;
        TextView orgUnitName;
        TextView date;
        TextView alertTypeName;
        TextView headerText;
        ImageView videoIcon;
        ImageView audioIcon;
        TextView chatIcon;
        TextView emptyText;
        TextView swipeButton;
        ProgressBar loadMoreProgress;

        AlertViewHolder(View view, int viewType) {
            super(view);

            switch (viewType) {
                case 5:
                    headerText = (TextView) view.findViewById(R.id.header_text);
                    // title rows also look up the alert row views
                case 3:
                    itemLayout = view.findViewById(R.id.item_layout);
                    alertTypeImage = (ImageView) view.findViewById(R.id.alert_type);
                    senderName = (TextView) view.findViewById(R.id.sender_name);
                    orgUnitName = (TextView) view.findViewById(R.id.display_text);
                    alertTypeName = (TextView) view.findViewById(R.id.display_text_2);
                    date = (TextView) view.findViewById(R.id.date);
                    videoIcon = (ImageView) view.findViewById(R.id.video_icon);
                    audioIcon = (ImageView) view.findViewById(R.id.audio_icon);
                    chatIcon = (TextView) view.findViewById(R.id.add_alert_icon);
                    swipeButton = (TextView) view.findViewById(R.id.end_layout);
                    break;
                case 2:
                    loadMoreProgress = (ProgressBar) view.findViewById(R.id.progress_bar);
                    break;
                case 1:
                    emptyText = (TextView) view.findViewById(R.id.empty_text);
                    break;
                default:
                    break;
            }
        }
    }
}
