/*
 * Builds a plain ListView screen whose rows are the titles of five album screens followed by the
 * store entry. Tapping a row starts the matching screen by class name, and the last row hands off
 * to Market141414.
 */
package com.veldania.thebeatlesmusicalbum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher (activity 000, the album screens' parent): lists the album screens by their titles,
 * then the store link. Tapping an entry opens it.
 */
public class Activity000 extends Activity implements AdapterView.OnItemClickListener {

    /** The album screens' classes, in list order; the store link follows them. */
    private static final String[] SCREENS = {
            "Audio205062", "Audio205069", "Audio205097", "Audio205107", "Audio205135"};

    /**
     * Must stay parallel to SCREENS: index i holds the title of screen i, so both arrays need the
     * same length and order.
     */
    private static final int[] TITLES = {
            R.string.Audio205062_activity_title,
            R.string.Audio205069_activity_title,
            R.string.Audio205097_activity_title,
            R.string.Audio205107_activity_title,
            R.string.Audio205135_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One slot more than there are screens, for the store row: with five screens there are six
        // rows and the store sits at index 5.
        String[] entries = new String[SCREENS.length + 1];
        for (int i = 0; i < SCREENS.length; i++) {
            entries[i] = getString(TITLES[i]);
        }
        entries[SCREENS.length] = getString(R.string.Market141414_title);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 to 4 open screens; position 5, equal to SCREENS.length, falls to the store
        // branch.
        if (position < SCREENS.length) {
            Intent intent = new Intent();
            // The name is built from this class's package, e.g.
            // "com.veldania.thebeatlesmusicalbum.Audio205062"; startActivity throws
            // ActivityNotFoundException for a name the app does not declare.
            intent.setClassName(this, Activity000.class.getPackage().getName() + "." + SCREENS[position]);
            startActivity(intent);
        } else {
            new Market141414().runIntent(this);
        }
    }
}
