/*
 * Drives an Android RecyclerView form for editing one asset's name, description, site, category
 * and photo. buildItems fixes the row order, and that order sets the row positions used by later
 * refresh calls. Bound rows write user input back into a TitanUpdatedAssetTag copy or into the
 * adapter's site and attachment fields. Text edits, site, category and photo changes all run
 * checkIfSaveShouldBeEnabled, which compares the working values with the original asset and
 * reports whether Save should be enabled. Row clicks are passed to the listener, and the host
 * sends results back through setOrgUnit, setCategory and setAttachment.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.hardware.TitanAssetTag;
import swipe.android.titanHst.model.hardware.TitanDeviceCategory;
import swipe.android.titanHst.model.hardware.TitanDeviceMedia;
import swipe.android.titanHst.model.hardware.TitanUpdatedAssetTag;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.MediaUtils;

/**
 * The adapter is itself the TextWatcher for both text rows, so afterTextChanged must work out
 * which field changed by comparing Editable instances.
 */
public class EditAssetDetailsAdapter extends RecyclerView.Adapter<EditAssetDetailsAdapter.EditDeviceDetailsViewHolder> implements TextWatcher {

    private static final String TAG = "EditAssetDetailsAdapter";

    /**
     * originalAttachment is the photo the asset already had, and addedAttachment is one picked in
     * this session. The photo row shows the added one first, and removing the photo clears both.
     */
    private TitanFileAttachment originalAttachment = null;
    private TitanFileAttachment addedAttachment = null;
    private Context context;

    private TitanAssetTag asset;
    private String orgUnitId;
    private String orgUnitName;
    /**
     * updatedAsset is the editable copy that collects name, description and category, while asset
     * stays unchanged as the baseline for change detection.
     */
    private TitanUpdatedAssetTag updatedAsset;

    private List<EditDeviceDetailsItem> items;
    private EditAssetDetailsAdapterListener listener;

    /**
     * These hold the EditText from the most recent bind of each text row, and afterTextChanged
     * matches against them. Only nameInput and notesInput are ever assigned.
     */
    EditText nameInput;
    EditText notesInput;
    EditText roomInput;
    EditText floorInput;

    /**
     * The asset may be null, which leaves updatedAsset, the site fields and originalAttachment
     * unset. Later binds and the save check read updatedAsset and asset directly.
     */
    public EditAssetDetailsAdapter(Context context, TitanAssetTag asset, EditAssetDetailsAdapterListener listener) {
        this.context = context;
        this.asset = asset;
        this.listener = listener;

        if(asset != null) {
            updatedAsset = new TitanUpdatedAssetTag(asset);
            orgUnitId = asset.getOrgUnitId();
            orgUnitName = asset.getOrgUnitName();

            TitanDeviceMedia media = asset.getMedia();

            // The existing media is wrapped as an image attachment built from its preview URL, so
            // the photo row loads it through the URL branch of setThumbnailImage.
            if (media != null)
                originalAttachment = new TitanFileAttachment(media.previewUrl, TitanDocumentType.IMAGE);
        }

        items = buildItems();
    }

