/*
 * Shows a PDF in a PSPDFKit viewer in one of two modes, read-only view or editing, chosen by
 * intent extras that onCreate reads. In view mode the toolbar offers search and then either a
 * more-options prompt or an exit button. Each loaded document gets tappable links for the email
 * addresses, web URLs and phone numbers that regular-expression searches find. Choosing Edit
 * starts a second instance of this activity on the same file URI with form editing on. Saving
 * there writes the file, uploads its bytes, replaces the site file's media and returns
 * EDIT_ACTIVITY_SAVED_CODE, so the viewer reloads the document. Download and Share hand the file
 * back to the caller in the result intent.
 */
package swipe.android.titanHst.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.UriAction;
import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.configuration.activity.TabBarHidingMode;
import com.pspdfkit.configuration.activity.ThumbnailBarMode;
import com.pspdfkit.configuration.annotations.AnnotationReplyFeatures;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.sharing.ShareFeatures;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.search.CompareOptions;
import com.pspdfkit.document.search.SearchOptions;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.document.search.TextSearch;
import com.pspdfkit.ui.PdfActivity;
import com.pspdfkit.ui.PdfActivityIntentBuilder;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.utils.PdfUtils;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import okhttp3.Call;

import org.apache.commons.io.FileUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.DocumentsApi;
import swipe.android.titanHst.api.MediaApi;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.utils.TitanUtils;
import swipe.android.titanHst.views.AlertView;
import swipe.android.titanHst.views.dialogs.UploadingDialog;

public class TitanPdfActivity extends PdfActivity {

    private static final String TAG = "TitanPdfActivity";
    /**
     * Request code for the editing instance that goToEditMode starts; onActivityResult pairs it
     * with EDIT_ACTIVITY_SAVED_CODE to decide whether to reload.
     */
    public static final int EDIT_ACTIVITY_CODE = 3417;
    /**
     * Custom result code, set only after both the upload and the media replacement succeed; any
     * other result, such as finishing with no changes, leaves the viewer's document as it was.
     */
    public static final int EDIT_ACTIVITY_SAVED_CODE = 54934;
    /**
     * Intent extra keys. SHAREABLE and DOWNLOADABLE are also parsed as the data URI of the result
     * intent, which tells the caller which more-menu action finished the activity.
     */
    public static final String EDITING_MODE_ARGUMENT = "EDITING_MODE";
    public static final String DOCUMENT_ARGUMENT = "DOCUMENT";
    public static final String FILE_ARGUMENT = "FILE";
    public static final String SHAREABLE_ARGUMENT = "SHAREABLE";
    public static final String IS_EDITABLE_ARGUMENT = "IS_EDITABLE";
    public static final String DOWNLOADABLE_ARGUMENT = "DOWNLOADABLE";
    /**
     * Holds whichever object was passed: the FILE extra, or else the DOCUMENT extra, in which case
     * it and titanDocument refer to the same object.
     */
    private TitanFile file;
    /**
     * Set only from the DOCUMENT extra. updateSiteFile reads its name and org unit for the upload
     * and replaces it with one built from the server response after a successful save.
     */
    private TitanDocument titanDocument;

    /**
     * Flags read once from intent extras in onCreate; each is false when its extra is missing.
     */
    private boolean editingMode = false;
    private boolean isShareable = false;
    private boolean isEditable = false;
    private boolean isDownloadable = false;
    /**
     * Set by the uploading dialog's cancel callback and reset to false at the start of each
     * upload.
     */
    private boolean isCancelled = false;

    /**
     * The prompt currently showing, if any. Each prompt's dismiss listener clears it, and
     * showMoreMenuPrompt uses a non-null value to avoid opening a second prompt.
     */
    AlertView alertView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        editingMode = getIntent().getBooleanExtra(EDITING_MODE_ARGUMENT, false);
        isShareable = getIntent().getBooleanExtra(SHAREABLE_ARGUMENT, false);
        isEditable = getIntent().getBooleanExtra(IS_EDITABLE_ARGUMENT, false);
        isDownloadable = getIntent().getBooleanExtra(DOWNLOADABLE_ARGUMENT, false);
        file = (TitanFile) getIntent().getSerializableExtra(FILE_ARGUMENT);

