/*
 * Decodes a classic-Bluetooth brain-wave byte stream into listener callbacks. parseByte runs a
 * frame state machine (0xAA 0xAA sync, length byte, payload, inverted-sum checksum) and, when the
 * checksum matches, calls parsePacketPayload. parsePacketPayload walks the payload as code/value
 * items and reports raw samples and BrainWave summaries to the EEGPowerDataListener with the
 * stored MAC. The parse state and payload buffer are static fields, so every ParserClass instance
 * reads and writes the same frame state, and constructing a new instance resets it to sync.
 */
package com.elririo.bluetoothconnect.parSer;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;

public class ParserClass implements IParder {
	public static final int PARSER_CODE_POOR_SIGNAL = 0x02;
	public static final int PARSER_CODE_HEARTRATE = 0x03;
	public static final int PARSER_CODE_CONFIGURATION = 0x04;
	public static final int PARSER_CODE_CONFIGMEDITATION = 0x05;
	public static final int PARSER_CODE_RAW = 0x80;

	public static final int PARSER_CODE_DEBUG_ONE = 0x84; // 表示脑电信息
	public static final int PARSER_CODE_DEBUG_TWO = 0x85;
	public static final int PARSER_CODE_EEG_POWER = 0x83; // 八个频段信息
	
	public static final int PST_PACKET_CHECKSUM_FAILED = -2;/* 数据包校验失败 */
	public static final int PST_NOT_YET_COMPLETE_PACKET = 0; // 数据包未完成
	public static final int PST_PACKET_PARSED_SUCCESS = 1;  // 数据包解析完了
	
	public static final int MESSAGE_READ_RAW_DATA_PACKET = 0x11;
	public static final int MESSAGE_READ_DIGEST_DATA_PACKET = 0x12;
	/* Byte Length */
	private static final int RAW_DATA_BYTE_LENGTH = 2;
	private static final int EEG_DEBUG_ONE_BYTE_LENGTH = 5;
	private static final int EEG_DEBUG_TWO_BYTE_LENGTH = 3;
	private static final int PARSER_SYNC_BYTE = 0xaa; 
	private static final int PARSER_EXCODE_BYTE = 0x55;
	
	private static final int MULTI_BYTE_CODE_THRESHOLD = 0x7F;
	
	private static final int PARSER_STATE_SYNC = 1;
	private static final int PARSER_STATE_SYNC_CHECK = 2;
	private static final int PARSER_STATE_PAYLOAD_LENGTH = 3;
	private static final int PARSER_STATE_PAYLOAD = 4;
	private static final int PARSER_STATE_CHKSUM = 5;
	
	/**
	 * Static, so all instances share it; parsePacketPayload returns it to sync after a good
	 * packet, while parseByte does so after a bad checksum.
	 */
	private static int parserStatus;
	private static int payloadLength;
	private static int payloadBytesReceived;
	private static int payloadSum;
	private static int checksum;
	/**
	 * Shared buffer for one packet; a length byte is at most 255, so 256 slots hold any payload.
	 */
	private static byte[] payload = new byte[256];
	
	private static final String TAG = "parser_3.0";
	private EEGPowerDataListener mEEGPowerDataListener;

	private String mac;

	public ParserClass(EEGPowerDataListener eEGPowerDataListener, String mac){
		// Because the status is static, this also restarts framing for any other instance.
		parserStatus = PARSER_STATE_SYNC; // 初始配置为 sync
		this.mEEGPowerDataListener = eEGPowerDataListener;
		this.mac = mac;
	}
	
	public void resetStatus(){
		parserStatus = PARSER_STATE_SYNC;
	}

	@Override
	public void setMac(String mac) {
		this.mac = mac;
	}

	@Override
	public void parseBytes(byte buffers[]){
		for (byte b : buffers){
			parseByte(b);
		}
	}

