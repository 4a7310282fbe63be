package com.daltador.render;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.Icons;
import com.daltador.gui.LyricsMenuScreen;
import com.daltador.gui.MenuKey;
import com.daltador.i18n.Lang;
import com.daltador.i18n.LangText;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.MediaManager;
import com.daltador.media.TrackInfo;
import com.daltador.render.effects.LineText;
import com.daltador.render.effects.LyricEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Draws the on-screen "Now Playing" widget in the gui-scaled coordinate space.
 *
 * <p>Three styles (CARD, COMPACT, MINIMAL) share a rounded panel with a thin
 * frame, optional album art, a progress bar and optional time readouts. The
 * accent can match the track, follow a palette entry, use a custom hex colour
 * or flow as a rainbow. Titles can animate on track change (FADE / SLIDE /
 * TYPEWRITER) and carry a text effect (WAVE / RAINBOW / SHINE); long lines
 * scroll as a marquee.
 *
 * <p>Before any music has been seen, an onboarding hint takes the widget's
 * place to tell a new user how to get started.
 */
public final class PlayerWidgetRenderer {

    private static final int MARGIN = 10;

    /**
     * Shared metrics, gui pixels (title large, artist & progress small).
     */
    private static final int CARD_WIDTH = 152;
    private static final int CARD_HEIGHT = 46;
    private static final int CARD_PAD = 5;
    private static final int CARD_ART = 36;
    private static final int COMPACT_WIDTH = 170;
    private static final int COMPACT_HEIGHT = 20;
    private static final int COMPACT_ART = 12;
    private static final int COMPACT_BAR = 32;
    private static final int MINIMAL_WIDTH = 120;
    private static final int MINIMAL_HEIGHT = 15;
    private static final int STATUS_ROW = 10;
    private static final int HINT_MIN_WIDTH = 150;
    private static final int HINT_HEIGHT = 34;
    private static final int HINT_TEXT_X = 16;

    private static final int PANEL_EDGE = 0x18FFFFFF;
    private static final int TRACK = 0x30FFFFFF;
    private static final int RETRYING = 0xFFF2B33D;
    private static final int MISSING = 0xFFA3A3B8;

    private static final float SMALL = 0.75F;
    private static final long MARQUEE_PAUSE_MS = 1800L;
    private static final float MARQUEE_PIXELS_PER_SECOND = 22.0F;
    private static final int MARQUEE_GAP = 24;

    private static final long CHANGE_MS = 450L;
    private static final float SLIDE_PIXELS = 6.0F;

    private static final long TYPE_MS_PER_LETTER = 35L;
    private static final long TYPE_MAX_MS = 900L;

    private static final float WAVE_HEIGHT = 1.2F;
    private static final double WAVE_PERIOD_MS = 1400.0;
    private static final double WAVE_LETTER_PHASE = 0.55;

    private static final long SHINE_PERIOD_MS = 3200L;
    private static final float SHINE_WIDTH = 2.5F;
    private static final int SHINE_LIGHT = 190;
    private static final float SHINE_REST = 0.72F;

    private static final int RAINBOW_CHUNK = 3;

    private static String lastTrackKey = "";

    private static long changedAt;
    /**
     * When set, the onboarding hint is drawn instead of the widget.
     */
    static volatile boolean forceHint;

    private PlayerWidgetRenderer() {
    }

    /**
     * Gui-scaled bounds of the widget's footprint.
     */
    public record Box(int x, int y, int width, int height) {

    }

    /**
     * What to show: the track (ours or demo), its status line and retry flag.
     */
    private record Shown(TrackInfo track, boolean demo, String status, boolean retrying) {

    }

    /**
     * One frame's resolved look: config plus the colours and state the draws
     * need.
     */
    private record Look(LyricsConfig config, int title, int sub, int panel, int accent, boolean rainbow,
                        Style style, String effect, String change, long since, long now, float marqueeSpeed,
                        int bar) {

    }

    /**
     * A renderable piece of the line: text, colour, and the glyph's wave slot
     * (-1 = still).
     */
    private record Segment(String text, int color, int wave) {

    }

