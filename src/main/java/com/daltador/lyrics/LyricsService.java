package com.daltador.lyrics;

import com.daltador.Platform;
import com.daltador.DaltaDorMod;
import com.daltador.media.MediaPlaceholder;
import com.daltador.media.TrackInfo;
import com.daltador.util.Text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Resolves lyrics for the current track.
 * <p>
 * Lyrics are fetched off the render thread and cached on disk so the same song is only
 * downloaded once.
 * <p>
 * An outage is not a missing song. Lyrics requested while LRCLIB is unavailable are
 * neither cached nor remembered as "no lyrics", the fetch is retried after a growing
 * delay, and the result lands only if the track is still the current one.
 */
public final class LyricsService {

    /** Characters that are awkward or illegal in a filename on any of the OSes. */
    private static final Pattern UNSAFE_FILENAME = Pattern.compile("[^\\p{L}\\p{M}\\p{N}._ -]+");
    /**
     * Collapses the runs left by the substitution. For example, "AC/DC: Song" becomes "AC_DC_
     * Song" and then "AC_DC_Song".
     */
    private static final Pattern REPEATED_FILLER = Pattern.compile("[ _]{2,}");
    private static final int MAX_READABLE_NAME = 60;
    /**
     * Two hex characters per byte, so this is the first 6 bytes of the SHA-256.
     */
    private static final int HASH_HEX_CHARS = 12;
    /** The lyrics cache directory. */
    private static final String CACHE_DIR = "cache3";
    /** Cache directories from earlier key formats, removed once. */
    private static final String[] LEGACY_CACHE_DIRS = {"cache", "cache2"};

    /** Retry waits while LRCLIB is failing, and how much of each is random. */
    private static final long[] RETRY_DELAYS_MS = {2_000L, 5_000L, 15_000L, 30_000L, 60_000L};
    /**
     * For example, a 5,000 ms wait becomes anywhere from 5,000 to 6,500 ms.
     */
    private static final double RETRY_JITTER_SHARE = 0.3;

    /**
     * Tracks without lyrics are remembered too, so they are not asked for again on every
     * play — but only for a while, so a song LRCLIB gains later is looked up again.
     */
    private static final long MISSING_TTL_MS = TimeUnit.HOURS.toMillis(6);
    /**
     * The marker sits next to the cache file, e.g. "name-hash.lrc.none". Its modification time is
     * the TTL clock.
     */
    private static final String MISSING_SUFFIX = ".none";

    /** Whether the legacy cache directories were already cleared this session. */
    private static volatile boolean legacyCacheCleared = false;

    /**
     * Where the lyrics for the current track stand. NONE is no valid track; MISSING is
     * an answer; RETRYING is no answer yet.
     */
    public enum Status {
        NONE,
        LOADING,
        READY,
        MISSING,
        RETRYING
    }

    private static LyricsService instance;

    /**
     * One thread, so fetches, retries and link reports run one at a time. It is a daemon so it
     * never keeps the JVM alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DaltaDor-Fetch");
        thread.setDaemon(true);
        return thread;
    });

    /** Bumped on every track change; results arriving for an older track are discarded. */
    private final AtomicLong generation = new AtomicLong();

    private volatile Lyrics lyrics = Lyrics.EMPTY;
    private volatile String currentKey = "";
    private volatile TrackInfo currentTrack;
    private volatile boolean loading = false;
    private volatile Status status = Status.NONE;
    private final AtomicBoolean outageNoticeShown = new AtomicBoolean(false);
    /**
     * Set by a failed fetch and cleared by any answer from LRCLIB. outageNoticeShown then latches,
     * so the notice appears at most once per run.
     */
    private volatile boolean outageNoticePending = false;

    private LyricsService() {
    }

    public static synchronized LyricsService getInstance() {
        if (instance == null) {
            instance = new LyricsService();
        }
        return instance;
    }

    public Lyrics lyrics() {
        return lyrics;
    }

