package com.mivira.musik80s90s;

/**
 * Created per lookup, keeping the item. Results go back to the owner for that item.
 */
final class Audioplayer_1592133453_bae5c36edc$16 implements TrackLookup.TrackLookupListener {
	final Audioplayer_1592133453_bae5c36edc owner;
	final AudioItem item;

	Audioplayer_1592133453_bae5c36edc$16(Audioplayer_1592133453_bae5c36edc owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLookupResult(LookupResult result) {
		Audioplayer_1592133453_bae5c36edc.access$3300(owner, item, result);
	}

	@Override
	public final void onLookupError(String message, int status) {
		// only these two error codes keep their message
		if (status == -3
				|| status == -1) {
			owner.lookupErrorMessage = message;
		}
	}
}
