/*
 * Process-wide registry of playlists keyed by Playlist.id, held in a concurrent map so different
 * threads can use it; adding a playlist whose id is already present replaces the old one.
 */
package com.mivira.musik80s90s;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the playlists that the playlist managers have loaded, by id.
 */
final class AudioService {
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    private AudioService() {
    }

    static void addPlaylist(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    static void removePlaylist(Playlist playlist) {
        playlists.remove(playlist.id);
    }

    static Playlist getPlaylist(String id) {
        return playlists.get(id);
    }
}