    public boolean isLoading() {
        return loading;
    }

    public Status status() {
        return status;
    }

    /**
     * True once, the first time LRCLIB is found unavailable.
     */
    public boolean takeOutageNotice() {
        if (!outageNoticePending) {
            return false;
        }
        outageNoticePending = false;
        // The compare-and-set lets only one caller ever get true, even if several race here.
        return outageNoticeShown.compareAndSet(false, true);
    }

    /** Why {@link #linkCurrent} did or didn't take. */
    public enum LinkResult {
        LINKED,
        NOT_A_LINK,
        NOTHING_PLAYING
    }

    /**
     * Points the current track at an lrclib track, replacing the automatic match,
     * and reports the link.
     */
    public LinkResult linkCurrent(String pasted) {
        TrackInfo track = currentTrack;
        if (track == null || !track.isValidTrack()) {
            return LinkResult.NOTHING_PLAYING;
        }
        long id = LyricsLinks.parse(pasted);
        if (id <= 0L) {
            return LinkResult.NOT_A_LINK;
        }
        // Stored before the report, so the link holds even if reporting fails.
        LyricsLinks.set(track.getTrackKey(), id);
        // Reported on the fetch worker so the caller never waits on the network.
        worker.execute(() -> LrclibClient.reportLink(track.getArtist(), track.getTitle(),
                track.getAlbum(), track.getDurationMs(), id));
        // Makes the next onTrack reload the lyrics through the link.
        currentKey = "";
        return LinkResult.LINKED;
    }

    /** Returns the current track to the automatic match. */
    public void forgetCurrentLink() {
        TrackInfo track = currentTrack;
        if (track != null) {
            LyricsLinks.remove(track.getTrackKey());
            // Like linkCurrent, this forces the next onTrack to reload, now without the link.
            currentKey = "";
        }
    }

    /** The manually chosen record for the current track, or -1. */
    public long currentLink() {
        TrackInfo track = currentTrack;
        return track != null && track.isValidTrack() ? LyricsLinks.get(track.getTrackKey()) : -1L;
    }

    public synchronized void onTrack(TrackInfo track) {
        currentTrack = track;
        if (track == null || !track.isValidTrack()) {
            reset();
            return;
        }
        String key = track.getTrackKey();
        // The same key means the same song, so nothing is refetched. Only a cleared currentKey
        // forces a reload.
        if (key.equals(currentKey)) {
            return;
        }
        currentKey = key;
        // Drop the previous track's lines right away: until the fetch lands they belong
        // to a song that is no longer playing and would show on screen under the new title.
        lyrics = Lyrics.EMPTY;
        // Bumped before the fetch is queued, so any earlier fetch or pending retry sees a newer
        // generation and drops its result.
        long mine = generation.incrementAndGet();
        // Placeholder media has no lyrics to find.
        if (MediaPlaceholder.is(track.getTitle(), track.getArtist())) {
            loading = false;
            status = Status.MISSING;
            return;
        }
        loading = true;
        status = Status.LOADING;
        // Copied now, because currentTrack may change before the worker runs.
        String artist = track.getArtist();
        String title = track.getTitle();
        String album = track.getAlbum();
        long durationMs = track.getDurationMs();
        worker.execute(() -> fetch(mine, key, artist, title, album, durationMs, 0));
    }

