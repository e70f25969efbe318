/*
 * Wraps notification channels, the runtime notification permission and push token retrieval behind
 * one client bound to a single Context. A firstTimeRequest flag decides whether
 * requestAuthorization may show the system permission dialog. The flag is loaded from the
 * "NotificationPrefs" preferences at construction and is only ever true on Android 13 (TIRAMISU)
 * and later. When the dialog is shown, the host Activity must forward its result to
 * onRequestPermissionsResult, which saves the flag as false and continues. Every answer comes from
 * requestDeviceToken, which reports a denial or the push service's token to the stored
 * RequestAuthorizationCallback.
 */
package dk.jaltator.notifications.client;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import dk.jaltator.notifications.PushNotificationServiceFactory;
import dk.jaltator.notifications.pushnotifications.IPushNotificationService;
import dk.jaltator.notifications.pushnotifications.RequestTokenCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsClient {
    /**
     * Passed to the permission dialog; onRequestPermissionsResult ignores any other request code.
     */
    public static final int
            POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 1001;

    private final Context context;
    private final IPushNotificationService pushNotificationService;
    /**
     * Stays true until a permission result has been received once, and is persisted so it survives
     * restarts.
     */
    private boolean firstTimeRequest;

    private static final String TAG = "NotificationsService";
    /**
     * Overwritten by each requestAuthorization call, so only the latest callback is answered.
     */
    private RequestAuthorizationCallback callback;

    public NotificationsClient(Context context, OnMessageReceivedListener listener) {
        this.context = context;
        // The factory gives the listener to the push service; this class itself only uses the
        // service to request tokens.
        this.pushNotificationService = PushNotificationServiceFactory.createPushNotificationService(context, listener);
        this.firstTimeRequest = loadFirstTimeRequest(context);
    }

    /**
     * Below Android 13 there is no runtime notification permission to ask for, so the flag is
     * false and requestAuthorization goes straight to the token step.
     */
    private boolean loadFirstTimeRequest(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences prefs = context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
            return prefs.getBoolean("firstTimeRequest", true);
        }
        return false;
    }

    /**
     * No-op below Android 8 (O), where channels do not exist.
     */
    public void createNotificationChannel(String channelId, String channelName, String channelDescription, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void deleteNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Checks existence first, so an unknown id does nothing.
            if (notificationManager.getNotificationChannel(channelId) != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }

    public void cancelAllNotifications() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }

    public void requestAuthorization(RequestAuthorizationCallback callback) {
        this.callback = callback;

        // After the first permission result the dialog is not shown again from here. The current
        // enabled state is passed on, so a user who later turned notifications off gets (false,
        // null).
        if (!firstTimeRequest) {
            requestDeviceToken(areNotificationsEnabled());
        } else {
            requestAuthorization();
        }

    }

    /**
     * Only reached while firstTimeRequest is true, which happens only on Android 13+. If
     * notifications are already allowed, the token is requested at once and the flag stays true.
     * Otherwise nothing is answered until onRequestPermissionsResult runs.
     */
    private void requestAuthorization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (areNotificationsEnabled()) {
                requestDeviceToken(true);
            } else {
                // The context must be an Activity here, or the cast throws ClassCastException.
                ActivityCompat.requestPermissions(
                        (Activity) context,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE);
            }
        }
    }

    public NotificationSettings getNotificationSettings() {
        boolean isEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        // 1 means enabled, 2 disabled and 0 not yet determined. Below Android 13 only the
        // app-level switch decides the status.
        int authorizationStatus = isEnabled ? 1 : 2;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13+ the permission check replaces the value above, so a granted
            // permission yields 1 even if the app-level switch is off.
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS);

            switch (permissionCheck) {
                case PackageManager.PERMISSION_GRANTED:
                    authorizationStatus = 1;
                    break;
                case PackageManager.PERMISSION_DENIED:
                    authorizationStatus = 2;
                    break;
                default:
                    authorizationStatus = 0;
                    break;
            }

            // Denied before the permission was ever asked counts as not yet determined
            if (authorizationStatus == 2 && firstTimeRequest) {
                // For example, a fresh install on Android 13 that has never shown the dialog
                // reports 0 rather than 2.
                authorizationStatus = 0;
            }
        }

        Map<String, Boolean> channelsStatus = getChannelsStatus(context);

        return new NotificationSettings(authorizationStatus, channelsStatus);
    }

    /**
     * Static, so it works without a client, and it returns an empty map below Android 8. A channel
     * counts as enabled unless its importance is IMPORTANCE_NONE, the level of a blocked channel.
     */
    public static Map<String, Boolean> getChannelsStatus(Context context) {
        Map<String, Boolean> channelsStatus = new HashMap<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();

            for (NotificationChannel channel : channels) {
                boolean isChannelEnabled = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                channelsStatus.put(channel.getId(), isChannelEnabled);
            }
        }

        return channelsStatus;
    }

    /**
     * Both must hold: the app-level switch and, on Android 13+, the POST_NOTIFICATIONS grant.
     * Below 13 the permission part is taken as true.
     */
    public boolean areNotificationsEnabled() {
        boolean isSystemNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        boolean isPermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        return isSystemNotificationsEnabled && isPermissionGranted;
    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE:
                SharedPreferences prefs = context.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE);
                // The flag is cleared before the token step and saved with apply, which updates
                // the in-memory preferences at once and writes to disk asynchronously.
                firstTimeRequest = false;
                prefs.edit().putBoolean("firstTimeRequest", firstTimeRequest).apply();

                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                requestDeviceToken(isGranted);
                break;
        }
    }

    public void openNotificationSettings() {
        Intent intent = new Intent();

        // Both branches use the same action. Before Android 8 the package and uid go in the
        // "app_package" and "app_uid" extras instead of EXTRA_APP_PACKAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }

        context.startActivity(intent);
    }



    private void requestDeviceToken(boolean granted) {
        Log.d(TAG, "requestDeviceToken");
        // Without a stored callback there is nobody to answer, so the request is dropped with only
        // a log line.
        if (callback == null) {
            Log.d(TAG, "Requesting device token, but callback is null");
            return;
        }

        if (!granted) {
            Log.d(TAG, "Requesting device token, but permission is not granted");
            callback.authorizationCallback(false, null);
            return;
        }

        // The token arrives asynchronously. The anonymous class reads the callback field when it
        // fires, so a requestAuthorization call made in between sends the answer to the newer
        // callback.
        pushNotificationService.requestToken(new RequestTokenCallback() {
            @Override
            public void onTokenReceived(String deviceToken) {
                Log.d(TAG, "Received device token: " + deviceToken);
                callback.authorizationCallback(true, deviceToken);
            }
        });
    }
}
