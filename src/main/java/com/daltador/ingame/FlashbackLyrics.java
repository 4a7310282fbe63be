/*
 * Records the music track reported by the media manager into a file of JSON lines for each
 * Flashback recording, and plays those lines back as a media provider while that recording is
 * replayed. The client tick hook watch drives tick, which on its first call registers the instance
 * ahead of other providers and installs the export clock, then tries play and only falls back to
 * record when no replay server is open. Recording compares each snapshot with the last line
 * written and appends only changes; playback loads the file once per replay identifier and picks
 * the latest line at or before the current tick. All Flashback access is reflective, and any
 * failure in tick switches the feature off for good while clearing the shared playback state.
 */
package com.daltador.ingame;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.daltador.Platform;
import com.daltador.DaltaDorMod;
import com.daltador.config.LyricsConfig;
import com.daltador.media.MediaManager;
import com.daltador.media.MediaProvider;
import com.daltador.media.TrackInfo;
import com.daltador.util.Clock;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * Replay recording and playback for Flashback, reached by reflection only.
 *
 * <p>Recording: while Flashback records, every track and position change is
 * written to a per-recording sidecar file under the recording tick.
 *
 * <p>Playback: while a replay is open, the line at the replay's current tick
 * (or the running export's tick) becomes the track this provider reports.
 */
public final class FlashbackLyrics implements MediaProvider {

    public static final FlashbackLyrics INSTANCE = new FlashbackLyrics();

    private static final Gson GSON = new Gson();
    /**
     * Minecraft runs 20 ticks a second, so one tick is 50 ms; a tick difference times this value
     * gives elapsed playback time.
     */
    private static final double MS_PER_TICK = 50.0;
    /** Deviation beyond this on an unchanged track is a seek, not playback. */
    private static final long DRIFT_MS = 1500L;

    /**
     * Null until the first installed() call, which caches the mod lookup so later calls skip it.
     */
    private static Boolean installed;
    /** Entity id of the recorded local player during replay playback, or -1. */
    private static volatile int recordedPlayerId = -1;

    /**
     * Guards the one-time registration in tick, so the provider is added to the media manager and
     * the clock override is installed only once.
     */
    private boolean registered;
    /**
     * Once set by a failure in tick it is never cleared, so the provider stays inactive while
     * still registered and returns only what current holds, which the failure cleared to null.
     */
    private boolean broken;

    // ---- recording ----
    private Object recorder;
    /**
     * Identifier that names the sidecar file that append writes to; it is replaced whenever a
     * different recorder object appears.
     */
    private String recordingId;
    /**
     * Last line written for the current recording; changed compares each new snapshot against it,
     * and null forces the next snapshot to be written.
     */
    private Entry last;

    // ---- playback ----
    private String replayId;
    /**
     * Lines of the open replay sorted by tick; reloaded only when the replay identifier differs
     * from replayId.
     */
    private List<Entry> timeline;
    /** Track at the replay's current tick, returned by poll(). */
    private volatile TrackInfo current;

    private FlashbackLyrics() {}

    private static final class Entry {
        final int tick;
        final String title;
        final String artist;
        final String album;
        final long durationMs;
        final long positionMs;
        final boolean playing;

        Entry(int tick, String title, String artist, String album,
              long durationMs, long positionMs, boolean playing) {
            this.tick = tick;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.durationMs = durationMs;
            this.positionMs = positionMs;
            this.playing = playing;
        }

        /**
         * Extrapolates the position for a fractional tick; for example a playing entry at tick 100
         * with position 5000 ms gives 5000 + 20 × 50 = 6000 ms at tick 120, while a paused entry
         * keeps 5000 ms.
         */
        long positionAt(double tick) {
            return playing ? positionMs + Math.round((tick - this.tick) * MS_PER_TICK) : positionMs;
        }

        /**
         * Only title and artist decide identity, so album, duration or position differences alone
         * never count as a new song.
         */
        boolean sameSong(Entry other) {
            return other != null && title.equals(other.title) && artist.equals(other.artist);
        }
    }

    public static boolean installed() {
        if (installed == null) installed = Platform.hasMod("flashback");
        return installed;
    }

    /** Client tick hook: runs the provider while Flashback is installed. */
    public static void watch(Minecraft client) {
        if (installed()) INSTANCE.tick(client);
    }

    /**
     * Tries playback first: play returns true whenever a replay server exists, so nothing is
     * recorded while a replay is open.
     */
    private void tick(Minecraft client) {
        if (!registered) {
            registered = true;
            MediaManager.getInstance().addFirst(this);
            // Let a running Flashback export drive the clock.
            Clock.override(FlashbackLyrics::exportMillis);
        }
        if (broken) return;
        try {
            if (!play()) record();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            broken = true;
            current = null;
            recordedPlayerId = -1;
            DaltaDorMod.LOGGER.warn("[DaltaDor] Flashback lyrics turned off: {}", failed.toString());
        }
    }

    // ======================= recording =======================

    private void record() throws ReflectiveOperationException {
        // With the config option off the recorder counts as absent, which resets the recording
        // state just as if Flashback had stopped recording.
        Object live = LyricsConfig.getInstance().flashbackLyrics
                ? flashback().getField("RECORDER").get(null) : null;
        if (live == null) {
            recorder = null;
            recordingId = null;
            last = null;
            return;
        }
        if (live != recorder) {
            // New recording: start its timeline afresh.
            recorder = live;
            Object meta = field(live, "metadata");
            recordingId = String.valueOf(field(meta, "replayIdentifier"));
            last = null;
        }
        // Paused recordings write nothing; when recording resumes, the next snapshot is compared
        // with the line written before the pause.
        if ((boolean) live.getClass().getMethod("isPaused").invoke(live)) return;
        // Lines are keyed by the recorder's written tick count, the same tick scale that playback
        // later compares with the replay tick.
        int tick = ((Number) field(live, "writtenTicks")).intValue();

        TrackInfo track = MediaManager.getInstance().getCurrentTrack();
        // A track that is the same object this provider reports is treated like no track at all
        // and recorded as an empty entry.
        Entry now = track != null && track != current
                ? new Entry(tick, track.getTitle(), track.getArtist(), track.getAlbum(),
                    track.getDurationMs(), livePosition(track), track.isPlaying())
                // An empty entry stays in the file: it is what ends the
                // previous song at the right tick on playback.
                : new Entry(tick, "", "", "", 0, 0, false);
        if (changed(now)) {
            last = now;
            append(now);
        }
    }

    private boolean changed(Entry now) {
        Entry before = last;
        if (before == null) return true;
        // Two snapshots on the same tick produce a second line only for a different song, so a
        // play or pause toggle within one tick is not written.
        if (now.tick == before.tick) return !now.sameSong(before);
        if (!now.sameSong(before) || now.playing != before.playing) return true;
        // A position jump beyond DRIFT_MS is a seek.
        return now.playing && Math.abs(now.positionMs - before.positionAt(now.tick)) > DRIFT_MS;
    }

    private static long livePosition(TrackInfo track) {
        long position = track.getPositionMs();
        // Adds the wall-clock time since the player's position was sampled; the max keeps a sample
        // time ahead of the clock from moving the position backwards.
        return track.isPlaying() ? position + Math.max(0, System.currentTimeMillis() - track.getSampledAtMs()) : position;
    }

    private void append(Entry entry) {
        JsonObject line = new JsonObject();
        line.addProperty("tick", entry.tick);
        line.addProperty("title", entry.title);
        line.addProperty("artist", entry.artist);
        line.addProperty("album", entry.album);
        line.addProperty("duration", entry.durationMs);
        line.addProperty("position", entry.positionMs);
        line.addProperty("playing", entry.playing);

        // Each line opens the file in append mode and closes it again; a write failure is logged
        // and leaves last already updated, so that change is not retried.
        Path file = fileFor(recordingId);
        try {
            Files.createDirectories(file.getParent());
            try (BufferedWriter out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                out.write(GSON.toJson(line));
                out.write('\n');
            }
        } catch (IOException failed) {
            DaltaDorMod.LOGGER.warn("[DaltaDor] could not write the replay's lyrics line: {}",
                    failed.toString());
        }
    }

    // ======================= playback =======================

    private boolean play() throws ReflectiveOperationException {
        Object server = flashback().getMethod("getReplayServer").invoke(null);
        // No replay open: clear every playback field so a later replay starts from scratch, and
        // return false so record runs.
        if (server == null) {
            recordedPlayerId = -1;
            replayId = null;
            timeline = null;
            current = null;
            return false;
        }

        Object meta = server.getClass().getMethod("getMetadata").invoke(server);
        String id = String.valueOf(field(meta, "replayIdentifier"));
        if (!id.equals(replayId)) {
            replayId = id;
            timeline = load(id);
        }
        if (timeline.isEmpty()) {
            current = null;
            // Nothing recorded for this replay: report no recorded player.
            recordedPlayerId = -1;
            return true;
        }
        recordedPlayerId = localPlayerId(server);

        // A running export supplies the tick; otherwise follow the replay's
        // partial tick.
        double exportTick = exportTick();
        // The export tick is the sum of the job's start tick and its current tick, so it is on the
        // same scale as the recorded ticks.
        double tick = exportTick >= 0.0 ? exportTick
                : ((Number) server.getClass().getMethod("getPartialReplayTick").invoke(server)).doubleValue();

        // The timeline is sorted, so the scan stops at the first later line and leaves the last
        // line at or before the tick; a tick before the first line leaves at null and no track.
        Entry at = null;
        for (Entry entry : timeline) {
            if (entry.tick > tick) break;
            at = entry;
        }
        // Only live playback honours the replay's pause; an export keeps playing.
        boolean paused = exportTick < 0.0 && Boolean.TRUE.equals(field(server, "replayPaused"));
        long now = Clock.millis();
        TrackInfo before = current;
        // An empty title marks the recorded end of a song, so it yields no track; the position is
        // floored at zero for ticks before the line's own tick.
        current = at != null && !at.title.isEmpty()
                ? new TrackInfo(at.title, at.artist, at.album, at.durationMs,
                        Math.max(0, at.positionAt(tick)), at.playing && !paused, null, null, now)
                : null;
        // Logs only when the song key changes, not on every tick of the same song.
        if (current != null && (before == null
                || !before.getTrackKey().equals(current.getTrackKey()))) {
            DaltaDorMod.LOGGER.info("[DaltaDor] replay song: {} - {} at {} s",
                    at.artist, at.title, current.getPositionMs() / 1000);
        }
        return true;
    }

    /** The recorded local player's entity in the replay level, or null. */
    public static Entity recordedPlayer(Minecraft client) {
        // The volatile field is read once into a local, so the range check and the entity lookup
        // use the same value.
        int id = recordedPlayerId;
        return id >= 0 && client.level != null ? client.level.getEntity(id) : null;
    }

    // ======================= replay clock =======================

    private static boolean noExportClock;
    private static Field exportJobField;
    private static Method isRunning, currentTick, settings, startTick;

    private static long exportOffset;
    private static Object timedJob;

    /** Fractional replay tick of a running Flashback export, or -1 when none runs. */
    private static double exportTick() {
        if (noExportClock) return -1.0;
        try {
            // Looks up the export field and methods once and caches them; any lookup failure sets
            // noExportClock and disables the export clock for good.
            if (exportJobField == null) {
                Class<?> jobClass = Class.forName("com.moulberry.flashback.exporting.ExportJob", false,
                        FlashbackLyrics.class.getClassLoader());
                exportJobField = flashback().getField("EXPORT_JOB");
                isRunning = jobClass.getMethod("isRunning");
                currentTick = jobClass.getMethod("getCurrentTickDouble");
                settings = jobClass.getMethod("getSettings");
                startTick = settings.getReturnType().getMethod("startTick");
            }
            Object job = exportJobField.get(null);
            // A stopped or absent job also drops timedJob, so the next export gets a new time base
            // in exportMillis.
            if (job == null || !(Boolean) isRunning.invoke(job)) {
                timedJob = null;
                return -1.0;
            }
            return ((Number) startTick.invoke(settings.invoke(job))).intValue()
                    + ((Number) currentTick.invoke(job)).doubleValue();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            noExportClock = true;
            DaltaDorMod.LOGGER.warn("[DaltaDor] Flashback export clock unavailable: {}", failed.toString());
            return -1.0;
        }
    }

    /**
     * Export time in milliseconds: replay time plus an offset fixed to the
     * system clock when each export job starts; -1 outside any export.
     */
    static long exportMillis() {
        double tick = exportTick();
        if (tick < 0) return -1L;
        // exportTick succeeded, so the reflective fields are already set; for example tick 200
        // gives 10000 ms of replay time.
        long replayMs = Math.round(tick * MS_PER_TICK);
        Object job = null;
        try {
            job = exportJobField.get(null);
        } catch (ReflectiveOperationException failed) {
            return -1L;
        }
        // A fresh job gets a fresh base.
        if (job != timedJob) {
            timedJob = job;
            exportOffset = System.currentTimeMillis() - replayMs;
        }
        return replayMs + exportOffset;
    }

    private static int localPlayerId(Object server) {
        try {
            return ((Number) server.getClass().getMethod("getLocalPlayerId").invoke(server)).intValue();
        } catch (ReflectiveOperationException | RuntimeException noMethod) {
            // No accessor: read the packet handler's field instead.
        }
        try {
            // Fallback for Flashback builds without the accessor; -1 means no recorded player is
            // known.
            return ((Number) field(field(server, "gamePacketHandler"), "localPlayerId")).intValue();
        } catch (ReflectiveOperationException | RuntimeException noField) {
            return -1;
        }
    }

    // ======================= timeline files =======================

    private static List<Entry> load(String id) {
        List<Entry> entries = new ArrayList<>();
        Path file = fileFor(id);
        // A replay with no sidecar gets an empty timeline, which play treats as nothing recorded.
        if (!Files.isRegularFile(file)) {
            DaltaDorMod.LOGGER.info("[DaltaDor] replay {}: no lyrics were recorded with it,"
                    + " showing the music playing now", id);
            return entries;
        }
        try {
            // A malformed or incomplete line stops reading, but the lines parsed before it are
            // kept and still sorted.
            for (String text : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (text.isBlank()) continue;
                JsonObject line = GSON.fromJson(text, JsonObject.class);
                entries.add(new Entry(
                        line.get("tick").getAsInt(),
                        line.get("title").getAsString(),
                        line.get("artist").getAsString(),
                        line.get("album").getAsString(),
                        line.get("duration").getAsLong(),
                        line.get("position").getAsLong(),
                        line.get("playing").getAsBoolean()));
            }
        } catch (IOException | RuntimeException unreadable) {
            DaltaDorMod.LOGGER.warn("[DaltaDor] could not read the replay's lyrics lines: {}",
                    unreadable.toString());
        }
        entries.sort((a, b) -> Integer.compare(a.tick, b.tick)); // file order is write order
        DaltaDorMod.LOGGER.info("[DaltaDor] replay {}: {} lyrics lines", id, entries.size());
        return entries;
    }

    private static Path fileFor(String id) {
        // Every character other than ASCII letters, digits and hyphens becomes an underscore, so
        // the identifier cannot leave the folder; for example a.b/c becomes a_b_c, and a null
        // identifier becomes unknown.
        String safe = Objects.toString(id, "unknown").replaceAll("[^A-Za-z0-9-]", "_");
        return Platform.configDir().resolve("daltador").resolve("flashback").resolve(safe + ".jsonl");
    }

    // ======================= reflective plumbing =======================

    private static Class<?> flashback() throws ClassNotFoundException {
        // Loads the class without initializing it; ClassNotFoundException reaches the catch in
        // tick and turns the feature off.
        return Class.forName("com.moulberry.flashback.Flashback", false, FlashbackLyrics.class.getClassLoader());
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Searches declared fields of the class and then each superclass, so private inherited
        // fields are found too; the first match by name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                // continue with the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    // ======================= MediaProvider =======================

    @Override
    public void start() {}

    @Override
    public TrackInfo poll() {
        // Reports only the replay track; null during live play lets the media manager fall back to
        // the providers registered after this one.
        return current;
    }

    @Override
    public void stop() {}
}
