/*
 * Stands in for the transit-inspection portal server, the HTTPS web service the app's tasks,
 * threads and worker talk to (init, master data, deltas, commands, uploads, history, forms), which
 * can't be reached here. It listens on https://127.0.0.1:8443, answers from the data in seed.json
 * plus what was posted, keeps every request in memory, and replies in the JSON shapes the app
 * parses: RESULTS[...], ERRORS[{MSG_CODE, MSG_DESC}] or the named arrays each task reads.
 * Error codes as the app reads them: -1 data not parsed, -2 entity/staff/key not found,
 * -3 vehicle not found, -4 other record not found.
 *
 * Certificate: portal.p12 (PKCS12, password changeit), made with
 *   keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 36500
 *     -dname "CN=127.0.0.1, OU=portal stand-in" -ext "SAN=ip:127.0.0.1,dns:localhost"
 *     -storetype PKCS12 -keystore portal.p12 -storepass changeit
 * and the certificate imported again as trusted entry "portal-cert" (keytool -exportcert, -importcert),
 * so the same file is the trust store of the JVM under test (-Djavax.net.ssl.trustStore, pom.xml).
 * Standalone: java -cp target/classes:<android-all jar> portal.PortalServer
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public final class PortalServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8443;
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** The token the app replaces in agreement URLs (its URL_SUB1 string). */
    private static final String SUB1 = "{SUB1}";
    private static final long DAY = 86400000L;
    private static final String[] RESULT_ABBR = {"", "PASS", "PASSWARN", "FAIL"};

    /** A request as received: method, path, headers (upper-case names), body, and its JSON (the json= field or a JSON body) or null. */
    public static final class Stored {
        public final String method, path;
        public final Map<String, String> headers = new HashMap<>();
        public final byte[] body;
        public final JSONObject json;

        Stored(String method, String path, byte[] body, JSONObject json) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.json = json;
        }

        public String header(String name) {
            return headers.get(name.toUpperCase(Locale.US));
        }
    }

    private static HttpsServer server;
    private static JSONObject db;
    private static long loadedAt;
    private static long nextId;
    private static final List<Stored> received = new ArrayList<>();
    private static final Map<String, List<Stored>> posts = new LinkedHashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, Boolean> reinit = new HashMap<>();

    private PortalServer() {
    }

    // ---------------------------------------------------------------- API for tests and start

    /** Starts the server on 127.0.0.1:8443 with the seed loaded; does nothing when it runs already. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            if (db == null) {
                reset();
            }
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(System.getProperty("portal.keystore", "stubs/portal/portal.p12"))) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD);
            final SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Under Robolectric, Conscrypt is the first security provider and SunJSSE can't build its
            // static tables through it: the first SSLEngine is made while Conscrypt stands aside.
            Provider conscrypt = Security.getProvider("Conscrypt");
            int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
            if (conscrypt != null) {
                Security.removeProvider(conscrypt.getName());
            }
            try {
                ssl.createSSLEngine();
            } finally {
                if (conscrypt != null) {
                    Security.insertProviderAt(conscrypt, position);
                }
            }
            server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters p = ssl.getDefaultSSLParameters();
                    p.setProtocols(new String[]{"TLSv1.2", "TLSv1.3"});
                    params.setSSLParameters(p);
                }
            });
            server.createContext("/", PortalServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "portal");
                t.setDaemon(true);
                t.setUncaughtExceptionHandler((th, e) -> e.printStackTrace());
                return t;
            }));
            // started from a daemon thread, so its dispatcher thread is a daemon too and lets the JVM end
            Thread starter = new Thread(server::start, "portal-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("portal stand-in did not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Reloads the seed and forgets every request, post, device, command and upload. */
    public static synchronized void reset() {
        try {
            db = new JSONObject(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("portal.seed", "stubs/portal/seed.json"))), StandardCharsets.UTF_8));
            loadedAt = System.currentTimeMillis();
            nextId = 10000;
            // seeded records count as changed the day before, so a delta since start lists only later changes
            for (String c : new String[]{"STAFF", "VEHICLES", "TEMPLATES", "IMAGES", "FORM_TEMPLATES"}) {
                JSONArray a = arr(c);
                for (int i = 0; i < a.length(); i++) {
                    a.getJSONObject(i).put("_TS", loadedAt - DAY);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("portal seed: " + e, e);
        }
        received.clear();
        posts.clear();
        files.clear();
        reinit.clear();
    }

    public static String baseUrl() {
        return "https://" + HOST + ":" + PORT;
    }

    /**
     * What the app posted, by kind: device, agreements, inspection, signature, user-image, media,
     * metrics, relate-module, gps, gps-log, device-logs, command-ack, email, inspection-started,
     * form, form-picture, form-signature, images-delta.
     */
    public static synchronized List<Stored> posts(String kind) {
        return new ArrayList<>(posts.getOrDefault(kind, Collections.emptyList()));
    }

    /** Every request whose path starts with the prefix ("" for all), in arrival order. */
    public static synchronized List<Stored> received(String pathPrefix) {
        List<Stored> out = new ArrayList<>();
        for (Stored s : received) {
            if (s.path.startsWith(pathPrefix)) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * The live data: the seed plus DEVICES, COMMANDS, HISTORY (uploaded inspections), MAINTENANCE,
     * MEDIA, FORMS and DELETED. Read it freely; change STAFF, VEHICLES, TEMPLATES, IMAGES and
     * FORM_TEMPLATES through put/remove so deltas and versions see the change.
     */
    public static synchronized JSONObject data() {
        return db;
    }

    /** Adds or replaces a record of STAFF, VEHICLES, TEMPLATES, IMAGES or FORM_TEMPLATES (by its id), as changed now. */
    public static synchronized void put(String collection, JSONObject record) throws Exception {
        String key = idKey(collection);
        JSONArray a = arr(collection);
        JSONObject old = find(collection, record.getLong(key));
        int version = old == null ? 1 : old.optInt("RECORD_VERSION_NUM", 0) + 1;
        record.put("RECORD_VERSION_NUM", Math.max(version, record.optInt("RECORD_VERSION_NUM", 0)));
        record.put("_TS", System.currentTimeMillis());
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getLong(key) == record.getLong(key)) {
                a.put(i, record);
                return;
            }
        }
        a.put(record);
    }

    /** Removes a record; the next delta reports it as DELETE. */
    public static synchronized boolean remove(String collection, long id) throws Exception {
        JSONArray a = arr(collection);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getLong(idKey(collection)) == id) {
                a.remove(i);
                arr("DELETED").put(new JSONObject().put("COLLECTION", collection).put("ID", id)
                        .put("_TS", System.currentTimeMillis()));
                return true;
            }
        }
        return false;
    }

    /** Queues a command for the device (0: the first device that asks); returns its COMMAND_QUEUE_ID. */
    public static synchronized long queueCommand(long deviceId, int noun, int verb, int adj, String value) throws Exception {
        long id = nextId++;
        arr("COMMANDS").put(new JSONObject().put("COMMAND_QUEUE_ID", id).put("DEVICE_ID", deviceId)
                .put("NOUN_CODE", noun).put("VERB_CODE", verb).put("ADJ_CODE", adj).put("VALUE", value)
                .put("STATE", "QUEUED").put("ACKS", new JSONArray()));
        return id;
    }

    public static synchronized long queueCommand(int noun, int verb, int adj, String value) throws Exception {
        return queueCommand(0, noun, verb, adj, value);
    }

    /** The next re-init poll of this Android id answers "1". */
    public static synchronized void requestReinit(String androidId) {
        reinit.put(androidId, true);
    }

    /** Serves the bytes at /files/<name> (e.g. an APK for the download command). */
    public static synchronized void putFile(String name, byte[] data) {
        files.put("file/" + name, data);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Portal stand-in at " + baseUrl() + " (init keys " + entity().getJSONArray("INIT_KEYS") + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange x) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = x.getRequestBody()) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.write(chunk, 0, n);
                }
            }
            byte[] body = buf.toByteArray();
            String host = x.getRequestHeaders().getFirst("Host");
            String base = "https://" + (host != null ? host : HOST + ":" + PORT);
            Object reply;
            synchronized (PortalServer.class) {
                Stored req = new Stored(x.getRequestMethod(), x.getRequestURI().getPath(), body, parse(body));
                for (Map.Entry<String, List<String>> h : x.getRequestHeaders().entrySet()) {
                    req.headers.put(h.getKey().toUpperCase(Locale.US), h.getValue().isEmpty() ? "" : h.getValue().get(0));
                }
                received.add(req);
                try {
                    reply = route(req, req.path.substring(1).split("/"), base);
                } catch (Exception e) {
                    reply = error(-999, "FATAL WEB SERVICE ERROR: " + e);
                }
            }
            byte[] out;
            String type = "application/json";
            int status = 200;
            if (reply == null) {
                status = 404;
                out = "NOT FOUND".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (reply instanceof byte[]) {
                out = (byte[]) reply;
                String p = x.getRequestURI().getPath();
                type = p.endsWith(".pdf") ? "application/pdf" : p.endsWith(".png") || p.startsWith("/api/image/") ? "image/png"
                        : "application/octet-stream";
            } else {
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
                type = reply instanceof String ? "text/plain" : type;
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(out);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            x.close();
        }
    }

    /** The posted JSON: the url-encoded json= form field, or a body that is itself JSON. */
    private static JSONObject parse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        try {
            if (text.startsWith("json=")) {
                text = URLDecoder.decode(text.substring(5), "UTF-8");
            }
            return text.startsWith("{") ? new JSONObject(text) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object route(Stored r, String[] s, String base) throws Exception {
        String op = s.length > 1 ? s[1] : "";
        String a2 = s.length > 2 ? s[2] : "";
        if (s[0].equals("files")) {
            return file(s, base);
        }
        if (s[0].equals("media")) {
            return mediaBytes(num(op));
        }
        if (!s[0].equals("api")) {
            return null;
        }
        if (op.equals("init")) {
            return init(a2, base);
        }
        if (op.equals("reinit")) {
            return reinit.remove(a2) != null ? "1" : "0";
        }
        if (!String.valueOf(entity().getInt("ENTITY_ID")).equals(r.header("ENTITY_ID"))) {
            return error(-2, "ENTITY NOT FOUND");
        }
        JSONObject in = r.json;
        boolean post = r.method.equals("POST");
        if (post && in == null && !op.equals("inspections") && !op.equals("media") && !op.equals("forms")) {
            return error(-1, "UNABLE TO PARSE INBOUND DATA");
        }
        switch ((post ? "POST " : "GET ") + op) {
            case "POST device": return device(a2, in, r);
            case "GET lookup": {
                JSONArray rows = db.getJSONObject("LOOKUPS").optJSONArray(a2);
                return rows == null ? error(-1, "LOOKUP TABLE NOT FOUND: " + a2) : new JSONObject().put("RESULTS", rows);
            }
            case "GET staff": return s.length == 2 ? list("STAFF", "STAFF", base)
                    : s.length == 3 || s[3].equals("agreements") ? staff(num(a2), s.length > 3, base) : null;
            case "GET staff-list": return idList("STAFF", "STAFF", "STAFF_ID");
            case "GET agreements": return staffAgreements(null, base);
            case "POST agreements": return keep("agreements", r, acknowledge(in));
            case "GET agreement-text": return agreementText(num(a2));
            case "GET vehicles": return s.length == 2 ? list("VEHICLES", "VEHICLES", base) : vehicle(num(a2));
            case "GET vehicle-list": return idList("VEHICLES", "VEHICLES", "VEHICLE_ID");
            case "GET maintenance": return maintenance(num(a2), base);
            case "GET templates": return s.length == 2 ? templateList() : template(num(a2), s.length > 3 ? num(s[3]) : -1);
            case "GET images": return s.length == 2 ? list("IMAGES", "IMAGES", base) : imageInfo(num(a2));
            case "GET image": return find("IMAGES", num(a2)) == null ? null : imageBytes(find("IMAGES", num(a2)));
            case "POST images-delta": return keep("images-delta", r, imagesDelta(in));
            case "GET delta": return delta(a2);
            case "GET versions": return versions();
            case "GET version-numbers": return versionNumbers();
            case "GET time": return new JSONObject().put("EPOCHMS", System.currentTimeMillis()).put("EPOCHTZ", TimeZone.getDefault().getID());
            case "GET commands": return commands(a2);
            case "POST commands-ack": return keep("command-ack", r, acknowledgeCommands(in));
            case "POST inspections": return s.length == 2 ? keep("inspection", r, inspection(in)) : inspectionFile(num(a2), s.length > 3 ? s[3] : "", r);
            case "POST inspections-email": return keep("email", r, email(in));
            case "POST media": return media(s, r);
            case "POST metrics": return keep("metrics", r, history(in.optLong("INSPECTION_ID", -1)) == null
                    ? error(-4, "INSPECTION NOT FOUND") : results(new JSONObject().put("INSPECTION_ID", in.getLong("INSPECTION_ID")).put("RECORD_STATUS", "OK")));
            case "POST modules": return keep("relate-module", r, relate(in));
            case "POST gps": return keep("gps", r, new JSONObject().put("VAL", device(in.optString("D")) != null && in.has("LAT") ? "1" : "0"));
            case "POST gps-log": return keep("gps-log", r, records(in, "GPS_LOG"));
            case "POST device-logs": return keep("device-logs", r, records(in, "DEVICE_LOG"));
            case "GET history": return historyList(num(a2), s.length > 3 ? (int) num(s[3]) : 14, base);
            case "GET history-report": {
                JSONObject h = history(num(a2));
                return h == null ? error(-4, "INSPECTION NOT FOUND") : new JSONObject().put("INSPECTIONS", new JSONArray().put(historyOut(h, base)));
            }
            case "POST inspection-started": return keep("inspection-started", r, new JSONObject().put("RESULT", "RECEIVED")
                    .put("RESULTS", new JSONArray().put(new JSONObject().put("RECORD_STATUS", "OK"))));
            case "GET forms": return s.length == 3 ? formTemplateList() : formTemplate(num(s[3]));
            case "POST forms": return s.length == 2 ? keep("form", r, form(in)) : formFile(num(a2), s, r);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- init and master data

    private static JSONObject init(String key, String base) throws Exception {
        JSONObject e = entity();
        if (!has(e.getJSONArray("INIT_KEYS"), key)) {
            return error(-2, "INIT KEY NOT FOUND: " + key);
        }
        JSONObject logos = e.optJSONObject("LOGOS");
        return results(new JSONObject().put("ENTITY_ID", e.getInt("ENTITY_ID")).put("ENTITY_ABBR", e.getString("ENTITY_ABBR"))
                .put("ENTITY_KEY_PLAIN", e.getString("ENTITY_KEY")).put("PRIMARY_URL", base).put("TERTIARY_URL", base)
                .put("PRIMARY_LOGO_URL", logos != null && logos.has("primary_logo.png") ? base + "/files/primary_logo.png" : "LOGO_NOT_DEFINED")
                .put("LOGO_URL", logos != null && logos.has("secondary_logo.png") ? base + "/files/secondary_logo.png" : "LOGO_NOT_DEFINED")
                .put("HELP_FILE_URL", e.has("MANUAL") ? base + "/files/manual.pdf" : "")
                .put("OPTIONS", e.getJSONArray("OPTIONS")));
    }

    private static JSONObject device(String key, JSONObject in, Stored r) throws Exception {
        if (!has(entity().getJSONArray("INIT_KEYS"), key)) {
            return error(-2, "INIT KEY NOT FOUND: " + key);
        }
        String androidId = in.optString("DEVICE_ANDROID_ID");
        if (androidId.isEmpty()) {
            return error(-1, "UNABLE TO PARSE INBOUND DATA");
        }
        JSONArray devices = arr("DEVICES");
        JSONObject d = null;
        for (int i = 0; i < devices.length(); i++) {
            if (androidId.equals(devices.getJSONObject(i).optString("DEVICE_ANDROID_ID"))) {
                d = devices.getJSONObject(i);
            }
        }
        if (d == null) {
            d = new JSONObject().put("DEVICE_ID", 1001 + devices.length());
            devices.put(d);
        }
        for (String k : names(in)) {
            d.put(k, in.get(k));
        }
        d.put("INIT_KEY", key).put("REGISTERED_TS", ts(System.currentTimeMillis()));
        return keep("device", r, results(new JSONObject().put("DEVICE_ID", d.getInt("DEVICE_ID"))
                .put("ENTITY_ABBR", entity().getString("ENTITY_ABBR"))));
    }

    private static JSONObject device(String deviceId) throws Exception {
        JSONArray devices = arr("DEVICES");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("DEVICE_ID").equals(deviceId)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    /** {name: [every record as served]} for STAFF, VEHICLES or IMAGES. */
    private static JSONObject list(String collection, String name, String base) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = arr(collection);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            out.put(collection.equals("STAFF") ? staffOut(o) : collection.equals("VEHICLES") ? vehicleOut(o) : imageOut(o));
        }
        return new JSONObject().put(name, out);
    }

    private static JSONObject idList(String collection, String name, String key) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = arr(collection);
        for (int i = 0; i < a.length(); i++) {
            out.put(new JSONObject().put(key, a.getJSONObject(i).get(idKey(collection)))
                    .put("RECORD_VERSION_NUM", a.getJSONObject(i).optInt("RECORD_VERSION_NUM", 1)));
        }
        return new JSONObject().put(name, out);
    }

    /** A staff record as served: the secrets become hash/check pairs, the flags a coded list (md_staff_flags). */
    private static JSONObject staffOut(JSONObject s) throws Exception {
        JSONObject o = copy(s, "PIN", "PASSWORD", "SECONDARY_PIN", "STAFF_FLAGS", "AGREEMENTS");
        String[][] secrets = {{"PIN", "PRIMARY_PIN"}, {"PASSWORD", "PASS"}, {"SECONDARY_PIN", "SECONDARY_PIN"}};
        for (String[] k : secrets) {
            if (!s.optString(k[0]).isEmpty()) {
                String[] pair = PortalFiles.secret(s.getString(k[0]));
                o.put(k[1] + "_HASH", pair[0]).put(k[1] + "_CK", pair[1]);
            }
        }
        JSONArray flags = new JSONArray();
        JSONArray codes = db.getJSONObject("LOOKUPS").getJSONArray("md_staff_flags");
        JSONObject values = s.optJSONObject("STAFF_FLAGS");
        for (int i = 0; i < codes.length(); i++) {
            String abbr = codes.getJSONObject(i).getString("STAFF_FLAG_ABBR");
            flags.put(new JSONObject().put("FLAG_CODE", codes.getJSONObject(i).getInt("STAFF_FLAG_CODE"))
                    .put("FLAG_ABBR", abbr).put("FLAG_VALUE", values == null ? 0 : values.optInt(abbr, 0)));
        }
        return o.put("STAFF_FLAGS", flags).put("RECORD_UPDATE_TS", ts(s.getLong("_TS")));
    }

    private static JSONObject staff(long id, boolean agreements, String base) throws Exception {
        JSONObject s = find("STAFF", id);
        if (s == null) {
            return error(-2, "STAFF NOT FOUND");
        }
        return agreements ? results(staffAgreements(s, base).getJSONArray("STAFF_AGREEMENTS")) : results(staffOut(s));
    }

    /** The agreements each staff member (or only s) has, with the acknowledgement the portal holds. */
    private static JSONObject staffAgreements(JSONObject only, String base) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray staff = arr("STAFF");
        for (int i = 0; i < staff.length(); i++) {
            JSONObject s = staff.getJSONObject(i);
            JSONObject acks = s.optJSONObject("AGREEMENTS");
            if ((only != null && only != s) || acks == null) {
                continue;
            }
            for (String id : names(acks)) {
                JSONObject a = findIn(arr("AGREEMENTS"), "AGREEMENT_ID", Long.parseLong(id));
                if (a != null) {
                    out.put(new JSONObject().put("STAFF_ID", s.getInt("STAFF_ID")).put("AGREEMENT_ID", a.getInt("AGREEMENT_ID"))
                            .put("AGREEMENT_TYPE_CODE", a.getInt("AGREEMENT_TYPE_CODE")).put("AGREEMENT_VERSION", a.getInt("AGREEMENT_VERSION"))
                            .put("AGREEMENT_ACKNOWLEDGED", acks.getInt(id)).put("AGREEMENT_URL_TEXT", base + "/api/agreement-text/" + SUB1));
                }
            }
        }
        return new JSONObject().put("STAFF_AGREEMENTS", out);
    }

    /** The text of the newest agreement of the type code. */
    private static String agreementText(long typeCode) throws Exception {
        JSONObject best = null;
        JSONArray a = arr("AGREEMENTS");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.getInt("AGREEMENT_TYPE_CODE") == typeCode && (best == null || o.getInt("AGREEMENT_ID") > best.getInt("AGREEMENT_ID"))) {
                best = o;
            }
        }
        return best == null ? null : best.getString("TEXT");
    }

    /** {STAFF_ID_OR_LOGIN, AGREEMENTS[{AGREEMENT_ID, ACK_FLG, ACK_TS}]} → the staff's acknowledgements are updated. */
    private static JSONObject acknowledge(JSONObject in) throws Exception {
        String who = in.optString("STAFF_ID_OR_LOGIN");
        JSONObject s = null;
        JSONArray staff = arr("STAFF");
        for (int i = 0; i < staff.length(); i++) {
            JSONObject o = staff.getJSONObject(i);
            if (o.getString("STAFF_ID").equals(who) || o.optString("STAFF_LOGIN").equalsIgnoreCase(who)) {
                s = o;
            }
        }
        JSONArray list = in.optJSONArray("AGREEMENTS");
        if (s == null) {
            return error(-2, "STAFF NOT FOUND");
        }
        if (list == null) {
            return error(-1, "UNABLE TO PARSE INBOUND DATA");
        }
        JSONArray out = new JSONArray();
        JSONObject acks = s.optJSONObject("AGREEMENTS");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            String id = a.optString("AGREEMENT_ID");
            if (acks != null && acks.has(id)) {
                acks.put(id, a.optInt("ACK_FLG", 0));
                out.put(new JSONObject().put("STAFF_ID", s.getInt("STAFF_ID")).put("AGREEMENT_ID", a.getInt("AGREEMENT_ID"))
                        .put("ACK_FLG", acks.getInt(id)));
            }
        }
        return results(out);
    }

    /** A vehicle as served: its template ids become {id, type code, type abbr} (mde_inspection_types). */
    private static JSONObject vehicleOut(JSONObject v) throws Exception {
        JSONObject o = copy(v, "INSPECTION_TEMPLATES");
        JSONArray ids = v.optJSONArray("INSPECTION_TEMPLATES");
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject t = find("TEMPLATES", ids.getLong(i));
            if (t != null) {
                JSONObject type = findIn(db.getJSONObject("LOOKUPS").getJSONArray("mde_inspection_types"), "INSPECTION_TYPE_CODE",
                        t.getLong("INSPECTION_TYPE_CODE"));
                out.put(new JSONObject().put("INSPECTION_TEMPLATE_ID", t.getInt("INSPECTION_TEMPLATE_ID"))
                        .put("INSPECTION_TYPE_CODE", t.getInt("INSPECTION_TYPE_CODE"))
                        .put("INSPECTION_TYPE_ABBR", type == null ? "" : type.getString("INSPECTION_TYPE_ABBR")));
            }
        }
        return o.put("INSPECTION_TEMPLATES", out).put("LAST_UPDATE_TS", ts(v.getLong("_TS")));
    }

    private static JSONObject vehicle(long id) throws Exception {
        JSONObject v = find("VEHICLES", id);
        return v == null ? error(-3, "VEHICLE/VIN NOT FOUND") : vehicleOut(v);
    }

    private static JSONObject templateList() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = arr("TEMPLATES");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.getJSONObject(i);
            out.put(new JSONObject().put("INSPECTION_TEMPLATE_ID", t.getInt("INSPECTION_TEMPLATE_ID"))
                    .put("INSPECTION_TEMPLATE_NAME", t.getString("INSPECTION_TEMPLATE_NAME"))
                    .put("INSPECTION_TYPE_CODE", t.getInt("INSPECTION_TYPE_CODE"))
                    .put("RECORD_VERSION_NUM", t.optInt("RECORD_VERSION_NUM", 1)).put("VEHICLES_WITH_ALT_IMAGES", altVehicles(t)));
        }
        return new JSONObject().put("TEMPLATES", out);
    }

    private static JSONArray altVehicles(JSONObject t) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject alt = t.optJSONObject("ALT_IMAGES");
        for (String v : names(alt)) {
            out.put(new JSONObject().put("VEHICLE_ID", Integer.parseInt(v)));
        }
        return out;
    }

    /**
     * A template with its items in order, each with ITEM_PHOTO_ABBR (md_insp_item_photo); for a
     * vehicle with alternate images, the items carry that vehicle's images.
     */
    private static JSONObject template(long id, long vehicleId) throws Exception {
        JSONObject t = find("TEMPLATES", id);
        if (t == null) {
            return error(-4, "TEMPLATE NOT FOUND");
        }
        JSONObject alt = null;
        if (vehicleId >= 0) {
            alt = t.optJSONObject("ALT_IMAGES") == null ? null : t.getJSONObject("ALT_IMAGES").optJSONObject(String.valueOf(vehicleId));
            if (alt == null) {
                return error(-4, "NO ALTERNATE IMAGES FOR VEHICLE " + vehicleId);
            }
        }
        JSONObject o = copy(t, "ALT_IMAGES");
        JSONArray items = o.getJSONArray("INSPECTION_ITEMS");
        JSONArray photo = db.getJSONObject("LOOKUPS").getJSONArray("md_insp_item_photo");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.has("INSPECTION_ORDER")) {
                item.put("INSPECTION_ORDER", i + 1);
            }
            JSONObject code = findIn(photo, "ITEM_PHOTO_CODE", item.optLong("ITEM_PHOTO_CODE", -1));
            if (!item.has("ITEM_PHOTO_ABBR") && code != null) {
                item.put("ITEM_PHOTO_ABBR", code.getString("ITEM_PHOTO_ABBR"));
            }
            if (alt != null && alt.has(item.optString("ITEM_ID"))) {
                item.put("IMAGE_ID", alt.getInt(item.getString("ITEM_ID")));
            }
        }
        return o.put("LAST_UPDATE_TS", ts(t.getLong("_TS")));
    }

    private static byte[] imageBytes(JSONObject img) throws Exception {
        return PortalFiles.image(img.optString("COLOR", "#808080"), img.optInt("WIDTH", 64), img.optInt("HEIGHT", 48), "png");
    }

    private static JSONObject imageOut(JSONObject img) throws Exception {
        return new JSONObject().put("IMAGE_ID", img.getInt("IMAGE_ID")).put("IMAGE_FILENAME", img.getString("IMAGE_FILENAME"))
                .put("IMAGE_URL_TABLET_BYTES", imageBytes(img).length);
    }

    private static JSONObject imageInfo(long id) throws Exception {
        JSONObject img = find("IMAGES", id);
        return img == null ? error(-4, "IMAGE NOT FOUND") : imageOut(img);
    }

    /** The portal images the tablet lacks or holds at another size, and -1 for those the portal no longer has. */
    private static JSONObject imagesDelta(JSONObject in) throws Exception {
        JSONArray tablet = in.optJSONArray("IMAGES");
        Map<Long, Long> held = new HashMap<>();
        for (int i = 0; tablet != null && i < tablet.length(); i++) {
            held.put(tablet.getJSONObject(i).getLong("IMAGE_ID"), tablet.getJSONObject(i).optLong("IMAGE_BYTES", -1));
        }
        JSONArray out = new JSONArray();
        JSONArray a = arr("IMAGES");
        for (int i = 0; i < a.length(); i++) {
            JSONObject img = imageOut(a.getJSONObject(i));
            Long bytes = held.remove(img.getLong("IMAGE_ID"));
            if (bytes == null || bytes != img.getLong("IMAGE_URL_TABLET_BYTES")) {
                out.put(new JSONObject().put("IMAGE_ID", img.get("IMAGE_ID")).put("IMAGE_FILENAME", img.get("IMAGE_FILENAME"))
                        .put("IMAGE_BYTES_PORTAL", img.get("IMAGE_URL_TABLET_BYTES")));
            }
        }
        for (Long gone : held.keySet()) {
            out.put(new JSONObject().put("IMAGE_ID", gone).put("IMAGE_FILENAME", "deleted").put("IMAGE_BYTES_PORTAL", -1));
        }
        return new JSONObject().put("IMAGES", out);
    }

    // ---------------------------------------------------------------- deltas, versions, commands

    /** What changed since yyyyMMddHHmmss (UPDATE/DELETE per record) and how many records each kind holds now. */
    private static JSONObject delta(String since) throws Exception {
        long from;
        try {
            from = format().parse(since).getTime();
        } catch (Exception e) {
            return error(-1, "INVALID DELTA DATE: " + since);
        }
        JSONArray templates = changes("TEMPLATES", "INSPECTION_TEMPLATE_ID", from);
        JSONArray images = changes("IMAGES", "IMAGE_ID", from);
        for (int i = 0; i < images.length(); i++) {
            templates.put(images.get(i));
        }
        return new JSONObject().put("MAXDBDERRORS", entity().optInt("MAXDBDERRORS", 10))
                .put("STAFF_ROW_COUNT", arr("STAFF").length()).put("VEHICLES_ROW_COUNT", arr("VEHICLES").length())
                .put("TEMPLATES_ROW_COUNT", arr("TEMPLATES").length()).put("IMAGES_ROW_COUNT", arr("IMAGES").length())
                .put("FORMS_ROW_COUNT", arr("FORM_TEMPLATES").length())
                .put("STAFF", changes("STAFF", "STAFF_ID", from)).put("VEHICLES", changes("VEHICLES", "VEHICLE_ID", from))
                .put("INSPTEMPLATES", templates).put("FORMS", changes("FORM_TEMPLATES", "FORM_TEMPLATE_ID", from));
    }

    private static JSONArray changes(String collection, String outKey, long from) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = arr(collection);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (o.getLong("_TS") >= from) {
                JSONObject c = new JSONObject().put(outKey, o.get(idKey(collection))).put("ACTION", "UPDATE");
                out.put(collection.equals("TEMPLATES") ? c.put("VEHICLES_WITH_ALT_IMAGES", altVehicles(o)) : c);
            }
        }
        JSONArray gone = arr("DELETED");
        for (int i = 0; i < gone.length(); i++) {
            JSONObject d = gone.getJSONObject(i);
            if (d.getString("COLLECTION").equals(collection) && d.getLong("_TS") >= from) {
                out.put(new JSONObject().put(outKey, d.getLong("ID")).put("ACTION", "DELETE"));
            }
        }
        return out;
    }

    private static JSONObject versions() throws Exception {
        JSONArray out = new JSONArray();
        String[][] names = {{"STAFF", "STAFF"}, {"VEHICLES", "VEHICLES"}, {"TEMPLATES", "TP_INSPECTION_TEMPLATES"}, {"IMAGES", "TP_IMAGES"}};
        for (String[] n : names) {
            long last = 0;
            JSONArray a = arr(n[0]);
            for (int i = 0; i < a.length(); i++) {
                last = Math.max(last, a.getJSONObject(i).getLong("_TS"));
            }
            JSONArray gone = arr("DELETED");
            for (int i = 0; i < gone.length(); i++) {
                if (gone.getJSONObject(i).getString("COLLECTION").equals(n[0])) {
                    last = Math.max(last, gone.getJSONObject(i).getLong("_TS"));
                }
            }
            out.put(new JSONObject().put("OBJECT_NAME", n[1]).put("OBJECT_DATE", ts(last)).put("OBJECT_COUNT", a.length()));
        }
        JSONObject lookups = db.getJSONObject("LOOKUPS");
        for (String table : names(lookups)) {
            out.put(new JSONObject().put("OBJECT_NAME", table.toUpperCase(Locale.US)).put("OBJECT_DATE", ts(loadedAt - DAY))
                    .put("OBJECT_COUNT", lookups.getJSONArray(table).length()));
        }
        return new JSONObject().put("VERSIONS", out);
    }

    private static JSONObject versionNumbers() throws Exception {
        JSONObject out = new JSONObject().put("STAFF", idList("STAFF", "L", "STAFF_ID").get("L"))
                .put("VEHICLES", idList("VEHICLES", "L", "VEHICLE_ID").get("L"))
                .put("INSPECTION_TEMPLATES", idList("TEMPLATES", "L", "INSPECTION_TEMPLATE_ID").get("L"))
                .put("FORM_TEMPLATES", idList("FORM_TEMPLATES", "L", "FORM_TEMPLATE_ID").get("L"));
        JSONArray types = db.getJSONObject("LOOKUPS").getJSONArray("mde_inspection_types");
        JSONArray codes = new JSONArray();
        for (int i = 0; i < types.length(); i++) {
            codes.put(new JSONObject().put("INSPECTION_TYPE_CODE", types.getJSONObject(i).getInt("INSPECTION_TYPE_CODE"))
                    .put("RECORD_VERSION_NUM", types.getJSONObject(i).optInt("RECORD_VERSION_NUM", 1)));
        }
        return out.put("INSPECTION_TYPE_CODES", codes);
    }

    /** The commands queued for the device and not yet sent; they are marked SENT. */
    private static JSONObject commands(String deviceId) throws Exception {
        if (device(deviceId) == null) {
            return error(-2, "DEVICE NOT FOUND");
        }
        JSONArray out = new JSONArray();
        JSONArray a = arr("COMMANDS");
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            long target = c.optLong("DEVICE_ID", 0);
            if (c.getString("STATE").equals("QUEUED") && (target == 0 || String.valueOf(target).equals(deviceId))) {
                c.put("STATE", "SENT").put("DEVICE_ID", Long.parseLong(deviceId)).put("SENT_TS", ts(System.currentTimeMillis()));
                out.put(new JSONObject().put("COMMAND_QUEUE_ID", c.getLong("COMMAND_QUEUE_ID")).put("NOUN_CODE", c.getInt("NOUN_CODE"))
                        .put("VERB_CODE", c.getInt("VERB_CODE")).put("ADJ_CODE", c.getInt("ADJ_CODE")).put("VALUE", c.getString("VALUE")));
            }
        }
        return new JSONObject().put("COMMANDS", out);
    }

    /** {COMMANDS[{QUEUE_ID, ACK_FLG, MESSAGE}]}: each known command records the acknowledgement. */
    private static JSONObject acknowledgeCommands(JSONObject in) throws Exception {
        JSONArray list = in.optJSONArray("COMMANDS");
        JSONArray out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject ack = list.getJSONObject(i);
            JSONObject c = findIn(arr("COMMANDS"), "COMMAND_QUEUE_ID", ack.optLong("QUEUE_ID", -1));
            if (c != null) {
                c.put("STATE", "ACK").put("ACK_FLG", ack.optInt("ACK_FLG", -1)).put("MESSAGE", ack.optString("MESSAGE"));
                c.getJSONArray("ACKS").put(new JSONObject().put("ACK_FLG", ack.optInt("ACK_FLG", -1))
                        .put("MESSAGE", ack.optString("MESSAGE")).put("TS", ts(System.currentTimeMillis())));
                out.put(new JSONObject().put("QUEUE_ID", c.getLong("COMMAND_QUEUE_ID")).put("ACK_FLG", c.getInt("ACK_FLG"))
                        .put("RECORD_STATUS", "OK"));
            }
        }
        return out.length() == 0 ? error(-4, "COMMAND NOT FOUND") : results(out);
    }

    // ---------------------------------------------------------------- uploads

    /**
     * Stores an inspection as history: its result is the worst item outcome (1 pass, 2 warning,
     * 3 fail) and every item with outcome 2 or 3 is queued for maintenance.
     */
    private static JSONObject inspection(JSONObject in) throws Exception {
        if (in == null) {
            return error(-1, "UNABLE TO PARSE INBOUND DATA");
        }
        if (find("STAFF", in.optLong("STAFF_ID", -1)) == null) {
            return error(-2, "STAFF NOT FOUND");
        }
        if (find("VEHICLES", in.optLong("VEHICLE_ID", -1)) == null) {
            return error(-3, "VEHICLE/VIN NOT FOUND");
        }
        if (find("TEMPLATES", in.optLong("INSPECTION_TEMPLATE_ID", -1)) == null) {
            return error(-4, "TEMPLATE NOT FOUND");
        }
        JSONArray items = in.optJSONArray("INSPECTION_ITEMS") == null ? new JSONArray() : in.getJSONArray("INSPECTION_ITEMS");
        int result = 1;
        for (int i = 0; i < items.length(); i++) {
            int outcome = items.getJSONObject(i).optInt("ITEM_OUTCOME_CODE", 1);
            result = outcome >= 2 && outcome <= 3 ? Math.max(result, outcome) : result;
        }
        long id = nextId++;
        arr("HISTORY").put(new JSONObject().put("INSPECTION_ID", id).put("VEHICLE_ID", in.getLong("VEHICLE_ID"))
                .put("STAFF_ID", in.getLong("STAFF_ID")).put("INSPECTION_TEMPLATE_ID", in.getLong("INSPECTION_TEMPLATE_ID"))
                .put("BEGIN_TS", in.optString("INSPECTION_BEGIN_TS", ts(System.currentTimeMillis())))
                .put("RESULT_CODE", result).put("ITEMS", items).put("UPLOADED", true).put("SIGNED", false));
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optInt("ITEM_OUTCOME_CODE", 1) >= 2) {
                arr("MAINTENANCE").put(new JSONObject().put("INSPECTION_MAINT_REQUEST_ID", nextId++).put("INSPECTION_ID", id)
                        .put("ITEM_ID", items.getJSONObject(i).optInt("ITEM_ID")).put("STATE", "QUEUED"));
            }
        }
        return results(new JSONObject().put("INSPECTION_ID", id).put("INSPECTION_RESULT_CODE", result).put("RECORD_STATUS", "OK"));
    }

    /** signature / user-image of an inspection; the signature makes its report ready. */
    private static JSONObject inspectionFile(long id, String what, Stored r) throws Exception {
        JSONObject h = history(id);
        boolean signature = what.equals("signature");
        if (!signature && !what.equals("user-image")) {
            return null;
        }
        JSONObject reply = h == null ? error(-4, "INSPECTION NOT FOUND") : r.body.length == 0 ? error(-1, "EMPTY FILE")
                : results(new JSONObject().put(signature ? "SIGNATURE_ID" : "USER_IMAGE_ID", nextId++));
        if (h != null && signature && r.body.length > 0) {
            h.put("SIGNED", true);
        }
        return keep(what, r, reply);
    }

    /** /api/media/INSPECTION/LOCATION/ITEMCODE/FILENAME/FILETYPE: a photo or video of an item. */
    private static JSONObject media(String[] s, Stored r) throws Exception {
        if (s.length < 7) {
            return error(-1, "UNABLE TO PARSE MEDIA PATH");
        }
        JSONObject reply;
        if (history(num(s[2])) == null) {
            reply = error(-4, "INSPECTION NOT FOUND");
        } else if (r.body.length == 0) {
            reply = error(-1, "EMPTY FILE");
        } else {
            long id = nextId++;
            arr("MEDIA").put(new JSONObject().put("MEDIA_ID", id).put("INSPECTION_ID", num(s[2])).put("LOCATION_ID", num(s[3]))
                    .put("ITEM_ID", num(s[4])).put("FILENAME", s[5]).put("MIME_TYPE", s[6].equals("MP4") ? "video/mp4" : "image/jpeg"));
            files.put("media/" + id, r.body);
            reply = results(new JSONObject().put("MEDIA_ID", id));
        }
        return keep("media", r, reply);
    }

    /** A bluetooth module related to the vehicle with the VIN: same MAC = OK, another of its type = UPDATED, else ADDED. */
    private static JSONObject relate(JSONObject in) throws Exception {
        JSONObject v = null;
        JSONArray vehicles = arr("VEHICLES");
        for (int i = 0; i < vehicles.length(); i++) {
            if (vehicles.getJSONObject(i).optString("VEH_VIN").equalsIgnoreCase(in.optString("VIN"))) {
                v = vehicles.getJSONObject(i);
            }
        }
        String mac = in.optString("MODULE_MAC_ADDRESS");
        if (v == null) {
            return error(-3, "VEHICLE/VIN NOT FOUND");
        }
        if (mac.isEmpty()) {
            return error(-1, "UNABLE TO PARSE INBOUND DATA");
        }
        int type = in.optInt("MODULE_TYPE_CODE", 1);
        JSONArray kept = new JSONArray();
        JSONArray modules = v.optJSONArray("MODULES") == null ? new JSONArray() : v.getJSONArray("MODULES");
        String status = "MODULE ADDED";
        JSONObject module = null;
        for (int i = 0; i < modules.length(); i++) {
            JSONObject m = modules.getJSONObject(i);
            if (m.optString("MODULE_MAC_ADDRESS").equalsIgnoreCase(mac)) {
                module = m;
                status = "MODULE OK";
            } else if (m.optInt("MODULE_TYPE_CODE") == type) {
                status = "MODULE UPDATED";
            } else {
                kept.put(m);
            }
        }
        if (module == null) {
            module = new JSONObject().put("MODULE_ID", nextId++).put("MODULE_TYPE_CODE", type).put("MODULE_MAC_ADDRESS", mac)
                    .put("MODULE_FIRMWARE_VERSION", in.optString("MODULE_FIRMWARE_VERSION"));
            kept.put(module);
            JSONObject changed = new JSONObject(v.toString()).put("MODULES", kept);
            put("VEHICLES", changed);
        }
        return results(new JSONObject().put("RECORD_STATUS", status).put("VEHICLE_ID", v.getInt("VEHICLE_ID"))
                .put("MODULE_ID", module.getLong("MODULE_ID")).put("MODULE_MAC_ADDRESS", module.getString("MODULE_MAC_ADDRESS"))
                .put("MODULE_TYPE_CODE", module.getInt("MODULE_TYPE_CODE"))
                .put("MODULE_FIRMWARE_VERSION", module.optString("MODULE_FIRMWARE_VERSION")));
    }

    /** GPS points or log lines of a registered device. */
    private static JSONObject records(JSONObject in, String key) throws Exception {
        if (device(in.optString("DEVICE_ID")) == null) {
            return error(-2, "DEVICE NOT FOUND");
        }
        JSONArray list = in.optJSONArray(key);
        return list == null ? error(-1, "UNABLE TO PARSE INBOUND DATA")
                : results(new JSONObject().put("RECORDS_STORED", list.length()));
    }

    /** {USER_ID, VEHICLE_ID (id, VIN or asset number), DAYS (0: the last one), EMAIL}: queued with the number of reports it covers. */
    private static JSONObject email(JSONObject in) throws Exception {
        int days = in.optInt("DAYS", -1);
        if (!in.optString("EMAIL").contains("@") || days < 0) {
            return error(-1, "INVALID DATA BEING SENT");
        }
        String key = in.optString("VEHICLE_ID");
        JSONObject v = null;
        JSONArray vehicles = arr("VEHICLES");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject o = vehicles.getJSONObject(i);
            if (o.getString("VEHICLE_ID").equals(key) || o.optString("VEH_VIN").equalsIgnoreCase(key) || o.optString("VEH_ASSET_NUMBER").equals(key)) {
                v = o;
            }
        }
        if (v == null) {
            return error(-3, "VEHICLE/VIN NOT FOUND");
        }
        return results(new JSONObject().put("VEHICLE_ID", v.getInt("VEHICLE_ID")).put("EMAIL", in.getString("EMAIL"))
                .put("DAYS", days).put("INSPECTION_COUNT", days == 0 ? Math.min(1, historyOf(v.getLong("VEHICLE_ID"), 36500).size())
                        : historyOf(v.getLong("VEHICLE_ID"), days).size()).put("RECORD_STATUS", "QUEUED"));
    }

    // ---------------------------------------------------------------- history and maintenance

    private static JSONObject history(long id) throws Exception {
        return findIn(arr("HISTORY"), "INSPECTION_ID", id);
    }

    private static long begin(JSONObject h) throws Exception {
        return h.has("DAYS_AGO") ? loadedAt - h.getInt("DAYS_AGO") * DAY : format().parse(h.getString("BEGIN_TS")).getTime();
    }

    /** The vehicle's inspections of the last days, newest first. */
    private static List<JSONObject> historyOf(long vehicleId, int days) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = arr("HISTORY");
        for (int i = 0; i < a.length(); i++) {
            JSONObject h = a.getJSONObject(i);
            if (h.getLong("VEHICLE_ID") == vehicleId && begin(h) >= System.currentTimeMillis() - days * DAY) {
                out.add(h);
            }
        }
        out.sort((x, y) -> {
            try {
                return Long.compare(begin(y), begin(x));
            } catch (Exception e) {
                return 0;
            }
        });
        return out;
    }

    private static JSONObject historyList(long vehicleId, int days, String base) throws Exception {
        if (find("VEHICLES", vehicleId) == null) {
            return error(-3, "VEHICLE/VIN NOT FOUND");
        }
        JSONArray out = new JSONArray();
        for (JSONObject h : historyOf(vehicleId, days)) {
            out.put(historyOut(h, base));
        }
        return new JSONObject().put("INSPECTIONS", out);
    }

    /** A report row; an uploaded inspection has its PDF (URL and size) once its signature arrived. */
    private static JSONObject historyOut(JSONObject h, String base) throws Exception {
        JSONObject s = find("STAFF", h.getLong("STAFF_ID"));
        JSONObject t = find("TEMPLATES", h.getLong("INSPECTION_TEMPLATE_ID"));
        boolean ready = !h.optBoolean("UPLOADED") || h.optBoolean("SIGNED");
        return new JSONObject().put("INSPECTION_ID", h.getLong("INSPECTION_ID")).put("VEHICLE_ID", h.getLong("VEHICLE_ID"))
                .put("STAFF_ID", h.getLong("STAFF_ID"))
                .put("STAFF_NAME", s == null ? "UNKNOWN" : s.optString("FIRST_NAME") + " " + s.optString("LAST_NAME"))
                .put("INSPECTION_BEGIN_TS", ts(begin(h))).put("INSPECTION_RESULT_ABBR", RESULT_ABBR[h.getInt("RESULT_CODE")])
                .put("INSPECTION_TEMPLATE_NAME", t == null ? "N/A" : t.getString("INSPECTION_TEMPLATE_NAME"))
                .put("INSPECTION_URL", ready ? base + "/files/reports/" + h.getLong("INSPECTION_ID") + ".pdf" : "")
                .put("INSPECTION_URL_BYTES", ready ? report(h).length : -1);
    }

    private static byte[] report(JSONObject h) throws Exception {
        JSONObject v = find("VEHICLES", h.getLong("VEHICLE_ID"));
        JSONObject s = find("STAFF", h.getLong("STAFF_ID"));
        JSONObject t = find("TEMPLATES", h.getLong("INSPECTION_TEMPLATE_ID"));
        List<String> lines = new ArrayList<>(Arrays.asList(entity().getString("ENTITY_ABBR") + " - INSPECTION REPORT " + h.get("INSPECTION_ID"), "",
                "VEHICLE: " + (v == null ? h.get("VEHICLE_ID") : v.optString("VEH_ASSET_NUMBER") + "  VIN " + v.optString("VEH_VIN")),
                "TEMPLATE: " + (t == null ? "N/A" : t.getString("INSPECTION_TEMPLATE_NAME")),
                "INSPECTOR: " + (s == null ? "UNKNOWN" : s.optString("FIRST_NAME") + " " + s.optString("LAST_NAME")),
                "BEGIN: " + ts(begin(h)), "RESULT: " + RESULT_ABBR[h.getInt("RESULT_CODE")], ""));
        JSONArray items = h.optJSONArray("ITEMS");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            JSONObject def = t == null ? null : findIn(t.getJSONArray("INSPECTION_ITEMS"), "ITEM_ID", it.optLong("ITEM_ID"));
            int outcome = Math.max(0, Math.min(3, it.optInt("ITEM_OUTCOME_CODE", 0)));
            lines.add((def == null ? "ITEM " + it.opt("ITEM_ID") : def.getString("ITEM_NAME")) + ": " + it.optString("ITEM_OBSERVED_VALUE")
                    + "  " + RESULT_ABBR[outcome] + (it.optString("ITEM_NOTES").isEmpty() ? "" : "  (" + it.getString("ITEM_NOTES") + ")"));
        }
        return PortalFiles.pdf(lines);
    }

    /** The vehicle's maintenance requests (seeded and queued from uploaded inspections), with the item, notes and media. */
    private static JSONObject maintenance(long vehicleId, String base) throws Exception {
        if (find("VEHICLES", vehicleId) == null) {
            return error(-3, "VEHICLE/VIN NOT FOUND");
        }
        JSONObject out = new JSONObject().put("VEHICLE_ID", vehicleId).put("QUEUED_ITEMS", new JSONArray())
                .put("ASSIGNED_ITEMS", new JSONArray()).put("COMPLETED_ITEMS", new JSONArray());
        JSONArray a = arr("MAINTENANCE");
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = a.getJSONObject(i);
            JSONObject h = history(m.getLong("INSPECTION_ID"));
            if (h == null || h.getLong("VEHICLE_ID") != vehicleId) {
                continue;
            }
            JSONObject t = find("TEMPLATES", h.getLong("INSPECTION_TEMPLATE_ID"));
            JSONObject def = t == null ? null : findIn(t.getJSONArray("INSPECTION_ITEMS"), "ITEM_ID", m.getLong("ITEM_ID"));
            JSONObject seen = findIn(h.optJSONArray("ITEMS") == null ? new JSONArray() : h.getJSONArray("ITEMS"), "ITEM_ID", m.getLong("ITEM_ID"));
            JSONObject o = new JSONObject().put("INSPECTION_MAINT_REQUEST_ID", m.getLong("INSPECTION_MAINT_REQUEST_ID"))
                    .put("ITEM_ID", m.getInt("ITEM_ID")).put("INSPECTION_ID", h.getLong("INSPECTION_ID"))
                    .put("ITEM_NAME", def == null ? "N/A" : def.getString("ITEM_NAME"))
                    .put("LOCATION_ID", def == null ? -1 : def.getInt("LOCATION_ID")).put("LOCATION_NAME", def == null ? "N/A" : def.getString("LOCATION_NAME"))
                    .put("INSPECTION_TEMPLATE_ID", h.getLong("INSPECTION_TEMPLATE_ID"))
                    .put("INSPECTION_TEMPLATE_NAME", t == null ? "N/A" : t.getString("INSPECTION_TEMPLATE_NAME"))
                    .put("ITEM_OBSERVED_VALUE", seen == null ? "N/A" : seen.optString("ITEM_OBSERVED_VALUE", "N/A"))
                    .put("CRITERIA_OUTCOME_CODE", seen == null ? -1 : seen.optInt("ITEM_OUTCOME_CODE", -1))
                    .put("ITEM_RECORDED_TIMESTAMP", seen != null && seen.has("ITEM_RECORDED_TIMESTAMP") ? seen.getString("ITEM_RECORDED_TIMESTAMP") : ts(begin(h)))
                    .put("INSPECTOR_NOTES", m.optString("ITEM_NOTES", seen == null ? "" : seen.optString("ITEM_NOTES")));
            if (o.getString("INSPECTOR_NOTES").isEmpty()) {
                o.put("INSPECTOR_NOTES", JSONObject.NULL);
            }
            // a field with no value comes as JSON null (the app shows "null" as N/A or hides the section)
            for (String k : new String[]{"COMMENT_BY", "COMMENT_NOTE", "REPAIR_INSPECTION_ID", "REPAIR_INSPECTION_BY", "REPAIR_INSPECTION_COMMENT"}) {
                o.put(k, m.has(k) ? m.get(k) : JSONObject.NULL);
            }
            if (m.has("COMMENT_DAYS_AGO")) {
                o.put("COMMENT_DT", ts(loadedAt - m.getInt("COMMENT_DAYS_AGO") * DAY));
            }
            JSONObject repair = m.has("REPAIR_INSPECTION_ID") ? history(m.getLong("REPAIR_INSPECTION_ID")) : null;
            if (repair != null) {
                o.put("REPAIR_INSPECTION_DT", ts(begin(repair)));
            }
            JSONArray media = new JSONArray();
            JSONArray seeded = m.optJSONArray("MEDIA");
            for (int j = 0; seeded != null && j < seeded.length(); j++) {
                media.put(new JSONObject().put("MEDIA_URL", base + "/media/" + seeded.getJSONObject(j).getLong("MEDIA_ID"))
                        .put("MIME_TYPE", seeded.getJSONObject(j).getString("MIME_TYPE")));
            }
            JSONArray uploaded = arr("MEDIA");
            for (int j = 0; j < uploaded.length(); j++) {
                JSONObject u = uploaded.getJSONObject(j);
                if (u.getLong("INSPECTION_ID") == h.getLong("INSPECTION_ID") && u.getLong("ITEM_ID") == m.getLong("ITEM_ID")) {
                    media.put(new JSONObject().put("MEDIA_URL", base + "/media/" + u.getLong("MEDIA_ID")).put("MIME_TYPE", u.getString("MIME_TYPE")));
                }
            }
            String state = m.optString("STATE", "QUEUED");
            out.getJSONArray(state.equals("ASSIGNED") ? "ASSIGNED_ITEMS" : state.equals("COMPLETED") ? "COMPLETED_ITEMS" : "QUEUED_ITEMS")
                    .put(o.put("ITEM_MEDIA", media));
        }
        return out;
    }

    /** An uploaded photo/video, or a seeded maintenance photo drawn in its COLOR. */
    private static byte[] mediaBytes(long id) throws Exception {
        if (files.containsKey("media/" + id)) {
            return files.get("media/" + id);
        }
        JSONArray a = arr("MAINTENANCE");
        for (int i = 0; i < a.length(); i++) {
            JSONObject m = findIn(a.getJSONObject(i).optJSONArray("MEDIA") == null ? new JSONArray()
                    : a.getJSONObject(i).getJSONArray("MEDIA"), "MEDIA_ID", id);
            if (m != null) {
                return PortalFiles.image(m.optString("COLOR", "#808080"), 320, 240, "jpg");
            }
        }
        return null;
    }

    /** /files/<name>: logos, the manual, report PDFs and files put by tests. */
    private static byte[] file(String[] s, String base) throws Exception {
        String name = String.join("/", Arrays.copyOfRange(s, 1, s.length));
        JSONObject logos = entity().optJSONObject("LOGOS");
        if (files.containsKey("file/" + name)) {
            return files.get("file/" + name);
        } else if (logos != null && logos.has(name)) {
            return PortalFiles.image(logos.getString(name), 200, 80, "png");
        } else if (name.equals("manual.pdf") && entity().has("MANUAL")) {
            List<String> lines = new ArrayList<>();
            JSONArray m = entity().getJSONArray("MANUAL");
            for (int i = 0; i < m.length(); i++) {
                lines.add(m.getString(i));
            }
            return PortalFiles.pdf(lines);
        } else if (name.startsWith("reports/") && name.endsWith(".pdf")) {
            JSONObject h = history(num(name.substring(8, name.length() - 4)));
            return h == null || historyOut(h, base).getLong("INSPECTION_URL_BYTES") < 0 ? null : report(h);
        }
        return null;
    }

    // ---------------------------------------------------------------- forms

    private static JSONObject formTemplateList() throws Exception {
        JSONArray out = new JSONArray();
        JSONArray a = arr("FORM_TEMPLATES");
        for (int i = 0; i < a.length(); i++) {
            JSONObject f = a.getJSONObject(i);
            out.put(new JSONObject().put("TEMPLATE_ID", f.getInt("TEMPLATE_ID")).put("TEMPLATE_NAME", f.getString("TEMPLATE_NAME"))
                    .put("LAST_UPDATE_TS", ts(f.getLong("_TS"))).put("RECORD_VERSION_NUM", f.optInt("RECORD_VERSION_NUM", 1)));
        }
        return out.length() == 0 ? error(-1, "ENTITY HAS NO TEMPLATES DEFINED") : new JSONObject().put("FORM_TEMPLATES", out);
    }

    private static JSONObject formTemplate(long id) throws Exception {
        JSONObject f = find("FORM_TEMPLATES", id);
        return f == null ? error(-4, "FORM TEMPLATE NOT FOUND")
                : new JSONObject().put("FORM_TEMPLATE", new JSONArray().put(copy(f).put("LAST_UPDATE_TS", ts(f.getLong("_TS")))));
    }

    private static JSONObject form(JSONObject in) throws Exception {
        if (in == null) {
            return error(-1, "UNABLE TO PARSE INBOUND DATA");
        }
        long id = nextId++;
        arr("FORMS").put(new JSONObject().put("FORM_ID", id).put("FORM", in).put("PICTURES", new JSONArray()).put("SIGNED", false));
        return results(new JSONObject().put("FORM_ID", id).put("RECORD_STATUS", "OK"));
    }

    /** /api/forms/{FORM}/pictures/{FOLDER}/{NAME} and /api/forms/{FORM}/signature. */
    private static JSONObject formFile(long id, String[] s, Stored r) throws Exception {
        boolean signature = s.length == 4 && s[3].equals("signature");
        if (!signature && !(s.length == 6 && s[3].equals("pictures"))) {
            return null;
        }
        JSONObject f = findIn(arr("FORMS"), "FORM_ID", id);
        JSONObject reply = f == null ? error(-4, "FORM NOT FOUND") : r.body.length == 0 ? error(-1, "EMPTY FILE")
                : results(new JSONObject().put("RESULT", "STORED"));
        if (f != null && r.body.length > 0) {
            if (signature) {
                f.put("SIGNED", true);
            } else {
                f.getJSONArray("PICTURES").put(s[4] + "/" + s[5]);
            }
            files.put("form/" + id + "/" + (signature ? "signature" : s[4] + "/" + s[5]), r.body);
        }
        return keep(signature ? "form-signature" : "form-picture", r, reply);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject keep(String kind, Stored r, JSONObject reply) {
        posts.computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
        return reply;
    }

    private static JSONObject results(Object... rows) throws Exception {
        JSONArray a = rows.length == 1 && rows[0] instanceof JSONArray ? (JSONArray) rows[0] : new JSONArray(Arrays.asList(rows));
        return new JSONObject().put("RESULTS", a);
    }

    /** The portal's error shape; MSG_CODE/MSG_DESC also at the top, where some callers read them. */
    private static JSONObject error(int code, String desc) {
        try {
            return new JSONObject().put("ERRORS", new JSONArray().put(new JSONObject().put("MSG_CODE", code).put("MSG_DESC", desc)))
                    .put("MSG_CODE", code).put("MSG_DESC", desc);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject entity() throws Exception {
        return db.getJSONObject("ENTITY");
    }

    private static JSONArray arr(String key) throws Exception {
        if (!db.has(key)) {
            db.put(key, new JSONArray());
        }
        return db.getJSONArray(key);
    }

    private static String idKey(String collection) {
        switch (collection) {
            case "STAFF": return "STAFF_ID";
            case "VEHICLES": return "VEHICLE_ID";
            case "TEMPLATES": return "INSPECTION_TEMPLATE_ID";
            case "IMAGES": return "IMAGE_ID";
            case "FORM_TEMPLATES": return "TEMPLATE_ID";
            default: throw new IllegalArgumentException("no such collection: " + collection);
        }
    }

    private static JSONObject find(String collection, long id) throws Exception {
        return findIn(arr(collection), idKey(collection), id);
    }

    private static JSONObject findIn(JSONArray a, String key, long id) throws Exception {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.getJSONObject(i).optLong(key, Long.MIN_VALUE) == id) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    /** A deep copy without the internal (_) keys and the named ones. */
    private static JSONObject copy(JSONObject o, String... drop) throws Exception {
        JSONObject c = new JSONObject(o.toString());
        for (String k : names(o)) {
            if (k.startsWith("_") || Arrays.asList(drop).contains(k)) {
                c.remove(k);
            }
        }
        return c;
    }

    private static List<String> names(JSONObject o) {
        List<String> out = new ArrayList<>();
        if (o != null) {
            o.keys().forEachRemaining(out::add);
        }
        return out;
    }

    private static boolean has(JSONArray a, String value) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (a.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    private static String ts(long millis) {
        return format().format(millis);
    }
}
