// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// The tenant's print stations and label printers, as two readers of the app want them:
// GET /api/v1/settings/printers and POST /api/v1/kiz-duplicate/settings {"kind": "tds"}.
package standin;

import com.google.gson.JsonObject;

final class Printers {
    Printers(StandIn s) {
        s.tenant("GET", "/api/v1/settings/printers", true, c -> Reply.ok(catalog(c.tenant)));
        s.tenant("POST", "/api/v1/kiz-duplicate/settings", true, c -> {
            String kind = Call.need(c.json(), "kind");
            if (!kind.equals("tds")) throw new Fail(422, "kind: ожидается \"tds\"");
            JsonObject out = catalog(c.tenant);
            out.addProperty("kind", kind);
            return Reply.ok(out);
        });
    }

    /** {stations: [{stationId, name, enabled, online, defaultQueue, queues}], printers: [{printerId, stationId, ...}]}. */
    private static JsonObject catalog(JsonObject tenant) {
        JsonObject out = new JsonObject();
        out.add("stations", tenant.getAsJsonArray("printStations").deepCopy());
        out.add("printers", tenant.getAsJsonArray("printers").deepCopy());
        return out;
    }
}
