package com.ralvinor.bleframework;

import android.util.Log;

/**
 * Each reply parser checks length, first byte and status for the negotiated protocol version.
 * PROTOCOL_UNKNOWN and version 0 replies have no status byte, so the payload starts at data[1].
 * Version 1 replies put a status byte at data[1] and shift the payload one place right. Any other
 * version fails the length check and is reported as ERROR_INCORRECT_RESPONSE_LEN.
 */
class GlanceProtocol extends Protocol {
    private static final String TAG = GlanceProtocol.class.getSimpleName();

    protected static final byte ID_REQUEST_GET_FIRMWARE_VERSION                 = (byte)0x01;
    protected static final byte ID_REQUEST_GET_BLE_ID                           = (byte)0x81;
    protected static final byte ID_REQUEST_FACTORY_RESET                        = (byte)0x03;
    protected static final byte ID_REQUEST_GET_BATTERY_LEVEL                    = (byte)0x0E;
    protected static final byte ID_REQUEST_GET_ALARM                            = (byte)0x43;
    protected static final byte ID_REQUEST_GET_COLD_BOOT_COUNT                  = (byte)0x24;

    protected static final byte ID_REPLY_GET_PROTOCOL_VERSION                   = (byte)0x00;
    protected static final byte ID_REPLY_SET_ISCALED                            = (byte)0x2B;
    protected static final byte ID_REPLY_FINISH_CALIBRATION                     = (byte)0x06;
    protected static final byte ID_REPLY_DFU_MODE                               = (byte)0x0D;
    protected static final byte ID_REPLY_SHIPMENT_MODE                          = (byte)0x04;
    protected static final byte ID_REPLY_FACTORY_RESET                          = (byte)0x03;
    protected static final byte ID_REPLY_SET_HOUR_FORMAT                        = (byte)0x38;
    protected static final byte ID_REPLY_SET_UNIT_OF_MEASURE                    = (byte)0x3A;
    protected static final byte ID_REPLY_SET_OLED_BRIGHTNESS                    = (byte)0x3C;
    protected static final byte ID_REPLY_SET_AGE                                = (byte)0x32;
    protected static final byte ID_REPLY_SET_POWER_MODE                         = (byte)0x07;
    protected static final byte ID_REPLY_SET_AUTOWALK                           = (byte)0x21;
    protected static final byte ID_REPLY_SET_BROWNOUT                           = (byte)0x25;
    protected static final byte ID_REPLY_SET_CONNECTION_INTERVAL                = (byte)0x09;
    protected static final byte ID_REPLY_CALIBRATE_FACE_N                       = (byte)0x05;
    protected static final byte ID_REPLY_SET_BOOTUP_MODE                        = (byte)0x20;
    protected static final byte ID_REPLY_SET_APP_CONNECTION_FINISH              = (byte)0x0C;
    protected static final byte ID_REPLY_SET_GENDER                             = (byte)0x30;
    protected static final byte ID_REPLY_SET_HAND_ARISE                         = (byte)0x44;
    protected static final byte ID_REPLY_SET_PRORUN_AUTO_DETECT_ON              = (byte)0x46;
    protected static final byte ID_REPLY_SET_CALORIES_GOAL                      = (byte)0x40;
    protected static final byte ID_REPLY_SET_WEIGHT_KG                          = (byte)0x34;
    protected static final byte ID_REPLY_SET_HEIGHT_CM                          = (byte)0x36;
    protected static final byte ID_REPLY_RESET_COLD_BOOT_COUNT                  = (byte)0x23;
    protected static final byte ID_REPLY_SET_STEP_GOAL                          = (byte)0x3E;
    protected static final byte ID_REPLY_SET_CLUB_HEAD_SPEED                    = (byte)0xFF;
    protected static final byte ID_REPLY_SET_ALARM                              = (byte)0x42;
    protected static final byte ID_REPLY_SET_DATE_AND_TIME_SINCE_2016           = (byte)0x0F;
    protected static final byte ID_REPLY_GET_LOG_DATA                           = (byte)0x11;
    protected static final byte ID_REPLY_SET_DEVICE_NAME                        = (byte)0xFF;
    protected static final byte ID_REPLY_GET_VOLTAGE_LOG_DATA                   = (byte)0xFF;
    protected static final byte ID_REPLY_GET_SLEEP_LOG_DATA                     = (byte)0x13;
    protected static final byte ID_REPLY_GET_CALIBRATION_DATA                   = (byte)0x17;
    protected static final byte ID_REPLY_GET_PSTORAGE_DATA                      = (byte)0x27;
    protected static final byte ID_REPLY_SET_SECONDARY_DISPLAY                  = (byte)0x18;
    protected static final byte ID_REPLY_GET_PRORUN_LOG_DATA                    = (byte)0x15;
    protected static final byte ID_REPLY_GET_FIRMWARE_VERSION                   = (byte)0x01;
    protected static final byte ID_REPLY_GET_BLE_ID                             = (byte)0xFF;
    protected static final byte ID_REPLY_GET_STEP_COUNT                         = (byte)0x29;
    protected static final byte ID_REPLY_GET_HOUR_FORMAT                        = (byte)0x39;
    protected static final byte ID_REPLY_GET_UNIT_OF_MEASURE                    = (byte)0x3B;
    protected static final byte ID_REPLY_GET_OLED_BRIGHTNESS                    = (byte)0x3D;
    protected static final byte ID_REPLY_GET_AGE                                = (byte)0x33;
    protected static final byte ID_REPLY_GET_POWER_MODE                         = (byte)0x08;
    protected static final byte ID_REPLY_GET_TXPOWER                            = (byte)0x28;
    protected static final byte ID_REPLY_GET_AUTOWALK                           = (byte)0x22;
    protected static final byte ID_REPLY_GET_BROWNOUT                           = (byte)0x26;
    protected static final byte ID_REPLY_GET_CONNECTION_INTERVAL                = (byte)0x0A;
    protected static final byte ID_REPLY_GET_GENDER                             = (byte)0x31;
    protected static final byte ID_REPLY_GET_HAND_ARISE                         = (byte)0x45;
    protected static final byte ID_REPLY_GET_PRORUN_AUTO_DETECT_ON              = (byte)0x47;
    protected static final byte ID_REPLY_GET_CALORIES_GOAL                      = (byte)0x41;
    protected static final byte ID_REPLY_GET_WEIGHT_KG                          = (byte)0x35;
    protected static final byte ID_REPLY_GET_HEIGHT_CM                          = (byte)0x37;
    protected static final byte ID_REPLY_GET_STEP_GOAL                          = (byte)0x3F;
    protected static final byte ID_REPLY_GET_FIRMWARE_ID                        = (byte)0x02;
    protected static final byte ID_REPLY_GET_DATE_AND_TIME_SINCE_2016           = (byte)0x10;
    protected static final byte ID_REPLY_ACK_GET_LOG_DATA_RECEIVED_COMPLETELY   = (byte)0x12;
    protected static final byte ID_REPLY_GET_DEVICE_NAME                        = (byte)0xFF;
    protected static final byte ID_REPLY_GET_PSTORAGE_LOG_INFO                  = (byte)0x2A;
    protected static final byte ID_REPLY_ACK_GET_SLEEP_LOG_DATA                 = (byte)0x14;
    protected static final byte ID_REPLY_ACK_GET_PRORUN_LOG_DATA                = (byte)0x16;
    protected static final byte ID_REPLY_SEND_DUMMY_CMD                         = (byte)0xEF;

