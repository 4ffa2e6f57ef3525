/*
 * Posts a notification that arrives ready-made in a broadcast: the Notification parcelled under
 * "notification" is shown with the int under "notification-id", or id 0 when that extra is absent.
 * Reusing an id replaces the notification already shown with it, and a NullPointerException is
 * logged and drops the broadcast.
 */
package com.telvenia.radioxdevel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PlanningNotificationPublisher extends BroadcastReceiver {
    private static final String TAG = PlanningNotificationPublisher.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = intent.getParcelableExtra("notification");
            int id = intent.getIntExtra("notification-id", 0);
            notificationManager.notify(id, notification);
        }catch(NullPointerException ex)
        {
            Log.e(TAG, ex.toString());
        }
    }
}
