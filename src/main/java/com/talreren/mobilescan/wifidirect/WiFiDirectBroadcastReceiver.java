/*
 * Translates Wi-Fi Direct system broadcasts into WiFiDevListener calls. onReceive dispatches on
 * the intent action. Peer-list updates are filtered to printers and scanners. Each passing peer is
 * reported by status, and then the connected, invited and available ones are handed over in one
 * batch. Connection broadcasts report peer info, then connected or disconnected, then the group
 * owner when a group is present. Devices passed on are copies of the broadcast's objects.
 */
package com.talreren.mobilescan.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.talreren.mobilescan.DLog;

import java.util.Collection;
import java.util.Hashtable;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = WiFiDirectBroadcastReceiver.class.getName();

    private WifiP2pManager m_manager;
    private WifiP2pManager.Channel m_channel;
    private WiFiDevListener m_devListener;

    /**
     * The manager and channel are stored, but none of the shown handlers uses them.
     */
    WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, WiFiDevListener devListener) {
        m_manager = manager;
        m_channel = channel;
        m_devListener = devListener;
    }

    private void handlePeersListUpdate(WifiP2pDeviceList p2pDeviceList) {
        // Keyed by device address, so the listener's identifiers are MAC addresses.
        Hashtable<String, WifiP2pDevice> hashPeersDiscovered = new Hashtable<String, WifiP2pDevice>();

        Collection<WifiP2pDevice> listOfDevices = p2pDeviceList.getDeviceList();
        for (WifiP2pDevice devBss : listOfDevices) {
            // Peers that are not printers or scanners are dropped before any callback, so the
            // listener never hears of them.
            if (!DeviceTypeDetect.isPrinterOrScanner(devBss.primaryDeviceType)) {
                continue;
            }

            // A copy is passed on so listeners keep a device object of their own rather than the
            // one from the broadcast list.
            WifiP2pDevice devTmp = new WifiP2pDevice(devBss);
            // The per-status callbacks run before the batch below, so connected and invited state
            // is already recorded when newP2pDevicesDetected runs. A status outside these five
            // gets no callback.
            if (devBss.status == WifiP2pDevice.CONNECTED) {
                m_devListener.deviceConnected(devTmp);
            } else if (devBss.status == WifiP2pDevice.INVITED) {
                m_devListener.deviceInvited(devTmp);
            } else if (devBss.status == WifiP2pDevice.UNAVAILABLE) {
                m_devListener.deviceUnavailable(devTmp);
            } else if (devBss.status == WifiP2pDevice.FAILED) {
                m_devListener.deviceFailed(devTmp);
            } else if (devBss.status == WifiP2pDevice.AVAILABLE) {
                m_devListener.deviceAvailable(devTmp);
            }

            // Unavailable and failed peers get their status callback but are left out of the
            // batch.
            if (devBss.status == WifiP2pDevice.CONNECTED
                    || devBss.status == WifiP2pDevice.INVITED
                    || devBss.status == WifiP2pDevice.AVAILABLE) {
                hashPeersDiscovered.put(devBss.deviceAddress, devTmp);	// discovering important devices only
            }
        }

        // An update with no qualifying peer makes no newP2pDevicesDetected call, so an empty table
        // is never sent.
        if (hashPeersDiscovered.size() > 0) {
            m_devListener.newP2pDevicesDetected(hashPeersDiscovered);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            DLog.d(TAG, "WIFI_P2P_STATE_CHANGED_ACTION");

            // A missing extra reads as -1, which is neither enabled nor disabled and is only
            // logged.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                m_devListener.p2pStateChangedEnabled(true);
            } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                m_devListener.p2pStateChangedEnabled(false);
            } else {
                DLog.d(TAG, "onReceive(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).UNKNOWN!!");
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            DLog.d(TAG, "WIFI_P2P_PEERS_CHANGED_ACTION");

            WifiP2pDeviceList deviceList = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
            handlePeersListUpdate(deviceList);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            DLog.d(TAG, "WIFI_P2P_CONNECTION_CHANGED_ACTION");

            WifiP2pInfo peerInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            // A connection broadcast without P2P info produces no callback at all.
            if (peerInfo != null) {
                m_devListener.peerInfoAvailable(peerInfo);
                // A group owner address means a group has formed, so the listener hears
                // connected(true) before the group owner is reported. Without it, the broadcast
                // counts as a disconnect.
                if (peerInfo.groupOwnerAddress != null) {
                    m_devListener.connectionChangeDetected(true); // connected

                    WifiP2pGroup groupInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                    if (groupInfo != null) {
                        m_devListener.groupInfoAvailable(groupInfo.getOwner(), peerInfo);
                    } else {
                        DLog.d(TAG, "onReceive.groupInfoAvailable is NULL!!!");
                    }
                } else {
                    m_devListener.connectionChangeDetected(false); // disconnected
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            m_devListener.thisDeviceChangedAction(new WifiP2pDevice((WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)));
            DLog.d(TAG, "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            DLog.d(TAG, "WIFI_P2P_DISCOVERY_CHANGED_ACTION");

            int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
            // Any state other than discovery started, including a missing extra read as -1, is
            // reported as inactive.
            m_devListener.discoveryStateP2pStateChangedActive(state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED);
        }
    }

}
