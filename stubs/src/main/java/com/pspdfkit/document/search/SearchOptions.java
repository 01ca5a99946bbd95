// Stand-in for PSPDFKit's SearchOptions (com.pspdfkit, not served).
package com.pspdfkit.document.search;

import java.util.EnumSet;

public class SearchOptions {
    final EnumSet<CompareOptions> compareOptions;

    private SearchOptions(EnumSet<CompareOptions> compareOptions) {
        this.compareOptions = compareOptions;
    }

    public static class Builder {
        private EnumSet<CompareOptions> compareOptions = EnumSet.noneOf(CompareOptions.class);

        public Builder compareOptions(CompareOptions first, CompareOptions... rest) {
            compareOptions = EnumSet.of(first, rest);
            return this;
        }

        public SearchOptions build() {
            return new SearchOptions(compareOptions);
        }
    }
}
