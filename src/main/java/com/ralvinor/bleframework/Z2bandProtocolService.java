/*
 * Adapts BluetoothLeService to devices offering the custom FF00 service. onCreate limits scanning
 * to that service with any name. On service discovery the service records whether the 16-bit
 * notify characteristic exists, requests a battery read and broadcasts connect-complete. Each
 * incoming characteristic value is routed by UUID in parseReceivedPacket, decoded into ints and
 * sent as a local broadcast carrying device name, address and EXTRA_READ_DATA.
 * startGettingAttemptNotif chooses its characteristic from the flag set during discovery, so it
 * should follow ACTION_Z2BAND_CONNECT_COMPLETE.
 */
package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Z2bandProtocolService extends BluetoothLeService {
    private static final String TAG = "Z2bandProtocolService";
    /**
     * Used both as the scan filter and as the parent service of the notify and read/write
     * characteristics.
     */
    private static final UUID UUID_MSDATA_SERVICE = UUID.fromString("0000FF00-0000-1000-8000-00805f9b34fb");

    /**
     * Its presence on a device switches the service into 16-bit mode.
     */
    private static final UUID UUID_MSDATA_NOTIF_16BIT_CHARACTERISTIC = UUID
            .fromString("0000FF20-0000-1000-8000-00805f9b34fb");

    /**
     * Notified instead of the 16-bit characteristic when mIs16Bit is false.
     */
    private static final UUID UUID_ATTEMPT_NOTIF_12BIT_CHARACTERISTIC = UUID
            .fromString("00002AAC-0000-1000-8000-00805f9b34fb");

    /**
     * Read through readAttemptRWField and written by writeUARTData; values arriving from it are
     * decoded as one unsigned 16-bit number.
     */
    private static final UUID UUID_MSDATA_RW_CHARACTERISTIC = UUID
            .fromString("0000FF2F-0000-1000-8000-00805f9b34fb");

    // Battery service.
    private static final UUID UUID_BATTERY_SERVICE = UUID
            .fromString("0000180F-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_BATTERY_CHARACTERISTIC = UUID
            .fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Client Characteristic Configuration descriptor, passed to enableTXNotification to
     * switch notifications on or off.
     */
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Holds an int for read/write and battery broadcasts, and an int[] for the two notify
     * broadcasts.
     */
    public final static String EXTRA_READ_DATA = "com.ralvinor.bleframework.EXTRA_READ_DATA";

    public final static String ACTION_Z2BAND_CONNECT_COMPLETE = "com.ralvinor.bleframework.Z2BAND_CONNECT_COMPLETE";

    public final static String ACTION_Z2BAND_ATTEMPT_NOTIF_12BIT_DATA = "com.ralvinor.bleframework.Z2BAND_ATTEMPT_NOTIF_12BIT_DATA";

    public final static String ACTION_Z2BAND_ATTEMPT_NOTIF_16BIT_DATA = "com.ralvinor.bleframework.Z2BAND_ATTEMPT_NOTIF_16BIT_DATA";

    public final static String ACTION_Z2BAND_ATTEMPT_RW_DATA = "com.ralvinor.bleframework.Z2BAND_ATTEMPT_RW_DATA";
    public static final String ACTION_Z2BAND_BATTERY_LEVEL = "com.ralvinor.bleframeworl.Z2BAND_BATTERY_LEVEL";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        // Only the FF00 service is targeted; the ".*" pattern accepts any peripheral name.
        List<UUID> list = new ArrayList<UUID>();
        list.add(UUID_MSDATA_SERVICE);
        setTargetServiceUUIDs(list);
        setTargetPeripheralRegExpName(".*");
    }

    /**
     * The covariant getService return lets bound clients reach this subclass's methods without a
     * cast.
     */
    public class LocalBinder extends BluetoothLeService.LocalBinder {
        /**
         * Get Z2BandProtocolService.
         *
         * @return Z2BandProtocolService
         */
        @Override
        public Z2bandProtocolService getService() {
            Log.d(TAG, "Z2bandProtocolService::getService()");
            return Z2bandProtocolService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    public Z2bandProtocolService() {
        super();
    }

    /**
     * mIsBound and its lock come from the base class; setting the flag under the lock keeps it
     * consistent with base-class code using the same lock.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        synchronized (mIsBoundLock) {
            mIsBound = true;
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    protected void onConnected(BluetoothGatt gatt) {
        Log.i(TAG, "onConnected()");
    }

    @Override
    protected void onDisconnected(BluetoothGatt gatt) {
        Log.i(TAG, "onDisconnected()");
    }

    /**
     * Precondition: gatt offers UUID_MSDATA_SERVICE, because the getService result is dereferenced
     * without a null check.
     */
    @Override
    protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(TAG, "onMatchServicesDiscovered()");

        BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(gatt);
        BluetoothDevice device = deviceService.getBluetoothDevice();

        // The device uses 16-bit data if it offers the 16-bit notify characteristic.
        BluetoothGattService service = gatt.getService(UUID_MSDATA_SERVICE);
        BluetoothGattCharacteristic c = service
                .getCharacteristic(UUID_MSDATA_NOTIF_16BIT_CHARACTERISTIC);
        if (c == null) {
            mIs16Bit = false;
        } else {
            mIs16Bit = true;
        }
        Log.i(TAG, "mIs13Byte: " + mIs16Bit);

        Log.d(TAG, "get Battery Level");
        // The battery branch of parseReceivedPacket decodes this value when it is delivered.
        readCharacteristic(device.getAddress(),
                UUID_BATTERY_SERVICE,
                UUID_BATTERY_CHARACTERISTIC);

        // Sent after mIs16Bit is set, so receivers can call startGettingAttemptNotif from this
        // broadcast.
        broadcastUpdate(ACTION_Z2BAND_CONNECT_COMPLETE, device);
    }

    /**
     * Unlike the other public entry points, this does not check that the address is in mDeviceList
     * first.
     */
    public void enableBatteryLevelUpdate(String address) {
        Log.d(TAG, "enable Battery Level Update");
        enableTXNotification(address,
                UUID_BATTERY_SERVICE.toString(),
                UUID_BATTERY_CHARACTERISTIC.toString(),
                UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR.toString(),
                true);

    }

    @Override
    protected void onLeScanPeripheral(BluetoothDevice device, int rssi,
                                      byte[] scanRecord) {
        Log.d(TAG, "onLeScanPeripheral()");

        // Name order is device name, then searchLocalName with true, then with false; name may
        // still be null if the scan record has none.
        String name = device.getName();
        if (name == null) {
            name = BroadcastParser.searchLocalName(scanRecord, true);
            if (name == null) {
                name = BroadcastParser.searchLocalName(scanRecord, false);
            }
        }
        broadcastUpdate(ACTION_FOUND_DEVICE, device, name);
        broadcastUpdate(ACTION_RSSI, device, rssi);
    }

    @Override
    protected void onLeScanBroadcast(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
        Log.d(TAG, "onLeScanBroadcast()");
    }

    /**
     * One flag for the whole service, overwritten by each device's discovery; before any discovery
     * it is false, which selects the 12-bit characteristic.
     */
    private boolean mIs16Bit;

    public boolean is16Bit() {
        return mIs16Bit;
    }


    @Override
    protected void parseReceivedPacket(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "parseReceivedPacket()");
        // Null characteristics and unmatched UUIDs are ignored; UUIDs are compared as strings
        // without regard to case.
        if (characteristic != null) {
            if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(UUID_MSDATA_NOTIF_16BIT_CHARACTERISTIC.toString())) {

                BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(gatt);
                BluetoothDevice device = deviceService.getBluetoothDevice();

                Log.i(TAG, "get 16 bit type, device name: " + device.getName() + ", characteristic.length: " + characteristic.getValue().length);

                // Slot 0 holds the counter and slots 1 to 9 hold signed pairs; slots a short value
                // does not reach stay 0.
                int[] receivedAttemptNotifData = new int[10];
                int offset = 0;

                // Requires at least one byte. The counter is widened as a signed byte, so 0xFF
                // arrives as -1.
                int counter = characteristic.getValue()[offset++];
                receivedAttemptNotifData[0] = counter;

                // Pairs are read little-endian from byte 1 on. A 19-byte value gives (19 - 1) / 2
                // = 9, so slots 1 to 9 are filled from bytes 1 to 18; longer values fill the same
                // nine.
                for (int i = 1; i <= (characteristic.getValue().length - 1) / 2
                        && i < receivedAttemptNotifData.length; ++i) {// following data, 2 bytes per group
                    Log.d(TAG, "parseReceivedPacket.offset: " + offset);
                    // Example: bytes 0x34, 0x12 give 0x1234 = 4660; bytes 0xFF, 0xFF give -1.
                    receivedAttemptNotifData[i] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
                    offset += 2;
                }

                broadcastAttemptNotifData(ACTION_Z2BAND_ATTEMPT_NOTIF_16BIT_DATA,
                        device,
                        receivedAttemptNotifData);
            } else if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(UUID_ATTEMPT_NOTIF_12BIT_CHARACTERISTIC.toString())) {
                Log.d(TAG, "get 12 bit data");

                BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(gatt);
                BluetoothDevice device = deviceService.getBluetoothDevice();

                byte[] value = characteristic.getValue();
                // Two 10-byte groups are decoded, so anything under 20 bytes is dropped with no
                // broadcast.
                if (value == null || value.length < 20) {
                    Log.e(TAG, "12 bit data too short");
                    return;
                }

                // Two groups of seven: a signed counter byte followed by six 12-bit values.
                int[] receivedAttemptNotifData = new int[14];
                for (int i = 0; i != 2; ++i) {
                    receivedAttemptNotifData[0 + i * 7] = characteristic.getValue()[i * 10];

                    // The 12 bits (byte 1 plus the high nibble of byte 2) sit in the top of a
                    // short, so the sign is kept and the result is 16 times the raw value.
                    // Example: 0x12, 0x34 give 0x1230 = 4656 = 291 x 16.
                    receivedAttemptNotifData[1 + i * 7] = (short) ((characteristic.getValue()[i * 10 + 1] << 8) | (characteristic.getValue()[i * 10 + 2] & 0xf0));
                    // The low nibble of byte 2 plus byte 3 fill the top 12 bits, and the short
                    // cast drops byte 2's high nibble. Example: 0x34, 0x56 give 0x4560 = 17760 =
                    // 1110 x 16.
                    receivedAttemptNotifData[2 + i * 7] = (short) ((characteristic.getValue()[i * 10 + 2] << 12) | ((characteristic.getValue()[i * 10 + 3] & 0xff) << 4));

                    // Bytes 4 to 6 and then 7 to 9 repeat the same two-values-in-three-bytes
                    // packing.
                    receivedAttemptNotifData[3 + i * 7] = (short) ((characteristic.getValue()[i * 10 + 4] << 8) | (characteristic.getValue()[i * 10 + 5] & 0xf0));
                    receivedAttemptNotifData[4 + i * 7] = (short) ((characteristic.getValue()[i * 10 + 5] << 12) | ((characteristic.getValue()[i * 10 + 6] & 0xff) << 4));

                    receivedAttemptNotifData[5 + i * 7] = (short) ((characteristic.getValue()[i * 10 + 7] << 8) | (characteristic.getValue()[i * 10 + 8] & 0xf0));
                    receivedAttemptNotifData[6 + i * 7] = (short) ((characteristic.getValue()[i * 10 + 8] << 12) | ((characteristic.getValue()[i * 10 + 9] & 0xff) << 4));
                }

                broadcastAttemptNotifData(ACTION_Z2BAND_ATTEMPT_NOTIF_12BIT_DATA,
                        device,
                        receivedAttemptNotifData);
            } else if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(UUID_MSDATA_RW_CHARACTERISTIC.toString())) {
                BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(gatt);
                BluetoothDevice device = deviceService.getBluetoothDevice();

                int offset = 0;
                // Unsigned little-endian read at offset 0, range 0 to 65535. Example: bytes 0x01,
                // 0x02 give 513.
                int receivedAttemptRWField = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT16, offset++);

                broadcastAttemptRWData(ACTION_Z2BAND_ATTEMPT_RW_DATA,
                        device,
                        receivedAttemptRWField);
            } else if (characteristic.getUuid().toString()
                    .equalsIgnoreCase(UUID_BATTERY_CHARACTERISTIC.toString())) {
                Log.d(TAG, "get Battery Level");

                BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(gatt);
                BluetoothDevice device = deviceService.getBluetoothDevice();

                int batteryLevel;
                // Widened as a signed byte: 0x64 gives 100, and bytes above 0x7F give negatives.
                batteryLevel = characteristic.getValue()[0];

                // Reuses the read/write helper, so the level arrives as an int under
                // EXTRA_READ_DATA.
                broadcastAttemptRWData(ACTION_Z2BAND_BATTERY_LEVEL,
                        device,
                        batteryLevel);

            }
        }
    }

    /**
     * True means only that the read was issued, as readCharacteristic below defines it.
     */
    public boolean readAttemptRWField(String address) {
        return readCharacteristic(address,
                UUID_MSDATA_SERVICE,
                UUID_MSDATA_RW_CHARACTERISTIC);
    }

    /**
     * Returns false when the address is unknown, or when the gatt, service or characteristic
     * lookup is null and the chain throws NullPointerException. Otherwise it hands off to the
     * inherited two-argument overload and returns true without checking that overload's outcome.
     */
    private boolean readCharacteristic(String address, UUID service, UUID charactertistic) {
        Log.d(TAG, "readAttemptRWField");
        if (!mDeviceList.hasDevice(address)) {
            return false;
        }
        try {
            BluetoothDeviceList.DeviceService deviceService = mDeviceList
                    .findDeviceService(address);
            BluetoothGatt gatt = deviceService.getBluetoothGatt();
            BluetoothGattService attemptService = gatt
                    .getService(service);
            BluetoothGattCharacteristic rwCharacteristic = attemptService
                    .getCharacteristic(charactertistic);

            readCharacteristic(address, rwCharacteristic);

            return true;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Returns false only for an unknown address; otherwise it returns true once the value is
     * passed to writeRXCharacteristic.
     */
    public boolean writeUARTData(String address, byte[] value) {
        Log.d(TAG, "writeUARTData");
        if (!mDeviceList.hasDevice(address)) {
            return false;
        }

        writeRXCharacteristic(address,
                UUID_MSDATA_SERVICE.toString(),
                UUID_MSDATA_RW_CHARACTERISTIC.toString(),
                value);

        return true;
    }

    private void broadcastAttemptRWData(final String action,
                                        final BluetoothDevice device, final int attemptData) {
        Log.d(TAG, "broadcastAttempt");
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_READ_DATA, attemptData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * attemptData[0] is logged, so the array must be non-empty; both callers pass 10 or 14 slots.
     */
    private void broadcastAttemptNotifData(final String action,
                                           final BluetoothDevice device, final int[] attemptData) {
        Log.d(TAG, "broadcastAttempt, attemptData[0]: " + attemptData[0]);
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_READ_DATA, attemptData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The characteristic is chosen from mIs16Bit, so this call needs discovery first. Passing
     * enable false switches the same notification off.
     */
    public boolean startGettingAttemptNotif(String address, boolean enable) {
        Log.d(TAG, "startGettingAttemptNotif, enable = " + enable);
        if (!mDeviceList.hasDevice(address)) {
            return false;
        }

        enableTXNotification(address,
                UUID_MSDATA_SERVICE.toString(),
                mIs16Bit ? UUID_MSDATA_NOTIF_16BIT_CHARACTERISTIC.toString()
                        : UUID_ATTEMPT_NOTIF_12BIT_CHARACTERISTIC.toString(),
                UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR.toString(),
                enable);

        return true;
    }
}
