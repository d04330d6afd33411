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
     * Appends the text as one line to the "logs" preference. Synchronized, as the main thread and
     * the fetch thread log at once and a line could otherwise be lost.
     */
    public static synchronized void Log(Context context, String log)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("logs", GetLog(context) + log + "\n").commit();
    }

    /**
     * Returns the "logs" preference, or an empty string when nothing has been stored.
     */
    public static String GetLog(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("logs", "");
    }
}
