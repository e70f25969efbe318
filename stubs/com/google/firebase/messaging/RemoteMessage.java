/*
 * Plain stand-in for Firebase Cloud Messaging's message: its data, from the extras it came with.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras)
    {
        for (String key : extras == null ? new java.util.HashSet<String>() : extras.keySet())
        {
            data.put(key, String.valueOf(extras.get(key)));
        }
    }

    public Map<String, String> getData()
    {
        return data;
    }
}
