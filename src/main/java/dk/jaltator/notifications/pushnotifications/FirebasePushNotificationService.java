package dk.jaltator.notifications.pushnotifications;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.jaltator.notifications.client.OnMessageReceivedListener;
import dk.jaltator.notifications.logging.Logger;

/**
 * Push notifications over Firebase Cloud Messaging. The factory creates it with the listener; the
 * system creates it as the messaging service declared in the manifest, which hands each received
 * message to that listener.
 */
public class FirebasePushNotificationService extends FirebaseMessagingService implements IPushNotificationService {
    private static OnMessageReceivedListener listener;

    public FirebasePushNotificationService() {
    }

    public FirebasePushNotificationService(OnMessageReceivedListener listener) {
        FirebasePushNotificationService.listener = listener;
    }

    @Override
    public void requestToken(RequestTokenCallback callback) {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(callback::onTokenReceived)
                .addOnFailureListener(e -> Logger.error("Failed to get the device token", e));
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Logger.debug("Message received");
        if (listener != null) {
            listener.onMessageReceived(message.getData());
        }
    }
}
