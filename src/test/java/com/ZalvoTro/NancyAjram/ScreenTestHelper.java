/*
 * Gives each screen test the steps a user takes and the readings it checks. open() goes through
 * the Dashboard, click and menu act on the screen, and each ends with deliver, which passes
 * pending AudioService starts to the service and runs the main looper. The service field must be
 * set, for example from bindAudioService, before open, since deliver calls into it for every
 * AudioService start. Helpers for views, dialogs, saved state and started intents follow, and
 * fromManager and runManager stand in for the playlist manager's side.
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an audio screen as a device would, for the screens' tests: the real AudioService bound
 * in-process, the start intents a screen sends handed to it, every track a tone of a given length.
 * A screen's test extends it with the screen, its playlist manager and its row on the Dashboard.
 */
abstract class ScreenTestHelper<S extends SherlockListActivity> {
    private final Class<S> type;
    private final Class<? extends IntentService> manager;
    private final int dashboardRow;
    AudioService service;
    ActivityController<S> controller;
    S screen;
    /** The track info lookups the screen starts, where the test holds them; they run when the test says. */
    final List<Runnable> lookups = new ArrayList<>();

    ScreenTestHelper(Class<S> type, Class<? extends IntentService> manager, int dashboardRow) {
        this.type = type;
        this.manager = manager;
        this.dashboardRow = dashboardRow;
    }

    /** Opens the screen from its Dashboard row, as the user does, and hands the bound service what it starts. */
    void open() {
        Dashboard dashboard = Robolectric.setupActivity(Dashboard.class);
        dashboard.getListView().performItemClick(null, dashboardRow, dashboardRow);
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        // The tapped row must open this very screen class before the screen is built from that
        // intent.
        assertEquals(type.getName(), opened.getComponent().getClassName());
        // setup takes the screen through create, start and resume with the Dashboard's intent, as
        // a real launch would.
        controller = Robolectric.buildActivity(type, opened).setup();
        screen = controller.get();
        deliver(service, 0);
    }

    /**
     * Resets Robolectric's DataSource registry so sources made in one test do not carry into the
     * next.
     */
    @After
    public void forgetTags() {
        DataSource.reset();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    TextView row(int position) {
        // The position counts from the first visible child, not from the adapter's first row.
        return (TextView) screen.getListView().getChildAt(position).findViewById(android.R.id.text1);
    }

    int image(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        deliver(service, 0);
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver(service, 0);
    }

    /** Go to current track: with the second track playing, its row is selected wherever the list was; stopped, the toast. */
    void goesToTheCurrentTrack() {
        ListView list = screen.getListView();
        // Tapping row 1 plays the second track once deliver hands the start to the service. The
        // selection is then moved to 0, so the menu item has to bring it back to 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        deliver(service, 0);
        list.setSelection(0);
        menu(R.id.goto_current_track);
        assertEquals(1, list.getSelectedItemPosition());
        assertNull(ShadowToast.getLatestToast());
        // After stop there is no current track, so the same menu item shows a toast instead.
        menu(R.id.stop);
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Track info of the second row still loading when the screen is recreated while its manager
     * loads the playlist: a device shows the saved progress dialog again (Robolectric's activity
     * leaves that to the test), and the info follows.
     */
    void trackInfoRestoredWhileThePlaylistLoads() {
        contextItem(screen.getListView(), 1, "Track info");
        // Marks the manager's status as LOADING in the screen's PlaylistManager preferences before
        // the recreate.
        screen.getSharedPreferences(type.getName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        // recreate makes a new activity object, so screen is fetched again before any read.
        screen = controller.get();
        deliver(service, 0);
        screen.showDialog(3);
        idle(0);
        assertEquals("Track 2", dialogText(R.id.title_text));
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Lets the held track info lookups run to their end, and shows the outcome. */
    void finishLookups() {
        // Clearing stops a second call from running the same lookups again; idling then lets their
        // posted results reach the screen.
        lookups.forEach(Runnable::run);
        lookups.clear();
        idle(0);
    }

    Intent started(Class<?> service) {
        Intent intent;
        // Drains the screen's started services up to the first one for that class. Intents before
        // it are dropped, and null means none was started.
        while ((intent = shadowOf(screen).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName()))
                return intent;
        }
        return null;
    }

    String sharedText() {
        // Reads the share action started as an activity; reading it removes it from the started
        // list.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    Bundle saved() {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state;
    }

    boolean spinnerShown() {
        return saved().getBoolean("StartProgressWhenActionReady");
    }

    void fromManager(String broadcast, String status) {
        // Imitates a manager broadcast: the action is the screen class name, then
        // .PlaylistManager.broadcast., then the word, with the default category and the STATUS
        // extra. Idling delivers it to receivers.
        screen.sendBroadcast(new Intent(type.getName() + ".PlaylistManager.broadcast." + broadcast)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.STATUS", status));
        idle(0);
    }

    void runManager(Intent intent) {
        // Runs the screen's manager on the calling thread, then idles so its broadcasts reach the
        // screen.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        idle(0);
    }

    /** A started AudioService that every bindService of the app reaches. */
    static AudioService bindAudioService(final int trackMillis) {
        // Every MediaPlayer source reports trackMillis as its duration, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        AudioService service = Robolectric.setupService(AudioService.class);
        // Binding to the AudioService component returns this instance's binder, so the screens'
        // bindService calls reach this same service.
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
            // Only AudioService starts go to the service, and of those, a play action without
            // TRACK_INDEX is skipped as a bind. Every other intent is consumed and dropped.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())
                    && (intent.hasExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX")
                    || !service.getPlayAction().equals(intent.getAction())))
                service.onStartCommand(intent, 0, 1);
        }
        // With 0, only tasks already due run; a positive time also runs tasks posted up to that
        // far ahead.
        idle(millis);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Long-presses the row and taps the item with that title in the context menu; what it posts has not run yet. */
    static void contextItem(ListView list, int row, String title) {
        // getChildAt counts visible children, so the row is offset by the first visible position:
        // row 5 with row 3 first visible is child 2.
        list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
        idle(0);
        // The long press opens the context menu as the latest dialog; its list holds the item
        // titles.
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
