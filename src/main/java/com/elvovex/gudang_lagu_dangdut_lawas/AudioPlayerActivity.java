/*
 * Subclasses supply a playlist manager class, its action and extra prefixes and four array ids,
 * and implement the hooks that reach that manager's shared playlist. onStart registers the
 * playlist and cache receivers, binds AudioCacheService and asks the manager to load the screen's
 * playlist file; onStop sends a save unless the manager is busy, then undoes the registrations. A
 * PLAYLIST_NOT_LOADED reply creates an empty playlist and sends EXPAND with save-after, while a
 * loaded or expanded reply fills the list with titles. Every track-info hook returns null here,
 * and the menu entry appears only when createFailureTask returns a task.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen every Audioplayer_* activity is. It lists the playlist its playlist manager loads,
 * or on the first start expands from the screen's four string arrays and saves. A track's
 * long-press menu shows its info (dialog 3 while it is fetched, then dialog 2) and downloads an
 * http(s) file track into the audio cache, or deletes the download.
 */
public abstract class AudioPlayerActivity extends ListActivity {
    /**
     * Passed as extraPrefix by the subclass shown, so EXPAND and SAVE extras become this prefix
     * plus names such as FILENAME.
     */
    static final String EXTRA_PREFIX = "com.elvovex.gudang_lagu_dangdut_lawas.PlaylistManager.extra.";
    /**
     * Ids for showDialog, removeDialog and onCreateDialog; onPrepareDialog acts only on
     * DIALOG_PROGRESS.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Prefix of the three cache broadcasts matched in onStart: DOWNLOADED, DELETED and ERROR.
     */
    private static final String CACHE_BROADCAST_PREFIX = "com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.";
    private static final String CACHE_EXTRA_PREFIX = "com.elvovex.gudang_lagu_dangdut_lawas.extra.";
    /**
     * Menu item ids, a separate space from the dialog ids though the numbers overlap.
     */
    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_DELETE_DOWNLOAD = 3;

    /**
     * Target of the EXPAND and SAVE intents built here.
     */
    private final Class<?> managerClass;
    /**
     * Each manager action is this prefix plus a name, e.g. the prefix followed by
     * "broadcast.PLAYLIST_LOADED".
     */
    private final String actionPrefix;
    private final String extraPrefix;
    /**
     * Read by index 0 to 3 when expanding, so it must hold at least four ids.
     */
    private final int[] trackArrays;
    /**
     * Failure and show tasks are posted here instead of run inside onPrepareDialog, so they run
     * after that callback returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Empty until the first loaded or expanded broadcast; the menu callbacks index it by list
     * position.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    /** The track whose info is asked for, until the info is shown. */
    private AudioItem trackInfoItem;
    /**
     * Held so cancelTrackInfoWork can stop the running fetch.
     */
    private AsyncTask<?, ?, ?> trackInfoWork;
    /** The stream's details shown under the track info, or "". */
    private String streamInfo = "";
    /**
     * Set on connect, cleared on disconnect and in onStop; the download entries are offered only
     * while it is set.
     */
    private AudioCacheService cacheService;

    /**
     * @param trackArrays the ids of the string arrays of the tracks' files, titles, descriptions
     *                    and track types
     */
    AudioPlayerActivity(Class<?> managerClass, String actionPrefix, String extraPrefix, int... trackArrays) {
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.trackArrays = trackArrays;
    }

    /**
     * Started on every onStart for the file named by playlistFilename.
     */
    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * When true, onStop sends no SAVE and leaves the running save or expand to finish.
     */
    abstract boolean isSavingOrExpanding();

    /** The task that tells the user the track info cannot be had; null without track info. */
    Runnable createFailureTask() {
        return null;
    }

    /** The task that shows the track's title and location alone. */
    Runnable createShowTask(AudioItem item) {
        return null;
    }

    /**
     * Callback for the DataLoader that fetches a stream's details.
     */
    DataLoader.LoadCallback createLoadCallback(AudioItem item) {
        return null;
    }

