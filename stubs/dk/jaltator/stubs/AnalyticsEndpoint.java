/*
 * Plain stand-in for the game's notification analytics endpoint, which can't be had here. A run
 * starts it on loopback at the port and path of the manifest's pns_endpoint. It accepts a POST
 * whose x-cloud-signature header is the HMAC-SHA256 (hex) of the body under the signing key, keeps
 * its JSON event and answers 200; a bad signature gets 401.
 */
package dk.jaltator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AnalyticsEndpoint
{
    private final HttpServer server;
    private final byte[] signingKey;
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    public AnalyticsEndpoint(String endpoint, String signingKey) throws IOException
    {
        this.signingKey = signingKey.getBytes(StandardCharsets.UTF_8);
        URI uri = URI.create(endpoint);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::receive);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 401;
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            StringBuilder expected = new StringBuilder();
            for (byte b : mac.doFinal(body))
            {
                expected.append(String.format("%02x", b));
            }
            String signature = String.valueOf(exchange.getRequestHeaders().getFirst("x-cloud-signature"));
            if ("POST".equals(exchange.getRequestMethod())
                    && MessageDigest.isEqual(expected.toString().getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8)))
            {
                events.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                status = 200;
            }
        }
        catch (GeneralSecurityException | JSONException e)
        {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
