package com.mivira.musik80s90s;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
