// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Placement of items by the piece: GET storage/locations (the cells), GET warehouse/stock/placement-info
// (a product by barcode: its units without a cell and on the FBS showcase, kept as the tenant's
// placementStock, where it lies already and the free cells), POST warehouse/stock/place (units into
// a cell, kept as the tenant's cellItems like Storage's) and POST placement/escalate (a call for the
// manager, kept as the tenant's escalations).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Placement {
    Placement(StandIn s) {
        s.tenant("GET", "/api/v1/storage/locations", true, c -> {
            JsonArray rows = new JsonArray();
            for (JsonObject cell : StandIn.list(c.tenant, "cells")) {
                JsonObject o = new JsonObject();
                o.add("id", cell.get("id"));
                o.add("address", cell.get("address"));
                o.add("barcode", cell.get("barcode"));
                o.add("section", cell.get("zone"));
                rows.add(o);
            }
            JsonObject out = new JsonObject();
            out.add("locations", rows);
            return Reply.ok(out);
        });
        s.tenant("GET", "/api/v1/warehouse/stock/placement-info", true, c -> {
            String code = c.query.getOrDefault("barcode", "").trim();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject p : StandIn.list(c.tenant, "products")) {
                for (JsonElement b : p.getAsJsonArray("barcodes")) if (b.getAsString().equals(code)) found.add(p);
            }
            if (found.isEmpty()) throw new Fail(404, "Товар с ШК " + code + " не найден");
            if (found.size() > 1) {
                JsonObject out = new JsonObject();
                out.addProperty("error", "ambiguous_product_barcode");
                out.addProperty("detail", "ШК " + code + " есть у нескольких клиентов — выберите клиента вручную");
                return Reply.json(409, out);
            }
            return Reply.ok(info(c.tenant, found.get(0)));
        });
        s.tenant("POST", "/api/v1/warehouse/stock/place", true, c -> {
            JsonObject body = c.json();
            JsonObject product = null;
            try {
                product = StandIn.byId(c.tenant, "products", Long.parseLong(Call.need(body, "productId").trim()));
            } catch (NumberFormatException ignored) {
                // stays null: not found
            }
            if (product == null) throw new Fail(404, "Товар не найден");
            JsonObject cell = body.has("locationId") ? StandIn.byId(c.tenant, "cells", body.get("locationId").getAsLong()) : null;
            if (cell == null) cell = Storage.cell(c.tenant, Call.need(body, "locationAddress"));
            if (cell == null) throw new Fail(404, "Ячейка " + Call.need(body, "locationAddress") + " не найдена");
            String address = cell.get("address").getAsString();
            if (!"storage".equals(Call.str(cell, "zone"))) throw new Fail(409, "Ячейка " + address + " — не ячейка хранения");
            int qty = body.has("quantity") ? body.get("quantity").getAsInt() : 0;
            if (qty < 1) throw new Fail(422, "Укажите количество больше нуля");
            JsonObject stock = stock(c.tenant, product.get("id").getAsLong());
            int reserved = 0;
            if ("showcase".equals(Call.str(body, "source"))) {
                int onShowcase = Storage.num(stock, "showcase");
                int held = Storage.num(stock, "showcaseReserved");
                if (onShowcase <= 0) throw new Fail(409, "У товара нет витрины ФБС");
                if (qty == onShowcase) {
                    // The whole showcase moves, its reserve with it.
                    reserved = held;
                    stock.addProperty("showcaseReserved", 0);
                } else if (qty > onShowcase - held) {
                    throw new Fail(409, "С витрины можно разместить свободные " + (onShowcase - held) + " шт или всю витрину (" + onShowcase + " шт)");
                }
                stock.addProperty("showcase", onShowcase - qty);
            } else {
                int left = Storage.num(stock, "unplaced");
                if (qty > left) throw new Fail(409, "Без ячейки только " + left + " шт");
                stock.addProperty("unplaced", left - qty);
            }
            if (!c.tenant.has("cellItems")) c.tenant.add("cellItems", new JsonArray());
            JsonObject line = null;
            for (JsonObject o : StandIn.list(c.tenant, "cellItems")) {
                if (o.get("address").getAsString().equals(address) && o.get("productId").getAsLong() == product.get("id").getAsLong()) line = o;
            }
            if (line == null) {
                line = new JsonObject();
                line.addProperty("address", address);
                line.add("productId", product.get("id"));
                line.addProperty("qty", 0);
                c.tenant.getAsJsonArray("cellItems").add(line);
            }
            line.addProperty("qty", line.get("qty").getAsInt() + qty);
            if (reserved > 0) line.addProperty("reserved", Storage.num(line, "reserved") + reserved);
            line.addProperty("placedAt", Instant.now().toString());
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.addProperty("location", address);
            out.addProperty("quantity", qty);
            return Reply.ok(out);
        });
        s.tenant("POST", "/api/v1/placement/escalate", true, c -> {
            JsonObject body = c.json();
            boolean manager = false;
            for (JsonObject staff : StandIn.list(c.tenant, "staff")) {
                manager |= "manager".equals(Call.str(staff, "role")) && (!staff.has("active") || staff.get("active").getAsBoolean());
            }
            JsonObject e = new JsonObject();
            e.addProperty("at", Instant.now().toString());
            e.add("staffId", c.staff.get("id"));
            e.addProperty("mode", Call.str(body, "mode"));
            e.addProperty("reason", Call.need(body, "reason").trim());
            e.addProperty("url", Call.str(body, "url"));
            e.addProperty("to", manager ? "tenant" : "platform");
            if (!c.tenant.has("escalations")) c.tenant.add("escalations", new JsonArray());
            c.tenant.getAsJsonArray("escalations").add(e);
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("to", e.get("to"));
            return Reply.ok(out);
        });
    }

    /** The product's row of placementStock; an empty one (nothing to place) when it has none. */
    private static JsonObject stock(JsonObject tenant, long productId) {
        for (JsonObject o : StandIn.list(tenant, "placementStock")) if (o.get("productId").getAsLong() == productId) return o;
        return new JsonObject();
    }

    private static JsonObject info(JsonObject tenant, JsonObject product) {
        long productId = product.get("id").getAsLong();
        long clientId = product.get("clientId").getAsLong();
        JsonObject stock = stock(tenant, productId);
        // Where the product lies: in boxes standing in cells and loose in cells.
        Map<String, int[]> lies = new LinkedHashMap<>();
        List<String> clientRows = new ArrayList<>();
        for (JsonObject box : StandIn.list(tenant, "boxes")) {
            String at = Call.str(box, "location");
            if (at == null) continue;
            if (box.get("clientId").getAsLong() == clientId) clientRows.add(row(at));
            JsonObject line = Storage.item(box, productId);
            if (line == null) continue;
            int[] q = lies.computeIfAbsent(at, k -> new int[2]);
            q[0] += line.get("qty").getAsInt();
            q[1] += Storage.num(line, "reserved");
        }
        String loosest = "";
        int most = 0;
        for (JsonObject line : StandIn.list(tenant, "cellItems")) {
            if (line.get("productId").getAsLong() != productId || line.get("qty").getAsInt() <= 0) continue;
            String at = line.get("address").getAsString();
            clientRows.add(row(at));
            int[] q = lies.computeIfAbsent(at, k -> new int[2]);
            q[0] += line.get("qty").getAsInt();
            q[1] += Storage.num(line, "reserved");
            if (line.get("qty").getAsInt() > most) {
                most = line.get("qty").getAsInt();
                loosest = at;
            }
        }
        JsonArray existing = new JsonArray();
        for (var e : lies.entrySet()) {
            JsonObject cell = Storage.cell(tenant, e.getKey());
            JsonObject o = new JsonObject();
            if (cell != null) o.add("locationId", cell.get("id"));
            o.addProperty("address", e.getKey());
            o.addProperty("quantity", e.getValue()[0]);
            o.addProperty("reserved", e.getValue()[1]);
            existing.add(o);
        }
        JsonArray suggested = new JsonArray();
        for (JsonObject cell : freeCells(tenant)) {
            JsonObject o = new JsonObject();
            o.add("locationId", cell.get("id"));
            o.add("address", cell.get("address"));
            o.addProperty("existingQuantity", 0);
            o.addProperty("preferred", clientRows.contains(row(cell.get("address").getAsString())));
            suggested.add(o);
        }
        JsonObject p = new JsonObject();
        p.add("id", product.get("id"));
        p.add("clientId", product.get("clientId"));
        p.add("name", product.get("name"));
        p.add("article", product.get("article"));
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("product", p);
        out.addProperty("unplacedCount", Storage.num(stock, "unplaced"));
        out.add("existingLocations", existing);
        out.add("suggestedLocations", suggested);
        if (!loosest.isEmpty()) {
            JsonObject d = new JsonObject();
            d.addProperty("address", loosest);
            out.add("defaultLocation", d);
        }
        int onShowcase = Storage.num(stock, "showcase");
        if (onShowcase > 0) {
            JsonObject sc = new JsonObject();
            sc.addProperty("quantity", onShowcase);
            sc.addProperty("reserved", Storage.num(stock, "showcaseReserved"));
            sc.addProperty("free", onShowcase - Storage.num(stock, "showcaseReserved"));
            out.add("showcase", sc);
        }
        return out;
    }

    private static String row(String address) {
        int dash = address.lastIndexOf('-');
        return (dash < 0 ? address : address.substring(0, dash)).toUpperCase();
    }

    /** Storage cells with nothing in them: no box, pallet, receiving box / pallet or loose units. */
    static List<JsonObject> freeCells(JsonObject tenant) {
        List<String> taken = new ArrayList<>();
        for (String list : new String[] {"boxes", "pallets"}) {
            for (JsonObject o : StandIn.list(tenant, list)) if (Call.str(o, "location") != null) taken.add(Call.str(o, "location"));
        }
        for (JsonObject o : StandIn.list(tenant, "cellItems")) if (o.get("qty").getAsInt() > 0) taken.add(o.get("address").getAsString());
        for (JsonObject deal : StandIn.list(tenant, "deals")) {
            for (JsonObject p : ReceivingV2.pallets(deal)) if (Call.str(p, "locationAddress") != null) taken.add(Call.str(p, "locationAddress"));
        }
        for (JsonObject[] held : Receiving.cellBoxes(tenant)) taken.add(Call.str(held[1], "locationAddress"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject cell : StandIn.list(tenant, "cells")) {
            if ("storage".equals(Call.str(cell, "zone")) && !taken.contains(cell.get("address").getAsString())) out.add(cell);
        }
        return out;
    }
}
