package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;
import java.util.UUID;

public class GlanceProtocolService extends BluetoothLeService {
    private final static String TAG = GlanceProtocolService.class.getSimpleName();

    private static final int PROTOCOL_LIBRARY_VERSION = 0x4D;

    /**
     * Fits inside the four bits of PROTOCOL_VERSION_MASK. A value above 0x0F would not survive
     * that mask.
     */
    protected static final int PROTOCOL_VERSION = 0x01;

    /**
     * These are compile time constants. While they stay false, code guarded by them is left out of
     * the class file.
     */
    private final static boolean ENABLE_GET_PSTORAGE_LOG_INFO = false;
    private final static boolean ENABLE_SAVE_LOG_DATA = false;


    protected static final int BASE_YEAR = 2016;


    /**
     * Command codes are one byte, sent as the opcode of a UART command.
     */
    private static final int GLANCE_APP_BLE_CMD_GET_PROTOCOL_VERSION = 0x00;
    private static final int GLANCE_APP_BLE_CMD_GET_VERSIONS = 0x01;
    private static final int GLANCE_APP_BLE_CMD_GET_FIRMWARE_ID = 0x02;
    private static final int GLANCE_APP_BLE_CMD_FACTORY_RESET = 0x03;
    private static final int GLANCE_APP_BLE_CMD_SHIPMENT_MODE = 0x04;
    private static final int GLANCE_APP_BLE_CMD_CALIBRATE_FACE_N = 0x05;
    private static final int GLANCE_APP_BLE_CMD_FINISH_CALIBRATION = 0x06;
    private static final int GLANCE_APP_BLE_CMD_SET_POWER_MODE = 0x07;
    private static final int GLANCE_APP_BLE_CMD_GET_POWER_MODE = 0x08;
    private static final int GLANCE_APP_BLE_CMD_SET_CONNECTION_INTERVAL = 0x09;
    private static final int GLANCE_APP_BLE_CMD_GET_CONNECTION_INTERVAL = 0x0A;
    private static final int GLANCE_APP_BLE_CMD_DFU_MODE = 0x0D;
    private static final int GLANCE_APP_BLE_CMD_GET_BATTERY_LEVEL = 0x0E;
    /**
     * Listed out of numeric order. The opcode is 0x0C, which falls between GET_CONNECTION_INTERVAL
     * and DFU_MODE.
     */
    private static final int GLANCE_APP_BLE_CMD_SET_APP_CONNECTION_FINISH = 0x0C;
    private static final int GLANCE_APP_BLE_CMD_SET_DATETIME = 0x0F;
    private static final int GLANCE_APP_BLE_CMD_GET_DATETIME = 0x10;
    private static final int GLANCE_APP_BLE_CMD_GET_LOG_DATA = 0x11;
    private static final int GLANCE_APP_BLE_CMD_ACK_LOG_DATA = 0x12;
    private static final int GLANCE_APP_BLE_CMD_GET_SLEEP_LOG_DATA = 0x13;
    private static final int GLANCE_APP_BLE_CMD_ACK_SLEEP_LOG_DATA = 0x14;
    private static final int GLANCE_APP_BLE_CMD_GET_PRORUN_LOG_DATA = 0x15;
    private static final int GLANCE_APP_BLE_CMD_ACK_PRORUN_LOG_DATA = 0x16;
    private static final int GLANCE_APP_BLE_CMD_GET_CALIBRATION_DATA = 0x17;
    private static final int GLANCE_APP_BLE_CMD_SET_SECONDARY_DISPLAY = 0x18;

