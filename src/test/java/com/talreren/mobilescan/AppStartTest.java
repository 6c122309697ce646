/*
 * Checks a start end to end: with ANDROID_ID set and permissions granted, getDeviceId posted over
 * HTTP returns that id, and the foreground notification carries the service's title.
 */
package com.talreren.mobilescan;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private StartedApp started;

    @After
    public void stop() throws Exception {
        // Frees port 18625 so the next test's start can listen again.
        started.stop();
    }

    @Test
    public void launchStartsTheServiceThatAnswersOverHttp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3a9c0e21d4b786");
        started = new StartedApp(true);

        assertEquals("5f3a9c0e21d4b786", started.post("{\"method\":\"getDeviceId\"}"));
        assertEquals("Talreren Service", started.notification().extras.getString(Notification.EXTRA_TITLE));
    }
}
