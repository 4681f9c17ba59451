/*
 * Drives GlanceProtocolService through log downloads, acknowledgements, debug-log clearing and RSC
 * and motion notifications, with a BleHarness standing in for the connected wristband. Each test
 * calls a service method, checks the bytes it wrote to the GATT connection, then feeds device
 * replies as notifications and reads the broadcast Intents the harness collected. A download reply
 * is a header carrying status, record count and CRC, followed by numbered packets of records,
 * which header, pkt and seq build. The loss and corruption cases drop, reorder or alter those
 * packets to check resend requests, error results and partial resends.
 */
package com.ralvinor.bleframework;

import static com.ralvinor.bleframework.BleHarness.bytes;
import static com.ralvinor.bleframework.BleHarness.written;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.ADDR;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.MOTION_RX;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.RSC_MEASUREMENT;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.UART_TX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GlanceProtocolService log downloads and streams; the shadows play the wristband. */
@RunWith(RobolectricTestRunner.class)
public class GlanceLogTest {
    /**
     * Result extras are read under this prefix plus the extra name, as result and the RSC and
     * motion tests do.
     */
    static final String PFX = BleHarness.PFX;
    static final GlanceStatus.ErrorResponse OK = GlanceStatus.ErrorResponse.ERROR_NONE;
    // Activity records: start 2017-09-15 14:00, walk, run, summary, walk.
    static final int[] A0 = {0xC6, 0x4F, 0x70, 0x00}, A1 = {0x04, 0x3E, 0x87, 0x80},
            A2 = {0x24, 0x0C, 0x82, 0x80}, A3 = {0x60, 0x7D, 0x04, 0xD2}, A4 = {0x04, 0x01, 0x00, 0x00};
    // Sleep records: start 2017-03-05 22:30, minutes; ProRun records: start 2017-03-05 07:15, run.
    static final int[] S0 = {0xFE, 0x13, 0x2D, 0x9E}, S1 = {0x01, 0x0A, 0x00, 0x99};
    static final int[] P0 = {0xFE, 0x13, 0x29, 0xCF, 0, 0, 0, 0}, P1 = {0xA8, 0x96, 0x01, 0x2C, 0x0B, 0xB8, 0x03, 0xE8};
    // ProRun session durations 0:01:00 and 0:00:00.
    static final int[] P_1MIN = {0xFD, 0, 0x40, 0, 0, 0, 0, 0}, P_NONE = {0xFD, 0, 0, 0, 0, 0, 0, 0};
    static final int[] D1 = {7, 0, 0, 0xBE, 0xEF, 0x01, 0x2C, 'b', 'l', 'e', '_', 'u', 'a', 'r', 't', 5};
    static final int[] D2 = {8, 0, 0, 0, 1, 0, 10, 'a', 'p', 'p', '_', 'm', 'a', 'i', 'n', 0xFF};

    /**
     * These fields are rebuilt by setUp before every test, so each test starts from a new service
     * and a newly connected gatt.
     */
    BleHarness<GlanceProtocolService> h;
    GlanceProtocolService service;
    BluetoothGatt gatt;

