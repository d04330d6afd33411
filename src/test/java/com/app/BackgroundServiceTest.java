/*
 * Runs BackgroundService's fetch job against a local HTTP server and checks its effects. Each test
 * first sets the server's reply with answer, then calls runJob. It then checks the notification,
 * the stored preferences, the rescheduled job and the step log. The server thread and the test
 * thread share the static fields: queries, status and body.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.app.activity.NotificationActivity;
import com.app.services.BackgroundService;
import com.app.services.MakeLog;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    /**
     * Holds each request's raw query, appended on the server's thread. It is never cleared, so
     * tests read only the last entry.
     */
    private static final List<String> queries = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread in answer and read by the server's handler thread, hence
     * volatile. body must be set before the first request.
     */
    private static volatile int status;
    private static volatile String body;

    // The app reads WEB_SERVICES once, so the voucher service answers on one port for all tests.
    static {
        try {
            // Port 0 lets the system choose a free port. Binding to loopback keeps the server
            // local.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/get_voucher_notification.php", exchange -> {
                queries.add(exchange.getRequestURI().getRawQuery());
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body
                // instead.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            System.setProperty("WEB_SERVICES", "http://127.0.0.1:" + server.getAddress().getPort() + "/get_voucher_notification.php");
        } catch (Exception e) {
            // A failed start fails class loading, so every test in the class errors.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notificationManager = app.getSystemService(NotificationManager.class);
    }

    /**
     * The reply stays in force for all later requests until answer is called again.
     */
    private static void answer(int statusCode, String text) {
        status = statusCode;
        body = text;
    }

    /**
     * The 15 minutes here come back stored as 900 seconds (15 * 60) under "timeout_seconds".
     */
    private static String voucher(int id, int timestamp) {
        return "{\"timeout_minutes\":15,\"timestamp\":" + timestamp + ",\"notificationID\":" + id
                + ",\"brandName\":\"Acme\",\"notificationMessage\":\"Half price coffee\"}";
    }

    /** Runs the job as JobScheduler would and waits until its work on AsyncTask's serial executor is over. */
    private void runJob() throws InterruptedException {
        // No JobParameters are passed, so the job must not need them. Its work is only queued
        // here.
        Robolectric.buildService(BackgroundService.class).create().get().onStartJob(null);
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown runs only after the job's
        // queued work ends.
        AsyncTask.execute(done::countDown);
        // Fails the test if the job's work is not over within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void voucherIsShownAndOpensItsPage() throws Exception {
        // Seeds one shown ID so the test can check that it is sent and that 7 is appended after
        // it.
        prefs.edit().putString("shownIDS", "3").commit();
        answer(200, voucher(7, 5000));
        runJob();

        // The last query is this test's, because earlier tests' requests stay in the shared list.
        assertEquals("shownIDS=3&requestor=deals.example", queries.get(queries.size() - 1));
        // Notification ID 12 and channel "CH12" belong together, as the next checks show.
        Notification notification = shadowOf(notificationManager).getNotification(12);
        assertEquals("Get your Acme Voucher", shadowOf(notification).getContentTitle());
        assertEquals("Half price coffee", shadowOf(notification).getContentText());
        assertNotNull(notificationManager.getNotificationChannel("CH12"));
        assertEquals("3,7", prefs.getString("shownIDS", ""));
        assertEquals(5000, prefs.getInt("lastTimestamp", 0));
        assertEquals(900, prefs.getInt("timeout_seconds", 0));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(0));

        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://deals.example/vouchers/?id=7", intent.getStringExtra("pushNotifURL"));
    }

    @Test
    public void answerWithinTheTimeoutIsSkipped() throws Exception {
        // The gap 1900 - 1000 = 900 equals the answer's 15-minute timeout. The test expects no
        // notification, no new ID and the old timestamp. Even so, the timeout is still replaced by
        // 900.
        prefs.edit().putString("shownIDS", "3").putInt("lastTimestamp", 1000).putInt("timeout_seconds", 60).commit();
        answer(200, voucher(7, 1900));
        runJob();

        assertNull(shadowOf(notificationManager).getNotification(12));
        assertEquals("3", prefs.getString("shownIDS", ""));
        assertEquals(1000, prefs.getInt("lastTimestamp", 0));
        assertEquals(900, prefs.getInt("timeout_seconds", 0));
    }

    @Test
    public void emptyBodyOrErrorStatusShowsNothingAndLaterFetchesStillRun() throws Exception {
        answer(200, "");
        runJob();
        // This reply has a valid voucher but status 500, so only the status can be what stops it.
        answer(500, voucher(7, 5000));
        runJob();
        assertNull(shadowOf(notificationManager).getNotification(12));

        answer(200, voucher(7, 5000));
        runJob();
        // The same reply that failed under 500 now posts, so earlier failures leave no state that
        // blocks later fetches.
        assertNotNull(shadowOf(notificationManager).getNotification(12));
    }

    @Test
    public void stepLogHoldsTheJobsSteps() throws Exception {
        answer(200, voucher(7, 5000));
        runJob();

        String log = MakeLog.GetLog(app);
        // Each step must appear followed by "\n", so it matches a whole logged line. The whole log
        // is the failure message.
        for (String step : new String[] {"BackgroundService(onStartJob)", "Util.scheduleJob : Nougut above",
                "BackgroundService(getNotification)", "new:5000 - prev:0 - timeout: 900", "timestamp valid"}) {
            assertTrue(log, log.contains(step + "\n"));
        }
    }
}
