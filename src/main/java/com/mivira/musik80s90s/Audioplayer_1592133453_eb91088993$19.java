package com.mivira.musik80s90s;

import android.widget.Toast;

final class Audioplayer_1592133453_eb91088993$19 implements Runnable {

    final Audioplayer_1592133453_eb91088993 audioplayer;

    Audioplayer_1592133453_eb91088993$19(Audioplayer_1592133453_eb91088993 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
