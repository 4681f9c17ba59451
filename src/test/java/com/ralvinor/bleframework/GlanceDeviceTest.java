/*
 * Drives GlanceProtocolService's UART command set end to end: a test calls a public command
 * method, checks the int it returns, checks the bytes written to the device, plays the device's
 * reply as a notification on UART_TX and reads the broadcast result. Most tests first build a
 * connected, set-up Glance link through GlanceProtocolServiceTest.connectGlance and keep its GATT
 * in gatt for notify and written. Other tests cover advertisement reporting, service matching,
 * disconnects, the one-pending-command rule, the reply timeout and how the protocol version
 * changes reply framing.
 */
package com.ralvinor.bleframework;

import static com.ralvinor.bleframework.BleHarness.bytes;
import static com.ralvinor.bleframework.GlanceProtocolService.*;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.ADDR;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.MOTION_SERVICE;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.RSC_MEASUREMENT;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.RSC_SERVICE;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.UART_SERVICE;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.UART_TX;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.UART_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import com.ralvinor.bleframework.BluetoothDeviceList.ConnectionState;
import com.ralvinor.bleframework.GlanceStatus.ErrorResponse;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GlanceProtocolService UART jobs: public method, bytes written, device reply, broadcast. */
@RunWith(RobolectricTestRunner.class)
public class GlanceDeviceTest {
    /**
     * Lets command rows hold method calls; run returns the service's result code.
     */
    interface Cmd { int run(GlanceProtocolService s); }

    BleHarness<GlanceProtocolService> h;
    GlanceProtocolService service;
    /**
     * Set by connectGlance or connect in each test; reply and the notify helpers need it.
     */
    BluetoothGatt gatt;

