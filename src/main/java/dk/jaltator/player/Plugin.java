/*
 * Base class for player plugins. It forwards messages to game objects through UnityPlayer, exposes
 * the player's current activity, and offers empty lifecycle hooks for subclasses to override, as
 * OAuth does with onActivityResult. runSafelyOnUiThread posts work to the activity's UI thread and
 * turns any exception into a log line and, when a target is named, a message back to the game.
 */
package dk.jaltator.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

public class Plugin
{
    private final static String TAG = "dk.jaltator.player.Plugin";

    public void UnitySendMessage(String gameObject, String function)
    {
        // Sends an empty string as the message argument.
        UnitySendMessage(gameObject, function, "");
    }

    public void UnitySendMessage(String gameObject, String function, String message)
    {
        UnityPlayer.UnitySendMessage(gameObject, function, message);
    }

    /**
     * If there's a current UI of any sort active in the Unity Player, you get that as a Context/Activity instance.
     */
    public Activity getActivity()
    {
        // Read fresh on each call, so it follows whichever activity the player reports at that
        // moment.
        return UnityPlayer.currentActivity;
    }

    /**
     * The hooks below do nothing here; a subclass overrides only those it needs.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    protected void onBackPressed() {

    }

    protected void onConfigurationChanged(Configuration configuration) {

    }

    protected void onCreate(Bundle savedInstanceState) {

    }

    protected void onDestroy() {

    }

    protected void onKeyDown(int keyCode, KeyEvent event) {

    }

    protected void onKeyUp(int keyCode, KeyEvent event) {

    }

    protected void onNewIntent(Intent intent) {

    }

    protected void onPause() {

    }

    protected void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    protected void onRestart() {

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    protected void onResume() {

    }

    protected void onSaveInstanceState(Bundle outState) {

    }

    protected void onStart() {

    }

    protected void onStop() {

    }

    protected void onTrimMemory(int level) {

    }

    protected void onWindowFocusChanged(boolean hasFocus) {

    }

    protected void runSafelyOnUiThread(final Runnable runnable)
    {
        // With no target names, an exception is only logged.
        runSafelyOnUiThread(runnable, null, null);
    }

    protected void runSafelyOnUiThread(final Runnable runnable, final String gameObjectName, final String methodName)
    {
        // getActivity() is read when the task is posted; the Runnable then runs later on the UI
        // thread, not on the calling thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    runnable.run();
                }
                catch (Exception e)
                {
                    // Both names are needed to address a message; the exception message, which may
                    // be null, is sent as its text.
                    if (gameObjectName != null && methodName != null)
                    {
                        UnitySendMessage(gameObjectName, methodName, e.getMessage());
                    }
                    Log.e(TAG, "Exception running command on UI thread: " + e.getMessage());
                }
            }
        });
    }
}
