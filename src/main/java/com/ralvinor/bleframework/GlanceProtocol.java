/*
 * Builds request packets and decodes reply packets for a Bluetooth wearable, turning each reply
 * byte array into a GlanceStatus result whose mRet holds the outcome. Most parsers take the reply
 * and a protocol version: versions -1 and 0 carry no status byte, and version 1 puts a status byte
 * after the reply id, which parseErrorResponse maps to an ErrorResponse. The activity, sleep,
 * ProRun and debug log parsers are called once per packet and keep their progress in log objects
 * owned by the GlanceDevice passed in. A header sizes a slot array, data packets fill it, gaps
 * trigger a partial resend, and a matching CRC16 converts the raw records into time-stamped
 * entries.
 */
package com.ralvinor.bleframework;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Apart from static constants, the only field declared here is mGlanceStatus, which serves as the
 * outer instance for the inner result classes. All progress of a multi-packet log transfer is kept
 * in the GlanceDevice argument, so parsing one device's log does not depend on state in this
 * object.
 */
class GlanceProtocol extends Protocol {
    private static final String TAG = GlanceProtocol.class.getSimpleName();

    /**
     * Request opcodes sent in byte 0 of outgoing packets. Three parsers also compare incoming
     * replies against request ids: the battery, cold boot count and get-alarm parsers check
     * data[0] against ID_REQUEST_GET_BATTERY_LEVEL, ID_REQUEST_GET_COLD_BOOT_COUNT and
     * ID_REQUEST_GET_ALARM, so for those commands the device echoes the request id.
     */
    protected static final byte ID_REQUEST_GET_FIRMWARE_VERSION                 = (byte)0x01;
    protected static final byte ID_REQUEST_GET_BLE_ID                           = (byte)0x81;
    protected static final byte ID_REQUEST_FACTORY_RESET                        = (byte)0x03;
    protected static final byte ID_REQUEST_GET_BATTERY_LEVEL                    = (byte)0x0E;
    protected static final byte ID_REQUEST_GET_ALARM                            = (byte)0x43;
    protected static final byte ID_REQUEST_GET_COLD_BOOT_COUNT                  = (byte)0x24;

    /**
     * Reply opcodes expected in byte 0 of each reply. A parser that finds a different byte there
     * returns ERROR_INCORRECT_RESPONSE_LEN, the same result it gives for a wrong length, so a
     * reply routed to the wrong parser is rejected rather than misread.
     */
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
     * These ids are declared as int but built from byte casts. Every value here is below 0x80, so
     * the cast keeps it positive, and comparing it with a signed reply byte still matches the same
     * bit pattern, as in reply[0] != ID_REPLY_SET_ACTIVITY_GOAL.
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
     * Limit on CRC mismatches of a partial resend. Each log parser increments mRetry on a mismatch
     * and keeps asking for the missed range while mRetry is at most 5; on the sixth mismatch it
     * gives up with ERROR_INCORRECT_CHECKSUM, resets the raw data and flushes it on the device
     * object.
     */
    protected static final int MAX_GET_LOG_DATA_TRY                             = 5;

    /**
     * Used as a protocol version when the device version is not known. Most parsers treat it as
     * version 0. The ProRun log, ProRun acknowledgement and debug-clear parsers treat it as
     * version 1, while parseReplyProtocolVersion, parseSendDummyCommand, the debug log parser and
     * the user-data get parsers do not accept it.
     */
    protected static final int PROTOCOL_UNKNOWN                                 = -1;

    // Error codes returned by the device in the status byte of a reply
    protected static final int PROTOCOL_ERROR_NONE                              = 0;
    /**
     * Values 1 to 6 are mapped one to one by parseErrorResponse. Any other nonzero status,
     * including 7 or a byte of 0x80 or above that arrives as a negative int, becomes
     * ERROR_UNKNOWN.
     */
    protected static final int PROTOCOL_ERROR_COMMAND_NOTE_SUPPORTED             = 1;
    protected static final int PROTOCOL_ERROR_DEVICE_POWER_LOW                  = 2;
    protected static final int PROTOCOL_ERROR_INVALID_STATE                     = 3;
    protected static final int PROTOCOL_ERROR_INVALID_DATA                      = 4;
    protected static final int PROTOCOL_ERROR_BLE_CONN_EVT_FAILED               = 5;
    protected static final int PROTOCOL_ERROR_DEVICE_BUSY                       = 6;

    protected static final long[] durationMapping =
        new long[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20, 30, 45};
    /**
     * Every parser creates its result through mGlanceStatus.new, so each call returns a new result
     * object and results from separate calls never share a reference.
     */
    protected final GlanceStatus mGlanceStatus = new GlanceStatus();


    /**
     * The firmware version request carries no arguments, so the packet is only the opcode byte.
     * The reply is decoded by parseReplyGetFirmwareVersionPacket.
     */
    public byte[] createGetFirmwareVersionPacket() {
        byte[] buf = new byte[1];
        buf[0] = ID_REQUEST_GET_FIRMWARE_VERSION;
        return buf;
    }

