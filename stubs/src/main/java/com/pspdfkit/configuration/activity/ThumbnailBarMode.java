// Stand-in for PSPDFKit's ThumbnailBarMode (com.pspdfkit, not served).
package com.pspdfkit.configuration.activity;

public enum ThumbnailBarMode {
    THUMBNAIL_BAR_MODE_NONE
}
