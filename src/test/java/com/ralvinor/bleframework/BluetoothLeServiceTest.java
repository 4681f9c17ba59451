/*
 * Exercises the base service's peripheral scan, the timed broadcast scan, connection, service
 * discovery and close through Z2bandProtocolService. Each test gets a fresh harness from setUp;
 * tearDown clears the static log listener and unbinds. Results are read from recorded broadcasts,
 * the shadow scanner and adapter callbacks, GATT shadows, and a few package fields such as
 * mPeripheralScanning. Timing tests move the main looper clock with idleFor, while link tests use
 * await or awaitCount because connection work can arrive from other threads.
 */
package com.ralvinor.bleframework;

import static com.ralvinor.bleframework.BleHarness.bytes;
import static com.ralvinor.bleframework.BleHarness.gattService;
import static com.ralvinor.bleframework.BleHarness.idle;
import static com.ralvinor.bleframework.BleHarness.uuid16;
import static com.ralvinor.bleframework.BluetoothLeService.*;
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
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** The base service's jobs, driven through Z2bandProtocolService (name ".*", target service FF00). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    static final String A = "AA:BB:CC:DD:EE:01";
    static final String B = "AA:BB:CC:DD:EE:02";
    static final UUID FF00 = uuid16(0xFF00);
    static final UUID FF20 = uuid16(0xFF20);
    /**
     * Z2band's end-of-setup broadcast, awaited as the sign that discovery matched.
     */
    static final String COMPLETE = Z2bandProtocolService.ACTION_Z2BAND_CONNECT_COMPLETE;

    BleHarness<?> h;
    BluetoothLeService service;

    @Before
    public void setUp() throws Exception {
        h = bind(Z2bandProtocolService.class);
        service = h.service;
    }

    @After
    public void tearDown() {
        // The listener is static, so one left set would carry into later tests.
        Log.setOnLogListener(null);
        h.close();
    }

    /**
     * Lets a test rebind to another service class.
     */
    static <T extends BluetoothLeService> BleHarness<T> bind(Class<T> cls) throws Exception {
        return new BleHarness<>(cls);
    }

    void enable() {
        shadowOf(h.adapter).setEnabled(true);
        assertTrue(service.initialize());
    }

    ShadowBluetoothLeScanner scanner() {
        return shadowOf(h.adapter.getBluetoothLeScanner());
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles until the n-th broadcast of the action has arrived. */
    void awaitCount(String action, int n) throws InterruptedException {
        // Five seconds of wall time.
        long end = System.nanoTime() + 5_000_000_000L;
        do {
            idle();
            if (h.count(action) >= n) return;
            Thread.sleep(20);
        } while (System.nanoTime() < end);
        // The message lists every recorded action, to show what arrived instead.
        throw new AssertionError("got " + h.actions());
    }

    /** An advertisement: complete local name (if any) and a 16-bit service UUID list. */
    static byte[] adv(String name, int... uuids) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (name != null) {
            // Each AD structure starts with a length counting its type byte plus data: "Z2-B"
            // gives 5, then type 0x09, the complete local name.
            o.write(name.length() + 1);
            o.write(0x09);
            o.writeBytes(name.getBytes());
        }
        // Length is the type byte plus two bytes per UUID; type 0x03 is the complete 16-bit UUID
        // list, each UUID low byte first, so 0xFF00 is written 0x00, 0xFF. With no uuids the
        // structure is still written as length 1 and the type.
        o.write(1 + 2 * uuids.length);
        o.write(0x03);
        for (int u : uuids) {
            o.write(u & 0xFF);
            o.write(u >> 8);
        }
        return o.toByteArray();
    }

    static Intent acl(BluetoothDevice d) {
        // A system ACL-disconnect broadcast for d; sent through the service context so the
        // service's receiver gets it.
        return new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d);
    }

    @Test
    public void initializeAndAnEnabledAdapterGateConnectAndScan() {
        shadowOf(h.adapter).setEnabled(true);
        // connect and scan are refused before initialize, even with the adapter on.
        assertFalse(service.connect(A));
        assertFalse(service.startScanningPeripheral(false));
        assertTrue(service.initialize());
        shadowOf(h.adapter).setEnabled(false);
        // After initialize, a disabled adapter still blocks the scan, and no broadcast is sent.
        assertFalse(service.startScanningPeripheral(false));
        idle();
        assertEquals(List.of(), h.actions());
        assertTrue(scanner().getActiveScans().isEmpty());
        shadowOf(h.adapter).setEnabled(true);
        assertTrue(service.startScanningPeripheral(false));
        idle();
        assertEquals(List.of("ACTION_SCANNING_DEVICE"), h.actions());
        assertEquals(1, scanner().getActiveScans().size());
        // Once initialized, connect is accepted even with no device prepared.
        assertTrue(service.connect(A));
    }

    @Test
    public void keepScanningReportsOnlyPeripheralsMatchingNameAndServiceUntilStopped() {
        enable();
        service.setTargetPeripheralRegExpName("Z2.*");
        assertTrue(service.startScanningPeripheral(true));
        // Device 1 fails the name, device 2 lacks FF00, device 3 has no name at all, and device
        // 4's name comes from its advertisement since its system name is null.
        h.scanResult("11:00:00:00:00:01", "Other", adv(null, 0xFF00), -40);
        h.scanResult("11:00:00:00:00:02", "Z2-A", adv(null, 0x180F), -41);
        h.scanResult("11:00:00:00:00:03", null, adv(null, 0xFF00), -42);
        h.scanResult("11:00:00:00:00:04", null, adv("Z2-B", 0x180F, 0xFF00), -43);
        // Only device 4 yields FOUND then RSSI, and keep-scanning leaves the scan running.
        assertEquals(List.of("ACTION_SCANNING_DEVICE", "ACTION_FOUND_DEVICE", "ACTION_RSSI"), h.actions());
        Intent found = h.last(ACTION_FOUND_DEVICE);
        assertEquals("Z2-B", found.getStringExtra(EXTRA_DEVICE_NAME));
        assertEquals("11:00:00:00:00:04", found.getStringExtra(EXTRA_DEVICE_ADDRESS));
        assertEquals(-43, h.last(ACTION_RSSI).getIntExtra(EXTRA_RSSI, 0));
        assertEquals(1, scanner().getActiveScans().size());

        service.stopScanningPeripheral();
        idle();
        assertTrue(scanner().getActiveScans().isEmpty());
        // Stopping broadcasts ACTION_SCANNING_STOPPED as the last action.
        assertEquals(ACTION_SCANNING_STOPPED, h.got.get(h.got.size() - 1).getAction());
    }

    @Test
    public void singleShotScanStopsAtTheFirstMatch() {
        enable();
        assertTrue(service.startScanningPeripheral(false));
        h.scanResult("11:00:00:00:00:05", "Z2-C", adv(null, 0xFF00), -50);
        // The single-shot scan is stopped before the match is broadcast, so STOPPED comes before
        // FOUND.
        assertEquals(List.of("ACTION_SCANNING_DEVICE", "ACTION_SCANNING_STOPPED", "ACTION_FOUND_DEVICE",
                "ACTION_RSSI"), h.actions());
        assertEquals("Z2-C", h.last(ACTION_FOUND_DEVICE).getStringExtra(EXTRA_DEVICE_NAME));
        assertTrue(scanner().getActiveScans().isEmpty());
        // The scanning flag is cleared along with the scan.
        assertFalse(service.mPeripheralScanning);
    }

    @Test
    public void broadcastScanIsFiveSecondsOnAndTwoAndAHalfOffUntilStopped() {
        enable();
        ShadowBluetoothAdapter sa = shadowOf(h.adapter);
        // The broadcast scan uses the legacy LeScanCallback API, seen through getLeScanCallbacks,
        // not the LE scanner.
        service.gettingBroadcastData(true);
        idle();
        assertEquals(1, sa.getLeScanCallbacks().size());
        // The cycle traced: on at 0 ms, still on at 4900, off at 5000, still off at 7400, on again
        // at 7500.
        idleFor(4900);
        assertEquals(1, sa.getLeScanCallbacks().size());
        idleFor(100);
        assertTrue(sa.getLeScanCallbacks().isEmpty());
        idleFor(2400);
        assertTrue(sa.getLeScanCallbacks().isEmpty());
        idleFor(100);
        assertEquals(1, sa.getLeScanCallbacks().size());
        assertEquals(List.of("ACTION_SCANNING_DEVICE", "ACTION_SCANNING_STOPPED", "ACTION_SCANNING_DEVICE"),
                h.actions());

        service.stopGettingBroadcastData();
        // After the stop no new cycle starts within 10 s, and one more STOPPED is the last
        // broadcast.
        idleFor(10000);
        assertTrue(sa.getLeScanCallbacks().isEmpty());
        assertEquals(List.of("ACTION_SCANNING_DEVICE", "ACTION_SCANNING_STOPPED", "ACTION_SCANNING_DEVICE",
                "ACTION_SCANNING_STOPPED"), h.actions());
    }

    @Test
    public void broadcastPacketsZeroRestartsUnmatchedIgnoredSingleShotStops() {
        enable();
        service.setTargetPeripheralRegExpName("Z2.*");
        ShadowBluetoothAdapter sa = shadowOf(h.adapter);
        service.gettingBroadcastData(false);
        idle();
        // The callback registered by the single-shot broadcast scan.
        BluetoothAdapter.LeScanCallback le = sa.getSingleLeScanCallback();
        BluetoothDevice other = h.adapter.getRemoteDevice("11:00:00:00:00:06");
        shadowOf(other).setName("Other");
        BluetoothDevice z2 = h.adapter.getRemoteDevice("11:00:00:00:00:07");
        shadowOf(z2).setName("Z2-D");

        idleFor(3000);
        // At 3 s "Other" fails the name pattern and is ignored; the all-zero 8-byte packet from
        // the matching device restarts the scan, which resets its 5 s window.
        le.onLeScan(other, -50, bytes(2, 1, 6));
        le.onLeScan(z2, -50, new byte[8]);
        idleFor(3000);
        // 6 s in: off without the restart at 3 s, on with it
        assertEquals(1, sa.getLeScanCallbacks().size());
        assertTrue(service.mBroadcastScanning);

        // A matching device with a nonzero packet (a flags structure) ends the single-shot scan.
        le.onLeScan(z2, -50, bytes(2, 1, 6));
        idle();
        assertTrue(sa.getLeScanCallbacks().isEmpty());
        assertFalse(service.mBroadcastScanning);
        // The restart at 3 s accounts for the middle STOPPED and SCANNING_DEVICE; the last STOPPED
        // is the single-shot stop.
        assertEquals(List.of("ACTION_SCANNING_DEVICE", "ACTION_SCANNING_STOPPED", "ACTION_SCANNING_DEVICE",
                "ACTION_SCANNING_STOPPED"), h.actions());
    }

    @Test
    public void connectDiscoverDisconnectAndAclEndTheLink() throws Exception {
        BluetoothDevice d = h.device(A, "Z2-A", gattService(FF00, FF20));
        h.connect(A);
        // Awaited, because the connection work is posted; the broadcast carries the address and
        // the system name.
        Intent connected = h.await(ACTION_GATT_CONNECTED, 1000);
        assertEquals(A, connected.getStringExtra(EXTRA_DEVICE_ADDRESS));
        assertEquals("Z2-A", connected.getStringExtra(EXTRA_DEVICE_NAME));
        assertNotNull("got " + h.actions(), h.await(COMPLETE, 5000));
        // A second connect to a connected address is refused.
        assertFalse(service.connect(A));

        service.disconnect();
        // Still refused after disconnect: the address stays taken until the ACL-disconnect
        // broadcast.
        assertFalse(service.connect(A));
        service.sendBroadcast(acl(d));
        Intent gone = h.await(ACTION_GATT_DISCONNECTED, 1000);
        assertEquals(A, gone.getStringExtra(EXTRA_DEVICE_ADDRESS));
        // A repeated ACL broadcast gives no second DISCONNECTED, as the actions list shows.
        service.sendBroadcast(acl(d));
        idle();
        assertEquals(List.of("ACTION_GATT_CONNECTED", "Z2BAND_CONNECT_COMPLETE", "ACTION_GATT_DISCONNECTED"),
                h.actions());
        service.disconnect();
        // The address is free again.
        assertTrue(service.connect(A));
    }

    @Test
    public void aConnectThatFailsBeforeTheLinkIsUpClosesItsClientAndFreesTheAddress() throws Exception {
        enable();
        // Both failure statuses are tried, each reported as disconnected before the link ever came
        // up.
        for (int status : new int[] {133, 147}) {
            assertTrue(service.connect(A));
            List<BluetoothGatt> gatts = shadowOf(h.adapter.getRemoteDevice(A)).getBluetoothGatts();
            BluetoothGatt gatt = gatts.get(gatts.size() - 1);
            BleHarness.callback(gatt).onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            idle();
            // The failed client is closed, not just dropped.
            assertTrue(shadowOf(gatt).isClosed());
        }
        // One DISCONNECTED per failure and no CONNECTED.
        assertEquals(List.of("ACTION_GATT_DISCONNECTED", "ACTION_GATT_DISCONNECTED"), h.actions());
        assertTrue(service.connect(A));
    }

    @Test
    public void disconnectWhileConnectingRunsOnceTheLinkIsUp() throws Exception {
        BluetoothDevice d = h.device(A, "Z2-A", gattService(FF00, FF20));
        enable();
        assertTrue(service.connect(A));
        // Requested while the link is still coming up.
        service.disconnect();
        List<BluetoothGatt> gatts = shadowOf(d).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // When the link comes up after the request, the service tears it down at once instead of
        // reporting it connected.
        shadowOf(gatt).notifyConnection(A);
        assertFalse(shadowOf(gatt).isConnected());
        // The entry stays DISCONNECTING until the ACL broadcast.
        assertEquals(BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING,
                service.mDeviceList.findDeviceService(A).getConnectionState());
        service.sendBroadcast(acl(d));
        assertNotNull(h.await(ACTION_GATT_DISCONNECTED, 1000));
        // No CONNECTED was ever broadcast for this link.
        assertEquals(List.of("ACTION_GATT_DISCONNECTED"), h.actions());
    }

    @Test
    public void broadcastParserKeepsEveryListedUuidAndManufacturerData() {
        // A flags structure, then a 16-bit list of 0x180F and 0xFF00; each entry keeps its two
        // advertised bytes in order, so the second entry's byte 1 is 0xFF.
        BroadcastParser p = BroadcastParser.getBroadcastParser(bytes(2, 1, 6, 5, 3, 0x0F, 0x18, 0x00, 0xFF));
        assertEquals(2, p.getService16BitUUIDList().size());
        assertEquals(0xFF, p.getService16BitUUIDList().get(1).get(1) & 0xFF);
        // 33 is the type byte plus two 128-bit UUIDs, and type 7 is the complete 128-bit list.
        // Setting the last byte to 1 gives the second UUID a most significant long of 1L << 56, so
        // each UUID is read least significant byte first.
        byte[] two128 = new byte[34];
        two128[0] = 33;
        two128[1] = 7;
        two128[33] = 1;
        p = BroadcastParser.getBroadcastParser(two128);
        assertEquals(List.of(new ParcelUuid(new UUID(0, 0)), new ParcelUuid(new UUID(1L << 56, 0))),
                p.getServiceUUIDList());
        // Manufacturer data (type 0xFF): the three bytes after the type come back whole, company
        // id included.
        p = BroadcastParser.getBroadcastParser(bytes(2, 1, 6, 4, 0xFF, 0x59, 0x00, 0x83));
        assertArrayEquals(bytes(0x59, 0x00, 0x83), p.getManufacturerData());
    }

    @Test
    public void discoveryMatchesOnlyWhenEveryTargetServiceIsPresent() throws Exception {
        // Two target services, while the device offers FF00 alone.
        service.setTargetServiceUUIDs(List.of(FF00, uuid16(0x180F)));
        h.device(A, "Z2-A", gattService(FF00, FF20));
        h.connect(A);
        assertNotNull(h.await(ACTION_GATT_CONNECTED, 1000));
        // The link connects, but COMPLETE does not come within 2 s because one target service is
        // absent.
        assertNull(h.await(COMPLETE, 2000));
    }

    @Test
    public void closeClosesAndForgetsEveryDevice() throws Exception {
        h.device(A, "Z2-A", gattService(FF00, FF20));
        h.device(B, "Z2-B", gattService(FF00, FF20));
        BluetoothGatt ga = h.connect(A);
        BluetoothGatt gb = h.connect(B);
        // Both links must finish setup before close.
        awaitCount(COMPLETE, 2);
        shadowOf(h.adapter).setEnabled(true);
        assertTrue(service.startScanningPeripheral(true));

        // close ends the scan and both GATT clients and forgets both addresses, so each can be
        // connected again.
        service.close();
        assertTrue(shadowOf(ga).isClosed());
        assertTrue(shadowOf(gb).isClosed());
        assertTrue(scanner().getActiveScans().isEmpty());
        assertTrue(service.connect(A));
        assertTrue(service.connect(B));
    }

    @Test
    public void everyDeviceServiceBindLetsItsBroadcastsThrough() throws Exception {
        // Each protocol service is bound in turn; the setUp harness is closed first so one binding
        // exists at a time.
        for (Class<? extends BluetoothLeService> cls : List.of(LanternProtocolService.class,
                iWeatherProtocolService.class, InnobandProtocolService.class, Z2bandProtocolService.class)) {
            h.close();
            h = bind(cls);
            assertTrue(h.service.initialize());
            // Stopping with no scan running still broadcasts SCANNING_STOPPED, which shows this
            // class's broadcasts reach the receiver.
            h.service.stopScanningPeripheral();
            idle();
            // The class name labels a failing case.
            assertEquals(cls.getSimpleName(), List.of("ACTION_SCANNING_STOPPED"), h.actions());
        }
    }

    @Test
    public void logListenerHearsEachLevelOnItsOwnMethod() {
        List<String> got = new ArrayList<>();
        Exception ex = new Exception();
        Log.setOnLogListener(new Log.onLogListener() {
            public void d(String tag, String msg) { got.add("d " + tag + " " + msg); }
            public void e(String tag, String msg) { got.add("e " + tag + " " + msg); }
            // Records whether the exception arrives as the same object.
            public void e(String tag, String msg, Exception e) { got.add("ex " + tag + " " + msg + " " + (e == ex)); }
            public void w(String tag, String msg) { got.add("w " + tag + " " + msg); }
            public void i(String tag, String msg) { got.add("i " + tag + " " + msg); }
            public void v(String tag, String msg) { got.add("v " + tag + " " + msg); }
        });
        Log.e("T", "1");
        Log.e("T", "2", ex);
        Log.w("T", "3");
        Log.i("T", "4");
        Log.v("T", "5");
        Log.d("T", "6");
        // Each Log level reaches the listener method of the same name; the two- and three-argument
        // e calls go to separate methods.
        assertEquals(List.of("e T 1", "ex T 2 true", "w T 3", "i T 4", "v T 5", "d T 6"), got);

        got.clear();
        // With nothing connected, disconnect logs; its last entry is a warning tagged
        // BluetoothLeService.
        service.disconnect();
        assertTrue(got.toString(), got.get(got.size() - 1).startsWith("w BluetoothLeService Unable to disconn"));
        Log.setOnLogListener(null);
        Log.i("T", "7");
        // Two entries came from disconnect, and with the listener cleared Log.i adds none.
        assertEquals(2, got.size());
    }
}
