/*
 * Decodes a device byte stream one byte at a time with a state machine and hands the decoded
 * values to an EEGPowerDataListener, tagged with the stored MAC. After two 0xAA bytes, a length
 * byte selects the packet kind. 4-byte raw samples and 32-byte summaries are checked against an
 * inverted byte sum, and 7-byte gravity packets against a two-byte CRC16. A 0xAA 0xBB start
 * instead leads to an RR-interval packet with its own sum. A 32-byte summary may grow in place to
 * 36 and then 46 bytes before parsePacketPayload walks the shared payload buffer. When
 * FakeConnectionUtil.isFakeConnection accepts a summary's attention, meditation and signal values,
 * the device is disconnected by MAC through DisconnectBlue.
 */
package com.elririo.bluetoothconnect.parSer;

import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.ble.utils.LogUtil;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;
import com.elririo.bluetoothconnect.dataAnalys.DisconnectBlue;
import com.elririo.bluetoothconnect.utill.CRC16Util;
import com.elririo.bluetoothconnect.utill.FakeConnectionUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class Parser3 implements IParder {

    /**
     * May be null; every callback checks it first.
     */
    private EEGPowerDataListener mEEGPowerDataListener;
    private DisconnectBlue mDisconnectBlue;
    private FakeConnectionUtil mFakeConnectionUtil = new FakeConnectionUtil();
    private String mac;

	public static final int PARSER_CODE_POOR_SIGNAL = 0x02;
	public static final int PARSER_CODE_HEARTRATE = 0x03;
	public static final int PARSER_CODE_CONFIGURATION = 0x04;
	public static final int PARSER_CODE_CONFIGMEDITATION = 0x05;
	public static final int PARSER_CODE_PRE = 0x06;
	public static final int PARSER_CODE_ELC = 0x07;
	public static final int PARSER_CODE_GLIND = 0x08;
	public static final int PARSER_CODE_RAW = 0x80;
	/**
	 * Same value as PARSER_CODE_HEARTRATE; the two are told apart only by payload length, 7 bytes
	 * for gravity and 32 or more for summaries.
	 */
	public static final int PARSER_CODE_GRAVITY = 0x03;

	public static final int PARSER_CODE_DEBUG_ONE = 0x84;
	public static final int PARSER_CODE_DEBUG_TWO = 0x85;
	public static final int PARSER_CODE_EEG_POWER = 0x83;

	/**
	 * Return values of parseByte; -1 is also returned after an RR packet.
	 */
	public static final int PST_PACKET_CHECKSUM_FAILED = -2;
	public static final int PST_NOT_YET_COMPLETE_PACKET = 0;
	public static final int PST_PACKET_PARSED_SUCCESS = 1;

	// app 向外层发送的消息
	public static final int MESSAGE_READ_RAW_DATA_PACKET = 17;
	public static final int MESSAGE_READ_DIGEST_DATA_PACKET = 18;

	private static final int RAW_DATA_BYTE_LENGTH = 2;

	private static final int EEG_DEBUG_ONE_BYTE_LENGTH = 5;
	private static final int EEG_DEBUG_TWO_BYTE_LENGTH = 3;

	private static final int PARSER_SYNC_BYTE = 0xAA;
	/**
	 * Second header byte that selects an RR-interval packet instead of a normal one.
	 */
	private static final int PARSER_HRV_BYTE = 0xbb;
	/**
	 * Marker expected right after the heart-rate byte; without it the heart rate is reported as 0.
	 */
	private static final int PARSER_EXCODE_BYTE = 0x55;
	/**
	 * Codes above this carry an explicit length byte; codes at or below it have a one-byte value.
	 */
	private static final int MULTI_BYTE_CODE_THRESHOLD = 0x7f;

	private static final int PARSER_STATE_SYNC = 1;
	private static final int PARSER_STATE_SYNC_CHECK = 2;
	private static final int PARSER_STATE_PAYLOAD_LENGTH = 3;
	private static final int PARSER_STATE_PAYLOAD = 4;
	private static final int PARSER_STATE_CHKSUM = 5;
	private static final int PARSER_STATE_CHKSUM2 = 6;
	private static final int PARSER_STATE_PAYEXLOAD = 7;
	private static final int PARSER_STATE_GLIND = 8;
	private static final int PARSER_STATE_HRV_LENGTH = 9;
	private static final int PARSER_STATE_HRV = 10;

	// 当前需要分析的数据包的状态
	private int parserStatus;

	/**
	 * Read from the length byte, then raised by one for each extension byte, so parsePacketPayload
	 * also walks the extension.
	 */
	private int payloadLength;

	/**
	 * Write index into payload; during extension it is the count compared against 32, 36 and 46.
	 */
	private int payloadBytesReceived;

	private int hrvLength;

	/**
	 * Running unsigned sum of payload bytes, compared in inverted form with the 4- and 32-byte
	 * checksum.
	 */
	private int payloadSum;

	private int checksum;

	/**
	 * Shared buffer reused for every packet; lengths come from one byte (at most 255) and
	 * extensions stop at 46, so indices stay below its size.
	 */
	private byte[] payload;

    /**
     * First CRC byte, held until the second one arrives in PARSER_STATE_CHKSUM2.
     */
    private int higCRC;
    private int lowCRC;

    private static final String TAG = "parser_3.0";


    /**
     * Starts in the sync state; listener, disconnector and mac may be null, and mac can be set
     * later through setMac.
     */
    public Parser3(EEGPowerDataListener eEGPowerDataListener, DisconnectBlue disconnectBlue, String mac) {
        payload = new byte[1024];
        parserStatus = PARSER_STATE_SYNC;
        mEEGPowerDataListener = eEGPowerDataListener;
        mDisconnectBlue = disconnectBlue;
        this.mac = mac;
    }

    public Parser3(EEGPowerDataListener eEGPowerDataListener, DisconnectBlue disconnectBlue) {
        this(eEGPowerDataListener, disconnectBlue, null);
    }

    public Parser3(DisconnectBlue disconnectBlue) {
        this(null,disconnectBlue, null);
    }

    public void setEEGPowerDataListener(EEGPowerDataListener eEGPowerDataListener) {
        mEEGPowerDataListener = eEGPowerDataListener;
    }

    public EEGPowerDataListener getEEGPowerDataListener() {
        return mEEGPowerDataListener;
    }

	/**
	 * Drops any half-read frame, so the next byte must be 0xAA to start over; buffer contents are
	 * left as they are.
	 */
	public void resetStatus() {
		parserStatus = PARSER_STATE_SYNC;
	}

	@Override
	public void parseBytes(byte[] cArray) {
		int len;
		for (len = 0; len < cArray.length; len++) {
			parseByte(cArray[len]);
		}
	}

	@Override
	public synchronized int parseByte(byte b) {
		int returnValue = 0;
		switch (parserStatus) {
			case PARSER_STATE_SYNC:
				// Only 0xAA leaves the idle state; every other byte is dropped.
				if ((b & 0xFF) == PARSER_SYNC_BYTE) {
					parserStatus = PARSER_STATE_SYNC_CHECK;
				}
				break;
			case PARSER_STATE_SYNC_CHECK:
				if ((b & 0xFF) == PARSER_SYNC_BYTE) {
					parserStatus = PARSER_STATE_PAYLOAD_LENGTH;
					return returnValue;
				} else if ((b & 0xFF) == PARSER_HRV_BYTE) {
					parserStatus = PARSER_STATE_HRV_LENGTH;
					return returnValue;
				}
				// Any other second byte discards the first 0xAA; this byte is not itself checked
				// as a new start.
				parserStatus = PARSER_STATE_SYNC;
				break;
			case PARSER_STATE_PAYLOAD_LENGTH:
				payloadLength = (b & 0xFF);
				payloadBytesReceived = 0;
				payloadSum = 0;
					parserStatus = PARSER_STATE_PAYLOAD;
					break;
			// RR packets keep no running sum here; their checksum is checked inside
			// parseHRVPacketPayload.
			case PARSER_STATE_HRV_LENGTH:
				payloadLength = (b & 0xFF);
				payloadBytesReceived = 0;
				parserStatus = PARSER_STATE_HRV;
				break;
			case PARSER_STATE_PAYLOAD:
				payload[payloadBytesReceived++] = b;
				payloadSum += (b & 0xFF);
				if (payloadBytesReceived >= payloadLength) {
					parserStatus = PARSER_STATE_CHKSUM;
				}
				break;
			case PARSER_STATE_CHKSUM:
				// 7-byte packets are CRC16-checked, 4- and 32-byte packets use the inverted byte sum
				if(payloadLength==7)
				{
					higCRC = b&0xFF;
					parserStatus = PARSER_STATE_CHKSUM2;
					break;
				}
				else if(payloadLength == 32|| payloadLength==4)
				{
					checksum = (b & 0xFF);
					// Example: payload bytes summing to 0x1F4 give ~0x1F4 & 0xFF = 0x0B, which
					// must equal the checksum byte.
					if (checksum != ((~payloadSum & 0xFF))) {
						parserStatus = PARSER_STATE_SYNC;
						return PST_PACKET_CHECKSUM_FAILED;
					}
					// A 4-byte raw packet is complete here; a 32-byte summary waits one more byte
					// to see whether an extension follows.
					if(payloadLength == 4) {
						parserStatus = PARSER_STATE_SYNC;
						returnValue = PST_PACKET_PARSED_SUCCESS;
						parsePacketPayload();
					}else {
						parserStatus = PARSER_STATE_PAYEXLOAD;
					}
				}else{
					// Any other length is dropped silently and the call returns 0.
					parserStatus = PARSER_STATE_SYNC;
				}
				break;
			case PARSER_STATE_CHKSUM2:
				// State resets first, so a CRC failure also restarts at sync.
				parserStatus = PARSER_STATE_SYNC;
				int lowCRC = b&0xFF;
				// The two result values are compared with the high and low bytes received after
				// the payload, in that order.
				int[] crc  = CRC16Util.Crc16Calc1021(payload,payloadLength);
				if(crc[0]==higCRC&&crc[1]==lowCRC){
					returnValue = PST_PACKET_PARSED_SUCCESS;
					parsePacketPayload();
				}else {
					returnValue = PST_PACKET_CHECKSUM_FAILED;
				}
				break;
			case PARSER_STATE_PAYEXLOAD:
				int check =  (b & 0xFF);
				// After a 32-byte summary, a next byte of 0x06 (the preference code) starts an
				// extension; anything else ends the packet.
				if(payloadBytesReceived == 32 && check != PARSER_CODE_PRE){
					parserStatus = PARSER_STATE_SYNC;
					// Decoding happens before the byte is re-fed because parsePacketPayload sets
					// the state to sync, which would undo a new frame start found in that byte.
					parsePacketPayload();
					// no extension: the byte may start the next frame
					parseByte(b);
					returnValue = PST_PACKET_PARSED_SUCCESS;
				}else {
					// Extension bytes are appended at index 32 onward and counted in
					// payloadLength, so they are decoded as further code/value pairs starting with
					// the 0x06 code.
					payloadLength = payloadLength+1;
					payload[payloadBytesReceived++] = b;
					if (payloadBytesReceived >= 36) {
						parserStatus = PARSER_STATE_GLIND;
					}
				}
				break;
			case PARSER_STATE_GLIND:
				int glindcheck =  (b & 0xFF);
				// At 36 bytes, a 0x08 code opens the last extension of ten bytes: the code plus
				// the nine values read in the PARSER_CODE_GLIND case, ending at 46.
				if(payloadBytesReceived == 36 && glindcheck!= PARSER_CODE_GLIND) {
					parserStatus = PARSER_STATE_SYNC;
					parsePacketPayload();
					parseByte(b);
					returnValue = PST_PACKET_PARSED_SUCCESS;
				}else {
					payloadLength = payloadLength+1;
					payload[payloadBytesReceived++] = b;
					if (payloadBytesReceived >= 46) {
						parserStatus = PARSER_STATE_SYNC;
						parsePacketPayload();
						returnValue = PST_PACKET_PARSED_SUCCESS;
					}
				}
				break;
			case PARSER_STATE_HRV:
				// All RR bytes, including those after the checksum, fill payload up to the length
				// before decoding starts.
				payload[payloadBytesReceived++] = b;
				if (payloadBytesReceived >= payloadLength) {
					parserStatus = PARSER_STATE_SYNC;
					parseHRVPacketPayload();
					returnValue = -1;
				}
				break;
		}
		return returnValue;
	}

    @Override
    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Walks payload as code/value items up to payloadLength, choosing the item format by total
     * length: 32 or more bytes is a summary, 4 a raw sample, 7 a gravity reading. Summary values
     * collect in locals and are reported together once the walk reaches the end.
     */
    private void parsePacketPayload() {
		int score = 0;
		int preference = 0;
		int electricity= 0;
		int position = 0;
		int code = 0;

        int delta = 0;
        int theta = 0;
        int lowAlpha = 0;
        int highAlpha = 0;
        int lowBete = 0;
        int highBete = 0;
        int lowGamma = 0;
        int middleGamma = 0;
        int grind = 0;
        BrainWave brainWave ;
        int attention = 0;
        int meditation = 0;
        int rawWaveData = 0;
        int heartrate =0;
        float temperature = 0;
        Double hardwareversion =0.0;
        short x;
        short y;
        short z;
        int valueBytesLength = 0;

		while (position < payloadLength) {
			code = payload[position++] & 0xFF;
			// Example: 02 xx, then 83 18 with 24 band bytes, then 04 xx, then 05 xx fills exactly
			// 32 bytes.
			if(payloadLength>=32){
				if (code > MULTI_BYTE_CODE_THRESHOLD) {
					// Example: 0x83 followed by 0x18 means 24 value bytes follow.
					valueBytesLength = (payload[position++] & 0xFF);
				}else{
					valueBytesLength = 1;
				}
				switch (code) {
					case PARSER_CODE_POOR_SIGNAL:
						score = (payload[position] & 0xFF);
						position = position + valueBytesLength;
						break;
					case PARSER_CODE_HEARTRATE:
						heartrate = (payload[position] & 0xFF);
						position = position + valueBytesLength;
						break;
					case PARSER_CODE_CONFIGURATION:
						attention = (payload[position] & 0xFF);
						position = position + valueBytesLength;
						break;
					case PARSER_CODE_CONFIGMEDITATION:
						meditation = (payload[position] & 0xFF);
						position = position + valueBytesLength;
						break;
					case PARSER_CODE_PRE:
						preference = (payload[position] & 0xFF);
						position = position + valueBytesLength;
						break;
					case PARSER_CODE_ELC:
						electricity = (payload[position] & 0xFF);
						position = position + valueBytesLength;
						break;
					case PARSER_CODE_GLIND:
						// version bytes are read nibble-wise: high byte gives major.minor, low byte the BCD patch level
						int highVersion =  (payload[position] & 0xFF);
						// Example: highVersion 0x12 gives 1 + 2/10 = 1.2; lowVersion 0x35 then
						// adds (3*10+5)/1000 = 0.035, for 1.235 in total.
						hardwareversion = highVersion / 16 + (double) (highVersion % 16) / 10;
						position =position+1;
						grind =  (payload[position] & 0xFF);
						position =position+1;
						int lowVersion =  (payload[position] & 0xFF);
						hardwareversion = hardwareversion+(double)(lowVersion / 16 * 10 + lowVersion % 16)/1000;
						position =position+1;

						int tempInt =  (payload[position] & 0xFF);
						position =position+1;
						int tempFraction =  (payload[position] & 0xFF);
						// Example: tempInt 36 and tempFraction 5 give 36.5.
						temperature = tempInt+(float)tempFraction/10;

						//过滤
						if(preTemperature==0){
							preTemperature = temperature;
						}
						else if(temperature>=38){ //过滤高于38度
							if(Math.abs(preTemperature-temperature)<2){
								preTemperature = temperature;
							}else {
								temperature =  preTemperature;
							}

						}else {
							preTemperature = temperature;
						}
						position =position+1;

                        heartrate = (payload[position]  & 0xFF);
						position =position+1;
						int firstCode =  (payload[position] & 0xFF);
						// 255 is reported as -1; otherwise the byte after the heart rate must be
						// 0x55, or the rate becomes 0.
						if(heartrate==255){
							heartrate = -1;
						}else if(firstCode!=PARSER_EXCODE_BYTE){
							heartrate = 0;
						}
						position =position+1;
						int secondCode =  (payload[position] & 0xFF);
						position =position+1;
						int thirdCode=  (payload[position] & 0xFF);
						position =position+1;
						break;
					case PARSER_CODE_EEG_POWER:
						// Eight bands of three big-endian bytes each; any other length skips the
						// values but still advances past them.
						if (valueBytesLength == 24) {
							delta = getEEGPower((payload[position]& 0xFF),
									(payload[position + 1]& 0xFF), (payload[position + 2]& 0xFF));
							theta = getEEGPower((payload[position + 3]& 0xFF),
									(payload[position + 4]& 0xFF), (payload[position + 5]& 0xFF));
							lowAlpha = getEEGPower((payload[position + 6]& 0xFF),
									(payload[position + 7]& 0xFF), (payload[position + 8]& 0xFF));
							highAlpha = getEEGPower((payload[position + 9]& 0xFF),
									(payload[position + 10]& 0xFF), (payload[position + 11]& 0xFF));
							lowBete = getEEGPower((payload[position + 12]& 0xFF),
									(payload[position + 13]& 0xFF), (payload[position + 14]& 0xFF));
							highBete = getEEGPower((payload[position + 15]& 0xFF),
									(payload[position + 16]& 0xFF), (payload[position + 17]& 0xFF));
							lowGamma = getEEGPower((payload[position + 18]& 0xFF),
									(payload[position + 19]& 0xFF), (payload[position + 20]& 0xFF));
							middleGamma = getEEGPower((payload[position + 21]& 0xFF),
									(payload[position + 22]& 0xFF), (payload[position + 23]& 0xFF));
						}
						position = position + valueBytesLength;
						break;
					case PARSER_CODE_DEBUG_ONE:
						if (valueBytesLength == EEG_DEBUG_ONE_BYTE_LENGTH) {
							position = position + valueBytesLength;
						}
						break;
					case PARSER_CODE_DEBUG_TWO:
						if (valueBytesLength == EEG_DEBUG_TWO_BYTE_LENGTH) {
							position = position + valueBytesLength;
						}
						break;
				}
                // Fires after the last item, building the BrainWave from whatever this packet set,
                // with unset fields left at 0; the state reset and buffer clearing happen only
                // when a listener exists.
                if(position>=payloadLength ){
                    if(mEEGPowerDataListener!=null ) {
                        brainWave = new BrainWave();
                        brainWave.delta = delta;
                        brainWave.theta = theta;
                        brainWave.lowAlpha = lowAlpha;
                        brainWave.highAlpha = highAlpha;
                        brainWave.lowBeta = lowBete;
                        brainWave.highBeta = highBete;
                        brainWave.lowGamma = lowGamma;
                        brainWave.middleGamma = middleGamma;
                        brainWave.signal = score;
                        brainWave.att = attention;
                        brainWave.med = meditation;
                        brainWave.ap = preference;
                        brainWave.batteryCapacity = electricity;
                        brainWave.hardwareversion = hardwareversion;
                        brainWave.grind = grind;
                        brainWave.heartRate = heartrate;
                        brainWave.temperature = temperature;
                        mEEGPowerDataListener.onBrainWavedata(mac,brainWave);
						parserStatus = PARSER_STATE_SYNC;
						Arrays.fill(payload, (byte) 0);

                        // Checked after delivery, so the summary is still reported before any
                        // disconnect.
                        if (mFakeConnectionUtil.isFakeConnection(attention, meditation, score)) {
                            if (mDisconnectBlue != null) {
                                LogUtil.e("test", "假连接");
                                mDisconnectBlue.disconnectDeviceByMac(mac);
                            }
                        }

                    }
                }


            }else if(payloadLength == 4&&code==PARSER_CODE_RAW){
				// Raw packet: code 0x80, length 2, then a signed 16-bit sample with the high byte
				// first.
				valueBytesLength = (payload[position++] & 0xFF);	// 读取value的长度
				if(valueBytesLength==RAW_DATA_BYTE_LENGTH){
					byte rawDataHigh = payload[position];
					byte rawDataLow = payload[position+1];
					// Example: 0xFF 0x38 gives -200 because the high byte is sign-extended.
					rawWaveData = getRawWaveValue(rawDataHigh, rawDataLow);
					if (rawWaveData > 32768) {
						rawWaveData = rawWaveData - 65536;
					}
					if(mEEGPowerDataListener!=null){
						// Returns after one sample; the state was already set to sync in the
						// checksum step.
						mEEGPowerDataListener.onRawData(mac,rawWaveData);
						parserStatus = PARSER_STATE_SYNC;
						return;
					}
				}
				position = position + valueBytesLength;
			}else if(payloadLength == 7 && code == PARSER_CODE_GRAVITY){
				valueBytesLength = (payloadLength-1);
				y = (short) ((payload[1] & 0xFF)<<8 | (payload[2] & 0xFF)) ;
				x = (short) ((payload[3] & 0xFF)<<8 | (payload[4] & 0xFF));
				// Example: bytes 0xFF 0x9C give -100.
				z = (short) ((payload[5] & 0xFF)<<8 | (payload[6] & 0xFF));
				Gravity gravity = new Gravity();
				gravity.X = x;
				gravity.Y = y;
				gravity.Z = z;
				if(mEEGPowerDataListener!=null){
					mEEGPowerDataListener.onGravity(mac,gravity);
					parserStatus = PARSER_STATE_SYNC;
					return;
				}
				position = position + valueBytesLength;
			}
		}
	}

	/**
	 * Last accepted temperature, kept across packets; 0 means none yet.
	 */
	private float preTemperature = 0;




	/**
	 * Decodes an RR packet of at least 3 bytes: up to four two-byte intervals, then alternating
	 * blink and oxygen bytes, with the byte at payloadLength-3 as the checksum and the last two
	 * bytes unread. The sum starts at payloadLength and adds every byte before the checksum,
	 * skipped pairs included.
	 */
	private void parseHRVPacketPayload() {
		if (payloadLength < 3) {
			return;
		}
		ArrayList<Integer> hrv = new ArrayList<>();
		int i = 0;
		int checkSum = payloadLength;
		int oxygen = 0;
		int count = 0;
		// first four entries are RR intervals (two bytes each), then blink/oxygen bytes follow
		while (i < payloadLength -3) {
			// Example: with payloadLength 13, intervals come from bytes 0 to 7, blink from 8 and
			// oxygen from 9, and the sum is compared with byte 10.
			if(count>=4){
				int blink = payload[i++] & 0xff;
				checkSum += blink;
				if(i<payloadLength -3){
					// Only the last oxygen byte read is kept and reported.
					oxygen = payload[i++] & 0xff;
					checkSum += oxygen;
				}
				continue;
			}
			count++;
			int high = payload[i++] & 0xff;

			checkSum += high;

			int low = payload[i++] & 0xff;

			checkSum += low;

			// Pairs with a byte of 0 or 35 are counted and summed but not reported as intervals.
			if (high == 0 || low == 0 || high == 35 || low == 35) {
				continue;
			}
			// Example: 0x03 0x20 gives 800.
			int interval = (high & 0xff) << 8 | (low &0xff);
			hrv.add(interval);
		}
		checkSum = checkSum & 0xff;

		int crc = payload[payloadLength -3] & 0xff ;
		// Nothing is reported when no interval was added or when the low eight bits of the sum
		// differ from the checksum byte.
		if(hrv.size()>0&&checkSum==crc){
			if(mEEGPowerDataListener!=null){
				mEEGPowerDataListener.onRR(mac,hrv,oxygen);
				parserStatus = PARSER_STATE_SYNC;
				return;
			}
		}
	}

	// 获取2个字节的原生数据
	private int getRawWaveValue(byte highByte, byte lowByte) {
		// The high byte keeps its sign when shifted, so the result lies in -32768..32767.
		return (highByte << 8) | (lowByte & 0xFF);
	}

	private int getEEGPower(int highByte, int midByte, int lowByte) {
		// Inputs arrive already masked to 0..255; for example, 0x01, 0x02 and 0x03 give 66051.
		return ((highByte << 16) | midByte << 8 | lowByte) & 0xffffff;
	}

	/**
	 * eyeData holds the extreme sample of the current window, and eyeValue the last scaled result.
	 */
	private int eyeData = 0;
	private int eyeValue = 0;
	private int i=0;
	/**
	 * Tracks the sample farthest from zero in the direction of the first nonzero sample. Every 80
	 * calls it converts that magnitude, capped at 2500, to 0..100 and starts a new window; for
	 * example, a peak of -1250 gives 50.
	 */
	private void eye(int e){
		i++;
		if(eyeData<e&&eyeData>=0)
			eyeData = e;
		else if(eyeData>e&&eyeData<=0)
			eyeData = e;
		if(i%80==0){
			if(eyeData<0)
				eyeData =-eyeData;
			if(eyeData>2500)
				eyeData = 2500;
			eyeValue = (eyeData*100)/2500;
			eyeData = 0;
			i =0;
		}
	}

}
