package com.elvovex.gudang_lagu_dangdut_lawas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each intent in turn on one worker thread; ACTION_CANCEL is acted on in
 * onStartCommand so it can reach a load or expansion already running.
 */
public class Audioplayer_1579959000_79f74426c4_PlaylistManager extends IntentService {

    /** Action to load a playlist. */
    private static final String ACTION_LOAD =
            "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager.action.LOAD";
    /** Action to save a playlist. */
    private static final String ACTION_SAVE =
            "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager.action.SAVE";
    /** Action to expand a playlist. */
    private static final String ACTION_EXPAND =
            "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager.action.EXPAND";
    /** Action to cancel playlist loading/expanding/saving. */
    private static final String ACTION_CANCEL =
            "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager.action.CANCEL";

    // Parameters to ACTION_LOAD and ACTION_SAVE.
    /** Filename containing the playlist to load. */
    private static final String EXTRA_FILENAME =
            "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME";
    /** Maximum age in milliseconds of the playlist we will use. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast intents sent on playlist loading/expanding/saving events.
    /** Playlist loaded by this service. */
    static final String BROADCAST_PLAYLIST_LOADED =
            "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Playlist not loaded by this service. */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Playlist expanded by this service. */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Playlist saved by this service. */
    static final String BROADCAST_PLAYLIST_SAVED =
            "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Error while loading/expanding/saving the playlist. */
    static final String BROADCAST_ERROR =
            "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager.broadcast.ERROR";

    // Parameters to the broadcast intents above.
    /** ID of the playlist loaded or expanded. */
    static final String EXTRA_PLAYLIST_ID =
            "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.PLAYLIST_ID";
    /** Status of the playlist. */
    static final String EXTRA_STATUS =
            "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.STATUS";

    // Parameters to ACTION_EXPAND.
    /** ID of the android resource that has the names of all the tracks of the playlist. */
    private static final String EXTRA_FILES_RES_ID =
            "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILES_RES_ID";
    /** ID of the android resource that has the titles of all the tracks of the playlist. */
    private static final String EXTRA_TITLES_RES_ID =
            "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * ID of the android resource that has the descriptions of all the tracks of the
     * playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** ID of the android resource that has the types of all the tracks of the playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Whether we should save the playlist to a file after it's been expanded. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Last loaded/expanded playlist. */
    private static Playlist currentPlaylist;

    /**
     * Name of the private preferences file holding the last status, so other components can read
     * it through readStatus without binding to this service.
     */
    private final static String PREFS_NAME =
            "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager";
    private final static String STATUS = "STATUS";

    /** Current status of loading/expanding/saving status. */
    private volatile PlaylistStatus status;
    /** Helper class used to load/save playlists. */
    private volatile Playlist.PlaylistLoader loader;
    /** Helper class used to expand playlists. */
    private volatile Playlist.PlaylistExpander expander;
    /** Set to true if this service was cancelled (by sending ACTION_CANCEL). */
    private volatile boolean cancelled;
    /** Used to send broadcasts of the events we care about. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix of our actions like {@link #ACTION_LOAD}, {@link #ACTION_SAVE}
     * and so on. This is also the prefix used for all broadcasts.
     */
    public static String getActionPrefix() {
        return "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959000_79f74426c4.PlaylistManager.";
    }

