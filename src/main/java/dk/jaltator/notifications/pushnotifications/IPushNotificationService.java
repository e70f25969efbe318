package dk.jaltator.notifications.pushnotifications;

/**
 * A push service: it gets the device token that the game's server sends notifications to.
 */
public interface IPushNotificationService {
    void requestToken(RequestTokenCallback callback);
}
