package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

/**
 * Nearly every method that reads or changes device state synchronizes on mDeviceList, the device
 * table inherited from BluetoothLeService, so GATT callbacks, handler messages and app calls see
 * one consistent table. Helpers called under that lock take it again through writeUARTData, which
 * Java monitors allow because they are reentrant. mGlanceDeviceList holds the per-device protocol
 * state: pending command window, working protocol version, log buffers and their request flags,
 * and ack timestamps. onConnected adds an entry and onDisconnected(BluetoothDevice) removes it, so
 * a command for an address that is not connected gets code 5.
 */
public class GlanceProtocolService extends BluetoothLeService {
    private final static String TAG = GlanceProtocolService.class.getSimpleName();

    /**
     * 0x4D is 77 in decimal, the same figure that onBind prints in its log line;
     * getProtocolLibraryVersion returns it unchanged and no device value affects it.
     */
    private static final int PROTOCOL_LIBRARY_VERSION = 0x4D;

    /**
     * Highest device protocol this service speaks. Every command method compares it with the
     * device's working version and returns GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED (13)
     * when the device's version is larger: a device at version 2 gets 13, while one at 1, or at
     * PROTOCOL_UNKNOWN (-1), passes the check and reaches writeUARTData.
     */
    protected static final int PROTOCOL_VERSION = 0x01;

    private final static boolean ENABLE_GET_PSTORAGE_LOG_INFO = false;
    private final static boolean ENABLE_SAVE_LOG_DATA = false;


    /**
     * Year origin for dates on the wire. setDateTime sends year - 2016 in a single byte, so 2024
     * goes out as 8. The second ackGetLogData overload takes that offset directly from the caller
     * and adds BASE_YEAR back only for its February leap-year test.
     */
    protected static final int BASE_YEAR = 2016;


    /**
     * Command identifiers. Each is the first byte of a packet written to the device, and
     * parseUartData compares the first byte of every reply with the same constant, so a request
     * and its reply share one id. All the ids are below 0x80, so they compare equal as signed
     * bytes too.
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
    /**
     * These seven constants all hold 0xFF. Stored in a Java byte, 0xFF reads as -1, and -1 is the
     * value that parseUartData compares reply headers against for device name, voltage log and
     * club-head-speed replies.
     */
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

    /**
     * The user-data commands carry several settings in one packet: four alarm slots, a packed
     * profile, or four distance and duration goals. setUserDataAlarm, setUserDataProfile and
     * setUserDataGoal show each layout byte by byte.
     */
    private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_ALARM = 0x60;
    private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_ALARM = 0x61;
    private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_PROFILE = 0x62;
    private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_PROFILE = 0x63;
    private static final int GLANCE_APP_BLE_CMD_SET_USER_DATA_GOAL = 0x64;
    private static final int GLANCE_APP_BLE_CMD_GET_USER_DATA_GOAL = 0x65;


    /**
     * Result codes returned as plain ints by the public command methods. They only say whether a
     * command could be built, passed the local checks and was handed to the stack. The device's
     * own verdict arrives later as a GlanceStatus.ErrorResponse, either under EXTRA_GET_RESULT or
     * under a command-specific result extra.
     */
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NONE = 0;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_GENERAL = 1;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE = 2;
    /**
     * Returned by writeUARTData while the previous command for the same device still waits for its
     * reply. The log-download retry handlers treat this code, together with 9, as the only
     * retryable failures.
     */
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS = 3;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_TIMEOUT = 4;
    /**
     * Returned when the address is missing from mDeviceList or has no GlanceDevice record. It is
     * also what most commands return for a device whose protocol version is unknown (-1): -1
     * passes the version gate, and writeUARTData then rejects the address.
     */
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS = 5;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NULL_POINTER_EXCEPTION = 6;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL = 7;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_NOT_IMPLEMENTED_YET = 8;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL = 9;
    /**
     * Returned by the three ack commands when the GlanceDevice holds no timestamp to acknowledge.
     * Their timestamp check runs before the protocol-version check, so this code wins over 13.
     */
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_NO_ACK_TIMESTAMP = 10;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTING = 11;
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTED = 12;
    /**
     * Returned when the device's working protocol is newer than PROTOCOL_VERSION. It is also
     * returned directly, without building or sending a packet, by setDeviceName, getDeviceName,
     * getVoltageLog and setClubHeadSpeed.
     */
    public static final int GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED = 13;
    

    /**
     * Valid unit-of-measure values run from 0 to NO_OF_METRICS - 1, so setUnitOfMeasure accepts 0
     * and 1 and returns 2 for anything else, negatives included.
     */
    private static final int NO_OF_METRICS = 2;
    /**
     * setOLEDIntensity accepts values from 1 up to NO_OF_OLED_INTENSITY - 1, that is 1, 2 or 3;
     * both 0 and 4 return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE before anything is sent.
     */
    private static final int NO_OF_OLED_INTENSITY = 4;


    /**
     * Reply window in milliseconds that is passed to GlanceDevice.updateUartSentTimeStamp for
     * ordinary commands and each time a log request is re-armed. checkUartSentTimeout asks
     * isSentPacketTimeout about this window once per poll.
     */
    private static final long SENT_UART_PACKET_TIMEOUT = 10000;
    /**
     * setConnectionInterval passes this 100 000 ms window to writeUARTData instead of the usual 10
     * 000 ms.
     */
    private static final long SET_CONECTION_INTERVAL_PACKET_TIMEOUT = 100000;
    /**
     * Delay and attempt limit for sendPstorageLogInfoHandler. After a busy (3) or failed (9) write
     * it schedules MSG_SEND_PSTORAGE_LOG_INFO this many milliseconds later, until
     * IncrementSendPstorageLogInfoRetry refuses.
     */
    private static final int SENT_GET_PSTORAGE_LOG_INFO_RETRY_TIMEOUT = 2000;
    private static final int SENT_GET_PSTORAGE_LOG_INFO_MAX_RETRY_COUNT = 5;
    /**
     * Each log kind (activity, sleep, pro-run, debug) has a re-request delay in milliseconds and
     * an attempt limit. The limit is the argument passed to the matching GlanceDevice
     * Increment...Retry method, and the delay applies only after codes 3 or 9.
     */
    private static final int REQUEST_GET_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;
    private static final int REQUEST_GET_LOG_DATA_MAX_RETRY_COUNT = 5;
    private static final int REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;
    private static final int REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_COUNT = 5;
    /**
     * After a disconnect or status-133 callback, onStateChange waits this long before the handler
     * removes the device record and broadcasts. A later callback of the same kind removes the
     * queued message and posts a new one, so the delay restarts from the most recent callback.
     */
    private static final int REQUEST_GET_ACL_DISCONNECTION_TIMEOUT = 5000;
    private static final int REQUEST_GET_ACL_DISCONNECTION_WITH_133_TIMEOUT = 5000;
    /**
     * Watchdog delay that disconnect() arms for each device still discovering services.
     * onDiscoveredService cancels it; if it fires, the handler resets that device's discovery
     * state and calls disconnectAll.
     */
    private static final int REQUEST_DISCOVER_SERVICE_TIMEOUT = 10000;

    private static final int REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;
    private static final int REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_COUNT = 5;
    
    private static final int REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_TIMEOUT = 2000;
    private static final int REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_COUNT = 5;
    
    /**
     * Both constants equal 1000 but play different roles: MSG_UART_SENT_TIMEOUT is a Message.what
     * code, and HANDLER_UART_SENT_TIMEOUT is the polling period in milliseconds between runs of
     * checkUartSentTimeout.
     */
    private static final int MSG_UART_SENT_TIMEOUT = 1000;
    private static final int HANDLER_UART_SENT_TIMEOUT = 1000;
    /**
     * Handler message codes. The retry messages carry the device address in their data Bundle
     * under "address", and the log retries also carry "seqNo". The disconnect and discovery
     * messages carry the BluetoothDevice under BluetoothDevice.EXTRA_DEVICE.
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

    /**
     * Fields decoded from the status byte of the manufacturer data: bit 7 is the boot mode, bits 4
     * to 6 the button state and bits 0 to 3 the protocol version. For status byte 0xA3: (0xA3 &
     * 0x80) >> 7 = 1, (0xA3 & 0x70) >> 4 = 2, 0xA3 & 0x0F = 3. The masks keep sign extension from
     * mattering when the byte is negative.
     */
    public static final int BOOT_MODE_NORMAL = 0;
    public static final int BOOT_MODE_TEST = 1;
    public static final int BOOT_MODE_UNKNOWN = 0xFF;
    public static final int BOOT_MODE_MASK = 0x80;

    /**
     * BUTTON_UNKNOWN and BOOT_MODE_UNKNOWN (0xFF) are reported when there is no manufacturer data
     * of at least 9 bytes to decode; decoded values stay within 0..1 and 0..7.
     */
    public static final int BUTTON_NORMAL = 0;
    public static final int BUTTON_PRESSED = 1;
    public static final int BUTTON_UNKNOWN = 0xFF;
    public static final int BUTTON_MASK = 0x70;

    /**
     * PROTOCOL_UNKNOWN (-1) is also what getCurrentWorkingProtocolVersion returns for an address
     * without a GlanceDevice record, and it is reported in scan results that carry no usable
     * manufacturer data.
     */
    public static final int PROTOCOL_VERSION_MASK = 0x0F;
    public static final int PROTOCOL_UNKNOWN = -1;

    // Array Index for manufacturer data
    private final int MANU_DATA_OFFSET_BOOT_MODE = 2;
    /**
     * Manufacturer data layout read during scanning: the status byte at index 2 and the six MAC
     * bytes at indexes 3 to 8. That is why onLeScanPeripheral requires at least 9 bytes before
     * reading any of them.
     */
    private final int MANU_DATA_OFFSET_MACADDR = 3;
    private final int MANU_DATA_MACADDR_LEN = 6;

    /**
     * Static, so one listener is shared by every instance of the service in the process.
     * setOnUartReceivedListener replaces it, onUnbind sets it to null, and
     * broadcastMotionStreamData calls it for each non-null motion packet.
     */
    private static OnUartReceivedListener OnUartReceivedListener = null;

    /**
     * Callback for raw motion-stream packets. It is called before the matching
     * ACTION_GLANCE_MOTION_STREAM broadcast is sent, with a GlanceMotionStreamRawData object and
     * StreamType.RAW.
     */
    public interface OnUartReceivedListener {
        public void uartDataReceived(final BluetoothDevice device, final Object obj,
                                     final GlanceStatus.StreamType streamType);
    }

    private static final byte INSTANTANEOUS_STRIDE_LENGTH_PRESENT = 1;
    private static final byte TOTAL_DISTANCE_PRESENT = 2;
    private static final byte WALKING_OR_RUNNING_STATUS_BITS = 4;

    /**
     * One decoded notification from the RSC2 measurement characteristic. It is Serializable so
     * broadcastRSCData can put it in an Intent extra. Fields that a shorter packet layout does not
     * carry stay 0, and both distance fields hold ten times the raw wire value.
     */
    public static class RSCData2 implements Serializable {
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

	/**
	 * Service that carries the command channel. Commands are written to UART_Write_CHAR_UUID, and
	 * replies come back as notifications on UART_TX_CHAR_UUID, which startGettingUARTData must
	 * enable first.
	 */
	private static final UUID UART_SERVICE_UUID = UUID.fromString("C0000001-8997-4B19-AF71-000000000000");
	
	private static final UUID UART_Write_CHAR_UUID = 
			UUID.fromString("C0001001-8997-4B19-AF71-000000000000");

    private static final UUID UART_TX_CHAR_UUID = UUID
            .fromString("C0001002-8997-4B19-AF71-000000000000");
    /**
     * Standard client characteristic configuration descriptor. enableTXNotification writes it to
     * turn notifications on or off for the RSC2, UART and motion-stream characteristics.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * This service must be present after discovery, and it is also the only entry in
     * mAdvertisingServiceUUIDs, the list a raw scan record's 128-bit service UUID is compared with
     * to classify the device as normal mode.
     */
    private static final UUID RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID = UUID.fromString("C0000003-8997-4B19-AF71-000000000000");
    private static final UUID RSC2_MEASUREMENT_CHARACTERISTIC_UUID = UUID
            .fromString("C0001004-8997-4B19-AF71-000000000000");
	
	/**
	 * Motion-stream service. Notifications from its RX characteristic go unparsed to
	 * broadcastMotionStreamData, and enableGenericMotionStreaming switches them on or off.
	 */
	private static final UUID GLANCE_MOTION_STREAM_SERVICE_UUID = 
			UUID.fromString("C0000002-8997-4B19-AF71-000000000000");
    private static final UUID GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID = UUID
            .fromString("C0001003-8997-4B19-AF71-000000000000");

    // Device Firmware Update service and characteristics
    private static final UUID DEVICE_FIRMWARE_UPDATE_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID DFU_PACKET_CHARACTERISTIC_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    private static final UUID DFU_CONTROL_POINT_CHARACTERISTIC_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final UUID DFU_VERSION_CHARACTERISTIC_UUID = UUID.fromString("00001534-1212-efde-1523-785feabcd123");

    /**
     * Connection-level actions sent by onMatchServicesDiscovered: CONNECT_COMPLETE when every
     * required service holds every listed characteristic, SERVICE_NOT_MATCHED otherwise. Both
     * carry the device through broadcastUpdate.
     */
    public final static String ACTION_GLANCE_CONNECT_COMPLETE = "com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE";
    public final static String ACTION_GLANCE_SERVICE_NOT_MATCHED = "com.ralvinor.bleframework.ACTION_GLANCE_SERVICE_NOT_MATCHED";
    /**
     * Streaming actions. Their payloads travel under EXTRA_RSC_DATA2, or under
     * EXTRA_MOTION_STREAM_TYPE and EXTRA_MOTION_STREAM_DATA for motion packets.
     */
    public final static String ACTION_GLANCE_RSC_DATA2 = "com.ralvinor.bleframework.ACTION_GLANCE_RSC_DATA2";
    public final static String ACTION_GLANCE_MOTION_STREAM = "com.ralvinor.bleframework.ACTION_GLANCE_MOTION_STREAM";

    public final static String EXTRA_RSC_DATA2 = "com.ralvinor.bleframework.EXTRA_RSC_DATA2";
    public final static String EXTRA_UART_DATA = "com.ralvinor.bleframework.EXTRA_UART_DATA";

    public final static String EXTRA_MOTION_STREAM_TYPE = "com.ralvinor.bleframework.EXTRA_MOTION_STREAM_TYPE";
    public final static String EXTRA_MOTION_STREAM_DATA = "com.ralvinor.bleframework.EXTRA_MOTION_STREAM_DATA";

    /**
     * Each command reply has an action and an extra. Getter replies put the value under their own
     * extra and the device's ErrorResponse under the shared EXTRA_GET_RESULT, while setter replies
     * put the ErrorResponse under their own result extra. All are local broadcasts, so receivers
     * must register with LocalBroadcastManager.
     */
    public final static String GLANCE_PROTOCOL_VER_RESPONSE = "com.ralvinor.bleframework.GLANCE_PROTOCOL_VER_RESPONSE";
    public final static String EXTRA_PROTOCOL_VER = "com.ralvinor.bleframework.EXTRA_PROTOCOL_VER";
    public final static String GLANCE_FW_VER_RESPONSE = "com.ralvinor.bleframework.GLANCE_FW_VER_RESPONSE";
    public final static String EXTRA_FW_VER = "com.ralvinor.bleframework.EXTRA_FW_VER";
    public final static String GLANCE_BLE_ID_RESPONSE = "com.ralvinor.bleframework.GLANCE_BLE_ID_RESPONSE";
    public final static String EXTRA_BLE_ID = "com.ralvinor.bleframework.EXTRA_BLE_ID";
    public final static String GLANCE_GET_STEP_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_STEP_COUNT_RESPONSE";
    public final static String EXTRA_STEP_COUNT = "com.ralvinor.bleframework.EXTRA_STEP_COUNT";
    /**
     * Shared key for the GlanceStatus.ErrorResponse of every getter-style reply and of every log
     * progress update; setter-style replies use their own result keys instead.
     */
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

    /*
     * Broadcast action and extra key constants used for Glance device responses.
     */

	// Response code for getting log interval
	public final static String GLANCE_GET_LOG_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOG_INTERVAL_RESPONSE";
	public static final String EXTRA_LOG_INTERVAL = "com.ralvinor.bleframework.EXTRA_LOG_INTERVAL";

	// Response code for set power mode
	public final static String GLANCE_SET_POWER_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE";
	public static final String EXTRA_SET_POWER_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_POWER_MODE_RESULT";

	// Response code for get power mode
	public final static String GLANCE_GET_POWER_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_POWER_MODE_RESPONSE";
	public static final String EXTRA_POWER_MODE = "com.ralvinor.bleframework.EXTRA_POWER_MODE";

	// Response code for get TXPower
	public final static String GLANCE_GET_TXPOWER_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_TXPOWER_RESPONSE";
	public static final String EXTRA_TXPOWER = "com.ralvinor.bleframework.EXTRA_TXPOWER";

	// Response code for set calories
	public final static String GLANCE_SET_CALORIES_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_CALORIES_RESPONSE";
	public static final String EXTRA_SET_CALORIES_RESULT = "com.ralvinor.bleframework.EXTRA_SET_CALORIES_RESULT";

	// Response code for get calories
	public final static String GLANCE_GET_CALORIES_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_CALORIES_RESPONSE";
	public static final String EXTRA_CALORIES = "com.ralvinor.bleframework.EXTRA_CALORIES";

	// Response code for set weight
	public final static String GLANCE_SET_WEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_WEIGHT_RESPONSE";
	public static final String EXTRA_SET_WEIGHT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_WEIGHT_RESULT";

	// Response code for get weight
	public final static String GLANCE_GET_WEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_WEIGHT_RESPONSE";
	public static final String EXTRA_WEIGHT = "com.ralvinor.bleframework.EXTRA_WEIGHT";

	// Response code for set height
	public final static String GLANCE_SET_HEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_HEIGHT_RESPONSE";
	public static final String EXTRA_SET_HEIGHT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_HEIGHT_RESULT";

	// Response code for get height
	public final static String GLANCE_GET_HEIGHT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_HEIGHT_RESPONSE";
	public static final String EXTRA_HEIGHT = "com.ralvinor.bleframework.EXTRA_HEIGHT";

	// Response code for getting PStorage log info
	public final static String GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE";
	public static final String EXTRA_PSTORAGE_LOG_INFO = "com.ralvinor.bleframework.EXTRA_PSTORAGE_LOG_INFO";

	// Response code for setting dateTime
	public final static String GLANCE_SET_DATETIME_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE";
	public static final String EXTRA_SET_DATETIME_RESULT = "com.ralvinor.bleframework.EXTRA_SET_DATETIME_RESULT";

	// Response code for getting dateTime
	public final static String GLANCE_GET_DATETIME_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE";
	public static final String EXTRA_DATETIME = "com.ralvinor.bleframework.EXTRA_DATETIME";

	// Response code for getting log data progress
	public final static String GLANCE_GET_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_PROGRESS_RESPONSE";
	/**
	 * This constant holds the same key string as EXTRA_LOG_DATA, so a receiver tells a progress
	 * update from the final log by the action rather than by the extra. The progress value is an
	 * int percentage from 0 to 100.
	 */
	public static final String EXTRA_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_LOG_DATA";     // while getting get-Log-Data command

	// Response code for getting log data
	public final static String GLANCE_GET_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE";
	public static final String EXTRA_LOG_DATA = "com.ralvinor.bleframework.EXTRA_LOG_DATA";     // while getting get-Log-Data command

	// Response code for set device name
	public final static String GLANCE_SET_DEVICE_NAME_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE";
	public static final String EXTRA_SET_DEVICE_NAME_RESULT = "com.ralvinor.bleframework.EXTRA_SET_DEVICE_NAM_RESULT";

	// Response code for get device name
	public final static String GLANCE_GET_DEVICE_NAME_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE";
	public static final String EXTRA_GLANCE_NAME = "com.ralvinor.bleframework.EXTRA_GLANCE_NAME";  // while getting glance short name

	// Response code for ack get log data
	public final static String GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE";
	public static final String EXTRA_GET_ACK_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_LOG_DATA_RESULT";

	// Response code for telling the client activity that the command has timed out
	public final static String GLANCE_COMMAND_SEND_TIMEOUT = "com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT";

	// Response code for getting sleep log data
	public final static String GLANCE_GET_SLEEP_LOGDATA_RESPONSE = "com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE";
	public static final String EXTRA_SLEEP_LOG_DATA = "com.ralvinor.bleframework.EXTRA_SLEEP_LOG_DATA";     // while getting get-Sleep-Log-Data command

	// Response code for getting sleep log data progress
	public final static String GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE";
	public static final String EXTRA_SLEEP_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_SLEEP_LOG_PROGRESS_DATA";     // while getting get-Sleep-Log-Data command

	// Response code for ack get sleep log data
	public final static String GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE";
	public static final String EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT";

	// Response code for setting auto walk
	public final static String GLANCE_SET_AUTOWALK_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_AUTOWALK_RESPONSE";
	public static final String EXTRA_SET_AUTOWALK_RESULT = "com.ralvinor.bleframework.EXTRA_SET_AUTOWALK_RESULT";

	// Response code for getting auto walk
	public final static String GLANCE_GET_AUTOWALK_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_AUTOWALK_RESPONSE";
	public static final String EXTRA_AUTOWALK = "com.ralvinor.bleframework.EXTRA_AUTOWALK";

	// Response code for setting brownout
	public final static String GLANCE_SET_BROWNOUT_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_BROWNOUT_RESPONSE";
	public static final String EXTRA_SET_BROWNOUT_RESULT = "com.ralvinor.bleframework.EXTRA_SET_BROWNOUT_RESULT";

	// Response code for getting brownout
	public final static String GLANCE_GET_BROWNOUT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_BROWNOUT_RESPONSE";
	public static final String EXTRA_BROUNOUT = "com.ralvinor.bleframework.EXTRA_BROUNOUT";

	// Response code for getting voltage log data
	public final static String GLANCE_GET_VOLTAGE_LOG_RESPONSE = "com.ralvinor.GLANCE_GET_VOLTAGE_LOG_RESPONSE";
	public static final String EXTRA_VOLTAGE_LOG_DATA = "com.ralvinor.bleframework.EXTRA_VOLTAGE_LOG_DATA";

	// Response code for setting connection interval
	public final static String GLANCE_SET_CONNECTION_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_CONNECTION_INTERVAL_RESPONSE";
	public static final String EXTRA_SET_CONNECTION_INTERVAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_CONNECTION_INTERVAL_RESULT";

	// Response code for getting connection interval
	public final static String GLANCE_GET_CONNECTION_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_CONNECTION_INTERVAL_RESPONSE";
	public static final String EXTRA_CONNECTION_INTERVAL = "com.ralvinor.bleframework.EXTRA_CONNECTION_INTERVAL";

	// Response code for finishing calibration
	public final static String GLANCE_FINISH_CALIBRATION_RESPONSE = "com.ralvinor.bleframework.GLANCE_FINISH_CALIBRATION_RESPONSE";
	public static final String EXTRA_FINISH_CALIBRATION = "com.ralvinor.bleframework.EXTRA_FINISH_CALIBRATION";

	// Response code for calibrating face N
	public final static String GLANCE_CALIBRATE_FACE_N_RESPONSE = "com.ralvinor.bleframework.GLANCE_CALIBRATE_FACE_N_RESPONSE";
	public static final String EXTRA_CALIBRATE_FACE_N = "com.ralvinor.bleframework.EXTRA_CALIBRATE_FACE_N";

	// Response code for getting calibration data
	public final static String GLANCE_GET_CALIBRATION_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_CALIBRATION_DATA_RESPONSE";
	public static final String EXTRA_CALIBRATION_DATA = "com.ralvinor.bleframework.EXTRA_CALIBRATION_DATA";

	// Response code for getting persistent storage data
	public final static String GLANCE_GET_PSTORAGE_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PSTORAGE_DATA_RESPONSE";
	public static final String EXTRA_PSTORAGE_DATA = "com.ralvinor.bleframework.EXTRA_PSTORAGE_DATA";

