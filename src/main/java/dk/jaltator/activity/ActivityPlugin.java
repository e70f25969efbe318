/*
 * Bridges a Unity-hosted activity to the platform. Static helpers compute storage space from
 * StatFs block counts, and instance methods return device, locale, package and identifier details
 * when the game side asks for them. The lifecycle callbacks forward events as string messages to
 * the ActivityManager receiver through UnitySendMessage. On each resume until it succeeds,
 * updateAdvertisingInfo picks one of three advertising-ID sources by manufacturer and fills the
 * shared volatile fields; the Google Play services path does this later, on a background thread.
 * Device identity prefers ANDROID_ID and falls back to a random hex ID kept in private shared
 * preferences.
 */
package dk.jaltator.activity;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import dk.jaltator.player.Plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * getActivity and UnitySendMessage are not defined here and come from Plugin or its ancestors;
 * every lifecycle override calls its super method first.
 */
public class ActivityPlugin extends Plugin
{
    /**
     * Starts true so that the resume which follows launch sends no onResume message; onResume
     * clears it after its first run.
     */
    private boolean isLaunching = true;

    private static final String TAG = "dk.jaltator.activity.ActivityPlugin";
    private static final String HUAWEI_ADVERTISING_ID_CLIENT = "com.huawei.hms.ads.identifier.AdvertisingIdClient";

    /**
     * Volatile because the Google lookup writes these from a background thread while the getters
     * run elsewhere. Every source sets this flag after the other three fields, so a reader that
     * sees true also sees the values written before it.
     */
    private volatile boolean isAdvertisingInfoAvailable = false;
    private volatile String advertisingId;
    private volatile String advertisingIdType;
    private volatile boolean isAdTrackingEnabled;

    private static final String TACTILE_SHARED_PREFS = "tactileSharedPrefs";
    private static final String GENERATED_DEVICE_ID  = "generatedDeviceId";
    /**
     * Sentinel stored when generation yields an invalid ID; getStoredId treats it like a missing
     * entry and tries again.
     */
    private static final String DEVICE_ID_FAILED_LABEL  = "deviceIdFailed";

    private AppSetId appSetId = new AppSetId(this);

    /**
     * getExternalFilesDirs returns one entry per storage volume, with null for a volume that is
     * not mounted. A single entry gives false, and so does an array such as [dir, null]; only two
     * or more entries with the first two non-null give true.
     */
    public static boolean externalStorageAvailable() {
        final File[] sources = ContextCompat.getExternalFilesDirs(UnityPlayer.currentActivity, null );
        final int externalCount = sources.length;
        if ( externalCount <= 1 )
            return false;
        final boolean anyNulls = (sources[0] == null) || (sources[1] == null);
        Log.d(TAG, "externalMemoryAvailable: externalCount - " + externalCount + ", anyNulls - " + anyNulls);
        return externalCount > 1 && !anyNulls;
    }

    /**
     * Falls back to the failure label instead of returning a bad ID, so the caller always stores
     * something that getStoredId can recognise later.
     */
    private String generateUniqueUserId()
    {
        SecureRandom random = new SecureRandom();
        String id = Long.toHexString(random.nextLong());
        // Long.toHexString drops leading zeros, so a random value of 0 gives "0", which isIdValid
        // rejects as all zeroes; a negative value gives 16 hex digits.
        if (!isIdValid(id))
        {
            id = DEVICE_ID_FAILED_LABEL;
        }
        return id;
    }

    /**
     * Returns -1 unless externalStorageAvailable confirms a non-null second volume, which makes
     * the [1] index below safe to read.
     */
    public static long getAvailableExternalStorageSize() {
        if (!externalStorageAvailable())
            return -1;

        final File external = ContextCompat.getExternalFilesDirs(UnityPlayer.currentActivity, null)[1];
        final StatFs stats = getStorageStats(external);
        return getAvailableStorage(stats);
    }