    public static void render(GuiGraphicsExtractor context, TrackInfo track, LyricsConfig config) {
        // A forced hint skips shown() entirely, so a forced render never marks music as seen and
        // always falls through to the hint branch.
        Shown shown = forceHint ? null : shown(config, track);
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        if (font == null) {
            return;
        }
        if (shown == null) {
            if (showsHint(config, track)) {
                drawHint(new Canvas(context, font), config, client);
            }
            return;
        }

        // Restarting changedAt on every new track key is what replays the change animation.
        // Look.since is measured from this instant.
        long now = System.currentTimeMillis();
        String key = shown.track().getTrackKey();
        if (!key.equals(lastTrackKey)) {
            lastTrackKey = key;
            changedAt = now;
        }

        String style = style(config);
        Box box = box(config, client, style, shown);
        float scale = scale(config);

        Canvas canvas = new Canvas(context, font);
        // Opacity is held within 0.1..1 so the widget can never fade out completely. It is reset
        // to 1 after pop() so later draws are not faded.
        canvas.setOpacity(Math.max(0.1F, Math.min(1.0F, config.playerWidgetAlpha)));
        canvas.push();
        canvas.translate(box.x(), box.y());
        canvas.scale(scale);

        Look look = look(config, shown.track(), now);
        switch (style) {
            case "COMPACT" -> drawCompact(canvas, look, shown);
            case "MINIMAL" -> drawMinimal(canvas, look, shown);
            default -> drawCard(canvas, look, shown);
        }

        canvas.pop();
        canvas.setOpacity(1.0F);
    }

    /**
     * The widget's current gui-scale footprint, or null when nothing is shown.
     */
    public static Box bounds(LyricsConfig config) {
        Minecraft client = Minecraft.getInstance();
        // This reads the live track rather than the one passed to render and ignores forceHint. It
        // also runs shown(), so measuring can mark music as seen and save the config just as a
        // render would.
        Shown shown = shown(config, MediaManager.getInstance().getCurrentTrack());
        return shown == null ? null : box(config, client, style(config), shown);
    }

    /* ---------------------------------------------------------------------
     * Resolution
     * --------------------------------------------------------------------- */

    /**
     * What the widget has to show now, or null to draw nothing at all.
     */
    private static Shown shown(LyricsConfig config, TrackInfo track) {
        if (!config.showPlayerWidget) {
            return null;
        }
        // A demo track stands in for the real one. It never marks music as seen and never asks for
        // lyrics status.
        boolean demo = PreviewState.widgetStandsIn(track, config);
        if (demo) {
            track = PreviewState.track();
        }
        if (track == null || !track.isValidTrack()) {
            return null;
        }
        if (config.autoHide && !track.isPlaying()) {
            return null;
        }

        // The save happens once, at the first valid real track. From then on an empty player no
        // longer brings back the hint.
        if (!demo && !config.seenMusic) {
            config.seenMusic = true;
            LyricsConfig.save();
        }

        // Only RETRYING and MISSING produce text (see statusText). Any other status gives a null
        // status, which means no status row in any style.
        LyricsService.Status status = config.showLyrics && !demo
                ? LyricsService.getInstance().status()
                : LyricsService.Status.NONE;
        return new Shown(track, demo, statusText(status), status == LyricsService.Status.RETRYING);
    }

    private static String style(LyricsConfig config) {
        // The switches match upper-case names only. Any unknown style falls through to CARD.
        return config.widgetStyle == null ? "CARD" : config.widgetStyle.toUpperCase(Locale.ROOT);
    }

    /**
     * Size multiplier; values at or below 0.4 fall back to 1.
     */
    private static float scale(LyricsConfig config) {
        // Example: 0.3 falls back to 1.0, while 0.5 is kept.
        return config.playerWidgetScale > 0.4F ? config.playerWidgetScale : 1.0F;
    }

