package com.app.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MakeLog
{
    /**
     * Only fetches the preferences and writes nothing, so calls to it have no effect on stored
     * data.
     */
    public static void Log(Context context, String log)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the "logs" preference, or an empty string when nothing has been stored.
     */
    public static String GetLog(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String strLogs = prefs.getString("logs", "");
        return strLogs;
    }
}