    /**
     * Reads entry [0] of getExternalFilesDirs, the primary volume's app directory; getStorageStats
     * turns a null entry into -1.
     */
    public static long getAvailableInternalStorageSize() {
        final File internal = ContextCompat.getExternalFilesDirs(UnityPlayer.currentActivity, null)[0];
        final StatFs stats = getStorageStats(internal);
        return getAvailableStorage(stats);
    }

    /**
     * Uses the secondary volume only when the app is flagged as installed on external storage and
     * that volume's directory exists; otherwise it measures the volume that holds the private
     * files directory.
     */
    public static long getAvailableStorage() {
        final Context ctx = UnityPlayer.currentActivity;
        if (isAppInstalledOnExternalStorage(ctx)) {
            final File[] sources = ContextCompat.getExternalFilesDirs(ctx, null );
            if ( sources != null && sources.length > 1 && sources[1] != null )
                return getAvailableStorage( sources[1] );
        }

        return getAvailableStorage( ctx.getFilesDir() );
    }

    /**
     * Free bytes are available blocks times block size, e.g. 250,000 blocks of 4096 bytes give
     * 1,024,000,000. A null stats object gives -1.
     */
    private static long getAvailableStorage( final StatFs stats ) {
        if ( stats == null )
            return -1;
        final long blockSize = stats.getBlockSizeLong();
        final long availableBlocks = stats.getAvailableBlocksLong();
        final long availableStorage = availableBlocks * blockSize;
        Log.d(TAG, "getAvailableStorage: availableStorage = " + availableStorage);
        return availableStorage;
    }

