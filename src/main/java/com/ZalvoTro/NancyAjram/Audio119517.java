/*
 * Shows one fixed playlist of audio tracks as a list and controls playback through a bound
 * AudioService, with downloads and cached copies handled through AudioCacheService. When the track
 * resources are expandable, the playlist is loaded or expanded by the Audio119517_PlaylistManager
 * service, and its results arrive as broadcasts caught by a receiver registered in onStart;
 * otherwise it is built straight from resource arrays and handed to refreshList. Shuffle and
 * repeat modes are mirrored across the local playlist, the service's playlist and the shared
 * preferences named by getStatePreferences. Track info uses managed dialog 3 to start a background
 * load and dialog 2 to display the trackInfo fields. onStart binds and registers receivers, and
 * onStop undoes both and saves an expandable playlist.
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
import android.content.res.AssetFileDescriptor;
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
import android.widget.ListAdapter;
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

/**
 * The managed dialogs (showDialog, onCreateDialog, onPrepareDialog), Resources.getDrawable,
 * setBackgroundDrawable and onRetainNonConfigurationInstance used below are deprecated framework
 * APIs.
 */
@SuppressWarnings("deprecation")
public class Audio119517 extends SherlockListActivity implements View.OnClickListener {
	private static boolean enabled = true;

	/**
	 * Shared by every instance of this activity; onCreate asks it for the "classic" theme when it
	 * configures the action bar.
	 */
	private static ThemeHelper themeSelector = new ThemeHelper();
	/**
	 * The three receivers are non-null only between onStart and onStop; the null checks in onStart
	 * stop a second registration and the ones in onStop stop a second unregistration.
	 */
	private Audio119517_AudioServiceReceiver audioServiceReceiver;
	private Audio119517_SetRingtoneReceiver ringtoneReceiver;
	private Audio119517_PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cleared in onDestroy, and most callers test it for null before use, so each service action
	 * is skipped while it is unset.
	 */
	AudioService audioService;
	/**
	 * -1 means not yet resolved; onCreate fills it once from ActionBarHelper.getThemeId, and it is
	 * then reused for sharing text and theme updates.
	 */
	int themeStyle = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * True while the audio connection is bound; onStop unbinds only when this is set, because
	 * unbinding a connection that is not bound makes the framework throw.
	 */
	boolean bound = false;
	/**
	 * Set when bindService is called, so onStart does not start a second bind while one is already
	 * under way; onStop clears it together with bound.
	 */
	private boolean serviceBinding = false;
	boolean cacheBound;
	AudioCacheService audioCacheService;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkOn = false;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistCacheRefreshTask cacheRefreshTask;
	/** Contains the title and description. */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text; captured in onSaveInstanceState while dialog 2 is
	 * showing, restored in onCreate and reset to 0 by refreshTrackInfoView.
	 */
	int trackInfoScrollY;
	/**
	 * This and the five fields after it hold the text that onPrepareDialog puts into dialog 2; a
	 * null or empty value hides that section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is loading; it is saved under "GettingTrackInfo" so a recreated
	 * activity knows a load was in progress.
	 */
	AudioItem pendingInfoItem;
	InfoTask infoTask;
	/**
	 * Declared volatile, so each read here sees the latest write from any thread; hasNewHtml
	 * compares against it.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create with no saved state; refreshList uses it once to start the first
	 * track and then clears it.
	 */
	boolean pendingInitialSync;
	private boolean retainingInstance;
	/**
	 * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once in
	 * onResume.
	 */
	private Parcelable listState;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	private ServiceConnection audioConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
	ProgressController progressController = new ProgressController(new BlinkRunnable2(this));
	Runnable positionUpdater = new ProgressUpdater2(this);
	SeekBar seekBar;
	TextView currentTimeView;
	Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	CacheStore pendingTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView titleView;
	String statusText;
	private ImageView backgroundImage;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to get playlist indices in click and context-menu handling.
	 */
	private int listOffset;

