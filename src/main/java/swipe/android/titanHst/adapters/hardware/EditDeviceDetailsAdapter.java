/*
 * Backs an Android RecyclerView form for editing a hardware device's name, room, floor, site,
 * notes and photo. The constructor builds a fixed list of ten rows. Each row's view-type number
 * picks both its layout in onCreateViewHolder and its branch in onBindViewHolder. Typed text
 * reaches updatedConfiguration through the adapter itself, acting as one shared TextWatcher, while
 * originalConfiguration is kept for comparison. After text edits and photo additions or removals,
 * checkIfSaveShouldBeEnabled compares the two and reports to the listener; the listener handles
 * site and photo picking and hands results back through setOrgUnit and setAttachment.
 */
package swipe.android.titanHst.adapters.hardware;

import android.content.Context;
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
import swipe.android.titanHst.model.hardware.TitanDeviceConfiguration;
import swipe.android.titanHst.model.hardware.TitanDeviceLocation;
import swipe.android.titanHst.model.hardware.TitanDeviceMedia;
import swipe.android.titanHst.model.hardware.TitanNewDeviceConfiguration;
import swipe.android.titanHst.utils.GlideUtil;
import swipe.android.titanHst.utils.MediaUtils;

/**
 * View types used throughout: 3 is the site chevron row, 5 a section header, 6 a labelled
 * single-line input, 9 the photo row and 14 the unlabelled notes input.
 */
public class EditDeviceDetailsAdapter extends RecyclerView.Adapter<EditDeviceDetailsAdapter.EditDeviceDetailsViewHolder> implements TextWatcher {
    private static final String TAG = "EditDeviceDetailsAdapter";
    private Context context;
    /**
     * Read-only baseline for the Save check; edits are written to updatedConfiguration instead.
     */
    private TitanDeviceConfiguration originalConfiguration;
    private TitanNewDeviceConfiguration updatedConfiguration;
    /**
     * Photo derived from the device's existing media; set to null when the user removes the shown
     * photo.
     */
    private TitanFileAttachment originalAttachment = null;
    /**
     * Photo supplied through setAttachment; when set it is displayed in preference to
     * originalAttachment.
     */
    private TitanFileAttachment addedAttachment = null;
    private String orgUnitId;
    private String orgUnitName;
    private List<EditDeviceDetailsItem> items;
    private EditDeviceDetailsAdapterListener listener;
    /**
     * The EditText currently bound to each field. afterTextChanged compares an Editable against
     * these to decide which value to update, so each must point only at a view that shows that
     * field.
     */
    EditText floorInput;
    EditText nameInput;
    EditText notesInput;
    EditText roomInput;

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    static class EditDeviceDetailsViewHolder extends RecyclerView.ViewHolder {
        ViewGroup addAttachmentLayout;
        ViewGroup imageLayout;
        TextView titleText;
        EditText edit_text;
        TextView header_text;
        ImageView attachmentImage;
        ImageView removeImageButton;
        ProgressBar progressBar;

        /**
         * Looks up only the child views that exist in the layout inflated for this view type; the
         * other fields stay null, so binding code may touch only the fields of its own type.
         */
        EditDeviceDetailsViewHolder(View view, int viewType) {
            super(view);
            if (viewType != 3) {
                if (viewType != 5) {
                    if (viewType != 6) {
                        if (viewType != 9) {
                            if (viewType == 14) {
                                this.edit_text = (EditText) view.findViewById(R.id.edit_text);
                                return;
                            }
                            return;
                        }
                        this.addAttachmentLayout = (ViewGroup) view.findViewById(R.id.add_attachment_layout);
                        this.imageLayout = (ViewGroup) view.findViewById(R.id.image_layout);
                        this.titleText = (TextView) view.findViewById(R.id.title_text);
                        this.attachmentImage = (ImageView) view.findViewById(R.id.image);
                        this.removeImageButton = (ImageView) view.findViewById(R.id.remove_image_button);
                        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
                        return;
                    }
                    this.titleText = (TextView) view.findViewById(R.id.label_text);
                    this.edit_text = (EditText) view.findViewById(R.id.edit_text);
                    return;
                }
                this.header_text = (TextView) view.findViewById(R.id.header_text);
                return;
            }
            this.titleText = (TextView) view.findViewById(R.id.title_text);
        }
    }

