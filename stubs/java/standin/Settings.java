// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// GET /api/v1/settings/public: the tenant's public switches (the app sends a token; none is needed).
package standin;

final class Settings {
    Settings(StandIn s) {
        s.tenant("GET", "/api/v1/settings/public", false, c -> Reply.ok(c.tenant.getAsJsonObject("settings").deepCopy()));
    }
}
