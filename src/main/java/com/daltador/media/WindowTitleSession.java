package com.daltador.media;

import com.daltador.DaltaDorMod;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what is playing from top-level window titles, used while the Windows media
 * session manager is not trustworthy.
 * <p>
 * Spotify titles its window "Artist - Title", and a browser titles the tab of a
 * YouTube video "Title - YouTube - ... - Browser", so titles alone give the artist,
 * the song and play/pause.
 */
final class WindowTitleSession implements MediaSession {

    /** How often the open windows are inspected. */
    private static final long POLL_INTERVAL_MS = 500L;

    /** Emit at least this often even with no change. */
    private static final long RESYNC_INTERVAL_MS = 1000L;

    /** A lost YouTube title keeps being reported this long before the track is dropped. */
    private static final long BROWSER_GRACE_MS = 5000L;

    /** The session manager must be untrustworthy this long before window titles are used. */
    private static final long UNTRUSTED_GRACE_MS = 5000L;

    /** The cached process names are cleared this often. */
    private static final long PID_CACHE_MS = 60_000L;

    /** Safety cap on the top-level window walk. */
    private static final int MAX_WINDOWS = 10_000;

    /**
     * Access right that is enough for QueryFullProcessImageNameW and is granted for more processes
     * than full query access.
     */
    private static final int PROCESS_QUERY_LIMITED_INFORMATION = 0x1000;

    private static final String SEPARATOR = " - ";
    /** Spotify's executable, which titles its window "Artist - Title". */
    private static final String SPOTIFY = "spotify.exe";
    /** Browsers, any window of which may host a YouTube tab. */
    private static final String[] BROWSERS =
            {"chrome.exe", "msedge.exe", "brave.exe", "opera.exe", "firefox.exe", "vivaldi.exe"};

    /**
     * Group 1 is the video name. Allows a leading "(3) " count, a hyphen, en or em dash before
     * YouTube, "YouTube Music", an "and 2 more pages" suffix, then a separator and browser name.
     * The lazy group keeps inner separators: "A - B - YouTube - X" gives "A - B".
     */
    private static final Pattern YOUTUBE_TAB = Pattern.compile(
            "^(?:\\(\\d+\\)\\s*)?(.+?)\\s+[-–—]\\s+YouTube(?:\\s+Music)?"
            + "(?:\\s+and\\s+\\d+\\s+more\\s+pages?)?\\s+[-—]\\s+.+$");

    private final MediaSessionListener listener;
    private final WindowsMediaHealth health;

    enum Source { NONE, SPOTIFY, BROWSER }

    /** The two candidate titles visible in one window walk. */
    static final class Seen {
        final String spotify;
        final String youtube;

        Seen(String spotify, String youtube) {
            this.spotify = spotify;
            this.youtube = youtube;
        }
    }

    public interface User32 extends StdCallLibrary {
        Pointer FindWindowExW(Pointer parent, Pointer childAfter, WString className, WString windowName);
        int GetWindowThreadProcessId(Pointer hWnd, IntByReference processId);
        int GetWindowTextW(Pointer hWnd, char[] buffer, int maxCount);
    }

    public interface Kernel32 extends StdCallLibrary {
        Pointer OpenProcess(int desiredAccess, boolean inheritHandle, int processId);
        boolean QueryFullProcessImageNameW(Pointer hProcess, int flags, char[] buffer, IntByReference size);
        boolean CloseHandle(Pointer handle);
    }

    /** pid to executable name, so the window walk opens only processes it has not seen. */
    private final Map<Integer, String> processNames = new HashMap<>();

    private volatile boolean running;
    /** Read by the reader too: one that a later start() has replaced stops at its next check. */
    private volatile Thread thread;
    private long namesClearedAt;

    private Source source = Source.NONE;
    private String key = "";
    private String artist = "";
    private String title = "";
    private long startedAt;
    private long frozenMs;
    private boolean playing;
    private long lastEmit;
    private long lostAt;
    private boolean announced;

