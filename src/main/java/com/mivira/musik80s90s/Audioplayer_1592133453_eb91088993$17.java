package com.mivira.musik80s90s;

final class Audioplayer_1592133453_eb91088993$17 implements TrackInfoListener {

    final Audioplayer_1592133453_eb91088993 audioplayer;
    private final AudioItem audioItem;

    Audioplayer_1592133453_eb91088993$17(Audioplayer_1592133453_eb91088993 audioplayer, AudioItem audioItem) {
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
        audioplayer.updateEditFields();
        audioplayer.editingTrack = true;
        audioplayer.refreshViews();
        audioplayer.showDialog(2);
    }
}
