/*
 * Wraps Android's Wi-Fi Direct service so the app can find, invite and drop nearby peers.
 * createWifiP2PManager must run first: it gets the manager and channel, cancels any leftover
 * connect, group and discovery, and builds the broadcast receiver and its intent filter. Callers
 * then register the receiver, discover peers, invite one peer through connect, and later cancel or
 * remove the group. The last connected and last invited peers are plain fields that callers set
 * and clear, and removeGroup, cancelConnectToPeer and discoverPeers also clear the connected one.
 * Framework results reach callers through the ActionListener they pass in.
 */
package com.talreren.mobilescan.wifidirect;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import androidx.core.app.ActivityCompat;

import com.talreren.mobilescan.DLog;

public class WiFiDirectMgr {
    private static final String TAG = WiFiDirectMgr.class.getName();
    /**
     * Used for the system service lookup, both permission checks and receiver registration.
     */
    private Context m_context = null;

    private WifiP2pManager m_p2pManager = null;
    private WifiP2pManager.Channel m_channel = null;
    private IntentFilter m_intentFilter = null;

    private WiFiDevListener m_wiFiDevListener = null;
    private WiFiDirectBroadcastReceiver m_wifiDirectBroadcastReceiver = null;

    /**
     * Public, and emptied by discoverPeers before each new discovery.
     */
    public DeviceDictionary m_deviceDic = new DeviceDictionary();

    /**
     * Null means no connection is tracked; isConnectedToAnyDevice and getCurrentConnectedMAC read
     * only this field, not framework state.
     */
    private WifiP2pDevice m_deviceConnectLast = null;
    private WifiP2pDevice m_deviceInvitedLast = null;

    public WiFiDirectMgr(Context context, WiFiDevListener wiFiDevListener) {
        // Resets the framework handles and tracked peers; the context and listener are assigned
        // after it.
        init();
        m_context = context;
        m_wiFiDevListener = wiFiDevListener;
    }

    private void init(){
        m_p2pManager = null;
        m_channel = null;
        m_intentFilter = null;
        m_deviceConnectLast = null;
        m_deviceInvitedLast = null;
        m_wifiDirectBroadcastReceiver = null;
    }

    public void createWifiP2PManager(){
        // The guard makes repeat calls do nothing, so one instance builds its channel and receiver
        // only once.
        if (m_p2pManager == null) {
            m_p2pManager = (WifiP2pManager) m_context.getSystemService(Context.WIFI_P2P_SERVICE);
            // Tying the channel to the main looper delivers the framework's listener callbacks on
            // the main thread.
            m_channel = m_p2pManager.initialize(m_context, m_context.getMainLooper(), null);

            // Cancelling a pending connect, removing any group and stopping discovery starts this
            // instance from idle. All three requests are asynchronous, and only the discovery
            // result is logged.
            cancelConnect(null);
            m_p2pManager.removeGroup(m_channel, null);
            m_p2pManager.stopPeerDiscovery(m_channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    DLog.d(TAG, "stopPeerDiscovery success");
                }

                @Override
                public void onFailure(int i) {
                    DLog.d(TAG, "stopPeerDiscovery failure:" + i);
                }
            });

            // The receiver sees only these five Wi-Fi Direct actions once
            // registerBroadcastReceiver registers it with this filter.
            m_intentFilter = new IntentFilter();
            m_intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            m_intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            m_intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            m_intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            m_intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

