/*
 * Exercises NotificationsClient inside a GameActivity under Robolectric: the notification
 * permission prompt and its remembered answer, channel management, the settings screen, and
 * delivery of push messages to a listener. start builds the activity and creates a client whose
 * listener stores each received message map. It also puts that client in
 * GameActivity.notificationsClient, so code that reads that static field finds it. Answers to the
 * prompt are simulated by granting the permission on the shadow application and calling
 * onRequestPermissionsResult, then draining the main looper so posted callbacks run.
 */
package dk.jaltator.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessagingService;

import dk.jaltator.notifications.client.NotificationsClient;
import dk.jaltator.notifications.pushnotifications.FirebasePushNotificationService;
import dk.jaltator.player.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsClientTest
{
    private GameActivity activity;
    private NotificationsClient client;
    private final List<Map<String, String>> messages = new ArrayList<>();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The listener is messages::add, so each push message map is kept in arrival order for the
        // push test.
        client = new NotificationsClient(activity, messages::add);
        GameActivity.notificationsClient = client;
    }

    private void requestAuthorization()
    {
        // Records each answer as granted:tokenLength, or granted:null when no token is passed, for
        // example "true:128". Using the length keeps the assertions independent of the token's
        // value.
        client.requestAuthorization((granted, token) -> answers.add(granted + ":" + (token == null ? null : token.length())));
        // The callback may be posted to the main looper, so the looper is drained before answers
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The person's answer to the prompt, as the system hands it to the activity. */
    private void answerPrompt(boolean allow)
    {
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // The prompt must carry the client's request code, so that the result routed back through
        // the activity reaches the client's handler.
        assertEquals(NotificationsClient.POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE, prompt.requestCode);
        if (allow)
        {
            // Granting first makes later permission checks agree with the answer, as they would
            // once the person allows.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptAnsweredYesGivesTheDeviceTokenAndLaterCallsDoNotPromptAgain()
    {
        assertEquals(0, client.getNotificationSettings().getAuthorizationStatus());
        assertFalse(client.areNotificationsEnabled());
        requestAuthorization();
        // No answer yet: the callback waits for the prompt's result.
        assertTrue(answers.isEmpty());
        answerPrompt(true);
        assertEquals("[true:128]", answers.toString());
        assertTrue(client.areNotificationsEnabled());
        assertEquals(1, client.getNotificationSettings().getAuthorizationStatus());

        // With the permission already granted, a second request must not prompt again: the last
        // recorded prompt stays the same object, and the answer arrives without a new result.
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        requestAuthorization();
        assertEquals(prompt, shadowOf(activity).getLastRequestedPermission());
        assertEquals("[true:128, true:128]", answers.toString());
    }

    @Test
    public void promptAnsweredNoIsDeniedAndRememberedAcrossClients()
    {
        requestAuthorization();
        answerPrompt(false);
        assertEquals("[false:null]", answers.toString());
        // After a refusal the status reads 2, unlike the 0 seen before any prompt and the 1 after
        // allowing.
        assertEquals(2, client.getNotificationSettings().getAuthorizationStatus());

        // A new client on the same activity still answers false without a new prompt result, so
        // the refusal outlives the client instance.
        client = new NotificationsClient(activity, messages::add);
        requestAuthorization();
        assertEquals("[false:null, false:null]", answers.toString());

        // Allowed later in the settings: reported without a prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        requestAuthorization();
        assertEquals(prompt, shadowOf(activity).getLastRequestedPermission());
        // Index 2 is the third answer, after the two refusals.
        assertEquals("true:128", answers.get(2));

        // Switched off for the whole app: not enabled, and denied.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // areNotificationsEnabled follows the app-wide switch even though the permission is still
        // granted.
        assertFalse(client.areNotificationsEnabled());
    }

    @Test
    public void channelsAreCreatedReportedAndDeletedAndNotificationsCancelled()
    {
        client.createNotificationChannel("news", "News", "Garden news", NotificationManager.IMPORTANCE_DEFAULT);
        client.createNotificationChannel("quiet", "Quiet", "Nothing", NotificationManager.IMPORTANCE_NONE);
        // A channel created with IMPORTANCE_NONE reports false and the default-importance one
        // reports true. The TreeMap sorts the keys so the string compares regardless of the map's
        // own order.
        assertEquals("{news=true, quiet=false}", new java.util.TreeMap<>(client.getNotificationSettings().getChannelsStatus()).toString());
        client.deleteNotificationChannel("news");
        // Deleting an id that was never created is expected not to throw.
        client.deleteNotificationChannel("missing");
        // The static getChannelsStatus yields the same map from just a context.
        assertEquals(Collections.singletonMap("quiet", false), NotificationsClient.getChannelsStatus(activity));

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Posts a notification straight through the manager so that cancelAllNotifications has
        // something to remove.
        manager.notify(1, new Notification.Builder(activity, "quiet").setSmallIcon(android.R.drawable.star_on).build());
        client.cancelAllNotifications();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void settingsOpenForThisApp()
    {
        client.openNotificationSettings();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        // EXTRA_APP_PACKAGE names this app's own package, so the screen opens for this app.
        assertEquals("dk.jaltator.lilysgarden", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void receivedPushMessageReachesTheListener()
    {
        // The extras of the MESSAGING_EVENT intent become the message. Only title is set, so body
        // must be absent from the map rather than an empty string.
        Intent push = new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("title", "Lily misses you");
        Robolectric.buildService(FirebasePushNotificationService.class, push).create().startCommand(0, 1);
        assertEquals(1, messages.size());
        assertEquals("Lily misses you", messages.get(0).get("title"));
        assertNull(messages.get(0).get("body"));
    }
}
