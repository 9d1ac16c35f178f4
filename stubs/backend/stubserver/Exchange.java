// Stand-in for the app's backend (for runs and tests): one request, with helpers to read it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Exchange {
    public final HttpExchange http;
    String rest = "";
    private byte[] body;

    Exchange(HttpExchange http) { this.http = http; }

    public String method() { return http.getRequestMethod(); }

    /** Decoded path, e.g. "/apiv2/Login.php". */
    public String path() { return http.getRequestURI().getPath(); }

    /** For a route ending in "*": what follows the prefix (e.g. "12" for ".../Delete.php12"). */
    public String pathRest() { return rest; }

    public String header(String name) { return http.getRequestHeaders().getFirst(name); }

    public String contentType() {
        String t = header("Content-Type");
        return t == null ? "" : t.toLowerCase(Locale.ROOT);
    }

    public byte[] body() {
        if (body == null) {
            try { body = http.getRequestBody().readAllBytes(); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        }
        return body;
    }

    public String bodyText() { return new String(body(), StandardCharsets.UTF_8); }

    public Map<String, String> query() { return decodeForm(http.getRequestURI().getRawQuery()); }

    public String query(String name) { return query().get(name); }

    /** Fields of an application/x-www-form-urlencoded body (okhttp FormBody). */
    public Map<String, String> form() { return decodeForm(bodyText()); }

    /** Parts of a multipart/form-data body (okhttp MultipartBody). */
    public Multipart multipart() {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(header("Content-Type") == null ? "" : header("Content-Type"));
        if (!m.find()) throw new IllegalArgumentException("not a multipart body");
        return Multipart.parse(body(), m.group(1));
    }

    /** The JSON body: Map, List, String, Long/Double, Boolean or null; IllegalArgumentException if malformed. */
    public Object json() { return Json.parse(bodyText()); }

    public Map<String, Object> jsonObject() { return Json.parseObject(bodyText()); }

    /** A field from the query, else from the body (form, multipart field or top-level JSON member). */
    public String param(String name) {
        String v = query(name);
        if (v != null) return v;
        String t = contentType();
        if (t.startsWith("multipart/")) return multipart().field(name);
        if (t.startsWith("application/x-www-form-urlencoded")) return form().get(name);
        if (t.contains("json")) {
            Object o = jsonObject().get(name);
            return o == null ? null : o instanceof String ? (String) o : Json.write(o);
        }
        return null;
    }

    /** Token of an "Authorization: Bearer <token>" header (any case of "bearer"), or null. */
    public String bearer() {
        String a = header("Authorization");
        if (a == null) return null;
        Matcher m = Pattern.compile("(?i)^\\s*bearer\\s+(\\S+)\\s*$").matcher(a);
        return m.find() ? m.group(1) : null;
    }

    /** The user of the bearer token, or null (reply Reply.unauthorized() then). */
    public Store.User user() { return Store.userByToken(bearer()); }

    static Map<String, String> decodeForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    public static final class Part {
        public final String name, filename, contentType;
        public final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        public String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    public static final class Multipart {
        public final List<Part> parts = new ArrayList<>();

        /** Value of a plain (non-file) field, or null. */
        public String field(String name) {
            for (Part p : parts) if (p.name.equals(name) && p.filename == null) return p.text();
            return null;
        }

        /** A file part (one sent with a filename), or null. */
        public Part file(String name) {
            for (Part p : parts) if (p.name.equals(name) && p.filename != null) return p;
            return null;
        }

        static Multipart parse(byte[] b, String boundary) {
            Multipart mp = new Multipart();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                pos += delim.length;
                if (pos + 1 < b.length && b[pos] == '-' && b[pos + 1] == '-') break;
                int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                int end = headEnd < 0 ? -1 : indexOf(b, next, headEnd + 4);
                if (end < 0) throw new IllegalArgumentException("truncated multipart body");
                String name = null, filename = null, type = null;
                for (String line : new String(b, pos, headEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        name = attr(line, "name");
                        filename = attr(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring(13).trim();
                    }
                }
                mp.parts.add(new Part(name == null ? "" : name, filename, type, Arrays.copyOfRange(b, headEnd + 4, end)));
                pos = end + 2;
            }
            return mp;
        }

        private static String attr(String header, String attr) {
            Matcher m = Pattern.compile("[;:]\\s*" + attr + "=\"([^\"]*)\"").matcher(header);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i + needle.length <= hay.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
