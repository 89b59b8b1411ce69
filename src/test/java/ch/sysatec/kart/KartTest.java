/*
 * Tests Kart against both the dummy kart and a fake transport that speaks the KartV1 protocol. A
 * KartListener records the last reported steering, battery and connection values, and counts
 * completed sequences. Background work is waited for by sleeping and idling the main looper in
 * turns. The tests cover driving the dummy kart, dispatching incoming status frames to listeners,
 * reporting a failed connection setup, and the limits KartSetup imposes and saves.
 */
package ch.sysatec.kart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.kartv1.KartV1Protocol;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;
import ch.sysatec.kart.comm.transport.bluetooth.BleDiscoveryEntity;
import ch.sysatec.kart.comm.transport.dummy.DummyKart;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KartTest {
    private final Kart kart = new Kart();
    /**
     * This stays null until a connection status callback arrives, which is the condition connect
     * waits on.
     */
    private Boolean connected;
    /**
     * The -1 starting values mark that no report has arrived yet.
     */
    private int position = -1;
    private float level = -1;
    private boolean reached;
    private int completed;

    private final KartListener listener = new KartListener() {
        public void steeringPositionChanged(Kart k, int p, float n) { position = p; }
        public void steeringPositionReachedChanged(Kart k, boolean r) { reached = r; }
        public void batteryVoltageChanged(Kart k, float l) { level = l; }
        public void sequenceCompleted(Kart k) { completed++; }
        public void connectionStatusChanged(Kart k, boolean c) { connected = c; }
        public void message(Kart k, String m) { }
    };

    /** Stands in for a kart's link: keeps what the app sends, hands the kart status frames. */
    public static class FakeTransport implements Transport {
        /**
         * Holds the most recently built instance, so a test can reach the transport that the kart
         * creates from the class an entity returns.
         */
        static FakeTransport last;
        TransportListener listener;
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        public FakeTransport() { last = this; }
        public void connect(String s) { }
        public void connect(DiscoveryEntity e) { }
        public boolean isConnected() { return true; }
        public void disconnect() { }
        public void setListener(TransportListener l) { listener = l; }
        /**
         * flip makes the written bytes readable, and bytes 0 up to limit of the backing array are
         * copied out.
         */
        public boolean write(ByteBuffer b) { b.flip(); sent.write(b.array(), 0, b.limit()); return true; }
        void status(int address, int value) {
            // Builds the five-byte frame that KartV1 uses: 0x55, the register address, the value's
            // high byte, its low byte, then 0xAA.
            listener.dataIndication(this, ByteBuffer.wrap(new byte[]{0x55, (byte) address, (byte) (value >> 8), (byte) value, (byte) 0xAA}));
        }
    }

    @After
    public void disconnect() {
        // Each test ends with the kart disconnected, so no connection outlives it.
        kart.disconnect();
    }

    private void connect(DiscoveryEntity entity) throws InterruptedException {
        kart.addKartListener(listener);
        kart.connect(entity);
        waitFor(() -> connected != null);
        assertTrue(connected);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms each, without failing; the caller's own
        // assertions then report the problem.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void drivesTheDummyKart() throws Exception {
        // The dummy kart is one per process: a fresh one, whatever an earlier test left running.
        ReflectionHelpers.setStaticField(DummyKart.class, "instance", null);
        connect(new DummyKart.DiscoveryEntity());
        // These settings show up below as control registers. The speed -10 is in register 1 and
        // the normalized steering 0.5 gives position 450 in register 3. LED 2 appears as bit value
        // 4 in register 6, the PWM period 200 in register 0, and the inverse steering setting as 2
        // in register 5.
        kart.setDriveSpeed(-10);
        kart.setSteeringPositionNormalized(0.5f);
        kart.setLed(2, true);
        kart.setup().drivePwmPeriod(200).setHwSetting(KartHardwareSettings.InverseSteeringDirection);
        idle(5000);

        Field field = DummyKart.class.getDeclaredField("controlRegisters");
        field.setAccessible(true);
        int[] registers = (int[]) field.get(DummyKart.getInstance());
        assertEquals(-10, (short) registers[1]);
        assertEquals(450, registers[3]);
        assertEquals(4, registers[6]);
        assertEquals(200, registers[0]);
        assertEquals(2, registers[5]);
        assertEquals(450, position);
        assertTrue(reached);
        // 26000 - 50 * |speed| less up to 200 at random
        assertEquals((25400 - 22000) / 4000f, level, 0.03f);
        // A hall counter wraps by exactly 0x10000: 0xFFFA + 10 gives 4
        ((int[]) ReflectionHelpers.getField(DummyKart.getInstance(), "statusRegisters"))[1] = 0xFFFA;
        idle(100);
        assertEquals(4, kart.getStatusRegister(KartStatusRegister.HallSensorCounter2));
        // Touch sensors: high, with a ripple of a tenth
        int touch = ((int[]) ReflectionHelpers.getField(DummyKart.getInstance(), "statusRegisters"))[6];
        assertTrue(Math.abs(touch - 32768) <= 3277);

        // This sequence lasts 300 ms, so after 1000 ms it has finished and sequenceCompleted has
        // fired exactly once.
        kart.run(KartSequence.Builder().ledOn(1).during(300).build());
        idle(1000);
        assertEquals(1, completed);
        assertFalse(kart.isSequenceRunning());
    }

    @Test
    public void dispatchesStatusFrames() throws Exception {
        // Uses a Bluetooth entity whose transport is FakeTransport and whose only protocol is
        // KartV1, so frames can be injected directly.
        connect(new BleDiscoveryEntity() {
            @Override
            public Class<? extends Transport> getTransportImplementation() {
                return FakeTransport.class;
            }

            @Override
            public List<Class<? extends Protocol>> getSupportedProtocols() {
                return Collections.singletonList(KartV1Protocol.class);
            }
        });
        FakeTransport transport = FakeTransport.last;
        // (24000 - 22000) / 4000 gives 0.5.
        transport.status(5, 24000);
        assertEquals(0.5f, level, 0);
        transport.status(5, 40000);  // arrives as a negative short
        // Despite the negative short, the level reads as a full 1.
        assertEquals(1f, level, 0);
        transport.status(3, 450);
        transport.status(2, 0x06);
        // Status register 3 gives the position 450, which is also 0.5 normalized. The value 0x06
        // in register 2 sets reached but not the steering end contact.
        assertEquals(450, position);
        assertEquals(0.5f, kart.getSteeringPositionNormalized(), 0);
        assertTrue(reached);
        assertFalse(kart.isSteeringEndContactTriggered());

        kart.resetSteering();
        // resetSteering puts 8 in HardwareSettings; the next position report of 0 clears it back
        // to 0.
        assertEquals(8, kart.getControlRegister(KartControlRegister.HardwareSettings));
        transport.status(3, 0);
        assertEquals(0, kart.getControlRegister(KartControlRegister.HardwareSettings));

        kart.run(KartSequence.Builder().drive(5).build());
        // A sequence status of 0 right after run does not end the sequence.
        transport.status(7, 0);
        assertTrue(kart.isSequenceRunning());
        transport.status(7, 3);
        transport.sent.reset();
        // Going from 3 back to 0 completes it once, and the kart answers with a frame writing 0 to
        // register 7.
        transport.status(7, 0);
        assertEquals(1, completed);
        assertArrayEquals(new byte[]{0x55, 7, 0, 0, (byte) 0xAA}, transport.sent.toByteArray());
    }

    @Test
    public void reportsAFailedSetupAsDisconnected() {
        kart.addKartListener(listener);
        kart.connect(new BleDiscoveryEntity());
        // The plain entity's setup fails at once, so connected is already false with no waiting.
        assertFalse(connected);
    }

    @Test
    public void setupLimitsAndPersistsThroughTheKart() {
        // Provides a context for saving and loading setups.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KartSetup setup = kart.setup();
        kart.setDriveSpeed(-13);
        setup.driveMaxSpeed(20);
        // Raising the maximum speed leaves the current speed alone; lowering it to 10 pulls -13 in
        // to -10.
        assertEquals(-13, kart.getDriveSpeed());
        setup.driveMaxSpeed(10);
        assertEquals(-10, kart.getDriveSpeed());
        // Out-of-range values are limited, as the loaded copy shows below. PWM period 0 becomes 1,
        // end switch address 40 becomes 31 and update interval 0.0001 becomes 1. The two settings
        // together read back as 9.
        setup.drivePwmPeriod(0).steeringCenterPosition(400).steeringEndSwitchAddress(40).updateInterval(0.0001f)
                .hardwareSettings(EnumSet.of(KartHardwareSettings.InverseDriveMotorDirection, KartHardwareSettings.RestartSlaves));
        assertEquals(400, kart.getSteeringControlPosition());
        kart.setSteeringPosition(900);
        // With the centre at 400, a request for 900 is held at 800.
        assertEquals(800, kart.getSteeringControlPosition());
        kart.setLed(4, true);
        kart.setLed(-1, true);
        kart.toggleLed(3);
        // LEDs 4 and -1 are ignored and toggling LED 3 sets 8.
        assertEquals(8, kart.getControlRegister(KartControlRegister.LEDs));
        assertFalse(kart.getLed(4));

        setup.save("kart", activity);
        // Loading a name that was never saved gives null rather than throwing.
        assertNull(KartSetup.load("other", activity));
        Kart other = new Kart();
        other.setup().apply(KartSetup.load("kart", activity));
        assertEquals(1, other.getControlRegister(KartControlRegister.DrivePwmPeriod));
        assertEquals(10, other.setup().driveMaxSpeed());
        assertEquals(400, other.getSteeringControlPosition());
        assertEquals(31, other.getControlRegister(KartControlRegister.SteeringEndSwitchAddress));
        assertEquals(1, other.getControlRegister(KartControlRegister.UpdateInterval));
        assertEquals(9, other.getControlRegister(KartControlRegister.HardwareSettings));
    }
}