    /**
     * Any media on the device becomes originalAttachment, using its preview URL as an image
     * attachment. The row list is built last so that it sees the configuration.
     */
    public EditDeviceDetailsAdapter(Context context, TitanDeviceConfiguration titanDeviceConfiguration, EditDeviceDetailsAdapterListener editDeviceDetailsAdapterListener) {
        this.context = context;
        this.originalConfiguration = titanDeviceConfiguration;
        this.listener = editDeviceDetailsAdapterListener;
        if (titanDeviceConfiguration != null) {
            this.updatedConfiguration = new TitanNewDeviceConfiguration(titanDeviceConfiguration);
            this.orgUnitId = titanDeviceConfiguration.getOrgUnitId();
            this.orgUnitName = titanDeviceConfiguration.getOrgUnitName();
            TitanDeviceMedia media = titanDeviceConfiguration.getMedia();
            if (media != null) {
                this.originalAttachment = new TitanFileAttachment(media.previewUrl, TitanDocumentType.IMAGE);
            }
        }
        this.items = buildItems();
    }

    /**
     * Row order is fixed and other methods rely on the indexes: 0 configuration header, 1 name, 2
     * room, 3 floor, 4 site header, 5 site row, 6 notes header, 7 notes, 8 photo header, 9 photo.
     * With no configuration, every text value falls back to the empty string.
     */
    private List<EditDeviceDetailsItem> buildItems() {
        String floor;
        String room;
        String notes;
        String name;
        ArrayList<EditDeviceDetailsItem> arrayList = new ArrayList<>();
        if (this.originalConfiguration != null) {
            name = this.originalConfiguration.getName();
            room = this.originalConfiguration.getLocation().room;
            floor = this.originalConfiguration.getLocation().floor;
            notes = this.originalConfiguration.getNotes();
        } else {
            // Chained assignment sets all four strings to the same empty string.
            name = "";
            notes = name;
            room = notes;
            floor = room;
        }
        arrayList.add(new EditDeviceDetailsItem(getString(R.string.configuration), 5));
        arrayList.add(new EditDeviceDetailsItem(getString(R.string.name), name, "Enter Name", 6));
        arrayList.add(new EditDeviceDetailsItem(getString(R.string.room), room, "Enter room (optional)", 6));
        arrayList.add(new EditDeviceDetailsItem(getString(R.string.floor), floor, "Enter floor (optional)", 6));
        arrayList.add(new EditDeviceDetailsItem(getString(R.string.site), 5));
        arrayList.add(new EditDeviceDetailsItem("No Site", 3));
        arrayList.add(new EditDeviceDetailsItem(getString(R.string.notes), 5));
        arrayList.add(new EditDeviceDetailsItem(notes, "Enter notes (optional)", 14));
        arrayList.add(new EditDeviceDetailsItem(getString(R.string.photo), 5));
        arrayList.add(new EditDeviceDetailsItem("Add Photo...", 9));
        return arrayList;
    }

    private String getString(int resId) {
        return this.context.getResources().getString(resId);
    }

