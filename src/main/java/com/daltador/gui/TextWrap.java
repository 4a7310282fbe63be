package com.daltador.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/** Word wrapping for the menu's multi-line text: tooltips and notes. */
public final class TextWrap {
    private TextWrap() {}

    /**
     * Splits text into lines no wider than {@code maxWidth}: at each {@code \n}, then between
     * words. A word wider than a whole line is cut where it overflows. "" gives one empty line.
     */
    public static List<String> wrap(Font font, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                // Runs of spaces collapse into one.
                if (word.isEmpty()) continue;
                String joined = line.isEmpty() ? word : line + " " + word;
                if (font.width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) lines.add(line);
                while (font.width(word) > maxWidth) {
                    int cut = fits(font, word, maxWidth);
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line = word;
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * Length of the longest start of text, cut between code points, that is at most
     * {@code maxWidth} wide; at least one code point.
     */
    static int fits(Font font, String text, int maxWidth) {
        int end = text.offsetByCodePoints(0, 1);
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            if (font.width(text.substring(0, next)) > maxWidth) break;
            end = next;
        }
        return end;
    }
}
