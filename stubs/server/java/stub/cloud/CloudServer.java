/*
 * Part of the stand-in for the cloud service and its push server, used by tests and the start
 * command. CloudServer: the HTTP API that the app calls (on 127.0.0.1, answering from the state in
 * Store), the phone's side under /phone/ (scan the TV's login QR, push a login, add or change
 * shares), and the push broker (Push). One instance per JVM: CloudServer.get(); main() runs it.
 *
 * Requests may come in origin form (GET /sapi/...) or absolute form (GET http://any.host/sapi/...,
 * as through the JVM's http.proxyHost): routing uses only the path and query.
 */
package stub.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class CloudServer {
    /** The key that the app's DesUtilTo32.decode is given for the QR login answer. */
    static final String DES_KEY = "DES_KEY_PLACEHOLDER";
    public static final int PUSH_PORT = Push.PORT;

    private static CloudServer instance;
    private final HttpServer http;
    private final Store store = new Store();
    private final Push push = new Push();
    private final boolean verbose;

    /** The one instance of this JVM, started on first use (HTTP on an ephemeral port, broker on 61613). */
    public static synchronized CloudServer get() {
        if (instance == null) instance = new CloudServer(0, Boolean.getBoolean("stub.cloud.verbose"));
        return instance;
    }

    private CloudServer(int port, boolean verbose) {
        this.verbose = verbose;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stub-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        push.start();
    }

    /** Stops HTTP and the broker (threads of both would otherwise keep the JVM alive); get() then starts anew. */
    public void stop() {
        synchronized (CloudServer.class) {
            if (instance == this) instance = null;
        }
        http.stop(0);
        push.stop();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Back to the seed: users, groups, shares, change log; no tokens, scans, uploads or waiting pushes. */
    public void reset() {
        store.reset();
        push.reset();
    }

    /** Ends a user's sessions (login name, mobile or mail), as when they expire: their tokens are refused. */
    public void expireSessions(String login) {
        synchronized (store) {
            Store.User u = store.account(login);
            store.tokens.values().removeIf(s -> s.userid.equals(u.userid));
            store.jsessions.values().removeIf(s -> s.userid.equals(u.userid));
        }
    }

    /** The bytes received so far for an upload id (from save-metadata), or null. */
    public byte[] uploaded(String id) {
        synchronized (store) {
            Store.Upload u = store.uploads.get(id);
            return u == null ? null : u.data == null ? new byte[0] : Arrays.copyOf(u.data, (int) u.filled);
        }
    }

    /** Upload ids in the order save-metadata gave them out. */
    public List<String> uploadIds() {
        synchronized (store) {
            return new ArrayList<>(store.uploads.keySet());
        }
    }

    public boolean isMember(String groupid, String userid) {
        synchronized (store) {
            Store.Group g = store.groups.get(groupid);
            return g != null && g.members.contains(userid);
        }
    }

    /** Ids of the group's shares, newest first. */
    public List<String> shareIds(String groupid) {
        synchronized (store) {
            List<Store.Share> l = new ArrayList<>();
            for (Store.Share s : store.shares.values()) if (s.groupid.equals(groupid)) l.add(s);
            l.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : b.id.compareTo(a.id));
            List<String> ids = new ArrayList<>();
            for (Store.Share s : l) ids.add(s.id);
            return ids;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        CloudServer s;
        synchronized (CloudServer.class) {
            s = instance = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.cloud.port", 0), true);
        }
        String u = s.url();
        System.out.println("Stand-in cloud service: " + u);
        System.out.println("Push broker: tcp://" + Push.HOST + ":" + Push.PORT + (s.push.running() ? "" : " (NOT started)"));
        System.out.println("Users (login / password / userid):");
        for (Store.User x : s.store.users.values()) System.out.println("  " + x.login + " / " + x.password + " / " + x.userid);
        System.out.println("Phone side:");
        System.out.println("  curl '" + u + "phone/scan?deviceid=DEVICE&login=LOGIN'        # scan the TV's login QR");
        System.out.println("  curl '" + u + "phone/pushlogin?deviceid=DEVICE&login=LOGIN'   # push login over MQTT");
        System.out.println("  curl '" + u + "phone/share?action=add&groupid=175056&login=LOGIN&name=new.jpg'");
        System.out.println("  curl '" + u + "phone/share?action=update&id=ID&name=renamed.jpg'");
        System.out.println("  curl '" + u + "phone/share?action=delete&id=ID'");
        System.out.println("  curl '" + u + "phone/reset'                                   # back to the seed");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ requests

    /** One request: path without the leading slash, query and form parameters, body, caller. */
    private final class Req {
        final HttpExchange ex;
        final String method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        final byte[] body;
        JSONObject json;
        Store.Session session;
        int status;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getRawPath();
            p = p == null ? "" : URLDecoder.decode(p, StandardCharsets.UTF_8);
            while (p.startsWith("/")) p = p.substring(1);
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            path = p;
            parse(ex.getRequestURI().getRawQuery());
            body = ex.getRequestBody().readAllBytes();
            String type = header("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) { // JSON whatever the Content-Type says (the app sends odd ones)
                try {
                    json = JSON.parseObject(text);
                } catch (RuntimeException ignored) {
                    // not JSON after all: left to the handler
                }
            } else if (type != null && type.contains("form-urlencoded")) {
                parse(text);
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) return;
            for (String kv : query.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
                params.putIfAbsent(k, v);
            }
        }

        String p(String key) {
            return params.get(key);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** A vendor header "x-<anything>-<suffix>", as the app's upload sends its id and file size. */
        String vendorHeader(String suffix) {
            for (String name : ex.getRequestHeaders().keySet()) {
                String n = name.toLowerCase();
                if (n.startsWith("x-") && n.endsWith("-" + suffix)) return ex.getRequestHeaders().getFirst(name);
            }
            return null;
        }

        String cookie(String name) {
            String c = header("Cookie");
            if (c == null) return null;
            for (String part : c.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return null;
        }

        void send(int code, byte[] data, int from, int length, String type) throws IOException {
            status = code;
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            if (length == 0) {
                ex.sendResponseHeaders(code, -1);
            } else if (method.equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
                ex.sendResponseHeaders(code, -1);
            } else {
                ex.sendResponseHeaders(code, length);
                ex.getResponseBody().write(data, from, length);
            }
        }

        void json(int code, JSONObject o) throws IOException {
            byte[] b = o.toJSONString().getBytes(StandardCharsets.UTF_8);
            send(code, b, 0, b.length, "application/json;charset=UTF-8");
        }

        /** Serves bytes honouring a single "Range: bytes=a-b" (also "a-" and "-n"). */
        void file(byte[] data, String type) throws IOException {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            String range = header("Range");
            int len = data.length;
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                send(200, data, 0, len, type);
                return;
            }
            long from, to = len - 1;
            if (m.group(1).isEmpty()) {
                from = Math.max(0, len - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(416, null, 0, 0, null);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            send(206, data, (int) from, (int) (to - from + 1), type);
        }
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject error(String code, String message) {
        return obj("code", code, "message", message);
    }

    private String responsetime() {
        return String.valueOf(store.responseTime());
    }

    private void handle(HttpExchange ex) {
        Req r = null;
        try {
            r = new Req(ex);
            route(r);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                if (r != null && r.status == 0) r.json(500, error("500", String.valueOf(t)));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            if (verbose && r != null) {
                System.out.println("[cloud stub] " + r.method + " /" + r.path
                        + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery())
                        + " -> " + r.status);
            }
            ex.close();
        }
    }

    private void route(Req r) throws Exception {
        String p = r.path;
        String action = r.p("action") == null ? "" : r.p("action");
        if (p.equals("sapi/login")) {
            login(r);
        } else if (p.equals("tdc4TvServet")) {
            scanToken(r);
        } else if (p.equals("sapi/profile/client")) {
            updateInfo(r);
        } else if (p.startsWith("webclient/resources/clients/") && p.endsWith(".apk")) {
            r.file(apk(), "application/vnd.android.package-archive");
        } else if (p.equals("phone") || p.isEmpty()) {
            r.json(200, obj("service", "stand-in for the cloud service", "url", url(), "phone", List.of(
                    "phone/scan?deviceid=&login=", "phone/pushlogin?deviceid=&login=",
                    "phone/share?action=add&groupid=&login=&name=", "phone/share?action=update&id=&name=",
                    "phone/share?action=delete&id=", "phone/reset")));
        } else if (p.startsWith("phone/")) {
            phone(r, p.substring("phone/".length()), action);
        } else if (p.startsWith("sapi/") || p.startsWith("v4/")) {
            String token = r.header("access-token");
            if (token == null) token = r.p("access-token");
            if (token == null) token = r.p("access_token");
            r.session = store.session(token, r.cookie("JSESSIONID"));
            if (r.session == null) {
                r.json(401, error("401", "access-token missing or not valid"));
                return;
            }
            api(r, p, action);
        } else {
            r.json(404, error("404", "no such path: /" + p));
        }
    }

    private void api(Req r, String p, String action) throws Exception {
        switch (p + "#" + action) {
            case "sapi/sns/group#get": groups(r); return;
            case "sapi/sns/group#getFriends": friends(r); return;
            case "sapi/sns/group#join": join(r); return;
            case "sapi/sns/group#unjoin": unjoin(r); return;
            case "sapi/sns/groupfriend#get": friendDetails(r); return;
            case "sapi/media/face#get": faces(r); return;
            case "sapi/media/face#download": faceDownload(r); return;
            case "sapi/groupshared#count": shareCount(r); return;
            case "sapi/groupshared#get": shares(r); return;
            case "sapi/profile/changes#get": changes(r); return;
            case "v4/groups/enable#": groupEnable(r); return;
            case "v4/vod/url#": vodUrl(r); return;
            default: break;
        }
        if (p.equals("sapi/push/devicetoken")) {
            r.json(200, obj("status", "1", "responsetime", responsetime(), "data", obj("success", "1")));
        } else if (p.matches("sapi/media/b\\w+")) {
            media(r, p.substring("sapi/media/b".length()), action);
        } else if (p.matches("sapi/upload/b\\w+") && action.equals("save-metadata")) {
            saveMetadata(r, p.substring("sapi/upload/b".length()));
        } else if (p.matches("sapi/upload/b\\w+") && action.equals("save")) {
            save(r);
        } else {
            r.json(404, error("404", "no such call: /" + p + " action=" + action));
        }
    }

    // ------------------------------------------------------------------ login

    private JSONObject loginData(Store.User u, Store.Session s) {
        return obj("access_token", s.token, "userid", u.userid, "jsessionid", s.jsessionid, "login", u.login,
                "password", u.password, "nickname", u.nickname, "mobile", u.mobile, "mail", u.mail);
    }

    private void login(Req r) throws IOException {
        if (!"login".equals(r.p("action"))) {
            r.json(404, error("404", "unknown action"));
            return;
        }
        Store.Session s = store.login(r.p("login"), r.p("password"));
        if (s == null) {
            r.json(401, error("401", "wrong login or password"));
            return;
        }
        Store.User u = store.users.get(s.userid);
        JSONObject data = loginData(u, s);
        data.remove("password");
        r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.jsessionid + "; Path=/");
        r.json(200, obj("responsetime", responsetime(), "data", data));
    }

    /** The TV's QR login poll: 404 until the phone has scanned the device id, then the DES answer (once). */
    private void scanToken(Req r) throws Exception {
        String deviceid = r.header("tv-deviceid");
        if (deviceid == null || deviceid.isEmpty()) {
            r.json(400, error("400", "tv-deviceid header missing"));
            return;
        }
        Store.User u;
        Store.Session s;
        synchronized (store) {
            String userid = store.scans.remove(deviceid);
            u = userid == null ? null : store.users.get(userid);
            s = u == null ? null : store.newSession(u);
        }
        if (s == null) {
            r.json(404, obj("code", "404", "message", "not scanned yet", "deviceid", deviceid));
            return;
        }
        r.json(200, obj(deviceid, des(u.login + "|" + u.password + "|" + u.userid + "|" + s.token)));
    }

    static String des(String text) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
        StringBuilder sb = new StringBuilder();
        for (byte b : c.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    // ------------------------------------------------------------------ groups and members

    private long num(Req r, String key, long dflt) {
        String v = r.p(key);
        return v == null || !v.matches("\\d+") ? dflt : Long.parseLong(v);
    }

    private static <T> List<T> page(List<T> l, long offset, long limit) {
        int from = (int) Math.min(offset, l.size());
        return l.subList(from, (int) Math.min(l.size(), from + limit));
    }

    private void groups(Req r) throws IOException {
        JSONArray a = new JSONArray();
        synchronized (store) {
            for (Store.Group g : page(store.groupsOf(r.session.userid), num(r, "offset", 0), num(r, "limit", 1000))) {
                Store.User owner = store.users.get(g.owner);
                a.add(obj("id", g.id, "name", g.name, "userid", g.owner, "ownerName", owner.displayName(),
                        "creationdate", String.valueOf(g.created), "membercount", String.valueOf(g.members.size())));
            }
        }
        r.json(200, obj("responsetime", responsetime(), "data", obj("groups", a)));
    }

    /** The group named by the request, checked: null after answering 400/404/403. */
    private Store.Group memberGroup(Req r, String groupid) throws IOException {
        if (groupid == null || groupid.isEmpty()) {
            r.json(400, error("400", "groupid missing"));
            return null;
        }
        Store.Group g = store.groups.get(groupid);
        if (g == null) {
            r.json(404, error("404", "no such group: " + groupid));
        } else if (!g.members.contains(r.session.userid)) {
            r.json(403, error("403", "not a member of group " + groupid));
            g = null;
        }
        return g;
    }

    private void friends(Req r) throws IOException {
        JSONArray ids = new JSONArray();
        synchronized (store) {
            Store.Group g = memberGroup(r, r.p("groupid"));
            if (g == null) return;
            for (String m : page(g.members, num(r, "offset", 0), num(r, "limit", 1000))) ids.add(Long.parseLong(m));
        }
        r.json(200, obj("responsetime", responsetime(), "friends", ids, "count", ids.size()));
    }

    private JSONObject face(Store.User u) {
        String url = "sapi/media/face?action=download&id=" + u.userid;
        return obj("id", u.userid, "name", "face-" + u.userid + ".png", "type", "picture",
                "size", String.valueOf(Media.png(u.userid, Media.FACE_SIZE, Media.FACE_SIZE, null).length),
                "img_width", String.valueOf(Media.FACE_SIZE), "img_height", String.valueOf(Media.FACE_SIZE),
                "uploadStatus", "1", "url", url, "viewurl", url + "&view=1",
                "thumbnails", new JSONArray().fluentAdd(obj("size", "40x40", "url", url + "&thumbnail=40x40"))
                        .fluentAdd(obj("size", "100x100", "url", url + "&thumbnail=100x100")));
    }

    private void friendDetails(Req r) throws IOException {
        JSONArray a = new JSONArray();
        synchronized (store) {
            Store.Group g = memberGroup(r, r.p("groupid"));
            if (g == null) return;
            List<String> ids = r.p("id") == null ? g.members : Store.strings(JSON.parseObject(r.p("id")).get("ids"));
            for (String id : ids) {
                Store.User u = store.users.get(id);
                if (u == null || !g.members.contains(id)) continue;
                a.add(obj("id", u.userid, "nickname", u.nickname, "username", u.login, "aliasname", "",
                        "mail", u.mail, "mobile", u.mobile, "province", "", "city", "", "face", face(u)));
            }
        }
        r.json(200, obj("responsetime", responsetime(), "data", obj("mediaserverurl", url(), "groupfriends", a)));
    }

    /** The {"data":{...}} of a JSON body, the body itself without that wrapper, else the parameters. */
    private static JSONObject bodyData(Req r) {
        if (r.json != null) return r.json.get("data") instanceof JSONObject ? r.json.getJSONObject("data") : r.json;
        JSONObject o = new JSONObject(true);
        o.putAll(r.params);
        if (r.p("data") != null && r.p("data").trim().startsWith("{")) o.putAll(JSON.parseObject(r.p("data")));
        return o;
    }

    private static List<String> list(Object v) {
        if (v instanceof String && ((String) v).trim().startsWith("[")) v = JSON.parseArray((String) v);
        if (v instanceof String) return ((String) v).isEmpty() ? new ArrayList<>() : Arrays.asList(((String) v).split(","));
        return Store.strings(v);
    }

    private void join(Req r) throws IOException {
        JSONObject d = bodyData(r);
        List<String> added;
        List<String> accounts = list(d.get("friends"));
        synchronized (store) {
            Store.Group g = memberGroup(r, d.getString(d.containsKey("id") ? "id" : "groupid"));
            if (g == null) return;
            added = store.join(g, accounts);
        }
        boolean ok = !added.isEmpty();
        // JSON callers (Retrofit) read "status"; the AQuery screen posts its JSON as plain text and
        // takes any 200 as added, so a failed join answers it 404.
        String type = r.header("Content-Type");
        r.json(ok || type != null && type.contains("json") ? 200 : 404, obj("status", ok ? "1" : "0", "responsetime", responsetime(), "message", ok ? "" : "账号不存在或已是成员",
                "data", obj("success", String.join(",", added), "failed", String.valueOf(accounts.size() - added.size()))));
    }

    private void unjoin(Req r) throws IOException {
        JSONObject d = bodyData(r);
        List<String> ids = list(d.get("ids"));
        List<String> removed;
        synchronized (store) {
            Store.Group g = memberGroup(r, d.getString(d.containsKey("groupid") ? "groupid" : "id"));
            if (g == null) return;
            boolean owner = false;
            for (String id : ids) {
                Store.User x = store.users.containsKey(id) ? store.users.get(id) : store.account(id);
                owner |= x != null && x.userid.equals(g.owner);
            }
            if (owner) {
                r.json(403, obj("status", "0", "code", "403", "message", "群主不能删除", "data", obj("success", "")));
                return;
            }
            removed = store.unjoin(g, ids);
        }
        boolean ok = !removed.isEmpty();
        r.json(200, obj("status", ok ? "1" : "0", "responsetime", responsetime(),
                "data", obj("success", String.join(",", removed), "failed", String.valueOf(ids.size() - removed.size()))));
    }

    private void groupEnable(Req r) throws IOException {
        String gid = r.p("groupid") != null ? r.p("groupid") : r.p("groupId") != null ? r.p("groupId") : r.header("groupid");
        String status = "1", message = "";
        synchronized (store) {
            Store.Group g = gid == null ? null : store.groups.get(gid);
            if (gid != null && g == null) {
                r.json(404, error("404", "no such group: " + gid));
                return;
            }
            Store.User u = store.users.get(r.session.userid);
            if (u.groupsDisabled != null) {
                status = "0";
                message = u.groupsDisabled;
            } else if (g != null && !g.enabled) {
                status = "0";
                message = g.message;
            }
        }
        r.json(200, obj("responsetime", responsetime(), "data", obj("status", status, "message", message)));
    }

    // ------------------------------------------------------------------ shares and files

    private static String kind(String type) {
        return type.equals("other") ? "file" : type;
    }

    private String mediaUrl(Store.MediaFile f) {
        return "sapi/media/b" + kind(f.type) + "?action=download&id=" + f.id;
    }

    private JSONObject shareJson(Store.Share s) {
        Store.MediaFile f = store.files.get(s.fileid);
        return obj("id", s.id, "groupid", s.groupid, "name", s.name, "date", String.valueOf(s.date),
                "fileid", s.fileid, "ownerid", s.ownerid, "ownerName", store.users.get(s.ownerid).displayName(),
                "url", mediaUrl(f));
    }

    private void shareCount(Req r) throws IOException {
        int n = store.visibleShares(r.session.userid).size();
        r.json(200, obj("responsetime", responsetime(), "data", obj("count", String.valueOf(n))));
    }

    /** Slow sync (limit/offset) or, with id={"ids":[...]}, the entries with those ids. */
    private void shares(Req r) throws IOException {
        JSONArray a = new JSONArray();
        String rt = responsetime();
        synchronized (store) {
            if (r.p("id") != null) {
                for (String id : Store.strings(JSON.parseObject(r.p("id")).get("ids"))) {
                    Store.Share s = store.shares.get(id);
                    if (s != null && store.canSee(r.session.userid, s)) a.add(shareJson(s));
                }
            } else {
                for (Store.Share s : page(store.visibleShares(r.session.userid), num(r, "offset", 0), num(r, "limit", 1000))) {
                    a.add(shareJson(s));
                }
            }
        }
        r.json(200, obj("responsetime", rt, "data", obj("mediaserverurl", url(), "groupshareds", a)));
    }

    private void changes(Req r) throws IOException {
        String type = r.p("type") == null ? "groupshared" : r.p("type");
        long from;
        try {
            from = Store.parseFrom(r.p("from"));
        } catch (IllegalArgumentException e) {
            r.json(400, error("400", e.getMessage()));
            return;
        }
        String rt = responsetime();
        JSONObject nud = new JSONObject(true);
        synchronized (store) {
            if (type.equals("groupshared")) {
                for (Map.Entry<Character, List<String>> e : store.changesSince(r.session.userid, from).entrySet()) {
                    nud.put(String.valueOf(e.getKey()), e.getValue());
                }
            } else {
                List<String> n = new ArrayList<>();
                for (Store.MediaFile f : store.files.values()) {
                    if (f.owner.equals(r.session.userid) && kind(f.type).equals(type) && f.date > from) n.add(f.id);
                }
                nud.put("N", n);
                nud.put("U", new ArrayList<>());
                nud.put("D", new ArrayList<>());
            }
        }
        r.json(200, obj("responsetime", rt, "data", obj(type, nud)));
    }

    private void media(Req r, String kind, String action) throws IOException {
        if (action.equals("download")) {
            Store.MediaFile f;
            synchronized (store) {
                f = store.files.get(r.p("id") == null ? "" : r.p("id"));
                if (f != null && !store.canSeeFile(r.session.userid, f)) f = null;
            }
            if (f == null) {
                r.json(404, error("404", "no such file"));
            } else if (f.type.equals("picture") && (f.data == null || r.p("thumbnail") != null)) {
                r.file(Media.png(f.id, Media.PICTURE_WIDTH, Media.PICTURE_HEIGHT, r.p("thumbnail")), "image/png");
            } else {
                r.file(f.data != null ? f.data : Media.bytes(f.id, f.size),
                        f.type.equals("video") ? "video/mp4" : "application/octet-stream");
            }
            return;
        }
        List<Store.MediaFile> mine = new ArrayList<>();
        synchronized (store) {
            for (Store.MediaFile f : store.files.values()) {
                if (f.owner.equals(r.session.userid) && kind(f.type).equals(kind)) mine.add(f);
            }
        }
        if (action.equals("count")) {
            r.json(200, obj("responsetime", responsetime(), "data", obj("count", String.valueOf(mine.size()))));
        } else if (action.equals("get")) {
            JSONArray a = new JSONArray();
            for (Store.MediaFile f : page(mine, num(r, "offset", 0), num(r, "limit", 1000))) {
                long size = f.type.equals("picture") && f.data == null
                        ? Media.png(f.id, Media.PICTURE_WIDTH, Media.PICTURE_HEIGHT, null).length : f.size;
                a.add(obj("id", f.id, "name", f.name, "size", String.valueOf(size), "date", String.valueOf(f.date),
                        "url", mediaUrl(f)));
            }
            r.json(200, obj("responsetime", responsetime(), "data", obj("mediaserverurl", url(), "b" + kind + "s", a)));
        } else {
            r.json(404, error("404", "unknown action"));
        }
    }

    private void faces(Req r) throws IOException {
        Store.User u = store.users.get(r.session.userid);
        r.json(200, obj("responsetime", responsetime(), "data", obj("mediaserverurl", url(),
                "faces", new JSONArray().fluentAdd(face(u)))));
    }

    private void faceDownload(Req r) throws IOException {
        String id = r.p("id");
        if (id == null || !store.users.containsKey(id)) {
            r.json(404, error("404", "no such face"));
            return;
        }
        r.file(Media.png(id, Media.FACE_SIZE, Media.FACE_SIZE, r.p("thumbnail")), "image/png");
    }

    private void vodUrl(Req r) throws IOException {
        Store.MediaFile f;
        synchronized (store) {
            f = store.files.get(r.p("fileid") == null ? "" : r.p("fileid"));
            if (f != null && !store.canSeeFile(r.session.userid, f)) f = null;
        }
        JSONObject d;
        if (f == null) {
            d = obj("type", "0", "tips", "文件不存在或无权访问");
        } else if (f.type.equals("video")) {
            d = obj("type", "6", "url", url() + mediaUrl(f) + "&access-token=" + r.session.token, "name", f.name, "tips", "");
        } else if (f.type.equals("picture")) {
            d = obj("type", "1", "tips", "图片不能播放");
        } else {
            d = obj("type", "3", "tips", "该文件不是视频，无法播放");
        }
        r.json(200, obj("responsetime", responsetime(), "data", d));
    }

    // ------------------------------------------------------------------ client update

    private byte[] apk() {
        return Media.apk(store.client.getString("version"), store.client.getIntValue("apkPayload"));
    }

    private void updateInfo(Req r) throws IOException {
        if (!"get-update-info".equals(r.p("action")) || !"androidtv".equals(r.p("component"))) {
            r.json(404, error("404", "no update information for that component"));
            return;
        }
        String version = store.client.getString("version");
        r.json(200, obj("responsetime", responsetime(), "data", obj("component", "androidtv", "version", version,
                "content", store.client.getString("content"), "status", store.client.getString("status"),
                "size", String.valueOf(apk().length),
                "downloadurl", obj("portalurl", url(), "downloadpath", "webclient/resources/clients/tv-" + version + ".apk"))));
    }

    // ------------------------------------------------------------------ uploads

    private void saveMetadata(Req r, String kind) throws IOException {
        JSONObject d = r.json == null ? new JSONObject() : r.json.get("data") instanceof JSONObject ? r.json.getJSONObject("data") : r.json;
        long size = d.containsKey("size") ? d.getLongValue("size") : -1;
        Store.Upload u = store.newUpload(r.session.userid, d.getString("name"), size, kind);
        r.json(200, obj("responsetime", responsetime(), "id", u.id, "data", obj("id", u.id)));
    }

    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes\\s+(?:\\*|(\\d+)-(\\d+))/(\\d+)");

    /**
     * A resumable upload: "Content-Range: bytes *\/size" asks what is held (308, with
     * "Range: bytes=0-last" once something is), "bytes from-to/size" stores the body at from
     * (308 until the file is complete, then 201).
     */
    private void save(Req r) throws IOException {
        String id = r.vendorHeader("id") != null ? r.vendorHeader("id") : r.p("id");
        Store.Upload u = id == null ? null : store.uploads.get(id);
        if (u == null || !u.owner.equals(r.session.userid)) {
            r.json(404, error("404", "no such upload: " + id));
            return;
        }
        String cr = r.header("Content-Range");
        Matcher m = cr == null ? null : CONTENT_RANGE.matcher(cr.trim());
        if (cr != null && !m.matches()) {
            r.json(400, error("400", "bad Content-Range: " + cr));
            return;
        }
        String sizeHeader = r.vendorHeader("file-size");
        long size = m != null ? Long.parseLong(m.group(3)) : sizeHeader != null ? Long.parseLong(sizeHeader) : r.body.length;
        boolean stored;
        synchronized (store) {
            if (u.size < 0) u.size = size;
            if (u.size != size || size > Integer.MAX_VALUE - 8) {
                r.json(400, error("400", "size " + size + " does not match " + u.size));
                return;
            }
            boolean query = m != null && m.group(1) == null;
            stored = query || store.write(u, m == null ? 0 : Long.parseLong(m.group(1)), r.body);
            if (!query && stored && u.filled == u.size) {
                r.json(201, obj("responsetime", responsetime(), "id", u.id, "size", String.valueOf(u.size)));
                return;
            }
            if (u.filled > 0) r.ex.getResponseHeaders().set("Range", "bytes=0-" + (u.filled - 1));
        }
        r.send(stored ? 308 : 416, null, 0, 0, null);
    }

    // ------------------------------------------------------------------ the phone's side

    private void phone(Req r, String what, String action) throws Exception {
        if (what.equals("reset")) {
            reset();
            r.json(200, obj("status", "1"));
            return;
        }
        Store.User u = r.p("login") == null ? null : store.account(r.p("login"));
        String deviceid = r.p("deviceid");
        switch (what) {
            case "scan":
                if (u == null || deviceid == null || deviceid.isEmpty()) break;
                synchronized (store) {
                    store.scans.put(deviceid, u.userid);
                }
                r.json(200, obj("status", "1", "deviceid", deviceid, "userid", u.userid));
                return;
            case "pushlogin":
                if (u == null || deviceid == null || deviceid.isEmpty()) break;
                if (!push.running()) {
                    r.json(503, error("503", "the push broker is not running"));
                    return;
                }
                String json = obj("status", "1", "data", loginData(u, store.newSession(u))).toJSONString();
                r.json(200, obj("status", push.send(deviceid, json), "deviceid", deviceid, "userid", u.userid));
                return;
            case "share":
                phoneShare(r, u, action);
                return;
            default:
                r.json(404, error("404", "no such phone call: " + what));
                return;
        }
        r.json(400, error("400", "deviceid and a known login (login name, mobile or mail) are needed"));
    }

    private void phoneShare(Req r, Store.User u, String action) throws IOException {
        Store.Share s;
        synchronized (store) {
            switch (action) {
                case "add": {
                    Store.Group g = store.groups.get(r.p("groupid") == null ? "" : r.p("groupid"));
                    String name = r.p("name");
                    if (g == null || u == null || name == null || name.isEmpty() || !g.members.contains(u.userid)) {
                        r.json(400, error("400", "needs groupid, name and login of a member of that group"));
                        return;
                    }
                    s = store.addShare(g.id, u.userid, name, num(r, "size", 64 * 1024));
                    break;
                }
                case "update":
                    s = r.p("name") == null ? null : store.renameShare(r.p("id"), r.p("name"));
                    break;
                case "delete":
                    s = store.deleteShare(r.p("id"));
                    break;
                default:
                    r.json(400, error("400", "action is add, update or delete"));
                    return;
            }
            if (s == null) {
                r.json(404, error("404", "no such share (update needs id and name): " + r.p("id")));
                return;
            }
            r.json(200, obj("status", "1", "id", s.id, "groupid", s.groupid, "fileid", s.fileid, "name", s.name));
        }
    }
}
