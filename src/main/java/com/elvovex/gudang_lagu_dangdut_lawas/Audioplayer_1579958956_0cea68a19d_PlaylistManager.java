/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as an in-process local broadcast. Each step's status goes both to a
 * volatile field and to SharedPreferences, so readStatus and the is-helpers can report progress
 * from any component. A loaded or expanded playlist is kept in the static sharedPlaylist, which
 * EXPAND extends and SAVE writes, so those two need a prior LOAD or setCurrentPlaylist. CANCEL is
 * acted on in onStartCommand on the main thread by flagging the running loader or expander, and
 * onHandleIntent checks those flags after the work returns.
 */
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

public class Audioplayer_1579958956_0cea68a19d_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 24 hours in milliseconds, used only when a LOAD intent has no max-age extra;
	 * createLoadIntent always puts 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	/**
	 * Mirrors the last value given to setStatus; volatile because onDestroy on the main thread
	 * reads it while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander hold the job on the worker thread so that onStartCommand and onDestroy,
	 * on the main thread, can cancel it; savePlaylist also replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by CANCEL and never cleared in this class, so every later LOAD or EXPAND on this
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist sharedPlaylist;



	
	public Audioplayer_1579958956_0cea68a19d_PlaylistManager() {
		super("Audioplayer_1579958956_0cea68a19d_PlaylistManager");
	}

    
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a saved playlist of any age
     * is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579958956_0cea68a19d_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, and IntentService calls onCreate before any
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				Playlist playlist;
				String filename;
				// LOADING is stored first so readers see it for the whole load; a null or empty
				// filename then turns it into ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Returns null for a stale, missing, failed or cancelled load, and the status it
				// set tells which.
				playlist = loadPlaylist(filename, maxAge);
				// CANCEL only flags objects, so cancellation is checked once the load has
				// returned; an expander cancelled during an earlier EXPAND on this instance also
				// counts.
				if((cancelRequested) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					if(playlist != null) {
						Intent loadedIntent;
						loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // Stored before the broadcast so a receiver calling getCurrentPlaylist
			            // sees the new playlist.
			            sharedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// The status name lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so the rest of the step works on one playlist even if
				// setCurrentPlaylist replaces the static meanwhile.
				final Playlist playlist = sharedPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = playlist.id;
				// Missing IDs default to 0, which is never a valid resource ID, so getStringArray
				// would throw; callers must send all four.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				if(cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null) {
					final Resources resources = this.getResources();
					if(resources != null) {
						// A fresh expander per request keeps the old id and title, and the copied
						// source path, cover, author and genre carry over into the expanded
						// playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if(expander != null) {
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							expander.sourcePath = playlist.sourcePath;
							expander.coverImage = playlist.coverImage;
							expander.author = playlist.author;
							expander.genre = playlist.genre;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel from onStartCommand or onDestroy can land while tracks are added, so
				// cancellation wins even over a built result.
				if((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the shared reference is
					// replaced and the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            sharedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving follows the EXPANDED broadcast, so status then moves to SAVING and on
					// to SAVED or ERROR_SAVING, each with its own broadcast.
					if(saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever sharedPlaylist holds; a null playlist gives ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action)){
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if(loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone so a save in progress finishes writing; otherwise
		// it is cancelled only if running or pending.
		if((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
			loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
		}
		if((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    /**
     * Reads the stored value, so it works from any context even when the service is not running;
     * it gives UNKNOWN when nothing was stored and otherwise the last state of the latest run,
     * such as SAVED.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if((prefs != null) && (prefs.contains(KEY_STATUS))) {
            String statusText = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    
    /**
     * Common prefix of the ACTION_ and BROADCAST_ names, not of the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579958956_0cea68a19d.PlaylistManager.";
    }
    
    /**
     * Like the two helpers below, answers from the stored status through readStatus, not from a
     * running instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1579958956_0cea68a19d_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1579958956_0cea68a19d_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audioplayer_1579958956_0cea68a19d_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
        
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before the header read, so the read itself is not counted in
                // the age.
                final long currentTime = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // A cancelled read sets no status here, leaving LOADING for the cancel check in
                // onHandleIntent to replace.
                if((loader.isCancelled()) || (loader.hasFailed())) {
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // With maxAge 86400000 and a timestamp 90000000 ms old, age is 90000000, above
                    // maxAge, so the status is STALE and no playlist is read; maxAge 0 skips the
                    // test.
                    final long age = currentTime - loader.timestamp;
                    // A saved playlist older than maxAge, or dated in the future, is stale
                    if((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is given the playlist before it returns, and so before the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
	
    private void savePlaylist(Playlist playlist, String filename) {
        if((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is replaced by a save-mode loader, which the SAVING check in onDestroy keeps
        // from being cancelled.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is stored before the broadcast so receivers that read the status see the final
            // value.
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent;
            savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
	
	
    /**
     * Called at every transition so the field and the stored value stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }
	
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows.
                prefsEditor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent;
        errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so callers set the status first; filename and playlist ID
        // are added only when non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
	
	
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * Lets other code supply the playlist that EXPAND and SAVE use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }
	
}
