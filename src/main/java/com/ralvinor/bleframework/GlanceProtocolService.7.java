package com.ralvinor.bleframework;

import android.util.Log;
import java.nio.ByteBuffer;

/**
 * Builds and sends single-command UART packets whose first byte is the command key. Every method
 * returns an int status: 2 for an argument out of range, 5 when no device with the address is
 * known, 13 when the working protocol version is above 1 (these layouts are for version 1 only).
 * Otherwise it returns the result of writeUARTData.
 */
public class GlanceProtocolService extends BluetoothLeService {
	protected final GlanceDeviceList mGlanceDeviceList = new GlanceDeviceList(1);

	private final MyHandler mHandler = new MyHandler(this);

	private int getPstorageLogInfoInternal(String address) {
		Log.d("GlanceProtocolService", "getPstorageLogInfoInternal address=" + address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (glanceDevice == null) {
			Log.e("GlanceProtocolService",
					"getPstorageLogInfoInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return 5;
		}
		// Key 0x2A has no payload.
		byte[] getPstoreLogInfoCmd = { 42 };

		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		// This is called before the write, so the device's sent/response state is reset for the
		// new request.
		glanceDevice.receivedUartSentResponse();
		int ret = writeUARTData(address, getPstoreLogInfoCmd);

		// This runs after the write, so the timestamp refers to this request and not to an earlier
		// one.
		glanceDevice.updateUartSentTimeStamp(10000L);
		// Cancelling any pending 1000 message before posting a new one keeps at most one queued.
		// Each chunk request therefore pushes the follow-up check one second past the latest
		// write.
		mHandler.removeMessages(1000);
		mHandler.sendEmptyMessageDelayed(1000, 1000L);
		return ret;
	}

	public int setWeight(String address, int weightInKG) {
		// Values outside 1 to 65535 return 2 before the version check, because the weight is sent
		// in two bytes.
		if (weightInKG < 1 || weightInKG > 65535)
			return 2;

		// ByteBuffer is big-endian, so data[3] is the least significant byte. For example, 70 kg
		// is 0x00000046, giving the packet 52, 0x46, 0x00.
		byte[] data = ByteBuffer.allocate(4).putInt(weightInKG).array();
		byte[] mSetWeightCmdByte = { 52, // command key byte
				data[3], data[2] // weight two bytes, low byte first
		};
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mSetWeightCmdByte);
	}

	public int getWeight(String address) {
		byte[] mGetWeightCmdByte = { 53 // command key byte
		};
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mGetWeightCmdByte);
	}

