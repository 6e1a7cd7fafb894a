/*
 * Builds a new Playlist on a worker thread. build() copies the given tracks, then walks the four
 * parallel arrays from addTracks and adds one AudioItem per entry. A podcast-feed entry is instead
 * downloaded and parsed by readFeed, which adds one remote file per RSS item that has an
 * enclosure. The setters only store values and must run before build(), which reads them once.
 * Three volatile flags let other threads watch and stop the work: build clears pending and holds
 * running while it works, and cancel() sets cancelled, which the array loop and the feed parser
 * both poll.
 */
package com.ZalvoTro.NancyAjram;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes a new playlist from a playlist's tracks followed by the tracks of a screen's arrays. A
 * podcast feed among them becomes one remote file per enclosure of its RSS items. build() runs
 * on a worker thread; cancel() may come from any thread.
 */
public class PlaylistExpander {
    /**
     * Finds the first run of exactly four digits that stands as its own word. In a date like "Tue,
     * 05 Mar YYYY 10:00:00" the two-digit parts never match, so the year is taken, but an earlier
     * four-digit word would win.
     */
    private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

    private final String id;
    private final List<AudioItem> tracks;
    private String description;
    private String category;
    private PlaylistSource source;
    private String icon;
    /**
     * files starts empty, so build() without addTracks adds only the copied tracks; the other
     * three arrays are then null but never read. After addTracks, each of them must be at least as
     * long as files.
     */
    private String[] files = {}, titles, descriptions, types;
    private volatile boolean pending = true;
    private volatile boolean running;
    private volatile boolean cancelled;

    public PlaylistExpander(String id, List<AudioItem> tracks) {
        this.id = id;
        this.tracks = tracks;
    }

    public PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander setCategory(String category) {
        this.category = category;
        return this;
    }

    public PlaylistExpander setSource(PlaylistSource source) {
        this.source = source;
        return this;
    }

    public PlaylistExpander setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    /** The four parallel arrays of a screen: file or URL, title, description, track type. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /** @return the new playlist, or null when a feed can't be read or the build was cancelled */
    public Playlist build() {
        pending = false;
        running = true;
        try {
            List<AudioItem> items = new ArrayList<AudioItem>(tracks);
            for (int i = 0; i < files.length && !cancelled; i++) {
                // parse throws for a name that isn't one of the four track kinds; that exception
                // is not caught here and leaves build().
                TrackType type = TrackType.parse(types[i]);
                if (type == TrackType.PODCAST_FEED)
                    readFeed(files[i], items);
                else
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null));
            }
            // A cancel can end the loop with a partial list, so cancelled is checked again and the
            // partial list is discarded.
            return cancelled ? null : new Playlist(id, description, category, icon, source, null, items);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } finally {
            running = false;
        }
    }

    /**
     * Adds a remote file for each RSS item with an enclosure: the item's title and description, the
     * feed's title as album, the author as artist and the year of the publication date.
     */
    private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
        InputStream in = new URL(url).openStream();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // album keeps the first title seen outside an item, while channelAuthor is overwritten
            // by every author outside an item; the other five hold the current item.
            String album = null, channelAuthor = null, title = null, text = null, author = null, year = null, enclosure = null;
            boolean inItem = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Resetting at each item start keeps one item's fields from leaking into
                        // the next when that item lacks a tag.
                        title = text = author = year = enclosure = null;
                    } else if ("enclosure".equals(name) && inItem) {
                        // With several enclosures in one item the last one's url wins, and a
                        // missing url attribute gives null, which drops the item.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        if (inItem)
                            title = parser.nextText();
                        else if (album == null)
                            album = parser.nextText();
                    } else if ("description".equals(name) && inItem) {
                        text = parser.nextText();
                    } else if ("author".equals(name)) {
                        if (inItem)
                            author = parser.nextText();
                        else
                            channelAuthor = parser.nextText();
                    } else if ("pubDate".equals(name) && inItem) {
                        Matcher matcher = YEAR.matcher(parser.nextText());
                        year = matcher.find() ? matcher.group() : null;
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // Items without an enclosure are skipped; the artist falls back only to a
                    // channel author that appeared before this item's end.
                    if (enclosure != null)
                        items.add(new AudioItem(enclosure, title, text, TrackType.REMOTE_FILE, album,
                                author != null ? author : channelAuthor, year));
                }
            }
        } finally {
            in.close();
        }
    }

    public void cancel() {
        // Only sets the flag; a blocked network read goes on until it returns, and the stop
        // happens at the next check.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Not started yet. */
    public boolean isPending() {
        return pending;
    }

    public boolean isRunning() {
        return running;
    }
}
