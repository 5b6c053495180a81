/*
 * Uses the same add protocol and drop test as DistractedUtill, with two trough slots that only
 * count local minima. Each upturn after a fall, outside a distraction, fills minimum1, then
 * minimum2; the third clears both slots and the peak. State is held in fields, so one instance
 * follows one stream of samples.
 */
package com.elririo.bluetoothconnect.utill;

/**
 * Reports a distraction point when attention drops more than 30 below the last peak;
 * the tracked extremes are reset after a third local minimum.
 */
public class DistractedUtill2 {
    private final String TAG = DistractedUtill2.class.getSimpleName();
    private int maximum1 = -1;
    private int minimum1 = -1;
    private int minimum2 = -1;
    private int lastData = -1;
    private boolean isLastUp = true;

    private boolean isOnDistracting;

    public boolean add(int att) {
        boolean ifAdd = false;

        if (lastData == -1) {
            lastData = att;
        } else {
            if (att > lastData) {
                if (!isLastUp && !isOnDistracting){
                    if (minimum1 == -1){
                        minimum1 = lastData;
                    }else {
                        if (minimum2 == -1){
                            minimum2 = lastData;
                        }else{
                            // Clearing maximum1 here drops an older, higher peak, so the next drop
                            // is measured from the next turn downward instead.
                            minimum1 = -1;
                            minimum2 = -1;
                            maximum1 = -1;
                        }
                    }
                }
                isOnDistracting = false;
                isLastUp = true;

            } else if (att < lastData){
                if (isLastUp){
                    if (maximum1 < lastData) {
                        maximum1 = lastData;
                    }
                }
                // Example: after a peak of 90, a sample of 59 gives a drop of 31 and reports true,
                // while 60 gives exactly 30 and does not.
                if ( maximum1 - att > 30 && !isOnDistracting){
                    ifAdd = true;
                    isOnDistracting = true;
                    maximum1 = -1;
                    minimum1 = -1;
                    minimum2 = -1;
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
