/*
 * Part of the replacement for the FastBle library (com.clj.fastble), which no registry here
 * serves: written from the calls this project makes, working through android.bluetooth.
 */
package com.clj.fastble.data;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * A device seen by a scan or connected by mac.
 */
public class BleDevice {

    private BluetoothDevice mDevice;
    private int mRssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }
}