    @Before
    public void setUp() throws Exception {
        h = new BleHarness<>(GlanceProtocolService.class);
        service = h.service;
        // The returned gatt is the object whose writes are checked with written and through which
        // device notifications are fed.
        gatt = GlanceProtocolServiceTest.connectGlance(h);
        // The action string lacks the '.' after the package, so the harness filter misses it.
        LocalBroadcastManager.getInstance(service).registerReceiver(h,
                new IntentFilter(GlanceProtocolService.GLANCE_GET_SLEEP_LOGDATA_RESPONSE));
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** cmd followed by the given ints, as bytes. */
    static byte[] pkt(int cmd, int[]... parts) {
        // Starts with the command alone and grows the array once per part. For example, pkt(0x12,
        // A0) gives five bytes: 0x12, then A0's four.
        int[] all = {cmd};
        for (int[] p : parts) {
            int n = all.length;
            all = Arrays.copyOf(all, n + p.length);
            System.arraycopy(p, 0, all, n, p.length);
        }
        return bytes(all);
    }

    /** v1 header: cmd, status 0, record count and Utils.Crc16 over the records, little-endian. */
    static byte[] header(int cmd, int[]... records) {
        // Each record is wrapped as RawData so that Utils.Crc16 can take the whole set as one
        // list.
        ArrayList<GlanceStatus.RawData> list = new ArrayList<>();
        for (int[] r : records) {
            GlanceStatus.RawData raw = new GlanceStatus().new RawData();
            raw.rawData = bytes(r);
            list.add(raw);
        }
        int crc = Utils.Crc16(list);
        // Byte 0 is the command and byte 1 the status. Bytes 2 and 3 hold the count low byte
        // first, with the high byte always zero, so callers pass fewer than 256 records. Bytes 4
        // and 5 hold the CRC low then high; these are the bytes the corruption tests flip.
        return bytes(cmd, 0, records.length, 0, crc & 0xFF, crc >> 8);
    }

    static int[] seq(int n) {
        // Two-byte packet number, low byte first. The tests number packets from 1, so a request
        // for packet 1 appears as cmd, 1, 0.
        return new int[] {n, 0};
    }

    void uart(byte[] b) {
        // Device replies arrive as notifications on the UART TX characteristic.
        BleHarness.notify(gatt, UART_TX, b);
    }

    Intent result(String action, Object expected) {
        // h.last gives the latest broadcast with that action, or null if there is none; the
        // failure message lists every action received.
        Intent i = h.last(action);
        assertNotNull("got " + h.actions(), i);
        assertEquals(expected, i.getSerializableExtra(PFX + "EXTRA_GET_RESULT"));
        return i;
    }

    static long ts(int y, int mo, int d, int hr, int mi) {
        // Expected times use the same converter. Log start times are expected one millisecond past
        // the value it returns.
        return Utils.convertTimeToTimestamp(y, mo, d, hr, mi);
    }

    @Test
    public void activityLogDownloadAndAck() throws Exception {
        // A return of 0 means the request was sent, and the command written is 0x11 followed by
        // two zero bytes.
        assertEquals(0, service.getLOGData(ADDR, 0));
        assertArrayEquals(bytes(0x11, 0, 0), written(gatt));
        // The header announces five records; packet 1 carries four of them and packet 2 the last
        // one.
        uart(header(0x11, A0, A1, A2, A3, A4));
        uart(pkt(0x11, seq(1), A0, A1, A2, A3));
        uart(pkt(0x11, seq(2), A4));
        List<Integer> progress = new ArrayList<>();
        for (Intent i : h.got) {
            if (i.getAction().equals(GlanceProtocolService.GLANCE_GET_LOGDATA_PROGRESS_RESPONSE)) {
                progress.add(i.getIntExtra(GlanceProtocolService.EXTRA_LOG_PROGRESS_DATA, -1));
            }
        }
        // 80 matches four of the five announced records after packet 1. The list starts at 0
        // before any packet and ends at 100 after the last.
        assertEquals(List.of(0, 80, 100), progress);
        GlanceStatus.LogData log = (GlanceStatus.LogData) result(GlanceProtocolService.GLANCE_GET_LOGDATA_RESPONSE, OK)
                .getSerializableExtra(GlanceProtocolService.EXTRA_LOG_DATA);
        long start = ts(2017, 9, 15, 14, 0), hour = 3600000L;
        // The five records yield four entries: two walks, one run and one summary.
        assertEquals(2, log.getWalkData().size());
        GlanceStatus.SportData walk = log.getWalkData().get(0), walk2 = log.getWalkData().get(1);
        assertEquals(GlanceStatus.SportType.WALK, walk.mSportType);
        assertEquals(1000, walk.getCount());
        assertEquals(30, walk.getDuration());
        // A walk starts one millisecond past the hour and ends exactly on the next hour.
        assertEquals(start + 1, walk.getLogStartUTCTime());
        assertEquals(start + hour, walk.getLogEndUTCTime());
        assertEquals(16, walk2.getCount());
        assertEquals(start + 2 * hour + 1, walk2.getLogStartUTCTime());
        assertEquals(1, log.getRunData().size());
        GlanceStatus.SportData run = log.getRunData().get(0);
        assertEquals(GlanceStatus.SportType.RUN, run.mSportType);
        assertEquals(200, run.getCount());
        assertEquals(10, run.getDuration());
        assertEquals(start + hour + 1, run.getLogStartUTCTime());
        assertEquals(1, log.getSummaryCaloriesData().size());
        GlanceStatus.SportData summary = log.getSummaryCaloriesData().get(0);
        assertEquals(GlanceStatus.SportType.SUMMARY, summary.mSportType);
        assertEquals(500, summary.getCalories());
        assertEquals(12340, summary.getDistance());
        // The summary is dated from midnight of the log day plus one millisecond, not from the
        // session start.
        assertEquals(ts(2017, 9, 15, 0, 0) + 1, summary.getLogStartUTCTime());

        assertEquals(0, service.ackGetLogData(ADDR));
        // The ack is command 0x12 followed by the start record A0; the device's status 0 reply is
        // reported as OK.
        assertArrayEquals(pkt(0x12, A0), written(gatt));
        uart(bytes(0x12, 0));
        assertEquals(OK, h.last(GlanceProtocolService.GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE)
                .getSerializableExtra(GlanceProtocolService.EXTRA_GET_ACK_LOG_DATA_RESULT));
    }

    @Test
    public void sleepLogDownloadAndAck() throws Exception {
        assertEquals(0, service.getSleepLogData(ADDR));
        assertArrayEquals(bytes(0x13, 0, 0), written(gatt));
        uart(header(0x13, S0, S1));
        // Both records fit in a single packet, so packet 1 completes the transfer.
        uart(pkt(0x13, seq(1), S0, S1));
        GlanceStatus.SleepLogData log = (GlanceStatus.SleepLogData) result(
                GlanceProtocolService.GLANCE_GET_SLEEP_LOGDATA_RESPONSE, OK)
                .getSerializableExtra(GlanceProtocolService.EXTRA_SLEEP_LOG_DATA);
        long t0 = ts(2017, 3, 5, 22, 30);
        List<GlanceStatus.SleepData> sleep = log.getSleepData();
        // Two records give three sleep entries, each starting one minute after the one before.
        assertEquals(3, sleep.size());
        long[] counts = {0, 10, 25};
        GlanceStatus.SleepStatus[] states = {GlanceStatus.SleepStatus.RESTFUL,
                GlanceStatus.SleepStatus.LIGHT, GlanceStatus.SleepStatus.AWAKE};
        for (int i = 0; i < 3; i++) {
            assertEquals(t0 + i * 60000L + 1, sleep.get(i).getLogStartUTCTime());
            assertEquals(counts[i], sleep.get(i).getDebugAvgRms());
            assertEquals(states[i], sleep.get(i).getSleepStatus());
        }

        assertEquals(0, service.ackGetSleepLogData(ADDR));
        // The sleep ack is command 0x14 followed by the start record S0.
        assertArrayEquals(pkt(0x14, S0), written(gatt));
        uart(bytes(0x14, 0));
        assertEquals(OK, h.last(GlanceProtocolService.GLANCE_SET_ACK_GET_SLEEP_LOG_DATA_RESPONSE)
                .getSerializableExtra(GlanceProtocolService.EXTRA_GET_ACK_SLEEP_LOG_DATA_RESULT));
    }

    @Test
    public void proRunLogDownloadAndAck() throws Exception {
        assertEquals(0, service.getProRunLogData(ADDR));
        assertArrayEquals(bytes(0x15, 0, 0), written(gatt));
        // A whole-minute session keeps its last minute; a later empty session cuts nothing.
        uart(header(0x15, P0, P1, P_1MIN, P0, P_NONE));
        // Five records are sent over three packets, carrying two, two and one records.
        uart(pkt(0x15, seq(1), P0, P1));
        uart(pkt(0x15, seq(2), P_1MIN, P0));
        uart(pkt(0x15, seq(3), P_NONE));
        GlanceStatus.ProRunLogData log = (GlanceStatus.ProRunLogData) result(
                GlanceProtocolService.GLANCE_GET_PRORUN_LOGDATA_RESPONSE, OK)
                .getSerializableExtra(GlanceProtocolService.EXTRA_PRORUN_LOG_DATA);
        // The one P1 record shows up both as a run entry and in the 2D list.
        assertEquals(1, log.getRunProRunData().size());
        GlanceStatus.ProRunData r = log.getRunProRunData().get(0);
        assertEquals(GlanceStatus.ProRunSportType.RUN, r.getSportType());
        assertEquals(150, r.getStep());
        assertEquals(40, r.getCadence());
        assertEquals(300, r.getSum());
        assertEquals(3000, r.getAvgPeak());
        assertEquals(1000, r.getAvgValley());
        long t0 = ts(2017, 3, 5, 7, 15);
        assertEquals(t0 + 1, r.getLogStartUTCTime());
        // The end is the start plus the one-minute duration from P_1MIN, while the start carries
        // the extra millisecond.
        assertEquals(t0 + 60000, r.getLogEndUTCTime());
        assertEquals(1, log.getProRun2dData().size());

        assertEquals(0, service.ackGetProRunLogData(ADDR));
        // P0's last four bytes are already zero, so the expected ack equals command 0x16 followed
        // by P0.
        assertArrayEquals(pkt(0x16, Arrays.copyOf(P0, 4), new int[4]), written(gatt));
        uart(bytes(0x16, 0));
        assertEquals(OK, h.last(GlanceProtocolService.GLANCE_SET_ACK_GET_PRORUN_LOG_DATA_RESPONSE)
                .getSerializableExtra(GlanceProtocolService.EXTRA_GET_ACK_PRORUN_LOG_DATA_RESULT));
    }

    /** Packet 1 of the download is lost, and the device answers the resend request with busy. */
    Intent busyAnswersTheResend(int cmd, String response, int[] last, int[]... records) {
        uart(header(cmd, records));
        // Packet 2 arriving first makes the service write a request for packet 1, which the next
        // line checks.
        uart(pkt(cmd, seq(2), last)); // packet 1 lost
        assertArrayEquals(bytes(cmd, 1, 0), written(gatt));
        // This six-byte reply has the header's shape with status 6, which the test expects to be
        // reported as device busy.
        uart(bytes(cmd, 6, 0, 0, 0, 0));
        // No more packets follow; the busy answer alone ends the transfer.
        return result(response, GlanceStatus.ErrorResponse.ERROR_DEVICE_BUSY);
    }

    @Test
    public void sleepLogBusyAnsweringTheResendEndsTheTransferWithNoRecords() throws Exception {
        assertEquals(0, service.getSleepLogData(ADDR));
        GlanceStatus.SleepLogData log = (GlanceStatus.SleepLogData) busyAnswersTheResend(0x13,
                GlanceProtocolService.GLANCE_GET_SLEEP_LOGDATA_RESPONSE, S1, S0, S1, S1, S1, S1)
                .getSerializableExtra(GlanceProtocolService.EXTRA_SLEEP_LOG_DATA);
        // S1 arrived in packet 2, yet the result holds no sleep entries.
        assertTrue(log.getSleepData().isEmpty());
    }

    @Test
    public void proRunLogBusyAnsweringTheResendEndsTheTransferWithNoRecords() throws Exception {
        assertEquals(0, service.getProRunLogData(ADDR));
        GlanceStatus.ProRunLogData log = (GlanceStatus.ProRunLogData) busyAnswersTheResend(0x15,
                GlanceProtocolService.GLANCE_GET_PRORUN_LOGDATA_RESPONSE, P1, P0, P1, P1)
                .getSerializableExtra(GlanceProtocolService.EXTRA_PRORUN_LOG_DATA);
        assertTrue(log.getRunProRunData().isEmpty());
    }

    /**
     * Shared by the plain download test and the partial-resend test, which both end up with D1
     * then D2.
     */
    static void assertDebugLog(GlanceStatus.DebugLogData log) {
        assertEquals(2, log.getDebugData().size());
        GlanceStatus.DebugData a = log.getDebugData().get(0), b = log.getDebugData().get(1);
        assertEquals(7, a.getBuildNumber());
        assertEquals(0xBEEF, a.getErrorCode());
        assertEquals(300, a.getLineNumber());
        // The name bytes come back with three dots on each side.
        assertEquals("...ble_uart...", a.getFileName());
        assertEquals(5, a.getBootupTime());
        assertEquals(8, b.getBuildNumber());
        assertEquals(1, b.getErrorCode());
        assertEquals(10, b.getLineNumber());
        assertEquals("...app_main...", b.getFileName());
        // D2's trailing 0xFF reads as -1, so the boot-up byte is taken as signed.
        assertEquals(-1, b.getBootupTime());
    }

    GlanceStatus.DebugLogData debugResult() {
        return (GlanceStatus.DebugLogData) result(GlanceProtocolService.GLANCE_GET_DEBUG_LOGDATA_RESPONSE, OK)
                .getSerializableExtra(GlanceProtocolService.EXTRA_DEBUG_LOG_DATA);
    }

    @Test
    public void debugLogDownloadAndClear() throws Exception {
        assertEquals(0, service.getDebugLogData(ADDR));
        assertArrayEquals(bytes(0x2C, 0, 0), written(gatt));
        uart(header(0x2C, D1, D2));
        uart(pkt(0x2C, seq(1), D1));
        uart(pkt(0x2C, seq(2), D2));
        assertDebugLog(debugResult());

        assertEquals(0, service.clearDebugLOGData(ADDR));
        // Clearing the debug log is the single byte 0x2D with no payload.
        assertArrayEquals(bytes(0x2D), written(gatt));
        uart(bytes(0x2D, 0));
        assertEquals(OK, h.last(GlanceProtocolService.GLANCE_CLEAR_DEBUG_LOG_DATA_RESPONSE)
                .getSerializableExtra(GlanceProtocolService.EXTRA_CLEAR_DEBUG_LOG_DATA_RESULT));
    }

    @Test
    public void rscDataNotification() throws Exception {
        assertEquals(0, service.gettingRSCData(ADDR, true));
        // Turning RSC data on writes the standard enable-notification descriptor value.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written(gatt));
        // After the first byte, the fields are 16-bit little-endian. For example, 0x10,0x27 is
        // 10000 walking steps and 0x34,0x12 is 4660 total calories.
        BleHarness.notify(gatt, RSC_MEASUREMENT, bytes(3, 0x10, 0x27, 50, 0, 250, 0, 60, 0,
                100, 0, 20, 0, 30, 0, 10, 0, 0x34, 0x12));
        Intent i = h.last(GlanceProtocolService.ACTION_GLANCE_RSC_DATA2);
        assertNotNull("got " + h.actions(), i);
        assertEquals(ADDR, i.getStringExtra(PFX + "EXTRA_DEVICE_ADDRESS"));
        GlanceProtocolService.RSCData2 d = (GlanceProtocolService.RSCData2)
                i.getSerializableExtra(GlanceProtocolService.EXTRA_RSC_DATA2);
        assertEquals(GlanceStatus.MotionState.WALKING, d.mMotionValue);
        assertEquals(10000, d.mWalkingCount, 0);
        assertEquals(50, d.mWalkingCals, 0);
        // Distances come back as ten times the raw field: 250 gives 2500 and 30 gives 300.
        assertEquals(2500, d.mWalkingDistance, 0);
        assertEquals(60, d.mWalkingDuration, 0);
        assertEquals(100, d.mRunningCount, 0);
        assertEquals(20, d.mRunningCals, 0);
        assertEquals(300, d.mRunningDistance, 0);
        assertEquals(10, d.mRunningDuration, 0);
        assertEquals(4660, d.mTotalCals, 0);
    }

    @Test
    public void motionStreamToListenerAndBroadcast() throws Exception {
        assertEquals(0, service.enableGenericMotionStreaming(ADDR, true));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written(gatt));
        List<Object> heard = new ArrayList<>();
        // The listener runs during notify, so heard is already filled when notify returns.
        service.setOnUartReceivedListener((device, obj, type) -> {
            assertEquals(ADDR, device.getAddress());
            assertEquals(GlanceStatus.StreamType.RAW, type);
            heard.add(obj);
        });
        // Thirteen bytes: a lead byte, then six 16-bit little-endian values. For example,
        // 0xF0,0xFF is -16 and 0,4 is 1024.
        byte[] motion = bytes(1, 0x10, 0, 0xF0, 0xFF, 0, 4, 100, 0, 0x9C, 0xFF, 1, 0);
        BleHarness.notify(gatt, MOTION_RX, motion);
        assertEquals(1, heard.size());
        GlanceMotionStreamRawData raw = (GlanceMotionStreamRawData) heard.get(0);
        assertArrayEquals(motion, raw.getRawData());
        // For RAW streams the parsed data is the very same array object as the raw data.
        assertSame(raw.getRawData(), raw.getParsedData());
        Intent i = h.last(GlanceProtocolService.ACTION_GLANCE_MOTION_STREAM);
        assertNotNull("got " + h.actions(), i);
        assertEquals(ADDR, i.getStringExtra(PFX + "EXTRA_DEVICE_ADDRESS"));

        Map<String, GlanceStatus.SensorData> m = service.parserMotionData(motion);
        assertArrayEquals(new short[] {16, -16, 1024}, m.get("accel").getByte());
        assertArrayEquals(new short[] {100, -100, 1}, m.get("gyro").getByte());
        // Dropping the last byte leaves 12 and gives an empty map, so parserMotionData needs all
        // 13 bytes.
        assertTrue(service.parserMotionData(Arrays.copyOf(motion, 12)).isEmpty());
    }

