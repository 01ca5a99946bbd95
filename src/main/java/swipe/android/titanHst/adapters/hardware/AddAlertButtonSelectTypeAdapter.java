/*
 * Builds a picker list with a large heading row followed by one tappable row per supplied device
 * model, and hands the tapped model back through a listener. The constructor turns the model list
 * into the item list once. Each item carries an integer type code: getItemViewType returns it,
 * onCreateViewHolder picks the layout for it, the holder looks up only the views that layout has,
 * and onBindViewHolder fills them. The codes 10 (heading) and 3 (model row) must match across all
 * three switches.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.hardware.TitanDeviceModel;

public class AddAlertButtonSelectTypeAdapter extends RecyclerView.Adapter<AddAlertButtonSelectTypeAdapter.AddAlertButtonSelectTypeViewHolder> {

    public static final String TAG = "AddAlertButtonSelectTypeAdapter";
    /**
     * Built only once, in the constructor; nothing here rebuilds it, so changes made later to the
     * model list do not reach the displayed rows.
     */
    private List<AddAlertButtonSelectTypeItem> items;
    private List<TitanDeviceModel> alertButtonModels;
    private Context context;
    private AddAlertButtonSelectTypeAdapterListener listener;

    public AddAlertButtonSelectTypeAdapter(Context context, List<TitanDeviceModel> alertButtonModels, AddAlertButtonSelectTypeAdapterListener listener){
        this.context = context;
        this.listener = listener;
        this.alertButtonModels = alertButtonModels;

        // buildItems iterates alertButchonModels, so that field must be assigned before this call.
        this.items = buildItems();
    }

    private List<AddAlertButtonSelectTypeItem> buildItems(){

        List<AddAlertButtonSelectTypeItem> items = new ArrayList<>();
        // The heading always sits at position 0, so the model rows start at position 1: two models
        // give an item count of 3.
        items.add(new AddAlertButtonSelectTypeItem("Which type of Alert Button are you setting up?", 10));

        for(TitanDeviceModel model: alertButtonModels){
            items.add(new AddAlertButtonSelectTypeItem(model));
        }
        return items;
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
    public AddAlertButtonSelectTypeViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {

        int viewId = 0;

        // Only codes 3 and 10 are produced by buildItems, so only those two layouts are needed.
        switch (viewType){
            case 3: // device type with chevron
                viewId = R.layout.item_select_device_type_chevron;
                break;

            case 10: // large blue text
                viewId = R.layout.item_text_large_blue;
                break;

        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewId, parent, false);
        return new AddAlertButtonSelectTypeViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final AddAlertButtonSelectTypeViewHolder holder, int position) {

        final AddAlertButtonSelectTypeItem item = items.get(position);

        switch (getItemViewType(position)){
            case 10:
                holder.titleText.setText(item.title);
                break;

            case 3:
                holder.icon.setImageDrawable(item.model.getDrawable(context));
                holder.titleText.setText(item.model.getTitle(context));
                holder.descriptionText.setText(item.model.getModelNumber());

                // The lambda captures this position's item, and each rebind of a recycled holder
                // replaces the listener, so a tap always reports the model currently shown. With a
                // null listener, taps do nothing.
                holder.itemView.setOnClickListener(v -> {
                    if(listener != null){
                        listener.selectedAlertButtonModel(item.model);
                    }
                });

                break;
        }
    }

    /**
     * Either title (heading row) or model (device row) is set and the other is null. The
     * constructor used decides the view type, and the row type fixes which of the two
     * onBindViewHolder reads.
     */
    private class AddAlertButtonSelectTypeItem{
        final String title;
        final int viewType;
        final TitanDeviceModel model;

        AddAlertButtonSelectTypeItem(String title, int type){
            this.title = title;
            this.model = null;
            this.viewType = type;
        }

        AddAlertButtonSelectTypeItem(TitanDeviceModel model){
            this.title = null;
            this.model = model;
            this.viewType = 3;
        }
    }

    /**
     * Only the views that exist in the layout for this view type are looked up. The rest stay null
     * and are never touched when binding that type.
     */
    static class AddAlertButtonSelectTypeViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView descriptionText;
        ImageView icon;

        AddAlertButtonSelectTypeViewHolder(View v, int viewType){
            super(v);

            switch (viewType){
                case 3:
                    titleText = v.findViewById(R.id.title_text);
                    descriptionText = v.findViewById(R.id.description_text);
                    icon = v.findViewById(R.id.icon);
                    break;

                case 10:
                    titleText = v.findViewById(R.id.title_text);
                    break;
                default:
                    break;

            }
        }
    }

    public interface AddAlertButtonSelectTypeAdapterListener{
        void selectedAlertButtonModel(TitanDeviceModel model);
    }
}
