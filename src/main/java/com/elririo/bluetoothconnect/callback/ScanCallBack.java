/*
 * Receives each BlueConnectDevice that a scan finds, plus a separate notice when the scan ends.
 */
package com.elririo.bluetoothconnect.callback;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

public interface ScanCallBack {
    public void onScaningDeviceFound(BlueConnectDevice blueConnectDevice);
    public void onScanFinish();
}
