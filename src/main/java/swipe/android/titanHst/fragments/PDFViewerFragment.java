/*
 * Shows a PDF inside a fragment, loading it from a caller-supplied Uri, from a file already cached
 * in the external cache directory, or by downloading the url into that cache first. onCreateView
 * picks the source, checks storage permission and requests it when missing, and
 * onRequestPermissionsResult resumes the same choice once the user answers. Download progress
 * drives a donut indicator, and the finished file goes to the PDFView builder, which reports back
 * through the page-change, load and error callbacks. When reading fails and a url is known, the
 * fragment hides the PDF view and loads the url in a WebView with JavaScript off; otherwise it
 * shows an error. Share and download menu items appear only when the matching listener is set, and
 * the setters refresh the menu.
 */
package swipe.android.titanHst.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.utils.DownloadFilesTask;
import swipe.android.titanHst.utils.TitanUtils;

/**
 * Registers itself as the PDFView page, load and error listener, so the page number and the
 * fallback logic live in this class.
 */
public class PDFViewerFragment extends BaseFragment implements OnPageChangeListener, OnLoadCompleteListener, OnErrorListener {
    private static final String TAG = PDFViewerFragment.class.getSimpleName();

    private static final String TITLE_ARGUMENT = "TITLE";
    private static final String URL_ARGUMENT = "URL";
    private static final String MEDIA_ID_ARGUMENT = "MEDIA_ID";
    private static final String FILE_ARGUMENT = "FILE";
    private static final String URI_STATE = "URI";
    private static final String DOWNLOADABLE_STATE = "DOWNLOADABLE";

    /**
     * Passed through unchanged to the share listener; the factories without a TitanFile set it to
     * an empty string.
     */
    private String mediaId;

    /**
     * May be null; when present, its mediaId (or id) names the cached file and it is required for
     * sharing.
     */
    private TitanFile file;
    private PDFView pdfView;
    private WebView webView;
    private DonutProgress progress;
    /**
     * Restored from saved state in onCreate, because the factories set it on the instance and not
     * in the arguments.
     */
    private boolean pdfIsDownloadable = false;

