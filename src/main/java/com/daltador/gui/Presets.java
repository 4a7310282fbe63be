/*
 * Defines a fixed list of ready-made looks, each a record that pairs an id and optional title with
 * a lambda writing fields on a LyricsConfig. Applying one first puts a set of fields back to
 * neutral values, then runs the lambda, then passes both curves through validCurve and copies
 * appearAnimation into lyricsAnimation. The lambdas group their writes through the private motion,
 * color and text helpers. A preview runs the same apply on whatever live.copy() returns, so the
 * caller gets the result without applying to the config it passed in.
 */
package com.daltador.gui;

import com.daltador.config.LyricsConfig;
import com.daltador.i18n.Lang;
import com.daltador.render.AccentColor;

import java.util.List;
import java.util.function.Consumer;

/** Full package looks. Applying one writes the option slots the tabs edit. */
public final class Presets {
    /** One preset: an id, an optional title and the settings it writes. */
    public record Preset(String id, String title, Consumer<LyricsConfig> look) {
        /**
         * Leaves the title null, so name() falls back to the translated key built from the id.
         */
        public Preset(String id, Consumer<LyricsConfig> look) { this(id, null, look); }

        public String nameKey() {
            // For example, id "neon" gives "daltador.preset.neon".
            return "daltador.preset." + id;
        }

        /** The given title when there is one, otherwise the translated name key. */
        public String name() {
            // A record with a title, such as one built with the title "My look", shows that text
            // unchanged; with a null title, id "retro" shows Lang.tr("daltador.preset.retro").
            return title != null ? title : Lang.tr(nameKey());
        }

        /** Resets to a neutral base, then applies the look on top. */
        public void apply(LyricsConfig config) {
            // Only the fields reset in this block start from a known value; fields outside it,
            // such as appearAnimation, colorMode, partyMode or secondColorHex, keep what the
            // config held unless the look writes them.
            config.idleSpeed = 1.0f;
            config.idleStrength = 1.0f;
            config.glowColor = "MATCH";
            config.lyricsBgAlpha = 0.0f;
            config.lyricsFont = "DEFAULT";
            config.textSparkle = false;
            config.sparkleAmount = 1.0f;
            config.lineTilt = 6.0f;
            config.lineTiltRandom = false;
            config.lineTiltRange = 15.0f;
            config.stackStyle = "AROUND";
            config.scatterSpread = 1.0f;
            config.scatterVariety = 1.0f;
            config.scatterArc = 100.0f;
            config.scatterPvp = false;
            config.outlineThickness = 1.0f;
            config.letterSpacing = 0.0f;
            config.lineSpacing = 0.0f;
            config.customCurves = false;
            // Each config gets a clone of the default curve rather than the default object itself.
            config.appearCurve = LyricsConfig.DEFAULT_APPEAR_CURVE.clone();
            config.disappearCurve = LyricsConfig.DEFAULT_DISAPPEAR_CURVE.clone();
            config.appearLength = 1.0f;
            config.disappearLength = 1.0f;
            // The look runs after the reset, so its writes win; for example neon's idleStrength of
            // 0.7 replaces the base 1.0, while idleSpeed stays 1.0 because no look touches it.
            look.accept(config);
            // keep the curves valid whatever the look wrote into them
            config.appearCurve = LyricsConfig.validCurve(config.appearCurve, LyricsConfig.DEFAULT_APPEAR_CURVE);
            // Runs after the look so that any curve a look writes still goes through validCurve
            // with its matching default.
            config.disappearCurve = LyricsConfig.validCurve(config.disappearCurve, LyricsConfig.DEFAULT_DISAPPEAR_CURVE);
            // the animation setting follows the appear animation the look set up
            config.lyricsAnimation = config.appearAnimation;
        }

        /** What applying it leaves - a preview on a copy, never on the live config. */
        public LyricsConfig preview(LyricsConfig live) {
            // apply writes only to this copy; the live argument is read only through copy().
            LyricsConfig copy = live.copy();
            apply(copy);
            return copy;
        }
    }

    /**
     * Arguments go appear, disappear, idle, layout; for example clean passes FADE, FADE, NONE,
     * LINES.
     */
    private static void motion(LyricsConfig c, String appear, String disappear, String idle, String layout) {
        c.appearAnimation = appear;
        c.disappearAnimation = disappear;
        c.idleAnimation = idle;
        c.layoutMode = layout;
    }

    private static void color(LyricsConfig c, String mode, String accent) {
        c.colorMode = mode;
        c.accentColor = accent;
    }

