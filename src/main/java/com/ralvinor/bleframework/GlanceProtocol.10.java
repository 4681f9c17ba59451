package com.ralvinor.bleframework;

import java.util.ArrayList;

class GlanceProtocol extends Protocol {
	private static final String TAG = GlanceProtocol.class.getSimpleName();
	//Used to create GlanceStatus inner-class instances
	protected final GlanceStatus mGlanceStatus = new GlanceStatus();
	
	/**
	 * Parses one reply of the ProRun log download and advances the transfer state kept on
	 * glanceDevice. A 6-byte reply starting with 21 is a header: either the whole log's count and
	 * CRC, or, while a missed sequence is being re-fetched, that range's count and CRC. An 11- or
	 * 19-byte reply starting with 21 is a data packet. The method returns the ProRunLogData once a
	 * final result, an error or a re-request point is reached, and null while more packets are
	 * expected.
	 */
	public GlanceStatus.ProRunLogData parseReplyGetProRunLogDataPacket(byte[] data, GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion) {
		boolean isProRunDataLenValid = false;
		if((protocolVersion == -1 || protocolVersion == 1) &&
				data.length == 6) {
			isProRunDataLenValid = true;
		}
		
		if((data == null || !isProRunDataLenValid || data[0] != 21)) {
			if(protocolVersion == -1 || protocolVersion == 1) {
				if(glanceDevice.getProRunLogData() == null || glanceDevice.getProRunLogData().PartialRawDataArray == null
						|| data == null || (data.length != 11
						&& data.length != 19)
						|| data[0] != 21) {
					if(glanceDevice.getProRunLogData() != null && glanceDevice.getProRunLogData().RawDataArray != null
							&& data != null && (data.length == 11 || data.length == 19) && data[0] == 21) {
						GlanceStatus.ProRunLogData proRunData = glanceDevice.getProRunLogData();
						// Packet sequence is little-endian in bytes 1-2. Each packet carries up to
						// two 8-byte records, so a record's slot is (packetSeq-1)*2 + its index,
						// e.g. packetSeq 3, second record gives (3-1)*2+1 = 5.
						int packetSeq = (((data[2] & 0xff) << 8) | (data[1] & 0xff));

						int proRunIndex = 0;
						// An 11-byte packet holds one record (bytes 3-10) and a 19-byte packet
						// holds two (bytes 3-10 and 11-18).
						for(int ii = 3; ii < data.length; ii +=8) {
							byte []pdu = new byte[8];
							System.arraycopy(data, ii, pdu, 0, pdu.length);
							// Records whose first byte is 0xfe are logged raw without field
							// parsing, but they are still stored below.
							if((pdu[0]&0xff) == 0xfe) {
								Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x,0x%02x, 0x%02x, 0x%02x, 0x%02x",
										pdu[0], pdu[1], pdu[2],pdu[3], pdu[4], pdu[5],pdu[6], pdu[7]));
							} else {
								Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, %s , %d, %d, %d, %d, %d",
										pdu[0], pdu[1], pdu[2],pdu[3], pdu[4], pdu[5],pdu[6], pdu[7],
										parserProRunSportType(pdu).toString(), parserProRunCadence(pdu), parserProRunStep(pdu),
										parserProRunSum(pdu), parserProRunAvgPeak(pdu), parserProRunAvgValley(pdu)));
							}
							
							int mSeq = (packetSeq - 1)*2 + proRunIndex;
							Log.d(TAG, "parseReplyGetProRunLogDataPacket, mCurrentLogIndex=" + proRunData.mCurrentLogIndex + ", proRunIndex=" + proRunIndex);
							Log.d(TAG, "mSeq=" + mSeq + ", array size=" + proRunData.RawDataArray.size());
							// A slot outside the preallocated array is dropped, yet both counters
							// still advance, so mCurrentLogIndex counts every record received,
							// stored or not.
							if(mSeq >= 0 && mSeq < proRunData.RawDataArray.size()) {
								GlanceStatus.RawData proRunRawData = proRunData.RawDataArray.get(mSeq);
								proRunRawData.mSeq = mSeq;
								proRunRawData.rawData = new byte[8];
								System.arraycopy(pdu, 0, proRunRawData.rawData, 0, proRunRawData.rawData.length);
							}
							
							proRunData.mCurrentSeq = mSeq;
							proRunData.mCurrentLogIndex++;
							proRunIndex++;
						}
					} else if(glanceDevice.getProRunLogData() == null || glanceDevice.getProRunLogData().RawDataArray != null) {
						Log.e(TAG, "parseReplyGetProRunLogDataPacket  ERROR_INCORRECT_RESPONSE_LEN");
						glanceDevice.resetProRunLogData();
						glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
						return glanceDevice.getProRunLogData();
					} else {
						Log.e(TAG, "parseReplyGetProRunLogDataPacket  RawDataArray is null");
					}
				} else {
					// Re-fetch of a missed range: records fill PartialRawDataArray in arrival
					// order. mSeq is still derived from the packet sequence so the later copy can
					// place them in RawDataArray.
					GlanceStatus.ProRunLogData proRunData = glanceDevice.getProRunLogData();
					int packetSeq = (((data[2] & 0xff) << 8) | (data[1] & 0xff));

					for(int ii = 3; ii < data.length; ii +=8) {
						byte []pdu = new byte[8];
						System.arraycopy(data, ii, pdu, 0, pdu.length);
						if((pdu[0]&0xff) == 0xfe) {
							Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x,0x%02x, 0x%02x, 0x%02x, 0x%02x",
									pdu[0], pdu[1], pdu[2],pdu[3], pdu[4], pdu[5],pdu[6], pdu[7]));
						} else {
							Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, %s , %d, %d, %d, %d, %d",
									pdu[0], pdu[1], pdu[2],pdu[3], pdu[4], pdu[5],pdu[6], pdu[7],
									parserProRunSportType(pdu).toString(), parserProRunCadence(pdu), parserProRunStep(pdu),
									parserProRunSum(pdu), parserProRunAvgPeak(pdu), parserProRunAvgValley(pdu)));
						}
						
						int mSeq = (packetSeq - 1)*2 + proRunData.mPartialSeqLogIndex;
						Log.d(TAG, "mSeq=" + mSeq + ", mPartialSeqLogIndex=" + proRunData.mPartialSeqLogIndex + ", array size=" + proRunData.PartialRawDataArray.size());
						if(proRunData.mPartialSeqLogIndex < proRunData.PartialRawDataArray.size()) {
							GlanceStatus.RawData proRunRawData = proRunData.PartialRawDataArray.get(proRunData.mPartialSeqLogIndex);
							proRunRawData.mSeq = mSeq;
							proRunRawData.rawData = new byte[8];
							System.arraycopy(pdu, 0, proRunRawData.rawData, 0, proRunRawData.rawData.length);
						}
						
						proRunData.mPartialSeqLogIndex++;
						proRunData.mCurrentLogIndex++;
					}
				}
			} else {
				Log.e(TAG, "parseReplyGetProRunLogDataPacket  ERROR_COMMAND_NOT_SUPPORTED");
				glanceDevice.resetProRunLogData();
				glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
				return glanceDevice.getProRunLogData();
			}
			
		} else if(protocolVersion == -1 || protocolVersion == 1) {
			int device_error_code = data[1];
			if(device_error_code != 0x00) {
				Log.e(TAG, "parseReplyGetProRunLogDataPacket Device returns error=" + device_error_code);
				glanceDevice.resetLogData();
				glanceDevice.getProRunLogData().mRet = parseErrorResponse(device_error_code);
				return glanceDevice.getProRunLogData();
			} else {
				// mMissedSeq of -1 means no re-fetch is pending, so this header starts a fresh
				// download. Otherwise it opens the re-requested range.
				if(glanceDevice.getProRunLogData() == null || glanceDevice.getProRunLogData().mMissedSeq == -1 ) {
					//Crc
					glanceDevice.resetProRunLogData();
					// CRC is little-endian in bytes 4-5 and the record count in bytes 2-3, e.g.
					// 0x10,0x00 gives 16 records.
					glanceDevice.getProRunLogData().mCrc16 = ((((int)data[5] & 0xff) << 8) | (int)(data[4] & 0xff));
					glanceDevice.getProRunLogData().mTotalCount = ((((int)data[3] & 0xff) << 8) | (int)(data[2] & 0xff));
					// Starting at -1 keeps the mCurrentSeq + 1 end test below from firing before
					// any record arrives.
					glanceDevice.getProRunLogData().mCurrentSeq = -1;
					Log.d(TAG, "parseReplyGetProRunLogDataPacket mCrc16:" + glanceDevice.getProRunLogData().mCrc16);
					Log.d(TAG, "parseReplyGetProRunLogDataPacket mTotalCount:" + glanceDevice.getProRunLogData().mTotalCount);
					if(glanceDevice.getProRunLogData().mTotalCount > 65535) {
						glanceDevice.getProRunLogData().mTotalCount = 65535;
					}
					
					// One empty slot per expected record; a slot's rawData stays unset until a
					// data packet fills it.
					glanceDevice.getProRunLogData().RawDataArray = new ArrayList<GlanceStatus.RawData>();
					for(int ii = 0; ii < glanceDevice.getProRunLogData().mTotalCount; ii++) {
						// RawData is an inner class, so it needs an enclosing GlanceStatus
						// instance.
						GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
						rawData.mSeq = ii;
						glanceDevice.getProRunLogData().RawDataArray.add(rawData);
					}
				} else {
					//Partial Crc
					glanceDevice.getProRunLogData().mPartialSeqCrc16 = ((((int)data[5] & 0xff) << 8) | (int)(data[4] & 0xff));
					glanceDevice.getProRunLogData().mPartialSeqTotalCount = ((((int)data[3] & 0xff) << 8) | (int)(data[2] & 0xff));
					glanceDevice.getProRunLogData().mPartialSeqLogIndex = 0;
					Log.d(TAG, String.format("parseReplyGetProRunLogDataPacket mPartialSeqCrc16: 0x%04x", glanceDevice.getProRunLogData().mPartialSeqCrc16));
					Log.d(TAG, "parseReplyGetProRunLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getProRunLogData().mPartialSeqTotalCount + ", mTotalCount=" + glanceDevice.getProRunLogData().mTotalCount);
					// A range larger than the whole log is only logged, not rejected.
					if(glanceDevice.getProRunLogData().mPartialSeqTotalCount > glanceDevice.getProRunLogData().mTotalCount) {
						Log.e(TAG, String.format("parseReplyGetProRunLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getProRunLogData().mPartialSeqTotalCount + 
								" > mTotalCount:" + glanceDevice.getProRunLogData().mTotalCount));
					}
					if(glanceDevice.getProRunLogData().mPartialSeqTotalCount > 65535) {
						glanceDevice.getProRunLogData().mPartialSeqTotalCount = 65535;
					}
					
					glanceDevice.getProRunLogData().PartialRawDataArray = new ArrayList<GlanceStatus.RawData>();
					for(int ii = 0; ii < glanceDevice.getProRunLogData().mPartialSeqTotalCount; ii++) {
						GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
						glanceDevice.getProRunLogData().PartialRawDataArray.add(rawData);
					}
				}
			}
		} else {
			Log.e(TAG, "parseReplyGetProRunLogDataPacket  ERROR_COMMAND_NOT_SUPPORTED");
			glanceDevice.resetProRunLogData();
			glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
			return glanceDevice.getProRunLogData();
		}
		
		//Check partial data is received fully or not
		boolean isReceivedAllPartialRawData = false;
		{
			isReceivedAllPartialRawData = isReceivedAllRawData(glanceDevice.getProRunLogData().PartialRawDataArray, false);
			Log.d(TAG, "parseReplyGetProRunLogDataPacket  isReceivedAllPartialRawData=" + isReceivedAllPartialRawData + 
					",  mPartialSeqLogIndex=" + glanceDevice.getProRunLogData().mPartialSeqLogIndex +
					",  mPartialSeqTotalCount=" + glanceDevice.getProRunLogData().mPartialSeqTotalCount);
			
			if(isReceivedAllPartialRawData || glanceDevice.getProRunLogData().mPartialSeqLogIndex >= glanceDevice.getProRunLogData().mPartialSeqTotalCount) {
				//crc
				{
					int Crc16Value = Utils.Crc16(glanceDevice.getProRunLogData().PartialRawDataArray);
					Log.d(TAG, String.format("CHECKSUM parseReplyGetProRunLogDataPacket Calc Partial CRC16 0x%04x", Crc16Value));
					Log.d(TAG, String.format("CHECKSUM parseReplyGetProRunLogDataPacket Device Partial CRC16 0x%04x", glanceDevice.getProRunLogData().mPartialSeqCrc16));
					// The range is retried up to 5 times. The sixth mismatch gives up, clears the
					// raw data and ends re-fetch mode with mMissedSeq -1.
					if(Crc16Value != glanceDevice.getProRunLogData().mPartialSeqCrc16) {
						glanceDevice.getProRunLogData().mRetry++;
						if(glanceDevice.getProRunLogData().mRetry <= 5) {
							Log.e(TAG, "parseReplyGetProRunLogDataPacket CRC16 not matched retry:" + glanceDevice.getProRunLogData().mRetry);
							// The next missed sequence is looked up in the full RawDataArray, not
							// in the partial one.
							glanceDevice.getProRunLogData().mMissedSeq = getMissedSeq(glanceDevice.getProRunLogData().RawDataArray);
							Log.e(TAG, "Partial retry Found missed seq packet no:" + glanceDevice.getProRunLogData().mMissedSeq);
						} else {
							Log.e(TAG, "parseReplyGetProRunLogDataPacket CRC16 not matched max retry met");
							glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
							glanceDevice.getProRunLogData().resetRawData();
							glanceDevice.getProRunLogData().mMissedSeq = -1;
							glanceDevice.flushRawProRunData();
						}
						
						return glanceDevice.getProRunLogData();
					}
				}
				
				// The copy must happen before PartialRawDataArray is dropped. The count 0 and
				// index -1 mark that no range is pending, and the retry budget restarts for the
				// next range.
				copyPartialRawToRawData(glanceDevice.getProRunLogData().PartialRawDataArray, glanceDevice.getProRunLogData().RawDataArray);
				glanceDevice.getProRunLogData().PartialRawDataArray = null;
				glanceDevice.getProRunLogData().mPartialSeqTotalCount = 0;
				glanceDevice.getProRunLogData().mPartialSeqLogIndex = -1;
				glanceDevice.getProRunLogData().mRetry = 0;
				
				// Gaps remain after merging, so the next missed sequence is reported for another
				// re-request.
				if(!isReceivedAllRawData(glanceDevice.getProRunLogData().RawDataArray, true)) {
					glanceDevice.getProRunLogData().mMissedSeq = getMissedSeq(glanceDevice.getProRunLogData().RawDataArray);
					Log.e(TAG, "Partial Found missed seq packet no:" + glanceDevice.getProRunLogData().mMissedSeq);
					return glanceDevice.getProRunLogData();
				}
			}
		}
		
		//Check raw data is received fully or not
		boolean isReceivedAllRawData = false;
		{
			isReceivedAllRawData = isReceivedAllRawData(glanceDevice.getProRunLogData().RawDataArray, true);
			Log.d(TAG, "parseReplyGetProRunLogDataPacket  mCurrentLogIndex=" + glanceDevice.getProRunLogData().mCurrentLogIndex + 
					",mCurrentSeq=" + glanceDevice.getProRunLogData().mCurrentSeq +
					",  mTotalCount="+glanceDevice.getProRunLogData().mTotalCount + 
					",  isReceivedAllRawData=" + isReceivedAllRawData);
			// The download ends when every slot is filled, when as many records arrived as
			// announced, or when the last slot was reached. In the last two cases, if gaps remain,
			// mCurrentSeq is reset to 0 and the first missed sequence is reported.
			if(isReceivedAllRawData || (glanceDevice.getProRunLogData().mCurrentLogIndex >= glanceDevice.getProRunLogData().mTotalCount) || 
					(glanceDevice.getProRunLogData().mCurrentSeq + 1 >= glanceDevice.getProRunLogData().mTotalCount)) {
				if(isReceivedAllRawData) {
					//crc
					glanceDevice.getProRunLogData().mMissedSeq = -1;
					int Crc16Value = Utils.Crc16(glanceDevice.getProRunLogData().RawDataArray);
					Log.d(TAG, String.format("CHECKSUM parseReplyGetProRunLogDataPacket Calc CRC16 0x%04x", Crc16Value));
					Log.d(TAG, String.format("CHECKSUM parseReplyGetProRunLogDataPacket Device CRC16 0x%04x", glanceDevice.getProRunLogData().mCrc16));
					
					if(Crc16Value == glanceDevice.getProRunLogData().mCrc16) {
						Log.d(TAG, "parseReplyGetProRunLogDataPacket ProRun data received");
						// Records are converted only after the whole-log CRC matches.
						convertProRunPduToLogData(glanceDevice, protocolVersion);
						glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
					} else {
						Log.e(TAG, "parseReplyGetProRunLogDataPacket  ERROR_INCORRECT_CHECKSUM");
						glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
					}
					return glanceDevice.getProRunLogData();
				} else {
					glanceDevice.getProRunLogData().mCurrentSeq = 0;
					glanceDevice.getProRunLogData().mMissedSeq = getMissedSeq(glanceDevice.getProRunLogData().RawDataArray);
					Log.e(TAG, "Raw Found missed seq packet no:" + glanceDevice.getProRunLogData().mMissedSeq);
					return glanceDevice.getProRunLogData();
				}
			}
		}
		return null;
	}
	
	/**
	 * Parses the acknowledgement reply, which must be exactly 2 bytes: 21+1, i.e. 22, in byte 0
	 * and the device error code in byte 1. Any protocol version other than -1 or 1 already fails
	 * the length check, so it reports ERROR_INCORRECT_RESPONSE_LEN.
	 */
	public GlanceStatus.ErrorResponse parseReplySetAckProRunGetLogDataPacket(byte[] data, int protocolVersion) {
		GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
		
		boolean isSetDataLenValid = false;
		if((protocolVersion == -1 || protocolVersion == 1) &&
				data.length == 2) {
			isSetDataLenValid = true;
		}
		
		if((data == null || !isSetDataLenValid || data[0] != 22)) {
			Log.e(TAG, "parseReplySetAckProRunGetLogDataPacket error");
			ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
		} else if(protocolVersion == -1 || protocolVersion == 1) {
			int device_error_code = data[1];
			if(device_error_code != 0x00) {
				Log.e(TAG, "parseReplySetAckProRunGetLogDataPacket Device returns error=" + device_error_code);
				ret = parseErrorResponse(device_error_code);
				return ret;
			} else {
				return GlanceStatus.ErrorResponse.ERROR_NONE;
			}
		} else {
			Log.e(TAG, "parseReplySetAckProRunGetLogDataPacket ERROR_COMMAND_NOT_SUPPORTED");
			ret= GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
		}
		return ret;
	}
	
	/**
	 * Each debug record needs at least 16 bytes. Byte 0 is the build number, bytes 1-4 a
	 * big-endian error code and bytes 5-6 a big-endian line number, e.g. 0x01,0x2c gives 300.
	 * Unlike the ProRun header, these fields are big-endian.
	 */
	public void convertDebugPduToLogData(GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion) {
		ArrayList<GlanceStatus.RawData> RawDataArray = glanceDevice.getDebugLogData().RawDataArray;
		for(int ii=0; ii < RawDataArray.size(); ii++) {
			GlanceStatus.RawData raw = RawDataArray.get(ii);
			int buildNumber = (raw.rawData[0]&0xff);
			int errorCode = ((((int)(raw.rawData[1]&0xff))<<24) | (((int)(raw.rawData[2]&0xff))<<16) | (((int)(raw.rawData[3]&0xff))<<8) | ((int)(raw.rawData[4]&0xff)));
			int lineNumber = ((((int)(raw.rawData[5] & 0xff)) << 8) | ((int)(raw.rawData[6] & 0xff)));
			// Bytes 7-14 are eight characters of the file name, wrapped in "..." on both sides.
			String filename = String.format("...%c%c%c%c%c%c%c%c...", raw.rawData[7], raw.rawData[8], raw.rawData[9],
					raw.rawData[10], raw.rawData[11], raw.rawData[12], raw.rawData[13], raw.rawData[14]);
			// The boot time is taken as a signed byte, so it ranges from -128 to 127.
			int bootupTime = (raw.rawData[15]);
			
			GlanceStatus.DebugData debugData = mGlanceStatus.new DebugData();
			debugData.mRcvTimestamp = System.currentTimeMillis();
			debugData.mBuildNumber = buildNumber;
			debugData.mErrorCode = errorCode;
			debugData.mLineNumber = lineNumber;
			debugData.mFilename = filename;
			debugData.mBootupTime = bootupTime;
			glanceDevice.getDebugLogData().getDebugData().add(debugData);
		}
	}
}
