/*
 * Plays an Innoband through BleHarness: scan records and a GATT table with the UART, RSC (0x1814)
 * and battery (0x180F) services, driven as an app would. Tests cover scan filtering, connection
 * completing only with all three services, RSC notification parsing, battery reads, UART delivery
 * to the listener, command frames, and refusal of out-of-range commands. connectInnoband registers
 * the device, connects and waits for ACTION_INNOBAND_CONNECT_COMPLETE, and most tests start from
 * it. Broadcasts gather in h.got, which some tests clear so that later checks see only new
 * actions.
 */
package com.ralvinor.bleframework;

import static com.ralvinor.bleframework.BleHarness.bytes;
import static com.ralvinor.bleframework.BleHarness.uuid16;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** InnobandProtocolService bound as an app binds it; the shadows play the Innoband. */
@RunWith(RobolectricTestRunner.class)
public class InnobandProtocolServiceTest {
    static final String ADDR = "11:22:33:44:55:66";
    static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * These are the standard Bluetooth SIG characteristics RSC Measurement (0x2A53) and Battery
     * Level (0x2A19), expanded to full UUIDs by uuid16.
     */
    static final UUID RSC = uuid16(0x2A53);
    static final UUID BATTERY = uuid16(0x2A19);
    static final String FOUND = BluetoothLeService.ACTION_FOUND_DEVICE;
    static final String COMPLETE = InnobandProtocolService.ACTION_INNOBAND_CONNECT_COMPLETE;

    BleHarness<InnobandProtocolService> h;
    InnobandProtocolService service;

