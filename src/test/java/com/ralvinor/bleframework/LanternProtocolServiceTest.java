/*
 * Drives LanternProtocolService through a BleHarness that plays a lantern on a UART-style GATT
 * service, and checks both the bytes the service writes and the broadcasts it sends back. Most
 * tests start from connectLantern, which waits for the connect-complete broadcast. keyed then
 * delivers the lantern's key packet, so later packets are checked against key 5A C3. The framed
 * packets carry their total length in the second byte and end in the XOR of every earlier byte.
 * Each failure test breaks one of these, or the key, and checks that the exchange goes no further.
 */
package com.ralvinor.bleframework;

import static com.ralvinor.bleframework.BleHarness.bytes;
import static com.ralvinor.bleframework.BleHarness.written;
import static com.ralvinor.bleframework.LanternProtocolService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LanternProtocolService bound as an app binds it; the shadows play the lantern (key 5A C3). */
@RunWith(RobolectricTestRunner.class)
public class LanternProtocolServiceTest {
    static final String ADDR = "AA:BB:CC:DD:EE:FF";
    /**
     * Matches ADDR with its colons removed; the service saves the received key under this name and
     * reports the name in EXTRA_DATA_KEY_FILE.
     */
    static final String KEY_FILE = "key_AABBCCDDEEFF.dat";
    /**
     * TX is the characteristic the shadowed lantern notifies on, while the service's own writes
     * are read back through written, the most recent value written to the GATT.
     */
    static final UUID UART = UUID.fromString("00005301-0000-0041-4c50-574953450000");
    static final UUID RX = UUID.fromString("00005302-0000-0041-4c50-574953450000");
    static final UUID TX = UUID.fromString("00005303-0000-0041-4c50-574953450000");
    /**
     * Seventeen bytes, so the length byte is 0x11. The key bytes sit at indexes 3 and 13, and the
     * last byte is the XOR of the rest: 0x89 ^ 0x11 ^ 0x01 ^ 0x5A ^ 0xC3 = 0x00.
     */
    static final byte[] KEY_PACKET = bytes(0x89, 0x11, 0x01, 0x5A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xC3, 0, 0, 0x00);
    /**
     * What the service writes back for key 5A C3: length 0x06, the two key bytes, then checksum
     * 0x70 ^ 0x06 ^ 0x5A ^ 0xC3 ^ 0x00 = 0xEF.
     */
    static final byte[] VERIFICATION = bytes(0x70, 0x06, 0x5A, 0xC3, 0x00, 0xEF);
    /**
     * Encoded with key 5A C3 and checked only in two ways: through the values the service decodes
     * from them, and through single flipped bits that must stop the decode.
     */
    static final byte[] SENSOR = bytes(0x8A, 0xD2, 0x58, 0x90, 0x5B, 0x43, 0x59, 0xC6, 0x5F, 0x93,
            0x5E, 0xC3, 0x5D, 0xC3, 0x0D, 0xE2, 0x6D);
    static final byte[] AUX = bytes(0x8B, 0xD2, 0x5B, 0xC2, 0x0A, 0xC2, 0x4C, 0xDD, 0x58, 0xC6,
            0x5B, 0xC7, 0x5A, 0xC2, 0xDC, 0x63, 0xE6);

    /**
     * Built anew in setUp and closed in tearDown, so each test gets its own service instance and
     * broadcast list.
     */
    BleHarness<LanternProtocolService> h;
    LanternProtocolService service;

