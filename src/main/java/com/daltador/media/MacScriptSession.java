/*
 * Reads what macOS media players are playing by listening on CoreFoundation's distributed
 * notification centre, and passes that state to a MediaSessionListener as frames. start() launches
 * one daemon reader thread, which builds a Players source (Notifications unless one was injected)
 * and then loops. In each pass, look() runs the run loop for up to half a second, posted() folds
 * each announcement into a per-player Heard record, and look() returns those records as JSON
 * entries. pick() turns the entries into one Snapshot, which run() forwards through emit() when
 * its key changes or after a one-second heartbeat. When the loop ends, the source is closed and
 * the listener is told nothing is playing.
 */
package com.daltador.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daltador.DaltaDorMod;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * macOS: hears what the players announce about themselves.
 *
 * <p>No player is polled. Players post their state changes onto the
 * distributed notification centre; we listen, and cache the latest
 * announcement per player. A frame is then built from that cache.
 *
 * <p>Spotify: {@code com.spotify.client.PlaybackStateChanged}
 * Apple Music: {@code com.apple.Music.playerInfo} / {@code com.apple.iTunes.playerInfo}
 * (the playhead is interpolated between announcements.)
 */
final class MacScriptSession implements MediaSession {

    /**
     * Two uses: how long one look() may wait for announcements, and the target length of one loop
     * pass.
     */
    private static final long POLL_MS = 500;
    private static final long RESYNC_INTERVAL_MS = 1000;
    /**
     * Base of the failure backoff: after n consecutive failures the reader sleeps 2000 << n ms, so
     * 4000 ms after the first and 64000 ms at the cap of five.
     */
    private static final long RETRY_DELAY_MS = 2000;
    private static final int MAX_BACKOFF_STEPS = 5;
    private static final int MAX_DIAGNOSTICS = 10;
    private static final int MAX_PLAYER_LOGS = 20;

    private final MediaSessionListener listener;
    private final Players source;
    /**
     * Holds at most one pending notice; takeNotice() empties it, so each notice is handed out
     * once.
     */
    private final AtomicReference<MediaNotice> notice = new AtomicReference<>();
    /**
     * Never reset, so raise() stores a notice only once for this object's life, even across stop()
     * and start().
     */
    private final AtomicBoolean noticeRaised = new AtomicBoolean();
    /**
     * Per app, the wall-clock time pick() first saw it playing after a pass in which it was not
     * playing.
     */
    private final Map<String, Long> startedAt = new HashMap<>();
    /**
     * Apps seen playing in the previous pick(), used to spot the moment a player starts playing.
     */
    private final Set<String> wasPlaying = new HashSet<>();
    private volatile boolean running;
    /** Read by the reader too: one that a later start() has replaced stops at its next check. */
    private volatile Thread thread;
    /**
     * Caps warnings at MAX_DIAGNOSTICS for the life of the session, so a repeating failure cannot
     * flood the log.
     */
    private int diagnosticsLogged;
    private int playerLogs;
    /**
     * The last player list that was logged; logPlayers() writes only when the list differs from
     * this.
     */
    private String lastPlayers;

    MacScriptSession(MediaSessionListener listener) {
        // A null source makes run() build a real Notifications on the reader thread.
        this(listener, null);
    }

