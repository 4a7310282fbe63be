package com.daltador.media;

import com.daltador.DaltaDorMod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Watches MPRIS media players over the session bus - most Linux music players expose
 * themselves there as {@code org.mpris.MediaPlayer2.<name>}.
 *
 * <p>The bus is <b>polled</b> rather than subscribed to with match rules: every poll re-reads
 * each player's properties, and an unchanged snapshot is still re-sent once a second.</p>
 *
 * <p>Reconnection is handled here: when the bus connection is lost, the reader waits and
 * connects again for as long as the session runs.</p>
 */
final class MprisSession implements MediaSession {

    /** How often the player list and "what is playing" is re-read. */
    private static final long POLL_INTERVAL_MS = 500;

    /** How often an unchanged snapshot is re-sent. Covers seeks and lost updates. */
    private static final long RESYNC_INTERVAL_MS = 1_000;

    /** Per-call timeout, so a wedged player cannot stall the whole loop. */
    private static final long CALL_TIMEOUT_MS = 2_000;

    /** Base wait between reconnection attempts, doubling up to {@link #MAX_BACKOFF_STEPS}. */
    private static final long RETRY_DELAY_MS = 2_000;

    /** Cap on reconnection backoff: the base delay shifted by this - 64 seconds. */
    private static final int MAX_BACKOFF_STEPS = 5;

    /**
     * A connection that survived this long was not an error. Only a connection that drops
     * right away should back off.
     */
    private static final long HEALTHY_UPTIME_MS = 5_000;

    /** Problems are reported a few times, not one line per retry. */
    private static final int MAX_DIAGNOSTICS = 10;

    /** Players seen are reported at most this many times - one line per player change. */
    private static final int MAX_PLAYER_LOGS = 20;

    private static final String PLAYER_PREFIX = "org.mpris.MediaPlayer2.";
    private static final String PLAYER_PATH = "/org/mpris/MediaPlayer2";
    private static final String PLAYER_INTERFACE = "org.mpris.MediaPlayer2.Player";
    private static final String PROPERTIES_INTERFACE = "org.freedesktop.DBus.Properties";

    /** playerctl's proxy daemon: it relays whichever player is active under its own name. */
    private static final String PLAYERCTLD = "org.mpris.MediaPlayer2.playerctld";

    private static final String SERVICE_UNKNOWN = "org.freedesktop.DBus.Error.ServiceUnknown";
    private static final String NAME_HAS_NO_OWNER = "org.freedesktop.DBus.Error.NameHasNoOwner";

    private final MediaSessionListener listener;
    /**
     * Holds at most one notice until takeNotice collects it; noticeRaised makes sure only the
     * first notice of the session's lifetime is ever stored.
     */
    private final AtomicReference<MediaNotice> notice = new AtomicReference<>();
    private final AtomicBoolean noticeRaised = new AtomicBoolean();

    /**
     * When each player was last seen starting to play, and whether it was playing on the
     * previous poll. The second set is what detects a player <em>starting</em> to play - two
     * players that both report "Playing" carry no order on their own.
     */
    private final Map<String, Long> startedAt = new HashMap<>();
    private final Set<String> wasPlaying = new HashSet<>();

    /**
     * Volatile because stop() runs on another thread, and the reader checks this at the top of
     * every loop.
     */
    private volatile boolean running;
    /** Read by the reader too: one that a later start() has replaced stops at its next check. */
    private volatile Thread thread;
    /**
     * The fields from here down are touched only by the reader thread. connectedOnce stays true
     * after the first successful open, so the no-bus notice can only come before the bus was ever
     * reached.
     */
    private boolean connectedOnce;
    private int diagnosticsLogged;
    private int playerLogs;
    /**
     * Null until the first log, so the first player list is always logged, even when it is "none".
     */
    private String lastPlayers;

    // --- Position extrapolation -----------------------------------------------------------
    //
    // Not every player reports a usable Position. While a track plays, the position is a
    // clock that advances between polls and that a reported Position corrects.

    private String clockKey = "";
    private long clockMs;
    private long clockTickAt;
    private boolean positionSeen;

