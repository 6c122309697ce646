/*
 * Turns Wi-Fi Direct peer discovery into a list of scanners and answers JSON requests about them.
 * The constructor only checks for a P2P system service. initWifiDirectMgr must then run, with
 * permission granted, to build the WiFiDirectMgr, register its receiver and start discovery. Peer
 * reports reach ServiceWiFiDevListener: newP2pDevicesDetected feeds processNewDevices, which adds
 * one Scanner per new identifier, and its connection and invitation callbacks keep the manager's
 * current connected and invited devices up to date. ServiceListener reads m_scanners and those two
 * devices to answer searchScanner, getDeviceId and connectDevice.
 */
package com.talreren.mobilescan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.provider.Settings;

import com.talreren.mobilescan.wifidirect.WiFiDevListener;
import com.talreren.mobilescan.wifidirect.WiFiDirectMgr;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks Wi-Fi Direct scanners found by peer discovery and answers JSON requests from
 * TalrerenService about them.
 */
public class WifiScannerMgr {

    private static final String TAG = WifiScannerMgr.class.getName();
    // IP for WifiDirect connected Scanner  
    private static final String WIFI_DIRECT_IP = "192.168.223.1";  

    // Wifi Direct manager
    private WiFiDirectMgr m_wifiMgr;
    
    /**
     * Set once initWifiDirectMgr has built the manager and started discovery, so later calls do
     * nothing instead of building a second manager.
     */
    private boolean m_wifiMgrActive = false;

    // list of discovered scanners
    private final List<Scanner> m_scanners;

    private Context m_context;

    private boolean m_wifidirectSupport;
    private boolean m_stateWifiDirectActive;

    /**
     * Created in the constructor. Its onServiceRequest is the entry point for JSON requests.
     */
    public ServiceListener m_serviceListener;

    public WifiScannerMgr(Context context)
    {
        m_context = context;
        m_stateWifiDirectActive = false;

        m_scanners = new ArrayList<Scanner>();

        m_wifidirectSupport = isWifiDirectSupported(m_context);
        if (!m_wifidirectSupport) {
        	DLog.d(TAG, "wifidirect not support");
        }
        
        // create service listener
        m_serviceListener = new ServiceListener();
    }

    /* Check if the feature is supported on the device */
    public static boolean isWifiDirectSupported(Context c) {
        Object p2p = c.getSystemService(Context.WIFI_P2P_SERVICE);
        // getSystemService gives null when the device has no P2P service, and null fails
        // instanceof, so the result is false.
        return p2p instanceof WifiP2pManager;
    }

