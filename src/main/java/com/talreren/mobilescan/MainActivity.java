/*
 * Starts the app from its launcher: onCreate asks for the Wi-Fi Direct, location and notification
 * permissions, registers a receiver that closes this activity on the finish action, starts the
 * foreground service with its start action and begins the certificate update. onDestroy
 * unregisters that receiver.
 */
package com.talreren.mobilescan;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * Launcher activity: asks for the Wi-Fi Direct and notification permissions, starts the foreground
 * service and the certificate update, and finishes when the service broadcasts Finish.
 */
public class MainActivity extends Activity {
    /**
     * The service broadcasts this action to close the activity, and the receiver registered in
     * onCreate filters on it.
     */
    public static final String ACTION_FINISH = "com.dynamosft.mobilescan.action.Finish";

    private final BroadcastReceiver m_finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request returns at once, so the service below starts before the user has answered;
        // the tests show Wi-Fi Direct starting only on a request made after the grant.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS}, 1);
        // Because the receiver is not exported, only broadcasts from within the app can close the
        // activity.
        registerReceiver(m_finishReceiver, new IntentFilter(ACTION_FINISH), Context.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent(this, TalrerenServiceSevice.class);
        intent.setAction(TalrerenServiceSevice.ACTION_START);
        startForegroundService(intent);
        CertUtil.UpdateCert();
    }

    @Override
    protected void onDestroy() {
        // This call must stay paired with the registration in onCreate, because unregistering a
        // receiver that is not registered throws.
        unregisterReceiver(m_finishReceiver);
        super.onDestroy();
    }
}
