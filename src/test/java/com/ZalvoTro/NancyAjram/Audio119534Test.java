/*
 * Robolectric tests of the Audio119534 screen against a bound audio service, checking the track
 * list, the transport controls, the shuffle and repeat modes, the context and options menus, the
 * track info dialog and the replies from its playlist manager. Each test starts from open(), which
 * queues the screen's background lookups, binds the service and then opens the screen through
 * ScreenTestHelper. The test then acts as a user would and reads back both the views and the
 * service state. The screen and the service share one Playlist object, so many checks compare the
 * two by identity.
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio119534Test extends ScreenTestHelper<Audio119534> {
    /**
     * Hands the helper the screen under test and the playlist manager service class that the
     * screen starts.
     */
    public Audio119534Test() {
        super(Audio119534.class, Audio119534_PlaylistManager.class, 4);
    }

    @Before
    @Override
    public void open() {
        // Track info lookups wait until the test lets them run.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // The service is bound before super.open() so that it already exists when the screen
        // opens, which lets the first test see the idle service take the screen's playlist.
        service = bindAudioService(10000);
        super.open();
    }

    @Test
    public void opensFromTheDashboardWithItsTracksAndPlaysTheTappedOne() {
        // The title, the two rows and row 1 reading "Track 2" all come from the screen's playlist
        // of two tracks.
        assertEquals("Songs 5", screen.getSupportActionBar().getTitle());
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Track 2", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        // A fresh start hands the idle service the playlist, which plays the first track.
        assertSame(screen.playlist, service.getPlaylist());
        assertEquals("Track 1", text(R.id.track_title));

        // Position 1 with id 1 taps the second row, and deliver(service, 0) runs before the
        // checks. The title, the 0:10 total time and the pause/play swap are read only after the
        // service reports Track 2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        deliver(service, 0);
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
    }

    @Test
    public void pausesBlinkingResumesStepsSeeksAndStops() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play));
        // While paused, the current-time label blinks: it is hidden at 500 ms, shown again at 1000
        // ms, and after resuming it stays visible at the 500 ms mark.
        idle(500);
        assertFalse(visible(R.id.time_current));
        idle(500);
        assertTrue(visible(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        idle(500);
        assertTrue(visible(R.id.time_current));
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. idle(0)
        // lets the seek reach the service, which then reports 4000 ms, shown as 0:04.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        idle(0);
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(R.id.time_current));
        // The seek bar and the time label follow, once a second.
        idle(1000);
        assertTrue(bar.getProgress() > 4000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));

        // Stopping from the menu clears the title and brings back the play button.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void goToCurrentTrackSelectsItsRowUnlessStopped() {
        goesToTheCurrentTrack();
    }

    @Test
    public void trackInfoRestoredWhileThePlaylistLoadsShowsTheTrack() {
        trackInfoRestoredWhileThePlaylistLoads();
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuAreKept() {
        // Shuffle turns on with one tap. Repeat needs two taps: the first announces repeat of the
        // current track, and the second reaches ALL_TRACKS with the repeat-all icon.
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The activity is destroyed and built again while the same service object stays in use.
        // The menu choices made just before (shuffle off, repeat single) must then show on the new
        // screen's indicators.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio119534.class).setup();
        screen = controller.get();
        deliver(service, 0);
        assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
        // A MenuBuilder is run through create and prepare by hand, so the checked state of the
        // submenu items can be read without a real action bar.
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetRotationKeepsItAndCancellingTheLookupStopsIt() {
        // The info request for row 1 waits in the queued lookups until finishLookups runs it. The
        // dialog then shows the title and description, and the artist row is GONE.
        contextItem(screen.getListView(), 1, "Track info");
        finishLookups();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("A higher short tone.", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

        controller.recreate();
        screen = controller.get();
        deliver(service, 0);
        // The framework shows the saved dialog again (Robolectric leaves that to the test).
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("A higher short tone.", dialogText(R.id.description_text));
        // The screen takes the service's playlist back and does not start anything.
        assertSame(service.getPlaylist(), screen.playlist);
        assertEquals("Track 1", text(R.id.track_title));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(screen.showingTrackInfo);

        // A second lookup, for row 0, is left queued. Cancelling its progress dialog cancels the
        // task, so running the queue afterwards opens nothing new: the latest dialog is still the
        // progress one, now hidden.
        contextItem(screen.getListView(), 0, "Track info");
        AsyncTask lookup = (AsyncTask) screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        idle(0);
        finishLookups();
        assertTrue(lookup.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void setsSoundsSharesAndAnswersTheOptionsMenu() {
        ListView list = screen.getListView();
        // With no mounted external storage, the request is refused with a toast and
        // SetRingtoneService is not started.
        contextItem(list, 0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(started(SetRingtoneService.class));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] items = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        // After mounting, each item for row 1 starts SetRingtoneService with Track 2, the folder
        // Audio119534 and the matching RingtoneManager type. The item and type arrays are read in
        // step, by the same index.
        for (int i = 0; i < 3; i++) {
            contextItem(list, 1, items[i]);
            Intent set = started(SetRingtoneService.class);
            assertEquals("Track 2", ((AudioItem) set.getParcelableExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_ITEM")).getTitle());
            assertEquals("Audio119534", set.getStringExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(types[i], set.getIntExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_TYPE", -1));
        }

        // Share from a row uses that row's track (Track 2). Share from the options menu uses the
        // current track (Track 1).
        contextItem(list, 1, "Share");
        assertEquals("Listening to Track 2", sharedText());
        menu(R.id.share);
        assertEquals("Listening to Track 1", sharedText());
        menu(R.id.help);
        assertEquals("About Audio", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void playlistsFromTheManagerReplaceTheListAndEndTheSpinner() {
        Playlist first = service.getPlaylist();
        // A NOT_LOADED/NOT_FOUND reply shows the spinner and starts the manager. Running that
        // start replaces the service's playlist with a new object, which the screen also takes,
        // and playback stays on Track 1 with the spinner gone.
        fromManager("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertTrue(spinnerShown());
        runManager(started(Audio119534_PlaylistManager.class));
        Playlist expanded = service.getPlaylist();
        assertNotSame(first, expanded);
        assertSame(expanded, screen.playlist);
        assertEquals("Track 1", service.getCurrentItem().getTitle());
        assertFalse(spinnerShown());

        // A loaded playlist whose track file is missing: its info shows the title and description only.
        Audio119534_PlaylistManager.setCurrentPlaylist(new Playlist(expanded.getId(), null, null, null,
                PlaylistSource.AUTOMATIC, null, Arrays.asList(
                        new AudioItem("gone.wav", "Gone", "Not shipped.", TrackType.ASSET, null, null, null))));
        // A PLAYLIST_LOADED reply swaps the list for the one-item playlist set as current, and the
        // manager is started again.
        fromManager("PLAYLIST_LOADED", null);
        assertEquals(1, screen.getListAdapter().getCount());
        assertNotNull(started(Audio119534_PlaylistManager.class));
        contextItem(screen.getListView(), 0, "Track info");
        idle(0);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertEquals("Not shipped.", dialogText(R.id.description_text));

        // An ERROR reply ends a spinner that an earlier NOT_LOADED reply started.
        fromManager("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertTrue(spinnerShown());
        fromManager("ERROR", "ERROR_EXPANDING");
        assertFalse(spinnerShown());
    }
}
