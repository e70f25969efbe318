package dk.jaltator.notifications.client;

/**
 * The answer to NotificationsClient.requestAuthorization: whether notifications are allowed, and
 * the device token when they are (null otherwise).
 */
public interface RequestAuthorizationCallback {
    void authorizationCallback(boolean granted, String deviceToken);
}
