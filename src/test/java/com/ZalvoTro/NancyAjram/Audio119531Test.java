/*
 * Checks the Audio119531 screen and its playlist manager under Robolectric against a service bound
 * with a 125000 ms track. open() binds the service and opens the screen but does not override the
 * AsyncTask executor, so track-info lookups run on a real background thread. The tests therefore
 * wait with AsyncTask.get() or by polling. Whether the spinner is pending is read from the
 * screen's saved state, and the rows are read through row().
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio119531Test extends ScreenTestHelper<Audio119531> {
    public Audio119531Test() {
        super(Audio119531.class, Audio119531_PlaylistManager.class, 3);
    }

    @Before
    @Override
    public void open() {
        // 125000 ms is the total time checked below as 2:05.
        service = bindAudioService(125000);
        // The service is bound before the screen opens.
        super.open();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheTappedOne() {
        assertEquals("Songs 4", screen.getSupportActionBar().getTitle());
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Track 1", row(0).getText().toString());
        assertEquals("Track 2", row(1).getText().toString());
        assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, image(R.id.indicator_repeat));
        // Only the presence of a background drawable is checked here, not which one it is.
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        // On a fresh start the bound service takes the screen's playlist and plays its first track.
        assertSame(screen.playlist, service.getPlaylist());
        assertEquals("Track 1", text(R.id.track_title));

        // Rows count from 0, so tapping row 1 plays Track 2; deliver(service, 0) comes before the
        // checks.
        list.performItemClick(list.getChildAt(1), 1, 1);
        deliver(service, 0);
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        // 125000 ms is 125 s, which is 2 min 5 s.
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        idle(62000);
        assertEquals("1:01", text(R.id.time_current));
        // Progress is in milliseconds, so dividing by 1000 gives whole seconds, matching the 1:01
        // label's 61 s.
        assertEquals(61, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pausesBlinkingResumesStepsSeeksAndStops() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // Paused, the label is hidden after 500 ms and shown after another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // 500 ms after play, where a paused label would have been hidden, it stays visible.
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user seek to 90000 ms shows as 1:30, which is 90 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
        idle(0);
        assertEquals(90000, service.getPosition());
        assertEquals("1:30", text(R.id.time_current));

        // Stopping blanks the title and shows the play button again.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void goToCurrentTrackSelectsItsRowUnlessStopped() {
        // Runs the shared go-to-current-track scenario.
        goesToTheCurrentTrack();
    }

    @Test
    public void trackInfoRestoredWhileThePlaylistLoadsShowsTheTrack() {
        // Runs the shared restore scenario.
        trackInfoRestoredWhileThePlaylistLoads();
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuAreKept() {
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, image(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // A second click on the repeat box moves from one track to all tracks.
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        // Here the screen is recreated instead of closed and opened, and the indicators are read
        // after idle(0).
        controller.recreate();
        screen = controller.get();
        idle(0);
        assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
        // The options menu is built by hand and run through create and then prepare, so the
        // checked sub-items show the modes kept across recreation.
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    @Config(qualifiers = "h250dp") // room for one row: the list scrolls
    public void trackInfoOfAnAssetShowsItsTagsRotationKeepsItAndTheListCancellingStopsIt() throws Exception {
        // The device reads these tags from the track's file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        DataSource track = DataSource.toDataSource("track");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextItem(screen.getListView(), 0, "Track info");
        ((AsyncTask) screen.trackInfoTask).get();
        idle(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        // Only artist and year were added as tags, so the description comes from the track's own
        // data.
        assertEquals("A short tone.", dialogText(R.id.description_text));
        // With no album tag, the album row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());

        // Selecting row 1 scrolls the one-row list, so after recreation the first visible position
        // should still be 1.
        screen.getListView().setSelection(1);
        controller.recreate();
        screen = controller.get();
        idle(0);
        // A device shows the saved dialog again itself; Robolectric's activity leaves that to the test.
        screen.showDialog(2);
        assertEquals(1, screen.getListView().getFirstVisiblePosition());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        // OK closes it for good: a later rotation no longer counts it as showing.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // After OK, the saved state no longer marks the dialog as showing.
        assertFalse(saved().getBoolean("ShowingTrackInfo"));

        // This lookup is slow: the device is still reading the file when the user cancels.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                new CountDownLatch(1).await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // cancelled
            }
            return "track";
        });
        contextItem(screen.getListView(), 1, "Track info");
        // The task is kept before cancelling so its status can be polled.
        AsyncTask lookup = (AsyncTask) screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Polls up to 500 times 10 ms, which is 5 s and as long as the latch wait, running
        // main-looper work on each pass until the task finishes.
        for (int i = 0; i < 500 && lookup.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            idle(0);
        }
        // The task ends cancelled, and the progress dialog is still the latest one, so no result
        // dialog was shown.
        assertTrue(lookup.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void setsSoundsSharesAndAnswersTheOptionsMenu() {
        ListView list = screen.getListView();
        // Before storage is mounted, setting a sound fails with a toast.
        contextItem(list, 0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(list, 1, "Set as notification sound");
        // The notification intent carries row 1's item, the folder named after this screen and the
        // notification type.
        Intent set = started(SetRingtoneService.class);
        assertEquals("Track 2", ((AudioItem) set.getParcelableExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_ITEM")).getTitle());
        assertEquals("Audio119531", set.getStringExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_TYPE", 0));

        contextItem(list, 0, "Share");
        assertEquals("Listening to Track 1", sharedText());
        // Playing Track 2 shows that the options menu's Share follows the current track, while row
        // Share followed row 0.
        list.performItemClick(list.getChildAt(1), 1, 1);
        deliver(service, 0);
        menu(R.id.share);
        assertEquals("Listening to Track 2", sharedText());

        menu(R.id.help);
        assertEquals("About Audio", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // A context menu item for a row the list no longer has.
        RoboMenuItem gone = new RoboMenuItem(5);
        gone.setGroupId(4);
        // Sent straight to onContextItemSelected; the screen answers with a toast rather than
        // failing.
        screen.onContextItemSelected(gone);
        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistsFromTheManagerReplaceTheListAndKeepTheTrack() {
        ListView list = screen.getListView();
        // Track 2 plays first, so each replacement below can be checked to keep it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        deliver(service, 0);
        Playlist first = service.getPlaylist();

        fromManager("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // A not-found reply leaves the spinner pending in the saved state.
        assertTrue(saved().getBoolean("StartProgressWhenActionReady"));
        runManager(started(Audio119531_PlaylistManager.class));
        Playlist expanded = service.getPlaylist();
        assertNotSame(first, expanded);
        assertSame(expanded, screen.playlist);
        // Index 1 is Track 2, so the expanded playlist kept the playing track.
        assertEquals(1, expanded.getCurrentIndex());
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        assertFalse(saved().getBoolean("StartProgressWhenActionReady"));

        // A LOAD naming a file swaps in a new playlist that still keeps index 1.
        runManager(new Intent("com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.action.LOAD")
                .putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", "Audio119531_playlist.json"));
        Playlist loaded = service.getPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(2, list.getAdapter().getCount());
        assertSame(loaded.getItem(1), list.getAdapter().getItem(1));

        // A later not-found followed by an error leaves the spinner flag cleared.
        fromManager("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        fromManager("ERROR", "ERROR_EXPANDING");
        assertFalse(saved().getBoolean("StartProgressWhenActionReady"));
    }
}
