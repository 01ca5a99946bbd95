/*
 * Lists the details of a single user tag: a device row first, then a tag-specific set of rows that
 * depends on whether the tag is assigned to a user. An unassigned tag gets a message row with an
 * assign button. An assigned tag gets an "assigned to" header, a user row, an actions header, and
 * rows to reassign, test and unassign. buildItems decides the rows, but binding reads the device
 * and user details straight from the userTag field. That field and items must therefore change
 * together, which updateUserTag does. Taps on the action rows go to the matching listener method.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.hardware.TitanUserTag;
import swipe.android.titanHst.utils.GlideUtil;

public class UserTagDetailsAdapter extends RecyclerView.Adapter<UserTagDetailsAdapter.UserTagsDetailsViewHolder> {

    private static final String TAG = "UserTagDetailsAdapter";

    /**
     * View type ids. Each one selects a layout in onCreateViewHolder, a set of views in the
     * holder, and a branch in onBindViewHolder.
     */
    private static final int EMPTY_LIST = 1;
    private static final int ITEM_SIMPLE_CHEVRON = 3;
    private static final int SECTION_HEADER = 5;
    private static final int ITEM_INFO_AND_BUTTON = 7;
    private static final int ITEM_DEVICE_DETAILS_INFO = 10;
    private static final int ITEM_UNASSIGN = 12;
    private static final int ITEM_TITLE_SUB_TEXT = 14;
    private static final int ITEM_ALT_TEXT = 20;

    private List<UserTagsDetailsItem> items;
    private TitanUserTag userTag;
    private UserTagDetailsAdapterListener listener;
    private Context context;

    public UserTagDetailsAdapter(Context context, TitanUserTag userTag,
                                 UserTagDetailsAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.userTag = userTag;

        // context and userTag must be set before this call, because buildItems reads the tag and
        // resolves string resources.
        items = buildItems();
    }

    private List<UserTagsDetailsItem> buildItems() {
        List<UserTagsDetailsItem> returnList = new ArrayList<>();

        // The device row has an empty title, because binding takes the icon and serial number from
        // userTag.
        returnList.add(new UserTagsDetailsItem("", ITEM_DEVICE_DETAILS_INFO));

        // isAllBlank is true only when both the user id and the user name are null or blank. A tag
        // with either one set counts as assigned.
        if (StringUtils.isAllBlank(userTag.getUserId(), userTag.getUserName())) {
            returnList.add(new UserTagsDetailsItem(getStringResource(R.string.user_tag_not_assigned_to_user),
                    ITEM_INFO_AND_BUTTON));
            // An unassigned tag stops here with exactly two rows: the device row and the assign
            // prompt. It gets no actions section.
            return returnList;
        }

        // An assigned tag gets seven rows: device, header, user, header, reassign, test and
        // unassign.
        returnList.add(new UserTagsDetailsItem(getStringResource(R.string.assigned_to), SECTION_HEADER));

        // The user row carries no title. At bind time it reads the user name and org unit from
        // userTag.
        returnList.add(new UserTagsDetailsItem("", ITEM_TITLE_SUB_TEXT));
        returnList.add(new UserTagsDetailsItem(getStringResource(R.string.available_actions),
                SECTION_HEADER));
        returnList.add(new UserTagsDetailsItem(getStringResource(R.string.re_assign),
                ITEM_SIMPLE_CHEVRON));
        // Test and unassign share the item_alt_text layout but keep separate view types, so
        // binding can colour unassign red and give each row its own listener call.
        returnList.add(new UserTagsDetailsItem(getStringResource(R.string.test), ITEM_ALT_TEXT));
        returnList.add(new UserTagsDetailsItem(getStringResource(R.string.unassign), ITEM_UNASSIGN));

        return returnList;
    }

    /**
     * The tag must be replaced before buildItems runs, because buildItems reads the field.
     * notifyDataSetChanged then rebinds every row against the new tag.
     */
    public void updateUserTag(TitanUserTag userTag) {
        this.userTag = userTag;
        this.items = buildItems();
        notifyDataSetChanged();
    }

    /**
     * Unlike getDrawable, this has no null guard, so it needs a non-null context.
     */
    private String getStringResource(int resourceCode){
        return context.getResources().getString(resourceCode);
    }

    /**
     * Returns null instead of throwing when there is no context or no resources.
     */
    private Drawable getDrawable(int resourceCode) {
        if (context != null && context.getResources() != null)
            return context.getResources().getDrawable(resourceCode);
        else return null;
    }

    /**
     * Loads the image at url into the holder's image view, scaled with fitCenter. Both callbacks
     * hide the progress bar, and the second one also makes the image visible. This uses
     * holder.image and holder.progressBar, which the holder constructor shown here never assigns.
     */
    private void downloadThumbnail(String url, UserTagsDetailsViewHolder holder) {
        RequestOptions requestOption = new RequestOptions().fitCenter();
        GlideUtil.With(context, holder.image, url, requestOption, () -> holder.progressBar.setVisibility(View.GONE), () -> {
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
        // The view type comes from the row model, so the order set in buildItems alone decides
        // what each position shows.
        return items.get(position).viewType;
    }

    @Override
    public UserTagsDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutCode = 0;

        switch (viewType){
            case EMPTY_LIST:
                layoutCode = R.layout.item_empty_list_center;
                break;

            case ITEM_SIMPLE_CHEVRON:
                layoutCode = R.layout.item_simple_chevron;
                break;

            case ITEM_DEVICE_DETAILS_INFO:
                layoutCode = R.layout.item_device_details_info;
                break;

            case ITEM_TITLE_SUB_TEXT:
                layoutCode = R.layout.item_text_and_subtext;
                break;

            case SECTION_HEADER:
                layoutCode = R.layout.section_header;
                break;

            case ITEM_INFO_AND_BUTTON:
                layoutCode = R.layout.item_info_and_button;
                break;

            case ITEM_UNASSIGN:
            // Both view types use the same layout. The holder and onBindViewHolder still tell them
            // apart.
            case ITEM_ALT_TEXT:
                layoutCode = R.layout.item_alt_text;
                break;

        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutCode, parent, false);
        return new UserTagsDetailsViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(UserTagsDetailsViewHolder holder, int position) {
        final UserTagsDetailsItem item = items.get(position);
        // Same value as item.viewType, because getItemViewType reads it from the same list entry.
        int viewType = getItemViewType(position);

        switch (viewType){

            case ITEM_SIMPLE_CHEVRON:
                holder.titleText.setText(item.title);

                holder.itemView.setOnClickListener(v -> listener.reassignSelected());
                break;

            case SECTION_HEADER:
                // Section headers are shown in upper case, converted with the default locale.
                holder.titleText.setText(item.title.toUpperCase());
                break;

            case ITEM_DEVICE_DETAILS_INFO:
                // The icon comes from the tag's model. For this row the last-seen text is cleared
                // and hidden, and the title is always the fixed fob label.
                holder.deviceIcon.setImageDrawable(userTag.getModel().getDrawable(context));

                holder.serialNumberText.setText(userTag.getDisplayableSerialNumber());
                holder.lastSeenText.setText("");
                holder.lastSeenText.setVisibility(View.GONE);

                holder.titleText.setText(R.string.user_tag_fob);
                break;

            case ITEM_TITLE_SUB_TEXT:
                String userId = userTag.getUserId();
                String userName = userTag.getUserName();
                // buildItems adds this row only when this same test passes, so for the current tag
                // the branch always runs.
                if (!StringUtils.isAllBlank(userId, userName)) {
                    holder.titleText.setText(userName);
                    holder.subText.setText(userTag.getOrgUnitName());
                }
                break;

            case ITEM_ALT_TEXT:
                holder.titleText.setText(item.title);

                holder.itemView.setOnClickListener(v -> listener.testSelected());

                break;

            case ITEM_INFO_AND_BUTTON:
                holder.titleText.setText(item.title);
                holder.button.setText(R.string.assign_to_a_user);
                holder.button.setOnClickListener(v -> listener.assignToUserSelected());
                break;

            case ITEM_UNASSIGN:
                // Only holders of this view type are reused for unassign rows, so the red colour
                // stays on this kind of row.
                holder.titleText.setTextColor(context.getResources().getColor(R.color.red));
                holder.titleText.setText(item.title);
                holder.itemView.setOnClickListener(v -> listener.unassignSelected());
                break;
        }
    }

    /**
     * One row: its view type and any fixed title. Rows whose data comes from userTag get an empty
     * title.
     */
    private static class UserTagsDetailsItem {
        final int viewType;
        final String title;

        UserTagsDetailsItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
        }
    }

    public interface UserTagDetailsAdapterListener {
        void assignToUserSelected();

        void reassignSelected();

        void testSelected();

        void unassignSelected();

    }

    /**
     * Each holder fills only the fields its view type needs. The rest stay null, so a branch in
     * onBindViewHolder must touch only the fields of its own type.
     */
    static class UserTagsDetailsViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView image;
        ProgressBar progressBar;

        // devices
        ImageView deviceIcon;
        ImageView statusDot;
        TextView serialNumberText;
        TextView lastSeenText;

        // for assigned to
        TextView subText;

        // for unassigned
        Button button;


        UserTagsDetailsViewHolder(View itemView, int viewType) {
            super(itemView);

            switch (viewType){
                case EMPTY_LIST:
                    titleText = (TextView) itemView.findViewById(R.id.empty_text);
                    break;

                case ITEM_SIMPLE_CHEVRON:
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    break;

                // The device layout's location_details view holds the serial number.
                case ITEM_DEVICE_DETAILS_INFO:

                    deviceIcon = (ImageView) itemView.findViewById(R.id.device_icon);
                    statusDot = (ImageView) itemView.findViewById(R.id.active_status_dot);
                    titleText = (TextView) itemView.findViewById(R.id.device_name);
                    serialNumberText = (TextView) itemView.findViewById(R.id.location_details);
                    lastSeenText = (TextView) itemView.findViewById(R.id.last_seen_text);
                    break;

                case ITEM_TITLE_SUB_TEXT:

                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    subText = (TextView) itemView.findViewById(R.id.sub_text);
                    break;

                case SECTION_HEADER:
                    titleText = (TextView) itemView.findViewById(R.id.header_text);
                    break;

                case ITEM_INFO_AND_BUTTON:
                    titleText = (TextView) itemView.findViewById(R.id.information);
                    button = (Button) itemView.findViewById(R.id.button);
                    break;

                case ITEM_UNASSIGN:
                case ITEM_ALT_TEXT:
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    break;
            }
        }
    }
}
