// Stand-in for PSPDFKit's ShareFeatures (com.pspdfkit, not served).
package com.pspdfkit.configuration.sharing;

import java.util.EnumSet;

public enum ShareFeatures {
    DOCUMENT_SHARING;

    public static EnumSet<ShareFeatures> none() {
        return EnumSet.noneOf(ShareFeatures.class);
    }
}
