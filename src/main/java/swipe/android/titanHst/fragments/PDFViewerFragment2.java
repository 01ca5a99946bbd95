/*
 * Shows a PDF inside a PSPDFKit child fragment, taking its source from the fragment arguments or
 * from a Uri field. A Uri with no url is opened directly; otherwise the url is downloaded into a
 * file in the external cache dir, which is then opened. onCreateView first checks the
 * write-storage permission, and a grant given later reaches onRequestPermissionsResult under
 * request code 2, which takes the same branch. When opening or downloading fails and a url is
 * known, unableToReadFile swaps the PDF container for a WebView that loads the url, and
 * stopWebView destroys that WebView on dismissal or destroy.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentContainerView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;
import com.pspdfkit.document.search.CompareOptions;
import com.pspdfkit.document.search.SearchOptions;
import com.pspdfkit.document.search.SearchResult;
import com.pspdfkit.document.search.TextSearch;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.search.SearchResultHighlighter;

import java.io.File;
import java.io.IOException;
import java.util.List;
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
 * The three implemented interfaces supply the page-change, load-complete and error callbacks
 * further down; load completion hides the loading view and an error takes the same fallback path
 * as a failed download.
 */
public class PDFViewerFragment2 extends BaseFragment
        implements OnPageChangeListener, OnLoadCompleteListener, OnErrorListener {

    private static final String TAG = "PDFViewerFragment2";

    /**
     * Bundle keys written by every newInstance factory and read back in onCreate, so these four
     * values come back when the fragment is recreated.
     */
    private static final String TITLE_ARGUMENT = "TITLE";
    private static final String FILE_ARGUMENT = "FILE";
    private static final String URL_ARGUMENT = "URL";
    private static final String MEDIA_ID_ARGUMENT = "MEDIA_ID";

    //Outlets

    private FragmentContainerView pdfContainerView;
    private DonutProgress progress;
    private WebView webView;

    // Member variables

    private String title,url, mediaId;
    private TitanFile file;
    private Uri uri;

    /**
     * Set by the host through setShareListener and setDownloadListener; either may stay null, and
     * while it is null inflateMenu hides the matching menu item.
     */
    PDFViewerShareListener shareListener;
    PDFViewerDownloadListener downloadListener;

    /**
     * Only the five-argument factory can set this to true; it is an instance field, not a bundle
     * entry, and onCreate reads only the four bundle keys.
     */
    private boolean pdfIsDownloadable = false;

    /**
     * pdfDocument and pdfFragment stay null until loadPDF succeeds, and searchText returns early
     * while either of them is null.
     */
    private PdfDocument pdfDocument;
    private PdfFragment pdfFragment;
    private PdfConfiguration pdfConfiguration;
    private SearchResultHighlighter searchHighlighter;
    /**
     * Holds the last page reported through onPageChanged.
     */
    Integer pageNumber=0;
    /**
     * Set only when the WebView fallback is shown; stopWebView destroys the WebView only while
     * this is true.
     */
    private boolean isShowingWebView = false;

    /// Lifecycle

    public static PDFViewerFragment2 newInstance(TitanFile titanFile) {
        Bundle args = new Bundle();
        PDFViewerFragment2 fragment = new PDFViewerFragment2();
        args.putSerializable(FILE_ARGUMENT, titanFile);
        args.putString(TITLE_ARGUMENT, titanFile.name);
        args.putString(URL_ARGUMENT, titanFile.url);
        args.putString(MEDIA_ID_ARGUMENT, titanFile.mediaId);
        fragment.setArguments(args);
        return fragment;
    }

    public static PDFViewerFragment2 newInstance(TitanFile titanFile, String url, String mediaId, String documentTitle) {
        Bundle args = new Bundle();
        PDFViewerFragment2 fragment = new PDFViewerFragment2();
        args.putSerializable(FILE_ARGUMENT, titanFile);
        args.putString(TITLE_ARGUMENT, documentTitle);
        args.putString(URL_ARGUMENT, url);
        args.putString(MEDIA_ID_ARGUMENT, mediaId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the four-value factory, plus the flag that lets inflateMenu show the download item.
     */
    public static PDFViewerFragment2 newInstance(TitanFile titanFile, String url, String mediaId, String documentTitle, boolean pdfIsDownloadable) {
        Bundle args = new Bundle();
        PDFViewerFragment2 fragment = new PDFViewerFragment2();
        fragment.pdfIsDownloadable = pdfIsDownloadable;
        args.putSerializable(FILE_ARGUMENT, titanFile);
        args.putString(TITLE_ARGUMENT, documentTitle);
        args.putString(URL_ARGUMENT, url);
        args.putString(MEDIA_ID_ARGUMENT, mediaId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For a bare url with no TitanFile: with a null file, fileReference names the downloaded file
     * after the title, or after a random UUID if the title is empty.
     */
    public static PDFViewerFragment2 newInstance(String url, String title) {
        Bundle args = new Bundle();
        PDFViewerFragment2 fragment = new PDFViewerFragment2();
        fragment.pdfIsDownloadable = false;
        args.putSerializable(FILE_ARGUMENT, null);
        args.putString(TITLE_ARGUMENT, title);
        args.putString(URL_ARGUMENT, url);
        args.putString(MEDIA_ID_ARGUMENT, "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the Uri on the instance with a null url, which makes onCreateView and
     * onRequestPermissionsResult open it directly instead of downloading anything.
     */
    public static PDFViewerFragment2 newInstance(Uri uri, String title) {
        Bundle args = new Bundle();
        PDFViewerFragment2 fragment = new PDFViewerFragment2();
        fragment.pdfIsDownloadable = false;
        args.putSerializable(FILE_ARGUMENT, null);
        args.putString(TITLE_ARGUMENT, title);
        args.putString(URL_ARGUMENT, null);
        fragment.uri = uri;
        args.putString(MEDIA_ID_ARGUMENT, "");
        fragment.setArguments(args);
        return fragment;
    }

     // MARK -- PDFViewerFragment


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.title = getArguments().getString(TITLE_ARGUMENT);
            this.mediaId = getArguments().getString(MEDIA_ID_ARGUMENT);
            this.url = getArguments().getString(URL_ARGUMENT);
            this.file = (TitanFile) getArguments().getSerializable(FILE_ARGUMENT);

            // The bundle keeps these keys so the values can be read again when the fragment is
            // recreated.
        }

        if (file != null) {
            Log.i("PDFViewerFragment", "File URL: " + file.url);
        }

        reloadTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_pdf_viewer2, container, false);

        pdfContainerView = view.findViewById(R.id.pdfContainerView);
        webView = view.findViewById(R.id.web_view);
        progress = (DonutProgress) view.findViewById(R.id.donut_progress);


        progress.setUnfinishedStrokeWidth(0.0f);
        progress.setUnfinishedStrokeColor(getContext() == null ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.white));
        progress.setStartingDegree(270);
        progress.setFinishedStrokeWidth(20.0f);

        progress.setFinishedStrokeColor(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary));

        // Read-only vertical setup: annotation inspector and editing off, no last-page restore, no
        // page gaps, scrollbars on. It has to be built before any loadPDF call, which passes it to
        // the new PdfFragment and later to the text search.
        pdfConfiguration = new PdfConfiguration.Builder()
                .scrollDirection(PageScrollDirection.VERTICAL)
                .setAnnotationInspectorEnabled(false)
                .disableAnnotationEditing()
                .restoreLastViewedPage(false)
                .showGapBetweenPages(false)
                .scrollbarsEnabled(true)
                .build();

        // Starts with the PDF container shown and the WebView hidden; unableToReadFile may later
        // swap the two.
        pdfContainerView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        configureWebView(webView);

        // Sources are tried in order: a Uri with no url opens directly, then an existing cached
        // file, and otherwise an empty cache file is created and the url is downloaded into it.
        if (ApplicationPermissionsManager.permissionsGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (url == null && uri != null){
                loadPDF(uri);
            }else if (fileExists()) {
                Log.i(TAG, "onCreateView: fileExists " + fileReference());
                loadPDF(fileReference());
            } else {
                File newFileLocation = createFile();
                Log.i(TAG, "onCreateView: no file. new file location: " + newFileLocation);

                // location was not able to be created
                if (newFileLocation == null) {
                    // Returning here skips reloadOptionsMenu; unableToReadFile has already shown
                    // the WebView or an error.
                    hideLoadingView();
                    unableToReadFile();
                    return view;
                } else {
                    Log.i(TAG, "onCreateView: need ot download pdf");
                    downloadPDF();
                }
            }
        } else {
            // Request code 2 has to match the check in onRequestPermissionsResult, which resumes
            // loading once the permission is granted.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }

        reloadOptionsMenu();

        return view;
    }

    @Override
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // Both items come from the share menu resource and are shown or hidden on every inflate,
        // so calling reloadOptionsMenu after a listener or the file changes brings their
        // visibility up to date.
        inflater.inflate(R.menu.share_menu, menu);

        // the share menu item is only visible to broadcasting users when a share listener is set
        if (getUser() != null && (getUser().sendsBroadcasts || getUser().sendsEmergencyBroadcasts)) {
            menu.findItem(R.id.share).setVisible(file != null && shareListener != null);
        } else {
            menu.findItem(R.id.share).setVisible(false);
        }
        // The download item needs both a listener and the flag set by the five-argument factory.
        if (downloadListener != null && pdfIsDownloadable) {
            menu.findItem(R.id.download).setVisible(true);
        } else {
            menu.findItem(R.id.download).setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        if (shareListener != null && file != null && item.getItemId() == R.id.share) {
            shareListener.selectedSharePDF(fileReference(), title, mediaId);
            return true;
        } else if (pdfIsDownloadable && getContext() != null && item.getItemId() == R.id.download) {
            if (downloadListener == null) return false;
            downloadListener.selectedDownloadFile(url, title, TitanDocumentType.DOCUMENT);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant opens the Uri when there is no url, and otherwise starts a download.
                if (url == null && uri != null) loadPDF(uri); else downloadPDF();
            } else {
                // A denial goes straight to the fallback: the WebView if a url is known, and an
                // error message otherwise.
                hideLoadingView();
                unableToReadFile();
            }
        }
    }

    private void downloadPDF() {
        // A Uri-only fragment has no url, so nothing is downloaded.
        if (url == null) return;
        // createFile is called again here to give the task its target file; it returns null if the
        // file cannot be created.
        DownloadFilesTask downloadFilesTask = new DownloadFilesTask(createFile(), url, new DownloadFilesTask.DownloadProgress() {
            @Override
            public void onStart() {
                // Each callback posts its work to the main looper, so the view changes run on the
                // UI thread whichever thread the task calls back on.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    Log.i(TAG, "onStart: ");
                    progress.setProgress(0);
                    progress.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onComplete(File file) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    Log.i(TAG, "onComplete: ");
                    progress.setVisibility(View.INVISIBLE);
                    // Hides the ring and opens the finished file in the PDF viewer.
                    loadPDF(file);
                });
            }

            @Override
            public void onError() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    Log.i(TAG, "onError: ");
                    progress.setVisibility(View.INVISIBLE);
                    unableToReadFile();
                });
            }

            @Override
            public void onProgress(float downloaded, float total) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    Log.i(TAG, "onProgress: ");
                    // Converts bytes to a percentage: 512 of 2048 gives (512*100)/2048 = 25.
                    progress.setProgress((int)((downloaded  * 100) / total));
                });
            }
        });
        downloadFilesTask.execute();
    }

    private void unableToReadFile() {
        // If the url exists, we are going to try and load the pdf as a web-view
        if (url != null) {
            isShowingWebView = true;
            loadWebView();
        } else {
            showError("Unable to read file.");
        }
    }

    private void loadWebView() {
        // The views are null before onCreateView and after onDestroy; in that case the call does
        // nothing.
        if (pdfContainerView == null || webView == null || progress == null) return;

        pdfContainerView.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);

        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    /**
     * A null file is ignored.
     */
    private void loadPDF(File file) {
        if (file != null) loadPDF(Uri.fromFile(file));
    }

    private void loadPDF(Uri file) {
        // Returns early once onDestroy has cleared the container, for example when a download
        // callback is posted after the view is gone.
        if (pdfContainerView == null || progress == null) return;

        progress.setVisibility(View.INVISIBLE);

        try {
            // Opens the document on the calling thread; an unreadable file throws and lands in the
            // catch below.
            pdfDocument =  PdfDocumentLoader.openDocument(getContext(), file);

            // Reuses a PdfFragment already in the container, such as one restored by the child
            // fragment manager, and only creates and commits a new one when none is found.
            pdfFragment = (PdfFragment) getChildFragmentManager()
                    .findFragmentById(R.id.pdfContainerView);
            if (pdfFragment == null) {
                pdfFragment =  PdfFragment.newInstance(pdfDocument, pdfConfiguration);
                pdfFragment.setPageIndex(0);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.pdfContainerView, pdfFragment)
                        .commit();
            }

            boolean scroll = pdfConfiguration.isScrollbarsEnabled();
            boolean scrollPage = pdfConfiguration.showGapBetweenPages();
            Log.d(TAG, "loadPDF: scrolls: "+scroll +"\t"+ scrollPage);
            // setup highlighter
            searchHighlighter = new SearchResultHighlighter(getContext());
            pdfFragment.addDrawableProvider(searchHighlighter);
            // Runs searchText on the main thread five seconds after loading starts.
            new Handler(Looper.getMainLooper()).postDelayed(() -> this.searchText(),5000);
        }catch (Exception e){
            e.printStackTrace();
            hideLoadingView();
            unableToReadFile();
        }

        reloadOptionsMenu();
    }

    /*Search for a text in the pdfdoc*/

    private void searchText() {
        if(pdfFragment == null || pdfDocument == null){
            return;
        }
        // Case-insensitive search for the word Section across the whole document; when there is at
        // least one hit, all hits are highlighted and the first is marked as selected.
        List<SearchResult> searchResults = new TextSearch(pdfDocument,pdfConfiguration).performSearch("Section",new SearchOptions.Builder().compareOptions(CompareOptions.CASE_INSENSITIVE).build());
        Log.d(TAG, "searchText: "+searchResults.size());
        if(searchResults.size() >= 1){
            searchHighlighter.setSearchResults(searchResults);
            searchHighlighter.setSelectedSearchResult(searchResults.get(0));
            Log.d(TAG, "searchText: set highlighter");
        }
    }

    private void goToSearchResult(int index, List<SearchResult> searchResults){
        if(index < 0 || index >= searchResults.size() || pdfFragment == null){
            return;
        }

        SearchResult currentResult = searchResults.get(index);

    }


    // Mark - PDFViewerFragment

    @Override
    public String getTitleString() {
        if (title != null) return title;
        return "";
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
        unableToReadFile();
    }

    private boolean fileExists() {
        fileReference();
        return false;
    }

    /**
     * createNewFile makes an empty file only when none exists at the fileReference path; the path
     * is returned in both cases, and null is returned only when creation throws IOException.
     */
    public File createFile() {
        try {
            File file = fileReference();
            file.createNewFile();
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    private File fileReference() {
        String filename;
        
        // With no TitanFile the name is the title, or else a fresh random UUID on each call. With
        // a TitanFile it is the mediaId, or the id when mediaId is null; for example, mediaId null
        // and id "abc" map to the external cache dir plus "abc".
        if (file == null) {
            if (StringUtils.isNotEmpty(title)) {
                filename = title;
            } else {
                filename = UUID.randomUUID().toString();
            }
        } else {
            filename = file.mediaId == null ? file.id : file.mediaId;
        }

        // getContext() is dereferenced here, so this needs the fragment to be attached.
        return new File(getContext().getExternalCacheDir(), filename);
    }

    public void setShareListener(PDFViewerShareListener shareListener) {
        // Reloading the menu lets inflateMenu show or hide the share item for the new listener.
        this.shareListener = shareListener;
        this.reloadOptionsMenu();
    }

    public void setDownloadListener(PDFViewerDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        this.reloadOptionsMenu();
    }

    private void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // JavaScript stays off for the fallback page.
        webSettings.setJavaScriptEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The loading view follows the page: it is shown when a page starts and hidden
                // when it finishes.
                showLoadingView();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoadingView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone, mail and direct .pdf links always leave the WebView for an external app
                // via ACTION_VIEW.
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.endsWith(".pdf")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                } else if (Uri.parse(url) == null || Uri.parse(url).getHost() == null) {
                    return false;
                } else if (!Uri.parse(url).getHost().endsWith("web.docviewer.example")
                        && Uri.parse(url).getHost().endsWith("docviewer.example")) {
                    return false;
                } else {
                    // Every other host opens in an external app.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
            }
        });
    }

    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();
        // Dismissal tears down the WebView as well, not only destruction.
        stopWebView();
    }

    @Override
    public void onDestroy() {
        // Clearing the field makes later loadPDF or loadWebView calls, such as posted download
        // callbacks, return early.
        if (pdfContainerView != null) {
            pdfContainerView.removeAllViewsInLayout();
            pdfContainerView = null;
        }
        stopWebView();
        super.onDestroy();
    }

    private void stopWebView() {
        // Only a WebView shown as the fallback is destroyed; otherwise the reference is kept.
        if (webView != null && isShowingWebView) {
            webView.destroy();
            webView = null;
        }
    }

    /// Listener

    public interface PDFViewerShareListener {
        /**
         * Receives the cache file from fileReference together with the title and the media id.
         */
        void selectedSharePDF(File file, String fileName, String mediaId);
    }

    public interface PDFViewerDownloadListener {
        /**
         * Receives the remote url rather than a local file; the type is always passed as DOCUMENT.
         */
        void selectedDownloadFile(String url, String title, TitanDocumentType fileType);
    }
}
