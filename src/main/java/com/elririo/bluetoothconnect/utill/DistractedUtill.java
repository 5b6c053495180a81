/*
 * Attention samples go in one at a time through add, which tracks the direction of change and the
 * highest turning point and returns true once per qualifying fall. All state lives in fields, so
 * one instance follows one stream of samples.
 */
package com.elririo.bluetoothconnect.utill;

/**
 * Reports a distraction point when attention drops more than 30 below the last peak.
 */
public class DistractedUtill {
    private final String TAG = DistractedUtill.class.getSimpleName();
    /**
     * -1 means no peak has been recorded yet.
     */
    private int maximum1 = -1;
    private int minimum1 = -1;
    private int lastData = -1;
    private boolean isLastUp = true;

    private boolean isOnDistracting;

    public boolean add(int att) {
        boolean ifAdd = false;

        if (lastData == -1) {
            lastData = att;
        } else {
            if (att > lastData) {
                if (!isLastUp && !isOnDistracting) {
                    minimum1 = lastData;
                }
                isOnDistracting = false;
                isLastUp = true;

            } else if (att < lastData) {
                // The peak is taken at a turn from rising to falling and is only ever raised,
                // never lowered.
                if (isLastUp) {
                    if (maximum1 < lastData) {
                        maximum1 = lastData;
                    }
                }
                // Example: samples 50, 85, 60, 50 give a peak of 85 at 60 (drop 25, no report) and
                // a drop of 35 at 50, so true is returned and the peak cleared; later falls return
                // false until a rise clears isOnDistracting.
                if (maximum1 - att > 30 && !isOnDistracting) {
                    ifAdd = true;
                    isOnDistracting = true;
                    maximum1 = -1;
                    minimum1 = -1;
                }
                isLastUp = false;
            }
        }

        lastData = att;
        return ifAdd;
    }

    public int getLastData() {
        return lastData;
    }

}
