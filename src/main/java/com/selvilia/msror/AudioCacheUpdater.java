/*
 * Applies a finished download to a named cache that may not be in memory. It uses the registered
 * map when there is one and otherwise reads the file, then sets the path, the downloaded flag and
 * the status, and writes the whole map back. The read and the write reuse AudioCacheLoader.read
 * and AudioCacheSaver.write, so the file format stays the same.
 */
package com.selvilia.msror;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download in a cache other than the working one. On SET_DOWNLOADED it marks KEY as
 * downloaded at PATH in the cache named AUDIO_CACHE_FILENAME, the registered map or else the one
 * in its file, and saves that file. It broadcasts SAVED, or ERROR when it cannot, with the extras
 * it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.selvilia.msror.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.selvilia.msror.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selvilia.msror.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            // A map read from the file is not registered and has null listeners, so the status
            // change below tells no one.
            if (map == null) map = AudioCacheLoader.read(file);
            map.setPath(key, intent.getStringExtra("com.selvilia.msror.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A missing or unreadable file and a failed write all end in ERROR.
            AudioCacheSaver.write(file, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.broadcast("com.selvilia.msror.AudioCacheUpdater.broadcast." + result, intent));
    }
}
