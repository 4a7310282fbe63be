package com.daltador.media;

import com.daltador.DaltaDorMod;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Windows media reading through the WinRT system media transport controls.
 *
 * <p>WinRT is reached through COM, driven directly via JNA and the raw
 * function tables, and nothing is imported from the Windows SDK.
 */
final class WinRtMediaSession implements MediaSession {

    private static final String MANAGER_CLASS = "Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager";

    // --- COM object model (IUnknown part); slots count from zero ---
    private static final int QUERY_INTERFACE = 0;
    private static final int RELEASE = 2;

    // --- WinRT method indices (vtable slots) ---
    // Static factory GlobalSystemMediaTransportControlsSessionManagerStatics
    private static final int STATICS_REQUEST_ASYNC = 6;

    // Manager GlobalSystemMediaTransportControlsSessionManager
    private static final int MANAGER_CURRENT_SESSION = 6;
    /**
     * Slot 6 is the first method of each WinRT interface here because slots 0–2 are IUnknown and
     * 3–5 are IInspectable; a wrong index calls a different method with the same arguments.
     */
    private static final int MANAGER_SESSIONS = 7;

    // Session
    private static final int SESSION_APP_ID = 6;
    private static final int SESSION_MEDIA_PROPERTIES_ASYNC = 7;
    private static final int SESSION_TIMELINE = 8;
    private static final int SESSION_PLAYBACK_INFO = 9;

    // Properties GlobalSystemMediaTransportControlsSessionMediaProperties
    private static final int MEDIA_TITLE = 6;
    private static final int MEDIA_ARTIST = 9;
    private static final int MEDIA_ALBUM_TITLE = 10;

    // Timeline GlobalSystemMediaTransportControlsSessionTimelineProperties
    private static final int TIMELINE_START = 6;
    private static final int TIMELINE_END = 7;
    private static final int TIMELINE_POSITION = 10;
    private static final int TIMELINE_LAST_UPDATED = 11;

    // Playback info GlobalSystemMediaTransportControlsSessionPlaybackInfo
    private static final int PLAYBACK_STATUS = 7;
    private static final int PLAYBACK_RATE = 10;

    // Sessions list IVectorView<Session>
    private static final int VECTOR_GET_AT = 6;
    private static final int VECTOR_SIZE = 7;

    // Double reference (the boxed playback rate)
    private static final int REFERENCE_VALUE = 6;

    // IAsyncOperation result getter
    private static final int ASYNC_GET_RESULTS = 8;

    // IAsyncInfo, a separate COM interface
    private static final int ASYNC_INFO_STATUS = 7;
    private static final int ASYNC_INFO_ERROR_CODE = 8;
    private static final int ASYNC_INFO_CANCEL = 9;

    // Playback status enumeration
    private static final int STATUS_CLOSED = 0;
    private static final int STATUS_PLAYING = 4;

    // Async status enumeration
    private static final int ASYNC_STARTED = 0;
    private static final int ASYNC_COMPLETED = 1;

    // Apartment model for RoInitialize; multithreaded is what suits a reader
    private static final int RO_INIT_MULTITHREADED = 1;

    // The runtime already runs in another model; WinRT still works there
    private static final int RPC_E_CHANGED_MODE = 0x80010106;

    // --- Time conversions ---
    private static final long TICKS_PER_MS = 10_000L;
    /**
     * Ticks from 1601-01-01 to 1970-01-01 UTC: 11,644,473,600 s times 10,000,000 ticks per second.
     */
    private static final long UNIX_EPOCH_TICKS = 116_444_736_000_000_000L;
    /**
     * A stamp at or below this counts as unset. A zero tick value converts to -11,644,473,600,000
     * ms and is ignored, so no extrapolation happens.
     */
    private static final long PLAUSIBLE_UPDATE_MS = 946_684_800_000L; // 2000-01-01

    // --- Timing ---
    private static final long POLL_INTERVAL_MS = 400;
    private static final long SONG_REFRESH_MS = 2_000;
    // Re-emit the session even when nothing changed, so that position and
    // playing state correct themselves over time
    private static final long RESYNC_INTERVAL_MS = 1_000;
    private static final long MEDIA_PROPERTIES_TIMEOUT_MS = 1_500;
    // The first request for the manager can take seconds
    private static final long MANAGER_TIMEOUT_MS = 60_000;
    // Beyond this a manager answer counts as slow and is logged
    private static final long MANAGER_SLOW_MS = 3_000;
    private static final long ASYNC_POLL_MS = 5;

