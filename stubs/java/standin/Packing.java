// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// FBS packing v2 (/api/v1/fbs/packing-v2): packing sessions of a station, one order each, moved
// through product, marking, print and order-label steps under expectedVersion (409 version_conflict),
// plus the product queue. Orders waiting at the packing table are the tenant's "packingOrders";
// sessions are kept in "packingSessions".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Each session is a JsonObject in "packingSessions" whose "state" moves from await_product to
 * await_marking (when the product has a marking value) or straight to await_print, then to
 * await_print_result, await_order_qr and closed; marking intents, skips, failed prints,
 * close-without-label and abort branch off that path. Every change goes through mutate, which
 * replays known operationIds and checks the owner (except for takeover), the terminal state and
 * expectedVersion. It then runs a Step and bumps the version only when the step returns null. An
 * order is packable while it is "assembled" and bound to no open session, and closing marks it
 * packed. view builds each session reply, listing other open sessions on the same station as
 * handover and adding a drawn PNG label while a print intent is active.
 */
final class Packing {
    static final String BASE = "/api/v1/fbs/packing-v2";
    private static final String S = BASE + "/sessions/([^/]+)";
    private static final Set<String> TERMINAL = Set.of("closed", "aborted");

    /** A change of a session that may refuse with its own reply; null goes on to bump the version. */
    private interface Step {
        Reply apply(Call c, JsonObject session, JsonObject body) throws Exception;
    }

    Packing(StandIn s) {
        s.tenant("POST", BASE + "/sessions", true, this::create);
        s.tenant("GET", S, true, c -> Reply.ok(view(c.tenant, session(c), true)));
        s.tenant("POST", S + "/heartbeat", true, c -> {
            JsonObject ses = session(c);
            ses.addProperty("heartbeatAt", Instant.now().toString());
            return Reply.ok(view(c.tenant, ses, false));
        });
        s.tenant("POST", S + "/takeover", true, c -> mutate(c, false, this::takeover));
        s.tenant("POST", S + "/product-scans", true, c -> mutate(c, true, this::productScan));
        s.tenant("POST", S + "/marking-scans", true, c -> mutate(c, true, this::markingScan));
        s.tenant("POST", S + "/order-qr-scans", true, c -> mutate(c, true, this::orderScan));
        s.tenant("POST", S + "/marking-intents", true, c -> mutate(c, true, this::markingIntent));
        s.tenant("POST", S + "/marking-skips", true, c -> mutate(c, true, this::markingSkip));
        s.tenant("POST", S + "/print-intents", true, c -> mutate(c, true, this::printIntent));
        s.tenant("POST", S + "/print-intents/([^/]+)/result", true, c -> mutate(c, true, this::printResult));
        s.tenant("POST", S + "/close-without-label", true, c -> mutate(c, true, this::closeWithoutLabel));
        s.tenant("POST", S + "/abort", true, c -> mutate(c, true, this::abort));
        s.tenant("GET", BASE + "/product-queue", true, this::queue);
    }

    // ---- sessions ----

    private Reply create(Call c) {
        JsonObject body = c.json();
        String id = Call.need(body, "sessionId").trim();
        String station = Call.need(body, "stationId").trim();
        String op = Call.need(body, "operationId");
        JsonObject existing = find(c.tenant, id);
        if (existing != null) {
            // A repeated create (same operation, same station and staff) answers with the session as it is.
            if (op.equals(Call.str(existing, "createOperationId")) && station.equals(Call.str(existing, "stationId"))
                && existing.get("staffId").getAsLong() == c.staff.get("id").getAsLong()) {
                return Reply.ok(view(c.tenant, existing, true));
            }
            return refuse(409, "session_exists", "Смена с таким номером уже есть", "");
        }
        JsonObject ses = new JsonObject();
        ses.addProperty("sessionId", id);
        ses.addProperty("stationId", station);
        ses.addProperty("stationName", String.valueOf(Call.str(body, "stationName")));
        ses.addProperty("createOperationId", op);
        ses.add("staffId", c.staff.get("id"));
        ses.addProperty("state", "await_product");
        ses.addProperty("version", 1);
        ses.add("marking", new JsonObject());
        JsonObject print = new JsonObject();
        print.addProperty("attempt", 0);
        print.addProperty("activeIntentId", "");
        print.add("intents", new JsonArray());
        ses.add("print", print);
        ses.add("operations", new JsonArray());
        ses.addProperty("createdAt", Instant.now().toString());
        JsonElement claim = body.get("claimOrderId");
        if (claim != null && claim.isJsonPrimitive() && claim.getAsLong() > 0) {
            JsonObject order = StandIn.byId(c.tenant, "packingOrders", claim.getAsLong());
            if (order == null || !packable(c.tenant, order)) return refuse(409, "order_not_packable", "Этот заказ нельзя взять в упаковку", "");
            claim(c.tenant, ses, order);
        }
        sessions(c.tenant);
        c.tenant.getAsJsonArray("packingSessions").add(ses);
        return Reply.ok(view(c.tenant, ses, true));
    }