	/**
	 * Looks the view up lazily and caches it; if the layout has no such view the text is silently
	 * not shown.
	 */
	final void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Builds a playlist with the same id and the current shuffle and repeat modes, hands it to the
	 * manager, and asks the manager service to fill it from the four track resource arrays and
	 * then save it to the JSON file. The refresh spinner shows while that runs.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio119517_PlaylistManager.class);
		Playlist p = new PlaylistBuilder(this)
				.setId("Audio119517/playlist_575992_605300_119517")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName())
				.build();
		if (p != null) {
			// The playlist travels through this static setter rather than through the intent; the
			// intent carries only resource ids, the file name and the save flag.
			Audio119517_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILES_RES_ID", R.array.Audio119517_track_files);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio119517_track_titles);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio119517_track_descriptions);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio119517_track_types);
			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", "Audio119517_playlist.json");

			intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// When the builder gives no playlist, the user is told and the current list is redrawn
			// instead.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}

	}

	/**
	 * Also records the text in statusText, which onSaveInstanceState stores, so the title is put
	 * back after the activity is recreated.
	 */
	final void setTrackTitle(String title) {
		this.statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Maps a RingtoneManager type to its user-facing label; any value other than the alarm,
	 * notification and ringtone constants throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String retValue;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			retValue = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			retValue = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			retValue = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return retValue;
	}

	final RepeatMode getRepeatMode() {
		RepeatMode retValue = null;
		// The mode lives in the shared preference file named by getStatePreferences, and a missing
		// key gives OFF; a stored name that matches no RepeatMode constant makes valueOf throw.
		SharedPreferences prefs = getSharedPreferences("com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			retValue = RepeatMode.valueOf(mode);
		}

		// Fallback order when no mode was read: the local playlist, then the service, then OFF.
		if (retValue == null) {
			if (playlist != null)
				retValue = playlist.getRepeatMode();
			else if (audioService != null)
				retValue = audioService.getRepeatMode();
			else
				retValue = RepeatMode.OFF;
		}

		return retValue;
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode retValue = null;
		// Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, with SEQUENTIAL as the
		// default.
		SharedPreferences prefs = getSharedPreferences("com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			retValue = PlaylistMode.valueOf(mode);
		}

		if (retValue == null) {
			if (playlist != null)
				retValue = playlist.getPlaylistMode();
			else if (audioService != null)
				retValue = audioService.getPlaylistMode();
			else
				retValue = PlaylistMode.SEQUENTIAL;
		}

		return retValue;
	}

	/**
	 * Saves the list scroll and player state in this activity's own preferences, not the shared
	 * mode file.
	 */
	void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// The top row's pixel offset lets the scroll come back exactly: row 5 scrolled up by 30 px
		// saves index 5 and top -30, which refreshList passes to setSelectionFromTop.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				edit.putInt("listTop", top);
				if (playlist != null) {
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are on disk before expandPlaylist or
				// the pause continues.
				edit.commit();
			}

		}

	}

	/**
	 * Checks whether the audio service holds the same playlist as this activity.
	 * @return true if the service has the current playlist, false otherwise
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasCellularNetwork() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE, a device
		// with no phone radio, gives false.
		return mgr == null  ||  mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the text for the share action: the service's now-playing text and, if the item allows
	 * it, its URI; otherwise the local playlist's current track; otherwise a line naming the app.
	 */
	private Intent createShareIntent() {
		String text = "";

		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			// The no_track placeholder is not shared as a title.
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, trackTitle);

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShowUri()) {
				if (text.length() > 0)
					text += " ";

				text += item.getUri();
			}

		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = formatTrackTitle(playlist.getCurrentItem());
		}

		if (text.length() == 0)
			text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeStyle));

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, text);
		return i;
	}

	/**
	 * The options menu can be created after this is called, so the request is remembered in
	 * progressPending and replayed in onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}

	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		// Cleared here too, so a later menu creation does not show a spinner that was already
		// stopped.
		progressPending = false;
	}

	/**
	 * Synchronizes the state of the seek bar in the user interface with the audio service.
	 */
	final void updateSeekBar() {
		// Looked up again on each call because onStop sets seekBar to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service is playing this activity's playlist; for
			// any other playlist it stays disabled.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// Duration and position share one unit, since both go through TimeFormatter
					// and onto the same bar.
					seekBar.setMax(duration);

					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();
					// -1 means the service has no position yet, so the bar and the time label show
					// the start.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					// An unknown total of -1 shows as "0:00" rather than a formatted negative
					// time.
					if (total != -1)
						setTotalTime(TimeFormatter.format(total));
					else
						setTotalTime("0:00");

					// positionUpdater is posted after 1000 ms only while playing, so a paused
					// track leaves the position still.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call, replacing any earlier one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}

		}

	}

	/**
	 * Asks the manager service to write the current playlist to the same JSON file that
	 * expandPlaylist and loadPlaylist use.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.action.SAVE", null, this, Audio119517_PlaylistManager.class);
		intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", "Audio119517_playlist.json");
		Audio119517_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxIntervalTime goes out as MAX_AGE_MILLISECS; callers pass 86400000 ms (24 hours) or 0.
	 */
	private void loadPlaylist(long maxIntervalTime) {
		Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.action.LOAD", null, this, Audio119517_PlaylistManager.class);
		intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", "Audio119517_playlist.json");
		intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS", maxIntervalTime);
		startService(intent);
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll, and on a fresh start may
	 * start track 0.
	 */
	void refreshList(ListView listView) {
		if (listView == null)
			return;

		ListAdapter listAdapter = getListAdapter();
		if (listAdapter == null) {
			// The first call creates the adapter; later calls give the new playlist to the same
			// adapter so the list is updated in place.
			listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio119517);
			setListAdapter(listAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)listAdapter;
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Reads the values savePlaybackState wrote; with none saved the list goes to row 0 at
			// offset 0.
			int index = prefs.getInt("listIndex", 0);
			int top = prefs.getInt("listTop", 0);
			getListView().setSelectionFromTop(index, top);
		}

		if (pendingInitialSync && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			// On first launch track 0 starts when the service is idle, or when it is stopped with
			// another playlist. The flag is cleared either way, so this runs at most once.
			if (audioService.isIdle() || (audioService.isStopped()  &&  !samePlaylist))
				playTrack(0);

			pendingInitialSync = false;
		}

	}

	/**
	 * Fills in the track info fields from an item and its stream metadata.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by reference, so only that shared instance, or null,
		// counts as having no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			// A song title goes below the item title after a blank line: "Radio" and "Song" give
			// "Radio", an empty line, then "Song".
			if (metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			else
				trackInfoTitle = item.getTitle();

			// Any non-zero status counts as online; the four listener counts and the bitrate each
			// take their own line.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always cleared here, so dialog 2 hides those sections for
		// items shown this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Clears the in-flight task and pending item before posting, so a save during the post does
	 * not record the load as still running.
	 */
	void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
			handler.post(new TrackPrepareTask(this, item, metadata));

	}

	/**
	 * Forgets the finished or cancelled track info load, so that a rotation does not restart it.
	 */
	void resetTrackInfo() {
		infoTask = null;
		pendingInfoItem = null;
	}

	/**
	 * Shows the next track info from its top.
	 */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/**
	 * The preferences that keep the shuffle and repeat modes, which the service takes on.
	 */
	static String getStatePreferences() {
		// getRepeatMode, getPlaylistMode, setPlaylistMode and setRepeatMode all use this same file
		// name.
		return "com.ZalvoTro.NancyAjram.AudioActivity";
	}

	/**
	 * Checks whether the audio cache holds a file for the given URI.
	 */
	boolean isCached(String uri) {
		// Needs the cache service to be set; with it unset, or with a null or empty URI, the
		// answer is false without touching the file system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track where possible.
	 */
	void setPlaylistFromManager(Playlist newPlaylist) {
		// When the service already has a playlist, its player state and, where possible, its
		// current track are carried over to the new playlist before the service switches to it.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.syncState();
				// If the service holds exactly the local playlist, no index mapping is needed and
				// only the player state is copied.
				if (!current.equals(playlist)) {
					// A service playlist that is not the same playlist as the new one is left
					// alone, and the method returns without giving the new playlist to the
					// service.
					if (!current.isSamePlaylist(newPlaylist))
						return;

					int index = current.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is playing; otherwise that item is searched for in the new playlist, first
					// as an item and then by URI.
					if (index == -1 || !AudioItem.areEqual(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.getUri());

						} else {
							index = -1;
						}

					}

					// An index of -1, or one outside the new playlist, leaves the new playlist's
					// current index unchanged.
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
	 * Moves the local playlist to the chosen track, gives that playlist to the service, and sends
	 * the play action with the track index.
	 */
	void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// Relies on the list adapter that refreshList sets; nothing is sent while the service is
		// unset.
		if (getListAdapter().getItem(position) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.update();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar set the title again from the
			// service's now-playing text.
			titleView = null;
			if (!bound) {
				serviceBinding = true;
				// When not yet bound, the same play intent is used to bind, and the seek bar is
				// refreshed on a later update.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}

		}

	}

	/**
	 * One Toast is kept and its text replaced, so a new message takes the place of the current one
	 * rather than waiting behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}

		}

	}

	/**
	 * Checks that external storage is mounted, then the playlist and item, then that the item is
	 * not a live stream, and that a ringtone is only set on a device with a phone; the work itself
	 * is done by SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						String typeLabel = getTypeLabel(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (ringtoneType != RingtoneManager.TYPE_RINGTONE || hasCellularNetwork()) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}

	}

	boolean hasNewHtml(String html) {
		// Null, or a value equal to lastBadHtml, counts as nothing new; onPrepareDialog passes a
		// stream URI, so a URI equal to lastBadHtml skips the fetch.
		boolean same = html == null || html.equals(lastBadHtml);
		return !same;
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}

		}

	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * stores the mode and shows the message if one is given.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String messageTemplate) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist otherPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (otherPlaylist != null) {
			otherPlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// The service's playlist is shuffled only if its order differs from the local
				// playlist's; with no local playlist it is always shuffled.
				boolean shuffle = playlist != null ? !otherPlaylist.hasSameOrder(playlist) : true;
				if (shuffle)
					otherPlaylist.shuffle();
			}

		}

		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getSharedPreferences("com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playlistMode.name());
				edit.commit();
			}

		}

		// Options menu callers pass null, so their changes show no toast.
		if (messageTemplate != null && messageTemplate.length() > 0)
			showToast(messageTemplate);

	}

	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds this playlist; in every other case
		// play shows, so exactly one of the two is visible when both exist.
		boolean isPlayingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}

		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.update();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the local playlist's current track, or index 0 with no playlist.
					intent.putExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ZalvoTro.NancyAjram.extra.PLAYER_TYPE", 0);
					startService(intent);
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves to the previous track; otherwise
				// only the local cursor moves and the list is redrawn.
				if (this.isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				// Same as previous: the service moves when it plays this playlist, otherwise only
				// the local cursor advances, as a manual step.
				if (this.isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(TrackAdvance.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode playlistMode = getPlaylistMode();
				// SEQUENTIAL switches to SHUFFLE; every other mode switches to SEQUENTIAL.
				if (playlistMode == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = this.getRepeatMode();
				// Each tap moves the mode one step: OFF to ONE_TRACK to ALL_TRACKS and back to
				// OFF.
				switch (mode) {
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

	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			switch (repeatMode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;

			default:
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}

		}

	}

	/**
	 * Sets the mode on the service and the local playlist, updates the indicator, stores it in the
	 * shared file and shows the message if one is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}

		}

		if (message != null && message.length() > 0)
			showToast(message);

	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retValue = true;
		int itemId = item.getItemId();
		// An item id of -1 is passed straight to the superclass.
		if (itemId != -1) {
			itemId = listOffset + itemId;
			switch (item.getGroupId()) {
			case 6:
				if (playlist != null) {
					AudioItem info = playlist.getItem(itemId);
					if (info != null) {
						boolean isLive = info.getTrackType().isLiveStream();
						// pendingInfoItem must be set before showDialog(3), because
						// onPrepareDialog for that dialog reads it to start the load.
						pendingInfoItem = info;
						showDialog(3);
					}

				}

				break;

			case 2:
				if (notificationEnabled)
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);

				break;

			case 1:
				if (ringtoneEnabled)
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);

				break;

			case 3:
				if (alarmEnabled)
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);

				break;

			case 14:
				playTrack(itemId);
				break;

			case 15:
				playTrack(itemId);
				break;

			case 4:
				// Shares the selected track's formatted title rather than whatever is playing.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String text = formatTrackTitle(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeStyle));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}

				break;

			// Stop is sent only if the service is on this playlist and on this exact track; any
			// other row does nothing.
			case 17:
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					isPlayingPlaylist = isPlayingPlaylist && playlist.isCurrentIndex(itemId);
					if (isPlayingPlaylist) {
						audioService.update();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}

				}

				break;

			case 16:
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					isPlayingPlaylist = isPlayingPlaylist && playlist.isCurrentIndex(itemId);
					if (isPlayingPlaylist) {
						audioService.update();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

				}

				break;

			// Rewinds a track: if it is the one playing, the service seeks to 0 and the cached
			// resume position is reset; otherwise only the cached position is reset, which needs
			// the cache service.
			case 18:
				boolean changed = false;
				if (audioService != null && playlist != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					isPlayingPlaylist = isPlayingPlaylist && playlist.isCurrentIndex(itemId);
					if (isPlayingPlaylist) {
						audioService.update();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setPosition(playlist.getUri(itemId), 0);

						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(itemId), 0);
							changed = true;
						}

					}

				}

				// The list is redrawn only when a position changed, so the rows show the new
				// state.
				if (changed) {
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				break;

			// Starts a download with autoplay; live streams and items that are not downloadable
			// are skipped. With the cache service unset the request goes out as an intent instead.
			case 11:
				if (playlist != null) {
					AudioItem info = playlist.getItem(itemId);
					if (info != null && info.isDownloadable() && !info.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(info.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", info.getUri());
							intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", true);
							startService(intent);
						}

					}

				}

				break;

			// Same as the download above, but with autoplay false.
			case 12:
				if (playlist != null) {
					AudioItem info = playlist.getItem(itemId);
					if (info != null && info.isDownloadable() && !info.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(info.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", info.getUri());
							intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", false);
							startService(intent);
						}

					}

				}

				break;

			// Deletes the cached copy, through the bound cache service or an intent if it is
			// unset.
			case 19:
				if (playlist != null) {
					AudioItem info = playlist.getItem(itemId);
					if (info != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(info.getUri());
						} else {
							Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", info.getUri());
							startService(intent);
						}

					}

				}

				break;

			// Cancelling a download needs the bound cache service; with it unset nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem info = playlist.getItem(itemId);
					if (info != null)
						audioCacheService.cancelDownload(info.getUri());
				}

				break;

			default:
				retValue = super.onContextItemSelected(item);
				break;
			}

		} else {
			retValue = super.onContextItemSelected(item);
		}

		return retValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The music controls are inflated from a stub; setting View.NO_ID keeps the inflated
		// view's own id from the layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						trackTitle.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Just leave the track title color unchanged.
					}

				}

			}

		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null)
			view.setOnClickListener(this);

		view = findViewById(R.id.indicator_repeat_box);
		if (view != null)
			view.setOnClickListener(this);

		// Resolved only once, so later creations of this instance keep the same theme.
		if (this.themeStyle == -1)
			themeStyle = ActionBarHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean hideLogo = false;
			ActionBarHelper.configureActionBar(actionBar, hideLogo, themeSelector.getTheme(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio119517_background_image);
		}

		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7f333333);

		// True when the info dialog was showing or a load was in progress at save time.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState, "LastBad7Html", letter
			// for letter.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start may auto-play track 0; a recreated activity does not.
		pendingInitialSync = savedInstanceState == null;
		// If the manager is already loading or expanding, no new load starts; only the flags and
		// the spinner are restored.
		if (!Audio119517_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio119517_track_types, R.array.Audio119517_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 hours; while track info is showing or being restored, 0 is
				// passed instead.
				boolean stale = !showingTrackInfo && !restoringTrackInfo;
				long intervalTime = stale ? 86400000L : 0L;
				loadPlaylist(intervalTime);
			} else {
				// A playlist that is not expandable is built straight from the four resource
				// arrays, with the stored modes, and shown at once.
				playlist = new PlaylistBuilder(this)
						.setId("Audio119517/playlist_575992_605300_119517")
						.addTracksFromResources(this, R.array.Audio119517_track_files, R.array.Audio119517_track_titles, R.array.Audio119517_track_descriptions, R.array.Audio119517_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName())
						.build();
				refreshList(listView);
			}

		} else {
			// A recreated activity already has these flags from the bundle, so they are worked out
			// again only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio119517_track_types, R.array.Audio119517_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio119517_PlaylistManager.isExpanding(this))
				showRefreshProgress();

		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, layout);

		ScreenHelper.setup(this);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The current rotation is kept in lastRotation.
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast assumes the menu comes from the list view that onCreate registered.
		AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = itemInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, itemInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone choice is offered only when ringtones are enabled and the device has a
			// phone.
			if (ringtoneEnabled && hasCellularNetwork())
				menu.add(1, itemInfo.position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, itemInfo.position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, itemInfo.position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, itemInfo.position, 0, R.string.audio_context_menu_share);

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retValue;
		switch (id) {
		case 0:
			retValue = AboutDialogHelper.createAboutDialog(this);
			break;

		case 2:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
			// inside dialog 2.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			retValue = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new OnClickPlaylistStopListener(this))
					.setOnCancelListener(new OnCancelPlaylistStopListener(this))
					.create();
			break;
		}

		case 3:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			retValue = dialog;
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new CancelPlaylistTrackLoadListener(this));
			break;
		}

		default:
			retValue = super.onCreateDialog(id);
			break;
		}

		return retValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue;
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}

			}

		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Shows a spinner that was requested before this menu item existed.
			if (progressPending)
				showRefreshProgress();

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		retValue = super.onCreateOptionsMenu(menu);
		return retValue;
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A negative index from an offset is ignored; the superclass still gets the click.
		int index = listOffset + position;
		if (index >= 0)
			playTrack(index);

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		boolean changed = false;
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			// The scroll is saved first so the list returns to the same place after the expanded
			// playlist is shown.
			savePlaybackState();
			expandPlaylist();
			changed = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			changed = true;
		} else if (itemId == R.id.goto_current_track) {
			// Jumps to the current track only when the service holds this playlist and is not
			// stopped.
			if (isPlayingPlaylist() && !audioService.isStopped())
				getListView().setSelection(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			changed = true;
		} else if (itemId == R.id.share) {
			startActivity(createShareIntent());
			changed = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				changed = true;
			}

		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				changed = true;
			}

		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				changed = true;
			}

		}

		if (changed) {
			retValue = true;
		} else {
			retValue = ActionBarHelper.handleMenuItem(this, item);
			if (!retValue)
				retValue = super.onOptionsItemSelected(item);

		}

		return retValue;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts that are present and wraps the
	 * result in the listening_to string. For example, title "Song", album "Best" and artist "Band"
	 * give "Song (Best, Band)", with the URI added after a space if the item asks for it. An item
	 * with no title uses its URI.
	 */
	private String formatTrackTitle(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder sb = new StringBuilder();
					sb.append(title).append(" (");
					if (hasAlbum) {
						sb.append(album);
						if (hasArtist)
							sb.append(", ").append(artist);

						if (hasYear)
							sb.append(", ").append(year);

					} else if (hasArtist) {
						sb.append(artist);
						if (hasYear)
							sb.append(", ").append(year);

					} else if (hasYear) {
						sb.append(year);
					}

					sb.append(')');
					title = sb.toString();
				}

				if (item.shouldShowUri()) {
					if (title.length() > 0)
						title += " ";

					title += item.getUri();
				}

			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
					title = item.getUri();
				else
					title = "";

			}

		}

		return getString(R.string.listening_to, title);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The fields are written only while showingTrackInfo is set and the dialog view
			// exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTV = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTV != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTV.setText(trackInfoTitle);
					} else {
						titleTV.setText(getString(R.string.track_has_no_title));
					}

				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTV = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistTV != null) {
						artistTV.setText(trackInfoArtist);
						artistTV.setVisibility(View.VISIBLE);
					}

				} else {
					if (artistHeader != null)
						artistHeader.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistTV != null)
						artistTV.setVisibility(View.GONE);

				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTV = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null)
						albumHeader.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumTV != null) {
						albumTV.setText(trackInfoAlbum);
						albumTV.setVisibility(View.VISIBLE);
					}

				} else {
					if (albumHeader != null)
						albumHeader.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumTV != null)
						albumTV.setVisibility(View.GONE);

				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTV = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null)
						yearHeader.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearTV != null) {
						yearTV.setText(trackInfoYear);
						yearTV.setVisibility(View.VISIBLE);
					}

				} else {
					if (yearHeader != null)
						yearHeader.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearTV != null)
						yearTV.setVisibility(View.GONE);

				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTV = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastTV != null) {
						shoutcastTV.setText(trackInfoShoutcast);
						shoutcastTV.setVisibility(View.VISIBLE);
					}

				} else {
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastTV != null)
						shoutcastTV.setVisibility(View.GONE);

				}

				View description = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTV = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (description != null) {
						description.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionTV != null) {
						descriptionTV.setText(trackInfoDescription);
						descriptionTV.setVisibility(View.VISIBLE);
						// The saved scroll is applied through a task posted to the scroll view's
						// queue, so it runs after this pass rather than during it.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new ScrollPlaylistToPositionTask(this, scrollView));

					}

				} else {
					if (description != null) {
						description.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionTV != null) {
						descriptionTV.setVisibility(View.GONE);
					}

				}

			}

		} else if (id == 3) {
			// A live stream fetches its page through HtmlFetchTask unless hasNewHtml rejects the
			// URI, in which case the info shows at once with empty metadata. A bundled asset is
			// read through MetadataLoadTask and any other item through RemoteInfoTask. infoTask is
			// kept so onDestroy can cancel the load.
			AudioItem info = pendingInfoItem;
			if (info != null) {
				if (info.getTrackType().isLiveStream()) {
					String uri = info.getUri();
					if (hasNewHtml(uri)) {
						pendingInfoItem = info;
						PlaylistErrorHandler errorHandler = new PlaylistErrorHandler(this, info);
						HtmlFetchTask task = new HtmlFetchTask(errorHandler);
						infoTask = task;
						task.execute(info.getUri());
					} else {
						showTrackInfo(info, StreamMetadata.empty());
					}

				} else {
					pendingInfoItem = info;
					PlaylistTrackInfoHandler trackInfoHandler = new PlaylistTrackInfoHandler(this, info);
					if (info.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(trackInfoHandler);
						infoTask = task;
						try {
							String relativeUri = info.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder, for example folder
							// "audio" and URI "a.mp3" give "audio/a.mp3". A playlist still loading
							// gives no folder, and the asset is then not found.
							if (folder != null && !"".equals(folder))
								relativeUri = folder + "/" + relativeUri;

							AssetFileDescriptor file = getAssets().openFd(relativeUri);
							task.execute(file);
						} catch (IOException e) {
							// If the asset cannot be opened, the load is abandoned and the info is
							// shown with what the item itself holds.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null)
								handler.post(new ShowPlaylistTrackInfoTask(this, info));

						}

					} else {
						RemoteInfoTask task = new RemoteInfoTask(trackInfoHandler);
						infoTask = task;
						task.execute(info.getUri());
					}

				}

			} else if (handler != null) {
				// With no pending item, for example after a recreation that lost it, the failure
				// task is posted instead.
				handler.post(new ShowPlaylistTrackInfoFailedTask(this));
			}

		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem((getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);

			}

		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					id = R.id.repeat_mode_off;
					break;
				}

				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);

			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio119517_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long intervalTime = 86400000L;
				loadPlaylist(intervalTime);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set during a configuration change and cleared again by the next onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken only while dialog 2 is showing; otherwise the last stored
		// value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateTheme(actionBar, themeStyle);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!bound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ZalvoTro.NancyAjram.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ZalvoTro.NancyAjram.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZalvoTro.NancyAjram.broadcast.STATE_CHANGED");
			filter.addAction("com.ZalvoTro.NancyAjram.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZalvoTro.NancyAjram.broadcast.POSITION_CHANGED");
			filter.addAction("com.ZalvoTro.NancyAjram.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZalvoTro.NancyAjram.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio119517_AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);

		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZalvoTro.NancyAjram.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio119517_SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);

		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio119517_PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);

		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio119517_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		if (bound) {
			unbindService(audioConnection);
			bound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does nothing.
	}

}
