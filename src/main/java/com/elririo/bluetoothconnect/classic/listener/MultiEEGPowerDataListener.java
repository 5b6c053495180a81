package com.elririo.bluetoothconnect.classic.listener;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;

import java.util.List;

/**
 * Used to receive the data parsed from several blue connect devices
 * */
public interface MultiEEGPowerDataListener {
    /**
     * Batched form of EEGPowerDataListener: each callback gets a list of MACs and a list of
     * values.
     */
    void onBrainWavedata(List<String> macs, List<BrainWave> brainWave);
    void onRawData(List<String> macs,List<Integer> rawData);
    void onGravity(List<String> macs,List<Gravity> gravity);
}
