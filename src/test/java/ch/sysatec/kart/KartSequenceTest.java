/*
 * Tests KartSequence from end to end under Robolectric. It saves a built sequence as a private
 * .kartseq XML file, lists it and loads it back, and checks that malformed files are handled. It
 * checks the 16-bit VM words each instruction encodes to and the builder's clamping and range
 * checks. It also uploads a sequence to the in-process dummy kart and drives the main looper's
 * clock to watch the sequence run.
 */
package ch.sysatec.kart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.KartSequence.Instruction.OpCode;
import ch.sysatec.kart.KartSequence.RegisterInstruction;
import ch.sysatec.kart.KartSequence.RegisterInstruction.RegisterOpCode;
import ch.sysatec.kart.comm.transport.dummy.DummyKart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KartSequenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes raw text straight into the app's private files, so load can be tried on content that
     * save would never produce.
     */
    private void write(String name, String text) throws IOException {
        try (FileOutputStream out = context.openFileOutput(name + ".kartseq", Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, so timed
     * kart behaviour needs no real waiting.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sequenceFileSavedUnderItsNameListedAndLoadedBack() throws Exception {
        // Each Robolectric test starts with an empty files directory, so no sequences are listed
        // yet.
        assertEquals(0, KartSequence.availableSequences(context).length);
        KartSequence.Builder builder = KartSequence.Builder();
        // The three calls give SET_SPEED -5, RUN_FOR 123 and a REGISTER_SUB of 7. RUN_FOR comes
        // from 1234 ms divided by 10 with the remainder dropped.
        builder.drive(-5).during(1234).registerSub((short) 7).build().save("lap", context);
        assertEquals("<KartSequence>\n"
                + "    <Instruction opcode=\"SET_SPEED\" operand=\"-5\"/>\n"
                + "    <Instruction opcode=\"RUN_FOR\" operand=\"123\"/>\n"
                + "    <Instruction opcode=\"MODIFY_REGISTER\" registerOpcode=\"REGISTER_SUB\" operand=\"7\"/>\n"
                + "</KartSequence>\n", new String(Files.readAllBytes(new File(context.getFilesDir(), "lap.kartseq").toPath())));
        // Listing returns the bare name, without the .kartseq extension.
        assertArrayEquals(new String[]{"lap"}, KartSequence.availableSequences(context));
        KartSequence lap = KartSequence.load("lap", context);
        assertEquals(3, lap.size());
        assertEquals("SET_SPEED:-5", lap.getInstruction(0).toString());
        // A register step prints as opcode, register opcode and operand joined by colons; a plain
        // step has only opcode and operand.
        assertEquals("MODIFY_REGISTER:REGISTER_SUB:7", lap.getInstruction(2).toString());

        // Other elements, tags without operand and operands out of range are skipped; no registerOpcode gives a plain instruction
        write("odd", "<KartSequence><Note/><Instruction opcode=\"NOP\"/><Instruction opcode=\"RUN_FOR\" operand=\"5000\"/>"
                + "<Instruction opcode=\"MODIFY_REGISTER\" operand=\"3\"/></KartSequence>");
        KartSequence odd = KartSequence.load("odd", context);
        // Of the three Instruction elements only the MODIFY_REGISTER one is kept.
        assertEquals(1, odd.size());
        assertFalse(odd.getInstruction(0) instanceof RegisterInstruction);
        assertEquals("MODIFY_REGISTER:3", odd.getInstruction(0).toString());
        // An unknown opcode is not skipped like the cases above; it fails the whole load.
        write("bad", "<KartSequence><Instruction opcode=\"FLY\" operand=\"1\"/></KartSequence>");
        try {
            KartSequence.load("bad", context);
            fail();
        } catch (IOException e) {
            assertEquals("Invalid opcode: FLY", e.getMessage());
        }
        // Every load closes its file, whether it parses or fails
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            KartSequence.load("lap", context);
            try {
                KartSequence.load("bad", context);
            } catch (IOException expected) {
            }
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void vmWordsHoldOpcodeOverTwelveBitOperandAndRegisterOpInBits10To11() {
        // The opcode sits in the top four bits and the operand in the low twelve: 0x1005 is
        // SET_SPEED with 5.
        assertEquals(0x1005, new Instruction(OpCode.SET_SPEED, (short) 5).getKartVMInstruction());
        // -3 becomes 0xFFD, its twelve-bit two's complement.
        assertEquals(0x1FFD, new Instruction(OpCode.SET_SPEED, (short) -3).getKartVMInstruction());
        assertEquals(0x9FFF, new Instruction(OpCode.RUN_FOR, (short) 4095).getKartVMInstruction());
        // In 0xD805 bits 10 and 11 hold 2 for REGISTER_ADD, and the remaining ten bits hold the
        // operand 5.
        assertEquals(0xD805, new RegisterInstruction(RegisterOpCode.REGISTER_ADD, (short) 5).getKartVMInstruction());
        // In 0xDC01 bits 10 and 11 hold 3 for REGISTER_SUB. 1025 is 0x401, and only its low ten
        // bits, 0x001, remain in the word.
        assertEquals(0xDC01, new RegisterInstruction(RegisterOpCode.REGISTER_SUB, (short) 1025).getKartVMInstruction());
        // steer(45) encodes as 0x202D, 45 being 0x2D, and jump(0) as 0xE000; no other word is
        // added.
        assertArrayEquals(new int[]{0x202D, 0xE000}, KartSequence.Builder().steer(45).jump(0).build().getKartVMInstructions());
    }

    @Test
    public void dummyKartDecodesAndRunsUploadedSequenceHallCountersAdvanceBySpeed() throws Exception {
        // The dummy kart is one per process: a fresh one, whatever an earlier test left running.
        ReflectionHelpers.setStaticField(DummyKart.class, "instance", null);
        final Kart kart = new Kart();
        final int[] hall1 = new int[1];
        final boolean[] countersApart = new boolean[1];
        // Remembers the latest counter 1 value and flags any counter 2 report that differs from
        // it, to show the two counters move together.
        kart.addStatusRegisterListener(new KartStatusRegisterListener() {
            @Override
            public void statusRegisterHasChanged(Kart k, KartStatusRegister register, int value) {
                if (register == KartStatusRegister.HallSensorCounter1) hall1[0] = value;
                if (register == KartStatusRegister.HallSensorCounter2) countersApart[0] |= value != hall1[0];
            }
        });
        kart.connect(new DummyKart.DiscoveryEntity());
        // Waits up to 300 rounds, each a real 10 ms sleep plus 10 ms of looper time, until the
        // dummy has reported a battery level.
        for (int i = 0; i < 300 && kart.getBatteryLevel() == 0; i++) {
            Thread.sleep(10);
            idle(10);
        }
        int hall = kart.getStatusRegister(KartStatusRegister.HallSensorCounter2);
        // The sequence holds speed -4 for 300 ms, which becomes RUN_FOR 30, then steers to 45 and
        // stops.
        kart.run(KartSequence.Builder().drive(-4).during(300).steer(45).drive(0).build());
        assertTrue(kart.isSequenceRunning());
        idle(150);
        // 150 ms in, RUN_FOR is still holding, so the dummy's control register 1 holds the speed
        // -4.
        assertEquals(-4, ((int[]) ReflectionHelpers.getField(DummyKart.getInstance(), "controlRegisters"))[1]);
        idle(4850);
        List<Instruction> decoded = ReflectionHelpers.getField(DummyKart.getInstance(), "sequence");
        // The dummy decodes the speed as 4092, which is -4 read as an unsigned twelve-bit value
        // (4096 - 4). The decoded list ends with END:0.
        assertEquals("[SET_SPEED:4092, RUN_FOR:30, SET_ANGLE:45, SET_SPEED:0, END:0]", decoded.toString());
        assertFalse(kart.isSequenceRunning());
        assertEquals(45, kart.getSteeringPosition());
        // Both hall counters advanced by 4 a tick while RUN_FOR held the speed
        int driven = kart.getStatusRegister(KartStatusRegister.HallSensorCounter2) - hall;
        // At least 8 means at least two ticks at speed 4, and every step was a multiple of 4.
        assertTrue(driven >= 8 && driven % 4 == 0);
        assertFalse(countersApart[0]);
        kart.disconnect();
    }

    @Test
    public void builderClampsAndEncodesInstructions() {
        KartSequence.Builder builder = KartSequence.Builder();
        // Each call gives the word at the same index below. drive(-20) is clamped to -15 (0xFF1),
        // steer(5000) to 0xFFF, outputs(0x1F) to 0xF, travel(-1) to 0 and registerSet(2000) to
        // 1023 (0x3FF). registerSub(-1) is clamped to 0. ledOn(3) sets bit 3 (0x008), and
        // ledOff(0) sets bit 0.
        KartSequence sequence = builder.drive(-20).steer(5000).outputs(0x1F).ledOn(3).ledOff(0).travel(-1).during(1234)
                .registerSet((short) 2000).registerAdd((short) 5).registerSub((short) -1).jump(0).build();
        assertArrayEquals(new int[]{0x1FF1, 0x2FFF, 0x300F, 0x4008, 0x5001, 0x8000, 0x907B, 0xD3FF, 0xD805, 0xDC00, 0xE000},
                sequence.getKartVMInstructions());
        // build leaves the builder empty.
        assertEquals(0, builder.sequenceSize());

        // LED indexes outside 0 to 3 throw. jump(0), accepted on the filled builder above, throws
        // once the builder is empty.
        for (Runnable misuse : new Runnable[]{() -> builder.ledOn(4), () -> builder.ledOff(-1), () -> builder.jump(0)}) {
            try {
                misuse.run();
                fail();
            } catch (IndexOutOfBoundsException expected) {
            }
        }
    }
}
