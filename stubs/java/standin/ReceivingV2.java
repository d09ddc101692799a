// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Receiving v2: the deals in receiving (receiving/mobile/active-deals) and receiving-v2/...: STR labels
// of the tenant's receivingLabels scanned as boxes / pallets of a deal (kept as the deal's
// receivingPallets), products scanned into them (plain or as a saved choice with choiceScanId),
// reconciliation against the deal's items, finishing, placing the buffer pallets into storage cells,
// the placement mode and cancelling.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ReceivingV2 {
    static final String V2 = "/api/v1/receiving-v2/";
    private static final int MAX_CANDIDATES = 20;
    private static final int MAX_SUGGESTIONS = 5;

    /** Replies of applied choices by "slug/choiceScanId": a repeated choice is answered again, applied once. */
    private final Map<String, JsonObject> choices = new HashMap<>();

    ReceivingV2(StandIn s) {
        s.tenant("GET", "/api/v1/receiving/mobile/active-deals", true, c -> {
            JsonArray deals = new JsonArray();
            for (JsonObject deal : StandIn.list(c.tenant, "deals")) {
                String status = status(deal);
                if (status.equals("receiving") || status.equals("placing")) deals.add(dealRow(c.tenant, deal));
            }
            JsonObject out = new JsonObject();
            out.add("deals", deals);
            return Reply.ok(out);
        });
        s.tenant("GET", V2 + "scan-scope", true, c -> {
            JsonObject deal = deal(c.tenant, c.intQuery("dealId", 0, 1, Integer.MAX_VALUE));
            JsonObject scope = new JsonObject();
            scope.add("actorId", c.staff.get("id"));
            scope.add("dealId", deal.get("id"));
            scope.add("clientId", deal.get("clientId"));
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("scope", scope);
            return Reply.ok(out);
        });
        s.tenant("GET", V2 + "buffer/pallets", true, c -> {
            JsonObject deal = deal(c.tenant, c.intQuery("dealId", 0, 1, Integer.MAX_VALUE));
            JsonArray out = new JsonArray();
            for (JsonObject p : pallets(deal)) if (p.get("status").getAsString().equals("buffer")) out.add(container(c.tenant, deal, p));
            JsonObject body = new JsonObject();
            body.add("pallets", out);
            return Reply.ok(body);
        });
        s.tenant("GET", V2 + "suggest-cell", true, c -> {
            String code = c.query.getOrDefault("palletBarcode", "").trim();
            for (JsonObject deal : StandIn.list(c.tenant, "deals")) {
                if (pallet(deal, code) != null) {
                    JsonObject out = new JsonObject();
                    out.add("suggestions", suggestions(c.tenant, deal.get("clientId").getAsLong()));
                    return Reply.ok(out);
                }
            }
            throw new Fail(404, "Короб / паллета " + code + " не найден");
        });
        s.tenant("GET", V2 + "(\\d+)", true, c -> Reply.ok(workspace(c.tenant, deal(c))));
        s.tenant("GET", V2 + "(\\d+)/scanned-summary", true, c -> Reply.ok(summary(deal(c))));
        s.tenant("GET", V2 + "(\\d+)/reconciliation", true, c -> {
            JsonObject out = new JsonObject();
            out.add("reconciliation", reconciliation(c.tenant, deal(c)));
            return Reply.ok(out);
        });
        s.tenant("POST", V2 + "(\\d+)/placement-mode", true, c -> {
            JsonObject deal = deal(c);
            String mode = Call.need(c.json(), "placementMode");
            if (!mode.equals("buffer") && !mode.equals("cell")) throw new Fail(422, "placementMode: ожидается buffer или cell");
            String lock = placementLock(deal);
            if (!lock.isEmpty()) throw new Fail(409, lock);
            deal.addProperty("placementMode", mode);
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("placementMode", placementMode(deal));
            return Reply.ok(out);
        });
        s.tenant("POST", V2 + "(\\d+)/scan-pallet", true, c -> {
            JsonObject deal = scanning(deal(c));
            JsonObject body = c.json();
            String code = Call.need(body, "barcode").trim();
            String volume = Call.need(body, "volume");
            if (!volume.equals("pallet") && !volume.equals("box")) throw new Fail(422, "volume: ожидается pallet или box");
            JsonObject pallet = pallet(deal, code);
            if (pallet == null) {
                if (!labelPrinted(c.tenant, code)) throw new Fail(404, "Этикетка " + code + " не найдена");
                for (JsonObject other : StandIn.list(c.tenant, "deals")) {
                    if (pallet(other, code) != null) throw new Fail(409, "Этикетка " + code + " уже использована");
                }
                for (String list : new String[] {"boxes", "pallets"}) {
                    for (JsonObject o : StandIn.list(c.tenant, list)) {
                        if (o.get("barcode").getAsString().equalsIgnoreCase(code)) throw new Fail(409, "Этикетка " + code + " уже использована");
                    }
                }
                pallet = new JsonObject();
                pallet.addProperty("id", nextPalletId(c.tenant));
                pallet.addProperty("barcode", code.toUpperCase());
                pallet.add("items", new JsonArray());
                palletArray(deal).add(pallet);
            }
            // A label scanned again opens its box / pallet again.
            pallet.addProperty("status", "open");
            pallet.addProperty("volume", volume);
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("place", container(c.tenant, deal, pallet));
            return Reply.ok(out);
        });
        s.tenant("GET", V2 + "(\\d+)/scan-options", true, c -> {
            JsonObject deal = scanning(deal(c));
            String palletCode = c.query.getOrDefault("palletBarcode", "");
            String productCode = c.query.getOrDefault("productBarcode", "");
            openPallet(deal, palletCode);
            List<JsonObject> found = candidates(c.tenant, deal, productCode);
            JsonArray candidates = new JsonArray();
            Map<Long, Integer> expected = expected(deal);
            for (JsonObject p : found.subList(0, Math.min(found.size(), MAX_CANDIDATES))) {
                JsonObject o = new JsonObject();
                o.add("id", p.get("id"));
                for (String f : new String[] {"name", "article", "size", "color"}) o.add(f, p.get(f));
                o.addProperty("expected", expected.containsKey(p.get("id").getAsLong()));
                candidates.add(o);
            }
            JsonObject scope = new JsonObject();
            scope.add("actorId", c.staff.get("id"));
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("scope", scope);
            out.add("clientId", deal.get("clientId"));
            out.add("dealId", deal.get("id"));
            out.addProperty("palletBarcode", palletCode);
            out.addProperty("productBarcode", productCode);
            out.add("candidates", candidates);
            out.addProperty("hasMore", found.size() > MAX_CANDIDATES);
            return Reply.ok(out);
        });
        s.tenant("POST", V2 + "(\\d+)/scan-item", true, c -> {
            JsonObject deal = deal(c);
            JsonObject body = c.json();
            return Call.str(body, "choiceScanId") != null ? choice(c, deal, body) : plainScan(c, deal, body);
        });
        s.tenant("POST", V2 + "(\\d+)/remove-item", true, c -> {
            JsonObject deal = scanning(deal(c));
            JsonObject body = c.json();
            JsonObject pallet = pallet(deal, Call.need(body, "palletBarcode").trim());
            if (pallet == null) throw new Fail(404, "Короб / паллета не найден в этой приёмке");
            long productId = longOf(Call.need(body, "productId"));
            int qty = quantity(body);
            JsonObject item = item(pallet, productId);
            if (item == null || item.get("quantity").getAsInt() < qty) throw new Fail(409, "В коробе / на паллете нет столько этого товара");
            add(deal, pallet, productId, -qty);
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("pallet", container(c.tenant, deal, pallet));
            return Reply.ok(out);
        });
        s.tenant("POST", V2 + "(\\d+)/finish-pallet", true, c -> {
            JsonObject deal = scanning(deal(c));
            JsonObject pallet = pallet(deal, Call.need(c.json(), "palletBarcode").trim());
            if (pallet == null) throw new Fail(404, "Короб / паллета не найден в этой приёмке");
            if (pallet.getAsJsonArray("items").isEmpty()) {
                throw new Fail(409, "Короб / паллета пуст — просканируйте товар");
            }
            pallet.addProperty("status", "closed");
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            return Reply.ok(out);
        });
        s.tenant("POST", V2 + "(\\d+)/finish-receiving", true, c -> finish(c, scanning(deal(c))));
        s.tenant("POST", V2 + "(\\d+)/place-pallet", true, this::place);
        s.tenant("GET", V2 + "(\\d+)/cancel-preview", true, c -> Reply.ok(cancelPreview(c.tenant, deal(c))));
        s.tenant("POST", V2 + "(\\d+)/cancel", true, c -> {
            JsonObject deal = deal(c);
            String reason = Call.str(c.json(), "reason");
            if (reason == null || reason.isBlank()) throw new Fail(422, "Укажите причину отмены");
            String blocker = cancelBlocker(deal);
            if (!blocker.isEmpty()) throw new Fail(409, blocker);
            deal.addProperty("status", "cancelled");
            deal.addProperty("cancelledAt", Instant.now().toString());
            deal.addProperty("cancelReason", reason.trim());
            deal.add("cancelledBy", c.staff.get("id"));
            // The labels of its boxes / pallets go back to unused.
            deal.add("receivingPallets", new JsonArray());
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            return Reply.ok(out);
        });
    }

    // ---- deals ----

    static JsonObject deal(Call c) {
        return deal(c.tenant, Long.parseLong(c.group(1)));
    }

    static JsonObject deal(JsonObject tenant, long id) {
        JsonObject deal = StandIn.byId(tenant, "deals", id);
        if (deal == null) throw new Fail(404, "Приёмка #" + id + " не найдена");
        return deal;
    }

    static String status(JsonObject deal) {
        return deal.has("status") ? deal.get("status").getAsString() : "";
    }

    static boolean finished(JsonObject deal) {
        return deal.has("receivingFinishedAt") || status(deal).equals("cancelled");
    }

    /** The deal while products can still be scanned into it, else 409. */
    private static JsonObject scanning(JsonObject deal) {
        if (status(deal).equals("cancelled")) throw new Fail(409, "Приёмка отменена");
        if (deal.has("receivingFinishedAt")) throw new Fail(409, "Приёмка уже завершена");
        if (!status(deal).equals("receiving")) throw new Fail(409, "Сделка не в приёмке");
        if ("manual".equals(Call.str(deal, "receivingMode"))) {
            throw new Fail(409, "Режим этой приёмки — «вручную»: количества вносят в карточке приёмки");
        }
        return deal;
    }

    private static JsonObject dealRow(JsonObject tenant, JsonObject deal) {
        Map<Long, Integer> expected = expected(deal);
        JsonObject o = new JsonObject();
        o.add("id", deal.get("id"));
        o.addProperty("name", dealName(deal));
        o.add("clientId", deal.get("clientId"));
        o.addProperty("clientName", clientName(tenant, deal));
        o.add("createdAt", deal.get("deliveryDate"));
        o.addProperty("expectedSku", expected.size());
        o.addProperty("expectedQty", expected.values().stream().mapToInt(Integer::intValue).sum());
        o.addProperty("acceptedQty", received(deal).values().stream().mapToInt(Integer::intValue).sum());
        o.addProperty("palletsCount", pallets(deal).size());
        o.addProperty("hasActiveSession", pallets(deal).stream().anyMatch(p -> p.get("status").getAsString().equals("open")));
        return o;
    }

    private static String dealName(JsonObject deal) {
        String market = Call.str(deal, "marketplace");
        String warehouse = Call.str(deal, "warehouse");
        String name = "Поставка #" + deal.get("id").getAsString();
        if (market != null && !market.equals("none")) name += " · " + market.toUpperCase();
        if (warehouse != null && !warehouse.isBlank()) name += " · " + warehouse;
        return name;
    }

    static String clientName(JsonObject tenant, JsonObject deal) {
        JsonObject client = StandIn.byId(tenant, "clients", deal.get("clientId").getAsLong());
        return client == null ? "" : client.get("name").getAsString();
    }

    private static String statusName(JsonObject deal) {
        switch (status(deal)) {
            case "receiving": return "Приёмка";
            case "placing": return "Размещение";
            case "stored": return "На хранении";
            case "cancelled": return "Отменена";
            default: return status(deal);
        }
    }

    private static JsonObject workspace(JsonObject tenant, JsonObject deal) {
        JsonObject d = new JsonObject();
        d.add("id", deal.get("id"));
        d.addProperty("name", dealName(deal));
        d.addProperty("clientName", clientName(tenant, deal));
        JsonObject status = new JsonObject();
        status.addProperty("code", status(deal));
        status.addProperty("name", statusName(deal));
        d.add("status", status);
        d.add("placementMode", placementMode(deal));
        JsonObject rd = new JsonObject();
        String mode = Call.str(deal, "receivingMode");
        rd.addProperty("receivingMode", mode == null ? "scan" : mode);
        rd.add("receivingFinishedAt", deal.get("receivingFinishedAt"));
        rd.add("placementFinishedAt", deal.get("placementFinishedAt"));
        rd.addProperty("cancelled", status(deal).equals("cancelled"));
        String comment = Call.str(deal, "discrepancyComment");
        rd.addProperty("discrepancyComment", comment == null ? "" : comment);
        rd.add("discrepancyPhotos", new JsonArray());
        JsonArray pallets = new JsonArray();
        for (JsonObject p : pallets(deal)) pallets.add(container(tenant, deal, p));
        JsonObject out = new JsonObject();
        out.add("deal", d);
        out.add("receivingData", rd);
        out.add("pallets", pallets);
        out.add("reconciliation", reconciliation(tenant, deal));
        out.addProperty("fbsTargetAvailable", fbsAvailable(deal));
        return out;
    }

    /** Stock can go straight to the FBS warehouse for deals that ship to a marketplace. */
    private static boolean fbsAvailable(JsonObject deal) {
        String market = Call.str(deal, "marketplace");
        return market != null && !market.equals("none") && !market.isBlank();
    }

    private static JsonObject summary(JsonObject deal) {
        int items = 0;
        for (int q : received(deal).values()) items += q;
        String last = Call.str(deal, "lastScanAt");
        String manualAt = Call.str(deal, "manualConfirmedAt");
        JsonObject o = new JsonObject();
        o.addProperty("palletsCount", pallets(deal).size());
        o.addProperty("positionsCount", received(deal).size());
        o.addProperty("itemsCount", items);
        o.addProperty("lastScanAt", last == null ? "" : last);
        o.addProperty("lastScanAgoSec", last == null ? -1 : Duration.between(Instant.parse(last), Instant.now()).getSeconds());
        o.addProperty("hasManualMode", "manual".equals(Call.str(deal, "receivingMode")));
        o.addProperty("manualConfirmedAt", manualAt == null ? "" : manualAt);
        o.addProperty("state", status(deal).equals("cancelled") ? "cancelled"
            : deal.has("placementFinishedAt") ? "done"
            : deal.has("receivingFinishedAt") ? "placing"
            : pallets(deal).isEmpty() ? "empty" : "scanning");
        return o;
    }

    // ---- placement mode ----

    private static String placementLock(JsonObject deal) {
        if (status(deal).equals("cancelled")) return "Приёмка отменена";
        if (deal.has("receivingFinishedAt")) return "Приёмка завершена — режим размещения уже не меняется";
        return "";
    }

    static JsonObject placementMode(JsonObject deal) {
        String mode = "cell".equals(Call.str(deal, "placementMode")) ? "cell" : "buffer";
        JsonObject o = new JsonObject();
        o.addProperty("mode", mode);
        o.addProperty("label", mode.equals("buffer") ? "В буферную зону" : "Сразу по ячейкам");
        o.addProperty("buffer", mode.equals("buffer"));
        o.addProperty("switchable", placementLock(deal).isEmpty());
        o.addProperty("lockReason", placementLock(deal));
        o.addProperty("capability", true);
        return o;
    }

    // ---- boxes / pallets ----

    static JsonArray palletArray(JsonObject deal) {
        if (!deal.has("receivingPallets")) deal.add("receivingPallets", new JsonArray());
        return deal.getAsJsonArray("receivingPallets");
    }

    static List<JsonObject> pallets(JsonObject deal) {
        List<JsonObject> out = new ArrayList<>();
        if (deal.has("receivingPallets")) for (JsonElement e : deal.getAsJsonArray("receivingPallets")) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject pallet(JsonObject deal, String barcode) {
        for (JsonObject p : pallets(deal)) if (p.get("barcode").getAsString().equalsIgnoreCase(barcode.trim())) return p;
        return null;
    }

    private static JsonObject openPallet(JsonObject deal, String barcode) {
        JsonObject pallet = pallet(deal, barcode);
        if (pallet == null) throw new Fail(404, "Короб / паллета " + barcode + " не найден в этой приёмке");
        if (!pallet.get("status").getAsString().equals("open")) {
            throw new Fail(409, "Короб / паллета " + barcode + " закрыт — пикните его ШК, чтобы открыть снова");
        }
        return pallet;
    }

    private static boolean labelPrinted(JsonObject tenant, String code) {
        if (!tenant.has("receivingLabels")) return false;
        for (JsonElement e : tenant.getAsJsonArray("receivingLabels")) if (e.getAsString().equalsIgnoreCase(code)) return true;
        return false;
    }

    private static long nextPalletId(JsonObject tenant) {
        long max = 0;
        for (JsonObject deal : StandIn.list(tenant, "deals")) for (JsonObject p : pallets(deal)) max = Math.max(max, p.get("id").getAsLong());
        return max + 1;
    }

    private static JsonObject item(JsonObject pallet, long productId) {
        for (JsonElement e : pallet.getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("productId").getAsLong() == productId) return e.getAsJsonObject();
        }
        return null;
    }

    /** Adds qty (negative: takes away) of a product to a pallet; a line that reaches 0 goes. */
    private static void add(JsonObject deal, JsonObject pallet, long productId, int qty) {
        JsonObject item = item(pallet, productId);
        if (item == null) {
            item = new JsonObject();
            item.addProperty("productId", productId);
            item.addProperty("quantity", 0);
            pallet.getAsJsonArray("items").add(item);
        }
        int left = item.get("quantity").getAsInt() + qty;
        item.addProperty("quantity", left);
        if (left <= 0) pallet.getAsJsonArray("items").remove(item);
        deal.addProperty("lastScanAt", Instant.now().toString());
    }

    /** A box / pallet as the app reads it, with its lines spelled out. */
    static JsonObject container(JsonObject tenant, JsonObject deal, JsonObject pallet) {
        JsonObject o = new JsonObject();
        o.add("id", pallet.get("id"));
        o.add("barcode", pallet.get("barcode"));
        o.add("status", pallet.get("status"));
        o.add("volume", pallet.get("volume"));
        String at = Call.str(pallet, "locationAddress");
        o.addProperty("locationAddress", at == null ? "" : at);
        o.addProperty("clientName", clientName(tenant, deal));
        JsonArray items = new JsonArray();
        for (JsonElement e : pallet.getAsJsonArray("items")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject product = StandIn.byId(tenant, "products", line.get("productId").getAsLong());
            JsonObject i = new JsonObject();
            i.add("productId", line.get("productId"));
            i.add("quantity", line.get("quantity"));
            if (product != null) {
                i.add("productName", product.get("name"));
                i.add("article", product.get("article"));
                i.add("vendorCode", product.get("sellerArticle"));
                i.addProperty("barcode", firstBarcode(product));
                i.add("imageUrl", product.get("imageUrl"));
                i.add("size", product.get("size"));
                i.add("color", product.get("color"));
            }
            items.add(i);
        }
        o.add("items", items);
        return o;
    }

    static String firstBarcode(JsonObject product) {
        JsonArray codes = product.getAsJsonArray("barcodes");
        return codes == null || codes.isEmpty() ? "" : codes.get(0).getAsString();
    }

    // ---- products ----

    /** The deal client's products carrying this barcode. */
    private static List<JsonObject> candidates(JsonObject tenant, JsonObject deal, String barcode) {
        List<JsonObject> out = new ArrayList<>();
        long clientId = deal.get("clientId").getAsLong();
        for (JsonObject p : StandIn.list(tenant, "products")) {
            if (p.get("clientId").getAsLong() != clientId || !p.has("barcodes")) continue;
            for (JsonElement b : p.getAsJsonArray("barcodes")) {
                if (b.getAsString().equals(barcode.trim())) {
                    out.add(p);
                    break;
                }
            }
        }
        return out;
    }

    /** productId → declared quantity, in the deal's order. */
    static Map<Long, Integer> expected(JsonObject deal) {
        Map<Long, Integer> out = new LinkedHashMap<>();
        if (deal.has("items")) for (JsonElement e : deal.getAsJsonArray("items")) {
            JsonObject i = e.getAsJsonObject();
            out.merge(i.get("productId").getAsLong(), i.get("qty").getAsInt(), Integer::sum);
        }
        return out;
    }

    /** productId → accepted quantity over all the deal's boxes / pallets. */
    static Map<Long, Integer> received(JsonObject deal) {
        Map<Long, Integer> out = new LinkedHashMap<>();
        for (JsonObject p : pallets(deal)) for (JsonElement e : p.getAsJsonArray("items")) {
            JsonObject i = e.getAsJsonObject();
            out.merge(i.get("productId").getAsLong(), i.get("quantity").getAsInt(), Integer::sum);
        }
        return out;
    }

    private static int quantity(JsonObject body) {
        JsonElement q = body.get("quantity");
        if (q == null || !q.isJsonPrimitive() || !q.getAsJsonPrimitive().isNumber()) throw new Fail(422, "quantity: ожидается число");
        int n = q.getAsInt();
        if (n < 1 || n > 10_000) throw new Fail(422, "quantity: ожидается от 1 до 10000");
        return n;
    }

    private static long longOf(String raw) {
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            throw new Fail(422, "productId: ожидается число");
        }
    }

    private static Reply plainScan(Call c, JsonObject deal, JsonObject body) {
        scanning(deal);
        JsonObject pallet = openPallet(deal, Call.need(body, "palletBarcode"));
        String code = Call.need(body, "productBarcode").trim();
        int qty = quantity(body);
        List<JsonObject> found = candidates(c.tenant, deal, code);
        if (found.isEmpty()) throw new Fail(404, "Товар со ШК " + code + " не найден в каталоге клиента");
        if (found.size() > 1) {
            JsonObject out = new JsonObject();
            out.addProperty("ok", false);
            out.addProperty("code", "RECEIVING_BARCODE_AMBIGUOUS");
            out.addProperty("error", "ШК " + code + " есть у нескольких товаров клиента — выберите товар");
            return Reply.json(409, out);
        }
        add(deal, pallet, found.get(0).get("id").getAsLong(), qty);
        return Reply.ok(scanned(c.tenant, deal, pallet, found.get(0), false));
    }

    /** The intent form: the chosen product, applied once per choiceScanId. */
    private Reply choice(Call c, JsonObject deal, JsonObject body) {
        String key = c.slug() + "/" + Call.need(body, "choiceScanId");
        JsonObject done = choices.get(key);
        if (done != null) {
            JsonObject again = done.deepCopy();
            again.addProperty("idempotentReplay", true);
            return Reply.ok(again);
        }
        try {
            scanning(deal);
        } catch (Fail f) {
            return notApplied(f.status, f.getMessage());
        }
        JsonObject pallet = pallet(deal, Call.need(body, "palletBarcode"));
        if (pallet == null || !pallet.get("status").getAsString().equals("open")) {
            return notApplied(409, "Короб / паллета закрыт или не найден. Ничего не принято");
        }
        JsonElement id = body.get("productId");
        JsonObject product = id == null || !id.isJsonPrimitive() ? null : StandIn.byId(c.tenant, "products", id.getAsLong());
        String code = Call.need(body, "productBarcode").trim();
        if (product == null || !candidates(c.tenant, deal, code).contains(product)) {
            return notApplied(422, "Этот товар не подходит к ШК " + code + ". Ничего не принято");
        }
        add(deal, pallet, product.get("id").getAsLong(), quantity(body));
        JsonObject out = scanned(c.tenant, deal, pallet, product, false);
        choices.put(key, out.deepCopy());
        return Reply.ok(out);
    }

    private static Reply notApplied(int status, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", message);
        out.addProperty("choiceNotApplied", true);
        return Reply.json(status, out);
    }

    private static JsonObject scanned(JsonObject tenant, JsonObject deal, JsonObject pallet, JsonObject product, boolean replay) {
        JsonObject p = new JsonObject();
        p.add("id", product.get("id"));
        p.add("name", product.get("name"));
        p.add("imageUrl", product.get("imageUrl"));
        p.add("article", product.get("article"));
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("product", p);
        out.add("pallet", container(tenant, deal, pallet));
        out.addProperty("idempotentReplay", replay);
        return out;
    }

    // ---- reconciliation and finishing ----

    private static JsonArray reconciliation(JsonObject tenant, JsonObject deal) {
        Map<Long, Integer> expected = expected(deal);
        Map<Long, Integer> received = received(deal);
        Map<Long, Boolean> all = new LinkedHashMap<>();
        for (long id : expected.keySet()) all.put(id, true);
        for (long id : received.keySet()) all.putIfAbsent(id, false);
        JsonArray rows = new JsonArray();
        for (var e : all.entrySet()) {
            int exp = expected.getOrDefault(e.getKey(), 0);
            int got = received.getOrDefault(e.getKey(), 0);
            JsonObject product = StandIn.byId(tenant, "products", e.getKey());
            JsonObject r = new JsonObject();
            r.addProperty("productId", e.getKey());
            if (product != null) {
                r.add("name", product.get("name"));
                r.add("article", product.get("article"));
                r.addProperty("barcode", firstBarcode(product));
            }
            r.addProperty("expected", exp);
            r.addProperty("received", got);
            r.addProperty("diff", got - exp);
            r.addProperty("status", got == exp ? "match" : got > exp ? "surplus" : got == 0 ? "missing" : "shortage");
            r.addProperty("notDeclared", !e.getValue());
            rows.add(r);
        }
        return rows;
    }

    private static Reply finish(Call c, JsonObject deal) {
        JsonObject body = c.json();
        String target = Call.str(body, "stockTarget");
        if (target == null) target = "warehouse";
        if (!target.equals("warehouse") && !target.equals("fbs")) throw new Fail(422, "stockTarget: ожидается warehouse или fbs");
        if (target.equals("fbs") && !fbsAvailable(deal)) throw new Fail(409, "Для этой поставки склад ФБС недоступен");
        int qty = 0;
        for (int q : received(deal).values()) qty += q;
        if (qty == 0) throw new Fail(409, "Не принято ни одного короба / паллеты");
        String codes = ReceivingMarking.missingCodes(c.tenant, deal);
        if (!codes.isEmpty()) throw new Fail(409, codes);
        // Empty boxes / pallets are dropped (their labels go back to unused).
        JsonArray kept = new JsonArray();
        for (JsonObject p : pallets(deal)) if (!p.getAsJsonArray("items").isEmpty()) kept.add(p);
        deal.add("receivingPallets", kept);
        deal.addProperty("stockTarget", target);
        finishDelivery(c.tenant, deal);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("message", "Приёмка завершена");
        out.addProperty("stockTarget", target);
        out.addProperty("stockTargetMessage", target.equals("fbs")
            ? "На склад ФБС: " + qty + " шт." : "На основной склад: " + qty + " шт.");
        return Reply.ok(out);
    }

    /**
     * Finishes the delivery's receiving (either receiving's finish): its boxes with goods and no place go to the
     * buffer, where putaway finds them, and with no box of it waiting there the delivery is placed as well.
     */
    static void finishDelivery(JsonObject tenant, JsonObject deal) {
        for (JsonObject p : pallets(deal)) {
            if (p.getAsJsonArray("items").isEmpty() || Call.str(p, "locationAddress") != null) continue;
            p.addProperty("status", "buffer");
            p.addProperty("locationAddress", bufferAddress(tenant));
        }
        deal.addProperty("receivingFinishedAt", Instant.now().toString());
        deal.addProperty("status", "placing");
        Putaway.complete(deal);
    }

    private static String bufferAddress(JsonObject tenant) {
        for (JsonObject cell : StandIn.list(tenant, "cells")) if ("buffer".equals(Call.str(cell, "zone"))) return cell.get("address").getAsString();
        return "";
    }

    // ---- placing into cells ----

    /** The rows (address without its last part) where the client's goods lie: boxes, pallets, placed receiving pallets. */
    private static List<String> clientRows(JsonObject tenant, long clientId) {
        List<String> out = new ArrayList<>();
        for (String list : new String[] {"boxes", "pallets"}) {
            for (JsonObject o : StandIn.list(tenant, list)) {
                String at = Call.str(o, "location");
                if (at != null && o.get("clientId").getAsLong() == clientId) out.add(row(at));
            }
        }
        for (JsonObject deal : StandIn.list(tenant, "deals")) {
            if (deal.get("clientId").getAsLong() != clientId) continue;
            for (JsonObject p : pallets(deal)) if (p.get("status").getAsString().equals("stored")) out.add(row(p.get("locationAddress").getAsString()));
        }
        return out;
    }

    private static String row(String address) {
        int dash = address.lastIndexOf('-');
        return (dash < 0 ? address : address.substring(0, dash)).toUpperCase();
    }

    /** Free storage cells; those in a row with the client's goods are preferred and come first. */
    private static JsonArray suggestions(JsonObject tenant, long clientId) {
        List<String> rows = clientRows(tenant, clientId);
        List<JsonObject> preferred = new ArrayList<>();
        List<JsonObject> other = new ArrayList<>();
        for (JsonObject cell : Placement.freeCells(tenant)) {
            JsonObject o = new JsonObject();
            o.add("id", cell.get("id"));
            o.add("address", cell.get("address"));
            o.add("barcode", cell.get("barcode"));
            boolean near = rows.contains(row(cell.get("address").getAsString()));
            o.addProperty("preferred", near);
            (near ? preferred : other).add(o);
        }
        preferred.addAll(other);
        JsonArray out = new JsonArray();
        for (JsonObject o : preferred.subList(0, Math.min(preferred.size(), MAX_SUGGESTIONS))) out.add(o);
        return out;
    }

    private Reply place(Call c) {
        JsonObject deal = deal(c);
        JsonObject body = c.json();
        String code = Call.need(body, "palletBarcode").trim();
        if (!deal.has("receivingFinishedAt") || status(deal).equals("cancelled")) {
            throw new Fail(409, "Сначала завершите приёмку");
        }
        JsonObject pallet = pallet(deal, code);
        if (pallet == null || !pallet.get("status").getAsString().equals("buffer")) {
            throw new Fail(409, "Короб / паллета " + code + " не ждёт размещения");
        }
        long clientId = deal.get("clientId").getAsLong();
        JsonObject cell = null;
        String asked;
        if (body.has("locationId")) {
            asked = body.get("locationId").getAsString();
            cell = StandIn.byId(c.tenant, "cells", body.get("locationId").getAsLong());
        } else {
            asked = Call.str(body, "cellBarcode") != null ? Call.str(body, "cellBarcode") : Call.need(body, "cellAddress");
            for (JsonObject o : StandIn.list(c.tenant, "cells")) {
                String field = Call.str(body, "cellBarcode") != null ? "barcode" : "address";
                if (o.get(field).getAsString().equalsIgnoreCase(asked.trim())) cell = o;
            }
        }
        if (cell == null) return refusePlace(404, "Ячейка " + asked + " не найдена", c.tenant, clientId);
        String address = cell.get("address").getAsString();
        if (!"storage".equals(Call.str(cell, "zone"))) return refusePlace(409, "Ячейка " + address + " — не ячейка хранения", c.tenant, clientId);
        if (!WarehouseLookup.cellSummary(c.tenant, address, code).getAsJsonObject("compatibility").get("ok").getAsBoolean()) {
            return refusePlace(409, "В ячейке " + address + " товар другого клиента — смешивать клиентов в одной ячейке нельзя", c.tenant, clientId);
        }
        pallet.addProperty("status", "stored");
        pallet.addProperty("locationAddress", address);
        pallet.addProperty("placedAt", Instant.now().toString());
        pallet.add("placedBy", c.staff.get("id"));
        boolean all = pallets(deal).stream().noneMatch(p -> p.get("status").getAsString().equals("buffer"));
        Putaway.complete(deal);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("cellAddress", address);
        out.addProperty("fullyPlaced", all);
        return Reply.ok(out);
    }

    private static Reply refusePlace(int status, String message, JsonObject tenant, long clientId) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", message);
        out.add("suggestions", suggestions(tenant, clientId));
        return Reply.json(status, out);
    }

    // ---- cancelling ----

    private static String cancelBlocker(JsonObject deal) {
        if (status(deal).equals("cancelled")) return "Приёмка уже отменена";
        if (deal.has("receivingFinishedAt")) {
            return "Приёмку уже нельзя отменить — товар принят на остаток.";
        }
        if (!status(deal).equals("receiving")) return "Сделка не в приёмке";
        return "";
    }

    private static JsonObject cancelPreview(JsonObject tenant, JsonObject deal) {
        String blocker = cancelBlocker(deal);
        Map<Long, Integer> received = received(deal);
        int qty = 0;
        JsonArray items = new JsonArray();
        for (var e : received.entrySet()) {
            JsonObject product = StandIn.byId(tenant, "products", e.getKey());
            JsonObject i = new JsonObject();
            i.addProperty("productId", e.getKey());
            if (product != null) {
                i.add("productName", product.get("name"));
                i.add("article", product.get("article"));
            }
            i.addProperty("quantity", e.getValue());
            items.add(i);
            qty += e.getValue();
        }
        // Stock is written only when receiving finishes, and then cancelling is blocked.
        JsonObject impact = new JsonObject();
        impact.addProperty("stockRows", 0);
        impact.addProperty("stockQty", 0);
        impact.addProperty("cellsToFree", 0);
        impact.addProperty("pallets", pallets(deal).size());
        impact.add("cells", new JsonArray());
        impact.add("clients", new JsonArray());
        impact.add("items", items);
        JsonObject out = new JsonObject();
        out.addProperty("allowed", blocker.isEmpty());
        if (!blocker.isEmpty()) {
            JsonObject b = new JsonObject();
            b.addProperty("error", blocker);
            out.add("blocker", b);
        }
        out.add("impact", impact);
        out.addProperty("summary", "Приёмка #" + deal.get("id").getAsString() + ": " + pallets(deal).size()
            + " коробов / паллет, " + qty + " шт в них");
        return out;
    }
}
