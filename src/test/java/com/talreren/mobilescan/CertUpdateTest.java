/*
 * Runs the download task against two loopback HTTP servers. One, on an ephemeral port, serves a
 * fixed byte array as the file. The other records each request line and body it receives. A
 * successful download must produce exactly one POST whose body is the file plus one trailing byte,
 * and a download from a closed port must produce none.
 */
package com.talreren.mobilescan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The certificate update: the downloaded file is POSTed to the local service, which a loopback receiver on 18625 stands for. */
@RunWith(RobolectricTestRunner.class)
public class CertUpdateTest {
    private static final byte[] CERT_ZIP = {'P', 'K', 3, 4, 20, 0, 0, 0, 8, 0, (byte) 0xff, 0x7f};

    private final List<String> posts = new ArrayList<>();
    private final ByteArrayOutputStream postedBody = new ByteArrayOutputStream();
    private HttpServer localService;
    private HttpServer fileServer;

    @Before
    public void startServers() throws Exception {
        // Bound to the fixed port 18625 that the task posts to, so setup fails if something else
        // already holds that port.
        localService = HttpServer.create(new InetSocketAddress("127.0.0.1", 18625), 0);
        localService.createContext("/", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.getRequestBody().transferTo(postedBody);
            // The declared length of 2 matches the two bytes written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        localService.start();
        fileServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fileServer.createContext("/cert.zip", exchange -> {
            exchange.sendResponseHeaders(200, CERT_ZIP.length);
            exchange.getResponseBody().write(CERT_ZIP);
            exchange.close();
        });
        fileServer.start();
    }

    @After
    public void stopServers() {
        localService.stop(0);
        fileServer.stop(0);
    }

    @Test
    public void downloadedFileIsPostedToTheLocalService() throws Exception {
        // Waiting on the task's result with a timeout means the assertions run after the upload
        // has finished.
        new DownloadFileFromURL().execute("http://127.0.0.1:" + fileServer.getAddress().getPort() + "/cert.zip")
                .get(20, TimeUnit.SECONDS);

        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).matches(
                "POST /dcp/dwasm2_18300627/LoadZipFromBytes\\?type=2&dsver=18300627&ts=\\d+"));
        // The expected body is the 12 served bytes followed by one byte of value 13, which makes
        // 13 bytes in all.
        byte[] expected = new byte[CERT_ZIP.length + 1];
        System.arraycopy(CERT_ZIP, 0, expected, 0, CERT_ZIP.length);
        expected[CERT_ZIP.length] = 13;
        assertArrayEquals(expected, postedBody.toByteArray());
    }

    @Test
    public void failedDownloadPostsNothing() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket gives a port with nothing listening, so the
        // download's connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        new DownloadFileFromURL().execute("http://127.0.0.1:" + closedPort + "/cert.zip").get(20, TimeUnit.SECONDS);

        assertEquals(0, posts.size());
    }
}
