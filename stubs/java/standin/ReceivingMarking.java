// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Marking codes (Честный знак) of a receiving deal, receiving-v2/{deal}/marking: the summary, the mode
// and exclusions, codes scanned per product (format, product, repeats, the client's list and, with the
// online check on, the code's status checked),
// the client's expected-codes file (multipart; CSV/TXT or XLSX), the online recheck (answered from the
// tenant's markingRegistry through the backup services), waive and remove, and an XLSX export.
// Kept as the deal's "marking"; every change is applied once per operationId.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class ReceivingMarking {
    static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final Set<String> MANAGERS = Set.of("manager", "admin", "superadmin");
    private static final Set<String> MODES = Set.of("off", "scan", "whitelist");
    /** 01 + GTIN-14 + 21 + serial (up to 13 printable characters; a GS ends it). */
    private static final Pattern CODE = Pattern.compile("^01(\\d{14})21([\\x21-\\x7e]{1,13})");
    private static final int LAST_CODES = 100;

    /** Replies of applied changes by "slug/deal/action/operationId". */
    private final Map<String, JsonObject> applied = new HashMap<>();

    ReceivingMarking(StandIn s) {
        String base = ReceivingV2.V2 + "(\\d+)/marking";
        s.tenant("GET", base, true, c -> Reply.ok(summary(c, ReceivingV2.deal(c))));
        s.tenant("POST", base + "/(scan|settings|recheck|waive|remove)", true, c -> {
            JsonObject body = c.json();
            return once(c, Call.need(body, "operationId"), () -> change(c, ReceivingV2.deal(c), c.group(2), body));
        });
        s.tenant("POST", base + "/expected", true, c -> {
            Map<String, byte[]> parts = new LinkedHashMap<>();
            Map<String, String> names = new HashMap<>();
            multipart(c, parts, names);
            String operation = text(parts, "operationId");
            if (operation == null || operation.isBlank()) throw new Fail(422, "operationId: обязательное поле");
            return once(c, operation, () -> expected(c, ReceivingV2.deal(c), parts, names.getOrDefault("file", "")));
        });
        s.tenant("GET", base + "/export", true, c -> {
            List<JsonObject> codes = codes(marking(ReceivingV2.deal(c)));
            if (codes.isEmpty()) throw new Fail(404, "Кодов для выгрузки нет");
            List<String> lines = new ArrayList<>();
            for (JsonObject code : codes) lines.add(code.get("code").getAsString());
            return Reply.bytes(XLSX, xlsx(lines))
                .header("Content-Disposition", "attachment; filename=\"chz_receiving_" + c.group(1) + ".xlsx\"");
        });
    }

    private interface Change {
        JsonObject run() throws Exception;
    }

    private Reply once(Call c, String operationId, Change change) throws Exception {
        String key = c.slug() + "/" + c.group(1) + "/" + c.path.group(0) + "/" + operationId;
        JsonObject done = applied.get(key);
        if (done != null) {
            JsonObject again = done.deepCopy();
            again.addProperty("idempotentReplay", true);
            return Reply.ok(again);
        }
        JsonObject out = change.run();
        out.addProperty("ok", true);
        applied.put(key, out.deepCopy());
        return Reply.ok(out);
    }

    // ---- state ----

    private static JsonObject marking(JsonObject deal) {
        if (!deal.has("marking")) {
            JsonObject m = new JsonObject();
            m.addProperty("mode", "off");
            m.addProperty("online", false);
            m.add("excluded", new JsonArray());
            m.add("codes", new JsonArray());
            m.add("expected", new JsonObject());
            m.add("removed", new JsonArray());
            deal.add("marking", m);
        }
        return deal.getAsJsonObject("marking");
    }

    private static List<JsonObject> codes(JsonObject m) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : m.getAsJsonArray("codes")) out.add(e.getAsJsonObject());
        return out;
    }

    private static boolean excluded(JsonObject m, long productId) {
        for (JsonElement e : m.getAsJsonArray("excluded")) if (e.getAsLong() == productId) return true;
        return false;
    }

    private static JsonArray expectedList(JsonObject m, long productId) {
        JsonObject all = m.getAsJsonObject("expected");
        if (!all.has(String.valueOf(productId))) all.add(String.valueOf(productId), new JsonArray());
        return all.getAsJsonArray(String.valueOf(productId));
    }

    private static boolean canConfigure(Call c) {
        return MANAGERS.contains(Call.str(c.staff, "role"));
    }

    /** The products of the marking table: the declared ones, then any accepted beyond them. */
    private static Map<Long, Integer> products(JsonObject deal) {
        Map<Long, Integer> out = new LinkedHashMap<>();
        for (long id : ReceivingV2.expected(deal).keySet()) out.put(id, 0);
        out.putAll(ReceivingV2.received(deal));
        return out;
    }

    private static int scanned(JsonObject m, long productId) {
        int n = 0;
        for (JsonObject code : codes(m)) if (code.get("productId").getAsLong() == productId) n++;
        return n;
    }

    /** With marking on, the first product not excluded that has fewer good codes than accepted, as a refusal; else "". */
    static String missingCodes(JsonObject tenant, JsonObject deal) {
        JsonObject m = marking(deal);
        if (m.get("mode").getAsString().equals("off")) return "";
        for (var e : ReceivingV2.received(deal).entrySet()) {
            if (excluded(m, e.getKey())) continue;
            int good = 0;
            for (JsonObject code : codes(m)) {
                if (code.get("productId").getAsLong() == e.getKey() && !code.getAsJsonObject("onlineCheck").get("state").getAsString().equals("rejected")) good++;
            }
            JsonObject product = StandIn.byId(tenant, "products", e.getKey());
            if (good < e.getValue()) return "Не хватает кодов ЧЗ: " + (product == null ? "товар #" + e.getKey() : product.get("name").getAsString())
                + " — " + good + " из " + e.getValue();
        }
        return "";
    }

    private static boolean connected(JsonObject tenant, JsonObject deal) {
        JsonObject client = StandIn.byId(tenant, "clients", deal.get("clientId").getAsLong());
        return client != null && client.has("chzConnected") && client.get("chzConnected").getAsBoolean();
    }

    private static JsonObject summary(Call c, JsonObject deal) {
        JsonObject m = marking(deal);
        JsonArray rows = new JsonArray();
        int expectedCount = 0;
        for (var e : products(deal).entrySet()) {
            JsonObject product = StandIn.byId(c.tenant, "products", e.getKey());
            boolean out = excluded(m, e.getKey());
            int scanned = scanned(m, e.getKey());
            int expected = expectedList(m, e.getKey()).size();
            expectedCount += expected;
            JsonObject r = new JsonObject();
            r.addProperty("productId", e.getKey());
            r.addProperty("name", product == null ? "товар #" + e.getKey() : product.get("name").getAsString());
            r.addProperty("quantity", e.getValue());
            r.addProperty("scanned", scanned);
            r.addProperty("expected", expected);
            r.addProperty("excluded", out);
            r.addProperty("remaining", out ? 0 : Math.max(0, e.getValue() - scanned));
            rows.add(r);
        }
        List<JsonObject> all = codes(m);
        JsonArray codes = new JsonArray();
        JsonObject counts = new JsonObject();
        for (JsonObject code : all) {
            String state = code.getAsJsonObject("onlineCheck").get("state").getAsString();
            counts.addProperty(state, counts.has(state) ? counts.get(state).getAsInt() + 1 : 1);
        }
        for (JsonObject code : all.subList(Math.max(0, all.size() - LAST_CODES), all.size())) {
            JsonObject o = new JsonObject();
            o.add("codeKey", code.get("codeKey"));
            o.add("productId", code.get("productId"));
            o.add("onlineCheck", code.get("onlineCheck"));
            codes.add(o);
        }
        boolean connected = connected(c.tenant, deal);
        JsonObject online = new JsonObject();
        online.add("enabled", m.get("online"));
        online.addProperty("configured", connected);
        online.addProperty("strategy", connected ? "official" : "external_status");
        online.add("counts", counts);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("mode", m.get("mode"));
        out.addProperty("closed", ReceivingV2.finished(deal));
        out.addProperty("canConfigure", canConfigure(c));
        out.addProperty("governmentCheck", m.get("online").getAsBoolean() ? "online" : "format");
        out.add("rows", rows);
        out.add("codes", codes);
        out.addProperty("scannedCount", all.size());
        out.addProperty("expectedCount", expectedCount);
        out.add("online", online);
        return out;
    }

    // ---- changes ----

    private static JsonObject change(Call c, JsonObject deal, String action, JsonObject body) {
        if (ReceivingV2.finished(deal)) throw new Fail(409, "Приёмка завершена — коды больше не меняются");
        JsonObject m = marking(deal);
        JsonObject out = new JsonObject();
        switch (action) {
            case "scan": {
                JsonObject code = scan(c.tenant, deal, m, body);
                code.add("scannedBy", c.staff.get("id"));
                JsonObject product = StandIn.byId(c.tenant, "products", code.get("productId").getAsLong());
                long productId = code.get("productId").getAsLong();
                out.addProperty("message", "Код записан: " + product.get("name").getAsString() + ", "
                    + scanned(m, productId) + " из " + products(deal).get(productId));
                return out;
            }
            case "settings": {
                if (!canConfigure(c)) throw new Fail(403, "Настраивать проверку ЧЗ может менеджер");
                String mode = Call.need(body, "mode");
                if (!MODES.contains(mode)) throw new Fail(422, "mode: ожидается off, scan или whitelist");
                JsonElement online = body.get("online");
                if (online == null || !online.isJsonPrimitive() || !online.getAsJsonPrimitive().isBoolean()) {
                    throw new Fail(422, "online: ожидается true или false");
                }
                JsonArray excluded = new JsonArray();
                JsonElement ids = body.get("excludedProductIds");
                if (ids != null && ids.isJsonArray()) for (JsonElement id : ids.getAsJsonArray()) {
                    if (!products(deal).containsKey(id.getAsLong())) throw new Fail(422, "Товара #" + id.getAsLong() + " нет в приёмке");
                    excluded.add(id.getAsLong());
                }
                boolean same = mode.equals(m.get("mode").getAsString()) && online.getAsBoolean() == m.get("online").getAsBoolean()
                    && excluded.equals(m.getAsJsonArray("excluded"));
                if (!same && !codes(m).isEmpty()) throw new Fail(409, "После первого скана режим и исключения не меняются");
                m.addProperty("mode", mode);
                m.addProperty("online", online.getAsBoolean());
                m.add("excluded", excluded);
                out.addProperty("message", "Сохранено");
                return out;
            }
            case "recheck": {
                if (!m.get("online").getAsBoolean()) throw new Fail(409, "Онлайн-проверка для этой поставки выключена");
                int n = 0;
                for (JsonObject code : codes(m)) {
                    if (code.getAsJsonObject("onlineCheck").get("state").getAsString().equals("waived")) continue;
                    code.add("onlineCheck", check(c.tenant, deal, code.get("codeKey").getAsString()));
                    n++;
                }
                out.addProperty("message", "Проверено кодов: " + n);
                return out;
            }
            default: {
                if (!canConfigure(c)) throw new Fail(403, "Исправлять сканы может менеджер");
                String reason = Call.str(body, "reason");
                if (reason == null || reason.isBlank()) throw new Fail(422, "Укажите причину");
                JsonObject code = find(m, Call.str(body, "codeKey"), Call.str(body, "code"));
                JsonObject note = new JsonObject();
                note.add("codeKey", code.get("codeKey"));
                note.addProperty("reason", reason.trim());
                note.add("by", c.staff.get("id"));
                note.addProperty("at", Instant.now().toString());
                if (action.equals("remove")) {
                    m.getAsJsonArray("codes").remove(code);
                    m.getAsJsonArray("removed").add(note);
                    out.addProperty("message", "Скан удалён: " + code.get("codeKey").getAsString());
                } else {
                    JsonObject check = code.getAsJsonObject("onlineCheck");
                    check.addProperty("state", "waived");
                    check.add("waiver", note);
                    out.addProperty("message", "Код принят по решению менеджера: " + code.get("codeKey").getAsString());
                }
                return out;
            }
        }
    }

    /** The code key of a scanned code, or 422 when it is no marking code. */
    private static Matcher parse(String raw) {
        Matcher match = CODE.matcher(raw.trim());
        if (!match.find()) throw new Fail(422, "Это не код маркировки: " + raw.trim());
        return match;
    }

    private static JsonObject scan(JsonObject tenant, JsonObject deal, JsonObject m, JsonObject body) {
        String mode = m.get("mode").getAsString();
        if (mode.equals("off")) throw new Fail(409, "Проверка ЧЗ для этой поставки выключена");
        JsonElement id = body.get("productId");
        long productId = id == null || !id.isJsonPrimitive() ? 0 : id.getAsLong();
        Integer accepted = products(deal).get(productId);
        JsonObject product = StandIn.byId(tenant, "products", productId);
        if (accepted == null || product == null) throw new Fail(404, "Товара нет в этой приёмке");
        if (excluded(m, productId)) throw new Fail(409, "Товар отмечен «без ЧЗ»");
        String raw = Call.need(body, "code").trim();
        Matcher match = parse(raw);
        String key = match.group();
        boolean ours = false;
        for (JsonElement b : product.getAsJsonArray("barcodes")) {
            String gtin = "0".repeat(Math.max(0, 14 - b.getAsString().length())) + b.getAsString();
            ours |= gtin.equals(match.group(1));
        }
        if (!ours) throw new Fail(422, "Код от другого товара (GTIN " + match.group(1) + ")");
        for (JsonObject code : codes(m)) if (code.get("codeKey").getAsString().equals(key)) throw new Fail(409, "Код уже отсканирован: " + key);
        JsonArray list = expectedList(m, productId);
        if (mode.equals("whitelist") && list.isEmpty()) throw new Fail(409, "Сначала загрузите файл клиента для этого товара");
        if (!list.isEmpty() && !list.contains(new com.google.gson.JsonPrimitive(key))) throw new Fail(422, "Кода нет в файле клиента: " + key);
        if (scanned(m, productId) >= accepted) throw new Fail(409, "Кодов уже столько, сколько принято: " + accepted);
        JsonObject check = new JsonObject();
        check.addProperty("state", "off");
        // With the online check on, the code is checked as it is scanned, as the recheck does; a refused one is not recorded.
        if (m.get("online").getAsBoolean()) check = check(tenant, deal, key);
        if (check.get("state").getAsString().equals("rejected")) throw new Fail(422, "Код не прошёл онлайн-проверку: " + key);
        JsonObject code = new JsonObject();
        code.addProperty("codeKey", key);
        code.addProperty("code", raw);
        code.addProperty("productId", productId);
        code.addProperty("scannedAt", Instant.now().toString());
        code.add("onlineCheck", check);
        m.getAsJsonArray("codes").add(code);
        return code;
    }

    private static JsonObject find(JsonObject m, String codeKey, String raw) {
        String key = codeKey != null && !codeKey.isBlank() ? codeKey.trim()
            : raw != null && !raw.isBlank() ? parse(raw).group() : null;
        if (key == null) throw new Fail(422, "Выберите скан или сканируйте код с этикетки");
        for (JsonObject code : codes(m)) if (code.get("codeKey").getAsString().equals(key)) return code;
        throw new Fail(404, "Скан не найден: " + key);
    }

    /**
     * The status of a code: officially when the client has a connection, else from the two backup
     * services, which read the tenant's markingRegistry (a code not listed is in circulation).
     */
    private static JsonObject check(JsonObject tenant, JsonObject deal, String key) {
        JsonObject registry = tenant.has("markingRegistry") ? tenant.getAsJsonObject("markingRegistry") : new JsonObject();
        String status = registry.has(key) ? registry.get(key).getAsString() : "introduced";
        boolean good = status.equals("introduced");
        JsonObject check = new JsonObject();
        check.addProperty("state", good ? "confirmed" : "rejected");
        JsonArray providers = new JsonArray();
        if (connected(tenant, deal)) {
            check.addProperty("source", "official");
            check.addProperty("crypto", good ? "verified" : "invalid");
        } else {
            check.addProperty("source", "external_status");
            check.addProperty("crypto", "unknown");
            check.addProperty("fallbackReason", "not_connected");
            for (String name : new String[] {"Truemark", "MarketFox"}) {
                JsonObject p = new JsonObject();
                p.addProperty("provider", name);
                p.addProperty("status", status);
                providers.add(p);
            }
        }
        if (!good) check.addProperty("reason", "code_" + status);
        check.add("providers", providers);
        check.addProperty("checkedAt", Instant.now().toString());
        return check;
    }

    // ---- the client's file ----

    private static JsonObject expected(Call c, JsonObject deal, Map<String, byte[]> parts, String fileName) throws IOException {
        if (ReceivingV2.finished(deal)) throw new Fail(409, "Приёмка завершена — коды больше не меняются");
        if (!canConfigure(c)) throw new Fail(403, "Загружать файл клиента может менеджер");
        JsonObject m = marking(deal);
        if (!codes(m).isEmpty()) throw new Fail(409, "Файл клиента загружают до первого скана");
        String id = text(parts, "productId");
        long productId;
        try {
            productId = Long.parseLong(id == null ? "" : id.trim());
        } catch (NumberFormatException e) {
            throw new Fail(422, "productId: ожидается число");
        }
        if (!products(deal).containsKey(productId)) throw new Fail(404, "Товара нет в этой приёмке");
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) throw new Fail(422, "Файл пуст");
        List<String> cells = file.length > 1 && file[0] == 'P' && file[1] == 'K' ? readXlsx(file) : readText(file);
        JsonArray list = expectedList(m, productId);
        Set<String> seen = new LinkedHashSet<>();
        for (JsonElement e : list) seen.add(e.getAsString());
        int imported = 0;
        int duplicates = 0;
        int wrong = 0;
        for (String cell : cells) {
            Matcher match = CODE.matcher(cell.trim());
            if (!match.find()) {
                wrong++;
            } else if (!seen.add(match.group())) {
                duplicates++;
            } else {
                list.add(match.group());
                imported++;
            }
        }
        if (imported == 0 && duplicates == 0) throw new Fail(422, "В файле " + fileName + " нет кодов маркировки");
        JsonObject out = new JsonObject();
        out.addProperty("imported", imported);
        out.addProperty("duplicates", duplicates);
        out.addProperty("message", "Загружено " + imported + " кодов, повторов " + duplicates + ", не коды: " + wrong);
        return out;
    }

    /** One code per line; of a CSV line the first column. */
    private static List<String> readText(byte[] file) {
        List<String> out = new ArrayList<>();
        for (String line : new String(file, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\r?\n")) {
            String first = line.split("[,;\t]", 2)[0].trim();
            if (first.length() > 1 && first.startsWith("\"") && first.endsWith("\"")) first = first.substring(1, first.length() - 1);
            if (!first.isEmpty()) out.add(first);
        }
        return out;
    }

    /** Column A of the first sheet (shared or inline strings, or numbers). */
    private static List<String> readXlsx(byte[] file) throws IOException {
        String shared = "";
        String sheet = "";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("xl/sharedStrings.xml")) shared = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                if (e.getName().equals("xl/worksheets/sheet1.xml")) sheet = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        List<String> strings = new ArrayList<>();
        Matcher si = Pattern.compile("<si>(.*?)</si>", Pattern.DOTALL).matcher(shared);
        while (si.find()) strings.add(texts(si.group(1)));
        List<String> out = new ArrayList<>();
        Matcher cell = Pattern.compile("<c r=\"A\\d+\"([^>]*?)(?:/>|>(.*?)</c>)", Pattern.DOTALL).matcher(sheet);
        while (cell.find()) {
            String attrs = cell.group(1);
            String inner = cell.group(2) == null ? "" : cell.group(2);
            Matcher v = Pattern.compile("<v>(.*?)</v>", Pattern.DOTALL).matcher(inner);
            if (attrs.contains("t=\"inlineStr\"")) out.add(texts(inner));
            else if (!v.find()) continue;
            else if (attrs.contains("t=\"s\"")) out.add(strings.get(Integer.parseInt(v.group(1).trim())));
            else out.add(unescape(v.group(1)));
        }
        return out;
    }

    private static String texts(String xml) {
        StringBuilder out = new StringBuilder();
        Matcher t = Pattern.compile("<t[^>]*>(.*?)</t>", Pattern.DOTALL).matcher(xml);
        while (t.find()) out.append(unescape(t.group(1)));
        return out.toString();
    }

    private static String unescape(String s) {
        return s.replace("_x001D_", "\u001d").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** A one-sheet workbook: one value per row in column A, as inline strings. */
    static byte[] xlsx(List<String> lines) throws IOException {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            String v = lines.get(i).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\u001d", "_x001D_");
            rows.append("<row r=\"").append(i + 1).append("\"><c r=\"A").append(i + 1)
                .append("\" t=\"inlineStr\"><is><t>").append(v).append("</t></is></c></row>");
        }
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
        String rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
        String main = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        Map<String, String> files = new LinkedHashMap<>();
        files.put("[Content_Types].xml", head
            + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
            + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
            + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
            + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>"
            + "<Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>"
            + "</Types>");
        files.put("_rels/.rels", head + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
            + "<Relationship Id=\"rId1\" Type=\"" + rel + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
        files.put("xl/workbook.xml", head + "<workbook xmlns=\"" + main + "\" xmlns:r=\"" + rel + "\">"
            + "<sheets><sheet name=\"Коды ЧЗ\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>");
        files.put("xl/_rels/workbook.xml.rels", head + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
            + "<Relationship Id=\"rId1\" Type=\"" + rel + "/worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>");
        files.put("xl/worksheets/sheet1.xml", head + "<worksheet xmlns=\"" + main + "\"><sheetData>" + rows + "</sheetData></worksheet>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (var f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---- multipart/form-data ----

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] v = parts.get(name);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    /** Splits the body into named parts (bytes kept as sent); file names go to names. */
    private static void multipart(Call c, Map<String, byte[]> parts, Map<String, String> names) {
        String type = String.valueOf(c.header("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !b.find()) throw new Fail(415, "Ожидается multipart/form-data");
        // ISO-8859-1 maps bytes to chars one to one, so the file bytes survive the split.
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        String[] chunks = body.split(Pattern.quote("--" + b.group(1)));
        for (int i = 1; i < chunks.length; i++) {
            String chunk = chunks[i];
            if (chunk.startsWith("--")) break;
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = chunk.substring(0, split);
            String value = chunk.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) names.put(name.group(1), new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }
}