    MprisSession(MediaSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // A second start while running is a no-op.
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
        // The interrupt wakes the reader out of its sleep between polls.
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
        try {
            // Runs once before the first connection, so a sandbox notice takes the single notice
            // slot ahead of the no-bus one.
            checkSandbox();
            connectLoop();
        } catch (final InterruptedException ignored) {
            // Shutdown.
        } catch (final Throwable unexpected) {
            // Must never surface as a client crash.
            diagnose("media session reader stopped: " + unexpected);
        }
    }

    /** Keeps the session alive for as long as it runs, reconnecting with backoff. */
    private void connectLoop() throws InterruptedException {
        // Starts at zero so the first retry is short. Only a connection that dies straight
        // away pushes it up.
        int failures = 0;

        while (running && thread == Thread.currentThread()) {
            // Taken before the open, so the measured uptime covers connecting plus the whole poll
            // run.
            final long connectedAt = System.currentTimeMillis();
            DbusConnection bus = null;

            try {
                bus = DbusConnection.openSessionBus(CALL_TIMEOUT_MS);
                // Set as soon as the bus opens. A bus that opens and then fails ListNames still
                // counts as reached.
                connectedOnce = true;
                poll(bus);
            } catch (final IOException | RuntimeException failed) {
                diagnose("session bus: " + failed);

                if (!connectedOnce) {
                    // Only when the bus has never been reachable at all.
                    raise(new MediaNotice("daltador.chat.noMediaBus"));
                }
            } finally {
                if (bus != null) {
                    bus.close();
                }
            }

            // Clears the display after every lost connection, so a stale track does not stay on
            // screen while reconnecting.
            emit(null);

            final boolean shortLived = System.currentTimeMillis() - connectedAt < HEALTHY_UPTIME_MS;

            // Worked delays: a healthy run resets to 2 s. Successive quick drops give 4 s, 8 s, 16
            // s, 32 s, then 64 s for every further drop.
            failures = shortLived ? Math.min(failures + 1, MAX_BACKOFF_STEPS) : 0;
            // Throws InterruptedException on stop(), which ends run() through its shutdown catch.
            Thread.sleep(RETRY_DELAY_MS << failures);
        }
    }

    private void poll(final DbusConnection bus) throws IOException, InterruptedException {
        // Null rather than "" so the first poll always emits, even when nothing is playing.
        String lastKey = null;
        long lastEmit = 0;

        while (running && thread == Thread.currentThread()) {
            final Snapshot snapshot = readActive(bus);
            // "" means nothing playing. A real key always contains "|" separators, so it can never
            // collide with "".
            final String key = snapshot == null ? "" : snapshot.key();
            final long now = System.currentTimeMillis();

            // An unchanged key is re-sent about every second poll. readActive runs on every poll
            // regardless, so the position clock keeps ticking between emits.
            if (!key.equals(lastKey) || now - lastEmit >= RESYNC_INTERVAL_MS) {
                emit(snapshot);
                lastKey = key;
                lastEmit = now;
            }

            Thread.sleep(POLL_INTERVAL_MS);
        }
    }

    private void emit(final Snapshot snapshot) {
        try {
            if (snapshot == null) {
                listener.onNothingPlaying();
            } else {
                listener.onTrack(snapshot.title, snapshot.artist, snapshot.album,
                    snapshot.durationMs, snapshot.positionMs, snapshot.playing);
            }
        } catch (final RuntimeException failed) {
            // A bad listener must cost the message, not the session.
            diagnose("listener failed: " + failed);
        }
    }

