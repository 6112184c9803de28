package com.mivira.musik80s90s;

import android.widget.Toast;

final class Audioplayer_1592133453_bae5c36edc$19 implements Runnable {
	final Audioplayer_1592133453_bae5c36edc owner;

	Audioplayer_1592133453_bae5c36edc$19(Audioplayer_1592133453_bae5c36edc owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
