package com.daltador.render;

import com.daltador.TestHost;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The flag file starts a self test: its cases and menu tab are captured, then the game stops. A setting with an
 * unreadable number is skipped, and the target step moves the stand after it is summoned.
 */
class SelfTestTest {
    @TempDir
    static Path game;

    @Test
    void flagRunsTheCasesShootsAndStops() throws Exception {
        StubServer.shared();
        Path flag = game.resolve("config/daltador-selftest.txt");
        Files.createDirectories(flag.getParent());
        Files.writeString(flag, "Lanterns on the water\nDEFAULT,MONTSERRAT\n1.0\n@track=The Tidewaters - Paper Lanterns\n"
                + "@menu=general\n@roll=20\nlyricsDisplay=HUD\n@hud\n@target=\n@targetstep=1.5\n@pitch=level\n");
        Main host = Main.start(game, List.of());
        String out = TestHost.out(() -> {
            for (int i = 0; i < 1000 && host.client().isRunning(); i++) {
                host.tick();
                host.render();
            }
        });
        assertFalse(host.client().isRunning());
        assertFalse(Files.exists(flag));
        int summon = out.indexOf("ran /summon minecraft:armor_stand");
        assertTrue(summon >= 0 && out.indexOf("run tp @s ~-1.50 ~ ~", summon) > summon, out);
        for (String shot : List.of("selftest-01-default-regular-100.png", "selftest-02-montserrat-regular-100.png",
                "selftest-menu-general.png")) {
            assertTrue(Files.size(game.resolve("screenshots").resolve(shot)) > 0, shot);
        }
    }
}