    /**
     * These are ints, but each keeps the (byte) cast, so a value of 0x80 or more becomes the same
     * negative number as a sign-extended data[0]. Comparisons against the first byte then still
     * match.
     */
    protected static final int ID_REPLY_SET_ACTIVITY_GOAL                       = (byte)0x48;
    protected static final int ID_REPLY_GET_ACTIVITY_GOAL                       = (byte)0x49;
    protected static final int ID_REPLY_SET_MAIN_GOAL                           = (byte)0x4A;
    protected static final int ID_REPLY_GET_MAIN_GOAL                           = (byte)0x4B;

    protected static final int ID_REPLY_GET_DEBUG_LOG_DATA                      = (byte)0x2C;
    protected static final int ID_REPLY_CLEAR_DEBUG_LOG_DATA                    = (byte)0x2D;

    protected static final int ID_REPLY_GET_MPU_MODE                            = (byte)0x2E;
    protected static final int ID_REPLY_SET_MPU_MODE                            = (byte)0x2F;
    protected static final int ID_REPLY_GET_SPI_WHOAMI                          = (byte)0x50;

    protected static final int ID_REPLY_SET_USER_DATA_ALARM                     = (byte)0x60;
    protected static final int ID_REPLY_GET_USER_DATA_ALARM                     = (byte)0x61;
    protected static final int ID_REPLY_SET_USER_DATA_PROFILE                   = (byte)0x62;
    protected static final int ID_REPLY_GET_USER_DATA_PROFILE                   = (byte)0x63;
    protected static final int ID_REPLY_SET_USER_DATA_GOAL                      = (byte)0x64;
    protected static final int ID_REPLY_GET_USER_DATA_GOAL                      = (byte)0x65;