    @Before
    public void setUp() throws Exception {
        h = new BleHarness<>(GlanceProtocolService.class);
        service = h.service;
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Checks the command was accepted, plays the device's reply and returns the broadcast. */
    private Intent reply(int ret, byte[] reply, String action) {
        // 0 means accepted. Other codes seen below are 3 while a command is pending, 5 for an
        // unknown address, 8 and 13 when the protocol version refuses the command, and 12 for a
        // disconnected address.
        assertEquals(0, ret);
        // Cleared so last finds only what the reply produced.
        h.got.clear();
        BleHarness.notify(gatt, UART_TX, reply);
        Intent i = h.last(action);
        // On failure the message lists every action received.
        assertNotNull("got " + h.actions(), i);
        return i;
    }

    private static Object result(Intent i) {
        // Most replies carry an ErrorResponse under this key.
        return i.getSerializableExtra(EXTRA_GET_RESULT);
    }

    private void advertise(String address, int rssi, int... adv) {
        // No system name is set, so the advertised name is the one matched.
        h.scanResult(address, null, bytes(adv), rssi);
    }

    /** Flags, complete name "Glance", manufacturer data: company 0x0059, flag byte, MAC of ADDR. */
    private static int[] glanceAdvertisement(int flags) {
        // Length-prefixed structures: flags (2,1,6), a six-letter complete name (7,9), and
        // manufacturer data (10,0xFF) holding company id 0x0059 low byte first, the flag byte and
        // six MAC bytes.
        return new int[] {2, 1, 6, 7, 9, 'G', 'l', 'a', 'n', 'c', 'e',
                10, 0xFF, 0x59, 0x00, flags, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF};
    }

    @Test
    public void scanReportsGlanceAndDfuAdvertisements() throws Exception {
        h.startScan(true);
        advertise(ADDR, -60, glanceAdvertisement(0x91)); // boot 1, button 1, protocol 1
        Intent found = h.last(BluetoothLeService.ACTION_FOUND_DEVICE);
        assertNotNull("got " + h.actions(), found);
        assertEquals("Glance", found.getStringExtra(BluetoothLeService.EXTRA_DEVICE_NAME));
        assertFalse(found.getBooleanExtra(BluetoothLeService.EXTRA_DFU_MODE, true));
        assertEquals(1, found.getIntExtra(EXTRA_GET_BOOT_MODE_RESULT, -1));
        assertEquals(BUTTON_PRESSED, found.getIntExtra(EXTRA_GET_BUTTON_STATE, -1));
        assertEquals(1, found.getIntExtra(EXTRA_GET_PROTOCOL_VERSION, -1));
        // The MAC extra comes from the manufacturer data, not from the connection address.
        assertArrayEquals(bytes(0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0xFF), found.getByteArrayExtra(EXTRA_GET_MAC_ADDR));
        assertEquals(-60, h.last(BluetoothLeService.ACTION_RSSI).getIntExtra(BluetoothLeService.EXTRA_RSSI, 0));

        // DFU bootloader: advertises the DFU service 00001530-1212-efde-1523-785feabcd123.
        h.got.clear();
        // Name GDFU (5,9) and a complete 128-bit UUID list (17,7) whose 16 bytes are the UUID
        // above, least significant byte first.
        advertise("11:22:33:44:55:66", -70, 2, 1, 6, 5, 9, 'G', 'D', 'F', 'U', 17, 7,
                0x23, 0xD1, 0xBC, 0xEA, 0x5F, 0x78, 0x23, 0x15, 0xDE, 0xEF, 0x12, 0x12, 0x30, 0x15, 0x00, 0x00);
        Intent dfu = h.last(BluetoothLeService.ACTION_FOUND_DEVICE);
        assertNotNull("got " + h.actions(), dfu);
        assertTrue(dfu.getBooleanExtra(BluetoothLeService.EXTRA_DFU_MODE, false));
        assertEquals(BOOT_MODE_UNKNOWN, dfu.getIntExtra(EXTRA_GET_BOOT_MODE_RESULT, -1));
        assertEquals(PROTOCOL_UNKNOWN, dfu.getIntExtra(EXTRA_GET_PROTOCOL_VERSION, 0));
        // Without Glance manufacturer data the boot mode and protocol are unknown and there is no
        // MAC.
        assertNull(dfu.getByteArrayExtra(EXTRA_GET_MAC_ADDR));

        // Not reported: a name outside [gG]lance.*|GNCDFU.*|GDFU.*, or another advertised service.
        h.got.clear();
        // The name "Ban" fits none of the patterns.
        advertise("11:22:33:44:55:77", -70, 4, 9, 'B', 'a', 'n');
        // Lower-case "glance" fits the name pattern, but it lists a different 128-bit UUID, so it
        // is dropped too.
        advertise("11:22:33:44:55:88", -70, 7, 9, 'g', 'l', 'a', 'n', 'c', 'e', 17, 7,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0xC0);
        assertEquals(0, h.count(BluetoothLeService.ACTION_FOUND_DEVICE));
    }

    @Test
    public void connectAndSetUpTheSession() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        Intent connected = h.last(BluetoothLeService.ACTION_GATT_CONNECTED);
        assertEquals(ADDR, connected.getStringExtra(BluetoothLeService.EXTRA_DEVICE_ADDRESS));
        // CONNECTED is broadcast before GLANCE_CONNECT_COMPLETE.
        assertTrue(h.actions().indexOf("ACTION_GATT_CONNECTED") < h.actions().indexOf("GLANCE_CONNECT_COMPLETE"));
        // The last setup write enables notifications through a CCC descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, BleHarness.written(gatt));
        assertEquals(ConnectionState.STATE_CONNECTED, service.getDeviceConnectionState(ADDR));
        // An address never connected reads as disconnected rather than failing.
        assertEquals(ConnectionState.STATE_DISCONNECTED, service.getDeviceConnectionState("11:22:33:44:55:66"));
        // The Glance entry is found by the link's own GATT and device too.
        GlanceDeviceList list = service.mGlanceDeviceList;
        // The entry is reachable by GATT, by address and by BluetoothDevice, and lookups by
        // address and device give the same object.
        list.setConnectionState(gatt, GlanceDeviceList.ConnectionState.STATE_CONNECTED);
        assertEquals(GlanceDeviceList.ConnectionState.STATE_CONNECTED, list.findGlanceDevice(ADDR).getConnectionState());
        assertSame(list.findGlanceDevice(ADDR), list.findGlanceDevice(gatt.getDevice()));

        // Writes opcode 0x00; the reply is opcode, status 0, version 1.
        Intent ver = reply(service.requestProtocolVersion(ADDR), bytes(0x00, 0x00, 0x01), GLANCE_PROTOCOL_VER_RESPONSE);
        assertArrayEquals(bytes(0x00), BleHarness.written(gatt));
        assertEquals(1, ver.getIntExtra(EXTRA_PROTOCOL_VER, -1));
        assertEquals(ErrorResponse.ERROR_NONE, result(ver));

        // Writes opcode 0x0C with the flag 1; the reply is opcode and status alone.
        Intent fin = reply(service.setAppConnectFinsih(ADDR, 1), bytes(0x0C, 0x00), GLANCE_SET_APP_CONNECTION_FINISH_RESPONSE);
        assertArrayEquals(bytes(0x0C, 0x01), BleHarness.written(gatt));
        assertEquals(ErrorResponse.ERROR_NONE, fin.getSerializableExtra(EXTRA_SET_APP_CONNECTION_FINISH_RESULT));

        shadowOf(gatt).setRssi(-42);
        // readRemoteRssi returns 0 at once; the value arrives as ACTION_RSSI once the looper runs.
        assertEquals(0, service.readRemoteRssi(ADDR));
        BleHarness.idle();
        assertEquals(-42, h.last(BluetoothLeService.ACTION_RSSI).getIntExtra(BluetoothLeService.EXTRA_RSSI, 0));
    }

