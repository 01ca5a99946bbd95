// Working replacement for CoreProgress's ProgressHelper (io.github.lizhangqu:coreprogress, not
// served): wraps an okhttp request or response body so the bytes that pass through it report
// progress to a ProgressUIListener.
package io.github.lizhangqu.coreprogress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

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

    public static ResponseBody withProgress(ResponseBody responseBody, ProgressUIListener listener) {
        return new ResponseBody() {
            private BufferedSource bufferedSource;

            @Override
            public MediaType contentType() {
                return responseBody.contentType();
            }

            @Override
            public long contentLength() {
                return responseBody.contentLength();
            }

            @Override
            public BufferedSource source() {
                if (bufferedSource == null) {
                    long total = contentLength();
                    Source counting = new ForwardingSource(responseBody.source()) {
                        private long read = 0;

                        @Override
                        public long read(Buffer sink, long byteCount) throws IOException {
                            long count = super.read(sink, byteCount);
                            if (listener != null) {
                                if (count == -1) {
                                    if (total < 0) {
                                        listener.onProgressFinish();
                                    }
                                } else {
                                    read += count;
                                    listener.onProgressChanged(read, total);
                                }
                            }
                            return count;
                        }
                    };
                    bufferedSource = Okio.buffer(counting);
                }
                return bufferedSource;
            }
        };
    }
}