    /**
     * Does no null or exception handling of its own; its only caller passes either getFilesDir()
     * or an entry it has already checked for null.
     */
    private static long getAvailableStorage( final File file ) {
        final StatFs stats = new StatFs(file.getPath());
        final long blockSize = stats.getBlockSizeLong();
        final long availableBlocks = stats.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Returns null when the class is not on the classpath. isHuawei uses this to probe for the
     * optional vendor client without a compile-time dependency.
     */
    private static Class getClassForName(String className) {
        Class clazz = null;

        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {

        }

        return clazz;
    }

    /**
     * Returns the default zone's ID in tz-database form, not an offset string.
     */
    public static String getStandardizedTimeZoneId()
    {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns null for a null file, for a file equal to the external storage root while no second
     * volume is usable, and for a path that StatFs rejects. Callers map this null to -1.
     */
    private static StatFs getStorageStats( File file ) {
        if ( file == null )
            return null;

        final boolean isExternal = Environment.getExternalStorageDirectory().equals( file );

        if ( isExternal && !externalStorageAvailable() )
            return null;

        Log.d(TAG, "getStorageSize: path = " + file + ", isExternal = " + isExternal);

        try {
            return new StatFs( file.getPath() );
        } catch ( IllegalArgumentException e ) {
            return null;
        }
    }

    /**
     * Keeps one generated ID per app install in private preferences, so repeated calls return the
     * same value once a valid one is stored.
     */
    private String getStoredId()
    {
        SharedPreferences sharedPrefs = getActivity().getBaseContext().getSharedPreferences(TACTILE_SHARED_PREFS, Context.MODE_PRIVATE);
        String generatedId = sharedPrefs.getString(GENERATED_DEVICE_ID, null);
        // A missing entry or the stored failure label both trigger a new attempt, so a failed
        // generation is retried on the next call and not kept forever.
        if (generatedId == null || generatedId.equals(DEVICE_ID_FAILED_LABEL))
        {
            generatedId = generateUniqueUserId();

            storeGeneratedId(sharedPrefs, generatedId);
        }
        return generatedId;
    }

    public static long getTotalExternalStorageSize() {
        if (!externalStorageAvailable())
            return -1;

        final File external = ContextCompat.getExternalFilesDirs(UnityPlayer.currentActivity, null)[1];
        final StatFs stats = getStorageStats(external);
        return getTotalStorage(stats);
    }

    public static long getTotalInternalStorageSize() {
        final File internal = ContextCompat.getExternalFilesDirs(UnityPlayer.currentActivity, null)[0];
        final StatFs stats = getStorageStats(internal);
        return getTotalStorage(stats);
    }

    /**
     * Total size is block count times block size, e.g. 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 bytes; a null stats object gives -1.
     */
    private static long getTotalStorage( final StatFs stats ) {
        if ( stats == null )
            return -1;
        final long blockSize = stats.getBlockSizeLong();
        final long blockCount = stats.getBlockCountLong();
        final long totalStorage = blockCount * blockSize;
        Log.d(TAG, "getTotalStorage: totalStorage = " + totalStorage);
        return totalStorage;
    }

    /**
     * Only ACTION_VIEW intents that carry a data URI are forwarded. The full URI string goes to
     * ActivityManager.onOpenUrl, and any other intent is ignored.
     */
    private void handleActionView(final Intent intent )
    {
        if( Intent.ACTION_VIEW.equals( intent.getAction() ) )
        {
            Uri data = intent.getData();
            if ( data != null )
            {
                Log.d( TAG, "handleActionView - opened from url=" + data.toString() );
                UnitySendMessage( "ActivityManager", "onOpenUrl", data.toString() );
            }
        }
    }

    /**
     * An empty string counts as all zeroes, but isIdValid rejects empty strings before it gets
     * here.
     */
    private boolean isAllZeroes(final String id )
    {
        for ( int i=0, len=id.length(); i<len; i++ )
        {
            if ( id.charAt( i ) != '0' )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the install-location flag from ApplicationInfo. getAvailableStorage uses it to decide
     * which volume to measure.
     */
    public static boolean isAppInstalledOnExternalStorage(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        return (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    /**
     * Both conditions must hold: the manufacturer string must match case-insensitively and the
     * client class must load. A device from that maker without the library takes the other
     * branches.
     */
    private static boolean isHuawei() {
        boolean isHuawei = false;

        if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            Class huaweiClient = getClassForName(HUAWEI_ADVERTISING_ID_CLIENT);
            isHuawei = (huaweiClient != null);
        }
        return isHuawei;
    }

    /**
     * Trims first, so " 000 " becomes "000" and fails the all-zero test, and "  " becomes empty
     * and fails the length test; "9774d56d" passes.
     */
    private boolean isIdValid(final String id )
    {
        if ( id == null )
        {
            return false;
        }

        final String trimmedId = id.trim();
        if ( trimmedId.length() == 0 )
        {
            return false;
        }

        if ( isAllZeroes( trimmedId ) )
        {
            return false;
        }

        return true;
    }

    /**
     * Calls the vendor client only by reflection through static methods that take a Context. Any
     * failure, including a null class from getClassForName, is swallowed and leaves the flag
     * false.
     */
    private void setHuaweiOAID()
    {
        try
        {
            Context context = getActivity().getBaseContext();
            Class huaweiClient = getClassForName(HUAWEI_ADVERTISING_ID_CLIENT);

            Method isAdvertisingIdAvailable = huaweiClient.getMethod("isAdvertisingIdAvailable", Context.class);

            // invoke returns an Object, and the cast unboxes the Boolean result.
            boolean isAvailable = (boolean) isAdvertisingIdAvailable.invoke(null, context);
            if (isAvailable) {
                Method getAdvertisingIdInfo = huaweiClient.getMethod("getAdvertisingIdInfo", Context.class);
                Object adInfo = getAdvertisingIdInfo.invoke(null, context);

                advertisingId = (String)adInfo.getClass().getDeclaredMethod("getId").invoke(adInfo);
                // The client reports limit-tracking, so the value is inverted to match
                // isAdTrackingEnabled's meaning.
                isAdTrackingEnabled = !(Boolean) adInfo.getClass().getDeclaredMethod("isLimitAdTrackingEnabled").invoke(adInfo);
                advertisingIdType = "OAID";
                // Set last, so if a reflective call above throws, the flag stays false.
                isAdvertisingInfoAvailable = true;
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so a
     * following getStoredId call already sees the new value.
     */
    private void storeGeneratedId(SharedPreferences sharedPrefs, String id )
    {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(GENERATED_DEVICE_ID, id);
        edit.apply();
    }

    /**
     * Activity.checkSelfPermission exists only from API 23. The annotation does not guard the
     * call, so callers on older devices must not reach it.
     */
    @TargetApi( Build.VERSION_CODES.M )
    public boolean checkSelfPermission( final String permission ) {
        return getActivity().checkSelfPermission( permission )  == PackageManager.PERMISSION_GRANTED;
    }

    public String getAdvertisingId()
    {
        Log.d( TAG, "getAdvertisingId - advertisingId=" + (this.advertisingId == null ? "null" : this.advertisingId));
        return this.advertisingId;
    }

    public String getAdvertisingIdType()
    {
        Log.d( TAG, "getAdvertisingIdType - advertisingIdType=" + (this.advertisingIdType == null ? "null" : this.advertisingIdType));
        return this.advertisingIdType;
    }

    /**
     * Can be null or a value that isIdValid rejects; uniqueGlobalDeviceIdentifier handles those
     * cases, but this method returns the raw setting.
     */
    public String getAndroidId()
    {
        return Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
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
        Log.d( TAG, "getDevice" );
        return Build.DEVICE;
    }

    @SuppressWarnings("unused")
    public boolean getIsAdTrackingEnabled()
    {
        Log.d( TAG, "getIsAdTrackingEnabled - isAdTrackingEnabled=" + Boolean.toString( isAdTrackingEnabled ));
        return isAdTrackingEnabled;
    }

    @SuppressWarnings("unused")
    public boolean getIsAdvertisingInfoAvailable()
    {
        Log.d( TAG, "getIsAdvertisingInfoAvailable - isAdvertisingInfoAvailable=" + Boolean.toString( isAdvertisingInfoAvailable ));
        return isAdvertisingInfoAvailable;
    }

    public String getLocaleCountryCode()
    {
        return Locale.getDefault().getCountry();
    }

    public String getManufacturer()
    {
        Log.d( TAG, "getManufacturer" );
        return Build.MANUFACTURER;
    }

    public String getModel()
    {
        Log.d( TAG, "getModel" );
        return Build.MODEL;
    }

    public String getPackageName()
    {
        Log.d( TAG, "getPackageName" );
        return getActivity().getPackageName();
    }

    /**
     * Looks up this app's own package. Returns -1 only when the package manager cannot find it;
     * versionCode is the legacy int field.
     */
    @SuppressWarnings("unused")
    public int getPackageVersionCode()
    {
        Log.d( TAG, "getPackageVersionCode" );
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e( TAG, "could not find application package " + getPackageName() );
        }

        return -1;
    }

    @SuppressWarnings("unused")
    public String getPackageVersionName()
    {
        Log.d( TAG, "getPackageVersionName" );
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e( TAG, "could not find application package " + getPackageName() );
        }
        return "";
    }

    /**
     * Delegates to PackageSignature with this app's package manager and package name.
     */
    public String getSignature()
    {
        Log.d( TAG, "getSignature" );
        return PackageSignature.getSignatures(getActivity().getPackageManager(), getActivity().getPackageName());
    }

    /**
     * The platform call exists from API 29 (Q). Older devices, and a null result on newer ones,
     * both give "".
     */
    public String getTypeAllocationCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            TelephonyManager telephony = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String tac = telephony.getTypeAllocationCode();
            return tac != null ? tac : "";
        }
        return "";
    }

    /**
     * A package counts as installed only if it has a launch intent and that intent resolves to at
     * least one default-category activity. Packages without a launcher entry report false.
     */
    public boolean isPackageInstalled( String packageName )
    {
        Log.d( TAG, "isPackageInstalled: " + packageName );
        PackageManager pm = getActivity().getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if( intent == null )
        {
            Log.d( TAG, "isPackageInstalled: Intent not found!" );
            return false;
        }

        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        Log.d( TAG, "isPackageInstalled: Nr of intent activities: " + list.size() );

        if( list.size() > 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Does nothing beyond logging when the package has no launch intent, so callers get no error
     * for a missing app.
     */
    public void launchOtherApp( String packageName )
    {
        Log.d( TAG, "launchOtherApp: " + packageName );
        PackageManager pm = getActivity().getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if( intent == null )
        {
            Log.d( TAG, "launchOtherApp: Intent not found!" );
            return;
        }

        getActivity().getBaseContext().startActivity(intent);
    }

    /**
     * The package's launch intent is used only to check that the app exists; what actually starts
     * is a VIEW intent for customUrl, which any handler of that URI may receive.
     */
    public void launchOtherApp( String packageName, String customUrl )
    {
        Log.d( TAG, "launchOtherApp: " + packageName + " | " + customUrl );
        PackageManager pm = getActivity().getPackageManager();
        Intent appIntent = pm.getLaunchIntentForPackage(packageName);
        if( appIntent != null )
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(customUrl));
            // Needed because the activity is started from the base context instead of from the
            // activity itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d( TAG, "launchOtherApp: Intent created!" );
            // Skips the launch when no activity handles the URI, which avoids an
            // ActivityNotFoundException.
            if( intent.resolveActivity(pm) != null )
            {
                getActivity().getBaseContext().startActivity(intent);
                Log.d( TAG, "launchOtherApp: Activity started!" );
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d( TAG, "onCreate" );
        // Handles the intent that launched the activity, so a deep link used for a cold start
        // reaches Unity just as one delivered later through onNewIntent does.
        handleActionView( getActivity().getIntent());
    }

    /**
     * Flattens the extras into a "{key:value,...}" string. Extras a=1 and b=x give "{a:1,b:x}" in
     * keySet order, an empty bundle gives "{}", and no extras give "".
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent( intent );

        Log.d( TAG, "onNewIntent" );

        String bundleString = "";
        Bundle extras = intent.getExtras();
        if ( extras != null )
        {
            String combine = "{";
            for (String key : extras.keySet()) {
                // Values are rendered with string concatenation, so nested bundles or arrays
                // appear as their toString form and keys or values containing ':' or ',' are not
                // escaped.
                Object value = extras.get(key);
                combine += key + ":" + value + ",";
            }
            // drop the trailing separator, if any
            if ( combine.endsWith(",") )
            {
                combine = combine.substring(0, combine.length() - 1);
            }
            bundleString = combine + "}";
        }
        else
        {
            Log.d( TAG, "Bundle is Empty" );
        }

        Log.d( TAG, "Bundle String: " + bundleString );

        // Send it to unity!
        UnitySendMessage("ActivityManager", "onNewIntent", bundleString );

        // Runs after the extras message, so Unity receives onNewIntent before any onOpenUrl for
        // the same intent.
        handleActionView( intent );
    }

    /**
     * Sends "true" only if no entry is PERMISSION_DENIED; an empty results array, as when a
     * request is cancelled, therefore also sends "true". requestCode and permissions are not used.
     */
    @Override
    public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] results ) {
        boolean grantResult = true;
        for (int i=0; i<results.length; i++){
            if( results[i] == PackageManager.PERMISSION_DENIED ) grantResult = false;
        }
        String serialString = "false";
        if ( grantResult ){
            serialString = "true";
            UnitySendMessage("ActivityManager", "onRequestPermissionsResult", serialString);
        } else{
            UnitySendMessage("ActivityManager", "onRequestPermissionsResult", serialString);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d( TAG, "onResume: " + isLaunching );
        // Retries the lookup on every resume until one source succeeds, which covers a failed
        // first attempt such as an unavailable services client.
        if (!isAdvertisingInfoAvailable)
        {
            updateAdvertisingInfo();
        }
        // The app-set ID object is refreshed on every resume, whatever the advertising state.
        appSetId.Update();

        // Suppresses the message on the resume that follows launch, so Unity hears only returns
        // from the background.
        if (!isLaunching)
        {
            UnitySendMessage("ActivityManager", "onResume", "");
        }
        isLaunching = false;
    }

    @SuppressWarnings("unused")
    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        Log.d( TAG, "onTrimMemory: " + level );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d( TAG, "onWindowFocusChanged: " + hasFocus );
        // Encodes focus as "1" or "0" for the Unity side.
        UnitySendMessage("ActivityManager", "onWindowFocusChanged", (hasFocus ? "1" : "0"));
    }

    /**
     * Results arrive through onRequestPermissionsResult, which sends a single true or false for
     * the whole request.
     */
    @TargetApi( Build.VERSION_CODES.M )
    public void requestPermissions( final String[] permissions, int requestCode) {
        getActivity().requestPermissions(permissions, requestCode);
    }

    @TargetApi( Build.VERSION_CODES.M )
    public boolean shouldShowRequestPermissionRationale( final String permission  ) {
        Log.d( TAG, "should show permission: " + permission + " - Result: " + getActivity().shouldShowRequestPermissionRationale(permission) );
        return getActivity().shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Prefers ANDROID_ID and uses the stored random ID only when that value is null, blank or all
     * zeroes, so the result can change if the setting later becomes valid.
     */
    public String uniqueGlobalDeviceIdentifier()
    {
        String uniqueId = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (!isIdValid(uniqueId))
        {
            uniqueId = getStoredId();
        }

        return uniqueId;
    }

    public void updateAdvertisingInfo()
    {
        Log.d( TAG, "updateAdvertisingInfo" );
        // Exactly one source is tried per call, chosen in this order: the vendor client, the
        // manufacturer string "Amazon", then Google Play services.
        if (isHuawei())
        {
            setHuaweiOAID();
        }
        else if (Build.MANUFACTURER.equals("Amazon"))
        {
            ContentResolver contentResolver = getActivity().getBaseContext().getContentResolver();
            // 2 acts as a "setting missing" default. 0 means tracking is enabled, and any other
            // stored value means it is limited.
            int limitAdTracking = Settings.Secure.getInt(contentResolver, "limit_ad_tracking", 2);
            if (limitAdTracking != 2){
                this.isAdTrackingEnabled = (limitAdTracking == 0);
                this.advertisingId = Settings.Secure.getString(contentResolver, "advertising_id");
                Log.d( TAG, "updateAdvertisingInfo" + " - advertisingId=" + this.advertisingId + ", isAdTrackingEnabled=" + this.isAdTrackingEnabled );
                advertisingIdType = "AMAID";
                isAdvertisingInfoAvailable = true;
            }
        }
        else
        {
            // The Google client blocks and may not run on the main thread, so it runs on
            // AsyncTask's shared executor. The fields fill in some time after this method returns.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    AdvertisingIdClient.Info idInfo = null;
                    try
                    {
                        idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
                    }
                    catch (IOException ex) {
                        Log.d(TAG, "IOException=" + ex.toString());
                    } catch (IllegalStateException ex) {
                        Log.d(TAG, "IllegalStateException=" + ex.toString());
                    } catch (GooglePlayServicesNotAvailableException ex) {
                        Log.d(TAG, "GooglePlayServicesNotAvailableException=" + ex.toString());
                    } catch (GooglePlayServicesRepairableException ex) {
                        Log.d(TAG, "GooglePlayServicesRepairableException=" + ex.toString());
                    }

                    // Every failure is only logged and leaves idInfo null, so the fields stay
                    // unchanged and the next onResume tries again.
                    if (idInfo != null && idInfo.getId() != null)
                    {
                        advertisingId = idInfo.getId();
                        isAdTrackingEnabled = !idInfo.isLimitAdTrackingEnabled();
                        Log.d( TAG, "updateAdvertisingInfo" + " - advertisingId=" + advertisingId + ", isAdTrackingEnabled=" + isAdTrackingEnabled );
                        advertisingIdType = "GPAID";
                        isAdvertisingInfoAvailable = true;
                    }
                }
            });
        }
    }
}
