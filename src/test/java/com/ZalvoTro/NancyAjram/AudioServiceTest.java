/*
 * Tests of AudioService that bind it the way the screens do, give it a two-track playlist and then
 * deliver start commands straight to onStartCommand. ShadowMediaPlayer gives every track a
 * one-second length, and the main looper is advanced by hand so that positions and track ends land
 * at exact times. Results are read both from the service and from the broadcasts it sent, decoded
 * by sent().
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every broadcast action and extra key the service uses is one of these prefixes plus a
     * suffix.
     */
    private static final String BROADCAST = "com.ZalvoTro.NancyAjram.broadcast.";
    private static final String EXTRA = "com.ZalvoTro.NancyAjram.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        // The device plays each tone for one second, ready as soon as it is asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Binds as the screens do and hands the service the two tracks of a playlist in that folder. */
    private Playlist bind(String folder) {
        Intent intent = new Intent("com.ZalvoTro.NancyAjram.audio.action.START", null, app, AudioService.class);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, intent).create().get();
        // onBind returns a ServiceBinder, and the instance it gives back is used for every later
        // call.
        service = (AudioService) ((ServiceBinder) created.onBind(intent)).getService();
        // Only the folder part of the id differs between tests; with "Missing" the first track
        // cannot be played.
        Playlist playlist = new PlaylistBuilder(app).setId(folder + "/Songs")
                .addTracksFromResources(app, R.array.Audio119509_track_files, R.array.Audio119509_track_titles,
                        R.array.Audio119509_track_descriptions, R.array.Audio119509_track_types)
                .build();
        service.setPlaylist(playlist);
        service.update();
        return playlist;
    }

    /** The screens' startService(new Intent(action, null, this, service.getClass())), delivered. */
    private void start(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        // The intent is handed straight to onStartCommand, and idle(0) then runs whatever the
        // service posted.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> sent(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                // Every matching broadcast must carry CATEGORY_DEFAULT. Values are kept as
                // strings, so a missing extra shows up as "null".
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                values.add(String.valueOf(intent.getExtras() == null ? null : intent.getExtras().get(EXTRA + extra)));
            }
        }
        return values;
    }

    @Test
    public void playsPausesResumesStepsSeeksAndStops() {
        Playlist playlist = bind("Audio119509");
        start(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
        assertEquals("[Track 1]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        // Advancing the clock 400 ms puts the position at 400. A seek to 700 is broadcast once
        // with that value.
        idle(400);
        assertEquals(400, service.getPosition());
        service.seekTo(700);
        assertEquals("[700]", sent("POSITION_CHANGED", "SEEK_POSITION").toString());

        start(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        start(service.getPlayAction(), 0);
        start(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        start(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        start(service.getStopAction(), 0);
        // Each track change (play, next, previous) gives Preparing then Playing, pause gives
        // Paused, and stop ends the list with Stopped. After the stop the position reads -1 and
        // the text is no_track.
        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing, Stopped]",
                sent("STATE_CHANGED", "STATE").toString());
        assertEquals(PlayerState.Stopped, playlist.getPlayerState());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTheLastTrackStopsWrapsOrReplaysAsTheRepeatModeSays() {
        Playlist playlist = bind("Audio119509");
        // Playback starts on the last of two tracks. After its 1000 ms the default mode stops
        // there and keeps index 1.
        start(service.getPlayAction(), 1);
        idle(1000);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(1, playlist.getCurrentIndex());

        // The screens keep the repeat mode in their state preferences; a new service takes it from there.
        app.getSharedPreferences("com.ZalvoTro.NancyAjram.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // A newly bound service reads REPEAT_MODE through restoreState and loadState. With
        // ALL_TRACKS, the end of track 1 wraps to index 0 and playback goes on.
        playlist = bind("Audio119509");
        service.restoreState();
        service.loadState("com.ZalvoTro.NancyAjram.AudioActivity");
        start(service.getPlayAction(), 1);
        idle(1000);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(0, playlist.getCurrentIndex());

        playlist = bind("Audio119509");
        // With ONE_TRACK, 1100 ms is one full pass of 1000 ms plus 100 ms, so track 1 is replaying
        // at position 100.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        start(service.getPlayAction(), 1);
        idle(1100);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(100, service.getPosition());
    }

    @Test
    public void aTrackThatFailsGivesErrorAndStops() {
        bind("Missing");
        start(service.getPlayAction(), 0);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("[Unable to play Track 1]", sent("ERROR", "ERROR_MESSAGE").toString());

        // A track the device cannot decode half-way through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // The error is scheduled at 500 ms, and idle(600) passes it. A second message, for
            // Track 2, joins the earlier one, and the last state sent is Stopped.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        bind("Audio119509");
        start(service.getPlayAction(), 1);
        idle(600);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("[Unable to play Track 1, Unable to play Track 2]", sent("ERROR", "ERROR_MESSAGE").toString());
        List<String> states = sent("STATE_CHANGED", "STATE");
        assertEquals("Stopped", states.get(states.size() - 1));
    }
}