    /**
     * Row positions are fixed by insertion order: 0 name header, 1 name, 2 description header, 3
     * description, 4 site header, 5 site, 6 category header, 7 category, 8 photo header, 9 photo.
     * setOrgUnit, setCategory and the photo refreshes depend on these indices.
     */
    private List<EditDeviceDetailsItem> buildItems() {
        List<EditDeviceDetailsItem> mitems = new ArrayList<>();

        String name = "";

        if(asset != null) {
            name = asset.getName();
        }

        mitems.add(new EditDeviceDetailsItem(getString(R.string.name), EditDeviceDetailsViewHolder.SECTION_HEADER));
        // Uses the four-argument constructor: an empty label, the current name as title, and a
        // hint. Binding reads the live name from asset rather than from this title.
        mitems.add(new EditDeviceDetailsItem("", name, "Enter Name", EditDeviceDetailsViewHolder.LABELED_EDIT_TEXT));

        mitems.add(new EditDeviceDetailsItem(getString(R.string.description), EditDeviceDetailsViewHolder.SECTION_HEADER));
        // Uses the three-argument constructor, so the empty string is the title and "No
        // Description" becomes the hint shown when the field is empty.
        mitems.add(new EditDeviceDetailsItem("", "No Description", EditDeviceDetailsViewHolder.EDIT_TEXT));

        mitems.add(new EditDeviceDetailsItem(getString(R.string.site), EditDeviceDetailsViewHolder.SECTION_HEADER));
        mitems.add(new EditDeviceDetailsItem("No Site", EditDeviceDetailsViewHolder.STANDARD_TEXT_CHEVRON));

        mitems.add(new EditDeviceDetailsItem("Category", EditDeviceDetailsViewHolder.SECTION_HEADER));
        mitems.add(new EditDeviceDetailsItem("No Category", EditDeviceDetailsViewHolder.SIMPLE_CHEVRON));

        mitems.add(new EditDeviceDetailsItem(getString(R.string.photo), EditDeviceDetailsViewHolder.SECTION_HEADER));
        mitems.add(new EditDeviceDetailsItem("Add Photo...", EditDeviceDetailsViewHolder.ADD_TITLED_ATTACHMENT));

        return mitems;
    }

    private String getString(int id) {
        return context.getResources().getString(id);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }



    @Override
    public int getItemViewType(int position) {
        // The row's own view type goes to RecyclerView, so holders are recycled only between rows
        // of the same kind.
        return  items.get(position).viewType;
    }

    @NonNull
    @Override
    public EditDeviceDetailsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        int layoutId = 0;

        // Both chevron types inflate the same layout. They differ only in how onBindViewHolder
        // fills and wires them.
        switch(viewType) {
            case EditDeviceDetailsViewHolder.ADD_TITLED_ATTACHMENT:
                layoutId = R.layout.item_image_attachment;
                break;
            case EditDeviceDetailsViewHolder.STANDARD_TEXT_CHEVRON:
                layoutId = R.layout.item_simple_chevron;
                break;
            case EditDeviceDetailsViewHolder.EDIT_TEXT:
                layoutId = R.layout.item_edit_text;
                break;
            case EditDeviceDetailsViewHolder.SECTION_HEADER:
                layoutId = R.layout.section_header;
                break;
            case EditDeviceDetailsViewHolder.SIMPLE_CHEVRON:
                layoutId = R.layout.item_simple_chevron;
                break;
            case EditDeviceDetailsViewHolder.LABELED_EDIT_TEXT:
                layoutId = R.layout.item_labeled_edit_text;
                break;
        }

        // Passing false for attachToRoot lets RecyclerView attach the view itself while still
        // using the parent's layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        return new EditDeviceDetailsViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull EditDeviceDetailsViewHolder holder, int position) {
        EditDeviceDetailsItem item = items.get(position);
        holder.itemView.setFocusable(true);

