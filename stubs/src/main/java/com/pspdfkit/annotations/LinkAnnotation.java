// Stand-in for PSPDFKit's LinkAnnotation (com.pspdfkit, not served): a link area on a page.
package com.pspdfkit.annotations;

import com.pspdfkit.annotations.actions.UriAction;

public class LinkAnnotation extends Annotation {
    private UriAction action;

    public LinkAnnotation(int pageIndex) {
        super(pageIndex);
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.LINK;
    }

    public UriAction getAction() {
        return action;
    }

    public void setAction(UriAction action) {
        this.action = action;
    }
}
