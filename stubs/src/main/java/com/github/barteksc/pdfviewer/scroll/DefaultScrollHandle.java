// Stand-in for AndroidPdfViewer's DefaultScrollHandle (com.github.barteksc:android-pdf-viewer):
// the page scroll handle; the stand-in PDFView has no pages to scroll.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.widget.RelativeLayout;

public class DefaultScrollHandle extends RelativeLayout {

    public DefaultScrollHandle(Context context) {
        super(context);
    }
}
