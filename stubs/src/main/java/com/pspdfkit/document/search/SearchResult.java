// Stand-in for PSPDFKit's SearchResult (com.pspdfkit, not served): one match and where it is. The
// stand-in reads no glyph positions, so a match's page rectangle is empty.
package com.pspdfkit.document.search;

import android.graphics.RectF;

import java.util.List;

public class SearchResult {
    public final int pageIndex;
    public final TextBlock textBlock;

    SearchResult(int pageIndex, TextBlock textBlock) {
        this.pageIndex = pageIndex;
        this.textBlock = textBlock;
    }

    public static class TextBlock {
        public final String text;
        public final List<RectF> pageRects;

        TextBlock(String text, List<RectF> pageRects) {
            this.text = text;
            this.pageRects = pageRects;
        }
    }
}
