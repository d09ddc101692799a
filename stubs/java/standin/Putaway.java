// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Putaway (putaway/mobile): the boxes / pallets of receiving v2 and v1 waiting in the buffer (the deals'
// receivingPallets in status "buffer"), a box scan, placing a box into a storage cell and sending it
// to packing; the last box of a deal still in placement completes the deal. The cell summary with
// its mix check is WarehouseLookup's.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;

final class Putaway {
    private static final String BASE = "/api/v1/putaway/mobile/";

    Putaway(StandIn s) {
        s.tenant("GET", BASE + "buffer-pallets", true, c -> {
            JsonArray pallets = new JsonArray();
            for (JsonObject deal : StandIn.list(c.tenant, "deals")) {
                for (JsonObject p : ReceivingV2.pallets(deal)) {
                    if (p.get("status").getAsString().equals("buffer")) pallets.add(pallet(c.tenant, deal, p));
                }
            }
            JsonObject out = new JsonObject();
            out.add("pallets", pallets);
            return Reply.ok(out);
        });
        s.tenant("GET", BASE + "scan-pallet", true, c -> {
            String code = c.query.getOrDefault("barcode", "").trim();
            JsonObject[] found = find(c.tenant, code);
            if (found == null) throw new Fail(404, "Короб " + code + " не найден");
            JsonObject p = found[1];
            String status = p.get("status").getAsString();
            if (!status.equals("buffer")) {
                JsonObject out = new JsonObject();
                out.addProperty("error", switch (status) {
                    case "stored" -> "Короб " + code + " уже размещён";
                    case "packing" -> "Короб " + code + " уже отправлен на упаковку";
                    default -> "Короб " + code + " ещё в приёмке — сначала завершите приёмку";
                });
                out.addProperty("currentStatus", status);
                String at = Call.str(p, "locationAddress");
                out.addProperty("currentLocationAddress", at == null ? "" : at);
                return Reply.json(409, out);
            }
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("pallet", pallet(c.tenant, found[0], p));
            return Reply.ok(out);
        });
        s.tenant("POST", BASE + "place", true, c -> {
            JsonObject body = c.json();
            JsonObject[] found = waiting(c.tenant, Call.need(body, "palletBarcode").trim());
            String asked = Call.str(body, "cellBarcode") != null ? Call.str(body, "cellBarcode") : Call.need(body, "cellAddress");
            JsonObject cell = Storage.cell(c.tenant, asked);
            if (cell == null && Call.str(body, "cellAddress") != null) cell = Storage.cell(c.tenant, Call.str(body, "cellAddress"));
            if (cell == null) return refused(404, "Ячейка " + asked.trim() + " не найдена", c.tenant);
            String address = cell.get("address").getAsString();
            if (!"storage".equals(Call.str(cell, "zone"))) return refused(409, "Ячейка " + address + " — не ячейка хранения", c.tenant);
            return moved(c, found, "stored", address);
        });
        s.tenant("POST", BASE + "place-packing", true, c -> {
            JsonObject[] found = waiting(c.tenant, Call.need(c.json(), "palletBarcode").trim());
            String packing = null;
            for (JsonObject cell : StandIn.list(c.tenant, "cells")) {
                if (packing == null && "packing".equals(Call.str(cell, "zone"))) packing = cell.get("address").getAsString();
            }
            if (packing == null) throw new Fail(409, "На складе нет зоны упаковки");
            return moved(c, found, "packing", packing);
        });
    }

    /** {deal, pallet} of a receiving box / pallet with this barcode, or null. */
    private static JsonObject[] find(JsonObject tenant, String code) {
        for (JsonObject deal : StandIn.list(tenant, "deals")) {
            JsonObject p = ReceivingV2.pallet(deal, code);
            if (p != null) return new JsonObject[] {deal, p};
        }
        return null;
    }

    /** {deal, pallet} of a box waiting in the buffer, else 404 / 409. */
    private static JsonObject[] waiting(JsonObject tenant, String code) {
        JsonObject[] found = find(tenant, code);
        if (found == null) throw new Fail(404, "Короб " + code + " не найден");
        if (!found[1].get("status").getAsString().equals("buffer")) throw new Fail(409, "Короб " + code + " не ждёт размещения");
        return found;
    }

    /** The box leaves the buffer for this address; the last one of a deal in placement completes it. */
    private static Reply moved(Call c, JsonObject[] found, String status, String address) {
        JsonObject deal = found[0];
        JsonObject p = found[1];
        p.addProperty("status", status);
        p.addProperty("locationAddress", address);
        p.addProperty("placedAt", Instant.now().toString());
        p.add("placedBy", c.staff.get("id"));
        boolean completes = complete(deal);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("cellAddress", address);
        out.addProperty("fullyPlaced", true);
        out.addProperty("autoCompleted", completes);
        return Reply.ok(out);
    }

    /** A deal whose receiving is finished and no box of which waits in the buffer is placed; says whether that completed it. */
    static boolean complete(JsonObject deal) {
        boolean all = ReceivingV2.pallets(deal).stream().noneMatch(o -> o.get("status").getAsString().equals("buffer"));
        boolean completes = all && deal.has("receivingFinishedAt") && !"stored".equals(ReceivingV2.status(deal));
        if (all && deal.has("receivingFinishedAt")) deal.addProperty("placementFinishedAt", Instant.now().toString());
        if (completes) deal.addProperty("status", "stored");
        return completes;
    }

    private static Reply refused(int status, String message, JsonObject tenant) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", message);
        JsonArray suggestions = new JsonArray();
        for (JsonObject cell : Placement.freeCells(tenant)) {
            JsonObject o = new JsonObject();
            o.add("address", cell.get("address"));
            suggestions.add(o);
        }
        out.add("suggestions", suggestions);
        return Reply.json(status, out);
    }

    /** A box / pallet as the putaway list reads it. */
    private static JsonObject pallet(JsonObject tenant, JsonObject deal, JsonObject p) {
        JsonObject o = ReceivingV2.container(tenant, deal, p);
        o.add("dealId", deal.get("id"));
        o.add("clientId", deal.get("clientId"));
        int qty = 0;
        for (JsonElement e : o.getAsJsonArray("items")) qty += e.getAsJsonObject().get("quantity").getAsInt();
        o.addProperty("itemsCount", o.getAsJsonArray("items").size());
        o.addProperty("totalQty", qty);
        o.addProperty("isReceivingInProgress", "receiving".equals(ReceivingV2.status(deal)));
        String since = Call.str(p, "closedAt") != null ? Call.str(p, "closedAt") : Call.str(deal, "receivingFinishedAt");
        if (since != null) o.addProperty("bufferedSince", since);
        return o;
    }
}
