// Stand-in for PSPDFKit's PdfUtils (com.pspdfkit, not served).
package com.pspdfkit.utils;

import android.graphics.RectF;

import java.util.List;

public final class PdfUtils {

    private PdfUtils() {
    }

    public static RectF createPdfRectUnion(List<RectF> rects) {
        RectF union = new RectF();
        for (RectF rect : rects) {
            union.union(rect);
        }
        return union;
    }
}
