package ch.sysatec.kart.ui;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.comm.transport.dummy.DummyKart;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Opens control screens on the dummy kart the way the scan screen does (test support, not a test). */
public final class KartScreens {

    /** The intent the scan screen starts a control screen with, for the dummy kart. */
    public static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(AbstractKartControlActivity.EXTRAS_ENTITY, new DummyKart.DiscoveryEntity());
    }

    /** Starts the screen on the dummy kart and waits for the kart's first status frames. */
    public static <T extends AbstractKartControlActivity> ActivityController<T> start(Class<T> screen) throws InterruptedException {
        // The dummy kart is one per process: a fresh one, whatever an earlier test left running.
        ReflectionHelpers.setStaticField(DummyKart.class, "instance", null);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent(screen)).setup();
        awaitFrames(controller.get());
        return controller;
    }

    /** Waits until the screen's kart, connecting in the background, has status frames from the dummy kart. */
    public static void awaitFrames(AbstractKartControlActivity screen) throws InterruptedException {
        for (int i = 0; i < 300 && screen.kart.getStatusRegister(KartStatusRegister.BatteryVoltageLevel) == 0; i++) {
            Thread.sleep(10);
            idle(10);
        }
        idle(200);
    }

    public static Kart kart(AbstractKartControlActivity screen) {
        return screen.kart;
    }

    public static void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The texts the view draws, one per line. */
    public static String texts(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
        }
        return texts.toString();
    }

    /** A touch event with one pointer per y, each 20 px left of the one before. */
    public static MotionEvent touch(int action, float x, float... ys) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x - 20 * i;
            coords[i].y = ys[i];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, ys.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
