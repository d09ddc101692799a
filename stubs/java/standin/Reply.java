// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// A response: status, content type, body bytes and extra headers.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public record Reply(int status, String type, byte[] body, Map<String, String> headers) {
    public static final String JSON = "application/json; charset=utf-8";

    public static Reply json(int status, JsonElement body) {
        return new Reply(status, JSON, StandIn.GSON.toJson(body).getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    public static Reply ok(JsonElement body) {
        return json(200, body);
    }

    public static Reply detail(int status, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", detail);
        return json(status, o);
    }

    public static Reply bytes(String type, byte[] body) {
        return new Reply(200, type, body, new LinkedHashMap<>());
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
