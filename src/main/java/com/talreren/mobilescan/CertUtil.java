/*
 * Starts a background task that downloads a certificate zip and posts it to the local service.
 */
package com.talreren.mobilescan;

public class CertUtil {
    private static final String TAG = MainActivity.class.getName();

    public static void UpdateCert(){
        new DownloadFileFromURL().execute("https://downloads.example/DWT/Resources/dist/cert.zip");
    }
}
