/*
 * Main menu screen. Each row shows one entry of the titles array, and a tap starts the activity
 * whose class name sits at the same index of the screens array.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The main screen: lists the audio screens by title and opens the one tapped. */
public class Activity000 extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The titles and screens arrays must keep the same order and length, or a tap opens the
        // wrong screen or indexes past the end.
        startActivity(new Intent().setClassName(this,
                getResources().getStringArray(R.array.activity_000_screens)[position]));
    }
}
