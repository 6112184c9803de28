package com.mivira.musik80s90s;

/**
 * Marks a component that follows the status of cache items.
 */
interface ItemStatusListener {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }
}
