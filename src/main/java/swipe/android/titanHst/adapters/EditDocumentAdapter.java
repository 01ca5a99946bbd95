/*
 * Drives an edit form for an existing document as a RecyclerView list. The rows are a title
 * header, a one-line title field, a file header, an attachment preview, a "who can view" header
 * with a select-all/deselect-all button, and one checkbox row per role in the document's org unit.
 * The adapter holds the form state itself: titleInput, selectedRoles and the select-all flag.
 * Callers read the title and roles through getTitleInput and getSelectedRoles, and every edit
 * calls listener.formUpdated. The attachment preview loads its media only on the first bind and
 * after that only restyles the views.
 */
package swipe.android.titanHst.adapters;

import android.content.Context;
import android.net.Uri;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.model.TitanRole;
import swipe.android.titanHst.model.user.TitanUser;
import swipe.android.titanHst.utils.GlideUtil;

public class EditDocumentAdapter extends RecyclerView.Adapter<EditDocumentAdapter.EditDocumentViewHolder>
    implements TextWatcher {

  private Context context;
  private TitanUser user;
  private TitanDocument document;
  private EditDocumentAdapterListener listener;
  private List<EditDocumentItem> items;
  /**
   * Current title text, kept in step with the field by afterTextChanged.
   */
  private String titleInput = "";
  /**
   * Tracks the state of the select-all button, not whether every role is actually checked; single
   * checkbox taps do not change it.
   */
  private boolean allRolesSelected = false;
  private Set<TitanRole> selectedRoles = new HashSet<>();
  /**
   * Adapter-wide flag set after the first bind of the attachment row, so later rebinds skip
   * reloading the thumbnail or video.
   */
  private boolean hasSetupAttachment = false;

  public EditDocumentAdapter(Context context, TitanUser user, TitanDocument document,
      EditDocumentAdapterListener listener) {
    this.user = user;
    this.context = context;
    this.document = document;
    this.listener = listener;
    // Rows are built before prepopulating, because toggleSelectAllRoles below rebuilds them and
    // calls the listener. The listener must therefore be set before this point.
    this.items = buildItems();

    // prepopulate the document fields
    this.allRolesSelected = false;
    this.titleInput = document.name;
    // A document with no role restrictions starts with every org-unit role checked and the button
    // showing "deselect all".
    if (document.getRolesWithAccess() == null || document.getRolesWithAccess().size() == 0) {
      toggleSelectAllRoles();
    } else {
      selectedRoles.addAll(document.getRolesWithAccess());
    }
  }

  /**
   * Row positions are fixed: 0 title header, 1 title field, 2 file header, 3 attachment, 4
   * who-can-view button, and role rows from 5. rebuildItems relies on this order.
   */
  private List<EditDocumentAdapter.EditDocumentItem> buildItems() {
    List<EditDocumentItem> returnItems = new ArrayList<>();

    // title
    String title = getString(R.string.title_required).toUpperCase();
    returnItems.add(new EditDocumentItem(title, EditDocumentAdapter.EditDocumentItem.HEADER_VIEWTYPE));
    String titleHint = getString(R.string.enter_document_title);
    returnItems.add(new EditDocumentItem(titleHint,
        EditDocumentAdapter.EditDocumentItem.ADD_ITEM_ENTER_TEXT_VIEWTYPE));

    // attachment
    String attachment = getString(R.string.file).toUpperCase();
    returnItems.add(new EditDocumentAdapter.EditDocumentItem(attachment,
        EditDocumentAdapter.EditDocumentItem.HEADER_VIEWTYPE));
    String selectFile = getString(R.string.select_file) + "...";
    returnItems.add(new EditDocumentAdapter.EditDocumentItem(selectFile,
        EditDocumentAdapter.EditDocumentItem.ADD_ITEM_SELECT_FILE_VIEWTYPE));

    // who can view
    String perms = getString(R.string.who_can_view_file).toUpperCase();
    returnItems.add(new EditDocumentAdapter.EditDocumentItem(perms,
        EditDocumentAdapter.EditDocumentItem.BUTTON_VIEWTYPE));

    // roles
    for (TitanRole role : document.orgUnit.roles) {
      // Role rows follow the order of the org unit's role list.
      returnItems.add(new EditDocumentAdapter.EditDocumentItem(role));
    }

    return returnItems;
  }

  /**
   * Refreshes only position 4 onward, covering the select-all button and the role checkboxes, so
   * the title field and attachment are not rebound. With 3 roles the size is 8, so positions 4 to
   * 7 are notified.
   */
  private void rebuildItems() {
    items = buildItems();
    notifyItemRangeChanged(4, items.size() - 4);
  }

  public String getTitleInput() {
    return this.titleInput;
  }

  public Set<TitanRole> getSelectedRoles() {
    // Returns the adapter's own set, which keeps changing as the user toggles roles.
    return this.selectedRoles;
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
  public EditDocumentAdapter.EditDocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Unlisted types fall through with layout 0.
    int layout = 0;
    switch (viewType) {
      case EditDocumentAdapter.EditDocumentItem.HEADER_VIEWTYPE:
        layout = R.layout.section_header;
        break;
      case EditDocumentAdapter.EditDocumentItem.ADD_ITEM_ENTER_TEXT_VIEWTYPE:
        layout = R.layout.item_edit_text;
        break;
      case EditDocumentAdapter.EditDocumentItem.ADD_ITEM_SELECTION_VIEWTYPE:
        layout = R.layout.item_selection;
        break;
      case EditDocumentAdapter.EditDocumentItem.BUTTON_VIEWTYPE:
        layout = R.layout.section_header_button;
        break;
      case EditDocumentAdapter.EditDocumentItem.ADD_ITEM_SELECT_FILE_VIEWTYPE:
        layout = R.layout.item_attachment;
        break;
    }
    View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    return new EditDocumentAdapter.EditDocumentViewHolder(view, viewType);
  }

  @Override
  public void onBindViewHolder(@NonNull EditDocumentAdapter.EditDocumentViewHolder holder, int position) {
    EditDocumentAdapter.EditDocumentItem item = items.get(position);

    // always set up the title text if possible
    if (item.title != null && holder.titleText != null) {
      holder.titleText.setText(item.title);
    }

    if (item.viewType == EditDocumentAdapter.EditDocumentItem.BUTTON_VIEWTYPE) {
      // The label reflects allRolesSelected; a click flips it and rebuilds the button and role
      // rows.
      holder.selectAllButton.setText(allRolesSelected ? context.getText(R.string.deselect_all) : context.getText(R.string.select_all));
      holder.selectAllButton.setOnClickListener(v -> {
        toggleSelectAllRoles();
      });
    }

    // Role rows check their box from selectedRoles on each bind. Both the row and the box itself
    // toggle the role.
    if (item.role != null) {
      // selection view type
      holder.checkBox.setChecked(selectedRoles.contains(item.role));
      holder.itemView.setOnClickListener(v -> {
        selectedRole(holder, item.role);
      });
      holder.checkBox.setOnClickListener(v -> {
        selectedRole(holder, item.role);
      });
    } else if (item.viewType == EditDocumentAdapter.EditDocumentItem.ADD_ITEM_ENTER_TEXT_VIEWTYPE) {
      // The watcher is detached while the stored text is written back, so setText does not fire
      // afterTextChanged and a spurious formUpdated. It is then reattached.
      holder.titleField.removeTextChangedListener(this);
      holder.titleField.setText(titleInput);
      holder.titleField.setHint(item.title);
      holder.titleField.addTextChangedListener(this);
      holder.titleField.setMaxLines(1);
      holder.titleField.setInputType(InputType.TYPE_CLASS_TEXT);
      holder.titleField.setImeOptions(EditorInfo.IME_ACTION_DONE);
      // These are raw pixel values (100 px tall, 35 px start margin, 30 px top margin), not
      // density-independent units.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, 100);
      params.setMarginStart(35);
      params.topMargin = 30;
      holder.itemView.setLayoutParams(params);

      // Caps the title at 200 characters as typed or pasted.
      int maxLength = 200;
      InputFilter[] filters = new InputFilter[1];
      filters[0] = new InputFilter.LengthFilter(maxLength);
      holder.titleField.setFilters(filters);
    } else if (item.viewType == EditDocumentAdapter.EditDocumentItem.ADD_ITEM_SELECT_FILE_VIEWTYPE) {
      // Remove buttons and the row click are always turned off, because the attachment cannot be
      // changed in this form.
      holder.removeFile.setVisibility(View.GONE);
      holder.removeImageButton.setVisibility(View.GONE);
      holder.removeVideoButton.setVisibility(View.GONE);
      holder.selectionView.setOnClickListener(null);

      if (document.type == TitanDocumentType.IMAGE) {
        // Thumbnail download happens only once per adapter; later binds rely on the image already
        // set on the view.
        if (!hasSetupAttachment) {
          downloadThumbnail(document, holder);
        }

        holder.attachmentTextLayout.setVisibility(View.GONE);
        holder.attachmentLayout.setVisibility(View.VISIBLE);
        holder.attachmentImage.setVisibility(View.VISIBLE);
        holder.videoView.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
      } else if (document.type == TitanDocumentType.VIDEO) {
        // Video attachments show the VideoView with a play overlay in place of the image.
        holder.attachmentLayout.setVisibility(View.VISIBLE);
        holder.attachmentTextLayout.setVisibility(View.GONE);
        holder.attachmentImage.setImageBitmap(null);
        holder.attachmentImage.setVisibility(View.GONE);
        holder.videoView.setVisibility(View.VISIBLE);
        holder.playButton.setVisibility(View.VISIBLE);

        if (!hasSetupAttachment) {
          // on first view, show the thumbnail
          Uri uri = Uri.parse(document.url);
          holder.videoView.setVideoURI(uri);
          // On first setup the video is positioned 100 ms in, so a frame is shown as a still
          // before playback.
          holder.videoView.seekTo( 100 );
        }

        holder.videoView.setOnPreparedListener(mp -> {
          // Once started, the video loops until paused.
          mp.setLooping(true);
        });
        // Only ACTION_DOWN toggles play/pause and shows or hides the play overlay. Other touch
        // events return false and are not consumed.
        holder.videoView.setOnTouchListener((v, event) -> {
          if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
          }
          VideoView videoView = (VideoView) v;
          if (!videoView.isPlaying()) {
            videoView.start();
            holder.playButton.setVisibility(View.GONE);
          } else {
            videoView.pause();
            holder.playButton.setVisibility(View.VISIBLE);
          }
          return true;
        });
      } else {
        // Any other type is shown as a file row with the document name and a fixed "PDF document"
        // label in place of a size.
        holder.videoView.setVideoURI(null);
        holder.attachmentImage.setImageBitmap(null);
        holder.attachmentTextLayout.setVisibility(View.GONE);
        holder.attachmentLayout.setVisibility(View.GONE);
        holder.fileLayout.setVisibility(View.VISIBLE);

        holder.fileName.setText(document.name);
        holder.fileSize.setText(getString(R.string.pdf_document));
      }
      // Set after the first bind of the attachment row whatever its type, which stops later binds
      // from reloading media.
      hasSetupAttachment = true;
    }
  }

  /**
   * Fields are looked up only for the holder's view type; the rest stay null, and onBindViewHolder
   * checks view type or null before using them.
   */
  static class EditDocumentViewHolder extends RecyclerView.ViewHolder {
    TextView titleText;
    EditText titleField;
    TextView selectAllButton;
    ImageView iconImage;
    ImageView attachmentImage;
    ViewGroup selectionView;
    ImageView removeImageButton;
    ImageView removeVideoButton;
    ViewGroup attachmentLayout;
    ViewGroup attachmentTextLayout;
    ViewGroup fileLayout;
    ImageView removeFile;
    TextView fileName;
    TextView fileSize;
    VideoView videoView;
    ImageView playButton;
    CheckBox checkBox;

    EditDocumentViewHolder(View itemView, int viewType) {
      super(itemView);
      switch (viewType) {
        case EditDocumentAdapter.EditDocumentItem.HEADER_VIEWTYPE:
          titleText = (TextView) itemView.findViewById(R.id.header_text);
          break;
        case EditDocumentAdapter.EditDocumentItem.ADD_ITEM_SELECT_FILE_VIEWTYPE:
          titleText = (TextView) itemView.findViewById(R.id.title_text);
          iconImage = (ImageView) itemView.findViewById(R.id.icon_image);
          attachmentImage = (ImageView) itemView.findViewById(R.id.image);
          selectionView = itemView.findViewById(R.id.item_layout);
          removeImageButton = (ImageView) itemView.findViewById(R.id.remove_image_button);
          removeVideoButton = (ImageView) itemView.findViewById(R.id.remove_video_button);
          attachmentLayout = itemView.findViewById(R.id.image_layout);
          attachmentTextLayout = itemView.findViewById(R.id.text_layout);
          fileLayout = itemView.findViewById(R.id.file_layout);
          removeFile = itemView.findViewById(R.id.remove_file);
          fileName = itemView.findViewById(R.id.file_name);
          fileSize = itemView.findViewById(R.id.file_size);
          videoView = itemView.findViewById(R.id.video);
          playButton = itemView.findViewById(R.id.play_button);
          break;
        case EditDocumentAdapter.EditDocumentItem.ADD_ITEM_SELECTION_VIEWTYPE:
          titleText = (TextView) itemView.findViewById(R.id.title_text);
          checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
          break;
        case EditDocumentAdapter.EditDocumentItem.ADD_ITEM_ENTER_TEXT_VIEWTYPE:
          titleField = (EditText) itemView.findViewById(R.id.edit_text);
          break;
        case EditDocumentAdapter.EditDocumentItem.BUTTON_VIEWTYPE:
          titleText = (TextView) itemView.findViewById(R.id.header_text);
          selectAllButton = (TextView) itemView.findViewById(R.id.button);
          break;
      }
    }
  }

  /**
   * orgUnit is never set to anything but null by either constructor.
   */
  private class EditDocumentItem {
    final static int HEADER_VIEWTYPE = 5;
    final static int ADD_ITEM_SELECTION_VIEWTYPE = 3;
    final static int ADD_ITEM_ENTER_TEXT_VIEWTYPE = 6;
    final static int ADD_ITEM_SELECT_FILE_VIEWTYPE = 9;
    final static int BUTTON_VIEWTYPE = 16;

    final String title;
    final TitanOrgUnit orgUnit;
    final TitanRole role;
    final int viewType;

    EditDocumentItem(String title, int viewType) {
      this.role = null;
      this.title = title;
      this.orgUnit = null;
      this.viewType = viewType;
    }

    EditDocumentItem(TitanRole role) {
      this.role = role;
      this.orgUnit = null;
      title = role.name;
      viewType = ADD_ITEM_SELECTION_VIEWTYPE;
    }
  }

  /**
   * Returns "" when there is no context, so buildItems can still run, producing empty labels.
   */
  private String getString(int resourceId) {
    if (context == null) {
      return "";
    } else {
      return context.getResources().getString(resourceId);
    }
  }

  /**
   * Flips the flag and either fills selectedRoles with every org-unit role or empties it. It then
   * refreshes the button and role rows and reports the change.
   */
  private void toggleSelectAllRoles() {
    allRolesSelected = !allRolesSelected;
    if (allRolesSelected) {
      selectedRoles.clear();
      selectedRoles.addAll(document.orgUnit.roles);
    } else {
      selectedRoles.clear();
    }
    rebuildItems();
    listener.formUpdated();
  }

  private void downloadThumbnail(TitanDocument document, EditDocumentAdapter.EditDocumentViewHolder holder) {
    // try to use the preview url first,
    // and if that is not available, use the normal url
    String url = document.previewUrl;
    // Falls back to the full document URL when no preview URL exists.
    if (url == null) { url = document.url; }

    // set to the fit center type
    RequestOptions options = new RequestOptions().fitCenter();

    // The image is fit-centered within its view.
    GlideUtil.With(context, holder.attachmentImage, url, options, () -> {
      // on error, hide the image
      holder.attachmentImage.setVisibility(View.GONE);
    }, null);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Stores every edit so the text survives recycling and can be written back on rebind.
    this.titleInput = s.toString();
    this.listener.formUpdated();
  }

  /**
   * Toggles one role and updates the tapped holder's checkbox directly instead of notifying the
   * adapter. allRolesSelected stays as it was.
   */
  private void selectedRole(EditDocumentAdapter.EditDocumentViewHolder holder, TitanRole role) {
    if (selectedRoles.contains(role)) {
      selectedRoles.remove(role);
      holder.checkBox.setChecked(false);
    } else {
      selectedRoles.add(role);
      holder.checkBox.setChecked(true);
    }

    listener.formUpdated();
  }

  /**
   * Called after any change to the title or the role selection, and once during construction.
   */
  public interface EditDocumentAdapterListener {
    void formUpdated();
  }
}
