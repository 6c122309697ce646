/*
 * Loads the native eSCL scanning library and its dependencies when the class is first used, and
 * exposes its calls. createScanInstance returns a long handle that the other native methods take
 * and destroyScanInstance releases. Scanned images arrive through onGetScanImage and go to the
 * handler given at construction.
 */
package com.talreren.mobilescan.escl;

public class eSCLScanJNI {

    static {
        // A library that cannot be found makes class initialisation fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("curl");
        System.loadLibrary("eSCLScan");
    }

    public interface eSCLScanHandle {
        void handleScanImage(byte[] imgBytes);
    }

    eSCLScanHandle m_imgHandle;

    public eSCLScanJNI(eSCLScanHandle handle) {
        m_imgHandle = handle;
    }

    public void onGetScanImage(byte[] imageData) {
        m_imgHandle.handleScanImage(imageData);
    }

    public native long createScanInstance(String hostURLName, int port, boolean isTLS);
    public native void destroyScanInstance(long instancePtr);

    public native String getCapabilities(long instancePtr);
    public native String[] newJob(long instancePtr, String jobParam);
    public native int getScanImage(long instancePtr, String jobURI, String jobParam);
}
