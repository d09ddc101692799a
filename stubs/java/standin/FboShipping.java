// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// FBO shipping of deals (/api/v1/deal/...): the deal calendar by delivery date, boxes/pallets and
// comment, photos of the load, and completion with the client notification. A deal seeded with
// "deliveryInDays" gets its deliveryDate counted from today when the stand-in starts.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Locale;

final class FboShipping {
    private static final String BASE = "/api/v1/deal";

    FboShipping(StandIn s) {
        for (JsonObject t : s.tenants()) {
            for (JsonObject deal : StandIn.list(t, "deals")) {
                if (deal.has("deliveryInDays")) {
                    deal.addProperty("deliveryDate", LocalDate.now().plusDays(deal.get("deliveryInDays").getAsLong()).toString());
                }
            }
        }
        s.tenant("GET", BASE + "/calendar", true, FboShipping::calendar);
        s.tenant("POST", BASE + "/update-general-info", true, FboShipping::update);
        s.tenant("POST", BASE + "/shipping-photo/(\\d+)", true, c -> {
            JsonObject deal = open(c.tenant, Long.parseLong(c.group(1)));
            multipartFile(c, "photo");
            deal.addProperty("shippingPhotos", count(deal, "shippingPhotos") + 1);
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.addProperty("photos", count(deal, "shippingPhotos"));
            return Reply.ok(out);
        });
        s.tenant("POST", BASE + "/shipping-complete/(\\d+)", true, FboShipping::complete);
    }

    /** ?from_date&to_date (yyyy-MM-dd, both inclusive): deals delivered in that window. */
    private static Reply calendar(Call c) {
        LocalDate from = date(c, "from_date");
        LocalDate to = date(c, "to_date");
        LocalDate today = LocalDate.now();
        JsonArray rows = new JsonArray();
        for (JsonObject deal : StandIn.list(c.tenant, "deals")) {
            LocalDate day = LocalDate.parse(deal.get("deliveryDate").getAsString());
            if (day.isBefore(from) || day.isAfter(to)) continue;
            JsonObject row = new JsonObject();
            row.add("id", deal.get("id"));
            JsonObject client = StandIn.byId(c.tenant, "clients", deal.get("clientId").getAsLong());
            row.addProperty("clientName", client == null ? "" : client.get("name").getAsString());
            JsonObject warehouse = new JsonObject();
            warehouse.add("name", deal.get("warehouse"));
            row.add("shippingWarehouse", warehouse);
            JsonObject market = new JsonObject();
            market.add("key", deal.get("marketplace"));
            row.add("baseMarketplace", market);
            row.add("deliveryDate", deal.get("deliveryDate"));
            row.addProperty("overdue", day.isBefore(today) && !"shipped".equals(deal.get("status").getAsString()));
            int packing = 0;
            for (JsonObject box : StandIn.list(c.tenant, "boxes")) {
                if (box.has("dealId") && box.get("dealId").getAsLong() == deal.get("id").getAsLong()) packing++;
            }
            row.addProperty("packingBoxes", packing);
            row.addProperty("shippingBoxes", count(deal, "shippingBoxes"));
            row.addProperty("shippingPallets", count(deal, "shippingPallets"));
            row.add("supplyType", deal.get("supplyType"));
            rows.add(row);
        }
        JsonObject out = new JsonObject();
        out.add("deals", rows);
        return Reply.ok(out);
    }

    /** {dealId, data: {shippingBoxes?, shippingPallets?, shippingComment?}}. */
    private static Reply update(Call c) {
        JsonObject body = c.json();
        if (!body.has("dealId") || !body.get("dealId").isJsonPrimitive()) throw new Fail(422, "dealId: обязательное поле");
        JsonObject deal = open(c.tenant, body.get("dealId").getAsLong());
        if (!body.has("data") || !body.get("data").isJsonObject()) throw new Fail(422, "data: ожидается объект");
        for (var e : body.getAsJsonObject("data").entrySet()) {
            switch (e.getKey()) {
                case "shippingBoxes", "shippingPallets" -> {
                    int n = e.getValue().getAsInt();
                    if (n < 0) throw new Fail(422, e.getKey() + ": не меньше 0");
                    deal.addProperty(e.getKey(), n);
                }
                case "shippingComment" -> deal.addProperty("shippingComment", e.getValue().getAsString());
                default -> throw new Fail(422, "data." + e.getKey() + ": поле не меняется");
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        return Reply.ok(out);
    }

    /** {comment, driverName?, driverPhone?, carDescription?, carNumber?}: ships the deal and tells the client. */
    private static Reply complete(Call c) {
        JsonObject deal = open(c.tenant, Long.parseLong(c.group(1)));
        JsonObject body = c.json();
        int photos = count(deal, "shippingPhotos");
        if (count(deal, "shippingBoxes") + count(deal, "shippingPallets") + photos == 0) {
            throw new Fail(422, "Укажите коробы, паллеты или добавьте фото");
        }
        for (String key : new String[] {"comment", "driverName", "driverPhone", "carDescription", "carNumber"}) {
            String v = Call.str(body, key);
            if (v != null && !v.isBlank()) deal.addProperty(key.equals("comment") ? "shippingComment" : key, v);
        }
        deal.addProperty("status", "shipped");
        deal.addProperty("shippedAt", Instant.now().toString());
        deal.add("shippedBy", c.staff.get("id"));
        JsonObject client = StandIn.byId(c.tenant, "clients", deal.get("clientId").getAsLong());
        boolean chat = client != null && client.has("telegramChatId");
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("tgSent", chat);
        out.addProperty("noChat", !chat);
        out.addProperty("photosSent", chat ? photos : 0);
        out.addProperty("photosTotal", photos);
        return Reply.ok(out);
    }

    /** The deal, if it exists and is not shipped yet. */
    private static JsonObject open(JsonObject tenant, long id) {
        JsonObject deal = StandIn.byId(tenant, "deals", id);
        if (deal == null) throw new Fail(404, "Сделка не найдена");
        if ("shipped".equals(deal.get("status").getAsString())) throw new Fail(409, "Отгрузка по сделке уже завершена");
        return deal;
    }

    private static int count(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static LocalDate date(Call c, String name) {
        try {
            return LocalDate.parse(c.query.getOrDefault(name, ""));
        } catch (RuntimeException e) {
            throw new Fail(422, name + ": ожидается дата ГГГГ-ММ-ДД");
        }
    }

    /** The bytes of the named file part of a multipart/form-data body; a missing or empty part is 422. */
    static byte[] multipartFile(Call c, String field) {
        String type = String.valueOf(c.header("Content-Type"));
        int at = type.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (!type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || at < 0) {
            throw new Fail(422, "Ожидается multipart/form-data");
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "").trim();
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the split.
        String raw = new String(c.body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            if (!headers.contains("name=\"" + field + "\"")) continue;
            String data = part.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            if (data.isEmpty()) break;
            if (!headers.toLowerCase(Locale.ROOT).contains("content-type: image/")) throw new Fail(415, "Файл должен быть изображением");
            return data.getBytes(StandardCharsets.ISO_8859_1);
        }
        throw new Fail(422, field + ": файл не передан");
    }
}
