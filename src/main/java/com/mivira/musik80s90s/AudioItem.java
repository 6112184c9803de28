package com.mivira.musik80s90s;

import java.io.Serializable;

/**
 * One track of a playlist: the file it plays from and what the screens show of it.
 */
class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    final String fileName;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String fileName, String title, String description, String trackType) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
