/*
 * Shows a switch for translating content and, while it is on, one checkbox row per TitanLanguage
 * value, followed by spacer and information rows. Its starting state comes from the user: a
 * non-null language turns the switch on and becomes the selection; otherwise the switch is off and
 * EN is preselected. Toggling the switch rebuilds the rows and reports the language block as
 * inserted or removed at position 2. Choosing a language refreshes the row that was checked
 * before. Both changes call the listener, and the caller reads the result through
 * getTranslateContentSetting and getSelectedLanguage.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.model.user.TitanUser;

public class LanguageSettingsAdapter extends RecyclerView.Adapter<LanguageSettingsAdapter.LanguageSettingsViewHolder> {

    private List<LanguageSettingsItem> items;
    private Context context;
    private LanguageSettingsListener listener;
    /**
     * Decides whether buildItems adds the language rows.
     */
    private boolean translateContentSetting;
    private TitanLanguage selectedLanguage;

    public LanguageSettingsAdapter(Context context, TitanUser user, LanguageSettingsListener listener){
        this.context = context;
        this.listener = listener;

        // user must be non-null.
        this.selectedLanguage = user.getLanguage();
        this.translateContentSetting = user.getLanguage() != null;
        if (this.selectedLanguage == null) {
            this.selectedLanguage = TitanLanguage.EN;
        }

        this.items = buildItems();
    }

    /**
     * Off gives [spacer, switch, spacer, info, info], 5 rows; on with N languages inserts a spacer
     * and N language rows at index 2, so with N = 3 there are 9 rows.
     */
    private List<LanguageSettingsItem> buildItems(){
        List<LanguageSettingsItem> result = new ArrayList<>();

        result.add(new LanguageSettingsItem("", LanguageSettingsItem.SPACER_15_ID));
        result.add(new LanguageSettingsItem(getStringResource(R.string.translate_content), LanguageSettingsItem.SWITCH_ID));

        if(this.translateContentSetting){
            result.add(new LanguageSettingsItem("", LanguageSettingsItem.SPACER_15_ID));
            for (TitanLanguage language : TitanLanguage.values()){
                result.add(new LanguageSettingsItem(language));
            }
        }

        result.add(new LanguageSettingsItem("", LanguageSettingsItem.SPACER_15_ID));

        result.add(new LanguageSettingsItem(getStringResource(R.string.this_setting_will_translate_all_content), LanguageSettingsItem.INFORMATION_ID));
        result.add(new LanguageSettingsItem(getStringResource(R.string.static_content_and_your_phones_settings_not_affected), LanguageSettingsItem.INFORMATION_ID));

        return result;
    }

    /**
     * Unlike the other adapter, this has no null-context guard, so context must be non-null.
     */
    private String getStringResource(int resId){
        return this.context.getResources().getString(resId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @NonNull
    @Override
    public LanguageSettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = 0;
        switch (viewType){
            case LanguageSettingsItem.SELECTION_ID:
                layout = R.layout.item_selection;
                break;
            case LanguageSettingsItem.SWITCH_ID:
                layout = R.layout.item_switch;
                break;
            case LanguageSettingsItem.SPACER_15_ID:
                layout = R.layout.item_spacer;
                break;
            case LanguageSettingsItem.INFORMATION_ID:
                layout = R.layout.item_information;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new LanguageSettingsViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageSettingsViewHolder holder, int position) {
        LanguageSettingsItem item = items.get(position);
        holder.itemView.setFocusable(true);

        switch (item.viewType){
            case LanguageSettingsItem.SELECTION_ID:
                holder.titleView.setText(item.title);
                // The title comes from language.toString(), so only the row for the selected
                // language matches.
                holder.checkbox.setChecked(item.title.equals(this.selectedLanguage.toString()));
                // Both the checkbox and the whole row select the language.
                holder.checkbox.setOnClickListener(v -> languageSelected(holder, item.language));
                holder.itemView.setOnClickListener(v -> languageSelected(holder, item.language));
                break;
            case LanguageSettingsItem.SWITCH_ID:
                holder.settingSwitch.setChecked(translateContentSetting);
                holder.titleView.setText(item.title);
                // A new listener is attached on each bind; there is only one switch row.
                holder.settingSwitch.setOnCheckedChangeListener((button, checked) -> translateContentSettingChanged(checked));
                break;
            case LanguageSettingsItem.SPACER_15_ID:
                // Spacers are made unfocusable, overriding the line above.
                holder.itemView.setFocusable(false);
                break;
            case LanguageSettingsItem.INFORMATION_ID:
                holder.titleView.setText(item.title);
                break;
        }
    }

    /**
     * Only the previous language's row is notified so that it rebinds unchecked; the tapped box is
     * checked directly. Rows that are not languages have a null language and never match, because
     * selectedLanguage is never null.
     */
    private void languageSelected(LanguageSettingsViewHolder holder, TitanLanguage language){
        TitanLanguage previousLanguage = this.selectedLanguage;

        this.selectedLanguage = language;

        for(int i = 0; i < this.items.size(); i++){
            if(this.items.get(i).language == previousLanguage){
                notifyItemChanged(i);
            }
        }
        holder.checkbox.setChecked(true);
        listener.languageSettingsChanged();
    }

    private void translateContentSettingChanged(boolean newSetting){
        this.translateContentSetting = newSetting;
        // Captured before the rebuild so the size difference gives the number of rows added or
        // removed.
        int prevSize = items.size();

        items = buildItems();

        // Turned on
        if(this.translateContentSetting){
            // With 3 languages this is 9 − 5 = 4 rows inserted at index 2, right after the switch.
            notifyItemRangeInserted(2, items.size() - prevSize);
        }
        // Turned off
        else{
            // Same block of one spacer plus the language rows, removed from index 2.
            notifyItemRangeRemoved(2, prevSize - items.size());
        }
        this.listener.languageSettingsChanged();
    }

    public boolean getTranslateContentSetting(){
        return this.translateContentSetting;
    }

    public TitanLanguage getSelectedLanguage(){
        return this.selectedLanguage;
    }

    /**
     * Any view type with a title view gets colorText; spacers have no views looked up.
     */
    static class LanguageSettingsViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        SwitchCompat settingSwitch;
        CheckBox checkbox;

        LanguageSettingsViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);

            switch (viewType){
                case LanguageSettingsItem.SELECTION_ID:
                    checkbox = itemView.findViewById(R.id.checkbox);
                    titleView = itemView.findViewById(R.id.title_text);
                    break;
                case LanguageSettingsItem.SWITCH_ID:
                    titleView = itemView.findViewById(R.id.title_text);
                    settingSwitch = itemView.findViewById(R.id.switch_item);
                    break;
                case LanguageSettingsItem.INFORMATION_ID:
                    titleView = itemView.findViewById(R.id.title_text);
                    break;
            }

            if(titleView != null){
                this.titleView.setTextColor(
                        itemView.getContext().getResources().getColor(
                                R.color.colorText));
            }
        }
    }

    private class LanguageSettingsItem {

        final String title;
        final TitanLanguage language;
        final int viewType;

        static final int SELECTION_ID = 3;
        static final int SWITCH_ID = 4;
        static final int SPACER_15_ID = 1;
        static final int INFORMATION_ID = 14;

        LanguageSettingsItem(String title, int viewType){
            this.title = title;
            this.language = null;
            this.viewType = viewType;
        }

        /**
         * onBindViewHolder compares this title against selectedLanguage.toString() to decide the
         * checked state.
         */
        LanguageSettingsItem(TitanLanguage language){
            this.language = language;
            this.title = language.toString();
            this.viewType = SELECTION_ID;
        }
    }

    public interface LanguageSettingsListener {

        void languageSettingsChanged();
    }
}
