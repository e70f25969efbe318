/*
 * Hooks HockeyApp crash reporting into the player's plugin lifecycle. On each resume, a
 * non-debuggable build that has a usable app ID in its manifest meta-data registers the Java crash
 * manager and the native breakpad handler, then handles any native dump files. The shared
 * crashListener controls uploading and supplies the user ID, the contact and a description read
 * from a log file in the external cache directory; it also sets didCrashLastSession when crashes
 * are found. The user ID and contact are kept in fields and mirrored to package-named
 * SharedPreferences so they survive restarts. Public methods can force several kinds of crash,
 * read the crash flag and dump all preferences as JSON.
 */
package dk.jaltator.hockeysdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import dk.jaltator.player.Plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.NativeCrashManager;

import org.json.JSONObject;

public class HockeySDKPlugin extends Plugin {

    private static final String TAG = "dk.jaltator.hockeysdk.HockeySDKPlugin";
    private static final String PERSISTED_USER_ID = "HockeySDK_UserId";
    private static final String PERSISTED_CONTACT = "HockeySDK_Contact";

    /**
     * Starts false and is set only from onNewCrashesFound; nothing resets it during the instance's
     * life.
     */
    private boolean didCrashLastSession = false;
    /**
     * Both values are loaded from SharedPreferences when the plugin is constructed, so the
     * activity must already be available at that point.
     */
    private String userId = readPersistedString(PERSISTED_USER_ID);
    private String userContact = readPersistedString(PERSISTED_CONTACT);

    static {
        // Loads the native library behind nativeCrash and setUpBreakpad when the class
        // initialises; those native methods cannot link without it.
        System.loadLibrary("hockeyapp-breakpad");
    }

    /**
     * One listener instance serves both CrashManager.register and the native dump handling, so
     * Java and native reports carry the same user and contact.
     */
    private CrashManagerListener crashListener = new CrashManagerListener() {
        @Override
        public boolean shouldAutoUploadCrashes() {
            Log.i(TAG, "CrashManagerListener.shouldAutoUploadCrashes");
            // Returning true lets pending reports upload without prompting the user.
            return true;
        }

        @Override
        public void onNewCrashesFound() {
            Log.i(TAG, "CrashManagerListener.onNewCrashesFound");
            setCrashesLastSession();
        }

        @Override
        public String getContact() {
            Log.i(TAG, "CrashManagerListener.getContact");
            // Null when no contact has been set or persisted.
            return userContact;
        }

        @Override
        public String getDescription() {
            // Attaches the contents of the log file in the external cache directory, if present.
            Log.i(TAG, "CrashManagerListener.getDescription");
            File cacheDir = getActivity().getBaseContext().getExternalCacheDir();
            File logFile = new File(cacheDir, "hockey_sdk_log.txt");
            if (logFile.exists()) {
                try {
                    Log.i(TAG, "Reading Hockey SDK Log from: " + logFile.getAbsolutePath());
                    // The buffer is sized from the file length so that a single read can fill it.
                    byte[] data = new byte[(int) logFile.length()];
                    try (FileInputStream fis = new FileInputStream(logFile)) {
                        fis.read(data);
                    }
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    // Pinned to UTC so that the literal trailing 'Z' in the pattern is accurate.
                    dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String now = dateFormatter.format(new Date());
                    Log.i(TAG, "Hockey SDK Log read at: " + now);
                    // The description is the log text, then the read time, then the JVM's maximum
                    // heap in bytes.
                    return new String(data, "UTF-8") + "\nLog Read At: " + now +
                            "\nMaximum allowed heap size: " + Runtime.getRuntime().maxMemory();
                }
                catch (IOException e) {
                    // Errors are ignored; no description is attached
                }
            }
            else {
                Log.i(TAG, "Hockey SDK Log did not exist in expected location: " + logFile.getAbsolutePath());
            }
            // Null means no description, both when the file is missing and when reading fails.
            return null;
        }

        @Override
        public String getUserID() {
            Log.i(TAG, "CrashManagerListener.getUserID");
            // A null or empty stored ID falls back to the device's ANDROID_ID.
            if (userId != null && !TextUtils.isEmpty(userId)) {
                Log.i(TAG, "Using userId: " + userId);
                return userId;
            }
            else {
                String androidId = Settings.Secure.getString(getActivity().getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                Log.i(TAG, "Using default userId: " + androidId);
                return androidId;
            }
        }
    };

    private String readPersistedString(String key) {
        // The preferences file is named after the package and is private to the app; a missing key
        // yields null.
        return getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getString(key, null);
    }

    private void writePersistedString(String key, String s) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString(key, s);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    private String getHockeyAppAppId(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Returns null when the meta-data, or its key, is absent.
            return bundle == null ? null : bundle.getString("HockeyAppAppId");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get HockeyApp App Id. Message: " + e.getMessage() + ", Stack: " + e.getStackTrace());
        }

        return null;
    }

