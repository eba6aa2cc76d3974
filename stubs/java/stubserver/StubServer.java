// Stand-in for the app's server (list API, settings API, images) and for the Dalvavel tracker's
// report server, run on this machine. Every answer is computed from stubs/data.json and from the
// request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

public final class StubServer {

    /** Port of the app's API (api_list_url, api_settings, image URLs). */
    public static final int API_PORT = 8765;
    /** Port of the tracker host, mapped to 127.0.0.1 by stubs/hosts. */
    public static final int TRACKER_PORT = 80;

    private static final Locale PL = new Locale("pl");
    private static final Set<String> SETTINGS_KEYS = new HashSet<>(Arrays.asList(
            "vegetarian", "woman", "likeHot", "likeMild", "dayMealPush", "bundlePush", "pushid"));
    private static final Set<String> RECIPE_FILTERS = new HashSet<>(Arrays.asList(
            "bundle_id", "related_to", "query", "product_id", "search_category_id",
            "search_ingredient_category_id", "search_preptime_id"));
    private static final Set<String> PAGING = new HashSet<>(Arrays.asList(
            "token", "offset", "limit", "sort", "recipe_id_in"));

    private static final List<HttpServer> servers = new ArrayList<>();
    private static ExecutorService pool;
    private static JSONObject data;
    private static final Map<String, Map<String, String>> settings = new LinkedHashMap<>();
    private static final List<String> reports = new ArrayList<>();
    private static final List<String> installs = new ArrayList<>();
    private static int scriptsServed;

    private StubServer() {
    }

