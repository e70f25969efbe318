/*
 * Picks the push service used for notifications. Each call builds a new Firebase service around
 * the listener.
 */
package dk.jaltator.notifications;

import android.content.Context;

import dk.jaltator.notifications.client.OnMessageReceivedListener;
import dk.jaltator.notifications.pushnotifications.FirebasePushNotificationService;
import dk.jaltator.notifications.pushnotifications.IPushNotificationService;

public class PushNotificationServiceFactory {
    public static IPushNotificationService createPushNotificationService(Context context, OnMessageReceivedListener listener) {
        // The constructor stores the listener in a static field, so each call replaces the
        // listener used for every later message.
        return new FirebasePushNotificationService(listener);
    }
}
