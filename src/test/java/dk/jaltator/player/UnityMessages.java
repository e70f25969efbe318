/*
 * Rebuilds the messages sent to Unity from Robolectric's captured log entries under
 * UnityPlayer.TAG, in logged order, so tests can compare them as one string.
 */
package dk.jaltator.player;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The messages sent to Unity so far, as "gameObject|method|message". */
public final class UnityMessages
{
    public static List<String> all()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
        {
            messages.add(item.msg);
        }
        return messages;
    }
}
