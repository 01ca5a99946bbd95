package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.hardware.TitanUserTag;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * This class represents the adapter for the list that shows the assigned (user)
 * user tags.
 */
public class MyUserTagsListAdapter extends RecyclerView.Adapter<MyUserTagsListAdapter.MyUserTagViewHolder> {

    private Context context;
    private MyUserTagsListAdapterListener listener;
    private TitanUser user;
    private Set<TitanUserTag> userTags;
    private List<MyUserTagListItem> items;

    public MyUserTagsListAdapter(TitanUser user, Context context, Set<TitanUserTag> userTags, MyUserTagsListAdapterListener listener) {
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.userTags = userTags;
        // Builds the rows from the passed tags, or the empty-state row when there are none.
        this.items = buildItems();
    }

    /**
     * Builds list items from the assigned tags, or a single
     * empty item when none are assigned.
     *
     * @return a list items to populate the recycler view
     */
    private List<MyUserTagListItem> buildItems() {
        List<MyUserTagListItem> items = new ArrayList<>();

        // No tags assigned
        if (userTags == null || userTags.size() == 0)
            items.add(new MyUserTagListItem(1));

            // Assigned tags exist
        else {
            // Type 18 inflates item_empty and is never bound, so it leads the list and tag rows
            // start at position 1.
            items.add(new MyUserTagListItem(18));

            // Rows follow the set's iteration order; nothing here sorts them.
            for (TitanUserTag userTag : userTags) {
                items.add(new MyUserTagListItem(userTag));
            }
        }

        return items;
    }

    /**
     * Gets a string resource to be shown to the user.
     */
    private String getString(int resourceId) {
        // Falls back to an empty string when there is no context.
        String string = "";
        if (context != null)
            string = context.getResources().getString(resourceId);

        return string;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Gets the view type of a list item.
     */
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public MyUserTagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resourceId = 0;
        switch (viewType) {
            case 1:
                resourceId = R.layout.item_empty_list_large;
                break;
            case 18:
                resourceId = R.layout.item_empty;
                break;
            case 3:
                // Tag rows reuse the alert button row layout, so the view ids looked up in the
                // holder must exist in it.
                resourceId = R.layout.item_list_alert_button;
                break;

        }
        View view = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new MyUserTagViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(MyUserTagViewHolder viewHolder, int position) {
        final MyUserTagListItem item = items.get(position);
        // Type 18 matches no case, so nothing is bound for it.
        switch (item.viewType) {
            case 1:
                viewHolder.emptyText.setText(getString(R.string.you_have_no_assigned_user_tags));
                break;

            case 3:
                if (item.userTag == null)
                    return;

                viewHolder.arrowImage.setVisibility(View.GONE);

                // Blank, empty and null org unit names all hide the line; both branches set
                // visibility so a recycled holder does not keep an earlier row's org unit.
                if (StringUtils.isNotBlank(item.userTag.getOrgUnitName())) {
                    viewHolder.orgUnitText.setVisibility(View.VISIBLE);
                    viewHolder.orgUnitText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                    viewHolder.orgUnitText.setText(item.userTag.getOrgUnitName());
                } else {
                    viewHolder.orgUnitText.setVisibility(View.GONE);
                }

                viewHolder.infoText.setText(item.userTag.getDisplayableSerialNumber());
                String lastTriggerString;

                // The last seen date fills the last-triggered line, as "<last_triggered label>:
                // <time ago>" or "<last_triggered label>: <never>".
                if (item.userTag.getLastSeenDate() != null) {
                    lastTriggerString = TitanUtils.timeAgo(item.userTag.getLastSeenDate(), context);
                    lastTriggerString = getString(R.string.last_triggered) + ": " + lastTriggerString;
                    viewHolder.lastTriggeredText.setText(lastTriggerString);
                } else {
                    lastTriggerString = getString(R.string.never);
                    lastTriggerString = getString(R.string.last_triggered) + ": " + lastTriggerString;
                    viewHolder.lastTriggeredText.setText(lastTriggerString);
                }

                // The listener is checked at click time, so it may be null and clicks are then
                // ignored.
                viewHolder.itemView.setOnClickListener(v -> {
                    if (listener != null)
                        listener.selectedUserTag(item.userTag);
                });
        }
    }


    /**
     * This is a helper class to represent different types of list items to show to the user.
     */
    private class MyUserTagListItem {
        final int viewType;
        final String title;
        final TitanUserTag userTag;

        MyUserTagListItem(int viewType) {
            this.viewType = viewType;
            this.userTag = null;
            this.title = null;
        }

        MyUserTagListItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
            this.userTag = null;
        }

        /* An item for a single user tag, titled by its serial number. */
        MyUserTagListItem(TitanUserTag userTag) {
            // Dereferences the tag, so a null element in the set fails here while the items are
            // being built.
            String displayName = userTag.getDisplayableSerialNumber();
            this.title = displayName;
            this.viewType = 3;
            this.userTag = userTag;
        }
    }

    /**
     * Class for the view holders to support the recycler view.
     */
    static class MyUserTagViewHolder extends RecyclerView.ViewHolder {

        int viewType;
        TextView emptyText, orgUnitText, infoText, lastTriggeredText;
        ImageView arrowImage;

        MyUserTagViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;

            switch (viewType) {
                case 1:
                    this.emptyText = view.findViewById(R.id.empty_text);
                    break;
                case 3:
                    this.orgUnitText = view.findViewById(R.id.user_name);
                    this.infoText = view.findViewById(R.id.info_text);
                    this.arrowImage = view.findViewById(R.id.arrow_imageView);
                    // Only these views are looked up; any other views in the shared layout keep
                    // their inflated state.
                    this.lastTriggeredText = view.findViewById(R.id.last_triggered_text);
                    break;
            }
        }
    }

    /**
     * Sets the tags for the associated user and updates the adapter's list
     * with the new tags to show.
     */
    public void setUserTags(Set<TitanUserTag> userTags) {
        this.userTags = userTags;
        // Rebuilds every row and refreshes the whole list; a null or empty set yields the single
        // empty-state row.
        items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Interface for callback results.
     */
    public interface MyUserTagsListAdapterListener {
        void selectedUserTag(TitanUserTag userTag);
    }

}
