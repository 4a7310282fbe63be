package com.daltador.render.effects;

import com.daltador.config.LyricsConfig;
import com.daltador.render.AccentColor;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;

/**
 * Composes the current lyric into positioned {@link Piece}s with every animation and
 * color effect applied.
 *
 * <p>This class holds no rendering code — everything is plain geometry plus ARGB ints.
 *
 * <p>The layout is built either letter by letter on wrapped lines, or word by word (on rows,
 * stacked, or scattered across the screen, optionally tilted). Appear/disappear animations and
 * every color mode work in all of them. An optional {@link Ring} bends a scattered layout onto
 * a cylindrical ribbon; the flat geometry is computed exactly as without a ring, the ring only
 * re-maps positions at the end.
 */
public final class LyricEffects {

    /**
     * Half of a 9-pixel glyph height. It converts between a glyph's top edge and its vertical
     * centre.
     */
    public static final float HALF_GLYPH = 9.0f / 2f;

    /** Glyph alpha below this is skipped — invisible, and cheaper than drawing it. */
    public static final int MIN_DRAWN_ALPHA = 4;

    /** Brightness factor for letters the highlight has not reached yet. */
    private static final float DIM_FACTOR = 0.45f;

    /** Share of the line duration by-word motion may span — the rest is a steady hold. */
    private static final float WORDS_SUNG_SHARE = 0.75f;

    /** A by-word pop lasts at most this long, however slowly the line is being sung. */
    private static final long MAX_WORD_INTRO_MS = 450L;

    /** WORDS wrap width, as a multiple of the configured row width — room for a line of words. */
    private static final float WORDS_ROW_SHARE = 1.4f;

    /** Stack modes keep the configured row width. */
    private static final float STACK_ROW_SHARE = 1.0f;

    /** Stacked rows glide the block onto each new word over this span. */
    private static final long STACK_SETTLE_MS = 220L;

    // Inputs the cached geometry was built from.
    private String layoutText;
    private Style layoutStyle;
    private int layoutWrap;
    private String layoutMode;
    private long layoutSeed;
    private float layoutRowHeight;
    private float layoutSpacing;
    private ScatterSettings layoutScatter;
    private Layout layout;

    /** Optional placement override for scatter modes (see {@link #ring(Ring)}). */
    private Ring ring;

    /** Optional per-word ring overrides (see {@link #wordRings(IntFunction)}). */
    private IntFunction<Ring> wordRings;

    /**
     * Only affects SCATTER layouts. A different ring also changes the scatter settings and so
     * rebuilds the cached layout.
     */
    public void ring(Ring ring) {
        this.ring = ring;
    }

    public void wordRings(IntFunction<Ring> wordRings) {
        this.wordRings = wordRings;
    }

    /** Height of the band {@link WordScatter} throws words across. */
    public static float scatterHeight(LyricsConfig config, boolean aroundPlayer) {
        // Uses the same row height minus 1 that byWord hands the scatter, so the band matches the
        // layout.
        float lineHeight = LineText.rowHeight(config) - 1f;
        return WordScatter.areaHeight(lineHeight, config.scatterSpread, aroundPlayer);
    }

