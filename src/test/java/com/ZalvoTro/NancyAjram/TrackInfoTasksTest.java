/*
 * Drives the three metadata tasks and checks what each hands its listener: MetadataLoadTask reads
 * asset descriptors, RemoteInfoTask reads a URL, and HtmlFetchTask parses a status page from a
 * local HTTP server. Tags are registered with the shadow retriever under the exact data source the
 * task will open. Every callback is appended to a list in arrival order. finish waits for the
 * background work and then drains the main looper, so assertions hold only after it returns.
 */
package com.ZalvoTro.NancyAjram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The three lookups behind "track info". Robolectric's retriever gives the tags registered for a
 * data source, as a device reads them from the file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<Object> delivered = new ArrayList<Object>();

    private final MetadataListener tags = new MetadataListener() {
        public void onMetadataLoaded(MetadataResult result) {
            delivered.add(result);
        }
    };

    /**
     * The 64 zero bytes give the descriptor a real file to open. The DataSource key uses the same
     * descriptor, offset 0 and length 64 as the AssetFileDescriptor, so the task's lookup finds
     * these tags only if it uses that same offset and length.
     */
    private AssetFileDescriptor trackWithTags(String artist) throws Exception {
        File file = File.createTempFile("track", ".wav");
        file.deleteOnExit();
        OutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        return afd;
    }

    /**
     * The task is passed as a raw AsyncTask so that one helper serves every task type.
     */
    private void finish(AsyncTask task) throws Exception {
        try {
            task.get();
        } catch (java.util.concurrent.CancellationException e) {
            // a task cancelled before it ran
        }
        // Results are delivered on the main looper, which stays paused in the test. Idling it runs
        // the pending callbacks, so the lists are filled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTagsReachTheListenerWhetherTheDescriptorIsWrappedOrBare() throws Exception {
        MetadataLoadTask wrapped = new MetadataLoadTask(tags);
        // The explicit array and the single argument below both reach the varargs parameter as a
        // one-element array, and both must give the same kind of result.
        wrapped.execute(new AssetFileDescriptor[] {trackWithTags("Wrapped")});
        finish(wrapped);
        MetadataLoadTask bare = new MetadataLoadTask(tags);
        bare.execute(trackWithTags("Bare"));
        finish(bare);

        assertEquals(2, delivered.size());
        MetadataResult first = (MetadataResult) delivered.get(0);
        assertEquals(Arrays.asList("Wrapped", "Album", "2001"),
                Arrays.asList(first.getArtist(), first.getAlbum(), first.getYear()));
        assertEquals("Bare", ((MetadataResult) delivered.get(1)).getArtist());
    }

    @Test
    public void unreadableAssetGivesTheEmptyResultAndACancelledTaskGivesNothing() throws Exception {
        AssetFileDescriptor broken = trackWithTags("Broken");
        // Registering an exception for the same data source makes the retriever fail. assertSame
        // then requires the task to deliver the shared empty instance, not a new object.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(broken.getFileDescriptor(), 0, 64), new IllegalArgumentException());
        MetadataLoadTask task = new MetadataLoadTask(tags);
        task.execute(broken);
        finish(task);
        assertEquals(1, delivered.size());
        assertSame(MetadataResult.empty(), delivered.get(0));

        MetadataLoadTask cancelled = new MetadataLoadTask(tags);
        cancelled.execute(trackWithTags("Cancelled"));
        // get() lets the background work finish first. cancel then marks the task cancelled while
        // its result still waits on the paused looper, and the count staying at 1 shows that the
        // listener is never called.
        cancelled.get();
        cancelled.cancel(true);
        finish(cancelled);
        assertEquals(1, delivered.size());
    }

    @Test
    public void remoteFileTagsReachTheListener() throws Exception {
        // The media framework reads the file from its URL; here the tags are registered for it.
        String url = "http://localhost/remote.mp3";
        // Only the album-artist tag is registered, yet getArtist must return "Band". This shows
        // that the remote path takes its artist from that key.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        RemoteInfoTask task = new RemoteInfoTask(tags);
        task.execute(new String[] {url});
        finish(task);

        MetadataResult result = (MetadataResult) delivered.get(0);
        assertEquals("Band", result.getArtist());
        assertEquals("1999", result.getYear());
    }

    /** Runs an HtmlFetchTask; an error is recorded as its code, after checking its URL. */
    private List<Object> fetchStatus(final String streamUrl) throws Exception {
        final List<Object> events = new ArrayList<Object>();
        // Each callback is appended to events in order, so a test can check both the error code
        // and the metadata that follows it.
        HtmlFetchTask task = new HtmlFetchTask(new PlaybackErrorListener() {
            public void onTrackResolved(StreamMetadata metadata) {
                events.add(metadata);
            }

            public void onTrackError(String url, int code) {
                assertEquals(streamUrl, url);
                events.add(code);
            }
        });
        task.execute(streamUrl);
        finish(task);
        return events;
    }

    /** Serves the given status and body at /7.html of a local server and fetches its status. */
    private List<Object> fetchStatusPage(final int status, final String body) throws Exception {
        // Port 0 lets the system choose a free port on loopback; the port is read back when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // The stream URL ends in ";stream.mp3", while the server answers only at /7.html. The
            // test therefore relies on the task deriving that page from the stream URL's host and
            // port.
            return fetchStatus("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamStatusPageIsParsed() throws Exception {
        // The six leading numbers become current 12, status 1, peak 40, max 100, unique 30 and
        // bitrate 128. Everything after the sixth comma is the title, so its own comma stays in
        // "Singer - Song, Live".
        List<Object> events = fetchStatusPage(200,
                "<html><head></head><body>12,1,40,100,30,128,Singer - Song, Live</body></html>");

        assertEquals(1, events.size());
        StreamMetadata metadata = (StreamMetadata) events.get(0);
        assertEquals("Singer - Song, Live", metadata.getSongTitle());
        assertEquals(Arrays.asList(12, 1, 40, 100, 30, 128), Arrays.asList(metadata.getCurrentListeners(),
                metadata.getStatus(), metadata.getPeakListeners(), metadata.getMaxListeners(),
                metadata.getUniqueListeners(), metadata.getBitrate()));
    }

    @Test
    public void badStatusPagesGiveTheirErrorCodeThenTheEmptyMetadata() throws Exception {
        // A page without the number list gives -1, and a 404 gives -3. In each case the error
        // callback comes first, followed by the empty metadata.
        assertEquals(Arrays.<Object>asList(-1, StreamMetadata.empty()),
                fetchStatusPage(200, "<html><body>Welcome</body></html>"));
        assertEquals(Arrays.<Object>asList(-3, StreamMetadata.empty()), fetchStatusPage(404, "Not found"));

        // Binding and then closing leaves a port with no listener, so the connection is refused
        // and the test expects -2.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        assertEquals(Arrays.<Object>asList(-2, StreamMetadata.empty()),
                fetchStatus("http://127.0.0.1:" + port + "/"));
    }
}
