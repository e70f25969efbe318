/*
 * Shows a native Android alert dialog from Unity and reports the user's choice back to a named
 * GameObject method as the string "accepted" or "cancelled". Both public entry points post their
 * work to the main looper, since dialogs must be built and shown on the UI thread. Both then share
 * getBuilder, which sets the title and message, and showAlertDialog. One overload offers only a
 * confirm button; the other adds a cancel button.
 */
package dk.jaltator.platformalertview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AlertView
{
    /**
     * One-button variant: tapping the button sends "accepted", while dismissing by back press or
     * an outside tap fires the cancel listener, which sends "cancelled".
     */
    public static void showAlert(final String title, final String message, final String confirmText, final String unityGameObject, final String unityCallbackMethod)
    {
        // The caller may be on any thread; post returns at once and the dialog appears later, so
        // the result reaches Unity only through UnitySendMessage.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = getBuilder(title, message);
                builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UnityPlayer.UnitySendMessage(unityGameObject, unityCallbackMethod, "accepted");
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog) {
                        UnityPlayer.UnitySendMessage(unityGameObject, unityCallbackMethod, "cancelled");
                    }
                });

                showAlertDialog(builder);
            }
        });
    }

    public static void showAlert(final String title, final String message, final String confirmText, final String cancelText, final String unityGameObject, final String unityCallbackMethod)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = getBuilder(title, message);
                builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UnityPlayer.UnitySendMessage(unityGameObject, unityCallbackMethod, "accepted");
                    }
                });
                // The negative button and a system cancel both report "cancelled", so the Unity
                // side cannot tell them apart; only the system cancel path also writes a log line.
                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        UnityPlayer.UnitySendMessage(unityGameObject, unityCallbackMethod, "cancelled");
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog) {
                        Log.d("AlertView", "Dialog cancelled");
                        UnityPlayer.UnitySendMessage(unityGameObject, unityCallbackMethod, "cancelled");
                    }
                });

                showAlertDialog(builder);
            }
        });
    }

    private static AlertDialog.Builder getBuilder(String title, String message)
    {
        // The dialog's context is UnityPlayer.currentActivity, so a current activity must exist
        // when the posted runnable runs.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);

        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);

        return alertBuilder;
    }

    private static void showAlertDialog(AlertDialog.Builder builder)
    {
        // No reference to the built dialog is kept, so callers cannot dismiss or update it
        // afterwards.
        builder.create().show();
    }
}