    /**
     * Composes the current lyric into positioned pieces.
     *
     * @param config     synced config
     * @param font       the client font (for measuring)
     * @param style      text style
     * @param text       lyric text
     * @param wrapWidth  line width to wrap at, in pixels
     * @param elapsedMs  time into the line
     * @param durationMs expected line duration; animations are stretched to fit it
     * @param tick       current time, for idle motion and rainbow flow
     * @param accentRgb  the resolved accent color for this line
     * @param lineSeed   line identity (scatter randomness and random tilt)
     */
    public Frame compose(LyricsConfig config, Font font, Style style, String text, int wrapWidth,
                         long elapsedMs, long durationMs, long tick, int accentRgb, long lineSeed) {
        Layout layout = layoutFor(config, font, style, text, wrapWidth, lineSeed);
        if (layout.glyphs().isEmpty()) {
            return Frame.EMPTY;
        }
        // Reads the mode cached by layoutFor just above, so it must stay after that call. A ring
        // only ever bends SCATTER layouts.
        Ring ring = "SCATTER".equals(layoutMode)
                ? this.ring : null;

        // The floor of 1 keeps the divisions by duration defined for zero or negative input.
        // Elapsed is clamped into [0, duration], so remaining is never negative.
        long duration = Math.max(1L, durationMs);
        long elapsed = Math.max(0L, Math.min(duration, elapsedMs));

        String intro = upper(config.appearAnimation, "TYPEWRITER");
        String outro = upper(config.disappearAnimation, "TYPEWRITER");
        String idleStyle = upper(config.idleAnimation, "NONE");
        String colorMode = upper(config.colorMode, "SOLID");
        float idleSpeed = Math.max(0.1f, config.idleSpeed);
        float idleStrength = Math.max(0.0f, config.idleStrength);

        int letterCount = layout.letters();
        long remaining = duration - elapsed;

        // Custom motion curves replace the easing of their phase and can stretch its length.
        float[] introCurve = config.customCurves ? config.appearCurve : null;
        float[] outroCurve = config.customCurves ? config.disappearCurve : null;
        float introLength = config.customCurves ? config.appearLength : 1f;
        float outroLength = config.customCurves ? config.disappearLength : 1f;
        long outroMs = lengthen(Motion.outroMs(outro, duration), outroLength, duration);
        long deleteMs = lengthen(Motion.deleteMs(config, letterCount, duration), outroLength, duration);

        // Timing scales. By-word layouts give each word its own slice of the line; letter
        // layouts type across the whole line.
        long wordWindow = 0L;
        long typeMs;
        long introFitMs;
        if (layout.byWord()) {
            // Each word's turn starts one window after the previous one. The last word starts at
            // 75% of the line at the latest, and the rest is a hold. For example, 4000 ms and 5
            // words give 600 ms windows, so the last word starts at 2400 ms. The floor of 1 keeps
            // elapsed / wordWindow defined.
            wordWindow = Math.max(1L, (long) (duration * WORDS_SUNG_SHARE
                    / Math.max(1, layout.words())));
            // Each word's pop is capped, however slowly the line is sung.
            introFitMs = lengthen(Math.min(Motion.introMs(intro, duration), MAX_WORD_INTRO_MS),
                    introLength, duration);
            typeMs = 0L;
        } else {
            introFitMs = lengthen(Motion.introMs(intro, duration), introLength, duration);
            typeMs = lengthen(Motion.typeMs(config, letterCount, duration), introLength, duration);
        }

        // Highlight boundary (letters below it are "sung"), or "all sung" when off.
        int sungIndex = config.activeLineHighlight
                ? Math.round(letterCount * Motion.clamp01((float) elapsed / duration))
                : Integer.MAX_VALUE;

        boolean glowEffect = config.lyricsGlowEffect;
        // A background is only drawn when the outline effect is off and its alpha exceeds 0.01.
        float bgAlpha = (!glowEffect && config.lyricsBgAlpha > 0.01f) ? config.lyricsBgAlpha : 0f;
        boolean hasGlow = GlowLetters.level(config.glowMode) > 0;
        int fixedGlowCol = fixedGlowColor(config);
        int colorB = config.secondColorHex & 0xFFFFFF;

        List<Piece> pieces = new ArrayList<>();
        Motion.State state = new Motion.State();
        // Consecutive glyphs unaffected by any transform merge into one per-string piece.
        RunBuilder run = new RunBuilder(pieces);

        float centerY = layout.height() / 2.0f;

        // Stacked rows glide the block over STACK_SETTLE_MS at the start of each word's turn,
        // easing the shown words' middle onto the whole block's middle.
        float stackGlideX = 0f;
        float stackGlideY = 0f;
        if (layout.settles() && layout.words() > 1) {
            // Number of words whose turn has started, clamped to [1, words]. For example, elapsed
            // 1300 with a 600 ms window gives 1300 / 600 + 1 = 3. wordWindow is at least 1 here,
            // because settling layouts are always by-word.
            int shown = (int) Math.max(1L, Math.min(layout.words(), elapsed / wordWindow + 1L));
            float[] wholeAt = layout.middleOf(layout.words());
            float[] shownAt = layout.middleOf(shown);
            float[] priorAt = shown > 1 ? layout.middleOf(shown - 1) : shownAt;
            // Time into the current word's turn, as a share of STACK_SETTLE_MS. It stays at 1 once
            // the glide has finished.
            float intoTurn = Motion.clamp01((elapsed - (shown - 1) * wordWindow) / (float) STACK_SETTLE_MS);
            // Cubic ease-out: 1 - (1 - t)^3. For example, t = 0.5 gives 0.875.
            float glide = 1 - (1 - intoTurn) * (1 - intoTurn) * (1 - intoTurn);
            // Shifts the block so the middle of the shown words (gliding from the previous count)
            // lands on the whole block's middle. Once the glide completes, the offset is wholeAt -
            // shownAt.
            stackGlideX = wholeAt[0] - (priorAt[0] + (shownAt[0] - priorAt[0]) * glide);
            stackGlideY = wholeAt[1] - (priorAt[1] + (shownAt[1] - priorAt[1]) * glide);
        }

        for (Glyph glyph : layout.glyphs()) {
            state.reset();

            if (layout.byWord()) {
                // Each word runs its own appear on its own clock; a word waiting its turn is
                // not drawn yet.
                long appearAge = elapsed - glyph.word() * wordWindow;
                // Negative age means the word's turn has not come yet.
                if (appearAge < 0) {
                    state.visible = false;
                } else {
                    // Typing within a word never outlasts its window.
                    long wordTypeMs = Math.min(
                            lengthen(Motion.typeMs(config, glyph.wordLetters(), duration),
                                    introLength, duration), wordWindow);
                    // The word is passed as word 0 of 1 because its own clock already starts at
                    // its turn.
                    Motion.intro(intro, state, appearAge, introFitMs, wordTypeMs,
                            glyph.letterInWord(), glyph.wordLetters(), 0, 1, introCurve);
                }
            } else {
                Motion.intro(intro, state, elapsed, introFitMs, typeMs,
                        glyph.index(), letterCount, glyph.word(), layout.words(), introCurve);
            }
            // The outro always counts against the whole line, in every layout.
            Motion.outro(outro, state, remaining, outroMs, deleteMs,
                    glyph.index(), letterCount, glyph.word(), layout.words(), outroCurve);

            int alpha = clamp(Math.round(state.alpha * 255), 0, 255);
            // Ending the open run here keeps text on either side of a hidden glyph from merging
            // into one piece.
            if (!state.visible || alpha < MIN_DRAWN_ALPHA) {
                run.flush();
                continue;
            }

            // Idle motion, per glyph.
            Motion.idleLetter(idleStyle, state, tick, idleSpeed, idleStrength, glyph.index(), glyph.centerX());

            float drawX = glyph.centerX();
            float drawY = glyph.centerY();
            float scale = glyph.scale();
            // Intro scale grows about the glyph's word (by-word layouts) or the block centre
            // (letter layouts); the outro shrinks about the whole block's centre.
            float scaleX = layout.byWord() ? glyph.wordCenterX() : 0f;
            float scaleY = layout.byWord() ? glyph.wordCenterY() : centerY;
            drawX = scaleX + (drawX - scaleX) * state.introScale;
            drawY = scaleY + (drawY - scaleY) * state.introScale;
            // Scales about x = 0 and about the block's vertical centre.
            drawX *= state.outroScale;
            drawY = centerY + (drawY - centerY) * state.outroScale;
            scale *= state.introScale * state.outroScale;
            // Offsets apply after both scales.
            drawX += state.dx + stackGlideX;
            drawY += state.dy + stackGlideY;
            // A ring bends the flat position onto its ribbon.
            float depth = glyph.z();
            float tilt = 0f;
            if (ring != null) {
                // Per-word rings are only consulted when a shared ring is set. The shared ring
                // still supplies the radius that places each word's middle.
                Ring own = wordRings != null ? wordRings.apply(glyph.word()) : ring;
                float radius = own.radiusAt(depth);
                float amidships = glyph.wordCenterX() * state.outroScale;
                // Arc length over radius gives the angle. The word's middle is placed by the
                // shared ring's radius and each letter's offset from it by its own radius at this
                // depth. For example, a middle at x 50 on a radius-100 ring sits at 0.5 rad, and a
                // letter 10 px to its right at radius 100 adds 0.1 rad.
                double theta = amidships / ring.radius() + (drawX - amidships) / radius;
                float x = (float) (radius * Math.sin(theta));
                // Depth is measured from the front of the cylinder, so at theta 0 it is zero when
                // the depth radius equals the ring's own radius.
                float z = own.radius() - (float) (radius * Math.cos(theta));
                drawX = own.lineX(x, z);
                depth = own.lineZ(x, z);
                drawY = own.y(drawY, glyph.wordCenterY(), radius);
                tilt = (float) -theta + own.spin();
            }

            int argb;
            switch (colorMode) {
                case "GRADIENT" -> {
                    // For example, 5 letters put index 2 at 0.5. A single letter uses 0 rather
                    // than dividing by zero.
                    float g = letterCount > 1 ? (float) glyph.index() / (letterCount - 1) : 0f;
                    argb = AccentColor.mix(accentRgb, colorB, g);
                }
                case "RAINBOW_FLOW" ->
                    argb = AccentColor.flowColor(config, glyph.index(), tick);
                default -> argb = accentRgb;
            }
            if (glyph.index() >= sungIndex) {
                argb = dim(argb, DIM_FACTOR);
            }

            int outlineArgb = glowEffect
                    ? (alpha << 24) | (config.lyricsOutlineColorHex & 0xFFFFFF) : 0;
            int glowArgb = hasGlow
                    ? (alpha << 24) | (fixedGlowCol >= 0 ? fixedGlowCol : argb) : 0;
            // Background alpha follows the glyph's fade. For example, a background alpha of 0.5 on
            // a glyph at 200 gives 100.
            int bgArgb = bgAlpha > 0f ? clamp(Math.round(bgAlpha * alpha), 0, 255) << 24 : 0;

            // The shift binds tighter than |, so alpha lands in the top byte.
            run.add(glyph, drawX, drawY, depth, tilt, scale, alpha << 24 | argb, outlineArgb, glowArgb, bgArgb);
        }
        run.flush();

        // Whole-block alpha from a block-level sample (first letter, first word).
        state.reset();
        // A single sample stands in for the whole block: the first letter, or the first word on
        // its own clock.
        if (layout.byWord()) {
            Motion.intro(intro, state, elapsed, introFitMs,
                    Math.min(Motion.typeMs(config, 1, duration), wordWindow), 0, 1, 0, 1, introCurve);
        } else {
            Motion.intro(intro, state, elapsed, introFitMs, typeMs, 0, letterCount, 0, layout.words(), introCurve);
        }
        Motion.outro(outro, state, remaining, outroMs, deleteMs, 0, letterCount, 0, layout.words(), outroCurve);

        // Tilt reads the raw layout mode and applies only to SINGLE.
        float tiltDeg = "SINGLE".equals(upper(config.layoutMode, "LINES"))
                ? lineTilt(config, lineSeed) : 0f;

        return new Frame(
                pieces,
                Motion.idleScale(idleStyle, tick, idleSpeed, idleStrength),
                Motion.idleRotation(idleStyle, tick, idleSpeed, idleStrength) + tiltDeg,
                Motion.idleLift(idleStyle, tick, idleSpeed, idleStrength),
                layout.width(), layout.height(), state.alpha);
    }

