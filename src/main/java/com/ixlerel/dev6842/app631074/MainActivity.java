/*
 * Builds its list at creation from the package's own manifest. Every declared activity except this
 * one becomes an entry, with its label shown and its class name kept at the same index. A tap
 * starts the class at the tapped position.
 */
package com.ixlerel.dev6842.app631074;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the audio-player screens that the manifest declares, by title, and opens the one tapped.
 * It is the parent that R.array.activity_000_classes names for the screens' Up navigation.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> screens = new ArrayList<>();
        List<CharSequence> titles = new ArrayList<>();
        try {
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skipping itself keeps this screen out of its own list.
                if (!info.name.equals(getClass().getName())) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(getPackageManager()));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package always exists, so a failed lookup is treated as an impossible
            // state.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // screens and titles were filled together, so the adapter position indexes the matching
        // class name.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent().setClassName(this, screens.get(position))));
        setContentView(list);
    }

}