    MacScriptSession(MediaSessionListener listener, Players source) {
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void start() {
        // A second start() while running does nothing; after stop(), a new thread replaces the old
        // one, and the old thread exits at its next loop check.
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::run, "DaltaDor-MediaSession");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        // Clearing the flag ends the loop at its next check; the interrupt also wakes a thread
        // blocked in Thread.sleep, which then leaves through the InterruptedException branch.
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public MediaNotice takeNotice() {
        return notice.getAndSet(null);
    }

    private void run() {
        Players players = null;
        try {
            // The source is built here rather than in the constructor, so a Notifications that
            // fails to build ends only this thread, through the Throwable branch.
            players = source != null ? source : new Notifications();
            DaltaDorMod.LOGGER.info("[DaltaDor] macOS player reader running");
            // raise() stores this only if no notice was raised before.
            raise(new MediaNotice("daltador.chat.macWaiting"));
            String lastKey = null;
            long lastEmit = 0;
            int failures = 0;
            while (running && thread == Thread.currentThread()) {
                long began = System.currentTimeMillis();
                JsonArray found;
                try {
                    // A successful look() resets the backoff; a failure is logged and treated as
                    // hearing no players, so pick() yields null and the listener is cleared.
                    found = players.look(POLL_MS);
                    failures = 0;
                } catch (Exception failed) {
                    diagnose("listening for the players: " + failed);
                    found = new JsonArray();
                    failures = Math.min(failures + 1, MAX_BACKOFF_STEPS);
                }
                Snapshot snapshot = pick(found);
                // An empty key stands for nothing playing, so repeated empty passes count as
                // unchanged.
                String key = snapshot == null ? "" : snapshot.key();
                long now = System.currentTimeMillis();
                // A steady frame is delivered edge-triggered, so the listener is
                // resynchronised on a slow heartbeat.
                if (!key.equals(lastKey) || now - lastEmit >= RESYNC_INTERVAL_MS) {
                    emit(snapshot);
                    lastKey = key;
                    lastEmit = now;
                }
                // With no failures, the pass is padded out to POLL_MS: a look() that took 500 ms
                // or more gives a rest of zero or less, and the sleep is skipped.
                long rest = failures == 0
                        ? POLL_MS - (System.currentTimeMillis() - began)
                        : RETRY_DELAY_MS << failures;
                if (rest > 0) {
                    Thread.sleep(rest);
                }
            }
        } catch (InterruptedException ignored) {
            // stopping
        } catch (Throwable unexpected) {
            diagnose("media session reader stopped: " + unexpected);
        } finally {
            // players stays null when its construction threw, so close() is called only on a
            // source that exists.
            if (players != null) {
                players.close();
            }
            // Runs on every exit, including an interrupt, so the listener never keeps a stale
            // frame after the reader ends.
            emit(null);
        }
    }

    /**
     * Returns null when no entry qualifies: no JSON objects, only stopped or title-less players,
     * or only paused players without an artist.
     */
    private Snapshot pick(JsonArray players) {
        List<String> names = new ArrayList<>();
        Snapshot best = null;
        long bestSince = Long.MIN_VALUE;
        long now = System.currentTimeMillis();
        Set<String> playingNow = new HashSet<>();
        for (JsonElement element : players) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject player = element.getAsJsonObject();
            String app = text(player, "app");
            String state = text(player, "state");
            // Every object entry is listed for logging, even one that is skipped later.
            names.add(app + (state.isEmpty() ? "" : " " + state));
            String title = text(player, "title");
            // A stopped entry from Heard.entry() carries no title, so it is skipped here.
            if (title.isEmpty() || "stopped".equals(state)) {
                continue;
            }
            // Any state other than "playing" counts as not playing.
            boolean playing = "playing".equals(state);
            if (playing) {
                playingNow.add(app);
                if (!wasPlaying.contains(app)) {
                    // The moment this player started playing — observed, since
                    // a notification centre shows no history.
                    startedAt.put(app, now);
                }
            }
            Snapshot candidate = new Snapshot(
                    title,
                    text(player, "artist"),
                    text(player, "album"),
                    number(player, "duration", 0),
                    number(player, "position", 0),
                    playing);
            // A paused player with no artist is skipped.
            if (!playing && candidate.artist.isEmpty()) {
                continue;
            }
            // A paused player never replaces a playing one; among players in
            // the same state, the most recently started one wins.
            Long since = startedAt.get(app);
            // An app never seen playing ranks as started at 0, so it loses to any stamped app in
            // the same state.
            long started = since == null ? 0 : since;
            // The comparison is strict, so on a tie the entry that comes first in the array is
            // kept. Example: Spotify playing since 1000 and Music playing since 2000 gives Music.
            if (best == null || (playing && !best.playing)
                    || (playing == best.playing && started > bestSince)) {
                best = candidate;
                bestSince = started;
            }
        }
        // Replacing the set each pass means a player that pauses and resumes gets a fresh start
        // time.
        wasPlaying.clear();
        wasPlaying.addAll(playingNow);
        logPlayers(names);
        return best;
    }

    /**
     * A null snapshot clears the listener; otherwise the frame goes out with a null artwork URL. A
     * listener's RuntimeException is logged so the reader loop survives it.
     */
    private void emit(Snapshot snapshot) {
        try {
            if (snapshot == null) {
                listener.onNothingPlaying();
            } else {
                listener.onTrack(snapshot.title, snapshot.artist, snapshot.album,
                        snapshot.durationMs, snapshot.positionMs, snapshot.playing, null);
            }
        } catch (RuntimeException failed) {
            diagnose("listener failed: " + failed);
        }
    }

