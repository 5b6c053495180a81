/*
 * Decodes BLE chunks by turning each into hex text, splitting it on the separator "23 23 AA AA",
 * and dispatching each complete frame by its leading hex prefix to raw-sample, brain-wave or
 * gravity callbacks tagged with the stored MAC. The text after the last separator is kept in
 * endStr and prepended to the next chunk, so calls must arrive in stream order. Chunks starting
 * with "46 4D 3A" take a separate path with no callback.
 */
package com.elririo.bluetoothconnect.parSer;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.ble.utils.DataUtils;
import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;

import java.io.UnsupportedEncodingException;

public class ParserBle implements IParder {

    private EEGPowerDataListener mEEGPowerDataListener;

    private String mac;

    /**
     * Unfinished tail of the previous chunk's hex text, carried into the next call.
     */
    private String endStr;

    private static final String TAG = "parser_4.0";

    public ParserBle(EEGPowerDataListener eEGPowerDataListener, String mac) {
        mEEGPowerDataListener = eEGPowerDataListener;
        this.mac = mac;
    }

    @Override
    public void parseBytes(byte[] data) {
        String hexString = DataUtils.printHexString(data);
        if (hexString.trim().startsWith("46 4D 3A")) {
            // Only the text before the first 3B is converted back to bytes and decoded as
            // ISO-8859-1 into a local; nothing reaches the listener.
            String[] sourceStrArray = hexString.split("3B");
            try {
                String value = new String(DataUtils.hexStringToByte(sourceStrArray[0]), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // the last fragment may be incomplete, keep it for the next call; it is empty when
            // the chunk ends with the separator
            hexString = endStr + " " + hexString;
            // Example: "X 23 23 AA AA Y" splits into "X " and " Y"; X is processed below and " Y"
            // is carried over.
            String[] sourceStrArray = hexString.split("23 23 AA AA", -1);

            endStr = sourceStrArray[sourceStrArray.length - 1];

            int delta = 0;
            int theta = 0;
            int lowAlpha = 0;
            int highAlpha = 0;
            int lowBete = 0;
            int highBete = 0;
            int lowGamma = 0;
            int middleGamma = 0;
            int attention = 0;
            int meditation = 0;
            int rawWaveData = 0;
            int score = 0;
            int preference = 0;
            int electricity = 0;
            BrainWave brainWave;
            // Stops before the last element, which is the carried tail.
            for (int i = 0; i < sourceStrArray.length - 1; i++) {
                if (sourceStrArray[i].trim().startsWith("04 80 02")) {// 原始波形
                    LogUtil.i("######++", " " + sourceStrArray[i]);
                    byte[] raws = DataUtils.hexStringToByte(sourceStrArray[i].trim().replace("04 80 02", "").trim());
                    // A short fragment returns from the whole method, so later fragments of this
                    // chunk are skipped; the tail was already saved.
                    if (raws.length < 2) {
                        return;
                    }
                    // Bytes are widened with their sign, so getRawWaveValue yields a signed 16-bit
                    // value.
                    int rawDataHigh = raws[0];
                    int rawDataLow = raws[1];
                    rawWaveData = getRawWaveValue(rawDataHigh, rawDataLow);
                    if (rawWaveData > 32768) {
                        rawWaveData = rawWaveData - 65536;
                    }
                    if (mEEGPowerDataListener != null) {
                        mEEGPowerDataListener.onRawData(mac, rawWaveData);
                    }
                } else if (sourceStrArray[i].trim().startsWith("20 02")) {// 脑波参数
                    byte[] raws = DataUtils.hexStringToByte(sourceStrArray[i].trim().replace("20 02", "").trim());
                    // After the 20 02 prefix, at least 36 bytes are needed: the signal at 0, eight
                    // three-byte bands from 3 to 26, then single bytes at 28, 30, 33 and 35.
                    if (raws.length < 36) {
                        return;
                    }
                    score = raws[0] & 0xff;
                    delta = getEEGPower(raws[3], raws[4], raws[5]);
                    theta = getEEGPower(raws[6], raws[7], raws[8]);
                    lowAlpha = getEEGPower(raws[9], raws[10], raws[11]);
                    highAlpha = getEEGPower(raws[12], raws[13], raws[14]);
                    lowBete = getEEGPower(raws[15], raws[16], raws[17]);
                    highBete = getEEGPower(raws[18], raws[19], raws[20]);
                    lowGamma = getEEGPower(raws[21], raws[22], raws[23]);
                    middleGamma = getEEGPower(raws[24], raws[25], raws[26]);
                    // These four are read as signed bytes, unlike the signal, which is masked to
                    // 0..255.
                    attention = raws[28];
                    meditation = raws[30];
                    preference = raws[33];
                    electricity = raws[35];

                    brainWave = new BrainWave();
                    brainWave.signal = score;
                    brainWave.delta = delta;
                    brainWave.theta = theta;
                    brainWave.lowAlpha = lowAlpha;
                    brainWave.highAlpha = highAlpha;
                    brainWave.lowBeta = lowBete;
                    brainWave.highBeta = highBete;
                    brainWave.lowGamma = lowGamma;
                    brainWave.middleGamma = middleGamma;
                    brainWave.att = attention;
                    brainWave.med = meditation;
                    brainWave.ap = preference;
                    brainWave.batteryCapacity = electricity;
                    if (mEEGPowerDataListener != null) {
                        mEEGPowerDataListener.onBrainWavedata(mac, brainWave);
                    }
                }else if (sourceStrArray[i].trim().startsWith("08 60 06")) {// 重力监测
                    byte[] raws = DataUtils.hexStringToByte(sourceStrArray[i].trim().replace("08 60 06", "").trim());
                    if (raws.length < 6) {
                        return;
                    }
                    // Axes come in X, Y, Z order here, each a signed big-endian 16-bit value.
                    short x = (short) ((raws[0] & 0xff)<<8 | (raws[1] & 0xff));
                    short y = (short) ((raws[2] & 0xff)<<8 | (raws[3] & 0xff));
                    short z = (short) ((raws[4] & 0xff)<<8 | (raws[5] & 0xff));
                    Gravity gravity = new Gravity();
                    gravity.X = x;
                    gravity.Y = y;
                    gravity.Z = z;
                    if (mEEGPowerDataListener != null) {
                        mEEGPowerDataListener.onGravity(mac, gravity);
                    }
                }
            }
        }
    }

    @Override
    public int parseByte(byte data) {
        return 0;
    }

    @Override
    public void setMac(String mac) {
        this.mac = mac;
    }

    // 获取2个字节的原生数据
    private int getRawWaveValue(int highByte, int lowByte) {
        // Example: 0xFF and 0x38, widened to -1 and 56, give -200.
        return (highByte << 8) | (lowByte & 0xff);
    }

    private int getEEGPower(byte highByte, byte midByte, byte lowByte) {
        // Masks each byte first, so for example 0x80 0x00 0x01 gives 8388609 rather than a
        // negative value.
        return ((highByte & 0xff) << 16 | (midByte & 0xff) << 8 | (lowByte & 0xff)) & 0xffffff;
    }

}
