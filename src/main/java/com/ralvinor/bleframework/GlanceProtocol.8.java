package com.ralvinor.bleframework;

import java.util.ArrayList;

class GlanceProtocol extends Protocol {
	private static final String TAG = GlanceProtocol.class.getSimpleName();
    
    /*
     * Parses a reply to the sleep log request. A header packet carries the record count and the CRC16,
     * the following packets carry the raw records, either for the whole log or for a resent part of it.
     * Returns null while more packets are expected.
     */
    public GlanceStatus.SleepLogData parseReplyGetSleepLogDataPacket(byte[] data, GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion){
    	boolean isDataLenValid = false;
    	
    	// A header is told apart from a data packet only by its length, as both start with 19.
    	// Version -1 or 0 headers are 5 bytes and their data packets are 7, 13 or 19; version 1
    	// headers are 6 bytes and their data packets are 7 to 19. No data packet can pass for a
    	// header.
    	if(protocolVersion == -1 ||
			protocolVersion == 0){
    		if(data.length == 5)
    			isDataLenValid = true;
    	}else if(protocolVersion == 1){
    		if(data.length == 6)
    			isDataLenValid = true;
    	}
    	
    	if(data != null && isDataLenValid && data[0] == 19)
    	{
    		// header packet
			if(protocolVersion == -1 ||
				protocolVersion == 0){
				// A pending missed record (mMissedSeq not -1) means this header answers a resend.
				// It starts a partial transfer and keeps the full log gathered so far.
				if(glanceDevice.getSleepLogData()!=null && glanceDevice.getSleepLogData().mMissedSeq != -1){
		    		
		        	// The fields are little-endian: count in bytes 1-2, CRC in bytes 3-4. For
		        	// example, data[1]=0x10 and data[2]=0x01 give 0x0110, which is 272 records.
		        	glanceDevice.getSleepLogData().mPartialSeqCrc16 = ((data[4] & 0xFF)<<8)|(data[3] & 0xFF);
		        	glanceDevice.getSleepLogData().mPartialSeqTotalCount = ((data[2] & 0xFF)<<8)|(data[1] & 0xFF);
		        	glanceDevice.getSleepLogData().mPartialSeqLogIndex = 0;
		        	
		            Log.d(TAG, String.format("parseReplyGetSleepLogDataPacket mPartialSeqCrc16: 0x%04x", glanceDevice.getSleepLogData().mPartialSeqCrc16));
		        	Log.d(TAG, "parseReplyGetSleepLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getSleepLogData().mTotalCount);
		        		        	
		        	if(glanceDevice.getSleepLogData().mPartialSeqTotalCount > glanceDevice.getSleepLogData().mTotalCount){
		        		Log.e(TAG, String.format("parseReplyGetSleepLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getSleepLogData().mPartialSeqTotalCount + " > mTotalCount:" + glanceDevice.getSleepLogData().mTotalCount));
		        	}
					
					if(glanceDevice.getSleepLogData().mPartialSeqTotalCount > 65535){
						glanceDevice.getSleepLogData().mPartialSeqTotalCount = 65535;
					}
		        	
		        	// One empty slot per announced record. Partial records fill these slots in
		        	// arrival order, not by sequence number.
		        	glanceDevice.getSleepLogData().PartialRawDataArray = new ArrayList<GlanceStatus.RawData>();
			     	
		            for(int ii=0;ii<glanceDevice.getSleepLogData().mPartialSeqTotalCount;ii++){
		            	GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
		            	glanceDevice.getSleepLogData().PartialRawDataArray.add(rawData);
		            }
		    	}else{
		    		// A full header drops any earlier log state before the new counts are stored.
		    		glanceDevice.resetSleepLogData();
		    		
		        	glanceDevice.getSleepLogData().mCrc16 = ((data[4] & 0xFF)<<8)|(data[3] & 0xFF);
		        	glanceDevice.getSleepLogData().mTotalCount = ((data[2] & 0xFF)<<8)|(data[1] & 0xFF);
		        	// -1 means no record seen yet, so the wait test below (mCurrentSeq + 1 <
		        	// mTotalCount) starts from 0.
		        	glanceDevice.getSleepLogData().mCurrentSeq = -1;
		        	
		        	Log.d(TAG, "parseReplyGetSleepLogDataPacket mCrc16:" + glanceDevice.getSleepLogData().mCrc16);
		        	Log.d(TAG, "parseReplyGetSleepLogDataPacket mTotalCount:" + glanceDevice.getSleepLogData().mTotalCount);
		        	
		        	if(glanceDevice.getSleepLogData().mTotalCount > 65535){
						glanceDevice.getSleepLogData().mTotalCount = 65535;
		    		}
			     	
			     	glanceDevice.getSleepLogData().RawDataArray = new ArrayList<GlanceStatus.RawData>();
			     	
			     	// Each slot is preset with its index, so a record with sequence n lands at
			     	// index n. Slots stay empty until their record arrives.
			     	for(int ii=0;ii<glanceDevice.getSleepLogData().mTotalCount;ii++){
			        	GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
			        	rawData.mSeq = ii;
			        	glanceDevice.getSleepLogData().RawDataArray.add(rawData);
			        }
			    }
			}else if(protocolVersion == 1){
				// In version 1 byte 1 is a status. Any nonzero value ends the transfer and is
				// returned as a mapped error.
				int status = data[1];
				
				if(status != 0){
					Log.e(TAG, "parseReplyGetSleepLogDataPacket Device returns error=" + status);
					
					glanceDevice.resetLogData();
					
					glanceDevice.getSleepLogData().mRet = parseErrorResponse(status);
					return glanceDevice.getSleepLogData();
				}
				
				if(glanceDevice.getSleepLogData()!=null && glanceDevice.getSleepLogData().mMissedSeq != -1){
		    		
		        	// Version 1 shifts the fields by one byte for the status: count in bytes 2-3,
		        	// CRC in bytes 4-5.
		        	glanceDevice.getSleepLogData().mPartialSeqCrc16 = ((data[5] & 0xFF)<<8)|(data[4] & 0xFF);
		        	glanceDevice.getSleepLogData().mPartialSeqTotalCount = ((data[3] & 0xFF)<<8)|(data[2] & 0xFF);
		        	glanceDevice.getSleepLogData().mPartialSeqLogIndex = 0;
		        	
		            Log.d(TAG, String.format("parseReplyGetSleepLogDataPacket mPartialSeqCrc16: 0x%04x", glanceDevice.getSleepLogData().mPartialSeqCrc16));
		        	Log.d(TAG, "parseReplyGetSleepLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getSleepLogData().mPartialSeqTotalCount + ", mTotalCount=" + glanceDevice.getSleepLogData().mTotalCount);
		        		        	
		        	if(glanceDevice.getSleepLogData().mPartialSeqTotalCount > glanceDevice.getSleepLogData().mTotalCount){
		        		Log.e(TAG, String.format("parseReplyGetSleepLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getSleepLogData().mPartialSeqTotalCount + " > mTotalCount:" + glanceDevice.getSleepLogData().mTotalCount));
		        	}
		        	
		        	if(glanceDevice.getSleepLogData().mPartialSeqTotalCount > 65535){
						glanceDevice.getSleepLogData().mPartialSeqTotalCount = 65535;
					}
		        	
		        	glanceDevice.getSleepLogData().PartialRawDataArray = new ArrayList<GlanceStatus.RawData>();
			     	
		            for(int ii=0;ii<glanceDevice.getSleepLogData().mPartialSeqTotalCount;ii++){
		            	GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
		            	glanceDevice.getSleepLogData().PartialRawDataArray.add(rawData);
		            }
		    	}else{
		    		glanceDevice.resetSleepLogData();
		    		
		        	glanceDevice.getSleepLogData().mCrc16 = ((data[5] & 0xFF)<<8)|(data[4] & 0xFF);
		        	glanceDevice.getSleepLogData().mTotalCount = ((data[3] & 0xFF)<<8)|(data[2] & 0xFF);
		        	glanceDevice.getSleepLogData().mCurrentSeq = -1;
		        	
		        	Log.d(TAG, "parseReplyGetSleepLogDataPacket mCrc16:" + glanceDevice.getSleepLogData().mCrc16);
		        	Log.d(TAG, "parseReplyGetSleepLogDataPacket mTotalCount:" + glanceDevice.getSleepLogData().mTotalCount);
		        	
		        	if(glanceDevice.getSleepLogData().mTotalCount > 65535){
						glanceDevice.getSleepLogData().mTotalCount = 65535;
		    		}
			     	
			     	glanceDevice.getSleepLogData().RawDataArray = new ArrayList<GlanceStatus.RawData>();
			     	
			     	for(int ii=0;ii<glanceDevice.getSleepLogData().mTotalCount;ii++){
			        	GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
			        	rawData.mSeq = ii;
			        	glanceDevice.getSleepLogData().RawDataArray.add(rawData);
			        }
			    }
			}else{
				Log.e(TAG,"parseReplyGetSleepLogDataPacket  ERROR_COMMAND_NOT_SUPPORTED");
				
				glanceDevice.resetSleepLogData();
				
				glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
				return glanceDevice.getSleepLogData();
			}
    	}else if(protocolVersion == -1 ||
			protocolVersion == 0){
	    	// data packets of six bytes each: 2 bytes sequence number, 4 bytes raw data
	    	if((glanceDevice.getSleepLogData()!=null && glanceDevice.getSleepLogData().PartialRawDataArray != null) &&
	    			(data != null && (data.length == 13 || data.length == 7 || data.length == 19)) &&
	    			data[0] == 19){
		    	
	    		// Version -1 or 0 data packets are 1 + 6n bytes (n = 1..3). Each six-byte unit
	    		// holds a little-endian sequence number and then 4 data bytes.
	    		for(int ii=1;ii<data.length;ii+=6){
		    		byte[] pdu = new byte[6];
		    		
		    		System.arraycopy(data, ii, pdu, 0, pdu.length);
		    		
		            Log.d(TAG, String.format("partial raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3], pdu[4], pdu[5]));
		    		
		            int mSeq = ((pdu[1] & 0xFF) << 8) | (pdu[0] & 0xFF);
		            
		            Log.d(TAG, "mSeq=" + mSeq + ", mPartialSeqLogIndex=" + glanceDevice.getSleepLogData().mPartialSeqLogIndex + ", array size=" + glanceDevice.getSleepLogData().PartialRawDataArray.size());
					// Records beyond the announced count are dropped, but the index still
					// advances, so they count toward completion.
					if(glanceDevice.getSleepLogData().mPartialSeqLogIndex < glanceDevice.getSleepLogData().PartialRawDataArray.size()){
					    GlanceStatus.RawData sportRawData = glanceDevice.getSleepLogData().PartialRawDataArray.get(glanceDevice.getSleepLogData().mPartialSeqLogIndex);
					    		    	
						sportRawData.mSeq = mSeq;
						
						sportRawData.rawData = new byte[4];
						
						System.arraycopy(pdu, 2, sportRawData.rawData, 0, sportRawData.rawData.length);
					}
					
					glanceDevice.getSleepLogData().mPartialSeqLogIndex++;
		    	}
	    	}else if((glanceDevice.getSleepLogData()!=null && glanceDevice.getSleepLogData().RawDataArray != null) &&
	    			(data != null && (data.length == 13 || data.length == 7 || data.length == 19)) &&
	    			data[0] == 19){
		    	
		    	for(int ii=1;ii<data.length;ii+=6){
		    		byte[] pdu = new byte[6];
		    		
		    		System.arraycopy(data, ii, pdu, 0, pdu.length);
		    		
		            Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3], pdu[4], pdu[5]));
		    		
		            int mSeq = ((pdu[1] & 0xFF) << 8) | (pdu[0] & 0xFF);
		            
		            Log.d(TAG, "mSeq=" + mSeq + ", array size=" + glanceDevice.getSleepLogData().RawDataArray.size());
					// A sequence number outside the array is not stored, yet it still updates
					// mCurrentSeq and mCurrentLogIndex.
					if(mSeq < glanceDevice.getSleepLogData().RawDataArray.size()){
					    GlanceStatus.RawData sportRawData = glanceDevice.getSleepLogData().RawDataArray.get(mSeq);
					    		
						sportRawData.mSeq = mSeq;
						
						sportRawData.rawData = new byte[4];
						
						System.arraycopy(pdu, 2, sportRawData.rawData, 0, sportRawData.rawData.length);
					}
		    		
					glanceDevice.getSleepLogData().mCurrentSeq = mSeq;
					glanceDevice.getSleepLogData().mCurrentLogIndex++;
		    	}
	    	}else{
	    		// A data packet with no full array is only logged. The method goes on to the
	    		// completion checks without an error result.
	    		if(glanceDevice.getSleepLogData() != null && glanceDevice.getSleepLogData().RawDataArray == null){
	    			Log.e(TAG,"parseReplyGetSleepLogDataPacket  RawDataArray is null");
	    		}else{
	    			Log.e(TAG,"parseReplyGetSleepLogDataPacket  ERROR_INCORRECT_RESPONSE_LEN");
	    			
	    			glanceDevice.resetSleepLogData();
	            	
	            	glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
	            	return glanceDevice.getSleepLogData();
	    		}
	    	}
    	}else if(protocolVersion == 1){
	    	// data packets: 2 bytes packet sequence number, then up to four records of 4 bytes
	    	if((glanceDevice.getSleepLogData()!=null && glanceDevice.getSleepLogData().PartialRawDataArray != null) &&
	    			(data != null && (data.length == 7 || data.length == 11 || data.length == 15 || data.length == 19)) &&
	    			data[0] == 19){
		    	
		    	int ii, seq;
		    	byte[] pdu = new byte[4];
				
				int mSeq = 0;
		    	
		    	GlanceStatus.SleepLogData sleepData = glanceDevice.getSleepLogData();
		    	
		    	seq = ((data[2] & 0xFF)<<8)|(data[1] & 0xFF);
			    for (ii = 3; ii < data.length; ii+=4) {
			    	
			    	System.arraycopy(data, ii, pdu, 0, pdu.length);
			    	
			    	if((pdu[0] & 0xFF) == 0xFE){
			    		Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3]));
			    	}else{
			    		// Non-0xFE records are logged as two pairs. Each pair is a 9-bit minute
			    		// count (byte plus the top bit of the next byte) and a 7-bit value. For
			    		// example, 0x03, 0x85 gives 7 mins and 5.
			    		Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, %d mins, %d, %d mins, %d", pdu[0], pdu[1], pdu[2], pdu[3], ((pdu[0] & 0xFF)<<1)|((pdu[1] & 0x80)>>7), (pdu[1] & 0x7F), ((pdu[2] & 0xFF)<<1)|((pdu[3] & 0x80)>>7), (pdu[3] & 0x7F)));
			    	}
							
					// Unlike the full log, partial records are stored by arrival order in
					// mPartialSeqLogIndex, and that index also feeds mSeq. For example, seq 1 with
					// index 0 gives mSeq 0.
					mSeq = (seq - 1)*4 + sleepData.mPartialSeqLogIndex;
					
					Log.d(TAG, "mSeq=" + mSeq + ", mPartialSeqLogIndex=" + sleepData.mPartialSeqLogIndex + ", array size=" + sleepData.PartialRawDataArray.size());
					if(sleepData.mPartialSeqLogIndex < sleepData.PartialRawDataArray.size()){
					    GlanceStatus.RawData sleepRawData = sleepData.PartialRawDataArray.get(sleepData.mPartialSeqLogIndex);
					    		    	
						sleepRawData.mSeq = mSeq;
						
						sleepRawData.rawData = new byte[4];
						
						System.arraycopy(pdu, 0, sleepRawData.rawData, 0, sleepRawData.rawData.length);
					}
						
					sleepData.mPartialSeqLogIndex++;
					sleepData.mCurrentLogIndex++;
			    }
		    	
	    	}else if((glanceDevice.getSleepLogData()!=null && glanceDevice.getSleepLogData().RawDataArray != null) &&
	    			(data != null && (data.length == 7 || data.length == 11 || data.length == 15 || data.length == 19)) &&
	    			data[0] == 19){
		    	
		    	int ii, seq, Sleep_GLog_Index;
		    	byte[] pdu = new byte[4];
				
				int mSeq = 0;
		    	
		    	Sleep_GLog_Index = 0;
		    	
		    	GlanceStatus.SleepLogData sleepData = glanceDevice.getSleepLogData();
		    	
		    	seq = ((data[2] & 0xFF)<<8)|(data[1] & 0xFF);
			    for (ii = 3; ii < data.length; ii+=4) {
			    	
			    	System.arraycopy(data, ii, pdu, 0, pdu.length);
			    	
			    	if((pdu[0] & 0xFF) == 0xFE){
			    		Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3]));
			    	}else{
			    		Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, %d mins, %d, %d mins, %d", pdu[0], pdu[1], pdu[2], pdu[3], ((pdu[0] & 0xFF)<<1)|((pdu[1] & 0x80)>>7), (pdu[1] & 0x7F), ((pdu[2] & 0xFF)<<1)|((pdu[3] & 0x80)>>7), (pdu[3] & 0x7F)));
			    	}
							
					// Packet numbers start at 1 and each packet holds up to four records, so the
					// record index is (seq - 1) * 4 plus the position in the packet. For example,
					// seq 3 at position 2 gives 10. A seq of 0 gives a negative index, which the
					// check below skips, but it still moves mCurrentSeq.
					mSeq = (seq - 1)*4 + Sleep_GLog_Index;
					
					Log.d(TAG, "parseSleep, mCurrentLogIndex=" + sleepData.mCurrentLogIndex + ", sleepIndex=" + Sleep_GLog_Index);
					Log.d(TAG, "mSeq=" + mSeq + ", array size=" + sleepData.RawDataArray.size());
					if(mSeq>=0 && mSeq < sleepData.RawDataArray.size()){
					    GlanceStatus.RawData sleepRawData = sleepData.RawDataArray.get(mSeq);
					    		    	
						sleepRawData.mSeq = mSeq;
						
						sleepRawData.rawData = new byte[4];
						
						System.arraycopy(pdu, 0, sleepRawData.rawData, 0, sleepRawData.rawData.length);
					}
		    		
					sleepData.mCurrentSeq = mSeq;
					sleepData.mCurrentLogIndex++;
					Sleep_GLog_Index++;
		    	}
	    	}else{
	    		if(glanceDevice.getSleepLogData() != null && glanceDevice.getSleepLogData().RawDataArray == null){
	    			Log.e(TAG,"parseReplyGetSleepLogDataPacket  RawDataArray is null");
	    		}else{
	    			Log.e(TAG,"parseReplyGetSleepLogDataPacket  ERROR_INCORRECT_RESPONSE_LEN");
	    			
	    			glanceDevice.resetSleepLogData();
	            	
	            	glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
	            	return glanceDevice.getSleepLogData();
	    		}
	    	}
    	}else{
			Log.e(TAG,"parseReplyGetSleepLogDataPacket  ERROR_COMMAND_NOT_SUPPORTED");
			
	    	glanceDevice.resetSleepLogData();
	    	
	    	glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
	    	return glanceDevice.getSleepLogData();
    	}
		
