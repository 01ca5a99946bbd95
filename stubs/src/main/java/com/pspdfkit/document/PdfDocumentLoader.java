// Stand-in for PSPDFKit's PdfDocumentLoader (com.pspdfkit, not served): opens a PDF file.
package com.pspdfkit.document;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class PdfDocumentLoader {

    private PdfDocumentLoader() {
    }

    public static PdfDocument openDocument(Context context, Uri documentUri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(documentUri)) {
            if (in == null) {
                throw new IOException("Cannot open " + documentUri);
            }
            return new PdfDocument(new DocumentSource(documentUri), IOUtils.toByteArray(in));
        }
    }
}
