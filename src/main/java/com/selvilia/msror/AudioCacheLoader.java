/*
 * Runs on an IntentService worker thread and reports its outcome as a local broadcast built by
 * FileDownloader.broadcast, so every extra of the request comes back with it. read is also used by
 * AudioCacheUpdater and by the tests to read a saved cache back without registering it.
 */
package com.selvilia.msror;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's cache file named FILENAME, registers the map it holds under that name with
 * AudioCacheService, then broadcasts LOADED. A missing file, or one that the service marked as
 * not found, gives FILE_NOT_FOUND; an unreadable one gives ERROR. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        // A preference flag set to true makes an existing file count as missing, so the map in it
        // is never read.
        if (!file.exists() || getSharedPreferences("AudioCacheService", MODE_PRIVATE)
                .getBoolean("notfound_" + filename, false)) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // Registration happens only after a whole map was read, so a failed read leaves
                // any earlier registration in place.
                AudioCacheService.registerCache(filename, read(file));
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.broadcast("com.selvilia.msror.AudioCacheLoader.broadcast." + result, intent));
    }

    /**
     * An object of another class, or of a class that cannot be found, becomes an IOException, so
     * callers handle every failure in one catch.
     */
    static AudioCacheMap read(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
