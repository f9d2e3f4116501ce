/*
 * Launcher list that shows the titles from radio_titles and starts the activity whose class name
 * sits at the same position in radio_classes.
 */
package net.mivorio.dev260045.app515450;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the radio screens by title and opens the chosen one.
 */
public class RadioListActivity extends ListActivity {
    private String[] classes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classes = getResources().getStringArray(R.array.radio_classes);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.radio_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The two arrays must match in order and length, and a row past the end of radio_classes
        // throws.
        startActivity(new Intent().setClassName(this, classes[position]));
    }
}
