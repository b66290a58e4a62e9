/*
 * Robolectric tests of AudioCacheService against a local HttpServer. They cover the download
 * status sequence and the broadcasts with their extras, cache hits, cancelling mid-body, and
 * delete online, offline and when deletion fails. They also cover overwrite, saving and reloading
 * the cache file, binder store calls, and HTML or 404 replies. Each command goes through
 * onStartCommand, which starts an IntentService; the test takes that intent and runs its
 * onHandleIntent on the test thread.
 */
package com.valralin.mbts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valralin.mbts.CacheItem.Status;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * B prefixes broadcast actions and X prefixes extra keys.
     */
    private static final String B = "com.valralin.mbts.AudioCache.broadcast.";
    private static final String X = "com.valralin.mbts.extra.";
    /**
     * The file name that SAVE_CACHE reports and LOAD_CACHE is sent by default.
     */
    private static final String CACHE_FILE = "com.valralin.mbts_cache.dat";
    /**
     * Every reply carries this body, and a finished download must leave exactly these bytes on
     * disk.
     */
    private static final byte[] BODY = "ID3 served audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds slow replies open until counted down, either by the cancel test or by stopServer.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base, song;

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the server pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The endpoints give a normal audio reply, a slow one, an HTML content type and a 404.
        server.createContext("/song.mp3", ex -> reply(ex, 200, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> reply(ex, 200, "audio/mpeg", true));
        server.createContext("/page", ex -> reply(ex, 200, "text/html", false));
        server.createContext("/gone.mp3", ex -> reply(ex, 404, "audio/mpeg", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        song = base + "/song.mp3";
    }

    @After
    public void stopServer() {
        // Releasing first keeps a slow handler from waiting its full 5 seconds while the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    // A slow reply sends part of the body, then waits to be released.
    private void reply(HttpExchange ex, int code, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Length 0 selects chunked transfer so the slow body can stay open with no fixed size; the
        // other replies send exactly BODY.length bytes, even the 404.
        ex.sendResponseHeaders(code, slow ? 0 : BODY.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(BODY);
            out.flush();
            // The flush sends the first part so the downloader writes some bytes; if the latch
            // times out after 5 seconds the second part is skipped.
            if (slow && release.await(5, TimeUnit.SECONDS)) {
                out.write(BODY);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
        }
    }

    private static AudioCacheService service() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Sends an action with FROM_URI and AUTOPLAY set, then returns the next service intent
     * started, or null when none was started, as on a cache hit.
     */
    private Intent command(AudioCacheService service, String action, String uri) {
        service.onStartCommand(new Intent("com.valralin.mbts.AudioCache.action." + action)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true), 0, 1);
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Only the intent's component name tells the class, so onHandleIntent is found and called
     * through reflection on a freshly created service.
     */
    private static void handle(Intent intent) throws Exception {
        Class<? extends IntentService> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // getDeclaredMethod looks only at the subclass itself, where onHandleIntent is
        // implemented.
        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until done holds or 5 seconds of nanoTime pass, and returns the final
     * check so callers can assert on it.
     */
    private static boolean poll(BooleanSupplier done) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            idle();
        }
        return done.getAsBoolean();
    }

    /**
     * Returns the latest broadcast with this action, or null; later matches overwrite earlier
     * ones.
     */
    private Intent sent(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    /**
     * A first DOWNLOAD fetches the file and reports three statuses in order; a second one finds it
     * cached.
     */
    @Test
    public void downloadFetchesThenFindsInCache() throws Exception {
        AudioCacheService service = service();
        StringBuilder seen = new StringBuilder();
        // The listener collects each status as it is reported, separated by spaces.
        service.setListener((uri, status) -> seen.append(status).append(' '));

        handle(command(service, "DOWNLOAD", song));

        assertEquals("QUEUED DOWNLOADING DOWNLOADED ", seen.toString());
        String path = service.getPath(song);
        assertEquals(path, sent(B + "DOWNLOADING").getStringExtra(X + "TO_PATH"));
        assertEquals(path, sent(B + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(sent(B + "DOWNLOADED").getBooleanExtra(X + "AUTOPLAY", false));
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));

        // A repeat DOWNLOAD of a downloaded URI starts no service and answers ALREADY_IN_CACHE
        // with the same path.
        assertNull(command(service, "DOWNLOAD", song));
        assertEquals(path, sent(B + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void cancelRemovesPartialFile() throws Exception {
        AudioCacheService service = service();
        String uri = base + "/slow.mp3";
        Intent job = command(service, "DOWNLOAD", uri);
        File file = new File(service.getPath(uri));
        // The downloader is built from the queued job so it can be run and then cancelled.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, job).create().get();
        // It runs on its own thread because the slow reply blocks it mid-body.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Waits until the download has begun writing the partial file.
        assertTrue(poll(() -> service.getStatus(uri) == Status.DOWNLOADING && file.length() > 0));

        // The cancel arrives as a started service intent; handing it to the same running
        // downloader with start id 2 lets it reach the active job.
        service.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the slow reply finish so the worker is not left blocked on the socket.
        release.countDown();
        worker.join(5000);

        assertFalse(worker.isAlive());
        // Idling delivers the status update the worker posted before the status is checked.
        idle();
        assertEquals(Status.CANCELLED, service.getStatus(uri));
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = service();
        handle(command(service, "DOWNLOAD", song));
        File file = new File(service.getPath(song));

        // The returned intent is not run here; the test polls until the service itself broadcasts
        // DELETED.
        command(service, "DELETE", song);

        assertTrue(poll(() -> sent(B + "DELETED") != null));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(song));
    }

    /**
     * Makes ConnectivityChecker report no connection, so deletion is tested without a network.
     */
    @Implements(ConnectivityChecker.class)
    public static class ShadowOffline {
        @Implementation
        protected static boolean isConnected() {
            return false;
        }
    }

    /**
     * Writes a small "old" file at the generated path and records it as the song's downloaded
     * copy, without any fetch.
     */
    private File cachedFile(AudioCacheService service) throws IOException {
        File file = new File(service.generatePath(song));
        // mkdirs returns false when the folder already exists, so either outcome passes.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        Files.write(file.toPath(), "old".getBytes());
        service.setPath(song, file.getPath());
        service.setDownloaded(song, true);
        return file;
    }

    /**
     * instrumentedPackages lets the shadow replace a class from the app's own package.
     */
    @Test
    @Config(shadows = ShadowOffline.class, instrumentedPackages = "com.valralin.mbts")
    public void deleteWorksOffline() throws Exception {
        AudioCacheService service = service();
        File file = cachedFile(service);

        command(service, "DELETE", song);

        assertTrue(poll(() -> sent(B + "DELETED") != null));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(song));
    }

    @Test
    public void overwriteDownloadReplacesCachedFile() throws Exception {
        AudioCacheService service = service();
        File file = cachedFile(service);

        // OVERWRITE must fetch again even though the song is already marked downloaded.
        service.onStartCommand(new Intent("com.valralin.mbts.AudioCache.action.DOWNLOAD")
                .putExtra(X + "FROM_URI", song).putExtra(X + "OVERWRITE", true), 0, 1);
        handle(shadowOf(app).getNextStartedService());

        // The "old" contents must be replaced by the served body at the same path.
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void saveThenLoadKeepsEveryItem() throws Exception {
        AudioCacheService saved = service();
        saved.setPath("a", "/music/a.mp3");
        saved.setDownloaded("a", true);
        saved.setStatus("a", Status.DOWNLOADED);
        // "b" has only a status, with no path or downloaded flag, so the round trip also covers
        // entries that leave fields unset.
        saved.setStatus("b", Status.ERROR);

        handle(command(saved, "SAVE_CACHE", null));
        assertEquals(CACHE_FILE, sent(B + "SAVED").getStringExtra(X + "FILENAME"));

        AudioCacheService loaded = service();
        // queueFile starts a load service, which is run next.
        loaded.queueFile(CACHE_FILE);
        handle(shadowOf(app).getNextStartedService());

        assertEquals(CACHE_FILE, sent(B + "LOADED").getStringExtra(X + "FILENAME"));
        for (String uri : new String[] {"a", "b"}) {
            assertEquals(saved.getPath(uri), loaded.getPath(uri));
            assertEquals(saved.getStatus(uri), loaded.getStatus(uri));
            assertEquals(saved.isDownloaded(uri), loaded.isDownloaded(uri));
        }
    }

    @Test
    public void boundServiceAnswersStoreCalls() {
        AudioCacheService service = service();
        // onBind hands back a ServiceBinder whose service is used as an AudioCacheStore.
        AudioCacheStore store = (AudioCacheStore) ((ServiceBinder<?>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();

        // The job is queued but not run, so the store must already report QUEUED and the path it
        // assigned.
        Intent job = command(service, "DOWNLOAD", song);

        assertTrue(store.contains(song));
        assertFalse(store.isDownloaded(song));
        assertEquals(Status.QUEUED, store.getStatus(song));
        assertEquals(Status.QUEUED, store.getItem(song).status);
        // The queued job's TO_PATH is the same path the store returns.
        assertEquals(job.getStringExtra(X + "TO_PATH"), store.getPath(song));
        assertEquals(song, sent(B + "STATUS_CHANGE").getStringExtra(X + "FILE"));
        assertEquals("QUEUED", sent(B + "STATUS_CHANGE").getStringExtra(X + "STATUS"));
    }

    @Test
    public void htmlReplyAndHttpErrorEndAsError() throws Exception {
        AudioCacheService service = service();
        for (String uri : new String[] {base + "/page", base + "/gone.mp3"}) {
            // Clearing old broadcasts makes sent find only this URI's ERROR.
            shadowOf(app).clearBroadcastIntents();
            handle(command(service, "DOWNLOAD", uri));

            // The URI in each message shows which of the two cases failed.
            assertEquals(uri, Status.ERROR, service.getStatus(uri));
            assertNotNull(uri, sent(B + "ERROR"));
            assertFalse(uri, new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void deleteFailureReportsUnableToDelete() {
        AudioCacheService service = service();
        // A directory that still holds a file is used as the cached path, so deleting it must
        // fail.
        File dir = new File(service.getCachePath(), "busy");
        assertTrue(new File(dir, "inner").mkdirs());
        // Marks the song as downloaded at that directory so that DELETE acts on it.
        service.setPath(song, dir.getPath());
        service.setDownloaded(song, true);

        command(service, "DELETE", song);

        // The error message must name the path, and the directory must remain.
        assertTrue(poll(() -> sent(B + "ERROR") != null));
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
                sent(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(dir.exists());
    }

    @Test
    public void loadOfMissingFileReportsError() throws Exception {
        AudioCacheService service = service();
        // With no saved cache file, LOAD_CACHE still names the default file, and handling it must
        // broadcast ERROR.
        Intent load = command(service, "LOAD_CACHE", null);
        assertEquals(CACHE_FILE, load.getStringExtra(X + "FILENAME"));

        handle(load);

        assertNotNull(sent(B + "ERROR"));
    }
}
