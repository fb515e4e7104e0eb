/*
 * Runs each playlist manager, one parameter row per class, through expand, save, load and cancel
 * intents, and checks the broadcasts it sends and the status it stores. Each Manager entry bundles
 * a class's action prefix, playlist accessors, status reader, load-intent builder and four
 * string-array resources, so one test body fits every class. run starts an intent, steps the
 * service runner until a named broadcast arrives and returns that broadcast. setUp clears the
 * shared playlists so no state carries across tests or managers.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import static com.elvovex.gudang_lagu_dangdut_lawas.ServiceRunner.app;
import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.*;

/** Drives each of the six playlist managers through the intents the app starts them with. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The five broadcast names registered for each manager; kinds assumes every recorded action is
     * one of them under the prefix.
     */
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    /** What differs between the managers; 1579956009 has com.example action and extra names. */
    static final class Manager {
        final Class<?> type;
        final String prefix;
        final String extra;
        /**
         * Reads the manager's static playlist, which AudioService.playlist is expected to be the
         * same object as.
         */
        final Supplier<Playlist> get;
        final Consumer<Playlist> set;
        /**
         * Reads the status the manager stored, taking the app as the ContextWrapper.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Builds the manager's own load intent for a filename.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Four array resource ids in the order files, titles, descriptions, track types; expand
         * and assertTracks index them 0 to 3.
         */
        final int[] arrays;

        Manager(Class<?> type, String prefix, Supplier<Playlist> get, Consumer<Playlist> set,
                Function<ContextWrapper, PlaylistStatus> status, BiFunction<Context, String, Intent> loadIntent, int... arrays) {
            this.type = type;
            this.prefix = prefix;
            // Cuts the prefix at .Audioplayer_, so a prefix a.b.Audioplayer_X. gives
            // a.b.PlaylistManager.extra.; a prefix without that marker makes indexOf return -1 and
            // substring throw.
            this.extra = prefix.substring(0, prefix.indexOf(".Audioplayer_")) + ".PlaylistManager.extra.";
            this.get = get;
            this.set = set;
            this.status = status;
            this.loadIntent = loadIntent;
            this.arrays = arrays;
        }

        @Override
        public String toString() {
            // Takes the ten characters after the twelve-character Audioplayer_ lead, so each run
            // is named by its number, such as 1579955670.
            return type.getSimpleName().substring(12, 22);
        }
    }

    /**
     * The runner builds one test instance per row and names it with the Manager's toString.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The rows differ only in their accessors: some use the loaded playlist and some the
        // current one, one reads its status with getStatus, and one takes its prefix from
        // getPrefix.
        return Arrays.asList(new Object[][]{
                {new Manager(Audioplayer_1579955670_c64e05b5ae_PlaylistManager.class, Audioplayer_1579955670_c64e05b5ae_PlaylistManager.getActionPrefix(),
                        Audioplayer_1579955670_c64e05b5ae_PlaylistManager::getLoadedPlaylist, Audioplayer_1579955670_c64e05b5ae_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1579955670_c64e05b5ae_PlaylistManager::readStatus, Audioplayer_1579955670_c64e05b5ae_PlaylistManager::createLoadIntent,
                        R.array.audioplayer_1579955670_files, R.array.audioplayer_1579955670_titles,
                        R.array.audioplayer_1579955670_descriptions, R.array.audioplayer_1579955670_track_types)},
                {new Manager(Audioplayer_1579955968_0886a982d8_PlaylistManager.class, Audioplayer_1579955968_0886a982d8_PlaylistManager.getActionPrefix(),
                        Audioplayer_1579955968_0886a982d8_PlaylistManager::getCurrentPlaylist, Audioplayer_1579955968_0886a982d8_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1579955968_0886a982d8_PlaylistManager::readStatus, Audioplayer_1579955968_0886a982d8_PlaylistManager::createLoadIntent,
                        R.array.audioplayer_1579955968_files, R.array.audioplayer_1579955968_titles,
                        R.array.audioplayer_1579955968_descriptions, R.array.audioplayer_1579955968_track_types)},
                {new Manager(Audioplayer_1579956009_51100dcdb9_PlaylistManager.class, Audioplayer_1579956009_51100dcdb9_PlaylistManager.getActionPrefix(),
                        Audioplayer_1579956009_51100dcdb9_PlaylistManager::getLoadedPlaylist, Audioplayer_1579956009_51100dcdb9_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1579956009_51100dcdb9_PlaylistManager::getStatus, Audioplayer_1579956009_51100dcdb9_PlaylistManager::createLoadIntent,
                        R.array.audioplayer_1579956009_files, R.array.audioplayer_1579956009_titles,
                        R.array.audioplayer_1579956009_descriptions, R.array.audioplayer_1579956009_track_types)},
                {new Manager(Audioplayer_1579958956_0cea68a19d_PlaylistManager.class, Audioplayer_1579958956_0cea68a19d_PlaylistManager.getActionPrefix(),
                        Audioplayer_1579958956_0cea68a19d_PlaylistManager::getCurrentPlaylist, Audioplayer_1579958956_0cea68a19d_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1579958956_0cea68a19d_PlaylistManager::readStatus, Audioplayer_1579958956_0cea68a19d_PlaylistManager::createLoadIntent,
                        R.array.audioplayer_1579958956_files, R.array.audioplayer_1579958956_titles,
                        R.array.audioplayer_1579958956_descriptions, R.array.audioplayer_1579958956_track_types)},
                {new Manager(Audioplayer_1579959000_79f74426c4_PlaylistManager.class, Audioplayer_1579959000_79f74426c4_PlaylistManager.getActionPrefix(),
                        Audioplayer_1579959000_79f74426c4_PlaylistManager::getCurrentPlaylist, Audioplayer_1579959000_79f74426c4_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1579959000_79f74426c4_PlaylistManager::readStatus, Audioplayer_1579959000_79f74426c4_PlaylistManager::createLoadIntent,
                        R.array.audioplayer_1579959000_files, R.array.audioplayer_1579959000_titles,
                        R.array.audioplayer_1579959000_descriptions, R.array.audioplayer_1579959000_track_types)},
                {new Manager(Audioplayer_1579959034_3879bb0634_PlaylistManager.class, Audioplayer_1579959034_3879bb0634_PlaylistManager.getPrefix(),
                        Audioplayer_1579959034_3879bb0634_PlaylistManager::getCurrentPlaylist, Audioplayer_1579959034_3879bb0634_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1579959034_3879bb0634_PlaylistManager::readStatus, Audioplayer_1579959034_3879bb0634_PlaylistManager::createLoadIntent,
                        R.array.audioplayer_1579959034_files, R.array.audioplayer_1579959034_titles,
                        R.array.audioplayer_1579959034_descriptions, R.array.audioplayer_1579959034_track_types)},
        });
    }

    private final Manager m;
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(Manager manager) {
        m = manager;
    }

    @Before
    public void setUp() {
        // Both playlist slots are static and shared, so they are cleared for every manager and
        // every test.
        m.set.accept(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        for (String broadcast : BROADCASTS) {
            // Each manager broadcasts under its own prefix, so the filter is built for each row.
            filter.addAction(m.prefix + "broadcast." + broadcast);
        }
        // A filter matches only intents whose categories it all lists, so the default category is
        // added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        ServiceRunner.reset();
    }

    @Test
    public void expandsSavesAndLoadsBackThePlaylist() {
        m.set.accept(playlist("pl-1"));
        Intent expand = expand();
        // FILENAME together with SAVE_AFTER_EXPANDING chains a save onto the expansion, so one
        // intent yields both broadcasts in order.
        expand.putExtra(m.extra + "FILENAME", "round.json");
        expand.putExtra(m.extra + "SAVE_AFTER_EXPANDING", true);
        Intent saved = run(expand, "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), kinds());
        assertEquals("pl-1", extra(received.get(0), "PLAYLIST_ID"));
        assertEquals("round.json", extra(saved, "FILENAME"));
        // The status stored after the chain is that of its last step.
        assertEquals(PlaylistStatus.SAVED, m.status.apply(app()));
        // The playlist now holds one track per entry of the four arrays.
        assertTracks(m.get.get(), "pl-1");
        assertSame(m.get.get(), AudioService.playlist);

        m.set.accept(null);
        // Loading back the file just saved gives a FRESH playlist with the same id and tracks,
        // again shared with AudioService.
        Intent loaded = run(m.loadIntent.apply(app(), "round.json"), "PLAYLIST_LOADED");
        assertEquals("round.json", extra(loaded, "FILENAME"));
        assertEquals("pl-1", extra(loaded, "PLAYLIST_ID"));
        assertTracks(m.get.get(), "pl-1");
        assertEquals(PlaylistStatus.FRESH, m.status.apply(app()));
        assertSame(m.get.get(), AudioService.playlist);
    }

    @Test
    public void reportsPlaylistsThatCannotBeLoaded() throws Exception {
        // A timestamp two days old (2 times 86400000 ms) is refused as STALE rather than loaded.
        write("stale.json", json(System.currentTimeMillis() - 2 * 86400000L));
        Intent stale = run(load("stale.json"), "PLAYLIST_NOT_LOADED");
        assertStatus(PlaylistStatus.STALE, stale);
        assertEquals("stale.json", extra(stale, "FILENAME"));

        assertStatus(PlaylistStatus.NOT_FOUND, run(load("missing.json"), "PLAYLIST_NOT_LOADED"));

        // Valid JSON, but an array rather than an object, so loading fails with ERROR_LOADING.
        write("list.json", "[1,2]");
        assertStatus(PlaylistStatus.ERROR_LOADING, run(load("list.json"), "PLAYLIST_NOT_LOADED"));
        // Only PLAYLIST_NOT_LOADED is sent for these cases, never ERROR.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), kinds());

        // An empty filename is treated as an error rather than a missing file, and is reported
        // with ERROR instead of PLAYLIST_NOT_LOADED.
        assertStatus(PlaylistStatus.ERROR_LOADING, run(load(""), "ERROR"));
        assertNull(m.get.get());
        assertNull(AudioService.playlist);
    }

    @Test
    public void reportsExpandAndSaveErrors() {
        // setUp left no playlist, so there is nothing to expand.
        assertStatus(PlaylistStatus.ERROR_EXPANDING, run(expand(), "ERROR"));
        assertEquals(Arrays.asList("ERROR"), kinds());

        // Saving without a playlist fails and writes no file.
        Intent save = action("SAVE");
        save.putExtra(m.extra + "FILENAME", "none.json");
        assertStatus(PlaylistStatus.ERROR_SAVING, run(save, "ERROR"));
        assertFalse(app().getFileStreamPath("none.json").exists());

        m.set.accept(playlist("pl-2"));
        // Having a playlist but no FILENAME extra also makes the save fail.
        assertStatus(PlaylistStatus.ERROR_SAVING, run(action("SAVE"), "ERROR"));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        write("fresh.json", json(System.currentTimeMillis()));
        // Started before the load and handled first, the cancel makes the load that follows end
        // with ERROR and CANCELLED_LOADING.
        app().startService(action("CANCEL"));
        assertStatus(PlaylistStatus.CANCELLED_LOADING, run(m.loadIntent.apply(app(), "fresh.json"), "ERROR"));
        assertEquals(Arrays.asList("ERROR"), kinds());
        assertNull(m.get.get());

        Playlist unexpanded = playlist("pl-3");
        m.set.accept(unexpanded);
        // No new cancel is sent, yet the expansion is cancelled too, because the earlier cancel
        // still holds.
        Intent error = run(expand(), "ERROR");
        assertEquals("CANCELLED_EXPANDING", extra(error, "STATUS"));
        assertEquals("pl-3", extra(error, "PLAYLIST_ID"));
        assertFalse(kinds().contains("PLAYLIST_EXPANDED"));
        // The cancelled expansion leaves the same playlist object in place, with its track list
        // still empty.
        assertSame(unexpanded, m.get.get());
        assertTrue(unexpanded.tracks.isEmpty());
    }

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = id + "-name";
        playlist.title = "Title";
        playlist.subtitle = "Subtitle";
        playlist.description = "Description";
        playlist.genre = "Dangdut";
        return playlist;
    }

    private static String json(long timestamp) {
        // A minimal saved playlist: an id, the given timestamp in milliseconds, and no tracks.
        return "{\"id\":\"saved\",\"timestamp\":" + timestamp + ",\"tracks\":[]}";
    }

    private static void write(String filename, String text) throws Exception {
        // Written to the app's private files, which is where the load intents look up the
        // filename.
        try (OutputStream out = app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent action(String name) {
        // An explicit intent to the manager class, with the action under its prefix.
        return new Intent(m.prefix + "action." + name, null, app(), m.type);
    }

    private Intent load(String filename) {
        return action("LOAD").putExtra(m.extra + "FILENAME", filename);
    }

    private Intent expand() {
        return action("EXPAND").putExtra(m.extra + "FILES_RES_ID", m.arrays[0])
                .putExtra(m.extra + "TITLES_RES_ID", m.arrays[1])
                .putExtra(m.extra + "DESCRIPTIONS_RES_ID", m.arrays[2])
                .putExtra(m.extra + "TRACK_TYPES_RES_ID", m.arrays[3]);
    }

    /** Starts the intent on a clean record and runs the manager until the broadcast arrives. */
    private Intent run(Intent intent, String broadcast) {
        // Cleared first so that kinds and the returned index cover only this run's broadcasts.
        received.clear();
        app().startService(intent);
        ServiceRunner.runUntil(() -> kinds().contains(broadcast));
        // Returns the first broadcast of that kind in this run.
        return received.get(kinds().indexOf(broadcast));
    }

    private List<String> kinds() {
        List<String> kinds = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the prefix plus broadcast., leaving names such as PLAYLIST_SAVED.
            kinds.add(intent.getAction().substring((m.prefix + "broadcast.").length()));
        }
        return kinds;
    }

    private String extra(Intent broadcast, String name) {
        return broadcast.getStringExtra(m.extra + name);
    }

    /** The status the broadcast carries is also the one the manager stored. */
    private void assertStatus(PlaylistStatus expected, Intent broadcast) {
        assertEquals(expected.name(), extra(broadcast, "STATUS"));
        assertEquals(expected, m.status.apply(app()));
    }

    private void assertTracks(Playlist playlist, String id) {
        assertEquals(id, playlist.id);
        String[][] arrays = new String[4][];
        for (int i = 0; i < 4; i++) {
            arrays[i] = app().getResources().getStringArray(m.arrays[i]);
        }
        // A non-empty files array keeps the loop below from passing without checking anything.
        assertTrue(arrays[0].length > 0);
        // One track per file, with each field taken from the same index of its array.
        assertEquals(arrays[0].length, playlist.tracks.size());
        for (int i = 0; i < arrays[0].length; i++) {
            AudioItem track = playlist.tracks.get(i);
            assertEquals(arrays[0][i], track.location);
            assertEquals(arrays[1][i], track.title);
            assertEquals(arrays[2][i], track.description);
            assertEquals(arrays[3][i], track.type);
        }
    }
}
