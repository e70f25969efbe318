/*
 * Checks Plugin.runSafelyOnUiThread. Each task runs on the main looper, and its exception is sent
 * to Unity as gameObject|method|message only when both a game object and a method name are given.
 */
package dk.jaltator.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest
{
    @Test
    public void failureOnTheUiThreadReachesUnityOnlyWhenNamed()
    {
        Robolectric.buildActivity(GameActivity.class).setup();
        Plugin plugin = new Plugin();
        StringBuilder ran = new StringBuilder();

        // The four tasks only run when the main looper is idled, and exceptions without a full
        // target must not escape idle().
        plugin.runSafelyOnUiThread(() -> ran.append("work"), "Game", "onError");
        plugin.runSafelyOnUiThread(() -> { throw new IllegalStateException("no level"); }, "Game", "onError");
        plugin.runSafelyOnUiThread(() -> { throw new IllegalStateException("unnamed"); });
        plugin.runSafelyOnUiThread(() -> { throw new IllegalStateException("half"); }, "Game", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("work", ran.toString());
        // The message sent is the exception's message text, and the unnamed and half-named
        // failures leave no trace.
        assertEquals("[Game|onError|no level]", UnityMessages.all().toString());
    }
}
