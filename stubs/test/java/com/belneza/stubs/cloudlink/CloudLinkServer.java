// Stand-in for the CloudLink cloud (outside the app): a test-only HTTP server on 127.0.0.1 with the
// portal (sign-in and change-password pages) and token service under /auth, the user service under
// /admin and the push subscriptions under /notifications, as CloudLinkHelper and CloudLinkAuthActivity
// call them. Users and passwords are those of the engine stand-ins (EngineData); a user flagged
// expired gets no tokens by password or refresh token (422) until the password is changed on the
// change-password page. All state is in memory.
package com.belneza.stubs.cloudlink;

import com.belneza.stubs.engine.EngineData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class CloudLinkServer {
    private static HttpServer server;
    /** Issued codes, access tokens and refresh tokens, each to the user id it stands for. */
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, String> access = new HashMap<>();
    private static final Map<String, String> refresh = new HashMap<>();
    private static final Map<String, JSONObject> subscriptions = new LinkedHashMap<>();

    /** Starts with empty state and returns the port (any free one). */
    public static synchronized int start() throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", CloudLinkServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
        server = null;
        codes.clear();
        access.clear();
        refresh.clear();
        subscriptions.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int code = 200;
        String out;
        synchronized (CloudLinkServer.class) {
            try {
                String user = auth == null ? null : access.get(auth.replace("Bearer ", ""));
                boolean page = path.equals("/auth/authorize") || path.equals("/auth/password");
                if (page && method.equals("GET")) {
                    out = "<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                            + (path.equals("/auth/password") ? "<input name=\"new_password\" type=\"password\">" : "") + "</form>";
                } else if (page) {
                    // The portal's forms: good credentials (on the change-password page, with the new
                    // password, which the user then has) send the browser on to the redirect with a code.
                    Map<String, String> form = form(body + "&" + ex.getRequestURI().getRawQuery());
                    JSONObject u = EngineData.login(form.get("username"), form.get("password"));
                    String newPassword = form.getOrDefault("new_password", "");
                    if (u != null && path.equals("/auth/password")) {
                        if (newPassword.isEmpty()) {
                            u = null;
                        } else {
                            EngineData.setPassword(u, newPassword);
                        }
                    }
                    if (u == null) {
                        code = 401;
                        out = "Wrong user name or password";
                    } else {
                        String c = UUID.randomUUID().toString();
                        codes.put(c, u.optString("id"));
                        ex.getResponseHeaders().add("Location", form.get("redirect_uri") + "?code=" + c);
                        code = 302;
                        out = "";
                    }
                } else if (path.equals("/auth/token")) {
                    JSONObject req = new JSONObject(body);
                    String id = grantUser(req);
                    // An expired password, not yet changed, gets no tokens by password or refresh token.
                    code = id == null ? 401 : (expired(id) && !req.optString("grant_type").equals("authorization_code")) ? 422 : 200;
                    out = code == 200 ? tokens(id, req.optString("scope")) : "{}";
                } else if (user == null) {
                    code = 401;
                    out = "{}";
                } else if (path.equals("/admin/users/me")) {
                    out = new JSONObject().put("userId", user).put("accountId", "acct-" + user).put("phoneSmsEnabled", false).toString();
                } else if (path.equals("/notifications/subscriptions") && method.equals("POST")) {
                    String id = UUID.randomUUID().toString();
                    subscriptions.put(id, new JSONObject(body).put("subscriptionId", id).put("owner", user));
                    out = new JSONObject().put("subscriptionId", id).toString();
                    code = 201;
                } else if (path.equals("/notifications/subscriptions")) {
                    JSONArray items = new JSONArray();
                    for (JSONObject s : subscriptions.values()) {
                        if (s.optString("owner").equals(user)) {
                            items.put(s);
                        }
                    }
                    out = new JSONObject().put("count", items.length()).put("_embedded", new JSONObject().put("items", items)).toString();
                } else if (path.startsWith("/notifications/subscriptions/") && method.equals("DELETE")) {
                    code = subscriptions.remove(path.substring(path.lastIndexOf('/') + 1)) != null ? 204 : 404;
                    out = "";
                } else {
                    code = 404;
                    out = "{}";
                }
            } catch (Exception e) {
                code = 400;
                out = "{\"error\":\"" + e.getMessage() + "\"}";
            }
        }
        byte[] bytes = (out == null ? "{}" : out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", path.startsWith("/auth/") && !path.equals("/auth/token") ? "text/html" : "application/json");
        ex.sendResponseHeaders(code, code == 204 || code == 302 ? -1 : bytes.length);
        if (code != 204 && code != 302) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    /** The user the grant stands for, or null when it is refused; a used code or refresh token is spent. */
    private static String grantUser(JSONObject req) {
        String grant = req.optString("grant_type");
        if (grant.equals("password")) {
            JSONObject u = EngineData.login(req.optString("username"), req.optString("password"));
            return u == null ? null : u.optString("id");
        } else if (grant.equals("authorization_code")) {
            return codes.remove(req.optString("code"));
        } else if (grant.equals("refresh_token")) {
            return refresh.remove(req.optString("token"));
        }
        return null;
    }

    /** A user flagged expired whose seed password is still the one in force. */
    private static boolean expired(String id) {
        JSONObject u = EngineData.user(id);
        return u.optBoolean("expired") && EngineData.password(u).equals(u.optString("password"));
    }

    /** A new token set for the user; scope abc adds an ABC ticket. */
    private static String tokens(String user, String scope) throws Exception {
        String at = UUID.randomUUID().toString();
        String rt = UUID.randomUUID().toString();
        access.put(at, user);
        refresh.put(rt, user);
        JSONObject reply = new JSONObject().put("access_token", at).put("refresh_token", rt).put("expires_in", 3600);
        if (scope.equals("abc")) {
            reply.put("abc", EngineData.ticket(EngineData.user(user)));
        }
        return reply.toString();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String kv : text.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                map.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