    /**
     * One attempt. When LRCLIB is unavailable, another attempt is scheduled after a
     * growing, jittered delay that is at least as long as the server asks for.
     */
    private void fetch(long mine, String key, String artist, String title, String album, long durationMs, int attempt) {
        // Checked before any network work, so a queued fetch for an old track costs nothing.
        if (generation.get() != mine) {
            return;
        }
        Lyrics result;
        try {
            result = load(key, artist, title, album, durationMs);
        } catch (LrclibClient.UnavailableException unavailable) {
            // Not cached: an unreachable LRCLIB says nothing about whether the track has lyrics.
            if (!outageNoticeShown.get()) {
                outageNoticePending = true;
            }
            // A retry is only scheduled for the current track. A track change ends the retry
            // chain.
            if (generation.get() == mine) {
                status = Status.RETRYING;
                // The attempt is clamped to the last delay: attempt 0 waits 2 s, attempt 4 and
                // later wait 60 s. A longer retryAfterMs from the server wins.
                long wait = Math.max(RETRY_DELAYS_MS[Math.min(attempt, RETRY_DELAYS_MS.length - 1)],
                        unavailable.retryAfterMs());
                wait += (long) (wait * RETRY_JITTER_SHARE * ThreadLocalRandom.current().nextDouble());
                worker.schedule(() -> fetch(mine, key, artist, title, album, durationMs, attempt + 1),
                        wait, TimeUnit.MILLISECONDS);
            }
            return;
        } catch (RuntimeException unexpected) {
            DaltaDorMod.LOGGER.warn("[DaltaDor] could not load lyrics for {}", key, unexpected);
            // Unexpected errors are not retried. They end as MISSING for this play.
            result = Lyrics.EMPTY;
        }
        // A result for a track that is no longer current is dropped; onTrack can't change the
        // track between the check and the writes.
        synchronized (this) {
            if (generation.get() == mine) {
                lyrics = result;
                loading = false;
                status = result.isEmpty() ? Status.MISSING : Status.READY;
            }
        }
    }

    private void reset() {
        // Makes in-flight fetches and scheduled retries discard themselves.
        generation.incrementAndGet();
        currentKey = "";
        lyrics = Lyrics.EMPTY;
        loading = false;
        status = Status.NONE;
    }

