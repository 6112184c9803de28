package com.mivira.musik80s90s;

import android.content.Intent;

/**
 * Audioplayer screen of the bae5c36edc playlist: its tracks and a track's details.
 */
public class Audioplayer_1592133453_bae5c36edc extends AudioplayerScreen {
    static final String PLAYLIST_FILENAME = "bae5c36edc.playlist";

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
        lookupErrorMessage = null;
        if (item.fileName == null || item.fileName.length() == 0) {
            new Audioplayer_1592133453_bae5c36edc$18(this, item).run();
        } else {
            lookup = new TrackLookup(item.fileName, new Audioplayer_1592133453_bae5c36edc$16(this, item));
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
    static void access$3300(Audioplayer_1592133453_bae5c36edc owner, AudioItem item, LookupResult result) {
        if (owner.lookupErrorMessage != null)
            new Audioplayer_1592133453_bae5c36edc$19(owner).run();
        else
            new Audioplayer_1592133453_bae5c36edc$17(owner, item).onTrackInfo(result.trackInfo);
    }

    /** The lookup has finished. */
    static void access$5300(Audioplayer_1592133453_bae5c36edc owner) {
        owner.finishLookup();
    }

    /** Puts the detail fields into dialog 2 where it exists. */
    static void access$5100(Audioplayer_1592133453_bae5c36edc owner) {
        owner.updateEditFields();
    }

    /** Refreshes the screen's views. */
    static void access$5500(Audioplayer_1592133453_bae5c36edc owner) {
        owner.refreshViews();
    }
}
