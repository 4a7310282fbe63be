package com.daltador.media;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Adapts a platform {@link MediaSession}'s listener callbacks into {@link MediaProvider#poll()}
 * polls, and fills in the album, duration and artwork the session did not report through
 * {@link TrackMetadata}.
 */
public final class SessionMediaProvider implements MediaProvider, MediaSessionListener {

    private final TrackMetadata metadata = new TrackMetadata();
    private final MediaSession session;
    /**
     * Written by the session's thread and read by poll() on the caller's thread, hence the atomic
     * reference.
     */
    private final AtomicReference<TrackInfo> current = new AtomicReference<>();

    /** The track the lookup was started for - {@code TrackInfo.keyOf}, not the display names. */
    private volatile String lastKey = "";

    /**
     * @param sessionFactory receives the listener this adapter implements, so the adapter can
     *                       create the platform session and be its listener.
     */
    SessionMediaProvider(final Function<MediaSessionListener, MediaSession> sessionFactory) {
        // The session is created with this adapter already as its listener.
        this.session = sessionFactory.apply(this);
    }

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
        // Cleared so the same track playing after a restart triggers a fresh lookup.
        lastKey = "";
    }

    @Override
    public MediaNotice takeNotice() {
        return session.takeNotice();
    }

    // --- MediaSessionListener --------------------------------------------------------------

    @Override
    public void onTrack(final String title, final String artist, final String album,
                        final long durationMs, final long positionMs, final boolean playing) {
        onTrack(title, artist, album, durationMs, positionMs, playing, null);
    }

    @Override
    public void onTrack(final String title, final String artist, final String album,
                        final long durationMs, final long positionMs, final boolean playing,
                        final String artworkUrl) {
        final String key = TrackInfo.keyOf(artist, title);

        // A lookup starts only when artist and title change, not on each once-a-second resend.
        if (!key.equals(lastKey)) {
            lastKey = key;
            metadata.beginLookup(key, title, artist, album, durationMs, artworkUrl);
        }

        final long duration = metadata.durationMs(durationMs);
        // Clamped to 0 through the duration. With no reported duration, the lookup's value or the
        // 180_000 ms fallback is the upper bound.
        final long position = Math.min(Math.max(0, positionMs), duration);

        current.set(new TrackInfo(title, artist, metadata.album(album), duration, position,
            playing, metadata.artwork(), null, System.currentTimeMillis()));
    }

    @Override
    public void onNothingPlaying() {
        current.set(null);
        // Reset so a track returning after nothing played starts its lookup again.
        lastKey = "";
    }
}
