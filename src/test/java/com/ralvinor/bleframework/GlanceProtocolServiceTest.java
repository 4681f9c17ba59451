/*
 * Drives the Glance service through BleHarness, whose fake wristband exposes the three GATT
 * services declared below. connectGlance connects and waits for the connect-complete broadcast,
 * then enables UART notifications; GlanceSettingsTest reuses this helper along with ADDR and the
 * UART UUIDs. A command goes out as a write that the harness records. A reply is injected as a
 * notification on UART_TX, and the service turns it into a broadcast that h.last picks up.
 */
package com.ralvinor.bleframework;

import static com.ralvinor.bleframework.BleHarness.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GlanceProtocolService bound as an app binds it; the shadows play the wristband. */
@RunWith(RobolectricTestRunner.class)
public class GlanceProtocolServiceTest {
    static final String ADDR = "AA:BB:CC:DD:EE:FF";
    /**
     * The UART service pairs UART_WRITE, which receives command frames, with UART_TX, whose
     * notifications carry the device's replies.
     */
    static final UUID UART_SERVICE = UUID.fromString("C0000001-8997-4B19-AF71-000000000000");
    static final UUID UART_WRITE = UUID.fromString("C0001001-8997-4B19-AF71-000000000000");
    static final UUID UART_TX = UUID.fromString("C0001002-8997-4B19-AF71-000000000000");
    static final UUID MOTION_SERVICE = UUID.fromString("C0000002-8997-4B19-AF71-000000000000");
    static final UUID MOTION_RX = UUID.fromString("C0001003-8997-4B19-AF71-000000000000");
    static final UUID RSC_SERVICE = UUID.fromString("C0000003-8997-4B19-AF71-000000000000");
    static final UUID RSC_MEASUREMENT = UUID.fromString("C0001004-8997-4B19-AF71-000000000000");

    BleHarness<GlanceProtocolService> h;
    GlanceProtocolService service;

    @Before
    public void setUp() throws Exception {
        h = new BleHarness<>(GlanceProtocolService.class);
        service = h.service;
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Connects to a wristband with the full Glance GATT table and enables UART notifications. */
    static BluetoothGatt connectGlance(BleHarness<GlanceProtocolService> h) throws Exception {
        // The fake device carries the full table of UART, RSC and motion services under the name
        // Glance-Test.
        h.device(ADDR, "Glance-Test",
                BleHarness.gattService(UART_SERVICE, UART_WRITE, UART_TX),
                BleHarness.gattService(RSC_SERVICE, RSC_MEASUREMENT),
                BleHarness.gattService(MOTION_SERVICE, MOTION_RX));
        BluetoothGatt gatt = h.connect(ADDR);
        // The failure message lists every action received, so a timeout shows which broadcasts did
        // arrive instead.
        assertNotNull("got " + h.actions(),
                h.await(GlanceProtocolService.ACTION_GLANCE_CONNECT_COMPLETE, 5000));
        // This runs only after the connect-complete broadcast. It must return 0, the same code
        // that every successful command returns in GlanceSettingsTest.
        assertEquals(0, h.service.startGettingUARTData(ADDR, true));
        return gatt;
    }

    @Test
    public void stepCountThroughTheUart() throws Exception {
        BluetoothGatt gatt = connectGlance(h);
        assertEquals(0, service.getStepCount(ADDR));
        // The step-count request is the single opcode byte 0x29 with no payload.
        assertArrayEquals(bytes(0x29), BleHarness.written(gatt));
        // The reply is opcode 0x29, status 0x00, then the count little-endian, so 0x10 0x27 is
        // 0x2710 = 10000.
        BleHarness.notify(gatt, UART_TX, bytes(0x29, 0x00, 0x10, 0x27));
        Intent steps = h.last(GlanceProtocolService.GLANCE_GET_STEP_COUNT_RESPONSE);
        assertNotNull("got " + h.actions(), steps);
        assertEquals(10000, steps.getIntExtra(GlanceProtocolService.EXTRA_STEP_COUNT, -1));
    }
}
