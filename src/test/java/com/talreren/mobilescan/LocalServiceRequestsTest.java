/*
 * Drives the started app by posting to its local service while sending the system's Wi-Fi Direct
 * broadcasts to the application. After each broadcast, idling the main looper lets the app's
 * receiver handle it before the next assertion. A recording shadow notes which WifiP2pManager
 * calls reach the radio, and its static list is cleared before each test. Each test starts its own
 * app, and stop frees port 18625 afterwards so the tests can run one after another.
 */
package com.talreren.mobilescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.talreren.mobilescan.stubs.ShadowWifiDirectRadio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local service's requests, answered from the app's start, with the system's Wi-Fi Direct broadcasts sent as the device would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalServiceRequestsTest.RecordingRadio.class)
public class LocalServiceRequestsTest {
    private static final String PRINTER = "aa:00:00:00:00:01";
    private static final String SCANNER = "aa:00:00:00:00:02";

    /** Notes the calls that reach the Wi-Fi Direct radio. */
    @Implements(WifiP2pManager.class)
    public static class RecordingRadio extends ShadowWifiDirectRadio {
        /**
         * This list is static because Robolectric creates the shadow instances itself, and it is
         * shared by all tests, hence the clear before each one.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            calls.add("connect " + config.deviceAddress);
            // Each override records the call and then delegates to the base shadow, so the radio
            // behaves as it would without recording.
            super.connect(channel, config, listener);
        }

        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            calls.add("cancelConnect");
            super.cancelConnect(channel, listener);
        }

        @Implementation
        protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            calls.add("removeGroup");
            super.removeGroup(channel, listener);
        }

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            calls.add("discoverPeers");
            super.discoverPeers(channel, listener);
        }
    }

    private StartedApp started;

    @Before
    public void clearCalls() {
        RecordingRadio.calls.clear();
    }

    @After
    public void stop() throws Exception {
        // Null when a test failed before its app started, in which case calling stop would throw.
        if (started != null)
            started.stop();
    }

    /**
     * Builds a peer as the system's list would hold it; status takes WifiP2pDevice constants such
     * as AVAILABLE or CONNECTED.
     */
    private static WifiP2pDevice peer(String address, String name, String type, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.deviceName = name;
        device.primaryDeviceType = type;
        device.status = status;
        return device;
    }

