package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Runs an audio screen as a device would, for the screens' tests: the real AudioService bound
 * in-process, the start intents a screen sends handed to it, every track a tone of a given length.
 */
final class ScreenTestHelper {
    private ScreenTestHelper() {
    }

    /** A started AudioService that every bindService of the app reaches. */
    static AudioService bindAudioService(final int trackMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        AudioService service = Robolectric.setupService(AudioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        return service;
    }

    /**
     * Hands the service the intents started for it so far, then lets the main thread run for that
     * long. Binds are recorded with the starts: the screens bind with the play action and no
     * TRACK_INDEX, which no start of theirs lacks.
     */
    static void deliver(AudioService service, long millis) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())
                    && (intent.hasExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX")
                    || !service.getPlayAction().equals(intent.getAction())))
                service.onStartCommand(intent, 0, 1);
        }
        idle(millis);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Long-presses the row and taps the item with that title in the context menu; what it posts has not run yet. */
    static void contextItem(ListView list, int row, String title) {
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        idle(0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        fail("No context menu item " + title);
    }
}