    /**
     * The outline flag is stored in lyricsGlowEffect and the glow string in glowMode; the last
     * flag sets activeLineHighlight.
     */
    private static void text(LyricsConfig c, boolean bold, boolean upper,
                             boolean outline, String glow, boolean shadow, boolean karaoke) {
        c.boldActiveLyric = bold;
        c.lyricsUppercase = upper;
        c.lyricsGlowEffect = outline;
        c.glowMode = glow;
        c.lyricsDropShadow = shadow;
        c.activeLineHighlight = karaoke;
    }

    /**
     * Each id also names its translation key, so a new preset needs a matching
     * "daltador.preset.<id>" entry.
     */
    public static final List<Preset> ALL = List.of(
            new Preset("clean",
                    c -> {
                        // No idle motion and no glow, with only the drop shadow switched on, so
                        // this look stays close to the neutral base.
                        motion(c, "FADE", "FADE", "NONE", "LINES");
                        color(c, "SOLID", "ICE");
                        text(c, false, false, false, "OFF", true, false);
                    }),
            new Preset("neon",
                    c -> {
                        motion(c, "POP", "FADE", "PULSE", "LINES");
                        c.idleStrength = 0.7f;
                        color(c, "SOLID", "ORCHID");
                        text(c, true, false, false, "STRONG", false, false);
                    }),
            new Preset("musicVideo",
                    c -> {
                        motion(c, "POP", "FADE", "FLOAT", "WORDS");
                        c.idleStrength = 0.8f;
                        color(c, "SOLID", "CREAM");
                        text(c, true, true, false, "SOFT", true, false);
                    }),
            new Preset("rainbowWave",
                    c -> {
                        motion(c, "WAVE", "WAVE", "WAVE", "LINES");
                        color(c, "RAINBOW_FLOW", "ICE");
                        text(c, true, false, false, "OFF", true, false);
                        // rainbowWave is the only look that sets partyMode, and the base reset
                        // never writes it.
                        c.partyMode = true;
                    }),
            new Preset("karaoke",
                    c -> {
                        motion(c, "FADE", "FADE", "NONE", "LINES");
                        color(c, "SOLID", "HONEY");
                        text(c, true, false, true, "OFF", false, true);
                        c.lyricsOutlineColorHex = 0x101014;
                    }),
            new Preset("sunset",
                    c -> {
                        motion(c, "RISE", "DRIFT", "FLOAT", "LINES");
                        c.idleStrength = 0.6f;
                        color(c, "GRADIENT", "CORAL");
                        // Only the GRADIENT look sets a second colour; here it takes the palette
                        // value named HONEY.
                        c.secondColorHex = AccentColor.paletteColor("HONEY");
                        text(c, true, false, false, "SOFT", true, false);
                        c.lyricsFont = "POPPINS";
                    }),
            new Preset("retro",
                    c -> {
                        motion(c, "TYPEWRITER", "TYPEWRITER", "NONE", "LINES");
                        color(c, "SOLID", "MINT");
                        text(c, false, true, false, "OFF", true, false);
                        c.lyricsFont = "PRESS_START";
                    }),
            new Preset("elegant",
                    c -> {
                        motion(c, "FADE", "DRIFT", "SWAY", "LINES");
                        c.idleStrength = 0.5f;
                        color(c, "SOLID", "CREAM");
                        text(c, false, false, false, "SOFT", true, false);
                        c.lyricsFont = "PLAYFAIR";
                    }),
            new Preset("dreamy",
                    c -> {
                        motion(c, "WAVE", "DRIFT", "FLOAT", "LINES");
                        c.idleStrength = 0.7f;
                        color(c, "SOLID", "LAVENDER");
                        text(c, false, false, false, "SOFT", false, false);
                        c.lyricsFont = "PACIFICO";
                        c.textSparkle = true;
                    }),
            new Preset("poster",
                    c -> {
                        motion(c, "POP", "POP", "PULSE", "WORDS");
                        c.idleStrength = 0.5f;
                        color(c, "SOLID", "HONEY");
                        text(c, false, true, true, "OFF", false, false);
                        c.lyricsOutlineColorHex = 0x101014;
                        c.lyricsFont = "BEBAS";
                    }),
            new Preset("pvp",
                    c -> {
                        // Combines the SCATTER layout with scatterPvp; the base reset sets
                        // scatterPvp to false, so only this look turns it on.
                        motion(c, "POP", "FADE", "NONE", "SCATTER");
                        color(c, "SOLID", "CREAM");
                        text(c, true, true, false, "OFF", true, false);
                        c.lyricsFont = "POPPINS";
                        c.scatterPvp = true;
                    }));

    /**
     * Not instantiable; callers use ALL and the Preset record directly.
     */
    private Presets() {}
}
