/*
 * Checks, call by call, that each Glance setter, getter and alarm command writes its exact frame
 * to the UART write characteristic. It also checks that the reply notified on UART_TX turns into
 * the matching broadcast with the expected extra. setUp connects through
 * GlanceProtocolServiceTest.connectGlance, so every test starts with UART notifications on.
 * exchange clears the received broadcasts, runs one command, compares the written bytes, injects
 * the reply and returns the resulting Intent. check runs exchange over a table of Row values and
 * compares each extra as text. Rows run in order on one connection and share the harness's
 * broadcast list, which is why exchange clears that list first.
 */
package com.ralvinor.bleframework;

import static com.ralvinor.bleframework.BleHarness.bytes;
import static com.ralvinor.bleframework.GlanceProtocolService.*;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.ADDR;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.UART_TX;
import static com.ralvinor.bleframework.GlanceProtocolServiceTest.UART_WRITE;
import static com.ralvinor.bleframework.GlanceStatus.ErrorResponse.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import java.util.Arrays;
import java.util.function.IntSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GlanceProtocolService settings and alarm: command on C0001001, reply on C0001002, broadcast. */
@RunWith(RobolectricTestRunner.class)
public class GlanceSettingsTest {
    BleHarness<GlanceProtocolService> h;
    GlanceProtocolService s;
    BluetoothGatt gatt;

    /**
     * One table entry holds the command to run, the frame it must write, the reply to inject, the
     * broadcast action to wait for, the extra to read and the expected value as text.
     */
    record Row(IntSupplier cmd, byte[] sent, byte[] reply, String action, String extra, String expected) {}

    /**
     * The expected value is turned into a string here, so enum constants, ints and preformatted
     * strings can all be compared against text() in one way.
     */
    static Row row(IntSupplier cmd, byte[] sent, byte[] reply, String action, String extra, Object expected) {
        return new Row(cmd, sent, reply, action, extra, String.valueOf(expected));
    }

