package com.elvovex.gudang_lagu_dangdut_lawas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheService manages an instance of AudioCacheMap, provides
 * methods to get and update AudioCacheMap instances and their contents,
 * and broadcasts information about changes as they take place.
 * It loads and saves the current cache map as needed, and contains the
 * {@link #cacheMaps} map, which keeps cache maps in memory by name.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  // Cache maps kept in memory, keyed by cache filename.
  //
  private static Map<String, AudioCacheMap> cacheMaps;

  // The number of startForeground() calls not yet balanced by a finished download, so we know when to
  // remove the download notification.
  //
  private int foregroundCount;

  // The capacity used for new cache maps.
  //
  static int defaultCacheSize() {
    // Capacity given to every new cache map.
    return 1024;
  }

  // Optional listener that is also told about status changes.
  private AudioCacheApi.StatusListener listener;

  /**
   * LocalBroadcastManager reference for sending broadcasts to local activities.
   */
  android.support.v4.content.LocalBroadcastManager localBroadcastManager;

  // Listener used to notify about changes to the status of pending files (mostly download status).
  // This class uses this so that it can broadcast messages about the status changes.
  //
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChange(String key, CacheItem.CacheStatus status) {
      // Any status change counts as activity, which makes hasUnsavedChanges true until the next
      // save.
      lastActivityTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.STATUS", status.name());
      intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILE", key);
      localBroadcastManager.sendBroadcast(intent);
      // The optional listener is told after the local broadcast has been sent.
      if (listener != null) listener.onStatusChange(key, status);
    }
  };
  
  // The filename of the current cache map.
  private String currentFilename = "";

  // URIs of downloads that have been started or reported and have not finished yet.
  //
  private Set<String> pendingUris;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  // The name of the file to load as soon as saving is complete.
  private String queuedFilename = "";

  // These are used to determine if changes have occurred to a saved file, and if so, to save them.
  private long lastActivityTime;
  private long lastSaveTime;
  private long saveStartTime;

  // This is used to make sure that only one save is occurring per file at a time.
  private String savingFilename;
  private AudioCacheSaverReceiver saverReceiver;

  // This is used to make sure that only one load is in progress at a time.
  private String loadingFilename;
  private AudioCacheLoaderReceiver loaderReceiver;
  
  // Receives the results of updating a cache that was not current when its download finished.
  private AudioCacheUpdaterReceiver updaterReceiver;
  
  // Used to receive status changes about downloads.
  private FileDownloaderReceiver downloaderReceiver;

  // Broadcasts the outcome of file deletions reported by the cache map.
  private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
    @Override
    public final void onDeleteResult(String id, String path, boolean result) {
      if (result) {
        broadcastDeleted(id, path);
      } else {
        broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  // The current AudioCacheMap instance.
  //
  private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);


  /**
   * Stores the specified AudioCacheMap under the specified name, or removes the entry
   * if the map is null.
   * @param id - The cache filename.
   * @param map - The AudioCacheMap to keep for that name, or null to remove it.
   */
  public static void putCacheMap(String id, AudioCacheMap map) {
    // A null or empty name is ignored, so no map is ever stored under "".
    if (id != null && id.length() > 0) {
      // The shared map is created on first use and is shared by all instances of the service.
      if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps != null) {
        if (map != null) cacheMaps.put(id, map);
        else cacheMaps.remove(id);
      }
    }
  }

  /**
   * Returns the AudioCacheMap stored under the specified name, if any.
   * @param id - The cache filename.
   * @return The corresponding AudioCacheMap instance, or null if none found.
   */
  public static AudioCacheMap getCacheMap(String id) {
    AudioCacheMap map = null;
    if (id != null && id.length() > 0 && cacheMaps != null) {
      map = cacheMaps.get(id);
    }
    return map;
  }

  /**
   * This marks the specified file as not found in the store, so that we won't look for it
   * later.
   */
  private static void markNotFound(Context context, String id) {
    if (id != null && id.length() > 0) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          // The flag is kept per cache name under "notfound_" plus the name, and is never cleared
          // here.
          editor.putBoolean("notfound_" + id, true);
          // apply writes to disk in the background, but the in-memory value is visible to the next
          // read at once.
          editor.apply();
        }
      }
    }
  }

  /**
   * This method is used to initiate a save process for the specified AudioCacheMap
   * instance.
   * @param id - The name of the disk cache file that the map data is saved to.
   * @param map - The data for the cache.
   */
  private void startSaver(String id, AudioCacheMap map) {
    // A second save of a file that is already being saved is dropped rather than queued, because
    // savingFilename is cleared only by a SAVED, CANCELLED or ERROR broadcast from the saver for
    // that same name.
    if (id != null && id.length() > 0 && map != null && !id.equals(savingFilename)) {
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);

      // The map is stored under its name so that it can be found by that name.
      putCacheMap(id, map);
      saveIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME", id);

      // This lets us know what file is currently being saved.
      savingFilename = id;
      saveStartTime = System.currentTimeMillis();
      // startForegroundService lets the saver run while the app is in the background on API 26+.
      android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  /**
  * Switches the current cache to the one stored under the specified name.  If there is
  * none in memory, a new empty cache is created and loading it from storage is started.
  */
  private void switchCache(String filename, boolean reload) {
    // The target cache is looked up in memory by name; a miss means it has to be read from
    // storage.
    AudioCacheMap existingCacheMap = getCacheMap(filename);
    if (existingCacheMap == null) {
      // Create a new, empty cache and store it in the collection - then start loading
      // any data for it from the disk cache.
      AudioCacheMap previousCacheMap = cacheMap;
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
      // With reload set, the entries of the previous current map are kept, as when the target is
      // in memory.
      if (reload && previousCacheMap != null) cacheMap.mergeFrom(previousCacheMap);
      cacheMap.statusListener = this.statusListener;
      putCacheMap(filename, cacheMap);
      // The loader result comes back through AudioCacheLoaderReceiver, which calls this method
      // again with reload set.
      startLoader(filename);
    } else {
      // If there's already a cache map in memory, then we can use that
      // as the current map right away.
      existingCacheMap.deleteListener = this.deleteListener;
      existingCacheMap.statusListener = this.statusListener;
      if (reload) {
        // Bring the entries of the previous current map into the existing one.
        //
        if (cacheMap != null && existingCacheMap != cacheMap) existingCacheMap.mergeFrom(cacheMap);
      }
      cacheMap = existingCacheMap;
    }
    // currentFilename is updated in both branches, so later loader and downloader broadcasts are
    // matched against the new name.
    currentFilename = filename;
  }

  /**
   * This method is called to save the current cache map to storage, but only if changes have
   * taken place in it since they were last saved.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaver(currentFilename, cacheMap);
    }
  }

  /**
   * This is used to broadcast information about existing cache items.
   * @param key - The URI of the item.
   * @param path - The path of the cached file.
   */
  private void broadcastAlreadyInCache(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI", key);
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns true if there are unsaved changes to the cache store, indicating that
   * it should be saved.
   */
  private boolean hasUnsavedChanges() {
    // Both are millisecond times; with a last change at 5000 and a last save at 4000, changes are
    // pending, and an equal pair means nothing to save.
    return lastActivityTime > lastSaveTime;
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void addPendingUri(String key) {
    if (pendingUris == null) pendingUris = new android.support.v4.util.ArraySet<>();
    pendingUris.add(key);
  }

  /**
   * This is called to save the current cache to disk.
   * @param filename - The name of the file related to the cache.
   */
  private void saveCache(String filename) {
    startSaver(filename, cacheMap);
  }
  
  /**
   * This is called to initiate the loading of a disk cache.
   */
  final void startLoader(String filename) {
    if (filename != null && filename.length() > 0) {
      // A load already in progress for the same name is not started again.
      if (!filename.equals(loadingFilename)) {
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        // A name that was waiting for a save is no longer waiting once its load has started.
        if (filename.equals(queuedFilename)) queuedFilename = "";
      }
    }
  }

  @Override
  public final void setItemProgress(String key, int percentComplete) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, percentComplete);
    }
  }

  @Override
  public final void setItemProgressAndState(String key, int percentComplete, CacheItem.CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setProgressAndState(key, percentComplete, status);
    }
  }

  @Override
  public final void setItemState(String key, CacheItem.CacheStatus status) {
    if (cacheMap != null) {
      cacheMap.setState(key, status);
    }
  }

  /**
   * Broadcasts information about a download that has been completed.
   * @param from - The URI that was downloaded from.
   * @param to - The location that the file was downloaded to.
   */
  final void broadcastDownloaded(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI", from);
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public final void setItemFlag(String key, boolean flag) {
    if (cacheMap != null) {
      cacheMap.setFlag(key, flag);
    }
  }

  @Override
  public final boolean download(String key, boolean overwrite, boolean autoplay,
                          PendingIntent autoplayIntent) {
    // A key already pending returns at once, before another foreground call, so foregroundCount is
    // not raised twice for the same download.
    if (isPending(key)) return true;
    if (cacheMap != null && key != null && key.length() > 0) {
      if (!overwrite && cacheMap.hasFile(key)) {
        String path = cacheMap.getPath(key);
        // A map entry alone is not enough; the file must still exist on disk, or it is downloaded
        // again.
        if (new File(path).exists()) {
          // The file is already in the cache, so mark it as available and broadcast that.
          cacheMap.setState(key, CacheItem.CacheStatus.READY);
          broadcastAlreadyInCache(key, path);
          return true;
        }
      }
      if (NetworkChecker.isAvailable()) {
        // A placeholder foreground notification is shown until download progress is reported.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        cacheMap.setState(key, CacheItem.CacheStatus.QUEUED);
        // The cache directory is created before the temp path is set and the downloader writes
        // there.
        new File(cacheMap.getDirectory()).mkdirs();
        cacheMap.setTempPath(key, cacheMap.createTempPath(key));
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI", key);
        downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TO_PATH", cacheMap.getPath(key));
        downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUTOPLAY", autoplay);
        // The cache name travels with the download so the result can later be matched to the cache
        // it belongs to, even if the current cache has changed.
        downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUDIO_CACHE_FILENAME", currentFilename);
        // The timestamp lets a later cancel request be matched against this download.
        downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told not to overwrite, whatever the caller asked for.
        downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.OVERWRITE", false);
        // HTML responses are not accepted as a downloaded file.
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
        startService(downloadIntent);
        // The key is added only after the downloader is started, and only when the network was
        // available.
        addPendingUri(key);
        return true;
      }
    }
    // Returned when the key is empty, there is no map, or no network is available.
    return false;
  }

  private void showForegroundNotification(Notification n) {
    // Every call must be balanced by one decrement when a download ends, or stopForeground is
    // never reached.
    foregroundCount++;
    startForeground(R.id.audio_download_notification, n);
  }

  @Override
  public final boolean downloadFile(String key) {
    return download(key, false, false, null);
  }

  @Override
  public final void cancelDownload(String key) {
    if (cacheMap != null && key != null && key.length() > 0) {
      CacheItem.CacheStatus status = cacheMap.getState(key);
      // Only queued or running downloads can be cancelled; other states are left alone.
      if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
        Intent downloadIntent = new Intent(
                "com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class);
        downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI", key);
        downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TIMESTAMP", System.currentTimeMillis());
        downloadIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(downloadIntent);
      }
    }
  }

  @Override
  public final boolean deleteCachedFile(String key) {
    // A delete needs a non-empty key, an entry with a file in the current map, and an available
    // network; otherwise false is returned and nothing changes.
    if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable() && cacheMap.hasFile(key)) {
      String cachedPath = cacheMap.getPath(key);
      if (cachedPath != null && cachedPath.length() > 0) {
        File file = new File(cachedPath);

        // If the file is already gone, just clear the flag and change the state to ready.

        if (file.exists()) {
          // This listener will be called when the file deletion is complete, and updates the map
          // the entry was in.
          final AudioCacheMap deleteFromMap = cacheMap;
          FileDeleter.DeleteResultListener deleteResultListener =
                  new FileDeleter.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean result) {
                      if (result) {
                        // The flag and state are changed only after the file is really gone, so a
                        // failed delete leaves the entry as it was.
                        deleteFromMap.setFlag(key, false);
                        deleteFromMap.setState(key, CacheItem.CacheStatus.READY);
                        broadcastDeleted(key, cachedPath);
                      } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cachedPath));
                      }
                    }
                  };
          FileDeleter deleteTask = new FileDeleter(deleteResultListener);
          deleteTask.execute(cachedPath);
        } else {
          cacheMap.setFlag(key, false);
          cacheMap.setState(key, CacheItem.CacheStatus.READY);
        }
      }
      // True means the delete was accepted, not that it has finished; the outcome is broadcast
      // later.
      return true;
    }
    return false;
  }

  @Override
  public final CacheItem getCacheItem(String key) {
    if (cacheMap != null) {
      return cacheMap.getItem(key);
    }
    return CacheItem.empty();
  }

  @Override
  public final boolean containsItem(String key) {
    boolean contains = false;
    if (cacheMap != null) contains = cacheMap.contains(key);
    return contains;
  }

  @Override
  public final boolean hasCachedFile(String key) {
    boolean hasFile = false;
    if (cacheMap != null) hasFile = cacheMap.hasFile(key);
    return hasFile;
  }

  @Override
  public final String getCachedPath(String key) {
    if (cacheMap != null) return cacheMap.getPath(key);
    else return "";
  }

  @Override
  public final String getTempPath(String key) {
    if (cacheMap != null) return cacheMap.getTempPathFor(key);
    else return "";
  }

  @Override
  public final String getCacheDirectory() {
    String cacheDirectory = "";
    if (cacheMap != null) cacheDirectory = cacheMap.getDirectory();
    return cacheDirectory;
  }

  /**
   * Broadcasts that the cache map with the specified name has been loaded.
   */
  final void broadcastLoaded(String id) {
    Intent intent = new Intent();
    intent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME", id);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts that loading or saving the specified cache file has been cancelled.
   */
  final void broadcastCancelled(String id) {
    Intent intent = new Intent();
    intent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME", id);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends a generic error broadcast without an error message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Asks the loader to merge the stored cache with the specified name into the current one,
   * unless it has been marked as not found or it is the current cache.
   * @param id - the name of the stored cache.
   */
  @Override
  public final void requestLoad(String id) {
    // Nothing happens for a name already marked as not found or for the current cache.
    if (id.length() > 0) {
      boolean notFound = false;
      if (id.length() > 0) {
        SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
          notFound = sharedPreferences.getBoolean("notfound_" + id, false);
        }
      }
      if (!notFound) {
        if (!id.equals(currentFilename)) {
          Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
          loaderIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME", id);
          // This flag makes the loader result merge into the current cache and delete the stored
          // copy instead of switching to it.
          loaderIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.MERGE_AND_DELETE", true);
          startService(loaderIntent);
        }
      }
    }
  }

  /**
   * Makes the cache with the specified name the current one.  The previous current cache is
   * kept in memory and saved first, if there is one.
   * @param id the cache name.
   */
  @Override
  public final void loadCache(String id) {
    if (id.length() > 0) {
      if (cacheMap != null) {
        // Loading the current cache again does nothing.
        if (id.equals(currentFilename)) {
          return;
        }
        // With no current name there is nothing to save, so the entries of the in-memory map are
        // merged into the target.
        if (currentFilename == null || currentFilename.length() <= 0) {
          switchCache(id, true);
          return;
        }
        // The old cache is kept in memory under its name and saved before switching, so its
        // entries can be found again later.
        putCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
      }
      // Reached also when there is no current map; then the target is loaded with nothing merged
      // in.
      switchCache(id, false);
    }
  }

  final boolean isPending(String key) {
    return
            pendingUris != null &&
            key != null &&
            pendingUris.contains(key);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // The shared EMPTY map is replaced so that status changes are never written into it.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }
    cacheMap.statusListener = statusListener;
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter;
      downloaderFilter = new IntentFilter("com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }

    // This filter and receiver are used to monitor information broadcast by the AudioCacheSaver
    // service that is responsible for saving data to disk.
    if (saverReceiver == null) {
      IntentFilter saverFilter;
      saverFilter = new IntentFilter("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
        // Starting with an empty name means no save is treated as running after the service is
        // created.
        savingFilename = "";
      }
    }

    // This filter and receiver are used to monitor information broadcast by the AudioCacheLoader
    // service that is responsible for loading data from disk.
    if (loaderReceiver == null) {
      IntentFilter loaderFilter;
      loaderFilter = new IntentFilter("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        // Likewise, no load is treated as running.
        loadingFilename = "";
      }
    }

    // This filter and receiver are used to monitor information broadcast by the AudioCacheUpdater
    // service, which records finished downloads in caches that are no longer current.
    if (updaterReceiver == null) {
      IntentFilter updaterFilter;
      updaterFilter = new IntentFilter("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    String action = intent.getAction();
    // START and SET_ITEM only start the service; they change nothing.
    if (action.equals("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.action.START")) {

    } else if (action.equals("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.ONLY_IF_CHANGED", false);
      // Without ONLY_IF_CHANGED the cache is saved even when nothing changed since the last save.
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveCache(filename);
      }
    } else if (action.equals("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      startLoader(filename);
    } else if (action.equals("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.action.DOWNLOAD")) {
      String from = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUTOPLAY_INTENT");
      download(from, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.action.DELETE")) {
      String from = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI");
      deleteCachedFile(from);
    }
    // The service is not restarted with these commands if the system stops it.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The receivers are already gone here, so the result of this last save is not handled by this
    // instance.
    saveIfChanged();
    if (cacheMap != null) {
      // The listeners are cleared because the map can outlive the service in the shared map.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }

    cacheMap = null;
    super.onDestroy();
  }

  /**
   * BroadcastReceiver that receives messages related to the state of operations being carried
   * out by the AudioCacheLoader service.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String id = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME");
        if (id != null && id.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            // The loaded cache becomes the current one after the previous entries are merged into it;
            // then its stored file is deleted, it is marked as not found and removed from memory.
            //
            boolean merged = false;
            // The merge happens only for a cache other than the current one that is still in
            // memory.
            if (id != null && id.length() > 0 && !id.equals(currentFilename)) {
              AudioCacheMap cacheMap = getCacheMap(id);
              if (cacheMap != null) {
                if (cacheMap != null) {
                  cacheMap.deleteListener = deleteListener;
                  cacheMap.statusListener = statusListener;
                  // Entries of the current map are merged into the loaded map, which then becomes
                  // current.
                  if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                  }
                  AudioCacheService.this.cacheMap = cacheMap;
                  // The merged map is stored under the current name, so the loaded name no longer
                  // has a map of its own.
                  putCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                }

                // The stored copy lives in the app's private files directory under the cache name.
                File cachedFile = getFileStreamPath(id);
                String path = cachedFile.getAbsolutePath();
                if (cachedFile.exists()) {
                  FileDeleter deleteTask = new FileDeleter(new FileDeleter.DeleteResultListener() {
                    @Override
                    public final void onResult(boolean result) {
                      // The result of the delete is not used.
                    }
                  });
                  deleteTask.execute(path);
                }
                // Marking the name as not found stops requestLoad from asking for it again.
                markNotFound(AudioCacheService.this, id);
                if (id != null && id.length() > 0 && cacheMaps != null) cacheMaps.remove(id);
                merged = true;
              }
            }
            if (merged) {
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(id);
            }
          } else {
            // A plain load result is used only if that cache is still current; a result for a
            // cache switched away from is dropped.
            if (id.equals(currentFilename)) {
              switchCache(id, true);
              if (id.equals(queuedFilename)) {
                queuedFilename = "";
              }
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(id);
              loadingFilename = "";
            }
          }
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String id = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME");
        // Only the load that is still in progress is reported, so stale results from earlier loads
        // are ignored.
        if (id != null && id.equals(loadingFilename)) {
          broadcastCancelled(id);
          loadingFilename = "";
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String id = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.MERGE_AND_DELETE", false);
        // A merge source that does not exist is recorded as not found, so it is not requested
        // again.
        if (mergeAndDelete) markNotFound(AudioCacheService.this, id);
        else if (id != null && id.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String id = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.MERGE_AND_DELETE", false);
        // A failed merge is not reported, since the current cache is not affected.
        if (!mergeAndDelete) {
          if (id != null && id.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * BroadcastReceiver that receives messages related to the state of operations being carried
   * out by the AudioCacheSaver service.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String id = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME");
        // Only the save that is still in progress is reported; earlier saves do not update
        // lastSaveTime.
        if (id != null && id.equals(savingFilename)) {
          // The time the save started, so a change made while it ran still counts as unsaved.
          lastSaveTime = saveStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME", id);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          // A load waiting for this save starts now that the save has ended.
          if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String id = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME");
        if (id != null && id.equals(savingFilename)) {
          broadcastCancelled(id);
          savingFilename = "";
          // A waiting load also starts after a cancelled save.
          if (queuedFilename != null && queuedFilename.length() > 0) {
            startLoader(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
          String id = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME");
          if (id != null && id.equals(savingFilename)) {
            broadcastError();
            savingFilename = "";
            // A waiting load also starts after a failed save.
            if (queuedFilename != null && queuedFilename.length() > 0) {
              startLoader(queuedFilename);
              queuedFilename = "";
            }
          }
      }
    }
  }

  /**
   * BroadcastReceiver that receives messages related to the state of operations being carried
   * out by the AudioCacheUpdater service.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.PATH");

          // The playback intent received with the request is sent once the download is recorded.
          boolean autoplay = intent.getBooleanExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUTOPLAY", false);
          // The autoplay request that came with the download is sent once the updater has recorded
          // it.
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException cex) {
                // Ignore it.
              }
            }
          }

          // Only counted downloads end their share of the foreground notification, but the
          // finished download is broadcast either way.
          if (isPending(key)) {
            if (pendingUris != null) {
              pendingUris.remove(key);
              // The set is dropped when empty, so isPending relies on a null check.
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            broadcastDownloaded(key, path);
            // Each counted download that the updater records balances one
            // showForegroundNotification call.
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              // Pending changes are saved before the foreground state is dropped, while the
              // service is still in the foreground.
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingUris != null) {
              pendingUris.remove(key);
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingUris != null) {
              pendingUris.remove(key);
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            foregroundCount--;
            if (foregroundCount <= 0) {
              foregroundCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUDIO_CACHE_FILENAME");
      // A download counts as current only when the cache name it was started with equals
      // currentFilename; an empty or missing name never matches.
      boolean downloadIsCurrent = (filename != null && filename.equals(currentFilename));
      if ("com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          // Status for another cache is still applied when the current map holds the same key.
          if (downloadIsCurrent || cacheMap.contains(key)) {
            String path = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TO_PATH");
            cacheMap.setState(key, CacheItem.CacheStatus.DOWNLOADING);
            addPendingUri(key);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI", key);
            downloadingIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (downloadIsCurrent || cacheMap.contains(key)) {
            String path = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TO_PATH");
            // The flag marks that the entry now holds a downloaded file.
            cacheMap.setFlag(key, true);
            cacheMap.setState(key, CacheItem.CacheStatus.DOWNLOADED);

            // The playback intent received with the request is sent once the download is complete.
            boolean autoplay = intent.getBooleanExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException cex) {
                  // Ignore it.
                }
              }
            }

            // This must be read before the key is removed from pendingUris below, or isPending
            // would always be false here and the foreground count would never drop.
            boolean fromPending = downloadIsCurrent || isPending(key);
            if (pendingUris != null) {
              pendingUris.remove(key);
              if (pendingUris.isEmpty()) {
                pendingUris = null;
              }
            }
            broadcastDownloaded(key, path);
            // Only downloads counted by a foreground call decrement foregroundCount, so an
            // unrelated finish does not end the notification early.
            if (fromPending) {
              foregroundCount--;
              // The count is clamped at zero so extra finish events cannot push it negative;
              // saving and removing the notification happen only when the last counted download
              // ends.
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download started for another cache is handed to the AudioCacheUpdater even if the
          // current map also holds the key, so both caches record it.
          if (!downloadIsCurrent) {
            String path = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TO_PATH");
            if (filename != null && filename.length() > 0 &&
                    key != null && key.length() > 0 &&
                    path != null && path.length() > 0) {
              // The download belongs to a cache that is not current, so the AudioCacheUpdater records it there.
              Intent updateIntent = new Intent(
                      "com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheUpdater.action.SET_DOWNLOADED",
                      null,
                      getApplicationContext(),
                      AudioCacheUpdater.class);
              // The original extras are copied first and the three extras below are set
              // afterwards, so they override any values of the same name.
              if (intent != null) updateIntent.putExtras(intent.getExtras());
              updateIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.AUDIO_CACHE_FILENAME", filename);
              updateIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.KEY", key);
              updateIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.PATH", path);
              // Started as a foreground service so it may run while the app is in the background
              // on API 26+.
              android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (downloadIsCurrent || cacheMap.contains(key)) {
            long progressBytes = intent.getLongExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TOTAL_BYTES", 0L);
            String to = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TO_PATH");
            // The notification text is the file name part of the target path.
            String fileName = "";
            if (to != null) {
              // The name after the last '/' is shown, or after the last '\' when there is no '/';
              // "/music/a/song.mp3" gives "song.mp3", and a path with neither separator is shown
              // whole.
              int idx = to.lastIndexOf('/');
              if (idx < 0) idx = to.lastIndexOf('\\');
              if (idx >= 0) {
                fileName = to.substring(idx + 1);
              } else {
                fileName = to;
              }
            }
            Notification progressNotification = getNotificationBuilder()
                    .setContentText(fileName)
                    .setProgress((int) totalBytes, (int) progressBytes, false)
                    .build();
            // Reusing the foreground notification id updates the same notification instead of
            // adding a new one.
            notificationManager.notify(R.id.audio_download_notification, progressNotification);
          }
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (downloadIsCurrent || cacheMap.contains(key)) {
            cacheMap.setState(key, CacheItem.CacheStatus.CANCELLED);
            // A cancelled download ends its share of the foreground notification only if it was
            // counted.
            if (downloadIsCurrent || isPending(key)) {
              if (pendingUris != null) {
                pendingUris.remove(key);
                if (pendingUris.isEmpty()) {
                  pendingUris = null;
                }
              }
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (downloadIsCurrent || cacheMap.contains(key)) {
            cacheMap.setState(key, CacheItem.CacheStatus.ERROR);
            String message = intent.getStringExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILE", message);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else broadcastError();
            // A failed download ends its share of the foreground notification the same way a
            // finished one does.
            if (downloadIsCurrent || isPending(key)) {
              if (pendingUris != null) {
                pendingUris.remove(key);
                if (pendingUris.isEmpty()) {
                  pendingUris = null;
                }
              }
              foregroundCount--;
              if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Sends a generic error broadcast, with the specified error message included.
   * @param file - The file the error relates to.
   * @param message - The error message to send.
   */
  final void broadcastErrorMessage(String file, String message) {
    Intent intent = new Intent();
    intent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sent under the same action as broadcastError, so receivers tell the two apart by the extras
    // present.
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FILE", file);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent when a cached file has been deleted.
   */
  final void broadcastDeleted(String from, String to) {
    Intent intent = new Intent();
    intent.setAction("com.elvovex.gudang_lagu_dangdut_lawas.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.FROM_URI", from);
    intent.putExtra("com.elvovex.gudang_lagu_dangdut_lawas.extra.TO_PATH", to);
    localBroadcastManager.sendBroadcast(intent);
  }
}
