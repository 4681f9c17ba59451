package com.ralvinor.bleframework;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Decodes device replies. Each reply starts with the opcode in data[0]. Under protocol version 1
 * the next byte is a status code: 0 means success, and any other value goes through
 * parseErrorResponse. Versions -1 and 0 carry no status byte.
 */
class GlanceProtocol extends Protocol {
    private static final String TAG = GlanceProtocol.class.getSimpleName();

    protected final GlanceStatus mGlanceStatus = new GlanceStatus();

    /**
     * Versions -1/0 reply with opcode 0x0E, level and status. Version 1 replies with opcode, error
     * code, level and status. batteryLevel stays -1 unless a level in 0..100 is accepted.
     */
    public GlanceStatus.BatteryResult parseReplyGetBatteryLevel(byte[] data, int protocolVersion) {
        GlanceStatus.BatteryResult batteryResult = mGlanceStatus.new BatteryResult();
        batteryResult.batteryLevel = -1;

        boolean isDataLenValid = false;

        // response length
        switch (protocolVersion) {
            // Any version other than -1, 0 or 1 leaves the length invalid, so it is reported as
            // ERROR_INCORRECT_RESPONSE_LEN.
            case -1:
            case 0:
                // 2 bytes
                if (data.length == 3) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                // 3 bytes
                if (data.length == 4) {
                    isDataLenValid = true;
                }
                break;
        }

        if (data != null && isDataLenValid && data[0] == 0x0E) {
            int battery;
            int batteryStatus;

            switch (protocolVersion) {
                case -1:
                case 0:
                    // The mask reads the byte as 0..255, so 0xC8 becomes 200 and fails the 0..100
                    // check instead of becoming -56.
                    battery = data[1] & 0xff;
                    batteryStatus = data[2] & 0xff;
                    if (battery >= 0 && battery <= 100) {
                        batteryResult.batteryLevel = battery;
                        // unknown status values fall back to the first status
                        batteryResult.batteryStatus = GlanceStatus.BatteryStatus.values()[batteryStatus
                                <= GlanceStatus.BatteryStatus.CHARGING_FULL.ordinal() ? batteryStatus : 0];
                        batteryResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        batteryResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                    break;
                case 1:
                    // The error code is read signed, so a byte of 0xFF reaches parseErrorResponse
                    // as -1, not 255.
                    int errorCode = data[1];
                    if (errorCode == 0) {
                        battery = data[2] & 0xff;
                        batteryStatus = data[3] & 0xff;
                        if (battery >= 0 && battery <= 100) {
                            batteryResult.batteryLevel = battery;
                            // unknown status values fall back to the first status
                            batteryResult.batteryStatus = GlanceStatus.BatteryStatus.values()[batteryStatus
                                    <= GlanceStatus.BatteryStatus.CHARGING_FULL.ordinal() ? batteryStatus : 0];
                            batteryResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                        } else {
                            batteryResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                        }
                    } else {
                        Log.e(TAG, "parseReplyGetBatteryLevel Device returns error=" + errorCode);
                        batteryResult.mRet = parseErrorResponse(errorCode);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplyGetBatteryLevel ERROR_COMMAND_NOT_SUPPORTED");
                    batteryResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplyGetBatteryLevel error");
            batteryResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        return batteryResult;
    }

    /**
     * Versions -1/0 answer with the opcode byte only, and version 1 adds a status byte. The opcode
     * checked is -1, which is 0xFF as a signed byte.
     */
    public GlanceStatus.ErrorResponse parseReplySetClubHeadSpeed(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isDataLenValid = false;

        // response length
        switch (protocolVersion) {
            case -1:
            case 0:
                // no response
                if (data.length == 1) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                // 2 bytes
                if (data.length == 2) {
                    isDataLenValid = true;
                }
                break;
        }

        if (data != null && isDataLenValid && data[0] == -1) {

            switch (protocolVersion) {
                case -1:
                case 0:
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    int errorCode = data[1];
                    if (errorCode == 0) {
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplySetClubHeadSpeed Device returns error=" + errorCode);
                        ret = parseErrorResponse(errorCode);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplySetClubHeadSpeed ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplySetClubHeadSpeed error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        return ret;
    }

    /**
     * Same layout as parseReplySetClubHeadSpeed, with opcode 0x18.
     */
    public GlanceStatus.ErrorResponse parseReplySetSecondaryDisplay(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isDataLenValid = false;

        // response length
        switch (protocolVersion) {
            case -1:
            case 0:
                // no response
                if (data.length == 1) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                // 2 bytes
                if (data.length == 2) {
                    isDataLenValid = true;
                }
                break;
        }

        if (data != null && isDataLenValid && data[0] == 0x18) {

            switch (protocolVersion) {
                case -1:
                case 0:
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    int errorCode = data[1];
                    if (errorCode == 0) {
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplySetSecondaryDisplay Device returns error=" + errorCode);
                        ret = parseErrorResponse(errorCode);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplySetSecondaryDisplay ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplySetSecondaryDisplay error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        return ret;
    }

    /**
     * The count is 16 bits, little-endian. It follows the opcode in versions -1/0 and the status
     * byte in version 1.
     */
    public GlanceStatus.IntegerResult parseReplyGetColdBootCount(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult result = mGlanceStatus.new IntegerResult();

        boolean isDataLenValid = false;
        int temp = 0;

        // response length
        switch (protocolVersion) {
            case -1:
            case 0:
                // 2 bytes
                if (data.length == 3) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                // 4 bytes
                if (data.length == 4) {
                    isDataLenValid = true;
                }
                break;
        }

        if (data != null && isDataLenValid && data[0] == 0x24) {
            switch (protocolVersion) {
                case -1:
                case 0:
                    // Low byte first: the bytes 0x34, 0x12 give 0x1234 = 4660.
                    temp = (data[1] & 0x000000ff);
                    temp += (data[2] & 0x000000ff) << 8;
                    if (temp >= 0 && temp <= 0xFFFF) {
                        result.mValue = temp;
                        result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                    break;
                case 1:
                    int errorCode = data[1];
                    if (errorCode == 0) {
                        temp = (data[2] & 0x000000ff);
                        temp += (data[3] & 0x000000ff) << 8;

                        if (temp >= 0 && temp <= 0xFFFF) {
                            result.mValue = temp;
                            result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                        } else {
                            result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                        }
                    } else {
                        Log.e(TAG, "parseReplyGetColdBootCount Device returns error=" + errorCode);
                        result.mRet = parseErrorResponse(errorCode);
                    }

                    break;
                default:
                    Log.e(TAG, "parseReplyGetColdBootCount ERROR_COMMAND_NOT_SUPPORTED");
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplyGetColdBootCount error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        return result;
    }

    /**
     * Same layout as parseReplySetClubHeadSpeed, with opcode 0x23.
     */
    public GlanceStatus.ErrorResponse parseReplyResetColdBootCold(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isDataLenValid = false;

        // response length
        switch (protocolVersion) {
            case -1:
            case 0:
                // no response
                if (data.length == 1) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                // 2 bytes
                if (data.length == 2) {
                    isDataLenValid = true;
                }
                break;
        }

        if (data != null && isDataLenValid && data[0] == 0x23) {

            switch (protocolVersion) {
                case -1:
                case 0:
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    int errorCode = data[1];
                    if (errorCode == 0) {
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplyResetColdBootCold Device returns error=" + errorCode);
                        ret = parseErrorResponse(errorCode);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplyResetColdBootCold ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplyResetColdBootCold error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        return ret;
    }

    /**
     * Same layout as parseReplySetClubHeadSpeed, with opcode 0x2b.
     */
    public GlanceStatus.ErrorResponse parseReplySetIsCaled(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isDataLenValid = false;

        // response length
        switch (protocolVersion) {
            case -1:
            case 0:
                // no response
                if (data.length == 1) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                // 2 bytes
                if (data.length == 2) {
                    isDataLenValid = true;
                }
                break;
        }

        if (data != null && isDataLenValid && data[0] == 0x2b) {

            switch (protocolVersion) {
                case -1:
                case 0:
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    int errorCode = data[1];
                    if (errorCode == 0) {
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplySetIsCaled Device returns error=" + errorCode);
                        ret = parseErrorResponse(errorCode);
                    }
                    break;
                default:
                    Log.e(TAG, "parseReplySetIsCaled ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplySetIsCaled error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        return ret;
    }

    /**
     * Accepts any reply of two or more bytes with opcode 0xEF (-17 signed), and bytes past the
     * status are ignored. Versions below 1 report ERROR_COMMAND_NOT_SUPPORTED even when the reply
     * is well formed.
     */
    public GlanceStatus.ErrorResponse parseSendDummyCommand(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        if (data != null && data.length >= 2 && data[0] == -17) {
            if (protocolVersion >= 1) {
                int errorCode = data[1];
                if (errorCode == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    Log.e(TAG, "parseSendDummyCommand Device returns error=" + errorCode);
                    ret = parseErrorResponse(errorCode);
                }
            } else {
                Log.e(TAG, "parseSendDummyCommand ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        } else {
            Log.e(TAG, "parseSendDummyCommand error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        return ret;
    }

    /**
     * Needs at least 6 bytes, since the log line reads data[0] to data[5]. Bytes 0-1 are a
     * little-endian sequence number and bytes 2-5 are copied as the 4-byte record. For example,
     * 0x05, 0x01 gives mSeq 261.
     */
    public GlanceStatus.RawData storeRawData(byte[] data) {
        Log.d(TAG, String.format("parserSportData4Bytes 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x",
                data[0], data[1], data[2], data[3], data[4], data[5]));

        GlanceStatus mGlanceStatus = new GlanceStatus();
        GlanceStatus.RawData sportRawData = mGlanceStatus.new RawData();

        sportRawData.mSeq = (data[0] & 0x000000ff);
        sportRawData.mSeq += (data[1] & 0x000000ff) << 8;

        sportRawData.rawData = new byte[4];
        System.arraycopy(data, 2, sportRawData.rawData, 0, sportRawData.rawData.length);

        return sportRawData;
    }

    /**
     * The top three bits of data[0] hold the record type (see getSportType), so the fields sit
     * below them. The year offset is in data[0] bits 4..2 (2016 to 2023), the month spans data[0]
     * bits 1..0 and data[1] bits 7..6, the day is in data[1] bits 5..0 and the hour in data[2]
     * bits 7..3. Minutes are always 0. Example: 0xC6, 0x4F, 0x70 gives year 2017, month 9, day 15,
     * hour 14.
     */
    public long parserSportDataStartTime(byte[] data) {
        int year = 2016 + ((data[0] & 0x1c) >> 2);
        int month = ((data[0] & 0x03) << 2) | ((data[1] & 0xC0) >> 6);
        int day = data[1] & 0x3f;
        int hour = (data[2] & 0xF8) >> 3;
        int min = 0;

        Log.d(TAG, "parserSportDataStartTime year:" + year);
        Log.d(TAG, "parserSportDataStartTime month:" + month);
        Log.d(TAG, "parserSportDataStartTime day:" + day);
        Log.d(TAG, "parserSportDataStartTime hour:" + hour);
        Log.d(TAG, "parserSportDataStartTime min:" + min);

        long startUTCTime = Utils.convertTimeToTimestamp(year, month, day, hour, min);

        Log.d(TAG, "parserSportDataStartTime startUTCTime:" + startUTCTime);
        return startUTCTime;
    }

    /**
     * Returns the top three bits of data[0] (0..7), or -1 when data is null or not exactly 4
     * bytes.
     */
    public int getSportType(byte[] data) {
        int type = -1;

        if (data != null && data.length == 4) {
            type = (data[0] & 0xE0) >> 5;
        } else {
            Log.e(TAG, String.format("parserSportData4Bytes data is null or length not equal to 4"));
        }

        return type;
    }

    /**
     * Uses the default time zone, so the day is the local calendar day.
     */
    public long getStartOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * Returns this day's local midnight plus 86,400,000 ms.
     */
    public long getEndOfDay(long time) {
        long ret = 0;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        ret = cal.getTimeInMillis();

        // 24 hours
        ret += 86400000L;

        return ret;
    }

    /**
     * Walks the raw records in list order. A type 6 record sets the running end time, and each
     * later WALK, RUN or CALORIES record first moves it forward by its own hour offset, so the
     * order of RawDataArray defines the timeline. Records before the first start time, or after
     * one that decoded to 0, are skipped. Types are compared against SportType ordinals, so the
     * enum order must match the type codes in the data.
     */
    public void convertPduToLogData(GlanceDeviceList.GlanceDevice glanceDevice) {
        ArrayList<GlanceStatus.RawData> RawDataArray = glanceDevice.getLogData().RawDataArray;
        GlanceStatus.SportData sportData;
        GlanceStatus.RawData raw;
        int type;
        long endUTCTime = 0;
        long endUTCTimeOrginal = 0;

        int jj = 0;

        for (int ii = 0; ii < RawDataArray.size(); ii++) {
            raw =  RawDataArray.get(ii);
            type = getSportType(raw.rawData);
            // type 6 marks the start time record
            if (type == 6) {
                endUTCTime = parserSportDataStartTime(raw.rawData);
                endUTCTimeOrginal = endUTCTime;

                // A decoded time of 0 is treated as no start time, so no timestamp is acknowledged
                // for it.
                if (endUTCTime != 0) {
                    glanceDevice.setAckTimeStamp(raw.rawData);
                }
            } else if (endUTCTime != 0) {
                GlanceStatus mGlanceStatus = new GlanceStatus();
                sportData = mGlanceStatus.new SportData();
                if (type == GlanceStatus.SportType.WALK.ordinal()) {
                    // The time difference(multiple of hour) between the two 4 bytes raw data.
                    int timeDelta = (int)((raw.rawData[0] & 0x1c) >> 2);
                    // The offset is three bits (0..7 hours). 7 * 3,600,000 = 25,200,000 ms still
                    // fits in an int before it is added to the long.
                    endUTCTime += timeDelta * 60 * 60 * 1000;
                    sportData.mSportType = GlanceStatus.SportType.WALK;
                    sportData.mEndUTCTime = endUTCTime;
                    // Each entry covers the hour ending at endUTCTime. An end of 10:00:00.000
                    // gives a start of 09:00:00.001, so adjacent hours do not overlap.
                    sportData.mStartUTCTime = sportData.mEndUTCTime - 3600000L + 1;

                    // Count is 14 bits (0..16383): data[0] bits 1..0, all of data[1], then the
                    // high nibble of data[2].
                    sportData.mCount = (raw.rawData[0] & 0x03) << 12;
                    sportData.mCount |= (raw.rawData[1] & 0xFF) << 4;
                    sportData.mCount |= (raw.rawData[2] & 0xF0) >> 4;
                    // Duration is 6 bits (0..63), from the low nibble of data[2] and the top two
                    // bits of data[3]. It is capped at 60 below.
                    sportData.mDuration = (raw.rawData[2] & 0x0F) << 2;
                    sportData.mDuration |= (raw.rawData[3] & 0xC0) >> 6;

                    if (sportData.mDuration > 60) {
                        sportData.mDuration = 60;
                    }

                    glanceDevice.getLogData().getWalkData().add(sportData);

                    Log.d(TAG, "convertPduToLogData WALK");
                    Log.d(TAG, "convertPduToLogData timeDelta:" + timeDelta);
                    Log.d(TAG, "convertPduToLogData mCount:" + sportData.mCount);
                    Log.d(TAG, "convertPduToLogData mDuration:" + sportData.mDuration);
                } else if (type == GlanceStatus.SportType.RUN.ordinal()) {
                    // The time difference(multiple of hour) between the two 4 bytes raw data.
                    int timeDelta = (int)((raw.rawData[0] & 0x1c) >> 2);
                    endUTCTime += timeDelta * 60 * 60 * 1000;
                    sportData.mSportType = GlanceStatus.SportType.CALORIES;
                    sportData.mEndUTCTime = endUTCTime;
                    sportData.mStartUTCTime = sportData.mEndUTCTime - 3600000L + 1;

                    sportData.mCount = (raw.rawData[0] & 0x03) << 12;
                    sportData.mCount |= (raw.rawData[1] & 0xFF) << 4;
                    sportData.mCount |= (raw.rawData[2] & 0xF0) >> 4;
                    sportData.mDuration = (raw.rawData[2] & 0x0F) << 2;
                    sportData.mDuration |= (raw.rawData[3] & 0xC0) >> 6;

                    if (sportData.mDuration > 60) {
                        sportData.mDuration = 60;
                    }

                    glanceDevice.getLogData().getRunData().add(sportData);

                    Log.d(TAG, "convertPduToLogData RUN");
                    Log.d(TAG, "convertPduToLogData timeDelta:" + timeDelta);
                    Log.d(TAG, "convertPduToLogData mCount:" + sportData.mCount);
                    Log.d(TAG, "convertPduToLogData mDuration:" + sportData.mDuration);
                } else if (type == GlanceStatus.SportType.CALORIES.ordinal()) {
                    // The time difference(multiple of hour) between the two 4 bytes raw data.
                    int timeDelta = (int)((raw.rawData[0] & 0x1c) >> 2);
                    endUTCTime += timeDelta * 60 * 60 * 1000;
                    sportData.mSportType = GlanceStatus.SportType.CALORIES;
                    sportData.mEndUTCTime = endUTCTime;
                    sportData.mStartUTCTime = sportData.mEndUTCTime - 3600000L + 1;

                    // The first half holds 10 bits of calories (0..1023): data[0] bits 1..0 and
                    // all of data[1].
                    sportData.mCalories = (raw.rawData[0] & 0x03) << 8;
                    sportData.mCalories |= raw.rawData[1] & 0xFF;

                    // Merge with the walk entry of the same hour, if there is one.
                    int lastIndex = glanceDevice.getLogData().getWalkData().size() - 1;
                    // Only the most recent walk entry is checked. On a match the new entry takes
                    // over its count and duration and replaces it, so that list entry then carries
                    // type CALORIES.
                    if (lastIndex >= 0) {
                        GlanceStatus.SportData lastSportData = (GlanceStatus.SportData) glanceDevice.getLogData()
                                .getWalkData().get(lastIndex);
                        if ((lastSportData.mStartUTCTime == sportData.mStartUTCTime)
                                && (lastSportData.mEndUTCTime == sportData.mEndUTCTime)) {
                            sportData.mCount = lastSportData.mCount;
                            sportData.mDuration = lastSportData.mDuration;

                            glanceDevice.getLogData().getWalkData().remove(lastIndex);
                            glanceDevice.getLogData().getWalkData().add(sportData);
                        }
                    }

                    Log.d(TAG, "convertPduToLogData WALK mCalories:" + sportData.mCalories);

                    // The second half of the 4 bytes raw data
                    GlanceStatus.SportData sportData1 = mGlanceStatus.new SportData();
                    sportData1.mSportType = GlanceStatus.SportType.CALORIES;
                    // endUTCTime already includes timeDelta, so this half ends a further timeDelta
                    // hours later. With timeDelta 0 both halves fall on the same hour. endUTCTime
                    // itself is not moved again, so the next record counts from the first half's
                    // hour.
                    sportData1.mEndUTCTime = endUTCTime + timeDelta * 60 * 60 * 1000;
                    sportData1.mStartUTCTime = sportData1.mEndUTCTime - 3600000L + 1;

                    // Also 10 bits: all of data[2], then the top two bits of data[3].
                    sportData1.mCalories = (raw.rawData[2] & 0xFF) << 2;
                    sportData1.mCalories |= (raw.rawData[3] & 0xC0) >> 6;

                    // Merge with the run entry of the same hour, if there is one.
                    lastIndex = glanceDevice.getLogData().getRunData().size() - 1;
                    // Same rule against the run list: only its last entry is checked, and a match
                    // is replaced by sportData1.
                    if (lastIndex >= 0) {
                        GlanceStatus.SportData lastSportData = (GlanceStatus.SportData) glanceDevice.getLogData()
                                .getRunData().get(lastIndex);
                        if ((lastSportData.mStartUTCTime == sportData1.mStartUTCTime)
                                && (lastSportData.mEndUTCTime == sportData1.mEndUTCTime)) {
                            sportData1.mCount = lastSportData.mCount;
                            sportData1.mDuration = lastSportData.mDuration;

                            glanceDevice.getLogData().getRunData().remove(lastIndex);
                            glanceDevice.getLogData().getRunData().add(sportData1);
                        }
                    }

                    Log.d(TAG, "convertPduToLogData RUN mCalories:" + sportData1.mCalories);
                } else if (type == GlanceStatus.SportType.SUMMARY.ordinal()) {
                    sportData.mSportType = GlanceStatus.SportType.SUMMARY;
                    // The summary covers the local day that contains the hour before the start
                    // time, and it does not advance the running end time. A start time of 00:00 on
                    // the 16th gives the 15th, from midnight + 1 ms to the next midnight.
                    sportData.mStartUTCTime = getStartOfDay(endUTCTimeOrginal - 3600000L) + 1;
                    sportData.mEndUTCTime = getEndOfDay(endUTCTimeOrginal - 3600000L);

                    // Calories are 15 bits (0..32767): data[0] bits 4..0, all of data[1], and the
                    // top two bits of data[2].
                    sportData.mCalories = (raw.rawData[0] & 0x1F) << 10;
                    sportData.mCalories |= (raw.rawData[1] & 0xFF) << 2;
                    sportData.mCalories |= (raw.rawData[2] & 0xC0) >> 6;

                    // Distance is 14 bits (0..16383) from data[2] bits 5..0 and data[3], then
                    // multiplied by 10, so a raw 1234 is stored as 12340.
                    sportData.mDistance = (raw.rawData[2] & 0x3F) << 8;
                    sportData.mDistance |= (raw.rawData[3] & 0xFF);
                    sportData.mDistance *= 10;

                    glanceDevice.getLogData().getSummaryCaloriesData().add(sportData);
                }
            } else if (endUTCTime == 0) {
                Log.e(TAG, "convertPduToLogData endUTCTime is zero");
            }
        }

    }

    /**
     * Returns false when the list is null or any record's rawData is null. An empty list counts as
     * complete only when acceptZero is true.
     */
    private boolean isReceivedAllRawData(ArrayList<GlanceStatus.RawData> RawDataArray, boolean acceptZero) {
        boolean isReceivedAllRawData = true;
        GlanceStatus.RawData raw;

        if (RawDataArray == null) {
            isReceivedAllRawData = false;
            Log.d(TAG, String.format("isReceivedAllRawData RawDataArray is null"));
        } else {
            for (int ii = 0; ii < RawDataArray.size(); ii++) {
                raw =  RawDataArray.get(ii);

                if (raw.rawData == null) {
                    isReceivedAllRawData = false;
                    break;
                }
            }

            if (acceptZero == false) {
                if (RawDataArray.size() == 0) {
                    isReceivedAllRawData = false;
                }
            }
        }

        return isReceivedAllRawData;
    }
}
