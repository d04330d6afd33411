package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.app.services.MakeLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: runs the app under Robolectric, doing only Android's and the user's part.
 * Not in the default test run; start it with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast, so the boot receiver has scheduled the
        // job before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Runs the job that JobScheduler now holds, as JobScheduler would.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(0);
        System.out.println("scheduled: " + job);
        // The service class is taken from the pending job, so the run follows whatever the boot
        // receiver scheduled.
        Class<? extends Service> serviceClass = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
        ((JobService) Robolectric.buildService(serviceClass).create().get()).onStartJob(null);
        // The job's work runs on AsyncTask's serial executor: it is over once a later task runs.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        // A timeout is not treated as a failure here; the run goes on and prints whatever state it
        // reached.
        done.await(10, TimeUnit.SECONDS);

        // This is the same notification id that the tests look up.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(12);
        if (notification == null) {
            System.out.println("no notification");
        } else {
            System.out.println("notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
            // The user taps the notification.
            notification.contentIntent.send();
            // Robolectric records the activity that send() starts instead of launching it, so it
            // is built by hand from that intent.
            Intent intent = shadowOf(app).getNextStartedActivity();
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ViewGroup content = Robolectric.buildActivity(activityClass, intent).setup().get().findViewById(android.R.id.content);
            System.out.println("page: " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }
        // The step log is printed whether or not a notification was shown.
        System.out.println("log:\n" + MakeLog.GetLog(app));
    }
}
