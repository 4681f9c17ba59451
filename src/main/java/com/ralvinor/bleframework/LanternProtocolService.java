/*
 * Specialises the generic BLE service for lantern peripherals whose names match "Lantern_.*". It
 * keeps per-address state in mLanternDeviceList, runs a handshake over the TX/RX characteristics
 * and republishes results as local broadcasts. After service discovery the device is marked as
 * exchanging and TX notifications are enabled. A key-data packet then stores the data key, answers
 * with a verification packet and writes the key to a per-address file; a successful verification
 * ack marks the key exchanged and sends the current time. Public setters build a packet with
 * mProtocol and write it to the RX characteristic.
 */
package com.ralvinor.bleframework;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class LanternProtocolService extends BluetoothLeService
{
    private final static String TAG = LanternProtocolService.class.getSimpleName();

    /**
     * Actions broadcast by this class; the ones sent through its broadcastUpdate* helpers carry
     * the device name and address plus at most one of the extras below.
     */
    public final static String ACTION_LANTERN_CONNECT_COMPLETE =
            "com.ralvinor.bleframework.LANTERN_CONNECT_COMPLETE";
    public final static String ACTION_LANTERN_EXCHANGE_KEY_COMPLETE =
            "com.ralvinor.bleframework.LANTERN_EXCHANGE_KEY_COMPLETE";
    public final static String ACTION_LANTERN_TIME_SYNC_COMPLETE =
            "com.ralvinor.bleframework.LANTERN_TIME_SYNC_COMPLETE";
    public final static String ACTION_LANTERN_GET_SENSOR_DATA =
            "com.ralvinor.bleframework.LANTERN_GET_SENSOR_DATA";
    public final static String ACTION_LANTERN_GET_AUX_DATA =
            "com.ralvinor.bleframework.LANTERN_GET_AUX_DATA";
    public final static String ACTION_LANTERN_PROXIMITY_RESULT =
            "com.ralvinor.bleframework.LANTERN_PROXIMITY_RESULT";
    public final static String ACTION_LANTERN_AUTOOFF_RESULT =
            "com.ralvinor.bleframework.LANTERN_AUTOOFF_RESULT";

    /**
     * Extra keys for the key file name, the WeatherData object, the LanternStatus object, and the
     * int proximity and auto-off results.
     */
    public final static String EXTRA_DATA_KEY_FILE =
            "com.ralvinor.bleframework.EXTRA_DATA_KEY_FILE";
    public final static String EXTRA_WEATHER_DATA =
            "com.ralvinor.bleframework.EXTRA_WEATHER_DATA";
    public final static String EXTRA_LANTERN_STATUS =
            "com.ralvinor.bleframework.EXTRA_LANTERN_STATUS";
    public final static String EXTRA_PROXIMITY_RESULT =
            "com.ralvinor.bleframework.EXTRA_PROXIMITY_RESULT";
    public final static String EXTRA_AUTOOFF_RESULT =
            "com.ralvinor.bleframework.EXTRA_AUTOOFF_RESULT";

    /**
     * Steps handed to createMorseCodePatternControlPacket by setMorseCodePattern; how each step
     * becomes packet bytes is decided by that builder.
     */
    public enum MorseCodePattern {
        START,
        MAIN_LIGHT_KEEP_ON,
        MAIN_LIGHT_KEEP_OFF,
        SHORT_FLASH_MAIN_LIGHT,
        LONG_FLASH_MAIN_LIGHT,
        END
    };

    /**
     * One packet builder/parser is shared by every connected device.
     */
    protected final LanternProtocol mProtocol = new LanternProtocol();
    /**
     * Per-address protocol state (exchange state, data key, time-sync and sensor flags), added in
     * onConnected and removed in onDisconnected; isKeyExchanged, isTimeSyncCompleted and
     * keyVerification treat a missing entry as a disconnected device.
     */
    protected final LanternDeviceList mLanternDeviceList = new LanternDeviceList();

    // Override from superclass
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Specify the UUID of service to be connected
        List<UUID> uuids = new ArrayList<UUID>();
        setTargetServiceUUIDs(uuids);

        // Specify the regular expression of scanned peripheral name
        setTargetPeripheralRegExpName("Lantern_.*");
    }

    // Binder
    public class LocalBinder extends BluetoothLeService.LocalBinder
    {
        /**
         * Returns the lantern-specific service so bound clients can call its key, time-sync and
         * light-control methods directly.
         */
        public LanternProtocolService getService()
        {
            return LanternProtocolService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    // Override from superclass
    @Override
    public IBinder onBind(Intent intent)
    {
        // Sets the bound flag under the base class's mIsBoundLock before handing out the binder;
        // unbinding is left to the base implementation.
        synchronized (mIsBoundLock) {
            mIsBound = true;
        }
        return mBinder;
    }

    // Override from superclass
    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    // Override from superclass
    @Override
    protected void onConnected(BluetoothGatt gatt)
    {
        // The GATT handle is mapped back to its device entry to get the MAC address that keys
        // mLanternDeviceList; startExchangeKey and packet parsing later look up this entry.
        final BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();

        mLanternDeviceList.addDevice(device.getAddress());
    }

    // Override from superclass
    @Override
    protected void onDisconnected(BluetoothGatt gatt)
    {
        // Removing the entry makes later lookups by this address return null, which the status
        // queries report as false.
        final BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();

        mLanternDeviceList.removeDevice(device.getAddress());
    }

    // Override from superclass
    @Override
    protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status)
    {
        // The handshake starts here rather than in onConnected, so the connect-complete broadcast
        // follows enableTXNotification but comes before any key packet has arrived.
        final BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();

        // Start key exchange procedure
        startExchangeKey(mDeviceList.findDeviceService(gatt).getAddress());

        broadcastUpdate(ACTION_LANTERN_CONNECT_COMPLETE, device);
    }

    // Override from superclass - For normal packets
    @SuppressLint("SimpleDateFormat")
    @Override
    protected void parseReceivedPacket(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        Log.d(TAG, "parseReceivedPacket");

        // This is the characteristic for receiving normal packets
        if (TX_CHAR_UUID.equals(characteristic.getUuid()))
        {
            // Address, device and lantern entry are all resolved from the GATT handle; the first
            // byte of the value is the packet ID that picks the parser.
            final String address = mDeviceList.findDeviceService(gatt).getAddress();
            final BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
            final LanternDeviceList.LanternDevice lanternDevice = mLanternDeviceList.findLanternDevice(device.getAddress());
            final byte[] packet = characteristic.getValue();

            // Masking with 0xFF logs the header unsigned, so a byte 0xA0 appears as 160 rather
            // than -96.
            Log.d(TAG, "Packet Header - " + (packet[0]&0xFF));

            // Headers not listed here are dropped without a log line.
            switch (packet[0])
            {
                case LanternProtocol.ID_SECURITY_KEY_VERIFICATION_ACK: // Security verification ack
                    // A passing ack moves the device to STATE_EXCHANGED and at once sends the
                    // phone's time, which the device answers with ID_TIME_SYNC_ACK; a failing ack
                    // leaves the state as it was.
                    if (mProtocol.parseSecurityVerificationAckPacket(packet) == true)
                    {
                        Log.i(TAG, "Key Authentication Result success");

                        lanternDevice.setKeyExchangeState(LanternDeviceList.KeyExchangeState.STATE_EXCHANGED);

                        // After key is authenticated, send time synchronization packets initially
                        sendTimeSynchronizationPacket(address);
                    }
                    else
                    {
                        Log.i(TAG, "Key Authentication Result fail");
                    }
                    break;

                case LanternProtocol.ID_TIME_SYNC_ACK: // Time sync ack
                    // The raw ack is only logged in hex; its contents are not inspected before the
                    // device is marked synced and the completion broadcast is sent.
                    String hex = Utils.byteArrayToHexString(packet);
                    Log.i(TAG, "ID_TIME_SYNC_ACK: " + hex);

                    lanternDevice.setTimeSyncCompleted(true);

                    broadcastUpdateTimeSync(ACTION_LANTERN_TIME_SYNC_COMPLETE, device);
                    break;

                case LanternProtocol.ID_SECURITY_KEY_DATA: // Security key data
                    // Key data is accepted only while no key is held, whether that key came from
                    // an earlier packet or from loadKeyFromDisk, so repeated key packets cannot
                    // replace it.
                    if (lanternDevice.getDataKey() == null)
                    {
                        LanternProtocol.SecurityKeyData keyData =
                                mProtocol.parseSecurityKeyDataPacket(packet);

                        if (keyData.mValid)
                        {
                            Log.d(TAG, "Security Key Data Packet is valid");

                            // The key must be stored before the verification packet is sent,
                            // because sendSecurityKeyVerificationPacket reads it from the lantern
                            // entry and sends nothing when it is null.
                            lanternDevice.setDataKey(keyData.mDataKey);

                            // Start key verification procedure
                            sendSecurityKeyVerificationPacket(address);

                            // The exchange-complete broadcast goes out either way: its key-file
                            // extra holds the file name when the write succeeded and an empty
                            // string when it failed.
                            if (saveKeyToDisk(keyData.mDataKey, address) == true)
                            {
                                broadcastUpdateDataKey(ACTION_LANTERN_EXCHANGE_KEY_COMPLETE, device, getDataKeyFilename(address));
                            }
                            else
                            {
                                broadcastUpdateDataKey(ACTION_LANTERN_EXCHANGE_KEY_COMPLETE, device, "");
                            }
                        }
                        else
                        {
                            Log.d(TAG, "Security Key Data Packet is invalid");
                        }
                    }
                    else
                    {
                        Log.d(TAG, "Ignore Security Key Data Packet as data key is already loaded");
                    }
                    break;

                // Sensor packets are parsed with the device's data key and broadcast only when a
                // key is held, the flag set by startGettingSensorData is on and the parsed
                // WeatherData reports itself valid; otherwise they are dropped.
                case LanternProtocol.ID_RFC_SENSOR_DATA: // Sensor data
                    // If data key is not ready, SensorData will be ignored!!!
                    if (lanternDevice.getDataKey() != null)
                    {
                        // Check if we want to receive sensor data
                        if (lanternDevice.isGetSensorData() == true)
                        {
                            WeatherData weatherData =
                                    mProtocol.parseSensorData(packet, lanternDevice.getDataKey());

                            if (weatherData.isValid())
                            {
                                Log.d(TAG, "Current Temperature: " + weatherData.getTemperatureCurrent().getValue());
                                broadcastUpdateWeatherData(ACTION_LANTERN_GET_SENSOR_DATA, device, weatherData);
                            }
                            else
                            {
                                Log.d(TAG, "Weather data packet is invalid");
                            }
                        }
                    }
                    else
                    {
                        Log.d(TAG, "Received Sensor Data but Data Key is not ready.");
                    }
                    break;

                case LanternProtocol.ID_AUX_DATA: // Aux data
                    // Unlike sensor data, aux data is parsed and broadcast as a LanternStatus
                    // without a key check; the parser receives whatever key the entry currently
                    // holds.
                    LanternStatus lanternStatus = mProtocol.parseAuxData(packet,
                            lanternDevice.getDataKey());
                    broadcastUpdateLanternStatus(ACTION_LANTERN_GET_AUX_DATA, device, lanternStatus);
                    break;

                case LanternProtocol.ID_PROXIMITY_ON_OFF_CONTROL_ACK: // Proximity control ack
                    // The ack's boolean result is sent as an int extra: 1 when true, 0 when false.
                    LanternProtocol.ProximityStatus proxStatus =
                            mProtocol.parseProximityOnOffControlAckPacket(packet);
                    broadcastUpdateProximityResult(ACTION_LANTERN_PROXIMITY_RESULT,
                            device, (proxStatus.mResult?(1):(0)));
                    break;

                case LanternProtocol.ID_LIGHT_AUTO_OFF_CONTROL_ACK: // Light auto-off control ack
                    // The parser reduces the auto-off ack to an int, which is forwarded unchanged.
                    int autooffStatus =
                            mProtocol.parseLightAutoOffControlAckPacket(packet);
                    broadcastUpdateAutoOffResult(ACTION_LANTERN_AUTOOFF_RESULT,
                            device, autooffStatus);
                    break;
            }
        }
    }

    // Override from superclass - For connectable devices
    @Override
    protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        // Each connectable peripheral reported by the scan produces two broadcasts, one announcing
        // the device and one carrying its signal strength.
        Log.i(TAG, "Found Device: " + device.getName());
        broadcastUpdate(ACTION_FOUND_DEVICE, device);
        broadcastUpdate(ACTION_RSSI, device, rssi);
    }

    // Override from superclass - For broadcast packets
    @Override
    protected void onLeScanBroadcast(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        Log.d(TAG, "onLeScanBroadcast");

        // Advertisement data is only logged as hex; nothing is parsed or forwarded.
        String hexData = Utils.byteArrayToHexString(scanRecord);
        Log.i(TAG, "Received packet: " + hexData);
    }

    /**
     * Each broadcastUpdate* helper builds an Intent for the given action with the device name and
     * address, adds one payload extra and sends it through LocalBroadcastManager, so only
     * receivers registered in this app process get it.
     */
    protected void broadcastUpdateDataKey(final String action, BluetoothDevice device, final String filename)
    {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_DATA_KEY_FILE, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void broadcastUpdateTimeSync(final String action, BluetoothDevice device)
    {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void broadcastUpdateWeatherData(final String action, BluetoothDevice device, WeatherData weatherData)
    {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_WEATHER_DATA, weatherData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void broadcastUpdateLanternStatus(final String action, BluetoothDevice device, LanternStatus status)
    {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_LANTERN_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void broadcastUpdateProximityResult(final String action, BluetoothDevice device, int result)
    {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_PROXIMITY_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void broadcastUpdateAutoOffResult(final String action, BluetoothDevice device, int result)
    {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtra(EXTRA_AUTOOFF_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Strips the colons from the MAC address to form a per-device file name, so each lantern's key
     * lives in its own file; for example, AA:BB:CC:DD:EE:FF becomes key_AABBCCDDEEFF.dat.
     */
    private String getDataKeyFilename(String address)
    {
        String addrNoColon = address.replaceAll(":", "");

        return "key_" + addrNoColon + ".dat";
    }

    /**
     * Loads a saved key into the lantern entry for the address and returns true only when the file
     * exists and a single read returns exactly 2 bytes. A missing file or a shorter read leaves
     * the entry untouched, and any exception, including one from the lookup, is caught and
     * reported as false, so the device should already be connected.
     */
    public boolean loadKeyFromDisk(String address)
    {
        boolean isKeyLoaded = false;

        try
        {
            byte[] key = new byte[2];

            String filename = getDataKeyFilename(address);

            File file = getBaseContext().getFileStreamPath(filename);

            if (file.exists() == true)
            {
                try (FileInputStream stream = openFileInput(filename))
                {
                    int size = stream.read(key);

                    if (size == 2)
                    {
                        final LanternDeviceList.LanternDevice lanternDevice =
                                mLanternDeviceList.findLanternDevice(address);
                        lanternDevice.setDataKey(key);

                        isKeyLoaded = true;

                        Log.i(TAG, "Data key is loaded from file - " + filename);
                    }
                }
            }
            else
            {
                Log.w(TAG, "Data key file not found! - " + filename);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            Log.w(TAG, "Data key file not found!");
        }

        return isKeyLoaded;
    }

    /**
     * Writes the key bytes to the app-private per-address file, replacing any earlier content, and
     * returns false on any exception, so the caller broadcasts an empty file name.
     */
    private boolean saveKeyToDisk(byte[] dataKey, String address)
    {
        try
        {
            Log.i(TAG, "Data key is saved to file");

            String filename = getDataKeyFilename(address);

            try (FileOutputStream stream = openFileOutput(filename, Context.MODE_PRIVATE))
            {
                stream.write(dataKey);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Returns true when a key file was present and deletion was requested, and false when no file
     * was found.
     */
    public boolean deleteKeyFile(String address)
    {
        String filename = getDataKeyFilename(address);

        File file = getBaseContext().getFileStreamPath(filename);

        if (file.exists() == true)
        {
            file.delete();

            Log.i(TAG, "Data key is deleted - " + filename);

            return true;
        }
        else
        {
            Log.i(TAG, "Data key to be deleted cannot be found - " + filename);
        }

        return false;
    }

    /**
     * Checks only that the file is present; the key is neither read nor validated here, so
     * loadKeyFromDisk can still fail for an existing file.
     */
    public boolean doKeyFileExist(String address)
    {
        String filename = getDataKeyFilename(address);

        File file = getBaseContext().getFileStreamPath(filename);

        if (file.exists() == true)
        {
            return true;
        }

        return false;
    }

    /**
     * Resumes with a key that is already held, for example after loadKeyFromDisk. It sends the
     * verification packet and turns on sensor reception at once, without waiting for the ack. When
     * the address has no lantern entry, it only logs.
     */
    public void keyVerification(String address)
    {
        Log.i(TAG, "Start key verification");

        final LanternDeviceList.LanternDevice lanternDevice = mLanternDeviceList.findLanternDevice(address);

        if (lanternDevice != null)
        {
            // Start key verification
            sendSecurityKeyVerificationPacket(address);

            // Start getting sensor data
            startGettingSensorData(address);
        }
        else
        {
            Log.i(TAG, "Cannot start key verification as device is disconnected");
        }
    }

    /**
     * Marks the exchange as in progress and enables notifications on the TX characteristic, which
     * is where key data, acks and sensor packets are handled in parseReceivedPacket.
     */
    protected void startExchangeKey(String address)
    {
        Log.i(TAG, "Start key exchange");

        final LanternDeviceList.LanternDevice lanternDevice = mLanternDeviceList.findLanternDevice(address);
        lanternDevice.setKeyExchangeState(LanternDeviceList.KeyExchangeState.STATE_EXCHANGING);

        enableTXNotification(address, true);
    }

    /**
     * Reverses startExchangeKey: the state goes back to STATE_NOT_EXCHANGE and TX notifications
     * are switched off for this device.
     */
    protected void stopExchangeKey(String address)
    {
        Log.i(TAG, "Stop key exchange");

        final LanternDeviceList.LanternDevice lanternDevice = mLanternDeviceList.findLanternDevice(address);
        lanternDevice.setKeyExchangeState(LanternDeviceList.KeyExchangeState.STATE_NOT_EXCHANGE);

        enableTXNotification(address, false);
    }

    /**
     * Returns false both for an address that is not connected and for a handshake that has not yet
     * reached STATE_EXCHANGED, for example one still in STATE_EXCHANGING.
     */
    public boolean isKeyExchanged(String address)
    {
        final LanternDeviceList.LanternDevice lanternDevice = mLanternDeviceList.findLanternDevice(address);
        if (lanternDevice == null)
        {
            return false;
        }

        if (lanternDevice.getKeyExchangeState() == LanternDeviceList.KeyExchangeState.STATE_EXCHANGED)
        {
            return true;
        }

        return false;
    }

    /**
     * The flag is set only when an ID_TIME_SYNC_ACK packet arrives; unknown addresses return
     * false.
     */
    public boolean isTimeSyncCompleted(String address)
    {
        final LanternDeviceList.LanternDevice lanternDevice = mLanternDeviceList.findLanternDevice(address);
        if (lanternDevice == null)
        {
            return false;
        }

        if (lanternDevice.isTimeSyncCompleted())
        {
            return true;
        }

        return false;
    }

    /**
     * Sets the per-device flag that gates ID_RFC_SENSOR_DATA handling; the address must have a
     * lantern entry.
     */
    public void startGettingSensorData(String address)
    {
        final LanternDeviceList.LanternDevice lanternDevice = mLanternDeviceList.findLanternDevice(address);
        lanternDevice.setGetSensorData(true);
    }

    public void stopGettingSensorData(String address)
    {
        final LanternDeviceList.LanternDevice lanternDevice = mLanternDeviceList.findLanternDevice(address);
        lanternDevice.setGetSensorData(false);
    }

    /**
     * Nothing is written when no data key is held; the verification packet is built from the
     * stored key.
     */
    protected void sendSecurityKeyVerificationPacket(String address)
    {
        final LanternDeviceList.LanternDevice lanternDevice = mLanternDeviceList.findLanternDevice(address);

        if (lanternDevice.getDataKey() != null)
        {
            Log.i(TAG, "Send Security Key Verification Packet");

            byte[] packet = mProtocol.createSecurityVerificationPacket(lanternDevice.getDataKey());
            Log.i(TAG, "Packet: " + Utils.byteArrayToHexString(packet));

            writeRXCharacteristic(address, mProtocol.createSecurityVerificationPacket(lanternDevice.getDataKey()));
        }
    }

    protected void sendTimeSynchronizationPacket(String address)
    {
        Log.i(TAG, "Send Time Synchronization Packet");

        // Only the hour (0-23), minute and second in the phone's default time zone are sent, with
        // no date; at 14:05:09 the builder receives 14, 5 and 9.
        Calendar calendar = Calendar.getInstance();

        byte[] packet = mProtocol.createTimeSynchronizationPacket(calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        writeRXCharacteristic(address, packet);
    }

    /**
     * This and the command methods below each build one packet and write it to RX without checking
     * the key state; proximity and auto-off replies come back as acks in parseReceivedPacket.
     */
    public void setMainLightIntensity(String address, int intensity)
    {
        Log.i(TAG, "Send Main Light Control Packet - " + intensity);
        writeRXCharacteristic(address, mProtocol.createMainLightControlPacket(intensity));
    }

    public void setNightLightIntensity(String address, int intensity)
    {
        Log.i(TAG, "Send Night Light Control Packet - " + intensity);
        writeRXCharacteristic(address, mProtocol.createNightLightControlPacket(intensity));
    }

    public void setMorseCodePattern(String address, MorseCodePattern pattern)
    {
        Log.i(TAG, "Send Morse Code Pattern Packet");
        writeRXCharacteristic(address, mProtocol.createMorseCodePatternControlPacket(pattern));
    }

    public void setMainLightFlashingFrequency(String address, int frequency)
    {
        Log.i(TAG, "Send Main Light Flashing Control Packet - " + frequency);
        writeRXCharacteristic(address, mProtocol.createMainLightFlashingControlPacket(frequency));
    }

    public void setProximityOnOff(String address, boolean isOn)
    {
        Log.i(TAG, "Set Proximity On/Off - " + isOn);
        writeRXCharacteristic(address, mProtocol.createProximityOnOffControlPacket(isOn));
    }

    /**
     * The two flags are passed straight to the packet builder to choose whether aux data, sensor
     * data or both are requested.
     */
    public void requestSystemStatus(String address, boolean requestAuxData, boolean requestSensorData)
    {
        Log.i(TAG, "Request System Status");
        writeRXCharacteristic(address, mProtocol.createSystemStatusRequestPacket(requestAuxData, requestSensorData));
    }

    public void setLightAutoOff(String address, LanternStatus.LightAutoOff lightAutoOff)
    {
        Log.i(TAG, "Set Light Auto Off");
        writeRXCharacteristic(address, mProtocol.createLightAutoOffControlPacket(lightAutoOff));
    }
}
