package com.daltador.render;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.PreviewBox;
import com.daltador.lyrics.LyricLine;
import com.daltador.lyrics.Lyrics;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.MediaManager;
import com.daltador.media.TrackInfo;
import com.daltador.render.effects.Frame;
import com.daltador.render.effects.LineText;
import com.daltador.render.effects.LyricEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws the lyrics onto the screen as a HUD: the current line with its effects, optionally the previous
 * line fading out, and a dotted countdown during instrumental breaks.
 */
public final class HudLyricsRenderer {

    /** Distance from the screen's border, in GUI pixels. */
    private static final int MARGIN = 10;

    /**
     * Room kept clear above the bottom edge and below the top edge for the named positions.
     */
    private static final int BOTTOM_ROOM = 64;
    private static final int TOP_ROOM = 22;

    /** How strongly the previous line shows, how long it holds, and how long it takes to fade. */
    private static final float PREVIOUS_ALPHA = 0.35f;
    private static final long PREVIOUS_HOLD_MS = 4000L;
    private static final long PREVIOUS_FADE_MS = 1500L;

    /** Where the columns of the alternate layout are centred, as a share of the screen width from each edge. */
    private static final float SIDE_SHARE = 0.3f;

    private static final LyricEffects EFFECTS = new LyricEffects();
    /** A separate instance, for the line that leaves while another arrives. */
    private static final LyricEffects PREVIOUS_EFFECTS = new LyricEffects();

    /** The line now on screen, by its start: a change of it is what restarts the drawing. */
    private static long lastLine = Long.MIN_VALUE;
    private static String lastTrack = "";
    /**
     * Its parity picks the side of the alternate layout, so each new line or break switches sides.
     */
    private static int lineCount;

    /** A line as it was drawn. */
    private record Shown(String text, long seed, long window, int accent, int side, PlayerWidgetRenderer.Box box) {}
    private static Shown current;
    private static Shown previous;
    private static long previousSince;

    /** The last drawn area, for hit tests. */
    private static PlayerWidgetRenderer.Box lastBox;

    private HudLyricsRenderer() {}

    public static boolean on(LyricsConfig cfg) {
        return cfg.showLyrics && "HUD".equals(cfg.lyricsDisplay);
    }

