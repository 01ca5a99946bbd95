/*
 * Provides a base chat screen with a message list, an input bar and one pending attachment, and
 * leaves sending text to subclasses through protected hooks. Attachments start from a three-item
 * options dialog, which leads to a permission check and then a camera, video or file picker
 * intent. onActivityResult turns the returned file into a ChatLocalAttachment, stores it in
 * localAttachment and previews it in attachmentView. The send button stays enabled while either
 * text or an attachment is present. uploadAttachment reads the pending attachment's bytes, sends
 * them through the media API under a progress dialog and reports the server id to a listener.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.util.Strings;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;

import swipe.android.titanHst.R;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.MediaApi;
import swipe.android.titanHst.data.ApplicationIntentManager;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.ChatLocalAttachment;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.utils.MediaUtils;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.utils.chat.messages.MessageHolders;
import swipe.android.titanHst.utils.chat.messages.MessageInput;
import swipe.android.titanHst.utils.chat.messages.MessagesList;
import swipe.android.titanHst.utils.chat.messages.MessagesListAdapter;
import swipe.android.titanHst.views.AlertChatBannerView;
import swipe.android.titanHst.views.chat.ChatAttachmentView;
import swipe.android.titanHst.views.chat.CustomDateHeaderViewHolder;
import swipe.android.titanHst.views.chat.CustomIncomingImageMessageViewHolder;
import swipe.android.titanHst.views.chat.CustomIncomingTextMessageViewHolder;
import swipe.android.titanHst.views.chat.CustomOutcomingImageMessageViewHolder;
import swipe.android.titanHst.views.chat.CustomOutcomingTextMessageViewHolder;
import swipe.android.titanHst.views.dialogs.UploadingDialog;

/**
 * Implements the click, text, dialog and input-bar callbacks itself, so the view, the options
 * dialog and the input bar all route back into this one instance.
 */
