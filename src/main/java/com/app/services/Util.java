package com.app.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Util {

    public static boolean isScheduled = false;
    private static SharedPreferences prefs;

    public static void scheduleJob(Context context) {
        // isScheduled is static, so it resets when the process restarts; within one process, later
        // calls are ignored until BackgroundService clears it.
        if(!isScheduled) {
            isScheduled = true;

            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored value is in seconds and defaults to 60, so the default gives 60000 ms and
            // therefore the 5-minute buffer.
            int timeout = prefs.getInt("timeout_seconds", 60) * 1000;
            int timeout_buffer = 60 * 1000; //1 min

            // With the default of 60 seconds this is always true unless the server sent a timeout
            // under one minute, including 0.
            if(timeout >= 60000){
                timeout_buffer = 5 * 60 * 1000; //5 mins and above timeout_buffer
            }

            ComponentName serviceComponent = new ComponentName(context, BackgroundService.class);
            // Job id 0 is fixed, so scheduling again replaces the existing job instead of adding a
            // second one.
            JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);

            //after lolipop 24 ajax can set periodic must greater then JobInfo.getMinPeriodMillis() default from documentation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The period is 15 minutes and the flex window is the period minus the buffer,
                // e.g. 900000 - 300000 = 600000 ms.
                builder.setPeriodic(900000L, 900000L - timeout_buffer);
                MakeLog.Log(context, "Util.scheduleJob : Nougut above");
                Log.i("appDebug", "Util.scheduleJob : Nougut above");
            }else{
                MakeLog.Log(context, "Util.scheduleJob : Below Nougut");
                Log.i("appDebug", "Util.scheduleJob : Below Nougut");
                // Before API 24 the buffer is the whole period, giving a 1 or 5 minute cycle.
                builder.setPeriodic(timeout_buffer);
            }

            JobScheduler jobScheduler;

            // Because getSystemService(Class) only works from API Level 23 and up,
            // we need to use the string-based lookup for users
            // with API Level 22 and lower.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // API Level 22 and lower:
                jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            } else {
                // native solution for API Level 23 and up:
                jobScheduler = context.getSystemService(JobScheduler.class);
            }

            jobScheduler.schedule(builder.build());
        }else{
            MakeLog.Log(context, "Util.scheduleJob : skipped");
            Log.i("appDebug", "Util.scheduleJob : skipped");
        }
    }
}
