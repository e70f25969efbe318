package dk.jaltator.player;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not part of the test suite: starts the game's activity with a VIEW intent for the URL in the
 * "url" property, takes it through pause and resume, and prints each message sent to Unity.
 * mvn -q test -Dtest=StartRun -Durl=lilysgarden://open
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun
{
    @Test
    public void run()
    {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url", "lilysgarden://open")));
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, view).setup();
        controller.pause().resume();
        for (String message : UnityMessages.all())
        {
            System.out.println("UnitySendMessage " + message);
        }
    }
}