    private static final int GLANCE_APP_BLE_CMD_SET_BOOTUP_MODE = 0x20;
    private static final int GLANCE_APP_BLE_CMD_SET_AUTOWALK = 0x21;
    private static final int GLANCE_APP_BLE_CMD_GET_AUTOWALK = 0x22;
    private static final int GLANCE_APP_BLE_CMD_RESET_COLD_BOOT_COUNT = 0x23;
    private static final int GLANCE_APP_BLE_CMD_GET_COLD_BOOT_COUNT = 0x24;
    private static final int GLANCE_APP_BLE_CMD_SET_BROWNOUT = 0x25;
    private static final int GLANCE_APP_BLE_CMD_GET_BROWNOUT = 0x26;
    private static final int GLANCE_APP_BLE_CMD_GET_PSTORAGE_DATA = 0x27;
    private static final int GLANCE_APP_BLE_CMD_GET_TXPOWER = 0x28;
    private static final int GLANCE_APP_BLE_CMD_GET_STEP_COUNT = 0x29;
    private static final int GLANCE_APP_BLE_CMD_GET_PSTORAGE_LOG_INFO = 0x2A;
    private static final int GLANCE_APP_BLE_CMD_SET_CALIBRATION = 0x2B;
    private static final int GLANCE_APP_BLE_CMD_GET_DEBUG_LOG_DATA = 0x2C;
    private static final int GLANCE_APP_BLE_CMD_CLEAR_DEBUG_LOG_DATA = 0x2D;
    private static final int GLANCE_APP_BLE_CMD_GET_MPU_MODE = 0x2E;
    private static final int GLANCE_APP_BLE_CMD_SET_MPU_MODE = 0x2F;
    private static final int GLANCE_APP_BLE_CMD_SET_GENDER = 0x30;
    private static final int GLANCE_APP_BLE_CMD_GET_GENDER = 0x31;
    private static final int GLANCE_APP_BLE_CMD_SET_AGE = 0x32;
    private static final int GLANCE_APP_BLE_CMD_GET_AGE = 0x33;
    private static final int GLANCE_APP_BLE_CMD_SET_WEIGHT = 0x34;
    private static final int GLANCE_APP_BLE_CMD_GET_WEIGHT = 0x35;
    private static final int GLANCE_APP_BLE_CMD_SET_HEIGHT = 0x36;
    private static final int GLANCE_APP_BLE_CMD_GET_HEIGHT = 0x37;
    private static final int GLANCE_APP_BLE_CMD_SET_12H_24H_FORMAT = 0x38;
    private static final int GLANCE_APP_BLE_CMD_GET_12H_24H_FORMAT = 0x39;
    private static final int GLANCE_APP_BLE_CMD_SET_UNIT_OF_MEASURE = 0x3A;
    private static final int GLANCE_APP_BLE_CMD_GET_UNIT_OF_MEASURE = 0x3B;
    private static final int GLANCE_APP_BLE_CMD_SET_OLED_BRIGHTNESS = 0x3C;
    private static final int GLANCE_APP_BLE_CMD_GET_OLED_BRIGHTNESS = 0x3D;
    private static final int GLANCE_APP_BLE_CMD_SET_STEP_GOAL = 0x3E;
    private static final int GLANCE_APP_BLE_CMD_GET_STEP_GOAL = 0x3F;
    private static final int GLANCE_APP_BLE_CMD_SET_GOAL_CALORIES = 0x40;
    private static final int GLANCE_APP_BLE_CMD_GET_GOAL_CALORIES = 0x41;
    private static final int GLANCE_APP_BLE_CMD_SET_ALARM = 0x42;
    private static final int GLANCE_APP_BLE_CMD_GET_ALARM = 0x43;
    private static final int GLANCE_APP_BLE_CMD_SET_HAND_ARISE = 0x44;
    private static final int GLANCE_APP_BLE_CMD_GET_HAND_ARISE = 0x45;
    private static final int GLANCE_APP_BLE_CMD_SET_PRORUN_AUTO_DETECT_ON = 0x46;
    private static final int GLANCE_APP_BLE_CMD_GET_PRORUN_AUTO_DETECT_ON = 0x47;
    private static final int GLANCE_APP_BLE_CMD_SET_CLUB_HEAD_SPEED = 0xFF;
    private static final int GLANCE_APP_BLE_CMD_SET_LOG_INTERVAL = 0xFF;
    private static final int GLANCE_APP_BLE_CMD_SET_DEVICENAME = 0xFF;
    private static final int GLANCE_APP_BLE_CMD_GET_VOLTAGE_LOG = 0xFF;
    private static final int GLANCE_APP_BLE_CMD_GET_DEVICE_MAC_ADDRESS = 0xFF;
    private static final int GLANCE_APP_BLE_CMD_GET_LOG_INTERVAL = 0xFF;
    private static final int GLANCE_APP_BLE_CMD_GET_DEVICENAME = 0xFF;


    private static final int GLANCE_APP_BLE_CMD_SET_ACTIVITY_GOAL= 0x48;
    private static final int GLANCE_APP_BLE_CMD_GET_ACTIVITY_GOAL = 0x49;
    private static final int GLANCE_APP_BLE_CMD_SET_MAIN_GOAL = 0x4A;
    private static final int GLANCE_APP_BLE_CMD_GET_MAIN_GOAL = 0x4B;