    private void peersChanged(WifiP2pDevice... peers) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peers))));
        // The broadcast goes to the whole application, so it reaches whatever the app registered
        // for this action, and idle then runs that receiver.
        started.app.sendBroadcast(intent);
        StartedApp.idle();
    }

    /** A connection broadcast; with a group owner the group is formed, without one it is gone. */
    private void connectionChanged(WifiP2pDevice owner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        WifiP2pGroup group = new WifiP2pGroup();
        if (owner != null) {
            info.groupFormed = true;
            info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
            group.setOwner(owner);
        }
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group);
        started.app.sendBroadcast(intent);
        StartedApp.idle();
    }

    private String connectDevice(String address) throws Exception {
        // Returns only the reply's status field, so a reply without one throws JSONException.
        return new JSONObject(started.post("{\"method\":\"connectDevice\",\"deviceId\":\"" + address + "\"}")).getString("status");
    }

    @Test
    public void statusBecomesTheNotificationText() throws Exception {
        started = new StartedApp(true);
        // A body with a status field and no method sets the notification's text.
        started.post("{\"status\":\"Scanning page 2\"}");

        Notification notification = started.notification();
        assertEquals("Scanning page 2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("EXIT", notification.actions[0].title.toString());
    }

    @Test
    public void wifiDirectStartsOnTheFirstRequestAfterTheGrant() throws Exception {
        // With permissions withheld, Wi-Fi Direct must not start, so there is no discovery call
        // and no device to connect to.
        started = new StartedApp(false);
        started.post("{\"method\":\"searchScanner\"}");
        assertFalse(RecordingRadio.calls.contains("discoverPeers"));
        assertEquals("no device", connectDevice(PRINTER));

        // Granting alone changes nothing: the next request is what starts Wi-Fi Direct,
        // registering its broadcast receiver and calling discoverPeers.
        started.grantRequestedPermissions();
        started.post("{\"method\":\"searchScanner\"}");
        assertTrue(RecordingRadio.calls.contains("discoverPeers"));
        assertTrue(shadowOf(started.app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver.getClass().getSimpleName().equals("WiFiDirectBroadcastReceiver")));
    }

    @Test
    public void searchScannerListsPrinterAndScannerPeers() throws Exception {
        started = new StartedApp(true);
        assertEquals("{\"wifidirect\":[]}", started.post("{\"method\":\"searchScanner\"}"));

        // Six peers are sent: three printer or scanner types that are available, connected or
        // invited, one phone type, and two printers that are unavailable or failed. Only the first
        // three may come back, which checks both the type filter and the status filter.
        peersChanged(peer(PRINTER, "Office Printer", "3-0050F204-1", WifiP2pDevice.AVAILABLE),
                peer(SCANNER, "Desk Scanner", "00030050F2040002", WifiP2pDevice.CONNECTED),
                peer("aa:00:00:00:00:03", "Hall MFP", "3-0050F204-5", WifiP2pDevice.INVITED),
                peer("aa:00:00:00:00:04", "Phone", "10-0050F204-5", WifiP2pDevice.AVAILABLE),
                peer("aa:00:00:00:00:05", "Gone Printer", "3-0050F204-1", WifiP2pDevice.UNAVAILABLE),
                peer("aa:00:00:00:00:06", "Failed Printer", "3-0050F204-1", WifiP2pDevice.FAILED));

        JSONArray scanners = new JSONObject(started.post("{\"method\":\"searchScanner\"}")).getJSONArray("wifidirect");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < scanners.length(); i++)
            found.add(scanners.getJSONObject(i).getString("UUID") + " " + scanners.getJSONObject(i).getString("ty"));
        found.sort(null);
        assertEquals(Arrays.asList(PRINTER + " Office Printer", SCANNER + " Desk Scanner", "aa:00:00:00:00:03 Hall MFP"), found);
    }

    @Test
    public void connectDeviceInvitesADiscoveredPeerOnce() throws Exception {
        started = new StartedApp(true);
        started.post("{\"method\":\"searchScanner\"}");
        assertEquals("no device", connectDevice(PRINTER));

        peersChanged(peer(PRINTER, "Office Printer", "3-0050F204-1", WifiP2pDevice.AVAILABLE));
        // For an available peer the reply is invited, and a connect call reaches the radio.
        assertEquals("invited", connectDevice(PRINTER));
        assertTrue(RecordingRadio.calls.contains("connect " + PRINTER));

        RecordingRadio.calls.clear();
        // Once the peer shows as invited, connectDevice answers invited again without making a
        // second connect call.
        peersChanged(peer(PRINTER, "Office Printer", "3-0050F204-1", WifiP2pDevice.INVITED));
        assertEquals("invited", connectDevice(PRINTER));
        assertFalse(RecordingRadio.calls.contains("connect " + PRINTER));

        // A formed group owned by the peer makes it connected.
        connectionChanged(peer(PRINTER, "Office Printer", "3-0050F204-1", WifiP2pDevice.CONNECTED));
        assertEquals("connected", connectDevice(PRINTER));
    }

    @Test
    public void connectionBroadcastsKeepTheConnectedDevice() throws Exception {
        started = new StartedApp(true);
        started.post("{\"method\":\"searchScanner\"}");
        // A peer already marked connected in the peers list counts as connected without any
        // connection broadcast.
        peersChanged(peer(PRINTER, "Office Printer", "3-0050F204-1", WifiP2pDevice.CONNECTED),
                peer(SCANNER, "Desk Scanner", "3-0050F204-2", WifiP2pDevice.AVAILABLE));
        assertEquals("connected", connectDevice(PRINTER));

        // A new group owner replaces the connected device, so the scanner becomes connected and
        // the printer drops back to invited.
        connectionChanged(peer(SCANNER, "Desk Scanner", "3-0050F204-2", WifiP2pDevice.CONNECTED));
        assertEquals("connected", connectDevice(SCANNER));
        RecordingRadio.calls.clear();
        assertEquals("invited", connectDevice(PRINTER));

        // A broadcast without a group clears the connected device, so connecting the scanner
        // invites it again with a fresh connect call.
        connectionChanged(null);
        assertEquals("invited", connectDevice(SCANNER));
        assertTrue(RecordingRadio.calls.contains("connect " + SCANNER));
    }

    @Test
    public void requestsItCannotAnswer() throws Exception {
        started = new StartedApp(true);
        // The replies expected are an empty JSON object for a status post, an empty body for text
        // that is not JSON, and an empty list while no peer is known.
        assertEquals("{}", started.post("{\"status\":\"idle\"}"));
        assertEquals("", started.post("not json"));
        assertEquals("{\"wifidirect\":[]}", started.post("{\"method\":\"searchScanner\"}"));
    }

    @Test
    public void exitStopsTheServiceAndFinishesMainActivity() throws Exception {
        started = new StartedApp(true);
        // Fires the EXIT action's pending intent as a tap would. Idle runs the broadcasts this
        // causes, and awaitClosed then waits for port 18625 to close.
        started.notification().actions[0].actionIntent.send();
        StartedApp.idle();
        StartedApp.awaitClosed();

        // After EXIT, nothing listens on the port, the notification is gone and MainActivity is
        // finishing.
        assertFalse(StartedApp.listening());
        assertNull(started.notification());
        assertTrue(started.activity.isFinishing());

        Thread.sleep(500); // the service's thread clears its flag once startService has returned
        // The service must start again after an exit and answer an empty request with an empty
        // object.
        started.startCommand();
        assertEquals("{}", started.post("{}"));
    }

    @Test
    public void cancelWiFiDirectConnectLeavesNoDeviceConnected() throws Exception {
        started = new StartedApp(true);
        // A separate manager is used without HTTP, calling cancelWiFiDirectConnect and its service
        // listener directly.
        WifiScannerMgr scannerMgr = new WifiScannerMgr(started.app);
        scannerMgr.cancelWiFiDirectConnect(); // before Wi-Fi Direct has started there is nothing to cancel
        scannerMgr.initWifiDirectMgr();
        peersChanged(peer(PRINTER, "Office Printer", "3-0050F204-1", WifiP2pDevice.CONNECTED));
        assertTrue(scannerMgr.m_serviceListener.onServiceRequest("{\"method\":\"connectDevice\",\"deviceId\":\"" + PRINTER + "\"}").contains("connected"));

        RecordingRadio.calls.clear();
        // Cancelling reaches the radio as cancelConnect and removeGroup. Afterwards the printer is
        // no longer connected, and connecting to it gives invited.
        scannerMgr.cancelWiFiDirectConnect();
        StartedApp.idle();

        assertTrue(RecordingRadio.calls.containsAll(Arrays.asList("cancelConnect", "removeGroup")));
        assertTrue(scannerMgr.m_serviceListener.onServiceRequest("{\"method\":\"connectDevice\",\"deviceId\":\"" + PRINTER + "\"}").contains("invited"));
    }
}
