/*
 * Tests the PlaylistManager intent service end to end through Host. Each test builds intents from
 * the action prefix and extra names, starts them and runs them to completion, then checks the
 * broadcasts grouped by one extra value (a playlist id or a filename), the current playlist's
 * tracks and the stored status. setUp registers for the five broadcast actions and sets a current
 * playlist with id "walks", so save and expand have something to work on unless a test clears it.
 */
package com.selvilia.msror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action prefix is read from the manager, so action strings are that prefix plus "action."
     * or "broadcast." and a name.
     */
    private static final String PREFIX = Audioplayer_1615987357_33de3ec85f_PlaylistManager.getActionPrefix();
    /**
     * Unlike the prefix, the extra names are written out here and must match the names the manager
     * reads.
     */
    private static final String EXTRA = "com.selvilia.msror.PlaylistManager.extra.";
    private Host host;

    @Before
    public void setUp() {
        host = new Host(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        Audioplayer_1615987357_33de3ec85f_PlaylistManager.setCurrentPlaylist(new Playlist("walks", "Walks"));
    }

    private Intent intent(String action, String filename) {
        // The explicit component is what lets Host.runServices find and run the service class.
        return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1615987357_33de3ec85f_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Passes the resource ids of four parallel arrays and asks for a save afterwards, so one
        // expand yields both an EXPANDED and a SAVED broadcast.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Intent intent) throws Exception {
        host.app.startService(intent);
        host.runServices();
    }

    private PlaylistStatus status() {
        return Audioplayer_1615987357_33de3ec85f_PlaylistManager.getStatus(host.app);
    }

    private String titles() {
        // Each track becomes "title file type;", so one string compares the whole list in order,
        // e.g. "Morning audio/morning.mp3 1;".
        StringBuilder titles = new StringBuilder();
        for (Playlist.Track track : Audioplayer_1615987357_33de3ec85f_PlaylistManager.getCurrentPlaylist().tracks) {
            titles.append(track.title).append(' ').append(track.file).append(' ').append(track.trackType).append(';');
        }
        return titles.toString();
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSaves() throws Exception {
        run(expand("walks.playlist"));
        // EXPANDED carries the playlist id and SAVED the filename, so the two are looked up under
        // different keys.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), host.about("walks"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), host.about("walks.playlist"));
        assertEquals("Morning audio/morning.mp3 1;Evening audio/evening.mp3 2;", titles());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void loadReadsTheSavedPlaylistBackFresh() throws Exception {
        run(expand("walks.playlist"));
        // Clearing the current playlist shows that the load rebuilds it, id included, from the
        // saved file.
        Audioplayer_1615987357_33de3ec85f_PlaylistManager.setCurrentPlaylist(null);
        run(Audioplayer_1615987357_33de3ec85f_PlaylistManager.createLoadIntent(host.app, "walks.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), host.about("walks.playlist"));
        assertEquals("Morning audio/morning.mp3 1;Evening audio/evening.mp3 2;", titles());
        assertEquals("walks", Audioplayer_1615987357_33de3ec85f_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadKeepsToTheMaxAgeAndFindsNoMissingFile() throws Exception {
        run(expand("walks.playlist"));
        run(intent("LOAD", "walks.playlist"));
        // The file is now at least 20 ms old, over the 5 ms maximum age below, so that load is
        // refused as STALE; the earlier load without a maximum age succeeds.
        Thread.sleep(20);
        run(intent("LOAD", "walks.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        // A file that was never saved gives NOT_FOUND, and as the last run it leaves that status
        // stored.
        run(intent("LOAD", "nothing.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE"), host.about("walks.playlist"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), host.about("nothing.playlist"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void missingFilenameOrPlaylistIsAnError() throws Exception {
        // An empty filename fails as ERROR_LOADING; about("") finds it because the filename extra
        // equals "".
        run(intent("LOAD", ""));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), host.about(""));
        Audioplayer_1615987357_33de3ec85f_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist both save and expand fail, giving ERROR_SAVING and then the
        // ERROR_EXPANDING status.
        run(intent("SAVE", "walks.playlist"));
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), host.about("walks.playlist"));
        run(expand("walks.playlist"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() throws Exception {
        run(expand("walks.playlist"));
        // A service built directly lets CANCEL go through onStartCommand before onHandleIntent on
        // the same instance, so the cancel is in place when the load and expand are handled;
        // host.idle delivers the resulting broadcasts.
        Audioplayer_1615987357_33de3ec85f_PlaylistManager manager = Robolectric
                .buildIntentService(Audioplayer_1615987357_33de3ec85f_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(intent("LOAD", "walks.playlist"));
        host.idle();
        // PLAYLIST_SAVED comes from the expand at the start of the test; the cancelled load adds
        // only the error.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING"), host.about("walks.playlist"));
        manager.onHandleIntent(expand("walks.playlist"));
        host.idle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "ERROR CANCELLED_EXPANDING"), host.about("walks"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertFalse(Audioplayer_1615987357_33de3ec85f_PlaylistManager.isExpanding(host.app));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        // Writes STATUS straight into the preferences file the queries read; commit is
        // synchronous, so the value is visible at once without running the service. EXPANDING
        // counts for all three queries, SAVED for none of them.
        host.app.getSharedPreferences("com.selvilia.msror.Audioplayer_1615987357_33de3ec85f.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1615987357_33de3ec85f_PlaylistManager.isExpanding(host.app));
        assertTrue(Audioplayer_1615987357_33de3ec85f_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audioplayer_1615987357_33de3ec85f_PlaylistManager.isSavingOrExpanding(host.app));
        host.app.getSharedPreferences("com.selvilia.msror.Audioplayer_1615987357_33de3ec85f.PlaylistManager", 0)
                .edit().putString("STATUS", "SAVED").commit();
        assertFalse(Audioplayer_1615987357_33de3ec85f_PlaylistManager.isSavingOrExpanding(host.app));
    }
}
