// Stand-in for PSPDFKit's CompareOptions (com.pspdfkit, not served).
package com.pspdfkit.document.search;

public enum CompareOptions {
    CASE_INSENSITIVE,
    REGULAR_EXPRESSION
}
