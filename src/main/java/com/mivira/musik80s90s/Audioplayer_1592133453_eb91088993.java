package com.mivira.musik80s90s;

import android.content.Intent;

/**
 * Audioplayer screen of the eb91088993 playlist: its tracks and a track's details.
 */
public class Audioplayer_1592133453_eb91088993 extends AudioplayerScreen {
    static final String PLAYLIST_FILENAME = "eb91088993.playlist";

    String lookupError;
    String editFileName;
    String editArtist;
    String editTitle;
    String editAlbum;
    String editComment;
    String editDescription;
    boolean editingTrack;

    @Override
    String actionPrefix() {
        return Audioplayer_1592133453_eb91088993_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1592133453_eb91088993_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Intent expandIntent() {
        Audioplayer_1592133453_eb91088993_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        return new Intent(Audioplayer_1592133453_eb91088993_PlaylistManager.EXPAND_ACTION, null, this,
                Audioplayer_1592133453_eb91088993_PlaylistManager.class)
                .putExtra(Audioplayer_1592133453_eb91088993_PlaylistManager.FILES_RES_ID_EXTRA, R.array.eb91088993_files)
                .putExtra(Audioplayer_1592133453_eb91088993_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.eb91088993_titles)
                .putExtra(Audioplayer_1592133453_eb91088993_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.eb91088993_descriptions)
                .putExtra(Audioplayer_1592133453_eb91088993_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.eb91088993_track_types)
                .putExtra(Audioplayer_1592133453_eb91088993_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true)
                .putExtra(Audioplayer_1592133453_eb91088993_PlaylistManager.FILENAME_EXTRA, PLAYLIST_FILENAME);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1592133453_eb91088993_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void lookUp(AudioItem item) {
        lookupError = null;
        if (item.fileName == null || item.fileName.length() == 0) {
            new Audioplayer_1592133453_eb91088993$18(this, item).run();
        } else {
            lookup = new TrackLookup(item.fileName, new Audioplayer_1592133453_eb91088993$16(this, item));
            lookup.execute();
        }
    }

    @Override
    String detailsMessage() {
        return details(new int[] {R.string.label_file, R.string.label_title, R.string.label_artist,
                        R.string.label_album, R.string.label_comment, R.string.label_description},
                editFileName, editTitle, editArtist, editAlbum, editComment, editDescription);
    }

    @Override
    void onDetailsDismissed() {
        editingTrack = false;
    }

    /** Shows the lookup's result: the toast after a recorded error, else the details. */
    void showLookupResult(AudioItem item, LookupResult result) {
        if (lookupError != null)
            new Audioplayer_1592133453_eb91088993$19(this).run();
        else
            new Audioplayer_1592133453_eb91088993$17(this, item).onTrackInfo(result.trackInfo);
    }
}