    /**
     * Bakes the configured accent choice into one frame's look.
     */
    private static Look look(LyricsConfig config, TrackInfo track, long now) {
        String accentChoice = upper(config.widgetAccent, "MATCH");
        boolean rainbow = "RAINBOW".equals(accentChoice);
        int accent = switch (accentChoice) {
            case "RAINBOW" -> AccentColor.flowColor(config, 0, now);
            case "MATCH" -> AccentColor.resolve(config, track);
            case "CUSTOM" -> config.widgetAccentHex;
            default -> AccentColor.paletteColor(accentChoice);
        };
        // Example: an alpha of 0.5 gives round(127.5) = 128, which is 0x80 in the top byte. The
        // RGB is masked so the configured hex cannot override this alpha.
        int panelAlpha = Math.round(Math.max(0.0F, Math.min(1.0F, config.widgetBgAlpha)) * 255.0F);
        String bar = upper(config.widgetBar, "THIN");
        return new Look(config,
                0xFF000000 | config.widgetTitleColorHex, 0xFF000000 | config.widgetSubColorHex,
                (panelAlpha << 24) | (config.widgetBgColorHex & 0xFFFFFF), 0xFF000000 | accent,
                rainbow,
                LineText.fontStyle(config.widgetFont, false), upper(config.widgetTextEffect, "NONE"),
                upper(config.widgetChangeAnim, "NONE"), now - changedAt, now,
                Math.max(0.25F, Math.min(3.0F, config.widgetMarqueeSpeed)),
                "OFF".equals(bar) ? 0 : "THICK".equals(bar) ? 4 : 2);
    }

    private static Box box(LyricsConfig config, Minecraft client, String style, Shown shown) {
        int baseWidth;
        int baseHeight;
        switch (style) {
            case "COMPACT" -> {
                baseWidth = COMPACT_WIDTH;
                baseHeight = COMPACT_HEIGHT;
            }
            case "MINIMAL" -> {
                baseWidth = MINIMAL_WIDTH;
                // A status line adds a row, so 15 becomes 25.
                baseHeight = MINIMAL_HEIGHT + (shown.status() != null ? STATUS_ROW : 0);
            }
            default -> {
                baseWidth = CARD_WIDTH;
                baseHeight = CARD_HEIGHT;
            }
        }
        return place(config, client, baseWidth, baseHeight);
    }

    /**
     * Resolves a footprint to pixels: saved bounds win, else the corner preset.
     */
    private static Box place(
            LyricsConfig config,
            Minecraft client,
            int baseWidth,
            int baseHeight
    ) {
        float scale = scale(config);
        // The footprint is scaled here, so 152 at scale 1.5 becomes 228. The draw methods still
        // use unscaled metrics under canvas.scale.
        int width = Math.round(baseWidth * scale);
        int height = Math.round(baseHeight * scale);
        int screenWidth = client.getWindow().getGuiScaledWidth();
        int screenHeight = client.getWindow().getGuiScaledHeight();

        int x;
        int y;
        // A negative fraction on either axis means no saved spot, so the corner preset is used.
        if (config.widgetX >= 0.0F && config.widgetY >= 0.0F) {
            // Hand-placed position as a screen fraction; clamped so it can never strand off-screen.
            x = Math.round(Math.min(1.0F, config.widgetX) * Math.max(0, screenWidth - width));
            y = Math.round(Math.min(1.0F, config.widgetY) * Math.max(0, screenHeight - height));
        } else {
            x = switch (config.playerWidgetPosition) {
                case TOP_RIGHT, BOTTOM_RIGHT -> screenWidth - width - MARGIN;
                case CENTER -> (screenWidth - width) / 2;
                default -> MARGIN;
            };
            // CENTER only centres horizontally. Vertically it stays at the top margin.
            y = switch (config.playerWidgetPosition) {
                case BOTTOM_RIGHT, BOTTOM_LEFT -> screenHeight - height - MARGIN;
                default -> MARGIN;
            };
        }
        // Yield to an open Lyrics Menu instead of sitting behind its panel.
        LyricsMenuScreen.Cover cover = LyricsMenuScreen.cover();
        // Only horizontal overlap with the menu panel is tested. The y position is never moved.
        if (cover != null && x < cover.right() && x + width > cover.left()) {
            // Head for the horizontal side the panel leaves free, eased by how
            // far the panel has come in.
            int free = cover.left() < screenWidth - cover.right() ? screenWidth - width - MARGIN : MARGIN;
            // Linear ease by the panel's progress. Example: x = 10, free = 318, amount 0.5 gives
            // 164, and amount 1 reaches free.
            x = Math.round(x + (free - x) * cover.amount());
        }
        return new Box(x, y, width, height);
    }

    /* ---------------------------------------------------------------------
     * Onboarding hint
     * --------------------------------------------------------------------- */

