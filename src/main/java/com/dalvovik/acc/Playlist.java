/*
 * Holds one playlist's tracks, its current track and, for shuffle, a permutation of track indexes;
 * next and previous walk positions in that permutation and map them back to indexes into the track
 * list. PlaylistBuilder assembles an instance from parallel string arrays, expanding remote .m3u
 * entries over HTTP, and PlaylistLoader stores and restores an instance as JSON in the app's
 * private files. Builder and loader each keep a volatile state that another thread may read or set
 * to CANCELLED while they work. currentIndex indexes the track list, not the order, and -1 means
 * no current track.
 */
package com.dalvovik.acc;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its playback order, repeat mode and current track.
 * Built from the screen's arrays (PlaylistBuilder) or read from its playlist file (PlaylistLoader).
 */
public class Playlist {

    public enum PlaybackOrder {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * With ONE_TRACK repeat, COMPLETED keeps the current track while MANUAL still moves on.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * Sole key of isSamePlaylist; the builder fills it from ownerClassName.
     */
    public String playlistId;
    public String title;
    public String fileKey;
    /** The folder under src/main/assets that holds this playlist's asset tracks. */
    public String assetFolder;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public String metadata;
    public String sortOrder;
    public String version;
    public String created;
    public int count;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by the builder and the loader, so its size stays fixed once built and the
     * shuffle order keeps matching it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Permutation of track indexes, used only in SHUFFLE mode; it is empty until shuffle() runs,
     * and trackAt ignores it whenever its length differs from the track count.
     */
    private int[] order = new int[0];
    /**
     * -1 means no current track. setCurrentIndex stores any value, so readers check it with
     * isValidIndex.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Nothing to prepare: playlists compare by id and tracks. */
    public static void ensureInitialized() {
    }

