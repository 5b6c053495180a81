/*
 * Wraps a BluetoothDevice together with the signal strength and advertisement bytes it was found
 * with; name and address are read from the wrapped device on each call. The one-argument
 * constructor takes type from the device itself and leaves rssi at 0 and scanRecord null, so only
 * callers using the four-argument form supply those.
 */
package com.elririo.bluetoothconnect.classic.bean;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * A found or connected headset. type follows BluetoothDevice's device types: 1 classic, 2 BLE,
 * 3 dual.
 */
public class BlueConnectDevice {

    private BluetoothDevice device;
    private int rssi;
    private byte[] scanRecord;
    public int type;
    public boolean isConnecting;

    @SuppressLint("MissingPermission")
    public BlueConnectDevice(BluetoothDevice device) {
        // device.getType() is evaluated before delegating, so a null device throws a
        // NullPointerException here instead of building an empty wrapper.
        this(device, 0, null, device.getType());
    }

    public BlueConnectDevice(BluetoothDevice device, int rssi, byte[] scanRecord, int type) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.type = type;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        return device.getName();
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