    /**
     * Slope of a single-line frame: a fixed tilt, or one drawn uniformly from ±range around it,
     * derived from the line seed by a SplitMix64 mix whose 24 high bits give the fraction.
     */
    static float lineTilt(LyricsConfig config, long lineSeed) {
        if (!config.lineTiltRandom) {
            return config.lineTilt;
        }
        // SplitMix64 finaliser, so the same seed always yields the same tilt.
        long z = lineSeed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // Top 24 bits over 2^24. For example, 0.25 with tilt 10 and range 8 gives 10 + (-0.5 * 8)
        // = 6.
        float unit01 = (z >>> 40) / 16777216f;                  // [0, 1), 24 bits
        return config.lineTilt + (unit01 * 2.0f - 1.0f) * config.lineTiltRange;
    }

    /**
     * Coalesces consecutive untransformed glyphs into single per-string pieces. A piece
     * ends at the first glyph that is a whole word, scaled, rotated, lifted, turned, colored
     * differently, or not contiguous.
     */
    private static final class RunBuilder {

        private final List<Piece> out;
        private final StringBuilder text = new StringBuilder();
        private boolean open;
        private boolean joinable;
        private float x, y, width, scale, rotation;
        private int color, outline, glow, background;
        private float z, turn;

        RunBuilder(List<Piece> out) {
            this.out = out;
        }

