/*
 * Drives iWeatherProtocolService through a BleHarness that plays a weather sensor. The sensor
 * offers a Battery Service and a UART-style service, and also advertises readings through the
 * legacy LeScanCallback path. In key exchange, startExchangeKey switches TX notifications on, and
 * a valid key packet makes the service write the current date and time, report completion and set
 * mIsKeyExchanged. The same key, loaded from disk, decodes the readings carried in advertisements.
 * The failure tests break the key, checksum, service data, length or name one at a time.
 */
package com.ralvinor.bleframework;

import static com.ralvinor.bleframework.BleHarness.bytes;
import static com.ralvinor.bleframework.BleHarness.uuid16;
import static com.ralvinor.bleframework.BleHarness.written;
import static com.ralvinor.bleframework.iWeatherProtocolService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** iWeatherProtocolService bound as an app binds it; the shadows play the sensor (key 5A C3). */
@RunWith(RobolectricTestRunner.class)
public class iWeatherProtocolServiceTest {
    static final String ADDR = "AA:BB:CC:DD:EE:FF";
    /**
     * Passed to loadKeyFromDisk before an exchange, and reported back in EXTRA_DATA_KEY_FILE once
     * the key is saved.
     */
    static final String KEY_FILE = "iweather.key";
    static final UUID BATTERY = uuid16(0x180F);
    static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    static final UUID UART = UUID.fromString("00005301-0000-0041-4c50-574953450000");
    static final UUID RX = UUID.fromString("00005302-0000-0041-4c50-574953450000");
    static final UUID TX = UUID.fromString("00005303-0000-0041-4c50-574953450000");
    /**
     * Sixteen bytes, so the length byte is 0x10. The key bytes sit at indexes 3 and 13, and the
     * last byte is the XOR of the rest: 0x88 ^ 0x10 ^ 0x07 ^ 0x5A ^ 0xC3 = 0x06.
     */
    static final byte[] KEY_PACKET = bytes(0x88, 0x10, 0x07, 0x5A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xC3, 0x00, 0x06);
    /**
     * Holds flags, a 0x16 service-data block of 0x13 bytes and a 0x09 complete local name,
     * sensor_01. The block's contents are checked only through the values decoded in
     * storedKeyDecodesBroadcastWeather.
     */
    static final byte[] RECORD = bytes(0x02, 0x01, 0x06, 0x13, 0x16, 0x38, 0x67, 0x86, 0xD3, 0x58, 0xF6,
            0xDA, 0x91, 0x59, 0xD3, 0x5E, 0x96, 0x59, 0xC3, 0x4A, 0xC3, 0x0D, 0x2F,
            0x0A, 0x09, 's', 'e', 'n', 's', 'o', 'r', '_', '0', '1');

    BleHarness<iWeatherProtocolService> h;
    iWeatherProtocolService service;

    @Before
    public void setUp() throws Exception {
        h = new BleHarness<>(iWeatherProtocolService.class);
        service = h.service;
    }

    @After
    public void tearDown() {
        h.close();
    }

    BluetoothGatt connectSensor() throws Exception {
        // Offers both services; connectNeedsTheBatteryService shows that completion needs the
        // Battery Service.
        h.device(ADDR, "sensor_01", BleHarness.gattService(BATTERY, BATTERY_LEVEL), BleHarness.gattService(UART, RX, TX));
        BluetoothGatt gatt = h.connect(ADDR);
        assertNotNull("got " + h.actions(), h.await(ACTION_IWEATHER_CONNECT_COMPLETE, 5000));
        return gatt;
    }

    void saveKey(byte... key) throws Exception {
        // Overwrites KEY_FILE with raw bytes, so a test can plant a two-byte or a one-byte key.
        try (FileOutputStream out = service.openFileOutput(KEY_FILE, Context.MODE_PRIVATE)) {
            out.write(key);
        }
    }

    /** The legacy broadcast scan running; returns the callback the sensor's packets reach. */
    BluetoothAdapter.LeScanCallback broadcastScan() {
        // initialize needs the adapter enabled, and idle runs queued work so that the scan
        // callback is registered before it is fetched.
        shadowOf(h.adapter).setEnabled(true);
        assertTrue(service.initialize());
        service.gettingBroadcastData(true);
        BleHarness.idle();
        return shadowOf(h.adapter).getSingleLeScanCallback();
    }

