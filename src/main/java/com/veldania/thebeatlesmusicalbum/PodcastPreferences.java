/*
 * Activity that shows the podcast preferences. It loads a layout, puts a
 * PodcastPreferencesFragment into its content container, and sets the toolbar as the action bar
 * with an up button and the preferences title. Pressing home finishes the activity, and onStop
 * reports the stop to AdManager. The static getDefaultPlayMode lets other code read the saved play
 * mode.
 */
package com.veldania.thebeatlesmusicalbum;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Hosts the podcast preferences screen.
 */
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Utility function to obtain the default play mode `value` stored in preferences.
     *
     * @param context Application / Activity context
     * @return {@link PlayerType}
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        // Returned only when no SharedPreferences object is available.
        PlayerType playMode = PlayerType.STREAM;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            // Stored as an enum name under DEFAULT_PLAY_MODE, with STREAM as the default. valueOf
            // throws IllegalArgumentException for a string that names no PlayerType.
            String playModeString = preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            return PlayerType.valueOf(playModeString);
        }

        return playMode;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        // replace drops any fragment already in the container, so a recreated activity still holds
        // one fragment there.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            //Handle home icon here
            case android.R.id.home:
                // No break follows, so the item still reaches super.onOptionsItemSelected, whose
                // result is returned.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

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
        AdManager.onActivityStop(this);
    }
}
