// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Boxes in cells: GET storage/scan/{code} (a box and its contents), POST storage/locations/place
// (a whole box into a cell), POST storage/items/transfer (items into another box) and
// POST storage/items/transfer-to-location (items into a cell, kept as the tenant's cellItems).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

final class Storage {
    /** Replies of applied transfers by idempotencyKey: a repeated key gets the same reply, applied once. */
    private final Map<String, JsonObject> applied = new HashMap<>();

    Storage(StandIn s) {
        s.tenant("GET", "/api/v1/storage/scan/([^/]+)", true, c -> {
            JsonObject box = box(c.tenant, c.group(1));
            if (box == null) throw new Fail(404, "Место " + c.group(1) + " не найдено");
            return Reply.ok(scanReply(c.tenant, box));
        });
        s.tenant("POST", "/api/v1/storage/locations/place", true, c -> {
            JsonObject body = c.json();
            JsonObject box = boxById(c.tenant, body);
            String code = Call.str(body, "cellBarcode") != null ? Call.str(body, "cellBarcode") : Call.need(body, "address");
            JsonObject cell = cell(c.tenant, code);
            if (cell == null) throw new Fail(404, "Ячейка " + code + " не найдена");
            String address = cell.get("address").getAsString();
            box.addProperty("location", address);
            box.addProperty("placedAt", Instant.now().toString());
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.addProperty("barcode", box.get("barcode").getAsString());
            out.addProperty("address", address);
            return Reply.ok(out);
        });
        s.tenant("POST", "/api/v1/storage/items/transfer", true, c -> {
            JsonObject body = c.json();
            JsonObject done = applied.get(Call.need(body, "idempotencyKey"));
            if (done != null) return Reply.ok(done);
            JsonObject source = boxById(c.tenant, body);
            String targetCode = Call.need(body, "targetBarcode");
            JsonObject target = box(c.tenant, targetCode);
            if (target == null) throw new Fail(404, "Короб-приёмник " + targetCode + " не найден");
            if (target == source) throw new Fail(422, "Источник и приёмник — один и тот же короб");
            long productId = productId(body);
            int qty = take(source, productId, quantity(body));
            JsonArray items = target.getAsJsonArray("items");
            JsonObject line = item(target, productId);
            if (line == null) {
                line = new JsonObject();
                line.addProperty("productId", productId);
                line.addProperty("qty", 0);
                items.add(line);
            }
            line.addProperty("qty", line.get("qty").getAsInt() + qty);
            JsonObject out = transferred(c.tenant, source, productId, qty);
            out.addProperty("targetBarcode", target.get("barcode").getAsString());
            applied.put(Call.need(body, "idempotencyKey"), out);
            return Reply.ok(out);
        });
        s.tenant("POST", "/api/v1/storage/items/transfer-to-location", true, c -> {
            JsonObject body = c.json();
            JsonObject done = applied.get(Call.need(body, "idempotencyKey"));
            if (done != null) return Reply.ok(done);
            JsonObject source = boxById(c.tenant, body);
            String code = Call.str(body, "cellBarcode") != null ? Call.str(body, "cellBarcode") : Call.need(body, "address");
            JsonObject cell = cell(c.tenant, code);
            if (cell == null) throw new Fail(404, "Ячейка " + code + " не найдена");
            long productId = productId(body);
            int qty = take(source, productId, quantity(body));
            String address = cell.get("address").getAsString();
            if (!c.tenant.has("cellItems")) c.tenant.add("cellItems", new JsonArray());
            JsonObject line = null;
            for (JsonObject o : StandIn.list(c.tenant, "cellItems")) {
                if (o.get("address").getAsString().equals(address) && o.get("productId").getAsLong() == productId) line = o;
            }
            if (line == null) {
                line = new JsonObject();
                line.addProperty("address", address);
                line.addProperty("productId", productId);
                line.addProperty("qty", 0);
                c.tenant.getAsJsonArray("cellItems").add(line);
            }
            line.addProperty("qty", line.get("qty").getAsInt() + qty);
            line.addProperty("placedAt", Instant.now().toString());
            JsonObject out = transferred(c.tenant, source, productId, qty);
            out.addProperty("cellAddress", address);
            applied.put(Call.need(body, "idempotencyKey"), out);
            return Reply.ok(out);
        });
    }

    // ---- helpers shared with the inventory, lookup and deal layout areas ----

    /** The box with this barcode (any case), or null. */
    static JsonObject box(JsonObject tenant, String barcode) {
        for (JsonObject b : StandIn.list(tenant, "boxes")) {
            if (b.get("barcode").getAsString().equalsIgnoreCase(barcode.trim())) return b;
        }
        return null;
    }

    /** The cell with this barcode or address (any case), or null. */
    static JsonObject cell(JsonObject tenant, String code) {
        for (JsonObject cell : StandIn.list(tenant, "cells")) {
            if (cell.get("barcode").getAsString().equalsIgnoreCase(code.trim())
                || cell.get("address").getAsString().equalsIgnoreCase(code.trim())) return cell;
        }
        return null;
    }

