/*
 * Formats a byte array as a hex string; an empty array gives an empty string.
 */
package org.torbezo.billionairestories.purchase.util;

public class HexUtils {

    /**
     * Two lower-case digits a byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns (byte) 0xa0, which is -96, into 160, formatted as a0.
            // Without the mask the sign would widen the value.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
