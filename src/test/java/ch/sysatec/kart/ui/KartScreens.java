package ch.sysatec.kart.ui;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.comm.transport.dummy.DummyKart;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens control screens on the dummy kart the way the scan screen does (test support, not a test). */
public final class KartScreens {

    /** The intent the scan screen starts a control screen with, for the dummy kart. */
    public static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(AbstractKartControlActivity.EXTRAS_ENTITY, new DummyKart.DiscoveryEntity());
    }

    /** Starts the screen on the dummy kart and waits for the kart's first status frames. */
    public static <T extends AbstractKartControlActivity> ActivityController<T> start(Class<T> screen) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent(screen)).setup();
        for (int i = 0; i < 300 && kart(controller.get()).getStatusRegister(KartStatusRegister.BatteryVoltageLevel) == 0; i++) {
            Thread.sleep(10);
            idle(10);
        }
        idle(200);
        return controller;
    }

    public static Kart kart(AbstractKartControlActivity screen) {
        return screen.kart;
    }

    public static void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
