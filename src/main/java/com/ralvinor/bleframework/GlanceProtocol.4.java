package com.ralvinor.bleframework;

import android.util.Log;

/**
 * Parses device replies for each protocol version. Versions -1 and 0 share one layout. Version 1
 * puts a status byte at index 1, so every payload field moves one byte to the right. No method
 * throws; every failure comes back as an ErrorResponse inside the returned value.
 */
class GlanceProtocol extends Protocol {
    private static final String TAG = GlanceProtocol.class.getSimpleName();

    /**
     * Outer instance for the result objects. They are created as inner classes of GlanceStatus, so
     * each one is tied to this instance.
     */
    protected final GlanceStatus mGlanceStatus = new GlanceStatus();

    /**
     * The version 0 reply is a single byte with no status, so a correct length and first byte
     * already mean success. Version 1 adds a status byte where 0x00 is success and anything else
     * goes through parseErrorResponse.
     */
    public GlanceStatus.ErrorResponse parseReplySetBrownOut(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        // Version -1 is treated as version 0. Any other version leaves isDataLenValid false, so
        // the reply is reported as ERROR_INCORRECT_RESPONSE_LEN.
        switch(protocolVersion) {
            case -1: //fallback to default version
            case 0:
                if(data != null && data.length == 1) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if(data != null && data.length == 2) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        // A null array, a wrong length and a first byte other than 37 all end in the same
        // ERROR_INCORRECT_RESPONSE_LEN.
        if (data != null && isDataLenValid && 37 == data[0]) {
            int reply;
            switch(protocolVersion) {
                case -1: //fallback to default version
                case 0:         //default version
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    reply = data[1];
                    if (reply == 0x00) {
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        // The status is logged as a signed int, so a raw 0xF0 appears as -16.
                        Log.e(TAG, "parseReplySetBrownOut Device returns error=" + reply);
                        ret = parseErrorResponse(reply);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplySetBrownOut ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplySetBrownOut error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }
    /**
     * The value must be 0 or 1. Version 0 needs 2 bytes (first byte, value); version 1 needs 3
     * (first byte, status, value).
     */
    public GlanceStatus.IntegerResult parseReplyGetBrownOut(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        // mValue stays -1 whenever the length, first-byte or range check fails.
        integerResult.mValue = -1;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case -1: //fallback to default version
            case 0:
                if(data != null && data.length == 2) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if(data != null && data.length == 3) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        if(data != null && isDataLenValid && 38 == data[0]) {
            switch(protocolVersion) {
                case -1: //fallback to default version
                case 0:         //default version
                    // data[1] is a signed byte, so raw values 0x80 to 0xFF read as negative. They
                    // fail the lower bound along with anything above 1.
                    if((data[1]>=0x00) && (data[1]<=0x01)) {
                        integerResult.mValue = data[1];
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                    break;
                case 1:
                    int reply = data[1];
                    if (reply == 0x00) {
                        // The value is checked only after a zero status. On a nonzero status
                        // mValue stays -1.
                        if(data[2] >= 0x00 && data[2] <= 0x01) {
                            integerResult.mValue = data[2];
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                        } else {
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                        }
                    } else {
                        Log.e(TAG, "parseReplyGetBrownOut Device returns error=" + reply);
                        integerResult.mRet = parseErrorResponse(reply);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplyGetBrownOut ERROR_COMMAND_NOT_SUPPORTED");
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplyGetBrownOut error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return integerResult;
    }

    /**
     * Both versions expect exactly two bytes but read byte 1 differently, as shown below.
     */
    public GlanceStatus.IntegerResult parseReplySetConnectInterval(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        // mValue stays -1 whenever the length, first-byte or range check fails.
        integerResult.mValue = -1;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case -1: //fallback to default version
            case 0:
                if(data != null && data.length == 2) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if(data != null && data.length == 2) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        if(data != null && isDataLenValid && 9 == data[0]) {
            int reply;
            switch(protocolVersion) {
                case -1: //fallback to default version
                case 0:         //default version
                    // Version 0 signals success with 1, while version 1 signals it with 0. In both
                    // versions mValue keeps the raw byte, so its meaning depends on the version.
                    reply = data[1];
                    if ((reply >= 0x00) && (reply <= 0x01)) {
                        integerResult.mValue = reply;
                        if (reply == 0x01) {
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                        } else {
                            // A reply of 0 is in range but counts as a failure under version 0. It
                            // is reported as ERROR_UNKNOWN with mValue 0.
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
                        }
                    } else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                    break;
                case 1:
                    reply = data[1];
                    // mValue holds the raw status even when it is nonzero and mapped to an error.
                    integerResult.mValue = reply;
                    if(reply == 0x00) {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplySetConnectInterval Device returns error=" + reply);
                        integerResult.mRet = parseErrorResponse(reply);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplySetConnectInterval ERROR_COMMAND_NOT_SUPPORTED");
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplySetConnectInterval error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return integerResult;
    }
    /**
     * The value must be 0 to 2. Version 1 needs one more byte than version 0, for the status.
     */
    public GlanceStatus.IntegerResult parseReplyGetConnectInterval(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        // mValue stays -1 whenever the length, first-byte or range check fails.
        integerResult.mValue = -1;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case -1: //fallback to default version
            case 0:
                if(data != null && data.length == 2) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if(data != null && data.length == 3) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        if(data !=null && isDataLenValid && 10 == data[0]) {
            switch(protocolVersion) {
                case -1: //fallback to default version
                case 0:         //default version
                    if((data[1]>=0x00) && (data[1]<=0x02)) {
                        integerResult.mValue = data[1];
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                    break;
                case 1:
                    int reply = data[1];
                    if (reply == 0x00) {
                        if(data[2] >= 0x00 && data[2] <= 0x02) {
                            integerResult.mValue = data[2];
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                        } else {
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                        }
                    } else {
                        Log.e(TAG, "parseReplyGetConnectInterval Device returns error=" + reply);
                        integerResult.mRet = parseErrorResponse(reply);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplyGetConnectInterval ERROR_COMMAND_NOT_SUPPORTED");
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplyGetConnectInterval error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return integerResult;
    }
    /**
     * Same layout and success rules as the connect-interval set reply, with first byte 6.
     */
    public GlanceStatus.IntegerResult parseReplyFinishCalibration(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        // mValue stays -1 whenever the length, first-byte or range check fails.
        integerResult.mValue = -1;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case -1: //fallback to default version
            case 0:
                if(data != null && data.length == 2) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if(data != null && data.length == 2) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        if(data != null && isDataLenValid && 6 == data[0]) {
            int reply;
            switch(protocolVersion) {
                case -1: //fallback to default version
                case 0:         //default version
                    // Same inverted sense as the connect-interval set reply: 1 means success under
                    // version 0, and 0 under version 1.
                    reply = data[1];
                    if ((reply >= 0x00) && (reply <= 0x01)) {
                        integerResult.mValue = reply;
                        // An out-of-range reply never reaches this check, so mValue stays -1 in
                        // that case.
                        if (integerResult.mValue == 0x01) {
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                        } else {
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
                        }
                    } else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                    break;
                case 1:
                    reply = data[1];
                    integerResult.mValue = reply;
                    if (reply == 0x00) {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplyFinishCalibration Device returns error=" + reply);
                        integerResult.mRet = parseErrorResponse(reply);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplyFinishCalibration ERROR_COMMAND_NOT_SUPPORTED");
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplyFinishCalibration error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return integerResult;
    }
    /**
     * Six signed 16-bit fields (three averages, then three deviations), followed by the face
     * number and operate result.
     */
    public GlanceStatus.CalibrationFaceResult parseReplyCalibrateFaceN(byte[] data, int protocolVersion) {
        GlanceStatus.CalibrationFaceResult calibrationFaceResult = mGlanceStatus.new CalibrationFaceResult();
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case -1:
            case 0:
                // Version 0 accepts a 13-byte reply without the face number and operate result, as
                // well as the full 15-byte form.
                if(data != null && (data.length == 13 || data.length == 15)) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if(data != null && data.length == 15) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        if(data != null && isDataLenValid && 5 == data[0]) {
            switch(protocolVersion) {
                case -1: //fallback to default version
                case 0:         //default protocol version
                    // Each pair is a signed 16-bit value stored low byte first. Masking with 0xFF
                    // keeps a negative low byte from sign-extending over the high byte. Example:
                    // data[1]=0x34, data[2]=0x12 gives 0x1234 = 4660; data[1]=0xFE, data[2]=0xFF
                    // gives 0xFFFE, which the short cast turns into -2.
                    short temp = (short) (((data[2] & 0xFF) << 8) | (data[1] & 0xFF));
                    calibrationFaceResult.mAvgX = temp;
                    temp = (short) (((data[4] & 0xFF) << 8) | (data[3] & 0xFF));
                    calibrationFaceResult.mAvgY = temp;
                    temp = (short) (((data[6] & 0xFF) << 8) | (data[5] & 0xFF));
                    calibrationFaceResult.mAvgZ = temp;
                    temp = (short) (((data[8] & 0xFF) << 8) | (data[7] & 0xFF));
                    calibrationFaceResult.mDeviationX = temp;
                    temp = (short) (((data[10] & 0xFF) << 8) | (data[9] & 0xFF));
                    calibrationFaceResult.mDeviationY = temp;
                    temp = (short) (((data[12] & 0xFF) << 8) | (data[11] & 0xFF));
                    calibrationFaceResult.mDeviationZ = temp;
                    // A 13-byte reply leaves mFaceNumber and mOperateResult as constructed.
                    if (data.length == 15) {
                        // These two are read unsigned, 0 to 255, unlike the signed 16-bit fields
                        // above.
                        calibrationFaceResult.mFaceNumber = (short) (data[13] & 0xFF);
                        calibrationFaceResult.mOperateResult = (short) (data[14] & 0xFF);
                    }
                    Log.d(TAG, calibrationFaceResult.toString());
                    calibrationFaceResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    int reply = data[1];
                    if (reply == 0x00) {
                        // These are the same little-endian pairs as in version 0, shifted one byte
                        // because byte 1 is the status. The face number moves from byte 13 to byte
                        // 14.
                        short temp1 = (short) (((data[3] & 0xFF) << 8) | (data[2] & 0xFF));
                        calibrationFaceResult.mAvgX = temp1;
                        temp1 = (short) (((data[5] & 0xFF) << 8) | (data[4] & 0xFF));
                        calibrationFaceResult.mAvgY = temp1;
                        temp1 = (short) (((data[7] & 0xFF) << 8) | (data[6] & 0xFF));
                        calibrationFaceResult.mAvgZ = temp1;
                        temp1 = (short) (((data[9] & 0xFF) << 8) | (data[8] & 0xFF));
                        calibrationFaceResult.mDeviationX = temp1;
                        temp1 = (short) (((data[11] & 0xFF) << 8) | (data[10] & 0xFF));
                        calibrationFaceResult.mDeviationY = temp1;
                        temp1 = (short) (((data[13] & 0xFF) << 8) | (data[12] & 0xFF));
                        calibrationFaceResult.mDeviationZ = temp1;
                        calibrationFaceResult.mFaceNumber = (short) (data[14] & 0xFF);
                        // Version 1 has no operate-result byte. Success is recorded here as 1, and
                        // ERROR_INVALID_STATE below as 0.
                        calibrationFaceResult.mOperateResult = 1;
                        Log.d(TAG, calibrationFaceResult.toString());
                        calibrationFaceResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplyCalibrateFaceN Device returns error=" + reply);
                        calibrationFaceResult.mRet = parseErrorResponse(reply);
                        // Only ERROR_INVALID_STATE still reports the face byte, with
                        // mOperateResult set to 0. Any other error leaves the face fields as the
                        // new CalibrationFaceResult had them.
                        if (calibrationFaceResult.mRet == GlanceStatus.ErrorResponse.ERROR_INVALID_STATE) {
                            calibrationFaceResult.mFaceNumber = (short) (data[14] & 0xFF);
                            calibrationFaceResult.mOperateResult = 0;
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplyCalibrateFaceN ERROR_COMMAND_NOT_SUPPORTED");
                    calibrationFaceResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplyCalibrateFaceN error");
            calibrationFaceResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return calibrationFaceResult;
    }
    /**
     * Three signed 16-bit offsets, three signed 16-bit scales, then a calibrated flag. Version 0
     * uses 14 bytes, version 1 uses 15.
     */
    public GlanceStatus.CalibrationData parseReplyGetCalibrationData(byte[] data, int protocolVersion) {
        GlanceStatus.CalibrationData calibrationData = mGlanceStatus.new CalibrationData();
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case -1: //fallback to default version
            case 0:
                if(data != null && data.length == 14) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if(data != null && data.length == 15) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        if(data != null && isDataLenValid && 23 == data[0]) {
            switch(protocolVersion) {
                case -1: //fallback to default version
                case 0:         //default protocol version
                    short temp = (short) (((data[2] & 0xFF) << 8) | (data[1] & 0xFF));
                    calibrationData.mOffsetX = temp;
                    temp = (short) (((data[4] & 0xFF) << 8) | (data[3] & 0xFF));
                    calibrationData.mOffsetY = temp;
                    temp = (short) (((data[6] & 0xFF) << 8) | (data[5] & 0xFF));
                    calibrationData.mOffsetZ = temp;
                    temp = (short) (((data[8] & 0xFF) << 8) | (data[7] & 0xFF));
                    calibrationData.mScaleX = temp;
                    temp = (short) (((data[10] & 0xFF) << 8) | (data[9] & 0xFF));
                    calibrationData.mScaleY = temp;
                    temp = (short) (((data[12] & 0xFF) << 8) | (data[11] & 0xFF));
                    calibrationData.mScaleZ = temp;
                    // Only a byte of exactly 1 counts as calibrated; 0 and every other value give
                    // false.
                    calibrationData.mIsCalibrated = (data[13] == 1);
                    Log.d(TAG, calibrationData.toString());
                    calibrationData.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    int reply = data[1];
                    if (reply == 0x00) {
                        short temp1 = (short) (((data[3] & 0xFF) << 8) | (data[2] & 0xFF));
                        calibrationData.mOffsetX = temp1;
                        temp1 = (short) (((data[5] & 0xFF) << 8) | (data[4] & 0xFF));
                        calibrationData.mOffsetY = temp1;
                        temp1 = (short) (((data[7] & 0xFF) << 8) | (data[6] & 0xFF));
                        calibrationData.mOffsetZ = temp1;
                        temp1 = (short) (((data[9] & 0xFF) << 8) | (data[8] & 0xFF));
                        calibrationData.mScaleX = temp1;
                        temp1 = (short) (((data[11] & 0xFF) << 8) | (data[10] & 0xFF));
                        calibrationData.mScaleY = temp1;
                        temp1 = (short) (((data[13] & 0xFF) << 8) | (data[12] & 0xFF));
                        calibrationData.mScaleZ = temp1;
                        // The flag moves to byte 14 under version 1.
                        calibrationData.mIsCalibrated = (data[14] == 1);
                        Log.d(TAG, calibrationData.toString());
                        calibrationData.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplyGetCalibrationData Device returns error=" + reply);
                        calibrationData.mRet = parseErrorResponse(reply);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplyGetCalibrationData ERROR_COMMAND_NOT_SUPPORTED");
                    calibrationData.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplyGetCalibrationData error");
            calibrationData.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return calibrationData;
    }
    /**
     * Sixteen raw payload bytes. Version 0 uses 17 bytes in all, version 1 uses 18.
     */
    public GlanceStatus.IntegerArrayResult parseReplyGetPstorageData(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerArrayResult integerArrayResult = mGlanceStatus.new IntegerArrayResult();
        // The array always has 16 entries, even on failure, where it stays all zeros.
        integerArrayResult.mIntegerArray = new int[16];
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case -1: //fallback to default version
            case 0:
                if(data != null && data.length == 17) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if(data != null && data.length == 18) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        if(data != null && isDataLenValid && 39 == data[0]) {
            switch(protocolVersion) {
                case -1: //fallback to default version
                case 0:         //default protocol version
                    for(int ii=0; ii<16; ii++) {
                        // Each byte is copied sign-extended, so stored values range from -128 to
                        // 127; a device byte 0xFF becomes -1.
                        integerArrayResult.mIntegerArray[ii] = data[ii+1];
                    }
                    integerArrayResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    int reply = data[1];
                    if (reply == 0x00) {
                        for(int ii=0; ii<16; ii++) {
                            // The payload starts at byte 2 because byte 1 is the status. Sixteen
                            // bytes from index 2 end at index 17, the last byte of an 18-byte
                            // reply.
                            integerArrayResult.mIntegerArray[ii] = data[ii+2];
                        }
                        integerArrayResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplyGetPstorageData Device returns error=" + reply);
                        integerArrayResult.mRet = parseErrorResponse(reply);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplyGetPstorageData ERROR_COMMAND_NOT_SUPPORTED");
                    integerArrayResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplyGetPstorageData error");
            integerArrayResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return integerArrayResult;
    }

    /**
     * Same rules as the brown-out set reply, with first byte 32.
     */
    public GlanceStatus.ErrorResponse parseReplySetBootupMode(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case -1: //fallback to default version
            case 0:
                if(data != null && data.length == 1) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if(data != null && data.length == 2) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        if(data != null && isDataLenValid && 32 == data[0]) {
            int reply;
            switch(protocolVersion) {
                case -1: //fallback to default version
                case 0:         //default version
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    reply = data[1];
                    if (reply == 0x00) {
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplySetBootupMode Device returns error=" + reply);
                        ret = parseErrorResponse(reply);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplySetBootupMode ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplySetBootupMode error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }

}