    private static final int GLANCE_APP_BLE_CMD_GET_SPI_WHOAMI = 0x50;

    private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_ALARM = 0x60;
    private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_ALARM = 0x61;
    private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_PROFILE = 0x62;
    private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_PROFILE = 0x63;
    private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_GOAL = 0x64;
    private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_GOAL = 0x65;


    /**
     * Result codes are public and handed to callers. 0 means success and every other value is
     * distinct, so a new code takes the next free number, 14.
     */
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NONE = 0;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_GENERAL = 1;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE = 2;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS = 3;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_TIMEOUT = 4;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS = 5;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NULL_POINTER_EXCEPTION = 6;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL = 7;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_NOT_IMPLEMENTED_YET = 8;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL = 9;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NO_ACK_TIMESTAMP = 10;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTING = 11;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTED = 12;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED = 13;
    

    private static final int NO_OF_METRICS = 2;
    private static final int NO_OF_OLED_INTENSITY = 4;


    private static final long SENT_UART_PACKET_TIMEOUT = 10000;
    /**
     * Ten times SENT_UART_PACKET_TIMEOUT. It is kept apart so the connection interval command can
     * wait longer than an ordinary UART packet.
     */
    private static final long SET_CONECTION_INTERVAL_PACKET_TIMEOUT = 100000;
    /**
     * Five retries at 2000 each add up to 10000, the same as SENT_UART_PACKET_TIMEOUT. The other
     * log retry pairs below follow the same 5 by 2000 pattern.
     */
    private static final int SENT_GET_PSTORAGE_LOG_INFO_RETRY_TIMEOUT = 2000;
    private static final int SENT_GET_PSTORAGE_LOG_INFO_MAX_RETRY_COUNT = 5;
    private static final int REQUEST_GET_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;
    private static final int REQUEST_GET_LOG_DATA_MAX_RETRY_COUNT = 5;
    private static final int REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;
    private static final int REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_COUNT = 5;
    private static final int REQUEST_GET_ACL_DISCONNECTION_TIMEOUT = 5000;
    private static final int REQUEST_GET_ACL_DISCONNECTION_WITH_133_TIMEOUT = 5000;
    private static final int REQUEST_DISCOVER_SERVICE_TIMEOUT = 10000;

    private static final int REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;
    private static final int REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_COUNT = 5;
    
    private static final int REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;
    private static final int REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_COUNT = 5;
    
    private static final int MSG_UART_SENT_TIMEOUT = 1000;
    private static final int HANDLER_UART_SENT_TIMEOUT = 1000;
    /**
     * Handler message codes must stay distinct from one another. New messages take the next free
     * number after 1008.
     */
    private static final int MSG_SEND_PSTORAGE_LOG_INFO = 1001;
    private static final int MSG_REQUEST_GET_LOG_DATA = 1002;
    private static final int MSG_REQUEST_GET_SLEEP_LOG_DATA = 1003;
    private static final int MSG_RECECIVE_DISCONNECT_STATUS_CHANGE = 1004;
    private static final int MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE = 1005;
    private static final int MSG_RECECIVE_DISCOVER_SERVICE = 1006;
    private static final int MSG_REQUEST_GET_PRORUN_LOG_DATA = 1007;
    private static final int MSG_REQUEST_GET_DEBUG_LOG_DATA = 1008;
   
    private static final double WALKING_STRIDE_LENGTH = 0.70;
    private static final double RUNNING_STRIDE_LENGTH = 0.70;
    private static final double CYCLING_STRIDE_LENGTH = 0.70;

    public static final int BOOT_MODE_NORMAL = 0;
    public static final int BOOT_MODE_TEST = 1;
    public static final int BOOT_MODE_UNKNOWN = 0xFF;
    /**
     * Only the top bit is used. BOOT_MODE_UNKNOWN (0xFF) lies outside BOOT_MODE_NORMAL and
     * BOOT_MODE_TEST, so it cannot be mistaken for either.
     */
    public static final int BOOT_MODE_MASK = 0x80;

    public static final int BUTTON_NORMAL = 0;
    public static final int BUTTON_PRESSED = 1;
    public static final int BUTTON_UNKNOWN = 0xFF;
    /**
     * Three bits, 0x70 (bits 4 to 6). BUTTON_UNKNOWN (0xFF) lies outside BUTTON_NORMAL and
     * BUTTON_PRESSED, so the sentinel never matches a real state.
     */
    public static final int BUTTON_MASK = 0x70;

