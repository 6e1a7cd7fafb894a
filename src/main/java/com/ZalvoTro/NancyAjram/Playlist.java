/*
 * Keeps a screen's tracks as rows, plus an optional play order of row indexes. currentIndex is
 * always a row index: next and previous turn it into a play-order position with positionOf, step
 * and wrap for ALL_TRACKS, then map back through rowAt. Setting the mode to SHUFFLE builds the
 * play order, and any other mode drops it. The screen and the playback service compare their
 * copies with isSamePlaylist and hasSameOrder, while the player state is only stored here for
 * others to read.
 */
package com.ZalvoTro.NancyAjram;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the play modes and the player's state. Its id
 * is "folder/name", the folder being where the screen's asset tracks are. The tracks stay in the
 * order of the screen's rows, and every index is a row's; shuffle changes only the play order that
 * next() and previous() follow.
 */
public class Playlist {
    private final String id;
    private final String description;
    private final String category;
    private final String icon;
    private final PlaylistSource source;
    private final String ownerClass;
    /**
     * The list handed to the constructor is kept as it is; PlaylistBuilder passes its own list.
     */
    private final List<AudioItem> items;
    /** The row indexes in play order; null while the tracks play in the rows' order. */
    private List<Integer> playOrder;
    /**
     * Starting at -1 makes next() go to the first place of the play order, because positionOf(-1)
     * is -1.
     */
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlayerState playerState = PlayerState.Stopped;

    Playlist(String id, String description, String category, String icon, PlaylistSource source,
            String ownerClass, List<AudioItem> items) {
        this.id = id;
        this.description = description;
        this.category = category;
        this.icon = icon;
        this.source = source;
        this.ownerClass = ownerClass;
        this.items = items;
    }

    /** True when one of the tracks in the screen's arrays is a podcast feed, to be expanded. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        int count = context.getResources().getStringArray(filesResId).length;
        // types must have at least as many entries as the files array, since it is indexed up to
        // that count.
        for (int i = 0; i < count; i++) {
            if (TrackType.parse(types[i]) == TrackType.PODCAST_FEED)
                return true;
        }
        return false;
    }

    /** Called before a screen and the playback service compare their playlists; nothing is shared that needs it. */
    public static void syncState() {
    }

    public String getId() {
        return id;
    }

    /** The assets folder of the tracks: the part of the id before the first '/'. */
    public String getFolder() {
        int slash = id.indexOf('/');
        // For example, "music/main" gives "music", and an id without '/' is its own folder.
        return slash < 0 ? id : id.substring(0, slash);
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public String getIcon() {
        return icon;
    }

    public PlaylistSource getSource() {
        return source;
    }

    public List<AudioItem> getTracks() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        // Unlike getItem there is no range check, so an invalid index throws from List.get.
        return items.get(index).getUri();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no track and gives -1.
            if (uri != null && uri.equals(items.get(i).getUri()))
                return i;
        }
        return -1;
    }

    /** -1 means no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track. After the last one it goes back to the first only when all tracks
     * repeat; a single repeated track is replayed by the player, not by stepping.
     *
     * @return false, with the current track unchanged, when there is no next track
     */
    public boolean next(TrackAdvance advance) {
        // Example in the rows' order, with three tracks and ALL_TRACKS: row 2 gives 3, which wraps
        // to 0. With play order [2,0,1] and row 0 current, positionOf gives 1, so the next row is
        // rowAt(2), which is 1.
        int index = positionOf(currentIndex) + 1;
        if (index >= items.size() && repeatMode == RepeatMode.ALL_TRACKS)
            index = 0;
        // Positions and rows share the range 0 to size-1, so isValidIndex also checks a position.
        // An empty playlist returns false even after the wrap to 0.
        if (!isValidIndex(index))
            return false;
        currentIndex = rowAt(index);
        return true;
    }

    /**
     * Moves to the previous track; before the first one it goes to the last only when all tracks
     * repeat.
     *
     * @return false, with the current track unchanged, when there is no previous track
     */
    public boolean previous() {
        // With no current track (-1) this gives -2, so previous fails unless ALL_TRACKS sends it
        // to the last position.
        int index = positionOf(currentIndex) - 1;
        if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS)
            index = items.size() - 1;
        if (!isValidIndex(index))
            return false;
        currentIndex = rowAt(index);
        return true;
    }

    /** The row at that place of the play order. */
    private int rowAt(int position) {
        return playOrder == null ? position : playOrder.get(position);
    }

    /** The place of that row in the play order; -1 for no row. */
    private int positionOf(int row) {
        // With a play order, indexOf finds where the row sits; -1 is in no order and gives -1.
        return playOrder == null ? row : playOrder.indexOf(row);
    }

    /** Puts the play order in a random order; the rows stay as they are and the current track stays current. */
    public void shuffle() {
        // The order is rebuilt over all rows, so it holds each row exactly once.
        playOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            playOrder.add(i);
        Collections.shuffle(playOrder);
    }

    /** Same playlist, perhaps another copy of it or another order: the ids match. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // items.equals compares the two track lists element by element, using the tracks' equals.
        if (other == null || !items.equals(other.items))
            return false;
        for (int i = 0; i < items.size(); i++) {
            // A null play order acts as the identity order, so an unshuffled copy matches a
            // shuffled one only where the shuffle left every row in place.
            if (rowAt(i) != other.rowAt(i))
                return false;
        }
        return true;
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /** SHUFFLE gives a playlist that has no shuffled play order yet one; any other mode plays the rows' order. */
    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        // Setting SHUFFLE again keeps the existing order instead of reshuffling. Leaving SHUFFLE
        // throws the order away, so returning to SHUFFLE later gives a new one.
        if (playlistMode != PlaylistMode.SHUFFLE)
            playOrder = null;
        else if (playOrder == null)
            shuffle();
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        // next and previous read this, and they wrap only for ALL_TRACKS.
        this.repeatMode = repeatMode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        // Only stored; nothing in Playlist acts on it.
        this.playerState = playerState;
    }
}
