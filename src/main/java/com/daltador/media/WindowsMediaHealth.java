package com.daltador.media;

/**
 * Whether the Windows media session manager can be relied on.
 */
final class WindowsMediaHealth {

    /**
     * Volatile so writes from other threads are seen by the poll thread. sawSession is never
     * cleared, so only managerUp can withdraw trust.
     */
    private volatile boolean managerUp;
    private volatile boolean sawSession;

    void managerUp(boolean up) {
        managerUp = up;
    }

    /** Records that a media session has been seen. */
    void sawSession() {
        sawSession = true;
    }

    /**
     * {@code true} only when the manager is up and a session has been seen.
     */
    boolean trustworthy() {
        return managerUp && sawSession;
    }
}