	@Override
	public int parseByte(byte buffer) {
		int returnValue = 0;

		switch(this.parserStatus){
		case PARSER_STATE_SYNC: // 同步解析
			if (((buffer) & 0xFF) == PARSER_SYNC_BYTE){
				this.parserStatus = PARSER_STATE_SYNC_CHECK;
			}
			break;
		case PARSER_STATE_SYNC_CHECK: // 同步校验
			if (((buffer) & 0xFF) == PARSER_SYNC_BYTE){
				this.parserStatus = PARSER_STATE_PAYLOAD_LENGTH;
			}
			else{
				this.parserStatus = PARSER_STATE_SYNC;
			}
			break;
		case PARSER_STATE_PAYLOAD_LENGTH: // 数据长度
			this.payloadLength = buffer & 0xFF;
			this.payloadBytesReceived = 0; // 这里应该对payloadsum这个赋值为0,，不然下面+=语句错误
			this.payloadSum = 0;
			this.parserStatus = PARSER_STATE_PAYLOAD;
			break;
		case PARSER_STATE_PAYLOAD: // 数据
			// A length byte of 0 still stores one byte here, because the length test follows the
			// store.
			this.payload[this.payloadBytesReceived++] = buffer;
			this.payloadSum += (buffer & 0xFF);
			if (this.payloadBytesReceived >= this.payloadLength){
				this.parserStatus = PARSER_STATE_CHKSUM;
			}
			break;
		case PARSER_STATE_CHKSUM: // 校验和
			ParserClass.checksum = buffer & 0xFF;
			// The checksum is the low 8 bits of the inverted payload sum; for example, payload
			// 0x04 0x32 sums to 54, so the expected byte is 255 - 54 = 201.
			if (ParserClass.checksum != (~this.payloadSum & 0xFF)){
				this.parserStatus = PARSER_STATE_SYNC;
				returnValue = PST_PACKET_CHECKSUM_FAILED;
			}
			else{
				// Status is not reset here; parsePacketPayload sets it back to sync when it
				// finishes.
				returnValue = PST_PACKET_PARSED_SUCCESS;
				this.parsePacketPayload(mac);
			}
			break;
		}

		return returnValue;
	}
	