        void add(Glyph g, float cx, float cy, float pz, float pturn, float pscale,
                 int argb, int outlineArgb, int glowArgb, int bgArgb) {
            float left = cx - g.width() / 2f;
            float top = cy - HALF_GLYPH;
            // Whole words, scaled, rotated, deep or turned glyphs never join a run and never
            // accept followers.
            boolean simple = !g.whole() && pscale == 1f && g.rotation() == 0f && pz == 0 && pturn == 0;
            // A glyph joins only on the same row, starting within 0.01 px of the run's right edge
            // and with identical colors.
            if (open && joinable && simple
                    && top == y
                    && Math.abs(left - (x + width)) < 0.01f
                    && argb == color && outlineArgb == outline
                    && glowArgb == glow && bgArgb == background) {
                text.append(g.text());
                width += g.width();
                return;
            }
            flush();
            open = true;
            joinable = simple;
            text.append(g.text());
            x = left;
            y = top;
            width = g.width();
            scale = pscale;
            rotation = g.rotation();
            color = argb;
            outline = outlineArgb;
            glow = glowArgb;
            background = bgArgb;
            z = pz;
            turn = pturn;
        }

        void flush() {
            // Runs of only spaces are dropped. The buffer is cleared either way.
            if (open && !text.toString().isBlank()) {
                out.add(new Piece(text.toString(), x, y, width, scale, rotation, color,
                        outline, glow, background, z, turn));
            }
            open = false;
            text.setLength(0);
        }
    }

