package com.mivira.musik80s90s;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time and reports each step through local
 * broadcasts that carry the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivira.musik80s90s.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.mivira.musik80s90s.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.mivira.musik80s90s.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivira.musik80s90s.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivira.musik80s90s.extra.TIMESTAMP";

    /**
     * The time of the latest cancel per URI; a download of that URI requested no later is
     * cancelled. Written on the main thread, read by the worker between reads.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Downloads queue, so a cancel is taken here, before the queued work reaches it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        if (isCancelled(intent, fromUri)) {
            report(this, BROADCAST_PREFIX + "CANCELLED", intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.mivira.musik80s90s.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST)
                throw new IOException(code + " " + connection.getResponseMessage());
            List<String> unacceptable = intent.getStringArrayListExtra(
                    "com.mivira.musik80s90s.extra.UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("unacceptable content type " + type);
            long totalBytes = connection.getContentLengthLong();
            report(this, BROADCAST_PREFIX + "DOWNLOADING", intent);
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    if (isCancelled(intent, fromUri))
                        break;
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    report(this, BROADCAST_PREFIX + "PROGRESS", new Intent(intent)
                            .putExtra("com.mivira.musik80s90s.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.mivira.musik80s90s.extra.TOTAL_BYTES", totalBytes));
                }
            }
            if (isCancelled(intent, fromUri)) {
                file.delete();
                report(this, BROADCAST_PREFIX + "CANCELLED", intent);
            } else {
                report(this, BROADCAST_PREFIX + "DOWNLOADED", intent);
            }
        } catch (IOException e) {
            file.delete();
            report(this, BROADCAST_PREFIX + "ERROR", new Intent(intent).putExtra(
                    "com.mivira.musik80s90s.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent, String fromUri) {
        Long cancelTime = fromUri == null ? null : cancelTimes.get(fromUri);
        return cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime;
    }

    /**
     * Sends a local broadcast of action with the extras of extras, as the downloader and the
     * cache file services report to AudioCacheService.
     */
    static void report(Context context, String action, Intent extras) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
    }
}