    /**
     * True while first-install visitors should get pointed at the frontend.
     */
    private static boolean showsHint(LyricsConfig config, TrackInfo track) {
        // The hint shows when forced, or before any music has been seen and while there is no
        // valid track.
        return config.showPlayerWidget && (forceHint
                || !config.seenMusic && (track == null || !track.isValidTrack()));
    }

    private static void drawHint(Canvas canvas, LyricsConfig config, Minecraft client) {
        boolean mac = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
        String title = Lang.tr("daltador.widget.hint.title");
        String what = Lang.tr(mac ? "daltador.widget.hint.mac" : "daltador.widget.hint.play");
        String key = Lang.tr("daltador.widget.hint.key", MenuKey.KEY.getTranslatedKeyMessage().getString());
        // The box is wide enough for the widest line plus the text inset and 6 px, but never
        // narrower than 150. The key line is measured at small scale.
        int width = Math.max(HINT_MIN_WIDTH,
                Math.max(canvas.width(title), Math.max(canvas.width(what), smallWidth(canvas, key)))
                        + HINT_TEXT_X + 6);
        Box box = place(config, client, width, HINT_HEIGHT);
        Look look = look(config, null, System.currentTimeMillis());

        canvas.setOpacity(Math.max(0.1F, Math.min(1.0F, config.playerWidgetAlpha)));
        canvas.push();
        canvas.translate(box.x(), box.y());
        canvas.scale(scale(config));
        canvas.rounded(0, 0, width, HINT_HEIGHT, look.panel());
        canvas.frame(1, 0, width - 1, HINT_HEIGHT, PANEL_EDGE);
        canvas.icon(Icons.NOTE, CARD_PAD, CARD_PAD + 1, look.accent());
        canvas.text(title, HINT_TEXT_X, 4, look.title(), false);
        canvas.text(what, HINT_TEXT_X, 14, look.sub(), false);
        small(canvas, key, HINT_TEXT_X, 25, look.sub());
        canvas.pop();
        canvas.setOpacity(1.0F);
    }

    /* ---------------------------------------------------------------------
     * Styles
     * --------------------------------------------------------------------- */

    private static void drawCard(Canvas canvas, Look look, Shown shown) {
        TrackInfo track = shown.track();
        canvas.rounded(0, 0, CARD_WIDTH, CARD_HEIGHT, look.panel());
        canvas.frame(1, 0, CARD_WIDTH - 1, CARD_HEIGHT, PANEL_EDGE);

        int textX = CARD_PAD + 1;
        if (look.config().widgetArt) {
            drawArt(canvas, look, track, CARD_PAD, CARD_PAD, CARD_ART);
            // With art the text starts at 5 + 36 + 5 + 1 = 47, which leaves 152 - 47 - 5 = 100 px
            // for text.
            textX = CARD_PAD + CARD_ART + CARD_PAD + 1;
        }
        int textWidth = CARD_WIDTH - textX - CARD_PAD;
        // A status row lifts the block by 3 px so the status at top + 31 still fits inside the 46
        // px card.
        int top = shown.status() != null ? 5 : 8;

        boolean paused = !track.isPlaying();
        // While paused the title takes the subtitle colour and no text effect.
        name(canvas, look, track.getTitle(), paused ? look.sub() : look.title(), !paused,
                null, 0, null, textX, top, textWidth, false);
        name(canvas, look, track.getArtist(), look.sub(), false,
                null, 0, null, textX, top + 10, textWidth, false);

        drawProgress(canvas, look, track, textX, top + 22, textWidth,
                paused ? look.sub() : look.accent(), paused);

        if (shown.status() != null) {
            // The fit is done in unscaled units because small text is drawn at 0.75. For example,
            // 100 / 0.75 gives 133.
            small(canvas, canvas.fit(shown.status(), (int) (textWidth / SMALL)),
                    textX, top + 31, shown.retrying() ? RETRYING : MISSING);
        }
    }

