// Stand-in for PSPDFKit's PdfActivity (com.pspdfkit, not served): an AppCompatActivity that opens
// the intent's document into a PdfFragment, then calls the same hooks as the library (title,
// document loaded, page changed, menu item ids).
package com.pspdfkit.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pspdfkit.configuration.activity.PdfActivityConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfDocumentLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfActivity extends AppCompatActivity {
    private static final String TAG = "PdfActivity";
    public static final int MENU_OPTION_SEARCH = 0x00ff0101;

    private static final int containerId = 0x00ff0102;
    private PdfActivityConfiguration configuration;
    private PdfFragment pdfFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        setContentView(container);

        configuration = (PdfActivityConfiguration) getIntent().getSerializableExtra(PdfActivityIntentBuilder.EXTRA_CONFIGURATION);
        if (configuration == null) {
            configuration = new PdfActivityConfiguration.Builder(this).build();
        }
        Uri uri = getIntent().getData();
        if (uri != null) {
            // As in the library, the document loads after onCreate has returned.
            new Handler(Looper.getMainLooper()).post(() -> setDocumentFromUri(uri, null));
        }
    }

    public PdfActivityConfiguration getConfiguration() {
        return configuration;
    }

    public PdfFragment getPdfFragment() {
        return pdfFragment;
    }

    public PdfDocument getDocument() {
        return pdfFragment == null ? null : pdfFragment.getDocument();
    }

    public void setDocumentFromUri(@NonNull Uri documentUri, String password) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        PdfDocument document;
        // The password argument is never used here, so a password-protected file cannot be opened;
        // the library's PdfActivity uses it to unlock such a document.
        try {
            document = PdfDocumentLoader.openDocument(this, documentUri);
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + documentUri, e);
            return;
        }
        pdfFragment = PdfFragment.newInstance(document, configuration.getConfiguration());
        getSupportFragmentManager().beginTransaction().replace(containerId, pdfFragment).commitNowAllowingStateLoss();
        onSetActivityTitle(configuration, document);
        onDocumentLoaded(document);
        onPageChanged(document, pdfFragment.getPageIndex());
    }

    /** The library's default items are its toolbar actions; the stand-in offers only search. */
    public List<Integer> onGenerateMenuItemIds(@NonNull List<Integer> menuItems) {
        return menuItems;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        List<Integer> defaults = new ArrayList<>();
        defaults.add(MENU_OPTION_SEARCH);
        List<Integer> ids = onGenerateMenuItemIds(defaults);
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            menu.add(Menu.NONE, id, i, id == MENU_OPTION_SEARCH ? "Search" : "");
        }
        return true;
    }

    public void onSetActivityTitle(@NonNull PdfActivityConfiguration configuration, PdfDocument document) {
        if (getSupportActionBar() != null && document != null) {
            getSupportActionBar().setTitle(document.getDocumentSource().getFileUri().getLastPathSegment());
        }
    }

    public void onDocumentLoaded(@NonNull PdfDocument document) {
    }

    public void onPageChanged(@NonNull PdfDocument document, int pageIndex) {
    }
}
