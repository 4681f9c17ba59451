package com.ralvinor.bleframework;

import android.util.Log;

/**
 * Parses reply packets from the device. Every parser checks the length and first byte for the
 * given protocol version before reading any payload, and reports the outcome through an
 * ErrorResponse instead of throwing.
 */
class GlanceProtocol extends Protocol {
    private static final String TAG = GlanceProtocol.class.getSimpleName();

    /**
     * Outer instance needed to create the GlanceStatus inner result classes through
     * mGlanceStatus.new.
     */
    protected final GlanceStatus mGlanceStatus = new GlanceStatus();

    public GlanceStatus.IntegerResult parseReplyGetMainGoalPacket(byte[] data, int protocolVersion)
   {
       GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
       // -1 means no value, and it is left in place on every error path.
       integerResult.mValue = -1;
       boolean isDataLenValid = false;

       // Versions 0 and -1 share the layout [command, value], 2 bytes. Version 1 inserts a status
       // byte: [command, status, value], 3 bytes. For any other version the length stays invalid.
       if ((protocolVersion == 0) ||
           (protocolVersion == -1))
       {
           if (data != null && data.length == 2) isDataLenValid = true;
       }
       else if (protocolVersion == 1)
       {
           if (data != null && data.length == 3) isDataLenValid = true;
       }

       // The null and length tests come first, so data[0] is never read from a null or short
       // array. The first byte must equal 75 for this reply, and a mismatch is reported as a
       // length error too.
       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != 75)) {
           Log.e(TAG, "parseReplyGetMainGoalPacket error");
           integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return integerResult;
       }

       if ((protocolVersion == 0) ||
           (protocolVersion == -1))
       {
           // Java bytes are signed, so a raw byte of 0x80 or more reads as negative and fails the
           // < 0 test. Only goals 0 to 5 are accepted.
           if ((data[1] < 0) ||
               (data[1] > 5)) {
               integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
           }
           else {
               integerResult.mValue = data[1];
               integerResult.mRet =   GlanceStatus.ErrorResponse.ERROR_NONE;
           }
       }
       else if (protocolVersion == 1)
       {
           // Status 0 means the device completed the request. Any other value, including bytes
           // that read as negative, goes to parseErrorResponse, and mValue stays -1.
           int ret = data[1];
           if (ret == 0)
           {
               if ((data[2] < 0) ||
                   (data[2] > 5)) {
                   integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
               }
               else {
                   integerResult.mValue = data[2];
                   integerResult.mRet =   GlanceStatus.ErrorResponse.ERROR_NONE;
               }
           }
           else
           {
               Log.e(TAG, "parseReplyGetMainGoalPacket Device returns error=" + ret);
               integerResult.mRet = parseErrorResponse(ret);
           }
       }
       else
       {
           Log.e(TAG, "parseReplyGetMainGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
           integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
       }

       return integerResult;
   }

    /**
     * Set replies carry no payload. Version 0/-1 sends only the command byte (length 1), and
     * version 1 adds a status byte (length 2). The first byte must equal 47.
     */
    public GlanceStatus.ErrorResponse parseReplySetMPUPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if ((protocolVersion == 0) ||
            (protocolVersion == -1))
        {
            if (data != null && data.length == 1) isDataLenValid = true;
        }
        else if (protocolVersion == 1)
        {
            if (data != null && data.length == 2) isDataLenValid = true;
        }

        if ((data == null) || !isDataLenValid || (data[0] != 47)) {
            Log.e(TAG, "parseReplySetMPUPacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        if ((protocolVersion == 0) ||
            (protocolVersion == -1))
        {
            // No data, nothing needs to be done
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        }
        else if (protocolVersion == 1)
        {
            int status = data[1];
            if (status == 0)
            {
                // No data, command completed successfully
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            }
            else
            {
                Log.e(TAG, "parseReplySetMPUPacket Device returns error=" + status);
                ret = parseErrorResponse(status);
            }
        }
        else
        {
            // Other protocol versions are not supported
            Log.e(TAG, "parseReplySetMPUPacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        }

        return ret;
    }

   /**
    * Same layout as the main goal reply, with 46 as the first byte. The 0 to 5 range check applies
    * only to versions 0 and -1.
    */
   public GlanceStatus.IntegerResult parseReplyGetMPUPacket(byte[] data, int protocolVersion) {
       GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
       integerResult.mValue = -1;
       boolean isDataLenValid = false;

       if ((protocolVersion == 0) ||
           (protocolVersion == -1))
       {
           if (data != null && data.length == 2) isDataLenValid = true;
       }
       else if (protocolVersion == 1)
       {
           if (data != null && data.length == 3) isDataLenValid = true;
       }

       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != 46)) {
           Log.e(TAG, "parseReplyGetMPUPacket error");
           integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return integerResult;
       }

       if ((protocolVersion == 0) ||
           (protocolVersion == -1))
       {
           if ((data[1] < 0) || (data[1] > 5))
           {
               integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
           }
           else
           {
               integerResult.mValue = data[1];
               integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
           }
       }
       else if (protocolVersion == 1)
       {
           int status = data[1];
           if (status == 0)
           {
               integerResult.mValue = data[2];
               integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
           }
           else
           {
               Log.e(TAG, "parseReplyGetMPUPacket Device returns error=" + status);
               integerResult.mRet = parseErrorResponse(status);
           }
       }
       else
       {
           Log.e(TAG, "parseReplyGetMPUPacket ERROR_COMMAND_NOT_SUPPORTED");
           integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
       }

       return integerResult;
   }

    /**
     * The first byte must equal 80. The value is the raw signed byte and is not masked, so a
     * device value of 0x80 or more comes back negative.
     */
    public GlanceStatus.IntegerResult parseReplyGetSPIWhoamiPacket(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean isDataLenValid = false;

        if ((protocolVersion == 0) ||
            (protocolVersion == -1))
        {
            if (data != null && data.length == 2) isDataLenValid = true;
        }
        else if (protocolVersion == 1)
        {
            if (data != null && data.length == 3) isDataLenValid = true;
        }

        if ((data == null) || !isDataLenValid || (data[0] != 80)) {
            Log.e(TAG, "parseReplyGetSPIPacket error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return integerResult;
        }

        if ((protocolVersion == 0) ||
            (protocolVersion == -1))
        {
            integerResult.mValue = data[1];
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
        }
        else if (protocolVersion == 1)
        {
            int status = data[1];
            if (status == 0)
            {
                integerResult.mValue = data[2];
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            }
            else
            {
                Log.e(TAG, "parseReplyGetSPIPacket Device returns error=" + status);
                integerResult.mRet = parseErrorResponse(status);
            }
        }
        else
        {
            Log.e(TAG, "parseReplyGetSPIPacket ERROR_COMMAND_NOT_SUPPORTED");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        }

        return integerResult;
    }

    /**
     * Only protocol version 1 is accepted, with 18 bytes: command (97), status, then 16 alarm
     * bytes. Any other version or length is reported as ERROR_INCORRECT_RESPONSE_LEN.
     */
    public GlanceStatus.UserData1AlarmResult parseReplyGetUserDataAlarmPacket(byte[] data, int protocolVersion) {
        GlanceStatus.UserData1AlarmResult userData1AlarmResult = mGlanceStatus.new UserData1AlarmResult();

        boolean isDataLenValid = false;

        if (protocolVersion == 1) {
            if (data != null && data.length == 18) isDataLenValid = true;
        }

        if ((data == null) ||
            !isDataLenValid ||
            (data[0] != 97)) {
            Log.e(TAG, "parseReplyGetUserData2ProfilePacket error");
            userData1AlarmResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return userData1AlarmResult;
        }

        if (protocolVersion == 1)
        {
            int status = data[1];
            if (status == 0)
            {
                // A payload of all 0xFF bytes (offsets 2 to 17, everything after command and
                // status) means nothing is stored. The alarm fields then keep their constructed
                // values, yet the reply still reports ERROR_NONE.
                boolean isAllFF = true;
                for (int ii = 2; ii < 18; ii++) {
                    if (data[ii] != (byte)0xFF) {
                        isAllFF = false;
                    }
                }

                if (!isAllFF) {
                    // Four alarms of four bytes each, in the order hour, minute, second, enable,
                    // starting at offsets 2, 6, 10 and 14. Masking with 0xFF keeps values from 128
                    // to 255 positive.
                    userData1AlarmResult.mAlarmResult.mAlarm[0].mHour = data[2] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[0].mMin = data[3] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[0].mSecond = data[4] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[0].mEnable = data[5] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[1].mHour = data[6] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[1].mMin = data[7] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[1].mSecond = data[8] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[1].mEnable = data[9] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[2].mHour = data[10] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[2].mMin = data[11] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[2].mSecond = data[12] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[2].mEnable = data[13] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[3].mHour = data[14] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[3].mMin = data[15] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[3].mSecond = data[16] & 0xFF;
                    userData1AlarmResult.mAlarmResult.mAlarm[3].mEnable = data[17] & 0xFF;
                }

                userData1AlarmResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            }
            else
            {
                Log.e(TAG, "parseReplyGetUserData2ProfilePacket Device returns error=" + status);
                userData1AlarmResult.mRet = parseErrorResponse(status);
            }
        }
        else
        {
            // Other protocol versions are not supported
            Log.e(TAG, "parseReplyGetUserData2ProfilePacket ERROR_COMMAND_NOT_SUPPORTED");
            userData1AlarmResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        }

        return userData1AlarmResult;
    }

    /**
     * Same no-payload layout as the other set replies, with 96 as the command byte.
     */
    public GlanceStatus.ErrorResponse parseReplysetUserDataAlarmPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if ((protocolVersion == 0) ||
            (protocolVersion == -1)) {
            if (data != null && data.length == 1) isDataLenValid = true;
        }
        else if (protocolVersion == 1)
        {
            if (data != null && data.length == 2) isDataLenValid = true;
        }

        if ((data == null) ||
            !isDataLenValid ||
            (data[0] != 96)) {
            Log.e(TAG, "parseReplysetUserDataAlarmPacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        if ((protocolVersion == 0) ||
            (protocolVersion == -1)) {
            // No data, command complete successfully
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        }
        else if (protocolVersion == 1)
        {
            int status = data[1];
            if (status == 0) {
                // No data, command completed successfully
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            }
            else
            {
                Log.e(TAG, "parseReplysetUserDataAlarmPacket Device returns error=" + status);
                ret = parseErrorResponse(status);
            }
        }
        else
        {
            // Other protocol versions are not supported
            Log.e(TAG, "parseReplysetUserDataAlarmPacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        }

        return ret;
    }

    /**
     * Only protocol version 1 is accepted, with 18 bytes: command (99), status, then 16 profile
     * bytes. Bytes 7 to 11 are not read.
     */
    public GlanceStatus.UserData2ProfileResult parseReplyGetUserData2ProfilePacket(byte[] data, int
           protocolVersion) {
       GlanceStatus.UserData2ProfileResult userData2ProfileResult = mGlanceStatus.new UserData2ProfileResult();

       boolean isDataLenValid = false;

       if (protocolVersion == 1) {
           if (data != null && data.length == 18) isDataLenValid = true;
       }

       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != 99)) {
           Log.e(TAG, "parseReplyGetUserData2ProfilePacket error");
           userData2ProfileResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return userData2ProfileResult;
       }

       if (protocolVersion == 1)
       {
           int status = data[1];
           if (status == 0) {
               // Same rule as the alarm reply: if every byte after command and status is 0xFF, no
               // profile fields are set, but the result is still ERROR_NONE.
               boolean isAllFF = true;
               for (int ii = 2; ii < 18; ii++) {
                   if (data[ii] != (byte)0xFF) {
                       isAllFF = false;
                   }
               }

               if (!isAllFF) {
               // Multi-byte fields are little-endian 16-bit values with the low byte first. For
               // example, data[2]=0x2C and data[3]=0x01 give 0x012C = 300. Masking each byte with
               // 0xFF stops a byte of 0x80 or more from sign-extending into a negative int.
               userData2ProfileResult.mUserData2Profile.mWeight = (data[3] & 0xFF) << 8 | (data[2] & 0xFF); // High, Low
               userData2ProfileResult.mUserData2Profile.mHeight = (data[5] & 0xFF) << 8 | (data[4] & 0xFF);
               userData2ProfileResult.mUserData2Profile.mAge = (data[6] & 0xFF);
               // Each flag in data[13] is a single bit reduced to 0 or 1. The byte is widened to a
               // signed int before masking, but every mask keeps one bit below bit 8, so the
               // result is never negative and the test against zero holds.
               userData2ProfileResult.mUserData2Profile.mGender = ((data[13] & 0x80) > 0) ? 1 : 0;
               userData2ProfileResult.mUserData2Profile.mUnit = ((data[13] & 0x40) > 0) ? 1 : 0;
               userData2ProfileResult.mUserData2Profile.mTimeFormat = ((data[13] & 0x20)  > 0) ? 1 : 0;
               userData2ProfileResult.mUserData2Profile.mViewWatch = ((data[13] & 0x10)  > 0) ? 1 : 0;
               userData2ProfileResult.mUserData2Profile.mOledBrightness = ((data[13] & 0x80)  > 0) ? 1 : 0;
               userData2ProfileResult.mUserData2Profile.mAutoDetectProrun = ((data[13] & 0x02)  > 0)  ? 1 : 0;
               // Main goal is a 3-bit value split across two bytes. Bits 7-6 of data[12] supply
               // its low two bits and bit 0 of data[13] supplies its high bit. For data[12]=0xC0
               // and data[13]=0x01 this gives 3 | 4 = 7, so the result is always 0 to 7.
               userData2ProfileResult.mUserData2Profile.mMainGoal = ((data[12] & 0xC0) >> 6) | ((data[13] & 0x01) << 2);
               userData2ProfileResult.mUserData2Profile.mCaloriesGoal = (data[15] & 0xFF) << 8 | (data[14] & 0xFF);
               userData2ProfileResult.mUserData2Profile.mStepGoal = (data[17] & 0xFF) << 8 | (data[16] & 0xFF);
               }

               userData2ProfileResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
           }
           else
           {
               Log.e(TAG, "parseReplyGetUserData2ProfilePacket Device returns error=" + status);
               userData2ProfileResult.mRet = parseErrorResponse(status);
           }
       }
       else
       {
           // Other protocol versions are not supported
           Log.e(TAG, "parseReplyGetUserData2ProfilePacket ERROR_COMMAND_NOT_SUPPORTED");
           userData2ProfileResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
       }

       return userData2ProfileResult;
   }

   /**
    * Same no-payload layout as the other set replies, with 98 as the command byte.
    */
   public GlanceStatus.ErrorResponse parseReplySetUserData2ProfilePacket(byte [] data, int protocolVersion) {
       GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
       boolean isDataLenValid = false;

       if ((protocolVersion == 0) ||
           (protocolVersion == -1)) {
           if (data != null && data.length == 1) isDataLenValid = true;
       }
       else if (protocolVersion == 1)
       {
           if (data != null && data.length == 2) isDataLenValid = true;
       }

       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != 98)) {
           Log.e(TAG, "parseReplySetUserData2ProfilePacket error");
           ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return ret;
       }

       if ((protocolVersion == 0) ||
           (protocolVersion == -1)) {
           // No data, command complete successfully
           ret = GlanceStatus.ErrorResponse.ERROR_NONE;
       }
       else if (protocolVersion == 1)
       {
           int status = data[1];
           if (status == 0) {
               // No data, command complete successfully
               ret = GlanceStatus.ErrorResponse.ERROR_NONE;
           }
           else
           {
               Log.e(TAG, "parseReplySetUserData2ProfilePacket Device returns error=" + status);
               ret = parseErrorResponse(status);
           }
       }
       else
       {
           // Other protocol versions are not supported
           Log.e(TAG, "parseReplySetUserData2ProfilePacket ERROR_COMMAND_NOT_SUPPORTED");
           ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
       }

       return ret;
   }

   /**
    * Only protocol version 1 is accepted, with 10 bytes: command (101), status, then four 16-bit
    * goals.
    */
   public GlanceStatus.UserData3GoalResult parseReplyGetUserDataGoalPacket(byte[] data, int protocolVersion) {
       GlanceStatus.UserData3GoalResult userData3GoalResult = mGlanceStatus.new UserData3GoalResult();

       boolean isDataLenValid = false;

       if (protocolVersion == 1) {
           if (data != null && data.length == 10) isDataLenValid = true;
       }

       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != 101)) {
           Log.e(TAG, "parseReplyGetUserDataGoalPacket error");
           userData3GoalResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return userData3GoalResult;
       }

       if (protocolVersion == 1)
       {
           int status = data[1];
           if (status == 0) {
               // If all eight goal bytes are 0xFF, the goals are left as constructed and the reply
               // still counts as successful.
               boolean isAllFF = true;
               for (int ii = 2; ii < 10; ii++) {
                   if (data[ii] != (byte)0xFF) {
                       isAllFF = false;
                   }
               }

               if (!isAllFF) {
                   // Four 16-bit little-endian goals in a row. For example, data[2]=0xE8 and
                   // data[3]=0x03 give 1000.
                   userData3GoalResult.mUserData3Goal.mWalkDistanceGoal = (data[3] & 0xFF) << 8 | (data[2] & 0xFF);
                   userData3GoalResult.mUserData3Goal.mWalkDurationGoal = (data[5] & 0xFF) << 8 | (data[4] & 0xFF);
                   userData3GoalResult.mUserData3Goal.mRunDistanceGoal = (data[7] & 0xFF) << 8 | (data[6] & 0xFF);
                   userData3GoalResult.mUserData3Goal.mRunDurationGoal = (data[9] & 0xFF) << 8 | (data[8] & 0xFF);
               }
               userData3GoalResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
           }
           else
           {
               Log.e(TAG, "parseReplyGetUserDataGoalPacket Device returns error=" + status);
               userData3GoalResult.mRet = parseErrorResponse(status);
           }
       }
       else
       {
           // Other protocol versions are not supported
           Log.e(TAG, "parseReplyGetUserDataGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
           userData3GoalResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
       }

       return userData3GoalResult;
   }

   /**
    * Same no-payload layout as the other set replies, with 100 as the command byte.
    */
   public GlanceStatus.ErrorResponse parseReplySetUserDataGoalPacket(byte [] data, int protocolVersion) {
       GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
       boolean isDataLenValid = false;

       if ((protocolVersion == 0) ||
           (protocolVersion == -1)) {
           if (data != null && data.length == 1) isDataLenValid = true;
       }
       else if (protocolVersion == 1)
       {
           if (data != null && data.length == 2) isDataLenValid = true;
       }

       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != 100)) {
           Log.e(TAG, "parseReplySetUserDataGoalPacket error");
           ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return ret;
       }

       if ((protocolVersion == 0) ||
           (protocolVersion == -1)) {
           // No data, command complete successfully
           ret = GlanceStatus.ErrorResponse.ERROR_NONE;
       }
       else if (protocolVersion == 1)
       {
           int status = data[1];
           if (status == 0) {
               // No data, command complete successfully
               ret = GlanceStatus.ErrorResponse.ERROR_NONE;
           }
           else
           {
               Log.e(TAG, "parseReplySetUserDataGoalPacket Device returns error=" + status);
               ret = parseErrorResponse(status);
           }
       }
       else
       {
           // Other protocol versions are not supported
           Log.e(TAG, "parseReplySetUserDataGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
           ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
       }

       return ret;
   }

}