    /* Make sure permission is available on the system */
    public static boolean hasWifiDirectPermission(Context c) {
        int perm;
        // On Android 13 and later a granted NEARBY_WIFI_DEVICES is enough. Otherwise, and on every
        // older version, the check falls back to ACCESS_FINE_LOCATION.
        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ) {
            // For Android 13+ use the new permission
            perm = c.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        perm = c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (perm == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;


    }

    public boolean ifWifiDirectSupport()
    {
        return m_wifidirectSupport;
    }

    public boolean ifWifiDirectMgrActive()
    {
        return m_wifiMgrActive;
    }

    public void initWifiDirectMgr()
    {
        if (!m_wifidirectSupport) {
            return;
        }

        if (m_wifiMgrActive)
            return;

        // Without permission the active flag stays false, so the method can be called again once
        // permission is granted.
        if (hasWifiDirectPermission(m_context)) {
            m_wifiMgr = new WiFiDirectMgr(m_context, new ServiceWiFiDevListener());
            m_wifiMgr.createWifiP2PManager();
            m_wifiMgr.registerBroadcastReceiver();

            // Discovery runs asynchronously; its result is only logged, and the manager counts as
            // active whether or not discovery started.
            m_wifiMgr.discoverPeers(new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    DLog.d(TAG,"discoverPeersImpl success");
                }

                @Override
                public void onFailure(int reason) {
                    DLog.d(TAG, "discoverPeersImpl failure:" + reason);
                }
            });

            m_wifiMgrActive = true;
        }
        else {
        	DLog.d(TAG, "wifidirect not support: no location permission");
        }
    }

    public void cancelWiFiDirectConnect()
    {
        // Nothing is connected before initWifiDirectMgr has succeeded; m_wifiMgr is null until then.
        if (m_wifiMgr == null) {
            return;
        }
        // The three calls run in this order with no listeners, so their outcomes are not reported.
        m_wifiMgr.cancelConnectToPeer(null);
        m_wifiMgr.removeGroup(null);
        m_wifiMgr.disconnectFromPeer(null);
    }

    public void processNewDevices(Hashtable<String, WifiP2pDevice> hashtableNewDevices)
    {
        if (m_wifiMgr == null) {
            return; // safety...
        }
        // When the devices come from WiFiDirectBroadcastReceiver, the keys are peer device
        // addresses, so each Scanner's id is that address.
        Set<String> setOfIdentifiers = hashtableNewDevices.keySet();
        for (String identifier : setOfIdentifiers) {
            WifiP2pDevice p2pDev = hashtableNewDevices.get(identifier);
            
            // Only the first report of an identifier creates a Scanner. Later reports of the same
            // peer, even under a new name, change nothing here, because the dictionary already
            // holds it.
            if (!m_wifiMgr.m_deviceDic.hasPeerBeenDiscovered(identifier)) {
            	m_wifiMgr.m_deviceDic.indicatePeerHasBeenDiscovered(identifier, p2pDev);
            	
            	String strIP = WIFI_DIRECT_IP;
                // No serial number is known from discovery, so an empty one is passed.
                String strSerialNumber = "";
                String deviceName = p2pDev.deviceName;
                
                // A failure building one Scanner is printed and skipped, and the loop goes on with
                // the remaining devices.
                try {
                    Scanner scanner = new Scanner(identifier, deviceName, strIP, strSerialNumber);
                    updateOrAddScanner(scanner);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateOrAddScanner(Scanner scanner)
    {
        // indexOf matches by Scanner's equals, so an equal entry is replaced in place rather than
        // added twice.
        int idx = m_scanners.indexOf(scanner);
        if (idx == -1) {	// not present yet
            m_scanners.add(scanner);
        } else {
        	m_scanners.set(idx, scanner);
        	if (!scanner.m_deviceName.equals(m_scanners.get(idx).m_deviceName)) {
        		;
        	}
        }
    }
    
    private void clearScanner()
    {
        m_scanners.clear();
    }

    /**
     * Maps a WifiP2pManager failure code to a word for the invitation log. For example, BUSY gives
     * "Busy" and any unlisted code gives "Unknown reason".
     */
    private String GetReasonString(int reason) {

        if( WifiP2pManager.ERROR == reason) {
            return "Error";
        }
        else if( WifiP2pManager.P2P_UNSUPPORTED == reason) {
            return "Unsupported";
        }
        else if( WifiP2pManager.BUSY == reason) {
            return "Busy";
        }
        else
            return "Unknown reason";
    }

    public class ServiceListener implements TalrerenService.TalrerenServiceListener
    {
        /**
         * Returns "{}" when "method" is missing or unrecognised, or when connectDevice has no
         * deviceId. It returns an empty string if the request is not valid JSON. For example,
         * {"method":"searchScanner"} with one scanner gives {"wifidirect":[{"UUID":…,"ty":…}]}.
         */
        @Override
        public String onServiceRequest(String strRequest)
        {
            String strRet = "";

            try {
                JSONObject reqJson = new JSONObject(strRequest);
                JSONObject retJson = new JSONObject();

                if( reqJson.has("method") == false)
                    return retJson.toString();

                if( reqJson.getString("method").equals("searchScanner" ) ) {
                    JSONArray devices = new JSONArray();

                    for(Scanner s : m_scanners)
                    {
                        JSONObject device = new JSONObject();
                        device.put("UUID", s.m_deviceId);
                        device.put("ty", s.m_deviceName);
                        devices.put(device);
                    }

                    retJson.put("wifidirect", devices);
                }
                else if( reqJson.getString("method").equals("getDeviceId" ) )
                {
                    // Unlike the other methods, this returns the bare ANDROID_ID string, not a
                    // JSON object.
                    strRet = Settings.Secure.getString(m_context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    return strRet;
                }
                else if( reqJson.getString("method").equals("connectDevice" )
                        && reqJson.has("deviceId") )
                {
                    String deviceId = reqJson.getString("deviceId");

                    // Before initWifiDirectMgr m_wifiMgr is null and no device is known: "no device".
                    if (m_wifiMgr != null && m_wifiMgr.isConnectedToAnyDevice() && m_wifiMgr.getCurrentConnectedMAC().equals(deviceId) ) {
                        retJson.put("status", "connected");
                    } else {
                        if (m_wifiMgr != null && m_wifiMgr.m_deviceDic.hasPeerBeenDiscovered(deviceId)) {
                            // An invitation already pending to this device is not sent again, so
                            // repeated connectDevice calls do not flood the peer.
                            if (!m_wifiMgr.getCurrentInvitedMAC().equals(deviceId)) {
                                WifiP2pDevice tmpDevice = m_wifiMgr.m_deviceDic.getDevice(deviceId);
                                m_wifiMgr.sendInviteToPeer(tmpDevice, new WifiP2pManager.ActionListener() {
                                    @Override
                                    public void onSuccess() {
                                        DLog.d(TAG, "sendInviteToPeer success");
                                    }

                                    @Override
                                    public void onFailure(int reason) {
                                        DLog.d(TAG, "sendInviteToPeer failure：" + GetReasonString(reason));
                                    }
                                });
                            }
                            retJson.put("status", "invited");
                        } else
                            retJson.put("status", "no device");
                    }
                }

                strRet = retJson.toString();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return strRet;
        }
    }

    /**
     * Receives the Wi-Fi Direct events from the manager and keeps the manager's connected and
     * invited device state in step with them. It dereferences m_wifiMgr directly.
     */
    class ServiceWiFiDevListener implements WiFiDevListener {
        @Override
        public void thisDeviceChangedAction(WifiP2pDevice newDevice) {
            DLog.d(TAG, "thisDeviceChangedAction");
            return;
        }

        @Override
        public void p2pStateChangedEnabled(boolean bEnabled) {
            m_stateWifiDirectActive = bEnabled;
            DLog.d(TAG, "p2pStateChangedEnabled:" + bEnabled);
        }

        @Override
        public void connectionChangeDetected(boolean bConnected) {
            DLog.d(TAG, "connectionChangeDetected:" + bConnected);

            // On disconnect, both records are cleared, so the next connectDevice for that scanner
            // sends a fresh invitation.
            if (!bConnected)
            {
                m_wifiMgr.clearCurrentConnectedDevice();
                m_wifiMgr.clearCurrentInvitedDevice();
            }
        }

        @Override
        public void discoveryStateP2pStateChangedActive(boolean bActive) {
            DLog.d(TAG, "discoveryStateP2pStateChangedActive");
        }

        @Override
        public void newP2pDevicesDetected(Hashtable<String, WifiP2pDevice> hashDevices) {
            DLog.d(TAG, "newP2pDevicesDetected");

            processNewDevices(hashDevices);
        }

        @Override
        public void groupInfoAvailable(WifiP2pDevice owner, WifiP2pInfo info) {
            DLog.d(TAG, "groupInfoAvailable");

            // If a different owner now holds the group, the old connection is dropped first. The
            // owner then becomes the connected device, and any pending invitation ends.
            if (m_wifiMgr.isConnectedToAnyDevice()) {
                // Another device got connected
                if (!owner.deviceAddress.equals(m_wifiMgr.getCurrentConnectedMAC())) {
                    m_wifiMgr.clearCurrentConnectedDevice();
                }
            }

            m_wifiMgr.setCurrentConnectedDevice(owner);
            m_wifiMgr.clearCurrentInvitedDevice();
        }

        @Override
        public void peerInfoAvailable(WifiP2pInfo info) {
            DLog.d(TAG, "peerInfoAvailable:" );
            return;
        }

        @Override
        public void deviceConnected(WifiP2pDevice device) {
            DLog.d(TAG, "deviceConnected");
            // Clearing before setting makes the reported device replace any previous one.
            m_wifiMgr.clearCurrentConnectedDevice();
            m_wifiMgr.setCurrentConnectedDevice(device);
        }

        @Override
        public void deviceInvited(WifiP2pDevice device) {
            DLog.d(TAG, "deviceInvited");

            m_wifiMgr.setCurrentInvitedDevice(device);
        }

        @Override
        public void deviceAvailable(WifiP2pDevice device) {
            DLog.d(TAG, "deviceAvailable:" + device.deviceName);
        }

        @Override
        public void deviceUnavailable(WifiP2pDevice device) {
            DLog.d(TAG, "deviceUnavailable");
        }

        @Override
        public void deviceFailed(WifiP2pDevice device) {
            DLog.d(TAG, "deviceFailed");
        }

        @Override
        public void deviceConnectTimeout(WifiP2pDevice device) {
            DLog.d(TAG, "deviceConnectTimeout");
        }

        ServiceWiFiDevListener() {
        }
    }
}
