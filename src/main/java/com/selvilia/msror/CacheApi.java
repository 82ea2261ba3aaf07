/*
 * Gives two ways to ask for a download, plus the callback through which an AudioCacheMap reports
 * each change in an item's status.
 */
package com.selvilia.msror;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface CacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean requestDownload(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
