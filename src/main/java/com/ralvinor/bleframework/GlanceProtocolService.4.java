package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

public class GlanceProtocolService extends BluetoothLeService {

    /**
     * This field is static, so one listener is shared by every instance of the service. While it
     * is null, motion stream data reaches only the broadcast.
     */
    private static OnUartReceivedListener OnUartReceivedListener = null;

    /**
     * This holds one decoded RSC measurement. Each numeric field receives at most a 16-bit value,
     * and the distances receive ten times that. Any field the packet layout does not carry keeps
     * its default of 0, and the motion state keeps UNKNOWN.
     */
    public class RSCData2 implements Serializable {
        private static final long serialVersionUID = 1L;
        public GlanceStatus.MotionState mMotionValue = GlanceStatus.MotionState.UNKNOWN;
        public double mWalkingCount = 0;
        public double mWalkingCals = 0;
        public double mWalkingDistance = 0;
        public double mWalkingDuration = 0;
        public double mRunningCount = 0;
        public double mRunningCals = 0;
        public double mRunningDistance = 0;
        public double mRunningDuration = 0;
        public double mTotalCals = 0;
    }

    /**
     * parseReceivedPacket dispatches on these three characteristics. A value from any other
     * characteristic is ignored.
     */
    private static final UUID UART_TX_CHAR_UUID = UUID
            .fromString("C0001002-8997-4B19-AF71-000000000000");
    private static final UUID RSC2_MEASUREMENT_CHARACTERISTIC_UUID = UUID
            .fromString("C0001004-8997-4B19-AF71-000000000000");
    private static final UUID GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID = UUID
            .fromString("C0001003-8997-4B19-AF71-000000000000");

    /**
     * Entries are cleared each time a scan starts, so nothing stored here outlives the scan that
     * filled it.
     */
    private Map<String, Integer> mDeviceProtocolVersionMap = null;

    public interface OnUartReceivedListener {
        void uartDataReceived(BluetoothDevice device, Object data, GlanceStatus.StreamType type);
    }

    /**
     * Scan results are only logged here; no device is recorded or filtered at this level.
     */
    @Override
    protected void onLeScanBroadcast(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
        Log.d("GlanceProtocolService", "onLeScanBroadcast()");
    }

    @Override
    protected void onScanStarted() {
        Log.d("GlanceProtocolService", "GlanceProtocolService.onScanStarted()");
        // The map may never have been created. When it is null there is nothing to clear, so no
        // map is built here.
        if (mDeviceProtocolVersionMap != null) {
            mDeviceProtocolVersionMap.clear();
        }
    }

    @Override
    protected void onScanStopped() {
        Log.d("GlanceProtocolService", "GlanceProtocolService.onScanStopped()");
    }

