/*
 * Tests how Playlist moves next and previous in shuffled order and at the ends of the list.
 * playlist() builds a list of generated names through Playlist.Builder with a chosen repeat mode.
 * walk applies a string of moves and records the current index after each one, marking a move that
 * returned false with '!'.
 */
package com.renvafen.aualburda;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

/** How next and previous move through a playlist: play order, shuffle and repeat at the ends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;
    /**
     * A track's end is passed as TRACK_COMPLETED, and a tap on next as MANUAL.
     */
    private static final Playlist.AdvanceReason END = Playlist.AdvanceReason.TRACK_COMPLETED;

    private static Playlist playlist(int count, Playlist.RepeatMode repeat) {
        Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
        b.trackSource = Playlist.Builder.TrackSource.RESOURCES;
        b.repeatMode = repeat;
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
        }
        b.setTracks(files, null, null, null);
        return b.build();
    }

    /** Moves (n: next, e: a track's end, p: previous) and gives where each move left the playlist. */
    private static String walk(Playlist p, String moves) {
        StringBuilder s = new StringBuilder();
        for (char m : moves.toCharArray()) {
            boolean moved = (m == 'p') ? p.moveToPrevious() : p.moveToNext((m == 'n') ? MANUAL : END);
            // For example, "!1" means the move was refused and the current index stayed 1.
            s.append(moved ? "" : "!").append(p.getCurrentIndex()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void shuffledOrderIsFollowedWithTheCurrentTrackFirst() {
        Playlist p = playlist(4, Playlist.RepeatMode.OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Setting the order by hand makes the walk predictable. The first next lands on 2, and
        // with repeat OFF, next after the last entry fails at 1. Previous then retraces 3, 0, 2
        // and fails at the first entry.
        p.shuffledOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        assertEquals("2 0 3 1 !1 3 0 2 !2", walk(p, "nnnnnpppp"));

        p.setCurrentIndex(3);
        // Reshuffling puts the current index 3 first, and the order is still a permutation of all
        // four indices.
        p.shuffle();
        assertEquals(3, (int) p.shuffledOrder.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(p.shuffledOrder));
    }

    @Test
    public void expandedPlaylistPlaysShuffledWhenTheScreenTurnsShuffleOn() {
        String[] files = new String[10];
        for (int i = 0; i < files.length; i++) {
            files[i] = "t" + i + ".wav";
        }
        Playlist p = new Playlist.PlaylistExpander("p", "T").expand(files, null, null, null).getPlaylist();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE; // as the screen does with the mode in its preferences
        List<Integer> played = new ArrayList<>();
        // The loop ends when moveToNext returns false. Ten distinct indices in ten moves means
        // each track played exactly once.
        while (p.moveToNext(MANUAL)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(10, new HashSet<>(played).size());
        assertEquals(10, played.size());
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), played);
    }
}