    @Before
    public void setUp() throws Exception {
        h = new BleHarness<>(GlanceProtocolService.class);
        s = h.service;
        gatt = GlanceProtocolServiceTest.connectGlance(h);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** The command writes sent to the UART write characteristic; the device notifies reply. */
    private Intent exchange(IntSupplier cmd, byte[] sent, byte[] reply, String action) {
        // Clearing first makes h.last return only the broadcast caused by this exchange, and not
        // one left from an earlier row with the same action.
        h.got.clear();
        // Every command returns 0 when its frame has been sent; settersRefuseArgumentsOutOfRange
        // shows that 2 means the arguments were refused.
        assertEquals(action, 0, cmd.getAsInt());
        // The frame is checked twice, once as the harness's record of the last write and once as
        // the value left on the characteristic itself.
        assertArrayEquals(action, sent, BleHarness.written(gatt));
        assertArrayEquals(action, sent, BleHarness.find(gatt, UART_WRITE).getValue());
        // The reply is the opcode echoed back; from protocol version 0 on, the opcode is followed
        // by a status byte, and then by any payload.
        BleHarness.notify(gatt, UART_TX, reply);
        Intent i = h.last(action);
        assertNotNull(action + " got " + h.actions(), i);
        return i;
    }

    private void check(Row... rows) {
        for (Row r : rows) {
            Intent i = exchange(r.cmd(), r.sent(), r.reply(), r.action());
            // The extra is fetched untyped and rendered by text(), because extras here are enums,
            // ints, int arrays or DateTime objects.
            assertEquals(r.action(), r.expected(), text(i.getExtras().get(r.extra())));
            Object result = i.getExtras().get(EXTRA_GET_RESULT);
            // Some replies also carry EXTRA_GET_RESULT; when present, it must be ERROR_NONE for
            // any row, since every reply in the tables has status 0.
            if (result != null) assertEquals(r.action(), ERROR_NONE, result);
        }
    }

    private static String text(Object o) {
        // Arrays print as "[2, 1000]" rather than as an identity hash, so int[] extras compare by
        // content.
        if (o instanceof int[] a) return Arrays.toString(a);
        if (o instanceof GlanceStatus.DateTime d) {
            // DateTime fields are joined without zero padding, so 13:07:09 renders as "13:7:9".
            return d.getYear() + "-" + d.getMonth() + "-" + d.getDay() + " " + d.getHour() + ":" + d.getMin() + ":" + d.getSecond();
        }
        return String.valueOf(o);
    }

    private GlanceStatus.Alarm alarmIn(Intent i, int slot) {
        // The alarm reply is an AlarmResult holding every slot; the slot asked for is read back by
        // index, and the other slots keep their default values.
        return ((GlanceStatus.AlarmResult) i.getSerializableExtra(EXTRA_GET_ALARM_RESULT)).getAlarmByIndex(slot);
    }

    @Test
    public void settersWriteTheirFrameAndBroadcastTheDeviceResult() {
        // The setters show several encodings. The year goes as its offset from 2016 (2024 becomes
        // 8). Multi-byte values go low byte first (2000 is 0xD0 0x07). setBootupMode(-1) sends
        // 0xFF. setSecondoryDisplay sends its float times ten, truncated (12.34 becomes 123, 0x7B
        // 0x00). The calibrate-face reply carries signed little-endian words after its status
        // byte: 0xFE 0xFF is -2. The connection-interval and finish-calibration results are plain
        // ints, so 0 is expected instead of ERROR_NONE.
        check(
            row(() -> s.setDateTime(ADDR, 2024, 3, 5, 13, 7, 9), bytes(0x0F, 8, 3, 5, 13, 7, 9), bytes(0x0F, 0),
                GLANCE_SET_DATETIME_RESPONSE, EXTRA_SET_DATETIME_RESULT, ERROR_NONE),
            row(() -> s.setTimeFormat(ADDR, true), bytes(0x38, 1), bytes(0x38, 0),
                GLANCE_SET_TIME_FORMAT_RESPONSE, EXTRA_SET_TIME_FORMAT_RESULT, ERROR_NONE),
            row(() -> s.setUnitOfMeasure(ADDR, 1), bytes(0x3A, 1), bytes(0x3A, 0),
                GLANCE_SET_UNIT_RESPONSE, EXTRA_SET_UNIT_RESULT, ERROR_NONE),
            row(() -> s.setOLEDIntensity(ADDR, 3), bytes(0x3C, 3), bytes(0x3C, 0),
                GLANCE_SET_SCREEN_BRIGHTNESS_RESPONSE, EXTRA_SET_SCREEN_BRIGHTNESS_RESULT, ERROR_NONE),
            row(() -> s.setGoalByCalories(ADDR, 2000), bytes(0x40, 0xD0, 0x07), bytes(0x40, 0),
                GLANCE_SET_CALORIES_RESPONSE, EXTRA_SET_CALORIES_RESULT, ERROR_NONE),
            row(() -> s.setStepGoal(ADDR, 10000), bytes(0x3E, 0x10, 0x27), bytes(0x3E, 0),
                GLANCE_SET_STEP_GOAL_RESPONSE, EXTRA_SET_STEP_GOAL_RESULT, ERROR_NONE),
            row(() -> s.setActivityGoal(ADDR, 2, 1000), bytes(0x48, 2, 0xE8, 0x03), bytes(0x48, 0),
                GLANCE_SET_ACTIVITY_GOAL_RESPONSE, EXTRA_SET_ACTIVITY_GOAL_RESULT, ERROR_NONE),
            row(() -> s.setMainGoal(ADDR, 3), bytes(0x4A, 3), bytes(0x4A, 0),
                GLANCE_SET_MAIN_GOAL_RESPONSE, EXTRA_SET_MAIN_GOAL_RESULT, ERROR_NONE),
            row(() -> s.setWeight(ADDR, 70), bytes(0x34, 70, 0), bytes(0x34, 0),
                GLANCE_SET_WEIGHT_RESPONSE, EXTRA_SET_WEIGHT_RESULT, ERROR_NONE),
            row(() -> s.setHeight(ADDR, 175), bytes(0x36, 175, 0), bytes(0x36, 0),
                GLANCE_SET_HEIGHT_RESPONSE, EXTRA_SET_HEIGHT_RESULT, ERROR_NONE),
            row(() -> s.setAge(ADDR, 30), bytes(0x32, 30), bytes(0x32, 0),
                GLANCE_SET_AGE_RESPONSE, EXTRA_SET_AGE_RESULT, ERROR_NONE),
            row(() -> s.setGender(ADDR, 1), bytes(0x30, 1), bytes(0x30, 0),
                GLANCE_SET_GENDER_RESPONSE, EXTRA_SET_GENDER_RESULT, ERROR_NONE),
            row(() -> s.setHandArise(ADDR, 1), bytes(0x44, 1), bytes(0x44, 0),
                GLANCE_SET_HAND_ARISE_RESPONSE, EXTRA_SET_HAND_ARISE_RESULT, ERROR_NONE),
            row(() -> s.setProRunAutoDetectOn(ADDR, 1), bytes(0x46, 1), bytes(0x46, 0),
                GLANCE_SET_PRORUN_AUTO_DETECT_ON_RESPONSE, EXTRA_SET_PRORUN_AUTO_DETECT_ON_RESULT, ERROR_NONE),
            row(() -> s.setPowerMode(ADDR, 200), bytes(0x07, 200), bytes(0x07, 0),
                GLANCE_SET_POWER_MODE_RESPONSE, EXTRA_SET_POWER_MODE_RESULT, ERROR_NONE),
            row(() -> s.setConnectionInterval(ADDR, 2), bytes(0x09, 2), bytes(0x09, 0),
                GLANCE_SET_CONNECTION_INTERVAL_RESPONSE, EXTRA_SET_CONNECTION_INTERVAL_RESULT, 0),
            row(() -> s.setAutoWalk(ADDR, 1), bytes(0x21, 1), bytes(0x21, 0),
                GLANCE_SET_AUTOWALK_RESPONSE, EXTRA_SET_AUTOWALK_RESULT, ERROR_NONE),
            row(() -> s.setBrownOut(ADDR, 1), bytes(0x25, 1), bytes(0x25, 0),
                GLANCE_SET_BROWNOUT_RESPONSE, EXTRA_SET_BROWNOUT_RESULT, ERROR_NONE),
            row(() -> s.setMPUMode(ADDR, 0xFF), bytes(0x2F, 0xFF), bytes(0x2F, 0),
                GLANCE_SET_MPU_MODE_RESPONSE, EXTRA_SET_MPU_MODE_RESULT, ERROR_NONE),
            row(() -> s.setBootupMode(ADDR, -1), bytes(0x20, 0xFF), bytes(0x20, 0),
                GLANCE_SET_BOOTUP_MODE_RESPONSE, EXTRA_SET_BOOTUP_MODE_RESULT, ERROR_NONE),
            row(() -> s.setSecondoryDisplay(ADDR, 1, 12.34f), bytes(0x18, 1, 0x7B, 0), bytes(0x18, 0),
                GLANCE_SET_SECONDARY_DISPLAY_RESPONSE, EXTRA_SET_SECONDARY_DISPLAY_RESULT, ERROR_NONE),
            row(() -> s.setIsCaled(ADDR, true), bytes(0x2B, 1), bytes(0x2B, 0),
                GLANCE_SET_ISCALED_RESPONSE, EXTRA_SET_ISCALED_RESULT, ERROR_NONE),
            row(() -> s.resetColdBootCount(ADDR), bytes(0x23), bytes(0x23, 0),
                GLANCE_RESET_COLD_BOOT_COUNT_RESPONSE, EXTRA_RESET_COLD_BOOT_COUNT_RESULT, ERROR_NONE),
            row(() -> s.executeCalibrateFaceN(ADDR, 2), bytes(0x05, 2),
                bytes(0x05, 0, 1, 0, 0xFE, 0xFF, 3, 0, 4, 0, 5, 0, 6, 0, 2),
                GLANCE_CALIBRATE_FACE_N_RESPONSE, EXTRA_CALIBRATE_FACE_N,
                "AvgX=1, AvgY=-2, AvgZ=3,  DeviationX=4, DeviationY=5, DeviationZ=6, FaceNumber=2, OperateResult=Success"),
            row(() -> s.executeFinishCalibration(ADDR), bytes(0x06), bytes(0x06, 0),
                GLANCE_FINISH_CALIBRATION_RESPONSE, EXTRA_FINISH_CALIBRATION, 0),
            row(() -> s.sendDummyCommand(ADDR), bytes(0xEF, 0), bytes(0xEF, 0),
                GLANCE_SEND_DUMMY_CMD_RESPONSE, EXTRA_GET_RESULT, ERROR_NONE));
    }

    @Test
    public void gettersBroadcastTheValueTheDeviceReturns() {
        // Getter replies put the value after the status byte 0. For example, 0x2C 0x01 is 300
        // calories, and 0x34 0x12 is weight 0x1234 = 4660. The step-goal reply carries a trailing
        // 0 after 0x10 0x27 and still yields 10000. The activity-goal reply yields the int array
        // [type, goal].
        check(
            row(() -> s.getDateTime(ADDR), bytes(0x10), bytes(0x10, 0, 8, 3, 5, 13, 7, 9),
                GLANCE_GET_DATETIME_RESPONSE, EXTRA_DATETIME, "2024-3-5 13:7:9"),
            row(() -> s.getTimeFormat(ADDR), bytes(0x39), bytes(0x39, 0, 1),
                GLANCE_GET_TIME_FORMAT_RESPONSE, EXTRA_GET_TIME_FORMAT, GlanceStatus.TimeFormat.TIME_FORMAT_24_HR),
            row(() -> s.getUnitOfMeasure(ADDR), bytes(0x3B), bytes(0x3B, 0, 1),
                GLANCE_GET_UNIT_RESPONSE, EXTRA_UNIT, GlanceStatus.UnitOfMeasure.UNIT_UK),
            row(() -> s.getOLEDIntensity(ADDR), bytes(0x3D), bytes(0x3D, 0, 2),
                GLANCE_GET_SCREEN_BRIGHTNESS_RESPONSE, EXTRA_GET_SCREEN_BRIGHTNESS, 2),
            row(() -> s.getGoalByCalories(ADDR), bytes(0x41), bytes(0x41, 0, 0x2C, 0x01),
                GLANCE_GET_CALORIES_RESPONSE, EXTRA_CALORIES, 300),
            row(() -> s.getStepGoal(ADDR), bytes(0x3F), bytes(0x3F, 0, 0x10, 0x27, 0),
                GLANCE_GET_STEP_GOAL_RESPONSE, EXTRA_STEP_GOAL, 10000),
            row(() -> s.getActivityGoal(ADDR, 2), bytes(0x49, 2), bytes(0x49, 0, 2, 0xE8, 0x03),
                GLANCE_GET_ACTIVITY_GOAL_RESPONSE, EXTRA_ACTIVITY_GOAL, "[2, 1000]"),
            row(() -> s.getMainGoal(ADDR), bytes(0x4B), bytes(0x4B, 0, 3),
                GLANCE_GET_MAIN_GOAL_RESPONSE, EXTRA_MAIN_GOAL, 3),
            row(() -> s.getWeight(ADDR), bytes(0x35), bytes(0x35, 0, 0x34, 0x12),
                GLANCE_GET_WEIGHT_RESPONSE, EXTRA_WEIGHT, 4660),
            row(() -> s.getHeight(ADDR), bytes(0x37), bytes(0x37, 0, 175, 0),
                GLANCE_GET_HEIGHT_RESPONSE, EXTRA_HEIGHT, 175),
            row(() -> s.getAge(ADDR), bytes(0x33), bytes(0x33, 0, 30),
                GLANCE_GET_AGE_RESPONSE, EXTRA_AGE, 30),
            row(() -> s.getGender(ADDR), bytes(0x31), bytes(0x31, 0, 1),
                GLANCE_GET_GENDER_RESPONSE, EXTRA_GENDER, 1),
            row(() -> s.getHandArise(ADDR), bytes(0x45), bytes(0x45, 0, 1),
                GLANCE_GET_HAND_ARISE_RESPONSE, EXTRA_HAND_ARISE, 1),
            row(() -> s.getProRunAutoDetectOn(ADDR), bytes(0x47), bytes(0x47, 0, 1),
                GLANCE_GET_PRORUN_AUTO_DETECT_ON_RESPONSE, EXTRA_GET_PRORUN_AUTO_DETECT_ON_RESULT, 1),
            row(() -> s.getPowerMode(ADDR), bytes(0x08), bytes(0x08, 0, 2),
                GLANCE_GET_POWER_MODE_RESPONSE, EXTRA_POWER_MODE, 2),
            row(() -> s.getConnectionInterval(ADDR), bytes(0x0A), bytes(0x0A, 0, 2),
                GLANCE_GET_CONNECTION_INTERVAL_RESPONSE, EXTRA_CONNECTION_INTERVAL, 2),
            row(() -> s.getAutoWalk(ADDR), bytes(0x22), bytes(0x22, 0, 1),
                GLANCE_GET_AUTOWALK_RESPONSE, EXTRA_AUTOWALK, 1),
            row(() -> s.getBrownOut(ADDR), bytes(0x26), bytes(0x26, 0, 1),
                GLANCE_GET_BROWNOUT_RESPONSE, EXTRA_BROUNOUT, 1),
            row(() -> s.getMPUMode(ADDR), bytes(0x2E), bytes(0x2E, 0, 4),
                GLANCE_GET_MPU_MODE_RESPONSE, EXTRA_GET_MPU_MODE_RESULT, 4));
    }

    @Test
    public void setAlarmBroadcastsTheDeviceResult() {
        // The alarm frame is hour 7, minute 30, second 15, enable 1 and slot 2, in that order,
        // after opcode 0x42.
        Intent i = exchange(() -> s.setAlarm(ADDR, 7, 30, 15, 1, 2), bytes(0x42, 7, 30, 15, 1, 2), bytes(0x42, 0),
                GLANCE_SET_ALARM_RESPONSE);
        assertEquals(ERROR_NONE, i.getSerializableExtra(EXTRA_SET_ALARM_RESULT));
    }

    @Test
    public void getAlarmBroadcastsTheSlotTheDeviceReturns() {
        // The reply repeats the same six bytes after status 0, and they land in the slot named by
        // the last byte.
        Intent i = exchange(() -> s.getAlarm(ADDR, 2), bytes(0x43, 2), bytes(0x43, 0, 7, 30, 15, 1, 2),
                GLANCE_GET_ALARM_RESPONSE);
        assertEquals(ERROR_NONE, i.getSerializableExtra(EXTRA_GET_RESULT));
        assertEquals("Alarm clock : 07:30:15, enable : yes, index : 2", alarmIn(i, 2).toString());
        // Slot 0 was never filled by the reply, so it keeps the default of midnight, disabled,
        // index 0.
        assertEquals("Alarm clock : 00:00:00, enable : no, index : 0", alarmIn(i, 0).toString());
    }

    /**
     * Always sets slot 1 to 06:00:00 enabled, so only the reply differs between calls.
     */
    private Object setAlarmReply(byte[] reply) {
        return exchange(() -> s.setAlarm(ADDR, 6, 0, 0, 1, 1), bytes(0x42, 6, 0, 0, 1, 1), reply,
                GLANCE_SET_ALARM_RESPONSE).getSerializableExtra(EXTRA_SET_ALARM_RESULT);
    }

    /**
     * Always asks for slot 1, so an error reply can be checked against slot 1 staying at its
     * defaults.
     */
    private Intent getAlarmReply(byte[] reply) {
        return exchange(() -> s.getAlarm(ADDR, 1), bytes(0x43, 1), reply, GLANCE_GET_ALARM_RESPONSE);
    }

    @Test
    public void alarmRepliesCheckLengthStatusSlotAndVersion() {
        // Under the status-byte protocol, the bare opcode is one byte short of a reply.
        assertEquals(ERROR_INCORRECT_RESPONSE_LEN, setAlarmReply(bytes(0x42)));
        // A nonzero status fails the call: status 6 comes back as ERROR_DEVICE_BUSY.
        assertEquals(ERROR_DEVICE_BUSY, setAlarmReply(bytes(0x42, 6)));
        // This reply has only five bytes after the opcode, where status plus six alarm bytes are
        // needed.
        assertEquals(ERROR_INCORRECT_RESPONSE_LEN, getAlarmReply(bytes(0x43, 6, 0, 0, 1, 1)).getSerializableExtra(EXTRA_GET_RESULT));
        // Status 4 maps to ERROR_INVALID_DATA, and the alarm bytes that follow are not applied:
        // slot 1's hour stays 0 and is not 6.
        Intent error = getAlarmReply(bytes(0x43, 4, 6, 0, 0, 1, 1));
        assertEquals(ERROR_INVALID_DATA, error.getSerializableExtra(EXTRA_GET_RESULT));
        assertEquals(0, alarmIn(error, 1).getHour());
        // The length and status are fine here, but the reply names slot 4, and that yields
        // ERROR_VALUE_OUT_OF_RANGE.
        assertEquals(ERROR_VALUE_OUT_OF_RANGE, getAlarmReply(bytes(0x43, 0, 6, 0, 0, 1, 4)).getSerializableExtra(EXTRA_GET_RESULT));

        // The device negotiates protocol version 0: replies carry no status byte.
        exchange(() -> s.requestProtocolVersion(ADDR), bytes(0), bytes(0, 0, 0), GLANCE_PROTOCOL_VER_RESPONSE);
        assertEquals(0, s.getCurrentWorkingProtocolVersion(ADDR));
        // With no status byte, the bare opcode is now the complete set-alarm reply, and a trailing
        // 0 makes it too long.
        assertEquals(ERROR_NONE, setAlarmReply(bytes(0x42)));
        assertEquals(ERROR_INCORRECT_RESPONSE_LEN, setAlarmReply(bytes(0x42, 0)));
        // The same status-prefixed get reply that passed before is now one byte too long.
        assertEquals(ERROR_INCORRECT_RESPONSE_LEN, getAlarmReply(bytes(0x43, 0, 6, 0, 0, 1, 1)).getSerializableExtra(EXTRA_GET_RESULT));
        // Without a status byte, the six bytes after the opcode are the alarm itself: 06:45:00,
        // enabled, slot 1.
        Intent v0 = getAlarmReply(bytes(0x43, 6, 45, 0, 1, 1));
        assertEquals(ERROR_NONE, v0.getSerializableExtra(EXTRA_GET_RESULT));
        assertEquals("Alarm clock : 06:45:00, enable : yes, index : 1", alarmIn(v0, 1).toString());
    }

    @Test
    public void settersRefuseArgumentsOutOfRange() {
        // The limits shown here: the year must lie in 2016..2271 (one byte of offset), the day
        // must exist in its month (2024-02-29 passes, 2023-02-29 and April 31 fail), and
        // brightness must be 1..3. The step goal must be 1000..65535, the age 5..99, and the
        // bootup mode -1 or 0. Secondary display bytes of the wrong length are refused.
        int[] refused = {
            s.setDateTime(ADDR, 2015, 1, 1, 0, 0, 0), s.setDateTime(ADDR, 2272, 1, 1, 0, 0, 0),
            s.setDateTime(ADDR, 2024, 0, 1, 0, 0, 0), s.setDateTime(ADDR, 2024, 13, 1, 0, 0, 0),
            s.setDateTime(ADDR, 2024, 1, 32, 0, 0, 0), s.setDateTime(ADDR, 2024, 1, 1, 24, 0, 0),
            s.setDateTime(ADDR, 2024, 1, 1, 0, 60, 0), s.setDateTime(ADDR, 2024, 1, 1, 0, 0, 60),
            s.setDateTime(ADDR, 2024, 2, 30, 0, 0, 0), s.setDateTime(ADDR, 2023, 2, 29, 0, 0, 0),
            s.setDateTime(ADDR, 2024, 4, 31, 0, 0, 0),
            s.setOLEDIntensity(ADDR, 0), s.setOLEDIntensity(ADDR, 4), s.setUnitOfMeasure(ADDR, 2),
            s.setGoalByCalories(ADDR, 0), s.setGoalByCalories(ADDR, 65536),
            s.setStepGoal(ADDR, 999), s.setStepGoal(ADDR, 65536),
            s.setActivityGoal(ADDR, 6, 1000), s.setMainGoal(ADDR, 6),
            s.setWeight(ADDR, 0), s.setWeight(ADDR, 65536), s.setHeight(ADDR, 0), s.setHeight(ADDR, 65536),
            s.setAge(ADDR, 4), s.setAge(ADDR, 100), s.setGender(ADDR, 2), s.setHandArise(ADDR, 2),
            s.setProRunAutoDetectOn(ADDR, 2), s.setPowerMode(ADDR, 256), s.setConnectionInterval(ADDR, 0),
            s.setConnectionInterval(ADDR, 3), s.setAutoWalk(ADDR, 2), s.setBrownOut(ADDR, 2),
            s.setMPUMode(ADDR, 9), s.setBootupMode(ADDR, -2), s.setBootupMode(ADDR, 2),
            s.executeCalibrateFaceN(ADDR, 0), s.executeCalibrateFaceN(ADDR, 256),
            s.setSecondoryDisplay(ADDR, 0, new byte[19]), s.setSecondoryDisplay(ADDR, 1, new byte[1]),
            s.setSecondoryDisplay(ADDR, 6, 1f),
            s.setAlarm(ADDR, 24, 0, 0, 1, 0), s.setAlarm(ADDR, 0, 60, 0, 1, 0),
            s.setAlarm(ADDR, 0, 0, 60, 1, 0), s.setAlarm(ADDR, 0, 0, 0, 2, 0)};
        // Each refused call returns 2; the index in the message points at the failing entry of the
        // array above.
        for (int i = 0; i < refused.length; i++) assertEquals("call " + i, 2, refused[i]);
        // The last write is still the notification enable from connectGlance, which proves that no
        // refused call sent anything.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, BleHarness.written(gatt));
    }
}