        switch (item.viewType) {
            case EditDeviceDetailsViewHolder.SECTION_HEADER:
                // Headers take their text from the title and show it upper-cased, for example
                // "Site" becomes "SITE".
                holder.header_text.setText(item.title.toUpperCase());
                break;
            case EditDeviceDetailsViewHolder.STANDARD_TEXT_CHEVRON:
                // The placeholder title shows only while no site name is set. After setOrgUnit
                // stores a name, that name replaces it.
                if(StringUtils.isBlank(orgUnitName)) {
                    holder.titleText.setText(item.title);
                } else {
                    holder.titleText.setText(orgUnitName);
                }

                holder.itemView.setOnClickListener(v -> {
                    listener.assignSiteSelected();
                });

                break;
            case EditDeviceDetailsViewHolder.SIMPLE_CHEVRON:
                // The category comes from updatedAsset, so a category chosen through setCategory
                // shows here after the row at position 7 is refreshed.
                TitanDeviceCategory category = updatedAsset.getCategory();

                if(category == null) {
                    holder.titleText.setText(item.title);
                } else {
                    holder.titleText.setText(category.getName());
                }

                holder.itemView.setOnClickListener(v -> {
                    listener.assignCategorySelected();
                });

                break;
            case EditDeviceDetailsViewHolder.EDIT_TEXT:
                // The description is set before the watcher is attached, so restoring it on bind
                // does not fire afterTextChanged.
                holder.edit_text.setText(updatedAsset.getDescription());
                holder.edit_text.setHint(item.hint);
                // Removing the watcher before adding it keeps a recycled holder from registering
                // this adapter twice. Otherwise each keystroke would run the save check more than
                // once.
                holder.edit_text.removeTextChangedListener(this);
                holder.edit_text.addTextChangedListener(this);
                holder.edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
                holder.edit_text.setMaxLines(1);

                // Remembering this view lets afterTextChanged recognise description edits by
                // comparing Editable instances.
                notesInput = holder.edit_text;

                break;
            case EditDeviceDetailsViewHolder.LABELED_EDIT_TEXT:
                holder.titleText.setText(item.label);
                holder.edit_text.setHint(item.hint);
                holder.edit_text.removeTextChangedListener(this);
                holder.edit_text.addTextChangedListener(this);
                holder.edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
                holder.edit_text.setMaxLines(1);
                // Here the watcher is already attached, so setting the name fires afterTextChanged
                // and runs the save check during binding.
                holder.edit_text.setText(asset.getName());

                nameInput = holder.edit_text;

                break;
            case EditDeviceDetailsViewHolder.ADD_TITLED_ATTACHMENT:
            // A newly picked photo takes precedence over the original. If both are null, the empty
            // add-photo state is shown.
            TitanFileAttachment attachment = addedAttachment == null ?
                    originalAttachment : addedAttachment;


            if(attachment != null) {

                holder.addAttachmentLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // The remove button stays hidden and the spinner stays visible until
                // setThumbnailImage shows the image.
                holder.removeImageButton.setVisibility(View.GONE);

                // The lambda keeps the attachment that was current at bind time, so the listener
                // is told which one was deleted.
                holder.removeImageButton.setOnClickListener(v -> {

                    if(this.listener != null)
                        this.listener.deletedAttachment(attachment);

                    originalAttachment = null;
                    addedAttachment = null;

                    // ADD_TITLED_ATTACHMENT is 9, which equals the photo row's position, so this
                    // refreshes the photo row. A rebind with both attachments null switches it to
                    // the add-photo layout.
                    notifyItemChanged(EditDeviceDetailsViewHolder.ADD_TITLED_ATTACHMENT);
                    checkIfSaveShouldBeEnabled();
                });

                setThumbnailImage(attachment, holder);

            } else {
                holder.addAttachmentLayout.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.titleText.setText(item.title);
                // In the empty state, tapping anywhere on the row asks the host to pick a photo.
                // The host later returns the result through setAttachment.
                holder.itemView.setOnClickListener(v -> listener.addPhotoSelected());
                holder.itemView.setFocusable(true);
                holder.itemView.setClickable(true);
            }
            break;
        }
    }

    /**
     * Picks an image source in order: a non-empty URL loaded through Glide, then a ready preview
     * bitmap, then a thumbnail generated from the full image.
     */
    private void setThumbnailImage(TitanFileAttachment attachment, @NonNull EditDeviceDetailsViewHolder holder) {
        if (StringUtils.isNotEmpty(attachment.url)) {
            RequestOptions optionsSmall = new RequestOptions()
                    .fitCenter();

            // The first callback only hides the spinner. The second also reveals the image and the
            // remove button, so those appear only when that callback runs.
            GlideUtil.With(context, holder.attachmentImage, attachment.url,
                    optionsSmall, () -> holder.progressBar.setVisibility(View.GONE), () -> {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.attachmentImage.setVisibility(View.VISIBLE);
                        holder.removeImageButton.setVisibility(View.VISIBLE);
                    });
            holder.attachmentImage.setContentDescription(context.getResources().getString(R.string.image));
        } else if (attachment.previewImage != null) {
            holder.attachmentImage.setImageBitmap(attachment.previewImage);
            holder.removeImageButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        } else {
            // If thumbnail generation throws an IOException, the full-size image is shown instead,
            // so the row still shows a picture.
            try {
                Bitmap thumbnailImage = MediaUtils.generateThumbnail(attachment.image);
                holder.attachmentImage.setImageBitmap(thumbnailImage);
            } catch (IOException e) {
                holder.attachmentImage.setImageBitmap(attachment.image);
                e.printStackTrace();
            }
            holder.removeImageButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * A null org unit leaves the current site unchanged, but the row is still refreshed and Save
     * re-evaluated.
     */
    public void setOrgUnit(TitanOrgUnit orgUnit) {
        if(orgUnit != null) {
            orgUnitId = orgUnit.id;
            orgUnitName = orgUnit.name;
        }

        // position of the site row
        notifyItemChanged(5);
        // This runs after the new site is stored, so orgUnitHasChanged sees the updated id and
        // name.
        checkIfSaveShouldBeEnabled();
    }

    /**
     * The category is stored and checked only when an editable copy exists, while the row refresh
     * at position 7 always happens.
     */
    public void setCategory(TitanDeviceCategory category) {
        if(updatedAsset != null) {
            updatedAsset.setCategory(category);
            checkIfSaveShouldBeEnabled();
        }
        // position of the category row
        notifyItemChanged(7);
    }

    public String getOrgUnitId() {
        return orgUnitId;
    }

    public String getOrgUnitName() {
        return orgUnitName;
    }

    /**
     * These getters read from the working copy, so they return the values the user has edited, not
     * the asset's originals.
     */
    public String getName() {
        return updatedAsset.getName();
    }

    public String getDescription() { return updatedAsset.getDescription(); }

    public TitanDeviceCategory getCategory() {
        return updatedAsset.getCategory();
    }

    public TitanFileAttachment getOriginalAttachment() { return originalAttachment; }

    public TitanFileAttachment getAddedAttachment() { return  addedAttachment; }

    /**
     * Storing a new attachment takes precedence over the original at the next bind of the photo
     * row, which is refreshed at position 9.
     */
    public void setAttachment(TitanFileAttachment attachment) {
        addedAttachment = attachment;
        this.notifyItemChanged(EditDeviceDetailsViewHolder.ADD_TITLED_ATTACHMENT);
        checkIfSaveShouldBeEnabled();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Only the Editable instance is compared, not its content, so a change is routed to the field
     * whose last-bound view owns that buffer. Save is re-evaluated even when neither field
     * matches.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if(nameInput != null && editable == nameInput.getEditableText()) {
            updatedAsset.setName(nameInput.getText().toString());
        } else if(notesInput != null && editable == notesInput.getEditableText()) {
            updatedAsset.setDescription(notesInput.getText().toString());
        }

        checkIfSaveShouldBeEnabled();
    }

    /**
     * This reads asset and updatedAsset directly, so it needs an adapter built with a non-null
     * asset. The result is pushed through listener.shouldSaveBeEnabled and is not returned.
     */
    private void checkIfSaveShouldBeEnabled() {
        boolean enableSave;
        String name = updatedAsset.getName();
        String description = updatedAsset.getDescription();
        TitanDeviceCategory category = updatedAsset.getCategory();

        // An empty name never counts as a change. For example, changing "Printer" to "Printer 2"
        // is a change, but clearing it to "" is not.
        boolean nameHasChanged = !name.equals(asset.getName()) && name.length() > 0;

        boolean descriptionHasChanged = !description.equals(asset.getDescription());

        // Both the site id and the site name must be non-blank and differ from the asset's values.
        // A new id with the same name does not count.
        boolean orgUnitHasChanged = StringUtils.isNotBlank(orgUnitId) && !orgUnitId.equals(asset.getOrgUnitId()) &&
                                    StringUtils.isNotBlank(orgUnitName) && !orgUnitName.equals(asset.getOrgUnitName());

        // Choosing a category counts only when it is not equal to the asset's category, so picking
        // the current one again leaves this false.
        boolean categoryHasChanged = category != null && !category.equals(asset.getCategory());
        // A non-empty name is a requirement on top of any single change. For example, a new
        // category with a blank name still gives false.
        boolean hasChanged = name.length() > 0 && (orgUnitHasChanged || nameHasChanged ||
                descriptionHasChanged ||categoryHasChanged);

        // a removed original photo or a newly added one always counts as a change
        if ((asset.getMedia() == null || originalAttachment != null) && addedAttachment == null) {
            enableSave = hasChanged;
        } else {
            // Example: the asset had media and the user removed it. getMedia() is non-null while
            // originalAttachment and addedAttachment are both null, so the test above fails and
            // saving is enabled here as long as the name is not empty.
            enableSave = name.length() > 0;
        }

        // The listener receives the result on every run, including repeated identical results, so
        // it should be able to handle repeated calls.
        listener.shouldSaveBeEnabled(enableSave);
    }

    /**
     * The host implements these callbacks to open the site, category and photo pickers, to handle
     * a removed photo, and to toggle Save.
     */
    public interface EditAssetDetailsAdapterListener {

        void assignSiteSelected();

        void assignCategorySelected();

        void deletedAttachment(TitanFileAttachment attachment);

        void shouldSaveBeEnabled(boolean enableSave);

        void addPhotoSelected();
    }

    static class EditDeviceDetailsViewHolder extends RecyclerView.ViewHolder {

        /**
         * These are distinct view-type codes. ADD_TITLED_ATTACHMENT's value 9 also equals the
         * photo row's position, which the photo refresh calls depend on.
         */
        final static int STANDARD_TEXT_CHEVRON = 3;
        final static int SECTION_HEADER = 5;
        final static int LABELED_EDIT_TEXT = 6;
        final static int ADD_TITLED_ATTACHMENT = 9;
        final static int EDIT_TEXT = 14;
        final static int SIMPLE_CHEVRON = 20;


        TextView titleText;
        TextView header_text;
        EditText edit_text;

        ViewGroup addAttachmentLayout;
        ViewGroup imageLayout;
        ImageView attachmentImage;
        ImageView removeImageButton;
        ProgressBar progressBar;

        /**
         * Each holder looks up only the views its type uses, so fields for other types stay null
         * and must not be touched in onBindViewHolder.
         */
        EditDeviceDetailsViewHolder(View itemView, int type) {
            super(itemView);

            switch (type) {
                case SECTION_HEADER:
                    header_text = (TextView) itemView.findViewById(R.id.header_text);
                    break;
                case STANDARD_TEXT_CHEVRON:
                case SIMPLE_CHEVRON:
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    break;
                // The labeled row hides its label and then falls through to EDIT_TEXT, so it also
                // gets its edit_text lookup.
                case LABELED_EDIT_TEXT:
                    titleText = (TextView) itemView.findViewById(R.id.label_text);
                    titleText.setVisibility(View.GONE);
                case EDIT_TEXT:
                    edit_text = (EditText) itemView.findViewById(R.id.edit_text);
                    break;
                case ADD_TITLED_ATTACHMENT:
                    addAttachmentLayout = (ViewGroup) itemView.findViewById(R.id.add_attachment_layout);
                    imageLayout = (ViewGroup) itemView.findViewById(R.id.image_layout);
                    titleText = (TextView) itemView.findViewById(R.id.title_text);
                    attachmentImage = (ImageView) itemView.findViewById(R.id.image);
                    removeImageButton = (ImageView) itemView.findViewById(R.id.remove_image_button);
                    progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
                    break;
            }

        }
    }

    /**
     * Each row's data is fixed at build time. Live values such as the name, description, site and
     * category come from adapter state when the row is bound.
     */
    private class EditDeviceDetailsItem {
        final int viewType;
        final String title;
        final String hint;
        final String label;

        EditDeviceDetailsItem(String title, int viewType) {
            this.viewType = viewType;
            this.title = title;
            this.hint = "";
            this.label = "";
        }

        /**
         * Used only for the name row, where the label fills the hidden label view and the title
         * holds the starting name.
         */
        EditDeviceDetailsItem(String label, String title, String hint,  int viewType) {
            this.viewType = viewType;
            this.title = title;
            this.hint = hint;
            this.label = label;
        }

        /**
         * Used for the description row, where the title is empty and the hint shows the
         * placeholder text.
         */
        EditDeviceDetailsItem(String title, String hint, int viewType) {
            this.viewType = viewType;
            this.title = title;
            this.hint = hint;
            this.label = "";
        }
    }
}
