// Stand-in for PSPDFKit's PdfDocument (com.pspdfkit, not served; its engine is native code): a PDF
// read plainly by PdfFile (its page objects and the text they show). Annotations are kept in
// memory; adding one marks the document modified, and saving writes the file's bytes back.
package com.pspdfkit.document;

import android.net.Uri;

import com.pspdfkit.annotations.AnnotationProvider;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PdfDocument {
    private final DocumentSource documentSource;
    private final byte[] data;
    private final List<String> pageTexts;
    private final AnnotationProvider annotationProvider = new AnnotationProvider(() -> modified = true);
    private boolean modified = false;

    PdfDocument(DocumentSource documentSource, byte[] data) throws IOException {
        this.documentSource = documentSource;
        this.data = data;
        this.pageTexts = new PdfFile(data).pageTexts;
        if (pageTexts.isEmpty()) {
            throw new IOException("Invalid PDF file: no pages found.");
        }
    }

    public int getPageCount() {
        return pageTexts.size();
    }

    /** The text that the page's content shows, as far as PdfFile can read it. */
    public String getPageText(int pageIndex) {
        return pageTexts.get(pageIndex);
    }

    public DocumentSource getDocumentSource() {
        return documentSource;
    }

    public AnnotationProvider getAnnotationProvider() {
        return annotationProvider;
    }

    public boolean wasModified() {
        return modified;
    }

    public boolean saveIfModified() throws IOException {
        if (!modified) {
            return false;
        }
        Uri uri = documentSource.getFileUri();
        if (uri == null || uri.getPath() == null) {
            throw new IOException("The document has no file to save to.");
        }
        FileUtils.writeByteArrayToFile(new File(uri.getPath()), data);
        modified = false;
        return true;
    }
}
