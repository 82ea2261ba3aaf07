/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with actionPrefix. The
 * resulting playlist is kept in the static currentPlaylist. Expand and save both start from
 * currentPlaylist, so it must be set before either runs. Every step records its PlaylistStatus in
 * the status field and in private shared preferences, so the static status queries can report
 * progress from any context. Cancel requests are handled on the main thread in onStartCommand.
 * They flag the loader, the expander and cancelled, so the worker path reports a cancellation
 * instead of a result.
 */
package com.selvilia.msror;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1615987357_33de3ec85f_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance, which an IntentService stops once its queue is
     * empty; an instance field would be lost at that point.
     */
    private static Playlist currentPlaylist = null;
    private final static String actionPrefix = "com.selvilia.msror.Audioplayer_1615987357_33de3ec85f.PlaylistManager.";
    private final static String ACTION_LOAD = actionPrefix + "action.LOAD";
    private final static String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private final static String ACTION_SAVE = actionPrefix + "action.SAVE";
    private final static String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    private final static String EXTRA_FILES_RES_ID = "com.selvilia.msror.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.selvilia.msror.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.selvilia.msror.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.selvilia.msror.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_FILENAME = "com.selvilia.msror.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds of a saved playlist; zero or a negative value turns the age
     * check in loadPlaylist off.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.selvilia.msror.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = "com.selvilia.msror.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.selvilia.msror.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "com.selvilia.msror.PlaylistManager.extra.STATUS";
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name,
     * so the status must be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the current worker objects so the main thread's cancel handling and onDestroy can reach
     * them while onHandleIntent runs; volatile makes each new assignment visible across those
     * threads.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Set by a cancel request and checked by the load and expand paths after their work, so they
     * report a cancellation instead of a result.
     */
    private volatile boolean cancelled;

    public Audioplayer_1615987357_33de3ec85f_PlaylistManager() {
        super("Audioplayer_1615987357_33de3ec85f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop unfinished work, but let a running save complete
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                        || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status, because savePlaylist uses only
        // playlistLoader.
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                        || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader and expander while onHandleIntent is still busy with an earlier
            // request; if it were only queued, it would act after that work had ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state
                        = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntentOnStatusChange;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the caller gives no age, the default is one day: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms. createLoadIntent passes 0 instead, which disables the check.
                long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist tmpPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals outweighs the load result, so a playlist
                    // loaded just before a cancel is dropped and currentPlaylist keeps its
                    // previous value.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (tmpPlaylist != null) {
                            broadcastIntentOnStatusChange = new Intent();
                            broadcastIntentOnStatusChange.setAction(
                                    actionPrefix + "broadcast.PLAYLIST_LOADED");
                            broadcastIntentOnStatusChange.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that read it get the new playlist.
                            currentPlaylist = tmpPlaylist;
                            broadcastIntentOnStatusChange.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntentOnStatusChange.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntentOnStatusChange);
                        } else {
                            // The status extra tells receivers why nothing was loaded. For
                            // example, STALE means the file is older than the maximum age, and
                            // NOT_FOUND means loading threw FileNotFoundException.
                            broadcastIntentOnStatusChange = new Intent();
                            broadcastIntentOnStatusChange.setAction(
                                    actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntentOnStatusChange.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntentOnStatusChange.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntentOnStatusChange.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntentOnStatusChange);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist tmpPlaylist = null;
                Resources resources;
                String playlistId;

                // With no current playlist, the expand fails at once with ERROR_EXPANDING and no
                // playlist id in the broadcast.
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each id defaults to 0 when its extra is absent, so callers must supply all
                    // four string-array resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename other than the empty string;
                    // a null filename still passes here, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If a cancel came earlier, no expander is created and tmpPlaylist stays null;
                    // the check below then reports the cancel.
                    if (!cancelled && (resources = getResources()) != null) {
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                        final String[] resFiles = resources.getStringArray(filesResId);
                        final String[] resTitles = resources.getStringArray(titlesResId);

                        final String[] resDescriptions = resources.getStringArray(descsResId);
                        final String[] resTrackTypes = resources.getStringArray(typesResId);

                        // The old playlist's order, direction and track-type filter and maximum
                        // are carried over, so the expanded playlist keeps the same settings.
                        playlistExpander.order = oldPlaylist.order;
                        playlistExpander.direction = oldPlaylist.direction;
                        playlistExpander.trackTypeFilter = oldPlaylist.trackTypeFilter;
                        playlistExpander.trackTypeMax = oldPlaylist.trackTypeMax;
                        tmpPlaylist = playlistExpander.expand(resFiles, resTitles, resDescriptions, resTrackTypes)
                                .getPlaylist();
                    }
                    // A cancel before or during the expand is reported once, as cancelled.
                    if (cancelled || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (tmpPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told using the old playlist, before currentPlaylist
                            // is replaced and the expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            broadcastIntentOnStatusChange = new Intent();
                            broadcastIntentOnStatusChange.setAction(
                                    actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntentOnStatusChange.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = tmpPlaylist;
                            broadcastIntentOnStatusChange.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntentOnStatusChange);
                            // Saving follows the broadcast, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) savePlaylist(tmpPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()

            }
        }
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, threw, or found
     * the file stale; a stale file or a thrown exception leaves STALE, NOT_FOUND or ERROR_LOADING
     * as the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist tmpPlaylist = null;
        try {
            // The time is taken before loading starts, so the age is measured from the start of
            // the load.
            long nowMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled()) {
                if (playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    if (maxAgeMillis > 0) {
                        long ageMillis = nowMillis - playlistLoader.timestampMillis;
                        // A negative age means the stored timestamp lies in the future, and it is
                        // also treated as stale. With the one-day maximum of 86,400,000 ms, a file
                        // saved 90,000,000 ms earlier is stale and one saved 3,600,000 ms earlier
                        // is fresh.
                        if (ageMillis < 0L || ageMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            tmpPlaylist = new Playlist(playlistLoader, this, (byte) 0);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(tmpPlaylist);
                        }
                    } else {
                        // With no positive maximum age, any load that is neither cancelled nor
                        // failed counts as fresh.
                        tmpPlaylist = new Playlist(playlistLoader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(tmpPlaylist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return tmpPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the playlistLoader field, and onDestroy leaves the loader alone
            // while the status is SAVING, so the write can finish.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private final static String PLAYLIST_MANAGER_PREFS_KEY = "com.selvilia.msror.Audioplayer_1615987357_33de3ec85f.PlaylistManager";
    private final static String STATUS_PREFS_KEY = "STATUS";

    /**
     * Every status change goes to the field first and then to shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREFS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call made right after this one
                // already sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so any context can query it without a
     * reference to the running service; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY))
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit load request for this service; the maximum age of 0 makes loadPlaylist
     * accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1615987357_33de3ec85f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name, and adds the filename and playlist id only when they are
     * given, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
}
