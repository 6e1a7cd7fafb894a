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
    boolean loading;
    String loadFileName;
    boolean saving;
    String saveFileName;
    String cacheFileName = "";
    String pendingLoadName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    AudioCache cache = new AudioCacheMap();
    AudioCacheListener listener;
    private final Handler handler = new Handler();

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService audioCacheService) {
            this.service = audioCacheService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            // Results are taken only for the file this service is currently loading. A late
            // broadcast for an earlier or unknown name is ignored.
            if ("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(this.service.loadFileName)) {
                    this.service.cacheFileName = stringExtra;
                    // The parcelled map replaces the current one entirely, so items held before
                    // the load are gone.
                    this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.ZalvoTro.NancyAjram.extra.AUDIO_CACHE");
                    if (stringExtra.equals(this.service.pendingLoadName)) {
                        this.service.pendingLoadName = "";
                    }
                    // The new map gets its own listener. The one set in onCreate stays on the
                    // replaced object.
                    this.service.cache.setListener(new ServiceCacheListener(this.service));
                    this.service.broadcastLoaded(stringExtra);
                    this.service.loading = false;
                    // loadFileName stays set until after the LOADED broadcast, and is cleared only
                    // now so a load of the same name can start again.
                    this.service.loadFileName = "";
                }
            } else if ("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(this.service.loadFileName)) {
                    this.service.broadcastCancelled(stringExtra);
                    this.service.loading = false;
                    this.service.loadFileName = "";
                }
            } else if ("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(this.service.loadFileName)) {
                    this.service.broadcastError();
                    this.service.loading = false;
                    this.service.loadFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService audioCacheService) {
            this.service = audioCacheService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            if ("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(this.service.saveFileName)) {
                    this.service.broadcastSaved(stringExtra);
                    this.service.saving = false;
                    this.service.saveFileName = "";
                    // A load queued by queueLoad starts after the save ends, whether it was saved,
                    // cancelled or failed, so a failed save never blocks the switch.
                    if (this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadName);
                        this.service.pendingLoadName = "";
                    }
                }
            } else if ("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(this.service.saveFileName)) {
                    this.service.broadcastCancelled(stringExtra);
                    this.service.saving = false;
                    this.service.saveFileName = "";
                    if (this.service.pendingLoadName != null && this.service.pendingLoadName.length() > 0) {
                        this.service.loadCache(this.service.pendingLoadName);
                        this.service.pendingLoadName = "";
                    }
                }
            } else if ("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(this.service.saveFileName)) {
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

    public class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService audioCacheService) {
            this.service = audioCacheService;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringExtra;
            String stringExtra2;
            boolean booleanExtra;
            // This is a separate if, not part of the chain below. The actions are distinct, so at
            // most one branch runs.
            if ("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI");
                // Only URIs the cache already knows are handled. Downloads started for anything
                // else are ignored.
                if (stringExtra != null && stringExtra.length() > 0 && this.service.cache.hasItem(stringExtra)) {
                    stringExtra2 = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH");
                    this.service.cache.setStatus(stringExtra, DownloadStatus.DOWNLOADING);
                    this.service.broadcastDownloading(stringExtra, stringExtra2);
                }
            }
            if ("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && this.service.cache.hasItem(stringExtra)) {
                    stringExtra2 = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH");
                    // The item is marked cached before its status changes, so isCached is already
                    // true once the status reads DOWNLOADED.
                    this.service.cache.markCached(stringExtra, true);
                    this.service.cache.setStatus(stringExtra, DownloadStatus.DOWNLOADED);
                    booleanExtra = intent.getBooleanExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(stringExtra, stringExtra2, booleanExtra);
                }
            } else if ("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.CANCELLED".equals(action)) {
                stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && this.service.cache.hasItem(stringExtra)) {
                    // A cancelled download only updates the status. No AudioCache broadcast is
                    // sent for it.
                    this.service.cache.setStatus(stringExtra, DownloadStatus.CANCELLED);
                }
            } else if ("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && this.service.cache.hasItem(stringExtra)) {
                    this.service.cache.setStatus(stringExtra, DownloadStatus.ERROR);
                    stringExtra2 = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the file. Without one, the
                    // generic error broadcast with an empty FILE is sent.
                    if (stringExtra2 != null && stringExtra2.length() > 0) {
                        this.service.broadcastErrorMessage(stringExtra, stringExtra2);
                    } else {
                        this.service.broadcastError();
                    }
                }
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33. It keeps other apps from delivering these
        // actions to the receivers. Older versions register without the flag.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts an asynchronous save of the current map under the given name. A request for the name
     * already being saved is dropped; saveFileName stays set until the saver reports back, so
     * repeats are ignored until then.
     */
    private void saveCache(String str) {
        if (str != null && str.length() > 0 && this.cache != null && !str.equals(this.saveFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", str);
            this.saving = true;
            this.saveFileName = str;
            startService(intent);
        }
    }

    @Override
    public final CacheItem getItem(String str) {
        if (this.cache != null) {
            return this.cache.getItem(str);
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
    public final void setPosition(String str, int i) {
        if (this.cache != null) {
            this.cache.setPosition(str, i);
        }
    }

    @Override
    public final void setItemStatus(String str, int i, DownloadStatus status) {
        if (this.cache != null) {
            this.cache.setItemStatus(str, i, status);
        }
    }

    @Override
    public final void setStatus(String str, DownloadStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(str, status);
        }
    }

    @Override
    public final void setFilePath(String str, String str2) {
        if (this.cache != null) {
            this.cache.setFilePath(str, str2);
        }
    }

    final void broadcastDownloaded(String str, String str2, boolean z) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", str);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH", str2);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", z);
        sendBroadcast(intent);
    }

    @Override
    public final void markCached(String str, boolean z) {
        if (this.cache != null) {
            this.cache.markCached(str, z);
        }
    }

    /**
     * Returns true once the download is queued or the file is found in cache, not when it
     * completes. It returns false for an empty URI, no cache, or no connectivity.
     */
    public final boolean download(String str, boolean z, boolean z2) {
        if (this.cache == null || str == null || str.length() <= 0) {
            return false;
        }
        Intent intent;
        // Unless overwriting, an existing cached file is reported instead of downloaded again
        if (!z && this.cache.isCached(str)) {
            String filePath = this.cache.getFilePath(str);
            // The cache entry alone is not enough. If the recorded file has been removed, the item
            // is downloaded again.
            if (new File(filePath).exists()) {
                this.cache.setStatus(str, DownloadStatus.READY);
                intent = new Intent();
                intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", str);
                intent.putExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH", filePath);
                intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", z2);
                sendBroadcast(intent);
                return true;
            }
        }
        if (!ConnectivityHelper.isConnected()) {
            return false;
        }
        this.cache.setStatus(str, DownloadStatus.QUEUED);
        // The cache path is used as a directory, and it has to exist before the downloader writes
        // into it.
        new File(this.cache.getCacheFile()).mkdirs();
        String newPath = this.cache.getTempPath(str);
        // The temp path is stored before the downloader starts, so TO_PATH below and any later
        // getFilePath give the same location.
        this.cache.setFilePath(str, newPath);
        intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", str);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH", this.cache.getFilePath(str));
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", z2);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.OVERWRITE", z);
        // A text/html response is listed as unacceptable, so a web page returned instead of audio
        // is not kept as the file.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("text/html");
        intent.putStringArrayListExtra("com.ZalvoTro.NancyAjram.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
        startService(intent);
        return true;
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String str, DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The status goes out as the enum name string, not as a serialized enum.
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.STATUS", status.name());
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILE", str);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", str);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH", str2);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String str) {
        if (this.cache != null) {
            return this.cache.hasItem(str);
        }
        return false;
    }

    final void broadcastDeleted(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", str);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.TO_PATH", str2);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(String str) {
        if (this.cache != null) {
            return this.cache.isCached(str);
        }
        return false;
    }

    @Override
    public final DownloadStatus getStatus(String str) {
        if (this.cache != null) {
            return this.cache.getStatus(str);
        }
        return DownloadStatus.NONE;
    }

    final void broadcastErrorMessage(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE", str2);
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILE", str);
        sendBroadcast(intent);
    }

    @Override
    public final String getFilePath(String str) {
        return this.cache != null ? this.cache.getFilePath(str) : "";
    }

    @Override
    public final String getItemName(String str) {
        return this.cache != null ? this.cache.getItemName(str) : "";
    }

    @Override
    public final String getTempPath(String str) {
        if (this.cache != null) {
            return this.cache.getTempPath(str);
        }
        return "";
    }

    final void loadCache(String str) {
        // Same-name guard as saveCache. A second request for the file already loading is dropped
        // until the loader reports back.
        if (str != null && str.length() > 0 && this.cache != null && !str.equals(this.loadFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", str);
            this.loading = true;
            this.loadFileName = str;
            startService(intent);
            // The load has now started, so a matching pending request is cleared and will not run
            // a second time.
            if (str.equals(this.pendingLoadName)) {
                this.pendingLoadName = "";
            }
        }
    }

    // The current cache is saved first; the pending name is loaded once saving has finished
    public final void queueLoad(String str) {
        // With no cache file loaded yet there is nothing to save, so the load starts at once.
        // Asking for the file already loaded clears any pending load instead.
        if (str != null && str.length() > 0) {
            if (this.cacheFileName == null || this.cacheFileName.length() == 0) {
                loadCache(str);
            } else if (!str.equals(this.cacheFileName)) {
                this.pendingLoadName = str;
                saveCache(this.cacheFileName);
            } else {
                this.pendingLoadName = "";
            }
        }
    }

    public final void cancelDownload(String str) {
        if (this.cache != null && str != null && str.length() > 0) {
            DownloadStatus status = this.cache.getStatus(str);
            // Only a download in the DOWNLOADING state gets a cancel request. A QUEUED item, or
            // any other state, is left unchanged.
            if (status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING) {
                Intent intent = new Intent("com.ZalvoTro.NancyAjram.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", str);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(String str) {
        // Needs connectivity and an item marked cached. Otherwise nothing changes and false is
        // returned.
        if (this.cache == null || str == null || str.length() <= 0 || !ConnectivityHelper.isConnected() || !this.cache.isCached(str)) {
            return false;
        }
        String filePath = this.cache.getFilePath(str);
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            // The file is deleted in the background. The callback gets the URI and path, so it can
            // update the entry after the delete ends.
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteCallback(this, str, filePath)).execute(new String[]{filePath});
            } else {
                this.cache.markCached(str, false);
                this.cache.setStatus(str, DownloadStatus.READY);
            }
        }
        // True means the request was accepted, even when the stored path is empty and nothing was
        // done.
        return true;
    }

    final void broadcastSaved(String str) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", str);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", str);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String str) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILENAME", str);
        sendBroadcast(intent);
    }

    final void broadcastFileError(String str) {
        Intent intent = new Intent();
        intent.setAction("com.ZalvoTro.NancyAjram.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ZalvoTro.NancyAjram.extra.FILE", str);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        ConnectivityHelper.setContext(this);
        // The EMPTY instance is shared and must not be filled, so the service works on a fresh map
        // of its own.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new ServiceCacheListener(this));
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            // Each receiver is registered once, guarded by its null field. The save and load flags
            // start cleared because no reply can be outstanding yet.
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, intentFilter);
                this.saving = false;
                this.saveFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ZalvoTro.NancyAjram.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save below, so nothing is delivered to a
        // half-torn-down service.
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
        // This has to run before cache is nulled below, or the null guard in saveCache would skip
        // it. saveFileName was just cleared, so a save of the same name already in flight does not
        // block this one. The saver receiver is already unregistered, so its result never reaches
        // this service.
        saveCache(this.cacheFileName);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        // With cache null, the accessors return their empty defaults, such as CacheItem.empty(),
        // "", false and NONE.
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        String action = intent.getAction();
        // 2 is START_NOT_STICKY
        if (action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.START")) {
            return 2;
        }
        // An empty or missing FILENAME falls back to the default cache file name. The same default
        // is used for LOAD_CACHE.
        if (action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.SAVE_CACHE")) {
            String stringExtra = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
            saveCache((stringExtra == null || stringExtra.length() == 0) ? "com.ZalvoTro.NancyAjram_cache.dat" : stringExtra);
        } else if (action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.LOAD_CACHE")) {
            String stringExtra2 = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FILENAME");
            loadCache((stringExtra2 == null || stringExtra2.length() == 0) ? "com.ZalvoTro.NancyAjram_cache.dat" : stringExtra2);
        } else if (!action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI"), intent.getBooleanExtra("com.ZalvoTro.NancyAjram.extra.OVERWRITE", false), intent.getBooleanExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", false));
            } else if (action.equals("com.ZalvoTro.NancyAjram.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI"));
            }
        }
        return 2;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }
}
