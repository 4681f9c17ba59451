/*
 * Drives Z2bandProtocolService through a BleHarness that plays a band, and checks how the service
 * matches, connects and decodes. The band has a data service holding some subset of NOTIF16,
 * NOTIF12 and RW, plus a standard Battery Service. Scanning must match the advertised service
 * list, and connecting reads the battery level. Each notification characteristic's bytes must
 * become the int array broadcast under EXTRA_READ_DATA. notif takes the latest such broadcast and
 * clears the list of received intents, so each decode is checked against fresh output.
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
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Z2bandProtocolService bound as an app binds it; the shadows play the Z2band. */
@RunWith(RobolectricTestRunner.class)
public class Z2bandProtocolServiceTest {
    static final String ADDR = "22:33:44:55:66:77";
    /**
     * Each test gives the band a service with this UUID and picks which of NOTIF16, NOTIF12 and RW
     * it holds.
     */
    static final UUID MSDATA = uuid16(0xFF00);
    static final UUID NOTIF16 = uuid16(0xFF20);
    static final UUID NOTIF12 = uuid16(0x2AAC);
    static final UUID RW = uuid16(0xFF2F);
    /**
     * This is the standard Battery Level characteristic; connectZ2band places it in Battery
     * Service 0x180F.
     */
    static final UUID BATTERY = uuid16(0x2A19);
    static final String COMPLETE = Z2bandProtocolService.ACTION_Z2BAND_CONNECT_COMPLETE;
    static final String BATTERY_LEVEL = Z2bandProtocolService.ACTION_Z2BAND_BATTERY_LEVEL;
    static final String DATA = Z2bandProtocolService.EXTRA_READ_DATA;
    /**
     * Nineteen bytes: one leading byte, then nine two-byte values.
     */
    static final byte[] NOTIF16_VALUE = bytes(0x05, 0x01, 0x00, 0xFF, 0xFF, 0x10, 0x27, 0x00, 0x80,
            0x02, 0x00, 0x03, 0x00, 0x04, 0x00, 0x05, 0x00, 0x09, 0x00);

    BleHarness<Z2bandProtocolService> h;
    Z2bandProtocolService service;

    @Before
    public void setUp() throws Exception {
        h = new BleHarness<>(Z2bandProtocolService.class);
        service = h.service;
        // The battery action lies outside the harness's prefix: the app registers the constant.
        LocalBroadcastManager.getInstance(service).registerReceiver(h, new IntentFilter(BATTERY_LEVEL));
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Connects to a band whose FF00 service holds the given characteristics; battery 80 % at connect. */
    BluetoothGatt connectZ2band(UUID... msdata) throws Exception {
        BluetoothGattService battery = BleHarness.gattService(uuid16(0x180F), BATTERY);
        battery.getCharacteristic(BATTERY).setValue(bytes(0x50));
        h.device(ADDR, "Z2-band", BleHarness.gattService(MSDATA, msdata), battery);
        BluetoothGatt gatt = h.connect(ADDR);
        assertNotNull("got " + h.actions(), h.await(COMPLETE, 5000));
        return gatt;
    }

    @Test
    public void scanFindsTheBandAndConnectReadsTheBattery() throws Exception {
        // Advertising data with a 16-bit service list holding 0xFF00, low byte first, and a
        // complete local name of Z2b.
        byte[] ff00 = bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0x00, 0xFF, 0x04, 0x09, 'Z', '2', 'b');
        h.startScan(true);
        // The scanned name is null, so the name in the found broadcast can only come from the
        // advertising data.
        h.scanResult(ADDR, null, ff00, -60);
        Intent found = h.last(BluetoothLeService.ACTION_FOUND_DEVICE);
        assertNotNull("got " + h.actions(), found);
        assertEquals("Z2b", found.getStringExtra(BluetoothLeService.EXTRA_DEVICE_NAME));

        connectZ2band(NOTIF16, NOTIF12, RW);
        // is16Bit follows whether the data service holds NOTIF16;
        // twelveBitNotificationsUnpackTwoGroups shows it false without it.
        assertTrue(service.is16Bit());
        assertEquals(ADDR, h.last(COMPLETE).getStringExtra(BluetoothLeService.EXTRA_DEVICE_ADDRESS));
        Intent battery = h.last(BATTERY_LEVEL);
        assertNotNull("got " + h.actions(), battery);
        // The battery byte 0x50 read during connect arrives as 80.
        assertEquals(80, battery.getIntExtra(DATA, -1));
    }

