// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Warehouse lookup: GET warehouse/product-lookup/clients, GET warehouse/product-lookup (products of
// a client by barcode), GET warehouse/product-lookup/places (the boxes holding a product, in pages
// of PLACES_PAGE) and GET receiving-v2/cell/{code}/summary (what stands in a cell).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WarehouseLookup {
    static final int PLACES_PAGE = 2;
    private static final String BASE = "/api/v1/warehouse/product-lookup";

    WarehouseLookup(StandIn s) {
        s.tenant("GET", BASE + "/clients", true, c -> {
            long after = c.intQuery("after_id", 0, 0, Integer.MAX_VALUE);
            int limit = c.intQuery("limit", 20, 1, 100);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject client : StandIn.list(c.tenant, "clients")) {
                if (client.get("id").getAsLong() > after) rows.add(client);
            }
            rows.sort((a, b) -> Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong()));
            boolean more = rows.size() > limit;
            JsonArray page = new JsonArray();
            for (JsonObject client : rows.subList(0, Math.min(limit, rows.size()))) {
                JsonObject o = new JsonObject();
                o.add("id", client.get("id"));
                o.add("name", client.get("name"));
                page.add(o);
            }
            JsonObject out = scoped(c);
            out.add("clients", page);
            out.addProperty("hasMore", more);
            if (more) out.add("nextAfterId", page.get(page.size() - 1).getAsJsonObject().get("id"));
            return Reply.ok(out);
        });
        s.tenant("GET", BASE, true, c -> {
            long clientId = c.intQuery("client_id", 0, 1, Integer.MAX_VALUE);
            String barcode = c.query.getOrDefault("barcode", "");
            long after = c.intQuery("after_id", 0, 0, Integer.MAX_VALUE);
            int limit = c.intQuery("limit", 20, 1, 100);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject p : StandIn.list(c.tenant, "products")) {
                if (p.get("clientId").getAsLong() != clientId) continue;
                boolean match = p.get("article").getAsString().equalsIgnoreCase(barcode);
                for (JsonElement code : p.getAsJsonArray("barcodes")) match |= code.getAsString().equals(barcode);
                if (match) found.add(p);
            }
            found.sort((a, b) -> Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong()));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : found) if (p.get("id").getAsLong() > after) rows.add(p);
            boolean more = rows.size() > limit;
            JsonArray page = new JsonArray();
            for (JsonObject p : rows.subList(0, Math.min(limit, rows.size()))) {
                JsonObject o = new JsonObject();
                o.add("productId", p.get("id"));
                o.add("catalogClientId", p.get("clientId"));
                o.add("name", p.get("name"));
                o.add("article", p.get("article"));
                o.add("barcodes", p.get("barcodes"));
                o.add("imageUrl", p.get("imageUrl"));
                o.add("size", p.get("size"));
                o.add("color", p.get("color"));
                o.add("sellerArticle", p.get("sellerArticle"));
                page.add(o);
            }
            JsonObject out = scoped(c);
            out.addProperty("clientId", clientId);
            out.addProperty("barcode", barcode);
            out.add("candidates", page);
            out.addProperty("ambiguous", found.size() != 1);
            out.addProperty("hasMore", more);
            if (more) out.add("nextAfterId", page.get(page.size() - 1).getAsJsonObject().get("productId"));
            return Reply.ok(out);
        });
        s.tenant("GET", BASE + "/places", true, c -> {
            long clientId = c.intQuery("client_id", 0, 1, Integer.MAX_VALUE);
            long catalogClientId = c.intQuery("catalog_client_id", 0, 1, Integer.MAX_VALUE);
            long productId = c.intQuery("product_id", 0, 1, Integer.MAX_VALUE);
            String cursor = c.query.get("cursor");
            long after = 0;
            if (cursor != null) {
                if (!cursor.matches("after-\\d+")) throw new Fail(422, "cursor: неизвестный курсор");
                after = Long.parseLong(cursor.substring(6));
            }
            List<JsonObject[]> holding = new ArrayList<>();
            int total = 0;
            int reservedTotal = 0;
            for (JsonObject box : StandIn.list(c.tenant, "boxes")) {
                JsonObject line = Storage.item(box, productId);
                if (line == null || box.get("clientId").getAsLong() != clientId) continue;
                total += line.get("qty").getAsInt();
                reservedTotal += Storage.num(line, "reserved");
                String location = box.has("location") ? box.get("location").getAsString() : "";
                if (!location.isBlank() && Storage.stockId(box, productId) > after) holding.add(new JsonObject[] {box, line});
            }
            holding.sort((a, b) -> Long.compare(a[0].get("id").getAsLong(), b[0].get("id").getAsLong()));
            JsonArray rows = new JsonArray();
            for (JsonObject[] bl : holding.subList(0, Math.min(PLACES_PAGE, holding.size()))) {
                JsonObject line = bl[1];
                int qty = line.get("qty").getAsInt();
                int reserved = Storage.num(line, "reserved");
                int held = Storage.num(line, "held");
                JsonObject r = new JsonObject();
                r.addProperty("stockId", Storage.stockId(bl[0], productId));
                r.add("boxBarcode", bl[0].get("barcode"));
                r.add("cellAddress", bl[0].get("location"));
                r.addProperty("warehouseQuantity", total - qty);
                r.addProperty("warehouseReserved", reservedTotal - reserved);
                r.addProperty("quantity", qty);
                r.addProperty("reserved", reserved);
                r.addProperty("heldQuantity", held);
                r.addProperty("availableQuantity", Math.max(0, qty - reserved - held));
                r.addProperty("availabilityKnown", true);
                r.addProperty("isFrozen", false);
                r.addProperty("reason", held > 0 ? "partial_hold" : "");
                rows.add(r);
            }
            boolean more = holding.size() > PLACES_PAGE;
            JsonObject out = scoped(c);
            out.addProperty("clientId", clientId);
            out.addProperty("catalogClientId", catalogClientId);
            out.addProperty("productId", productId);
            out.addProperty("quantityScope", "fbs");
            out.add("rows", rows);
            out.addProperty("hasMore", more);
            if (more) out.addProperty("nextCursor", "after-" + rows.get(rows.size() - 1).getAsJsonObject().get("stockId").getAsLong());
            out.addProperty("truncated", false);
            return Reply.ok(out);
        });
        s.tenant("GET", "/api/v1/receiving-v2/cell/([^/]+)/summary", true, c -> Reply.ok(cellSummary(c.tenant, c.group(1), c.query.get("palletBarcode"))));
    }

    /** What stands in the cell [code]; with a box's barcode, whether the box fits it by the client-mix rule. */
    static JsonObject cellSummary(JsonObject tenant, String code, String palletBarcode) {
        JsonObject cell = Storage.cell(tenant, code);
        if (cell == null) throw new Fail(404, "Ячейка " + code + " не найдена");
        String address = cell.get("address").getAsString();
        List<String> inPallets = new ArrayList<>();
        for (JsonObject pallet : StandIn.list(tenant, "pallets")) {
            for (JsonElement b : pallet.getAsJsonArray("boxes")) inPallets.add(b.getAsString());
        }
        int count = 0;
        String lastPlacedAt = "";
        Map<String, Integer> clients = new LinkedHashMap<>();
        Map<Long, Integer> products = new LinkedHashMap<>();
        for (JsonObject pallet : StandIn.list(tenant, "pallets")) {
            if (!address.equals(Call.str(pallet, "location"))) continue;
            count++;
            clients.merge(Storage.clientName(tenant, pallet.get("clientId")), 1, Integer::sum);
        }
        for (JsonObject box : StandIn.list(tenant, "boxes")) {
            if (!address.equals(Call.str(box, "location"))) continue;
            if (!inPallets.contains(box.get("barcode").getAsString())) {
                count++;
                clients.merge(Storage.clientName(tenant, box.get("clientId")), 1, Integer::sum);
            }
            for (JsonElement e : box.getAsJsonArray("items")) {
                JsonObject line = e.getAsJsonObject();
                products.merge(line.get("productId").getAsLong(), line.get("qty").getAsInt(), Integer::sum);
            }
            String at = Call.str(box, "placedAt");
            if (at != null && at.compareTo(lastPlacedAt) > 0) lastPlacedAt = at;
        }
        // Boxes of receiving placed in the cell: a deal's receivingPallets, and v1 boxes no deal lists
        // (by their session's client).
        List<JsonObject[]> received = Receiving.cellBoxes(tenant);
        for (JsonObject deal : StandIn.list(tenant, "deals")) for (JsonObject box : ReceivingV2.pallets(deal)) received.add(new JsonObject[] {deal, box});
        for (JsonObject[] owned : received) {
            JsonObject box = owned[1];
            if (!address.equals(Call.str(box, "locationAddress"))) continue;
            count++;
            clients.merge(Storage.clientName(tenant, owned[0].get("clientId")), 1, Integer::sum);
            for (JsonElement e : box.getAsJsonArray("items")) {
                JsonObject line = e.getAsJsonObject();
                products.merge(line.get("productId").getAsLong(), line.get("quantity").getAsInt(), Integer::sum);
            }
            String at = Call.str(box, "placedAt");
            if (at != null && at.compareTo(lastPlacedAt) > 0) lastPlacedAt = at;
        }
        // The mix rule weighs the clients of the boxes and of the loose units; the summary counts only boxes.
        List<String> mix = new ArrayList<>(clients.keySet());
        for (JsonObject line : StandIn.list(tenant, "cellItems")) {
            if (!address.equals(Call.str(line, "address"))) continue;
            products.merge(line.get("productId").getAsLong(), line.get("qty").getAsInt(), Integer::sum);
            mix.add(Storage.clientName(tenant, StandIn.byId(tenant, "products", line.get("productId").getAsLong()).get("clientId")));
            String at = Call.str(line, "placedAt");
            if (at != null && at.compareTo(lastPlacedAt) > 0) lastPlacedAt = at;
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        JsonObject cc = new JsonObject();
        cc.add("id", cell.get("id"));
        cc.add("address", cell.get("address"));
        cc.add("barcode", cell.get("barcode"));
        cc.add("zone", cell.get("zone"));
        out.add("cell", cc);
        out.addProperty("count", count);
        JsonArray cl = new JsonArray();
        for (var e : clients.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", e.getKey());
            o.addProperty("count", e.getValue());
            cl.add(o);
        }
        out.add("clients", cl);
        JsonArray pr = new JsonArray();
        for (var e : products.entrySet()) {
            JsonObject p = StandIn.byId(tenant, "products", e.getKey());
            JsonObject o = new JsonObject();
            o.addProperty("productId", e.getKey());
            o.addProperty("productName", p == null ? "" : p.get("name").getAsString());
            o.addProperty("article", p == null ? "" : p.get("article").getAsString());
            o.addProperty("barcode", p == null ? "" : Storage.barcode(p));
            o.addProperty("imageUrl", p == null ? "" : p.get("imageUrl").getAsString());
            o.addProperty("quantity", e.getValue());
            pr.add(o);
        }
        out.add("products", pr);
        out.addProperty("lastPlacedAt", lastPlacedAt);
        String pallet = palletBarcode;
        if (pallet != null && !pallet.isBlank()) {
            JsonObject owner = Storage.box(tenant, pallet);
            for (JsonObject p : StandIn.list(tenant, "pallets")) {
                if (p.get("barcode").getAsString().equalsIgnoreCase(pallet.trim())) owner = p;
            }
            for (JsonObject deal : StandIn.list(tenant, "deals")) {
                if (owner == null && ReceivingV2.pallet(deal, pallet) != null) owner = deal;
            }
            String name = owner == null ? "" : Storage.clientName(tenant, owner.get("clientId"));
            boolean fits = mix.stream().allMatch(name::equals);
            JsonObject compat = new JsonObject();
            compat.addProperty("ok", fits);
            compat.addProperty("code", fits ? "" : "CELL_MIX_CLIENTS");
            out.add("compatibility", compat);
        }
        return out;
    }

    /** {ok: true, scope: {tenant, actorId, warehouseCode}}, which every lookup reply carries. */
    private static JsonObject scoped(Call c) {
        JsonObject scope = new JsonObject();
        scope.addProperty("tenant", c.slug());
        scope.add("actorId", c.staff.get("id"));
        scope.addProperty("warehouseCode", c.tenant.has("warehouseCode") ? c.tenant.get("warehouseCode").getAsString() : "");
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("scope", scope);
        return out;
    }
}
