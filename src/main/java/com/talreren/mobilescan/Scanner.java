package com.talreren.mobilescan;

/**
 * A scanner found by Wi-Fi Direct discovery; two scanners are the same when their device ids are.
 */
public class Scanner {
    public String m_deviceId;
    public String m_deviceName;
    public String m_ip;
    public String m_serialNumber;

    public Scanner(String deviceId, String deviceName, String ip, String serialNumber) {
        m_deviceId = deviceId;
        m_deviceName = deviceName;
        m_ip = ip;
        m_serialNumber = serialNumber;
    }

    @Override
    public boolean equals(Object obj) {
        // Only m_deviceId counts. A null m_deviceId throws NullPointerException here and in
        // hashCode.
        return obj instanceof Scanner && m_deviceId.equals(((Scanner) obj).m_deviceId);
    }

    @Override
    public int hashCode() {
        return m_deviceId.hashCode();
    }
}
