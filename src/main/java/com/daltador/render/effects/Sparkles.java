package com.daltador.render.effects;

import com.daltador.render.AccentColor;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;

/**
 * Word glints: brief flashes over the letters of a line.
 *
 * Deterministic by construction: each glint SLOT (700 ms of real time) hashes from its letter and
 * slot number - to decide if it fires, where it flashes and how big it is - so nothing is frame
 * state and the same time always gives the same sparks.
 */
public final class Sparkles {

    private static final double SLOT_MS = 700;
    /** Fire chance per letter-slot at intensity 1. */
    private static final float CHANCE = 0.12f;
    private static final float MAX_CHANCE = 0.6f; // cap so high amounts don't sparkle every slot
    private static final float SIZE = 2f;
    private static final float SIZE_EXTRA = 1.5f;
    /** The flash blends heavily toward white. */
    private static final float WHITEN = 0.7f;

    private Sparkles() {
    }

    /** One glint: its position, size and color, plus the word's z/turn and the pivot x it scaled
     *  about. */
    public record Glint(float x, float y, float size, int argb, float z, float turn, float pivotX) {}

    /**
     * The glint specs - star positions in the line's space plus each word's z/turn, for the caller
     * to draw after the line's glyphs. Stars follow each word's rotation and scale about the word's
     * center so they stay on the letters.
     */
    public static List<Glint> of(List<Piece> words, Font font, Style style,
                               long now, float amount) {
        // Amount 5 or more hits the 0.6 cap. Zero or negative gives chance 0, and noise is never
        // below 0, so nothing fires.
        float chance = Math.min(MAX_CHANCE, CHANCE * Math.max(0f, amount));
        List<Glint> out = new ArrayList<>();
        int letter = 0; // letter ordinals are global across the line's words, seeding the noise
        for (Piece word : words) {
            // Alpha is the top byte of the ARGB color; words under 4 count as faded.
            int alpha = word.color() >>> 24;
            String text = word.text();
            // Bidi text gets no glints: glyph x inside a bidi run does not follow the logical
            // string order.
            boolean bidi = Bidi.requiresBidi(text.toCharArray(), 0, text.length());
            if (alpha < LyricEffects.MIN_DRAWN_ALPHA || bidi) {
                // keep seeds stable across faded / skipped words: one ordinal per drawn code point
                letter += (int) text.codePoints().filter(c -> !LineText.isSpacer(c)).count();
                continue;
            }
            // The word's rotation, applied to every star's position about the word center.
            double rotation = Math.toRadians(word.rotation());
            float cos = (float) Math.cos(rotation);
            float sin = (float) Math.sin(rotation);
            float pivotX = word.x() + word.width() / 2f; // box center = transform pivot
            float centerY = word.y() + LyricEffects.HALF_GLYPH; // text vertical center
            float advance = -word.width() / 2f; // the word's left edge, relative to its center
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                i += Character.charCount(codePoint);
                // Stepping by code point measures and counts a surrogate pair as one letter.
                String chunk = text.substring(i - Character.charCount(codePoint), i);
                float w = LineText.width(font, style, chunk);
                // Spacers widen the advance without painting a glyph or taking a letter ordinal.
                if (LineText.isSpacer(codePoint)) {
                    advance += w;
                    continue;
                }
                // A blank character still takes an ordinal below, so later letters keep their
                // seeds.
                if (!chunk.isBlank()) {
                    Glint g = glint(letter, now, chance, advance, w, pivotX, centerY, cos, sin,
                            word.scale(), word.color(), word.z(), word.turn());
                    if (g != null) {
                        out.add(g);
                    }
                }
                advance += w;
                letter++;
            }
        }
        return out;
    }

    /**
     * One letter-slot's star, or null when it didn't fire. Each letter's hash phase-shifts its
     * 700 ms slots so flashes don't pulse together; the star sits at a random spot on the letter
     * in the word's rotated frame, scaled about the word center.
     */
    private static Glint glint(int letter, long now, float chance, float advance, float width,
                             float pivotX, float centerY,
                             float cos, float sin, float scale, int color, float z, float turn) {
        // The shift is fixed per letter (slot 0) and is up to one full slot.
        double t = now + noise(letter, 0, 1) * SLOT_MS;
        long slot = (long) Math.floor(t / SLOT_MS);
        if (noise(letter, slot, 2) >= chance) {
            return null;
        }
        float phase = (float) ((t - slot * SLOT_MS) / SLOT_MS);
        float envelope = (float) Math.sin(Math.PI * phase); // fade in, shine, fade out
        // The glint's alpha replaces the word's: word alpha 255 at phase 0.1 gives about 79.
        int alpha = Math.round((color >>> 24) * envelope);
        // The envelope is near 0 at both slot ends, so faint tails are dropped. A full-alpha
        // letter shows from about 0.4% to 99.6% of its slot.
        if (alpha < LyricEffects.MIN_DRAWN_ALPHA) {
            return null;
        }
        float lx = advance + width * noise(letter, slot, 3);
        float ly = (noise(letter, slot, 4) - 0.5f) * 2f * 3.5f; // up to 3.5 gui px up/down
        // Rotate by the word's rotation and scale about the box center.
        float x = pivotX + scale * (lx * cos - ly * sin);
        float y = centerY + scale * (lx * sin + ly * cos);
        // Grows and shrinks with the envelope.
        float size = (SIZE + SIZE_EXTRA * noise(letter, slot, 5))
                * (0.5f + 0.5f * envelope) * scale;
        // The top byte carries the envelope alpha; only the low 24 color bits are mixed.
        return new Glint(x, y, size,
                (alpha << 24) | AccentColor.mix(color & 0x00FFFFFF, 0x00FFFFFF, WHITEN),
                z, turn, pivotX);
    }

    private static float noise(int letter, long slot, int salt) {
        long h = letter * 0x9e3779b97f4a7c15L ^ slot * 0xc2b2ae3d27d4eb4fL
                ^ salt * 0x165667b19e3779f9L;
        h ^= h >>> 31;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 29;
        return (h >>> 40) / 16777216f;
    }
}
