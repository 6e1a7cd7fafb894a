package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio119524Test {
    private static final String EXTRA = "com.ZalvoTro.NancyAjram.extra.";
    private static final String MANAGER = "com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    /** The track info lookups the screen started, run when the test says. */
    private final List<Runnable> lookups = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // The device plays each tone for ten seconds, ready as soon as it is asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder(service));
    }

    /** Opens the screen from the Dashboard's row, as a user does; a fresh start plays the first track. */
    private ActivityController<Audio119524> open(Bundle saved) {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        dashboard.getListView().performItemClick(null, 2, 2);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio119524.class.getName(), intent.getComponent().getClassName());
        ActivityController<Audio119524> controller = Robolectric.buildActivity(Audio119524.class, intent);
        if (saved == null)
            controller.setup();
        else
            controller.setup(saved);
        run(0);
        return controller;
    }

    private Audio119524 open() {
        return open(null).get();
    }

    /**
     * Hands the intents the screen started to the services (the playback service, and the playlist
     * manager and ringtone service, which handle one intent each), then runs the main looper.
     */
    @SuppressWarnings("unchecked")
    private void run(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // bindService is recorded among the started services too: a bind carries no track index.
                if (!service.getPlayAction().equals(intent.getAction()) || intent.hasExtra(EXTRA + "TRACK_INDEX"))
                    service.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Audio119524 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int drawableOf(Audio119524 screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(Audio119524 screen, int id) {
        screen.findViewById(id).performClick();
        run(0);
    }

    private void menu(Audio119524 screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        run(0);
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void contextItem(Audio119524 screen, int row, int title) {
        ListView list = screen.getListView();
        list.showContextMenuForChild(list.getChildAt(row));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no context menu item " + app.getString(title));
    }

    /** Lets the track info lookups run to their end, and shows the outcome. */
    private void finishLookups() {
        lookups.forEach(Runnable::run);
        lookups.clear();
        run(0);
    }

    private void broadcast(String action, String status) {
        app.sendBroadcast(new Intent(MANAGER + "broadcast." + action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.STATUS", status));
        run(0);
    }

    @Test
    public void dashboardRowOpensTheListWhichPlaysItsFirstTrack() {
        Audio119524 screen = open();
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Track 2", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("A higher short tone.", ((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString());
        assertEquals(R.drawable.audio119524_background_image, drawableOf(screen, R.id.background_image));
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(screen, R.id.indicator_shuffle));

        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(screen, R.id.track_title));
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysIt() {
        Audio119524 screen = open();
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);
        run(3000);
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        assertEquals("Track 2", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndTheButtonsAndStopDriveThePlayer() {
        Audio119524 screen = open();
        View time = screen.findViewById(R.id.time_current);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        run(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        run(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        run(500);
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        run(1000);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.next);
        assertEquals("Track 2", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Track 1", text(screen, R.id.track_title));
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio119524 screen = open();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        run(0);
        assertEquals(7000, service.getPosition());
        assertEquals("0:07", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuAreKept() {
        ActivityController<Audio119524> controller = open(null);
        Audio119524 screen = controller.get();
        click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(screen, R.id.indicator_repeat));

        menu(screen, R.id.repeat_mode_single);
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        controller.pause().stop().destroy();

        screen = open();
        assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(screen, R.id.indicator_repeat));
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(screen, R.id.indicator_shuffle));
    }

    @Test
    public void trackInfoShowsTheAssetTrackAndCancellingStopsTheLookup() {
        Audio119524 screen = open();
        contextItem(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals(app.getString(R.string.getting_track_info),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        finishLookups();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A higher short tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(0);
        assertFalse(info.isShowing());

        contextItem(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        AsyncTask<?, ?, ?> lookup = (AsyncTask<?, ?, ?>) screen.infoTask;
        progress.cancel();
        run(0);
        assertTrue(lookup.isCancelled());
        assertFalse(progress.isShowing());
        finishLookups();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void setsATrackAsEachSoundAndRefusesWithoutExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio119524 screen = open();
        contextItem(screen, 1, R.string.audio_context_menu_ringtone);
        run(0);
        assertEquals("Track 2 is now the ringtone.", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        contextItem(screen, 0, R.string.audio_context_menu_notification_sound);
        run(0);
        assertEquals("Track 1 is now the notification sound.", ShadowToast.getTextOfLatestToast());
        contextItem(screen, 0, R.string.audio_context_menu_alarm_sound);
        run(0);
        assertEquals("Track 1 is now the alarm sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void sharesARowFromTheContextMenuAndThePlayingTrackFromTheOptionsMenu() {
        Audio119524 screen = open();
        contextItem(screen, 1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 2", shared.getStringExtra(Intent.EXTRA_TEXT));

        menu(screen, R.id.share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNoneAndHelpOpensAbout() {
        Audio119524 screen = open();
        menu(screen, R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.help);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("About Audio", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndThePlayingTrack() {
        ActivityController<Audio119524> controller = open(null);
        Audio119524 screen = controller.get();
        contextItem(screen, 1, R.string.audio_context_menu_track_info);
        finishLookups();

        controller.recreate();
        run(0);
        screen = controller.get();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getCurrentItem().getTitle());
        assertEquals("Track 1", text(screen, R.id.track_title));
    }

    @Test
    public void anExpandedOrLoadedPlaylistReplacesTheListAndTheServiceKeepsItsTrack() {
        Audio119524 screen = open();
        // The manager found no saved playlist: the screen has it expanded, and the manager saves it.
        broadcast("PLAYLIST_NOT_LOADED", null);
        Playlist expanded = Audio119524_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded.getItem(1), screen.getListAdapter().getItem(1));
        assertSame(expanded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getCurrentItem().getTitle());

        app.startService(new Intent(MANAGER + "action.LOAD", null, app, Audio119524_PlaylistManager.class)
                .putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", "Audio119524_playlist.json"));
        run(0);
        Playlist loaded = Audio119524_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertSame(loaded.getItem(0), screen.getListAdapter().getItem(0));
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void anExpandErrorHidesTheRefreshSpinner() {
        // The screen is recreated while its playlist is being expanded.
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        saved.putBoolean("StartProgressWhenActionReady", true);
        Audio119524 screen = open(saved).visible().get();
        assertTrue(screen.findViewById(R.id.refresh) instanceof ProgressBar);
        broadcast("ERROR", "ERROR_EXPANDING");
        assertFalse(screen.findViewById(R.id.refresh) instanceof ProgressBar);
    }

    @Test
    public void aRowThatIsNoLongerThereIsReported() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio119524 screen = open();
        RoboMenuItem gone = new RoboMenuItem(5);
        gone.setGroupId(1);
        screen.onContextItemSelected(gone);
        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
    }
}
