package com.ralvinor.bleframework;

import android.util.Log;

/**
 * Parses the device's reply packets for Glance commands. Each parser checks length and opcode for
 * the given protocol version, then reports the outcome as a GlanceStatus.ErrorResponse, either
 * directly or inside a result object.
 */
class GlanceProtocol extends Protocol {
    private final static String TAG = GlanceProtocol.class.getSimpleName();

    /**
     * Used as the enclosing instance for result objects; each parse call still creates a fresh
     * result.
     */
    protected final GlanceStatus mGlanceStatus = new GlanceStatus();

    public GlanceStatus.TimeFormatResult parseReplyGetTimeFormatPacket(byte[] packet, int version) {
        // Result types are inner classes of GlanceStatus and need an enclosing instance, which
        // mGlanceStatus supplies. TIME_FORMAT_TOTAL marks "no format parsed" until a valid byte is
        // found.
        GlanceStatus.TimeFormatResult timeFormatResult = mGlanceStatus.new TimeFormatResult();
        timeFormatResult.mTimeFormat = GlanceStatus.TimeFormat.TIME_FORMAT_TOTAL;
        boolean packetLenOK = false;

        // Versions -1 and 0 share the layout without an error byte. Version 1 inserts an error
        // code at index 1 and shifts the payload one place right. The length must match exactly,
        // so longer packets are rejected too.
        switch(version) {
            case -1:
            case 0:
                if (packet.length == 2) {
                    // [Get Time Format]
                    //   Packet 0: 0x39
                    //   Packet 1: Time Format
                    packetLenOK = true;
                }
                break;

            case 1:
                if (packet.length == 3) {
                    // [Get Time Format]
                    //   Packet 0: 0x39
                    //   Packet 1: Error Code (0x00: none)
                    //   Packet 2: Time Format
                    packetLenOK = true;
                }
                break;
        }

        // A wrong length, a wrong opcode, and a version other than -1, 0 or 1 all end here with
        // ERROR_INCORRECT_RESPONSE_LEN, because packetLenOK stays false for unknown versions. 57
        // is 0x39, the Get Time Format opcode.
        if (packet == null || packetLenOK == false || packet[0] != 57) { // Get Time Format
            Log.e(TAG, "parseReplyGetTimeFormatPacket error");

            timeFormatResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return timeFormatResult;
        }

        switch(version) {
            case -1:
            case 0:
                // The ordinal bound keeps the values() index in range, so only constants declared
                // before TIME_FORMAT_TOTAL can be returned. An out-of-range byte leaves
                // mTimeFormat at TIME_FORMAT_TOTAL and does not assign mRet here.
                if (packet[1] >= 0 && packet[1] < GlanceStatus.TimeFormat.TIME_FORMAT_TOTAL.ordinal()) {
                    timeFormatResult.mTimeFormat = GlanceStatus.TimeFormat.values()[packet[1]];
                    timeFormatResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                break;

            case 1:
                // The cast sign-extends, so device error codes 0x80..0xFF reach parseErrorResponse
                // as negative ints. Only exactly 0 counts as success.
                int errorCode2 = (int) packet[1];
                if (errorCode2 == 0) {
                    // Same bound, applied to index 2 once the device reports no error.
                    if (packet[2] >= 0 && packet[2] < GlanceStatus.TimeFormat.TIME_FORMAT_TOTAL.ordinal()) {
                        timeFormatResult.mTimeFormat = GlanceStatus.TimeFormat.values()[packet[2]];
                        timeFormatResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetTimeFormatPacket Device returns error=" + errorCode2);
                    timeFormatResult.mRet = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetTimeFormatPacket ERROR_COMMAND_NOT_SUPPORTED");
                timeFormatResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return timeFormatResult;
    }

    /**
     * Set replies carry no payload. In version 0, success is the opcode alone; version 1 adds the
     * device's error code. ret starts at ERROR_UNKNOWN, but every path past the header check
     * overwrites it.
     */
    public GlanceStatus.ErrorResponse parseReplySetUnitPacket(byte[] packet, int version) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean packetLenOK = false;

        switch(version) {
            case -1:
            case 0:
                if (packet.length == 1) {
                    // [Set Unit]
                    //   Packet 0: 0x3A
                    packetLenOK = true;
                }
                break;

            case 1:
                if (packet.length == 2) {
                    // [Set Unit]
                    //   Packet 0: 0x3A
                    //   Packet 1: Error Code (0x00: none)
                    packetLenOK = true;
                }
                break;
        }

        // 58 is 0x3A, the Set Unit opcode.
        if (packet == null || packetLenOK == false || packet[0] != 58) { // Set Unit
            Log.e(TAG, "parseReplySetUnitPacket error");

            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        switch(version) {
            case -1:
            case 0:
                // A legacy reply has no error byte, so a correct opcode and length are taken as
                // success.
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;

            case 1:
                int errorCode2 =  (int) packet[1];
                if (errorCode2 == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    Log.e(TAG, "parseReplySetUnitPacket Device returns error=" + errorCode2);
                    ret = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplySetUnitPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return ret;
    }

    public GlanceStatus.UnitOfMeasureResult parseReplyGetUnitPacket(byte[] packet, int version) {
        GlanceStatus.UnitOfMeasureResult unitOfMeasureResult = mGlanceStatus.new UnitOfMeasureResult();
        // UNIT_TOTAL marks "no unit parsed" until a valid byte is found.
        unitOfMeasureResult.mUnitOfMeasure = GlanceStatus.UnitOfMeasure.UNIT_TOTAL;
        boolean packetLenOK = false;

        switch(version) {
            case -1:
            case 0:
                if (packet.length == 2) {
                    // [Get Unit]
                    //   Packet 0: 0x3B
                    //   Packet 1: Unit
                    packetLenOK = true;
                }
                break;

            case 1:
                if (packet.length == 3) {
                    // [Get Unit]
                    //   Packet 0: 0x3B
                    //   Packet 1: Error Code (0x00: none)
                    //   Packet 2: Unit
                    packetLenOK = true;
                }
                break;
        }

        // 59 is 0x3B, the Get Unit opcode.
        if (packet == null || packetLenOK == false || packet[0] != 59) { // Get Unit
            Log.e(TAG, "parseReplyGetUnitPacket error");

            unitOfMeasureResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return unitOfMeasureResult;
        }

        switch(version) {
            case -1:
            case 0:
                // Only constants declared before UNIT_TOTAL can be returned. An out-of-range byte
                // leaves mUnitOfMeasure at UNIT_TOTAL and does not assign mRet here.
                if ((packet[1] >= 0) && (packet[1] < GlanceStatus.UnitOfMeasure.UNIT_TOTAL.ordinal())) {
                    unitOfMeasureResult.mUnitOfMeasure = GlanceStatus.UnitOfMeasure.values()[packet[1]];
                    unitOfMeasureResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                break;

            case 1:
                int errorCode2 = (int) packet[1];
                if (errorCode2 == 0) {
                    // Same bound, applied to index 2 once the device reports no error.
                    if ((packet[2] >= 0) && (packet[2] < GlanceStatus.UnitOfMeasure.UNIT_TOTAL.ordinal())) {
                        unitOfMeasureResult.mUnitOfMeasure = GlanceStatus.UnitOfMeasure.values()[packet[2]];
                        unitOfMeasureResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetUnitPacket Device returns error=" + errorCode2);
                    unitOfMeasureResult.mRet = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetUnitPacket ERROR_COMMAND_NOT_SUPPORTED");
                unitOfMeasureResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return unitOfMeasureResult;
    }

    public GlanceStatus.ErrorResponse parseReplySetBrightnessPacket(byte[] packet, int version) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean packetLenOK = false;

        switch(version) {
            case -1:
            case 0:
                if (packet.length == 1) {
                    // [Set Brightness]
                    //   Packet 0: 0x3C
                    packetLenOK = true;
                }
                break;

            case 1:
                if (packet.length == 2) {
                    // [Set Brightness]
                    //   Packet 0: 0x3C
                    //   Packet 1: Error Code (0x00: none)
                    packetLenOK = true;
                }
                break;
        }

        // 60 is 0x3C, the Set Brightness opcode.
        if (packet == null || packetLenOK == false || packet[0] != 60) { // Set Brightness
            Log.e(TAG, "parseReplySetBrightnessPacket error");

            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        switch(version) {
            case -1:
            case 0:
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;

            case 1:
                int errorCode2 =  (int) packet[1];
                if (errorCode2 == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    Log.e(TAG, "parseReplySetBrightnessPacket Device returns error=" + errorCode2);
                    ret = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplySetBrightnessPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return ret;
    }

    public GlanceStatus.IntegerResult parseReplyGetBrightnessPacket(byte[] packet, int version) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        // -1 stays in mValue unless a brightness within 0..3 is parsed.
        integerResult.mValue = -1;
        boolean packetLenOK = false;

        switch(version) {
            case -1:
            case 0:
                if (packet.length == 2) {
                    // [Get Brightness]
                    //   Packet 0: 0x3D
                    //   Packet 1: Brightness (0~3)
                    packetLenOK = true;
                }
                break;

            case 1:
                if (packet.length == 3) {
                    // [Get Brightness]
                    //   Packet 0: 0x3D
                    //   Packet 1: Error Code (0x00: none)
                    //   Packet 2: Brightness (0~3)
                    packetLenOK = true;
                }
                break;
        }

        // 61 is 0x3D, the Get Brightness opcode.
        if (packet == null || packetLenOK == false || packet[0] != 61) { // Get Brightness
            Log.e(TAG, "parseReplyGetBrightnessPacket error");

            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return integerResult;
        }

        switch(version) {
            case -1:
            case 0:
                // Brightness must be 0..3. Anything else, including bytes that read as negative,
                // gives ERROR_VALUE_OUT_OF_RANGE with mValue left at -1.
                if (packet[1] >= 0 && packet[1] <= 3) {
                    integerResult.mValue = (int) packet[1];
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
                break;

            case 1:
                int errorCode2 = (int) packet[1];
                if (errorCode2 == 0) {
                    // Same 0..3 rule, read from index 2 because of the error byte.
                    if (packet[2] >= 0 && packet[2] <= 3) {
                        integerResult.mValue = (int) packet[2];
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                    else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetBrightnessPacket Device returns error=" + errorCode2);
                    integerResult.mRet = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetBrightnessPacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return integerResult;
    }

    public GlanceStatus.ErrorResponse parseReplySetPowerModePacket(byte[] packet, int version) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean packetLenOK = false;

        switch(version) {
            case -1:
            case 0:
                if (packet.length == 1) {
                    // [Set Power Mode]
                    //   Packet 0: 0x07
                    packetLenOK = true;
                }
                break;

            case 1:
                if (packet.length == 2) {
                    // [Set Power Mode]
                    //   Packet 0: 0x07
                    //   Packet 1: Error Code (0x00: none)
                    packetLenOK = true;
                }
                break;
        }

        // 7 is 0x07, the Set Power Mode opcode.
        if (packet == null || packetLenOK == false || packet[0] != 7) { // Set Power Mode
            Log.e(TAG, "parseReplySetPowerModePacket error");

            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        switch(version) {
            case -1:
            case 0:
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;

            case 1:
                int errorCode2 =  (int) packet[1];
                if (errorCode2 == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    Log.e(TAG, "parseReplySetPowerModePacket Device returns error=" + errorCode2);
                    ret = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplySetPowerModePacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return ret;
    }

    public GlanceStatus.IntegerResult parseReplyGetPowerModePacket(byte[] packet, int version) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        // -1 stays in mValue unless a power mode byte passes the range check.
        integerResult.mValue = -1;
        boolean packetLenOK = false;

        switch(version) {
            case -1:
            case 0:
                if (packet.length == 2) {
                    // [Get Power Mode]
                    //   Packet 0: 0x08
                    //   Packet 1: Power Mode
                    packetLenOK = true;
                }
                break;

            case 1:
                if (packet.length == 3) {
                    // [Get Power Mode]
                    //   Packet 0: 0x08
                    //   Packet 1: Error Code (0x00: none)
                    //   Packet 2: Power Mode
                    packetLenOK = true;
                }
                break;
        }

        // 8 is 0x08, the Get Power Mode opcode.
        if (packet == null || packetLenOK == false || packet[0] != 8) { // Get Power Mode
            Log.e(TAG, "parseReplyGetPowerModePacket error");

            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return integerResult;
        }

        switch(version) {
            case -1:
            case 0:
                // Java bytes are signed, so only 0x00..0x7F pass. A byte of 0x80 or above reads as
                // negative and yields ERROR_VALUE_OUT_OF_RANGE with mValue left at -1.
                if (packet[1] >= 0 && packet[1] <= 0xFF) {
                    integerResult.mValue = (int) packet[1];
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
                break;

            case 1:
                int errorCode2 = (int) packet[1];
                if (errorCode2 == 0) {
                    // Same signed-byte rule as the legacy layout, applied to index 2.
                    if (packet[2] >= 0 && packet[2] <= 0xFF) {
                        integerResult.mValue = (int) packet[2];
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                    else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetPowerModePacket Device returns error=" + errorCode2);
                    integerResult.mRet = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetPowerModePacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return integerResult;
    }

    public GlanceStatus.IntegerResult parseReplyGetTxPowerPacket(byte[] packet, int version) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        // -1 stays in mValue unless a setting within 1..8 is mapped.
        integerResult.mValue = -1;
        boolean packetLenOK = false;

        switch(version) {
            case -1:
            case 0:
                if (packet.length == 2) {
                    // [Get TX Power]
                    //   Packet 0: 0x28
                    //   Packet 1: TX Power Settings (1~8)
                    packetLenOK = true;
                }
                break;

            case 1:
                if (packet.length == 3) {
                    // [Get TX Power]
                    //   Packet 0: 0x28
                    //   Packet 1: Error Code (0x00: none)
                    //   Packet 2: TX Power Settings (1~8)
                    packetLenOK = true;
                }
                break;
        }

        // 40 is 0x28, the Get TX Power opcode.
        if (packet == null || packetLenOK == false || packet[0] != 40) { // Get TX Power
            Log.e(TAG, "parseReplyGetTxPowerPacket error");

            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return integerResult;
        }

        switch(version) {
            case -1:
            case 0:
                // Settings outside 1..8 are reported as ERROR_VALUE_OUT_OF_RANGE and leave mValue
                // at -1. This includes 0 and any byte of 0x80 or above, which reads as negative.
                if (packet[1] >= 1 && packet[1] <= 8) {
                    // The raw setting 1..8 is used directly as the index, so TXPOWER_DB_MAP needs
                    // at least nine entries, and its slot 0 is never read here. mValue holds the
                    // mapped entry, not the setting itself.
                    integerResult.mValue = (int) GlanceStatus.TXPOWER_DB_MAP[packet[1]];
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
                break;

            case 1:
                int errorCode2 = (int) packet[1];
                if (errorCode2 == 0) {
                    // Same 1..8 rule, read from index 2 because of the error byte.
                    if (packet[2] >= 1 && packet[2] <= 8) {
                        integerResult.mValue = (int) GlanceStatus.TXPOWER_DB_MAP[packet[2]];
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                    else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetTxPowerPacket Device returns error=" + errorCode2);
                    integerResult.mRet = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetTxPowerPacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return integerResult;
    }

    public GlanceStatus.ErrorResponse parseReplySetCaloriesPacket(byte[] packet, int version) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean packetLenOK = false;

        switch(version) {
            case -1:
            case 0:
                if (packet.length == 1) {
                    // [Set Calories]
                    //   Packet 0: 0x40
                    packetLenOK = true;
                }
                break;

            case 1:
                if (packet.length == 2) {
                    // [Set Calories]
                    //   Packet 0: 0x40
                    //   Packet 1: Error Code (0x00: none)
                    packetLenOK = true;
                }
                break;
        }

        // 64 is 0x40, the Set Calories opcode.
        if (packet == null || packetLenOK == false || packet[0] != 64) { // Set Calories
            Log.e(TAG, "parseReplySetCaloriesPacket error");

            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        switch(version) {
            case -1:
            case 0:
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;

            case 1:
                int errorCode2 =  (int) packet[1];
                if (errorCode2 == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    Log.e(TAG, "parseReplySetCaloriesPacket Device returns error=" + errorCode2);
                    ret = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplySetCaloriesPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return ret;
    }

    public GlanceStatus.IntegerResult parseReplyGetCaloriesPacket(byte[] packet, int version) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        // -1 stays in mValue on any failure, which is outside the 0..65535 range a parsed count
        // can take.
        integerResult.mValue = -1;
        boolean packetLenOK = false;

        switch(version) {
            case -1:
            case 0:
                // The legacy reply is three bytes: the opcode followed by a 16-bit little-endian
                // count.
                if (packet.length == 3) {
                    // [Get Calories]
                    //   Packet 0: 0x41
                    //   Packet 1: Calories LSB (0~255)
                    //   Packet 2: Calories MSB (0~255)
                    packetLenOK = true;
                }
                break;

            case 1:
                // The version 1 reply is four bytes, with the error code between the opcode and
                // the count.
                if (packet.length == 4) {
                    // [Get Calories]
                    //   Packet 0: 0x41
                    //   Packet 1: Error Code (0x00: none)
                    //   Packet 2: Calories LSB (0~255)
                    //   Packet 3: Calories MSB (0~255)
                    packetLenOK = true;
                }
                break;
        }

        // 65 is 0x41, the Get Calories opcode.
        if (packet == null || packetLenOK == false || packet[0] != 65) { // Get Calories
            Log.e(TAG, "parseReplyGetCaloriesPacket error");

            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return integerResult;
        }

        switch(version) {
            case -1:
            case 0:
                // The LSB sits at the lower index. Each byte is masked with 0xFF to undo Java's
                // sign extension before the two are combined. For example, LSB 0x2C and MSB 0x01
                // give (0x01 << 8) | 0x2C = 0x012C = 300. Without the mask, an LSB of 0xC8 would
                // widen to 0xFFFFFFC8 and set every high bit.
                int value = ((packet[2] & 0xFF) << 8) | (packet[1] & 0xFF);
                // After masking, the combined value always lies in 0..65535.
                if (value >= 0 && value <= 0xFFFF) {
                    integerResult.mValue = value;
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
                break;

            case 1:
                int errorCode2 = (int) packet[1];
                if (errorCode2 == 0) {
                    // In version 1 the error byte pushes the calories bytes one place right, so
                    // the LSB is at index 2 and the MSB at index 3. value is declared in the case
                    // above and reused here; Java allows this because all switch cases share one
                    // scope.
                    value = ((packet[3] & 0xFF) << 8) | (packet[2] & 0xFF);
                    if (value >= 0 && value <= 0xFFFF) {
                        integerResult.mValue = value;
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                    else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetCaloriesPacket Device returns error=" + errorCode2);
                    integerResult.mRet = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetCaloriesPacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return integerResult;
    }

    public GlanceStatus.ErrorResponse parseReplySetWeightPacket(byte[] packet, int version) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean packetLenOK = false;

        switch(version) {
            case -1:
            case 0:
                if (packet.length == 1) {
                    // [Set Weight]
                    //   Packet 0: 0x34
                    packetLenOK = true;
                }
                break;

            case 1:
                if (packet.length == 2) {
                    // [Set Weight]
                    //   Packet 0: 0x34
                    //   Packet 1: Error Code (0x00: none)
                    packetLenOK = true;
                }
                break;
        }

        // 52 is 0x34, the Set Weight opcode.
        if (packet == null || packetLenOK == false || packet[0] != 52) { // Set Weight
            Log.e(TAG, "parseReplySetWeightPacket error");

            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        switch(version) {
            case -1:
            case 0:
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;

            case 1:
                int errorCode2 =  (int) packet[1];
                if (errorCode2 == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    Log.e(TAG, "parseReplySetWeightPacket Device returns error=" + errorCode2);
                    ret = parseErrorResponse(errorCode2);
                }
                break;

            default:
                Log.e(TAG, "parseReplySetWeightPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return ret;
    }

}
