/*
 * Runs a screen that lists a fixed set of audio tracks, lets the user play, pause, seek, shuffle
 * and repeat them, and shows per-track info in a dialog. Playback happens in a bound AudioService,
 * and the screen only mirrors its state. STATE_CHANGED, POSITION_CHANGED and similar broadcasts
 * drive the controls through AudioServiceReceiver, while PositionUpdater and ProgressController
 * poll the position and blink the time label. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded or expanded by Audio119534_PlaylistManager; that
 * manager answers by broadcast to PlaylistManagerReceiver, which reconciles the new playlist with
 * the one the service holds. Shuffle and repeat choices live in the shared preferences file
 * "com.ZalvoTro.NancyAjram.AudioActivity" and are pushed onto both playlists. Binding and receiver
 * registration happen in onStart and are undone in onStop, so every receiver and the service
 * reference only work between those two calls.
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
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio119534 extends SherlockListActivity implements View.OnClickListener {

    /**
     * One static helper shared by every instance of this screen; onCreate asks it for the
     * "classic" theme when configuring the action bar.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    private static boolean debugEnabled = true;

    /**
     * Holds the background drawable loaded in onCreate; onDestroy clears both drawables and drops
     * the reference.
     */
    private ImageView backgroundImage;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Uri of the last live stream whose status fetch ended with code -3 or -1; onPrepareDialog
     * skips a new fetch for that uri. It is saved under the bundle key "LastBad7Html". Being
     * volatile, a write from any thread is seen by the next read on another.
     */
    volatile String lastTrackInfoHtml;

    /**
     * True while the track info dialog (id 2) should show filled fields. The runnables and
     * FileInfoListener set it, the OK and cancel listeners clear it, and it survives recreation
     * through the saved bundle.
     */
    boolean showingTrackInfo;
    
    /**
     * Texts shown by dialog 2; onPrepareDialog hides the heading, divider and text of any section
     * whose value is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription, trackInfoShoutcast;

    /**
     * Vertical scroll offset of the track info scroll view, read in onSaveInstanceState and
     * applied after layout by ScrollRestoreRunnable; new info resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched. It is set before showDialog(3) and consumed in
     * onPrepareDialog, and when it is non-null in a saved bundle onCreate treats the start as
     * restoring track info.
     */
    AudioItem pendingTrackItem;

    /**
     * Task running the current info fetch, so the progress dialog's cancel listener and onDestroy
     * can cancel it; completion paths set it back to null.
     */
    InfoTask trackInfoTask;

    /**
     * Play and pause buttons are looked up lazily and exactly one of them is visible at a time, as
     * updatePlayPauseButtons decides.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Remembers that showProgress was called before the refresh menu item existed;
     * onCreateOptionsMenu applies the spinner once the item is found.
     */
    private boolean progressPending;

    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * True when the track resources describe a playlist that must be expanded by the playlist
     * manager rather than built directly; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Refresh action item from the options menu, or null before the menu is built or when refresh
     * was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Added to a list position to get a playlist index in the click and context menu handlers;
     * with its default of 0 the two are equal.
     */
    private int listOffset;

    /**
     * This screen's playlist. It may be replaced by the manager's current playlist on load or
     * expand, or by the service's own copy when the two are the same playlist.
     */
    Playlist playlist;

    /**
     * Connection used for every bind to AudioService; the same object is passed to unbindService
     * in onStop.
     */
    private ServiceConnection audioConnection = new AudioConnection(this);

    /**
     * List view state saved by onSaveInstanceState, held from onRestoreInstanceState until
     * onResume applies it and clears it.
     */
    private Parcelable listState;

    /**
     * Player type read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set by AudioConnection on connect and cleared on disconnect or in onStop; while true,
     * playTrack skips binding and refreshes the controls directly.
     */
    boolean serviceBound = false;

    /**
     * Marks a bind already in flight so onStart and playTrack do not request a second one before
     * onServiceConnected runs; onStop clears it with serviceBound.
     */
    private boolean serviceBindRequested = false;

	/**
	 * The seek bar and the two time labels are looked up lazily. onStop nulls seekBar, so a later
	 * broadcast or updatePlaybackUi looks it up again.
	 */
	SeekBar seekBar;

	TextView currentTimeView;

	private TextView totalTimeView;

    /**
     * Cached title view. playTrack and onStop null it, and updatePlaybackUi writes the service's
     * now-playing text only while it is null, so the title is refreshed once after each of those.
     */
    private TextView trackTitleView;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks keep onStart from registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption in onStop when set.
     */
    private MetadataLoadTask metadataTask;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * True only for a launch without a saved bundle. restoreListState uses it for a one-time
     * autoplay check and clears it once both the playlist and the service are present.
     */
    boolean initialSyncPending;

    /**
     * Visibility the time label takes on the next blink tick; ProgressControllerCallback flips it
     * each run.
     */
    boolean blinkOn = false;

    /**
     * Service reference set in AudioConnection.onServiceConnected; nearly every control checks it
     * for null before use, and onDestroy drops it.
     */
    AudioService audioService;

    /**
     * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on groups 1 to 4.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When false the share action provider item is removed from the options menu.
     */
    private boolean shareProviderEnabled = true;

    CacheStore playlistTask;

    /**
     * Theme id resolved once in onCreate through ActionBarHelper; -1 means not yet resolved.
     */
    int themeId = -1;

    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a stop clears the title, and it is saved so the title survives recreation.
     */
    String statusText;

    /**
     * Connection to AudioCacheService; on connect it stores the service and queues the load of
     * this screen's cache file.
     */
    private ServiceConnection cacheConnection = new CacheConnection(this);

    /**
     * Bound cache service or null. When it is null, download and delete requests go out as
     * DOWNLOAD and DELETE intents instead.
     */
    AudioCacheService audioCacheService;

    boolean cacheBound;

    /**
     * A receiver whose onReceive takes no action for any intent.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio119534 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors AudioService broadcasts into the controls. It acts only while the service is playing
     * this screen's playlist, so playback started from another screen leaves these controls
     * unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        final Audio119534 activity;

        public AudioServiceReceiver(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The isServicePlayingPlaylist guard wraps every action below; with no bound service
            // or a different playlist, each broadcast is dropped.
            String action = intent.getAction();
            if (activity.isServicePlayingPlaylist()) {
                if ("com.ZalvoTro.NancyAjram.broadcast.STATE_CHANGED".equals(action)) {
                    String currentState = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.STATE");
                    // The STATE extra must name a PlayerState constant; valueOf throws for a null
                    // or unknown name.
                    switch (PlayerState.valueOf(currentState)) {
                    // Preparing shows the pause button even before audio starts, stops any pause
                    // blink, forces the time label visible in case a blink left it hidden, and
                    // resets the position to zero.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressController != null && activity.currentTimeView != null) {
                            activity.progressController.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls it and a stop
                        // can arrive before updatePlaybackUi runs again.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressController != null && activity.currentTimeView != null) {
                            activity.progressController.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it is the no_track text. For example, a
                        // title of "Listening to X" becomes empty, while the no_track text stays
                        // as it is.
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes seek bar range, times and title through
                        // updatePlaybackUi, which also starts the one-second position updates.
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressController != null && activity.currentTimeView != null) {
                            activity.progressController.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts progressController. Preparing, Stopped and Playing stop it.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressController != null) {
                            activity.progressController.startBlinking();
                        }
                        break;
                    }
                    // Every state change redraws the list so rows that depend on the service's
                    // state are drawn again.
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ZalvoTro.NancyAjram.broadcast.POSITION_CHANGED".equals(action)) {
                    if (activity.seekBar != null) {
                        // The position is used both as the seek bar progress and, formatted by
                        // TimeFormatter, as the current time text, so it shares units with the
                        // duration set as the bar's maximum.
                        int position = intent.getIntExtra("com.ZalvoTro.NancyAjram.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(position);
                        activity.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.ZalvoTro.NancyAjram.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String statusText = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text falls back to no_track. A non-empty text that
                    // arrives while the service is stopped is blanked unless the title already
                    // shows no_track, matching the Stopped case above.
                    if (statusText == null || statusText.length() == 0) {
                        statusText = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null) {
                        if (activity.audioService.getState() == PlayerState.Stopped) {
                            if (activity.statusText != null
                                    && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                    activity.setTrackTitle(statusText);
                } else if ("com.ZalvoTro.NancyAjram.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ZalvoTro.NancyAjram.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the current title as it is.
                    String errorMsg = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        activity.setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists produced by Audio119534_PlaylistManager. The manager hands the playlist
     * over through its static current-playlist holder, and the broadcast only signals which step
     * finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio119534 activity;

        public PlaylistManagerReceiver(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Computed before activity.playlist is replaced, so it tests whether the service held
            // no playlist or the screen's previous one.
            boolean shouldUpdateService = false;
            String action = intent.getAction();
            if ("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                shouldUpdateService = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null || activity.audioService
                                .getPlaylist().isSamePlaylist(activity.playlist));
                // The modes are read from preferences and pushed onto the loaded playlist, so the
                // stored user choice wins over whatever the loaded file carried.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode shuffleMode = activity.getPlaylistMode();
                Playlist playlist = Audio119534_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(shuffleMode);
                    // Reconciles the new playlist with the service's. The same object only takes
                    // over the player state; the same playlist in another object gets the
                    // service's current track position; a different playlist is left playing in
                    // the service.
                    if (activity.audioService != null && activity.playlist != null) {
                        Playlist newPlaylist = activity.playlist;
                        Playlist oldPlaylist = activity.audioService.getPlaylist();
                        boolean servicePlaylistKept = false;
                        if (oldPlaylist != null) {
                            Playlist.syncState();
                            if (oldPlaylist.equals(newPlaylist)) {
                                newPlaylist.setPlayerState(activity.audioService.getState());
                            } else if (oldPlaylist.isSamePlaylist(newPlaylist)) {
                                // The old index is kept when it still points at the service's
                                // current item. Otherwise the item is searched for in the new
                                // playlist, first by item and then by uri. For example, if the
                                // service plays item "b" and the new list is a, b, c, the index
                                // becomes 1.
                                int index = oldPlaylist.getCurrentIndex();
                                if ((index == -1) || !AudioItem.areEqual(oldPlaylist.getItem(index),
                                        activity.audioService.getCurrentItem())) {
                                    AudioItem currentItem = activity.audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        index = newPlaylist.indexOf(currentItem);
                                        if (index == -1) {
                                            index = newPlaylist.indexOfUri(currentItem.getUri());
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                // An index of -1 or out of range leaves the new playlist's own
                                // current index untouched.
                                if (newPlaylist.isValidIndex(index)) {
                                    newPlaylist.setCurrentIndex(index);
                                }
                                newPlaylist.setPlayerState(activity.audioService.getState());
                            } else {
                                // the service keeps playing its other playlist
                                servicePlaylistKept = true;
                            }
                        }
                        if (!servicePlaylistKept) {
                            activity.audioService.setPlaylist(newPlaylist);
                            activity.audioService.update();
                        }
                    }
                    // Binds or re-points the list adapter to the new playlist, restores the scroll
                    // position and runs the fresh-launch autoplay check.
                    activity.restoreListState(activity.getListView());
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    // Only a completed load writes the playlist back through the manager; the
                    // expand request sets SAVE_AFTER_EXPANDING itself.
                    activity.savePlaylist();
                    // Uses the test taken before the swap, so a service that held the screen's
                    // earlier playlist is given the new one even when the reconciliation above
                    // kept the service's playlist.
                    if (shouldUpdateService) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.update();
                    }
                    activity.updatePlaybackUi();
                    // A paused service restarts progressController here, as AudioServiceReceiver
                    // does for Paused.
                    if (activity.audioService != null) {
                        if (activity.isServicePlayingPlaylist()) {
                            if (activity.audioService.getState() == PlayerState.Paused) {
                                if (activity.progressController != null) {
                                    activity.progressController.startBlinking();
                                }
                            }
                        }
                    }
                }
            } else if ("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays by expansion.
                activity.expandPlaylist();
            } else if ("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that the result is not saved again and
                // no playback refresh or blink restart follows.
                shouldUpdateService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode shuffleMode = activity.getPlaylistMode();
                Playlist playlist = Audio119534_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(shuffleMode);
                    if (activity.audioService != null && activity.playlist != null) {
                        Playlist newPlaylist = activity.playlist;
                        Playlist oldPlaylist = activity.audioService.getPlaylist();
                        boolean servicePlaylistKept = false;
                        if (oldPlaylist != null) {
                            Playlist.syncState();
                            if (oldPlaylist.equals(newPlaylist)) {
                                newPlaylist.setPlayerState(activity.audioService.getState());
                            } else if (oldPlaylist.isSamePlaylist(newPlaylist)) {
                                int index = oldPlaylist.getCurrentIndex();
                                if ((index == -1) || !AudioItem.areEqual(oldPlaylist.getItem(index),
                                        activity.audioService.getCurrentItem())) {
                                    AudioItem currentItem = activity.audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        index = newPlaylist.indexOf(currentItem);
                                        if (index == -1) {
                                            index = newPlaylist.indexOfUri(currentItem.getUri());
                                        }
                                    } else {
                                        index = -1;
                                    }
                                }
                                if (newPlaylist.isValidIndex(index)) {
                                    newPlaylist.setCurrentIndex(index);
                                }
                                newPlaylist.setPlayerState(activity.audioService.getState());
                            } else {
                                // the service keeps playing its other playlist
                                servicePlaylistKept = true;
                            }
                        }
                        if (!servicePlaylistKept) {
                            activity.audioService.setPlaylist(newPlaylist);
                            activity.audioService.update();
                        }
                    }
                    activity.restoreListState(activity.getListView());
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    if (shouldUpdateService) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.update();
                    }
                }
                // The spinner is hidden after an expand even when the manager gave back no
                // playlist.
                activity.hideProgress();
            } else if ("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING clears the spinner; other statuses are ignored. The STATUS
                // extra must name a PlaylistStatus constant, because valueOf throws on any other
                // string.
                String statusName = intent.getStringExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Both ringtone broadcasts are received but take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        final Audio119534 activity;

        public SetRingtoneReceiver(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ZalvoTro.NancyAjram.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the "listening to" text for an item. The title comes first, followed by whichever of
     * artist, album and year are non-empty, comma-separated in parentheses, with the uri appended
     * when the item asks for it. With title "Song", artist "A" and album "B" the name is "Song (A,
     * B)". An item without a title uses its uri instead, and a null item gives an empty name that
     * is still passed to the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                trackName = item.getTitle();

                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }

                // The space is added only when something precedes the uri, which is always the
                // case here since a title is present.
                if (item.shouldShowUri()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.getUri();
                }
            } else {
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    trackName = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for the ringtone type only, that the device has
     * telephony. A toast explains the first check that fails. On success SetRingtoneService gets
     * the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // getRingtoneTypeName throws for any type other than alarm, notification or ringtone,
            // so callers pass only those three RingtoneManager constants.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemPosition)) {
                item = playlist.getItem(itemPosition);
            }
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load "Audio119534_playlist.json" with the given maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and onCreate
     * passes 0 when track info is being restored or one day otherwise.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.action.LOAD", null, this,
                Audio119534_PlaylistManager.class);
        intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME",
                "Audio119534_playlist.json");
        intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Binds the list to the playlist, creating the adapter only on the first call and re-pointing
     * it afterwards, then restores the scroll position saved by saveListPosition. On a fresh
     * launch it also decides once whether to start playback at track 0.
     */
    private void restoreListState(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                    	this, 
                        playlist, 
                        R.layout.audio_list_row_audio119534);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The defaults of 0 put the list at the first row with no offset when no position
                // has been saved yet.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // An idle service always autoplays track 0. A stopped one autoplays only when it holds
            // a different playlist. A service that is playing or paused is left alone.
            if (initialSyncPending && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle()) {
                    playTrack(0);
                }
                else if (audioService.isStopped() && !playlistMatches) {
                    playTrack(0);
                }
                // The flag is cleared only inside this branch, so a call made before the playlist
                // or the service is ready leaves the check for a later call, such as the one in
                // onServiceConnected.
                initialSyncPending = false;
            }
        }
    }

    // Fills the track info fields from the item and the metadata of its stream.
    void applyStreamMetadata(AudioItem item, StreamMetadata metadata) {
        // The empty sentinel is compared by reference, so only the exact object returned by
        // StreamMetadata.empty() counts as no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is put under the item's title after a blank line. For
            // example, item "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A non-zero status reads as online. The five values are joined with the platform line
            // separator into one block shown in the shoutcast section.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate()))).toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // A stream has no artist, album or year here, so these empty values make onPrepareDialog
        // hide those three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    // True when the cache service already holds a file for this uri.
    boolean isCached(String uri) {
        // A null or empty uri counts as not cached without asking the service, and a missing bound
        // cache service also counts as not cached.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Clears the task and the pending item before posting, so a cancel of the progress dialog in
     * between finds no task to stop. The dialog swap itself runs later on the handler created with
     * this activity.
     */
    private void postTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new ShowTrackInfoRunnable(this, item, metadata));
        }
    }

    /**
     * Any mode other than SHUFFLE, including modes added later, shows the shuffle-off icon.
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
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
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's copy, shuffling on a switch
     * to SHUFFLE. The mode is stored in the shared preferences that getPlaylistMode reads, and an
     * optional message is shown.
     */
    private void setPlaylistMode(PlaylistMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(shuffleMode);
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(shuffleMode);
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                // The service copy is reshuffled only when hasSameOrder reports a different order
                // from this playlist, or when this screen has no playlist.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The same file name is read by getPlaylistMode and getRepeatMode and is handed to the
        // service's loadState, so the service sees these choices too.
        SharedPreferences prefs = getSharedPreferences(
                "com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getPlaylistMode call right after returns the
                // new mode.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Maps each repeat mode to its icon; an unknown mode shows repeat off.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Sets the mode on the service first and then on the screen's playlist; either may be absent.
     * The stored preference is what getRepeatMode returns later.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(
                "com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The pause button shows only when playing and the service holds this screen's playlist; in
     * every other case, including playback of another playlist, the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null value never counts as new, so a live stream with no uri gets empty metadata instead
     * of a fetch.
     */
    private boolean isNewTrackInfoHtml(String value) {
        return value != null && !value.equals(lastTrackInfoHtml);
    }

    /**
     * Starts playback at the given playlist index. It marks the index current, hands the playlist
     * to the service, turns off auto resume and sends the play action with TRACK_INDEX. It needs a
     * list adapter, because the item is read from it and a missing adapter would throw here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.update();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX", index);
            startService(intent);
            // Forcing a fresh lookup lets the next updatePlaybackUi write the new now-playing text
            // into the title.
            trackTitleView = null;
            // Binding with the play intent makes the service's connection refresh the controls
            // once it arrives; when already bound the controls are refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Null or empty messages are ignored. The one Toast is created on first use and its text
     * replaced each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Gives the display name used in the storage and live stream error toasts; an unsupported type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String out = "";
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            out = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            out = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            out = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return out;
    }

    /**
     * Looks the total-time label up on first use; without the view the text is dropped.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Asks the playlist manager to build this screen's playlist from the four resource arrays and
     * save it afterwards. An empty playlist with the fixed id and the stored modes is placed in
     * the manager's current-playlist holder first, and the spinner shows until PLAYLIST_EXPANDED
     * or an ERROR arrives.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio119534_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setId("Audio119534/playlist_575992_605300_119534")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(this.getClass().getName())
                .build();
        // When no playlist could be built, the list is rebound to whatever playlist the screen
        // already has.
        if (newPlaylist != null) {
            Audio119534_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio119534_track_files);
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio119534_track_titles);
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio119534_track_descriptions);
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio119534_track_types);
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME",
                    "Audio119534_playlist.json");
            intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            restoreListState(getListView());
        }
    }

    /**
     * The text is stored before the view lookup, so statusText stays current even when the title
     * view is not in the layout.
     */
    final void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. valueOf never returns null and
     * throws on an unknown stored name, so the fallback to the playlist, the service and then OFF
     * runs only when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL, with the same
     * fallback order.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.ZalvoTro.NancyAjram.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and the pixel offset of its top edge, which restoreListState
     * hands to setSelectionFromTop. For example, row 5 scrolled 20 px past the top stores index 5
     * and top -20. With no child views the offset is 0.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View temp = getListView().getChildAt(0);
        int top = (temp == null) ? 0 : temp.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The player state and current index are also recorded under "playerState" and
                    // "currentTrack" when a playlist exists.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The common guard for playback controls: true only with a bound service whose playlist
     * isSamePlaylist reports as this screen's.
     */
    final boolean isServicePlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing telephony manager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * treated as having no phone.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Picks share text in this order: the service's now-playing text, wrapped in listening_to
     * unless it is no_track, plus the uri when the item shows it; otherwise the screen's current
     * item; otherwise the app title. The result is a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        String trackInfo = "";
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            // The raw now-playing text is wrapped in the listening_to format here, while
            // buildNowPlayingText below formats on its own.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                trackInfo = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.shouldShowUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.getUri();
                }
            }
        }
        else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                trackInfo = buildNowPlayingText(playlist.getCurrentItem());
            }
        }
        if (trackInfo.length() == 0) {
            trackInfo = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
        return intent;
    }

    /**
     * Shows the indeterminate spinner in the refresh item, or records the request when the menu is
     * not built yet so onCreateOptionsMenu can apply it.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the spinner when the item exists and always drops any pending request.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the seek bar, times, title and play or pause buttons from the service. The bar is
     * disabled whenever the service is not playing this screen's playlist. A position or duration
     * of -1 shows "0:00".
     */
    final void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTime(TimeFormatter.format(time));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, the first position update is posted one second later;
                        // PositionUpdater then reposts itself each second until playback stops or
                        // the bar is gone.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new SeekListener is attached on each call, replacing the previous one on this
                // bar.
                seekBar.setOnSeekBarChangeListener(new SeekListener(Audio119534.this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts this screen's playlist in the manager's holder and asks it to write
     * "Audio119534_playlist.json"; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.action.SAVE", null, this,
                Audio119534_PlaylistManager.class);
        intent.putExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.FILENAME", "Audio119534_playlist.json");
        Audio119534_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The helper runs before the default handling, which may finish the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes clicks from the control buttons and the two mode boxes. Play, pause and stop act only
     * with a bound service. Previous and next go through the service when it plays this playlist;
     * otherwise they only move the screen's own current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.update();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the screen's current index, or index 0 when there is no playlist,
                    // after handing the service this playlist.
                    intent.putExtra("com.ZalvoTro.NancyAjram.extra.TRACK_INDEX",
                            (playlist!=null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ZalvoTro.NancyAjram.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService
                            .getClass()));
                }
                else if (playlist != null) {
                    playlist.next(TrackAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the box toggles
                // between the two.
                PlaylistMode shuffleMode = getPlaylistMode();
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each click advances the cycle OFF, then one track, then all tracks, then back to
                // OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Handles context menu choices. The item id carries the list position given in
     * onCreateContextMenu, to which listOffset is added to get the playlist index, and the group
     * id selects the action. An unknown group goes to the default handling, and an id of -1 is
     * never treated as a track.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;
            final int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case 2:
                if (notificationEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case 3:
                if (alarmEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)  {
                            String title = buildNowPlayingText(selectedItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
                
            // Only records the item and opens the progress dialog; onPrepareDialog for id 3 starts
            // the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem itemToQuery = playlist.getItem(index);
                    if (itemToQuery != null) {
                        itemToQuery.getTrackType().isLiveStream();
                        pendingTrackItem = itemToQuery;
                        showDialog(3);
                    }
                }
                break;
                
            // Downloads the item with autoplay through the bound cache service, or through a
            // DOWNLOAD intent when none is bound. Live streams and items that are not downloadable
            // are skipped without a message.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.getUri(), false, true);
                        }
                        else {
                            Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", 
                                    selectedItem.getUri());
                            intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", 
                                    true);
                            startService(intent);
                        }
                    }
                }
                break;
                
            // Same as group 11 but without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()
                            && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.getUri(), false, false);
                        }
                        else {
                            Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", 
                                    selectedItem.getUri());
                            intent.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", 
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
                
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                break;
                
            // Groups 14 and 15 both start playback at the chosen index.
            case 14:
                playTrack(index);
                break;
                
            case 15:
                playTrack(index);
                break;
                
            // Pause and stop below act only when the chosen row is the service's current track in
            // this playlist; otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean current = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                    if (current) {
                        audioService.update();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio119534.this, audioService
                                .getClass()));
                    }
                }
                break;
                
            case 17:
                if (audioService != null && playlist != null) {
                    boolean current = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (current) {
                        audioService.update();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio119534.this, audioService
                                .getClass()));
                    }
                }
                break;
                
            // Rewinds to the start. The current track seeks the service to 0 and resets its cached
            // position. Any other track only has its cached position reset, which needs the cache
            // service. The list is redrawn only when something changed.
            case 18:
                boolean handledContext = false;
                if (audioService != null && playlist != null) {
                    boolean current = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                    if (current) {
                        audioService.update();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                        handledContext = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(index), 0);
                        handledContext = true;
                    }
                } 
                if (handledContext) {
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
                
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            // The cache's own delete: the inherited Context.deleteFile would take
                            // the uri for an app file name, throw, and leave the download in place.
                            audioCacheService.deleteCachedFile(selectedItem.getUri());
                        }
                        else {
                            Intent intent = new Intent("com.ZalvoTro.NancyAjram.AudioCache.action.DELETE", null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                            intent.putExtra("com.ZalvoTro.NancyAjram.extra.FROM_URI", 
                                    selectedItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
                
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the layout and controls, restores saved fields, then either builds the playlist or
     * starts loading it. A fresh launch with an expandable playlist loads the stored file, one
     * without expansion is built directly from the resource arrays, and while the manager is still
     * busy nothing new is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        boolean restoringTrackInfo = false;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
            	stub.setVisibility(View.GONE);
            }
            else {
            	TextView trackTitle = (TextView) stubView.findViewById(R.id.track_title);
	            if (trackTitle != null) {
	            	try {
	            		trackTitle.setTextColor(Color.parseColor("#bebebe"));
	            	}
	            	catch (IllegalArgumentException e) {
	            	}
	            }
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View showShuffleModes = findViewById(R.id.indicator_shuffle_box);
        if (showShuffleModes != null) {
            showShuffleModes.setOnClickListener(this);
        }
        View showRepeatModes = findViewById(R.id.indicator_repeat_box);
        if (showRepeatModes != null) {
            showRepeatModes.setOnClickListener(this);
        }
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ActionBarHelper.configureActionBar(ab, false, themeHelper.getTheme(this, "classic"));
            ActionBarHelper.applyTheme(this, ab, themeId);
        }
        ListView listView = getListView();
        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio119534_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }
        if (savedInstanceState != null) {
        	// These keys mirror onSaveInstanceState; missing keys read as false, null or the given
        	// default.
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as restoring when a fetch was pending or the dialog was showing,
            // and then the playlist load below asks for a maximum age of 0.
            restoringTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh launch runs the autoplay check in restoreListState.
        initialSyncPending = (savedInstanceState == null);
        if (!Audio119534_PlaylistManager.isLoading(this)) {
            // When the manager is idle, an expandable playlist is loaded from its stored file and
            // a fixed one is built directly and bound to the list at once.
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio119534_track_types,
                            R.array.Audio119534_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile((restoringTrackInfo || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setId("Audio119534/playlist_575992_605300_119534")
                        .addTracksFromResources(this,
                                R.array.Audio119534_track_files,
                                R.array.Audio119534_track_titles,
                                R.array.Audio119534_track_descriptions,
                                R.array.Audio119534_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(this.getClass().getName())
                        .build();
                restoreListState(listView);
            }
        } else {
            // While the manager is loading, a fresh launch still works out whether refresh is
            // needed, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio119534_track_types,
                        R.array.Audio119534_track_files);
            }
            if (Audio119534_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // The volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(
            this, 
            (LinearLayout) findViewById(R.id.contentLayout));
        ScreenHelper.setup(this);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a valid playlist row. Each entry's id is the raw list
     * position, and onContextItemSelected adds listOffset back. The ringtone entry appears only on
     * devices with telephony, and each other entry only when its flag is on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            int groupId = 0;
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // The track info entry uses group 6, which onContextItemSelected maps to the
                // progress dialog and fetch.
                menu.add(6,
                        info.position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isPhoneAvailable()) {
                    groupId = 1;
                    menu.add(groupId,
                            info.position,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                groupId = 2;
                menu.add(groupId,
                        info.position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                groupId = 3;
                menu.add(groupId,
                        info.position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                groupId = 4;
                menu.add(groupId,
                        info.position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates dialog 0 (about), 2 (track info) and 3 (fetch progress). The activity keeps each
     * created dialog until removeDialog, which is why the content is filled in onPrepareDialog and
     * why the code removes 3 before showing 2.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
        case 0:
            dialog = AboutDialogHelper.createAboutDialog(this);
            break;
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog and onSaveInstanceState look inside it.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(Audio119534.this))
                    .setOnCancelListener(new TrackInfoCancelListener(Audio119534.this))
                    .create();
            dialog = alertDialog;
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the running fetch through
            // TrackInfoProgressCancelListener.
            progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(Audio119534.this));
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the screen menu then the default one. The share provider's intent is built now, so
     * it reflects the track at menu creation time. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier is applied to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareProviderEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The helper runs before the framework teardown. The pending fetch is cancelled and the
        // service and background references are dropped afterwards.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A tap plays the tapped row; listOffset maps the position to the playlist index.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position,
            long id) {
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Handles the options menu. Stop, refresh, share and go-to-current consume the event. The
     * shuffle choices leave it unconsumed, so ActionBarHelper and the default handling see them
     * too. Repeat choices count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding so restoreListState can put the list
            // back after the new playlist arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // isServicePlayingPlaylist guarantees a service and a playlist here, so the current
            // index is this playlist's playing track.
            if (isServicePlayingPlaylist() && !audioService.isStopped())
                getListView().setSelection(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        // The helper and the default handling are consulted only when this method did not handle
        // the item.
        if (handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // The list position is written on every pause so a fresh launch can restore it.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the track info fields, or for dialog 3 starts the fetch for
     * pendingTrackItem. A live stream uses HtmlFetchTask unless its uri is recorded as failing, an
     * asset uses MetadataLoadTask on its file descriptor, and any other file uses RemoteInfoTask.
     * Each route ends by replacing dialog 3 with dialog 2 or a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // The fields are applied only while showingTrackInfo is set, so a dialog dismissed by
            // OK or cancel is not refilled from stale values.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead, so the
                    // title line is never blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Scrolling is posted so it runs after layout, when the saved offset can
                        // be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollRestoreRunnable(Audio119534.this, scrollView));
                        }
                    }
                }
                else {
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
            break;
            
        case 3:
            if (pendingTrackItem != null) {
                final AudioItem itemToQuery = pendingTrackItem;
                if (itemToQuery.getTrackType().isLiveStream()) {
                    // A uri recorded as failing goes straight to the dialog with empty metadata,
                    // giving only the title and description.
                    if (isNewTrackInfoHtml(itemToQuery.getUri())) {
                        pendingTrackItem = itemToQuery;
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(
                                new StreamInfoListener(Audio119534.this, itemToQuery));
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(itemToQuery.getUri());
                    }
                    else {
                        postTrackInfo(itemToQuery, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = itemToQuery;
                    FileInfoListener listener = new FileInfoListener(Audio119534.this, itemToQuery);
                    if (itemToQuery.isAsset()) {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                        trackInfoTask = metadataTask;
                        try {
                            String path = itemToQuery.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                // Assets resolve under the playlist folder. Example: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3". A playlist still
                                // loading gives no folder, and the asset is then not found.
                                path = folder + '/' + path;
                            }
                            // openFd throws IOException when the asset cannot be opened, and the
                            // catch then shows the dialog with title and description only.
                            metadataTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new AssetInfoErrorRunnable(Audio119534.this, itemToQuery));
                            }
                        }
                    } else {
                        // Any other file uri, read remotely, reports to the same FileInfoListener
                        // as the asset route.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(itemToQuery.getUri());
                    }
                }
            } else {
                // With no pending item, for example when dialog 3 is shown again after its fetch
                // finished, the dialog is closed and a toast says no info could be found.
                if (uiHandler != null) {
                    uiHandler.post(new NoTrackInfoRunnable(Audio119534.this));
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModes = menu.findItem(R.id.shuffle_mode);
        if (shuffleModes != null) {
            SubMenu shuffleModeMenu = shuffleModes.getSubMenu();
            if (shuffleModeMenu != null) {
                int modeId = R.id.shuffle_mode_on;
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleMode = shuffleModeMenu.findItem(modeId);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatModes = menu.findItem(R.id.repeat_mode);
        if (repeatModes != null) {
            SubMenu repeatModeMenu = repeatModes.getSubMenu();
            if (repeatModeMenu != null) {
                int modeId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    modeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                default:
                    modeId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(modeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart: a stored EXPANDED status expands
        // again and SAVED reloads the file with a one-day maximum age. Other statuses do nothing.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus playlistStatus = Audio119534_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        // The list state is held until onResume, when the list view is ready to take it.
        listState = inState.getParcelable("listState");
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
        // The flag stays set until the next onPause.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the fields that onCreate reads back under the same keys. The pending item is stored
     * only when set, since its presence tells onCreate a fetch was interrupted. The scroll offset
     * is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once per start and registers the three receivers, then refreshes the
     * controls. updatePlaybackUi disables the seek bar until onServiceConnected supplies the
     * service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ZalvoTro.NancyAjram.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0 matches the value sent by the play button.
            intent.putExtra("com.ZalvoTro.NancyAjram.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalvoTro.NancyAjram.broadcast.STATE_CHANGED");
            filter.addAction("com.ZalvoTro.NancyAjram.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ZalvoTro.NancyAjram.broadcast.POSITION_CHANGED");
            filter.addAction("com.ZalvoTro.NancyAjram.broadcast.TRACK_CHANGED");
            filter.addAction("com.ZalvoTro.NancyAjram.broadcast.ERROR");
            // Broadcasts must carry only the default category, or no category, to match these
            // filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(Audio119534.this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ZalvoTro.NancyAjram.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(Audio119534.this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ZalvoTro.NancyAjram.Audio119534.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(Audio119534.this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the metadata
     * task, unbinds and unregisters everything set up in onStart, and forgets cached views so they
     * are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio119534_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            // Clearing serviceBindRequested with serviceBound lets the next onStart bind again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar also ends the PositionUpdater chain, which checks for it on each run.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Created during construction on the main thread, so posted runnables run on the main looper
     * where views and dialogs can be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * One shared Runnable instance posted on the seek bar; it reposts itself through this same
     * field.
     */
    Runnable positionUpdater = new PositionUpdater(this);

    /**
     * startBlinking and stopBlinking are called on pause and on other states; the callback toggles
     * the time label each time it runs.
     */
    ProgressController progressController = new ProgressController(new ProgressControllerCallback(this));

    /**
     * Binds the screen to the audio service and reconciles the two playlists.
     */
    static final class AudioConnection implements ServiceConnection {

        final Audio119534 activity;

        AudioConnection(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the cast fails for any other binder.
            activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
            activity.serviceBound = true;
            activity.updatePlaybackUi();
            // A service that is already paused starts the blink at once, since no Paused broadcast
            // will arrive for the current state.
            if (activity.audioService.getState() == PlayerState.Paused) {
                activity.progressController.startBlinking();
            }
            if (activity.playlist != null && activity.audioService != null) {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                // An empty service takes this screen's playlist. The service's copy of this same
                // playlist replaces the screen's; another screen's playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    activity.audioService.setPlaylist(activity.playlist);
                    // restoreState runs before loadState, which reads the same shared preferences
                    // that hold the shuffle and repeat modes.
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
                // The first autoplay check of a fresh launch runs once the playlists agree.
                if (activity.initialSyncPending) {
                    activity.restoreListState(activity.getListView());
                }
            }
            // Indicators are set from the stored preferences, not from the service, so they show
            // the user's last choice.
            activity.updateShuffleIndicator(activity.getPlaylistMode());
            activity.updateRepeatIndicator(activity.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            activity.serviceBound = false;
        }
    }

    /**
     * Keeps the bound cache service and queues the load of this screen's cache file.
     */
    static final class CacheConnection implements ServiceConnection {

        final Audio119534 activity;

        CacheConnection(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose service is the cache service.
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            activity.cacheBound = true;
            // Each connection queues the load of "Audio119534_cache.dat" for this screen.
            activity.audioCacheService.queueLoad("Audio119534_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference sends later download and delete requests through intents
            // instead.
            activity.cacheBound = false;
            activity.audioCacheService = null;
        }
    }

    /**
     * Moves the seek bar and the time label to the service's position, again every second while
     * it plays.
     */
    static final class PositionUpdater implements Runnable {

        final Audio119534 activity;

        PositionUpdater(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void run() {
            // Without the service or the seek bar the chain stops and is not reposted.
            if (activity.audioService != null && activity.seekBar != null) {
                int time = activity.audioService.getPosition();
                activity.seekBar.setProgress(time);
                // A position of -1 means none is known, shown as "0:00".
                activity.setCurrentTime(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (activity.audioService.isPlaying()) {
                    // The repost happens only while playing, so a pause or stop ends the updates
                    // until updatePlaybackUi starts them again.
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000);
                }
            }
        }
    }

    /**
     * Each run flips the time label between visible and invisible, so it blinks while paused.
     */
    static final class ProgressControllerCallback implements Runnable {

        final Audio119534 activity;

        ProgressControllerCallback(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void run() {
            // Without the time label nothing changes and blinkOn is left as it is.
            if (activity.currentTimeView != null) {
                activity.currentTimeView.setVisibility(activity.blinkOn ? View.VISIBLE : View.INVISIBLE);
                activity.blinkOn = !activity.blinkOn;
            }
        }
    }

    /**
     * A drag by the user seeks when this playlist is playing; the time label follows the thumb.
     */
    static final class SeekListener implements SeekBar.OnSeekBarChangeListener {

        final Audio119534 activity;

        SeekListener(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic progress changes are ignored. A user drag always moves the label but
            // seeks only when the service plays this screen's playlist.
            if (fromUser && activity.audioService != null) {
                if (activity.isServicePlayingPlaylist()) {
                    activity.audioService.seekTo(progress);
                }
                activity.setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Replaces the progress dialog (3) with the track info dialog (2) for a stream's metadata.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Audio119534 activity;
        final AudioItem item;
        final StreamMetadata metadata;

        ShowTrackInfoRunnable(Audio119534 _activity, AudioItem _item, StreamMetadata _metadata) {
            activity = _activity;
            item = _item;
            metadata = _metadata;
        }

        @Override
        public void run() {
            // The progress dialog is removed first, then the fields are filled and the flag set,
            // so onPrepareDialog for id 2 fills the dialog when showDialog runs.
            activity.removeDialog(3);
            activity.applyStreamMetadata(item, metadata);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Applies the saved scroll offset to the track info scroll view; posted from onPrepareDialog
     * so it runs after layout.
     */
    static final class ScrollRestoreRunnable implements Runnable {

        final Audio119534 activity;
        final ScrollView scrollView;

        ScrollRestoreRunnable(Audio119534 _activity, ScrollView _scrollView) {
            activity = _activity;
            scrollView = _scrollView;
        }

        @Override
        public void run() {
            // Reads the field when it runs, not when it was posted, so the latest saved offset is
            // used.
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    /**
     * Shows the tags of a file in the track info dialog. A null result leaves artist, album and
     * year empty.
     */
    static final class FileInfoListener implements MetadataListener {

        final Audio119534 activity;
        final AudioItem item;

        FileInfoListener(Audio119534 _activity, AudioItem _item) {
            activity = _activity;
            item = _item;
        }

        @Override
        public void onMetadataLoaded(MetadataResult result) {
            // Closes the progress dialog and clears the task and pending item before filling
            // fields, so a later cancel has nothing left to stop.
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.trackInfoTitle = item.getTitle();
            // Artist, album and year come from the result as given, so values it reports as null
            // or empty hide their sections.
            activity.trackInfoArtist = (result != null) ? result.getArtist() : "";
            activity.trackInfoAlbum = (result != null) ? result.getAlbum() : "";
            activity.trackInfoYear = (result != null) ? result.getYear() : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.showingTrackInfo = true;
            // New info always starts at the top of the scroll view.
            activity.trackInfoScrollY = 0;
            activity.showDialog(2);
        }
    }

    /**
     * Receives a live stream's status page, or marks its uri as one without a page.
     */
    static final class StreamInfoListener implements PlaybackErrorListener {

        final Audio119534 activity;
        final AudioItem item;

        StreamInfoListener(Audio119534 _activity, AudioItem _item) {
            activity = _activity;
            item = _item;
        }

        @Override
        public void onTrackResolved(StreamMetadata metadata) {
            // The dialog switch is posted through the activity's handler rather than done in this
            // callback.
            activity.postTrackInfo(item, metadata);
        }

        @Override
        public void onTrackError(String url, int code) {
            // Only codes -3 and -1 store the uri, so it is not fetched again.
            if (code == -3 || code == -1) {
                activity.lastTrackInfoHtml = url;
            }
        }
    }

    /**
     * Shows the track info dialog with only the title and description of an asset that could not
     * be opened.
     */
    static final class AssetInfoErrorRunnable implements Runnable {

        final Audio119534 activity;
        final AudioItem item;

        AssetInfoErrorRunnable(Audio119534 _activity, AudioItem _item) {
            activity = _activity;
            item = _item;
        }

        @Override
        public void run() {
            // Like the other completion paths, it removes dialog 3 before showing dialog 2 so the
            // two do not overlap.
            activity.removeDialog(3);
            activity.trackInfoScrollY = 0;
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
     * Closes the progress dialog and shows a toast when there was no item to fetch info for.
     */
    static final class NoTrackInfoRunnable implements Runnable {

        final Audio119534 activity;

        NoTrackInfoRunnable(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK clears the flag so a later preparation of dialog 2 does not refill it.
     */
    static final class TrackInfoOkListener implements DialogInterface.OnClickListener {

        final Audio119534 activity;

        TrackInfoOkListener(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Back or an outside touch clears the flag in the same way as OK.
     */
    static final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

        final Audio119534 activity;

        TrackInfoCancelListener(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the progress dialog stops the running fetch and forgets its item. With no task
     * nothing happens.
     */
    static final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

        final Audio119534 activity;

        TrackInfoProgressCancelListener(Audio119534 _activity) {
            activity = _activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (activity.trackInfoTask != null) {
                // Cancelling with true may interrupt a running fetch; the scroll offset is reset
                // so the next dialog starts at the top.
                activity.trackInfoTask.cancel(true);
                activity.trackInfoScrollY = 0;
                activity.trackInfoTask = null;
                activity.pendingTrackItem = null;
                activity.removeDialog(3);
            }
        }
    }

}
