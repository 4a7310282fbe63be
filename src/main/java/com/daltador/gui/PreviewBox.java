package com.daltador.gui;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.controls.Theme;
import com.daltador.i18n.Lang;
import com.daltador.lyrics.LyricLine;
import com.daltador.lyrics.Lyrics;
import com.daltador.media.MediaManager;
import com.daltador.media.TrackInfo;
import com.daltador.render.AccentColor;
import com.daltador.render.PreviewState;
import com.daltador.render.effects.Frame;
import com.daltador.render.effects.GlowLetters;
import com.daltador.render.effects.LineText;
import com.daltador.render.effects.LyricEffects;
import com.daltador.render.effects.Piece;
import com.daltador.render.effects.Sparkles;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * The little "this is what it looks like" window in the lyrics section. It shows
 * the line of the track kept in {@link PreviewState}, run through
 * {@link LineText#prepare} and {@link LyricEffects#compose}, fitted into the box.
 */
public final class PreviewBox
{
    /** Height of the preview window, in GUI pixels. */
    public static final int HEIGHT = 52;

    private static final int BACKDROP = 0xFF0F1424;
    private static final int GROUND = 0xFF2A3A2A;

    private static final float SPIKE_SHARE = 0.55F;
    /**
     * Peak brightness of the glow: glow level 2 uses STRONG_PEAK, every other level uses
     * SOFT_PEAK.
     */
    private static final float SOFT_PEAK = 0.45F;
    private static final float STRONG_PEAK = 0.65F;
    /**
     * How far, in σ, a letter's halo reaches past its ink box on each side. For example, σ 2 at
     * sample scale 1 gives a reach of 5.6 px.
     */
    private static final float BLOB_REACH = 2.8F;

    /** The most the preview will ever scale a line. */
    private static final float MAX_SCALE = 2.0F;

    /** The font scale at which the preview sits at scale 1. */
    private static final float DEFAULT_FONT_SCALE = 1.25F;

    private final LyricEffects effects = new LyricEffects();

    /** Draw the box with the current line in it. */
    public void draw(Canvas canvas, int x1, int y1, int x2, int y2)
    {
        canvas.fill(x1, y1, x2, y2, BACKDROP);
        // A 3-pixel ground strip above the bottom edge, inset one pixel from the sides.
        canvas.fill(x1 + 1, y2 - 4, x2 - 1, y2 - 1, GROUND);
        canvas.frame(x1, y1, x2, y2, Theme.BORDER);
        canvas.text(Lang.tr("daltador.menu.preview"), x1 + 4, y1 + 3, 0x80A3A3B8, false);

        LyricsConfig cfg = LyricsConfig.getInstance();

        TrackInfo track = PreviewState.track();
        Lyrics lyrics = PreviewState.lyrics();

        long positionMs = track.getPositionMs();
        LyricLine line = lyrics.lineAt(positionMs);

        // With no line at this position, or a blank one, the box shows only its backdrop and
        // title.
        if (line == null || !line.hasText()) {
            return;
        }

        String text = LineText.prepare(cfg, line.text());
        // Only the RGB bits of the accent are passed on; alpha is masked off.
        int accent = AccentColor.resolve(cfg, PreviewState.colourSource(MediaManager.getInstance().getCurrentTrack())) & 0xFFFFFF;
        // With font scale 1.25 the zoom is 1, and with 2.5 it is 2. Anything larger is capped at
        // MAX_SCALE, and smaller scales shrink the line below 1.
        float zoom = Math.min(MAX_SCALE, cfg.lyricsFontScale / DEFAULT_FONT_SCALE);

        // Elapsed time is measured from the line's start. The start itself is the seed, so one
        // line keeps the same seed on every frame.
        drawLine(canvas, cfg, effects, text,
                positionMs - line.startMs(), line.durationMs(), line.startMs(),
                accent, x1, y1 + 4, x2, y2, zoom);
    }

    /**
     * Compose a lyric line and fit it into the box, scaled at most to
     * {@code maxScale}. Nothing is drawn when the composed frame is empty.
     */
    public static void drawLine(Canvas canvas, LyricsConfig cfg, LyricEffects effects, String text,
                                long elapsedMs, long durationMs, long seed,
                                int accent, int x1, int y1, int x2, int y2, float maxScale)
    {
        Frame frame = compose(canvas, cfg, effects, text, elapsedMs, durationMs, seed, accent);
        if (frame == null) return;

        // The box is padded by 12 px horizontally and 6 px vertically.
        float width = x2 - x1 - 12;
        float height = y2 - y1 - 6;
        // The scale fits both axes and is never above maxScale. For example, 188 px of room for a
        // 94 px wide frame gives 2. compose already guarantees positive extent, so neither
        // division is by zero.
        float scale = Math.min(maxScale, Math.min(width / frame.width(), height / frame.height()));

        // The clip sits inside the 1-pixel border, so scaled or tilted text cannot paint over it.
        canvas.clip(x1 + 1, y1 + 1, x2 - 1, y2 - 1);
        // The top is set so the scaled frame is centred vertically in the box.
        drawFrame(canvas, cfg, frame, (x1 + x2) / 2F, (y1 + y2) / 2F - frame.height() * scale / 2F, scale);
        canvas.unclip();
    }

    /**
     * Run a line through the effects pipeline. Returns null when the frame has
     * nothing to draw (empty, or without positive extent).
     */
    public static Frame compose(Canvas canvas, LyricsConfig cfg, LyricEffects effects, String text,
                                long elapsedMs, long durationMs, long seed, int accent)
    {
        Style style = LineText.style(cfg);
        int wrapWidth = LineText.wrapWidth(cfg, 40, 400);

        // Wall-clock time is passed alongside the track-relative elapsedMs.
        Frame frame = effects.compose(cfg, canvas.font(), style, text, wrapWidth,
                elapsedMs, durationMs, System.currentTimeMillis(), accent, seed);
        // Frames with zero or negative extent are rejected here, which keeps drawLine's divisions
        // safe.
        return frame.isEmpty() || frame.width() <= 0 || frame.height() <= 0 ? null : frame;
    }

    /**
     * Draw a composed line at ({@code centerX}, {@code top}) on a {@code scale}ed
     * canvas — glow, outline, drop shadow and sparkle included.
     */
    public static void drawFrame(Canvas canvas, LyricsConfig cfg, Frame frame, float centerX, float top, float scale)
    {
        Style style = LineText.style(cfg);

        // The glow effect supersedes the drop shadow.
        boolean dropShadow = cfg.lyricsDropShadow && !cfg.lyricsGlowEffect;
        int glowLevel = GlowLetters.level(cfg.glowMode);

        // Balanced by the pop at the end; every effect below draws inside this transform.
        canvas.push();
        canvas.translate(centerX, top);
        canvas.scale(scale);

        // An effect scales and tilts the whole line about its centre; with none
        // on it this is skipped outright.
        if (frame.scale() != 1F || frame.rotation() != 0F || frame.offsetY() != 0F) {
            // The pivot is moved to the line's centre plus the effect's offset. The move back
            // subtracts only centreY, so offsetY stays as a net vertical shift.
            canvas.translate(0, frame.centerY() + frame.offsetY());
            canvas.rotate(frame.rotation());
            canvas.scale(frame.scale());
            canvas.translate(0, -frame.centerY());
        }

        // Glow comes first so the outline, text and sparkles are drawn over it.
        if (glowLevel > 0) {
            drawGlow(canvas, frame, style, glowLevel);
        }

        // The outline is drawn first so the words sit on top of it.
        float[][] offsets = LineText.outlineOffsets(cfg.lyricsFont, cfg.outlineThickness);
        for (Piece run : LineText.outlineRuns(frame.pieces())) {
            drawOutline(canvas, run, style, offsets);
        }
        for (Piece piece : frame.pieces()) {
            drawPiece(canvas, piece, style, dropShadow);
        }

        // Sparkles are drawn last, on top of everything.
        if (cfg.textSparkle) {
            for (Sparkles.Glint glint : Sparkles.of(frame.pieces(), canvas.font(), style,
                    System.currentTimeMillis(), cfg.sparkleAmount)) {
                drawGlint(canvas, glint);
            }
        }

        canvas.pop();
    }

    /**
     * The halo behind the line, built from the same glyph shapes
     * ({@link GlowLetters}). Drawn before the outline and the text.
     */
    private static void drawGlow(Canvas canvas, Frame frame, Style style, int level)
    {
        float sigma = GlowLetters.sigma(level);
        float bright = level == 2 ? STRONG_PEAK : SOFT_PEAK;

        for (GlowLetters.Group run : GlowLetters.of(frame.pieces(), canvas.font(), style)) {
            // The glow shares the group's transform, so it is emitted around the
            // same local origin and scale the letters will be.
            Piece origin = run.local();
            // Without an origin, the group's samples are drawn in frame coordinates with no
            // transform of their own.
            if (origin != null) {
                canvas.push();
                // Same pivot as enterPiece, half the width and 4.5 down, so the halo turns and
                // scales with the letters.
                canvas.translate(origin.x() + origin.width() / 2F, origin.y() + LyricEffects.HALF_GLYPH);
                canvas.rotate(origin.rotation());
                canvas.scale(origin.scale());
            }

            for (GlowLetters.Sample sample : run.samples()) {
                drawLetterGlow(canvas, sample, sigma, bright);
            }

            if (origin != null) {
                canvas.pop();
            }
        }
    }

    /**
     * One letter's halo: the glow texture stamped over the letter's ink box,
     * grown by {@link #BLOB_REACH} σ, snapped to whole pixels per axis and
     * centred on the ink's vertical midpoint.
     */
    private static void drawLetterGlow(Canvas canvas, GlowLetters.Sample sample, float sigma, float bright)
    {
        float reach = sigma * sample.scale() * BLOB_REACH;
        float top = sample.inkTop();
        float bottom = sample.inkBottom();

        // Never below 1, so the stamped texture always has size. For example, halfWidth 3 plus
        // reach 5.6 rounds to 9, giving a box 18 px wide.
        int drawWide = Math.max(1, Math.round(sample.halfWidth() + reach));
        int drawHigh = Math.max(1, Math.round((bottom - top) / 2F + reach));

        int rgb = sample.argb() & 0xFFFFFF;
        // Alpha is 0–255 times the peak, so 255 × 0.45 = 114.75, which color() rounds to 115.
        float alpha = (sample.argb() >>> 24) * bright;

        canvas.push();
        canvas.translate(sample.x(), (top + bottom) / 2F);
        canvas.texture(GlowLetters.TEXTURE, -drawWide, -drawHigh, 2 * drawWide, 2 * drawHigh,
                GlowLetters.TEXTURE_SIZE, color(rgb, alpha));
        canvas.pop();
    }

    /**
     * One sparkle: a four-arm plus, one pixel at the core, arms at 55 % of its
     * alpha. Snapped to whole pixels.
     */
    private static void drawGlint(Canvas canvas, Sparkles.Glint glint)
    {
        // A glint is always at least one pixel per arm.
        int reach = Math.max(1, Math.round(glint.size()));
        int rgb = glint.argb() & 0xFFFFFF;
        float alpha = glint.argb() >>> 24;

        canvas.push();
        canvas.translate(glint.x(), glint.y());
        // This arm also covers the core column; the full-alpha core is filled over it afterwards.
        canvas.fill(-reach, 0, reach + 1, 1, color(rgb, alpha * 0.55F)); // horizontal arm
        canvas.fill(0, -reach, 1, 0, color(rgb, alpha * 0.55F)); // vertical arm, above
        canvas.fill(0, 1, 1, reach + 1, color(rgb, alpha * 0.55F)); // below
        canvas.fill(0, 0, 1, 1, color(rgb, alpha)); // the core
        canvas.pop();
    }

    private static int color(int rgb, float alpha)
    {
        // Clamping keeps alpha from spilling past 8 bits. rgb must already be 24-bit, and every
        // caller masks it.
        return (Math.max(0, Math.min(255, Math.round(alpha))) << 24) | rgb;
    }

    /**
     * Draw one {@link Piece}: the highlight rectangle behind it, then its text,
     * after applying the piece's translation, rotation and scale.
     */
    private static void drawPiece(Canvas canvas, Piece piece, Style style, boolean dropShadow)
    {
        enterPiece(canvas, piece);

        if (piece.background() != 0) {
            // A one-pixel margin around the text row, which runs from y 0 to 8.
            canvas.fill(-1, -1, Math.round(piece.width()), 9, piece.background());
        }

        canvas.text(LineText.component(piece.text(), style), 0, 0, piece.color(), dropShadow);

        canvas.pop();
    }

    /**
     * Draw the outline for one run of pieces: the run's glyphs at every offset
     * in the outline colour, inside the run's own transform.
     */
    private static void drawOutline(Canvas canvas, Piece run, Style style, float[][] offsets)
    {
        Component stamp = LineText.component(run.text(), style);
        enterPiece(canvas, run);

        for (float[] o : offsets) {
            canvas.push();
            canvas.translate(o[0], o[1]);
            // Outline stamps never carry a drop shadow.
            canvas.text(stamp, 0, 0, run.outline(), false);
            canvas.pop();
        }

        canvas.pop(); // the run's own transform, opened by enterPiece
    }

    /**
     * Open the transform a piece's text is drawn in — translation plus its
     * rotation and scale — pushing one matrix the caller must pop.
     */
    private static void enterPiece(Canvas canvas, Piece piece)
    {
        // Both callers pop this after drawing.
        canvas.push();

        if (piece.plain()) {
            // Translate only; rotating and scaling about the centre is skipped.
            canvas.translate(piece.x(), piece.y());
        }
        else {
            // Scale and rotation pivot on the piece's centre. The final translate puts its text
            // origin back at 0,0.
            canvas.translate(piece.x() + piece.width() / 2F, piece.y() + LyricEffects.HALF_GLYPH);
            canvas.rotate(piece.rotation());
            canvas.scale(piece.scale());
            canvas.translate(-piece.width() / 2F, -LyricEffects.HALF_GLYPH);
        }
    }
}
