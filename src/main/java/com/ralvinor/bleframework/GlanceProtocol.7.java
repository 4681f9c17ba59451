package com.ralvinor.bleframework;

import java.util.ArrayList;

class GlanceProtocol extends Protocol {

	private static final String TAG = GlanceProtocol.class.getSimpleName();
	
	public GlanceStatus.SleepData parserSleepData(byte[] data, long startUTCTime, int startTimeIndex){

		if (null == data || data.length != 4) {
			Log.e(TAG, "parserSleepData data is null or data length is not equal 4");
		}

		String logString = "";
		for (int ii = 0; ii < data.length; ii++) {
			logString += String.format(", 0x%02x", data[ii]);
		}

		GlanceStatus mGlanceStatus = new GlanceStatus();
		GlanceStatus.SleepData sleepData = mGlanceStatus.new SleepData();

		long maxRmsValue = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		long avgRmsValue = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);

		sleepData.setSleepStatus(avgRmsValue, maxRmsValue);

		// For index 2 the slot runs from base+120001 ms to base+180000 ms.
		sleepData.mEndUTCTime = startUTCTime + (startTimeIndex * 60 * 1000) + 60 * 1000;
		sleepData.mStartUTCTime = startUTCTime + (startTimeIndex * 60 * 1000) + 1;

		return sleepData;
	}

	public GlanceStatus.SleepData parserSleepDataV2(long avgRmsValue, long startUTCTime) {
		GlanceStatus mGlanceStatus = new GlanceStatus();
		GlanceStatus.SleepData sleepData = mGlanceStatus.new SleepData();

		sleepData.setSleepStatus(avgRmsValue, 0);

		sleepData.mEndUTCTime = startUTCTime + (1 * 60 * 1000);
		// The extra 1 ms keeps this start after the previous slot's end.
		sleepData.mStartUTCTime = startUTCTime + 1;

		return sleepData;
	}

	// Each pair of bytes holds a 9-bit elapsed minute count: 8 bits from the first byte
	// and the top bit of the second byte.
	private int[] parserElapsedTime(byte[] data) {
		int[] pdu;

		if (null == data || data.length != 4) {
			Log.e(TAG, "parserElapsedTime data is null or data length is not equal 4");
			return null;
		}

		pdu = new int[2];

		// The result ranges from 0 to 511; for example, bytes 0x01, 0x80 give 3 minutes.
		pdu[0] = ((data[0] & 0xFF) << 1) | ((data[1] & 0x80) >> 7);
		pdu[1] = ((data[2] & 0xFF) << 1) | ((data[3] & 0x80) >> 7);

		return pdu;
	}

	// The activity count is the lower 7 bits of the second byte of each pair.
	private int parserSleepActCount(byte[] data, int index) {
		// Returns 0 when the pair at this index is not in the data.
		if (null == data || data.length < (1 + index * 2 + 1)) {
			return 0;
		}

		return (data[1 + index * 2] & 0x7F);
	}

	public void convertSleepPduToLogData(GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion) {
		ArrayList<GlanceStatus.RawData> RawDataArray = glanceDevice.getSleepLogData().RawDataArray;

		long startUTCTime = 0;
		int jj;
		GlanceStatus.SleepData sleepData;
		boolean isFirstRecordInSession = false;

		for (int ii = 0; ii < RawDataArray.size(); ii++) {
			GlanceStatus.RawData raw = RawDataArray.get(ii);

			// 0xFE marks the start-time header of a sleep session
			if (raw.rawData[0] == (byte) 0xFE) {
				startUTCTime = parserSleepDataStartTime(raw.rawData);

				//need write sleep timestamp to the glance device.
				if (startUTCTime != 0)
					glanceDevice.setAckSleepTimeStamp(raw.rawData);

				isFirstRecordInSession = true;
			} else if (startUTCTime != 0) {
				int[] elapsedTime = parserElapsedTime(raw.rawData);
				if (elapsedTime != null){
					for(int kk=0; kk<elapsedTime.length; kk++){
						if((long)(elapsedTime[kk]) > 0){
							for(jj=0; jj<(long)(elapsedTime[kk]); jj++){

								// Only the last minute of each elapsed run carries the pair's
								// activity count; the earlier minutes are recorded with a count of
								// 0.
								int sleepActCount = 0;
								if (jj == (long)(elapsedTime[kk]) -1){
									sleepActCount = parserSleepActCount(raw.rawData,kk);
								}

								sleepData = parserSleepDataV2(sleepActCount, startUTCTime);
								if (isFirstRecordInSession == true) {
										isFirstRecordInSession = false;
										sleepData.mFirstRecordInSession = true;
										// A new session's first record closes the previous session
										// by flagging the last stored record; this needs at least
										// two stored records.
										if (glanceDevice.getSleepLogData().getSleepData() != null && glanceDevice.getSleepLogData().getSleepData().size() > 1) {// Is there posibility when only one record in sleep record buffer
											((GlanceStatus.SleepData) glanceDevice.getSleepLogData().getSleepData().get(glanceDevice.getSleepLogData().getSleepData().size() - 1)).mEndRecordInSession = true;
										}
								}
								glanceDevice.getSleepLogData().getSleepData().add(sleepData);
								// Each emitted record consumes one minute, so the next record (and
								// the next pair in this packet) starts one minute later.
								startUTCTime += (1 * 60 * 1000);
							}
						}
					}
				}
			} else if (startUTCTime == 0) {
				Log.e(TAG, "convertSleepPduToLogData startUTCTime is zero");
			}
		}

		// Closes the final session, which has no following header to close it.
		if (glanceDevice.getSleepLogData().getSleepData() != null && glanceDevice.getSleepLogData().getSleepData().size() > 1) {// Is there posibility when only one record in sleep record buffer
			((GlanceStatus.SleepData) glanceDevice.getSleepLogData().getSleepData().get(glanceDevice.getSleepLogData().getSleepData().size() - 1)).mEndRecordInSession = true;
		}

		glanceDevice.getSleepLogData().postProcessSleepData();
	}

	public long parserSleepDataStartTime(byte[] data) {
		// Byte 0 is the 0xFE marker. The layout is a 4-bit year offset, a 4-bit month, a 5-bit
		// day, a 5-bit hour split across bytes 2 and 3, and a 6-bit minute.
		int year = 2016 + ((data[1] & 0xF0) >> 4);
		int month = data[1] & 0x0F;
		int day = (data[2] & 0xF8) >> 3;
		int hour = ((data[2] & 0x07) << 2) | ((data[3] & 0xC0) >> 6);
		int min = data[3] & 0x3F;

		long startUTCTime = Utils.convertTimeToTimestamp(year, month, day, hour, min);

		Log.d(TAG, "parserSleepDataStartTime startUTCTime:" +startUTCTime);

		return startUTCTime;
	}
	
}
