package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Turns each device response into a local broadcast. Every intent carries the device name and
 * address, plus a result or value extra read by receivers registered for the same action.
 */
public class GlanceProtocolService extends BluetoothLeService {

    /**
     * Set-style broadcast: the ErrorResponse goes under its own key, EXTRA_SET_HEIGHT_RESULT, not
     * the shared EXTRA_GET_RESULT that the get-style broadcasts use. Receivers must read the key
     * that matches the action.
     */
    private void broadcastSetHeight(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        // BluetoothDevice.getName() can return null, so EXTRA_DEVICE_NAME may be absent or null.
        // Receivers should key on EXTRA_DEVICE_ADDRESS.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_HEIGHT_RESULT", success);
        // LocalBroadcastManager.sendBroadcast only queues the intent for the main thread.
        // Receivers may therefore run after receivedUartSentResponse below has already returned.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Response broadcasts call receivedUartSentResponse after sending. The progress and
        // timeout broadcasts in this class never call it, so only a final result counts as the
        // reply here.
        receivedUartSentResponse(device);
    }

    private void broadcastGetHeight(final String action, final BluetoothDevice device, final int height, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_HEIGHT", height);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * The int array goes under EXTRA_HEIGHT, the same key broadcastGetHeight uses for a single
     * int. Receivers tell them apart by action and must read this one with getIntArrayExtra.
     */
    private void broadcastGetPstorageLogInfo(final String action, final BluetoothDevice device, final int[] byteArray, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_HEIGHT", byteArray);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }


    private void broadcastSetDateTime(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_DATETIME_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);

    }

    private void broadcastGetDateTime(final String action, final BluetoothDevice device, final GlanceStatus.DateTime dateTime, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DATETIME", dateTime);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetLogData(final String action, final BluetoothDevice device, final GlanceStatus.LogData logData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_LOG_DATA", logData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Progress update: an int under EXTRA_LOG_DATA, the key that broadcastGetLogData fills with a
     * LogData object. It does not call receivedUartSentResponse, so any number of these can arrive
     * before the final log-data broadcast.
     */
    private void broadcastGetLogProgressData(final String action, final BluetoothDevice device, final int logProgressData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_LOG_DATA", logProgressData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSetDeviceName(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        // The key is spelled EXTRA_SET_DEVICE_NAM_RESULT. Receivers must use this exact string or
        // the result reads as missing.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_DEVICE_NAM_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetDeviceName(final String action, final BluetoothDevice device, final GlanceStatus.DeviceName deviceName, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GLANCE_NAME", deviceName);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetAckLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_LOG_DATA_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Carries only the device identity, with no result extra and no receivedUartSentResponse call.
     * Receivers learn of the timeout from the action alone.
     */
    private void broadcastPacketSendTimeout(final String action, final BluetoothDevice device) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastGetSleepLogData(final String action, final BluetoothDevice device, final GlanceStatus.SleepLogData sleepLogData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SLEEP_LOG_DATA", sleepLogData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Sleep-log progress: an int under EXTRA_SLEEP_LOG_PROGRESS_DATA. Like the other progress
     * broadcasts it does not call receivedUartSentResponse.
     */
    private void broadcastSleepLogProgressData(final String action, final BluetoothDevice device, final int sleepLogProgressData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SLEEP_LOG_PROGRESS_DATA", sleepLogProgressData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastGetAckSleepLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetDebugLogData(final String action, final BluetoothDevice device, final GlanceStatus.DebugLogData debugLogData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEBUG_LOG_DATA", debugLogData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Debug-log progress, sent without receivedUartSentResponse, so later chunks keep arriving
     * under the same action.
     */
    private void broadcastDebugLogProgressData(final String action, final BluetoothDevice device, final int debugLogProgressData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEBUG_LOG_PROGRESS_DATA", debugLogProgressData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastClearDebugLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {

        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT", success);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetProRunLogData(final String action, final BluetoothDevice device, final GlanceStatus.ProRunLogData proRunLogData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_PRORUN_LOG_DATA", proRunLogData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Pro-run-log progress, sent without receivedUartSentResponse, like the other progress
     * broadcasts.
     */
    private void broadcastProRunLogProgressData(final String action, final BluetoothDevice device, final int proRunLogProgressData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_PRORUN_LOG_PROGRESS_DATA", proRunLogProgressData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastGetAckProRunLogData(final String action, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {

        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT", success);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Generic set-style broadcast: the caller supplies the extra key for the ErrorResponse. Each
     * action needs its own key, and receivers must use that same key.
     */
    private void broadcastSetter(final String action, final String result, final BluetoothDevice device, final GlanceStatus.ErrorResponse success) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra(result, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Generic get-style broadcast: the caller picks the key for the value. The ErrorResponse
     * always goes under EXTRA_GET_RESULT.
     */
    private void broadcastGetInteger(final String action, final String extra_data, final BluetoothDevice device, final int integer, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra(extra_data, integer);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Same contract as broadcastGetInteger, but the value is an int array, read with
     * getIntArrayExtra.
     */
    private void broadcastGetIntegerArray(final String action, final String extra_data, final BluetoothDevice device, final int[] integerArray, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra(extra_data, integerArray);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetVoltageLogData(final String action, final BluetoothDevice device, final GlanceStatus.VoltageLogData voltageLogData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_VOLTAGE_LOG_DATA", voltageLogData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Caller-chosen key for the calibration result, with the ErrorResponse always under
     * EXTRA_GET_RESULT.
     */
    private void broadcastCalibrationFaceResult(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.CalibrationFaceResult calibrationFaceResult, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra(extra_data, calibrationFaceResult);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetCalibrationData(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.CalibrationData calibrationData, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra(extra_data, calibrationData);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetAlarm(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.AlarmResult alarm, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra(extra_data, alarm);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastGetBatteryLevel(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.BatteryResult batteryResult, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra(extra_data, batteryResult);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    private void broadcastByteArray(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.ByteArrayResult byteArrayResult, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra(extra_data, byteArrayResult);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

    /**
     * Scan-result broadcast. Unlike the response broadcasts it never calls
     * receivedUartSentResponse, and it is the only method here that checks mIsBound first.
     */
    private void broadcastScanResult(final String action, final BluetoothDevice device, final String gapNameStr, final boolean isDfuMode, final int bootmode, final int buttonState, final byte[] macaddr, final int protocolVer) {
        // The bound check and the send happen under mIsBoundLock. Any other code holding this lock
        // therefore sees the check and the broadcast as one step.
        synchronized (mIsBoundLock) {
            // While unbound, the result is only logged and dropped. Nothing is queued for later
            // delivery.
            if (!mIsBound) {
                Log.i("GlanceProtocolService", "broadcastUpdate skip due to service is unbind, action:" + action);
                return;
            }
            final Intent intent = new Intent(action);
            // fall back to the advertised name when the device reports none
            String getName = device.getName();
            // Falls back to the advertised GAP name. If gapNameStr is also null, the name extra is
            // null.
            if (getName == null) {
                getName = gapNameStr;
            }
            intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", getName);
            intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
            intent.putExtra("com.ralvinor.bleframework.EXTRA_DFU_MODE", isDfuMode);
            intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_BOOT_MODE_RESULT", bootmode);
            intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_BUTTON_STATE", buttonState);
            // The MAC extra is added only for exactly 6 bytes. A null array or any other length
            // leaves it out, and getByteArrayExtra then returns null to the receiver.
            if (macaddr != null && macaddr.length == 6) {
                intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_MAC_ADDR", macaddr);
            }
            // The boot mode, button state and protocol version are always present, so receivers
            // cannot tell a real 0 from a default by checking for the extra.
            intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_PROTOCOL_VERSION", protocolVer);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
    /**
     * Same layout as broadcastGetAlarm: the caller picks the key for the AlarmResult, and the
     * ErrorResponse goes under EXTRA_GET_RESULT.
     */
    private void broadcastGetUserDataAlarm(final String action, final String extra_data, final BluetoothDevice device, final GlanceStatus.AlarmResult dataResult, final GlanceStatus.ErrorResponse result) {
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra(extra_data, dataResult);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

}
