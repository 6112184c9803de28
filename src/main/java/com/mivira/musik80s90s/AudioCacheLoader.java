/*
 * Loads a saved cache map in the background and registers it with AudioCacheService under the
 * FILENAME extra, which names both the private file and the registry key. The outcome goes out
 * through FileDownloader.report as LOADED, FILE_NOT_FOUND or ERROR, with the filename and the
 * request's MERGE_AND_DELETE flag echoed back (false when absent).
 */
package com.mivira.musik80s90s;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService and reports
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivira.musik80s90s.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.report(this, "com.mivira.musik80s90s.AudioCacheLoader.broadcast." + result,
                new Intent().putExtra(AudioCacheSaver.EXTRA_FILENAME, filename).putExtra(
                        EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
