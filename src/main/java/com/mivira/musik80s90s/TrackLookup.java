package com.mivira.musik80s90s;

import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the ID3v1 tag at the end of a track's file (http, https or file URL) in the background
 * and reports to its listener on the main thread: first an error, where there was one, then
 * always the result.
 */
class TrackLookup extends AsyncTask<Void, Void, TrackInfo> {
    interface TrackLookupListener {
        void onLookupResult(LookupResult result);

        void onLookupError(String message, int status);
    }

    static final int ERROR_IO = -1;
    static final int ERROR_NOT_FOUND = -3;
    private static final int TAG_SIZE = 128;

    private final String url;
    private final TrackLookupListener listener;
    private String errorMessage;
    private int errorStatus;

    TrackLookup(String url, TrackLookupListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Void... unused) {
        try (InputStream in = new URL(url).openStream()) {
            byte[] tail = new byte[0];
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                byte[] joined = Arrays.copyOf(tail, tail.length + read);
                System.arraycopy(buffer, 0, joined, tail.length, read);
                tail = Arrays.copyOfRange(joined, Math.max(0, joined.length - TAG_SIZE), joined.length);
            }
            if (tail.length < TAG_SIZE || !"TAG".equals(field(tail, 0, 3)))
                return null;
            return new TrackInfo(field(tail, 3, 30), field(tail, 33, 30), field(tail, 63, 30),
                    field(tail, 93, 4));
        } catch (FileNotFoundException e) {
            errorStatus = ERROR_NOT_FOUND;
            errorMessage = String.valueOf(e.getMessage());
        } catch (IOException e) {
            errorStatus = ERROR_IO;
            errorMessage = String.valueOf(e.getMessage());
        }
        return null;
    }

    private static String field(byte[] tag, int offset, int length) {
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).trim();
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (errorMessage != null)
            listener.onLookupError(errorMessage, errorStatus);
        listener.onLookupResult(new LookupResult(info));
    }
}
