/*
 * Describes one playlist entry as a uri, display texts and a TrackType, and carries it between
 * components as a Parcelable. Two entries count as the same track when their type and uri match,
 * whatever their texts.
 */
package com.dalvovik.acc;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file in the app's assets, a downloadable file, a live stream,
 * or an entry that needs expanding (a remote playlist).
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as written in R.array.&lt;Screen&gt;_track_types.
     */
    public enum TrackType {
        ASSET("asset"),
        FILE("file"),
        STREAM("stream"),
        PLAYLIST("playlist");

        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a text from a track type array to its constant; an unknown or null text yields
         * FILE.
         */
        public static TrackType fromValue(String value) {
            for (TrackType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * One shared instance returned by every empty() call; its fields are public, so a change to
     * them is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;
    public String shoutcast;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        type = TrackType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        shoutcast = in.readString();
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are the same reference, both null included; false when only one of them is
     * null.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        if (first == second) {
            return true;
        }
        return first != null && first.isSameTrack(second);
    }

    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two null uris as equal; title, artist and the other texts are
        // ignored.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public boolean isLocalAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** Whether the uri is a remote one, worth adding to a share text. */
    public boolean sharesUri() {
        // Asset and playlist entries are left out.
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly, since Parcel strings are
        // read back by position.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type travels as its constant name and comes back through valueOf, so it must be
        // non-null when written.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(shoutcast);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
