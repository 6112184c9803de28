package com.mivira.musik80s90s;

/**
 * The outcome of a TrackLookup: the track's info, or null where there was no tag or a failure.
 */
class LookupResult {
    final TrackInfo trackInfo;

    LookupResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
