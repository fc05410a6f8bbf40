/*
 * Preference fragment that builds its screen from the podcast_preferences XML and keeps list
 * preference summaries showing their chosen entry. onCreatePreferences inflates the XML into the
 * preference manager, swaps it in as the screen and keeps the DEFAULT_PLAY_MODE list for onResume.
 * The fragment listens for shared preference changes only while resumed, registering in onResume
 * and unregistering in onPause.
 */
package com.veldania.thebeatlesmusicalbum;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onResume() {
        super.onResume();

        // Uses the list's current entry as the summary; playModePreference is set in
        // onCreatePreferences, which must run before onResume.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // Set up a listener whenever a key changes
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // A key with no preference on this screen yields null, and non-list preferences are
            // skipped, so only list summaries change.
            preference.setSummary(listPreference.getEntry());
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen preferenceScreen = preferenceManager.inflateFromResource(styledContext, R.xml.podcast_preferences, preferenceManager.preferenceScreen);
        boolean result = false;
        // replace the current screen only when a different one was inflated
        if (preferenceScreen != preferenceManager.preferenceScreen) {
            if (preferenceManager.preferenceScreen != null) {
                preferenceManager.preferenceScreen.onDetached();
            }
            preferenceManager.preferenceScreen = preferenceScreen;
            result = true;
        }
        if (result && preferenceScreen != null) {
            havePrefs = true;
            // Posted only when init is done and no message 1 is queued yet, so repeated calls
            // cannot stack up binds.
            if (initDone && !handler.hasMessages(1)) {
                // schedule a bind
                handler.obtainMessage(1).sendToTarget();
            }
        }

        // The XML must hold a ListPreference keyed DEFAULT_PLAY_MODE: onResume dereferences it,
        // and the cast fails on any other preference type.
        playModePreference = (ListPreference) preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }
}
