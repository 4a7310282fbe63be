package com.daltador.media;

/** An OS-specific media-session backend feeding {@link MediaSessionListener}. */
interface MediaSession {
    void start();

    /**
     * After stop, a backend can still deliver a final onNothingPlaying while its thread winds
     * down.
     */
    void stop();

    /** Optional setup notice; backends without one keep this no-op default. */
    default MediaNotice takeNotice() {
        return null;
    }
}
