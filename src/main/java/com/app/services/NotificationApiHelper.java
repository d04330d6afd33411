/*
 * Wraps the channel calls used by BackgroundService in static methods; newNotificationChannel
 * needs API 26 and is only called after BackgroundService checks the SDK version, while
 * getSystemService looks up a system service by class on the given service.
 */
package com.app.services;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.DoNotInline;
import androidx.annotation.RequiresApi;

public final class NotificationApiHelper {
    @RequiresApi(Build.VERSION_CODES.O)
    @DoNotInline
    static NotificationChannel newNotificationChannel(
            String channelId, String channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
    @DoNotInline
    static Object getSystemService(BackgroundService backgroundService, Class notificationManagerClass) {
        return backgroundService.getSystemService(notificationManagerClass);
    }

    private NotificationApiHelper() {
        // This class is non-instantiable.
    }
}
