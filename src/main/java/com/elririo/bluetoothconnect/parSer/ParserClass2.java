/*
 * Decodes a stream of framed packets into brain-wave readings and raw wave samples. Bytes arrive
 * through parseBytes or parseByte and drive a state machine. It finds two 0xAA sync bytes, reads a
 * one-byte length, collects that many payload bytes and then checks a one-byte checksum. Only a
 * packet whose checksum matches is decoded by parsePacketPayload. The state, payload buffer and
 * running sum are fields kept across calls, so the bytes of one stream must be fed in order to one
 * instance. Decoded values go to the EEGPowerDataListener, tagged with the address given to
 * setMac.
 */
package com.elririo.bluetoothconnect.parSer;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.utill.FakeConnectionUtil;

/**
 * 版本 V3.0版本数据协议解析类.
 */

public class ParserClass2 implements IParder {

    /**
     * Codes up to 0x7F carry a single value byte, while codes above it are followed by their own
     * length byte (see MULTI_BYTE_CODE_THRESHOLD).
     */
    public static final int PARSER_CODE_POOR_SIGNAL = 0x02;
    public static final int PARSER_CODE_HEARTRATE = 0x03;
    public static final int PARSER_CODE_CONFIGURATION = 0x04;
    public static final int PARSER_CODE_CONFIGMEDITATION = 0x05;
    public static final int PARSER_CODE_RAW = 0x80;
    public static final int PARSER_CODE_DEBUG_ONE = 0x84;
    public static final int PARSER_CODE_DEBUG_TWO = 0x85;
    public static final int PARSER_CODE_EEG_POWER = 0x83;


    //解析结果
    public static final int PST_PACKET_CHECKSUM_FAILED = -2;
    /**
     * Return values of parseByte: 0 while a packet is still incomplete or no packet has started, 1
     * after a valid packet was decoded, -2 when the checksum did not match.
     */
    public static final int PST_NOT_YET_COMPLETE_PACKET = 0;
    public static final int PST_PACKET_PARSED_SUCCESS = 1;

    public static final int MESSAGE_READ_RAW_DATA_PACKET = 0x11;
    public static final int MESSAGE_READ_DIGEST_DATA_PACKET = 0x12;

    private static final int RAW_DATA_BYTE_LENGTH = 2;

    private static final int EEG_DEBUG_ONE_BYTE_LENGTH = 5;

    private static final int EEG_DEBUG_TWO_BYTE_LENGTH = 3;

    private static final int PARSER_SYNC_BYTE = 0xaa;//170
    private static final int PARSER_EXCODE_BYTE = 0x55;//85
    /**
     * Codes above this value are followed by a byte giving how many value bytes come next.
     */
    private static final int MULTI_BYTE_CODE_THRESHOLD = 0x7f;

    /* States for the parser */
    private static final int PARSER_STATE_SYNC = 1;
    private static final int PARSER_STATE_SYNC_CHECK = 2;
    private static final int PARSER_STATE_PAYLOAD_LENGTH = 3;
    private static final int PARSER_STATE_PAYLOAD = 4;
    private static final int PARSER_STATE_CHKSUM = 5;

    /**
     * payloadBytesReceived and payloadSum are reset each time a length byte is read, so they only
     * describe the packet now being collected.
     */
    private int parserStatus;
    private int payloadLength;
    private int payloadBytesReceived;
    private int payloadSum;
    private int checksum;
    /**
     * Sized 256 because the length is one unsigned byte, so at most 255 payload bytes are written.
     */
    private byte[] payload = new byte[256];//负载最大length

    private static final String TAG = "parser_3.0";
    private EEGPowerDataListener mEEGPowerDataListener;
    private DisconnectBlue mDisconnectBlue;
    private FakeConnectionUtil mFakeConnectionUtil;
    private String mac;

    /**
     * Starts in the sync state; either argument may be null, since the listener and the disconnect
     * handler are null-checked before use.
     */
    public ParserClass2(EEGPowerDataListener eegPowerDataListener, DisconnectBlue disconnectBlue) {
        mFakeConnectionUtil = new FakeConnectionUtil();
        parserStatus = PARSER_STATE_SYNC;
        mEEGPowerDataListener = eegPowerDataListener;
        mDisconnectBlue = disconnectBlue;
    }

    /* 重置状态 */
    public void resetStatus() {
        // Only the state is reset; the counters and sum are set up again when the next length byte
        // arrives, so a half-received packet is dropped.
        parserStatus = PARSER_STATE_SYNC;
    }

