// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Marking-code duplicates (/api/v1/kiz-duplicate; the printer settings are the Printers area):
// GET /capabilities, POST /tsd-physical {operationId, code, printerId} that prints a physical copy
// of a DataMatrix through a print job, and GET /{operationId} that reads an operation back. The
// operations are the tenant's "kizDuplicates"; a code is copied once.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Registers three tenant routes on the StandIn and keeps each duplicate operation as a JsonObject
 * in the tenant's "kizDuplicates" array; the operation record itself holds only the SHA-256 hex of
 * the code. A POST whose operationId is already stored replays that operation's answer, or gives
 * 409 when actor, code hash or printer differ. A refusal (missing or disabled printer, a code not
 * shaped as 01, 14 digits, 21 and more, or an earlier print job for the same hash that is not
 * failed, expired or cancelled) is still recorded, with noEffect set. GET returns only the
 * caller's own operation, advancing its print job first.
 */
final class KizDuplicate {
    private static final String BASE = "/api/v1/kiz-duplicate";
    /** Replies carry explicit nulls (requestIdentity.clientId), which the shared Gson leaves out. */
    private static final Gson NULLS = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    KizDuplicate(StandIn s) {
        s.tenant("GET", BASE + "/capabilities", true, c -> {
            JsonObject out = new JsonObject();
            out.addProperty("physicalCopyVersion", 1);
            out.addProperty("actorId", c.staff.get("id").getAsInt());
            return Reply.ok(out);
        });
        s.tenant("POST", BASE + "/tsd-physical", true, this::physical);
        s.tenant("GET", BASE + "/([^/]+)", true, c -> {
            JsonObject op = operation(c.tenant, c.group(1));
            if (op == null || op.get("actorId").getAsLong() != c.staff.get("id").getAsLong()) {
                throw new Fail(404, "Операция ещё не принята сервером — продолжите запрос");
            }
            if (op.has("jobId")) PrintJobs.advance(c.tenant, PrintJobs.job(c.tenant, op.get("jobId").getAsString()));
            return reply(c.tenant, op);
        });
    }

    private Reply physical(Call c) throws Exception {
        JsonObject body = c.json();
        String operationId = Call.need(body, "operationId");
        String code = Call.str(body, "code");
        String printerId = Call.need(body, "printerId");
        try {
            if (!UUID.fromString(operationId).toString().equals(operationId)) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            throw new Fail(422, "operationId: ожидается UUID");
        }
        if (code == null || code.isEmpty() || code.length() > 2048) throw new Fail(422, "code: от 1 до 2048 символов");
        String sha = sha256(code);
        long actor = c.staff.get("id").getAsLong();
        JsonObject known = operation(c.tenant, operationId);
        if (known != null) {
            // The same operation sent again answers as it stands; another code under its id is refused.
            if (known.get("actorId").getAsLong() != actor || !known.get("codeSha256").getAsString().equals(sha)
                || !known.get("printerId").getAsString().equals(printerId)) {
                throw new Fail(409, "operationId уже использован для другой марки");
            }
            return reply(c.tenant, known);
        }
        JsonObject op = new JsonObject();
        op.addProperty("operationId", operationId);
        op.addProperty("actorId", actor);
        op.addProperty("codeSha256", sha);
        op.addProperty("printerId", printerId);
        op.addProperty("createdAt", Instant.now().toString());
        JsonObject printer = PrintJobs.printer(c.tenant, printerId);
        if (printer == null || !printer.get("enabled").getAsBoolean()) {
            refused(op, "printer", PrintJobs.PRINTER_GONE);
        } else if (!code.matches("01\\d{14}21.+")) {
            refused(op, "code", "Это не полный код марки — отсканируйте DataMatrix с товара");
        } else if (printed(c.tenant, sha)) {
            refused(op, "already", "Дубль этой марки уже печатали — второй раз копия не печатается. Проверьте принтер.");
        } else {
            // An offline print program takes no job: 409, and nothing is recorded, so the same
            // request can be sent again once the program is back.
            JsonObject job = PrintJobs.create(c, printerId, "kiz");
            job.addProperty("operationId", operationId);
            op.add("jobId", job.get("jobId"));
            op.addProperty("ok", true);
            op.addProperty("reason", "");
            op.addProperty("printerName", printer.get("name").getAsString());
        }
        if (!c.tenant.has("kizDuplicates")) c.tenant.add("kizDuplicates", new JsonArray());
        c.tenant.getAsJsonArray("kizDuplicates").add(op);
        return reply(c.tenant, op);
    }

    private static void refused(JsonObject op, String reason, String warning) {
        op.addProperty("ok", false);
        op.addProperty("reason", reason);
        op.addProperty("warning", warning);
        op.addProperty("noEffect", true);
    }

    /** A copy of this code went to a printer before (and did not fail). */
    private static boolean printed(JsonObject tenant, String sha) {
        for (JsonObject op : StandIn.list(tenant, "kizDuplicates")) {
            if (!op.get("codeSha256").getAsString().equals(sha) || !op.has("jobId")) continue;
            JsonObject job = PrintJobs.job(tenant, op.get("jobId").getAsString());
            if (job != null && !List.of("failed", "expired", "cancelled").contains(job.get("state").getAsString())) return true;
        }
        return false;
    }

    private static JsonObject operation(JsonObject tenant, String operationId) {
        for (JsonObject op : StandIn.list(tenant, "kizDuplicates")) {
            if (op.get("operationId").getAsString().equals(operationId)) return op;
        }
        return null;
    }

    private static Reply reply(JsonObject tenant, JsonObject op) {
        JsonObject out = new JsonObject();
        out.add("ok", op.get("ok"));
        out.add("reason", op.get("reason"));
        if (op.has("warning")) out.add("warning", op.get("warning"));
        out.add("operationId", op.get("operationId"));
        out.addProperty("physicalCopyVersion", 1);
        JsonObject identity = new JsonObject();
        identity.add("operationId", op.get("operationId"));
        identity.add("actorId", op.get("actorId"));
        identity.add("codeSha256", op.get("codeSha256"));
        identity.add("printerId", op.get("printerId"));
        identity.add("clientId", JsonNull.INSTANCE);
        out.add("requestIdentity", identity);
        boolean noEffect = op.has("noEffect");
        if (op.has("jobId")) {
            JsonObject job = PrintJobs.job(tenant, op.get("jobId").getAsString());
            JsonObject j = new JsonObject();
            for (String key : List.of("jobId", "state", "printerId")) j.add(key, job.get(key));
            out.add("job", j);
            JsonObject printer = new JsonObject();
            printer.add("name", op.get("printerName"));
            out.add("printer", printer);
        }
        out.addProperty("terminal", noEffect);
        out.addProperty("noEffect", noEffect);
        return new Reply(200, Reply.JSON, NULLS.toJson(out).getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>());
    }

    private static String sha256(String code) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
