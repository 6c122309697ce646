package com.talreren.mobilescan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Random;

/**
 * Starts the app under Robolectric as a tap on its icon would, the user granting what it asks for, and
 * keeps it running until MainActivity finishes (the notification's EXIT action) or Ctrl-C. Run by the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        // A device has an ANDROID_ID, which Robolectric leaves unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        StartedApp started = new StartedApp(true);
        System.out.println("Local service listens on 127.0.0.1:18625");
        String shown = null;
        // isFinishing turns true once the Finish broadcast reaches MainActivity.
        while (!started.activity.isFinishing()) {
            // idleFor moves the looper clock on, so delayed posts run. The sleep gives the
            // service's own threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Notification notification = started.notification();
            String text = notification == null ? "(none)" : notification.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // Printed only on a change, so there is one line per new notification.
            if (!text.equals(shown)) {
                System.out.println("Notification: " + text);
                shown = text;
            }
        }
        System.out.println("MainActivity finished");
    }
}
