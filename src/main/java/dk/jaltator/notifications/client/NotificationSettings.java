package dk.jaltator.notifications.client;

import java.util.Map;

/**
 * The notification settings as NotificationsClient reads them: the authorization status (1
 * authorized, 2 denied, 0 not yet determined) and whether each channel, by id, is enabled.
 */
public class NotificationSettings {
    private final int authorizationStatus;
    private final Map<String, Boolean> channelsStatus;

    public NotificationSettings(int authorizationStatus, Map<String, Boolean> channelsStatus) {
        this.authorizationStatus = authorizationStatus;
        this.channelsStatus = channelsStatus;
    }

    public int getAuthorizationStatus() {
        return authorizationStatus;
    }

    public Map<String, Boolean> getChannelsStatus() {
        return channelsStatus;
    }
}
