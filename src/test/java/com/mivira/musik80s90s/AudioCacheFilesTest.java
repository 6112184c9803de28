package com.mivira.musik80s90s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Cache files written and read back through the saver, loader and updater, as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private static final String P = "com.mivira.musik80s90s.";
    private static final String X = P + "extra.";
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";

    private Application app;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        begin();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** A fresh service, as after a restart once Host.reset has cleared the shared maps. */
    private void begin() {
        broadcasts = Host.record(P, "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED", "AudioCacheSaver.broadcast.ERROR",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private IntentService handOnNext(Class<? extends IntentService> type) throws Exception {
        Intent next = shadowOf(app).getNextStartedService();
        assertNotNull("nothing started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Host.handOn(next);
    }

    private void saveIfChanged() {
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        Host.idle();
    }

    private Intent last(String name) {
        return Host.last(broadcasts, P + name);
    }

    @Test
    public void savedCacheLoadsBackIntoFreshService() throws Exception {
        service.setCurrentCache("a.cache");
        handOnNext(AudioCacheLoader.class);
        assertEquals("a.cache", last("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(X + "FILENAME"));
        service.setItemStatus(A, CacheItem.Status.DOWNLOADED);
        service.setItemFlag(A, true);
        service.setItemPriority(A, 5);
        AudioCacheService.getCacheMap("a.cache").setCachePath(A, "/music/a.mp3");

        saveIfChanged();
        IntentService saver = handOnNext(AudioCacheSaver.class);

        assertTrue(app.getFileStreamPath("a.cache").exists());
        assertEquals("a.cache", last("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(shadowOf(saver).isForegroundStopped());
        saveIfChanged();
        assertNull(shadowOf(app).getNextStartedService());

        Host.reset();
        begin();
        service.setCurrentCache("a.cache");
        handOnNext(AudioCacheLoader.class);

        assertEquals("a.cache", last("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        CacheItem item = service.getItem(A);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.flag);
        assertEquals(5, item.priority);
        assertEquals("/music/a.mp3", item.path);
    }

    @Test
    public void changeMadeWhileSavingIsSavedNextTime() throws Exception {
        service.setCurrentCache("a.cache");
        handOnNext(AudioCacheLoader.class);
        service.setItemStatus(A, CacheItem.Status.DOWNLOADED);
        saveIfChanged();
        AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class).create().get();
        saver.onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        service.setItemStatus(A, CacheItem.Status.READY);
        Host.idle();
        assertEquals("a.cache", last("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));

        saveIfChanged();
        handOnNext(AudioCacheSaver.class);
    }

    @Test
    public void saverWithoutMapAndLoaderOfCorruptFileReportErrors() throws Exception {
        Host.handOn(new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "none.cache"));
        assertEquals("none.cache", last("AudioCacheSaver.broadcast.ERROR").getStringExtra(X + "FILENAME"));
        assertFalse(app.getFileStreamPath("none.cache").exists());

        try (FileOutputStream out = app.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        service.setCurrentCache("bad.cache");
        handOnNext(AudioCacheLoader.class);

        assertEquals("bad.cache", last("AudioCacheLoader.broadcast.ERROR").getStringExtra(X + "FILENAME"));
        assertNotNull(last("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void requestLoadMergesOtherFileOnceAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setItemPriority(A, 1);
        other.setItemPriority(B, 4);
        other.setCachePath(B, "/music/b.mp3");
        other.save(app, "other.cache");
        File otherFile = app.getFileStreamPath("other.cache");
        service.setCurrentCache("a.cache");
        handOnNext(AudioCacheLoader.class);
        service.setItemPriority(A, 9);

        service.requestLoad("other.cache");
        handOnNext(AudioCacheLoader.class);

        assertEquals("other.cache", last("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        AudioCacheMap current = AudioCacheService.getCacheMap("a.cache");
        assertEquals(4, current.getItem(B).priority);
        assertEquals("/music/b.mp3", service.getCachePath(B));
        assertEquals(9, service.getItem(A).priority);
        Host.await(() -> !otherFile.exists());
        assertFalse(otherFile.exists());
        service.requestLoad("other.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedThereAndAutoplays() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setItemPriority(A, 3);
        old.save(app, "old.cache");
        PendingIntent play = PendingIntent.getActivity(app, 0,
                new Intent(app, Audioplayer_1592133453_bae5c36edc.class), PendingIntent.FLAG_IMMUTABLE);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "FROM_URI", B)
                .putExtra(X + "TO_PATH", "/music/b.mp3")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "old.cache")
                .putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));
        Host.idle();
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED",
                shadowOf(app).peekNextStartedService().getAction());
        IntentService updater = handOnNext(AudioCacheUpdater.class);

        CacheItem item = AudioCacheMap.load(app, "old.cache").getItem(B);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.flag);
        assertEquals("/music/b.mp3", item.path);
        assertEquals(3, AudioCacheMap.load(app, "old.cache").getItem(A).priority);
        assertEquals("/music/b.mp3", last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        Intent played = shadowOf(app).getNextStartedActivity();
        assertNotNull("autoplay intent not sent", played);
        assertEquals(Audioplayer_1592133453_bae5c36edc.class.getName(), played.getComponent().getClassName());
        assertTrue(shadowOf(updater).isForegroundStopped());
    }
}
