/*
 * Keeps an in-memory map of audio download items keyed by URI, and drives three helper services by
 * intents: a downloader that fetches files, a saver that writes the map to a file, and a loader
 * that reads it back. Requests arrive through onStartCommand or through direct calls on the
 * instance returned by onBind, and the work is handed off with startService. The three inner
 * receivers registered in onCreate take the helpers' result broadcasts, update the shared fields
 * and the map, and re-send each outcome under this cache's own actions. The loading and saving
 * flags and their file names let each receiver ignore results for requests it did not issue, and
 * pendingLoadName holds a load back until a save ends, so switching cache files first writes out
 * the current one.
 */
package com.ZalvoTro.NancyAjram;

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

public class AudioCacheService extends Service implements AudioCache {
    /**
     * True from the moment loadCache starts the loader until a LOADED, CANCELLED or ERROR
     * broadcast for loadFileName arrives; onCreate and onDestroy reset it.
     */
    boolean loading;
    /**
     * Name of the outstanding loader request. Loader results whose FILENAME differs are ignored,
     * and loadCache refuses a name equal to it.
     */
    String loadFileName;
    /**
     * True from the moment saveCache starts the saver until a SAVED, CANCELLED or ERROR broadcast
     * for saveFileName arrives.
     */
    boolean saving;
    /**
     * Name of the outstanding saver request. Saver results for any other name are ignored, and
     * saveCache refuses a repeat of it.
     */
    String saveFileName;
    /**
     * Name of the file the current map came from, set only when a load succeeds. While it is
     * empty, queueLoad loads at once without saving first, and the save in onDestroy is skipped
     * because saveCache ignores empty names.
     */
    String cacheFileName = "";
    /**
     * File to load once the running save ends. The saver receiver starts it after SAVED, CANCELLED
     * or ERROR alike.
     */
    String pendingLoadName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Starts as a fresh map, is replaced wholesale by each loaded map, and is set to null in
     * onDestroy, so every delegating method checks it for null.
     */
    AudioCache cache = new AudioCacheMap();
    AudioCacheListener listener;
    private final Handler handler = new Handler();

