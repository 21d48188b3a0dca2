package com.tordenor.kitkatsukhmansong;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(R.layout.about_layout);

        // Set up our app bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar nothing is installed as the support action bar, so getSupportActionBar
        // below may return null, and the next check covers that.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Configure app bar
        ActionBar actionBar = getSupportActionBar();
        // Null when no app bar exists; all bar setup is skipped in that case.
        if (actionBar != null) {
            actionBar.a();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.b();
            // Up is enabled so the home item reaches onOptionsItemSelected, which closes this
            // screen.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title format string receives the app name as its argument.
            String title = getString(R.string.about_dialog_title, getString(R.string.app_name));
            actionBar.setTitle(title);
        }

        // Set version name at run-time
        TextView versionText = (TextView) findViewById(R.id.app_version);
        if (versionText != null) {
            // The formatted string is parsed with Html.fromHtml, so markup in the resource or in
            // the version name from VersionInfo is rendered as styled text.
            versionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
        }

        // Highlight app developer
        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The name is wrapped in bold tags that Html.fromHtml turns into bold text, and the
            // view is then explicitly made visible.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>exampledev2041</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        // Set build version
        TextView buildText = (TextView) findViewById(R.id.build_version);
        if (buildText != null) {
            buildText.setText(getString(R.string.about_dialog_build_version, "5.0.16/454"));
        }

        // Set copyright year
        TextView copyrightText = (TextView) findViewById(R.id.copyright);
        if (copyrightText != null) {
            copyrightText.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        // Set analytics opt-out status
        View notice = findViewById(R.id.analytics_notice);
        if (notice != null) {
            // The notice is shown only while AppSettings reports tracking enabled; otherwise GONE
            // removes it from the layout.
            notice.setVisibility(AppSettings.isTrackingEnabled() ? View.VISIBLE : View.GONE);
        }

        // Show about separator
        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // Hide about section
        View aboutSection = findViewById(R.id.about_andromo);
        if (aboutSection != null) {
            // GONE rather than INVISIBLE, so these hidden views take no space.
            aboutSection.setVisibility(View.GONE);
        }

        // Hide logo
        View logo = findViewById(R.id.andromo_logo);
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }

        // Hide banner
        View banner = findViewById(R.id.andromo_banner);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }

        // Hide custom text
        TextView custom_text = (TextView) findViewById(R.id.custom_text);
        if (custom_text != null) {
            custom_text.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item finishes the activity, but the call still falls through to super,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