    /**
     * Creates an {@link Intent} for sending the {@link #ACTION_LOAD} action to the
     * {@link Audioplayer_1579959000_79f74426c4_PlaylistManager} service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component keeps the intent inside this app, so only this service receives
        // it.
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audioplayer_1579959000_79f74426c4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started here accepts a
        // playlist of any age; 86400000 (one day) applies only when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * IntentService needs a name for its worker thread; the status starts as UNKNOWN until the
     * first action sets it.
     */
    public Audioplayer_1579959000_79f74426c4_PlaylistManager() {
        super("Audioplayer_1579959000_79f74426c4_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Loads the playlist from the given filename, returning null if the playlist
     * wasn't loaded for some reason: file not found, playlist too old, and so on.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
        // Stays null on cancel, interruption, a stale file or any failure; the caller treats null
        // as "not loaded".
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // First try loading it from the file.
                final long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Interrupted while loading, just return; a file that is not a playlist is an
                    // error.
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with now = 10000 and a timestamp of 4000 the age is 6000; with
                    // maxAge 5000 that counts as STALE. A negative age, meaning a timestamp in the
                    // future, also counts as stale.
                    final long ageMilliseconds = now - loader.timestamp;
                    // First check if the file was too old to use.
                    if ((maxAgeMilliseconds > 0)
                            && ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds))) {
                        // The playlist was loaded but is too old to use.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // The file was not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // There was an error reading the file.
                e.printStackTrace();
                // FileNotFoundException is caught first because it is a subclass of IOException;
                // the catches cannot be swapped.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename is rejected before any loader is made, and an ERROR broadcast
        // is sent in place of SAVED.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /* playlistId */null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, /* playlistId */null);
            }
        }
    }

    /**
     * Every change is written to preferences at once, so readStatus in other components sees the
     * last step reached.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, status);
    }

    /**
     * Tells the world that we have saved a playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit() writes synchronously and blocks the worker thread until the status reaches
        // storage.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets the status that caused the error, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist other) {
        currentPlaylist = other;
    }

    /**
     * Returns UNKNOWN when nothing has been saved yet. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper parent) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = parent.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (settings == null) {
            return playlistStatus;
        }
        if (settings.contains(STATUS)) {
            String statusNameString = settings.getString(STATUS, playlistStatus.name());
            playlistStatus = PlaylistStatus.valueOf(statusNameString);
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper parent) {
        return readStatus(parent) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        final PlaylistStatus status = readStatus(parent);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper parent) {
        final PlaylistStatus status = readStatus(parent);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Drop any load or expansion that is still in progress; saving is left alone.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If filename is missing or empty, the status is set to ERROR_LOADING before any
            // loader is created.
            final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null /* playlistId */);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked after loading, so any partial result is thrown away and
            // CANCELLED_LOADING is reported even if a playlist came back.
            if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, /* playlistId */null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent intentLoaded = new Intent();
                    intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is static, so it outlives this service instance and is
                    // shared with getCurrentPlaylist callers.
                    currentPlaylist = playlist;
                    intentLoaded.putExtra(EXTRA_FILENAME, filename);
                    intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentLoaded);
                }
            } else {
                Intent intentFailed = new Intent();
                intentFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentFailed.addCategory(Intent.CATEGORY_DEFAULT);
                // The status from loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING) tells receivers
                // why loading failed.
                intentFailed.putExtra(EXTRA_STATUS, status.name());
                intentFailed.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentFailed);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist loaded earlier; with no current playlist, only an
            // error is sent.
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(/* filename-> */null, /* playlistId */null);
                return;
            }
            // A resource ID of 0 is used when an extra is missing; getStringArray then throws
            // Resources.NotFoundException for that ID.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check, but savePlaylist rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !("".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Expand the playlist.
            Playlist expanded = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(/* filename-> */null, /* playlistId */playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descrsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // These fields are copied so the expanded playlist keeps the source's
                        // metadata, including its timestamp, which later age checks rely on.
                        expander.sourcePath = playlist.sourcePath;
                        expander.author = playlist.author;
                        expander.coverImage = playlist.coverImage;
                        expander.timestamp = playlist.timestamp;
                        expanded = expander
                                .addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(/* filename-> */null, /* playlistId */playlistId);
                return;
            }
            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent intentLoaded = new Intent();
                    intentLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    intentLoaded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(intentLoaded);
                }
                // Saving runs after the EXPANDED broadcast, so receivers see the expansion even if
                // the save then fails.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(/* filename-> */null, /* playlistId */playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself, or ERROR_SAVING if currentPlaylist or the
            // filename is missing.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while onHandleIntent may be busy on the worker
                // thread, which is why these fields are volatile.
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still queued by the super call below, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