    private Layout layoutFor(LyricsConfig config, Font font, Style style, String text, int wrapWidth, long lineSeed) {
        // Modes are compared upper-cased. STACK with the ROWS style becomes its own cached mode.
        String mode = upper(config.layoutMode, "LINES");
        // STACK with the ROWS style stacks rows instead of placing words around.
        if ("STACK".equals(mode) && "ROWS".equals(upper(config.stackStyle, "AROUND"))) {
            mode = "STACK_ROWS";
        }
        float rowHeight = LineText.rowHeight(config);
        // Measure with the configured letter spacing.
        float spacing = LineText.letterSpacing(config);
        ScatterSettings scatter = ScatterSettings.of(config, ring);
        // Any change in these inputs rebuilds the layout. The scatter settings include the ring's,
        // so swapping rings also rebuilds.
        if (layout != null
                && text.equals(layoutText)
                && style.equals(layoutStyle)
                && wrapWidth == layoutWrap
                && mode.equals(layoutMode)
                && lineSeed == layoutSeed
                && rowHeight == layoutRowHeight
                && spacing == layoutSpacing
                && scatter.equals(layoutScatter)) {
            return layout;
        }

        layoutScatter = scatter;

        layout = mode.startsWith("WORDS") || "SCATTER".equals(mode) || mode.startsWith("STACK")
                ? byWord(font, style, text, wrapWidth, rowHeight, spacing, mode, lineSeed, scatter)
                : byLine(font, style, text, wrapWidth, rowHeight, spacing);
        layoutText = text;
        layoutStyle = style;
        layoutWrap = wrapWidth;
        layoutMode = mode;
        layoutSeed = lineSeed;
        layoutRowHeight = rowHeight;
        layoutSpacing = spacing;
        return layout;
    }

    private static String letterText(String letter, boolean last, String spacer) {
        return last ? letter : letter + spacer;
    }