	public int resetDeviceGobalSettings(String address) {
		String cmdString = "S";
		// The key byte is the ASCII code of 'S', 0x53.
		byte[] mResetCmdByte = { (byte) cmdString.charAt(0) // command key byte
		};
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mResetCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @uart cmd type 0x07
	 */
	public int setPowerMode(String address, int powerMode) {
		byte[] mSetPowerModeCmdByte = new byte[2];
		// Any value from 0 to 255 fits the single payload byte.
		if (powerMode < 0 || powerMode > 255) {
			return 2;
		}
		mSetPowerModeCmdByte[0] = 7;
		mSetPowerModeCmdByte[1] = (byte) (powerMode & 0xff);
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mSetPowerModeCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @uart cmd type 0x08
	 */
	public int getPowerMode(String address) {
		byte[] mGetPowerModeCmdByte = new byte[1];
		mGetPowerModeCmdByte[0] = 8;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mGetPowerModeCmdByte);
	}

	public int getTxPower(String address) {
		byte[] mGetTxPowerCmdByte = new byte[1];
		mGetTxPowerCmdByte[0] = 40;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mGetTxPowerCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @uart cmd type 0x12
	 */
	public int ackGetLogData(String address) {
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (null == glanceDevice)
			return 5;
		// The stored ack timestamp must hold at least four bytes. Only the first four are echoed
		// back.
		byte[] timeStamp = glanceDevice.getAckTimeStamp();
		// Returns 10 when no log ack timestamp has been stored for this device.
		if (null == timeStamp)
			return 10;
		byte[] mAckGetLogCmd = new byte[5];
		mAckGetLogCmd[0] = 18;
		mAckGetLogCmd[1] = timeStamp[0];
		mAckGetLogCmd[2] = timeStamp[1];
		mAckGetLogCmd[3] = timeStamp[2];
		mAckGetLogCmd[4] = timeStamp[3];
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mAckGetLogCmd);
	}

	/*****************************************************************************************************************************************
	 * @uart cmd type 0x12
	 */
	public int ackGetLogData(String address, int year, int month, int day,
			int hour, int minute) {
		// year is an offset from 2016
		int fullYear = 2016 + year;
		// Each range check returns 2 before any packet is built or the version is checked.
		if (year < 0 || year > 99) {
			return 2;
		}
		if (month <= 0 || month > 12) {
			return 2;
		}
		if (day < 0 || day > 31) {
			return 2;
		}
		if (hour < 0 || hour > 23) {
			return 2;
		}
		if (minute < 0 || minute > 59) {
			return 2;
		}

		if (month == 2) {
			// The leap-year test uses the full year, not the offset. For example, offset 4 is
			// 2020, so Feb 29 passes, but offset 84 is 2100, so it is rejected.
			if ((fullYear % 400 == 0) || (fullYear % 4 == 0 && fullYear % 100 != 0)) {
				if (day > 29) {
					return 2;
				}
			} else {
				if (day > 28) {
					return 2;
				}

			}
		}
		if (month == 4 || month == 6 || month == 9 || month == 11) {
			if (day > 30) {
				return 2;
			}
		}

		byte[] mAckGetLogCmd = new byte[6];
		mAckGetLogCmd[0] = 18;
		// The offset is sent, not fullYear. Each field fits one byte because of the range checks
		// above.
		mAckGetLogCmd[1] = (byte) year;
		mAckGetLogCmd[2] = (byte) month;
		mAckGetLogCmd[3] = (byte) day;
		mAckGetLogCmd[4] = (byte) hour;
		mAckGetLogCmd[5] = (byte) minute;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;
		return writeUARTData(address, mAckGetLogCmd);
	}

	public int setDeviceName(String address, String nickname) {
		return 13;
	}

	public int getDeviceName(String address) {
		return 13;
	}

	private int getSleepLOGDataInternal(String address, int seqNo) {
		Log.d("GlanceProtocolService", "getSleepLOGDataInternal address=" + address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (glanceDevice == null) {
			Log.e("GlanceProtocolService",
					"getLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return 5;
		}

		if (seqNo < 0 || seqNo > 65535) {
			return 2;

		}

		byte[] mGetLogCmdByte = new byte[3];
		mGetLogCmdByte[0] = 19;
		// seqNo goes out little-endian. For example, 300 (0x012C) is sent as 0x2C, 0x01. The 0 to
		// 65535 check keeps it within two bytes.
		mGetLogCmdByte[1] = (byte) (seqNo & 0xff);
		mGetLogCmdByte[2] = (byte) ((seqNo >> 8) & 0xff);

		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;
		glanceDevice.receivedUartSentResponse();
		int ret = writeUARTData(address, mGetLogCmdByte);
		glanceDevice.updateUartSentTimeStamp(10000L);
		mHandler.removeMessages(1000);
		mHandler.sendEmptyMessageDelayed(1000, 1000L);
		return ret;
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x13
	 */
	public int getSleepLogData(String address) {
		Log.d("GlanceProtocolService", "getSleepLogData address:" + address);

		byte[] mGetSleepLogCmdByte = new byte[3];
		mGetSleepLogCmdByte[0] = 19;
		// Sequence number 0 is sent here. The internal method sends later sequence numbers.
		mGetSleepLogCmdByte[1] = 0x00;
		mGetSleepLogCmdByte[2] = 0x00;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		// Unlike most methods here, a missing device returns 6. The version check runs first, so a
		// version above 1 yields 13 even for an unknown address.
		if (null != glanceDevice) {
			// The request flag is set before the write, so the device state is already marked when
			// a reply arrives.
			glanceDevice.setRequestGetSleepLogData();
			return writeUARTData(address, mGetSleepLogCmdByte);
		} else
			return 6;

	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x14
	 */
	public int ackGetSleepLogData(String address) {
		Log.d("GlanceProtocolService", "ackGetSleepLogData address:" + address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (null == glanceDevice)
			return 5;

		// Needs at least four bytes, as with the log ack. Returns 10 when none is stored.
		byte[] sleepTimeStamp = glanceDevice.getAckSleepTimeStamp();
		if (null == sleepTimeStamp)
			return 10;
		byte[] mAckGetSleepLogCmd = new byte[5];
		mAckGetSleepLogCmd[0] = 20;
		mAckGetSleepLogCmd[1] = sleepTimeStamp[0];
		mAckGetSleepLogCmd[2] = sleepTimeStamp[1];
		mAckGetSleepLogCmd[3] = sleepTimeStamp[2];
		mAckGetSleepLogCmd[4] = sleepTimeStamp[3];
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mAckGetSleepLogCmd);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x21 @input 0 or 1
	 */
	public int setAutoWalk(String address, int value) {
		byte[] mSetAutoWalkCmdByte = new byte[2];
		// Only 0 and 1 are accepted, sent as the payload byte.
		if (value < 0 || value > 1) {
			return 2;
		}
		mSetAutoWalkCmdByte[0] = 33;
		mSetAutoWalkCmdByte[1] = (byte) (value & 0xff);
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mSetAutoWalkCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x22
	 */
	public int getAutoWalk(String address) {
		Log.d("GlanceProtocolService", "getAutoWalk address:" + address);

		byte[] mGetAutoWalkCmdByte = new byte[1];
		mGetAutoWalkCmdByte[0] = 34;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mGetAutoWalkCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x25 @input 0 or 1
	 */
	public int setBrownOut(String address, int value) {
		byte[] mSetBrownOutCmdByte = new byte[2];
		// Only 0 and 1 are accepted, sent as the payload byte.
		if (value < 0 || value > 1) {
			return 2;
		}
		mSetBrownOutCmdByte[0] = 37;
		mSetBrownOutCmdByte[1] = (byte) (value & 0xff);
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mSetBrownOutCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x26
	 */
	public int getBrownOut(String address) {
		Log.d("GlanceProtocolService", "getBrownOut address:" + address);

		byte[] mGetBrownOutCmdByte = new byte[1];
		mGetBrownOutCmdByte[0] = 38;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mGetBrownOutCmdByte);
	}

	public int getVoltageLog(String address) {
		return 13;
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x09 @input 1 or 2
	 */
	public int setConnectionInterval(String address, int value) {
		byte[] mSetConnectionIntervalCmdByte = new byte[2];
		// Only 1 and 2 are accepted.
		if (value < 1 || value > 2) {
			return 2;
		}
		mSetConnectionIntervalCmdByte[0] = 9;
		mSetConnectionIntervalCmdByte[1] = (byte) (value & 0xff);
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		// Only this command uses the three-argument writeUARTData overload, passing 100000.
		return writeUARTData(address, mSetConnectionIntervalCmdByte, 100000L);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x0a
	 */
	public int getConnectionInterval(String address) {
		Log.d("GlanceProtocolService", "getAutoWalk address:" + address);

		byte[] mGetConnectionIntervalCmdByte = new byte[1];
		mGetConnectionIntervalCmdByte[0] = 10;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mGetConnectionIntervalCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x06
	 */
	public int executeFinishCalibration(String address) {
		Log.d("GlanceProtocolService", "executeFinishCalibration address:" + address);

		byte[] mFinishCalibrationCmdByte = new byte[1];
		mFinishCalibrationCmdByte[0] = 6;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mFinishCalibrationCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x05 @input face 1~255
	 */
	public int executeCalibrateFaceN(String address, int value) {
		Log.d("GlanceProtocolService", "executeCalibrateFaceN address:" + address);

		byte[] mFaceNCalibrationCmdByte = new byte[2];
		// Face numbers start at 1, so 0 returns 2.
		if (value < 1 || value > 255) {
			return 2;
		}
		mFaceNCalibrationCmdByte[0] = 5;
		mFaceNCalibrationCmdByte[1] = (byte) (value & 0xff);
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mFaceNCalibrationCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x17
	 */
	public int getCalibrationData(String address) {
		Log.d("GlanceProtocolService", "getCalibrationData address:" + address);

		byte[] mGetCalibrationoStatusCmdByte = new byte[1];
		mGetCalibrationoStatusCmdByte[0] = 23;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mGetCalibrationoStatusCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x27 @input page:0-31 index:0-63
	 */
	public int GetPstorValue(String address, int pageNo, int offset) {
		Log.d("GlanceProtocolService", "GetPstorValue address:" + address);

		byte[] mGetPstorValueCmdByte = new byte[3];
		// Page 0 to 31 and offset 0 to 63 are each sent as one byte.
		if (pageNo < 0 || pageNo > 31) {
			return 2;
		}
		if (offset < 0 || offset > 63) {
			return 2;
		}
		mGetPstorValueCmdByte[0] = 39;
		mGetPstorValueCmdByte[1] = (byte) (pageNo & 0xff);
		mGetPstorValueCmdByte[2] = (byte) (offset & 0xff);
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mGetPstorValueCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x20 @input -1 ~ 1
	 */
	public int setBootupMode(String address, int value) {
		byte[] mSetBootupModeCmdByte = new byte[2];
		if (value < -1 || value > 1) {
			return 2;
		}
		mSetBootupModeCmdByte[0] = 32;
		// Masking maps -1 to 0xFF, so the byte sent is 0xFF, 0x00 or 0x01.
		mSetBootupModeCmdByte[1] = (byte) (value & 0xff);
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mSetBootupModeCmdByte);
	}

	public int setClubHeadSpeed(String address, int speed, int unitType) {

		return 13;
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x18 @input template no <br>
	 *        templateNo = 0, 4 : byte[] of up to 18 bytes <br>
	 *        templateNo = 1, 2, 3 : Float, sent as value * 10 <br>
	 *        templateNo = 5 : no payload <br>
	 */
	public int setSecondoryDisplay(String address, int templateNo,
			Object object) {
		byte mSetSecondoryDisplayCmdByte[] = null;

		// The payload type must match the template. A byte[] with template 1 to 3, or a Float with
		// template 0 or 4, falls through to return 2.
		if ((templateNo == 0 || templateNo == 4) && object instanceof byte[]) {
			byte[] bText = (byte[]) object;

			// The packet is at most 20 bytes: the key, the template number and up to 18 text
			// bytes. An empty array is accepted and sends only the two header bytes.
			if (bText.length > 18)
				return 2;

			mSetSecondoryDisplayCmdByte = new byte[2 + bText.length];
			mSetSecondoryDisplayCmdByte[0] = 24;
			mSetSecondoryDisplayCmdByte[1] = (byte) templateNo;
			for (int ii = 0; ii < bText.length; ii++)
				mSetSecondoryDisplayCmdByte[2 + ii] = bText[ii];
		} else if ((templateNo == 1 || templateNo == 2 || templateNo == 3)
				&& object instanceof Float) {
			Float f = (Float) object;
			// The float is scaled by ten and truncated toward zero, so 12.34 becomes 123. Only the
			// low 16 bits go out, low byte first: 0x7B, 0x00.
			int value = (int) (f * 10.0F);

			mSetSecondoryDisplayCmdByte = new byte[4];
			mSetSecondoryDisplayCmdByte[0] = 24;
			mSetSecondoryDisplayCmdByte[1] = (byte) templateNo;
			mSetSecondoryDisplayCmdByte[2] = (byte) (value & 0xff);
			mSetSecondoryDisplayCmdByte[3] = (byte) ((value >> 8) & 0xff);
		} else if (templateNo == 5) {
			mSetSecondoryDisplayCmdByte = new byte[3];
			mSetSecondoryDisplayCmdByte[0] = 24;
			mSetSecondoryDisplayCmdByte[1] = (byte) templateNo;
			// Template 5 still carries one zero byte after the template number.
			mSetSecondoryDisplayCmdByte[2] = 0;
		} else {
			return 2;
		}
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mSetSecondoryDisplayCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x42 @input hour:0 - 23, minute:0 - 59, second:0 - 59,
	 *        enable:0 - 1
	 */
	public int setAlarm(String address, int hour, int minute, int second,
			int enable, int index) {
		// index is not range-checked. Only its low 8 bits are sent.
		byte[] mSetAlarmCmdByte = new byte[6];
		if ((hour < 0 || hour > 23) || (minute < 0 || minute > 59)
				|| (second < 0 || second > 59) || (enable < 0 || enable > 1)) {
			return 2;
		}
		mSetAlarmCmdByte[0] = 66;
		mSetAlarmCmdByte[1] = (byte) (hour & 0xff);
		mSetAlarmCmdByte[2] = (byte) (minute & 0xff);
		mSetAlarmCmdByte[3] = (byte) (second & 0xff);
		mSetAlarmCmdByte[4] = (byte) (enable & 0xff);
		mSetAlarmCmdByte[5] = (byte) (index & 0xff);
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;
		
		return writeUARTData(address, mSetAlarmCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x43
	 */
	public int getAlarm(String address, int index) {
		Log.d("GlanceProtocolService", "getAlarm address:" + address);

		byte[] mGetAlarmCmdByte = new byte[2];
		mGetAlarmCmdByte[0] = 67;
		// index is cast directly, so values above 255 keep only their low 8 bits.
		mGetAlarmCmdByte[1] = (byte) index;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mGetAlarmCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x23
	 */
	public int resetColdBootCount(String address) {
		Log.d("GlanceProtocolService", "resetColdBootCount:" + address);

		byte[] mResetColdBootCountCmdByte = new byte[1];
		mResetColdBootCountCmdByte[0] = 35;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mResetColdBootCountCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x24
	 */
	public int getColdBootCount(String address) {
		Log.d("GlanceProtocolService", "getColdBootCount:" + address);

		byte[] mGetColdBootCountCmdByte = new byte[1];
		mGetColdBootCountCmdByte[0] = 36;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mGetColdBootCountCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x2b
	 */
	public int setIsCaled(String address, boolean set) {
		Log.d("GlanceProtocolService", "setIsCaled:" + address);

		byte[] mSetIsCaledCmdByte = new byte[2];
		mSetIsCaledCmdByte[0] = 43;

		// A boolean is mapped to a single payload byte, 0x01 or 0x00.
		if (set)
			mSetIsCaledCmdByte[1] = (byte) 0x01;
		else
			mSetIsCaledCmdByte[1] = (byte) 0x00;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mSetIsCaledCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x00
	 */
	public int requestProtocolVersion(String address) {
		Log.d("GlanceProtocolService", "requestProtocolVersion:" + address);

		byte[] mPotocolVersionCmdByte = new byte[1];
		mPotocolVersionCmdByte[0] = 0;

		// This inverts the check in the other methods: it requires a working version of at least 1
		// and returns 8 below that. Any version of 1 or higher may send the request.
		if (getCurrentWorkingProtocolVersion(address) >= 1) {
			GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
					.findGlanceDevice(address);
			if (null != glanceDevice) {
				glanceDevice.setRequestingProtocolVersion();
				return writeUARTData(address, mPotocolVersionCmdByte);
			} else
				return 5;

		} else
			return 8;
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x15
	 */
	public int getProRunLogData(String address) {
		Log.d("GlanceProtocolService", "getProRunLogData address:" + address);

		byte[] mGetProgInfoCmdByte = new byte[3];
		mGetProgInfoCmdByte[0] = 21;
		mGetProgInfoCmdByte[1] = 0x00;
		mGetProgInfoCmdByte[2] = 0x00;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (null != glanceDevice) {
			// The flag is set before writing, as in getSleepLogData. A missing device returns 6
			// here as well.
			glanceDevice.setRequestGetProRunLogData();
			return writeUARTData(address, mGetProgInfoCmdByte);
		} else {
			return 6;
		}
	}

	private int getProRunLOGDataInternal(String address, int seqNo) {
		Log.d("GlanceProtocolService", "getProRunLOGDataInternal address=" + address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (glanceDevice == null) {
			Log.e("GlanceProtocolService",
					"getProRunLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return 5;
		}

		if (seqNo < 0 || seqNo > 65535) {
			return 2;

		}

		byte[] mGetProgKDataCmdByte = new byte[3];
		mGetProgKDataCmdByte[0] = 21;
		// This uses the same little-endian sequence layout as the sleep log request. For example,
		// seqNo 1 is sent as 0x01, 0x00.
		mGetProgKDataCmdByte[1] = (byte) (seqNo & 0xff);
		mGetProgKDataCmdByte[2] = (byte) ((seqNo >> 8) & 0xff);
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		glanceDevice.receivedUartSentResponse();
		int ret = writeUARTData(address, mGetProgKDataCmdByte);
		glanceDevice.updateUartSentTimeStamp(10000L);
		mHandler.removeMessages(1000);
		mHandler.sendEmptyMessageDelayed(1000, 1000L);
		return ret;
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x16
	 */
	public int ackGetProRunLogData(String address) {
		Log.d("GlanceProtocolService", "ackGetProRunLogData  address:" + address);

		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (null == glanceDevice)
			return 5;

		// Returns 10 when no pro run ack timestamp has been stored.
		byte[] proRunTimeStamp = glanceDevice.getAckProRunTimeStamp();
		if (null == proRunTimeStamp)
			return 10;

		// Four timestamp bytes are followed by four zero bytes, making a fixed 9-byte packet.
		byte[] mAckProgCmdByte = new byte[9];
		mAckProgCmdByte[0] = 22;
		mAckProgCmdByte[1] = proRunTimeStamp[0];
		mAckProgCmdByte[2] = proRunTimeStamp[1];
		mAckProgCmdByte[3] = proRunTimeStamp[2];
		mAckProgCmdByte[4] = proRunTimeStamp[3];
		mAckProgCmdByte[5] = 0x00;
		mAckProgCmdByte[6] = 0x00;
		mAckProgCmdByte[7] = 0x00;
		mAckProgCmdByte[8] = 0x00;
		if (1 < getCurrentWorkingProtocolVersion(address))
			return 13;

		return writeUARTData(address, mAckProgCmdByte);
	}

}
