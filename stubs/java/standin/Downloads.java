// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// GET /downloads/tsd-package.json and GET /downloads/{file}, no token (as the app asks).
// The package is a file the stand-in holds: by default a small zip made from the tenant's
// "update" entry; size and sha256 of the manifest are computed from the bytes served, unless the
// entry records a sha256 of its own (as the cabinet records the hash of an upload).
// POST /api/v1/tsd/update-status {deviceId, deviceName, versionCode, versionName, lastUpdateTime,
// state, error} (token): the device's last update state, kept per device in "updateStatus".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Downloads {
    static final String APK_TYPE = "application/vnd.android.package-archive";

    /** "slug/file" → bytes. */
    private final Map<String, byte[]> held = new HashMap<>();

    Downloads(StandIn s) {
        s.tenant("GET", "/downloads/tsd-package\\.json", false, c -> {
            JsonObject update = update(c.tenant);
            String file = update.get("file").getAsString();
            byte[] bytes = file(c.tenant, file);
            JsonObject out = new JsonObject();
            out.add("applicationId", update.get("applicationId"));
            out.add("version", update.get("version"));
            out.add("versionCode", update.get("versionCode"));
            out.addProperty("file", file);
            out.addProperty("sha256", update.has("sha256") ? update.get("sha256").getAsString()
                : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            out.addProperty("size", bytes.length);
            out.add("builtAt", update.get("builtAt"));
            out.add("signerSha256", update.get("signerSha256"));
            return Reply.ok(out);
        });
        s.tenant("GET", "/downloads/([^/]+)", false, c -> {
            update(c.tenant);
            byte[] bytes = held.get(c.slug() + "/" + c.group(1));
            if (bytes == null) throw new Fail(404, "Файл не найден");
            return Reply.bytes(APK_TYPE, bytes);
        });
        s.tenant("POST", "/api/v1/tsd/update-status", true, c -> {
            JsonObject body = c.json();
            String deviceId = Call.need(body, "deviceId");
            Call.need(body, "state");
            JsonElement code = body.get("versionCode");
            if (code == null || !code.isJsonPrimitive() || !code.getAsJsonPrimitive().isNumber()) {
                throw new Fail(422, "versionCode: ожидается число");
            }
            if (!c.tenant.has("updateStatus")) c.tenant.add("updateStatus", new JsonArray());
            JsonArray rows = c.tenant.getAsJsonArray("updateStatus");
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (deviceId.equals(rows.get(i).getAsJsonObject().get("deviceId").getAsString())) rows.remove(i);
            }
            JsonObject row = body.deepCopy();
            row.add("staffId", c.staff.get("id"));
            rows.add(row);
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            return Reply.ok(out);
        });
    }

    void publish(JsonObject tenant, String version, int versionCode, byte[] apk) {
        JsonObject update = update(tenant);
        String file = "tds-" + version + ".apk";
        update.addProperty("version", version);
        update.addProperty("versionCode", versionCode);
        update.addProperty("file", file);
        update.remove("sha256");
        held.put(tenant.get("slug").getAsString() + "/" + file, apk.clone());
    }

    /** The tenant's update entry, its file named and held (made if not published). */
    private JsonObject update(JsonObject tenant) {
        JsonObject update = tenant.getAsJsonObject("update");
        if (update == null) throw new Fail(404, "Обновлений нет");
        if (!update.has("file")) update.addProperty("file", "tds-" + update.get("version").getAsString() + ".apk");
        file(tenant, update.get("file").getAsString());
        return update;
    }

    private byte[] file(JsonObject tenant, String file) {
        String key = tenant.get("slug").getAsString() + "/" + file;
        byte[] bytes = held.get(key);
        if (bytes == null) {
            bytes = pack(tenant.getAsJsonObject("update"));
            held.put(key, bytes);
        }
        return bytes;
    }

    /** A stand-in package: a zip naming the application, version and version code. */
    private static byte[] pack(JsonObject update) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry("META-INF/standin.properties");
            e.setTime(0);
            zip.putNextEntry(e);
            String text = "applicationId=" + update.get("applicationId").getAsString() + "\n"
                + "version=" + update.get("version").getAsString() + "\n"
                + "versionCode=" + update.get("versionCode").getAsInt() + "\n";
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
