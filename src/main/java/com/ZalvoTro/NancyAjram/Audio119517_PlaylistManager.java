package com.ZalvoTro.NancyAjram;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class operates on playlists as background tasks.
 * <p/>
 * A single intent contains an action and one or more other fields containing
 * details specific to that action; the following actions are supported:
 * <p/>
 * <ul>
 * <li><code>ACTION_LOAD</code><br/>
 * <i>Extras:</i><br/>
 * FILENAME - name of playlist file to be loaded (String)<br/>
 * MAX_AGE_MILLISECS - loaded playlist must be no older than this</li>
 * 
 * <li><code>ACTION_EXPAND</code><br/>
 * <i>Extras:</i><br/>
 * FILES_RES_ID - R.array.xxxx resource of filenames of tracks in playlist<br/>
 * TITLES_RES_ID - R.array.xxxx resource of titles of tracks in playlist<br/>
 * DESCRIPTIONS_RES_ID - R.array.xxxx resource of descriptions of
 * tracks in playlist<br/>
 * TRACK_TYPES_RES_ID - R.array.xxxx resource of types of tracks in playlist<br/>
 * SAVE_AFTER_EXPANDING - (optional, boolean) true means save expanded
 * playlist<br/>
 * FILENAME - (optional) if saving playlist, name of file to be saved</li>
 * 
 * <li><code>ACTION_SAVE</code><br/>
 * <i>Extras:</i><br/>
 * FILENAME - name of playlist file to be saved</li>
 * </ul>
 */

public class Audio119517_PlaylistManager extends IntentService
{
//	=========	Actions
	public static final String	ACTION_LOAD			= "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.action.LOAD";
	public static final String	ACTION_SAVE			= "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.action.SAVE";
	public static final String	ACTION_EXPAND		= "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.action.EXPAND";
	/**
	 * Cancel is acted on in onStartCommand, on the main thread, because IntentService runs queued
	 * intents one at a time on a single worker thread; a cancel handled in onHandleIntent would
	 * only be seen after the task it should stop.
	 */
	public static final String	ACTION_CANCEL		= "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.action.CANCEL";
	
