package com.mivira.musik80s90s;

/**
 * Passes lookup results on to the player for the given item.
 */
final class Audioplayer_1592133453_eb91088993$16 implements TrackLookup.TrackLookupListener {

    final Audioplayer_1592133453_eb91088993 audioplayer;
    private final AudioItem audioItem;

    Audioplayer_1592133453_eb91088993$16(Audioplayer_1592133453_eb91088993 audioplayer, AudioItem audioItem) {
        this.audioplayer = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        audioplayer.showLookupResult(audioItem, result);
    }

    @Override
    public final void onLookupError(String errorText, int errorType) {
        // Only error types -3 and -1 record their text; every other error type is ignored.
        if ((errorType == -3) || (errorType == -1)) {
            audioplayer.lookupError = errorText;
        }
    }
}
