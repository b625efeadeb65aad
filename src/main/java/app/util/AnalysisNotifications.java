/*
 * Sets up and removes the notification of a long-running analysis service. On platforms with
 * channels, createNotificationChannel must register the channel before a notification from
 * buildNotification is posted, and the two share one channel id string that must stay identical.
 * stop and cancelNotifications remove what was posted.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import app.resources2.BoolIds;

public abstract class AnalysisNotifications {
    public static void cancelNotifications(Context context) {
        try {
            NotificationManager nManager = ContextCompat.getSystemService(context, NotificationManager.class);
            // Cancels every notification this app posted, not only the analysis one; a missing
            // manager is swallowed.
            Objects.requireNonNull(nManager).cancelAll();
        } catch (Exception ignored) {
        }
    }

    public static NotificationCompat.Builder buildNotification(PendingIntent pendingIntent, Context context, String notificationText) {
        // The notification is ongoing and not auto-cancelled, so the user cannot swipe it away,
        // and its chronometer counts up from the notification's time.
        return new NotificationCompat.Builder(context, "Analyze your Chess Channel Id")
                .setSmallIcon(BoolIds.notificationIcon)
                .setContentTitle("Analyze your Chess")
                .setContentText(notificationText)
                .setPriority(Notification.PRIORITY_LOW)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false);
    }


    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
        if (notificationManager == null) {
            throw new NullPointerException("NotificationManager system service is null");
        }

        // The channel is created only when absent, so repeated calls keep the existing channel and
        // any settings the user changed.
        if (notificationManager.getNotificationChannel("Analyze your Chess Channel Id") == null) {
            notificationManager.createNotificationChannel(buildChannel());
        }
    }

    /**
     * Takes the service out of the foreground and removes its notification.
     */
    @SuppressWarnings("deprecation")
    public static void stop(Service service) {
        service.stopForeground(true);
    }

    private static NotificationChannel buildChannel() {
        // On platforms with channels, this importance, not the builder's low priority, decides how
        // the notification is shown.
        NotificationChannel serviceChannel = new NotificationChannel(
                "Analyze your Chess Channel Id", "Analyze your Chess Notification Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );

        serviceChannel.setDescription("Analyze your Chess Notification Channel Description");
        return serviceChannel;
    }
}