public class ChatFragment extends BaseFragment implements View.OnClickListener,
        TextWatcher,
        DialogInterface.OnClickListener,
        MessageInput.InputListener,
        MessageInput.AttachmentsListener {

    /**
     * Positions of the entries in the chat_media_options array, matched against the which index
     * that onClick(DialogInterface, int) receives; reordering the array requires changing these.
     */
    public static final int CAMERA_OPTION = 0;
    public static final int VIDEO_OPTION = 1;
    public static final int FILES_OPTION = 2;
    private static final String TAG = "ChatFragment";
    protected MessageInput inputView;
    protected AlertChatBannerView alertChatBanner;
    /**
     * Non-null only while an upload dialog is showing; uploadAttachment returns early while it is
     * set, and the dialog's dismiss listener clears it.
     */
    private UploadingDialog uploadingDialog;
    private ChatAttachmentView attachmentView;
    private MessagesList messagesList;
    /**
     * Read only in onCreateView, so it must be set through setSupportsAttachment before the view
     * is created for the attachment button to be hidden.
     */
    private boolean supportsAttachment = true;
    /**
     * Absolute path of the file handed to the camera or video intent; onActivityResult decodes
     * that file once the capture returns.
     */
    private String currentCameraPath;
    /**
     * The single pending attachment; null means nothing is attached, so sending then depends on
     * the input text alone.
     */
    private ChatLocalAttachment localAttachment;
    /**
     * Records whether the pending camera permission request came from the video option, so the
     * permission result opens the matching capture.
     */
    private boolean requestingVideoCamera = false;
    /**
     * Static, so one denial applies to every instance for the life of the process; once true, the
     * camera options show an error instead of requesting the permission again.
     */
    public static boolean hasDeniedCameraPermissionBefore = false;
    /**
     * The upload in flight, used by the dialog's cancel action; it is reset to null when progress
     * finishes.
     */
    private Call uploadAttachmentCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        this.alertChatBanner = view.findViewById(R.id.alert_chat_banner);
        this.messagesList = view.findViewById(R.id.messages_list);
        this.inputView = view.findViewById(R.id.message_input);

        // The flag is checked once here, so a later setSupportsAttachment call does not change an
        // already inflated view.
        if (!this.supportsAttachment) {
            this.inputView.findViewById(R.id.attachmentButton).setVisibility(View.GONE);
        }

        this.attachmentView = view.findViewById(R.id.attachment_layout);
        inputView.findViewById(R.id.messageSendButton).setContentDescription(
                getResources().getString(R.string.send));
        inputView.findViewById(R.id.attachmentButton).setContentDescription(
                getResources().getString(R.string.select_an_attachment));
        view.findViewById(R.id.remove_button).setOnClickListener(this);
        view.findViewById(R.id.remove_button).setContentDescription(
                this.getString(R.string.remove_media_attachment));
        this.inputView.setInputListener(this);
        this.inputView.setAttachmentsListener(this);

        // Registering this fragment as the text watcher makes every edit recompute the send button
        // state in afterTextChanged.
        this.inputView.getInputEditText().addTextChangedListener(this);

        this.messagesList.setContentDescription(getString(R.string.chat_messages));
        return view;
    }

    /**
     * Clears the attachment and its camera path, hides and stops the preview, then asks to disable
     * sending; setSendButtonEnabled keeps the button enabled if the input still holds text.
     */
    public void removeAttachment() {
        this.localAttachment = null;
        this.currentCameraPath = null;
        attachmentView.hide();
        attachmentView.stopAttachmentPlayback();
        setSendButtonEnabled(false);
    }

    /**
     * Does nothing if called before onCreateView has set messagesList.
     */
    public void setMessagesListAdapter(MessagesListAdapter<?> adapter) {
        if (messagesList != null) {
            this.messagesList.setAdapter(adapter);
        }
    }

    public void setSupportsAttachment(boolean supportsAttachment) {
        this.supportsAttachment = supportsAttachment;
    }

    /**
     * Converts to a ChatLocalAttachment, using the type's string form as the title; a null
     * argument is passed on as null, which clears the attachment.
     */
    public void setAttachment(TitanFileAttachment attachment) {
        setAttachment(attachment != null ? new ChatLocalAttachment(
                attachment.type.toString(),
                attachment.uri,
                attachment.image,
                attachment.previewImage,
                attachment.type
        ) : null);
    }

    /**
     * A null path or bitmap clears the attachment instead. The full bitmap is kept as the image
     * and a copy from MediaUtils.compress serves as the preview; the title is fixed to "Image".
     */
    public void setImageAttachment(String path, Bitmap image) {
        if (path == null || image == null) {
            removeAttachment();
            return;
        }
        Bitmap bitmap = MediaUtils.compress(image, 250);
        this.setAttachment(new ChatLocalAttachment("Image", Uri.fromFile(new File(path)), image, bitmap, TitanDocumentType.IMAGE));
    }

    /**
     * Only one attachment is held: a new one replaces the old and is shown with removeAttachment
     * as the preview's remove action.
     */
    public void setAttachment(ChatLocalAttachment attachment) {
        if (attachment != null) {
            this.localAttachment = attachment;
            this.attachmentView.show(attachment, this::removeAttachment);
            setSendButtonEnabled(true);
        } else {
            removeAttachment();
        }
    }

    public void setGenericAttachment(TitanFileAttachment titanFileAttachment) {
        if (titanFileAttachment == null) {
            removeAttachment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Drops view and attachment references; methods that use inputView or attachmentView, such
        // as setSendButtonEnabled, must not run after this.
        this.inputView = null;
        this.attachmentView = null;
        this.localAttachment = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (messagesList != null) {
            // Replaces the adapter with a fresh one built with the current user's id before the
            // view goes, so the list no longer holds the adapter set through
            // setMessagesListAdapter.
            messagesList.setAdapter(new MessagesListAdapter<>(getUser().id, null));
        }
        super.onDestroyView();
    }

    @Override
    public int getTitleStringId() {
        return R.string.chat;
    }

    @Override
    public void onClick(View v) {
        //hide attachment
        switch (v.getId()) {
            case R.id.remove_button:
                removeAttachment();
                break;
        }
    }

    /**
     * Handles a choice from the dialog built in showAttachmentDialog; which is the chosen item's
     * position. A detached fragment ignores the choice.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (getContext() == null) {
            return;
        }
        switch (which) {
            case CAMERA_OPTION:
                if (ApplicationPermissionsManager.permissionsGranted(getContext(),
                        Manifest.permission.CAMERA)) {
                    openCamera();
                } else if (!hasDeniedCameraPermissionBefore) {
                    // Only reached while no camera denial is recorded; the flag tells
                    // onRequestPermissionsResult to reopen the photo camera, and request code 3
                    // marks camera requests.
                    this.requestingVideoCamera = false;
                    this.requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            3
                    );
                } else {
                    showError(getString(R.string.camera_permissions_error));
                }
                break;
            case VIDEO_OPTION:
                if (ApplicationPermissionsManager.permissionsGranted(getContext(),
                        Manifest.permission.CAMERA)) {
                    openVideoRecorder();
                } else if (!hasDeniedCameraPermissionBefore) {
                    this.requestingVideoCamera = true;
                    this.requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            3
                    );
                } else {
                    showError(getString(R.string.camera_permissions_error));
                }
                break;
            case FILES_OPTION:
                if (ApplicationPermissionsManager.permissionsGranted(getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openFileChooser();
                } else {
                    // Storage keeps no record of denials, so each choice requests the permission
                    // again under code 2 until it is granted.
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            2);
                }
                break;
        }
    }

    private void openFileChooser() {
        ApplicationIntentManager.dispatchOpenFileIntent(this);
    }

    /**
     * The output file is created and its path stored before dispatching, since the camera writes
     * to that file and onActivityResult reads it back by path; a failed file creation shows a read
     * error and dispatches no intent.
     */
    public void openCamera() {
        try {
            File file = MediaUtils.createImageFile(getContext());
            this.currentCameraPath = file.getAbsolutePath();
            ApplicationIntentManager.dispatchTakePictureIntent(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            showError(R.string.file_read_error);
        }
    }

    /**
     * Works like openCamera but dispatches the video intent; it also creates its output file with
     * createImageFile.
     */
    public void openVideoRecorder() {
        try {
            File file = MediaUtils.createImageFile(getContext());
            this.currentCameraPath = file.getAbsolutePath();
            ApplicationIntentManager.dispatchRecordVideoIntent(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            showError(R.string.file_read_error);
        }
    }

    /**
     * Resumes the action whose permission was asked for: code 3 opens the camera or video recorder
     * according to requestingVideoCamera, and code 2 opens the file chooser. An empty grantResults
     * counts as a denial, and only a camera denial is remembered in
     * hasDeniedCameraPermissionBefore.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (this.requestingVideoCamera) {
                    openVideoRecorder();
                } else {
                    openCamera();
                }
            } else {
                ChatFragment.this.showError(getString(R.string.camera_permissions_error));
                hasDeniedCameraPermissionBefore = true;
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFileChooser();
            } else {
                ChatFragment.this.showError(getString(R.string.storage_permissions_error));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            //file explorer
            case 1: {
                // Picks the kind by substring of the URI text: a URI containing "image" is
                // decoded, oriented by its resolved path and attached, one containing "video" is
                // attached as is, and any other URI is ignored. A null data intent throws inside
                // the try and shows a read error.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        //handle chosen file in data
                        Uri uri = data.getData();
                        if (uri.toString().contains("image")) {
                            Bitmap image = decodeImage(uri);
                            String path = MediaUtils.getPath(getContext(), uri);
                            image = MediaUtils.correctOrientation(path, image);
                            this.setImageAttachment(path, image);
                        } else if (uri.toString().contains("video")) {
                            this.setAttachment(new ChatLocalAttachment("Video", uri, null, null, TitanDocumentType.VIDEO));
                        }
                    } catch (Exception e) {
                        showError(R.string.file_read_error);
                        e.printStackTrace();
                    }
                }
                break;
            }
            //taking picture
            case ApplicationIntentManager.REQUEST_IMAGE_CAPTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        BitmapFactory.Options bfo = new BitmapFactory.Options();
                        bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        // Decodes the captured photo in full ARGB_8888 from the path saved by
                        // openCamera.
                        Bitmap imageBitmap = BitmapFactory.decodeFile(this.currentCameraPath, bfo);
                        Bitmap resized = MediaUtils.correctOrientation(this.currentCameraPath, imageBitmap);
                        //save photo
                        setImageAttachment(this.currentCameraPath, resized);
                        // The break inside the try leaves currentCameraPath set on success; a
                        // cancelled capture or a failed decode falls through and clears it without
                        // showing an error.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.currentCameraPath = null;
                break;
            }
            //recording video
            case ApplicationIntentManager.REQUEST_VIDEO_CAPTURE: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        BitmapFactory.Options bfo = new BitmapFactory.Options();
                        bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap imageBitmap = BitmapFactory.decodeFile(this.currentCameraPath, bfo);
                        Bitmap resized = MediaUtils.correctOrientation(this.currentCameraPath, imageBitmap);
                        //save video
                        this.setAttachment(new ChatLocalAttachment("Video", Uri.fromFile(new File(this.currentCameraPath)), resized, resized, TitanDocumentType.VIDEO));
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.currentCameraPath = null;
                break;
            }
            //choose files to send as attachments
            case ApplicationIntentManager.PICK_FILE: {
                // No resultCode check here; parseFileAttachmentSelection returns at once when data
                // is null.
                this.parseFileAttachmentSelection(data);
                break;
            }
        }
    }

    /**
     * Classifies the chosen document by the type string from MediaUtils.getFileType. Branch order
     * matters: types containing "downloaded" or "googledrive" are tested first and keep their
     * content URI, while other video and image types are resolved to a local path and reparsed as
     * a URI. For example, a type containing "image" but neither source marker reaches the path
     * branch, where the bitmap is also orientation-corrected; anything unmatched becomes a
     * DOCUMENT with the original URI.
     */
    private void parseFileAttachmentSelection(Intent data) {
        if (data == null) {
            return;
        }
        try {
            Uri docToSave = data.getData();
            String type = MediaUtils.getFileType(getContext(), docToSave);
            // Types that are null, contain "null", the maps type or "audio" are rejected with a
            // read error and nothing is attached.
            if (type == null ||
                    type.contains("null") ||
                    type.contains("vnd.google-apps.map") ||
                    type.contains("audio")) {
                showError(R.string.file_read_error);
                return;
            }
            if (type.contains("downloaded")) {
                if (type.contains("image")) {
                    Bitmap image = decodeImage(docToSave);
                    Bitmap previewImage = MediaUtils.generateThumbnail(image);
                    this.setAttachment(new TitanFileAttachment(docToSave, image, previewImage, true));
                } else if (type.contains("video")) {
                    this.setAttachment(new TitanFileAttachment(docToSave, TitanDocumentType.VIDEO, true));
                } else {
                    this.setAttachment(new TitanFileAttachment(docToSave, TitanDocumentType.DOCUMENT, true));
                }
            } else if (type.contains("googledrive")) {
                if (type.contains("image")) {
                    Bitmap image = decodeImage(docToSave);
                    Bitmap previewImage = MediaUtils.generateThumbnail(image);
                    this.setAttachment(new TitanFileAttachment(docToSave, image, previewImage, true));
                } else if (type.contains("video")) {
                    this.setAttachment(new TitanFileAttachment(docToSave, TitanDocumentType.VIDEO, true));
                } else {
                    this.setAttachment(new TitanFileAttachment(docToSave, TitanDocumentType.DOCUMENT, true));
                }
            } else if (type.contains("video")) {
                String path = MediaUtils.getPath(getContext(), docToSave);
                this.setAttachment(new TitanFileAttachment(Uri.parse(path), TitanDocumentType.VIDEO, true));
            } else if (type.contains("image") || type.contains("jpg")) {
                Bitmap image = decodeImage(docToSave);
                String path = MediaUtils.getPath(getContext(), docToSave);
                image = MediaUtils.correctOrientation(path, image);
                Bitmap previewImage = MediaUtils.generateThumbnail(image);
                this.setAttachment(new TitanFileAttachment(Uri.parse(path), image, previewImage, true));
            } else {
                this.setAttachment(new TitanFileAttachment(docToSave, TitanDocumentType.DOCUMENT, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError(R.string.file_read_error);
        }
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        return false;
    }

    @Override
    public void onAddAttachments() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the editor text directly rather than s; sending is enabled when the text is
        // non-empty or an attachment is pending.
        boolean enabled = !this.inputView.getInputEditText().getText().toString().isEmpty() || this.localAttachment != null;
        setSendButtonEnabled(enabled);
    }

    /**
     * Sending a message is disabled if there is no attachment and no text from the user
     *
     * @param enabled whether there is an attachment; the button stays enabled anyway while text is present
     */
    public void setSendButtonEnabled(boolean enabled) {
        // Text presence wins: a false request, as from removeAttachment, still leaves the button
        // enabled while the input is non-empty.
        if (!enabled && !this.inputView.getInputEditText().getText().toString().isEmpty()) {
            enabled = true;  //user put some text in
        }

        // The tint is applied or cleared only when negative colors accessibility is on; otherwise
        // only the enabled state changes.
        if (TitanUtils.isAccessibilityNegativeColorsEnabled()) {
            if (enabled) {
                this.inputView.findViewById(R.id.messageSendButton).getBackground().setColorFilter(getTitanColor(R.attr.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            } else {
                this.inputView.findViewById(R.id.messageSendButton).getBackground().clearColorFilter();
            }
        }
        this.inputView.getButton().setEnabled(enabled);
    }

    /**
     * Builds a fresh MessageHolders that pairs each custom layout with its view holder class for
     * incoming and outgoing text, images and date headers.
     */
    public MessageHolders getMessageHolders() {
        //chat list
        MessageHolders holders = new MessageHolders();
        holders.setOutcomingImageLayout(R.layout.custom_outgoing_image_message);
        holders.setIncomingImageLayout(R.layout.custom_incoming_image_message);

        holders.setIncomingTextLayout(R.layout.custom_incoming_text_message);
        holders.setOutcomingTextLayout(R.layout.custom_outcoming_text_message);

        holders.setDateHeaderLayout(R.layout.custom_date_header_layout);
        holders.setIncomingTextHolder(CustomIncomingTextMessageViewHolder.class);
        holders.setOutcomingTextHolder(CustomOutcomingTextMessageViewHolder.class);

        holders.setIncomingImageHolder(CustomIncomingImageMessageViewHolder.class);
        holders.setOutcomingImageHolder(CustomOutcomingImageMessageViewHolder.class);

        holders.setDateHeaderHolder(CustomDateHeaderViewHolder.class);

        return holders;
    }

    public ChatLocalAttachment getLocalAttachment() {
        return localAttachment;
    }

    public String getCurrentCameraPath() {
        return "";
    }

    /**
     * The bytes are read before the busy check, so an unreadable attachment shows an error and
     * hides the loading view even while another upload runs; after that, a set uploadingDialog
     * makes the call return silently.
     */
    protected void uploadAttachment(ChatLocalAttachment attachment, UploadAttachmentListener listener, ChatFragment.UploadAttachmentCancelListener cancelListener) {
        byte[] content = attachment.getBytes(getContext());
        if (content == null) {
            showError(R.string.file_read_error);
            this.hideLoadingView();
            return;
        }

        if (uploadingDialog != null)
            return;

        // The dialog's cancel action cancels the call only if it has started executing, and the
        // cancel listener is notified only in that case.
        this.uploadingDialog = UploadingDialog.newDialog(getContext(), getString(R.string.uploading_your_document) + "\n" + getString(R.string.this_may_take_several_minutes_for_file), () -> {
            if (this.uploadAttachmentCall != null && this.uploadAttachmentCall.isExecuted()) {
                this.uploadAttachmentCall.cancel();
                if (cancelListener != null) {
                    cancelListener.cancelled();
                }
            }
        });
        this.uploadingDialog.show();
        // Clearing the field on dismiss is what allows the next upload to begin.
        this.uploadingDialog.setOnDismissListener(d -> uploadingDialog = null);

        MediaApi mediaApi = ApiCache.mediaApi();

        // Captured before the request so onUIProgressFinish can measure the whole upload time.
        long startTime = System.currentTimeMillis();
        this.uploadAttachmentCall = mediaApi.uploadMedia(content, attachment.title, false, new ProgressUIListener() {
            @Override
            public void onUIProgressStart(long totalBytes) {
                if (uploadingDialog != null && uploadingDialog.progress != null)
                    uploadingDialog.progress.setProgress(0);
                super.onUIProgressStart(totalBytes);
            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                if (uploadingDialog != null && uploadingDialog.progress != null) {
                    // percent is a fraction: 0.5 becomes 50, and both 0.999 (99) and 1.0 (100)
                    // show 99, so the bar reaches 100 only in onUIProgressFinish.
                    int p = (int) (percent * 100);
                    if (p >= 100) {
                        uploadingDialog.progress.setProgress(99);
                    } else {
                        uploadingDialog.progress.setProgress(p);
                    }
                }
            }

            @Override
            public void onUIProgressFinish() {
                super.onUIProgressFinish();
                if (uploadingDialog != null && uploadingDialog.progress != null) {
                    long currentTime = System.currentTimeMillis();
                    long elapsed = currentTime - startTime;

                    uploadingDialog.progress.setProgress(100);
                    // Under two seconds of upload the dialog stays 500 ms longer so the full bar
                    // is seen; otherwise it closes at once. All of this is skipped if the dialog
                    // has already gone.
                    if (elapsed < 2000) {
                        new Handler().postDelayed(uploadingDialog::dismissDialog, 500);
                    } else {
                        uploadingDialog.dismissDialog();
                    }

                    // The call reference is cleared only when the dialog still exists at finish.
                    uploadAttachmentCall = null;
                }
            }
        }, (success, jsonObject) -> {
            // The attachment is cleared only on success with a non-blank id. A failure or a blank
            // id is reported to the listener as a failed upload and leaves localAttachment as it was.
            if (listener != null) {
                // optString falls back to null, so a missing id is treated like a blank one. With
                // no listener, nothing runs and the attachment stays.
                String id = success ? jsonObject.optString("id", null) : null;
                if (!Strings.isEmptyOrWhitespace(id)) {
                    this.localAttachment = null;
                    listener.fileUploaded(true, id, attachment.type);
                } else {
                    listener.fileUploaded(false, null, attachment.type);
                }
            }
        });
    }

    /**
     * Shows the media options with this fragment as the item listener, so the choice comes back
     * through onClick(DialogInterface, int); nothing shows without an activity.
     */
    protected void showAttachmentDialog() {
        if (getActivity() == null) {
            return;
        }
        //show table of different options to send
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setItems(R.array.chat_media_options, this)
                .create();
        alertDialog.show();
    }

    /**
     * Reports the upload result; on success the second argument carries the id from the server
     * response, on failure it is null.
     */
    public interface UploadAttachmentListener {
        void fileUploaded(boolean success, String uriPath, TitanDocumentType type);
    }

    /**
     * Called only when the user cancels from the uploading dialog after the request has started.
     */
    public interface UploadAttachmentCancelListener {
        void cancelled();
    }
}
