package com.solnezo.Pance.Podang.fullalbum.Offline;

/**
 * A Shoutcast server's figures for a live stream, as its status page (7.html) gives them. The one
 * empty() instance stands for "no figures" and is compared by reference.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 1 while a source is on the air, 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String streamTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title now on the air, "" when the server names none. */
    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }

    /**
     * Parses the body of a 7.html page: "current,status,peak,max,unique,bitrate,title". Returns
     * null when the text is not such a line.
     */
    static ShoutcastInfo parse(String page) {
        String text = page.replaceAll("(?s)<[^>]*>", "").trim();
        final String[] fields = text.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            final ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields.length > 6 ? fields[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
