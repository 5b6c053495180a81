package com.elririo.bluetoothconnect.ble.utils;

/**
 * Bytes to hex text and back, in the form ParserBle splits: "23 23 AA AA".
 */
public class DataUtils {

    /**
     * Upper-case hex, one space between bytes.
     */
    public static String printHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Reads hex text such as printHexString writes; spaces are ignored.
     */
    public static byte[] hexStringToByte(String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
