/*
 * Runs the print server as a sticky foreground service. onCreate replaces the shared GlobalData
 * and WS_Server, creates the notification channel where needed, and posts an ongoing notification
 * that opens SettingsActivity. onDestroy stops the static HTTP server and clears both it and
 * GlobalData.serviceIntent.
 */
package com.weltetia.notificationicon;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.weltetia.notificationicon.Activities.SettingsActivity;

/**
 * Keeps the print server running: the WebSocket server on port 9015 and an ongoing notification
 * whose tap opens the settings.
 */
public class ServiceSocket extends Service {
    private static final String CHANNEL_ID = "print_server";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalData.data = new GlobalData(this);
        GlobalData.dataServer = new WS_Server(this);

        // Notification channels exist only from Android 8.0 (API 26); on older versions
        // NotificationCompat ignores the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The server field is static and may already be null, so it is checked before stopping.
        if (WS_Server.mAsyncHttpServer != null) {
            WS_Server.mAsyncHttpServer.stop();
            WS_Server.mAsyncHttpServer = null;
        }
        GlobalData.serviceIntent = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