    @Test
    public void debugLogMissingPacketAndPartialCrcMismatchAreRequestedAgain() throws Exception {
        assertEquals(0, service.getDebugLogData(ADDR));
        uart(header(0x2C, D1, D2));
        uart(pkt(0x2C, seq(2), D2)); // packet 1 lost
        assertArrayEquals(bytes(0x2C, 1, 0), written(gatt));
        // This writes again, so a later cmd, 1, 0 in written proves a second request rather than
        // the first one left over.
        assertEquals(0, service.startGettingUARTData(ADDR, true)); // marks the written bytes
        byte[] badCrc = header(0x2C, D1);
        // Flips the low CRC byte of a header that covers only D1, the record being resent.
        badCrc[4] ^= 1;
        uart(badCrc);
        uart(pkt(0x2C, seq(1), D1));
        // The bad CRC makes the service ask for packet 1 again and broadcast no result.
        assertArrayEquals(bytes(0x2C, 1, 0), written(gatt));
        assertNull(h.last(GlanceProtocolService.GLANCE_GET_DEBUG_LOGDATA_RESPONSE));
        // A good resend header followed by packet 1 completes the log with both D1 and the earlier
        // D2.
        uart(header(0x2C, D1));
        uart(pkt(0x2C, seq(1), D1));
        assertDebugLog(debugResult());
    }

