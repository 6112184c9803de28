package com.mivira.musik80s90s;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the fields the playlist managers carry over when they expand it.
 */
class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    final String id;
    final String name;
    int currentTrack;
    boolean shuffle;
    long trackPosition;
    boolean repeat;
    String description;
    String imageUrl;
    String author;
    String link;
    String title;
    String category;
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    Playlist(Playlist from) {
        this(from.id, from.name);
        currentTrack = from.currentTrack;
        shuffle = from.shuffle;
        trackPosition = from.trackPosition;
        repeat = from.repeat;
        description = from.description;
        imageUrl = from.imageUrl;
        author = from.author;
        link = from.link;
        title = from.title;
        category = from.category;
        tracks.addAll(from.tracks);
    }

    /**
     * A playlist in an app-private file: a header holding the time it was saved, then the
     * playlist. open reads the header, read the rest.
     */
    static final class PlaylistFile {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        long savedTimeMillis;
        private final Playlist playlist;
        private String filename;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() { return state == LoaderState.PENDING; }
        boolean isRunning() { return state == LoaderState.RUNNING; }
        boolean isCancelled() { return state == LoaderState.CANCELLED; }
        boolean hasFailed() { return state == LoaderState.FAILED; }

        void open(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            this.filename = filename;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                savedTimeMillis = in.readLong();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        Playlist read(Context context) throws IOException {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                in.readLong();
                Playlist read = (Playlist) in.readObject();
                if (!isCancelled()) state = LoaderState.DONE;
                return read;
            } catch (ClassNotFoundException | ClassCastException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                savedTimeMillis = System.currentTimeMillis();
                out.writeLong(savedTimeMillis);
                out.writeObject(playlist);
                state = LoaderState.DONE;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a new playlist with the same id, name and copied fields from string arrays, one track
     * per file.
     */
    static final class PlaylistExpander extends Playlist {
        private static final long serialVersionUID = 1L;
        private transient volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        void cancel() { state = PlaylistFile.LoaderState.CANCELLED; }
        boolean isCancelled() { return state == PlaylistFile.LoaderState.CANCELLED; }
        boolean isPending() { return state == PlaylistFile.LoaderState.PENDING; }
        boolean isRunning() { return state == PlaylistFile.LoaderState.RUNNING; }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            if (isCancelled()) return this;
            state = PlaylistFile.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (isRunning()) state = PlaylistFile.LoaderState.DONE;
            return this;
        }

        Playlist toPlaylist() {
            return new Playlist(this);
        }
    }
}