    private static void drawCompact(Canvas canvas, Look look, Shown shown) {
        TrackInfo track = shown.track();
        boolean paused = !track.isPlaying();
        canvas.rounded(0, 0, COMPACT_WIDTH, COMPACT_HEIGHT, look.panel());
        canvas.frame(1, 0, COMPACT_WIDTH - 1, COMPACT_HEIGHT, PANEL_EDGE);

        int x = CARD_PAD;
        int right = COMPACT_WIDTH - CARD_PAD;
        if (look.config().widgetArt) {
            drawArt(canvas, look, track, 4, 4, COMPACT_ART);
            x = 4 + COMPACT_ART + 5;
        }

        if (look.config().widgetTimes) {
            String time = clock(track.getCurrentEstimatedPositionMs(look.config().timeOffsetMs));
            int width = smallWidth(canvas, time);
            small(canvas, time, right - width, 7, look.sub());
            // Space is taken from the right edge in order: time, then bar. The name gets whatever
            // is left.
            right -= width + 4;
        }
        if (look.bar() > 0) {
            // The bar is centred on the row midline at y = 10 of the 20 px height.
            bar(canvas, look, track, right - COMPACT_BAR, 10 - look.bar() / 2, COMPACT_BAR,
                    look.bar(), paused ? look.sub() : look.accent(), paused);
            right -= COMPACT_BAR + 5;
        }

        // A status replaces the artist after the separator.
        String rest = shown.status() != null ? shown.status() : track.getArtist();
        int restColor = shown.status() != null
                ? (shown.retrying() ? RETRYING : MISSING)
                : look.sub();
        name(canvas, look, track.getTitle(), paused ? look.sub() : look.title(), !paused,
                rest, restColor, " — ", x, 6, right - x, false);
    }

    private static void drawMinimal(Canvas canvas, Look look, Shown shown) {
        TrackInfo track = shown.track();
        boolean paused = !track.isPlaying();
        int right = MINIMAL_WIDTH;

        if (look.config().widgetTimes) {
            String time = clock(track.getCurrentEstimatedPositionMs(look.config().timeOffsetMs));
            int width = smallWidth(canvas, time);
            small(canvas, time, right - width, 3, look.sub());
            right -= width + 4;
        }

        // Two pause marks while paused, a note while playing.
        int x = 0;
        if (paused) {
            canvas.fill(x, 2, x + 2, 9, look.title());
            canvas.fill(x + 3, 2, x + 5, 9, look.title());
        } else {
            canvas.icon(Icons.NOTE, x, 2, look.accent());
        }
        name(canvas, look, track.getTitle(), paused ? look.sub() : look.title(), !paused,
                track.getArtist(), look.sub(), " · ", x + 10, 1, right - x - 10, true);

        // The bar is one pixel thinner here: THIN gives 1, THICK gives 3, and OFF draws nothing.
        int barHeight = Math.max(0, look.bar() - 1);
        if (barHeight > 0) {
            int barTop = MINIMAL_HEIGHT - 3;
            canvas.fill(0, barTop, MINIMAL_WIDTH,
                    barTop + barHeight, 0x40FFFFFF);
            long duration = track.getDurationMs();
            if (duration > 0L) {
                float share = Math.min(1.0F,
                        (float) track.getCurrentEstimatedPositionMs(look.config().timeOffsetMs) / duration);
                fillBar(canvas, look, 0, barTop, Math.round(MINIMAL_WIDTH * share), barHeight,
                        paused ? look.sub() : look.accent(), paused);
            }
        }

        if (shown.status() != null) {
            // Fitting to 160 unscaled at 0.75 scale gives exactly the 120 px widget width.
            small(canvas, canvas.fit(shown.status(), MINIMAL_WIDTH + 40),
                    0, MINIMAL_HEIGHT + 1, shown.retrying() ? RETRYING : MISSING);
        }
    }

    /* ---------------------------------------------------------------------
     * Parts
     * --------------------------------------------------------------------- */

    /**
     * The album art, or an accent-tinted plate with a note when there is none;
     * paused dims the art and overlays pause marks.
     */
    private static void drawArt(Canvas canvas, Look look, TrackInfo track, int x, int y, int size) {
        Identifier art = AlbumArt.texture(track);
        boolean paused = !track.isPlaying();
        int accent = look.accent();
        if (art != null) {
            canvas.texture(art, x, y, size, size, AlbumArt.size(),
                    paused ? 0x80FFFFFF : 0xFFFFFFFF);
        } else {
            // The placeholder keeps the accent's RGB at a faint 0x38 alpha.
            canvas.fill(x, y, x + size, y + size, 0x38000000 | (accent & 0xFFFFFF));
            if (!paused) {
                canvas.icon(Icons.NOTE, x + (size - 7) / 2, y + (size - 7) / 2, accent);
            }
        }

        if (paused) {
            // The pause marks take a third of the art's height, but at least 4 px. A 36 px image
            // gives 12 and a 12 px image gives 4.
            int barHeight = Math.max(4, size / 3);
            int middle = y + (size - barHeight) / 2;
            canvas.fill(x + size / 2 - 3, middle, x + size / 2 - 1, middle + barHeight,
                    0xFFFFFFFF);
            canvas.fill(x + size / 2 + 1, middle, x + size / 2 + 3, middle + barHeight,
                    0xFFFFFFFF);
        }
    }

