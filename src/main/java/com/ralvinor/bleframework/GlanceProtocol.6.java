package com.ralvinor.bleframework;

import java.util.ArrayList;

/**
 * Parses get-log-data replies (header and data packets, protocol versions -1, 0 and 1) into the
 * device's LogData.
 */
class GlanceProtocol extends Protocol
{
	private static final String TAG = GlanceProtocol.class.getSimpleName();

	//return index of the first entry without raw data, or -1 if none is missing
		public int getMissedSeq( ArrayList<GlanceStatus.RawData> RawDataArray )
	{
		if (RawDataArray == null){
			Log.e(TAG, String.format("getMissedSeq RawDataArray is null"));
			return -1;
		}
		
		int missedSeq = -1;
		for ( int ii = 0; ii < RawDataArray.size(); ii++ ) {
			GlanceStatus.RawData raw = RawDataArray.get(ii) ;
			
			if (raw.rawData == null) {
				missedSeq = ii;
				break;
			}
		}

		return missedSeq;
	}

	/**
	 * Places each partial entry in the main array at the slot named by its mSeq. Entries with null
	 * or empty data, or a seq past the end, are skipped with a log line. The bytes go into a new
	 * array, so the main array never shares storage with the partial buffer.
	 */
	private void copyPartialRawToRawData(ArrayList<GlanceStatus.RawData> PartialRawDataArray, ArrayList<GlanceStatus.RawData> RawDataArray)
	{
		if (PartialRawDataArray == null || RawDataArray == null) {
			Log.e(TAG, "copyPartialRawToRawData PartialRawDataArray or RawDataArray  is null");	
		}
		else {
			for (int ii = 0; ii < PartialRawDataArray.size(); ii++) {
				GlanceStatus.RawData partialRaw = PartialRawDataArray.get(ii);
				if (partialRaw != null && partialRaw.mSeq < RawDataArray.size())
				{
					GlanceStatus.RawData raw = RawDataArray.get(partialRaw.mSeq);
					if (raw != null && partialRaw.rawData != null && partialRaw.rawData.length > 0) {
						raw.rawData = new byte[partialRaw.rawData.length];
						System.arraycopy(partialRaw.rawData, 0, raw.rawData, 0, partialRaw.rawData.length);								
						Log.d(TAG, "copyPartialRawToRawData mSeq="+partialRaw.mSeq+", len="+partialRaw.rawData.length);
					}
					else {
						Log.d(TAG, "copyPartialRawToRawData rawData is null or length equal to zero");							
					}
				}
				else {
					Log.e(TAG, "copyPartialRawToRawData partial mSeq > size of RawDataArray");	
				}
			}
		}
	}

// *****************************************************************************
// Reply Get  Log Data
// *****************************************************************************
	public GlanceStatus.LogData parseReplyGetLogDataPacket(byte[] data, GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion)
	{
		// Expecting header: COMMAND_ID (1 byte), [status (1 byte) for version 1,] total count (2 bytes), CRC16 (2 bytes)
		boolean isDataLenValid = false;

// length checking
		if (protocolVersion == -1 || protocolVersion == 0)
			if (data.length == 5)
				isDataLenValid = true;
		if (protocolVersion == 1)
			if (data.length == 6	)
				isDataLenValid = true;

		// Header and data packets both start with 0x11, and only the length tells them apart.
		if (data != null &&  isDataLenValid && data[0] == 0x11)
		{
			if (protocolVersion == -1 || protocolVersion == 0) {
				if(glanceDevice.getLogData() !=null && glanceDevice.getLogData().mMissedSeq != -1){
					glanceDevice.getLogData().mPartialSeqCrc16 = ((data[4] & 0xFF) << 8) | (data[3] & 0xFF);
					glanceDevice.getLogData().mPartialSeqTotalCount = ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
					glanceDevice.getLogData().mPartialSeqLogIndex = 0;
					Log.e(TAG, String.format("parseReplyGetLogDataPacket mPartialSeqCrc16: 0x%04x", glanceDevice.getLogData().mPartialSeqCrc16));
					Log.e(TAG, "parseReplyGetLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getLogData().mTotalCount);
					if(glanceDevice.getLogData().mPartialSeqTotalCount > glanceDevice.getLogData().mTotalCount)
						Log.e(TAG, String.format("parseReplyGetLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getLogData().mPartialSeqTotalCount +
								" > mTotalCount:" + glanceDevice.getLogData().mTotalCount));
						
					if(glanceDevice.getLogData().mPartialSeqTotalCount > 0xffff)
						glanceDevice.getLogData().mPartialSeqTotalCount=0xffff;
						
					// Partial slots start empty and take their mSeq from the packets, not from
					// their position.
					glanceDevice.getLogData().PartialRawDataArray = new ArrayList<GlanceStatus.RawData>();
					for ( int ii = 0; ii < glanceDevice.getLogData().mPartialSeqTotalCount; ii++ ){
						GlanceStatus sport = new GlanceStatus();
						GlanceStatus.RawData sportRawData = sport. new RawData();
						glanceDevice.getLogData().PartialRawDataArray.add( sportRawData );
					}
				}
				else{
					glanceDevice.resetLogData();
					glanceDevice.getLogData().mCrc16 = ((data[4] & 0xFF) << 8) | (data[3] & 0xFF);
					// Count and CRC are little-endian, so data[1]=0x10 and data[2]=0x02 give
					// 0x0210 = 528.
					glanceDevice.getLogData().mTotalCount = ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
					// Starting at -1 makes mCurrentSeq+1 reach mTotalCount exactly when the last
					// sequence number has arrived.
					glanceDevice.getLogData().mCurrentSeq= -1;  // start from -1
					Log.e(TAG, "parseReplyGetLogDataPacket mCrc16:" + glanceDevice.getLogData().mCrc16);
					Log.e(TAG, "parseReplyGetLogDataPacket mTotalCount:" + glanceDevice.getLogData().mTotalCount);

					if(glanceDevice.getLogData().mTotalCount > 0xffff)
						glanceDevice.getLogData().mTotalCount=0xffff;

					// Each slot's mSeq equals its index, so data packets can be looked up directly
					// by seq.
					glanceDevice.getLogData().RawDataArray = new ArrayList<GlanceStatus.RawData>();
					for ( int ii = 0; ii < glanceDevice.getLogData().mTotalCount; ii++ ){
						GlanceStatus sport = new GlanceStatus();
						GlanceStatus.RawData sportRawData = sport. new RawData();
						sportRawData.mSeq = ii;
						glanceDevice.getLogData().RawDataArray.add( sportRawData );
					}
				}
			} else if (protocolVersion == 1){ 	
				// error processing
				int status = data[1];
				// A nonzero status ends the transfer. The log data is reset and carries only the
				// mapped error.
				if (status != 0) {
					Log.e(TAG, "parseReplyGetLogDataPacket Device returns error=" + status);
					glanceDevice.resetLogData();
					glanceDevice.getLogData().mRet = parseErrorResponse(status);
					return glanceDevice.getLogData();
				}
				
				// A mMissedSeq other than -1 makes this header the start of a resend. Only the
				// partial buffer is rebuilt, and the main array keeps what already arrived.
				if(glanceDevice.getLogData() !=null && glanceDevice.getLogData().mMissedSeq != -1){
					glanceDevice.getLogData().mPartialSeqCrc16 = ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
					glanceDevice.getLogData().mPartialSeqTotalCount = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
					glanceDevice.getLogData().mPartialSeqLogIndex = 0;
					Log.e(TAG, String.format("parseReplyGetLogDataPacket mPartialSeqCrc16: 0x%04x", glanceDevice.getLogData().mPartialSeqCrc16));
					Log.e(TAG, "parseReplyGetLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getLogData().mPartialSeqTotalCount + ", mTotalCount=" + glanceDevice.getLogData().mTotalCount);								
					if(glanceDevice.getLogData().mPartialSeqTotalCount > glanceDevice.getLogData().mTotalCount)
						Log.e(TAG, String.format("parseReplyGetLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getLogData().mPartialSeqTotalCount +
								" > mTotalCount:" + glanceDevice.getLogData().mTotalCount));
								
					if(glanceDevice.getLogData().mPartialSeqTotalCount > 0xffff)
						glanceDevice.getLogData().mPartialSeqTotalCount=0xffff;
						
					glanceDevice.getLogData().PartialRawDataArray = new ArrayList<GlanceStatus.RawData>();
					for ( int ii = 0; ii < glanceDevice.getLogData().mPartialSeqTotalCount; ii++ ){
						GlanceStatus sport = new GlanceStatus();
						GlanceStatus.RawData sportRawData = sport. new RawData();
						glanceDevice.getLogData().PartialRawDataArray.add( sportRawData );
					}
				}
				else {
					glanceDevice.resetLogData();
					GlanceStatus.LogData logData = glanceDevice.getLogData();
					if (logData != null) {
						logData.mCrc16 = ((data[5] & 0xFF) << 8) | (data[4] & 0xFF);
						logData.mTotalCount = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
						logData.mCurrentSeq= -1;  // start from -1
						Log.e(TAG, "parseReplyGetLogDataPacket mCrc16:" + logData.mCrc16);
						Log.e(TAG, "parseReplyGetLogDataPacket mTotalCount:" + logData.mTotalCount);								
						if(logData.mTotalCount > 0xffff)
							logData.mTotalCount=0xffff;
														
						logData.RawDataArray = new ArrayList<GlanceStatus.RawData>();
						for ( int ii = 0; ii < logData.mTotalCount; ii++ ){
							GlanceStatus sport = new GlanceStatus();
							GlanceStatus.RawData sportRawData = sport. new RawData();
							sportRawData.mSeq = ii;
							logData.RawDataArray.add( sportRawData );
						}
					}
				}
			} else {  // not support 
				Log.e(TAG, "parseReplyGetLogDataPacket  ERROR_COMMAND_NOT_SUPPORTED");
				glanceDevice.resetLogData();  	
				glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
				return glanceDevice.getLogData();
			}
		} 
		else {
			if (protocolVersion == -1 || protocolVersion == 0) {
				if (glanceDevice.getLogData() != null && glanceDevice.getLogData().PartialRawDataArray != null &&
						(data != null && (data.length == 13 || data.length == 7 || data.length == 19) && data[0] == 0x11)) {
					byte pdu[];

					// The accepted lengths 7, 13 and 19 are the command byte plus one to three
					// 6-byte entries.
					for (int ii = 1; ii < data.length ; ii += 6 ) { // each entry: seq (2 bytes) + raw data (4 bytes)
						int mSeq;
						pdu = new byte[6];

						System.arraycopy(data, ii, pdu, 0, pdu.length);

						Log.d(TAG, String.format("partial raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3], pdu[4], pdu[5]));

						mSeq = ((pdu[1] & 0xFF) << 8) | (pdu[0] & 0xFF);

						Log.d(TAG, "mSeq="+mSeq+", mPartialSeqLogIndex=" + glanceDevice.getLogData().mPartialSeqLogIndex + ", array size=" + glanceDevice.getLogData().PartialRawDataArray.size());

						// Entries past the announced count are dropped, but the index still
						// advances so the completion test below can fire.
						if ( glanceDevice.getLogData().mPartialSeqLogIndex < glanceDevice.getLogData().PartialRawDataArray.size()) {
							GlanceStatus.RawData sportRawData = glanceDevice.getLogData().PartialRawDataArray.get(glanceDevice.getLogData().mPartialSeqLogIndex);
							sportRawData.mSeq = mSeq;
							sportRawData.rawData = new byte[4];
							System.arraycopy(pdu, 2, sportRawData.rawData, 0, sportRawData.rawData.length);
						}

						glanceDevice.getLogData().mPartialSeqLogIndex++;            
					}
				} else if (glanceDevice.getLogData() != null && glanceDevice.getLogData().RawDataArray != null &&
						(data != null && (data.length == 13 || data.length == 7 || data.length == 19) && data[0] == 0x11)) {
					byte pdu[];

					for (int ii = 1; ii < data.length ; ii += 6 ) { // each entry: seq (2 bytes) + raw data (4 bytes)
						int mSeq;
						pdu = new byte[6];

						System.arraycopy(data, ii, pdu, 0, pdu.length);

						Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3], pdu[4], pdu[5]));

						mSeq = ((pdu[1] & 0xFF) << 8) | (pdu[0] & 0xFF);

						Log.d(TAG, "mSeq="+mSeq+", array size=" + glanceDevice.getLogData().RawDataArray.size());

						// Entries are placed by their own seq, so out-of-order arrival is handled.
						// A seq past the end is ignored but still updates mCurrentSeq and the
						// index.
						if ( mSeq < glanceDevice.getLogData().RawDataArray.size()) {
							GlanceStatus.RawData sportRawData = glanceDevice.getLogData().RawDataArray.get(mSeq);
							sportRawData.mSeq = mSeq;
							sportRawData.rawData = new byte[4];
							System.arraycopy(pdu, 2, sportRawData.rawData, 0, sportRawData.rawData.length);
						}

						glanceDevice.getLogData().mCurrentSeq = mSeq;
						glanceDevice.getLogData().mCurrentLogIndex++;
					}
				} else {
					// When log data exists but has no main array, the packet is only logged and
					// parsing goes on to the completion checks.
					if (glanceDevice.getLogData() == null || glanceDevice.getLogData().RawDataArray != null) {
						Log.e(TAG, "parseReplyGetLogDataPacket  ERROR_INCORRECT_RESPONSE_LEN");
						glanceDevice.resetLogData();
						glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
						return glanceDevice.getLogData();
					}
					Log.e(TAG, "parseReplyGetLogDataPacket  RawDataArray is null");
				}
			} else if (protocolVersion == 1) {

				// The partial branch is tested first, so while a resend is pending every data
				// packet fills the partial buffer in arrival order, not by sequence.
				if (glanceDevice.getLogData() != null && glanceDevice.getLogData().PartialRawDataArray != null &&
						(data != null && (data.length == 7 || data.length == 11 || data.length == 15 || data.length == 19) && data[0] == 0x11)) {
					GlanceStatus.LogData logData = glanceDevice.getLogData();
					int packetSeq = ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
					byte pdu[];

					// The accepted lengths 7 to 19 are 3 header bytes plus one to four 4-byte
					// entries.
					for (int ii = 3; ii < data.length ; ii += 4 ) { // packet seq (2 bytes) followed by 4-byte raw data entries
						pdu = new byte[4];
						System.arraycopy(data, ii, pdu, 0, pdu.length);

						Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3]));

						int mSeq = ((packetSeq-1)*4) + logData.mPartialSeqLogIndex;

						Log.d(TAG, "mSeq="+mSeq+", mPartialSeqLogIndex=" + logData.mPartialSeqLogIndex + ", array size=" + logData.PartialRawDataArray.size());

						if ( logData.mPartialSeqLogIndex < logData.PartialRawDataArray.size()) {
							GlanceStatus.RawData sportRawData = logData.PartialRawDataArray.get(logData.mPartialSeqLogIndex);
							sportRawData.mSeq = mSeq;
							sportRawData.rawData = new byte[4];
							System.arraycopy(pdu, 0, sportRawData.rawData, 0, sportRawData.rawData.length);
						}

						logData.mPartialSeqLogIndex++;
						logData.mCurrentLogIndex++;
					}
				} else if (glanceDevice.getLogData() != null && glanceDevice.getLogData().RawDataArray != null &&
						(data != null && (data.length == 7 || data.length == 11 || data.length == 15 || data.length == 19) && data[0] == 0x11)) {
					GlanceStatus.LogData logData = glanceDevice.getLogData();
					int packetSeq = ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
					int port = 0;
					byte pdu[];

					for (int ii = 3; ii < data.length ; ii += 4 ) { // packet seq (2 bytes) followed by 4-byte raw data entries
						pdu = new byte[4];
						System.arraycopy(data, ii, pdu, 0, pdu.length);

						Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3]));

