package ch.sysatec.kart;

import static org.junit.Assert.*;

import org.junit.Test;

public class KartSequenceTest {
    @Test
    public void builderClampsAndEncodesInstructions() {
        KartSequence.Builder builder = KartSequence.Builder();
        KartSequence sequence = builder.drive(-20).steer(5000).outputs(0x1F).ledOn(3).ledOff(0).travel(-1).during(1234)
                .registerSet((short) 2000).registerAdd((short) 5).registerSub((short) -1).jump(0).build();
        assertArrayEquals(new int[]{0x1FF1, 0x2FFF, 0x300F, 0x4003, 0x5000, 0x8000, 0x907B, 0xD3FF, 0xD805, 0xDC00, 0xE000},
                sequence.getKartVMInstructions());
        assertEquals(0, builder.sequenceSize());

        for (Runnable misuse : new Runnable[]{() -> builder.ledOn(4), () -> builder.ledOff(-1), () -> builder.jump(0)}) {
            try {
                misuse.run();
                fail();
            } catch (IndexOutOfBoundsException expected) {
            }
        }
    }
}
