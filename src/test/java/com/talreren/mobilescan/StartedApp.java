package com.talreren.mobilescan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app started as a tap on its icon starts it: MainActivity launched, the permissions it asks for
 * granted (or not), the service it asked for started, and its local service listening on 18625.
 */
final class StartedApp {
    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    final ServiceController<TalrerenServiceSevice> service;

    StartedApp(boolean grantPermissions) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs onCreate, so the permission request and startForegroundService have happened
        // by the next line.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        if (grantPermissions)
            grantRequestedPermissions();
        // getNextStartedService takes the intent MainActivity started, so the service gets
        // ACTION_START.
        service = Robolectric.buildService(TalrerenServiceSevice.class, shadowOf(app).getNextStartedService()).create();
        startCommand();
    }

    void grantRequestedPermissions() {
        shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /** Sends the start command and waits until the local service listens. */
    void startCommand() throws Exception {
        // Flags 0 and start id 1.
        service.startCommand(0, 1);
        // Waits at most 100 × 100 ms = 10 s. If the service never listens, this returns quietly
        // and the next post fails.
        for (int i = 0; i < 100 && !listening(); i++)
            Thread.sleep(100);
    }

    static boolean listening() {
        // Connecting succeeds only while something listens on 18625.
        try (Socket ignored = new Socket("127.0.0.1", 18625)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** POSTs body to the local service as a page on the phone would, then runs what it posted to the main looper. */
    String post(String body) throws IOException {
        // With setDoOutput(true), HttpURLConnection sends a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18625/").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(reply);
        }
        // Idled after the reply has been read, so work the request posted to the main looper is
        // done before the caller asserts.
        idle();
        return reply.toString(StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification notification() {
        // Notification id 1. Gives null while no such notification is shown.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /** Stops the local service as the EXIT action does, so that the port is free for the next start. */
    void stop() throws Exception {
        // The same ACTION_STOP broadcast the EXIT action sends.
        app.sendBroadcast(new Intent(TalrerenServiceSevice.ACTION_STOP));
        idle();
        awaitClosed();
    }

    static void awaitClosed() throws InterruptedException {
        // Waits at most 10 s for the port to close. Another start before that would find it still
        // held.
        for (int i = 0; i < 100 && listening(); i++)
            Thread.sleep(100);
    }
}