    /** The line of a product in a box, or null. */
    static JsonObject item(JsonObject box, long productId) {
        for (JsonElement e : box.getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("productId").getAsLong() == productId) return e.getAsJsonObject();
        }
        return null;
    }

    /** A stock row is a product in a box; its id is made of both. */
    static long stockId(JsonObject box, long productId) {
        return box.get("id").getAsLong() * 1000 + productId;
    }

    static int num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    static String clientName(JsonObject tenant, JsonElement clientId) {
        JsonObject client = clientId == null ? null : StandIn.byId(tenant, "clients", clientId.getAsLong());
        return client == null ? "" : client.get("name").getAsString();
    }

    /** The first barcode of a product, or "". */
    static String barcode(JsonObject product) {
        JsonArray codes = product.getAsJsonArray("barcodes");
        return codes == null || codes.isEmpty() ? "" : codes.get(0).getAsString();
    }

    private static JsonObject scanReply(JsonObject tenant, JsonObject box) {
        String location = box.has("location") ? box.get("location").getAsString() : "";
        JsonObject cell = location.isEmpty() ? null : cell(tenant, location);
        JsonObject place = new JsonObject();
        place.add("id", box.get("id"));
        place.add("barcode", box.get("barcode"));
        if (cell != null) place.add("locationId", cell.get("id"));
        place.addProperty("locationAddress", location);
        place.addProperty("location", location);
        place.add("clientId", box.get("clientId"));
        place.addProperty("clientName", clientName(tenant, box.get("clientId")));
        place.addProperty("status", box.has("status") ? box.get("status").getAsString() : "stored");
        JsonArray items = new JsonArray();
        JsonArray contents = new JsonArray();
        int total = 0;
        int blocked = 0;
        for (JsonElement e : box.getAsJsonArray("items")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject product = StandIn.byId(tenant, "products", line.get("productId").getAsLong());
            int qty = line.get("qty").getAsInt();
            total += qty;
            JsonObject item = new JsonObject();
            item.add("productId", line.get("productId"));
            item.addProperty("productName", product == null ? "" : product.get("name").getAsString());
            item.addProperty("article", product == null ? "" : product.get("article").getAsString());
            item.addProperty("barcode", product == null ? "" : barcode(product));
            item.addProperty("imageUrl", product == null ? "" : product.get("imageUrl").getAsString());
            item.addProperty("quantity", qty);
            item.addProperty("size", product == null ? "" : product.get("size").getAsString());
            item.addProperty("color", product == null ? "" : product.get("color").getAsString());
            items.add(item);
            JsonObject row = new JsonObject();
            row.add("productName", item.get("productName"));
            row.add("article", item.get("article"));
            row.add("barcode", item.get("barcode"));
            row.addProperty("quantity", qty);
            row.addProperty("fbsQuantity", qty - num(line, "reserved") - num(line, "held"));
            row.addProperty("physicalQuantity", qty);
            row.add("clientName", place.get("clientName"));
            JsonArray reasons = new JsonArray();
            if (num(line, "held") > 0) reasons.add("held");
            if (!reasons.isEmpty()) blocked++;
            row.add("blockedReasons", reasons);
            contents.add(row);
        }
        place.addProperty("quantity", total);
        place.add("items", items);
        JsonObject summary = new JsonObject();
        summary.addProperty("productCount", items.size());
        summary.addProperty("physicalQuantity", total);
        summary.addProperty("blockedRows", blocked);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("place", place);
        out.add("contentSummary", summary);
        out.add("stockContents", contents);
        return out;
    }

    private static JsonObject boxById(JsonObject tenant, JsonObject body) {
        JsonElement id = body.has("storageId") ? body.get("storageId") : body.get("sourceId");
        JsonObject box = id == null || id.isJsonNull() ? null : StandIn.byId(tenant, "boxes", id.getAsLong());
        if (box == null) throw new Fail(404, "Короб не найден — отсканируйте заново");
        return box;
    }

    private static long productId(JsonObject body) {
        try {
            return Long.parseLong(body.get("productId").getAsString().trim());
        } catch (RuntimeException e) {
            throw new Fail(422, "productId: ожидается id товара");
        }
    }

    private static int quantity(JsonObject body) {
        JsonElement q = body.get("quantity");
        int qty = q == null || q.isJsonNull() ? 0 : q.getAsInt();
        if (qty < 1) throw new Fail(422, "Укажите количество больше нуля");
        return qty;
    }

    /** Takes qty of a product out of a box; a line with nothing left is dropped. */
    private static int take(JsonObject box, long productId, int qty) {
        JsonObject line = item(box, productId);
        if (line == null) throw new Fail(404, "Товара нет в коробе " + box.get("barcode").getAsString());
        int has = line.get("qty").getAsInt();
        if (qty > has) throw new Fail(422, "В коробе только " + has + " шт.");
        if (has == qty) box.getAsJsonArray("items").remove(line);
        else line.addProperty("qty", has - qty);
        return qty;
    }

    private static JsonObject transferred(JsonObject tenant, JsonObject source, long productId, int qty) {
        JsonObject product = StandIn.byId(tenant, "products", productId);
        JsonObject line = item(source, productId);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("quantity", qty);
        out.addProperty("productName", product == null ? "" : product.get("name").getAsString());
        out.addProperty("sourceBarcode", source.get("barcode").getAsString());
        out.addProperty("sourceRemaining", line == null ? 0 : line.get("qty").getAsInt());
        return out;
    }
}