    /**
     * A progress row at (x, y). With times on, elapsed and total flank the bar;
     * without, the bar takes the whole width.
     */
    private static void drawProgress(
            Canvas canvas,
            Look look,
            TrackInfo track,
            int x,
            int y,
            int width,
            int color,
            boolean paused
    ) {
        LyricsConfig config = look.config();
        if (!config.widgetTimes) {
            // y + 3 is roughly the middle of the small text row. Subtracting half the bar height
            // centres the bar on it.
            bar(canvas, look, track, x, y + 3 - look.bar() / 2, width, look.bar(), color, paused);
            return;
        }

        String elapsed = clock(track.getCurrentEstimatedPositionMs(config.timeOffsetMs));
        // With no known duration the total is blank, so the bar extends to the right edge less its
        // gap.
        String total = track.getDurationMs() > 0L ? clock(track.getDurationMs()) : "";
        int leftWidth = smallWidth(canvas, elapsed);
        int rightWidth = smallWidth(canvas, total);
        small(canvas, elapsed, x, y, look.sub());
        small(canvas, total, x + width - rightWidth, y, look.sub());
        // The 6 px covers the 3 px gap on each side of the bar.
        bar(canvas, look, track, x + leftWidth + 3, y + 3 - look.bar() / 2,
                width - leftWidth - rightWidth - 6, look.bar(), color, paused);
    }

