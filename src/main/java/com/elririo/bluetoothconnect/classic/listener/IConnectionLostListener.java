/*
 * Callback handed the BlueConnectDevice whose link has ended.
 */
package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

public interface IConnectionLostListener {
    void onConnectionLost(BlueConnectDevice device);
}
