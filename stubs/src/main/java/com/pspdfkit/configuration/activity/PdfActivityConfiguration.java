// Stand-in for PSPDFKit's PdfActivityConfiguration (com.pspdfkit, not served): a PdfActivity's
// settings. The stand-in activity has none of the library's toolbars, lists or panels, so their
// options are accepted and dropped; the document options go into the PdfConfiguration.
package com.pspdfkit.configuration.activity;

import android.content.Context;

import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.annotations.AnnotationReplyFeatures;
import com.pspdfkit.configuration.page.PageScrollDirection;
import com.pspdfkit.configuration.sharing.ShareFeatures;

import java.io.Serializable;
import java.util.EnumSet;

public class PdfActivityConfiguration implements Serializable {
    private final PdfConfiguration configuration;

    private PdfActivityConfiguration(PdfConfiguration configuration) {
        this.configuration = configuration;
    }

    public PdfConfiguration getConfiguration() {
        return configuration;
    }

    public static class Builder {
        private final PdfConfiguration.Builder builder = new PdfConfiguration.Builder();

        public Builder(Context context) {
        }

        public Builder scrollDirection(PageScrollDirection scrollDirection) {
            builder.scrollDirection(scrollDirection);
            return this;
        }

        public Builder scrollbarsEnabled(boolean enabled) {
            builder.scrollbarsEnabled(enabled);
            return this;
        }

        public Builder disableAnnotationEditing() {
            builder.disableAnnotationEditing();
            return this;
        }

        public Builder enableFormEditing() {
            builder.enableFormEditing();
            return this;
        }

        public Builder disableFormEditing() {
            builder.disableFormEditing();
            return this;
        }

        public Builder restoreLastViewedPage(boolean restore) {
            builder.restoreLastViewedPage(restore);
            return this;
        }

        public Builder hideDocumentTitleOverlay() {
            return this;
        }

        public Builder disableBookmarkList() {
            return this;
        }

        public Builder disableAnnotationList() {
            return this;
        }

        public Builder disableOutline() {
            return this;
        }

        public Builder disableDocumentInfoView() {
            return this;
        }

        public Builder textSelectionPopupToolbarEnabled(boolean enabled) {
            return this;
        }

        public Builder listedAnnotationTypes(EnumSet<AnnotationType> types) {
            return this;
        }

        public Builder disablePrinting() {
            return this;
        }

        public Builder hideSettingsMenu() {
            return this;
        }

        public Builder hideThumbnailGrid() {
            return this;
        }

        public Builder setThumbnailBarMode(ThumbnailBarMode mode) {
            return this;
        }

        public Builder setSearchType(int searchType) {
            return this;
        }

        public Builder annotationReplyFeatures(AnnotationReplyFeatures features) {
            return this;
        }

        public Builder setAnnotationNoteHintingEnabled(boolean enabled) {
            return this;
        }

        public Builder setEnabledShareFeatures(EnumSet<ShareFeatures> features) {
            return this;
        }

        public Builder setTabBarHidingMode(TabBarHidingMode mode) {
            return this;
        }

        public PdfActivityConfiguration build() {
            return new PdfActivityConfiguration(builder.build());
        }
    }
}