    private boolean isDebuggable(Context ctx)
    {
        boolean debuggable = false;

        try
        {
            ApplicationInfo appinfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // True when the FLAG_DEBUGGABLE bit is set; the method stays false if the package
            // lookup fails.
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Unexpected NameNotFoundException: " + e.getMessage());
        }
        return debuggable;
    }

    /**
     * Runs on every resume, so registration and dump handling repeat each time the activity
     * returns.
     */
    private void checkForCrashes(Context ctx) {
        if (!isDebuggable(ctx)) {
            String appid = getHockeyAppAppId(ctx);
            if (appid != null) {
                // Java-side crash handling
                if (!"__HOCKEYAPP_APP_ID__".equals(appid) && appid.length() > 0) {
                    Log.i(TAG, "Registering HockeyApp crash manager for app ID " + appid);
                    CrashManager.register(ctx, appid, crashListener);

                    // Native-side crash handling
                    Log.i(TAG, "Registering JNI native crash manager for app ID " + appid);
                    // The native handler gets the SDK's files path before pending dumps are
                    // handled with the same app ID, user and contact as the Java reports.
                    setUpBreakpad(Constants.FILES_PATH);
                    NativeCrashManager.handleDumpFiles(getActivity(),
                                                       appid,
                                                       crashListener.getUserID(),
                                                       crashListener.getContact());
                }
                else {
                    Log.i(TAG, "Not registering HockeyApp update manager. App ID not replaced or empty - it is set to: " + appid);
                }
            }
        }
        else {
            // isDebuggable is evaluated a second time here, only for this log line.
            Log.d(TAG, "Not registering HockeyApp update manager. isDebuggable: " + isDebuggable(ctx));
        }
    }

    private void setCrashesLastSession() {
        didCrashLastSession = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        checkForCrashes(getActivity());
    }

    private native void nativeCrash();
    private native void setUpBreakpad(String crashPath);

    /**
     * The forceCrash methods post deliberate failures to the UI thread to exercise reporting: a
     * native crash, a null dereference, a division by zero and a thrown RuntimeException.
     */
    public void forceCrashNative() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                nativeCrash();
            }
        });
    }

    public void forceCrashNullPointer() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Integer i = null;
                i.byteValue();
            }
        });
    }

    public void forceCrashRaiseException() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Integer division by zero throws ArithmeticException.
                int foo = 10/0;
            }
        });
    }

    public void forceCrashThrowException() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                throw new RuntimeException("This is a crash");
            }
        });
    }

    /**
     * True only once the crash manager has reported new crashes to this instance's listener.
     */
    public boolean didCrashInLastSession() {
        return didCrashLastSession;
    }

    /**
     * Updates the value that getUserID returns and persists it; a null ID removes the stored key,
     * and a null or empty ID restores the ANDROID_ID fallback.
     */
    public void setCrashReportUserID(String id) {
        userId = id;
        writePersistedString(PERSISTED_USER_ID, id);
    }

    /**
     * The new contact is used by later reports and is kept across restarts.
     */
    public void setCrashReportContact(String contact) {
        userContact = contact;
        writePersistedString(PERSISTED_CONTACT, contact);
    }

    /**
     * Serialises every entry in the package-named preferences, including the stored user ID and
     * contact, as a JSON object string; any failure yields an empty object.
     */
    public String getAttachment() {
        try {
            SharedPreferences sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            Map<String, ?> keyValuePairs = sp.getAll();
            JSONObject jsonObject = new JSONObject(keyValuePairs);
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, "Failed to serialize settings: " + e.toString());
        }

        return "{}";
    }

    /**
     * Builds the same path that getDescription reads, so whatever writes the log should use this
     * location.
     */
    public String getHockeySdkLogPath() {
        File cacheDir = getActivity().getBaseContext().getExternalCacheDir();
        File logFile = new File(cacheDir, "hockey_sdk_log.txt");
        return logFile.getAbsolutePath();
    }
}