	//	=========	Broadcasts
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_LOADED		= "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_ERROR					= "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.ERROR";
	
//	=========	Extras
	public static final String	EXTRA_FILENAME					= "com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_MAX_AGE_MILLISECS			= "com.ZalvoTro.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_FILES_RES_ID				= "com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID				= "com.ZalvoTro.NancyAjram.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.ZalvoTro.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.ZalvoTro.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.ZalvoTro.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_PLAYLIST_ID				= "com.ZalvoTro.NancyAjram.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_STATUS					= "com.ZalvoTro.NancyAjram.PlaylistManager.extra.STATUS";
	
//	=========	Shared preferences
	private static final String	PLAYLIST_MANAGER_PREFS_FILENAME	= "com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager";
	/**
	 * The status is kept in shared preferences under this key so the static getStatus helpers can
	 * read it from any context, not only from the running service.
	 */
	private static final String	PLAYLIST_MANAGER_STATUS_TAG		= "STATUS";
	
//	=========	Class attributes - common to all instances
	private static Playlist					currentPlaylist				= null;
	
//	=========	Instance attributes
	private volatile boolean			cancelled				= false;
	/**
	 * These fields are written by the worker thread in onHandleIntent and read or changed on the
	 * main thread in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistFile		playlistFile			= null;
	private volatile PlaylistExpander	expander				= null;
	private volatile PlaylistStatus		status					= PlaylistStatus.UNKNOWN;
	
	
//	=========	Constructor
	public Audio119517_PlaylistManager ()
	{
		// This name is given to the IntentService worker thread.
		super("Audio119517_PlaylistManager");
	}	//	End of constructor	

	/**
	 * Gets the playlist that's current for the application
	 * 
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename - the name of the file to be loaded
	 * @param maxAgeMillis - maximum age of the loaded playlist; 0 or less means no limit
	 * @return - the loaded playlist or null if there's an error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null for a stale, missing, unreadable or cancelled file; only a fresh load
		// yields a playlist.
		Playlist result = null;
		playlistFile = new PlaylistFile ();
		if (playlistFile != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistFile.load (this, filename);
				// A cancelled load returns null without changing the status, which stays LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed ())
				{
					long age = (now - playlistFile.lastModified);
					// With the 24 h default of 86,400,000 ms, a file stamped 25 h ago has age
					// 90,000,000 and is STALE. A timestamp in the future gives a negative age and
					// is also STALE. A limit of 0 or less skips both checks.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus (PlaylistStatus.STALE);
					}
					else
					{
						result = playlistFile.getPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must stay ahead
				// of the general one.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}	//	End of method loadPlaylist()
	

	/**
	 * Returns UNKNOWN if no status has ever been stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences (PLAYLIST_MANAGER_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PLAYLIST_MANAGER_STATUS_TAG))
			{
				result = PlaylistStatus.valueOf
						(prefs.getString
								(PLAYLIST_MANAGER_STATUS_TAG,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Sets the playlist to be the current one, i.e. the one used
	 * by the application.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		// currentPlaylist is static, so every instance of this class shares it and it outlives a
		// single service run.
		Audio119517_PlaylistManager.currentPlaylist = playlist;
	}


	/**
	 * Saves a playlist to storage.
	 * 
	 * @param playlist - the playlist to be saved
	 * @param filename - name of file in which to save playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus (PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.save (this, filename);
				setStatus (PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps the error tail below for failures only.
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	//	End of method savePlaylist()

	
	/**
	 * Sets the status attribute for this object and stores it
	 * in the shared preferences
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs =
			getSharedPreferences (PLAYLIST_MANAGER_PREFS_FILENAME, 	MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_STATUS_TAG,  status.name ());
				// commit writes synchronously; every caller runs on the worker thread, so the main
				// thread is not blocked.
				editor.commit();
			}
		}
		
	}	//	End of method setStatus()


	
	/**
	 * Broadcasts an intent containing information about an error that occurred
	 * while attempting to load, expand or save a playlist
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the broadcast reports the failing state.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}	//	End of method broadcastError()
	
	
	/**
	 * These helpers read the persisted status, so a value left by an interrupted run stays until
	 * the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus (contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus (contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	//	=========	Methods derived from IntentService
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}	//	End of method onCreate()

	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the file operation is left alone; otherwise an ongoing load
		// or save is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null)
		{
			if (playlistFile.isPending() || playlistFile.isRunning())
			{
				playlistFile.cancelState = CancelState.CANCELLED;
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}	//	End of method onDestroy()

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			
			if (Audio119517_PlaylistManager.ACTION_LOAD.equals(action))
			{
				setStatus (PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio119517_PlaylistManager.EXTRA_FILENAME);
				// The default limit is 3600*1000*24 = 86,400,000 ms, which fits in an int before
				// it is widened to long.
				long maxAgeMillis = intent.getLongExtra(Audio119517_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						3600*1000*24); //	Max age 24 hrs.
				if (filename != null && ! "".equals (filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
					// even when a playlist was read. An expander left cancelled by an earlier
					// expand on this instance also counts.
					if (this.cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before broadcasting so receivers that
							// call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} 
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the file reported it had failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio119517_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					final String playlistId = playlist.getId();
					// All four ids are needed; a missing extra leaves 0, which getStringArray
					// rejects with Resources.NotFoundException.
					final int rawFilesResId = 
							intent.getIntExtra (Audio119517_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int rawTitlesResId = 
							intent.getIntExtra(Audio119517_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int rawDescriptionsResId = 
							intent.getIntExtra(Audio119517_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(Audio119517_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio119517_PlaylistManager.EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still asks to
					// save; savePlaylist then reports ERROR_SAVING.
					final boolean save = (! "".equals(filename))
							&& intent.getBooleanExtra(Audio119517_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist copy = null;
					if (this.cancelled)
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander is stored in the field before building so
							// onStartCommand or onDestroy can cancel it mid-build.
							expander = new PlaylistExpander(playlist.getId(), playlist.getTracks());
							if (expander != null)
							{
								String[] rawFilenames = resources.getStringArray(rawFilesResId);
								String[] titles = resources.getStringArray(rawTitlesResId);
								String[] descriptions = resources.getStringArray(rawDescriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								copy =
										expander
												.setDescription(playlist.getDescription())
												.setCategory(playlist.getCategory())
												.setSource(playlist.getSource())
												.setIcon(playlist.getIcon())
												.addTracks(rawFilenames, titles, descriptions, trackTypes)
												.build();
							}
						}
					}
					// A cancellation during the build wins over a built copy.
					if (this.expander != null && expander.isCancelled())
					{
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (copy != null)
					{
						setStatus (PlaylistStatus.EXPANDED);
						if (copy != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(copy);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, copy.getId());
							sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(copy, filename);
						}
					}
					else
					{
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Expanding needs a current playlist, set by a successful load or expand or by
					// setCurrentPlaylist.
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((Audio119517_PlaylistManager.ACTION_SAVE.equals(action)))
			{
				setStatus (PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(Audio119517_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (Audio119517_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				//	DO NOTHING; RELY ON onStartCommand() TO HANDLE THIS ACTION
			}
		}	// End of handling intent
	}	//	End of method onHandleIntent

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (   intent != null 
			   && 
			   Audio119517_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())
		   )
		{
			// The flag is never reset, so any load or expand this instance still handles is
			// reported as cancelled.
			this.cancelled = true;
				
			if (playlistFile != null)
			{
				playlistFile.cancelState = CancelState.CANCELLED;
			}
	
			if (expander != null)
			{
				expander.cancel();
			}
			// The cancel intent is still passed to super below and queued; onHandleIntent ignores
			// it.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}	//	End of method onStartCommand()

}	//	End of class Audio119517_PlaylistManager
