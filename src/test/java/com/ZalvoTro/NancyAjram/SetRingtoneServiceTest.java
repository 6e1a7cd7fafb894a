/*
 * Sets the first Audio119509 track as the default ringtone, notification and alarm sound through
 * SetRingtoneService. Each time it checks the broadcast sent, the bytes behind the new default URI
 * and the toast. A folder without that asset must give the error broadcast and toast.
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.ZalvoTro.NancyAjram.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** What a screen's context menu sends for the first track of its playlist; returns the broadcast. */
    private String setAsSound(String folder, int type) {
        Playlist playlist = new PlaylistBuilder(app).setId(folder + "/Songs")
                .addTracksFromResources(app, R.array.Audio119509_track_files, R.array.Audio119509_track_titles,
                        R.array.Audio119509_track_descriptions, R.array.Audio119509_track_types)
                .build();
        // The track goes in as a Parcelable, together with the playlist's folder and the sound
        // type.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.getFolder());
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Clearing first makes index 0 below this call's broadcast.
        shadowOf(app).clearBroadcastIntents();
        // onHandleIntent is called directly on the created service, so the work runs on this
        // thread; the idle then runs what it posted to the main thread, such as the toast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertTrue(broadcast.hasCategory(Intent.CATEGORY_DEFAULT));
        return broadcast.getAction();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] track = ByteStreams.toByteArray(app.getAssets().open("Audio119509/track1.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int type : types) {
            assertEquals(PREFIX + "RINGTONE_SET", setAsSound("Audio119509", type));
            // The default URI must read back exactly the asset's bytes, so the whole file was
            // copied.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertArrayEquals(track, ByteStreams.toByteArray(app.getContentResolver().openInputStream(sound)));
        }
        // Alarm is the last type set, so its toast is the latest.
        assertEquals("Track 1 is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCannotBeCopiedGivesError() {
        // The folder Missing holds no such asset, so the copy cannot happen.
        assertEquals(PREFIX + "ERROR", setAsSound("Missing", RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
