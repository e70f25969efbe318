/*
 * Collects device, package, locale, storage and advertising-identifier details for the app.
 * Everything is read through one Activity that the constructor stores in a static field, so the
 * static storage helpers work only after a SystemInfo has been created. Construction calls
 * update(), which starts the advertising lookup and refreshes the app set ID. The lookup picks one
 * of three sources by manufacturer and fills shared instance fields that the getters later return.
 * The Play services branch fills those fields on a background thread, so the getters can return
 * null or false until it finishes. Device IDs fall back from ANDROID_ID to a random ID kept in
 * shared preferences.
 */
package dk.jaltator;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import dk.jaltator.activity.AppSetId;
import dk.jaltator.activity.PackageSignature;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SystemInfo
{
    private static final String TAG = "dk.jaltator.SystemInfo";

    /**
     * Preference file and key under which the generated fallback ID is kept.
     * DEVICE_ID_FAILED_LABEL is stored instead when generation gives an invalid value, and
     * getStoredId treats it as absent so a later call tries again.
     */
    private static final String TACTILE_SHARED_PREFS = "tactileSharedPrefs";
    private static final String GENERATED_DEVICE_ID = "generatedDeviceId";
    private static final String DEVICE_ID_FAILED_LABEL = "deviceIdFailed";
    /**
     * Fully qualified class name looked up by reflection. Its presence gates the OAID branch, so
     * the code runs whether or not that library is on the classpath.
     */
    private static final String HUAWEI_ADVERTISING_ID_CLIENT = "com.huawei.hms.ads.identifier.AdvertisingIdClient";

    /**
     * Static and overwritten by every constructor call, so all instances and the static methods
     * use the most recently passed Activity. It is null before the first construction.
     */
    private static Activity activity;

    /**
     * Advertising state filled by whichever source updateAdvertisingInfo picks. It stays at false
     * or null when no source answers.
     */
    private volatile boolean isAdTrackingEnabled;
    private volatile String advertisingId;
    private volatile String advertisingIdType;
    /**
     * Once true, update() skips any further advertising lookups.
     */
    private volatile boolean isAdvertisingInfoAvailable = false;
    private AppSetId appSetId;

    public SystemInfo(Activity activity)
    {
        this.appSetId = new AppSetId(activity);
        SystemInfo.activity = activity;
        // update() runs last because it needs both appSetId and the static activity to be set.
        this.update();
    }

    public static boolean externalStorageAvailable()
    {
        File[] externalDirs = ContextCompat.getExternalFilesDirs(activity, null);

        // At least two entries are needed: index 0 is the primary external files directory and
        // index 1 a secondary volume. For example, length 2 with both entries non-null returns
        // true, while length 1 returns false before logging.
        if (externalDirs.length <= 1)
            return false;

        boolean arrayNulls = externalDirs[0] == null || externalDirs[1] == null;

        Log.d(TAG, "externalMemoryAvailable: externalCount - " + externalDirs.length + ", anyNulls - " + arrayNulls);
        return externalDirs.length > 1 && !arrayNulls;
    }

    private String generateUniqueUserId()
    {
        // Long.toHexString drops leading zeros, so the ID has 1 to 16 hex digits. A draw of 0
        // gives "0", which isIdValid rejects, and the failure label is returned instead.
        final SecureRandom secureRandom = new SecureRandom();
        String uniqueId = Long.toHexString(secureRandom.nextLong());
        if (!isIdValid(uniqueId))
            uniqueId = DEVICE_ID_FAILED_LABEL;

        return uniqueId;
    }

    public static long getAvailableExternalStorageSize()
    {
        // -1 signals that there is no secondary volume, the same value a null StatFs produces.
        if (!externalStorageAvailable())
            return -1L;

        // Index 1 exists and is non-null here because externalStorageAvailable has just confirmed
        // two non-null entries.
        final File path = ContextCompat.getExternalFilesDirs(activity, null)[1];
        StatFs stat = getStorageStats(path);

        return getAvailableStorage(stat);
    }

    public static long getAvailableInternalStorageSize()
    {
        // Measures the volume holding the first app-specific external files directory (index 0). A
        // null entry yields -1 through getStorageStats.
        final File path = ContextCompat.getExternalFilesDirs(activity, null)[0];
        StatFs stat = getStorageStats(path);

        return getAvailableStorage(stat);
    }

    public static long getAvailableStorage()
    {
        File path;
        // When the app is flagged as installed on external storage and a secondary directory
        // exists, that volume is measured. Otherwise it falls back to the app's internal files
        // directory.
        if (isAppInstalledOnExternalStorage(activity))
        {
            File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);
            if(dirs != null && dirs.length > 1 && dirs[1] != null)
            {
                path = dirs[1];
                return getAvailableStorage(path);
            }
        }

        path = activity.getFilesDir();
        return getAvailableStorage(path);
    }

    private static long getAvailableStorage(final StatFs stat)
    {
        if (null == stat)
            return -1L;

        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Bytes free to the app. For example, 4096-byte blocks × 250000 available blocks =
        // 1,024,000,000. The long variants of StatFs keep large volumes from overflowing int.
        long availableStorage = blockSize * availableBlocks;
        Log.d(TAG, "getAvailableStorage: availableStorage = " + availableStorage);

        return availableStorage;
    }

    private static long getAvailableStorage(final File path)
    {
        // Unlike the StatFs overload, this one has no null handling. Its callers pass either a
        // directory already checked for null or the result of getFilesDir.
        final StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Returns null instead of throwing when the class is absent, so callers test for presence with
     * a null check.
     */
    private static Class getClassForName(String classPath)
    {
        try
        {
            return Class.forName(classPath);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    public static String getStandardizedTimeZoneId()
    {
        return TimeZone.getDefault().getID();
    }

    private static StatFs getStorageStats(final File path)
    {
        if (null == path)
            return null;

        final boolean isExternal = Environment.getExternalStorageDirectory().equals(path);

        // Only a path equal to the primary external storage root is double-checked against
        // externalStorageAvailable. Any other path goes straight to StatFs.
        if (isExternal && !externalStorageAvailable())
            return null;

        Log.d(TAG, "getStorageSize: path = " + path + ", isExternal = " + isExternal);
        try
        {
            // StatFs throws IllegalArgumentException for a path it cannot stat. That becomes null
            // here, which the size helpers turn into -1.
            return new StatFs(path.getPath());
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    private String getStoredId()
    {
        // Load saved ID from shared preferences
        SharedPreferences sharedPref = activity.getBaseContext().getSharedPreferences(TACTILE_SHARED_PREFS, Context.MODE_PRIVATE);
        String storedId = sharedPref.getString(GENERATED_DEVICE_ID, null);

        // A stored failure label counts as missing, so each call regenerates until a valid ID has
        // been saved.
        if(null != storedId && !storedId.equals(DEVICE_ID_FAILED_LABEL))
        {
            return storedId;
        }
        else
        {
            // Generate a new ID and store it in shared preferences
            String newId = generateUniqueUserId();
            // Stores whatever was generated, including the failure label, which the next
            // successful attempt overwrites.
            storeGeneratedId(sharedPref, newId);
            return newId;
        }
    }

    public static long getTotalExternalStorageSize()
    {
        if (!externalStorageAvailable())
            return -1L;

        final File path = ContextCompat.getExternalFilesDirs(activity, null)[1];
        StatFs stat = getStorageStats(path);

        // Reports the capacity of the secondary volume rather than its free space.
        return getTotalStorage(stat);
    }

    public static long getTotalInternalStorageSize()
    {
        final File path = ContextCompat.getExternalFilesDirs(activity, null)[0];
        StatFs stat = getStorageStats(path);

        return getTotalStorage(stat);
    }

    private static long getTotalStorage(final StatFs stat)
    {
        if (null == stat)
            return -1L;

        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        // Total capacity is block size × block count. For example, 4096 × 1,000,000 =
        // 4,096,000,000. Null stats give -1.
        long totalStorage = blockSize * totalBlocks;
        Log.d(TAG, "getTotalStorage: totalStorage = " + totalStorage);

        return totalStorage;
    }

    /**
     * Returns true for an empty string as well, but isIdValid rules that out by checking the
     * length first.
     */
    private boolean isAllZeroes(String s)
    {
        for (int i = 0, len = s.length(); i < len; i++)
            if (s.charAt(i) != '0')
                return false;

        return true;
    }

    public static boolean isAppInstalledOnExternalStorage(Context context)
    {
        ApplicationInfo ai = context.getApplicationInfo();
        // FLAG_EXTERNAL_STORAGE is set when the package is installed on external media.
        return (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    private static boolean isHuawei()
    {
        // Both the manufacturer name and the reflective class must match. A device that has the
        // class but a different manufacturer falls through to the other branches.
        if(Build.MANUFACTURER.equalsIgnoreCase("huawei") && getClassForName(HUAWEI_ADVERTISING_ID_CLIENT) != null)
            return  true;
        return false;
    }

    /**
     * Rejects null, blank-after-trim and all-zero strings. For example, " 0000 " fails and "0a1"
     * passes.
     */
    private boolean isIdValid(String s)
    {
        if (s == null)
            return false;

        s = s.trim();
        if (s.length() == 0)
            return false;

        if (isAllZeroes(s))
            return false;

        return true;
    }

    private void setHuaweiOAID()
    {
        try
        {
            Context context = activity.getBaseContext();
            Class<?> cls = getClassForName(HUAWEI_ADVERTISING_ID_CLIENT);
            // Calls static methods on the class reflectively with a null receiver. If the class is
            // missing, cls is null, and that exception, like any reflection failure, is swallowed
            // before the availability flag is set, so a later update() tries again.
            boolean isAdvertisingIdAvailable = (boolean) cls.getMethod("isAdvertisingIdAvailable", Context.class).invoke(null, context);

            if(isAdvertisingIdAvailable)
            {
                Object advertisingIdInfo = cls.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);

                advertisingId = (String) advertisingIdInfo.getClass().getDeclaredMethod("getId").invoke(advertisingIdInfo);
                // The result is inverted because the library reports whether tracking is limited,
                // while the field stores whether it is enabled.
                isAdTrackingEnabled = !(boolean) advertisingIdInfo.getClass().getDeclaredMethod("isLimitAdTrackingEnabled").invoke(advertisingIdInfo);
                advertisingIdType = "OAID";
                isAdvertisingInfoAvailable = true;
            }
        }
        catch (Exception ignored) { }
    }

    private void storeGeneratedId(SharedPreferences sharedPref, String id)
    {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(GENERATED_DEVICE_ID, id);
        // apply() writes to disk asynchronously. The value is visible in memory at once, but the
        // disk write may still be pending.
        editor.apply();
    }

    public String getAdvertisingId()
    {
        Log.d(TAG, "getAdvertisingId - advertisingId=" + (advertisingId != null ? advertisingId : "null"));
        return advertisingId;
    }

    public String getAdvertisingIdType()
    {
        Log.d(TAG, "getAdvertisingIdType - advertisingIdType=" + (advertisingIdType != null ? advertisingIdType : "null"));
        return advertisingIdType;
    }

    public String getAndroidId()
    {
        // The value is returned as the platform gives it. uniqueGlobalDeviceIdentifier validates
        // it, but this getter does not.
        return Settings.Secure.getString(activity.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAppSetId()
    {
        return appSetId.GetValue();
    }

    public String getCurrentLocale()
    {
        return Locale.getDefault().toString();
    }

    public String getDevice()
    {
        Log.d(TAG, "getDevice");
        return Build.DEVICE;
    }

    public boolean getIsAdTrackingEnabled()
    {
        Log.d(TAG, "getIsAdTrackingEnabled - isAdTrackingEnabled=" + Boolean.toString(isAdTrackingEnabled));
        return isAdTrackingEnabled;
    }

    public boolean getIsAdvertisingInfoAvailable()
    {
        Log.d(TAG, "getIsAdvertisingInfoAvailable - isAdvertisingInfoAvailable=" + Boolean.toString(isAdvertisingInfoAvailable));
        return isAdvertisingInfoAvailable;
    }

    public String getLocaleCountryCode()
    {
        return Locale.getDefault().getCountry();
    }

    public String getManufacturer()
    {
        Log.d(TAG, "getManufacturer");
        return Build.MANUFACTURER;
    }

    public String getModel()
    {
        Log.d(TAG, "getModel");
        return Build.MODEL;
    }

    public String getOperatingSystemVersion()
    {
        Log.d(TAG, "getOperatingSystem");
        return Build.VERSION.RELEASE;
    }

    public String getPackageName()
    {
        Log.d(TAG, "getPackageName");
        return activity.getPackageName();
    }

    public int getPackageVersionCode()
    {
        Log.d(TAG, "getPackageVersionCode");
        try
        {
            // Returns -1 if the package manager cannot find this app's own package.
            return activity.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "could not find application package " + getPackageName());
            return -1;
        }
    }

    public String getPackageVersionName()
    {
        Log.d(TAG, "getPackageVersionName");
        try
        {
            return activity.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "could not find application package " + getPackageName());
            return "";
        }
    }

    public String getSignature()
    {
        Log.d(TAG, "getSignature");
        return PackageSignature.getSignatures(activity.getPackageManager(), activity.getPackageName());
    }

    public String getTypeAllocationCode()
    {
        String tac = "";

        // TelephonyManager.getTypeAllocationCode exists only from API 29, so earlier versions
        // return the empty string. A null from the service is also turned into an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            tac = telephonyManager.getTypeAllocationCode();
            if (null == tac)
                tac = "";
        }

        return tac;
    }

    public boolean isPackageInstalled(String packageName)
    {
        Log.d(TAG, "isPackageInstalled: " + packageName);
        PackageManager pm = activity.getPackageManager();

        // No launch intent means the package is absent or has no launcher activity, and both cases
        // are reported as not installed.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null)
        {
            Log.d(TAG, "isPackageInstalled: Intent not found!");
            return false;
        }
        else
        {
            // At least one activity must also resolve under MATCH_DEFAULT_ONLY.
            List<ResolveInfo> intentActivities = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
            Log.d(TAG, "isPackageInstalled: Nr of intent activities: " + intentActivities.size());
            return intentActivities.size() > 0;
        }
    }

    public String uniqueGlobalDeviceIdentifier()
    {
        String uniqueID = Settings.Secure.getString(activity.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // ANDROID_ID wins when it is valid. Null, blank or all-zero values switch to the persisted
        // random ID.
        if(!isIdValid(uniqueID))
        {
            uniqueID = getStoredId();
        }

        return uniqueID;
    }

    public void update()
    {
        // The advertising lookup is skipped once any source has succeeded, while the app set ID
        // refreshes on every call. A call made while a background lookup is still pending starts
        // another one.
        if(!isAdvertisingInfoAvailable)
            updateAdvertisingInfo();

        appSetId.Update();
    }

    public void updateAdvertisingInfo()
    {
        Log.d(TAG, "updateAdvertisingInfo");

        if (isHuawei())
        {
            setHuaweiOAID();
        }
        else if (Build.MANUFACTURER.equals("Amazon"))
        {
            ContentResolver cr = activity.getBaseContext().getContentResolver();
            // 2 marks a missing setting, in which case nothing is set and the availability flag
            // stays false. 0 means tracking is allowed, so a value of 1, for example, gives
            // isAdTrackingEnabled false.
            int limitAdTracking = Settings.Secure.getInt(cr, "limit_ad_tracking", 2);
            if (limitAdTracking != 2)
            {
                isAdTrackingEnabled = limitAdTracking == 0;
                advertisingId = Settings.Secure.getString(cr, "advertising_id");
                Log.d(TAG, "updateAdvertisingInfo - advertisingId=" + advertisingId + ", isAdTrackingEnabled=" + isAdTrackingEnabled);
                advertisingIdType = "AMAID";
                isAdvertisingInfoAvailable = true;
            }
        }
        else
        {
            // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread,
            // so it runs on AsyncTask's executor. updateAdvertisingInfo returns before the fields
            // are set.
            AsyncTask.execute(new Runnable()
            {
                @Override
                public void run()
                {

                    AdvertisingIdClient.Info idInfo = null;

                    try
                    {
                        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    }
                    catch (IOException e)
                    {
                        Log.d(TAG, "IOException=" + e.toString());
                    }
                    catch (IllegalStateException e)
                    {
                        Log.d(TAG, "IllegalStateException=" + e.toString());
                    }
                    catch (GooglePlayServicesNotAvailableException e)
                    {
                        Log.d(TAG, "GooglePlayServicesNotAvailableException=" + e.toString());
                    }
                    catch (GooglePlayServicesRepairableException e)
                    {
                        Log.d(TAG, "GooglePlayServicesRepairableException=" + e.toString());
                    }

                    // All four caught exceptions leave idInfo null, and a null ID is handled the
                    // same way. The fields stay unset, so a later update() tries again.
                    if (null != idInfo && idInfo.getId() != null)
                    {
                        advertisingId = idInfo.getId();
                        isAdTrackingEnabled = !idInfo.isLimitAdTrackingEnabled();
                        Log.d(TAG, "updateAdvertisingInfo - advertisingId=" + advertisingId + ", isAdTrackingEnabled=" + isAdTrackingEnabled);
                        advertisingIdType = "GPAID";
                        isAdvertisingInfoAvailable = true;
                    }
                }
            });
        }
    }
}
