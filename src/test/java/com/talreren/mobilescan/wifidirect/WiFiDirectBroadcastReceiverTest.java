/*
 * Checks that discovery-changed broadcasts reach the listener as
 * discoveryStateP2pStateChangedActive, with true for started and false for stopped, in the order
 * they arrive.
 */
package com.talreren.mobilescan.wifidirect;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The system's Wi-Fi Direct broadcasts, turned into the listener's calls. */
@RunWith(RobolectricTestRunner.class)
public class WiFiDirectBroadcastReceiverTest {
    @Test
    public void discoveryStartAndStopReachTheListener() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy implements the listener and logs each call as the method name plus its
        // first argument, so any other listener call would show up in the list.
        WiFiDevListener listener = (WiFiDevListener) Proxy.newProxyInstance(WiFiDevListener.class.getClassLoader(),
                new Class<?>[]{WiFiDevListener.class}, (proxy, method, args) -> calls.add(method.getName() + " " + args[0]));
        // The manager and channel are null here, because the discovery path under test uses only
        // the listener.
        WiFiDirectBroadcastReceiver receiver = new WiFiDirectBroadcastReceiver(null, null, listener);

        for (int state : new int[]{WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED})
            receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, state));

        assertEquals(Arrays.asList("discoveryStateP2pStateChangedActive true", "discoveryStateP2pStateChangedActive false"), calls);
    }
}
