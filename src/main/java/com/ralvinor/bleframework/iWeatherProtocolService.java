/*
 * Runs a BLE service that scans for peripherals, obtains a data key from a connected sensor, and
 * decodes that sensor's advertising broadcasts into weather readings. A client calls
 * startExchangeKey, and the sensor's key packet then arrives through parseReceivedPacket. That
 * method stores the key, writes a timestamp back to the sensor and announces completion. mDataKey
 * is shared state: it is set by the key exchange or by loadKeyFromDisk, and onLeScanBroadcast uses
 * it to decode each advertisement. Results go out as local broadcasts, with the weather data or
 * the key file name as extras.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * This service handles the iWeather communication protocol.
 */
public class iWeatherProtocolService extends BluetoothLeService {

    private final static String TAG = iWeatherProtocolService.class.getSimpleName();

    /**
     * One parser instance serves both the key packets and the sensor broadcasts.
     */
    iWeatherProtocol mProtocol = new iWeatherProtocol();

    /**
     * Set by startExchangeKey and cleared by stopExchangeKey; nothing in this class reads it.
     */
    public boolean mKeyExchanging = false;
    /**
     * Cleared when an exchange starts, and set once a valid key is parsed or a two-byte key file
     * is loaded.
     */
    public boolean mIsKeyExchanged = false;

    /**
     * Assigned only in loadKeyFromDisk, so a key obtained by exchange is saved to disk only if
     * that method ran first.
     */
    private String mDataKeyFile;
    /**
     * Stays null until a key arrives; it is passed to every broadcast decode whatever its state.
     */
    private byte[] mDataKey;

    public final static String ACTION_IWEATHER_CONNECT_COMPLETE =
            "com.ralvinor.bleframework.IWEATHER_CONNECT_COMPLETE";
    public final static String ACTION_IWEATHER_EXCHANGE_KEY_COMPLETE =
            "com.ralvinor.bleframework.IWEATHER_EXCHANGE_KEY_COMPLETE";
    public final static String ACTION_IWEATHER_GET_SENSOR_DATA =
            "com.ralvinor.bleframework.IWEATHER_GET_SENSOR_DATA";

    public final static String EXTRA_DATA_KEY_FILE =
            "com.ralvinor.bleframework.EXTRA_DATA_KEY_FILE";
    public final static String EXTRA_WEATHER_DATA =
            "com.ralvinor.bleframework.EXTRA_WEATHER_DATA";

    protected static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    @Override
    public void onCreate() {
        super.onCreate();
        // Hands the base class a single service UUID and a name pattern as the peripheral filter.
        List<UUID> u = new ArrayList<UUID>();
        u.add(BATTERY_SERVICE_UUID);
        setTargetServiceUUIDs(u);
        setTargetPeripheralRegExpName("sensor_.*");
    }

    public class LocalBinder extends BluetoothLeService.LocalBinder {
        @Override
        public iWeatherProtocolService getService() {
            return iWeatherProtocolService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Sets the shared bound flag under its lock and returns this class's binder, so clients
        // receive the subclass.
        synchronized (mIsBoundLock) {
            mIsBound = true;
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status) {
        // Looks up the device that owns this GATT connection and announces that the iWeather
        // connection is ready.
        BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
        broadcastUpdate(ACTION_IWEATHER_CONNECT_COMPLETE, device);
    }

    // Process the exchanged key
    @SuppressLint("SimpleDateFormat")
    @Override
    protected void parseReceivedPacket(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        Log.d(TAG, "parseReceivedPacket");

        // Only values from the TX characteristic are treated as key packets, and a packet that
        // fails validation is dropped without any broadcast.
        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();

            iWeatherProtocol.SecurityKeyData data = mProtocol.parseSecurityKeyDataPacket(value);

            if (data.mValid) {
                mDataKey = data.mDataKey;
                boolean isSaved = saveKeyToDisk(mDataKey);

                // The key counts as exchanged even if saving it to disk failed.
                mIsKeyExchanged = true;

                try {
                    // Echoes the phone's time to the sensor, for example as 17 ASCII bytes in the
                    // dd:MM:yy HH:mm:ss layout.
                    SimpleDateFormat s = new SimpleDateFormat("dd:MM:yy HH:mm:ss");
                    String timestamp = s.format(new Date());
                    byte[] timestamp_byte = timestamp.getBytes("US-ASCII");
                    String address = mDeviceList.findDeviceService(gatt).getAddress();
                    writeRXCharacteristic(address, timestamp_byte);
                }catch(Exception e){
                    // A failed timestamp write is only logged, and the completion broadcast below
                    // still goes out.
                    Log.e(TAG, "Timestamp is not written", e);
                }

                if(isSaved) {
                    broadcastUpdateDataKey(ACTION_IWEATHER_EXCHANGE_KEY_COMPLETE, mDataKeyFile);
                }else{
                    // An empty file name in the extra tells receivers the key was not persisted.
                    broadcastUpdateDataKey(ACTION_IWEATHER_EXCHANGE_KEY_COMPLETE, "");
                }
            }
        }
    }