	// Response code for setting bootup mode
	public final static String GLANCE_SET_BOOTUP_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_BOOTUP_MODE_RESPONSE";
	public static final String EXTRA_SET_BOOTUP_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_BOOTUP_MODE_RESULT";

	// Response code for getting battery level
	public final static String GLANCE_GET_BATTERY_LEVEL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_BATTERY_LEVEL_RESPONSE";
	public static final String EXTRA_BATTERY_LEVEL = "com.ralvinor.bleframework.EXTRA_BATTERY_LEVEL";

	// Response code for setting club head speed
	public final static String GLANCE_SET_CLUB_HEAD_SPEED_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_CLUB_HEAD_SPEED_RESPONSE";
	public static final String EXTRA_SET_CLUB_HEAD_SPEED_RESULT = "com.ralvinor.bleframework.EXTRA_SET_CLUB_HEAD_SPEED_RESULT";

	// Response code for setting secondary display
	public final static String GLANCE_SET_SECONDARY_DISPLAY_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_SECONDARY_DISPLAY_RESPONSE";
	public static final String EXTRA_SET_SECONDARY_DISPLAY_RESULT = "com.ralvinor.bleframework.EXTRA_SECONDARY_DISPLAY_RESULT";

	// Response code for setting alarm
	public final static String GLANCE_SET_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ALARM_RESPONSE";
	public static final String EXTRA_SET_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ALARM_RESULT";

	// Response code for getting alarm
	public final static String GLANCE_GET_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_ALARM_RESPONSE";
	public static final String EXTRA_GET_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ALARM_RESULT";

	// Extras for boot mode, button state, MAC address and protocol version
	public static final String EXTRA_GET_BOOT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_BOOT_MODE_RESULT";
	public static final String EXTRA_GET_BUTTON_STATE = "com.ralvinor.bleframework.EXTRA_GET_BUTTON_STATE";
	/**
	 * Scan-result extras filled by broadcastScanResult from the advertising status byte.
	 * EXTRA_GET_MAC_ADDR holds raw bytes and is present only when exactly six MAC bytes were read,
	 * so receivers must allow it to be absent.
	 */
	public static final String EXTRA_GET_MAC_ADDR = "com.ralvinor.bleframework.EXTRA_GET_MAC_ADDR";
	public static final String EXTRA_GET_PROTOCOL_VERSION = "com.ralvinor.bleframework.EXTRA_GET_PROTOCOL_VERSION";

	// Response code for resetting cold boot count
	public final static String GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE";
	public static final String EXTRA_RESET_COLD_BOOT_COUNT_RESULT = "com.ralvinor.bleframework.EXTRA_RESET_COLD_BOOT_COUNT_RESULT";

	// Response code for getting cold boot count
	public final static String GLANCE_GET_COLD_BOOT_COUNT_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_COLD_BOOT_COUNT_RESPONSE";
	public static final String EXTRA_GET_COLD_BOOT_COUNT_RESULT = "com.ralvinor.bleframework.EXTRA_GET_COLD_BOOT_COUNT_RESULT";

	// Response code for setting ISCALED_RESPONSE
	public final static String GLANCE_SET_ISCALED_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ISCALED_RESPONSE";
	public static final String EXTRA_SET_ISCALED_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ISCALED_RESULT";

	// Response code for sending Dummy command
	public final static String GLANCE_SEND_DUMMY_CMD_RESPONSE = "com.ralvinor.bleframework.GLANCE_SEND_DUMMY_CMD_RESPONSE";

	// Response code for getting pro_run log data
	public final static String GLANCE_GET_PRORUN_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_RESPONSE";
	public static final String EXTRA_PRORUN_LOG_DATA = "com.ralvinor.bleframework.EXTRA_PRORUN_LOG_DATA";     // while getting get-ProRun-Log-Data command

	// Response code for getting pro_run log data progress
	public final static String GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE";
	public static final String EXTRA_PRORUN_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_PRORUN_LOG_PROGRESS_DATA";     // while getting get-proRun-Log-Data command

	// Response code for ack get pro_run log data
	public final static String GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE";
	public static final String EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT";

	// Response code for getting debug log data
	public final static String GLANCE_GET_DEBUG_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE";
	public static final String EXTRA_DEBUG_LOG_DATA = "com.ralvinor.bleframework.EXTRA_DEBUG_LOG_DATA";     // while getting get-Debug-Log-Data command

	// Response code for getting debug log data progress
	public final static String GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE";
	public static final String EXTRA_DEBUG_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_DEBUG_LOG_PROGRESS_DATA";     // while getting get-Debug-Log-Data command

	// Response code for clearing debug log data
	public final static String GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE";
	public static final String EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT";

	// Response code for setting app connection finish
	public final static String GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE";
	public static final String EXTRA_SET_APP_CONNECTION_FINISH_RESULT ="com.ralvinor.bleframework.EXTRA_SET_APP_CONNECTION_FINISH_RESULT";

	// Response code for setting age
	public final static String GLANCE_SET_AGE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_AGE_RESPONSE";
	public static final String EXTRA_SET_AGE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_AGE_RESULT";

	// Response code for get age
	public final static String GLANCE_GET_AGE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_AGE_RESPONSE";
	public static final String EXTRA_AGE = "com.ralvinor.bleframework.EXTRA_AGE";

	// Response code for set gender
	public final static String GLANCE_SET_GENDER_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_GENDER_RESPONSE";
	public static final String EXTRA_SET_GENDER_RESULT = "com.ralvinor.bleframework.EXTRA_SET_GENDER_RESULT";

	// Response code for get gender
	public final static String GLANCE_GET_GENDER_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_GENDER_RESPONSE";
	public static final String EXTRA_GENDER = "com.ralvinor.bleframework.EXTRA_GENDER";

	// Response code for set device hand arise
	public final static String GLANCE_SET_HAND_ARISE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_HAND_ARISE_RESPONSE";
	public static final String EXTRA_SET_HAND_ARISE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_HAND_ARISE_RESULT";

	// Response code for get device hand arise
	public final static String GLANCE_GET_HAND_ARISE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_HAND_ARISE_RESPONSE";
	public static final String EXTRA_HAND_ARISE = "com.ralvinor.bleframework.EXTRA_HAND_ARISE";

	// Response code for setting step goal for the day
	public final static String GLANCE_SET_STEP_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_STEP_GOAL_RESPONSE";
	public static final String EXTRA_SET_STEP_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_STEP_GOAL_RESULT";
	// Response code for getting step goal for the day
	public final static String GLANCE_GET_STEP_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_STEP_GOAL_RESPONSE";
	public static final String EXTRA_STEP_GOAL = "com.ralvinor.bleframework.EXTRA_STEP_GOAL";

	// Response code for getting firmware id
	public final static String GLANCE_GET_FIRMWARE_ID_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE";
	public static final String EXTRA_GET_FIRMWARE_ID_RESULT = "com.ralvinor.bleframework.EXTRA_GET_FIRMWARE_ID_RESULT";

	//Response code for setting prorun auto detect on/off
	public final static String GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE";
	public static final String EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT = "com.ralvinor.bleframework.EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT";

	//Response code for getting prorun auto detect on/off
	public final static String GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE";
	public static final String EXTRA_GET_PRORUN_AUTO_DETECT_ON_RESULT = "com.ralvinor.bleframework.EXTRA_GET_PRORUN_AUTO_DETECT_ON__RESULT";
	//Response code for setting activity goal
	public final static String GLANCE_SET_ACTIVITY_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACTIVITY_GOAL_RESPONSE";
	public static final String EXTRA_SET_ACTIVITY_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ACTIVITY_GOAL_RESULT";
	//Response code for getting activity goal
	public final static String GLANCE_GET_ACTIVITY_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_ACTIVITY_GOAL_RESPONSE";
	public static final String EXTRA_ACTIVITY_GOAL = "com.ralvinor.bleframework.EXTRA_ACTIVITY_GOAL";

	//Response code for setting main goal
	public final static String GLANCE_SET_MAIN_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_MAIN_GOAL_RESPONSE";
	public static final String EXTRA_SET_MAIN_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_MAIN_GOAL_RESULT";
	//Response code for getting main goal
	public final static String GLANCE_GET_MAIN_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MAIN_GOAL_RESPONSE";
	public static final String EXTRA_MAIN_GOAL = "com.ralvinor.bleframework.EXTRA_MAIN_GOAL";
	//	get/ set MPU Mode
	public final static String GLANCE_GET_MPU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE";
	public static final String  EXTRA_GET_MPU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_MPU_MODE_RESULT";

	public final static String GLANCE_SET_MPU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE";
	public static final String  EXTRA_SET_MPU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_MPU_MODE_RESULT";

	public final static String GLANCE_GET_SPI_WHOAMI_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE";
	public static final String  EXTRA_GET_SPI_WHOAMI_RESULT = "com.ralvinor.bleframework.EXTRA_GET_SPI_WHOAMI_RESULT";

	public static final String GLANCE_GET_USER_DATA_1_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE";
	public static final String EXTRA_GET_USER_DATA_1_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_1_ALARM_RESULT";

	public static final String GLANCE_SET_USER_DATA_1_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE";
	public static final String EXTRA_SET_USER_DATA_1_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_1_ALARM_RESULT";

	public static final String GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE";
	public static final String EXTRA_GET_USER_DATA_2_PROFILE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_2_PROFILE_RESULT";

	public static final String GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE";
	public static final String EXTRA_SET_USER_DATA_2_PROFILE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_2_PROFILE_RESULT";

	public static final String GLANCE_GET_USER_DATA_3_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE";
	public static final String EXTRA_GET_USER_DATA_3_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_3_GOAL_RESULT";

	public static final String GLANCE_SET_USER_DATA_3_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE";
	public static final String EXTRA_SET_USER_DATA_3_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_3_GOAL_RESULT";

	/**
	 * Reply parser. parseUartData gives it each reply together with the device's working protocol
	 * version, and for log downloads also the GlanceDevice whose buffers it fills;
	 * checkUartSentTimeout uses its getMissedSeq.
	 */
	protected final GlanceProtocol mProtocol = new GlanceProtocol();
	
	// A reference of GlanceDevice class list.
    protected final GlanceDeviceList mGlanceDeviceList =  new GlanceDeviceList(1);
	
	/**
	 * Services that must all be present after discovery. mNormalCharUUIDs holds, at the same
	 * index, the characteristics each service must contain, so the two lists have to stay in step.
	 */
	private List<UUID> mNormalServiceUUIDs = null;
	private List<List<UUID>> mNormalCharUUIDs = null;
	/**
	 * Used by onLeScanPeripheral to tell a DFU-mode advertiser from a normal one: DFU by
	 * mDfuServiceUUIDs, normal by mAdvertisingServiceUUIDs when a raw record advertises a 128-bit
	 * UUID.
	 */
	private List<UUID> mDfuServiceUUIDs = null;
	private List<UUID> mAdvertisingServiceUUIDs = null;

    /**
     * Advertised protocol version per MAC, keyed as upper-case colon-separated hex. It is filled
     * while scanning, cleared when a scan starts and on destroy, and read by onConnected to seed
     * the new GlanceDevice.
     */
    private Map<String, Integer> mDeviceProtocolVersionMap = null;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate()");

		// Order matters here: onMatchServicesDiscovered pairs the i-th service with the i-th list
		// added to mNormalCharUUIDs below, so a new service needs its characteristic list inserted
		// at the same position.
		mNormalServiceUUIDs = new ArrayList<UUID>();
		mNormalServiceUUIDs.add(UART_SERVICE_UUID);
		mNormalServiceUUIDs.add(RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID);
		mNormalServiceUUIDs.add(GLANCE_MOTION_STREAM_SERVICE_UUID);

		mDeviceProtocolVersionMap = new HashMap<String, Integer>();

		mNormalCharUUIDs = new ArrayList<List<UUID>>();
		List<UUID> charUUIDs;

		// The UART service must contain both the write and the notify characteristic; the other
		// two services need one characteristic each.
		charUUIDs = new ArrayList<UUID>();
		charUUIDs.add(UART_Write_CHAR_UUID);
		charUUIDs.add(UART_TX_CHAR_UUID);
		mNormalCharUUIDs.add(charUUIDs);

		charUUIDs = new ArrayList<UUID>();
		charUUIDs.add(RSC2_MEASUREMENT_CHARACTERISTIC_UUID);
		mNormalCharUUIDs.add(charUUIDs);

		charUUIDs = new ArrayList<UUID>();
		charUUIDs.add(GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID);
		mNormalCharUUIDs.add(charUUIDs);

		mDfuServiceUUIDs = new ArrayList<UUID>();
		mDfuServiceUUIDs.add(DEVICE_FIRMWARE_UPDATE_SERVICE_UUID);

		mAdvertisingServiceUUIDs = new ArrayList<UUID>();
		mAdvertisingServiceUUIDs.add(RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID);

		// The target service list is set to null, which leaves the name pattern below as the
		// filter this class configures for scanning.
		setTargetServiceUUIDs(null);
		// The pattern accepts names that start with "glance" or "Glance" and names that start with
		// "GNCDFU" or "GDFU"; the trailing .* lets anything follow each prefix.
		setTargetPeripheralRegExpName("[gG]lance.*|GNCDFU.*|GDFU.*");
	}

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the service. It carries the reply-timeout poll, log re-request retries, delayed
     * disconnect handling and the discovery watchdog, and it reaches the service only through the
     * WeakReference in MyHandler.
     */
    private final MyHandler mHandler = new MyHandler(this);

	/**
	 * Binder returned to bound clients; getService hands them this service instance so they can
	 * call the public command methods directly.
	 */
	public class LocalBinder extends BluetoothLeService.LocalBinder {
		public GlanceProtocolService getService() {
			Log.d(TAG, "GlanceProtocolService::getService()");
			return GlanceProtocolService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Marks the service bound under mIsBoundLock. broadcastScanResult drops scan results while
	 * mIsBound is false, so scan broadcasts only flow while a client is bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind ver:77");
		synchronized (mIsBoundLock) {
			mIsBound = true;
		}
		return mBinder;
	}

	/**
	 * On unbind the static listener is dropped and every queued handler message is removed. That
	 * stops the timeout poll and any scheduled log retries, delayed disconnect handling and
	 * discovery watchdog, for all devices at once.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		synchronized (mIsBoundLock) {
			mIsBound = false;
		}
		// remove Glance UART Received Listener
		OnUartReceivedListener = null;
		mHandler.removeCallbacksAndMessages(null);
		return super.onUnbind(intent);
	}

	/**
	 * Removes queued handler messages again after the base teardown and forgets the cached
	 * advertised protocol versions.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		mHandler.removeCallbacksAndMessages(null);
		if (mDeviceProtocolVersionMap != null) {
			mDeviceProtocolVersionMap.clear();
		}
	}

	public int getProtocolLibraryVersion() {
		return PROTOCOL_LIBRARY_VERSION;
	}

	public int getProtocolVersion() {
		return PROTOCOL_VERSION;
	}

	/**
	 * Reads the version from the GlanceDevice record: the advertised one copied in onConnected, or
	 * one later set by a protocol-version reply or by the timeout fallback to 1. For an address
	 * with no record it returns PROTOCOL_UNKNOWN (-1), which passes the version gate in command
	 * methods, so writeUARTData then reports 5.
	 */
	public int getCurrentWorkingProtocolVersion(String address) {
		synchronized (mDeviceList) {
			GlanceDeviceList.GlanceDevice device = mGlanceDeviceList.findGlanceDevice(address);
			if (device != null) {
				return device.getProtocolVersion();
			} else {
				return PROTOCOL_UNKNOWN;
			}
		}
	}

	/**
	 * Mirrors a newly connected device into mGlanceDeviceList. If the device's address was seen
	 * advertising a protocol version during the last scan, that version is copied into the new
	 * record. A gatt unknown to mDeviceList is only logged, and no record is made.
	 */
	@Override
	protected void onConnected(BluetoothGatt gatt) {
		synchronized (mDeviceList) {
			Log.i(TAG, "onConnected() mBluetoothGatt = " + gatt);

			BluetoothDevice device = null;
			if (mDeviceList != null && mDeviceList.findDeviceService(gatt) != null) {
				device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
			} else {
				if (mDeviceList == null) {
					Log.e(TAG, "onConnected mDeviceList is null");
				} else if (mDeviceList.findDeviceService(gatt) == null) {
					Log.e(TAG, "onConnected getDeviceNumber():" + mDeviceList.getDeviceNumber());
					Log.e(TAG, "onConnected mDeviceList.findDeviceService(gatt) is null");
				}
			}

			if (device != null) {
				// The version lookup below needs the record that this call creates, so it has to
				// come first.
				mGlanceDeviceList.addDevice(device.getAddress(), device, gatt);
				if (mDeviceProtocolVersionMap != null) {
					String address = device.getAddress();
					// The lookup succeeds only when device.getAddress() equals the key built from
					// the advertised MAC bytes: six upper-case hex pairs joined by colons.
					// Otherwise the record keeps whatever version GlanceDevice starts with.
					Integer protocolVer = mDeviceProtocolVersionMap.get(address);
					GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(device
							.getAddress());
					if (protocolVer != null && glanceDevice != null) {
						glanceDevice.setProtocolVersion(protocolVer);
					}
				}
			}
		}
	}

	/**
	 * Handles the GATT disconnect callback. It cancels every queued handler message, asks the
	 * stack through reflection to drop its cached services, then removes the protocol record
	 * through the BluetoothDevice overload.
	 */
	@Override
	protected void onDisconnected(BluetoothGatt gatt) {
		synchronized (mDeviceList) {
			Log.i(TAG, "onDisconnected() mBluetoothGatt = " + gatt);
			BluetoothDevice device = null;

			// removeCallbacksAndMessages(null) clears messages for every device, not just this
			// one. That includes the timeout poll and any queued log retries of other connected
			// devices.
			mHandler.removeCallbacksAndMessages(null);

			if (mDeviceList != null && mDeviceList.findDeviceService(gatt) != null) {
				device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
			} else {
				if (mDeviceList == null) {
					Log.e(TAG, "onDisconnected mDeviceList is null");
				} else if (mDeviceList.findDeviceService(gatt) == null) {
					Log.e(TAG, "onDisconnected getDeviceNumber():" + mDeviceList.getDeviceNumber());
					Log.e(TAG, "onDisconnected mDeviceList.findDeviceService(gatt) is null");
				}
			}

			// clear the GATT cache through the hidden refresh() method
			try {
				Log.e(TAG, "onDisconnected try to refresh");
				// getMethod throws NoSuchMethodException instead of returning null when no such
				// method exists. That, and any failure inside invoke, lands in the catch, so a
				// missing refresh costs only a log line.
				Method refresh = gatt.getClass().getMethod("refresh");
				if (refresh != null) {
					Log.e(TAG, "onDisconnected start refresh");
					((Boolean) refresh.invoke(gatt)).booleanValue();
					Log.e(TAG, "onDisconnected finish refresh");
				}
			} catch (Exception e) {
				Log.e("An exception occurred while refreshing device", e.getMessage());
			}

			// device is null when the gatt was not in mDeviceList; the overload then only logs.
			onDisconnected(device);
		}
	}

	/**
	 * Removes the per-device protocol record. It is also called from the handler once the delayed
	 * disconnect or status-133 message fires.
	 */
	protected void onDisconnected(BluetoothDevice device) {
		Log.i(TAG, "onDisconnected() BluetoothDevice = " + device);
		if (device != null) {
			mGlanceDeviceList.removeDevice(device.getAddress());
		}
	}

	/**
	 * Defers disconnect handling. For status 133, named GLANCE_REJECT_CONNECTION here, or for a
	 * move to STATE_DISCONNECTED, it posts a handler message carrying the BluetoothDevice, to run
	 * 5000 ms later. Any queued message with the same what is removed first, so a burst of
	 * callbacks produces one teardown timed from the last. A gatt not in mDeviceList posts
	 * nothing.
	 */
	@Override
	protected void onStateChange(BluetoothGatt gatt, int status, int newState) {
		synchronized (mDeviceList) {
			Log.i(TAG, "onStateChange() mBluetoothGatt = " + gatt + ", status = " + status + ", newState = " + newState);

			BluetoothDevice device;
			Message msg;
			Bundle bundle;
			final int GLANCE_REJECT_CONNECTION = 133;
			// Status 133 is handled whatever newState is.
			if (status == GLANCE_REJECT_CONNECTION) {
				// post MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE (1005) to the handler after 5 sec
				if (mDeviceList.findDeviceService(gatt) != null && mDeviceList.findDeviceService(gatt).getBluetoothDevice() != null) {
					device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
					msg = new Message();
					bundle = new Bundle();
					bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
					msg.what = MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE;
					msg.setData(bundle);

					mHandler.removeMessages(msg.what);

					mHandler.sendMessageDelayed(msg, REQUEST_GET_ACL_DISCONNECTION_WITH_133_TIMEOUT);
				}
			} else {
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// post MSG_RECECIVE_DISCONNECT_STATUS_CHANGE (1004) to the handler after 5 sec
					if (mDeviceList.findDeviceService(gatt) != null && mDeviceList.findDeviceService(gatt).getBluetoothDevice() != null) {
						Log.i(TAG, "onStateChange() newState == BluetoothProfile.STATE_DISCONNECTED");

						Log.i(TAG, "onStateChange() mDeviceList.findDeviceService(gatt)=" + mDeviceList.findDeviceService(gatt));
						Log.i(TAG, "onStateChange() mDeviceList.findDeviceService(gatt).getBluetoothDevice()=" + mDeviceList.findDeviceService(gatt).getBluetoothDevice());
						Log.i(TAG, "onStateChange() mDeviceList.findDeviceService(gatt).getConnectionState()=" + mDeviceList.findDeviceService(gatt).getConnectionState());

						// In this branch status is never 133, so each of these conditionals picks
						// the plain disconnect message (1004) and
						// REQUEST_GET_ACL_DISCONNECTION_TIMEOUT.
						Log.i(TAG, (status == GLANCE_REJECT_CONNECTION) ? "MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE" : "MSG_RECECIVE_DISCONNECT_STATUS_CHANGE");

						device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
						msg = new Message();
						bundle = new Bundle();
						bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
						msg.what = (status == GLANCE_REJECT_CONNECTION) ? MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE : MSG_RECECIVE_DISCONNECT_STATUS_CHANGE;
						msg.setData(bundle);

						mHandler.removeMessages(msg.what);

						mHandler.sendMessageDelayed(msg, (status == GLANCE_REJECT_CONNECTION) ? REQUEST_GET_ACL_DISCONNECTION_WITH_133_TIMEOUT : REQUEST_GET_ACL_DISCONNECTION_TIMEOUT);
					}
				}
			}
		}
	}

	/**
	 * Services were discovered, so the watchdog that disconnect() arms is cancelled. Removing by
	 * what alone cancels it for every device, not only this gatt's.
	 */
	@Override
	protected void onDiscoveredService(BluetoothGatt gatt) {
		Log.i(TAG, "onDiscoveredService() MSG_RECECIVE_DISCOVER_SERVICE " + ((gatt != null && gatt.getDevice() != null) ? gatt.getDevice().getAddress() : ""));
		// MSG_RECECIVE_DISCOVER_SERVICE
		mHandler.removeMessages(MSG_RECECIVE_DISCOVER_SERVICE);
	}

