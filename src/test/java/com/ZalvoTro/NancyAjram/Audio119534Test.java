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
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio119534Test {
    private static final String EXTRA = "com.ZalvoTro.NancyAjram.extra.";
    private static final String MANAGER = "com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio119534> controller;
    private Audio119534 screen;
    private final List<Runnable> background = new ArrayList<Runnable>();

    @Before
    public void setUp() {
        // Track info lookups wait here until the test lets them run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The device plays each tone for ten seconds, ready as soon as it is asked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    private void open(Intent intent, Bundle saved) {
        controller = Robolectric.buildActivity(Audio119534.class, intent);
        if (saved == null)
            controller.setup();
        else
            controller.setup(saved);
        screen = controller.get();
        deliver();
    }

    private void open() {
        open(null, null);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Hands the playback service the start intents the screen sent, as a device would (the bind
     * intent, which has no track index, reaches only onBind); returns the other services' intents.
     */
    private List<Intent> deliver() {
        List<Intent> others = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!AudioService.class.getName().equals(intent.getComponent().getClassName()))
                others.add(intent);
            else if (!service.getPlayAction().equals(intent.getAction()) || intent.hasExtra(EXTRA + "TRACK_INDEX"))
                service.onStartCommand(intent, 0, 1);
        }
        idle(0);
        return others;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private List<Intent> menuItem(int id) {
        shadowOf(screen).clickMenuItem(id);
        return deliver();
    }

    /** Long-presses a row and taps the entry of the context menu that has that title. */
    private void contextItem(int row, String title) {
        ListView list = screen.getListView();
        list.showContextMenuForChild(list.getChildAt(row));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString()))
                items.performItemClick(items.getChildAt(i), i, i);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int indicator(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The text of a view in a dialog. */
    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void finishTrackInfo() {
        for (Runnable task : background)
            task.run();
        background.clear();
        idle(0);
    }

    @Test
    public void dashboardRowOpensTheScreenWhichListsItsTracksAndPlaysTheFirst() {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        dashboard.getListView().performItemClick(null, 4, 4);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio119534.class.getName(), opened.getComponent().getClassName());

        open(opened, null);
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Track 2", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        // A fresh launch starts the first track of an idle service.
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
    }

    @Test
    public void rowTapPlaysThatTrackAndTheControlsPauseWithABlinkResumeStepAndStop() {
        open();
        screen.getListView().performItemClick(screen.getListView().getChildAt(1), 1, 1);
        deliver();
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        assertEquals("Track 2", text(R.id.track_title));

        click(R.id.pause);
        assertEquals(PlayerState.Paused, service.getState());
        assertTrue(visible(R.id.play));
        idle(500);
        assertFalse(visible(R.id.time_current));
        idle(500);
        assertTrue(visible(R.id.time_current));
        idle(500);
        assertFalse(visible(R.id.time_current));

        click(R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        idle(1000);
        assertTrue(visible(R.id.time_current));
        assertTrue(visible(R.id.pause));

        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));

        menuItem(R.id.stop);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollowsEachSecond() {
        open();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        idle(0);
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(R.id.time_current));
        idle(1000);
        assertTrue(seekBar.getProgress() > 4000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenuAndAreKept() {
        open();
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.OFF, service.getRepeatMode());

        menuItem(R.id.repeat_mode_single);
        menuItem(R.id.shuffle_mode_off);
        assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
        menuItem(R.id.shuffle_mode_on);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());

        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
    }

    @Test
    public void trackInfoShowsTheAssetsTitleAndDescriptionAndCancellingStopsIt() {
        open();
        contextItem(1, "Track info");
        finishTrackInfo();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 2", dialogText(info, R.id.title_text));
        assertEquals("A higher short tone.", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(screen.showingTrackInfo);

        contextItem(0, "Track info");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.trackInfoTask;
        progress.cancel();
        idle(0);
        finishTrackInfo();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTrackItem);
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmStartsTheServiceUnlessThereIsNoExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        contextItem(0, "Set as ringtone");
        contextItem(1, "Set as notification sound");
        contextItem(1, "Set as alarm sound");
        List<Intent> started = deliver();
        assertEquals(3, started.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Intent intent = started.get(i);
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals("Audio119534", intent.getStringExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_FOLDER"));
            AudioItem item = intent.getParcelableExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_ITEM");
            assertEquals(i == 0 ? "track1.wav" : "track2.wav", item.getUri());
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, deliver().size());
    }

    @Test
    public void shareGoToCurrentTrackAndAboutFromTheMenus() {
        open();
        contextItem(1, "Share");
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Track 2", shared.getStringExtra(Intent.EXTRA_TEXT));

        menuItem(R.id.share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menuItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        menuItem(R.id.help);
        assertEquals("About Audio", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void rotationKeepsTheTitleAndTheOpenTrackInfoAndDoesNotRestartPlayback() {
        open();
        click(R.id.next);
        contextItem(0, "Track info");
        finishTrackInfo();
        controller.recreate();
        screen = controller.get();
        deliver();
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", dialogText(info, R.id.title_text));
    }

    /** The menu the device's window hands the screen. */
    private Menu optionsMenu() throws Exception {
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private void runManager(List<Intent> intents) {
        for (Intent intent : intents)
            Robolectric.buildIntentService(Audio119534_PlaylistManager.class, intent).create().handleIntent();
        idle(0);
    }

    @Test
    public void managerBroadcastsReplaceTheListAndEndTheRefreshSpinner() throws Exception {
        // A screen restored with the refresh action of an expandable playlist.
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        open(null, saved);
        Menu menu = optionsMenu();
        List<Intent> expand = menuItem(R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        runManager(expand);
        Playlist expanded = Audio119534_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, screen.playlist);
        assertSame(expanded, service.getPlaylist());
        assertNull(menu.findItem(R.id.refresh).getActionView());

        // A loaded playlist whose file is missing: its info shows the title and description only.
        Audio119534_PlaylistManager.setCurrentPlaylist(new Playlist("Audio119534/playlist_575992_605300_119534",
                null, null, null, PlaylistSource.AUTOMATIC, null, Arrays.asList(
                        new AudioItem("gone.wav", "Gone", "Not shipped.", TrackType.ASSET, null, null, null))));
        app.sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_LOADED"));
        idle(0);
        assertEquals(1, screen.getListAdapter().getCount());
        assertEquals(MANAGER + "action.SAVE", deliver().get(0).getAction());
        contextItem(0, "Track info");
        idle(0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Gone", dialogText(info, R.id.title_text));
        assertEquals("Not shipped.", dialogText(info, R.id.description_text));

        menuItem(R.id.refresh);
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        app.sendBroadcast(new Intent(MANAGER + "broadcast.ERROR")
                .putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        idle(0);
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }
}