        // Falls back to the DOCUMENT extra when no FILE extra was given and assigns the same cast
        // object to both fields.
        if (file == null) {
            file = titanDocument = (TitanDocument) getIntent().getSerializableExtra(DOCUMENT_ARGUMENT);
        }
    }

    @Override
    public List<Integer> onGenerateMenuItemIds(final List<Integer> menuItemIds) {
        // Drops PSPDFKit's default toolbar items, so only the ids added below appear.
        menuItemIds.clear();

        // In editing mode the two custom items are retitled Save and Cancel in
        // onCreateOptionsMenu, and search is left out.
        if (editingMode) {
            menuItemIds.add(R.id.custom_more_menu);
            menuItemIds.add(R.id.custom_back_arrow);
            return menuItemIds;
        }

        menuItemIds.add(PdfActivity.MENU_OPTION_SEARCH);

        // The more-options item appears when at least one of share, download or edit is allowed;
        // otherwise a plain exit item takes its place. For example, a file with all three flags
        // false shows search and exit.
        if (isShareable || isDownloadable || isEditable) {
            menuItemIds.add(R.id.custom_more_menu);
        } else {
            menuItemIds.add(R.id.custom_back_arrow);
        }

        return menuItemIds;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Both lookups find their item because onGenerateMenuItemIds added both custom ids in
        // editing mode; the same ids are reused here with new titles.
        if (editingMode) {
            MenuItem saveItem = menu.findItem(R.id.custom_more_menu);
            saveItem.setTitle(R.string.save);
            saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            MenuItem cancelItem = menu.findItem(R.id.custom_back_arrow);
            cancelItem.setTitle(getResources().getString(R.string.cancel));
            cancelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        // Mirrors the condition in onGenerateMenuItemIds, so the item looked up is the one that
        // was added.
        if (isShareable || isDownloadable || isEditable) {
            MenuItem more = menu.findItem(R.id.custom_more_menu);
            more.setIcon(R.drawable.icon_more);
            more.setTitle(R.string.more_options);
            more.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            MenuItem exit = menu.findItem(R.id.custom_back_arrow);
            exit.setTitle(getResources().getString(R.string.exit));
            exit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel asks for confirmation only when the document was modified, and Save runs the
        // save-and-upload flow; in both cases the item is still passed on to the superclass.
        if (editingMode) {
            if (item.getItemId() == R.id.custom_back_arrow) {
                if (hasUnsavedChanges()) {
                    promptToSaveChangesBeforeExiting();
                } else {
                    finish();
                }
            } else if (item.getItemId() == R.id.custom_more_menu) {
                saveChanges();
            }

            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.custom_back_arrow) {
            finish();
        } else if (item.getItemId() == R.id.custom_more_menu) {

            showMoreMenuPrompt();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves inside a message posted to a Handler. If saveIfModified writes changes the file is
     * uploaded; if there was nothing to save the editor simply closes. A write failure shows the
     * upload error and keeps the editor open.
     */
    private void saveChanges() {
        if (getDocument() == null) {
            return;
        }
        Handler handler = new Handler();
        handler.post(() -> {
            try {
                if (getDocument().saveIfModified()) {
                    updateSiteFile();
                } else {
                    finish();
                }
            } catch (IOException e) {
                e.printStackTrace();
                showUploadError();
            }
        });
    }

    /**
     * Uploads the saved file and then points the site document at the new media. It shows a
     * cancellable progress dialog, reads the file, uploads it through MediaApi, takes the returned
     * id and calls replaceSiteFileMedia. Only success of that last call sets the saved result code
     * and closes the editor. Returns without action when the document has no local file path.
     */
    private void updateSiteFile() {
        if (getDocument() == null || getDocument().getDocumentSource().getFileUri() == null
                || getDocument().getDocumentSource().getFileUri().getPath() == null) {
            return;
        }
        isCancelled = false;

        MediaApi mediaApi = ApiCache.mediaApi();
        try {

            // Cancelling the dialog cancels the upload call if it is still held, and sets
            // isCancelled.
            uploadingDialog = UploadingDialog.newDialog(this,
                    getString(R.string.uploading_your_document) + "\n" + getString(R.string.this_may_take_several_minutes_for_file),
                    () -> {
                        if (this.uploadMediaCall != null) {
                            this.uploadMediaCall.cancel();
                        }
                        isCancelled = true;
                    });
            uploadingDialog.show();

            // The whole file is read into a byte array; an IOException here is caught below, which
            // closes the dialog and shows the upload error.
            byte[] fileBytes = FileUtils.readFileToByteArray(new File(getDocument().getDocumentSource().getFileUri().getPath()));
            // The start time lets onUIProgressFinish keep the dialog of a fast upload on screen a
            // little longer.
            final long startTime = System.currentTimeMillis();
            uploadMediaCall = mediaApi.uploadMedia(fileBytes, titanDocument.name, true, new ProgressUIListener() {

                @Override
                public void onUIProgressStart(long totalBytes) {
                    if (uploadingDialog != null && uploadingDialog.progress != null) {
                        uploadingDialog.progress.setProgress(0);
                    }
                    super.onUIProgressStart(totalBytes);
                }


                @Override
                public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                    if (uploadingDialog != null && uploadingDialog.progress != null) {
                        // The fraction is scaled by 100 and truncated, so 0.456 becomes 45. A full
                        // 1.0 is capped at 99, so 100 appears only from onUIProgressFinish.
                        int percentage = (int) (percent * 100);
                        if (percentage >= 100) {
                            uploadingDialog.progress.setProgress(99);
                        } else {
                            uploadingDialog.progress.setProgress(percentage);
                        }
                    }
                }

                @Override
                public void onUIProgressFinish() {
                    super.onUIProgressFinish();
                    if (uploadingDialog != null && uploadingDialog.progress != null) {
                        long elapsedTime = System.currentTimeMillis() - startTime;

                        uploadingDialog.progress.setProgress(100);
                        // An upload under two seconds, say 800 ms, leaves the dialog at 100 for
                        // another 500 ms before it closes, so the full bar is seen; slower uploads
                        // close at once.
                        if (elapsedTime < 2000) {
                            Handler handler = new Handler();
                            handler.postDelayed(uploadingDialog::dismissDialog, 500);
                        } else {
                            uploadingDialog.dismissDialog();
                        }
                        // Once the call is cleared, a later cancel from the dialog has no call
                        // left to cancel.
                        TitanPdfActivity.this.uploadMediaCall = null;
                    }
                }

            }, (b, json) -> {
                // On upload failure the dialog closes and the error is shown; the editor stays
                // open so the user can try again.
                if (!b) {
                    if (uploadingDialog != null) {
                        uploadingDialog.dismissDialog();
                    }
                    showUploadError();
                    return;
                }
                // The uploaded media's id is read from the response's id field; the replacement
                // step below cannot run without it.
                String fileId = TitanUtils.optString(json, "id", null);
                if (fileId == null) {
                    showUploadError();
                    return;
                }
                // The replacement request goes to the API of the document's org unit core. On
                // success, titanDocument is rebuilt from the response and the saved code is
                // returned, which makes the viewer reload in onActivityResult.
                ApiCache.coreApi(titanDocument.orgUnit.core, DocumentsApi.class)
                        .replaceSiteFileMedia(fileId, titanDocument, (b1, response) -> {
                            if (b1) {
                                titanDocument = new TitanDocument(titanDocument.orgUnit, response);

                                setResult(EDIT_ACTIVITY_SAVED_CODE, new Intent());
                                finish();
                            } else {
                                showUploadError();
                            }
                        });

            });

        } catch (Exception e) {
            // Any exception while setting up the upload, including a failed file read, closes the
            // dialog and shows the error.
            e.printStackTrace();
            if (uploadingDialog != null) {
                uploadingDialog.dismissDialog();
            }
            showUploadError();
        }
    }

    /**
     * Untitled alert with a single OK action, which has no listener of its own.
     */
    public void showUploadError() {
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), null);
        new AlertView(this, AlertView.AlertViewType.INFO, null,
                getString(R.string.document_failed_to_upload), action).show();
    }

    /**
     * The same single-OK alert as showUploadError, with the success message.
     */
    public void showSavedSuccess() {
        AlertView.AlertViewAction action = new AlertView.AlertViewAction(getString(R.string.ok), null);
        new AlertView(this, AlertView.AlertViewType.INFO, null,
                getString(R.string.document_successfully_updated), action).show();
    }

    /**
     * False when no document is loaded; otherwise PSPDFKit's modified flag for the document.
     */
    private boolean hasUnsavedChanges() {
        if (getDocument() == null) {
            return false;
        }

        return getDocument().wasModified();
    }

    /**
     * Stay dismisses the prompt and keeps the editor open; Leave finishes without saving. The
     * dismiss listener clears alertView so that later prompts can open.
     */
    private void promptToSaveChangesBeforeExiting() {
        AlertView.AlertViewAction stayAction = new AlertView.AlertViewAction(getString(R.string.stay), () -> {
            alertView.dismiss();
        });
        AlertView.AlertViewAction leaveAction = new AlertView.AlertViewAction(getString(R.string.leave), this::finish,
                AlertView.AlertViewActionColor.RED);

        alertView = new AlertView(this, AlertView.AlertViewType.INFO, getString(R.string.hold_on),
                getString(R.string.unsaved_changes_to_document_prompt));
        alertView.addAction(stayAction);
        alertView.addAction(leaveAction);

        alertView.setOnDismissListener((dialog) -> alertView = null);
        alertView.show();
    }

    /**
     * Progress dialog and upload call for the current upload. updateSiteFile sets both, and its
     * progress callbacks and the dialog's cancel action read them.
     */
    private UploadingDialog uploadingDialog;
    private Call uploadMediaCall;

    /**
     * Builds the more-options prompt from the flags. Edit, Download and Share appear only when
     * their flag is set, and Exit and Cancel are always added. For example, isDownloadable alone
     * gives Download, Exit and Cancel.
     */
    private void showMoreMenuPrompt() {
        // Returns while another prompt is still showing, so repeated taps open only one.
        if (alertView != null) {
            return;
        }

        AlertView.AlertViewAction editAction = new AlertView.AlertViewAction(
                getString(R.string.edit),
                () -> {
                    // The editing instance starts on top of this activity, which stays beneath it
                    // to receive the result in onActivityResult.
                    goToEditMode();
                    alertView.dismiss();
                }
        );

        AlertView.AlertViewAction downloadAction = new AlertView.AlertViewAction(
                getString(R.string.download),
                () -> {
                    // Download and Share both return RESULT_OK with the file and mark the choice
                    // by setting the data URI to the matching argument name, which the caller
                    // reads to pick the action.
                    Intent intent = new Intent();
                    intent.putExtra(FILE_ARGUMENT, file);
                    intent.setData(Uri.parse(DOWNLOADABLE_ARGUMENT));
                    setResult(RESULT_OK, intent);
                    finish();
                }
        );

        AlertView.AlertViewAction shareAction = new AlertView.AlertViewAction(
                getString(R.string.share_as_broadcast),
                () -> {
                    Intent intent = new Intent();
                    intent.putExtra(FILE_ARGUMENT, file);
                    intent.setData(Uri.parse(SHAREABLE_ARGUMENT));
                    setResult(RESULT_OK, intent);
                    finish();
                }
        );


        AlertView.AlertViewAction exitAction = new AlertView.AlertViewAction(
                getString(R.string.exit),
                this::finish,
                AlertView.AlertViewActionColor.RED);

        // Cancel has no listener of its own and only closes the prompt through the alert.
        AlertView.AlertViewAction cancelAction = new AlertView.AlertViewAction(
                getString(R.string.cancel),
                null,
                AlertView.AlertViewActionColor.RED);

        alertView = new AlertView(this, AlertView.AlertViewType.INFO, null,
                getString(R.string.what_would_you_like_to_do_with_this_file));
        if (isEditable) {
            alertView.addAction(editAction);
        }
        if (isDownloadable) {
            alertView.addAction(downloadAction);
        }
        if (isShareable) {
            alertView.addAction(shareAction);
        }
        alertView.addAction(exitAction);
        alertView.addAction(cancelAction);

        if (alertView != null) {
            alertView.setOnDismissListener((dialog) -> alertView = null);
            alertView.show();
        }
    }

    /**
     * Starts a new TitanPdfActivity on the same file URI with the editing configuration and the
     * EDITING_MODE extra, and passes titanDocument along for the upload step. Does nothing when no
     * document is loaded.
     */
    private void goToEditMode() {
        if (getDocument() == null) {
            return;
        }
        Intent intent = PdfActivityIntentBuilder
                .fromUri(this, getDocument().getDocumentSource().getFileUri())
                .configuration(getTitanConfiguration(this, true))
                .activityClass(TitanPdfActivity.class)
                .build();
        intent.putExtra(EDITING_MODE_ARGUMENT, true);
        intent.putExtra(DOCUMENT_ARGUMENT, titanDocument);
        startActivityForResult(intent, EDIT_ACTIVITY_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed save reloads the file from its URI, which picks up the edited content.
        // The reload triggers onDocumentLoaded, which adds the link annotations again.
        if (requestCode == EDIT_ACTIVITY_CODE && resultCode == EDIT_ACTIVITY_SAVED_CODE) {
            setDocumentFromUri(getDocument().getDocumentSource().getFileUri(), null);
        }
    }


    @Override
    public void onSetActivityTitle(final PdfActivityConfiguration configuration, final PdfDocument document) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (editingMode) {
                // The title depends only on editingMode, not on the document's own title.
                actionBar.setTitle(getString(R.string.edit_document));
            } else {
                actionBar.setTitle(getString(R.string.document));
            }

            actionBar.setHomeButtonEnabled(true);
        }
        // Don't let our superclass overwrite what we're doing.
    }

    /**
     * Shared PSPDFKit configuration for both modes: vertical scrolling; panels, printing, sharing,
     * thumbnails and annotation editing off; only link and underline annotations listed. The one
     * difference between the modes is form editing, which is on only when editingMode is true.
     */
    public static PdfActivityConfiguration getTitanConfiguration(final Context context, boolean editingMode) {
        final PdfActivityConfiguration.Builder confBuilder = new PdfActivityConfiguration.Builder(context)
                .scrollDirection(PageScrollDirection.VERTICAL)
                .scrollbarsEnabled(true)
                .hideDocumentTitleOverlay()
                .disableBookmarkList()
                .disableAnnotationEditing()
                .disableAnnotationList()
                .disableOutline()
                .disableDocumentInfoView()
                .textSelectionPopupToolbarEnabled(false)
                .listedAnnotationTypes(EnumSet.of(AnnotationType.LINK, AnnotationType.UNDERLINE))
                .disablePrinting()
                .restoreLastViewedPage(false)
                .hideSettingsMenu()
                .hideThumbnailGrid()
                .setThumbnailBarMode(ThumbnailBarMode.THUMBNAIL_BAR_MODE_NONE)
                .setSearchType(1)
                .annotationReplyFeatures(AnnotationReplyFeatures.DISABLED)
                .setAnnotationNoteHintingEnabled(false)
                .setEnabledShareFeatures(ShareFeatures.none())
                .setTabBarHidingMode(TabBarHidingMode.HIDE);

        if (editingMode) {
            confBuilder.enableFormEditing();
        } else {
            confBuilder.disableFormEditing();
        }

        return confBuilder.build();
    }

    @Override
    public void onDocumentLoaded(@NonNull PdfDocument document) {
        super.onDocumentLoaded(document);

        // Runs on every load in view mode, including the reload after an edit.
        if (!editingMode) {
            generateHyperLinkAnnotations(document);
        }
    }

    @Override
    public void onPageChanged(@NonNull PdfDocument document, int pageIndex) {
        super.onPageChanged(document, pageIndex);
    }

    /**
     * Runs the email, web and phone searches in turn; each adds its own links to the fragment.
     */
    private void generateHyperLinkAnnotations(PdfDocument document) {
        generateEmailLinkAnnotations(document);
        generateWebLinkAnnotations(document);
        generatePhoneLinkAnnotations(document);
    }

    /**
     * Searches the document with Android's phone-number pattern and links each match of at least
     * ten characters to a tel: URI built from the matched text. Shorter matches, such as the
     * eight-character 555-1234, are skipped. Returns early when no fragment is attached.
     */
    private void generatePhoneLinkAnnotations(PdfDocument document) {
        PdfFragment fragment = getPdfFragment();
        if (fragment == null) {
            return;
        }

        // The search takes its settings from the activity's current PSPDFKit configuration.
        TextSearch utils = new TextSearch(document, getConfiguration().getConfiguration());
        Collection<SearchResult> phones = utils.performSearch(android.util.Patterns.PHONE.pattern(),
                new SearchOptions.Builder()
                        .compareOptions(CompareOptions.REGULAR_EXPRESSION,
                                CompareOptions.CASE_INSENSITIVE).build());
        for (SearchResult result : phones) {
            if (result.textBlock.text.length() >= 10) {
                // A match can span several rectangles, for example across a line break; their
                // union becomes the link's bounding box.
                RectF rect = PdfUtils.createPdfRectUnion(result.textBlock.pageRects);

                LinkAnnotation link = new LinkAnnotation(result.pageIndex);
                link.setBoundingBox(rect);
                link.setAction(new UriAction("tel:" + result.textBlock.text));


                fragment.addAnnotationToPage(link, false);
            }
        }
    }

    private void generateWebLinkAnnotations(PdfDocument document) {
        PdfFragment fragment = getPdfFragment();
        if (fragment == null) {
            return;
        }

        TextSearch utils = new TextSearch(document, getConfiguration().getConfiguration());

        Collection<SearchResult> urls = utils.performSearch(android.util.Patterns.WEB_URL.pattern(),
                new SearchOptions.Builder()
                        .compareOptions(CompareOptions.REGULAR_EXPRESSION,
                                CompareOptions.CASE_INSENSITIVE).build());
        for (SearchResult result : urls) {
            RectF rect = PdfUtils.createPdfRectUnion(result.textBlock.pageRects);

            String url = result.textBlock.text;
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }
            LinkAnnotation link = new LinkAnnotation(result.pageIndex);
            link.setBoundingBox(rect);
            link.setAction(new UriAction(url+""));

            fragment.addAnnotationToPage(link, false);
        }

    }

    /**
     * Email matches become mailto: links over the same union of rectangles, with no length filter.
     */
    private void generateEmailLinkAnnotations(PdfDocument document) {
        PdfFragment fragment = getPdfFragment();
        if (fragment == null) {
            return;
        }

        TextSearch utils = new TextSearch(document, getConfiguration().getConfiguration());
        Collection<SearchResult> emails = utils.performSearch(android.util.Patterns.EMAIL_ADDRESS.pattern(),
                new SearchOptions.Builder()
                        .compareOptions(CompareOptions.REGULAR_EXPRESSION,
                                CompareOptions.CASE_INSENSITIVE).build());
        for (SearchResult result : emails) {
            RectF rect = PdfUtils.createPdfRectUnion(result.textBlock.pageRects);

            LinkAnnotation link = new LinkAnnotation(result.pageIndex);
            link.setBoundingBox(rect);
            link.setAction(new UriAction("mailto:" + result.textBlock.text));

            fragment.addAnnotationToPage(link, false);
        }
    }
}
