package com.daltador;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.daltador.config.LyricsConfig;
import com.daltador.media.MediaManager;
import com.daltador.media.MediaProvider;
import com.daltador.media.TrackInfo;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import net.irisshaders.iris.Iris;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

/** No media bus, the lyrics site down and a shader pack: each notice reaches chat once, and only with lyrics on. */
class ChatNoticesTest {

    @TempDir
    static Path game;

    @Test
    void eachNoticeOnceOnlyWithLyricsOn() throws Exception {
        StubServer.shared().outage("", 60, 60);
        Main host = Main.start(game, List.of("iris")); // the test bus address has no daemon behind it
        TrackInfo song = new TrackInfo("Paper Lanterns", "The Tidewaters", "", 96_000, 0, true, null, null, System.currentTimeMillis());
        MediaManager.getInstance().addFirst(new MediaProvider() {
            public void start() {}
            public TrackInfo poll() { return song; }
            public void stop() {}
        });
        Iris.setShaderPack("Soft Dusk");
        LyricsConfig config = LyricsConfig.getInstance();
        config.lyricsFont = "POPPINS";
        config.showLyrics = false;

        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            run(host, 60);
            String hidden = seen.toString();
            config.showLyrics = true;
            run(host, 60);
            String chat = seen.toString();
            assertFalse(hidden.contains("[CHAT]"), hidden);
            for (String notice : new String[]{"media bus", "lyrics site", "shader pack"}) {
                assertEquals(1, chat.split(notice, -1).length - 1, notice + " in\n" + chat);
            }
        } finally {
            System.setOut(out);
            StubServer.shared().outage("", 0, 0);
        }
    }

    static void run(Main host, int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            host.tick();
            host.render();
            Thread.sleep(50);
        }
    }
}
