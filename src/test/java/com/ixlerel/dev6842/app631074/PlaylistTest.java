/*
 * Builds a four-track Playlist from the first screen's resource arrays and checks how its cursor
 * moves at both ends under each repeat mode. It also checks that shuffling reorders the items
 * while the current one stays current and the same items remain.
 */
package com.ixlerel.dev6842.app631074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cursor and order rules that the screens' previous, next and shuffle buttons rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each call builds a new Playlist through PlaylistExpander, so playlists from separate calls
     * share no cursor or order.
     */
    private static Playlist fourTracks(Playlist.RepeatMode repeatMode) {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audioplayer_1584365522_d09b0ebcdb/playlist_5";
        expander.repeatMode = repeatMode;
        return expander.fromResources(app, R.array.Audioplayer_1584365522_d09b0ebcdb_track_files,
                R.array.Audioplayer_1584365522_d09b0ebcdb_track_titles, R.array.Audioplayer_1584365522_d09b0ebcdb_track_descriptions,
                R.array.Audioplayer_1584365522_d09b0ebcdb_track_types).build();
    }

    @Test
    public void theCursorWrapsOnlyWhenRepeatingAllTracks() {
        // Under OFF the cursor stops at both ends: next from the last index, 3, stays at 3, and
        // previous from 0 stays at 0.
        Playlist off = fourTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(3);
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 3 goes to 0, and previous from 0 goes back to 3.
        Playlist all = fourTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        all.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(3, all.getCurrentIndex());

        // A manual next under ONE_TRACK still moves on, from 1 to 2.
        Playlist one = fourTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = fourTracks(Playlist.RepeatMode.OFF);
        Playlist sequential = fourTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        // A shuffle can leave the order unchanged by chance, so it is retried up to 20 times until
        // the order differs from the unshuffled copy.
        for (int i = 0; i < 20 && playlist.hasSameOrder(sequential); i++) {
            playlist.shuffle();
        }
        assertFalse(playlist.hasSameOrder(sequential));
        assertEquals("Live stream", playlist.getCurrentItem().title);
        assertTrue(playlist.isSameList(sequential));
        // The item that was first before shuffling, found by its URI and by the item itself, must
        // give the same new index.
        assertEquals(playlist.indexOfUri("track1.ogg"), playlist.indexOf(sequential.getItem(0)));
    }
}
