package com.daltador.render;

import com.daltador.config.LyricsConfig;
import com.daltador.media.TrackInfo;
import com.daltador.util.Clock;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Locale;

/**
 * Resolves the lyric highlight color.
 * <p>
 * The album mode uses the dominant color of the current track's album art; the
 * resting palette color is used while no art is available.
 */
public final class AccentColor {

    private AccentColor() {
    }

    /** Named palette colors, in menu order. */
    public static final String[] PALETTE = {
            "CREAM", "HONEY", "BLUSH", "CORAL", "MINT",
            "ICE", "LAVENDER", "ORCHID", "SAGE", "SLATE"
    };

    /** Lighter pastels that read cleanly on the dark boxes. */
    public static int paletteColor(String paletteName) {
        // Null or unknown names fall back to CREAM.
        switch (paletteName == null ? "" : paletteName.toUpperCase(Locale.ROOT)) {
            case "HONEY": return 0xF2B33D;
            case "BLUSH": return 0xF2879B;
            case "CORAL": return 0xFF8360;
            case "MINT": return 0x7FE0BD;
            case "ICE": return 0x8FC9F2;
            case "LAVENDER": return 0xB3A5F0;
            case "ORCHID": return 0xDB9BE0;
            case "SAGE": return 0xAFC9A0;
            case "SLATE": return 0xC6D0DB;
            case "CREAM":
            default: return 0xF6E7C1;
        }
    }

    /** The rainbow mode steps through these palette colors one line at a time. */
    private static final String[] RAINBOW_CYCLE = {
            "HONEY", "CORAL", "BLUSH", "ORCHID", "LAVENDER",
            "ICE", "MINT", "SAGE"
    };

    /** Album-art colors can be unreadably dark; lift them over the dark boxes. */
    private static final float MIN_BRIGHTNESS = 0.55f;

    /** The art is sampled on a coarse grid; precision is irrelevant for a mood color. */
    private static final int SAMPLE_STEPS = 16;

    /**
     * Samples with alpha below 128 count toward neither the average nor the boldest color.
     */
    private static final int MIN_ALPHA = 128;

    /**
     * The most saturated sample wins only if it reaches this saturation; otherwise
     * the plain average of the samples is used.
     */
    private static final float MIN_SATURATION = 0.25f;

    /** Rainbow-flow travel rate in turns per second, hue offset per letter, and its saturation. */
    private static final float FLOW_TURNS_PER_SECOND = 0.12f;
    private static final float FLOW_HUE_PER_LETTER = 0.045f;
    private static final float FLOW_SATURATION = 0.55f;
    private static final float FLOW_BRIGHTNESS = 1.0f;
    /** With nothing playing to sync to, move through the palette this often. */
    private static final long RAINBOW_IDLE_STEP_MS = 2500L;

    /**
     * Cache for moodOf, keyed by track key plus art length, so new art of the same length under
     * the same key is not extracted again.
     */
    private static String moodKey = "";
    private static int moodColor = 0xF6E7C1;

    /** The readable mood color of a valid track, otherwise the resting color. */
    public static int albumColor(TrackInfo track) {
        return track != null && track.isValidTrack() ? readable(moodOf(track)) : paletteColor("CREAM");
    }

    /** The colors the rainbow mode cycles through, in order. */
    public static int[] rainbowColors() {
        int[] colors = new int[RAINBOW_CYCLE.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = paletteColor(RAINBOW_CYCLE[i]);
        }
        return colors;
    }

    /**
     * The color of one run of letters in left-to-right flow; the hue drifts over
     * time and shifts by a fixed step per run.
     */
    public static int flowColor(LyricsConfig config, int runIndex, long timeMillis) {
        // A speed of 0.05 or less falls back to 1.0, so the flow never stops or runs backwards.
        float speed = config.colorFlowSpeed > 0.05f ? config.colorFlowSpeed : 1.0f;
        // Wrapping time every 1,000,000 ms keeps the float small enough to stay precise. At speed
        // 1 that span is exactly 120 turns.
        long wrapMs = 1_000_000L;
        float turn = (timeMillis % wrapMs) / 1000f * FLOW_TURNS_PER_SECOND * speed;
        // Later runs lag behind: run 10 sits 0.45 of a turn behind run 0.
        float hue = turn - runIndex * FLOW_HUE_PER_LETTER;
        // Wrap into [0, 1): -0.3 becomes 0.7.
        hue -= (float) Math.floor(hue);
        return Color.HSBtoRGB(hue, FLOW_SATURATION, FLOW_BRIGHTNESS) & 0xFFFFFF;
    }

