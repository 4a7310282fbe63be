/*
 * Wraps text with the test Font and checks two things. Lines stay within the width and break only
 * at spaces, unless a single word is too wide on its own. Empty text gives one empty line, and a
 * newline splits the text in two.
 */
package com.daltador.gui;

import net.minecraft.client.gui.Font;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TextWrapTest {
    private final Font font = new Font();

    @Test
    void longTextWrapsBetweenWordsWithinTheWidth() {
        String text = "the quick brown fox jumps over the lazy dog once more";
        // A 60 px width forces this sentence onto more than two lines.
        List<String> lines = TextWrap.wrap(font, text, 60);
        assertTrue(lines.size() > 2);
        lines.forEach(line -> assertTrue(font.width(line) <= 60, line));
        // Joining the lines with single spaces gives the text back, so a wrap drops only the space
        // it breaks at.
        assertEquals(text, String.join(" ", lines));

        // One word wider than 30 px is split inside the word, and joining the pieces with nothing
        // restores it.
        List<String> word = TextWrap.wrap(font, "Supercalifragilistic", 30);
        word.forEach(line -> assertTrue(font.width(line) <= 30, line));
        assertEquals("Supercalifragilistic", String.join("", word));
    }

    @Test
    void emptyTextIsOneLineAndANewLineMakesTwo() {
        assertEquals(List.of(""), TextWrap.wrap(font, "", 60));
        // A lone newline yields two empty lines, not one.
        assertEquals(List.of("", ""), TextWrap.wrap(font, "\n", 60));
    }
}