    private void raise(MediaNotice raised) {
        if (noticeRaised.compareAndSet(false, true)) {
            notice.set(raised);
        }
    }

    /**
     * Logs only when the list changes, and at most MAX_PLAYER_LOGS times in total.
     */
    private void logPlayers(List<String> names) {
        String players = names.isEmpty() ? "none heard from yet" : String.join(", ", names);
        if (!players.equals(lastPlayers)) {
            lastPlayers = players;
            if (playerLogs < MAX_PLAYER_LOGS) {
                playerLogs++;
                DaltaDorMod.LOGGER.info("[DaltaDor] macOS players: {}", players);
            }
        }
    }

    /**
     * Synchronized so that concurrent callers cannot both pass the cap check.
     */
    private synchronized void diagnose(String message) {
        if (diagnosticsLogged < MAX_DIAGNOSTICS) {
            diagnosticsLogged++;
            DaltaDorMod.LOGGER.warn("[DaltaDor] media session: {}", message);
        }
    }

    /**
     * Missing, null, object and array values all read as empty text, and primitives are trimmed.
     */
    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }

    private static long number(JsonObject object, String field, long fallback) {
        JsonElement value = object.get(field);
        try {
            // Fractions are truncated by the cast. A primitive that is not numeric, such as "abc",
            // makes getAsDouble throw, so the fallback is returned.
            return value != null && value.isJsonPrimitive() ? (long) value.getAsDouble() : fallback;
        } catch (RuntimeException notNumber) {
            return fallback;
        }
    }

    // ====================================================================
    // Whoever can be heard
    // ====================================================================

    interface Players {
        /**
         * Waits up to waitMs and returns objects whose app, state, title, artist, album, duration
         * and position fields are read by pick().
         */
        JsonArray look(long waitMs) throws Exception;
        void close();
    }

    /**
     * One candidate frame built in pick(); durations and positions are in milliseconds.
     */
    private static final class Snapshot {
        final String title;
        final String artist;
        final String album;
        final long durationMs;
        final long positionMs;
        final boolean playing;

        Snapshot(String title, String artist, String album,
                 long durationMs, long positionMs, boolean playing) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.durationMs = durationMs;
            this.positionMs = positionMs;
            this.playing = playing;
        }

        String key() {
            // The position is left out of the key, so a moving playhead alone does not trigger an
            // emit; the heartbeat carries it instead.
            return playing + "|" + durationMs + "|" + artist + "|" + title + "|" + album;
        }
    }

    /**
     * The latest state heard from one player, kept by Notifications and turned into a JSON entry
     * on each look().
     */
    static final class Heard {
        final String app;
        /**
         * A player that has not reported a state yet reads as stopped.
         */
        String state = "stopped";
        String title = "";
        String artist = "";
        String album = "";
        long durationMs;
        // The last reported playhead, and the wall-clock instant that report
        // was heard — so a live playhead can be extrapolated between
        // notifications.
        long positionMs;
        long at;

        Heard(String app) {
            this.app = app;
        }

        void hear(String state, String title, String artist, String album,
                  long durationMs, long reportedMs, long now) {
            // Taken before any field is overwritten, because positionAt() reads the old state,
            // position and time. Example: playing at 30000 ms heard at t=1000, then a report
            // without a position at t=6000 for the same song, carries 35000.
            long carried = positionAt(now);
            // Only title and artist decide whether the song changed; the album is ignored here.
            boolean sameSong = title.equals(this.title) && artist.equals(this.artist);
            this.state = state;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.durationMs = durationMs;
            // Without a reported position, the clock carries over only when
            // the title and artist did not change.
            positionMs = reportedMs >= 0 ? reportedMs : sameSong ? carried : 0;
            // Every report restarts extrapolation from its own arrival time.
            at = now;
        }

        long positionAt(long now) {
            // Only a playing state advances the clock, and a clock that runs backwards adds
            // nothing. The result is clamped to the duration when it is known: duration 200000
            // with position 199000, seen five seconds later, gives 200000.
            long position = positionMs + ("playing".equals(state) ? Math.max(0, now - at) : 0);
            return durationMs > 0 ? Math.min(position, durationMs) : position;
        }

        JsonObject entry(long now) {
            JsonObject entry = new JsonObject();
            entry.addProperty("app", app);
            entry.addProperty("state", state);
            // A stopped entry carries only app and state, which is why pick() sees no title for
            // it.
            if (!"stopped".equals(state)) {
                entry.addProperty("title", title);
                entry.addProperty("artist", artist);
                entry.addProperty("album", album);
                entry.addProperty("duration", durationMs);
                entry.addProperty("position", positionAt(now));
            }
            return entry;
        }
    }

    /** Player State → the reader's vocabulary: "playing", "paused" or "stopped". */
    static String state(String said) {
        String lower = said == null ? "" : said.trim().toLowerCase(Locale.ROOT);
        // Matching is on a trimmed, lower-cased prefix: "Playing" gives playing, "PAUSED" gives
        // paused, and null or anything else gives stopped.
        return lower.startsWith("play") ? "playing" : lower.startsWith("pause") ? "paused" : "stopped";
    }

    /**
     * A positive length below 20000 is taken as seconds, anything else as
     * milliseconds. Rounded, not truncated.
     */
    static long millis(double length) {
        // Examples: 215.5 gives 215500 and 215500 stays 215500; exactly 20000 is taken as
        // milliseconds; zero or a negative value gives 0.
        return length > 0 && length < 20000 ? Math.round(length * 1000) : Math.round(Math.max(0, length));
    }

    /**
     * Listens on the distributed notification centre, where the players
     * announce their state changes.
     */
    static final class Notifications implements Players {

        private static final String CORE_FOUNDATION =
                "/System/Library/Frameworks/CoreFoundation.framework/Versions/A/CoreFoundation";
        /**
         * Passed as the encoding argument to each CFString create, size and copy call.
         */
        private static final int CF_UTF8 = 0x08000100;
        /**
         * Passed as the number type to CFNumberGetValue and CFNumberCreate, so values travel as
         * 8-byte doubles.
         */
        private static final int CF_NUMBER_DOUBLE = 13;
        /** kCFNotificationSuspensionBehaviorDeliverImmediately. */
        private static final long DELIVER_IMMEDIATELY = 4;

        static final String SPOTIFY = "com.spotify.client.PlaybackStateChanged";
        static final String MUSIC = "com.apple.Music.playerInfo";
        /**
         * Registered like the others, but posted() maps it to the same "Music" entry as Apple
         * Music.
         */
        private static final String ITUNES = "com.apple.iTunes.playerInfo";

        private final NativeLibrary cf;
        private final Function stringCreate;
        private final Function release;
        private final Function dictionaryGet;
        private final Function getTypeId;
        private final Function stringTypeId;
        private final Function numberTypeId;
        private final Function stringGetLength;
        private final Function stringMaxSize;
        private final Function stringGetCString;
        private final Function numberGetValue;
        private final Function runInMode;
        private final Function removeEveryObserver;
        private final Pointer center;
        private final Pointer defaultMode;
        /**
         * Only its address is used, as the observer token: close() removes every registration made
         * under that token.
         */
        private final Memory observer = new Memory(1);
        private final MacPosted callback;

        /** The newest state heard from each player. */
        private final Map<String, Heard> heard = new LinkedHashMap<>();
        /** Diagnostic: how many announcements have arrived. */
        volatile int posts;

        Notifications() {
            // Every symbol is looked up once here, so a missing function fails construction rather
            // than a later call.
            cf = NativeLibrary.getInstance(CORE_FOUNDATION);
            stringCreate = cf.getFunction("CFStringCreateWithCString");
            release = cf.getFunction("CFRelease");
            dictionaryGet = cf.getFunction("CFDictionaryGetValue");
            getTypeId = cf.getFunction("CFGetTypeID");
            stringTypeId = cf.getFunction("CFStringGetTypeID");
            numberTypeId = cf.getFunction("CFNumberGetTypeID");
            stringGetLength = cf.getFunction("CFStringGetLength");
            stringMaxSize = cf.getFunction("CFStringGetMaximumSizeForEncoding");
            stringGetCString = cf.getFunction("CFStringGetCString");
            numberGetValue = cf.getFunction("CFNumberGetValue");
            runInMode = cf.getFunction("CFRunLoopRunInMode");
            removeEveryObserver = cf.getFunction("CFNotificationCenterRemoveEveryObserver");
            // The global holds a pointer to the mode string, so it is read one level through.
            defaultMode = cf.getGlobalVariableAddress("kCFRunLoopDefaultMode").getPointer(0);
            center = (Pointer) cf.getFunction("CFNotificationCenterGetDistributedCenter")
                    .invoke(Pointer.class, new Object[0]);
            if (center == null) {
                throw new IllegalStateException("no distributed notification centre");
            }
            // The callback must outlive CoreFoundation's hold on it: it is a
            // field, so it can never be garbage collected while observing.
            callback = new MacPosted() {
                @Override
                public void invoke(Pointer center, Pointer observer, Pointer name, Pointer object,
                        Pointer userInfo) {
                    posted(name, userInfo);
                }
            };
            Function add = cf.getFunction("CFNotificationCenterAddObserver");
            // The three announcement names share one callback; the temporary CF name is released
            // once it has been handed to the observer call.
            for (String name : new String[]{SPOTIFY, MUSIC, ITUNES}) {
                Pointer cfName = cfString(name);
                add.invoke(Void.class, new Object[]{center, observer, callback, cfName,
                        null, DELIVER_IMMEDIATELY});
                release.invoke(Void.class, new Object[]{cfName});
            }
        }

        /** Runs the run loop long enough for announcements to be delivered. */
        @Override
        public JsonArray look(long waitMs) {
            // The wait is converted to seconds, and a zero returnAfterSourceHandled argument lets
            // the loop run out its interval instead of returning after the first delivery.
            runInMode.invoke(Integer.class, new Object[]{defaultMode, waitMs / 1000.0, (byte) 0});
            JsonArray found = new JsonArray();
            long now = System.currentTimeMillis();
            // Synchronized against posted(), so each entry is read while no announcement is being
            // written.
            synchronized (this) {
                for (Heard player : heard.values()) {
                    found.add(player.entry(now));
                }
            }
            return found;
        }

        @Override
        public void close() {
            // Called by run() when the reader ends, so the callback is no longer registered after
            // the session stops.
            removeEveryObserver.invoke(Void.class, new Object[]{center, observer});
        }

        /** The centre's own thread: never raises, as nothing would catch it. */
        private synchronized void posted(Pointer name, Pointer info) {
            // Counted even when the announcement is later dropped for lacking details.
            posts++;
            try {
                String which = string(name);
                // Any name other than Spotify's is filed as "Music", so Apple Music and iTunes
                // reports overwrite one shared entry.
                String app = SPOTIFY.equals(which) ? "Spotify" : "Music";
                if (info == null) {
                    return;
                }
                String state = state(stringFor(info, "Player State"));
                // Spotify calls its length "Duration", the others "Total Time".
                double length = SPOTIFY.equals(which)
                        ? numberFor(info, "Duration", 0)
                        : numberFor(info, "Total Time", 0);
                // A missing position becomes -1, which hear() treats as unreported so the clock
                // can carry over. A present one is rounded to milliseconds: 12.3456 s gives 12346.
                double position = numberFor(info, "Playback Position", -1);
                Heard player = heard.computeIfAbsent(app, Heard::new);
                player.hear(state,
                        stringFor(info, "Name"),
                        stringFor(info, "Artist"),
                        stringFor(info, "Album"),
                        millis(length),
                        position >= 0 ? Math.round(position * 1000) : -1,
                        System.currentTimeMillis());
            } catch (RuntimeException ignored) {
                // Never let one announcement kill delivery of the rest.
            }
        }

        private Pointer cfString(String text) {
            // The NUL is appended because the bytes are passed as a C string; the returned
            // CFString is owned by the caller, who must release it.
            byte[] utf8 = (text + "\0").getBytes(Charset.forName("UTF-8"));
            Memory bytes = new Memory(utf8.length);
            bytes.write(0, utf8, 0, utf8.length);
            return (Pointer) stringCreate.invoke(Pointer.class, new Object[]{null, bytes, CF_UTF8});
        }

        private Pointer valueFor(Pointer dictionary, String key) {
            Pointer cfKey = cfString(key);
            try {
                // The key is released in finally, even if the lookup throws. The value follows
                // CoreFoundation's Get rule, so callers do not release it.
                return (Pointer) dictionaryGet.invoke(Pointer.class, new Object[]{dictionary, cfKey});
            } finally {
                release.invoke(Void.class, new Object[]{cfKey});
            }
        }

        private String stringFor(Pointer dictionary, String key) {
            Pointer value = valueFor(dictionary, key);
            // A value of another CF type under a string key reads as empty text.
            return value != null && typeOf(value) == typeId(stringTypeId) ? string(value) : "";
        }

        private double numberFor(Pointer dictionary, String key, double fallback) {
            Pointer value = valueFor(dictionary, key);
            if (value == null || typeOf(value) != typeId(numberTypeId)) {
                return fallback;
            }
            Memory out = new Memory(8);
            byte ok = (Byte) numberGetValue.invoke(Byte.class, new Object[]{value, CF_NUMBER_DOUBLE, out});
            // Reads the number as a double, and returns the fallback when CFNumberGetValue reports
            // failure.
            return ok != 0 ? out.getDouble(0) : fallback;
        }

        private long typeOf(Pointer value) {
            return ((Number) getTypeId.invoke(Long.class, new Object[]{value})).longValue();
        }

        /**
         * The type id is fetched again on each call rather than cached.
         */
        private long typeId(Function which) {
            return ((Number) which.invoke(Long.class, new Object[0])).longValue();
        }

        private String string(Pointer cfString) {
            if (cfString == null) {
                return "";
            }
            long length = ((Number) stringGetLength.invoke(Long.class, new Object[]{cfString})).longValue();
            // The length counts UTF-16 units, and the maximum UTF-8 size for that length plus one
            // byte for the terminator sizes the buffer.
            long size = ((Number) stringMaxSize.invoke(Long.class, new Object[]{length, CF_UTF8})).longValue() + 1;
            Memory buffer = new Memory(Math.max(1, size));
            byte ok = (Byte) stringGetCString.invoke(Byte.class,
                    new Object[]{cfString, buffer, size, CF_UTF8});
            if (ok == 0) {
                return "";
            }
            byte[] bytes = buffer.getByteArray(0, (int) size);
            int end = 0;
            // The copy is cut at the first NUL, because the buffer is usually larger than the
            // text.
            while (end < bytes.length && bytes[end] != 0) {
                end++;
            }
            return new String(bytes, 0, end, Charset.forName("UTF-8"));
        }

        /** Announce one — exactly what a player does when its state moves. */
        void post(String name, Map<String, Object> details) {
            // Builds a notice the way a player would, so the listening path can be driven end to
            // end; functions are looked up on each call.
            Function dictionaryCreate = cf.getFunction("CFDictionaryCreateMutable");
            Function dictionarySet = cf.getFunction("CFDictionarySetValue");
            Function numberCreate = cf.getFunction("CFNumberCreate");
            // Passing the CFType callbacks makes the dictionary retain its keys and values, which
            // is why each one can be released below once it has been added.
            Pointer keyCallbacks = cf.getGlobalVariableAddress("kCFTypeDictionaryKeyCallBacks");
            Pointer valueCallbacks = cf.getGlobalVariableAddress("kCFTypeDictionaryValueCallBacks");
            Pointer dictionary = (Pointer) dictionaryCreate.invoke(Pointer.class,
                    new Object[]{null, 0L, keyCallbacks, valueCallbacks});
            List<Pointer> made = new ArrayList<>();
            for (Map.Entry<String, Object> detail : details.entrySet()) {
                Pointer key = cfString(detail.getKey());
                Pointer value;
                // Any Number is stored as a double CFNumber; every other value goes in as its
                // String.valueOf text.
                if (detail.getValue() instanceof Number) {
                    Memory number = new Memory(8);
                    number.setDouble(0, ((Number) detail.getValue()).doubleValue());
                    value = (Pointer) numberCreate.invoke(Pointer.class,
                            new Object[]{null, CF_NUMBER_DOUBLE, number});
                } else {
                    value = cfString(String.valueOf(detail.getValue()));
                }
                dictionarySet.invoke(Void.class, new Object[]{dictionary, key, value});
                made.add(key);
                made.add(value);
            }
            Pointer cfName = cfString(name);
            cf.getFunction("CFNotificationCenterPostNotification").invoke(Void.class,
                    new Object[]{center, cfName, null, dictionary, (byte) 1}); // deliverImmediately
            made.add(cfName);
            made.add(dictionary);
            // Keys, values, the name and the dictionary are all released after posting, because
            // each was created here.
            for (Pointer object : made) {
                release.invoke(Void.class, new Object[]{object});
            }
        }
    }
}
