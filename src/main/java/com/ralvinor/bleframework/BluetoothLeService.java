/*
 * Runs BLE work for an in-process client: scanning filtered by a name regular expression and
 * required service UUIDs, several GATT connections tracked in mDeviceList, and a timed on/off
 * broadcast scan. Results go out as LocalBroadcastManager intents, but only while a client is
 * bound. They also go to protected hooks that subclasses override, such as onLeScanPeripheral,
 * onMatchServicesDiscovered and parseReceivedPacket. initialize() must succeed before scanning or
 * connect(). A connection moves from CONNECTING to CONNECTED, then to DISCONNECTING through
 * disconnect(), and the ACL-disconnected receiver finishes it at DISCONNECTED. The mDeviceList
 * monitor guards connection state, and mIsBoundLock guards scanning and the bound flag.
 */
package com.ralvinor.bleframework;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.annotation.RequiresPermission;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

/**
 * The annotation only affects lint; at run time the SDK_INT checks below still choose between the
 * legacy startLeScan path and the BluetoothLeScanner path.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Framework handles filled in by initialize() and cleared by Uninitialize(); isInitialized()
     * is true only while the manager and adapter are set, and on Lollipop and later the scanner as
     * well.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLEScanner;
    private List<ScanFilter> mScanFilter;
    private ScanSettings mScanSettings;

    /**
     * Per-address table of devices. Each entry holds the BluetoothDevice, its BluetoothGatt,
     * connection state, service-discovery state and a pending-disconnect flag. The list object is
     * also the monitor that the GATT callbacks, connect(), disconnect(), close() and the ACL
     * receiver synchronize on, so their checks and updates of an entry cannot interleave.
     */
    protected BluetoothDeviceList mDeviceList = new BluetoothDeviceList(4);

    /**
     * Actions are sent only through LocalBroadcastManager, so only receivers registered with it in
     * this process see them, and every send is skipped while no client is bound.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.ralvinor.bleframework.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.ralvinor.bleframework.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_SCANNING_DEVICE =
            "com.ralvinor.bleframework.ACTION_SCANNING_DEVICE";
    public static final String ACTION_SCANNING_STOPPED =
            "com.ralvinor.bleframework.ACTION_SCANNING_STOPPED";
    public static final String ACTION_FOUND_DEVICE =
            "com.ralvinor.bleframework.ACTION_FOUND_DEVICE";
    public final static String ACTION_RSSI =
            "com.ralvinor.bleframework.ACTION_RSSI";
    public final static String ACTION_DEVICE_DOES_NOT_SUPPORT_UART =
            "com.ralvinor.bleframework.DEVICE_DOES_NOT_SUPPORT_UART";
    public final static String ACTION_GATT_CONNECTION_STATUS_133 =
            "com.ralvinor.bleframework.ACTION_GATT_CONNECTION_STATUS_133";
    public final static String ACTION_GATT_SCANNING_FAIL =
            "com.ralvinor.bleframework.ACTION_GATT_SCANNING_FAIL";
    /**
     * EXTRA_DEVICE_NAME can be null in the two-argument and RSSI broadcasts when the device has no
     * cached name; only the localName overloads fall back to an advertised name. EXTRA_RSSI
     * carries the value from onReadRemoteRssi, and EXTRA_SCAN_ERR_CODE carries the ScanCallback
     * error code.
     */
    public static final String EXTRA_DEVICE_NAME =
            "com.ralvinor.bleframework.EXTRA_DEVICE_NAME";
    public static final String EXTRA_DEVICE_ADDRESS =
            "com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DFU_MODE =
            "com.ralvinor.bleframework.EXTRA_DFU_MODE";
    public final static String EXTRA_RSSI =
            "com.ralvinor.bleframework.EXTRA_RSSI";
    public final static String EXTRA_SCAN_ERR_CODE =
            "com.ralvinor.bleframework.EXTRA_SCAN_ERR_CODE";

    /**
     * Besides the timing log in onServicesDiscovered, this constant gates the block in
     * onConnectionStateChange that starts service discovery, so with it false no connection would
     * ever discover services.
     */
    private static final boolean CALC_DISCOVERY_TIME = true;
    /**
     * One field shared by all connections: it is written by each discovery thread and read in
     * onServicesDiscovered. When two devices discover at once, the logged time is measured from
     * whichever started later.
     */
    private long startDiscoverTime = 0;
    /**
     * Set to System.currentTimeMillis() when connect() starts a connection, and reset to 0 when a
     * GATT or ACL disconnect is processed.
     */
    protected long mLastConnectionTimestamp;
    /**
     * SystemClock.elapsedRealtime() of the last batch that was processed. Starting at 0 lets the
     * first batch through, because 0 is never greater than now minus the report delay plus 5 once
     * the device has been up a while.
     */
    private long mLastBatchTimestamp;

    /**
     * Defaults for the two-argument enableTXNotification and writeRXCharacteristic. Data is
     * written to RX_CHAR_UUID, notifications come from TX_CHAR_UUID, and both sit in
     * RX_SERVICE_UUID. CCC_DESC_UUID is the descriptor whose value is set to turn those
     * notifications on or off.
     */
    protected static final UUID RX_SERVICE_UUID = UUID.fromString("00005301-0000-0041-4c50-574953450000");
    protected static final UUID RX_CHAR_UUID = UUID.fromString("00005302-0000-0041-4c50-574953450000");
    protected static final UUID TX_CHAR_UUID = UUID.fromString("00005303-0000-0041-4c50-574953450000");
    protected static final UUID CCC_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * mPeripheralScanning records whether a peripheral scan is meant to be running; close() reads
     * it to decide whether to stop one. mPeripheralKeepScanning decides whether the first matching
     * result stops the scan. The broadcast pair plays the same roles for the timed broadcast scan,
     * and mBroadcastScanning also decides whether each tick reposts itself.
     */
    public boolean mPeripheralScanning = false;
    public boolean mPeripheralKeepScanning = false;
    public boolean mBroadcastScanning = false;
    public boolean mBroadcastKeepScanning = false;

    /**
     * Null turns UUID filtering off in both scan paths and in onServicesDiscovered. A list
     * requires every UUID in it: for [A, B], a device offering A and C is rejected, and one
     * offering A, B and C is accepted.
     */
    protected List<UUID> mTargetServiceUUIDs = null;
    /**
     * String.matches needs the whole name to match, so "Sensor.*" accepts "Sensor-01" but not
     * "MySensor". The default ".*" accepts any name, but results whose name cannot be resolved are
     * still rejected in the peripheral scan paths.
     */
    protected String mTargetPeripheralRegExpName = ".*";

    /**
     * True after initialize(); the next startScanningPeripheral logs the device's build data once
     * and may do an extra start/stop before clearing it.
     */
    protected boolean mFirstScan = true;

    /**
     * Static, so it is shared by every instance in the process. Every outgoing broadcast reads it
     * under mIsBoundLock.
     */
    protected static boolean mIsBound = false;
    protected Object mIsBoundLock = new Object();

    /**
     * Calls discoverServices on a fresh thread after a 600 ms sleep, so the GATT callback thread
     * is not held for that wait. An interrupt only prints a stack trace and discovery still goes
     * ahead. A false return from discoverServices is only logged, which leaves the entry marked as
     * discovering until onServicesDiscovered arrives.
     */
    private class DiscoverServiceRunnable implements Runnable {
        private BluetoothGatt mGatt = null;

        public DiscoverServiceRunnable(BluetoothGatt gatt) {
            mGatt = gatt;
        }

        public void run() {
            if (mGatt != null) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                boolean ret = mGatt.discoverServices();
                startDiscoverTime = System.currentTimeMillis();
                Log.i(TAG, "Attempting to start service discovery:" +
                        ret);
            }
        }
    }

    /**
     * Every callback except onCharacteristicRead on failure takes the mDeviceList monitor first. A
     * callback therefore waits for connect(), disconnect() or close() to finish with the table
     * before it looks up its gatt.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = null;

            synchronized (mDeviceList) {
                String intentAction;
                Log.i(TAG, "onConnectionStateChange mBluetoothGatt = " + gatt);
                // The device is looked up from the entry for this gatt and stays null when the
                // gatt is not in the table; the two branches below only log which case applies.
                if (mDeviceList != null && mDeviceList.findDeviceService(gatt) != null) {
                    device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                } else {
                    if (mDeviceList == null) {
                        Log.e(TAG, "onConnectionStateChange mDeviceList is null");
                    } else if (mDeviceList.findDeviceService(gatt) == null){
                        Log.e(TAG, "onConnectionStateChange getDeviceNumber():" + mDeviceList.getDeviceNumber());
                        Log.e(TAG, "onConnectionStateChange mDeviceList.findDeviceService(gatt) is null");
                    }
                }

                Log.i(TAG, "onConnectionStateChange status:" + status + " ,newState:" + newState);
                // Status 133 is checked before newState: whatever state it comes with, it goes to
                // onStateChange, which by default closes an entry still CONNECTING and reports it
                // disconnected.
                if (status == 133) {
                    Log.i(TAG, "Android reports 133 error status");
                    onStateChange(gatt, status, newState);
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    intentAction = ACTION_GATT_CONNECTED;
                    Log.i(TAG, "Connected to GATT server.");
                    onConnected(gatt);
                    // Attempts to discover services after successful connection.
                    if (mDeviceList.findDeviceService(gatt).getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_CONNECTING && !mDeviceList.findDeviceService(gatt).getIsPendingDisconnect()) {
                        // ACTION_GATT_CONNECTED goes out only on the step from CONNECTING to
                        // CONNECTED with no pending disconnect, so a repeated connected callback
                        // for the same gatt is not broadcast twice.
                        mDeviceList.setConnectionState(gatt, BluetoothDeviceList.ConnectionState.STATE_CONNECTED);
                        broadcastUpdate(intentAction, device);
                    }

                    // An earlier disconnect() made while CONNECTING only set the pending flag. The
                    // entry is marked CONNECTED first because disconnect() postpones CONNECTING
                    // entries again; once it is CONNECTED, disconnect() can call gatt.disconnect()
                    // if discovery is not marked running. disconnect() re-enters the mDeviceList
                    // monitor, which Java intrinsic locks allow, and it walks every entry, not
                    // only this one.
                    if (mDeviceList.findDeviceService(gatt) != null &&
                            mDeviceList.findDeviceService(gatt).getIsPendingDisconnect()) {
                        Log.d(TAG, "onConnectionStateChange schedule disconnect() ");
                        mDeviceList.setConnectionState(gatt, BluetoothDeviceList.ConnectionState.STATE_CONNECTED);
                        disconnect();
                    } else {
                        if (CALC_DISCOVERY_TIME) {
                            // The discovering state is set before the thread starts. A
                            // disconnect() that arrives during the 600 ms delay is then postponed
                            // and carried out at the end of onServicesDiscovered instead of racing
                            // the discovery call.
                            mDeviceList.setServiceDiscoveredState(gatt, BluetoothDeviceList.DiscoveringServiceState.STATE_DISCOVERING_SERVICE);

                            DiscoverServiceRunnable discoverServiceRunnable = new DiscoverServiceRunnable(gatt);
                            Thread serviceThread = new Thread(discoverServiceRunnable);
                            serviceThread.start();
                        }
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // onStateChange by default acts only on entries still CONNECTING. For an entry
                    // that was CONNECTED or DISCONNECTING, the move to DISCONNECTED and its
                    // broadcast come from the ACL-disconnected receiver.
                    intentAction = ACTION_GATT_DISCONNECTED;
                    Log.i(TAG, "Disconnected from GATT server.");
                    onStateChange(gatt, status, newState);
                    mLastConnectionTimestamp = 0;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (mDeviceList) {
                // On failure the status is only logged, but onDiscoveredService, the state update
                // and the pending-disconnect check below still run.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (CALC_DISCOVERY_TIME) {
                        long time = System.currentTimeMillis() - startDiscoverTime;
                        Log.i(TAG, "onServicesDiscovered time consumed = " + time + "ms");
                        Log.i(TAG, "onServicesDiscovered mBluetoothGatt = " + gatt );
                    }

                    List<BluetoothGattService> serviceList = getSupportedGattServices(gatt);
                    Log.i(TAG, "Discovered GATT services of the device");
                    for (BluetoothGattService listService : serviceList) {
                        UUID uuid = listService.getUuid();
                        Log.i(TAG, "Supported GATT service UUID:" + uuid.toString());
                    }

                    // The outer loop stops at the first target UUID that no discovered service
                    // carries. With targets [A, B] and services [A, C], B fails, so
                    // onMatchServicesDiscovered is not called. An empty target list skips the loop
                    // and counts as a match.
                    if (mTargetServiceUUIDs!=null) {
                        boolean isAllMatch = true;

                        ListIterator<UUID> it = mTargetServiceUUIDs.listIterator();
                        while (it.hasNext()) {
                            UUID serviceUUID = it.next();
                            boolean isMatch = false;
                            for (BluetoothGattService listService : serviceList) {
                                UUID uuid = listService.getUuid();
                                if (uuid.equals(serviceUUID)) {
                                    Log.i(TAG, "Matched GATT service UUID:" + uuid.toString());
                                    isMatch = true;
                                    break;
                                }
                            }
                            if (!isMatch) {
                                isAllMatch = false;
                                break;
                            }
                        }
                        if (isAllMatch) {
                            Log.i(TAG, "Matched all Service UUID");
                            onMatchServicesDiscovered(gatt, status);
                        }
                    } else {
                        onMatchServicesDiscovered(gatt, status);
                    }
                } else {
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                }
                // Runs for success and failure alike. DISCOVERED is recorded before the pending
                // check, so the disconnect() below no longer postpones this entry and calls
                // gatt.disconnect() on it.
                onDiscoveredService(gatt);
                mDeviceList.setServiceDiscoveredState(gatt, BluetoothDeviceList.DiscoveringServiceState.STATE_DISCOVERED_SERVICE);
                if (mDeviceList.findDeviceService(gatt) != null &&
                        mDeviceList.findDeviceService(gatt).getIsPendingDisconnect()) {
                    Log.d(TAG, "onServicesDiscovered schedule disconnect() ");
                    disconnect();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only successful reads reach parseReceivedPacket, so a failed read from
            // readCharacteristic produces no callback to subclasses.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (mDeviceList) {
                    parseReceivedPacket(gatt, characteristic);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications enabled through enableTXNotification arrive here. Holding the
            // mDeviceList monitor runs parseReceivedPacket one packet at a time, without
            // overlapping connection-state changes.
            synchronized (mDeviceList) {
                parseReceivedPacket(gatt, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // The RSSI is broadcast only when the gatt maps to a tracked device; otherwise it is
            // only logged.
            synchronized (mDeviceList) {
                Log.d(TAG, "Remote RSSI: "+rssi);
                BluetoothDevice device = null;
                if (mDeviceList != null && mDeviceList.findDeviceService(gatt) != null) {
                    device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
                } else {
                    if (mDeviceList == null) {
                        Log.e(TAG, "onReadRemoteRssi mDeviceList is null");
                    } else if (mDeviceList.findDeviceService(gatt) == null){
                        Log.e(TAG, "onReadRemoteRssi getDeviceNumber():" + mDeviceList.getDeviceNumber());
                        Log.e(TAG, "onReadRemoteRssi mDeviceList.findDeviceService(gatt) is null");
                    }
                }
                if (device != null) {
                    broadcastUpdate(ACTION_RSSI, device, rssi);
                }
            }
        }
    };

    /**
     * Called inside the mDeviceList monitor before the entry is moved to CONNECTED. An override
     * therefore still sees the CONNECTING state and must not wait on another thread that needs
     * that lock.
     */
    protected void onConnected(BluetoothGatt gatt) {
        Log.i(TAG, "Invoke default onConnected");
    }

    /**
     * Called from the ACL receiver while the entry still holds its previous state, just before it
     * is reset to DISCONNECTED.
     */
    protected void onDisconnected(BluetoothGatt gatt) {
        Log.i(TAG, "Invoke default onDisconnected");
    }


    /**
     * By default a link that never came up (a failed direct connect) is ended here, since no ACL
     * event follows it: its GATT client is closed and the entry marked DISCONNECTED, so a later
     * connect() for the address can start again.
     */
    protected void onStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(TAG, "Invoke default onConnectionStateChange");
        BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(gatt);
        if (deviceService != null && deviceService.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_CONNECTING) {
            gatt.close();
            deviceService.setConnectionState(BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
            broadcastUpdate(ACTION_GATT_DISCONNECTED, deviceService.getBluetoothDevice());
        }
    }

    /**
     * Called after every discovery result, successful or not, before the entry is marked
     * DISCOVERED.
     */
    protected void onDiscoveredService(BluetoothGatt gatt) {
        Log.i(TAG, "Invoke default onDiscoveredService");
    }

    /**
     * Called only when discovery succeeded and the services include every UUID in
     * mTargetServiceUUIDs, or when that list is null. This is the point where enableTXNotification
     * and writeRXCharacteristic can find their service.
     */
    protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.i(TAG, "Invoke default onMatchServicesDiscovered");
    }

    /**
     * Dropped, not queued, while unbound. The lock keeps onUnbind from clearing the flag halfway
     * through; LocalBroadcastManager.sendBroadcast only queues the intent for the main thread, so
     * receivers do not run inside this lock.
     */
    protected void broadcastUpdate(final String action, final BluetoothDevice device) {
        synchronized (mIsBoundLock) {
            if (!mIsBound) {
                Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:" + action);
                return;
            }

            final Intent intent = new Intent(action);
            intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
            intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    protected void broadcastUpdate(final String action, final BluetoothDevice device, final String localName) {
        broadcastUpdate(action, device, localName, false);
    }

    /**
     * When the system has no name for the device, the advertised localName is sent instead: a
     * device whose getName() is null, with localName "Tag", is broadcast as "Tag". The DFU flag is
     * always included, and it is false through the three-argument overload.
     */
    protected void broadcastUpdate(final String action, final BluetoothDevice device, final String localName, final boolean isDfuMode) {
        synchronized (mIsBoundLock) {
            if (!mIsBound) {
                Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:" + action);
                return;
            }

            final Intent intent = new Intent(action);
            String deviceName = device.getName();
            if (deviceName == null) {
                deviceName = localName;
            }
            intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_DFU_MODE, isDfuMode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Same as the two-argument form, with the value added under EXTRA_RSSI.
     */
    protected void broadcastUpdate(final String action, final BluetoothDevice device, final int value) {
        synchronized (mIsBoundLock) {
            if (!mIsBound) {
                Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:" + action);
                return;
            }

            final Intent intent = new Intent(action);
            intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
            intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
            intent.putExtra(EXTRA_RSSI, value);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Carries no device, only the scan error code under EXTRA_SCAN_ERR_CODE; used by onScanFailed.
     */
    protected void broadcastUpdate(final String action, final int scanErrorCode) {
        synchronized (mIsBoundLock) {
            if (!mIsBound) {
                Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:" + action);
                return;
            }

            final Intent intent = new Intent(action);
            intent.putExtra(EXTRA_SCAN_ERR_CODE, scanErrorCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Hands the bound client this service instance directly, so it works only for clients in the
     * same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        synchronized (mIsBoundLock) {
            mIsBound = true;
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");

        synchronized (mIsBoundLock) {
            mIsBound = false;
        }

        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log.i(TAG, "onRebind");
        synchronized (mIsBoundLock) {
            mIsBound = true;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    protected void setTargetPeripheralRegExpName(String regExp) {
        mTargetPeripheralRegExpName = regExp;
    }

    protected void setTargetServiceUUIDs(List<UUID> list) {
        mTargetServiceUUIDs = list;
    }

    /**
     * The manager is fetched only once, but the adapter and scanner are fetched again on every
     * call. A false return leaves some handles set, and isInitialized() then decides whether the
     * service can be used.
     */
    public boolean initialize() {
        Log.d(TAG, "initialize()");
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // The scan callback is created once and kept even by Uninitialize(), so a later
        // initialize() reuses the same object, and stopScan can still match it to an earlier
        // startScan.
        if (mScanCallback==null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initScanCallback();
            if (mScanCallback == null) {
                Log.e(TAG, "Unable to init scan callback");
                return false;
            }
        }

        // On kitkat, we don't init scanner and its filters
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //do nothing
        } else {
            mBluetoothLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothLEScanner == null) {
                Log.e(TAG, "Uanble to obtain BluetoothLeScanner");
                return false;
            }

            // Low-latency mode with no report delay set. mScanFilter is null, so startScan applies
            // no filter and every advertisement reaches processScanResult for name and UUID
            // filtering.
            ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            mScanSettings = builder.build();

            mScanFilter = null;
        }

        mFirstScan = true;
        return true;
    }

    /**
     * Only drops references: no scan is stopped and no GATT is closed here, so callers that need
     * those call stopScanningPeripheral() and close() first. mScanCallback is kept.
     */
    protected void Uninitialize() {
        Log.d(TAG, "Uninitialize()");
        if (mBluetoothManager != null) {
            mBluetoothManager = null;
        }

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter = null;
        }

        if (mBluetoothLEScanner != null) {
            mBluetoothLEScanner = null;
            mScanSettings = null;
            mScanFilter = null;
        }
    }

    /**
     * On Lollipop and later the scanner is also required, because startScanningPeripheral uses it;
     * before that, the adapter's startLeScan is used and only the manager and adapter are needed.
     */
    public boolean isInitialized() {

        // On kitkat, we don't init scanner and its filters
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mBluetoothManager == null || mBluetoothAdapter == null) {
                return false;
            }
        } else {
            if (mBluetoothManager == null || mBluetoothAdapter == null ||
                    mBluetoothLEScanner ==null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Calls the method named refresh on the BluetoothGatt through reflection, since it is not in
     * the public API. If the method is missing, getMethod throws and the exception is caught, so
     * any failure is logged and reported as false. connect() ignores the result.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return ((Boolean) refreshMethod.invoke(gatt, new Object[0]))
                        .booleanValue();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * A true result only means a connection attempt was started; the outcome arrives in
     * onConnectionStateChange. The attempt is refused when the service is not initialized, the
     * address is null, or the address already has an entry in any state other than DISCONNECTED.
     */
    public boolean connect(final String address) {
        Log.d(TAG, "connect() " + this);

        synchronized (mDeviceList) {
            if (!isInitialized()) {
                Log.w(TAG, "Unable to connect. Service are not initialized");
                return false;
            }

            if (address == null) {
                Log.w(TAG, "Unable to connect. Unspecified address provided");
                return false;
            }

            // A DISCONNECTED entry is removed so that addDevice below does not leave two entries
            // for one address.
            if (mDeviceList.hasDevice(address)) {
                if (mDeviceList.findDeviceService(address).getConnectionState() != BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
                    Log.w(TAG, "Unable to connect. device address:" + address + " already made connection with ConnectionState:" + mDeviceList.findDeviceService(address).getConnectionState());
                    return false;
                } else {
                    mDeviceList.removeDevice(address);
                }
            }

            // getRemoteDevice throws IllegalArgumentException for an address that is not in valid
            // form, and that exception reaches the caller of connect().
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "Unable to connect. Device not found.");
                return false;
            }

            Log.d(TAG, "Trying to create a new connection to "+ device.getName());
            // autoConnect false requests a direct connection. The callback cannot act on this gatt
            // before addDevice and setConnectionState run, because it waits on the mDeviceList
            // monitor that connect() still holds.
            BluetoothGatt gatt = device.connectGatt(BluetoothLeService.this, false, mGattCallback);

            refreshDeviceCache(gatt);
            Log.d(TAG, "connectGatt gatt= " + gatt);
            mDeviceList.addDevice(address, device, gatt);
            mDeviceList.setConnectionState(address, BluetoothDeviceList.ConnectionState.STATE_CONNECTING);
            mLastConnectionTimestamp = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * Disconnects every device in the list. A device that is still connecting or discovering is
     * only flagged pending and keeps its state; the GATT callbacks run the disconnect later. The
     * others get gatt.disconnect() and are marked DISCONNECTING; the ACL receiver completes the
     * move to DISCONNECTED. An entry already DISCONNECTED gets no ACL event, so it is left as it is.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect() "+this);

        if (!isInitialized()) {
            Log.w(TAG, "Unable to disconnecct. Service are not initialized");
            return;
        }

        int i;
        if (mDeviceList != null) {
            synchronized (mDeviceList) {
                // The count is read once. Postponed entries are skipped with continue; only
                // entries on which gatt.disconnect() was called reach the state reset at the end
                // of the loop.
                int deviceNumber = mDeviceList.getDeviceNumber();
                for (i=0; i<deviceNumber; i++) {
                    BluetoothDeviceList.DeviceService deviceService = mDeviceList.getDeviceSeviceByIndex(i);
                    if (deviceService != null) {
                        if (deviceService.getConnectionState() == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
                            continue;
                        }
                        BluetoothGatt gatt = deviceService.getBluetoothGatt();
                        if (gatt != null &&
                                (deviceService.getServiceDiscoveredState() != BluetoothDeviceList.DiscoveringServiceState.STATE_DISCOVERING_SERVICE) &&
                                (deviceService.getConnectionState() != BluetoothDeviceList.ConnectionState.STATE_CONNECTING) ) {
                            gatt.disconnect();
                            Log.w(TAG, "call gatt.disconnect() ");
                        } else {
                            deviceService.setIsPendingDisconnect(true);
                            Log.w(TAG, "postpone disconnect() ServiceDiscoveredState=" + deviceService.getServiceDiscoveredState() + ", ConnectionState=" + deviceService.getConnectionState());
                            continue;
                        }
                    }

                    // Discovery state and the pending flag are reset here, so a later connect()
                    // for the address starts clean. DISCONNECTED is set only by the ACL receiver
                    // when the link drops.
                    mDeviceList.setConnectionState(i, BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING);
                    mDeviceList.setServiceDiscoveredState(i, BluetoothDeviceList.DiscoveringServiceState.STATE_NOT_STARTED);
                    mDeviceList.setIsPendingDisconnect(i, false);
                }
            }
        }
    }

    /**
     * Stops a running peripheral scan, then closes every GATT client and removes its entry without
     * waiting for disconnect callbacks. It takes the mDeviceList monitor and then mIsBoundLock
     * inside stopScanningPeripheral, the same order that the broadcast scan callback uses.
     */
    public void close() {
        Log.w(TAG, "close() " + this);

        synchronized (mDeviceList) {
            Log.d(TAG,"close() mPeripheralScanning=" + mPeripheralScanning);
            if (mPeripheralScanning) {
                stopScanningPeripheral();
            }
            try {
                if (mDeviceList != null) {
                    int deviceNumber = mDeviceList.getDeviceNumber();
                    // Walks from the end because removeDeviceByIndex shifts later entries down.
                    // With three entries it removes index 2, then 1, then 0, and each index still
                    // points at an entry not yet visited.
                    for (int i = deviceNumber - 1; i >= 0; i--) {
                        BluetoothDeviceList.DeviceService deviceService = mDeviceList.getDeviceSeviceByIndex(i);
                        if (deviceService != null) {
                            BluetoothGatt gatt = deviceService.getBluetoothGatt();
                            if (gatt != null) {
                                Log.w(TAG, "gatt.close() " + deviceService.getBluetoothDevice().toString());
                                gatt.close();
                            }

                            mDeviceList.removeDeviceByIndex(i);
                        }
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "Null pointer is found during closing Gatt server");
                if (mDeviceList != null) {
                    int deviceNumber = mDeviceList.getDeviceNumber();
                    for (int i = deviceNumber - 1; i >= 0; i--) {
                        mDeviceList.removeDeviceByIndex(i);
                    }
                }
            } catch (Exception e) {
                if (mDeviceList != null) {
                    int deviceNumber = mDeviceList.getDeviceNumber();
                    for (int i = deviceNumber - 1; i >= 0; i--) {
                        mDeviceList.removeDeviceByIndex(i);
                    }
                }
            }
        }

        Log.w(TAG, "All device connection closed");
    }

    /**
     * A no-op for an unknown address. The value arrives in onCharacteristicRead and reaches
     * parseReceivedPacket only when the read succeeded.
     */
    protected void readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        if (mDeviceList.hasDevice(address)) {
            mDeviceList.findDeviceService(address).getBluetoothGatt().readCharacteristic(characteristic);
        }
    }

    private void showErrorMessage(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Two steps are needed for notifications: setCharacteristicNotification only routes them to
     * this gatt locally, and writing the descriptor value asks the peripheral to send them. A
     * missing service or characteristic sends ACTION_DEVICE_DOES_NOT_SUPPORT_UART and returns
     * false.
     */
    protected boolean enableTXNotification(String address, String serviceUUID, String characteristicsUUID, String descriptorUUID, boolean enable)
    {
        if (!mDeviceList.hasDevice(address)) {
            return false;
        }

        BluetoothDevice device = mDeviceList.findDeviceService(address).getBluetoothDevice();
        BluetoothGatt gatt = mDeviceList.findDeviceService(address).getBluetoothGatt();
        BluetoothGattService RxService = gatt.getService(UUID.fromString(serviceUUID));
        if (RxService == null) {
            showErrorMessage("Rx service not found!");
            broadcastUpdate(ACTION_DEVICE_DOES_NOT_SUPPORT_UART, device);
            return false;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(UUID.fromString(characteristicsUUID));
        if (TxChar == null) {
            showErrorMessage("Tx charateristic not found!");
            broadcastUpdate(ACTION_DEVICE_DOES_NOT_SUPPORT_UART, device);
            return false;
        }
        gatt.setCharacteristicNotification(TxChar,enable);

        // The service and characteristic are stored on the device entry before the descriptor
        // write, so they are recorded even if that write is later refused.
        mDeviceList.findDeviceService(address).setRxService(RxService);
        mDeviceList.findDeviceService(address).setTxCharacteristic(TxChar);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(UUID.fromString(descriptorUUID));
        if (enable) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        // The result only says whether the write was started; the peripheral's acknowledgement
        // comes in a later GATT callback.
        return (gatt.writeDescriptor(descriptor));
    }

    protected boolean enableTXNotification(String address, boolean enable) {
        return  enableTXNotification(address, RX_SERVICE_UUID.toString(),
                TX_CHAR_UUID.toString(), CCC_DESC_UUID.toString(), enable);
    }

    /**
     * Looks up the service and characteristic on each call and sends the whole array in one write.
     * A missing service or characteristic sends ACTION_DEVICE_DOES_NOT_SUPPORT_UART and returns
     * false.
     */
    protected boolean writeRXCharacteristic(String address, String serviceUUID, String characteristicsUUID, byte[] value)
    {
        if (!mDeviceList.hasDevice(address)) {
            return false;
        }

        BluetoothDevice device = mDeviceList.findDeviceService(address).getBluetoothDevice();
        BluetoothGatt gatt = mDeviceList.findDeviceService(address).getBluetoothGatt();
        BluetoothGattService RxService = gatt.getService(UUID.fromString(serviceUUID));
        if (RxService == null) {
            showErrorMessage("Rx service not found!");
            broadcastUpdate(ACTION_DEVICE_DOES_NOT_SUPPORT_UART, device);
            return false;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(UUID.fromString(characteristicsUUID));
        if (RxChar == null) {
            showErrorMessage("Rx charateristic not found!");
            broadcastUpdate(ACTION_DEVICE_DOES_NOT_SUPPORT_UART, device);
            return false;
        }

        // Builds the debug line byte by byte. %02x on a byte prints its unsigned form, so {0x01,
        // (byte) 0xAB} logs "0x01 0xab ".
        String hexStr = "";
        for (int i=0; i<value.length; i++) {
            hexStr += String.format("0x%02x ", value[i]);
        }
        Log.d(TAG, "NUS writes: " + hexStr);

        RxChar.setValue(value);
        // True means the write was queued. A second write issued before the first completes is
        // normally refused by the platform, so callers pace their writes.
        boolean status = gatt.writeCharacteristic(RxChar);
        Log.d(TAG, "writeCharacteristic status = " + status);

        return status;
    }

    protected boolean writeRXCharacteristic(String address, byte[] value) {
        return writeRXCharacteristic(address, RX_SERVICE_UUID.toString(),
                RX_CHAR_UUID.toString(), value);
    }

    /**
     * Returns the services cached by the last discovery on this gatt, so its list is only useful
     * after onServicesDiscovered.
     */
    protected List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gatt) {
        return gatt.getServices();
    }

    // Received data will be given in this method
    // Subclass should implement it
    protected void parseReceivedPacket(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * Runs under mIsBoundLock, so it cannot interleave with stopScanningPeripheral or the
     * broadcast-scan tick. It returns false without scanning if the adapter or the Lollipop
     * scanner is missing, or if Bluetooth is off.
     */
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH})
    public boolean startScanningPeripheral(boolean keepScanning) {
        synchronized (mIsBoundLock) {
            if (mBluetoothAdapter == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothLEScanner == null) {
                    Log.w(TAG, "BluetoothLEScanner not initialized");
                    return false;
                }
            }

            if (!mBluetoothAdapter.isEnabled()) {
                Log.d(TAG,"Bluetooth is not enabled");
                return false;
            }

            boolean successStartScan = false;

            // The first scan after initialize() logs the build data. For one specific manufacturer
            // string, it also starts and at once stops a scan with the same callback before the
            // real start below.
            if (mFirstScan) {
                String manufacturer = Build.MANUFACTURER.toLowerCase();
                String modelname = Build.MODEL.toLowerCase();
                String str_apilevel = new Integer(Build.VERSION.SDK_INT).toString();
                Log.e(TAG, "Tester: [" + manufacturer + "] [" + modelname + "] [" + str_apilevel + "]");
                mFirstScan = false;
                mPeripheralScanning = true;
                mPeripheralKeepScanning = keepScanning;
                if ("xiaomi".equals(manufacturer))
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.startLeScan(mPeripheralScanCallback);
                        Log.e("Tester","state=" + mBluetoothAdapter.getState());
                        mBluetoothAdapter.stopLeScan(mPeripheralScanCallback);
                    } else {
                        mBluetoothLEScanner.startScan(mScanFilter, mScanSettings, mScanCallback);
                        Log.e("Tester","state=" + mBluetoothAdapter.getState());
                        mBluetoothLEScanner.stopScan(mScanCallback);
                    }
                }
            }

            mPeripheralScanning = true;
            mPeripheralKeepScanning = keepScanning;
            // Legacy startLeScan reports success directly. BluetoothLeScanner.startScan returns
            // nothing, and a failure comes later through onScanFailed as
            // ACTION_GATT_SCANNING_FAIL.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                successStartScan = mBluetoothAdapter.startLeScan(mPeripheralScanCallback);
                Log.d(TAG, "startScanningPeripheral successStartScan=" + successStartScan);
            } else {
                mBluetoothLEScanner.startScan(mScanFilter, mScanSettings, mScanCallback);
                successStartScan = true; // startScan doesn't return a value, so success is assumed
                Log.d(TAG, "mBluetoothLEScanner.startScan successStartScan=" + successStartScan);
            }

            // ACTION_SCANNING_DEVICE is sent whenever a client is bound, even when the legacy
            // start returned false; onScanStarted runs only on success.
            if (mIsBound) {
                final Intent intent = new Intent(ACTION_SCANNING_DEVICE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            if (successStartScan) {
                onScanStarted();
            }

            return successStartScan;
        }
    }

    /**
     * The flag is cleared first, and the scanner is told to stop only while the adapter is
     * STATE_ON. The IllegalArgumentException from stopScan is swallowed. The stopped broadcast and
     * onScanStopped happen even when no scan was running.
     */
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH})
    public void stopScanningPeripheral() {
        synchronized (mIsBoundLock) {
            if (mBluetoothAdapter == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }

            mPeripheralScanning = false;

            Log.d(TAG,"stopScanningPeripheral mPeripheralScanCallback=" + mPeripheralScanCallback);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    mBluetoothAdapter.stopLeScan(mPeripheralScanCallback);
                }
            } else {
                if (mBluetoothLEScanner != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    try {
                        mBluetoothLEScanner.stopScan(mScanCallback);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }

            final Intent intent = new Intent(ACTION_SCANNING_STOPPED);
            if (mIsBound) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:ACTION_SCANNING_STOPPED");
            }

            onScanStopped();
        }
    }

    /**
     * Created on the first gettingBroadcastData call. new Handler() binds to the calling thread's
     * Looper, so that first call must come from a thread that has one, such as the main thread.
     */
    private android.os.Handler mScanBroadcastHandler = null;
    private int mScanBroadcastCount;

    /**
     * Each tick adds 500 to the counter and reposts itself 500 ms later. A count of 0 starts the
     * scan and 5000 stops it, and 7500 % 7500 is 0 again, so the scan runs for 5 s, pauses for 2.5
     * s, and repeats. The counter is reset to 0 at each start so it cannot grow without bound. The
     * legacy startLeScan is used on every API level.
     */
    private Runnable mScanBroadcast = new Runnable() {
        public void run() {
            synchronized (mIsBoundLock) {
                if (mBluetoothAdapter == null) {
                    Log.w(TAG, "BluetoothAdapter not initialized");
                    return;
                }

                int count = mScanBroadcastCount % 7500;

                if (mBroadcastScanning) {
                    // The next tick is posted before the scan work, and only while
                    // mBroadcastScanning is true. stopGettingBroadcastData clears that flag, so a
                    // tick already running does not schedule another.
                    mScanBroadcastHandler.postDelayed(mScanBroadcast, 500);
                }

                if (count == 0) {
                    Log.d(TAG, "Start Scan - " + count);
                    mScanBroadcastCount = 0;
                    mBluetoothAdapter.startLeScan(mBroadcastScanCallback);

                    final Intent intent = new Intent(ACTION_SCANNING_DEVICE);
                    if (mIsBound) {
                        LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(intent);
                    } else {
                        Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:ACTION_SCANNING_DEVICE");
                    }
                }

                if (count == 5000) {
                    Log.d(TAG, "Stop Scan - " + count);
                    mBluetoothAdapter.stopLeScan(mBroadcastScanCallback);

                    final Intent intent = new Intent(ACTION_SCANNING_STOPPED);
                    if (mIsBound) {
                        LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(intent);
                    } else {
                        Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:ACTION_SCANNING_STOPPED");
                    }
                }

                mScanBroadcastCount += 500;
            }
        }
    };

    /**
     * A count of 0 makes the first tick, posted straight away, start the scan.
     */
    private void startScanBroadcast() {
        mScanBroadcastCount = 0;
        mScanBroadcastHandler.post(mScanBroadcast);
    }

    /**
     * mScanBroadcastHandler is created only in gettingBroadcastData, so this depends on that
     * having run once. Pending ticks are removed before the scan is stopped, so none can restart
     * it afterwards.
     */
    private void stopScanBroadcast() {
        synchronized (mIsBoundLock) {
            if (mBluetoothAdapter == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }

            mScanBroadcastHandler.removeCallbacks(mScanBroadcast);
            mBluetoothAdapter.stopLeScan(mBroadcastScanCallback);

            final Intent intent = new Intent(ACTION_SCANNING_STOPPED);
            if (mIsBound) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:ACTION_SCANNING_STOPPED");
            }
        }
    }

    /**
     * Calling this again while ticks are still queued would start a second tick chain. The
     * zero-packet path in mBroadcastScanCallback therefore calls stopGettingBroadcastData before
     * coming back here.
     */
    public void gettingBroadcastData(boolean keepScanning) {
        if (mScanBroadcastHandler==null) {
            mScanBroadcastHandler = new android.os.Handler();
            if (mScanBroadcastHandler == null) {
                return;
            }
        }
        mBroadcastScanning = true;
        mBroadcastKeepScanning = keepScanning;
        startScanBroadcast();
    }

    public void stopGettingBroadcastData() {
        mBroadcastScanning = false;
        stopScanBroadcast();
    }

    /**
     * Requires a non-null mTargetServiceUUIDs, which both callers check. Every target must appear
     * among the advertised UUIDs, and null entries are skipped. With targets [A, B]: advertised
     * [B, A] gives true, [A] gives false, and a null list gives true only when the target list is
     * empty.
     */
    private boolean isMatchUUIDList(List <ParcelUuid> uuids) {
        ListIterator<UUID> it = mTargetServiceUUIDs.listIterator();
        boolean isAllMatch = true;

        if (uuids==null) {
            if (mTargetServiceUUIDs.size()==0) {
                return true;
            } else {
                return false;
            }
        }

        while (it.hasNext()) {
            UUID serviceUUID = it.next();
            boolean isMatch = false;

            for (ListIterator<ParcelUuid> listIt = uuids.listIterator(); listIt.hasNext();) {
                UUID uuid;
                ParcelUuid uuidParcel = listIt.next();

                if (uuidParcel==null) continue;

                uuid = uuidParcel.getUuid();
                if (uuid.equals(serviceUUID)) {
                    Log.i(TAG, "Matched GATT service UUID:" + uuid.toString());
                    isMatch = true;
                    break;
                }
            }

            if (!isMatch) {
                isAllMatch = false;
                break;
            }
        }
        return isAllMatch;
    }

    /**
     * Single-UUID form for records parsed without a BroadcastParser. The one advertised UUID
     * matches if it equals any target, so with targets [A, B], A gives true. With an empty target
     * list, a null UUID is accepted but a non-null one is not.
     */
    private boolean isMatchUUIDList(UUID uuid) {
        ListIterator<UUID> it = mTargetServiceUUIDs.listIterator();
        if (uuid==null) {
            if (mTargetServiceUUIDs.size() == 0) {
                return true;
            } else {
                return false;
            }
        }

        while (it.hasNext()) {
            UUID serviceUUID = it.next();
            if (uuid.equals(serviceUUID)) {
                Log.i(TAG, "Matched GATT service UUID:" + uuid.toString());
                return true;
            }
        }
        return false;
    }

    /**
     * Created by initScanCallback from initialize() and then reused. The same object is passed to
     * startScan and stopScan so the scanner can match the two calls.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback mScanCallback = null;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanCallback() {
        mScanCallback = new ScanCallback() {

            // Each single result is sent through processScanResult, which does all filtering, name
            // resolution and stopping.
            @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH})
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                Log.d(TAG, "onScanResult callbackType=" + callbackType);

                processScanResult(result);

                Log.d(TAG, "onScanResult end");
            }

            @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH})
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                Log.d(TAG, "onBatchScanResults results.size()=" + ((results!=null)?results.size():0));

                // With a report delay D, a batch is skipped while mLastBatchTimestamp is greater
                // than now - D + 5. For D = 1000 and a last batch at 10000: at 10500 the test is
                // 10000 > 9505, so the batch is skipped; at 11000 it is 10000 > 10005, false, so
                // the batch is processed.
                long now = SystemClock.elapsedRealtime();
                // Ignore batches delivered sooner than the configured report delay
                if (mLastBatchTimestamp > now - mScanSettings.getReportDelayMillis() + 5L) {
                    return;
                }
                mLastBatchTimestamp = now;

                for (int i=0; i<results.size(); i++) {
                    processScanResult(results.get(i));
                }
                Log.d(TAG, "onBatchScanResults end");
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                broadcastUpdate(ACTION_GATT_SCANNING_FAIL, errorCode);
            }
        };
    }

    /**
     * Shared by single and batch results. Resolves a name, applies the name and UUID filters,
     * stops the scan when a single result was requested, and hands the raw record to
     * onLeScanPeripheral.
     */
    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH})
    private void processScanResult(ScanResult result) {
        Log.d(TAG, "processScanResult");
        BluetoothDevice device = result.getDevice();
        ScanRecord scanRecord = result.getScanRecord();
        int rssi = result.getRssi();
        byte[] scanRecordByte = scanRecord.getBytes();
        BroadcastParser parser = BroadcastParser.getBroadcastParser(scanRecordByte);

        String deviceName = device.getName();
        Log.d(TAG, "processScanResult deviceName=" + deviceName);

        // The system-cached name is tried first, then the record's own device name, then the
        // parser's short and then long local name. For a record whose short and long names are
        // both absent, the name stays null and the result is rejected.
        if (deviceName==null) {
            deviceName = scanRecord.getDeviceName();
            if (deviceName==null && scanRecordByte != null && scanRecordByte.length > 0) {
                if (parser != null) {
                    deviceName = parser.getShortName();
                    if (deviceName == null) {
                        deviceName = parser.getLongName();
                    }
                }
            }
        }
        if (deviceName!=null && deviceName.matches(mTargetPeripheralRegExpName)) {
            List <ParcelUuid> serviceUUIDs = scanRecord.getServiceUuids();

            // The advertised UUID list from ScanRecord must contain every target UUID; a record
            // without UUIDs passes only an empty target list.
            if (mTargetServiceUUIDs!=null) {
                if (!isMatchUUIDList(serviceUUIDs)) {
                    return;
                }
            }
            String packet = Utils.byteArrayToHexString(scanRecordByte);
            Log.i(TAG, "Received packet: "+packet);

            // Without keep-scanning, the first matching result stops the scan, but it is still
            // delivered to onLeScanPeripheral below.
            if (!mPeripheralKeepScanning) {
                if (mPeripheralScanning) {
                    stopScanningPeripheral();
                }
            } else if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                // With keep-scanning on, the scan is still stopped once the adapter reports
                // STATE_OFF. This inline stop sends ACTION_SCANNING_STOPPED but does not call
                // onScanStopped.
                synchronized (mIsBoundLock) {
                    mPeripheralScanning = false;
                    Log.d(TAG,"Stop scanning as BluetoothAdapter is OFF, mPeripheralScanCallback=" + mPeripheralScanCallback);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.stopLeScan(mPeripheralScanCallback);
                    } else {
                        try {
                            mBluetoothLEScanner.stopScan(mScanCallback);
                        } catch (IllegalArgumentException e) {
                        }
                    }

                    final Intent intent = new Intent(ACTION_SCANNING_STOPPED);
                    if (mIsBound) {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else {
                        Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:ACTION_SCANNING_STOPPED");
                    }
                }
            }

            onLeScanPeripheral(device, rssi, scanRecordByte);
        } else {
            if (deviceName!=null) {
                Log.d(TAG, "Unmatched Device From Scan: " + deviceName);
            } else {
                Log.d(TAG, "deviceName is null, address: " + device.getAddress());
            }
        }
    }

    /**
     * Legacy scan callback, used when the adapter's startLeScan runs the peripheral scan. It
     * applies the same name, UUID and keep-scanning rules as processScanResult, but reads the raw
     * record itself instead of a ScanRecord.
     */
    private BluetoothAdapter.LeScanCallback mPeripheralScanCallback = new BluetoothAdapter.LeScanCallback() {
        @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH})
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                String deviceName = device.getName();
                BroadcastParser parser = BroadcastParser.getBroadcastParser(scanRecord);

                Log.d(TAG,"mPeripheralScanCallback deviceName=" + deviceName + ",mPeripheralScanCallback=" + mPeripheralScanCallback);

                // Without a parser, BroadcastParser.searchLocalName is tried on the raw record,
                // first with true and then with false.
                if (deviceName==null) {
                    if (parser!=null) {
                        deviceName = parser.getShortName();
                        if (deviceName==null) {
                            deviceName = parser.getLongName();
                        }
                    } else {
                        deviceName = BroadcastParser.searchLocalName(scanRecord, true);
                        if (deviceName==null) {
                            deviceName = BroadcastParser.searchLocalName(scanRecord, false);
                        }
                    }
                }
                if (deviceName!=null && deviceName.matches(mTargetPeripheralRegExpName)) {
                    // With a parser, the whole advertised UUID list must cover every target.
                    // Without one, only the single UUID from searchUUID is checked, and it must
                    // equal one of the targets.
                    if (parser!=null) {
                        List<ParcelUuid> uuids = parser.getServiceUUIDList();
                        if (mTargetServiceUUIDs != null) {
                            if (!isMatchUUIDList(uuids)) {
                                return;
                            }
                        }
                    } else {
                        UUID uuid = BroadcastParser.searchUUID(scanRecord);
                        if (mTargetServiceUUIDs != null) {
                            if (!isMatchUUIDList(uuid)) {
                                return;
                            }
                        }
                    }

                    String packet = Utils.byteArrayToHexString(scanRecord);
                    Log.i(TAG, "Received packet: "+packet);

                    // This path calls stopScanningPeripheral without checking mPeripheralScanning,
                    // so a result that arrives after the stop sends another stopped broadcast and
                    // onScanStopped.
                    if (!mPeripheralKeepScanning) {
                        stopScanningPeripheral();
                    } else if (mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                        synchronized (mIsBoundLock) {
                            mPeripheralScanning = false;
                            Log.d(TAG, "Stop scanning as BluetoothAdapter is OFF, mPeripheralScanCallback=" + mPeripheralScanCallback);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                mBluetoothAdapter.stopLeScan(mPeripheralScanCallback);
                            } else {
                                try {
                                    mBluetoothLEScanner.stopScan(mScanCallback);
                                } catch (IllegalArgumentException e) {
                                }
                            }

                            final Intent intent = new Intent(ACTION_SCANNING_STOPPED);
                            if (mIsBound) {
                                LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(intent);
                            } else {
                                Log.i(TAG, "broadcastUpdate skip due to service is unbind, action:ACTION_SCANNING_STOPPED");
                            }
                        }
                    }

                    onLeScanPeripheral(device, rssi, scanRecord);
                } else {
                    if (deviceName != null) {
                        Log.d(TAG, "Unmatched Device From Scan: " + deviceName);
                    } else {
                        Log.d(TAG, "deviceName is null, address: " + device.getAddress());
                    }
                }
        }
    };

    protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(TAG, "Default onLeScanPeripheral");
    }

    /**
     * Callback for broadcast scanning
     */
    private BluetoothAdapter.LeScanCallback mBroadcastScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Runs under the mDeviceList monitor, then takes mIsBoundLock inside
        // stopGettingBroadcastData, the same lock order that close() uses.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            synchronized (mDeviceList) {
                Log.d(TAG, "Received broadcast data");
                String deviceName = device.getName();

                // A device without a cached system name can take the name stored in its
                // mDeviceList entry.
                if (deviceName == null) {
                    BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(device.getAddress());
                    if (deviceService != null) {
                        deviceName = deviceService.getName();
                    }
                }

                // Only a non-null name that fails the expression rejects the packet. A packet
                // whose name cannot be resolved at all is still processed.
                if (deviceName == null || !deviceName.matches(mTargetPeripheralRegExpName)) {
                    if (deviceName != null) {
                        Log.d(TAG, "Unmatched Device From Broadcast: " + deviceName);
                        return;
                    } else {
                        Log.d(TAG, "Null device name");
                    }
                }

                // When Utils.isZeroPacket accepts the record, the broadcast scan restarts from
                // count 0 with the same keep-scanning setting, and the packet is not delivered.
                if (Utils.isZeroPacket(scanRecord)) {
                    stopGettingBroadcastData();
                    gettingBroadcastData(mBroadcastKeepScanning);
                    return;
                }

                // Without keep-scanning, the first accepted packet ends the broadcast scan, and it
                // is still delivered to onLeScanBroadcast.
                if (!mBroadcastKeepScanning) {
                    stopGettingBroadcastData();
                }

                onLeScanBroadcast(device, rssi, scanRecord);
            }
        }
    };

    protected void onLeScanBroadcast(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(TAG, "Default onLeScanBroadcast");
    }

    protected void onScanStarted() {
        Log.d(TAG, "Default onScanStarted");
    }

    protected void onScanStopped() {
        Log.d(TAG, "Default onScanStopped");
    }

    /**
     * Only ACL disconnections are listened for; the ACL receiver uses them to finish a disconnect.
     */
    private static IntentFilter bluetoothIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return intentFilter;
    }

    // Handling the received messages
    private BroadcastReceiver mBluethoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver is what moves a DISCONNECTING entry, set by disconnect(), or a
            // connected entry that lost its link, to DISCONNECTED. The GATT client is not closed
            // and the entry stays until connect() replaces it or close() removes it.
            if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                synchronized (mDeviceList) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String address = device.getAddress();

                    Log.d(TAG, "BluetoothDevice.ACTION_ACL_DISCONNECTED mMessageReceiver: BT " + address + " disconnected");

                    // Unknown addresses and entries already DISCONNECTED are ignored. For a
                    // tracked entry the receiver waits 50 ms before handling the drop.
                    if (mDeviceList.hasDevice(address) && mDeviceList.findDeviceService(address).getConnectionState() != BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "mMessageReceiver address is matched in mDeviceList ");
                        BluetoothGatt gatt = mDeviceList.findDeviceService(address).getBluetoothGatt();
                        // onDisconnected runs before the states are reset, so an override still
                        // sees the previous connection state.
                        onDisconnected(gatt);
                        mDeviceList.setConnectionState(gatt, BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED);
                        mDeviceList.setServiceDiscoveredState(gatt, BluetoothDeviceList.DiscoveringServiceState.STATE_NOT_STARTED);
                        mDeviceList.setIsPendingDisconnect(gatt, false);

                        broadcastUpdate(ACTION_GATT_DISCONNECTED, device);
                        mLastConnectionTimestamp = 0;
                    } else {
                        Log.d(TAG, "mMessageReceiver address is not matched in mDeviceList size:" + mDeviceList.getDeviceNumber() + " or already in STATE_DISCONNECTED");
                    }
                }
            }
        }
    };

    /**
     * The ACL receiver is registered with the system for the whole service lifetime, not only
     * while a client is bound.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mBluethoothReceiver, bluetoothIntentFilter());
    }

    /**
     * Any exception from unregistering is logged. Uninitialize() then drops the Bluetooth handles,
     * so isInitialized() reports false afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            unregisterReceiver(mBluethoothReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        Uninitialize();
    }
}
