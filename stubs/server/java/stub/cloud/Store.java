/*
 * Part of the stand-in for the cloud service and its push server, used by tests and the start
 * command. Store: the in-memory state (users, groups, shared entries, media files, the change log,
 * sessions, pending QR scans and uploads), seeded from seed.json and restored by reset().
 */
package stub.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    static final String[] PICTURE = {"jpg", "jpeg", "gif", "png", "bmp"};
    static final String[] VIDEO = {"mp4", "3gp", "flv", "mov", "mkv", "m3u8", "avi", "rmvb", "wmv", "mpe", "mpeg",
            "mpg", "mpg4", "rm", "wav", "wma", "wtv", "dat", "m4v", "mtv", "ts", "vob", "amv", "dmv", "mpeg2", "mpeg3", "mpeg4"};

    static final class User {
        String userid, login, password, nickname, mobile, mail;
        String groupsDisabled; // account-level "group sharing off" message, null when on
        String displayName() {
            return !nickname.isEmpty() ? nickname : !mobile.isEmpty() ? mobile : mail;
        }
        boolean answersTo(String account) {
            return account != null && !account.isEmpty() && (account.equals(login) || account.equals(userid)
                    || account.equals(mobile) || account.equalsIgnoreCase(mail));
        }
    }

    static final class Group {
        String id, name, owner, message;
        boolean enabled;
        long created;
        final List<String> members = new ArrayList<>();
    }

    /** A media file in its owner's storage; type is picture, video or other (from the name suffix). */
    static final class MediaFile {
        String id, name, type, owner;
        long size, date;
        byte[] data; // uploaded bytes; null for generated content
    }

    static final class Share {
        String id, groupid, name, fileid, ownerid;
        long date;
    }

    static final class Change {
        final long time;
        final String shareid, groupid;
        final char op; // N, U or D
        Change(long time, String shareid, String groupid, char op) {
            this.time = time; this.shareid = shareid; this.groupid = groupid; this.op = op;
        }
    }

    static final class Session {
        String token, jsessionid, userid;
    }

    static final class Upload {
        String id, name, owner, type;
        long size = -1, filled;
        byte[] data;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Share> shares = new LinkedHashMap<>();
    final Map<String, MediaFile> files = new LinkedHashMap<>();
    final List<Change> changes = new ArrayList<>();
    final Map<String, Session> tokens = new HashMap<>();
    final Map<String, Session> jsessions = new HashMap<>();
    final Map<String, String> scans = new HashMap<>(); // TV device id -> userid of the phone that scanned
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    JSONObject client;
    long nextShareId, nextFileId;
    private long lastChange, lastIssued;
    private final String seedText;
    private final SecureRandom random = new SecureRandom();

    Store() {
        seedText = resourceText("seed.json");
        reset();
    }

    static byte[] resource(String name) {
        try (InputStream in = Store.class.getResourceAsStream("/stub/cloud/" + name)) {
            if (in == null) throw new IllegalStateException("missing resource stub/cloud/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String resourceText(String name) {
        return new String(resource(name), StandardCharsets.UTF_8);
    }

    static String typeOf(String name) {
        String suffix = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
        for (String s : PICTURE) if (s.equalsIgnoreCase(suffix)) return "picture";
        for (String s : VIDEO) if (s.equalsIgnoreCase(suffix)) return "video";
        return "other";
    }

    synchronized void reset() {
        users.clear(); groups.clear(); shares.clear(); files.clear(); changes.clear();
        tokens.clear(); jsessions.clear(); scans.clear(); uploads.clear();
        JSONObject seed = JSON.parseObject(seedText);
        for (Object o : seed.getJSONArray("users")) {
            JSONObject j = (JSONObject) o;
            User u = new User();
            u.userid = j.getString("userid");
            u.login = j.getString("login");
            u.password = j.getString("password");
            u.nickname = str(j, "nickname");
            u.mobile = str(j, "mobile");
            u.mail = str(j, "mail");
            u.groupsDisabled = j.getString("groupsDisabled");
            users.put(u.userid, u);
        }
        for (Object o : seed.getJSONArray("groups")) {
            JSONObject j = (JSONObject) o;
            Group g = new Group();
            g.id = j.getString("id");
            g.name = j.getString("name");
            g.owner = j.getString("owner");
            g.created = j.getLongValue("created");
            g.enabled = !j.containsKey("enabled") || j.getBooleanValue("enabled");
            g.message = str(j, "message");
            g.members.add(g.owner);
            for (Object m : j.getJSONArray("members")) if (!g.members.contains(m.toString())) g.members.add(m.toString());
            groups.put(g.id, g);
        }
        nextShareId = 0;
        nextFileId = 0;
        lastChange = 0;
        for (Object o : seed.getJSONArray("shares")) {
            JSONObject j = (JSONObject) o;
            MediaFile f = new MediaFile();
            f.id = j.getString("fileid");
            f.name = j.getString("name");
            f.type = j.getString("type");
            if (!f.type.equals(typeOf(f.name))) throw new IllegalStateException("seed: type/name mismatch " + f.name);
            f.owner = j.getString("ownerid");
            f.date = j.getLongValue("date");
            f.size = j.getLongValue("size"); // pictures: 0, generated at their default size
            files.put(f.id, f);
            Share s = new Share();
            s.id = j.getString("id");
            s.groupid = j.getString("groupid");
            s.name = f.name;
            s.fileid = f.id;
            s.ownerid = f.owner;
            s.date = f.date;
            shares.put(s.id, s);
            changes.add(new Change(s.date, s.id, s.groupid, 'N'));
            nextShareId = Math.max(nextShareId, Long.parseLong(s.id) + 1);
            nextFileId = Math.max(nextFileId, Long.parseLong(f.id) + 1);
            lastChange = Math.max(lastChange, s.date);
        }
        changes.sort((a, b) -> Long.compare(a.time, b.time));
        client = seed.getJSONObject("client");
        lastIssued = 0;
    }

    private static String str(JSONObject j, String key) {
        String v = j.getString(key);
        return v == null ? "" : v;
    }

    // ---- time: every change gets a time later than any responsetime handed out before it ----

    synchronized long responseTime() {
        lastIssued = Math.max(System.currentTimeMillis(), lastChange);
        return lastIssued;
    }

    private long changeTime() {
        lastChange = Math.max(System.currentTimeMillis(), Math.max(lastChange, lastIssued) + 1);
        return lastChange;
    }

    /** "from" as the app sends it: milliseconds, or yyyyMMdd'T'HHmmss'Z' (Utils.time2string, local time). */
    static long parseFrom(String from) {
        if (from == null || from.isEmpty()) return 0;
        if (from.matches("\\d+")) return Long.parseLong(from);
        try {
            return new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").parse(from).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad from: " + from);
        }
    }

    // ---- users and sessions ----

    synchronized User account(String account) {
        for (User u : users.values()) if (u.answersTo(account)) return u;
        return null;
    }

    synchronized Session login(String account, String password) {
        User u = account(account);
        if (u == null || password == null || !u.password.equals(password)) return null;
        return newSession(u);
    }

    synchronized Session newSession(User u) {
        Session s = new Session();
        s.token = hex(16);
        s.jsessionid = hex(16).toUpperCase();
        s.userid = u.userid;
        tokens.put(s.token, s);
        jsessions.put(s.jsessionid, s);
        return s;
    }

    synchronized Session session(String token, String jsessionid) {
        Session s = token == null ? null : tokens.get(token);
        return s != null ? s : jsessionid == null ? null : jsessions.get(jsessionid);
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- groups and shares ----

    synchronized List<Group> groupsOf(String userid) {
        List<Group> l = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(userid)) l.add(g);
        return l;
    }

    synchronized boolean canSee(String userid, Share s) {
        Group g = groups.get(s.groupid);
        return g != null && g.members.contains(userid);
    }

    /** Shares in the caller's groups, newest first. */
    synchronized List<Share> visibleShares(String userid) {
        List<Share> l = new ArrayList<>();
        for (Share s : shares.values()) if (canSee(userid, s)) l.add(s);
        l.sort((a, b) -> a.date != b.date ? Long.compare(b.date, a.date) : b.id.compareTo(a.id));
        return l;
    }

    synchronized boolean canSeeFile(String userid, MediaFile f) {
        if (f.owner.equals(userid)) return true;
        for (Share s : shares.values()) if (s.fileid.equals(f.id) && canSee(userid, s)) return true;
        return false;
    }

    synchronized Share addShare(String groupid, String userid, String name, long size) {
        MediaFile f = new MediaFile();
        f.id = String.valueOf(nextFileId++);
        f.name = name;
        f.type = typeOf(name);
        f.owner = userid;
        f.size = f.type.equals("picture") ? 0 : size;
        Share s = new Share();
        s.id = String.valueOf(nextShareId++);
        s.groupid = groupid;
        s.name = name;
        s.fileid = f.id;
        s.ownerid = userid;
        s.date = changeTime();
        f.date = s.date;
        files.put(f.id, f);
        shares.put(s.id, s);
        changes.add(new Change(s.date, s.id, s.groupid, 'N'));
        return s;
    }

    synchronized Share renameShare(String id, String name) {
        Share s = shares.get(id);
        if (s == null) return null;
        s.name = name;
        changes.add(new Change(changeTime(), s.id, s.groupid, 'U'));
        return s;
    }

    synchronized Share deleteShare(String id) {
        Share s = shares.remove(id);
        if (s != null) changes.add(new Change(changeTime(), s.id, s.groupid, 'D'));
        return s;
    }

    /** N/U/D of shares in the caller's groups changed after from (a share added and changed since is N). */
    synchronized Map<Character, List<String>> changesSince(String userid, long from) {
        Map<String, Boolean> added = new LinkedHashMap<>(); // share id -> added after from
        Set<String> visibleGroups = new LinkedHashSet<>();
        for (Group g : groupsOf(userid)) visibleGroups.add(g.id);
        for (Change c : changes) {
            if (c.time <= from || !visibleGroups.contains(c.groupid)) continue;
            added.merge(c.shareid, c.op == 'N', (a, b) -> a || b);
        }
        Map<Character, List<String>> r = new LinkedHashMap<>();
        r.put('N', new ArrayList<>()); r.put('U', new ArrayList<>()); r.put('D', new ArrayList<>());
        for (Map.Entry<String, Boolean> e : added.entrySet()) {
            char op = !shares.containsKey(e.getKey()) ? 'D' : e.getValue() ? 'N' : 'U';
            r.get(op).add(e.getKey());
        }
        return r;
    }

    // ---- members ----

    /** Adds the accounts to the group; returns the userids added (unknown accounts and members are skipped). */
    synchronized List<String> join(Group g, List<String> accounts) {
        List<String> added = new ArrayList<>();
        for (String a : accounts) {
            User u = account(a);
            if (u != null && !g.members.contains(u.userid)) {
                g.members.add(u.userid);
                added.add(u.userid);
            }
        }
        return added;
    }

    synchronized List<String> unjoin(Group g, List<String> ids) {
        List<String> removed = new ArrayList<>();
        for (String id : ids) {
            User u = users.containsKey(id) ? users.get(id) : account(id);
            if (u != null && !u.userid.equals(g.owner) && g.members.remove(u.userid)) removed.add(u.userid);
        }
        return removed;
    }

    // ---- uploads ----

    synchronized Upload newUpload(String owner, String name, long size, String type) {
        Upload u = new Upload();
        u.id = String.valueOf(nextFileId++);
        u.owner = owner;
        u.name = name == null || name.isEmpty() ? "upload-" + u.id : name;
        u.size = size;
        u.type = type;
        uploads.put(u.id, u);
        return u;
    }

    /** Stores bytes at offset (a write must start inside what is held); registers the file when complete. */
    synchronized boolean write(Upload u, long offset, byte[] bytes) {
        if (u.data == null) u.data = new byte[(int) u.size];
        if (offset > u.filled || offset > u.size) return false;
        int n = (int) Math.min(bytes.length, u.size - offset);
        System.arraycopy(bytes, 0, u.data, (int) offset, n);
        u.filled = Math.max(u.filled, offset + n);
        if (u.filled == u.size && !files.containsKey(u.id)) {
            MediaFile f = new MediaFile();
            f.id = u.id;
            f.name = u.name;
            f.type = typeOf(u.name);
            f.owner = u.owner;
            f.size = u.size;
            f.date = System.currentTimeMillis();
            f.data = u.data;
            files.put(f.id, f);
        }
        return true;
    }

    static List<String> strings(Object array) {
        List<String> l = new ArrayList<>();
        if (array instanceof JSONArray) for (Object o : (JSONArray) array) l.add(String.valueOf(o));
        else if (array != null) l.add(array.toString());
        return l;
    }
}
