package com.mivira.musik80s90s;

final class Audioplayer_1592133453_eb91088993$18 implements Runnable {

    final Audioplayer_1592133453_eb91088993 audioplayer;
    private final AudioItem audioItem;

    Audioplayer_1592133453_eb91088993$18(Audioplayer_1592133453_eb91088993 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.finishLookup();
        audioplayer.refreshViews();
        audioplayer.editFileName = audioItem.fileName;
        audioplayer.editArtist = "";
        audioplayer.editTitle = "";
        audioplayer.editAlbum = "";
        audioplayer.editComment = "";
        audioplayer.editDescription = audioItem.description;
        // Fields are set and pushed with updateEditFields before showDialog(2) so the dialog shows
        // them.
        audioplayer.updateEditFields();
        audioplayer.editingTrack = true;
        audioplayer.showDialog(2);
    }
}
