/*
 * Checks that a boot broadcast schedules the periodic fetch job with ID 0: a 15-minute interval
 * and a 10-minute flex. Util.isScheduled stops a second schedule in the same process. A stored
 * timeout under a minute shortens the flex.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.services.BackgroundService;
import com.app.services.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private Application app;
    private JobScheduler jobScheduler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        jobScheduler = app.getSystemService(JobScheduler.class);
        // The flag is static and can outlive a test, so it is reset so that each test starts
        // unscheduled.
        Util.isScheduled = false;
    }

    @Test
    public void bootSchedulesTheFetchJobOnceAProcess() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs only once the main looper drains the queued broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        JobInfo job = jobScheduler.getPendingJob(0);
        assertEquals(BackgroundService.class.getName(), job.getService().getClassName());
        assertEquals(900000L, job.getIntervalMillis());
        assertEquals(600000L, job.getFlexMillis());

        // After cancelAll the flag is still set, so scheduleJob adds nothing and no job 0 exists.
        jobScheduler.cancelAll();
        Util.scheduleJob(app);
        assertNull(jobScheduler.getPendingJob(0));
    }

    @Test
    public void timeoutUnderAMinuteLeavesAOneMinuteBuffer() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("timeout_seconds", 30).commit();
        Util.scheduleJob(app);
        // With 30 seconds stored, flex is 840000 ms, which is 14 minutes, one minute below the
        // 900000 ms interval.
        assertEquals(840000L, jobScheduler.getPendingJob(0).getFlexMillis());
    }
}
