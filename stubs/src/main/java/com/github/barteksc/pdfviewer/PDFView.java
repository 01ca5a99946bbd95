// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc:android-pdf-viewer; the served fork
// renders with native pdfium): opens the file, counts its pages (the "/Type /Page" objects) and
// reports them to the listeners on the main looper; no page is drawn.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class PDFView extends RelativeLayout {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Never read in this stub; the library caps zooming with it.
     */
    private float maxZoom = 3f;
    private boolean annotationRendering = false;
    private int currentPage = 0;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void enableAnnotationRendering(boolean annotationRendering) {
        this.annotationRendering = annotationRendering;
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> new FileInputStream(file));
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(() -> {
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            return in;
        });
    }

    private interface DocumentSource {
        InputStream open() throws IOException;
    }

    /**
     * Counts raw "/Type /Page" markers, where the library asks pdfium; page objects in compressed
     * object streams go unseen, so such files fail with "No pages found" here.
     */
    private static int countPages(InputStream in) throws IOException {
        String text = new String(IOUtils.toByteArray(in), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("Not a PDF file");
        }
        int count = 0;
        Matcher pages = PAGE.matcher(text);
        while (pages.find()) {
            count++;
        }
        if (count == 0) {
            throw new IOException("No pages found");
        }
        return count;
    }

    public class Configurator {
        private final DocumentSource source;
        private int defaultPage = 0;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;

        private Configurator(DocumentSource source) {
            this.source = source;
        }

        /**
         * Ignored here, as are scrollHandle and spacing; the library applies each when drawing.
         */
        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            PDFView.this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            this.onPageChangeListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            this.onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            this.onErrorListener = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        public void load() {
            // Reads the whole file on the main thread, where the library decodes it on a
            // background task.
            mainHandler.post(() -> {
                int pages;
                try (InputStream in = source.open()) {
                    pages = countPages(in);
                } catch (IOException e) {
                    if (onErrorListener != null) {
                        onErrorListener.onError(e);
                    }
                    return;
                }
                currentPage = Math.max(0, Math.min(defaultPage, pages - 1));
                if (onLoadCompleteListener != null) {
                    onLoadCompleteListener.loadComplete(pages);
                }
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageChanged(currentPage, pages);
                }
            });
        }
    }
}
