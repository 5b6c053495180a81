package com.elririo.bluetoothconnect.classic.listener;

/**
 * Used to listen whether bluetooth module has been turned on or off
 * */
public interface OnStateListener {
    /**
     * Called when the Bluetooth adapter is switched on or off.
     */
    void onBluetoothStateOn();
    void onBluetoothStateOff();
}
