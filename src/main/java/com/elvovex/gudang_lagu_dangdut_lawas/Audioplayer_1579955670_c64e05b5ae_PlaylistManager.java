/*
 * Runs playlist work as an IntentService, so LOAD, EXPAND and SAVE requests are handled one at a
 * time on a worker thread, while CANCEL is acted on at once from the main thread in
 * onStartCommand. LOAD reads a saved file through a PlaylistLoader. EXPAND builds a new playlist
 * from the static loaded playlist plus string-array resources and can then save it. SAVE writes
 * the static loaded playlist to a file. Each step records its state through setStatus, in memory
 * and in shared preferences, so the static readers can query it. Each outcome is reported as a
 * local broadcast whose action starts with the shared prefix.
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

public class Audioplayer_1579955670_c64e05b5ae_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate; every result of this service goes out through it as an in-process
	 * broadcast.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Replaced on each load and each save; volatile because onStartCommand and onDestroy read it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives any one service instance; written by broadcastLoaded,
	 * broadcastExpanded and setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set only by a CANCEL request and never reset in this instance, so later queued intents in
	 * the same instance also see it.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status written by setStatus; its name is sent in the NOT_LOADED
	 * and ERROR broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String STATUS_KEY = "STATUS";

	public Audioplayer_1579955670_c64e05b5ae_PlaylistManager() {
		super(Audioplayer_1579955670_c64e05b5ae_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the timestamp check, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1579955670_c64e05b5ae_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Every action and broadcast name starts with this prefix, so a receiver can match them all by
	 * it.
	 */
	public static String getActionPrefix() {
		return PREFERENCES_NAME_PREFIX;
	}

	/**
	 * Serves both as the shared preferences file name and, with a dot appended, as the prefix for
	 * actions and broadcasts.
	 */
	private static final String PREFERENCES_NAME = "com.elvovex.gudang_lagu_dangdut_lawas.Audioplayer_1579955670_c64e05b5ae.PlaylistManager";

	private static final String PREFERENCES_NAME_PREFIX = PREFERENCES_NAME + ".";

	private static final String ACTION_LOAD = PREFERENCES_NAME_PREFIX
			+ "action.LOAD";
	private static final String ACTION_CANCEL = PREFERENCES_NAME_PREFIX
			+ "action.CANCEL";
	private static final String ACTION_EXPAND = PREFERENCES_NAME_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = PREFERENCES_NAME_PREFIX + "action.SAVE";

	private static final String BROADCAST_NOT_LOADED = PREFERENCES_NAME_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = PREFERENCES_NAME_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = PREFERENCES_NAME_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = PREFERENCES_NAME_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFERENCES_NAME_PREFIX
			+ "broadcast.ERROR";

	/**
	 * Extras use their own namespace, not the action prefix, so receivers must use these exact
	 * keys.
	 */
	private static final String EXTRA_STATUS = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Maximum age in milliseconds of a saved playlist file for it to be used;
	 * 0 or less accepts a file of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The default value for {@link #EXTRA_MAX_AGE_MILLISECS}, that is, 24 hours
	 * in milliseconds.
	 */
	private static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 86400000;

	private static final String EXTRA_FILES_RES_ID = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Reads the persisted status, so it reports the last state written even when no instance of
	 * the service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needs the service context, so it cannot be created in a field initializer.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running, so a written file is not interrupted; otherwise a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that is still running on the worker thread.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours when the extra is missing; intents from createLoadIntent
				// always carry 0.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						EXTRA_MAX_AGE_MILLISECS_DEFAULT);
				// An empty name gets the same ERROR_LOADING handling as a missing one, with no
				// loader created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					// When this returns null, loadPlaylist has already set the reason as
					// NOT_FOUND, STALE, ERROR_LOADING or left LOADING for a cancel.
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// a cancel request may have arrived while loading
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// Not cancelled but no playlist: the status set by loadPlaylist goes out
						// with the file name so a receiver can tell a missing file from a stale
						// one.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else
						broadcastLoaded(playlist, fileName);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so the null check and all later uses see the same
				// playlist even if it is replaced meanwhile.
				Playlist loaded = loadedPlaylist;
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String loadedPlaylistId = loaded.id;
				// A missing resource id extra comes through as 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, and savePlaylist then reports ERROR_SAVING;
				// an empty name turns saving off.
				boolean save = !"".equals(fileName)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				// A cancel that arrived before expansion started stops here, before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else {
					Resources resources = this.getResources();
					if (resources != null) {
						// Kept in the field, not a local, so onStartCommand and onDestroy can
						// cancel it while addTracks runs.
						expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The expanded playlist keeps the display metadata of the loaded one;
							// only the tracks come from the resource arrays.
							expander.title = loaded.title;
							expander.subtitle = loaded.subtitle;
							expander.description = loaded.description;
							expander.genre = loaded.genre;
							expanded = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// a cancel request may have stopped the expander meanwhile
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				} else if (expanded != null) {
					// AudioService learns of the new playlist first, then the broadcast also makes
					// it the static loaded playlist, and only then is it saved, so a save error
					// follows the EXPANDED broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					broadcastExpanded(expanded);
					if (save)
						savePlaylist(expanded, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is currently in the static field; a null playlist or file name
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand(..)
			}
		}
	}

	/**
	 * Reads only the header first, so a cancelled, failed or stale file is rejected before the
	 * full playlist is read; returns null in those cases and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading the header, so the age is measured against when the load
				// began.
				long time = System.currentTimeMillis();
				loader.readHeader(this, fileName);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				// Example: time 100000 and a header timestamp of 40000 give an age of 60000 ms,
				// fresh under the 86400000 default; a timestamp of 120000 gives -20000, which is
				// treated as stale.
				long loadedAgeInMs = time - loader.timestamp;
				if (maxAgeMilliseconds > 0
						&& (loadedAgeInMs < 0 || loadedAgeInMs > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Only on a full read is the status FRESH and AudioService told of the new
				// playlist.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException efnotfound) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException eio) {
				eio.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader stored in the shared field, so onDestroy sees SAVING and
	 * leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, null name or empty name skips writing and falls through to ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				// Returns here so a successful save does not reach the error path below.
				return;
			} catch (IOException eio) {
				eio.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Sends the current status name, so callers must call setStatus before this; file name and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates the static playlist before sending, so a receiver calling getLoadedPlaylist sees the
	 * expanded playlist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Like broadcastExpanded, it stores the playlist before the broadcast so receivers read the
	 * new one.
	 */
	private void broadcastLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * it is sent.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = this.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory field and the persisted value in step; every status change goes through
	 * here.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(STATUS_KEY, playlistStatus);
	}

}