    /**
     * Only the last packet of the first pass arrives; the device resends the whole log, packet 1
     * to the end, and nothing is asked again while it arrives.
     */
    Intent resentFromPacketOne(int cmd, String response, int[][] log, byte[]... packets) {
        uart(header(cmd, log));
        // Only the final packet arrives, so the service asks for packet 1.
        uart(packets[packets.length - 1]); // the packets before it lost
        assertArrayEquals(bytes(cmd, 1, 0), written(gatt));
        assertEquals(0, service.startGettingUARTData(ADDR, true)); // marks the written bytes
        // The device repeats the full header and then every packet from 1 onward.
        uart(header(cmd, log));
        for (byte[] p : packets) {
            uart(p);
        }
        // The enable-notification write from startGettingUARTData is still the last write, so no
        // resend request went out while the packets arrived.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, written(gatt)); // nothing asked again
        return result(response, OK);
    }

    @Test
    public void resendOfSeveralPacketsFillsTheirSlotsWithoutAskingAgainMidway() throws Exception {
        assertEquals(0, service.getLOGData(ADDR, 0));
        // Nine activity records: A1 and A4 twice each give four walks, and A2 twice gives two
        // runs.
        GlanceStatus.LogData got = (GlanceStatus.LogData) resentFromPacketOne(0x11,
                GlanceProtocolService.GLANCE_GET_LOGDATA_RESPONSE, new int[][] {A0, A1, A2, A3, A4, A1, A2, A3, A4},
                pkt(0x11, seq(1), A0, A1, A2, A3), pkt(0x11, seq(2), A4, A1, A2, A3), pkt(0x11, seq(3), A4))
                .getSerializableExtra(GlanceProtocolService.EXTRA_LOG_DATA);
        assertEquals(4, got.getWalkData().size());
        assertEquals(2, got.getRunData().size());

        assertEquals(0, service.getSleepLogData(ADDR));
        GlanceStatus.SleepLogData sleep = (GlanceStatus.SleepLogData) resentFromPacketOne(0x13,
                GlanceProtocolService.GLANCE_GET_SLEEP_LOGDATA_RESPONSE, new int[][] {S0, S1, S1, S1, S1, S1, S1, S1, S1},
                pkt(0x13, seq(1), S0, S1, S1, S1), pkt(0x13, seq(2), S1, S1, S1, S1), pkt(0x13, seq(3), S1))
                .getSerializableExtra(GlanceProtocolService.EXTRA_SLEEP_LOG_DATA);
        // 24 is eight S1 records at three entries each, the same three entries that S0 and S1 gave
        // in sleepLogDownloadAndAck.
        assertEquals(24, sleep.getSleepData().size());

        assertEquals(0, service.getProRunLogData(ADDR));
        GlanceStatus.ProRunLogData run = (GlanceStatus.ProRunLogData) resentFromPacketOne(0x15,
                GlanceProtocolService.GLANCE_GET_PRORUN_LOGDATA_RESPONSE, new int[][] {P0, P1, P1, P1, P1},
                pkt(0x15, seq(1), P0, P1), pkt(0x15, seq(2), P1, P1), pkt(0x15, seq(3), P1))
                .getSerializableExtra(GlanceProtocolService.EXTRA_PRORUN_LOG_DATA);
        // The four P1 records give four run entries.
        assertEquals(4, run.getRunProRunData().size());

        assertEquals(0, service.getDebugLogData(ADDR));
        GlanceStatus.DebugLogData debug = (GlanceStatus.DebugLogData) resentFromPacketOne(0x2C,
                GlanceProtocolService.GLANCE_GET_DEBUG_LOGDATA_RESPONSE, new int[][] {D1, D2, D2},
                pkt(0x2C, seq(1), D1), pkt(0x2C, seq(2), D2), pkt(0x2C, seq(3), D2))
                .getSerializableExtra(GlanceProtocolService.EXTRA_DEBUG_LOG_DATA);
        // D1 plus two copies of D2 give three debug entries.
        assertEquals(3, debug.getDebugData().size());
    }