    /** @return what to show, or {@code null} for nothing at all. */
    private Snapshot readActive(final DbusConnection bus) throws IOException {
        final List<String> players = new ArrayList<>();

        try {
            final Object names = bus.call(DbusConnection.BUS_NAME, DbusConnection.BUS_PATH,
                DbusConnection.BUS_NAME, "ListNames", CALL_TIMEOUT_MS).get(0);

            // A reply that is not a list throws ClassCastException here, which becomes the
            // IOException below and forces a reconnect.
            for (final Object name : (List<?>) names) {
                final String busName = String.valueOf(name);

                // playerctld relays the active player under its own name, so it would make
                // every track appear twice.
                if (busName.startsWith(PLAYER_PREFIX) && !busName.equals(PLAYERCTLD)) {
                    players.add(busName);
                }
            }
        } catch (final DbusConnection.DbusError | RuntimeException refused) {
            // Without a player list the connection is of no use; the caller reconnects.
            throw new IOException("ListNames failed: " + refused.getMessage());
        }

        // Sorted so the order is the same on every poll. On a full tie in beats the earlier name
        // stays best, and logPlayers sees no change from mere reordering.
        Collections.sort(players);
        logPlayers(players);

        // Forgets players that left the bus, so the maps cannot grow without bound, and a
        // returning player counts as freshly started.
        startedAt.keySet().retainAll(players);
        wasPlaying.retainAll(players);
        final long now = System.currentTimeMillis();

        Player best = null;

        for (final String name : players) {
            final Player player = readPlayer(bus, name);

            // Stopped or untitled players are not candidates. They lose their playing state, so
            // resuming later counts as a new start.
            if (player == null || player.title.isEmpty() || player.status.equals("Stopped")) {
                wasPlaying.remove(name);
                continue;
            }

            // add() is true only on the poll where playback begins, so startedAt holds the start
            // of this run of playing, not the latest poll.
            if (player.playing() && wasPlaying.add(name)) {
                startedAt.put(name, now);
            } else if (!player.playing()) {
                wasPlaying.remove(name);
            }

            final Long since = startedAt.get(name);
            // Zero for a player never seen playing, which loses to any real start time in beats.
            player.since = since == null ? 0 : since;

            // Skipped only after the start bookkeeping above, so its playing state stays correct.
            if (!player.playing() && player.artist.isEmpty()) {
                continue;
            }

            // Raised even when another player ends up winning. Only the first notice of the
            // session is ever kept.
            if (player.playing() && MediaPlaceholder.is(player.title, player.artist)) {
                raise(new MediaNotice("daltador.chat.browserHidesSong", player.title));
            }

            if (best == null || player.beats(best)) {
                best = player;
            }
        }

        // Only the winner goes through snapshot(), so the position clock follows whichever player
        // is shown.
        return best == null ? null : snapshot(best, now);
    }

    private Player readPlayer(final DbusConnection bus, final String name) throws IOException {
        Map<?, ?> properties;

        try {
            final List<Object> reply = bus.call(name, PLAYER_PATH, PROPERTIES_INTERFACE,
                "GetAll", CALL_TIMEOUT_MS, PLAYER_INTERFACE);
            // An empty or non-map reply becomes an empty map, which yields an empty title, and the
            // caller drops the player.
            properties = asMap(first(reply));
        } catch (final DbusConnection.DbusError refused) {
            // A player can vanish between ListNames and this call. That is normal.
            if (refused.name.equals(SERVICE_UNKNOWN) || refused.name.equals(NAME_HAS_NO_OWNER)) {
                return null;
            }

            // Some players refuse the collective read; ask property by property instead.
            properties = readEach(bus, name, refused);

            if (properties == null) {
                return null;
            }
        }

        final Map<?, ?> metadata = asMap(properties.get("Metadata"));
        final Player player = new Player(name);
        player.status = text(properties.get("PlaybackStatus"));
        player.title = text(metadata.get("xesam:title"));
        player.artist = artists(metadata.get("xesam:artist"));
        player.album = text(metadata.get("xesam:album"));

        // MPRIS times are microseconds.
        player.lengthMs = number(metadata.get("mpris:length"), 0) / 1000;

        final Object position = properties.get("Position");
        // Position is also in microseconds. -1 marks "not reported" and stays distinct from a
        // reported 0.
        player.positionMs = position instanceof Number ? ((Number) position).longValue() / 1000 : -1;
        return player;
    }

