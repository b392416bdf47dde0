package com.caltaria.android.utils;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.caltaria.android.R;
import com.caltaria.android.services.Constants;

import java.text.DateFormat;
import java.util.Date;

public class DebugUtils {

    /**
     * Posts a notification on the status channel. With format set, the text's two %s take the
     * time and the profile. Debug-only messages are posted only while Constants.DEBUG is true.
     */
    public static void postNotification(Context context, String title, String text, boolean format, boolean debugOnly) {
        if (debugOnly && !Constants.DEBUG) {
            return;
        }
        if (format) {
            text = String.format(text, DateFormat.getTimeInstance().format(new Date()),
                    ProfileUtils.isManagedProfile(context) ? "protected" : "primary");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.STATUS_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text);
        int notificationId = (int) (new Date().getTime() / 1000L % Integer.MAX_VALUE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }
}
