package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, RepeatMode repeatMode) {
        return new PlaylistBuilder(RuntimeEnvironment.getApplication()).setId(id)
                .addTracksFromResources(RuntimeEnvironment.getApplication(), R.array.Audio119531_track_files,
                        R.array.Audio119531_track_titles, R.array.Audio119531_track_descriptions,
                        R.array.Audio119531_track_types)
                .setRepeatMode(repeatMode).build();
    }

    /** The index after each step, "-" where the step found no track. */
    private static String steps(RepeatMode repeatMode) {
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
    public void shuffleKeepsTheCurrentTrack() {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < 20; i++)
            items.add(new AudioItem("t" + i + ".wav", "T" + i, null, TrackType.ASSET, null, null, null));
        Playlist playlist = new Playlist("Audio119531/list", null, null, null, null, null, new ArrayList<AudioItem>(items));
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        assertSame(items.get(7), playlist.getCurrentItem());
        assertEquals(new HashSet<AudioItem>(items), new HashSet<AudioItem>(playlist.getTracks()));
        assertFalse(items.equals(playlist.getTracks()));
    }

    @Test
    public void samePlaylistMeansSameId() {
        Playlist playlist = playlist("Audio119531/list", RepeatMode.OFF);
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
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNotSame(item, copy);
        assertEquals("http://127.0.0.1/a.mp3|A|About a|REMOTE_FILE|Album|Artist|2024", copy.getUri() + "|"
                + copy.getTitle() + "|" + copy.getDescription() + "|" + copy.getTrackType() + "|"
                + copy.getAlbum() + "|" + copy.getArtist() + "|" + copy.getYear());
        assertTrue(AudioItem.areEqual(item, copy));
    }
}
