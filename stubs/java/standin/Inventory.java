// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Box recount (inventory-check/mobile): scan a box (lines and a count token), submit the count
// (checked against the token, mismatches kept as the tenant's inventoryDiscrepancies), write the
// count into stock (managers) and list the discrepancies.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Inventory {
    private static final String BASE = "/api/v1/inventory-check/mobile/";
    private static final Set<String> WRITE_ROLES = Set.of("manager", "admin", "superadmin");

    /** What a count token saw at the scan: the box, its cell, stock id → qty, and the protection. */
    private record Seen(long boxId, String location, Map<Long, Integer> stock, boolean protectedCount) {}

    private final Map<String, Seen> tokens = new HashMap<>();
    /** Replies of accepted submits by count token: the same body again gets the same reply. */
    private final Map<String, JsonObject[]> submitted = new HashMap<>();

    Inventory(StandIn s) {
        s.tenant("GET", BASE + "scan", true, c -> {
            String code = c.query.getOrDefault("barcode", "").trim();
            JsonObject box = Storage.box(c.tenant, code);
            if (box == null) throw new Fail(404, "Короб " + code + " не найден");
            boolean protectedCount = c.tenant.has("inventoryCountProtection")
                && c.tenant.get("inventoryCountProtection").getAsBoolean();
            String token = UUID.randomUUID().toString();
            tokens.put(token, new Seen(box.get("id").getAsLong(), location(box), stock(box), protectedCount));
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            JsonObject b = new JsonObject();
            b.add("id", box.get("id"));
            b.add("barcode", box.get("barcode"));
            b.addProperty("status", box.has("status") ? box.get("status").getAsString() : "stored");
            b.addProperty("locationAddress", location(box));
            b.addProperty("clientName", Storage.clientName(c.tenant, box.get("clientId")));
            out.add("box", b);
            JsonArray lines = new JsonArray();
            for (JsonElement e : box.getAsJsonArray("items")) {
                JsonObject line = e.getAsJsonObject();
                long productId = line.get("productId").getAsLong();
                JsonObject product = StandIn.byId(c.tenant, "products", productId);
                JsonObject l = new JsonObject();
                l.addProperty("stockId", Storage.stockId(box, productId));
                l.addProperty("productId", productId);
                l.addProperty("productName", product == null ? "" : product.get("name").getAsString());
                l.addProperty("article", product == null ? "" : product.get("article").getAsString());
                l.addProperty("barcode", product == null ? "" : Storage.barcode(product));
                l.add("clientId", box.get("clientId"));
                l.addProperty("clientName", b.get("clientName").getAsString());
                l.addProperty("expectedQty", line.get("qty").getAsInt());
                l.addProperty("defectQty", Storage.num(line, "defect"));
                l.addProperty("reservedQty", Storage.num(line, "reserved"));
                l.addProperty("imageUrl", product == null ? "" : product.get("imageUrl").getAsString());
                lines.add(l);
            }
            out.add("lines", lines);
            out.addProperty("countToken", token);
            out.addProperty("protectedCount", protectedCount);
            return Reply.ok(out);
        });
        s.tenant("POST", BASE + "submit", true, c -> submit(c, c.json()));
        s.tenant("POST", BASE + "write", true, c -> {
            String role = Call.str(c.staff, "role");
            if (role == null || !WRITE_ROLES.contains(role)) throw new Fail(403, "Изменить остаток может только менеджер");
            JsonObject body = c.json();
            JsonObject box = Storage.box(c.tenant, Call.need(body, "barcode"));
            if (box == null) throw new Fail(404, "Короб " + Call.str(body, "barcode") + " не найден");
            JsonArray results = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("lines")) {
                JsonObject line = e.getAsJsonObject();
                long stockId = line.get("stockId").getAsLong();
                int actual = line.get("actualQty").getAsInt();
                JsonObject item = stockId / 1000 == box.get("id").getAsLong() ? Storage.item(box, stockId % 1000) : null;
                JsonObject r = new JsonObject();
                r.addProperty("stockId", stockId);
                if (item == null || actual < 0) {
                    r.addProperty("ok", false);
                    r.addProperty("error", item == null ? "Строки нет в коробе" : "Количество должно быть ≥ 0");
                } else {
                    JsonObject product = StandIn.byId(c.tenant, "products", item.get("productId").getAsLong());
                    r.add("productId", item.get("productId"));
                    r.addProperty("productName", product == null ? "" : product.get("name").getAsString());
                    r.addProperty("expected", item.get("qty").getAsInt());
                    r.addProperty("actual", actual);
                    r.addProperty("ok", true);
                    item.addProperty("qty", actual);
                }
                results.add(r);
            }
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("results", results);
            return Reply.ok(out);
        });
        s.tenant("GET", BASE + "discrepancies", true, c -> {
            int limit = c.intQuery("limit", 50, 1, 200);
            java.util.List<JsonObject> all = StandIn.list(c.tenant, "inventoryDiscrepancies");
            JsonArray items = new JsonArray();
            for (int i = all.size() - 1; i >= 0 && items.size() < limit; i--) {
                JsonObject d = all.get(i).deepCopy();
                JsonArray elsewhere = new JsonArray();
                int more = 0;
                for (JsonObject other : StandIn.list(c.tenant, "boxes")) {
                    if (other.get("barcode").getAsString().equals(d.get("barcode").getAsString())) continue;
                    JsonObject line = Storage.item(other, d.get("productId").getAsLong());
                    if (line == null) continue;
                    if (elsewhere.size() == 3) {
                        more++;
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.add("barcode", other.get("barcode"));
                    o.addProperty("locationAddress", location(other));
                    o.add("qty", line.get("qty"));
                    elsewhere.add(o);
                }
                d.add("elsewhere", elsewhere);
                d.addProperty("elsewhereMoreCount", more);
                items.add(d);
            }
            JsonObject out = new JsonObject();
            out.add("items", items);
            return Reply.ok(out);
        });
    }

    private Reply submit(Call c, JsonObject body) {
        String code = Call.need(body, "barcode");
        JsonObject box = Storage.box(c.tenant, code);
        if (box == null) throw new Fail(404, "Короб " + code + " не найден");
        String token = Call.str(body, "countToken");
        if (token != null) {
            JsonObject[] done = submitted.get(token);
            if (done != null) {
                if (done[0].equals(body)) return Reply.ok(done[1]);
                return recount("count_scan_invalid", "Эта сверка уже отправлена — отсканируйте короб заново");
            }
            Seen seen = tokens.get(token);
            if (seen == null || seen.boxId() != box.get("id").getAsLong()) {
                return recount("count_scan_invalid", "Скан короба устарел — отсканируйте короб заново");
            }
            boolean protectedNow = c.tenant.has("inventoryCountProtection")
                && c.tenant.get("inventoryCountProtection").getAsBoolean();
            if (seen.protectedCount() && !protectedNow) {
                return recount("count_protection_disabled", "Защита пересчёта выключена — пересчитайте короб заново");
            }
            if (!seen.location().equals(location(box))) {
                return recount("count_box_moved", "Короб переместили после скана — пересчитайте его заново");
            }
            Map<Long, Integer> now = stock(box);
            if (!now.keySet().equals(seen.stock().keySet())) {
                return recount("count_contents_changed", "Состав короба изменился — пересчитайте его заново");
            }
            if (!now.equals(seen.stock())) {
                return recount("count_stock_changed", "Остаток короба изменился после скана — пересчитайте его заново");
            }
        }
        for (JsonElement e : body.getAsJsonArray("counts")) {
            long stockId = e.getAsJsonObject().get("stockId").getAsLong();
            if (stockId / 1000 != box.get("id").getAsLong() || Storage.item(box, stockId % 1000) == null) {
                throw new Fail(422, "Строки " + stockId + " нет в коробе " + code);
            }
        }
        JsonArray lines = new JsonArray();
        boolean matched = true;
        for (JsonElement e : body.getAsJsonArray("counts")) {
            JsonObject count = e.getAsJsonObject();
            long stockId = count.get("stockId").getAsLong();
            int actual = count.get("actualQty").getAsInt();
            JsonObject item = Storage.item(box, stockId % 1000);
            long productId = item.get("productId").getAsLong();
            JsonObject product = StandIn.byId(c.tenant, "products", productId);
            int expected = item.get("qty").getAsInt();
            JsonObject l = new JsonObject();
            l.addProperty("stockId", stockId);
            l.addProperty("productId", productId);
            l.addProperty("productName", product == null ? "" : product.get("name").getAsString());
            l.addProperty("expected", expected);
            l.addProperty("actual", actual);
            l.addProperty("matched", actual == expected);
            lines.add(l);
            if (actual == expected) continue;
            matched = false;
            // A shortage of a protected count is held back from new reservations at once.
            if (token != null && tokens.get(token).protectedCount() && actual < expected) {
                item.addProperty("held", expected - actual);
            }
            if (!c.tenant.has("inventoryDiscrepancies")) c.tenant.add("inventoryDiscrepancies", new JsonArray());
            JsonArray pool = c.tenant.getAsJsonArray("inventoryDiscrepancies");
            JsonObject d = new JsonObject();
            d.addProperty("id", pool.size() + 1);
            d.addProperty("at", Instant.now().toString());
            d.add("barcode", box.get("barcode"));
            d.add("storagePlaceId", box.get("id"));
            d.addProperty("productId", productId);
            d.add("productName", l.get("productName"));
            d.addProperty("article", product == null ? "" : product.get("article").getAsString());
            d.addProperty("productBarcode", product == null ? "" : Storage.barcode(product));
            d.addProperty("vendorCode", product == null ? "" : product.get("sellerArticle").getAsString());
            d.add("clientId", box.get("clientId"));
            d.addProperty("expected", expected);
            d.addProperty("actual", actual);
            d.add("userName", c.staff.get("name"));
            pool.add(d);
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("matched", matched);
        out.add("lines", lines);
        if (token != null) submitted.put(token, new JsonObject[] {body, out});
        return Reply.ok(out);
    }

    /** A 409 whose detail is an object {code, message}, the shape the app reads for a recount. */
    private static Reply recount(String code, String message) {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", code);
        detail.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.add("detail", detail);
        return Reply.json(409, out);
    }

    private static String location(JsonObject box) {
        return box.has("location") ? box.get("location").getAsString() : "";
    }

    private static Map<Long, Integer> stock(JsonObject box) {
        Map<Long, Integer> out = new HashMap<>();
        for (JsonElement e : box.getAsJsonArray("items")) {
            JsonObject line = e.getAsJsonObject();
            out.put(Storage.stockId(box, line.get("productId").getAsLong()), line.get("qty").getAsInt());
        }
        return out;
    }
}
