package com.solnezo.Pance.Podang.fullalbum.Offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its uri and where it comes from. A bundled track's uri is
 * a file name under the playlist folder in the app assets; the other kinds carry a URL, or a
 * local path once a remote file is cached.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the track-type strings of the *_track_types arrays name them. */
    public enum Source {
        ASSET("asset"),
        FILE("file"),
        STREAM("stream"),
        FEED("feed");

        public final String typeName;

        Source(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The source a track-type string names; an unknown or empty one is a remote file. */
        public static Source fromType(String type) {
            for (Source source : values()) {
                if (source.typeName.equalsIgnoreCase(type != null ? type.trim() : "")) {
                    return source;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", Source.FILE);

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String uri = "";
    public Source source = Source.FILE;

    public AudioItem(String title, String uri, Source source) {
        this.title = title != null ? title : "";
        this.uri = uri != null ? uri : "";
        this.source = source != null ? source : Source.FILE;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        source = Source.valueOf(in.readString());
    }

    /** The shared empty item: no title, no uri. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isBundled() {
        return source == Source.ASSET;
    }

    /** Streams and remote files have a public address worth sharing; bundled tracks do not. */
    public boolean isSharable() {
        return !isBundled() && uri.length() > 0;
    }

    /** Only a remote file can be downloaded to the cache. */
    public boolean isDownloadable() {
        return source == Source.FILE && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same uri, kind and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && uri.equals(other.uri) && title.equals(other.title);
    }

    /** Both null, or the same track. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(source.name());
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