    /**
     * For players that refuse GetAll but answer a direct Get. Position is optional; a refused
     * status or metadata read gives up on the player and is diagnosed.
     */
    private Map<?, ?> readEach(final DbusConnection bus, final String name,
                               final DbusConnection.DbusError collective) throws IOException {
        final Map<String, Object> properties = new HashMap<>();

        // Status and metadata are required and Position is optional, so a refused Position read
        // only leaves that entry out.
        for (final String property : new String[] { "PlaybackStatus", "Metadata", "Position" }) {
            try {
                properties.put(property, first(bus.call(name, PLAYER_PATH, PROPERTIES_INTERFACE,
                    "Get", CALL_TIMEOUT_MS, PLAYER_INTERFACE, property)));
            } catch (final DbusConnection.DbusError refused) {
                if (property.equals("Position")) {
                    continue;
                }

                diagnose(name + " refused GetAll (" + collective.getMessage()
                    + ") and Get " + property + " (" + refused.getMessage() + ")");
                return null;
            }
        }

        return properties;
    }

    private Snapshot snapshot(final Player player, final long now) {
        // The player name is part of the key, so the same track moving to another player restarts
        // the clock.
        final String key = player.name + "|" + player.artist + "|" + player.title;

        if (!key.equals(clockKey)) {
            // A different track: the clock starts again, and until a position has been read
            // there is nothing to trust.
            clockKey = key;
            clockMs = 0;
            positionSeen = false;
        } else if (player.playing()) {
            // Only a playing track advances the clock. clockTickAt is updated even while paused,
            // so the pause is not counted on resume. max(0) ignores a wall clock that stepped
            // back.
            clockMs += Math.max(0, now - clockTickAt);
        }

        clockTickAt = now;
        long position;

        // A 0 is trusted only after a non-zero position was seen on this track. A player reporting
        // 0, 0, 0 runs on the clock: 0, 500, 1000 ms. Once 12_000 has been seen, a later 0 is
        // taken as a restart.
        if (player.positionMs > 0 || (player.positionMs == 0 && positionSeen)) {
            position = player.positionMs;
            positionSeen = true;

            // The reported position resets the clock, so it picks up from here if the player
            // stops reporting.
            clockMs = position;
        } else {
            // No position reported, or only zeros so far on this track: run on the clock.
            position = clockMs;
        }

        if (player.lengthMs > 0) {
            // Never past the end of the song, however far the clock has wandered.
            position = Math.min(position, player.lengthMs);
        }

        return new Snapshot(player.title, player.artist, player.album,
            Math.max(0, player.lengthMs), position, player.playing());
    }

    // --- Sandbox diagnosis ----------------------------------------------------------------

    /**
     * Inside a Flatpak the session bus or the MPRIS names may be out of reach. Say so by name
     * rather than letting people report "the mod does nothing".
     */
    private void checkSandbox() {
        final File info = new File("/.flatpak-info");

        if (!info.isFile()) {
            return;
        }

        String app = "";
        boolean mprisAllowed = false;
        String section = "";

        try {
            for (final String raw : Files.readAllLines(info.toPath(), StandardCharsets.UTF_8)) {
                final String line = raw.trim();

                // Minimal keyfile reading: a bracketed line switches section, and only the keys
                // below are looked at.
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line;
                } else if (section.equals("[Application]") && line.startsWith("name=")) {
                    app = line.substring("name=".length()).trim();
                } else if (section.equals("[Context]") && line.startsWith("sockets=")) {
                    // Access counts as granted through the session-bus socket or through any MPRIS
                    // line under the session bus policy.
                    mprisAllowed |= line.contains("session-bus");
                } else if (section.equals("[Session Bus Policy]") && line.startsWith("org.mpris.MediaPlayer2")) {
                    mprisAllowed = true;
                }
            }
        } catch (final IOException | RuntimeException unreadable) {
            // Failing to read the sandbox info must never be a mod-crashing event.
            diagnose("could not read /.flatpak-info: " + unreadable);
            return;
        }

