package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.classic.bean.BlueConnectDevice;

import java.util.List;

/**
 * Used to listen to the discovery of classic devices
 */
public interface OnSearchDeviceListener {
    void onStartDiscovery();

    void onSearchCompleted(List<BlueConnectDevice> bondedList, List<BlueConnectDevice> newList);

    void onError(Exception e);
}
