package com.ralvinor.bleframework;

/**
 * Broadcast action and extra key constants used for Glance device responses.
 */
public class GlanceProtocolService extends BluetoothLeService {

	// Response code for getting log interval
	public final static String GLANCE_GET_LOG_INTERVAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOG_INTERVAL_RESPONSE";
	/**
	 * Senders and receivers match these keys by their string value, not by field name. Changing
	 * any value here changes the contract for every component that reads these broadcasts.
	 * Renaming a field does not.
	 */
	public static final String EXTRA_LOG_INTERVAL = "com.ralvinor.bleframework.EXTRA_LOG_INTERVAL";

	// Response code for set power mode
	public final static String GLANCE_SET_POWER_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_POWER_MODE_RESPONSE";
	/**
	 * Each set command has its own result key, paired with its own action just above. Read this
	 * key only from an Intent whose action is GLANCE_SET_POWER_MODE_RESPONSE. The same rule holds
	 * for every action and extra pair below.
	 */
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
	public static final String EXTRA_PSTORAGE_LOG_INFO = "com.ralvinor.bleframework.EXTRA_HEIGHT";

	// Response code for setting dateTime
	public final static String GLANCE_SET_DATETIME_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_DATETIME_RESPONSE";
	public static final String EXTRA_SET_DATETIME_RESULT = "com.ralvinor.bleframework.EXTRA_SET_DATETIME_RESULT";

	// Response code for getting dateTime
	public final static String GLANCE_GET_DATETIME_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DATETIME_RESPONSE";
	public static final String EXTRA_DATETIME = "com.ralvinor.bleframework.EXTRA_DATETIME";

	// Response code for getting log data progress
	public final static String GLANCE_GET_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_PROGRESS_RESPONSE";
	/**
	 * This key resolves to the same string as EXTRA_LOG_DATA. The two are told apart only by the
	 * Intent action, progress or data. An Intent that carried both would keep only the value put
	 * last.
	 */
	public static final String EXTRA_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_LOG_DATA";     // while getting get-Log-Data command

	// Response code for getting log data
	public final static String GLANCE_GET_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_LOGDATA_RESPONSE";
	/**
	 * Shares its string with EXTRA_LOG_PROGRESS_DATA, so look it up only on a
	 * GLANCE_GET_LOGDATA_RESPONSE broadcast.
	 */
	public static final String EXTRA_LOG_DATA = "com.ralvinor.bleframework.EXTRA_LOG_DATA";     // while getting get-Log-Data command

	// Response code for set device name
	public final static String GLANCE_SET_DEVICE_NAME_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_DEVICE_NAME_RESPONSE";
	/**
	 * The string value is spelled differently from the field name. Always reference this constant,
	 * because a key typed out from the field name would not match.
	 */
	public static final String EXTRA_SET_DEVICE_NAME_RESULT = "com.ralvinor.bleframework.EXTRA_SET_DEVICE_NAM_RESULT";

	// Response code for get device name
	public final static String GLANCE_GET_DEVICE_NAME_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEVICE_NAME_RESPONSE";
	/**
	 * The key for the device name response is EXTRA_GLANCE_NAME, not a GET_DEVICE_NAME form. Pair
	 * it with GLANCE_GET_DEVICE_NAME_RESPONSE.
	 */
	public static final String EXTRA_GLANCE_NAME = "com.ralvinor.bleframework.EXTRA_GLANCE_NAME";  // while getting glance short name

	// Response code for ack get log data
	public final static String GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE";
	/**
	 * The key says GET while its action says SET. Both belong to the acknowledgement step of a log
	 * data transfer.
	 */
	public static final String EXTRA_GET_ACK_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_LOG_DATA_RESULT";

	// Response code for telling the client activity that the command has timed out
	public final static String GLANCE_COMMAND_SEND_TIMEOUT = "com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT";

