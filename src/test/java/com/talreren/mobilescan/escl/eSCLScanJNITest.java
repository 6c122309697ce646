/*
 * Tests the eSCL bridge against an HttpServer on loopback. The bridge fetches capabilities, posts
 * the job settings and reads the job path from the Location header, then fetches the next document
 * and hands each image to the callback given at construction. Against a closed port, each of the
 * three calls fails with null or a negative number, and no image reaches the callback.
 */
package com.talreren.mobilescan.escl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The eSCL bridge against a scanner that the test stands up on loopback. */
public class eSCLScanJNITest {
    private static final String CAPABILITIES = "<scan:ScannerCapabilities><pwg:Version>2.6</pwg:Version></scan:ScannerCapabilities>";
    private static final String SETTINGS = "<scan:ScanSettings><pwg:InputSource>Platen</pwg:InputSource></scan:ScanSettings>";
    private static final byte[] IMAGE = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0, 1, 2, 3, (byte) 0xff, (byte) 0xd9};

    private final List<byte[]> images = new ArrayList<>();
    /**
     * With images::add as the callback, images holds each page the bridge delivers, in delivery
     * order.
     */
    private final eSCLScanJNI bridge = new eSCLScanJNI(images::add);

    @Test
    public void scansAPageFromALoopbackScanner() throws Exception {
        ByteArrayOutputStream postedSettings = new ByteArrayOutputStream();
        HttpServer scanner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        scanner.createContext("/eSCL/ScannerCapabilities", exchange -> {
            byte[] body = CAPABILITIES.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        scanner.createContext("/eSCL/ScanJobs", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                exchange.getRequestBody().transferTo(postedSettings);
                // A 201 reply with a Location header names the new job, and newJob returns that
                // path as its first element.
                exchange.getResponseHeaders().add("Location", "/eSCL/ScanJobs/7f3e");
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(201, -1);
            } else if (exchange.getRequestURI().getPath().equals("/eSCL/ScanJobs/7f3e/NextDocument")) {
                exchange.sendResponseHeaders(200, IMAGE.length);
                exchange.getResponseBody().write(IMAGE);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        scanner.start();
        try {
            // The port comes from the server's ephemeral binding.
            long instance = bridge.createScanInstance("127.0.0.1", scanner.getAddress().getPort(), false);
            assertEquals(CAPABILITIES, bridge.getCapabilities(instance));
            String[] job = bridge.newJob(instance, SETTINGS);
            assertEquals("/eSCL/ScanJobs/7f3e", job[0]);
            assertEquals(SETTINGS, postedSettings.toString(StandardCharsets.UTF_8));
            // getScanImage returns the HTTP status, 200 here, and passes the bytes to the callback
            // instead of returning them.
            assertEquals(200, bridge.getScanImage(instance, job[0], SETTINGS));
            bridge.destroyScanInstance(instance);
        } finally {
            scanner.stop(0);
        }
        // Checked after the server has stopped: there must be exactly one image, matching the
        // served bytes byte for byte.
        assertEquals(1, images.size());
        assertArrayEquals(IMAGE, images.get(0));
    }

    @Test
    public void unreachableScannerGivesNoCapabilitiesAndNoImage() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        long instance = bridge.createScanInstance("127.0.0.1", closedPort, false);
        assertNull(bridge.getCapabilities(instance));
        assertNull(bridge.newJob(instance, SETTINGS));
        // Failure is reported as a negative number rather than an HTTP status.
        assertTrue(bridge.getScanImage(instance, "/eSCL/ScanJobs/1", SETTINGS) < 0);
        bridge.destroyScanInstance(instance);
        assertTrue(images.isEmpty());
    }
}
