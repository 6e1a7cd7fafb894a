/*
 * Checks the Audio119524 screen and its playlist manager under Robolectric against a bound audio
 * service. open() is the @Before step: it queues AsyncTasks in lookups, binds the service and
 * opens the screen, so each test starts on an opened screen. A test that calls open() again
 * repeats all three steps. Taps, menu items, seek callbacks and manager replies are then checked
 * against both the views and the service's state.
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio119524Test extends ScreenTestHelper<Audio119524> {
    /**
     * Action prefix of this screen's playlist manager; action.LOAD is added to it below.
     */
    private static final String MANAGER = "com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.";

    public Audio119524Test() {
        super(Audio119524.class, Audio119524_PlaylistManager.class, 2);
    }

    @Before
    @Override
    public void open() {
        // Background tasks are only collected in lookups, so a track-info lookup waits until the
        // test lets it run.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // 10000 ms is the total time the screen shows below, 0:10.
        service = bindAudioService(10000);
        // The service is bound before the screen opens.
        super.open();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheTappedOne() {
        assertEquals("Songs 3", screen.getSupportActionBar().getTitle());
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Track 2", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(R.drawable.audio119524_background_image, image(R.id.background_image));
        assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, image(R.id.indicator_repeat));
        // On a fresh start the screen hands the service its playlist, which starts the first track.
        assertSame(screen.playlist, service.getPlaylist());
        assertEquals("Track 1", text(R.id.track_title));

        // Rows count from 0, so tapping row 1 plays Track 2; deliver(service, 0) comes before the
        // checks.
        list.performItemClick(list.getChildAt(1), 1, 1);
        deliver(service, 0);
        assertEquals("Track 2", service.getCurrentItem().getTitle());
        assertEquals("Track 2", text(R.id.track_title));
        // 10000 ms is 10 s, shown as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The seek bar and the time label follow, once a second.
        idle(3000);
        // Three seconds into the 10 s track, the label and the bar's progress divided by 1000 both
        // give 3.
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void pausesBlinkingResumesStepsSeeksAndStops() {
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused the label is hidden after 500 ms and shown after another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // A third 500 ms hides the label again, so the next check proves that play shows it at
        // once, even mid-blink.
        idle(500);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Next and previous each step one track.
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user seek to 7000 ms, inside the 10 s track, shows as 0:07.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        idle(0);
        assertEquals(7000, service.getPosition());
        assertEquals("0:07", text(R.id.time_current));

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
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // Repeat steps on each click: first the current track, then all tracks.
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_repeat_all, image(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Menu choices set the same modes as the indicators.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Closed and opened again: the screen shows the kept modes once the service is bound.
        controller.pause().stop().destroy();
        // This open() also resets the executor and binds the service again before opening, yet the
        // indicators still show the modes chosen before.
        open();
        assertEquals(R.drawable.ic_indicator_shuffle_off, image(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, image(R.id.indicator_repeat));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsRotationKeepsItAndCancellingStopsIt() {
        // The device reads these tags from the track's file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("track"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        contextItem(screen.getListView(), 1, "Track info");
        assertEquals("Getting track info…", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Running the queued lookup replaces the progress dialog with the track-info dialog.
        finishLookups();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        // Only the artist tag exists, so the description comes from the track's own data.
        assertEquals("A higher short tone.", dialogText(R.id.description_text));
        // With no album tag, the album row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());

        // Unlike a paused case, the service is still playing here when the screen is recreated.
        controller.recreate();
        screen = controller.get();
        deliver(service, 0);
        // A device shows the saved dialog again itself; Robolectric's activity leaves that to the test.
        assertTrue(screen.showingTrackInfo);
        // showDialog(2) brings back the restored track-info dialog, as its artist text shows.
        screen.showDialog(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        // The service goes on with its track; the recreated screen does not start one.
        assertEquals("Track 1", service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        assertEquals("Track 1", text(R.id.track_title));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        // The user cancels while the device is still reading the file.
        contextItem(screen.getListView(), 0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The lookup for row 0 is still queued when its progress dialog is cancelled.
        progress.cancel();
        idle(0);
        // The lookup runs only after the cancel, and no result dialog follows it.
        finishLookups();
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
        contextItem(list, 1, "Set as ringtone");
        // The ringtone intent carries the row's item, the folder named after this screen and the
        // type.
        Intent set = started(SetRingtoneService.class);
        assertEquals("Track 2", ((AudioItem) set.getParcelableExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_ITEM")).getTitle());
        assertEquals("Audio119524", set.getStringExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_TYPE", 0));
        contextItem(list, 0, "Set as notification sound");
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                started(SetRingtoneService.class).getIntExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_TYPE", 0));

        // Row Share names the row's track; the options menu's Share names the current track, Track
        // 1.
        contextItem(list, 1, "Share");
        assertEquals("Listening to Track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.help);
        assertEquals("About Audio", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // A context menu item for a row the list no longer has.
        RoboMenuItem gone = new RoboMenuItem(5);
        gone.setGroupId(1);
        // Sent straight to onContextItemSelected; the screen answers with a toast rather than
        // failing.
        screen.onContextItemSelected(gone);
        assertEquals("Could not get the selected item.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistsFromTheManagerReplaceTheListAndKeepTheTrack() {
        ListView list = screen.getListView();
        // No row was tapped, so the service's current track is still Track 1, and the replacements
        // are checked to keep it.
        Playlist first = service.getPlaylist();

        // A not-found reply shows the spinner and makes the screen start its manager, whose intent
        // runManager runs.
        fromManager("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertTrue(spinnerShown());
        runManager(started(Audio119524_PlaylistManager.class));
        Playlist expanded = service.getPlaylist();
        // The expanded playlist is a new object that the service, the screen and the adapter's
        // rows all use.
        assertNotSame(first, expanded);
        assertSame(expanded, screen.playlist);
        assertSame(expanded.getItem(1), list.getAdapter().getItem(1));
        assertEquals("Track 1", service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        assertFalse(spinnerShown());

        // A LOAD naming a file swaps in yet another playlist object with the same two rows.
        runManager(new Intent(MANAGER + "action.LOAD")
                .putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", "Audio119524_playlist.json"));
        Playlist loaded = service.getPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(2, list.getAdapter().getCount());
        assertSame(loaded.getItem(1), list.getAdapter().getItem(1));
        assertTrue(service.isPlaying());

        // A later not-found followed by an error leaves no spinner showing.
        fromManager("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        fromManager("ERROR", "ERROR_EXPANDING");
        assertFalse(spinnerShown());
    }
}
