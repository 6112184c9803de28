/*
 * Handles SET_DOWNLOADED in the background: it takes the map registered under the
 * AUDIO_CACHE_FILENAME extra, or loads it from that private file when none is registered, sets
 * KEY's path to PATH, flags it and marks it DOWNLOADED, and saves the map back to the same file.
 * It runs in the foreground with the shared cache notification while working and reports SAVED or
 * ERROR through FileDownloader.report, passing the request intent so its extras go back unchanged.
 */
package com.mivira.musik80s90s;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one, and reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivira.musik80s90s.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.mivira.musik80s90s.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivira.musik80s90s.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = AudioCacheMap.load(this, filename);
            map.setCachePath(key, intent.getStringExtra("com.mivira.musik80s90s.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        FileDownloader.report(this, "com.mivira.musik80s90s.AudioCacheUpdater.broadcast." + result, intent);
    }
}
