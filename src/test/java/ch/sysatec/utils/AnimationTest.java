/*
 * Runs animations on a plain Kart while advancing the main looper's clock by hand. The LEDs
 * control register is read as a bit mask, with LED n as bit n. This shows which steps have run and
 * whether a timed wait or a condition wait is holding back the rest.
 */
package ch.sysatec.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartControlRegister;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
    @Test
    public void switchesLedsOfAKartStepByStep() {
        Kart kart = new Kart();
        // LED 7 does not exist: the kart ignores it and the animation goes on.
        Animation animation = Animation.Builder(kart).ledOn(0).ledOn(7).wait(200).ledOff(0).ledOn(3).build();
        animation.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // At 150 ms the 200 ms wait still holds, so only LED 0 is on (mask 1).
        assertEquals(1, kart.getControlRegister(KartControlRegister.LEDs));
        assertTrue(animation.isRunnning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At 250 ms the wait has passed: LED 0 is off and LED 3 is on, giving mask 8.
        assertEquals(8, kart.getControlRegister(KartControlRegister.LEDs));
        assertFalse(animation.isRunnning());
    }

    @Test
    public void holdsAtAWaitUntilItsConditionHolds() {
        Kart kart = new Kart();
        boolean[] go = {false};
        Animation animation = Animation.Builder(kart).ledOn(0).until(() -> go[0]).ledOn(1).build();
        animation.run();
        // Even after 350 ms the condition wait does not give up while the condition stays false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(1, kart.getControlRegister(KartControlRegister.LEDs));
        go[0] = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Once the condition is true, LED 1 joins LED 0, giving mask 1 + 2 = 3.
        assertEquals(3, kart.getControlRegister(KartControlRegister.LEDs));
        assertFalse(animation.isRunnning());
    }
}