    /**
     * The progress bar: a faint track with the played part on top.
     */
    private static void bar(
            Canvas canvas,
            Look look,
            TrackInfo track,
            int x,
            int y,
            int width,
            int height,
            int color,
            boolean paused
    ) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Background track.
        canvas.fill(x, y, x + width, y + height, TRACK);
        long duration = track.getDurationMs();
        // With an unknown duration only the empty track is drawn.
        if (duration <= 0L) {
            return;
        }
        // The share is capped at 1 so an estimate past the end cannot overdraw. A negative
        // estimate rounds to a non-positive fill, which fillBar skips.
        float share = Math.min(1.0F, (float) track.getCurrentEstimatedPositionMs(look.config().timeOffsetMs) / duration);
        int filled = Math.round(width * share);
        fillBar(canvas, look, x, y, filled, height, color, paused);
    }

    /**
     * The played part; a rainbow accent paints it in small flowing chunks
     * while playing.
     */
    private static void fillBar(
            Canvas canvas,
            Look look,
            int x,
            int y,
            int filled,
            int height,
            int color,
            boolean paused
    ) {
        if (filled <= 0) {
            return;
        }
        if (look.rainbow() && !paused) {
            // The fill is painted in 3 px chunks whose colour index is the chunk number, and the
            // last chunk is cut at the filled edge. A paused bar stays one flat colour.
            for (int at = 0; at < filled; at += RAINBOW_CHUNK) {
                int rgb = AccentColor.flowColor(look.config(), at / RAINBOW_CHUNK, look.now());
                canvas.fill(x + at, y,
                        x + Math.min(filled, at + RAINBOW_CHUNK), y + height, 0xFF000000 | rgb);
            }
            return;
        }
        canvas.fill(x, y, x + filled, y + height, color);
    }

    /**
     * One line of name(s), clipped to (x, width) and marquee-scrolling when it
     * outgrows them -- the shared body of every style. CHANGE ANIMATIONS run
     * here, on the first/primary name: FADE ramps the alpha, SLIDE drifts it in,
     * TYPEWRITER reveals its letters one beat at a time. TEXT EFFECTS style every
     * glyph: WAVE bobs them with a travelling phase, RAINBOW paints each letter
     * its own sweeping hue, and SHINE leaves a bright highlight gliding through.
     *
     * @param animated apply the configured text effect to the first name
     * @param second second name after the separator (null/empty = none)
     * @param subColor colour of the separator and second name
     * @param separator drawn between the names
     * @param shadow draw the text with a shadow
     */
    private static void name(
            Canvas canvas,
            Look look,
            String first,
            int firstColor,
            boolean animated,
            String second,
            int subColor,
            String separator,
            int x,
            int y,
            int width,
            boolean shadow
    ) {
        if (width <= 0) {
            return;
        }
        long since = look.since();
        float alpha = 1.0F;
        float slide = 0.0F;
        // The change animation runs on every call, whatever animated says. The artist line in CARD
        // fades, slides or types along with the title.
        switch (look.change()) {
            // easeOut(since / 450). Example: at 225 ms t = 0.5, so alpha = 1 - 0.5^3 = 0.875.
            case "FADE" -> alpha = easeOut(since / (float) CHANGE_MS);
            case "SLIDE" -> {
                alpha = easeOut(since / (float) CHANGE_MS);
                // At that same 225 ms the line sits 0.125 * 6 = 0.75 px below rest.
                slide = (1.0F - alpha) * SLIDE_PIXELS;
            }
            case "TYPEWRITER" -> {
                int letters = first.codePointCount(0, first.length());
                // The full reveal takes 35 ms per letter, capped at 900 ms. Example: 10 letters
                // reveal over 350 ms, and at 100 ms ceil(1000 / 350) = 3 letters show. An empty
                // name gives revealMs 0 and is shown as is.
                long revealMs = Math.min(TYPE_MAX_MS, letters * TYPE_MS_PER_LETTER);
                int showing = revealMs <= 0L ? letters
                        : Math.min(letters, (int) Math.ceil((double) (letters * since) / revealMs));
                if (showing < letters) {
                    // The cut falls on a code-point boundary so a surrogate pair is never split.
                    first = first.substring(0, first.offsetByCodePoints(0, showing));
                    // The second name waits until the first is fully typed.
                    second = null;
                }
            }
            default -> {
            }
        }

        List<Segment> segments = segments(look, first, firstColor, animated);
        if (second != null && !second.isEmpty()) {
            // The separator and second name form one segment that never waves or takes an effect.
            segments.add(new Segment(separator + second, subColor, -1));
        }

        int full = 0;
        for (Segment segment : segments) {
            // Width is measured with the same style used for drawing, so the marquee threshold
            // matches what is rendered.
            full += canvas.width(LangText.literal(segment.text()).setStyle(look.style()));
        }
        float scroll = 0.0F;
        int loop = full + MARQUEE_GAP;
        boolean marquee = full > width;
        if (marquee) {
            float speed = MARQUEE_PIXELS_PER_SECOND * look.marqueeSpeed();
            // One cycle is a 1800 ms pause, then one full loop of scrolling. Example: a 200 px
            // line gives loop 224, and at speed 1 that is 224 / 22 s, about 10181 ms.
            long travelMs = (long) (loop * 1000.0F / speed);
            long phase = look.now() % (MARQUEE_PAUSE_MS + travelMs);
            // Scroll reaches loop at the end of the cycle. At that point the second copy sits
            // where the first began, so the jump back to 0 is invisible.
            scroll = phase < MARQUEE_PAUSE_MS ? 0.0F : (phase - MARQUEE_PAUSE_MS) * speed / 1000.0F;
        }
        // The clip leaves room above and below the text for the wave bob.
        canvas.clip(x, y - 2, x + width, y + 11);
        drawSegments(canvas, look, segments, x - scroll, y + slide, alpha, shadow);
        if (marquee) {
            // Second copy follows beyond the gap so the loop wraps seamlessly.
            drawSegments(canvas, look, segments, x - scroll + loop, y + slide, alpha, shadow);
        }
        canvas.unclip();
    }

    /**
     * Dims very light colours so the white glint stays visible.
     */
    private static int shineRest(int rgb) {
        // Dimming applies only when even the darkest channel is at least 190, that is, the colour
        // is near white.
        int darkest = Math.min(rgb >> 16 & 0xFF, Math.min(rgb >> 8 & 0xFF, rgb & 0xFF));
        return darkest >= SHINE_LIGHT ? LyricEffects.dim(rgb, SHINE_REST) : rgb;
    }

    /**
     * Lays out one line for the text effect, code point by code point, so the
     * wave has a stable slot per glyph and each glyph gets its own colour.
     */
    private static List<Segment> segments(Look look, String text, int color, boolean animated) {
        List<Segment> out = new ArrayList<>();
        String effect = animated ? look.effect() : "NONE";
        if ("NONE".equals(effect)) {
            out.add(new Segment(text, color, -1));
            return out;
        }
        int letters = text.codePointCount(0, text.length());
        // The highlight travels from -2.5 to letters + 2.5 over 3200 ms, so the glint enters and
        // leaves fully.
        float highlight = look.now() % SHINE_PERIOD_MS / (float) SHINE_PERIOD_MS * (letters + SHINE_WIDTH * 2)
                - SHINE_WIDTH;
        int shineRest = shineRest(color & 0xFFFFFF);
        int slot = 0;
        for (int at = 0; at < text.length(); ) {
            // The loop steps by code point, so each slot is one whole glyph.
            int end = at + Character.charCount(text.codePointAt(at));
            int tint;
            switch (effect) {
                case "RAINBOW" -> tint = 0xFF000000 | AccentColor.flowColor(look.config(), slot, look.now());
                case "SHINE" -> {
                    // The glint falls linearly from 1 at the highlight to 0 at 2.5 slots away.
                    float glint = Math.max(0.0F, 1.0F - Math.abs(slot - highlight) / SHINE_WIDTH);
                    // The base colour's alpha is kept and only the RGB is mixed toward white.
                    tint = (color & 0xFF000000) | AccentColor.mix(shineRest, 0xFFFFFF, glint);
                }
                default -> tint = color;
            }
            out.add(new Segment(text.substring(at, end), tint, "WAVE".equals(effect) ? slot : -1));
            at = end;
            slot++;
        }
        return out;
    }

    private static void drawSegments(Canvas canvas, Look look, List<Segment> segments, float x, float y,
                                     float alpha, boolean shadow) {
        float pen = x;
        for (Segment segment : segments) {
            Component run = LangText.literal(segment.text()).setStyle(look.style());
            float bob = segment.wave() < 0 ? 0.0F
                    : (float) Math.sin(2 * Math.PI * look.now() / WAVE_PERIOD_MS
                    - segment.wave() * WAVE_LETTER_PHASE) * WAVE_HEIGHT;
            // The change-animation alpha scales each segment's own alpha rather than replacing it.
            int appearance = Math.round((segment.color() >>> 24) * alpha);
            canvas.push();
            canvas.translate(pen, y + bob);
            canvas.text(run, 0, 0, (appearance << 24) | (segment.color() & 0xFFFFFF), shadow);
            canvas.pop();
            // Each run advances the pen by its own measured width, so per-glyph runs line up as
            // one string.
            pen += canvas.width(run);
        }
    }

    private static void small(Canvas canvas, String text, int x, int y, int color) {
        canvas.push();
        canvas.translate(x, y);
        canvas.scale(SMALL);
        canvas.text(text, 0, 0, color, false);
        canvas.pop();
    }

    private static int smallWidth(Canvas canvas, String text) {
        return Math.round(canvas.width(text) * SMALL);
    }

    private static String clock(long ms) {
        // Negative positions show as 0:00. Minutes are not wrapped into hours: 3725000 ms gives
        // "62:05", and 65000 ms gives "1:05".
        long seconds = Math.max(0L, ms / 1000L);
        return (seconds / 60L) + ":" + (seconds % 60L < 10L ? "0" : "") + (seconds % 60L);
    }

    private static float easeOut(float t) {
        // t is clamped so times outside 0..1 hold the end values, and the curve is cubic.
        float n = 1.0F - Math.max(0.0F, Math.min(1.0F, t));
        return 1.0F - n * n * n;
    }

    private static String upper(String value, String fallback) {
        // Null or empty falls back. Anything else is compared upper-cased.
        return value == null || value.isEmpty() ? fallback : value.toUpperCase(Locale.ROOT);
    }

    private static String statusText(LyricsService.Status status) {
        return switch (status) {
            case RETRYING -> Lang.tr("daltador.widget.retrying");
            case MISSING -> Lang.tr("daltador.widget.missing");
            default -> null;
        };
    }
}
