/*
 * Checks which lifecycle and system events GameActivity forwards to Unity, and with what text,
 * read back through UnityMessages. A launch with a VIEW intent must send exactly one onOpenUrl
 * carrying the full URL. A resume after pause adds onResume with an empty message. New intents,
 * focus changes and permission results each add one message, in call order.
 */
package dk.jaltator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    @Test
    public void launchWithUrlReachesUnityAndOnlyLaterResumesAreReported()
    {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("lilysgarden://open?level=7"));
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, view).setup();

        // Exactly this one message after setup, so the first resume during setup sends nothing.
        assertEquals("[ActivityManager|onOpenUrl|lilysgarden://open?level=7]", UnityMessages.all().toString());

        controller.pause().resume();
        assertTrue(UnityMessages.all().contains("ActivityManager|onResume|"));
    }

    @Test
    public void newIntentFocusAndPermissionResultsReachUnity()
    {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        assertFalse(UnityMessages.all().toString().contains("onOpenUrl"));

        // Extras are reported as {key:value}, and focus false becomes 0. The permission result is
        // true only when every entry is granted, so a mixed answer gives false and an empty array
        // gives true.
        controller.newIntent(new Intent().putExtra("push", "p1"));
        controller.get().onWindowFocusChanged(false);
        controller.get().onRequestPermissionsResult(1, new String[]{"a", "b"},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        controller.get().onRequestPermissionsResult(2, new String[0], new int[0]);

        assertEquals("[ActivityManager|onNewIntent|{push:p1}, ActivityManager|onWindowFocusChanged|0, "
                + "ActivityManager|onRequestPermissionsResult|false, ActivityManager|onRequestPermissionsResult|true]",
                UnityMessages.all().toString());
    }
}
