/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and keeps the result in a
 * static current playlist that other components read. Each start intent names one action. Load
 * reads a PlaylistFile and accepts it only if it is recent enough. Expand appends tracks from
 * string-array resources to the current playlist through PlaylistExpander, and save writes the
 * current playlist to a file. Each step writes a PlaylistStatus to shared preferences, which the
 * static helpers read, and each outcome is sent as a broadcast carrying a filename or playlist id.
 * Cancel is caught in onStartCommand on the main thread, and the worker checks the cancel flags
 * after its long steps.
 */
package com.ZalvoTro.NancyAjram;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio119534_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist. Only a successful load or expand replaces it, and expand cannot proceed
     * until it is set.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * creates and uses these objects on the worker thread.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Holds the last value passed to updateStatus. The error broadcast and the not-loaded
     * broadcast read their status extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by an ACTION_CANCEL intent in onStartCommand. It is checked after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    
    public static final String PREFERENCES_MANAGER_NAME = "com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager";
    /**
     * Key under which updateStatus stores the status enum name in the preferences file above.
     */
    public static final String PREFERENCE_STATUS = "STATUS"; 
    
    public static final String ACTION_LOAD = "com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.action.CANCEL";
    
    /**
     * Extras use a different prefix from the action and broadcast strings, so receivers should use
     * these constants rather than build the names.
     */
    public static final String EXTRA_PREFIX = "com.ZalvoTro.NancyAjram.PlaylistManager.extra"; 
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    /**
     * If absent, the load defaults to 86400000 ms, which is one day. Zero or a negative value
     * turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * Only has an effect when EXTRA_FILENAME is also supplied with the expand intent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    
    public static final String BROADCAST_PREFIX     = "com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast"; 
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    /**
     * Returns the playlist only when the file loads and is fresh. Otherwise it returns null, and
     * status records STALE, NOT_FOUND or ERROR_LOADING. The clock is read before load, so the
     * load's own duration does not add to the age. Example: maxAge 86400000 and a file modified
     * two hours earlier gives age 7200000, which is FRESH. A modification time in the future gives
     * a negative age, which is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        
        if (playlistFile != null) {
            try {
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                
                // A cancelled or failed load returns without touching status, so status stays
                // LOADING. onHandleIntent's cancel check then decides which broadcast is sent.
                if (playlistFile.isCancelled() || playlistFile.isFailed())
                    return null;
                
                long age = currentTime - playlistFile.lastModified;
                
                if (maxAgeMillisecs <= 0
                        || age >= 0 && age <= maxAgeMillisecs) {
                    playlist = playlistFile.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                } else
                    updateStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    
    /**
     * Reads the persisted status, or UNKNOWN when the key was never written. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_MANAGER_NAME,
                Context.MODE_PRIVATE);
        
        if (preferences != null && preferences.contains(PREFERENCE_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
    
    static boolean isExpanding(ContextWrapper cw) {
        return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStoredStatus(cw);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStoredStatus(cw);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    /**
     * A null playlist or a null or empty filename skips the file step entirely and ends in
     * ERROR_SAVING with an error broadcast. On success, the early return skips that error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            
            if (playlistFile == null)
                return;
            
            try {
                playlistFile.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    
    /**
     * commit blocks until the value is written, so a getStoredStatus call made afterwards sees the
     * new status.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_MANAGER_NAME,
                Context.MODE_PRIVATE);
        
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    
    /**
     * The status extra comes from the field, so callers run updateStatus first to report the
     * matching state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        sendBroadcast(broadcastIntent);
    }

    
    
    
    public Audio119534_PlaylistManager() {
        // This string names the IntentService worker thread.
        super("Audio119534_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * File work is left running while saving, so an in-progress save is not cut short. An active
     * expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.cancelState = CancelState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                    return;
                }
                
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Cancellation is checked before success, so a playlist that loaded is still
                // discarded if a cancel arrived. The expander test also matches an expander
                // cancelled during an earlier expand on this instance.
                if (cancelled
                        || playlistFile != null && playlistFile.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before broadcasting, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
                    // PlaylistFile reported a failure without an exception.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                
                // The expansion works on a snapshot taken here, so a later setCurrentPlaylist call
                // does not change this expansion's source.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                
                if (sourcePlaylist != null) {
                    final String sourceId = sourcePlaylist.getId();
                    // A missing extra defaults to 0, so callers must pass all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filenameForSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameForSave)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        newPlaylist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is seeded with the source's id and tracks, and the
                            // builder chain copies the remaining source fields.
                            expander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTracks());
                            
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        trackTypes = res.getStringArray(trackTypesResId);
                                
                                // Tracks of the source come first, and the resource arrays are
                                // appended after them.
                                newPlaylist = expander.setDescription(sourcePlaylist.getDescription())
                                    .setCategory(sourcePlaylist.getCategory())
                                    .setSource(sourcePlaylist.getSource())
                                    .setIcon(sourcePlaylist.getIcon())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    
                    // Cancellation is checked after build, so a cancel during the build overrides
                    // a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filenameForSave);
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid. Otherwise
                // status goes straight to ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.cancelState = CancelState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                
                // Stopping the service leads to onDestroy, which also cancels pending or running
                // file and expander work.
                this.stopSelf();
            }
        }
        
        // A cancel intent is still handed to the superclass and queued. onHandleIntent has no
        // branch for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }


}
