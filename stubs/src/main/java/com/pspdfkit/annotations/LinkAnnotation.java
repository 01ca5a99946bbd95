// Stand-in for PSPDFKit's LinkAnnotation (com.pspdfkit, not served): a link area on a page.
package com.pspdfkit.annotations;

import com.pspdfkit.annotations.actions.UriAction;

public class LinkAnnotation extends Annotation {
    private UriAction action;

    public LinkAnnotation(int pageIndex) {
        super(pageIndex);
    }

    public void setAction(UriAction action) {
        this.action = action;
    }
}