    /**
     * PROTOCOL_VERSION_MASK, BUTTON_MASK and BOOT_MODE_MASK cover disjoint bits (0x0F, 0x70 and
     * 0x80), which together fill a whole byte. This lets one byte carry all three fields. For
     * example, 0x91 masks to 0x01, 0x10 and 0x80.
     */
    public static final int PROTOCOL_VERSION_MASK = 0x0F;
    /**
     * -1 can never result from masking with PROTOCOL_VERSION_MASK, which only yields 0 to 15, so
     * it stays distinct from any real version.
     */
    public static final int PROTOCOL_UNKNOWN = -1;

    // Array Index for manufacturer data
    private final int MANU_DATA_OFFSET_BOOT_MODE = 2;
    /**
     * The address starts at index 3 and runs for MANU_DATA_MACADDR_LEN bytes, covering indexes 3
     * to 8. The manufacturer data must therefore hold at least 9 bytes. The boot mode byte at
     * index 2 comes just before it.
     */
    private final int MANU_DATA_OFFSET_MACADDR = 3;
    private final int MANU_DATA_MACADDR_LEN = 6;

    /**
     * A static field, so every instance of this service shares one slot. At most one listener is
     * held at a time.
     */
    private static OnUartReceivedListener OnUartReceivedListener = null;
    public interface OnUartReceivedListener
    {
        public abstract void uartDataReceived(BluetoothDevice device, Object value, GlanceStatus.StreamType type);
    }

    /**
     * Each flag is a single bit (bits 0, 1 and 2), so they can be combined with OR and tested with
     * AND. For example, flags 0x05 have stride length and walking or running status present, but
     * no total distance.
     */
    private static final byte INSTANTANEOUS_STRIDE_LENGTH_PRESENT = 1;
    private static final byte TOTAL_DISTANCE_PRESENT = 2;
    private static final byte WALKING_OR_RUNNING_STATUS_BITS = 4;

    /**
     * Holds per-activity totals for walking and running plus a combined calorie figure.
     * mMotionValue starts as UNKNOWN until a measurement sets it.
     */
    public class RSCData2 implements Serializable {
        /**
         * Fixed at 1. Change it whenever the field layout changes, so older serialized copies are
         * rejected instead of read into the wrong fields.
         */
        private static final long serialVersionUID = 1L;
        public GlanceStatus.MotionState mMotionValue = GlanceStatus.MotionState.UNKNOWN;
        public double mWalkingCount = 0.0f;
        public double mWalkingCals = 0.0f;
        public double mWalkingDistance = 0.0f;
        public double mWalkingDuration = 0.0f;
        public double mRunningCount = 0.0f;
        public double mRunningCals = 0.0f;
        public double mRunningDistance = 0.0f;
        public double mRunningDuration = 0.0f;
        public double mTotalCals = 0.0f;
    }

    // UUID for the UART BTLE client characteristic which is necessary for notifications.
    private static final UUID UART_SERVICE_UUID = UUID.fromString("C0000001-8997-4B19-AF71-000000000000");
    private static final UUID UART_Write_CHAR_UUID = UUID.fromString("C0001001-8997-4B19-AF71-000000000000");
    private static final UUID UART_TX_CHAR_UUID = UUID.fromString("C0001002-8997-4B19-AF71-000000000000");
    /**
     * This is the standard Client Characteristic Configuration descriptor (0x2902). Notifications
     * from a characteristic arrive only after this descriptor has been written on the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * These UUIDs must match the ones the device exposes exactly. A single changed digit means the
     * service or characteristic is never found.
     */
    private static final UUID RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID = UUID.fromString("C0000003-8997-4B19-AF71-000000000000");
    private static final UUID RSC2_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("C0001004-8997-4B19-AF71-000000000000");

    private static final UUID GLANCE_MOTION_STREAM_SERVICE_UUID = UUID.fromString("C0000002-8997-4B19-AF71-000000000000");
    private static final UUID GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID = UUID.fromString("C0001003-8997-4B19-AF71-000000000000");

    // Device Firmware Update service and characteristics
    private static final UUID DEVICE_FIRMWARE_UPDATE_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID DFU_PACKET_CHARACTERISTIC_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final UUID DFU_CONTROL_POINT_CHARACTERISTIC_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final UUID DFU_VERSION_CHARACTERISTIC_UUID = UUID.fromString("00001534-1212-efde-1523-785feabcd123");

