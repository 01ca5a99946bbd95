// Stand-in for PSPDFKit's PdfFragment (com.pspdfkit, not served; its renderer is native code):
// holds the document and shows which page is current; nothing of the page is drawn.
package com.pspdfkit.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.search.SearchResultHighlighter;

import java.util.ArrayList;
import java.util.List;

public class PdfFragment extends Fragment {
    private PdfDocument document;
    private PdfConfiguration configuration;
    private int pageIndex = 0;
    private final List<SearchResultHighlighter> drawableProviders = new ArrayList<>();
    private TextView pageView;

    public static PdfFragment newInstance(PdfDocument document, PdfConfiguration configuration) {
        PdfFragment fragment = new PdfFragment();
        fragment.document = document;
        fragment.configuration = configuration;
        return fragment;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        if (document != null && pageIndex >= 0 && pageIndex < document.getPageCount()) {
            this.pageIndex = pageIndex;
            showPage();
        }
    }

    public void addDrawableProvider(SearchResultHighlighter provider) {
        drawableProviders.add(provider);
    }

    public void addAnnotationToPage(Annotation annotation, boolean selectAnnotation) {
        if (document != null) {
            // The selectAnnotation flag is ignored here, so the new annotation is only added; the
            // library's fragment also selects it when the flag is true.
            document.getAnnotationProvider().addAnnotationToPage(annotation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageView = new TextView(inflater.getContext());
        pageView.setGravity(Gravity.CENTER);
        showPage();
        return pageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pageView = null;
    }

    private void showPage() {
        if (pageView != null && document != null) {
            pageView.setText((pageIndex + 1) + " / " + document.getPageCount());
        }
    }
}
