package com.elririo.bluetoothconnect.classic.listener;

/**
 * Bytes read from a classic link, with the mac of the device that sent them.
 */
public interface OnReceiveBytesListener {
    void onReceive(byte[] bytes, int len, String mac);
}
