// Stand-in for the app's REST backend (data/ApiService.kt): the HTTP server, router, in-memory store and test settings
package com.syrilia.chat.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.imsdk.v2.ImCloud;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Buffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStandIn {
    static final String BOT = "notification_bot";
    static final Gson GSON = new Gson();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Object LOCK = new Object();
    private static HttpServer server;
    private static String baseUrl;

    private BackendStandIn() {}

    // ─────────────── store ───────────────

    static final class User {
        int uuid; String uid, im, username, password, avatar, gender = "unknown", birthday, bio, location;
        int points, vipLevel; String vipType, vipStart, vipExpire;
        int rechargeCount; double rechargeTotal; String lastRecharge;
    }

    static final class Post {
        String id, content, visibility, location, createdAt; User author;
        List<String> images, tags; boolean anonymous, showLocation; int views;
        final Set<Integer> likes = new LinkedHashSet<>(), favorites = new LinkedHashSet<>();
    }

    static final class Comment { String id, postId, content, createdAt; User author; }

    static final class Activity { int id, vipDays; Map<String, Object> fields; }

    static final class Code { String code, vipType; int vipLevel, vipDays, points; boolean used; }

    static final class State {
        int nextUuid = 1001, nextPost = 1, nextComment = 1, nextReport = 1, nextFile = 1, nextActivity = 1, nextHistory = 1;
        final Map<Integer, User> users = new LinkedHashMap<>();
        final Map<String, User> tokens = new HashMap<>();
        final Map<String, Post> posts = new LinkedHashMap<>();
        final Map<String, Comment> comments = new LinkedHashMap<>();
        /** follower uuid -> (followed uuid -> followed_at) */
        final Map<Integer, Map<Integer, String>> follows = new HashMap<>();
        /** owner uuid -> (target uid -> remark) */
        final Map<Integer, Map<String, String>> remarks = new HashMap<>();
        final List<Map<String, Object>> reports = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();
        final List<Activity> activities = new ArrayList<>();
        final Set<String> noShow = new HashSet<>(), claimed = new HashSet<>();
        final List<Map<String, Object>> activityActions = new ArrayList<>(), updateActions = new ArrayList<>();
        final Map<String, Code> codes = new LinkedHashMap<>();
        final List<Map<String, Object>> redeemHistory = new ArrayList<>();
        Map<String, Object> latest;
    }

    static State s = new State();

    // ─────────────── lifecycle ───────────────

    /** Starts the server once per JVM on 127.0.0.1 with a free port and returns its base URL. */
    public static synchronized String start() {
        if (server != null) return baseUrl;
        // HttpServer.start() makes a dispatcher thread that takes the daemon flag of its caller:
        // starting it from a daemon thread lets the JVM exit while the server runs.
        Thread t = new Thread(() -> {
            try {
                HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                hs.createContext("/", BackendStandIn::serve);
                hs.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread w = new Thread(r, "backend-stand-in");
                    w.setDaemon(true);
                    return w;
                }));
                hs.start();
                server = hs;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (server == null) throw new IllegalStateException("backend stand-in failed to start");
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        ImCloud.setProfile(BOT, "系统通知", "");
        return baseUrl;
    }

    /** Wipes every account, post, setting and record (and the IM store). */
    public static void reset() {
        synchronized (LOCK) { s = new State(); }
        ImCloud.reset();
        ImCloud.setProfile(BOT, "系统通知", "");
    }

    // ─────────────── test-only settings ───────────────

    /** Names the newest version check_update offers; until called, no newer version exists. */
    public static void setLatestVersion(int versionCode, String versionName, String title, List<String> notes,
                                        String downloadUrl, boolean forced) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version_code", versionCode); m.put("version_name", versionName); m.put("title", title);
        m.put("content", new ArrayList<>(notes)); m.put("download_url", downloadUrl); m.put("is_force", forced);
        synchronized (LOCK) { s.latest = m; }
    }

    /** Bodies the app sent to /api/app/record_update_action, each with the caller's "uid". */
    public static List<Map<String, Object>> updateActions() {
        synchronized (LOCK) { return new ArrayList<>(s.updateActions); }
    }

    /** Bodies the app sent to /api/activities/record_action, each with the caller's "uid". */
    public static List<Map<String, Object>> activityActions() {
        synchronized (LOCK) { return new ArrayList<>(s.activityActions); }
    }

    /**
     * Adds a popup activity and returns its activity_id. displayType "vip_gift" gives the VIP-gift
     * popup whose claim grants vipDays of VIP level 1; anything else is a recharge popup.
     */
    public static int addActivity(String displayType, String title, String subtitle, List<String> content,
                                  String buttonText, String buttonUrl, String bannerUrl, int vipDays) {
        synchronized (LOCK) {
            Activity a = new Activity();
            a.id = s.nextActivity++;
            a.vipDays = vipDays;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("has_activity", true); m.put("activity_id", a.id);
            m.put("activity_type", "vip_gift".equals(displayType) ? "vip_gift" : "recharge");
            m.put("display_type", displayType); m.put("title", title); m.put("subtitle", subtitle);
            m.put("banner_url", bannerUrl); m.put("content", new ArrayList<>(content));
            m.put("button_text", buttonText); m.put("button_url", buttonUrl); m.put("vip_days", vipDays);
            m.put("benefits", new ArrayList<>());
            a.fields = m;
            s.activities.add(a);
            return a.id;
        }
    }

    /** Adds a single-use redeem code granting VIP (when vipDays > 0) and/or points. */
    public static void addRedeemCode(String code, int vipLevel, String vipType, int vipDays, int points) {
        Code c = new Code();
        c.code = code; c.vipLevel = vipLevel; c.vipType = vipType; c.vipDays = vipDays; c.points = points;
        synchronized (LOCK) { s.codes.put(code, c); }
    }

    /** Sets a user's VIP (uid as AuthResp gives it); expireAt "yyyy-MM-dd HH:mm:ss", null = no end. */
    public static void setVip(String uid, int level, String vipType, String expireAt) {
        synchronized (LOCK) {
            User u = byUid(uid);
            if (u == null) throw new IllegalArgumentException("no user " + uid);
            u.vipLevel = level; u.vipType = vipType; u.vipExpire = expireAt; u.vipStart = now();
        }
    }

    /** Records a recharge of amount for the user, as /api/user/recharge_stats reports it. */
    public static void addRecharge(String uid, double amount) {
        synchronized (LOCK) {
            User u = byUid(uid);
            if (u == null) throw new IllegalArgumentException("no user " + uid);
            u.rechargeCount++; u.rechargeTotal += amount; u.lastRecharge = now();
        }
    }

    // ─────────────── router ───────────────

    interface Handler { Object handle(Ctx c) throws Exception; }

    record Route(String method, String[] parts, boolean auth, Handler h) {}

    static final List<Route> ROUTES = new ArrayList<>();

    /** Pattern segments in braces ("{id}") match any one segment and are passed as c.p(i). */
    static void on(String method, String pattern, Handler h) { add(method, pattern, true, h); }

    static void open(String method, String pattern, Handler h) { add(method, pattern, false, h); }

    private static void add(String method, String pattern, boolean auth, Handler h) {
        ROUTES.add(new Route(method, pattern.split("/"), auth, h));
    }

    static {
        Accounts.register();
        Square.register();
    }

    /** A failure answered as {code, msg} with HTTP 200, the way the app reads them. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    static final class Ctx {
        final HttpExchange ex; final byte[] raw; final List<String> params = new ArrayList<>();
        final List<Runnable> after = new ArrayList<>();
        User me; private JsonObject body;

        Ctx(HttpExchange ex, byte[] raw) { this.ex = ex; this.raw = raw; }

        String p(int i) { return params.get(i); }

        JsonObject body() {
            if (body == null) {
                JsonElement e = raw.length == 0 ? null : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                body = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            }
            return body;
        }

        boolean has(String k) { JsonElement e = body().get(k); return e != null && !e.isJsonNull(); }

        String str(String k) {
            JsonElement e = body().get(k);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        int num(String k, int def) { return has(k) ? body().get(k).getAsInt() : def; }

        boolean bool(String k) { return has(k) && body().get(k).getAsBoolean(); }

        List<String> list(String k) {
            List<String> out = new ArrayList<>();
            if (has(k) && body().get(k).isJsonArray()) body().getAsJsonArray(k).forEach(e -> out.add(e.getAsString()));
            return out;
        }

        String query(String k) {
            String q = ex.getRequestURI().getRawQuery();
            if (q == null) return null;
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                if (name.equals(k)) return i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            }
            return null;
        }

        int queryInt(String k, int def) {
            String v = query(k);
            try { return v == null ? def : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
        }

        /** Runs after the store is unlocked and before the response goes out (IM side effects). */
        void later(Runnable r) { after.add(r); }

        /** Stores the multipart file sent under field and returns its absolute URL on this server. */
        String upload(String field) throws IOException {
            MediaType type = MediaType.parse(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            String boundary = type == null ? null : type.parameter("boundary");
            if (boundary == null) throw new Fail(400, "请使用 multipart/form-data 上传");
            Pattern name = Pattern.compile("\\bname=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
            try (MultipartReader reader = new MultipartReader(new Buffer().write(raw), boundary)) {
                for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                    Headers h = part.headers();
                    String cd = String.valueOf(h.get("Content-Disposition"));
                    Matcher n = name.matcher(cd);
                    if (!n.find() || !n.group(1).equals(field)) continue;
                    Matcher f = file.matcher(cd);
                    String fileName = f.find() ? f.group(1) : "";
                    int dot = fileName.lastIndexOf('.');
                    String ext = dot >= 0 ? fileName.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
                    byte[] bytes = part.body().readByteArray();
                    String key = "f" + s.nextFile++ + "_" + UUID.randomUUID().toString().substring(0, 8) + ext;
                    s.files.put(key, bytes);
                    return baseUrl + "/uploads/" + key;
                }
            }
            throw new Fail(400, "缺少上传字段 " + field);
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.startsWith("/uploads/")) {
                byte[] bytes;
                synchronized (LOCK) { bytes = s.files.get(path.substring("/uploads/".length())); }
                if (bytes == null) { ex.sendResponseHeaders(404, -1); return; }
                String type = URLConnection.guessContentTypeFromName(path);
                ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                return;
            }
            Ctx c = new Ctx(ex, raw);
            Map<String, Object> env = new LinkedHashMap<>();
            int status = 200;
            try {
                Route r = match(method, path, c);
                if (r == null) { status = 404; throw new Fail(404, "接口不存在: " + method + " " + path); }
                Object data;
                synchronized (LOCK) {
                    c.me = tokenUser(ex);
                    if (r.auth && c.me == null) throw new Fail(401, "未登录或登录已过期");
                    data = r.h.handle(c);
                }
                for (Runnable a : c.after) a.run();
                env.put("code", 0); env.put("msg", "ok"); env.put("data", data);
            } catch (Fail f) {
                env.put("code", f.code); env.put("msg", f.getMessage());
            } catch (Exception e) {
                env.put("code", 500); env.put("msg", "服务器错误: " + e);
            }
            byte[] out = GSON.toJson(env).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private static Route match(String method, String path, Ctx c) {
        String[] segs = path.split("/");
        for (Route r : ROUTES) {
            if (!r.method.equals(method) || r.parts.length != segs.length) continue;
            List<String> params = new ArrayList<>();
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                if (r.parts[i].startsWith("{")) params.add(URLDecoder.decode(segs[i], StandardCharsets.UTF_8));
                else ok = r.parts[i].equals(segs[i]);
            }
            if (ok) { c.params.addAll(params); return r; }
        }
        return null;
    }

    private static User tokenUser(HttpExchange ex) {
        List<String> auths = ex.getRequestHeaders().get("Authorization");
        if (auths == null) return null;
        for (String a : auths) {
            if (!a.startsWith("Bearer ")) continue;
            User u = s.tokens.get(a.substring(7).trim());
            if (u != null) return u;
        }
        return null;
    }

    // ─────────────── shared helpers ───────────────

    static String now() { return LocalDateTime.now().format(TIME); }

    static String today() { return LocalDate.now().toString(); }

    static User byUid(String uid) {
        if (uid == null) return null;
        for (User u : s.users.values()) if (u.uid.equals(uid)) return u;
        return null;
    }

    /** Finds a user by uid, uuid or im_user_id ("app_" + uid). */
    static User findUser(String id) {
        if (id == null) return null;
        String t = id.trim();
        return byUid(t.startsWith("app_") ? t.substring(4) : t);
    }

    static boolean vipActive(User u) {
        return u.vipLevel > 0 && (u.vipExpire == null || LocalDateTime.parse(u.vipExpire, TIME).isAfter(LocalDateTime.now()));
    }

    static Integer daysRemaining(User u) {
        if (u.vipExpire == null) return null;
        long secs = java.time.Duration.between(LocalDateTime.now(), LocalDateTime.parse(u.vipExpire, TIME)).getSeconds();
        return secs <= 0 ? 0 : (int) ((secs + 86399) / 86400);
    }

    /** Extends the user's VIP by days from its current end (or from now) and returns the new end. */
    static String extendVip(User u, int level, String type, int days) {
        boolean active = vipActive(u);
        if (!active) { u.vipStart = now(); u.vipLevel = 0; }
        u.vipLevel = Math.max(u.vipLevel, level);
        u.vipType = type;
        if (active && u.vipExpire == null) return null; // no end stays no end
        LocalDateTime base = active ? LocalDateTime.parse(u.vipExpire, TIME) : LocalDateTime.now();
        u.vipExpire = base.plusDays(days).format(TIME);
        return u.vipExpire;
    }

    /** The UserItem fields. */
    static Map<String, Object> userItem(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        boolean active = vipActive(u);
        m.put("uuid", u.uuid); m.put("uid", u.uid); m.put("username", u.username); m.put("avatar_url", u.avatar);
        m.put("gender", u.gender); m.put("location", u.location); m.put("bio", u.bio); m.put("im_user_id", u.im);
        m.put("vip_level", u.vipLevel); m.put("vip_expire_at", u.vipExpire); m.put("vip_status", active ? 1 : 0);
        m.put("vip_type", u.vipType); m.put("vip_start_at", u.vipStart); m.put("vip_auto_renew", false);
        m.put("is_vip", u.vipLevel > 0); m.put("is_vip_valid", active); m.put("days_remaining", daysRemaining(u));
        return m;
    }

    /** Sends the owner a notification_bot text in the form SystemNotificationPage parses. */
    static void notifyOwner(Ctx c, User owner, String title, String action, String detail, String marks) {
        if (owner == null || owner == c.me) return;
        String text = title + "\n" + c.me.username + " " + action + "\n「" + detail + "」\n" + marks;
        String to = owner.im;
        c.later(() -> ImCloud.sendC2CText(BOT, to, text));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static <T> List<T> page(List<T> all, int page, int limit) {
        int from = (Math.max(page, 1) - 1) * Math.max(limit, 1);
        return from >= all.size() ? Collections.emptyList() : all.subList(from, Math.min(all.size(), from + Math.max(limit, 1)));
    }
}
