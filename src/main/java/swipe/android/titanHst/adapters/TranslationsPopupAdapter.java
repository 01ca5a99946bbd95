/*
 * Builds the rows of a translation popup and reports the user's choice. The rows are an optional
 * cancel row when TalkBack is on, then either a single show-original row or a translate section
 * listing the languages. The constructor flag has three states: null lists languages only, false
 * adds the This message / All messages radio row and a Language header, and true shows only the
 * show-original row. The radio row writes selectedOption, and a language click passes that
 * language plus the current selectedOption to LanguageSelectionListener. The row at position 0 is
 * focused and announced to accessibility services when it is bound.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanLanguage;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.TranslationHelper;

public class TranslationsPopupAdapter extends RecyclerView.Adapter<TranslationsPopupAdapter.TranslationsPromptViewHolder> {
    private static final int VIEW_TYPE_CANCEL = 1;
    private static final int VIEW_TYPE_LANGUAGE = 3;
    private static final int VIEW_TYPE_SECTION_HEADER = 11;
    private static final int VIEW_TYPE_RADIO_OPTIONS = 12;

    private Context context;
    private TitanLanguage currentLanguage;
    private Boolean showOnlyOriginalMessagePrompt;
    private List<TranslationsPromptItem> items;
    /**
     * Defaults to translating one message. createItems switches it to ORIGINAL for the
     * show-original-only popup, and the radio buttons overwrite it.
     */
    private TranslationHelper.TranslationAction selectedOption = TranslationHelper.TranslationAction.TRANSLATE_SINGLE;
    private LanguageSelectionListener listener;
    public interface LanguageSelectionListener {
        void selectedLanguage(TitanLanguage language, TranslationHelper.TranslationAction translationAction);
        void selectedCancel();
    }
    /**
     * Represents one popup row. A language row with a null language stands for showing the
     * original message and uses that string as its text. Other rows carry only text and a view
     * type.
     */
    private class TranslationsPromptItem {
        final int viewType;
        final TitanLanguage language;
        final String displayText;

        TranslationsPromptItem(String text, int viewType) {
            this.language = null;
            this.viewType = viewType;
            this.displayText = text;
        }

        TranslationsPromptItem(TitanLanguage language) {
            this.language = language;
            this.viewType = VIEW_TYPE_LANGUAGE;
            if (language != null){
                this.displayText = language.toString();
            }
            else {
                this.displayText = getResourceString(R.string.show_original_message);
            }
        }
    }
    /**
     * Leaves the flag null, so the popup lists languages without the radio row. context is
     * assigned before createItems because building items reads string resources.
     */
    public TranslationsPopupAdapter(Context context, TitanLanguage currentLanguage, LanguageSelectionListener listener){
        this.context = context;
        this.currentLanguage = currentLanguage;
        this.listener = listener;
        this.showOnlyOriginalMessagePrompt = null;
        this.items = createItems();
    }
    /**
     * The primitive parameter is boxed into the field, so this constructor always stores true or
     * false and never null.
     */
    public TranslationsPopupAdapter(Context context, TitanLanguage currentLanguage, boolean showOnlyOriginalMessagePrompt, LanguageSelectionListener listener){
        this.context = context;
        this.currentLanguage = currentLanguage;
        this.listener = listener;
        this.showOnlyOriginalMessagePrompt = showOnlyOriginalMessagePrompt;
        this.items = createItems();
    }
    /**
     * Example: flag false, TalkBack off, languages L1, L2, L3 in enum order, current language L2.
     * The header, radio row and Language header fill indices 0 to 2, so itemCount is 3. L1 goes to
     * index 3. L2 becomes a show-original row inserted at index 3, which pushes L1 to 4. L3 is
     * appended. The result is [TRANSLATE, radio, Language, show original, L1, L3]. A
     * currentLanguage that matches no value adds no show-original row.
     */
    private List<TranslationsPromptItem> createItems() {
        List<TranslationsPromptItem> items = new ArrayList<>();

        if(TitanUtils.isAccessibilityTalkBackEnabled()){
            TranslationsPromptItem item = new TranslationsPromptItem(getResourceString(R.string.cancel), VIEW_TYPE_CANCEL);
            items.add(item);
        }

        if(showOnlyOriginalMessagePrompt != null && showOnlyOriginalMessagePrompt) {
            // This row is built with the text constructor, so its language is null and a click
            // reports selectedLanguage(null, ORIGINAL).
            TranslationsPromptItem item = new TranslationsPromptItem(getResourceString(R.string.show_original_message), VIEW_TYPE_LANGUAGE);
            items.add(item);
            selectedOption = TranslationHelper.TranslationAction.ORIGINAL;
        }
        else {
            String sectionText = getResourceString(R.string.translate).toUpperCase();
            TranslationsPromptItem itemHeader = new TranslationsPromptItem(sectionText, VIEW_TYPE_SECTION_HEADER);
            items.add(itemHeader);

            if (showOnlyOriginalMessagePrompt != null) {
                TranslationsPromptItem itemEmptyHeader = new TranslationsPromptItem("", VIEW_TYPE_RADIO_OPTIONS);
                items.add(itemEmptyHeader);
                TranslationsPromptItem itemLanguageHeader = new TranslationsPromptItem(getResourceString(R.string.language), VIEW_TYPE_SECTION_HEADER);
                items.add(itemLanguageHeader);
            }

            // Recorded before the loop so that the current language's replacement row lands at the
            // start of the language block instead of at its enum position.
            int itemCount = items.size();

            for (TitanLanguage language : TitanLanguage.values()) {
                if (currentLanguage == language) {
                    TranslationsPromptItem item = new TranslationsPromptItem(null);
                    items.add(itemCount, item);
                }
                else {
                    TranslationsPromptItem item = new TranslationsPromptItem(language);
                    items.add(item);
                }
            }
        }
        return items;
    }

    public Boolean getShowOnlyOriginalMessagePrompt() {
        return showOnlyOriginalMessagePrompt;
    }

    /**
     * Needs a non-null context. Both constructors store it before building any items.
     */
    private String getResourceString(int resourceId){
        return context.getResources().getString(resourceId);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @NonNull
    @Override
    public TranslationsPopupAdapter.TranslationsPromptViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutRes = 0;

        switch (viewType){
            case VIEW_TYPE_RADIO_OPTIONS:
                layoutRes = R.layout.translation_radio_options;
                break;
            // Cancel and language rows share one layout, and the holder looks up the same button
            // id for both.
            case VIEW_TYPE_CANCEL:
            case VIEW_TYPE_LANGUAGE:
                layoutRes = R.layout.translation_language_selection;
                break;
            case VIEW_TYPE_SECTION_HEADER:
                layoutRes = R.layout.translation_section_header;
        }
        View v = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        return new TranslationsPopupAdapter.TranslationsPromptViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(TranslationsPopupAdapter.TranslationsPromptViewHolder holder, int position) {
        TranslationsPromptItem item = items.get(position);

        switch (item.viewType){
            case VIEW_TYPE_LANGUAGE:
                holder.languageOption.setText(item.displayText);
                // The lambda captures this item's language, which is null for the show-original
                // row. It reads selectedOption only when clicked, so a radio choice made earlier
                // is included.
                holder.languageOption.setOnClickListener(v -> LanguageOptionSelected(item.language));
                break;

            case VIEW_TYPE_SECTION_HEADER:
                holder.sectionText.setText(item.displayText);
                break;

            case VIEW_TYPE_RADIO_OPTIONS:
                // The first option is checked on bind, which matches the TRANSLATE_SINGLE default.
                // Each option's click writes its action into selectedOption.
                holder.choiceOption1.setText(getResourceString(R.string.this_message));
                holder.choiceOption1.setChecked(true);
                holder.choiceOption1.setOnClickListener(v -> SetThisMessageOptionSelectedFlag(TranslationHelper.TranslationAction.TRANSLATE_SINGLE));

                holder.choiceOption2.setText(getResourceString(R.string.all_messages));
                holder.choiceOption2.setOnClickListener(v -> SetThisMessageOptionSelectedFlag(TranslationHelper.TranslationAction.TRANSLATE_ALL));
                break;

            case VIEW_TYPE_CANCEL:
                holder.cancelButton.setText(item.displayText);
                // When the negative-colors accessibility setting is on, the cancel text uses
                // colorPrimary; otherwise it is red.
                if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
                    holder.cancelButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.cancelButton.setTextColor(ContextCompat.getColor(context, R.color.red));
                }
                holder.cancelButton.setOnClickListener(v -> CancelOptionSelected());
                break;
        }

        // The first row takes focus. With TalkBack on it is the cancel row, because createItems
        // adds cancel first.
        if(position == 0){
            holder.itemView.requestFocus();
            Runnable runnable = () -> {
                holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            };
            // Send the focus event 500ms after showing the popup.
            holder.itemView.postDelayed(runnable, 500);
        }
    }
    private void LanguageOptionSelected(TitanLanguage language){
        listener.selectedLanguage(language, selectedOption);
    }
    private void CancelOptionSelected(){
        listener.selectedCancel();
    }

    /**
     * Only records the choice. Nothing is reported until a language row is clicked.
     */
    private void SetThisMessageOptionSelectedFlag(TranslationHelper.TranslationAction translationAction){
        selectedOption = translationAction;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up only the fields for the given view type and leaves the rest null, matching the
     * fields onBindViewHolder reads for that type.
     */
    public class TranslationsPromptViewHolder extends RecyclerView.ViewHolder {
        // Language Item view
        Button languageOption;
        // Header item
        TextView sectionText;
        // Radio options
        RadioButton choiceOption1;
        RadioButton choiceOption2;
        // Cancel Item
        Button cancelButton;
        TranslationsPromptViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType){
                case VIEW_TYPE_LANGUAGE:
                    languageOption = itemView.findViewById(R.id.languageButton);
                    break;
                case VIEW_TYPE_RADIO_OPTIONS:
                    choiceOption1 = itemView.findViewById(R.id.translations_option1);
                    choiceOption2 = itemView.findViewById(R.id.translations_option2);
                    break;
                case VIEW_TYPE_SECTION_HEADER:
                    sectionText = itemView.findViewById(R.id.header_text);
                    break;
                case VIEW_TYPE_CANCEL:
                    cancelButton = itemView.findViewById(R.id.languageButton);
                    break;
            }
        }
    }
}