            // Sharing the same manager and channel lets the receiver query the framework and pass
            // peer events to the app's listener.
            m_wifiDirectBroadcastReceiver = new WiFiDirectBroadcastReceiver(m_p2pManager, m_channel, m_wiFiDevListener);
        }
    }

    public boolean isConnectedToAnyDevice(){
        return m_deviceConnectLast != null;
    }

    public String getCurrentConnectedMAC(){
        // Returns an empty string rather than null when no peer is tracked.
        String mac = "";
        if (m_deviceConnectLast != null)
            mac = m_deviceConnectLast.deviceAddress;
        return mac;
    }
    public void setCurrentConnectedDevice(WifiP2pDevice wiFiP2pDevice){
        m_deviceConnectLast = wiFiP2pDevice;
    }

    public void clearCurrentConnectedDevice(){
        m_deviceConnectLast = null;
    }

    public String getCurrentInvitedMAC(){
        String mac = "";
        if (m_deviceInvitedLast != null)
            mac = m_deviceInvitedLast.deviceAddress;
        return mac;
    }

    public void setCurrentInvitedDevice(WifiP2pDevice wiFiP2pDevice){
        m_deviceInvitedLast = wiFiP2pDevice;
    }

    public void clearCurrentInvitedDevice(){
        m_deviceInvitedLast = null;
    }

    public void registerBroadcastReceiver(){
        // Does nothing until createWifiP2PManager has built the manager and receiver.
        if (m_p2pManager != null && m_wifiDirectBroadcastReceiver != null){
            m_context.registerReceiver(m_wifiDirectBroadcastReceiver, m_intentFilter);
        }
    }

    public void unregisterBroadcastReceiver(){
        if (m_p2pManager != null && m_wifiDirectBroadcastReceiver != null){
            // Android throws when the receiver was never registered; catching and logging lets
            // callers unregister without tracking that.
            try {
                m_context.unregisterReceiver(m_wifiDirectBroadcastReceiver);
            }catch (Exception ex){
                DLog.d(TAG, "Error unregistering receiver, reason: " + ex.getMessage());
            }
        }
    }

    public void removeGroup(WifiP2pManager.ActionListener actionListener){
        if (m_p2pManager != null) {
            m_p2pManager.removeGroup(m_channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    // The tracked connection is cleared only on success; on failure it stays set.
                    m_deviceConnectLast = null;
                    if (actionListener != null)
                        actionListener.onSuccess();
                }

                @Override
                public void onFailure(int i) {
                    if (actionListener != null)
                        actionListener.onFailure(i);
                }
            });
        }
    }

    public void discoverPeers(WifiP2pManager.ActionListener actionListener){
        if (m_p2pManager != null) {
            // The device dictionary and connected peer are reset before the permission check, so
            // they are cleared even when discovery never starts.
            m_deviceDic.clearPeerTrackingDictionary();
            clearCurrentConnectedDevice();

            // Without fine-location permission the method returns silently and the caller's
            // listener is never called.
            if (ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            m_p2pManager.discoverPeers(m_channel, actionListener);
        }
    }

    public void disconnectFromPeer(WifiP2pManager.ActionListener actionListener){
        if (m_p2pManager != null && m_wifiDirectBroadcastReceiver != null){
            // The connect is cancelled before the group is removed. Unlike removeGroup, this path
            // leaves m_deviceConnectLast as it was.
            cancelConnect(null);
            m_p2pManager.removeGroup(m_channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (actionListener != null)
                        actionListener.onSuccess();
                }

                @Override
                public void onFailure(int i) {
                    if (actionListener != null)
                        actionListener.onFailure(i);
                }
            });
        }
    }

    /**
     * Has no null guard on the manager, so it must run only after createWifiP2PManager has set it.
     */
    private void cancelConnect(WifiP2pManager.ActionListener actionListener){
        m_p2pManager.cancelConnect(m_channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                if (actionListener != null)
                    actionListener.onSuccess();
            }

            @Override
            public void onFailure(int i) {
                if (actionListener != null)
                    actionListener.onFailure(i);
            }
        });
    }

    public void cancelConnectToPeer(WifiP2pManager.ActionListener actionListener){
        if (m_p2pManager != null){

            cancelConnect(new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    if (actionListener != null)
                        actionListener.onSuccess();
                }

                @Override
                public void onFailure(int i) {
                    if (actionListener != null)
                        actionListener.onFailure(i);
                }
            });

            // Cleared at once, before the cancel result arrives and whether or not it succeeds.
            m_deviceConnectLast = null;
        }
    }

    /**
     * The device must be non-null, and createWifiP2PManager must already have run, since the
     * manager is used here without a guard.
     */
    public void sendInviteToPeer(WifiP2pDevice device, WifiP2pManager.ActionListener actionListener) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;

        // Push-button stays the setup method when the peer reports no WPS method at all.
        config.wps.setup = WpsInfo.PBC;
        // The lowest owner intent asks the framework to let the peer become group owner.
        config.groupOwnerIntent = WifiP2pConfig.GROUP_OWNER_INTENT_MIN;

        // pick the WPS method the peer supports, preferring push-button
        if (device.wpsPbcSupported()) {
            config.wps.setup = WpsInfo.PBC;
        } else if (device.wpsKeypadSupported()) {
            config.wps.setup = WpsInfo.KEYPAD;
        } else if (device.wpsDisplaySupported()) {
            config.wps.setup = WpsInfo.DISPLAY;
        } else {
            DLog.d(TAG, "WPS support FLAG not configured!!!");
        }

        // As in discoverPeers, a missing permission returns silently without calling the listener.
        if (ActivityCompat.checkSelfPermission(m_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Success here means only that the framework accepted the request; the connection outcome
        // arrives later as a broadcast to the receiver.
        m_p2pManager.connect(m_channel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                if (actionListener != null)
                    actionListener.onSuccess();
            }

            @Override
            public void onFailure(int i) {
                if (actionListener != null)
                    actionListener.onFailure(i);
            }
        });
    }
}
