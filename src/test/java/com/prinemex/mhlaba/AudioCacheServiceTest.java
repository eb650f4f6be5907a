/*
 * Drives AudioCacheService the way callers do, through start intents, direct calls and its bound
 * api, and checks the broadcasts, files and cache maps that result. One HTTP server per class, on
 * a free local port, answers every request and logs its path together with the Accept header, so
 * tests can count requests and see what the client asked for. Each test gets a fresh service,
 * collects the cache and downloader broadcasts in got, and calls AndroidHost.pump or pumpUntil to
 * let queued work run before asserting. Every test uses its own cache file names, so one test's
 * saved files and registered maps do not meet another's.
 */
package com.prinemex.mhlaba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The audio cache's jobs, through AudioCacheService as callers use it, against a local HTTP
 * server: *.mp3 is audio (slowly under /slow/, cut short under /cut/), *.html a web page, anything
 * else a 404.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache service's action and broadcast names; X is the prefix of the extras.
     */
    private static final String CACHE = "com.prinemex.mhlaba.AudioCache.";
    private static final String X = "com.prinemex.mhlaba.extra.";
    /**
     * 20000 bytes, sent in twenty 1000-byte chunks; the fill gives them known content to compare
     * the downloaded file against.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * Synchronized because the server's pool threads add to it while the tests read it.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer server;
    private static String base;

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> got;

    @BeforeClass
    public static void serve() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            boolean html = path.endsWith(".html");
            byte[] body = html ? "<html><body>Not audio</body></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=UTF-8" : "audio/mpeg");
            // Checked first, so any path not ending in .mp3 or .html gets a 404 with no body (-1),
            // even under /cut/ or /slow/.
            if (!html && !path.endsWith(".mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/cut/")) {
                // A length of 0 makes the response chunked; throwing after 5000 bytes leaves it
                // with no proper end, so the client sees a body cut short.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, 5000);
                exchange.getResponseBody().flush();
                throw new IOException("cut short");
            } else {
                // Under /slow/ each chunk waits 100 ms, so a whole file takes about two seconds,
                // long enough for a test to cancel mid-download.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < body.length; i += 1000) {
                        out.write(body, i, Math.min(1000, body.length - i));
                        out.flush();
                        if (path.startsWith("/slow/")) {
                            Thread.sleep(100);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        // A pool, so a slow response does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Collects these actions for the whole test; of() and last() pick intents out by how the
        // action ends.
        got = AndroidHost.listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE",
                "com.prinemex.mhlaba.FileDownloader.broadcast.PROGRESS");
        newService();
    }

    private void newService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * LocalBroadcastManager outlives a test: the service's receivers must go with it.
     */
    @After
    public void end() {
        controller.destroy();
    }

    private List<Intent> of(String action) {
        List<Intent> list = new ArrayList<>();
        // Iterates a copy, so an intent that arrives meanwhile cannot disturb the loop.
        for (Intent intent : new ArrayList<>(got)) {
            // Matching the ending lets a short name such as DOWNLOADED or PROGRESS select the full
            // action.
            if (intent.getAction().endsWith(action)) {
                list.add(intent);
            }
        }
        return list;
    }

    private String last(String action, String extra) {
        List<Intent> list = of(action);
        // Takes the latest matching intent; the test fails with an index error if none has
        // arrived.
        return list.get(list.size() - 1).getStringExtra(X + extra);
    }

    /**
     * Starts a download with the DOWNLOAD action, to be played by a broadcast "play:" + uri.
     */
    private void download(String uri) {
        // The autoplay PendingIntent is a broadcast whose action names the uri, so played() can
        // later find it among the sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play:" + uri), PendingIntent.FLAG_IMMUTABLE);
        // Called directly on the service instance with startId 1, in the way the system would
        // deliver a start.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
    }

    private boolean played(String uri) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("play:" + uri).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadsThenFindsItInTheCacheThenDeletesIt() throws Exception {
        // onBind hands back a ServiceBinder, and the cast takes out the api that bound callers
        // use.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        // The status names heard here are later compared with the STATUS_CHANGE broadcasts, so
        // both must report the same steps in the same order.
        api.setStatusListener((uri, state) -> heard.add(state.name()));
        api.setCurrentFile("one");
        String uri = base + "/music/one.mp3";
        download(uri);
        AndroidHost.pump();

        String path = last("DOWNLOADED", "TO_PATH");
        assertEquals(uri, last("DOWNLOADED", "FROM_URI"));
        assertEquals("one.mp3", api.getFileName(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("/music/one.mp3 audio/*", requests.get(requests.size() - 1));
        // The first progress broadcast already carries the total, taken from the server's fixed
        // Content-Length of 20000.
        assertEquals(AUDIO.length, of("PROGRESS").get(0).getLongExtra(X + "TOTAL_BYTES", 0));
        assertTrue(played(uri));
        assertTrue(api.isCached(uri));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        List<String> broadcast = new ArrayList<>();
        for (Intent intent : of("STATUS_CHANGE")) {
            broadcast.add(intent.getStringExtra(X + "STATUS"));
        }
        assertEquals(heard, broadcast);
        // The finished download is saved to the cache file, and the foreground ends.
        assertEquals("one", last("SAVED", "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "one").isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Recording the request count shows that the repeat download below is answered from the
        // cache without reaching the server.
        int requested = requests.size();
        assertTrue(api.download(uri));
        AndroidHost.pump();
        assertEquals(path, last("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(requested, requests.size());
        assertEquals(CacheItem.CacheState.READY, api.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // The delete ends after the service has gone.
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        controller.destroy();
        assertTrue(AndroidHost.pumpUntil(() -> !of("DELETED").isEmpty()));
        assertEquals(path, last("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        // findMap still reaches the map after the service is gone: the file is no longer cached,
        // but its entry remains.
        assertFalse(AudioCacheService.findMap("one").isCached(uri));
        assertTrue(AudioCacheService.findMap("one").hasEntry(uri));
        // A fresh service, so end() has one to destroy.
        newService();
    }

    @Test
    public void cancelStopsAQueuedOrRunningDownloadAndRemovesTheFile() {
        service.setCurrentFile("two");
        String queued = base + "/slow/queued.mp3";
        download(queued);
        // Cancelled before any pump, so the queued download never starts.
        service.cancelDownload(queued);
        AndroidHost.pump();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(queued).state);

        // The host waits for a worker to finish, so this downloader is run here while it works.
        String running = base + "/slow/running.mp3";
        download(running);
        // The next started service is the FileDownloader intent for this download, and startId 1
        // begins it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Under /slow/ the download lasts about two seconds, so waiting for DOWNLOADING leaves
        // time to cancel mid-stream.
        assertTrue(AndroidHost.pumpUntil(() -> service.getItem(running).state == CacheItem.CacheState.DOWNLOADING));
        service.cancelDownload(running);
        // The cancel arrives as a second start intent to the downloader, fed in here with startId
        // 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(AndroidHost.pumpUntil(() -> service.getItem(running).state == CacheItem.CacheState.CANCELLED));
        downloader.destroy();

        // The partial file is removed, nothing is reported as downloaded, and the autoplay
        // broadcast is never sent.
        assertFalse(new File(service.getPath(running)).exists());
        assertTrue(of("DOWNLOADED").isEmpty());
        assertFalse(played(running));
    }

    @Test
    public void webPagesMissingFilesAndNoNetworkAreErrors() {
        service.setCurrentFile("three");
        String page = base + "/page.html";
        String missing = base + "/missing.ogg";
        String cut = base + "/cut/three.mp3";
        download(page);
        download(missing);
        download(cut);
        AndroidHost.pump();

        List<String> messages = new ArrayList<>();
        for (Intent intent : of("ERROR")) {
            messages.add(intent.getStringExtra(X + "FILE"));
        }
        // Errors arrive in queue order: the page's message names its text/html type and the
        // missing file's names the 404; the cut download's message is not checked.
        assertTrue(messages.toString(), messages.get(messages.size() - 3).contains("text/html"));
        assertTrue(messages.toString(), messages.get(messages.size() - 2).contains("404"));
        for (String uri : Arrays.asList(page, missing, cut)) {
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getPath(uri)).exists());
        }
        assertTrue(of("DOWNLOADED").isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes a connectivity check through getActiveNetworkInfo see
        // none.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int requested = requests.size();
        // Refused offline: false is returned, no request reaches the server, no entry is added and
        // the foreground stays stopped.
        assertFalse(service.download(base + "/offline.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The page never reached the cache, so there is nothing to delete.
        assertFalse(service.deleteCachedFile(page));
        AndroidHost.pump();
        assertEquals(requested, requests.size());
        assertFalse(service.hasEntry(base + "/offline.mp3"));
    }

    @Test
    public void savesSwitchesAndLoadsCacheFiles() {
        service.setCurrentFile("four");
        String uri = base + "/four.mp3";
        download(uri);
        AndroidHost.pump();
        // SAVE_CACHE writes the current map to the file named by setCurrentFile, and SAVED reports
        // that name.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 2);
        AndroidHost.pump();
        assertEquals("four", last("SAVED", "FILENAME"));

        String path = service.getPath(uri);
        service.setCurrentFile("five");
        // Each cache file has its own map, so the new file starts without this entry.
        assertFalse(service.hasEntry(uri));
        download(uri);
        AndroidHost.pump();
        assertTrue(service.isCached(uri));
        // The download under five gets a path of its own, and switching back to four restores
        // four's path.
        assertFalse(path.equals(service.getPath(uri)));
        service.setCurrentFile("four");
        assertEquals(path, service.getPath(uri));

        // A new process has no maps: the cache file is read.
        controller.destroy();
        AndroidHost.pump();
        // Dropping the registered map leaves nothing in memory, so setting four again has to read
        // the saved file.
        AudioCacheService.registerMap("four", null);
        newService();
        service.setCurrentFile("four");
        AndroidHost.pump();
        assertEquals("four", last("LOADED", "FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getPath(uri));
        assertTrue(new File(path).exists());
    }

    @Test
    public void switchingAwayFromAFileStillLoadingKeepsItsEntries() throws Exception {
        String uri = "http://h/kept";
        // Written straight to the file eleven with one downloaded entry, before the service
        // touches it.
        AudioCacheMap stored = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        stored.setState(uri, CacheItem.CacheState.DOWNLOADED);
        stored.write(app, "eleven");
        service.setCurrentFile("eleven");
        // setCurrentFile starts a load service for eleven; that intent is held and run only after
        // the switch to twelve.
        Intent load = shadowOf(app).getNextStartedService();
        service.setCurrentFile("twelve");
        AndroidHost.pump();
        app.startService(load);
        AndroidHost.pump();
        // Eleven's file still holds its entry after the late load.
        assertTrue(AudioCacheMap.read(app, "eleven").hasEntry(uri));
    }

    @Test
    public void mergesAnotherFileOnceWhereTheLastUseWins() throws Exception {
        String only = "http://h/only", both = "http://h/both", mine = "http://h/mine";
        service.setCurrentFile("six");
        AndroidHost.pump();
        service.setState(only, CacheItem.CacheState.ERROR);
        service.setState(both, CacheItem.CacheState.CANCELLED);
        // The pause makes the uses under seven later than those under six, so seven's QUEUED is
        // the last use of both.
        Thread.sleep(10);
        service.setCurrentFile("seven");
        service.setState(both, CacheItem.CacheState.QUEUED);
        service.setItemState(mine, 60, CacheItem.CacheState.DOWNLOADED);
        AndroidHost.pump();

        // Merges six into the current file, seven: only comes from six, both keeps seven's later
        // QUEUED, and mine keeps its 60 seconds.
        service.loadIfNeeded("six");
        AndroidHost.pump();
        assertEquals("six", last("LOADED", "FILENAME"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(only).state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(both).state);
        assertEquals(60, service.getItem(mine).cacheSecs);
        // The six file is deleted once merged.
        assertTrue(AndroidHost.pumpUntil(() -> !app.getFileStreamPath("six").exists()));

        // Neither a merged file nor a missing one is read again.
        service.loadIfNeeded("six");
        // A merged file starts no second load, and neither does a name whose file was already
        // found missing.
        assertEquals(null, shadowOf(app).peekNextStartedService());
        service.loadIfNeeded("never");
        AndroidHost.pump();
        service.loadIfNeeded("never");
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void recordsADownloadThatFinishesForAnotherFile() throws Exception {
        service.setCurrentFile("eight");
        String uri = base + "/eight.mp3";
        String failed = base + "/missing/eight.ogg", cancelled = base + "/slow/eight.mp3";
        download(uri);
        download(failed);
        download(cancelled);
        service.cancelDownload(cancelled);
        // Switching while all three are in flight; their outcomes are recorded against eight, not
        // nine.
        service.setCurrentFile("nine");
        AndroidHost.pump();
        // Those that fail or are cancelled after the switch end the foreground too.
        assertTrue(shadowOf(service).isForegroundStopped());

        assertEquals(uri, last("DOWNLOADED", "FROM_URI"));
        assertTrue(played(uri));
        // The finished download is in eight's saved file but not in the current map for nine.
        assertFalse(service.hasEntry(uri));
        assertTrue(AudioCacheMap.read(app, "eight").isCached(uri));
        service.setCurrentFile("eight");
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
    }

    @Test
    public void dropsTheEntryUsedLeastRecentlyPastTheCapacity() throws Exception {
        // A map holding at most two entries, registered before setCurrentFile so the service uses
        // it.
        AudioCacheService.registerMap("ten", new AudioCacheMap(2, null));
        service.setCurrentFile("ten");
        String first = base + "/a/ten.mp3", second = base + "/b/ten.mp3", third = base + "/c/ten.mp3";
        download(first);
        download(second);
        AndroidHost.pump();
        String path = service.getPath(second);
        assertTrue(path.endsWith("ten.mp3"));
        // All three urls end in ten.mp3, yet each gets a path of its own.
        assertFalse(path.equals(service.getPath(first)));
        // The pause gives the repeat download of first a later use than second.
        Thread.sleep(10);
        // Already cached, so true, and first becomes the more recently used.
        assertTrue(service.download(first));

        download(third);
        // The third entry takes the map past two, so second, now the least recently used, is
        // deleted.
        assertTrue(AndroidHost.pumpUntil(() -> !of("DELETED").isEmpty()));
        AndroidHost.pump();
        assertEquals(second, last("DELETED", "FROM_URI"));
        assertEquals(path, last("DELETED", "TO_PATH"));
        // The third may take the freed path: two files are left.
        assertEquals(2, new File(path).getParentFile().list().length);
        assertFalse(service.hasEntry(second));
        assertTrue(service.isCached(first));
        assertTrue(service.isCached(third));
    }
}
