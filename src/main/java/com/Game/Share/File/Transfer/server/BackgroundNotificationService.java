/*
 * Shows a foreground transfer notification that summarizes the shared task store, and takes it
 * down again, all in response to start intents. Callers send action launch_notification with int
 * extra type and long extra size. Any other action, or a null intent, drops the foreground state,
 * and a stop_self extra also stops the service once the action is handled. showNotification stores
 * the type, fills a custom RemoteViews layout from TaskGroupStore counts and total size, and
 * promotes the service with startForeground under one fixed id. onDestroy also removes the
 * notification so that it does not outlive the service.
 */
package com.Game.Share.File.Transfer.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.Game.Share.File.Transfer.R;
import com.Game.Share.File.Transfer.ReceiveActivity;
import com.Game.Share.File.Transfer.SendActivity;
import com.Game.Share.File.Transfer.WebTransferActivity;

import app.transfer.Analytics;
import app.transfer.SizeFormatter;

import xyz.alsanex.sharesdk.task.TaskGroupStore;

public class BackgroundNotificationService extends Service {
    /**
     * Last non-zero type accepted by showNotification.
     */
    private int notificationType;

    /**
     * On O and later the service is started with a stop_self extra and no action, so
     * onStartCommand takes the remove branch and then calls stopSelf. Earlier versions stop the
     * service directly.
     */
    public static void startOrStopService(Context context) {
        Intent intent = new Intent(context, BackgroundNotificationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("stop_self", true);
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // remove_notification and any unrecognised action do the same thing: they leave
            // foreground state and remove the notification.
            if ("launch_notification".equals(intent.getAction())) {
                showNotification(intent);
            } else if ("remove_notification".equals(intent.getAction())) {
                removeForegroundNotification();
            } else {
                removeForegroundNotification();
            }
            // Checked after the action branch, so a single intent can both update the notification
            // and end the service.
            if (intent.hasExtra("stop_self")) {
                stopSelf();
            }
        } else {
            Analytics.logEvent("Exception_notification", "intent null");
            removeForegroundNotification();
            stopSelf();
        }
        // With START_NOT_STICKY, a killed process does not recreate the service until another
        // start intent arrives.
        return START_NOT_STICKY;
    }

    private void showNotification(Intent intent) {
        NotificationManager notificationManager;
        Notification notification;
        int type = intent.getIntExtra("type", 0);
        // 0 is the default when the extra is missing, so a launch intent without a type is logged
        // and ignored, and any earlier notification stays as it was.
        if (type == 0) {
            Analytics.logEvent("Exception_notification", "unknown type");
            return;
        }
        notificationType = type;
        // size acts as a status code. -1 and -2 select special text and colour, and any other
        // value, including the default 0, gets the third variant.
        long size = intent.getLongExtra("size", 0);
        // type 1 opens the send screen, type 2 the receive screen, anything else the web transfer screen
        Intent contentIntent = new Intent(BackgroundNotificationService.this,
                type == 1 ? SendActivity.class : type == 2 ? ReceiveActivity.class : WebTransferActivity.class)
                .putExtra("entry", intent.getBooleanExtra("entry", false));
        // The fixed request code together with FLAG_UPDATE_CURRENT means each launch replaces the
        // extras of the same PendingIntent, so a tap always uses the latest type and entry flag.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                BackgroundNotificationService.this, 12345,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.dt);
        // Example: size -2 selects string c7 and colour #ffa700, while size 500 selects iz with
        // #323232.
        String statusText = getString(size == -1 ? R.string.iv : size == -2 ? R.string.c7 : R.string.iz);
        remoteViews.setTextViewText(R.id.oi, statusText);
        int color = size == -1 ? getResources().getColor(R.color.ag) : Color.parseColor(size == -2 ? "#ffa700" : "#323232");
        remoteViews.setTextColor(R.id.oi, color);
        // Formatted with the active task count and total size as they stand when this intent is
        // handled. The text is not refreshed until another launch intent arrives.
        String summaryText = getResources().getString(R.string.a,
                TaskGroupStore.countActiveTasks(),
                SizeFormatter.format(TaskGroupStore.getTotalSize())
        );
        remoteViews.setTextViewText(R.id.ge, summaryText);
        String progressText = getResources().getString(R.string.gl);
        // Appends done/active after the label, e.g. 3 of 5 finished gives ": 3/5".
        progressText += (": " + TaskGroupStore.countDoneTasks() + "/" + TaskGroupStore.countActiveTasks());
        remoteViews.setTextViewText(R.id.jc, progressText);
        // Channel id Transfer must match the id in buildChannel, or the notification has no valid
        // channel on O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(BackgroundNotificationService.this, "Transfer");
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentPendingIntent)
                .setCustomContentView(remoteViews);
        notification = builder.build();
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created before every notify. Creating an existing id again leaves the
            // user's settings unchanged. notify and startForeground share id 46456, so they update
            // one notification instead of adding a second.
            notificationManager.createNotificationChannel(buildChannel());
            notificationManager.notify(46456, notification);
        }
        // Runs on every version, so the service is promoted to the foreground while transfers are
        // shown.
        startForeground(46456, notification);
    }

    private NotificationChannel buildChannel() {
        // Low importance with vibration and lights off keeps repeated progress updates silent.
        NotificationChannel channel = new NotificationChannel("Transfer", "Transfer", NotificationManager.IMPORTANCE_LOW);
        channel.enableVibration(false);
        channel.enableLights(false);
        return channel;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeForegroundNotification();
    }

    private void removeForegroundNotification() {
        // Removes the notification as well as the foreground state. The service keeps running
        // unless stopSelf follows.
        stopForeground(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Only logs; the notification and service are left as they are when the app's task is
        // removed.
        Log.i("jofwojfol", "onTaskRemoved: ");
    }
}
