/*
 * Turns two lists of tips, active and resolved, into one flat list of rows for a RecyclerView:
 * section titles, tip rows, empty and divider placeholders, and an optional load-more row.
 * updateTips sorts both lists so the newest activity comes first, then rebuilds every row.
 * updateTip moves a single matching row to the top of the active section and leaves the stored tip
 * lists untouched. getItemViewType, onCreateViewHolder, the holder constructor and
 * onBindViewHolder all key off the same view-type constants, so a row's type picks its layout, the
 * holder fields that get looked up, and what gets bound. Clicks, swipe actions and reaching the
 * load-more row are reported through TipsListAdapterListener.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import java.util.Collections;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.tips.TitanTip;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

public class TipsListAdapter extends RecyclerView.Adapter<TipsListAdapter.TipViewHolder> {

    public static final String TAG = "TipsListAdapter";

    /**
     * Only distinctness matters here: each value is returned from getItemViewType and is the
     * switch key for the layout, the holder lookups and the binding.
     */
    private static final int VIEW_TYPE_EMPTY = 1;
    private static final int VIEW_TYPE_LOAD_MORE = 2;
    private static final int VIEW_TYPE_TIP = 3;
    private static final int VIEW_TYPE_TITLE = 5;
    private static final int VIEW_TYPE_DIVIDER = 18;

    /**
     * These are the flattened rows that are actually shown. getItemCount, getItemViewType and
     * binding all index into it, so it must be rebuilt or edited before each notify call.
     */
    private List<TipListItem> items;
    /**
     * This stores the list as passed in, sorted in place by updateTips. updateTip never moves tips
     * between this list and resolvedTips.
     */
    private List<TitanTip> activeTips;
    private List<TitanTip> resolvedTips;
    private TitanUser user;
    private Context context;
    private TipsListAdapterListener listener;

    /**
     * showLoadMore is passed straight through to updateTips, so it decides whether a
     * load-more row ends the list.
     */
    public TipsListAdapter(TitanUser user, Context context, List<TitanTip> activeTips, List<TitanTip> resolvedTips, boolean showLoadMore, TipsListAdapterListener listener){
        this.user = user;
        this.context = context;
        this.listener = listener;
        updateTips(activeTips, resolvedTips, showLoadMore);
    }

    private enum TipType {
        ACTIVE,
        RESOLVED
    }

    /**
     * Represents one row. The constructors cover plain rows (empty, load-more, divider), section
     * placeholders, tip rows (always VIEW_TYPE_TIP) and titled headers. Fields a constructor does
     * not set stay null.
     */
    private class TipListItem {
        private final int viewType;
        private final TitanTip tip;
        private final TipType tipType;
        private final String title;

        TipListItem(int viewType) {
            this.viewType = viewType;
            this.tipType = null;
            this.tip = null;
            this.title = null;
        }

        TipListItem(TipType tipType, int viewType) {
            this.viewType = viewType;
            this.tipType = tipType;
            this.tip = null;
            this.title = null;
        }

        TipListItem(TitanTip tip, TipType tipType) {
            this.tip = tip;
            this.title = null;
            this.tipType = tipType;
            this.viewType = VIEW_TYPE_TIP;
        }

        TipListItem(String title, TipType tipType, int viewType) {
            this.tip = null;
            this.title = title;
            this.tipType = tipType;
            this.viewType = viewType;
        }
    }

    public interface TipsListAdapterListener {
        void selectedTip(TitanTip tip);
        void selectedEndTip(TitanTip tip);
        void toggledTipNotifications(TitanTip tip);
        void loadMoreReached();
    }

    /**
     * Replaces both lists and rebuilds every row, so any earlier updateTip reordering is lost.
     * Both lists are sorted in place, so callers see their own lists reordered.
     */
    public void updateTips(List<TitanTip> activeTips, List<TitanTip> resolvedTips, boolean showLoadMore){
        this.activeTips = activeTips;
        this.resolvedTips = resolvedTips;

        sortTips(this.activeTips);
        sortTips(this.resolvedTips);

        this.items = buildItems(showLoadMore);

        notifyDataSetChanged();
    }

    /**
     * Finds the first row holding a tip equal to updatedTip and moves it to just below the active
     * title, whichever section it was in. For example, rows [divider, empty, resolved title, T]
     * become [active title, T, resolved title] when T is updated. If no row matches, only
     * notifyDataSetChanged runs.
     */
    public void updateTip(TitanTip updatedTip) {
        // If the tip is changed, we expect it to be active
        for (int i = 0; i<items.size(); i++) {
            TitanTip iteratedTip = items.get(i).tip;

            if (iteratedTip != null && iteratedTip.equals(updatedTip)) {
                items.remove(i);
                if (items.get(0).viewType == VIEW_TYPE_DIVIDER) {
                    // the active section was empty, so it gets its title in place of the divider and empty row
                    items.set(0, new TipListItem(getString(R.string.active_tips), TipType.ACTIVE, VIEW_TYPE_TITLE));
                    items.remove(1);
                }
                // move it to the top of the active tips
                items.add(1, new TipListItem(updatedTip, TipType.ACTIVE));
                // Stops at the first match, because the list was just edited under the running
                // index.
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Compares c2 against c1, so a tip with later activity sorts before one with earlier activity.
     * A null list is left alone. Each tip must have a last-activity date for compareTo.
     */
    private void sortTips(List<TitanTip> tips){
        if(tips != null) {
            Collections.sort(tips, (c1, c2) ->{
                    return c2.getLastActivityDate().compareTo(c1.getLastActivityDate());
            });
        }
    }



    /**
     * Example: two active tips, one resolved tip and showLoadMore true give [active title, tip,
     * tip, resolved title, tip, load more], which is six rows. A null list, or two empty lists,
     * give a single empty row and no load-more row. No active tips but some resolved ones give
     * [divider, active empty row, resolved title, ...], which is the shape updateTip checks for.
     */
    private List<TipListItem> buildItems(boolean showLoadMore){
        List<TipListItem> items = new ArrayList<>();
        if(activeTips == null || resolvedTips == null || (activeTips.isEmpty() && resolvedTips.isEmpty())) {
            items.add(new TipListItem(VIEW_TYPE_EMPTY));
        } else {

            if(activeTips.isEmpty()){
                items.add(new TipListItem(VIEW_TYPE_DIVIDER));
                items.add(new TipListItem(TipType.ACTIVE, VIEW_TYPE_EMPTY));
            }

            if(!activeTips.isEmpty()){
                items.add(new TipListItem(getString(R.string.active_tips), TipType.ACTIVE, VIEW_TYPE_TITLE));
                for(TitanTip tip : activeTips){
                    items.add(new TipListItem(tip,TipType.ACTIVE));
                }
            }

            if(!resolvedTips.isEmpty()){
                items.add(new TipListItem(getString(R.string.resolved_tips), TipType.RESOLVED, VIEW_TYPE_TITLE));
                for(TitanTip tip : resolvedTips){
                    items.add(new TipListItem(tip, TipType.RESOLVED));
                }
            }

            if (showLoadMore){
                items.add(new TipListItem(VIEW_TYPE_LOAD_MORE));
            }
        }

        return items;
    }

    /**
     * Falls back to an empty string when there is no context, so titles built in buildItems come
     * out blank instead of failing.
     */
    private String getString(int resourceId){
        String s = "";
        if(context != null){
            s = context.getResources().getString(resourceId);
        }

        return s;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    /**
     * layoutRes stays 0 only for a type missing from the switch. Every type that buildItems
     * creates is listed.
     */
    @NonNull
    @Override
    public TipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutRes = 0;
        switch (viewType){
            case VIEW_TYPE_TITLE:
                layoutRes = R.layout.item_title_text;
                break;
            case VIEW_TYPE_EMPTY:
                layoutRes = R.layout.item_empty_safe;
                break;
            case VIEW_TYPE_TIP:
                layoutRes = R.layout.item_tip;
                break;
            case VIEW_TYPE_LOAD_MORE:
                layoutRes = R.layout.item_load_more_automatic;
                break;
            case VIEW_TYPE_DIVIDER:
                layoutRes = R.layout.item_divider;
                break;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // viewType is passed on so the holder looks up only the views its layout has.
        return new TipViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull TipViewHolder holder, int position) {
        TipListItem item = items.get(position);

        switch (item.viewType){
            case VIEW_TYPE_TITLE:
                holder.headerText.setTypeface(Typeface.DEFAULT_BOLD);

                // Active titles are drawn in titanRed and resolved titles in colorPrimary. The
                // text is set the same way in both branches.
                if(item.tipType == TipType.ACTIVE){
                    holder.headerText.setText(item.title);
                    holder.headerText.setTextColor(context.getResources().getColor(R.color.titanRed));
                }else{
                    holder.headerText.setText(item.title);
                    holder.headerText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                }

                break;
            case VIEW_TYPE_TIP:
                TitanTip tip = item.tip;
                // Listeners are set on every bind because holders are recycled and the tip changes
                // with the position. The lambda captures this row's tip.
                holder.itemLayout.setOnClickListener(v -> {
                    listener.selectedTip(tip);
                });

                holder.tipUser.setText(tip.getTitle());

                holder.orgUnitName.setText(tip.getOrgUnit().name);

                holder.date.setText(TitanUtils.formatDate(tip.getCreationDate(), true, true));

                // Resolved tips show their total message count. Active tips show only the unread
                // count, blank when zero. In both cases the bubble is visible only when the tip
                // has any messages, so an active tip with no unread messages shows the bubble with
                // no number.
                if (tip.isResolved()){

                    holder.chatIcon.setText(String.valueOf(tip.getMessageCount()));

                    holder.chatIcon.setVisibility(tip.getMessageCount() > 0 ? View.VISIBLE : View.GONE);
                    holder.mutedNotificationsIcon.setVisibility(View.GONE);
                } else {
                    String text = "";
                    if (tip.getUnreadMessageCount() > 0) {
                        text += tip.getUnreadMessageCount();
                    }

                    holder.chatIcon.setText(text);
                    holder.chatIcon.setVisibility(tip.getMessageCount() > 0 ? View.VISIBLE : View.GONE);

                    if (tip.areNotificationsMuted()) {
                        // Tints the mute icon with the theme's colorPrimary attribute. SRC_ATOP
                        // recolors only the drawable's non-transparent pixels.
                        holder.mutedNotificationsIcon.getDrawable().setColorFilter(TitanUtils.getTitanColor(context, R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                        holder.mutedNotificationsIcon.setVisibility(View.VISIBLE);
                    } else
                        holder.mutedNotificationsIcon.setVisibility(View.GONE);

                }

                if (tip.isAnonymous()) {
                    holder.tipType.setText(R.string.anonymous_tip);
                    holder.tipIcon.setImageDrawable(getDrawable(R.drawable.anonymous_selected));
                }
                else {
                    holder.tipType.setText(R.string.tip);
                    holder.tipIcon.setImageDrawable(getDrawable(R.drawable.non_anonymous_selected));
                }

                // Only rows whose root is a SwipeRevealLayout get swipe actions. close(false)
                // snaps a recycled row shut without animation, so it does not appear open on a
                // different tip.
                if (holder.itemView instanceof SwipeRevealLayout) {
                    ((SwipeRevealLayout) holder.itemView).close(false);
                    // Resolved tips cannot be dragged open. Active tips reveal an end action and a
                    // mute/unmute action, and each one notifies the listener first and then
                    // animates the row closed.
                    if (tip.isResolved()) {
                        ((SwipeRevealLayout) holder.itemView).setLockDrag(true);
                    }
                    else {
                        ((SwipeRevealLayout) holder.itemView).setLockDrag(false);
                        holder.endLayout.setOnClickListener(v -> {
                            listener.selectedEndTip(tip);
                            ((SwipeRevealLayout) holder.itemView).close(true);
                        });

                        // The label follows the tip's current state: unmute when notifications are
                        // muted, mute otherwise.
                        if (tip.areNotificationsMuted())
                            holder.toggleNotificationsLayout.setText(getString(R.string.unmute));
                        else
                            holder.toggleNotificationsLayout.setText(getString(R.string.mute));

                        holder.toggleNotificationsLayout.setOnClickListener(v -> {
                            listener.toggledTipNotifications(tip);
                            ((SwipeRevealLayout) holder.itemView).close(true);
                        });
                    }
                }
                break;
            case VIEW_TYPE_LOAD_MORE:
                // Binding this row, which happens when it comes into view, is what asks the
                // listener for more tips. This repeats each time the row is bound again.
                loadMoreReached(holder);
                break;
            case VIEW_TYPE_DIVIDER:
                // Forces the height to 160 pixels on every bind. LayoutParams sizes are in pixels,
                // not dp.
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.height = 160;
                holder.itemView.setLayoutParams(layoutParams);
                break;
            case VIEW_TYPE_EMPTY:
                // The whole-list empty row and the active-section empty row both show this same
                // text.
                holder.emptyText.setText(context.getResources().getString(R.string.no_active_tips));
                break;
        }
    }

    /**
     * Returns null when there is no context, and setImageDrawable then shows no image.
     */
    private Drawable getDrawable(int id) {
        if (context == null)
            return null;
        return context.getResources().getDrawable(id);
    }

    /**
     * The constructor fills fields according to the row type, and the rest stay null. The divider
     * type sets none, and binding reads only the fields that its type's case filled.
     */
    static class TipViewHolder extends RecyclerView.ViewHolder{
        TextView headerText;
        View itemLayout;
        TextView tipUser;
        TextView date;
        TextView orgUnitName;
        TextView chatIcon;
        ImageView mutedNotificationsIcon;
        ProgressBar loadMoreProgress;
        TextView emptyText;
        ImageView tipIcon;
        TextView tipType;
        View endLayout;
        TextView toggleNotificationsLayout;

        TipViewHolder(View itemView, int viewType){
            super(itemView);
            switch (viewType){
                case VIEW_TYPE_TITLE:
                    headerText = itemView.findViewById(R.id.header_text);
                    // falls through to the tip view lookups
                case VIEW_TYPE_TIP:
                    chatIcon = itemView.findViewById(R.id.add_alert_icon);
                    itemLayout = itemView.findViewById(R.id.item_layout);
                    tipUser = itemView.findViewById(R.id.user_name);
                    date = itemView.findViewById(R.id.date);
                    orgUnitName = itemView.findViewById(R.id.org_unit_name);
                    mutedNotificationsIcon = itemView.findViewById(R.id.mute_icon);
                    tipIcon = itemView.findViewById(R.id.tip_icon);
                    tipType = itemView.findViewById(R.id.tip_type);
                    endLayout = itemView.findViewById(R.id.end_layout);
                    toggleNotificationsLayout = itemView.findViewById(R.id.toggle_notifications_layout);
                    break;
                case VIEW_TYPE_LOAD_MORE:
                    loadMoreProgress = itemView.findViewById(R.id.progress_bar);
                    break;
                case VIEW_TYPE_EMPTY:
                    emptyText = itemView.findViewById(R.id.empty_text);
                    break;
            }
        }
    }

    /**
     * Notifies the listener, then shows the spinner. loadMoreProgress is set only in load-more
     * holders, which are the only rows that reach this method.
     */
    private void loadMoreReached(TipViewHolder holder){
        listener.loadMoreReached();
        holder.loadMoreProgress.setVisibility(View.VISIBLE);
    }
}
