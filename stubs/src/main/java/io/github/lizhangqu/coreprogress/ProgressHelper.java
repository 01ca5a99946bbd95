// Working replacement for CoreProgress's ProgressHelper (io.github.lizhangqu:coreprogress, not
// served): wraps an okhttp request body so the bytes that pass through it report
// progress to a ProgressUIListener.
package io.github.lizhangqu.coreprogress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public final class ProgressHelper {
    private static final long CHUNK_SIZE = 8192;

    private ProgressHelper() {
    }

    public static RequestBody withProgress(RequestBody requestBody, ProgressUIListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return requestBody.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return requestBody.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = contentLength();
                Sink counting = new ForwardingSink(sink) {
                    private long written = 0;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        // Passed on in segments, so progress follows the bytes as they go out.
                        while (byteCount > 0) {
                            long chunk = Math.min(byteCount, CHUNK_SIZE);
                            super.write(source, chunk);
                            byteCount -= chunk;
                            written += chunk;
                            if (listener != null) {
                                listener.onProgressChanged(written, total);
                            }
                        }
                    }
                };
                BufferedSink buffered = Okio.buffer(counting);
                requestBody.writeTo(buffered);
                buffered.flush();
                if (listener != null && total < 0) {
                    listener.onProgressFinish();
                }
            }
        };
    }
}
