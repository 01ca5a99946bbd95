// Stand-in for PSPDFKit's SearchResultHighlighter (com.pspdfkit, not served): the search results
// a PdfFragment highlights, and the selected one.
package com.pspdfkit.ui.search;

import android.content.Context;

import com.pspdfkit.document.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SearchResultHighlighter {
    private final List<SearchResult> searchResults = new ArrayList<>();

    public SearchResultHighlighter(Context context) {
    }

    public void setSearchResults(List<SearchResult> results) {
        searchResults.clear();
        searchResults.addAll(results);
    }

    public void setSelectedSearchResult(SearchResult result) {
    }
}
