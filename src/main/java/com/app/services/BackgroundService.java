/*
 * Runs a periodic job that asks a voucher web service for one notification and shows it when
 * enough time has passed since the last one. onStartJob hands the work to a background thread.
 * There, getNotification builds the request from the ids already shown and parses the JSON reply.
 * It compares the reply's timestamp with the stored one and, when due, calls
 * showVoucherNotification and saves the new id list and timestamp in the default shared
 * preferences. It also stores the server's timeout in seconds, which Util.scheduleJob reads to
 * size the next schedule, and after each fetch the job reports itself finished and schedules
 * itself again.
 */
package com.app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.app.R;
import com.app.activity.NotificationActivity;
import com.app.constant.AppConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BackgroundService extends JobService {

    /**
     * Static, so it is shared by every instance of the service; while it is true, getNotification
     * skips the request, and every branch and both catch blocks clear it again.
     */
    public static Boolean isAjaxNotificationFetch_inProgress = false;
    /**
     * Set when the instance is constructed, so it refers to this service and serves as the Context
     * for preferences, logging and the notification intent.
     */
    public Context context =  this;
    private SharedPreferences prefs;

    @Override
    public boolean onStartJob(final JobParameters params) {
        MakeLog.Log(getApplicationContext(), "BackgroundService(onStartJob)");
        Log.i("appDebug", "BackgroundService(onStartJob)");
        // The channel must exist before a notification can be posted on API 26 and up, and the
        // builder below targets the same "CH12" id.
        createNotificationChannel();
        // The network call cannot run on the main thread, so the fetch runs on the shared
        // AsyncTask executor and onStartJob returns at once.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getNotification();
                // Passing false tells the scheduler not to retry this run; the next run comes from
                // the rescheduling below.
                jobFinished(params, false);
                // The flag is cleared first so that scheduleJob does not skip the call; the job is
                // rescheduled only once it has finished, as scheduling a running job id stops it.
                Util.isScheduled = false;
                Util.scheduleJob(getApplicationContext()); // reschedule the job
            }
        });
        // Returning true tells the scheduler the job keeps working on another thread until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not retried; the next run depends
        // on the schedule set by Util.
        return false;
    }

    private void getNotification( ){
        String result = "";

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(!isAjaxNotificationFetch_inProgress){
            isAjaxNotificationFetch_inProgress = true;
            HttpURLConnection urlConnection = null;
            try {
                MakeLog.Log(context, "BackgroundService(getNotification)");

                String strBaseURL = AppConstant.BASED_URL.replace("https://", "");
                String shownIDSParam = prefs.getString("shownIDS","");
                // shownIDS is sent as the stored comma-separated list, e.g. "7,12", or as an empty
                // value before the first notification.
                String getParams = "shownIDS="+shownIDSParam+"&requestor="+strBaseURL;
                String strURL = AppConstant.WEB_SERVICES + "/?" + getParams;

                Log.i("appDebug", "shownIDSParam : " + shownIDSParam);
                Log.i("appDebug", strURL);
                urlConnection = (HttpURLConnection) new URL(strURL).openConnection();
                // getResponseCode sends the request; any status other than 200 is logged and ends
                // the fetch without changing stored state.
                int statusCode = urlConnection.getResponseCode();
                if (statusCode ==  200) {
                    Log.i("appDebug", "success");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    // readLine drops line breaks, so a multi-line JSON body is joined into one
                    // string, which JSONObject still parses.
                    while ((line = bufferedReader.readLine()) != null) {
                        result = result + line;
                    }
                    bufferedReader.close();

                    // An empty body means no notification is available; nothing is stored and the
                    // flag is cleared.
                    if(result.length() > 0){
                        JSONObject obj = new JSONObject(result);
                        // getInt throws if a key is missing or not a number; the general catch
                        // below logs it and clears the flag.
                        int timeout_minutes =   obj.getInt("timeout_minutes");
                        int timeout_seconds = timeout_minutes * 60;
                        int timestamp = obj.getInt("timestamp");
                        int prevTimestamp = prefs.getInt("lastTimestamp", 0);

                        MakeLog.Log(context, "new:" + timestamp + " - prev:" + prevTimestamp + " - timeout: " + timeout_seconds);
                        Log.i("appDebug","timestamp compare -- new:" + timestamp + " - prev: " + prevTimestamp + " - timeout: " + timeout_seconds);
                        // Stored before the timestamp check so Util.scheduleJob sees the latest
                        // timeout even when nothing is shown; e.g. 30 minutes becomes 1800.
                        prefs.edit().putInt("timeout_seconds", timeout_seconds ).commit();

                        // Example: timeout 1800, stored lastTimestamp 1000 and new timestamp 2900
                        // give 1900 > 1800, so the notification is shown; 2500 gives 1500 and is
                        // skipped. Before any notification the stored value defaults to 0, so the
                        // difference is the whole timestamp.
                        int timestamp_diff = timestamp - prevTimestamp;
                        if(timestamp_diff > timeout_seconds){
                            MakeLog.Log(context, "timestamp valid");
                            int returnedNotificationID = obj.getInt("notificationID");
                            // The voucher link uses the notificationID value as well.
                            int voucherID = obj.getInt("notificationID");
                            String strBrandName = obj.getString("brandName");
                            String strNotificationMsg =  obj.getString("notificationMessage");
                            //show notification.
                            String linkhref = AppConstant.BASED_URL + "/vouchers/?id=" + voucherID;
                            Log.i("appDebug","linkaction:" + linkhref);
                            showVoucherNotification("Get your " + strBrandName + " Voucher", strNotificationMsg, linkhref);

                            //save new notification id shown.
                            String strNewShownIDS;
                            // Appends the new id, e.g. "" becomes "12" and "7" becomes "7,12".
                            if(shownIDSParam != null && shownIDSParam.length() > 0){
                                strNewShownIDS = shownIDSParam + "," + returnedNotificationID;
                            }else{
                                strNewShownIDS = Integer.toString(returnedNotificationID);
                            }
                            prefs.edit().putString("shownIDS", strNewShownIDS).commit();
                            // The timestamp is saved only after a notification was posted, so
                            // skipped replies leave the comparison base unchanged.
                            prefs.edit().putInt("lastTimestamp", timestamp).commit();
                            Log.i("appDebug","done showing notification");
                        }else{
                            //wait for next schedule.
                            Log.i("appDebug","skip notification");
                        }

                        isAjaxNotificationFetch_inProgress = false;

                    }else{
                        isAjaxNotificationFetch_inProgress = false;
                        Log.i("appDebug", "no available notification");
                    }
                } else {
                    isAjaxNotificationFetch_inProgress = false;
                    Log.i("appDebug", "else error");
                }
            }
            catch (IOException e) {
                isAjaxNotificationFetch_inProgress = false;
                Log.i("appDebug", "IO error : " + e.getMessage());
            }
            catch (Exception e) {
                isAjaxNotificationFetch_inProgress = false;
                Log.i("appDebug", "Unknown error : " + e.getMessage());
            }
            finally {
                if(urlConnection != null){
                    // Runs on every outcome, including when the request throws before a response
                    // arrives.
                    urlConnection.disconnect();
                }
            }
        }
    }

    /*
        Show voucher notification
     */
    private void showVoucherNotification(String title, String message, String linkHref){
        try{
            // Must match the id registered in createNotificationChannel, or API 26+ devices will
            // not post the notification.
            String CHANNEL_ID = "CH12";
            Log.d("appDebug", "show voucher notification");

            Intent intent = new Intent(context, NotificationActivity.class);
            // The activity receives the full link under the "pushNotifURL" extra.
            intent.putExtra("pushNotifURL", "https://"+linkHref);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so a tap opens the latest voucher link.
            PendingIntent pendingIntent = PendingIntent.getActivity(BackgroundService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(BackgroundService.this, CHANNEL_ID);
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(BackgroundService.this);
            // The fixed id 12 makes each new voucher notification replace the previous one instead
            // of stacking.
            notificationManagerCompat.notify(12, builder.build());
        }
        catch(Exception e){
            Log.d("appDebug", e.getMessage());
            // Passed on, so the caller does not record the voucher as shown.
            throw e;
        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "CH12";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // On API 26+ the channel importance, not the builder's priority, decides how the
            // notification alerts.
            NotificationChannel channel = NotificationApiHelper.newNotificationChannel(CHANNEL_ID, "voucherNotification", importance);
            channel.setDescription("VoucherNotification");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager =(NotificationManager) NotificationApiHelper.getSystemService(this, NotificationManager.class );
            // Called on every job start; for an id that already exists the system keeps that
            // channel rather than adding another.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
