package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio119517Test {
    private static final String TRACK_INDEX = "com.ZalvoTro.NancyAjram.extra.TRACK_INDEX";
    private static final String MANAGER = "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private final List<Runnable> background = new ArrayList<Runnable>();

    /** The screen on a track set with a podcast feed, which its playlist manager expands. */
    public static class ExpandableScreen extends Audio119517 {
        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Audio119517_track_types ? new String[] {"podcast_feed"}
                            : new String[] {"http://127.0.0.1/feed.xml"};
                }
            };
        }
    }

    @Before
    public void setUp() {
        // The device plays each tone for 100 seconds, ready as soon as it is asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track info is read when the test says so.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder(service));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Hands the playback service the intents the screen started, as the system would. Robolectric
     * also records the intents of bindService, which start nothing: the START without a track.
     */
    private void deliver() {
        idle(0);
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedService()) != null
                && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
            shadowOf(app).getNextStartedService();
            if (!intent.getAction().equals(service.getPlayAction()) || intent.hasExtra(TRACK_INDEX))
                service.onStartCommand(intent, 0, 1);
            idle(0);
        }
    }

    private Audio119517 open() {
        Audio119517 screen = Robolectric.buildActivity(Audio119517.class).setup().get();
        deliver();
        return screen;
    }

    /** Runs the background work of the track-info tasks, then hands their results to the screen. */
    private void runBackground() {
        for (Runnable work : background)
            work.run();
        background.clear();
        idle(0);
    }

    private static String text(Audio119517 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Audio119517 screen, int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void menu(Audio119517 screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    /** Long-presses the row and picks the context-menu entry with that title. */
    private void contextMenu(Audio119517 screen, int row, String title) {
        ListView list = screen.getListView();
        list.showContextMenuForChild(list.getChildAt(row));
        ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(title))
                menu.clickOnItem(i);
        }
    }

    /** The actions sent to this screen's playlist manager since the last call. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getAction().startsWith(MANAGER))
                actions.add(intent.getAction());
        }
        return actions;
    }

    /** A broadcast of the playlist manager, with the playlist it has just made its current one. */
    private void broadcast(String name, Playlist playlist, String status) {
        if (playlist != null)
            Audio119517_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(MANAGER + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
        if (status != null)
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.STATUS", status);
        app.sendBroadcast(intent);
        idle(0);
    }

    /** The refresh item's spinner stands in the action bar. */
    private static boolean spinning(View view) {
        if (view.getClass() == ProgressBar.class)
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinning(((ViewGroup) view).getChildAt(i)))
                    return true;
            }
        }
        return false;
    }

    private static int drawableOf(Audio119517 screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dashboardRowOpensTheScreenWithItsTracksAndItStartsTheFirst() {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        dashboard.getListView().performItemClick(null, 1, 1);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio119517.class.getName(), opened.getComponent().getClassName());

        Audio119517 screen = Robolectric.buildActivity(Audio119517.class, opened).setup().get();
        deliver();
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Track 2", ((AudioItem) list.getAdapter().getItem(1)).getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(screen, R.id.indicator_shuffle));
        // A first launch with an idle service plays the first track.
        assertSame(screen.playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(screen, R.id.track_title));
    }

    @Test
    public void rowsAndButtonsPlayPauseStepAndStop() {
        Audio119517 screen = open();
        shadowOf(screen.getListView()).performItemClick(1);
        deliver();
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(screen, R.id.prev);
        assertEquals("Track 1", text(screen, R.id.track_title));
        click(screen, R.id.next);
        assertEquals("Track 2", text(screen, R.id.track_title));

        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarFollowsPlaybackAndSeeks() {
        Audio119517 screen = open();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(100000, seekBar.getMax());
        assertEquals("1:40", text(screen, R.id.time_total));
        idle(2500);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle(0);
        assertEquals(65000, service.getPosition());
        assertEquals("1:05", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuAreKept() {
        Audio119517 screen = open();
        click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));
        click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(screen, R.id.indicator_repeat));

        menu(screen, R.id.shuffle_mode_off);
        menu(screen, R.id.repeat_mode_all);
        assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(screen, R.id.indicator_shuffle));

        Audio119517 again = open();
        assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(again, R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetTrackAndItsCancel() {
        Audio119517 screen = open();
        contextMenu(screen, 0, "Track info");
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
        runBackground();
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.pendingInfoItem);
        info.cancel();
        idle(0);
        assertFalse(screen.showingTrackInfo);

        contextMenu(screen, 1, "Track info");
        shadowOf(screen).getDialogById(3).cancel();
        idle(0);
        assertNull(screen.pendingInfoItem);
        runBackground();
        assertFalse(screen.showingTrackInfo);
        assertEquals(3, (int) shadowOf(screen).getLastShownDialogId());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmButNotWithoutExternalStorage() {
        Audio119517 screen = open();
        String[] titles = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String extra = "com.ZalvoTro.NancyAjram.SetRingtoneService.";
        for (int i = 0; i < 3; i++) {
            contextMenu(screen, 1, titles[i]);
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals("Track 2", ((AudioItem) intent.getParcelableExtra(extra + "AUDIO_ITEM")).getTitle());
            assertEquals("Audio119517", intent.getStringExtra(extra + "AUDIO_FOLDER"));
            assertEquals(types[i], intent.getIntExtra(extra + "RINGTONE_TYPE", -1));
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(screen, 1, "Set as alarm sound");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowOrTheTrackPlaying() {
        Audio119517 screen = open();
        contextMenu(screen, 1, "Share");
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 2", shared.getStringExtra(Intent.EXTRA_TEXT));

        menu(screen, R.id.share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void currentTrackAndAboutFromTheMenu() {
        Audio119517 screen = open();
        menu(screen, R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.help);
        assertEquals(0, (int) shadowOf(screen).getLastShownDialogId());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndDoesNotRestartPlayback() {
        ActivityController<Audio119517> controller = Robolectric.buildActivity(Audio119517.class).setup();
        deliver();
        Audio119517 screen = controller.get();
        contextMenu(screen, 1, "Track info");
        runBackground();
        click(screen, R.id.pause);

        Audio119517 rotated = controller.recreate().get();
        deliver();
        assertTrue(rotated.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(service.isPaused());
        assertSame(rotated.playlist, service.getPlaylist());
        assertEquals("Track 1", text(rotated, R.id.track_title));
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    public void playlistManagerBroadcastsReplaceTheListAndEndTheSpinner() {
        ExpandableScreen screen = Robolectric.buildActivity(ExpandableScreen.class).setup().get();
        idle(0);
        assertTrue(managerActions().contains(MANAGER + "action.LOAD"));
        // Next before the playlist has loaded.
        click(screen, R.id.next);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());

        Playlist loaded = new PlaylistBuilder(app).setId("Audio119517/playlist_575992_605300_119517")
                .addTracksFromResources(app, R.array.Audio119517_track_files, R.array.Audio119517_track_titles,
                        R.array.Audio119517_track_descriptions, R.array.Audio119517_track_types).build();
        broadcast("PLAYLIST_LOADED", loaded, null);
        assertSame(loaded, screen.playlist);
        assertSame(loaded.getItem(1), screen.getListAdapter().getItem(1));
        assertTrue(managerActions().contains(MANAGER + "action.SAVE"));

        menu(screen, R.id.refresh);
        assertEquals("[" + MANAGER + "action.EXPAND]", managerActions().toString());
        assertTrue(spinning(screen.getWindow().getDecorView()));
        Playlist expanded = new PlaylistBuilder(app).setId(loaded.getId()).build();
        broadcast("PLAYLIST_EXPANDED", expanded, null);
        assertSame(expanded, screen.playlist);
        assertEquals(0, screen.getListAdapter().getCount());
        assertFalse(spinning(screen.getWindow().getDecorView()));

        broadcast("PLAYLIST_NOT_LOADED", null, null);
        assertEquals("[" + MANAGER + "action.EXPAND]", managerActions().toString());
        assertTrue(spinning(screen.getWindow().getDecorView()));
        broadcast("ERROR", null, "ERROR_EXPANDING");
        assertFalse(spinning(screen.getWindow().getDecorView()));
    }

    @Test
    public void anotherScreensPlaylistPlayingInTheServiceLeavesThisScreensTracks() {
        Playlist other = new PlaylistBuilder(app).setId("Audio119509/playlist")
                .addTracksFromResources(app, R.array.Audio119509_track_files, R.array.Audio119509_track_titles,
                        R.array.Audio119509_track_descriptions, R.array.Audio119509_track_types).build();
        service.setPlaylist(other);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        service.onStartCommand(play.putExtra(TRACK_INDEX, 1), 0, 1);

        Audio119517 screen = open();
        assertEquals("Audio119517", screen.playlist.getFolder());
        assertSame(screen.playlist.getItem(0), screen.getListAdapter().getItem(0));
        assertSame(other, service.getPlaylist());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals("Track 2", service.getCurrentItem().getTitle());
    }
}
