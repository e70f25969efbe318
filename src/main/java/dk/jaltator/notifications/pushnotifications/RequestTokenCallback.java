/*
 * Called with the push service's device token once fetching it succeeds.
 */
package dk.jaltator.notifications.pushnotifications;

public interface RequestTokenCallback {
    void onTokenReceived(String deviceToken);
}
