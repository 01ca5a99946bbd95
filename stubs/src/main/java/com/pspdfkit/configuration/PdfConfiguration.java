// Stand-in for PSPDFKit's PdfConfiguration (com.pspdfkit, not served): how a PdfFragment shows a
// document.
package com.pspdfkit.configuration;

import com.pspdfkit.configuration.page.PageScrollDirection;

import java.io.Serializable;

public class PdfConfiguration implements Serializable {
    /**
     * Of these settings only the scrollbar and page-gap flags can be read back in this stub, while
     * PSPDFKit's PdfConfiguration also has getters such as getScrollDirection.
     */
    private PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
    private boolean scrollbarsEnabled = false;
    private boolean showGapBetweenPages = true;
    private boolean annotationEditingEnabled = true;
    private boolean formEditingEnabled = true;
    private boolean restoreLastViewedPage = true;

    public boolean isScrollbarsEnabled() {
        return scrollbarsEnabled;
    }

    public boolean showGapBetweenPages() {
        return showGapBetweenPages;
    }

    public static class Builder {
        private final PdfConfiguration configuration = new PdfConfiguration();

        public Builder scrollDirection(PageScrollDirection scrollDirection) {
            configuration.scrollDirection = scrollDirection;
            return this;
        }

        public Builder scrollbarsEnabled(boolean enabled) {
            configuration.scrollbarsEnabled = enabled;
            return this;
        }

        public Builder showGapBetweenPages(boolean show) {
            configuration.showGapBetweenPages = show;
            return this;
        }

        public Builder disableAnnotationEditing() {
            configuration.annotationEditingEnabled = false;
            return this;
        }

        public Builder enableFormEditing() {
            configuration.formEditingEnabled = true;
            return this;
        }

        public Builder disableFormEditing() {
            configuration.formEditingEnabled = false;
            return this;
        }

        public Builder restoreLastViewedPage(boolean restore) {
            configuration.restoreLastViewedPage = restore;
            return this;
        }

        /** The annotation inspector is library UI, which the stand-in does not have. */
        public Builder setAnnotationInspectorEnabled(boolean enabled) {
            return this;
        }

        public PdfConfiguration build() {
            PdfConfiguration built = new PdfConfiguration();
            built.scrollDirection = configuration.scrollDirection;
            built.scrollbarsEnabled = configuration.scrollbarsEnabled;
            built.showGapBetweenPages = configuration.showGapBetweenPages;
            built.annotationEditingEnabled = configuration.annotationEditingEnabled;
            built.formEditingEnabled = configuration.formEditingEnabled;
            built.restoreLastViewedPage = configuration.restoreLastViewedPage;
            return built;
        }
    }
}