    /**
     * Runs a change of the session named in the path: an operationId already applied answers with
     * the session as it is, a stale expectedVersion is 409 version_conflict, a closed or stopped
     * session refuses; otherwise the step runs and the version goes up by one. The tenant's
     * "packingOutage": "answerLost" applies the change but its answer never comes back (504).
     */
    private Reply mutate(Call c, boolean ownOnly, Step step) throws Exception {
        JsonObject body = c.json();
        JsonObject ses = session(c);
        String op = Call.need(body, "operationId");
        JsonArray ops = ses.getAsJsonArray("operations");
        for (JsonElement e : ops) if (e.getAsString().equals(op)) return Reply.ok(view(c.tenant, ses, true));
        JsonElement expected = body.get("expectedVersion");
        if (expected == null || !expected.isJsonPrimitive() || !expected.getAsJsonPrimitive().isNumber()) {
            throw new Fail(422, "expectedVersion: обязательное целое поле");
        }
        if (ownOnly && ses.get("staffId").getAsLong() != c.staff.get("id").getAsLong()) {
            return refuse(403, "not_session_owner", "Эту смену ведёт другой сотрудник — заберите заказ кнопкой «Этот заказ мой»", "");
        }
        if (TERMINAL.contains(state(ses))) return refuse(409, "session_terminal", "Смена уже завершена — начните новую", "");
        if (expected.getAsInt() != ses.get("version").getAsInt()) {
            return refuse(409, "version_conflict", "Смена изменилась на другом устройстве — состояние обновлено", "");
        }
        Reply refused = step.apply(c, ses, body);
        if (refused != null) return refused;
        ops.add(op);
        ses.addProperty("version", ses.get("version").getAsInt() + 1);
        if ("answerLost".equals(Call.str(c.tenant, "packingOutage"))) throw new Fail(504, "Ответ сервера упаковки потерян");
        return Reply.ok(view(c.tenant, ses, true));
    }

    private Reply takeover(Call c, JsonObject ses, JsonObject body) {
        if (ses.get("orderId") == null) return refuse(409, "nothing_to_take", "В этой смене нет заказа", "");
        ses.add("staffId", c.staff.get("id"));
        String station = Call.str(body, "stationId");
        if (station != null && !station.isBlank()) ses.addProperty("stationId", station.trim());
        return null;
    }

    private Reply productScan(Call c, JsonObject ses, JsonObject body) {
        if (!state(ses).equals("await_product")) return wrongStep(ses);
        String value = Call.need(body, "value").trim();
        JsonObject product = product(c.tenant, value);
        if (product == null) return refuse(404, "product_not_found", "Товар с таким штрихкодом не найден", "Проверьте штрихкод или отложите товар для разбора");
        JsonObject order = null;
        for (JsonObject o : byDeadline(c.tenant)) {
            if (o.get("productId").getAsLong() == product.get("id").getAsLong() && packable(c.tenant, o)) {
                order = o;
                break;
            }
        }
        if (order == null) {
            return refuse(409, "no_packable_order", "На этот товар нет заказа к упаковке",
                "Верните товар в зону сборки: собранного заказа на него сейчас нет");
        }
        claim(c.tenant, ses, order);
        return null;
    }