	/**
	 * Walks the payload as items of code, optional length byte and value, sending a raw sample for
	 * each 0x80 item and a new BrainWave for each 0x05 item, then returns the parser to sync.
	 */
	private void parsePacketPayload(String mac) {
		int offset = 0;
		int extendedCodeLevel = 0;
		int code = 0;
		int valueBytesLength = 0;
		// EEG信息
		int signal = 0;
		int attention = 0;
		int meditation = 0;
		int heartrate = 0;
		// 脑电数据
		int rawWaveData = 0;

		int delta = 0;
		int theta = 0;
		int lowAlpha = 0;
		int highAlpha = 0;
		int lowBete = 0;
		int highBete = 0;
		int lowGamma = 0;
		int middleGamma = 0;

		while (offset < this.payloadLength) {
			extendedCodeLevel++;

			// Any 0x55 bytes before a code are skipped.
			while (offset < this.payloadLength && this.payload[offset] == (byte) PARSER_EXCODE_BYTE) {
				offset += 1;
			}

			code = payload[offset++] & 0xFF;

			// Codes above 0x7F carry their own length byte; lower codes have exactly one value
			// byte.
			if (code > MULTI_BYTE_CODE_THRESHOLD) {
				valueBytesLength = payload[offset++] & 0xFF;
			} else {
				valueBytesLength = 1;
			}

			if (code == PARSER_CODE_POOR_SIGNAL) { // 信号强度
				signal = payload[offset] & 0xFF;
				offset += valueBytesLength;
				continue;
			}
			if (code == PARSER_CODE_HEARTRATE) { // 0x03 心率
				heartrate = payload[offset] & 0xFF;
				offset += valueBytesLength;
				continue;
			}
			if (code == PARSER_CODE_CONFIGURATION) { // 专注度
				attention = payload[offset] & 0xFF;
				offset += valueBytesLength;
				continue;
			} else if (code == PARSER_CODE_CONFIGMEDITATION) { // 冥想度
				meditation = payload[offset] & 0xFF;
				offset += valueBytesLength;
				// The BrainWave sent here holds only values decoded earlier in the same payload,
				// so bands from an 0x83 item that comes after it are not included.
				if (mEEGPowerDataListener != null ){
					BrainWave brainWave = new BrainWave();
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
					mEEGPowerDataListener.onBrainWavedata(mac, brainWave);
				}
				continue;
			} else if (code == PARSER_CODE_EEG_POWER) { // EEG数据，八个频段各3个字节
				// The band item is decoded only when it is 24 bytes and fits within the payload;
				// either way offset skips its length.
				if (valueBytesLength == 0x18 && offset + valueBytesLength <= this.payloadLength) {
					delta = getEEGPower(payload[offset], payload[offset + 1],
							payload[offset + 2]);
					theta = getEEGPower(payload[offset + 3], payload[offset + 4],
							payload[offset + 5]);
					lowAlpha = getEEGPower(payload[offset + 6], payload[offset + 7],
							payload[offset + 8]);
					highAlpha = getEEGPower(payload[offset + 9],
							payload[offset + 10], payload[offset + 11]);
					lowBete = getEEGPower(payload[offset + 12],
							payload[offset + 13], payload[offset + 14]);
					highBete = getEEGPower(payload[offset + 15],
							payload[offset + 16], payload[offset + 17]);
					lowGamma = getEEGPower(payload[offset + 18],
							payload[offset + 19], payload[offset + 20]);
					middleGamma = getEEGPower(payload[offset + 21],
							payload[offset + 22], payload[offset + 23]);

				}
				offset += valueBytesLength;
				continue;
			} else if (code == PARSER_CODE_RAW) { // Raw数据
				// 脑电数据是2byte。
				if (valueBytesLength == RAW_DATA_BYTE_LENGTH && offset + valueBytesLength <= this.payloadLength) {
					byte highOrderByte = payload[offset];
					byte lowOrderByte = payload[offset + 1];

					rawWaveData = getRawWaveValue(highOrderByte, lowOrderByte);

					if (rawWaveData > 32768)
						rawWaveData = rawWaveData - 65536;
					// Unlike the meditation case, parsing continues after a raw sample, so one
					// payload can yield several callbacks.
					if (mEEGPowerDataListener != null){
						mEEGPowerDataListener.onRawData(mac, rawWaveData);
					}
				}
				offset += valueBytesLength;
				continue;
			} else if (code == PARSER_CODE_DEBUG_ONE) {// 表示脑电信息
				// With a mismatched length, offset stays on the value bytes, which are then read
				// as codes; any unlisted code behaves the same way.
				if (valueBytesLength == EEG_DEBUG_ONE_BYTE_LENGTH) {
					offset += valueBytesLength;
				}
				continue;
			} else if (code == PARSER_CODE_DEBUG_TWO) {
				if (valueBytesLength == EEG_DEBUG_TWO_BYTE_LENGTH) {
					offset += valueBytesLength;
				}
				continue;
			}
		}
		this.parserStatus = PARSER_STATE_SYNC;
	}
	
	/**
	 * The high byte is sign-extended, so the result is already a signed 16-bit value; for example,
	 * 0xFF 0x38 gives -200.
	 */
	private int getRawWaveValue(byte highOrderByte, byte lowOrderByte) {
		int hi = highOrderByte;

		int lo = (lowOrderByte & 0xFF);
		int value = (hi << 8) | lo;
		return value;
	}
	
	/**
	 * Builds a big-endian unsigned 24-bit value from three bytes; for example, 0x00 0x01 0x00
	 * gives 256.
	 */
	private int getEEGPower(byte highByte, byte midByte, byte lowByte) {
		int value = ((highByte & 0xFF) << 16) + ((midByte & 0xFF) << 8) + (lowByte & 0xFF);
		return (value & 0x00FFFFFF);
	}
}
