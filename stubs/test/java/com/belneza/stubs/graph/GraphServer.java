// Stand-in for the Microsoft Graph endpoint (outside the app): a test-only HTTP server on 127.0.0.1
// answering GET /v1.0/me (the account the token was granted to) and GET /v1.0/me/calendarView?startDateTime&endDateTime
// (the events overlapping that range, times in UTC) to requests carrying a bearer token; the events
// are kept in memory, added with addEvent.
package com.belneza.stubs.graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.belneza.stubs.engine.EngineData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class GraphServer {
    private static HttpServer server;
    private static final List<JSONObject> events = new ArrayList<>();

    /** Starts the server without events and returns its service root, e.g. http://127.0.0.1:port/v1.0. */
    public static synchronized String start() throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1.0/", GraphServer::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
        server = null;
        events.clear();
    }

    private static String format(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static JSONObject person(String name, String address) throws Exception {
        return new JSONObject().put("emailAddress", new JSONObject().put("name", name).put("address", address));
    }

    /** An event of the signed-in user's calendar, organized by the first attendee. */
    public static synchronized void addEvent(String subject, long start, long end, String body, String... attendees)
            throws Exception {
        JSONArray people = new JSONArray();
        for (String attendee : attendees) {
            // No attendee has answered yet: Graph's response "none".
            people.put(person(attendee, attendee.toLowerCase().replace(' ', '.') + "@example.com").put("type", "required")
                    .put("status", new JSONObject().put("response", "none").put("time", "0001-01-01T00:00:00Z")));
        }
        String id = "evt" + (events.size() + 1);
        String graphTime = "yyyy-MM-dd'T'HH:mm:ss'.0000000'";
        events.add(new JSONObject().put("id", id).put("iCalUId", "ical-" + id).put("subject", subject)
                .put("bodyPreview", body).put("body", new JSONObject().put("contentType", "text").put("content", body))
                .put("start", new JSONObject().put("dateTime", format(start, graphTime)).put("timeZone", "UTC"))
                .put("end", new JSONObject().put("dateTime", format(end, graphTime)).put("timeZone", "UTC"))
                .put("isAllDay", false).put("location", new JSONObject().put("displayName", ""))
                .put("organizer", people.length() > 0 ? people.getJSONObject(0) : person("", ""))
                .put("attendees", people).put("begin", start).put("finish", end));
    }

    /**
     * Only the form with milliseconds and a trailing Z parses here, while Graph also takes other
     * ISO 8601 forms; any other value ends in the 400 reply.
     */
    private static long parseUtc(String iso) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(iso).getTime();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            // Any non-empty bearer token passes here, without checking its signature or expiry,
            // unlike Graph, which answers 401 InvalidAuthenticationToken to an invalid or expired
            // token.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                status = 401;
                reply = "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"No token\"}}";
            } else if (path.equals("/v1.0/me")) {
                // The token names its account (the sign-in stand-in's "upn" claim); a known user answers with its data.
                String upn = new JSONObject(new String(Base64.getUrlDecoder().decode(auth.substring(7).split("\\.")[0]),
                        StandardCharsets.UTF_8)).getString("upn");
                JSONObject user = EngineData.user(upn);
                reply = new JSONObject().put("id", user != null ? user.getString("id") : upn)
                        .put("displayName", user != null ? user.getString("name") : upn)
                        .put("mail", user != null ? user.getString("email") : upn).put("userPrincipalName", upn).toString();
            } else if (path.equals("/v1.0/me/calendarView")) {
                long from = parseUtc(query.get("startDateTime"));
                long to = parseUtc(query.get("endDateTime"));
                JSONArray value = new JSONArray();
                synchronized (GraphServer.class) {
                    for (JSONObject event : events) {
                        if (event.getLong("finish") > from && event.getLong("begin") < to) {
                            JSONObject copy = new JSONObject(event.toString());
                            copy.remove("begin");
                            copy.remove("finish");
                            value.put(copy);
                        }
                    }
                }
                // All matching events come back in one reply with no @odata.nextLink, whereas
                // Graph pages its results.
                reply = new JSONObject().put("value", value).toString();
            } else {
                status = 404;
                reply = "{\"error\":{\"code\":\"ResourceNotFound\",\"message\":\"" + path + "\"}}";
            }
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":{\"code\":\"BadRequest\",\"message\":\"" + e + "\"}}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
