/*
 * Checks two network helpers under Robolectric against local servers: analytics events sent to an
 * endpoint started at the address from the manifest metadata, and images fetched from a loopback
 * HTTP server. Each analytics call goes through sendToEndpoint, which starts the endpoint, sends
 * one event and stops the endpoint before returning it for inspection. The outcomes list records
 * each callback result in call order. Image downloads run on a worker thread while the test thread
 * drains the main looper, so anything the downloader posts to that looper can run.
 */
package dk.jaltator.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import dk.jaltator.notifications.analytics.AnalyticsService;
import dk.jaltator.notifications.images.ImageDownloader;
import dk.jaltator.stubs.AnalyticsEndpoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndImagesTest
{
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes one instance per test method, so each test starts from an empty list; callbacks
     * append in call order, giving strings such as "[failure, failure]".
     */
    private final List<String> outcomes = new ArrayList<>();

    private final AnalyticsService.AnalyticsCallback callback = new AnalyticsService.AnalyticsCallback()
    {
        @Override
        public void onSuccess()
        {
            outcomes.add("success");
        }

        @Override
        public void onFailure()
        {
            outcomes.add("failure");
        }
    };

    /** Sends one event to an endpoint started where the manifest points, with the given key. */
    private AnalyticsEndpoint sendToEndpoint(String signingKey) throws Exception
    {
        // The endpoint is started before the send so the request has somewhere to land. Its
        // address is read through AnalyticsService.getPnsEndpoint. The given key decides whether
        // the endpoint accepts the signature: one key gives success and any other gives failure.
        AnalyticsEndpoint endpoint = new AnalyticsEndpoint(AnalyticsService.getPnsEndpoint(context), signingKey);
        try
        {
            // Outcomes are checked right after this returns, so sendEvent is expected to deliver
            // its callback before returning.
            new AnalyticsService().sendEvent(context, "NotificationReceived", "notification-9", "install-3", callback);
        }
        finally
        {
            // Stopping in finally frees the port even when sendEvent throws; the recorded events
            // stay readable on the returned object afterwards.
            endpoint.stop();
        }
        return endpoint;
    }

    @Test
    public void signedEventIsAcceptedByTheManifestsEndpoint() throws Exception
    {
        AnalyticsEndpoint endpoint = sendToEndpoint("YOUR_HMAC_SECRET_KEY");
        assertEquals("[success]", outcomes.toString());
        JSONObject event = endpoint.events.get(0);
        // The event carries the ids passed to sendEvent, plus the fields describing the app build
        // and platform, each checked by value.
        assertEquals("notification-9", event.getString("notificationId"));
        assertEquals("NotificationReceived", event.getString("eventType"));
        assertEquals("dk.jaltator.lilysgarden", event.getString("bundleId"));
        assertEquals("install-3", event.getString("installId"));
        assertEquals("android", event.getString("platform"));
        assertEquals("3.19.0", event.getString("versionName"));
        assertEquals(604872, event.getInt("versionCode"));
    }

    @Test
    public void refusedEventIsTriedThreeTimesAndMissingEndpointFailsAtOnce() throws Exception
    {
        // With a key the endpoint does not accept, every attempt is refused, nothing is recorded,
        // three failed responses are logged under the service's tag, and one failure reaches the
        // callback.
        AnalyticsEndpoint endpoint = sendToEndpoint("another key");
        assertEquals("[failure]", outcomes.toString());
        assertTrue(endpoint.events.isEmpty());
        assertEquals(3, ShadowLog.getLogsForTag("AnalyticsService").stream().filter(item -> item.msg.contains("failed with response")).count());

        // Removing pns_endpoint from the package metadata leaves the service no address to send
        // to, and its failure is appended after the first one.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData.remove("pns_endpoint");
        new AnalyticsService().sendEvent(context, "NotificationReceived", "notification-9", "install-3", callback);
        assertEquals("[failure, failure]", outcomes.toString());
    }

    /** Downloads on a worker thread, as the downloader requires, while the main looper runs. */
    private List<Object> download(String url) throws InterruptedException
    {
        // Collects whichever callback fires; one entry is expected per download, either a Bitmap
        // or the exception.
        List<Object> results = new ArrayList<>();
        Thread worker = new Thread(() -> new ImageDownloader().downloadImage(context, url, new ImageDownloader.ImageDownloadCallback()
        {
            @Override
            public void onSuccess(Bitmap result)
            {
                results.add(result);
            }

            @Override
            public void onFailure(Exception exception)
            {
                results.add(exception);
            }
        }));
        worker.start();
        // Up to 1000 rounds of idling the main looper and waiting 10 ms on the worker, about ten
        // seconds at most; the loop ends early once the worker exits. The list is returned even if
        // the worker still runs, so a hung download shows up as an empty list.
        for (int i = 0; i < 1000 && worker.isAlive(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        return results;
    }

    @Test
    public void imageIsDownloadedAsABitmapAndABadUrlFails() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 RGB image encoded as PNG, so the decoded Bitmap's width and height can be
        // compared with these numbers.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back for the base URL; the server
        // listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /banner.png has a handler, so other paths get the server's default not-found
        // response, which the second download must turn into a failure callback.
        server.createContext("/banner.png", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try
        {
            List<Object> results = download(base + "/banner.png");
            assertEquals(1, results.size());
            Bitmap bitmap = (Bitmap) results.get(0);
            assertEquals(3, bitmap.getWidth());
            assertEquals(2, bitmap.getHeight());

            results = download(base + "/missing.png");
            assertEquals(1, results.size());
            assertTrue(results.get(0) instanceof Exception);
        }
        finally
        {
            // stop(0) closes at once without waiting for open exchanges.
            server.stop(0);
        }
    }
}
