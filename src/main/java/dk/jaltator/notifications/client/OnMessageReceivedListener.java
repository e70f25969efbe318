package dk.jaltator.notifications.client;

import java.util.Map;

/**
 * Handed in with the NotificationsClient; the push service calls it with the data of each
 * received message.
 */
public interface OnMessageReceivedListener {
    void onMessageReceived(Map<String, String> data);
}
