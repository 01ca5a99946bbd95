/*
 * Drives a fixed-order upload form in a RecyclerView. The rows are a title header and a text
 * field, a file header and an attachment row, and a recipients header with a "select recipients"
 * row, followed by one row per org unit chosen as a recipient. The adapter itself holds the form
 * state: the typed title, the chosen attachment, the recipient map and the selectable roles per
 * org unit. Setting the attachment or the recipients rebuilds every row and refreshes the whole
 * list. The host listener is told through formUpdated when the title, the attachment or a role
 * toggle changes, and it opens the pickers when the attachment or recipients rows are tapped.
 * Recipients picked in the recipients fragment come back through documentRecipientsSelected and go
 * to setRecipients.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.fragments.DocumentRecipientsFragment;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.MediaUtils;
import swipe.android.titanHst.utils.TitanUtils;

public class UploadDocumentAdapter extends RecyclerView.Adapter<UploadDocumentAdapter.UploadDocumentViewHolder> implements TextWatcher, DocumentRecipientsFragment.DocumentRecipientsSelection {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder maps each code to a layout
     * and the view holder maps it to its views, so a new type needs a case in both switches.
     */
    private static final int VIEW_TYPE_SELECTABLE_ROLE_CELL = 3;
    private static final int VIEW_TYPE_ONLY_SECTION_HEADER = 5;
    private static final int VIEW_TYPE_TITLE = 6;
    private static final int VIEW_TYPE_ADD_LABEL = 7;
    private static final int VIEW_TYPE_ATTACHMENT = 9;
    private static final int VIEW_TYPE_CELL_PEOPLE_ADDED = 14;
    private static final int VIEW_TYPE_SECTION_HEADER_BUTTON = 16;

    private List<UploadDocumentItem> items;
    private Context context;
    private TitanUser user;
    private UploadDocumentAdapterListener listener;
    /**
     * Starts empty rather than null because onBindViewHolder calls equals on it; it is updated on
     * every edit of the title field.
     */
    private String titleInput = "";
    private boolean allRolesSelected = false;

    /**
     * setRecipients stores the caller's map as is, so removeOrgUnitRecipients removes entries from
     * that same map; its iteration order decides the order of the recipient rows.
     */
    private Map<TitanOrgUnit, Set<TitanRole>> selectedRecipients = new HashMap<>();
    /**
     * Filled once in the constructor from the user's org units that have the manage-documents
     * permission; each value is the unit's own roles list.
     */
    private Map<TitanOrgUnit, List<TitanRole>> selectableRoles = new HashMap<>();

    /**
     * Toggled one role at a time by selectedRole; getSelectedRoles hands out this live set.
     */
    private Set<TitanRole> selectedRoles = new HashSet<>();
    private TitanFileAttachment selectedAttachment;

    /**
     * Callbacks to the host screen; formUpdated fires after any change that can alter whether the
     * form is complete, and the other three ask the host to open a picker or react to a removal.
     */
    public interface UploadDocumentAdapterListener {
        void formUpdated();
        void selectedChooseAttachment();
        void selectedAddRecipients();
        void deletedAttachment(TitanFileAttachment attachment);
    }

    /**
     * Describes one row: a plain label row with only a title, or a recipient row carrying an org
     * unit and its selected roles; viewType picks the layout and the binding branch.
     */
    private class UploadDocumentItem {
        final String title;
        final TitanRole role;
        final TitanOrgUnit orgUnit;
        final int viewType;
        final Set<TitanRole> roles;

        UploadDocumentItem(String title, int viewType) {
            this.title = title;
            this.role = null;
            this.orgUnit = null;
            this.viewType = viewType;
            this.roles = null;
        }

        /**
         * orgUnit must not be null, because its name becomes the row title.
         */
        UploadDocumentItem(TitanOrgUnit orgUnit, Set<TitanRole> roles, int viewType) {
            this.role = null;
            this. orgUnit = orgUnit;
            this.title = orgUnit.name;
            this.viewType = viewType;
            this.roles = roles;
        }
    }

    /**
     * Only the views used by the given view type are looked up; all other fields stay null, so
     * binding code must check the type or null before touching a field.
     */
    static class UploadDocumentViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        CheckBox checkBox;
        EditText titleField;
        ViewGroup selectionView;
        ImageView attachmentImage;
        ImageView iconImage;
        ImageView removeImageButton;
        ImageView removeVideoButton;
        VideoView videoView;
        ImageView playButton;
        ViewGroup attachmentLayout;
        ViewGroup attachmentTextLayout;
        ViewGroup fileLayout;
        ImageView removeFile;
        TextView fileName;
        TextView fileSize;
        TextView roleText;
        ImageView removeRecipientButton;
        TextView selectAllButton;
        ImageView arrow;

        UploadDocumentViewHolder(View v, int view_type) {
            super(v);
            switch (view_type) {
                case VIEW_TYPE_TITLE:
                    titleField = this.itemView.findViewById(R.id.edit_text);
                    break;

                case VIEW_TYPE_SECTION_HEADER_BUTTON:
                    titleText = this.itemView.findViewById(R.id.header_text);
                    selectAllButton = this.itemView.findViewById(R.id.button);
                    break;

                case VIEW_TYPE_ONLY_SECTION_HEADER:
                    titleText = this.itemView.findViewById(R.id.header_text);
                    break;

                case VIEW_TYPE_ADD_LABEL:
                    titleText = this.itemView.findViewById(R.id.title_text);
                    arrow = this.itemView.findViewById(R.id.arrow_imageView);
                    break;

                case VIEW_TYPE_SELECTABLE_ROLE_CELL:
                    titleText = this.itemView.findViewById(R.id.title_text);
                    checkBox = this.itemView.findViewById(R.id.checkbox);
                    break;

                case VIEW_TYPE_ATTACHMENT:
                    titleText = this.itemView.findViewById(R.id.title_text);
                    iconImage = this.itemView.findViewById(R.id.icon_image);
                    attachmentImage = this.itemView.findViewById(R.id.image);
                    selectionView = this.itemView.findViewById((R.id.item_layout));
                    removeImageButton = this.itemView.findViewById(R.id.remove_image_button);
                    removeVideoButton = this.itemView.findViewById(R.id.remove_video_button);
                    attachmentLayout = this.itemView.findViewById(R.id.image_layout);
                    attachmentTextLayout = this.itemView.findViewById(R.id.text_layout);
                    fileLayout = this.itemView.findViewById(R.id.file_layout);
                    removeFile= this.itemView.findViewById(R.id.remove_file);
                    fileName = this.itemView.findViewById(R.id.file_name);
                    fileSize = this.itemView.findViewById(R.id.file_size);
                    videoView = this.itemView.findViewById(R.id.video);
                    playButton = this.itemView.findViewById(R.id.play_button);
                    break;

                case VIEW_TYPE_CELL_PEOPLE_ADDED:
                    titleText = this.itemView.findViewById(R.id.title_text);
                    roleText = this.itemView.findViewById(R.id.roles_text);
                    removeRecipientButton = this.itemView.findViewById(R.id.remove_button);
                    break;
            }
        }
    }

    public UploadDocumentAdapter(Context context, TitanUser user, UploadDocumentAdapterListener listener) {
        super();
        this.user = user;
        this.context = context;
        this.listener = listener;
        // buildItems only reads selectedRecipients, which is still empty here, so the first list
        // is the six fixed rows.
        this.items = buildItems();
        this.allRolesSelected = false;
        buildSelectableRoles();
    }

    private void buildSelectableRoles() {
        for (TitanOrgUnit unit : user.orgUnitsWithManageDocumentsPermissions()) {
            selectableRoles.put(unit, unit.roles);
        }
    }

    /**
     * Builds the rows in a fixed order: header, title field, header, attachment row, header,
     * "select recipients" row, then one row per entry of selectedRecipients. With two recipient
     * units, for example, the list has 8 rows.
     */
    private List<UploadDocumentItem> buildItems() {
        List<UploadDocumentItem> items = new ArrayList<>();

        String title_required = context.getResources().getString(R.string.title_required).toUpperCase();
        items.add(new UploadDocumentItem(title_required, VIEW_TYPE_ONLY_SECTION_HEADER));

        String enterDocumentTitle = context.getResources().getString(R.string.enter_document_title);
        items.add(new UploadDocumentItem(enterDocumentTitle, VIEW_TYPE_TITLE));

        String file = context.getResources().getString(R.string.file).toUpperCase();
        items.add( new UploadDocumentItem(file, VIEW_TYPE_ONLY_SECTION_HEADER));

        String selectFile = context.getResources().getString(R.string.select_file) + "...";
        items.add( new UploadDocumentItem(selectFile, VIEW_TYPE_ATTACHMENT));

        String whoViewFile = context.getResources().getString(R.string.who_can_view_file).toUpperCase();
        items.add(new UploadDocumentItem(whoViewFile, VIEW_TYPE_ONLY_SECTION_HEADER));
        String selectRecipients = context.getResources().getString(R.string.select_recipients);
        items.add(new UploadDocumentItem(selectRecipients, VIEW_TYPE_ADD_LABEL));

        // Each org unit becomes one row holding its selected roles set, which onBindViewHolder
        // later turns into the roles text.
        for (Map.Entry<TitanOrgUnit, Set<TitanRole>> entry : selectedRecipients.entrySet()) {

            TitanOrgUnit orgUnit = entry.getKey();
            Set<TitanRole> roles = entry.getValue();
            items.add(new UploadDocumentItem(orgUnit, roles, VIEW_TYPE_CELL_PEOPLE_ADDED));

        }

        return items;
    }

    /**
     * Replaces the attachment and rebinds every row so the attachment row switches between its
     * empty and preview states; formUpdated is not called from here.
     */
    public void setAttachment(TitanFileAttachment attachment) {
        this.selectedAttachment = attachment;
        rebuildItems();
    }

    public void setRecipients(Map<TitanOrgUnit, Set<TitanRole>> selectedRecipients) {
        this.selectedRecipients = selectedRecipients;
        rebuildItems();
    }

    /**
     * Builds a new item list and calls notifyDataSetChanged, so every visible row is rebound
     * against the current state; nothing is updated one row at a time.
     */
    private void rebuildItems() {

        this.items = buildItems();
        notifyDataSetChanged();

    }

    public String getTitleInput() {
        return titleInput;
    }

    /**
     * These getters return the adapter's live collections, not copies.
     */
    public Set<TitanRole> getSelectedRoles() {
        return selectedRoles;
    }

    public Map<TitanOrgUnit, Set<TitanRole>> getSelectedRecipients() {
        return selectedRecipients;
    }

    public Map<TitanOrgUnit, List<TitanRole>> getSelectableRoles() { return selectableRoles; }

    public TitanFileAttachment getSelectedAttachment() { return selectedAttachment; }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        UploadDocumentItem item = items.get(position);
        return item.viewType;
    }

    @Override
    public UploadDocumentViewHolder onCreateViewHolder(ViewGroup parent, int view_type) {

        // Each of the seven view types sets a layout; an unmatched type would leave the id at 0
        // and the inflate call would get no valid layout.
        int layoutId = 0;
        switch (view_type) {
            case VIEW_TYPE_TITLE:
                layoutId = R.layout.item_edit_text;
                break;

            case VIEW_TYPE_SELECTABLE_ROLE_CELL:
                layoutId = R.layout.item_selection;
                break;

            case VIEW_TYPE_ADD_LABEL:
                layoutId = R.layout.item_add_label;
                break;

            case VIEW_TYPE_SECTION_HEADER_BUTTON:
                layoutId = R.layout.section_header_button;
                break;

            case VIEW_TYPE_ONLY_SECTION_HEADER:
                layoutId = R.layout.section_header;
                break;

            case VIEW_TYPE_CELL_PEOPLE_ADDED:
                layoutId = R.layout.item_org_roles;
                break;

            case VIEW_TYPE_ATTACHMENT:
                layoutId = R.layout.item_attachment;
                break;
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new UploadDocumentViewHolder(v, view_type);
    }

    @Override
    public void onBindViewHolder(UploadDocumentViewHolder holder, int position) {

        UploadDocumentItem item = items.get(position);

        // Only view types that look up titleText get their title set here; the title row uses its
        // title as a hint further down.
        if (item.title != null && holder.titleText != null) {
            holder.titleText.setText(item.title);
        }

        // The whole "select recipients" row asks the host to open the recipients picker.
        if (item.viewType == VIEW_TYPE_ADD_LABEL) {
            holder.itemView.setOnClickListener(view -> {
                listener.selectedAddRecipients();
            });
        }

        if (item.viewType == VIEW_TYPE_CELL_PEOPLE_ADDED && item.roles != null) {

            // Example: a unit whose selected roles equal all of its selectable roles shows the
            // "viewable by everyone" text; with only some selected, the text is the "viewable by"
            // label, ": " and the role names in alphabetical order.
            String rolesString = context.getString(R.string.viewable_by) + ": " + TitanUtils.ListOfRolesAlphabetized(item.roles);
            String displayText = areAllSelectableRolesSelected(item.orgUnit) ? context.getString(R.string.viewable_by_everyone) : rolesString;
            holder.roleText.setText(displayText);

            // Removing a unit deletes its entry from the recipient map and rebuilds the list,
            // which drops this row.
            holder.removeRecipientButton.setOnClickListener(v -> removeOrgUnitRecipients(item.orgUnit));

        }
        else if (item.role != null) {

            // A role row shows as checked when every role is selected or this role is in
            // selectedRoles.
            holder.checkBox.setChecked(allRolesSelected || selectedRoles.contains(item.role));

            holder.itemView.setOnClickListener(v -> {
                selectedRole(holder, item.role);
            });

            holder.checkBox.setOnClickListener(v -> {
                selectedRole(holder, item.role);
            });

        }
        else if (item.viewType == VIEW_TYPE_TITLE) {

            holder.titleField.setHint(item.title);

            // Restores the stored title only into an empty field, so rebinding after a rebuild
            // brings the typed text back without overwriting text the field still holds.
            if (!titleInput.equals("") && holder.titleField.getText().toString().equals("")) {
                holder.titleField.setText(titleInput);
            }

            // The adapter is the single TextWatcher; removing it first keeps a recycled field from
            // holding it twice and firing afterTextChanged twice per edit.
            holder.titleField.removeTextChangedListener(this);
            holder.titleField.addTextChangedListener(this);
            holder.titleField.setMaxLines(1);
            holder.titleField.setInputType(InputType.TYPE_CLASS_TEXT);
            holder.titleField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The row is given a fixed height of 100 and margins of 35 and 30, all in raw pixels.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);
            p.setMarginStart(35);
            p.topMargin = 30;
            holder.itemView.setLayoutParams(p);

            // Caps the title at 200 characters; setFilters replaces any filters the layout had
            // set.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(200);
            holder.titleField.setFilters(FilterArray);
        }
        else if (item.viewType == VIEW_TYPE_ATTACHMENT) {
            if (selectedAttachment != null) {
                // With an attachment present, tapping the row no longer opens the file picker;
                // only the remove buttons react.
                holder.selectionView.setOnClickListener(null);

                // The host gets the attachment before it is cleared; the rebuild then binds this
                // row in its empty state, and formUpdated tells the host that the form changed.
                holder.removeImageButton.setOnClickListener((v) -> {
                    listener.deletedAttachment(selectedAttachment);
                    selectedAttachment = null;
                    rebuildItems();
                    listener.formUpdated();
                });

                holder.removeVideoButton.setOnClickListener((v) -> {
                    listener.deletedAttachment(selectedAttachment);
                    selectedAttachment = null;
                    rebuildItems();
                    listener.formUpdated();
                });
                // Clears the attachment and rebuilds so the row goes back to the empty picker
                // state.
                holder.removeFile.setOnClickListener((v) -> {
                    selectedAttachment = null;
                    rebuildItems();
                    listener.formUpdated();
                });
                // For images the smaller preview bitmap is used when present, otherwise the full
                // image; the image preview and its remove button are shown, and the video views
                // are hidden.
                if (selectedAttachment.type == TitanDocumentType.IMAGE ) {
                    if (selectedAttachment.previewImage != null) {
                        holder.attachmentImage.setImageBitmap(selectedAttachment.previewImage);
                    }
                    else {
                        holder.attachmentImage.setImageBitmap(selectedAttachment.image);
                    }
                    holder.attachmentTextLayout.setVisibility(View.GONE);
                    holder.attachmentLayout.setVisibility(View.VISIBLE);
                    holder.attachmentImage.setVisibility(View.VISIBLE);
                    holder.videoView.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    holder.removeImageButton.setVisibility(View.VISIBLE);
                    holder.removeVideoButton.setVisibility(View.GONE);
                }
                else if (selectedAttachment.type == TitanDocumentType.VIDEO ) {

                    holder.attachmentLayout.setVisibility(View.VISIBLE);
                    holder.attachmentTextLayout.setVisibility(View.GONE);
                    holder.attachmentImage.setImageBitmap(null);
                    holder.removeImageButton.setVisibility(View.GONE);
                    holder.removeVideoButton.setVisibility(View.VISIBLE);
                    holder.attachmentImage.setVisibility(View.GONE);
                    holder.videoView.setVisibility(View.VISIBLE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    // The video starts 100 milliseconds into the clip; once the player is prepared
                    // it loops.
                    holder.videoView.setVideoURI(selectedAttachment.uri);
                    holder.videoView.seekTo(100);
                    holder.videoView.setOnPreparedListener(player -> {

                        player.setLooping(true);
                    });

                    // Tapping the video toggles play/pause
                    holder.videoView.setOnTouchListener((v, event) -> {
                        // Only the finger-down event toggles playback; returning false for other
                        // events lets them pass on, so one tap toggles once. The play button is
                        // hidden while playing and shown while paused.
                        if (event.getAction() != MotionEvent.ACTION_DOWN) {
                            return false;
                        }
                        VideoView videoView = (VideoView) v;
                        if (videoView.isPlaying() == false) {
                            videoView.start();
                            holder.playButton.setVisibility(View.GONE);
                        } else {
                            videoView.pause();
                            holder.playButton.setVisibility(View.VISIBLE);
                        }
                        return true;
                    });

                } else {
                    // Any type other than image or video shows a file row with the name and size
                    // read from the attachment URI; the video URI and bitmap are cleared so a
                    // recycled holder shows no old media.
                    holder.videoView.setVideoURI(null);
                    holder.removeImageButton.setVisibility(View.GONE);
                    holder.removeVideoButton.setVisibility(View.GONE);
                    holder.attachmentImage.setImageBitmap(null);
                    holder.attachmentTextLayout.setVisibility(View.GONE);
                    holder.attachmentLayout.setVisibility(View.GONE);
                    holder.fileLayout.setVisibility(View.VISIBLE);
                    holder.fileName.setText(MediaUtils.extractFileName(context, selectedAttachment.uri, 25));
                    holder.fileSize.setText(MediaUtils.extractFileSize(context, selectedAttachment.uri));
                }
            }
            else {
                // Empty state: the video and image are cleared for recycled holders, the prompt
                // text is shown, and tapping the row asks the host to open the file picker.
                holder.videoView.setVideoURI(null);
                holder.selectionView.setOnClickListener(v ->  listener.selectedChooseAttachment());
                holder.attachmentImage.setImageBitmap(null);
                holder.attachmentTextLayout.setVisibility(View.VISIBLE);
                holder.attachmentLayout.setVisibility(View.GONE);
                holder.fileLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The null check guards against an earlier setRecipients(null); the list is rebuilt either
     * way.
     */
    private void removeOrgUnitRecipients(TitanOrgUnit orgUnit) {
        if (selectedRecipients != null) {
            selectedRecipients.remove(orgUnit);
        }
        rebuildItems();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Stores the whole current text on every change and tells the host, which can then read it
     * through getTitleInput.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        titleInput = editable.toString();
        listener.formUpdated();
    }

    /**
     * True only when the unit has both a selected set and a selectable list, and the two hold the
     * same roles. Both are sorted by TitanRole's natural order and then compared in order.
     * Example: selectable [B, A] and selected {A, B} both sort to [A, B], giving true; selected
     * {A} gives false. The stored selectable list is sorted in place.
     */
    public boolean areAllSelectableRolesSelected(TitanOrgUnit orgUnit) {
        if ((selectedRecipients != null && selectedRecipients.get(orgUnit) != null) &&
                (selectableRoles != null && selectableRoles.get(orgUnit) != null)) {
            List<TitanRole> selectedOrgRoles = new ArrayList<>(selectedRecipients.get(orgUnit));
            List<TitanRole> selectableOrgRoles = selectableRoles.get(orgUnit);

            Collections.sort(selectedOrgRoles);
            Collections.sort(selectableOrgRoles);

            return selectedOrgRoles.equals(selectableOrgRoles);
        }
        else {
            return false;
        }
    }

    /**
     * Toggles the role in selectedRoles and sets the checkbox directly instead of rebinding, then
     * tells the host the form changed.
     */
    private void selectedRole(UploadDocumentViewHolder holder, TitanRole role) {
        if (selectedRoles.contains(role)) {
            selectedRoles.remove(role);
            holder.checkBox.setChecked(false);
        }
        else {
            selectedRoles.add(role);
            holder.checkBox.setChecked(true);
        }

        listener.formUpdated();

    }

    /**
     * Callback from the recipients fragment; the chosen map replaces the current recipients and
     * the rows are rebuilt.
     */
    @Override
    public void documentRecipientsSelected(Map<TitanOrgUnit, Set<TitanRole>> recipients) {
        setRecipients(recipients);
    }
}
