// Stand-in for PSPDFKit's TextSearch (com.pspdfkit, not served): finds text, or a regular
// expression, in each page's text.
package com.pspdfkit.document.search;

import android.graphics.RectF;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.document.PdfDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextSearch {
    private final PdfDocument document;

    public TextSearch(PdfDocument document, PdfConfiguration configuration) {
        this.document = document;
    }

    public List<SearchResult> performSearch(String searchString, SearchOptions options) {
        int flags = options.compareOptions.contains(CompareOptions.CASE_INSENSITIVE)
                ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
        Pattern pattern = options.compareOptions.contains(CompareOptions.REGULAR_EXPRESSION)
                ? Pattern.compile(searchString, flags) : Pattern.compile(Pattern.quote(searchString), flags);
        List<SearchResult> results = new ArrayList<>();
        for (int page = 0; page < document.getPageCount(); page++) {
            Matcher matcher = pattern.matcher(document.getPageText(page));
            while (matcher.find()) {
                if (matcher.end() > matcher.start()) {
                    results.add(new SearchResult(page, new SearchResult.TextBlock(matcher.group(),
                            Collections.singletonList(new RectF()))));
                }
            }
        }
        return results;
    }
}
