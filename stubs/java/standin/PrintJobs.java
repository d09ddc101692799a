// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// Print jobs for the label printers (the list itself is the Printers area): POST
// /api/v1/settings/printers/{printerId}/fbs sends a packing label (or, with operationId and
// reprintReason, a reprint) and GET /api/v1/settings/printers/jobs/{jobId} reads a job. The stand-in
// also plays the station's print program: each read of a job moves it one state on
// (queued → delivering → spooled) while its station is online. Jobs are the tenant's "printJobs".
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.List;

final class PrintJobs {
    static final String PRINTER_GONE = "Выбранный принтер выключен или удалён";
    static final String AGENT_OFFLINE = "Нет связи с программой печати. Проверьте рабочий компьютер";
    private static final List<String> STEPS = List.of("queued", "delivering", "spooled");

    PrintJobs(StandIn s) {
        s.tenant("POST", "/api/v1/settings/printers/([^/]+)/fbs", true, this::fbs);
        s.tenant("GET", "/api/v1/settings/printers/jobs/([^/]+)", true, c -> {
            JsonObject job = job(c.tenant, c.group(1));
            if (job == null) throw new Fail(404, "Задание печати не найдено");
            advance(c.tenant, job);
            return Reply.ok(reply(job));
        });
    }

    private Reply fbs(Call c) {
        JsonObject body = c.json();
        String sessionId = Call.need(body, "sessionId");
        String intentId = Call.need(body, "intentId");
        String operationId = Call.str(body, "operationId");
        JsonObject session = Packing.find(c.tenant, sessionId);
        if (session == null) throw new Fail(404, "Смена не найдена");
        JsonObject intent = Packing.intent(session, intentId);
        if (intent == null) throw new Fail(404, "Этикетка не найдена");
        if (operationId == null) {
            // The label of the current step: one job per intent, sent again it answers the same job.
            for (JsonObject job : jobs(c.tenant)) {
                if (sessionId.equals(Call.str(job, "sessionId")) && intentId.equals(Call.str(job, "intentId"))
                    && Call.str(job, "operationId") == null) return Reply.ok(reply(job));
            }
            if (!Packing.state(session).equals("await_print_result") || !intent.get("status").getAsString().equals("pending")) {
                throw new Fail(409, "Этикетка уже не ждёт печати — обновите смену");
            }
        } else {
            for (JsonObject job : jobs(c.tenant)) {
                if (operationId.equals(Call.str(job, "operationId"))) {
                    if (!sessionId.equals(Call.str(job, "sessionId")) || !intentId.equals(Call.str(job, "intentId"))) {
                        throw new Fail(409, "operationId уже использован для другой этикетки");
                    }
                    return Reply.ok(reply(job));
                }
            }
            String reason = Call.need(body, "reprintReason").trim();
            if (reason.length() < 5 || reason.length() > 240) throw new Fail(422, "reprintReason: от 5 до 240 символов");
            if (!intent.get("status").getAsString().equals("succeeded")) throw new Fail(409, "Повторить можно только напечатанную этикетку");
        }
        JsonObject job = create(c, c.group(1), "fbs");
        job.addProperty("sessionId", sessionId);
        job.addProperty("intentId", intentId);
        if (operationId != null) {
            job.addProperty("operationId", operationId);
            job.addProperty("reprintReason", Call.str(body, "reprintReason").trim());
        }
        return Reply.ok(reply(job));
    }

    /** A new queued job on this printer, or the 409 the print service gives when it can't take one. */
    static JsonObject create(Call c, String printerId, String kind) {
        JsonObject printer = printer(c.tenant, printerId);
        if (printer == null || !printer.get("enabled").getAsBoolean()) throw new Fail(409, PRINTER_GONE);
        if (!online(c.tenant, printer)) throw new Fail(409, AGENT_OFFLINE);
        if (!c.tenant.has("printJobs")) c.tenant.add("printJobs", new JsonArray());
        JsonArray all = c.tenant.getAsJsonArray("printJobs");
        JsonObject job = new JsonObject();
        job.addProperty("jobId", "job-" + (all.size() + 1));
        job.addProperty("printerId", printerId);
        job.add("stationId", printer.get("stationId"));
        job.addProperty("kind", kind);
        job.addProperty("state", "queued");
        job.add("staffId", c.staff.get("id"));
        job.addProperty("createdAt", Instant.now().toString());
        all.add(job);
        return job;
    }

    /** The print program takes the job one step on, if its station is online. */
    static void advance(JsonObject tenant, JsonObject job) {
        JsonObject printer = printer(tenant, job.get("printerId").getAsString());
        int at = STEPS.indexOf(job.get("state").getAsString());
        if (printer == null || at < 0 || at == STEPS.size() - 1 || !online(tenant, printer)) return;
        job.addProperty("state", STEPS.get(at + 1));
    }

    static JsonObject job(JsonObject tenant, String jobId) {
        for (JsonObject job : jobs(tenant)) if (job.get("jobId").getAsString().equals(jobId)) return job;
        return null;
    }

    static JsonObject printer(JsonObject tenant, String printerId) {
        for (JsonObject p : StandIn.list(tenant, "printers")) {
            if (p.get("printerId").getAsString().equals(printerId)) return p;
        }
        return null;
    }

    private static boolean online(JsonObject tenant, JsonObject printer) {
        for (JsonObject st : StandIn.list(tenant, "printStations")) {
            if (st.get("stationId").equals(printer.get("stationId"))) {
                return st.get("enabled").getAsBoolean() && st.get("online").getAsBoolean();
            }
        }
        return false;
    }

    private static List<JsonObject> jobs(JsonObject tenant) {
        return StandIn.list(tenant, "printJobs");
    }

    private static JsonObject reply(JsonObject job) {
        JsonObject out = new JsonObject();
        for (String key : List.of("jobId", "printerId", "state")) out.add(key, job.get(key));
        JsonElement op = job.get("operationId");
        if (op != null) out.add("operationId", op);
        return out;
    }
}
