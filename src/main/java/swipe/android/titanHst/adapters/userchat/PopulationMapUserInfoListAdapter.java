/*
 * Lists the population-status responses of one map pin in two sections, NOT SAFE first and then
 * SAFE. Each section has a spacer row and a colored label, and a section with no responses is
 * omitted. createItems rebuilds the rows from pinData in the constructor and in updateData.
 * Tapping a response row hands that response to SelectionListener. The row at position 1 takes
 * focus and is announced to accessibility services.
 */
package swipe.android.titanHst.adapters.userchat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.populationstatus.PopulationStatusPinData;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatus;
import swipe.android.titanHst.model.populationstatus.TitanPopulationStatusResponse;
import swipe.android.titanHst.utils.TitanUtils;

public class PopulationMapUserInfoListAdapter extends RecyclerView.Adapter<PopulationMapUserInfoListAdapter.UserInfoViewHolder> {

    public static final String TAG = PopulationMapUserInfoListAdapter.class.getSimpleName();

    private Context context;
    /**
     * Source of the rows; its responses list is read on every rebuild.
     */
    private PopulationStatusPinData pinData;
    private SelectionListener listener;
    private List<UserInfoItem> items;

    public interface SelectionListener {
        void selectedResponse(TitanPopulationStatusResponse response);
    }

    public PopulationMapUserInfoListAdapter(Context context, PopulationStatusPinData pinData, SelectionListener listener) {
        this.context = context;
        this.pinData = pinData;
        this.listener = listener;
        this.items = createItems();

    }

    /**
     * isSafe records which section the row belongs to; response is null for spacer and label rows.
     */
    private class UserInfoItem {
        final String title;
        final boolean isSafe;
        final int viewType;
        final TitanPopulationStatusResponse response;

        UserInfoItem(String title, boolean isSafe, int viewType) {
            this.title = title;
            this.isSafe = isSafe;
            this.viewType = viewType;
            this.response = null;
        }

        UserInfoItem(TitanPopulationStatusResponse response, boolean isSafe, int viewType) {
            this.response = response;
            this.title = response.name;
            this.isSafe = isSafe;
            this.viewType = viewType;
        }
    }

    // View types: 1 spacer, 10 section label, 3 user response
    private List<UserInfoItem> createItems() {
        // With 2 unsafe and 1 safe response the list is: spacer, NOT SAFE, 2 rows, spacer, SAFE, 1
        // row, 7 items in all. With no responses the list is empty.
        List<UserInfoItem> items = new ArrayList<>();

        List<TitanPopulationStatusResponse> notSafeUsers = filterUsers(false);

        if (notSafeUsers.size() > 0) {
            items.add(new UserInfoItem("", false, 1));
            items.add(new UserInfoItem("NOT SAFE", false, 10));

            for (TitanPopulationStatusResponse response : notSafeUsers) {
                items.add(new UserInfoItem(response, false, 3));
            }
        }

        List<TitanPopulationStatusResponse> safeUsers = filterUsers(true);

        if (safeUsers.size() > 0) {
            items.add(new UserInfoItem("", true, 1));
            items.add(new UserInfoItem("SAFE", true, 10));

            for (TitanPopulationStatusResponse response : safeUsers) {
                items.add(new UserInfoItem(response, true, 3));
            }
        }

        return items;
    }

    /**
     * A response counts as safe only when its status equals SAFE; every other status is counted as
     * not safe, so each response lands in exactly one section.
     */
    private List<TitanPopulationStatusResponse> filterUsers(boolean isSafe) {
        List<TitanPopulationStatusResponse> users = new ArrayList<>();

        for (TitanPopulationStatusResponse response : pinData.responses) {
            boolean success = response.status.equals(TitanPopulationStatus.SAFE);

            if (isSafe == success) {
                users.add(response);
            }
        }

        return users;
    }

    public void updateData(PopulationStatusPinData pinData) {
        this.pinData = pinData;
        this.items = createItems();
        notifyDataSetChanged();
    }

    public class UserInfoViewHolder extends RecyclerView.ViewHolder {

        /**
         * Response rows and label rows share one layout and this text view; spacer rows have none.
         */
        TextView sectionText;

        UserInfoViewHolder(View convertView, int viewType) {
            super(convertView);

            switch (viewType) {
                case 3:
                case 10: {
                    sectionText = itemView.findViewById(R.id.header_text);
                    break;
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public UserInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;

        int layoutId = 0;

        switch (viewType) {
            case 3:
            case 10: {
                layoutId = R.layout.item_population_user_info_selection;
                break;
            }
            case 1: {
                layoutId = R.layout.item_empty;
                break;
            }
        }

        // Inflates with the adapter's stored context rather than the parent's.
        view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new UserInfoViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(UserInfoViewHolder holder, int position) {

        final UserInfoItem item = items.get(position);

        switch (this.getItemViewType(position)) {
            case 10: {
                holder.sectionText.setTypeface(Typeface.DEFAULT_BOLD);
                // Labels are bold, using the primary color for SAFE and red for NOT SAFE.
                holder.sectionText.setTextColor(getColor(item.isSafe ? R.color.colorPrimary : R.color.negative_red));
                holder.sectionText.setText(item.title);

                // Labels ignore taps.
                holder.itemView.setClickable(false);
                break;
            }
            case 3: {
                holder.itemView.setClickable(true);
                TitanPopulationStatusResponse response = item.response;

                // Shows the response's name followed by the relative age of its timestamp in
                // parentheses.
                String dateText = response.name + " " + "(" + TitanUtils.timeAgo(new Date(response.timestamp.getTime()), context) + ")";

                // Sets the regular typeface and text color for response rows, in place of the
                // label styling.
                holder.sectionText.setTypeface(Typeface.DEFAULT);
                holder.sectionText.setTextColor(ContextCompat.getColor(context, R.color.colorText));
                holder.sectionText.setText(dateText);

                holder.itemView.setOnClickListener((view) -> listener.selectedResponse(item.response));
                break;
            }
        }

        // Position 0 is always a spacer, so position 1 is the first section label whenever any
        // response exists. The focus event is posted to the row's view and sent 500 ms later
        // on the UI thread.
        if (position == 1) {
            /*Request focus on this row and announce it to accessibility services after a short delay*/
            holder.itemView.requestFocus();

            Runnable r = () -> holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            holder.itemView.postDelayed(r, 500);
        }
    }

    /**
     * Falls back to black when there is no context.
     */
    private int getColor(int resId) {
        if (context != null) {
            return context.getResources().getColor(resId);
        } else {
            return Color.BLACK;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public PopulationStatusPinData getPinData() {
        return pinData;
    }
}
