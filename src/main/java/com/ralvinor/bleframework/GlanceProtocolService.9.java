package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;

/**
 * Service that turns UART reply packets from a device into per-command broadcasts. The first byte
 * of each packet selects the parser and the broadcast action.
 */
public class GlanceProtocolService extends BluetoothLeService {
	protected final GlanceProtocol mProtocol = new GlanceProtocol();
	protected final GlanceDeviceList mGlanceDeviceList = new GlanceDeviceList(1);

	private final MyHandler mHandler = new MyHandler(this);

	// This method is called when a UART packet is received
	public void parseUartData(BluetoothDevice dev, byte[] data) {
		// The device address is read before the packet is checked, so dev must be non-null even
		// when data is empty. Every parser below gets this version, so a reply is decoded by the
		// version last recorded for this address.
		int currentProtocolVersion = getCurrentWorkingProtocolVersion(dev.getAddress());
		Log.d("GlanceProtocolService", "parseUartData, mCurrentProtocolVersion=" + currentProtocolVersion);

		GlanceStatus.ErrorResponse ret;
		// A null or empty packet has no command byte, so it is dropped before data[0] is read.
		if ((data == null) || (data.length==0)) {
			Log.e("GlanceProtocolService", "parseUartData: receive zero or null UartData");
			return;
		}
		// The header is masked with 0xFF so it logs as 0x00..0xff rather than as a sign-extended
		// negative int.
		Log.d("GlanceProtocolService", "Packet Header - " + String.format("0x%02x", data[0] & 0xFF));
		String str = "Data hex values: ";
		for (int i = 0; i < data.length; i++) {
			// A negative Byte formatted with %x prints as its unsigned two-digit value, so every
			// byte shows as two hex digits.
			str += String.format("0x%02x ", data[i]);
		}
		Log.d("GlanceProtocolService", str);

		// by command
		byte cmd = data[0];
		// Replies are routed only for devices already in mGlanceDeviceList. A packet from an
		// address not in the list is logged and ignored, and its command is never parsed.
		GlanceDeviceList.GlanceDevice gdev = mGlanceDeviceList.findGlanceDevice(dev.getAddress());
		if (gdev == null) {
			Log.e("GlanceProtocolService", "parseUartData: Glance Device BT Object not found");
			return;
		}

		// A header byte that matches no branch below falls through and the packet is ignored after
		// logging.
		if (cmd == 0) {
			// The pending version request is cleared before parsing, so it is cleared even when
			// the reply fails to parse.
			gdev.resetRequestingProtocolVersion();
			GlanceStatus.ProtocolVersionResult res = mProtocol.parseReplyProtocolVersion(data, currentProtocolVersion);
			// A failed parse records version 1 for the device. The broadcast below still carries
			// the parsed version and the error, so listeners can tell the fallback happened.
			if (res.mRet == GlanceStatus.ErrorResponse.ERROR_NONE)
				gdev.setProtocolVersion(res.mProtocolVersion);
			else
				gdev.setProtocolVersion(1);
			broadcastGetProtocolVersion("com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE", dev, res.mProtocolVersion, res.mRet);
		} else if (cmd == 1) {
			GlanceStatus.FirmwareVersionResult res = mProtocol.parseReplyGetFirmwareVersionPacket(data, currentProtocolVersion);
			broadcastGetFrimwareVersion("com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE", dev, res.mFirmwareVersion, res.mRet);
		} else if (cmd == 41) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetStepCountPacket(data, currentProtocolVersion);
			broadcastGetStepCount("com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE", dev, res.mValue, res.mRet);
		} else if (cmd == 3) {
			ret = mProtocol.parseReplyFactoryResetPacket(data, currentProtocolVersion);
			broadcastFactoryReset("com.ralvinor.bleframework.GLANCE_FACTORY_RESET_RESPONSE", dev, ret);
		} else if (cmd == 4) {
			ret = mProtocol.parseReplyShipmentModePacket(data, currentProtocolVersion);
			broadcastShipmentMode("com.ralvinor.bleframework.GLANCE_SHIPMENT_MODE_RESPONSE", dev, ret);
		} else if (cmd == 13) {
			ret = mProtocol.parseReplyDFUModePacket(data, currentProtocolVersion);
			broadcastDFUMode("com.ralvinor.bleframework.GLANCE_DFU_MODE_RESPONSE", dev, ret);
		} else if (cmd == 56) {
			ret = mProtocol.parseReplySetTimeFormatPacket(data, currentProtocolVersion);
			broadcastSetTimeFormat("com.ralvinor.bleframework.GLANCE_SET_TIME_FORMAT_RESPONSE", dev, ret);
		} else if (cmd == 57) {
			GlanceStatus.TimeFormatResult res = mProtocol.parseReplyGetTimeFormatPacket(data, currentProtocolVersion);
			broadcastGetTimeFormat("com.ralvinor.bleframework.GLANCE_GET_TIME_FORMAT_RESPONSE", dev, res.mTimeFormat, res.mRet);
		} else if (cmd == 58) {
			ret = mProtocol.parseReplySetUnitPacket(data, currentProtocolVersion);
			broadcastSetUnit("com.ralvinor.bleframework.GLANCE_SET_UNIT_RESPONSE", dev, ret);
		} else if (cmd == 59) {
			GlanceStatus.UnitOfMeasureResult res = mProtocol.parseReplyGetUnitPacket(data, currentProtocolVersion);
			broadcastGetUnit("com.ralvinor.bleframework.GLANCE_GET_UNIT", dev, res.mUnitOfMeasure, res.mRet);
		} else if (cmd == 60) {
			ret = mProtocol.parseReplySetBrightnessPacket(data, currentProtocolVersion);
			broadcastSetScreenBrightness("com.ralvinor.bleframework.GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE", dev, ret);
		} else if (cmd == 61) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetBrightnessPacket(data, currentProtocolVersion);
			broadcastGetScreenBrightness("com.ralvinor.bleframework.GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE", dev, res.mValue, res.mRet);
		} else if (cmd == 7) {
			ret = mProtocol.parseReplySetPowerModePacket(data, currentProtocolVersion);
			broadcastSetPowerMode("com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE", dev, ret);
		} else if (cmd == 8) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetPowerModePacket(data, currentProtocolVersion);
			broadcastGetPowerMode("com.ralvinor.bleframework.GLANCE_GET_POWER_MODE_RESPONSE", dev, res.mValue, res.mRet);
		} else if (cmd == 40) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetTxPowerPacket(data, currentProtocolVersion);
			broadcastGetTxPower("com.ralvinor.bleframework.GLANCE_GET_TXPOWER_RESPONSE", dev, res.mValue, res.mRet);
		} else if (cmd == 64) {
			ret = mProtocol.parseReplySetCaloriesPacket(data, currentProtocolVersion);
			broadcastSetCalories("com.ralvinor.bleframework.GLANCE_SET_CALORIES_RESPONSE", dev, ret);
		} else if (cmd == 65) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetCaloriesPacket(data, currentProtocolVersion);
			broadcastGetCalories("com.ralvinor.bleframework.GLANCE_GET_CALORIES_RESPONSE", dev, res.mValue, res.mRet);
		} else if (cmd == 52) {
			ret = mProtocol.parseReplySetWeightPacket(data, currentProtocolVersion);
			broadcastSetWeight("com.ralvinor.bleframework.GLANCE_SET_WEIGHT_RESPONSE", dev, ret);
		} else if (cmd == 53) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetWeightPacket(data, currentProtocolVersion);
			broadcastGetWeight("com.ralvinor.bleframework.GLANCE_GET_WEIGHT_RESPONSE", dev, res.mValue, res.mRet);
		} else if (cmd == 54) {
			ret = mProtocol.parseReplySetHeightPacket(data, currentProtocolVersion);
			broadcastSetHeight("com.ralvinor.bleframework.GLANCE_SET_HEIGHT_RESPONSE", dev, ret);
		} else if (cmd == 55) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetHeightPacket(data, currentProtocolVersion);
			broadcastGetHeight("com.ralvinor.bleframework.GLANCE_GET_HEIGHT_RESPONSE", dev, res.mValue, res.mRet);
		} else if (cmd == 42) {
			GlanceStatus.IntegerArrayResult res = mProtocol.getPstorageLogInfo(data, currentProtocolVersion);
			broadcastGetPstorageLogInfo("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE", dev, res.mIntegerArray, res.mRet);
		} else if (cmd == 15) {
			ret = mProtocol.parseReplySetDateTimePacket(data, currentProtocolVersion);
			broadcastSetDateTime("com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE", dev, ret);
		} else if (cmd == 16) {
			GlanceStatus.DateTime res = mProtocol.parseReplyGetDateTimePacket(data, currentProtocolVersion);
			broadcastGetDateTime("com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE", dev, res, res.mRet);
		} else if (cmd == 17) {
			GlanceStatus.LogData res = mProtocol.parseReplyGetLogDataPacket(data, gdev, currentProtocolVersion);
			// Progress is the current log index over the number of raw records so far, truncated
			// to a whole percent. For example, index 3 of 8 records gives (int)(37.5) = 37.
			int downloaded = gdev.getLogData().mCurrentLogIndex;
			int total = 0;
			// A null raw array leaves total at 0, so no progress is broadcast.
			if (gdev.getLogData().RawDataArray!=null)
				total = gdev.getLogData().RawDataArray.size();
			// Progress is broadcast only when total is positive, which avoids dividing by zero. A
			// negative index suppresses it as well.
			if ((downloaded>=0) && (total>0))
				broadcastGetLogProgressData("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_PROGRESS_RESPONSE", dev,
					(int)((float)downloaded/total*100.0f), GlanceStatus.ErrorResponse.ERROR_NONE);

			// A null result means the log is still arriving. A non-null result means the transfer
			// ended, either complete or with a gap.
			if (res != null) {
				// -1 means no packet is missing
				if (res.mMissedSeq == -1) {
					// The request flag is cleared and the result broadcast before the raw buffers
					// are reset and flushed. This way the next download starts from empty buffers
					// only after listeners have the result.
					gdev.resetRequestGetLogData();
					broadcastGetLogData("com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE", dev, res, res.mRet);
					gdev.getLogData().resetRawData();
					gdev.flushRawSportData();
				} else {
					// The retry count is reset and the request marked pending again before the
					// partial resend. The resend then starts with a fresh retry budget.
					gdev.resetRequestGetLogDataRetry();
					gdev.setRequestGetLogData();
					// The first missed sequence is converted to the resend start number by integer
					// division. For example, missed seq 9 gives 9/4 + 1 = 3, and seqs 0 to 3 all
					// give 1.
					int sn = res.mMissedSeq/4 + 1;
					sendPartialLogDataHandler(dev.getAddress(), sn);
				}
			} else {
				// data not complete yet, re-arm the reply timeout
				gdev.updateUartSentTimeStamp(10000L);
				// Removing the pending 1000 message before posting keeps at most one queued. It
				// fires 1 s after the last packet rather than once per packet.
				mHandler.removeMessages(1000);
				mHandler.sendEmptyMessageDelayed(1000, 1000L);
			}
		} else if (cmd == -1) {
			ret = mProtocol.parseReplySetDeviceNamePacket(data, currentProtocolVersion);
			broadcastSetDeviceName("com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE", dev, ret);
		} else if (cmd == -1) {
			GlanceStatus.DeviceName res = mProtocol.parseReplyGetDeviceNamePacket(data, currentProtocolVersion);
			broadcastGetDeviceName("com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE", dev, res, res.mRet);
		} else if (cmd == 18) {
			ret = mProtocol.parseReplySetAckGetLogDataPacket(data, currentProtocolVersion);
			// The ack timestamp is cleared only on a successful ack. A failed ack is still
			// broadcast with its error.
			if (ret == GlanceStatus.ErrorResponse.ERROR_NONE)
				gdev.resetAckTimeStamp();
			broadcastGetAckLogData("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE", dev, ret);
		} else if (cmd == 19) {
			GlanceStatus.SleepLogData res = mProtocol.parseReplyGetSleepLogDataPacket(data, gdev, currentProtocolVersion);
			// Same progress rule as the activity log: index over raw record count, truncated, sent
			// only when the count is positive.
			int downloaded = gdev.getSleepLogData().mCurrentLogIndex;
			int total = 0;
			if (gdev.getSleepLogData().RawDataArray!=null)
				total = gdev.getSleepLogData().RawDataArray.size();
			if ((downloaded>=0) && (total>0))
				broadcastSleepLogProgressData("com.ralvinor.GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE", dev,
					(int)((float)downloaded/total*100.0f), GlanceStatus.ErrorResponse.ERROR_NONE);

			if (res != null) {
				// -1 means no sequence is missing, so the sleep log is complete.
				if (res.mMissedSeq == -1)
				{
					// The result is broadcast before the sleep raw buffers are reset and flushed.
					gdev.resetRequestGetSleepLogData();
					broadcastGetSleepLogData("com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE", dev, res, res.mRet);
					gdev.getSleepLogData().resetRawData();
					gdev.flushRawSleepData();
				} else {
					// The retry count is reset and the sleep request marked pending again before
					// the resend.
					gdev.resetRequestGetSleepLogDataRetry();
					gdev.setRequestGetSleepLogData();
					// Same conversion as the activity log. For example, missed seq 9 gives 3.
					int sn = res.mMissedSeq/4 + 1;
					sendPartialSleepLogDataHandler(dev.getAddress(), sn);
				}
			} else {
				// data not complete yet, re-arm the reply timeout
				gdev.updateUartSentTimeStamp(10000L);
				mHandler.removeMessages(1000);
				mHandler.sendEmptyMessageDelayed(1000, 1000L);
			}
		} else if (cmd == 20) {
			ret = mProtocol.parseReplySetAckSleepGetLogDataPacket(data, currentProtocolVersion);
			// The sleep ack timestamp is cleared only when the ack parsed without error.
			if (ret == GlanceStatus.ErrorResponse.ERROR_NONE)
				gdev.resetAckSleepTimeStamp();
			broadcastGetAckSleepLogData("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE", dev, ret);
		} else if (cmd == 33) {
			ret = mProtocol.parseReplySetAutoWalk(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_AUTOWALK_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_AUTOWALK_RESULT", dev, ret);
		} else if (cmd == 34) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetAutoWalk(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_AUTOWALK_RESPONSE", "com.ralvinor.bleframework.EXTRA_AUTOWALK", dev, res.mValue, res.mRet);
		} else if (cmd == 37) {
			ret = mProtocol.parseReplySetBrownOut(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_BROWNOUT_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_BROWNOUT_RESULT", dev, ret);
		} else if (cmd == 38) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetBrownOut(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_BROWNOUT_RESPONSE", "com.ralvinor.bleframework.EXTRA_BROUNOUT", dev, res.mValue, res.mRet);
		} else if (cmd == -1) {
			GlanceStatus.VoltageLogData res = mProtocol.parseReplyGetVoltageLog(data, gdev);
			if (res != null)
				broadcastGetVoltageLogData("com.ralvinor.GLANCE_GET_VOLTAGE_LOG_RESPONSE", dev, res, res.mRet);
			else {
				// log not complete yet, re-arm the reply timeout
				gdev.updateUartSentTimeStamp(10000L);
				mHandler.removeMessages(1000);
				mHandler.sendEmptyMessageDelayed(1000, 1000L);
			}
		} else if (cmd == 9) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplySetConnectInterval(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_SET_CONNECTION_INTERVAL_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_CONNECTION_INTERVAL_RESULT", dev, res.mValue, res.mRet);
		} else if (cmd == 10) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetConnectInterval(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_CONNECTION_INTERVAL_RESPONSE", "com.ralvinor.bleframework.EXTRA_CONNECTION_INTERVAL", dev, res.mValue, res.mRet);
		} else if (cmd == 6) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyFinishCalibration(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_FINISH_CALIBRATION_RESPONSE", "com.ralvinor.bleframework.EXTRA_FINISH_CALIBRATION", dev, res.mValue, res.mRet);
		} else if (cmd == 5) {
			GlanceStatus.CalibrationFaceResult res = mProtocol.parseReplyCalibrateFaceN(data, currentProtocolVersion);
			broadcastCalibrationFaceResult("com.ralvinor.bleframework.GLANCE_CALIBRATE_FACE_N_RESPONSE", "com.ralvinor.bleframework.EXTRA_CALIBRATE_FACE_N", dev, res, res.mRet);
		} else if (cmd == 23) {
			GlanceStatus.CalibrationData res = mProtocol.parseReplyGetCalibrationData(data, currentProtocolVersion);
			broadcastGetCalibrationData("com.ralvinor.bleframework.GLANCE_GET_CALIBRATION_DATA_RESPONSE", "com.ralvinor.bleframework.EXTRA_CALIBRATION_DATA", dev, res, res.mRet);
		} else if (cmd == 39) {
			GlanceStatus.IntegerArrayResult res = mProtocol.parseReplyGetPstorageData(data, currentProtocolVersion);
			broadcastGetIntegerArray("com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE", "com.ralvinor.bleframework.EXTRA_PSTORAGE_DATA", dev, res.mIntegerArray, res.mRet);
		} else if (cmd == 32) {
			ret = mProtocol.parseReplySetBootupMode(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_BOOTUP_MODE_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_BOOTUP_MODE_RESULT", dev, ret);
		} else if (cmd == 14) {
			GlanceStatus.BatteryResult res = mProtocol.parseReplyGetBatteryLevel(data, currentProtocolVersion);
			broadcastGetBatteryLevel("com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE", "com.ralvinor.bleframework.EXTRA_BATTERY_LEVEL", dev, res, res.mRet);
		} else if (cmd == -1) {
			ret = mProtocol.parseReplySetClubHeadSpeed(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_CLUB_HEAD_SPEED_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_CLUB_HEAD_SPEED_RESULT", dev, ret);
		} else if (cmd == 24) {
			ret = mProtocol.parseReplySetSecondaryDisplay(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_SECONDARY_DISPLAY_RESPONSE", "com.ralvinor.bleframework.EXTRA_SECONDARY_DISPLAY_RESULT", dev, ret);
		} else if (cmd == 35) {
			ret = mProtocol.parseReplyResetColdBootCold(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE", "com.ralvinor.bleframework.EXTRA_RESET_COLD_BOOT_COUNT_RESULT", dev, ret);
		} else if (cmd == 36) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetColdBootCount(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_COLD_BOOT_COUNT_RESPONSE", "com.ralvinor.bleframework.EXTRA_GET_COLD_BOOT_COUNT_RESULT", dev, res.mValue, res.mRet);
		} else if (cmd == 43) {
			ret = mProtocol.parseReplySetIsCaled(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_ISCALED_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_ISCALED_RESULT", dev, ret);
		} else if (cmd == -17) {
			ret = mProtocol.parseSendDummyCommand(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SEND_DUMMY_CMD_RESPONSE", "com.ralvinor.bleframework.EXTRA_GET_RESULT", dev, ret);
		} else if (cmd == 21) {
			GlanceStatus.ProRunLogData res = mProtocol.parseReplyGetProRunLogDataPacket(data, gdev, currentProtocolVersion);
			// Progress uses the pro-run log index and raw record count under the same
			// positive-count guard.
			int downloaded = gdev.getProRunLogData().mCurrentLogIndex;
			int total = 0;
			if (gdev.getProRunLogData().RawDataArray!=null)
				total = gdev.getProRunLogData().RawDataArray.size();
			if ((downloaded>=0) && (total>0))
				broadcastProRunLogProgressData("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE", dev,
					(int)((float)downloaded/total*100.0f), GlanceStatus.ErrorResponse.ERROR_NONE);
			// Null means the pro-run log is still arriving. Otherwise it ended, complete or with a
			// gap.
			if (res != null) {
				if (res.mMissedSeq == -1) {
					// The result is broadcast before the pro-run raw buffers are reset and
					// flushed.
					gdev.resetRequestGetProRunLogData();
					broadcastGetProRunLogData("com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE", dev, res, res.mRet);
					gdev.getProRunLogData().resetRawData();
					gdev.flushRawProRunData();
				} else {
					// The retry count is reset and the request marked pending again before the
					// partial resend.
					gdev.resetRequestGetProRunLogDataRetry();
					gdev.setRequestGetProRunLogData();
					// The pro-run log divides by 2 rather than 4. For example, missed seq 9 gives
					// 9/2 + 1 = 5.
					int sn = res.mMissedSeq/2 + 1;
					sendPartialProRunLogDataHandler(dev.getAddress(), sn);
				}
			} else {
				// data not complete yet, re-arm the reply timeout
				gdev.updateUartSentTimeStamp(10000L);
				mHandler.removeMessages(1000);
				mHandler.sendEmptyMessageDelayed(1000, 1000L);
			}
		} else if (cmd == 22) {
			ret = mProtocol.parseReplySetAckProRunGetLogDataPacket(data, currentProtocolVersion);
			// The pro-run ack timestamp is cleared only on a successful ack.
			if (ret == GlanceStatus.ErrorResponse.ERROR_NONE)
				gdev.resetAckProRunTimeStamp();
			broadcastGetAckProRunLogData("com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE", dev, ret);
		} else if (cmd == 12) {
			ret = mProtocol.parseReplyAppConnectionFinishPacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_APP_CONNECTION_FINISH_RESULT", dev, ret);
		} else if (cmd == 50) {
			ret = mProtocol.parseReplySetAgePacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_AGE_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_AGE_RESULT", dev, ret);
		} else if (cmd == 51) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetAgePacket(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_AGE_RESPONSE", "com.ralvinor.bleframework.EXTRA_AGE", dev, res.mValue, res.mRet);
		} else if (cmd == 48) {
			ret = mProtocol.parseReplySetGenderPacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_GENDER_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_GENDER_RESULT", dev, ret);
		} else if (cmd == 49) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetGenderPacket(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_GENDER_RESPONSE", "com.ralvinor.bleframework.EXTRA_GENDER", dev, res.mValue, res.mRet);
		} else if (cmd == 68) {
			ret = mProtocol.parseReplySetHandArisePacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_HAND_ARISE_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_HAND_ARISE_RESULT", dev, ret);
		} else if (cmd == 69) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetHandArisePacket(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_HAND_ARISE_RESPONSE", "com.ralvinor.bleframework.EXTRA_HAND_ARISE", dev, res.mValue, res.mRet);
		} else if (cmd == 62) {
			ret = mProtocol.parseReplySetStepGoalPacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_STEP_GOAL_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_STEP_GOAL_RESULT", dev, ret);
		} else if (cmd == 63) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetStepGoalPacket(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_STEP_GOAL_RESPONSE", "com.ralvinor.bleframework.EXTRA_STEP_GOAL", dev, res.mValue, res.mRet);
		} else if (cmd == 2) {
			GlanceStatus.ByteArrayResult res = mProtocol.parseReplyGetFirmwareIdPacket(data, currentProtocolVersion);
			broadcastByteArray("com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE", "com.ralvinor.bleframework.EXTRA_GET_FIRMWARE_ID_RESULT", dev, res, res.mRet);
		} else if (cmd == 70) {
			ret = mProtocol.parseReplySetProRunAutoDetectOnPacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT", dev, ret);
		} else if (cmd == 71) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetPorRunAutoDetectOnPacket(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE", "com.ralvinor.bleframework.EXTRA_GET_PRORUN_AUTO_DETECT_ON__RESULT", dev, res.mValue, res.mRet);
		} else if (cmd == 72) {
			ret = mProtocol.parseReplySetActivityGoalPacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_ACTIVITY_GOAL_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_ACTIVITY_GOAL_RESULT", dev, ret);
		} else if (cmd == 73) {
			GlanceStatus.IntegerArrayResult res = mProtocol.parseReplyGetActivityGoalPacket(data, currentProtocolVersion);
			broadcastGetIntegerArray("com.ralvinor.bleframework.GLANCE_GET_ACTIVITY_GOAL_RESPONSE", "com.ralvinor.bleframework.EXTRA_ACTIVITY_GOAL", dev, res.mIntegerArray, res.mRet);
		} else if (cmd == 74) {
			ret = mProtocol.parseReplySetMainGoalPacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_MAIN_GOAL_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_MAIN_GOAL_RESULT", dev, ret);
		} else if (cmd == 75) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetMainGoalPacket(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_MAIN_GOAL_RESPONSE", "com.ralvinor.bleframework.EXTRA_MAIN_GOAL", dev, res.mValue, res.mRet);
		} else if (cmd == 44) {
			GlanceStatus.DebugLogData res = mProtocol.parseReplyGetDebugLogDataPacket(data, gdev, currentProtocolVersion);
			// Debug log progress follows the same rule as the other logs.
			int downloaded = gdev.getDebugLogData().mCurrentLogIndex;
			int total = 0;
			if (gdev.getDebugLogData().RawDataArray != null)
				total = gdev.getDebugLogData().RawDataArray.size();
			if ((downloaded >= 0)&&(total > 0))
				broadcastDebugLogProgressData("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE", dev,
					(int)((float)downloaded / total * 100.0f), GlanceStatus.ErrorResponse.ERROR_NONE);

			// Null means the debug log is incomplete. Otherwise it ended, complete or with a gap.
			if (res != null) {
				if (res.mMissedSeq == -1) {
					// The result is broadcast before the debug raw buffers are reset and flushed.
					gdev.resetRequestGetDebugLogData();
					broadcastGetDebugLogData("com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE", dev, res, res.mRet);
					gdev.getDebugLogData().resetRawData();
					gdev.flushRawDebugData();
				} else {
					// The retry count is reset and the request marked pending again before
					// resending.
					gdev.resetGetDebugLogDataRetry();
					gdev.setRequestGetDebugLogData();
					// Unlike the other logs, the missed sequence is passed on unchanged as the
					// resend start.
					int sn = res.mMissedSeq;
					sendPartialDebugLogDataHandler(dev.getAddress(), sn);
				}
			} else {
				// Each partial debug packet extends the reply deadline by 10000 ms and reschedules
				// the single 1000 message.
				gdev.updateUartSentTimeStamp(10000L);
				mHandler.removeMessages(1000);
				mHandler.sendEmptyMessageDelayed(1000, 1000L);
			}
		} else if (cmd == 45) {
			ret = mProtocol.parseReplyClearDebugLogDataPacket(data, currentProtocolVersion);
			// The timestamp is reset only when the clear reply parsed without error.
			if (ret == GlanceStatus.ErrorResponse.ERROR_NONE)
				gdev.resetAckProRunTimeStamp();
			broadcastClearDebugLogData("com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE", dev, ret);
		} else if (cmd == 47) {
			ret = mProtocol.parseReplySetMPUPacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_MPU_MODE_RESULT", dev, ret);
		} else if (cmd == 46) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetMPUPacket(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE", "com.ralvinor.bleframework.EXTRA_GET_MPU_MODE_RESULT", dev, res.mValue, res.mRet);
		} else if (cmd == 80) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetSPIWhoamiPacket(data, currentProtocolVersion);
			broadcastGetInteger("com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE", "com.ralvinor.bleframework.EXTRA_GET_SPI_WHOAMI_RESULT", dev, res.mValue, res.mRet);
		} else if (cmd == 96) {
			ret = mProtocol.parseReplysetUserDataAlarmPacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_1_ALARM_RESULT", dev, ret);
		} else if (cmd == 97) {
			GlanceStatus.UserData1AlarmResult res = mProtocol.parseReplyGetUserDataAlarmPacket(data, currentProtocolVersion);
			broadcastGetUserDataAlarm("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE", "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_1_ALARM_RESULT", dev, res.mAlarmResult, res.mRet);
		} else if (cmd == 98) {
			ret = mProtocol.parseReplySetUserData2ProfilePacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_2_PROFILE_RESULT", dev, ret);
		} else if (cmd == 99) {
			GlanceStatus.UserData2ProfileResult res = mProtocol.parseReplyGetUserData2ProfilePacket(data, currentProtocolVersion);
			broadcastGetUserDataProfile("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE", "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_2_PROFILE_RESULT", dev, res.mUserData2Profile, res.mRet);
		} else if (cmd == 100) {
			ret = mProtocol.parseReplySetUserDataGoalPacket(data, currentProtocolVersion);
			broadcastSetter("com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE", "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_3_GOAL_RESULT", dev, ret);
		} else if (cmd == 101) {
			GlanceStatus.UserData3GoalResult res = mProtocol.parseReplyGetUserDataGoalPacket(data, currentProtocolVersion);
			broadcastGetUserDataGoal("com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE", "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_3_GOAL_RESULT", dev, res.mUserData3Goal, res.mRet);
		}
	}
}
