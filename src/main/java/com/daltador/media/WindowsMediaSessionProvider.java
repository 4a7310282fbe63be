/*
 * Keeps the latest playback snapshot reported by the media session and hands it out through poll.
 * Each onTrack call builds a new TrackInfo, but starts a metadata lookup only when the
 * artist/title key differs from the previous one. Both stop and onNothingPlaying clear the
 * snapshot and the key.
 */
package com.daltador.media;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Bridges the WinRT media session to the {@link MediaProvider} contract,
 * starting a metadata lookup whenever the reported track changes.
 */
public final class WindowsMediaSessionProvider implements MediaProvider, MediaSessionListener {

    private final TrackMetadata metadata = new TrackMetadata();
    private final WinRtMediaSession session = new WinRtMediaSession(this, new WindowsMediaHealth());
    /**
     * Written by the session callbacks and read by poll; null means nothing is playing.
     */
    private final AtomicReference<TrackInfo> current = new AtomicReference<>();

    private volatile String lastKey = "";

    @Override
    public void start() {
        session.start();
    }

    @Override
    public TrackInfo poll() {
        return current.get();
    }

    @Override
    public void stop() {
        session.stop();
        current.set(null);
        // An empty key means no track has been seen, so the next track always triggers a lookup.
        lastKey = "";
    }

    @Override
    public void onTrack(
            String title,
            String artist,
            String albumHint,
            long durationMs,
            long positionMs,
            boolean playing) {
        String key = TrackInfo.keyOf(artist, title);
        // Repeated updates for the same track skip the lookup.
        if (!key.equals(lastKey)) {
            lastKey = key;
            metadata.beginLookup(key, title, artist, albumHint, durationMs);
        }

        long duration = metadata.durationMs(durationMs);
        // Clamps the position into the range from zero to the duration, so -5 becomes 0, and 90000
        // against a 60000 duration becomes 60000.
        long position = Math.min(Math.max(0L, positionMs), duration);
        current.set(new TrackInfo(
                title,
                artist,
                metadata.album(albumHint),
                duration,
                position,
                playing,
                metadata.artwork(),
                null,
                System.currentTimeMillis()));
    }

    @Override
    public void onNothingPlaying() {
        current.set(null);
        lastKey = "";
    }
}
