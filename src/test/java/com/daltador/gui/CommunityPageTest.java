/*
 * Drives the menu's community page through the host against the stub server. One host, one temp
 * game folder and the config singleton are set up once in openThePage and shared, so the tests
 * depend on their @Order. The like in the first test, the applied codes in the second and the
 * messages each click leaves behind all carry over. run sends host commands, waitFor renders
 * single frames until a condition holds, and screen gathers the texts of one frame for both checks
 * and failure messages.
 */
package com.daltador.gui;

import com.daltador.TestHost;
import com.daltador.community.CommunityClient;
import com.daltador.config.LyricsConfig;
import com.daltador.i18n.Lang;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The menu's community page as the host drives it, against the stub server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommunityPageTest {
    /** GUI spots on the page: the code field and its Apply button, Copy, Open site, the first card's heart. */
    static final String FIELD = "190 97", APPLY = "295 97", COPY = "295 117", SITE = "288 66", HEART = "300 184";

    /**
     * Static so the one game folder serves the host for the whole class.
     */
    @TempDir
    static Path game;
    static Main host;

    @BeforeAll
    static void openThePage() throws Exception {
        host = TestHost.start(game);
        // key b opens the menu; x 50, y 86 is the third tab, community, in the 20 px tab column
        // that starts at y 46.
        run("key b", "click 50 86");
        // Waits for both the sign-in line and a card from the server list before any test clicks.
        waitFor(() -> screen().contains("Signed in as Player") && screen().contains("by tidewatcher"));
        TestHost.frames(host, 10); // the list reloads for the signed-in player
    }

    /** Runs host commands, each followed by a few ticks and frames. */
    static void run(String... commands) throws InterruptedException {
        TestHost.run(host, 4, commands);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 frames and stops as soon as the condition holds; the assert after the
        // loop fails with the screen text when it never did.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) TestHost.frames(host, 1);
        assertTrue(done.getAsBoolean(), screen());
    }

    /** The texts of a frame of the current screen. */
    static String screen() {
        return String.join("\n", TestHost.screen(host, TestHost.frame(), 0, 0));
    }

    @Test
    @Order(1)
    void heartLikesTheLookAsThePlayer() throws Exception {
        run("click " + HEART);
        // The first card's count must show 13 after the like.
        waitFor(() -> screen().contains("\u2764 13"));
        // The server agrees: fetching the look by its code reports it as liked by this player.
        assertTrue(CommunityClient.fetch("STL-HBR7Q2").join().liked());
    }

    @Test
    @Order(2)
    void ownCodeIsCopiedAndAppliesBackAfterAServerCode() throws Exception {
        LyricsConfig config = LyricsConfig.getInstance();
        run("click " + COPY);
        // The copied code is read back from the client clipboard; own codes start with stl1:,
        // while server codes take the STL-XXXXXX form.
        String own = host.client().keyboardHandler.getClipboard();
        assertTrue(own.startsWith("stl1:") && screen().contains(Lang.tr("daltador.community.codeCopied")), own);
        run("click " + FIELD, "type STL-NRT4KX", "click " + APPLY);
        // The server look turns on uppercase, so this waits for the fetch to be applied.
        waitFor(() -> config.lyricsUppercase);
        assertEquals(13434879, config.lyricsColorHex);
        assertTrue(screen().contains(Lang.tr("daltador.community.applied", "Night Train")));
        // Pasting the copied code back restores the earlier look, whose colour equals a fresh
        // config's default.
        run("click " + FIELD, "paste " + own, "click " + APPLY);
        assertFalse(config.lyricsUppercase);
        assertEquals(new LyricsConfig().lyricsColorHex, config.lyricsColorHex);
        assertTrue(screen().contains(Lang.tr("daltador.community.appliedCode")));
    }

    @Test
    @Order(3)
    void badCodesAreRefusedOfflineAndByTheServer() throws Exception {
        String bad = Lang.tr("daltador.community.badCode");
        // A malformed stl1: code is refused at once, with no wait for the server.
        run("click " + FIELD, "type stl1:garbage", "click " + APPLY);
        assertTrue(screen().contains(bad));
        // Replacing the bad-code message first means the wait below can pass only on the server's
        // refusal, not on the earlier text.
        run("click " + COPY); // another message first
        run("click " + FIELD, "type STL-NOPE99", "click " + APPLY);
        waitFor(() -> screen().contains(bad));
    }

    @Test
    @Order(4)
    void openSiteOpensASignedInLink() throws Exception {
        // TestHost.out captures what is printed while the site button is clicked.
        String printed = TestHost.out(() -> {
            run("click " + SITE);
            waitFor(() -> screen().contains(Lang.tr("daltador.community.siteOpened")));
        });
        // The greedy leading .* with (?s) keeps the first non-space run after the last "Opening"
        // in the output.
        String url = printed.replaceAll("(?s).*Opening (\\S+).*", "$1");
        // Fetching the printed link from the stub server shows that it carries the player's
        // sign-in.
        String page = new String(URI.create(url).toURL().openStream().readAllBytes());
        assertEquals("Community site /, signed in as Player", page);
    }
}
