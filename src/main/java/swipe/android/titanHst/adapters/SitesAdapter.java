/*
 * Builds the sites screen list. The first section is a "join site" header with two action rows:
 * enter a site code, or scan a QR code. The second section holds the user's existing memberships,
 * one row per org unit, or an empty-text row when there are none. buildItems derives all rows from
 * the current TitanUser, both at construction and in updateUser, which also forces a full redraw.
 * Membership rows are swipe-to-reveal layouts. Their delete action either calls the listener
 * directly for a single membership or opens a context menu handed to the listener for several.
 * Every tap is passed out through CampusesAdapterListener.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanMembership;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.user.TitanUser;

public class SitesAdapter extends RecyclerView.Adapter<SitesAdapter.SitesViewHolder>  {

    /**
     * One row; viewType picks the layout and the binding branch. Rows built with a title carry no
     * memberships, and membership rows carry no title.
     */
    private class SitesItem {
        final String title;
        final List<TitanMembership> memberships;

        final int viewType;

        SitesItem(int viewType, String title) {
            this.title = title;
            this.memberships = null;
            this.viewType = viewType;
        }
        /**
         * Takes the list returned by user.getMemberships for one org unit. Binding shows the first
         * entry's org unit name and the role name of every entry.
         */
        SitesItem(List<TitanMembership> memberships) {
            this.title = null;
            this.memberships = memberships;

            // membership row
            this.viewType = 4;
        }
    }

    /**
     * Fields are filled only for the view types that use them. roleText, deleteButton and
     * swipeRevealLayout stay null except on membership rows (type 4).
     */
    static class SitesViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView roleText;
        TextView deleteButton;
        SwipeRevealLayout swipeRevealLayout;

        SitesViewHolder(View view, int viewType) {
            super(view);
            switch (viewType) {
                case 5 : // header
                    titleText = view.findViewById(R.id.header_text);
                    break;
                case 7 : // enter site code
                case 23 : // scan QR code
                    titleText = view.findViewById(R.id.title_text);
                    break;
                case 1 : // empty text
                    titleText = view.findViewById(R.id.empty_text);
                    break;
                case 4 : // membership
                    titleText = view.findViewById(R.id.title_text);
                    roleText = view.findViewById(R.id.role_text);
                    deleteButton = view.findViewById(R.id.delete_layout);
                    // The membership layout's root view must be a SwipeRevealLayout, or this cast
                    // throws.
                    swipeRevealLayout = (SwipeRevealLayout)view;
                    break;
            }
        }

    }

    private Context context;

    private List<SitesItem> items;
    private CampusesAdapterListener listener;
    private TitanUser user;

    public SitesAdapter(Context context, TitanUser user, CampusesAdapterListener listener) {
        super();

        this.user = user;
        this.context = context;
        this.listener = listener;

        this.items = buildItems();
    }

    /**
     * Replaces the whole row list and calls notifyDataSetChanged. Rows may appear or vanish
     * anywhere, and no per-row difference is computed.
     */
    public void updateUser(TitanUser user) {
        this.user = user;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    private List<SitesItem> buildItems() {
        List<SitesItem> items = new ArrayList<>();

        String headerText = context.getResources().getString(R.string.join_site);

        // Fixed top rows: positions 0 to 3 are the join header, enter-code, scan-QR and the
        // memberships header, so memberships start at position 4.
        items.add(new SitesItem(5, headerText));
        items.add(new SitesItem(7, context.getString(R.string.enter_site_code)));
        items.add(new SitesItem(23, context.getString(R.string.scan_qr_code)));

        headerText = context.getResources().getString(R.string.existing_site_memberships);

        items.add(new SitesItem(5, headerText));

        // One row per org unit, in the order of user.orgUnits. For example, two org units give six
        // rows; none gives five, with the empty-text row last.
        for (TitanOrgUnit orgUnit : this.user.orgUnits) {
            items.add(new SitesItem(user.getMemberships(orgUnit)));
        }

        if (this.user.orgUnits.size() == 0) {
            items.add(new SitesItem(1, context.getString(R.string.no_memberships)));
        }

        return items;
    }

    public interface CampusesAdapterListener {
        void selectedEnterSiteCode();
        void selectedScanQRCode();

        void deletedSite(TitanMembership membership);
        void deletedSiteWithMultimembership(ContextMenu contextMenu, List<TitanMembership> membership);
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
    public SitesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout = 0;

        switch (viewType) {
            case 5 : // header
                layout = R.layout.section_header;
                break;
            case 7 : // enter site code
            case 23 : // scan QR code
                layout = R.layout.item_text;
                break;
            case 1 : // empty text
                layout = R.layout.item_empty_list_center;
                break;
            case 4 : // membership
                layout = R.layout.item_membership;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new SitesViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(SitesViewHolder holder, int position) {
        SitesItem item = items.get(position);
        holder.itemView.setFocusable(true);

        switch (item.viewType) {
            case 1 : // empty text
                holder.titleText.setText(item.title);
                break;
            case 5 : // header
                // Headers are shown upper-cased using toUpperCase without arguments, which follows
                // the device's default locale.
                holder.titleText.setText(item.title.toUpperCase());
                break;
            case 7 : // enter site code
                holder.titleText.setText(item.title);
                // The click listener is set again on each bind, replacing whatever a previous row
                // bound to this recycled holder had set.
                holder.itemView.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.selectedEnterSiteCode();
                    }
                });
                break;
            case 23 : // scan QR code
                holder.titleText.setText(item.title);
                holder.itemView.setOnClickListener(view -> {
                    if (listener != null) {
                        listener.selectedScanQRCode();
                    }
                });
                break;
            case 4 : // membership

                // Swipe-to-delete is unlocked only when the user belongs to more than one org
                // unit. Otherwise it is locked.
                if (item.memberships != null && user.orgUnits != null && user.orgUnits.size() > 1 ) {
                    ((SwipeRevealLayout)holder.itemView).setLockDrag(false);
                } else {
                    ((SwipeRevealLayout)holder.itemView).setLockDrag(true);
                }
                ((SwipeRevealLayout)holder.itemView).close(false);

                // Both context-menu listeners are cleared because this holder may last have shown
                // a multi-membership row. Without clearing, a single-membership row could still
                // open that old menu.
                if (item.memberships != null && item.memberships.size() == 1) {
                    holder.deleteButton.setOnCreateContextMenuListener(null);
                    holder.itemView.setOnCreateContextMenuListener(null);
                    holder.deleteButton.setOnClickListener(view -> {
                        listener.deletedSite(item.memberships.get(0));
                    });
                } else if (item.memberships != null && item.memberships.size() > 1) {
                    // For several memberships the delete button only opens the row's context menu.
                    // The menu and all memberships go to the listener, which decides the entries.
                    holder.itemView.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> {
                        listener.deletedSiteWithMultimembership(contextMenu, item.memberships);
                    });
                    holder.deleteButton.setOnClickListener(view -> {
                        holder.itemView.showContextMenu();
                    });
                }


                // The title is the org unit of the first membership. Role names of all memberships
                // are joined with the platform line separator, so roles "Staff" and "Admin" show
                // as two lines.
                if (item.memberships != null && item.memberships.size() > 0) {
                    holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
                    holder.titleText.setText(item.memberships.get(0).orgUnit.name);
                    String roleText = item.memberships.get(0).role.name;

                    for (int i = 1; i < item.memberships.size(); i++) {
                        TitanMembership membership = item.memberships.get(i);
                        roleText = roleText + System.lineSeparator() + membership.role.name;
                    }

                    holder.roleText.setText(roleText);
                }
                break;
        }
    }
}
