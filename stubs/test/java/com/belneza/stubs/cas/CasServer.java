// Stand-in for the CAS server and its SessionManager (outside the app): a test-only HTTP server on
// 127.0.0.1 that answers /sm_login/sm_login.asp, /Login, /Execute and /GetEvents as the client in
// com.belneza.cas sends them, keeping its state in memory, seeded from casdata.json (same package).
package com.belneza.stubs.cas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class CasServer {
    private static HttpServer server;
    private static int port;
    private static Map<String, Object> data;
    private static final Map<String, Map> tokens = new HashMap<>();
    private static final Map<String, Map> sessions = new HashMap<>();
    private static long nextId = 1000;

    /** Starts the server with fresh state from casdata.json and returns its port (any free one). */
    public static synchronized int start() throws IOException {
        stop();
        nextId = 1000;
        try (InputStream in = CasServer.class.getResourceAsStream("casdata.json")) {
            data = (Map) parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", CasServer::handle);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
        server = null;
        tokens.clear();
        sessions.clear();
    }

    public static int port() {
        return port;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] out = null;
        String type = "application/json";
        synchronized (CasServer.class) {
            Object reply = null;
            if (path.startsWith("/vm/") && path.endsWith(".wav")) {
                String id = path.substring(4, path.length() - 4);
                for (Map u : (List<Map>) data.get("users")) {
                    if (vm(u, id) != null) {
                        out = wav();
                        type = "audio/wav";
                    }
                }
            } else if (path.equals("/sm_login/sm_login.asp")) {
                reply = smLogin(q);
            } else if (path.equals("/Login")) {
                reply = login((Map) parse(body));
            } else if (path.equals("/Execute") || path.equals("/GetEvents")) {
                Map u = sessions.get(q.get("SessionId"));
                if (u == null) {
                    reply = map("error", -33L, "error-key", "invalid_session", "error-message", "Invalid session");
                } else if (path.equals("/GetEvents")) {
                    List ev = list(u, "events");
                    reply = ev.isEmpty() ? map("topic", "", "message", "", "response", 0L) : ev.remove(0);
                } else {
                    Object req = parse(body);
                    if (req instanceof List) {
                        List all = new ArrayList();
                        for (Object r : (List) req) {
                            all.add(exec(u, (Map) r));
                        }
                        reply = all;
                    } else {
                        reply = exec(u, (Map) req);
                    }
                }
            }
            if (reply != null) {
                out = write(reply).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (out != null) {
                os.write(out);
            }
        }
    }

    /** SessionManager: checks the password the way the client encodes it (Jumble of MD5 hex, or plain for domain users). */
    private static Object smLogin(Map<String, String> q) {
        Map u = user("login", q.get("user-id"));
        if (u == null) {
            return map("error", 1L);
        }
        String pw = str(u, "password");
        if ("1".equals(q.get("ismd5"))) {
            pw = hex(md5(pw));
        }
        if (!jumble(pw).equals(q.get("password"))) {
            return map("error", 2L);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return map("error", 0L, "results", list(map("error", 0L, "user-dn", str(u, "dn"),
                "session-id", token, "home-server", "127.0.0.1")));
    }

    private static Object login(Map r) {
        Map u = tokens.get(str(r, "user-auth-token"));
        String login = u == null ? "" : str(u, "login");
        String name = URLDecoder.decode(str(r, "username"), StandardCharsets.UTF_8);
        if (u == null || !login.substring(login.lastIndexOf('\\') + 1).equalsIgnoreCase(name)) {
            return map("error", -2147483646L);
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, u);
        return map("error", 0L, "SessionId", sid);
    }

    private static Map exec(Map u, Map r) {
        String topic = str(r, "topic");
        String message = str(r, "message");
        Map a = map("topic", topic, "message", message, "sequence-id", r.get("sequence-id"), "response", 0L);
        switch (topic + "/" + message) {
            case "config/get-user-extension":
                a.put("extension", str(u, "dn"));
                break;
            case "config/get-active-chm":
                a.put("mode", u.get("chm"));
                break;
            case "config/set-active-chm":
                u.put("chm", r.get("mode"));
                break;
            case "config/get-server-version":
                a.put("version", str(data, "version"));
                a.put("product", str(data, "product"));
                break;
            case "subscribe/subscribe-events":
                break;
            case "system/config":
                List results = new ArrayList();
                for (Object act : list(r, "actions")) {
                    results.add(config(u, (Map) act));
                }
                a.put("system.config.response", map("error", 0L, "results", results));
                break;
            case "tel/get-ext-props":
                a.put("ext-status", map("unheard-msgs", unheard(u), "missed-calls", num(u.get("missed"))));
                a.put("ext-props", map("actions", (is(u, "allowEA") ? 0x400L : 0) | (is(u, "chmEnabled") ? 0x4000L : 0)));
                break;
            case "tel/assign-home":
                u.put("extInUse", false);
                break;
            case "tel/assign-external":
                u.put("extNumber", str(r, "external-number"));
                u.put("extInUse", true);
                break;
            case "tel/reset-missed-call-count":
                u.put("missed", 0L);
                break;
            case "vm/get-online":
                a.put("online", true);
                break;
            case "vm/get-msgs":
            case "vm/get-msgs-summaries":
                List rows = list(list("msg-id", "dur-msec", "vm-folder", "rcvd-timestamp", "sender-name",
                        "sender-number", "sender-canonical", "msg-flags", "subject"));
                for (Object m : list(u, "vm")) {
                    if (num(((List) m).get(2)) != 3) {
                        rows.add(m);
                    }
                }
                a.put("vm-messages", rows);
                break;
            case "vm/prepare-download":
                if (vm(u, str(r, "msg-id")) == null) {
                    return error(a, -7, "No such message");
                }
                list(u, "events").add(map("topic", "vm", "message", "download-location-evt", "msg-id", str(r, "msg-id"),
                        "location", "http://127.0.0.1:" + port + "/vm/" + str(r, "msg-id") + ".wav"));
                break;
            case "vm/set-heard":
            case "vm/move-msgs":
                for (Object id : list(r, "msg-ids")) {
                    List m = vm(u, String.valueOf(id));
                    if (m == null) {
                        return error(a, -7, "No such message");
                    }
                    if (message.equals("move-msgs")) {
                        m.set(2, num(r.get("vm-folder")));
                    } else {
                        m.set(7, is(r, "heard") ? num(m.get(7)) | 1 : num(m.get(7)) & ~1L);
                    }
                }
                break;
            case "history/get-recs":
                List recs = new ArrayList(list(u, "calls"));
                recs.sort((x, y) -> Long.compare(num(((List) y).get(2)), num(((List) x).get(2))));
                List out = list(header(13, 0, "rec-id", 2, "call-type", 3, "time-start", 4, "duration", 12, "parties"));
                long begin = num(r.get("timelabel-begin"));
                for (Object o : recs) {
                    List c = (List) o;
                    if ((begin <= 0 || num(c.get(2)) <= begin) && out.size() <= num(r.get("max"))) {
                        List row = header(13, 0, c.get(0), 2, c.get(1), 3, c.get(2), 4, c.get(3));
                        row.set(12, list(list("name", "alt-name", "number"), list(c.get(4), "", c.get(5))));
                        out.add(row);
                    }
                }
                a.put("records", out);
                break;
            case "history/delete-all":
            case "history/delete-recs":
                List ids = message.equals("delete-all") ? null : (List) parse(str(r, "recids"));
                list(u, "calls").removeIf(c -> ids == null || ids.contains(((List) c).get(0)));
                a.put("details", "");
                break;
            case "phone-number/parse":
                String in = str(r, "input");
                String d = in.replaceAll("[^0-9]", "");
                boolean ext = !in.startsWith("+") && d.length() <= 6;
                String canonical = ext ? d : "+" + (d.length() == 10 && !in.startsWith("+") ? "1" + d : d);
                a.put("canonical", canonical);
                a.put("displayable", canonical);
                a.put("tac-plus-canonical", ext ? d : "9" + canonical.substring(1));
                break;
            case "presence/get-buddy-contacts":
                List contacts = list(header(37, 0, "id", 4, "first-name", 5, "middle-name", 6, "last-name",
                        12, "contact-points", 15, "chm", 16, "custom-name", 17, "status-indicator", 18, "note",
                        30, "call-count", 31, "user-state", 36, "avatar-url"));
                for (Object o : list(u, "contacts")) {
                    contacts.add(contact((List) o));
                }
                a.put("contacts", contacts);
                break;
            case "presence/get-buddy-groups":
                List groups = list(list("id", "name", "type-id", "members"));
                groups.addAll(list(u, "groups"));
                a.put("buddy-groups", groups);
                break;
            case "presence/update-buddy-group":
                List g = group(u, r.get("id"));
                if (g == null) {
                    g = list(nextId++, str(r, "name"), 2L, new ArrayList());
                    list(u, "groups").add(g);
                }
                g.set(1, r.containsKey("name") ? str(r, "name") : g.get(1));
                g.set(3, new ArrayList(list(r, "members")));
                break;
            case "presence/add-buddies-to-group":
                if (!addTo(group(u, r.get("group-id")), list(r, "ids"))) {
                    return error(a, -7, "No such group");
                }
                break;
            case "presence/remove-buddies-from-groups":
                List removals = list(r, "buddy-removals");
                for (int i = 1; i < removals.size(); i++) {
                    List rm = (List) removals.get(i);
                    List gr = group(u, rm.get(0));
                    if (gr != null) {
                        ((List) gr.get(3)).removeAll((List) rm.get(1));
                    }
                }
                if (!is(r, "keep-buddies-not-in-any-group")) {
                    list(u, "contacts").removeIf(c -> list(u, "groups").stream()
                            .noneMatch(gr -> ((List) ((List) gr).get(3)).contains(((List) c).get(0))));
                }
                break;
            case "presence/create-buddy-pointer":
                Map target = user("login", str(r, "linked-id"));
                target = target != null ? target : user("dn", str(r, "linked-id"));
                if (target == null) {
                    return error(a, -7, "No such contact");
                }
                Object id = null;
                for (Object c : list(u, "contacts")) {
                    if (is(r, "require-unique") && str(target, "login").equals(((List) c).get(1))) {
                        id = ((List) c).get(0);
                    }
                }
                if (id == null) {
                    id = nextId++;
                    list(u, "contacts").add(list(id, str(target, "login")));
                }
                for (Object gid : list(r, "member-of")) {
                    addTo(group(u, gid), list(id));
                }
                a.put("id", id);
                break;
            default:
                return error(a, -101, "Invalid action");
        }
        return a;
    }

    /** One action of system/config: read/list/update on the user records. */
    private static Map config(Map u, Map act) {
        String op = str(act, "action") + " " + str(act, "object");
        Map key = act.get("key") instanceof Map ? (Map) act.get("key") : new HashMap();
        Map who = key.containsKey("AddressID") ? user("addressId", str(key, "AddressID"))
                : user("dn", key.containsKey("UserDN") ? str(key, "UserDN") : act.get("filter") != null
                        ? String.valueOf(((List) act.get("filter")).get(1)) : str(u, "dn"));
        Map res = map("error", 0L);
        if (who == null) {
            return error(res, -7, "Not found");
        }
        switch (op) {
            case "list ExternalExtension":
                List rows = list(list("PSTNAnyphoneNumber", "PSTNAnyphoneLabel"));
                rows.addAll(list(who, "external"));
                res.put("count", (long) rows.size() - 1);
                res.put("rowset", rows);
                break;
            case "read DNFollowDestination":
                if (str(who, "extNumber").isEmpty()) {
                    return error(res, -7, "Not found");
                }
                res.put("values", map("PSTNAnyphoneNumber", str(who, "extNumber"), "PSTNAnyphoneInUse", is(who, "extInUse")));
                break;
            case "read User":
            case "read DirectoryEntry":
                res.put("values", map("UserDN", str(who, "dn"), "MCMAllowed", is(who, "mcm"), "LicenseTypeID",
                        num(who.get("license")), "AddressID", str(who, "addressId"), "MobileDN", str(who, "mobile"),
                        "EmailAddress", str(who, "email"), "FirstName", str(who, "first"), "LastName", str(who, "last")));
                break;
            case "read Mailbox":
                res.put("values", map("UserDN", str(who, "dn"), "MessageCount", (long) list(who, "vm").size(),
                        "UnheardCount", unheard(who)));
                break;
            case "list CallHandlingMode":
                List modes = list(header(21, 0, "UserDN", 1, "CHMTypeID", 9, "Note", 19, "CustomStatusIndicator",
                        20, "VariableStateName"));
                for (long t = 1; t <= 5; t++) {
                    modes.add(header(21, 0, str(who, "dn"), 1, t, 9, note(who, t),
                            19, t == 5 ? num(who.get("customIndicator")) : 0L, 20, t == 5 ? str(who, "customName") : ""));
                }
                res.put("count", 5L);
                res.put("rowset", modes);
                break;
            case "update CallHandlingMode":
                Map values = (Map) act.get("values");
                if (num(key.get("CHMTypeID")) == 5 && values.containsKey("CustomStatusIndicator")) {
                    who.put("customIndicator", values.get("CustomStatusIndicator"));
                    who.put("customName", str(values, "VariableStateName"));
                }
                break;
            default:
                return error(res, -101, "Invalid action");
        }
        return res;
    }

    /** A buddy contact row (37 columns) built from the live record of the user it links to. */
    private static List contact(List c) {
        Map b = user("login", String.valueOf(c.get(1)));
        long chm = num(b.get("chm"));
        List points = list(list("id", "type", "value", "uri", "field"), list(1L, 16L, str(b, "dn"), "", 0L),
                list(2L, 1L, str(b, "mobile"), "", 200L), list(3L, 4L, str(b, "email"), "", 0L));
        return header(37, 0, c.get(0), 4, str(b, "first"), 5, "", 6, str(b, "last"), 12, points, 15, chm,
                16, str(b, "customName"), 17, String.valueOf(num(b.get("customIndicator"))),
                18, chm == 5 ? str(b, "customName") : note(b, chm), 30, 0L, 31, 0L);
    }

    /** A row of n columns ("" by default) with the given index/value pairs. */
    private static List header(int n, Object... kv) {
        List row = new ArrayList(Collections.nCopies(n, ""));
        for (int i = 0; i < kv.length; i += 2) {
            row.set((Integer) kv[i], kv[i + 1]);
        }
        return row;
    }

    private static Object note(Map u, long mode) {
        List notes = list(u, "notes");
        return mode >= 1 && mode <= notes.size() ? notes.get((int) mode - 1) : "";
    }

    private static boolean addTo(List g, List ids) {
        if (g == null) {
            return false;
        }
        for (Object id : ids) {
            if (!((List) g.get(3)).contains(id)) {
                ((List) g.get(3)).add(id);
            }
        }
        return true;
    }

    private static List group(Map u, Object id) {
        for (Object g : list(u, "groups")) {
            if (num(((List) g).get(0)) == num(id)) {
                return (List) g;
            }
        }
        return null;
    }

    private static List vm(Map u, String id) {
        for (Object m : list(u, "vm")) {
            if (((List) m).get(0).equals(id)) {
                return (List) m;
            }
        }
        return null;
    }

    private static long unheard(Map u) {
        return list(u, "vm").stream().filter(m -> num(((List) m).get(2)) != 3 && (num(((List) m).get(7)) & 1) == 0).count();
    }

    private static Map user(String field, String value) {
        for (Map u : (List<Map>) data.get("users")) {
            if (str(u, field).equalsIgnoreCase(value)) {
                return u;
            }
        }
        return null;
    }

    private static Map error(Map a, long code, String text) {
        a.remove("response");
        a.put("error", code);
        a.put("error-message", text);
        return a;
    }

    private static Map map(Object... kv) {
        Map m = new LinkedHashMap();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static List list(Object... items) {
        return new ArrayList(Arrays.asList(items));
    }

    private static List list(Map m, String key) {
        return (List) m.computeIfAbsent(key, k -> new ArrayList());
    }

    private static String str(Map m, String key) {
        return m.get(key) == null ? "" : String.valueOf(m.get(key));
    }

    private static boolean is(Map m, String key) {
        return Boolean.TRUE.equals(m.get(key));
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    private static String jumble(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte x = 0;
        for (byte b : t) {
            x ^= b;
        }
        x = (byte) ((x == 0 ? 0x55 : x) & 0x7f);
        byte[] j = new byte[t.length + 2];
        j[0] = 0x7f;
        j[1] = x;
        for (int i = 0; i < t.length; i++) {
            j[i + 2] = (byte) (t[i] + x);
        }
        return hex(j);
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** Half a second of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
    private static byte[] wav() {
        int n = 4000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return b.array();
    }

    // Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long.
    static Object parse(String s) {
        return value(s, new int[]{0});
    }

    private static Object value(String s, int[] p) {
        char c = skip(s, p);
        if (c == '{' || c == '[') {
            Map m = new LinkedHashMap();
            List l = new ArrayList();
            p[0]++;
            if (skip(s, p) == (c == '{' ? '}' : ']')) {
                p[0]++;
            } else {
                do {
                    if (c == '{') {
                        String k = (String) value(s, p);
                        skip(s, p);
                        p[0]++;
                        m.put(k, value(s, p));
                    } else {
                        l.add(value(s, p));
                    }
                    skip(s, p);
                } while (s.charAt(p[0]++) == ',');
            }
            return c == '{' ? m : l;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            p[0]++;
            while ((c = s.charAt(p[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(p[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16);
                        p[0] += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, p[0])) {
                p[0] += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        }
        int st = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) {
            p[0]++;
        }
        String n = s.substring(st, p[0]);
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    private static char skip(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
        return s.charAt(p[0]);
    }

    static String write(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Iterator<Map.Entry> it = ((Map) o).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = it.next();
                if (e.getValue() == null) {
                    continue;
                }
                b.append(b.length() == 0 ? "{" : ",").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List) {
            for (Object x : (List) o) {
                b.append(b.length() == 0 ? "[" : ",").append(write(x));
            }
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (!(o instanceof String)) {
            return String.valueOf(o);
        }
        b.append('"');
        for (char c : ((String) o).toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
