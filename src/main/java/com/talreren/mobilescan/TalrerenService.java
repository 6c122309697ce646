/*
 * Loads three native libraries the first time the class is used and exposes native calls to start
 * and stop the service, collect memory and write debug logs. Each message given to
 * onServiceRequestCallback goes first to the status handler and then to the listener, and the
 * listener's string becomes the return value.
 */
package com.talreren.mobilescan;

/**
 * Wraps the native TalrerenService library; native code calls back into onServiceRequestCallback.
 */
public class TalrerenService {
    public interface TalrerenServiceListener {
        String onServiceRequest(String message);
    }
    public interface TalrerenServiceStatusHandler {
        void onServiceRequest(String message);
    }

    private TalrerenServiceListener m_serviceListener;
    private TalrerenServiceStatusHandler m_serviceStatusHandler;

    static {
        // crypto and ssl are loaded before TalrerenService, in that order.
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("TalrerenService");
    }

    public TalrerenService(TalrerenServiceListener listener,TalrerenServiceStatusHandler statusHandler)
    {
        m_serviceListener = listener;
        m_serviceStatusHandler = statusHandler;
    }

    /**
     * Both handlers are called without a null check, so both must be set in the constructor; the
     * status handler always sees a message before the listener answers it.
     */
    public String onServiceRequestCallback(String message)
    {
        m_serviceStatusHandler.onServiceRequest(message);
        return m_serviceListener.onServiceRequest(message);
    }

    /**
     * The caller runs this on its own thread and treats the return as the native service having
     * ended.
     */
    public native int startService(String installPath, String androidAttr, int httpPort, int httpsPort, int bEnableHtml, int type);

    public static native void collectMemory();
    public static native void logDebug(String message);
    public native void stopService();
}
