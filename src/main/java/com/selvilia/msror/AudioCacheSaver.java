/*
 * Runs as a foreground service and reports by local broadcast with the request's extras echoed.
 * write and startForeground are also used by AudioCacheUpdater, so both services write the same
 * format and show the same notification. The map is written while its own lock is held, so setters
 * on other threads wait until the whole object is out.
 */
package com.selvilia.msror;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered under FILENAME to the app's file of that name, then broadcasts SAVED,
 * or ERROR when no map is registered or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater also posts through startForeground, so both services use this one
     * notification id.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selvilia.msror.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        String result = "SAVED";
        try {
            // Thrown before the file is opened, so an existing file under that name is left as it
            // was.
            if (map == null) throw new IOException("No cache is registered under " + filename);
            write(getFileStreamPath(filename), map);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.broadcast("com.selvilia.msror.AudioCacheSaver.broadcast." + result, intent));
    }

    /** The map goes to the file as one serialized object; AudioCacheLoader.read reads it back. */
    static void write(File file, AudioCacheMap map) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            // Holding the map's lock keeps its synchronized setters out, so the entries cannot
            // change while they are written.
            synchronized (map) {
                out.writeObject(map);
            }
        } finally {
            // Closing flushes the stream; a failure here also reaches the caller as an
            // IOException.
            out.close();
        }
    }

    /**
     * A service started with startForegroundService must call startForeground soon after. The
     * channel is the one that AudioCacheService, which starts these services, creates.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.app_name))
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }
}
