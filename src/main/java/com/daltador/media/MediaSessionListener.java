package com.daltador.media;

/**
 * Receives media-session track changes on the backend's background thread.
 *
 * <p>This is the session-shaped counterpart to MediaProvider.poll():
 * event-driven backends call onTrack with a frame already built in
 * milliseconds. Implementations must be thread-safe and treat both calls as
 * state updates.
 */
interface MediaSessionListener {

    /** A frame without its own artwork location. */
    void onTrack(String title, String artist, String album,
                 long durationMs, long positionMs, boolean isPlaying);

    /**
     * A frame with an optional platform artwork URL; by default the URL is
     * dropped and the frame is passed on without it.
     */
    default void onTrack(String title, String artist, String album,
                         long durationMs, long positionMs, boolean isPlaying,
                         String artworkUrl) {
        // Listeners that ignore artwork get the frame with the URL dropped. MacScriptSession
        // always calls this overload with a null URL, so frames reach the six-argument form.
        onTrack(title, artist, album, durationMs, positionMs, isPlaying);
    }

    /** Nothing is playing or the player went away; clears the held frame. */
    void onNothingPlaying();
}
