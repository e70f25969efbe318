/*
 * Builds a JSON analytics event about a notification, signs it with an HMAC-SHA256 hex digest sent
 * in a header, and posts it to an endpoint read from the app manifest's meta-data. sendEvent
 * gathers the package name, version name and version code through the private helpers and checks
 * each one. It then builds one request and reuses it for every attempt of a bounded retry loop.
 * Each failed check returns right after calling onFailure, and the callback always runs on the
 * calling thread.
 */
package dk.jaltator.notifications.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.WorkerThread;

import dk.jaltator.notifications.logging.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsService {
    private static final String TAG = "AnalyticsService";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared by all instances. callTimeout caps each whole call, from connecting to reading the
     * body, at 4 seconds, so one attempt can't hold the worker thread indefinitely.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .callTimeout(4, TimeUnit.SECONDS)
            .build();

    // Retry configuration
    private static final int MAX_RETRIES = 2; // 2 retries
    /**
     * With 2 retries the loop makes up to 3 attempts and sleeps 1 second only before the second
     * and third. The worst case is about 3 × 4 s + 2 × 1 s = 14 s.
     */
    private static final int RETRY_DELAY_MS = 1000; // 1 second between retries

    public interface AnalyticsCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Blocks the caller for the whole request and its retries, so it must run off the main thread.
     */
    @WorkerThread
    public void sendEvent(Context context, String eventType, String notificationDataId, String dispatchId, AnalyticsCallback callback) {
        String appId = context.getPackageName();
        String appVersion = getAppVersion(context);
        int appBuild = getAppBuild(context);

        // getAppVersion signals failure with null and getAppBuild with -1; a package whose
        // versionName is null also fails here, before any network work.
        if (appId == null || appVersion == null || appBuild == -1) {
            Logger.error("Failed to retrieve app info", null);
            callback.onFailure();
            return;
        }

        // Replaces every ".local" substring, so a package "a.b.local" is reported as
        // "a.b.inhouse".
        if (appId.contains(".local")) {
            appId = appId.replace(".local", ".inhouse");
        }

        String pnsEndpoint = getPnsEndpoint(context);
        if (pnsEndpoint == null) {
            Logger.error("Failed to retrieve pns endpoint", null);
            callback.onFailure();
            return;
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("notificationId", notificationDataId);
            jsonBody.put("eventType", eventType);
            jsonBody.put("bundleId", appId);
            jsonBody.put("installId", dispatchId);
            jsonBody.put("platform", "android");
            jsonBody.put("versionName", appVersion);
            jsonBody.put("versionCode", appBuild);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create event JSON", e);
            callback.onFailure();
            return;
        }

        String jsonBodyString = jsonBody.toString();
        // The signature covers the exact string that becomes the body, so the JSON must not be
        // rebuilt or reformatted between here and the request.
        String hmac = encode("YOUR_HMAC_SECRET_KEY", jsonBodyString.getBytes());
        if (hmac == null) {
            Log.e(TAG, "Failed to compute HMAC signature");
            callback.onFailure();
            return;
        }

        RequestBody requestBody = RequestBody.create(jsonBodyString, JSON);
        // Built once; OkHttp allows a new Call for the same Request on each attempt.
        Request request = new Request.Builder()
                .url(pnsEndpoint)
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("x-cloud-signature", hmac)
                .build();

        Log.d(TAG, "Sending analytics event: " + jsonBody);

        // attempt runs from 0 to MAX_RETRIES. A non-2xx response and an IOException are both
        // retried, and only a 2xx response ends the loop early with onSuccess.
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // sleep clears the interrupt flag, so it is restored for the thread's owner
                    // before giving up without further attempts.
                    Thread.currentThread().interrupt();
                    Log.e(TAG, "All " + (MAX_RETRIES + 1) + " attempts exhausted");
                    callback.onFailure();
                    return;
                }
            }

            // try-with-resources closes the response and frees its connection on every branch,
            // including the failing ones that are retried.
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "HTTP request succeeded with response: " + response);
                    callback.onSuccess();
                    return;
                } else {
                    Log.e(TAG, "HTTP request failed with response (attempt " + (attempt + 1) + "): " + response);
                }
            } catch (IOException e) {
                Log.e(TAG, "HTTP request failed (attempt " + (attempt + 1) + ")", e);
            }
        }

        Log.e(TAG, "All " + (MAX_RETRIES + 1) + " attempts exhausted");
        callback.onFailure();
    }

    /**
     * Returns versionName, which may itself be null; any exception, including a missing package,
     * becomes null.
     */
    private String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app version", e);
            return null;
        }
    }

    /**
     * Reads the int versionCode field; -1 is the failure value that sendEvent checks for.
     */
    private int getAppBuild(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get app build", e);
            return -1;
        }
    }

    /**
     * Reads the "pns_endpoint" entry from the application's manifest meta-data. Returns null if
     * the package lookup fails or the application has no meta-data.
     */
    public static String getPnsEndpoint(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA
            );
            // Bundle.getString also returns null when the key is absent or holds a non-string
            // value, so a missing manifest entry looks the same as a failed lookup.
            return appInfo.metaData == null ? null : appInfo.metaData.getString("pns_endpoint");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keys HMAC-SHA256 with the key string's bytes and hex-encodes the digest two digits per byte,
     * so 32 bytes become 64 lowercase characters. Any exception yields null.
     */
    private String encode(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            mac.init(secretKey);
            byte[] hmacResult = mac.doFinal(data);
            StringBuilder hexString = new StringBuilder(hmacResult.length * 2);
            for (byte b : hmacResult) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to encode HMAC-SHA256", e);
            return null;
        }
    }
}