    @Override
    protected void parseReceivedPacket(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic) {
        // A null characteristic is ignored. A UUID that matches none of the three constants is
        // also dropped without a broadcast.
        if (characteristic != null) {
            // UUID.toString() gives lowercase hex, while the constants are written in uppercase.
            // The comparison therefore has to ignore case.
            if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(RSC2_MEASUREMENT_CHARACTERISTIC_UUID.toString())) {
                // findDeviceService(gatt) is called twice. Holding the mDeviceList lock across
                // both calls keeps the null check and the second lookup consistent with any other
                // code that also locks this list.
                synchronized (mDeviceList) {
                    if (mDeviceList.findDeviceService(gatt) != null) {
                        BluetoothDevice device = mDeviceList
                                .findDeviceService(gatt).getBluetoothDevice();
                        byte[] data = characteristic.getValue();
                        RSCData2 rscValue2 = new RSCData2();
                        // i is the read offset into the packet. It advances by 1 after the motion
                        // byte and by 2 after each 16-bit field, and it must stay in step with the
                        // layout chosen below.
                        int i = 0;
                        int motionValue = (int) (data[i]) & 0xff;
                        // The byte is read unsigned, so 0x80 to 0xFF become 128 to 255, not
                        // negative values. Any value past the last MotionState ordinal falls back
                        // to ordinal 0 rather than throwing.
                        rscValue2.mMotionValue = GlanceStatus.MotionState.values()[motionValue >= GlanceStatus.MotionState
                                .values().length ? 0 : motionValue];
                        i++;
                        // Every two-byte field is unsigned little-endian, with the low byte first.
                        // For example, the bytes 0x34 then 0x12 decode to 0x1234 = 4660, so each
                        // field ranges from 0 to 65535.
                        rscValue2.mWalkingCount = ((data[i + 1] & 0xff) << 8) | (data[i] & 0xff);
                        i += 2;
                        rscValue2.mWalkingCals = ((data[i + 1] & 0xff) << 8) | (data[i] & 0xff);
                        i += 2;
                        rscValue2.mWalkingDistance = ((data[i + 1] & 0xff) << 8)
                                | (data[i] & 0xff);
                        // The decoded walking distance is multiplied by 10, so a raw 250 is stored
                        // as 2500. The durations, counts and calories are never scaled.
                        rscValue2.mWalkingDistance *= 10;
                        i += 2;
                        // The packet length picks the layout. Byte 0 is the motion state and bytes
                        // 1 to 6 are the walking count, calories and distance, each two bytes. A
                        // 17-byte packet adds walking duration and the running count, calories,
                        // distance and duration: 1 + 8 × 2 = 17. A 19-byte packet adds total
                        // calories after those. Any other length is read as the short layout,
                        // which stops after running distance.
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
                            // The short layout reads up to index 12, so it needs at least 13
                            // bytes. Walking duration, running duration and total calories stay 0
                            // here.
                            rscValue2.mRunningCount = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningCals = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                            i += 2;
                            rscValue2.mRunningDistance = ((data[i + 1] & 0xff) << 8)
                                    | (data[i] & 0xff);
                        }
                        // This scaling runs after the branch, so running distance is multiplied by
                        // 10 in all three layouts. Moving it inside one branch would leave the
                        // others unscaled.
                        rscValue2.mRunningDistance *= 10;
                        broadcastRSCData("com.ralvinor.bleframework.ACTION_GLANCE_RSC_DATA2", device,
                                rscValue2);
                    }
                }
            } else if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(UART_TX_CHAR_UUID.toString())) {
                synchronized (mDeviceList) {
                    if (mDeviceList.findDeviceService(gatt) != null) {
                        BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                        byte[] data = characteristic.getValue();
                        // The raw UART reply bytes are passed on unchanged. Decoding and the
                        // matching broadcast happen in parseUartData.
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
                        // Motion stream packets are forwarded as raw bytes without decoding. The
                        // action string is what receivers filter on.
                        broadcastMotionStreamData("com.ralvinor.bleframework.ACTION_GLANCE_MOTION_STREAM", device, data);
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
        Log.d("GlanceProtocolService", "broadcastRSCData");
        final Intent intent = new Intent(action);
        // The name and address extras are added the same way by every broadcaster here. Receivers
        // can identify the device by its address even when getName() returns null.
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_RSC_DATA2", rscData2);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        // Receivers registered through the system context will not see these intents.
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
        android.util.Log.d("GlanceProtocolService", "broadcastMotionStreamData");

        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());

        // The raw bytes go only to the listener and are never put into the intent. A null value
        // still sends the broadcast, carrying only the device name and address.
        if(data != null){
            GlanceMotionStreamRawData rawData = new GlanceMotionStreamRawData();
            rawData.mRawData = data;
            // Here the name means the static field declared above, not the interface type, because
            // in an expression Java resolves a simple name to the variable first.
            if (OnUartReceivedListener != null)
                OnUartReceivedListener.uartDataReceived(device, rawData, GlanceStatus.StreamType.RAW);
        }
        else {
            Log.d("GlanceProtocolService", "data is null");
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
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_PROTOCOL_VER", data);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // The broadcast is sent before receivedUartSentResponse(device) runs. Every private reply
        // broadcaster below follows this same order.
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_FW_VER", data);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_BLE_ID", data);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_STEP_COUNT", data);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_FACTORY_RESET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SHIPMENT_MODE_RESULT", result);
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
        // Unlike the other reply broadcasters in this class, this one does not call
        // receivedUartSentResponse(device) after sending. It is also protected rather than
        // private.
        final Intent intent = new Intent(action);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DFU_MODE_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_TIME_FORMAT_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_TIME_FORMAT", format);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_UNIT_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_UNIT", uom);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_SCREEN_BRIGHTNESS_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_SCREEN_BRIGHTNESS", percentage);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_LOG_INTERVAL_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_LOG_INTERVAL", time);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_POWER_MODE_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_POWER_MODE", mode);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_TXPOWER", txPower);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_CALORIES_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_CALORIES", calories);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_SET_WEIGHT_RESULT", result);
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
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
        intent.putExtra("com.ralvinor.bleframework.EXTRA_WEIGHT", weight);
        intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        receivedUartSentResponse(device);
    }

}
