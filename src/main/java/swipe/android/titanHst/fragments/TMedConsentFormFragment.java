/*
 * Shows a consent-form PDF for an org unit and caches it in the app's external cache directory. If
 * no non-empty cached copy exists, it downloads the form through DownloadFilesTask. onCreateView
 * first checks the storage-write permission, then loads the cached file, starts a download, or
 * shows an error; a permission result with request code 2 also starts the download. Download
 * callbacks post to the main looper to update the donut progress and hand the finished file to
 * loadPDF. loadPDF renders the file and re-enables the Agree and Decline buttons unless a download
 * failed. Agree notifies the listener and goes back, Decline only goes back, and both do nothing
 * without a listener.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanOrgUnit;
import swipe.android.titanHst.utils.DownloadFilesTask;
import swipe.android.titanHst.utils.TitanUtils;

public class TMedConsentFormFragment extends BaseFragment
		implements OnPageChangeListener, OnLoadCompleteListener, OnErrorListener {

	private static final String TAG = "TMedConsentFormFragment";
	private DonutProgress progress;
	private PDFView pdfView;
	/**
	 * Page the viewer opens on; onPageChanged keeps it current, so a later loadPDF call resumes at
	 * the last viewed page.
	 */
	Integer pageNumber = 0;
	private TitanOrgUnit orgUnit;
	private String url;
	private Button agreeButton;
	private Button declineButton;
	TMedConsentFormFragmentListener listener;
	/**
	 * Set when a download fails; loadPDF checks it and then leaves both buttons disabled.
	 */
	private boolean failedToLoad = false;

	public interface TMedConsentFormFragmentListener {
		void selectedAgree();
	}

	/**
	 * The unit, URL and listener are stored as plain fields, not as fragment arguments.
	 */
	public static TMedConsentFormFragment newInstance(TitanOrgUnit unit, String url, TMedConsentFormFragmentListener listener) {
		TMedConsentFormFragment frag = new TMedConsentFormFragment();
		frag.orgUnit = unit;
		frag.url = url;
		frag.listener = listener;
		return frag;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reloadTitle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tmed_consent_form, container, false);
		pdfView = v.findViewById(R.id.pdfView);
		progress = v.findViewById(R.id.donut_progress);
		// A zero-width unfinished stroke means only the completed part of the ring is drawn.
		progress.setUnfinishedStrokeWidth(0);
		progress.setUnfinishedStrokeColor(getContext() == null ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.white));
		progress.setStartingDegree(270);
		progress.setFinishedStrokeWidth(20);
		progress.setFinishedStrokeColor(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary));

		declineButton = v.findViewById(R.id.button_decline);
		declineButton.setOnClickListener(view -> {
			if (listener != null) {
				goBack();
			}
		});
		agreeButton = v.findViewById(R.id.button_agree);
		agreeButton.setOnClickListener(view -> {
			if (listener != null) {
				listener.selectedAgree();
				goBack();
			}
		});
		pdfView.setVisibility(View.VISIBLE);
		if (!ApplicationPermissionsManager.permissionsGranted(getActivity(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Request code 2 must match the check in onRequestPermissionsResult.
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
		} else {
			if (fileExists()) {
				loadPDF(fileReference());
			} else {
				// createFile returns null only when creating the empty cache file throws
				// IOException; no download is tried and both buttons are disabled.
				if (createFile() == null) {
					hideLoadingView();
					unableToReadFile(true);
					return v;
				} else {
					downloadPDF();
				}
			}
		}
		reloadOptionsMenu();
		return v;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		if (requestCode == 2 && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			  // On a grant the download starts directly, without checking fileExists first.
			  downloadPDF();
		}
		// A denial passes false, which selects the longer message that mentions the media and
		// files permission.
		if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			hideLoadingView();
			unableToReadFile(false);
		}
	}


	/**
	 * Returns without doing anything when url is null. Every callback posts its UI work to the
	 * main looper, so views are only touched on the main thread, whichever thread
	 * DownloadFilesTask calls back on.
	 */
	private void downloadPDF() {
		if (url == null) {
			return;
		}
		File target = createFile();
		DownloadFilesTask downloadFile = new DownloadFilesTask(target,
				url,
				new DownloadFilesTask.DownloadProgress() {
					@Override
					public void onStart() {
						new Handler(Looper.getMainLooper()).post(() -> {
							progress.setProgress(0);
							progress.setVisibility(View.VISIBLE);
						});
					}

					@Override
					public void onComplete(File file) {
						new Handler(Looper.getMainLooper()).post(() -> {
							progress.setVisibility(View.INVISIBLE);
							loadPDF(file);
						});
					}

					@Override
					public void onError() {
						// Deletes the empty or partial target so a later fileExists check cannot
						// mistake it for a cached form.
						if (target != null) {
							target.delete();
						}
						new Handler(Looper.getMainLooper()).post(() -> {
							 failedToLoad = true;
							 progress.setVisibility(View.INVISIBLE);
							 unableToReadFile(true);
						});
					}

					@Override
					public void onProgress(float progress, float total) {
						new Handler(Looper.getMainLooper()).post(() -> {
							// Converts to a percentage; for example, 250 of 1000 gives (int)(250 *
							// 100 / 1000) = 25.
							TMedConsentFormFragment.this.progress.setProgress((int) (progress * 100/total));
						});
					}
				});
		downloadFile.execute();
	}

	/**
	 * Passing false selects the message with the permission hint. Both buttons are disabled and
	 * dimmed to 40% alpha so the user cannot answer a form that was not shown; loadPDF restores
	 * them.
	 */
	private void unableToReadFile(boolean wrongPermission) {
		String error = !wrongPermission ? ("Unable to load consent form. Please try again later."
				+ " You may need to enable the permission to allow access to media and files on your device.")
				: "Unable to load consent form. Please try again later.";
		hideLoadingView();
		showError( error);
		if (agreeButton != null) {
			agreeButton.setEnabled(false);
			agreeButton.setAlpha(0.4f);
		}
		if (declineButton != null) {
			declineButton.setEnabled(false);
			declineButton.setAlpha(0.4f);
		}
	}

	private void loadPDF(File file) {
		// Returns early if the views are gone, for example when a queued download callback runs
		// after onDestroy has cleared pdfView.
		if (pdfView == null || progress == null) {
			return;
		}
		progress.setVisibility(View.INVISIBLE);
		pdfView.setMaxZoom(10);
		pdfView.enableAnnotationRendering(false);
		// Opens at pageNumber and registers this fragment for page-change, load-complete and error
		// callbacks.
		pdfView.fromFile(file)
				.enableAntialiasing(true)
				.defaultPage(pageNumber)
				.onPageChange(TMedConsentFormFragment.this)
				.enableAnnotationRendering(true)
				.onLoad(TMedConsentFormFragment.this)
				.onError(TMedConsentFormFragment.this)
				.scrollHandle(new DefaultScrollHandle(getContext()))
				.spacing(10)
				.load();
		reloadOptionsMenu();
		// The buttons are enabled as soon as loading starts, before it completes; if rendering
		// then fails, onError disables them again.
		if (agreeButton != null && !failedToLoad ) {
			agreeButton.setEnabled(true);
			agreeButton.setAlpha(1f);
		}
		if (declineButton != null && !failedToLoad) {
			declineButton.setEnabled(true);
			declineButton.setAlpha(1f);
		}
	}

	@Override
	public void onDestroy() {
		pdfView = null;
		super.onDestroy();
	}


	@Override
	public String getTitleString() {
		return "Patient Agreement";
	}

	@Override
	public void onPageChanged(int page, int pageCount) {
		pageNumber = page;
	}

	@Override
	public void loadComplete(int nbPages) {
		hideLoadingView();
	}

	@Override
	public void onError(Throwable t) {
		hideLoadingView();
		unableToReadFile(true);
	}

	/**
	 * A zero-length file, such as the empty one createFile makes before a download, counts as
	 * absent.
	 */
	private boolean fileExists() {
		File file = fileReference();
		return file.exists() && file.length() > 0;
	}

	/**
	 * Returns the existing non-empty cached file, or creates an empty file at the same path for
	 * the download to fill; returns null only on IOException.
	 */
	public File createFile() {
		try {
			if (fileExists()) return fileReference();
			File file = fileReference();
			file.createNewFile();
			return file;
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * The name is the org unit id (or a random UUID if there is none), then "_", then the URL path
	 * with "/" replaced by "_". For example, id "42" and path "/forms/consent.pdf" give
	 * "42__forms_consent.pdf". If the URL is null or has no path, the exception is swallowed and
	 * the name is the id alone.
	 */
	private File fileReference() {
		String uid = UUID.randomUUID().toString();
		if (orgUnit != null && StringUtils.isNotEmpty(orgUnit.id)) {
			uid = orgUnit.id;
		}
		try {
			Uri uri = Uri.parse(url);
			String path = uri.getPath();
			String formatted = path.replace("/", "_");
			uid += "_" + formatted;
		} catch (Exception ex) {

		}
		return new File(getContext().getExternalCacheDir(), uid);
	}
}
