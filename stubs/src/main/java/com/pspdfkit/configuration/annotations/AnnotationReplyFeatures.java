// Stand-in for PSPDFKit's AnnotationReplyFeatures (com.pspdfkit, not served).
package com.pspdfkit.configuration.annotations;

public enum AnnotationReplyFeatures {
    DISABLED
}
