package com.mivira.musik80s90s;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a URI lives and how its download
 * stands.
 */
class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    Status status = Status.READY;
    /** Set while the downloaded file is in the cache. */
    boolean flag;
    int priority;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
