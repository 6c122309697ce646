/*
 * Records each Wi-Fi Direct peer already seen, keyed by identifier, so callers can tell new peers
 * from repeats and look a device up again later. Hashtable rejects null keys and values with
 * NullPointerException.
 */
package com.talreren.mobilescan.wifidirect;

import android.net.wifi.p2p.WifiP2pDevice;

import java.util.Hashtable;

/**
 * Keeps track of detected Wi-Fi Direct devices, keyed by identifier.
 */
public class DeviceDictionary {

	private Hashtable<String, WifiP2pDevice> m_hashtableDeviceDiscoveredP2p;
	
	public DeviceDictionary() {
		m_hashtableDeviceDiscoveredP2p = new Hashtable<String, WifiP2pDevice>();
	}
	
	public int getSize() {
		return m_hashtableDeviceDiscoveredP2p.size();
	}
	
	public WifiP2pDevice getDevice (String identifier) {
		return m_hashtableDeviceDiscoveredP2p.get(identifier);
	}
	
	/**
	 * An unknown identifier yields "n/a" instead of null.
	 */
	public String getDeviceName(String identifier) {
		String strRetName = "n/a";
		
		WifiP2pDevice dev = m_hashtableDeviceDiscoveredP2p.get(identifier);
		if (dev != null) {
			strRetName = dev.deviceName;
		}
		
		return strRetName;
	}
	
	public boolean hasPeerBeenDiscovered(String identifier)
	{
		return m_hashtableDeviceDiscoveredP2p.containsKey(identifier);
	}
	
	public void indicatePeerHasBeenDiscovered(String identifier, WifiP2pDevice newDevice)
	{
		// Putting an existing identifier again replaces the stored device.
		m_hashtableDeviceDiscoveredP2p.put(identifier, newDevice);
	}
	
	public void clearPeerTrackingDictionary() {
		m_hashtableDeviceDiscoveredP2p.clear();
	}
}
