package dk.jaltator.hockeysdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dk.jaltator.player.GameActivity;

import net.hockeyapp.android.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not part of the test suite: the process of its own in which HockeySDKPluginTest forces the
 * native crash. It prints where the dump goes, then crashes.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashRun
{
    static final String FILES_PATH = "FILES_PATH=";

    @Test
    public void crash()
    {
        Robolectric.buildActivity(GameActivity.class).setup();
        System.out.println(FILES_PATH + Constants.FILES_PATH);
        System.out.flush();
        GameActivity.hockeySDKPlugin.forceCrashNative();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
