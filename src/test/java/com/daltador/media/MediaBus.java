/*
 * Runs a private dbus-daemon at the socket named by DBUS_SESSION_BUS_ADDRESS and starts mpv
 * players on it, each playing a generated WAV whose tags become its MPRIS metadata. The
 * constructor checks the tools are on PATH (skipping the test otherwise) and waits for the socket;
 * play writes the file, waits for a new MPRIS name to appear, then waits until that player reports
 * the right title. send invokes player methods through dbus-send, and close stops every started
 * process in reverse order. Every wait goes through await, which treats both null and exceptions
 * as not yet.
 */
package com.daltador.media;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Test helper: Debian's dbus-daemon as a private session bus at the address the test
 * environment names (set in the pom), and mpv with mpv-mpris players on it.
 */
final class MediaBus implements AutoCloseable {

    /**
     * The MPRIS player interface, the object path players export, and the standard properties
     * interface used to read them.
     */
    static final String PLAYER = "org.mpris.MediaPlayer2.Player";
    static final String PATH = "/org/mpris/MediaPlayer2";
    static final String PROPERTIES = "org.freedesktop.DBus.Properties";

    /**
     * Expects the address in the single form unix:path=...; the prefix is cut off to get the
     * socket file.
     */
    private final Path socket = Path.of(System.getenv("DBUS_SESSION_BUS_ADDRESS").substring("unix:path=".length()));
    /**
     * Kept in start order so close can stop players before the daemon they are connected to.
     */
    private final List<Process> processes = new ArrayList<>();

    MediaBus() throws Exception {
        for (String tool : new String[] {"dbus-daemon", "dbus-send", "mpv"}) {
            // An assumption rather than an assertion: a missing tool skips the test instead of
            // failing it.
            assumeTrue(Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(dir -> new File(dir, tool).canExecute()), tool + " is not installed");
        }
        Files.createDirectories(socket.getParent());
        // A stale socket is removed first, so the existence check below only succeeds once this
        // daemon has made its own.
        Files.deleteIfExists(socket);
        // --nofork keeps the daemon as the started process itself, so destroying that process
        // stops the bus.
        start("dbus-daemon", "--session", "--nofork", "--nopidfile", "--address=unix:path=" + socket);
        await(() -> Files.exists(socket) ? true : null);
    }

    /**
     * Starts mpv looping a 10 s tagged WAV and returns its MPRIS name once it is on the bus with
     * the tags read (until then mpv names the file as the title).
     */
    String play(String title, String artist, String album, boolean paused) throws Exception {
        // The WAV goes next to the socket and is named after the title, so two players need
        // different titles.
        Path wav = socket.resolveSibling(title + ".wav");
        Files.write(wav, wav(title, artist, album));
        // Names present before mpv starts, so the new player's name is the MPRIS name not in this
        // list.
        List<Object> before = names();
        start("mpv", "--no-video", "--ao=null", "--no-terminal", "--loop-file=inf",
            "--pause=" + (paused ? "yes" : "no"), wav.toString());
        String name = await(() -> names().stream().map(String::valueOf)
            .filter(n -> n.startsWith("org.mpris.MediaPlayer2.") && !before.contains(n))
            .findFirst().orElse(null));
        // mpv first shows the file name as the title, so this waits until the title tag has been
        // read before returning the name.
        return await(() -> {
            try (DbusConnection bus = DbusConnection.openSessionBus(2000)) {
                Map<?, ?> meta = (Map<?, ?>) bus.call(name, PATH, PROPERTIES, "Get", 2000, PLAYER, "Metadata").get(0);
                return title.equals(meta.get("xesam:title")) ? name : null;
            } catch (Exception e) {
                // Wrapped as a RuntimeException so await counts a failed call as not yet rather
                // than aborting.
                throw new IllegalStateException(e);
            }
        });
    }

