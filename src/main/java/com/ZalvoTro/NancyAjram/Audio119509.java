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

/*
 * Audio activity that lists the playlist tracks and plays them through the
 * audio service, with play, pause, previous and next controls.
 */
public class Audio119509 extends SherlockListActivity
    implements View.OnClickListener
{

    /**
     * Dialog IDs used with showDialog(); onCreateDialog and onPrepareDialog both switch on these
     * values, so they must stay distinct.
     */
    private static final int HELP_DIALOG = 0;

    private static final int TRACK_INFO_DIALOG = 2;
    private static final int LOAD_INFO_DIALOG = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_SET_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    /**
     * The download, play, pause, stop, reset and delete groups are handled in
     * onContextItemSelected, but onCreateContextMenu in this class adds only track info, ringtone,
     * notification, alarm and share items.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AUTOPLAY_GROUP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP = 14;
    private static final int CONTEXT_MENU_DOWNLOAD_PLAY_GROUP = 15;
    private static final int CONTEXT_MENU_DOWNLOAD_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_DOWNLOAD_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_RESET_RESUME_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_GROUP = 19;

    /**
     * PLAYLIST_NAME + "/" + PLAYLIST_ID forms the playlist id in expandPlaylist(); onCreate builds
     * the same id as a literal string, so both places must change together.
     */
    private static final String PLAYLIST_NAME = "Audio119509";

    private static final String PLAYLIST_ID = "playlist_575992_605300_119509";

    /**
     * Load, expand and save all pass this same file name to the playlist manager, so the saved
     * JSON is always read back from the file it was written to.
     */
    private static final String PLAYLIST_FILENAME = "Audio119509_playlist.json";


    private static boolean initialized = true;

    // Task loading track info
    InfoTask currentTask;

    // Track we are getting info for
    AudioItem pendingItem;

    // Last file whose web page was fetched for track info
    volatile String lastHtml;

    // Theme support
    private static ThemeHelper themeHelper = new ThemeHelper();

    // Options menu refresh item saved in onCreateOptionsMenu()
    private MenuItem refreshItem;

    // True if progress should be shown as soon as the options menu is created
    private boolean progressSpinning;

    // True if the options menu has a refresh item
    private boolean needRefreshAction;

    // True if activity can refresh the playlist
    private boolean playlistExpandable;

    // Current theme index
    int themeIndex = -1;

    // True if the activity was recreated because of a configuration change
    private boolean configChanging;

    // Whether a refresh is needed to synchronize with the music service
    boolean needsSync;

    // Saved state from the onSaveInstance() for the list view
    private Parcelable listState;

    // Type of audio we are playing
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist with the tracks that will (or are) playing in the music service
    Playlist playlist;

    // Offset to convert a list position into a playlist index
    private int listOffset;

    // UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundImage;

    // Progress indicator for the elapsed time label
    ProgressController progressController;

    // Periodic seek bar update while playing
    Runnable seekUpdater;

    // Time elapsed and total time labels around seek bar
    TextView timeCurrentView;
    private TextView timeTotalView;

    // Track title and seekbar above the track list, updated by timer
    private TextView trackTitleView;
    SeekBar seekBar;

    // Track info dialog view
    private View trackInfoView;

    // Saved Y scroll position on screen rotation
    int trackInfoScrollY;

    // Values shown in the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // True if the track info dialog is showing
    boolean showingTrackInfo;

    // Audio player service that plays in a session across lifecycle events
    AudioService audioService;

    // Cache service that downloads saved tracks on user request
    AudioCacheService cacheService;

    // Whether the music cache service is bound
    boolean cacheBound;

    // Current status string at the top of the screen
    String statusText;

    // Receivers for the audio service, the ringtone-setting service, and
    // the playlist manager
    private Audio119509_AudioServiceReceiver serviceReceiver;
    private Audio119509_SetRingtoneReceiver ringtoneReceiver;
    private Audio119509_PlaylistManagerReceiver playlistManagerReceiver;

    // Connections to the audio service and the cache service
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    // Whether the AudioService is bound
    boolean serviceBound = false;

    // True while bind request is in progress
    private boolean bindRequested = false;

    // Background task cancelled when the activity stops
    private CacheRefreshTask cacheRefreshTask;

    // Pending loader
    CacheStore pendingLoader;

    // Whether to show each audio feature
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Handler for posting to the UI thread
    private final Handler handler = new Handler();

    // Whether the next blink shows the time label
    boolean blinkOn = false;

    // Screen rotation when the activity was created
    private int rotation = -1;

    // Create toast for showing messages to the user
    private Toast toast = null;

    // Whether to show the share menu
    private boolean shareMenuEnabled = true;

    {
        // Service connections
        audioConnection = new PlaybackServiceConnection(this);
        // Each connection object is created once per activity instance, so bindService and
        // unbindService always receive the same object, which Android requires for unbinding to
        // succeed.
        cacheConnection = new CacheServiceConnection(this);

        // Progress indicator and periodic seek bar update
        progressController = new ProgressController(new BlinkRunnable(this));
        // updateSeekBar() posts this runnable on the seek bar one second ahead, and only while the
        // service reports that it is playing.
        seekUpdater = new ProgressUpdater(this);
    }

    /**
     * Return a text string that describes the track, using the artists
     * and title from stream metadata if present
     *
     * @param item              AudioItem to describe, can be null
     *
     * @return                  track label as a String
     */
    private String buildTrackLabel(AudioItem item) {
        // The result is always passed through R.string.listening_to, including when the label is
        // empty because the item is null or has neither a title nor a file.
        String currentTrack = null;

        if (item != null) {

            // Track title
            currentTrack = item.getTitle();
            // Only a non-empty title gets the parenthesised details; with no title, the file name
            // alone is used as the label.
            if (currentTrack != null && currentTrack.length() > 0) {

                // Build artists string
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                final String album = item.getAlbum();
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                final String artist = item.getArtist();
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                final String year = item.getYear();
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a title with none of them is left bare.
                if (hasAlbum || hasArtist || hasYear) {

                    // Song title (Album, Artist, Year)
                    currentTrack += " (";
                    // Non-empty fields are joined with ", " in the fixed order album, artist,
                    // year; e.g. title "Song", album "Live", no artist, year "Y" gives "Song
                    // (Live, Y)".
                    if (hasAlbum) {
                        currentTrack += album;
                        if (hasArtist) {
                            currentTrack += ", " + artist;
                        }

                        if (hasYear) {
                            currentTrack += ", " + year;
                        }
                    } else if (hasArtist) {
                        currentTrack += artist;
                        if (hasYear) {
                            currentTrack += ", " + year;
                        }
                    } else if (hasYear)
                        currentTrack += year;

                    currentTrack += ")";
                }

                // Append the file if need be
                if (item.shouldShowUri()) {
                    // The file goes after one space, e.g. "Song (Band)" with file "a.mp3" becomes
                    // "Song (Band) a.mp3".
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }

                    currentTrack += item.getUri();
                }
            } else {
                // Use the low-level file name from the resources file
                final String name = item.getUri();
                // Falls back to the file name from the resource arrays; null or empty becomes "".
                if (name != null && name.length() > 0) {
                    currentTrack = item.getUri();
                } else
                    currentTrack = "";
            }
        } else
            currentTrack = "";

        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Set track as an audio notification, ringtone, or alarm
     *
     * @param position							position in the playlist
     * @param ringtoneType						RingtoneManager type
     */
    private void setAsSound(int position, int ringtoneType) {
        // Mounted external storage is checked before the playlist is even consulted; without it
        // the toast names the requested sound type and nothing else runs.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // ringtoneTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, so ringtoneType must be one of those three.
            final String ringtone = ringtoneTypeName(ringtoneType);
            final String text = getString(R.string.unable_to_set_no_external_storage, ringtone);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            // position is a playlist index (list position plus listOffset); an out-of-range index
            // leaves item null and ends in the "could not get selected item" toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                // Live streams are refused for all three sound types, before the phone check.
                if (item.getTrackType().isLiveStream()) {
                    final String ringtone = ringtoneTypeName(ringtoneType);
                    // A live stream cannot be set as a sound
                    final String text = getString(R.string
                        .unable_to_set_live_stream, ringtone);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Ringtone-only non-fatal error
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    // The actual work runs in SetRingtoneService; its RINGTONE_SET and ERROR
                    // broadcasts come back to SetRingtoneReceiver, registered in onStart.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist
     *
     * @param maxAge                    maximum age of saved playlist in
     *                                  milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver binds the loaded list or calls expandPlaylist() on the second. A
        // maxAge of 0 makes any saved copy too old.
        final Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.action.LOAD",
            null, this, Audio119509_PlaylistManager.class);

        intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Bind the playlist to the list adapter and get active item from audio
     * service
     *
     * @param listView 	list view
     */
    void bindListAdapter(ListView listView) {
        // A null list view makes this a no-op, including the service sync below.
        if (listView != null) {
        	// An existing adapter is reused and only given the new playlist, so the list keeps its
        	// adapter while the playlist is swapped.
        	if (getListAdapter() == null) {
	            final PlaylistAdapter adapter = new PlaylistAdapter(
	                this, playlist, R.layout.audio_list_row_audio119509);
	
	            setListAdapter(adapter);
        	} else {
        		final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        		if (adapter != null) {
        			adapter.setPlaylist(playlist);
        		}
        	}

            // Get the list position saved by savePosition()
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {

                // Get and set the position from the previous invocation
                final int trackPos = settings.getInt("listIndex", 0);

                // Get and set the track top from the previous invocation
                final int top = settings.getInt("listTop", 0);

                // Set the selection
                getListView().setSelectionFromTop(trackPos, top);
            }

            // Synchronize playlist with music service
            if (needsSync && playlist != null && audioService != null) {
                // Runs only on a fresh start (onCreate sets needsSync only without saved state)
                // and only once both the playlist and the service exist; needsSync is cleared only
                // after that attempt.
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // The list starts from track 0 when the service is idle (nothing chosen since it
                // started), or is stopped on a different playlist.
                if (audioService.isIdle() ||
                    ((audioService.isStopped() && !samePlaylist))) {

                    playTrack(0);
                }

                needsSync = false;
            }
        }
    }

    /**
     * Fill in the track info values from the item and its stream metadata
     *
     * @param item                   track the info is for
     * @param info                   stream metadata, may be empty
     */
    void setStreamInfo(AudioItem item, StreamMetadata info) {
        // Compared by reference with StreamMetadata.empty(), so only that exact instance counts as
        // "no stream metadata".
        if (info != null && info != StreamMetadata.empty()) {
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: item title "Radio" and stream song "Tune" give "Radio", a blank line,
                // then "Tune".
                trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }

            trackInfoShoutcast = new StringBuilder()
                .append(info.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.getPeakListeners()))).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.getMaxListeners()))).append(newline)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.getBitrate()))).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared on this path, so onPrepareDialog hides those
        // rows for tracks loaded through here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Show the track info on the main UI thread
     *
     * @param item
     * @param metadata               stream metadata, may be empty
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {

        // Clear out the current task and pending item
        currentTask = null;
        // Both are cleared before posting, so a rotation after this point does not restart the
        // load (onSaveInstanceState stores pendingItem only when non-null).
        pendingItem = null;

        // Show dialog on main UI thread
        if (handler != null) {
            // The handler was created on the thread that constructed the activity, so the dialog
            // update runs on the main thread even when called from a background task.
            handler.post(new LoadCompleteRunnable(this, item, metadata));
        }
    }

    /**
     * Forget the finished or cancelled track info load, so that a rotation does not restart it
     */
    void resetTrackInfo() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * Show the next track info from its top
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Name of the preferences that keep the shuffle and repeat modes of all screens
     */
    static String getStatePreferences() {
        return "com.ZalvoTro.NancyAjram.AudioActivity";
    }

    /**
     * Update the playlist mode indicator icon
     * to the current shuffle setting
     *
     * @param playlistMode             PlaylistMode to use, whether
     *                                 shuffle or sequential
     */
    void updateShuffleIndicator(PlaylistMode playlistMode) {
        final ImageView shuffleIndicator = (ImageView)
            findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // playlistMode must not be null, since switching on a null enum throws
            // NullPointerException; any mode other than SHUFFLE shows the "off" icon.
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Apply a new shuffle mode
     *
     * @param playlistMode         PlaylistMode to use, whether shuffle
     *                             or sequential
     * @param message              optional message to display in a toast or
     *                             null or "" to suppress
     */
    private void applyShuffleMode(PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            // The activity's playlist and the service's playlist are updated separately because
            // they can be different objects.
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
            // The service copy is shuffled only when it does not already share order with the
            // activity's playlist, which was just shuffled above, so a shared order is not
            // shuffled a second time.
            if (playlistMode == PlaylistMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update UI
        updateShuffleIndicator(playlistMode);

        // Save shuffle state in the activity shared preferences as well,
        // in case the music service goes away even though the activity
        // is still running
        final SharedPreferences settings = getSharedPreferences(
            "com.ZalvoTro.NancyAjram.AudioActivity", Context.MODE_PRIVATE);
        // Stored as the enum name; getPlaylistMode() reads it back with valueOf, so renaming a
        // PlaylistMode constant makes an older stored value throw IllegalArgumentException.
        if (settings != null) {
            final SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                // commit() writes synchronously before returning.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat mode indicator icon in the playlist mode
     * bar to the current repeat setting
     *
     * @param repeatMode             RepeatMode to use, whether
     *                               repeat off, repeat single track, or
     *                               repeat all tracks
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)
            findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Apply a new repeat mode
     *
     * @param repeatMode             RepeatMode to use, whether
     *                               repeat off, repeat single track, or
     *                               repeat all tracks
     * @param message                optional message to display in a toast or
     *                               null or "" to suppress
     */
    private void applyRepeatMode(RepeatMode repeatMode, String message) {

        // Stop repeating or start repeating
        if (audioService != null) {
            // The service is updated even when the activity has no playlist, so repeat applies to
            // whatever it is playing.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Update UI
        updateRepeatIndicator(repeatMode);

        // Save repeat state in the activity shared
        // preferences as well, in case the music
        // service goes away even though the activity is still running
        final SharedPreferences settings = getSharedPreferences(
            "com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                // Read back with RepeatMode.valueOf in getRepeatMode(), so the stored name must
                // match an existing constant.
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the play or pause buttons in the player user interface
     *
     * @param isPlaying             whether to assume we are playing (if
     *                              connected)
     */
    void updatePlayButtons(boolean isPlaying) {
        // isPlaying is honoured only when the service plays this activity's playlist; otherwise
        // the play button shows even if the service is playing something else.
        final boolean connected = isPlaying && isPlayingThisPlaylist();

        // If a track is playing, hide the play button, else show it
        if (playButton == null) {
            // Looked up lazily because the controls come from a ViewStub inflated in onCreate.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (connected) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // If a track isn't playing, hide the pause button, else show it
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (connected) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return true if the cache service has a cached copy of the file
     *
     * @param file                     file of the track
     * @return                         true if the cached file exists
     */
    boolean isCached(String file) {
        // Null or empty file names are never reported as cached, and the answer is false while the
        // cache service is not bound, even if the file is on disk.
        return cacheService != null && file != null && file.length() > 0 &&
            new File(cacheService.getFilePath(file)).exists();
    }

    /**
     * Check whether the text differs from the last fetched page
     *
     * @param text                     file of the track
     * @return                         true if the text is not null and differs
     */
    boolean isDifferentTrack(String text) {
        // Compares against lastHtml, the file whose page was last fetched; a null text counts as
        // not different, so no fetch is started for it.
        return text != null && !text.equals(lastHtml);
    }

    /**
     * Play a track
     *
     * @param position							audio item
     * 												position
     */
    void playTrack(int position) {

        // Set the new track index in the playlist
        if (playlist != null) {
            // position indexes both the playlist and the list adapter, so the adapter must list
            // playlist items in order from position 0. The adapter must already be set, which
            // bindListAdapter does.
            playlist.setCurrentIndex(position);
        }

        // Get the item from the activity's list adapter
        final AudioItem item = (AudioItem) getListAdapter().getItem(position);

        if (item != null && audioService != null) {

        	// Set playlist in the playback service
            audioService.setPlaylist(playlist);
            audioService.update();
            audioService.setAutoResume(false);

        	// Start track playing at a particular position in the service start intent
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

            // setPlaylist above must come first so that TRACK_INDEX refers to this playlist and
            // not to whatever the service held before.
            playIntent.putExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX", position);
            
            startService(playIntent);

            // Look up the track title view again on the next update
            trackTitleView = null;

            // Bind to service to hear broadcast messages
            if (!serviceBound) {
                // bindRequested is set before binding so onStart does not issue a second bind
                // while this one is pending; when already bound, the seek bar is refreshed at
                // once.
                bindRequested = true;
                bindService(playIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Give the music service the new playlist, keeping its current track
     *
     * @param newPlaylist                 playlist to hand to the service
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the service a reloaded or expanded playlist while keeping it on the track it is
        // currently playing.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service's playlist is a different playlist altogether (not isSamePlaylist), the
                // method returns without giving the service the new list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one pointing at an item other than the service's current
                    // item, cannot be trusted; the current item is then looked up in the new list,
                    // first as an item and then by file name.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            // Example: a track at index 3 in the old list and index 5 in the new
                            // one leaves the new list's current index at 5.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A track not found (-1) leaves the new playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service had a playlist, including when
                // it already equals this activity's playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }

            // Also reached when the service had no playlist at all, so the new list becomes the
            // service's first playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.update();
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast is reused, so quick successive messages replace the text instead of
            // queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Return the ringtone type string for the RingtoneManager type constant
     *
     * @param type                          ringtone type constant
     */
    private String ringtoneTypeName(int type) {
        String name = null;

        // Any other type throws IllegalArgumentException; callers in this class pass only the
        // three RingtoneManager constants.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Set total playing time label
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Set current playing time label
     */
    final void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Expand the playlist
     */
    final void expandPlaylist() {

        // The playlist travels to the manager through a static field, not the intent, so
        // setPlaylist must run before startService. The result arrives as PLAYLIST_EXPANDED or an
        // ERROR with ERROR_EXPANDING, and both hide the spinner.
        final Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio119509_PlaylistManager.class);

        // Build the playlist to expand with the current modes
        final Playlist newPlaylist = new PlaylistBuilder(this).
            setId(PLAYLIST_NAME + "/" + PLAYLIST_ID).
            setSource(PlaylistSource.AUTOMATIC).
            setPlaylistMode(getPlaylistMode()).
            setRepeatMode(getRepeatMode()).
            setOwnerClass(getClass().getName()).
            build();

        if (newPlaylist != null) {
            // Set the static playlist field so the playlist manager can access it
            Audio119509_PlaylistManager.setCurrentPlaylist(newPlaylist);

            // Get resource IDs of data to be expanded
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio119509_track_files);
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio119509_track_titles);
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio119509_track_descriptions);
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio119509_track_types);

            // Save the expanded playlist as JSON
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // Asks the manager to write the result to PLAYLIST_FILENAME, so the next start can
            // load it instead of expanding again.
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Show "loading" indicator
            showRefreshSpinner();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            // On failure the list is bound to the current playlist field, whatever it holds.
            bindListAdapter(getListView());
        }
    }

    /**
     * Set the current track title in the top status area
     */
    final void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can still
        // restore the title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Return the repeat mode saved in the activity's shared preferences,
     * or the playlist's setting, or the music service's setting
     *
     * @return                         RepeatMode
     */
    final RepeatMode getRepeatMode() {
        RepeatMode state = null;
        final SharedPreferences settings = getSharedPreferences(
            "com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);

        // Get activity preferences
        if (settings != null) {
            // The stored name defaults to OFF and valueOf never returns null (it throws on unknown
            // names), so the fallbacks below run only when no preferences object is returned.
            state = RepeatMode.valueOf(settings.getString(
                "REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (state == null) {

            // Get playlist preference
            if (playlist != null) {
                state = playlist.getRepeatMode();
            } else {

                // Get music service preference
                if (audioService != null) {
                    state = audioService.getRepeatMode();
                }

                // Set default preference
                else {
                    state = RepeatMode.OFF;
                }
            }
        }

        return state;
    }

    /**
     * Return the playlist mode saved in the activity's shared preferences,
     * or the playlist's setting, or the music service's setting
     *
     * @return                         PlaylistMode
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode state = null;
        final SharedPreferences settings = getSharedPreferences(
            "com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);

        // Get activity preferences
        if (settings != null) {
            // Same pattern as getRepeatMode: defaults to SEQUENTIAL, and the playlist and service
            // fallbacks run only without a preferences object.
            state = PlaylistMode.valueOf(settings.getString(
                "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (state == null) {

            // Get playlist preference
            if (playlist != null) {
                state = playlist.getPlaylistMode();
            } else {

                // Get music service preference
                if (audioService != null) {
                    state = audioService.getPlaylistMode();
                }

                // Set default preference
                else {
                    state = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return state;
    }

    /**
     * Save activity preferences
     */
    void savePosition() {
        // Save the position in the list so we can redisplay it
        // (restored in bindListAdapter())
        final int index = getListView().getFirstVisiblePosition();
        // top is the pixel offset of the first visible row from the list top, negative when that
        // row is partly scrolled off; an empty list saves 0.
        int top = 0;
        final View listV = getListView().getChildAt(0);
        if (listV == null) {
            top = 0;
        } else
            top = listV.getTop();

        // Save current position preferences
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                edit.putInt("listTop", top);

                // Save current player state and track if a playlist is found
                if (playlist != null) {
                    // getPlayerState() must not be null here, since name() is called on it.
                    edit.putString("playerState", playlist.getPlayerState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                edit.commit();
            }
        }
    }

    /**
     * Return true if the music service and this activity are both playing
     * the same playlist
     *
     * @return                         true if the music service and this
     *                                 activity are both playing the playlist
     */
    final boolean isPlayingThisPlaylist() {
        // False whenever the service is not bound, which also silences AudioServiceReceiver and
        // keeps the seek bar disabled.
        return audioService != null &&
            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasCellularPhone() {
        final TelephonyManager manager = (TelephonyManager)
            getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so the ringtone option stays
        // available when the device cannot be queried.
        return (manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Return a share intent for the current track
     *
     * @return                            Intent
     */
    private Intent createShareIntent() {
        // The text comes from the first available source: the service's now-playing text, else the
        // playlist's current track, else the theme name.
        String currentTrack = "";

        // Choose the music service's now-playing text
        if (audioService != null && audioService.hasTrack()) {
            final String title = audioService.getNowPlayingText();

            // The service's own "no track" text is treated as no title; the file may still be
            // appended, so the text can consist of the file name alone.
            if (title != null && title.length() > 0 &&
                !title.equals(getString(R.string.no_track))) {
                currentTrack = getString(R.string.listening_to, title);
            }

            // Append the file if need be
            final AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShowUri()) {
                if (currentTrack.length() > 0) {
                    currentTrack += " ";
                }

                currentTrack += item.getUri();
            }
        } else {
            // Choose the playlist's current track
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                final AudioItem item = playlist.getCurrentItem();
                currentTrack = buildTrackLabel(item);
            }
        }

        // Choose placeholder title
        if (currentTrack.length() == 0) {
            // Used when neither the service nor the playlist yields any text.
            currentTrack = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeIndex));
        }

        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrack);
        return shareIntent;
    }

    /**
     * Place an indeterminate progress bar on the right of the options menu bar
     */
    private void showRefreshSpinner() {
        // The refresh item exists only after onCreateOptionsMenu; until then progressSpinning
        // records the request, and onCreateOptionsMenu shows the spinner later.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressSpinning = false;
        } else {
            progressSpinning = true;
        }
    }

    /**
     * Return an options menu bar to the "refresh" icon
     */
    final void hideRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Cleared even without a menu item, so a deferred spinner is cancelled as well.
        progressSpinning = false;
    }

    /**
     * Update the seek bar and current track time
     */
    final void updateSeekBar() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service plays this activity's playlist; in every
            // other case it is disabled and left as it is.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max and progress use the same units from the service, so position and
                    // duration stay comparable.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update progress bar if a valid position
                    final int position = audioService.getPosition();
                    // -1 means the position is unknown; the bar and the label then show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update the total track time if a valid position
                    final int duration = audioService.getDuration();
                    // -1 means the duration is unknown, shown as "0:00".
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Restart timer only if playing
                    if (audioService.isPlaying()) {
                        // Reposted one second later only while the service is playing, so paused
                        // or stopped tracks get no further timed updates from here.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
                updatePlayButtons(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Save the playlist to the device
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.action.SAVE",
            null, this, Audio119509_PlaylistManager.class);

        // Send the playlist to save to the static field
        Audio119509_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Handle the hardware Back key to exit.
     */
    @Override
    public void onBackPressed() {

        LifecycleHelper.onBackPressed(this);

        // Do default hardware Back key processing
        super.onBackPressed();

    }

    /*
     * Implement the OnClickListener callback
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            // Handle track button clicks
            if (id == R.id.play) {
                // Handle "play" click
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so TRACK_INDEX
                    // indexes into it; the current index is passed as it is, even -1 when no track
                    // is current.
                    audioService.setPlaylist(playlist);
                    audioService.update();
                    final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    // Start the current track
                    intent.putExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);

                    // Same PLAYER_TYPE value of 0 that onStart uses for its bind intent.
                    intent.putExtra("com.ZalvoTro.NancyAjram.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (id == R.id.pause) {
                // Handle "pause" click
                if (audioService != null) {

                    // Start service for pause
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Handle "stop" click
                if (audioService != null) {

                    // Start service for stop
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Handle "prev" click
                if (isPlayingThisPlaylist()) {
                    // If our activity is playing the music service's
                    // list, just go back to the previous track
                    startService(new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // When the service is on another playlist, prev and next only move this
                    // playlist's current track and nothing starts playing.
                    playlist.previous();

                    // Notify the list adapter that the current track may
                    // have changed
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Handle "next" click
                if (isPlayingThisPlaylist()) {
                    // If our activity is playing the music service's list,
                    // just advance to the next track
                    startService(new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(TrackAdvance.MANUAL);

                    // Notify the list adapter that the current track may
                    // have changed
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }

            // Handle shuffle indicator click (if any)
            else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as shuffled, so the click switches back to
                // sequential.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    // Turn on shuffle
                    applyShuffleMode(PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn off shuffle
                    applyShuffleMode(PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }

            // Handle repeat indicator click
            else if (id == R.id.indicator_repeat_box) {

                // Cycle between repeat-related modes
                final RepeatMode repeatMode = getRepeatMode();

                // Each click cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*
     * Handle context menu item selection
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean processed = false;
        // The item ID holds the list position set in onCreateContextMenu; -1 marks an item not
        // added there, which goes to the superclass.
        int position = item.getItemId();

        if (position != -1) {

            // Convert list item ID to playlist position
            position += listOffset;

            // Handle item selection
            switch (item.getGroupId()) {

                // Ringtone
                case CONTEXT_MENU_SET_RINGTONE_GROUP:
                    // Marked as processed even when the feature is disabled, so the selection is
                    // consumed without effect.
                    processed = true;
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                // Notification sound
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP:
                    processed = true;
                    if (notificationEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                // Alarm sound
                case CONTEXT_MENU_SET_ALARM_SOUND_GROUP:
                    processed = true;
                    if (alarmEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Share
                case CONTEXT_MENU_SHARE_GROUP:
                    processed = true;
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                final String currentTrack = buildTrackLabel(track);
                                final String text;
                                if (currentTrack.length() == 0) {
                                    // An empty label falls back to the theme name, like
                                    // createShareIntent.
                                    text = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeIndex));
                                } else {
                                    text = currentTrack;
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Track info
                case CONTEXT_MENU_TRACK_INFO_GROUP:
                    processed = true;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.getTrackType().isLiveStream();

                            // Load the info for this item in the dialog
                            pendingItem = track;
                            // The load starts in onPrepareDialog for LOAD_INFO_DIALOG, which reads
                            // pendingItem, so it must be set before showDialog.
                            showDialog(LOAD_INFO_DIALOG);
                        }
                    }

                    break;

                // Download with auto-play
                case CONTEXT_MENU_DOWNLOAD_AUTOPLAY_GROUP:
                    processed = true;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);

                        // Live streams cannot be downloaded
                        if (track != null &&
                            track.isDownloadable() &&
                            !(track.getTrackType().isLiveStream())) {

                            // Use cache service to download
                            if (cacheService != null) {
                                cacheService.download(track.getUri(), false, true);
                            } else {
                                // Without a bound cache service the same request goes to
                                // AudioCacheService as a DOWNLOAD intent carrying the file and the
                                // auto-play flag.
                                final Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Download without auto-play
                case CONTEXT_MENU_DOWNLOAD_GROUP:
                    processed = true;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);

                        // Live streams cannot be downloaded
                        if (track != null &&
                            track.isDownloadable() &&
                            !(track.getTrackType().isLiveStream())) {

                            // Use cache service to download
                            if (cacheService != null) {
                                cacheService.download(track.getUri(), false, false);
                            } else {
                                final Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Remove download
                case CONTEXT_MENU_DELETE_DOWNLOAD_GROUP:
                    processed = true;
                    // Removing a download needs a bound cache service; there is no intent
                    // fallback, so nothing happens without it.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.getUri());
                        }
                    }
                    break;

                // Play within context menu
                case CONTEXT_MENU_PLAY_GROUP:
                    processed = true;
                    playTrack(position);
                    break;

                // Download and play within context menu
                case CONTEXT_MENU_DOWNLOAD_PLAY_GROUP:
                    processed = true;
                    // Handled exactly like the plain play group.
                    playTrack(position);
                    break;

                // Pause within context menu
                case CONTEXT_MENU_DOWNLOAD_PAUSE_GROUP:
                    processed = true;
                    // Acts only when the service plays this playlist and the chosen row is its
                    // current track; otherwise the item is consumed without effect.
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {

                        audioService.update();
                        audioService.setAutoResume(false);

                        // Pause service (by starting intent for pause)
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }

                    break;

                // Stop within context menu
                case CONTEXT_MENU_DOWNLOAD_STOP_GROUP:
                    processed = true;
                    if (audioService != null &&
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {

                        audioService.update();
                        audioService.setAutoResume(false);

                        // Stop service (by starting intent for stop)
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }

                    break;

                // Reset/resume position within context menu
                case CONTEXT_MENU_RESET_RESUME_GROUP:
                    processed = true;
                    if (audioService != null &&
                        playlist != null) {
                        // In both branches the cache service's saved position for the file is set
                        // to 0; the first branch also moves the playing service to 0.
                        boolean resetResume = false;

                        // Reset music service
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            audioService.update();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String filename = playlist.getUri(position);
                                cacheService.setPosition(filename, 0);
                            }

                            resetResume = true;
                        } else if (cacheService != null) {

                            // Reset cache service
                            String filename = playlist.getUri(position);
                            cacheService.setPosition(filename, 0);

                            resetResume = true;
                        }

                        // Update download status display
                        if (resetResume) {
                            final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Delete cached file
                case CONTEXT_MENU_DELETE_GROUP:
                    processed = true;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.getUri());
                            } else {
                                final Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", track.getUri());

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups are left to the superclass.
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Create the activity window
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.audio_list);

        // Inflate the audio controls
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep their own root id, and their child views
            // (play, pause, seek bar) become reachable through findViewById.
            viewStub.setInflatedId(ViewStub.NO_ID);
            final View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            } else {

                // Set the track title color
                final TextView trackTitle = (TextView)
                    controlsView.findViewById(R.id.track_title);

                if (trackTitle != null) {
                    try {
                        // If the colour fails to parse, the layout's text colour is kept.
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Leave text color unchanged on error
                    }
                }
            }
        }

        // Misc controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle indicator (if any)
        final View shuffleControl = findViewById(R.id.indicator_shuffle_box);
        if (shuffleControl != null) {
            shuffleControl.setOnClickListener(this);
        }

        // Repeat indicator
        final View repeatControl = findViewById(R.id.indicator_repeat_box);
        if (repeatControl != null) {
            repeatControl.setOnClickListener(this);
        }

        // Get the theme if not yet known
        if (themeIndex == -1) {
            // -1 means the theme index is not yet known.
            themeIndex = ActionBarHelper.getThemeId(this);
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.configureActionBar(actionBar, false, themeHelper.getTheme(this, "classic"));

            // Theme support
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        final ListView listView = getListView();

        // Register the list view for a context menu
        registerForContextMenu(listView);

        // Set the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadInto(
                backgroundImage,
                getResources(),
                R.drawable.audio119509_background_image);
        }

        // Frost the background to improve readability
        final View dimmingView = findViewById(R.id.background_frosting);
        if (dimmingView != null) {
            // ARGB value: alpha 0x7f (127 of 255, about half) over the dark gray 0x333333.
            dimmingView.setBackgroundColor(0x7f333333);
        }

        // Restore the track info state
        boolean gettingInfo = false;
        if (savedInstanceState != null) {

            // These keys must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The file whose page was last fetched
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track info load was in progress at rotation;
            // gettingInfo then forces a fresh playlist load with maxAge 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }

            // Track info screen string values
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Y scroll position for track info screen on rotation
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Options menu progress spinner or "refresh" icon
            progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Whether to ever have a refresh button
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Whether the playlist is expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Synchronize with the music service only on a fresh start
        needsSync = savedInstanceState == null;

        // If the playlist manager has no playlist yet, load or build one
        if (!Audio119509_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check for possibly expandable playlist
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio119509_track_types,
                R.array.Audio119509_track_files);

            // Load the saved playlist if the playlist is expandable
            if (playlistExpandable) {

                // An expandable playlist always gets the refresh action in the options menu.
                needRefreshAction = true;

                final long maxAge;
                if (showingTrackInfo || gettingInfo) {
                    maxAge = 0; // Expire immediately
                } else {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, well within int range before widening
                    // to long.
                    maxAge = 1000 * 60 * 60 * 24; // One day
                }

                loadPlaylist(maxAge);
            } else {

                // Cannot expand playlist
                // Create playlist from the resource arrays
                // Built directly from the resource arrays; the id matches the one used in
                // expandPlaylist.
                playlist = new PlaylistBuilder(this).
                    setId("Audio119509/playlist_575992_605300_119509").
                    addTracksFromResources(this, R.array.Audio119509_track_files,
                        R.array.Audio119509_track_titles,
                        R.array.Audio119509_track_descriptions,
                        R.array.Audio119509_track_types).
                    setSource(PlaylistSource.AUTOMATIC).
                    setPlaylistMode(getPlaylistMode()).
                    setRepeatMode(getRepeatMode()).
                    setOwnerClass(getClass().getName()).
                    build();

                // No manager broadcast follows this path, so the list is bound right away.
                bindListAdapter(listView);
            }
        } else {

            // Keep the manager's playlist
            // Used to redisplay the "refresh" icon or
            // the "refreshing" spinner after screen rotation, if needed
            if (savedInstanceState == null) {
                // Only on a fresh start; after rotation these flags come from the saved state.
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio119509_track_types,
                    R.array.Audio119509_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again if the manager is still working, e.g. after a rotation
            // during expansion.
            if (Audio119509_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Set the music as the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this,
            (LinearLayout) findViewById(R.id.contentLayout));

        ScreenHelper.setup(this);

        // Note the current rotation of the screen
        final WindowManager wm = (WindowManager)
            getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /*
     * Handle create of a context menu item
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast assumes the menu was requested for the list view registered in onCreate.
        final AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Convert position to playlist index
        int position = info.position + listOffset;

        // Show menu details for any item in playlist
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = null;

            // Set the header's caption to the track name
            item = playlist.getItem(position);
            if (item != null) {
                // Only the track info item depends on a non-null item; the sound and share items
                // are added in either case.
                menu.setHeaderTitle(item.getTitle());
                menu.add(
                    CONTEXT_MENU_TRACK_INFO_GROUP,
                    info.position, // Item ID
                    0, // order
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is hidden on devices without a phone radio, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(
                    CONTEXT_MENU_SET_RINGTONE_GROUP,
                    info.position, // Item ID
                    0, // order
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(
                    CONTEXT_MENU_SET_NOTIFICATION_SOUND_GROUP,
                    info.position, // Item ID
                    0, // order
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(
                    CONTEXT_MENU_SET_ALARM_SOUND_GROUP,
                    info.position, // Item ID
                    0, // order
                    R.string.audio_context_menu_alarm_sound);
            }

            // Show "Share" item
            if (shareEnabled) {
                menu.add(
                    CONTEXT_MENU_SHARE_GROUP,
                    info.position, // Item ID
                    0, // Order
                    R.string.audio_context_menu_share);
            }
        }

    }

    /*
     * Create the About, track info and loading dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final LayoutInflater inflater;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {

            // Dialog with "About" information
            case HELP_DIALOG:
                dialog = AboutDialogHelper.createAboutDialog(this);
                break;

            // Screen with track info and "OK" button dismiss
            case TRACK_INFO_DIALOG:
                inflater = LayoutInflater.from(this);
                // Inflated with no parent and kept in trackInfoView; onPrepareDialog fills it
                // every time the dialog is shown, while this method runs only once per dialog id.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder.setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new OnClickStopListener(this)).
                    setOnCancelListener(new OnCancelStopListener(this));
                dialog = builder.create();
                break;

            // Loading screen with rotating icon
            case LOAD_INFO_DIALOG:

                // Dialog box with "getting track info"
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // CancelTrackLoadListener handles cancelling the loading dialog.
                progress.setOnCancelListener(new CancelTrackLoadListener(this));
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /*
     * Create the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove share menu
        // or initialize share action provider
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider provider = (ShareActionProvider)
                    (shareItem.getActionProvider());

                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");

                    // Set default sharing intent
                    final Intent shareIntent = createShareIntent();
                    // The share text is computed when the menu is created and is not refreshed
                    // here when the track changes.
                    provider.setShareIntent(shareIntent);
                }
            }
        }

        // The default items are appended after the audio items; R.id.refresh must come from one of
        // these two menus for findItem.
        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // If there is a pending refresh spinner to show, do it now
            if (progressSpinning) {
                // Replays a spinner requested before the menu existed.
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        // Cancel active query if any
        if (currentTask != null) {
            // Cancelled so a late result does not act on the destroyed activity; pendingItem is
            // dropped for the same reason.
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        if (backgroundImage != null) {
            // Drops the drawables so the destroyed activity's view no longer holds the background
            // image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final int index = position + listOffset;
        // A negative index, possible only with a negative listOffset, is ignored.
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /*
     * Handle a click on an item in the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = true;

        switch (item.getItemId()) {

            // Stop service (by starting intent for stop)
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                break;

            // Start refresh
            case R.id.refresh:
                // Save list position
                savePosition();
                expandPlaylist();
                break;

            // Share currently-playing track
            case R.id.share:
                startActivity(createShareIntent());
                break;

            // Set shuffle mode to on
            case R.id.shuffle_mode_on:
                applyShuffleMode(PlaylistMode.SHUFFLE, null);
                // handled stays false after the mode is applied, so ActionBarHelper.handleMenuItem
                // and the superclass also see the item.
                handled = false;
                break;

            // Set shuffle mode to off
            case R.id.shuffle_mode_off:
                applyShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through to the helpers
                // below.
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;


            // Jump to currently playing track
            case R.id.goto_current_track:
                // Selects the row of the track the service plays from this playlist, else shows the
                // "no current track" message.
                if (isPlayingThisPlaylist() && !audioService.isStopped())
                    getListView().setSelection(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // Test for other, custom commands like 'help'
        if (!handled) {
            // Items this activity does not own, such as help, are passed to ActionBarHelper first
            // and then to the superclass.
            handled = ActionBarHelper.handleMenuItem(this, item);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        // Save the position in the list so we can redisplay it
        // (restored in bindListAdapter())
        savePosition();

        // Reset on every pause; onRetainNonConfigurationInstance sets it to true later during a
        // configuration change.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Filled in only while showingTrackInfo is true; for each field, an empty value hides
            // its heading, divider line and text with GONE.
            if (showingTrackInfo && trackInfoView != null) {

                // Title, or a placeholder if none
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the "no title" placeholder.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Show description in the scrollView only if present
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the saved position
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known.
                            scrollView.
                                post(new ScrollToPositionTask(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == LOAD_INFO_DIALOG) {
            // Runs each time the loading dialog is shown: live streams fetch a page, assets read
            // local metadata, and anything else loads remote metadata.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live stream
                if (item.getTrackType().isLiveStream()) {
                    // Fetch the page only if not fetched before
                    if (isDifferentTrack(item.getUri())) {
                        // A page is fetched only for a file other than lastHtml; the same file
                        // shows the info at once with empty metadata.
                        pendingItem = item;

                        // Start asynchronous task to load the page
                        final TrackErrorHandler listener =
                            new TrackErrorHandler(this, item);

                        final HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        // Kept in currentTask so onDestroy can cancel it.
                        currentTask = htmlTask;

                        // Load web page in background thread
                        htmlTask.execute(item.getUri());

                    } else {
                        // Show the track info immediately
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Show metadata in dialog
                    // (save pending item so we can show it after rotation
                    // if needed)
                    pendingItem = item;

                    final TrackInfoLoadedHandler listener = new TrackInfoLoadedHandler(this, item);

                    // If an asset file, read its metadata
                    if (item.isAsset()) {
                        final MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                        currentTask = metadataTask;

                        // Load metadata in background thread or show "not found"
                        try {

                            // Get path in the assets folder
                            String path = item.getUri();
                            // Example: folder "audio" and file "a.mp3" give the asset path
                            // "audio/a.mp3". A playlist still loading gives no folder, and the
                            // asset is then not found.
                            final String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }

                            // openFd throws IOException for a missing asset and also for an asset
                            // stored compressed in the package.
                            metadataTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Both are cleared so a rotation does not retry the failed load; the
                            // fallback task shows the info without metadata.
                            currentTask = null;
                            pendingItem = null;

                            // File not found (probably)
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {

                        // Load remote metadata
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        currentTask = remoteTask;

                        remoteTask.execute(item.getUri());
                    }
                }
            } else {
                // No item to get info for
                if (handler != null) {
                    // Reached when the dialog is shown with no pending item, e.g. after
                    // showTrackInfo has already cleared it.
                    handler.post(new ShowTrackInfoFailedTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show currently selected shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                // Each time the menu is shown, the radio item matching the stored mode is checked.
                final PlaylistMode playlistMode = getPlaylistMode();

                final MenuItem item = subMenu.findItem(
                    playlistMode == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Show currently selected repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                final RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatId = R.id.repeat_mode_off;
                }

                final MenuItem item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: status EXPANDED expands again,
        // SAVED reloads a copy up to one day old (86,400,000 ms), and any other status does
        // nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            // Expand or reload the playlist depending on its status
            final PlaylistStatus playlistStatus = Audio119509_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load saved playlist up to one day old
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /*
     * Restore activity instance state
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Runs between onStart and onResume; the saved list state is applied in onResume.
        super.onRestoreInstanceState(state);

        // Restore list state
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore list state
        if (listState != null) {
            // Cleared after use so later resumes do not jump back to this old scroll state.
            getListView().onRestoreInstanceState(listState);

            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {

        // Note that a configuration change is actually happening
        configChanging = true;

        return super.onRetainNonConfigurationInstance();
    }

    /*
     * Save activity instance state
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save list state
        listState = getListView().onSaveInstanceState();
        // Also kept in the field, so a resume of this same instance reapplies it.
        state.putParcelable("listState", listState);

        // Save pending metadata query in case screen rotates
        if (pendingItem != null) {
            // Written only while a load is pending; onCreate treats its presence as "load in
            // progress".
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save the file whose page was last fetched
        state.putString("LastBad7Html", lastHtml);

        // True if showing track info screen
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Saved Y scroll position on screen rotation
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // Read from the live view; without one, the last known scroll position is kept.
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Strings for the track info screen
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Whether a menu item spinner should be shown
        state.putBoolean("StartProgressWhenActionReady", progressSpinning);

        // Whether to ever have a refresh button
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        // Whether the playlist is expandable
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        // Make sure the theme is applied, in case it changed
        ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);

        // Get the player type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service

        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind until this one connects or onStop unbinds.
            bindRequested = true;
            final Intent intent = new Intent(
                "com.ZalvoTro.NancyAjram.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra("com.ZalvoTro.NancyAjram.extra.PLAYER_TYPE", 0);


            // BIND_AUTO_CREATE creates the service if needed; a bound intent reaches onBind only,
            // not onStartCommand.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Get updates from audio service
        if (serviceReceiver == null) {

            // Create filter for service broadcasts
            final IntentFilter filter = new IntentFilter(
                "com.ZalvoTro.NancyAjram.broadcast.STATE_CHANGED");

            // These actions must match the ones AudioServiceReceiver checks.
            filter.addAction("com.ZalvoTro.NancyAjram.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZalvoTro.NancyAjram.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZalvoTro.NancyAjram.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZalvoTro.NancyAjram.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver for service messages
            serviceReceiver = new Audio119509_AudioServiceReceiver(this);

            if (serviceReceiver != null)
                registerReceiver(serviceReceiver, filter);
        }

        // Pass messages from the ringtone feature
        if (ringtoneReceiver == null) {
            // Create filter for ringtone broadcasts
            final IntentFilter filter = new IntentFilter(
                "com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_SET");

            // RINGTONE_SET and ERROR are the two actions SetRingtoneReceiver tests.
            filter.addAction("com.ZalvoTro.NancyAjram.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver for ringtone messages
            ringtoneReceiver = new Audio119509_SetRingtoneReceiver(this);

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Pass messages from the playlist manager
        if (playlistManagerReceiver == null) {
            // Create filter for playlist manager broadcasts
            final IntentFilter filter = new IntentFilter(
                "com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_LOADED");

            // Must list every action PlaylistManagerReceiver handles, including NOT_LOADED, which
            // triggers expansion.
            filter.addAction("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver for playlist manager messages
            playlistManagerReceiver = new Audio119509_PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Without a service this only disables the seek bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if the playlist manager has not saved it
        if (playlistExpandable && !Audio119509_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the background task
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind from service (if bound)
        if (serviceBound) {
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (serviceReceiver != null) {
            // Each receiver is registered in onStart and unregistered here exactly once;
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered.
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Set to null so the views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressSpinning, so a spinner pending at stop is not replayed by the next
        // menu.
        hideRefreshSpinner();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do when the user leaves the activity
    }
}
