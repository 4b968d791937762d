/*
 * Runs one screen of the app inside Robolectric from a plain main method and reports what it
 * shows. main hands the single launch test to JUnit, so the Robolectric runner sets up the Android
 * environment. launch builds the named activity and keeps following the activities it starts while
 * it finishes. It then lets delayed and background work run, prints the visible view tree and
 * draws the decor view into a PNG file. Failures print their traces and make the exit status 1.
 */
package cn.gardario.wechatsime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android would (-Dlaunch.activity names another screen),
 * follows the screens it opens, prints the shown screen's views and saves it as -Dlaunch.png.
 */
public class Launcher {

    public static void main(String[] args) {
        // Request.method runs only launch, through the RobolectricTestRunner named on Launch;
        // calling launch directly would leave it with no Android environment.
        Result result = new JUnitCore().run(Request.method(Launch.class, "launch"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // A dotted name is taken as a full class name and a bare one gets the package prefix,
            // so the default becomes cn.gardario.wechatsime.MainGuideActivity.
            String name = System.getProperty("launch.activity", "MainGuideActivity");
            Intent intent = new Intent().setClassName("cn.gardario.wechatsime",
                    name.contains(".") ? name : "cn.gardario.wechatsime." + name);
            Activity activity = start(intent);
            Intent next;
            // Stops at the first screen that stays open, or when a finishing screen started
            // nothing, or only an implicit intent with no component that start could not load.
            // getNextStartedActivity removes the intent it returns.
            while (activity.isFinishing()
                    && (next = shadowOf(activity).getNextStartedActivity()) != null
                    && next.getComponent() != null) {
                activity = start(next);
            }
            // Let the screen's own delayed work run (the voice screen starts listening after 300 ms).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The real-time sleep gives background threads time to post their results, and the
            // idle that follows runs what they posted.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            print(root, "");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("launch.png", "screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Saved " + png);
        }

        @SuppressWarnings("unchecked")
        private Activity start(Intent intent) throws Exception {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() drives the activity through create, start, post-create, resume and visible,
            // so its window is attached and laid out before it is read.
            return Robolectric.buildActivity(cls, intent).setup().get();
        }

        private void print(View v, String indent) {
            // A hidden or gone view is skipped together with its whole subtree.
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
            if (v.getId() > 0) {
                try {
                    line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (RuntimeException e) {
                    line.append(" #").append(v.getId());
                }
            }
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                line.append(" \"").append(tv.getText()).append('"');
                if (tv.getHint() != null) {
                    line.append(" hint=\"").append(tv.getHint()).append('"');
                }
            }
            System.out.println(line);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    print(g.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
