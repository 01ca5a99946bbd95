/*
 * Lists the preset broadcast messages the user may send, grouped under one header row per
 * permitted org unit, with the emergency flag choosing which permission set supplies those units.
 * The constructor and updatePresetBroadcasts both flatten the presets into typed rows through
 * buildItems. Each row's type becomes its view type, which picks both the layout to inflate and
 * the views the holder looks up. Binding fills the text and attachment icon and sends taps on a
 * preset row, its edit button or its delete button to the listener.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;
import swipe.android.titanHst.model.user.TitanUser;

public class PresetBroadcastsAdapter extends RecyclerView.Adapter<PresetBroadcastsAdapter.PresetBroadcastViewHolder> {

    private Context context;
    private TitanUser user;
    /**
     * Flat row list in display order, for example org units B and A with two presets in A and none
     * in B give: header A, preset, preset, header B, empty row.
     */
    private List<PresetBroadcastItem> items; //The items to display in your RecyclerView
    private PresetBroadcastListener listener;
    private boolean emergency = false;

    public PresetBroadcastsAdapter(TitanUser user, Context context, List<TitanPresetBroadcastMessage> presetBroadcasts, boolean emergency, PresetBroadcastListener listener){
        this.user = user;
        this.context = context;
        this.listener = listener;
        this.emergency = emergency;
        this.items = buildItems(presetBroadcasts);
    }

    private List<PresetBroadcastItem> buildItems(List<TitanPresetBroadcastMessage> presetBroadcasts) {
        List<PresetBroadcastItem> items = new ArrayList<PresetBroadcastItem>();

        // The permitted units are copied into a new list so the sort below reorders only this
        // copy, never the collection the user returns.
        List<TitanOrgUnit> orgUnits = !emergency ? new ArrayList<TitanOrgUnit>(user.orgUnitsWithSendBroadcastOrPresetsPermissions()) : new ArrayList<TitanOrgUnit>(user.orgUnitsWithSendEmergencyBroadcastPermissions());
        // Headers appear in ascending name order, using String.compareTo, so case affects the
        // order.
        Collections.sort(orgUnits, (o1, o2) -> o1.name.compareTo(o2.name));

        for (TitanOrgUnit orgUnit : orgUnits){
            items.add(new PresetBroadcastItem(orgUnit.name));
            List<TitanPresetBroadcastMessage> presetsOfOrgUnit = getPresetsOfOrgUnit(orgUnit, presetBroadcasts);
            // A unit with no presets still gets an empty-list row under its header, so each header
            // is followed by at least one row.
            if (presetsOfOrgUnit == null || presetsOfOrgUnit.size() == 0) {
                items.add(new PresetBroadcastItem());
                continue;
            }

            for (TitanPresetBroadcastMessage presetOfOrgUnit : presetsOfOrgUnit){
                items.add(new PresetBroadcastItem(presetOfOrgUnit));
            }
        }
        // With no permitted org units at all, the list holds just one empty-list row, so the "no
        // presets" message still shows.
        if (orgUnits.isEmpty())
            items.add(new PresetBroadcastItem());
        return items;
    }

    /**
     * Keeps the input order and matches by TitanOrgUnit.equals, so presets whose org unit is not
     * among the permitted units are never shown.
     */
    private List<TitanPresetBroadcastMessage> getPresetsOfOrgUnit(TitanOrgUnit orgUnit, List<TitanPresetBroadcastMessage> presetBroadcasts){
        List<TitanPresetBroadcastMessage> presets = new ArrayList<>();
        for (TitanPresetBroadcastMessage preset : presetBroadcasts){
            if (orgUnit.equals(preset.orgUnit))
                presets.add(preset);
        }
        return presets;
    }

    public void updatePresetBroadcasts(List<TitanPresetBroadcastMessage> presets){
        // A null list is treated as empty, which still yields each permitted unit's header
        // followed by an empty-list row.
        items = buildItems(presets == null ? new ArrayList<>() : presets);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the row's type constant, so onCreateViewHolder and the holder constructor switch on
     * these same three values.
     */
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public PresetBroadcastsAdapter.PresetBroadcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutResourceId = 0;

        switch (viewType) {
            case PresetBroadcastItem.TYPE_SECTION:
                layoutResourceId = R.layout.section_header;
                break;

            case PresetBroadcastItem.TYPE_PRESET_BROADCAST:
                layoutResourceId = R.layout.item_preset_broadcast;
                break;

            case PresetBroadcastItem.TYPE_EMPTY_LIST:
                layoutResourceId = R.layout.item_empty_list_center;
                break;
        }

        //inflate the right layout from the layoutResourceId we previously determined
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
        // The view type is passed on so the holder looks up only the views that exist in the
        // chosen layout; the other fields stay null.
        return new PresetBroadcastsAdapter.PresetBroadcastViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(PresetBroadcastsAdapter.PresetBroadcastViewHolder holder, int position) {
        PresetBroadcastItem item = items.get(position);

        // Header rows use only titleText, the only view a section holder looks up, and return
        // before any preset-specific binding.
        if (item.type == PresetBroadcastItem.TYPE_SECTION) {
            holder.titleText.setText(item.title.toUpperCase());
            holder.titleText.setTextSize(20);
            return;
        }

        // Empty-list rows show a fixed message, centered and in the info color.
        if (item.type == PresetBroadcastItem.TYPE_EMPTY_LIST) {
            holder.titleText.setText(R.string.no_preset_messages);
            holder.titleText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            holder.titleText.setTextColor(context.getResources().getColor(R.color.info));
            return;
        }

        String presetTitle = item.presetBroadcast.title;
        // A null or whitespace-only title falls back to the generic preset label.
        if (item.presetBroadcast.title == null || item.presetBroadcast.title.trim().length() <= 0)
            presetTitle = context.getString(R.string.preset_broadcast);
        // Runs of blank lines collapse into one line break, so "a\n\n\nb" previews as "a\nb".
        String messageInfo = item.presetBroadcast.message.replaceAll("\n+", "\n");

        holder.titleText.setText(presetTitle);
        holder.previewText.setText(messageInfo);

        // Listeners are set again on every bind because holders are recycled, and each lambda
        // captures the item for the current position.
        holder.itemLayout.setOnClickListener(v -> {
            listener.selectedPresetBroadcast(item.presetBroadcast);
        });

        holder.editButton.setOnClickListener(v -> {
            listener.editPresetBroadcast(item.presetBroadcast);
        });

        holder.deleteButton.setOnClickListener(v -> {
            listener.deletePresetBroadcast(item.presetBroadcast);
        });

        // close(false) resets a recycled row's swipe state without animating; dragging is locked
        // for units where the user may only send presets, so edit and delete cannot be revealed.
        if (holder.itemView instanceof SwipeRevealLayout) {
            ((SwipeRevealLayout) holder.itemView).close(false);
            ((SwipeRevealLayout) holder.itemView).setLockDrag(user.orgUnitsWithSendOnlyPresetPermissions().contains(item.presetBroadcast.orgUnit));
        }

        // The icon follows a fixed priority: attachment type first, then a voice recording,
        // otherwise no icon; an attachment of any other type also hides it.
        if (item.presetBroadcast.mediaAttachment != null) {
            holder.iconImage.setVisibility(View.VISIBLE);
            if (item.presetBroadcast.mediaAttachment.type == TitanDocumentType.VIDEO) {
                holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.video_small));
            } else if (item.presetBroadcast.mediaAttachment.type == TitanDocumentType.IMAGE) {
                holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.camera_attachment_small));
            } else if (item.presetBroadcast.mediaAttachment.type == TitanDocumentType.DOCUMENT) {
                holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.document_small));
            } else {
                holder.iconImage.setVisibility(View.GONE);
            }
        } else if (item.presetBroadcast.recordingURL != null){
            holder.iconImage.setVisibility(View.VISIBLE);
            holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.microphone_small));
        } else {
            holder.iconImage.setVisibility(View.GONE);
        }
    }

    /**
     * Only the fields for the holder's view type are set; a section or empty-list holder has just
     * titleText.
     */
    static class PresetBroadcastViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView previewText;
        ImageView iconImage;
        ViewGroup itemLayout;
        TextView deleteButton;
        TextView editButton;

        PresetBroadcastViewHolder(View itemView, int viewtype) {
            super(itemView);
            switch (viewtype) {
                case PresetBroadcastItem.TYPE_SECTION:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;

                case PresetBroadcastItem.TYPE_PRESET_BROADCAST:
                    itemLayout = itemView.findViewById(R.id.item_layout);
                    deleteButton = itemView.findViewById(R.id.delete_button);
                    editButton = itemView.findViewById(R.id.edit_button);
                    titleText = itemView.findViewById(R.id.title_text);
                    previewText = itemView.findViewById(R.id.preview_text);
                    iconImage = itemView.findViewById(R.id.icon);
                    break;

                case PresetBroadcastItem.TYPE_EMPTY_LIST:
                    titleText = itemView.findViewById(R.id.empty_text);
                    break;
            }
        }
    }

    /**
     * A row is exactly one of three kinds: a header carrying an org unit name, a preset carrying
     * its message, or an empty-list placeholder carrying neither.
     */
    private class PresetBroadcastItem {
        static final int TYPE_PRESET_BROADCAST = 3;
        static final int TYPE_SECTION = 5;
        static final int TYPE_EMPTY_LIST = 1;

        final int type;
        final String title;
        final TitanPresetBroadcastMessage presetBroadcast;

        PresetBroadcastItem(){
            type = TYPE_EMPTY_LIST;
            title = null;
            presetBroadcast = null;
        }

        PresetBroadcastItem(String orgUnitName){
            type = TYPE_SECTION;
            title = orgUnitName;
            presetBroadcast = null;
        }

        PresetBroadcastItem(TitanPresetBroadcastMessage presetBroadcast){
            type = TYPE_PRESET_BROADCAST;
            title = null;
            this.presetBroadcast = presetBroadcast;
        }
    }

    /**
     * Receives the preset of the row that was tapped, or whose edit or delete button was pressed.
     */
    public interface PresetBroadcastListener {
        void deletePresetBroadcast(TitanPresetBroadcastMessage presetBroadcast);
        void editPresetBroadcast(TitanPresetBroadcastMessage presetBroadcast);
        void selectedPresetBroadcast(TitanPresetBroadcastMessage presetBroadcast);
    }
}