    void advertise(BluetoothAdapter.LeScanCallback le, String name, byte[] record) {
        BluetoothDevice dev = h.adapter.getRemoteDevice(ADDR);
        shadowOf(dev).setName(name);
        // Hands the record straight to the callback with RSSI -50, then idles so that any
        // broadcast lands before the test checks.
        le.onLeScan(dev, -50, record);
        BleHarness.idle();
    }

    @Test
    public void scanFindsSensorAdvertisingBatteryServiceThenConnectCompletes() throws Exception {
        h.startScan(false);
        byte[] battery = bytes(0x03, 0x03, 0x0F, 0x18);
        // Right name, but the service list carries 0x180D rather than 0x180F.
        h.scanResult("11:22:33:44:55:01", "sensor_01", bytes(0x03, 0x03, 0x0D, 0x18), -60);
        // The Battery Service is advertised, but the name does not match.
        h.scanResult("11:22:33:44:55:02", "weather_02", battery, -60);
        assertNull(h.last(ACTION_FOUND_DEVICE));
        h.scanResult(ADDR, "sensor_01", battery, -60);
        Intent found = h.last(ACTION_FOUND_DEVICE);
        assertEquals(ADDR, found.getStringExtra(EXTRA_DEVICE_ADDRESS));
        assertEquals("sensor_01", found.getStringExtra(EXTRA_DEVICE_NAME));
        assertEquals(-60, h.last(ACTION_RSSI).getIntExtra(EXTRA_RSSI, 0));

        connectSensor();
        assertEquals(ADDR, h.last(ACTION_IWEATHER_CONNECT_COMPLETE).getStringExtra(EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void keyExchangeWritesDateTimeAndSavesKey() throws Exception {
        BluetoothGatt gatt = connectSensor();
        // No key file exists yet; the call only supplies the file name the exchange then saves
        // under.
        service.loadKeyFromDisk(KEY_FILE);
        service.startExchangeKey(ADDR);
        // startExchangeKey's only write is switching TX notifications on, and the key is not yet
        // marked exchanged.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written(gatt));
        assertFalse(service.mIsKeyExchanged);

        BleHarness.notify(gatt, TX, KEY_PACKET);
        // The reply is ASCII in the form dd:MM:yy HH:mm:ss and must be within 3 seconds of now.
        String time = new String(written(gatt), StandardCharsets.US_ASCII);
        assertTrue(time, time.matches("\\d\\d:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        long sent = new SimpleDateFormat("dd:MM:yy HH:mm:ss").parse(time).getTime();
        assertTrue(time, Math.abs(System.currentTimeMillis() - sent) < 3000);
        assertEquals(KEY_FILE, h.last(ACTION_IWEATHER_EXCHANGE_KEY_COMPLETE).getStringExtra(EXTRA_DATA_KEY_FILE));
        assertTrue(service.mIsKeyExchanged);
        try (FileInputStream in = service.openFileInput(KEY_FILE)) {
            assertArrayEquals(bytes(0x5A, 0xC3), in.readAllBytes());
        }

        service.stopExchangeKey(ADDR);
        // stopExchangeKey switches TX notifications off again and clears mKeyExchanging.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, written(gatt));
        assertFalse(service.mKeyExchanging);
    }

    @Test
    public void storedKeyDecodesBroadcastWeather() throws Exception {
        saveKey((byte) 0x5A, (byte) 0xC3);
        service.loadKeyFromDisk(KEY_FILE);
        // Loading a two-byte key marks it exchanged without any connection.
        assertTrue(service.mIsKeyExchanged);
        advertise(broadcastScan(), "sensor_01", RECORD);
        Intent got = h.last(ACTION_IWEATHER_GET_SENSOR_DATA);
        assertNotNull("got " + h.actions(), got);
        WeatherData w = (WeatherData) got.getSerializableExtra(EXTRA_WEATHER_DATA);
        assertTrue(w.isValid());
        assertEquals(23.5, w.getTemperatureCurrent().getValue(), 1e-9);
        assertEquals(-5.2, w.getTemperatureMinimum().getValue(), 1e-9);
        assertEquals(31.0, w.getTemperatureMaximum().getValue(), 1e-9);
        assertEquals(45.5, w.getHumidityCurrent().getValue(), 1e-9);
        assertEquals(30.0, w.getHumidityMinimum().getValue(), 1e-9);
        assertEquals(100.0, w.getHumidityMaximum().getValue(), 1e-9);
        assertEquals(SensorData.SensorState.NORMAL, w.getHumidityMaximum().getState());
        assertEquals(87, w.getBatteryLevel());
        // Throws NotSerializableException if WeatherData or any object it holds cannot be
        // serialized, which it must be to travel as an Intent extra.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(w);
    }

    @Test
    public void connectNeedsTheBatteryService() throws Exception {
        // Only the UART service, with no Battery Service.
        h.device(ADDR, "sensor_01", BleHarness.gattService(UART, RX, TX));
        h.connect(ADDR);
        long end = System.nanoTime() + 5_000_000_000L;
        // Polls up to 5 seconds for service discovery to finish, since no completion broadcast is
        // expected to wait on.
        while (service.mDeviceList.findDeviceService(ADDR).getServiceDiscoveredState()
                != BluetoothDeviceList.DiscoveringServiceState.STATE_DISCOVERED_SERVICE && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        BleHarness.idle();
        // The GATT connection is reported, but completion is not.
        assertNotNull(h.last(ACTION_GATT_CONNECTED));
        assertNull(h.last(ACTION_IWEATHER_CONNECT_COMPLETE));
    }

    @Test
    public void keyNotificationNeedsTxChecksumIdAndLength() throws Exception {
        BluetoothGatt gatt = connectSensor();
        service.startExchangeKey(ADDR);
        byte[] ccc = written(gatt);
        // A valid packet, but on the battery level characteristic instead of TX.
        BleHarness.notify(gatt, BATTERY_LEVEL, KEY_PACKET);
        // Checksum 0x07 instead of 0x06.
        BleHarness.notify(gatt, TX, bytes(0x88, 0x10, 0x07, 0x5A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xC3, 0x00, 0x07));
        // The checksum fits these bytes, but the first byte is 0x89.
        BleHarness.notify(gatt, TX, bytes(0x89, 0x10, 0x07, 0x5A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xC3, 0x00, 0x07));
        // The checksum fits, but the length byte 0x11 does not match the 16 bytes sent.
        BleHarness.notify(gatt, TX, bytes(0x88, 0x11, 0x07, 0x5A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xC3, 0x00, 0x07));
        assertArrayEquals(ccc, written(gatt));
        assertNull(h.last(ACTION_IWEATHER_EXCHANGE_KEY_COMPLETE));
        assertFalse(service.mIsKeyExchanged);

        // Without a key file name from loadKeyFromDisk the key is kept in memory only.
        BleHarness.notify(gatt, TX, KEY_PACKET);
        assertEquals("", h.last(ACTION_IWEATHER_EXCHANGE_KEY_COMPLETE).getStringExtra(EXTRA_DATA_KEY_FILE));
        // 17 bytes is the length of a dd:MM:yy HH:mm:ss string, so the time was written.
        assertEquals(17, written(gatt).length);
        assertTrue(service.mIsKeyExchanged);
    }

    @Test
    public void broadcastNeedsKeyChecksumServiceDataAndName() throws Exception {
        BluetoothAdapter.LeScanCallback le = broadcastScan();
        // No key is loaded yet, so this advertisement yields nothing.
        advertise(le, "sensor_01", RECORD);
        saveKey((byte) 0x5A);
        service.loadKeyFromDisk(KEY_FILE);
        // A one-byte key leaves the key unexchanged, so the next advertisement is ignored as well.
        assertFalse(service.mIsKeyExchanged);
        advertise(le, "sensor_01", RECORD);

        saveKey((byte) 0x5A, (byte) 0xC3);
        service.loadKeyFromDisk(KEY_FILE);
        byte[] bad = RECORD.clone();
        // One flipped bit in the service-data block must fail its check.
        bad[9] ^= 0x01;
        advertise(le, "sensor_01", bad);
        byte[] other = RECORD.clone();
        // Changes the byte right after the 0x16 type, so the service data no longer matches.
        other[5] = 0x39;
        advertise(le, "sensor_01", other);
        // Cut off at 15 bytes, inside the service-data block.
        advertise(le, "sensor_01", Arrays.copyOf(RECORD, 15));
        // The record is intact, but the name is wrong.
        advertise(le, "weather_01", RECORD);
        assertNull(h.last(ACTION_IWEATHER_GET_SENSOR_DATA));

        advertise(le, "sensor_01", RECORD);
        // The unaltered record still decodes, so each refusal above came from its own alteration.
        assertNotNull(h.last(ACTION_IWEATHER_GET_SENSOR_DATA));
    }
}
