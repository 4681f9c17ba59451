package com.ralvinor.bleframework;

import android.util.Log;

/*
 * Reply parsers for the Glance device commands: each checks the length and header byte of a
 * reply, then reads its value or error. Protocol versions -1 and 0 send no status byte;
 * protocol version 1 sends a status byte at data[1], where 0 means no error.
 */
class GlanceProtocol extends Protocol {
    private final static String TAG = GlanceProtocol.class.getSimpleName();
    /**
     * Outer instance for the inner result classes. Every parser creates its result with
     * mGlanceStatus.new, so each result belongs to this one GlanceStatus.
     */
    protected final GlanceStatus mGlanceStatus = new GlanceStatus();

    /**
     * Reads a 16-bit weight from a reply whose header byte is 53. Versions -1 and 0 send 3 bytes;
     * version 1 sends 4 because the status byte comes before the value.
     */
    public GlanceStatus.IntegerResult parseReplyGetWeightPacket(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        boolean isDataLenValid = false;
        // Preset so every failure path, including a device error, reports -1.
        integerResult.mValue = -1;

        // Any protocol version other than -1, 0 or 1 leaves isDataLenValid false, so such a reply
        // ends as ERROR_INCORRECT_RESPONSE_LEN.
        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length == 3)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 4)
                isDataLenValid = true;
        }

        // The length test runs before data[0] is read, so an empty array is never indexed.
        if (data != null && isDataLenValid && data[0] == 53) {
            if (protocolVersion == -1 || protocolVersion == 0) {
                // Little-endian, low byte first. The & 0xff stops sign extension: without it a low
                // byte of 0xC8 would OR in 0xFFFFFFC8 and make the value negative. Example:
                // data[1]=0x34 and data[2]=0x12 give 0x1234 = 4660.
                final int MSB = data[2] & 0xff;
                final int LSB = data[1] & 0xff;
                int temp = (MSB << 8) | LSB;
                if (temp >= 0 && temp <= 65535)
                    integerResult.mValue = temp;
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    return integerResult;
                }
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else if (protocolVersion == 1) {
                // The status byte is read signed, so a byte above 0x7F reaches parseErrorResponse
                // as a negative number. Only 0 counts as success.
                final int ret_err = data[1];
                if (ret_err == 0) {
                    // Same little-endian decode as above, one byte later because of the status
                    // byte.
                    final int MSB = data[3] & 0xff;
                    final int LSB = data[2] & 0xff;
                    int temp = (MSB << 8) | LSB;
                    if (temp >= 0 && temp <= 65535)
                        integerResult.mValue = temp;
                    else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                        return integerResult;
                    }
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    Log.e(TAG, "parseReplyGetWeightPacket Device returns error=" + ret_err);
                    integerResult.mRet = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "parseReplyGetWeightPacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseReplyGetWeightPacket error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return integerResult;
    }

    /**
     * Set replies carry no value. Versions -1 and 0 send only the header byte 54, and version 1
     * adds the status byte, so the length must be exactly 1 or 2.
     */
    public GlanceStatus.ErrorResponse parseReplySetHeightPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == 54) {
            if (protocolVersion == -1 || protocolVersion == 0)
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0)
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                else {
                    Log.e(TAG, "parseReplySetHeightPacket Device returns error=" + ret_err);
                    ret = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "parseReplySetHeightPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseReplySetHeightPacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }

    /**
     * Same layout and decode as the weight reply, but the header byte is 55.
     */
    public GlanceStatus.IntegerResult parseReplyGetHeightPacket(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        boolean isDataLenValid = false;

        integerResult.mValue = -1;

        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length == 3)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 4)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == 55) {
            if (protocolVersion == -1 || protocolVersion == 0) {
                final int MSB = data[2] & 0xff;
                final int LSB = data[1] & 0xff;
                int temp = (MSB << 8) | LSB;

                if (temp >= 0 && temp <= 65535)
                    integerResult.mValue = temp;
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    return integerResult;
                }
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0) {
                    final int MSB = data[3] & 0xff;
                    final int LSB = data[2] & 0xff;
                    int temp = (MSB << 8) | LSB;
                    if (temp >= 0 && temp <= 65535)
                        integerResult.mValue = temp;
                    else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                        return integerResult;
                    }
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    Log.e(TAG, "parseReplyGetHeightPacket Device returns error=" + ret_err);
                    integerResult.mRet = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "parseReplyGetHeightPacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseReplyGetHeightPacket error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return integerResult;
    }

    /**
     * Reads four 16-bit little-endian pointers after header 42: start and end of the sent log,
     * then start and end of the current log. The length is the header plus 8 bytes (9), or 10 with
     * the version 1 status byte.
     */
    public GlanceStatus.IntegerArrayResult getPstorageLogInfo(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerArrayResult integerArrayResult = mGlanceStatus.new IntegerArrayResult();
        // Allocated up front so callers always get four entries. On any failure they keep Java's
        // default of 0.
        integerArrayResult.mIntegerArray = new int[4];
        boolean isDataLenValid = false;
        int MSB;
        int LSB;
        int temp;

        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length == 9)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 10)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == 42) {
            if (protocolVersion == -1 || protocolVersion == 0) {
                // The pairs are (data[1],data[2]) through (data[7],data[8]), low byte first. For
                // example, 0x00 then 0x01 decodes to 0x0100 = 256.
                MSB = data[2] & 0xff;
                LSB = data[1] & 0xff;
                temp = (MSB << 8) | LSB;
                integerArrayResult.mIntegerArray[0] = temp;

                MSB = data[4] & 0xff;
                LSB = data[3] & 0xff;
                temp = (MSB << 8) | LSB;
                integerArrayResult.mIntegerArray[1] = temp;

                MSB = data[6] & 0xff;
                LSB = data[5] & 0xff;
                temp = (MSB << 8) | LSB;
                integerArrayResult.mIntegerArray[2] = temp;

                MSB = data[8] & 0xff;
                LSB = data[7] & 0xff;
                temp = (MSB << 8) | LSB;
                integerArrayResult.mIntegerArray[3] = temp;

                Log.d(TAG, String.format("getPstorageLogInfo: Start Pointer of Sent Log: 0x%04x, End Pointer Sent Log: 0x%04x",
                        integerArrayResult.mIntegerArray[0], integerArrayResult.mIntegerArray[1]));
                Log.d(TAG, String.format("getPstorageLogInfo: Start Pointer of Current Log: 0x%04x, End Pointer of Current Log: 0x%04x",
                        integerArrayResult.mIntegerArray[2], integerArrayResult.mIntegerArray[3]));

                integerArrayResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0) {
                    // Every index is one higher than in the version -1/0 branch because data[1]
                    // holds the status.
                    MSB = data[3] & 0xff;
                    LSB = data[2] & 0xff;
                    temp = (MSB << 8) | LSB;
                    integerArrayResult.mIntegerArray[0] = temp;

                    MSB = data[5] & 0xff;
                    LSB = data[4] & 0xff;
                    temp = (MSB << 8) | LSB;
                    integerArrayResult.mIntegerArray[1] = temp;

                    MSB = data[7] & 0xff;
                    LSB = data[6] & 0xff;
                    temp = (MSB << 8) | LSB;
                    integerArrayResult.mIntegerArray[2] = temp;

                    MSB = data[9] & 0xff;
                    LSB = data[8] & 0xff;
                    temp = (MSB << 8) | LSB;
                    integerArrayResult.mIntegerArray[3] = temp;

                    Log.d(TAG, String.format("getPstorageLogInfo: Start Pointer of Sent Log: 0x%04x, End Pointer Sent Log: 0x%04x",
                            integerArrayResult.mIntegerArray[0], integerArrayResult.mIntegerArray[1]));
                    Log.d(TAG, String.format("getPstorageLogInfo: Start Pointer of Current Log: 0x%04x, End Pointer of Current Log: 0x%04x",
                            integerArrayResult.mIntegerArray[2], integerArrayResult.mIntegerArray[3]));

                    integerArrayResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    Log.e(TAG, "getPstorageLogInfo Device returns error=" + ret_err);
                    integerArrayResult.mRet = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "getPstorageLogInfo ERROR_COMMAND_NOT_SUPPORTED");
                integerArrayResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "getPstorageLogInfo error");
            integerArrayResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return integerArrayResult;
    }

    /**
     * Header byte 15, with the same one- or two-byte layout as the other set replies.
     */
    public GlanceStatus.ErrorResponse parseReplySetDateTimePacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == 15) {
            if (protocolVersion == -1 || protocolVersion == 0)
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0)
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                else {
                    Log.e(TAG, "parseReplySetDateTimePacket Device returns error=" + ret_err);
                    ret = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "parseReplySetDateTimePacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseReplySetDateTimePacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }

    /**
     * Header byte 16, followed by six single bytes in the order year, month, day, hour, minute,
     * second.
     */
    public GlanceStatus.DateTime parseReplyGetDateTimePacket(byte[] data, int protocolVersion) {
        GlanceStatus.DateTime dateTime = mGlanceStatus.new DateTime();
        boolean isDataLenValid = false;

        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length == 7)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 8)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == 16) {
            if (protocolVersion == -1 || protocolVersion == 0) {
                // Bytes are stored as signed values with no range check, so a byte above 0x7F
                // becomes negative. The year is held in one byte, exactly as the device sends it.
                dateTime.mYear = data[1];
                dateTime.mMonth = data[2];
                dateTime.mDay = data[3];
                dateTime.mHour = data[4];
                dateTime.mMin = data[5];
                dateTime.mSecond = data[6];

                dateTime.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0) {
                    // Each field sits one byte later here because of the status byte.
                    dateTime.mYear = data[2];
                    dateTime.mMonth = data[3];
                    dateTime.mDay = data[4];
                    dateTime.mHour = data[5];
                    dateTime.mMin = data[6];
                    dateTime.mSecond = data[7];

                    dateTime.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    Log.e(TAG, "parseReplyGetDateTimePacket Device returns error=" + ret_err);
                    dateTime.mRet = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "parseReplyGetDateTimePacket ERROR_COMMAND_NOT_SUPPORTED");
                dateTime.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseReplyGetDateTimePacket error");
            dateTime.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return dateTime;
    }

    /**
     * The header 0xFF is -1 as a signed Java byte. The get-name reply uses the same header, while
     * this parser accepts only an exact length of 1 or 2.
     */
    public GlanceStatus.ErrorResponse parseReplySetDeviceNamePacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == -1) {
            if (protocolVersion == -1 || protocolVersion == 0)
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0)
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                else {
                    Log.e(TAG, "parseReplySetDeviceNamePacket Device returns error=" + ret_err);
                    ret = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "parseReplySetDeviceNamePacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseReplySetDeviceNamePacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }

    /**
     * Returns the name in a fixed 12-byte buffer. The reply length varies, but it must hold at
     * least one name byte after the header, and after the status byte in version 1.
     */
    public GlanceStatus.DeviceName parseReplyGetDeviceNamePacket(byte[] data, int protocolVersion) {
        GlanceStatus.DeviceName name = mGlanceStatus.new DeviceName();
        boolean isDataLenValid = false;
        int ii;

        // Longer names are cut to 12 bytes and shorter ones leave trailing zeros, so a 12-byte
        // name has no zero after it.
        name.deviceName = new byte[12];

        for (ii = 0; ii < name.deviceName.length; ii++)
            name.deviceName[ii] = 0;

        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length > 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length > 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == -1) {
            if (protocolVersion == -1 || protocolVersion == 0) {
                // Copies min(data.length - 1, 12) bytes. For example, a 5-byte reply yields 4 name
                // bytes followed by 8 zeros.
                for (ii = 0; ii < data.length - 1 && ii < name.deviceName.length; ii++) {
                    name.deviceName[ii] = data[ii + 1];
                }
                name.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0) {
                    // The name starts at data[2] here. For example, a 15-byte reply has 13 name
                    // bytes, and only the first 12 are kept.
                    for (ii = 0; ii < data.length - 2 && ii < name.deviceName.length; ii++) {
                        name.deviceName[ii] = data[ii + 2];
                    }
                    name.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    Log.e(TAG, "parseReplyGetDeviceNamePacket Device returns error=" + ret_err);
                    name.mRet = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "parseReplyGetDeviceNamePacket ERROR_COMMAND_NOT_SUPPORTED");
                name.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseReplyGetDeviceNamePacket error");
            name.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return name;
    }

    /**
     * Header byte 18. The unbraced else-if holds only the nested version 1 length check.
     */
    public GlanceStatus.ErrorResponse parseReplySetAckGetLogDataPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1)
            if (data != null && data.length == 2)
                isDataLenValid = true;

        if (data != null && isDataLenValid && data[0] == 18) {
            if (protocolVersion == -1 || protocolVersion == 0)
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0)
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                else {
                    Log.e(TAG, "parseReplySetAckGetLogDataPacket Device returns error=" + ret_err);
                    ret = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "parseReplySetAckGetLogDataPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseReplySetAckGetLogDataPacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }

    /**
     * Set-auto-walk reply with header byte 33 and the usual one- or two-byte layout.
     */
    public GlanceStatus.ErrorResponse parseReplySetAutoWalk(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == 33) {
            if (protocolVersion == -1 || protocolVersion == 0)
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0)
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                else {
                    Log.e(TAG, "parseReplySetAutoWalk Device returns error=" + ret_err);
                    ret = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "parseReplySetAutoWalk ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseReplySetAutoWalk error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }

    /**
     * Reads a one-byte auto-walk flag after header 34. Only 0 and 1 are accepted; anything else
     * gives ERROR_VALUE_OUT_OF_RANGE and leaves mValue at -1.
     */
    public GlanceStatus.IntegerResult parseReplyGetAutoWalk(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        boolean isDataLenValid = false;

        integerResult.mValue = -1;

        if (protocolVersion == -1 || protocolVersion == 0) {
            if (data != null && data.length == 2)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 3)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == 34) {
            if (protocolVersion == -1 || protocolVersion == 0) {
                // The byte is compared signed, so 0xFF (seen as -1) fails this range test just as
                // 2 does.
                if (data[1] >= 0 && data[1] <= 1) {
                    integerResult.mValue = data[1];
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
            } else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0) {
                    // Same 0 or 1 test, applied to the byte after the status byte.
                    if (data[2] >= 0 && data[2] <= 1) {
                        integerResult.mValue = data[2];
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                } else {
                    Log.e(TAG, "parseReplyGetAutoWalk Device returns error=" + ret_err);
                    integerResult.mRet = parseErrorResponse(ret_err);
                }
            } else {
                Log.e(TAG, "parseReplyGetAutoWalk ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseReplyGetAutoWalk error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return integerResult;
    }

}
