/*
 * Runs a list screen that plays a fixed set of audio tracks through a bound AudioService and shows
 * play and pause buttons, previous and next, a seek bar, and shuffle and repeat indicators. In
 * onStart the screen binds to the service and registers receivers for broadcasts from the player,
 * the playlist manager service and the ringtone service; onStop undoes all of it. An expandable
 * playlist is loaded or expanded by the playlist manager service, which hands the result back
 * through a static slot plus a broadcast; PlaylistManagerReceiver then pushes it to the service
 * and the list. Otherwise the playlist is built at once from resource arrays. Shuffle and repeat
 * modes live in one shared preferences file and are read back on every query. A long press on a
 * row offers ringtone, share and track-info actions; track info goes through a progress dialog (id
 * 3) and then an info dialog (id 2).
 */
package com.ZalvoTro.NancyAjram;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

/**
 * Also serves as the click listener for every transport button and both indicator boxes; onClick
 * tells them apart by view id.
 */
public class Audio119531 extends SherlockListActivity implements
		View.OnClickListener {
	private static boolean startEnabled = true;

	/**
	 * Doubles as a registration flag: onStart registers a receiver only while this is null, and
	 * onStop unregisters it and sets it back to null.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio119531 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache service broadcasts need no handling here.
		}
	}

	/**
	 * Turns player broadcasts into UI updates. It calls back into package-private members of the
	 * screen, so it must be registered only while the screen's views exist, which is between
	 * onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Audio119531 activity;

		public AudioServiceReceiver(Audio119531 audio119531) {
			this.activity = audio119531;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// isServicePlaying only compares playlists, so this drops every broadcast while the
			// service holds another screen's playlist or none at all. That way playback started
			// elsewhere never moves this screen's controls.
			if (!activity.isServicePlaying()) {
				return;
			}
			String text = null;
			if ("com.ZalvoTro.NancyAjram.broadcast.STATE_CHANGED".equals(action)) {
				text = intent
						.getStringExtra("com.ZalvoTro.NancyAjram.extra.STATE");
				// The STATE extra must hold the exact name of a PlayerState constant; valueOf
				// throws for any other string.
				PlayerState state = PlayerState.valueOf(text);
				switch (state) {
				// A new track is starting. The title is refreshed from the service, the pause
				// button is shown, and the clock and bar go back to zero before the first position
				// broadcast arrives.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}
					activity.updatePlayButtons(true);
					activity.stopTimeBlink();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayButtons(true);
					activity.stopTimeBlink();
					break;
				// While paused the current-time clock blinks. Playing, Preparing and Stopped all
				// stop it and leave the clock visible.
				case Paused:
					activity.updatePlayButtons(false);
					activity.startTimeBlink();
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayButtons(false);
					activity.stopTimeBlink();
					// A null title, or the "no track" message, is left as it is. Any other title,
					// such as the name of the track that just ended, is cleared to an empty
					// string.
					if ((activity.statusText == null)
							|| (activity.statusText
									.equals(activity
											.getString(R.string.no_track)))) {
						break;
					}
					activity.setTrackTitle("");
					break;
				default:
					break;
				}
				// Redraws every row after any state change so the list matches the new player
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ZalvoTro.NancyAjram.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position is used as both the bar progress and the clock input, so it
					// must be in the same unit as the duration that updateSeekBar set as the bar's
					// maximum.
					int position = intent.getIntExtra(
							"com.ZalvoTro.NancyAjram.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent(TimeFormatter
							.format(position));
				}
			} else if ("com.ZalvoTro.NancyAjram.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				text = intent
						.getStringExtra("com.ZalvoTro.NancyAjram.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the "no track" message. While the service is stopped
				// and the title shows a real track, a non-empty text blanks the title instead. For
				// example, with the player stopped and the title "Song A", an incoming "Song B"
				// results in "".
				if ((text == null) || (text.length() == 0)) {
					text = activity.getString(R.string.no_track);
				} else if ((activity.audioService != null)
						&& (activity.audioService.getState() == PlayerState.Stopped)
						&& (activity.statusText != null)
						&& (!activity.statusText.equals(activity
								.getString(R.string.no_track)))) {
					text = "";
				}
				activity.setTrackTitle(text);
			} else if ("com.ZalvoTro.NancyAjram.broadcast.TRACK_CHANGED".equals(action))
				;
			else if ("com.ZalvoTro.NancyAjram.broadcast.ERROR".equals(action)) {
				text = intent
						.getStringExtra("com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE");
				// A null error message leaves the current title in place.
				if (text != null)
					activity.setTrackTitle(text);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. For LOADED and EXPANDED it takes the playlist from
	 * the manager's static slot, keeps the user's shuffle and repeat modes, and pushes the
	 * playlist to the list and, when appropriate, the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio119531 activity;

		public PlaylistManagerReceiver(Audio119531 audio119531) {
			this.activity = audio119531;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean shouldUpdateService = false;
			String action = intent.getAction();
			if ("com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before activity.playlist is replaced, so it compares the service's
				// playlist with the old screen playlist. It is true when the service has no
				// playlist or already plays this one, and only then does the new list replace the
				// service's copy.
				shouldUpdateService = (activity.audioService != null)
						&& ((activity.audioService.getPlaylist() == null) || activity.audioService
								.getPlaylist().isSamePlaylist(activity.playlist));
				// The modes come from preferences, so a playlist read from file cannot override
				// the user's current shuffle and repeat choices.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode shuffleMode = activity.getShuffleMode();
				Playlist newPlaylist = Audio119531_PlaylistManager
						.getCurrentPlaylist();
				// A null slot means nothing is usable, and the screen keeps whatever playlist it
				// had.
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.restoreListState(activity.getListView());
					activity.updateIndicators();
					// Writes the loaded playlist straight back through the manager. That keeps its
					// file in step with the modes just applied.
					activity.savePlaylist();
					if (shouldUpdateService) {
						activity.audioService
								.setPlaylist(activity.playlist);
						activity.audioService.update();
					}
					activity.updateSeekBar();
					// The blink is restarted for a paused track, since replacing the playlist goes
					// through updateSeekBar, which does not start it.
					if ((activity.audioService != null)
							&& (activity.isServicePlaying())
							&& (activity.audioService.getState() == PlayerState.Paused)) {
						activity.startTimeBlink();
					}
				}
			} else if ("com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
				activity.expandPlaylist();
			else if ("com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as LOADED, but with no save here: expandPlaylist already asks the
				// manager to save after expanding.
				shouldUpdateService = (activity.audioService != null)
						&& ((activity.audioService.getPlaylist() == null) || activity.audioService
								.getPlaylist().isSamePlaylist(activity.playlist));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode shuffleMode = activity.getShuffleMode();
				Playlist newPlaylist = Audio119531_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.restoreListState(activity.getListView());
					activity.updateIndicators();
					if (shouldUpdateService) {
						activity.audioService
								.setPlaylist(activity.playlist);
						activity.audioService.update();
					}
				}
				// Runs even when the slot was empty, so the refresh spinner never stays up after
				// an expansion ends.
				activity.hideRefreshProgress();
			} else if ("com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
				;
			else if ("com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.STATUS");
				if (status != null) {
					// STATUS must name a PlaylistStatus constant, or valueOf throws. Only an
					// expansion failure changes the screen, by dropping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio119531 activity;

		public SetRingtoneReceiver(Audio119531 audio119531) {
			this.activity = audio119531;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ringtone results need no update of this screen.
			if ("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_SET".equals(action))
				;
			else if ("com.ZalvoTro.NancyAjram.SetRingtoneService.ERROR".equals(action))
				;
		}
	}

	/**
	 * The same file name goes into every LOAD, EXPAND and SAVE intent, so all three manager
	 * actions work on one file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio119531_playlist.json";

	/**
	 * Static, so one helper serves every instance of this screen.
	 */
	private static ThemeHelper themeProvider = new ThemeHelper();
	/**
	 * Built on the thread that creates the activity, which is the UI thread. Callbacks that may
	 * arrive elsewhere post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private ImageView backgroundImage;
	/**
	 * True only for a creation without saved state. restoreListState clears it after the first
	 * check that can autoplay, and that check needs a bound service.
	 */
	boolean initialLaunch;
	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it once.
	 */
	int themeId = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	AudioService audioService;
	boolean cacheServiceBound;
	AudioCacheService audioCacheService;
	CacheStore expandTask;
	/**
	 * serviceStarted is set as soon as a bind is requested and serviceBound once the connection
	 * arrives. onStart binds only when both are false, so a bind still pending is not requested
	 * twice.
	 */
	boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * All five flags start true and nothing in this class changes them. They gate both the
	 * context-menu entries and the matching actions in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;
	/**
	 * Next visibility for the blinking clock; TimeBlinkCallback flips it on each tick.
	 */
	boolean blinkOn = false;
	private boolean playlistExpandable;
	private boolean configurationChanging;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private int displayRotation = -1;
	/**
	 * Records a spinner request made before the options menu exists. onCreateOptionsMenu replays
	 * it once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. It is set only when the playlist is expandable.
	 */
	private boolean needsRefresh;
	private MenuItem refreshItem;
	/**
	 * The list's own saved scroll state. onRestoreInstanceState stores it, and onResume applies it
	 * once the list exists and then clears it.
	 */
	private Parcelable listState;
	/**
	 * Added to each list position to get a playlist index. Nothing here assigns it, so it is 0 and
	 * list positions equal playlist indices.
	 */
	private int listOffset;
	Playlist playlist;
	SeekBar seekBar;
	private TextView trackTitle;
	TextView timeCurrent;
	private TextView timeTotal;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Mirrors the last text passed to setTrackTitle, even when the title view is missing. The
	 * receivers and the saved state read it instead of the view.
	 */
	String statusText;
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	/**
	 * The track info fields feed dialog 2 and go into the instance bundle, so an open info dialog
	 * is rebuilt with the same text and scroll position after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null from the context-menu request until a
	 * result, error or cancel clears it, and onCreate treats a saved non-null value as a fetch to
	 * resume.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	private AudioLoadTask loadTask;
	InfoTask trackInfoTask;
	/**
	 * Drives the clock blink by running TimeBlinkCallback between startBlinking and stopBlinking.
	 */
	ProgressController progressController = new ProgressController(
			new TimeBlinkCallback(this));
	/**
	 * Written by HtmlFetchListener on the fetch task's background thread and read on the UI
	 * thread, hence volatile.
	 */
	volatile String lastHtml;
	boolean showingTrackInfo;

	/**
	 * Posted on the seek bar with a 1000 ms delay while the service is playing.
	 */
	Runnable positionUpdater = new PositionUpdater(this);

	/**
	 * Builds share text for one item. For example, title "Song", artist "A", no album and year
	 * "2001" give "Song (A, 2001)". shouldShowUri appends a space and the URI. With no title the
	 * URI alone is used, and a null item gives "". The result is always wrapped in the
	 * listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String description;
		if (item != null) {
			description = item.getTitle();
			if ((description != null) && (description.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = description + " (";
					if (hasArtist) {
						details = details + artist;
						// With an artist, album and year follow it after commas. Without an
						// artist, the first field present opens the brackets, so there is never a
						// leading comma.
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					description = details + ")";
				}
				if (item.shouldShowUri()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + item.getUri();
				}
			} else {
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					description = item.getUri();
				} else {
					description = "";
				}
			}
		} else {
			description = "";
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for TYPE_RINGTONE a phone radio. Each failure shows a toast and returns.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();

			return;
		}

		AudioItem item = null;
		if (this.playlist.isValidIndex(index)) {
			item = this.playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();

			return;
		}

		if (item.getTrackType().isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
		} else {
			// The service gets the item, the playlist folder it lives under and the ringtone type.
			// Success or failure comes back as a broadcast to SetRingtoneReceiver.
			Intent intent = new Intent(this, SetRingtoneService.class);

			intent.putExtra(
					"com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_ITEM",
					item);
			intent.putExtra(
					"com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_FOLDER",
					this.playlist.getFolder());
			intent.putExtra(
					"com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_TYPE",
					ringtoneType);

			startService(intent);
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, rejecting a file older than
	 * maxTotalElapsedTime milliseconds. The manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the receiver handles both.
	 */
	private void loadPlaylist(long maxTotalElapsedTime) {
		Intent intent;
		intent = new Intent(
				"com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.action.LOAD",
				null, this, Audio119531_PlaylistManager.class);
		intent.putExtra(
				"com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.ZalvoTro.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxTotalElapsedTime);
		startService(intent);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Attaches the adapter on the first call and otherwise points it at the current playlist. It
	 * then restores the scroll saved by saveListPosition. On the first launch, once the service is
	 * bound, it autoplays track 0 when the service is idle, or stopped on a different playlist. If
	 * the service is stopped on this same playlist, nothing starts.
	 */
	private void restoreListState(ListView listView) {
		if (listView == null) {
			return;
		}

		if (getListAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this.playlist,
					R.layout.audio_list_row_audio119531);

			setListAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// Uses the activity's private preferences, a different file from the named one that holds
		// the shuffle and repeat modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			int top = prefs.getInt("listTop", 0);

			ListView lv = getListView();
			// For example, listIndex 12 and listTop -30 put row 12 at the top, shifted up 30
			// pixels.
			lv.setSelectionFromTop(position, top);
		}

		// When the service is not bound yet this block is skipped and initialLaunch stays true, so
		// the call from AudioServiceConnection can still autoplay.
		if ((initialLaunch) && (this.playlist != null)
				&& (this.audioService != null)) {
			boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService
					.getPlaylist());
			boolean diffPlaylist = (this.audioService.isIdle())
					|| ((this.audioService.isStopped()) && (!playlistMatches));

			if (diffPlaylist) {
				playTrack(0);
			}

			initialLaunch = false;
		}
	}

	// Copies the item's details and any stream metadata into the track info fields.
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Compares by reference against the shared empty instance. A non-empty song title is added
		// under the item title, separated by a blank line.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.getTitle() + newline + newline
						+ metadata.getSongTitle();
			} else {
				this.trackInfoTitle = item.getTitle();
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate()))).toString();
		} else {
			this.trackInfoTitle = item.getTitle();
			this.trackInfoShoutcast = "";
		}
		// This path never has tag data, so artist, album and year are blank and dialog 2 hides
		// their sections.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.getDescription();
	}

	/**
	 * Clearing the task and item first marks the fetch as finished, so the cancel listener of
	 * dialog 3 has nothing left to cancel. The dialog work is posted because a background fetch
	 * callback can call this.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new ShowTrackInfoRunnable(this, item, metadata));
		}
	}

	private void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null) {
			return;
		}

		// Only SHUFFLE shows the "on" icon; every other mode shows "off". A layout without the
		// indicator is skipped.
		switch (playlistMode) {
		case SEQUENTIAL:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_shuffle_off));

			break;
		case SHUFFLE:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_shuffle_on));

			break;
		default:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_indicator_shuffle_off));
			break;
		}
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, updates the icon,
	 * stores the mode under PLAYLIST_MODE and shows an optional toast.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null)
			servicePlaylist = this.audioService.getPlaylist();
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(shuffleMode);
			// The service's list is shuffled only when its order differs from the screen's. After
			// AudioServiceConnection adopts the service's playlist both are the same object, so it
			// is not shuffled a second time.
			if ((shuffleMode == PlaylistMode.SHUFFLE)
					&& ((this.playlist == null) || (!servicePlaylist
							.hasSameOrder(this.playlist)))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());

				// commit writes synchronously, so getShuffleMode sees the new value at once.
				prefsEditor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));

				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));

				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));

				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the screen's playlist, updates the icon, then stores it
	 * under REPEAT_MODE so getRepeatMode returns it.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());

				prefsEditor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service holds this screen's playlist. Both buttons are looked up lazily because onStop
	 * does not keep the views.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = true;
		if ((!playing) || (!isServicePlaying()))
			showPause = false;

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the
	 * service's cache path exists.
	 */
	private boolean isCached(String uri) {
		return (this.audioCacheService != null) && (uri != null)
				&& (uri.length() > 0)
				&& new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * lastHtml holds the URI of a stream whose status lookup failed with code -3 or -1. A matching
	 * URI counts as not new, so the lookup is skipped and empty metadata is shown instead.
	 */
	private boolean isNewHtml(String html) {
		return ((html != null) && (!html.equals(this.lastHtml)));
	}

	/**
	 * Moves the playlist cursor, hands the whole playlist to the service and sends a play intent
	 * carrying the index. The list adapter must already be set, because its item at index is
	 * checked first. Auto-resume is turned off so the service plays the chosen track.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		if (getListAdapter().getItem(index) != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.update();
				this.audioService.setAutoResume(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null,
						this, this.audioService.getClass());
				intent.putExtra(
						"com.ZalvoTro.NancyAjram.extra.TRACK_INDEX",
						index);
				startService(intent);

				// Clearing the title view forces updateSeekBar to look it up again and set the
				// service's now-playing text.
				this.trackTitle = null;
				// If the service is not bound yet, the same intent is used to bind. Otherwise the
				// bar is refreshed at once.
				if (!this.serviceBound) {
					this.serviceStarted = true;
					bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist existingPlaylist = this.audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.syncState();
				// When the service already holds a different playlist under another id, the method
				// returns and the service keeps its own playlist untouched.
				if (!existingPlaylist.equals(this.playlist)) {
					if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = existingPlaylist.getCurrentIndex();
					// The service's index is kept while that slot still holds the item the service
					// is playing. Otherwise the item is searched for in the new list, first as an
					// item and then by URI. For example, an item at index 4 that moved to index 6
					// gives 6, and a missing item gives -1, which fails isValidIndex and leaves
					// the new list's index alone.
					if ((currentIndex == -1)
							|| (!AudioItem.areEqual(
									existingPlaylist.getItem(currentIndex),
									this.audioService.getCurrentItem()))) {
						AudioItem currentItem = this.audioService
								.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist
										.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Carries the service's player state over, so the list shows the track as still
				// playing or paused.
				newPlaylist.setPlayerState(this.audioService.getState());
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.update();
		}
	}

	/**
	 * Reuses one Toast, so quick taps replace the message on screen instead of queueing several.
	 */
	private void showToast(String message) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}

		if (this.toast == null) {
			this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (this.toast != null) {
			this.toast.setText(message);
			this.toast.show();
		}
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other type throws, so
	 * callers must map their menu groups to these values.
	 */
	private String getTypeName(int ringtoneType) {
		String typeName = null;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);

			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);

			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);

			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * Looks the view up lazily, because onStop does not keep the views.
	 */
	private void setTimeTotal(String timeTotal) {
		if (this.timeTotal == null) {
			this.timeTotal = ((TextView) findViewById(R.id.time_total));
		}

		if (this.timeTotal != null) {
			this.timeTotal.setText(timeTotal);
		}
	}

	final void setTimeCurrent(String timeCurrent) {
		if (this.timeCurrent == null) {
			this.timeCurrent = ((TextView) findViewById(R.id.time_current));
		}

		if (this.timeCurrent != null) {
			this.timeCurrent.setText(timeCurrent);
		}
	}

	/**
	 * Builds an empty playlist with the fixed id and current modes and parks it in the manager's
	 * static slot. It then sends EXPAND with the four resource array ids. The manager fills the
	 * playlist, saves it and broadcasts PLAYLIST_EXPANDED.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio119531_PlaylistManager.class);

		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Audio119531/playlist_575992_605300_119531")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName()).build();

		if (newPlaylist != null) {
			Audio119531_PlaylistManager.setCurrentPlaylist(newPlaylist);

			intent.putExtra(
					"com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio119531_track_files);
			intent.putExtra(
					"com.ZalvoTro.NancyAjram.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio119531_track_titles);
			intent.putExtra(
					"com.ZalvoTro.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio119531_track_descriptions);
			intent.putExtra(
					"com.ZalvoTro.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio119531_track_types);
			intent.putExtra(
					"com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME",
					PLAYLIST_FILENAME);
			intent.putExtra(
					"com.ZalvoTro.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);

			// Shows the spinner now, or flags it if the menu does not exist yet. PLAYLIST_EXPANDED
			// or ERROR_EXPANDING hides it again.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			// If the builder returns null, the list is redrawn from the existing playlist.
			restoreListState(getListView());
		}
	}

	final void setTrackTitle(String trackTitle) {
		// Stored before the view lookup, so statusText stays correct even when no title view
		// exists yet.
		this.statusText = trackTitle;

		if (this.trackTitle == null) {
			this.trackTitle = ((TextView) findViewById(R.id.track_title));
		}

		if (this.trackTitle != null) {
			this.trackTitle.setText(trackTitle);
		}
	}

	/**
	 * The stored name defaults to OFF, and valueOf throws on an unknown name. The fallbacks to the
	 * playlist, the service or OFF run only when the preferences object is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());

			repeatMode = RepeatMode.valueOf(repeatModeString);
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.getRepeatMode();
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode: the stored PLAYLIST_MODE name defaults to SEQUENTIAL, and the
	 * fallbacks apply only without preferences.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences(
				"com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String playlistModeString = prefs.getString("PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name());

			playlistMode = PlaylistMode.valueOf(playlistModeString);
		}

		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = this.playlist.getPlaylistMode();
			} else if (this.audioService != null) {
				playlistMode = this.audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Stores the first visible row and its pixel offset; restoreListState reads both back. The
	 * player state and current index are stored too when a playlist exists.
	 */
	private void saveListPosition() {
		int position = getListView().getFirstVisiblePosition();

		View firstListItem = getListView().getChildAt(0);
		// An empty list has no child, and its offset counts as 0.
		int top = firstListItem == null ? 0 : firstListItem.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", position);
				prefsEditor.putInt("listTop", top);

				if (this.playlist != null) {
					prefsEditor.putString("playerState", this.playlist
							.getPlayerState().name());

					prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				prefsEditor.commit();
			}
		}
	}

	/**
	 * Says nothing about actual playback. It is true whenever the service holds a playlist with
	 * this screen's identity, including while paused or stopped.
	 */
	final boolean isServicePlaying() {
		return (this.audioService != null)
				&& (this.playlist != null)
				&& (this.playlist.isSamePlaylist(this.audioService
						.getPlaylist()));
	}

	/**
	 * Forces the clock visible, because a blink tick may have left it hidden. Nothing happens
	 * before the clock view has been found.
	 */
	private void stopTimeBlink() {
		if ((this.progressController != null) && (this.timeCurrent != null)) {
			this.progressController.stopBlinking();
			this.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing telephony service is treated as phone-capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager == null) {
			return true;
		}

		// Tablets without a phone radio report PHONE_TYPE_NONE.
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The text comes, in order, from the service's now-playing text (unless it is the "no track"
	 * message) plus the URI when shown, then from describeItem on the screen's current item, then
	 * from the app title.
	 */
	private Intent createShareIntent() {
		Intent intent = null;

		String trackInfo = "";
		if ((this.audioService != null) && (this.audioService.hasTrack())) {
			String audioTitle = this.audioService.getNowPlayingText();
			if ((audioTitle != null) && (audioTitle.length() > 0)
					&& (!audioTitle.equals(getString(R.string.no_track))))
				trackInfo = getString(R.string.listening_to, audioTitle);
			AudioItem audioItem = this.audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShowUri()) {
				if (trackInfo.length() > 0) {
					trackInfo += " ";
				}
				trackInfo = trackInfo + audioItem.getUri();
			}
		} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
			trackInfo = describeItem(this.playlist.getCurrentItem());
		}

		if (trackInfo.length() == 0) {
			trackInfo = getString(R.string.listening_to,
					ActionBarHelper.getAppTitle(this, this.themeId));
		}

		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
		return intent;
	}

	/**
	 * Swaps the refresh item for an indeterminate progress view. Before the menu exists,
	 * progressWhenReady defers it.
	 */
	private void showRefreshProgress() {
		if (this.refreshItem != null) {
			this.refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	final void hideRefreshProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Looked up again on each call, because onStop sets the field to null.
	 */
	final void updateSeekBar() {
		this.seekBar = ((SeekBar) findViewById(R.id.seekbar));

		SeekBar bar = this.seekBar;
		if (bar == null) {
			return;
		}

		// The bar works only while the service holds this screen's playlist; otherwise it is
		// disabled.
		if ((this.audioService != null) && (isServicePlaying())) {
			bar.setEnabled(true);

			if (this.audioService.hasTrack()) {
				int duration = this.audioService.getDuration();
				// The bar's maximum is the track duration, so progress and position broadcasts
				// share the service's time unit.
				bar.setMax(duration);
				if (this.trackTitle == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int time = this.audioService.getPosition();
				// -1 means no position or duration is known, and the clock then shows "0:00".
				if (time != -1) {
					bar.setProgress(time);
					setTimeCurrent(TimeFormatter.format(time));
				} else {
					bar.setProgress(0);

					setTimeCurrent("0:00");
				}
				time = this.audioService.getDuration();
				if (time != -1) {
					setTimeTotal(TimeFormatter.format(time));
				} else {
					setTimeTotal("0:00");
				}

				if (this.audioService.isPlaying()) {
					// Starts the PositionUpdater loop, which reposts itself for as long as the
					// service plays.
					bar.postDelayed(this.positionUpdater, 1000L);
				}
			} else {
				bar.setProgress(0);
			}

			bar.setOnSeekBarChangeListener(new TrackSeekListener(this));
			this.updatePlayButtons(this.audioService.isPlaying());

		} else {
			bar.setEnabled(false);
		}
	}

	/**
	 * The playlist must sit in the manager's static slot before the intent starts, because the
	 * manager saves whatever the slot holds.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.action.SAVE",
				null, this, Audio119531_PlaylistManager.class);

		intent.putExtra(
				"com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio119531_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

	private void startTimeBlink() {
		if (this.progressController != null) {
			this.progressController.startBlinking();
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Play hands the playlist to the service and plays from the current index, or 0 without a
	 * playlist. Pause and stop only send intents. Previous and next go through the service when it
	 * plays this playlist; otherwise they only move the local cursor and redraw.
	 */
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.update();

				Intent intent = new Intent(this.audioService.getPlayAction(), null,
						this, this.audioService.getClass());
				int index = 0;
				if (this.playlist != null) {
					index = this.playlist.getCurrentIndex();
				}

				intent.putExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX", index);
				intent.putExtra("com.ZalvoTro.NancyAjram.extra.PLAYER_TYPE", 0);

				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null,
						this, this.audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isServicePlaying()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(),
						null, this, this.audioService.getClass());

				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (this.isServicePlaying()) {
				Intent intent = new Intent(this.audioService.getNextAction(), null,
						this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(TrackAdvance.MANUAL);

				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle_box) {
			PlaylistMode mode = getShuffleMode();
			if (mode == PlaylistMode.SEQUENTIAL) {
				setShuffleMode(PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat_box) {
			RepeatMode mode = getRepeatMode();

			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
			// for the new mode.
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));

				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));

				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));

				break;
			default:
				break;
			}
		}
	}

	/**
	 * The menu item id holds the list position set by onCreateContextMenu, and the group id picks
	 * the action. An id of -1 goes straight to the superclass.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			int index = this.listOffset + position;

			int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1, 2 and 3 map to the ringtone, notification and alarm types.
			case 1:
				if (this.ringtoneAllowed)
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (this.notificationAllowed)
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (this.alarmAllowed)
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			case 11:
				AudioItem selectedItem = null;
				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(index);
				}
				// Only downloadable tracks that are not live streams are cached. Without a bound
				// cache service the request goes out as an intent instead of a direct call. Group
				// 11 asks for autoplay and group 12 does not.
				if ((selectedItem != null) && (selectedItem.isDownloadable())
						&& (!selectedItem.getTrackType().isLiveStream())) {
					if (this.audioCacheService != null) {
						this.audioCacheService.download(selectedItem.getUri(),
								false, true);
					} else {
						Intent intent = new Intent(
								"com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.ZalvoTro.NancyAjram.extra.FROM_URI",
								selectedItem.getUri());
						intent.putExtra(
								"com.ZalvoTro.NancyAjram.extra.AUTOPLAY", true);

						startService(intent);
					}
				}
				break;
			case 12:
				selectedItem = null;

				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(index);
				}

				if ((selectedItem != null) && (selectedItem.isDownloadable())
						&& (!selectedItem.getTrackType().isLiveStream())) {
					if (this.audioCacheService != null) {
						this.audioCacheService.download(selectedItem.getUri(),
								false, false);
					} else {
						Intent intent = new Intent(
								"com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.ZalvoTro.NancyAjram.extra.FROM_URI",
								selectedItem.getUri());
						intent.putExtra(
								"com.ZalvoTro.NancyAjram.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 18:
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean changed = false;
					// Seeks to 0 only when the chosen row is the service's current track on this
					// playlist; the stored cache position is reset either way. Rows redraw only if
					// something changed.
					if ((this.playlist.isSamePlaylist(this.audioService
							.getPlaylist()))
							&& (this.playlist.isCurrentIndex(index))) {
						this.audioService.update();
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null)
							this.audioCacheService.setPosition(
									this.playlist.getUri(index), 0);
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setPosition(
								this.playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 13:
				if ((this.playlist != null)
						&& (this.audioCacheService != null)) {
					selectedItem = this.playlist.getItem(index);
					if (selectedItem != null) {
						this.audioCacheService.cancelDownload(selectedItem
								.getUri());
					}
				}
				break;
			case 19:
				selectedItem = null;

				if (this.playlist != null) {
					selectedItem = this.playlist.getItem(index);
				}

				if (selectedItem != null) {
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteCachedFile(selectedItem.getUri());
					} else {
						Intent intent = new Intent(
								"com.ZalvoTro.NancyAjram.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra(
								"com.ZalvoTro.NancyAjram.extra.FROM_URI",
								selectedItem.getUri());
						startService(intent);
					}
				}
				break;
			case 4:
				if (this.shareAllowed) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist
								.getItem(index);
						if (audioItem != null) {
							String description = describeItem(audioItem);

							// Falls back to the app title when the description is empty.
							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										ActionBarHelper.getAppTitle(this,
												this.themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									description);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 16:
				// Pausing and stopping apply only to the row the service is playing from this
				// playlist. Any other row is ignored.
				if ((this.audioService != null) && (this.playlist != null)
						&& (this.playlist.isSamePlaylist(this.audioService
								.getPlaylist())) && (this.playlist.isCurrentIndex(index))) {
					this.audioService.update();
					this.audioService.setAutoResume(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());

					startService(intent);
				}
				break;
			case 17:
				if ((this.audioService != null) && (this.playlist != null)
						&& (this.playlist.isSamePlaylist(this.audioService
								.getPlaylist())) && (this.playlist.isCurrentIndex(index))) {
					this.audioService.update();
					this.audioService.setAutoResume(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());

					startService(intent);
				}
				break;
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						// Storing the item before showDialog matters, because onPrepareDialog for
						// dialog 3 reads it to start the fetch.
						this.trackInfoItem = audioItem;

						showDialog(3);
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			// Replaces the stub with the music controls layout.
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own id.
			musicControlsViewStub.setInflatedId(View.NO_ID);

			View musicControlsView = musicControlsViewStub.inflate();
			if (musicControlsView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) musicControlsView
						.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// parseColor throws IllegalArgumentException on a bad string; catching it
						// leaves the default color.
						trackTitleView.setTextColor(Color
								.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}

		imgButton = (ImageButton) findViewById(R.id.next);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}

		View indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}

		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}

		if (this.themeId == -1) {
			this.themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configureActionBar(actionBar, false,
					themeProvider.getTheme(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, this.themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		this.backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.loadInto(this.backgroundImage,
					getResources(), R.drawable.audio119531_background_image);
		}

		final View innerBackground = findViewById(R.id.background_frosting);
		if (innerBackground != null) {
			innerBackground.setBackgroundColor(0x7f333333);
		}

		boolean restoringTrackInfo;

		Bundle bundle = savedInstanceState;
		if (bundle != null) {
			// A non-null saved trackInfoItem means a fetch was under way, so the screen treats
			// track info as being restored even if its dialog was not showing.
			boolean savedShowingTrackInfo = this.showingTrackInfo = bundle
					.getBoolean("ShowingTrackInfo");
			this.lastHtml = bundle.getString("LastBad7Html");
			this.trackInfoItem = bundle
					.getParcelable("GettingTrackInfo");
			restoringTrackInfo = this.trackInfoItem != null ? true
					: savedShowingTrackInfo;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressWhenReady = bundle
					.getBoolean("StartProgressWhenActionReady");
			this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle
					.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Only a fresh creation may autoplay; a recreated screen keeps what the service is doing.
		this.initialLaunch = (savedInstanceState == null);

		// While the manager is already loading or expanding, for example after a rotation, no new
		// request goes out. The result arrives by broadcast, and the spinner is shown again if an
		// expansion is running.
		if (!Audio119531_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio119531_track_types,
					R.array.Audio119531_track_files);
			if (this.playlistExpandable) {
				this.needsRefresh = true;

				// A saved playlist up to a day old is reused unless track info is being restored.
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L
						: 0L);
			} else {
				// A non-expandable playlist is built from the four resource arrays and shown at
				// once, with no trip through the manager.
				this.playlist = new PlaylistBuilder(this)
						.setId("Audio119531/playlist_575992_605300_119531")
						.addTracksFromResources(this, R.array.Audio119531_track_files,
								R.array.Audio119531_track_titles,
								R.array.Audio119531_track_descriptions,
								R.array.Audio119531_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwnerClass(getClass().getName()).build();

				restoreListState(listView);
			}
		} else {
			// Expandability is worked out again only for a fresh creation; a recreated screen got
			// it from the bundle.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio119531_track_types,
						R.array.Audio119531_track_files);
				this.needsRefresh = this.playlistExpandable;
			}

			if (Audio119531_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

		LifecycleHelper.onCreate(this, contentLayout);

		ScreenHelper.setup(this);

		WindowManager win = (WindowManager) getSystemService(WINDOW_SERVICE);

		Display disp = win.getDefaultDisplay();
		if (disp != null)
			this.displayRotation = disp.getRotation();
	}

	/**
	 * Offers no entries for an invalid index. The track-info entry needs an item, and the ringtone
	 * entry also needs a phone radio. Each entry's id is the list position, which
	 * onContextItemSelected adds to listOffset.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int index = adapterMenuInfo.position + this.listOffset;
		if ((this.playlist == null) || (!this.playlist.isValidIndex(index))) {
			return;
		}

		AudioItem audioItem = this.playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.getTitle());

			menu.add(6, adapterMenuInfo.position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.ringtoneAllowed) {
			if (isPhoneCapable()) {
				menu.add(1, adapterMenuInfo.position, 0,
						R.string.audio_context_menu_ringtone);
			}
		}
		if (this.notificationAllowed) {
			menu.add(2, adapterMenuInfo.position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmAllowed) {
			menu.add(3, adapterMenuInfo.position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareAllowed)
			menu.add(4, adapterMenuInfo.position, 0,
					R.string.audio_context_menu_share);
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it. OK just
	 * hides it and keeps the fields, while cancel also clears them.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			int layoutId = R.layout.audio_track_info;
			this.trackInfoView = factory.inflate(layoutId, null);
			int titleId = R.string.track_info_dialog_title;
			dialog = new AlertDialog.Builder(this)
					.setTitle(titleId)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Audio119531.this.showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Audio119531.this.showingTrackInfo = false;
									Audio119531.this.trackInfoArtist = null;
									Audio119531.this.trackInfoAlbum = null;
									Audio119531.this.trackInfoTitle = null;
									Audio119531.this.trackInfoYear = null;
									Audio119531.this.trackInfoShoutcast = null;
									Audio119531.this.trackInfoDescription = null;
									Audio119531.this.trackInfoScrollY = 0;
								}
							}).create();
			break;
		case 0:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling dialog 3 stops the fetch. The posted removeDialog then drops the cached
			// dialog, so the next request creates a new one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					try {
						// The fetch is stopped, so no info dialog follows.
						if (Audio119531.this.trackInfoTask != null) {
							Audio119531.this.trackInfoTask.cancel(true);
							Audio119531.this.trackInfoTask = null;
						}
						dialog.cancel();
					} finally {
						Audio119531.this.handler.post(new Runnable() {
							public void run() {
								Audio119531.this.trackInfoItem = null;
								Audio119531.this.removeDialog(3);
							}
						});
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share provider gets its intent once, when the menu is built, so it reflects the track
	 * playing at that moment.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuAllowed) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) menuItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item stays only for an expandable playlist, and a spinner request made
		// earlier is replayed on it.
		if (this.needsRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady)
				showRefreshProgress();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		// Cancels a running info fetch, so it cannot open a dialog on a destroyed screen.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;

		// Releases the background drawable so the destroyed screen no longer holds its image.
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}

	}

	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		// With listOffset at 0 the index equals the position; a negative index is ignored.
		int index = this.listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(list, view, position, id);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int id = item.getItemId();
		if (id == R.id.stop) {
			handled = true;

			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null,
						this, this.audioService.getClass());

				startService(intent);
			}
		} else if (id == R.id.refresh) {
			handled = true;

			saveListPosition();

			expandPlaylist();
		} else if (id == R.id.share) {
			handled = true;

			startActivity(createShareIntent());
		} else if (id == R.id.shuffle_mode_on) {
			// The shuffle entries leave handled false, so after the mode is set the item still
			// passes to ActionBarHelper and the superclass.
			setShuffleMode(PlaylistMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (this.playlist != null) {
				handled = true;

				setRepeatMode(RepeatMode.OFF, null);
			}
		} else if (id == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				handled = true;

				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
		} else if (id == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				handled = true;

				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
		} else if (id == R.id.goto_current_track) {
			handled = true;

			// Jumps to the current row only while the service plays this playlist and is not
			// stopped; otherwise a toast explains.
			if (isServicePlaying() && !this.audioService.isStopped())
				getListView().setSelection(this.playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		return handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		// Saving here means the scroll position survives even when the screen is killed without
		// another callback.
		saveListPosition();
		this.configurationChanging = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills each of the five sections of dialog 2: a section is hidden when its text is null
		// or empty and shown with the text otherwise.
		if (id == 2) {
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				TextView titleText = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((this.trackInfoTitle != null)
							&& (this.trackInfoTitle.length() > 0)) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);

				if ((this.trackInfoArtist == null)
						|| (this.trackInfoArtist.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}

				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);

				if ((this.trackInfoShoutcast == null)
						|| (this.trackInfoShoutcast.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);

				if ((this.trackInfoDescription == null)
						|| (this.trackInfoDescription.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView sv = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);

						if (sv != null) {
							// Posted, so the scroll runs after layout, when the description's
							// height is known.
							sv.post(new Runnable() {
								public void run() {
									sv.scrollTo(0, Audio119531.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch that matches the item type. Live streams use a status
			// lookup unless the last lookup failed for this URI, assets are read through their
			// file descriptor, and anything else is fetched remotely by URI.
			final AudioItem item = this.trackInfoItem;

			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					if (!isNewHtml(item.getUri())) {
						showTrackInfo(item,
								StreamMetadata.empty());
					} else {
						this.trackInfoItem = item;

						HtmlFetchListener listener = new HtmlFetchListener(
								this, item);
						HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
						this.trackInfoTask = htmlTask;

						htmlTask.execute(item.getUri());
					}
				} else {
					this.trackInfoItem = item;
					MetadataListener listener = new MetadataListener(this,
							item);

					if (item.isAsset()) {
						MetadataLoadTask metadataTask = new MetadataLoadTask(
								listener);
						this.trackInfoTask = metadataTask;
						try {
							// Assets live under the playlist folder when one is set, e.g. folder
							// "audio" and URI "a.mp3" give "audio/a.mp3". A playlist still loading
							// gives no folder, and the asset is then not found.
							String assetPath = item.getUri();
							String playlistFolder = this.playlist != null ? this.playlist.getFolder() : null;

							if ((playlistFolder != null)
									&& (!"".equals(playlistFolder))) {
								assetPath = playlistFolder + "/"
										+ assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									assetPath);

							metadataTask
									.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// dialog with only title and description is posted.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;

							if (this.handler != null)
								this.handler.post(new TrackInfoErrorRunnable(
										this, item));
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(
								listener);
						this.trackInfoTask = remoteTask;

						remoteTask.execute(item.getUri());
					}
				}
			} else if (this.handler != null)
				this.handler.post(new TrackInfoMissingRunnable(this));
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;

				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;

					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;

					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;

					break;
				default:
					itemId = R.id.repeat_mode_off;
				}

				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On return to the screen, an expanded playlist is expanded again from resources, and a saved
	 * one is loaded if it is no more than a day old.
	 */
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			LifecycleHelper.onRestart();

			PlaylistStatus playlistStatus = Audio119531_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Kept only until onResume, when the list is ready to take it.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);

			this.listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	public Object onRetainNonConfigurationInstance() {
		this.configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate and onRestoreInstanceState. The info
	 * dialog's scroll offset is captured only while the dialog is showing.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);

		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Re-reads the theme and player type, binds to the service with a START intent unless a bind
	 * is already pending, registers the three receivers, then refreshes the bar.
	 */
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), this.themeId);
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed. AudioServiceConnection then
		// sets audioService and serviceBound.
		if ((!this.serviceBound) && (!this.serviceStarted)) {
			this.serviceStarted = true;

			Intent intent;
			intent = new Intent(
					"com.ZalvoTro.NancyAjram.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.ZalvoTro.NancyAjram.extra.PLAYER_TYPE", 0);

			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ZalvoTro.NancyAjram.broadcast.STATE_CHANGED");

			filter
					.addAction("com.ZalvoTro.NancyAjram.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ZalvoTro.NancyAjram.broadcast.POSITION_CHANGED");

			filter.addAction("com.ZalvoTro.NancyAjram.broadcast.TRACK_CHANGED");
			filter.addAction("com.ZalvoTro.NancyAjram.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ZalvoTro.NancyAjram.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver(this);

			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
					.addAction("com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
					.addAction("com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ZalvoTro.NancyAjram.Audio119531.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver,
						filter);
			}

		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is still saving or expanding it. It unbinds
	 * and resets both bind flags so the next onStart binds again, and drops the receivers and view
	 * references that onStart and the lazy getters rebuild.
	 */
	protected void onStop() {
		super.onStop();
		if ((this.playlistExpandable)
				&& (!Audio119531_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}
		if (this.serviceBound) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStarted = false;
		}

		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitle = null;
		this.seekBar = null;

		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the screen to the audio service and reconciles the two playlists.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		final Audio119531 activity;

		AudioServiceConnection(Audio119531 audio119531) {
			this.activity = audio119531;
		}

		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose service is an AudioService.
			activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
			activity.serviceBound = true;
			// Runs as soon as the service is known, so the bar, buttons and title show the
			// service's current state.
			activity.updateSeekBar();
			if (activity.audioService.getState() == PlayerState.Paused) {
				activity.startTimeBlink();
			}

			if (activity.playlist != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// An empty service takes over this screen's playlist; a matching one is adopted.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.restoreState();
					activity.audioService.loadState("com.ZalvoTro.NancyAjram.AudioActivity");
				} else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
					activity.playlist = servicePlaylist;
					activity.audioService.restoreState();
					activity.audioService.loadState("com.ZalvoTro.NancyAjram.AudioActivity");
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The first-launch autoplay left pending by restoreListState runs now.
				if (activity.initialLaunch) {
					activity.restoreListState(activity.getListView());
				}
			}
			activity.updateIndicators();
		}

		public final void onServiceDisconnected(ComponentName name) {
			activity.serviceBound = false;
		}
	}

	static final class CacheServiceConnection implements ServiceConnection {
		final Audio119531 activity;

		CacheServiceConnection(Audio119531 audio119531) {
			this.activity = audio119531;
		}

		// Once the cache service is bound, it queues a load of this screen's cache file.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
			activity.cacheServiceBound = true;
			activity.audioCacheService.queueLoad("Audio119531_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name) {
			// Nulling the field makes the context actions fall back to sending intents to the
			// cache service.
			activity.cacheServiceBound = false;
			activity.audioCacheService = null;
		}
	}

	/**
	 * Run by progressController on each blink tick.
	 */
	static final class TimeBlinkCallback implements Runnable {
		final Audio119531 activity;

		TimeBlinkCallback(Audio119531 audio119531) {
			this.activity = audio119531;
		}

		public final void run() {
			if (activity.timeCurrent != null) {
				// blinkOn holds the next state; it only flips while the view exists.
				activity.timeCurrent.setVisibility(activity.blinkOn ? View.VISIBLE : View.INVISIBLE);
				activity.blinkOn = !activity.blinkOn;
			}
		}
	}

	static final class PositionUpdater implements Runnable {
		final Audio119531 activity;

		PositionUpdater(Audio119531 audio119531) {
			this.activity = audio119531;
		}

		// Refreshes the seek bar and clock, then reposts itself every 1000 ms while playing.
		public final void run() {
			if ((activity.audioService != null) && (activity.seekBar != null)) {
				int position = activity.audioService.getPosition();
				activity.seekBar.setProgress(position);
				// A position of -1 means none is known; the clock then shows "0:00".
				activity.setTimeCurrent(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (activity.audioService.isPlaying()) {
					activity.seekBar.postDelayed(activity.positionUpdater, 1000L);
				}
			}
		}
	}

	/**
	 * A new listener replaces the old one on each updateSeekBar call.
	 */
	static final class TrackSeekListener implements SeekBar.OnSeekBarChangeListener {
		final Audio119531 activity;

		TrackSeekListener(Audio119531 audio119531) {
			this.activity = audio119531;
		}

		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags by the user act. The service seeks only while it plays this screen's
			// playlist, but the clock follows the thumb regardless.
			if (fromUser && (activity.audioService != null)) {
				if (activity.isServicePlaying()) {
					activity.audioService.seekTo(progress);
				}
				activity.setTimeCurrent(TimeFormatter.format(progress));
			}
		}

		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		public final void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	static final class ShowTrackInfoRunnable implements Runnable {
		final Audio119531 activity;
		final AudioItem item;
		final StreamMetadata metadata;

		ShowTrackInfoRunnable(Audio119531 audio119531, AudioItem item, StreamMetadata metadata) {
			this.activity = audio119531;
			this.item = item;
			this.metadata = metadata;
		}

		// The progress dialog (3) is removed before the info dialog (2) opens.
		public final void run() {
			activity.removeDialog(3);
			activity.fillTrackInfo(item, metadata);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	// Takes a live stream's status page lookup; it is called on the task's background thread.
	static final class HtmlFetchListener implements PlaybackErrorListener {
		final Audio119531 activity;
		final AudioItem item;

		HtmlFetchListener(Audio119531 audio119531, AudioItem item) {
			this.activity = audio119531;
			this.item = item;
		}

		public final void onTrackResolved(StreamMetadata metadata) {
			activity.showTrackInfo(item, metadata);
		}

		// Only codes -3 and -1 (no status page) store the URI in lastHtml; others are ignored.
		public final void onTrackError(String url, int code) {
			if ((code == -3) || (code == -1)) {
				activity.lastHtml = url;
			}
		}
	}

	/**
	 * Receives tag data for asset and remote tracks, then fills the info fields and opens dialog 2
	 * directly instead of through fillTrackInfo.
	 */
	static final class MetadataListener implements com.ZalvoTro.NancyAjram.MetadataListener {
		final Audio119531 activity;
		final AudioItem item;

		MetadataListener(Audio119531 audio119531, AudioItem item) {
			this.activity = audio119531;
			this.item = item;
		}

		// A null result leaves artist, album and year empty; title and description still show.
		public final void onMetadataLoaded(MetadataResult result) {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = result != null ? result.getArtist() : "";
			activity.trackInfoAlbum = result != null ? result.getAlbum() : "";
			activity.trackInfoYear = result != null ? result.getYear() : "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	// Shows the info dialog with the title and description only, when the asset cannot be opened.
	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio119531 activity;
		final AudioItem item;

		TrackInfoErrorRunnable(Audio119531 audio119531, AudioItem item) {
			this.activity = audio119531;
			this.item = item;
		}

		public final void run() {
			activity.removeDialog(3);
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Posted when dialog 3 is prepared without a selected item.
	 */
	static final class TrackInfoMissingRunnable implements Runnable {
		final Audio119531 activity;

		TrackInfoMissingRunnable(Audio119531 audio119531) {
			this.activity = audio119531;
		}

		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	// No line starts this task; onStop only cancels one that is running.
	static final class AudioLoadTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			return null;
		}
	}
}
