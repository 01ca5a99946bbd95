// Stand-in for PSPDFKit's Annotation (com.pspdfkit, not served): an annotation on one page.
package com.pspdfkit.annotations;

import android.graphics.RectF;

public abstract class Annotation {
    private final int pageIndex;
    private RectF boundingBox = new RectF();

    protected Annotation(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setBoundingBox(RectF boundingBox) {
        this.boundingBox = boundingBox;
    }
}
