package com.mivira.musik80s90s;

final class Audioplayer_1592133453_bae5c36edc$17 implements TrackInfoListener {
	final Audioplayer_1592133453_bae5c36edc owner;
	final AudioItem item;

	Audioplayer_1592133453_bae5c36edc$17(Audioplayer_1592133453_bae5c36edc owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the details are filled in and dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1592133453_bae5c36edc.access$5300(owner);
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
		Audioplayer_1592133453_bae5c36edc.access$5100(owner);
		owner.showDetails = true;
		Audioplayer_1592133453_bae5c36edc.access$5500(owner);
		owner.showDialog(2);
	}
}
