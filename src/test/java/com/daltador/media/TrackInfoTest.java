/*
 * Checks TrackInfo's position estimate against a fixed clock: it advances by elapsed time only
 * while playing, adds the given offset, and is clamped between 0 and the duration.
 */
package com.daltador.media;

import com.daltador.util.Clock;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TrackInfoTest {

    @AfterEach
    void realClock() {
        // The clock override is global, so it is cleared after each test.
        Clock.override(null);
    }

    @Test
    void estimatedPositionRunsOnlyWhilePlaying() {
        Clock.override(() -> 1_002_500L);
        TrackInfo playing = new TrackInfo("Song", "Band", "", 60_000L, 10_000L, true, null, null, 1_000_000L);
        TrackInfo paused = new TrackInfo("Song", "Band", "", 60_000L, 10_000L, false, null, null, 1_000_000L);

        // 2 500 ms have passed since the 1 000 000 stamp: 10 000 + 2 500 + 120 gives 12 620.
        assertEquals(12_620L, playing.getCurrentEstimatedPositionMs(120));
        // Paused ignores elapsed time: 10 000 + 120.
        assertEquals(10_120L, paused.getCurrentEstimatedPositionMs(120));
        // 10 000 - 20 000 would be negative, so the result is clamped to 0.
        assertEquals(0L, paused.getCurrentEstimatedPositionMs(-20_000));
        // 10 000 + 2 500 + 50 000 exceeds the 60 000 ms duration, so it is capped there.
        assertEquals(60_000L, playing.getCurrentEstimatedPositionMs(50_000));
    }
}
