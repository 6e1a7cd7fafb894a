/*
 * Drives the playlist managers as IntentServices run on the test thread, and reads their results
 * from the broadcasts they send. Each screen's manager expands its own track arrays and saves them
 * to a JSON file, then loads that file, and the loaded copy must match. Other tests cover load
 * failures and a podcast feed served by a local HTTP server, expanded through TestManager, whose
 * resources come from the static arrays field. broadcasts() drains the recorded broadcasts, so
 * each assertion sees only what happened since the previous one.
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extra keys the managers read and write, joined with names such as FILENAME or
     * STATUS.
     */
    private static final String EXTRA = "com.ZalvoTro.NancyAjram.PlaylistManager.extra.";
    /**
     * Three items: the first has an enclosure, a description and a pubDate; the middle has no
     * enclosure and so yields no track; the last has only an enclosure. The channel title and
     * author become every track's album and artist.
     */
    private static final String FEED = "<rss><channel><title>Talks</title><author>A. Speaker</author>"
            + "<item><title>One</title><description>First</description><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notice</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\"/></item></channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created by the first serve call and shared by every path served in that test; null when the
     * test serves nothing.
     */
    private HttpServer server;

    /** The arrays handed to the manager; the test's own in place of a screen's. */
    static String[][] arrays;

    /** A manager whose resources hold the test's arrays under the ids 1 to 4. */
    public static class TestManager extends Audio119517_PlaylistManager {
        /**
         * Ids map to rows of arrays as id minus one, so the expand's ids 1, 2, 3 and 4 read files,
         * titles, descriptions and types. Any other id throws ArrayIndexOutOfBoundsException. The
         * real assets, metrics and configuration are reused, so everything but string arrays
         * behaves as before.
         */
        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    private String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port on the loopback address; the returned URL
            // reads that port back and appends the path.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        // The length is sent before the body, so the client reads exactly data.length bytes;
        // closing the stream ends the exchange.
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static Intent action(String screen, String action) {
        // For example, action("119517", "LOAD") gives the action ending in
        // Audio119517.PlaylistManager.action.LOAD.
        return new Intent("com.ZalvoTro.NancyAjram.Audio" + screen + ".PlaylistManager.action." + action);
    }

    private static Intent load(String screen, String filename) {
        return action(screen, "LOAD").putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Packs the four array resource ids in the order files, titles, descriptions, types, and asks
     * for the result to be saved to the screen's playlist file. That is why a good expand
     * broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
     */
    private static Intent expand(String screen, int files, int titles, int descriptions, int types) {
        return action(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Builds a new service, creates it and runs the intent on the calling thread, then returns
     * that instance so a test can use it as its Context.
     */
    private static <T extends IntentService> T handle(Class<T> manager, Intent intent) {
        return Robolectric.buildIntentService(manager, intent).create().handleIntent().get();
    }

    /** The broadcasts sent so far, each as its last action word and its status, if any. */
    private List<String> broadcasts() {
        List<String> result = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending .PLAYLIST_NOT_LOADED with status STALE becomes
            // "PLAYLIST_NOT_LOADED STALE"; with no status, only the word is kept.
            result.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        // Clearing makes each call return only the broadcasts sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return result;
    }

    private static Playlist skeleton(String screen) {
        // A playlist with an id and the AUTOMATIC source but no tracks; the expand fills it from
        // the arrays.
        return new PlaylistBuilder(RuntimeEnvironment.getApplication()).setId("Audio" + screen + "/playlist")
                .setSource(PlaylistSource.AUTOMATIC).build();
    }

    /** The tracks as "uri|title|description|type|album|artist|year" lines. */
    private static List<String> tracks(Playlist playlist) {
        List<String> result = new ArrayList<String>();
        for (AudioItem item : playlist.getTracks())
            result.add(item.getUri() + "|" + item.getTitle() + "|" + item.getDescription() + "|"
                    + item.getTrackType() + "|" + item.getAlbum() + "|" + item.getArtist() + "|" + item.getYear());
        return result;
    }

    /** After an expand and save and a load, the loaded playlist is a new copy of the expanded one. */
    private void assertRoundTrip(String screen, Playlist expanded, Playlist loaded) {
        // Drains the broadcasts, so this must run right after the expand and the load it checks.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts().toString());
        assertNotSame(expanded, loaded);
        // Every screen's arrays give the same two asset tracks, with no album, artist or year.
        assertEquals("[track1.wav|Track 1|A short tone.|ASSET|null|null|null, "
                + "track2.wav|Track 2|A higher short tone.|ASSET|null|null|null]", tracks(loaded).toString());
        assertEquals(tracks(expanded), tracks(loaded));
        assertEquals("Audio" + screen, loaded.getFolder());
        assertEquals(PlaylistSource.AUTOMATIC, loaded.getSource());
    }

    @Test
    public void audio119509ManagerExpandsSavesAndLoads() {
        // The manager works on the static current playlist, so it is set before the expand and
        // read back after each step; the load replaces it with a new object.
        Audio119509_PlaylistManager.setCurrentPlaylist(skeleton("119509"));
        handle(Audio119509_PlaylistManager.class, expand("119509", R.array.Audio119509_track_files,
                R.array.Audio119509_track_titles, R.array.Audio119509_track_descriptions, R.array.Audio119509_track_types));
        Playlist expanded = Audio119509_PlaylistManager.getCurrentPlaylist();
        handle(Audio119509_PlaylistManager.class, load("119509", "Audio119509_playlist.json"));
        assertRoundTrip("119509", expanded, Audio119509_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void audio119517ManagerExpandsSavesAndLoads() {
        Audio119517_PlaylistManager.setCurrentPlaylist(skeleton("119517"));
        handle(Audio119517_PlaylistManager.class, expand("119517", R.array.Audio119517_track_files,
                R.array.Audio119517_track_titles, R.array.Audio119517_track_descriptions, R.array.Audio119517_track_types));
        Playlist expanded = Audio119517_PlaylistManager.getCurrentPlaylist();
        handle(Audio119517_PlaylistManager.class, load("119517", "Audio119517_playlist.json"));
        assertRoundTrip("119517", expanded, Audio119517_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void audio119524ManagerExpandsSavesAndLoads() {
        Audio119524_PlaylistManager.setCurrentPlaylist(skeleton("119524"));
        handle(Audio119524_PlaylistManager.class, expand("119524", R.array.Audio119524_track_files,
                R.array.Audio119524_track_titles, R.array.Audio119524_track_descriptions, R.array.Audio119524_track_types));
        Playlist expanded = Audio119524_PlaylistManager.getCurrentPlaylist();
        handle(Audio119524_PlaylistManager.class, load("119524", "Audio119524_playlist.json"));
        assertRoundTrip("119524", expanded, Audio119524_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void audio119531ManagerExpandsSavesAndLoads() {
        Audio119531_PlaylistManager.setCurrentPlaylist(skeleton("119531"));
        handle(Audio119531_PlaylistManager.class, expand("119531", R.array.Audio119531_track_files,
                R.array.Audio119531_track_titles, R.array.Audio119531_track_descriptions, R.array.Audio119531_track_types));
        Playlist expanded = Audio119531_PlaylistManager.getCurrentPlaylist();
        handle(Audio119531_PlaylistManager.class, load("119531", "Audio119531_playlist.json"));
        assertRoundTrip("119531", expanded, Audio119531_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void audio119534ManagerExpandsSavesAndLoads() {
        Audio119534_PlaylistManager.setCurrentPlaylist(skeleton("119534"));
        handle(Audio119534_PlaylistManager.class, expand("119534", R.array.Audio119534_track_files,
                R.array.Audio119534_track_titles, R.array.Audio119534_track_descriptions, R.array.Audio119534_track_types));
        Playlist expanded = Audio119534_PlaylistManager.getCurrentPlaylist();
        handle(Audio119534_PlaylistManager.class, load("119534", "Audio119534_playlist.json"));
        assertRoundTrip("119534", expanded, Audio119534_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadTellsWhyNothingWasLoaded() throws IOException {
        Audio119517_PlaylistManager.setCurrentPlaylist(skeleton("119517"));
        handle(Audio119517_PlaylistManager.class, action("119517", "SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        File old = app.getFileStreamPath("old.json");
        // Backdates the saved file by 25 hours (90,000,000 ms), which the following load reports
        // as STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        // Each load below adds one broadcast: the old file gives STALE, the missing file NOT_FOUND
        // and the file that is not JSON ERROR_LOADING. The last load gives an ERROR broadcast
        // instead of PLAYLIST_NOT_LOADED.
        handle(Audio119517_PlaylistManager.class, load("119517", "old.json"));
        handle(Audio119517_PlaylistManager.class, load("119517", "none.json"));
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        handle(Audio119517_PlaylistManager.class, load("119517", "bad.json"));
        handle(Audio119517_PlaylistManager.class, load("119517", ""));
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, "
                + "PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR ERROR_LOADING]", broadcasts().toString());
        // The last status stays readable through getStatus after the service has finished.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio119517_PlaylistManager.getStatus(app));
    }

    @Test
    public void podcastFeedExpandsIntoItsEnclosures() throws IOException {
        // The handler runs on the server's own thread while the manager waits for the feed.
        String feed = serve("/feed", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, FEED);
            }
        });
        // Row one is an asset; row two is the feed's URL with type podcast_feed. The expand keeps
        // the asset and puts the feed's tracks in place of the feed's row.
        arrays = new String[][] {{"track1.wav", feed}, {"Track 1", "Talks"}, {"A tone.", "A feed."},
                {"asset", "podcast_feed"}};
        TestManager.setCurrentPlaylist(skeleton("119517"));
        TestManager manager = handle(TestManager.class, expand("119517", 1, 2, 3, 4));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        // isExpandable takes the types id before the files id. The test's arrays hold a
        // podcast_feed row, while the Audio119509 arrays hold only assets.
        assertTrue(Playlist.isExpandable(manager, 4, 1));
        assertFalse(Playlist.isExpandable(app, R.array.Audio119509_track_types, R.array.Audio119509_track_files));
        // The Notice item, having no enclosure, yields no row. One takes its year from its
        // pubDate; Two has no pubDate or description, so both read null.
        assertEquals("[track1.wav|Track 1|A tone.|ASSET|null|null|null, "
                + "http://127.0.0.1/one.mp3|One|First|REMOTE_FILE|Talks|A. Speaker|2024, "
                + "http://127.0.0.1/two.mp3|Two|null|REMOTE_FILE|Talks|A. Speaker|null]",
                tracks(TestManager.getCurrentPlaylist()).toString());
    }

    @Test
    public void unreadableFeedAndCancelStopTheExpand() throws IOException {
        final Intent cancel = action("119517", "CANCEL");
        // A one-element holder lets the handler reach the instance that is built only later.
        final TestManager[] manager = new TestManager[1];
        String missing = serve("/missing", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 404, "no feed here");
            }
        });
        String slow = serve("/slow", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Sends CANCEL, with start id 2, to the same manager from the server thread while
                // its expand waits on this reply, then answers normally.
                manager[0].onStartCommand(cancel, 0, 2);
                reply(exchange, 200, FEED);
            }
        });
        arrays = new String[][] {{missing}, {"Talks"}, {"A feed."}, {"podcast_feed"}};
        TestManager.setCurrentPlaylist(skeleton("119517"));
        // The feed URL answers 404, so the expand broadcasts only ERROR with ERROR_EXPANDING, and
        // no EXPANDED or SAVED.
        handle(TestManager.class, expand("119517", 1, 2, 3, 4));
        assertEquals("[ERROR ERROR_EXPANDING]", broadcasts().toString());

        // Reuses the same arrays and changes only the feed URL.
        arrays[0][0] = slow;
        // Built without an intent and fed directly, so the expand and the load both run on this
        // one instance, the one the cancel reaches; handle() would build a new instance each time.
        manager[0] = Robolectric.buildIntentService(TestManager.class).create().get();
        manager[0].onHandleIntent(expand("119517", 1, 2, 3, 4));
        // The cancel still holds for the next intent: the load reports CANCELLED_LOADING too.
        manager[0].onHandleIntent(load("119517", "Audio119517_playlist.json"));
        assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]", broadcasts().toString());
    }
}
