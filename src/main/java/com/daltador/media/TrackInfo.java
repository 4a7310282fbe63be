package com.daltador.media;

import com.daltador.util.Clock;
import com.daltador.util.Text;

/**
 * One sample of what the computer is playing. Immutable, so it can be handed between threads.
 */
public final class TrackInfo {

    private final String title;
    private final String artist;
    private final String album;
    private final long durationMs;
    private final long positionMs;
    private final boolean playing;
    private final byte[] albumArtBytes;
    private final long sampledAtMs;

    /**
     * @param artworkUrl  where the cover could be fetched; not kept, the bytes are what is shown
     * @param sampledAtMs when {@code positionMs} was read, in {@link Clock#millis()} time
     */
    public TrackInfo(String title, String artist, String album, long durationMs, long positionMs,
                     boolean playing, byte[] albumArtBytes, String artworkUrl, long sampledAtMs) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.durationMs = Math.max(0L, durationMs);
        this.positionMs = Math.max(0L, positionMs);
        this.playing = playing;
        this.albumArtBytes = albumArtBytes;
        this.sampledAtMs = sampledAtMs;
    }

    /** The key that names a song in the lyrics cache and the links file: artist first. */
    public static String keyOf(String artist, String title) {
        return (artist != null ? Text.strip(artist) : "") + " - " + (title != null ? Text.strip(title) : "");
    }

    public String getTrackKey() {
        return keyOf(artist, title);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getPositionMs() {
        return positionMs;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The cover image as read (PNG or JPEG), or null. Not copied: callers only read it. */
    public byte[] getAlbumArtBytes() {
        return albumArtBytes;
    }

    public long getSampledAtMs() {
        return sampledAtMs;
    }

    /** A track needs a title; a blank artist and an unknown (0) duration are allowed. */
    public boolean isValidTrack() {
        return !Text.isBlank(title);
    }

    /**
     * The position now: the sampled position plus the time played since the sample, plus the
     * user's offset. Never below 0, and never past the duration when one is known.
     */
    public long getCurrentEstimatedPositionMs(long offsetMs) {
        // A sample time in the future adds nothing.
        long played = playing ? Math.max(0L, Clock.millis() - sampledAtMs) : 0L;
        long position = Math.max(0L, positionMs + played + offsetMs);
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }
}
