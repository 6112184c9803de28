/*
 * Binds the shared audioplayer screen to the eb91088993 playlist manager and its string arrays,
 * and turns a tapped track into an edit-style details dialog. A track without a file goes straight
 * to ShowItemDetails; otherwise a TrackLookup runs with a LookupListener, whose error callback may
 * record text and whose result callback calls showLookupResult. That picks ShowLookupError when
 * text was recorded, else ShowTrackInfo. Both detail paths fill the edit fields that
 * detailsMessage formats for dialog 2, and editingTrack stays true from showing that dialog until
 * it is dismissed.
 */
package com.mivira.musik80s90s;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audioplayer screen of the eb91088993 playlist: its tracks and a track's details.
 */
public class Audioplayer_1592133453_eb91088993 extends AudioplayerScreen {
    /**
     * Serves as the file for load and expand requests and as the first argument of the Playlist
     * set before expanding.
     */
    static final String PLAYLIST_FILENAME = "eb91088993.playlist";

    /**
     * Set by LookupListener for not-found and I/O errors and cleared when each lookup starts;
     * while non-null, a result shows the toast instead of details.
     */
    String lookupError;
    /**
     * The edit fields are formatted by detailsMessage in the label order file, title, artist,
     * album, comment, description.
     */
    String editFileName;
    String editArtist;
    String editTitle;
    String editAlbum;
    String editComment;
    String editDescription;
    /**
     * True from when dialog 2 is shown until it is dismissed.
     */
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
        // The new playlist is made current here, as the intent is built, so it is already current
        // when the expand request is sent.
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
        // Cleared first so an error left from an earlier lookup cannot turn this lookup's result
        // into the toast.
        lookupError = null;
        // A null or empty file name leaves nothing to look up, so details come from the item
        // alone, at once.
        if (item.fileName == null || item.fileName.length() == 0) {
            new ShowItemDetails(this, item).run();
        } else {
            // The running lookup is kept in the screen's lookup field; the detail paths clear it
            // through finishLookup.
            lookup = new TrackLookup(item.fileName, new LookupListener(this, item));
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
        // Text recorded by onLookupError before this call wins: the toast is shown and result is
        // not read.
        if (lookupError != null)
            new ShowLookupError(this).run();
        else
            new ShowTrackInfo(this, item).onTrackInfo(result.trackInfo);
    }

    /**
     * Passes lookup results on to the player for the given item.
     */
    static final class LookupListener implements TrackLookup.TrackLookupListener {

        final Audioplayer_1592133453_eb91088993 audioplayer;
        private final AudioItem audioItem;

        LookupListener(Audioplayer_1592133453_eb91088993 audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onLookupResult(LookupResult result) {
            audioplayer.showLookupResult(audioItem, result);
        }

        @Override
        public final void onLookupError(String errorText, int errorType) {
            // Only not-found and I/O errors record their text; every other error type is ignored.
            if ((errorType == TrackLookup.ERROR_NOT_FOUND) || (errorType == TrackLookup.ERROR_IO)) {
                // The recorded text makes the later showLookupResult show the toast instead of the
                // details.
                audioplayer.lookupError = errorText;
            }
        }
    }

    /**
     * Fills the edit fields from the item's file name and description and from the looked-up
     * TrackInfo, then opens dialog 2.
     */
    static final class ShowTrackInfo implements TrackInfoListener {

        final Audioplayer_1592133453_eb91088993 audioplayer;
        private final AudioItem audioItem;

        ShowTrackInfo(Audioplayer_1592133453_eb91088993 audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The edit fields are filled before showDialog(2) so the dialog opens with them.
            audioplayer.removeDialog(3);
            audioplayer.finishLookup();
            audioplayer.editFileName = audioItem.fileName;
            if (trackInfo != null) {
                audioplayer.editArtist = trackInfo.artist;
                // Unlike ShowItemDetails, the title comes from the tag rather than the item; with
                // no info the artist, title and album are all blank.
                audioplayer.editTitle = trackInfo.title;
                audioplayer.editAlbum = trackInfo.album;
            } else {
                audioplayer.editArtist = "";
                audioplayer.editTitle = "";
                audioplayer.editAlbum = "";
            }
            // The comment always starts empty; the description always comes from the item.
            audioplayer.editComment = "";
            audioplayer.editDescription = audioItem.description;
            // updateEditFields reaches dialog 2 only if it was already created; on the first
            // showDialog(2), onCreateDialog reads detailsMessage itself.
            audioplayer.updateEditFields();
            audioplayer.editingTrack = true;
            audioplayer.refreshViews();
            audioplayer.showDialog(2);
        }
    }

    /**
     * Shows the item's file name and description with every tag field blank, used when there is no
     * file to look up.
     */
    static final class ShowItemDetails implements Runnable {

        final Audioplayer_1592133453_eb91088993 audioplayer;
        private final AudioItem audioItem;

        ShowItemDetails(Audioplayer_1592133453_eb91088993 audioplayer, AudioItem audioItem) {
            this.audioplayer = audioplayer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            audioplayer.removeDialog(3);
            audioplayer.finishLookup();
            // The list that refreshViews rebinds shows only each item's title and description, so
            // running it before the edit fields are set changes nothing on screen.
            audioplayer.refreshViews();
            audioplayer.editFileName = audioItem.fileName;
            audioplayer.editArtist = "";
            audioplayer.editTitle = "";
            audioplayer.editAlbum = "";
            audioplayer.editComment = "";
            audioplayer.editDescription = audioItem.description;
            // Fields are set and pushed with updateEditFields before showDialog(2) so the dialog
            // shows them.
            audioplayer.updateEditFields();
            audioplayer.editingTrack = true;
            audioplayer.showDialog(2);
        }
    }

    /**
     * Shows a long toast in place of the details when the lookup recorded an error.
     */
    static final class ShowLookupError implements Runnable {

        final Audioplayer_1592133453_eb91088993 audioplayer;

        ShowLookupError(Audioplayer_1592133453_eb91088993 audioplayer) {
            this.audioplayer = audioplayer;
        }

        @Override
        public final void run() {
            // Only the progress dialog is removed; editingTrack and the edit fields keep their
            // previous values.
            audioplayer.removeDialog(3);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
