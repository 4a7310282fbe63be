/*
 * Counts party notes in the world listing while a song is held paused at 12 s and its lyrics are
 * loaded. Clock.override ties the mod's time to an AtomicLong, so bursts age only when the test
 * adds to it. Attacks go through the host's "attack" command. A hit from the ground must spawn
 * nothing. An airborne hit with fall distance spawns 12 notes, and 3.5 s later none are left. With
 * party line bursts on, moving to the next line must give exactly LINE_BURST notes.
 */
package com.daltador.render;

import com.daltador.TestHost;
import com.daltador.config.LyricsConfig;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.TrackInfo;
import com.daltador.util.Clock;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Party bursts: a falling hit through the attack callback, and a new line, seen in the world listing. */
class PartyEffectsTest {
    @TempDir
    static Path game;
    static AtomicReference<TrackInfo> song;

    /**
     * Renders a frame, then counts order-0 text records whose text starts with either note sign
     * (U+266A or U+266B).
     */
    static long notes(Main host) {
        host.render();
        return host.world().stream().filter(r -> r.startsWith("text order=0 \"\u266A\"")
                || r.startsWith("text order=0 \"\u266B\"")).count();
    }

    static void at(Main host, long ms) {
        song.set(new TrackInfo("Paper Lanterns", "The Tidewaters", "Low Harbour", 96_400, ms, false, null, null, 0));
        for (int i = 0; i < 5; i++) host.tick();
    }

    @Test
    void critHitAndNewLineBurstNotes() throws Exception {
        Main host = TestHost.start(game);
        song = TestHost.playing(null);
        at(host, 12_000);
        TestHost.until(host, () -> !LyricsService.getInstance().lyrics().isEmpty(), 200);
        LyricsConfig cfg = LyricsConfig.getInstance();
        cfg.partyCritBurst = true;
        cfg.partyCritWhen = "ALWAYS"; // the song is held paused
        AtomicLong now = new AtomicLong(System.currentTimeMillis());
        // From here on, time moves only when the test adds to now, without sleeping.
        Clock.override(now::get);
        host.command("attack");
        assertFalse(PartyEffects.hasLive(), "no crit from the ground");
        for (int i = 0; i < 20; i++) host.tick(); // the attack recharges
        // Being off the ground with a fall distance of 1 is what makes this second attack count as
        // a crit.
        host.client().player.setOnGround(false);
        host.client().player.fallDistance = 1;
        host.command("attack");
        now.addAndGet(500);
        // Half a second after the crit, 12 notes are expected.
        assertEquals(12, notes(host));

        now.addAndGet(3_000);
        // 3.5 s after the hit, every note must be gone.
        assertEquals(0, notes(host), "bursts fade out");
        cfg.partyMode = true;
        cfg.partyLineBurst = true;
        at(host, 16_000);
        // This first render is where the line change made by at() is picked up. After 500 ms more,
        // the count must equal LINE_BURST.
        notes(host);
        now.addAndGet(500);
        assertEquals(PartyEffects.LINE_BURST, notes(host));
    }
}
