/*
 * Fills a list with the launcher_titles array and, on a tap, starts the activity named at the same
 * position in launcher_classes.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the screens by title and opens the one tapped. */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Holds full class names matched by position to launcher_titles, so the two arrays must
        // have the same order and length.
        final String[] classes = getResources().getStringArray(R.array.launcher_classes);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        // setClassName with this context looks the class up in the app's own package.
        list.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent().setClassName(this, classes[position])));
    }
}
