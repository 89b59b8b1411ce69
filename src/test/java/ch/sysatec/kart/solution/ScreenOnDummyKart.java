package ch.sysatec.kart.solution;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import ch.sysatec.kart.Kart;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;
import ch.sysatec.kart.comm.transport.TransportState;
import ch.sysatec.kart.comm.transport.dummy.DummyKart;
import ch.sysatec.kart.ui.AbstractKartControlActivity;
import ch.sysatec.kart.ui.KartScreens;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Opens a screen as the scan screen's chooser does, on the dummy kart; controls enabled = connected. */
public final class ScreenOnDummyKart {
    public static <T extends Activity> T open(Class<T> screen) throws Exception {
        // The dummy kart is one per process: a fresh one, whatever an earlier test left running.
        ReflectionHelpers.setStaticField(DummyKart.class, "instance", null);
        Intent run = new Intent(Intent.ACTION_RUN).addCategory("ch.sysatec.kart.RCA");
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(run, 0)
                .stream().anyMatch(r -> r.activityInfo.name.equals(screen.getName())));
        T a = Robolectric.buildActivity(screen, run.setClassName(RuntimeEnvironment.getApplication(), screen.getName())
                .putExtra("KART_COMMUNICATION_ENTITY", new DummyKart.DiscoveryEntity())).setup().get();
        for (int i = 0; i < 500 && !controls(a).isEnabled(); i++) { Thread.sleep(10); idle(0); }
        assertTrue(controls(a).isEnabled());
        return a;
    }

    public static View controls(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static Kart kart(Activity a) {
        return KartScreens.kart((AbstractKartControlActivity) a);
    }

    /** The dummy transport reports the link lost: the screen disables its controls and closes. */
    public static void loseConnection(Activity a) throws Exception {
        dropLink(a);
        assertFalse(controls(a).isEnabled());
    }

    /** The dummy transport reports the link lost: the screen closes. */
    public static void dropLink(Activity a) throws Exception {
        Object t = field(DummyKart.class, DummyKart.getInstance(), "transport");
        ((TransportListener) field(t.getClass(), t, "listener")).stateChangeIndication((Transport) t, TransportState.ConnectionLost);
        idle(0);
        assertTrue(a.isFinishing());
    }

    public static void idle(int ms) {
        KartScreens.idle(ms);
    }

    public static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