		boolean isReceivedAllPartialRawData = isReceivedAllRawData(glanceDevice.getSleepLogData().PartialRawDataArray, false);
		
		Log.d(TAG, "parseReplyGetSleepLogDataPacket  isReceivedAllPartialRawData=" + isReceivedAllPartialRawData + ",  mPartialSeqLogIndex=" + glanceDevice.getSleepLogData().mPartialSeqLogIndex + ",  mPartialSeqTotalCount=" + glanceDevice.getSleepLogData().mPartialSeqTotalCount);
		
		// The partial transfer counts as finished when every slot is filled or as many records as
		// announced have arrived.
		if(isReceivedAllPartialRawData || glanceDevice.getSleepLogData().mPartialSeqLogIndex >= glanceDevice.getSleepLogData().mPartialSeqTotalCount){
        	
    		int iCrc = Utils.Crc16(glanceDevice.getSleepLogData().PartialRawDataArray);
        	
            Log.d(TAG, String.format("CHECKSUM parseReplyGetSleepLogDataPacket Calc Partial CRC16 0x%04x", iCrc));
            
            Log.d(TAG, String.format("CHECKSUM parseReplyGetSleepLogDataPacket Device Partial CRC16 0x%04x", glanceDevice.getSleepLogData().mPartialSeqCrc16));
            
        	if(iCrc != glanceDevice.getSleepLogData().mPartialSeqCrc16){
        		
        		// A partial CRC mismatch asks for a missed record again, up to 5 times. The sixth
        		// failure discards the raw data and reports ERROR_INCORRECT_CHECKSUM.
        		glanceDevice.getSleepLogData().mRetry++;
        		
            	if(glanceDevice.getSleepLogData().mRetry <= 5){
            		Log.e(TAG,"parseReplyGetSleepLogDataPacket CRC16 not matched retry:" + glanceDevice.getSleepLogData().mRetry);
            		
            		glanceDevice.getSleepLogData().mMissedSeq = getMissedSeq(glanceDevice.getSleepLogData().RawDataArray);
        			Log.e(TAG, "Partial retry Found missed seq packet no:" + glanceDevice.getSleepLogData().mMissedSeq);
            	}else{
            		Log.e(TAG,"parseReplyGetSleepLogDataPacket CRC16 not matched max retry met");
            		
        			glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
        			
        			glanceDevice.getSleepLogData().resetRawData();
        			glanceDevice.getSleepLogData().mMissedSeq = -1;
        			glanceDevice.flushRawSleepData();
        			
        		}
            	// Returning a result instead of null lets the caller act on mMissedSeq or mRet.
            	return glanceDevice.getSleepLogData();
        	}
        	
        	// Merge before clearing: the partial records must move into the full array before the
        	// partial state is dropped.
        	copyPartialRawToRawData(glanceDevice.getSleepLogData().PartialRawDataArray, glanceDevice.getSleepLogData().RawDataArray);
        	
        	glanceDevice.getSleepLogData().PartialRawDataArray = null;
        	glanceDevice.getSleepLogData().mPartialSeqTotalCount = 0;
        	glanceDevice.getSleepLogData().mPartialSeqLogIndex = -1;
        	// The retry count restarts so the next resend gets its own five attempts.
        	glanceDevice.getSleepLogData().mRetry = 0;
        	
        	// If gaps remain after the merge, the next missed record is requested at once.
        	if(!isReceivedAllRawData(glanceDevice.getSleepLogData().RawDataArray, true)){
        		
        		glanceDevice.getSleepLogData().mMissedSeq = getMissedSeq(glanceDevice.getSleepLogData().RawDataArray);
        		Log.e(TAG, "Partial Found missed seq packet no:" + glanceDevice.getSleepLogData().mMissedSeq);
				
				return glanceDevice.getSleepLogData();
        	}
        }
		
