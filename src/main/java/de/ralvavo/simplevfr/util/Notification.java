/*
 * Posts a notification on one app channel, using the title's hash as its id and optionally opening
 * an activity on tap.
 */
package de.ralvavo.simplevfr.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.ralvavo.simplevfr.R;

public class Notification {
    private static final String CHANNEL_ID = "simplevfrMSG";

    /**
     * Shows a notification; a tap opens activity when it is given. A new notification with the
     * same title replaces the previous one.
     */
    public static void displayNotification(Context context, String title, String text, Class<?> activity) {
        // Channels exist only from API 26, and creating one that already exists with this id is
        // allowed, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        if (activity != null) {
            Intent intent = new Intent(context, activity);
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
            // closes the activities above an existing instance instead of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per activity class,
            // and FLAG_IMMUTABLE is required from Android 12 on.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Two different titles can share a hash code, and then the later notification replaces the
        // earlier one as well.
        NotificationManagerCompat.from(context).notify(title.hashCode(), builder.build());
    }
}
