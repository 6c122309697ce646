/*
 * Checks the printer-or-scanner test on primary device types in both the dashed form and the
 * 16-hex-digit form, with one non-matching type in each form.
 */
package com.talreren.mobilescan.wifidirect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceTypeDetectTest {
    @Test
    public void printerAndScannerTypesInBothForms() {
        assertTrue(DeviceTypeDetect.isPrinterOrScanner("3-0050F204-1"));
        assertTrue(DeviceTypeDetect.isPrinterOrScanner("00030050F2040002"));
        assertFalse(DeviceTypeDetect.isPrinterOrScanner("10-0050F204-5"));
        assertFalse(DeviceTypeDetect.isPrinterOrScanner("000A0050F2040005"));
    }
}
