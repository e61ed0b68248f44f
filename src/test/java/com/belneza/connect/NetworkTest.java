package com.belneza.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belneza.connect.CloudLink.CloudLinkToken;
import com.belneza.connect.util.JsonRestClient;
import com.belneza.connect.util.RestClient.RequestMethod;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private static JsonRestClient call(int port, String path) throws Exception {
        JsonRestClient rest = new JsonRestClient("http://127.0.0.1:" + port + path);
        rest.setJson(new JSONObject().put("grant_type", "refresh_token"));
        rest.execute(RequestMethod.POST);
        return rest;
    }

    @Test
    public void jsonRestClientReadsStatusAndBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.equals("/token") ? 200 : path.equals("/denied") ? 401 : 503;
            byte[] body = ("{\"path\":\"" + path + "\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            JsonRestClient ok = call(port, "/token");
            assertTrue(ok.isSuccess());
            assertEquals("/token", ok.getJSONResponse().getString("path"));

            JsonRestClient denied = call(port, "/denied");
            assertTrue(denied.isUnauthorized());
            assertFalse(denied.isServerError());

            JsonRestClient down = call(port, "/down");
            assertTrue(down.isServerError());
            assertEquals(503, down.getResponseCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cloudLinkTokenSurvivesSaveAndExpires() {
        CloudLinkToken token = CloudLinkToken.fromServer(
                "{\"access_token\":\"at1\",\"refresh_token\":\"rt1\",\"expires_in\":3600}");
        token.saveToLocal();
        CloudLinkToken saved = CloudLinkToken.fromLocal();
        assertEquals("Bearer at1", saved.getAccessToken());
        assertEquals("rt1", saved.getRefreshToken());
        assertFalse(saved.isExpired());

        assertTrue(CloudLinkToken.fromServer(
                "{\"access_token\":\"at2\",\"refresh_token\":\"rt2\",\"expires_in\":0}").isExpired());
    }
}
