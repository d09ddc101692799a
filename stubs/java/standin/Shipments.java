// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Shipments without a deal (/api/v1/shipments/...): client search, start, photos, box/pallet
// counts and completion with the notifications it sends. Kept in the tenant's "noDealShipments".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.Locale;

final class Shipments {
    private static final String BASE = "/api/v1/shipments";

    Shipments(StandIn s) {
        s.tenant("GET", BASE + "/clients", true, c -> {
            int limit = c.intQuery("limit", 50, 1, 200);
            String q = c.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            JsonArray rows = new JsonArray();
            for (JsonObject client : StandIn.list(c.tenant, "clients")) {
                if (client.has("active") && !client.get("active").getAsBoolean()) continue;
                if (!client.get("name").getAsString().toLowerCase(Locale.ROOT).contains(q) || rows.size() >= limit) continue;
                JsonObject row = new JsonObject();
                row.add("id", client.get("id"));
                row.add("name", client.get("name"));
                rows.add(row);
            }
            JsonObject out = new JsonObject();
            out.add("clients", rows);
            return Reply.ok(out);
        });
        s.tenant("POST", BASE + "/start", true, Shipments::start);
        s.tenant("POST", BASE + "/(\\d+)/send-photo", true, c -> {
            JsonObject sh = draft(c);
            FboShipping.multipartFile(c, "photo");
            sh.addProperty("photos", sh.get("photos").getAsInt() + 1);
            return Reply.ok(shipmentOut(sh));
        });
        s.tenant("POST", BASE + "/(\\d+)/update-counts", true, c -> {
            JsonObject sh = draft(c);
            JsonObject body = c.json();
            int boxes = body.has("boxes") ? body.get("boxes").getAsInt() : 0;
            int pallets = body.has("pallets") ? body.get("pallets").getAsInt() : 0;
            if (boxes < 0 || pallets < 0) throw new Fail(422, "Коробов и паллет не может быть меньше 0");
            sh.addProperty("boxes", boxes);
            sh.addProperty("pallets", pallets);
            String comment = Call.str(body, "comment");
            if (comment != null) sh.addProperty("comment", comment.trim());
            return Reply.ok(shipmentOut(sh));
        });
        s.tenant("POST", BASE + "/(\\d+)/complete", true, Shipments::complete);
    }

    /** {clientId, comment}: a new draft shipment, numbered by the server. */
    private static Reply start(Call c) {
        JsonObject body = c.json();
        if (!body.has("clientId") || !body.get("clientId").isJsonPrimitive()) throw new Fail(422, "clientId: обязательное поле");
        JsonObject client = StandIn.byId(c.tenant, "clients", body.get("clientId").getAsLong());
        if (client == null) throw new Fail(404, "Клиент не найден");
        if (!c.tenant.has("noDealShipments")) c.tenant.add("noDealShipments", new JsonArray());
        JsonArray all = c.tenant.getAsJsonArray("noDealShipments");
        JsonObject sh = new JsonObject();
        sh.addProperty("id", all.size() + 1);
        sh.add("clientId", client.get("id"));
        sh.addProperty("status", "draft");
        String comment = Call.str(body, "comment");
        sh.addProperty("comment", comment == null ? "" : comment.trim());
        sh.addProperty("boxes", 0);
        sh.addProperty("pallets", 0);
        sh.addProperty("photos", 0);
        sh.add("createdBy", c.staff.get("id"));
        all.add(sh);
        return Reply.ok(shipmentOut(sh));
    }

    /** Completes a draft with boxes or pallets; a second call is 409 with the shipment as it stands. */
    private static Reply complete(Call c) {
        JsonObject sh = shipment(c);
        if (sh.get("status").getAsString().equals("completed")) {
            JsonObject out = shipmentOut(sh);
            out.addProperty("detail", "Отгрузка уже завершена");
            return Reply.json(409, out);
        }
        if (sh.get("boxes").getAsInt() + sh.get("pallets").getAsInt() == 0) throw new Fail(422, "Укажите число коробов или паллет");
        JsonObject client = StandIn.byId(c.tenant, "clients", sh.get("clientId").getAsLong());
        boolean telegram = client != null && client.has("telegramChatId");
        JsonObject notify = new JsonObject();
        notify.addProperty("internalChat", true);
        notify.addProperty("clientTelegram", telegram);
        notify.addProperty("clientChat", client != null);
        notify.addProperty("photos", sh.get("photos").getAsInt());
        JsonArray errors = new JsonArray();
        if (!telegram) errors.add("у клиента не подключён Telegram");
        notify.add("errors", errors);
        sh.addProperty("status", "completed");
        sh.addProperty("completedAt", Instant.now().toString());
        sh.add("notifyResult", notify);
        JsonObject out = shipmentOut(sh);
        out.add("notify", notify.deepCopy());
        return Reply.ok(out);
    }

    private static JsonObject shipment(Call c) {
        JsonObject sh = StandIn.byId(c.tenant, "noDealShipments", Long.parseLong(c.group(1)));
        if (sh == null) throw new Fail(404, "Отгрузка не найдена");
        return sh;
    }

    private static JsonObject draft(Call c) {
        JsonObject sh = shipment(c);
        if (!sh.get("status").getAsString().equals("draft")) throw new Fail(409, "Отгрузка уже завершена");
        return sh;
    }

    private static JsonObject shipmentOut(JsonObject sh) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("shipment", sh.deepCopy());
        return out;
    }
}
