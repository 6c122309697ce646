/*
 * Downloads a zip from the first URL argument and streams it straight into the body of a POST to
 * the local service on port 18625, then logs whatever that service replies. All of this runs in
 * doInBackground on the task's background thread. The task returns no result, and any exception
 * inside the try is only logged, so the caller learns nothing about success.
 */
package com.talreren.mobilescan;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;

class DownloadFileFromURL extends AsyncTask<String, String, String> {
    private static final String TAG = MainActivity.class.getName();
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected String doInBackground(String... f_url) {
        int count;
        // An exception from either connection, or from reading or writing the streams, lands in
        // the catch below and is logged with its message.
        try {
            //Download the Resources package
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.getContentLength();
            // input stream to read file - with 8k buffer
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            //Update Resources Zip Request
            Date time = Calendar.getInstance().getTime();
            // A millisecond timestamp in the query string makes each request URL different from
            // the last.
            String ts = Long.toString(time.getTime());
            String strUrl = "http://127.0.0.1:18625/dcp/dwasm2_18300627/LoadZipFromBytes?type=2&dsver=18300627&ts="+ts;
            url = new URL(strUrl);
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            // Identity encoding asks the local server to send its reply uncompressed.
            httpCon.setRequestProperty("Accept-Encoding","identity");
            httpCon.setRequestMethod("POST");
            httpCon.setDoInput(true);
            // Output must be enabled before getOutputStream below, because that is what gives the
            // request a body.
            httpCon.setDoOutput(true);
            OutputStream out = new BufferedOutputStream(httpCon.getOutputStream());
            byte data[] = new byte[1024];
            // Copies the download into the request in chunks of up to 1024 bytes, so the whole zip
            // is never held in memory; read returns -1 at the end of the stream.
            while ((count = input.read(data)) != -1) {
                // writing data to the request body
                out.write(data, 0, count);
            }
            // A single byte 13, a carriage return, follows the zip data in the body.
            out.write(13);
            // flushing and closing streams
            input.close();
            out.flush();
            out.close();
            httpCon.connect();
            // getResponseCode blocks until the local service answers the finished request.
            int response = httpCon.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpCon.getInputStream());
                // Each chunk of the reply is logged as it arrives, so a long reply appears across
                // several log lines.
                while ((count = in.read(data)) > 0) {
                    DLog.d(TAG, new String(data, 0, count));
                }
                in.close();
            }
            httpCon.disconnect();
        } catch (Exception e) {
            DLog.d("Error: ", e.getMessage());
        }
        // Always null, so onPostExecute receives nothing.
        return null;
    }

}
