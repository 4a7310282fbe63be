/*
 * Checks that LrcParser drops tags and unstamped text, sorts stamped lines by time, repeats a line
 * once per stamp, keeps an empty stamped line as a break, and ends each line where the next
 * begins.
 */
package com.daltador.lyrics;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LrcParserTest {

    @Test
    void timedLinesInOrderWithBreaksRepeatsAndEnds() {
        // A one-digit fraction counts as tenths, so 00:05.5 is 5 500 ms, and 01:02.345 is 62 345
        // ms.
        String lrc = "[ar:Someone]\n"
                + "[00:05.5]Second line\r\n"
                + "[00:01.00][01:02.345]Chorus\n"
                + "[00:07]\n"
                + "untimed text\n";
        List<LyricLine> lines = LrcParser.parse("a - b", lrc).lines();

        // The last line has no successor, so it ends LAST_LINE_MS after its start.
        assertEquals(List.of(
                new LyricLine(1_000, 5_500, "Chorus"),
                new LyricLine(5_500, 7_000, "Second line"),
                new LyricLine(7_000, 62_345, ""),
                new LyricLine(62_345, 62_345 + LrcParser.LAST_LINE_MS, "Chorus")), lines);
        assertEquals(0, LrcParser.parse("a - b", "no stamps here").size());
    }
}
