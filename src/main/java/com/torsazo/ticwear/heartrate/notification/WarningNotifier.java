/*
 * Posts heart-rate warning notifications on one high-importance channel, and on Android O and
 * later creates that channel if it does not exist yet. Each warning for a resting upper or lower
 * limit gets its own rotating id between 4001 and 5000 under the tag "warning_notify". The limit
 * reminder is a single ongoing notification with the fixed id 4000 under the same tag, and
 * cancelWarning removes it. Both kinds open activities through PendingIntents that carry the event
 * or limit details as extras.
 */
package com.torsazo.ticwear.heartrate.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torsazo.health.common.data.pojo.DataType;
import com.torsazo.ticwear.heartrate.HrWarningActivity;
import com.torsazo.ticwear.heartrate.HrWarningDetailActivity;
import com.torsazo.wear.heartrate.aw.R;

import java.util.concurrent.TimeUnit;

public class WarningNotifier {

    /**
     * Last warning id used. It is static, so the rotation is per process and starts again from
     * 4001 when the process restarts.
     */
    private static int notificationId = 4001;

    /**
     * Removes only the ongoing limit reminder (id 4000); warnings posted by showWarning keep their
     * own ids and stay.
     */
    public static void cancelWarning(Context context) {
        NotificationManagerCompat.from(context).cancel("warning_notify", 4000);
    }

    /**
     * Only the resting upper-limit and lower-limit warning types produce a notification. eventId
     * goes to the detail screen, and threshold is formatted into the text.
     */
    public static void showWarning(Context context, int eventId, int warningType, int threshold) {
        boolean isUpper = warningType == DataType.HeartRateWarningRestUpperLimit.getTypeCode();
        boolean isLower = warningType == DataType.HeartRateWarningRestLowerLimit.getTypeCode();
        if (!isUpper && !isLower) {
            return;
        }
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // Wrap example: with notificationId at 4999 the next call uses 5000, and the call after
        // that resets to 4001 and first clears every notification this app shows, including the
        // 4000 reminder, so at most a thousand warnings pile up.
        if (notificationId >= 5000) {
            notificationId = 4001;
            notificationManager.cancelAll();
        } else {
            notificationId++;
        }
        Intent intent = new Intent(context, HrWarningDetailActivity.class);
        intent.putExtra("warning_id", eventId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id is also the request code, so each warning gets its own PendingIntent; with a
        // shared code, FLAG_UPDATE_CURRENT would replace the warning_id extra of earlier warnings.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        String des;
        if (isUpper) {
            des = context.getString(R.string.hr_warning_upper_complete, threshold);
        } else {
            des = context.getString(R.string.hr_warning_lower_complete, threshold);
        }
        String channelId = "warning_Channel";
        // Tapping the warning dismisses it, it stays on the watch because it is local only, and it
        // is withdrawn after one day.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setContentText(des)
            .setSmallIcon(R.drawable.ic_heartrate_small)
            .setAutoCancel(true)
            .setLocalOnly(true)
            .setWhen(System.currentTimeMillis())
            .setTimeoutAfter(TimeUnit.DAYS.toMillis(1))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent);
        // Notification channels exist only from Android O on. The channel is created once with
        // high importance and public lock-screen visibility; if it already exists, it is left
        // untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.heart_app_label);
            NotificationChannel nc = notificationManager.getNotificationChannel(channelId);
            if (nc == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
                notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Notification notification = builder.build();
        // The tag plus the rotating id keeps each warning as a separate entry next to the
        // reminder.
        NotificationManagerCompat.from(context).notify("warning_notify", notificationId, notification);
    }

    /**
     * Shows the ongoing limit reminder, passing limitType, value and start time to
     * HrWarningActivity. Each call replaces the previous reminder because the id is always 4000.
     */
    public static void showLimitReminder(Context context, int limitType, long time, int value) {
        Intent intent = new Intent(context, HrWarningActivity.class);
        intent.putExtra("limit_type", limitType);
        intent.putExtra("value", value);
        intent.putExtra("start_time", time);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fixed request code 1001 with FLAG_UPDATE_CURRENT means the latest call's extras
        // replace those in any earlier reminder intent.
        PendingIntent pendingIntent =
            PendingIntent.getActivity(context, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = "warning_Channel";
        // The reminder is ongoing and not auto-cancelled, so it stays until cancelWarning or the
        // wrap-around cancelAll in showWarning removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setContentText(context.getString(R.string.hr_warning_notification_des))
            .setSmallIcon(R.drawable.ic_heartrate_small)
            .setAutoCancel(false)
            .setLocalOnly(true)
            .setOngoing(true)
            .setWhen(System.currentTimeMillis())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // This is the same channel setup as in showWarning; whichever method runs first creates
        // the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.heart_app_label);
            NotificationChannel nc = notificationManager.getNotificationChannel(channelId);
            if (nc == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
                notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Notification notification = builder.build();
        NotificationManagerCompat.from(context).notify("warning_notify", 4000, notification);
    }
}
