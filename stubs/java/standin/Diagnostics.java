// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// POST /api/v1/tsd/diagnostics {deviceId, deviceName, versionCode, versionName, events[]}:
// stores the events in the tenant's "diagnostics" list and answers {ok, acceptedEventIds}.
// 413: body over 256 KiB; 422: malformed batch; 409: an event id already sent by another device;
// 429 (Retry-After: 60): more than 30 batches from one device within 60 seconds.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

final class Diagnostics {
    static final int MAX_BODY = 256 * 1024;
    static final int MAX_EVENTS = 50;
    static final int BATCHES_PER_MINUTE = 30;
    private static final String[] EVENT_FIELDS = {"eventId", "sessionId", "happenedAt", "kind", "name"};

    private final Map<String, Deque<Long>> recent = new HashMap<>();

    Diagnostics(StandIn s) {
        s.tenant("POST", "/api/v1/tsd/diagnostics", true, this::accept);
    }

    private Reply accept(Call c) {
        if (c.body.length > MAX_BODY) throw new Fail(413, "Пакет диагностики больше " + MAX_BODY + " байт");
        JsonObject body = c.json();
        String deviceId = Call.need(body, "deviceId");
        Call.need(body, "deviceName");
        Call.need(body, "versionName");
        JsonElement code = body.get("versionCode");
        if (code == null || !code.isJsonPrimitive() || !code.getAsJsonPrimitive().isNumber() || code.getAsLong() <= 0) {
            throw new Fail(422, "versionCode: ожидается целое больше 0");
        }
        JsonElement events = body.get("events");
        if (events == null || !events.isJsonArray() || events.getAsJsonArray().isEmpty()
            || events.getAsJsonArray().size() > MAX_EVENTS) {
            throw new Fail(422, "events: ожидается от 1 до " + MAX_EVENTS + " событий");
        }
        for (int i = 0; i < events.getAsJsonArray().size(); i++) {
            JsonElement e = events.getAsJsonArray().get(i);
            if (!e.isJsonObject()) throw new Fail(422, "events[" + i + "]: ожидается объект");
            for (String f : EVENT_FIELDS) {
                String v = Call.str(e.getAsJsonObject(), f);
                if (v == null || v.isBlank()) throw new Fail(422, "events[" + i + "]." + f + ": обязательное поле");
            }
        }

        long now = Instant.now().toEpochMilli();
        Deque<Long> times = recent.computeIfAbsent(c.slug() + "/" + deviceId, k -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() < now - 60_000) times.removeFirst();
        if (times.size() >= BATCHES_PER_MINUTE) {
            return Reply.detail(429, "Слишком часто, повторите через минуту").header("Retry-After", "60");
        }
        times.addLast(now);

        if (!c.tenant.has("diagnostics")) c.tenant.add("diagnostics", new JsonArray());
        JsonArray stored = c.tenant.getAsJsonArray("diagnostics");
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonElement e : stored) byId.put(e.getAsJsonObject().get("eventId").getAsString(), e.getAsJsonObject());
        for (JsonElement e : events.getAsJsonArray()) {
            JsonObject old = byId.get(e.getAsJsonObject().get("eventId").getAsString());
            if (old != null && !deviceId.equals(old.get("deviceId").getAsString())) {
                throw new Fail(409, "Событие " + old.get("eventId").getAsString() + " уже пришло с другого устройства");
            }
        }
        JsonArray accepted = new JsonArray();
        for (JsonElement e : events.getAsJsonArray()) {
            JsonObject event = e.getAsJsonObject();
            String id = event.get("eventId").getAsString();
            if (!byId.containsKey(id)) {
                JsonObject row = event.deepCopy();
                row.addProperty("deviceId", deviceId);
                row.add("deviceName", body.get("deviceName"));
                row.add("versionCode", body.get("versionCode"));
                row.add("versionName", body.get("versionName"));
                row.add("staffId", c.staff.get("id"));
                stored.add(row);
                byId.put(id, row);
            }
            accepted.add(id);
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("acceptedEventIds", accepted);
        return Reply.ok(out);
    }
}