    private static Layout byLine(Font font, Style style, String text, int wrapWidth, float rowHeight, float tracking) {
        List<String> displayLines = LineText.wrap(font, style, text, wrapWidth, tracking);
        String spacer = LineText.spacer(tracking);
        List<Glyph> glyphs = new ArrayList<>();
        int index = 0;
        int word = 0;
        float maxWidth = 0.0f;

        for (int line = 0; line < displayLines.size(); line++) {
            String displayLine = displayLines.get(line);
            float displayWidth = LineText.width(font, style, displayLine, tracking);
            maxWidth = Math.max(maxWidth, displayWidth);

            // Each row is centred on x = 0.
            float glyphX = -displayWidth / 2.0f;
            // Vertical centre of the row: its top plus half a glyph.
            float glyphY = line * rowHeight + HALF_GLYPH;

            // Blank rows keep their height but add no glyphs and advance neither index nor word.
            if (displayLine.isBlank()) {
                continue;
            }

            if (LineText.needsReordering(displayLine)) {
                // Lines that need bidi reordering are seated word by word in visual order.
                wordsAsSeen(font, style, displayLine, displayWidth, glyphY, index, word, glyphs);
                // Bidi rows advance the index by raw char count and the word count by the pieces
                // split(" ") yields.
                index += displayLine.length();
                word += displayLine.split(" ").length;
                continue;
            }

            int letterAt = 0;
            while (letterAt < displayLine.length()) {
                // Letters are taken by code point, so surrogate pairs stay together, while the
                // index counts chars.
                int codePoint = Character.codePointAt(displayLine, letterAt);
                int letterEnd = letterAt + Character.charCount(codePoint);
                String letter = displayLine.substring(letterAt, letterEnd);
                boolean lastOfLine = letterEnd >= displayLine.length();
                // Letter spacing rides on every letter but the last of the line.
                float advance = LineText.width(font, style, letter)
                        + (!lastOfLine && !spacer.isEmpty() ? tracking : 0.0f);
                glyphs.add(new Glyph(letterText(letter, lastOfLine, spacer),
                        glyphX + advance / 2.0f, glyphY, advance, 1.0f, 0.0f,
                        index, word, 0, 0, 0.0f, glyphY, false, 0.0f));
                // The space counts toward the word before it.
                if (" ".equals(letter)) {
                    word++;
                }
                glyphX += advance;
                index += letterEnd - letterAt;
                letterAt = letterEnd;
            }
            // Every row ends a word.
            word++;
        }

        return new Layout(glyphs, index, word, maxWidth, displayLines.size() * rowHeight, false);
    }

