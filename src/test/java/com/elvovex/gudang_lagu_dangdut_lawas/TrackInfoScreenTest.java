/*
 * For each of five screen classes, a local HttpServer answers /radio with icy headers and an empty
 * audio body, /page with HTML and /missing with a 404, counting hits on the last two. Each test
 * starts the screen through ScreenTest.start, sometimes after writing its playlist, and picks the
 * info item through ScreenTest.pick. It then waits for the resulting alert and compares its
 * message with text built by expected. tearDown resets ServiceRunner and stops the server.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info and stream info from the long-press menu of the five screens that have them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest {

    /**
     * The first element only names the test run; both elements are passed to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audioplayer_1579955968_0886a982d8.class.getSimpleName(), Audioplayer_1579955968_0886a982d8.class},
                {Audioplayer_1579956009_51100dcdb9.class.getSimpleName(), Audioplayer_1579956009_51100dcdb9.class},
                {Audioplayer_1579958956_0cea68a19d.class.getSimpleName(), Audioplayer_1579958956_0cea68a19d.class},
                {Audioplayer_1579959000_79f74426c4.class.getSimpleName(), Audioplayer_1579959000_79f74426c4.class},
                {Audioplayer_1579959034_3879bb0634.class.getSimpleName(), Audioplayer_1579959034_3879bb0634.class}});
    }

    private final Class<? extends AudioPlayerActivity> screenClass;
    /**
     * The hit counters are atomic because the server's handlers run on another thread; they show
     * whether a failed URL is fetched again.
     */
    private final AtomicInteger pageHits = new AtomicInteger();
    private final AtomicInteger missingHits = new AtomicInteger();
    private HttpServer server;
    private String base;

    public TrackInfoScreenTest(String name, Class<? extends AudioPlayerActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws IOException {
        // serve only provides a started server; its /radio context is replaced below by one that
        // adds icy headers.
        server = ScreenTest.serve("/radio", "audio/mpeg", new byte[0]);
        server.createContext("/page", exchange -> {
            pageHits.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            missingHits.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.removeContext("/radio");
        server.createContext("/radio", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().add("icy-name", "Radio Lawas");
            exchange.getResponseHeaders().add("icy-genre", "Dangdut");
            exchange.getResponseHeaders().add("icy-br", "128");
            // Closing right after the headers leaves the stream empty, so the info has only the
            // headers to go on.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        ServiceRunner.reset();
        server.stop(0);
    }

    private AudioPlayerActivity start() {
        return ScreenTest.start(screenClass).get();
    }

    /** Picks Track info of the track and waits for dialog 2; returns its message. */
    private String trackInfo(AudioPlayerActivity screen, int position) {
        // The dialog shown before the pick is remembered, so the wait needs a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(ScreenTest.pick(screen, position, R.string.track_info));
        ServiceRunner.runUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded, and the wait skips a progress
            // dialog in favour of the result.
            return latest != before && latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing();
        });
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * Builds Title, then the extra lines in order, then Location: expected("A", "b", "Artist: C")
     * gives Title: A, a newline, Artist: C, a newline, Location: b.
     */
    private String expected(String title, String location, String... more) {
        StringBuilder text = new StringBuilder("Title: " + title);
        for (String line : more) {
            text.append('\n').append(line);
        }
        return text.append("\nLocation: ").append(location).toString();
    }

    @Test
    public void fileTrackInfoShowsItsTags() {
        AudioPlayerActivity screen = start();
        String title = ScreenTest.listed(screen)[0];
        // For the first parameter only, the first track is expected to show a Genre line where the
        // others show Year.
        String yearOrGenre = screenClass == Audioplayer_1579955968_0886a982d8.class ? "Genre: Dangdut" : "Year: 1980";
        assertEquals(expected(title, "lagu.mp3", "Artist: Placeholder Artist", "Album: Placeholder Album", yearOrGenre),
                trackInfo(screen, 0));
    }

    @Test
    public void fileTrackWithoutTagsOrUnopenedShowsTitleAndLocation() throws IOException {
        File untagged = new File(ServiceRunner.app().getFilesDir(), "untagged.mp3");
        try (FileOutputStream out = new FileOutputStream(untagged)) {
            // 64 zero bytes hold no tag, so only title and location are expected.
            out.write(new byte[64]);
        }
        // Never created, so opening it fails.
        String missing = new File(ServiceRunner.app().getFilesDir(), "missing.mp3").getPath();
        ScreenTest.writePlaylist(screenClass, "Untagged", untagged.getPath(), "file", "Missing", missing, "file");
        AudioPlayerActivity screen = start();
        assertEquals(expected("Untagged", untagged.getPath()), trackInfo(screen, 0));
        assertEquals(expected("Missing", missing), trackInfo(screen, 1));
    }

    /** Android prepares the restored progress dialog of a recreated screen, which kept no track. */
    @Test
    public void progressDialogWithoutKeptTrackTellsTheUser() {
        AudioPlayerActivity screen = start();
        screen.showDialog(AudioPlayerActivity.DIALOG_PROGRESS);
        ServiceRunner.runUntil(() -> ShadowToast.showedToast(screen.getString(R.string.unable_to_get_track_info)));
    }

    @Test
    public void streamInfoShowsWhatTheServerSays() throws IOException {
        ScreenTest.writePlaylist(screenClass, "Radio", base + "/radio", "stream");
        AudioPlayerActivity screen = start();
        // The stream lines follow Location and come from the icy-name, icy-genre and icy-br
        // headers, in that order.
        assertEquals(expected("Radio", base + "/radio") + "\nStream: Radio Lawas\nGenre: Dangdut\nBitrate (kbit/s): 128",
                trackInfo(screen, 0));
    }

    @Test
    public void failedStreamsAreRememberedButHttpErrorsAreNot() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket leaves a port that was free and now has no
        // listener, so connecting to it is expected to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + closedPort + "/radio";
        ScreenTest.writePlaylist(screenClass, "Missing", base + "/missing", "stream",
                "Closed", closed, "stream", "Page", base + "/page", "stream");
        AudioPlayerActivity screen = start();

        assertEquals(expected("Missing", base + "/missing"), trackInfo(screen, 0));
        // A 404 records no load error, and the next info request fetches the URL again, making two
        // hits.
        assertNull(screen.getLastLoadError());
        assertEquals(expected("Missing", base + "/missing"), trackInfo(screen, 0));
        assertEquals(2, missingHits.get());

        assertEquals(expected("Closed", closed), trackInfo(screen, 1));
        // A refused connection records the URL as the last load error.
        assertEquals(closed, screen.getLastLoadError());

        assertEquals(expected("Page", base + "/page"), trackInfo(screen, 2));
        assertEquals(base + "/page", screen.getLastLoadError());
        assertEquals(expected("Page", base + "/page"), trackInfo(screen, 2));
        // The HTML reply is recorded as a load error, and the second info request does not fetch
        // the page again.
        assertEquals(1, pageHits.get());
    }
}
