/*
 * Drives an offline-access settings list: a switch that turns saving files for offline use on or
 * off, a cache size slider shown only while saving is on, and an information row. The adapter owns
 * the state in saveFilesForOfflineAccessSetting and selectedCacheSize, where a null size means
 * saving is off. Toggling the switch resets the size, rebuilds the rows and notifies the listener.
 * Moving the slider updates the size and its label in place and notifies the listener too. The
 * host reads the result through getSelectedCacheSize and getSaveFilesForOfflineAccessSetting after
 * selectedCacheSizeChanged.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanLanguage;

public class OfflineAccessAdapter extends RecyclerView.Adapter<OfflineAccessAdapter.OfflineAccessSettingViewHolder> {

    /**
     * View-type ids; each selects a layout and the views the holder looks up.
     */
    private static final int item_spacer = 1;
    private static final int item_file_cache_slider = 3;
    private static final int item_switch = 4;
    private static final int item_information = 14;

    private List<OfflineAccessSettingItem> items;
    private Context context;
    private OfflineAccessSettingListener listener;
    /**
     * Smallest size in MB: the slider's floor and the size chosen when saving is switched on.
     */
    public final static Integer MIN_CACHE_SIZE = 10;
    /**
     * Cache size in MB, null while offline saving is off.
     */
    private Integer selectedCacheSize = null;
    private boolean saveFilesForOfflineAccessSetting;


    public OfflineAccessAdapter(Context context, Integer selectedCacheSize, OfflineAccessSettingListener listener) {
        super();
        this.context = context;
        this.listener = listener;
        // Saving is on exactly when a size is given: 50 starts on at 50 MB, and null starts off.
        this.saveFilesForOfflineAccessSetting = selectedCacheSize != null;
        this.selectedCacheSize = selectedCacheSize;
        this.items = buildItems();
    }

    /**
     * Called after any change to the switch or slider, so the host can read the new values from
     * the getters.
     */
    public interface OfflineAccessSettingListener {
        void selectedCacheSizeChanged();
    }

    private class OfflineAccessSettingItem {
        final String title;
        final TitanLanguage language;
        final int viewType;

        OfflineAccessSettingItem(String title, int type) {
            this.title = title;
            this.language = null;
            this.viewType = type;
        }
    }

    /**
     * Rows in order: spacer, switch, then a spacer and the slider only while saving is on, then a
     * spacer and the information row. That is 6 rows when on and 4 when off.
     */
    private List<OfflineAccessSettingItem> buildItems() {
        final List<OfflineAccessSettingItem> items = new ArrayList<>();

        items.add(new OfflineAccessSettingItem("", item_spacer));
        items.add(new OfflineAccessSettingItem(getStringResource(R.string.save_files_for_offline_access), item_switch));
        if (saveFilesForOfflineAccessSetting) {
            items.add(new OfflineAccessSettingItem("", item_spacer));
            // The slider row title is the size with an MB suffix, e.g. 10 gives "10 MB".
            items.add(new OfflineAccessSettingItem(selectedCacheSize + " MB", item_file_cache_slider));
        }
        items.add(new OfflineAccessSettingItem("", item_spacer));
        items.add(new OfflineAccessSettingItem(getStringResource(R.string.file_cache_setting_information), item_information));

        return items;
    }

    private String getStringResource(int resId) {
        return context.getResources().getString(resId);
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
    public OfflineAccessSettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType) {
            case item_spacer:
                layout = R.layout.item_spacer;
                break;
            case item_switch:
                layout = R.layout.item_switch;
                break;
            case item_file_cache_slider:
                layout = R.layout.item_file_cache_slider;
                break;
            case item_information:
                layout = R.layout.item_information;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new OfflineAccessSettingViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(OfflineAccessSettingViewHolder holder, int position) {
        final OfflineAccessSettingItem item = items.get(position);
        holder.itemView.setFocusable(true);
        switch (item.viewType) {
            case item_spacer: {
                holder.itemView.setFocusable(false);
                break;
            }
            case item_switch: {
                // The switch reflects the adapter state, and a user toggle goes through
                // saveFilesForOfflineAccessSettingChanged.
                holder.settingSwitch.setChecked(saveFilesForOfflineAccessSetting);
                holder.titleView.setText(item.title);
                holder.settingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> saveFilesForOfflineAccessSettingChanged(isChecked));
                break;
            }
            case item_information: {
                holder.titleView.setText(item.title);
                break;
            }
            case item_file_cache_slider: {
                holder.titleView.setText(item.title);
                // Old listeners are cleared so setting the value below does not run them and
                // rebinding does not add a second listener.
                holder.slider.clearOnChangeListeners();
                // Sizes at or below MIN_CACHE_SIZE, or null, place the slider at MIN_CACHE_SIZE.
                if (selectedCacheSize != null && selectedCacheSize > MIN_CACHE_SIZE) {
                    holder.slider.setValue(selectedCacheSize);
                } else {
                    holder.slider.setValue(MIN_CACHE_SIZE);
                }
                holder.slider.addOnChangeListener((slider, value, fromUser) -> {
                    // The float value is rounded, e.g. 37.6 becomes 38. The label is updated
                    // directly, without rebinding the row.
                    selectedCacheSize = Math.round(value);
                    String sizeText = selectedCacheSize + " MB";
                    holder.titleView.setText(sizeText);
                    listener.selectedCacheSizeChanged();
                });
                break;
            }
        }
    }

    static class OfflineAccessSettingViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        SwitchCompat settingSwitch;
        Slider slider;

        /**
         * Only the views of the given type are looked up; spacer holders keep all fields null.
         */
        OfflineAccessSettingViewHolder(View v, int type) {
            super(v);
            switch (type) {
                case item_switch: {
                    titleView = v.findViewById(R.id.title_text);
                    settingSwitch = v.findViewById(R.id.switch_item);
                    break;
                }
                case item_information:{
                    titleView = v.findViewById(R.id.title_text);
                    break;
                }
                case item_file_cache_slider: {
                    slider = v.findViewById(R.id.slider);
                    titleView = v.findViewById(R.id.title_text);
                    break;
                }
            }

            // The title text color is set once here for every row type that has a title.
            if (titleView != null) {
                titleView.setTextColor(v.getContext().getResources().getColor(R.color.colorText));
            }
        }
    }

    /**
     * Turning saving on sets the size to MIN_CACHE_SIZE, and turning it off sets it to null. The
     * rebuild adds or removes the spacer and slider rows, and then the listener is told.
     */
    private void saveFilesForOfflineAccessSettingChanged(boolean newValue) {
        saveFilesForOfflineAccessSetting = newValue;
        selectedCacheSize = saveFilesForOfflineAccessSetting ? OfflineAccessAdapter.MIN_CACHE_SIZE : null;
        items = buildItems();
        notifyDataSetChanged();
        listener.selectedCacheSizeChanged();
    }

    /**
     * Null while offline saving is off.
     */
    public Integer getSelectedCacheSize() {
        return selectedCacheSize;
    }

    public boolean getSaveFilesForOfflineAccessSetting() {
        return saveFilesForOfflineAccessSetting;
    }

}