	/**
	 * Decides whether the connected peripheral is usable. Every UUID in mNormalServiceUUIDs must
	 * appear among the discovered services, and that service must contain every characteristic
	 * listed at the same index of mNormalCharUUIDs. The verdict is broadcast as
	 * ACTION_GLANCE_CONNECT_COMPLETE or ACTION_GLANCE_SERVICE_NOT_MATCHED, and a gatt missing from
	 * mDeviceList gets no broadcast at all.
	 */
	@Override
	protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status) {
		synchronized (mDeviceList) {
			Log.i(TAG, "onMatchServicesDiscovered()");

			if (mDeviceList.findDeviceService(gatt) != null) {
				BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();

				List<BluetoothGattService> serviceList = getSupportedGattServices(gatt);

				boolean isAllMatch = true;
				ListIterator<UUID> normalListIterator = mNormalServiceUUIDs.listIterator();
				// i advances with the iterator so that mNormalCharUUIDs.get(i) picks the
				// characteristic list belonging to this service.
				for (int i = 0; normalListIterator.hasNext(); i++) {
					UUID normalService = normalListIterator.next();

					boolean isMatch = false;
					// If the same service UUID appears more than once, a copy lacking a
					// characteristic does not end the search; the loop keeps looking for a copy
					// that has them all.
					for (BluetoothGattService service : serviceList) {
						UUID serviceUUID = service.getUuid();
						if (serviceUUID.equals(normalService)) {
							Log.i(TAG, "Matched GATT service UUID:" + serviceUUID.toString());

							boolean isCharMatch = true;
							List<UUID> charUUIDs = mNormalCharUUIDs.get(i);
							if (charUUIDs != null) {
								ListIterator<UUID> normalCharUUIDsIterator = charUUIDs.listIterator();
								while (normalCharUUIDsIterator.hasNext()) {
									UUID charUUID = normalCharUUIDsIterator.next();
									if (charUUID != null) {
										List<BluetoothGattCharacteristic> characteristics = service
												.getCharacteristics();
										// A service whose characteristics list is null counts as
										// containing everything, because the not-found test sits
										// inside this check.
										if (characteristics != null) {
											ListIterator<BluetoothGattCharacteristic> characteristicsIterator = characteristics
													.listIterator();
											boolean isFound = false;
											while (characteristicsIterator.hasNext()) {
												BluetoothGattCharacteristic characteristic = characteristicsIterator
														.next();
												if (characteristic != null) {
													UUID characteristicUUID = characteristic.getUuid();
													if (charUUID.equals(characteristicUUID)) {
														isFound = true;
														break;
													}
												}
											}

											if (isFound == false) {
												isCharMatch = false;
												break;
											}
										}
									}
								}
							}

							if (isCharMatch == true) {
								Log.i(TAG, "Characteristics is found");
								isMatch = true;
								break;
							} else {
								Log.e(TAG, "Characteristics is missing");
							}
						}
					}

					// One missing service ends the whole check. For example, a peripheral exposing
					// UART and motion stream but not the RSC2 service fails here and gets
					// SERVICE_NOT_MATCHED.
					if (isMatch == false) {
						isAllMatch = false;
						break;
					}
				}

				if (isAllMatch == true) {
					Log.i(TAG, "Matched all Service UUID");
					broadcastUpdate(ACTION_GLANCE_CONNECT_COMPLETE, device);
				} else {
					Log.i(TAG, "Service UUID NOT Matched");
					broadcastUpdate(ACTION_GLANCE_SERVICE_NOT_MATCHED, device);
				}
			}
		}
	}

	/**
	 * Handles one scan result. It picks a display name, decides between DFU mode and normal mode,
	 * decodes the manufacturer status byte and MAC when present, and broadcasts
	 * ACTION_FOUND_DEVICE followed by ACTION_RSSI. A result classified as neither mode is only
	 * logged.
	 */
	@Override
	protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Log.d(TAG, "onLeScanPeripheral() " + this);

		// getBroadcastParser may return null; every step below then has a second path that
		// searches the raw scanRecord bytes instead.
		BroadcastParser broadcastParser = BroadcastParser.getBroadcastParser(scanRecord);

		// Name fallback order: the name the platform reports, then the advertised short name, then
		// the long name. On the raw path, searchLocalName is tried with true and then with false.
		String deviceName = device.getName();
		if (deviceName == null) {
			if (broadcastParser != null) {
				deviceName = broadcastParser.getShortName();
				if (deviceName == null) {
					deviceName = broadcastParser.getLongName();
				}
			} else {
				deviceName = BroadcastParser.searchLocalName(scanRecord, true);
				if (deviceName == null) {
					deviceName = BroadcastParser.searchLocalName(scanRecord, false);
				}
			}
		}

		Log.d(TAG, "onLeScanPeripheral() device name=" + deviceName);

		// check device is in DFU mode
		boolean isDfuMode = false;
		boolean isNormalMode = false;

		int bootMode = BOOT_MODE_UNKNOWN;
		int buttonState = BUTTON_UNKNOWN;
		int protocolVersion = PROTOCOL_UNKNOWN;

		byte[] macAddrByte = null;

		// With a parsed record, advertising any service UUID list means the device can only be
		// reported as DFU: isNormalMode stays false, so a list without the DFU service produces no
		// broadcast. Without a list, the device counts as normal mode even when it has no
		// manufacturer data.
		if (broadcastParser != null) {
			List<ParcelUuid> broadcastServiceUUIDList = broadcastParser.getServiceUUIDList();

			if (broadcastServiceUUIDList != null && broadcastServiceUUIDList.size() > 0) {
				for (ParcelUuid parcelUuid : broadcastServiceUUIDList) {
					if (isMatchUUIDList(mDfuServiceUUIDs, parcelUuid.getUuid())) {
						Log.d(TAG, "onLeScanPeripheral() DFU service found");
						isDfuMode = true;
						break;
					}
				}
			} else {
				byte[] manufactureData = broadcastParser.getManufacturerData();

				if (manufactureData != null) {
					// Needs indexes 2 to 8, hence at least 9 bytes. Shorter data leaves the boot
					// mode, button state and protocol version at their UNKNOWN values and the MAC
					// null, but the device is still reported as normal mode.
					if (manufactureData.length >= 9) {
						// Boot
						bootMode = (manufactureData[MANU_DATA_OFFSET_BOOT_MODE] & BOOT_MODE_MASK) >> 7;
						// Button
						buttonState = (manufactureData[MANU_DATA_OFFSET_BOOT_MODE] & BUTTON_MASK) >> 4;
						// Protocol Ver
						protocolVersion = manufactureData[MANU_DATA_OFFSET_BOOT_MODE] & PROTOCOL_VERSION_MASK;
						// Mac Addr
						macAddrByte = new byte[MANU_DATA_MACADDR_LEN];
						System.arraycopy(manufactureData, MANU_DATA_OFFSET_MACADDR, macAddrByte, 0, MANU_DATA_MACADDR_LEN);
						Log.d(TAG, "macAddrByte=" + macAddrByte);

						if (mDeviceProtocolVersionMap != null) {
							// %02X applied to a Byte formats its unsigned value, so a byte of -60
							// prints as C4. The resulting key has the form onConnected looks up
							// with device.getAddress().
							String macAddrString = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macAddrByte[0], macAddrByte[1], macAddrByte[2], macAddrByte[3], macAddrByte[4], macAddrByte[5]);

							// A later advertisement from the same MAC overwrites the version
							// stored earlier in this scan.
							mDeviceProtocolVersionMap.put(macAddrString, protocolVersion);
						}
					}
				}

				isNormalMode = true;
			}
		} else {
			// Raw path: a record that advertises a 128-bit service UUID is checked against both
			// the DFU list and mAdvertisingServiceUUIDs, so it may end up DFU, normal, both or
			// neither.
			boolean is128bitsUUID = BroadcastParser.isAdvertising128bitsUUID(scanRecord);

			if (is128bitsUUID == true) {
				// searchUUID runs once for each test. A null result matches only an empty list,
				// and both lists here hold one entry, so a null UUID classifies as neither.
				isDfuMode = isMatchUUIDList(mDfuServiceUUIDs, BroadcastParser.searchUUID(scanRecord));
				isNormalMode = isMatchUUIDList(mAdvertisingServiceUUIDs, BroadcastParser.searchUUID(scanRecord));
			} else {
				// Records without a 128-bit UUID count as normal mode and are decoded exactly as
				// on the parsed path above.
				byte[] manufactureData = BroadcastParser.searchManufacturerData(scanRecord);

				if (manufactureData != null) {
					if (manufactureData.length >= 9) {
						// Boot
						bootMode = (manufactureData[MANU_DATA_OFFSET_BOOT_MODE] & BOOT_MODE_MASK) >> 7;
						// Button
						buttonState = (manufactureData[MANU_DATA_OFFSET_BOOT_MODE] & BUTTON_MASK) >> 4;
						// Protocol Ver
						protocolVersion = manufactureData[MANU_DATA_OFFSET_BOOT_MODE] & PROTOCOL_VERSION_MASK;
						// Mac Addr
						macAddrByte = new byte[MANU_DATA_MACADDR_LEN];
						System.arraycopy(manufactureData, MANU_DATA_OFFSET_MACADDR, macAddrByte, 0, MANU_DATA_MACADDR_LEN);
						Log.d(TAG, "macAddrByte=" + macAddrByte);

						if (mDeviceProtocolVersionMap != null) {
							String macAddrString = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macAddrByte[0], macAddrByte[1], macAddrByte[2], macAddrByte[3], macAddrByte[4], macAddrByte[5]);

							mDeviceProtocolVersionMap.put(macAddrString, protocolVersion);
						}
					}
				}

				isNormalMode = true;
			}
		}

		// Both flags are false only when a service list or a 128-bit UUID was advertised and
		// matched neither list.
		if (!isDfuMode && !isNormalMode) {
			Log.d(TAG, "onLeScanPeripheral() no service found");
		} else {
			// The DFU flag, the decoded status fields, the MAC bytes and the version go out in one
			// ACTION_FOUND_DEVICE intent, followed by a separate ACTION_RSSI update carrying the
			// signal strength.
			broadcastScanResult(ACTION_FOUND_DEVICE, device, deviceName, isDfuMode, bootMode, buttonState, macAddrByte, protocolVersion);
			broadcastUpdate(ACTION_RSSI, device, rssi);
		}
	}

    @Override
    protected void onLeScanBroadcast(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
        Log.d(TAG, "onLeScanBroadcast()");
    }

    /**
     * Clearing at scan start means onConnected sees only versions advertised during the most
     * recent scan, never ones from earlier sessions.
     */
    @Override
    protected void onScanStarted() {
        Log.d(TAG, "GlanceProtocolService.onScanStarted()");
        if (mDeviceProtocolVersionMap != null) {
            mDeviceProtocolVersionMap.clear();
        }
    }

    @Override
    protected void onScanStopped() {
        Log.d(TAG, "GlanceProtocolService.onScanStopped()");
    }

    /**
     * Routes every notification by characteristic UUID. RSC2 measurements are decoded here, UART
     * replies go to parseUartData, and motion-stream packets go to broadcastMotionStreamData.
     * Other characteristics, a null characteristic and a gatt not found in mDeviceList are
     * ignored.
     */
    @Override
    protected void parseReceivedPacket(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic) {
        if (characteristic != null) {
            // UUIDs are compared as strings ignoring case, so upper- and lower-case spellings of
            // the same UUID match.
            if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(RSC2_MEASUREMENT_CHARACTERISTIC_UUID.toString())) {
                synchronized (mDeviceList) {
                    if (mDeviceList.findDeviceService(gatt) != null) {
                        BluetoothDevice device = mDeviceList
                                .findDeviceService(gatt).getBluetoothDevice();
                        byte[] data = characteristic.getValue();
                        RSCData2 rscValue2 = new RSCData2();
                        int i = 0;
                        // Byte 0 is the motion state index. A value past the end of
                        // MotionState.values() falls back to index 0 instead of throwing.
                        int motionValue = (int) (data[i]) & 0xff;
                        rscValue2.mMotionValue = GlanceStatus.MotionState.values()[motionValue >= GlanceStatus.MotionState
                                .values().length ? 0 : motionValue];
                        i++;
                        // Every field after byte 0 is a 16-bit little-endian value, low byte
                        // first: bytes 0x10, 0x27 give 0x2710 = 10000. i moves two bytes per
                        // field.
                        rscValue2.mWalkingCount = ((data[i + 1] & 0xff) << 8) | (data[i] & 0xff);
                        i += 2;
                        rscValue2.mWalkingCals = ((data[i + 1] & 0xff) << 8) | (data[i] & 0xff);
                        i += 2;
                        rscValue2.mWalkingDistance = ((data[i + 1] & 0xff) << 8)
                                | (data[i] & 0xff);
                        // The stored distance is ten times the wire value, so 123 on the wire
                        // becomes 1230.
                        rscValue2.mWalkingDistance *= 10;
                        i += 2;
                        // Packet length selects the layout. 17 bytes is the motion byte plus eight
                        // 16-bit fields: walking count, calories, distance and duration, then the
                        // same four for running. 19 bytes adds total calories. Any other length is
                        // read as walking count, calories and distance followed by running count,
                        // calories and distance, which needs at least 13 bytes, and durations and
                        // total stay 0.
                        if (data.length == 17) {
                            // walking duration
                            rscValue2.mWalkingDuration = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningCount = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningCals = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningDistance = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningDuration = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                        } else if (data.length == 19) {
                            // walking duration
                            rscValue2.mWalkingDuration = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningCount = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningCals = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningDistance = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningDuration = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            // total calories burned
                            rscValue2.mTotalCals = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                        } else {
                            rscValue2.mRunningCount = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningCals = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningDistance = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                        }
                        // Applied after every layout, matching the walking distance scaling above.
                        rscValue2.mRunningDistance *= 10;
                        broadcastRSCData(ACTION_GLANCE_RSC_DATA2, device,
                                rscValue2);
                    }
                }
            } else if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(UART_TX_CHAR_UUID.toString())) {
                synchronized (mDeviceList) {
                    if (mDeviceList.findDeviceService(gatt) != null) {
                        BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                        byte[] data = characteristic.getValue();
                        // Replies to commands sent through writeUARTData arrive here and are
                        // dispatched by their first byte.
                        parseUartData(device, data);
                    }
                }
            } else if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID.toString())) {
                synchronized (mDeviceList) {
                    if (mDeviceList.findDeviceService(gatt) != null) {
                        BluetoothDevice device = mDeviceList
                                .findDeviceService(gatt).getBluetoothDevice();
                        byte[] data = characteristic.getValue();
                        // Motion packets are forwarded unparsed; parserMotionData can decode the
                        // 13-byte ones into accelerometer and gyroscope values.
                        broadcastMotionStreamData(ACTION_GLANCE_MOTION_STREAM, device, data);
                    }
                }
            }
        }
    }

    /**
     * 加速計步數據廣播
     * 
     * @param action
     * @param device
     * @param rscData2
     */
    private void broadcastRSCData(final String action, BluetoothDevice device,
            RSCData2 rscData2) {
        Log.d(TAG, "broadcastRSCData");
        // Every broadcast helper below builds its intent the same way: the action, then the device
        // name and address, then the payload extras. All go through LocalBroadcastManager, so they
        // never leave the app.
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_RSC_DATA2, rscData2);
        // Stream data does not touch the pending-command state, unlike the reply broadcasts below.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 原始數據交給OnUartReceivedListener，並廣播通知
     *
     * @param action
     * @param device
     * @param data
     */
    private void broadcastMotionStreamData(final String action,
                                           BluetoothDevice device, byte[] data) {
        android.util.Log.d(TAG, "broadcastMotionStreamData");

        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());

        // The raw bytes and their stream type go to the listener and into the intent. A null
        // value still sends the broadcast, carrying only the device name and address.
        if(data != null){
            // GlanceMotionStreamRawData wraps the same array for the listener, while the intent
            // carries the bytes directly under EXTRA_MOTION_STREAM_DATA, tagged StreamType.RAW.
            GlanceMotionStreamRawData rawData = new GlanceMotionStreamRawData();
            rawData.mRawData = data;
            intent.putExtra(EXTRA_MOTION_STREAM_TYPE, GlanceStatus.StreamType.RAW);
            intent.putExtra(EXTRA_MOTION_STREAM_DATA, data);
            if (OnUartReceivedListener != null)
                OnUartReceivedListener.uartDataReceived(device, rawData, GlanceStatus.StreamType.RAW);
        }
        else {
            Log.d(TAG, "data is null");
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * 廣播GetProtocolVersion
     * 
     * @param action
     * @param device
     * @param data
     * @param result
     */
    private void broadcastGetProtocolVersion(final String action,
            BluetoothDevice device, int data, GlanceStatus.ErrorResponse result) {
        // Protocol version reply. The version is an int under EXTRA_PROTOCOL_VER, and the device's
        // verdict is under EXTRA_GET_RESULT.
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_PROTOCOL_VER, data);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // receivedUartSentResponse ends the command exchange for this device, so the next
        // writeUARTData is not refused with 3. Every broadcast that answers a command calls it
        // after sending.
        receivedUartSentResponse(device);
    }

    /**
     * 廣播GetFrimwareVersion
     * 
     * @param action
     * @param device
     * @param data
     * @param result
     */
    private void broadcastGetFrimwareVersion(final String action,
            BluetoothDevice device, GlanceStatus.FirmwareVersion data, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_FW_VER, data);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 廣播GetBleId
     * 
     * @param action
     * @param device
     * @param data
     * @param result
     */
    private void broadcastGetBLEID(final String action,
            BluetoothDevice device, GlanceStatus.BLEID data, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_BLE_ID, data);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 廣播GetStepCount
     * 
     * @param action
     * @param device
     * @param data
     * @param result
     */
    private void broadcastGetStepCount(final String action,
            BluetoothDevice device, int data, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        // The step count is the parser's IntegerResult.mValue; the device's verdict travels
        // separately under EXTRA_GET_RESULT.
        intent.putExtra(EXTRA_STEP_COUNT, data);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到設置為廣播FactoryReset命令的回應做廣播
     * 
     * @param action
     * @param device
     * @param result
     */
    private void broadcastFactoryReset(final String action,
            BluetoothDevice device, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        // Setter-style replies carry only the ErrorResponse, under a command-specific key.
        intent.putExtra(EXTRA_FACTORY_RESET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到設置為廣播ShipmentMode命令的回應做廣播
     * 
     * @param action
     * @param device
     * @param result
     */
    private void broadcastShipmentMode(final String action,
            BluetoothDevice device, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SHIPMENT_MODE_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到設置為廣播DfuMode命令的回應做廣播
     * 
     * @param action
     * @param device
     * @param result
     */
    protected void broadcastDFUMode(final String action,
            BluetoothDevice device, GlanceStatus.ErrorResponse result) {
        // Unlike the other reply broadcasts, this one does not call receivedUartSentResponse.
        // executeDFUMode sends with timeout 0, and writeUARTData clears the pending state for that
        // case before writing. It is protected, so subclasses can send it as well.
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_DFU_MODE_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 當Uart接收到SetTimeFormat的回應
     * 
     * @param action
     * @param device
     * @param result
     */
    private void broadcastSetTimeFormat(final String action,
            BluetoothDevice device, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SET_TIME_FORMAT_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到GetTimeFormat的回應
     * 
     * @param action
     * @param device
     * @param format
     * @param result
     */
    private void broadcastGetTimeFormat(final String action,
            BluetoothDevice device, GlanceStatus.TimeFormat format, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_GET_TIME_FORMAT, format);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到SetUnit的回應
     * 
     * @param action
     * @param device
     * @param result
     */
    private void broadcastSetUnit(final String action,
            BluetoothDevice device, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SET_UNIT_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到GetUnit的回應
     * 
     * @param action
     * @param device
     * @param uom
     * @param result
     */
    private void broadcastGetUnit(final String action,
            BluetoothDevice device, GlanceStatus.UnitOfMeasure uom, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_UNIT, uom);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到SetScreenBrightness的回應
     * 
     * @param action
     * @param device
     * @param result
     */
    private void broadcastSetScreenBrightness(final String action,
            BluetoothDevice device, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SET_SCREEN_BRIGHTNESS_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到GetScreenBrightness的回應
     * 
     * @param action
     * @param device
     * @param percentage
     * @param result
     */
    private void broadcastGetScreenBrightness(final String action,
            BluetoothDevice device, int percentage, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_GET_SCREEN_BRIGHTNESS, percentage);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到SetLogInterval的回應
     * 
     * @param action
     * @param device
     * @param result
     */
    private void broadcastSetLogInterval(final String action,
            BluetoothDevice device, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SET_LOG_INTERVAL_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到GetLogInterval的回應
     * 
     * @param action
     * @param device
     * @param time
     * @param result
     */
    private void broadcastGetLogInterval(final String action,
            BluetoothDevice device, int time, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_LOG_INTERVAL, time);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到SetPowerMode的回應
     * 
     * @param action
     * @param device
     * @param result
     */
    private void broadcastSetPowerMode(final String action,
            BluetoothDevice device, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SET_POWER_MODE_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到GetPowerMode的回應
     * 
     * @param action
     * @param device
     * @param mode
     * @param result
     */
    private void broadcastGetPowerMode(final String action,
            BluetoothDevice device, int mode, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_POWER_MODE, mode);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到GetTxPower的回應
     * 
     * @param action
     * @param device
     * @param txPower
     * @param result
     */
    private void broadcastGetTxPower(final String action,
            BluetoothDevice device, int txPower, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_TXPOWER, txPower);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到SetCalories的回應
     * 
     * @param action
     * @param device
     * @param result
     */
    private void broadcastSetCalories(final String action,
            BluetoothDevice device, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SET_CALORIES_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到GetCalories的回應
     * 
     * @param action
     * @param device
     * @param calories
     * @param result
     */
    private void broadcastGetCalories(final String action,
            BluetoothDevice device, int calories, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_CALORIES, calories);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到SetWeight的回應
     * 
     * @param action
     * @param device
     * @param result
     */
    private void broadcastSetWeight(final String action,
            BluetoothDevice device, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SET_WEIGHT_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * 當Uart接收到GetWeight的回應
     * 
     * @param action
     * @param device
     * @param weight
     * @param result
     */
    private void broadcastGetWeight(final String action,
            BluetoothDevice device, int weight, GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_WEIGHT, weight);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }


    private void broadcastSetHeight(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SET_HEIGHT_RESULT, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetHeight(final String action, final BluetoothDevice device, final int height, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_HEIGHT, height);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * The int array goes under EXTRA_PSTORAGE_LOG_INFO and is read with getIntArrayExtra.
     */
    private void broadcastGetPstorageLogInfo(final String action, final BluetoothDevice device, final int[] byteArray, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_PSTORAGE_LOG_INFO, byteArray);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }


    private void broadcastSetDateTime(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SET_DATETIME_RESULT, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);

    }

    private void broadcastGetDateTime(final String action, final BluetoothDevice device, final GlanceStatus.DateTime dateTime, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_DATETIME, dateTime);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetLogData(final String action, final BluetoothDevice device, final GlanceStatus.LogData logData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_LOG_DATA, logData);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Progress updates do not call receivedUartSentResponse: the download continues, and the
     * exchange ends only with the final log broadcast or a give-up in the retry handler.
     */
    private void broadcastGetLogProgressData(final String action, final BluetoothDevice device, final int logProgressData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_LOG_PROGRESS_DATA, logProgressData);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSetDeviceName(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SET_DEVICE_NAME_RESULT, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetDeviceName(final String action, final BluetoothDevice device, final GlanceStatus.DeviceName deviceName, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_GLANCE_NAME, deviceName);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Sent after the device answers an ack. parseUartData clears the stored ack timestamp just
     * before this call, and only when the answer is ERROR_NONE.
     */
    private void broadcastGetAckLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_GET_ACK_LOG_DATA_RESULT, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Carries only the name and address. It leaves the device's pending state untouched; the
     * caller decides whether to resume a download or leave it.
     */
    private void broadcastPacketSendTimeout(final String action, final BluetoothDevice device) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastGetSleepLogData(final String action, final BluetoothDevice device, final GlanceStatus.SleepLogData sleepLogData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SLEEP_LOG_DATA, sleepLogData);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Sleep progress follows the activity-log pattern: a percentage under
     * EXTRA_SLEEP_LOG_PROGRESS_DATA, and the command slot is not released.
     */
    private void broadcastSleepLogProgressData(final String action, final BluetoothDevice device, final int sleepLogProgressData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_SLEEP_LOG_PROGRESS_DATA, sleepLogProgressData);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastGetAckSleepLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetDebugLogData(final String action, final BluetoothDevice device, final GlanceStatus.DebugLogData debugLogData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_DEBUG_LOG_DATA, debugLogData);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastDebugLogProgressData(final String action, final BluetoothDevice device, final int debugLogProgressData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_DEBUG_LOG_PROGRESS_DATA, debugLogProgressData);
        intent.putExtra(EXTRA_GET_RESULT, result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastClearDebugLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {

        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT, success);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetProRunLogData(final String action, final BluetoothDevice device, final GlanceStatus.ProRunLogData proRunLogData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_PRORUN_LOG_DATA, proRunLogData);
        intent.putExtra(EXTRA_GET_RESULT, result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastProRunLogProgressData(final String action, final BluetoothDevice device, final int proRunLogProgressData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_PRORUN_LOG_PROGRESS_DATA, proRunLogProgressData);
        intent.putExtra(EXTRA_GET_RESULT, result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastGetAckProRunLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {

        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT, success);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Generic setter reply: the caller names the result extra, so one helper serves every command
     * whose reply is only an ErrorResponse.
     */
    private void broadcastSetter(final String action, final String extra_result, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(extra_result, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Generic getter reply for one int under a caller-chosen key, plus EXTRA_GET_RESULT.
     * parseUartData also uses it for the set-connection-interval reply, because that reply carries
     * a value.
     */
    private void broadcastGetInteger(final String action, final String extra_data, final BluetoothDevice device, final int integer, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(extra_data, integer);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Same as broadcastGetInteger but for int arrays; used for persistent-storage data and
     * activity goals.
     */
    private void broadcastGetIntegerArray(final String action, final String extra_data, final BluetoothDevice device, final int[] integerArray, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(extra_data, integerArray);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetVoltageLogData(final String action, final BluetoothDevice device, final GlanceStatus.VoltageLogData voltageLogData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_VOLTAGE_LOG_DATA, voltageLogData);
        intent.putExtra(EXTRA_GET_RESULT, result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastCalibrationFaceResult(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.CalibrationFaceResult calibrationFaceResult, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(extra_data, calibrationFaceResult);
        intent.putExtra(EXTRA_GET_RESULT, result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetCalibrationData(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.CalibrationData calibrationData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(extra_data, calibrationData);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetAlarm(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.AlarmResult alarm, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(extra_data, alarm);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetBatteryLevel(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.BatteryResult batteryResult, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(extra_data, batteryResult);
        intent.putExtra(EXTRA_GET_RESULT, result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastByteArray(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.ByteArrayResult byteArrayResult, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(extra_data, byteArrayResult);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Sends nothing while no client is bound. The flag is read and the broadcast sent under
     * mIsBoundLock, so onBind and onUnbind cannot change it in between.
     */
    private void broadcastScanResult(final String action, final BluetoothDevice device, final String gapNameStr, final boolean isDfuMode, final int bootmode, final int buttonState, final byte[] macaddr, final int protocolVer) {
        synchronized (mIsBoundLock) {
            if (!mIsBound) {
                Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:" + action);
                return;
            }
            final Intent intent = new Intent(action);
            // fall back to the advertised name when the device reports none
            String getName = device.getName();
            if (getName == null) {
                getName = gapNameStr;
            }
            intent.putExtra(EXTRA_DEVICE_NAME, getName);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_DFU_MODE, isDfuMode);
            intent.putExtra(EXTRA_GET_BOOT_MODE_RESULT, bootmode);
            intent.putExtra(EXTRA_GET_BUTTON_STATE, buttonState);
            // The MAC extra is omitted unless exactly six bytes were decoded, so receivers must
            // handle its absence.
            if (macaddr != null && macaddr.length == MANU_DATA_MACADDR_LEN) {
                intent.putExtra(EXTRA_GET_MAC_ADDR, macaddr);
            }
            intent.putExtra(EXTRA_GET_PROTOCOL_VERSION, protocolVer);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
    /**
     * The user-data alarm reply shares the AlarmResult type with the plain alarm reply but uses
     * its own action and extra key.
     */
    private void broadcastGetUserDataAlarm(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.AlarmResult dataResult, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(extra_data, dataResult);
        intent.putExtra(EXTRA_GET_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

	
	private void broadcastGetUserDataProfile(final String action, final String extra_data, BluetoothDevice device, GlanceStatus.UserData2Profile dataResult, GlanceStatus.ErrorResponse result) {

		final Intent intent = new Intent(action);
		
		intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
		intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
		intent.putExtra(extra_data, dataResult);
		intent.putExtra(EXTRA_GET_RESULT, result);
		
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        
        receivedUartSentResponse(device);
	}
	
	private void broadcastGetUserDataGoal(final String action, final String extra_data, BluetoothDevice device, GlanceStatus.UserData3Goal dataResult, GlanceStatus.ErrorResponse result) {

		final Intent intent = new Intent(action);
		
		intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
		intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
		intent.putExtra(extra_data, dataResult);
		intent.putExtra(EXTRA_GET_RESULT, result);
		
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        
        receivedUartSentResponse(device);
	}
	
	// Public APIs to set configurations.

	public int gettingRSCData(final String address, boolean enable) {
		
		// Turns RSC2 notifications on or off by writing the configuration descriptor. It does not
		// go through writeUARTData, so it neither waits for nor blocks the one-command slot. It
		// returns 5 for an unknown address, 12 or 11 when disconnected or disconnecting, 9 when
		// enableTXNotification returns false, and 0 otherwise.
		synchronized (mDeviceList) {
			
			Log.d(TAG, "gettingRSCData");
	 		
			// Check if device has been added to the device list.
			if (!mDeviceList.hasDevice(address)) {
	    		return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
	    	}
	    	
			// A null deviceService skips the state checks and goes straight to
			// enableTXNotification.
			BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
			if (deviceService != null) {
				BluetoothDeviceList.ConnectionState connectionState = deviceService.getConnectionState();
				if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTED;
				} else if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTING;
				}
			}
			
			boolean ret = enableTXNotification(address, RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID.toString(), 
					RSC2_MEASUREMENT_CHARACTERISTIC_UUID.toString(), 
					CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), enable);
			if (!ret) {
				return GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL;
			}
			
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NONE;
		}
	}
	
	public int enableGenericMotionStreaming(final String address, boolean enable) {
		
		// Same checks and codes as gettingRSCData, applied to the motion-stream characteristic.
		// Once enabled, packets arrive through parseReceivedPacket.
		synchronized (mDeviceList) {
			
			Log.d(TAG, "enabling Generic Motion Streaming");
	 		
			// Check if device has been added to the device list.
			if (!mDeviceList.hasDevice(address)) {
				Log.e(TAG, "enableGenericMotionStreaming: device not found");
	    		return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
	    	}
	    	
			BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
			if (deviceService != null) {
				BluetoothDeviceList.ConnectionState connectionState = deviceService.getConnectionState();
				if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTED;
				} else if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTING;
				}
			}
			
			boolean ret = enableTXNotification(address, GLANCE_MOTION_STREAM_SERVICE_UUID.toString(), 
					GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID.toString(), 
					CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), 
					enable);
			if (!ret) {
				return GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL;
			}
			
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NONE;
		}
	}
	
	/**
	 * Pattern shared by most command methods: build the packet, return 13 if the device's working
	 * protocol is newer than PROTOCOL_VERSION, otherwise hand the packet to writeUARTData. A 0
	 * return only means the write was queued; the level itself arrives later as
	 * GLANCE_GET_BATTERY_LEVEL_RESPONSE.
	 */
	public int readBatteryLevel(final String address) {
		
		Log.d(TAG, "readBatteryLevel address:" + address);
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) GLANCE_APP_BLE_CMD_GET_BATTERY_LEVEL;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	

	/**
	 * Asks the stack to read RSSI for a connected device. It returns 0 when gatt.readRemoteRssi
	 * accepted the request and 1 when it refused. A listed device without a DeviceService skips
	 * the state checks; the null dereference of deviceService that follows is caught and reported
	 * as 6.
	 */
	public int readRemoteRssi(final String address) {
		synchronized (mDeviceList) {
			
			Log.d(TAG, "readRemoteRssi");
			
			if (!mDeviceList.hasDevice(address)) {
	    		return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
	    	}
			
	    	try {
	    		
	    		BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
				if (deviceService != null) {
					BluetoothDeviceList.ConnectionState connectionState = deviceService.getConnectionState();
					if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
						return GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTED;
					} else if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
						return GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTING;
					}
				}
	    		
				BluetoothGatt gatt = deviceService.getBluetoothGatt();
				
				boolean result = gatt.readRemoteRssi();
				return (result == true) ? GLANCE_APP_BLE_PROTOCOL_ERROR_NONE : GLANCE_APP_BLE_PROTOCOL_ERROR_GENERAL;
			    } catch (NullPointerException e) {
		    		return GLANCE_APP_BLE_PROTOCOL_ERROR_NULL_POINTER_EXCEPTION;
			    }
		}	
	}
	
	/**
	 * Writes a UART command to the UART write characteristic, waiting up to
	 * 10 seconds for the device's response.
	 */
	public int writeUARTData(final String address, byte[] cmdByte) {
		return writeUARTData(address, cmdByte, SENT_UART_PACKET_TIMEOUT);
	}
	
	/**
	 * Single gate for every UART command. It checks, in order: address in mDeviceList (5),
	 * non-null packet (7), connection state (12 disconnected, 11 disconnecting), GlanceDevice
	 * record (5), and another command still awaiting its reply (3). Only then does it arm the
	 * window and write. It never waits for the reply; replies end the exchange through
	 * receivedUartSentResponse.
	 */
	private int writeUARTData(final String address, byte[] cmdByte, long timeout) {
		synchronized (mDeviceList) {
			
			Log.d(TAG, "writeUARTData");
			
			if (!mDeviceList.hasDevice(address)) {
	    		Log.e(TAG, "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
				return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
	    	}
			
			if (cmdByte == null) {
	    		Log.e(TAG, "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL");
				return GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL;
	    	}
			
			BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
			if (deviceService != null) {
				BluetoothDeviceList.ConnectionState connectionState = deviceService.getConnectionState();
				if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTED;
				} else if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTING;
				}
			}
	    	
			GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
			if (glanceDevice == null) {
				return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
			}
			
			// Check if last command has timed out.
			if (glanceDevice.isSentPacketTimeout()) {
				// If the previous command's reply window has run out, the app hears
				// GLANCE_COMMAND_SEND_TIMEOUT now, before this command is accepted or refused.
				broadcastPacketSendTimeout(GLANCE_COMMAND_SEND_TIMEOUT, deviceService.getBluetoothDevice());
			}
			
			if (!glanceDevice.isReadyToSentPacket()) {
				Log.e(TAG, "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS");
				return GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS;
			}
			
			// With timeout above 0, updateUartSentTimeStamp records the window that
			// isSentPacketTimeout and isReadyToSentPacket later test, and the one-second poll
			// starts. With timeout 0, used by executeDFUMode, receivedUartSentResponse runs
			// instead, so no reply is waited for and the next command is not blocked.
			if (timeout > 0) {
				// updating the timeout timer
				glanceDevice.updateUartSentTimeStamp(timeout);
				// Removing first keeps a single poll message queued no matter how many commands
				// are sent.
				mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
			} else {
				glanceDevice.receivedUartSentResponse();
			}
			
			Log.d(TAG, "Send Packet Header - " + String.format("0x%02x", cmdByte[0] & 0xFF));
			
			String str = "Send Data hex values: ";
			// %02x on a byte prints its unsigned value, so -17 appears as ef in the log.
			for (int i = 0; i < cmdByte.length; i++) {
				str += String.format("0x%02x ", cmdByte[i]);
			}
			Log.d(TAG, str);
			
			// Commands go to UART_Write_CHAR_UUID inside UART_SERVICE_UUID, and the reply comes
			// back as a notification on UART_TX_CHAR_UUID.
			boolean ret = writeRXCharacteristic(address, UART_SERVICE_UUID.toString(), UART_Write_CHAR_UUID.toString(), cmdByte);
			if (!ret) {
				// Clearing the pending state after a rejected write lets the caller retry at once
				// instead of getting 3 until the window expires.
				glanceDevice.receivedUartSentResponse();
				return GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL;
			}

			return GLANCE_APP_BLE_PROTOCOL_ERROR_NONE;
		}
	}
			
	/**
	 * Enables or disables notifications on the UART TX characteristic. While they are off,
	 * commands are still written, but no reply reaches parseUartData, so each command ends only
	 * through the timeout poll.
	 */
	public int startGettingUARTData(final String address, boolean enable) {
		
		synchronized (mDeviceList) {
			
			Log.d(TAG, "startGettingUARTData");
	 		
			// Check if device has been added to the device list.
			if (!mDeviceList.hasDevice(address)) {
	    		return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
	    	}
	    	
			BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
			if (deviceService != null) {
				BluetoothDeviceList.ConnectionState connectionState = deviceService.getConnectionState();
				if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTED;
				} else if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DEVICE_IS_DISCONNECTING;
				}
			}
			
			boolean ret = enableTXNotification(address, UART_SERVICE_UUID.toString(), UART_TX_CHAR_UUID.toString(), CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), enable);
			if (!ret) {
				return GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL;
			}
			
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NONE;
		}
	}
	
	/**
	 * One-byte request. The reply is parsed into GlanceStatus.DateTime and broadcast as
	 * GLANCE_GET_DATETIME_RESPONSE with the object under EXTRA_DATETIME.
	 */
	public int getDateTime(final String address) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) GLANCE_APP_BLE_CMD_GET_DATETIME;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * The packet is {0x38, 1} for 24-hour format and {0x38, 0} for 12-hour format.
	 */
	public int setTimeFormat(final String address, boolean is24Hours) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[2];
		cmdByte[0] = (byte) GLANCE_APP_BLE_CMD_SET_12H_24H_FORMAT;
		if (is24Hours) {
			cmdByte[1] = 0x01;
		} else {
			cmdByte[1] = 0x00;
		}
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
		
	}
	
	/**
	 * One-byte request; the reply carries a GlanceStatus.TimeFormat under EXTRA_GET_TIME_FORMAT.
	 */
	public int getTimeFormat(final String address) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) GLANCE_APP_BLE_CMD_GET_12H_24H_FORMAT;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * Starts an activity log download. intNoOfSeqNum must be 0 to 9 and goes out as two
	 * little-endian bytes, so 5 becomes {0x11, 0x05, 0x00}. Missing packets are then re-requested
	 * from parseUartData and checkUartSentTimeout through getLOGDataInternal.
	 */
	public int getLOGData(final String address, int intNoOfSeqNum) {
		int ret = 0;
		
		
		if ((intNoOfSeqNum < 0) || (intNoOfSeqNum > 9))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		
		byte[] cmdByte = new byte[3];
		cmdByte[0] = GLANCE_APP_BLE_CMD_GET_LOG_DATA;
		cmdByte[1] = (byte)(intNoOfSeqNum & 0xFF);
		cmdByte[2] = (byte)((intNoOfSeqNum >> 8) & 0xFF);
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {		
			GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
			if (glanceDevice != null) {
				// The device is marked before the write is attempted. A missing Glance entry
				// returns 5, as writeUARTData would.
				glanceDevice.setRequestGetLogData();
				ret = writeUARTData(address, cmdByte);
			} else {
				ret = GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
			}
		}
		
		return ret;
		
	}
	
	/**
	 * Re-request of the activity log starting at seqNo, called by sendPartialLogDataHandler. seqNo
	 * 0 to 65535 fits two bytes: 300 = 0x012C goes out as {0x11, 0x2C, 0x01}. Checks run in the
	 * order record (5), range (2), protocol (13).
	 */
	private int getLOGDataInternal(final String address, int seqNo) {
		Log.d(TAG, "getLOGDataInternal address=" + address);
		
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if (glanceDevice == null) {
			Log.e(TAG, "getLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
		}
		
		int ret = 0;
		
		if ((seqNo < 0) || (seqNo > 65535))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		
		byte[] cmdByte = new byte[3];
		cmdByte[0] = GLANCE_APP_BLE_CMD_GET_LOG_DATA;
		cmdByte[1] = (byte)(seqNo & 0xFF);
		cmdByte[2] = (byte)((seqNo >> 8) & 0xFF);
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			// Clear the pending state so the write is not refused as another command in progress.
			glanceDevice.receivedUartSentResponse();
			ret = writeUARTData(address, cmdByte);
			// Re-armed after the write whatever it returned, giving this request its own 10-second
			// window and restarting the one-second poll.
			glanceDevice.updateUartSentTimeStamp(SENT_UART_PACKET_TIMEOUT);
			mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
		}
		
		return ret;
	}	
	
	/**
	 * The reply arrives as GLANCE_FW_VER_RESPONSE with a GlanceStatus.FirmwareVersion under
	 * EXTRA_FW_VER.
	 */
	public int getFirmwareVersions(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) GLANCE_APP_BLE_CMD_GET_VERSIONS;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * The device confirms with an ErrorResponse under EXTRA_FACTORY_RESET_RESULT; the return value
	 * only says whether the command was written.
	 */
	public int executeFactoryReset(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) GLANCE_APP_BLE_CMD_FACTORY_RESET;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * Same one-byte pattern; the outcome arrives under EXTRA_SHIPMENT_MODE_RESULT.
	 */
	public int executeShipmentMode(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) GLANCE_APP_BLE_CMD_SHIPMENT_MODE;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * Sent with timeout 0: writeUARTData clears the pending state instead of arming a reply
	 * window, so no timeout broadcast follows if no reply comes. A reply that does arrive is still
	 * broadcast as GLANCE_DFU_MODE_RESPONSE.
	 */
	public int executeDFUMode(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) GLANCE_APP_BLE_CMD_DFU_MODE;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			ret = writeUARTData(address, cmdByte, 0);
		}
		
		return ret;
	}
	
	/**
	 * The command byte is the literal 0xFF, sent through the usual version gate and writeUARTData.
	 */
	public int getBLEID(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) 0xFF;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			ret = writeUARTData(address, cmdByte);
		}		
		
		return ret;
	}
	
	/**
	 * The reply's IntegerResult.mValue travels under EXTRA_STEP_COUNT in
	 * GLANCE_GET_STEP_COUNT_RESPONSE.
	 */
	public int getStepCount(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) GLANCE_APP_BLE_CMD_GET_STEP_COUNT;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;		
	}
	
	/**
	 * Validates a calendar date: year at most 2555, month 1 to 12, day 1 to 31, February limited
	 * to 29 days in leap years and 28 otherwise, and day 31 refused for April, June, September and
	 * November. No packet is written to the device here.
	 */
	public boolean setDate(final String address, int year, int month, int day) {
		
		boolean ret = false;
		
		if (year > 2555) {
			return false;
		}
		
		if (month <= 0 || month > 12) {
			return false;		// Check for valid month
		}
		
		if (day <= 0 || day > 31) {
			return false;		// Check for valid day.
		}
		
		// Check if Feb
		if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) {
			// Leap Year.
			if (month == 2 && day > 29) {
				// Leap test: divisible by 400, or divisible by 4 but not by 100. 2024 is a leap
				// year, so February 29 passes; 2100 is not, so it falls to the next branch and day
				// 29 is refused.
				return false;
			}
		} else if (month == 2 && day > 28) {
			return false;		// Non Leap Year.
		}
		
		if ((month == 2 || month == 4 || month == 6 || month == 9 || month == 11) && (day > 30)) {
			return false;
		}
		
		String cmd = "";
		
		// Years before 2014 are raised to 2014 before the two-digit form is built, so 2025 gives
		// "YY 25".
		if (year < 2014) {
			year = 2014;
		}		
		cmd = String.format("YY %02d", year - 2000);
		
		if (ret) {
			cmd = String.format("MM %02d", month);
			
			if (ret) {
				cmd = String.format("DD %02d", day);
			}
		}
		
		return ret;
	}
	
	/**
	 * Validates every field, then sends seven bytes: command, year - BASE_YEAR, month, day, hour,
	 * minute, second. The year range 2016 to 2271 is exactly what one unsigned byte holds, offsets
	 * 0 to 255. Example: 2024-03-05 14:30:00 goes out as {0x0F, 8, 3, 5, 14, 30, 0}.
	 */
	public int setDateTime(final String address, int year, int month, int day, int hour, int minute, int seconds) {
		
		int ret = 0;
		
		if (year < BASE_YEAR || year > 2271) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;		// Check for valid year.
		}
		
		if (month <= 0 || month > 12) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;		// Check for valid month
		}
		
		if (day <= 0 || day > 31) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;		// Check for valid day.
		}

		if (hour < 0 || hour > 23) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;		// Check for valid Hours.
		}
		
		if (minute < 0 || minute > 59) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;		// Check for valid Minutes.
		}
		
		if (seconds < 0 || seconds > 59) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;		// Check for valid Seconds.
		}		
				
		// Leap check for February: 2016 and 2024 accept day 29, while 2100 is divisible by 100 but
		// not by 400 and rejects it.
		if (month == 2) {		
			// Check if Feb
			if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) {
				// Leap Year.
				if (day > 29) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
				}
			} else {
				// Non Leap Year Check.
				if (day > 28) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
				}
			}
		}
		
		// Check months which have only 30 days.
		if ((month == 2 || month == 4 || month == 6 || month == 9 || month == 11) && (day > 30)) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		
		byte[] cmdByte = new byte[7];
		cmdByte[0] = (byte)GLANCE_APP_BLE_CMD_SET_DATETIME;
		// Offsets above 127 keep the same bit pattern: 2271 - 2016 = 255 becomes byte -1, which is
		// 0xFF on the wire.
		cmdByte[1] = (byte)(year - BASE_YEAR);
		cmdByte[2] = (byte)month;
		cmdByte[3] = (byte)day;
		cmdByte[4] = (byte)hour;
		cmdByte[5] = (byte)minute;
		cmdByte[6] = (byte)seconds;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * Intensity 3 goes out as {0x3C, 0x03}; out-of-range values return 2 before the version check.
	 */
	public int setOLEDIntensity(final String address, int intIntensity) {
		
		int ret = 0;
		if (intIntensity < 1 || intIntensity >= NO_OF_OLED_INTENSITY) return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		byte[] cmdByte = new byte[2];
		cmdByte[0] = (byte)GLANCE_APP_BLE_CMD_SET_OLED_BRIGHTNESS;
		cmdByte[1] = (byte)(intIntensity & 0xFF);
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {				
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * One-byte request; the reply's percentage arrives under EXTRA_GET_SCREEN_BRIGHTNESS.
	 */
	public int getOLEDIntensity(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = GLANCE_APP_BLE_CMD_GET_OLED_BRIGHTNESS;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * Packet {0x3A, metric}, with metric 0 or 1.
	 */
	public int setUnitOfMeasure(final String address, int intMetricType) {

		int ret = 0;
		if (intMetricType < 0 || intMetricType >= NO_OF_METRICS) return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		byte[] cmdByte = new byte[2];
		cmdByte[0] = GLANCE_APP_BLE_CMD_SET_UNIT_OF_MEASURE;
		cmdByte[1] = (byte)(intMetricType & 0xFF);
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int getUnitOfMeasure(final String address) {
		
		int ret = 0;		
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = GLANCE_APP_BLE_CMD_GET_UNIT_OF_MEASURE;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * ByteBuffer writes big-endian, so data[3] is the lowest byte and data[2] the next one. 2500 =
	 * 0x09C4 gives data {0x00, 0x00, 0x09, 0xC4} and the packet {0x40, 0xC4, 0x09}, low byte
	 * first. The 1 to 65535 check guarantees the two upper bytes that are dropped are zero.
	 */
	public int setGoalByCalories(final String address, int calories) {
		
		int ret = 0;
		
		if (calories < 1 || calories > 65535) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		
		byte[] data = ByteBuffer.allocate(4).putInt(calories).array();
		
		byte[] cmdByte = new byte[3];
		cmdByte[0] = GLANCE_APP_BLE_CMD_SET_GOAL_CALORIES;
		cmdByte[1] = data[3];
		cmdByte[2] = data[2];		
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * One-byte request; the calorie goal arrives as an int under EXTRA_CALORIES.
	 */
	public int getGoalByCalories(final String address) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = GLANCE_APP_BLE_CMD_GET_GOAL_CALORIES;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * Height in centimetres, encoded like setGoalByCalories: 175 = 0x00AF gives {0x36, 0xAF,
	 * 0x00}.
	 */
	public int setHeight(final String address, int heightInCM) {
		
		int ret = 0;		
		
		if (heightInCM < 1 || heightInCM > 65535) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		
		byte[] data = ByteBuffer.allocate(4).putInt(heightInCM).array();
		
		byte[] cmdByte = new byte[3];
		cmdByte[0] = GLANCE_APP_BLE_CMD_SET_HEIGHT;
		cmdByte[1] = data[3];
		cmdByte[2] = data[2];		
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * One-byte request; the reply's height arrives under EXTRA_HEIGHT.
	 */
	public int getHeight(final String address) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = GLANCE_APP_BLE_CMD_GET_HEIGHT;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	/**
	 * The reply is parsed by GlanceProtocol.getPstorageLogInfo into an int array and broadcast
	 * under EXTRA_PSTORAGE_LOG_INFO.
	 */
	public int getPstorageLogInfo(final String address) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = GLANCE_APP_BLE_CMD_GET_PSTORAGE_LOG_INFO;
		
		// Check current working protocol is supported by this API
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
			ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}


	/**
	 * Retry path for sendPstorageLogInfoHandler. It clears the device's pending state before
	 * writing, so its own earlier unanswered request does not block it with 3, then re-arms the
	 * reply window and the poll after the write.
	 */
	private int getPstorageLogInfoInternal(String address) {
		Log.d(TAG, "getPstorageLogInfoInternal address=" + address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (glanceDevice == null) {
			Log.e(TAG,
					"getPstorageLogInfoInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
		}
		byte[] getPstoreLogInfoCmd = { GLANCE_APP_BLE_CMD_GET_PSTORAGE_LOG_INFO };

		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		glanceDevice.receivedUartSentResponse();
		int ret = writeUARTData(address, getPstoreLogInfoCmd);

		glanceDevice.updateUartSentTimeStamp(SENT_UART_PACKET_TIMEOUT);
		mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
		return ret;
	}

	/**
	 * Weight in kilograms, encoded low byte first: 70 = 0x46 goes out as {0x34, 0x46, 0x00}.
	 */
	public int setWeight(String address, int weightInKG) {
		if (weightInKG < 1 || weightInKG > 65535)
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;

		byte[] data = ByteBuffer.allocate(4).putInt(weightInKG).array();
		byte[] mSetWeightCmdByte = { GLANCE_APP_BLE_CMD_SET_WEIGHT, // command key byte
				data[3], data[2] // weight two bytes, low byte first
		};
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mSetWeightCmdByte);
	}

	/**
	 * One-byte request; the weight arrives as an int under EXTRA_WEIGHT.
	 */
	public int getWeight(String address) {
		byte[] mGetWeightCmdByte = { GLANCE_APP_BLE_CMD_GET_WEIGHT // command key byte
		};
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mGetWeightCmdByte);
	}

	/**
	 * The command byte is the character 'S', which is 0x53.
	 */
	public int resetDeviceGobalSettings(String address) {
		String cmdString = "S";
		byte[] mResetCmdByte = { (byte) cmdString.charAt(0) // command key byte
		};
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mResetCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @uart cmd type 0x07
	 */
	public int setPowerMode(String address, int powerMode) {
		// Any value from 0 to 255 is accepted and sent as one byte after command 0x07.
		byte[] mSetPowerModeCmdByte = new byte[2];
		if (powerMode < 0 || powerMode > 255) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		mSetPowerModeCmdByte[0] = GLANCE_APP_BLE_CMD_SET_POWER_MODE;
		mSetPowerModeCmdByte[1] = (byte) (powerMode & 0xff);
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mSetPowerModeCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @uart cmd type 0x08
	 */
	public int getPowerMode(String address) {
		// One-byte request; the power mode arrives under EXTRA_POWER_MODE.
		byte[] mGetPowerModeCmdByte = new byte[1];
		mGetPowerModeCmdByte[0] = GLANCE_APP_BLE_CMD_GET_POWER_MODE;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mGetPowerModeCmdByte);
	}

	/**
	 * One-byte request; the transmit power arrives under EXTRA_TXPOWER.
	 */
	public int getTxPower(String address) {
		byte[] mGetTxPowerCmdByte = new byte[1];
		mGetTxPowerCmdByte[0] = GLANCE_APP_BLE_CMD_GET_TXPOWER;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mGetTxPowerCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @uart cmd type 0x12
	 */
	public int ackGetLogData(String address) {
		// Acknowledges a finished activity log download with the four bytes the GlanceDevice keeps
		// as its ack timestamp, copied in order after command 0x12. The timestamp check runs
		// before the protocol check, so a missing timestamp gives 10 even for a newer device.
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (null == glanceDevice)
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
		byte[] timeStamp = glanceDevice.getAckTimeStamp();
		if (null == timeStamp)
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_ACK_TIMESTAMP;
		byte[] mAckGetLogCmd = new byte[5];
		mAckGetLogCmd[0] = GLANCE_APP_BLE_CMD_ACK_LOG_DATA;
		mAckGetLogCmd[1] = timeStamp[0];
		mAckGetLogCmd[2] = timeStamp[1];
		mAckGetLogCmd[3] = timeStamp[2];
		mAckGetLogCmd[4] = timeStamp[3];
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mAckGetLogCmd);
	}

	/*****************************************************************************************************************************************
	 * @uart cmd type 0x12
	 */
	public int ackGetLogData(String address, int year, int month, int day,
			int hour, int minute) {
		// year is an offset from 2016
		int fullYear = BASE_YEAR + year;
		// year is an offset from BASE_YEAR in 0 to 99 and is sent as given; fullYear is used only
		// for the February check. Year 8 means 2024, a leap year, so February 29 is accepted.
		if (year < 0 || year > 99) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		if (month <= 0 || month > 12) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		if (day <= 0 || day > 31) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		if (hour < 0 || hour > 23) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		if (minute < 0 || minute > 59) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}

		if (month == 2) {
			if ((fullYear % 400 == 0) || (fullYear % 4 == 0 && fullYear % 100 != 0)) {
				if (day > 29) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
				}
			} else {
				if (day > 28) {
					return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
				}

			}
		}
		if (month == 4 || month == 6 || month == 9 || month == 11) {
			if (day > 30) {
				return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
			}
		}

		// Six bytes, one field each: 2024-02-29 23:59 goes out as {0x12, 8, 2, 29, 23, 59}.
		byte[] mAckGetLogCmd = new byte[6];
		mAckGetLogCmd[0] = GLANCE_APP_BLE_CMD_ACK_LOG_DATA;
		mAckGetLogCmd[1] = (byte) year;
		mAckGetLogCmd[2] = (byte) month;
		mAckGetLogCmd[3] = (byte) day;
		mAckGetLogCmd[4] = (byte) hour;
		mAckGetLogCmd[5] = (byte) minute;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		return writeUARTData(address, mAckGetLogCmd);
	}

	/**
	 * Returns 13 without building or sending anything; getDeviceName, getVoltageLog and
	 * setClubHeadSpeed behave the same way.
	 */
	public int setDeviceName(String address, String nickname) {
		return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
	}

	public int getDeviceName(String address) {
		return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
	}

	/**
	 * Sleep-log counterpart of getLOGDataInternal with command 0x13. It checks record (5), then
	 * range (2), then protocol (13), then clears the pending state, writes and re-arms the window
	 * and poll.
	 */
	private int getSleepLOGDataInternal(String address, int seqNo) {
		Log.d(TAG, "getSleepLOGDataInternal address=" + address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (glanceDevice == null) {
			Log.e(TAG,
					"getLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
		}

		if (seqNo < 0 || seqNo > 65535) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;

		}

		byte[] mGetLogCmdByte = new byte[3];
		mGetLogCmdByte[0] = GLANCE_APP_BLE_CMD_GET_SLEEP_LOG_DATA;
		mGetLogCmdByte[1] = (byte) (seqNo & 0xff);
		mGetLogCmdByte[2] = (byte) ((seqNo >> 8) & 0xff);

		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		glanceDevice.receivedUartSentResponse();
		int ret = writeUARTData(address, mGetLogCmdByte);
		glanceDevice.updateUartSentTimeStamp(SENT_UART_PACKET_TIMEOUT);
		mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
		return ret;
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x13
	 */
	public int getSleepLogData(String address) {
		// Starts a sleep log download from sequence 0. Setting the sleep-download flag before
		// writing is what makes checkUartSentTimeout re-request missing packets instead of only
		// broadcasting a timeout.
		Log.d(TAG, "getSleepLogData address:" + address);

		byte[] mGetSleepLogCmdByte = new byte[3];
		mGetSleepLogCmdByte[0] = GLANCE_APP_BLE_CMD_GET_SLEEP_LOG_DATA;
		mGetSleepLogCmdByte[1] = 0x00;
		mGetSleepLogCmdByte[2] = 0x00;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		// A missing device returns 5. The version check runs first, so a version above 1 yields 13
		// even for an unknown address.
		if (null != glanceDevice) {
			glanceDevice.setRequestGetSleepLogData();
			return writeUARTData(address, mGetSleepLogCmdByte);
		} else
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;

	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x14
	 */
	public int ackGetSleepLogData(String address) {
		// Same as the activity ack but with the sleep timestamp and command 0x14; parseUartData
		// clears that timestamp when the device accepts.
		Log.d(TAG, "ackGetSleepLogData address:" + address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (null == glanceDevice)
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;

		byte[] sleepTimeStamp = glanceDevice.getAckSleepTimeStamp();
		if (null == sleepTimeStamp)
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_ACK_TIMESTAMP;
		byte[] mAckGetSleepLogCmd = new byte[5];
		mAckGetSleepLogCmd[0] = GLANCE_APP_BLE_CMD_ACK_SLEEP_LOG_DATA;
		mAckGetSleepLogCmd[1] = sleepTimeStamp[0];
		mAckGetSleepLogCmd[2] = sleepTimeStamp[1];
		mAckGetSleepLogCmd[3] = sleepTimeStamp[2];
		mAckGetSleepLogCmd[4] = sleepTimeStamp[3];
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mAckGetSleepLogCmd);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x21 @input 0 or 1
	 */
	public int setAutoWalk(String address, int value) {
		// Only 0 or 1; the packet is {0x21, value}.
		byte[] mSetAutoWalkCmdByte = new byte[2];
		if (value < 0 || value > 1) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		mSetAutoWalkCmdByte[0] = GLANCE_APP_BLE_CMD_SET_AUTOWALK;
		mSetAutoWalkCmdByte[1] = (byte) (value & 0xff);
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mSetAutoWalkCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x22
	 */
	public int getAutoWalk(String address) {
		Log.d(TAG, "getAutoWalk address:" + address);

		byte[] mGetAutoWalkCmdByte = new byte[1];
		mGetAutoWalkCmdByte[0] = GLANCE_APP_BLE_CMD_GET_AUTOWALK;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mGetAutoWalkCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x25 @input 0 or 1
	 */
	public int setBrownOut(String address, int value) {
		// Only 0 or 1; the packet is {0x25, value}.
		byte[] mSetBrownOutCmdByte = new byte[2];
		if (value < 0 || value > 1) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		mSetBrownOutCmdByte[0] = GLANCE_APP_BLE_CMD_SET_BROWNOUT;
		mSetBrownOutCmdByte[1] = (byte) (value & 0xff);
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mSetBrownOutCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x26
	 */
	public int getBrownOut(String address) {
		// One-byte request; the value arrives under EXTRA_BROUNOUT.
		Log.d(TAG, "getBrownOut address:" + address);

		byte[] mGetBrownOutCmdByte = new byte[1];
		mGetBrownOutCmdByte[0] = GLANCE_APP_BLE_CMD_GET_BROWNOUT;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mGetBrownOutCmdByte);
	}

	public int getVoltageLog(String address) {
		return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x09 @input 1 or 2
	 */
	public int setConnectionInterval(String address, int value) {
		// Only 1 or 2 is accepted. The 100-second reply window replaces the usual 10 seconds for
		// this command.
		byte[] mSetConnectionIntervalCmdByte = new byte[2];
		if (value < 1 || value > 2) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		mSetConnectionIntervalCmdByte[0] = GLANCE_APP_BLE_CMD_SET_CONNECTION_INTERVAL;
		mSetConnectionIntervalCmdByte[1] = (byte) (value & 0xff);
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mSetConnectionIntervalCmdByte, SET_CONECTION_INTERVAL_PACKET_TIMEOUT);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x0a
	 */
	public int getConnectionInterval(String address) {
		// One-byte request; the interval arrives as an int under EXTRA_CONNECTION_INTERVAL.
		Log.d(TAG, "getAutoWalk address:" + address);

		byte[] mGetConnectionIntervalCmdByte = new byte[1];
		mGetConnectionIntervalCmdByte[0] = GLANCE_APP_BLE_CMD_GET_CONNECTION_INTERVAL;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mGetConnectionIntervalCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x06
	 */
	public int executeFinishCalibration(String address) {
		// One-byte command; the reply's IntegerResult is broadcast under EXTRA_FINISH_CALIBRATION.
		Log.d(TAG, "executeFinishCalibration address:" + address);

		byte[] mFinishCalibrationCmdByte = new byte[1];
		mFinishCalibrationCmdByte[0] = GLANCE_APP_BLE_CMD_FINISH_CALIBRATION;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mFinishCalibrationCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x05 @input face 1~255
	 */
	public int executeCalibrateFaceN(String address, int value) {
		// Face number 1 to 255 in one byte; 0 is refused with 2. The reply is a
		// CalibrationFaceResult under EXTRA_CALIBRATE_FACE_N.
		Log.d(TAG, "executeCalibrateFaceN address:" + address);

		byte[] mFaceNCalibrationCmdByte = new byte[2];
		if (value < 1 || value > 255) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		mFaceNCalibrationCmdByte[0] = GLANCE_APP_BLE_CMD_CALIBRATE_FACE_N;
		mFaceNCalibrationCmdByte[1] = (byte) (value & 0xff);
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mFaceNCalibrationCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x17
	 */
	public int getCalibrationData(String address) {
		// One-byte request; the reply is a GlanceStatus.CalibrationData under
		// EXTRA_CALIBRATION_DATA.
		Log.d(TAG, "getCalibrationData address:" + address);

		byte[] mGetCalibrationoStatusCmdByte = new byte[1];
		mGetCalibrationoStatusCmdByte[0] = GLANCE_APP_BLE_CMD_GET_CALIBRATION_DATA;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mGetCalibrationoStatusCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x27 @input page:0-31 index:0-63
	 */
	public int GetPstorValue(String address, int pageNo, int offset) {
		// Page 0 to 31 and offset 0 to 63 each take one byte: page 31, offset 63 gives {0x27,
		// 0x1F, 0x3F}. The values come back as an int array under EXTRA_PSTORAGE_DATA.
		Log.d(TAG, "GetPstorValue address:" + address);

		byte[] mGetPstorValueCmdByte = new byte[3];
		if (pageNo < 0 || pageNo > 31) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		if (offset < 0 || offset > 63) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		mGetPstorValueCmdByte[0] = GLANCE_APP_BLE_CMD_GET_PSTORAGE_DATA;
		mGetPstorValueCmdByte[1] = (byte) (pageNo & 0xff);
		mGetPstorValueCmdByte[2] = (byte) (offset & 0xff);
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mGetPstorValueCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x20 @input -1 ~ 1
	 */
	public int setBootupMode(String address, int value) {
		// -1 passes the range check, and value & 0xff turns it into 0xFF on the wire; 0 and 1 go
		// out unchanged.
		byte[] mSetBootupModeCmdByte = new byte[2];
		if (value < -1 || value > 1) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		mSetBootupModeCmdByte[0] = GLANCE_APP_BLE_CMD_SET_BOOTUP_MODE;
		mSetBootupModeCmdByte[1] = (byte) (value & 0xff);
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mSetBootupModeCmdByte);
	}

	/**
	 * Returns 13 for any input without sending a packet.
	 */
	public int setClubHeadSpeed(String address, int speed, int unitType) {

		return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x18 @input template no <br>
	 *        templateNo = 0, 4 : byte[] of up to 18 bytes <br>
	 *        templateNo = 1, 2, 3 : Float, sent as value * 10 <br>
	 *        templateNo = 5 : no payload <br>
	 */
	public int setSecondoryDisplay(String address, int templateNo,
			Object object) {
		// Packet shape depends on templateNo and on the runtime type of object. Templates 0 and 4
		// need a byte[] of at most 18 bytes, giving a packet of up to 20 bytes; templates 1 to 3
		// need a Float; template 5 sends one zero byte. A mismatch, such as template 1 with a
		// byte[], returns 2 before the version check.
		byte mSetSecondoryDisplayCmdByte[] = null;

		if ((templateNo == 0 || templateNo == 4) && object instanceof byte[]) {
			byte[] bText = (byte[]) object;

			if (bText.length > 18)
				return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;

			mSetSecondoryDisplayCmdByte = new byte[2 + bText.length];
			mSetSecondoryDisplayCmdByte[0] = GLANCE_APP_BLE_CMD_SET_SECONDARY_DISPLAY;
			mSetSecondoryDisplayCmdByte[1] = (byte) templateNo;
			for (int ii = 0; ii < bText.length; ii++)
				mSetSecondoryDisplayCmdByte[2 + ii] = bText[ii];
		} else if ((templateNo == 1 || templateNo == 2 || templateNo == 3)
				&& object instanceof Float) {
			Float f = (Float) object;
			// The Float is multiplied by 10, truncated toward zero, and sent as 16 bits
			// little-endian: 12.34f gives 123 = {0x7B, 0x00}, and -1.5f gives -15, sent in two's
			// complement as 0xF1, 0xFF. Values outside 16 bits lose their high bits.
			int value = (int) (f * 10.0F);

			mSetSecondoryDisplayCmdByte = new byte[4];
			mSetSecondoryDisplayCmdByte[0] = GLANCE_APP_BLE_CMD_SET_SECONDARY_DISPLAY;
			mSetSecondoryDisplayCmdByte[1] = (byte) templateNo;
			mSetSecondoryDisplayCmdByte[2] = (byte) (value & 0xff);
			mSetSecondoryDisplayCmdByte[3] = (byte) ((value >> 8) & 0xff);
		} else if (templateNo == 5) {
			mSetSecondoryDisplayCmdByte = new byte[3];
			mSetSecondoryDisplayCmdByte[0] = GLANCE_APP_BLE_CMD_SET_SECONDARY_DISPLAY;
			mSetSecondoryDisplayCmdByte[1] = (byte) templateNo;
			mSetSecondoryDisplayCmdByte[2] = 0;
		} else {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mSetSecondoryDisplayCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x42 @input hour:0 - 23, minute:0 - 59, second:0 - 59,
	 *        enable:0 - 1
	 */
	public int setAlarm(String address, int hour, int minute, int second,
			int enable, int index) {
		// index is not range-checked; only its low byte is sent. 07:30:00 enabled in slot 1 goes
		// out as {0x42, 7, 30, 0, 1, 1}.
		byte[] mSetAlarmCmdByte = new byte[6];
		if ((hour < 0 || hour > 23) || (minute < 0 || minute > 59)
				|| (second < 0 || second > 59) || (enable < 0 || enable > 1)) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
		}
		mSetAlarmCmdByte[0] = GLANCE_APP_BLE_CMD_SET_ALARM;
		mSetAlarmCmdByte[1] = (byte) (hour & 0xff);
		mSetAlarmCmdByte[2] = (byte) (minute & 0xff);
		mSetAlarmCmdByte[3] = (byte) (second & 0xff);
		mSetAlarmCmdByte[4] = (byte) (enable & 0xff);
		mSetAlarmCmdByte[5] = (byte) (index & 0xff);
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
		
		return writeUARTData(address, mSetAlarmCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x43
	 */
	public int getAlarm(String address, int index) {
		Log.d(TAG, "getAlarm address:" + address);

		// The (byte) cast keeps the low 8 bits of index, so 256 would be sent as 0.
		byte[] mGetAlarmCmdByte = new byte[2];
		mGetAlarmCmdByte[0] = GLANCE_APP_BLE_CMD_GET_ALARM;
		mGetAlarmCmdByte[1] = (byte) index;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mGetAlarmCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x23
	 */
	public int resetColdBootCount(String address) {
		// One-byte command; the outcome arrives under EXTRA_RESET_COLD_BOOT_COUNT_RESULT.
		Log.d(TAG, "resetColdBootCount:" + address);

		byte[] mResetColdBootCountCmdByte = new byte[1];
		mResetColdBootCountCmdByte[0] = GLANCE_APP_BLE_CMD_RESET_COLD_BOOT_COUNT;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mResetColdBootCountCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x24
	 */
	public int getColdBootCount(String address) {
		// One-byte request; the count arrives as an int under EXTRA_GET_COLD_BOOT_COUNT_RESULT.
		Log.d(TAG, "getColdBootCount:" + address);

		byte[] mGetColdBootCountCmdByte = new byte[1];
		mGetColdBootCountCmdByte[0] = GLANCE_APP_BLE_CMD_GET_COLD_BOOT_COUNT;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mGetColdBootCountCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x2b
	 */
	public int setIsCaled(String address, boolean set) {
		// Sends {0x2B, 1} when set is true and {0x2B, 0} otherwise.
		Log.d(TAG, "setIsCaled:" + address);

		byte[] mSetIsCaledCmdByte = new byte[2];
		mSetIsCaledCmdByte[0] = GLANCE_APP_BLE_CMD_SET_CALIBRATION;

		if (set)
			mSetIsCaledCmdByte[1] = (byte) 0x01;
		else
			mSetIsCaledCmdByte[1] = (byte) 0x00;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mSetIsCaledCmdByte);
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x00
	 */
	public int requestProtocolVersion(String address) {
		// Gated differently from the other commands: it needs a known version of at least 1. An
		// address with no record (-1) gets 8, and a device already above PROTOCOL_VERSION may
		// still ask. setRequestingProtocolVersion lets checkUartSentTimeout fall back to version 1
		// if no reply comes; the reply handler stores the reported version, or 1 on an error
		// reply.
		Log.d(TAG, "requestProtocolVersion:" + address);

		byte[] mPotocolVersionCmdByte = new byte[1];
		mPotocolVersionCmdByte[0] = GLANCE_APP_BLE_CMD_GET_PROTOCOL_VERSION;

		if (getCurrentWorkingProtocolVersion(address) >= 1) {
			GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
					.findGlanceDevice(address);
			if (null != glanceDevice) {
				glanceDevice.setRequestingProtocolVersion();
				return writeUARTData(address, mPotocolVersionCmdByte);
			} else
				return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;

		} else
			return GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_NOT_IMPLEMENTED_YET;
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x15
	 */
	public int getProRunLogData(String address) {
		// Starts a pro-run log download from sequence 0, setting the pro-run flag first so
		// timeouts resume the download instead of only being reported.
		Log.d(TAG, "getProRunLogData address:" + address);

		byte[] mGetProgInfoCmdByte = new byte[3];
		mGetProgInfoCmdByte[0] = GLANCE_APP_BLE_CMD_GET_PRORUN_LOG_DATA;
		mGetProgInfoCmdByte[1] = 0x00;
		mGetProgInfoCmdByte[2] = 0x00;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (null != glanceDevice) {
			// The flag is set before writing, as in getSleepLogData. A missing device returns 5
			// here as well.
			glanceDevice.setRequestGetProRunLogData();
			return writeUARTData(address, mGetProgInfoCmdByte);
		} else {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
		}
	}

	/**
	 * Pro-run counterpart of getLOGDataInternal with command 0x15; it checks record, range and
	 * protocol in that order before clearing the pending state, writing and re-arming.
	 */
	private int getProRunLOGDataInternal(String address, int seqNo) {
		Log.d(TAG, "getProRunLOGDataInternal address=" + address);
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (glanceDevice == null) {
			Log.e(TAG,
					"getProRunLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
		}

		if (seqNo < 0 || seqNo > 65535) {
			return GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;

		}

		byte[] mGetProgKDataCmdByte = new byte[3];
		mGetProgKDataCmdByte[0] = GLANCE_APP_BLE_CMD_GET_PRORUN_LOG_DATA;
		mGetProgKDataCmdByte[1] = (byte) (seqNo & 0xff);
		mGetProgKDataCmdByte[2] = (byte) ((seqNo >> 8) & 0xff);
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		glanceDevice.receivedUartSentResponse();
		int ret = writeUARTData(address, mGetProgKDataCmdByte);
		glanceDevice.updateUartSentTimeStamp(SENT_UART_PACKET_TIMEOUT);
		mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
		return ret;
	}

	/*****************************************************************************************************************************************
	 * @cmd type 0x16
	 */
	public int ackGetProRunLogData(String address) {
		// Nine bytes: the command, the four stored pro-run timestamp bytes, then four zero bytes.
		Log.d(TAG, "ackGetProRunLogData  address:" + address);

		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList
				.findGlanceDevice(address);
		if (null == glanceDevice)
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;

		byte[] proRunTimeStamp = glanceDevice.getAckProRunTimeStamp();
		if (null == proRunTimeStamp)
			return GLANCE_APP_BLE_PROTOCOL_ERROR_NO_ACK_TIMESTAMP;

		byte[] mAckProgCmdByte = new byte[9];
		mAckProgCmdByte[0] = GLANCE_APP_BLE_CMD_ACK_PRORUN_LOG_DATA;
		mAckProgCmdByte[1] = proRunTimeStamp[0];
		mAckProgCmdByte[2] = proRunTimeStamp[1];
		mAckProgCmdByte[3] = proRunTimeStamp[2];
		mAckProgCmdByte[4] = proRunTimeStamp[3];
		mAckProgCmdByte[5] = 0x00;
		mAckProgCmdByte[6] = 0x00;
		mAckProgCmdByte[7] = 0x00;
		mAckProgCmdByte[8] = 0x00;
		if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address))
			return GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;

		return writeUARTData(address, mAckProgCmdByte);
	}


    // debug
    public int getDebugLogData(String address) {
        // An unknown address gives 5, as in getDebugLOGDataInternal. The version check runs first,
        // so a newer protocol gives 13 even for an unknown address.
        int ret = 0;
        // Starts a debug log download, setting the debug flag before writing; an unknown device
        // record gives 5.
        Log.d(TAG, "getDebugLogData address:" + address);

        // len is 0 in both sequence bytes, so the first request asks from sequence 0 like the
        // other log kinds.
        byte cmd = GLANCE_APP_BLE_CMD_GET_DEBUG_LOG_DATA;
        byte len = 0;
        byte[] cmdByte = new byte[3];
        cmdByte[0] = cmd;
        cmdByte[1] = len;
        cmdByte[2] = len;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
            if (glanceDevice != null) {
                glanceDevice.setRequestGetDebugLogData();
                ret = writeUARTData(address, cmdByte);
            } else {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
            }
        }
        return ret;
    }

    /**
     * Same steps as getLOGDataInternal with command 0x2C, written as nested branches: record (5),
     * then range (2), then protocol (13), then clear, write and re-arm.
     */
    private int getDebugLOGDataInternal(String address, int seqNo) {
        Log.d(TAG, "getDebugLOGDataInternal address=" + address);
        int ret = 0;

        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice != null) {
            if ((seqNo < 0) || (seqNo > 0xFFFF)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
            } else {
                byte cmd = GLANCE_APP_BLE_CMD_GET_DEBUG_LOG_DATA;
                byte[] cmdByte = new byte[3];
                cmdByte[0] = cmd;
                cmdByte[1] = (byte) (seqNo & 0x00ff);
                cmdByte[2] = (byte) ((seqNo >> 8) & 0x00ff);

                if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                    ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
                } else {
                    glanceDevice.receivedUartSentResponse();
                    ret = writeUARTData(address, cmdByte);
                    glanceDevice.updateUartSentTimeStamp(SENT_UART_PACKET_TIMEOUT);
                    mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
                }
            }
        } else {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS;
            Log.e(TAG, "getDebugLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
        }
        return ret;
    }

    /**
     * One-byte command; the outcome arrives under EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT.
     */
    public int clearDebugLOGData(String address) {
        Log.d(TAG, "clearDebugLOGData address:" + address);
        int ret = 0;

        byte cmd = GLANCE_APP_BLE_CMD_CLEAR_DEBUG_LOG_DATA;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Two bytes: -17, which is 0xEF as an unsigned byte, followed by 0. Its reply is matched
     * against GlanceProtocol.ID_REPLY_SEND_DUMMY_CMD and broadcast as
     * GLANCE_SEND_DUMMY_CMD_RESPONSE.
     */
    public int sendDummyCommand(String address) {
        Log.d(TAG, "sendDummyCommand:" + address);
        int ret = 0;

        byte cmd = -17;
        byte[] cmdByte = new byte[2];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    // setting
    public int setAppConnectFinsih(String address, int isConnect) {
        // Only 0 or 1, sent as {0x0C, isConnect}.
        Log.d(TAG, "setAppConnectFinsih:" + address);
        int ret = 0;
        if ((isConnect < 0) || (isConnect > 1)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte cmd = GLANCE_APP_BLE_CMD_SET_APP_CONNECTION_FINISH;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) isConnect;

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    /**
     * Ages 5 to 99 only; 4 and 100 both return 2. Age 30 goes out as {0x32, 30}.
     */
    public int setAge(String address, int age) {
        int ret = 0;
        if ((age < 5) || (age > 99)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte cmd = GLANCE_APP_BLE_CMD_SET_AGE;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) age;

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getAge(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_AGE;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Only 0 or 1, sent as {0x30, gender}.
     */
    public int setGender(String address, int gender) {
        int ret = 0;
        if ((gender < 0) || (gender > 1)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte cmd = GLANCE_APP_BLE_CMD_SET_GENDER;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) gender;

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getGender(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_GENDER;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Only 0 or 1, sent as {0x44, enable}.
     */
    public int setHandArise(String address, int enable) {
        int ret = 0;
        if ((enable < 0) || (enable > 1)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte cmd = GLANCE_APP_BLE_CMD_SET_HAND_ARISE;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) enable;

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getHandArise(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_HAND_ARISE;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Goal 1000 to 65535, low byte first: 10000 = 0x2710 gives {0x3E, 0x10, 0x27}.
     */
    public int setStepGoal(String address, int value) {
        int ret = 0;
        if ((value < 1000) || (value > 65535)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte[] data = ByteBuffer.allocate(4).putInt(value).array();
            byte cmd = GLANCE_APP_BLE_CMD_SET_STEP_GOAL;
            byte[] cmdByte = new byte[3];
            cmdByte[0] = cmd;
            cmdByte[1] = data[3];
            cmdByte[2] = data[2];

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getStepGoal(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_STEP_GOAL;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * One-byte request; the reply is a ByteArrayResult under EXTRA_GET_FIRMWARE_ID_RESULT.
     */
    public int getFirmwareId(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_FIRMWARE_ID;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Only 0 or 1, sent as {0x46, isOn}.
     */
    public int setProRunAutoDetectOn(String address, int isOn) {
        Log.d(TAG, "setProRunAutoDetectOn:" + address + "," + isOn);
        int ret = 0;
        if ((isOn < 0) || (isOn > 1)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte cmd = GLANCE_APP_BLE_CMD_SET_PRORUN_AUTO_DETECT_ON;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) isOn;

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getProRunAutoDetectOn(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_PRORUN_AUTO_DETECT_ON;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * goal must be 0 to 5, but value is not checked; only its low 16 bits go out, low byte first.
     * 8000 = 0x1F40 gives {0x48, goal, 0x40, 0x1F}, while 70000 = 0x11170 would go out as 0x70,
     * 0x11, that is 4464.
     */
    public int setActivityGoal(String address, int goal, int value) {
        int ret = 0;
        if ((goal < 0) || (goal > 5)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte[] data = ByteBuffer.allocate(4).putInt(value).array();
            byte cmd = GLANCE_APP_BLE_CMD_SET_ACTIVITY_GOAL;
            byte[] cmdByte = new byte[4];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) goal;
            cmdByte[2] = data[3];
            cmdByte[3] = data[2];

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    /**
     * goal is not range-checked here; the reply is an int array under EXTRA_ACTIVITY_GOAL.
     */
    public int getActivityGoal(String address, int goal) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_ACTIVITY_GOAL;
        byte[] cmdByte = new byte[2];
        cmdByte[0] = cmd;
        cmdByte[1] = (byte) goal;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Goal index 0 to 5, sent as {0x4A, goal}.
     */
    public int setMainGoal(String address, int goal) {
        int ret = 0;
        if ((goal < 0) || (goal > 5)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte cmd = GLANCE_APP_BLE_CMD_SET_MAIN_GOAL;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) goal;

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getMainGoal(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_MAIN_GOAL;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Accepts 0 to 8 or exactly 0xFF. (byte) 0xFF is -1 in Java but the same 0xFF on the wire.
     */
    public int setMPUMode(String address, int mpu) {
        int ret = 0;
        if (((mpu < 0) || (mpu > 8)) && (mpu != 0xFF)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte cmd = GLANCE_APP_BLE_CMD_SET_MPU_MODE;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) mpu;

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getMPUMode(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_MPU_MODE;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * One-byte request; the reply's int arrives under EXTRA_GET_SPI_WHOAMI_RESULT.
     */
    public int getSPIWhoami(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_SPI_WHOAMI;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    // userdata
    public int setUserDataAlarm(String address, GlanceStatus.AlarmResult alarm) {
        // Packs four alarm slots of hour, minute, second and enable, in that order, after the
        // command byte: 1 + 4 × 4 = 17 bytes. alarm and alarm.mAlarm must be non-null with at
        // least four entries. There are no range checks here, unlike setAlarm, and each field
        // keeps only its low byte.
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_SET_USER_DATA_ALARM;
        byte[] cmdByte = new byte[17];
        cmdByte[0] = cmd;
        cmdByte[1] = (byte) alarm.mAlarm[0].mHour;
        cmdByte[2] = (byte) alarm.mAlarm[0].mMin;
        cmdByte[3] = (byte) alarm.mAlarm[0].mSecond;
        cmdByte[4] = (byte) alarm.mAlarm[0].mEnable;
        cmdByte[5] = (byte) alarm.mAlarm[1].mHour;
        cmdByte[6] = (byte) alarm.mAlarm[1].mMin;
        cmdByte[7] = (byte) alarm.mAlarm[1].mSecond;
        cmdByte[8] = (byte) alarm.mAlarm[1].mEnable;
        cmdByte[9] = (byte) alarm.mAlarm[2].mHour;
        cmdByte[10] = (byte) alarm.mAlarm[2].mMin;
        cmdByte[11] = (byte) alarm.mAlarm[2].mSecond;
        cmdByte[12] = (byte) alarm.mAlarm[2].mEnable;
        cmdByte[13] = (byte) alarm.mAlarm[3].mHour;
        cmdByte[14] = (byte) alarm.mAlarm[3].mMin;
        cmdByte[15] = (byte) alarm.mAlarm[3].mSecond;
        cmdByte[16] = (byte) alarm.mAlarm[3].mEnable;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int getUserDataAlarm(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_USER_DATA_ALARM;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Validates fields in order and returns 2 at the first out-of-range one: age 5 to 99; height,
     * weight, calories goal and step goal 1 to 65535; main goal 0 to 5; brightness 0 to 3. Gender,
     * unit, time format, view-watch and auto-detect are not checked; each becomes one flag bit,
     * set only when the field equals 1.
     */
    public int setUserDataProfile(String address, GlanceStatus.UserData2Profile data2) {
        int ret = 0;
        if ((data2.mAge < 5) || (data2.mAge > 99)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else if ((data2.mHeight < 1) || (data2.mHeight > 65535)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else if ((data2.mWeight < 1) || (data2.mWeight > 65535)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else if ((data2.mMainGoal < 0) || (data2.mMainGoal > 5)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else if ((data2.mOledBrightness < 0) || (data2.mOledBrightness > 3)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else if ((data2.mCaloriesGoal < 1) || (data2.mCaloriesGoal > 65535)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else if ((data2.mStepGoal < 1) || (data2.mStepGoal > 65535)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte cmd = GLANCE_APP_BLE_CMD_SET_USER_DATA_PROFILE;
            byte[] cmdByte = new byte[17];
            int packed;

            // Weight, height, calories goal and step goal are 16-bit little-endian; bytes 6 to 10
            // are sent as zero.
            cmdByte[0] = cmd;   // cmd
            cmdByte[1] = (byte) (data2.mWeight & 0xFF);   // weight low byte
            cmdByte[2] = (byte) ((data2.mWeight >> 8) & 0xFF);  // weight high byte
            cmdByte[3] = (byte) (data2.mHeight & 0xFF);
            cmdByte[4] = (byte) ((data2.mHeight >> 8) & 0xFF);
            cmdByte[5] = (byte) data2.mAge;
            cmdByte[6] = (byte) 0x00;
            cmdByte[7] = (byte) 0x00;
            cmdByte[8] = (byte) 0x00;
            cmdByte[9] = (byte) 0x00;
            cmdByte[10] = (byte) 0x00;
            // The three-bit main goal is split: its low two bits go to bits 7 and 6 of byte 11,
            // and its bit 2 goes to bit 0 of byte 12. Main goal 5 (binary 101) gives byte 11 =
            // 0x40 and sets bit 0 of byte 12.
            packed = (((data2.mMainGoal & 0x03) << 6) & 0xFF);
            cmdByte[11] = (byte) (packed);
            // Byte 12 flags, high to low: gender 0x80, unit 0x40, time format 0x20, view watch
            // 0x10, brightness in bits 3 and 2, auto-detect 0x02, main-goal bit 2 in bit 0. Gender
            // 1, unit 0, time format 1, view watch 0, brightness 2, main goal 5 and auto-detect 1
            // give 0x80 | 0x20 | 0x08 | 0x02 | 0x01 = 0xAB.
            packed = data2.mGender == 1 ? 0x80 : 0x00;
            packed |= data2.mUnit == 1 ? 0x40 : 0x00;
            packed |= data2.mTimeFormat == 1 ? 0x20 : 0x00;
            packed |= data2.mViewWatch == 1 ? 0x10 : 0x00;
            packed |= (((data2.mOledBrightness & 0x03) << 2) & 0xFF);
            packed |= (((data2.mMainGoal & 0x04) >> 2) & 0xFF);
            packed |= data2.mAutoDetectProrun == 1 ? 0x02 : 0x00;
            cmdByte[12] = (byte) packed;
            cmdByte[13] = (byte) (data2.mCaloriesGoal & 0xFF); // calories goal
            cmdByte[14] = (byte) ((data2.mCaloriesGoal >> 8) & 0xFF);
            cmdByte[15] = (byte) (data2.mStepGoal & 0xFF); // step goal
            cmdByte[16] = (byte) ((data2.mStepGoal >> 8) & 0xFF);

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getUserDataProfile(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_USER_DATA_PROFILE;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Four 16-bit goals, each 1 to 65535, sent low byte first in the order walk distance, walk
     * duration, run distance, run duration: 9 bytes in all. The first field out of range returns
     * 2.
     */
    public int setUserDataGoal(String address, GlanceStatus.UserData3Goal data3) {
        int ret = 0;

        if ((data3.mWalkDistanceGoal < 1) || (data3.mWalkDistanceGoal > 65535)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else if ((data3.mWalkDurationGoal < 1) || (data3.mWalkDurationGoal > 65535)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else if ((data3.mRunDistanceGoal < 1) || (data3.mRunDistanceGoal > 65535)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else if ((data3.mRunDurationGoal < 1) || (data3.mRunDurationGoal > 65535)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE;
        } else {
            byte cmd = GLANCE_APP_BLE_CMD_SET_USER_DATA_GOAL;
            byte[] cmdByte = new byte[9];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) (data3.mWalkDistanceGoal & 0x0FF);
            cmdByte[2] = (byte) ((data3.mWalkDistanceGoal >> 8) & 0x0FF);
            cmdByte[3] = (byte) (data3.mWalkDurationGoal & 0x0FF);
            cmdByte[4] = (byte) ((data3.mWalkDurationGoal >> 8) & 0x0FF);
            cmdByte[5] = (byte) (data3.mRunDistanceGoal & 0x0FF);
            cmdByte[6] = (byte) ((data3.mRunDistanceGoal >> 8) & 0x0FF);
            cmdByte[7] = (byte) (data3.mRunDurationGoal & 0x0FF);
            cmdByte[8] = (byte) ((data3.mRunDurationGoal >> 8) & 0x0FF);

            if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
                ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getUserDataGoal(String address) {
        int ret = 0;
        byte cmd = GLANCE_APP_BLE_CMD_GET_USER_DATA_GOAL;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (PROTOCOL_VERSION < getCurrentWorkingProtocolVersion(address)) {
            ret = GLANCE_APP_BLE_PROTOCOL_ERROR_PROTOCOL_NOT_UPDATED;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    /**
     * Writes the static field, so the listener applies to every instance of the service until it
     * is replaced or onUnbind clears it.
     */
    public void setOnUartReceivedListener(final OnUartReceivedListener onUartReceivedListener) {
        OnUartReceivedListener = onUartReceivedListener;
    }


	// This method is called when a UART packet is received
	public void parseUartData(BluetoothDevice dev, byte[] data) {
		// Handles one reply notification: it logs the packet, finds the device's GlanceDevice, and
		// dispatches on the first byte. Most branches pass the packet and the working version to a
		// GlanceProtocol parser and broadcast the result, which also ends the pending exchange.
		// Log branches accumulate packets, report progress, then finish, re-request a gap, or
		// re-arm the timeout. A first byte matching no branch broadcasts nothing.
		int currentProtocolVersion = getCurrentWorkingProtocolVersion(dev.getAddress());
		Log.d(TAG, "parseUartData, mCurrentProtocolVersion=" + currentProtocolVersion);

		GlanceStatus.ErrorResponse ret;
		if ((data == null) || (data.length==0)) {
			Log.e(TAG, "parseUartData: receive zero or null UartData");
			return;
		}
		Log.d(TAG, "Packet Header - " + String.format("0x%02x", data[0] & 0xFF));
		String str = "Data hex values: ";
		for (int i = 0; i < data.length; i++) {
			str += String.format("0x%02x ", data[i]);
		}
		Log.d(TAG, str);

		// by command
		byte cmd = data[0];
		GlanceDeviceList.GlanceDevice gdev = mGlanceDeviceList.findGlanceDevice(dev.getAddress());
		// Replies from a device without a record are dropped, for example after onDisconnected has
		// removed it.
		if (gdev == null) {
			Log.e(TAG, "parseUartData: Glance Device BT Object not found");
			return;
		}

		// A successful reply sets the working version that gates every later command; an error
		// reply falls back to version 1.
		if (cmd == GLANCE_APP_BLE_CMD_GET_PROTOCOL_VERSION) {
			gdev.resetRequestingProtocolVersion();
			GlanceStatus.ProtocolVersionResult res = mProtocol.parseReplyProtocolVersion(data, currentProtocolVersion);
			if (res.mRet == GlanceStatus.ErrorResponse.ERROR_NONE)
				gdev.setProtocolVersion(res.mProtocolVersion);
			else
				gdev.setProtocolVersion(1);
			broadcastGetProtocolVersion(GLANCE_PROTOCOL_VER_RESPONSE, dev, res.mProtocolVersion, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_VERSIONS) {
			GlanceStatus.FirmwareVersionResult res = mProtocol.parseReplyGetFirmwareVersionPacket(data, currentProtocolVersion);
			broadcastGetFrimwareVersion(GLANCE_FW_VER_RESPONSE, dev, res.mFirmwareVersion, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_STEP_COUNT) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetStepCountPacket(data, currentProtocolVersion);
			broadcastGetStepCount(GLANCE_GET_STEP_COUNT_RESPONSE, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_FACTORY_RESET) {
			ret = mProtocol.parseReplyFactoryResetPacket(data, currentProtocolVersion);
			broadcastFactoryReset(GLANCE_FACTORY_RESET_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_SHIPMENT_MODE) {
			ret = mProtocol.parseReplyShipmentModePacket(data, currentProtocolVersion);
			broadcastShipmentMode(GLANCE_SHIPMENT_MODE_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_DFU_MODE) {
			ret = mProtocol.parseReplyDFUModePacket(data, currentProtocolVersion);
			broadcastDFUMode(GLANCE_DFU_MODE_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_12H_24H_FORMAT) {
			ret = mProtocol.parseReplySetTimeFormatPacket(data, currentProtocolVersion);
			broadcastSetTimeFormat(GLANCE_SET_TIME_FORMAT_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_12H_24H_FORMAT) {
			GlanceStatus.TimeFormatResult res = mProtocol.parseReplyGetTimeFormatPacket(data, currentProtocolVersion);
			broadcastGetTimeFormat(GLANCE_GET_TIME_FORMAT_RESPONSE, dev, res.mTimeFormat, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_UNIT_OF_MEASURE) {
			ret = mProtocol.parseReplySetUnitPacket(data, currentProtocolVersion);
			broadcastSetUnit(GLANCE_SET_UNIT_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_UNIT_OF_MEASURE) {
			GlanceStatus.UnitOfMeasureResult res = mProtocol.parseReplyGetUnitPacket(data, currentProtocolVersion);
			broadcastGetUnit(GLANCE_GET_UNIT_RESPONSE, dev, res.mUnitOfMeasure, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_OLED_BRIGHTNESS) {
			ret = mProtocol.parseReplySetBrightnessPacket(data, currentProtocolVersion);
			broadcastSetScreenBrightness(GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_OLED_BRIGHTNESS) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetBrightnessPacket(data, currentProtocolVersion);
			broadcastGetScreenBrightness(GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_POWER_MODE) {
			ret = mProtocol.parseReplySetPowerModePacket(data, currentProtocolVersion);
			broadcastSetPowerMode(GLANCE_SET_POWER_MODE_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_POWER_MODE) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetPowerModePacket(data, currentProtocolVersion);
			broadcastGetPowerMode(GLANCE_GET_POWER_MODE_RESPONSE, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_TXPOWER) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetTxPowerPacket(data, currentProtocolVersion);
			broadcastGetTxPower(GLANCE_GET_TXPOWER_RESPONSE, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_GOAL_CALORIES) {
			ret = mProtocol.parseReplySetCaloriesPacket(data, currentProtocolVersion);
			broadcastSetCalories(GLANCE_SET_CALORIES_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_GOAL_CALORIES) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetCaloriesPacket(data, currentProtocolVersion);
			broadcastGetCalories(GLANCE_GET_CALORIES_RESPONSE, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_WEIGHT) {
			ret = mProtocol.parseReplySetWeightPacket(data, currentProtocolVersion);
			broadcastSetWeight(GLANCE_SET_WEIGHT_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_WEIGHT) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetWeightPacket(data, currentProtocolVersion);
			broadcastGetWeight(GLANCE_GET_WEIGHT_RESPONSE, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_HEIGHT) {
			ret = mProtocol.parseReplySetHeightPacket(data, currentProtocolVersion);
			broadcastSetHeight(GLANCE_SET_HEIGHT_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_HEIGHT) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetHeightPacket(data, currentProtocolVersion);
			broadcastGetHeight(GLANCE_GET_HEIGHT_RESPONSE, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_PSTORAGE_LOG_INFO) {
			GlanceStatus.IntegerArrayResult res = mProtocol.getPstorageLogInfo(data, currentProtocolVersion);
			broadcastGetPstorageLogInfo(GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE, dev, res.mIntegerArray, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_DATETIME) {
			ret = mProtocol.parseReplySetDateTimePacket(data, currentProtocolVersion);
			broadcastSetDateTime(GLANCE_SET_DATETIME_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_DATETIME) {
			GlanceStatus.DateTime res = mProtocol.parseReplyGetDateTimePacket(data, currentProtocolVersion);
			broadcastGetDateTime(GLANCE_GET_DATETIME_RESPONSE, dev, res, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_LOG_DATA) {
			// The parser stores this packet in the device's log buffer. A null result leads to
			// re-arming the timeout below; a non-null result either finishes the download or names
			// a missing sequence.
			GlanceStatus.LogData res = mProtocol.parseReplyGetLogDataPacket(data, gdev, currentProtocolVersion);
			// Progress is downloaded / total as a truncated whole percentage computed in float: 30
			// of 120 gives 25. Nothing is sent while the buffer is empty or missing.
			int downloaded = gdev.getLogData().mCurrentLogIndex;
			int total = 0;
			if (gdev.getLogData().RawDataArray!=null)
				total = gdev.getLogData().RawDataArray.size();
			if ((downloaded>=0) && (total>0))
				broadcastGetLogProgressData(GLANCE_GET_LOGDATA_PROGRESS_RESPONSE, dev,
					(int)((float)downloaded/total*100.0f), GlanceStatus.ErrorResponse.ERROR_NONE);

			if (res != null) {
				// -1 means no packet is missing
				if (res.mMissedSeq == -1) {
					// The flag is cleared and the result broadcast, which also ends the pending
					// exchange, before the raw buffer is reset and the sport data flushed.
					gdev.resetRequestGetLogData();
					broadcastGetLogData(GLANCE_GET_LOGDATA_RESPONSE, dev, res, res.mRet);
					gdev.getLogData().resetRawData();
					gdev.flushRawSportData();
				} else {
					gdev.resetRequestGetLogDataRetry();
					gdev.setRequestGetLogData();
					// The missed sequence number becomes the request's start number through
					// integer division by 4 plus 1: a gap at packet 9 re-requests from 3, and one
					// at packet 0 from 1. The retry counter is reset first so each new gap gets
					// the full allowance.
					int sn = res.mMissedSeq/4 + 1;
					sendPartialLogDataHandler(dev.getAddress(), sn);
				}
			} else {
				// data not complete yet, re-arm the reply timeout
				gdev.updateUartSentTimeStamp(SENT_UART_PACKET_TIMEOUT);
				mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
			}
		} else if (cmd == -1) {
			// (byte) 0xFF reads as -1 in Java, so a reply whose first byte is 0xFF is compared
			// here.
			ret = mProtocol.parseReplySetDeviceNamePacket(data, currentProtocolVersion);
			broadcastSetDeviceName(GLANCE_SET_DEVICE_NAME_RESPONSE, dev, ret);
		} else if (cmd == -1) {
			GlanceStatus.DeviceName res = mProtocol.parseReplyGetDeviceNamePacket(data, currentProtocolVersion);
			broadcastGetDeviceName(GLANCE_GET_DEVICE_NAME_RESPONSE, dev, res, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_ACK_LOG_DATA) {
			// The stored ack timestamp is cleared only when the device accepts the ack, so a
			// rejected ack can be sent again with ackGetLogData.
			ret = mProtocol.parseReplySetAckGetLogDataPacket(data, currentProtocolVersion);
			if (ret == GlanceStatus.ErrorResponse.ERROR_NONE)
				gdev.resetAckTimeStamp();
			broadcastGetAckLogData(GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_SLEEP_LOG_DATA) {
			// Same flow as the activity log, using the sleep buffer, the sleep flags and
			// sendPartialSleepLogDataHandler.
			GlanceStatus.SleepLogData res = mProtocol.parseReplyGetSleepLogDataPacket(data, gdev, currentProtocolVersion);
			int downloaded = gdev.getSleepLogData().mCurrentLogIndex;
			int total = 0;
			if (gdev.getSleepLogData().RawDataArray!=null)
				total = gdev.getSleepLogData().RawDataArray.size();
			if ((downloaded>=0) && (total>0))
				broadcastSleepLogProgressData(GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE, dev,
					(int)((float)downloaded/total*100.0f), GlanceStatus.ErrorResponse.ERROR_NONE);

			if (res != null) {
				if (res.mMissedSeq == -1)
				{
					gdev.resetRequestGetSleepLogData();
					broadcastGetSleepLogData(GLANCE_GET_SLEEP_LOGDATA_RESPONSE, dev, res, res.mRet);
					gdev.getSleepLogData().resetRawData();
					gdev.flushRawSleepData();
				} else {
					gdev.resetRequestGetSleepLogDataRetry();
					gdev.setRequestGetSleepLogData();
					int sn = res.mMissedSeq/4 + 1;
					sendPartialSleepLogDataHandler(dev.getAddress(), sn);
				}
			} else {
				// data not complete yet, re-arm the reply timeout
				gdev.updateUartSentTimeStamp(SENT_UART_PACKET_TIMEOUT);
				mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
			}
		} else if (cmd == GLANCE_APP_BLE_CMD_ACK_SLEEP_LOG_DATA) {
			ret = mProtocol.parseReplySetAckSleepGetLogDataPacket(data, currentProtocolVersion);
			if (ret == GlanceStatus.ErrorResponse.ERROR_NONE)
				gdev.resetAckSleepTimeStamp();
			broadcastGetAckSleepLogData(GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_AUTOWALK) {
			ret = mProtocol.parseReplySetAutoWalk(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_AUTOWALK_RESPONSE, EXTRA_SET_AUTOWALK_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_AUTOWALK) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetAutoWalk(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_AUTOWALK_RESPONSE, EXTRA_AUTOWALK, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_BROWNOUT) {
			ret = mProtocol.parseReplySetBrownOut(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_BROWNOUT_RESPONSE, EXTRA_SET_BROWNOUT_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_BROWNOUT) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetBrownOut(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_BROWNOUT_RESPONSE, EXTRA_BROUNOUT, dev, res.mValue, res.mRet);
		} else if (cmd == -1) {
			GlanceStatus.VoltageLogData res = mProtocol.parseReplyGetVoltageLog(data, gdev);
			if (res != null)
				broadcastGetVoltageLogData(GLANCE_GET_VOLTAGE_LOG_RESPONSE, dev, res, res.mRet);
			else {
				// log not complete yet, re-arm the reply timeout
				gdev.updateUartSentTimeStamp(SENT_UART_PACKET_TIMEOUT);
				mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
			}
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_CONNECTION_INTERVAL) {
			// The set-connection-interval reply carries a value, so it goes through
			// broadcastGetInteger rather than broadcastSetter.
			GlanceStatus.IntegerResult res = mProtocol.parseReplySetConnectInterval(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_SET_CONNECTION_INTERVAL_RESPONSE, EXTRA_SET_CONNECTION_INTERVAL_RESULT, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_CONNECTION_INTERVAL) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetConnectInterval(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_CONNECTION_INTERVAL_RESPONSE, EXTRA_CONNECTION_INTERVAL, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_FINISH_CALIBRATION) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyFinishCalibration(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_FINISH_CALIBRATION_RESPONSE, EXTRA_FINISH_CALIBRATION, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_CALIBRATE_FACE_N) {
			GlanceStatus.CalibrationFaceResult res = mProtocol.parseReplyCalibrateFaceN(data, currentProtocolVersion);
			broadcastCalibrationFaceResult(GLANCE_CALIBRATE_FACE_N_RESPONSE, EXTRA_CALIBRATE_FACE_N, dev, res, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_CALIBRATION_DATA) {
			GlanceStatus.CalibrationData res = mProtocol.parseReplyGetCalibrationData(data, currentProtocolVersion);
			broadcastGetCalibrationData(GLANCE_GET_CALIBRATION_DATA_RESPONSE, EXTRA_CALIBRATION_DATA, dev, res, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_PSTORAGE_DATA) {
			GlanceStatus.IntegerArrayResult res = mProtocol.parseReplyGetPstorageData(data, currentProtocolVersion);
			broadcastGetIntegerArray(GLANCE_GET_PSTORAGE_DATA_RESPONSE, EXTRA_PSTORAGE_DATA, dev, res.mIntegerArray, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_BOOTUP_MODE) {
			ret = mProtocol.parseReplySetBootupMode(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_BOOTUP_MODE_RESPONSE, EXTRA_SET_BOOTUP_MODE_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_BATTERY_LEVEL) {
			GlanceStatus.BatteryResult res = mProtocol.parseReplyGetBatteryLevel(data, currentProtocolVersion);
			broadcastGetBatteryLevel(GLANCE_GET_BATTERY_LEVEL_RESPONSE, EXTRA_BATTERY_LEVEL, dev, res, res.mRet);
		} else if (cmd == -1) {
			ret = mProtocol.parseReplySetClubHeadSpeed(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_CLUB_HEAD_SPEED_RESPONSE, EXTRA_SET_CLUB_HEAD_SPEED_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_SECONDARY_DISPLAY) {
			ret = mProtocol.parseReplySetSecondaryDisplay(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_SECONDARY_DISPLAY_RESPONSE, EXTRA_SET_SECONDARY_DISPLAY_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_RESET_COLD_BOOT_COUNT) {
			ret = mProtocol.parseReplyResetColdBootCold(data, currentProtocolVersion);
			broadcastSetter(GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE, EXTRA_RESET_COLD_BOOT_COUNT_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_COLD_BOOT_COUNT) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetColdBootCount(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_COLD_BOOT_COUNT_RESPONSE, EXTRA_GET_COLD_BOOT_COUNT_RESULT, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_CALIBRATION) {
			ret = mProtocol.parseReplySetIsCaled(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_ISCALED_RESPONSE, EXTRA_SET_ISCALED_RESULT, dev, ret);
		} else if (cmd == GlanceProtocol.ID_REPLY_SEND_DUMMY_CMD) {
			ret = mProtocol.parseSendDummyCommand(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SEND_DUMMY_CMD_RESPONSE, EXTRA_GET_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_PRORUN_LOG_DATA) {
			// Same flow as the activity log, using the pro-run buffer and flags.
			GlanceStatus.ProRunLogData res = mProtocol.parseReplyGetProRunLogDataPacket(data, gdev, currentProtocolVersion);
			int downloaded = gdev.getProRunLogData().mCurrentLogIndex;
			int total = 0;
			if (gdev.getProRunLogData().RawDataArray!=null)
				total = gdev.getProRunLogData().RawDataArray.size();
			if ((downloaded>=0) && (total>0))
				broadcastProRunLogProgressData(GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE, dev,
					(int)((float)downloaded/total*100.0f), GlanceStatus.ErrorResponse.ERROR_NONE);
			if (res != null) {
				if (res.mMissedSeq == -1) {
					gdev.resetRequestGetProRunLogData();
					broadcastGetProRunLogData(GLANCE_GET_PRORUN_LOGDATA_RESPONSE, dev, res, res.mRet);
					gdev.getProRunLogData().resetRawData();
					gdev.flushRawProRunData();
				} else {
					gdev.resetRequestGetProRunLogDataRetry();
					gdev.setRequestGetProRunLogData();
					// Pro-run gaps are divided by 2 rather than 4: a gap at packet 9 re-requests
					// from 5.
					int sn = res.mMissedSeq/2 + 1;
					sendPartialProRunLogDataHandler(dev.getAddress(), sn);
				}
			} else {
				// data not complete yet, re-arm the reply timeout
				gdev.updateUartSentTimeStamp(SENT_UART_PACKET_TIMEOUT);
				mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
			}
		} else if (cmd == GLANCE_APP_BLE_CMD_ACK_PRORUN_LOG_DATA) {
			ret = mProtocol.parseReplySetAckProRunGetLogDataPacket(data, currentProtocolVersion);
			if (ret == GlanceStatus.ErrorResponse.ERROR_NONE)
				gdev.resetAckProRunTimeStamp();
			broadcastGetAckProRunLogData(GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_APP_CONNECTION_FINISH) {
			ret = mProtocol.parseReplyAppConnectionFinishPacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE, EXTRA_SET_APP_CONNECTION_FINISH_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_AGE) {
			ret = mProtocol.parseReplySetAgePacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_AGE_RESPONSE, EXTRA_SET_AGE_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_AGE) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetAgePacket(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_AGE_RESPONSE, EXTRA_AGE, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_GENDER) {
			ret = mProtocol.parseReplySetGenderPacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_GENDER_RESPONSE, EXTRA_SET_GENDER_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_GENDER) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetGenderPacket(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_GENDER_RESPONSE, EXTRA_GENDER, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_ALARM) {
			ret = mProtocol.parseReplySetAlarmPacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_ALARM_RESPONSE, EXTRA_SET_ALARM_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_ALARM) {
			GlanceStatus.UserData1AlarmResult res = mProtocol.parseReplyGetAlarmPacket(data, currentProtocolVersion);
			// The alarm reply is parsed into UserData1AlarmResult, and only its mAlarmResult goes
			// into the intent.
			broadcastGetAlarm(GLANCE_GET_ALARM_RESPONSE, EXTRA_GET_ALARM_RESULT, dev, res.mAlarmResult, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_HAND_ARISE) {
			ret = mProtocol.parseReplySetHandArisePacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_HAND_ARISE_RESPONSE, EXTRA_SET_HAND_ARISE_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_HAND_ARISE) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetHandArisePacket(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_HAND_ARISE_RESPONSE, EXTRA_HAND_ARISE, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_STEP_GOAL) {
			ret = mProtocol.parseReplySetStepGoalPacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_STEP_GOAL_RESPONSE, EXTRA_SET_STEP_GOAL_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_STEP_GOAL) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetStepGoalPacket(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_STEP_GOAL_RESPONSE, EXTRA_STEP_GOAL, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_FIRMWARE_ID) {
			GlanceStatus.ByteArrayResult res = mProtocol.parseReplyGetFirmwareIdPacket(data, currentProtocolVersion);
			broadcastByteArray(GLANCE_GET_FIRMWARE_ID_RESPONSE, EXTRA_GET_FIRMWARE_ID_RESULT, dev, res, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_PRORUN_AUTO_DETECT_ON) {
			ret = mProtocol.parseReplySetProRunAutoDetectOnPacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE, EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_PRORUN_AUTO_DETECT_ON) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetPorRunAutoDetectOnPacket(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE, EXTRA_GET_PRORUN_AUTO_DETECT_ON_RESULT, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_ACTIVITY_GOAL) {
			ret = mProtocol.parseReplySetActivityGoalPacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_ACTIVITY_GOAL_RESPONSE, EXTRA_SET_ACTIVITY_GOAL_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_ACTIVITY_GOAL) {
			GlanceStatus.IntegerArrayResult res = mProtocol.parseReplyGetActivityGoalPacket(data, currentProtocolVersion);
			broadcastGetIntegerArray(GLANCE_GET_ACTIVITY_GOAL_RESPONSE, EXTRA_ACTIVITY_GOAL, dev, res.mIntegerArray, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_MAIN_GOAL) {
			ret = mProtocol.parseReplySetMainGoalPacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_MAIN_GOAL_RESPONSE, EXTRA_SET_MAIN_GOAL_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_MAIN_GOAL) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetMainGoalPacket(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_MAIN_GOAL_RESPONSE, EXTRA_MAIN_GOAL, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_DEBUG_LOG_DATA) {
			// Same flow as the activity log, using the debug buffer and flags.
			GlanceStatus.DebugLogData res = mProtocol.parseReplyGetDebugLogDataPacket(data, gdev, currentProtocolVersion);
			int downloaded = gdev.getDebugLogData().mCurrentLogIndex;
			int total = 0;
			if (gdev.getDebugLogData().RawDataArray != null)
				total = gdev.getDebugLogData().RawDataArray.size();
			if ((downloaded >= 0)&&(total > 0))
				broadcastDebugLogProgressData(GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE, dev,
					(int)((float)downloaded / total * 100.0f), GlanceStatus.ErrorResponse.ERROR_NONE);

			if (res != null) {
				if (res.mMissedSeq == -1) {
					gdev.resetRequestGetDebugLogData();
					broadcastGetDebugLogData(GLANCE_GET_DEBUG_LOGDATA_RESPONSE, dev, res, res.mRet);
					gdev.getDebugLogData().resetRawData();
					gdev.flushRawDebugData();
				} else {
					gdev.resetGetDebugLogDataRetry();
					gdev.setRequestGetDebugLogData();
					// Debug gaps are re-requested with the missed sequence number itself, without
					// the division the other log kinds use.
					sendPartialDebugLogDataHandler(dev.getAddress(), res.mMissedSeq);
				}
			} else {
				gdev.updateUartSentTimeStamp(SENT_UART_PACKET_TIMEOUT);
				mHandler.removeMessages(MSG_UART_SENT_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
			}
		} else if (cmd == GLANCE_APP_BLE_CMD_CLEAR_DEBUG_LOG_DATA) {
			ret = mProtocol.parseReplyClearDebugLogDataPacket(data, currentProtocolVersion);
			if (ret == GlanceStatus.ErrorResponse.ERROR_NONE)
				gdev.resetAckProRunTimeStamp();
			broadcastClearDebugLogData(GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_MPU_MODE) {
			ret = mProtocol.parseReplySetMPUPacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_MPU_MODE_RESPONSE, EXTRA_SET_MPU_MODE_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_MPU_MODE) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetMPUPacket(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_MPU_MODE_RESPONSE, EXTRA_GET_MPU_MODE_RESULT, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_SPI_WHOAMI) {
			GlanceStatus.IntegerResult res = mProtocol.parseReplyGetSPIWhoamiPacket(data, currentProtocolVersion);
			broadcastGetInteger(GLANCE_GET_SPI_WHOAMI_RESPONSE, EXTRA_GET_SPI_WHOAMI_RESULT, dev, res.mValue, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_USER_DATA_ALARM) {
			ret = mProtocol.parseReplysetUserDataAlarmPacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_USER_DATA_1_ALARM_RESPONSE, EXTRA_SET_USER_DATA_1_ALARM_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_USER_DATA_ALARM) {
			GlanceStatus.UserData1AlarmResult res = mProtocol.parseReplyGetUserDataAlarmPacket(data, currentProtocolVersion);
			broadcastGetUserDataAlarm(GLANCE_GET_USER_DATA_1_ALARM_RESPONSE, EXTRA_GET_USER_DATA_1_ALARM_RESULT, dev, res.mAlarmResult, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_USER_DATA_PROFILE) {
			ret = mProtocol.parseReplySetUserData2ProfilePacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE, EXTRA_SET_USER_DATA_2_PROFILE_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_USER_DATA_PROFILE) {
			GlanceStatus.UserData2ProfileResult res = mProtocol.parseReplyGetUserData2ProfilePacket(data, currentProtocolVersion);
			broadcastGetUserDataProfile(GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE, EXTRA_GET_USER_DATA_2_PROFILE_RESULT, dev, res.mUserData2Profile, res.mRet);
		} else if (cmd == GLANCE_APP_BLE_CMD_SET_USER_DATA_GOAL) {
			ret = mProtocol.parseReplySetUserDataGoalPacket(data, currentProtocolVersion);
			broadcastSetter(GLANCE_SET_USER_DATA_3_GOAL_RESPONSE, EXTRA_SET_USER_DATA_3_GOAL_RESULT, dev, ret);
		} else if (cmd == GLANCE_APP_BLE_CMD_GET_USER_DATA_GOAL) {
			GlanceStatus.UserData3GoalResult res = mProtocol.parseReplyGetUserDataGoalPacket(data, currentProtocolVersion);
			broadcastGetUserDataGoal(GLANCE_GET_USER_DATA_3_GOAL_RESPONSE, EXTRA_GET_USER_DATA_3_GOAL_RESULT, dev, res.mUserData3Goal, res.mRet);
		}
	}

    /**
     * Static nested class that reaches the service through a WeakReference, so delayed messages do
     * not keep a destroyed service reachable. If the service has been collected, messages are
     * ignored.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<GlanceProtocolService> mService;

        public MyHandler(GlanceProtocolService service) {
            mService = new WeakReference<GlanceProtocolService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final GlanceProtocolService service = mService.get();
            if (service != null){
                switch (msg.what) {
                    // The retry cases read back the address, and for logs the seqNo, that the
                    // scheduling code put in the Bundle, then call the same handler method again;
                    // that call can schedule the next retry.
                    case MSG_SEND_PSTORAGE_LOG_INFO: {
                        String address = msg.getData().getString("address");
                        Log.d(TAG, "handleMessage MSG_SEND_PSTORAGE_LOG_INFO");
                        service.sendPstorageLogInfoHandler(address);
                        break;
                    }
                    case MSG_REQUEST_GET_LOG_DATA: {
                        String address = msg.getData().getString("address");
                        int seqNo = msg.getData().getInt("seqNo");
                        Log.d(TAG, "handleMessage MSG_REQUEST_GET_LOG_DATA");
                        service.sendPartialLogDataHandler(address, seqNo);
                    break;
                    }
                    case MSG_REQUEST_GET_SLEEP_LOG_DATA: {
                        String address = msg.getData().getString("address");
                        int seqNo = msg.getData().getInt("seqNo");
                        Log.d(TAG, "handleMessage MSG_REQUEST_GET_SLEEP_LOG_DATA");
                        service.sendPartialSleepLogDataHandler(address, seqNo);
                        break;
                    }
                    case MSG_REQUEST_GET_PRORUN_LOG_DATA: {
                        String address = msg.getData().getString("address");
                        int seqNo = msg.getData().getInt("seqNo");
                        Log.d(TAG, "handleMessage MSG_REQUEST_GET_PRORUN_LOG_DATA");
                        service.sendPartialProRunLogDataHandler(address, seqNo);
                            break;
                    }
                    case MSG_REQUEST_GET_DEBUG_LOG_DATA: {
                        String address = msg.getData().getString("address");
                        int seqNo = msg.getData().getInt("seqNo");
                        Log.d(TAG, "handleMessage MSG_REQUEST_GET_DEBUG_LOG_DATA");
                        service.sendPartialDebugLogDataHandler(address, seqNo);
                        break;
                    }
                    // The poll re-posts itself only while checkUartSentTimeout reports a device
                    // still inside its window. The re-request paths post their own poll message
                    // when they reach the write, so polling also continues after a timeout turns
                    // into a retry.
                    case MSG_UART_SENT_TIMEOUT: {
                        // keep polling for UART timeouts while the service asks for it
                        boolean needCheckUartSentTimeout = service.checkUartSentTimeout();
                        if (needCheckUartSentTimeout) {
                            sendEmptyMessageDelayed(MSG_UART_SENT_TIMEOUT, HANDLER_UART_SENT_TIMEOUT);
                        }
                        break;

                    }
                    // Delayed teardown for a normal disconnect. The protocol record is always
                    // dropped, while ACTION_GATT_DISCONNECTED is broadcast only if the device
                    // table does not already show the device disconnected, which avoids
                    // broadcasting twice.
                    case MSG_RECECIVE_DISCONNECT_STATUS_CHANGE: {
                        Log.d(TAG, "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d(TAG, "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE address:" + device.getAddress());
                            service.onDisconnected(device);
                            synchronized( service.mDeviceList) {
                                if (service.mDeviceList.findDeviceService(device.getAddress()) != null &&
                                        service.mDeviceList.findDeviceService(device.getAddress()).getConnectionState() != BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
                                    service.mDeviceList.setConnectionState(device.getAddress(), BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
                                    service.broadcastUpdate(ACTION_GATT_DISCONNECTED, device);
                                } else {
                                    Log.d(TAG, "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE service.mDeviceList.getDeviceNumber():" + service.mDeviceList.getDeviceNumber());
                                    Log.d(TAG, "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_CHANGE do nothing becasue device already in STATE_DISCONNECTED or device not in mDeviceList");
                                }
                            }
                        }
                        break;
                    }
                    // For status 133 the state is forced to disconnected and
                    // ACTION_GATT_CONNECTION_STATUS_133 is broadcast without checking the earlier
                    // state.
                    case MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE: {
                        Log.d(TAG, "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d(TAG, "handleMessage MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE address:" + device.getAddress());
                            service.onDisconnected(device);
                            synchronized( service.mDeviceList) {
                                service.mDeviceList.setConnectionState(device.getAddress(), BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
                            }
                            service.broadcastUpdate(ACTION_GATT_CONNECTION_STATUS_133, device);
                        }
                        break;
                    }
                    // Discovery watchdog fired: services were not discovered within
                    // REQUEST_DISCOVER_SERVICE_TIMEOUT after disconnect(). The device's discovery
                    // state is reset, and disconnectAll runs even when the message carried no
                    // device; disconnectAll skips this class's disconnect, so the watchdog is not
                    // armed again.
                    case MSG_RECECIVE_DISCOVER_SERVICE: {
                        Log.d(TAG, "handleMessage MSG_RECECIVE_DISCOVER_SERVICE");
                        BluetoothDevice device = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            Log.d(TAG, "handleMessage MSG_RECECIVE_DISCOVER_SERVICE address:" + device.getAddress());
                            synchronized( service.mDeviceList) {
                                if (service.mDeviceList.findDeviceService(device) != null) {
                                    service.mDeviceList.findDeviceService(device).setServiceDiscoveredState(BluetoothDeviceList.DiscoveringServiceState.STATE_NOT_STARTED);
                                }
                            }
                        }
                        service.disconnectAll();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends one activity-log re-request and acts on its result code. Code 0 counts one attempt
     * against REQUEST_GET_LOG_DATA_MAX_RETRY_COUNT. Codes 3 or 9 schedule another try 2000 ms
     * later while attempts remain. Any other code, or running out of attempts, abandons the
     * download: pending state, flag and buffer are reset and the log is broadcast with
     * ERROR_INCORRECT_CHECKSUM.
     */
    private void sendPartialLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
        if(deviceService == null) {
            Log.d(TAG, "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if(glanceDevice == null) {
            Log.d(TAG, "sendPstorageLogInfoHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }

        int retCode = getLOGDataInternal(address, seqNo);
        // Trace for code 0 with attempts used up: the increment returns false, the next test
        // passes because 0 is not 5, 7 or 2, and the inner test passes because 0 is not 3 or 9, so
        // the download is abandoned. For codes 3 and 9 this first test short-circuits without
        // incrementing, so each call counts at most one attempt.
        if (retCode == GLANCE_APP_BLE_PROTOCOL_ERROR_NONE && glanceDevice.IncrementRequestGetLogDataRetry(REQUEST_GET_LOG_DATA_MAX_RETRY_COUNT)) {
            Log.d(TAG, "sendPartialLogDataHandler success");
        } else if (retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE) {
            // Code 13, and any other code that is not 3 or 9, lands here and is abandoned at once,
            // without a retry.
            if ((retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL) || !glanceDevice.IncrementRequestGetLogDataRetry(REQUEST_GET_LOG_DATA_MAX_RETRY_COUNT)) {
                // not retryable or retries used up
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetLogData();
                glanceDevice.resetLogData();

                // Every abandonment reports ERROR_INCORRECT_CHECKSUM whatever the cause; only the
                // log line keeps the real code.
                glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

                broadcastGetLogData(GLANCE_GET_LOGDATA_RESPONSE, deviceService.getBluetoothDevice(), glanceDevice.getLogData(), glanceDevice.getLogData().mRet);
                Log.e(TAG, "sendPartialLogDataHandler other error:" + retCode + " no retry");
            } else {
                // codes 3 and 9 are retried after a delay
                Log.e(TAG, "sendPartialLogDataHandler fail, error code:" + retCode + ", retry after " + 2000 + " ms");
                Message msg=new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = MSG_REQUEST_GET_LOG_DATA;
                msg.setData(bundle);
                // Removing by what alone cancels a queued retry for any device, so at most one
                // activity-log retry is queued at a time.
                mHandler.removeMessages(MSG_REQUEST_GET_LOG_DATA);
                mHandler.sendMessageDelayed(msg, REQUEST_GET_LOG_DATA_MAX_RETRY_TIMEOUT);
            }
        } else {
            // codes 5, 7 and 2: no more retry
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetLogData();
            glanceDevice.resetLogData();

            glanceDevice.getLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

            broadcastGetLogData(GLANCE_GET_LOGDATA_RESPONSE, deviceService.getBluetoothDevice(), glanceDevice.getLogData(), glanceDevice.getLogData().mRet);
            Log.e(TAG, "sendPartialLogDataHandler fail, error code:" + retCode + " no retry");
        }
    }

    /**
     * Same decision tree as sendPartialLogDataHandler, applied to the sleep buffer, flags and
     * limits.
     */
    private void sendPartialSleepLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
        if(deviceService == null) {
            Log.d(TAG, "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);

            if(glanceDevice == null) {
            Log.d(TAG, "sendPartialSleepLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }

        int retCode = getSleepLOGDataInternal(address, seqNo);
        if (retCode == GLANCE_APP_BLE_PROTOCOL_ERROR_NONE && glanceDevice.IncrementRequestGetSleepLogDataRetry(REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_COUNT)) {
            Log.d(TAG, "sendPartialSleepLogDataHandler success");
        } else if (retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE) {
            if ((retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL) || !glanceDevice.IncrementRequestGetSleepLogDataRetry(REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_COUNT)) {
                // not retryable or retries used up
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetSleepLogData();
                glanceDevice.resetSleepLogData();

                glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

                broadcastGetSleepLogData(GLANCE_GET_SLEEP_LOGDATA_RESPONSE, deviceService.getBluetoothDevice(), glanceDevice.getSleepLogData(), glanceDevice.getSleepLogData().mRet);
                Log.e(TAG, "sendPartialLogDataHandler other error:" + retCode + " no retry");
            } else {
                // codes 3 and 9 are retried after a delay
                Log.e(TAG, "sendPartialSleepLogDataHandler fail, error code:" + retCode + ", retry after " + 2000 + " ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = MSG_REQUEST_GET_SLEEP_LOG_DATA;
                msg.setData(bundle);

                mHandler.removeMessages(MSG_REQUEST_GET_SLEEP_LOG_DATA);
                mHandler.sendMessageDelayed(msg, REQUEST_GET_SLEEP_LOG_DATA_MAX_RETRY_TIMEOUT);
            }
        } else {
            // codes 5, 7 and 2: no more retry
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetSleepLogData();
            glanceDevice.resetSleepLogData();
            glanceDevice.getSleepLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

            broadcastGetSleepLogData(GLANCE_GET_SLEEP_LOGDATA_RESPONSE, deviceService.getBluetoothDevice(), glanceDevice.getSleepLogData(), glanceDevice.getSleepLogData().mRet);
            Log.e(TAG, "sendPartialSleepLogDataHandler fail, error code:" + retCode + " no retry");
        }
    }

    /**
     * Same decision tree as sendPartialLogDataHandler, applied to the pro-run buffer, flags and
     * limits.
     */
    private void sendPartialProRunLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
        if(deviceService == null) {
            Log.d(TAG, "sendPartialProRunLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);

            if(glanceDevice == null) {
            Log.d(TAG, "sendPartialProRunLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }

        int retCode = getProRunLOGDataInternal(address, seqNo);
        if (retCode == GLANCE_APP_BLE_PROTOCOL_ERROR_NONE && glanceDevice.IncrementRequestGetProRunLogDataRetry(REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_COUNT)) {
            Log.d(TAG, "sendPartialProRunLogDataHandler success");
        } else if (retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE) {
            if ((retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL) || !glanceDevice.IncrementRequestGetProRunLogDataRetry(REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_COUNT)) {
                // not retryable or retries used up
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetProRunLogData();
                glanceDevice.resetProRunLogData();

                glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

                broadcastGetProRunLogData(GLANCE_GET_PRORUN_LOGDATA_RESPONSE, deviceService.getBluetoothDevice(), glanceDevice.getProRunLogData(), glanceDevice.getProRunLogData().mRet);
                Log.e(TAG, "sendPartialLogDataHandler other error:" + retCode + " no retry");
            } else {
                // codes 3 and 9 are retried after a delay
                Log.e(TAG, "sendPartialProRunLogDataHandler fail, error code:" + retCode + ", retry after " + 2000 + " ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = MSG_REQUEST_GET_PRORUN_LOG_DATA;
                msg.setData(bundle);

                mHandler.removeMessages(MSG_REQUEST_GET_PRORUN_LOG_DATA);
                mHandler.sendMessageDelayed(msg, REQUEST_GET_PRORUN_LOG_DATA_MAX_RETRY_TIMEOUT);
            }
        } else {
            // codes 5, 7 and 2: no more retry
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetProRunLogData();
            glanceDevice.resetProRunLogData();
            glanceDevice.getProRunLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

            broadcastGetProRunLogData(GLANCE_GET_PRORUN_LOGDATA_RESPONSE, deviceService.getBluetoothDevice(), glanceDevice.getProRunLogData(), glanceDevice.getProRunLogData().mRet);
            Log.e(TAG, "sendPartialProRunLogDataHandler fail, error code:" + retCode + " no retry");
        }
    }

    /**
     * Same decision tree as sendPartialLogDataHandler, applied to the debug buffer, flags and
     * limits.
     */
    private void sendPartialDebugLogDataHandler(String address, int seqNo) {
        BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
        if(deviceService == null) {
            Log.d(TAG, "sendPartialDebugLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);

            if(glanceDevice == null) {
            Log.d(TAG, "sendPartialDebugLogDataHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }

        int retCode = getDebugLOGDataInternal(address, seqNo);
        if (retCode == GLANCE_APP_BLE_PROTOCOL_ERROR_NONE && glanceDevice.IncrementRequestGetDebugLogDataRetry(REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_COUNT)) {
            Log.d(TAG, "sendPartialDebugLogDataHandler success");
        } else if (retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_DATA_RANGE) {
            if ((retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL) || !glanceDevice.IncrementRequestGetDebugLogDataRetry(REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_COUNT)) {
                // not retryable or retries used up
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestGetDebugLogData();
                glanceDevice.resetDebugLogData();

                glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

                broadcastGetDebugLogData(GLANCE_GET_DEBUG_LOGDATA_RESPONSE, deviceService.getBluetoothDevice(), glanceDevice.getDebugLogData(), glanceDevice.getDebugLogData().mRet);
                Log.e(TAG, "sendPartialDebugLogDataHandler other error:" + retCode + " no retry");
            } else {
                // codes 3 and 9 are retried after a delay
                Log.e(TAG, "sendPartialDebugLogDataHandler fail, error code:" + retCode + ", retry after " + 5 + " ms");
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                bundle.putInt("seqNo", seqNo);
                msg.what = MSG_REQUEST_GET_DEBUG_LOG_DATA;
                msg.setData(bundle);

                mHandler.removeMessages(MSG_REQUEST_GET_DEBUG_LOG_DATA);
                // The retry is delayed by REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_TIMEOUT, 2000 ms.
                mHandler.sendMessageDelayed(msg, REQUEST_GET_DEBUG_LOG_DATA_MAX_RETRY_TIMEOUT);
            }
        } else {
            // codes 5, 7 and 2: no more retry
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestGetDebugLogData();
            glanceDevice.resetDebugLogData();
            glanceDevice.getDebugLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM;

            broadcastGetDebugLogData(GLANCE_GET_DEBUG_LOGDATA_RESPONSE, deviceService.getBluetoothDevice(), glanceDevice.getDebugLogData(), glanceDevice.getDebugLogData().mRet);
            Log.e(TAG, "sendPartialDebugLogDataHandler fail, error code:" + retCode + " no retry");
        }
    }

    /**
     * Works like the log handlers but broadcasts nothing on its final outcome: giving up only
     * clears the pending state and the requesting flag. Code 2 is not excluded from the outer
     * retry test here, so it reaches the inner test and is abandoned there.
     */
    private void sendPstorageLogInfoHandler(String address) {
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);

        if(glanceDevice == null) {
            Log.d(TAG, "sendPstorageLogInfoHandler GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
            return; // no more retry
        }

        int retCode = getPstorageLogInfoInternal(address);
        if (retCode == GLANCE_APP_BLE_PROTOCOL_ERROR_NONE && glanceDevice.IncrementSendPstorageLogInfoRetry(SENT_GET_PSTORAGE_LOG_INFO_MAX_RETRY_COUNT)) {
            Log.d(TAG, "sendPstorageLogInfoHandler success");
        } else if (retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL) {
            if ((retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS && retCode != GLANCE_APP_BLE_PROTOCOL_ERROR_CMD_SEND_FAIL) || !glanceDevice.IncrementSendPstorageLogInfoRetry(SENT_GET_PSTORAGE_LOG_INFO_MAX_RETRY_COUNT)) {
                // not retryable or retries used up
                glanceDevice.receivedUartSentResponse();
                glanceDevice.resetRequestingGetPstorageLogInfo();
                Log.e(TAG, "sendPstorageLogInfoHandler other error:" + retCode + " no retry");
            } else {
                // codes 3 and 9 are retried after a delay
                Log.e(TAG, "sendPstorageLogInfoHandler fail, error code:" + retCode + ", retry after " + 2000 + " ms");
                Message msg=new Message();
                Bundle bundle = new Bundle();
                bundle.putString("address", address);
                msg.what = MSG_SEND_PSTORAGE_LOG_INFO;
                msg.setData(bundle);
                mHandler.removeMessages(MSG_SEND_PSTORAGE_LOG_INFO);
                mHandler.sendMessageDelayed(msg, SENT_GET_PSTORAGE_LOG_INFO_RETRY_TIMEOUT);
            }
        } else {
            // codes 5 and 7: no more retry
            glanceDevice.receivedUartSentResponse();
            glanceDevice.resetRequestingGetPstorageLogInfo();
            Log.e(TAG, "sendPstorageLogInfoHandler fail, error code:" + retCode + " no retry");
        }
    }

    /**
     * Runs on each poll under the device-table lock. For every connected device whose reply window
     * has expired, it either resumes a log download or broadcasts a timeout. A device still inside
     * its window with a pending packet makes the method return true, so polling continues.
     */
    private boolean checkUartSentTimeout() {
        synchronized (mDeviceList) {
            boolean hasPendingPacket = false;
            BluetoothDeviceList.DeviceService deviceService;
            GlanceDeviceList.GlanceDevice glanceDevice;
            int numberOfDevices = mDeviceList.getDeviceNumber();

            for (int i=0; i < numberOfDevices; i++) {
                deviceService = mDeviceList.getDeviceSeviceByIndex(i);
                if (deviceService != null) {
                    glanceDevice = mGlanceDeviceList.findGlanceDevice(deviceService.getAddress());
                    if (glanceDevice != null) {

                        if (glanceDevice.isSentPacketTimeout()) {
                        	int  seq = 0;
                            // The order is activity log, then sleep log, then pro-run log; a
                            // device flagged for several downloads is resumed only for the first
                            // one.
                            if (glanceDevice.isRequestGetLogData() && glanceDevice.getLogData() != null && glanceDevice.getLogData().mMissedSeq == -1) {
                                // reset RequestGetLogDataRetry
                                glanceDevice.getLogData().mCurrentSeq = -1;
                                // With no gap recorded yet, getMissedSeq scans the raw buffer for
                                // the first missing packet, and that value then drives the same /
                                // 4 + 1 start number as a gap found by the parser.
                                glanceDevice.getLogData().mMissedSeq = mProtocol.getMissedSeq(glanceDevice.getLogData().RawDataArray);
                                glanceDevice.resetRequestGetLogDataRetry();
                                glanceDevice.setRequestGetLogData();
                                seq = glanceDevice.getLogData().mMissedSeq / 4 + 1;
                                sendPartialLogDataHandler(deviceService.getAddress(), seq);
                            } else if (glanceDevice.isRequestGetLogData() && glanceDevice.getLogData() != null && glanceDevice.getLogData().mMissedSeq != -1) {
                                // A gap was already recorded, so it is re-requested directly
                                // without rescanning the buffer.
                                seq = glanceDevice.getLogData().mMissedSeq / 4 + 1;
                                sendPartialLogDataHandler(deviceService.getAddress(), seq);
                            }  else if (glanceDevice.isRequestGetSleepLogData() && glanceDevice.getSleepLogData() != null && glanceDevice.getSleepLogData().mMissedSeq == -1) {
                                // reset RequestGetSleepLogDataRetry
                                glanceDevice.getSleepLogData().mCurrentSeq = -1;
                                glanceDevice.getSleepLogData().mMissedSeq = mProtocol.getMissedSeq(glanceDevice.getSleepLogData().RawDataArray);
                                glanceDevice.resetRequestGetSleepLogDataRetry();
                                glanceDevice.setRequestGetSleepLogData();
                                seq = glanceDevice.getSleepLogData().mMissedSeq / 4 + 1;
                                sendPartialSleepLogDataHandler(deviceService.getAddress(), seq);
                            } else if (glanceDevice.isRequestGetSleepLogData() && glanceDevice.getSleepLogData() != null && glanceDevice.getSleepLogData().mMissedSeq != -1) {
                                seq = glanceDevice.getSleepLogData().mMissedSeq / 4 + 1;
                                sendPartialSleepLogDataHandler(deviceService.getAddress(), seq);
                            }else if (glanceDevice.isRequestGetProRunLogData() && glanceDevice.getProRunLogData() != null && glanceDevice.getProRunLogData().mMissedSeq == -1) {
                                // reset RequestGetProRunLogDataRetry
                                glanceDevice.getProRunLogData().mCurrentSeq = -1;
                                glanceDevice.getProRunLogData().mMissedSeq = mProtocol.getMissedSeq(glanceDevice.getProRunLogData().RawDataArray);
                                glanceDevice.resetRequestGetProRunLogDataRetry();
                                glanceDevice.setRequestGetProRunLogData();
                                seq = glanceDevice.getProRunLogData().mMissedSeq / 2 + 1;
                                sendPartialProRunLogDataHandler(deviceService.getAddress(), seq);
                            } else if (glanceDevice.isRequestGetProRunLogData() && glanceDevice.getProRunLogData() != null && glanceDevice.getProRunLogData().mMissedSeq != -1) {
                                seq = glanceDevice.getProRunLogData().mMissedSeq / 2 + 1;
                                sendPartialProRunLogDataHandler(deviceService.getAddress(), seq);
                            } else {
                                // Every other timed-out command, including a debug log download,
                                // ends here. A version request that got no answer leaves the
                                // device at protocol 1.
                                if (glanceDevice.isRequestingProtocolVersion()) {
                                    glanceDevice.setProtocolVersion(1);
                                    glanceDevice.resetRequestingProtocolVersion();
                                }
                                // The device's pending state is left as it is. If the window is
                                // still expired when the next command comes, writeUARTData
                                // broadcasts the timeout again.
                                broadcastPacketSendTimeout(GLANCE_COMMAND_SEND_TIMEOUT, deviceService.getBluetoothDevice());
                            }
                        } else if (glanceDevice.hasPendingPacket()) {
                        	hasPendingPacket = true;
                        }
                    } else {
                        Log.e(TAG, "checkUartSentTimeout, glanceDevice is null");
                    }
                }
            }

            return hasPendingPacket;
        }
    }

    /**
     * Ends the command exchange for the device named in a reply broadcast; a device already
     * removed is only logged.
     */
    private void receivedUartSentResponse(BluetoothDevice device) {
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(device.getAddress());
        if (glanceDevice != null) {
            glanceDevice.receivedUartSentResponse();
        }
        else {
                Log.d(TAG, "receivedUartSentResponse, glanceDevice is null");
        }
    }
    
    /**
     * Log here is a class in this package, because android.util.Log is not imported. The listener
     * is installed there and sees everything logged through it.
     */
    public void setOnLogListener(Log.onLogListener onlisten) {
    	Log.setOnLogListener(onlisten);
    }
		
	/**
	 * Calls the base disconnect directly, skipping the watchdog arming in the override below. The
	 * discovery watchdog calls this method, so firing it cannot arm another watchdog.
	 */
	public void disconnectAll() {
		Log.d(TAG, "disconnectAll() " + this);
		super.disconnect();
	}
    
    /**
     * Before disconnecting, arms a 10-second watchdog for each device still discovering services,
     * then calls the base disconnect.
     */
    @Override
    public void disconnect() {
		synchronized (mDeviceList) {
			Log.d(TAG, "GlanceProtocolService, disconnect()");
			if(mDeviceList != null){
				int numberOfDevices = mDeviceList.getDeviceNumber();
				for (int i = 0; i < numberOfDevices; i++) {
					BluetoothDeviceList.DeviceService deviceSevice = mDeviceList.getDeviceSeviceByIndex(i);
					if(deviceSevice != null){
						BluetoothGatt bluetoothGatt = deviceSevice.getBluetoothGatt();
						if(bluetoothGatt != null && deviceSevice.getServiceDiscoveredState() == BluetoothDeviceList.DiscoveringServiceState.STATE_DISCOVERING_SERVICE){
							BluetoothDevice deviceTemp = deviceSevice.getBluetoothDevice();
							Message message = new Message();
							Bundle data = new Bundle();
							data.putParcelable(BluetoothDevice.EXTRA_DEVICE, deviceTemp);
							message.what = MSG_RECECIVE_DISCOVER_SERVICE;
							message.setData(data);
							// The what is removed before each post, so when several devices are
							// discovering, only the last one's watchdog stays queued.
							mHandler.removeMessages(MSG_RECECIVE_DISCOVER_SERVICE);
							mHandler.sendMessageDelayed(message, REQUEST_DISCOVER_SERVICE_TIMEOUT);
							Log.i(TAG, "sendMessageDelayed MSG_RECECIVE_DISCOVER_SERVICE address:"+deviceTemp.getAddress());
						}
					}
				}
			}
		}
    	super.disconnect();
    }
    
    public BluetoothDeviceList.ConnectionState getDeviceConnectionState(String address) {
    	synchronized (mDeviceList) {
    		// An address that is not in the list is reported as disconnected.
    		BluetoothDeviceList.ConnectionState ret = BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED;
    		Log.d(TAG, "getDeviceConnectionState address:" + address);
    		BluetoothDeviceList.DeviceService deviceService= mDeviceList.findDeviceService(address);
    		if(deviceService != null){
    			ret = deviceService.getConnectionState();
    		}
    		return ret;
    	}
    }

    /**
     * Compares UUIDs by their string form. A null uuid matches only an empty list, and the lists
     * used here each hold one entry, so a null never matches them.
     */
    private boolean isMatchUUIDList(List<UUID> serviceUUID, UUID uuid) {
        ListIterator<UUID> it = serviceUUID.listIterator();
        if (uuid == null) {
            if (serviceUUID.size() == 0)
                return true;
            else
                return false;
        }

        while (it.hasNext()) {
            UUID uuidTmp = it.next();
            if (uuid.toString().equals(uuidTmp.toString()))
                return true;
        }

        return false;
    }
    
    // Compares a little-endian 16- or 32-bit short UUID with the leading bytes of each UUID
    private boolean isMatchUUIDList(List<UUID> serviceUUID, byte[] input) {
        ListIterator<UUID> it = serviceUUID.listIterator();

        if (input == null) {
            if (serviceUUID.size() == 0)
                return true;
            else
                return false;
        }

        while (it.hasNext()) {
            UUID uuidTmp = it.next();
            long msb = uuidTmp.getMostSignificantBits();
            byte[] uuidArray = ByteBuffer.allocate(8).putLong( msb).array();

            // A 16-bit UUID arrives little-endian and is compared with bytes 2 and 3 of the UUID's
            // high 64 bits; a 32-bit one is compared with bytes 0 to 3. For 0000ABCD-..., the high
            // bits start 00 00 AB CD, so input {0xCD, 0xAB} matches. Inputs of any other length
            // never match.
            if (input.length == 2 && input[1] == uuidArray[2] && input[0] == uuidArray[3]) {
                return true;
            } else if (input.length == 4 && input[3] == uuidArray[0] && input[2] == uuidArray[1] && input[1] == uuidArray[2] && input[0] == uuidArray[3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes a 13-byte motion packet: byte 0, then three little-endian 16-bit accelerometer
     * values, then three gyroscope values. They are returned as SensorData under "accel" and
     * "gyro". Other lengths give an empty map, and data must not be null.
     */
    public HashMap<String, GlanceStatus.SensorData> parserMotionData(byte[] data) {
    	
    	HashMap<String, GlanceStatus.SensorData> kvs = new HashMap<String, GlanceStatus.SensorData>();
    	ByteBuffer motionShorts = ByteBuffer.allocate(14);
    	motionShorts.order(ByteOrder.LITTLE_ENDIAN);  
    	
    	if(data.length == 13){
    		// wrap with offset 1 and length 6 sets the position to byte 1, and asShortBuffer
    		// starts there with the little-endian order just set. Bytes 0x34, 0x12 give 0x1234 =
    		// 4660.
    		ShortBuffer tmpAccelBuffer = ByteBuffer.wrap(data, 1, 6).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();           		
    		short[] accelData = new short[3];
    		tmpAccelBuffer.get(accelData);            		
    		       		
    		ShortBuffer tmpGyroBuffer = ByteBuffer.wrap(data, 7, 6).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();            		
    		short[] gyroData = new short[3];
    		tmpGyroBuffer.get(gyroData);     		
    			
    		motionShorts.putShort((short)data[0]);
    		motionShorts.putShort(accelData[0]);
    		motionShorts.putShort(accelData[1]);
    		motionShorts.putShort(accelData[2]);
    		motionShorts.putShort(gyroData[0]);
    		motionShorts.putShort(gyroData[1]);
    		motionShorts.putShort(gyroData[2]);
    		
    		GlanceStatus.SensorData accel = new GlanceStatus.SensorData();
    		accel.shortArray = accelData;
    		GlanceStatus.SensorData gyro = new GlanceStatus.SensorData();
    		gyro.shortArray = gyroData;
    		kvs.put("accel", accel);
    		kvs.put("gyro", gyro);
    	}  	
    	return kvs;
    }
}