    @Before
    public void setUp() throws Exception {
        h = new BleHarness<>(InnobandProtocolService.class);
        service = h.service;
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Flags, complete name, the UART UUID, and 0x1814 with or without 0x180F. */
    static byte[] record(String name, boolean withBattery) {
        // The advertising structures are length-prefixed: flags (type 0x01, value 0x06), then a
        // complete local name (type 0x09) whose length counts the type byte plus the name.
        byte[] head = bytes(0x02, 0x01, 0x06, name.length() + 1, 0x09);
        // Type 0x07 is a complete list of 128-bit UUIDs; its 16 bytes are UART_SERVICE written low
        // byte first, so reversed they read 6e400001-b5a3-...-ca9e.
        byte[] uart = bytes(0x11, 0x07, 0x9E, 0xCA, 0xDC, 0x24, 0x0E, 0xE5, 0xA9, 0xE0,
                0x93, 0xF3, 0xA3, 0xB5, 0x01, 0x00, 0x40, 0x6E);
        // Type 0x03 lists 16-bit UUIDs low byte first: 0x1814 alone, or 0x1814 and 0x180F, with
        // length 5 rather than 3.
        byte[] list = withBattery ? bytes(0x05, 0x03, 0x14, 0x18, 0x0F, 0x18) : bytes(0x03, 0x03, 0x14, 0x18);
        // name.length() is used as a byte count, so the name must be single-byte characters.
        byte[] r = new byte[head.length + name.length() + uart.length + list.length];
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(name.getBytes(), 0, r, head.length, name.length());
        System.arraycopy(uart, 0, r, head.length + name.length(), uart.length);
        // The UUID list is copied to the very end, right after the UART block.
        System.arraycopy(list, 0, r, r.length - list.length, list.length);
        return r;
    }

    /**
     * Built anew on each call, so a test can pass a subset such as the first two entries.
     */
    static BluetoothGattService[] table() {
        return new BluetoothGattService[] {
                BleHarness.gattService(UART_SERVICE, UART_WRITE, UART_TX),
                BleHarness.gattService(uuid16(0x1814), RSC),
                BleHarness.gattService(uuid16(0x180F), BATTERY)};
    }

    BluetoothGatt connectInnoband() throws Exception {
        h.device(ADDR, "inno-01", table());
        BluetoothGatt gatt = h.connect(ADDR);
        assertNotNull("got " + h.actions(), h.await(COMPLETE, 5000));
        return gatt;
    }

    @Test
    public void scanFindsTheInnobandAndConnectCompletes() throws Exception {
        // Scanning must be started before the harness delivers a scan result.
        h.startScan(true);
        // A null scan name leaves the name to come from the advertising record, and the found
        // broadcast reports "inno-01" from there.
        h.scanResult(ADDR, null, record("inno-01", true), -60);
        Intent found = h.last(FOUND);
        assertNotNull("got " + h.actions(), found);
        assertEquals("inno-01", found.getStringExtra(BluetoothLeService.EXTRA_DEVICE_NAME));
        assertEquals(-60, h.last(BluetoothLeService.ACTION_RSSI).getIntExtra(BluetoothLeService.EXTRA_RSSI, 0));

        connectInnoband();
        Intent complete = h.last(COMPLETE);
        assertEquals(ADDR, complete.getStringExtra(BluetoothLeService.EXTRA_DEVICE_ADDRESS));
        assertEquals("inno-01", complete.getStringExtra(BluetoothLeService.EXTRA_DEVICE_NAME));
    }

    @Test
    public void scanSkipsOtherNamesAndMissingServices() throws Exception {
        h.startScan(true);
        // This record has every service, but the name glance-01 is not accepted.
        h.scanResult("11:22:33:44:55:01", null, record("glance-01", true), -60);
        // The inno name passes, but the record lacks 0x180F, so it is skipped too.
        h.scanResult("11:22:33:44:55:02", null, record("inno-02", false), -60);
        assertNull("got " + h.actions(), h.last(FOUND));
    }

    @Test
    public void connectNeedsAllThreeServices() throws Exception {
        // The device has no battery service, so discovery finishes with the UART and RSC services
        // only.
        h.device(ADDR, "inno-01", table()[0], table()[1]);
        BluetoothGatt gatt = h.connect(ADDR);
        // This polls for up to 5 s (250 × 20 ms) until service discovery has filled the table,
        // since it completes off the test thread.
        for (int i = 0; i < 250 && gatt.getServices().isEmpty(); i++) Thread.sleep(20);
        // A further pause and an idle main looper give a late connect-complete broadcast the
        // chance to arrive before its absence is asserted.
        Thread.sleep(200);
        BleHarness.idle();
        assertEquals(2, gatt.getServices().size());
        assertNull("got " + h.actions(), h.last(COMPLETE));
    }

    @Test
    public void rscNotificationBecomesRscData() throws Exception {
        BluetoothGatt gatt = connectInnoband();
        // Turning RSC on writes the enable-notification value to the measurement's client
        // configuration descriptor.
        assertTrue(service.gettingRSCData(ADDR, true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                BleHarness.find(gatt, RSC).getDescriptor(BleHarness.CCC).getValue());
        // With flags 0x07, every field is present: speed 0x0200 = 512 (read as mCalories), cadence
        // 0xB4, stride 0x0064 = 100, distance 0x00002710 = 10000, and bit 2 marks running.
        BleHarness.notify(gatt, RSC, bytes(0x07, 0x00, 0x02, 0xB4, 0x64, 0x00, 0x10, 0x27, 0x00, 0x00));
        InnobandProtocolService.RSCData d = rsc();
        assertEquals(512, d.mCalories, 0);
        assertEquals(100, d.mStrideLength, 0);
        assertEquals(10000, d.mTotalDistance, 0);
        assertTrue(d.mIsRunning);
        // Serializing proves RSCData can travel as a serializable extra; writeObject throws if it
        // cannot.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(d);
    }

    @Test
    public void rscFlagsSelectTheOptionalFields() throws Exception {
        BluetoothGatt gatt = connectInnoband();
        // Flags 0x02 drop the stride, so the four bytes after the cadence are the distance, and
        // stride reads -1; with bit 2 clear, running is false.
        BleHarness.notify(gatt, RSC, bytes(0x02, 0x00, 0x02, 0xB4, 0x10, 0x27, 0x00, 0x00));
        InnobandProtocolService.RSCData d = rsc();
        assertEquals(-1, d.mStrideLength, 0);
        assertEquals(10000, d.mTotalDistance, 0);
        assertFalse(d.mIsRunning);
        // With flags 0x00, only speed and cadence remain, so stride and distance both fall back to
        // -1.
        BleHarness.notify(gatt, RSC, bytes(0x00, 0x00, 0x02, 0xB4));
        d = rsc();
        assertEquals(512, d.mCalories, 0);
        assertEquals(-1, d.mStrideLength, 0);
        assertEquals(-1, d.mTotalDistance, 0);
    }

    InnobandProtocolService.RSCData rsc() {
        Intent i = h.last(InnobandProtocolService.ACTION_INNOBAND_RSC_DATA);
        assertNotNull("got " + h.actions(), i);
        // Clearing after each read means the next call returns the next notification's data and
        // not this one.
        h.got.clear();
        return (InnobandProtocolService.RSCData) i.getSerializableExtra(InnobandProtocolService.EXTRA_RSC_DATA);
    }

    @Test
    public void batteryReadBecomesBatteryLevel() throws Exception {
        BluetoothGatt gatt = connectInnoband();
        // The value is placed on the characteristic first, and the read reports it.
        BleHarness.find(gatt, BATTERY).setValue(bytes(0x55));
        assertTrue(service.readBatteryLevel(ADDR));
        Intent battery = h.await(InnobandProtocolService.ACTION_INNOBAND_BATTERY_LEVEL, 1000);
        assertNotNull("got " + h.actions(), battery);
        // The battery byte 0x55 arrives as level 85.
        assertEquals(85, battery.getIntExtra(InnobandProtocolService.EXTRA_BATTERY_LEVEL, -1));
        assertEquals(ADDR, battery.getStringExtra(BluetoothLeService.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void uartNotificationReachesTheListener() throws Exception {
        BluetoothGatt gatt = connectInnoband();
        List<Object> heard = new ArrayList<>();
        // The listener gets the device, the raw bytes and their text, in that order.
        service.setOnUartReceivedListener((device, raw, data) -> {
            heard.add(device.getAddress());
            heard.add(raw);
            heard.add(data);
        });
        assertTrue(service.startGettingUARTData(ADDR, true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                BleHarness.find(gatt, UART_TX).getDescriptor(BleHarness.CCC).getValue());
        // The payload bytes are ASCII for "C1.0", so the text form and the raw bytes both come
        // through.
        BleHarness.notify(gatt, UART_TX, bytes(0x43, 0x31, 0x2E, 0x30));
        assertEquals(3, heard.size());
        assertEquals(ADDR, heard.get(0));
        assertArrayEquals(bytes(0x43, 0x31, 0x2E, 0x30), (byte[]) heard.get(1));
        assertEquals("C1.0", heard.get(2));
    }

    @Test
    public void otherCharacteristicsAndFailedReadsAreIgnored() throws Exception {
        BluetoothGatt gatt = connectInnoband();
        List<String> heard = new ArrayList<>();
        service.setOnUartReceivedListener((device, raw, data) -> heard.add(data));
        h.got.clear();
        // A notification on the write characteristic reaches neither the listener nor any
        // broadcast.
        BleHarness.notify(gatt, UART_WRITE, bytes(0x43, 0x31));
        BleHarness.find(gatt, BATTERY).setValue(bytes(0x55));
        // A read that reports GATT_FAILURE produces no battery broadcast, even though the value is
        // set.
        BleHarness.callback(gatt).onCharacteristicRead(gatt, BleHarness.find(gatt, BATTERY),
                bytes(0x55), BluetoothGatt.GATT_FAILURE);
        BleHarness.idle();
        assertTrue("got " + h.actions(), h.got.isEmpty());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void commandsWriteTheirFramesToTheUartWriteCharacteristic() throws Exception {
        BluetoothGatt gatt = connectInnoband();
        assertTrue(service.setDateTime(ADDR, 24, 3, 5, 13, 7, 9));
        // The year goes as the two-digit number (24 is 0x18), followed by month, day, hour, minute
        // and second as single bytes.
        assertArrayEquals(bytes(0x46, 0x18, 0x03, 0x05, 0x0D, 0x07, 0x09), BleHarness.written(gatt));
        assertArrayEquals(bytes(0x46, 0x18, 0x03, 0x05, 0x0D, 0x07, 0x09), BleHarness.find(gatt, UART_WRITE).getValue());
        assertTrue(service.setTimeFormat(ADDR, true));
        assertArrayEquals(bytes(0x4A, 0x32), BleHarness.written(gatt));
        assertTrue(service.setGoalByStep(ADDR, 10000));
        // The step goal goes little-endian: 10000 is 0x10 0x27.
        assertArrayEquals(bytes(0x49, 0x10, 0x27), BleHarness.written(gatt));
    }

    @Test
    public void commandsOutOfRangeWriteNothing() throws Exception {
        BluetoothGatt gatt = connectInnoband();
        // Month 13, February 29 in the year 23, and April 31 are all refused before anything is
        // written.
        assertFalse(service.setDateTime(ADDR, 24, 13, 5, 13, 7, 9));
        assertFalse(service.setDateTime(ADDR, 23, 2, 29, 13, 7, 9));
        assertFalse(service.setDateTime(ADDR, 24, 4, 31, 13, 7, 9));
        // Step goals of 0 and 65536 lie outside what two bytes and the lower bound allow.
        assertFalse(service.setGoalByStep(ADDR, 0));
        assertFalse(service.setGoalByStep(ADDR, 65536));
        // Null data and an address never connected are both refused.
        assertFalse(service.writeUARTData(ADDR, null));
        assertFalse(service.writeUARTData("11:22:33:44:55:00", bytes(0x44)));
        // Nothing was written by any refused call, so the harness still has no recorded write.
        assertNull(BleHarness.written(gatt));
        // The year 24 is a leap year, so February 29 (0x1D) is accepted and written.
        assertTrue(service.setDateTime(ADDR, 24, 2, 29, 0, 0, 0));
        assertArrayEquals(bytes(0x46, 0x18, 0x02, 0x1D, 0x00, 0x00, 0x00), BleHarness.written(gatt));
    }
}