		boolean isReceivedAllRawData = isReceivedAllRawData(glanceDevice.getSleepLogData().RawDataArray, true);
		
		Log.d(TAG, "parseReplyGetSleepLogDataPacket  mCurrentLogIndex=" + glanceDevice.getSleepLogData().mCurrentLogIndex + ",mCurrentSeq=" + glanceDevice.getSleepLogData().mCurrentSeq + ",  mTotalCount=" + glanceDevice.getSleepLogData().mTotalCount + ",  isReceivedAllRawData=" + isReceivedAllRawData);
		
		// Wait only while all three hold. For example, with mTotalCount 10, once seq 9 arrives
		// mCurrentSeq + 1 is no longer below 10, so waiting stops even if gaps remain.
		if((!isReceivedAllRawData &&
				glanceDevice.getSleepLogData().mCurrentLogIndex < glanceDevice.getSleepLogData().mTotalCount &&
				(glanceDevice.getSleepLogData().mCurrentSeq + 1 < glanceDevice.getSleepLogData().mTotalCount)))
    	{
			return null;
    	}
		
    	if(isReceivedAllRawData)
    	{
    		// Clearing mMissedSeq makes the next header start a full transfer instead of a partial
    		// one.
    		glanceDevice.getSleepLogData().mMissedSeq = -1;
        	
        	int iCrc = Utils.Crc16(glanceDevice.getSleepLogData().RawDataArray);
        	
            Log.d(TAG, String.format("CHECKSUM parseReplyGetSleepLogDataPacket Calc CRC16 0x%04x", iCrc));
            
            Log.d(TAG, String.format("CHECKSUM parseReplyGetSleepLogDataPacket Device CRC16 0x%04x", glanceDevice.getSleepLogData().mCrc16));
            
        	if(iCrc == glanceDevice.getSleepLogData().mCrc16){
        		Log.d(TAG,"parseReplyGetSleepLogDataPacket Sleep data received");
				
				// Records are converted only after the CRC over the whole array matches the
				// header.
				convertSleepPduToLogData(glanceDevice, protocolVersion);
        		
        		glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
        	}else{
        		Log.e(TAG,"parseReplyGetSleepLogDataPacket  ERROR_INCORRECT_CHECKSUM");
        		glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
        	}
        	return glanceDevice.getSleepLogData();
    	}else{
    		
    		glanceDevice.getSleepLogData().mCurrentSeq = 0;
    		
    		// An incomplete log that stopped arriving asks for the first missing record instead of
    		// waiting.
    		glanceDevice.getSleepLogData().mMissedSeq = getMissedSeq(glanceDevice.getSleepLogData().RawDataArray);
			Log.e(TAG, "Raw Found missed seq packet no:" + glanceDevice.getSleepLogData().mMissedSeq);
    		
			return glanceDevice.getSleepLogData();
    	}
    	
    }
    
}