    /**
     * Seats the words of one line onto the screen left to right in visual order, pairing each
     * with its real slice of the spelling. The level of a word's first character says which
     * way it reads.
     */
    private static void wordsAsSeen(Font font, Style style, String row, float rowWidth,
                                    float baseline, int index, int word, List<Glyph> glyphs) {
        List<String> words = new ArrayList<>();
        List<int[]> spans = new ArrayList<>(); // {start in row, word number}
        int w = 0;
        int start = 0;
        // The bound is <= so the text after the last space is read as a word.
        while (start <= row.length()) {
            int end = row.indexOf(' ', start);
            if (end < 0) {
                end = row.length();
            }
            // Consecutive spaces give empty slots. These are skipped, but w still counts them.
            if (end > start) {
                words.add(row.substring(start, end));
                spans.add(new int[]{start, w});
            }
            start = end + 1;
            w++;
        }
        int total = words.size();
        // With fewer than two words the row stays one native run centred on 0.
        if (total < 2) {
            // A single word: keep the row whole as one native run.
            glyphs.add(new Glyph(row, 0f, baseline, rowWidth, 1f, 0f,
                    index, word, 0, row.length(), 0f, baseline, true, 0f));
            return;
        }
        Bidi bidi = new Bidi(row, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        byte[] levels = new byte[total];
        Integer[] visual = new Integer[total];
        float[] wordWidths = new float[total];
        float gap = LineText.width(font, style, " "); // style spaces, not the bare client font's
        // Width is all words plus the gaps between them. For example, widths 20, 30 and 10 with a
        // gap of 4 give 68, so the cursor starts at -34.
        float advance = gap * (total - 1);
        for (int i = 0; i < total; i++) {
            // A word's reading direction is the bidi level of its first character.
            levels[i] = (byte) bidi.getLevelAt(spans.get(i)[0]);
            visual[i] = i;
            wordWidths[i] = LineText.width(font, style, words.get(i));
            advance += wordWidths[i];
        }
        Bidi.reorderVisually(levels, 0, visual, 0, total);
        float cursor = -advance / 2f;
        for (int entry : visual) {
            float centre = cursor + wordWidths[entry] / 2f;
            String text = words.get(entry);
            glyphs.add(new Glyph(text, centre, baseline, wordWidths[entry], 1f, 0f,
                    index + spans.get(entry)[0], word + spans.get(entry)[1], 0, text.length(),
                    centre, baseline, true, 0f));
            cursor += wordWidths[entry] + gap;
        }
    }

    private static Layout byWord(Font font, Style style, String text, int wrapWidth, float rowHeight, float tracking,
                                 String mode, long lineSeed, ScatterSettings scatter) {
        List<String> wordList = new ArrayList<>();
        // Empty pieces from repeated spaces are dropped.
        for (String word : text.split(" ")) {
            if (!word.isEmpty()) {
                wordList.add(word);
            }
        }
        String spacer = LineText.spacer(tracking);

        // Word widths, measured with the letter spacing.
        float[] wordWidths = new float[wordList.size()];
        for (int i = 0; i < wordWidths.length; i++) {
            wordWidths[i] = LineText.width(font, style, wordList.get(i), tracking);
        }

        List<WordScatter.Placed> placed = "SCATTER".equals(mode)
                ? WordScatter.scatter(wordWidths, wrapWidth, rowHeight - 1.0f, lineSeed,
                        scatter.spread(), scatter.variety(), scatter.clearMiddle(),
                        scatter.width(), scatter.holeHalfWidth(), scatter.holeHeight())
                : "STACK_ROWS".equals(mode)
                ? WordScatter.stack(wordList.toArray(new String[0]), wordWidths,
                        wrapWidth * STACK_ROW_SHARE, rowHeight - 1.0f, lineSeed)
                : "STACK".equals(mode) ? WordScatter.around(wordList.toArray(new String[0]), wordWidths,
                        wrapWidth * STACK_ROW_SHARE, rowHeight - 1.0f, lineSeed)
                : WordScatter.place(wordWidths, wrapWidth * WORDS_ROW_SHARE, rowHeight - 1.0f,
                        "WORDS_TILTED".equals(mode), lineSeed);

        // A right-to-left line is mirrored so its words read from the right.
        if (LineText.rightToLeft(text)) {
            List<WordScatter.Placed> mirrored = new ArrayList<>(placed.size());
            for (WordScatter.Placed p : placed) {
                mirrored.add(new WordScatter.Placed(-p.x() - p.width(), p.y(), p.width(), p.height(),
                        p.scale(), -p.rotation(), p.z()));
            }
            placed = mirrored;
        }

        // Boxes are taken after mirroring so middleOf matches where words are drawn.
        float[][] rectangles = new float[placed.size()][];
        for (int i = 0; i < rectangles.length; i++) {
            WordScatter.Placed p = placed.get(i);
            rectangles[i] = new float[]{p.x(), p.y(), p.width(), p.height()};
        }

        List<Glyph> glyphs = new ArrayList<>();
        int index = 0;
        // The bounds start at 0, so the measured width always includes x = 0.
        float minX = 0.0f;
        float maxX = 0.0f;
        float maxY = 0.0f;

        for (int word = 0; word < wordList.size(); word++) {
            String wordText = wordList.get(word);
            WordScatter.Placed pl = placed.get(word);
            float centerX = pl.centerX();
            float centerY = pl.centerY();
            minX = Math.min(minX, pl.x());
            maxX = Math.max(maxX, pl.x() + pl.width());
            maxY = Math.max(maxY, pl.y() + pl.height());

            if (LineText.needsReordering(wordText)) {
                // A word that needs bidi reordering stays one whole piece.
                glyphs.add(new Glyph(wordText, centerX, centerY, wordWidths[word], pl.scale(), pl.rotation(),
                        index, word, 0, wordText.length(), centerX, centerY, true, pl.z()));
                index += wordText.length();
                continue;
            }

            double radians = Math.toRadians(pl.rotation());
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);

            // Letters are laid along the word's own rotated axis.
            float letterX = -wordWidths[word] / 2.0f;
            int letterIndex = 0;
            int letterAt = 0;
            while (letterAt < wordText.length()) {
                int letterEnd = letterAt + Character.charCount(wordText.codePointAt(letterAt));
                String ch = wordText.substring(letterAt, letterEnd);
                boolean lastOfWord = letterEnd >= wordText.length();
                float width = LineText.width(font, style, ch) + (!lastOfWord && !spacer.isEmpty() ? tracking : 0.0f);
                // The letter's offset is scaled by the word's scale, then laid along its rotated
                // axis.
                float offset = (letterX + width / 2.0f) * pl.scale();
                float localX = centerX + offset * cos;
                float localY = centerY + offset * sin;
                glyphs.add(new Glyph(letterText(ch, lastOfWord, spacer), localX, localY, width, pl.scale(),
                        pl.rotation(), index, word, letterIndex, wordText.length(),
                        centerX, centerY, false, pl.z()));
                letterX += width;
                index += letterEnd - letterAt;
                letterIndex += letterEnd - letterAt;
                letterAt = letterEnd;
            }
        }

        // The letter count here excludes spaces. Only STACK_ROWS settles.
        return new Layout(glyphs, index, wordList.size(), maxX - minX, maxY, true, rectangles,
                "STACK_ROWS".equals(mode));
    }

