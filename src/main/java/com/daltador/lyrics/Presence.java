package com.daltador.lyrics;

import com.daltador.config.LyricsConfig;
import com.daltador.media.TrackInfo;

/**
 * Periodic presence ping to LRCLIB while the player is in a world and shares usage stats.
 */
public final class Presence {

    private static final long EVERY_MS = 2 * 60_000L;

    /**
     * Starts at 0, so the first qualifying tick pings right away.
     */
    private static volatile long next;
    private static volatile boolean sending;

    private Presence() {
    }

    /**
     * Sends at most one ping per interval, off the calling thread, and never while a
     * request is already in flight or the player has opted out.
     */
    public static void tick(boolean inWorld, TrackInfo track) {
        if (!inWorld || sending) {
            return;
        }
        if (!LyricsConfig.getInstance().shareUsageStats) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now < next) {
            return;
        }
        // Moved ahead before sending, so a ping that fails also waits a full interval.
        next = now + EVERY_MS;
        // Counts as playing only when a valid track is actually playing.
        boolean playing = track != null && track.isValidTrack() && track.isPlaying();
        // Set on the calling thread before the thread starts. The finally clears it even if ping
        // throws, so pinging never stalls for good.
        sending = true;
        Thread sender = new Thread(() -> {
            try {
                LrclibClient.ping(playing);
            } finally {
                sending = false;
            }
        }, "DaltaDor presence");
        sender.setDaemon(true);
        sender.start();
    }
}
