// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// One request as the areas see it: tenant, path groups, query, body and (when authenticated) staff.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

public final class Call {
    /** Bodies above this are refused with 413 before any area sees them. */
    static final int MAX_BODY = 8 * 1024 * 1024;

    public final StandIn s;
    public final HttpExchange ex;
    /** The tenant of the host; null on the router. */
    public final JsonObject tenant;
    public final Matcher path;
    public final byte[] body;
    public final Map<String, String> query = new LinkedHashMap<>();
    /** The signed-in staff member on authenticated routes. */
    public JsonObject staff;

    Call(StandIn s, HttpExchange ex, JsonObject tenant, Matcher path) throws IOException {
        this.s = s;
        this.ex = ex;
        this.tenant = tenant;
        this.path = path;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readNBytes(MAX_BODY + 1);
        }
        if (body.length > MAX_BODY) throw new Fail(413, "Слишком большой запрос");
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    public String group(int i) {
        return path.group(i);
    }

    public String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    public String slug() {
        return tenant.get("slug").getAsString();
    }

    /** An integer query parameter; absent gives def, anything not an integer in [min, max] is 422. */
    public int intQuery(String name, int def, int min, int max) {
        String v = query.get(name);
        if (v == null || v.isEmpty()) return def;
        try {
            int n = Integer.parseInt(v.trim());
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) {
            // falls through to 422
        }
        throw new Fail(422, name + ": ожидается целое от " + min + " до " + max);
    }

    /** The body as a JSON object; anything else is 422. */
    public JsonObject json() {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // falls through to 422
        }
        throw new Fail(422, "Тело запроса должно быть JSON-объектом");
    }

    /** A string field of o, or null when absent, null or not a string. */
    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    /** A required non-blank string field of the body, else 422. */
    public static String need(JsonObject o, String key) {
        String v = str(o, key);
        if (v == null || v.isBlank()) throw new Fail(422, key + ": обязательное поле");
        return v;
    }
}