        if (!mprisAllowed) {
            diagnose("running in Flatpak " + app + " without access to MPRIS players");
            raise(new MediaNotice("daltador.chat.flatpakMpris",
                app.isEmpty() ? "<app id>" : app));
        }
    }

    private void raise(final MediaNotice raised) {
        // Once any notice has been raised, later ones are dropped, even after the first was taken.
        if (noticeRaised.compareAndSet(false, true)) {
            notice.set(raised);
        }
    }

    private void logPlayers(final List<String> players) {
        final StringBuilder names = new StringBuilder();

        for (final String player : players) {
            // Every name passed the PLAYER_PREFIX filter, so the substring never fails.
            names.append(names.length() == 0 ? "" : ", ").append(player.substring(PLAYER_PREFIX.length()));
        }

        final String found = names.length() == 0 ? "none" : names.toString();

        if (found.equals(lastPlayers)) {
            return;
        }

        lastPlayers = found;

        // The cap counts logged changes. lastPlayers is still updated after the cap, so nothing is
        // logged again.
        if (playerLogs >= MAX_PLAYER_LOGS) {
            return;
        }

        playerLogs++;
        DaltaDorMod.LOGGER.info("[DaltaDor] MPRIS players: {}", found);
    }

    private void diagnose(final String message) {
        // The cap covers the whole session object, across every reconnection.
        if (diagnosticsLogged >= MAX_DIAGNOSTICS) {
            return;
        }

        diagnosticsLogged++;
        DaltaDorMod.LOGGER.warn("[DaltaDor] media session: {}", message);
    }

    // --- Data extraction ------------------------------------------------------------------

    private static Object first(final List<Object> reply) {
        return reply.isEmpty() ? null : reply.get(0);
    }

    private static Map<?, ?> asMap(final Object value) {
        return value instanceof Map ? (Map<?, ?>) value : Collections.emptyMap();
    }

    private static String text(final Object value) {
        return value instanceof String ? ((String) value).trim() : "";
    }

    /** {@code xesam:artist} is an array (sometimes) - join it or a collaboration reads as one name. */
    private static String artists(final Object value) {
        // A single string, or anything that is not a list, is read as one artist name.
        if (!(value instanceof List)) {
            return text(value);
        }

        final StringBuilder joined = new StringBuilder();

        for (final Object artist : (List<?>) value) {
            final String name = text(artist);

            if (!name.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : ", ").append(name);
            }
        }

        return joined.toString();
    }

    private static long number(final Object value, final long fallback) {
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    private static final class Player {
        final String name;
        String status = "";
        String title = "";
        String artist = "";
        String album = "";
        long lengthMs;

        /** Milliseconds; negative when the player did not report one. */
        long positionMs = -1;

        /** When this player last started playing; zero if it was never seen playing. */
        long since;

        Player(final String name) {
            this.name = name;
        }

        boolean playing() {
            return status.equals("Playing");
        }

        /**
         * What to pick when more than one is playing. A player that just started and one
         * that has been going for twenty minutes report the same status, so the status
         * cannot decide between them.
         */
        boolean beats(final Player other) {
            final int mine = PlayerRank.score(name, playing(), title, artist);
            final int theirs = PlayerRank.score(other.name, other.playing(), other.title, other.artist);

            // Two that are both making sound are ranked by what they ARE, not by order of
            // arrival: a browser that just started is still not music.
            if (playing() && other.playing() && mine != theirs) {
                return mine > theirs;
            }

            // A playing player beats a paused one whatever their scores.
            if (playing() != other.playing()) {
                return playing();
            }

            // Most recent start wins. A full tie returns false, so the earlier-sorted name is
            // kept.
            return since > other.since;
        }
    }

    private static final class Snapshot {
        final String title;
        final String artist;
        final String album;
        final long durationMs;
        final long positionMs;
        final boolean playing;

        Snapshot(final String title, final String artist, final String album,
                 final long durationMs, final long positionMs, final boolean playing) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.durationMs = durationMs;
            this.positionMs = positionMs;
            this.playing = playing;
        }

        String key() {
            // Deliberately not the position, which moves every poll.
            return playing + "|" + durationMs + "|" + artist + "|" + title + "|" + album;
        }
    }
}
