/*
 * Connects the Android activity lifecycle to the game's plugins. Most overrides call the
 * superclass first, then pass the same arguments to each plugin in the order the plugins were
 * created. Key events are the exception: the plugins see them first, and the superclass alone
 * decides the return value. forEachPlugin takes a Consumer, so anything a plugin hook returns is
 * dropped, and no plugin can consume a key or veto a hook.
 */
package dk.jaltator.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import dk.jaltator.activity.ActivityPlugin;
import dk.jaltator.hockeysdk.HockeySDKPlugin;
import dk.jaltator.notifications.client.NotificationsClient;
import dk.jaltator.oauth.OAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The game's activity. It creates the plugins once Unity's activity has set
 * UnityPlayer.currentActivity, and forwards every lifecycle hook to each of them. The Unity side
 * reaches each plugin through the static fields, and sets the NotificationsClient it uses, which
 * permission results are forwarded to as well.
 */
public class GameActivity extends UnityPlayerActivity
{
    /**
     * Static so the Unity side can reach the plugin. onCreate reassigns it, so a recreated
     * activity replaces the previous instance.
     */
    public static ActivityPlugin activityPlugin;
    public static OAuth oAuth;
    public static HockeySDKPlugin hockeySDKPlugin;
    /**
     * Nothing in this class assigns it. It stays null until the Unity side sets it, which is why
     * the permission result checks it first.
     */
    public static NotificationsClient notificationsClient;

    /**
     * Filled in onCreate. Its order (activity, OAuth, HockeySDK) is the order in which every hook
     * reaches the plugins.
     */
    private final List<Plugin> plugins = new ArrayList<>();

    /**
     * Runs the hook on each plugin in list order. An exception from one plugin keeps the plugins
     * after it from being called.
     */
    private void forEachPlugin(Consumer<Plugin> hook)
    {
        for (Plugin plugin : plugins)
        {
            hook.accept(plugin);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The plugins are built only after super.onCreate, which is where Unity's activity sets
        // UnityPlayer.currentActivity.
        super.onCreate(savedInstanceState);
        plugins.add(activityPlugin = new ActivityPlugin());
        plugins.add(oAuth = new OAuth());
        plugins.add(hockeySDKPlugin = new HockeySDKPlugin());
        // onCreate is forwarded only after all three plugins are in the list and their static
        // fields are set.
        forEachPlugin(plugin -> plugin.onCreate(savedInstanceState));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        forEachPlugin(plugin -> plugin.onActivityResult(requestCode, resultCode, data));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        forEachPlugin(Plugin::onBackPressed);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        forEachPlugin(plugin -> plugin.onConfigurationChanged(configuration));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        forEachPlugin(Plugin::onDestroy);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The plugins see the key before the superclass, but their handling has no effect on the
        // value returned.
        forEachPlugin(plugin -> plugin.onKeyDown(keyCode, event));
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        forEachPlugin(plugin -> plugin.onKeyUp(keyCode, event));
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        forEachPlugin(plugin -> plugin.onNewIntent(intent));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        forEachPlugin(Plugin::onPause);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        forEachPlugin(plugin -> plugin.onRequestPermissionsResult(requestCode, permissions, grantResults));
        // The notifications client is not in the plugin list. It gets the result separately, after
        // every plugin, and only once it has been set.
        if (notificationsClient != null)
        {
            notificationsClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        forEachPlugin(Plugin::onRestart);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        forEachPlugin(plugin -> plugin.onRestoreInstanceState(savedInstanceState));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        forEachPlugin(Plugin::onResume);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        forEachPlugin(plugin -> plugin.onSaveInstanceState(outState));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        forEachPlugin(Plugin::onStart);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        forEachPlugin(Plugin::onStop);
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        forEachPlugin(plugin -> plugin.onTrimMemory(level));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        forEachPlugin(plugin -> plugin.onWindowFocusChanged(hasFocus));
    }
}
