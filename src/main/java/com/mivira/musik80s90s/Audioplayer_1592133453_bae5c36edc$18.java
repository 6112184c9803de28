package com.mivira.musik80s90s;

/**
 * Shows details from the item alone, with every track-info field blank.
 */
final class Audioplayer_1592133453_bae5c36edc$18 implements Runnable {
	final Audioplayer_1592133453_bae5c36edc owner;
	final AudioItem item;

	Audioplayer_1592133453_bae5c36edc$18(Audioplayer_1592133453_bae5c36edc owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the track-info callback with no info, except that access$5500 runs before
		// the fields are set.
		owner.removeDialog(3);
		Audioplayer_1592133453_bae5c36edc.access$5300(owner);
		Audioplayer_1592133453_bae5c36edc.access$5500(owner);
		owner.detailsTitle = item.title;
		owner.detailsArtist = "";
		owner.detailsAlbum = "";
		owner.detailsYear = "";
		owner.detailsComment = "";
		owner.detailsDescription = item.description;
		Audioplayer_1592133453_bae5c36edc.access$5100(owner);
		owner.showDetails = true;
		owner.showDialog(2);
	}
}
