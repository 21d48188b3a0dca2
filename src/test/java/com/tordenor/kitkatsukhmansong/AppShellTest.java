/*
 * Robolectric tests of the app shell: opening the launcher and its About entry, what the About
 * screen shows and how it goes back, the stored tracking switch behind its analytics notice, and
 * how AspectRatioImageView sizes itself. Screens are started through StartApp, using the next
 * activity that the launcher's shadow recorded as started.
 */
package com.tordenor.kitkatsukhmansong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Starts the launcher from the package's launch intent and checks its title. It then clicks
     * the list row that reads About and starts whatever activity that click asked for.
     */
    private Activity openAbout() throws Exception {
        Activity launcher = StartApp.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(app.getString(R.string.app_name), launcher.getActionBar().getTitle());
        ListView list = launcher.findViewById(android.R.id.list);
        int about = -1;
        for (int i = 0; i < list.getCount(); i++) {
            // Keeps the last matching position.
            if ("About".equals(list.getItemAtPosition(i))) about = i;
        }
        list.performItemClick(null, about, about);
        // The click only records the intent; opening it here makes the About screen run.
        return StartApp.open(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void aboutScreenOpensFromTheLauncherAndShowsTheAppsDetails() throws Exception {
        Activity about = openAbout();
        assertEquals("About " + app.getString(R.string.app_name), about.getActionBar().getTitle());
        // The home-as-up flag shows the back arrow, which the onOptionsItemSelected(home) call at
        // the end answers.
        assertTrue((about.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The expected version comes from the package info, so the test follows whatever the
        // manifest says.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertTrue(text(about, R.id.app_version).contains(version));
        Spanned developer = (Spanned) ((TextView) about.findViewById(R.id.app_developer)).getText();
        // Finds the first character of the developer's name and checks that a bold StyleSpan
        // covers it.
        int start = developer.toString().indexOf("exampledev2041");
        StyleSpan[] bold = developer.getSpans(start, start + 1, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertTrue(text(about, R.id.build_version).contains("5.0.16/454"));
        assertTrue(text(about, R.id.copyright).contains("2018"));
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());

        // Home must finish the screen rather than open another one.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void turningTrackingOffHidesTheNoticeUntilItIsTurnedOnAgain() throws Exception {
        // After initTracking(true) the notice is hidden and TrackingEnabled is stored as false;
        // initTracking(false) brings the notice back.
        AndromoApplication.initTracking(true);
        assertEquals(View.GONE, openAbout().findViewById(R.id.analytics_notice).getVisibility());
        // kept in the app's preferences, so a new read sees it
        assertFalse(app.getSharedPreferences("AppSettings", 0).getBoolean("TrackingEnabled", true));
        AndromoApplication.initTracking(false);
        assertEquals(View.VISIBLE, openAbout().findViewById(R.id.analytics_notice).getVisibility());
    }

    /**
     * The width is fixed and the height is capped at 1000, so the view chooses its own height
     * within that limit.
     */
    private static ImageView measured(View view, int width) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        return (ImageView) view;
    }

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheDrawable() {
        AspectRatioImageView view = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatchMode, "width").build());
        // The overrides pin the intrinsic size at 200 by 100, independent of the bitmap's density
        // scaling.
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        // When matching width, a width of 300 times 100 / 200 gives a height of 150.
        assertEquals(150, measured(view, 300).getMeasuredHeight());

        ImageView plain = new ImageView(app);
        view.setImageDrawable(null);
        // Without a drawable the view measures like a plain ImageView.
        assertEquals(measured(plain, 300).getMeasuredHeight(), measured(view, 300).getMeasuredHeight());
    }
}
