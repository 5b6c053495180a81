package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;

import java.util.ArrayList;

/**
 * Used to receive the data parsed from a blue connect device
 * */
public interface EEGPowerDataListener {
    /**
     * Every callback carries the MAC address of the device the data came from.
     */
    void onBrainWavedata(String mac,BrainWave brainWave);
    void onRawData(String mac,int rawData);
    void onGravity(String mac,Gravity gravity);
    void onRR(String mac,ArrayList<Integer> list,int psv);
}
