/*
 * Plain stand-in for Firebase Cloud Messaging's service base class, whose messages come from
 * Google's servers, which can't be had here. A message arrives as a MESSAGING_EVENT intent whose
 * extras are the message's data, and reaches onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && MESSAGING_EVENT.equals(intent.getAction()))
        {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onMessageReceived(RemoteMessage message)
    {
    }
}
