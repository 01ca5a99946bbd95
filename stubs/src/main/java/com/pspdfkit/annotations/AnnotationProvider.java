// Stand-in for PSPDFKit's AnnotationProvider (com.pspdfkit, not served): a document's annotations,
// kept in memory.
package com.pspdfkit.annotations;

import java.util.ArrayList;
import java.util.List;

public class AnnotationProvider {
    private final List<Annotation> annotations = new ArrayList<>();
    private final Runnable onChange;

    public AnnotationProvider(Runnable onChange) {
        this.onChange = onChange;
    }

    public void addAnnotationToPage(Annotation annotation) {
        annotations.add(annotation);
        onChange.run();
    }
}
