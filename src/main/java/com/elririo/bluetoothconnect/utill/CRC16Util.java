package com.elririo.bluetoothconnect.utill;

/**
 * CRC-16 with polynomial 0x1021 and initial value 0x0000, as the gravity packets carry it.
 */
public class CRC16Util {

    /**
     * @return the CRC of the first len bytes as {high byte, low byte}
     */
    public static int[] Crc16Calc1021(byte[] data, int len) {
        int crc = 0x0000;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc = crc << 1;
                }
            }
            crc &= 0xFFFF;
        }
        return new int[]{(crc >> 8) & 0xFF, crc & 0xFF};
    }
}