    /** Loads stubs/data.json (or -Dstubserver.data) and listens on 127.0.0.1:8765 and :80. */
    public static synchronized void start() {
        if (!servers.isEmpty()) {
            return;
        }
        String file = System.getProperty("stubserver.data", "stubs/data.json");
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("StubServer: cannot read " + file, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        try {
            servers.add(listen(API_PORT));
        } catch (IOException e) {
            pool.shutdownNow();
            throw new UncheckedIOException("StubServer: cannot listen on " + API_PORT, e);
        }
        try {
            servers.add(listen(TRACKER_PORT));
        } catch (IOException e) {
            System.err.println("StubServer: port " + TRACKER_PORT + " unavailable (" + e
                    + "); the tracker's reports cannot arrive");
        }
    }

    public static synchronized void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    /** Forgets stored settings, tracker reports and installs. */
    public static synchronized void reset() {
        settings.clear();
        reports.clear();
        installs.clear();
        scriptsServed = 0;
    }

    /** The `data` field of every accepted tracker report, oldest first. */
    public static synchronized List<String> trackerReports() {
        return new ArrayList<>(reports);
    }

    /** Every accepted first-launch report: "<appId>?<query>" of GET /inst/<appId>. */
    public static synchronized List<String> trackerInstalls() {
        return new ArrayList<>(installs);
    }

    /** The settings stored for a token (empty if it never posted). */
    public static synchronized Map<String, String> settings(String token) {
        Map<String, String> s = settings.get(token);
        return s == null ? Collections.emptyMap() : new LinkedHashMap<>(s);
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("StubServer: http://localhost:" + API_PORT + "/ (tracker on port "
                + TRACKER_PORT + "), data " + System.getProperty("stubserver.data", "stubs/data.json"));
        Thread.currentThread().join();
    }

    private static HttpServer listen(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.createContext("/", StubServer::handle);
        s.setExecutor(pool);
        s.start();
        return s;
    }

    // ---- dispatch ----

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            if (path.startsWith("/api/") && method.equals("GET")) {
                list(ex, path.substring(5), q);
            } else if (path.equals("/settings")) {
                saveSettings(ex, q.containsKey("token") ? q.get("token") : "",
                        method.equals("POST") ? form(body(ex), StandardCharsets.UTF_8) : new LinkedHashMap<>());
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path.substring(5, path.length() - 4)));
            } else if (path.equals("/inst_js.html")) {
                installScript(ex);
            } else if (path.startsWith("/inst/") && path.length() > 6) {
                install(ex, path.substring(6), q);
            } else if (path.equals("/sd/k.html") && method.equals("POST")) {
                report(ex);
            } else {
                json(ex, 404, new JSONObject().put("error", "not found: " + method + " " + path));
            }
        } catch (Exception e) {
            try {
                json(ex, 500, new JSONObject().put("error", String.valueOf(e)));
            } catch (Exception ignored) {
                // the reply is lost; the client sees a failure
            }
        } finally {
            ex.close();
        }
    }

    // ---- list API ----

    private static void list(HttpExchange ex, String name, Map<String, String> q) throws Exception {
        JSONArray table = name.matches("[A-Z]\\w*") ? data.optJSONArray(name) : null;
        if (table == null) {
            json(ex, 404, new JSONObject().put("error", "no table " + name));
            return;
        }
        boolean recipe = name.equals("Recipe");
        Set<String> ids = null;
        if (q.containsKey("recipe_id_in")) {
            ids = new HashSet<>();
            for (String s : q.get("recipe_id_in").split(",")) {
                if (!s.trim().isEmpty()) {
                    ids.add(s.trim());
                }
            }
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : rows(table)) {
            if (ids != null && !ids.contains(str(row, "recipe_id"))) {
                continue;
            }
            boolean ok = true;
            for (Map.Entry<String, String> f : q.entrySet()) {
                String key = f.getKey();
                if (PAGING.contains(key)) {
                    continue;
                }
                if (recipe && RECIPE_FILTERS.contains(key)) {
                    ok = recipeMatches(row, key, f.getValue());
                } else if (row.has(key)) {
                    ok = str(row, key).equals(f.getValue());
                }
                if (!ok) {
                    break;
                }
            }
            if (ok) {
                rows.add(row);
            }
        }
        if (q.containsKey("sort")) {
            rows.sort(order(q.get("sort")));
        }
        int total = rows.size();
        int from = Math.min(total, Math.max(0, number(q.get("offset"), 0)));
        int to = q.containsKey("limit") ? (int) Math.min(total, (long) from + Math.max(0, number(q.get("limit"), 0))) : total;
        JSONObject reply = new JSONObject().put("data", new JSONArray(rows.subList(from, to)));
        if (recipe) {
            reply.put("total", String.valueOf(total));
        }
        json(ex, 200, reply);
    }

    private static boolean recipeMatches(JSONObject r, String key, String v) {
        String id = str(r, "id");
        switch (key) {
            case "bundle_id":
                return related("recipe_bundle", id, v);
            case "related_to": {
                JSONObject other = find("Recipe", v);
                return other != null && !id.equals(v) && str(other, "category_id").equals(str(r, "category_id"));
            }
            case "query":
                return str(r, "name").toLowerCase(PL).contains(v.toLowerCase(PL));
            case "product_id":
                for (JSONObject i : rows(data.optJSONArray("UserIngredient"))) {
                    if (str(i, "recipe_id").equals(id) && str(i, "product_id").equals(v)) {
                        return true;
                    }
                }
                return false;
            case "search_category_id": {
                JSONObject c = find("SearchCategory", v);
                return c != null && (any(c) || str(c, "site_category_id").equals(str(r, "category_id")));
            }
            case "search_ingredient_category_id": {
                JSONObject c = find("SearchIngredientCategory", v);
                return c != null && (any(c) || related("recipe_ingredient_category", id, str(c, "category_id")));
            }
            case "search_preptime_id": {
                JSONObject c = find("SearchPrepTime", v);
                if (c == null) {
                    return false;
                }
                int t = number(str(r, "prepare_time"), -1);
                return any(c) || (t >= number(str(c, "minMin"), 0) && t <= number(str(c, "maxMin"), Integer.MAX_VALUE));
            }
            default:
                return true;
        }
    }

    private static boolean any(JSONObject row) {
        return "1".equals(str(row, "anyvalue"));
    }

    /** Whether data.relations[relation] holds the pair [a, b]. */
    private static boolean related(String relation, String a, String b) {
        JSONArray pairs = data.optJSONObject("relations").optJSONArray(relation);
        for (int i = 0; pairs != null && i < pairs.length(); i++) {
            JSONArray p = pairs.optJSONArray(i);
            if (p != null && a.equals(p.optString(0)) && b.equals(p.optString(1))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject find(String table, String id) {
        for (JSONObject row : rows(data.optJSONArray(table))) {
            if (str(row, "id").equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static List<JSONObject> rows(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    /** "order-asc,id-asc": numbers compare as numbers, other text as text. */
    private static Comparator<JSONObject> order(String spec) {
        Comparator<JSONObject> c = (x, y) -> 0;
        for (String part : spec.split(",")) {
            int dash = part.lastIndexOf('-');
            String col = dash < 0 ? part : part.substring(0, dash);
            boolean desc = dash >= 0 && part.substring(dash + 1).equalsIgnoreCase("desc");
            Comparator<JSONObject> one = (x, y) -> {
                String a = str(x, col);
                String b = str(y, col);
                try {
                    return Long.compare(Long.parseLong(a), Long.parseLong(b));
                } catch (NumberFormatException e) {
                    return a.compareTo(b);
                }
            };
            c = c.thenComparing(desc ? one.reversed() : one);
        }
        return c;
    }

    // ---- settings API ----

    private static void saveSettings(HttpExchange ex, String token, Map<String, String> posted) throws Exception {
        JSONObject reply = new JSONObject();
        synchronized (StubServer.class) {
            Map<String, String> s = settings.get(token);
            if (s == null) {
                s = new LinkedHashMap<>();
                s.put("dayMealPush", "0");
                s.put("bundlePush", "0");
                settings.put(token, s);
            }
            for (Map.Entry<String, String> e : posted.entrySet()) {
                if (SETTINGS_KEYS.contains(e.getKey())) {
                    s.put(e.getKey(), e.getValue());
                }
            }
            for (Map.Entry<String, String> e : s.entrySet()) {
                reply.put(e.getKey(), e.getValue());
            }
        }
        json(ex, 200, reply);
    }

    // ---- tracker ----

    /** {"js": page}; the page's body is {"url": "<query>"}, without '&' (innerHTML would escape it). */
    private static void installScript(HttpExchange ex) throws Exception {
        int n;
        synchronized (StubServer.class) {
            n = ++scriptsServed;
        }
        String body = new JSONObject().put("url", "ref=local-stub-" + n).toString();
        json(ex, 200, new JSONObject().put("js", "<html><head></head><body>" + body + "</body></html>"));
    }

    private static void install(HttpExchange ex, String appId, Map<String, String> q) throws Exception {
        String uuid = q.get("uuid");
        if (uuid == null || uuid.isEmpty() || uuid.equals("null")) {
            json(ex, 400, new JSONObject().put("msg", "error: no uuid"));
            return;
        }
        synchronized (StubServer.class) {
            installs.add(appId + "?" + ex.getRequestURI().getRawQuery());
        }
        json(ex, 200, new JSONObject().put("msg", "ok"));
    }

    /** POST form data, compressed, crc (UrlEncodedFormEntity, ISO-8859-1); data is zlib bytes when compressed=zlib. */
    private static void report(HttpExchange ex) throws Exception {
        Map<String, String> f = form(body(ex), StandardCharsets.ISO_8859_1);
        String data = f.get("data");
        String error = null;
        if (data != null && "zlib".equals(f.get("compressed"))) {
            data = inflate(data);
        }
        if (data == null || !f.containsKey("crc")) {
            error = "missing or unreadable data, or no crc";
        } else {
            long crc = number(f.get("crc"), -1L);
            if (crc != crc32(data.getBytes(StandardCharsets.ISO_8859_1))
                    && crc != crc32(data.getBytes(StandardCharsets.UTF_8))) {
                error = "crc mismatch";
            } else {
                try {
                    new JSONObject(data);
                } catch (JSONException e) {
                    error = "data is not a JSON object";
                }
            }
        }
        if (error != null) {
            json(ex, 400, new JSONObject().put("msg", "error: " + error));
            return;
        }
        synchronized (StubServer.class) {
            reports.add(data);
        }
        json(ex, 200, new JSONObject().put("msg", "ok"));
    }

    /** The text of zlib bytes carried as ISO-8859-1 text; null where they are not zlib. */
    private static String inflate(String data) {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- images ----

    /** A 48x48 PNG of one colour derived from the name. */
    static byte[] png(String name) throws IOException {
        int h = name.hashCode();
        byte r = (byte) (0x60 + (h & 0x7f)), g = (byte) (0x60 + ((h >> 8) & 0x7f)), b = (byte) (0x60 + ((h >> 16) & 0x7f));
        int size = 48;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < size; x++) {
                raw[i++] = r;
                raw[i++] = g;
                raw[i++] = b;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int32(body.length));
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    // ---- helpers ----

    /** A column's text; JSON null gives "null", as the client stores it. */
    private static String str(JSONObject row, String key) {
        return row.isNull(key) ? "null" : row.optString(key);
    }

    private static int number(String s, int fallback) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, number(s, (long) fallback)));
    }

    private static long number(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    /** a=b&c=d, %XX and '+' decoded; characters sent raw are kept. */
    private static Map<String, String> form(String raw, Charset cs) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq), cs), eq < 0 ? "" : decode(pair.substring(eq + 1), cs));
        }
        return out;
    }

    private static String decode(String s, Charset cs) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                bytes.write(' ');
            } else if (c < 256) {
                bytes.write(c);
            } else {
                int cp = s.codePointAt(i);
                i += Character.charCount(cp) - 1;
                bytes.writeBytes(new String(Character.toChars(cp)).getBytes(cs));
            }
        }
        return new String(bytes.toByteArray(), cs);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