    private Reply markingScan(Call c, JsonObject ses, JsonObject body) {
        if (!state(ses).equals("await_marking")) return wrongStep(ses);
        String value = Call.need(body, "value").trim();
        if (!value.matches("01\\d{14}21.+")) {
            return refuse(422, "marking_invalid", "Это не DataMatrix ЧЗ — отсканируйте марку с товара", "");
        }
        for (JsonObject other : sessions(c.tenant)) {
            if (other != ses && value.equals(Call.str(other.getAsJsonObject("marking"), "code"))) {
                return refuse(409, "marking_duplicate", "Эта марка уже привязана к другому заказу", "Возьмите другую единицу товара");
            }
        }
        JsonObject product = StandIn.byId(c.tenant, "products", order(c.tenant, ses).get("productId").getAsLong());
        // The mark's GTIN (14 digits after "01") is the product's EAN padded with zeros.
        boolean matches = false;
        for (JsonElement b : product.getAsJsonArray("barcodes")) {
            String gtin = "0".repeat(Math.max(0, 14 - b.getAsString().length())) + b.getAsString();
            if (value.substring(2, 16).equals(gtin)) matches = true;
        }
        JsonObject marking = ses.getAsJsonObject("marking");
        marking.addProperty("code", value);
        marking.addProperty("captured", true);
        marking.addProperty("gtinMismatch", !matches);
        ses.addProperty("state", "await_print");
        return null;
    }

    private Reply markingIntent(Call c, JsonObject ses, JsonObject body) {
        String state = state(ses);
        JsonObject marking = ses.getAsJsonObject("marking");
        if (!state.equals("await_print") && !state.equals("await_print_result") || flag(marking, "captured") || succeeded(ses)) {
            return refuse(409, "marking_not_allowed", "Марку сейчас запросить нельзя", "");
        }
        JsonObject print = ses.getAsJsonObject("print");
        JsonObject active = intent(ses, print.get("activeIntentId").getAsString());
        if (active != null && active.get("status").getAsString().equals("pending")) active.addProperty("status", "cancelled");
        print.addProperty("activeIntentId", "");
        marking.addProperty("operatorRequested", true);
        ses.addProperty("state", "await_marking");
        return null;
    }

    private Reply markingSkip(Call c, JsonObject ses, JsonObject body) {
        if (!state(ses).equals("await_marking")) return wrongStep(ses);
        JsonObject marking = ses.getAsJsonObject("marking");
        if (flag(marking, "required")) {
            JsonElement finish = body.get("finishWithoutKiz");
            String reason = Call.str(body, "finishWithoutKizReason");
            if (finish == null || !finish.isJsonPrimitive() || !finish.getAsBoolean() || reason == null || reason.isBlank()) {
                return refuse(409, "marking_required", "Марка обязательна для этого заказа — отсканируйте DataMatrix",
                    "Если марки на товаре нет, продолжите без ЧЗ и назовите причину");
            }
            marking.addProperty("skipReason", reason.trim());
        }
        marking.addProperty("skipped", true);
        ses.addProperty("state", "await_print");
        return null;
    }

    private Reply printIntent(Call c, JsonObject ses, JsonObject body) {
        if (!state(ses).equals("await_print")) return wrongStep(ses);
        JsonObject print = ses.getAsJsonObject("print");
        int attempt = print.get("attempt").getAsInt() + 1;
        JsonObject intent = new JsonObject();
        intent.addProperty("intentId", "pi-" + ses.get("sessionId").getAsString() + "-" + attempt);
        intent.addProperty("status", "pending");
        print.getAsJsonArray("intents").add(intent);
        print.addProperty("attempt", attempt);
        print.addProperty("activeIntentId", intent.get("intentId").getAsString());
        print.remove("lastError");
        ses.addProperty("state", "await_print_result");
        return null;
    }

    private Reply printResult(Call c, JsonObject ses, JsonObject body) {
        if (!state(ses).equals("await_print_result")) return wrongStep(ses);
        JsonObject print = ses.getAsJsonObject("print");
        String intentId = c.group(2);
        if (!intentId.equals(print.get("activeIntentId").getAsString())) {
            return refuse(409, "intent_mismatch", "Эта этикетка уже не текущая — обновите смену", "");
        }
        JsonObject intent = intent(ses, intentId);
        String jobId = Call.str(body, "printerJobId");
        if (jobId != null) {
            JsonObject job = PrintJobs.job(c.tenant, jobId);
            if (job == null || !ses.get("sessionId").getAsString().equals(Call.str(job, "sessionId"))
                || !intentId.equals(Call.str(job, "intentId"))) {
                return refuse(409, "print_job_mismatch", "Задание печати не относится к этой этикетке", "");
            }
            intent.addProperty("printerJobId", jobId);
        }
        String result = Call.need(body, "result");
        if (result.equals("succeeded")) {
            intent.addProperty("status", "succeeded");
            ses.addProperty("state", "await_order_qr");
        } else if (result.equals("failed")) {
            intent.addProperty("status", "failed");
            String code = Call.str(body, "failureCode");
            if (code != null) intent.addProperty("failureCode", code);
            print.addProperty("activeIntentId", "");
            JsonObject error = new JsonObject();
            error.addProperty("message", "Этикетка не напечаталась — проверьте принтер и напечатайте снова");
            error.addProperty("retryable", true);
            print.add("lastError", error);
            ses.addProperty("state", "await_print");
        } else {
            throw new Fail(422, "result: ожидается succeeded или failed");
        }
        return null;
    }

