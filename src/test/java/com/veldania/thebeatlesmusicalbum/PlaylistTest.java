/*
 * Robolectric tests of Playlist and AudioItem. They cover stepping forward and back under each
 * repeat mode, shuffled play order, the difference between matching and identical playlists, and
 * the track kinds read from the album type arrays, including a Parcel round trip.
 */
package com.veldania.thebeatlesmusicalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the screens and the player rest on: stepping under repeat and shuffle, comparisons,
 * and the track kinds read from the album arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds count tracks named track0.wav, track1.wav and so on; each name is used as the uri,
     * title and description, and the types array holds only nulls.
     */
    private static Playlist tracks(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Album/list", null);
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, new String[count]).build();
    }

    /**
     * Sets the start index, takes one step and returns the index reached.
     */
    private static int stepped(Playlist playlist, int from, boolean forward, Playlist.AdvanceReason reason) {
        playlist.setCurrentIndex(from);
        if (forward) {
            playlist.advance(reason);
        } else {
            playlist.previous();
        }
        return playlist.getCurrentIndex();
    }

    @Test
    public void advanceAndPreviousAtTheEndsFollowTheRepeatMode() {
        final Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        final Playlist.AdvanceReason automatic = Playlist.AdvanceReason.AUTOMATIC;
        Playlist off = tracks(3, Playlist.RepeatMode.OFF);
        assertEquals(1, stepped(off, 0, true, automatic));
        // Under OFF, a manual next from the last of three tracks gives -1, and from -1 it starts
        // again at 0.
        assertEquals(-1, stepped(off, 2, true, manual));
        assertEquals(0, stepped(off, -1, true, manual));
        // previous from 0 stays at 0, and from 2 it goes to 1.
        assertEquals(0, stepped(off, 0, false, null));
        assertEquals(1, stepped(off, 2, false, null));

        Playlist all = tracks(3, Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS both ends wrap: next from 2 gives 0 and previous from 0 gives 2.
        assertEquals(0, stepped(all, 2, true, automatic));
        assertEquals(2, stepped(all, 0, false, null));

        Playlist one = tracks(3, Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK an automatic step keeps track 1, while manual steps move on and wrap, 1
        // to 2 and 2 to 0.
        assertEquals(1, stepped(one, 1, true, automatic));
        assertEquals(2, stepped(one, 1, true, manual));
        assertEquals(0, stepped(one, 2, true, manual));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInANewOrder() {
        Playlist playlist = tracks(10, Playlist.RepeatMode.OFF);
        Playlist same = tracks(10, Playlist.RepeatMode.OFF);
        assertTrue(playlist.hasSameOrder(same));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // With ten tracks the shuffled order differs from the order of a fresh playlist.
        assertFalse(playlist.hasSameOrder(same));

        int[] played = new int[10];
        playlist.setCurrentIndex(-1);
        // Ten manual steps from -1 walk the shuffled order, and an eleventh step under OFF ends at
        // -1.
        for (int step = 0; step < 10; step++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            played[step] = playlist.getCurrentIndex();
        }
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());
        int[] sorted = played.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, sorted);
        assertFalse(Arrays.equals(sorted, played));
        // Shuffling changes only the play order: the item at index 3 is still track3.wav.
        assertEquals("track3.wav", playlist.getItem(3).uri);

        playlist.setCurrentIndex(played[9]);
        playlist.previous();
        // previous from the last track played returns to the one played just before it.
        assertEquals(played[8], playlist.getCurrentIndex());
    }

    @Test
    public void comparisonsTellTheSamePlaylistFromTheSameInstance() {
        Playlist playlist = tracks(3, Playlist.RepeatMode.OFF);
        Playlist copy = tracks(3, Playlist.RepeatMode.OFF);
        assertTrue(playlist.matches(copy));
        // matches compares contents, while isSameAs is true only for the same instance.
        assertFalse(playlist.isSameAs(copy));
        assertTrue(playlist.isSameAs(playlist));
        assertFalse(playlist.matches(new Playlist.PlaylistBuilder("Other/list", null).build()));

        AudioItem item = copy.getItem(2);
        assertEquals(2, playlist.indexOf(item));
        // An item from a different instance is found at index 2, by the item or by its uri.
        assertEquals(2, playlist.indexOf(item.uri));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        assertTrue(AudioItem.isSameTrack(null, null));
        assertFalse(AudioItem.isSameTrack(item, null));

        playlist.setCurrentIndex(1);
        // With the current index at 1, index 1 is selectable and index 2 is not.
        assertTrue(playlist.isSelectable(1));
        assertFalse(playlist.isSelectable(2));
    }

    @Test
    public void trackKindsComeFromTheTypeStrings() {
        // Audio205062's types make it not expandable, while Audio205097's do.
        assertFalse(Playlist.isExpandable(app, R.array.Audio205062_track_types, R.array.Audio205062_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio205097_track_types, R.array.Audio205097_track_files));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "Audio205135/playlist_680923_612854_205135";
        Playlist album = builder.fromResources(app, R.array.Audio205135_track_files,
                R.array.Audio205135_track_titles, R.array.Audio205135_track_descriptions,
                R.array.Audio205135_track_types).build();
        assertEquals("Audio205135", album.folder);
        AudioItem asset = album.getItem(0);
        AudioItem url = album.getItem(1);
        AudioItem stream = album.getItem(2);
        // In the Audio205135 arrays, item 0 is local, item 1 is a downloadable URL and item 2 is a
        // live stream that shows its URL but cannot be downloaded.
        assertTrue(asset.isLocal() && !asset.canDownload() && !asset.showsUrl());
        assertTrue(url.canDownload() && url.showsUrl() && !url.source.isLive());
        assertTrue(stream.source.isLive() && stream.showsUrl() && !stream.canDownload());
        // An unrecognised type string still gives an item that can be downloaded.
        assertTrue(new AudioItem("x", "t", "d", "other").canDownload());

        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        // Rewinds the parcel so the item is read back from its start.
        parcel.setDataPosition(0);
        AudioItem read = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(read.isSameTrack(stream));
        assertEquals(stream.description, read.description);
    }
}
