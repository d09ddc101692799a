// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Arrival of goods: POST /api/v1/receiving/mobile/arrival, multipart/form-data with clientId,
// boxes, pallets, comment and up to 5 "files" (photos); kept in the tenant's "arrivals".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Arrival {
    static final int MAX_PHOTOS = 5;
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private record Part(String name, String filename, byte[] bytes) {}

    Arrival(StandIn s) {
        s.tenant("POST", Receiving.BASE + "/arrival", true, c -> Receiving.reachable(c, Arrival::arrival));
    }

    private static Reply arrival(Call c) {
        String type = String.valueOf(c.header("Content-Type"));
        Matcher m = BOUNDARY.matcher(type);
        if (!type.startsWith("multipart/form-data") || !m.find()) throw new Fail(415, "Ожидается multipart/form-data");
        Map<String, String> fields = new LinkedHashMap<>();
        List<Part> photos = new ArrayList<>();
        for (Part part : parts(c.body, m.group(1))) {
            if (part.filename() != null) {
                if (!part.name().equals("files")) throw new Fail(422, part.name() + ": файлы принимаются только в поле files");
                photos.add(part);
            } else {
                fields.put(part.name(), new String(part.bytes(), StandardCharsets.UTF_8));
            }
        }
        if (photos.size() > MAX_PHOTOS) throw new Fail(422, "Не больше " + MAX_PHOTOS + " фото");
        JsonObject client = StandIn.byId(c.tenant, "clients", number(fields, "clientId", 1));
        if (client == null) throw new Fail(404, "Клиент не найден");
        int boxes = number(fields, "boxes", 0);
        int pallets = number(fields, "pallets", 0);
        if (boxes + pallets <= 0) throw new Fail(422, "Укажите число коробов или паллет");
        String comment = fields.getOrDefault("comment", "").trim();
        if (comment.length() > 500) throw new Fail(422, "comment: не длиннее 500 символов");
        JsonArray arrivals = Receiving.array(c.tenant, "arrivals");
        JsonObject arrival = new JsonObject();
        arrival.addProperty("id", arrivals.size() + 1);
        arrival.add("clientId", client.get("id"));
        arrival.addProperty("boxes", boxes);
        arrival.addProperty("pallets", pallets);
        arrival.addProperty("comment", comment);
        arrival.add("staffId", c.staff.get("id"));
        arrival.addProperty("createdAt", Instant.now().toString());
        JsonArray files = new JsonArray();
        for (Part photo : photos) {
            if (photo.bytes().length == 0) continue;
            JsonObject file = new JsonObject();
            file.addProperty("name", photo.filename());
            file.addProperty("size", photo.bytes().length);
            files.add(file);
        }
        arrival.add("photos", files);
        arrivals.add(arrival);
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.add("arrivalId", arrival.get("id"));
        out.addProperty("photosUploaded", files.size());
        return Reply.ok(out);
    }

    /** A non-negative integer field; absent gives 0, anything else not an integer is 422. */
    private static int number(Map<String, String> fields, String key, int min) {
        String v = fields.get(key);
        try {
            int n = Integer.parseInt(v == null ? "" : v.trim());
            if (n >= min) return n;
        } catch (NumberFormatException ignored) {
            // falls through to 422
        }
        throw new Fail(422, key + ": ожидается целое не меньше " + min);
    }

    /** The parts of a multipart body: headers up to the blank line, then the bytes up to the next boundary. */
    private static List<Part> parts(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        if (indexOf(body, first, 0) != 0) throw new Fail(422, "Тело не начинается с границы multipart");
        List<Part> out = new ArrayList<>();
        int at = first.length;
        while (true) {
            if (at + 2 <= body.length && body[at] == '-' && body[at + 1] == '-') return out;
            if (at + 2 > body.length || body[at] != '\r' || body[at + 1] != '\n') throw new Fail(422, "Неверная граница multipart");
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at + 2);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (end < 0) throw new Fail(422, "Незавершённая часть multipart");
            String headers = new String(body, at + 2, headersEnd - at - 2, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            if (!name.find()) throw new Fail(422, "Часть multipart без имени");
            Matcher filename = FILENAME.matcher(headers);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(body, headersEnd + 4, end - headersEnd - 4);
            out.add(new Part(name.group(1), filename.find() ? filename.group(1) : null, bytes.toByteArray()));
            at = end + delimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
