// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// FBS picking with a phone as scanner station (/api/v1/fbs/pick/scanner/...): the station's state
// for a pick sheet (the orders with that "sheetId") and one scan at a time, which adds to the
// picked count of a line; a scan id already accepted in the session is answered again as a replay.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

final class FbsScanner {
    private static final String BASE = "/api/v1/fbs/pick/scanner";

    FbsScanner(StandIn s) {
        s.tenant("GET", BASE + "/state", true, c -> {
            String sessionId = c.query.getOrDefault("sessionId", "");
            if (sessionId.isBlank()) throw new Fail(422, "sessionId: обязательный параметр");
            int sheetId = c.intQuery("sheetId", 0, 1, Integer.MAX_VALUE);
            List<JsonObject> orders = sheet(c.tenant, sheetId);
            if (orders.isEmpty()) return refuse(404, "Лист сборки #" + sheetId + " не найден", "sheet_not_found");
            session(c, sessionId, sheetId);
            return Reply.ok(state(c.tenant, orders));
        });
        s.tenant("POST", BASE + "/scan", true, FbsScanner::scan);
    }

    /** {sessionId, sheetId, scanId, value}. */
    private static Reply scan(Call c) {
        JsonObject body = c.json();
        String sessionId = Call.need(body, "sessionId");
        String scanId = Call.need(body, "scanId");
        String value = Call.need(body, "value").trim();
        int sheetId = body.has("sheetId") && body.get("sheetId").isJsonPrimitive() ? body.get("sheetId").getAsInt() : 0;
        List<JsonObject> orders = sheet(c.tenant, sheetId);
        if (orders.isEmpty()) return refuse(404, "Лист сборки #" + sheetId + " не найден", "sheet_not_found");
        JsonArray scans = session(c, sessionId, sheetId).getAsJsonArray("scans");
        for (JsonElement e : scans) {
            JsonObject done = e.getAsJsonObject();
            if (done.get("scanId").getAsString().equals(scanId)) {
                JsonObject again = done.getAsJsonObject("reply").deepCopy();
                again.addProperty("replayed", true);
                return Reply.ok(again);
            }
        }
        JsonObject product = null;
        for (JsonObject p : StandIn.list(c.tenant, "products")) {
            for (JsonElement b : p.getAsJsonArray("barcodes")) if (b.getAsString().equals(value)) product = p;
        }
        if (product == null) return refuse(422, "Код " + value + " не распознан", "unknown_code");
        // The line the station asks for first, else any open line of the sheet with this product.
        JsonObject[] next = nextLine(orders);
        JsonObject[] hit = next != null && productOf(next[1]) == product.get("id").getAsLong() ? next : null;
        for (JsonObject order : orders) {
            for (JsonElement l : order.getAsJsonArray("lines")) {
                JsonObject line = l.getAsJsonObject();
                if (hit == null && open(line) && productOf(line) == product.get("id").getAsLong()) hit = new JsonObject[] {order, line};
            }
        }
        if (hit == null) return refuse(409, product.get("name").getAsString() + ": в открытых заказах листа не нужен", "not_in_sheet");
        hit[1].addProperty("picked", hit[1].get("picked").getAsInt() + 1);
        boolean closed = true;
        for (JsonElement l : hit[0].getAsJsonArray("lines")) closed &= !open(l.getAsJsonObject());
        if (closed) hit[0].addProperty("status", "picked");
        else if (hit[0].get("status").getAsString().equals("new")) hit[0].addProperty("status", "in_progress");
        JsonObject reply = state(c.tenant, orders);
        reply.addProperty("sound", "ok");
        reply.addProperty("scanType", "product");
        reply.add("orderId", hit[0].get("id"));
        if (closed) reply.add("closedOrderId", hit[0].get("id"));
        reply.addProperty("replayed", false);
        JsonObject done = new JsonObject();
        done.addProperty("scanId", scanId);
        done.addProperty("value", value);
        done.add("reply", reply.deepCopy());
        scans.add(done);
        return Reply.ok(reply);
    }

    /** {state, prompt, orderId?, lineId?}: what the station asks for next. */
    private static JsonObject state(JsonObject tenant, List<JsonObject> orders) {
        JsonObject out = new JsonObject();
        JsonObject[] next = nextLine(orders);
        if (next == null) {
            out.addProperty("state", "sheet_done");
            out.addProperty("prompt", "Лист собран — все заказы закрыты");
            return out;
        }
        JsonObject product = StandIn.byId(tenant, "products", productOf(next[1]));
        int left = next[1].get("qty").getAsInt() - next[1].get("picked").getAsInt();
        out.addProperty("state", "scan_product");
        out.addProperty("prompt", "Заказ " + next[0].get("externalId").getAsString() + ": "
            + (product == null ? "товар #" + productOf(next[1]) : product.get("name").getAsString()) + " — осталось " + left);
        out.add("orderId", next[0].get("id"));
        out.add("lineId", next[1].get("lineId"));
        return out;
    }

    private static JsonObject[] nextLine(List<JsonObject> orders) {
        for (JsonObject order : orders) {
            for (JsonElement l : order.getAsJsonArray("lines")) {
                if (open(l.getAsJsonObject())) return new JsonObject[] {order, l.getAsJsonObject()};
            }
        }
        return null;
    }

    private static boolean open(JsonObject line) {
        return line.get("picked").getAsInt() < line.get("qty").getAsInt();
    }

    private static long productOf(JsonObject line) {
        return line.get("productId").getAsLong();
    }

    private static List<JsonObject> sheet(JsonObject tenant, int sheetId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject order : StandIn.list(tenant, "orders")) {
            if (order.has("sheetId") && order.get("sheetId").getAsInt() == sheetId) out.add(order);
        }
        return out;
    }

    /** The station session (kept in "fbsScannerSessions"), made on first use. */
    private static JsonObject session(Call c, String sessionId, int sheetId) {
        for (JsonObject s : StandIn.list(c.tenant, "fbsScannerSessions")) {
            if (s.get("sessionId").getAsString().equals(sessionId) && s.get("sheetId").getAsInt() == sheetId) return s;
        }
        if (!c.tenant.has("fbsScannerSessions")) c.tenant.add("fbsScannerSessions", new JsonArray());
        JsonObject s = new JsonObject();
        s.addProperty("sessionId", sessionId);
        s.addProperty("sheetId", sheetId);
        s.add("staffId", c.staff.get("id"));
        s.add("scans", new JsonArray());
        c.tenant.getAsJsonArray("fbsScannerSessions").add(s);
        return s;
    }

    private static Reply refuse(int status, String detail, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", detail);
        o.addProperty("code", code);
        return Reply.json(status, o);
    }
}