    @Test
    public void aMissingServiceOrCharacteristicIsNotMatched() throws Exception {
        // UART with both characteristics and RSC, but no motion service: not matched.
        h.device(ADDR, "Glance-A", BleHarness.gattService(UART_SERVICE, UART_WRITE, UART_TX),
                BleHarness.gattService(RSC_SERVICE, RSC_MEASUREMENT));
        h.connect(ADDR);
        Intent nm = h.await(ACTION_GLANCE_SERVICE_NOT_MATCHED, 5000);
        assertNotNull("got " + h.actions(), nm);
        assertEquals(ADDR, nm.getStringExtra(BluetoothLeService.EXTRA_DEVICE_ADDRESS));

        String other = "11:22:33:44:55:66";
        h.got.clear();
        // All three services, but UART lacks UART_TX: also not matched, and setup never completes.
        h.device(other, "Glance-B", BleHarness.gattService(UART_SERVICE, UART_WRITE),
                BleHarness.gattService(RSC_SERVICE, RSC_MEASUREMENT),
                BleHarness.gattService(MOTION_SERVICE, GlanceProtocolServiceTest.MOTION_RX));
        h.connect(other);
        nm = h.await(ACTION_GLANCE_SERVICE_NOT_MATCHED, 5000);
        assertNotNull("got " + h.actions(), nm);
        assertEquals(other, nm.getStringExtra(BluetoothLeService.EXTRA_DEVICE_ADDRESS));
        assertEquals(0, h.count(ACTION_GLANCE_CONNECT_COMPLETE));
    }

    @Test
    public void disconnectAllAndDisconnect() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        BluetoothDevice device = h.adapter.getRemoteDevice(ADDR);
        // Marks the link DISCONNECTING; it becomes DISCONNECTED only on the ACL-disconnect
        // broadcast.
        service.disconnectAll();
        assertEquals(ConnectionState.STATE_DISCONNECTING, service.getDeviceConnectionState(ADDR));
        service.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        assertNotNull("got " + h.actions(), h.await(BluetoothLeService.ACTION_GATT_DISCONNECTED, 1000));
        assertEquals(ConnectionState.STATE_DISCONNECTED, service.getDeviceConnectionState(ADDR));

