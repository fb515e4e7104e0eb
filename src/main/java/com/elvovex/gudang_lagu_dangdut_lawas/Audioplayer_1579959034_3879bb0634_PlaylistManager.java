/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It keeps the
 * result in a static current playlist and reports each outcome through local broadcasts. Each
 * request first writes a status to the private preferences file named BASE_NAME, and the static
 * helpers read that stored status back, so other components can ask whether work is in progress.
 * Loading reads a file header, checks the file's age, then reads the playlist. Expanding builds a
 * new playlist from the current one plus string-array resources and can save it afterwards. Cancel
 * requests are caught in onStartCommand so they reach work that is already running.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, so onHandleIntent handles requests in arrival order on one worker thread,
 * while onStartCommand and the lifecycle callbacks run on the main thread; the fields touched from
 * both sides are volatile.
 */
public class Audioplayer_1579959034_3879bb0634_PlaylistManager extends IntentService {

    public static final String BASE_NAME = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579959034_3879bb0634.PlaylistManager";
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance and by the static accessors; replaced on each successful load or
     * expand, and read as input by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader of the latest load or save; onDestroy and a cancel request use it to flag that work
     * as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError sends its name, and
     * onDestroy reads it to leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public static final String BROADCAST_PREFIX = BASE_NAME + ".broadcast.";
    public static final String ACTION_SEGMENT = ".action.";
    public static final String LOAD_ACTION = BASE_NAME + ACTION_SEGMENT + "LOAD";
    public static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String SAVE_ACTION = BASE_NAME + ACTION_SEGMENT + "SAVE";
    public static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    public static final String EXPAND_ACTION = BASE_NAME + ACTION_SEGMENT + "EXPAND";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String CANCEL_ACTION = BASE_NAME + ACTION_SEGMENT + "CANCEL";
    /**
     * Built on a shorter base than BASE_NAME, so extra keys do not share the action and broadcast
     * prefixes.
     */
    public static final String EXTRA_PREFIX = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.";
    public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read by LOAD; a value of zero or less turns the age check off.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Honoured by EXPAND only when FILENAME_EXTRA is not an empty string.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1579959034_3879bb0634_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Audioplayer_1579959034_3879bb0634_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * even without a running instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1579959034_3879bb0634_PlaylistManager.readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1579959034_3879bb0634_PlaylistManager.readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public static String getPrefix() {
        return Audioplayer_1579959034_3879bb0634_PlaylistManager.BASE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences file has no STATUS entry, for example before any
     * request has run; otherwise maps the stored enum name back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status;
        SharedPreferences sharedPreferences;
        status = PlaylistStatus.UNKNOWN;
        sharedPreferences = contextWrapper.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
        return status;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, instead of the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(LOAD_ACTION, null, context, Audioplayer_1579959034_3879bb0634_PlaylistManager.class);
        i.putExtra(FILENAME_EXTRA, filename);
        i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return i;
    }

    public Audioplayer_1579959034_3879bb0634_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1579959034_3879bb0634_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any command is delivered, and every broadcast
        // helper needs it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write can finish; otherwise a pending or
        // running load is marked cancelled and a pending or running expansion is stopped before
        // the service shuts down.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcastIntent;
            if (Audioplayer_1579959034_3879bb0634_PlaylistManager.LOAD_ACTION.equals(action)) {
                // Written first so readers of the preferences see LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audioplayer_1579959034_3879bb0634_PlaylistManager.FILENAME_EXTRA);
                long maxAgeMilliSecs = intent.getLongExtra(Audioplayer_1579959034_3879bb0634_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 86400000L);// Default max age is 1 day.
                Playlist playlist = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checks every cancel signal, because a cancel can arrive from the main thread
                    // while loadPlaylist runs; any one of them turns the result into a
                    // CANCELLED_LOADING error even if a playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast "Playlist loaded"
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the newly loaded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast "Playlist not loaded"
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (Audioplayer_1579959034_3879bb0634_PlaylistManager.EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is the input; with none loaded, the request ends with
                // ERROR_EXPANDING and an error broadcast without a playlist id.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String unexpandedPlaylistId = unexpandedPlaylist.id;
                    int filesResId = intent.getIntExtra(Audioplayer_1579959034_3879bb0634_PlaylistManager.FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(Audioplayer_1579959034_3879bb0634_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(Audioplayer_1579959034_3879bb0634_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(Audioplayer_1579959034_3879bb0634_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(Audioplayer_1579959034_3879bb0634_PlaylistManager.FILENAME_EXTRA);
                    // An empty filename switches the later save off, even when the extra asks for
                    // it.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1579959034_3879bb0634_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);
                    Playlist playlist = null;
                    // A cancel that arrived before this request was handled ends it at once,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its title, description, author and cover image, so the built
                            // playlist keeps those while taking its tracks from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = unexpandedPlaylist.title;
                                expander.description = unexpandedPlaylist.description;
                                expander.author = unexpandedPlaylist.author;
                                expander.coverImage = unexpandedPlaylist.coverImage;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because the expander can be cancelled from the main
                    // thread while tracks are being added.
                    if (((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (playlist != null) {
                        // Order matters: status becomes EXPANDED and the audio service is told
                        // first, then currentPlaylist is swapped just before sending, so receivers
                        // read the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Inform the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Broadcast "Playlist expanded"
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs within this same request, moving the status from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audioplayer_1579959034_3879bb0634_PlaylistManager.SAVE_ACTION.equals(action)) {
                // Saves whatever currentPlaylist holds when this request is handled; savePlaylist
                // reports ERROR_SAVING if it is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(Audioplayer_1579959034_3879bb0634_PlaylistManager.FILENAME_EXTRA));
            } else if (Audioplayer_1579959034_3879bb0634_PlaylistManager.CANCEL_ACTION.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work the worker
     * thread is already doing instead of waiting behind it. The cancel intent is still passed to
     * super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audioplayer_1579959034_3879bb0634_PlaylistManager.CANCEL_ACTION.equals(action)) {
                // Cancel load or export of the playlist
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy applies the cancel signals again to any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the header reads without failure or cancel and the file is
     * fresh enough; every other path returns null and leaves a status that says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the header is read, so the time spent reading the header does not
                // count toward the file's age.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMS = now - loader.timestamp;
                    // Example: with the one-day limit of 86400000 ms and a header timestamp two
                    // hours old, ageMS is 7200000 and the playlist is read. A timestamp in the
                    // future gives a negative age and counts as STALE unless maxAgeMilliSecs is 0
                    // or less.
                    if ((maxAgeMilliSecs <= 0) || ((ageMS >= 0) && (ageMS <= maxAgeMilliSecs))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Inform the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader with one wrapping the playlist, so a later cancel or onDestroy acts on
     * the save's loader. Success sets SAVED, broadcasts and returns. A null playlist, a null or
     * empty filename, or an I/O failure falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status field at send time, so callers set the error status first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the field for this instance and persists the name for the static readers in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks until the write finishes, so a readStatus call made after
                // setStatus returns sees the new value; every setStatus call runs on the worker
                // thread, not the main thread.
                editor.commit();
            }
        }
    }
}
