/*
 * Small replacement for HockeyApp's NativeCrashManager, which the served SDK does not hold. The
 * real one uploads native dumps to HockeyApp's servers, which can't be had here: this one hands
 * each dump that the native handler left in Constants.FILES_PATH to the SDK's own crash queue, as
 * a report with the user id and contact (which CrashManager sends when it registers), and then
 * removes the dump.
 */
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class NativeCrashManager
{
    private static final String TAG = "NativeCrashManager";

    public static void handleDumpFiles(Activity activity, final String appId, final String userId, final String contact)
    {
        File[] dumps = new File(Constants.FILES_PATH).listFiles((dir, name) -> name.endsWith(".dmp"));
        for (final File dump : dumps == null ? new File[0] : dumps)
        {
            final String description = "Native crash of app " + appId + ": minidump " + dump.getName() + ", " + dump.length() + " bytes";
            ExceptionHandler.saveException(new Throwable(description), Thread.currentThread(), new CrashManagerListener()
            {
                @Override
                public String getUserID()
                {
                    return userId;
                }

                @Override
                public String getContact()
                {
                    return contact;
                }

                @Override
                public String getDescription()
                {
                    return description;
                }
            });
            Log.i(TAG, "Handed on " + dump.getName() + " for user " + userId);
            dump.delete();
        }
    }
}