    void send(String name, String method) throws Exception {
        Process p = new ProcessBuilder("dbus-send", "--session", "--print-reply", "--dest=" + name,
            PATH, PLAYER + "." + method).redirectErrorStream(true).start();
        // The output is read to the end so a full pipe cannot stall dbus-send before it exits.
        p.getInputStream().readAllBytes();
        p.waitFor();
    }

    /** Polls until the supplier gives non-null, for at most 20 s; a failing poll (a daemon still starting) counts as not yet. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // The last failure becomes the cause of the timeout error, showing why polling never
        // succeeded.
        RuntimeException last = null;
        // 20 000 000 000 ns is 20 s, with 100 ms sleeps, so at most about 200 polls.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(100)) {
            try {
                T got = value.get();
                if (got != null) return got;
            } catch (RuntimeException notYet) {
                last = notYet;
            }
        }
        throw new AssertionError("timed out", last);
    }

    @Override
    public void close() throws Exception {
        // Reverse order stops mpv players before the daemon; each gets up to 5 s to exit.
        for (int i = processes.size() - 1; i >= 0; i--) {
            processes.get(i).destroy();
            processes.get(i).waitFor(5, TimeUnit.SECONDS);
        }
        Files.deleteIfExists(socket);
    }

    private void start(String... command) throws IOException {
        // Output is discarded so the child cannot block on an unread pipe.
        processes.add(new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
    }

    private static List<Object> names() {
        try (DbusConnection bus = DbusConnection.openSessionBus(2000)) {
            // ListNames on the bus driver returns every name currently on the bus.
            return (List<Object>) bus.call(DbusConnection.BUS_NAME, DbusConnection.BUS_PATH,
                DbusConnection.BUS_NAME, "ListNames", 2000).get(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 8 kHz 8-bit mono silence with a LIST/INFO chunk: INAM title, IART artist, IPRD album. */
    private static byte[] wav(String title, String artist, String album) {
        // Header and fmt take 36 bytes, the LIST header 12, the data header 8 and the samples 80
        // 000, so 80 056 bytes are fixed and tags must fit in the remaining 944 or put throws
        // BufferOverflowException.
        ByteBuffer b = ByteBuffer.allocate(81_000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is written as 0 and patched at the end; the fmt fields are PCM format 1,
        // one channel, 8 000 samples/s, 8 000 bytes/s, 1-byte blocks and 8 bits per sample.
        b.put("RIFF".getBytes()).putInt(0).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("LIST".getBytes()).putInt(0).put("INFO".getBytes());
        // The LIST chunk starts at 36, so after LIST, its size and INFO the position is 48 and
        // list is 40, the offset of the LIST size field.
        int list = b.position() - 8;
        String[][] tags = {{"INAM", title}, {"IART", artist}, {"IPRD", album}};
        for (String[] tag : tags) {
            // Each tag value is UTF-8 with a terminating NUL, and its size field counts that NUL.
            byte[] text = (tag[1] + "\0").getBytes(StandardCharsets.UTF_8);
            b.put(tag[0].getBytes()).putInt(text.length).put(text);
            // RIFF chunks start on even offsets, so an odd-length value gets a pad byte that its
            // size field does not count.
            if (text.length % 2 == 1) b.put((byte) 0);
        }
        // The LIST size counts everything after its own size field: INFO plus the tag chunks.
        b.putInt(list, b.position() - list - 4);
        // 80 000 one-byte samples at 8 000 per second is 10 s of audio.
        b.put("data".getBytes()).putInt(80_000);
        // 0x80 is the midpoint of unsigned 8-bit PCM, i.e. silence.
        for (int i = 0; i < 80_000; i++) b.put((byte) 0x80);
        // The RIFF size at offset 4 covers the whole file less the first 8 bytes.
        b.putInt(4, b.position() - 8);
        // Only the written bytes are returned, not the whole 81 000-byte buffer.
        return Arrays.copyOf(b.array(), b.position());
    }
}
