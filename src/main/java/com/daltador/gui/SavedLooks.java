package com.daltador.gui;

import com.google.gson.Gson;
import com.daltador.config.LyricsConfig;
import com.daltador.i18n.Lang;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Your own looks: a snapshot of the {@link LyricsConfig} fields listed in
 * {@link #FIELDS}, stored under a name, serialised per field with Gson.
 */
public final class SavedLooks
{
    public static final int MAX = 12;

    private static final Gson GSON = new Gson();

    /** Which {@link LyricsConfig} fields a saved look carries. */
    private static final String[] FIELDS = {
            // The motion: the basic effects, the idle animation, the layout.
            "appearAnimation", "disappearAnimation",
            "idleAnimation", "idleSpeed", "idleStrength",
            "layoutMode", "lineTilt", "lineTiltRandom", "lineTiltRange",
            "stackStyle", "scatterSpread", "scatterVariety", "scatterArc", "scatterPvp",
            // Speed params, the curves, the fade lengths.
            "typewriterSpeed", "typewriterSync", "customCurves",
            "appearCurve", "disappearCurve", "appearLength", "disappearLength",
            // The colours.
            "colorMode", "accentColor", "lyricsColorHex", "secondColorHex", "colorFlowSpeed",
            // The lettering: face, size, spacing, weight.
            "lyricsFont", "lyricsFontScale", "letterSpacing", "lineSpacing", "boldActiveLyric",
            // The look: case, glow and outline, sparkle, shadow, background.
            "lyricsUppercase",
            "lyricsGlowEffect", "lyricsOutlineColorHex", "outlineThickness",
            "glowMode", "glowColor", "glowColorHex",
            "textSparkle", "sparkleAmount",
            "lyricsDropShadow", "shadowThroughWalls",
            "lyricsBgAlpha", "activeLineHighlight", "showPreviousLine",
            // The party layer.
            "partyMode", "partyEffects"
    };

    private SavedLooks() {}

    /** Whether the given config key is part of a saved look. */
    public static boolean isLookField(String key)
    {
        for (String field : FIELDS) {
            if (field.equals(key)) return true;
        }
        return false;
    }

    /** Snapshot the current config under a new look called {@code name}. */
    public static LyricsConfig.SavedLook capture(LyricsConfig cfg, String name)
    {
        LyricsConfig.SavedLook look = new LyricsConfig.SavedLook();
        look.name = name;

        for (String key : FIELDS) {
            try {
                // getField sees only public fields.
                Field field = LyricsConfig.class.getField(key);
                // Each value is stored as its own JSON string. The generic type keeps element
                // types of collections intact.
                look.settings.put(key, GSON.toJson(field.get(cfg), field.getGenericType()));
            }
            catch (ReflectiveOperationException ignored) {
                // A field that does not exist is simply not saved.
            }
        }
        return look;
    }

    /** Put a look's settings back onto the config, skipping what it no longer recognises. */
    public static void apply(LyricsConfig.SavedLook look, LyricsConfig cfg)
    {
        // This walks the stored keys, not FIELDS, so a key dropped from FIELDS still applies while
        // the config keeps that public field.
        for (Map.Entry<String, String> entry : look.settings.entrySet()) {
            try {
                Field field = LyricsConfig.class.getField(entry.getKey());
                Object value = GSON.fromJson(entry.getValue(), field.getGenericType());

                // A stored null cannot be assigned to a primitive.
                if (value == null && field.getType().isPrimitive()) {
                    // Skipping leaves the config's current value in place.
                    continue;
                }
                // A final field or a mismatched value throws here. The catch below then drops just
                // this key.
                field.set(cfg, value);
            }
            catch (ReflectiveOperationException | RuntimeException ignored) {
                // A field that is gone or no longer accepts the stored value is
                // skipped; the rest of the look is still applied.
            }
        }
    }

    /** A saved look as a {@link Presets.Preset}. */
    public static Presets.Preset preset(LyricsConfig.SavedLook look)
    {
        // The lambda holds the look itself, so it applies the look's settings as they are when
        // run.
        return new Presets.Preset("saved", look.name, cfg -> apply(look, cfg));
    }

    /** A name no look carries yet, counting up from the number of saved looks. */
    public static String nextName(LyricsConfig cfg)
    {
        // Numbering starts one past the count: with 3 saved looks, the first name tried uses 4.
        int n = cfg.savedLooks.size() + 1;

        while (true) {
            String name = Lang.tr("daltador.preset.savedName", n);

            boolean taken = false;
            for (LyricsConfig.SavedLook look : cfg.savedLooks) {
                taken |= name.equals(look.name);
            }
            if (!taken) return name;
            n++;
        }
    }
}