	// Response code for getting sleep log data
	public final static String GLANCE_GET_SLEEP_LOGDATA_RESPONSE = "com.ralvinor.bleframeworkGLANCE_GET_SLEEP_LOGDATA_RESPONSE";
	/**
	 * Unlike the general log data keys, sleep log data and sleep progress each have their own
	 * distinct string. Both can sit in one Bundle without overwriting each other.
	 */
	public static final String EXTRA_SLEEP_LOG_DATA = "com.ralvinor.bleframework.EXTRA_SLEEP_LOG_DATA";     // while getting get-Sleep-Log-Data command

	// Response code for getting sleep log data progress
	public final static String GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.GLANCE_GET_SLEEP_LOGDATA_PROGRESS_RESPONSE";
	public static final String EXTRA_SLEEP_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_SLEEP_LOG_PROGRESS_DATA";     // while getting get-Sleep-Log-Data command

	// Response code for ack get sleep log data
	public final static String GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE";
	/**
	 * Acknowledgement result for the sleep log transfer. It is kept apart from
	 * EXTRA_GET_ACK_LOG_DATA_RESULT so receivers can tell the two transfers apart.
	 */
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
	/**
	 * The field and its value both read BROUNOUT. A key built from the BROWNOUT action name would
	 * not find it, so use this constant.
	 */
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
	/**
	 * The value has no SET_ segment although the field has one. Match it only through this
	 * constant.
	 */
	public static final String EXTRA_SET_SECONDARY_DISPLAY_RESULT = "com.ralvinor.bleframework.EXTRA_SECONDARY_DISPLAY_RESULT";

	// Response code for setting alarm
	public final static String GLANCE_SET_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ALARM_RESPONSE";
	public static final String EXTRA_SET_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ALARM_RESULT";

	// Response code for getting alarm
	public final static String GLANCE_GET_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_ALARM_RESPONSE";
	/**
	 * Unlike most get responses, the alarm reply uses a RESULT-style key name.
	 */
	public static final String EXTRA_GET_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ALARM_RESULT";

	// Extras for boot mode, button state, MAC address and protocol version
	public static final String EXTRA_GET_BOOT_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_BOOT_MODE_RESULT";
	/**
	 * This key and the two that follow have no action constant paired with them in this class.
	 */
	public static final String EXTRA_GET_BUTTON_STATE = "com.ralvinor.bleframework.EXTRA_GET_BUTTON_STATE";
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
	/**
	 * Pro_run log data, its progress and its acknowledgement each use a distinct key string. This
	 * keeps them separate from the general, sleep and debug log keys.
	 */
	public static final String EXTRA_PRORUN_LOG_DATA = "com.ralvinor.bleframework.EXTRA_PRORUN_LOG_DATA";     // while getting get-ProRun-Log-Data command

	// Response code for getting pro_run log data progress
	public final static String GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_LOGDATA_PROGRESS_RESPONSE";
	public static final String EXTRA_PRORUN_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_PRORUN_LOG_PROGRESS_DATA";     // while getting get-proRun-Log-Data command

	// Response code for ack get pro_run log data
	public final static String GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE";
	public static final String EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT";

	// Response code for getting debug log data
	public final static String GLANCE_GET_DEBUG_LOGDATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_RESPONSE";
	/**
	 * Debug log data and debug progress keys are distinct strings. A receiver can therefore
	 * register for both actions and still tell the payloads apart.
	 */
	public static final String EXTRA_DEBUG_LOG_DATA = "com.ralvinor.bleframework.EXTRA_DEBUG_LOG_DATA";     // while getting get-Debug-Log-Data command

	// Response code for getting debug log data progress
	public final static String GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_DEBUG_LOGDATA_PROGRESS_RESPONSE";
	public static final String EXTRA_DEBUG_LOG_PROGRESS_DATA = "com.ralvinor.bleframework.EXTRA_DEBUG_LOG_PROGRESS_DATA";     // while getting get-Debug-Log-Data command

	// Response code for clearing debug log data
	public final static String GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE = "com.ralvinor.bleframework.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE";
	public static final String EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT = "com.ralvinor.bleframework.EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT";

