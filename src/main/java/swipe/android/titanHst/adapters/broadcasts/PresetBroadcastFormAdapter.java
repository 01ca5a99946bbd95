/*
 * Drives a RecyclerView form for creating or editing a preset broadcast, with title, message,
 * remaining-character count, attachment and, for new presets only, a single-choice site list. Rows
 * are built once from a fixed sequence of view types. Binding reads the adapter's fields
 * `titleInput`, `messageInput`, `attachment`, `media` and `selectedOrgUnit`, and the two text
 * watchers and click handlers write back into those same fields. Every user edit calls
 * `formDataChanged` on the listener so the host can read the current values through the getters at
 * the end of the class.
 */
package swipe.android.titanHst.adapters.broadcasts;

import static swipe.android.titanHst.model.TitanDocumentType.DOCUMENT;
import static swipe.android.titanHst.model.TitanDocumentType.IMAGE;
import static swipe.android.titanHst.model.TitanDocumentType.VIDEO;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanMediaAttachment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.broadcasts.TitanPresetBroadcastMessage;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.MediaUtils;

public class PresetBroadcastFormAdapter extends RecyclerView.Adapter<BroadcastFormViewHolder> implements TextWatcher {

    /**
     * Each constant here maps to one layout in `onCreateViewHolder` and one branch in
     * `onBindViewHolder`, so a new row kind needs all three.
     */
    private static final int SELECTION_VIEW_TYPE = 3;
    private static final int HEADER_ITEM_VIEW_TYPE = 5;
    private static final int EDIT_ITEM_VIEW_TYPE = 6;
    private static final int ATTACHMENT_ITEM_TYPE = 9;
    private static final int TEXT_FIELD_VIEW_TYPE = 10;
    private static final int CHAR_CNT_CNT_VIEW_TYPE = 13;