    /**
     * Receivers match broadcast actions and extra keys by exact string. Changing a value breaks
     * every filter or lookup that uses the old one. For example, GLANCE_GET_UNIT_RESPONSE is sent
     * as "GLANCE_GET_UNIT", not as its constant name.
     */
    public final static String ACTION_GLANCE_CONNECT_COMPLETE = "com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE";
    public final static String ACTION_GLANCE_SERVICE_NOT_MATCHED = "com.ralvinor.bleframework.ACTION_GLANCE_SERVICE_NOT_MATCHED";
    public final static String ACTION_GLANCE_RSC_DATA2 = "com.ralvinor.bleframework.ACTION_GLANCE_RSC_DATA2";
    public final static String ACTION_GLANCE_MOTION_STREAM = "com.ralvinor.bleframework.ACTION_GLANCE_MOTION_STREAM";

    public final static String EXTRA_RSC_DATA2 = "com.ralvinor.bleframework.EXTRA_RSC_DATA2";
    public final static String EXTRA_UART_DATA = "com.ralvinor.bleframework.EXTRA_UART_DATA";

    public final static String EXTRA_MOTION_STREAM_TYPE = "com.ralvinor.bleframework.EXTRA_MOTION_STREAM_TYPE";
    public final static String EXTRA_MOTION_STREAM_DATA = "com.ralvinor.bleframework.EXTRA_MOTION_STREAM_DATA";

    public final static String GLANCE_PROTOCOL_VER_RESPONSE = "com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE";
    public final static String EXTRA_PROTOCOL_VER = "com.ralvinor.bleframework.EXTRA_PROTOCOL_VER";
    public final static String GLANCE_FW_VER_RESPONSE = "com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE";
    public final static String EXTRA_FW_VER = "com.ralvinor.bleframework.EXTRA_FW_VER";
    public final static String GLANCE_BLE_ID_RESPONSE = "com.ralvinor.bleframework.GLANCE_BLE_ID_RESPONSE";
    public final static String EXTRA_BLE_ID = "com.ralvinor.bleframework.EXTRA_BLE_ID";
    public final static String GLANCE_GET_STEP_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE";
    public final static String EXTRA_STEP_COUNT = "com.ralvinor.bleframework.EXTRA_STEP_COUNT";
    public final static String EXTRA_GET_RESULT = "com.ralvinor.bleframework.EXTRA_GET_RESULT";
    public final static String GLANCE_FACTORY_RESET_RESPONSE = "com.ralvinor.bleframework.GLANCE_FACTORY_RESET_RESPONSE";
    public final static String EXTRA_FACTORY_RESET_RESULT = "com.ralvinor.bleframework.EXTRA_FACTORY_RESET_RESULT";
    public final static String GLANCE_SHIPMENT_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SHIPMENT_MODE_RESPONSE";
    public final static String EXTRA_SHIPMENT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SHIPMENT_MODE_RESULT";
    public final static String GLANCE_DFU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_DFU_MODE_RESPONSE";
    public final static String EXTRA_DFU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_DFU_MODE_RESULT";
    public final static String GLANCE_SET_TIME_FORMAT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_TIME_FORMAT_RESPONSE";
    public final static String EXTRA_SET_TIME_FORMAT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_TIME_FORMAT_RESULT";
    public final static String GLANCE_GET_TIME_FORMAT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_TIME_FORMAT_RESPONSE";
    public final static String EXTRA_GET_TIME_FORMAT = "com.ralvinor.bleframework.EXTRA_GET_TIME_FORMAT";

    public final static String GLANCE_SET_UNIT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_UNIT_RESPONSE";
    public final static String EXTRA_SET_UNIT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_UNIT_RESULT";
    public final static String GLANCE_GET_UNIT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_UNIT";
    public final static String EXTRA_UNIT = "com.ralvinor.bleframework.EXTRA_UNIT";

    public final static String GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE";
    public final static String EXTRA_SET_SCREEN_BRIGHTNESS_RESULT = "com.ralvinor.bleframework.EXTRA_SET_SCREEN_BRIGHTNESS_RESULT";
    public final static String GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE";
    public final static String EXTRA_GET_SCREEN_BRIGHTNESS = "com.ralvinor.bleframework.EXTRA_GET_SCREEN_BRIGHTNESS";

    public final static String GLANCE_SET_LOG_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_LOG_INTERVAL_RESPONSE";
    public final static String EXTRA_SET_LOG_INTERVAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_LOG_INTERVAL_RESULT";
}