    @Before
    public void setUp() throws Exception {
        h = new BleHarness<>(LanternProtocolService.class);
        service = h.service;
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * If the connect-complete broadcast has not arrived within 5 seconds, the failure message
     * lists the actions that did arrive.
     */
    BluetoothGatt connectLantern() throws Exception {
        h.device(ADDR, "Lantern_01", BleHarness.gattService(UART, RX, TX));
        BluetoothGatt gatt = h.connect(ADDR);
        assertNotNull("got " + h.actions(), h.await(ACTION_LANTERN_CONNECT_COMPLETE, 5000));
        return gatt;
    }

    /** Connected, and the lantern has handed over its key 5A C3. */
    BluetoothGatt keyed() throws Exception {
        // Does not send the verification ack, so isKeyExchanged is still false on return; tests
        // that need it true send the A0 ack themselves.
        BluetoothGatt gatt = connectLantern();
        BleHarness.notify(gatt, TX, KEY_PACKET);
        return gatt;
    }

    /**
     * Overwrites KEY_FILE in the service's private files with raw bytes, so a test can plant a
     * valid, wrong or one-byte key before loadKeyFromDisk.
     */
    void saveKey(byte... key) throws Exception {
        try (FileOutputStream out = service.openFileOutput(KEY_FILE, Context.MODE_PRIVATE)) {
            out.write(key);
        }
    }

    /**
     * The values in v follow the order of s: current, minimum and maximum temperature, then the
     * same three for humidity. Each must match within 1e-9 and report NORMAL.
     */
    static void assertWeather(WeatherData w, double... v) {
        assertTrue(w.isValid());
        SensorData[] s = {w.getTemperatureCurrent(), w.getTemperatureMinimum(), w.getTemperatureMaximum(),
                w.getHumidityCurrent(), w.getHumidityMinimum(), w.getHumidityMaximum()};
        for (int i = 0; i < s.length; i++) {
            assertEquals(v[i], s[i].getValue(), 1e-9);
            assertEquals(SensorData.SensorState.NORMAL, s[i].getState());
        }
    }

    @Test
    public void scanFindsOnlyLanternNamesThenConnectCompletes() throws Exception {
        h.startScan(false);
        // Both names are refused, one with text before Lantern and one in lower case, so no found
        // broadcast appears until the third result.
        h.scanResult("11:22:33:44:55:01", "MyLantern_01", bytes(0x02, 0x01, 0x06), -55);
        h.scanResult("11:22:33:44:55:02", "lantern_02", bytes(0x02, 0x01, 0x06), -55);
        assertNull(h.last(ACTION_FOUND_DEVICE));
        h.scanResult(ADDR, "Lantern_01", bytes(0x02, 0x01, 0x06), -55);
        Intent found = h.last(ACTION_FOUND_DEVICE);
        assertEquals(ADDR, found.getStringExtra(EXTRA_DEVICE_ADDRESS));
        assertEquals("Lantern_01", found.getStringExtra(EXTRA_DEVICE_NAME));
        // The RSSI of the accepted result, -55, comes in its own ACTION_RSSI broadcast, separate
        // from the found-device intent.
        assertEquals(-55, h.last(ACTION_RSSI).getIntExtra(EXTRA_RSSI, 0));
        // Exactly one found broadcast proves the two refused names produced none.
        assertEquals(1, h.count(ACTION_FOUND_DEVICE));

        BluetoothGatt gatt = connectLantern();
        assertEquals(ADDR, h.last(ACTION_LANTERN_CONNECT_COMPLETE).getStringExtra(EXTRA_DEVICE_ADDRESS));
        // Key exchange starts at once: TX notifications are switched on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written(gatt));
        // Switching notifications on does not by itself mark the key exchanged.
        assertFalse(service.isKeyExchanged(ADDR));
    }

    @Test
    public void keyPacketIsVerifiedAndSaved() throws Exception {
        BluetoothGatt gatt = keyed();
        // The key packet is answered at once with the verification packet built from the received
        // key bytes.
        assertArrayEquals(VERIFICATION, written(gatt));
        Intent done = h.last(ACTION_LANTERN_EXCHANGE_KEY_COMPLETE);
        assertNotNull("got " + h.actions(), done);
        assertEquals(ADDR, done.getStringExtra(EXTRA_DEVICE_ADDRESS));
        assertEquals("key_AABBCCDDEEFF.dat", done.getStringExtra(EXTRA_DATA_KEY_FILE));
        try (FileInputStream in = service.openFileInput(KEY_FILE)) {
            // Only the two key bytes are stored, not the whole packet.
            assertArrayEquals(bytes(0x5A, 0xC3), in.readAllBytes());
        }
    }

    @Test
    public void verificationAckSendsTimeAndTimeAckCompletesSync() throws Exception {
        BluetoothGatt gatt = keyed();
        // An A0 ack with status 01 and checksum 0xA0 ^ 0x04 ^ 0x01 = 0xA5; accepting it marks the
        // key exchanged and makes the service write the time packet.
        BleHarness.notify(gatt, TX, bytes(0xA0, 0x04, 0x01, 0xA5));
        assertTrue(service.isKeyExchanged(ADDR));
        byte[] t = written(gatt);
        Calendar now = Calendar.getInstance();
        // The time packet is 0x71, length 6, then hour, minute and second, then the XOR of those
        // five bytes.
        assertEquals(6, t.length);
        assertEquals((byte) 0x71, t[0]);
        assertEquals(6, t[1]);
        assertEquals(t[0] ^ t[1] ^ t[2] ^ t[3] ^ t[4], t[5]);
        int local = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        // Compares seconds since midnight modulo one day, so a write at 23:59:59 checked at
        // 00:00:00 gives floorMod(0 - 86399, 86400) = 1 and still passes. Up to 2 seconds of drift
        // are allowed.
        assertTrue(Math.floorMod(local - (t[2] * 3600 + t[3] * 60 + t[4]), 86400) <= 2);
        // Writing the time is not enough; completion waits for the lantern's A1 ack, whose
        // checksum is 0xA1 ^ 0x04 ^ 0x01 = 0xA4.
        assertNull(h.last(ACTION_LANTERN_TIME_SYNC_COMPLETE));

        BleHarness.notify(gatt, TX, bytes(0xA1, 0x04, 0x01, 0xA4));
        assertEquals(ADDR, h.last(ACTION_LANTERN_TIME_SYNC_COMPLETE).getStringExtra(EXTRA_DEVICE_ADDRESS));
        assertTrue(service.isTimeSyncCompleted(ADDR));
    }

    @Test
    public void storedKeyIsLoadedVerifiedAndDeleted() throws Exception {
        saveKey((byte) 0x5A, (byte) 0xC3);
        assertTrue(service.doKeyFileExist(ADDR));
        BluetoothGatt gatt = connectLantern();
        // Loading succeeds now that the lantern is connected;
        // storedKeyMustBeTwoBytesForAConnectedLantern shows the same file refused before
        // connecting.
        assertTrue(service.loadKeyFromDisk(ADDR));
        service.keyVerification(ADDR);
        assertArrayEquals(VERIFICATION, written(gatt));
        // keyVerification also turns sensor data on, decoded with the loaded key.
        BleHarness.notify(gatt, TX, SENSOR);
        assertNotNull("got " + h.actions(), h.last(ACTION_LANTERN_GET_SENSOR_DATA));

        // The second delete returns false because the file is gone, and loading then fails too.
        assertTrue(service.deleteKeyFile(ADDR));
        assertFalse(service.doKeyFileExist(ADDR));
        assertFalse(service.deleteKeyFile(ADDR));
        assertFalse(service.loadKeyFromDisk(ADDR));
    }

    @Test
    public void sensorDataOnlyWhileRequested() throws Exception {
        BluetoothGatt gatt = keyed();
        BleHarness.notify(gatt, TX, SENSOR);
        // Even with the key in place, sensor notifications are dropped until
        // startGettingSensorData is called.
        assertNull(h.last(ACTION_LANTERN_GET_SENSOR_DATA));
        service.startGettingSensorData(ADDR);
        BleHarness.notify(gatt, TX, SENSOR);
        Intent got = h.last(ACTION_LANTERN_GET_SENSOR_DATA);
        assertEquals(ADDR, got.getStringExtra(EXTRA_DEVICE_ADDRESS));
        WeatherData w = (WeatherData) got.getSerializableExtra(EXTRA_WEATHER_DATA);
        assertWeather(w, 25.3, 18.0, 30.5, 55.0, 40.0, 70.0);
        assertEquals(87, w.getBatteryLevel());
        assertEquals(33, w.getNoiseLevel());

        service.stopGettingSensorData(ADDR);
        BleHarness.notify(gatt, TX, SENSOR);
        // After stopGettingSensorData the third notification is dropped, leaving the count at one.
        assertEquals(1, h.count(ACTION_LANTERN_GET_SENSOR_DATA));
    }

    @Test
    public void auxDataGivesLanternStatus() throws Exception {
        BluetoothGatt gatt = keyed();
        BleHarness.notify(gatt, TX, AUX);
        // Aux data is broadcast without any startGettingSensorData call, unlike sensor data.
        LanternStatus s = (LanternStatus) h.last(ACTION_LANTERN_GET_AUX_DATA).getSerializableExtra(EXTRA_LANTERN_STATUS);
        assertTrue(s.isKeyAuthenticated());
        assertEquals(LanternStatus.LightState.MAIN_LIGHT_ON, s.getLightState());
        assertEquals(80, s.getLightBrightness());
        assertTrue(s.isProximityOn());
        assertEquals(22, s.getLightAutoOff().getTargetOffHour());
        assertEquals(30, s.getLightAutoOff().getTargetOffMinute());
        assertEquals(LanternStatus.LightAutoOffOption.EVERY_DAY, s.getLightAutoOff().getLightAutoOffOption());
        assertEquals(5, s.getLightFlashFrequency());
        assertEquals(26.0, s.getSensorTemperature(), 1e-9);
        assertEquals(100000.0, s.getSensorPressure(), 1e-9);
    }

    @Test
    public void requestSystemStatusWritesItsFlags() throws Exception {
        BluetoothGatt gatt = connectLantern();
        // The flag pairs give third bytes 0x02 for (true, true), 0x01 for (false, true) and 0x00
        // for (true, false), each followed by its XOR checksum: for the first, 0x78 ^ 0x04 ^ 0x02
        // = 0x7E.
        service.requestSystemStatus(ADDR, true, true);
        assertArrayEquals(bytes(0x78, 0x04, 0x02, 0x7E), written(gatt));
        service.requestSystemStatus(ADDR, false, true);
        assertArrayEquals(bytes(0x78, 0x04, 0x01, 0x7D), written(gatt));
        service.requestSystemStatus(ADDR, true, false);
        assertArrayEquals(bytes(0x78, 0x04, 0x00, 0x7C), written(gatt));
    }

    @Test
    public void lightsAndMorseWriteTheirBytes() throws Exception {
        BluetoothGatt gatt = connectLantern();
        // These are two-byte commands, an opcode then the value as one byte, with no length or
        // checksum: 100 goes out as 0x64, 50 as 0x32 and 3 as 0x03.
        service.setMainLightIntensity(ADDR, 100);
        assertArrayEquals(bytes(0x74, 0x64), written(gatt));
        service.setNightLightIntensity(ADDR, 50);
        assertArrayEquals(bytes(0x75, 0x32), written(gatt));
        service.setMainLightFlashingFrequency(ADDR, 3);
        assertArrayEquals(bytes(0x77, 0x03), written(gatt));
        for (MorseCodePattern p : MorseCodePattern.values()) {
            service.setMorseCodePattern(ADDR, p);
            // Each pattern is sent as 0x2A plus its ordinal, so reordering MorseCodePattern
            // changes the bytes sent.
            assertArrayEquals(p.name(), bytes(0x76, 0x2A + p.ordinal()), written(gatt));
        }
    }

    @Test
    public void proximityOnOffAndItsAck() throws Exception {
        BluetoothGatt gatt = connectLantern();
        service.setProximityOnOff(ADDR, true);
        assertArrayEquals(bytes(0x72, 0x04, 0x01, 0x77), written(gatt));
        service.setProximityOnOff(ADDR, false);
        assertArrayEquals(bytes(0x72, 0x04, 0x00, 0x76), written(gatt));
        // The third byte of a valid ack arrives as EXTRA_PROXIMITY_RESULT; -9 is only the getter's
        // default and would mean the extra is missing.
        BleHarness.notify(gatt, TX, bytes(0xA2, 0x04, 0x01, 0xA7));
        assertEquals(1, h.last(ACTION_LANTERN_PROXIMITY_RESULT).getIntExtra(EXTRA_PROXIMITY_RESULT, -9));
        BleHarness.notify(gatt, TX, bytes(0xA2, 0x04, 0x00, 0xA6));
        assertEquals(0, h.last(ACTION_LANTERN_PROXIMITY_RESULT).getIntExtra(EXTRA_PROXIMITY_RESULT, -9));
    }

    @Test
    public void lightAutoOffAndItsAck() throws Exception {
        BluetoothGatt gatt = connectLantern();
        // LightAutoOff is an inner class, so an enclosing LanternStatus instance is needed to
        // create it.
        LanternStatus.LightAutoOff off = new LanternStatus().new LightAutoOff();
        off.setTargetOffHour(23);
        off.setTargetOffMinute(15);
        off.setLightAutoOffOption(LanternStatus.LightAutoOffOption.ONE_SHOOT);
        service.setLightAutoOff(ADDR, off);
        // Hour 23 and minute 15 go out as 0x17 and 0x0F, then 0x01 and 0x00, and 0x6D is the XOR
        // of the six bytes before it.
        assertArrayEquals(bytes(0x73, 0x07, 0x17, 0x0F, 0x01, 0x00, 0x6D), written(gatt));
        BleHarness.notify(gatt, TX, bytes(0xA3, 0x04, 0x01, 0xA6));
        assertEquals(1, h.last(ACTION_LANTERN_AUTOOFF_RESULT).getIntExtra(EXTRA_AUTOOFF_RESULT, -9));
        // The checksum 0x00 instead of 0xA6 yields -1 rather than the status byte.
        BleHarness.notify(gatt, TX, bytes(0xA3, 0x04, 0x01, 0x00));
        assertEquals(-1, h.last(ACTION_LANTERN_AUTOOFF_RESULT).getIntExtra(EXTRA_AUTOOFF_RESULT, -9));
    }

    @Test
    public void keyPacketNeedsChecksumAndLengthAndOnlyTheFirstCounts() throws Exception {
        BluetoothGatt gatt = connectLantern();
        byte[] ccc = written(gatt);
        // Correct length but the checksum is 0x01 instead of 0x00.
        BleHarness.notify(gatt, TX, bytes(0x89, 0x11, 0x01, 0x5A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xC3, 0, 0, 0x01));
        // The checksum 0x01 fits these bytes, but the length byte 0x10 does not match the 17 bytes
        // sent.
        BleHarness.notify(gatt, TX, bytes(0x89, 0x10, 0x01, 0x5A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xC3, 0, 0, 0x01));
        // Neither packet caused a write, so the descriptor write from connecting is still the last
        // one.
        assertArrayEquals(ccc, written(gatt));
        assertNull(h.last(ACTION_LANTERN_EXCHANGE_KEY_COMPLETE));
        assertFalse(service.doKeyFileExist(ADDR));

        BleHarness.notify(gatt, TX, KEY_PACKET);
        // A second well-formed packet with key 11 22 and checksum 0xAA is ignored: the
        // verification still carries 5A C3, and the file keeps it.
        BleHarness.notify(gatt, TX, bytes(0x89, 0x11, 0x01, 0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x22, 0, 0, 0xAA));
        assertArrayEquals(VERIFICATION, written(gatt));
        assertEquals(1, h.count(ACTION_LANTERN_EXCHANGE_KEY_COMPLETE));
        try (FileInputStream in = service.openFileInput(KEY_FILE)) {
            assertArrayEquals(bytes(0x5A, 0xC3), in.readAllBytes());
        }
    }

    @Test
    public void verificationAckNeedsChecksumAndStatusOne() throws Exception {
        BluetoothGatt gatt = keyed();
        // Status 01 but checksum 0xA4 instead of 0xA5.
        BleHarness.notify(gatt, TX, bytes(0xA0, 0x04, 0x01, 0xA4));
        // The checksum fits status 00, which is refused as well.
        BleHarness.notify(gatt, TX, bytes(0xA0, 0x04, 0x00, 0xA4));
        assertFalse(service.isKeyExchanged(ADDR));
        // No time packet follows either ack.
        assertArrayEquals(VERIFICATION, written(gatt));
    }

    @Test
    public void sensorDataNeedsTheKeyAndItsChecksum() throws Exception {
        BluetoothGatt gatt = connectLantern();
        service.startGettingSensorData(ADDR);
        // No key loaded yet, so nothing is decoded even though sensor data was requested.
        BleHarness.notify(gatt, TX, SENSOR);
        // The wrong key 11 22 loads without error, but the next packet still yields no broadcast.
        saveKey((byte) 0x11, (byte) 0x22);
        assertTrue(service.loadKeyFromDisk(ADDR));
        BleHarness.notify(gatt, TX, SENSOR);
        assertNull(h.last(ACTION_LANTERN_GET_SENSOR_DATA));

        saveKey((byte) 0x5A, (byte) 0xC3);
        assertTrue(service.loadKeyFromDisk(ADDR));
        byte[] bad = SENSOR.clone();
        // One flipped bit stops the packet even with the correct key, and the untouched packet
        // then goes through.
        bad[2] ^= 0x01;
        BleHarness.notify(gatt, TX, bad);
        assertNull(h.last(ACTION_LANTERN_GET_SENSOR_DATA));
        BleHarness.notify(gatt, TX, SENSOR);
        assertNotNull(h.last(ACTION_LANTERN_GET_SENSOR_DATA));
    }

    @Test
    public void storedKeyMustBeTwoBytesForAConnectedLantern() throws Exception {
        saveKey((byte) 0x5A, (byte) 0xC3);
        // The same valid file is refused because no lantern is connected yet.
        assertFalse(service.loadKeyFromDisk(ADDR));
        BluetoothGatt gatt = connectLantern();
        // A one-byte file is refused even while connected.
        saveKey((byte) 0x5A);
        assertFalse(service.loadKeyFromDisk(ADDR));
        byte[] ccc = written(gatt);
        service.keyVerification(ADDR);
        // With no usable key, keyVerification writes nothing, so the descriptor write stays last.
        assertArrayEquals(ccc, written(gatt));
    }

    @Test
    public void auxAndAcksThatFailTheirChecks() throws Exception {
        BluetoothGatt gatt = keyed();
        byte[] aux = AUX.clone();
        // Flipping the last byte of AUX still yields a broadcast, but its status is not
        // authenticated and has no light state or auto-off.
        aux[16] ^= 0x01;
        BleHarness.notify(gatt, TX, aux);
        LanternStatus s = (LanternStatus) h.last(ACTION_LANTERN_GET_AUX_DATA).getSerializableExtra(EXTRA_LANTERN_STATUS);
        assertFalse(s.isKeyAuthenticated());
        assertNull(s.getLightState());
        assertNull(s.getLightAutoOff());
        // A bad checksum (0xA6 instead of 0xA7) reports 0 here, where the auto-off ack reports -1.
        BleHarness.notify(gatt, TX, bytes(0xA2, 0x04, 0x01, 0xA6));
        assertEquals(0, h.last(ACTION_LANTERN_PROXIMITY_RESULT).getIntExtra(EXTRA_PROXIMITY_RESULT, -9));
        // The checksum fits, but the length byte 0x05 does not match a 4-byte packet, giving -1.
        BleHarness.notify(gatt, TX, bytes(0xA3, 0x05, 0x01, 0xA7));
        assertEquals(-1, h.last(ACTION_LANTERN_AUTOOFF_RESULT).getIntExtra(EXTRA_AUTOOFF_RESULT, -9));
    }
}
