/*
 * Part of the replacement for the FastBle library (com.clj.fastble), which no registry here
 * serves: written from the calls this project makes, working through android.bluetooth.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /**
     * Called once for each device the scan sees.
     */
    public abstract void onScanning(BleDevice bleDevice);

    /**
     * Called when the scan's time is up, with every device it saw.
     */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
