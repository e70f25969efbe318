/*
 * Plain stand-in for the game's sign-in provider (an OpenID Connect identity provider), which
 * can't be had here. It serves https on loopback with a certificate it makes with the JDK's
 * keytool, and installTrust() makes this JVM trust that certificate, as a device's trust store
 * would trust the real provider. It serves the discovery document for its issuer, an authorization
 * endpoint that signs in its one user at once and redirects back with a code and the state, and a
 * token endpoint for the authorization_code (with PKCE) and refresh_token grants, issuing access
 * and refresh tokens and an HS256-signed ID token.
 */
package dk.jaltator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SignInProvider
{
    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final String subject;
    private final HttpsServer server;
    private final SSLContext sslContext;
    private final byte[] signingKey = new byte[32];
    private final SecureRandom random = new SecureRandom();
    /** Open grants by code and by refresh token: client_id, redirect_uri, nonce, code_challenge. */
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> refreshTokens = new ConcurrentHashMap<>();

    /** Starts the provider on a free loopback port; subject is the user who signs in. */
    public SignInProvider(String subject) throws Exception
    {
        this.subject = subject;
        random.nextBytes(signingKey);
        File keyStoreFile = File.createTempFile("sign-in-provider", ".p12");
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "provider", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0)
        {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile))
        {
            keyStore.load(in, PASSWORD);
        }
        keyStoreFile.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), trust.getTrustManagers(), random);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // The discovery document names a /jwks endpoint, but no context serves that path, so a
        // fetch of it gets 404 here rather than the provider's keys.
        server.createContext("/.well-known/openid-configuration", this::discovery);
        // Unlike a real OpenID Connect provider, no login page or consent is shown: every request
        // to /authorize gets a fresh code at once for the single subject, whatever client or
        // response_type it names.
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    public String issuer()
    {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Makes this JVM's https connections trust the provider's certificate. */
    public void installTrust()
    {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    public void stop()
    {
        server.stop(0);
    }

    private void discovery(HttpExchange exchange) throws IOException
    {
        try
        {
            send(exchange, 200, new JSONObject()
                    .put("issuer", issuer())
                    .put("authorization_endpoint", issuer() + "/authorize")
                    .put("token_endpoint", issuer() + "/token")
                    .put("jwks_uri", issuer() + "/jwks")
                    .put("response_types_supported", new JSONArray().put("code"))
                    .put("subject_types_supported", new JSONArray().put("public"))
                    .put("id_token_signing_alg_values_supported", new JSONArray().put("HS256"))
                    .put("code_challenge_methods_supported", new JSONArray().put("S256")));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    private void authorize(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String code = newToken();
        codes.put(code, query);
        String location = query.get("redirect_uri") + "?code=" + code + "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> grant = null;
        if ("authorization_code".equals(form.get("grant_type")))
        {
            grant = codes.remove(String.valueOf(form.get("code")));
            if (grant != null && !(grant.get("redirect_uri").equals(form.get("redirect_uri"))
                    && java.util.Objects.equals(grant.get("code_challenge"), challenge(form.get("code_verifier")))))
            {
                grant = null;
            }
        }
        else if ("refresh_token".equals(form.get("grant_type")))
        {
            grant = refreshTokens.get(String.valueOf(form.get("refresh_token")));
        }
        try
        {
            if (grant == null || !grant.get("client_id").equals(form.get("client_id")))
            {
                send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
                return;
            }
            String refreshToken = newToken();
            refreshTokens.put(refreshToken, grant);
            send(exchange, 200, new JSONObject()
                    .put("access_token", newToken())
                    .put("token_type", "Bearer")
                    .put("expires_in", 3600)
                    .put("refresh_token", refreshToken)
                    .put("id_token", idToken(grant)));
        }
        catch (JSONException | java.security.GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    private String idToken(Map<String, String> grant) throws JSONException, java.security.GeneralSecurityException
    {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", issuer()).put("sub", subject).put("aud", grant.get("client_id"))
                .put("iat", now).put("exp", now + 3600);
        if (grant.get("nonce") != null)
        {
            claims.put("nonce", grant.get("nonce"));
        }
        // The ID token is signed with the random key made in the constructor, which is never
        // published or shared, not with the client secret that OpenID Connect uses for HS256, so
        // no client can check this signature.
        String signed = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return signed + "." + base64(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
    }

    private static String challenge(String verifier)
    {
        try
        {
            return verifier == null ? null
                    : base64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private String newToken()
    {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64(bytes);
    }

    private static String base64(byte[] bytes)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> parse(String encoded) throws IOException
    {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&"))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
            {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException
    {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
