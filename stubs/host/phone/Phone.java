// The phone, which can't be had here: runs the app in Robolectric as a device would. It starts the
// store server, launches the launcher activity that the manifest names, lets the pending work finish
// (service requests, HTTP replies, images), prints the texts on the screen and saves a screenshot of
// each tab in target/. Run it with: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nornerio.android.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import storeserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {

    @Test
    public void start() throws Exception {
        Activity launcher = launch();
        show(launcher, "home");
        launcher.findViewById(R.id.tab_categories).performClick();
        settle();
        show(launcher, "categories");
    }

    /** Starts the store server and the manifest's launcher activity, and lets its work finish. */
    public static Activity launch() throws Exception {
        StoreServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper, frames included, until nothing new has reached it for a second. */
    public static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30000;
        // A device runs its looper by itself; here it runs only when pumped, and work still
        // pending after 30 seconds is left undone.
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < deadline) {
            if (!looper.isIdle()) {
                quietSince = System.currentTimeMillis();
            }
            // Looper time moves 20 ms a turn; the sleep gives background threads real time.
            looper.idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The texts that can be seen on the screen, in drawing order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + ": " + String.join(" | ", texts(activity)));
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File file = new File("target/phone-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }
}