    /**
     * Maps a device status code to an ErrorResponse: 0 none, 1 command not supported, 2 low
     * battery, 3 invalid state, 4 invalid data, 5 connection event failure, 6 device busy,
     * anything else unknown. Callers pass the status byte widened to int without masking, so a
     * byte such as 0x85 arrives as -123 and falls to the default branch.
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
     * Only callers already running protocol version 1 or later get a decoded answer; for -1 and 0,
     * a null reply or a wrong opcode, mRet is ERROR_COMMAND_NOT_SUPPORTED. mProtocolVersion keeps
     * PROTOCOL_UNKNOWN unless the status byte is 0, so callers can test that field alone to see if
     * a version was read.
     */
    public GlanceStatus.ProtocolVersionResult
    parseReplyProtocolVersion(byte[] data, int protocolVersion) {
        GlanceStatus.ProtocolVersionResult ret = mGlanceStatus.new ProtocolVersionResult();
        ret.mProtocolVersion = PROTOCOL_UNKNOWN;

        if(protocolVersion>=1 && data!=null && data[0]==ID_REPLY_GET_PROTOCOL_VERSION){
            // Layout is id, status, version. For example {0x00, 0x00, 0x01} yields version 1 with
            // ERROR_NONE, while {0x00, 0x06, 0x01} yields ERROR_DEVICE_BUSY and leaves the version
            // unknown.
            if(data[1]==0){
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
     * Decodes firmware, build, algorithm and bootloader numbers. Versions -1 and 0 accept 7 bytes
     * without bootloader numbers or 9 bytes with them; version 1 needs exactly 10 bytes, the extra
     * byte being the status at data[1]. A null reply, or any version outside -1, 0 and 1, leaves
     * isDataLenValid false and reports ERROR_INCORRECT_RESPONSE_LEN.
     */
    public GlanceStatus.FirmwareVersionResult
    parseReplyGetFirmwareVersionPacket(byte[] data, int protocolVersion) {
        GlanceStatus.FirmwareVersionResult firmwareVersionResult;

        firmwareVersionResult = mGlanceStatus.new FirmwareVersionResult();
        firmwareVersionResult.mFirmwareVersion = mGlanceStatus.new FirmwareVersion();

        boolean isDataLenValid=false;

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
                // Every field is masked with 0xFF so bytes 0x80 and above read as 128 to 255
                // instead of negative numbers.
                firmwareVersionResult.mFirmwareVersion.setFirmwareMinorVersion(data[1] & 0xFF);
                firmwareVersionResult.mFirmwareVersion.setFirmwareMajorVersion(data[2] & 0xFF);
                // The build number is little endian over two bytes. Example: data[3]=0x2C and
                // data[4]=0x01 give (0x01 << 8) | 0x2C = 300. The mask on data[3] keeps a byte
                // like 0x9C from sign-extending into the high bits and corrupting the OR.
                firmwareVersionResult.mFirmwareVersion.setBuildNumber((data[4] & 0xFF) << 8 | data[3] & 0xFF);
                firmwareVersionResult.mFirmwareVersion.setAlgorithmMinorNumber(data[5] & 0xFF);
                firmwareVersionResult.mFirmwareVersion.setAlgorithmMajorNumber(data[6] & 0xFF);

                // Only the 9-byte form carries bootloader numbers; a 7-byte reply leaves them at
                // whatever a new FirmwareVersion holds.
                if(data.length==9){
                    firmwareVersionResult.mFirmwareVersion.setBootloaderMinorNumber(data[7] & 0xFF);
                    firmwareVersionResult.mFirmwareVersion.setBootloaderMajorNumber(data[8] & 0xFF);
                }
                firmwareVersionResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            }
            else if(protocolVersion==1){
                // In version 1 each field sits one byte later than in the version 0 layout because
                // data[1] is the status; version 1 always includes the two bootloader bytes, which
                // is why only the 10-byte form is accepted.
                int status = data[1];

                if(status==0){
                    firmwareVersionResult.mFirmwareVersion.setFirmwareMinorVersion(data[2] & 0xFF);
                    firmwareVersionResult.mFirmwareVersion.setFirmwareMajorVersion(data[3] & 0xFF);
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

    /**
     * Reads a 16-bit little-endian step count. Version 0 replies are 3 bytes (id, low, high) and
     * version 1 replies 4 bytes with the status at data[1]. mValue stays -1 unless decoding
     * succeeds, so a caller can spot a failed read even without checking mRet.
     */
    public GlanceStatus.IntegerResult
    parseReplyGetStepCountPacket(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        int temp = -1;
        boolean isDataLenValid=false;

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
                // Example: data[1]=0x10 and data[2]=0x27 give 0x2710 = 10000 steps. Both bytes are
                // masked before combining, so the result always lies between 0 and 65535.
                temp = (data[2] & 0xFF)<<8 | (data[1] & 0xFF);

                if (temp >=0 && temp <= 65535) {
                    integerResult.mValue = temp;
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
            }
            else if(protocolVersion==1){
                // A nonzero status skips the count and keeps mValue at -1; the status is passed to
                // parseErrorResponse for the error type.
                int status = data[1];

                if(status==0){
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
     * The request is the opcode alone. Its value equals ID_REPLY_FACTORY_RESET, so the device
     * answers with the same id it was sent.
     */
    public byte[] createFactoryResetPacket() {
        byte[] buf = new byte[1];
        buf[0] = ID_REQUEST_FACTORY_RESET;
        return buf;
    }

    /**
     * Acknowledgement-only reply. Versions -1 and 0 expect just the id byte and report success
     * when it is present; version 1 expects the id plus a status byte. A null reply or an
     * unsupported version fails the length test and returns ERROR_INCORRECT_RESPONSE_LEN.
     */
    public GlanceStatus.ErrorResponse
    parseReplyFactoryResetPacket(byte[] data, int protocolVersion) {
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

    /**
     * Same acknowledgement scheme as the factory reset parser, keyed on ID_REPLY_SHIPMENT_MODE:
     * one byte for versions -1 and 0, id plus status for version 1. A nonzero status is logged and
     * mapped through parseErrorResponse.
     */
    public GlanceStatus.ErrorResponse
    parseReplyShipmentModePacket(byte[] data, int protocolVersion) {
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

    /**
     * Unlike the other acknowledgement parsers, versions -1 and 0 accept either the bare id or the
     * id followed by a status byte, while version 1 requires exactly id plus status.
     */
    public GlanceStatus.ErrorResponse
    parseReplyDFUModePacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid=false;
        if(protocolVersion==PROTOCOL_UNKNOWN || protocolVersion==0){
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
                    int status = data[1];

                    // This two-byte form uses its own code list: 1 means low battery, whereas
                    // parseErrorResponse maps 1 to ERROR_COMMAND_NOT_SUPPORTED. Any other nonzero
                    // value gives ERROR_UNKNOWN and is not logged.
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
     * Acknowledgement for the hour-format setting, matched on ID_REPLY_SET_HOUR_FORMAT: id alone
     * for versions -1 and 0, id plus status for version 1.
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


    /**
     * Maps the reply's format byte to a TimeFormat by ordinal. mTimeFormat starts at the
     * TIME_FORMAT_TOTAL sentinel, so a caller sees that value whenever no valid format was read.
     * The first switch only checks the length; the second, run after the opcode test, reads the
     * fields.
     */
    public GlanceStatus.TimeFormatResult parseReplyGetTimeFormatPacket(byte[] packet, int version) {
        GlanceStatus.TimeFormatResult timeFormatResult = mGlanceStatus.new TimeFormatResult();
        timeFormatResult.mTimeFormat = GlanceStatus.TimeFormat.TIME_FORMAT_TOTAL;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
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
        // ERROR_INCORRECT_RESPONSE_LEN, because packetLenOK stays false for unknown versions.
        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_GET_HOUR_FORMAT) { // Get Time Format
            Log.e(TAG, "parseReplyGetTimeFormatPacket error");

            timeFormatResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return timeFormatResult;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                // Accepted values run from 0 to one below the ordinal of TIME_FORMAT_TOTAL, so the
                // array index is always valid. A byte outside that range keeps the sentinel and
                // leaves mRet as the new result object set it, because this branch assigns no
                // error.
                if (packet[1] >= 0 && packet[1] < GlanceStatus.TimeFormat.TIME_FORMAT_TOTAL.ordinal()) {
                    timeFormatResult.mTimeFormat = GlanceStatus.TimeFormat.values()[packet[1]];
                    timeFormatResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                break;

            case 1:
                // In version 1 a nonzero status short-circuits the format read; the format byte at
                // packet[2] is only consulted when the status is 0.
                int errorCode = (int) packet[1];
                if (errorCode == 0) {
                    if (packet[2] >= 0 && packet[2] < GlanceStatus.TimeFormat.TIME_FORMAT_TOTAL.ordinal()) {
                        timeFormatResult.mTimeFormat = GlanceStatus.TimeFormat.values()[packet[2]];
                        timeFormatResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetTimeFormatPacket Device returns error=" + errorCode);
                    timeFormatResult.mRet = parseErrorResponse(errorCode);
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
     * Acknowledgement for the unit setting, matched on ID_REPLY_SET_UNIT_OF_MEASURE. The length
     * check in the first switch decides the layout; a version other than -1, 0 or 1 never sets
     * packetLenOK, so it returns ERROR_INCORRECT_RESPONSE_LEN.
     */
    public GlanceStatus.ErrorResponse parseReplySetUnitPacket(byte[] packet, int version) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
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

        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_SET_UNIT_OF_MEASURE) { // Set Unit
            Log.e(TAG, "parseReplySetUnitPacket error");

            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;

            case 1:
                int errorCode =  (int) packet[1];
                if (errorCode == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    Log.e(TAG, "parseReplySetUnitPacket Device returns error=" + errorCode);
                    ret = parseErrorResponse(errorCode);
                }
                break;

            default:
                Log.e(TAG, "parseReplySetUnitPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return ret;
    }

    /**
     * Same scheme as parseReplyGetTimeFormatPacket, with UNIT_TOTAL as the sentinel kept in
     * mUnitOfMeasure until a valid byte is read.
     */
    public GlanceStatus.UnitOfMeasureResult parseReplyGetUnitPacket(byte[] packet, int version) {
        GlanceStatus.UnitOfMeasureResult unitOfMeasureResult = mGlanceStatus.new UnitOfMeasureResult();
        unitOfMeasureResult.mUnitOfMeasure = GlanceStatus.UnitOfMeasure.UNIT_TOTAL;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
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

        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_GET_UNIT_OF_MEASURE) { // Get Unit
            Log.e(TAG, "parseReplyGetUnitPacket error");

            unitOfMeasureResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return unitOfMeasureResult;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                // Example: a byte of 1 selects UnitOfMeasure.values()[1] when UNIT_TOTAL's ordinal
                // is greater than 1; a byte at or above that ordinal, or a negative one, keeps the
                // sentinel and leaves mRet unassigned by this branch.
                if ((packet[1] >= 0) && (packet[1] < GlanceStatus.UnitOfMeasure.UNIT_TOTAL.ordinal())) {
                    unitOfMeasureResult.mUnitOfMeasure = GlanceStatus.UnitOfMeasure.values()[packet[1]];
                    unitOfMeasureResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                break;

            case 1:
                int errorCode = (int) packet[1];
                if (errorCode == 0) {
                    if ((packet[2] >= 0) && (packet[2] < GlanceStatus.UnitOfMeasure.UNIT_TOTAL.ordinal())) {
                        unitOfMeasureResult.mUnitOfMeasure = GlanceStatus.UnitOfMeasure.values()[packet[2]];
                        unitOfMeasureResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetUnitPacket Device returns error=" + errorCode);
                    unitOfMeasureResult.mRet = parseErrorResponse(errorCode);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetUnitPacket ERROR_COMMAND_NOT_SUPPORTED");
                unitOfMeasureResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return unitOfMeasureResult;
    }

    /**
     * Acknowledgement for the OLED brightness setting, matched on ID_REPLY_SET_OLED_BRIGHTNESS,
     * with the usual one-byte and two-byte forms.
     */
    public GlanceStatus.ErrorResponse parseReplySetBrightnessPacket(byte[] packet, int version) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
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

        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_SET_OLED_BRIGHTNESS) { // Set Brightness
            Log.e(TAG, "parseReplySetBrightnessPacket error");

            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;

            case 1:
                int errorCode =  (int) packet[1];
                if (errorCode == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    Log.e(TAG, "parseReplySetBrightnessPacket Device returns error=" + errorCode);
                    ret = parseErrorResponse(errorCode);
                }
                break;

            default:
                Log.e(TAG, "parseReplySetBrightnessPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return ret;
    }

    /**
     * Returns the brightness level in mValue. Only 0 to 3 is accepted; anything else, including a
     * negative signed byte, gives ERROR_VALUE_OUT_OF_RANGE with mValue left at -1.
     */
    public GlanceStatus.IntegerResult parseReplyGetBrightnessPacket(byte[] packet, int version) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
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

        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_GET_OLED_BRIGHTNESS) { // Get Brightness
            Log.e(TAG, "parseReplyGetBrightnessPacket error");

            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return integerResult;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                if (packet[1] >= 0 && packet[1] <= 3) {
                    integerResult.mValue = (int) packet[1];
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
                break;

            case 1:
                int errorCode = (int) packet[1];
                if (errorCode == 0) {
                    if (packet[2] >= 0 && packet[2] <= 3) {
                        integerResult.mValue = (int) packet[2];
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                    else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetBrightnessPacket Device returns error=" + errorCode);
                    integerResult.mRet = parseErrorResponse(errorCode);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetBrightnessPacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return integerResult;
    }

    /**
     * Acknowledgement for the power mode setting, matched on ID_REPLY_SET_POWER_MODE: id only for
     * versions -1 and 0, id plus status for version 1.
     */
    public GlanceStatus.ErrorResponse parseReplySetPowerModePacket(byte[] packet, int version) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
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

        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_SET_POWER_MODE) { // Set Power Mode
            Log.e(TAG, "parseReplySetPowerModePacket error");

            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;

            case 1:
                int errorCode =  (int) packet[1];
                if (errorCode == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    Log.e(TAG, "parseReplySetPowerModePacket Device returns error=" + errorCode);
                    ret = parseErrorResponse(errorCode);
                }
                break;

            default:
                Log.e(TAG, "parseReplySetPowerModePacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return ret;
    }

    /**
     * Returns the power mode byte in mValue. The reply is id and mode for versions -1 and 0, or
     * id, status and mode for version 1.
     */
    public GlanceStatus.IntegerResult parseReplyGetPowerModePacket(byte[] packet, int version) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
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

        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_GET_POWER_MODE) { // Get Power Mode
            Log.e(TAG, "parseReplyGetPowerModePacket error");

            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return integerResult;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                // packet[1] is a signed byte, so this test admits 0 to 127; a raw byte from 0x80
                // to 0xFF arrives negative and yields ERROR_VALUE_OUT_OF_RANGE with mValue still
                // -1.
                if (packet[1] >= 0 && packet[1] <= 0xFF) {
                    integerResult.mValue = (int) packet[1];
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
                break;

            case 1:
                int errorCode = (int) packet[1];
                if (errorCode == 0) {
                    if (packet[2] >= 0 && packet[2] <= 0xFF) {
                        integerResult.mValue = (int) packet[2];
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                    else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetPowerModePacket Device returns error=" + errorCode);
                    integerResult.mRet = parseErrorResponse(errorCode);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetPowerModePacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return integerResult;
    }

    /**
     * Reports the transmit power as the value looked up in GlanceStatus.TXPOWER_DB_MAP for the
     * device's setting, not the raw setting itself.
     */
    public GlanceStatus.IntegerResult parseReplyGetTxPowerPacket(byte[] packet, int version) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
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

        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_GET_TXPOWER) { // Get TX Power
            Log.e(TAG, "parseReplyGetTxPowerPacket error");

            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return integerResult;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                // The setting 1 to 8 indexes TXPOWER_DB_MAP directly, so entry 0 of the map is
                // never read here; a setting of 0, 9 or above, or a negative byte, gives
                // ERROR_VALUE_OUT_OF_RANGE.
                if (packet[1] >= 1 && packet[1] <= 8) {
                    integerResult.mValue = GlanceStatus.TXPOWER_DB_MAP[packet[1]];
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
                break;

            case 1:
                int errorCode = (int) packet[1];
                if (errorCode == 0) {
                    if (packet[2] >= 1 && packet[2] <= 8) {
                        integerResult.mValue = GlanceStatus.TXPOWER_DB_MAP[packet[2]];
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    }
                    else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                }
                else {
                    Log.e(TAG, "parseReplyGetTxPowerPacket Device returns error=" + errorCode);
                    integerResult.mRet = parseErrorResponse(errorCode);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetTxPowerPacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return integerResult;
    }

    /**
     * Acknowledgement for the calories goal setting, matched on ID_REPLY_SET_CALORIES_GOAL.
     */
    public GlanceStatus.ErrorResponse parseReplySetCaloriesPacket(byte[] packet, int version) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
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

        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_SET_CALORIES_GOAL) { // Set Calories
            Log.e(TAG, "parseReplySetCaloriesPacket error");

            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;

            case 1:
                int errorCode =  (int) packet[1];
                if (errorCode == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    Log.e(TAG, "parseReplySetCaloriesPacket Device returns error=" + errorCode);
                    ret = parseErrorResponse(errorCode);
                }
                break;

            default:
                Log.e(TAG, "parseReplySetCaloriesPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return ret;
    }

    /**
     * Returns the calories goal as a 16-bit little-endian value: 3-byte replies for versions -1
     * and 0, 4-byte replies with a status for version 1.
     */
    public GlanceStatus.IntegerResult parseReplyGetCaloriesPacket(byte[] packet, int version) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                if (packet.length == 3) {
                    // [Get Calories]
                    //   Packet 0: 0x41
                    //   Packet 1: Calories LSB (0~255)
                    //   Packet 2: Calories MSB (0~255)
                    packetLenOK = true;
                }
                break;

            case 1:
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

        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_GET_CALORIES_GOAL) { // Get Calories
            Log.e(TAG, "parseReplyGetCaloriesPacket error");

            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return integerResult;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                // Example: packet[1]=0xF4 and packet[2]=0x01 give 0x01F4 = 500. Both bytes are
                // masked, so the value always lies in 0 to 0xFFFF.
                int value = ((packet[2] & 0xFF) << 8) | (packet[1] & 0xFF);
                if (value >= 0 && value <= 0xFFFF) {
                    integerResult.mValue = value;
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
                break;

            case 1:
                int errorCode = (int) packet[1];
                if (errorCode == 0) {
                    // value was declared in the version 0 case, but a switch body is one scope in
                    // Java, so case 1 can assign it without declaring it again.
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
                    Log.e(TAG, "parseReplyGetCaloriesPacket Device returns error=" + errorCode);
                    integerResult.mRet = parseErrorResponse(errorCode);
                }
                break;

            default:
                Log.e(TAG, "parseReplyGetCaloriesPacket ERROR_COMMAND_NOT_SUPPORTED");
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return integerResult;
    }

    /**
     * Acknowledgement for the weight setting, matched on ID_REPLY_SET_WEIGHT_KG, following the
     * same one-byte or id-plus-status layout.
     */
    public GlanceStatus.ErrorResponse parseReplySetWeightPacket(byte[] packet, int version) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean packetLenOK = false;

        switch(version) {
            case PROTOCOL_UNKNOWN:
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

        if (packet == null || packetLenOK == false || packet[0] != ID_REPLY_SET_WEIGHT_KG) { // Set Weight
            Log.e(TAG, "parseReplySetWeightPacket error");

            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        switch(version) {
            case PROTOCOL_UNKNOWN:
            case 0:
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                break;

            case 1:
                int errorCode =  (int) packet[1];
                if (errorCode == 0) {
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                }
                else {
                    Log.e(TAG, "parseReplySetWeightPacket Device returns error=" + errorCode);
                    ret = parseErrorResponse(errorCode);
                }
                break;

            default:
                Log.e(TAG, "parseReplySetWeightPacket ERROR_COMMAND_NOT_SUPPORTED");
                ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                break;
        }
        return ret;
    }

    /*
     * Reply parsers for the Glance device commands: each checks the length and header byte of a
     * reply, then reads its value or error. Protocol versions -1 and 0 send no status byte;
     * protocol version 1 sends a status byte at data[1], where 0 means no error.
     */

    public GlanceStatus.IntegerResult parseReplyGetWeightPacket(byte[] data, int protocolVersion) {
        // Returns the weight value as a 16-bit little-endian number, -1 in mValue on any failure.
        // A null reply or an unsupported version fails the length check and gives
        // ERROR_INCORRECT_RESPONSE_LEN.
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        boolean isDataLenValid = false;
        integerResult.mValue = -1;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data != null && data.length == 3)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 4)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == ID_REPLY_GET_WEIGHT_KG) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
                final int MSB = data[2] & 0xff;
                final int LSB = data[1] & 0xff;
                // Example: LSB 0x46 and MSB 0x00 give 70. On a range failure the method returns
                // early, before ERROR_NONE can be written over the error.
                int temp = (MSB << 8) | LSB;
                if (temp >= 0 && temp <= 65535)
                    integerResult.mValue = temp;
                else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    return integerResult;
                }
                integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else if (protocolVersion == 1) {
                // Version 1 reads the status first; the weight bytes shift to data[2] and data[3].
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
     * Acknowledgement for the height setting, matched on ID_REPLY_SET_HEIGHT_CM. A null reply
     * fails the length test and reports ERROR_INCORRECT_RESPONSE_LEN.
     */
    public GlanceStatus.ErrorResponse parseReplySetHeightPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data != null && data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == ID_REPLY_SET_HEIGHT_CM) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0)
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
     * Returns the height value as a 16-bit little-endian number, -1 on failure; for example LSB
     * 0xAF and MSB 0x00 give 175.
     */
    public GlanceStatus.IntegerResult parseReplyGetHeightPacket(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        boolean isDataLenValid = false;

        integerResult.mValue = -1;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data != null && data.length == 3)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 4)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == ID_REPLY_GET_HEIGHT_CM) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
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
     * Decodes four 16-bit little-endian values into a 4-element array: in the logged order, the
     * start and end of the sent log, then the start and end of the current log. Version 0 replies
     * are 9 bytes (id plus eight data bytes), version 1 replies 10 bytes with the status at
     * data[1]. On failure the array stays all zeros.
     */
    public GlanceStatus.IntegerArrayResult getPstorageLogInfo(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerArrayResult integerArrayResult = mGlanceStatus.new IntegerArrayResult();
        integerArrayResult.mIntegerArray = new int[4];
        boolean isDataLenValid = false;
        int MSB;
        int LSB;
        int temp;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data != null && data.length == 9)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 10)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == ID_REPLY_GET_PSTORAGE_LOG_INFO) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
                // Example: data[1]=0x00 and data[2]=0x10 give 0x1000 for index 0; each later value
                // uses the next pair of bytes.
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
                    // Same four pairs, each shifted one byte later because data[1] is the status.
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
     * Acknowledgement for setting the date and time, matched on
     * ID_REPLY_SET_DATE_AND_TIME_SINCE_2016.
     */
    public GlanceStatus.ErrorResponse parseReplySetDateTimePacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data != null && data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == ID_REPLY_SET_DATE_AND_TIME_SINCE_2016) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0)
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
     * Copies six fields byte for byte: year, month, day, hour, minute, second. No masking is done,
     * so each field is the signed byte as sent, and the year field holds the raw byte rather than
     * a full year. Version 1 moves every field one byte later behind the status.
     */
    public GlanceStatus.DateTime parseReplyGetDateTimePacket(byte[] data, int protocolVersion) {
        GlanceStatus.DateTime dateTime = mGlanceStatus.new DateTime();
        boolean isDataLenValid = false;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data != null && data.length == 7)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 8)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == ID_REPLY_GET_DATE_AND_TIME_SINCE_2016) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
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
     * Acknowledgement for setting the device name, matched on ID_REPLY_SET_DEVICE_NAME.
     */
    public GlanceStatus.ErrorResponse parseReplySetDeviceNamePacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data != null && data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == ID_REPLY_SET_DEVICE_NAME) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0)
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
     * Returns the device name as raw bytes in a fixed 12-byte buffer; no character decoding
     * happens here.
     */
    public GlanceStatus.DeviceName parseReplyGetDeviceNamePacket(byte[] data, int protocolVersion) {
        GlanceStatus.DeviceName name = mGlanceStatus.new DeviceName();
        boolean isDataLenValid = false;
        int ii;

        // The buffer is always 12 bytes: a shorter name leaves trailing zero bytes, and a longer
        // one is cut at 12 by the copy loops below.
        name.deviceName = new byte[12];

        for (ii = 0; ii < name.deviceName.length; ii++)
            name.deviceName[ii] = 0;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            // Any length above the bare id is accepted for versions -1 and 0, and any length above
            // id plus status for version 1, because the name has no fixed size.
            if (data != null && data.length > 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length > 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == ID_REPLY_GET_DEVICE_NAME) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
                // Example: a 6-byte version 0 reply copies data[1] to data[5] into deviceName[0]
                // to deviceName[4], leaving the last seven bytes zero.
                for (ii = 0; ii < data.length - 1 && ii < name.deviceName.length; ii++) {
                    name.deviceName[ii] = data[ii + 1];
                }
                name.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0) {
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
     * Parses the reply to the activity log acknowledgement, matched on
     * ID_REPLY_ACK_GET_LOG_DATA_RECEIVED_COMPLETELY: the bare id for versions -1 and 0, id plus
     * status for version 1.
     */
    public GlanceStatus.ErrorResponse parseReplySetAckGetLogDataPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data != null && data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1)
            if (data != null && data.length == 2)
                isDataLenValid = true;

        if (data != null && isDataLenValid && data[0] == ID_REPLY_ACK_GET_LOG_DATA_RECEIVED_COMPLETELY) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0)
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
     * Acknowledgement for the auto-walk setting, matched on ID_REPLY_SET_AUTOWALK.
     */
    public GlanceStatus.ErrorResponse parseReplySetAutoWalk(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data != null && data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == ID_REPLY_SET_AUTOWALK) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0)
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
     * Returns the auto-walk flag, which must be 0 or 1; other bytes give ERROR_VALUE_OUT_OF_RANGE
     * and keep mValue at -1.
     */
    public GlanceStatus.IntegerResult parseReplyGetAutoWalk(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        boolean isDataLenValid = false;

        integerResult.mValue = -1;

        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data != null && data.length == 2)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data != null && data.length == 3)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && data[0] == ID_REPLY_GET_AUTOWALK) {
            if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
                if (data[1] >= 0 && data[1] <= 1) {
                    integerResult.mValue = data[1];
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
            } else if (protocolVersion == 1) {
                final int ret_err = data[1];
                if (ret_err == 0) {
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


    /**
     * Acknowledgement for the brown-out setting. The first switch sets the length rule per
     * version; a version outside -1, 0 and 1 hits the default and leaves the length invalid.
     */
    public GlanceStatus.ErrorResponse parseReplySetBrownOut(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case PROTOCOL_UNKNOWN: //fallback to default version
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
        if (data != null && isDataLenValid && ID_REPLY_SET_BROWNOUT == data[0]) {
            int reply;
            switch(protocolVersion) {
                case PROTOCOL_UNKNOWN: //fallback to default version
                case 0:         //default version
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    reply = data[1];
                    if (reply == 0x00) {
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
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
     * Returns the brown-out flag, 0 or 1. The version 1 reply is id, status, flag; the flag is
     * only checked when the status is 0.
     */
    public GlanceStatus.IntegerResult parseReplyGetBrownOut(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case PROTOCOL_UNKNOWN: //fallback to default version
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
        if(data != null && isDataLenValid && ID_REPLY_GET_BROWNOUT == data[0]) {
            switch(protocolVersion) {
                case PROTOCOL_UNKNOWN: //fallback to default version
                case 0:         //default version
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
     * Although this is the reply to a set command, it returns an IntegerResult whose mValue holds
     * the raw second byte. Both versions use a 2-byte reply, but that byte means different things
     * per version.
     */
    public GlanceStatus.IntegerResult parseReplySetConnectInterval(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case PROTOCOL_UNKNOWN: //fallback to default version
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
        if(data != null && isDataLenValid && ID_REPLY_SET_CONNECTION_INTERVAL == data[0]) {
            int reply;
            switch(protocolVersion) {
                case PROTOCOL_UNKNOWN: //fallback to default version
                case 0:         //default version
                    reply = data[1];
                    // Version 0 sends a result flag: 1 is success, 0 becomes ERROR_UNKNOWN, and
                    // any other value is out of range with mValue left at -1.
                    if ((reply >= 0x00) && (reply <= 0x01)) {
                        integerResult.mValue = reply;
                        if (reply == 0x01) {
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                        } else {
                            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
                        }
                    } else {
                        integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                    }
                    break;
                case 1:
                    // Version 1 sends a status code, so 0 means success; the raw status is still
                    // copied into mValue, so on failure mValue holds the device's code.
                    reply = data[1];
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
     * Returns the connection interval setting, accepted only in the range 0 to 2.
     */
    public GlanceStatus.IntegerResult parseReplyGetConnectInterval(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case PROTOCOL_UNKNOWN: //fallback to default version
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
        if(data !=null && isDataLenValid && ID_REPLY_GET_CONNECTION_INTERVAL == data[0]) {
            switch(protocolVersion) {
                case PROTOCOL_UNKNOWN: //fallback to default version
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
     * Same reply shape as parseReplySetConnectInterval: version 0 treats 1 as success and 0 as
     * ERROR_UNKNOWN, version 1 treats 0 as success and maps other codes; mValue keeps the raw byte
     * in both.
     */
    public GlanceStatus.IntegerResult parseReplyFinishCalibration(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case PROTOCOL_UNKNOWN: //fallback to default version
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
        if(data != null && isDataLenValid && ID_REPLY_FINISH_CALIBRATION == data[0]) {
            int reply;
            switch(protocolVersion) {
                case PROTOCOL_UNKNOWN: //fallback to default version
                case 0:         //default version
                    reply = data[1];
                    if ((reply >= 0x00) && (reply <= 0x01)) {
                        integerResult.mValue = reply;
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
     * Decodes per-axis averages and deviations for one calibration face. Each value is a
     * little-endian 16-bit two's complement number cast to short, so bytes 0xFF, 0xFF give -1
     * rather than 65535.
     */
    public GlanceStatus.CalibrationFaceResult parseReplyCalibrateFaceN(byte[] data, int protocolVersion) {
        GlanceStatus.CalibrationFaceResult calibrationFaceResult = mGlanceStatus.new CalibrationFaceResult();
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case PROTOCOL_UNKNOWN:
            case 0:
                // Version 0 accepts 13 bytes, with no face number or result, or 15 bytes; version
                // 1 always sends 15: id, status, six 2-byte values and the face number.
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
        if(data != null && isDataLenValid && ID_REPLY_CALIBRATE_FACE_N == data[0]) {
            switch(protocolVersion) {
                case PROTOCOL_UNKNOWN: //fallback to default version
                case 0:         //default protocol version
                    // Example: data[1]=0x30 and data[2]=0xFF give 0xFF30, which the short cast
                    // turns into -208.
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
                    // Only the 15-byte version 0 reply carries the face number and a result byte;
                    // the 13-byte form leaves both at their defaults.
                    if (data.length == 15) {
                        calibrationFaceResult.mFaceNumber = (short) (data[13] & 0xFF);
                        calibrationFaceResult.mOperateResult = (short) (data[14] & 0xFF);
                    }
                    Log.d(TAG, calibrationFaceResult.toString());
                    calibrationFaceResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    int reply = data[1];
                    if (reply == 0x00) {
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
                        // Version 1 has no result byte, so a zero status is recorded as
                        // mOperateResult 1.
                        calibrationFaceResult.mOperateResult = 1;
                        Log.d(TAG, calibrationFaceResult.toString());
                        calibrationFaceResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplyCalibrateFaceN Device returns error=" + reply);
                        calibrationFaceResult.mRet = parseErrorResponse(reply);
                        // An invalid-state status still carries the face number in data[14]; it is
                        // stored with mOperateResult 0, so the face is known even on failure.
                        // Other errors leave both fields at their defaults.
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
     * Decodes three offsets and three scales as signed little-endian shorts, then a calibrated
     * flag that is true only when its byte is exactly 1. Version 0 replies are 14 bytes, version 1
     * replies 15 bytes.
     */
    public GlanceStatus.CalibrationData parseReplyGetCalibrationData(byte[] data, int protocolVersion) {
        GlanceStatus.CalibrationData calibrationData = mGlanceStatus.new CalibrationData();
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case PROTOCOL_UNKNOWN: //fallback to default version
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
        if(data != null && isDataLenValid && ID_REPLY_GET_CALIBRATION_DATA == data[0]) {
            switch(protocolVersion) {
                case PROTOCOL_UNKNOWN: //fallback to default version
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
                    // Any value other than 1, including 0xFF, counts as not calibrated.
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
     * Returns 16 raw bytes as ints. Version 0 replies are 17 bytes, version 1 replies 18 with the
     * status at data[1].
     */
    public GlanceStatus.IntegerArrayResult parseReplyGetPstorageData(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerArrayResult integerArrayResult = mGlanceStatus.new IntegerArrayResult();
        integerArrayResult.mIntegerArray = new int[16];
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case PROTOCOL_UNKNOWN: //fallback to default version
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
        if(data != null && isDataLenValid && ID_REPLY_GET_PSTORAGE_DATA == data[0]) {
            switch(protocolVersion) {
                case PROTOCOL_UNKNOWN: //fallback to default version
                case 0:         //default protocol version
                    // Bytes are copied without masking, so 0x80 to 0xFF become negative ints; for
                    // example 0xFE becomes -2.
                    for(int ii=0; ii<16; ii++) {
                        integerArrayResult.mIntegerArray[ii] = data[ii+1];
                    }
                    integerArrayResult.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1:
                    int reply = data[1];
                    if (reply == 0x00) {
                        for(int ii=0; ii<16; ii++) {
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
     * Acknowledgement for the bootup mode setting, matched on ID_REPLY_SET_BOOTUP_MODE.
     */
    public GlanceStatus.ErrorResponse parseReplySetBootupMode(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        switch(protocolVersion) {
            case PROTOCOL_UNKNOWN: //fallback to default version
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
        if(data != null && isDataLenValid && ID_REPLY_SET_BOOTUP_MODE == data[0]) {
            int reply;
            switch(protocolVersion) {
                case PROTOCOL_UNKNOWN: //fallback to default version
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


    /**
     * Returns a battery level from 0 to 100 and a BatteryStatus. Version 0 replies are id, level,
     * status; version 1 puts the device status code after the id. batteryLevel stays -1 unless the
     * level is valid.
     */
    public GlanceStatus.BatteryResult parseReplyGetBatteryLevel(byte[] data, int protocolVersion) {
        GlanceStatus.BatteryResult batteryResult = mGlanceStatus.new BatteryResult();
        batteryResult.batteryLevel = -1;

        boolean isDataLenValid = false;

        // response length
        switch (protocolVersion) {
            case PROTOCOL_UNKNOWN:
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

        // The reply id is compared with ID_REQUEST_GET_BATTERY_LEVEL, the request opcode, so this
        // reply echoes the request id.
        if (data != null && isDataLenValid && data[0] == ID_REQUEST_GET_BATTERY_LEVEL) {
            int battery;
            int batteryStatus;

            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
                case 0:
                    battery = data[1] & 0xff;
                    batteryStatus = data[2] & 0xff;
                    // The level is masked to 0 to 255, so a byte such as 0xC8 reads as 200 and is
                    // rejected as out of range instead of wrapping to a negative value.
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
     * Acknowledgement for the club head speed setting, matched on ID_REPLY_SET_CLUB_HEAD_SPEED,
     * with the usual one-byte and two-byte forms.
     */
    public GlanceStatus.ErrorResponse parseReplySetClubHeadSpeed(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isDataLenValid = false;

        // response length
        switch (protocolVersion) {
            case PROTOCOL_UNKNOWN:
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

        if (data != null && isDataLenValid && data[0] == ID_REPLY_SET_CLUB_HEAD_SPEED) {

            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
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
     * Acknowledgement for the secondary display setting, matched on
     * ID_REPLY_SET_SECONDARY_DISPLAY.
     */
    public GlanceStatus.ErrorResponse parseReplySetSecondaryDisplay(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isDataLenValid = false;

        // response length
        switch (protocolVersion) {
            case PROTOCOL_UNKNOWN:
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

        if (data != null && isDataLenValid && data[0] == ID_REPLY_SET_SECONDARY_DISPLAY) {

            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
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
     * Reads a 16-bit little-endian cold boot counter; the reply id is compared with
     * ID_REQUEST_GET_COLD_BOOT_COUNT. mValue is not preset to -1 here, so on failure it keeps
     * whatever a new IntegerResult holds.
     */
    public GlanceStatus.IntegerResult parseReplyGetColdBootCount(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult result = mGlanceStatus.new IntegerResult();

        boolean isDataLenValid = false;
        int temp = 0;

        // response length
        switch (protocolVersion) {
            case PROTOCOL_UNKNOWN:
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

        if (data != null && isDataLenValid && data[0] == ID_REQUEST_GET_COLD_BOOT_COUNT) {
            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
                case 0:
                    // Example: data[1]=0x05 and data[2]=0x01 give 5 + 256 = 261. Addition works
                    // like OR here because the two masked parts never overlap.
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
     * Acknowledgement for resetting the cold boot counter, matched on
     * ID_REPLY_RESET_COLD_BOOT_COUNT.
     */
    public GlanceStatus.ErrorResponse parseReplyResetColdBootCold(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isDataLenValid = false;

        // response length
        switch (protocolVersion) {
            case PROTOCOL_UNKNOWN:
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

        if (data != null && isDataLenValid && data[0] == ID_REPLY_RESET_COLD_BOOT_COUNT) {

            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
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
     * Acknowledgement for setting the calibrated flag, matched on ID_REPLY_SET_ISCALED.
     */
    public GlanceStatus.ErrorResponse parseReplySetIsCaled(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isDataLenValid = false;

        // response length
        switch (protocolVersion) {
            case PROTOCOL_UNKNOWN:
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

        if (data != null && isDataLenValid && data[0] == ID_REPLY_SET_ISCALED) {

            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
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
     * Only version 1 and above understand this command: a reply of at least two bytes with status
     * 0 is success, and bytes past the status are ignored. Versions -1 and 0 get
     * ERROR_COMMAND_NOT_SUPPORTED even when the reply is well formed.
     */
    public GlanceStatus.ErrorResponse parseSendDummyCommand(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        if (data != null && data.length >= 2 && data[0] == ID_REPLY_SEND_DUMMY_CMD) {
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
     * Wraps one 6-byte entry: bytes 0 and 1 are a little-endian sequence number and bytes 2 to 5
     * the raw record, copied into a new 4-byte array. The caller must pass at least six bytes,
     * since the log line and the copy read them without a length test.
     */
    public GlanceStatus.RawData storeRawData(byte[] data) {
        Log.d(TAG, String.format("parserSportData4Bytes 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x",
                data[0], data[1], data[2], data[3], data[4], data[5]));

        // A separate GlanceStatus serves as the outer instance here rather than mGlanceStatus.
        GlanceStatus.RawData sportRawData = (new GlanceStatus()).new RawData();

        sportRawData.mSeq = (data[0] & 0x000000ff);
        sportRawData.mSeq += (data[1] & 0x000000ff) << 8;

        sportRawData.rawData = new byte[4];
        System.arraycopy(data, 2, sportRawData.rawData, 0, sportRawData.rawData.length);

        return sportRawData;
    }

    /**
     * Decodes an activity start record. Year offset is bits 4..2 of byte 0 (0 to 7, added to
     * 2016); month is bits 1..0 of byte 0 followed by bits 7..6 of byte 1; day is the low six bits
     * of byte 1; hour is the top five bits of byte 2. Example: {0xC5, 0x4F, 0x50} gives 2017,
     * month 5, day 15, hour 10.
     */
    public long parserSportDataStartTime(byte[] data) {
        int year = 2016 + ((data[0] & 0x1c) >> 2);
        int month = ((data[0] & 0x03) << 2) | ((data[1] & 0xC0) >> 6);
        int day = data[1] & 0x3f;
        int hour = (data[2] & 0xF8) >> 3;
        // No minute bits are read, so the start time always falls on the hour; the conversion
        // itself is left to Utils.convertTimeToTimestamp.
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
     * The sport type is the top three bits of the first raw byte, 0 to 7, and -1 for a missing or
     * wrong-size record. convertPduToLogData compares it with 6 and with SportType ordinals.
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
     * Uses Calendar.getInstance, so midnight is taken in the default time zone and locale of the
     * running system.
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
     * Returns local midnight at the start of the given time's day plus 86,400,000 ms, which is the
     * next midnight on a 24-hour day.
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
     * Turns the filled RawDataArray into walk, run, calorie and daily summary entries. Records are
     * read in order: a type-6 record sets the running clock endUTCTime, and each later walk, run
     * or calorie record advances it by its own hour delta before being stamped. Records before any
     * start record only log an error.
     */
    public void convertPduToLogData(GlanceDeviceList.GlanceDevice glanceDevice) {
        ArrayList<GlanceStatus.RawData> RawDataArray = glanceDevice.getLogData().RawDataArray;
        GlanceStatus.SportData sportData;
        GlanceStatus.RawData raw;
        int type;
        long endUTCTime = 0;
        long endUTCTimeOrginal = 0;

        for (int ii = 0; ii < RawDataArray.size(); ii++) {
            raw =  RawDataArray.get(ii);
            type = getSportType(raw.rawData);
            // type 6 marks the start time record
            if (type == 6) {
                endUTCTime = parserSportDataStartTime(raw.rawData);
                endUTCTimeOrginal = endUTCTime;

                if (endUTCTime != 0) {
                    // A nonzero start time is sent back through setAckTimeStamp with the raw start
                    // record; a zero result sets no acknowledgement and also keeps later records
                    // skipped.
                    glanceDevice.setAckTimeStamp(raw.rawData);
                }
            } else if (endUTCTime != 0) {
                // A new GlanceStatus per record is the outer instance for the SportData; this
                // local name hides the field of the same name.
                GlanceStatus mGlanceStatus = new GlanceStatus();
                sportData = mGlanceStatus.new SportData();
                if (type == GlanceStatus.SportType.WALK.ordinal()) {
                    // The time difference(multiple of hour) between the two 4 bytes raw data.
                    int timeDelta = (raw.rawData[0] & 0x1c) >> 2;
                    // Example: clock at 10:00 with timeDelta 1 moves to 11:00 and the entry covers
                    // 10:00:00.001 to 11:00:00. A timeDelta of 0 leaves the clock, so two records
                    // can share one hour. The product is int arithmetic but at most 7 * 3,600,000,
                    // well inside int range.
                    endUTCTime += timeDelta * 60 * 60 * 1000;
                    sportData.mSportType = GlanceStatus.SportType.WALK;
                    sportData.mEndUTCTime = endUTCTime;
                    sportData.mStartUTCTime = sportData.mEndUTCTime - 3600000L + 1;

                    // Count is 14 bits: bits 1..0 of byte 0 as bits 13..12, byte 1 as bits 11..4,
                    // the high nibble of byte 2 as bits 3..0. Duration is 6 bits: the low nibble
                    // of byte 2 then the top two bits of byte 3. Example: 0x01, 0x23, 0x45, 0x80
                    // give count 0x1234 = 4660 and duration (5 << 2) | 2 = 22.
                    sportData.mCount = (raw.rawData[0] & 0x03) << 12;
                    sportData.mCount |= (raw.rawData[1] & 0xFF) << 4;
                    sportData.mCount |= (raw.rawData[2] & 0xF0) >> 4;
                    sportData.mDuration = (raw.rawData[2] & 0x0F) << 2;
                    sportData.mDuration |= (raw.rawData[3] & 0xC0) >> 6;

                    // Six bits allow values up to 63, so a reading of 61 to 63 is capped at 60.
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
                    int timeDelta = (raw.rawData[0] & 0x1c) >> 2;
                    // Run records use the same bit layout and hour stepping as walk records and
                    // are appended to the run list instead.
                    endUTCTime += timeDelta * 60 * 60 * 1000;
                    sportData.mSportType = GlanceStatus.SportType.RUN;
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
                    int timeDelta = (raw.rawData[0] & 0x1c) >> 2;
                    endUTCTime += timeDelta * 60 * 60 * 1000;
                    sportData.mSportType = GlanceStatus.SportType.CALORIES;
                    sportData.mEndUTCTime = endUTCTime;
                    sportData.mStartUTCTime = sportData.mEndUTCTime - 3600000L + 1;

                    // Calorie records hold two 10-bit values. The first is bits 1..0 of byte 0
                    // above byte 1; for example 0x02, 0x10 gives (2 << 8) | 0x10 = 528.
                    sportData.mCalories = (raw.rawData[0] & 0x03) << 8;
                    sportData.mCalories |= raw.rawData[1] & 0xFF;

                    // Merge with the walk entry of the same hour, if there is one.
                    int lastIndex = glanceDevice.getLogData().getWalkData().size() - 1;
                    // Calorie values are kept only by merging into a walk or run entry of the same
                    // hour; when the newest entry of the list does not match, the calorie value is
                    // not stored.
                    if (lastIndex >= 0) {
                        GlanceStatus.SportData lastSportData = glanceDevice.getLogData()
                                .getWalkData().get(lastIndex);
                        // Both bounds must match, so only the newest walk entry of this exact hour
                        // qualifies. It is replaced by the calorie entry, which takes over its
                        // count and duration while keeping the type CALORIES.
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
                    // The second value's hour lies timeDelta hours after the first one's, but
                    // endUTCTime itself is not moved by it, so the next record steps from the
                    // first hour. With timeDelta 0 both halves share one hour.
                    sportData1.mEndUTCTime = endUTCTime + timeDelta * 60 * 60 * 1000;
                    sportData1.mStartUTCTime = sportData1.mEndUTCTime - 3600000L + 1;

                    // The second value is byte 2 shifted up two bits plus the top two bits of byte
                    // 3; for example 0x40, 0xC0 gives 256 | 3 = 259.
                    sportData1.mCalories = (raw.rawData[2] & 0xFF) << 2;
                    sportData1.mCalories |= (raw.rawData[3] & 0xC0) >> 6;

                    // Merge with the run entry of the same hour, if there is one.
                    lastIndex = glanceDevice.getLogData().getRunData().size() - 1;
                    if (lastIndex >= 0) {
                        GlanceStatus.SportData lastSportData = glanceDevice.getLogData()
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
                    // The summary covers the whole local day containing the hour before the start
                    // record: its start is that day's midnight plus 1 ms and its end the next
                    // midnight. It uses endUTCTimeOrginal, the start time before any hourly
                    // advance, so it does not move with the hourly records.
                    sportData.mStartUTCTime = getStartOfDay(endUTCTimeOrginal - 3600000L) + 1;
                    sportData.mEndUTCTime = getEndOfDay(endUTCTimeOrginal - 3600000L);

                    // Calories are 15 bits: byte 0 bits 4..0, then byte 1, then byte 2 bits 7..6.
                    // Distance is 14 bits from byte 2 bits 5..0 and byte 3, then multiplied by 10;
                    // for example distance bytes 0x01, 0x2C give 300, stored as 3000.
                    sportData.mCalories = (raw.rawData[0] & 0x1F) << 10;
                    sportData.mCalories |= (raw.rawData[1] & 0xFF) << 2;
                    sportData.mCalories |= (raw.rawData[2] & 0xC0) >> 6;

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
     * True when the list exists and every slot holds raw bytes. An empty list counts as complete
     * only when acceptZero is true; the log parsers pass false for partial arrays, so an empty or
     * missing resend never counts as done, and true for main arrays.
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


	//return index of the first entry without raw data, or -1 if none is missing
		public int getMissedSeq( ArrayList<GlanceStatus.RawData> RawDataArray )
	{
		if (RawDataArray == null){
			Log.e(TAG, String.format("getMissedSeq RawDataArray is null"));
			return -1;
		}
		
		int missedSeq = -1;
		// The result is a list index, not a device sequence number; the debug log adds 1 to it
		// because its device numbering starts at 1.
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
	 * Moves resent records into their slots: each partial entry's mSeq is the main-array index it
	 * belongs to, set when the resend packet was parsed. Entries whose mSeq is at or past the main
	 * size, or that hold no bytes, are logged and skipped; the bytes are copied into a new array,
	 * so the main slot does not share the partial entry's array.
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
		if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0)
			if (data.length == 5)
				isDataLenValid = true;
		// The header is told apart from data packets by length alone: 5 bytes for version 0 and 6
		// for version 1 never match a data packet length (7, 13 or 19 for version 0; 7, 11, 15 or
		// 19 for version 1).
		if (protocolVersion == 1)
			if (data.length == 6	)
				isDataLenValid = true;

		if (data != null &&  isDataLenValid && data[0] == ID_REPLY_GET_LOG_DATA)
		{
			if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
				// A header that arrives while mMissedSeq is set answers a resend request: it opens
				// a partial session with its own count and CRC and leaves RawDataArray and the
				// main counters as they are.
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
						
					// One empty slot per announced partial record; these slots are filled in
					// arrival order through mPartialSeqLogIndex, not by sequence number.
					glanceDevice.getLogData().PartialRawDataArray = new ArrayList<GlanceStatus.RawData>();
					for ( int ii = 0; ii < glanceDevice.getLogData().mPartialSeqTotalCount; ii++ ){
						GlanceStatus sport = new GlanceStatus();
						GlanceStatus.RawData sportRawData = sport. new RawData();
						glanceDevice.getLogData().PartialRawDataArray.add( sportRawData );
					}
				}
				else{
					// A header with no resend pending starts a new transfer: resetLogData clears
					// earlier state, then mTotalCount slots are built, each preset with its own
					// index as mSeq and no raw bytes, so gaps can be found later.
					glanceDevice.resetLogData();
					glanceDevice.getLogData().mCrc16 = ((data[4] & 0xFF) << 8) | (data[3] & 0xFF);
					glanceDevice.getLogData().mTotalCount = ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
					// With mCurrentSeq at -1, mCurrentSeq + 1 reads as zero records seen, which
					// keeps the end-of-transfer test from firing on the header itself when records
					// are announced.
					glanceDevice.getLogData().mCurrentSeq= -1;  // start from -1
					Log.e(TAG, "parseReplyGetLogDataPacket mCrc16:" + glanceDevice.getLogData().mCrc16);
					Log.e(TAG, "parseReplyGetLogDataPacket mTotalCount:" + glanceDevice.getLogData().mTotalCount);

					if(glanceDevice.getLogData().mTotalCount > 0xffff)
						glanceDevice.getLogData().mTotalCount=0xffff;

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
				// In version 1 a failing status on the header resets the log and returns it at
				// once, with mRet carrying the mapped error.
				if (status != 0) {
					Log.e(TAG, "parseReplyGetLogDataPacket Device returns error=" + status);
					glanceDevice.resetLogData();
					glanceDevice.getLogData().mRet = parseErrorResponse(status);
					return glanceDevice.getLogData();
				}
				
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
			if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
				// Version 0 data packets carry one to three 6-byte entries after the id, hence
				// lengths 7, 13 and 19; each entry has its own little-endian sequence number.
				if (glanceDevice.getLogData() != null && glanceDevice.getLogData().PartialRawDataArray != null &&
						(data != null && (data.length == 13 || data.length == 7 || data.length == 19) && data[0] == ID_REPLY_GET_LOG_DATA)) {
					byte pdu[];

					for (int ii = 1; ii < data.length ; ii += 6 ) { // each entry: seq (2 bytes) + raw data (4 bytes)
						int mSeq;
						pdu = new byte[6];

						System.arraycopy(data, ii, pdu, 0, pdu.length);

						Log.d(TAG, String.format("partial raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3], pdu[4], pdu[5]));

						mSeq = ((pdu[1] & 0xFF) << 8) | (pdu[0] & 0xFF);

						Log.d(TAG, "mSeq="+mSeq+", mPartialSeqLogIndex=" + glanceDevice.getLogData().mPartialSeqLogIndex + ", array size=" + glanceDevice.getLogData().PartialRawDataArray.size());

						// Entries beyond the announced partial count are dropped but still
						// counted, which lets mPartialSeqLogIndex reach the total and close the
						// session.
						if ( glanceDevice.getLogData().mPartialSeqLogIndex < glanceDevice.getLogData().PartialRawDataArray.size()) {
							GlanceStatus.RawData sportRawData = glanceDevice.getLogData().PartialRawDataArray.get(glanceDevice.getLogData().mPartialSeqLogIndex);
							sportRawData.mSeq = mSeq;
							sportRawData.rawData = new byte[4];
							System.arraycopy(pdu, 2, sportRawData.rawData, 0, sportRawData.rawData.length);
						}

						glanceDevice.getLogData().mPartialSeqLogIndex++;            
					}
				} else if (glanceDevice.getLogData() != null && glanceDevice.getLogData().RawDataArray != null &&
						(data != null && (data.length == 13 || data.length == 7 || data.length == 19) && data[0] == ID_REPLY_GET_LOG_DATA)) {
					byte pdu[];

					for (int ii = 1; ii < data.length ; ii += 6 ) { // each entry: seq (2 bytes) + raw data (4 bytes)
						int mSeq;
						pdu = new byte[6];

						System.arraycopy(data, ii, pdu, 0, pdu.length);

						Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3], pdu[4], pdu[5]));

						mSeq = ((pdu[1] & 0xFF) << 8) | (pdu[0] & 0xFF);

						Log.d(TAG, "mSeq="+mSeq+", array size=" + glanceDevice.getLogData().RawDataArray.size());

						// In a full transfer each entry goes to the slot named by its sequence
						// number, so out-of-order packets land correctly; a number at or past the
						// slot count is dropped but still advances mCurrentSeq and
						// mCurrentLogIndex.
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
					// A malformed packet resets the log and returns ERROR_INCORRECT_RESPONSE_LEN,
					// except when a log object exists without a slot array, meaning no header was
					// seen; then it only logs and continues to the checks below.
					if (glanceDevice.getLogData() == null || glanceDevice.getLogData().RawDataArray != null) {
						Log.e(TAG, "parseReplyGetLogDataPacket  ERROR_INCORRECT_RESPONSE_LEN");
						glanceDevice.resetLogData();
						glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
						return glanceDevice.getLogData();
					}
					Log.e(TAG, "parseReplyGetLogDataPacket  RawDataArray is null");
				}
			} else if (protocolVersion == 1) {

				if (glanceDevice.getLogData() != null && glanceDevice.getLogData().PartialRawDataArray != null &&
						(data != null && (data.length == 7 || data.length == 11 || data.length == 15 || data.length == 19) && data[0] == ID_REPLY_GET_LOG_DATA)) {
					GlanceStatus.LogData logData = glanceDevice.getLogData();
					// Version 1 data packets number the packet, not each entry: bytes 1 and 2 are
					// a little-endian packet sequence and one to four 4-byte records follow, hence
					// lengths 7, 11, 15 and 19.
					int packetSeq = ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
					byte pdu[];

					for (int ii = 3; ii < data.length ; ii += 4 ) { // packet seq (2 bytes) followed by 4-byte raw data entries
						pdu = new byte[4];
						System.arraycopy(data, ii, pdu, 0, pdu.length);

						Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3]));

						// The entry's place in its own packet, as in a first-pass packet below.
						int mSeq = ((packetSeq-1)*4) + (ii-3)/4;

						Log.d(TAG, "mSeq="+mSeq+", mPartialSeqLogIndex=" + logData.mPartialSeqLogIndex + ", array size=" + logData.PartialRawDataArray.size());

						// Partial records are stored by arrival order; extra records past the
						// partial array size are dropped but still advance both counters.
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
						(data != null && (data.length == 7 || data.length == 11 || data.length == 15 || data.length == 19) && data[0] == ID_REPLY_GET_LOG_DATA)) {
					GlanceStatus.LogData logData = glanceDevice.getLogData();
					int packetSeq = ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
					int sportDataIndex = 0;
					byte pdu[];

					for (int ii = 3; ii < data.length ; ii += 4 ) { // packet seq (2 bytes) followed by 4-byte raw data entries
						pdu = new byte[4];
						System.arraycopy(data, ii, pdu, 0, pdu.length);

						Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3]));

						// Version 1 packets carry a 1-based packet number and four entries each.
						// For example, packetSeq 3 with sportDataIndex 2 lands at (3-1)*4+2 = 10. A
						// packetSeq of 0 gives a negative index, which the range check drops.
						int mSeq = ((packetSeq-1)*4) + sportDataIndex;

						Log.d(TAG, "sportdataIndex=" + (sportDataIndex) + ", mCurrentLogIndex=" + logData.mCurrentLogIndex);
						Log.d(TAG, "mSeq="+mSeq+", array size=" + glanceDevice.getLogData().RawDataArray.size());								

						if (mSeq >= 0 && mSeq < logData.RawDataArray.size()) {  
							GlanceStatus.RawData sportRawData = logData.RawDataArray.get(mSeq);
							sportRawData.mSeq = mSeq;
							sportRawData.rawData = new byte[4];
							System.arraycopy(pdu, 0, sportRawData.rawData, 0, sportRawData.rawData.length);
						}

						// mCurrentSeq follows the last slot written, so after the final packet
						// mCurrentSeq + 1 reaches mTotalCount even if earlier packets were lost.
						logData.mCurrentSeq = mSeq;
						logData.mCurrentLogIndex++;
						sportDataIndex++;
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

		// The partial-session check runs on every packet. It finishes the session when every
		// partial slot is filled or when as many entries as announced have arrived; only then is
		// the CRC of the partial records compared with the partial header's CRC.
		boolean isReceivedAllPartialRawData = isReceivedAllRawData(glanceDevice.getLogData().PartialRawDataArray, false);

		Log.d(TAG, "parseReplyGetLogDataPacket  isReceivedAllPartialRawData="+isReceivedAllPartialRawData+", "+
				" mPartialSeqLogIndex="+ glanceDevice.getLogData().mPartialSeqLogIndex+", "+
				" mPartialSeqTotalCount="+ glanceDevice.getLogData().mPartialSeqTotalCount);

		// After a finished partial session the index is -1 and the count 0, so this test stays
		// false until the next partial header sets the index to 0.
		if ( isReceivedAllPartialRawData || glanceDevice.getLogData().mPartialSeqLogIndex >=  glanceDevice.getLogData().mPartialSeqTotalCount) 
		{
			int calcCrc16 = Utils.Crc16(glanceDevice.getLogData().PartialRawDataArray);
			Log.d(TAG, String.format("CHECKSUM parseReplyGetLogDataPacket Calc Partial CRC16 0x%04x", calcCrc16));
			Log.d(TAG, String.format("CHECKSUM parseReplyGetLogDataPacket Device Partial CRC16 0x%04x", glanceDevice.getLogData().mPartialSeqCrc16));

			// On a mismatch the partial array stays in place and mMissedSeq is recomputed from the
			// main array, pointing at the range to request again. Once mRetry passes
			// MAX_GET_LOG_DATA_TRY the transfer ends with ERROR_INCORRECT_CHECKSUM and mMissedSeq
			// -1, so the next header starts a new full transfer.
			if (calcCrc16 != glanceDevice.getLogData().mPartialSeqCrc16) {
				glanceDevice.getLogData().mRetry++;
				
				if(glanceDevice.getLogData().mRetry <= MAX_GET_LOG_DATA_TRY)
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

			// A matching partial CRC moves the records into RawDataArray and closes the partial
			// session, so later packets take the full-transfer path again.
			copyPartialRawToRawData(glanceDevice.getLogData().PartialRawDataArray, glanceDevice.getLogData().RawDataArray);

			glanceDevice.getLogData().PartialRawDataArray = null;
			glanceDevice.getLogData().mPartialSeqTotalCount = 0;
			glanceDevice.getLogData().mPartialSeqLogIndex = -1;

			// Remaining gaps end this call with mMissedSeq pointing at the next empty slot; a non
			// -1 mMissedSeq makes the next header open another partial session.
			if ( isReceivedAllRawData(glanceDevice.getLogData().RawDataArray, true) == false ) {
				glanceDevice.getLogData().mMissedSeq = getMissedSeq(glanceDevice.getLogData().RawDataArray);   
				Log.e(TAG, "Found missed seq packet no:"+glanceDevice.getLogData().mMissedSeq);
				return  glanceDevice.getLogData();
			}
		}

		boolean isReceivedAllRawData = isReceivedAllRawData(glanceDevice.getLogData().RawDataArray, true);

		Log.d(TAG, "parseReplyGetLogDataPacket  mCurrentLogIndex="+glanceDevice.getLogData().mCurrentLogIndex+","+"mCurrentSeq="+glanceDevice.getLogData().mCurrentSeq+",  mTotalCount="+ glanceDevice.getLogData().mTotalCount+",  isReceivedAllRawData="+isReceivedAllRawData);

		// The transfer is done when every slot is filled or the counters show the last entry has
		// passed. In the second case gaps remain and lead to a resend. Resent entries add to the
		// arrival count too, so that count is not tested while a resend is still arriving.
		if ( (isReceivedAllRawData == true)
				|| (glanceDevice.getLogData().PartialRawDataArray == null && glanceDevice.getLogData().mCurrentLogIndex >= glanceDevice.getLogData().mTotalCount)
				|| ( glanceDevice.getLogData().mCurrentSeq + 1 >= glanceDevice.getLogData().mTotalCount) )
		{
			if (isReceivedAllRawData){
				glanceDevice.getLogData().mMissedSeq = -1;  
				// The CRC over all slots decides whether the raw records are converted into sport
				// entries; on a mismatch the error is reported and no conversion runs.
				int calcCrc16 = Utils.Crc16(glanceDevice.getLogData().RawDataArray);
				Log.d(TAG, String.format("CHECKSUM parseReplyGetLogDataPacket Calc CRC16 0x%04x", calcCrc16));							
				Log.d(TAG, String.format("CHECKSUM parseReplyGetLogDataPacket Device CRC16 0x%04x", glanceDevice.getLogData().mCrc16));							

				if ( calcCrc16 == glanceDevice.getLogData().mCrc16 ) {
					convertPduToLogData( glanceDevice );
					glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
				}	else {
					Log.e(TAG, "parseReplyGetLogDataPacket  ERROR_INCORRECT_CHECKSUM");		
					glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
				}

				return  glanceDevice.getLogData();
			}
			else{  // begin to resend
				// Gaps remain after the last packet: mCurrentSeq returns to -1 and mMissedSeq
				// names the first empty slot, so the next header opens a partial session for the
				// resend.
				glanceDevice.getLogData().mCurrentSeq = -1;
				glanceDevice.getLogData().mMissedSeq = getMissedSeq(glanceDevice.getLogData().RawDataArray);   

				// missPacketSeq converts the slot into a 0-based packet index at four records per
				// packet; for example slot 10 gives 2.
				int missPacketSeq = glanceDevice.getLogData().mMissedSeq/4;

				Log.e(TAG, "Done, Found missed seq packet no:"+glanceDevice.getLogData().mMissedSeq + ", missPacketSeq="+missPacketSeq);
				return  glanceDevice.getLogData();
			}
		}	

		return  null;  // wait for more packets
	}
	
	/**
	 * Builds a one-minute sleep record from a 4-byte entry: bytes 0 and 1 are a big-endian maximum
	 * RMS and bytes 2 and 3 a big-endian average RMS. The record covers minute startTimeIndex
	 * after startUTCTime, starting 1 ms into it; for example index 2 with start T spans T +
	 * 120,001 to T + 180,000.
	 */
	public GlanceStatus.SleepData parserSleepData(byte[] data, long startUTCTime, int startTimeIndex){

		if (null == data || data.length != 4) {
			Log.e(TAG, "parserSleepData data is null or data length is not equal 4");
		}

		String logString = "";
		for (int ii = 0; ii < data.length; ii++) {
			logString += String.format(", 0x%02x", data[ii]);
		}

		GlanceStatus.SleepData sleepData = (new GlanceStatus()).new SleepData();

		long maxRmsValue = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		long avgRmsValue = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);

		sleepData.setSleepStatus(avgRmsValue, maxRmsValue);

		sleepData.mEndUTCTime = startUTCTime + (startTimeIndex * 60 * 1000) + 60 * 1000;
		sleepData.mStartUTCTime = startUTCTime + (startTimeIndex * 60 * 1000) + 1;

		return sleepData;
	}

	/**
	 * Builds a one-minute record from an activity value already extracted, passing 0 as the
	 * maximum; it spans startUTCTime + 1 ms to startUTCTime + 60,000 ms, and the caller advances
	 * the clock between calls.
	 */
	public GlanceStatus.SleepData parserSleepDataV2(long avgRmsValue, long startUTCTime) {
		GlanceStatus.SleepData sleepData = (new GlanceStatus()).new SleepData();

		sleepData.setSleepStatus(avgRmsValue, 0);

		sleepData.mEndUTCTime = startUTCTime + (1 * 60 * 1000);
		sleepData.mStartUTCTime = startUTCTime + 1;

		return sleepData;
	}

	// Each pair of bytes holds a 9-bit elapsed minute count: 8 bits from the first byte
	// and the top bit of the second byte.
	private int[] parserElapsedTime(byte[] data) {
		// Example: bytes 0x01, 0x80 give (1 << 1) | 1 = 3 minutes. Nine bits allow 0 to 511
		// minutes per half.
		int[] pdu;

		if (null == data || data.length != 4) {
			Log.e(TAG, "parserElapsedTime data is null or data length is not equal 4");
			return null;
		}

		pdu = new int[2];

		pdu[0] = ((data[0] & 0xFF) << 1) | ((data[1] & 0x80) >> 7);
		pdu[1] = ((data[2] & 0xFF) << 1) | ((data[3] & 0x80) >> 7);

		return pdu;
	}

	// The activity count is the lower 7 bits of the second byte of each pair.
	private int parserSleepActCount(byte[] data, int index) {
		// Index 0 reads byte 1 and index 1 reads byte 3; an index past the data returns 0 instead
		// of throwing.
		if (null == data || data.length < (1 + index * 2 + 1)) {
			return 0;
		}

		return (data[1 + index * 2] & 0x7F);
	}

	/**
	 * Expands the sleep raw records into one SleepData per minute. A 0xFE record starts a session
	 * and sets the clock; every other record holds two halves, each with elapsed minutes and an
	 * activity count, and each minute becomes one record while the clock advances a minute.
	 * postProcessSleepData then runs on the collected list.
	 */
	public void convertSleepPduToLogData(GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion) {
		ArrayList<GlanceStatus.RawData> RawDataArray = glanceDevice.getSleepLogData().RawDataArray;

		long startUTCTime = 0;
		int jj;
		GlanceStatus.SleepData sleepData;
		boolean isFirstRecordInSession = false;

		for (int ii = 0; ii < RawDataArray.size(); ii++) {
			GlanceStatus.RawData raw = RawDataArray.get(ii);

			// 0xFE marks the start-time header of a sleep session
			if (raw.rawData[0] == (byte) 0xFE) {
				// A zero start time means the records that follow are skipped, with an error log,
				// until the next valid header.
				startUTCTime = parserSleepDataStartTime(raw.rawData);

				//need write sleep timestamp to the glance device.
				if (startUTCTime != 0)
					glanceDevice.setAckSleepTimeStamp(raw.rawData);

				// The flag makes the next stored record the session's first and lets it close the
				// previous session.
				isFirstRecordInSession = true;
			} else if (startUTCTime != 0) {
				int[] elapsedTime = parserElapsedTime(raw.rawData);
				if (elapsedTime != null){
					for(int kk=0; kk<elapsedTime.length; kk++){
						if((long)(elapsedTime[kk]) > 0){
							// Only the last minute of each half gets the half's activity count;
							// the earlier minutes get 0. Example: a half of 3 minutes with count 5
							// yields records with 0, 0 and 5 and moves the clock 3 minutes. A half
							// of 0 minutes adds nothing.
							for(jj=0; jj<(long)(elapsedTime[kk]); jj++){

								int sleepActCount = 0;
								if (jj == (long)(elapsedTime[kk]) -1){
									sleepActCount = parserSleepActCount(raw.rawData,kk);
								}

								sleepData = parserSleepDataV2(sleepActCount, startUTCTime);
								if (isFirstRecordInSession == true) {
										isFirstRecordInSession = false;
										sleepData.mFirstRecordInSession = true;
										// A new session's first record closes the previous session
										// by flagging the last stored record, if there is one.
										if (glanceDevice.getSleepLogData().getSleepData() != null && glanceDevice.getSleepLogData().getSleepData().size() > 0) {
											glanceDevice.getSleepLogData().getSleepData().get(glanceDevice.getSleepLogData().getSleepData().size() - 1).mEndRecordInSession = true;
										}
								}
								glanceDevice.getSleepLogData().getSleepData().add(sleepData);
								startUTCTime += (1 * 60 * 1000);
							}
						}
					}
				}
			} else if (startUTCTime == 0) {
				Log.e(TAG, "convertSleepPduToLogData startUTCTime is zero");
			}
		}

		// The final stored record closes the last session, but only when more than one record
		// exists; a lone record keeps its flags as set.
		if (glanceDevice.getSleepLogData().getSleepData() != null && glanceDevice.getSleepLogData().getSleepData().size() > 1) {// Is there posibility when only one record in sleep record buffer
			glanceDevice.getSleepLogData().getSleepData().get(glanceDevice.getSleepLogData().getSleepData().size() - 1).mEndRecordInSession = true;
		}

		glanceDevice.getSleepLogData().postProcessSleepData();
	}

	/**
	 * Decodes a sleep start record. Byte 0 is the 0xFE marker and is not read. The high nibble of
	 * byte 1 is the year offset from 2016 and its low nibble the month; byte 2's top five bits are
	 * the day; the hour is byte 2's low three bits over byte 3's top two; the minute is byte 3's
	 * low six bits. Example: 0x15, 0x7A, 0x9E give 2017, month 5, day 15, 10:30.
	 */
	public long parserSleepDataStartTime(byte[] data) {
		int year = 2016 + ((data[1] & 0xF0) >> 4);
		int month = data[1] & 0x0F;
		int day = (data[2] & 0xF8) >> 3;
		int hour = ((data[2] & 0x07) << 2) | ((data[3] & 0xC0) >> 6);
		int min = data[3] & 0x3F;

		long startUTCTime = Utils.convertTimeToTimestamp(year, month, day, hour, min);

		Log.d(TAG, "parserSleepDataStartTime startUTCTime:" +startUTCTime);

		return startUTCTime;
	}
    
    /*
     * Parses a reply to the sleep log request. A header packet carries the record count and the CRC16,
     * the following packets carry the raw records, either for the whole log or for a resent part of it.
     * Returns null while more packets are expected.
     */
    public GlanceStatus.SleepLogData parseReplyGetSleepLogDataPacket(byte[] data, GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion){
    	boolean isDataLenValid = false;
    	
    	if(protocolVersion == PROTOCOL_UNKNOWN ||
			protocolVersion == 0){
    		if(data.length == 5)
    			isDataLenValid = true;
    	}else if(protocolVersion == 1){
    		if(data.length == 6)
    			isDataLenValid = true;
    	}
    	
    	if(data != null && isDataLenValid && data[0] == ID_REPLY_GET_SLEEP_LOG_DATA)
    	{
    		// header packet
			if(protocolVersion == PROTOCOL_UNKNOWN ||
				protocolVersion == 0){
				// A header while mMissedSeq is set opens a partial session for a resend, as in the
				// activity log; the main slot array and its CRC stay untouched.
				if(glanceDevice.getSleepLogData()!=null && glanceDevice.getSleepLogData().mMissedSeq != -1){
		    		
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
		        	
		        	glanceDevice.getSleepLogData().PartialRawDataArray = new ArrayList<GlanceStatus.RawData>();
			     	
		            for(int ii=0;ii<glanceDevice.getSleepLogData().mPartialSeqTotalCount;ii++){
		            	GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
		            	glanceDevice.getSleepLogData().PartialRawDataArray.add(rawData);
		            }
		    	}else{
		    		// A header with no resend pending resets the sleep log and allocates
		    		// mTotalCount empty slots, each preset with its index as mSeq.
		    		glanceDevice.resetSleepLogData();
		    		
		        	glanceDevice.getSleepLogData().mCrc16 = ((data[4] & 0xFF)<<8)|(data[3] & 0xFF);
		        	glanceDevice.getSleepLogData().mTotalCount = ((data[2] & 0xFF)<<8)|(data[1] & 0xFF);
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
			}else if(protocolVersion == 1){
				int status = data[1];
				
				// A nonzero header status resets the sleep log and returns it at once with the
				// mapped error in mRet.
				if(status != 0){
					Log.e(TAG, "parseReplyGetSleepLogDataPacket Device returns error=" + status);
					
					glanceDevice.resetSleepLogData();
					
					glanceDevice.getSleepLogData().mRet = parseErrorResponse(status);
					return glanceDevice.getSleepLogData();
				}
				
				if(glanceDevice.getSleepLogData()!=null && glanceDevice.getSleepLogData().mMissedSeq != -1){
		    		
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
    	}else if(protocolVersion == PROTOCOL_UNKNOWN ||
			protocolVersion == 0){
	    	// data packets of six bytes each: 2 bytes sequence number, 4 bytes raw data
	    	if((glanceDevice.getSleepLogData()!=null && glanceDevice.getSleepLogData().PartialRawDataArray != null) &&
	    			(data != null && (data.length == 13 || data.length == 7 || data.length == 19)) &&
	    			data[0] == ID_REPLY_GET_SLEEP_LOG_DATA){
		    	
	    		// Version 0 data packets carry one to three 6-byte entries: a little-endian
	    		// sequence number followed by four raw bytes.
	    		for(int ii=1;ii<data.length;ii+=6){
		    		byte[] pdu = new byte[6];
		    		
		    		System.arraycopy(data, ii, pdu, 0, pdu.length);
		    		
		            Log.d(TAG, String.format("partial raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3], pdu[4], pdu[5]));
		    		
		            int mSeq = ((pdu[1] & 0xFF) << 8) | (pdu[0] & 0xFF);
		            
		            Log.d(TAG, "mSeq=" + mSeq + ", mPartialSeqLogIndex=" + glanceDevice.getSleepLogData().mPartialSeqLogIndex + ", array size=" + glanceDevice.getSleepLogData().PartialRawDataArray.size());
					// Entries past the partial array size are dropped but still counted, so the
					// partial session can still reach its total.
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
	    			data[0] == ID_REPLY_GET_SLEEP_LOG_DATA){
		    	
		    	for(int ii=1;ii<data.length;ii+=6){
		    		byte[] pdu = new byte[6];
		    		
		    		System.arraycopy(data, ii, pdu, 0, pdu.length);
		    		
		            Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3], pdu[4], pdu[5]));
		    		
		            int mSeq = ((pdu[1] & 0xFF) << 8) | (pdu[0] & 0xFF);
		            
		            Log.d(TAG, "mSeq=" + mSeq + ", array size=" + glanceDevice.getSleepLogData().RawDataArray.size());
					// Each entry lands in the slot its sequence number names, so packets may
					// arrive out of order; numbers past the slot count are dropped.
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
	    		// Same rule as the activity log written the other way round: a log object with no
	    		// slot array only logs, and anything else resets the sleep log with
	    		// ERROR_INCORRECT_RESPONSE_LEN.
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
	    			data[0] == ID_REPLY_GET_SLEEP_LOG_DATA){
		    	
		    	int ii, seq;
		    	byte[] pdu = new byte[4];
				
				int mSeq = 0;
		    	
		    	GlanceStatus.SleepLogData sleepLogData = glanceDevice.getSleepLogData();
		    	
		    	// Version 1 packets carry a little-endian 1-based packet number in bytes 1 and 2,
		    	// followed by one to four 4-byte records.
		    	seq = ((data[2] & 0xFF)<<8)|(data[1] & 0xFF);
			    for (ii = 3; ii < data.length; ii+=4) {
			    	
			    	System.arraycopy(data, ii, pdu, 0, pdu.length);
			    	
			    	// 0xFE records are session headers and are logged raw; other records are
			    	// logged with their two minute counts and activity values decoded the same way
			    	// as parserElapsedTime and parserSleepActCount.
			    	if((pdu[0] & 0xFF) == 0xFE){
			    		Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3]));
			    	}else{
			    		Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, %d mins, %d, %d mins, %d", pdu[0], pdu[1], pdu[2], pdu[3], ((pdu[0] & 0xFF)<<1)|((pdu[1] & 0x80)>>7), (pdu[1] & 0x7F), ((pdu[2] & 0xFF)<<1)|((pdu[3] & 0x80)>>7), (pdu[3] & 0x7F)));
			    	}
							
					// Unlike the full log, partial records are stored by arrival order in
					// mPartialSeqLogIndex, while mSeq comes from the packet number and the place in
					// the packet. For example, seq 2 at position 1 gives mSeq 5.
					mSeq = (seq - 1)*4 + (ii - 3)/4;
					
					Log.d(TAG, "mSeq=" + mSeq + ", mPartialSeqLogIndex=" + sleepLogData.mPartialSeqLogIndex + ", array size=" + sleepLogData.PartialRawDataArray.size());
					if(sleepLogData.mPartialSeqLogIndex < sleepLogData.PartialRawDataArray.size()){
					    GlanceStatus.RawData sleepRawData = sleepLogData.PartialRawDataArray.get(sleepLogData.mPartialSeqLogIndex);
					    		    	
						sleepRawData.mSeq = mSeq;
						
						sleepRawData.rawData = new byte[4];
						
						System.arraycopy(pdu, 0, sleepRawData.rawData, 0, sleepRawData.rawData.length);
					}
						
					sleepLogData.mPartialSeqLogIndex++;
					sleepLogData.mCurrentLogIndex++;
			    }
		    	
	    	}else if((glanceDevice.getSleepLogData()!=null && glanceDevice.getSleepLogData().RawDataArray != null) &&
	    			(data != null && (data.length == 7 || data.length == 11 || data.length == 15 || data.length == 19)) &&
	    			data[0] == ID_REPLY_GET_SLEEP_LOG_DATA){
		    	
		    	int ii, seq, Sleep_GLog_Index;
		    	byte[] pdu = new byte[4];
				
				int mSeq = 0;
		    	
		    	Sleep_GLog_Index = 0;
		    	
		    	GlanceStatus.SleepLogData sleepLogData = glanceDevice.getSleepLogData();
		    	
		    	seq = ((data[2] & 0xFF)<<8)|(data[1] & 0xFF);
			    for (ii = 3; ii < data.length; ii+=4) {
			    	
			    	System.arraycopy(data, ii, pdu, 0, pdu.length);
			    	
			    	if((pdu[0] & 0xFF) == 0xFE){
			    		Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x", pdu[0], pdu[1], pdu[2], pdu[3]));
			    	}else{
			    		Log.d(TAG, String.format("raw data 0x%02x, 0x%02x, 0x%02x, 0x%02x, %d mins, %d, %d mins, %d", pdu[0], pdu[1], pdu[2], pdu[3], ((pdu[0] & 0xFF)<<1)|((pdu[1] & 0x80)>>7), (pdu[1] & 0x7F), ((pdu[2] & 0xFF)<<1)|((pdu[3] & 0x80)>>7), (pdu[3] & 0x7F)));
			    	}
							
					// Sleep_GLog_Index counts records within this packet, so packet 3 record 0
					// lands in slot 8; a packet number of 0 gives a negative slot, which the range
					// test drops.
					mSeq = (seq - 1)*4 + Sleep_GLog_Index;
					
					Log.d(TAG, "parseSleep, mCurrentLogIndex=" + sleepLogData.mCurrentLogIndex + ", sleepIndex=" + Sleep_GLog_Index);
					Log.d(TAG, "mSeq=" + mSeq + ", array size=" + sleepLogData.RawDataArray.size());
					if(mSeq>=0 && mSeq < sleepLogData.RawDataArray.size()){
					    GlanceStatus.RawData sleepRawData = sleepLogData.RawDataArray.get(mSeq);
					    		    	
						sleepRawData.mSeq = mSeq;
						
						sleepRawData.rawData = new byte[4];
						
						System.arraycopy(pdu, 0, sleepRawData.rawData, 0, sleepRawData.rawData.length);
					}
		    		
					// mCurrentSeq tracks the last slot computed, so after the final packet
					// mCurrentSeq + 1 reaches mTotalCount even if earlier packets were lost.
					sleepLogData.mCurrentSeq = mSeq;
					sleepLogData.mCurrentLogIndex++;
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
		
		// The partial-session check mirrors the activity log: it finishes when every partial slot
		// is filled or enough records arrived, then compares the partial CRC.
		boolean isReceivedAllPartialRawData = isReceivedAllRawData(glanceDevice.getSleepLogData().PartialRawDataArray, false);
		
		Log.d(TAG, "parseReplyGetSleepLogDataPacket  isReceivedAllPartialRawData=" + isReceivedAllPartialRawData + ",  mPartialSeqLogIndex=" + glanceDevice.getSleepLogData().mPartialSeqLogIndex + ",  mPartialSeqTotalCount=" + glanceDevice.getSleepLogData().mPartialSeqTotalCount);
		
		if(isReceivedAllPartialRawData || glanceDevice.getSleepLogData().mPartialSeqLogIndex >= glanceDevice.getSleepLogData().mPartialSeqTotalCount){
        	
    		int iCrc = Utils.Crc16(glanceDevice.getSleepLogData().PartialRawDataArray);
        	
            Log.d(TAG, String.format("CHECKSUM parseReplyGetSleepLogDataPacket Calc Partial CRC16 0x%04x", iCrc));
            
            Log.d(TAG, String.format("CHECKSUM parseReplyGetSleepLogDataPacket Device Partial CRC16 0x%04x", glanceDevice.getSleepLogData().mPartialSeqCrc16));
            
        	// On a CRC mismatch mMissedSeq is recomputed from the main array so the same range can
        	// be requested again; past MAX_GET_LOG_DATA_TRY the sleep log ends with
        	// ERROR_INCORRECT_CHECKSUM and its raw data is flushed.
        	if(iCrc != glanceDevice.getSleepLogData().mPartialSeqCrc16){
        		
        		glanceDevice.getSleepLogData().mRetry++;
        		
            	if(glanceDevice.getSleepLogData().mRetry <= MAX_GET_LOG_DATA_TRY){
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
            	return glanceDevice.getSleepLogData();
        	}
        	
        	copyPartialRawToRawData(glanceDevice.getSleepLogData().PartialRawDataArray, glanceDevice.getSleepLogData().RawDataArray);
        	
        	glanceDevice.getSleepLogData().PartialRawDataArray = null;
        	glanceDevice.getSleepLogData().mPartialSeqTotalCount = 0;
        	glanceDevice.getSleepLogData().mPartialSeqLogIndex = -1;
        	// Here mRetry is cleared after a good partial session, so the retry limit counts
        	// mismatches of the current resend range only.
        	glanceDevice.getSleepLogData().mRetry = 0;
        	
        	if(!isReceivedAllRawData(glanceDevice.getSleepLogData().RawDataArray, true)){
        		
        		glanceDevice.getSleepLogData().mMissedSeq = getMissedSeq(glanceDevice.getSleepLogData().RawDataArray);
        		Log.e(TAG, "Partial Found missed seq packet no:" + glanceDevice.getSleepLogData().mMissedSeq);
				
				return glanceDevice.getSleepLogData();
        	}
        }
		
		boolean isReceivedAllRawData = isReceivedAllRawData(glanceDevice.getSleepLogData().RawDataArray, true);
		
		Log.d(TAG, "parseReplyGetSleepLogDataPacket  mCurrentLogIndex=" + glanceDevice.getSleepLogData().mCurrentLogIndex + ",mCurrentSeq=" + glanceDevice.getSleepLogData().mCurrentSeq + ",  mTotalCount=" + glanceDevice.getSleepLogData().mTotalCount + ",  isReceivedAllRawData=" + isReceivedAllRawData);
		
		// Wait only while all three hold. For example, with mTotalCount 10, once seq 9 arrives
		// mCurrentSeq + 1 is no longer below 10, so waiting stops even if gaps remain. Resent
		// records add to mCurrentLogIndex too, so a resend still arriving always waits.
		if((!isReceivedAllRawData &&
				(glanceDevice.getSleepLogData().PartialRawDataArray != null || glanceDevice.getSleepLogData().mCurrentLogIndex < glanceDevice.getSleepLogData().mTotalCount) &&
				(glanceDevice.getSleepLogData().mCurrentSeq + 1 < glanceDevice.getSleepLogData().mTotalCount)))
    	{
			return null;
    	}
		
    	// All slots are filled: the CRC over the whole array decides whether
    	// convertSleepPduToLogData runs; a mismatch only sets ERROR_INCORRECT_CHECKSUM.
    	if(isReceivedAllRawData)
    	{
    		glanceDevice.getSleepLogData().mMissedSeq = -1;
        	
        	int iCrc = Utils.Crc16(glanceDevice.getSleepLogData().RawDataArray);
        	
            Log.d(TAG, String.format("CHECKSUM parseReplyGetSleepLogDataPacket Calc CRC16 0x%04x", iCrc));
            
            Log.d(TAG, String.format("CHECKSUM parseReplyGetSleepLogDataPacket Device CRC16 0x%04x", glanceDevice.getSleepLogData().mCrc16));
            
        	if(iCrc == glanceDevice.getSleepLogData().mCrc16){
        		Log.d(TAG,"parseReplyGetSleepLogDataPacket Sleep data received");
				
				convertSleepPduToLogData(glanceDevice, protocolVersion);
        		
        		glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
        	}else{
        		Log.e(TAG,"parseReplyGetSleepLogDataPacket  ERROR_INCORRECT_CHECKSUM");
        		glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
        	}
        	return glanceDevice.getSleepLogData();
    	}else{
    		
    		// Gaps remain: mCurrentSeq is set to 0 rather than -1, and mMissedSeq names the first
    		// empty slot, so the next header opens a partial session.
    		glanceDevice.getSleepLogData().mCurrentSeq = 0;
    		
    		glanceDevice.getSleepLogData().mMissedSeq = getMissedSeq(glanceDevice.getSleepLogData().RawDataArray);
			Log.e(TAG, "Raw Found missed seq packet no:" + glanceDevice.getSleepLogData().mMissedSeq);
    		
			return glanceDevice.getSleepLogData();
    	}
    	
    }

    /**
     * Acknowledgement for the sleep log, matched on ID_REPLY_ACK_GET_SLEEP_LOG_DATA: the bare id
     * for versions -1 and 0, id plus status for version 1.
     */
    public GlanceStatus.ErrorResponse parseReplySetAckSleepGetLogDataPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isDataLenValid = false;
        switch (protocolVersion) {
            case PROTOCOL_UNKNOWN:
            case 0:
                if (data != null && data.length == 1) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if (data != null && data.length == 2) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        if (data != null && isDataLenValid == true && data[0] == ID_REPLY_ACK_GET_SLEEP_LOG_DATA) {
            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
                case 0:
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1: {
                    int status = data[1];
                    if (status == 0) {
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplySetAckSleepGetLogDataPacket " + "Device returns " + "error=" + status);
                        ret = parseErrorResponse(status);
                    }
                }
                break;
                default:
                    Log.e(TAG, "parseReplySetAckSleepGetLogDataPacket ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplySetAckSleepGetLogDataPacket " + "error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        return ret;
    }

    /**
     * Collects voltage log records over several packets and returns null until the end marker
     * arrives. Records are appended to the device's VoltageLogData; isDone tells whether the
     * previous transfer finished, so the next packet can start clean.
     */
    public GlanceStatus.VoltageLogData parseReplyGetVoltageLog(byte[] data, GlanceDeviceList.GlanceDevice glanceDevice) {
        // "DONE" marker packet
        if (data != null
                && data.length == 5
                && data[1] == 68
                && data[2] == 79
                && data[3] == 78
                && data[4] == 69
                && data[0] == ID_REPLY_GET_VOLTAGE_LOG_DATA) {
            Log.d(TAG, "Voltage Log: Received DONE");

            // A marker after a finished transfer means two markers in a row; old data is cleared
            // first, so the caller gets an empty list instead of stale records.
            if (glanceDevice.getVoltageLogData().isDone == true) {
                glanceDevice.resetVoltageLogData();
            }

            // Reuse the voltage log data object as the result
            glanceDevice.getVoltageLogData().isDone = true;
            glanceDevice.getVoltageLogData().mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            return glanceDevice.getVoltageLogData();
        } else if (data != null
                && (data.length == 5 || data.length == 9 || data.length == 13 || data.length == 17)
                && data[0] == ID_REPLY_GET_VOLTAGE_LOG_DATA) {
            // The first data packet after a finished transfer clears the previous records and the
            // done flag.
            if (glanceDevice.getVoltageLogData().isDone == true) {
                glanceDevice.getVoltageLogData().isDone = false;
                glanceDevice.resetVoltageLogData();
            }

            // Packets of 5, 9, 13 or 17 bytes hold one to four 4-byte records after the id; a
            // 5-byte packet that matches the end marker was already taken by the branch above.
            for (int ii = 1; ii < data.length; ii = ii + 4) {
                byte[] pdu = new byte[4];
                System.arraycopy(data, ii, pdu, 0, pdu.length);

                // Bits 3..2 of byte 2 flag a mode-change entry, which is only logged. Because such
                // entries are skipped, stored records have those bits clear, so their ADC reading
                // is at most 0x3FF.
                if ((pdu[2] & 0x0C) > 0) {
                    Log.d(TAG, "Voltage Log: Mode Change");
                } else {
                    GlanceStatus glanceStatus = new GlanceStatus();
                    GlanceStatus.VoltageData voltageData = glanceStatus.new VoltageData();
                    // Example: ADC 800 gives 800 * 1200 = 960,000, / 1024 = 937 after integer
                    // division, * 6 = 5622 mV; the division comes before the last multiply, so the
                    // remainder is lost at that step.
                    voltageData.mADC = (((pdu[2] & 0x0F) << 8) + (pdu[3] & 0xFF));
                    voltageData.mMilliVoltage = voltageData.mADC * 1200 / 1024 * 6;
                    // Month is the high nibble of byte 0; the day spans the low nibble of byte 0
                    // and the high nibble of byte 1; the hour spans the low nibble of byte 1 and
                    // the high nibble of byte 2.
                    voltageData.mMonth = (pdu[0] & 0xF0) >> 4;
                    voltageData.mDay = ((pdu[0] & 0x0F) << 4) + ((pdu[1] & 0xF0) >> 4);
                    voltageData.mHour = ((pdu[1] & 0x0F) << 4) + ((pdu[2] & 0xF0) >> 4);
                    glanceDevice.getVoltageLogData().getVoltageData().add(voltageData);
                    String msg = String.format("%02d-%02d %02d:00 adc: %d = %dmV\n",
                            voltageData.mMonth, voltageData.mDay, voltageData.mHour,
                            voltageData.mADC, voltageData.mMilliVoltage);
                    Log.d(TAG, "Voltage Log: " + msg);
                }
            }

            return null;
        } else {
            Log.d(TAG, "Voltage Log: Invalid length");
        }

        //Error reset the mVoltageLogData
        glanceDevice.resetVoltageLogData();
        // Errors also mark the transfer done, so the next data packet clears the list and starts
        // fresh.
        glanceDevice.getVoltageLogData().isDone = true;
        glanceDevice.getVoltageLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        return glanceDevice.getVoltageLogData();
    }

    /**
     * ProRun records are 8 bytes. The sport type is the top two bits of byte 0; an index past the
     * enum falls back to its first constant, as does a missing or wrong-size record.
     */
    private GlanceStatus.ProRunSportType parserProRunSportType(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserFirstValue data is null or data length is not equal 4");
            return GlanceStatus.ProRunSportType.values()[0];
        }
        int sportType = ((data[0] & 0xC0) >> 6);
        return GlanceStatus.ProRunSportType.values()[sportType >= GlanceStatus.ProRunSportType.values().length ? 0 : sportType];
    }

    /**
     * The step value is byte 1, 0 to 255; a bad record gives 0.
     */
    private long parserProRunStep(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserSecondValue data is null or data length is not equal 4");
            return 0;
        }
        return ((long) (data[1] & 0xFF));
    }

    /**
     * Cadence is the low six bits of byte 0, 0 to 63, sharing that byte with the sport type.
     */
    private long parserProRunCadence(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserProRunCadence data is null or data length is not equal 4");
            return 0;
        }
        return (long) ((data[0]) & 0x3F);
    }

    /**
     * Big-endian 16-bit sum from bytes 2 and 3, unlike the little-endian header fields; for
     * example 0x01, 0x2C gives 300.
     */
    private long parserProRunSum(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserProRunSum data is null or data length is not equal 4");
            return 0;
        }
        return ((long) ((data[2] & 0xFF) << 8)) | ((long) (data[3] & 0xFF));
    }


    /**
     * Big-endian 16-bit average peak from bytes 4 and 5.
     */
    private long parserProRunAvgPeak(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserProRunAvgPeak data is null or data length is not equal 4");
            return 0;
        }

        return ((long) ((data[4] & 0xFF) << 8)) | ((long) (data[5] & 0xFF));
    }

    /**
     * Big-endian 16-bit average valley from bytes 6 and 7.
     */
    private long parserProRunAvgValley(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserProRunAvgValley data is null or data length is not equal 4");
            return 0;
        }

        return ((long) ((data[6] & 0xFF) << 8)) | ((long) (data[7] & 0xFF));
    }

    /**
     * Turns ProRun raw records into one-minute ProRunData entries for running. A 0xFE header (-2
     * as a signed byte) sets the clock and opens a session with a new id; a 0xFD record (-3)
     * carries the session duration and can trim the last run record; other records become entries.
     * Walk records move the clock but are not stored.
     */
    public void convertProRunPduToLogData(GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion) {
        ArrayList<GlanceStatus.RawData> RawDataArray = glanceDevice.getProRunLogData().RawDataArray;
        int ii;
        long startUTCTime = 0;
        int jj = 0;
        int currentSessionId = -1;
        boolean isFirstWalkRecordInSession = false;
        boolean isFirstRunRecordInSession = false;

        // Process regular Prorun data
        for (ii = 0; ii < RawDataArray.size(); ii++) {
            GlanceStatus.RawData raw = RawDataArray.get(ii);
            if (raw.rawData[0] == -2) {
                startUTCTime = parserProRunDataStartTime(raw.rawData);
                // A zero start time keeps the session id unchanged and leaves later records
                // skipped until a valid header.
                if (startUTCTime != 0) {
                    glanceDevice.setAckProRunTimeStamp(raw.rawData);
                    isFirstWalkRecordInSession = true;

                    isFirstRunRecordInSession = true;

                    //Increase the Session ID
                    currentSessionId++;
                }
                jj = 0;
            } else if (raw.rawData[0] == -3) {
                //Step 1: Parse duration HH.MMss
                int hour = (raw.rawData[1] & 0xF0) >> 4;
                // Duration: hours are the high nibble of byte 1, minutes six bits from the low
                // nibble of byte 1 and the top two bits of byte 2, seconds the low six bits of
                // byte 2.
                int min = ((raw.rawData[1] & 0xF) << 2) | ((raw.rawData[2] & 0xC0) >> 6);
                int sec = (raw.rawData[2] & 0x3F);

                //Step 2: Number of Prorun Data expected
                int expectedNumRecord = hour * 60 + min;
                if (sec > 0) {
                    expectedNumRecord++;
                }
                //Step 3: Verify the total number of Prorun Data
                ArrayList<GlanceStatus.ProRunData> prorunArray = glanceDevice.getProRunLogData().getRunProRunData();
                // Counts run records at the tail of the list that carry the current session id,
                // stopping at the first record from an earlier session.
                int dataCount = 0;
                if (prorunArray != null && prorunArray.size() > 0) {
                    for (int i = prorunArray.size() - 1; i >= 0; i--) {
                        GlanceStatus.ProRunData runData = prorunArray.get(i);
                        if (runData.mSessionId == currentSessionId) {
                            dataCount++;
                        } else {
                            break;
                        }
                    }
                }

                // Only on a match is the session's last record cut short to the leftover seconds
                // of the duration. With no leftover seconds it keeps its whole minute, and a
                // session with no records (a zero duration) has no record to cut.
                if (sec > 0 && dataCount == expectedNumRecord) {
                    GlanceStatus.ProRunData runData = prorunArray.get(prorunArray.size() - 1);
                    // Example: 30 leftover seconds make the last record end 30,000 ms after its
                    // start instead of a full minute.
                    runData.mEndUTCTime = runData.mStartUTCTime + sec * 1000;
                    prorunArray.set(prorunArray.size() - 1, runData);
                } else if (dataCount != expectedNumRecord) {
                    Log.e(TAG, "ProRun Duration doesn't match the number of Prorun data");
                }
            } else if (startUTCTime != 0) {
                //Parse SportType and ProRun data
                GlanceStatus.ProRunSportType sportType = parserProRunSportType(raw.rawData);
                GlanceStatus.ProRunData proRunData = (new GlanceStatus()).new ProRunData();
                proRunData.setValues(sportType, parserProRunStep(raw.rawData),
                        parserProRunCadence(raw.rawData), parserProRunSum(raw.rawData),
                        parserProRunAvgPeak(raw.rawData), parserProRunAvgValley(raw.rawData));

                // Each record spans startUTCTime + 1 ms to + 60,000 ms and receives the current
                // session id; the clock then moves one minute for walk and run records alike.
                proRunData.mEndUTCTime = startUTCTime + 60 * 1000;
                proRunData.mStartUTCTime = startUTCTime + 1;
                proRunData.mSessionId = currentSessionId;

                if (sportType == GlanceStatus.ProRunSportType.WALK) {
                    //Skip walk data
                } else if (sportType == GlanceStatus.ProRunSportType.RUN) {
                    if (isFirstRunRecordInSession == true) {
                        isFirstRunRecordInSession = false;
                        proRunData.mFirstRecordInSession = true;

                        // The previous session's last run record, if one is stored, is marked.
                        if (glanceDevice.getProRunLogData().getRunProRunData() != null
                                && glanceDevice.getProRunLogData().getRunProRunData().size() > 0) {
                            GlanceStatus.ProRunData prevRunData = glanceDevice.getProRunLogData().getRunProRunData().get(
                                    glanceDevice.getProRunLogData().getRunProRunData().size() - 1);
                            prevRunData.mEndRecordInSession = true;
                        }
                    }
                    glanceDevice.getProRunLogData().getRunProRunData().add(proRunData);
                }
                startUTCTime += (60 * 1000);
            } else if (startUTCTime == 0) {
                Log.e(TAG, "convertProRunPduToLogData startUTCTime is zero");
            }
        }

        // postProcessProRunData runs on the collected list after all records are converted.
        glanceDevice.getProRunLogData().postProcessProRunData();
    }

    /**
     * Same bit layout as parserSleepDataStartTime: year offset and month in byte 1, day and high
     * hour bits in byte 2, low hour bits and minutes in byte 3.
     */
    public long parserProRunDataStartTime(byte[] data) {
        int year = 2016 + ((data[1] & 0xF0) >> 4);
        int month = ((data[1] & 0x0F));
        int day = (data[2] & 0xF8) >> 3;
        int hour = ((data[2] & 0x07) << 2) | ((data[3] & 0xC0) >> 6);
        int min = data[3] & 0x3F;
        long startUTCTime = Utils.convertTimeToTimestamp(year, month, day, hour, min);
        Log.d(TAG, "parserProRunDataStartTime startUTCTime:" + startUTCTime);
        return startUTCTime;
    }
	
	/**
	 * Handles one ProRun log packet; only versions -1 and 1 are accepted. A 6-byte packet is the
	 * header with status, count and CRC; 11- and 19-byte packets carry a 2-byte packet number and
	 * one or two 8-byte records. Returns null while more packets are expected.
	 */
	public GlanceStatus.ProRunLogData parseReplyGetProRunLogDataPacket(byte[] data, GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion) {
		boolean isProRunDataLenValid = false;
		if((protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 1) &&
				data.length == 6) {
			isProRunDataLenValid = true;
		}
		
		// Every packet that is not a valid header goes through this branch; the inner test sends a
		// packet to the partial path only when a partial array exists and the length and id fit.
		if((data == null || !isProRunDataLenValid || data[0] != ID_REPLY_GET_PRORUN_LOG_DATA)) {
			if(protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 1) {
				if(glanceDevice.getProRunLogData() == null || glanceDevice.getProRunLogData().PartialRawDataArray == null
						|| data == null || (data.length != 11
						&& data.length != 19)
						|| data[0] != ID_REPLY_GET_PRORUN_LOG_DATA) {
					// Full-transfer data packet: each record goes to the slot derived from the
					// packet number, so packets may arrive out of order.
					if(glanceDevice.getProRunLogData() != null && glanceDevice.getProRunLogData().RawDataArray != null
							&& data != null && (data.length == 11 || data.length == 19) && data[0] == ID_REPLY_GET_PRORUN_LOG_DATA) {
						GlanceStatus.ProRunLogData proRunLogData = glanceDevice.getProRunLogData();
						int packetSeq = (((data[2] & 0xff) << 8) | (data[1] & 0xff));

						int proRunIndex = 0;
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
							
							// Two records per packet: packet 4 record 1 goes to slot (4 - 1) * 2 +
							// 1 = 7; a packet number of 0 gives a negative slot, which is dropped.
							int mSeq = (packetSeq - 1)*2 + proRunIndex;
							Log.d(TAG, "parseReplyGetProRunLogDataPacket, mCurrentLogIndex=" + proRunLogData.mCurrentLogIndex + ", proRunIndex=" + proRunIndex);
							Log.d(TAG, "mSeq=" + mSeq + ", array size=" + proRunLogData.RawDataArray.size());
							if(mSeq >= 0 && mSeq < proRunLogData.RawDataArray.size()) {
								GlanceStatus.RawData proRunRawData = proRunLogData.RawDataArray.get(mSeq);
								proRunRawData.mSeq = mSeq;
								proRunRawData.rawData = new byte[8];
								System.arraycopy(pdu, 0, proRunRawData.rawData, 0, proRunRawData.rawData.length);
							}
							
							proRunLogData.mCurrentSeq = mSeq;
							proRunLogData.mCurrentLogIndex++;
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
					// order. mSeq is still derived from the packet sequence and the record's place
					// in the packet, so the later copy can place them in RawDataArray.
					GlanceStatus.ProRunLogData proRunLogData = glanceDevice.getProRunLogData();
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
						
						int mSeq = (packetSeq - 1)*2 + (ii - 3)/8;
						Log.d(TAG, "mSeq=" + mSeq + ", mPartialSeqLogIndex=" + proRunLogData.mPartialSeqLogIndex + ", array size=" + proRunLogData.PartialRawDataArray.size());
						if(proRunLogData.mPartialSeqLogIndex < proRunLogData.PartialRawDataArray.size()) {
							GlanceStatus.RawData proRunRawData = proRunLogData.PartialRawDataArray.get(proRunLogData.mPartialSeqLogIndex);
							proRunRawData.mSeq = mSeq;
							proRunRawData.rawData = new byte[8];
							System.arraycopy(pdu, 0, proRunRawData.rawData, 0, proRunRawData.rawData.length);
						}
						
						proRunLogData.mPartialSeqLogIndex++;
						proRunLogData.mCurrentLogIndex++;
					}
				}
			} else {
				Log.e(TAG, "parseReplyGetProRunLogDataPacket  ERROR_COMMAND_NOT_SUPPORTED");
				glanceDevice.resetProRunLogData();
				glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
				return glanceDevice.getProRunLogData();
			}
			
		} else if(protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 1) {
			// The status is read from data[1] for version -1 as well, since both accepted versions
			// share the version 1 layout.
			int device_error_code = data[1];
			if(device_error_code != 0x00) {
				Log.e(TAG, "parseReplyGetProRunLogDataPacket Device returns error=" + device_error_code);
				glanceDevice.resetProRunLogData();
				glanceDevice.getProRunLogData().mRet = parseErrorResponse(device_error_code);
				return glanceDevice.getProRunLogData();
			} else {
				// A fresh header, with no resend pending or no log object yet, resets and sizes
				// the slot array; otherwise it opens a partial session for the resent range.
				if(glanceDevice.getProRunLogData() == null || glanceDevice.getProRunLogData().mMissedSeq == -1 ) {
					//Crc
					glanceDevice.resetProRunLogData();
					glanceDevice.getProRunLogData().mCrc16 = ((((int)data[5] & 0xff) << 8) | (data[4] & 0xff));
					glanceDevice.getProRunLogData().mTotalCount = ((((int)data[3] & 0xff) << 8) | (data[2] & 0xff));
					glanceDevice.getProRunLogData().mCurrentSeq = -1;
					Log.d(TAG, "parseReplyGetProRunLogDataPacket mCrc16:" + glanceDevice.getProRunLogData().mCrc16);
					Log.d(TAG, "parseReplyGetProRunLogDataPacket mTotalCount:" + glanceDevice.getProRunLogData().mTotalCount);
					if(glanceDevice.getProRunLogData().mTotalCount > 65535) {
						glanceDevice.getProRunLogData().mTotalCount = 65535;
					}
					
					glanceDevice.getProRunLogData().RawDataArray = new ArrayList<GlanceStatus.RawData>();
					for(int ii = 0; ii < glanceDevice.getProRunLogData().mTotalCount; ii++) {
						GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
						rawData.mSeq = ii;
						glanceDevice.getProRunLogData().RawDataArray.add(rawData);
					}
				} else {
					//Partial Crc
					glanceDevice.getProRunLogData().mPartialSeqCrc16 = ((((int)data[5] & 0xff) << 8) | (data[4] & 0xff));
					glanceDevice.getProRunLogData().mPartialSeqTotalCount = ((((int)data[3] & 0xff) << 8) | (data[2] & 0xff));
					glanceDevice.getProRunLogData().mPartialSeqLogIndex = 0;
					Log.d(TAG, String.format("parseReplyGetProRunLogDataPacket mPartialSeqCrc16: 0x%04x", glanceDevice.getProRunLogData().mPartialSeqCrc16));
					Log.d(TAG, "parseReplyGetProRunLogDataPacket mPartialSeqTotalCount:" + glanceDevice.getProRunLogData().mPartialSeqTotalCount + ", mTotalCount=" + glanceDevice.getProRunLogData().mTotalCount);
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
			// The partial-session check follows the other logs: finish when every partial slot is
			// filled or enough records arrived, then compare the partial CRC.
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
					if(Crc16Value != glanceDevice.getProRunLogData().mPartialSeqCrc16) {
						glanceDevice.getProRunLogData().mRetry++;
						if(glanceDevice.getProRunLogData().mRetry <= MAX_GET_LOG_DATA_TRY) {
							Log.e(TAG, "parseReplyGetProRunLogDataPacket CRC16 not matched retry:" + glanceDevice.getProRunLogData().mRetry);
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
				
				copyPartialRawToRawData(glanceDevice.getProRunLogData().PartialRawDataArray, glanceDevice.getProRunLogData().RawDataArray);
				glanceDevice.getProRunLogData().PartialRawDataArray = null;
				glanceDevice.getProRunLogData().mPartialSeqTotalCount = 0;
				glanceDevice.getProRunLogData().mPartialSeqLogIndex = -1;
				// mRetry is cleared after a good partial session, so the retry limit counts
				// failures of the current range only.
				glanceDevice.getProRunLogData().mRetry = 0;
				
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
			// mCurrentSeq is reset to 0 and the first missed sequence is reported. Re-fetched
			// records add to mCurrentLogIndex too, so it is not tested while a range is arriving.
			if(isReceivedAllRawData || (glanceDevice.getProRunLogData().PartialRawDataArray == null && glanceDevice.getProRunLogData().mCurrentLogIndex >= glanceDevice.getProRunLogData().mTotalCount) || 
					(glanceDevice.getProRunLogData().mCurrentSeq + 1 >= glanceDevice.getProRunLogData().mTotalCount)) {
				if(isReceivedAllRawData) {
					//crc
					glanceDevice.getProRunLogData().mMissedSeq = -1;
					int Crc16Value = Utils.Crc16(glanceDevice.getProRunLogData().RawDataArray);
					Log.d(TAG, String.format("CHECKSUM parseReplyGetProRunLogDataPacket Calc CRC16 0x%04x", Crc16Value));
					Log.d(TAG, String.format("CHECKSUM parseReplyGetProRunLogDataPacket Device CRC16 0x%04x", glanceDevice.getProRunLogData().mCrc16));
					
					if(Crc16Value == glanceDevice.getProRunLogData().mCrc16) {
						Log.d(TAG, "parseReplyGetProRunLogDataPacket ProRun data received");
						convertProRunPduToLogData(glanceDevice, protocolVersion);
						glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
					} else {
						Log.e(TAG, "parseReplyGetProRunLogDataPacket  ERROR_INCORRECT_CHECKSUM");
						glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;
					}
					return glanceDevice.getProRunLogData();
				} else {
					// Gaps remain after the last packet: mCurrentSeq goes to 0 and mMissedSeq
					// names the first empty slot, so the next header opens a partial session.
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
	 * Acknowledgement for the ProRun log; versions -1 and 1 share a 2-byte id-plus-status reply,
	 * and version 0 fails the length test with ERROR_INCORRECT_RESPONSE_LEN.
	 */
	public GlanceStatus.ErrorResponse parseReplySetAckProRunGetLogDataPacket(byte[] data, int protocolVersion) {
		GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
		
		boolean isSetDataLenValid = false;
		if((protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 1) &&
				data.length == 2) {
			isSetDataLenValid = true;
		}
		
		if((data == null || !isSetDataLenValid || data[0] != ID_REPLY_ACK_GET_PRORUN_LOG_DATA)) {
			Log.e(TAG, "parseReplySetAckProRunGetLogDataPacket error");
			ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
		} else if(protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 1) {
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
	 * Decodes each 16-byte debug record: byte 0 the build number, bytes 1 to 4 a big-endian error
	 * code, bytes 5 and 6 a big-endian line number, bytes 7 to 14 eight filename characters set
	 * between ellipses, byte 15 the bootup time. Each entry is stamped with the conversion time,
	 * not a device time.
	 */
	public void convertDebugPduToLogData(GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion) {
		ArrayList<GlanceStatus.RawData> RawDataArray = glanceDevice.getDebugLogData().RawDataArray;
		for(int ii=0; ii < RawDataArray.size(); ii++) {
			GlanceStatus.RawData raw = RawDataArray.get(ii);
			int buildNumber = (raw.rawData[0]&0xff);
			// Example: bytes 0x00, 0x00, 0x01, 0x02 give error code 258. A first byte of 0x80 or
			// above makes the int negative, since all 32 bits are used.
			int errorCode = (((raw.rawData[1]&0xff)<<24) | ((raw.rawData[2]&0xff)<<16) | ((raw.rawData[3]&0xff)<<8) | (raw.rawData[4]&0xff));
			int lineNumber = (((raw.rawData[5] & 0xff) << 8) | (raw.rawData[6] & 0xff));
			String filename = String.format("...%c%c%c%c%c%c%c%c...", raw.rawData[7], raw.rawData[8], raw.rawData[9],
					raw.rawData[10], raw.rawData[11], raw.rawData[12], raw.rawData[13], raw.rawData[14]);
			// The bootup time is the signed byte as sent, so 0x80 and above become negative.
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


    /**
     * Debug log transfer, version 1 only. Device sequence numbers start at 1: slot n - 1 holds
     * record n, and every mMissedSeq reported here is converted back with + 1. A 6-byte header
     * sets count and CRC; 19-byte packets carry a sequence number and one 16-byte record.
     */
    public GlanceStatus.DebugLogData parseReplyGetDebugLogDataPacket(byte[] data, GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion) {
        boolean isDataLenValid = false;
        // Any version but 1 leaves the length invalid, so even a 6-byte header from another
        // version takes the data-packet path and ends as ERROR_COMMAND_NOT_SUPPORTED there.
        if (protocolVersion == 1) {
            if (data.length == 6)
                isDataLenValid = true;
        }
        if (data != null && isDataLenValid && (data[0] == ID_REPLY_GET_DEBUG_LOG_DATA)) {
            switch (protocolVersion) {
                case 1: {
                    int status = data[1];
                    if (status == 0x00) { // SUCCESSFUL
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

                            for (int ii = 0; ii < glanceDevice.getDebugLogData().mPartialSeqTotalCount; ii++) {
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
                            glanceDevice.getDebugLogData().mCurrentSeq = -1;
                            Log.d(TAG, "parseReplyGetDebugLogDataPacket mCrc16:" + glanceDevice.getDebugLogData().mCrc16);
                            Log.d(TAG, "parseReplyGetDebugLogDataPacket mTotalCount:" + glanceDevice.getDebugLogData().mTotalCount);

                            if ((glanceDevice.getDebugLogData().mTotalCount) > 65535) {
                                //assign max count
                                glanceDevice.getDebugLogData().mTotalCount = 65535;
                            }
                            glanceDevice.getDebugLogData().RawDataArray = new ArrayList<GlanceStatus.RawData>();

                            for (int ii = 0; ii < glanceDevice.getDebugLogData().mTotalCount; ii++) {
                                GlanceStatus.RawData rawData = (new GlanceStatus()).new RawData();
                                rawData.mSeq = ii;
                                glanceDevice.getDebugLogData().RawDataArray.add(rawData);
                            }
                        }
                    } else { // ERROR
                        Log.e(TAG, "parseReplyGetDebugLogDataPacket Device returns error=" + status);
                        glanceDevice.resetDebugLogData();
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
                    if (glanceDevice.getDebugLogData() != null && glanceDevice.getDebugLogData().PartialRawDataArray != null && data != null && data.length == 19 && (data[0] == ID_REPLY_GET_DEBUG_LOG_DATA)) {
                        // Partial data packet: seq no. (low byte), seq no. (high byte), 16 data bytes
                        GlanceStatus.DebugLogData debugLogData = glanceDevice.getDebugLogData();
                        int mSeq = (data[2] & 0xff) << 8 | data[1] & 0xff;
                        byte[] pdu = new byte[16];
                        System.arraycopy(data, 3, pdu, 0, pdu.length);
                        Log.d(TAG, "mSeq=" + mSeq + ", mPartialSeqLogIndex=" + debugLogData.mPartialSeqLogIndex + ", array size=" + debugLogData.PartialRawDataArray.size());
                        if (debugLogData.mPartialSeqLogIndex < debugLogData.PartialRawDataArray.size()) {
                            GlanceStatus.RawData debugRawData = debugLogData.PartialRawDataArray.get(debugLogData.mPartialSeqLogIndex);
                            // The partial entry stores the 0-based slot, mSeq - 1, which
                            // copyPartialRawToRawData uses as the index into the main array.
                            debugRawData.mSeq = mSeq - 1;
                            debugRawData.rawData = new byte[16];
                            System.arraycopy(pdu, 0, debugRawData.rawData, 0, debugRawData.rawData.length);
                        }
                        debugLogData.mPartialSeqLogIndex++;
                        debugLogData.mCurrentLogIndex++;
                    } else if (glanceDevice.getDebugLogData() != null && glanceDevice.getDebugLogData().RawDataArray != null && data != null && data.length == 19 && (data[0] == ID_REPLY_GET_DEBUG_LOG_DATA)) {
                        // Data packet: seq no. (low byte), seq no. (high byte), 16 data bytes
                        GlanceStatus.DebugLogData debugLogData = glanceDevice.getDebugLogData();
                        int mSeq = (data[2] & 0xff) << 8 | data[1] & 0xff;
                        byte[] pdu = new byte[16];
                        System.arraycopy(data, 3, pdu, 0, pdu.length);
                        Log.d(TAG, "parseDebug, mCurrentLogIndex=" + debugLogData.mCurrentLogIndex);
                        Log.d(TAG, "mSeq=" + mSeq + ", array size=" + debugLogData.RawDataArray.size());

                        // Sequence 1 goes to slot 0 and sequence n to slot n - 1; 0 or a number
                        // past the slot count is dropped but still counted.
                        if (mSeq >= 1 && mSeq <= debugLogData.RawDataArray.size()) {
                            GlanceStatus.RawData debugRawData = debugLogData.RawDataArray.get(mSeq - 1);
                            debugRawData.mSeq = mSeq;
                            debugRawData.rawData = new byte[16];
                            System.arraycopy(pdu, 0, debugRawData.rawData, 0, debugRawData.rawData.length);
                        }
                        debugLogData.mCurrentSeq = mSeq;
                        debugLogData.mCurrentLogIndex++;
                    } else {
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

        if (isReceivedAllPartialRawData || glanceDevice.getDebugLogData().mPartialSeqLogIndex >= glanceDevice.getDebugLogData().mPartialSeqTotalCount) {
            final int calcCrc16 = Utils.Crc16(glanceDevice.getDebugLogData().PartialRawDataArray);
            Log.d(TAG, String.format("CHECKSUM parseReplyGetDebugLogDataPacket Calc Partial CRC16 0x%04x", calcCrc16));
            Log.d(TAG, String.format("CHECKSUM parseReplyGetDebugLogDataPacket Device Partial CRC16 0x%04x", glanceDevice.getDebugLogData().mPartialSeqCrc16));
            if (calcCrc16 == glanceDevice.getDebugLogData().mPartialSeqCrc16) {
                copyPartialRawToRawData(glanceDevice.getDebugLogData().PartialRawDataArray, glanceDevice.getDebugLogData().RawDataArray);
                glanceDevice.getDebugLogData().PartialRawDataArray = null;
                glanceDevice.getDebugLogData().mPartialSeqTotalCount = 0;
                glanceDevice.getDebugLogData().mPartialSeqLogIndex = -1;
                glanceDevice.getDebugLogData().mRetry = 0;
                if (!isReceivedAllRawData(glanceDevice.getDebugLogData().RawDataArray, true)) {
                    // + 1 turns the 0-based slot from getMissedSeq back into the device's 1-based
                    // sequence number for the resend request.
                    glanceDevice.getDebugLogData().mMissedSeq = getMissedSeq(glanceDevice.getDebugLogData().RawDataArray) + 1;
                    Log.e(TAG, "Partial Found missed seq packet no:" + glanceDevice.getDebugLogData().mMissedSeq);
                    return glanceDevice.getDebugLogData();
                }
            } else {
                if (++glanceDevice.getDebugLogData().mRetry <= MAX_GET_LOG_DATA_TRY) {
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

        // Here mCurrentSeq is 1-based, so the end test below compares it with mTotalCount
        // directly, where the activity, sleep and ProRun logs add 1.
        boolean isReceivedAllRawData = isReceivedAllRawData(glanceDevice.getDebugLogData().RawDataArray, true);
        Log.d(TAG, "parseReplyGetDebugLogDataPacket  mCurrentLogIndex=" + glanceDevice.getDebugLogData().mCurrentLogIndex + ",mCurrentSeq=" + glanceDevice.getDebugLogData().mCurrentSeq + ",  mTotalCount=" + glanceDevice.getDebugLogData().mTotalCount + ",  isReceivedAllRawData=" + isReceivedAllRawData);

        // The transfer ends when every slot is filled, or when the arrival count or the last
        // sequence number reaches mTotalCount even with gaps; otherwise the method returns null
        // and waits for more packets. Resent packets add to the arrival count too, so it is not
        // tested while a partial session is open.
        if (isReceivedAllRawData || (!isReceivedAllRawData && ((glanceDevice.getDebugLogData().PartialRawDataArray == null && glanceDevice.getDebugLogData().mCurrentLogIndex >= glanceDevice.getDebugLogData().mTotalCount) || (glanceDevice.getDebugLogData().mCurrentSeq >= glanceDevice.getDebugLogData().mTotalCount)))) {
            if (isReceivedAllRawData) {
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
                // Gaps remain: mCurrentSeq is set to 0 and mMissedSeq holds the 1-based number of
                // the first empty slot.
                glanceDevice.getDebugLogData().mCurrentSeq = 0;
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
     * Clears the debug log on the device; versions -1 and 1 share the 2-byte id-plus-status reply,
     * and version 0 fails the length test.
     */
    public GlanceStatus.ErrorResponse parseReplyClearDebugLogDataPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 1) {
            if (data.length == 2)
                isDataLenValid = true;
        }
        if (data != null && isDataLenValid && (data[0] == ID_REPLY_CLEAR_DEBUG_LOG_DATA)) {
            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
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
     * Acknowledgement for the app connection finish command, matched on
     * ID_REPLY_SET_APP_CONNECTION_FINISH: the bare id for versions -1 and 0, id plus status for
     * version 1.
     */
    public GlanceStatus.ErrorResponse parseReplyAppConnectionFinishPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && (data[0] == ID_REPLY_SET_APP_CONNECTION_FINISH)) {
            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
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
     * Acknowledgement for the age setting, matched on ID_REPLY_SET_AGE.
     */
    public GlanceStatus.ErrorResponse parseReplySetAgePacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && (data[0] == ID_REPLY_SET_AGE)) {
            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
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
     * Returns the stored age, accepted only from 5 to 99; anything else gives
     * ERROR_VALUE_OUT_OF_RANGE and keeps mValue at -1.
     */
    public GlanceStatus.IntegerResult parseReplyGetAgePacket(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean isDataLenValid = false;
        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data.length == 2)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data.length == 3)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && (data[0] == ID_REPLY_GET_AGE)) {
            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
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
     * Acknowledgement for the gender setting, matched on ID_REPLY_SET_GENDER.
     */
    public GlanceStatus.ErrorResponse parseReplySetGenderPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;
        if (protocolVersion == PROTOCOL_UNKNOWN || protocolVersion == 0) {
            if (data.length == 1)
                isDataLenValid = true;
        } else if (protocolVersion == 1) {
            if (data.length == 2)
                isDataLenValid = true;
        }

        if (data != null && isDataLenValid && (data[0] == ID_REPLY_SET_GENDER)) {
            switch (protocolVersion) {
                case PROTOCOL_UNKNOWN:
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

    // Protocol versions: -1 and 0 are the basic commands (no status byte), 1 adds a status byte after the reply id.

    public GlanceStatus.ByteArrayResult parseReplyGetFirmwareIdPacket(final byte[] reply, int ver) {
        // The result always holds four id bytes, preset to zero so that shorter replies leave the
        // unused tail at 0.
        GlanceStatus.ByteArrayResult result = mGlanceStatus.new ByteArrayResult();
        result.byteArray = new byte[4];
        // default value
        for (int ii = 0; ii < result.byteArray.length; ii++) {
            result.byteArray[ii] = 0x00;
        }

        boolean isReplyDataLenValid = false;
        // Reply id plus one to four id bytes, or reply id, status and at least one byte for
        // version 1.
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length > 1 && reply.length <= 1 + result.byteArray.length)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length > 2)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_GET_FIRMWARE_ID) {
            Log.e(TAG, "parseReplyGetFirmwareIdPacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }

        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            // Example: a 3-byte reply {id, 0x12, 0x34} fills byteArray with 0x12, 0x34, 0, 0.
            for (int ii = 0; ii < reply.length - 1; ii++) {
                result.byteArray[ii] = reply[ii+1];
            }
            result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            // Version 1 needs status 0 and exactly four id bytes, that is a 6-byte reply, before
            // copying.
            if (stat == 0 && reply.length - 2 == result.byteArray.length) {
                for (int ii = 0; ii < reply.length - 2; ii++) {
                    result.byteArray[ii] = reply[ii+2];
                }
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplyGetFirmwareIdPacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);
            }
        } else {
            Log.e(TAG, "parseReplyGetFirmwareIdPacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return result;
    }

    /**
     * Returns the gender value, 0 or 1; other bytes give ERROR_VALUE_OUT_OF_RANGE with mValue
     * still -1.
     */
    public GlanceStatus.IntegerResult parseReplyGetGenderPacket(final byte[] reply, int ver) {
        GlanceStatus.IntegerResult result = mGlanceStatus.new IntegerResult();
        result.mValue = -1;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 3)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_GET_GENDER) {
            Log.e(TAG, "parseReplyGetGenderPacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }

        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply[1] >= 0 && reply[1] <= 1) {
                result.mValue = reply[1];
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
            }
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                if (reply[2] >= 0 && reply[2] <= 1) {
                    result.mValue = reply[2];
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }                
            } else {
                Log.e(TAG, "parseReplyGetGenderPacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);
            }
        } else {
            Log.e(TAG, "parseReplyGetGenderPacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 


        return result;
    }

    /*
    Alarm
    */
    public GlanceStatus.ErrorResponse parseReplySetAlarmPacket(final byte[] reply, int ver) {
        // mRet starts as ERROR_NONE, so only a failing status needs an assignment. Versions other
        // than -1, 0 and 1 fail the length test and return ERROR_INCORRECT_RESPONSE_LEN.
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_NONE;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_SET_ALARM) {
            Log.e(TAG, "parseReplySetAlarmPacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        // Versions 0 and -1 carry no status; version 1 reports the device's status byte.
        if (ver == 1 && reply[1] != 0) {
            Log.e(TAG, "parseReplySetAlarmPacket Device returns error=" + reply[1]);
            ret = parseErrorResponse(reply[1]);
        }

        return ret;
    }

    /**
     * Decodes one alarm into the slot its index names. The reply id is compared with
     * ID_REQUEST_GET_ALARM, the request opcode. Versions -1 and 0 expect 6 bytes and version 1
     * expects 7 with the status at reply[1].
     */
    public GlanceStatus.UserData1AlarmResult parseReplyGetAlarmPacket(final byte[] reply, int ver) {
        GlanceStatus.UserData1AlarmResult result = mGlanceStatus.new UserData1AlarmResult();

        // The reply mirrors the setAlarm frame: hour, minute, second, enable, index; version 1
        // puts the status byte before them.
        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 6)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 7)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REQUEST_GET_ALARM) {
            Log.e(TAG, "parseReplyGetAlarmPacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }

        // off skips the status byte in version 1, so hour, minute, second, enable and index sit at
        // positions off to off + 4.
        int off = (ver == 1) ? 2 : 1;
        if (ver == 1 && reply[1] != 0) {
            Log.e(TAG, "parseReplyGetAlarmPacket Device returns error=" + reply[1]);
            result.mRet = parseErrorResponse(reply[1]);
        } else if (reply[off + 4] < 0 || reply[off + 4] > 3) {
            result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
        } else {
            // The alarm goes into the slot its index names, as in AlarmResult.
            GlanceStatus.Alarm alarm = result.mAlarmResult.mAlarm[reply[off + 4]];
            alarm.mHour = reply[off] & 0xFF;
            alarm.mMin = reply[off + 1] & 0xFF;
            alarm.mSecond = reply[off + 2] & 0xFF;
            alarm.mEnable = reply[off + 3] & 0xFF;
            alarm.mIndex = reply[off + 4];
            result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
        }

        return result;
    }

    /*
    HandArise 
    */
    public GlanceStatus.ErrorResponse parseReplySetHandArisePacket(final byte[] reply, int ver) {
        // Acknowledgement for the hand-raise setting, matched on ID_REPLY_SET_HAND_ARISE; a null
        // reply returns ERROR_INCORRECT_RESPONSE_LEN straight away.
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_SET_HAND_ARISE) {
            Log.e(TAG, "parseReplySetHandArisePacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplySetHandArisePacket Device returns error=" + stat);
                ret = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplySetHandArisePacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return ret;
    }

     /**
      * Returns the hand-raise flag, 0 or 1, with the status byte in front for version 1.
      */
     public GlanceStatus.IntegerResult parseReplyGetHandArisePacket(final byte[] reply, int ver) {
        GlanceStatus.IntegerResult result = mGlanceStatus.new IntegerResult();
        result.mValue = -1;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 3)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_GET_HAND_ARISE) {
            Log.e(TAG, "parseReplyGetHandArisePacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }

        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply[1] >= 0 && reply[1] <= 1) {
                result.mValue = reply[1];
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
            }
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                if (reply[2] >= 0 && reply[2] <= 1) {
                    result.mValue = reply[2];
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }                
            } else {
                Log.e(TAG, "parseReplyGetHandArisePacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);
            }
        } else {
            Log.e(TAG, "parseReplyGetHandArisePacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return result;
    }

    
    /*
    StepGoal
    */
    public GlanceStatus.ErrorResponse parseReplySetStepGoalPacket(final byte[] reply, int ver) {
        // Acknowledgement for the step goal setting, matched on ID_REPLY_SET_STEP_GOAL.
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_SET_STEP_GOAL) {
            Log.e(TAG, "parseReplySetStepGoalPacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplySetStepGoalPacket Device returns error=" + stat);
                ret = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplySetStepGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return ret;
    }

    /**
     * Returns the step goal as a 16-bit little-endian value. Version 1 replies are 5 bytes, but
     * only bytes 2 and 3 are read; byte 4 is not used. Example: 0x10, 0x27 gives 10000.
     */
    public GlanceStatus.IntegerResult parseReplyGetStepGoalPacket(final byte[] reply, int ver) {
        GlanceStatus.IntegerResult result = mGlanceStatus.new IntegerResult();
        result.mValue = -1;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 3)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 5)
                isReplyDataLenValid = true;
        }
    
        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_GET_STEP_GOAL) {
            Log.e(TAG, "parseReplyGetStepGoalPacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }

        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            int temp = (((int)reply[2] & 0xff) << 8) | ((int)reply[1] & 0xff);
            if (temp >= 0 && temp <= 0xffff) {
                result.mValue = temp;
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
            }
        } else if (ver == 1) {

            int stat = reply[1];
            if (stat == 0) {
                int temp = (((int)reply[3] & 0xff) << 8) | ((int)reply[2] & 0xff);
                if (temp >= 0 && temp <= 0xffff) {
                    result.mValue = temp;
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
            } else {
                Log.e(TAG, "parseReplyGetStepGoalPacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplyGetStepGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return result;
    }

    /*
    Proactive Run Auto Detect
    */
    public GlanceStatus.ErrorResponse parseReplySetProRunAutoDetectOnPacket(byte[] reply, int ver) {
        // Acknowledgement for the ProRun auto-detect setting, matched on
        // ID_REPLY_SET_PRORUN_AUTO_DETECT_ON.
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_SET_PRORUN_AUTO_DETECT_ON) {
            Log.e(TAG, "parseReplySetProRunAutoDetectOnPacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplySetProRunAutoDetectOnPacket Device returns error=" + stat);
                ret = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplySetProRunAutoDetectOnPacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 
            
        return ret;
    }

    /**
     * Returns the ProRun auto-detect flag, 0 or 1; other bytes give ERROR_VALUE_OUT_OF_RANGE.
     */
    public GlanceStatus.IntegerResult parseReplyGetPorRunAutoDetectOnPacket(byte[] reply, int ver) {
        GlanceStatus.IntegerResult result = mGlanceStatus.new IntegerResult();
        result.mValue = -1;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 3)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_GET_PRORUN_AUTO_DETECT_ON) {
            Log.e(TAG, "parseReplyGetPorRunAutoDetectOnPacket error");
            
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }


        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply[1] >= 0 && reply[1] <= 1) {
                result.mValue = reply[1];
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
            }
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                if (reply[2] >= 0 && reply[2] <= 1) {
                    result.mValue = reply[2];
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }                
            } else {
                Log.e(TAG, "parseReplyGetPorRunAutoDetectOnPacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);
            }
        } else {
            Log.e(TAG, "parseReplyGetPorRunAutoDetectOnPacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return result;
    }

    /*
    Actvity Goal
    */
    public GlanceStatus.ErrorResponse parseReplySetActivityGoalPacket(final byte[] reply, int ver) {
        // Acknowledgement for the activity goal setting. The id constant is an int, which matches
        // the signed reply byte because its value is below 0x80.
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_SET_ACTIVITY_GOAL) {
            Log.e(TAG, "parseReplySetActivityGoalPacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplySetActivityGoalPacket Device returns error=" + stat);
                ret = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplySetActivityGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 
            
        return ret;
    }

    /**
     * Returns a two-element array: [0] the first data byte as a signed value, [1] a little-endian
     * 16-bit value from the next two bytes. Both stay 0 on any failure.
     */
    public GlanceStatus.IntegerArrayResult parseReplyGetActivityGoalPacket(final byte[] reply, int ver) {
        GlanceStatus.IntegerArrayResult result = mGlanceStatus.new IntegerArrayResult();
        result.mIntegerArray = new int[]{0, 0};

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 4)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 5)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_GET_ACTIVITY_GOAL) {
            Log.e(TAG, "parseReplyGetStepGoalPacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;            
            return result;
        }


        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            int temp = (((int)reply[3] & 0xff) << 8) | ((int)reply[2] & 0xff);
            if (temp >= 0 && temp <= 0xffff) {
                // Example: reply {id, 0x01, 0xE8, 0x03} gives [1, 1000].
                result.mIntegerArray[0] = reply[1];
                result.mIntegerArray[1] = temp;
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;                
            }
        } else if (ver == 1) {

            int stat = reply[1];
            if (stat == 0) {
                int temp = (((int)reply[4] & 0xff) << 8) | ((int)reply[3] & 0xff);
                if (temp >= 0 && temp <= 0xffff) {
                    result.mIntegerArray[0] = reply[2];
                    result.mIntegerArray[1] = temp;
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;                    
                }
            } else {
                Log.e(TAG, "parseReplyGetStepGoalPacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);
            }
        } else {
            Log.e(TAG, "parseReplyGetStepGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        }

        return result;
    }

    /**
     * Acknowledgement for the main goal setting, matched on ID_REPLY_SET_MAIN_GOAL.
     */
    public GlanceStatus.ErrorResponse parseReplySetMainGoalPacket(final byte[] reply, int ver) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != ID_REPLY_SET_MAIN_GOAL) {
            Log.e(TAG, "parseReplySetMainGoalPacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        if (ver == 0 || ver == PROTOCOL_UNKNOWN) {
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplySetMainGoalPacket Device returns error=" + stat);
                ret = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplySetMainGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        }
        return ret;
    }


    /**
     * Returns the main goal, accepted only from 0 to 5, with the status in front for version 1.
     */
    public GlanceStatus.IntegerResult parseReplyGetMainGoalPacket(byte[] data, int protocolVersion)
   {
       GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
       integerResult.mValue = -1;
       boolean isDataLenValid = false;

       if ((protocolVersion == 0) ||
           (protocolVersion == PROTOCOL_UNKNOWN))
       {
           if (data != null && data.length == 2) isDataLenValid = true;
       }
       else if (protocolVersion == 1)
       {
           if (data != null && data.length == 3) isDataLenValid = true;
       }

       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != ID_REPLY_GET_MAIN_GOAL)) {
           Log.e(TAG, "parseReplyGetMainGoalPacket error");
           integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return integerResult;
       }

       if ((protocolVersion == 0) ||
           (protocolVersion == PROTOCOL_UNKNOWN))
       {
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
           int status = data[1];
           if (status == 0)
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
               Log.e(TAG, "parseReplyGetMainGoalPacket Device returns error=" + status);
               integerResult.mRet = parseErrorResponse(status);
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
     * Acknowledgement for setting the MPU mode, matched on ID_REPLY_SET_MPU_MODE.
     */
    public GlanceStatus.ErrorResponse parseReplySetMPUPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if ((protocolVersion == 0) ||
            (protocolVersion == PROTOCOL_UNKNOWN))
        {
            if (data != null && data.length == 1) isDataLenValid = true;
        }
        else if (protocolVersion == 1)
        {
            if (data != null && data.length == 2) isDataLenValid = true;
        }

        if ((data == null) || !isDataLenValid || (data[0] != ID_REPLY_SET_MPU_MODE)) {
            Log.e(TAG, "parseReplySetMPUPacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        if ((protocolVersion == 0) ||
            (protocolVersion == PROTOCOL_UNKNOWN))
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
    * Returns the MPU mode. Versions -1 and 0 accept only 0 to 5; version 1 takes the byte as sent,
    * signed, once the status is 0.
    */
   public GlanceStatus.IntegerResult parseReplyGetMPUPacket(byte[] data, int protocolVersion) {
       GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
       integerResult.mValue = -1;
       boolean isDataLenValid = false;

       if ((protocolVersion == 0) ||
           (protocolVersion == PROTOCOL_UNKNOWN))
       {
           if (data != null && data.length == 2) isDataLenValid = true;
       }
       else if (protocolVersion == 1)
       {
           if (data != null && data.length == 3) isDataLenValid = true;
       }

       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != ID_REPLY_GET_MPU_MODE)) {
           Log.e(TAG, "parseReplyGetMPUPacket error");
           integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return integerResult;
       }

       if ((protocolVersion == 0) ||
           (protocolVersion == PROTOCOL_UNKNOWN))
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
     * Returns the whoami byte as a signed int without a range test, so values 0x80 and above come
     * back negative.
     */
    public GlanceStatus.IntegerResult parseReplyGetSPIWhoamiPacket(byte[] data, int protocolVersion) {
        GlanceStatus.IntegerResult integerResult = mGlanceStatus.new IntegerResult();
        integerResult.mValue = -1;
        boolean isDataLenValid = false;

        if ((protocolVersion == 0) ||
            (protocolVersion == PROTOCOL_UNKNOWN))
        {
            if (data != null && data.length == 2) isDataLenValid = true;
        }
        else if (protocolVersion == 1)
        {
            if (data != null && data.length == 3) isDataLenValid = true;
        }

        if ((data == null) || !isDataLenValid || (data[0] != ID_REPLY_GET_SPI_WHOAMI)) {
            Log.e(TAG, "parseReplyGetSPIPacket error");
            integerResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return integerResult;
        }

        if ((protocolVersion == 0) ||
            (protocolVersion == PROTOCOL_UNKNOWN))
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
     * Version 1 only: 18 bytes, the id, the status and four alarms of hour, minute, second and
     * enable, each four bytes.
     */
    public GlanceStatus.UserData1AlarmResult parseReplyGetUserDataAlarmPacket(byte[] data, int protocolVersion) {
        GlanceStatus.UserData1AlarmResult userData1AlarmResult = mGlanceStatus.new UserData1AlarmResult();

        boolean isDataLenValid = false;

        if (protocolVersion == 1) {
            if (data != null && data.length == 18) isDataLenValid = true;
        }

        if ((data == null) ||
            !isDataLenValid ||
            (data[0] != ID_REPLY_GET_USER_DATA_ALARM)) {
            Log.e(TAG, "parseReplyGetUserData2ProfilePacket error");
            userData1AlarmResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return userData1AlarmResult;
        }

        if (protocolVersion == 1)
        {
            int status = data[1];
            if (status == 0)
            {
                // A body of sixteen 0xFF bytes means nothing is stored: the alarms keep their
                // defaults and mRet is still ERROR_NONE.
                boolean isAllFF = true;
                for (int ii = 2; ii < 18; ii++) {
                    if (data[ii] != (byte)0xFF) {
                        isAllFF = false;
                    }
                }

                if (!isAllFF) {
                    // Alarm n occupies bytes 2 + 4n to 5 + 4n; for example alarm 2 uses bytes 10
                    // to 13.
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
     * Acknowledgement for writing the user alarm block, matched on ID_REPLY_SET_USER_DATA_ALARM.
     */
    public GlanceStatus.ErrorResponse parseReplysetUserDataAlarmPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
        boolean isDataLenValid = false;

        if ((protocolVersion == 0) ||
            (protocolVersion == PROTOCOL_UNKNOWN)) {
            if (data != null && data.length == 1) isDataLenValid = true;
        }
        else if (protocolVersion == 1)
        {
            if (data != null && data.length == 2) isDataLenValid = true;
        }

        if ((data == null) ||
            !isDataLenValid ||
            (data[0] != ID_REPLY_SET_USER_DATA_ALARM)) {
            Log.e(TAG, "parseReplysetUserDataAlarmPacket error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return ret;
        }

        if ((protocolVersion == 0) ||
            (protocolVersion == PROTOCOL_UNKNOWN)) {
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
     * Version 1 only: an 18-byte profile with weight, height, age, packed flags, main goal and two
     * 16-bit goals. An all-0xFF body leaves the profile at its defaults with ERROR_NONE.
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
           (data[0] != ID_REPLY_GET_USER_DATA_PROFILE)) {
           Log.e(TAG, "parseReplyGetUserData2ProfilePacket error");
           userData2ProfileResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return userData2ProfileResult;
       }

       if (protocolVersion == 1)
       {
           int status = data[1];
           if (status == 0) {
               boolean isAllFF = true;
               for (int ii = 2; ii < 18; ii++) {
                   if (data[ii] != (byte)0xFF) {
                       isAllFF = false;
                   }
               }

               if (!isAllFF) {
               // Weight and height are little endian, low byte first; for example data[2]=0x46,
               // data[3]=0x00 gives 70. Bytes 7 to 11 are not read.
               userData2ProfileResult.mUserData2Profile.mWeight = (data[3] & 0xFF) << 8 | (data[2] & 0xFF); // High, Low
               userData2ProfileResult.mUserData2Profile.mHeight = (data[5] & 0xFF) << 8 | (data[4] & 0xFF);
               userData2ProfileResult.mUserData2Profile.mAge = (data[6] & 0xFF);
               // Each flag in data[13] is a single bit reduced to 0 or 1; the brightness is the two
               // bits 3..2, as setUserDataProfile writes it. The byte is widened to a
               // signed int before masking, but every mask keeps only bits below bit 8, so the
               // result is never negative and the test against zero holds.
               userData2ProfileResult.mUserData2Profile.mGender = ((data[13] & 0x80) > 0) ? 1 : 0;
               userData2ProfileResult.mUserData2Profile.mUnit = ((data[13] & 0x40) > 0) ? 1 : 0;
               userData2ProfileResult.mUserData2Profile.mTimeFormat = ((data[13] & 0x20)  > 0) ? 1 : 0;
               userData2ProfileResult.mUserData2Profile.mViewWatch = ((data[13] & 0x10)  > 0) ? 1 : 0;
               userData2ProfileResult.mUserData2Profile.mOledBrightness = (data[13] & 0x0C) >> 2;
               userData2ProfileResult.mUserData2Profile.mAutoDetectProrun = ((data[13] & 0x02)  > 0)  ? 1 : 0;
               // The main goal is 3 bits split across two bytes: bits 7..6 of data[12] give bits
               // 1..0, and bit 0 of data[13] gives bit 2. Example: data[12]=0x80 and data[13]=0x01
               // give 2 | 4 = 6.
               userData2ProfileResult.mUserData2Profile.mMainGoal = ((data[12] & 0xC0) >> 6) | ((data[13] & 0x01) << 2);
               // Calories and step goals are little endian in bytes 14 to 15 and 16 to 17; for
               // example 0x10, 0x27 gives 10000.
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
    * Acknowledgement for writing the user profile, matched on ID_REPLY_SET_USER_DATA_PROFILE.
    */
   public GlanceStatus.ErrorResponse parseReplySetUserData2ProfilePacket(byte [] data, int protocolVersion) {
       GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
       boolean isDataLenValid = false;

       if ((protocolVersion == 0) ||
           (protocolVersion == PROTOCOL_UNKNOWN)) {
           if (data != null && data.length == 1) isDataLenValid = true;
       }
       else if (protocolVersion == 1)
       {
           if (data != null && data.length == 2) isDataLenValid = true;
       }

       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != ID_REPLY_SET_USER_DATA_PROFILE)) {
           Log.e(TAG, "parseReplySetUserData2ProfilePacket error");
           ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return ret;
       }

       if ((protocolVersion == 0) ||
           (protocolVersion == PROTOCOL_UNKNOWN)) {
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
    * Version 1 only: 10 bytes, the id, the status and four little-endian 16-bit goals for walk
    * distance, walk duration, run distance and run duration. An all-0xFF body leaves the goals at
    * their defaults with ERROR_NONE.
    */
   public GlanceStatus.UserData3GoalResult parseReplyGetUserDataGoalPacket(byte[] data, int protocolVersion) {
       GlanceStatus.UserData3GoalResult userData3GoalResult = mGlanceStatus.new UserData3GoalResult();

       boolean isDataLenValid = false;

       if (protocolVersion == 1) {
           if (data != null && data.length == 10) isDataLenValid = true;
       }

       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != ID_REPLY_GET_USER_DATA_GOAL)) {
           Log.e(TAG, "parseReplyGetUserDataGoalPacket error");
           userData3GoalResult.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return userData3GoalResult;
       }

       if (protocolVersion == 1)
       {
           int status = data[1];
           if (status == 0) {
               boolean isAllFF = true;
               for (int ii = 2; ii < 10; ii++) {
                   if (data[ii] != (byte)0xFF) {
                       isAllFF = false;
                   }
               }

               if (!isAllFF) {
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
    * Acknowledgement for writing the user goal block, matched on ID_REPLY_SET_USER_DATA_GOAL.
    */
   public GlanceStatus.ErrorResponse parseReplySetUserDataGoalPacket(byte [] data, int protocolVersion) {
       GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;
       boolean isDataLenValid = false;

       if ((protocolVersion == 0) ||
           (protocolVersion == PROTOCOL_UNKNOWN)) {
           if (data != null && data.length == 1) isDataLenValid = true;
       }
       else if (protocolVersion == 1)
       {
           if (data != null && data.length == 2) isDataLenValid = true;
       }

       if ((data == null) ||
           !isDataLenValid ||
           (data[0] != ID_REPLY_SET_USER_DATA_GOAL)) {
           Log.e(TAG, "parseReplySetUserDataGoalPacket error");
           ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
           return ret;
       }

       if ((protocolVersion == 0) ||
           (protocolVersion == PROTOCOL_UNKNOWN)) {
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
