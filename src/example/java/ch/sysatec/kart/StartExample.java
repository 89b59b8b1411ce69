package ch.sysatec.kart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start, not a test: Robolectric is the app's host. It launches the launcher activity
 * named by -Dlauncher (EntityScanActivity, or DemoEntityScanActivity) with the MAIN/LAUNCHER
 * intent, lets it run a few seconds, prints what the screen lists and saves a screenshot under
 * target/. Run it with: mvn -q -Pstart test [-Dlauncher=DemoEntityScanActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        String launcher = System.getProperty("launcher", "EntityScanActivity");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        String activityName = null;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.endsWith("." + launcher)) {
                activityName = info.activityInfo.name;
            }
        }
        if (activityName == null) {
            throw new IllegalArgumentException("No launcher activity " + launcher);
        }
        intent.setClassName(context, activityName);
        Activity activity = Robolectric.buildActivity(Class.forName(activityName).asSubclass(Activity.class), intent)
                .setup().get();

        // The host runs the main looper while background discoveries have real time to answer.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
        System.out.println(launcher + " lists " + adapter.getCount() + " kart(s):");
        for (int i = 0; i < adapter.getCount(); i++) {
            DiscoveryEntity entity = (DiscoveryEntity) adapter.getItem(i);
            System.out.println("  " + entity.getFriendlyName() + " - " + entity.getDescription());
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", launcher + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
