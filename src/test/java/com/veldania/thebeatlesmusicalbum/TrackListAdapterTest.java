/*
 * Builds the Audio205062 playlist from its resource arrays and shows it in a RecyclerView through
 * TrackListAdapter. It checks the row texts, the state indicator on the current track's row, and
 * that a click and a long click reach the two listeners with their positions. events records
 * listener calls in order, so one string comparison at the end checks both calls and their
 * sequence.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    /**
     * Filled by the selection and menu listeners in the order they are called.
     */
    private final List<String> events = new ArrayList<String>();

    @Test
    public void rowsShowTheTracksAndTheCurrentTracksState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.playlistId = "Audio205062/playlist";
        Playlist playlist = builder.fromResources(activity, R.array.Audio205062_track_files,
                R.array.Audio205062_track_titles, R.array.Audio205062_track_descriptions,
                R.array.Audio205062_track_types).build();
        RecyclerView recycler = new RecyclerView(activity, null);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Setting the RecyclerView as content view attaches it, so its rows are created and can be
        // read.
        activity.setContentView(recycler);
        TrackListAdapter adapter = new TrackListAdapter(activity,
                new TrackListAdapter.OnTrackSelectedListener() {
                    @Override
                    public void onTrackSelected(int position) {
                        events.add("selected " + position);
                    }
                },
                new TrackListAdapter.OnTrackMenuListener() {
                    @Override
                    public void onCreateTrackMenu(ContextMenu menu, int position) {
                        events.add("menu " + position);
                    }
                },
                playlist, R.layout.audio_list_row_audio205062);
        recycler.setAdapter(adapter);

        ViewGroup second = (ViewGroup) row(recycler, 1);
        assertEquals("Tone B", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A short tone bundled with the app",
                ((TextView) second.findViewById(R.id.row_description)).getText().toString());
        // No track is current yet, so the state view is hidden; INVISIBLE keeps its space, while
        // GONE would not.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.row_state).getVisibility());
        // The assertion expects getItem(2) to return null rather than throw.
        assertNull(adapter.getItem(2));

        // The current track's row shows its state once the list is redrawn.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // Without notifyDataSetChanged the rows keep their old binding and the state view stays
        // hidden.
        adapter.notifyDataSetChanged();
        // Rows are fetched again after the redraw, because the list may have rebuilt them.
        assertEquals(View.VISIBLE, row(recycler, 1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(recycler, 0).findViewById(R.id.row_state).getVisibility());

        row(recycler, 1).performClick();
        // A long click opens the row's context menu, and that is what calls onCreateTrackMenu with
        // the row's position.
        row(recycler, 0).performLongClick();
        assertEquals("[selected 1, menu 0]", events.toString());
    }

    private static View row(RecyclerView recycler, int position) {
        // The rows sit inside the RecyclerView's first child, not directly under it.
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(position);
    }
}
