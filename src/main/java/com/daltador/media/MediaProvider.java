package com.daltador.media;

/**
 * Abstraction over an OS media source.
 */
public interface MediaProvider {
    /** Called once at startup — allow for lazy init here. */
    void start();

    /** Called every client tick. Return null if nothing is playing. */
    TrackInfo poll();

    /** Called on shutdown. */
    void stop();

    /**
     * A one-time setup hint worth showing, or null.
     */
    default MediaNotice takeNotice() {
        // MediaManager returns the first non-null notice across providers, so a hint should be
        // handed out once.
        return null;
    }
}
