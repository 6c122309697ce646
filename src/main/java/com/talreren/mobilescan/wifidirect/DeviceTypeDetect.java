/*
 * Decides from a peer's primary device type string whether it is a printer or scanner. It accepts
 * a type that fully matches a pattern or that is one of a fixed set of type strings.
 */
package com.talreren.mobilescan.wifidirect;

import java.util.HashMap;
import java.util.regex.Pattern;

public class DeviceTypeDetect {

    public static HashMap<String, String> hashDevTypes = new HashMap<String, String>();
    /**
     * matches() must cover the whole string with one alternative. For example, "3-0050F204-1" fits
     * the first and "00030050F2040001" the second. "0003000000000000" ends in 0 and fits neither,
     * so it is only accepted through the map.
     */
    private static final Pattern WIFI_DIRECT_TYPE_PATTERN_FILTER =
            Pattern.compile(
                    "^(^3-.+-[1245])|(0003.+000[1245])$"
            );

    /**
     * Allows standalone determination if the device is a printer device or not
     */
    static {
        hashDevTypes.put("0003000000000000", "Printer::");
        hashDevTypes.put("00030050F2040001", "Printer::Scanner::MFP");
        hashDevTypes.put("00030050F2040002", "Printer::Scanner");
        hashDevTypes.put("00030050F2040004", "Printer::Copier");
        hashDevTypes.put("00030050F2040005", "Printer::Multifunction");
    }

    /**
     * Check if the primary device type is a known printer type
     */
    public static boolean isPrinter(String deviceType)
    {
        return hashDevTypes.containsKey(deviceType);
    }

    public static boolean isScanner(String deviceType)
    {
        // Looks up the same map as isPrinter, so both give the same answer for any input.
        return hashDevTypes.containsKey(deviceType);
    }

    public static boolean isPrinterOrScanner(String deviceType) {
        return WIFI_DIRECT_TYPE_PATTERN_FILTER.matcher(deviceType).matches() || isPrinter(deviceType) || isScanner(deviceType);
    }

}
