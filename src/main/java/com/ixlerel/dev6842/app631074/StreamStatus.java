/*
 * Holds the counts and song title read from a stream server's /7.html page. parse builds a new
 * instance, or returns null when the body does not fit. empty() gives one shared instance with
 * zero counts and an empty title.
 */
package com.ixlerel.dev6842.app631074;

/**
 * The stream server's status page (/7.html) parsed: its seven comma-separated fields.
 */
public class StreamStatus {

    private static final StreamStatus EMPTY = new StreamStatus();

    public int currentListeners;
    /** 0 means the stream is offline. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as "" so that even the empty instance never returns a null title.
     */
    private String streamTitle = "";

    /** The one shared "no result" instance; callers compare it by identity. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    /**
     * Parses the body "current,status,peak,max,unique,bitrate,song". The song may itself hold
     * commas. Returns null when the body does not hold the seven fields.
     */
    static StreamStatus parse(String body) {
        // Tags are removed first, and the limit of 7 keeps later commas inside the song. For
        // example "<body>5,1,9,100,7,128,A - B, Live</body>" gives the title "A - B, Live".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamStatus result = new StreamStatus();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.streamTitle = fields[6].trim();
        return result;
    }

    /** The song now on the stream; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
