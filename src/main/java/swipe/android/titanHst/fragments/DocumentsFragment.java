/*
 * Shows the user's documents, grouped in TitanDocumentSet entries, as a filterable,
 * pull-to-refresh list fed by a DocumentsStore, and routes taps to image, video and PDF viewers
 * and to edit, delete, upload and offline-cache screens. Each store refresh, whether from
 * onCreate, onResume, a swipe, an upload or edit callback, a failed delete or the polling handler,
 * ends in updateAdapter. updateAdapter pushes the store's items into DocumentsAdapter, hides the
 * loading view and schedules another refresh while documents are still processing. Download and
 * share requests from the viewers and the video player result meet in selectedDownloadFile and
 * showPromptToShareAsBroadcast. downloadUrl and downloadTitle carry a pending download across the
 * confirmation dialog and the permission request.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.VideoPlayerActivity;
import swipe.android.titanHst.adapters.DocumentsAdapter;
import swipe.android.titanHst.api.ApiCache;
import swipe.android.titanHst.api.DocumentsApi;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.data.DocumentsStore;
import swipe.android.titanHst.data.TitanDocumentSet;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.fragments.broadcasts.BroadcastMessageSharer;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.model.TitanFileAttachment;
import swipe.android.titanHst.model.TitanOrgUnitConfiguration;
import swipe.android.titanHst.model.user.TitanUserPreferences;
import swipe.android.titanHst.views.AlertView;

public class DocumentsFragment extends BaseFragment implements DocumentsAdapter.DocumentsAdapterListener, FullImageFragment.FullImageShareListener, UploadDocumentFragment.UploadDocumentListener, FullImageFragment.FullImageDownloadListener, EditDocumentFragment.EditDocumentListener, SearchView.OnQueryTextListener, PDFOpenerFragment.PDFViewerShareListener, PDFOpenerFragment.PDFViewerDownloadListener, OfflineAccessFragment.OfflineAccessFragmentListener {
	
	/**
	 * Lets onActivityResult pick out the result of VideoPlayerActivity.
	 */
	private final static int VIDEO_PLAYER_REQUEST_CODE = 111;
	private List<TitanDocumentSet> documentSets = new ArrayList<>();
	private DocumentsAdapter documentsAdapter;
	private DocumentsStore documentsStore;
	/**
	 * Set by selectedDownloadFile and read later by downloadFile, which takes no arguments because
	 * it runs from a dialog action or a permission result.
	 */
	private String downloadUrl;
	private String downloadTitle;
	/**
	 * Megabyte limit from the user's preferences, or null when there are none; passed to the
	 * adapter and to DocumentsStore.cacheFiles.
	 */
	private Integer cacheSizeSetting = null;
	/**
	 * Only controls whether the "me" menu item is shown.
	 */
	private boolean isBaseTabFragment = false;
	/**
	 * Posts the delayed refreshes of checkProcessingDocuments; onPause removes them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * The store and flag go straight into fields, not arguments, so they must be set through this
	 * factory before onCreate runs.
	 */
	public static DocumentsFragment newInstance(DocumentsStore documentsStore, boolean isBaseTabFragment) {
		DocumentsFragment documentsFragment = new DocumentsFragment();
		documentsFragment.documentsStore = documentsStore;
		documentsFragment.isBaseTabFragment = isBaseTabFragment;
		return documentsFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset first so that a user without preferences leaves the setting null.
		cacheSizeSetting = null;
		TitanUserPreferences preferences = getUser().getUserPreferences();
		if (preferences != null) {
			cacheSizeSetting = preferences.getAppFilesCacheSizeMegabytes();
		}
		
		documentsAdapter = new DocumentsAdapter(getActivity(), getUser(), documentsStore, cacheSizeSetting, this);
		
		// The callback ignores the sets it is given; updateAdapter reads them from the store
		// itself.
		documentsStore.refresh(docsSets -> updateAdapter());
		
		// show the loading view
		showLoadingView();
		
		reloadOptionsMenu();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_documents, container, false);
		
		RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.refresh);
		// The spinner started by the swipe is stopped in updateAdapter once the refresh finishes.
		swipeRefreshLayout.setOnRefreshListener(() -> documentsStore.refresh(list -> updateAdapter()));
		
		// Shows the spinner for a refresh begun before the view existed, such as the one from
		// onCreate.
		if (documentsStore.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(true);
		}
		
		// If the adapter is not attached here, updateAdapter attaches it once the view exists.
		if (documentsAdapter != null) {
			recyclerView.setAdapter(documentsAdapter);
		}
		
		SearchView searchView = rootView.findViewById(R.id.searchView);
		// Lets the search field take the full available width instead of its default maximum.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		searchView.setIconifiedByDefault(false);
		searchView.setIconified(false);
		searchView.setQueryHint(getString(R.string.filter_site_files));
		searchView.setOnQueryTextListener(this);
		// Opened expanded but without focus, so the keyboard does not appear as the screen opens.
		searchView.clearFocus();
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume refreshes the list, which also restarts the polling stopped in onPause.
		documentsStore.refresh(list -> updateAdapter());
		showLoadingView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Polling for processing documents stops here; the refresh in onResume starts it again.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void selectedDownloadFile(String url, String title, TitanDocumentType documentType) {
		// Kept in fields because the Download action calls downloadFile with no arguments.
		this.downloadUrl = url;
		this.downloadTitle = title;
		
		String downloadAction = getString(R.string.download);
		String cancelAction = getActivity().getString(R.string.cancel);
		String message = getString(R.string.are_you_sure_you_want_to_download) + " " + documentType.toString() + "?";
		final AlertView.AlertViewAction cancel = new AlertView.AlertViewAction(cancelAction, null, AlertView.AlertViewActionColor.RED);
		final AlertView.AlertViewAction download = new AlertView.AlertViewAction(downloadAction, this::downloadFile, AlertView.AlertViewActionColor.BLUE);
		AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, downloadAction, message, download, cancel);
		alertView.show();
	}
	
	@Override
	public void selectedShareImage(Bitmap image, String title, String mediaId) {
		// An image is shared as a bitmap attachment with its title.
		TitanFileAttachment attachment = new TitanFileAttachment(image, title);
		showPromptToShareAsBroadcast(mediaId, attachment);
	}
	
	@Override
	public void selectedSharePDF(File pdfFile, String title, String mediaId) {
		// A PDF is shared as a file Uri typed as DOCUMENT, with the title set afterwards.
		TitanFileAttachment attachment = new TitanFileAttachment(Uri.fromFile(pdfFile), TitanDocumentType.DOCUMENT, false);
		attachment.title = title;
		showPromptToShareAsBroadcast(mediaId, attachment);
	}
	
	/**
	 * Called from onActivityResult when the video player or request code 200 asks to share a
	 * video.
	 */
	public void selectedShareVideo(TitanFile titanFile) {
		TitanFileAttachment fileAttachment = new TitanFileAttachment(titanFile, TitanDocumentType.VIDEO);
		fileAttachment.title = titanFile.name;
		showPromptToShareAsBroadcast(titanFile.mediaId, fileAttachment);
	}
	
	private void showPromptToShareAsBroadcast(String mediaId, TitanFileAttachment fileAttachment) {
		// getString needs an attached context, so a detached fragment returns without a prompt.
		if (getContext() == null) {
			return;
		}
		
		String title = getString(R.string.share_as_broadcast);
		
		final AlertView.AlertViewAction cancel = new AlertView.AlertViewAction(getString(R.string.cancel), null, AlertView.AlertViewActionColor.RED);
		// A user who may send both kinds picks emergency, standard or cancel; one who may send
		// only standard broadcasts gets share or cancel in a vertical layout; otherwise, or with
		// no user, no dialog appears.
		if (getUser() != null && getUser().sendsBroadcasts && getUser().sendsEmergencyBroadcasts) {
			// ask the user which type of broadcast to share it in
			String message = getString(R.string.share_document_as_which_broadcast);
			final AlertView.AlertViewAction emergency = new AlertView.AlertViewAction(getString(R.string.emergency_broadcast), () -> shareDocumentInBroadcast(mediaId, fileAttachment, true));
			final AlertView.AlertViewAction standard = new AlertView.AlertViewAction(getString(R.string.standard_broadcast), () -> shareDocumentInBroadcast(mediaId, fileAttachment, false));
			
			AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, message, emergency, standard, cancel);
			alertView.show();
		} else if (getUser() != null && getUser().sendsBroadcasts) {
			String message = getString(R.string.share_document_as_broadcast);
			
			final AlertView.AlertViewAction share = new AlertView.AlertViewAction(getString(R.string.share), () -> shareDocumentInBroadcast(mediaId, fileAttachment, false));
			AlertView alertView = new AlertView(getActivity(), AlertView.AlertViewType.INFO, title, message, share, cancel, AlertView.AlertViewOrientation.VERTICAL);
			alertView.show();
		}
	}
	
	private void downloadFile() {
		
		// check that it has the permission
		if (!ApplicationPermissionsManager.permissionsGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// without the permission the download would fail, so ask for it instead
			
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			
			// Request code 2 matches the case in onRequestPermissionsResult, which calls
			// downloadFile again once permission is granted.
			return;
		}
		
		try {
			// Any exception while parsing, building or enqueueing the request, for instance
			// DownloadManager.Request rejecting a non-HTTP(S) URI, ends in the error message
			// below.
			Uri url = Uri.parse(downloadUrl);
			
			DownloadManager.Request request = new DownloadManager.Request(url);
			// The file lands in the public Downloads folder, with downloadTitle used as its file
			// name.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadTitle);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.allowScanningByMediaScanner();
			// If the system service is unavailable nothing is enqueued and no error is shown.
			DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
			if (manager != null) {
				manager.enqueue(request);
			}
		} catch (Exception e) {
			showError(R.string.unable_to_download_file_please_try_again_later);
			e.printStackTrace();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: {
				// An empty result array, as when the request is interrupted, is treated like a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					downloadFile();
				} else {
					showError(R.string.unable_to_download_file_please_try_again_later);
				}
			}
		}
	}
	
	@Override
	public void finishedUploadingDocument() {
		// when we upload a document lets refresh the list from the server
		documentsStore.refresh(list -> updateAdapter());
	}
	
	@Override
	public void finishedEditingDocument() {
		// when we edit a document lets refresh the list from the server
		documentsStore.refresh(list -> updateAdapter());
	}
	
	private void shareDocumentInBroadcast(String mediaId, TitanFileAttachment fileAttachment, boolean isEmergency) {
		// Sharing happens only when the hosting activity implements BroadcastMessageSharer;
		// otherwise the choice has no effect.
		if (getActivity() != null && getActivity() instanceof BroadcastMessageSharer) {
			((BroadcastMessageSharer) getActivity()).shareMediaInBroadcastMessage(mediaId, fileAttachment, isEmergency);
		}
	}
	
	/**
	 * Store and handler callbacks can arrive after the fragment is torn down or its view is gone,
	 * hence the null and getView guards.
	 */
	private void updateAdapter() {
		if (documentsAdapter == null) {
			return;
		}
		if (documentsStore == null) {
			return;
		}
		// This local list shadows the documentSets field; the field is not updated.
		List<TitanDocumentSet> documentSets = this.documentsStore.getItems();
		hideLoadingView();
		if (documentsAdapter != null) {
			documentsAdapter.updateDocuments(documentSets);
		}
		// Called before the view checks, so polling does not depend on the view existing.
		checkProcessingDocuments();
		if (getView() != null) {
			((SwipeRefreshLayout) getView().findViewById(R.id.refresh)).setRefreshing(false);
			// Attaches the adapter if onCreateView ran while it was still missing.
			if (((RecyclerView) getView().findViewById(R.id.recycler_view)).getAdapter() == null) {
				((RecyclerView) getView().findViewById(R.id.recycler_view)).setAdapter(documentsAdapter);
			}
		}
	}
	
	// refresh again after a delay while documents are still processing
	private void checkProcessingDocuments() {
		// isResumed keeps a refresh that completes after onPause from starting a new polling
		// chain.
		if (isResumed() && documentsStore != null && documentsStore.hasProcessingDocuments()) {
			// While the store reports documents still processing, the list is refreshed again
			// after 5000 ms. Each refresh ends in updateAdapter, which calls this again, so
			// polling repeats until nothing is processing or the screen pauses (see onPause).
			// A waiting refresh is replaced, so one chain runs. The callback runs on the main looper
			// independently of the view, which is why updateAdapter checks for nulls and getView.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(() -> documentsStore.refresh(list -> updateAdapter()), 5000);
		}
	}
	
	//
	// Item click listeners
	//
	
	@Override
	public void clickedDocument(TitanDocument document) {
		// The org unit's DOWNLOADABLE_DOCUMENTS configuration controls download in all three
		// viewers.
		boolean canDownload = document.orgUnit.hasConfiguration(TitanOrgUnitConfiguration.DOWNLOADABLE_DOCUMENTS);
		// Images open in FullImageFragment, videos in VideoPlayerActivity, and every other type in
		// PDFOpenerFragment.
		if (document.type == TitanDocumentType.IMAGE) {
			FullImageFragment imageFragment = FullImageFragment.newInstance(document);
			if (canDownload) {
				imageFragment.setDownloadListener(this);
			}
			// Sharing is offered only when the user may send broadcasts in the document's org
			// unit.
			if (getUser() != null && getUser().orgUnitsWithSendBroadcastPermissions().contains(document.orgUnit)) {
				imageFragment.setShareListener(this);
			}
			goToFragment(imageFragment);
		} else if (document.type == TitanDocumentType.VIDEO) {
			Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
			// The video activity sends a file back under this same key, and onActivityResult reads
			// it from there.
			intent.putExtra("TITAN_FILE_ARGUMENT", document);
			if (getUser() != null && getUser().orgUnitsWithSendBroadcastPermissions().contains(document.orgUnit)) {
				intent.putExtra("USER_CAN_SHARE_ARGUMENT", true);
			}
			if (canDownload) {
				intent.putExtra("USER_CAN_DOWNLOAD_ARGUMENT", true);
			}
			startActivityForResult(intent, VIDEO_PLAYER_REQUEST_CODE);
		} else {
			Log.d("Documents", "clickedDocument: doc url" + document.url);
			// The third argument is true only when the document is editable and the user manages
			// documents in its org unit.
			PDFOpenerFragment rightPane = PDFOpenerFragment.newInstance(document, canDownload, document.isEditable() && getUser().orgUnitsWithManageDocumentsPermissions().contains(document.orgUnit));
			// Share and download listeners are attached only to documents that have a mediaId.
			if (document.mediaId != null) {
				if (getUser() != null && getUser().orgUnitsWithSendBroadcastPermissions().contains(document.orgUnit)) {
					rightPane.setShareListener(this);
				}
			}
			if (document.mediaId != null) {
				if (canDownload) {
					rightPane.setDownloadListener(this);
				}
			}
			goToFragment(rightPane);
		}
	}
	
	@Override
	public void clickedEditDocument(TitanDocument titanDocument) {
		if (getActivity() == null) {
			return;
		}
		
		EditDocumentFragment editDocumentFragment = EditDocumentFragment.newInstance(titanDocument);
		// The listener brings the edit result back to finishedEditingDocument, which refreshes the
		// list.
		editDocumentFragment.setListener(this);
		goToFragment(editDocumentFragment);
	}
	
	@Override
	public void clickedDeleteDocument(TitanDocument titanDocument) {
		if (getActivity() == null) {
			return;
		}
		
		Resources resources = getActivity().getResources();
		
		String confirm = resources.getString(R.string.confirm);
		String message = resources.getString(R.string.are_you_sure_you_want_to_delete) + " " + titanDocument.name + "?";
		final AlertView.AlertViewAction cancel = new AlertView.AlertViewAction(resources.getString(R.string.cancel), null);
		// The document is deleted only when the user taps Delete; Cancel leaves it unchanged.
		final AlertView.AlertViewAction confirmAction = new AlertView.AlertViewAction(resources.getString(R.string.delete), () -> deleteEmergencyDocument(titanDocument), AlertView.AlertViewActionColor.RED);
		
		AlertView confirmationAlert = new AlertView(getActivity(), AlertView.AlertViewType.INFO, confirm, message, confirmAction, cancel);
		confirmationAlert.show();
	}
	
	@Override
	public void clickedOfflineAccess() {
		if (getActivity() == null) {
			return;
		}
		
		// Offline file access needs API 24 (N) or later; older devices get an error instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			showError(R.string.device_does_not_support_offline_file_access);
			return;
		}
		
		// Passing this fragment lets the offline screen call fileCacheSettingsChanged when the
		// user changes the cache size.
		OfflineAccessFragment offlineAccessFragment = OfflineAccessFragment.newInstance(this);
		
		goToFragment(offlineAccessFragment);
	}
	
	//
	// Offline Access Listener
	//
	
	@Override
	public void fileCacheSettingsChanged() {
		// Same API 24 gate as clickedOfflineAccess, since the setting can only change on those
		// devices.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return;
		}
		
		cacheSizeSetting = null;
		TitanUserPreferences preferences = getUser().getUserPreferences();
		if (preferences != null) {
			cacheSizeSetting = preferences.getAppFilesCacheSizeMegabytes();
		}
		
		documentsAdapter.setCacheSizeSetting(cacheSizeSetting);
		// The store reports each document as it is cached so its row updates on its own, then
		// finishedFilesCache reloads the whole list.
		documentsStore.cacheFiles(cacheSizeSetting, new DocumentsStore.DocumentsStoreCacheListener() {
			@Override
			public void onProgressDocumentCached(TitanDocument titanDocument) {
				if (documentsAdapter != null) {
					documentsAdapter.updateDocument(titanDocument);
				}
			}
			
			@Override
			public void finishedFilesCache() {
				updateAdapter();
			}
		});
	}
	
	private void deleteEmergencyDocument(TitanDocument titanDocument) {
		if (titanDocument == null) {
			return;
		}
		
		// The API instance is bound to the core of the document's org unit.
		final DocumentsApi documentsApi = ApiCache.coreApi(titanDocument.orgUnit.core, DocumentsApi.class);
		
		showLoadingView();
		
		// On success the row is removed locally without a refetch, and the success message shows
		// only if the adapter still exists; on failure the list is refetched so it matches the
		// server again.
		documentsApi.deleteDocument(titanDocument, (success, response) -> {
			hideLoadingView();
			
			if (success) {
				if (documentsAdapter != null) {
					showSuccess(R.string.document_successfully_deleted);
					documentsAdapter.removeDocument(titanDocument);
				}
			} else {
				showError(R.string.failed_to_delete_document);
				documentsStore.refresh(list -> updateAdapter());
			}
		});
	}
	
	//
	// Menu cycle methods
	//
	
	@Override
	public void inflateMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.documents_menu, menu);
		// Upload is hidden when the user manages documents in no org unit; with no user it stays
		// visible.
		if (getUser() != null && getUser().orgUnitsWithManageDocumentsPermissions().isEmpty()) {
			menu.findItem(R.id.upload_item).setVisible(false);
		}
		
		menu.findItem(R.id.me).setVisible(isBaseTabFragment);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK && requestCode == VIDEO_PLAYER_REQUEST_CODE) {
			// When the player sets both flags, download is handled first and share is skipped.
			TitanFile file = (TitanFile) intent.getSerializableExtra("TITAN_FILE_ARGUMENT");
			if (intent.getBooleanExtra("USER_HAS_DOWNLOADED_ARGUMENT", false)) {
				selectedDownloadFile(file.url, file.name, TitanDocumentType.VIDEO);
			} else if (intent.getBooleanExtra("USER_HAS_SHARED_ARGUMENT", false)) {
				selectedShareVideo(file);
			}
		} else if (requestCode == 200 && intent != null && intent.getData() != null) {
			TitanFile file = (TitanFile) intent.getSerializableExtra("FILE");
			String data = intent.getData().toString();
			if (data.equals("DOWNLOADABLE")) {
				selectedDownloadFile(file.url, file.name, TitanDocumentType.VIDEO);
			} else if (data.equals("SHAREABLE")) {
				selectedShareVideo(file);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.upload_item) {
			// The listener sends the upload result to finishedUploadingDocument, which refreshes
			// the list.
			UploadDocumentFragment uploadDocumentFragment = new UploadDocumentFragment();
			uploadDocumentFragment.setListener(this);
			goToFragment(uploadDocumentFragment);
			return true;
		} else if (item.getItemId() == R.id.me) {
			goToFragment(new MeFragment());
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean shouldGoBack() {
		// Back is blocked while the loading view is visible, for example during a delete or a
		// refresh.
		return !loadingViewVisible();
	}
	
	@Override
	public int getTitleStringId() {
		return R.string.documents_and_materials;
	}
	
	//
	// Listeners for the Search View
	//
	@Override
	public boolean onQueryTextSubmit(String query) {
		// do nothing
		return false;
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		if (documentsAdapter != null) {
			// Each keystroke filters the list; returning false leaves the SearchView's own default
			// handling in place.
			documentsAdapter.setDocumentFilter(newText);
		}
		return false;
	}
}
