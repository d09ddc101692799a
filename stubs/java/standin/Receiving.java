// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Receiving (mobile, v1) under /api/v1/receiving/mobile: active sessions, clients, start, session
// snapshot, scan scope, scan commands (once per operationId; status read and repair), pallets
// (scan, close, reopen) and finish with discrepancies against the deal's expected items.
// While the tenant's "receivingUnreachable" is true, every route drops the connection unanswered;
// while "receivingRepliesLost" is true, scan commands are applied and then their replies dropped;
// while "receivingRepliesHeld" is true, scan commands are applied and their replies wait unsent.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Receiving {
    static final String BASE = "/api/v1/receiving/mobile";
    /** Explicit nulls are part of this wire (locationId, currentPalletId). */
    private static final Gson NULLS = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    Receiving(StandIn s) {
        s.tenant("GET", BASE + "/active-sessions", true, c -> reachable(c, Receiving::activeSessions));
        s.tenant("GET", BASE + "/clients", true, c -> reachable(c, Receiving::clients));
        s.tenant("POST", BASE + "/start", true, c -> reachable(c, Receiving::start));
        s.tenant("GET", BASE + "/session/([^/]+)", true, c -> reachable(c, Receiving::snapshot));
        s.tenant("GET", BASE + "/scan-scope", true, c -> reachable(c, Receiving::scope));
        s.tenant("POST", BASE + "/scan-commands", true, c -> reachable(c, Receiving::command));
        s.tenant("GET", BASE + "/scan-commands/([^/]+)", true, c -> reachable(c, Receiving::status));
        s.tenant("POST", BASE + "/scan-commands/([^/]+)/repair", true, c -> reachable(c, Receiving::repair));
        s.tenant("POST", BASE + "/scan-pallet", true, c -> reachable(c, Receiving::scanPallet));
        s.tenant("POST", BASE + "/close-pallet", true, c -> reachable(c, Receiving::closePallet));
        s.tenant("POST", BASE + "/reopen-pallet", true, c -> reachable(c, Receiving::reopenPallet));
        s.tenant("POST", BASE + "/finish", true, c -> reachable(c, Receiving::finish));
    }

    /** Runs the route, or closes the connection without an answer while the area is unreachable. */
    static Reply reachable(Call c, StandIn.Handler route) throws Exception {
        return flag(c.tenant, "receivingUnreachable") ? dropped(c) : route.handle(c);
    }

    /** Closes the connection unanswered; the reply returned is never written. */
    private static Reply dropped(Call c) {
        c.ex.close();
        return Reply.detail(503, "Соединение разорвано");
    }

    // ---- lists and start ----

    private static Reply activeSessions(Call c) {
        JsonArray rows = new JsonArray();
        for (JsonObject session : StandIn.list(c.tenant, "receivingSessions")) {
            if (!session.get("finishedAt").isJsonNull()) continue;
            JsonObject row = new JsonObject();
            row.add("sessionId", session.get("id"));
            row.add("mode", session.get("mode"));
            row.add("clientId", session.get("clientId"));
            row.add("dealId", session.get("dealId"));
            JsonObject client = StandIn.byId(c.tenant, "clients", session.get("clientId").getAsLong());
            row.addProperty("clientName", client == null ? "" : client.get("name").getAsString());
            row.addProperty("dealName", dealName(c.tenant, session));
            row.addProperty("totalScanned", total(session));
            rows.add(row);
        }
        JsonObject out = new JsonObject();
        out.add("sessions", rows);
        return Reply.ok(out);
    }

    static Reply clients(Call c) {
        String mode = c.query.getOrDefault("mode", "receiving");
        if (!mode.equals("receiving") && !mode.equals("arrival")) throw new Fail(422, "mode: ожидается receiving или arrival");
        JsonArray rows = new JsonArray();
        for (JsonObject client : StandIn.list(c.tenant, "clients")) {
            JsonObject row = new JsonObject();
            row.add("id", client.get("id"));
            row.add("name", client.get("name"));
            rows.add(row);
        }
        JsonObject out = new JsonObject();
        out.add("clients", rows);
        return Reply.ok(out);
    }

    private static Reply start(Call c) {
        JsonObject body = c.json();
        JsonElement clientId = body.get("clientId");
        JsonObject client = clientId != null && clientId.isJsonPrimitive() && clientId.getAsJsonPrimitive().isNumber()
            ? StandIn.byId(c.tenant, "clients", clientId.getAsLong()) : null;
        if (client == null) return refusal(404, "Клиент не найден");
        String mode = Call.str(body, "mode");
        if (!"receiving".equals(mode)) return refusal(422, "Режим не поддерживается: " + mode);
        JsonObject deal = null;
        if (body.has("dealId")) {
            deal = StandIn.byId(c.tenant, "deals", body.get("dealId").getAsLong());
            if (deal == null || deal.get("clientId").getAsLong() != client.get("id").getAsLong()) {
                return refusal(404, "Поставка не найдена");
            }
        } else {
            // Without a deal the client's deal that waits for receiving is taken, if there is one.
            for (JsonObject d : StandIn.list(c.tenant, "deals")) {
                if (d.get("clientId").getAsLong() == client.get("id").getAsLong() && "receiving".equals(Call.str(d, "status"))) {
                    deal = d;
                    break;
                }
            }
        }
        JsonArray sessions = array(c.tenant, "receivingSessions");
        long number = nextId(sessions, "number");
        JsonObject session = new JsonObject();
        session.addProperty("id", String.format("RS-%04d", number));
        session.addProperty("number", number);
        session.addProperty("mode", mode);
        session.add("clientId", client.get("id"));
        session.add("dealId", deal == null ? JsonNull.INSTANCE : deal.get("id"));
        session.add("staffId", c.staff.get("id"));
        session.addProperty("startedAt", Instant.now().toString());
        session.add("finishedAt", JsonNull.INSTANCE);
        session.add("currentPalletId", JsonNull.INSTANCE);
        session.add("pallets", new JsonArray());
        sessions.add(session);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("sessionId", session.get("id"));
        out.add("expectedItems", expectedItems(c.tenant, session));
        return Reply.ok(out);
    }

    // ---- session snapshot ----

    private static Reply snapshot(Call c) {
        JsonObject session = session(c.tenant, c.group(1));
        if (session == null) throw new Fail(404, "Приёмка не найдена");
        JsonObject current = currentPallet(session);
        JsonObject row = new JsonObject();
        row.add("id", session.get("id"));
        row.add("mode", session.get("mode"));
        row.add("clientId", session.get("clientId"));
        row.add("dealId", session.get("dealId"));
        row.add("finishedAt", session.get("finishedAt"));
        row.add("currentPalletId", current == null ? JsonNull.INSTANCE : current.get("id"));
        row.add("currentLocationId", current == null ? JsonNull.INSTANCE : current.get("locationId"));
        row.addProperty("scannedCount", total(session));
        JsonArray pallets = new JsonArray();
        for (JsonElement p : session.getAsJsonArray("pallets")) pallets.add(palletRow(p.getAsJsonObject()));
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("session", row);
        out.add("currentPallet", current == null ? JsonNull.INSTANCE : palletRow(current));
        out.add("pallets", pallets);
        JsonObject receivingData = new JsonObject();
        receivingData.add("expectedItems", expectedItems(c.tenant, session));
        JsonObject deal = new JsonObject();
        deal.add("id", session.get("dealId"));
        deal.add("receivingData", receivingData);
        out.add("deal", deal);
        JsonObject delivery = delivery(c.tenant, session);
        JsonObject placement = new JsonObject();
        placement.addProperty("mode", "cell");
        placement.addProperty("label", "В ячейку");
        placement.addProperty("buffer", false);
        placement.addProperty("switchable", false);
        placement.addProperty("lockReason", "");
        placement.addProperty("capability", true);
        out.add("placementMode", delivery == null ? placement : ReceivingV2.placementMode(delivery));
        return json(200, out);
    }

    private static JsonObject palletRow(JsonObject pallet) {
        JsonObject row = new JsonObject();
        for (String key : new String[] {"id", "barcode", "locationId", "locationAddress", "receivingState", "status", "closedAt"}) {
            row.add(key, pallet.get(key));
        }
        JsonArray items = new JsonArray();
        for (JsonElement e : pallet.getAsJsonArray("items")) {
            JsonObject item = new JsonObject();
            item.add("productId", e.getAsJsonObject().get("productId"));
            item.add("quantity", e.getAsJsonObject().get("quantity"));
            items.add(item);
        }
        row.add("items", items);
        return row;
    }

    // ---- scan scope and scan commands ----

    private static Reply scope(Call c) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("scanProtocol", 2);
        out.add("actorId", c.staff.get("id"));
        out.addProperty("cabinetScope", cabinetScope(c.tenant));
        return Reply.ok(out);
    }

    /** POST /scan-commands: applied once per operationId; a replay answers the recorded reply. */
    private static Reply command(Call c) throws InterruptedException {
        JsonObject body = c.json();
        String operationId = Call.need(body, "operationId");
        String fingerprint = sha(canonical(body));
        JsonObject record = commands(c.tenant).getAsJsonObject(operationId);
        if (record != null) {
            if (!record.get("fingerprint").getAsString().equals(fingerprint) ||
                record.get("actorId").getAsLong() != c.staff.get("id").getAsLong()) {
                return code(409, "scan_operation_conflict");
            }
            record.addProperty("received", record.get("received").getAsInt() + 1);
            return answer(c, record.get("status").getAsInt(), record.getAsJsonObject("reply"));
        }
        if (!num(body, "scanProtocol", 2)) return code(422, "invalid_scan_command");
        if (!num(body, "actorId", c.staff.get("id").getAsLong()) ||
            !cabinetScope(c.tenant).equals(Call.str(body, "cabinetScope"))) {
            return code(409, "scan_cabinet_changed");
        }
        JsonObject reply = binding(body, fingerprint);
        int status = apply(c.tenant, body, reply);
        JsonObject saved = new JsonObject();
        saved.addProperty("fingerprint", fingerprint);
        saved.add("actorId", c.staff.get("id"));
        saved.addProperty("status", status);
        saved.addProperty("received", 1);
        saved.add("reply", reply);
        commands(c.tenant).add(operationId, saved);
        return answer(c, status, reply);
    }

    /**
     * The reply to a scan command; with "receivingRepliesLost" it never reaches the device, and
     * while "receivingRepliesHeld" it waits (letting the stand-in's lock go, so other calls run).
     */
    private static Reply answer(Call c, int status, JsonObject reply) throws InterruptedException {
        while (flag(c.tenant, "receivingRepliesHeld")) c.s.wait(50);
        return flag(c.tenant, "receivingRepliesLost") ? dropped(c) : json(status, reply);
    }

    /** Applies one scan to its session and pallet, filling the reply; returns its HTTP status. */
    private static int apply(JsonObject tenant, JsonObject body, JsonObject reply) {
        JsonObject session = session(tenant, Call.str(body, "sessionId"));
        if (session == null) return rejected(reply, 404, "Приёмка не найдена");
        if (!session.get("finishedAt").isJsonNull()) return rejected(reply, 409, "Приёмка уже завершена");
        if (!session.get("mode").getAsString().equals(Call.str(body, "scanMode"))) {
            return rejected(reply, 409, "Режим скана не совпадает с приёмкой");
        }
        JsonObject pallet = null;
        for (JsonElement p : session.getAsJsonArray("pallets")) {
            if (p.getAsJsonObject().get("id").equals(body.get("palletId"))) pallet = p.getAsJsonObject();
        }
        if (pallet == null) return rejected(reply, 404, "Паллет не найден в этой приёмке");
        if (!"open".equals(Call.str(pallet, "receivingState"))) return rejected(reply, 409, "Паллет " + Call.str(pallet, "barcode") + " закрыт");
        if (!pallet.get("locationId").equals(body.get("locationId"))) return rejected(reply, 409, "Ячейка паллета изменилась");
        JsonElement qtyField = body.get("qty");
        int qty = qtyField != null && qtyField.isJsonPrimitive() && qtyField.getAsJsonPrimitive().isNumber() ? qtyField.getAsInt() : 0;
        if (qty < 1 || qty > 9999) return rejected(reply, 422, "Количество должно быть от 1 до 9999");
        String barcode = Call.str(body, "productBarcode");
        String article = Call.str(body, "article");
        String code = barcode != null && !barcode.isEmpty() ? barcode : article == null ? "" : article;
        JsonObject product = product(tenant, session.get("clientId").getAsLong(), barcode, article);
        if (product == null) return rejected(reply, 404, "Товар не найден у клиента: " + code);
        JsonObject item = null;
        for (JsonElement e : pallet.getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("productId").equals(product.get("id"))) item = e.getAsJsonObject();
        }
        if (item == null) {
            item = new JsonObject();
            item.add("productId", product.get("id"));
            item.addProperty("quantity", 0);
            pallet.getAsJsonArray("items").add(item);
        }
        item.addProperty("quantity", item.get("quantity").getAsInt() + qty);
        reply.addProperty("commandState", "done");
        reply.addProperty("terminal", true);
        reply.addProperty("retryable", false);
        reply.addProperty("outcomeHttpCode", 200);
        reply.addProperty("ok", true);
        reply.addProperty("accepted", true);
        reply.addProperty("acceptedQty", qty);
        reply.add("productId", product.get("id"));
        reply.add("productName", product.get("name"));
        reply.addProperty("productImage", Call.str(product, "imageUrl") == null ? "" : Call.str(product, "imageUrl"));
        reply.add("productBarcodes", product.get("barcodes").deepCopy());
        reply.addProperty("currentScanCount", palletTotal(pallet));
        reply.addProperty("totalScanned", total(session));
        return 200;
    }

    private static int rejected(JsonObject reply, int status, String error) {
        reply.addProperty("commandState", "rejected");
        reply.addProperty("terminal", true);
        reply.addProperty("retryable", false);
        reply.addProperty("outcomeHttpCode", status);
        reply.addProperty("ok", false);
        reply.addProperty("accepted", false);
        reply.addProperty("acceptedQty", 0);
        reply.addProperty("error", error);
        return status;
    }

    /** The identity fields every scan-command reply echoes. */
    private static JsonObject binding(JsonObject body, String fingerprint) {
        JsonObject reply = new JsonObject();
        reply.addProperty("scanProtocol", 2);
        reply.add("operationId", body.get("operationId"));
        reply.addProperty("fingerprint", fingerprint);
        reply.add("cabinetScope", body.get("cabinetScope"));
        reply.add("scanMode", body.get("scanMode"));
        reply.add("actorId", body.get("actorId"));
        reply.add("sessionId", body.get("sessionId"));
        reply.add("palletId", body.get("palletId"));
        reply.add("locationId", body.has("locationId") ? body.get("locationId") : JsonNull.INSTANCE);
        return reply;
    }

    /** GET /scan-commands/{operationId}: the recorded outcome of this actor's command. */
    private static Reply status(Call c) {
        JsonObject record = commands(c.tenant).getAsJsonObject(c.group(1));
        if (record == null || record.get("actorId").getAsLong() != c.staff.get("id").getAsLong()) {
            return code(404, "scan_command_not_found");
        }
        return json(record.get("status").getAsInt(), record.getAsJsonObject("reply"));
    }

    /**
     * POST /scan-commands/{operationId}/repair: every command here is settled when it arrives, so
     * a repair answers the recorded outcome, or that there is nothing to repair from.
     */
    private static Reply repair(Call c) {
        JsonObject body = c.json();
        JsonElement command = body.get("command");
        if (!num(body, "repairProtocol", 1) || command == null || !command.isJsonObject() ||
            !c.group(1).equals(Call.str(command.getAsJsonObject(), "operationId"))) {
            return code(422, "invalid_scan_repair");
        }
        JsonObject record = commands(c.tenant).getAsJsonObject(c.group(1));
        if (record == null || record.get("actorId").getAsLong() != c.staff.get("id").getAsLong()) {
            return code(404, "scan_repair_evidence_missing");
        }
        if (!record.get("fingerprint").getAsString().equals(sha(canonical(command)))) {
            return code(409, "scan_repair_plan_changed");
        }
        return json(record.get("status").getAsInt(), record.getAsJsonObject("reply"));
    }

    // ---- pallets and finish ----

    private static Reply scanPallet(Call c) {
        JsonObject body = c.json();
        JsonObject session = open(c.tenant, body);
        String barcode = Call.need(body, "palletBarcode").trim();
        String location = Call.str(body, "locationBarcode") == null ? "" : Call.str(body, "locationBarcode").trim();
        // Without a cell the box goes to the buffer, where the delivery's placement mode is the buffer.
        JsonObject delivery = delivery(c.tenant, session);
        boolean toBuffer = location.isEmpty() && delivery != null && ReceivingV2.placementMode(delivery).get("buffer").getAsBoolean();
        if (location.isEmpty() && !toBuffer) return refusal(422, "Отсканируйте ячейку");
        JsonObject cell = toBuffer ? null : cell(c.tenant, location);
        if (cell == null && !toBuffer) return refusal(404, "Ячейка не найдена: " + location);
        for (JsonObject other : StandIn.list(c.tenant, "receivingSessions")) {
            if (other == session) continue;
            for (JsonElement p : other.getAsJsonArray("pallets")) {
                if (barcode.equalsIgnoreCase(p.getAsJsonObject().get("barcode").getAsString())) {
                    return refusal(409, "Этикетка " + barcode + " уже в другой приёмке");
                }
            }
        }
        JsonObject pallet = null;
        for (JsonElement p : session.getAsJsonArray("pallets")) {
            if (barcode.equalsIgnoreCase(p.getAsJsonObject().get("barcode").getAsString())) pallet = p.getAsJsonObject();
        }
        if (pallet == null) {
            pallet = new JsonObject();
            pallet.addProperty("id", nextPalletId(c.tenant));
            pallet.addProperty("barcode", barcode.toUpperCase(Locale.ROOT));
            pallet.add("items", new JsonArray());
            session.getAsJsonArray("pallets").add(pallet);
        }
        pallet.add("locationId", toBuffer ? JsonNull.INSTANCE : cell.get("id"));
        pallet.add("locationAddress", toBuffer ? JsonNull.INSTANCE : cell.get("address"));
        if (!toBuffer) pallet.addProperty("placedAt", Instant.now().toString());
        pallet.addProperty("receivingState", "open");
        pallet.addProperty("status", "open");
        pallet.add("closedAt", JsonNull.INSTANCE);
        // Each box is also the delivery's, where putaway finds it once it is closed in the buffer.
        if (delivery != null && ReceivingV2.pallet(delivery, barcode) == null) ReceivingV2.palletArray(delivery).add(pallet);
        session.add("currentPalletId", pallet.get("id"));
        return palletReply(pallet);
    }

    private static Reply closePallet(Call c) {
        JsonObject session = open(c.tenant, c.json());
        JsonObject pallet = currentPallet(session);
        if (pallet == null) return refusal(409, "Нет открытого паллета");
        close(pallet);
        session.add("currentPalletId", JsonNull.INSTANCE);
        return palletReply(pallet);
    }

    private static Reply reopenPallet(Call c) {
        JsonObject body = c.json();
        JsonObject session = open(c.tenant, body);
        JsonObject pallet = null;
        for (JsonElement p : session.getAsJsonArray("pallets")) {
            if (p.getAsJsonObject().get("id").equals(body.get("palletId"))) pallet = p.getAsJsonObject();
        }
        if (pallet == null) return refusal(404, "Короб не найден в этой приёмке");
        if (!"closed".equals(Call.str(pallet, "receivingState"))) return refusal(409, "Короб не закрыт");
        pallet.addProperty("receivingState", "open");
        pallet.addProperty("status", "open");
        pallet.add("closedAt", JsonNull.INSTANCE);
        session.add("currentPalletId", pallet.get("id"));
        return palletReply(pallet);
    }

    private static Reply finish(Call c) {
        JsonObject session = open(c.tenant, c.json());
        for (JsonElement p : session.getAsJsonArray("pallets")) {
            if ("open".equals(Call.str(p.getAsJsonObject(), "receivingState"))) close(p.getAsJsonObject());
        }
        session.add("currentPalletId", JsonNull.INSTANCE);
        session.addProperty("finishedAt", Instant.now().toString());
        JsonObject delivery = delivery(c.tenant, session);
        if (delivery != null && "receiving".equals(ReceivingV2.status(delivery))) ReceivingV2.finishDelivery(c.tenant, delivery);
        // received per product over all pallets, against the deal's expected items
        Map<Long, Integer> received = new TreeMap<>();
        Set<Long> cells = new LinkedHashSet<>();
        for (JsonElement p : session.getAsJsonArray("pallets")) {
            if (!p.getAsJsonObject().get("locationId").isJsonNull()) cells.add(p.getAsJsonObject().get("locationId").getAsLong());
            for (JsonElement e : p.getAsJsonObject().getAsJsonArray("items")) {
                received.merge(e.getAsJsonObject().get("productId").getAsLong(), e.getAsJsonObject().get("quantity").getAsInt(), Integer::sum);
            }
        }
        Map<Long, Integer> expected = new LinkedHashMap<>();
        for (JsonElement e : expectedItems(c.tenant, session)) {
            expected.put(e.getAsJsonObject().get("productId").getAsLong(), e.getAsJsonObject().get("quantity").getAsInt());
        }
        Set<Long> products = new LinkedHashSet<>(expected.keySet());
        products.addAll(received.keySet());
        JsonArray discrepancies = new JsonArray();
        int expectedTotal = 0;
        int actual = 0;
        int unique = 0;
        for (long id : products) {
            int e = expected.getOrDefault(id, 0);
            int r = received.getOrDefault(id, 0);
            expectedTotal += e;
            actual += r;
            if (r > 0) unique++;
            if (e == r) continue;
            JsonObject product = StandIn.byId(c.tenant, "products", id);
            JsonObject d = new JsonObject();
            d.addProperty("productId", id);
            d.addProperty("name", product == null ? "" : product.get("name").getAsString());
            d.addProperty("article", product == null ? "" : product.get("article").getAsString());
            JsonArray codes = product == null ? new JsonArray() : product.getAsJsonArray("barcodes");
            d.addProperty("barcode", codes.isEmpty() ? "" : codes.get(0).getAsString());
            d.addProperty("status", r == 0 ? "missing" : r < e ? "shortage" : "surplus");
            d.addProperty("expected", e);
            d.addProperty("received", r);
            d.addProperty("diff", r - e);
            discrepancies.add(d);
        }
        JsonObject summary = new JsonObject();
        summary.add("mode", session.get("mode"));
        summary.addProperty("totalItems", actual);
        summary.addProperty("uniqueProducts", unique);
        summary.addProperty("palletsCount", session.getAsJsonArray("pallets").size());
        summary.addProperty("cellsCount", cells.size());
        summary.addProperty("expected", expectedTotal);
        summary.addProperty("actual", actual);
        summary.add("discrepancies", discrepancies);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("sessionId", session.get("id"));
        out.add("summary", summary);
        return Reply.ok(out);
    }

    private static void close(JsonObject pallet) {
        pallet.addProperty("receivingState", "closed");
        // A closed box waits in the buffer for putaway, unless it stands in a cell already;
        // one that the v2 finish or putaway has moved on since keeps its status and place.
        if ("open".equals(Call.str(pallet, "status"))) pallet.addProperty("status", pallet.get("locationId").isJsonNull() ? "buffer" : "stored");
        pallet.addProperty("closedAt", Instant.now().toString());
    }

    private static Reply palletReply(JsonObject pallet) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("palletId", pallet.get("id"));
        out.add("palletBarcode", pallet.get("barcode"));
        out.add("locationAddress", pallet.get("locationAddress"));
        return Reply.ok(out);
    }

    // ---- state helpers ----

    /** The unfinished session named by the body's sessionId, else an error reply. */
    private static JsonObject open(JsonObject tenant, JsonObject body) {
        JsonObject session = session(tenant, Call.need(body, "sessionId"));
        if (session == null) throw new Fail(404, "Приёмка не найдена");
        if (!session.get("finishedAt").isJsonNull()) throw new Fail(409, "Приёмка уже завершена");
        return session;
    }

    private static JsonObject session(JsonObject tenant, String id) {
        for (JsonObject s : StandIn.list(tenant, "receivingSessions")) {
            if (s.get("id").getAsString().equals(id)) return s;
        }
        return null;
    }

    private static JsonObject currentPallet(JsonObject session) {
        JsonElement id = session.get("currentPalletId");
        if (id == null || id.isJsonNull()) return null;
        for (JsonElement p : session.getAsJsonArray("pallets")) {
            if (p.getAsJsonObject().get("id").equals(id)) return p.getAsJsonObject();
        }
        return null;
    }

    /** Boxes of receivings standing in a cell that no delivery lists, each with its session: {session, box}. */
    static List<JsonObject[]> cellBoxes(JsonObject tenant) {
        List<JsonObject[]> out = new ArrayList<>();
        for (JsonObject session : StandIn.list(tenant, "receivingSessions")) {
            JsonObject delivery = delivery(tenant, session);
            for (JsonElement p : session.getAsJsonArray("pallets")) {
                JsonObject box = p.getAsJsonObject();
                if (Call.str(box, "locationAddress") == null) continue;
                if (delivery == null || ReceivingV2.pallet(delivery, box.get("barcode").getAsString()) == null) out.add(new JsonObject[] {session, box});
            }
        }
        return out;
    }

    /** The session's delivery (deal), if it has one. */
    private static JsonObject delivery(JsonObject tenant, JsonObject session) {
        JsonElement dealId = session.get("dealId");
        return dealId == null || dealId.isJsonNull() ? null : StandIn.byId(tenant, "deals", dealId.getAsLong());
    }

    private static JsonArray expectedItems(JsonObject tenant, JsonObject session) {
        JsonArray out = new JsonArray();
        JsonObject deal = delivery(tenant, session);
        if (deal == null) return out;
        for (JsonElement e : deal.getAsJsonArray("items")) {
            JsonObject item = new JsonObject();
            item.add("productId", e.getAsJsonObject().get("productId"));
            item.add("quantity", e.getAsJsonObject().get("qty"));
            out.add(item);
        }
        return out;
    }

    private static String dealName(JsonObject tenant, JsonObject session) {
        JsonObject deal = delivery(tenant, session);
        if (deal == null) return "";
        String warehouse = Call.str(deal, "warehouse");
        return "Поставка №" + deal.get("id").getAsString() + (warehouse == null || warehouse.isEmpty() ? "" : " · " + warehouse);
    }

    private static int palletTotal(JsonObject pallet) {
        int n = 0;
        for (JsonElement e : pallet.getAsJsonArray("items")) n += e.getAsJsonObject().get("quantity").getAsInt();
        return n;
    }

    private static int total(JsonObject session) {
        int n = 0;
        for (JsonElement p : session.getAsJsonArray("pallets")) n += palletTotal(p.getAsJsonObject());
        return n;
    }

    /** The client's product by barcode, else by article or seller article (any case). */
    private static JsonObject product(JsonObject tenant, long clientId, String barcode, String article) {
        for (JsonObject p : StandIn.list(tenant, "products")) {
            if (p.get("clientId").getAsLong() != clientId) continue;
            if (barcode != null && !barcode.isEmpty()) {
                for (JsonElement b : p.getAsJsonArray("barcodes")) if (b.getAsString().equals(barcode)) return p;
            } else if (article != null && !article.isEmpty() &&
                (article.equalsIgnoreCase(Call.str(p, "article")) || article.equalsIgnoreCase(Call.str(p, "sellerArticle")))) {
                return p;
            }
        }
        return null;
    }

    /** A cell by its barcode or address (any case). */
    private static JsonObject cell(JsonObject tenant, String code) {
        for (JsonObject cell : StandIn.list(tenant, "cells")) {
            if (code.equalsIgnoreCase(cell.get("barcode").getAsString()) || code.equalsIgnoreCase(cell.get("address").getAsString())) {
                return cell;
            }
        }
        return null;
    }

    private static long nextPalletId(JsonObject tenant) {
        long max = 0;
        for (JsonObject s : StandIn.list(tenant, "receivingSessions")) {
            for (JsonElement p : s.getAsJsonArray("pallets")) max = Math.max(max, p.getAsJsonObject().get("id").getAsLong());
        }
        return max + 1;
    }

    private static long nextId(JsonArray rows, String key) {
        long max = 0;
        for (JsonElement e : rows) max = Math.max(max, e.getAsJsonObject().get(key).getAsLong());
        return max + 1;
    }

    static JsonArray array(JsonObject tenant, String key) {
        if (!tenant.has(key)) tenant.add(key, new JsonArray());
        return tenant.getAsJsonArray(key);
    }

    private static JsonObject commands(JsonObject tenant) {
        if (!tenant.has("receivingScanCommands")) tenant.add("receivingScanCommands", new JsonObject());
        return tenant.getAsJsonObject("receivingScanCommands");
    }

    static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    private static boolean num(JsonObject o, String key, long value) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsLong() == value;
    }

    /** The cabinet's scan scope: 64 hex characters fixed by the tenant. */
    static String cabinetScope(JsonObject tenant) {
        return sha("cabinet-scope:" + tenant.get("slug").getAsString());
    }

    private static Reply refusal(int status, String error) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", error);
        return Reply.json(status, out);
    }

    private static Reply code(int status, String code) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("code", code);
        return Reply.json(status, out);
    }

    private static Reply json(int status, JsonObject body) {
        return new Reply(status, Reply.JSON, NULLS.toJson(body).getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    /** The command's canonical text, as the app hashes it: sorted keys, no spaces. */
    static String canonical(JsonElement e) {
        if (e == null || e.isJsonNull()) return "null";
        if (e.isJsonObject()) {
            StringBuilder out = new StringBuilder("{");
            TreeMap<String, JsonElement> sorted = new TreeMap<>();
            for (var entry : e.getAsJsonObject().entrySet()) sorted.put(entry.getKey(), entry.getValue());
            for (var entry : sorted.entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(quote(entry.getKey())).append(':').append(canonical(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (e.isJsonArray()) {
            StringBuilder out = new StringBuilder("[");
            for (JsonElement v : e.getAsJsonArray()) {
                if (out.length() > 1) out.append(',');
                out.append(canonical(v));
            }
            return out.append(']').toString();
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isString() ? quote(p.getAsString()) : p.getAsString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> out.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return out.append('"').toString();
    }

    static String sha(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : digest) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