    /** Whether an entry of the arrays needs expanding (a remote playlist). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Walks only as far as the shorter array, so a type without a matching file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromValue(types[i]) == AudioItem.TrackType.PLAYLIST) {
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

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: an out-of-range index makes getCurrentItem return null, and moveToNext then
     * starts from the first position because positionOf returns -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cache key of a track: its uri. */
    public String getItemPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // First match wins, so a track listed twice is found at its earlier place.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Identity is the id alone; two null ids count as the same playlist.
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /** Same playlist with the same tracks in the same places. */
    public boolean matchesObject(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist) || !isSamePlaylist((Playlist) object)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (other.size() != size()) {
            return false;
        }
        // Order matters: the same tracks in a different arrangement do not match.
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean sharesOrderWith(Playlist other) {
        // Compares shuffle orders only, so two playlists that were never shuffled (both orders
        // empty) share an order.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random order; the current track comes first. */
    public void shuffle() {
        // The current track is left out of the shuffle and put back in front afterwards, so
        // shuffling never moves playback away from it. With 4 tracks and current 2, [0,1,3] might
        // shuffle to [3,0,1], giving the order [2,3,0,1]; with no current track all tracks are
        // shuffled.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int trackAt(int position) {
        // Maps a position in playback order to a track index. The length check falls back to list
        // order when the order is stale or empty, for example SHUFFLE on a playlist whose
        // shuffle() never ran.
        return playbackOrder == PlaybackOrder.SHUFFLE && order.length == items.size() ? order[position] : position;
    }

    private int positionOf(int index) {
        // One linear pass over all positions; returns -1 when index is no valid track, since
        // trackAt only yields valid indexes.
        for (int position = 0; position < items.size(); position++) {
            if (trackAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the playback order.
     *
     * @return false if there is no next track (end of the list and no repeat)
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats: the index stays where it is and true tells the caller to
        // play it again.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        // A -1 from positionOf becomes 0 here, so with no current track the first track in
        // playback order is chosen.
        int position = positionOf(currentIndex) + 1;
        // With 3 tracks and the current one at position 2, position becomes 3: ALL_TRACKS wraps to
        // 0, any other mode returns false and leaves currentIndex unchanged.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the playback order.
     *
     * @return false if there is no previous track (start of the list and no repeat)
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK has no effect here; only ALL_TRACKS wraps around.
        int position = positionOf(currentIndex);
        // No current track: go to the first one in playback order instead of failing.
        if (position < 0) {
            currentIndex = trackAt(0);
            return true;
        }
        if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Set to the size so the step below lands on the last position, e.g. 3 tracks give
            // position 2.
            position = items.size();
        }
        currentIndex = trackAt(position - 1);
        return true;
    }

    /**
     * Builds a playlist from the four parallel arrays of a screen. Entries of type "playlist" are
     * expanded by fetching the remote playlist (.m3u) over HTTP, so build() must run on a
     * worker thread when there are such entries.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until build() runs. cancel() may set CANCELLED from any state, and neither
         * build() nor finish() ever replaces CANCELLED.
         */
        private enum BuilderState {PENDING, RUNNING, DONE, CANCELLED}

        public String fileKey;
        /**
         * Becomes the playlist's id and, when fileKey holds no folder, the source of the asset
         * folder.
         */
        public String ownerClassName;
        public String title;
        public String assetFolder;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String metadata;
        public String sortOrder;
        public String version;
        public String created;
        public int count;
        /**
         * AUTOMATIC is the only mode, so PLAYLIST entries are always replaced by the tracks
         * fetched from them.
         */
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Parallel arrays: entry i of each describes one track. build() runs to files.length and
         * reads the others at the same i, so each must be at least as long as files.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * volatile so a cancel() from another thread is seen by the loop in build().
         */
        private volatile BuilderState state = BuilderState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String title) {
            this.ownerClassName = playlistId;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays themselves are kept, not copies.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == BuilderState.PENDING;
        }

        public boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        public void cancel() {
            // Overrides any state, including DONE; a build() in progress sees it after its current
            // entry and returns null.
            state = BuilderState.CANCELLED;
        }

        /** @return the playlist, or null if it was cancelled or a remote playlist could not be fetched */
        public Playlist build() {
            // Cancellation is checked only after each entry is added to the playlist.
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = ownerClassName;
            playlist.title = title;
            playlist.fileKey = fileKey;
            // An explicit assetFolder wins; otherwise it comes from fileKey or the owner name.
            playlist.assetFolder = assetFolder != null ? assetFolder : folderOf(fileKey, ownerClassName);
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.metadata = metadata;
            playlist.sortOrder = sortOrder;
            playlist.version = version;
            playlist.created = created;
            playlist.count = count;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromValue(types[i]);
                // A failed fetch aborts the whole build, so no partial playlist is returned.
                if (type == AudioItem.TrackType.PLAYLIST && expandMode == ExpandMode.AUTOMATIC) {
                    try {
                        playlist.items.addAll(fetchRemotePlaylist(files[i], titles[i], descriptions[i]));
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        finish();
                        return null;
                    }
                } else {
                    playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
                // A cancel takes effect at most one entry, or one remote fetch, after it was made.
                if (isCancelled()) {
                    return null;
                }
            }
            // currentIndex is still -1 here, so every track takes part in the shuffle.
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
            finish();
            return playlist;
        }

        private void finish() {
            // Only RUNNING moves to DONE, so a cancel during the build is kept.
            if (state == BuilderState.RUNNING) {
                state = BuilderState.DONE;
            }
        }

        /** The assets of a screen are in the folder named after it: "Audio445334/playlist_..." or ".Audio445334". */
        private static String folderOf(String fileKey, String ownerClassName) {
            // indexOf > 0 requires text before the slash: "A/b" gives "A", while "/b" falls
            // through to the owner name.
            if (fileKey != null && fileKey.indexOf('/') > 0) {
                return fileKey.substring(0, fileKey.indexOf('/'));
            }
            if (ownerClassName != null) {
                // Takes the part after the last dot, or the whole name when it has none, since
                // lastIndexOf then returns -1: "x.y.Z" gives "Z".
                return ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1);
            }
            return null;
        }

