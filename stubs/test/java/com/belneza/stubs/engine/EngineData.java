// Stand-in for the servers behind the native engines (provisioning server, ABC authenticator,
// directory, presence server): the users, buddy groups, watchers and server configuration they
// hold, read from enginedata.json (same package), plus the state the engine stand-ins keep for one
// run of the app. That state starts empty again whenever a new Application is up (a new test).
package com.belneza.stubs.engine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class EngineData {
    private static JSONObject data;
    private static Object owner;
    private static final Map<String, Object> states = new HashMap<>();

    private EngineData() {
    }

    public static synchronized JSONObject root() {
        if (data == null) {
            try (InputStream in = EngineData.class.getResourceAsStream("enginedata.json")) {
                data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("enginedata.json", e);
            }
        }
        return data;
    }

    /** State of one stand-in for the running app, made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T state(String name, Supplier<T> make) {
        Object app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            states.clear();
        }
        return (T) states.computeIfAbsent(name, k -> make.get());
    }

    /** The servers stood in for answer on the loopback address only. */
    public static boolean isLoopback(String server) {
        return server != null && (server.trim().equals("127.0.0.1") || server.trim().equalsIgnoreCase("localhost"));
    }

    public static JSONArray users() {
        return root().optJSONArray("users");
    }

    /** The user whose id, presence id, extension or full number is key (ids ignore case), or null. */
    public static JSONObject user(String key) {
        if (key == null) {
            return null;
        }
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (key.equalsIgnoreCase(u.optString("id")) || key.equalsIgnoreCase(u.optString("presence"))
                    || key.equals(u.optString("ext")) || key.equals(u.optString("full"))) {
                return u;
            }
        }
        return null;
    }

    private static Map<String, String> changedPasswords() {
        return state("passwords", ConcurrentHashMap::new);
    }

    /** The user's password, as changed during this run. */
    public static String password(JSONObject user) {
        return changedPasswords().getOrDefault(user.optString("id"), user.optString("password"));
    }

    public static void setPassword(JSONObject user, String password) {
        changedPasswords().put(user.optString("id"), password);
    }

    /** The known user whose password is right, or null. */
    public static JSONObject login(String userId, String password) {
        JSONObject user = user(userId);
        return (user != null && password(user).equals(password)) ? user : null;
    }

    /** A signed-in ticket of the ABC authenticator for the user, valid for eight hours. */
    public static String ticket(JSONObject user) {
        long now = System.currentTimeMillis();
        try {
            JSONObject payload = new JSONObject().put("created", now).put("renewBy", now + 7 * 3600000L)
                    .put("expiry", now + 8 * 3600000L)
                    .put("identity", new JSONObject().put("username", user.optString("id")));
            return new JSONObject().put("payload", payload)
                    .put("signature", Integer.toHexString((payload.toString() + "engine").hashCode())).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user a ticket from ticket() names, or null when the ticket is not one or has expired. */
    public static JSONObject ticketUser(String ticket) {
        try {
            JSONObject t = new JSONObject(ticket);
            JSONObject payload = t.getJSONObject("payload");
            boolean signed = t.optString("signature").equals(Integer.toHexString((payload.toString() + "engine").hashCode()));
            return (signed && payload.getLong("expiry") > System.currentTimeMillis())
                    ? user(payload.getJSONObject("identity").getString("username")) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
