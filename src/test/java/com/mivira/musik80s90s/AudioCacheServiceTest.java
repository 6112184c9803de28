/*
 * Runs the audio cache service under Robolectric against a local HTTP server that serves one fixed
 * block of random bytes, and checks its downloads, errors, cancel, delete, bound queries and
 * priority eviction. Before each test, setUp clears static state through Host, starts the server
 * and records the service's local broadcasts; tearDown stops the server and clears that state
 * again. Robolectric runs no started intent by itself, so the tests hand the started intents to
 * the downloader through Host and drain the main looper before checking the broadcasts and cache
 * items.
 */
package com.mivira.musik80s90s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** Download, cancel, delete and queries of the audio cache service and its downloader, as the host runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioCacheServiceTest.ShadowNetworkChecker.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the action, broadcast and extra names; X adds the extra segment, so X + "FROM_URI"
     * gives com.mivira.musik80s90s.extra.FROM_URI.
     */
    private static final String P = "com.mivira.musik80s90s.";
    private static final String X = P + "extra.";

    /** Reports a network whatever the machine has; the tests serve on 127.0.0.1 only. */
    @Implements(NetworkChecker.class)
    public static class ShadowNetworkChecker {
        @Implementation
        protected static boolean isAvailable() {
            return true;
        }
    }

    /**
     * Body served for every path except /missing, compared byte for byte with the cached file;
     * seeding the Random with 80 gives the same bytes on each run.
     */
    private final byte[] audio = new byte[40000];
    /**
     * Accept header of each request, in arrival order; copy-on-write because the server's handler
     * thread adds while the test thread reads.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Runs before anything registers, so receivers and cache maps left in static fields by an
        // earlier test don't leak in.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        new Random(80).nextBytes(audio);
        // Port 0 lets the system pick a free port; base is built later from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are labelled text/html so the service has a non-audio type to
            // reject; every other path is audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // Length -1 means no body, so the 404 response ends after its headers.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(audio);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Registered before the service is created, so no broadcast sent during create or a
        // download is missed.
        broadcasts = Host.record(P, "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "FileDownloader.broadcast.CANCELLED");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Host.reset();
    }

    /**
     * Delivers the intent straight to onStartCommand with start id 1, then drains the main looper
     * so anything posted there runs before returning.
     */
    private void start(String action, String uri) {
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(X + "FROM_URI", uri), 0, 1);
        Host.idle();
    }

    /**
     * Starts a download, then runs every intent started so far and any they start, so the
     * downloader has finished and reported back before the URI is returned.
     */
    private String download(String name) throws Exception {
        start("DOWNLOAD", base + name);
        Host.handOnStarted();
        return base + name;
    }

    private Intent last(String name) {
        return Host.last(broadcasts, P + name);
    }

    @Test
    public void downloadFetchesServedAudioOnceThenFindsItInCache() throws Exception {
        String uri = download("song.mp3");

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.flag);
        assertArrayEquals(audio, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(Collections.singletonList("audio/*"), accepts);
        assertEquals(uri, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertEquals(item.path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));

        start("DOWNLOAD", uri);
        // No queued started service means the cache hit launched no downloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(item.path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingOrHtmlResponseIsAnError() throws Exception {
        String missing = download("missing.mp3");
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertEquals("404 Not Found", last("AudioCache.broadcast.ERROR").getStringExtra(X + "FILE"));
        assertFalse(new File(service.getCachePath(missing)).exists());

        String page = download("page.html");
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(X + "FILE").contains("text/html"));
    }

    @Test
    public void cancelStopsQueuedDownload() throws Exception {
        String uri = base + "song.mp3";
        // After start the item is only QUEUED, because no started intent has been run yet.
        start("DOWNLOAD", uri);
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
        service.cancelDownload(uri);
        // The service started the download intent first and the cancel intent second; handing the
        // cancel to a downloader before the download lets that instance drop the queued work, so
        // the server sees no request.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        IntentService downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(cancel, 0, 1);

        Host.handOn(downloader, download);

        assertEquals(uri, last("FileDownloader.broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertTrue(accepts.isEmpty());
    }

    @Test
    public void deleteRemovesFileAndClearsItem() throws Exception {
        String uri = download("song.mp3");
        File file = new File(service.getCachePath(uri));

        start("DELETE", uri);
        // Deletion ends on a worker thread, so the looper is pumped, for at most ten seconds,
        // until the file is gone and the item is back to READY.
        Host.await(() -> !file.exists() && service.getItem(uri).status == CacheItem.Status.READY);

        assertFalse(file.exists());
        assertFalse(service.getItem(uri).flag);
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertEquals(uri, last("AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String uri = download("song.mp3");

        // The service is destroyed right after the delete starts, to check that the worker's
        // DELETED broadcast still arrives.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 1);
        service.onDestroy();
        Host.await(() -> broadcasts.stream().anyMatch(b -> b.getAction().equals(P + "AudioCache.broadcast.DELETED")));

        assertEquals(uri, last("AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersForDownloadedItem() throws Exception {
        String uri = download("song.mp3");

        // onBind returns a ServiceBinder whose getService hands back this very instance.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();

        assertSame(service, bound);
        assertTrue(bound.isCached(uri) && bound.isDownloaded(uri));
        assertFalse(bound.isCached(base + "other.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(uri).status);
        String path = bound.getCachePath(uri);
        assertEquals(path, bound.getCacheFilePath(uri));
        assertTrue(new File(path).delete());
        // With its file deleted, getCacheFilePath gives an empty string for the item, where before
        // it matched getCachePath.
        assertEquals("", bound.getCacheFilePath(uri));
    }

    /**
     * Creates an empty file in the app's cache dir, records it as the URI's cache path and sets
     * its priority; createNewFile fails if such a file is still there.
     */
    private File put(AudioCacheMap map, String uri, int priority) throws IOException {
        File file = new File(app.getCacheDir(), uri + ".mp3");
        assertTrue(file.createNewFile());
        map.setCachePath(uri, file.getPath());
        map.setItemPriority(uri, priority);
        return file;
    }

    @Test
    public void fullMapDropsLowestPriorityOldestFirstAndDeletesItsFile() throws Exception {
        List<String> dropped = new ArrayList<>();
        // Capacity 3, with a listener that records uri, path and success for each drop.
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, success) -> dropped.add(uri + " " + path + " " + success));
        File a = put(map, "a", 1);
        File b = put(map, "b", 0);
        File c = put(map, "c", 0);

        // Adding d to a full map of a(1), b(0), c(0): the lowest priority 0 is held by b and c, b
        // came first, so b is dropped and its file deleted with success true.
        map.setItemPriority("d", 1);

        assertEquals(Collections.singletonList("b " + b.getPath() + " true"), dropped);
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists());

        // The same map becomes the service's current cache; adding e at priority 2 overfills a(1),
        // c(0), d(1), so c, the lowest, is evicted and reported by a DELETED broadcast.
        AudioCacheService.putCacheMap("small.cache", map);
        service.setCurrentCache("small.cache");
        service.setItemPriority("e", 2);
        Host.idle();

        assertFalse(c.exists());
        assertFalse(service.isCached("c"));
        assertTrue(service.isCached("a") && service.isCached("e"));
        assertEquals("c", last("AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(c.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        // The map's own listener still holds only b's drop; c's eviction through the service added
        // nothing to it.
        assertEquals(1, dropped.size());
    }
}