    /**
     * The number of attempts allowed for a log data transfer.
     */
    protected static final int MAX_GET_LOG_DATA_TRY                             = 5;

    /**
     * Treated the same as version 0 by every reply parser, so an unnegotiated link is parsed with
     * the version 0 layout.
     */
    protected static final int PROTOCOL_UNKNOWN                                 = -1;

    // Error codes returned by the device in the status byte of a reply
    protected static final int PROTOCOL_ERROR_NONE                              = 0;
    protected static final int PROTOCOL_ERROR_COMMAND_NOTE_SUPPORTED             = 1;
    protected static final int PROTOCOL_ERROR_DEVICE_POWER_LOW                  = 2;
    protected static final int PROTOCOL_ERROR_INVALID_STATE                     = 3;
    protected static final int PROTOCOL_ERROR_INVALID_DATA                      = 4;
    protected static final int PROTOCOL_ERROR_BLE_CONN_EVT_FAILED               = 5;
    protected static final int PROTOCOL_ERROR_DEVICE_BUSY                       = 6;

    /**
     * Maps a 4-bit index (0 to 15) to a duration value. For example, index 11 gives 12 and index
     * 15 gives 45. An index outside 0 to 15 throws ArrayIndexOutOfBoundsException.
     */
    protected static final long[] durationMapping =
        new long[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20, 30, 45};
    /**
     * Used as the outer instance for creating GlanceStatus inner result objects, via
     * mGlanceStatus.new.
     */
    protected final GlanceStatus mGlanceStatus = new GlanceStatus();


    /**
     * Requests are a single command byte with no payload or status.
     */
    public byte[] createGetFirmwareVersionPacket() {
        byte[] buf = new byte[1];
        buf[0] = ID_REQUEST_GET_FIRMWARE_VERSION;
        return buf;
    }

    /**
     * Callers pass the status byte without masking it, so a byte of 0x80 or more arrives negative.
     * Negative values, and any code above 6, fall to ERROR_UNKNOWN.
     */
    private GlanceStatus.ErrorResponse
    parseErrorResponse(int errorCode) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        switch(errorCode){
            case PROTOCOL_ERROR_NONE:
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;
            case PROTOCOL_ERROR_COMMAND_NOTE_SUPPORTED:
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
            case PROTOCOL_ERROR_DEVICE_POWER_LOW:
                ret = GlanceStatus.ErrorResponse.ERROR_LOW_BATTERY;
                break;
            case PROTOCOL_ERROR_INVALID_STATE:
                ret = GlanceStatus.ErrorResponse.ERROR_INVALID_STATE;
                break;
            case PROTOCOL_ERROR_INVALID_DATA:
                ret = GlanceStatus.ErrorResponse.ERROR_INVALID_DATA;
                break;
            case PROTOCOL_ERROR_BLE_CONN_EVT_FAILED:
                ret = GlanceStatus.ErrorResponse.ERROR_BT_CONN_EVENT_FAIL;
                break;
            case PROTOCOL_ERROR_DEVICE_BUSY:
                ret = GlanceStatus.ErrorResponse.ERROR_DEVICE_BUSY;
                break;
            default:
                ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
                break;
        }

