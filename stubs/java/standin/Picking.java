// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Picking (/api/v1/fbs/pick…, /orders/{id}/pick…, /picking/…/dobor): the tenant's orders in
// status new/in_progress/paused are the queue, served as summary cards, execution targets and
// whole orders; a scan adds to its line's picked count once per operationId (with a receipt),
// quantity batches are applied command by command; pause, not-found, partial shortage and its
// card dobor, line dobor, whole-box missing and source switch change the lines and the sources.
// A source (stockId = box id * 1000 + product id) is an item of one of the tenant's boxes; a
// dobor's box is kept beside the line's source (doborStockId), so the line stays on its card.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Picking {
    private static final String FBS = "/api/v1/fbs";
    private static final Set<String> QUEUE = Set.of("new", "in_progress", "paused");
    /** Summary cards per page when the app names no limit. */
    private static final int SUMMARY_PAGE = 3;
    /** A scan of the same line by another worker's session within this many seconds needs confirmation. */
    private static final long REPEAT_SECONDS = 60;
    private static final String UUID_RE = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private record Result(int status, JsonObject body) {}

    /** Applied scans by tenant|operationId: {request as applied, answer}. */
    private final Map<String, JsonObject[]> scans = new HashMap<>();
    /** Partial shortages by tenant|operationId: {answer, placements [{orderId, lineId, qty}], cardContext}. */
    private final Map<String, JsonObject[]> shortages = new HashMap<>();
    private final Map<String, Result> cardDobors = new HashMap<>();
    private final Map<String, JsonObject> lineDobors = new HashMap<>();
    private final Map<String, JsonObject> wholeBoxes = new HashMap<>();

    Picking(StandIn s) {
        s.tenant("GET", FBS + "/pick/receipt-capabilities", true, c -> {
            JsonObject out = new JsonObject();
            out.addProperty("receiptVersion", 1);
            out.addProperty("enabled", true);
            out.addProperty("scopedOrdinary", true);
            out.addProperty("requiresSummaryCard", true);
            out.addProperty("quantityBatchVersion", 1);
            out.add("scope", scope(c));
            return Reply.ok(out);
        });
        s.tenant("GET", FBS + "/pick/queue/summary", true, this::summary);
        s.tenant("GET", FBS + "/pick/queue/summary/targets", true, this::targets);
        s.tenant("GET", FBS + "/pick/queue", true, this::queue);
        s.tenant("GET", FBS + "/pick/queue/gone", true, this::gone);
        s.tenant("GET", FBS + "/pick/queue/order/(\\d+)", true, this::orderDetail);
        s.tenant("GET", FBS + "/pick/clients", true, this::clients);
        s.tenant("GET", FBS + "/pick/code-owner", true, this::codeOwner);
        s.tenant("POST", FBS + "/orders/(\\d+)/pick/scan", true, c -> {
            boolean lost = outage(c);
            Result r = scan(c, Integer.parseInt(c.group(1)), c.json());
            if (lost) throw new Fail(504, "Ответ сервера сборки потерян");
            return Reply.json(r.status(), r.body());
        });
        s.tenant("POST", FBS + "/pick/quantity-batch", true, this::batch);
        s.tenant("GET", FBS + "/orders/(\\d+)/pick/receipt", true, this::receipt);
        s.tenant("GET", FBS + "/orders/(\\d+)/pick/line-state", true, this::lineState);
        s.tenant("POST", FBS + "/orders/(\\d+)/pick/pause", true, this::pause);
        s.tenant("POST", FBS + "/pick/not-found", true, this::notFound);
        s.tenant("POST", FBS + "/orders/(\\d+)/pick/source-switch", true, this::sourceSwitch);
        s.tenant("POST", FBS + "/pick/partial-shortage", true, this::partialShortage);
        s.tenant("GET", FBS + "/pick/partial-shortage/(" + UUID_RE + ")", true, c -> {
            JsonObject[] saved = shortages.get(key(c, c.group(1)));
            if (saved == null) throw new Fail(404, "Недостача не найдена");
            return Reply.ok(saved[0]);
        });
        s.tenant("POST", FBS + "/pick/partial-shortage/(" + UUID_RE + ")/dobor", true, this::cardDobor);
        s.tenant("GET", FBS + "/pick/partial-shortage/(" + UUID_RE + ")/dobor/(" + UUID_RE + ")", true, c -> {
            if (shortages.get(key(c, c.group(1))) == null) throw new Fail(404, "Недостача не найдена");
            Result done = cardDobors.get(key(c, c.group(2)));
            if (done != null) return Reply.json(done.status(), done.body());
            // Not seen yet: the operation may still be sent.
            JsonObject out = new JsonObject();
            out.addProperty("cardDoborVersion", 1);
            out.addProperty("operationId", c.group(2));
            out.addProperty("parentOperationId", c.group(1));
            out.addProperty("state", "unknown");
            out.addProperty("terminal", false);
            out.addProperty("pending", true);
            return Reply.ok(out);
        });
        s.tenant("GET", FBS + "/pick/whole-box-missing/preview", true, this::wholeBoxPreview);
        s.tenant("GET", FBS + "/pick/whole-box-missing/scope", true, c -> {
            JsonObject out = new JsonObject();
            out.add("scope", scope(c));
            return Reply.ok(out);
        });
        s.tenant("POST", FBS + "/pick/whole-box-missing", true, this::wholeBox);
        s.tenant("GET", FBS + "/pick/whole-box-missing/(" + UUID_RE + ")", true, c -> {
            JsonObject done = wholeBoxes.get(key(c, c.group(1)));
            if (done == null) throw new Fail(404, "Операция не найдена");
            return Reply.ok(done);
        });
        s.tenant("POST", FBS + "/picking/(\\d+)/line/([^/]+)/dobor", true, this::lineDobor);
        s.tenant("GET", FBS + "/picking/dobor/([^/]+)", true, c -> {
            JsonObject done = lineDobors.get(key(c, c.group(1)));
            if (done == null) throw new Fail(404, "Добор не найден");
            return Reply.ok(done);
        });
    }

    // ---- the queue ----

    private Reply summary(Call c) {
        Integer clientId = optInt(c, "clientId");
        Integer sheetId = optInt(c, "sheetId");
        String search = c.query.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT);
        int limit = c.intQuery("limit", SUMMARY_PAGE, 1, 500);
        int from = c.intQuery("cursor", 0, 0, Integer.MAX_VALUE);
        Map<String, JsonObject> cards = new LinkedHashMap<>();
        for (JsonObject order : queueOrders(c.tenant, clientId, sheetId, "")) {
            for (JsonObject line : lines(order)) {
                // A line whose open units are all short stays on its card while it awaits a dobor.
                if (!awaits(c.tenant, line)) continue;
                if (!search.isEmpty() && !matches(c.tenant, order, line, search)) continue;
                String key = cardKey(c.tenant, order, line);
                JsonObject card = cards.get(key);
                if (card == null) {
                    card = cardJson(c.tenant, order, line, key);
                    cards.put(key, card);
                }
                card.addProperty("required", card.get("required").getAsInt() + required(line) - intOf(line, "notFoundQty"));
                card.addProperty("picked", card.get("picked").getAsInt() + intOf(line, "picked"));
                JsonArray ids = card.getAsJsonArray("orderIds");
                if (!ids.contains(order.get("id"))) ids.add(order.get("id"));
                card.addProperty("ordersCount", ids.size());
            }
        }
        List<JsonObject> all = new ArrayList<>(cards.values());
        Set<Integer> orders = new LinkedHashSet<>();
        int units = 0;
        int left = 0;
        for (JsonObject card : all) {
            for (JsonElement id : card.getAsJsonArray("orderIds")) orders.add(id.getAsInt());
            units += card.get("required").getAsInt();
            left += card.get("required").getAsInt() - card.get("picked").getAsInt();
        }
        JsonArray page = new JsonArray();
        for (int i = from; i < all.size() && i < from + limit; i++) page.add(all.get(i));
        boolean more = from + limit < all.size();
        JsonObject out = new JsonObject();
        out.add("cards", page);
        out.addProperty("matchedOrders", orders.size());
        out.addProperty("matchedUnits", units);
        out.addProperty("matchedRemainingUnits", left);
        out.addProperty("totalCards", all.size());
        out.addProperty("complete", true);
        out.addProperty("phoneMode", true);
        out.addProperty("hasMore", more);
        if (more) out.addProperty("nextCursor", String.valueOf(from + limit));
        return Reply.ok(out);
    }

    private Reply targets(Call c) {
        String cardKey = c.query.getOrDefault("cardKey", "");
        if (cardKey.isBlank()) throw new Fail(422, "cardKey: обязательное поле");
        Integer clientId = optInt(c, "clientId");
        Integer sheetId = optInt(c, "sheetId");
        String warehouse = c.query.getOrDefault("warehouseCode", "");
        int limit = c.intQuery("limit", 200, 1, 200);
        int from = c.intQuery("cursor", 0, 0, Integer.MAX_VALUE);
        List<JsonObject> all = new ArrayList<>();
        int units = 0;
        for (JsonObject order : queueOrders(c.tenant, clientId, sheetId, warehouse)) {
            for (JsonObject line : lines(order)) {
                int open = open(c.tenant, line);
                if (open <= 0 || !cardKey.equals(cardKey(c.tenant, order, line))) continue;
                JsonObject t = new JsonObject();
                t.add("orderId", order.get("id"));
                t.add("lineId", line.get("lineId"));
                t.addProperty("stockId", stockId(c.tenant, order, line));
                t.addProperty("productId", line.get("productId").getAsString());
                t.addProperty("barcode", firstBarcode(product(c.tenant, line)));
                t.addProperty("remaining", open);
                t.addProperty("simplePacking", false);
                all.add(t);
                units += open;
            }
        }
        JsonArray page = new JsonArray();
        for (int i = from; i < all.size() && i < from + limit; i++) page.add(all.get(i));
        boolean more = from + limit < all.size();
        JsonObject out = new JsonObject();
        out.addProperty("cardKey", cardKey);
        if (clientId != null) out.addProperty("clientId", clientId);
        if (sheetId != null) out.addProperty("sheetId", sheetId);
        out.addProperty("warehouseCode", warehouse);
        out.addProperty("targetTotal", all.size());
        out.addProperty("remainingTotal", units);
        out.add("targets", page);
        out.addProperty("hasMore", more);
        if (more) out.addProperty("nextCursor", String.valueOf(from + limit));
        out.add("scope", scope(c));
        out.addProperty("partialShortageCardContextVersion", 1);
        return Reply.ok(out);
    }

    private Reply queue(Call c) {
        Integer clientId = optInt(c, "clientId");
        Integer sheetId = optInt(c, "sheetId");
        int limit = c.intQuery("limit", 50, 1, 500);
        int from = c.intQuery("cursor", 0, 0, Integer.MAX_VALUE);
        List<JsonObject> all = queueOrders(c.tenant, clientId, sheetId, "");
        JsonArray page = new JsonArray();
        for (int i = from; i < all.size() && i < from + limit; i++) page.add(orderJson(c.tenant, all.get(i)));
        boolean more = from + limit < all.size();
        JsonObject out = new JsonObject();
        out.add("orders", page);
        out.addProperty("matchedTotal", all.size());
        out.addProperty("hasMore", more);
        if (more) out.addProperty("nextCursor", String.valueOf(from + limit));
        out.addProperty("phoneMode", false);
        return Reply.ok(out);
    }

    private Reply gone(Call c) {
        JsonArray out = new JsonArray();
        for (String raw : c.query.getOrDefault("ids", "").split(",")) {
            if (raw.isBlank()) continue;
            int id;
            try {
                id = Integer.parseInt(raw.trim());
            } catch (NumberFormatException e) {
                throw new Fail(422, "ids: ожидаются номера заказов через запятую");
            }
            JsonObject order = StandIn.byId(c.tenant, "orders", id);
            if (order != null && inQueue(order)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("externalId", order == null ? "" : str(order, "externalId"));
            o.addProperty("reason", order == null ? "missing" : switch (str(order, "status")) {
                case "cancelled" -> "cancelled_by_manager";
                case "packed", "shipped" -> "packed";
                default -> "moved_on";
            });
            out.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("orders", out);
        return Reply.ok(body);
    }

    private Reply orderDetail(Call c) {
        int id = Integer.parseInt(c.group(1));
        Integer clientId = optInt(c, "clientId");
        Integer sheetId = optInt(c, "sheetId");
        String warehouse = c.query.getOrDefault("warehouseCode", "");
        String cardKey = c.query.getOrDefault("cardKey", "");
        JsonArray orders = new JsonArray();
        for (JsonObject order : queueOrders(c.tenant, clientId, sheetId, warehouse)) {
            if (order.get("id").getAsInt() != id) continue;
            boolean ofCard = cardKey.isBlank();
            for (JsonObject line : lines(order)) ofCard |= cardKey.equals(cardKey(c.tenant, order, line));
            if (ofCard) orders.add(orderJson(c.tenant, order));
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        if (!cardKey.isBlank()) out.addProperty("cardKey", cardKey);
        if (clientId != null) out.addProperty("clientId", clientId);
        if (sheetId != null) out.addProperty("sheetId", sheetId);
        out.addProperty("warehouseCode", warehouse);
        out.add("orders", orders);
        return Reply.ok(out);
    }

    private Reply clients(Call c) {
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        int total = 0;
        for (JsonObject order : queueOrders(c.tenant, null, optInt(c, "sheetId"), "")) {
            counts.merge(order.get("clientId").getAsInt(), 1, Integer::sum);
            total++;
        }
        JsonArray list = new JsonArray();
        counts.forEach((id, n) -> {
            JsonObject client = StandIn.byId(c.tenant, "clients", id);
            JsonObject o = new JsonObject();
            o.addProperty("clientId", id);
            o.addProperty("clientName", client == null ? "" : str(client, "name"));
            o.addProperty("orders", n);
            list.add(o);
        });
        JsonObject out = new JsonObject();
        out.add("clients", list);
        out.addProperty("totalOrders", total);
        out.addProperty("withoutClient", 0);
        return Reply.ok(out);
    }

    private Reply codeOwner(Call c) {
        String code = c.query.getOrDefault("code", "").trim();
        Map<Integer, int[]> byClient = new LinkedHashMap<>();
        for (JsonObject order : queueOrders(c.tenant, null, null, "")) {
            int qty = 0;
            for (JsonObject line : lines(order)) {
                if (hasBarcode(product(c.tenant, line), code)) qty += open(c.tenant, line);
            }
            if (qty <= 0) continue;
            int[] n = byClient.computeIfAbsent(order.get("clientId").getAsInt(), k -> new int[2]);
            n[0]++;
            n[1] += qty;
        }
        JsonArray list = new JsonArray();
        byClient.forEach((id, n) -> {
            JsonObject client = StandIn.byId(c.tenant, "clients", id);
            JsonObject o = new JsonObject();
            o.addProperty("clientName", client == null ? "" : str(client, "name"));
            o.addProperty("orders", n[0]);
            o.addProperty("qty", n[1]);
            list.add(o);
        });
        JsonObject out = new JsonObject();
        out.addProperty("found", !list.isEmpty());
        out.add("clients", list);
        return Reply.ok(out);
    }

    // ---- scans ----

    /** A scan of one order as /pick/scan, a quantity-batch command and a card execution step send it. */
    private Result scan(Call c, int orderId, JsonObject body) {
        String operationId = Call.need(body, "operationId");
        String opKey = key(c, operationId);
        JsonObject[] done = scans.get(opKey);
        if (done != null) {
            JsonObject request = done[0];
            if (request.get("orderId").getAsInt() != orderId || !eq(request, body, "barcode") || !eq(request, body, "qty")
                || !eq(request, body, "method")) {
                return refuse(409, "operation_payload_mismatch", "Этот номер операции уже использован для другого скана");
            }
            // The same operation again: counted once, answered as it was.
            JsonObject again = done[1].deepCopy();
            again.addProperty("idempotent", true);
            return new Result(200, again);
        }
        JsonObject order = StandIn.byId(c.tenant, "orders", orderId);
        if (order == null) return refuse(404, "items_changed", "Заказ #" + orderId + " не найден");
        if (!inQueue(order)) return refuse(409, "wrong_status", "Заказ уже не в сборке");
        String barcode = Call.need(body, "barcode").trim();
        int qty = body.has("qty") ? body.get("qty").getAsInt() : 1;
        if (qty < 1) return refuse(422, "bad_qty", "Количество должно быть больше нуля");
        String method = body.has("method") ? body.get("method").getAsString() : "scan";
        String session = body.has("sessionInstanceId") ? body.get("sessionInstanceId").getAsString() : "";
        boolean confirmRepeat = body.has("confirmRepeat") && body.get("confirmRepeat").getAsBoolean();
        JsonObject line;
        if (body.has("lineId") && !body.get("lineId").getAsString().isBlank()) {
            line = line(order, body.get("lineId").getAsString());
            if (line == null) return refuse(409, "items_changed", "Строки больше нет в заказе");
            if (body.has("expectedStockId") && !body.get("expectedStockId").isJsonNull()
                && body.get("expectedStockId").getAsInt() != stockId(c.tenant, order, line)) {
                return refuse(409, "items_changed", "Источник строки изменился — обновите задание");
            }
            String card = body.has("summaryCardKey") ? body.get("summaryCardKey").getAsString() : "";
            if (!card.isBlank() && !card.equals(cardKey(c.tenant, order, line))) {
                return refuse(409, "items_changed", "Карточка строки изменилась — обновите задание");
            }
            if (!hasBarcode(product(c.tenant, line), barcode)) {
                return refuse(422, "wrong_product", "Штрихкод «" + barcode + "» не от этого товара");
            }
        } else {
            line = null;
            boolean known = false;
            for (JsonObject l : lines(order)) {
                if (!hasBarcode(product(c.tenant, l), barcode)) continue;
                known = true;
                if (open(c.tenant, l) > 0) {
                    line = l;
                    break;
                }
            }
            if (!known) return refuse(422, "wrong_product", "Товара с кодом «" + barcode + "» нет в заказе");
            if (line == null) return refuse(409, "already_picked", "По этому товару всё собрано");
        }
        if (item(c.tenant, source(c.tenant, order, line)) != null
            && bool(item(c.tenant, source(c.tenant, order, line)), "frozen")) {
            return refuse(409, "source_box_frozen", "Короб-источник заморожен — из него не берите");
        }
        int open = open(c.tenant, line);
        if (open <= 0) return refuse(409, "already_picked", "По этой позиции всё собрано");
        if (qty > open) return refuse(422, "qty_exceeds_remaining", "Больше, чем осталось взять (" + open + " шт)");
        long now = Instant.now().getEpochSecond();
        JsonObject last = line.has("lastScan") ? line.getAsJsonObject("lastScan") : null;
        if ("scan".equals(method) && !confirmRepeat && last != null && !session.equals(str(last, "session"))
            && intOf(last, "actorId") != c.staff.get("id").getAsInt() && now - last.get("at").getAsLong() < REPEAT_SECONDS) {
            Result r = refuse(409, "recent_repeat_needs_confirmation",
                "Эту позицию " + (now - last.get("at").getAsLong()) + " с назад отметили в другом сеансе — точно у вас ещё одна штука?");
            r.body().addProperty("secondsAgo", now - last.get("at").getAsLong());
            r.body().add("lineId", line.get("lineId"));
            return r;
        }
        // Applied: the line, the source and the order change.
        int stock = stockId(c.tenant, order, line);
        line.addProperty("picked", intOf(line, "picked") + qty);
        JsonObject item = item(c.tenant, source(c.tenant, order, line));
        if (item != null) item.addProperty("qty", Math.max(0, item.get("qty").getAsInt() - qty));
        JsonObject scan = new JsonObject();
        scan.addProperty("session", session);
        scan.add("actorId", c.staff.get("id"));
        scan.addProperty("at", now);
        line.add("lastScan", scan);
        settle(order);

        JsonObject request = new JsonObject();
        request.addProperty("operationId", operationId);
        request.addProperty("orderId", orderId);
        request.add("lineId", line.get("lineId"));
        request.addProperty("expectedStockId", body.has("expectedStockId") && !body.get("expectedStockId").isJsonNull()
            ? body.get("expectedStockId").getAsString() : String.valueOf(stock));
        request.addProperty("summaryCardKey", body.has("summaryCardKey") ? body.get("summaryCardKey").getAsString() : "");
        request.addProperty("qty", qty);
        request.addProperty("method", method);
        request.addProperty("barcode", barcode);
        request.addProperty("barcodeSha256", sha256(barcode));
        request.addProperty("actorId", c.staff.get("id").getAsInt());
        request.addProperty("receiptVersion", body.has("receiptVersion") ? body.get("receiptVersion").getAsInt() : 0);

        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("code", "");
        out.addProperty("productName", str(product(c.tenant, line), "name"));
        out.add("lineId", line.get("lineId"));
        out.addProperty("linePickedQty", intOf(line, "picked"));
        out.addProperty("lineQuantity", required(line));
        out.addProperty("lineComplete", intOf(line, "picked") >= required(line));
        orderTotals(c.tenant, order, out);
        out.addProperty("operationId", operationId);
        out.addProperty("orderId", orderId);
        out.add("items", items(c.tenant, order));
        if (order.has("sheetId")) {
            out.add("sheetId", order.get("sheetId"));
            out.addProperty("sheetCompleted", sheetDone(c.tenant, order.get("sheetId").getAsInt()));
        }
        if (request.get("receiptVersion").getAsInt() == 1) {
            JsonObject identity = new JsonObject();
            identity.addProperty("receiptVersion", "1");
            identity.addProperty("actorId", c.staff.get("id").getAsString());
            identity.addProperty("clientId", order.get("clientId").getAsString());
            identity.addProperty("productId", line.get("productId").getAsString());
            identity.addProperty("orderId", String.valueOf(orderId));
            identity.addProperty("lineId", line.get("lineId").getAsString());
            identity.addProperty("expectedStockId", request.get("expectedStockId").getAsString());
            identity.addProperty("summaryCardKey", request.get("summaryCardKey").getAsString());
            identity.addProperty("qty", String.valueOf(qty));
            identity.addProperty("method", method);
            identity.addProperty("sessionInstanceId", session);
            identity.addProperty("operationId", operationId);
            identity.addProperty("confirmRepeat", String.valueOf(confirmRepeat));
            identity.addProperty("barcodeSha256", sha256(barcode));
            out.addProperty("receiptVersion", 1);
            out.addProperty("acceptedQty", qty);
            out.addProperty("requestFingerprint", sha256(StandIn.GSON.toJson(identity)));
            out.add("requestIdentity", identity);
        }
        scans.put(opKey, new JsonObject[] {request, out});
        return new Result(200, out.deepCopy());
    }

    private Reply batch(Call c) {
        boolean lost = outage(c);
        JsonElement list = c.json().get("commands");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty() || list.getAsJsonArray().size() > 32) {
            throw new Fail(422, "commands: от 1 до 32 команд");
        }
        JsonArray results = new JsonArray();
        // Command by command; the first one not applied ends the batch.
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject command = e.getAsJsonObject();
            if (!command.has("receiptVersion") || command.get("receiptVersion").getAsInt() != 1
                || !"manual_qty".equals(Call.str(command, "method"))) {
                throw new Fail(422, "В пачке только количественные команды с квитанцией");
            }
            int orderId = command.get("orderId").getAsInt();
            Result r = scan(c, orderId, command);
            JsonObject item = new JsonObject();
            item.addProperty("operationId", Call.need(command, "operationId"));
            item.addProperty("orderId", orderId);
            item.addProperty("status", r.status());
            item.add("body", r.body());
            results.add(item);
            if (r.status() / 100 != 2) break;
        }
        if (lost) throw new Fail(504, "Ответ сервера сборки потерян");
        JsonObject out = new JsonObject();
        out.add("results", results);
        return Reply.ok(out);
    }

    private Reply receipt(Call c) {
        String operationId = c.query.getOrDefault("operationId", "");
        JsonObject[] done = scans.get(key(c, operationId));
        JsonObject out = new JsonObject();
        if (done == null) {
            // Every applied operation is recorded, so one not recorded was not applied.
            out.addProperty("state", "proven_not_applied");
            return Reply.ok(out);
        }
        JsonObject request = done[0];
        if (request.get("orderId").getAsInt() != Integer.parseInt(c.group(1))) throw new Fail(404, "Операция относится к другому заказу");
        out.addProperty("state", "proven_applied");
        if (request.get("receiptVersion").getAsInt() == 1) {
            out.addProperty("kind", "durable");
            out.add("receipt", done[1].deepCopy());
        } else {
            out.addProperty("kind", "legacy_event");
            JsonObject evidence = new JsonObject();
            for (String k : List.of("operationId", "lineId", "expectedStockId", "summaryCardKey", "qty", "method",
                "barcodeSha256", "actorId", "orderId")) {
                evidence.addProperty(k, request.get(k).getAsString());
            }
            out.add("legacyEvidence", evidence);
        }
        return Reply.ok(out);
    }

    private Reply lineState(Call c) {
        JsonObject order = order(c, Integer.parseInt(c.group(1)));
        JsonObject line = line(order, c.query.getOrDefault("lineId", ""));
        if (line == null) throw new Fail(404, "Строка не найдена");
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("lineId", line.get("lineId"));
        out.addProperty("pickedQty", intOf(line, "picked"));
        out.addProperty("quantity", required(line) - intOf(line, "notFoundQty"));
        out.addProperty("pickStatus", pickStatus(line));
        return Reply.ok(out);
    }

    private Reply pause(Call c) {
        JsonObject order = order(c, Integer.parseInt(c.group(1)));
        if (!inQueue(order)) {
            Result r = refuse(409, "wrong_status", "Заказ уже не в сборке");
            return Reply.json(r.status(), r.body());
        }
        order.addProperty("status", "paused");
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        return Reply.ok(out);
    }

    // ---- what is missing ----

    private Reply notFound(Call c) {
        JsonObject body = c.json();
        String reason = Call.need(body, "reason");
        if (!List.of("physical_missing", "less_than_system", "damaged", "misplaced").contains(reason)) {
            throw new Fail(422, "reason: неизвестная причина");
        }
        int missing = body.has("missingQty") ? body.get("missingQty").getAsInt() : 0;
        if (missing < 1) throw new Fail(422, "missingQty: больше нуля");
        boolean freezes = reason.equals("physical_missing") || reason.equals("less_than_system");
        int left = missing;
        Set<Integer> marked = new LinkedHashSet<>();
        for (JsonElement e : body.getAsJsonArray("lines")) {
            JsonObject target = e.getAsJsonObject();
            JsonObject order = order(c, target.get("orderId").getAsInt());
            JsonObject line = line(order, target.get("lineId").getAsString());
            if (line == null) throw new Fail(404, "Строка не найдена");
            int take = Math.min(left, open(c.tenant, line));
            if (take <= 0) continue;
            String field = reason.equals("less_than_system") ? "partialShort" : "notFoundQty";
            line.addProperty(field, intOf(line, field) + take);
            if (freezes) freeze(c.tenant, source(c.tenant, order, line));
            left -= take;
            marked.add(order.get("id").getAsInt());
            settle(order);
        }
        int placed = missing - left;
        if (placed == 0) {
            Result r = refuse(409, "already_picked", "Отмечать нечего: по строке всё собрано");
            return Reply.json(r.status(), r.body());
        }
        // The operator is the tenant's active manager, if it has one; a sheet is completed when
        // none of its orders has units left to pick or a shortage awaiting a dobor.
        boolean operator = false;
        for (JsonObject staff : StandIn.list(c.tenant, "staff")) {
            operator |= "manager".equals(str(staff, "role")) && (!staff.has("active") || staff.get("active").getAsBoolean());
        }
        JsonArray sheets = new JsonArray();
        for (int id : marked) {
            JsonObject order = order(c, id);
            if (order.has("sheetId") && sheetDone(c.tenant, order.get("sheetId").getAsInt()) && !sheets.contains(order.get("sheetId"))) {
                sheets.add(order.get("sheetId"));
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("requestedQty", missing);
        out.addProperty("placedQty", placed);
        out.addProperty("markedOrders", marked.size());
        out.addProperty("operatorNotified", operator);
        out.add("sheetsCompleted", sheets);
        out.addProperty("sourceFrozen", freezes);
        return Reply.ok(out);
    }

    private Reply partialShortage(Call c) {
        JsonObject body = c.json();
        String operationId = Call.need(body, "operationId");
        if (!operationId.matches(UUID_RE)) throw new Fail(422, "operationId: ожидается UUID");
        if (!"less_than_system".equals(Call.str(body, "reason")) || !body.has("partialHold") || !body.get("partialHold").getAsBoolean()) {
            throw new Fail(422, "Ожидается явная частичная недостача");
        }
        JsonObject card = body.has("cardContext") && body.get("cardContext").isJsonObject() ? body.getAsJsonObject("cardContext") : null;
        String cardFingerprint = card == null ? null : cardFingerprint(card);
        int missing = body.get("missingQty").getAsInt();
        List<String> tokens = new ArrayList<>(List.of("partial-shortage-v1", operationId, String.valueOf(missing),
            "less_than_system", body.has("comment") ? body.get("comment").getAsString() : ""));
        for (JsonElement e : body.getAsJsonArray("lines")) {
            tokens.add(e.getAsJsonObject().get("orderId").getAsString());
            tokens.add(e.getAsJsonObject().get("lineId").getAsString());
        }
        if (card != null) {
            tokens.add("card-context-v1");
            tokens.add(cardFingerprint);
        }
        String fingerprint = hashTokens(tokens);
        if (!fingerprint.equals(Call.str(body, "requestFingerprint"))) {
            Result r = refuse(422, "operation_payload_mismatch", "Отпечаток запроса не совпал с его составом");
            return Reply.json(r.status(), r.body());
        }
        JsonObject[] done = shortages.get(key(c, operationId));
        if (done != null) {
            if (!fingerprint.equals(str(done[0], "requestFingerprint"))) {
                Result r = refuse(409, "operation_payload_mismatch", "Номер операции уже использован для другой недостачи");
                return Reply.json(r.status(), r.body());
            }
            return Reply.ok(done[0]);
        }
        if (card != null && card.get("actorId").getAsInt() != c.staff.get("id").getAsInt()) {
            throw new Fail(403, "Карточка собрана другим сотрудником");
        }
        // Placed line by line, as much as each line still has to pick.
        int left = missing;
        JsonArray placements = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("lines")) {
            JsonObject target = e.getAsJsonObject();
            JsonObject order = order(c, target.get("orderId").getAsInt());
            JsonObject line = line(order, target.get("lineId").getAsString());
            if (line == null) continue;
            int take = Math.min(left, open(c.tenant, line));
            if (take <= 0) continue;
            line.addProperty("partialShort", intOf(line, "partialShort") + take);
            freeze(c.tenant, source(c.tenant, order, line));
            left -= take;
            JsonObject p = new JsonObject();
            p.add("orderId", order.get("id"));
            p.add("lineId", line.get("lineId"));
            p.addProperty("qty", take);
            placements.add(p);
            settle(order);
        }
        int placed = missing - left;
        String state = placed == missing ? "applied" : placed > 0 ? "partial" : "refused";
        JsonObject out = new JsonObject();
        out.addProperty("operationId", operationId);
        out.addProperty("requestFingerprint", fingerprint);
        if (card != null) {
            out.addProperty("cardContextVersion", 1);
            out.addProperty("cardContextFingerprint", cardFingerprint);
            out.add("reportedReason", card.get("reason"));
            out.addProperty("partialShortageCardDoborVersion", 1);
        }
        out.addProperty("requestedQty", missing);
        out.addProperty("placedQty", placed);
        out.addProperty("remainingQty", missing - placed);
        out.addProperty("state", state);
        out.addProperty("terminal", true);
        out.addProperty("pending", false);
        out.addProperty("noEffect", placed == 0);
        out.addProperty("text", placed == 0 ? "Отмечать нечего: всё уже собрано" : "Недостача записана: " + placed + " шт");
        JsonObject holder = new JsonObject();
        holder.add("placements", placements);
        shortages.put(key(c, operationId), new JsonObject[] {out, holder, card == null ? new JsonObject() : card});
        return Reply.json(placed == 0 ? 409 : 200, out);
    }

    private Reply cardDobor(Call c) {
        String parentId = c.group(1);
        JsonObject[] parent = shortages.get(key(c, parentId));
        if (parent == null) throw new Fail(404, "Недостача не найдена");
        JsonObject body = c.json();
        String operationId = Call.need(body, "operationId");
        Result done = cardDobors.get(key(c, operationId));
        if (done != null) return Reply.json(done.status(), done.body());
        JsonObject answer = parent[0];
        JsonObject card = parent[2];
        if (!card.has("members") || !Set.of("applied", "partial").contains(str(answer, "state"))) {
            throw new Fail(409, "Добор возможен только после недостачи по карточке");
        }
        if (!str(answer, "requestFingerprint").equals(Call.str(body, "parentRequestFingerprint"))
            || !str(answer, "cardContextFingerprint").equals(Call.str(body, "parentCardContextFingerprint"))) {
            Result r = refuse(409, "operation_payload_mismatch", "Добор относится к другой недостаче");
            return Reply.json(r.status(), r.body());
        }
        JsonObject member = card.getAsJsonArray("members").get(0).getAsJsonObject();
        int source = member.get("stockId").getAsInt();
        int chosen = body.get("chosenStockId").getAsInt();
        int requested = answer.get("placedQty").getAsInt();
        JsonObject item = item(c.tenant, chosen);
        if (chosen == source || item == null || chosen % 1000 != member.get("productId").getAsInt()) {
            throw new Fail(422, "chosenStockId: выберите другой короб с этим товаром");
        }
        JsonObject out = new JsonObject();
        out.addProperty("cardDoborVersion", 1);
        out.addProperty("operationId", operationId);
        out.addProperty("parentOperationId", parentId);
        out.add("parentRequestFingerprint", answer.get("requestFingerprint"));
        out.add("parentCardContextFingerprint", answer.get("cardContextFingerprint"));
        out.addProperty("requestFingerprint", hashTokens(List.of("card-dobor-v1", parentId, operationId,
            str(answer, "requestFingerprint"), str(answer, "cardContextFingerprint"), String.valueOf(chosen))));
        out.add("actorId", card.get("actorId"));
        out.add("clientId", card.get("clientId"));
        out.add("cardKey", card.get("cardKey"));
        out.addProperty("productId", member.get("productId").getAsString());
        out.addProperty("sourceStockId", source);
        out.addProperty("chosenStockId", chosen);
        out.addProperty("requestedQty", requested);
        JsonArray children = new JsonArray();
        int status;
        if (bool(item, "frozen") || free(c.tenant, chosen) < requested) {
            // Nothing is taken when the chosen box cannot cover the whole shortage.
            out.addProperty("appliedQty", 0);
            out.addProperty("remainingQty", requested);
            out.addProperty("state", "refused");
            out.addProperty("noEffect", true);
            out.addProperty("text", "В выбранном коробе не хватает свободного товара · выберите другой");
            status = 409;
        } else {
            for (JsonElement e : parent[1].getAsJsonArray("placements")) {
                JsonObject p = e.getAsJsonObject();
                JsonObject order = order(c, p.get("orderId").getAsInt());
                JsonObject line = line(order, p.get("lineId").getAsString());
                int qty = p.get("qty").getAsInt();
                line.addProperty("partialShort", Math.max(0, intOf(line, "partialShort") - qty));
                line.addProperty("picked", intOf(line, "picked") + qty);
                // The rest of the line is taken from the chosen box too, not from the frozen one.
                line.addProperty("doborStockId", chosen);
                item.addProperty("qty", item.get("qty").getAsInt() - qty);
                settle(order);
                JsonObject child = new JsonObject();
                child.addProperty("operationId", UUID.randomUUID().toString());
                child.add("orderId", p.get("orderId"));
                child.add("lineId", p.get("lineId"));
                child.addProperty("fromStockId", source);
                child.addProperty("stockId", chosen);
                child.addProperty("quantity", qty);
                child.addProperty("appliedQty", qty);
                child.addProperty("state", "applied");
                child.addProperty("terminal", true);
                children.add(child);
            }
            out.addProperty("appliedQty", requested);
            out.addProperty("remainingQty", 0);
            out.addProperty("state", "applied");
            out.addProperty("text", "Добрано " + requested + " шт из другого короба");
            status = 200;
        }
        out.add("children", children);
        out.addProperty("terminal", true);
        out.addProperty("pending", false);
        cardDobors.put(key(c, operationId), new Result(status, out));
        return Reply.json(status, out);
    }

    private Reply lineDobor(Call c) {
        JsonObject order = order(c, Integer.parseInt(c.group(1)));
        JsonObject line = line(order, c.group(2));
        if (line == null) throw new Fail(404, "Строка не найдена");
        JsonObject body = c.json();
        String marker = Call.str(body, "operationId") != null ? Call.str(body, "operationId") : UUID.randomUUID().toString();
        JsonObject done = lineDobors.get(key(c, marker));
        if (done != null) {
            JsonObject again = done.getAsJsonObject("answer").deepCopy();
            again.addProperty("idempotent", true);
            return Reply.ok(again);
        }
        int shortage = intOf(line, "partialShort");
        if (shortage <= 0) {
            Result r = refuse(409, "nothing_to_dobor", "По строке нет недостачи — добирать нечего");
            r.body().addProperty("text", "По строке нет недостачи — добирать нечего");
            return Reply.json(r.status(), r.body());
        }
        int want = body.has("quantity") ? Math.min(body.get("quantity").getAsInt(), shortage) : shortage;
        int productId = line.get("productId").getAsInt();
        int source = stockId(c.tenant, order, line);
        List<Integer> candidates = new ArrayList<>();
        if (body.has("stockIds")) {
            for (JsonElement e : body.getAsJsonArray("stockIds")) candidates.add(e.getAsInt());
        } else {
            for (JsonObject box : StandIn.list(c.tenant, "boxes")) {
                int id = box.get("id").getAsInt() * 1000 + productId;
                if (id != source && item(c.tenant, id) != null) candidates.add(id);
            }
        }
        JsonArray allocations = new JsonArray();
        int taken = 0;
        for (int id : candidates) {
            JsonObject item = item(c.tenant, id);
            if (item == null || id == source || id % 1000 != productId || bool(item, "frozen")) continue;
            int take = Math.min(want - taken, free(c.tenant, id));
            if (take <= 0) continue;
            item.addProperty("qty", item.get("qty").getAsInt() - take);
            taken += take;
            JsonObject a = new JsonObject();
            a.addProperty("stockId", id);
            a.addProperty("quantity", take);
            a.addProperty("container", str(StandIn.byId(c.tenant, "boxes", id / 1000), "barcode"));
            allocations.add(a);
            if (taken == want) break;
        }
        if (taken == 0) {
            Result r = refuse(409, "no_stock", "Свободного товара в других коробах нет");
            r.body().addProperty("text", "Свободного товара в других коробах нет");
            return Reply.json(r.status(), r.body());
        }
        // The shortage is written off by what was taken, and the taken units count as picked; the
        // rest of the line is taken from the last box of the dobor, not from the frozen one.
        line.addProperty("partialShort", shortage - taken);
        line.addProperty("picked", intOf(line, "picked") + taken);
        line.addProperty("doborStockId", allocations.get(allocations.size() - 1).getAsJsonObject().get("stockId").getAsInt());
        settle(order);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("allocations", allocations);
        out.add("applied", allocations.deepCopy());
        out.addProperty("quantity", taken);
        out.addProperty("missing", want - taken);
        out.addProperty("marker", marker);
        out.addProperty("code", "");
        out.addProperty("text", "Добор оформлен: " + taken + " шт");
        JsonObject status = new JsonObject();
        status.addProperty("state", "committed");
        status.addProperty("outcome", "applied");
        status.add("orderId", order.get("id"));
        status.add("lineId", line.get("lineId"));
        status.add("allocations", allocations.deepCopy());
        status.add("answer", out.deepCopy());
        lineDobors.put(key(c, marker), status);
        return Reply.ok(out);
    }

    private Reply wholeBoxPreview(Call c) {
        JsonObject order = order(c, c.intQuery("orderId", 0, 1, Integer.MAX_VALUE));
        JsonObject line = line(order, c.query.getOrDefault("lineId", ""));
        if (line == null) throw new Fail(404, "Строка не найдена");
        int stock = stockId(c.tenant, order, line);
        JsonObject box = StandIn.byId(c.tenant, "boxes", source(c.tenant, order, line) / 1000);
        int planned = 0;
        for (JsonElement e : box.getAsJsonArray("items")) if (!bool(e.getAsJsonObject(), "frozen")) planned++;
        JsonObject cell = cell(c.tenant, str(box, "location"));
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("canFreezeWholeBox", planned > 0 && cell != null && open(c.tenant, line) > 0);
        out.add("scope", scope(c));
        JsonObject b = new JsonObject();
        b.addProperty("storagePlaceId", cell == null ? 0 : cell.get("id").getAsInt());
        b.add("barcode", box.get("barcode"));
        b.addProperty("type", "box");
        b.addProperty("volume", "box");
        b.add("address", box.get("location"));
        b.addProperty("isCellDirect", false);
        out.add("box", b);
        out.addProperty("plannedStocks", planned);
        out.addProperty("sourceStockId", stock);
        out.addProperty("code", "");
        return Reply.ok(out);
    }

    private Reply wholeBox(Call c) {
        JsonObject body = c.json();
        String operationId = Call.need(body, "operationId");
        String barcode = Call.need(body, "expectedBoxBarcode");
        int placeId = body.get("expectedStoragePlaceId").getAsInt();
        String lineId = Call.need(body, "lineId");
        int orderId = body.get("orderId").getAsInt();
        StringBuilder raw = new StringBuilder();
        for (String t : List.of("whole-box-missing-v2", operationId, String.valueOf(orderId), lineId,
            body.has("comment") ? body.get("comment").getAsString() : "", barcode, String.valueOf(placeId))) {
            raw.append(t.getBytes(StandardCharsets.UTF_8).length).append(':').append(t);
        }
        String fingerprint = sha256(raw.toString());
        if (!fingerprint.equals(Call.str(body, "requestFingerprint")) || !body.has("wholeBoxMissing")
            || !"physical_missing".equals(Call.str(body, "reason"))) {
            Result r = refuse(422, "operation_payload_mismatch", "Отпечаток запроса не совпал с его составом");
            return Reply.json(r.status(), r.body());
        }
        JsonObject done = wholeBoxes.get(key(c, operationId));
        if (done != null) return Reply.ok(done);
        JsonObject order = order(c, orderId);
        JsonObject line = line(order, lineId);
        if (line == null) throw new Fail(404, "Строка не найдена");
        JsonObject box = StandIn.byId(c.tenant, "boxes", source(c.tenant, order, line) / 1000);
        JsonObject cell = cell(c.tenant, str(box, "location"));
        if (!barcode.equals(str(box, "barcode")) || cell == null || cell.get("id").getAsInt() != placeId) {
            Result r = refuse(409, "box_changed", "Короб строки сменился — обновите заказ");
            return Reply.json(r.status(), r.body());
        }
        int planned = 0;
        for (JsonElement e : box.getAsJsonArray("items")) {
            if (bool(e.getAsJsonObject(), "frozen")) continue;
            e.getAsJsonObject().addProperty("frozen", true);
            planned++;
        }
        line.addProperty("notFoundQty", intOf(line, "notFoundQty") + open(c.tenant, line));
        settle(order);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("operationId", operationId);
        out.addProperty("requestFingerprint", fingerprint);
        out.add("scope", scope(c));
        out.addProperty("plannedStocks", planned);
        out.addProperty("confirmedStocks", planned);
        out.addProperty("state", "applied");
        out.addProperty("terminal", true);
        out.addProperty("selectedLineState", "confirmed");
        out.addProperty("boxFrozenComplete", planned > 0);
        out.addProperty("boxPartiallyFrozen", false);
        out.addProperty("resolutionStatus", "resolved");
        JsonObject b = new JsonObject();
        b.add("barcode", box.get("barcode"));
        out.add("box", b);
        wholeBoxes.put(key(c, operationId), out);
        return Reply.ok(out);
    }

    private Reply sourceSwitch(Call c) {
        JsonObject order = order(c, Integer.parseInt(c.group(1)));
        JsonObject body = c.json();
        JsonObject line = line(order, Call.need(body, "lineId"));
        if (line == null) throw new Fail(404, "Строка не найдена");
        int to = body.get("newStockId").getAsInt();
        Integer expected = body.has("expectedFromStockId") ? body.get("expectedFromStockId").getAsInt() : null;
        int from = stockId(c.tenant, order, line);
        boolean again = from == to && line.has("switchedFrom") && (expected == null || expected == line.get("switchedFrom").getAsInt());
        if (!again) {
            Result refused = null;
            JsonObject item = item(c.tenant, to);
            if (expected != null && expected != from) refused = refuse(409, "source_changed", "Источник строки уже другой — обновите заказ");
            else if (intOf(line, "partialShort") > 0) refused = refuse(409, "use_dobor", "По строке недостача — оформите добор");
            else if (intOf(line, "picked") > 0) refused = refuse(409, "dobor_required", "Часть уже собрана — оформите добор");
            else if (!bool(item(c.tenant, from), "frozen")) refused = refuse(409, "source_not_frozen", "Сначала оформите «Не нашёл»: короб должен быть заморожен");
            else if (item == null || to % 1000 != line.get("productId").getAsInt() || bool(item, "frozen") || free(c.tenant, to) < required(line)) {
                refused = refuse(409, "no_stock", "В выбранном коробе нет столько свободного товара");
            }
            if (refused != null) return Reply.json(refused.status(), refused.body());
            line.addProperty("stockId", to);
            line.addProperty("switchedFrom", from);
            line.addProperty("notFoundQty", 0);
            settle(order);
        }
        JsonObject box = StandIn.byId(c.tenant, "boxes", to / 1000);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("fromStockId", line.get("switchedFrom").getAsInt());
        out.addProperty("toStockId", to);
        out.addProperty("qty", required(line));
        out.addProperty("idempotent", again);
        JsonObject binding = new JsonObject();
        binding.addProperty("committed", true);
        binding.addProperty("summaryCardKey", cardKey(c.tenant, order, line));
        JsonObject identity = new JsonObject();
        identity.add("orderId", order.get("id"));
        identity.add("lineId", line.get("lineId"));
        identity.addProperty("stockId", to);
        identity.add("clientId", order.get("clientId"));
        identity.addProperty("productId", line.get("productId").getAsString());
        identity.add("warehouse", order.get("warehouseCode"));
        identity.add("location", box.get("location"));
        identity.add("box", box.get("barcode"));
        binding.add("identity", identity);
        out.add("cardBinding", binding);
        return Reply.ok(out);
    }

    // ---- state helpers ----

    /**
     * The tenant's "pickScanOutage": "down" takes no scans (503); "answerLost" applies them but the
     * answer never comes back (504). Returns whether the answer is to be lost.
     */
    private static boolean outage(Call c) {
        String outage = c.tenant.has("pickScanOutage") ? c.tenant.get("pickScanOutage").getAsString() : "";
        if (outage.equals("down")) throw new Fail(503, "Сервис сборки временно недоступен");
        return outage.equals("answerLost");
    }

    private static String key(Call c, String operationId) {
        return c.slug() + "|" + operationId;
    }

    private static JsonObject scope(Call c) {
        JsonObject scope = new JsonObject();
        scope.add("actorId", c.staff.get("id"));
        return scope;
    }

    private static boolean inQueue(JsonObject order) {
        return QUEUE.contains(str(order, "status"));
    }

    private static List<JsonObject> queueOrders(JsonObject tenant, Integer clientId, Integer sheetId, String warehouse) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject order : StandIn.list(tenant, "orders")) {
            if (!inQueue(order)) continue;
            if (clientId != null && order.get("clientId").getAsInt() != clientId) continue;
            if (sheetId != null && (!order.has("sheetId") || order.get("sheetId").getAsInt() != sheetId)) continue;
            if (!warehouse.isBlank() && !warehouse.equals(str(order, "warehouseCode"))) continue;
            out.add(order);
        }
        return out;
    }

    private static JsonObject order(Call c, int id) {
        JsonObject order = StandIn.byId(c.tenant, "orders", id);
        if (order == null) throw new Fail(404, "Заказ #" + id + " не найден");
        return order;
    }

    private static List<JsonObject> lines(JsonObject order) {
        return StandIn.list(order, "lines");
    }

    private static JsonObject line(JsonObject order, String lineId) {
        for (JsonObject line : lines(order)) if (str(line, "lineId").equals(lineId)) return line;
        return null;
    }

    private static JsonObject product(JsonObject tenant, JsonObject line) {
        return StandIn.byId(tenant, "products", line.get("productId").getAsLong());
    }

    /** The line's source; a line that names none takes the first box holding its product. */
    private static int stockId(JsonObject tenant, JsonObject order, JsonObject line) {
        if (line.has("stockId")) return line.get("stockId").getAsInt();
        int productId = line.get("productId").getAsInt();
        for (JsonObject box : StandIn.list(tenant, "boxes")) {
            int id = box.get("id").getAsInt() * 1000 + productId;
            if (box.get("clientId").getAsInt() == order.get("clientId").getAsInt() && item(tenant, id) != null) {
                line.addProperty("stockId", id);
                return id;
            }
        }
        return 0;
    }

    /** Whether the line has units left to pick or a shortage awaiting a dobor. */
    private static boolean awaits(JsonObject tenant, JsonObject line) {
        return open(tenant, line) > 0 || intOf(line, "partialShort") > 0;
    }

    /** The box the line's units are taken from: its dobor's box, if it had one, else its source. */
    private static int source(JsonObject tenant, JsonObject order, JsonObject line) {
        return line.has("doborStockId") ? line.get("doborStockId").getAsInt() : stockId(tenant, order, line);
    }

    private static JsonObject item(JsonObject tenant, int stockId) {
        JsonObject box = StandIn.byId(tenant, "boxes", stockId / 1000);
        if (box == null || !box.has("items")) return null;
        for (JsonObject item : StandIn.list(box, "items")) {
            if (item.get("productId").getAsInt() == stockId % 1000) return item;
        }
        return null;
    }

    private static void freeze(JsonObject tenant, int stockId) {
        JsonObject item = item(tenant, stockId);
        if (item != null) item.addProperty("frozen", true);
    }

    /** Units of the source not reserved by the box itself nor by open lines picked from it. */
    private static int free(JsonObject tenant, int stockId) {
        JsonObject item = item(tenant, stockId);
        if (item == null) return 0;
        int taken = intOf(item, "reserved");
        for (JsonObject order : queueOrders(tenant, null, null, "")) {
            for (JsonObject line : lines(order)) {
                if (line.has("stockId") && source(tenant, order, line) == stockId) taken += open(tenant, line);
            }
        }
        return Math.max(0, item.get("qty").getAsInt() - taken);
    }

    private static JsonObject cell(JsonObject tenant, String address) {
        for (JsonObject cell : StandIn.list(tenant, "cells")) if (str(cell, "address").equals(address)) return cell;
        return null;
    }

    /** Units the line still asks for: a partial shortage lowers it, a dobor raises it back. */
    private static int required(JsonObject line) {
        return line.get("qty").getAsInt() - intOf(line, "partialShort");
    }

    /** Units left to pick: not picked and not reported missing. */
    private static int open(JsonObject tenant, JsonObject line) {
        return Math.max(0, required(line) - intOf(line, "picked") - intOf(line, "notFoundQty"));
    }

    private static String pickStatus(JsonObject line) {
        if (intOf(line, "notFoundQty") > 0) return "not_found";
        return intOf(line, "picked") >= required(line) ? "picked" : intOf(line, "picked") > 0 ? "in_progress" : "new";
    }

    /**
     * An order whose every line is picked in full leaves the queue (a shortage keeps it there for its
     * dobor); one with a scan (or paused) is in progress again.
     */
    private static void settle(JsonObject order) {
        boolean all = true;
        boolean any = false;
        for (JsonObject line : lines(order)) {
            all &= intOf(line, "picked") >= line.get("qty").getAsInt();
            any |= intOf(line, "picked") > 0;
        }
        if (all) order.addProperty("status", "picked");
        else if (any || "paused".equals(str(order, "status"))) order.addProperty("status", "in_progress");
    }

    private static boolean sheetDone(JsonObject tenant, int sheetId) {
        for (JsonObject order : StandIn.list(tenant, "orders")) {
            if (order.has("sheetId") && order.get("sheetId").getAsInt() == sheetId && inQueue(order)) {
                for (JsonObject line : lines(order)) if (awaits(tenant, line)) return false;
            }
        }
        return true;
    }

    private static String cardKey(JsonObject tenant, JsonObject order, JsonObject line) {
        return "c" + order.get("clientId").getAsInt() + "-p" + line.get("productId").getAsInt() + "-s" + stockId(tenant, order, line);
    }

    private static boolean matches(JsonObject tenant, JsonObject order, JsonObject line, String search) {
        JsonObject p = product(tenant, line);
        JsonObject box = StandIn.byId(tenant, "boxes", source(tenant, order, line) / 1000);
        JsonObject cell = box == null ? null : cell(tenant, str(box, "location"));
        List<String> texts = new ArrayList<>(List.of(str(p, "name"), str(p, "article"), str(p, "sellerArticle"),
            str(order, "externalId")));
        if (box != null) texts.addAll(List.of(str(box, "barcode"), str(box, "location")));
        if (cell != null) texts.add(str(cell, "barcode"));
        for (String t : texts) if (t.toLowerCase(Locale.ROOT).contains(search)) return true;
        return hasBarcode(p, search);
    }

    private static JsonObject cardJson(JsonObject tenant, JsonObject order, JsonObject line, String key) {
        JsonObject p = product(tenant, line);
        int stock = source(tenant, order, line);
        JsonObject box = StandIn.byId(tenant, "boxes", stock / 1000);
        JsonObject item = item(tenant, stock);
        JsonObject card = new JsonObject();
        card.addProperty("productId", line.get("productId").getAsString());
        card.add("productName", p.get("name"));
        card.add("supplierArticle", p.get("sellerArticle"));
        card.add("article", p.get("article"));
        card.add("barcodes", p.get("barcodes"));
        card.addProperty("location", box == null ? "" : str(box, "location"));
        card.addProperty("box", box == null ? "" : str(box, "barcode"));
        card.addProperty("pallet", "");
        card.addProperty("locationKind", "box");
        card.addProperty("required", 0);
        card.addProperty("picked", 0);
        card.addProperty("ordersCount", 0);
        card.add("orderIds", new JsonArray());
        if (item != null) {
            card.add("stockTotal", item.get("qty"));
            card.addProperty("stockFree", free(tenant, stock));
        }
        card.addProperty("cardKey", key);
        card.add("imageUrl", p.get("imageUrl"));
        card.add("clientId", order.get("clientId"));
        card.add("size", p.get("size"));
        card.add("color", p.get("color"));
        return card;
    }

    private static JsonObject orderJson(JsonObject tenant, JsonObject order) {
        JsonObject client = StandIn.byId(tenant, "clients", order.get("clientId").getAsLong());
        JsonObject o = new JsonObject();
        o.add("id", order.get("id"));
        o.add("externalId", order.get("externalId"));
        o.addProperty("clientName", client == null ? "" : str(client, "name"));
        o.add("clientId", order.get("clientId"));
        o.add("items", items(tenant, order));
        o.add("deadlineAt", order.get("deadlineAt"));
        o.add("pickStatus", order.get("status"));
        if (order.has("sheetId")) o.add("assemblySheetId", order.get("sheetId"));
        orderTotals(tenant, order, o);
        o.add("warehouseCode", order.get("warehouseCode"));
        return o;
    }

    private static void orderTotals(JsonObject tenant, JsonObject order, JsonObject out) {
        int required = 0;
        int picked = 0;
        int left = 0;
        for (JsonObject line : lines(order)) {
            required += line.get("qty").getAsInt();
            picked += intOf(line, "picked");
            left += open(tenant, line);
        }
        out.addProperty("quantity", required);
        out.addProperty("pickedQty", picked);
        out.addProperty("remaining", left);
        out.addProperty("complete", !inQueue(order) || left == 0);
        out.addProperty("pickStatus", str(order, "status"));
    }

    private static JsonArray items(JsonObject tenant, JsonObject order) {
        JsonArray items = new JsonArray();
        for (JsonObject line : lines(order)) items.add(itemJson(tenant, order, line));
        return items;
    }

    private static JsonObject itemJson(JsonObject tenant, JsonObject order, JsonObject line) {
        JsonObject p = product(tenant, line);
        int stock = stockId(tenant, order, line);
        int from = source(tenant, order, line);
        JsonObject box = StandIn.byId(tenant, "boxes", from / 1000);
        JsonObject item = item(tenant, from);
        JsonObject cell = box == null ? null : cell(tenant, str(box, "location"));
        JsonObject i = new JsonObject();
        i.add("lineId", line.get("lineId"));
        i.add("productId", line.get("productId"));
        i.add("productName", p.get("name"));
        i.addProperty("barcode", firstBarcode(p));
        i.add("cardBarcodes", p.get("barcodes"));
        i.addProperty("qty", required(line));
        i.addProperty("pickedQty", intOf(line, "picked"));
        i.addProperty("pickStatus", pickStatus(line));
        i.addProperty("manualQtyAllowed", true);
        i.addProperty("stockId", stock);
        i.addProperty("simplePacking", false);
        i.addProperty("summaryCardKey", cardKey(tenant, order, line));
        i.addProperty("storageLocation", box == null ? "" : str(box, "location"));
        i.addProperty("storageBoxBarcode", box == null ? "" : str(box, "barcode"));
        i.addProperty("storageLocationBarcode", cell == null ? "" : str(cell, "barcode"));
        i.addProperty("storageLocationKind", "box");
        if (item != null) {
            i.add("storageFbsQuantity", item.get("qty"));
            i.addProperty("storageFbsFree", free(tenant, from));
        }
        i.addProperty("sourceFrozen", item != null && bool(item, "frozen"));
        if (intOf(line, "partialShort") > 0 || intOf(line, "notFoundQty") > 0) {
            JsonObject shortage = new JsonObject();
            boolean partial = intOf(line, "partialShort") > 0;
            shortage.addProperty("type", partial ? "partial" : "physical_missing");
            shortage.addProperty("quantity", partial ? intOf(line, "partialShort") : intOf(line, "notFoundQty"));
            i.add("shortage", shortage);
        }
        JsonArray others = new JsonArray();
        for (JsonObject other : StandIn.list(tenant, "boxes")) {
            int id = other.get("id").getAsInt() * 1000 + line.get("productId").getAsInt();
            JsonObject otherItem = item(tenant, id);
            if (id == from || otherItem == null || other.get("clientId").getAsInt() != order.get("clientId").getAsInt()) continue;
            JsonObject place = new JsonObject();
            place.addProperty("stockId", id);
            place.add("container", other.get("barcode"));
            place.add("location", other.get("location"));
            place.addProperty("free", free(tenant, id));
            place.add("total", otherItem.get("qty"));
            place.addProperty("busy", false);
            place.addProperty("frozen", bool(otherItem, "frozen"));
            others.add(place);
        }
        i.addProperty("otherPlacesTotal", others.size());
        i.add("otherPlaces", others);
        i.add("imageUrl", p.get("imageUrl"));
        i.add("article", p.get("article"));
        i.add("sellerArticle", p.get("sellerArticle"));
        i.add("size", p.get("size"));
        i.add("color", p.get("color"));
        return i;
    }

    private static String firstBarcode(JsonObject product) {
        JsonArray codes = product.getAsJsonArray("barcodes");
        return codes == null || codes.isEmpty() ? "" : codes.get(0).getAsString();
    }

    private static boolean hasBarcode(JsonObject product, String code) {
        if (product == null || !product.has("barcodes")) return false;
        for (JsonElement e : product.getAsJsonArray("barcodes")) if (e.getAsString().equals(code)) return true;
        return false;
    }

    private static Result refuse(int status, String code, String detail) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("code", code);
        out.addProperty("detail", detail);
        return new Result(status, out);
    }

    private static Integer optInt(Call c, String name) {
        String v = c.query.get(name);
        return v == null || v.isBlank() ? null : c.intQuery(name, 0, 1, Integer.MAX_VALUE);
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean eq(JsonObject a, JsonObject b, String key) {
        return str(a, key).equals(str(b, key));
    }

    /** The card context's fingerprint as the app computes it: version tag, scope, then each member. */
    private static String cardFingerprint(JsonObject card) {
        List<String> tokens = new ArrayList<>(List.of("partial-shortage-card-v1", card.get("actorId").getAsString(),
            card.get("cardKey").getAsString(), card.get("clientId").getAsString(),
            card.has("sheetId") && !card.get("sheetId").isJsonNull() ? card.get("sheetId").getAsString() : "",
            str(card, "warehouseCode"), str(card, "reason")));
        for (JsonElement e : card.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            for (String k : List.of("orderId", "lineId", "stockId", "productId", "remaining")) tokens.add(m.get(k).getAsString());
        }
        return hashTokens(tokens);
    }

    /** SHA-256 over "byte length:bytes" of each token, as lowercase hex. */
    private static String hashTokens(List<String> tokens) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String t : tokens) {
                byte[] bytes = t.getBytes(StandardCharsets.UTF_8);
                digest.update((bytes.length + ":").getBytes(StandardCharsets.UTF_8));
                digest.update(bytes);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.trim().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
