/*
 * Displays a PDF from a file, a document, a URL or a local Uri by handing a local copy to
 * TitanPdfActivity. The factories place title, URL, media id and the file or document into the
 * arguments, which onCreate reads back. Once storage permission is granted, onCreateView either
 * opens the Uri directly or downloads the URL into the external cache dir. When a document is
 * shown and the device has no internet, the document's cached bytes are used instead. If
 * downloading or reading fails and a URL is known, the PDF is shown in a WebView instead. The
 * viewer's result decides whether the share or download listener is called, and the fragment then
 * navigates back.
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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentContainerView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.pspdfkit.ui.PdfActivityIntentBuilder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.activities.TitanPdfActivity;
import swipe.android.titanHst.data.ApplicationPermissionsManager;
import swipe.android.titanHst.data.DocumentsStore;
import swipe.android.titanHst.fragments.base.BaseFragment;
import swipe.android.titanHst.model.TitanDocument;
import swipe.android.titanHst.model.TitanDocumentType;
import swipe.android.titanHst.model.TitanFile;
import swipe.android.titanHst.utils.DownloadFilesTask;
import swipe.android.titanHst.utils.TitanUtils;

public class PDFOpenerFragment extends BaseFragment {
    private static final String TAG = "PDFOpenerFragment";

    private WebView webView;
    private FragmentContainerView pdfContainerView;
    private String title;
    private String mediaId;
    private String url;
    /**
     * Set only by the Uri factory and held on the instance rather than in arguments; when url is
     * null and uri is set, the PDF is opened from it with no download.
     */
    private Uri uri;
    private TitanDocument document;
    private TitanFile file;
    private boolean pdfIsDownloadable = false;
    /**
     * Forwarded to the viewer as the IS_EDITABLE extra.
     */
    private boolean pdfIsEditableByUser = false;
    /**
     * True once the WebView fallback has been chosen; stopWebView destroys the WebView only in
     * that case.
     */
    private boolean isShowingWebView = false;
    private DonutProgress progress;
    /**
     * Cached so fileReference returns the same random name on every call when there is neither a
     * file nor a title; otherwise createFile and the later load would point at different files.
     */
    private String generatedFileName;

    private static final String TITLE_ARGUMENT = "TITLE";
    private static final String URL_ARGUMENT = "URL";
    private static final String MEDIA_ID_ARGUMENT = "MEDIA_ID";
    private static final String DOCUMENT_ARGUMENT = "DOCUMENT";
    private static final String FILE_ARGUMENT = "FILE";

    /**
     * Both listeners are optional; whether each is set alone decides the SHAREABLE and
     * DOWNLOADABLE flags sent to the viewer.
     */
    PDFViewerShareListener shareListener;
    PDFViewerDownloadListener downloadListener;

    /**
     * Request code for the viewer activity, matched in onActivityResult.
     */
    public static final int REQUEST_SHARING = 200;

    public void setShareListener(PDFViewerShareListener shareListener) {
        this.shareListener = shareListener;
    }

    public void setDownloadListener(PDFViewerDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public static PDFOpenerFragment newInstance(TitanFile file) {
        Bundle args = new Bundle();
        PDFOpenerFragment fragment = new PDFOpenerFragment();
        args.putSerializable(FILE_ARGUMENT, file);
        args.putString(TITLE_ARGUMENT, file.name);
        args.putString(URL_ARGUMENT, file.url);
        args.putString(MEDIA_ID_ARGUMENT, file.mediaId);
        fragment.setArguments(args);
        return fragment;
    }

    public static PDFOpenerFragment newInstance(TitanFile file, String url, String id, String title) {
        Bundle args = new Bundle();
        PDFOpenerFragment fragment = new PDFOpenerFragment();
        args.putSerializable(FILE_ARGUMENT, file);
        args.putString(TITLE_ARGUMENT, title);
        args.putString(URL_ARGUMENT, url);
        args.putString(MEDIA_ID_ARGUMENT, id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No FILE argument is stored here; onCreate falls back to the document and uses it as file
     * too.
     */
    public static PDFOpenerFragment newInstance(TitanDocument document, boolean pdfIsDownloadable, boolean pdfIsEditableByUser) {
        Bundle args = new Bundle();
        PDFOpenerFragment fragment = new PDFOpenerFragment();
        fragment.pdfIsDownloadable = pdfIsDownloadable;
        fragment.pdfIsEditableByUser = pdfIsEditableByUser;
        args.putSerializable(DOCUMENT_ARGUMENT, document);
        args.putString(TITLE_ARGUMENT, document.name);
        args.putString(URL_ARGUMENT, document.url);
        args.putString(MEDIA_ID_ARGUMENT, document.mediaId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no file, fileReference names the local copy after the title, or a random UUID if the
     * title is empty.
     */
    public static PDFOpenerFragment newInstance(String urlToPDF, String title) {
        Bundle args = new Bundle();
        PDFOpenerFragment fragment = new PDFOpenerFragment();
        fragment.pdfIsDownloadable = false;
        args.putSerializable(FILE_ARGUMENT, null);
        args.putString(TITLE_ARGUMENT, title);
        args.putString(URL_ARGUMENT, urlToPDF);
        args.putString(MEDIA_ID_ARGUMENT, "");
        fragment.setArguments(args);
        return fragment;
    }

    public static PDFOpenerFragment newInstance(Uri fileUri, String title) {
        Bundle args = new Bundle();
        PDFOpenerFragment fragment = new PDFOpenerFragment();
        fragment.pdfIsDownloadable = false;
        args.putSerializable(FILE_ARGUMENT, null);
        args.putString(TITLE_ARGUMENT, title);
        args.putString(URL_ARGUMENT, null);
        fragment.uri = fileUri;
        args.putString(MEDIA_ID_ARGUMENT, "");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(TITLE_ARGUMENT);
            mediaId = getArguments().getString(MEDIA_ID_ARGUMENT);
            url = getArguments().getString(URL_ARGUMENT);
            file = (TitanFile)getArguments().getSerializable(FILE_ARGUMENT);
            // Document-based instances carry no FILE entry, so the document is read and also
            // assigned to file, letting fileReference and the viewer extras work from either
            // source.
            if (file == null) {
                document = (TitanDocument)getArguments().getSerializable(DOCUMENT_ARGUMENT);
                file = document;
            }
            // These values stay in the arguments bundle so a recreated fragment can read them.
        }
        if (file != null) {
            Log.d(TAG, "File URL: " + file.url);
        }
        reloadTitle();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.fragment_pdf_viewer2,
                container,
                false);

        pdfContainerView = view.findViewById(R.id.pdfContainerView);
        webView = view.findViewById(R.id.web_view);
        progress = view.findViewById(R.id.donut_progress);
        progress.setUnfinishedStrokeWidth(0);
        progress.setUnfinishedStrokeColor(getContext() == null ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.white));
        progress.setStartingDegree(270);
        progress.setFinishedStrokeWidth(20);
        progress.setFinishedStrokeColor(TitanUtils.getTitanColor(getContext(), R.attr.colorPrimary));
        // The PDF container starts visible and the WebView hidden; loadWebView swaps them for the
        // fallback.
        pdfContainerView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        configureWebView(webView);

        // Without the permission nothing is loaded here; the request with code 2 resumes loading
        // in onRequestPermissionsResult.
        if (ApplicationPermissionsManager.permissionsGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // A local Uri with no URL is opened directly, without making a copy.
            if (url == null && uri != null){
                loadPDF(uri);
            } else if (fileExists()) {
                Log.d(TAG, "onCreateView: fileExists " + fileReference());
                loadPDF(fileReference());
            } else {
                // createFile makes the empty destination first; if that fails there is nowhere to
                // download to, so the fallback runs at once.
                File fileLocation = createFile();
                Log.d(TAG, "onCreateView: no file. new file location: " + fileLocation);

                if (fileLocation != null) {
                    Log.d(TAG, "onCreateView: need to download pdf");
                    downloadPDF();
                } else {
                    hideLoadingView();
                    unableToReadFile();
                    return view;
                }
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
        reloadOptionsMenu();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (url == null && uri != null) {
                        loadPDF(uri);
                    } else {
                        // After a grant, any instance that is not Uri-only goes straight to
                        // downloadPDF.
                        downloadPDF();
                    }
                } else {
                    hideLoadingView();
                    unableToReadFile();
                }
            }
        }
    }

    private void downloadPDF() {
        File destinationFile = createFile();

        // With no connection, a document's cached bytes are written to the destination and opened;
        // if there are none or the write throws, the code falls through to the network download.
        if (document != null && !TitanUtils.doesDeviceHaveInternet()) {
            byte[] data = DocumentsStore.getCachedFileData(document);

            if (data != null) {
                try {
                    FileUtils.writeByteArrayToFile(destinationFile, data);
                    loadPDF(destinationFile);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // With no URL there is nothing to download.
        if (this.url == null) { return; }

        // Every callback posts to the main looper before touching views, so the thread the task
        // reports on does not matter.
        DownloadFilesTask downloadFilesTask = new DownloadFilesTask(destinationFile, this.url, new DownloadFilesTask.DownloadProgress() {
            @Override
            public void onStart() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d(TAG, "onStart: ");
                    progress.setProgress(0);
                    progress.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onComplete(File file) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d(TAG, "onComplete: ");
                    progress.setVisibility(View.INVISIBLE);
                    loadPDF(file);
                });
            }

            @Override
            public void onError() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    Log.d(TAG, "onError: ");
                    progress.setVisibility(View.INVISIBLE);
                    unableToReadFile();
                });
            }

            @Override
            public void onProgress(float progressVal, float total) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Percent complete, e.g. 512 of 2048 gives (512 * 100) / 2048 = 25.
                    progress.setProgress((int) ((progressVal * 100) / total));
                });
            }


        });
        downloadFilesTask.execute();
    }

    private void unableToReadFile() {
        // The WebView fallback needs a URL; Uri-only instances just show an error.
        if (url != null) {
            isShowingWebView = true;
            loadWebView();
        } else {
            showError("Unable to read file.");
        }
    }

    private void loadWebView() {
        // Returns early when the views are gone, for example when a callback arrives after
        // onDestroy has cleared pdfContainerView.
        if (pdfContainerView == null || webView == null || progress == null) { return; }
        pdfContainerView.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    private void loadPDF(File file) {
        if (file != null) {
            Uri uri = Uri.fromFile(file);
            loadPDF(uri);
        }
    }

    private void loadPDF(Uri fileUri) {
        // The same guard protects late download callbacks; without a context or activity the
        // viewer cannot be started.
        if (pdfContainerView == null || progress == null || getContext() == null || getActivity() == null) { return; }

        progress.setVisibility(View.INVISIBLE);

        try {
            // Build an intent that opens the PDF in TitanPdfActivity
            Intent intent = PdfActivityIntentBuilder.fromUri(getContext(), fileUri)
                    .configuration(TitanPdfActivity.getTitanConfiguration(getContext(), false))
                    .activityClass(TitanPdfActivity.class)
                    .build();
            boolean canShare = shareListener != null;
            boolean canDownload = downloadListener != null;

            // The document is sent when present, otherwise the file; for URL and Uri instances
            // that file extra is null.
            if (document != null) {
                intent.putExtra(DOCUMENT_ARGUMENT, document);
            }
            else {
                intent.putExtra(FILE_ARGUMENT, file);
            }
            intent.putExtra("SHAREABLE", canShare);
            intent.putExtra("IS_EDITABLE", pdfIsEditableByUser);
            intent.putExtra("DOWNLOADABLE", canDownload);

            // The viewer runs as a separate activity, and its result returns through
            // onActivityResult with REQUEST_SHARING.
            startActivityForResult(intent, REQUEST_SHARING);

        } catch (Exception e) {
            // Failures building or starting the viewer are only printed; the menu is still
            // reloaded.
            e.printStackTrace();
        }
        reloadOptionsMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The viewer reports the chosen action as the result's data Uri, whose string is compared
        // with the same keys used for the extras.
        if(requestCode == REQUEST_SHARING && data != null && data.getData() != null) {
            TitanFile titanFile = (TitanFile)data.getSerializableExtra(FILE_ARGUMENT);
            String dataTypeName = data.getData().toString();
            if (dataTypeName.equals("DOWNLOADABLE")) {
                downloadListener.selectedDownloadFile(titanFile.url, titanFile.name, TitanDocumentType.DOCUMENT);
            }
            else if (dataTypeName.equals("SHAREABLE")) {
                shareListener.selectedSharePDF(fileReference(), titanFile.name, titanFile.mediaId);
            }
        }
        // Every result, including a cancel with no data, navigates back after 250 ms, so closing
        // the viewer also closes this fragment.
        new Handler(Looper.getMainLooper()).postDelayed(this::goBack, 250);
    }

    private void configureWebView(WebView view)
    {

        view.getSettings().setJavaScriptEnabled(false);
        view.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                PDFOpenerFragment.this.showLoadingView();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                PDFOpenerFragment.this.hideLoadingView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Phone, mail and PDF links are handed to an external app with ACTION_VIEW instead
                // of loading in the WebView.
                if(url.startsWith("tel:") || url.startsWith("mailto:") || url.endsWith(".pdf")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(browserIntent);
                    return true;
                }
                else if(Uri.parse(url) != null && Uri.parse(url).getHost() != null)
                {
                    // Hosts outside the checked domain, or inside its web subdomain, open
                    // externally; other hosts under that domain load in place by returning false.
                    if(Uri.parse(url).getHost().endsWith("web.appvendor.example") || !Uri.parse(url).getHost().endsWith("appvendor.example"))
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(browserIntent);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else {
                    // URLs with no parsable host load in the WebView.
                    return false;
                }
            }
        });
    }


    @Override
    public void fragmentDismissed() {
        super.fragmentDismissed();
        stopWebView();
    }

    @Override
    public void onDestroy() {
        if (pdfContainerView != null) {
            pdfContainerView.removeAllViewsInLayout();
            pdfContainerView = null;
        }
        stopWebView();
        super.onDestroy();
    }

    private void stopWebView() {
        // Only the fallback WebView is destroyed here; when it was never shown it is left alone.
        if (webView != null && isShowingWebView == true) {
            webView.destroy();
            webView = null;
        }
    }

    public String getTitleString() {
        return title != null ? title : "";
    }

    // Existing files are never reused, so the PDF is always downloaded again
    private boolean fileExists() {
        fileReference();
        return false;
    }

    @Nullable
    public File createFile() {
        try {
            File fileToCreate = fileReference();
            // An existing file of the same name does not cause a failure; only an IOException
            // makes this return null.
            fileToCreate.createNewFile();
            return fileToCreate;
        } catch (IOException e) {
            return null;
        }
    }

    private File fileReference() {
        String fileName;
        if (this.file == null) {
            if (generatedFileName == null) {
                generatedFileName = UUID.randomUUID().toString();
            }
            // Example: with no file and title "Guide" the name is "Guide"; with an empty title it
            // is the cached UUID; with a file, mediaId wins over id.
            String randomFileName = StringUtils.isNotEmpty(title) ? title : generatedFileName;
            fileName = randomFileName;
        }
        else {
            fileName = (this.file.mediaId == null ? this.file.id : this.file.mediaId);
        }
        // getContext is used unchecked, so every caller needs the fragment to be attached.
        return new File(getContext().getExternalCacheDir(), fileName);
    }

    public interface PDFViewerShareListener {
        void selectedSharePDF(File pdf, String title, String mediaId);
    }

    public interface PDFViewerDownloadListener {
        void selectedDownloadFile(String url, String title, TitanDocumentType documentType);
    }
}
