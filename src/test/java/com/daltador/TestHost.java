package com.daltador;

import com.daltador.media.MediaManager;
import com.daltador.media.MediaProvider;
import com.daltador.media.TrackInfo;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;
import stubserver.StubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Test helper: the host started against the stub server, a song for the mod to poll, and what a frame shows. */
public final class TestHost {
    private TestHost() {
    }

    public interface Body {
        void run() throws Exception;
    }

    /** Starts the host in {@code game} with the other mods named; lookups go to the stub server on loopback. */
    public static Main start(Path game, String... mods) throws Exception {
        StubServer.shared();
        return Main.start(game, List.of(mods));
    }

    /** A media source the mod polls first: whatever the returned reference holds. */
    public static AtomicReference<TrackInfo> playing(TrackInfo first) {
        AtomicReference<TrackInfo> song = new AtomicReference<>(first);
        MediaManager.getInstance().addFirst(new MediaProvider() {
            public void start() {}
            public TrackInfo poll() { return song.get(); }
            public void stop() {}
        });
        return song;
    }

    /** Ticks and draws the host in real time until done, or for {@code most} ticks; tells whether done. */
    public static boolean until(Main host, BooleanSupplier done, int most) throws InterruptedException {
        for (int i = 0; i < most && !done.getAsBoolean(); i++) {
            host.tick();
            host.render();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Runs the user's commands through the host, each followed by {@code frames} ticks and frames. */
    public static void run(Main host, int frames, String... commands) throws InterruptedException {
        for (String command : commands) {
            host.command(command);
            frames(host, frames);
        }
    }

    /** Ticks and frames with a short pause each, so that the menu's timed fades and messages move on. */
    public static void frames(Main host, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            host.tick();
            host.render();
            Thread.sleep(20);
        }
    }

    /** A 100 px square PNG of one colour, as album art comes. */
    public static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    public static BufferedImage frame() {
        return new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
    }

    /** The texts the mod's HUD element draws into {@code frame}. */
    public static List<String> hud(Main host, BufferedImage frame) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(frame, 1);
        HudElementRegistry.elements().get(Identifier.fromNamespaceAndPath("daltador", "player_widget"))
                .render(graphics, host.client().getDeltaTracker());
        return graphics.texts();
    }

    /** The texts the current screen draws into {@code frame} with the mouse at x, y (tooltips included). */
    public static List<String> screen(Main host, BufferedImage frame, int x, int y) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(frame, 1);
        host.client().screen.extractRenderStateWithTooltipAndSubtitles(graphics, x, y, 0);
        return graphics.texts();
    }

    /** What {@code body} prints to standard output (chat lines among it). */
    public static String out(Body body) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            body.run();
        } finally {
            System.setOut(out);
        }
        return seen.toString();
    }
}