    private Lyrics load(String key, String artist, String title, String album, long durationMs)
            throws LrclibClient.UnavailableException {
        // Runs on the worker only, so the check-then-set inside cannot race.
        clearLegacyCache();
        long link = LyricsLinks.get(key);
        if (link > 0L) {
            Lyrics fromLink = loadLinked(key, link);
            // A link whose record yields nothing falls back to the automatic match.
            if (!fromLink.isEmpty()) {
                return fromLink;
            }
        }
        Path cacheFile = cacheFile(key);
        if (cacheFile != null && Files.isReadable(cacheFile)) {
            try {
                return LrcParser.parse(key, new String(Files.readAllBytes(cacheFile), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Treat an unreadable cache entry as a miss and re-download.
            }
        }
        Path missFile = cacheFile != null ? cacheFile.resolveSibling(cacheFile.getFileName() + MISSING_SUFFIX) : null;
        // Checked after the cache, so a song cached earlier still shows even with a fresh marker.
        if (missingRecently(missFile)) {
            return Lyrics.EMPTY;
        }
        // An UnavailableException passes up from here before any marker is written, so an outage
        // is never remembered as "no lyrics".
        String lrc = LrclibClient.fetchSynced(artist, title, album, durationMs);
        // Reached only when LRCLIB answered, so the outage notice is no longer due.
        outageNoticePending = false;
        if (Text.isBlank(lrc)) {
            rememberMissing(missFile);
            return Lyrics.EMPTY;
        }
        Lyrics result = LrcParser.parse(key, lrc);
        if (result.isEmpty()) {
            // Text that parses to no lines counts as missing and is not cached.
            rememberMissing(missFile);
        } else if (cacheFile != null) {
            try {
                Files.createDirectories(cacheFile.getParent());
                Files.write(cacheFile, lrc.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A cache we cannot write to is still worth the lyrics on screen now.
            }
        }
        return result;
    }

    /**
     * The lyrics a manual link points at. No "missing" marker is kept for links.
     */
    private Lyrics loadLinked(String key, long id) throws LrclibClient.UnavailableException {
        // Keyed by record id, so every track linked to the same record shares one file. It is
        // still parsed under the track's own key.
        Path cacheFile = cacheFile("lrclib#" + id);
        if (cacheFile != null && Files.isReadable(cacheFile)) {
            try {
                return LrcParser.parse(key, new String(Files.readAllBytes(cacheFile), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Same as load(): a broken cache entry only costs a download.
            }
        }
        String lrc = LrclibClient.fetchById(id);
        outageNoticePending = false;
        if (Text.isBlank(lrc)) {
            // No marker is written, so a link that finds nothing is asked again on every play.
            return Lyrics.EMPTY;
        }
        Lyrics result = LrcParser.parse(key, lrc);
        if (!result.isEmpty() && cacheFile != null) {
            try {
                Files.createDirectories(cacheFile.getParent());
                Files.write(cacheFile, lrc.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Not being able to cache costs one request per play, nothing more.
            }
        }
        return result;
    }

    private static boolean missingRecently(Path marker) {
        try {
            // A marker older than the TTL is ignored, not deleted. The next rememberMissing
            // overwrites it and restarts the clock.
            return marker != null && Files.isRegularFile(marker)
                    && System.currentTimeMillis() - Files.getLastModifiedTime(marker).toMillis() < MISSING_TTL_MS;
        } catch (IOException unreadable) {
            return false;
        }
    }

    private static void rememberMissing(Path marker) {
        if (marker == null) {
            return;
        }
        try {
            Files.createDirectories(marker.getParent());
            Files.write(marker, new byte[0]);
        } catch (IOException e) {
            // Not remembering costs one request per play, nothing more.
        }
    }

    /**
     * Stable, collision-resistant file name derived from the track key.
     */
    private static Path cacheFile(String key) {
        try {
            String stripped = UNSAFE_FILENAME.matcher(key).replaceAll("_");
            stripped = REPEATED_FILLER.matcher(stripped).replaceAll("_");
            stripped = Text.strip(stripped);
            // Cuts only the readable part. The hash suffix still keeps names of long keys apart.
            if (stripped.length() > MAX_READABLE_NAME) {
                stripped = Text.strip(stripped.substring(0, MAX_READABLE_NAME));
            }
            // Trailing dots are dropped because Windows strips them from file names, which would
            // change the name.
            while (stripped.endsWith(".")) {
                stripped = Text.strip(stripped.substring(0, stripped.length() - 1));
            }
            // A key with no safe characters gets a name that is just the hash.
            String name = (stripped.isEmpty() ? "" : stripped + "-");
            name += hashOf(key);
            return cacheRoot().resolve(CACHE_DIR).resolve(name + ".lrc");
        } catch (Exception e) {
            return null;
        }
    }

    private static String hashOf(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; sb.length() < HASH_HEX_CHARS; i++) {
            sb.append(String.format("%02x", hash[i]));
        }
        return sb.substring(0, HASH_HEX_CHARS);
    }

    private static Path cacheRoot() {
        return Platform.configDir().resolve("daltador");
    }

    private static void clearLegacyCache() {
        if (legacyCacheCleared) {
            return;
        }
        // Set before the work, so a failed cleanup is not retried this session.
        legacyCacheCleared = true;
        for (String dirName : LEGACY_CACHE_DIRS) {
            try {
                Path legacy = cacheRoot().resolve(dirName);
                if (!Files.isDirectory(legacy)) {
                    continue;
                }
                try (Stream<Path> entries = Files.list(legacy)) {
                    for (Path entry : (Iterable<Path>) entries::iterator) {
                        String name = entry.getFileName().toString();
                        if (name.endsWith(".lrc") || name.endsWith(MISSING_SUFFIX)) {
                            Files.deleteIfExists(entry);
                        }
                    }
                }
                // Deletes the folder only if it is now empty. If other files remain, the delete
                // throws and the catch keeps them.
                Files.deleteIfExists(legacy);
            } catch (Exception ignored) {
                // A folder we cannot clear costs disk space, not lyrics.
            }
        }
    }
}