    /**
     * Acts only on a broadcast whose FILENAME equals loadFileName, so a late result for an older
     * request cannot replace the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService audioCacheService) {
            this.service = audioCacheService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.loadFileName)) {
                    this.service.cacheFileName = fileName;
                    // The loaded map arrives as a Parcelable extra and replaces the current map
                    // outright; nothing from the previous map is merged into it.
                    this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.ZalvoTro.NancyAjram.extra.AUDIO_CACHE");
                    // Clears the queued name when this load fulfils it, so the saver receiver
                    // cannot start the same load again.
                    if (fileName.equals(this.service.pendingLoadName)) {
                        this.service.pendingLoadName = "";
                    }
                    // The listener was attached to the previous map object, so the new map gets
                    // its own, letting its changes reach the service.
                    this.service.cache.setListener(new ServiceCacheListener(this.service));
                    this.service.broadcastLoaded(fileName);
                    // Clearing loadFileName afterwards lets loadCache accept this name again,
                    // which it refuses while the two are equal.
                    this.service.loading = false;
                    this.service.loadFileName = "";
                }
            } else if ("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.loadFileName)) {
                    // A cancelled load leaves the current map and cacheFileName as they were; only
                    // the outstanding request is dropped.
                    this.service.broadcastCancelled(fileName);
                    this.service.loading = false;
                    this.service.loadFileName = "";
                }
            } else if ("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.loadFileName)) {
                    // Load errors go out with an empty FILE rather than the file name.
                    this.service.broadcastError();
                    this.service.loading = false;
                    this.service.loadFileName = "";
                }
            }
        }
    }

    /**
     * Matches results on saveFileName. Each outcome, success or not, ends the save and then starts
     * any pending load, so a failed save does not block a switch to another file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService audioCacheService) {
            this.service = audioCacheService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.saveFileName)) {
                    this.service.broadcastSaved(fileName);
                    this.service.saving = false;
                    this.service.saveFileName = "";
                    // Example: with cacheFileName "a.dat", queueLoad("b.dat") sets pending "b.dat"
                    // and saves "a.dat"; when the SAVED for "a.dat" lands here, loadCache("b.dat")
                    // starts.
                    if (this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadName);
                        // loadCache already clears the name when it starts that same file; this
                        // also clears it when loadCache refused, for instance because that load
                        // was already running.
                        this.service.pendingLoadName = "";
                    }
                }
            } else if ("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.saveFileName)) {
                    this.service.broadcastCancelled(fileName);
                    this.service.saving = false;
                    this.service.saveFileName = "";
                    if (this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadName);
                        this.service.pendingLoadName = "";
                    }
                }
            } else if ("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (fileName != null && fileName.equals(this.service.saveFileName)) {
                    this.service.broadcastError();
                    this.service.saving = false;
                    this.service.saveFileName = "";
                    if (this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadName);
                        this.service.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Mirrors the downloader's progress into the map for URIs it already holds; broadcasts with an
     * empty or unknown URI are dropped. DOWNLOADING and DOWNLOADED are re-sent under the cache's
     * own actions, while CANCELLED only updates the status.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService audioCacheService) {
            this.service = audioCacheService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            String path;
            String errorMessage;
            boolean autoPlay;
            if ("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && this.service.cache.hasItem(uri)) {
                    path = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH");
                    this.service.cache.setStatus(uri, DownloadStatus.DOWNLOADING);
                    this.service.broadcastDownloading(uri, path);
                }
            }
            // A separate if rather than else-if, but an intent carries a single action, so at most
            // one branch in this method runs.
            if ("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && this.service.cache.hasItem(uri)) {
                    path = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH");
                    // Only the map's cached flag and status change here. The TO_PATH from the
                    // broadcast is forwarded but not stored; the map keeps the path that download
                    // wrote before the request.
                    this.service.cache.markCached(uri, true);
                    this.service.cache.setStatus(uri, DownloadStatus.DOWNLOADED);
                    // The autoplay flag that download put on its request comes back on this
                    // broadcast and is passed on to listeners.
                    autoPlay = intent.getBooleanExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(uri, path, autoPlay);
                }
            } else if ("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && this.service.cache.hasItem(uri)) {
                    // No broadcast of its own is sent for a cancelled download; only the item's
                    // status changes.
                    this.service.cache.setStatus(uri, DownloadStatus.CANCELLED);
                }
            } else if ("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && this.service.cache.hasItem(uri)) {
                    this.service.cache.setStatus(uri, DownloadStatus.ERROR);
                    errorMessage = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the file. Without one, the
                    // generic error broadcast with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        this.service.broadcastErrorMessage(uri, errorMessage);
                    } else {
                        this.service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Context.RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) and limits the receiver to
     * broadcasts from this app. Older releases take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the whole map to the saver as a Parcelable extra. A null or empty name, a null map, or
     * a name equal to the running save is ignored, so repeated requests for one file start only
     * one save. The saving state is set before the service starts, so that the saver receiver
     * accepts the result.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast holds because this service only ever assigns AudioCacheMap instances to
            // cache.
            intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", fileName);
            this.saving = true;
            this.saveFileName = fileName;
            startService(intent);
        }
    }

    /**
     * This accessor and the delegating ones below return a neutral value once onDestroy has
     * cleared the map: an empty item, an empty string, false or NONE, or they do nothing.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheFile() {
        return this.cache != null ? this.cache.getCacheFile() : "";
    }

    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPosition(String uri, int position) {
        if (this.cache != null) {
            this.cache.setPosition(uri, position);
        }
    }

    @Override
    public final void setItemStatus(String uri, int position, DownloadStatus status) {
        if (this.cache != null) {
            this.cache.setItemStatus(uri, position, status);
        }
    }

    @Override
    public final void setStatus(String uri, DownloadStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setFilePath(uri, path);
        }
    }

    /**
     * Passes on a finished download with its path and the autoplay flag from the original request.
     */
    final void broadcastDownloaded(String uri, String path, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", uri);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH", path);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    @Override
    public final void markCached(String uri, boolean cached) {
        if (this.cache != null) {
            this.cache.markCached(uri, cached);
        }
    }