    private List<PresetBroadcastFormItem> items = new ArrayList<>();
    private Context context;
    private List<TitanOrgUnit> orgUnits;
    private TitanOrgUnit selectedOrgUnit;
    /**
     * Holds the count row's view once it is bound. Until then, count updates only record the text.
     */
    private TextView characterCountTextView = null;
    private int maxCharacterCount;
    /**
     * Last text measured for the count. It lets the count row show the right number when it is
     * rebound after the message row has already been edited.
     */
    private String currentString = "";
    /**
     * A file newly picked in this form. It takes priority over `media` when the attachment row is
     * bound.
     */
    private TitanFileAttachment attachment;
    /**
     * The attachment already stored on a preset being edited. It is cleared when a new file is set
     * or the user removes it.
     */
    private TitanMediaAttachment media;
    private TitanPresetBroadcastMessage editingPreset;
    private String messageInput = "";
    private String titleInput = "";
    private PresetBroadcastFormListener listener;
    /**
     * Watches the title field. Restoring text during binding happens while this watcher is
     * detached, so it only fires for user edits.
     */
    private final TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            titleInput = s.toString();
            listener.formDataChanged();
        }
    };

    public PresetBroadcastFormAdapter(Context context, TitanUser user, TitanPresetBroadcastMessage editingPreset, PresetBroadcastFormListener listener) {
        this.context = context;
        this.listener = listener;
        this.editingPreset = editingPreset;
        orgUnits = user.orgUnitsWithSendBroadcastPermissions();
        // The character limit comes from an app integer resource rather than a constant. The first
        // count row text and every later count use it.
        maxCharacterCount = context.getResources().getInteger(R.integer.max_char_cnt);
        if (editingPreset != null){
            // Must be set before `buildItems`/binding so an edited preset opens showing its
            // existing attachment.
            media = editingPreset.mediaAttachment;
        }
        items = buildItems();
    }

    public interface PresetBroadcastFormListener {
        void formDataChanged();
        void attachmentSelected();
        void attachmentDeleted(TitanFileAttachment attachment);
    }

    /**
     * Order is fixed: header, title field, header, message, count, header, attachment. When
     * editing, there is no site section, so `selectedOrgUnit` stays null. When creating, a "choose
     * site" header and one selection row per permitted org unit follow.
     */
    private List<PresetBroadcastFormItem> buildItems() {
        List<PresetBroadcastFormItem> items = new ArrayList<>();
        items.add(new PresetBroadcastFormItem(getStringResource(R.string.title_required), HEADER_ITEM_VIEW_TYPE));
        items.add(new PresetBroadcastFormItem(getStringResource(R.string.enter_title), TEXT_FIELD_VIEW_TYPE));
        items.add(new PresetBroadcastFormItem(getStringResource(R.string.your_message), HEADER_ITEM_VIEW_TYPE));
        items.add(new PresetBroadcastFormItem(getStringResource(R.string.type_message), EDIT_ITEM_VIEW_TYPE));
        items.add(new PresetBroadcastFormItem(getStringResource(R.string.characters_left) + ": " + maxCharacterCount, CHAR_CNT_CNT_VIEW_TYPE));
        items.add(new PresetBroadcastFormItem(getStringResource(R.string.attachment), HEADER_ITEM_VIEW_TYPE));
        items.add(new PresetBroadcastFormItem(getStringResource(R.string.select_an_attachment), ATTACHMENT_ITEM_TYPE));

        if (editingPreset != null){
            messageInput = editingPreset.message;
            // A missing preset title becomes an empty string so the title field and `getTitle`
            // never carry null.
            titleInput = editingPreset.title == null ? "" : editingPreset.title;
        }else {
            items.add(new PresetBroadcastFormItem(getStringResource(R.string.choose_site), HEADER_ITEM_VIEW_TYPE));
            for (TitanOrgUnit unit : orgUnits) {
                items.add(new PresetBroadcastFormItem(unit));
            }
        }
        return items;
    }

    private String getStringResource(int id) {
        return context.getResources().getString(id);
    }

    /**
     * Replacing the attachment drops any preset media so only one attachment is shown and
     * returned. A full refresh rebinds the attachment row.
     */
    public void setAttachment(TitanFileAttachment attachment){
        this.attachment = attachment;
        this.media = null;
        notifyDataSetChanged();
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
     * One form row. Only site rows carry an org unit; the other rows use `title` as label or hint
     * text.
     */
    private class PresetBroadcastFormItem {

        final int viewType;
        final String title;
        final TitanOrgUnit orgUnit;

        PresetBroadcastFormItem(String title, int viewType) {
            this.title = title;
            this.viewType = viewType;
            this.orgUnit = null;
        }

        PresetBroadcastFormItem(TitanOrgUnit orgUnit) {
            this.viewType = SELECTION_VIEW_TYPE;
            this.title = orgUnit.name;
            this.orgUnit = orgUnit;
        }

    }

    @NonNull
    @Override
    public BroadcastFormViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view;
        int layout = 0;
        switch (viewType) {
            case HEADER_ITEM_VIEW_TYPE:
                layout = R.layout.section_header;
                break;
            case EDIT_ITEM_VIEW_TYPE:
                layout = R.layout.item_edit_text;
                break;
            case SELECTION_VIEW_TYPE:
                layout = R.layout.item_selection;
                break;
            case CHAR_CNT_CNT_VIEW_TYPE:
                layout = R.layout.item_character_count;
                break;
            case ATTACHMENT_ITEM_TYPE:
                layout = R.layout.item_attachment;
                break;
            case TEXT_FIELD_VIEW_TYPE:
                layout = R.layout.item_text_field;
        }
        view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new BroadcastFormViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull BroadcastFormViewHolder holder, int position) {

        PresetBroadcastFormItem item = items.get(position);
        switch (item.viewType) {
            case SELECTION_VIEW_TYPE:
                holder.titleText.setText(item.title);
                // Checked state is derived from `selectedOrgUnit` on every bind, so recycled rows
                // never keep a stale tick.
                holder.selectionCheckbox.setChecked(item.orgUnit.equals(selectedOrgUnit));
                // The row and the checkbox both route to the same handler, so tapping either
                // selects the site.
                holder.itemView.setOnClickListener((v) -> orgUnitClicked(item.orgUnit, holder));
                holder.selectionCheckbox.setOnClickListener((v) -> orgUnitClicked(item.orgUnit, holder));
                break;
            case HEADER_ITEM_VIEW_TYPE:
                holder.titleText.setText(item.title.toUpperCase());
                break;
            case CHAR_CNT_CNT_VIEW_TYPE:
                // Captures the count view for later updates, then replaces the initial full-limit
                // text with the count for the current message.
                characterCountTextView = holder.titleText;
                holder.titleText.setText(item.title);
                calculateMessageCharCnt(currentString);
                break;
            case EDIT_ITEM_VIEW_TYPE:
                holder.messageText.setHint(item.title);
                // Removing first keeps a recycled holder from ending up with this watcher attached
                // twice.
                holder.messageText.removeTextChangedListener(this);
                holder.messageText.addTextChangedListener(this);
                holder.messageText.setScroller(new Scroller(context));
                holder.messageText.setVerticalScrollBarEnabled(true);
                holder.messageText.setMovementMethod(new ScrollingMovementMethod());
                // The watcher is already attached here, so restoring the text also runs
                // `afterTextChanged`. That updates the count and `messageInput` and notifies the
                // listener.
                holder.messageText.setText(messageInput);
                calculateMessageCharCnt(messageInput);

                break;
            case ATTACHMENT_ITEM_TYPE:

                holder.titleText.setText(item.title);
                // A new file wins over preset media. Its remove buttons report the deletion to the
                // listener before clearing it, while removing preset media only clears the field.
                if (attachment != null){
                    holder.removeImageButton.setOnClickListener(view -> {
                        listener.attachmentDeleted(attachment);
                        attachment = null;
                        notifyDataSetChanged();
                    });
                    holder.removeVideoButton.setOnClickListener(view -> {
                        listener.attachmentDeleted(attachment);
                        attachment = null;
                        notifyDataSetChanged();
                    });
                    holder.removeFileButton.setOnClickListener(view -> {
                        listener.attachmentDeleted(attachment);
                        attachment = null;
                        notifyDataSetChanged();
                    });
                    // Tapping the row itself does nothing while an attachment is shown; only the
                    // remove buttons act.
                    holder.itemView.setOnClickListener(null);
                    holder.attachmentTextLayout.setVisibility(View.GONE);
                    holder.attachmentLayout.setVisibility(View.VISIBLE);
                    if (attachment.type == IMAGE || attachment.type == VIDEO){
                        holder.configureForImageAttachment();
                        // Images show the local preview bitmap if one exists, otherwise the full
                        // bitmap. Videos load a thumbnail from the file URI and show a play
                        // button.
                        if (attachment.type == IMAGE){
                            if (attachment.previewImage != null){
                                holder.attachmentImage.setImageBitmap(attachment.previewImage);
                            }else {
                                holder.attachmentImage.setImageBitmap(attachment.image);
                            }
                        }else{
                            downloadThumbnail(attachment, holder);
                            holder.playButton.setVisibility(View.VISIBLE);
                        }
                    }else if (attachment.type == DOCUMENT){
                        holder.configureForDocumentAttachment();
                        // The document name falls back to a name extracted from the URI, with the
                        // pdf string passed as the default.
                        String fileName = StringUtils.isEmpty(attachment.title) ? MediaUtils.extractFileName(context, attachment.uri, context.getString(R.string.pdf)) : attachment.title;
                        holder.videoView.setVideoURI(null);
                        holder.attachmentImage.setImageBitmap(null);
                        holder.attachmentTextLayout.setVisibility(View.GONE);
                        holder.attachmentLayout.setVisibility(View.GONE);
                        holder.fileLayout.setVisibility(View.VISIBLE);
                        holder.fileName.setText(fileName);
                        holder.fileSize.setText(context.getString(R.string.document));
                    }else{
                        holder.configureForEmptyAttachment((view) -> listener.attachmentSelected());
                    }
                }else if (media != null){
                    holder.removeImageButton.setOnClickListener(view -> {
                        media = null;
                        notifyDataSetChanged();
                    });
                    holder.removeVideoButton.setOnClickListener(view -> {
                        media = null;
                        notifyDataSetChanged();
                    });
                    holder.removeFileButton.setOnClickListener(view -> {
                        media = null;
                        notifyDataSetChanged();
                    });
                    holder.itemView.setOnClickListener(null);
                    holder.attachmentTextLayout.setVisibility(View.GONE);
                    holder.attachmentLayout.setVisibility(View.VISIBLE);
                    if (media.type == IMAGE || media.type == VIDEO){
                        holder.configureForImageAttachment();
                        downloadThumbnail(media, holder);
                        if (media.type == VIDEO){
                            holder.playButton.setVisibility(View.VISIBLE);
                        }
                    }else if (media.type == DOCUMENT){
                        holder.configureForDocumentAttachment();
                        String fileName = StringUtils.isEmpty(media.name) ? context.getString(R.string.pdf) : media.name;
                        holder.videoView.setVideoURI(null);
                        holder.attachmentImage.setImageBitmap(null);
                        holder.attachmentTextLayout.setVisibility(View.GONE);
                        holder.attachmentLayout.setVisibility(View.GONE);
                        holder.fileLayout.setVisibility(View.VISIBLE);
                        holder.fileName.setText(fileName);
                        holder.fileSize.setText(context.getString(R.string.document));
                    }else{
                        holder.configureForEmptyAttachment((view) -> listener.attachmentSelected());
                    }
                }else{
                    holder.configureForEmptyAttachment((view) -> listener.attachmentSelected());
                }
                break;
            case TEXT_FIELD_VIEW_TYPE:
                holder.titleText.setHint(item.title);
                holder.titleText.setMaxLines(1);
                holder.titleText.setInputType(InputType.TYPE_CLASS_TEXT);
                holder.titleText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(200);
                holder.titleText.setFilters(filters);
                // Detaching before `setText` stops the restored title from counting as a user
                // edit. It is re-attached afterwards. The 200-character filter caps what can be
                // typed or restored.
                holder.titleText.removeTextChangedListener(titleWatcher);
                if (titleInput != null) {
                    holder.titleText.setText(titleInput);
                }
                holder.titleText.addTextChangedListener(titleWatcher);
                break;
        }
    }

    private void downloadThumbnail(TitanMediaAttachment media, BroadcastFormViewHolder holder) {
        // Prefers the server preview URL and falls back to the media URL when there is no preview.
        String urlString = media.previewUrl == null ? media.url : media.previewUrl;
        RequestOptions requestOptions = new RequestOptions().fitCenter();
        // The callback given to GlideUtil hides the image view when it is invoked.
        GlideUtil.With(context, holder.attachmentImage, urlString, requestOptions, () -> {
            holder.attachmentImage.setVisibility(View.GONE);
        }, null);
    }

    private void downloadThumbnail(TitanFileAttachment media, BroadcastFormViewHolder holder) {
        String urlString = media.uri.toString();
        RequestOptions requestOptions = new RequestOptions().fitCenter();
        GlideUtil.With(context, holder.attachmentImage, urlString, requestOptions, () -> {
            holder.attachmentImage.setVisibility(View.GONE);
        }, null);
    }

    /**
     * Keeps a single selection. Rows of the previous site are rebound to untick. Those deferred
     * rebinds run after `selectedOrgUnit` is updated, so reclicking the same site leaves it
     * ticked. The clicked checkbox is ticked directly rather than through a rebind.
     */
    private void orgUnitClicked(TitanOrgUnit orgUnit, BroadcastFormViewHolder viewHolder) {
        if (this.selectedOrgUnit != null) {
            for (int i = 0; i < items.size(); i++) {
                PresetBroadcastFormItem item = items.get(i);
                if (item.orgUnit != null && item.orgUnit.equals(selectedOrgUnit)) {
                    notifyItemChanged(i);
                }
            }
        }
        selectedOrgUnit = orgUnit;
        listener.formDataChanged();
        viewHolder.selectionCheckbox.setChecked(true);
    }

    /**
     * Remaining equals the limit minus the text length. For example, with a limit of 300, a
     * 120-character message shows 180. The text is also stored in `currentString` so a later
     * count-row bind can redo this.
     */
    private void calculateMessageCharCnt(String s) {
        int messageLength = s.length();
        currentString = s;
        String charCntText = getStringResource(R.string.characters_left) + ": " + ((maxCharacterCount - messageLength));
        if (characterCountTextView != null) {
            characterCountTextView.setText(charCntText);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // Three line breaks in a row at the end: drop one of them
        if (s.length() > 2){
            String string = s.toString();
            Character char1 = string.charAt(string.length() - 3);
            Character char2 = string.charAt(string.length() - 2);
            Character char3 = string.charAt(string.length() - 1);
            if (char3 == '\n' && char2 == '\n' && char1 == '\n'){
                // Deleting the range [length-2, length-1) removes one newline. For example,
                // "ab\n\n\n" becomes "ab\n\n". Editing the Editable runs this watcher again, and
                // that nested pass sees only two trailing newlines.
                s.delete(s.length() - 2, s.length() - 1);
            }
        }
        calculateMessageCharCnt(s.toString());
        // The stored message is taken after the trim so the getter matches what the field shows.
        messageInput = s.toString();
        listener.formDataChanged();
    }


    public String getTitle() {
        return titleInput;
    }

    public String getMessageInput() {
        return messageInput;
    }

    /**
     * Returns the preset's existing media, or null if it was removed or replaced by
     * `setAttachment`.
     */
    public TitanMediaAttachment getOriginalMedia() {
        return media;
    }

    /**
     * Always null when editing a preset, since no site rows are built in that case.
     */
    public TitanOrgUnit getSelectedOrgUnit() {
        return selectedOrgUnit;
    }

    public TitanFileAttachment getSelectedAttachment(){return attachment;}
}
