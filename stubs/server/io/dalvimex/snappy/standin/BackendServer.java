/*
 * Stand-in for the app's backend: the REST server behind https://api.tablehop.example/v1 and
 * https://service-host.example/v1, and the image hosts http://images.example/v1 and
 * http://menu-host.example/v1. The app's code keeps these URLs; they are placeholder names, and
 * all four are this one backend.
 * It runs in the test JVM on 127.0.0.1:443 (HTTPS, key store stubs/standin.p12) and :80 (HTTP);
 * stubs/hosts maps the host names to it. State lives in memory, seeded from seed.json.
 */
package io.dalvimex.snappy.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in backend. {@link #start()} starts it once per JVM and returns it; the public
 * methods below it are the hooks a test uses to see what the backend "sent" (SMS codes, e-mails,
 * crash reports) or to change what it answers.
 */
public final class BackendServer {

    static final Gson GSON = new Gson();
    static final SecureRandom RANDOM = new SecureRandom();
    private static final String STORE_PASSWORD_DEFAULT = "standin";
    private static BackendServer instance;

    // Seeded data
    final Map<String, Store> stores = new LinkedHashMap<>();
    final Map<String, JsonObject> groups = new LinkedHashMap<>();
    // Accounts
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();          // access token -> user id
    final Map<String, String[]> smsCodes = new HashMap<>();      // mobile -> {code, sent at ms, refer code}
    final Map<String, String[]> resetHashes = new HashMap<>();   // hash -> {user id, expires at ms}
    final Map<String, String> externalAccounts = new HashMap<>(); // "TYPE:token" -> user id
    final Map<String, String[]> qrTokens = new HashMap<>();      // token -> {user id, expires at ms}
    final Map<String, byte[]> uploadedImages = new HashMap<>();  // image path -> JPEG bytes
    // Orders and visits
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    final Map<String, OrderApi.Meta> orderMeta = new HashMap<>();
    final List<StoreApi.Lineup> lineups = new ArrayList<>();
    final List<StoreApi.Reservation> reservations = new ArrayList<>();
    final Map<String, JsonObject> serviceRequests = new HashMap<>(); // storeId|requester -> request
    // What the backend sent or received
    final List<String[]> mails = new ArrayList<>();              // {to, subject, body}
    final List<JsonObject> crashReports = new ArrayList<>();
    String minimumVersion;                                       // the version check forces older apps to upgrade
    JsonObject pendingDeeplink;
    final List<String> failing = new ArrayList<>();              // "METHOD /path" of calls that fail once
    final Map<String, String> deviceTokens = new HashMap<>();    // requester -> push token (device-token header)
    int sequence = 100000;

    private final List<Route> routes = new ArrayList<>();
    private OrderApi orderApi;
    private StoreApi storeApi;
    private final byte[] placeholderPng = png(64, 64, 0xD8D8D8);

    private BackendServer() {
    }

    /**
     * Starts the backend on 127.0.0.1:443 and :80 the first time it is called in this JVM and
     * returns it; later calls return the running instance.
     */
    public static synchronized BackendServer start() {
        if (instance == null) {
            BackendServer server = new BackendServer();
            OrderApi orderApi = new OrderApi(server);
            server.storeApi = new StoreApi(server, orderApi);
            new CustomerApi(server, orderApi);
            server.orderApi = orderApi;
            server.load(orderApi);
            server.listen();
            instance = server;
        }
        return instance;
    }

    /** Forgets everything that happened since the start: the state is the seed's again. */
    public synchronized void reset() {
        stores.clear();
        groups.clear();
        users.clear();
        tokens.clear();
        smsCodes.clear();
        resetHashes.clear();
        externalAccounts.clear();
        qrTokens.clear();
        uploadedImages.clear();
        orders.clear();
        orderMeta.clear();
        lineups.clear();
        reservations.clear();
        serviceRequests.clear();
        mails.clear();
        crashReports.clear();
        minimumVersion = null;
        pendingDeeplink = null;
        failing.clear();
        deviceTokens.clear();
        sequence = 100000;
        load(orderApi);
    }

    /** Sets a store's hours for one day (Calendar numbering, 1 = Sunday); open == close is all day. */
    public synchronized void setHours(String storeId, int day, double open, double close) {
        for (JsonElement h : stores.get(storeId).data.getAsJsonArray("hours")) {
            if (h.getAsJsonObject().get("day").getAsInt() == day) {
                h.getAsJsonObject().addProperty("open", open);
                h.getAsJsonObject().addProperty("close", close);
            }
        }
    }

    /** A walk-in party joins the store's line, as the store's own lineup screen would add it; returns its code. */
    public synchronized String lineUp(String storeId, String name, int guests) {
        return storeApi.lineUp(stores.get(storeId), "walk-in:" + name, name, "", guests).code;
    }

    /** The store's staff answer every pending service call (the app hears of it by a push). */
    public synchronized void answerServiceCalls(String storeId) {
        serviceRequests.keySet().removeIf(key -> key.startsWith(storeId + "|"));
    }

    /** The user buys qty of an item at the store's counter and pays: points, punches and history as for any paid order. */
    public synchronized void counterOrder(String userId, String storeId, String itemCode, int qty) {
        JsonArray line = new JsonArray();
        line.add(itemCode);
        line.add(qty);
        JsonArray items = new JsonArray();
        items.add(line);
        orderApi.seedPastOrder(users.get(userId), stores.get(storeId), System.currentTimeMillis(), items);
    }

    /** The next call to this endpoint (e.g. "GET", "/v1/cp/coupon") fails with 503, as when the service is down. */
    public synchronized void failNext(String method, String path) {
        failing.add(method + " " + path);
    }

    /** The one-time code last "sent by SMS" to this mobile number (digits only are compared), or null. */
    public synchronized String lastCode(String mobile) {
        String[] sent = smsCodes.get(digits(mobile));
        return sent == null ? null : sent[0];
    }

    /** The hash of the password-reset link last mailed to this address, or null. */
    public synchronized String lastResetHash(String email) {
        String result = null;
        for (Map.Entry<String, String[]> e : resetHashes.entrySet()) {
            User u = users.get(e.getValue()[0]);
            if (u != null && u.email.equalsIgnoreCase(email)) result = e.getKey();
        }
        return result;
    }

    /** Bodies of the e-mails sent to this address (reset links, bills), oldest first. */
    public synchronized List<String> mailsTo(String email) {
        List<String> result = new ArrayList<>();
        for (String[] m : mails) if (m[0].equalsIgnoreCase(email)) result.add(m[1] + "\n" + m[2]);
        return result;
    }

    /** The push token (device-token header) the app last sent for this user id, or null. */
    public synchronized String deviceToken(String userId) {
        return deviceTokens.get(userId);
    }

    /** Crash reports received so far (the CrashReport JSON the app posted). */
    public synchronized List<JsonObject> crashReports() {
        return new ArrayList<>(crashReports);
    }

    /** Makes the version check force an upgrade on apps older than this version (null: none). */
    public synchronized void setMinimumVersion(String version) {
        minimumVersion = version;
    }

    /** Queues a deferred deep link; the next GET /v1/system/deeplink returns it once. */
    public synchronized void setDeeplink(String linkUrl) {
        pendingDeeplink = new JsonObject();
        pendingDeeplink.addProperty("linkUrl", linkUrl);
    }

    /** Marks a menu as changed now, so the app's next change check reloads it. */
    public synchronized void touchMenu(String storeId, String menuCode) {
        stores.get(storeId).menus.get(menuCode).addProperty("lastUpdateDate", System.currentTimeMillis());
    }

    /** The store takes an item off its menus now (the menu that held it counts as changed). */
    public synchronized void dropMenuItem(String storeId, String itemCode) {
        for (Map.Entry<String, JsonObject> menu : stores.get(storeId).menus.entrySet()) {
            for (JsonElement group : menu.getValue().getAsJsonArray("menuGroups")) {
                if (arr(group.getAsJsonObject(), "menuItems").asList().removeIf(i -> str(i.getAsJsonObject(), "code").equals(itemCode))) {
                    touchMenu(storeId, menu.getKey());
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Seed

    private void load(OrderApi orderApi) {
        JsonObject seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("seed.json of the stand-in backend is missing", e);
        }
        for (JsonElement g : seed.getAsJsonArray("groups")) {
            groups.put(str(g.getAsJsonObject(), "groupId"), g.getAsJsonObject());
        }
        for (JsonElement s : seed.getAsJsonArray("stores")) {
            Store store = new Store(s.getAsJsonObject());
            stores.put(store.id, store);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = new User(str(u, "id"));
            user.firstName = str(u, "firstName");
            user.lastName = str(u, "lastName");
            user.email = str(u, "email");
            user.telephone = str(u, "telephone");
            user.myCode = str(u, "myCode");
            user.token = str(u, "token");
            users.put(user.id, user);
            tokens.put(user.token, user.id);
            for (JsonElement x : arr(u, "external")) {
                JsonObject ext = x.getAsJsonObject();
                externalAccounts.put(str(ext, "accountType") + ":" + str(ext, "accessToken"), user.id);
            }
            for (JsonElement c : arr(u, "cards")) {
                user.cards.add(CustomerApi.card(c.getAsJsonObject(), nextId("pm_")));
            }
            JsonObject members = u.getAsJsonObject("memberships");
            if (members != null) {
                for (Map.Entry<String, JsonElement> m : members.entrySet()) {
                    JsonObject o = m.getValue().getAsJsonObject();
                    user.members.put(m.getKey(), new double[]{num(o, "balance", 0), num(o, "credit", 0)});
                }
            }
            List<JsonElement> past = new ArrayList<>();
            arr(u, "pastOrders").forEach(past::add);
            past.sort(java.util.Comparator.comparingLong(p -> -p.getAsJsonObject().get("daysAgo").getAsLong()));
            for (JsonElement p : past) {
                JsonObject pastOrder = p.getAsJsonObject();
                orderApi.seedPastOrder(user, stores.get(str(pastOrder, "storeId")),
                        System.currentTimeMillis() - pastOrder.get("daysAgo").getAsLong() * 86_400_000L, arr(pastOrder, "items"));
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void listen() {
        try {
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-backend");
                t.setDaemon(true);
                return t;
            });
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            for (HttpServer server : List.of(https, http)) {
                server.createContext("/", this::exchange);
                server.setExecutor(pool);
            }
            // The servers' dispatcher threads take the daemon flag of the thread that starts them.
            Thread starter = new Thread(() -> {
                https.start();
                http.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.out.println("[standin] backend listening on 127.0.0.1:443 (https) and :80 (http)");
        } catch (IOException | InterruptedException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stand-in backend could not start", e);
        }
    }

    /** The key store is the one the JVM trusts (surefire's javax.net.ssl.trustStore). */
    private static SSLContext sslContext() throws IOException, java.security.GeneralSecurityException {
        String path = System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD_DEFAULT).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** Handlers get the call; they return null (empty 200), a Reply, or anything Gson writes. */
    interface Handler {
        Object handle(Call call);
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final int vars;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replaceAll("\\{[^/]+}", "([^/]+)"));
            this.vars = path.split("\\{", -1).length - 1;
            this.handler = handler;
        }
    }

    /** Registers a handler; a path is matched without its trailing slash, {name} matches one segment. */
    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void exchange(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            if (host.equals("images.example") || host.equals("menu-host.example")) {
                image(ex);
                return;
            }
            Reply reply;
            try {
                reply = dispatch(new Call(this, ex));
            } catch (ApiError e) {
                reply = e.reply();
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = new ApiError(500, "SYS_ERR_0500", "Internal error: " + e).reply();
            }
            System.out.println("[standin] " + ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + reply.status);
            send(ex, reply);
        } catch (IOException e) {
            System.out.println("[standin] " + ex.getRequestURI() + ": " + e);
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(Call call) {
        Route best = null;
        Matcher bestMatch = null;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(call.path);
            if (r.method.equals(call.method) && m.matches() && (best == null || r.vars < best.vars)) {
                best = r;
                bestMatch = m;
            }
        }
        if (best == null) {
            throw new ApiError(404, "SYS_ERR_0404", "No such endpoint: " + call.method + " " + call.path);
        }
        call.vars = new String[bestMatch.groupCount()];
        for (int i = 0; i < call.vars.length; i++) {
            call.vars[i] = URLDecoder.decode(bestMatch.group(i + 1), StandardCharsets.UTF_8);
        }
        Object out;
        synchronized (this) {
            if (failing.remove(call.method + " " + call.path)) throw new ApiError(503, "SYS_ERR_0503", "Service unavailable");
            // Push messages for a caller go to the token its app last sent.
            String pushToken = call.header("device-token");
            if (pushToken != null) deviceTokens.put(call.requester(), pushToken);
            out = best.handler.handle(call);
        }
        return out instanceof Reply ? (Reply) out : out == null ? new Reply(200, null) : new Reply(200, GSON.toJson(out));
    }

    private void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/v1", "");
        byte[] uploaded;
        synchronized (this) {
            uploaded = uploadedImages.get(path);
        }
        Reply reply = new Reply(200, null);
        reply.bytes = uploaded != null ? uploaded : placeholderPng;
        reply.contentType = uploaded != null && (uploaded[0] & 0xFF) == 0xFF ? "image/jpeg" : "image/png";
        if (!"GET".equals(ex.getRequestMethod())) reply = new Reply(405, null);
        send(ex, reply);
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        Headers headers = ex.getResponseHeaders();
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            putHeader(headers, h.getKey(), h.getValue());
        }
        byte[] body = reply.bytes != null ? reply.bytes
                : reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        if (body.length > 0) {
            headers.set("Content-Type", reply.contentType);
        }
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * The JDK writes header names as "Response-size"; the app compares some names by case, so the
     * name is kept as given where the JVM opens com.sun.net.httpserver (surefire's argLine does).
     */
    @SuppressWarnings("unchecked")
    private static void putHeader(Headers headers, String name, String value) {
        if (HEADER_MAP != null) {
            try {
                ((Map<String, List<String>>) HEADER_MAP.get(headers)).put(name, new ArrayList<>(List.of(value)));
                return;
            } catch (IllegalAccessException ignored) {
                // fall through to the normalised name
            }
        }
        headers.set(name, value);
    }

    private static final Field HEADER_MAP = headerMapField();

    private static Field headerMapField() {
        try {
            Field f = Headers.class.getDeclaredField("map");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** One solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
        header[2] = (byte) (width >> 8);
        header[3] = (byte) width;
        header[6] = (byte) (height >> 8);
        header[7] = (byte) height;
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // ---------------------------------------------------------------------------------------
    // Request, reply and error

    /** One request: path, query, headers, body, and the caller as the app identifies it. */
    static final class Call {
        private final BackendServer server;
        final String method;
        final String path;
        final Headers headers;
        final Map<String, String> query = new HashMap<>();
        final String body;
        String[] vars;

        Call(BackendServer server, HttpExchange ex) throws IOException {
            this.server = server;
            this.method = ex.getRequestMethod();
            String p = ex.getRequestURI().getRawPath();
            this.path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            this.headers = ex.getRequestHeaders();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                this.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        String var(int i) {
            return vars[i];
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String q(String name) {
            return query.get(name);
        }

        int qInt(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name).trim());
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        /** The storeID header; may be null or empty. */
        String storeId() {
            return header("storeID");
        }

        /** The first language of Accept-Language ("en", "fr"); "en" when none is given. */
        String lang() {
            String l = header("Accept-Language");
            return l == null || l.trim().length() < 2 ? "en" : l.trim().substring(0, 2).toLowerCase();
        }

        JsonObject json() {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new ApiError(400, "SYS_ERR_0400", "The request body is not a JSON object");
            }
        }

        /** The signed-in caller from the Authorization header, or null (also for an unknown token). */
        User user() {
            String token = header("Authorization");
            String id = token == null ? null : server.tokens.get(token.trim());
            return id == null ? null : server.users.get(id);
        }

        /** The signed-in caller; 401 when there is no token or it is unknown. */
        User requireUser() {
            String token = header("Authorization");
            if (token == null || token.trim().isEmpty()) {
                throw new ApiError(401, "USR_ERR_0001", "Please sign in first");
            }
            User user = user();
            if (user == null) {
                throw new ApiError(401, "USR_ERR_0030", "Your session has ended, please sign in again");
            }
            return user;
        }

        /** Who is asking: the user id when signed in, else the device id. */
        String requester() {
            User u = user();
            return u != null ? u.id : "device:" + header("device-id");
        }

        /** The store named by the storeID header (or the given id); 404 when unknown. */
        Store store(String id) {
            Store s = id == null ? null : server.stores.get(id.trim());
            if (s == null) throw new ApiError(404, "STR_ERR_0404", "Store not found");
            return s;
        }

        Store store() {
            return store(storeId());
        }
    }

    static final class Reply {
        final int status;
        final String body;
        byte[] bytes;
        String contentType = "application/json; charset=UTF-8";
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        static Reply json(Object body) {
            return new Reply(200, GSON.toJson(body));
        }

        Reply header(String name, Object value) {
            headers.put(name, String.valueOf(value));
            return this;
        }
    }

    /** Answered as ErrorREST {errorCode, errorMsg, statusCode}. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Reply reply() {
            JsonObject o = new JsonObject();
            o.addProperty("errorCode", code);
            o.addProperty("errorMsg", getMessage());
            o.addProperty("statusCode", status);
            return new Reply(status, GSON.toJson(o));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Records

    /** A store: the StoreREST JSON sent to the app, its seed entry and its menus. */
    static final class Store {
        final String id;
        final JsonObject seed;
        final JsonObject data;
        final Map<String, JsonObject> menus = new LinkedHashMap<>();
        double ratingCount;
        int lineupCounter;

        Store(JsonObject seed) {
            this.seed = seed;
            this.data = seed.getAsJsonObject("store");
            this.id = str(data, "storeId");
            this.ratingCount = num(seed, "ratingCount", 0);
            for (Map.Entry<String, JsonElement> m : seed.getAsJsonObject("menus").entrySet()) {
                JsonObject menu = m.getValue().getAsJsonObject();
                StoreApi.normalizeMenu(menu, id);
                menus.put(m.getKey(), menu);
            }
        }

        String name() {
            return str(data, "name");
        }

        String groupId() {
            return str(data, "groupId");
        }

        ZoneId zone() {
            return ZoneId.of(str(data, "timeZone"));
        }

        boolean feature(String name) {
            JsonObject f = data.getAsJsonObject("features");
            return f != null && f.has(name) && f.get(name).getAsBoolean();
        }

        double number(String key, double fallback) {
            return num(seed, key, fallback);
        }

        String image(String kind) {
            JsonArray list = data.getAsJsonObject("images").getAsJsonArray(kind);
            return list == null || list.size() == 0 ? null : str(list.get(0).getAsJsonObject(), "url");
        }

        /** Every item group of every menu: the menu groups, then promotions and coupons. */
        List<JsonObject> itemGroups(boolean withPromotions) {
            List<JsonObject> result = new ArrayList<>();
            for (JsonObject menu : menus.values()) {
                for (JsonElement g : menu.getAsJsonArray("menuGroups")) result.add(g.getAsJsonObject());
                if (withPromotions) {
                    result.add(menu.getAsJsonObject("promotions"));
                    result.add(menu.getAsJsonObject("coupons"));
                }
            }
            return result;
        }

        /** The menu item with this code in any of the store's menus (seed form, texts in all languages). */
        JsonObject menuItem(String code) {
            for (JsonObject g : itemGroups(true)) {
                for (JsonElement i : g.getAsJsonArray("menuItems")) {
                    if (i.getAsJsonObject().get("code").getAsString().equals(code)) return i.getAsJsonObject();
                }
            }
            return null;
        }

        JsonArray list(String key) {
            return arr(seed, key);
        }
    }

    /** A customer; the non-transient fields are UserREST's. */
    static final class User {
        String firstName = "";
        String lastName = "";
        String email = "";
        String telephone = "";
        String password = "";
        String accessToken = "";
        String paymentGatewayProfileId;
        String id;
        String profilePic = "";
        String promoCode = "";
        String storeId = "";
        int referCounter;
        String qrCodePic;
        String myCode;
        transient String token;
        transient String pendingMobile;
        transient String referredBy;
        transient final List<CustomerApi.Card> cards = new ArrayList<>();
        transient final Map<String, double[]> members = new HashMap<>();   // storeId -> {balance, credit}
        transient final Map<String, Integer> points = new HashMap<>();     // storeId -> points
        transient final List<JsonObject> transactions = new ArrayList<>(); // RewardTransaction + storeId
        transient final List<String> usedCoupons = new ArrayList<>();

        User(String id) {
            this.id = id;
            this.paymentGatewayProfileId = "cus_" + id;
            this.qrCodePic = "/images/qr/" + id + ".png";
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers shared by the APIs

    String nextId(String prefix) {
        return prefix + (++sequence);
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String str(JsonObject o, String key, String fallback) {
        String s = str(o, key);
        return s == null ? fallback : s;
    }

    static double num(JsonObject o, String key, double fallback) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    /** The array under key, or a new empty (unattached) one. */
    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The array under key, created and attached when missing. */
    static JsonArray arrIn(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            o.add(key, e);
        }
        return e.getAsJsonArray();
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    static String money(double v) {
        return String.format(java.util.Locale.CANADA, "$%.2f", v);
    }

    /** A text given as {"en": .., "fr": ..} in this language (else English); a plain text as it is. */
    static String text(JsonElement e, String lang) {
        if (e == null || e.isJsonNull()) return null;
        if (isTranslated(e)) {
            JsonObject o = e.getAsJsonObject();
            return str(o, o.has(lang) ? lang : "en");
        }
        return e.getAsString();
    }

    private static boolean isTranslated(JsonElement e) {
        return e.isJsonObject() && e.getAsJsonObject().size() == 2 && e.getAsJsonObject().has("en") && e.getAsJsonObject().has("fr");
    }

    /** A deep copy with every {"en","fr"} text resolved to one language. */
    static JsonElement localize(JsonElement e, String lang) {
        if (e == null || e.isJsonNull()) return e;
        if (isTranslated(e)) return new JsonPrimitive(text(e, lang));
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(localize(x, lang));
            return out;
        }
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) out.add(x.getKey(), localize(x.getValue(), lang));
            return out;
        }
        return e;
    }

    static JsonObject localize(JsonObject o, String lang) {
        return localize((JsonElement) o, lang).getAsJsonObject();
    }

    /** A Translation {translations: [{lang, value}]} of a seed text. */
    static JsonObject translation(JsonElement text) {
        JsonObject t = new JsonObject();
        JsonArray list = new JsonArray();
        for (String lang : new String[]{"en", "fr"}) {
            JsonObject item = new JsonObject();
            item.addProperty("lang", lang);
            item.addProperty("value", text(text, lang));
            list.add(item);
        }
        t.add("translations", list);
        return t;
    }

    static ApiError error(int status, String code, String message) {
        return new ApiError(status, code, message);
    }
}