    public static void render(GuiGraphicsExtractor g, LyricsConfig cfg) {
        // Cleared every frame, so bounds() is null unless this frame drew something.
        lastBox = null;
        if (!on(cfg)) {
            // Dropping both means no stale line comes back as the previous one when the HUD is
            // turned on again.
            current = null;
            previous = null;
            return;
        }

        Minecraft mc = Minecraft.getInstance();

        // the font may not be loaded yet
        Font font = mc.font;
        if (font == null) {
            return;
        }

        TrackInfo mediaTrack = MediaManager.getInstance().getCurrentTrack();
        TrackInfo track = mediaTrack;
        Lyrics lyrics = LyricsService.getInstance().lyrics();

        // The accent below still reads the real track, not the preview.
        if (PreviewState.standsIn(track, lyrics, cfg)) {
            track = PreviewState.track();
            lyrics = PreviewState.lyrics();
        }

        if (track == null || !track.isValidTrack()) {
            return;
        }
        if (cfg.autoHide && !track.isPlaying()) {
            return;
        }

        if (lyrics.isEmpty()) {
            return;
        }

        long pos = track.getCurrentEstimatedPositionMs(cfg.timeOffsetMs);
        LyricLine active = lyrics.lineAt(pos);
        Lyrics3DRenderer.Gap gap = cfg.showInstrumentalCountdown && (active == null || !active.hasText())
            ? Lyrics3DRenderer.markedBreak(lyrics, pos) : null;

        String key = track.getTrackKey();
        // Identifies what is shown: a break by its start, a line by its start, or Long.MIN_VALUE
        // for nothing.
        long moment = gap != null ? gap.startMs() : active != null ? active.startMs() : Long.MIN_VALUE;

        // A new track restarts even when its line starts at the same moment.
        if (moment != lastLine || !key.equals(lastTrack)) {
            // the outgoing line is kept only within the same track
            previous = cfg.showPreviousLine && current != null && key.equals(lastTrack) ? current : null;
            // The previous line's clock starts at the new line's start, in track time. A seek
            // backwards makes it negative.
            previousSince = moment;
            current = null;
            lastLine = moment;
            lastTrack = key;
            lineCount++;
        }

        Canvas canvas = new Canvas(g, font);
        // Clamped to 0.5..4, whatever the config holds.
        float scale = Math.max(0.5f, Math.min(4.0f, cfg.hudScale));
        int side = cfg.hudAlternate && (lineCount & 1) == 1 ? 1 : 0;
        int accent = AccentColor.resolve(cfg, PreviewState.colourSource(mediaTrack)) & 0x00ffffff;

        if (previous != null) {
            drawPrevious(canvas, cfg, mc, pos, scale);
        }

        // a marked break shows the countdown instead of a line
        if (gap != null) {
            // The floor of 1 keeps a zero-length break from dividing by zero.
            long dur = Math.max(1L, gap.endMs() - gap.startMs());
            long elapsed = pos - gap.startMs();
            drawCountdown(canvas, cfg, mc, (float) elapsed / dur, fadeEdges(elapsed, dur), accent, scale, side);
            // A break leaves nothing to show as the previous line afterwards.
            current = null;
            return;
        }

        if (active == null || !active.hasText()) {
            return;
        }

        String text = LineText.prepare(cfg, active.text());
        if (text.isBlank()) {
            return;
        }

        long duration = Math.max(1L, active.durationMs());
        long elapsed = Math.max(0L, Math.min(duration, pos - active.startMs()));
        boolean hasGap = cfg.showInstrumentalCountdown && duration >= Lyrics3DRenderer.INSTRUMENTAL_MIN_MS;
        // A 20 s line shows text for min(10 000, 8 000) = 8 000 ms, then a 12 s countdown. A 14 s
        // line splits 7 000 / 7 000.
        long lyricMs = hasGap ? Math.min((long) (duration * Lyrics3DRenderer.INSTRUMENTAL_HOLD_SHARE),
            Lyrics3DRenderer.INSTRUMENTAL_HOLD_MAX_MS) : duration;

        // A long line shows its text first, then a countdown for the rest of its time.
        if (hasGap && elapsed > lyricMs) {
            long dur = Math.max(1L, duration - lyricMs);
            long gapElapsed = elapsed - lyricMs;
            drawCountdown(canvas, cfg, mc, (float) gapElapsed / dur, fadeEdges(gapElapsed, dur), accent, scale, side);
            return;
        }

        // Fixed per line and track, so the effects draw the same way every frame.
        long seed = active.startMs() * 31L + key.hashCode();
        Frame frame = PreviewBox.compose(canvas, cfg, EFFECTS, text, elapsed, lyricMs, seed, accent);
        if (frame == null) {
            return;
        }

        PlayerWidgetRenderer.Box box = place(cfg, mc, frame.width() * scale, frame.height() * scale, side);
        PreviewBox.drawFrame(canvas, cfg, frame, box.x() + box.width() / 2.0f, box.y(), scale);

        // The box is kept so the line can be redrawn in place once it becomes the previous one.
        current = new Shown(text, seed, lyricMs, accent, side, box);
        lastBox = box;
    }

    /** The line that left, held for a while and then faded out. */
    private static void drawPrevious(Canvas g, LyricsConfig cfg, Minecraft mc, long pos, float scale) {
        Shown shown = previous;
        long since = pos - previousSince;
        // For example, since = 4 750 ms gives fade 0.5; from 5 500 ms on it is 0.
        float fade = 1f - clamp01((since - PREVIOUS_HOLD_MS) / (float) PREVIOUS_FADE_MS);

        // A negative age comes from seeking back, and drops the line.
        if (since < 0L || fade <= 0f) {
            previous = null;
            return;
        }

        // drawn at half its window, a fixed moment, so it no longer animates
        Frame frame = PreviewBox.compose(g, cfg, PREVIOUS_EFFECTS, shown.text(),
            shown.window() / 2, shown.window(), shown.seed(), shown.accent());
        if (frame == null) {
            return;
        }

        // where it stood; without the alternate layout, moved up above the new line
        PlayerWidgetRenderer.Box box = shown.box();
        float y = box.y();
        if (!cfg.hudAlternate) {
            // Raised by its own height plus 2 scaled pixels.
            y -= box.height() + 2 * scale;
        }

        // Set back to 1 afterwards, so later draws on the canvas are not dimmed.
        g.setOpacity(PREVIOUS_ALPHA * fade);
        PreviewBox.drawFrame(g, cfg, frame, box.x() + box.width() / 2.0f, y, scale);
        g.setOpacity(1.0f);
    }