        /**
         * Fetches a remote .m3u playlist and returns its entries as tracks. An entry with a
         * known positive length is a file, any other one a live stream.
         */
        private List<AudioItem> fetchRemotePlaylist(String url, String title, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                // Only 200 is accepted; any other code, including other 2xx ones, fails the whole
                // build through the IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // Always decoded as UTF-8, whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                long entryLength = -1;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    // An "#EXTINF:length,title" line sets the attributes for the next URI line:
                    // "#EXTINF:180,Song" gives length 180 and title "Song".
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // substring(8) skips the 8 characters of "#EXTINF:". Without a comma the
                        // whole rest is read as the length and the title stays null.
                        entryLength = parseLength(line.substring(8, comma > 0 ? comma : line.length()));
                        entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(remoteTrack(base, line, entryTitle, entryLength, title, description));
                        // Reset so EXTINF attributes apply to one entry only; an entry without its
                        // own EXTINF becomes a stream titled after the playlist entry.
                        entryTitle = null;
                        entryLength = -1;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        private static long parseLength(String text) {
            if (text == null) {
                return -1;
            }
            try {
                // "-1" or "0" parse and then mark a stream; text such as "12.5" does not parse and
                // gives -1.
                return Long.parseLong(text.trim());
            } catch (NumberFormatException exception) {
                return -1;
            }
        }

        private static AudioItem remoteTrack(URL base, String entry, String entryTitle, long length, String title, String description) throws IOException {
            // A relative entry resolves against the playlist's own URL, while an absolute one
            // stays as it is. A missing or empty entry title falls back to the title of the
            // playlist entry.
            return new AudioItem(new URL(base, entry).toString(), TextUtils.isEmpty(entryTitle) ? title : entryTitle,
                    description, length > 0 ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM);
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's files dir.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * volatile so another thread can poll it or set CANCELLED. start() and save() move to DONE
         * only from their own working state, so a CANCELLED set meanwhile is kept.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time of the last change of the file read by start(), in ms since the epoch. */
        public long fileTimestamp;

        /**
         * The playlist that save() writes; readPlaylist builds a new instance instead of using
         * this one.
         */
        private Playlist playlist;
        /**
         * Raw JSON kept by start() for readPlaylist, so start() must succeed before readPlaylist
         * is called.
         */
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void start(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    // Read from the same private-files path that openFileInput opened.
                    fileTimestamp = context.getFileStreamPath(filename).lastModified();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Reads until read reports no more bytes.
                    for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                        bytes.write(buffer, 0, count);
                    }
                    // Decoded only after all bytes are gathered, so a multibyte UTF-8 character
                    // split across two buffers stays whole.
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException exception) {
                // Keeps CANCELLED if it was set meanwhile; the exception is rethrown in both
                // cases.
                if (state == LoaderState.READING) {
                    state = LoaderState.FAILED;
                }
                throw exception;
            }
            if (state == LoaderState.READING) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist read by start(). */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                // A null fallback keeps absent keys null, matching save(), which leaves null
                // fields out of the file.
                result.playlistId = json.optString("playlistId", null);
                result.title = json.optString("title", null);
                result.fileKey = json.optString("fileKey", null);
                result.assetFolder = json.optString("assetFolder", null);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.metadata = json.optString("metadata", null);
                result.sortOrder = json.optString("sortOrder", null);
                result.version = json.optString("version", null);
                result.created = json.optString("created", null);
                result.count = json.optInt("count");
                // getString and valueOf throw on a missing or unknown name; both end up as an
                // IOException below, as does a missing tracks array.
                result.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored without a range check; -1 when absent.
                result.currentIndex = json.optInt("currentIndex", -1);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required, so a track without either fails the whole read.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.fromValue(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // The shuffle order is not stored, so each load makes a fresh random order with
                // the saved current track first.
                if (result.playbackOrder == PlaybackOrder.SHUFFLE) {
                    result.shuffle();
                }
                return result;
            } catch (JSONException | IllegalArgumentException exception) {
                state = LoaderState.FAILED;
                throw new IOException(exception);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try {
                JSONObject json = new JSONObject();
                // Android's JSONObject.put drops the key when the value is null, so null fields
                // are left out and read back as null.
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("fileKey", playlist.fileKey);
                json.put("assetFolder", playlist.assetFolder);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("metadata", playlist.metadata);
                json.put("sortOrder", playlist.sortOrder);
                json.put("version", playlist.version);
                json.put("created", playlist.created);
                json.put("count", playlist.count);
                json.put("playbackOrder", playlist.playbackOrder.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Saved so a reload resumes at the same track.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // Stored as the type's value string, which readPlaylist passes back to
                    // TrackType.fromValue.
                    track.put("type", item.type.value);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file. The JSON is fully built before the file
                // is opened, so a JSON error leaves the old file as it was.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException exception) {
                state = LoaderState.FAILED;
                throw new IOException(exception);
            } catch (IOException exception) {
                state = LoaderState.FAILED;
                throw exception;
            }
            // Only WRITING moves to DONE, so a CANCELLED set during the write is kept.
            if (state == LoaderState.WRITING) {
                state = LoaderState.DONE;
            }
        }
    }
}