    /**
     * Listener for the TrackInfoLoader that fetches a file track's info.
     */
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return null;
    }

    /** The location of the last stream whose details failed in a way worth remembering. */
    String getLastLoadError() {
        return null;
    }

    /** Appends the screen's track info fields to the message of dialog 2. */
    void appendTrackInfo(StringBuilder message) {
    }

    final void appendField(StringBuilder message, int label, String value) {
        // A null or empty value adds no line; e.g. label text L and value v add "L: v" and a
        // newline.
        if (value != null && value.length() > 0) {
            message.append(getString(label)).append(": ").append(value).append('\n');
        }
    }

    /** Ends the running track-info work. */
    final void cancelTrackInfoWork() {
        if (trackInfoWork != null) {
            // cancel(true) may interrupt the running task; clearing the field makes a second call
            // do nothing.
            trackInfoWork.cancel(true);
            trackInfoWork = null;
        }
    }

    /** Removes dialog 2, so that the new info opens in a fresh one. */
    final void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Forgets the track whose info was asked for. */
    final void forgetTrackInfoItem() {
        trackInfoItem = null;
    }

    /** Shows the track's title and location with the stream's details, or alone for null. */
    void setLoadResult(AudioItem item, LoadResult loadResult) {
        // The show task is made first and streamInfo stored before it runs, so a dialog 2 created
        // after that includes the details.
        Runnable showTask = createShowTask(item);
        StringBuilder info = new StringBuilder();
        // A null result leaves streamInfo as "", and dialog 2 then holds only the fields from
        // appendTrackInfo.
        if (loadResult != null) {
            appendField(info, R.string.label_stream_name, loadResult.name);
            appendField(info, R.string.label_genre, loadResult.genre);
            appendField(info, R.string.label_bitrate, loadResult.bitrate);
            appendField(info, R.string.label_description, loadResult.description);
        }
        streamInfo = info.toString();
        showTask.run();
    }

    private String screenName() {
        // The runtime subclass name, so each screen gets its own playlist and cache names.
        return getClass().getSimpleName();
    }

    private String playlistFilename() {
        // E.g. Audioplayer_1579955670_c64e05b5ae_playlist.json for the subclass shown.
        return screenName() + "_playlist.json";
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The other registered actions, LOADED and EXPANDED, both fall to the else branch.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // The new playlist, with id and name equal to the screen name and the activity's
                // title, is set as current before EXPAND is sent.
                Playlist playlist = new Playlist();
                playlist.id = screenName();
                playlist.name = playlist.id;
                playlist.title = getTitle().toString();
                setCurrentPlaylist(playlist);
                Intent expand = new Intent(actionPrefix + "action.EXPAND", null, AudioPlayerActivity.this, managerClass);
                expand.putExtra(extraPrefix + "FILES_RES_ID", trackArrays[0]);
                expand.putExtra(extraPrefix + "TITLES_RES_ID", trackArrays[1]);
                expand.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", trackArrays[2]);
                expand.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackArrays[3]);
                // The expanded playlist is to be saved under the same name the load intent reads.
                expand.putExtra(extraPrefix + "FILENAME", playlistFilename());
                expand.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // Tracks come from getCurrentPlaylist, not from the broadcast, and titles keep
                // their order so a list position indexes tracks.
                tracks = getCurrentPlaylist().tracks;
                List<String> titles = new ArrayList<>();
                for (AudioItem item : tracks) {
                    titles.add(item.title);
                }
                setListAdapter(new ArrayAdapter<>(AudioPlayerActivity.this, android.R.layout.simple_list_item_1, titles));
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // FROM_URI is the track location the toast names.
            String uri = intent.getStringExtra(CACHE_EXTRA_PREFIX + "FROM_URI");
            String message;
            if ((CACHE_BROADCAST_PREFIX + "DOWNLOADED").equals(intent.getAction())) {
                message = getString(R.string.downloaded, uri);
            } else if ((CACHE_BROADCAST_PREFIX + "DELETED").equals(intent.getAction())) {
                message = getString(R.string.deleted, uri);
            } else {
                // For ERROR the text is ERROR_MESSAGE, or FILE when that extra is absent.
                message = intent.getStringExtra(CACHE_EXTRA_PREFIX + "ERROR_MESSAGE");
                if (message == null) {
                    message = intent.getStringExtra(CACHE_EXTRA_PREFIX + "FILE");
                }
            }
            // The error of a cache file that is not there yet comes without a message.
            if (message.length() > 0) {
                Toast.makeText(AudioPlayerActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast, unchecked, to ServiceBinder to reach the service instance.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each screen loads its own cache, e.g. Audioplayer_1579955670_c64e05b5ae_cache.
            cacheService.loadCache(screenName() + "_cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        registerForContextMenu(getListView());
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both receivers are registered before the load is started below, so a reply broadcast
        // finds them.
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST_PREFIX + "DOWNLOADED");
        cacheFilter.addAction(CACHE_BROADCAST_PREFIX + "DELETED");
        cacheFilter.addAction(CACHE_BROADCAST_PREFIX + "ERROR");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        // cacheService stays null until onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(createLoadIntent(playlistFilename()));
    }

    @Override
    protected void onStop() {
        if (!isSavingOrExpanding()) {
            Intent save = new Intent(actionPrefix + "action.SAVE", null, this, managerClass);
            save.putExtra(extraPrefix + "FILENAME", playlistFilename());
            startService(save);
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        // unbindService does not call onServiceDisconnected, so cacheService is cleared here.
        unbindService(cacheConnection);
        cacheService = null;
        super.onStop();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu position indexes tracks, which is in the same order as the list's titles.
        AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        menu.setHeaderTitle(item.title);
        if (createFailureTask() != null) {
            menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
        }
        // Download entries only while bound, for http(s) locations that are not streams;
        // hasCachedFile picks delete over download.
        if (cacheService != null && item.isRemote() && !item.isStream()) {
            if (cacheService.hasCachedFile(item.location)) {
                menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.delete_download);
            } else {
                menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
            case MENU_TRACK_INFO:
                // Keeps the track and clears earlier details; showDialog then runs
                // onPrepareDialog, which starts the fetch.
                trackInfoItem = item;
                streamInfo = "";
                showDialog(DIALOG_PROGRESS);
                return true;
            case MENU_DOWNLOAD:
                cacheService.downloadFile(item.location);
                return true;
            case MENU_DELETE_DOWNLOAD:
                cacheService.deleteCachedFile(item.location);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Runs only when no dialog with that id is cached, which removeTrackInfoDialog forces
        // again for dialog 2.
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == DIALOG_TRACK_INFO) {
            StringBuilder message = new StringBuilder();
            appendTrackInfo(message);
            // The screen's fields come first, then streamInfo; trim drops the newline that ends
            // the last field.
            message.append(streamInfo);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(message.toString().trim())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** Preparing the progress dialog starts fetching the info of the kept track. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time the dialog is shown, so each showDialog of dialog 3 starts one fetch.
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_PROGRESS) {
            return;
        }
        // No kept track gives the failure task; a stream whose location matches getLastLoadError
        // is shown without fetching again; other streams go to DataLoader and file tracks to
        // TrackInfoLoader with their location.
        AudioItem item = trackInfoItem;
        if (item == null) {
            handler.post(createFailureTask());
        } else if (item.isStream()) {
            if (item.location.equals(getLastLoadError())) {
                handler.post(createShowTask(item));
            } else {
                trackInfoWork = new DataLoader(createLoadCallback(item)).execute(item);
            }
        } else {
            trackInfoWork = new TrackInfoLoader(this, createTrackInfoListener(item), createShowTask(item)).execute(item.location);
        }
    }
}
