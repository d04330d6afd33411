/*
 * On any broadcast it is registered for, records the event in the stored log and asks Util to
 * schedule the background fetch job.
 */
package com.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartServiceReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        MakeLog.Log(context, "StartServiceReceiver.onReceive");
        Util.scheduleJob(context);
    }


}