    // --- Recovery ---
    private static final long RETRY_DELAY_MS = 2_000;
    private static final int MAX_BACKOFF_STEPS = 5;
    private static final long HEALTHY_UPTIME_MS = 5_000;
    // The reasons for standing down land in the log file, up to this many
    private static final int MAX_DIAGNOSTICS = 10;

    // Apps that publish sessions but are skipped when listed
    private static final Pattern IGNORED_APPS =
            Pattern.compile("TikTok|Default IME|MSCTFIME|GDI", Pattern.CASE_INSENSITIVE);

    private final MediaSessionListener listener;
    private final WindowsMediaHealth health;

    // Hand-off from the listener thread to the game thread; a notice is
    // raised at most once
    private final AtomicReference<MediaNotice> notice = new AtomicReference<>();
    private final AtomicBoolean noticeRaised = new AtomicBoolean();

    private volatile boolean running;
    /** Read by the reader too: one that a later start() has replaced stops at its next check. */
    private volatile Thread thread;
    private int diagnosticsLogged;
    /**
     * Holds the reason for the most recent await that returned null; it is read right after that
     * call.
     */
    private String awaitProblem = "";

    WinRtMediaSession(MediaSessionListener listener, WindowsMediaHealth health) {
        this.listener = listener;
        this.health = health;
    }

