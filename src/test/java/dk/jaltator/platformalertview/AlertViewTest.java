/*
 * Checks that AlertView dialogs report the person's choice to Unity as "accepted" or "cancelled",
 * for the named game object and method. Each test builds a GameActivity first. shown drains the
 * main looper so the posted dialog appears, then returns the latest one. Results are read through
 * UnityMessages after a final idle, because replies may be posted to the main looper.
 */
package dk.jaltator.platformalertview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import dk.jaltator.player.GameActivity;
import dk.jaltator.player.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlertViewTest
{
    @Before
    public void start()
    {
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    private AlertDialog shown()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void oneButtonAlertAnswersAcceptedOrCancelled()
    {
        // The one-button form takes title, message and button text, then the game object and
        // method that receive the answer.
        AlertView.showAlert("Title", "Message", "OK", "Popup", "onAlert");
        AlertDialog dialog = shown();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertView.showAlert("Title", "Message", "OK", "Popup", "onAlert");
        // Cancelling, as back or an outside touch would, reports cancelled.
        shown().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Popup|onAlert|accepted, Popup|onAlert|cancelled]", UnityMessages.all().toString());
    }

    @Test
    public void twoButtonAlertAnswersCancelledFromTheNegativeButtonAndDismissal()
    {
        AlertView.showAlert("Title", "Message", "Yes", "No", "Popup", "onAlert");
        // In the two-button form the second label is the negative button, and pressing it reports
        // cancelled just as dismissal does.
        shown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertView.showAlert("Title", "Message", "Yes", "No", "Popup", "onAlert");
        shown().cancel();
        AlertView.showAlert("Title", "Message", "Yes", "No", "Popup", "onAlert");
        shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The messages keep the order of the three dialogs.
        assertEquals("[Popup|onAlert|cancelled, Popup|onAlert|cancelled, Popup|onAlert|accepted]",
                UnityMessages.all().toString());
    }
}
