package com.daltador.media;

import com.daltador.DaltaDorMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Polls the active providers on the client tick and exposes the latest
 * {@link TrackInfo} (null when nothing is playing).
 *
 * <p>The OS default providers are chosen at construction; further
 * {@link MediaProvider}s can be put ahead of them with {@link #addFirst}.
 */
public final class MediaManager {

    /**
     * Created lazily under the class lock on the first getInstance.
     */
    private static MediaManager instance;

    private final List<MediaProvider> providers = new ArrayList<>();
    /**
     * Written by tick and read from other threads; null means no valid track.
     */
    private volatile TrackInfo currentTrack;

    private MediaManager() {
        // An unrecognised OS gets no providers, so tick leaves the track null unless addFirst adds
        // one.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.startsWith("win")) {
            // Both Windows backends share one health object.
            WindowsMediaHealth health = new WindowsMediaHealth();
            // Order is priority: tick takes the WinRT session before the window-title one.
            providers.add(new SessionMediaProvider(
                    listener -> new WinRtMediaSession(listener, health)));
            providers.add(new SessionMediaProvider(
                    listener -> new WindowTitleSession(listener, health)));
        } else if (os.contains("linux")) {
            providers.add(new SessionMediaProvider(MprisSession::new));
        } else if (os.contains("mac") || os.contains("darwin")) {
            // macOS's media reader is behind the same event contract as the
            // Windows and Linux bridges, adapted to MediaProvider's poll.
            providers.add(new SessionMediaProvider(MacScriptSession::new));
        }
    }

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    /** Adds a provider ahead of the OS defaults, unless it is already present. */
    public void addFirst(MediaProvider provider) {
        // Membership is by equals; each addition goes in front, so the newest provider is polled
        // first.
        if (!providers.contains(provider)) {
            providers.add(0, provider);
        }
    }

    public void start() {
        // A provider that fails to start is logged, and the rest still start.
        for (MediaProvider p : providers) {
            try {
                p.start();
            } catch (Exception e) {
                DaltaDorMod.LOGGER.warn("[DaltaDor] {} failed to start", p.getClass().getSimpleName(), e);
            }
        }
    }

    /** Called once per game tick. Picks the first provider that reports a valid track. */
    public void tick() {
        TrackInfo found = null;
        // List order is priority; a null, invalid or throwing provider passes the turn on, and if
        // none qualifies the track is cleared.
        for (MediaProvider p : providers) {
            try {
                TrackInfo info = p.poll();
                if (info != null && info.isValidTrack()) {
                    found = info;
                    break;
                }
            } catch (Exception ignored) {
                // A failing provider must not break the tick.
            }
        }
        currentTrack = found;
    }

    public TrackInfo getCurrentTrack() {
        return currentTrack;
    }

    /** The first pending setup hint from any provider, or null. */
    public MediaNotice takeNotice() {
        // Takes at most one notice per call; notices from later providers stay pending.
        for (MediaProvider p : providers) {
            MediaNotice n = p.takeNotice();
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    public void stop() {
        for (MediaProvider p : providers) {
            // Every provider is asked to stop, even if an earlier one throws.
            try {
                p.stop();
            } catch (Exception ignored) {
            }
        }
    }
}
