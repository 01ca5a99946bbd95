// Part of the PSPDFKit stand-in: a plain reader of a PDF file's structure. It finds the page
// objects (also inside compressed object streams), in page-tree order, and the text that each
// page's content streams show with the Tj, TJ, ' and " operators (literal strings only).
package com.pspdfkit.document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class PdfFile {
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R\\b");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages\\b");

    private final Map<Integer, String> dicts = new LinkedHashMap<>();
    private final Map<Integer, byte[]> streams = new HashMap<>();
    final List<String> pageTexts = new ArrayList<>();

    PdfFile(byte[] bytes) throws IOException {
        if (bytes.length < 5 || !new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
            throw new IOException("Invalid PDF file: no %PDF- header.");
        }
        String s = new String(bytes, StandardCharsets.ISO_8859_1);
        Matcher m = OBJ.matcher(s);
        List<int[]> starts = new ArrayList<>();
        while (m.find()) {
            starts.add(new int[]{Integer.parseInt(m.group(1)), m.end()});
        }
        for (int[] start : starts) {
            int end = s.indexOf("endobj", start[1]);
            if (end < 0) {
                end = s.length();
            }
            String body = s.substring(start[1], end);
            int streamAt = body.indexOf("stream");
            if (streamAt >= 0) {
                String dict = body.substring(0, streamAt);
                int dataStart = streamAt + "stream".length();
                if (body.startsWith("\r\n", dataStart)) {
                    dataStart += 2;
                } else if (body.startsWith("\n", dataStart) || body.startsWith("\r", dataStart)) {
                    dataStart += 1;
                }
                int dataEnd = body.indexOf("endstream", dataStart);
                if (dataEnd < 0) {
                    dataEnd = body.length();
                }
                byte[] data = body.substring(dataStart, dataEnd).getBytes(StandardCharsets.ISO_8859_1);
                if (dict.contains("/FlateDecode")) {
                    data = inflate(data);
                }
                dicts.put(start[0], dict);
                streams.put(start[0], data);
                if (dict.matches("(?s).*/Type\\s*/ObjStm\\b.*")) {
                    readObjectStream(dict, data);
                }
            } else {
                dicts.put(start[0], body);
            }
        }
        for (int page : pagesInOrder()) {
            pageTexts.add(pageText(dicts.get(page)));
        }
    }

    private void readObjectStream(String dict, byte[] data) {
        Integer first = intEntry(dict, "/First");
        Integer n = intEntry(dict, "/N");
        if (first == null || n == null || data == null) {
            return;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        String[] header = text.substring(0, Math.min(first, text.length())).trim().split("\\s+");
        for (int i = 0; i + 1 < header.length && i / 2 < n; i += 2) {
            try {
                int num = Integer.parseInt(header[i]);
                int from = first + Integer.parseInt(header[i + 1]);
                int to = i + 3 < header.length ? first + Integer.parseInt(header[i + 3]) : text.length();
                if (from <= to && to <= text.length() && !dicts.containsKey(num)) {
                    dicts.put(num, text.substring(from, to));
                }
            } catch (NumberFormatException ignored) {
                return;
            }
        }
    }

    private List<Integer> pagesInOrder() {
        List<Integer> pages = new ArrayList<>();
        for (Map.Entry<Integer, String> e : dicts.entrySet()) {
            if (PAGES.matcher(e.getValue()).find() && !e.getValue().contains("/Parent")) {
                collect(e.getKey(), pages, 0);
            }
        }
        if (pages.isEmpty()) {
            for (Map.Entry<Integer, String> e : dicts.entrySet()) {
                if (PAGE.matcher(e.getValue()).find()) {
                    pages.add(e.getKey());
                }
            }
        }
        return pages;
    }

    private void collect(int node, List<Integer> pages, int depth) {
        String dict = dicts.get(node);
        if (dict == null || depth > 64) {
            return;
        }
        if (PAGES.matcher(dict).find()) {
            Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(dict);
            if (kids.find()) {
                Matcher ref = REF.matcher(kids.group(1));
                while (ref.find()) {
                    collect(Integer.parseInt(ref.group(1)), pages, depth + 1);
                }
            }
        } else if (PAGE.matcher(dict).find() && !pages.contains(node)) {
            pages.add(node);
        }
    }

    private String pageText(String pageDict) {
        StringBuilder text = new StringBuilder();
        Matcher contents = Pattern.compile("/Contents\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)").matcher(pageDict == null ? "" : pageDict);
        if (contents.find()) {
            Matcher ref = REF.matcher(contents.group(1));
            while (ref.find()) {
                byte[] data = streams.get(Integer.parseInt(ref.group(1)));
                if (data != null) {
                    // Bytes become characters one for one through ISO-8859-1, and neither hex
                    // strings nor font encodings are read, so text drawn with embedded or CID
                    // fonts can come out unlike PSPDFKit's page text, which maps glyphs through
                    // the font.
                    showText(new String(data, StandardCharsets.ISO_8859_1), text);
                }
            }
        }
        return text.toString();
    }

    /** Appends the literal strings shown in a content stream; text lines are joined by newlines. */
    private static void showText(String content, StringBuilder out) {
        int i = 0;
        boolean inText = false;
        while (i < content.length()) {
            char c = content.charAt(i);
            if (c == '(') {
                StringBuilder str = new StringBuilder();
                i = readString(content, i + 1, str);
                out.append(str);
                continue;
            }
            if (content.startsWith("BT", i)) {
                if (inText && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                    out.append('\n');
                }
                inText = true;
            } else if (content.startsWith("T*", i) || content.startsWith("Td", i) || content.startsWith("TD", i)) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != '\n' && out.charAt(out.length() - 1) != ' ') {
                    out.append(content.startsWith("T*", i) ? '\n' : ' ');
                }
            } else if (content.startsWith("ET", i)) {
                if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                    out.append('\n');
                }
            }
            i++;
        }
    }

    private static int readString(String s, int i, StringBuilder out) {
        int depth = 1;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                switch (n) {
                    case 'n': out.append('\n'); i += 2; continue;
                    case 'r': out.append('\r'); i += 2; continue;
                    case 't': out.append('\t'); i += 2; continue;
                    case 'b': out.append('\b'); i += 2; continue;
                    case 'f': out.append('\f'); i += 2; continue;
                    default:
                        if (n >= '0' && n <= '7') {
                            int j = i + 1;
                            int v = 0;
                            while (j < s.length() && j < i + 4 && s.charAt(j) >= '0' && s.charAt(j) <= '7') {
                                v = v * 8 + (s.charAt(j) - '0');
                                j++;
                            }
                            out.append((char) v);
                            i = j;
                            continue;
                        }
                        if (n != '\r' && n != '\n') {
                            out.append(n);
                        }
                        i += 2;
                        continue;
                }
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return i + 1;
                }
            }
            out.append(c);
            i++;
        }
        return i;
    }

    private static Integer intEntry(String dict, String key) {
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)").matcher(dict);
        return m.find() ? Integer.parseInt(m.group(1)) : null;
    }

    private static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            // keep what was inflated
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
