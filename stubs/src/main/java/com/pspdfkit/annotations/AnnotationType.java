// Stand-in for PSPDFKit's AnnotationType (com.pspdfkit, not served).
package com.pspdfkit.annotations;

public enum AnnotationType {
    LINK,
    UNDERLINE
}