    /**
     * A row of five dots at the place a line belongs, filling in with the accent as the break runs out.
     */
    private static void drawCountdown(Canvas g, LyricsConfig cfg, Minecraft mc, float progress, float alpha,
                                      int accent, float scale, int side) {
        String trail = Lyrics3DRenderer.COUNTDOWN_TEXT;
        int width = g.width(trail);
        int height = 9;
        PlayerWidgetRenderer.Box box = place(cfg, mc, width * scale, height * scale, side);

        int count = 5;
        // Math.round rounds half up: progress 0.5 gives round(2.5) = 3 dots.
        int filled = Math.max(0, Math.min(count, Math.round(count * clamp01(progress))));
        // every dot is a character and a space: the filling trail stops between two of them
        int filledChars = Math.min(trail.length(), filled * 2);
        int alphaByte = Math.max(0, Math.min(255, Math.round(alpha * 255f)));
        // Almost invisible, so nothing is drawn and lastBox stays unset.
        if (alphaByte < LyricEffects.MIN_DRAWN_ALPHA) {
            return;
        }

        g.push();
        g.translate(box.x(), box.y());
        g.scale(scale);

        String done = trail.substring(0, filledChars);
        g.text(done, 0, 0, (alphaByte << 24) | accent, true);
        // The unfilled rest starts where the filled text ends, in the accent dimmed to 0.45.
        g.text(trail.substring(filledChars), g.width(done), 0, (alphaByte << 24) | LyricEffects.dim(accent, 0.45f), true);

        g.pop();

        lastBox = box;
    }

    /**
     * Where a box of {@code w} by {@code h} pixels sits. A stored position outranks the named one.
     */
    static PlayerWidgetRenderer.Box place(LyricsConfig cfg, Minecraft mc, float w, float h, int side) {
        int screenW = mc.getWindow().getGuiScaledWidth();
        int screenH = mc.getWindow().getGuiScaledHeight();
        int bw = Math.round(w);
        int bh = Math.round(h);

        float x;
        float y;
        // A negative coordinate means no stored position. Values are fractions of the free space,
        // capped at 1.
        if (cfg.hudX >= 0f && cfg.hudY >= 0f) {
            // the stored position is mirrored horizontally for the second side
            float fx = Math.min(1f, cfg.hudX);
            float fy = Math.min(1f, cfg.hudY);
            if (side == 1) {
                fx = 1f - fx;
            }

            // For example, hudX 0.25 on a 400 wide screen with a 100 wide box gives x = 75.
            x = fx * Math.max(0, screenW - bw);
            y = fy * Math.max(0, screenH - bh);
        } else {
            // An unknown name takes the bottom row and a centred x.
            String position = cfg.hudPosition != null ? cfg.hudPosition : "BOTTOM";
            // the second side swaps LEFT and RIGHT; the other positions stay
            if (side == 1 && ("LEFT".equals(position) || "RIGHT".equals(position))) {
                position = "LEFT".equals(position) ? "RIGHT" : "LEFT";
            }

            y = switch (position) {
                case "TOP" -> TOP_ROOM;
                case "LEFT", "RIGHT", "CENTER" -> (screenH - bh) / 2.0f;
                default -> screenH - bh - BOTTOM_ROOM;
            };

            if ("LEFT".equals(position)) {
                x = MARGIN;
            } else if ("RIGHT".equals(position)) {
                x = screenW - bw - MARGIN;
            } else if (cfg.hudAlternate) {
                // centred on the side's column, kept within the margins
                float column = screenW * (side == 1 ? 1f - SIDE_SHARE : SIDE_SHARE);
                // On a 400 wide screen the columns sit at 120 and 280.
                x = Math.max(MARGIN, Math.min(screenW - bw - MARGIN, column - bw / 2.0f));
            } else {
                x = (screenW - bw) / 2.0f;
            }
        }

        // y is floored at 0 for a box taller than the room left by BOTTOM_ROOM.
        return new PlayerWidgetRenderer.Box(Math.round(x), Math.round(Math.max(0f, y)), bw, bh);
    }

    /** The last drawn area, or null when nothing is drawn. */
    public static PlayerWidgetRenderer.Box bounds() {
        return lastBox;
    }

    /**
     * Whether the line now drawn is on the mirrored side of the alternate layout.
     */
    public static boolean mirrored(LyricsConfig cfg) {
        return cfg.hudAlternate && current != null && current.side() == 1;
    }

    /** Full opacity in between, fading over 400 ms towards either edge. */
    private static float fadeEdges(long into, long total) {
        // For example, into 100 ms of 1 000 gives 0.25. A span shorter than 800 ms never reaches
        // full opacity.
        float in = clamp01(into / (float) Lyrics3DRenderer.COUNTDOWN_FADE_MS);
        float out = clamp01((total - into) / (float) Lyrics3DRenderer.COUNTDOWN_FADE_MS);
        return Math.min(in, out);
    }

    private static float clamp01(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
