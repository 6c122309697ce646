/*
 * Callback contract through which WiFiDirectBroadcastReceiver reports Wi-Fi Direct state,
 * connection, group and per-peer status changes. In this program it is implemented by
 * ServiceWiFiDevListener in WifiScannerMgr. The receiver only sends peers whose type passes
 * DeviceTypeDetect.
 */
package com.talreren.mobilescan.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;

import java.util.Hashtable;

/**
 * Interface implemented to be able to receive WiFi Direct relevant information
 *
 */
public interface WiFiDevListener {

    public void p2pStateChangedEnabled(boolean bEnabled);

    public void connectionChangeDetected(boolean bConnected);

    public void peerInfoAvailable(WifiP2pInfo info);

    public void thisDeviceChangedAction(WifiP2pDevice newDevice);

    public void discoveryStateP2pStateChangedActive(boolean bActive);

    public void newP2pDevicesDetected(Hashtable<String, WifiP2pDevice> hashDevices);

    public void groupInfoAvailable(WifiP2pDevice owner, WifiP2pInfo info);

    /**
     * These are called once per printer or scanner peer on every peer-list broadcast, chosen by
     * the peer's current status, so the same device can be reported repeatedly.
     */
    public void deviceFailed(WifiP2pDevice device);
    public void deviceConnectTimeout(WifiP2pDevice device);
    public void deviceConnected(WifiP2pDevice device);
    public void deviceInvited(WifiP2pDevice device);
    public void deviceAvailable(WifiP2pDevice device);
    public void deviceUnavailable(WifiP2pDevice device);
}