    /** Blend two RGB colors; fraction 0 keeps {@code from}, 1 keeps {@code to}. */
    public static int mix(int from, int to, float fraction) {
        float t = Math.max(0f, Math.min(1f, fraction));
        // Each channel is interpolated and rounded on its own: mix(0x000000, 0xFFFFFF, 0.5) gives
        // 0x808080.
        int red = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int green = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int blue = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * The color the lyrics should be tinted with.
     *
     * @return an opaque RGB color with the alpha byte set to 0xFF
     */
    public static int resolve(LyricsConfig config, TrackInfo track) {
        // The rainbow-flow mode overrides the accent color setting.
        if ("RAINBOW_FLOW".equalsIgnoreCase(config.colorMode)) {
            // Run 0 only, so the whole tint follows the flow's leading hue.
            return 0xFF000000 | flowColor(config, 0, Clock.millis());
        }
        String mode = config.accentColor == null
                ? "ALBUM" : config.accentColor.toUpperCase(Locale.ROOT);
        int rgb;
        switch (mode) {
            case "CUSTOM":
                // The configured alpha byte is dropped; the result is made opaque below.
                rgb = config.lyricsColorHex & 0xFFFFFF;
                break;
            case "RAINBOW":
                rgb = rainbow(config, track);
                break;
            case "ALBUM":
                // No track means no art; show the resting color.
                rgb = track == null ? paletteColor("CREAM") : readable(moodOf(track));
                break;
            default:
                // Any other name is looked up in the palette, and unknown names give CREAM.
                rgb = paletteColor(mode);
                break;
        }
        return 0xFF000000 | rgb;
    }

    /**
     * Cycles the palette one color per lyric line while a line is active; otherwise
     * it steps on the clock.
     */
    private static int rainbow(LyricsConfig config, TrackInfo track) {
        long beat;
        if (track != null) {
            int line = PreviewState.lyricsFor(track).indexAt(track.getCurrentEstimatedPositionMs(config.timeOffsetMs));
            beat = line >= 0 ? line : Clock.millis() / RAINBOW_IDLE_STEP_MS;
        } else {
            beat = Clock.millis() / RAINBOW_IDLE_STEP_MS;
        }
        int slot = Math.floorMod(beat, RAINBOW_CYCLE.length);
        return paletteColor(RAINBOW_CYCLE[slot]);
    }

    /**
     * The mood color of a track, recomputed only when its art changes.
     */
    private static int moodOf(TrackInfo track) {
        byte[] artwork = track.getAlbumArtBytes();
        String key = track.getTrackKey() + "#" + (artwork == null ? 0 : artwork.length);
        if (key.equals(moodKey)) {
            return moodColor;
        }
        moodKey = key;
        moodColor = artwork == null || artwork.length == 0
                ? paletteColor("CREAM")
                : extractDominant(artwork);
        return moodColor;
    }

    private static int extractDominant(byte[] artwork) {
        BufferedImage image = AlbumArt.decode(artwork);
        if (image == null) {
            return paletteColor("CREAM");
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // About 16 samples per shorter side: a 640×640 image steps by 40 for 256 samples, and an
        // image under 16 pixels steps by 1.
        int step = Math.max(1, Math.min(width, height) / SAMPLE_STEPS);

        long redTotal = 0;
        long greenTotal = 0;
        long blueTotal = 0;
        int samples = 0;
        int boldest = -1;
        float boldestSaturation = 0f;
        for (int x = 0; x < width; x += step) {
            for (int y = 0; y < height; y += step) {
                int argb = image.getRGB(x, y);
                if (((argb >> 24) & 0xFF) < MIN_ALPHA) {
                    continue;
                }
                int red = (argb >> 16) & 0xFF;
                int green = (argb >> 8) & 0xFF;
                int blue = argb & 0xFF;
                redTotal += red;
                greenTotal += green;
                blueTotal += blue;
                samples++;
                // Skip near-black and near-white samples when looking for the boldest color.
                float[] hsb = Color.RGBtoHSB(red, green, blue, null);
                // With boldestSaturation starting at 0, grey samples never become the boldest.
                if (hsb[2] > 0.30f && hsb[2] < 0.95f && hsb[1] > boldestSaturation) {
                    boldestSaturation = hsb[1];
                    boldest = (red << 16) | (green << 8) | blue;
                }
            }
        }

        if (boldest != -1 && boldestSaturation >= MIN_SATURATION) {
            return boldest;
        }
        // The average still includes the dark and bright samples passed over above.
        if (samples > 0) {
            return (int) (redTotal / samples) << 16
                    | (int) (greenTotal / samples) << 8
                    | (int) (blueTotal / samples);
        }
        // Reached when every sample was too transparent.
        return paletteColor("CREAM");
    }

    /** Lifts a color to a readable lightness while preserving its hue. */
    public static int readable(int rgb) {
        float[] hsb = Color.RGBtoHSB(
                (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
        if (hsb[2] >= MIN_BRIGHTNESS) {
            return rgb;
        }
        // Only brightness is raised: 0x202040 has brightness 0.25 and becomes about 0x46468C.
        return Color.HSBtoRGB(hsb[0], hsb[1], MIN_BRIGHTNESS) & 0xFFFFFF;
    }
}
