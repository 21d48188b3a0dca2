/*
 * Starts the loopback server on the fixed port the track data names, makes AudioService bindable
 * through Host, then builds the launcher activity from the package's launch intent and dumps its
 * texts and a picture with show(). With the open property set it finds the first AdapterView on
 * the launcher, clicks the row whose item string equals the title, builds the activity that click
 * asked for and waits up to 30 s for its list to get row views before dumping it too. open() idles
 * the main looper and show() draws at once, so every step runs in order on the test thread.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import loopback.LoopbackServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app through its MAIN/LAUNCHER intent, prints the texts
 * the screen shows and saves a PNG of it under target/screens/. With -Dopen=TITLE it then taps the
 * list entry with that title and does the same for the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The servers the track data names, and the device's part: running the app's services.
        LoopbackServer server = Host.onPort(() -> new LoopbackServer(LoopbackServer.PORT, new File("stubs/loopback/audio"), true).start());
        Host host = new Host();
        host.bindable(AudioService.class);
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's MAIN/LAUNCHER entry; null means the package declares none.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity", launch);
        Activity launcher = open(launch);
        show(launcher, "launcher");

        // Empty by default, in which case only the launcher is dumped.
        String title = System.getProperty("open", "");
        if (!title.isEmpty()) {
            AdapterView<?> list = findList(launcher.getWindow().getDecorView());
            assertNotNull("no list on the launcher", list);
            int position = -1;
            // No break: when several rows share the title, the last one is clicked. Rows are
            // compared by String.valueOf of the adapter item, so the item's toString must equal
            // the title.
            for (int i = 0; i < list.getCount(); i++) {
                if (title.equals(String.valueOf(list.getItemAtPosition(i)))) position = i;
            }
            if (position < 0) throw new AssertionError("no list entry titled \"" + title + "\"");
            // getChildAt counts visible children, so it is that position's row view only while the
            // list is scrolled to the top; the position is also passed as the row id.
            list.performItemClick(list.getChildAt(position), position, position);
            // The click does not build the next activity; the shadow records the intent it
            // started, and open() builds that activity by hand.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            Activity screen = open(next);
            // A player screen's list shows its rows once its playlist manager has answered.
            AdapterView<?> rows = findList(screen.getWindow().getDecorView());
            // A screen without a list is dumped straight away.
            if (rows != null)
                host.runUntil(() -> rows.getChildCount() > 0, 30000,
                        "\"" + title + "\" still shows no rows after 30 s: its playlist did not load");
            // Each run of non-alphanumeric characters becomes one underscore: "Raag Kirtan (live)"
            // gives Raag_Kirtan_live_.png.
            show(screen, title.replaceAll("[^A-Za-z0-9]+", "_"));
        }
        server.stop();
    }

    /**
     * Loads the class the intent names and runs the activity through create, start and resume with
     * that intent, then idles the main looper so work it posted has run before the caller looks at
     * it.
     */
    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // A decor view that has not been laid out reports 0, so 480×800 is used instead; the PNG
        // lands in target/screens relative to the working directory and overwrites an earlier one
        // of the same name.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    /**
     * Depth first; a view that is not VISIBLE hides its whole subtree, and empty texts are not
     * printed.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    static AdapterView<?> findList(View view) {
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AdapterView<?> found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
