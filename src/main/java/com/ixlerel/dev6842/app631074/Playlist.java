/*
 * Holds an ordered list of tracks, a cursor into it, and the shuffle, repeat and playback modes,
 * and moves the cursor according to those modes. PlaylistExpander collects tracks from a screen's
 * resource arrays or from podcast RSS feeds, and build() copies them into a new Playlist.
 * PlaylistLoader reads a saved JSON file into a new Playlist or writes a given one out, and keeps
 * a state the caller can poll. Both nested classes fill the private items list directly. The
 * cursor starts at -1, so getCurrentItem returns null until an index is set.
 */
package com.ixlerel.dev6842.app631074;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor and the screen's play modes. Its id is the key
 * "Audioplayer_<id>/playlist_<n>", which is also the asset folder of its tracks.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    public enum CreateMode { AUTOMATIC }

    /**
     * Compared by isSameList; for a built playlist the same value is also copied into folder.
     */
    public String id;
    public String name;
    public String folder;
    public String description, author, category, artwork;
    public CreateMode createMode;
    public String ownerClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped; nothing in this class reads or changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The tracks in play order; shuffle() reorders this list in place.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, and getItem turns an
     * out-of-range index into null.
     */
    private int currentIndex = -1;

    public static void prepare() {
    }

    /** True when any track type is PODCAST, so the list must be built by the playlist manager. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Whole array entries are compared with the enum name, so "PODCAST" must match exactly,
        // with no spaces and the same case.
        return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains(AudioItem.TrackType.PODCAST.name());
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any out-of-range index, including the initial -1, yields null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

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
     * Matches with AudioItem.isSameAs, so the first matching track wins; returns -1 when none
     * matches.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first track whose uri is
     * also null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * With 3 tracks at index 0, ALL_TRACKS moves the cursor to 2, while OFF and ONE_TRACK leave it
     * at 0. A cursor of -1 also jumps to the last track under ALL_TRACKS.
     */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /** A manual move always advances; any other reason stays on the track while repeating ONE_TRACK. */
    public void next(AdvanceReason reason) {
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL) {
            return;
        }
        // With 3 tracks at index 2, only ALL_TRACKS wraps the cursor to 0; otherwise it stays on
        // the last track. A cursor of -1 moves to 0 when the list is not empty.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        // The current track is taken before the shuffle, because the index alone would point at a
        // different track afterwards.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // List.indexOf matches by AudioItem.equals, not by isSameAs as indexOf(AudioItem)
            // does. With no current track the cursor keeps its old value.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Compares position by position with isSameAs; a null list or a different size gives false at
     * once.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameList(Playlist other) {
        // Identity by id alone, so two playlists with null ids count as the same list.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isEqualTo(Object other) {
        // Requires both the same id and the same track order. Because this is not equals(),
        // hashing and collections still compare Playlist objects by reference.
        return other instanceof Playlist && isSameList((Playlist)other) && hasSameOrder((Playlist)other);
    }

    /** Builds a playlist from the four parallel track arrays of a screen. */
    public static class PlaylistExpander {
        /**
         * Becomes both the id and the folder of the built playlist.
         */
        public String path;
        public CreateMode createMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public String description, author, category, artwork;

        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread is seen by the expand loop, and the status
         * getters see the current values.
         */
        private volatile boolean started, running, cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /** Adds one track per entry as it stands; no feed is fetched. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The four arrays are parallel: entry i of each describes one track. The other arrays
            // must be at least as long as files, or the loop throws
            // ArrayIndexOutOfBoundsException. A type that is not a TrackType name makes valueOf
            // throw IllegalArgumentException.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(track(titles[i], descriptions[i], files[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /** Adds one track per entry; a PODCAST entry is replaced by its feed's episodes. Stops once cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started is set first, so isPending turns false at once and never becomes true again.
            started = true;
            running = true;
            try {
                // Cancellation is checked only between entries, so a feed fetch that has already
                // begun runs to its end.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        // The PODCAST entry's own title and description are dropped; its file is
                        // the feed URL, and each episode brings its own title and description.
                        items.addAll(fetchEpisodes(files[i]));
                    } else {
                        items.add(track(titles[i], descriptions[i], files[i], type));
                    }
                }
            } finally {
                // Runs in finally, so running is cleared even when valueOf or array indexing
                // throws.
                running = false;
            }
            return this;
        }

        /** The episodes of an RSS feed: each item with an audio enclosure. None when the feed fails. */
        private static List<AudioItem> fetchEpisodes(String feedUrl) {
            List<AudioItem> episodes = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection)new URL(feedUrl).openConnection();
                // Connect and read each wait at most 15000 ms; a timeout is an IOException, which
                // the catch below handles.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect the encoding from the stream, for
                    // example from the XML declaration.
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        // getName is null for text events, which is why tags are compared as
                        // "item".equals(tag) and never with tag on the left.
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                            // Each item starts a fresh REMOTE track. Channel-level tags such as
                            // the feed's own title are skipped because episode is null outside an
                            // item.
                            episode = track(null, null, null, AudioItem.TrackType.REMOTE);
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            // Items with no audio enclosure have a null uri and are dropped.
                            if (episode.uri != null) {
                                episodes.add(episode);
                            }
                            episode = null;
                        } else if (event == XmlPullParser.START_TAG && episode != null) {
                            if ("title".equals(tag)) {
                                episode.title = parser.nextText();
                            } else if ("description".equals(tag)) {
                                episode.description = parser.nextText();
                            } else if ("enclosure".equals(tag) && String.valueOf(parser.getAttributeValue(null, "type")).startsWith("audio/")) {
                                // If an item has several audio enclosures, the last one wins.
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Any failure throws away the episodes parsed so far, so a feed adds all of its
                // episodes or none.
                episodes.clear();
            }
            return episodes;
        }

        /**
         * The single track factory, also used by PlaylistLoader.readPlaylist.
         */
        private static AudioItem track(String title, String description, String uri, AudioItem.TrackType type) {
            AudioItem item = new AudioItem();
            item.title = title;
            item.description = description;
            item.uri = uri;
            item.type = type;
            return item;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.name = name;
            playlist.createMode = createMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            // Copies the list, so later expand calls on this expander do not change the built
            // playlist; the AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before expand has been called and while no cancel has happened.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Reads and writes one playlist file (JSON, with the time it was saved) in app storage. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can read progress or set CANCELLED, which
         * setState then keeps.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch. Only load sets it, from the file; save writes the current
         * time to the file but leaves this field unchanged.
         */
        public long timestamp;

        /**
         * The source for save; readPlaylist builds a separate Playlist and does not touch this
         * one.
         */
        private Playlist playlist;
        /**
         * Set only by a successful load; readPlaylist needs it, and calling readPlaylist before
         * load throws NullPointerException.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time. Throws FileNotFoundException when there is no file. */
        public void load(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            // Opens the file from the app's private files directory. A missing file throws
            // FileNotFoundException, which is an IOException, so the catch marks the loader FAILED
            // before rethrowing.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Decodes as UTF-8, the same encoding save writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException here, so it counts as a failed
                // load.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                // A JSONException is wrapped, so callers only ever handle IOException.
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
            // FINISHED is reached only after both the parse and the timestamp read succeed.
            setState(LoaderState.FINISHED);
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist playlist = new Playlist();
                // Keys that save left out because their value was null come back as the null
                // fallback.
                playlist.id = json.optString("id", null);
                playlist.name = json.optString("name", null);
                playlist.folder = json.optString("folder", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.ownerClass = json.optString("ownerClass", null);
                // createMode is optional: save writes null for a missing mode, and JSONObject.put
                // with null removes the key.
                playlist.createMode = json.has("createMode") ? CreateMode.valueOf(json.getString("createMode")) : null;
                // shuffleMode and repeatMode are required. A missing key throws JSONException and
                // an unknown name throws IllegalArgumentException, and both are rethrown as
                // IOException. The loader state is not changed.
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = PlaylistExpander.track(track.optString("title", null), track.optString("description", null),
                            track.optString("uri", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    playlist.items.add(item);
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any file already there with the same name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value removes the key, so null fields are simply
                    // left out of the file. item.type is stored by name and must not be null.
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description).put("uri", item.uri)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                // The current time is stored under timestamp, which load reads back into the
                // timestamp field.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category).put("artwork", playlist.artwork)
                        .put("ownerClass", playlist.ownerClass).put("createMode", playlist.createMode == null ? null : playlist.createMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
                // Writes UTF-8, matching what load decodes.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
            setState(LoaderState.FINISHED);
        }

        /** A cancelled loader stays cancelled. */
        private void setState(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