    /**
     * Rows 1 to 3 share view type 6, so a recycled holder may carry an EditText still recorded as
     * another field. Clearing it first stops edits and the following setText from being routed to
     * the wrong field.
     */
    private void clearInputReference(EditText editText) {
        if (this.nameInput == editText) {
            this.nameInput = null;
        }
        if (this.roomInput == editText) {
            this.roomInput = null;
        }
        if (this.floorInput == editText) {
            this.floorInput = null;
        }
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Returning the row's own type lets RecyclerView reuse holders only among rows of the same
     * type.
     */
    public int getItemViewType(int position) {
        return this.items.get(position).viewType;
    }

    /**
     * Maps each view type to its layout: 3 uses the chevron item, 5 the section header, 6 the
     * labelled edit text, 9 the image attachment item and 14 the plain edit text.
     */
    public EditDeviceDetailsViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int layoutId = 0;
        if (viewType != 3) {
            if (viewType != 5) {
                if (viewType == 6) {
                    layoutId = R.layout.item_labeled_edit_text;
                } else if (viewType == 9) {
                    layoutId = R.layout.item_image_attachment;
                } else if (viewType == 14) {
                    layoutId = R.layout.item_edit_text;
                }
            } else {
                layoutId = R.layout.section_header;
            }
        } else {
            layoutId = R.layout.item_simple_chevron;
        }
        return new EditDeviceDetailsViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false), viewType);
    }

    public void onBindViewHolder(final EditDeviceDetailsViewHolder editDeviceDetailsViewHolder, int position) {
        final EditDeviceDetailsItem editDeviceDetailsItem = this.items.get(position);
        editDeviceDetailsViewHolder.itemView.setFocusable(true);
        int viewType = editDeviceDetailsItem.viewType;
        if (viewType != 3) {
            if (viewType != 5) {
                if (viewType != 6) {
                    if (viewType != 9) {
                        if (viewType == 14) {
                            // setText runs while any watcher from an earlier bind is still
                            // attached. If notesInput already points at this view, that watcher
                            // writes the same notes text back.
                            editDeviceDetailsViewHolder.edit_text.setText(this.updatedConfiguration.getNotes());
                            editDeviceDetailsViewHolder.edit_text.setHint(editDeviceDetailsItem.hint);
                            // Removing before adding keeps exactly one registration of this
                            // watcher on a recycled EditText. Adding twice would make
                            // afterTextChanged run twice per keystroke.
                            editDeviceDetailsViewHolder.edit_text.removeTextChangedListener(this);
                            editDeviceDetailsViewHolder.edit_text.addTextChangedListener(this);
                            // The notes row is plain text limited to one line like the labelled
                            // rows.
                            editDeviceDetailsViewHolder.edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
                            editDeviceDetailsViewHolder.edit_text.setMaxLines(1);
                            this.notesInput = editDeviceDetailsViewHolder.edit_text;
                            return;
                        }
                        return;
                    }
                    // The added photo wins over the original one. For example, after setAttachment
                    // the new image shows even while originalAttachment is still set.
                    TitanFileAttachment titanFileAttachment = this.addedAttachment;
                    if (titanFileAttachment == null) {
                        titanFileAttachment = this.originalAttachment;
                    }
                    if (titanFileAttachment != null) {
                        // The spinner shows and the remove button stays hidden until
                        // setThumbnailImage has an image in place.
                        editDeviceDetailsViewHolder.addAttachmentLayout.setVisibility(View.GONE);
                        editDeviceDetailsViewHolder.imageLayout.setVisibility(View.VISIBLE);
                        editDeviceDetailsViewHolder.progressBar.setVisibility(View.VISIBLE);
                        editDeviceDetailsViewHolder.removeImageButton.setVisibility(View.GONE);
                        // Captures the attachment shown at bind time, so the listener is told
                        // about the photo that was actually displayed.
                        final TitanFileAttachment attachment = titanFileAttachment;
                        editDeviceDetailsViewHolder.removeImageButton.setOnClickListener(view -> {
                            EditDeviceDetailsAdapterListener editDeviceDetailsAdapterListener = this.listener;
                            if (editDeviceDetailsAdapterListener != null) {
                                editDeviceDetailsAdapterListener.deletedAttachment(attachment);
                            }
                            // Clearing both references makes the rebind of row 9 fall through to
                            // the add-photo layout. A removed original also enables Save in
                            // checkIfSaveShouldBeEnabled.
                            this.originalAttachment = null;
                            this.addedAttachment = null;
                            notifyItemChanged(9);
                            checkIfSaveShouldBeEnabled();
                        });
                        setThumbnailImage(titanFileAttachment, editDeviceDetailsViewHolder);
                        return;
                    }
                    // No photo: shows the add-photo prompt, and a tap on the whole row asks the
                    // listener to pick one.
                    editDeviceDetailsViewHolder.addAttachmentLayout.setVisibility(View.VISIBLE);
                    editDeviceDetailsViewHolder.imageLayout.setVisibility(View.GONE);
                    editDeviceDetailsViewHolder.titleText.setText(editDeviceDetailsItem.title);
                    editDeviceDetailsViewHolder.itemView.setOnClickListener(view -> this.listener.addPhotoSelected());
                    editDeviceDetailsViewHolder.itemView.setFocusable(true);
                    editDeviceDetailsViewHolder.itemView.setClickable(true);
                    return;
                }
                editDeviceDetailsViewHolder.titleText.setText(editDeviceDetailsItem.label);
                editDeviceDetailsViewHolder.edit_text.setHint(editDeviceDetailsItem.hint);
                // The watcher is detached and the stale reference cleared before setText, so the
                // new text is not written into any field. The matching field reference is only
                // assigned after setText.
                editDeviceDetailsViewHolder.edit_text.removeTextChangedListener(this);
                clearInputReference(editDeviceDetailsViewHolder.edit_text);
                editDeviceDetailsViewHolder.edit_text.addTextChangedListener(this);
                editDeviceDetailsViewHolder.edit_text.setInputType(InputType.TYPE_CLASS_TEXT);
                editDeviceDetailsViewHolder.edit_text.setMaxLines(1);
                // Which field a labelled row edits is found by comparing its label with the string
                // resources, not by its position.
                if (editDeviceDetailsItem.label.equals(getString(R.string.name))) {
                    editDeviceDetailsViewHolder.edit_text.setText(this.updatedConfiguration.getName());
                    this.nameInput = editDeviceDetailsViewHolder.edit_text;
                } else if (editDeviceDetailsItem.label.equals(getString(R.string.room))) {
                    editDeviceDetailsViewHolder.edit_text.setText(this.updatedConfiguration.getLocation().room);
                    this.roomInput = editDeviceDetailsViewHolder.edit_text;
                } else if (editDeviceDetailsItem.label.equals(getString(R.string.floor))) {
                    editDeviceDetailsViewHolder.edit_text.setText(this.updatedConfiguration.getLocation().floor);
                    this.floorInput = editDeviceDetailsViewHolder.edit_text;
                }
            } else {
                editDeviceDetailsViewHolder.header_text.setText(editDeviceDetailsItem.title.toUpperCase());
            }
        } else {
            // Shows the chosen site name, or the row's "No Site" title while the name is blank. A
            // tap asks the listener to choose a site, whose result arrives through setOrgUnit.
            if (StringUtils.isBlank(this.orgUnitName)) {
                editDeviceDetailsViewHolder.titleText.setText(editDeviceDetailsItem.title);
            } else {
                editDeviceDetailsViewHolder.titleText.setText(this.orgUnitName);
            }
            editDeviceDetailsViewHolder.itemView.setOnClickListener(view -> this.listener.assignSiteSelected());
        }
    }

    /**
     * Picks the image source in order: remote URL, then ready preview bitmap, then a thumbnail
     * generated from the full image. Each path hides the spinner that onBindViewHolder showed.
     */
    private void setThumbnailImage(TitanFileAttachment titanFileAttachment, EditDeviceDetailsViewHolder editDeviceDetailsViewHolder) {
        if (StringUtils.isNotEmpty(titanFileAttachment.url)) {
            RequestOptions fitCenter = new RequestOptions().fitCenter();
            // Glide loads asynchronously. The first callback only hides the spinner; the second
            // also reveals the image and the remove button.
            GlideUtil.With(this.context, editDeviceDetailsViewHolder.attachmentImage, titanFileAttachment.url, fitCenter,
                    () -> editDeviceDetailsViewHolder.progressBar.setVisibility(View.GONE), () -> {
                editDeviceDetailsViewHolder.progressBar.setVisibility(View.GONE);
                editDeviceDetailsViewHolder.attachmentImage.setVisibility(View.VISIBLE);
                editDeviceDetailsViewHolder.removeImageButton.setVisibility(View.VISIBLE);
            });
            editDeviceDetailsViewHolder.attachmentImage.setContentDescription(this.context.getResources().getString(R.string.image));
        } else if (titanFileAttachment.previewImage != null) {
            editDeviceDetailsViewHolder.attachmentImage.setImageBitmap(titanFileAttachment.previewImage);
            editDeviceDetailsViewHolder.removeImageButton.setVisibility(View.VISIBLE);
            editDeviceDetailsViewHolder.progressBar.setVisibility(View.GONE);
        } else {
            try {
                // If thumbnail generation throws IOException, the full-size bitmap is shown
                // instead.
                editDeviceDetailsViewHolder.attachmentImage.setImageBitmap(MediaUtils.generateThumbnail(titanFileAttachment.image));
            } catch (IOException e) {
                editDeviceDetailsViewHolder.attachmentImage.setImageBitmap(titanFileAttachment.image);
                e.printStackTrace();
            }
            editDeviceDetailsViewHolder.removeImageButton.setVisibility(View.VISIBLE);
            editDeviceDetailsViewHolder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * One row of the form. title holds the display text or the initial field value, label names a
     * labelled input and is matched in onBindViewHolder, and hint is the input's placeholder.
     */
    private class EditDeviceDetailsItem {
        final String hint;
        final String label;
        final String title;
        final int viewType;

        EditDeviceDetailsItem(String title, int viewType) {
            this.viewType = viewType;
            this.title = title;
            this.hint = "";
            this.label = "";
        }

        EditDeviceDetailsItem(String label, String title, String hint, int viewType) {
            this.viewType = viewType;
            this.title = title;
            this.hint = hint;
            this.label = label;
        }

        EditDeviceDetailsItem(String title, String hint, int viewType) {
            this.viewType = viewType;
            this.title = title;
            this.hint = hint;
            this.label = "";
        }
    }

    /**
     * A null org unit keeps the current id and name but still rebinds row 5, the site row.
     */
    public void setOrgUnit(TitanOrgUnit titanOrgUnit) {
        if (titanOrgUnit != null) {
            this.orgUnitId = titanOrgUnit.id;
            this.orgUnitName = titanOrgUnit.name;
        }
        notifyItemChanged(5);
    }

    public String getOrgUnitId() {
        return this.orgUnitId;
    }

    public String getOrgUnitName() {
        return this.orgUnitName;
    }

    /**
     * These getters return the edited values from updatedConfiguration, not the originals.
     */
    public String getName() {
        return this.updatedConfiguration.getName();
    }

    public String getRoom() {
        return this.updatedConfiguration.getLocation().room;
    }

    public String getFloor() {
        return this.updatedConfiguration.getLocation().floor;
    }

    public String getNotes() {
        return this.updatedConfiguration.getNotes();
    }

    public TitanFileAttachment getOriginalAttachment() {
        return this.originalAttachment;
    }

    public TitanFileAttachment getAddedAttachment() {
        return this.addedAttachment;
    }

    /**
     * Rebinds row 9, the photo row, so the new image replaces either the original photo or the add
     * prompt. It then rechecks whether Save should be on.
     */
    public void setAttachment(TitanFileAttachment titanFileAttachment) {
        this.addedAttachment = titanFileAttachment;
        notifyItemChanged(9);
        checkIfSaveShouldBeEnabled();
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
        // The Editable identity tells which field changed, since the same watcher is attached to
        // every input. A view whose reference was cleared matches no branch and only triggers the
        // Save check.
        if (this.nameInput != null && editable == this.nameInput.getEditableText()) {
            this.updatedConfiguration.setName(this.nameInput.getText().toString());
        } else if (this.roomInput != null && editable == this.roomInput.getEditableText()) {
            // Room and floor live inside the location object, so it is fetched, changed and stored
            // back through setLocation.
            TitanDeviceLocation location = this.updatedConfiguration.getLocation();
            location.setRoom(this.roomInput.getText().toString());
            this.updatedConfiguration.setLocation(location);
        } else if (this.floorInput != null && editable == this.floorInput.getEditableText()) {
            TitanDeviceLocation location = this.updatedConfiguration.getLocation();
            location.setFloor(this.floorInput.getText().toString());
            this.updatedConfiguration.setLocation(location);
        } else if (this.notesInput != null && editable == this.notesInput.getEditableText()) {
            this.updatedConfiguration.setNotes(this.notesInput.getText().toString());
        }
        checkIfSaveShouldBeEnabled();
    }

    /**
     * Save needs a non-empty name plus at least one text or site change, or else a photo change.
     * Example: original name "Hub" edited to "Hub2" gives nameChanged true and enables Save.
     * Clearing the name to "" disables it unless the photo changed. With no original configuration
     * the result is always false.
     */
    private void checkIfSaveShouldBeEnabled() {
        String name = this.updatedConfiguration.getName();
        String room = this.updatedConfiguration.getLocation().room;
        String floor = this.updatedConfiguration.getLocation().floor;
        String notes = this.updatedConfiguration.getNotes();
        boolean saveEnabled = false;
        if (this.originalConfiguration != null) {
            boolean nameChanged = !name.equals(this.originalConfiguration.getName()) && name.length() > 0;
            // Room and floor only count as changed while non-blank. Clearing a room that was "2B"
            // to "" is not treated as a change, while clearing notes is, because notes use a plain
            // equals.
            boolean roomChanged = (this.originalConfiguration.getLocation() == null && StringUtils.isNotBlank(room)) || (StringUtils.isNotBlank(room) && !room.equals(this.originalConfiguration.getLocation().room));
            boolean floorChanged = (this.originalConfiguration.getLocation() == null && StringUtils.isNotBlank(room)) || (StringUtils.isNotBlank(floor) && !floor.equals(this.originalConfiguration.getLocation().floor));
            boolean notesChanged = !notes.equals(this.originalConfiguration.getNotes());
            // The site counts as changed only when both the id and the name are non-blank and both
            // differ from the original.
            boolean orgUnitChanged = StringUtils.isNotBlank(this.orgUnitId) && !this.orgUnitId.equals(this.originalConfiguration.getOrgUnitId()) && StringUtils.isNotBlank(this.orgUnitName) && !this.orgUnitName.equals(this.originalConfiguration.getOrgUnitName());
            if (name.length() > 0 && (orgUnitChanged || nameChanged || roomChanged || floorChanged || notesChanged)) {
                saveEnabled = true;
            }
            // A removed original photo or a newly added one always counts as a change
            if ((this.originalConfiguration.getMedia() != null && this.originalAttachment == null) || this.addedAttachment != null) {
                saveEnabled = true;
            }
        }
        this.listener.shouldSaveBeEnabled(saveEnabled);
    }

    /**
     * Callbacks to the hosting screen: photo and site pickers are started from taps, a removed
     * photo is reported, and Save button state is pushed on every check.
     */
    public interface EditDeviceDetailsAdapterListener {
        void addPhotoSelected();

        void assignSiteSelected();

        void deletedAttachment(TitanFileAttachment titanFileAttachment);

        void shouldSaveBeEnabled(boolean enabled);
    }
}
