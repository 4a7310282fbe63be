package com.daltador.community;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.SavedLooks;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StubServer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** CommunityClient against the stub server, and LookCode share codes. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommunityClientTest {

    @TempDir
    static Path game;
    static StubServer server;

    @BeforeAll
    static void start() throws Exception {
        FabricLoader.getInstance().setGameDir(game);
        server = StubServer.shared();
        new Minecraft();
    }

    static void signIn() throws InterruptedException {
        CommunityClient.signIn();
        for (int i = 0; i < 100 && CommunityClient.state() == CommunityClient.State.SIGNING_IN; i++) Thread.sleep(20);
    }

    static CommunityClient.Refused refusal(CompletableFuture<?> call) {
        return CommunityClient.refusal(assertThrows(CompletionException.class, call::join));
    }

    @Test
    @Order(1)
    void signedInPlayerListsFetchesAndLikes() throws Exception {
        signIn();
        assertEquals(CommunityClient.State.SIGNED_IN, CommunityClient.state());
        assertEquals("Player", CommunityClient.playerName());
        CommunityClient.Page top = CommunityClient.list("top", "", 0, 2).join();
        assertEquals(3, top.total());
        assertEquals(List.of("Harbour Glow", "Copper Dust"), top.items().stream().map(CommunityClient.Look::name).toList());
        CommunityClient.Look night = CommunityClient.fetch(" STL-NRT4KX\n").join(); // as pasted
        assertEquals("lk-2", night.id());
        assertTrue(night.settings().get("lyricsUppercase").getAsBoolean());
        assertEquals(6, CommunityClient.like("lk-2", true).join());
        assertTrue(CommunityClient.fetch("STL-NRT4KX").join().liked());
        assertEquals(404, refusal(CommunityClient.fetch("STL-NOPE00")).status);
    }

    @Test
    @Order(2)
    void expiredSignInSignsOutAndLaterCallsGoWithoutIt() {
        server.expireSignIns();
        CommunityClient.Refused refused = refusal(CommunityClient.like("lk-1", true));
        assertEquals(401, refused.status);
        assertEquals(CommunityClient.State.SIGNED_OUT, CommunityClient.state());
        assertFalse(CommunityClient.list("top", "night", 0, 5).join().items().get(0).liked());
    }

    @Test
    @Order(3)
    void signInFailsWhenTheServerIsDownAndCanBeRetried() throws Exception {
        server.outage("community", 60, 1);
        signIn();
        assertEquals(CommunityClient.State.FAILED, CommunityClient.state());
        assertEquals("daltador.community.signInFailed", CommunityClient.failureKey());
        server.outage("community", 0, 0);
        signIn();
        assertEquals(CommunityClient.State.SIGNED_IN, CommunityClient.state());
    }

    @Test
    void shareCodeCarriesTheLookAndABadCodeReadsAsNone() {
        LyricsConfig mine = new LyricsConfig();
        mine.lyricsColorHex = 0x3366FF;
        mine.lyricsUppercase = true;
        mine.appearAnimation = "RISE";
        String code = LookCode.of(mine);
        assertTrue(code.startsWith("stl1:") && !code.contains("=") && !code.contains("+"), code);
        LyricsConfig other = new LyricsConfig();
        SavedLooks.apply(CommunityClient.asSaved("pasted", LookCode.read(" STL1:" + code.substring(5) + " ")), other);
        assertEquals(SavedLooks.capture(mine, "").settings, SavedLooks.capture(other, "").settings);
        assertNull(LookCode.read(code.substring(0, code.length() - 6))); // cut short
        assertNull(LookCode.read("stl1:not*base64"));
        assertNull(LookCode.read("STL-NRT4KX"));
    }
}