    private Reply orderScan(Call c, JsonObject ses, JsonObject body) {
        String state = state(ses);
        if (!state.equals("await_order_qr") && !state.equals("closing")) return wrongStep(ses);
        String value = Call.need(body, "value").trim();
        if (!codes(order(c.tenant, ses)).contains(value)) {
            return refuse(409, "wrong_order_qr", "Это не этикетка этого заказа", "Отсканируйте QR или штрихкод наклеенной этикетки");
        }
        close(c.tenant, ses);
        return null;
    }

    private Reply closeWithoutLabel(Call c, JsonObject ses, JsonObject body) {
        JsonObject error = ses.getAsJsonObject("print").getAsJsonObject("lastError");
        if (!state(ses).equals("await_print") || error == null || !flag(error, "retryable")) {
            return refuse(409, "close_not_allowed", "Без этикетки можно закрыть только после неудачной печати", "");
        }
        ses.addProperty("closedWithoutLabel", true);
        close(c.tenant, ses);
        return null;
    }

    private Reply abort(Call c, JsonObject ses, JsonObject body) {
        String reason = Call.need(body, "reason").trim();
        if (reason.length() > 240) throw new Fail(422, "reason: не длиннее 240 символов");
        ses.addProperty("abortReason", reason);
        ses.addProperty("state", "aborted");
        return null;
    }

    // ---- product queue ----

    private Reply queue(Call c) {
        String barcode = c.query.getOrDefault("barcode", "").trim();
        int limit = c.intQuery("limit", 300, 1, 1000);
        JsonObject out = new JsonObject();
        JsonObject product = product(c.tenant, barcode);
        if (product == null) {
            out.addProperty("found", false);
            out.addProperty("message", "Товар с таким штрихкодом не найден в ФБС");
            return Reply.ok(out);
        }
        long productId = product.get("id").getAsLong();
        boolean marked = "required".equals(Call.str(product, "marking"));
        int packable = 0, marking = 0, upstream = 0, blocked = 0;
        JsonArray orders = new JsonArray();
        int total = 0;
        for (JsonObject o : byDeadline(c.tenant)) {
            if (o.get("productId").getAsLong() != productId || "packed".equals(Call.str(o, "status"))) continue;
            if (packable(c.tenant, o)) {
                packable++;
                if (marked) marking++;
            } else if ("blocked".equals(Call.str(o, "status"))) {
                blocked++;
            }
            total++;
            if (orders.size() < limit) orders.add(orderJson(c.tenant, o));
        }
        // Orders still being picked (the tenant's "orders" list) count as upstream of packing.
        for (JsonObject o : StandIn.list(c.tenant, "orders")) {
            String status = String.valueOf(Call.str(o, "status"));
            if (!status.equals("new") && !status.equals("in_progress")) continue;
            for (JsonObject line : StandIn.list(o, "lines")) {
                if (line.get("productId").getAsLong() == productId) {
                    upstream++;
                    break;
                }
            }
        }
        out.addProperty("found", true);
        out.addProperty("productName", product.get("name").getAsString());
        out.addProperty("article", product.get("article").getAsString());
        JsonObject counts = new JsonObject();
        counts.addProperty("packable", packable);
        counts.addProperty("marking", marking);
        counts.addProperty("upstream", upstream);
        counts.addProperty("blocked", blocked);
        out.add("counts", counts);
        out.add("orders", orders);
        out.addProperty("truncated", total > limit);
        return Reply.ok(out);
    }

    // ---- state helpers ----

    static List<JsonObject> sessions(JsonObject tenant) {
        if (!tenant.has("packingSessions")) tenant.add("packingSessions", new JsonArray());
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : tenant.getAsJsonArray("packingSessions")) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject find(JsonObject tenant, String id) {
        for (JsonObject s : sessions(tenant)) if (s.get("sessionId").getAsString().equals(id)) return s;
        return null;
    }

