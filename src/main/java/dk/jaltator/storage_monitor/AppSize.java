/*
 * Reads this app's installed size, data size and cache size once, at construction, from the
 * platform StorageStatsManager for the default internal volume. Each value is -1 when the query
 * could not run.
 */
package dk.jaltator.storage_monitor;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.IOException;

public class AppSize {
    private long appSize;
    private long dataSize;
    private long cacheSize;

    public AppSize(Activity activity) {
        // -1 marks a size that was never read; it stays when the API level is below 26 or the
        // lookup throws an IOException or NameNotFoundException.
        appSize = -1;
        dataSize = -1;
        cacheSize = -1;

        calculateAppSize(activity);
    }

    private void calculateAppSize(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.e(Logging.TAG, "API level is below 26, cannot use StorageStatsManager");
            return;
        }

        try {
            StorageStatsManager storageStatsManager =
                    (StorageStatsManager) activity.getSystemService(Context.STORAGE_STATS_SERVICE);
            PackageManager packageManager = activity.getPackageManager();
            String packageName = activity.getPackageName();
            // The user handle comes from the app's own uid, so the stats are for the user the app
            // runs as.
            UserHandle userHandle = UserHandle.getUserHandleForUid(
                    packageManager.getApplicationInfo(packageName, 0).uid);

            // UUID_DEFAULT selects the primary internal storage volume.
            StorageStats stats = storageStatsManager.queryStatsForPackage(
                    StorageManager.UUID_DEFAULT,
                    packageName,
                    userHandle);
            appSize = stats.getAppBytes();
            dataSize = stats.getDataBytes();
            cacheSize = stats.getCacheBytes();
        }
        catch (IOException | PackageManager.NameNotFoundException e) {
            Log.e(Logging.TAG, "Error retrieving app size", e);
        }
    }

    public long getAppSize() {
        return appSize;
    }

    public long getDataSize() {
        return dataSize;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public long getTotalSize() {
        // Sums the raw fields with no sentinel check: if the query failed, the result is -1 + -1 +
        // -1 = -3.
        return appSize + dataSize + cacheSize;
    }
}
