// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// FBS ship-out (/api/v1/fbs/supplies): open supplies, the handover queue, batch close with its
// operation, and the handover mark. Supplies are the tenant's "fbsSupplies"; their order counts
// decide what may close.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

final class Shipout {
    private static final String BASE = "/api/v1/fbs/supplies";

    Shipout(StandIn s) {
        s.tenant("GET", BASE, true, Shipout::list);
        s.tenant("POST", BASE + "/close-batch", true, Shipout::closeBatch);
        s.tenant("GET", BASE + "/close-operations/([^/]+)", true, c -> {
            JsonObject op = operation(c.tenant, c.group(1));
            if (op == null) throw new Fail(404, "Операция закрытия не найдена");
            JsonObject out = new JsonObject();
            out.add("operation", op.deepCopy());
            return Reply.ok(out);
        });
        s.tenant("POST", BASE + "/(\\d+)/handover", true, Shipout::handover);
    }

    /** ?status=a,b&limit&page, or ?handoverPending=1: closed supplies whose handover is not marked. */
    private static Reply list(Call c) {
        int limit = c.intQuery("limit", 50, 1, 200);
        int page = c.intQuery("page", 1, 1, Integer.MAX_VALUE);
        boolean handover = "1".equals(c.query.get("handoverPending"));
        List<String> statuses = List.of(c.query.getOrDefault("status", "open,assembled").split(","));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject sup : StandIn.list(c.tenant, "fbsSupplies")) {
            String status = sup.get("status").getAsString();
            boolean match = handover ? status.equals("closed") && !sup.has("handedOverAt") : statuses.contains(status);
            if (match) found.add(sup);
        }
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) rows.add(view(c.tenant, found.get(i)));
        JsonObject out = new JsonObject();
        out.add("supplies", rows);
        out.addProperty("total", found.size());
        out.addProperty("pages", Math.max(1, (found.size() + limit - 1) / limit));
        return Reply.ok(out);
    }

    private static JsonObject view(JsonObject tenant, JsonObject sup) {
        int total = sup.get("totalOrders").getAsInt();
        int packed = sup.get("packedOrders").getAsInt();
        boolean closedOnWb = sup.has("closedOnWb") && sup.get("closedOnWb").getAsBoolean();
        JsonObject v = new JsonObject();
        v.add("id", sup.get("id"));
        v.add("name", sup.get("name"));
        v.addProperty("clientName", clientName(tenant, sup));
        v.add("platform", sup.get("platform"));
        v.add("status", sup.get("status"));
        v.add("warehouseLabel", sup.get("warehouse"));
        v.addProperty("totalOrders", total);
        v.addProperty("notPackedOrders", total - packed);
        v.addProperty("shippableOrders", packed);
        v.addProperty("readyToClose", total > 0 && packed == total);
        v.addProperty("closableNow", packed > 0);
        v.add("trbxCount", sup.get("trbxCount"));
        v.addProperty("closedOnWb", closedOnWb);
        if (sup.has("handedOverAt")) v.add("handedOverAt", sup.get("handedOverAt"));
        return v;
    }

    /** {supplyIds, operationId}: closes what may close, once per operation id, and keeps the operation. */
    private static Reply closeBatch(Call c) {
        JsonObject body = c.json();
        String opId = Call.need(body, "operationId");
        JsonObject op = operation(c.tenant, opId);
        if (op == null) {
            JsonArray ids = body.has("supplyIds") && body.get("supplyIds").isJsonArray() ? body.getAsJsonArray("supplyIds") : new JsonArray();
            if (ids.isEmpty()) throw new Fail(422, "supplyIds: отметьте хотя бы одну поставку");
            JsonArray results = new JsonArray();
            for (JsonElement id : ids) results.add(close(c, id.getAsLong()));
            op = new JsonObject();
            op.addProperty("operationId", opId);
            op.addProperty("status", "completed");
            op.addProperty("requestedBy", c.staff.get("id").getAsInt());
            op.add("results", results);
            if (!c.tenant.has("fbsCloseOperations")) c.tenant.add("fbsCloseOperations", new JsonArray());
            c.tenant.getAsJsonArray("fbsCloseOperations").add(op);
        }
        JsonObject out = new JsonObject();
        out.addProperty("accepted", true);
        out.addProperty("operationId", opId);
        return Reply.json(202, out);
    }

    private static JsonObject close(Call c, long id) {
        JsonObject row = new JsonObject();
        row.addProperty("supplyId", id);
        row.addProperty("ok", false);
        row.addProperty("closed", false);
        JsonObject sup = StandIn.byId(c.tenant, "fbsSupplies", id);
        if (sup == null) return refuse(row, 404, "поставка не найдена");
        row.add("name", sup.get("name"));
        row.addProperty("clientName", clientName(c.tenant, sup));
        if (!sup.get("status").getAsString().matches("open|assembled")) return refuse(row, 409, "поставка уже закрыта");
        if (sup.has("closedOnWb") && sup.get("closedOnWb").getAsBoolean()) {
            row.addProperty("recoveryCode", "already_resolved_elsewhere");
            return refuse(row, 409, "площадка уже закрыла поставку");
        }
        int packed = sup.get("packedOrders").getAsInt();
        if (sup.get("totalOrders").getAsInt() == 0) {
            sup.addProperty("status", "parked");
            row.addProperty("ok", true);
            row.addProperty("parked", true);
            return row;
        }
        if (packed == 0) return refuse(row, 409, "в поставке нет упакованных заказов");
        sup.addProperty("status", "closed");
        sup.addProperty("closedAt", Instant.now().toString());
        row.addProperty("ok", true);
        row.addProperty("closed", true);
        row.addProperty("code", 200);
        row.addProperty("shipped", packed);
        return row;
    }

    private static JsonObject refuse(JsonObject row, int code, String detail) {
        row.addProperty("code", code);
        row.addProperty("detail", detail);
        return row;
    }

    /** {note?}: marks a closed supply handed over, once. */
    private static Reply handover(Call c) {
        long id = Long.parseLong(c.group(1));
        JsonObject sup = StandIn.byId(c.tenant, "fbsSupplies", id);
        if (sup == null) throw new Fail(404, "Поставка не найдена");
        if (!sup.get("status").getAsString().equals("closed")) throw new Fail(409, "Поставка ещё не закрыта");
        if (sup.has("handedOverAt")) throw new Fail(409, "Передача уже отмечена");
        String note = Call.str(c.json(), "note");
        sup.addProperty("handedOverAt", Instant.now().toString());
        sup.add("handedOverBy", c.staff.get("id"));
        if (note != null) sup.addProperty("handoverNote", note);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("supplyId", id);
        return Reply.ok(out);
    }

    private static JsonObject operation(JsonObject tenant, String opId) {
        for (JsonObject op : StandIn.list(tenant, "fbsCloseOperations")) {
            if (op.get("operationId").getAsString().equals(opId)) return op;
        }
        return null;
    }

    private static String clientName(JsonObject tenant, JsonObject sup) {
        JsonObject client = StandIn.byId(tenant, "clients", sup.get("clientId").getAsLong());
        return client == null ? "" : client.get("name").getAsString();
    }
}