        return ret;
    }

    /**
     * Reads the protocol version reported by the device. The protocolVersion argument is the
     * version currently assumed for the link, not the value being parsed.
     */
    public GlanceStatus.ProtocolVersionResult
    parseReplyProtocolVersion(byte[] data, int protocolVersion) {
        GlanceStatus.ProtocolVersionResult ret = mGlanceStatus.new ProtocolVersionResult();
        ret.mProtocolVersion = PROTOCOL_UNKNOWN;

        // Only version 1 or later can answer this request. For version 0 or PROTOCOL_UNKNOWN, or a
        // wrong first byte, the result is ERROR_COMMAND_NOT_SUPPORTED with mProtocolVersion left
        // at PROTOCOL_UNKNOWN. No length check is made, so the caller must supply at least three
        // bytes whenever the status byte is 0.
        if(protocolVersion>=1 && data!=null && data[0]==ID_REPLY_GET_PROTOCOL_VERSION){
            if(data[1]==0){
                // Copied without masking, so a version byte of 0x80 or more reads back as a
                // negative number.
                ret.mProtocolVersion = data[2];
                ret.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            }
            else{
                ret.mRet = parseErrorResponse(data[1]);
            }
        }
        else{
            ret.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        }

        return ret;
    }


    /**
     * Returns ERROR_INCORRECT_RESPONSE_LEN when the length or first byte does not match the layout
     * for protocolVersion. Otherwise it returns the device status mapped through
     * parseErrorResponse, or ERROR_NONE with the version fields filled in.
     */
    public GlanceStatus.FirmwareVersionResult
    parseReplyGetFirmwareVersionPacket(byte[] data, int protocolVersion) {
        GlanceStatus.FirmwareVersionResult firmwareVersionResult;

        firmwareVersionResult = mGlanceStatus.new FirmwareVersionResult();
        firmwareVersionResult.mFirmwareVersion = mGlanceStatus.new FirmwareVersion();

        boolean isDataLenValid=false;

        // Version 0 accepts 7 bytes, or 9 when the two bootloader bytes are appended. Version 1
        // needs exactly 10: ID, status and eight payload bytes.
        if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
            if(data!=null && (data.length==7 || data.length==9))
                isDataLenValid = true;
        }
        else if(protocolVersion==1){
            if(data!=null && data.length==10)
                isDataLenValid = true;
        }

        if (data!=null && isDataLenValid && data[0]==ID_REPLY_GET_FIRMWARE_VERSION) {
            if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
                firmwareVersionResult.mFirmwareVersion.setFirmwareMinorVersion(data[1] & 0xFF);
                firmwareVersionResult.mFirmwareVersion.setFirmwareMajorVersion(data[2] & 0xFF);
                // The build number is little-endian, low byte first. For example, data[3]=0x34 and
                // data[4]=0x12 give 0x1234 = 4660.
                firmwareVersionResult.mFirmwareVersion.setBuildNumber((data[4] & 0xFF) << 8 | data[3] & 0xFF);
                firmwareVersionResult.mFirmwareVersion.setAlgorithmMinorNumber(data[5] & 0xFF);
                firmwareVersionResult.mFirmwareVersion.setAlgorithmMajorNumber(data[6] & 0xFF);

                // On a 7-byte reply the bootloader fields are never set and keep whatever
                // FirmwareVersion starts with.
                if(data.length==9){
                    firmwareVersionResult.mFirmwareVersion.setBootloaderMinorNumber(data[7] & 0xFF);
                    firmwareVersionResult.mFirmwareVersion.setBootloaderMajorNumber(data[8] & 0xFF);
                }
                firmwareVersionResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            }
            else if(protocolVersion==1){
                // The status byte is not masked. A nonzero value is logged and mapped through
                // parseErrorResponse, and the version fields are left unset.
                int status = data[1];

                if(status==0){
                    firmwareVersionResult.mFirmwareVersion.setFirmwareMinorVersion(data[2] & 0xFF);
                    firmwareVersionResult.mFirmwareVersion.setFirmwareMajorVersion(data[3] & 0xFF);
                    // The same little-endian build number as in version 0, read one byte later
                    // because of the status byte.
                    firmwareVersionResult.mFirmwareVersion.setBuildNumber((data[5] & 0xFF) << 8 | data[4] & 0xFF);
                    firmwareVersionResult.mFirmwareVersion.setAlgorithmMinorNumber(data[6] & 0xFF);
                    firmwareVersionResult.mFirmwareVersion.setAlgorithmMajorNumber(data[7] & 0xFF);

                    firmwareVersionResult.mFirmwareVersion.setBootloaderMinorNumber(data[8] & 0xFF);
                    firmwareVersionResult.mFirmwareVersion.setBootloaderMajorNumber(data[9] & 0xFF);

                    firmwareVersionResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else{
                    Log.e(TAG,"parseReplyGetFirmwareVersionPacket Device returns error="+status);
                    firmwareVersionResult.mRet = parseErrorResponse(status);
                }
            }
            else{
                Log.e(TAG, "parseReplyGetFirmwareVersionPacket ERROR_COMMAND_NOT_SUPPORTED");
                firmwareVersionResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        }
        else {
            Log.e(TAG, "parseReplyGetFirmwareVersionPacket error");
            firmwareVersionResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        return  firmwareVersionResult;
    }

    public GlanceStatus.IntegerResult
    parseReplyGetStepCountPacket(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        // Stays -1 whenever mRet is not ERROR_NONE, so callers must check mRet before using
        // mValue.
        integerResult.mValue = -1;
        int temp = -1;
        boolean isDataLenValid=false;

        // Version 0 expects ID plus two count bytes (3 bytes). Version 1 inserts a status byte (4
        // bytes).
        if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
            if(data!=null && data.length==3)
                isDataLenValid = true;
        }
        else if(protocolVersion==1){
            if(data!=null && data.length==4)
                isDataLenValid = true;
        }

        if(data!=null && isDataLenValid && data[0]== ID_REPLY_GET_STEP_COUNT){
            if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
                // The step count is an unsigned 16-bit little-endian value. For example,
                // data[1]=0x10 and data[2]=0x27 give 0x2710 = 10000.
                temp = (data[2] & 0xFF)<<8 | (data[1] & 0xFF);

                if (temp >=0 && temp <= 65535) {
                    integerResult.mValue = temp;
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
            }
            else if(protocolVersion==1){
                int status = data[1];

                if(status==0){
                    // The same little-endian count, shifted one byte right by the status byte at
                    // data[1].
                    temp = (data[3] & 0xFF)<<8 | (data[2] & 0xFF);

                    if (temp >=0 && temp <= 65535) {
                        integerResult.mValue = temp;
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                    else
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
                else{
                    Log.e(TAG,"parseReplyGetStepCounttPacket Device returns error="+status);
                    integerResult.mRet = parseErrorResponse(status);
                }
            }
            else{
                Log.e(TAG, "parseReplyGetStepCounttPacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        }
        else{
            Log.e(TAG,"parseReplyGetStepCounttPacket error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }



        return  integerResult;
    }

    /**
     * A single command byte, with no payload.
     */
    public byte[] createFactoryResetPacket() {
        byte[] buf = new byte[1];
        buf[0] = ID_REQUEST_FACTORY_RESET;
        return buf;
    }

    public GlanceStatus.ErrorResponse
    parseReplyFactoryResetPacket(byte[] data, int protocolVersion) {
        // ERROR_UNKNOWN is only a starting value. Every path below overwrites it.
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid=false;
        // A version 0 reply is the ID byte alone, and a matching ID counts as success. Version 1
        // adds one status byte.
        if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
            if(data!=null && data.length==1)
                isDataLenValid = true;
        }
        else if(protocolVersion==1){
            if(data!=null && data.length==2)
                isDataLenValid = true;
        }

        // The null check must come first, because data[0] is read in the same condition.
        if (data!=null && isDataLenValid && data[0]==ID_REPLY_FACTORY_RESET) {
            if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            }
            else if(protocolVersion==1){
                int status = data[1];

                if(status==0){
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else{
                    Log.e(TAG,"parseReplyFactoryResetPacket Device returns error="+status);
                    ret = parseErrorResponse(status);
                }
            }
            else{
                Log.e(TAG,"parseReplyFactoryResetPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        }
        else{
            Log.e(TAG,"parseReplyFactoryResetPacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return  ret;
    }

    public GlanceStatus.ErrorResponse
    parseReplyShipmentModePacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid=false;
        // Same framing as the factory reset reply: one byte for version 0, ID plus status for
        // version 1.
        if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
            if(data!=null && data.length==1)
                isDataLenValid = true;
        }
        else if(protocolVersion==1){
            if(data!=null && data.length==2)
                isDataLenValid = true;
        }

        if (data!=null && isDataLenValid && data[0]==ID_REPLY_SHIPMENT_MODE) {
            if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            }
            else if(protocolVersion==1){
                int status = data[1];

                if(status==0)
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                else{
                    Log.e(TAG,"parseReplyShipmentModePacket Device returns error="+status);

                    ret = parseErrorResponse(status);
                }
            }
            else{
                Log.e(TAG,"parseReplyShipmentModePacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        }
        else{
            Log.e(TAG,"parseReplyShipmentModePacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }

    public GlanceStatus.ErrorResponse
    parseReplyDFUModePacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid=false;
        if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
            // Version 0 DFU replies may be one byte (the ID alone) or two (ID plus a result byte).
            // Version 1 always carries the status byte.
            if(data!=null && (data.length==1 || data.length==2))
                isDataLenValid = true;
        }
        else if(protocolVersion==1){
            if(data!=null && data.length==2)
                isDataLenValid = true;
        }

        if (data!=null && isDataLenValid && data[0]==ID_REPLY_DFU_MODE) {

            if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
                if(data.length==1)
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                else  {
                    // Read unmasked, so a byte of 0x80 or more is negative and yields
                    // ERROR_UNKNOWN.
                    int status = data[1];

                    // Version 0 gives the optional second byte its own meaning: 1 is low battery
                    // here, whereas parseErrorResponse maps 1 to command not supported and 2 to
                    // low battery. Do not route this byte through parseErrorResponse.
                    if(status==0)
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    else if(status==1)
                        ret = GlanceStatus.ErrorResponse.ERROR_LOW_BATTERY;
                    else
                        ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
                }
            }
            else if(protocolVersion==1){
                int status = data[1];

                if(status==0)
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                else{
                    Log.e(TAG,"parseReplyDFUModePacket Device returns error="+status);

                    ret = parseErrorResponse(status);
                }
            }
            else{
                Log.e(TAG,"parseReplyDFUModePacket ERROR_COMMAND_NOT_SUPPORTED");

                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        }
        else{
            Log.e(TAG,"parseReplyDFUModePacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return  ret;
    }

    /**
     * Matches ID_REPLY_SET_HOUR_FORMAT. A version 0 reply is one byte, and version 1 adds a status
     * byte.
     */
    public GlanceStatus.ErrorResponse
    parseReplySetTimeFormatPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid=false;
        if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
            if(data!=null && data.length==1)
                isDataLenValid = true;
        }
        else if(protocolVersion==1){
            if(data!=null && data.length==2)
                isDataLenValid = true;
        }

        if (data!=null && isDataLenValid && data[0]==ID_REPLY_SET_HOUR_FORMAT) {

            if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            }
            else if(protocolVersion==1){
                int status = data[1];

                if(status==0)
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                else{
                    Log.e(TAG,"parseReplySetTimeFormatPacket Device returns error="+status);

                    ret = parseErrorResponse(status);
                }
            }
            else{
                Log.e(TAG,"parseReplySetTimeFormatPacket ERROR_COMMAND_NOT_SUPPORTED");

                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
            }
        }
        else{
            Log.e(TAG,"parseReplySetTimeFormatPacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }
        return ret;
    }
}
