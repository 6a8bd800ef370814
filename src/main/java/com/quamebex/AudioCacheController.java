/*
 * Declares how a cache's owner lets one listener hear of each cache item's status change, keyed by
 * source URI.
 */
package com.quamebex;

public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    /**
     * The listener is told of every status change after it is broadcast; null removes it.
     */
    void setStatusListener(StatusListener listener);
}
