/*
 * Builds low-importance notifications, each on its own channel (GPS_01 or USB_01) that is
 * registered with the NotificationManager before the notification is built. Both use the
 * notificationTitle title and auto-cancel. BuildVersion.isNewVersion() chooses the icon, and for
 * GPS also the text.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import build.BuildVersion;
import com.mivolix.android.safefleet.R;

public class NotificationHelper {

    public static Notification createGpsNotification(Context context){
        String CHANNEL_ID = "GPS_01";
        // NotificationChannel and the Builder constructor that takes a channel id exist only from
        // API level 26, so callers must run on that level or later.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "GPS",
                NotificationManager.IMPORTANCE_LOW);


        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            // Creating a channel that already exists under the same id is allowed, so repeating
            // this on each call is harmless. The channel must exist before a notification posted
            // on it can show.
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.notificationTitle))
                .setAutoCancel(true);
        if (BuildVersion.isNewVersion()) {
            builder.setSmallIcon(R.drawable.new_version_icon);
            builder.setContentText(context.getString(R.string.gpsTextNewVersion));
        } else {
            builder.setContentText(context.getString(R.string.gpsText));
            builder.setSmallIcon(R.drawable.notification_icon);
        }
        return builder.build();
    }

    public static Notification createUsbNotification(Context context){
        String CHANNEL_ID = "USB_01";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                "USB",
                NotificationManager.IMPORTANCE_LOW);


        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID).setContentTitle(context.getString(R.string.notificationTitle))
                .setContentText(context.getString(R.string.usbText))
                .setAutoCancel(true);
        builder.setSmallIcon(BuildVersion.isNewVersion() ? R.drawable.new_version_icon : R.drawable.notification_icon);
        return builder.build();
    }
}