    @Override
    protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.i(TAG, "Found Device: "+device.getName());
        broadcastUpdate(ACTION_FOUND_DEVICE, device);
        broadcastUpdate(ACTION_RSSI, device, rssi);
    }

    @Override
    protected void onLeScanBroadcast(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(TAG, "onLeScanBroadcast");

        // A null result or a result that fails validation is only logged, and only valid data is
        // broadcast.
        WeatherData wd = mProtocol.parseSensorDataBroadcast(scanRecord,mDataKey);

        if(wd != null && wd.isValid())
        {
            Log.i(TAG, "Received broadcast data from iWeather");
            Log.i(TAG, "Current Temperature: "+wd.getTemperatureCurrent().getValue());

            broadcastUpdateWeatherData(ACTION_IWEATHER_GET_SENSOR_DATA,wd);
        }
        else if(wd == null)
        {
            Log.i(TAG, "wd is NULL");
        }
        else if(!wd.isValid())
        {
            Log.i(TAG, "wd is not valid");
        }
    }

    protected void broadcastUpdateDataKey(final String action, String file) {
        // Sent through LocalBroadcastManager, so only receivers in this app process get it.
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA_KEY_FILE, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void broadcastUpdateWeatherData(final String action, WeatherData weatherData) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_WEATHER_DATA, weatherData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void loadKeyFromDisk(String file) {
        byte[] buffer = new byte[2];
        try {
            // The name is kept even when the file is missing, so a later exchange saves the key
            // under it.
            mDataKeyFile = file;
            File keyFile = getBaseContext().getFileStreamPath(file);
            if (keyFile.exists()) {
                try (FileInputStream inStream = openFileInput(file)) {
                    // Reads at most two bytes and accepts only exactly two; a shorter file leaves
                    // the current key and flag unchanged.
                    int len = inStream.read(buffer);
                    if (len == 2) {
                        mDataKey = buffer;
                        mIsKeyExchanged = true;
                        Log.i(TAG, "Data key is loaded from file");
                    }
                }
            } else {
                Log.w(TAG, "Data key file not found!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Data key file not found!");
        }
    }

    private boolean saveKeyToDisk(byte[] key) {
        // Returns false when no file name has been set or when the write throws. Otherwise it
        // replaces the private file's contents with the key.
        if (null == mDataKeyFile) {
            Log.w(TAG, "No file to save data key");
            return false;
        }
        try {
            try (FileOutputStream outStream = openFileOutput(mDataKeyFile, Context.MODE_PRIVATE)) {
                outStream.write(key);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void startExchangeKey(String address){
        // Enabling TX notifications lets the sensor's key packet reach parseReceivedPacket.
        mIsKeyExchanged = false;
        mKeyExchanging = true;
        enableTXNotification(address, true);
    }

    public void stopExchangeKey(String address){
        mKeyExchanging = false;
        // Turns off TX notifications, so later key packets no longer arrive, but a key already
        // received is kept.
        enableTXNotification(address, false);
    }
}
