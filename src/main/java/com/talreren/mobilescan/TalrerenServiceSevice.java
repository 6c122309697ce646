/*
 * Runs the native service as an Android foreground service with an ongoing notification. onCreate
 * wires a WifiScannerMgr listener and a status handler into a TalrerenService and registers a
 * receiver for the stop action. Each start command refreshes the notification and, unless the
 * service is already running, launches it on its own thread. Status messages from native code can
 * rewrite the notification text. The notification's EXIT button broadcasts the stop action, which
 * stops the native service, removes the notification and broadcasts a finish action.
 */
package com.talreren.mobilescan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TalrerenServiceSevice extends Service {
    /**
     * The receiver filter registers only ACTION_STOP.
     */
    public static final String ACTION_START = "com.dynamosft.mobilescan.action.START";
    public static final String ACTION_STOP  = "com.dynamosft.mobilescan.action.STOP";

    private TalrerenService m_service;
    private ServiceStatusHandler m_statusHandler;
    private WifiScannerMgr m_scannerMgr;
    /**
     * True from the moment a start command launches the native service until startService returns
     * or a stop is requested. It is volatile because the worker thread and the main thread both
     * write it.
     */
    private volatile boolean m_ServiceAlive = false;
    private NotificationManager m_notificationManager;
    private Context m_context;
    private static final String NOTIFICATION_CHANNEL_ID = "Talreren Service Status";
    private final BroadcastReceiver m_intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the stop action is registered in onCreate, so no other action reaches this
            // check.
            if (action.equals(ACTION_STOP)) {
                performStopServiceAction();
                stopForeground(true);
                // The finish broadcast goes out only after the native stop and the removal of the
                // notification.
                context.sendBroadcast(new Intent("com.dynamosft.mobilescan.action.Finish"));
            }
        }

        /**
         * Stops the service.
         */
        public void performStopServiceAction() {
            m_service.stopService();
            m_ServiceAlive = false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        m_context = getApplicationContext();
        m_scannerMgr = new WifiScannerMgr(m_context);
        m_statusHandler = new ServiceStatusHandler();
        // The scanner manager supplies the listener that answers native requests and the status
        // handler updates the notification, so both must exist before TalrerenService is built.
        m_service = new TalrerenService(m_scannerMgr.m_serviceListener, m_statusHandler);
        m_notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STOP);
        // Because the receiver is not exported, only this app's broadcasts reach it, including the
        // one sent by the EXIT button's PendingIntent.
        registerReceiver(m_intentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service enters the foreground on every start command, even when the native service
        // is already running; the empty second line is replaced later by status messages.
        setForeground("");
        File filesDirFile = getFilesDir();
        String exePath = FileUtil.getLibraryDirectory(m_context)+"/libTalrerenServiceExe.so";
        String cacheDir = getCacheDir().getAbsolutePath();
        final String filesDir = filesDirFile.getAbsolutePath();
        // Packs the executable path and the cache directory into one semicolon-separated string,
        // executable first.
        final String androidAttr = exePath + ";" + cacheDir;
        // The flag prevents a second native service on repeated start commands; it is set here,
        // before the thread starts, so a quick second start call sees it.
        if (!m_ServiceAlive) {
            m_ServiceAlive = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Passes 18625 as the HTTP port and 18626 as the HTTPS port; 18625 is also
                    // where DownloadFileFromURL posts its zip. The call holds this thread until
                    // the native service returns, and the flag is then cleared so a later start
                    // command can launch it again.
                    m_service.startService(filesDir + "/TalrerenService",androidAttr,18625, 18626, 0,0);
                    m_ServiceAlive = false;
                }
            });
            thread.start();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * With request code 1 and FLAG_UPDATE_CURRENT, repeated calls for the same action reuse a
     * single PendingIntent instead of creating more.
     */
    private PendingIntent retrieveAction(String action) {
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(m_context, 1,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void setForeground(String messageLine2) {
        // A notification can only be posted to a channel that exists; creating a channel with an
        // existing ID does not add a second one.
        createChannel();
        // Use the flag FLAG_ACTIVITY_CLEAR_TOP to avoid creating a new instance.
        Intent intent = new Intent(m_context, MainActivity.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification brings MainActivity forward through this PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(m_context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification =
                new NotificationCompat.Builder(m_context, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle("Talreren Service")
                        .setContentText(messageLine2)
                        .setOngoing(true)
                        .setSmallIcon(R.mipmap.dwt_logo)
                        .setVibrate(new long[]{0L})
                        .setSilent(true)
                        .setContentIntent(pendingIntent)
                        .setWhen(0L)
                        .addAction(
                                new NotificationCompat.Action.Builder(R.drawable.ic_stop_service,
                                        "EXIT", retrieveAction(ACTION_STOP))
                                        .build())
                        .build();
        // Cancel the notification when the user taps it
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Every call reuses ID 1, so each status message replaces the same notification instead of
        // adding a new one.
        startForeground(1/* notification must not be 0 */, notification);
    }

    /**
     * The channel's ID and visible name are the same string, and its zero vibration pattern and
     * default importance apply to every notification posted to it.
     */
    private void createChannel() {
        CharSequence name = NOTIFICATION_CHANNEL_ID;
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setVibrationPattern(new long[]{0L});
        m_notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        // Undoes the registerReceiver call made in onCreate.
        unregisterReceiver(m_intentReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound and is driven only through start commands and broadcasts.
        return null;
    }

    /**
     * Runs on every message from native code, before the listener answers it.
     */
    private class ServiceStatusHandler implements TalrerenService.TalrerenServiceStatusHandler
    {
        @Override
        public void onServiceRequest(String message)
        {
            try
            {
                // Wi-Fi Direct management is started on the first message where it is supported
                // and not yet active, and on no later message.
                if(m_scannerMgr.ifWifiDirectSupport() && !m_scannerMgr.ifWifiDirectMgrActive())
                {
                    m_scannerMgr.initWifiDirectMgr();
                }
                // A message that is not JSON is ignored; for example, {"status":"Ready"} sets the
                // notification's second line to Ready.
                JSONObject messageJson = new JSONObject(message);
                if (messageJson.has("status"))
                {
                    setForeground(messageJson.getString("status"));
                }
            }
            catch (JSONException ignored) {
            }
        }
    }
}
