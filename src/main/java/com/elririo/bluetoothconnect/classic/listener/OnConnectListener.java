package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

/**
 * Used to listen the changes of blue connect device
 * */
public interface OnConnectListener extends IErrorListener, IConnectionLostListener {
    /**
     * Connection loss and errors come through the inherited interfaces; BlueManager calls
     * onConnectionLost when reading fails.
     */
    void onConnectStart(BlueConnectDevice device);

    void onConnectting(BlueConnectDevice device);

    void onConnectFailed(BlueConnectDevice device);

    void onConnectSuccess(BlueConnectDevice device);
}
