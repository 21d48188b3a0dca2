/*
 * Base for the app's activities: onCreate runs the setContentView() hook, then optionally installs
 * R.id.toolbar as the action bar, with Up shown when isParentReachable() is true. onPostCreate
 * reports the primary colour to onToolbarSwatchReady and queues onDelayedAdLoad. Home opens the
 * first of getParentClassNamesArray(), and ParentReachability checks that same name against the
 * package.
 */
package com.tordenor.kitkatsukhmansong;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The player screens' base: lays out the screen through the setContentView() hook, installs the
 * toolbar with Up to the parent screen, and hands the toolbar's colours to onToolbarSwatchReady
 * once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Defaults to false, so onCreate leaves the toolbar alone unless a subclass returns true.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Drives both the Up arrow set in onCreate and whether onOptionsItemSelected handles Home;
     * false by default.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the parent screens; Up opens the first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
    protected void setContentView() {
    }

    /**
     * Runs on the main thread from the Runnable posted in onPostCreate, so only after onCreate and
     * onPostCreate have returned.
     */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's background and title colours; -1 = none. */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup below, or findViewById would find no R.id.toolbar in
        // the still empty content.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar is skipped without error, leaving the theme's own
            // action bar, if any.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is drawn in the theme's primary colour, with the toolbar theme's text colour.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(getString(resId));
    }

    /**
     * Returns the framework's result for menu alone; inflater and the flag play no part.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        // All three checks must pass; parents is null-checked because a subclass override may
        // return null.
        if (item.getItemId() == android.R.id.home && isParentReachable() && parents != null && parents.length > 0) {
            // CLEAR_TOP brings an existing parent instance forward by finishing the activities
            // above it, and finish() then closes this screen in any case.
            startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Whether an activity's parent screen (the first of its parent class names) is in the app. */
    public static class ParentReachability {
        public ParentReachability() {
        }

        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity))
                return false;
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0)
                return false;
            try {
                // Looks up the first parent name in this app's package; the returned info is not
                // used, only whether the lookup succeeds.
                activity.getPackageManager().getActivityInfo(
                        new android.content.ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
