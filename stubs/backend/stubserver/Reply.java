// Stand-in for the app's backend (for runs and tests): an HTTP reply (status, headers, body).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
    }

    /** JSON reply; value is written with Json.write (Map, List, String, Number, Boolean, null). */
    public static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply ok(Object jsonValue) { return json(200, jsonValue); }

    public static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Status with an empty body. */
    public static Reply empty(int status) { return new Reply(status, null, null); }

    public static Reply unauthorized() { return text(401, "Authorization has been denied for this request."); }

    public static Reply notFound(String what) { return text(404, what); }

    public static Reply methodNotAllowed(String allowed) {
        return text(405, "The requested resource does not support this method.").header("Allow", allowed);
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
