/*
 * Robolectric tests of the Audio268505 activity. They check that it starts playlist work through
 * Audio268505_PlaylistManager intents, and that tapping a track opens a dialog. For a stream track
 * the dialog shows figures fetched from a local server's /7.html page. For a tagged asset it shows
 * tags read through shadowed MediaMetadataRetriever data, and for any other type only the title
 * and description. Bad pages or an unreachable server must instead end in a toast once the timeout
 * passes. Helpers run each started service intent synchronously and drive the main looper by hand.
 */
package com.valralin.mbts;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio268505Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last dot-separated segment of each service action that start() ran, in order.
     */
    private final List<String> actions = new ArrayList<>();
    private HttpServer server;
    /**
     * The body served for /7.html. It is volatile because the server's handler thread reads it
     * while the test thread changes it between clicks.
     */
    private volatile String page;

    @Before
    public void resetPlaylist() {
        // Clears the manager's current playlist so each test's activity begins without one and
        // must ask for a load.
        Audio268505_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void cleanUp() {
        // Drops the file-descriptor transform that fileTrackShowsItsTags installs, so it cannot
        // affect later tests.
        DataSource.reset();
        // Only tests that called serve() have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * On the first launch the playlist must be loaded and then expanded, listing the shipped
     * titles from R.array.Audio268505_titles.
     */
    @Test
    public void listsShippedTracksThenSavedPlaylist() {
        final List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.Audio268505_titles));
        final Audio268505 first = start();
        assertEquals(app.getString(R.string.Audio268505_activity_title), first.getTitle().toString());
        assertEquals(Arrays.asList("LOAD", "EXPAND"), actions);
        assertEquals(shipped, titles(first));

        // Clearing the in-memory playlist forces the second launch to load again; this time LOAD
        // alone yields the same titles, with no EXPAND step.
        Audio268505_PlaylistManager.setCurrentPlaylist(null);
        actions.clear();
        final Audio268505 second = start();
        assertEquals(Arrays.asList("LOAD"), actions);
        assertEquals(shipped, titles(second));
    }

    @Test
    public void streamTrackShowsSongTitleAndFigures() throws Exception {
        // Figures in StreamTrackInfo field order: current 5, status 1, peak 9, max 100, unique 7,
        // bitrate 128, title "Song A". These give the expected "5 of 100 (peak 9, unique 7)" and
        // "128 kbps".
        page = "<html><body>5,1,9,100,7,128,Song A</body></html>";
        final Audio268505 activity = start();
        // Replaces the list with one stream track aimed at the port serve() bound.
        showTrack("stream", "http://127.0.0.1:" + serve() + "/");
        clickFirstRow(activity);
        assertEquals("BTS Radio\nSong A\nListeners: 5 of 100 (peak 9, unique 7)\nBitrate: 128 kbps\n"
                + "The live stream.", dialog2Message());
    }

    @Test
    public void fileTrackShowsItsTags() throws Exception {
        // Robolectric keys shadow metadata by data source; mapping each descriptor to "asset@"
        // plus its offset builds the same key TrackInfo.fromAsset will pass.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio268505/track_1.mp3")) {
            // The offset of track_1.mp3 inside the packaged assets makes the key match only that
            // file.
            final DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist A");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album B");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2017");
        }
        // The expected text is the title, then artist, album and year, then the description.
        clickFirstRow(start());
        assertEquals("Track 1\nArtist A\nAlbum B\n2017\nThe first track.", dialog2Message());
    }

    @Test
    public void otherTrackTypeShowsTitleAndDescription() throws Exception {
        final Audio268505 activity = start();
        // Type "url" takes neither the status page nor the tag path, so no server is needed here.
        showTrack("url", "http://127.0.0.1/");
        clickFirstRow(activity);
        assertEquals("BTS Radio\nThe live stream.", dialog2Message());
    }

    @Test
    public void badHtmlOrNoServerEndsInToast() throws Exception {
        final Audio268505 activity = start();
        showTrack("stream", "http://127.0.0.1:" + serve() + "/");
        // One page lacks the figures line and one has an empty title; each must be recorded as bad
        // and end in the timeout toast.
        final String[] pages = {"<html><body>no status line</body></html>", "<html><body>0,0,0,32,0,0,</body></html>"};
        for (int i = 0; i < pages.length; i++) {
            final String html = pages[i];
            page = html;
            clickFirstRow(activity);
            // Waits until the activity has recorded this exact page as bad HTML, which proves the
            // fetch reached the server.
            await(() -> html.equals(activity.lastBadHtml));
            // ShadowToast counts every toast shown in the test, so the expected count grows 1,
            // then 2.
            assertToastAfterTimeout(i + 1);
        }
        final int closedPort;
        // Binding port 0 and then closing the socket leaves a loopback port with nothing
        // listening, so the next fetch cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        showTrack("stream", "http://127.0.0.1:" + closedPort + "/");
        clickFirstRow(activity);
        // The third toast comes from the connection failure.
        assertToastAfterTimeout(3);
    }

    /**
     * Builds and shows the activity. It then runs each service intent the activity started,
     * recording its action segment (".../LOAD" gives "LOAD"), and caps the loop at 10 rounds so a
     * service that keeps starting work cannot spin forever.
     */
    private Audio268505 start() {
        final Audio268505 activity = Robolectric.buildActivity(Audio268505.class).setup().get();
        idle();
        Intent intent;
        for (int i = 0; i < 10 && (intent = shadowOf(app).getNextStartedService()) != null; i++) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // Calls onHandleIntent directly on the test thread, then idles so that anything the
            // service posted runs before the next intent is read.
            Robolectric.buildIntentService(Audio268505_PlaylistManager.class, intent).create().get()
                    .onHandleIntent(intent);
            idle();
        }
        return activity;
    }

    /**
     * Serves /7.html on a free loopback port and returns that port.
     */
    private int serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // The page is read on each request, so a test can change the reply between clicks.
            final byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    // Lists one track, the shipped stream's title and description with this type and url.
    private void showTrack(String type, String url) {
        final List<AudioItem> tracks = Audio268505_PlaylistManager.getCurrentPlaylist().tracks;
        // The stream is taken as the last shipped track.
        final AudioItem stream = tracks.get(tracks.size() - 1);
        final Playlist playlist = new Playlist("Audio268505", "Test");
        playlist.tracks.add(new AudioItem(url, stream.title, stream.description, type));
        Audio268505_PlaylistManager.setCurrentPlaylist(playlist);
        // Sends the manager's loaded broadcast so the activity rebuilds its list from the new
        // current playlist.
        app.sendBroadcast(new Intent("com.valralin.mbts.Audio268505.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    private static void clickFirstRow(Audio268505 activity) {
        // performItemClick returns false when no click listener is set, so the assertion also
        // checks that one exists.
        assertTrue(shadowOf(activity.playlistView).performItemClick(0));
    }

    /**
     * Each row's text comes from String.valueOf of its adapter item.
     */
    private static List<String> titles(Audio268505 activity) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.playlistView.getCount(); i++) {
            titles.add(String.valueOf(activity.playlistView.getItemAtPosition(i)));
        }
        return titles;
    }

    // Waits for dialog 2, checks that the timeout toast was cancelled, and returns the dialog's text.
    private static String dialog2Message() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Twenty seconds of looper time runs any pending timeout; a toast count of 0 means none
        // fired after the dialog appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(0, ShadowToast.shownToastCount());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The expected count is cumulative across the test, since the shadow keeps every toast shown
     * so far.
     */
    private void assertToastAfterTimeout(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(count, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls in real time for up to 5 seconds, because server and background work finish on other
     * threads; each round sleeps 10 ms and idles the main looper.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The sleep gives other threads time to run before the next check.
            Thread.sleep(10);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
