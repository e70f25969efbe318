/*
 * Plain stand-in for the OAID service of Huawei devices (HMS ads identifier), which is not served.
 * The device's OAID is a random UUID made once and kept in this app's preferences, and ad tracking
 * is limited when the secure setting "limit_ad_tracking" is 1.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class AdvertisingIdClient
{
    public static boolean isAdvertisingIdAvailable(Context context)
    {
        return true;
    }

    public static Info getAdvertisingIdInfo(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("hms_oaid", Context.MODE_PRIVATE);
        String id = preferences.getString("oaid", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("oaid", id).apply();
        }
        return new Info(id, Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1);
    }

    public static class Info
    {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled)
        {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId()
        {
            return id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return limitAdTrackingEnabled;
        }
    }
}
