// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Warehouse health (/api/v1/fbs/health…): the tenant's problems ("healthProblems": a shortage hold or
// found surplus on a stock, a misplaced box) and their tasks ("healthTasks"), by client: problem
// clients, registry, barcode lookup, problem and task detail, stock locations, restore options;
// resolve (claim_task, complete_task, restore_in_place, assign, leave_frozen), the found-stock
// transfer (preview, create), user/get-all and the frozen-stock shortfall writeoff. A stock
// (stockId = box id * 1000 + product id) is an item of one of the tenant's boxes.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Health {
    private static final String BASE = "/api/v1/fbs/health";
    private static final String PROBLEM = BASE + "/problems/([^/]+)";
    private static final Set<String> MANAGERS = Set.of("manager", "admin");
    /** Task states of work still to do; "done" closes a task. */
    private static final Set<String> OPEN_TASK = Set.of("assigned", "in_progress");
    /** Problem states whose hold still freezes the stock. */
    private static final Set<String> HOLDING = Set.of("open", "left_frozen");
    private static final int LOOKUP_LIMIT = 20;

    /** Answers of applied operations by tenant|operation key: a repeat gets the same answer. */
    private final Map<String, Reply> answers = new HashMap<>();

    Health(StandIn s) {
        s.tenant("GET", BASE + "/problem-clients", true, this::clients);
        s.tenant("GET", BASE + "/problems", true, this::registry);
        s.tenant("GET", BASE + "/barcode-lookup", true, this::lookup);
        s.tenant("GET", PROBLEM, true, this::detail);
        s.tenant("GET", PROBLEM + "/tasks/(\\d+)", true, this::task);
        s.tenant("GET", PROBLEM + "/stock-locations", true, this::locations);
        s.tenant("GET", PROBLEM + "/restore-options", true, this::restoreOptions);
        s.tenant("POST", PROBLEM + "/resolve", true, this::resolve);
        s.tenant("POST", PROBLEM + "/found-transfer/preview", true, c -> transfer(c, false));
        s.tenant("POST", PROBLEM + "/found-transfer", true, c -> transfer(c, true));
        s.tenant("GET", "/api/v1/user/get-all", true, c -> {
            JsonArray users = new JsonArray();
            for (JsonObject staff : StandIn.list(c.tenant, "staff")) {
                if (!active(staff)) continue;
                JsonObject o = new JsonObject();
                o.add("id", staff.get("id"));
                o.add("name", staff.get("name"));
                o.add("role", staff.get("role"));
                users.add(o);
            }
            JsonObject out = new JsonObject();
            out.add("users", users);
            return Reply.ok(out);
        });
        s.tenant("POST", "/api/v1/fbs/pick/frozen-stocks/(\\d+)/writeoff-shortfall", true, this::writeoff);
    }

    // ---- reads ----

    private Reply clients(Call c) {
        int after = c.intQuery("afterId", 0, 0, Integer.MAX_VALUE);
        int limit = c.intQuery("limit", 100, 1, 100);
        TreeMap<Integer, JsonObject> withProblems = new TreeMap<>();
        for (JsonObject p : StandIn.list(c.tenant, "healthProblems")) {
            int id = p.get("clientId").getAsInt();
            JsonObject client = StandIn.byId(c.tenant, "clients", id);
            if (open(p) && id > after && client != null) withProblems.put(id, client);
        }
        List<JsonObject> rows = new ArrayList<>(withProblems.values());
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
    }

    private Reply registry(Call c) {
        int clientId = clientOf(c);
        JsonArray problems = new JsonArray();
        for (JsonObject p : StandIn.list(c.tenant, "healthProblems")) {
            if (open(p) && p.get("clientId").getAsInt() == clientId) problems.add(problemRow(c.tenant, p));
        }
        // A worker's registry lists the open tasks assigned to him.
        JsonArray tasks = new JsonArray();
        for (JsonObject t : StandIn.list(c.tenant, "healthTasks")) {
            if (t.get("clientId").getAsInt() == clientId && OPEN_TASK.contains(Call.str(t, "state"))
                && intOf(t, "assigneeId") == me(c)) {
                tasks.add(taskRow(c, t));
            }
        }
        JsonObject out = scoped(c);
        out.addProperty("clientId", clientId);
        out.add("problems", problems);
        out.add("taskItems", tasks);
        out.addProperty("canResolve", manager(c));
        out.addProperty("registryComplete", true);
        out.addProperty("countsComplete", true);
        out.addProperty("tasksTruncated", false);
        return Reply.ok(out);
    }

    private Reply lookup(Call c) {
        int clientId = clientOf(c);
        String code = c.query.getOrDefault("code", "").trim();
        if (code.isEmpty()) throw new Fail(422, "code: обязательный параметр");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : StandIn.list(c.tenant, "healthProblems")) {
            if (!open(p) || p.get("clientId").getAsInt() != clientId) continue;
            JsonObject row = problemRow(c.tenant, p);
            boolean match = code.equals(Call.str(row, "barcode"));
            for (JsonElement b : product(c.tenant, p).getAsJsonArray("barcodes")) match |= code.equals(b.getAsString());
            if (match) found.add(row);
        }
        JsonArray matches = new JsonArray();
        for (JsonObject row : found.subList(0, Math.min(LOOKUP_LIMIT, found.size()))) matches.add(row);
        JsonObject out = scoped(c);
        out.addProperty("clientId", clientId);
        out.addProperty("code", code);
        out.addProperty("state", found.isEmpty() ? "not_found" : found.size() == 1 ? "found" : "ambiguous");
        out.add("matches", matches);
        out.addProperty("truncated", found.size() > LOOKUP_LIMIT);
        if (found.isEmpty()) out.addProperty("message", "По штрихкоду " + code + " открытых проблем нет");
        return Reply.ok(out);
    }

    private Reply detail(Call c) {
        JsonObject p = openProblem(c, clientOf(c));
        int stockId = p.get("stockId").getAsInt();
        int held = intOf(p, "heldQty");
        JsonObject row = problemRow(c.tenant, p);
        JsonObject source = new JsonObject();
        source.addProperty("stockId", stockId);
        source.add("sourceBarcode", row.get("barcode"));
        source.add("cellAddress", row.get("cellAddress"));
        row.add("sourceContext", source);
        JsonObject actions = new JsonObject();
        actions.add("restoreInPlace", enabled(held > 0));
        actions.add("assign", enabled(true));
        actions.add("leaveFrozen", enabled(held > 0));
        JsonObject writeoff = enabled(held > 0);
        writeoff.addProperty("expectedHoldFingerprint", stockFingerprint(c.tenant, stockId));
        actions.add("writeoffShortfall", writeoff);
        row.add("managerActions", actions);
        int found = foundFree(c.tenant, p);
        if (found > 0) {
            String id = p.get("id").getAsString();
            JsonObject transfer = new JsonObject();
            transfer.addProperty("foundQuantity", found);
            transfer.addProperty("previewPath", "/fbs/health/problems/" + id + "/found-transfer/preview");
            transfer.addProperty("previewMethod", "POST");
            transfer.addProperty("createPath", "/fbs/health/problems/" + id + "/found-transfer?clientId=" + p.get("clientId").getAsInt());
            transfer.addProperty("expectedHoldFingerprint", fingerprint(c.tenant, p));
            transfer.addProperty("tenantKey", c.slug());
            transfer.addProperty("actorId", me(c));
            JsonObject resolve = new JsonObject();
            resolve.add("foundTransfer", transfer);
            row.add("resolve", resolve);
        }
        JsonObject out = scoped(c);
        out.add("problem", row);
        out.addProperty("canResolve", manager(c));
        return Reply.ok(out);
    }

    private Reply task(Call c) {
        int clientId = clientOf(c);
        // A task stays readable once its problem is resolved: the read-back of a completion needs it.
        JsonObject p = problem(c.tenant, c.group(1));
        JsonObject t = StandIn.byId(c.tenant, "healthTasks", Long.parseLong(c.group(2)));
        if (p == null || t == null || p.get("clientId").getAsInt() != clientId || !c.group(1).equals(Call.str(t, "problemId"))) {
            throw new Fail(404, "Задание не найдено");
        }
        JsonObject row = taskRow(c, t);
        JsonObject out = scoped(c);
        out.add("task", row);
        out.add("canClaim", row.get("canClaim"));
        out.add("canComplete", row.get("canComplete"));
        return Reply.ok(out);
    }

    private Reply locations(Call c) {
        int clientId = clientOf(c);
        JsonObject p = openProblem(c, clientId);
        int stockId = p.get("stockId").getAsInt();
        int productId = stockId % 1000;
        JsonArray rows = new JsonArray();
        for (JsonObject box : StandIn.list(c.tenant, "boxes")) {
            if (box.get("clientId").getAsInt() != clientId) continue;
            int id = box.get("id").getAsInt() * 1000 + productId;
            JsonObject item = item(c.tenant, id);
            if (item == null) continue;
            int held = held(c.tenant, id);
            JsonObject o = new JsonObject();
            o.addProperty("stockId", id);
            o.add("boxBarcode", box.get("barcode"));
            o.add("cellAddress", box.get("location"));
            o.addProperty("quantity", intOf(item, "qty"));
            o.addProperty("reserved", intOf(item, "reserved"));
            o.addProperty("heldQuantity", held);
            o.addProperty("availableQuantity", available(c.tenant, id));
            o.addProperty("availabilityKnown", true);
            o.addProperty("isFrozen", held > 0 || bool(item, "frozen"));
            rows.add(o);
        }
        JsonObject out = scoped(c);
        out.addProperty("clientId", clientId);
        out.addProperty("productId", productId);
        out.addProperty("sourceStockId", stockId);
        out.addProperty("quantityScope", "fbs");
        out.add("rows", rows);
        out.addProperty("truncated", false);
        return Reply.ok(out);
    }

    private Reply restoreOptions(Call c) {
        JsonObject p = openProblem(c, clientOf(c));
        if (!manager(c)) throw new Fail(403, "Решение по проблеме принимает менеджер");
        JsonObject out = new JsonObject();
        int held = intOf(p, "heldQty");
        if (held <= 0) {
            out.addProperty("state", "refused");
            out.addProperty("message", "Заморозки нет — возвращать в продажу нечего");
            return Reply.ok(out);
        }
        // The orders short of this product come first when the found units are allocated.
        JsonArray targets = new JsonArray();
        int productId = p.get("stockId").getAsInt() % 1000;
        for (JsonObject order : StandIn.list(c.tenant, "orders")) {
            if (order.get("clientId").getAsInt() != p.get("clientId").getAsInt() || !order.has("lines")) continue;
            for (JsonObject line : StandIn.list(order, "lines")) {
                if (line.get("productId").getAsInt() != productId || intOf(line, "notFoundQty") <= 0) continue;
                JsonObject o = new JsonObject();
                o.add("displayOrder", order.get("externalId"));
                o.addProperty("missingQty", intOf(line, "notFoundQty"));
                targets.add(o);
            }
        }
        out.addProperty("state", "ok");
        out.addProperty("maxFoundQuantity", held);
        out.addProperty("holdFingerprint", fingerprint(c.tenant, p));
        out.add("targets", targets);
        return Reply.ok(out);
    }

    // ---- resolve ----

    private Reply resolve(Call c) {
        if (bool(c.tenant, "healthResolveDown")) throw new Fail(503, "Сервис разбора проблем временно недоступен");
        JsonObject body = c.json();
        String action = Call.need(body, "action");
        JsonObject p = problem(c.tenant, c.group(1));
        if (p == null || intOf(body, "clientId") != p.get("clientId").getAsInt()) {
            return refuse(404, "problem_not_found", "Проблема не найдена у этого клиента");
        }
        String op = Call.str(body, "operationId");
        String key = op == null ? null : c.slug() + "|" + op;
        if (key != null && answers.containsKey(key)) return answers.get(key);
        if (!action.endsWith("_task") && !manager(c)) throw new Fail(403, "Решение по проблеме принимает менеджер");
        if (!action.equals("complete_task") && !open(p)) return refuse(409, "problem_gone", "Проблема уже решена");
        Reply r = switch (action) {
            case "claim_task" -> claim(c, p, body);
            case "complete_task" -> complete(c, p, body);
            case "restore_in_place" -> restore(c, p, body);
            case "assign" -> assign(c, p, body);
            case "leave_frozen" -> leave(c, p);
            default -> refuse(422, "bad_action", "Неизвестное действие: " + action);
        };
        if (key != null && r.status() == 200) answers.put(key, r);
        return r;
    }

    private Reply claim(Call c, JsonObject p, JsonObject body) {
        JsonObject t = taskOf(c, p, body);
        if (!canClaim(c, t)) return refuse(409, "task_not_claimable", "Задание уже взято или назначено другому");
        t.addProperty("state", "in_progress");
        t.addProperty("claimedBy", me(c));
        t.addProperty("claimedAt", Instant.now().toString());
        return applied(t, "Задание " + t.get("id").getAsInt() + " взято в работу");
    }

    private Reply complete(Call c, JsonObject p, JsonObject body) {
        JsonObject t = taskOf(c, p, body);
        if (!canComplete(c, t)) return refuse(409, "task_not_in_progress", "Задание не в работе у вас");
        if (!bool(body, "physicalConfirmed") || !bool(body, "nativeScanProof")) {
            return refuse(422, "proof_required", "Нужны подтверждение выполнения и сканы");
        }
        JsonObject row = taskRow(c, t);
        String source = Call.str(body, "scannedSourceBarcode");
        String product = Call.str(body, "scannedProductBarcode");
        String target = Call.str(body, "scannedTargetBarcode");
        if (!row.getAsJsonArray("sourceScanCodes").contains(new JsonPrimitive(String.valueOf(source)))
            || !row.getAsJsonArray("targetScanCodes").contains(new JsonPrimitive(String.valueOf(target)))
            || (row.get("requiresProductScan").getAsBoolean()
                && !row.getAsJsonArray("productScanCodes").contains(new JsonPrimitive(String.valueOf(product))))) {
            return refuse(409, "scan_mismatch", "Сканы не совпали с заданием");
        }
        if ("source_transfer".equals(Call.str(t, "kind"))) {
            int qty = intOf(t, "quantity");
            JsonObject box = box(c.tenant, Call.str(t, "targetBox"));
            int productId = p.get("stockId").getAsInt() % 1000;
            JsonObject item = item(c.tenant, box.get("id").getAsInt() * 1000 + productId);
            if (item == null) {
                item = new JsonObject();
                item.addProperty("productId", productId);
                item.addProperty("qty", 0);
                box.getAsJsonArray("items").add(item);
            }
            item.addProperty("qty", intOf(item, "qty") + qty);
            p.addProperty("foundQty", intOf(p, "foundQty") - qty);
        } else {
            box(c.tenant, Call.str(t, "boxBarcode")).addProperty("location", Call.str(t, "targetCell"));
        }
        JsonObject proof = new JsonObject();
        proof.addProperty("source", source);
        proof.addProperty("product", product);
        proof.addProperty("target", target);
        proof.add("confirmedQuantity", body.get("confirmedQuantity"));
        t.addProperty("state", "done");
        t.addProperty("completionOperationId", Call.need(body, "operationId"));
        t.add("proof", proof);
        t.addProperty("completedBy", me(c));
        t.addProperty("completedAt", Instant.now().toString());
        settle(c.tenant, p);
        return applied(t, "Задание " + t.get("id").getAsInt() + " выполнено");
    }

    private Reply restore(Call c, JsonObject p, JsonObject body) {
        int held = intOf(p, "heldQty");
        int found = intOf(body, "foundQuantity");
        if (!fingerprint(c.tenant, p).equals(Call.str(body, "expectedRestoreHoldFingerprint"))) {
            return refuse(409, "allocation_changed", "Заморозка изменилась — обновите распределение");
        }
        if (found < 1 || found > held) return refuse(422, "counted_invalid", "Вернуть можно от 1 до " + held + " шт");
        p.addProperty("heldQty", held - found);
        // The found units fill the orders short of this product, as the restore options listed them.
        int left = found;
        for (JsonObject order : StandIn.list(c.tenant, "orders")) {
            if (order.get("clientId").getAsInt() != p.get("clientId").getAsInt() || !order.has("lines")) continue;
            for (JsonObject line : StandIn.list(order, "lines")) {
                int take = Math.min(left, intOf(line, "notFoundQty"));
                if (line.get("productId").getAsInt() != p.get("stockId").getAsInt() % 1000 || take <= 0) continue;
                line.addProperty("notFoundQty", intOf(line, "notFoundQty") - take);
                left -= take;
            }
        }
        JsonObject t = newTask(c, p, "restore_in_place", me(c));
        t.addProperty("quantity", found);
        t.addProperty("state", "done");
        settle(c.tenant, p);
        return applied(t, "Возвращено в продажу: " + found + " шт");
    }

    private Reply assign(Call c, JsonObject p, JsonObject body) {
        JsonObject staff = StandIn.byId(c.tenant, "staff", intOf(body, "userId"));
        if (staff == null || !active(staff)) return refuse(422, "bad_assignee", "Сотрудник не найден или отключён");
        JsonObject box = StandIn.byId(c.tenant, "boxes", p.get("stockId").getAsInt() / 1000);
        JsonObject t = newTask(c, p, "box_check", staff.get("id").getAsInt());
        t.add("boxBarcode", box.get("barcode"));
        t.add("from", box.get("location"));
        t.add("targetCell", box.get("location"));
        t.addProperty("note", "Найдите короб, пересчитайте товар и поставьте короб в его ячейку");
        return applied(t, "Поручено: " + staff.get("name").getAsString());
    }

    private Reply leave(Call c, JsonObject p) {
        if (intOf(p, "heldQty") <= 0) return refuse(409, "bad_action", "Заморозки нет — оставлять на проверке нечего");
        // The hold stays: the stock remains frozen while the problem waits for review.
        p.addProperty("status", "left_frozen");
        JsonObject t = newTask(c, p, "leave_frozen", me(c));
        t.addProperty("state", "done");
        return applied(t, "Оставлено на проверке, заморозка сохранена");
    }

    // ---- found-stock transfer ----

    private Reply transfer(Call c, boolean create) {
        if (!manager(c)) throw new Fail(403, "Решение по проблеме принимает менеджер");
        int clientId = clientOf(c);
        JsonObject p = openProblem(c, clientId);
        JsonObject body = c.json();
        String key = c.slug() + "|transfer|" + Call.need(body, "idempotencyKey");
        if (create && answers.containsKey(key)) return answers.get(key);
        int qty = intOf(body, "foundQuantity");
        int free = foundFree(c.tenant, p);
        JsonObject source = StandIn.byId(c.tenant, "boxes", p.get("stockId").getAsInt() / 1000);
        JsonObject target = box(c.tenant, Call.str(body, "targetBarcode"));
        JsonObject executor = StandIn.byId(c.tenant, "staff", body.has("userId") ? intOf(body, "userId") : me(c));
        JsonObject out = new JsonObject();
        out.addProperty("clientId", clientId);
        out.add("problemId", p.get("id"));
        out.add("idempotencyKey", body.get("idempotencyKey"));
        out.addProperty("tenantKey", c.slug());
        out.addProperty("actorId", me(c));
        String refusal = null;
        int status = 422;
        if (!fingerprint(c.tenant, p).equals(Call.str(body, "expectedHoldFingerprint"))) {
            refusal = "source_changed";
            status = 409;
            out.addProperty("message", "Найденный остаток изменился — обновите проблему");
        } else if (qty < 1 || qty > free) {
            refusal = "counted_invalid";
            out.addProperty("message", "Перенести можно от 1 до " + free + " шт");
        } else if (target == null || target.get("clientId").getAsInt() != clientId || target == source) {
            refusal = "bad_target";
            out.addProperty("message", "Короб-цель не найден у этого клиента или совпадает с источником");
        } else if (executor == null || !active(executor)) {
            refusal = "bad_assignee";
            out.addProperty("message", "Исполнитель не найден или отключён");
        }
        if (refusal != null) {
            out.addProperty("ok", false);
            out.addProperty("state", "refused");
            out.addProperty("code", refusal);
            return Reply.json(status, out);
        }
        String plan = qty + " шт из " + source.get("barcode").getAsString() + " в " + target.get("barcode").getAsString()
            + " (" + target.get("location").getAsString() + "), исполнитель " + executor.get("name").getAsString();
        out.addProperty("ok", true);
        if (!create) {
            out.addProperty("state", "preview");
            out.addProperty("message", "План: " + plan);
            return Reply.ok(out);
        }
        JsonObject t = newTask(c, p, "source_transfer", executor.get("id").getAsInt());
        t.add("boxBarcode", source.get("barcode"));
        t.add("from", source.get("location"));
        t.add("targetBox", target.get("barcode"));
        t.addProperty("quantity", qty);
        t.addProperty("note", "Перенесите найденный товар в короб " + target.get("barcode").getAsString());
        out.addProperty("state", "applied");
        out.addProperty("taskId", t.get("id").getAsString());
        out.addProperty("message", "Создано задание " + t.get("id").getAsInt() + ": " + plan);
        Reply r = Reply.ok(out);
        answers.put(key, r);
        return r;
    }

    // ---- frozen-stock writeoff ----

    private Reply writeoff(Call c) {
        if (!manager(c)) throw new Fail(403, "Списание проводит менеджер");
        int stockId = Integer.parseInt(c.group(1));
        JsonObject body = c.json();
        String op = Call.str(body, "idempotencyKey") != null ? Call.str(body, "idempotencyKey") : Call.str(body, "operationId");
        String key = op == null ? null : c.slug() + "|writeoff|" + op;
        if (key != null && answers.containsKey(key)) return answers.get(key);
        JsonObject item = item(c.tenant, stockId);
        JsonObject box = StandIn.byId(c.tenant, "boxes", stockId / 1000);
        if (item == null || box.get("clientId").getAsInt() != intOf(body, "clientId")) {
            return refuse(404, "stock_not_found", "Остаток не найден у этого клиента");
        }
        int qty = intOf(item, "qty");
        String comment = Call.str(body, "comment");
        if (held(c.tenant, stockId) == 0 && !bool(item, "frozen")) return refuse(409, "nothing_to_writeoff", "Остаток не заморожен — списывать нечего");
        if (comment == null || comment.isBlank()) return refuse(422, "comment_required", "Укажите, что случилось");
        if (!body.has("countedQuantity")) return refuse(422, "counted_required", "Укажите, сколько насчитали");
        int counted = intOf(body, "countedQuantity");
        if (counted < 0) return refuse(422, "counted_invalid", "Количество не может быть меньше нуля");
        if (counted > qty) return refuse(422, "counted_above_system", "Насчитали больше, чем по учёту (" + qty + ")");
        String expected = Call.str(body, "expectedHoldFingerprint");
        if (expected != null && !expected.equals(stockFingerprint(c.tenant, stockId))) {
            return refuse(409, "source_hold_changed", "Заморозка остатка изменилась — обновите проблему");
        }
        int written = qty - counted;
        item.addProperty("qty", counted);
        item.addProperty("frozen", false);
        for (JsonObject p : StandIn.list(c.tenant, "healthProblems")) {
            if (p.get("stockId").getAsInt() != stockId || !HOLDING.contains(Call.str(p, "status")) || intOf(p, "heldQty") <= 0) continue;
            p.addProperty("heldQty", 0);
            JsonObject t = newTask(c, p, "writeoff_shortfall", me(c));
            t.addProperty("quantity", written);
            t.addProperty("comment", comment);
            t.addProperty("state", "done");
            if ("left_frozen".equals(Call.str(p, "status"))) p.addProperty("status", "open");
            settle(c.tenant, p);
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("state", "applied");
        out.addProperty("stockId", stockId);
        out.addProperty("writtenOff", written);
        out.addProperty("countedQuantity", counted);
        out.addProperty("message", "Списано: " + written + " шт");
        Reply r = Reply.ok(out);
        if (key != null) answers.put(key, r);
        return r;
    }

    // ---- rows and state ----

    private static JsonObject problemRow(JsonObject tenant, JsonObject p) {
        int stockId = p.get("stockId").getAsInt();
        JsonObject box = StandIn.byId(tenant, "boxes", stockId / 1000);
        JsonObject product = product(tenant, p);
        JsonObject o = new JsonObject();
        o.add("id", p.get("id"));
        o.add("clientId", p.get("clientId"));
        o.addProperty("productId", stockId % 1000);
        o.addProperty("stockId", stockId);
        o.add("kind", p.get("kind"));
        o.add("title", p.get("title"));
        o.add("productName", product.get("name"));
        o.add("productBarcode", product.getAsJsonArray("barcodes").get(0));
        o.add("barcode", box.get("barcode"));
        o.add("cellAddress", box.get("location"));
        o.add("reason", p.get("reason"));
        o.add("sourceLabel", p.get("sourceLabel"));
        o.addProperty("availableQty", available(tenant, stockId));
        o.addProperty("shortageHoldQty", intOf(p, "heldQty"));
        o.addProperty("foundQty", foundFree(tenant, p));
        o.add("imageUrl", product.get("imageUrl"));
        return o;
    }

    private static JsonObject taskRow(Call c, JsonObject t) {
        JsonObject p = problem(c.tenant, Call.str(t, "problemId"));
        JsonObject product = product(c.tenant, p);
        boolean transfer = "source_transfer".equals(Call.str(t, "kind"));
        String targetBarcode;
        String to;
        if (transfer) {
            targetBarcode = Call.str(t, "targetBox");
            to = Call.str(box(c.tenant, targetBarcode), "location");
        } else {
            to = Call.str(t, "targetCell");
            targetBarcode = null;
            for (JsonObject cell : StandIn.list(c.tenant, "cells")) if (cell.get("address").getAsString().equals(to)) targetBarcode = Call.str(cell, "barcode");
        }
        JsonObject o = new JsonObject();
        o.add("id", t.get("id"));
        o.add("clientId", t.get("clientId"));
        o.add("problemId", t.get("problemId"));
        o.add("state", t.get("state"));
        o.add("kind", t.get("kind"));
        o.add("barcode", t.get("boxBarcode"));
        o.add("productBarcode", product.getAsJsonArray("barcodes").get(0));
        o.addProperty("targetBarcode", targetBarcode);
        o.add("from", t.get("from"));
        o.addProperty("to", to);
        o.addProperty("canClaim", canClaim(c, t));
        o.addProperty("canComplete", canComplete(c, t));
        o.add("completionOperationId", t.get("completionOperationId"));
        o.add("productName", product.get("name"));
        o.add("imageUrl", product.get("imageUrl"));
        o.add("note", t.get("note"));
        if (transfer) o.add("foundQuantity", t.get("quantity"));
        o.addProperty("requiresProductScan", transfer);
        JsonArray source = new JsonArray();
        if (t.has("boxBarcode")) source.add(t.get("boxBarcode"));
        JsonArray target = new JsonArray();
        if (targetBarcode != null) target.add(targetBarcode);
        o.add("sourceScanCodes", source);
        o.add("productScanCodes", product.getAsJsonArray("barcodes").deepCopy());
        o.add("targetScanCodes", target);
        return o;
    }

    private static boolean canClaim(Call c, JsonObject t) {
        return "assigned".equals(Call.str(t, "state")) && intOf(t, "assigneeId") == me(c) && !t.has("claimedBy");
    }

    private static boolean canComplete(Call c, JsonObject t) {
        return "in_progress".equals(Call.str(t, "state")) && intOf(t, "claimedBy") == me(c);
    }

    /** The task named by the body, of this problem; else 404. */
    private static JsonObject taskOf(Call c, JsonObject p, JsonObject body) {
        JsonObject t = StandIn.byId(c.tenant, "healthTasks", intOf(body, "taskId"));
        if (t == null || !p.get("id").getAsString().equals(Call.str(t, "problemId"))) throw new Fail(404, "Задание не найдено");
        return t;
    }

    private static JsonObject newTask(Call c, JsonObject p, String kind, int assigneeId) {
        int id = 0;
        for (JsonObject t : StandIn.list(c.tenant, "healthTasks")) id = Math.max(id, t.get("id").getAsInt());
        JsonObject t = new JsonObject();
        t.addProperty("id", id + 1);
        t.add("clientId", p.get("clientId"));
        t.add("problemId", p.get("id"));
        t.addProperty("kind", kind);
        t.addProperty("state", "assigned");
        t.addProperty("assigneeId", assigneeId);
        t.addProperty("createdBy", me(c));
        t.addProperty("createdAt", Instant.now().toString());
        if (!c.tenant.has("healthTasks")) c.tenant.add("healthTasks", new JsonArray());
        c.tenant.getAsJsonArray("healthTasks").add(t);
        return t;
    }

    /** A problem with nothing held, nothing found and no task left to do is resolved. */
    private static void settle(JsonObject tenant, JsonObject p) {
        if (intOf(p, "heldQty") > 0 || intOf(p, "foundQty") > 0) return;
        for (JsonObject t : StandIn.list(tenant, "healthTasks")) {
            if (p.get("id").getAsString().equals(Call.str(t, "problemId")) && OPEN_TASK.contains(Call.str(t, "state"))) return;
        }
        p.addProperty("status", "resolved");
        p.addProperty("resolvedAt", Instant.now().toString());
        JsonObject item = item(tenant, p.get("stockId").getAsInt());
        if (item != null && held(tenant, p.get("stockId").getAsInt()) == 0) item.addProperty("frozen", false);
    }

    private static JsonObject problem(JsonObject tenant, String id) {
        for (JsonObject p : StandIn.list(tenant, "healthProblems")) if (p.get("id").getAsString().equals(id)) return p;
        return null;
    }

    /** The open problem of the path, of this client; else 404. */
    private static JsonObject openProblem(Call c, int clientId) {
        JsonObject p = problem(c.tenant, c.group(1));
        if (p == null || !open(p) || p.get("clientId").getAsInt() != clientId) throw new Fail(404, "Проблема не найдена или уже решена");
        return p;
    }

    private static boolean open(JsonObject p) {
        return "open".equals(Call.str(p, "status"));
    }

    private static JsonObject product(JsonObject tenant, JsonObject p) {
        return StandIn.byId(tenant, "products", p.get("stockId").getAsInt() % 1000);
    }

    private static JsonObject box(JsonObject tenant, String barcode) {
        for (JsonObject box : StandIn.list(tenant, "boxes")) if (box.get("barcode").getAsString().equals(barcode)) return box;
        return null;
    }

    private static JsonObject item(JsonObject tenant, int stockId) {
        JsonObject box = StandIn.byId(tenant, "boxes", stockId / 1000);
        if (box == null || !box.has("items")) return null;
        for (JsonObject item : StandIn.list(box, "items")) {
            if (item.get("productId").getAsInt() == stockId % 1000) return item;
        }
        return null;
    }

    /** Units of the stock held by problems still holding it. */
    private static int held(JsonObject tenant, int stockId) {
        int held = 0;
        for (JsonObject p : StandIn.list(tenant, "healthProblems")) {
            if (p.get("stockId").getAsInt() == stockId && HOLDING.contains(Call.str(p, "status"))) held += intOf(p, "heldQty");
        }
        return held;
    }

    private static int available(JsonObject tenant, int stockId) {
        JsonObject item = item(tenant, stockId);
        if (item == null) return 0;
        return Math.max(0, intOf(item, "qty") - intOf(item, "reserved") - held(tenant, stockId));
    }

    /** Found units not yet planned into an open transfer task. */
    private static int foundFree(JsonObject tenant, JsonObject p) {
        int free = intOf(p, "foundQty");
        for (JsonObject t : StandIn.list(tenant, "healthTasks")) {
            if (p.get("id").getAsString().equals(Call.str(t, "problemId")) && "source_transfer".equals(Call.str(t, "kind"))
                && OPEN_TASK.contains(Call.str(t, "state"))) {
                free -= intOf(t, "quantity");
            }
        }
        return free;
    }

    /** The hold of a problem as a restore or transfer plan saw it. */
    private static String fingerprint(JsonObject tenant, JsonObject p) {
        return sha256(p.get("id").getAsString() + "|" + p.get("stockId").getAsInt() + "|" + intOf(p, "heldQty")
            + "|" + foundFree(tenant, p) + "|" + Call.str(p, "status"));
    }

    /** The holds of a stock as a writeoff saw them. */
    private static String stockFingerprint(JsonObject tenant, int stockId) {
        JsonObject item = item(tenant, stockId);
        return sha256(stockId + "|" + (item == null ? 0 : intOf(item, "qty")) + "|" + held(tenant, stockId));
    }

    private static JsonObject enabled(boolean on) {
        JsonObject o = new JsonObject();
        o.addProperty("enabled", on);
        return o;
    }

    private static Reply applied(JsonObject t, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("state", "applied");
        out.addProperty("taskId", t.get("id").getAsString());
        out.add("problemId", t.get("problemId"));
        out.addProperty("message", message);
        return Reply.ok(out);
    }

    private static Reply refuse(int status, String code, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("state", "refused");
        out.addProperty("code", code);
        out.addProperty("message", message);
        return Reply.json(status, out);
    }

    private static JsonObject scoped(Call c) {
        JsonObject scope = new JsonObject();
        scope.addProperty("actorId", me(c));
        scope.addProperty("tenantKey", c.slug());
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("scope", scope);
        return out;
    }

    private static int clientOf(Call c) {
        int id = c.intQuery("clientId", 0, 1, Integer.MAX_VALUE);
        if (id == 0) throw new Fail(422, "clientId: обязательный параметр");
        return id;
    }

    private static int me(Call c) {
        return c.staff.get("id").getAsInt();
    }

    private static boolean manager(Call c) {
        return MANAGERS.contains(Call.str(c.staff, "role"));
    }

    private static boolean active(JsonObject staff) {
        return !staff.has("active") || staff.get("active").getAsBoolean();
    }

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : 0;
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    private static String sha256(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