    private static JsonObject session(Call c) {
        JsonObject ses = find(c.tenant, c.group(1));
        if (ses == null) throw new Fail(404, "Смена не найдена");
        return ses;
    }

    static String state(JsonObject ses) {
        return ses.get("state").getAsString();
    }

    private static boolean flag(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static boolean succeeded(JsonObject ses) {
        for (JsonElement e : ses.getAsJsonObject("print").getAsJsonArray("intents")) {
            if (e.getAsJsonObject().get("status").getAsString().equals("succeeded")) return true;
        }
        return false;
    }

    static JsonObject intent(JsonObject ses, String intentId) {
        for (JsonElement e : ses.getAsJsonObject("print").getAsJsonArray("intents")) {
            if (e.getAsJsonObject().get("intentId").getAsString().equals(intentId)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject product(JsonObject tenant, String barcode) {
        for (JsonObject p : StandIn.list(tenant, "products")) {
            for (JsonElement b : p.getAsJsonArray("barcodes")) if (b.getAsString().equals(barcode)) return p;
        }
        return null;
    }

    private static List<JsonObject> byDeadline(JsonObject tenant) {
        List<JsonObject> orders = StandIn.list(tenant, "packingOrders");
        orders.sort(Comparator.comparing((JsonObject o) -> o.get("deadlineAt").getAsString())
            .thenComparing(o -> o.get("id").getAsLong()));
        return orders;
    }

    private static JsonObject order(JsonObject tenant, JsonObject ses) {
        JsonElement id = ses.get("orderId");
        return id == null ? null : StandIn.byId(tenant, "packingOrders", id.getAsLong());
    }

    /** Assembled, not packed, and in no open session. */
    private static boolean packable(JsonObject tenant, JsonObject order) {
        if (!"assembled".equals(Call.str(order, "status"))) return false;
        for (JsonObject s : sessions(tenant)) {
            JsonElement id = s.get("orderId");
            if (id != null && id.getAsLong() == order.get("id").getAsLong() && !TERMINAL.contains(state(s))) return false;
        }
        return true;
    }

    /** Binds the order to the session; the product's marking decides whether a mark is asked. */
    private static void claim(JsonObject tenant, JsonObject ses, JsonObject order) {
        ses.add("orderId", order.get("id"));
        JsonObject product = StandIn.byId(tenant, "products", order.get("productId").getAsLong());
        String marking = product == null ? null : Call.str(product, "marking");
        JsonObject m = ses.getAsJsonObject("marking");
        m.addProperty("required", "required".equals(marking));
        m.addProperty("wbOptional", "optional".equals(marking));
        ses.addProperty("state", marking == null ? "await_print" : "await_marking");
    }

    private static void close(JsonObject tenant, JsonObject ses) {
        String now = Instant.now().toString();
        ses.addProperty("state", "closed");
        ses.addProperty("closedAt", now);
        JsonObject order = order(tenant, ses);
        order.addProperty("status", "packed");
        order.addProperty("packedAt", now);
        order.add("packedBy", ses.get("staffId"));
    }

    private static Reply wrongStep(JsonObject ses) {
        return refuse(409, "wrong_step", "Этот шаг сейчас недоступен (смена на шаге «" + state(ses) + "»)", "");
    }

    private static Reply refuse(int status, String code, String detail, String whatToDo) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", detail);
        o.addProperty("code", code);
        if (!whatToDo.isEmpty()) o.addProperty("whatToDo", whatToDo);
        return Reply.json(status, o);
    }

    /** The codes printed on the order label: its external number and the FBS sticker code. */
    private static List<String> codes(JsonObject order) {
        return List.of(order.get("externalId").getAsString(), "FBS-" + order.get("id").getAsString());
    }

    private static JsonObject orderJson(JsonObject tenant, JsonObject order) {
        JsonObject product = StandIn.byId(tenant, "products", order.get("productId").getAsLong());
        JsonObject o = new JsonObject();
        o.add("id", order.get("id"));
        o.add("externalId", order.get("externalId"));
        o.addProperty("productName", product.get("name").getAsString());
        o.addProperty("article", product.get("article").getAsString());
        o.addProperty("sellerArticle", product.get("sellerArticle").getAsString());
        o.addProperty("imageUrl", product.get("imageUrl").getAsString());
        o.add("quantity", order.get("qty"));
        Instant deadline = Instant.parse(order.get("deadlineAt").getAsString());
        JsonObject d = new JsonObject();
        d.addProperty("label", DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneOffset.UTC).format(deadline));
        long hours = (deadline.getEpochSecond() - Instant.now().getEpochSecond()) / 3600;
        d.addProperty("level", hours < 0 ? "late" : hours < 4 ? "soon" : "ok");
        o.add("deadline", d);
        return o;
    }

    /** The session as the app reads it; the label file comes along while a label is current. */
    static JsonObject view(JsonObject tenant, JsonObject ses, boolean withLabel) {
        JsonObject v = new JsonObject();
        String state = state(ses);
        v.add("sessionId", ses.get("sessionId"));
        v.add("stationId", ses.get("stationId"));
        v.addProperty("state", state);
        v.add("version", ses.get("version"));
        v.addProperty("terminal", TERMINAL.contains(state));
        JsonObject order = order(tenant, ses);
        JsonObject m = ses.getAsJsonObject("marking");
        JsonObject marking = new JsonObject();
        marking.addProperty("required", flag(m, "required"));
        marking.addProperty("captured", flag(m, "captured"));
        marking.addProperty("categoryLabel", "");
        marking.addProperty("categoryUncertain", false);
        marking.addProperty("wbOptional", flag(m, "wbOptional"));
        marking.addProperty("operatorRequested", flag(m, "operatorRequested"));
        marking.addProperty("gtinMismatch", flag(m, "gtinMismatch"));
        marking.addProperty("canFinishWithoutKiz", flag(m, "required") && !flag(m, "captured"));
        v.add("marking", marking);
        JsonObject print = ses.getAsJsonObject("print").deepCopy();
        JsonArray intents = new JsonArray();
        for (JsonElement e : print.getAsJsonArray("intents")) {
            JsonObject i = new JsonObject();
            i.add("intentId", e.getAsJsonObject().get("intentId"));
            i.add("status", e.getAsJsonObject().get("status"));
            intents.add(i);
        }
        print.add("intents", intents);
        v.add("print", print);
        JsonArray expected = new JsonArray();
        if (order != null) {
            v.add("order", orderJson(tenant, order));
            if (order.has("supply")) v.add("supply", order.get("supply"));
            if (order.has("boxHint")) v.add("boxHint", order.get("boxHint"));
            if (Set.of("await_print_result", "await_order_qr", "closing").contains(state)) {
                for (String code : codes(order)) expected.add(code);
            }
        }
        v.add("expectedOrderScanCodes", expected);
        JsonArray handover = new JsonArray();
        for (JsonObject other : sessions(tenant)) {
            JsonObject o = order(tenant, other);
            if (other == ses || o == null || TERMINAL.contains(state(other))
                || !other.get("stationId").equals(ses.get("stationId"))) continue;
            JsonObject h = new JsonObject();
            h.add("sessionId", other.get("sessionId"));
            h.add("version", other.get("version"));
            h.addProperty("state", state(other));
            h.add("orderNumber", o.get("externalId"));
            h.add("productName", orderJson(tenant, o).get("productName"));
            JsonObject staff = StandIn.byId(tenant, "staff", other.get("staffId").getAsLong());
            h.add("userName", staff == null ? null : staff.get("name"));
            handover.add(h);
        }
        v.add("handover", handover);
        // An order postponed before in another session says so, with the reason given then.
        for (JsonObject other : sessions(tenant)) {
            if (other != ses && order != null && order.get("id").equals(other.get("orderId")) && other.has("abortReason")) {
                v.addProperty("skippedEarlier", "Этот заказ уже откладывали: " + other.get("abortReason").getAsString());
            }
        }
        if (ses.has("closedAt")) v.add("closedAt", ses.get("closedAt"));
        String active = print.get("activeIntentId").getAsString();
        if (withLabel && order != null && !active.isEmpty()) {
            JsonObject label = new JsonObject();
            label.addProperty("type", "png");
            label.addProperty("data", Base64.getEncoder().encodeToString(label(codes(order).get(0))));
            v.add("label", label);
        }
        return v;
    }

    /** A 58×40 label drawn at run time: bars from the order code. */
    private static byte[] label(String code) {
        try {
            BufferedImage img = new BufferedImage(232, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 232, 160);
            g.setColor(Color.BLACK);
            int x = 12;
            for (char ch : code.toCharArray()) {
                g.fillRect(x, 30, 1 + ch % 3, 100);
                x += 8;
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
