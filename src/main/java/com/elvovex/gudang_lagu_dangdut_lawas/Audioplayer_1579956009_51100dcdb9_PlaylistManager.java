/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * the status field and in private shared preferences, so the static getStatus helpers can read it
 * from any context, while broadcastError and the not-loaded broadcast copy the in-memory value. A
 * LOAD reads a playlist file and, if fresh, stores it in the static loadedPlaylist; EXPAND builds
 * a larger playlist from that one plus four string-array resources and may save it; SAVE writes
 * loadedPlaylist to a file. CANCEL is acted on in onStartCommand on the main thread, which flags
 * the current loader and expander through volatile fields that the worker checks after each step.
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

public class Audioplayer_1579956009_51100dcdb9_PlaylistManager extends IntentService {

	/**
	 * Builds a LOAD request for the given file; its max age of 0 makes loadPlaylist skip the
	 * freshness check, so any readable file is accepted however old its header timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1579956009_51100dcdb9_PlaylistManager.class);
		intent.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Shared by every instance of the service and read elsewhere through getLoadedPlaylist; set by
	 * a successful LOAD or EXPAND and by setLoadedPlaylist, and used as the input of EXPAND and
	 * SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it; each load and each save puts a new loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set when an EXPAND starts and checked afterwards, so a cancel from onStartCommand or
	 * onDestroy turns the result into CANCELLED_EXPANDING.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns the playlist only when the header reads without cancel or failure and passes the age
	 * test; other outcomes return null after recording STALE, NOT_FOUND or ERROR_LOADING, except a
	 * cancel without failure, which leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	    Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    
		if (loader != null) {
	        // Taken before reading so the age is measured from the start of this load.
	        long startTime = System.currentTimeMillis();
			try {
				loader.readHeader(this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) {  // success?
	                long age = startTime - loader.timestamp;
	                // A maxAge of 0 or less disables the test; otherwise the age must lie between
	                // 0 and maxAge inclusive, e.g. with maxAge 86400000 a header 90000000 ms old
	                // is stale, and so is one whose timestamp is in the future.
	                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {  // maxAge is not checked or age does meet maxAge?
                        playlist = loader.readPlaylist(this);  // load it
                        setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                } else {  // age does not meet maxAge
	                    setStatus(PlaylistStatus.STALE);
	                }
	            } else if (loader.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException fnfe) {
	            // FileNotFoundException is a subclass of IOException, so this catch must come
	            // first to report NOT_FOUND rather than ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so callers without the service
	 * instance see the last recorded state; UNKNOWN when none is stored, and valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			contextWrapper.getSharedPreferences("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Shared prefix of the action strings this service accepts and broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1579956009_51100dcdb9_PlaylistManager() {
		super("Audioplayer_1579956009_51100dcdb9_PlaylistManager");
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise writes through a new loader, ending in SAVED plus PLAYLIST_SAVED, or
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist == null ||
	    	filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	        return;
	    }
	    setStatus(PlaylistStatus.SAVING);
	    
	    // Replacing the loader here is why onDestroy checks for SAVING before cancelling it.
	    loader = new Playlist.PlaylistLoader(playlist);
	
	    if (loader != null) {
	        try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
	        }
	    }
	}

	/**
	 * Must run before broadcastError, which copies the in-memory status into its intent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = 
			getSharedPreferences("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// and getStatus sees it at once.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null; the status sent is whatever setStatus
	 * last recorded.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, so they report the last state recorded even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent, and every
		// broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can complete; otherwise a running or
		// pending load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.action.LOAD".equals(action)) {
				// Set before validation so isLoadingOrExpanding reports LOADING at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than 86400000 ms, which is 24 hours, counts as
				// stale.
				final long maxAge = intent.getLongExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading so a CANCEL that arrives mid-load reports
				// CANCELLED_LOADING instead of a result; since cancelled is never reset, it also
				// applies to any later LOAD on this instance.
				if (cancelled ||
					loader != null && loader.isCancelled() ||   // check if cancelled by someone else
					expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
			        if (playlist != null) {
			            final Intent intent2 = new Intent();
			            intent2.setAction("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            intent2.addCategory(Intent.CATEGORY_DEFAULT);
			            // Stored before the broadcast so receivers calling getLoadedPlaylist get
			            // this playlist.
			            loadedPlaylist = playlist;
			            intent2.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME", filename);
			            intent2.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(intent2);
			        }
				} else {
			        final Intent intent2 = new Intent();
			        intent2.setAction("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");  // stale, missing or unreadable
			        intent2.addCategory(Intent.CATEGORY_DEFAULT);
			        // Carries the status loadPlaylist recorded, such as STALE, NOT_FOUND or
			        // ERROR_LOADING.
			        intent2.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.STATUS", status.name());
		            intent2.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent2);
				}
			} else if ("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.action.EXPAND".equals(action)) {
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works from the playlist of the last successful LOAD or EXPAND; without
				// one it fails at once with ERROR_EXPANDING.
				final Playlist loaded = loadedPlaylist;
				if (loaded != null) {
					playlistId = loaded.id;
				} else {
					playlistId = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Each of the four ids must name a string-array resource, since getStringArray
				// throws Resources.NotFoundException for an id it cannot find, including the
				// default 0.
				final int filesResId = intent.getIntExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionResId = intent.getIntExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, because "".equals(null) is false, and is then
				// refused by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else if (loaded != null) {
					Resources res = this.getResources();
					if (res != null) {
						// Kept in the field so onStartCommand or onDestroy can cancel it while
						// tracks are added; the built playlist keeps the loaded one's id, name,
						// description, author, genre and cover image.
						expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = loaded.description;
							expander.author = loaded.author;
							expander.genre = loaded.genre;
							expander.coverImage = loaded.coverImage;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {  // check if cancelled by someone else
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				}
				
				if (playlist != null) {
					// AudioService is told first, loadedPlaylist is replaced before the broadcast,
					// and saving comes last, moving the status on to SAVING and then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
					    final Intent intent2 = new Intent();
					    intent2.setAction("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    intent2.addCategory(Intent.CATEGORY_DEFAULT);
					    loadedPlaylist = playlist;
					    intent2.putExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    localBroadcastManager.sendBroadcast(intent2);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever loadedPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.example.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as CANCEL arrives, unlike onHandleIntent, which would
		// see it only after the intents queued before it; it flags the current work and stops the
		// service.
		if (intent != null && "com.example.gudang_lagu_dangdut_lawas.Audioplayer_1579956009_51100dcdb9.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
