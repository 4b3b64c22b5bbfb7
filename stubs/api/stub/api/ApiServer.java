/*
 * Stand-in for the BiodyManager web API (hosts api.example and service.example, HTTPS port 443):
 * POST /api/login_check, and under /{lang}/api/v1/: patientList, newPatient, newMeasurement,
 * physicalActivities, checkGroupName, requestResetPassword. Written from what the app sends and
 * parses; it is not the real service. State is kept in memory, loaded from the JSON data files
 * beside this source root (stub.dir + "/api/": users.json, patients.json, activities.json).
 */
package stub.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    public static final int PORT = 443;
    private static final Set<String> LANGS =
            new HashSet<>(Arrays.asList("en", "fr", "es", "nl", "de", "gr", "tr", "it", "pl"));
    private static final Pattern V1 = Pattern.compile("^/([a-z]{2})/api/v1/([A-Za-z]+)/?$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    private static ExecutorService executor;

    // ---- state (guarded by the class lock) ----
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();      // email -> user
    private static final Map<String, String> tokens = new HashMap<>();               // token -> email
    private static final Map<String, List<JsonObject>> patients = new HashMap<>();   // email -> patients
    private static final Map<String, Set<String>> groups = new HashMap<>();          // email -> taken names
    private static final List<JsonObject> measurements = new ArrayList<>();
    private static JsonObject activities = new JsonObject();
    private static int nextPatientId;
    private static int nextMeasurementId;
    private static int answersLeft = -1;                                             // -1: the network stays up

    private ApiServer() {
    }

    /** Starts the server on stub.ip (default 127.0.0.1), port 443, once; later calls return the running server. */
    public static synchronized HttpsServer start() throws Exception {
        if (server != null) return server;
        reset();
        String ksPath = System.getProperty("stub.keystore", "target/stub/keystore.p12");
        char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ksPath)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        HttpsServer s = HttpsServer.create(new InetSocketAddress(ip, PORT), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", ApiServer::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        return s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** Reloads users, patients, groups and activities from the data files; drops tokens and measurements. */
    public static synchronized void reset() {
        users.clear();
        tokens.clear();
        patients.clear();
        groups.clear();
        measurements.clear();
        nextPatientId = 1000;
        nextMeasurementId = 5001;
        answersLeft = -1;
        for (JsonElement e : readJson("users.json").getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            String email = u.get("email").getAsString().toLowerCase(Locale.ROOT);
            users.put(email, u);
            patients.put(email, new ArrayList<>());
            Set<String> g = new HashSet<>();
            if (u.has("groups")) for (JsonElement n : u.getAsJsonArray("groups")) g.add(key(n.getAsString()));
            groups.put(email, g);
            if (u.has("token")) tokens.put(u.get("token").getAsString(), email);
        }
        for (Map.Entry<String, JsonElement> e : readJson("patients.json").getAsJsonObject().entrySet()) {
            List<JsonObject> list = patients.computeIfAbsent(e.getKey().toLowerCase(Locale.ROOT), k -> new ArrayList<>());
            for (JsonElement p : e.getValue().getAsJsonArray()) {
                list.add(p.getAsJsonObject());
                nextPatientId = Math.max(nextPatientId, p.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        activities = readJson("activities.json").getAsJsonObject();
    }

    /** The network drops for the tests: after that many more answers, requests get none (connection closed); -1, or reset(), brings it back. */
    public static synchronized void dropAfter(int answers) {
        answersLeft = answers;
    }

    private static synchronized boolean answers() {
        if (answersLeft == 0) return false;
        if (answersLeft > 0) answersLeft--;
        return true;
    }

    // ---- read-only views for tests ----

    /** Copies of the measurements stored for that user (each has the posted fields plus measurementId, user). */
    public static synchronized List<JsonObject> measurements(String email) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : measurements)
            if (m.get("user").getAsString().equalsIgnoreCase(email)) out.add(m.deepCopy());
        return out;
    }

    /** Copies of that user's patients. */
    public static synchronized List<JsonObject> patients(String email) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : patients.getOrDefault(email.toLowerCase(Locale.ROOT), Collections.emptyList())) out.add(p.deepCopy());
        return out;
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(ApiServer::stop));
        System.out.println("stub API listening on https://127.0.0.1:" + PORT + " (api.example, service.example)");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        if (!answers()) {
            ex.close();
            return;
        }
        int code = 500;
        String body = "{\"code\":500,\"message\":\"Internal Server Error\"}";
        try {
            String[] r = route(ex);
            code = Integer.parseInt(r[0]);
            body = r[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String[] route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String raw = readAll(ex.getRequestBody());
        if (path.equals("/api/login_check") || path.equals("/api/login_check/")) {
            if (!method.equals("POST")) return reply(405, "{\"code\":405,\"message\":\"Method Not Allowed\"}");
            return login(params(raw));
        }
        Matcher m = V1.matcher(path);
        String name = m.matches() && LANGS.contains(m.group(1)) ? m.group(2) : "";
        String want;
        switch (name) {
            case "patientList": case "physicalActivities": want = "GET"; break;
            case "newPatient": case "newMeasurement": case "checkGroupName": case "requestResetPassword": want = "POST"; break;
            default: return reply(404, "{\"code\":404,\"message\":\"Not Found\"}");
        }
        if (!method.equals(want)) return reply(405, "{\"code\":405,\"message\":\"Method Not Allowed\"}");
        // The app sends no Authorization header for the password reset (it is used before login).
        if (name.equals("requestResetPassword")) {
            String email = params(raw).getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
            synchronized (ApiServer.class) {
                return ok("{\"status\":" + users.containsKey(email) + "}");
            }
        }
        String user = userFor(ex.getRequestHeaders().getFirst("Authorization"));
        if (user == null) return reply(401, "{\"code\":401,\"message\":\"Invalid JWT Token\"}");
        synchronized (ApiServer.class) {
            switch (name) {
                case "patientList": return ok(patientList(user));
                case "physicalActivities": {
                    JsonElement list = activities.has(m.group(1)) ? activities.get(m.group(1)) : activities.get("en");
                    return ok(list.toString());
                }
                case "newPatient": return ok(newPatient(user, raw));
                case "newMeasurement": return ok(newMeasurement(user, params(raw)));
                default: return ok(checkGroupName(user, params(raw)));
            }
        }
    }

    private static synchronized String[] login(Map<String, String> p) {
        String email = first(p, "email", "_username", "username").trim().toLowerCase(Locale.ROOT);
        String password = first(p, "password", "_password");
        JsonObject u = users.get(email);
        if (u == null || !u.get("password").getAsString().equals(password))
            return reply(401, "{\"code\":401,\"message\":\"Invalid credentials.\"}");
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, email);
        JsonObject r = new JsonObject();
        r.addProperty("token", token);
        r.addProperty("name", u.get("name").getAsString());
        r.addProperty("email", u.get("email").getAsString());
        return ok(r.toString());
    }

    private static synchronized String userFor(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return tokens.get(auth.substring(7).trim());
    }

    private static String patientList(String user) {
        JsonArray arr = new JsonArray();
        for (JsonObject p : patients.get(user)) {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "firstName", "lastName", "birthDate"}) o.add(k, p.get(k));
            arr.add(o);
        }
        return arr.toString();
    }

    /** JSON body: {"newPatient":{birthDate, firstName, lastName, gender, athletic}, z5..a200, weight, ..., "measurement":{height, cupSize, weight}}. */
    private static String newPatient(String user, String raw) {
        JsonObject body;
        try {
            body = JsonParser.parseString(raw).getAsJsonObject();
        } catch (Exception e) {
            return "{\"status\":false}";
        }
        JsonObject np = body.has("newPatient") && body.get("newPatient").isJsonObject() ? body.getAsJsonObject("newPatient") : null;
        String first = np == null ? "" : str(np, "firstName"), last = np == null ? "" : str(np, "lastName");
        if (first.isEmpty() || last.isEmpty()) return "{\"status\":false}";
        JsonObject p = new JsonObject();
        p.addProperty("id", nextPatientId++);
        p.addProperty("firstName", first);
        p.addProperty("lastName", last);
        p.addProperty("birthDate", str(np, "birthDate"));
        p.addProperty("gender", str(np, "gender"));
        if (np.has("athletic")) p.add("athletic", np.get("athletic"));
        patients.get(user).add(p);
        JsonObject m = new JsonObject();
        for (Map.Entry<String, JsonElement> e : body.entrySet())
            if (!e.getKey().equals("newPatient") && !e.getKey().equals("measurement") && e.getValue().isJsonPrimitive())
                m.addProperty(e.getKey(), e.getValue().getAsString());
        if (body.has("measurement") && body.get("measurement").isJsonObject())
            for (String k : new String[]{"height", "cupSize", "weight"})
                if (body.getAsJsonObject("measurement").has(k)) m.addProperty(k, str(body.getAsJsonObject("measurement"), k));
        m.addProperty("patientId", p.get("id").getAsInt());
        m.addProperty("patientName", first + " " + last);
        int mid = store(user, m);
        return "{\"status\":true,\"measurementId\":" + mid + ",\"patientId\":" + p.get("id").getAsInt() + "}";
    }

    /** Form: patientId (or groupName), patientName, z5..a200, deviceDate, weight, appName, appVersion, dataReceived. */
    private static String newMeasurement(String user, Map<String, String> f) {
        String group = f.getOrDefault("groupName", "").trim();
        JsonObject m = new JsonObject();
        for (Map.Entry<String, String> e : f.entrySet()) m.addProperty(e.getKey(), e.getValue());
        if (!group.isEmpty()) {
            groups.get(user).add(key(group));
        } else {
            int id;
            try {
                id = Integer.parseInt(f.getOrDefault("patientId", "").trim());
            } catch (NumberFormatException e) {
                return "{\"status\":false}";
            }
            boolean mine = false;
            for (JsonObject p : patients.get(user)) mine |= p.get("id").getAsInt() == id;
            if (!mine) return "{\"status\":false}";
        }
        return "{\"status\":true,\"measurementId\":" + store(user, m) + "}";
    }

    /** A name is taken once this user had it accepted here before, or has measurements stored under it. */
    private static String checkGroupName(String user, Map<String, String> f) {
        String g = key(f.getOrDefault("groupName", ""));
        if (g.isEmpty() || groups.get(user).contains(g)) return "{\"status\":false}";
        groups.get(user).add(g);
        return "{\"status\":true}";
    }

    // ---- helpers ----

    private static int store(String user, JsonObject m) {
        int id = nextMeasurementId++;
        m.addProperty("measurementId", id);
        m.addProperty("user", user);
        measurements.add(m);
        return id;
    }

    private static String[] ok(String body) {
        return reply(200, body);
    }

    private static String[] reply(int code, String body) {
        return new String[]{String.valueOf(code), body};
    }

    private static String key(String groupName) {
        return groupName.trim().toLowerCase(Locale.ROOT);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) if (p.get(k) != null) return p.get(k);
        return "";
    }

    /** Form-urlencoded body, or a flat JSON object, as a map of strings. */
    static Map<String, String> params(String raw) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        String t = raw.trim();
        if (t.startsWith("{")) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(t).getAsJsonObject().entrySet())
                    if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
            } catch (Exception ignored) {
                // not JSON after all: no fields
            }
            return out;
        }
        for (String pair : t.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return out;
    }

    private static JsonElement readJson(String file) {
        String dir = System.getProperty("stub.dir", "stubs") + "/api/";
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dir, file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("stub API: cannot read " + dir + file, e);
        }
    }
}
