package com.solnezo.Pance.Podang.fullalbum.Offline;

/** The tags read from a track's file: "" for a tag the file does not have. */
public class TrackDetails {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