    WindowTitleSession(MediaSessionListener listener, WindowsMediaHealth health) {
        this.listener = listener;
        this.health = health;
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::run, "DaltaDor-WindowTitles");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void run() {
        final User32 user32;
        final Kernel32 kernel32;
        // If either library fails to load, the thread ends while running stays true, so a later
        // start() does nothing.
        try {
            user32 = Native.loadLibrary("user32", User32.class);
            kernel32 = Native.loadLibrary("kernel32", Kernel32.class);
        } catch (Throwable unavailable) {
            DaltaDorMod.LOGGER.warn("[DaltaDor] window title reader unavailable: {}",
                    String.valueOf(unavailable));
            return;
        }
        try {
            // Starting the clock here means nothing is read for the first five seconds. Any
            // trustworthy poll restarts it, so titles are used only after an unbroken untrusted
            // stretch.
            long untrustedSince = System.currentTimeMillis();
            while (running && thread == Thread.currentThread()) {
                long now = System.currentTimeMillis();
                if (health.trustworthy()) {
                    // The primary path is available again; give it the floor cleanly.
                    untrustedSince = now;
                    forget();
                } else if (now - untrustedSince >= UNTRUSTED_GRACE_MS) {
                    update(look(user32, kernel32, now), now);
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException stopping) {
            // Shutting down.
        } catch (Throwable unexpected) {
            DaltaDorMod.LOGGER.warn("[DaltaDor] window title reader stopped: {}",
                    String.valueOf(unexpected));
        }
    }

    private Seen look(User32 user32, Kernel32 kernel32, long now) {
        // namesClearedAt starts at 0, so the first call clears too. Periodic clearing lets a
        // reused pid be looked up again.
        if (now - namesClearedAt > PID_CACHE_MS) {
            processNames.clear();
            namesClearedAt = now;
        }
        String spotifySong = null;
        String spotifyOther = null;
        String youtube = null;
        char[] text = new char[512];
        IntByReference pid = new IntByReference();
        Pointer window = null;
        // Each call continues after the previous window; a null result ends the walk, and
        // MAX_WINDOWS bounds it otherwise.
        for (int i = 0; i < MAX_WINDOWS; i++) {
            // FindWindowExW walks all top-level windows, visible or hidden.
            window = user32.FindWindowExW(null, window, null, null);
            if (window == null) {
                break;
            }
            user32.GetWindowThreadProcessId(window, pid);
            String process = processName(kernel32, pid.getValue());
            boolean spotify = SPOTIFY.equals(process);
            if (!spotify && !isBrowser(process)) {
                continue;
            }
            // At most 511 characters are copied, so longer titles are cut. 0 means no title or a
            // failed read.
            int length = user32.GetWindowTextW(window, text, text.length);
            if (length <= 0) {
                continue;
            }
            String windowTitle = new String(text, 0, length).trim();
            // The last Spotify window with a separator wins, the first non-empty bare one is kept,
            // and only the first YouTube match counts.
            if (spotify) {
                if (windowTitle.contains(SEPARATOR)) {
                    spotifySong = windowTitle;
                } else if (spotifyOther == null && !windowTitle.isEmpty()) {
                    spotifyOther = windowTitle;
                }
            } else if (youtube == null) {
                youtube = youtubeVideo(windowTitle);
            }
        }
        // Prefer an "Artist - Title" window; a bare Spotify window is only the fallback.
        return new Seen(spotifySong != null ? spotifySong : spotifyOther, youtube);
    }

    /** The video name out of a YouTube tab title, or {@code null} if it is not one. */
    static String youtubeVideo(String browserTitle) {
        Matcher match = YOUTUBE_TAB.matcher(browserTitle);
        return match.matches() ? match.group(1).trim() : null;
    }

    private static boolean isBrowser(String process) {
        for (String browser : BROWSERS) {
            if (browser.equals(process)) {
                return true;
            }
        }
        return false;
    }

    private String processName(Kernel32 kernel32, int pid) {
        // Pid 0 is never opened or cached.
        if (pid == 0) {
            return "";
        }
        String known = processNames.get(pid);
        if (known != null) {
            return known;
        }
        // A process that cannot be opened or queried caches the empty name, so it is not retried
        // until the next clear.
        String name = "";
        Pointer process = kernel32.OpenProcess(PROCESS_QUERY_LIMITED_INFORMATION, false, pid);
        if (process != null) {
            try {
                char[] path = new char[1024];
                // size goes in as the buffer capacity and comes back as the number of characters
                // written.
                IntByReference size = new IntByReference(path.length);
                if (kernel32.QueryFullProcessImageNameW(process, 0, path, size)) {
                    String full = new String(path, 0, size.getValue());
                    // Lowercased in Locale.ROOT so it matches the lowercase constants under any
                    // system locale.
                    name = full.substring(full.lastIndexOf('\\') + 1).toLowerCase(Locale.ROOT);
                }
            } finally {
                kernel32.CloseHandle(process);
            }
        }
        processNames.put(pid, name);
        return name;
    }

    /**
     * Decide what is playing from one look at the windows and report it.
     * <p>
     * Spotify's "Artist - Title" wins over a YouTube tab. When the YouTube title
     * disappears, the last one is still reported for {@link #BROWSER_GRACE_MS}.
     */
    void update(Seen seen, long now) {
        String song = seen.spotify;
        // split must be above 0, since a title starting with the separator has no artist. "Artist
        // - Title" splits at 6.
        int split = song == null ? -1 : song.indexOf(SEPARATOR);
        String spotifyArtist = split > 0 ? song.substring(0, split).trim() : "";
        String spotifyTitle = split > 0 ? song.substring(split + SEPARATOR.length()).trim() : "";
        // Both halves must be non-empty after trimming, and an artist of "spotify" in any case is
        // not taken as a song.
        if (!spotifyArtist.isEmpty() && !spotifyTitle.isEmpty()
                && !"spotify".equalsIgnoreCase(spotifyArtist)) {
            play(Source.SPOTIFY, spotifyArtist, spotifyTitle, now);
            return;
        }
        if (seen.youtube != null && !seen.youtube.isEmpty()) {
            play(Source.BROWSER, "", seen.youtube, now);
            return;
        }
        // Only a Spotify track can pause. With no Spotify window at all, seen.spotify is null and
        // the track is dropped below.
        if (source == Source.SPOTIFY && seen.spotify != null) {
            // Spotify is open but its title names no song: treat the track as paused.
            if (playing) {
                frozenMs = now - startedAt;
                playing = false;
                emit(now, true);
            } else {
                emit(now, false);
            }
            return;
        }
        // During the grace the old track is still emitted as playing, so its position keeps
        // advancing.
        if (source == Source.BROWSER) {
            // lostAt marks the first poll without the tab; play() clears it when a tab returns.
            if (lostAt == 0L) {
                lostAt = now;
            }
            if (now - lostAt < BROWSER_GRACE_MS) {
                emit(now, false);
                return;
            }
        }
        forget();
    }

    private void play(Source from, String newArtist, String newTitle, long now) {
        String newKey = TrackInfo.keyOf(newArtist, newTitle);
        // A new source with the same key still counts as a new track and restarts the position at
        // 0.
        boolean changed = from != source || !newKey.equals(key);
        lostAt = 0L;
        if (changed) {
            source = from;
            key = newKey;
            artist = newArtist;
            title = newTitle;
            startedAt = now;
            frozenMs = 0L;
            playing = true;
            // Only the first track this instance sees is logged.
            if (!announced) {
                announced = true;
                DaltaDorMod.LOGGER.info("[DaltaDor] window title reader sees ({}): {}",
                        from, newArtist.isEmpty() ? newTitle : newArtist + SEPARATOR + newTitle);
            }
        } else if (!playing) {
            // Resume from the frozen position: paused at 42000 ms, it reads 42000 now and grows
            // from there.
            startedAt = now - frozenMs;
            playing = true;
            changed = true;
        }
        emit(now, changed);
    }

    private void forget() {
        // Notify only on the transition, so repeated calls while nothing is playing stay silent.
        if (source != Source.NONE) {
            source = Source.NONE;
            key = "";
            lostAt = 0L;
            listener.onNothingPlaying();
        }
    }

    private void emit(long now, boolean changed) {
        // Changes are always sent; an unchanged state is resent at most once per
        // RESYNC_INTERVAL_MS.
        if (!changed && now - lastEmit < RESYNC_INTERVAL_MS) {
            return;
        }
        lastEmit = now;
        long position = playing ? now - startedAt : frozenMs;
        // Clamped so a wall-clock step backwards never gives a negative position.
        listener.onTrack(title, artist, "", 0L, Math.max(0L, position), playing);
    }
}
