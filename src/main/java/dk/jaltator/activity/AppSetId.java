package dk.jaltator.activity;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.appset.AppSet;

import dk.jaltator.player.Plugin;

/**
 * The app set ID from Google's App Set API. Update asks for it; GetValue returns the last one
 * received, or null before the first answer.
 */
public class AppSetId
{
    private static final String TAG = "dk.jaltator.activity.AppSetId";

    private final Context context;
    private String value;

    public AppSetId(Plugin plugin)
    {
        this(plugin.getActivity());
    }

    public AppSetId(Context context)
    {
        this.context = context;
    }

    public void Update()
    {
        AppSet.getClient(context).getAppSetIdInfo()
                .addOnSuccessListener(info -> value = info.getId())
                .addOnFailureListener(e -> Log.d(TAG, "App set ID unavailable: " + e));
    }

    public String GetValue()
    {
        return value;
    }
}