    /**
     * Returns false when nothing was started: no map, an empty URI, or no connection. Returns true
     * when a download was requested or an existing file was reported.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
        if (this.cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        Intent intent;
        // Unless overwriting, an existing cached file is reported instead of downloaded again
        if (!overwrite && this.cache.isCached(uri)) {
            String filePath = this.cache.getFilePath(uri);
            // The map's cached flag is not enough on its own. If the file is gone from disk,
            // control falls through and the file is downloaded again.
            if (new File(filePath).exists()) {
                // Sets the status to READY and sends the stored path, so a caller can play the
                // file without downloading it.
                this.cache.setStatus(uri, DownloadStatus.READY);
                intent = new Intent();
                intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", uri);
                intent.putExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH", filePath);
                intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        // Connectivity is checked only after the cache check, so a cached file is still reported
        // while offline.
        if (!ConnectivityHelper.isConnected()) {
            return false;
        }
        // Stays QUEUED until the downloader's DOWNLOADING broadcast moves it on; while it is
        // QUEUED, cancelDownload sends nothing.
        this.cache.setStatus(uri, DownloadStatus.QUEUED);
        // The getCacheFile value is used as a directory here. mkdirs creates it and any missing
        // parents, and does nothing if it already exists.
        new File(this.cache.getCacheFile()).mkdirs();
        // The item's path is set to the temporary path before the request, so the downloader is
        // told to write there and getFilePath returns that path from now on.
        String newPath = this.cache.getTempPath(uri);
        this.cache.setFilePath(uri, newPath);
        intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", uri);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH", this.cache.getFilePath(uri));
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.ZalvoTro.NancyAjram.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        return true;
    }

    /**
     * A generic error with an empty FILE, used for load and save failures and for downloader
     * errors without a message, so receivers cannot tell which request failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, next to the URI under FILE.
     */
    final void broadcastStatusChange(String uri, DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.STATUS", status.name());
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", uri);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String uri) {
        if (this.cache != null) {
            return this.cache.hasItem(uri);
        }
        return false;
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", uri);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(String uri) {
        if (this.cache != null) {
            return this.cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final DownloadStatus getStatus(String uri) {
        if (this.cache != null) {
            return this.cache.getStatus(uri);
        }
        return DownloadStatus.NONE;
    }

    /**
     * Shares the ERROR action with broadcastError and broadcastFileError. Receivers can tell them
     * apart by a non-empty FILE and the presence of ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public final String getFilePath(String uri) {
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }

    @Override
    public final String getItemName(String uri) {
        return this.cache != null ? this.cache.getItemName(uri) : "";
    }

    @Override
    public final String getTempPath(String uri) {
        if (this.cache != null) {
            return this.cache.getTempPath(uri);
        }
        return "";
    }

    /**
     * Starts the loader unless the name is null or empty, the map is null, or that same file is
     * already loading. It does not wait for a running save; only queueLoad does that. Example: two
     * calls to loadCache("a.dat") in a row start the loader once, because the second call sees
     * loadFileName "a.dat".
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", fileName);
            this.loading = true;
            this.loadFileName = fileName;
            startService(intent);
            // Starting the queued file directly clears pendingLoadName, so the saver receiver will
            // not start it a second time.
            if (fileName.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    // The current cache is saved first; the pending name is loaded once saving has finished
    public final void queueLoad(String fileName) {
        // Three cases: if no file is loaded yet, it loads at once; for a different file, it saves
        // the current one first; for the same file, it only drops any queued name. Example: with
        // cacheFileName "a.dat", queueLoad("a.dat") leaves the map as it is.
        if (fileName != null && fileName.length() > 0) {
            if (this.cacheFileName == null || this.cacheFileName.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(this.cacheFileName)) {
                this.pendingLoadName = fileName;
                saveCache(this.cacheFileName);
            } else {
                this.pendingLoadName = "";
            }
        }
    }

    /**
     * Asks the downloader to cancel only when the item's status is DOWNLOADING. For QUEUED or any
     * other status, nothing is sent.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            DownloadStatus status = this.cache.getStatus(uri);
            if (status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING) {
                Intent intent = new Intent("com.ZalvoTro.NancyAjram.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(String uri) {
        // Returns false without a connection, for an empty URI, and for a URI the map does not
        // report as cached.
        if (this.cache == null || uri == null || uri.length() <= 0 || !ConnectivityHelper.isConnected() || !this.cache.isCached(uri)) {
            return false;
        }
        String filePath = this.cache.getFilePath(uri);
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            // An existing file goes to FileDeleteTask, whose callback is given this service, the
            // URI and the path. A file already missing is unmarked and set to READY right here.
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteCallback(this, uri, filePath)).execute(filePath);
            } else {
                this.cache.markCached(uri, false);
                this.cache.setStatus(uri, DownloadStatus.READY);
            }
        }
        // Also returns true when the stored path is empty, even though nothing changes in that
        // case.
        return true;
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled load and a cancelled save; FILENAME tells which file it was.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Error for a single URI, with no message extra.
     */
    final void broadcastFileError(String uri) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * The null checks on the receivers register each one at most once per instance. The map is
     * replaced with a fresh one when it is null or the shared EMPTY constant, so the listener is
     * never attached to that constant.
     */
    @Override
    public void onCreate() {
        ConnectivityHelper.setContext(this);
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new ServiceCacheListener(this));
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, intentFilter);
                // Save and load state are reset together with registration, so a stale flag cannot
                // block the first request.
                this.saving = false;
                this.saveFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadFileName = "";
            }
        }
    }

    /**
     * The receivers are unregistered before the final save, so that save's result broadcast
     * reaches none of them. When no file was ever loaded, cacheFileName is empty and the save is
     * skipped.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.saveFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadFileName = "";
        }
        saveCache(this.cacheFileName);
        if (this.cache != null) {
            // Detaches the listener before the map is dropped; after that, every accessor returns
            // its neutral value.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * START only starts the service. SAVE_CACHE and LOAD_CACHE fall back to the default cache file
     * name when FILENAME is missing or empty. SET_ITEM is accepted and does nothing, and DOWNLOAD
     * and DELETE pass their extras on. Every path returns START_NOT_STICKY, so the system does not
     * restart the service with these intents after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
            saveCache((fileName == null || fileName.length() == 0) ? "com.ZalvoTro.NancyAjram_cache.dat" : fileName);
        } else if (action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
            loadCache((fileName == null || fileName.length() == 0) ? "com.ZalvoTro.NancyAjram_cache.dat" : fileName);
        } else if (!action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI"), intent.getBooleanExtra("com.ZalvoTro.NancyAjram.extra.OVERWRITE", false), intent.getBooleanExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", false));
            } else if (action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