    @Override
    public void setMac(String mac) {
        // Used as the device tag on every callback and as the target of the fake-connection
        // disconnect; it stays null until set.
        this.mac = mac;
    }

    /*
     * 解析一个字节数组
     * @param buffer    要解析的字节数组
     */
    @Override
    public void parseBytes(byte[] buffer) {
        // The return values of parseByte are discarded here, so results reach callers only through
        // the listener.
        for (byte aBuffer : buffer)
            parseByte(aBuffer);
    }

    /*
     * 解析一个字节
     * @param buffer 解析的字节
     */
    @Override
    public int parseByte(byte buffer) {
        int returnValue = PST_NOT_YET_COMPLETE_PACKET;
        // Masked to 0 to 255 so the sync comparison and checksum arithmetic use unsigned values,
        // while the signed byte is what gets stored in payload.
        int _buffer = buffer & 0xFF;
        switch (parserStatus) {
            case PARSER_STATE_SYNC:
                if (_buffer == PARSER_SYNC_BYTE)
                    parserStatus = PARSER_STATE_SYNC_CHECK;
                break;
            case PARSER_STATE_SYNC_CHECK:
                // A byte other than 0xAA after the first sync byte restarts the search, and a
                // third consecutive 0xAA is read as a payload length of 170 rather than as sync.
                if (_buffer == PARSER_SYNC_BYTE) parserStatus = PARSER_STATE_PAYLOAD_LENGTH;
                else parserStatus = PARSER_STATE_SYNC;
                break;

            case PARSER_STATE_PAYLOAD_LENGTH:
                payloadLength = _buffer;
                payloadBytesReceived = 0;
                payloadSum = 0;
                parserStatus = PARSER_STATE_PAYLOAD;
                break;

            case PARSER_STATE_PAYLOAD:
                payload[payloadBytesReceived++] = buffer;
                payloadSum += _buffer;
                // Once the announced number of bytes is stored, the next byte is taken as the
                // checksum.
                if (payloadBytesReceived >= payloadLength)
                    parserStatus = PARSER_STATE_CHKSUM;
                break;
            case PARSER_STATE_CHKSUM:
                checksum = _buffer;
                // Set before the check so the next byte starts a fresh sync search whether or not
                // this packet is valid.
                parserStatus = PARSER_STATE_SYNC;
                // The checksum is the inverted low byte of the payload sum: payload 0x04 0x50 sums
                // to 0x54, so only 0xAB is accepted.
                if (checksum != ((~payloadSum) & 0xFF))
                    returnValue = PST_PACKET_CHECKSUM_FAILED;
                else {
                    parsePacketPayload(mac);
                    returnValue = PST_PACKET_PARSED_SUCCESS;
                }
                break;
        }
        return returnValue;
    }

    /**
     * One instance is reused for every packet, so the listener receives the same object each time
     * and the next decoded packet overwrites it.
     */
    private BrainWave brainWave = new BrainWave();