    /**
     * Takes title, url and media id from the file itself; the download item stays hidden because
     * the flag keeps its default false.
     */
    public static PDFViewerFragment newInstance(TitanFile file) {

        Bundle args = new Bundle();

        PDFViewerFragment fragment = new PDFViewerFragment();

        args.putSerializable(FILE_ARGUMENT, file);
        args.putString(TITLE_ARGUMENT, file.name);
        args.putString(URL_ARGUMENT, file.url);
        args.putString(MEDIA_ID_ARGUMENT, file.mediaId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the caller override the url, media id and title that would otherwise come from the
     * file.
     */
    public static PDFViewerFragment newInstance(TitanFile file, String url, String mediaId, String documentTitle) {
        Bundle args = new Bundle();

        PDFViewerFragment fragment = new PDFViewerFragment();

        args.putSerializable(FILE_ARGUMENT, file);
        args.putString(TITLE_ARGUMENT, documentTitle);
        args.putString(URL_ARGUMENT, url);
        args.putString(MEDIA_ID_ARGUMENT, mediaId);
        fragment.setArguments(args);
        return fragment;
    }

    public static PDFViewerFragment newInstance(TitanFile file, String url, String mediaId, String documentTitle, boolean enableDownloadFile) {
        Bundle args = new Bundle();

        PDFViewerFragment fragment = new PDFViewerFragment();

        // This flag and uri live on this instance, not in the arguments; they are carried across
        // recreation in the saved state.
        fragment.pdfIsDownloadable = enableDownloadFile;
        args.putSerializable(FILE_ARGUMENT, file);
        args.putString(TITLE_ARGUMENT, documentTitle);
        args.putString(URL_ARGUMENT, url);
        args.putString(MEDIA_ID_ARGUMENT, mediaId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without a file, the cache name comes from the title, or a random UUID when the title is
     * empty.
     */
    public static PDFViewerFragment newInstance(String url, String documentTitle) {
        Bundle args = new Bundle();

        PDFViewerFragment fragment = new PDFViewerFragment();

        fragment.pdfIsDownloadable = false;
        args.putSerializable(FILE_ARGUMENT, null);
        args.putString(TITLE_ARGUMENT, documentTitle);
        args.putString(URL_ARGUMENT, url);
        args.putString(MEDIA_ID_ARGUMENT, "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The url argument is null, so onCreateView and onRequestPermissionsResult take the Uri branch
     * and never download.
     */
    public static PDFViewerFragment newInstance(Uri uri, String documentTitle) {
        Bundle args = new Bundle();

        PDFViewerFragment fragment = new PDFViewerFragment();

        fragment.pdfIsDownloadable = false;
        args.putSerializable(FILE_ARGUMENT, null);
        args.putString(TITLE_ARGUMENT, documentTitle);
        args.putString(URL_ARGUMENT, null);
        // Not kept in the arguments, so onSaveInstanceState stores it and onCreate restores it.
        fragment.uri = uri;
        args.putString(MEDIA_ID_ARGUMENT, "");
        fragment.setArguments(args);
        return fragment;
    }

    private String title;
    private String url;
    PDFViewerShareListener shareListener;
    PDFViewerDownloadListener downloadListener;
    /**
     * Only the current page is recorded, and it is not put in the saved state, so it survives
     * reloads within this instance only.
     */
    Integer pageNumber = 0;
    /**
     * Set only when the WebView fallback starts; stopWebView destroys the WebView only when this
     * is true.
     */
    private boolean isShowingWebView = false;

    /**
     * Reads the arguments first and then the saved state, so a restored uri and download flag
     * replace the ones the factory set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(TITLE_ARGUMENT);
            mediaId = getArguments().getString(MEDIA_ID_ARGUMENT);
            url = getArguments().getString(URL_ARGUMENT);
            file = (TitanFile) getArguments().getSerializable(FILE_ARGUMENT);
        }

        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable(URI_STATE);
            pdfIsDownloadable = savedInstanceState.getBoolean(DOWNLOADABLE_STATE, false);
        }

        if (file != null) {
            Log.i(TAG, "File URL: " + file.url);
        }
        reloadTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(URI_STATE, uri);
        outState.putBoolean(DOWNLOADABLE_STATE, pdfIsDownloadable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pdf_viewer, container, false);
        pdfView = (PDFView) rootView.findViewById(R.id.pdfView);
        webView = (WebView) rootView.findViewById(R.id.web_view);
        progress = (DonutProgress) rootView.findViewById(R.id.donut_progress);

        // A zero-width unfinished stroke starting at 270 degrees draws only the completed arc,
        // beginning at the top.
        progress.setUnfinishedStrokeWidth(0);
        progress.setUnfinishedStrokeColor(getContext() == null ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.white));
        progress.setStartingDegree(270);
        progress.setFinishedStrokeWidth(20.0f);
        progress.setFinishedStrokeColor(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary));

        // The PDF view is the default; the WebView appears only through loadWebView.
        pdfView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        // The client is installed before any load, so a fallback loadUrl already has the link
        // routing and the loading-view hooks.
        configureWebView(webView);

        // The request code 2 here must match the check in onRequestPermissionsResult, which
        // finishes the load after the user answers.
        if (ApplicationPermissionsManager.permissionsGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // A Uri-only instance has no url, so it is read directly and nothing is cached.
            if (url == null && uri != null) {
                loadPDF(uri);
            } else if (fileExists()) {
                Log.i(TAG, "onCreateView: fileExists " + fileReference());
                loadPDF(fileReference());
            } else {
                // Creates an empty placeholder that DownloadFilesTask writes into; a null result
                // means the file could not be created.
                File newFileLocation = createFile();
                Log.i(TAG, "onCreateView: no file. new file location: " + newFileLocation);
                if (newFileLocation == null) {
                    hideLoadingView();
                    unableToReadFile();
                    // Returning here skips reloadOptionsMenu, so the menu keeps its previous state
                    // on this path.
                    return rootView;
                } else {
                    Log.i(TAG, "onCreateView: need ot download pdf");
                    downloadPDF();
                }
            }
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 2);
        }

        reloadOptionsMenu();

        return rootView;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_menu, menu);
        // Sharing is offered only to users who send broadcasts or emergency broadcasts, and only
        // with a file and a share listener.
        if (getUser() != null && (getUser().sendsBroadcasts || getUser().sendsEmergencyBroadcasts)) {
            menu.findItem(R.id.share).setVisible((file != null) && shareListener != null);
        } else {
            menu.findItem(R.id.share).setVisible(false);
        }

        if (downloadListener != null && pdfIsDownloadable) {
            menu.findItem(R.id.download).setVisible(true);
        } else {
            menu.findItem(R.id.download).setVisible(false);
        }
    }

    /**
     * Returns false when the download listener is missing, so the selection is left for other
     * handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (shareListener != null && (file != null) && item.getItemId() == R.id.share) {
            // Shares the cached file location built from the same file reference used for loading.
            shareListener.selectedSharePDF(fileReference(), title, mediaId);
            return true;
        } else if (pdfIsDownloadable && getContext() != null && item.getItemId() == R.id.download) {
            if (downloadListener != null) {
                downloadListener.selectedDownloadFile(url, title, TitanDocumentType.DOCUMENT);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A Uri without a url is loaded directly; downloadPDF returns at once when url is null.
                if (url == null && uri != null) {
                    loadPDF(uri);
                } else {
                    downloadPDF();
                }
            } else {
                hideLoadingView();
                unableToReadFile();
            }
        }
    }

    /**
     * With no url there is nothing to fetch; the permission path still calls this for url-based
     * instances.
     */
    private void downloadPDF() {
        if (url == null) return;

        // createFile may return an existing cache file, which the task then receives as its
        // target.
        DownloadFilesTask downloadFilesTask = new DownloadFilesTask(createFile(), url, new DownloadFilesTask.DownloadProgress() {
            @Override
            public void onStart() {
                // Each callback posts to the main looper, so the view changes run on the UI thread
                // whichever thread the task calls from.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    Log.i(TAG, "onStart: ");
                    progress.setProgress(0f);
                    progress.setVisibility(View.VISIBLE);

                });

            }

            @Override
            public void onComplete(File file) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    Log.i(TAG, "onComplete: ");
                    progress.setVisibility(View.INVISIBLE);
                    // The posted loadPDF returns early if pdfView was cleared in onDestroy before
                    // this runs.
                    loadPDF(file);
                });
            }

            @Override
            public void onError() {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    Log.i(TAG, "onError: ");
                    progress.setVisibility(View.INVISIBLE);
                    unableToReadFile();
                });
            }

            @Override
            public void onProgress(float checked, float filesize) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    Log.i(TAG, "onProgress: ");
                    // Converts bytes to a percentage, for example 512 of 2048 gives 25; with
                    // filesize 0 the float division gives NaN or Infinity, which the cast turns
                    // into 0 or Integer.MAX_VALUE.
                    progress.setProgress((int) ((checked * 100) / filesize));
                });

            }
        });

        downloadFilesTask.execute();
    }

    /**
     * Shared failure path for download errors, PDF render errors, denied permission and file
     * creation failure: fall back to the web page when a url exists, else show a message.
     */
    private void unableToReadFile() {
        if (url != null) {
            isShowingWebView = true;
            loadWebView();
        } else {
            showError("Unable to read file.");
        }
    }

    /**
     * Does nothing once the views are gone, so a late failure after teardown cannot touch detached
     * views.
     */
    private void loadWebView() {
        if (pdfView != null && webView != null && progress != null) {
            pdfView.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }
    }


    /**
     * Hides the progress indicator and opens the file at the last recorded page; loadComplete or
     * onError then hides the loading view.
     */
    private void loadPDF(File newFileReference) {
        if (pdfView == null || progress == null) return;
        progress.setVisibility(View.INVISIBLE);
        pdfView.setMaxZoom(10.0f);
        pdfView.enableAnnotationRendering(false);
        pdfView.fromFile(newFileReference).enableAntialiasing(true).defaultPage(pageNumber).onPageChange(this).enableAnnotationRendering(true).onLoad(this).onError(this).scrollHandle(new DefaultScrollHandle(getContext()))
                .spacing(10).load();
        reloadOptionsMenu();
    }

    /**
     * Same rendering setup as the File overload, reading from a content or file Uri instead.
     */
    private void loadPDF(Uri uri) {
        if (pdfView == null || progress == null) return;
        progress.setVisibility(View.INVISIBLE);
        pdfView.setMaxZoom(10.0f);
        pdfView.enableAnnotationRendering(false);
        pdfView.fromUri(uri).enableAntialiasing(true).defaultPage(pageNumber).onPageChange(this).enableAnnotationRendering(true).onLoad(this).onError(this).scrollHandle(new DefaultScrollHandle(getContext()))
                .spacing(10).load();

        reloadOptionsMenu();
    }

    /**
     * Refreshes the menu so the share item can appear once a listener is attached.
     */
    public void setShareListener(PDFViewerShareListener shareListener) {
        this.shareListener = shareListener;
        reloadOptionsMenu();
    }

    public void setDownloadListener(PDFViewerDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        reloadOptionsMenu();
    }

    private void configureWebView(WebView webView) {

        WebSettings webSettings = webView.getSettings();
        // Pages load without scripts; link clicks are routed by shouldOverrideUrlLoading below.
        webSettings.setJavaScriptEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap favicon) {
                showLoadingView();
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoadingView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone, mail and PDF links go to another app through ACTION_VIEW, and returning
                // true stops the WebView from loading them.
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);

                    return true;
                } else {
                    // URLs that do not parse to a host fall through to return false and load in
                    // the WebView.
                    if (Uri.parse(url) != null && Uri.parse(url).getHost() != null) {
                        // Own-domain pages (other than the web app host) stay in the web view; everything else opens externally
                        if (!Uri.parse(url).getHost().endsWith("web.vendor.example") && Uri.parse(url).getHost().endsWith("vendor.example")) {
                            return false;
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            view.getContext().startActivity(intent);
                            return true;
                        }
                    }
                }

                return false;
            }
        });

    }

    /**
     * Releases the WebView when the fragment is dismissed, without waiting for onDestroy.
     */
    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();
        stopWebView();
    }

    @Override
    public void onDestroy() {
        // Clearing pdfView makes any download callback still queued skip loadPDF.
        pdfView = null;
        stopWebView();
        super.onDestroy();
    }

    /**
     * Nulling the field after destroy makes a second call, from dismissal and then onDestroy, a
     * no-op.
     */
    private void stopWebView() {
        if (webView != null && isShowingWebView) {
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Stores the page so a later loadPDF in this instance reopens where the reader was.
     */
    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        hideLoadingView();
    }

    /**
     * A PDF that fails to render, such as a partly downloaded or non-PDF file, goes to the WebView
     * fallback when a url exists.
     */
    @Override
    public void onError(Throwable t) {
        hideLoadingView();
        unableToReadFile();
    }

    @Override
    public String getTitleString() {
        return title != null ? title : "";
    }

    private Uri uri;

    private boolean fileExists() {
        return fileReference().exists();
    }

    /**
     * Returns the existing cache file when present, otherwise creates an empty one; returns null
     * when creation throws IOException.
     */
    public File createFile() {
        try {
            if (fileExists()) {
                return fileReference();
            }

            File transferFile = fileReference();
            transferFile.createNewFile();
            return transferFile;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Needs an attached context, since getContext() is dereferenced for the external cache
     * directory.
     */
    private File fileReference() {
        // Picks the name: with a file, its mediaId, or its id when mediaId is null, e.g. mediaId
        // null and id "42" gives cache/42; without a file, the title, or a new random UUID when
        // the title is empty.
        String filePath = file == null ? (StringUtils.isNotEmpty(title) ? title : UUID.randomUUID().toString()) : (file.mediaId == null ? file.id : file.mediaId);
        File sharingLocation = new File(getContext().getExternalCacheDir(), filePath);

        return sharingLocation;
    }

    /**
     * Receives the cached file, the title and the media id when the share item is chosen.
     */
    public interface PDFViewerShareListener {
        void selectedSharePDF(File sharedPDFFile, String fileName, String fileMediaID);
    }

    /**
     * Receives the original url and title, typed as a document, when the download item is chosen.
     */
    public interface PDFViewerDownloadListener {
        void selectedDownloadFile(String url, String fileName, TitanDocumentType fileType);
    }
}
