package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the shuffle and repeat modes, and the player
 * state it was last seen in. Built from a screen's four track arrays by PlaylistExpander and kept
 * as JSON by PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: expandable entries are expanded by the playlist manager. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; TRACK_ENDED: the player finished one. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static Random random = new Random();

    /** The playlist id: the class name of the screen that owns it. */
    public String id = "";
    /** Asset folder of the bundled tracks, "folder/uri" being the asset path. */
    public String folder = "";
    public String author = "";
    public String category = "";
    public String description = "";
    public String artwork = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    /** Starts the shared shuffle order afresh. */
    public static void resetRandom() {
        random = new Random();
    }

    /** True when one of the track types names an expandable feed with a file to expand. */
    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    public boolean isSameContent(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A playlist with the same id, the same tracks in the same order and the same current index. */
    public boolean contentEquals(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && isSameContent((Playlist) other)
                && ((Playlist) other).currentIndex == currentIndex;
    }

    /** Puts the tracks in a random order; the current track stays current at its new index. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Goes to the track before; from the first, to the last when repeating all, else stays. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Goes to the next track. At a track's end with ONE_TRACK the same track stays current. After
     * the last track, ALL_TRACKS starts over (reshuffled in SHUFFLE mode); otherwise a track's end
     * leaves no current track (-1) and a manual step stays on the last. Returns whether a track is
     * current.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        } else if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                Collections.shuffle(items, random);
            }
            currentIndex = 0;
        } else if (reason == AdvanceReason.TRACK_ENDED) {
            currentIndex = -1;
        }
        return currentIndex != -1;
    }

    /**
     * Builds a playlist: the shell (id, folder, modes) from the fields, the tracks from a screen's
     * four parallel arrays. An expandable feed entry is fetched over HTTP and replaced by the
     * tracks its feed lists. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String id = "";
        /** The asset folder of the playlist's bundled tracks. */
        public String storageKey = "";
        public String author = "";
        public String category = "";
        public String description = "";
        public String artwork = "";
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String storageKey) {
            this.id = id != null ? id : "";
            this.storageKey = storageKey != null ? storageKey : "";
        }

        /** Adds the tracks of the four string-array resources. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track per entry; a feed entry adds the tracks of its feed. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(i < types.length ? types[i] : null);
                if (source == AudioItem.Source.FEED) {
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        state = State.FAILED;
                        return this;
                    }
                } else {
                    AudioItem item = new AudioItem(i < titles.length ? titles[i] : "", files[i], source);
                    item.description = i < descriptions.length ? descriptions[i] : "";
                    item.artist = author;
                    items.add(item);
                }
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return this;
        }

        /** The playlist; null if cancelled or a feed could not be read. */
        public Playlist build() {
            if (state == State.CANCELLED || state == State.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = storageKey;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** The enclosures of an RSS feed's items as remote files. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> feedItems = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                InputStream in = connection.getInputStream();
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state != State.CANCELLED; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            item = new AudioItem("", "", AudioItem.Source.FILE);
                            item.artist = author;
                        } else if (item != null && "title".equals(name)) {
                            item.title = parser.nextText().trim();
                        } else if (item != null && "description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if (item != null && "enclosure".equals(name)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                        if (item.uri != null && item.uri.length() > 0) {
                            feedItems.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return feedItems;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder, with the time it was written.
     * The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist read was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void readFile(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try (FileInputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FAILED;
                }
                throw e;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void writeFile(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** The playlist read, or the one given to write. */
        public Playlist getPlaylist(Context context) {
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    state = LoadState.FAILED;
                }
            }
            return playlist;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("description", item.description)
                        .put("uri", item.uri).put("source", item.source.name()));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("folder", playlist.folder).put("author", playlist.author)
                    .put("category", playlist.category).put("description", playlist.description)
                    .put("artwork", playlist.artwork).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("expandMode", playlist.expandMode.name())
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.folder = json.optString("folder");
            playlist.author = json.optString("author");
            playlist.category = json.optString("category");
            playlist.description = json.optString("description");
            playlist.artwork = json.optString("artwork");
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title"), track.optString("uri"),
                        AudioItem.Source.valueOf(track.optString("source", AudioItem.Source.FILE.name())));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                item.description = track.optString("description");
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
