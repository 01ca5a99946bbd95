// Stand-in for PSPDFKit's PageScrollDirection (com.pspdfkit, not served).
package com.pspdfkit.configuration.page;

public enum PageScrollDirection {
    HORIZONTAL,
    VERTICAL
}
