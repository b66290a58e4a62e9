/*
 * Keeps the audio cache map in memory and runs its loading, saving, downloading and deleting by
 * handing each job to a helper service through startService, then listening for that helper's
 * broadcasts. The three inner receivers, registered in onCreate, match each reply against the file
 * or URI in flight, update the saving or loading state or the map, and send a matching AudioCache
 * broadcast. Switching to another cache file goes through queueFile: the loaded file is saved
 * first, and the new file is loaded once that save succeeds, is cancelled or fails. The
 * AudioCacheStore methods pass through to the current map and return defaults once onDestroy has
 * cleared it. Each status change on the map becomes a STATUS_CHANGE broadcast and is also passed
 * to the optional external listener.
 */
package com.valralin.mbts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * AudioCacheService: a Service that holds the audio cache map and coordinates loading, saving,
 * downloading and deleting of cached audio files.
 *
 * Commands are sent to this service as Intents with the proper Action set; results and status
 * changes are reported back through broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Current map; a completed load replaces it with the map carried in the LOADED broadcast, and
     * onDestroy sets it to null, which is why every delegating method checks it first.
     */
    private AudioCacheStore cache;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * External listener, kept on the service rather than on the map so it still gets status
     * changes after a load swaps in a new map object.
     */
    private StateListener listener;
    /**
     * Saving and loading state: savingFile and loadingFile hold the file whose reply is awaited,
     * or "" when idle, and replies naming any other file are ignored.
     */
    private boolean saving;
    private boolean loading;
    private String savingFile;
    private String loadingFile;
    /**
     * File the current map was loaded from, "" until the first LOADED reply; queueFile uses it to
     * choose between saving first or loading at once, and onDestroy saves back to it.
     */
    private String loadedFile = "";

    /**
     * File waiting to be loaded once the current save replies; "" means nothing is queued.
     */
    private String pendingFile = "";
    private final Handler handler = new Handler();

    public AudioCacheService() {
        super();
        // Starts with an empty map so the delegating methods have something to work on from the
        // start.
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder built around this service, so they can call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all of them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance with a new map of its
        // own.
        if(null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Wraps each status change from the map: a STATUS_CHANGE broadcast first, then the
        // external listener if one is set. The loader receiver attaches the same wrapper to every
        // newly loaded map.
        cache.setListener(new StateListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status status) {
                broadcastStatus(uri, status);
                if(listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // Each receiver is registered only while its field is null, and onDestroy clears the field
        // after unregistering, so no receiver is registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.valralin.mbts.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valralin.mbts.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.valralin.mbts.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valralin.mbts.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null){
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Registering the saver receiver also resets the saving state, so no stale savingFile
        // blocks the first save.
        if(this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.valralin.mbts.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.valralin.mbts.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.valralin.mbts.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver != null){
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFile = "";
            }
        }

        if(this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.valralin.mbts.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.valralin.mbts.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.valralin.mbts.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null){
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From Tiramisu onward a runtime receiver can be flagged RECEIVER_NOT_EXPORTED so it gets no
     * broadcasts from other apps; older releases do not have that constant, so they use the plain
     * overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Handles all three saver outcomes the same way except for the broadcast it sends. A reply
     * counts only if its filename equals savingFile; the saving state is then cleared and any
     * pending file is loaded. For example, with loadedFile "a.dat", queueFile("b.dat") saves
     * "a.dat"; a SAVED reply for "a.dat" sends SAVED, clears savingFile and calls
     * loadCache("b.dat").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.valralin.mbts.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.valralin.mbts.extra.FILENAME");

                if(filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFile = "";

                    // The pending load starts even after a cancelled or failed save, so a queued
                    // switch of cache files never waits forever.
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.valralin.mbts.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valralin.mbts.extra.FILENAME");

                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";

                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.valralin.mbts.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valralin.mbts.extra.FILENAME");

                if(filename != null && filename.equals(savingFile)) {
                    // This error broadcast carries no message, only an empty FILE extra.
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }

    /**
     * On a LOADED reply for loadingFile, records the file name, replaces the whole map with the
     * one in the intent, drops the pending file if it was this one, and attaches the status
     * wrapper to the new map. Only after that does it broadcast LOADED and clear the loading
     * state. Cancelled or failed loads leave loadedFile and the map as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.valralin.mbts.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valralin.mbts.extra.FILENAME");

                if(filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    cache = intent.getParcelableExtra("com.valralin.mbts.extra.AUDIO_CACHE");

                    if(filename.equals(pendingFile)) {
                        pendingFile = "";
                    }

                    // The received map is a new object, so the wrapper is set on it here; without
                    // this, its status changes would reach neither the broadcasts nor the external
                    // listener.
                    cache.setListener(new StateListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.Status status) {
                            broadcastStatus(uri, status);
                            if(listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if("com.valralin.mbts.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valralin.mbts.extra.FILENAME");

                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if("com.valralin.mbts.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valralin.mbts.extra.FILENAME");

                if(filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Acts only on URIs that the current map contains; replies about any other URI are dropped
     * without a broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //Handle notifications from the FileDownloader
            if("com.valralin.mbts.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUri = intent.getStringExtra("com.valralin.mbts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.valralin.mbts.extra.TO_PATH");

                    // A DOWNLOADING reply sets the status and sends a DOWNLOADING broadcast with
                    // the target path taken from the downloader.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }


            if("com.valralin.mbts.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valralin.mbts.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.valralin.mbts.extra.TO_PATH");
                    // The downloaded flag is set before the DOWNLOADED status, and the autoplay
                    // flag the downloader echoes back is passed on unchanged.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.valralin.mbts.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if("com.valralin.mbts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valralin.mbts.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A cancelled download only updates the status; no separate cancel broadcast
                    // is sent for it here.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if("com.valralin.mbts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valralin.mbts.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorString = intent.getStringExtra("com.valralin.mbts.extra.ERROR_MESSAGE");

                    // The downloader's message is passed on when it is non-empty; otherwise the
                    // generic error broadcast is used.
                    if(errorString != null && errorString.length() > 0) {
                        broadcastError(errorString);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies still in flight are no longer handled once
        // teardown starts.
        if(downloaderReceiver != null){
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null){
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile here also keeps the save below from being skipped as a duplicate
            // of a save already in flight.
            savingFile = "";
        }

        if(loaderReceiver != null){
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Must run before cache is nulled, because saveCache does nothing without a map; with no
        // file loaded yet (loadedFile ""), nothing is saved.
        saveCache(loadedFile);

        if(null != cache) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle incoming intents from commands
        String action = intent.getAction();

        // START and SET_ITEM only need the service to be running, so they do nothing more here.
        if(action.equals("com.valralin.mbts.AudioCache.action.START")) {
            // nothing to do
        } else if(action.equals("com.valralin.mbts.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valralin.mbts.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                // A missing or empty filename falls back to the default cache file name;
                // LOAD_CACHE below does the same.
                filename = "com.valralin.mbts_cache.dat";
            }

            saveCache(filename);
        } else if(action.equals("com.valralin.mbts.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valralin.mbts.extra.FILENAME");

            if(filename == null || filename.length() == 0) {
                filename = "com.valralin.mbts_cache.dat";
            }

            loadCache(filename);
        } else if(action.equals("com.valralin.mbts.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.valralin.mbts.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.valralin.mbts.extra.FROM_URI");
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra("com.valralin.mbts.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valralin.mbts.extra.AUTOPLAY", false);

            startDownload(fromUri, overwrite, autoplay);
        } else if(action.equals("com.valralin.mbts.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.valralin.mbts.extra.FROM_URI");

            // The true or false result of the delete is not used here; clients learn the outcome
            // from the DELETED or ERROR broadcast.
            deleteItem(fromUri);
        }

        // The service is not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String uri) {
        CacheItem item;

        if(null != cache) {
            // These store methods all pass through to the map. When it is null, after onDestroy,
            // they return CacheItem.empty(), false, Status.NONE or "" instead.
            item = cache.getItem(uri);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    @Override
    public final boolean contains(String uri) {
        boolean contains = false;

        if(null != cache) {
            contains = cache.contains(uri);
        }

        return contains;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        boolean downloaded = false;

        if(null != cache) {
            downloaded = cache.isDownloaded(uri);
        }

        return downloaded;
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        CacheItem.Status status = CacheItem.Status.NONE;

        if(null != cache) {
            status = cache.getStatus(uri);
        }

        return status;
    }

    @Override
    public final String getPath(String uri) {
        String path = "";

        if(null != cache) {
            path = cache.getPath(uri);
        }

        return path;
    }

    @Override
    public final String getFileName(String uri) {
        String fileName = "";

        if(null != cache) {
            fileName = cache.getFileName(uri);
        }

        return fileName;
    }

    @Override
    public final String generatePath(String uri) {
        String path = "";

        if(null != cache) {
            path = cache.generatePath(uri);
        }

        return path;
    }

    @Override
    public final String getCachePath() {
        String path = "";

        if(null != cache) {
            path = cache.getCachePath();
        }

        return path;
    }

    @Override
    public final void setListener(StateListener listener) {
        // Only the field is set; the wrapper listener on the map reads it at each status change,
        // so a new listener takes effect at once.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if(null != cache) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        if(null != cache) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if(null != cache) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if(null != cache) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if(null != cache) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /*package*/final void loadCache(String filename) {
        // Starts AudioCacheLoader for the file unless the name is null or empty, there is no map,
        // or that same file is already loading. The result arrives at the loader receiver. Asking
        // for another file while one is loading replaces loadingFile, so the earlier file's reply
        // is then ignored.
        if(null != filename && filename.length() > 0) {
            if(null != cache && !filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.valralin.mbts.extra.FILENAME", filename);
                loading = true;
                loadingFile = filename;
                startService(intent);

                // A pending file that is now being loaded is no longer pending.
                if(filename.equals(pendingFile)){
                    pendingFile = "";
                }
            }
        }
    }

    private void saveCache(String filename) {
        // Sends the whole current map, together with the target file name, to AudioCacheSaver. It
        // is skipped when the name is empty, there is no map, or that same file is already being
        // saved.
        if(null != filename && filename.length() > 0) {
            if(null != cache && !filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The cast requires the current map to be an AudioCacheMap.
                intent.putExtra("com.valralin.mbts.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                intent.putExtra("com.valralin.mbts.extra.FILENAME", filename);
                saving = true;
                savingFile = filename;
                startService(intent);
            }
        }
    }

    /**
     * Expects a non-null filename, since its length is read directly. With nothing loaded yet, the
     * file is loaded at once. The currently loaded file just clears any pending file. Any other
     * file becomes pending while the loaded map is saved first. If a save of that file is already
     * in flight, saveCache skips it and the pending load starts when that save replies.
     */
    public final void queueFile(String filename) {
        if(filename.length() > 0) {
            if (null != loadedFile && loadedFile.length() != 0) {
                //Check to see if the new filename is different than the currently loaded cache
                if (!filename.equals(loadedFile)) {
                    //queue the new file to be loaded
                    pendingFile = filename;

                    //save the current cache first; the pending file is loaded once saving finishes
                    saveCache(loadedFile);
                } else {
                    pendingFile = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }

    /**
     * Returns true either when a kept file can be used as is or when a download was handed to
     * FileDownloader. It returns false for an empty URI, a missing map, or no connection, and in
     * those cases the status is left unchanged.
     */
    public final boolean startDownload(final String uri, boolean overwrite, boolean autoplay) {
        boolean success = false;

        if(null != cache && null != uri && uri.length() > 0) {
            // An item marked downloaded whose file still exists is reused: its status becomes
            // READY and ALREADY_IN_CACHE is sent with the path and autoplay flag. If the file has
            // vanished, it goes on to download again.
            if(!overwrite && cache.isDownloaded(uri)) {
                String path = cache.getPath(uri);
                File file = new File(path);
                if(file.exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.valralin.mbts.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.valralin.mbts.extra.FROM_URI", uri);
                    intent.putExtra("com.valralin.mbts.extra.TO_PATH", path);
                    intent.putExtra("com.valralin.mbts.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // not cached yet, or the cached file is missing: queue a download
            if(ConnectivityChecker.isConnected()) {
                // The item is marked QUEUED, its cache directory is created, and a fresh path is
                // generated and stored before the downloader is started; the downloader gets that
                // stored path as TO_PATH.
                cache.setStatus(uri, CacheItem.Status.QUEUED);

                File cacheDir = new File(cache.getCachePath());
                cacheDir.mkdirs();
                String path = cache.generatePath(uri);
                cache.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valralin.mbts.extra.FROM_URI", uri);
                intent.putExtra("com.valralin.mbts.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.valralin.mbts.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valralin.mbts.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.valralin.mbts.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.valralin.mbts.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                success = true;
            }
        }

        return success;
    }

    /**
     * Sends a CANCEL request to FileDownloader only when the item is DOWNLOADING; for any other
     * status nothing happens. The status itself changes later, when the downloader's CANCELLED
     * reply reaches the downloader receiver.
     */
    public final void cancelDownload(String uri) {
        if(null != cache && null != uri && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);

            if(status != CacheItem.Status.QUEUED) {
                if(status == CacheItem.Status.DOWNLOADING) {
                    Intent intent = new Intent("com.valralin.mbts.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.valralin.mbts.extra.FROM_URI", uri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true for any item marked downloaded, before the file is actually gone. A file that
     * still exists is deleted in the background, with a DELETED or ERROR broadcast afterwards. A
     * file that is already missing just has its flags reset at once, with no broadcast. An item
     * with an empty path is left unchanged.
     */
    public final boolean deleteItem(final String uri) {
        boolean success = false;

        if(null != cache && null != uri && uri.length() > 0) {
            if(cache.isDownloaded(uri)) {
                final String path = cache.getPath(uri);

                if(null != path && path.length() > 0) {
                    File file = new File(path);

                    if(file.exists()) {
                        FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if(result){
                                    // The service's own setters are used because the callback may
                                    // run after onDestroy has cleared the map; they then do
                                    // nothing.
                                    setDownloaded(uri, false);
                                    setStatus(uri, CacheItem.Status.READY);
                                    Intent intent = new Intent();

                                    intent.setAction("com.valralin.mbts.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.valralin.mbts.extra.FROM_URI", uri);
                                    intent.putExtra("com.valralin.mbts.extra.TO_PATH", path);
                                    sendBroadcast(intent);
                                } else {
                                    // The error message is built from a string resource with the
                                    // path filled in, and the URI goes under the FILE extra.
                                    String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                    Intent intent = new Intent();

                                    intent.setAction("com.valralin.mbts.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.valralin.mbts.extra.ERROR_MESSAGE", error);
                                    intent.putExtra("com.valralin.mbts.extra.FILE", uri);
                                    sendBroadcast(intent);
                                }
                            }
                        });

                        task.execute(path);
                    } else {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                success = true;
            }
        }

        return success;
    }

    /**
     * Each broadcast helper sends an implicit intent with the default category, for receivers
     * filtering on that action.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.valralin.mbts.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valralin.mbts.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valralin.mbts.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valralin.mbts.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * One error variant carries a message under ERROR_MESSAGE; the variant below carries an empty
     * FILE extra and no message.
     */
    final void broadcastError(String error) {
        Intent intent = new Intent();

        intent.setAction("com.valralin.mbts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valralin.mbts.extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.valralin.mbts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valralin.mbts.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.valralin.mbts.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valralin.mbts.extra.FROM_URI", fromUri);
        intent.putExtra("com.valralin.mbts.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();

        intent.setAction("com.valralin.mbts.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valralin.mbts.extra.FROM_URI", fromUri);
        intent.putExtra("com.valralin.mbts.extra.TO_PATH", toPath);
        intent.putExtra("com.valralin.mbts.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.valralin.mbts.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valralin.mbts.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();

        intent.setAction("com.valralin.mbts.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so receivers must parse the name back, and
        // the URI goes under the FILE extra.
        intent.putExtra("com.valralin.mbts.extra.STATUS", status.name());
        intent.putExtra("com.valralin.mbts.extra.FILE", fromUri);
        sendBroadcast(intent);
    }
}
