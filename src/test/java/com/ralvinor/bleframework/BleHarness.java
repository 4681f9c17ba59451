/*
 * Sets up a Robolectric-built service the way an app would, and plays the peripheral side for
 * tests. The constructor clears the LocalBroadcastManager singleton, creates and binds the
 * service, then registers this receiver for every static String constant under the library prefix
 * found on the class and its superclasses, so got holds each matching broadcast in arrival order.
 * Scan helpers feed results into the scanner callback the service registered. device() installs a
 * GATT table that each connectGatt picks up, and connect() marks the newest GATT link as up.
 * close() undoes the registration and the bind.
 */
package com.ralvinor.bleframework;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Test support: binds a service as an app does, records every local broadcast the library
 * declares, and plays the BLE peripheral through Robolectric's Bluetooth shadows.
 */
final class BleHarness<T extends BluetoothLeService> extends BroadcastReceiver {
    /**
     * Prefix that decides which static String constants become filter actions; actions() strips it
     * so tests can compare short names such as ACTION_RSSI.
     */
    static final String PFX = "com.ralvinor.bleframework.";
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902 on the Bluetooth base UUID);
     * each characteristic built here carries one so enabling notifications has a descriptor to
     * write.
     */
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final ServiceController<T> controller;
    final T service;
    final BluetoothAdapter adapter;
    /**
     * Every recorded broadcast in arrival order; tests clear it to look only at what follows a
     * step.
     */
    final List<Intent> got = new ArrayList<>();

    BleHarness(Class<T> cls) throws Exception {
        // LocalBroadcastManager's singleton outlives a test and keeps the first Application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Reflection is needed because the field is private; nulling it makes the next getInstance
        // build a manager on this test's service context.
        instance.setAccessible(true);
        instance.set(null, null);
        controller = Robolectric.buildService(cls).create();
        service = controller.get();
        // onBind is called directly, as a binding client would cause; close() pairs it with
        // onUnbind.
        service.onBind(new Intent(service, cls));
        IntentFilter filter = new IntentFilter();
        // Walks up to Object so constants declared on BluetoothLeService also reach the filter
        // when cls is a subclass, e.g. ACTION_GATT_CONNECTED for GlanceProtocolService.
        for (Class<?> c = cls; c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                    f.setAccessible(true);
                    Object v = f.get(null);
                    // Null constants and static Strings outside the prefix, such as tags, are
                    // skipped.
                    if (v != null && ((String) v).startsWith(PFX)) filter.addAction((String) v);
                }
            }
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(this, filter);
        // The adapter the scan and device helpers drive through their shadows.
        adapter = ((BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Unbinds (clearing the static bound flag) and destroys the service. */
    void close() {
        // Unregisters first, so broadcasts sent while tearing down are not recorded.
        LocalBroadcastManager.getInstance(service).unregisterReceiver(this);
        service.onUnbind(new Intent());
        controller.destroy();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        got.add(intent);
    }

    /** How many broadcasts of the action arrived. */
    int count(String action) {
        int n = 0;
        // Compares full action strings, so pass the constants, not the short names from actions().
        for (Intent i : got) if (i.getAction().equals(action)) n++;
        return n;
    }

    List<String> actions() {
        List<String> a = new ArrayList<>();
        for (Intent i : got) a.add(i.getAction().replace(PFX, ""));
        return a;
    }

    Intent last(String action) {
        // Searched from the end, so a repeated action yields its latest broadcast.
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().equals(action)) return got.get(i);
        }
        return null;
    }

    static void idle() {
        // Runs only the main-looper tasks already due; delayed ones wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the action arrives (work posted by other threads included). */
    Intent await(String action, long timeoutMs) throws InterruptedException {
        // Wall-clock deadline, because work from background threads arrives in real time, not
        // looper time; a timeoutMs of 1000 gives 1,000,000,000 ns.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            idle();
            Intent i = last(action);
            // Returns null once the deadline passes without the action; callers assert on that.
            if (i != null || System.nanoTime() > end) return i;
            Thread.sleep(20);
        }
    }

    /** Enables the adapter, initializes and starts a peripheral scan. */
    void startScan(boolean keepScanning) {
        shadowOf(adapter).setEnabled(true);
        // Short-circuits: a failed initialize never starts a scan, and either failure throws.
        if (!service.initialize() || !service.startScanningPeripheral(keepScanning)) {
            throw new AssertionError("scan");
        }
    }

    /** The running scan reports the device at address (with this system name unless null). */
    void scanResult(String address, String name, byte[] record, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (name != null) shadowOf(device).setName(name);
        // Takes the first registered scan callback, so one active scan is assumed; the record
        // bytes are parsed as a real advertisement, and 0L is the result's timestamp.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(
                ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L));
        // Idles so broadcasts the callback posts are in got when this returns.
        idle();
    }

    static UUID uuid16(int id) {
        // Puts a 16-bit id into the Bluetooth base UUID: 0xFF00 gives
        // 0000ff00-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** A characteristic with read, write and notify, and its CCC descriptor. */
    static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    static BluetoothGattService gattService(UUID uuid, UUID... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) s.addCharacteristic(characteristic(c));
        return s;
    }

    /** The peripheral at address: its name, and the GATT table every connectGatt finds. */
    BluetoothDevice device(String address, String name, BluetoothGattService... services) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The interceptor runs for each new GATT client on this device, so every reconnect finds
        // the same services.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt s = shadowOf(gatt);
            for (BluetoothGattService service : services) {
                s.addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    // Lets the shadow accept notification enabling on each characteristic.
                    s.allowCharacteristicNotification(c);
                }
            }
        });
        return device;
    }

    /** initialize(), connect(address) and the link coming up; returns the library's GATT. */
    BluetoothGatt connect(String address) {
        // initialize runs only when the service is not yet initialized.
        if (!service.isInitialized() && !service.initialize()) throw new AssertionError("initialize");
        if (!service.connect(address)) throw new AssertionError("connect " + address);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest client is taken, because earlier connects to the same address leave theirs in
        // the list.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Drives the shadow's connection callback so the library sees the link come up.
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return shadowOf(gatt).getGattCallback();
    }

    static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID characteristic) {
        for (BluetoothGattService s : gatt.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(characteristic);
            if (c != null) return c;
        }
        // Fails the test instead of returning null.
        throw new AssertionError("no characteristic " + characteristic);
    }

    /** The device notifies a new value of the characteristic. */
    static void notify(BluetoothGatt gatt, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = find(gatt, characteristic);
        // The value is set before the callback, so code that reads the characteristic, not just
        // the argument, sees it.
        c.setValue(value);
        callback(gatt).onCharacteristicChanged(gatt, c, value);
        idle();
    }

    /** What the library last wrote to the device. */
    static byte[] written(BluetoothGatt gatt) {
        // Only the latest write is kept, so tests check it right after each command.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps the low 8 bits: 0xFF becomes -1, and values above 0xFF wrap.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }
}
