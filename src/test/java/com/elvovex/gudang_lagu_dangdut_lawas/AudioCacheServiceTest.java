/*
 * Runs the audio cache service against a local HTTP server and checks what it broadcasts, which
 * files it leaves on disk and what its items record. Each test drives the service through its
 * methods or started intents, then steps the runner until a broadcast shows up in the list the
 * local receiver fills. Helpers filter that list by action and extras. The /held path stalls
 * mid-body on a latch so tests can act while a download is running, and tearDown opens the latch
 * before stopping the server.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.elvovex.gudang_lagu_dangdut_lawas.";
    private static final String BROADCAST = P + "AudioCache.broadcast.";
    private static final String EXTRA = P + "extra.";
    /**
     * Twenty thousand bytes, each its index cut to a byte (256 becomes 0, 300 becomes 44), so a
     * truncated or shifted copy fails the byte-for-byte comparison.
     */
    private static final byte[] SONG = new byte[20000];

    static {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    private final Application app = ServiceRunner.app();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counts the requests the /song context has answered; the first test uses it to show that a
     * cached file is not fetched again.
     */
    private final AtomicInteger songHits = new AtomicInteger();
    /**
     * Holds the /held response after its first kilobyte until a test or tearDown counts it down;
     * once counted, it stays open.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The last progress notification seen, captured just after the service's own receiver has
     * updated it.
     */
    private Notification progressNotification;
    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    private String tmpDir;
    private File ownTmpDir;
    private AudioCacheService service;
    private IntentFilter filter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                // Registered after the service's receiver: it has just posted its notification.
                progressNotification = shadowOf(notificationManager()).getNotification(R.id.audio_download_notification);
            } else {
                // Every other cache broadcast is kept in order of arrival for got, only, statuses
                // and saved to search.
                received.add(intent);
            }
        }
    };

    @Before
    public void setUp() throws IOException {
        // A cache directory of our own: other builds on this machine empty java.io.tmpdir/audio_cache.
        tmpDir = System.getProperty("java.io.tmpdir");
        ownTmpDir = Files.createTempDirectory("audio-cache-test").toFile();
        System.setProperty("java.io.tmpdir", ownTmpDir.getPath());

        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context matches every path that starts with its own, so /song also serves /song.mp3,
        // /song-1.mp3 and /song-2.mp3, and each of these requests is counted in songHits.
        server.createContext("/song", exchange -> {
            songHits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is the full song, which is what the progress notification's
            // maximum is checked against.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        // Answers with status 200, so only the text/html content type marks this response as
        // something other than audio.
        server.createContext("/page.html", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Sends the first kilobyte, then the rest only once the test releases it.
        server.createContext("/held", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced up front, so the downloader treats the stall after 1000
            // bytes as a download still in progress.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream body = exchange.getResponseBody();
            try {
                body.write(SONG, 0, 1000);
                body.flush();
                release.await();
                body.write(SONG, 1000, SONG.length - 1000);
            } catch (IOException | InterruptedException e) {
                // The downloader hung up after its cancel.
            }
            exchange.close();
        });
        // With the default executor, handlers run on one dispatcher thread, so a /held handler
        // waiting on the latch would stall every other request; the pool gives each exchange its
        // own thread.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        service = ServiceRunner.service(AudioCacheService.class);
        filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // Nine cache broadcast names plus the downloader's progress action, which the receiver
        // handles separately.
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
            filter.addAction(BROADCAST + name);
        }
        // A filter matches an intent only if it lists every category the intent carries, so adding
        // the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opened first so that a /held handler still waiting can return before the server stops
        // and its threads are interrupted.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        ServiceRunner.reset();
        server.stop(0);
        serverThreads.shutdownNow();
        // Restores the temp directory the JVM had before setUp, then removes the test's own
        // directory with everything in it.
        System.setProperty("java.io.tmpdir", tmpDir);
        delete(ownTmpDir);
    }

    @Test
    public void downloadStoresFileNotifiesProgressAndAutoplaysOnce() throws IOException {
        String uri = base + "/song.mp3";
        // An immutable broadcast intent; autoplayBroadcasts counts how often it is sent by looking
        // for its test.AUTOPLAY action.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The first call downloads the file and the second call finds it cached. The test expects
        // one server hit in all and one autoplay send, not a second one when the file is already
        // cached.
        assertTrue(service.download(uri, false, true, autoplay));
        ServiceRunner.runUntil(() -> has("DOWNLOADED"));

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        String path = service.getCachedPath(uri);
        assertEquals(uri, only("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, only("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.hasCachedFile(uri));
        assertTrue(service.containsItem(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
        assertNotNull(progressNotification);
        // The last progress update names the cached file and reports 20000 of 20000 bytes.
        assertEquals(new File(path).getName(), progressNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SONG.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Once the download has finished, its notification is removed.
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
        assertEquals(1, autoplayBroadcasts());

        assertTrue(service.download(uri, false, true, autoplay));
        ServiceRunner.runUntil(() -> has("ALREADY_IN_CACHE"));
        assertEquals(path, only("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, songHits.get());
        assertEquals(1, autoplayBroadcasts());

        // An empty key is refused and starts nothing.
        assertFalse(service.downloadFile(""));
        // Neither the cached file nor the empty key leaves a download notification up.
        assertNull(shadowOf(notificationManager()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlAnswerIsRefusedWithErrorAndNoFile() {
        String uri = base + "/page.html";

        // Started by intent instead of a method call, to cover the DOWNLOAD action.
        app.startService(cacheAction("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        ServiceRunner.runUntil(() -> has("ERROR"));

        // The error message is the unable_to_download string filled in with the URI and the
        // refused content type.
        assertEquals(app.getString(R.string.unable_to_download, uri, "text/html"), only("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.hasCachedFile(uri));
        assertFalse(new File(service.getCachedPath(uri)).exists());
        // The temporary file sits beside the cached path with a .tmp suffix; neither file is left
        // after the refusal.
        assertEquals(service.getCachedPath(uri) + ".tmp", service.getTempPath(uri));
        assertFalse(new File(service.getTempPath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() {
        String uri = base + "/held.mp3";
        assertTrue(service.downloadFile(uri));
        // A progress notification means the first kilobyte has arrived while the server is still
        // holding back the rest.
        ServiceRunner.runUntil(() -> progressNotification != null);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getCacheItem(uri).status);

        service.cancelDownload(uri);
        // One step lets the service act on the cancel before the server sends the remaining bytes.
        ServiceRunner.runOnce();
        release.countDown();
        // The item's status, not a broadcast, marks when the cancel has fully taken effect.
        ServiceRunner.runUntil(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertFalse(has("DOWNLOADED"));
        assertFalse(service.hasCachedFile(uri));
        assertFalse(new File(service.getCachedPath(uri)).exists());
        assertFalse(new File(service.getCachedPath(uri) + ".tmp").exists());
    }

    @Test
    public void deleteRemovesDownloadedFilesByCallAndByAction() {
        String first = base + "/song-1.mp3";
        String second = base + "/song-2.mp3";
        service.downloadFile(first);
        service.downloadFile(second);
        // Both downloads are queued at once; waiting for two DOWNLOADED broadcasts covers either
        // finishing order.
        ServiceRunner.runUntil(() -> got("DOWNLOADED").size() == 2);
        String firstPath = service.getCachedPath(first);
        String secondPath = service.getCachedPath(second);
        assertTrue(new File(firstPath).exists() && new File(secondPath).exists());

        assertTrue(service.deleteCachedFile(first));
        ServiceRunner.runUntil(() -> has("DELETED"));
        assertEquals(first, only("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(firstPath, only("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(firstPath).exists());
        assertFalse(service.hasCachedFile(first));
        // Deleting removes the file but keeps the item, which is READY again.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(first).status);

        // The same delete, this time through the DELETE action keyed by FROM_URI.
        app.startService(cacheAction("DELETE").putExtra(EXTRA + "FROM_URI", second));
        ServiceRunner.runUntil(() -> got("DELETED").size() == 2);
        assertEquals(second, got("DELETED").get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(secondPath).exists());
        assertFalse(service.hasCachedFile(second));
    }

    @Test
    public void switchingCacheSavesItAndANewServiceLoadsIt() {
        String uri = base + "/song.mp3";
        String earlier = base + "/earlier.mp3";
        service.setItemState(earlier, CacheItem.CacheStatus.READY);
        service.loadCache("switch-a");
        assertTrue(service.containsItem(earlier)); // the first cache named takes the entries made before
        service.downloadFile(uri);
        // The finished download causes one save of switch-a.
        ServiceRunner.runUntil(() -> saved("switch-a") == 1);

        service.loadCache("switch-b");
        // Switching saves the outgoing cache a second time, and the new cache starts without the
        // download.
        ServiceRunner.runUntil(() -> saved("switch-a") == 2);
        assertFalse(service.containsItem(uri));
        // The save runs in a foreground saver service that posts its own notification on the
        // audio_cache channel.
        ShadowService saver = shadowOf(ServiceRunner.service(AudioCacheSaver.class));
        assertEquals(R.id.audio_cache_saver_notification, saver.getLastForegroundNotificationId());
        assertEquals("audio_cache", saver.getLastForegroundNotification().getChannelId());

        ServiceRunner.reset();
        AudioCacheService.putCacheMap("switch-a", null); // as in a new process: only the file is left
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = ServiceRunner.service(AudioCacheService.class);
        service.loadCache("switch-a");
        // With nothing left in memory, switch-a can only come back from its saved file.
        ServiceRunner.runUntil(() -> has("LOADED"));

        assertEquals("switch-a", only("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasCachedFile(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
    }

    @Test
    public void saveAndLoadCacheActions() {
        String uri = base + "/kept.mp3";
        service.loadCache("actions");
        // Waits until every queued service start has been handled, so the load is done before the
        // flag is set.
        ServiceRunner.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        service.setItemFlag(uri, true); // no status change, so nothing counts as changed

        app.startService(cacheAction("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        ServiceRunner.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        // With ONLY_IF_CHANGED set and no status change, no save happens and no file is written.
        assertEquals(0, saved("actions"));
        assertFalse(app.getFileStreamPath("actions").exists());

        app.startService(cacheAction("SAVE_CACHE"));
        ServiceRunner.runUntil(() -> saved("actions") == 1);
        assertTrue(app.getFileStreamPath("actions").exists());

        service.setItemFlag(uri, false); // only the stored cache still has it
        // Loading from the file brings back the flag that was cleared in memory after the save.
        app.startService(cacheAction("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "actions"));
        ServiceRunner.runUntil(() -> has("LOADED"));
        assertEquals("actions", only("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasCachedFile(uri));
    }

    @Test
    public void requestLoadMergesStoredCacheDeletesItsFileAndIsNotRepeated() throws Exception {
        String stored = base + "/stored.mp3";
        String own = base + "/own.mp3";
        // A stored cache of the default size holding one downloaded file, written the way the
        // saver writes it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setFlag(stored, true);
        map.setState(stored, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.writeCacheMap(app, "merge-source", map);
        service.setItemState(own, CacheItem.CacheStatus.READY);

        service.requestLoad("merge-source");
        // Waits both for the merge and for the stored file's removal.
        ServiceRunner.runUntil(() -> has("LOADED") && !app.getFileStreamPath("merge-source").exists());

        assertEquals("merge-source", only("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasCachedFile(stored));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(stored).status);
        assertTrue(service.containsItem(own));
        // No in-memory map is kept under the merged name.
        assertNull(AudioCacheService.getCacheMap("merge-source"));

        // Asking again for the same name starts no service, so the merge is not repeated.
        service.requestLoad("merge-source");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsOwnCache() throws Exception {
        String uri = base + "/held.mp3";
        service.loadCache("origin-x");
        service.downloadFile(uri);
        // The switch below happens while the server is still holding the download.
        ServiceRunner.runUntil(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        // Switches away before the download finishes; the result must still land in origin-x.
        service.loadCache("other-y");
        release.countDown();
        ServiceRunner.runUntil(() -> has("DOWNLOADED"));

        assertEquals(uri, only("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(new File(only("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH")).exists());
        // origin-x records the finished download both in memory and in its stored file, while the
        // current cache, other-y, has no entry for it; the updater service has also been in the
        // foreground.
        CacheItem item = AudioCacheService.getCacheMap("origin-x").getItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.flag);
        CacheItem storedItem = AudioCacheLoader.readCacheMap(app, "origin-x").getItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, storedItem.status);
        assertTrue(storedItem.flag);
        assertFalse(service.containsItem(uri));
        assertEquals(R.id.audio_cache_updater_notification,
                shadowOf(ServiceRunner.service(AudioCacheUpdater.class)).getLastForegroundNotificationId());
    }

    @Test
    public void leastRecentlyUsedItemPastCapacityLosesItsFileOrReportsTheFailure() throws IOException {
        // The default capacity is 1024 items.
        assertEquals(1024, AudioCacheService.defaultCacheSize());
        String old = base + "/old.mp3";
        service.setItemFlag(old, true);
        File oldFile = new File(service.getCachedPath(old));
        oldFile.getParentFile().mkdirs();
        Files.write(oldFile.toPath(), SONG);

        // old plus 1024 new keys makes 1025 items, one past capacity, so old, the least recently
        // used, is evicted and its file is deleted.
        touchOtherKeys("a", AudioCacheService.defaultCacheSize());
        ServiceRunner.runUntil(() -> has("DELETED"));
        assertEquals(old, only("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(oldFile.getPath(), only("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(oldFile.exists());
        assertFalse(service.containsItem(old));

        String stuck = base + "/stuck.mp3";
        service.setItemFlag(stuck, true);
        File stuckDir = new File(service.getCachedPath(stuck));
        assertTrue(new File(stuckDir, "inside").mkdirs()); // a non-empty directory cannot be deleted
        // After the first round the map holds a0 to a1023. Adding stuck evicts a0, b0 to b1022
        // then evict a1 to a1023, and b1023 pushes out stuck, whose directory cannot be deleted.
        touchOtherKeys("b", AudioCacheService.defaultCacheSize());
        ServiceRunner.runUntil(() -> has("ERROR"));
        assertEquals(app.getString(R.string.unable_to_delete_file, stuckDir.getPath()),
                only("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(stuck, only("ERROR").getStringExtra(EXTRA + "FILE"));
        // Evicting an item that has no file sends no DELETED, and the failed delete sends ERROR
        // instead, so the count stays at one.
        assertEquals(1, got("DELETED").size());
    }

    private void touchOtherKeys(String prefix, int count) {
        for (int i = 0; i < count; i++) {
            service.setItemState(base + "/" + prefix + i + ".mp3", CacheItem.CacheStatus.READY);
        }
    }

    /**
     * An explicit intent naming the service, with its action under AudioCache.action.
     */
    private Intent cacheAction(String name) {
        return new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Matches the exact action against the recorded broadcasts and keeps their arrival order.
     */
    private List<Intent> got(String name) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private boolean has(String name) {
        return !got(name).isEmpty();
    }

    private Intent only(String name) {
        List<Intent> intents = got(name);
        // Fails with the broadcast name as the message when there are none or several.
        assertEquals(name, 1, intents.size());
        return intents.get(0);
    }

    /**
     * The statuses reported for one URI, in arrival order, read from the STATUS_CHANGE broadcasts
     * whose FILE extra names it.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : got("STATUS_CHANGE")) {
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Counts the SAVED broadcasts for one cache filename.
     */
    private int saved(String name) {
        int count = 0;
        for (Intent intent : got("SAVED")) {
            if (name.equals(intent.getStringExtra(EXTRA + "FILENAME"))) {
                count++;
            }
        }
        return count;
    }

    private int autoplayBroadcasts() {
        int count = 0;
        // Reads the application shadow's record of sent broadcasts, which is where the
        // PendingIntent's sends land, rather than the local receiver.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.AUTOPLAY".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private static void delete(File file) {
        // Children are deleted first because a non-empty directory cannot be deleted; listFiles
        // gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
