/*
 * Starts player screens under Robolectric through ServiceRunner and checks them from outside. The
 * listed titles are compared with each screen's title array resource, a recorder collects the
 * playlist save and load broadcasts, and the download and delete items of the long-press menu are
 * driven against a local HttpServer. The static helpers are shared with TrackInfoScreenTest.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    /**
     * Set only by the download test and null otherwise, hence the check in tearDown.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // Unregistering must come before reset, because reset drops the broadcast manager
        // instance; after that, getInstance would hand back a new manager that never held this
        // receiver.
        LocalBroadcastManager.getInstance(ServiceRunner.app()).unregisterReceiver(recorder);
        ServiceRunner.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Returns the controller still resumed, so the caller pauses, stops and destroys it. The wait
     * covers a list filled asynchronously and fails after ten seconds.
     */
    static <T extends AudioPlayerActivity> ActivityController<T> start(Class<T> screen) {
        ServiceRunner.bindableCacheService();
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        ServiceRunner.runUntil(() -> controller.get().getListAdapter() != null);
        return controller;
    }

    /**
     * Each adapter item is cast to String, so a screen listing other item types throws
     * ClassCastException; an empty adapter gives an empty array.
     */
    static String[] listed(AudioPlayerActivity screen) {
        ListAdapter adapter = screen.getListAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = (String) adapter.getItem(i);
        }
        return titles;
    }

    /** Long-presses the track and picks the menu item of that title; false when the menu lacks it. */
    static boolean pick(AudioPlayerActivity screen, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The position doubles as the row id, and the menu is built as a long press on the list
        // view would build it.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(screen.getListView(), position, position);
        screen.onCreateContextMenu(menu, screen.getListView(), info);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                // The anonymous subclass hands back the same menu info, so the selection handler
                // can read which row was pressed.
                return screen.onContextItemSelected(new RoboMenuItem(menu.getItem(i).getItemId()) {
                    @Override
                    public ContextMenu.ContextMenuInfo getMenuInfo() {
                        return info;
                    }
                });
            }
        }
        return false;
    }

    /** Writes the screen's playlist file with the given tracks, as its manager saves it. */
    static void writePlaylist(Class<?> screen, String... tracks) throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = screen.getSimpleName();
        // Arguments come in triples of title, location and type: six arguments make two tracks,
        // and a count that is not a multiple of three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tracks.length; i += 3) {
            AudioItem item = new AudioItem();
            item.title = tracks[i];
            item.location = tracks[i + 1];
            item.type = tracks[i + 2];
            playlist.tracks.add(item);
        }
        new Playlist.PlaylistLoader(playlist).save(ServiceRunner.app(), screen.getSimpleName() + "_playlist.json");
    }

    static HttpServer serve(String path, String type, byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getAddress; a
        // backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The length doubles as Content-Length; for an empty body, 0 makes HttpServer use
            // chunked encoding rather than sending no body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void everyScreenListsItsPlaylistAndSavesItOnStop() {
        List<Class<? extends AudioPlayerActivity>> screens = new ArrayList<>();
        screens.add(Audioplayer_1579955670_c64e05b5ae.class);
        screens.add(Audioplayer_1579955968_0886a982d8.class);
        screens.add(Audioplayer_1579956009_51100dcdb9.class);
        screens.add(Audioplayer_1579958956_0cea68a19d.class);
        screens.add(Audioplayer_1579959000_79f74426c4.class);
        screens.add(Audioplayer_1579959034_3879bb0634.class);
        String[] prefixes = {
                Audioplayer_1579955670_c64e05b5ae_PlaylistManager.getActionPrefix(),
                Audioplayer_1579955968_0886a982d8_PlaylistManager.getActionPrefix(),
                Audioplayer_1579956009_51100dcdb9_PlaylistManager.getActionPrefix(),
                Audioplayer_1579958956_0cea68a19d_PlaylistManager.getActionPrefix(),
                Audioplayer_1579959000_79f74426c4_PlaylistManager.getActionPrefix(),
                Audioplayer_1579959034_3879bb0634_PlaylistManager.getPrefix()};
        for (int i = 0; i < screens.size(); i++) {
            Class<? extends AudioPlayerActivity> screen = screens.get(i);
            String saved = prefixes[i] + "broadcast.PLAYLIST_SAVED";
            String loaded = prefixes[i] + "broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(saved);
            filter.addAction(loaded);
            // A filter must list every category a broadcast carries, so the default category is
            // added to match broadcasts sent with it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(ServiceRunner.app()).registerReceiver(recorder, filter);

            ActivityController<? extends AudioPlayerActivity> first = start(screen);
            String[] titles = first.get().getResources().getStringArray(
                    first.get().getResources().getIdentifier(screen.getSimpleName().substring(0, 22).toLowerCase() + "_titles", "array", first.get().getPackageName()));
            assertArrayEquals(titles, listed(first.get()));
            // Without a playlist file, the first start saves what it lists, creating the file.
            ServiceRunner.runUntil(() -> broadcasts.contains(saved));
            assertTrue(ServiceRunner.app().getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
            // Cleared so that the next wait needs a save made by stopping.
            broadcasts.clear();
            first.pause().stop();
            ServiceRunner.runUntil(() -> broadcasts.contains(saved));
            first.destroy();

            // The second start reads the saved file, so the loaded broadcast must arrive and the
            // titles must stay the same.
            ActivityController<? extends AudioPlayerActivity> second = start(screen);
            assertTrue(screen.getSimpleName(), broadcasts.contains(loaded));
            assertArrayEquals(titles, listed(second.get()));
            second.pause().stop().destroy();
            // Unregistered each round, so the next screen's filter replaces this one rather than
            // adding to it.
            LocalBroadcastManager.getInstance(ServiceRunner.app()).unregisterReceiver(recorder);
            broadcasts.clear();
        }
    }

    @Test
    public void downloadAndDeleteFromTheMenuTellTheUser() throws IOException {
        server = serve("/song.mp3", "audio/mpeg", new byte[3000]);
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // -1 sends the headers with no body; the download below refuses because of the
            // text/html type.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Three tracks: a downloadable URL, a URL serving HTML, and the local name lagu.mp3.
        writePlaylist(Audioplayer_1579955670_c64e05b5ae.class,
                "Song", base + "/song.mp3", "file", "Page", base + "/page.html", "file", "Asset", "lagu.mp3", "file");
        Audioplayer_1579955670_c64e05b5ae screen = start(Audioplayer_1579955670_c64e05b5ae.class).get();
        assertArrayEquals(new String[]{"Song", "Page", "Asset"}, listed(screen));

        // pick is false when the item is missing or declined: no Track info here, no delete before
        // a download, and no download for lagu.mp3.
        assertFalse(pick(screen, 0, R.string.track_info));
        assertFalse(pick(screen, 0, R.string.delete_download));
        assertFalse(pick(screen, 2, R.string.download));
        assertTrue(pick(screen, 0, R.string.download));
        String downloaded = screen.getString(R.string.downloaded, base + "/song.mp3");
        ServiceRunner.runUntil(() -> ShadowToast.showedToast(downloaded));
        // The cache path comes from the running service, and the file must hold all 3000 served
        // bytes.
        File file = new File(ServiceRunner.service(AudioCacheService.class).getCachedPath(base + "/song.mp3"));
        assertEquals(3000, file.length());

        assertFalse(pick(screen, 0, R.string.download));
        assertTrue(pick(screen, 0, R.string.delete_download));
        String deleted = screen.getString(R.string.deleted, base + "/song.mp3");
        ServiceRunner.runUntil(() -> ShadowToast.showedToast(deleted));
        assertFalse(file.exists());

        assertTrue(pick(screen, 1, R.string.download));
        // The refusal names the URL and the content type the server sent.
        String refused = screen.getString(R.string.unable_to_download, base + "/page.html", "text/html");
        ServiceRunner.runUntil(() -> ShadowToast.showedToast(refused));
    }
}
