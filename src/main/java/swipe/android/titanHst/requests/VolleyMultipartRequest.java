/*
 * Sends a multipart/form-data request through Volley and hands back the raw network response.
 * Subclasses supply text fields by overriding getParams and files by overriding getByteData.
 * getBody writes them as parts separated by this instance's boundary, and getBodyContentType
 * announces the same boundary in the header. parseNetworkResponse then wraps the response
 * unchanged, and deliverResponse passes it to the listener.
 */
package swipe.android.titanHst.requests;

import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * A multipart/form-data request. Text fields come from getParams and files from getByteData; the
 * listener gets the raw network response.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * Made once per request, so the header and every delimiter in the body agree; being random, it
     * is unlikely to occur inside field text or file bytes.
     */
    private final String boundary = "volley-" + UUID.randomUUID().toString();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The file parts, keyed by form field name. Null means none.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        // No space after the semicolon; the boundary here must match the one written by getBody,
        // or the server cannot split the parts.
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Text fields come before files. Each part is "--boundary", its headers, an empty
            // line, the content and a line end.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    write(bos, TWO_HYPHENS + boundary + LINE_END);
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                    write(bos, "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
                    // A null value is sent as an empty field rather than the text "null".
                    write(bos, (entry.getValue() == null ? "" : entry.getValue()) + LINE_END);
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    write(bos, TWO_HYPHENS + boundary + LINE_END);
                    write(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.getFileName() + "\"" + LINE_END);
                    // The Content-Type header is left out when the type is null or blank, so that
                    // part carries no type.
                    if (part.getType() != null && part.getType().trim().length() > 0) {
                        write(bos, "Content-Type: " + part.getType() + LINE_END);
                    }
                    write(bos, LINE_END);
                    // Null content gives an empty file part instead of failing.
                    bos.write(part.getContent() == null ? new byte[0] : part.getContent());
                    write(bos, LINE_END);
                }
            }
            // The closing delimiter has two extra hyphens; with no fields and no files the body is
            // this line alone.
            write(bos, TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException leaves the request with a null body.
            return null;
        }
    }

    private static void write(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // The response is not parsed; only its cache headers are read.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // With a null listener the response is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * One file of the request: its MIME type and bytes. The file name is "file" plus the
     * extension the type maps to, if any.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String type, byte[] content) {
            this.type = type;
            this.content = content;
            // For example, a type of "image/png" gives "file.png", while a null type or one with
            // no known extension gives "file".
            String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            this.fileName = extension == null ? "file" : "file." + extension;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
