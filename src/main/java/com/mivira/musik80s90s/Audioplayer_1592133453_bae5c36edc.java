/*
 * Binds the shared audioplayer screen to the bae5c36edc playlist manager and its string arrays,
 * and turns a tapped track into a details dialog. A track without a file goes straight to
 * ShowItemDetails; otherwise a TrackLookup runs with a LookupListener, whose error callback may
 * record a message and whose result callback calls showLookupResult. That picks ShowLookupError
 * when a message was recorded, else ShowTrackInfo. The details fields those fill are what
 * detailsMessage formats for dialog 2, and showDetails stays true from showing that dialog until
 * it is dismissed.
 */
package com.mivira.musik80s90s;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audioplayer screen of the bae5c36edc playlist: its tracks and a track's details.
 */
public class Audioplayer_1592133453_bae5c36edc extends AudioplayerScreen {
    /**
     * Serves as the file for load and expand requests and as the first argument of the Playlist
     * set before expanding.
     */
    static final String PLAYLIST_FILENAME = "bae5c36edc.playlist";

    /**
     * Set by LookupListener for not-found and I/O errors and cleared when each lookup starts;
     * while non-null, a result shows the error toast instead of details.
     */
    String lookupErrorMessage;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsComment;
    String detailsDescription;
    boolean showDetails;

    @Override
    String actionPrefix() {
        return Audioplayer_1592133453_bae5c36edc_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent loadIntent() {
        return Audioplayer_1592133453_bae5c36edc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Intent expandIntent() {
        // The new playlist is made current here, as the intent is built, so it is already current
        // when the expand request is sent.
        Audioplayer_1592133453_bae5c36edc_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        return new Intent(Audioplayer_1592133453_bae5c36edc_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1592133453_bae5c36edc_PlaylistManager.class)
                .putExtra(Audioplayer_1592133453_bae5c36edc_PlaylistManager.EXTRA_FILES_RES_ID, R.array.bae5c36edc_files)
                .putExtra(Audioplayer_1592133453_bae5c36edc_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.bae5c36edc_titles)
                .putExtra(Audioplayer_1592133453_bae5c36edc_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.bae5c36edc_descriptions)
                .putExtra(Audioplayer_1592133453_bae5c36edc_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.bae5c36edc_track_types)
                .putExtra(Audioplayer_1592133453_bae5c36edc_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audioplayer_1592133453_bae5c36edc_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1592133453_bae5c36edc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void lookUp(AudioItem item) {
        // Cleared first so an error left from an earlier lookup cannot turn this lookup's result
        // into the toast.
        lookupErrorMessage = null;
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
        return details(new int[] {R.string.label_title, R.string.label_artist, R.string.label_album,
                        R.string.label_year, R.string.label_comment, R.string.label_description},
                detailsTitle, detailsArtist, detailsAlbum, detailsYear, detailsComment, detailsDescription);
    }

    @Override
    void onDetailsDismissed() {
        showDetails = false;
    }

    /** Shows the lookup's result: the toast after a recorded error, else the details. */
    void showLookupResult(AudioItem item, LookupResult result) {
        // A message recorded by onLookupError before this call wins: the toast is shown and result
        // is not read.
        if (lookupErrorMessage != null)
            new ShowLookupError(this).run();
        else
            new ShowTrackInfo(this, item).onTrackInfo(result.trackInfo);
    }

    /**
     * Created per lookup, keeping the item. Results go back to the owner for that item.
     */
    static final class LookupListener implements TrackLookup.TrackLookupListener {
        final Audioplayer_1592133453_bae5c36edc owner;
        final AudioItem item;

        LookupListener(Audioplayer_1592133453_bae5c36edc owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLookupResult(LookupResult result) {
            owner.showLookupResult(item, result);
        }

        @Override
        public final void onLookupError(String message, int status) {
            // only these two error codes keep their message
            if (status == TrackLookup.ERROR_NOT_FOUND
                    || status == TrackLookup.ERROR_IO) {
                owner.lookupErrorMessage = message;
            }
        }
    }

    /**
     * Fills the details fields from the item and the looked-up TrackInfo, then shows dialog 2.
     */
    static final class ShowTrackInfo implements TrackInfoListener {
        final Audioplayer_1592133453_bae5c36edc owner;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1592133453_bae5c36edc owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before the details are filled in and dialog 2 is shown.
            owner.removeDialog(3);
            owner.finishLookup();
            // The title comes from the item, not the tag; only artist, album and year come from
            // info, and all three are blank when info is null.
            owner.detailsTitle = item.title;
            if (info != null) {
                owner.detailsArtist = info.artist;
                owner.detailsAlbum = info.album;
                owner.detailsYear = info.year;
            } else {
                owner.detailsArtist = "";
                owner.detailsAlbum = "";
                owner.detailsYear = "";
            }
            owner.detailsComment = "";
            owner.detailsDescription = item.description;
            // updateEditFields reaches dialog 2 only if it was already created; on the first
            // showDialog(2), onCreateDialog reads detailsMessage itself.
            owner.updateEditFields();
            owner.showDetails = true;
            owner.refreshViews();
            owner.showDialog(2);
        }
    }

    /**
     * Shows details from the item alone, with every track-info field blank.
     */
    static final class ShowItemDetails implements Runnable {
        final Audioplayer_1592133453_bae5c36edc owner;
        final AudioItem item;

        ShowItemDetails(Audioplayer_1592133453_bae5c36edc owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as the track-info callback with no info, except that refreshViews runs
            // before the fields are set.
            owner.removeDialog(3);
            owner.finishLookup();
            owner.refreshViews();
            // The list that refreshViews rebinds shows only each item's title and description, so
            // running it before these fields are set changes nothing on screen.
            owner.detailsTitle = item.title;
            owner.detailsArtist = "";
            owner.detailsAlbum = "";
            owner.detailsYear = "";
            owner.detailsComment = "";
            owner.detailsDescription = item.description;
            owner.updateEditFields();
            owner.showDetails = true;
            owner.showDialog(2);
        }
    }

    /**
     * Shows a long toast in place of the details when the lookup recorded an error.
     */
    static final class ShowLookupError implements Runnable {
        final Audioplayer_1592133453_bae5c36edc owner;

        ShowLookupError(Audioplayer_1592133453_bae5c36edc owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