	// Response code for setting app connection finish
	public final static String GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE";
	/**
	 * Result of the app connection finish command, paired with
	 * GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE.
	 */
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
	/**
	 * Step goal set result and get value follow the same set and get pairing as the profile fields
	 * above.
	 */
	public static final String EXTRA_SET_STEP_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_STEP_GOAL_RESULT";
	// Response code for getting step goal for the day
	public final static String GLANCE_GET_STEP_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_STEP_GOAL_RESPONSE";
	public static final String EXTRA_STEP_GOAL = "com.ralvinor.bleframework.EXTRA_STEP_GOAL";

	// Response code for getting firmware id
	public final static String GLANCE_GET_FIRMWARE_ID_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_FIRMWARE_ID_RESPONSE";
	/**
	 * Result key for GLANCE_GET_FIRMWARE_ID_RESPONSE. It uses a RESULT-style name although it
	 * carries a get reply.
	 */
	public static final String EXTRA_GET_FIRMWARE_ID_RESULT = "com.ralvinor.bleframework.EXTRA_GET_FIRMWARE_ID_RESULT";

	//Response code for setting prorun auto detect on/off
	public final static String GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE";
	public static final String EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT = "com.ralvinor.bleframework.EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT";

	//Response code for getting prorun auto detect on/off
	public final static String GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE";
	/**
	 * The value contains a doubled underscore before RESULT that the field name lacks. Look it up
	 * only through this constant.
	 */
	public static final String EXTRA_GET_PRORUN_AUTO_DETECT_ON_RESULT = "com.ralvinor.bleframework.EXTRA_GET_PRORUN_AUTO_DETECT_ON__RESULT";
	//Response code for setting activity goal
	public final static String GLANCE_SET_ACTIVITY_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_ACTIVITY_GOAL_RESPONSE";
	public static final String EXTRA_SET_ACTIVITY_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_ACTIVITY_GOAL_RESULT";
	//Response code for getting activity goal
	public final static String GLANCE_GET_ACTIVITY_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_ACTIVITY_GOAL_RESPONSE";
	/**
	 * Activity goal value key for GLANCE_GET_ACTIVITY_GOAL_RESPONSE. The set result goes under
	 * EXTRA_SET_ACTIVITY_GOAL_RESULT.
	 */
	public static final String EXTRA_ACTIVITY_GOAL = "com.ralvinor.bleframework.EXTRA_ACTIVITY_GOAL";

	//Response code for setting main goal
	public final static String GLANCE_SET_MAIN_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_MAIN_GOAL_RESPONSE";
	public static final String EXTRA_SET_MAIN_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_MAIN_GOAL_RESULT";
	//Response code for getting main goal
	public final static String GLANCE_GET_MAIN_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MAIN_GOAL_RESPONSE";
	public static final String EXTRA_MAIN_GOAL = "com.ralvinor.bleframework.EXTRA_MAIN_GOAL";
	//	get/ set MPU Mode
	public final static String GLANCE_GET_MPU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_MPU_MODE_RESPONSE";
	/**
	 * Result key for GLANCE_GET_MPU_MODE_RESPONSE.
	 */
	public static final String  EXTRA_GET_MPU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_MPU_MODE_RESULT";

	/**
	 * Set counterpart of the MPU mode get response above. It carries its result under
	 * EXTRA_SET_MPU_MODE_RESULT.
	 */
	public final static String GLANCE_SET_MPU_MODE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_MPU_MODE_RESPONSE";
	public static final String  EXTRA_SET_MPU_MODE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_MPU_MODE_RESULT";

	/**
	 * Action for the SPI WHOAMI reply. Its value is delivered under EXTRA_GET_SPI_WHOAMI_RESULT.
	 */
	public final static String GLANCE_GET_SPI_WHOAMI_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_SPI_WHOAMI_RESPONSE";
	public static final String  EXTRA_GET_SPI_WHOAMI_RESULT = "com.ralvinor.bleframework.EXTRA_GET_SPI_WHOAMI_RESULT";
}
