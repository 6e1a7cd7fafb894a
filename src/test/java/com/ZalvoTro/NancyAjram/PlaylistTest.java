/*
 * Checks how a Playlist moves and how it is identified, on playlists built from the Audio119531
 * arrays, which hold two tracks. The cases are stepping with next and previous under each repeat
 * mode, shuffle order against row order, sameness by id, and an AudioItem copied through a Parcel.
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Two tracks, at indexes 0 and 1, with the given repeat mode.
     */
    private static Playlist playlist(String id, RepeatMode repeatMode) {
        return new PlaylistBuilder(RuntimeEnvironment.getApplication()).setId(id)
                .addTracksFromResources(RuntimeEnvironment.getApplication(), R.array.Audio119531_track_files,
                        R.array.Audio119531_track_titles, R.array.Audio119531_track_descriptions,
                        R.array.Audio119531_track_types)
                .setRepeatMode(repeatMode).build();
    }

    /** The index after each step, "-" where the step found no track. */
    private static String steps(RepeatMode repeatMode) {
        // Three calls to next, then three to previous, on a fresh playlist. With OFF, next gives
        // 0, then 1, then nothing past the end; previous gives 0, then nothing before the start,
        // so the result is 01-0--. ALL_TRACKS wraps both ways, giving 010101.
        Playlist playlist = playlist("Audio119531/list", repeatMode);
        String result = "";
        for (int i = 0; i < 3; i++)
            result += playlist.next(TrackAdvance.MANUAL) ? playlist.getCurrentIndex() : "-";
        for (int i = 0; i < 3; i++)
            result += playlist.previous() ? playlist.getCurrentIndex() : "-";
        return result;
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        assertEquals("01-0--", steps(RepeatMode.OFF));
        assertEquals("01-0--", steps(RepeatMode.ONE_TRACK));
        assertEquals("010101", steps(RepeatMode.ALL_TRACKS));
    }

    @Test
    public void aPlaylistBuiltToShufflePlaysEveryRowOnceInAShuffledOrder() {
        // Ten copies of the two tracks: twenty rows, which a shuffle leaves in their order once in 20! times.
        PlaylistBuilder builder = new PlaylistBuilder(RuntimeEnvironment.getApplication()).setId("Audio119531/list");
        for (int i = 0; i < 10; i++)
            builder.addTracksFromResources(RuntimeEnvironment.getApplication(), R.array.Audio119531_track_files,
                    R.array.Audio119531_track_titles, R.array.Audio119531_track_descriptions,
                    R.array.Audio119531_track_types);
        Playlist playlist = builder.setPlaylistMode(PlaylistMode.SHUFFLE).setRepeatMode(RepeatMode.ALL_TRACKS).build();
        List<AudioItem> rows = new ArrayList<AudioItem>(playlist.getTracks());
        // Starts in the middle of the list: twenty calls to next with ALL_TRACKS wrap around once,
        // and the twentieth lands on row 7 again, so the shuffled order is one cycle through all
        // twenty rows.
        playlist.setCurrentIndex(7);
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 0; i < 20; i++) {
            assertTrue(playlist.next(TrackAdvance.MANUAL));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(7, (int) played.get(19));
        assertEquals(20, new HashSet<Integer>(played).size());
        // Rules out the plain row order from 8 onward, which the shuffle would give only by
        // chance.
        assertNotEquals(Arrays.asList(8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 0, 1, 2, 3, 4, 5, 6, 7), played);
        // Previous walks the same play order backward, from played[19] down to played[0].
        for (int i = 18; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals(played.get(i), (Integer) playlist.getCurrentIndex());
        }
        // Shuffling changes only the play order; getItem still returns the rows in their built
        // order.
        for (int i = 0; i < 20; i++)
            assertSame(rows.get(i), playlist.getItem(i));

        // The same rows in their own order are another play order; shuffle off plays the rows' order.
        Playlist inRowOrder = new Playlist("Audio119531/list", null, null, null, null, null, rows);
        assertFalse(inRowOrder.hasSameOrder(playlist));
        // Switching to SEQUENTIAL gives the playlist the rows' own order, so next from 7 is 8.
        playlist.setPlaylistMode(PlaylistMode.SEQUENTIAL);
        assertTrue(inRowOrder.hasSameOrder(playlist));
        playlist.setCurrentIndex(7);
        assertTrue(playlist.next(TrackAdvance.MANUAL));
        assertEquals(8, playlist.getCurrentIndex());
    }

    @Test
    public void samePlaylistMeansSameId() {
        Playlist playlist = playlist("Audio119531/list", RepeatMode.OFF);
        // A different repeat mode makes no difference; only the id decides, and null is never the
        // same playlist.
        assertTrue(playlist.isSamePlaylist(playlist("Audio119531/list", RepeatMode.ALL_TRACKS)));
        assertFalse(playlist.isSamePlaylist(playlist("Audio119534/list", RepeatMode.OFF)));
        assertFalse(playlist.isSamePlaylist(null));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "About a", TrackType.REMOTE_FILE,
                "Album", "Artist", "2024");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start, because writing leaves the position at the end and reading from
        // there would find nothing.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNotSame(item, copy);
        assertEquals("http://127.0.0.1/a.mp3|A|About a|REMOTE_FILE|Album|Artist|2024", copy.getUri() + "|"
                + copy.getTitle() + "|" + copy.getDescription() + "|" + copy.getTrackType() + "|"
                + copy.getAlbum() + "|" + copy.getArtist() + "|" + copy.getYear());
        // areEqual holds between the original and its separate copy.
        assertTrue(AudioItem.areEqual(item, copy));
    }
}