    @Test
    public void activityLogDeviceErrorBadCrcWrongLengthAndMissingPacket() throws Exception {
        String response = GlanceProtocolService.GLANCE_GET_LOGDATA_RESPONSE;
        assertEquals(0, service.getLOGData(ADDR, 0));
        // An error reply with status 2 and a zero count is expected to be reported as low battery.
        uart(bytes(0x11, 2, 5, 0, 0, 0));
        result(response, GlanceStatus.ErrorResponse.ERROR_LOW_BATTERY);

        // Clearing the list keeps a broadcast from an earlier attempt from being taken as this
        // attempt's result.
        h.got.clear();
        assertEquals(0, service.getLOGData(ADDR, 0));
        byte[] badCrc = header(0x11, A0, A1);
        // Flips the CRC high byte. The records still arrive, but the result is a checksum error
        // with an empty walk list.
        badCrc[5] ^= 1;
        uart(badCrc);
        uart(pkt(0x11, seq(1), A0, A1));
        GlanceStatus.LogData log = (GlanceStatus.LogData) result(response,
                GlanceStatus.ErrorResponse.ERROR_INCORRECT_CHECKSUM).getSerializableExtra(GlanceProtocolService.EXTRA_LOG_DATA);
        assertTrue(log.getWalkData().isEmpty());

        h.got.clear();
        assertEquals(0, service.getLOGData(ADDR, 0));
        uart(header(0x11, A0, A1));
        // A full packet is eleven bytes: the command, two sequence bytes and two four-byte
        // records. Cutting it to ten gives a length error.
        uart(Arrays.copyOf(pkt(0x11, seq(1), A0, A1), 10));
        result(response, GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN);

        h.got.clear();
        assertEquals(0, service.getLOGData(ADDR, 0));
        uart(header(0x11, A0, A1, A2, A3, A4));
        uart(pkt(0x11, seq(2), A4)); // packet 1 lost
        assertArrayEquals(bytes(0x11, 1, 0), written(gatt));
        assertNull(h.last(response));
        // The resend header announces only A0 to A3, since A4 already came in packet 2. The result
        // then has two walks and one run, so A4 is kept.
        uart(header(0x11, A0, A1, A2, A3));
        uart(pkt(0x11, seq(1), A0, A1, A2, A3));
        log = (GlanceStatus.LogData) result(response, OK).getSerializableExtra(GlanceProtocolService.EXTRA_LOG_DATA);
        assertEquals(2, log.getWalkData().size());
        assertEquals(1, log.getRunData().size());
    }
}