						// Version 1 packets carry a 1-based packet number and four entries each.
						// For example, packetSeq 3 with port 2 lands at (3-1)*4+2 = 10. A
						// packetSeq of 0 gives a negative index, which the range check drops.
						int mSeq = ((packetSeq-1)*4) + port;

						Log.d(TAG, "sportdataIndex=" + (port) + ", mCurrentLogIndex=" + logData.mCurrentLogIndex);
						Log.d(TAG, "mSeq="+mSeq+", array size=" + glanceDevice.getLogData().RawDataArray.size());								

						if (mSeq >= 0 && mSeq < logData.RawDataArray.size()) {  
							GlanceStatus.RawData sportRawData = logData.RawDataArray.get(mSeq);
							sportRawData.mSeq = mSeq;
							sportRawData.rawData = new byte[4];
							System.arraycopy(pdu, 0, sportRawData.rawData, 0, sportRawData.rawData.length);
						}

						logData.mCurrentSeq = mSeq;
						logData.mCurrentLogIndex++;
						port++;
					}
				} else {
					if (glanceDevice.getLogData() == null || glanceDevice.getLogData().RawDataArray != null) {
						Log.e(TAG, "parseReplyGetLogDataPacket  ERROR_INCORRECT_RESPONSE_LEN");
						glanceDevice.resetLogData();
						glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
						return glanceDevice.getLogData();
					}
					Log.e(TAG, "parseReplyGetLogDataPacket  RawDataArray is null");
				}
			} else {  // not support 
				Log.e(TAG, "parseReplyGetLogDataPacket  ERROR_COMMAND_NOT_SUPPORTED");
				glanceDevice.resetLogData();  	
				glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
				return glanceDevice.getLogData();
			}
		} 

		boolean isReceivedAllPartialRawData = isReceivedAllRawData(glanceDevice.getLogData().PartialRawDataArray, false);

		Log.d(TAG, "parseReplyGetLogDataPacket  isReceivedAllPartialRawData="+isReceivedAllPartialRawData+", "+
				" mPartialSeqLogIndex="+ glanceDevice.getLogData().mPartialSeqLogIndex+", "+
				" mPartialSeqTotalCount="+ glanceDevice.getLogData().mPartialSeqTotalCount);

		// A resend round is complete when every partial slot is filled or the announced number of
		// entries has arrived. After a merge the index is -1 and the count 0, so only the first
		// test can fire until a new header sets the index back to 0.
		if ( isReceivedAllPartialRawData || glanceDevice.getLogData().mPartialSeqLogIndex >=  glanceDevice.getLogData().mPartialSeqTotalCount) 
		{
			int calcCrc16 = Utils.Crc16(glanceDevice.getLogData().PartialRawDataArray);
			Log.d(TAG, String.format("CHECKSUM parseReplyGetLogDataPacket Calc Partial CRC16 0x%04x", calcCrc16));
			Log.d(TAG, String.format("CHECKSUM parseReplyGetLogDataPacket Device Partial CRC16 0x%04x", glanceDevice.getLogData().mPartialSeqCrc16));

			// Partial data is merged only after its own CRC matches. On a mismatch the main array
			// is left as is, and mMissedSeq points at its first gap so the caller can ask again.
			if (calcCrc16 != glanceDevice.getLogData().mPartialSeqCrc16) {
				glanceDevice.getLogData().mRetry++;
				
				// Five retries are allowed. The sixth mismatch gives up, drops the raw data and
				// clears mMissedSeq, so no further resends are requested.
				if(glanceDevice.getLogData().mRetry <= 5)
				{
					Log.e(TAG, "parseReplyGetLogDataPacket CRC16 not matched retry:"+glanceDevice.getLogData().mRetry);															
					glanceDevice.getLogData().mMissedSeq = getMissedSeq(glanceDevice.getLogData().RawDataArray);   
					Log.e(TAG, "Partial, Found missed seq packet no:"+glanceDevice.getLogData().mMissedSeq);
				}
				else
				{
					Log.e(TAG, "parseReplyGetLogDataPacket CRC16 not matched max retry met");												
					glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
					glanceDevice.getLogData().resetRawData();
					glanceDevice.getLogData().mMissedSeq = -1;    // max retry reached, stop requesting missed data
					glanceDevice.flushRawSportData();
				}
				return glanceDevice.getLogData();
			}

			// The merge must run before the partial state is cleared, because the partial entries
			// hold the target seq numbers.
			copyPartialRawToRawData(glanceDevice.getLogData().PartialRawDataArray, glanceDevice.getLogData().RawDataArray);

			glanceDevice.getLogData().PartialRawDataArray = null;
			glanceDevice.getLogData().mPartialSeqTotalCount = 0;
			// -1 stops the index-based completion test from firing again until the next header
			// sets it to 0.
			glanceDevice.getLogData().mPartialSeqLogIndex = -1;

			// Gaps left after the merge start another resend round from the first one.
			if ( isReceivedAllRawData(glanceDevice.getLogData().RawDataArray, true) == false ) {
				glanceDevice.getLogData().mMissedSeq = getMissedSeq(glanceDevice.getLogData().RawDataArray);   
				Log.e(TAG, "Found missed seq packet no:"+glanceDevice.getLogData().mMissedSeq);
				return  glanceDevice.getLogData();
			}
		}

		boolean isReceivedAllRawData = isReceivedAllRawData(glanceDevice.getLogData().RawDataArray, true);

		Log.d(TAG, "parseReplyGetLogDataPacket  mCurrentLogIndex="+glanceDevice.getLogData().mCurrentLogIndex+","+"mCurrentSeq="+glanceDevice.getLogData().mCurrentSeq+",  mTotalCount="+ glanceDevice.getLogData().mTotalCount+",  isReceivedAllRawData="+isReceivedAllRawData);

		// The transfer is done when every slot is filled or the counters show the last entry has
		// passed. In the second case gaps remain and lead to a resend.
		if ( (isReceivedAllRawData == true)
				|| (glanceDevice.getLogData().mCurrentLogIndex >= glanceDevice.getLogData().mTotalCount)
				|| ( glanceDevice.getLogData().mCurrentSeq + 1 >= glanceDevice.getLogData().mTotalCount) )
		{
			if (isReceivedAllRawData){
				glanceDevice.getLogData().mMissedSeq = -1;  
				int calcCrc16 = Utils.Crc16(glanceDevice.getLogData().RawDataArray);
				Log.d(TAG, String.format("CHECKSUM parseReplyGetLogDataPacket Calc CRC16 0x%04x", calcCrc16));							
				Log.d(TAG, String.format("CHECKSUM parseReplyGetLogDataPacket Device CRC16 0x%04x", glanceDevice.getLogData().mCrc16));							

				if ( calcCrc16 == glanceDevice.getLogData().mCrc16 ) {
					// The log is converted only when the CRC over the whole transfer matches.
					convertPduToLogData( glanceDevice );
					glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
				}	else {
					Log.e(TAG, "parseReplyGetLogDataPacket  ERROR_INCORRECT_CHECKSUM");		
					glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
				}

				return  glanceDevice.getLogData();
			}
			else{  // begin to resend
				glanceDevice.getLogData().mCurrentSeq = -1;
				glanceDevice.getLogData().mMissedSeq = getMissedSeq(glanceDevice.getLogData().RawDataArray);   

				// This is 0-based: missing entry 10 gives 2, while on the wire that entry came in
				// packetSeq 3.
				int missPacketSeq = glanceDevice.getLogData().mMissedSeq/4;

				Log.e(TAG, "Done, Found missed seq packet no:"+glanceDevice.getLogData().mMissedSeq + ", missPacketSeq="+missPacketSeq);
				return  glanceDevice.getLogData();
			}
		}	

		// null means the transfer is still in progress. Every finished, failed or resend-needed
		// outcome returns the LogData instead.
		return  null;  // wait for more packets
	}

}
