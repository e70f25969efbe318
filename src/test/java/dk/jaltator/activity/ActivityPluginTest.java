/*
 * Robolectric tests for the device, package, storage, identifier, advertising, app-launch and
 * permission facts that ActivityPlugin gives the game. Most tests also check that a SystemInfo
 * built on the same activity reports the same values. Each test starts a full GameActivity and
 * takes the plugin from GameActivity.activityPlugin, the field the Unity side reads. Tests change
 * global state such as the default locale and time zone, Build fields and secure settings before
 * they read the facts.
 */
package dk.jaltator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import dk.jaltator.SystemInfo;
import dk.jaltator.player.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ActivityPluginTest
{
    private GameActivity activity;
    private ActivityPlugin plugin;
    private ContentResolver resolver;

    @Before
    public void start()
    {
        // setup() drives create, start and resume, so GameActivity.onCreate has already filled the
        // static field read on the next line.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        plugin = GameActivity.activityPlugin;
        resolver = activity.getContentResolver();
    }

    @Test
    public void deviceAndPackageFacts()
    {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Gives the app's package two signatures. The expected "0a0b,ff" is their hex strings
        // joined by a comma, in array order.
        info.signatures = new Signature[]{new Signature("0a0b"), new Signature("ff")};
        // The expected "da_DK" is the language_country form that Locale.toString gives for this
        // locale.
        Locale.setDefault(new Locale("da", "DK"));
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Copenhagen"));
        SystemInfo systemInfo = new SystemInfo(activity);

        assertEquals(Build.DEVICE, plugin.getDevice());
        assertEquals(Build.MODEL, systemInfo.getModel());
        assertEquals(Build.MANUFACTURER, plugin.getManufacturer());
        assertEquals(Build.VERSION.RELEASE, systemInfo.getOperatingSystemVersion());
        assertEquals("da_DK", plugin.getCurrentLocale());
        assertEquals("DK", systemInfo.getLocaleCountryCode());
        assertEquals("Europe/Copenhagen", ActivityPlugin.getStandardizedTimeZoneId());
        // Runs the same package assertions on both objects; isPlugin picks whose getter is
        // compared.
        for (Object facts : new Object[]{plugin, systemInfo})
        {
            boolean isPlugin = facts == plugin;
            assertEquals("dk.jaltator.lilysgarden", isPlugin ? plugin.getPackageName() : systemInfo.getPackageName());
            assertEquals(604872, isPlugin ? plugin.getPackageVersionCode() : systemInfo.getPackageVersionCode());
            assertEquals("3.19.0", isPlugin ? plugin.getPackageVersionName() : systemInfo.getPackageVersionName());
            assertEquals("0a0b,ff", isPlugin ? plugin.getSignature() : systemInfo.getSignature());
            // The emulated device has no modem: no type allocation code.
            assertEquals("", isPlugin ? plugin.getTypeAllocationCode() : systemInfo.getTypeAllocationCode());
        }
    }

    @Test
    public void storageFiguresComeFromTheVolumesAndUnknownIsMinusOne()
    {
        File primary = ContextCompat.getExternalFilesDirs(activity, null)[0];
        // registerStats takes total, free and available block counts, and the shadow's block size
        // is 4096. The primary external files directory is expected to give the internal figures:
        // available 500 × 4096 = 2,048,000 bytes, total 2000 × 4096. The files dir gives
        // getAvailableStorage: 700 × 4096.
        ShadowStatFs.registerStats(primary, 2000, 900, 500);
        ShadowStatFs.registerStats(activity.getFilesDir(), 3000, 1000, 700);

        assertEquals(500L * 4096, ActivityPlugin.getAvailableInternalStorageSize());
        assertEquals(2000L * 4096, ActivityPlugin.getTotalInternalStorageSize());
        assertEquals(700L * 4096, ActivityPlugin.getAvailableStorage());
        assertFalse(ActivityPlugin.isAppInstalledOnExternalStorage(activity));
        // One volume only: the external figures are unknown.
        assertFalse(ActivityPlugin.externalStorageAvailable());
        // -1 is the value the test expects whenever a size cannot be known.
        assertEquals(-1, ActivityPlugin.getAvailableExternalStorageSize());
        assertEquals(-1, ActivityPlugin.getTotalExternalStorageSize());

        // SystemInfo's static getters are called only after a SystemInfo has been constructed on
        // this activity.
        new SystemInfo(activity);
        assertEquals(500L * 4096, SystemInfo.getAvailableInternalStorageSize());
        assertEquals(2000L * 4096, SystemInfo.getTotalInternalStorageSize());
        assertEquals(700L * 4096, SystemInfo.getAvailableStorage());
        assertEquals(-1, SystemInfo.getTotalExternalStorageSize());
    }

    @Test
    public void deviceIdentifierPrefersAndroidIdElseKeepsAGeneratedOne()
    {
        // An ANDROID_ID that looks real is expected back unchanged, from both the identifier and
        // getAndroidId.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", plugin.uniqueGlobalDeviceIdentifier());
        assertEquals("9774d56d682e549c", plugin.getAndroidId());

        // With ANDROID_ID "0000", the test expects a generated identifier of one to sixteen
        // lowercase hex digits. It must be saved under generatedDeviceId in tactileSharedPrefs,
        // and SystemInfo must return the same value.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0000");
        String generated = plugin.uniqueGlobalDeviceIdentifier();
        assertNotEquals("0000", generated);
        assertTrue(generated.matches("[0-9a-f]{1,16}"));
        assertEquals(generated, activity.getSharedPreferences("tactileSharedPrefs", 0).getString("generatedDeviceId", null));
        assertEquals(generated, new SystemInfo(activity).uniqueGlobalDeviceIdentifier());

        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null);
        // With no ANDROID_ID and a stored "deviceIdFailed" marker, a fresh identifier is expected
        // in place of the marker, and the plugin must then return the same one as SystemInfo.
        activity.getSharedPreferences("tactileSharedPrefs", 0).edit().putString("generatedDeviceId", "deviceIdFailed").commit();
        String retried = new SystemInfo(activity).uniqueGlobalDeviceIdentifier();
        assertNotEquals("deviceIdFailed", retried);
        assertEquals(retried, plugin.uniqueGlobalDeviceIdentifier());
    }

    @Test
    public void appSetIdArrivesFromTheAppSetApiAfterResume() throws InterruptedException
    {
        SystemInfo systemInfo = new SystemInfo(activity);
        // The App Set answer arrives asynchronously. The loop polls up to 50 times, 100 ms apart
        // (about five seconds), idling the main looper each time so the success listener can run.
        for (int i = 0; i < 50 && systemInfo.getAppSetId() == null; i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(plugin.getAppSetId());
        assertEquals(plugin.getAppSetId(), systemInfo.getAppSetId());
    }

    @Test
    public void amazonAdvertisingInfoComesFromSecureSettingsWhenPresent()
    {
        // For manufacturer "Amazon" the info is read from secure settings. Until
        // "limit_ad_tracking" and "advertising_id" exist, the info is expected to be unavailable.
        ShadowBuild.setManufacturer("Amazon");
        plugin.updateAdvertisingInfo();
        assertFalse(plugin.getIsAdvertisingInfoAvailable());

        // limit_ad_tracking set to 1 means tracking is limited. getIsAdTrackingEnabled is
        // therefore expected false, with the id type AMAID.
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
        Settings.Secure.putString(resolver, "advertising_id", "amazon-ad-id");
        plugin.updateAdvertisingInfo();
        SystemInfo systemInfo = new SystemInfo(activity);

        assertTrue(plugin.getIsAdvertisingInfoAvailable());
        assertEquals("amazon-ad-id", plugin.getAdvertisingId());
        assertEquals("AMAID", plugin.getAdvertisingIdType());
        assertFalse(plugin.getIsAdTrackingEnabled());
        assertEquals("AMAID", systemInfo.getAdvertisingIdType());
        assertFalse(systemInfo.getIsAdTrackingEnabled());
    }

    @Test
    public void huaweiAdvertisingInfoComesFromTheOaidService()
    {
        // For "HUAWEI" the test expects type OAID, tracking enabled, and a non-null id that
        // SystemInfo reports identically.
        ShadowBuild.setManufacturer("HUAWEI");
        plugin.updateAdvertisingInfo();
        SystemInfo systemInfo = new SystemInfo(activity);

        assertTrue(plugin.getIsAdvertisingInfoAvailable());
        assertEquals("OAID", plugin.getAdvertisingIdType());
        assertTrue(plugin.getIsAdTrackingEnabled());
        assertNotNull(plugin.getAdvertisingId());
        assertEquals(plugin.getAdvertisingId(), systemInfo.getAdvertisingId());
        assertEquals("OAID", systemInfo.getAdvertisingIdType());
    }

    @Test
    public void googleAdvertisingInfoStaysUnavailableWithoutPlayServices() throws InterruptedException
    {
        // Without Play Services the lookup fails asynchronously. The loop polls the plugin's log
        // up to 100 times, 100 ms apart, for an "Exception=" line. The test then expects the Play
        // Services exception to be named and no advertising info to be available.
        plugin.updateAdvertisingInfo();
        for (int i = 0; i < 100 && !ShadowLog.getLogsForTag("dk.jaltator.activity.ActivityPlugin").toString().contains("Exception="); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(ShadowLog.getLogsForTag("dk.jaltator.activity.ActivityPlugin").toString().contains("GooglePlayServicesNotAvailableException"));
        assertFalse(plugin.getIsAdvertisingInfoAvailable());
        assertNull(plugin.getAdvertisingIdType());
    }

    @Test
    public void otherAppsAreFoundAndLaunched()
    {
        ComponentName main = new ComponentName("com.other.game", "com.other.game.Main");
        // Registers a fake app with a launcher activity and a VIEW filter for the othergame
        // scheme, so the package lookup and both launch forms can resolve.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("othergame");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, links);

        assertTrue(plugin.isPackageInstalled("com.other.game"));
        assertTrue(new SystemInfo(activity).isPackageInstalled("com.other.game"));
        assertFalse(plugin.isPackageInstalled("com.missing.game"));

        // Launching by package alone is expected to start an intent aimed at that package.
        plugin.launchOtherApp("com.other.game");
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.other.game", started.getPackage());

        plugin.launchOtherApp("com.other.game", "othergame://level/3");
        assertEquals("othergame://level/3", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // A missing package, or a URI no activity handles, is expected to start nothing and not
        // throw, so the queue of started activities ends empty.
        plugin.launchOtherApp("com.missing.game", "othergame://level/3");
        plugin.launchOtherApp("com.other.game", "nobody://handles/this");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void permissionsAreCheckedRequestedAndExplained()
    {
        // CAMERA starts out denied here, and grantPermissions grants it to the application.
        assertFalse(plugin.checkSelfPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(plugin.checkSelfPermission(Manifest.permission.CAMERA));

        // The request code 7 is expected to reach the activity's permission request unchanged.
        plugin.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The rationale answer is expected to follow the package manager shadow's setting for that
        // permission.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertTrue(plugin.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS));
    }
}
