// Stand-in for the tenant cabinet server and the login router, which can't be had here.
// HTTPS on 127.0.0.1:443 (the names are pointed here by a hosts file), state in memory, seeded
// from stubs/data.json. Usable in-process (start/stop) or from the command line (stubs/run).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    public static final String ROUTER_HOST = "auth.tenants.example";
    public static final String TENANT_DOMAIN = ".cabinet.example";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A request handler; it may throw {@link Fail} to answer {"detail": ...}. */
    public interface Handler {
        Reply handle(Call c) throws Exception;
    }

    private record Route(boolean router, String method, Pattern path, boolean auth, Handler handler) {}

    final JsonObject data;
    final Auth auth;
    final Downloads downloads;
    private final List<Route> routes = new ArrayList<>();
    private HttpsServer server;
    private ExecutorService pool;

    private StandIn(JsonObject data) {
        this.data = data;
        // Each area registers its routes in its constructor; further areas are added here alike.
        auth = new Auth(this);
        new Settings(this);
        new Products(this);
        new Diagnostics(this);
        downloads = new Downloads(this);
        new Images(this);
        new Printers(this);
        new Picking(this);
        new Shipout(this);
        new FboShipping(this);
        new Shipments(this);
        new FbsScanner(this);
        new Packing(this);
        new PrintJobs(this);
        new KizDuplicate(this);
        new Storage(this);
        new Inventory(this);
        new WarehouseLookup(this);
        new DealLayout(this);
        new Receiving(this);
        new Arrival(this);
        new ReceivingV2(this);
        new ReceivingMarking(this);
        new Putaway(this);
        new Placement(this);
        new Health(this);
    }

    /** A route on a tenant host (<slug>.cabinet.example); path is a regex over the whole path. */
    public void tenant(String method, String path, boolean auth, Handler handler) {
        routes.add(new Route(false, method, Pattern.compile(path), auth, handler));
    }

    /** A route on the login router (auth.tenants.example); never authenticated. */
    public void router(String method, String path, Handler handler) {
        routes.add(new Route(true, method, Pattern.compile(path), false, handler));
    }

    // ---- in-process API for tests ----

    /**
     * Starts on 127.0.0.1:443 (or the loopback address named by -Dstandin.address, which the
     * hosts file must name too). The TLS key is the PKCS12 file named by -Dstandin.keystore
     * (default target/standin/standin.p12, password "standin"); it is made with keytool if missing.
     */
    public static StandIn start(Path dataFile) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        StandIn s = new StandIn(data);
        Path key = Path.of(System.getProperty("standin.keystore", "target/standin/standin.p12"));
        char[] pass = System.getProperty("standin.storepass", "standin").toCharArray();
        ensureKey(key, new String(pass));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(key)) {
            ks.load(in, pass);
        }
        // The JDK's own TLS, by name: under Robolectric another provider comes first, and its
        // engine stalls the JDK's HttpsServer.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        warmUp(ssl);
        String address = System.getProperty("standin.address", "127.0.0.1");
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), 443), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.server.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.pool);
        s.server.start();
        log("standin listening on https://" + address + ":443 (" + ROUTER_HOST + ", *" + TENANT_DOMAIN + ")");
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        log("standin stopped");
    }

    /** The last e-mail code made for this address (lower-cased), or null. */
    public String lastCode(String email) {
        return auth.lastCode(email);
    }

    /** The QR token ("TDS1.…") issued at start to the staff member with this id, or null. */
    public String qrToken(int staffId) {
        return auth.qrToken(staffId);
    }

    /** An access token for this staff member, as the login would give; a negative ttl gives an expired one. */
    public String accessToken(int staffId, long ttlSeconds) {
        return auth.issue(staffId, ttlSeconds);
    }

    public String accessToken(int staffId) {
        return accessToken(staffId, Auth.TTL_SECONDS);
    }

    /** The live state of a tenant (change it only while no request is running), or null. */
    public JsonObject tenant(String slug) {
        for (JsonElement t : data.getAsJsonArray("tenants")) {
            if (slug.equals(t.getAsJsonObject().get("slug").getAsString())) return t.getAsJsonObject();
        }
        return null;
    }

    /** Serves these bytes as the tenant's update package and names it in its manifest. */
    public void publishPackage(String slug, String version, int versionCode, byte[] apk) {
        synchronized (this) {
            downloads.publish(tenant(slug), version, versionCode, apk);
        }
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs/data.json"));
        Thread.currentThread().join();
    }

    // ---- helpers shared by the areas ----

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static JsonObject byId(JsonObject tenant, String list, long id) {
        JsonArray items = tenant.getAsJsonArray(list);
        if (items == null) return null;
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsLong() == id) return o;
        }
        return null;
    }

    static List<JsonObject> list(JsonObject tenant, String list) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray items = tenant.getAsJsonArray(list);
        if (items != null) for (JsonElement e : items) out.add(e.getAsJsonObject());
        return out;
    }

    List<JsonObject> tenants() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement t : data.getAsJsonArray("tenants")) out.add(t.getAsJsonObject());
        return out;
    }

    static String baseUrl(JsonObject tenant) {
        return tenant.has("baseUrl") ? tenant.get("baseUrl").getAsString()
            : "https://" + tenant.get("slug").getAsString() + TENANT_DOMAIN;
    }

    private JsonObject tenantByHost(String host) {
        for (JsonObject t : tenants()) {
            if (baseUrl(t).equalsIgnoreCase("https://" + host)) return t;
        }
        return host.endsWith(TENANT_DOMAIN) ? tenant(host.substring(0, host.length() - TENANT_DOMAIN.length())) : null;
    }

    private void serve(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        Reply reply;
        try {
            reply = dispatch(ex, host);
        } catch (Fail f) {
            reply = Reply.detail(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.detail(500, "Ошибка заглушки: " + e);
        }
        for (var h : reply.headers().entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", reply.type());
        byte[] body = reply.body();
        ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
        log(ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + reply.status());
    }

    private Reply dispatch(HttpExchange ex, String host) throws Exception {
        boolean router = host.equals(ROUTER_HOST);
        JsonObject tenant = router ? null : tenantByHost(host);
        if (!router && tenant == null) throw new Fail(404, "Кабинет не найден: " + host);
        String path = ex.getRequestURI().getPath();
        boolean pathKnown = false;
        for (Route r : routes) {
            if (r.router() != router) continue;
            Matcher m = r.path().matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method().equals(ex.getRequestMethod())) continue;
            Call c = new Call(this, ex, tenant, m);
            synchronized (this) {
                if (r.auth()) c.staff = auth.staffOf(c);
                return r.handler().handle(c);
            }
        }
        throw pathKnown ? new Fail(405, "Method Not Allowed") : new Fail(404, "Not Found");
    }

    /**
     * Under Robolectric, Conscrypt becomes the first security provider, and while it is, the JDK's
     * TLS classes fail to initialise (they ask it for EC parameters it has not). So they are
     * initialised here, once, with it set aside if it is already there.
     */
    private static void warmUp(SSLContext ssl) {
        Provider[] all = Security.getProviders();
        int at = 0;
        while (at < all.length && !all[at].getName().equals("Conscrypt")) at++;
        if (at < all.length) Security.removeProvider("Conscrypt");
        try {
            ssl.createSSLEngine();
        } finally {
            if (at < all.length) Security.insertProviderAt(all[at], at + 1);
        }
    }

    private static void ensureKey(Path key, String pass) throws IOException, InterruptedException {
        if (Files.exists(key)) return;
        if (key.toAbsolutePath().getParent() != null) Files.createDirectories(key.toAbsolutePath().getParent());
        Process p = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-keystore", key.toString(), "-storetype", "PKCS12",
            "-storepass", pass, "-keypass", pass, "-alias", "standin",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin",
            "-ext", "SAN=dns:" + ROUTER_HOST + ",dns:*" + TENANT_DOMAIN + ",dns:acme" + TENANT_DOMAIN)
            .inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed for " + key);
    }
}
