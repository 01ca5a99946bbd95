/*
 * Part of the stand-in server (see StubServer): the media service, under /media. Multipart
 * uploads (upload, upload/persist), status and copy of a media item, and downloads of the stored
 * bytes at /media/files/<id>, honouring a Range request with 206 and Content-Range.
 */
package swipe.android.titanHst.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;

import okio.Buffer;

import org.json.JSONObject;

final class MediaRoutes {
    private final Store st;

    MediaRoutes(Store st) {
        this.st = st;
    }

    MockResponse handle(Req r) throws Exception {
        if (r.is("GET", "files", "*")) return download(r, r.seg(1));
        if (r.user == null) return Req.unauthorized();
        if (r.is("POST", "upload") || r.is("POST", "upload", "persist")) return upload(r);
        JSONObject m = r.size() > 1 ? st.mediaRecord(r.seg(1)) : null;
        if (m == null) return Req.notFound("Media");
        if (r.is("GET", "media", "*", "status")) return Req.ok(m);
        if (r.is("POST", "media", "*", "copy")) {
            return Req.ok(st.addMedia(m.optString("name"), m.optString("mimeType"), st.mediaBytes.get(m.getString("id"))));
        }
        return null;
    }

    private MockResponse upload(Req r) throws Exception {
        String type = r.raw.getHeader("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return Req.error(400, "BAD_REQUEST", "Expected a multipart body");
        String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 keeps one char per byte, so the part bytes come back unchanged.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            if (!headers.contains("filename=") && !headers.contains("name=\"file\"")) continue;
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = value(headers, "filename=\"", "\"");
            String mime = value(headers, "Content-Type:", "\r\n");
            return Req.ok(st.addMedia(name == null ? "upload" : name, mime == null ? "application/octet-stream" : mime.trim(),
                    content.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return Req.error(400, "BAD_REQUEST", "No file part");
    }

    private static String value(String text, String start, String end) {
        int i = text.indexOf(start);
        if (i < 0) return null;
        int j = text.indexOf(end, i + start.length());
        return text.substring(i + start.length(), j < 0 ? text.length() : j);
    }

    private MockResponse download(Req r, String id) {
        byte[] bytes = st.mediaBytes.get(id);
        if (bytes == null) return Req.notFound("Media");
        JSONObject m = st.mediaRecord(id);
        String mime = m == null ? "application/octet-stream" : m.optString("mimeType", "application/octet-stream");
        String range = r.raw.getHeader("Range");
        MockResponse res = new MockResponse().setHeader("Content-Type", mime).setHeader("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=") && bytes.length > 0) {
            String[] se = range.substring(6).split("-", -1);
            int start = se[0].isEmpty() ? 0 : Integer.parseInt(se[0].trim());
            int end = se.length < 2 || se[1].trim().isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Integer.parseInt(se[1].trim()));
            return res.setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length)
                    .setBody(new Buffer().write(Arrays.copyOfRange(bytes, start, end + 1)));
        }
        return res.setResponseCode(200).setBody(new Buffer().write(bytes));
    }
}
