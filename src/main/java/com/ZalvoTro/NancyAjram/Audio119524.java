/*
 * Shows one fixed playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback in AudioService, which it binds to in onStart and unbinds from in
 * onStop. The playlist is either built at once from the Audio119524 resource arrays, or loaded and
 * expanded by Audio119524_PlaylistManager through start-service intents whose results come back as
 * broadcasts. Commands reach the service either as direct calls on the bound reference or as
 * started intents built from its action strings. Shuffle and repeat modes live in the
 * STATE_PREFERENCES file, while the list scroll position lives in the activity's own preferences.
 * The track info dialog is filled by background tasks, and its fields are kept across rotation in
 * the saved instance state bundle.
 */
package com.ZalvoTro.NancyAjram;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio119524 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Playlist id given to every PlaylistBuilder here; isSamePlaylist comparisons with the
	 * service's playlist depend on it staying the same.
	 */
	private static final String PLAYLIST_NAME = "Audio119524/" + "playlist_575992_605300_119524";
	/**
	 * File name the playlist manager loads from and saves to; the same name is passed by load,
	 * expand and save, so all three work on one file.
	 */
	private static final String PLAYLIST_FILE = "Audio119524_playlist.json";
	
	private static boolean defaultEnabled = true;
	private static ThemeHelper themeProvider = new ThemeHelper();
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once through
	 * ActionBarHelper.getThemeId.
	 */
	int themeId = -1;
	
	/**
	 * Managed dialog ids passed to showDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Named preferences file that holds the shuffle and repeat modes; list position and player
	 * state go to getPreferences instead, which is a separate file.
	 */
	static final String STATE_PREFERENCES = "com.ZalvoTro.NancyAjram.AudioActivity";
	
	private static final String SHARED_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SHARED_PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String SHARED_PREF_INDEX = "listIndex";
	private static final String SHARED_PREF_TOP = "listTop";
	private static final String SHARED_PREF_PLAYER_STATE = "playerState";
	private static final String SHARED_PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate
     * and onRestoreInstanceState.
     */
    private static final String SAVED_LIST_STATE = "listState";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";
	
    SeekBar seekBar;
    private ImageButton playButton, pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	
	CacheStore loader;
	Playlist playlist;
	String statusText;
	
	private Toast toast = null;
	
	AudioService audioService;
	AudioCacheService cacheService;
	boolean cacheBound;
	
	boolean initialLoad;
	/**
	 * serviceBound marks a live binding; serviceBinding marks a bindService call still in
	 * progress, so onStart and playTrackAt do not start a second bind.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection serviceConnection = new AudioServiceConnection(this);
	private Audio119524_AudioServiceReceiver audioReceiver;       

	private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
	
	private Audio119524_SetRingtoneReceiver ringtoneReceiver;
    private Audio119524_PlaylistManagerReceiver playlistReceiver;
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Track info dialog state: showingTrackInfo says the dialog is open, trackInfoScrollY is its
	 * description scroll offset, infoTask is the running fetch and pendingItem the track being
	 * fetched.
	 */
	boolean blinkOn = false;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	InfoTask infoTask;
	AudioItem pendingItem;
	
	private CacheRefreshTask2 cacheRefreshTask;
	/**
	 * volatile because it may be written off the main thread; hasNewHtml compares a track uri
	 * against it to decide whether a live stream's info must be fetched again.
	 */
	volatile String lastHtml;
	
	/**
	 * Views cached on first lookup; the setters find them lazily and onStop clears some of them,
	 * so the next use looks them up again.
	 */
	TextView currentTimeView;
	private TextView totalTimeView, trackTitleView;
	private ImageView backgroundImage;

	private final Handler handler = new Handler();
    /**
     * List scroll state kept from onRestoreInstanceState until onResume applies it to the list
     * view.
     */
    private Parcelable listState;
	private View trackInfoView;
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * progressPending records a refresh spinner request made before the refresh menu item exists;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Added to list positions to get playlist indexes, in item clicks and in both context menu
	 * callbacks.
	 */
	private int listOffset;
	
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	
    /**
     * Display rotation read at the end of onCreate; -1 until then or when there is no display.
     */
    private int rotation = -1;
	
	static String formatTime(int time)
	{
		return TimeFormatter.format(time);
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file if it is no newer than
	 * freshnessMillis; the result arrives through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast that playlistReceiver listens for.
	 */
	private void requestPlaylistLoad(long freshnessMillis)
	{
		Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.action.LOAD", null, this, Audio119524_PlaylistManager.class);
		intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMillis);
		startService(intent);
	}

	/**
	 * Attaches the playlist to the list, restores the scroll position saved by savePlaybackState,
	 * and on the first setup after a fresh create may start playback. The adapter is created once;
	 * later calls only hand it the new playlist so the list view keeps its adapter.
	 */
	void setupListView(ListView lv)
	{
		if (lv == null)
			return;
		
		if (getListAdapter() == null)
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio119524));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restores the first visible row and its pixel offset; for example, index 5 with top -12
		// shows row 5 scrolled 12 pixels up. With nothing saved both default to 0, the top of the
		// list.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			int savedPosition = settings.getInt(SHARED_PREF_INDEX, 0);
			int savedListTop = settings.getInt(SHARED_PREF_TOP, 0);
			
			getListView().setSelectionFromTop(savedPosition, savedListTop);
		}

        // Auto-start runs only once both the playlist and the service are present; until then
        // initialLoad stays true so a later call, after the service connects or the playlist
        // loads, can still do it.
        if (initialLoad && playlist != null && audioService != null)
        {
	        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        // Plays track 0 when the service has never played, or when it is stopped on some other
	        // playlist; a service stopped on this same playlist is left alone.
	        if (audioService.isIdle()
	        		|| (audioService.isStopped() && !playingPlaylist))
	        	playTrackAt(0);
	        initialLoad = false;
        }
	}
	
	// Fills the track info fields from the item and, if present, its Shoutcast metadata.
	void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// StreamMetadata.empty() is compared by reference and stands for "no metadata".
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// With stream metadata the title gets the song title after a blank line, for example
			// item "Radio" and song "Tune" give "Radio", an empty line, then "Tune". The Shoutcast
			// text lists online or offline status, listeners, peak, max and bitrate, one per line.
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = item.getTitle();
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.getBitrate())).toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// sections for any item passed through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
    /**
     * Clears the fetch state first so a rotation will not restart the fetch, then posts the dialog
     * work to the main thread's queue instead of running it inside the task's callback.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
    	infoTask = null;
		pendingItem = null;
		
		if (handler != null)
			handler.post(new PlayTrackRunnable(this, item, metadata));
    }
    
    /**
     * Forgets the finished or cancelled info fetch, so that a rotation does not start it again.
     */
    void clearInfoPreparePending()
    {
    	infoTask = null;
		pendingItem = null;
    }
    
    /**
     * The next track info dialog opens at its top.
     */
    void refreshInfoDialogScrollPosition()
    {
    	trackInfoScrollY = 0;
    }
    
    /**
     * Shows the stored shuffle and repeat modes in their indicators.
     */
    void updateStateDisplay()
    {
    	updateShuffleIndicator(getShuffleMode());
    	updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * The cache intents take over from the unbound service.
     */
    void handleCacheDisconnected()
    {
    	cacheService = null;
    }
    
    /**
     * Chooses the shuffle icon; any mode other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlaylistMode mode)
    {
    	ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (shuffle != null)
    	{
			switch (mode)
    		{
    		case SEQUENTIAL:
    			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    			break;
    		case SHUFFLE:
    			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
    			break;
    		default:
    			shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    			break;
    		}
    	}
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * stores the mode name, then toasts if a message is given. The service's copy is reshuffled
     * only when its order differs from the local playlist, or when there is no local playlist.
     */
    private void setShuffleMode(PlaylistMode mode, String toastMsg)
    {
    	if (playlist != null)
    	{
    		playlist.setPlaylistMode(mode);
    		if (mode == PlaylistMode.SHUFFLE)
    			playlist.shuffle();
    	}

    	Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
    	if (servicePlaylist != null)
    	{
        	servicePlaylist.setPlaylistMode(mode);
    		if ((mode == PlaylistMode.SHUFFLE)
    				&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
    			servicePlaylist.shuffle();
    	}
    	
   		updateShuffleIndicator(mode);
   		
		// Stored by enum name; getShuffleMode reads it back with PlaylistMode.valueOf, so renaming
		// a constant changes what saved values map to.
		SharedPreferences settings = getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
    }
    
    void updateRepeatIndicator(RepeatMode mode)
    {
    	ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    	if (repeat != null)
    	{
    		switch (mode)
    		{
    		case OFF:
    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    			break;
    		case ONE_TRACK:
    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
    			break;
    		case ALL_TRACKS:
    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
    			break;
    		default:
    			repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    			break;
    		}
    	}
    }
    
    /**
     * Same pattern as setShuffleMode: the service and the local playlist both get the mode, then
     * the icon, the stored name and an optional toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(mode);
    	if (playlist != null)
    		playlist.setRepeatMode(mode);
    	
    	updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
    }

	/**
	 * Hands the manager an empty playlist carrying this id and the current modes through a static
	 * setter, then sends the resource array ids in the intent so the service can fill and save it.
	 * The refresh spinner runs until the expansion result is broadcast. If the builder returns
	 * null, the list is set up again with the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119524_PlaylistManager.class);
		
		Playlist expandedPlaylist = new PlaylistBuilder(this)
		.setId(PLAYLIST_NAME)
		.setSource(PlaylistSource.AUTOMATIC)
		.setPlaylistMode(getShuffleMode())
		.setRepeatMode(getRepeatMode())
		.setOwnerClass(getClass().getName())
		.build();
		
		if (expandedPlaylist != null)
		{
			Audio119524_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119524_track_files);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119524_track_titles);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119524_track_descriptions);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119524_track_types);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			setupListView(getListView());
		}
	}
	
	/**
	 * A uri counts as cached only while the cache service is bound and the file at its cache path
	 * exists; with no binding, or a null or empty uri, it is false.
	 */
	boolean isCached(String uri)
	{
		return cacheService != null
				&& uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * True for any non-null value that differs from lastHtml, so a null lastHtml makes every
	 * non-null value new.
	 */
	boolean hasNewHtml(String html)
    {
    	return (html != null)
    			&& !html.equals(lastHtml);
    }
	
	/**
	 * The adapter's positions must match playlist indexes, since the item is read from the adapter
	 * using the playlist index. The service takes this playlist, auto-resume is turned off, and
	 * the play intent carries the index.
	 */
	void playTrackAt(int index)
    {
    	if (playlist != null)
			playlist.setCurrentIndex(index);
    	AudioItem item = (AudioItem) getListAdapter()
				.getItem(index);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.update();
			audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX", index);
			startService(intent);
			// Forgetting the cached title view makes refreshSeekBar set the title from the service
			// again, because it only does that when trackTitleView is null.
			trackTitleView = null;
            
            // When no binding exists yet, the play intent is also used for binding; the seek bar
            // is refreshed later, once the connection arrives.
            if (!serviceBound)
	        {
	        	serviceBinding = true;
	        	bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	        }
	        else
	        	refreshSeekBar();
		}
    }
	
	// Makes the service follow the new playlist if it is playing the same one.
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.syncState();
				// When the service already holds an equal playlist, the index search is skipped
				// and only the player state is copied.
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem serviceTrackItem = audioService.getCurrentItem();
						if (serviceTrackItem != null)
						{
							index = newPlaylist.indexOf(serviceTrackItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(serviceTrackItem.getUri());
						}
						else
							index = -1;
					}
					// An index that could not be found stays -1 and fails this check, so the new
					// playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.update();
		}
	}
	
	/**
	 * statusText is saved in the instance state so that the title survives rotation.
	 */
	final void setTrackTitle(String nowPlayingText)
    {
		statusText = nowPlayingText;
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(nowPlayingText);
    }
	
	final void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		// Resets both the seek bar and the elapsed time label to zero.
		setCurrentTime("0:00");
	}
	
	/**
	 * Forcing the label visible makes sure the blink does not stop while the label is in its
	 * hidden phase.
	 */
	void stopBlinking()
	{
		if (progressController != null && currentTimeView != null)
		{
			progressController.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void startBlinking()
	{
		if (progressController != null)
			progressController.startBlinking();
	}
	
	/**
	 * Reuses one Toast so that quick messages replace each other instead of queueing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}	
	}
	
	/**
	 * Builds "listening to" text from the item, with artist, album and year in brackets when
	 * present. For example title "Song" with artist "A" and album "B" gives "Song (A, B)", and
	 * with only album "B" it gives "Song (B)". The uri is appended when the item asks for it. With
	 * no title the uri alone is used, and an empty string if that is missing too.
	 */
	private String buildNowPlayingText(AudioItem selectedItem)
	{
		String text = "";
		if (selectedItem != null)
		{
			text = selectedItem.getTitle();
			if (text != null && text.length() > 0)
			{
				String trackArtist = selectedItem.getArtist();
   				String trackAlbum = selectedItem.getAlbum();
   				String trackYear = selectedItem.getYear();
   				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
   				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
   				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
	   					text += trackArtist;
	   					if (hasAlbum)
	   						text += ", " + trackAlbum;
	   					if (hasYear)
	   						text += ", " + trackYear;
					}
					else if (hasAlbum)
					{
						text += trackAlbum;
	   					if (hasYear)
	   						text += ", " + trackYear;
					}
					else if (hasYear)
						text += trackYear;
					text += ")";
				}
				if (selectedItem.shouldShowUri())
				{
					if (text.length() > 0)
						text += " ";
					text += selectedItem.getUri();
				}
			}
			else
			{
				text = selectedItem.getUri();
				if (text == null || text.length() <= 0)
					text = "";
				else
					text = selectedItem.getUri();
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Prefers the service's now-playing text, skipping the no-track placeholder, then falls back
	 * to the local playlist's current item, and finally to the app title.
	 */
	private Intent buildShareIntent()
    {
		String text = "";
		if (audioService != null
				&& audioService.hasTrack())
		{
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, nowPlayingText);
			AudioItem item = audioService.getCurrentItem();
			if (item != null)
				if (item.shouldShowUri())
				{
					if (text.length() > 0)
						text += " ";
					text += item.getUri();
				}
		}
		else if (playlist != null
				&& playlist.getCurrentIndex() != -1)
			text = buildNowPlayingText(playlist.getCurrentItem());

		if (text.length() == 0)
			text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
    }

	/**
	 * The refresh item only exists after onCreateOptionsMenu, so an early request is kept in
	 * progressPending instead of being lost.
	 */
	private void showRefreshProgress()
    {
		if (refreshItem != null)
		{
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
		}
    	else
    		progressPending = true;
    }
	
	final void hideRefreshProgress()
	{
    	if (refreshItem != null)
    		refreshItem.setActionView(null);
    	progressPending = false;
	}
	
	/**
	 * A device without a telephony manager is treated as having a phone; only an explicit
	 * PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasPhone()
    {
    	TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	return (manager == null)
    			|| (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and either a phone is present or the type is not a ringtone. The first failing check shows
	 * its own toast. If all pass, SetRingtoneService gets the item, the playlist folder and the
	 * type, and its result arrives through ringtoneReceiver.
	 */
	private void setRingtone(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (!item.getTrackType().isLiveStream())
					{
						if ((hasPhone())
								|| (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
				}
				else 
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else 
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		String typeLabel;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}
	
	/**
	 * Pause is shown and play hidden only while the service runs this activity's playlist; in
	 * every other case play is shown.
	 */
	void updatePlayPauseButtons(boolean running)
	{
   		boolean swap = running && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (swap)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (swap)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * valueOf never returns null, so the fallback below runs only when no preferences object is
	 * available. A stored name that matches no constant makes valueOf throw. With nothing stored,
	 * the default is SEQUENTIAL.
	 */
	final PlaylistMode getShuffleMode()
    {
    	PlaylistMode savedMode = null;
		SharedPreferences settings = getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
		if (settings != null)
			savedMode = PlaylistMode.valueOf(settings.getString(SHARED_PREF_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
		if (savedMode == null)
		{
			if (playlist != null)
				savedMode = playlist.getPlaylistMode();
			else if (audioService != null)
				savedMode = audioService.getPlaylistMode();
			else
				savedMode = PlaylistMode.SEQUENTIAL;
		}
		return savedMode;
    }
	
	/**
	 * Same lookup as getShuffleMode; with nothing stored the default is OFF.
	 */
	final RepeatMode getRepeatMode()
    {
    	RepeatMode savedMode = null;
		SharedPreferences settings = getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
		if (settings != null)
			savedMode = RepeatMode.valueOf(settings.getString(SHARED_PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		if (savedMode == null)
		{
			if (playlist != null)
				savedMode = playlist.getRepeatMode();
			else if (audioService != null)
				savedMode = audioService.getRepeatMode();
			else
				savedMode = RepeatMode.OFF;
		}
		return savedMode;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    public void onBackPressed()
    {
    	LifecycleHelper.onBackPressed(this);
    	
    	super.onBackPressed();
    }
    
	/**
	 * Play sends the current playlist index, or 0 without a playlist, after handing the playlist
	 * to the service. Previous and next go to the service only while it plays this playlist;
	 * otherwise they move the local cursor and redraw the list to show it.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.update();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.ZalvoTro.NancyAjram.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
	        }
			else if (id == R.id.pause)
			{
				if (audioService != null)
		        	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        }
			else if (id == R.id.stop)
			{
	        	if (audioService != null)
		        	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.next(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE; any non-sequential
				// stored mode switches to SEQUENTIAL.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
				// new mode.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The menu item id holds the list position and the group id holds the action, both set in
	 * onCreateContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 opens track info, 11 to 13
	 * download or cancel, 14 and 15 play, 16 to 18 pause, stop or restart, and 19 deletes the
	 * cached file. Every known group counts as handled even when its action is switched off.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		
		int index = item.getItemId();
		if (index != -1)
		{
			index += listOffset;
			int menuGroup = item.getGroupId();
			switch (menuGroup)
			{
			case 1:
				if (ringtoneEnabled)
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				handled = true;
				break;
			case 2:
				if (notificationEnabled)
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				handled = true;
				break;
			case 3:
				if (alarmEnabled)
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				handled = true;
				break;
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							String text = buildNowPlayingText(selectedItem);
							
				   			if (text.length() == 0)
				   				text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
							
				   			intent = new Intent(Intent.ACTION_SEND);
				   			intent.setType("text/plain");
				   			intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				handled = true;
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						track.getTrackType().isLiveStream();
						// The item to fetch is kept in pendingItem, and onPrepareDialog starts the
						// fetch when the progress dialog is shown.
						pendingItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
						if ((track.isDownloadable())
								&& !track.getTrackType().isLiveStream())
						{
							// With the cache service bound the download is called directly;
							// otherwise an intent starts the service. The second argument to
							// download follows the AUTOPLAY extra sent in the intent path, true in
							// group 11 and false in group 12.
							if (cacheService != null)
								cacheService.download(track.getUri(), false, true);
							else
							{
								Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", track.getUri());
								intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
						if ((track.isDownloadable())
								&& !track.getTrackType().isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(track.getUri(), false, false);
							else
							{
								Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", track.getUri());
								intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
				}
				handled = true;
				break;
			case 13:
				if (playlist != null
						&& cacheService != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
						cacheService.cancelDownload(track.getUri());
				}
				handled = true;
				break;
			case 14:
				playTrackAt(index);
				handled = true;
				break;
			case 15:
				playTrackAt(index);
				handled = true;
				break;
			case 16:
				if ((audioService != null)
						&& playlist != null)
				{
					// Pause and stop only act when the chosen row is the current track of the
					// playlist the service is running.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.update();
						audioService.setAutoResume(false);
		        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        		startService(intent);
					}
				}
				handled = true;
				break;
			case 17:
				if ((audioService != null)
						&& playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.update();
						audioService.setAutoResume(false);
		        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        		startService(intent);
					}
				}
				handled = true;
				break;
			case 18:
				if ((audioService != null)
						&& (playlist != null))
				{
					// For the playing track this rewinds the player and the cached position; for
					// any other track only the cached position is reset, which needs the cache
					// service. The list is redrawn only if something changed.
					boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean restart = isPlaylist && playlist.isCurrentIndex(index);
					boolean updateList = false;
					if (restart)
					{
						audioService.update();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							String uri = playlist.getUri(index);
							cacheService.setPosition(uri, 0);
						}
						updateList = true;
					}
					else
					{
						if (cacheService != null)
						{
							String uri = playlist.getUri(index);
							cacheService.setPosition(uri, 0);
							updateList = true;
						}
					}
					if (updateList)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(track.getUri());
						else
						{
							Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", track.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
		}

		return (handled || super.onContextItemSelected(item));
	}
	
	/**
	 * Inflates the controls stub, wires the buttons, applies the theme and background, restores
	 * the saved dialog and status fields, and then obtains the playlist. The playlist is built
	 * directly from resources, or requested from the manager, or left to a load already in
	 * progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// Keeps the id set in the music_controls layout instead of replacing it.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
			else
			{
				TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
				if (trackTitle != null)
					try
					{
						// parseColor throws IllegalArgumentException for a string it cannot parse;
						// the catch keeps the layout's own color in that case.
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
					}
			}
		}
		
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null)
			view.setOnClickListener(this);
		
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null)
			view.setOnClickListener(this);

		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);
		
	   	ActionBar actionBar = getSupportActionBar();
	   	if (actionBar != null)
	   	{
	   		ActionBarHelper.configureActionBar(actionBar, false, themeProvider.getTheme(this, "classic"));
	       	ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio119524_background_image);
		view = findViewById(R.id.background_frosting);
		if (view != null)
			view.setBackgroundColor(0x7f333333);
		
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
			// A track info fetch that was pending, or an open dialog, both count as restoring
			// track info.
			restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_IS_EXPANDABLE);
		}
		else
			restoringTrackInfo = false;
		
		// Only a fresh create may auto-start playback in setupListView; a recreate after rotation
		// never does.
		initialLoad = (savedInstanceState == null);
		
        // During initial setup, plug in the details of the playlist.
    	if (!Audio119524_PlaylistManager.isLoadingOrExpanding(this))
    	{
    		// An expandable playlist is fetched by the manager and arrives later by broadcast. A
    		// plain one is built here from the four resource arrays and shown at once.
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio119524_track_types, R.array.Audio119524_track_files);
    			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// When track info is open or being restored, the maximum age passed is 0 instead
				// of 24 hours.
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ?
						86400000L : 0L); // 24 hours in millisecs
			}
			else
			{
		    	playlist = new PlaylistBuilder(this)
		    	.setId(PLAYLIST_NAME)
		    	.addTracksFromResources(this, R.array.Audio119524_track_files, R.array.Audio119524_track_titles, R.array.Audio119524_track_descriptions, R.array.Audio119524_track_types)
		    	.setSource(PlaylistSource.AUTOMATIC)
		    	.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
		    	.setOwnerClass(getClass().getName())
		    	.build();
		    	setupListView(listView);
			}
    	}
    	else
    	{
    		// A load or expand is already running. On a fresh create the flags are recomputed; on
    		// a recreate the restored values are kept. The spinner is shown only while expanding.
    		if (savedInstanceState == null)
    			needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio119524_track_types, R.array.Audio119524_track_files);
    		if (Audio119524_PlaylistManager.isExpanding(this))
    			showRefreshProgress();
    	}

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        ScreenHelper.setup(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	rotation = display.getRotation();
	}
	
	/**
	 * Each item's id is the list position and its group is the action; onContextItemSelected adds
	 * listOffset back to get the playlist index. The ringtone entry needs a phone as well as
	 * ringtoneEnabled.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem track = playlist.getItem(index);
				if (track != null)
				{
					menu.setHeaderTitle(track.getTitle());
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				
				if (ringtoneEnabled)
				{
					if (hasPhone())
						menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

				if (shareEnabled)
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Managed dialogs are created once per id and refilled in onPrepareDialog each time they are
	 * shown. The track info view is kept in a field so onPrepareDialog and onSaveInstanceState can
	 * reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogID)
	{
		Dialog dialog = null;
		switch (dialogID)
		{
		case DIALOG_ABOUT:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
        case DIALOG_TRACK_INFO:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	dialog = new AlertDialog.Builder(this)
        		.setTitle(R.string.track_info_dialog_title)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok, new DialogDismissListener(this))
        		.setOnCancelListener(new PlaybackCancelListener(this))
        		.create();
        	break;
        case DIALOG_GETTING_TRACK_INFO:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new CacheCancelListener(this));
        	break;
		default:
			dialog = super.onCreateDialog(dialogID);
		}
		return dialog;
	}
	
	/**
	 * The share provider gets its intent when the menu is built. The refresh item is kept only for
	 * expandable playlists, and any spinner request still pending is applied to it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				ShareActionProvider provider = (ShareActionProvider) share.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancelling the info task with interrupt stops a running fetch, and dropping the background
	 * drawables releases the image.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		this.audioService = null;
		
		if (backgroundImage != null)
		{
	        backgroundImage.setImageDrawable(null);
	        backgroundImage.setBackgroundDrawable(null);
	        backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The index includes listOffset, and negative results are ignored.
		int index = position + listOffset;
		if (index >= 0)
          	playTrackAt(index);
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Refresh saves the list position and player state before expanding, so the rebuilt list can
	 * return to them. The shuffle items leave handled false, so they are also passed on to
	 * ActionBarHelper and the superclass. The repeat items count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		int id = item.getItemId();
		
		if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			savePlaybackState();
			expandPlaylist();
			handled = true;
		}
		else if (id == R.id.share)
		{
			startActivity(buildShareIntent());
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(PlaylistMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			// isPlayingPlaylist already ensures the service and playlist are present before they
			// are used here.
			if (isPlayingPlaylist() && !audioService.isStopped())
				getListView().setSelection(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		
		return (handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
	}
	
	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		
		super.onPause();
	    // Saving after the superclass pause means the list position is stored every time the
	    // activity leaves the foreground.
	    savePlaybackState();
		retainingConfig = false;
	}
	
	@Override
    protected void onPrepareDialog(int dialogID, final Dialog dialog)
	{
		super.onPrepareDialog(dialogID, dialog);
		
		// Each info section is shown only when its field is non-empty; otherwise its heading, line
		// and text are all hidden. Nothing is filled unless showingTrackInfo is set.
		if (dialogID == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
				if (trackInfoView != null)
				{
					TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackTitleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							trackTitleView.setText(trackInfoTitle);
						else
							trackTitleView.setText(getString(R.string.track_has_no_title));
					}
	
					View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0)
					{
						if (trackArtistHeading != null)
							trackArtistHeading.setVisibility(View.VISIBLE);
						if (trackArtistLine != null)
							trackArtistLine.setVisibility(View.VISIBLE);
						if (trackArtistView != null)
						{
							trackArtistView.setText(trackInfoArtist);
							trackArtistView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackArtistHeading != null)
							trackArtistHeading.setVisibility(View.GONE);
						if (trackArtistLine != null)
							trackArtistLine.setVisibility(View.GONE);
						if (trackArtistView != null)
							trackArtistView.setVisibility(View.GONE);
					}
	
					View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
					View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0)
					{
						if (trackAlbumHeading != null)
							trackAlbumHeading.setVisibility(View.VISIBLE);
						if (trackAlbumLine != null)
							trackAlbumLine.setVisibility(View.VISIBLE);
						if (trackAlbumView != null)
						{
							trackAlbumView.setText(trackInfoAlbum);
							trackAlbumView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackAlbumHeading != null)
							trackAlbumHeading.setVisibility(View.GONE);
						if (trackAlbumLine != null)
							trackAlbumLine.setVisibility(View.GONE);
						if (trackAlbumView != null)
							trackAlbumView.setVisibility(View.GONE);
					}
	
					View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
					View trackYearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0)
					{
						if (trackYearHeading != null)
							trackYearHeading.setVisibility(View.VISIBLE);
						if (trackYearLine != null)
							trackYearLine.setVisibility(View.VISIBLE);
						if (trackYearView != null)
						{
							trackYearView.setText(trackInfoYear);
							trackYearView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackYearHeading != null)
							trackYearHeading.setVisibility(View.GONE);
						if (trackYearLine != null)
							trackYearLine.setVisibility(View.GONE);
						if (trackYearView != null)
							trackYearView.setVisibility(View.GONE);
					}
	
					View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0)
					{
						if (trackShoutcastHeading != null)
							trackShoutcastHeading.setVisibility(View.VISIBLE);
						if (trackShoutcastLine != null)
							trackShoutcastLine.setVisibility(View.VISIBLE);
						if (trackShoutcastView != null)
						{
							trackShoutcastView.setText(trackInfoShoutcast);
							trackShoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (trackShoutcastHeading != null)
							trackShoutcastHeading.setVisibility(View.GONE);
						if (trackShoutcastLine != null)
							trackShoutcastLine.setVisibility(View.GONE);
						if (trackShoutcastView != null)
							trackShoutcastView.setVisibility(View.GONE);
					}
	
					View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0)
					{
						if (trackDescriptionHeading != null)
							trackDescriptionHeading.setVisibility(View.VISIBLE);
						if (trackDescriptionLine != null)
							trackDescriptionLine.setVisibility(View.VISIBLE);
						if (trackDescriptionView != null)
						{
							trackDescriptionView.setText(trackInfoDescription);
							trackDescriptionView.setVisibility(View.VISIBLE);

							ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
							{
								// Posting the scroll waits until the ScrollView has been laid out,
								// so the saved offset can be applied after the new text is
								// measured.
								scrollview.post
								(
									new ScrollToPositionRunnable(this, scrollview)
								);
							}
						}
					}
					else
					{
						if (trackDescriptionHeading != null)
							trackDescriptionHeading.setVisibility(View.GONE);
						if (trackDescriptionLine != null)
							trackDescriptionLine.setVisibility(View.GONE);
						if (trackDescriptionView != null)
							trackDescriptionView.setVisibility(View.GONE);
					}
				}
		}
		else if (dialogID == DIALOG_GETTING_TRACK_INFO)
		{
			// Three ways to get info: a live stream fetches its page, unless its uri matches
			// lastHtml, in which case it is shown with empty metadata. An asset reads its tags
			// from an asset file descriptor. Anything else is fetched from its uri. Each task
			// reports back through its listener. A missing pendingItem posts an error runnable
			// instead.
			AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.getTrackType().isLiveStream())
				{
	    			if (hasNewHtml(item.getUri()))
	    			{
	    				pendingItem = item;
	    				AudioErrorListener listener = new AudioErrorListener(this, item);
	    				HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
	    				infoTask = htmlTask;
	    				htmlTask.execute(item.getUri());
	    			}
    				else
    					showTrackInfo(item, StreamMetadata.empty());
				}
				else
				{
    				pendingItem = item;
    				TrackInfoListener listener = new TrackInfoListener(this, item);
    				if (item.isAsset())
    				{
    					MetadataLoadTask metadataLoadTask = new MetadataLoadTask(listener);
    					infoTask = metadataLoadTask;
    					try
    					{
    						String file = item.getUri();
    						String folder = playlist != null ? playlist.getFolder() : null;
    						// An empty folder means the file sits at the asset root. Example:
    						// folder "audio" with uri "a.mp3" opens "audio/a.mp3". A playlist
    						// still loading gives no folder, and the asset is then not found.
    						if (folder != null && !"".equals(folder))
    							file = folder + "/" + file;
    						metadataLoadTask.execute(getAssets().openFd(file));
    					}
    					catch (IOException e)
    					{
    						e.printStackTrace();
    						infoTask = null;
    						pendingItem = null;
							if (handler != null)
								handler.post(new PrepareTrackRunnable(this, item));
    					}
    				}
    				else
    				{
    					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
    					infoTask = remoteTask;
    					remoteTask.execute(item.getUri());
    				}
				}
			}
			else if (handler != null)
				handler.post(new TrackInfoErrorRunnable(this));
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
   		if (item != null)
   		{
   			SubMenu subMenu = item.getSubMenu();
   			if (subMenu != null)
   			{
   				item = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
       			if (item != null)
       				item.setChecked(true);
   			}
   		}
   		item = menu.findItem(R.id.repeat_mode);
   		if (item != null)
   		{
   			SubMenu subMenu = item.getSubMenu();
   			if (subMenu != null)
   			{
   				MenuItem menuItem = null;
   				switch (getRepeatMode())
   				{
   				case OFF:
   					menuItem = subMenu.findItem(R.id.repeat_mode_off);
   					break;
   				case ONE_TRACK:
   					menuItem = subMenu.findItem(R.id.repeat_mode_single);
   					break;
   				case ALL_TRACKS:
   					menuItem = subMenu.findItem(R.id.repeat_mode_all);
   					break;
   				default:
   					menuItem = subMenu.findItem(R.id.repeat_mode_off);
   					break;
   				}
       			if (menuItem != null)
       				menuItem.setChecked(true);
   			}
   		}
  		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * After a return to the activity, an expanded playlist is expanded again and a saved one is
	 * reloaded with the 24 hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio119524_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000);
		}
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable(SAVED_LIST_STATE);
    }
	
	/**
	 * The list scroll captured in onRestoreInstanceState is applied once and then dropped, so
	 * later resumes keep the current scroll.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

    /**
     * Records the dialog scroll position only while the dialog is open; otherwise the key is
     * absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
		listState = getListView().onSaveInstanceState();
        outState.putParcelable(SAVED_LIST_STATE, listState);
        if (pendingItem != null)
        	outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        outState.putString(SAVED_LAST_BAD_HTML, lastHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo)
			if (trackInfoView != null)
			{
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null)
				{
					trackInfoScrollY = scrollview.getScrollY();
        			outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }
    
	/**
	 * Binds to the service and registers three receivers: for player broadcasts, ringtone results
	 * and playlist manager results. Each receiver is registered only when its field is null, and
	 * onStop unregisters it and clears the field, so each start and stop pair is balanced.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);
		
    	if (!serviceBound && !serviceBinding)
        {
			serviceBinding = true;
	        // The START action with player type 0 is used for the bind intent; binding creates the
	        // service if it is not running.
	        Intent intent = new Intent("com.ZalvoTro.NancyAjram.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.ZalvoTro.NancyAjram.extra.PLAYER_TYPE", 0);
    		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
	    if (audioReceiver == null)
	    {
	        // Set up an intent filter to listen to the broadcast events we will be publishing.
	        IntentFilter filter;
	        
	        filter = new IntentFilter("com.ZalvoTro.NancyAjram.broadcast.STATE_CHANGED");
	        filter.addAction("com.ZalvoTro.NancyAjram.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.ZalvoTro.NancyAjram.broadcast.POSITION_CHANGED");
	        filter.addAction("com.ZalvoTro.NancyAjram.broadcast.TRACK_CHANGED");
	        filter.addAction("com.ZalvoTro.NancyAjram.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Instantiate our local receiver.
	        audioReceiver = new Audio119524_AudioServiceReceiver(this);
	
	        // Register the local receiver.
	        if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
	    }
	    
	    if (ringtoneReceiver == null)
	    {
	        IntentFilter filter;
	        
	        filter = new IntentFilter("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.ZalvoTro.NancyAjram.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new Audio119524_SetRingtoneReceiver(this);
	
	        if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
	    }

	    if (playlistReceiver == null)
	    {
	        IntentFilter filter;
	        
	        filter = new IntentFilter("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new Audio119524_PlaylistManagerReceiver(this);
	
	        if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
	    }
	    
	    refreshSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, stops the
	 * cache refresh, unbinds, and unregisters every receiver that onStart registered. Cached views
	 * are cleared so they are looked up again after the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

	    if (playlistExpandable)
    		if (!Audio119524_PlaylistManager.isSavingOrExpanding(this))
    			savePlaylist();
	    
		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound)
		{
    		unbindService(serviceConnection);
    		serviceBound = false;
    		serviceBinding = false;
		}

	    if (audioReceiver != null)
	    {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
	    }

	    if (ringtoneReceiver != null)
	    {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
	    }

	    if (playlistReceiver != null)
	    {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
	    }

		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	@Override
    protected void onUserLeaveHint()
    {
    }

	/**
	 * progressUpdater is posted from refreshSeekBar to run one second later while the service is
	 * playing. progressController drives the blinking of the elapsed time label.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable(this);
	ProgressController progressController = new ProgressController
	(
		new ControlBlinkRunnable(this)
	);
	
	/**
	 * The seek bar is enabled only while the service runs this playlist. A position or duration of
	 * -1 shows "0:00". Play and pause are updated from the service's playing state.
	 */
	final void refreshSeekBar()
	{
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
	        if (audioService != null && isPlayingPlaylist())
	        {
		        seekBar.setEnabled(true);
			    if (audioService.hasTrack())
			    {
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
			    	
			    	if (audioService.isPlaying())
			        	seekBar.postDelayed(progressUpdater, 1000);
			    }
			    else
			    	seekBar.setProgress(0);
	
		        seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));
		    	
		    	updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else
	        	seekBar.setEnabled(false);
        }
	}
	
	/**
	 * The shared test used before sending transport commands: it needs a bound service and a local
	 * playlist that is the same playlist as the service's.
	 */
	final boolean isPlayingPlaylist()
    {
    	return (audioService != null)
				&& (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
	/**
	 * The playlist goes to the manager through a static setter before the SAVE intent is sent, so
	 * it must be set first.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.action.SAVE", null,
				this, Audio119524_PlaylistManager.class);
		intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio119524_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first visible row and its top offset in pixels, which setupListView restores,
	 * plus the playlist's player state name and current index. Without a child view the offset is
	 * 0.
	 */
	void savePlaybackState()
	{
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0
				: v.getTop();
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putInt(SHARED_PREF_INDEX, index);
				editor.putInt(SHARED_PREF_TOP, top);
				if (playlist != null)
				{
					editor.putString(SHARED_PREF_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(SHARED_PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
}
