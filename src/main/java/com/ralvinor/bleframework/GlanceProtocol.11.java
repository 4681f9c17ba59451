package com.ralvinor.bleframework;

import java.util.ArrayList;

/**
 * Parses device reply packets. Byte 0 repeats the command's response code; from protocol version 1
 * on, byte 1 is a status where 0 means success and any other value is mapped by
 * parseErrorResponse.
 */
class GlanceProtocol extends Protocol {
    private static final String TAG = GlanceProtocol.class.getSimpleName();

    protected final GlanceStatus mGlanceStatus = new GlanceStatus();

    /**
     * Handles both the 6-byte header reply and the 19-byte data packets that follow it, all
     * starting with response code 44. Returns null while more packets are expected. Otherwise it
     * returns the device's DebugLogData with mRet set, or with mMissedSeq set when packets must be
     * requested again. State is kept in glanceDevice between calls.
     */
    public GlanceStatus.DebugLogData parseReplyGetDebugLogDataPacket(byte[] data, GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion) {
        boolean isDataLenValid = false;
        if (protocolVersion == 1) {
            if (data.length == 6)
                isDataLenValid = true;
        }
        // Header and data packets share code 44, so only the length tells them apart; anything
        // that is not a 6-byte header goes to the else branch.
        if (data != null && isDataLenValid && (data[0] == 44)) {
            switch (protocolVersion) {
                case 1: {
                    // status comes from a signed byte, so codes 0x80 and above are negative here.
                    int status = data[1];
                    if (status == 0x00) { // SUCCESSFUL
                        // An open missed-sequence request marks this header as the reply to a
                        // resend: RawDataArray is kept and only the partial buffers are set up.
                        if (glanceDevice.getDebugLogData() != null && glanceDevice.getDebugLogData().mMissedSeq != -1) {
                            /**
                             * byte[] Bytes
                             * 0 RESPONSE_CODE, command
                             * 1 STATUS
                             * 2 PARTIAL_LOG_NUM_LSB
                             * 3 PARTIAL_LOG_NUM_MSB
                             * 4 CRC16_LSB
                             * 5 CRC16_MSB
                             */
                            glanceDevice.getDebugLogData().mPartialSeqCrc16 = (data[5] & 0xff) << 8 | data[4] & 0xff;
                            // Little-endian count, e.g. bytes 0x10, 0x02 give 0x0210 = 528
                            // packets.
                            glanceDevice.getDebugLogData().mPartialSeqTotalCount = (data[3] & 0xff) << 8 | data[2] & 0xff;
                            glanceDevice.getDebugLogData().mPartialSeqLogIndex = 0;
                            Log.d(TAG, String.format("parseReplyGetDebugLogDataPacket mPartialSeqCrc16: 0x%04x", glanceDevice.getDebugLogData().mPartialSeqCrc16));
                            Log.d(TAG, "parseReplyGetDebugLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getDebugLogData().mPartialSeqTotalCount + ", mTotalCount=" + glanceDevice.getDebugLogData().mTotalCount);

                            if ((glanceDevice.getDebugLogData().mPartialSeqTotalCount) > glanceDevice.getDebugLogData().mTotalCount) {
                                Log.e(TAG, String.format("parseReplyGetDebugLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getDebugLogData().mPartialSeqTotalCount + " > mTotalCount:" + glanceDevice.getDebugLogData().mTotalCount));
                            }
                            if ((glanceDevice.getDebugLogData().mPartialSeqTotalCount) > 65535) {
                                //assign max count
                                glanceDevice.getDebugLogData().mPartialSeqTotalCount = 65535;
                            }
                            glanceDevice.getDebugLogData().PartialRawDataArray = new ArrayList<GlanceStatus.RawData>();

                            // Partial slots are filled in arrival order, not by sequence number,
                            // so the empty RawData objects are created up front.
                            for (int ii = 0; ii < glanceDevice.getDebugLogData().mPartialSeqTotalCount; ii++) {
                                // RawData is an inner class and needs an enclosing GlanceStatus
                                // instance.
                                GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
                                glanceDevice.getDebugLogData().PartialRawDataArray.add(rawData);
                            }
                        } else {
                            /**
                             * byte[] Bytes
                             * 0 RESPONSE_CODE, command
                             * 1 STATUS
                             * 2 LOG_NUM_LSB
                             * 3 LOG_NUM_MSB
                             * 4 CRC16_LSB
                             * 5 CRC16_MSB
                             */
                            glanceDevice.resetDebugLogData();
                            glanceDevice.getDebugLogData().mCrc16 = (data[5] & 0xff) << 8 | data[4] & 0xff;
                            glanceDevice.getDebugLogData().mTotalCount = (data[3] & 0xff) << 8 | data[2] & 0xff;
                            // -1 marks that no data packet has arrived yet.
                            glanceDevice.getDebugLogData().mCurrentSeq = -1;
                            Log.d(TAG, "parseReplyGetDebugLogDataPacket mCrc16:" + glanceDevice.getDebugLogData().mCrc16);
                            Log.d(TAG, "parseReplyGetDebugLogDataPacket mTotalCount:" + glanceDevice.getDebugLogData().mTotalCount);

                            if ((glanceDevice.getDebugLogData().mTotalCount) > 65535) {
                                //assign max count
                                glanceDevice.getDebugLogData().mTotalCount = 65535;
                            }
                            glanceDevice.getDebugLogData().RawDataArray = new ArrayList<GlanceStatus.RawData>();

                            // One empty slot per expected packet; mSeq here is 0-based and is
                            // overwritten with the packet's 1-based number when it arrives.
                            for (int ii = 0; ii < glanceDevice.getDebugLogData().mTotalCount; ii++) {
                                GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
                                rawData.mSeq = ii;
                                glanceDevice.getDebugLogData().RawDataArray.add(rawData);
                            }
                        }
                    } else { // ERROR
                        Log.e(TAG, "parseReplyGetDebugLogDataPacket Device returns error=" + status);
                        glanceDevice.resetDebugLogData();
                        // An error status discards any download in progress before the error is
                        // recorded.
                        glanceDevice.getDebugLogData().mRet = parseErrorResponse(status);
                        return glanceDevice.getDebugLogData();
                    }
                    break;
                }
                default: {
                    Log.e(TAG, "parseReplyGetDebugLogDataPacket  ERROR_COMMAND_NOT_SUPPORTED");
                    glanceDevice.resetDebugLogData();
                    glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    return glanceDevice.getDebugLogData();
                }
            }
        } else {
            switch (protocolVersion) {
                case 1:
                    // Tested before the full-download branch, so while PartialRawDataArray exists
                    // every data packet goes to the partial session.
                    if (glanceDevice.getDebugLogData() != null && glanceDevice.getDebugLogData().PartialRawDataArray != null && data != null && data.length == 19 && (data[0] == 44)) {
                        // Partial data packet: seq no. (low byte), seq no. (high byte), 16 data bytes
                        GlanceStatus.DebugLogData debugLogData = glanceDevice.getDebugLogData();
                        int mSeq = (data[2] & 0xff) << 8 | data[1] & 0xff;
                        byte[] pdu = new byte[16];
                        System.arraycopy(data, 3, pdu, 0, pdu.length);
                        Log.d(TAG, "mSeq=" + mSeq + ", mPartialSeqLogIndex=" + debugLogData.mPartialSeqLogIndex + ", array size=" + debugLogData.PartialRawDataArray.size());
                        // Packets beyond the announced count are dropped, but the index still
                        // advances so the completion test below can fire.
                        if (debugLogData.mPartialSeqLogIndex < debugLogData.PartialRawDataArray.size()) {
                            GlanceStatus.RawData debugRawData = debugLogData.PartialRawDataArray.get(debugLogData.mPartialSeqLogIndex);
                            debugRawData.mSeq = mSeq;
                            debugRawData.rawData = new byte[16];
                            System.arraycopy(pdu, 0, debugRawData.rawData, 0, debugRawData.rawData.length);
                        }
                        debugLogData.mPartialSeqLogIndex++;
                        debugLogData.mCurrentLogIndex++;
                    } else if (glanceDevice.getDebugLogData() != null && glanceDevice.getDebugLogData().RawDataArray != null && data != null && data.length == 19 && (data[0] == 44)) {
                        // Data packet: seq no. (low byte), seq no. (high byte), 16 data bytes
                        GlanceStatus.DebugLogData debugLogData = glanceDevice.getDebugLogData();
                        int mSeq = (data[2] & 0xff) << 8 | data[1] & 0xff;
                        byte[] pdu = new byte[16];
                        System.arraycopy(data, 3, pdu, 0, pdu.length);
                        Log.d(TAG, "parseDebug, mCurrentLogIndex=" + debugLogData.mCurrentLogIndex);
                        Log.d(TAG, "mSeq=" + mSeq + ", array size=" + debugLogData.RawDataArray.size());

                        // Sequence numbers outside 1..size are not stored, yet they still move
                        // mCurrentSeq and mCurrentLogIndex.
                        if (mSeq >= 1 && mSeq <= debugLogData.RawDataArray.size()) {
                            GlanceStatus.RawData debugRawData = debugLogData.RawDataArray.get(mSeq - 1);
                            debugRawData.mSeq = mSeq;
                            debugRawData.rawData = new byte[16];
                            System.arraycopy(pdu, 0, debugRawData.rawData, 0, debugRawData.rawData.length);
                        }
                        debugLogData.mCurrentSeq = mSeq;
                        debugLogData.mCurrentLogIndex++;
                    } else {
                        // With DebugLogData present but no RawDataArray, the packet is only logged
                        // and the state is left as it is.
                        if (glanceDevice.getDebugLogData() != null && glanceDevice.getDebugLogData().RawDataArray == null)
                            Log.e(TAG, "parseReplyGetDebugLogDataPacket  RawDataArray is null");
                        else {
                            Log.e(TAG, "parseReplyGetDebugLogDataPacket  ERROR_INCORRECT_RESPONSE_LEN");
                            glanceDevice.resetDebugLogData();
                            glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
                            return glanceDevice.getDebugLogData();
                        }
                    }
                    break;

                default: {
                    Log.e(TAG, "parseReplyGetDebugLogDataPacket  ERROR_COMMAND_NOT_SUPPORTED");
                    glanceDevice.resetDebugLogData();
                    glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    return glanceDevice.getDebugLogData();
                }
            }
        }
        boolean isReceivedAllPartialRawData = isReceivedAllRawData(glanceDevice.getDebugLogData().PartialRawDataArray, false);
        Log.d(TAG, "parseReplyGetDebugLogDataPacket  isReceivedAllPartialRawData=" + isReceivedAllPartialRawData + ",  mPartialSeqLogIndex=" + glanceDevice.getDebugLogData().mPartialSeqLogIndex + ",  mPartialSeqTotalCount=" + glanceDevice.getDebugLogData().mPartialSeqTotalCount);

        // A partial session is checked once its slots are all filled or as many packets as its
        // header announced have arrived, whichever comes first.
        if (isReceivedAllPartialRawData || glanceDevice.getDebugLogData().mPartialSeqLogIndex >= glanceDevice.getDebugLogData().mPartialSeqTotalCount) {
            final int calcCrc16 = Utils.Crc16(glanceDevice.getDebugLogData().PartialRawDataArray);
            Log.d(TAG, String.format("CHECKSUM parseReplyGetDebugLogDataPacket Calc Partial CRC16 0x%04x", calcCrc16));
            Log.d(TAG, String.format("CHECKSUM parseReplyGetDebugLogDataPacket Device Partial CRC16 0x%04x", glanceDevice.getDebugLogData().mPartialSeqCrc16));
            if (calcCrc16 == glanceDevice.getDebugLogData().mPartialSeqCrc16) {
                // Partial data is merged into RawDataArray only after its own CRC matches; the
                // partial state is then cleared and the retry counter restarted.
                copyPartialRawToRawData(glanceDevice.getDebugLogData().PartialRawDataArray, glanceDevice.getDebugLogData().RawDataArray);
                glanceDevice.getDebugLogData().PartialRawDataArray = null;
                glanceDevice.getDebugLogData().mPartialSeqTotalCount = 0;
                glanceDevice.getDebugLogData().mPartialSeqLogIndex = -1;
                glanceDevice.getDebugLogData().mRetry = 0;
                if (!isReceivedAllRawData(glanceDevice.getDebugLogData().RawDataArray, true)) {
                    // Data packets carry 1-based sequence numbers kept at index seq - 1, so the +1
                    // maps a list position back to that numbering.
                    glanceDevice.getDebugLogData().mMissedSeq = getMissedSeq(glanceDevice.getDebugLogData().RawDataArray) + 1;
                    Log.e(TAG, "Partial Found missed seq packet no:" + glanceDevice.getDebugLogData().mMissedSeq);
                    return glanceDevice.getDebugLogData();
                }
            } else {
                // The counter is raised before the test, so five CRC mismatches are retried and
                // the sixth gives up with ERROR_INCORRECT_CHECKSUM and discards all collected
                // data.
                if (++glanceDevice.getDebugLogData().mRetry <= 5) {
                    Log.e(TAG, "parseReplyGetDebugLogDataPacket CRC16 not matched retry:" + glanceDevice.getDebugLogData().mRetry);
                    glanceDevice.getDebugLogData().mMissedSeq = getMissedSeq(glanceDevice.getDebugLogData().RawDataArray) + 1;
                    Log.e(TAG, "Partial retry Found missed seq packet no:" + glanceDevice.getDebugLogData().mMissedSeq);
                } else {
                    Log.e(TAG, "parseReplyGetDebugLogDataPacket CRC16 not matched max retry met");
                    glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                    glanceDevice.getDebugLogData().resetRawData();
                    glanceDevice.getDebugLogData().mMissedSeq = -1;
                    // Delete all raw debug data
                    glanceDevice.flushRawDebugData();
                }
                return glanceDevice.getDebugLogData();
            }
        }

        boolean isReceivedAllRawData = isReceivedAllRawData(glanceDevice.getDebugLogData().RawDataArray, true);
        Log.d(TAG, "parseReplyGetDebugLogDataPacket  mCurrentLogIndex=" + glanceDevice.getDebugLogData().mCurrentLogIndex + ",mCurrentSeq=" + glanceDevice.getDebugLogData().mCurrentSeq + ",  mTotalCount=" + glanceDevice.getDebugLogData().mTotalCount + ",  isReceivedAllRawData=" + isReceivedAllRawData);

        // The transfer ends when every slot is filled, or when the arrival count or the last
        // sequence number reaches mTotalCount even with gaps; otherwise the method returns null
        // and waits for more packets.
        if (isReceivedAllRawData || (!isReceivedAllRawData && ((glanceDevice.getDebugLogData().mCurrentLogIndex >= glanceDevice.getDebugLogData().mTotalCount) || (glanceDevice.getDebugLogData().mCurrentSeq >= glanceDevice.getDebugLogData().mTotalCount)))) {
            if (isReceivedAllRawData) {
                // A finished download clears the resend marker so the next header starts a fresh
                // transfer.
                glanceDevice.getDebugLogData().mMissedSeq = -1;
                final int calcCrc16 = Utils.Crc16(glanceDevice.getDebugLogData().RawDataArray);
                Log.d(TAG, String.format("CHECKSUM parseReplyGetDebugLogDataPacket Calc CRC16 0x%04x", calcCrc16));
                Log.d(TAG, String.format("CHECKSUM parseReplyGetDebugLogDataPacket Device CRC16 0x%04x", glanceDevice.getDebugLogData().mCrc16));
                if (calcCrc16 == glanceDevice.getDebugLogData().mCrc16) {
                    Log.d(TAG, "parseReplyGetDebugLogDataPacket DebugLog data received");
                    convertDebugPduToLogData(glanceDevice, protocolVersion);
                    glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    Log.e(TAG, "parseReplyGetDebugLogDataPacket  ERROR_INCORRECT_CHECKSUM");
                    glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
                }
                return glanceDevice.getDebugLogData();
            } else {
                // Clearing mCurrentSeq stops the sequence test above from firing again on the next
                // packet while the missing packets are requested again.
                glanceDevice.getDebugLogData().mCurrentSeq = 0;
                // A mMissedSeq other than -1 makes the next 6-byte header open a partial session
                // instead of resetting the whole download.
                glanceDevice.getDebugLogData().mMissedSeq = getMissedSeq(glanceDevice.getDebugLogData().RawDataArray) + 1;
                Log.e(TAG, "Raw Found missed seq packet no:" + glanceDevice.getDebugLogData().mMissedSeq);
                return glanceDevice.getDebugLogData();
            }
        } else {
            // More packets are still expected
            return null;
        }
    }

    /**
     * Versions -1 and 1 expect 2 bytes: code 45 and status. Any other version fails the length
     * test and so reports ERROR_INCORRECT_RESPONSE_LEN rather than reaching the default case.
     */
    public GlanceStatus.ErrorResponse parseReplyClearDebugLogDataPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        if (protocolVersion == -1 || protocolVersion == 1) {
            if (data.length == 2)
                isDataLenValid = true;
        }
        if (data != null && isDataLenValid && (data[0] == 45)) {
            switch (protocolVersion) {
                case -1:
                case 1: {
                    int status = data[1];
                    if (status == 0x00) { // SUCCESSFUL
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else { // ERROR
                        Log.e(TAG, "parseReplyClearDebugLogDataPacket Device returns error=" + status);
                        ret = parseErrorResponse(status);
                    }
                    break;
                }
                default: {
                    Log.e(TAG, "parseReplyClearDebugLogDataPacket ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
                }
            }
        } else {
            Log.e(TAG, "parseReplyClearDebugLogDataPacket " + "error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }

    /**
     * Versions -1 and 0 reply with the bare code 12; version 1 adds a status byte.
     */
    public GlanceStatus.ErrorResponse parseReplyAppConnectionFinishPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && (data[0] == 12)) {
            switch (protocolVersion) {
                case -1:
                case 0: {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                }
                case 1: {
                    int status = data[1];
                    if (status == 0x00) { // SUCCESSFUL
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else { // ERROR
                        Log.e(TAG, "parseReplyResetBondingLedPacket Device returns error=" + status);
                        ret = parseErrorResponse(status);
                    }
                    break;
                }
                default: {
                    Log.e(TAG, "parseReplyResetBondingLedPacket ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
                }
            }
        } else {
            Log.e(TAG, "parseReplyResetBondingLedPacket " + "error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }

    /**
     * Response code 50; versions -1 and 0 send the code alone, version 1 adds a status byte.
     */
    public GlanceStatus.ErrorResponse parseReplySetAgePacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && (data[0] == 50)) {
            switch (protocolVersion) {
                case -1:
                case 0: {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                }
                case 1: {
                    int status = data[1];
                    if (status == 0x00) { // SUCCESSFUL
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else { // ERROR
                        Log.e(TAG, "parseReplySetAgePacket Device returns error=" + status);
                        ret = parseErrorResponse(status);
                    }
                    break;
                }
                default: {
                    Log.e(TAG, "parseReplySetAgePacket ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
                }
            }
        } else {
            Log.e(TAG, "parseReplySetAgePacket " + "error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }

    /**
     * Versions -1 and 0 send code 51 and the age; version 1 sends code, status and age. Ages
     * outside 5..99 give ERROR_VALUE_OUT_OF_RANGE, and mValue stays -1 on every failure.
     */
    public GlanceStatus.IntegerResult parseReplyGetAgePacket(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean isDataLenValid = false;
        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data.length == 2)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data.length == 3)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && (data[0] == 51)) {
            switch (protocolVersion) {
                case -1:
                case 0: {
                    if (data[1] >= 5 && data[1] <= 99) {
                        integerResult.mValue = data[1];
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                    break;
                }
                case 1: {
                    int status = data[1];
                    if (status == 0x00) { // SUCCESSFUL
                        if (data[2] >= 5 && data[2] <= 99) {
                            integerResult.mValue = data[2];
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                        } else {
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                        }
                    } else { // ERROR
                        Log.e(TAG, "parseReplyGetAgePacket Device returns error=" + status);
                        integerResult.mRet = parseErrorResponse(status);
                    }
                    break;
                }
                default: {
                    Log.e(TAG, "parseReplyGetAgePacket ERROR_COMMAND_NOT_SUPPORTED");
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
                }
            }
        } else {
            Log.e(TAG, "parseReplyGetAgePacket " + "error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return integerResult;
    }

    /**
     * Response code 48; versions -1 and 0 send the code alone, version 1 adds a status byte.
     */
    public GlanceStatus.ErrorResponse parseReplySetGenderPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && (data[0] == 48)) {
            switch (protocolVersion) {
                case -1:
                case 0: {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                }
                case 1: {
                    int status = data[1];
                    if (status == 0x00){ // SUCCESSFUL
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else { // ERROR
                        Log.e(TAG, "parseReplySetGenderPacket Device returns error=" + status);
                        ret = parseErrorResponse(status);
                    }
                    break;
                }
                default: {
                    Log.e(TAG, "parseReplySetGenderPacket ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
                }
            }
        } else {
            Log.e(TAG, "parseReplySetGenderPacket "+ "error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }
}
