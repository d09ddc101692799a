// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Deal layout by boxes on the terminal (deal/box-packing): the deals that have a layout (a deal's
// "layout": {updatedAt, sourceType, boxes: [{barcode, items: [{barcode, qty, target}]}]}), the
// layout of one deal, and an item scan into a box (applied once per operationId).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class DealLayout {
    private static final String BASE = "/api/v1/deal/box-packing/";

    /** Replies of applied scans by operationId. */
    private final Map<String, JsonObject> applied = new HashMap<>();

    DealLayout(StandIn s) {
        s.tenant("GET", BASE + "tsd/deals", true, c -> {
            String q = c.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            JsonArray deals = new JsonArray();
            for (JsonObject deal : StandIn.list(c.tenant, "deals")) {
                if (!deal.has("layout")) continue;
                String client = Storage.clientName(c.tenant, deal.get("clientId"));
                if (!q.isEmpty() && !deal.get("id").getAsString().equals(q) && !client.toLowerCase(Locale.ROOT).contains(q)) continue;
                JsonObject layout = deal.getAsJsonObject("layout");
                JsonObject o = new JsonObject();
                o.add("id", deal.get("id"));
                o.addProperty("clientName", client);
                o.add("marketplace", deal.get("marketplace"));
                o.add("deliveryDate", deal.get("deliveryDate"));
                o.addProperty("boxes", layout.getAsJsonArray("boxes").size());
                o.add("sourceType", layout.get("sourceType"));
                deals.add(o);
            }
            JsonObject out = new JsonObject();
            out.add("deals", deals);
            return Reply.ok(out);
        });
        s.tenant("GET", BASE + "tsd/(\\d+)", true, c -> {
            JsonObject layout = layout(c.tenant, Long.parseLong(c.group(1)));
            if (layout == null) throw new Fail(404, "У сделки " + c.group(1) + " нет раскладки");
            JsonArray boxes = new JsonArray();
            JsonArray items = new JsonArray();
            for (JsonElement e : layout.getAsJsonArray("boxes")) {
                JsonObject box = e.getAsJsonObject();
                JsonObject b = new JsonObject();
                b.add("barcode", box.get("barcode"));
                boxes.add(b);
                for (JsonElement i : box.getAsJsonArray("items")) {
                    JsonObject item = i.getAsJsonObject().deepCopy();
                    item.add("box", box.get("barcode"));
                    items.add(item);
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("updatedAt", layout.get("updatedAt"));
            out.add("sourceType", layout.get("sourceType"));
            out.add("boxes", boxes);
            out.add("items", items);
            return Reply.ok(out);
        });
        s.tenant("POST", BASE + "scan", true, c -> {
            JsonObject body = c.json();
            String op = Call.need(body, "operationId");
            JsonObject done = applied.get(op);
            if (done != null) {
                JsonObject again = done.deepCopy();
                again.addProperty("alreadyApplied", true);
                return Reply.ok(again);
            }
            long dealId = body.get("dealId").getAsLong();
            JsonObject deal = StandIn.byId(c.tenant, "deals", dealId);
            JsonObject layout = deal == null ? null : deal.getAsJsonObject("layout");
            if (layout == null) return rejected(404, "deal_not_found", "У сделки " + dealId + " нет раскладки");
            String boxCode = Call.need(body, "boxBarcode");
            JsonObject box = null;
            for (JsonElement e : layout.getAsJsonArray("boxes")) {
                if (e.getAsJsonObject().get("barcode").getAsString().equals(boxCode)) box = e.getAsJsonObject();
            }
            if (box == null) return rejected(404, "box_not_found", "Короба " + boxCode + " нет в раскладке");
            String code = Call.need(body, "itemBarcode");
            int qty = body.has("qty") ? body.get("qty").getAsInt() : 1;
            if (qty < 1) return rejected(422, "bad_qty", "Количество должно быть больше нуля");
            JsonObject product = dealProduct(c.tenant, deal, code);
            if (product == null) return rejected(422, "item_not_in_deal", "Товара " + code + " нет в сделке");
            JsonObject item = null;
            for (JsonElement e : box.getAsJsonArray("items")) {
                JsonObject i = e.getAsJsonObject();
                for (JsonElement b : product.getAsJsonArray("barcodes")) {
                    if (b.getAsString().equals(i.get("barcode").getAsString())) item = i;
                }
            }
            if (item == null) {
                item = new JsonObject();
                item.addProperty("barcode", code);
                item.addProperty("qty", 0);
                box.getAsJsonArray("items").add(item);
            }
            int now = item.get("qty").getAsInt() + qty;
            if (item.has("target") && now > item.get("target").getAsInt()) {
                return rejected(422, "over_target", "В коробе уже " + item.get("qty").getAsInt() + " из " + item.get("target").getAsInt());
            }
            item.addProperty("qty", now);
            layout.addProperty("updatedAt", Instant.now().toString());
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.addProperty("confirmedQty", now);
            out.addProperty("alreadyApplied", false);
            JsonObject b = new JsonObject();
            b.add("barcode", box.get("barcode"));
            b.add("items", box.getAsJsonArray("items").deepCopy());
            out.add("box", b);
            out.add("updatedAt", layout.get("updatedAt"));
            applied.put(op, out);
            return Reply.ok(out);
        });
    }

    private static JsonObject layout(JsonObject tenant, long dealId) {
        JsonObject deal = StandIn.byId(tenant, "deals", dealId);
        return deal == null ? null : deal.getAsJsonObject("layout");
    }

    /** The product of the deal with this barcode, or null. */
    private static JsonObject dealProduct(JsonObject tenant, JsonObject deal, String code) {
        for (JsonElement e : deal.getAsJsonArray("items")) {
            JsonObject product = StandIn.byId(tenant, "products", e.getAsJsonObject().get("productId").getAsLong());
            if (product == null) continue;
            for (JsonElement b : product.getAsJsonArray("barcodes")) {
                if (b.getAsString().equals(code)) return product;
            }
        }
        return null;
    }

    /** A 4xx whose detail is an object {code, error}, the shape the app reads for a rejected scan. */
    private static Reply rejected(int status, String code, String error) {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", code);
        detail.addProperty("error", error);
        JsonObject out = new JsonObject();
        out.add("detail", detail);
        return Reply.json(status, out);
    }
}