        // Reconnected; the link-down callback alone finishes the disconnect, 5 s later.
        h.got.clear();
        gatt = h.connect(ADDR);
        assertNotNull("got " + h.actions(), h.await(ACTION_GLANCE_CONNECT_COMPLETE, 5000));
        // No ACL broadcast this time, and nothing is reported at once.
        service.disconnect();
        assertNull(h.last(BluetoothLeService.ACTION_GATT_DISCONNECTED));
        // Five seconds of looper time let the link-down path finish the disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent gone = h.last(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        assertNotNull("got " + h.actions(), gone);
        assertEquals(ADDR, gone.getStringExtra(BluetoothLeService.EXTRA_DEVICE_ADDRESS));
        assertEquals(ConnectionState.STATE_DISCONNECTED, service.getDeviceConnectionState(ADDR));
        // A command to the disconnected address returns 12.
        assertEquals(12, service.getStepCount(ADDR));
    }

    /**
     * Turns each result type into comparable text; anything else goes through String.valueOf, so
     * an Integer or enum prints as itself.
     */
    private static String str(Object v) {
        if (v instanceof int[]) return Arrays.toString((int[]) v);
        if (v instanceof GlanceStatus.ByteArrayResult) return Arrays.toString(((GlanceStatus.ByteArrayResult) v).getByte());
        if (v instanceof GlanceStatus.BatteryResult) {
            GlanceStatus.BatteryResult b = (GlanceStatus.BatteryResult) v;
            return b.getBatteryLevel() + " " + b.getBatteryStatus();
        }
        if (v instanceof GlanceStatus.DateTime) {
            GlanceStatus.DateTime d = (GlanceStatus.DateTime) v;
            return d.getYear() + "-" + d.getMonth() + "-" + d.getDay() + " " + d.getHour() + ":" + d.getMin() + ":" + d.getSecond();
        }
        return String.valueOf(v);
    }

    @Test
    public void deviceInformation() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        // Rows are command, expected write, device reply, response action, result extra, expected
        // text. Multi-byte fields are little-endian: 0x34,0x12 reads 4660 in the firmware and cold
        // boot rows, and 0,1 reads 256 in the log info row. Calibration offsets are signed
        // (0xFE,0xFF is -2, 0,0x80 is -32768) while 0xE8,3 is a scale of 1000. The firmware reply
        // lists each number pair minor first, so 5,4 gives algorithm 4.5. The storage row's 0xFF
        // comes back as -1.
        Object[][] rows = {
            {(Cmd) s -> s.getFirmwareVersions(ADDR), bytes(0x01), bytes(0x01, 0, 2, 1, 0x34, 0x12, 5, 4, 7, 6),
                GLANCE_FW_VER_RESPONSE, EXTRA_FW_VER, "firmwareMajorVersion:1, firmwareMinorVersion:2, buildNumber:4660, "
                + "algorithmMajorNumber:4, algorithmMinorNumber:5, bootLoaderMajorNumber:6, bootLoaderMinorNumber:7"},
            {(Cmd) s -> s.getFirmwareId(ADDR), bytes(0x02), bytes(0x02, 0, 0x11, 0x22, 0x33, 0x44),
                GLANCE_GET_FIRMWARE_ID_RESPONSE, EXTRA_GET_FIRMWARE_ID_RESULT, "[17, 34, 51, 68]"},
            {(Cmd) s -> s.readBatteryLevel(ADDR), bytes(0x0E), bytes(0x0E, 0, 85, 2),
                GLANCE_GET_BATTERY_LEVEL_RESPONSE, EXTRA_BATTERY_LEVEL, "85 CHARGING_NOT_FULL"},
            {(Cmd) s -> s.getTxPower(ADDR), bytes(0x28), bytes(0x28, 0, 3), GLANCE_GET_TXPOWER_RESPONSE, EXTRA_TXPOWER, "-30"},
            {(Cmd) s -> s.getDateTime(ADDR), bytes(0x10), bytes(0x10, 0, 9, 3, 5, 13, 7, 9),
                GLANCE_GET_DATETIME_RESPONSE, EXTRA_DATETIME, "2025-3-5 13:7:9"},
            {(Cmd) s -> s.getColdBootCount(ADDR), bytes(0x24), bytes(0x24, 0, 0x34, 0x12),
                GLANCE_GET_COLD_BOOT_COUNT_RESPONSE, EXTRA_GET_COLD_BOOT_COUNT_RESULT, "4660"},
            {(Cmd) s -> s.getCalibrationData(ADDR), bytes(0x17),
                bytes(0x17, 0, 0xFE, 0xFF, 2, 0, 0, 0x80, 0xE8, 3, 0xD0, 7, 0xB8, 0x0B, 1),
                GLANCE_GET_CALIBRATION_DATA_RESPONSE, EXTRA_CALIBRATION_DATA,
                "isCalibrated=Yes, OffsetX=-2, OffsetY=2, OffsetZ=-32768,  ScaleX=1000, ScaleY=2000, ScaleZ=3000"},
            {(Cmd) s -> s.GetPstorValue(ADDR, 3, 10), bytes(0x27, 3, 10),
                bytes(0x27, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 0xFF),
                GLANCE_GET_PSTORAGE_DATA_RESPONSE, EXTRA_PSTORAGE_DATA, "[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, -1]"},
            {(Cmd) s -> s.getPstorageLogInfo(ADDR), bytes(0x2A), bytes(0x2A, 0, 0, 1, 0x10, 0, 0x20, 0, 0x30, 0),
                GLANCE_GET_PSTORAGE_LOG_INFO_RESPONSE, EXTRA_PSTORAGE_LOG_INFO, "[256, 16, 32, 48]"},
            {(Cmd) s -> s.getSPIWhoami(ADDR), bytes(0x50), bytes(0x50, 0, 0x71),
                GLANCE_GET_SPI_WHOAMI_RESPONSE, EXTRA_GET_SPI_WHOAMI_RESULT, "113"},
            {(Cmd) s -> s.getMPUMode(ADDR), bytes(0x2E), bytes(0x2E, 0, 3), GLANCE_GET_MPU_MODE_RESPONSE, EXTRA_GET_MPU_MODE_RESULT, "3"},
        };
        // The action doubles as the assertion message, so a failure names its row; each reply
        // frees the command slot for the next row.
        for (Object[] r : rows) {
            Intent i = reply(((Cmd) r[0]).run(service), (byte[]) r[2], (String) r[3]);
            assertArrayEquals((String) r[3], (byte[]) r[1], BleHarness.written(gatt));
            assertEquals((String) r[3], ErrorResponse.ERROR_NONE, result(i));
            // Compared through str, so each result type is checked by its fields.
            assertEquals((String) r[3], r[5], str(i.getExtras().get((String) r[4])));
        }
    }

    @Test
    public void motionStreamBroadcastCarriesTheBytes() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        // Enabling the stream is accepted; the MOTION_RX notification then comes back byte for
        // byte, typed RAW.
        assertEquals(0, service.enableGenericMotionStreaming(ADDR, true));
        byte[] motion = bytes(1, 0x10, 0, 0xF0, 0xFF, 0, 4, 100, 0, 0x9C, 0xFF, 1, 0);
        BleHarness.notify(gatt, GlanceProtocolServiceTest.MOTION_RX, motion);
        Intent i = h.last(ACTION_GLANCE_MOTION_STREAM);
        assertArrayEquals(motion, i.getByteArrayExtra(EXTRA_MOTION_STREAM_DATA));
        assertEquals(GlanceStatus.StreamType.RAW, i.getSerializableExtra(EXTRA_MOTION_STREAM_TYPE));
    }

    /** The broadcast as another process would get it: written to a parcel and read back. */
    private static Intent parcelled(Intent i) {
        // Writing the intent to a parcel and reading it back forces each Serializable extra to be
        // marshalled and rebuilt, as between processes.
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }

    @Test
    public void alarmAndRscResultsCrossAParcel() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        // Reply for alarm index 2: 7,30,15 is the time, 1 the enable flag and 2 the index, giving
        // the expected text.
        Intent alarm = parcelled(reply(service.getAlarm(ADDR, 2), bytes(0x43, 0, 7, 30, 15, 1, 2), GLANCE_GET_ALARM_RESPONSE));
        assertEquals("Alarm clock : 07:30:15, enable : yes, index : 2", ((GlanceStatus.AlarmResult)
                alarm.getSerializableExtra(EXTRA_GET_ALARM_RESULT)).getAlarmByIndex(2).toString());
        // RSC notification whose bytes 0x10,0x27 read little-endian as 10000 in mWalkingCount
        // after the parcel round trip.
        BleHarness.notify(gatt, RSC_MEASUREMENT, bytes(3, 0x10, 0x27, 50, 0, 250, 0, 60, 0, 100, 0, 20, 0, 30, 0, 10, 0, 0x34, 0x12));
        Intent rsc = parcelled(h.last(ACTION_GLANCE_RSC_DATA2));
        assertEquals(10000, ((RSCData2) rsc.getSerializableExtra(EXTRA_RSC_DATA2)).mWalkingCount, 0);
    }

    @Test
    public void dfuFactoryResetAndShipmentMode() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        // DFU mode writes 0x0D and leaves no command pending.
        assertEquals(0, service.executeDFUMode(ADDR));
        assertArrayEquals(bytes(0x0D), BleHarness.written(gatt));
        // DFU mode waits for no reply, so the next command is not refused.
        Intent dfu = reply(service.executeFactoryReset(ADDR), bytes(0x0D, 0x00), GLANCE_DFU_MODE_RESPONSE);
        // The factory-reset write is 0x03, yet the 0x0D reply above was still broadcast as the DFU
        // response, so replies are matched by their opcode.
        assertArrayEquals(bytes(0x03), BleHarness.written(gatt));
        assertEquals(ErrorResponse.ERROR_NONE, dfu.getSerializableExtra(EXTRA_DFU_MODE_RESULT));
        h.got.clear();
        // Now the factory reset's own reply, with no new command in between.
        BleHarness.notify(gatt, UART_TX, bytes(0x03, 0x00));
        assertEquals(ErrorResponse.ERROR_NONE, h.last(GLANCE_FACTORY_RESET_RESPONSE).getSerializableExtra(EXTRA_FACTORY_RESET_RESULT));
        // Shipment mode writes 0x04.
        Intent ship = reply(service.executeShipmentMode(ADDR), bytes(0x04, 0x00), GLANCE_SHIPMENT_MODE_RESPONSE);
        assertArrayEquals(bytes(0x04), BleHarness.written(gatt));
        assertEquals(ErrorResponse.ERROR_NONE, ship.getSerializableExtra(EXTRA_SHIPMENT_MODE_RESULT));
    }

    private static String profile(GlanceStatus.UserData2Profile p) {
        return Arrays.toString(new int[] {p.getWeight(), p.getHeight(), p.getAge(), p.getGender(), p.getUnit(),
                p.getTimeFormat(), p.getViewWatch(), p.getOledBrightness(), p.getAutoDetectProrun(), p.getMainGoal(),
                p.getCaloriesGoal(), p.getStepGoal()});
    }

    /** The get reply carries the bytes the set command wrote, after the opcode and status. */
    private static byte[] echo(int opcode, byte[] written) {
        // Builds the reply a get command would give: the get opcode, a zero status from the new
        // array, then the set command's payload. Sent 0x64,0xA0,0x0F,45,0,0x70,0x17,35,0 (9 bytes)
        // gives 0x65,0,0xA0,0x0F,45,0,0x70,0x17,35,0 (10 bytes).
        byte[] r = new byte[written.length + 1];
        r[0] = (byte) opcode;
        System.arraycopy(written, 1, r, 2, written.length - 1);
        return r;
    }

    @Test
    public void userDataAlarmProfileAndGoal() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        GlanceStatus status = new GlanceStatus();

        GlanceStatus.AlarmResult alarm = status.new AlarmResult();
        // Four alarms of hour, minute, second and enable flag; the write is opcode 0x60 and then
        // these 16 values in order.
        int[][] times = {{6, 30, 0, 1}, {7, 0, 15, 0}, {22, 45, 5, 1}, {0, 0, 0, 0}};
        for (int k = 0; k < 4; k++) {
            alarm.mAlarm[k].setHour(times[k][0]);
            alarm.mAlarm[k].setMin(times[k][1]);
            alarm.mAlarm[k].setSecond(times[k][2]);
            alarm.mAlarm[k].setEnable(times[k][3] == 1);
        }
        Intent set = reply(service.setUserDataAlarm(ADDR, alarm), bytes(0x60, 0), GLANCE_SET_USER_DATA_1_ALARM_RESPONSE);
        byte[] sent = BleHarness.written(gatt);
        assertArrayEquals(bytes(0x60, 6, 30, 0, 1, 7, 0, 15, 0, 22, 45, 5, 1, 0, 0, 0, 0), sent);
        assertEquals(ErrorResponse.ERROR_NONE, set.getSerializableExtra(EXTRA_SET_USER_DATA_1_ALARM_RESULT));
        // Reading back through the echoed bytes gives alarms whose text matches what was set.
        Intent get = reply(service.getUserDataAlarm(ADDR), echo(0x61, sent), GLANCE_GET_USER_DATA_1_ALARM_RESPONSE);
        assertArrayEquals(bytes(0x61), BleHarness.written(gatt));
        GlanceStatus.AlarmResult got = (GlanceStatus.AlarmResult) get.getSerializableExtra(EXTRA_GET_USER_DATA_1_ALARM_RESULT);
        for (int k = 0; k < 4; k++) assertEquals(alarm.mAlarm[k].toString(), got.mAlarm[k].toString());

        GlanceStatus.UserData2Profile p = status.new UserData2Profile();
        int[] v = {7000, 17500, 40, 0, 1, 0, 1, 2, 0, 5, 1800, 9000};
        p.setWeight(v[0]); p.setHeight(v[1]); p.setAge(v[2]); p.setGender(v[3]); p.setUnit(v[4]); p.setTimeFormat(v[5]);
        p.setViewWatch(v[6]); p.setOledBrightness(v[7]); p.setAutoDetectProrun(v[8]); p.setMainGoal(v[9]);
        p.setCaloriesGoal(v[10]); p.setStepGoal(v[11]);
        set = reply(service.setUserDataProfile(ADDR, p), bytes(0x62, 0), GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE);
        sent = BleHarness.written(gatt);
        // Weight 7000 goes out as 0x58,0x1B, height 17500 as 0x5C,0x44, calorie goal 1800 as
        // 0x08,0x07 and step goal 9000 as 0x28,0x23, each 16-bit little-endian; the small fields
        // between them are pinned only by these expected bytes.
        assertArrayEquals(bytes(0x62, 0x58, 0x1B, 0x5C, 0x44, 40, 0, 0, 0, 0, 0, 0x40, 0x59, 0x08, 0x07, 0x28, 0x23), sent);
        assertEquals(ErrorResponse.ERROR_NONE, set.getSerializableExtra(EXTRA_SET_USER_DATA_2_PROFILE_RESULT));
        get = reply(service.getUserDataProfile(ADDR), echo(0x63, sent), GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE);
        assertArrayEquals(bytes(0x63), BleHarness.written(gatt));
        // The echoed reply decodes back to the same twelve values in order.
        assertEquals(Arrays.toString(v), profile((GlanceStatus.UserData2Profile) get.getSerializableExtra(EXTRA_GET_USER_DATA_2_PROFILE_RESULT)));

        GlanceStatus.UserData3Goal g = status.new UserData3Goal();
        g.setWalkDistanceGoal(4000); g.setWalkDurationGoal(45); g.setRunDistanceGoal(6000); g.setRunDurationGoal(35);
        set = reply(service.setUserDataGoal(ADDR, g), bytes(0x64, 0), GLANCE_SET_USER_DATA_3_GOAL_RESPONSE);
        sent = BleHarness.written(gatt);
        // 4000 goes out as 0xA0,0x0F and 6000 as 0x70,0x17, with durations 45 and 35 each in a
        // 16-bit field.
        assertArrayEquals(bytes(0x64, 0xA0, 0x0F, 45, 0, 0x70, 0x17, 35, 0), sent);
        assertEquals(ErrorResponse.ERROR_NONE, set.getSerializableExtra(EXTRA_SET_USER_DATA_3_GOAL_RESULT));
        get = reply(service.getUserDataGoal(ADDR), echo(0x65, sent), GLANCE_GET_USER_DATA_3_GOAL_RESPONSE);
        assertArrayEquals(bytes(0x65), BleHarness.written(gatt));
        GlanceStatus.UserData3Goal gg = (GlanceStatus.UserData3Goal) get.getSerializableExtra(EXTRA_GET_USER_DATA_3_GOAL_RESULT);
        assertEquals("4000 45 6000 35", gg.getWalkDistanceGoal() + " " + gg.getWalkDurationGoal() + " "
                + gg.getRunDistanceGoal() + " " + gg.getRunDurationGoal());
    }

    @Test
    public void unansweredCommandTimesOutAndTheNextIsAccepted() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        // The reply reports version 2.
        reply(service.requestProtocolVersion(ADDR), bytes(0x00, 0x00, 0x02), GLANCE_PROTOCOL_VER_RESPONSE);
        assertEquals(13, service.getStepCount(ADDR)); // version 2: v1 layouts refused

        h.got.clear();
        // Accepted and left unanswered.
        assertEquals(0, service.requestProtocolVersion(ADDR));
        // The deadline is wall-clock (10 s); the 1 s check runs on the main looper.
        Thread.sleep(10_100);
        // After the sleep, one second of looper time runs the check, which finds the deadline
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent timeout = h.last(GLANCE_COMMAND_SEND_TIMEOUT);
        assertNotNull("got " + h.actions(), timeout);
        assertEquals(ADDR, timeout.getStringExtra(BluetoothLeService.EXTRA_DEVICE_ADDRESS));
        // An unanswered version request falls back to version 1.
        assertEquals(1, service.getCurrentWorkingProtocolVersion(ADDR));
        // Back on version 1 the step count command is accepted again and writes 0x29.
        assertEquals(0, service.getStepCount(ADDR));
        assertArrayEquals(bytes(0x29), BleHarness.written(gatt));
    }

    @Test
    public void protocolVersionFromTheReplySetsTheFraming() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        assertEquals(2, reply(service.requestProtocolVersion(ADDR), bytes(0, 0, 2), GLANCE_PROTOCOL_VER_RESPONSE)
                .getIntExtra(EXTRA_PROTOCOL_VER, -1));
        // Under version 2 getTxPower is refused with 13 and nothing is written: the last write is
        // still the version request.
        assertEquals(13, service.getTxPower(ADDR));
        assertArrayEquals(bytes(0x00), BleHarness.written(gatt));
        // A version reply with an error status falls back to version 1.
        Intent err = reply(service.requestProtocolVersion(ADDR), bytes(0, 6), GLANCE_PROTOCOL_VER_RESPONSE);
        // Status 6 maps to DEVICE_BUSY.
        assertEquals(ErrorResponse.ERROR_DEVICE_BUSY, result(err));
        assertEquals(1, service.getCurrentWorkingProtocolVersion(ADDR));

        // Opcode 0, status 0, version 0.
        reply(service.requestProtocolVersion(ADDR), bytes(0, 0, 0), GLANCE_PROTOCOL_VER_RESPONSE);
        assertEquals(0, service.getCurrentWorkingProtocolVersion(ADDR));
        // Version 0 replies have no status byte.
        Intent steps = reply(service.getStepCount(ADDR), bytes(0x29, 0x10, 0x27), GLANCE_GET_STEP_COUNT_RESPONSE);
        // 0x10,0x27 reads 10000 with no status byte.
        assertEquals(10000, steps.getIntExtra(EXTRA_STEP_COUNT, -1));
        // The same reply with a status byte is one byte too long.
        steps = reply(service.getStepCount(ADDR), bytes(0x29, 0x00, 0x10, 0x27), GLANCE_GET_STEP_COUNT_RESPONSE);
        assertEquals(ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN, result(steps));
        Intent id = reply(service.getFirmwareId(ADDR), bytes(0x02, 1, 2, 3, 4, 5), GLANCE_GET_FIRMWARE_ID_RESPONSE);
        assertEquals(ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN, result(id)); // four id bytes at most
        // Asking a version 0 device for its version returns 8.
        assertEquals(8, service.requestProtocolVersion(ADDR)); // a version 0 device cannot be asked
    }

    @Test
    public void protocolVersionFromTheAdvertisementSetsTheFraming() throws Exception {
        h.startScan(true);
        advertise(ADDR, -60, glanceAdvertisement(0x80)); // protocol 0
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        // The version comes from the advertisement, before any request.
        assertEquals(0, service.getCurrentWorkingProtocolVersion(ADDR));
        // No status byte here: 8 is the value, reported as -4.
        Intent tx = reply(service.getTxPower(ADDR), bytes(0x28, 8), GLANCE_GET_TXPOWER_RESPONSE);
        assertEquals(ErrorResponse.ERROR_NONE, result(tx));
        assertEquals(-4, tx.getIntExtra(EXTRA_TXPOWER, 0));
    }

    @Test
    public void deviceErrorStatusIsReportedAndReleasesTheCommand() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        // Statuses 1 to 6 map in order; 7 and 0x80 both give ERROR_UNKNOWN.
        ErrorResponse[] expected = {ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED, ErrorResponse.ERROR_LOW_BATTERY,
                ErrorResponse.ERROR_INVALID_STATE, ErrorResponse.ERROR_INVALID_DATA, ErrorResponse.ERROR_BT_CONN_EVENT_FAIL,
                ErrorResponse.ERROR_DEVICE_BUSY, ErrorResponse.ERROR_UNKNOWN, ErrorResponse.ERROR_UNKNOWN};
        int[] status = {1, 2, 3, 4, 5, 6, 7, 0x80};
        // Each error reply frees the command slot, so the next factory reset is accepted.
        for (int k = 0; k < status.length; k++) {
            Intent i = reply(service.executeFactoryReset(ADDR), bytes(0x03, status[k]), GLANCE_FACTORY_RESET_RESPONSE);
            assertEquals(expected[k], i.getSerializableExtra(EXTRA_FACTORY_RESET_RESULT));
        }
        // With an error status the payload is ignored and the step count extra is -1.
        Intent steps = reply(service.getStepCount(ADDR), bytes(0x29, 0x02, 0x10, 0x27), GLANCE_GET_STEP_COUNT_RESPONSE);
        assertEquals(ErrorResponse.ERROR_LOW_BATTERY, result(steps));
        assertEquals(-1, steps.getIntExtra(EXTRA_STEP_COUNT, 0));
    }

    @Test
    public void malformedReplies() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        // A status but no value is too short, and the extra is -1.
        Intent tx = reply(service.getTxPower(ADDR), bytes(0x28, 0x00), GLANCE_GET_TXPOWER_RESPONSE);
        assertEquals(ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN, result(tx));
        assertEquals(-1, tx.getIntExtra(EXTRA_TXPOWER, 0));
        // One byte shorter than the firmware reply in deviceInformation.
        Intent fw = reply(service.getFirmwareVersions(ADDR), bytes(0x01, 0, 2, 1, 0x34, 0x12, 5, 4, 7), GLANCE_FW_VER_RESPONSE);
        assertEquals(ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN, result(fw));
        tx = reply(service.getTxPower(ADDR), bytes(0x28, 0x00, 9), GLANCE_GET_TXPOWER_RESPONSE); // settings are 1..8
        assertEquals(ErrorResponse.ERROR_VALUE_OUT_OF_RANGE, result(tx));

        // An empty notification is dropped: nothing broadcast, the command still pending.
        assertEquals(0, service.getDateTime(ADDR));
        h.got.clear();
        BleHarness.notify(gatt, UART_TX, new byte[0]);
        assertTrue(h.got.isEmpty());
        // Still pending, so another command is refused with 3.
        assertEquals(3, service.getDateTime(ADDR));
    }

    @Test
    public void oneCommandPendingAtATime() throws Exception {
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        // Accepted; the next two commands are refused with 3 while it waits.
        assertEquals(0, service.getTxPower(ADDR));
        assertEquals(3, service.getDateTime(ADDR));
        assertEquals(3, service.getUserDataGoal(ADDR));
        // Refused commands write nothing.
        assertArrayEquals(bytes(0x28), BleHarness.written(gatt));
        // 0 is passed because getTxPower already returned it; only the reply is played here.
        reply(0, bytes(0x28, 0, 3), GLANCE_GET_TXPOWER_RESPONSE);
        // The reply freed the slot, so the date-time command goes through.
        assertEquals(0, service.getDateTime(ADDR));
        assertArrayEquals(bytes(0x10), BleHarness.written(gatt));
        // An address with no device returns 5.
        assertEquals(5, service.getDateTime("11:22:33:44:55:66"));
    }
}