    @Override
    public void start() {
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
        // Interrupting ends any sleep in the loops with InterruptedException, which run() absorbs
        // before calling RoUninitialize on this same thread.
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public MediaNotice takeNotice() {
        // getAndSet hands each notice out once; later calls return null until another one is
        // raised.
        return notice.getAndSet(null);
    }

    private void raise(MediaNotice raised) {
        if (noticeRaised.compareAndSet(false, true)) {
            notice.set(raised);
        }
    }

    // --- Listener thread ---

    private void run() {
        final Combase combase;
        final int init;
        try {
            combase = Native.loadLibrary("combase", Combase.class);
            init = combase.RoInitialize(RO_INIT_MULTITHREADED);
        } catch (Throwable t) {
            // No combase means no WinRT
            diagnose("WinRT is not available here: " + t);
            return;
        }
        // 0x80010106 is negative as an int. Without this exception, an already initialised thread
        // in another model would stop the reader.
        if (init < 0 && init != RPC_E_CHANGED_MODE) {
            diagnose("RoInitialize failed: 0x" + Integer.toHexString(init));
            return;
        }
        try {
            connectLoop(combase);
        } catch (InterruptedException stopped) {
            // stop()
        } catch (Throwable t) {
            diagnose("media session reader stopped: " + t);
        } finally {
            // RoUninitialize is called only when RoInitialize succeeded on this thread. The
            // changed-mode case opened nothing, so there is nothing to balance.
            if (init >= 0) {
                combase.RoUninitialize();
            }
        }
    }

    private void connectLoop(Combase combase) throws InterruptedException {
        int failures = 0;
        while (running && thread == Thread.currentThread()) {
            // Taken before the request, so uptime includes the wait for the manager, which can be
            // up to 60 s.
            long connectedAt = System.currentTimeMillis();
            Pointer manager = requestManager(combase);
            if (manager != null) {
                try {
                    poll(combase, manager);
                } finally {
                    // Reached on ManagerGone, on interruption by stop(), and on any other
                    // exception.
                    release(manager);
                    // The manager went away, the healthy flag must not outlive it
                    health.managerUp(false);
                }
            }
            // A manager that never comes (or never stays) backs off
            boolean shortLived = System.currentTimeMillis() - connectedAt < HEALTHY_UPTIME_MS;
            failures = shortLived ? Math.min(failures + 1, MAX_BACKOFF_STEPS) : 0;
            // failures ranges from 0 to 5, so the pause grows from 2,000 ms to 2,000 << 5 = 64,000
            // ms. A manager that stayed up resets it to 0, which still waits 2,000 ms.
            Thread.sleep(RETRY_DELAY_MS << failures);
        }
    }

    /**
     * Requests the session manager. Returns null when the API or the manager
     * is not available.
     */
    private Pointer requestManager(Combase combase) throws InterruptedException {
        PointerByReference classId = new PointerByReference();
        // The length is in UTF-16 units, which is what String.length() counts.
        int hr = combase.WindowsCreateString(
                new WString(MANAGER_CLASS), MANAGER_CLASS.length(), classId);
        if (hr < 0) {
            diagnose("WindowsCreateString failed: 0x" + Integer.toHexString(hr));
            return null;
        }
        PointerByReference factory = new PointerByReference();
        try {
            hr = combase.RoGetActivationFactory(classId.getValue(), Ids.MANAGER_STATICS, factory);
        } finally {
            // The class-name HSTRING is needed only for the activation call and is deleted whether
            // or not that call succeeded.
            combase.WindowsDeleteString(classId.getValue());
        }
        if (hr < 0 || factory.getValue() == null) {
            diagnose("media session API unavailable: 0x" + Integer.toHexString(hr));
            return null;
        }
        Pointer statics = factory.getValue();
        try {
            long asked = System.nanoTime();
            Pointer manager = await(statics, STATICS_REQUEST_ASYNC, MANAGER_TIMEOUT_MS);
            long tookMs = (System.nanoTime() - asked) / 1_000_000L;
            // A missing answer is logged, and so is a slow one
            health.managerUp(manager != null);
            if (manager == null) {
                diagnose("media session manager did not answer: " + awaitProblem);
            } else if (tookMs >= MANAGER_SLOW_MS) {
                diagnose("media session manager answered after " + tookMs + " ms");
            }
            return manager;
        } finally {
            // The factory is only needed to start the request; the returned manager reference is
            // separate.
            release(statics);
        }
    }

    private void poll(Combase combase, Pointer manager) throws InterruptedException {
        String lastKey = null;
        long lastEmit = 0;
        while (running && thread == Thread.currentThread()) {
            Snapshot snapshot;
            try {
                snapshot = readActive(combase, manager);
            } catch (ManagerGone gone) {
                // Return to the connect loop instead of polling a dead manager
                diagnose("media session manager stopped answering: " + gone.getMessage());
                return;
            }
            // Nothing playing maps to "". lastKey starts as null, so the very first pass always
            // emits, even when nothing plays.
            String key = snapshot == null ? "" : snapshot.key();
            long now = System.currentTimeMillis();
            // With a 400 ms poll, an unchanged key is re-emitted about every third pass, at
            // roughly 1,200 ms.
            if (!key.equals(lastKey) || now - lastEmit >= RESYNC_INTERVAL_MS) {
                // Emit on change, and at least once per resync interval
                emit(snapshot);
                lastKey = key;
                lastEmit = now;
            }
            Thread.sleep(POLL_INTERVAL_MS);
        }
    }

    // Hand back plain values, not live COM pointers- the listener may
    // store or queue them, and the pointers are released when this poll
    // pass ends
    private void emit(Snapshot snapshot) {
        // A failing listener must not take down the reader; it keeps polling
        try {
            if (snapshot == null) {
                listener.onNothingPlaying();
            } else {
                listener.onTrack(snapshot.title(), snapshot.artist(), snapshot.album(), snapshot.durationMs(), snapshot.positionMs(), snapshot.playing());
            }
        } catch (RuntimeException failed) {
            diagnose("listener failed: " + failed);
        }
    }

    // --- Reading ---

    private Snapshot readActive(Combase combase, Pointer manager)
            throws InterruptedException, ManagerGone {
        // The best ranked session wins
        Candidate chosen = null;
        int chosenScore = -1;
        // Cache upkeep: only slots that were seen in this pass survive it
        seenSongs.clear();
        try {
            PointerByReference sessionsOut = new PointerByReference();
            // A failing session list is taken as a dead manager. A null list or a failing size
            // only means no sessions.
            int hr = call(manager, MANAGER_SESSIONS, sessionsOut);
            if (hr < 0) {
                // The manager handle is dead; a fresh one must be requested
                throw new ManagerGone(hr);
            }
            Pointer sessions = sessionsOut.getValue();
            try {
                IntByReference count = new IntByReference();
                if (sessions != null && call(sessions, VECTOR_SIZE, count) >= 0) {
                    // A listed session shows the manager works
                    if (count.getValue() > 0) {
                        health.sawSession();
                    }
                    for (int i = 0; i < count.getValue(); i++) {
                        PointerByReference sessionOut = new PointerByReference();
                        if (call(sessions, VECTOR_GET_AT, i, sessionOut) < 0) {
                            continue;
                        }
                        Candidate candidate = inspect(combase, sessionOut.getValue(), i);
                        if (candidate == null) {
                            continue;
                        }
                        boolean playing = candidate.status == STATUS_PLAYING;
                        // Raised at most once for the life of this instance, because noticeRaised
                        // is never reset.
                        if (playing && MediaPlaceholder.is(candidate.title, candidate.artist)) {
                            raise(new MediaNotice("daltador.chat.browserHidesSong", candidate.title));
                        }
                        int score = PlayerRank.score(candidate.app, playing, candidate.title, candidate.artist);
                        // A strict comparison, so on a tie the earlier index wins, and a score
                        // below zero is never chosen from the list. The losing candidate is
                        // released at once.
                        if (score > chosenScore) {
                            if (chosen != null) {
                                chosen.release();
                            }
                            chosen = candidate;
                            chosenScore = score;
                        } else {
                            candidate.release();
                        }
                    }
                }
            } finally {
                release(sessions);
            }
            // The fallback session (index -1) skips the ignore list, the closed check and the
            // cache.
            if (chosen == null) {
                // Fall back to the manager's current session when the list gave nothing
                PointerByReference currentOut = new PointerByReference();
                if (call(manager, MANAGER_CURRENT_SESSION, currentOut) >= 0) {
                    chosen = inspect(combase, currentOut.getValue(), -1);
                }
            }
            knownSongs.keySet().retainAll(seenSongs);
            // A null slot means the next pass has no slot that bypasses the cache.
            chosenSlot = chosen == null ? null : chosen.slot;
            // The snapshot reads the timeline through the chosen session, so it must be built
            // before the finally releases that session.
            return chosen == null ? null : snapshot(chosen);
        } finally {
            if (chosen != null) {
                chosen.release();
            }
        }
    }

    /**
     * Assesses one session; null when it is skipped or carries no title. Takes
     * ownership of the session pointer: it is released unless a candidate
     * holding it is returned.
     */
    private Candidate inspect(Combase combase, Pointer session, int index)
            throws InterruptedException {
        if (session == null) {
            return null;
        }
        // Only listed sessions are filtered and cached; the current session
        // (index -1) is taken as it is. The cache slot combines index and app id
        boolean listed = index >= 0;
        boolean keep = false;
        try {
            String app = readString(combase, session, SESSION_APP_ID);
            if (listed && !app.isEmpty() && IGNORED_APPS.matcher(app).find()) {
                return null;
            }
            int status = STATUS_CLOSED;
            double rate = 1.0d;
            PointerByReference infoOut = new PointerByReference();
            // Without playback info the status stays CLOSED, so a listed session is dropped and
            // the fallback session reads as not playing; the rate stays 1.0.
            if (call(session, SESSION_PLAYBACK_INFO, infoOut) >= 0 && infoOut.getValue() != null) {
                Pointer info = infoOut.getValue();
                try {
                    IntByReference statusOut = new IntByReference();
                    if (call(info, PLAYBACK_STATUS, statusOut) >= 0) {
                        status = statusOut.getValue();
                    }
                    rate = readRate(info);
                } finally {
                    release(info);
                }
            }
            // A closed session in the list is not looked at further
            if (listed && status == STATUS_CLOSED) {
                return null;
            }
            // Song details are cached per slot for a short while, except for
            // the chosen slot, which is read fresh each poll
            String slot = listed ? index + "#" + app : null;
            long now = System.currentTimeMillis();
            KnownSong known = slot == null ? null : knownSongs.get(slot);
            final String title;
            final String artist;
            final String album;
            // The cache is used only when the status is unchanged, the entry is under 2,000 ms
            // old, and this is not the published slot. A switch between pause and play forces a
            // fresh read.
            if (known != null && known.status == status
                    && now - known.at < SONG_REFRESH_MS && !slot.equals(chosenSlot)) {
                title = known.title;
                artist = known.artist;
                album = known.album;
            } else {
                // Each uncached session can hold up the pass for up to 1,500 ms. A timeout skips
                // the session without marking it seen, so its cache entry is dropped.
                Pointer media = await(session, SESSION_MEDIA_PROPERTIES_ASYNC,
                        MEDIA_PROPERTIES_TIMEOUT_MS);
                if (media == null) {
                    return null;
                }
                try {
                    // Trimmed so that a title of only whitespace counts as empty below.
                    title = readString(combase, media, MEDIA_TITLE).trim();
                    artist = readString(combase, media, MEDIA_ARTIST).trim();
                    album = readString(combase, media, MEDIA_ALBUM_TITLE).trim();
                } finally {
                    release(media);
                }
                if (slot != null) {
                    // Empty titles are cached too, so such a session is not re-read for 2,000 ms
                    // either.
                    knownSongs.put(slot, new KnownSong(status, title, artist, album, now));
                }
            }
            // Mark the slot as seen so its cache entry survives this pass
            if (slot != null) {
                seenSongs.add(slot);
            }
            if (title.isEmpty()) {
                return null;
            }
            String[] split = splitArtistAlbum(artist, album);
            // Set just before the return so the finally does not release the pointer the Candidate
            // now owns.
            keep = true;
            return new Candidate(session, app, status, rate, title,
                    split[0], split[1], slot);
        } finally {
            if (!keep) {
                release(session);
            }
        }
    }

    /**
     * Carries the position forward while a playing song keeps reporting the
     * same position, as some players keep a frozen Position with fresh time
     * stamps. A different song, a stop, or a reported position that moves by
     * more than a millisecond resets the anchor. Shared across sessions.
     */
    static final class StuckClock {
        private String song = "";
        private double reported = -1.0;
        private long since;

        synchronized double carry(String song, double reported, double position,
                boolean playing, double duration, double rate) {
            long now = System.currentTimeMillis();
            boolean sameSong = playing && song.equals(this.song);
            // Any reported move above 1 ms re-anchors, and so does a song change or a stop. The
            // song key always contains "|", so it never equals the initial "" and the first call
            // always re-anchors.
            if (!sameSong || Math.abs(reported - this.reported) > 1.0) {
                this.song = song;
                this.reported = reported;
                this.since = now;
                return position;
            }
            // Example: a position stuck at 30,000 ms for 2,500 ms at rate 1.0 is carried to 32,500
            // ms, capped at the duration when one is known.
            double carried = reported + (now - since) * (rate > 0 ? rate : 1.0d);
            if (duration > 0) {
                carried = Math.min(carried, duration);
            }
            // The carried value only ever raises the stamp-based position and never lowers it.
            return Math.max(position, carried);
        }
    }

    /**
     * One instance for the whole process, shared by every session and every reader instance.
     */
    private static final StuckClock STUCK = new StuckClock();

    /**
     * Sparse diagnostic of what WinRT hands over for watched players: at most
     * one line every ten seconds, and a limited number of lines in total.
     */
    static final class TimingLog {
        private static final Pattern WATCHED = Pattern.compile("AppleMusic|iTunes", Pattern.CASE_INSENSITIVE);
        private static final long EVERY_MS = 10_000;
        private static final int MAX_LINES = 40;
        private long lastAt;
        private int lines;

        synchronized void note(String app, boolean playing, double reported, long updatedAgo, double stamped, double carried) {
            long now = System.currentTimeMillis();
            // A line is written only for a playing, watched app, at most 40 in all, and no sooner
            // than 10 s after the previous one.
            if (!playing || app == null || !WATCHED.matcher(app).find()
                    || lines >= MAX_LINES || now - lastAt < EVERY_MS) {
                return;
            }
            lastAt = now;
            lines++;
            DaltaDorMod.LOGGER.info("[DaltaDor] {} timeline: reported {} ms, stamped {} ms ago, by stamp {} ms, carried {} ms", app, Math.round(reported), updatedAgo, Math.round(stamped), Math.round(carried));
        }
    }

    private static final TimingLog TIMING_LOG = new TimingLog();

    /**
     * Builds the flat snapshot from one live session.
     *
     * <p>While playing, the position is extrapolated from the timeline's
     * last update stamp and clamped to the duration.
     */
    private static Snapshot snapshot(Candidate chosen) {
        boolean playing = chosen.status == STATUS_PLAYING;
        long positionMs = 0;
        long durationMs = 0;
        PointerByReference timelineOut = new PointerByReference();
        if (call(chosen.session, SESSION_TIMELINE, timelineOut) >= 0 && timelineOut.getValue() != null) {
            Pointer timeline = timelineOut.getValue();
            try {
                long start = readTicks(timeline, TIMELINE_START);
                // Positions are measured from StartTime. 1,200,000,000 ticks with a start of 0 is
                // 120,000 ms. A failed read yields 0, so a missing start leaves the values
                // absolute.
                double position = (readTicks(timeline, TIMELINE_POSITION) - start) / (double) TICKS_PER_MS;
                double duration = (readTicks(timeline, TIMELINE_END) - start) / (double) TICKS_PER_MS;
                double reported = position;
                long updatedAgo = -1;
                if (playing) {
                    // DateTime values come as 100-nanosecond ticks since 1601 UTC
                    long updatedMs = (readTicks(timeline, TIMELINE_LAST_UPDATED) - UNIX_EPOCH_TICKS) / TICKS_PER_MS;
                    if (updatedMs > PLAUSIBLE_UPDATE_MS) {
                        long elapsed = System.currentTimeMillis() - updatedMs;
                        updatedAgo = elapsed;
                        // A stamp in the future gives a negative elapsed time, which is ignored
                        // rather than moving the position backwards.
                        if (elapsed > 0) {
                            position += elapsed * chosen.rate;
                        }
                    }
                    if (duration > 0) {
                        position = Math.min(position, duration);
                    }
                }
                double stamped = position;
                // Keyed by title and artist
                position = STUCK.carry(chosen.title + "|" + chosen.artist, reported, position, playing, duration, chosen.rate);
                // Reported, stamped and carried positions side by side in the log
                TIMING_LOG.note(chosen.app, playing, reported, updatedAgo, stamped, position);
                // Negative values become 0. The cast drops the fractional milliseconds.
                positionMs = (long) Math.max(0, position);
                durationMs = (long) Math.max(0, duration);
            } finally {
                release(timeline);
            }
        }
        return new Snapshot(chosen.title, chosen.artist, chosen.album, durationMs, positionMs, playing);
    }

    /**
     * Blocks the listener thread on an IAsyncOperation and hands back its
     * result reference; null when the call fails, the operation errors or
     * runs past the timeout, with the reason left in {@code awaitProblem}.
     */
    private Pointer await(Pointer self, int slot, long timeoutMs)
            throws InterruptedException {
        PointerByReference operationOut = new PointerByReference();
        int hr = call(self, slot, operationOut);
        if (hr < 0 || operationOut.getValue() == null) {
            awaitProblem = "the call failed: 0x" + Integer.toHexString(hr);
            return null;
        }
        Pointer operation = operationOut.getValue();
        try {
            PointerByReference infoOut = new PointerByReference();
            // Slot 0 is QueryInterface, asking the operation for its IAsyncInfo. That adds a
            // reference, hence the release in the finally below.
            if (call(operation, QUERY_INTERFACE, Ids.ASYNC_INFO, infoOut) < 0 || infoOut.getValue() == null) {
                awaitProblem = "no IAsyncInfo";
                return null;
            }
            Pointer info = infoOut.getValue();
            try {
                IntByReference status = new IntByReference();
                long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
                while (true) {
                    if (call(info, ASYNC_INFO_STATUS, status) < 0) {
                        awaitProblem = "its status could not be read";
                        return null;
                    }
                    if (status.getValue() == ASYNC_COMPLETED) {
                        break;
                    }
                    // Any state other than started or completed, such as canceled or error, ends
                    // the wait.
                    if (status.getValue() != ASYNC_STARTED) {
                        IntByReference error = new IntByReference();
                        // The error code is read on a best-effort basis; if that call fails the
                        // value stays 0.
                        call(info, ASYNC_INFO_ERROR_CODE, error);
                        awaitProblem = "it ended with status " + status.getValue() + ", error 0x" + Integer.toHexString(error.getValue());
                        return null;
                    }
                    // The deadline is checked only after the status, so an operation that finished
                    // just at the deadline is still taken.
                    if (System.nanoTime() >= deadline) {
                        // The request to cancel is sent and not awaited. The operation itself is
                        // released in the outer finally.
                        call(info, ASYNC_INFO_CANCEL);
                        awaitProblem = "no answer within " + timeoutMs + " ms";
                        return null;
                    }
                    // Short sleep between status reads
                    Thread.sleep(ASYNC_POLL_MS);
                }
            } finally {
                release(info);
            }
            PointerByReference result = new PointerByReference();
            hr = call(operation, ASYNC_GET_RESULTS, result);
            if (hr < 0) {
                awaitProblem = "its result could not be read: 0x" + Integer.toHexString(hr);
                return null;
            }
            // The caller owns this reference and must release it. It may be null if the operation
            // completed without a result.
            return result.getValue();
        } finally {
            release(operation);
        }
    }

    // --- Value readers ---

    private static String readString(Combase combase, Pointer self, int slot) {
        PointerByReference out = new PointerByReference();
        if (call(self, slot, out) < 0 || out.getValue() == null) {
            return "";
        }
        Pointer hstring = out.getValue();
        try {
            IntByReference length = new IntByReference();
            // The raw buffer belongs to the HSTRING, so the characters are copied before the
            // finally deletes it. The length is in UTF-16 units, which matches getCharArray. A
            // null HSTRING stands for the empty string.
            Pointer chars = combase.WindowsGetStringRawBuffer(hstring, length);
            return chars == null || length.getValue() <= 0
                    ? ""
                    : new String(chars.getCharArray(0, length.getValue()));
        } finally {
            combase.WindowsDeleteString(hstring);
        }
    }

    private static long readTicks(Pointer self, int slot) {
        LongByReference out = new LongByReference();
        return call(self, slot, out) >= 0 ? out.getValue() : 0;
    }

    private static double readRate(Pointer info) {
        PointerByReference out = new PointerByReference();
        if (call(info, PLAYBACK_RATE, out) < 0 || out.getValue() == null) {
            return 1.0d;
        }
        Pointer box = out.getValue();
        try {
            DoubleByReference value = new DoubleByReference();
            // The rate comes as a boxed double that may be null. A missing, failing, zero or
            // negative rate reads as 1.0, so callers always get a positive rate.
            return call(box, REFERENCE_VALUE, value) >= 0 && value.getValue() > 0
                    ? value.getValue()
                    : 1.0d;
        } finally {
            release(box);
        }
    }

    // --- COM object calls ---

    /**
     * Invokes one method by vtable slot; per the convention every one has self
     * as the first argument.
     */
    private static int call(Pointer self, int slot, Object... args) {
        // The object's first field points to its function table, so the method sits at slot times
        // pointer size; on a 64-bit process slot 7 is read at byte offset 56.
        Pointer method = self.getPointer(0).getPointer((long) slot * Native.POINTER_SIZE);
        Object[] withSelf = new Object[args.length + 1];
        withSelf[0] = self;
        System.arraycopy(args, 0, withSelf, 1, args.length);
        // Every shown method returns an HRESULT, so the int result is negative on failure and zero
        // or positive on success; callers test it with < 0.
        return Function.getFunction(method, Function.ALT_CONVENTION).invokeInt(withSelf);
    }

    private static void release(Pointer self) {
        if (self != null) {
            call(self, RELEASE);
        }
    }

    /**
     * After 10 warnings per instance, further messages are dropped silently.
     */
    private void diagnose(String message) {
        if (diagnosticsLogged < MAX_DIAGNOSTICS) {
            diagnosticsLogged++;
            DaltaDorMod.LOGGER.warn("[DaltaDor] media session: {}", message);
        }
    }

    // --- WinRT declarations ---

    public interface Combase extends StdCallLibrary {
        int RoInitialize(int threadingModel);

        void RoUninitialize();

        int RoGetActivationFactory(Pointer classId, Pointer iid, PointerByReference factory);

        int WindowsCreateString(WString source, int length, PointerByReference string);

        int WindowsDeleteString(Pointer string);

        Pointer WindowsGetStringRawBuffer(Pointer string, IntByReference length);
    }

    private static final class Ids {
        /** GlobalSystemMediaTransportControlsSessionManagerStatics. */
        static final Memory MANAGER_STATICS =
                guid("2050c4ee-11a0-57de-aed7-c97c70338245");

        /** IAsyncInfo: 00000036-0000-0000-C000-000000000046 */
        static final Memory ASYNC_INFO =
                guid("00000036-0000-0000-c000-000000000046");

        /**
         * Writes a GUID in its binary layout: a dword, two words, then eight
         * bytes, the numbers in native byte order.
         */
        private static Memory guid(String text) {
            // The first group is parsed as a long because values from 0x80000000 up overflow
            // Integer.parseInt; the cast keeps the bits. For "00000036-…" the first dword is 0x36.
            String hex = text.replace("-", "");
            Memory memory = new Memory(16);
            memory.setInt(0, (int) Long.parseLong(hex.substring(0, 8), 16));
            memory.setShort(4, (short) Integer.parseInt(hex.substring(8, 12), 16));
            memory.setShort(6, (short) Integer.parseInt(hex.substring(12, 16), 16));
            for (int i = 0; i < 8; i++) {
                // The last eight bytes are stored in text order with no byte swap, unlike the
                // first three fields.
                memory.setByte(8L + i, (byte) Integer.parseInt(hex.substring(16 + i * 2, 18 + i * 2), 16));
            }
            return memory;
        }
    }

    /** Hand-off object for the listener; plain values only. */
    private static final class Snapshot {
        private final String title, artist, album;
        private final long durationMs, positionMs;
        private final boolean playing;

        Snapshot(String title, String artist, String album, long durationMs,
                long positionMs, boolean playing) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.durationMs = durationMs;
            this.positionMs = positionMs;
            this.playing = playing;
        }

        String title() {
            return title;
        }

        String artist() {
            return artist;
        }

        String album() {
            return album;
        }

        long durationMs() {
            return durationMs;
        }

        long positionMs() {
            return positionMs;
        }

        boolean playing() {
            return playing;
        }

        /**
         * Identity of the fetched snapshot, for change detection; the position
         * is excluded on purpose, because it changes with every sample.
         */
        String key() {
            // Includes playing, so a pause or a resume changes the key and is emitted at once.
            return playing + "|" + durationMs + "|" + artist + "|" + title + "|" + album;
        }
    }

