/*
 * Robolectric tests of AudioCacheService against a real HTTP server on the loopback interface.
 * Each test sends commands straight to onStartCommand, runs the services those commands started
 * through Host, and checks files, cache state and the broadcasts Host kept. AsyncTasks run inline,
 * so deletions finish before the next step. The command, run and download helpers differ only in
 * whether queued services run afterwards.
 */
package com.selvilia.msror;

import static com.selvilia.msror.AudioCacheService.ACTION_DELETE_FILE;
import static com.selvilia.msror.AudioCacheService.ACTION_DOWNLOAD_FILE;
import static com.selvilia.msror.AudioCacheService.ACTION_LOAD_PRIMARY_CACHE;
import static com.selvilia.msror.AudioCacheService.ACTION_SAVE_PRIMARY_CACHE;
import static com.selvilia.msror.AudioCacheService.ACTION_SET_WORKING_CACHE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String BROADCAST = "com.selvilia.msror.AudioCache.broadcast.";
    private Host host;

    /**
     * Host is given the service's seven broadcast actions, all built from one prefix.
     */
    private Host newHost() {
        return new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    private HttpServer server;
    /**
     * Counts requests to the server, so a test can show that a cached file was not fetched again.
     */
    private int hits;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Makes AsyncTasks such as FileDeleter run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = newHost();
        // Port 0 lets the system pick a free port, and url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits++;
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("sound of " + path).getBytes("UTF-8");
            // Paths ending in .html are served as text/html, which httpErrorAndHtmlEndInError
            // expects to be refused; every other path is audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // Paths starting with /missing get a 404, and the body is still sent.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        startService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    private void startService() {
        // create runs only onCreate; commands are then delivered by calling onStartCommand
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent(action).putExtra("com.selvilia.msror.extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    private void run(String action, String extra, String value) throws Exception {
        command(action, extra, value);
        host.runServices();
    }

    private void download(String... uris) throws Exception {
        // All downloads are queued first and then run together.
        for (String uri : uris) command(ACTION_DOWNLOAD_FILE, "FROM_URI", uri);
        host.runServices();
    }

    private String content(String key) throws Exception {
        // Reads the file at the path the service reports, as UTF-8 text, to compare it with the
        // server's body.
        return new String(Files.readAllBytes(new File(service.getItemPath(key)).toPath()), "UTF-8");
    }

    @Test
    public void downloadsTwoFilesIntoTheCacheFolder() throws Exception {
        String a = url("/a.mp3"), b = url("/b.mp3");
        command(ACTION_DOWNLOAD_FILE, "FROM_URI", a);
        command(ACTION_DOWNLOAD_FILE, "FROM_URI", b);
        // While work is queued the service is expected to be in the foreground, and once the queue
        // is drained it is expected to have left it.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        host.runServices();

        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("sound of /a.mp3", content(a));
        assertEquals("sound of /b.mp3", content(b));
        assertTrue(service.getItemPath(b).startsWith(service.getCacheDirectory()));
        // Each download is expected to give QUEUED, DOWNLOADING and DOWNLOADED status changes and
        // then DOWNLOADED, in that order.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"),
                host.about(a));
        assertEquals(host.about(a), host.about(b));
    }

    @Test
    public void cachedFileIsNotFetchedAgainUntilDeleted() throws Exception {
        String a = url("/a.mp3");
        download(a);
        File file = new File(service.getItemPath(a));
        download(a);
        // Two requests but only one hit: the second request gives ALREADY_IN_CACHE instead of a
        // fetch.
        assertEquals(1, hits);
        assertTrue(host.about(a).contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        command(ACTION_DELETE_FILE, "FROM_URI", a);
        host.idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(a));
        assertTrue(host.about(a).contains("DELETED"));

        download(a);
        // After the delete, the same key is fetched again, so hits goes from 1 to 2 and the file
        // is back at the same path.
        assertEquals(2, hits);
        assertTrue(file.exists());
    }

    @Test
    public void emptyKeyOrNoNetworkIsRefused() throws Exception {
        // An empty key is refused even with a network.
        assertFalse(service.enqueueDownload("", false, false, null));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectionChecker.isAvailable gives false, and this request is
        // expected to be refused too.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.enqueueDownload(url("/a.mp3"), false, false, null));
        // No service may have started and no foreground notification may have been posted.
        assertEquals(0, host.runServices());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void httpErrorAndHtmlEndInError() throws Exception {
        String missing = url("/missing.mp3"), page = url("/page.html");
        download(missing, page);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        // FileDownloader deletes the refused body, so no file is left at the page's path.
        assertFalse(new File(service.getItemPath(page)).exists());
        // Errors are found by message: the exception's toString with the server's 404 reason
        // phrase.
        assertEquals(Arrays.asList("ERROR"), host.about("java.io.IOException: HTTP 404 Not Found"));
        assertEquals(Arrays.asList("ERROR"), host.about("java.io.IOException: Unacceptable MIME type text/html"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSeesWhatIsBroadcast() throws Exception {
        // onBind gives a LocalBinder whose getService returns the service itself, usable as a
        // CacheApi.
        CacheApi api = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        assertSame(service, api);
        String a = url("/a.mp3");
        assertTrue(api.requestDownload(a));
        host.runServices();
        assertTrue(host.about(a).contains("DOWNLOADED"));
        assertTrue(service.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(a).status);
    }

    @Test
    public void fullMapDropsItsEldestEntryAndItsFile() throws Exception {
        // The empty file is an entry that can be deleted; the directory holding a file cannot be,
        // which exercises the failure path.
        File dir = new File(service.getCacheDirectory());
        dir.mkdirs();
        File old = new File(dir, "old.mp3");
        new FileOutputStream(old).close();
        File stuck = new File(dir, "stuck");
        new File(stuck, "inside").mkdirs();
        service.cacheMap.setPath("old", old.getPath());
        service.cacheMap.setPath("stuck", stuck.getPath());
        // If the map starts empty with room for getDefaultCapacity() entries, the two path entries
        // plus that many new keys overflow it by two, so old is dropped first and then stuck.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) service.setItemState("key" + i, CacheItem.Status.QUEUED);
        host.idle();

        assertFalse(service.hasCacheItem("old"));
        assertFalse(old.exists());
        assertTrue(host.about("old").contains("DELETED"));
        assertFalse(service.hasCacheItem("stuck"));
        // delete fails on the non-empty directory and it still exists, so its removal is reported
        // as an error naming its path.
        assertTrue(host.about("Unable to delete file " + stuck.getPath()).contains("ERROR"));
    }

    @Test
    public void workingCacheIsSavedOnlyWhenChanged() throws Exception {
        String a = url("/a.mp3"), b = url("/b.mp3");
        command(ACTION_SET_WORKING_CACHE, "FILENAME", "saved");
        download(a, b);
        run(ACTION_SAVE_PRIMARY_CACHE, "FILENAME", null);
        assertEquals(Arrays.asList("SAVED", "SAVED"), host.about("saved"));
        // Reads the file back without registering it, to check that both items were written as
        // downloaded.
        AudioCacheMap saved = AudioCacheLoader.read(host.app.getFileStreamPath("saved"));
        assertTrue(saved.isCached(a) && saved.isCached(b));

        Intent onlyIfChanged = new Intent(ACTION_SAVE_PRIMARY_CACHE).putExtra("com.selvilia.msror.extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 1);
        // Nothing changed since the last save, so ONLY_IF_CHANGED is expected to start no service.
        assertEquals(0, host.runServices());
    }

    @Test
    public void freshServiceLoadsItsWorkingCacheFromTheFile() throws Exception {
        String a = url("/a.mp3"), b = url("/b.mp3");
        command(ACTION_SET_WORKING_CACHE, "FILENAME", "loaded");
        download(a, b);
        String path = service.getItemPath(a);
        controller.destroy();
        host.runServices();
        // Clears the static registration, which outlives the service instance, so the new service
        // has to read the map from its file.
        AudioCacheService.registerCache("loaded", null);
        host.broadcasts.clear();

        startService();
        run(ACTION_SET_WORKING_CACHE, "FILENAME", "loaded");
        assertTrue(service.isCached(a) && service.isCached(b));
        // The item keeps the path it was saved with.
        assertEquals(path, service.getItemPath(a));
        run(ACTION_LOAD_PRIMARY_CACHE, "FILENAME", null);
        assertEquals(Arrays.asList("LOADED", "LOADED"), host.about("loaded"));
        assertTrue(service.isCached(b));
    }

    @Test
    public void loadingAMissingOrFlaggedFileIsAnErrorAndChangesNothing() throws Exception {
        String a = url("/a.mp3");
        download(a);
        run(ACTION_SAVE_PRIMARY_CACHE, "FILENAME", "flagged");
        // Sets the flag that AudioCacheLoader checks, so a file that exists is treated as missing.
        host.app.getSharedPreferences("AudioCacheService", 0).edit().putBoolean("notfound_flagged", true).commit();
        host.broadcasts.clear();
        // The file none does not exist and flagged carries the flag, so both give FILE_NOT_FOUND
        // in the loader, expected to come out as ERROR.
        run(ACTION_LOAD_PRIMARY_CACHE, "FILENAME", "none");
        run(ACTION_LOAD_PRIMARY_CACHE, "FILENAME", "flagged");
        assertEquals(Arrays.asList("ERROR", "ERROR"), host.about(""));
        // The failed loads leave the working map as it was.
        assertTrue(service.isCached(a));
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnCache() throws Exception {
        String a = url("/a.mp3");
        command(ACTION_SET_WORKING_CACHE, "FILENAME", "first");
        // Queued but not run, so the download runs only after the switch below.
        command(ACTION_DOWNLOAD_FILE, "FROM_URI", a);
        run(ACTION_SET_WORKING_CACHE, "FILENAME", "second");
        assertFalse(service.hasCacheItem(a));
        assertTrue(host.about(a).contains("DOWNLOADED"));
        // The first cache's file records the download, while the new working map has no entry for
        // it.
        assertTrue(AudioCacheLoader.read(host.app.getFileStreamPath("first")).isCached(a));
    }
}
