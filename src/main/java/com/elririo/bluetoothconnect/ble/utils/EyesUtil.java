package com.elririo.bluetoothconnect.ble.utils;

/**
 * Tracks the peak raw amplitude over every 80 samples and reports it scaled to 0-100;
 * returns -1 between reports.
 */
public class EyesUtil {
    /**
     * This state is static and shared by all callers, so interleaving two signals corrupts both.
     */
    static int eye_data = 0;
    static int i = 0;

    public static int eyesDate(int eye_data1) {
        int re = -1;
        i++;
        // The first nonzero sign after a reset sets the sign. After that, only values farther from
        // zero with that sign replace the peak.
        if ((eye_data < eye_data1 && eye_data >= 0)
                || (eye_data > eye_data1 && eye_data <= 0)) {
            eye_data = eye_data1;
        }
        if (i % 80 == 0) {
            if (eye_data < 0)
                eye_data = -eye_data;
            if (eye_data > 2500)
                eye_data = 2500;
            // For example, -3000 becomes 3000, is capped at 2500, and reports 100. A peak of 1250
            // reports 50.
            re = eye_data * 100 / 2500;
            eye_data = 0;
        }
        return re;

    }
}