    /** Separator of the combined {@code "Artist — Album"} artist field. */
    private static final String ARTIST_ALBUM_DASH = " — ";

    /**
     * Returns {artist, album}. An artist field of the form
     * {@code "Artist — Album"} is split when the album is empty, or when the
     * remainder equals the album; otherwise both stay untouched.
     */
    static String[] splitArtistAlbum(String artist, String album) {
        int at = artist.indexOf(ARTIST_ALBUM_DASH);
        if (at <= 0) {
            return new String[]{artist, album};
        }
        String head = artist.substring(0, at).trim();
        String tail = artist.substring(at + ARTIST_ALBUM_DASH.length()).trim();
        if (head.isEmpty() || tail.isEmpty()) {
            return new String[]{artist, album};
        }
        if (album.isEmpty()) {
            return new String[]{head, tail};
        }
        return tail.equalsIgnoreCase(album)
                ? new String[]{head, album}
                : new String[]{artist, album};
    }

    /** Cached description of one player's current song; avoids reading the media properties every poll. */
    private static final class KnownSong {
        final int status;
        final String title, artist, album;
        final long at;

        KnownSong(int status, String title, String artist, String album, long at) {
            this.status = status;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.at = at;
        }
    }

    /** Cached songs, keyed by slot. */
    private final Map<String, KnownSong> knownSongs = new HashMap<>();
    /** Slots seen during the current pass; cache upkeep keeps these only. */
    private final Set<String> seenSongs = new HashSet<>();
    /** The slot currently published; its title must stay fresh every poll. */
    private String chosenSlot;

    /** A session under consideration; it owns its COM pointer. */
    private static final class Candidate {
        final Pointer session;
        final String app;
        final int status;
        final double rate;
        final String title, artist, album;
        // null for the current session, which is not taken from the list
        final String slot;

        Candidate(Pointer session, String app, int status, double rate,
                String title, String artist, String album, String slot) {
            this.slot = slot;
            this.session = session;
            this.app = app;
            this.status = status;
            this.rate = rate;
            this.title = title;
            this.artist = artist;
            this.album = album;
        }

        void release() {
            WinRtMediaSession.release(session);
        }
    }

    /** The manager handle is dead; a fresh one must be requested. */
    private static final class ManagerGone extends Exception {
        ManagerGone(int hresult) {
            // The stack trace is not filled in and suppression is disabled. Only the HRESULT text
            // is carried.
            super("0x" + Integer.toHexString(hresult), null, false, false);
        }
    }
}