    @Test
    public void scanSkipsBandsWithoutTheDataService() throws Exception {
        // Same layout, but the service list carries 0x180F instead of 0xFF00.
        byte[] other = bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0x0F, 0x18, 0x04, 0x09, 'Z', '2', 'b');
        h.startScan(true);
        h.scanResult(ADDR, null, other, -60);
        assertNull("got " + h.actions(), h.last(BluetoothLeService.ACTION_FOUND_DEVICE));
    }

    @Test
    public void sixteenBitNotificationsFillAllNineSlots() throws Exception {
        BluetoothGatt gatt = connectZ2band(NOTIF16, NOTIF12, RW);
        assertTrue(service.startGettingAttemptNotif(ADDR, true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc(gatt, NOTIF16));
        // With both notification characteristics present only NOTIF16 is enabled, so the NOTIF12
        // descriptor is never written and reads null.
        assertNull(ccc(gatt, NOTIF12));
        BleHarness.notify(gatt, NOTIF16, NOTIF16_VALUE);
        // The first byte passes through, then each pair is a signed 16-bit value, low byte first:
        // 0x10 0x27 gives 0x2710 = 10000, and 0x00 0x80 gives -32768.
        assertArrayEquals(new int[] {5, 1, -1, 10000, -32768, 2, 3, 4, 5, 9},
                notif(Z2bandProtocolService.ACTION_Z2BAND_ATTEMPT_NOTIF_16BIT_DATA));
    }

    @Test
    public void twelveBitNotificationsUnpackTwoGroups() throws Exception {
        BluetoothGatt gatt = connectZ2band(NOTIF12, RW);
        assertFalse(service.is16Bit());
        assertTrue(service.startGettingAttemptNotif(ADDR, true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc(gatt, NOTIF12));
        BleHarness.notify(gatt, NOTIF12, bytes(0x07, 0x12, 0x34, 0x56, 0x80, 0x0F, 0xFF, 0x00, 0x10, 0x01,
                0x08, 0x7F, 0xF8, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        // Twenty bytes read as a header byte and nine bytes of six 12-bit values, twice. Each
        // value is shifted left four bits into a signed 16-bit int, so 0x12 0x34 0x56 give 0x123
        // and 0x456, that is 4656 and 17760, and 0x800 gives -32768.
        assertArrayEquals(new int[] {7, 4656, 17760, -32768, -16, 16, 16, 8, 32752, -32768, 0, 0, 0, 0},
                notif(Z2bandProtocolService.ACTION_Z2BAND_ATTEMPT_NOTIF_12BIT_DATA));
    }

    @Test
    public void notificationLengthRules() throws Exception {
        BluetoothGatt gatt = connectZ2band(NOTIF16, NOTIF12, RW);
        byte[] longer = new byte[21];
        System.arraycopy(NOTIF16_VALUE, 0, longer, 0, 19);
        longer[19] = 0x7F;
        // Bytes after the nineteenth are ignored, so the result matches the plain value.
        BleHarness.notify(gatt, NOTIF16, longer);
        assertArrayEquals(new int[] {5, 1, -1, 10000, -32768, 2, 3, 4, 5, 9},
                notif(Z2bandProtocolService.ACTION_Z2BAND_ATTEMPT_NOTIF_16BIT_DATA));
        // A short packet still decodes: 0x85 as a signed byte is -123, the one full pair gives
        // 10000, the odd trailing byte is dropped, and the missing slots stay 0.
        BleHarness.notify(gatt, NOTIF16, bytes(0x85, 0x10, 0x27, 0x01));
        assertArrayEquals(new int[] {-123, 10000, 0, 0, 0, 0, 0, 0, 0, 0},
                notif(Z2bandProtocolService.ACTION_Z2BAND_ATTEMPT_NOTIF_16BIT_DATA));
        // A 12-bit packet one byte short of twenty produces no broadcast at all.
        BleHarness.notify(gatt, NOTIF12, new byte[19]);
        assertNull("got " + h.actions(), h.last(Z2bandProtocolService.ACTION_Z2BAND_ATTEMPT_NOTIF_12BIT_DATA));
    }

    @Test
    public void rwFieldReadAndUartWrite() throws Exception {
        BluetoothGatt gatt = connectZ2band(NOTIF16, RW);
        // 0x34 0x12, low byte first, reads back as 0x1234 = 4660.
        BleHarness.find(gatt, RW).setValue(bytes(0x34, 0x12));
        assertTrue(service.readAttemptRWField(ADDR));
        // The read result comes later through the GATT callback, hence await rather than last.
        Intent rw = h.await(Z2bandProtocolService.ACTION_Z2BAND_ATTEMPT_RW_DATA, 1000);
        assertNotNull("got " + h.actions(), rw);
        assertEquals(4660, rw.getIntExtra(DATA, -1));

        assertTrue(service.writeUARTData(ADDR, bytes(0x01, 0x02)));
        assertArrayEquals(bytes(0x01, 0x02), BleHarness.written(gatt));
        // The written bytes also end up as RW's value.
        assertArrayEquals(bytes(0x01, 0x02), BleHarness.find(gatt, RW).getValue());
        // An address with no connection returns false.
        assertFalse(service.writeUARTData("22:33:44:55:66:00", bytes(0x03)));
    }

    @Test
    public void batteryLevelUpdates() throws Exception {
        BluetoothGatt gatt = connectZ2band(NOTIF16, RW);
        // Clears the 80 % broadcast from connect, so the next one must come from the notification.
        h.got.clear();
        service.enableBatteryLevelUpdate(ADDR);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc(gatt, BATTERY));
        // 0x5A arrives as 90.
        BleHarness.notify(gatt, BATTERY, bytes(0x5A));
        Intent battery = h.last(BATTERY_LEVEL);
        assertNotNull("got " + h.actions(), battery);
        assertEquals(90, battery.getIntExtra(DATA, -1));
    }

    @Test
    public void aBandWithoutBatteryOrRwFieldStillConnects() throws Exception {
        h.device(ADDR, "Z2-band", BleHarness.gattService(MSDATA, NOTIF12));
        h.connect(ADDR);
        assertNotNull("got " + h.actions(), h.await(COMPLETE, 5000));
        // With no Battery Service there is no level broadcast, and with no RW characteristic the
        // read is refused.
        assertNull(h.last(BATTERY_LEVEL));
        assertFalse(service.readAttemptRWField(ADDR));
    }

    /**
     * Returns null while the descriptor has never been written.
     */
    static byte[] ccc(BluetoothGatt gatt, UUID characteristic) {
        return BleHarness.find(gatt, characteristic).getDescriptor(BleHarness.CCC).getValue();
    }

    int[] notif(String action) {
        Intent i = h.last(action);
        assertNotNull("got " + h.actions(), i);
        // Cleared so that a later call cannot pass on a stale broadcast.
        h.got.clear();
        return i.getIntArrayExtra(DATA);
    }
}