    private void parsePacketPayload(String mac) {
        int i = 0;
        int code = 0;
        int valueBytesLength = 0;

        int signal = 0;//信号质量
        int attention = 0;//专注度
        int meditation = 0;//精神放松度
        int heartrate = 0;//心率
        int rawWaveData = 0;//原始脑电波数据

        int delta = 0;//八个阶段
        int theta = 0;
        int lowAlpha = 0;
        int highAlpha = 0;
        int lowBete = 0;
        int highBete = 0;
        int lowGamma = 0;
        int middleGamma = 0;


        // Only two payload shapes are decoded: a 32-byte packet of coded values and a 4-byte raw
        // sample packet with code 0x80. Any other length is stepped through one byte at a time
        // without effect.
        while (i < payloadLength) {
            code = payload[i++] & 0xFF;
            // Values missing from a 32-byte packet are reported as 0, since these locals start at
            // zero for every packet.
            if (payloadLength == 32) {
                if (code > MULTI_BYTE_CODE_THRESHOLD)
                    valueBytesLength = payload[i++] & 0xFF;
                else valueBytesLength = 1;

                // Each case reads its value at i and advances by the value length. An unlisted
                // code, or a debug code with an unexpected length, consumes only the code and any
                // length byte, so the loop reads the following byte as a new code.
                switch (code) {
                    //Signal
                    case PARSER_CODE_POOR_SIGNAL:
                        signal = payload[i] & 0xFF;
                        i += valueBytesLength;
                        break;
                    //heartRate
                    case PARSER_CODE_HEARTRATE:
                        heartrate = payload[i] & 0xFF;
                        i += valueBytesLength;
                        break;
                    //Att
                    case PARSER_CODE_CONFIGURATION:
                        attention = payload[i] & 0xFF;
                        i += valueBytesLength;
                        break;
                    //med
                    case PARSER_CODE_CONFIGMEDITATION:
                        meditation = payload[i] & 0xFF;
                        i += valueBytesLength;
                        break;
                    //EEG Power
                    case PARSER_CODE_EEG_POWER:
                        //一波 24byte
                        if (valueBytesLength == 24) {
                            delta = getEEGPower(payload[i], payload[i + 1], payload[i + 2]);
                            theta = getEEGPower(payload[i + 3], payload[i + 4], payload[i + 5]);
                            lowAlpha = getEEGPower(payload[i + 6], payload[i + 7], payload[i + 8]);
                            highAlpha = getEEGPower(payload[i + 9], payload[i + 10], payload[i + 11]);
                            lowBete = getEEGPower(payload[i + 12], payload[i + 13], payload[i + 14]);
                            highBete = getEEGPower(payload[i + 15], payload[i + 16], payload[i + 17]);
                            lowGamma = getEEGPower(payload[i + 18], payload[i + 19], payload[i + 20]);
                            middleGamma = getEEGPower(payload[i + 21], payload[i + 22], payload[i + 23]);
                        }
                        i += valueBytesLength;
                        break;
                    case PARSER_CODE_DEBUG_ONE:
                        if (valueBytesLength == EEG_DEBUG_ONE_BYTE_LENGTH) {
                            //兼容五字节
                            i += valueBytesLength;
                        }
                        break;
                    case PARSER_CODE_DEBUG_TWO:
                        if (valueBytesLength == EEG_DEBUG_TWO_BYTE_LENGTH) {
                            //兼容三字节
                            i += valueBytesLength;
                        }
                        break;
                }

                // The callback fires once the whole payload has been consumed, so it sees every
                // code in the packet.
                if (i >= payloadLength) {
                    //回调
                    if (mEEGPowerDataListener != null) {
                        brainWave.delta = delta;
                        brainWave.theta = theta;
                        brainWave.lowAlpha = lowAlpha;
                        brainWave.highAlpha = highAlpha;
                        brainWave.lowBeta = lowBete;
                        brainWave.highBeta = highBete;
                        brainWave.lowGamma = lowGamma;
                        brainWave.middleGamma = middleGamma;

                        brainWave.signal = signal;
                        brainWave.att = attention;
                        brainWave.med = meditation;
                        // When FakeConnectionUtil flags this attention, meditation and signal
                        // combination, the device is disconnected by address, but the reading is
                        // still delivered below.
                        if (mFakeConnectionUtil.isFakeConnection(attention, meditation, signal)) {
                            if (mDisconnectBlue != null) {
                                mDisconnectBlue.disconnectDeviceByMac(mac);
                            }
                        }
                        mEEGPowerDataListener.onBrainWavedata(mac, brainWave);
                    }
                    parserStatus = PARSER_STATE_SYNC;
                }
            } else if (payloadLength == 4 && code == PARSER_CODE_RAW) {
                valueBytesLength = payload[i++] & 0xFF;

                // The two value bytes form a big-endian 16-bit sample.
                if (valueBytesLength == RAW_DATA_BYTE_LENGTH) {
                    byte raw1 = payload[i];
                    byte raw2 = payload[i + 1];
                    rawWaveData = getRawWaveValue(raw1, raw2);
                    if (rawWaveData > 32768) {
                        rawWaveData = rawWaveData - 65536;
                    }
                    //回调
                    if (mEEGPowerDataListener != null) {
                        mEEGPowerDataListener.onRawData(mac, rawWaveData);
                    }
                }
                i += valueBytesLength;
            }
        }
    }


    /**
     * The shift sign-extends the high byte, so the result is already a signed 16-bit value: 0xFF,
     * 0x38 gives -200.
     */
    private int getRawWaveValue(byte raw1, byte raw2) {
        int value = (raw1 << 8) | (raw2 & 0xFF);
        return value;
    }

    /**
     * Builds an unsigned 24-bit big-endian value: bytes 0x01, 0x02, 0x03 give 66051.
     */
    private int getEEGPower(byte a, byte b, byte c) {
        int value;
        value = ((a & 0xFF) << 16) + ((b & 0xFF) << 8) + (c & 0xFF);// 3 bytes
        value = value & 0xFFFFFF;
        return value;
    }
}
