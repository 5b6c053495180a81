package com.elririo.bluetoothconnect.dataAnalys;

/**
 * Drops a device's link; the parsers call it on a fake connection.
 */
public interface DisconnectBlue {
    void disconnectDeviceByMac(String mac);
}
