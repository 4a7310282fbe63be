/*
 * Starts the host with a flag file in config. It then ticks and renders until the game stops
 * itself or 400 rounds pass, capturing stderr the whole time, and checks the logged results, the
 * stopped game and the deleted flag file.
 */
package com.daltador.gui;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The click test flag: its clicks go through the host's input handlers, it logs and stops the game. */
class ClickTestTest {

    @Test
    void flagFileRunsTheClicksLogsThemAndStopsTheGame(@TempDir Path game) throws Exception {
        StubServer.shared();
        Files.createDirectories(game.resolve("config"));
        // Only the file's presence is named in the test; the run is expected to delete it.
        Files.writeString(game.resolve("config/daltador-clicktest.txt"), "clicks");
        Main host = Main.start(game, List.of());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // stderr is swapped before the loop so every log line of the run lands in the buffer;
        // autoflush pushes each println through at once.
        System.setErr(new PrintStream(log, true));
        try {
            // The 400 round cap ends the test if the game never stops on its own.
            for (int i = 0; i < 400 && host.client().isRunning(); i++) {
                host.tick();
                host.render();
            }
        } finally {
            // Restored in finally so a failing run does not leave stderr redirected for later
            // tests.
            System.setErr(err);
        }
        String out = log.toString();
        assertFalse(host.client().isRunning());
        // The captured log is the failure message, so a failing check shows what the run printed.
        assertTrue(out.contains("typing: ok") && out.contains("preset: ok") && out.contains("DONE"), out);
        assertFalse(out.contains("FAIL"), out);
        assertFalse(Files.exists(game.resolve("config/daltador-clicktest.txt")));
    }
}
