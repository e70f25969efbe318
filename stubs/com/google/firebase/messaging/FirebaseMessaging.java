/*
 * Plain stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging), whose
 * service, Google's servers, can't be had here. Only the calls the app makes: the device token,
 * made on the device from random bytes once per process, as a completed task.
 */
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging
{
    private static FirebaseMessaging instance;

    private final String token;

    private FirebaseMessaging()
    {
        byte[] bytes = new byte[96];
        new SecureRandom().nextBytes(bytes);
        token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static synchronized FirebaseMessaging getInstance()
    {
        if (instance == null)
        {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken()
    {
        return Tasks.forResult(token);
    }
}