    /** One positioned glyph (or whole word), plus layout bookkeeping. */
    private record Glyph(
            String text,
            float centerX,
            float centerY,
            float width,
            float scale,
            float rotation,
            int index,
            int word,
            int letterInWord,
            int wordLetters,
            float wordCenterX,
            float wordCenterY,
            boolean whole,
            float z
    ) { }

    /**
     * Laid-out geometry for one line. {@code letters} counts every character index used;
     * {@code boxes} holds each word's box in by-word layouts, and {@code settles} marks
     * stacked rows that glide as words arrive.
     */
    private record Layout(
            List<Glyph> glyphs,
            int letters,
            int words,
            float width,
            float height,
            boolean byWord,
            float[][] boxes,
            boolean settles
    ) {

        Layout(List<Glyph> glyphs, int letters, int words, float width, float height, boolean byWord) {
            this(glyphs, letters, words, width, height, byWord, null, false);
        }

        /** Middle of the bounding box around the first {@code words} word boxes. */
        float[] middleOf(int words) {
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            for (int word = 0; word < Math.min(words, boxes.length); word++) {
                float[] box = boxes[word];
                minX = Math.min(minX, box[0]);
                minY = Math.min(minY, box[1]);
                maxX = Math.max(maxX, box[0] + box[2]);
                maxY = Math.max(maxY, box[1] + box[3]);
            }
            return new float[]{(minX + maxX) / 2f, (minY + maxY) / 2f};
        }
    }

    /**
     * The scatter-geometry inputs a cached {@link Layout} was built with; any change must
     * invalidate it.
     */
    private record ScatterSettings(float spread, float variety, boolean clearMiddle,
                                   float width, float holeHalfWidth, float holeHeight) {

        /**
         * Reads the scatter settings layout cares about.
         *
         * @param ring the current ring, or {@code null} to use the config's own scatter settings
         */
        static ScatterSettings of(LyricsConfig config, Ring ring) {
            // Without a ring there is no hole, and the middle is kept clear per scatterPvp.
            if (ring == null) {
                return new ScatterSettings(config.scatterSpread, config.scatterVariety,
                        config.scatterPvp, 0f, 0f, 0f);
            }
            return new ScatterSettings(config.scatterSpread, config.scatterVariety,
                    ring.clearMiddle(), ring.width(), ring.holeHalfWidth(), ring.holeHeight());
        }
    }

    /** Picks the glow color; {@code -1} means "follow the letter color". */
    private static int fixedGlowColor(LyricsConfig config) {
        // -1 cannot clash with a CUSTOM color, which is masked to 24 bits.
        String mode = upper(config.glowColor, "MATCH");
        if ("MATCH".equals(mode)) {
            return -1;
        }
        return "CUSTOM".equals(mode)
                ? config.glowColorHex & 0xFFFFFF
                : AccentColor.paletteColor(mode);
    }

    /**
     * The result has no alpha byte. For example, 0xC08040 at 0.45 gives 86, 58, 29.
     */
    public static int dim(int rgb, float factor) {
        int r = Math.round(((rgb >> 16) & 0xFF) * factor);
        int g = Math.round(((rgb >> 8) & 0xFF) * factor);
        int b = Math.round((rgb & 0xFF) * factor);
        return (r << 16) | (g << 8) | b;
    }

    private static String upper(String value, String fallback) {
        // Null or empty falls back. Locale.ROOT keeps casing independent of the user's locale.
        return value == null || value.isEmpty() ? fallback : value.toUpperCase(Locale.ROOT);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Stretches a motion phase by {@code factor}, but never past half the line. */
    private static long lengthen(long ms, float factor, long duration) {
        // A factor of exactly 1 returns the phase uncapped.
        if (factor == 1f) {
            return ms;
        }
        // For example, 400 ms times 2.5 on a 1000 ms line is capped to 500.
        return Math.max(0L, Math.min((long) ((double) ms * factor), duration / 2L));
    }
}
