package com.daltador.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.daltador.Platform;
import com.daltador.util.Text;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide settings stored as JSON. getInstance() loads them once, and every load() runs
 * migrate() to repair values before they are used.
 */
public final class LyricsConfig {

    /**
     * Gson writes every non-static, non-transient field, so constants never reach the file, and
     * renaming a field drops its saved value.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // Default line tilt and the scatter arc's default and range, in degrees.
    public static final float DEFAULT_LINE_TILT = 6f;
    public static final float DEFAULT_SCATTER_ARC = 100f, MIN_SCATTER_ARC = 40f, MAX_SCATTER_ARC = 360f;

    /**
     * migrate() replaces only a null savedLooks list; entries and their settings maps are kept as
     * read.
     */
    public static final class SavedLook {
        public String name;
        /** Settings snapshot: setting name mapped to its value, stored as strings in insertion order. */
        public Map<String, String> settings = new LinkedHashMap<>();
    }

    /** Config schema version written by this build. */
    public static final int CURRENT_VERSION = 4;
    // Default per-letter curves: cubic-bezier easing control points [x1, y1, x2, y2].
    public static final float[] DEFAULT_APPEAR_CURVE = {0.33F, 1.0F, 0.68F, 1.0F};
    /**
     * The defaults are shared mutable arrays; fields and validCurve() take clones, so editing one
     * config's curve never alters them.
     */
    public static final float[] DEFAULT_DISAPPEAR_CURVE = {0.32F, 0.0F, 0.67F, 0.0F};
    /** Allowed range for curve y values; x values stay within 0-1. */
    public static final float CURVE_LOW = -0.5F, CURVE_HIGH = 1.5F;

    /**
     * Assigned only inside load() and save(), which are both synchronized on the class.
     */
    private static LyricsConfig instance;

    /**
     * Stored by constant name. A name Gson cannot match reads as null, which migrate() turns back
     * into TOP_LEFT.
     */
    public enum WidgetPosition {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER
    }

    // Mod GUI / sync
    /** Mod-GUI language code or "auto" to follow the client's locale. */
    public String modLanguage = "auto";
    public boolean lrclibWarning = true;

    // widget element
    public WidgetPosition playerWidgetPosition = WidgetPosition.TOP_LEFT;
    /** Master show/hide for the player widget. */
    public boolean showPlayerWidget = true;
    public float playerWidgetScale = 1.0F;
    public float playerWidgetAlpha = 0.95F;
    /** Auto-hide for the player widget. */
    public boolean autoHide = false;

    // world lyrics element
    public boolean showLyrics = true;
    /** Accent colour name; legacy names are mapped to the current ones on load. */
    public String accentColor = "ICE";
    /** Lyric colour as 0xRRGGBB. */
    public int lyricsColorHex = 0xCDFFFA;
    /** Time offset in ms, clamped to ±{@link #MAX_TIME_OFFSET_MS} on load. */
    public long timeOffsetMs = 120;
    /**
     * This is also the clamp bound: a saved 5000 loads as 3000, and -4000 loads as -3000.
     */
    public static final long MAX_TIME_OFFSET_MS = 3000L;
    /** Romanize Sinhala lyric lines. */
    public boolean romanizeSinhala = true;
    /** Same for Thaana lines. */
    public boolean romanizeThaana = true;
    /** Lyrics for in-game records. */
    public boolean inGameRecords = true;
    /** Lyrics roll with the camera. */
    public boolean rollWithCamera = true;
    /** Show lyrics over Flashback replays. Off by default. */
    public boolean flashbackLyrics = false;
    public boolean flashbackFaceRecorder = true;
    /** 3D mode: distance of the text from the player. */
    public double textDistance3D = 15.0;
    public double speedLead3D = 0.5;
    /** 3D mode: how strongly the text anchor follows the player. */
    public double anchorFollow3D = 1.0;
    /** 3D mode: side spread of the text. */
    public double sideSpread3D = 50.0;
    /** 3D mode: keep the text on screen. */
    public boolean keepOnScreen3D = false;
    /** 3D mode, keep-on-screen: speed at which the text moves back on screen. */
    public double keepOnScreenSpeed3D = 6.0;
    /** Upper bound for {@link #keepOnScreenSpeed3D}. */
    public static final double MAX_KEEP_ON_SCREEN_SPEED = 20.0;
    /** 3D mode: behaviour on teleport — 'GLIDE', 'STAY' or 'JUMP'. */
    public String teleportFollow3D = "GLIDE";
    /** 3D mode: follow mode — 'SPEED' or 'LOCKED'. */
    public String followMode3D = "SPEED";
    /** 3D mode: vertical dead zone, 0 to {@link #MAX_VERTICAL_DEAD_ZONE}. */
    public double verticalDeadZone3D = 8.0;
    /** Upper bound for {@link #verticalDeadZone3D}. */
    public static final double MAX_VERTICAL_DEAD_ZONE = 20.0;
    /** 3D mode: the text turns to face the player. */
    public boolean facePlayer3D = true;
    /** 3D mode: draw lyrics through blocks. */
    public boolean seeThroughWalls3D = true;
    /** 3D mode: height offset of the text in blocks. */
    public double textHeightOffset3D = 2.5;
    /** 3D mode: where the opponent's line is anchored; 'OFF' by default. */
    public String opponentAnchor3D = "OFF";
    /** Legacy single animation; seeds the appear and disappear animations on older saves. */
    public String lyricsAnimation = "TYPEWRITER";
    /** Typewriter speed multiplier (at least 0.25). */
    public float typewriterSpeed = 1.0F;
    /** Sync the typewriter reveal to playback. */
    public boolean typewriterSync = false;
    /** Max width before a lyric line wraps. */
    public int lyricsWrapWidth = 110;
    /** In-world lyrics font. */
    public String lyricsFont = "DEFAULT";
    /** In-world lyrics text size multiplier. */
    public float lyricsFontScale = 1.25F;
    /** Render the sung line in bold. */
    public boolean boldActiveLyric = false;
    /** Render lyrics in upper case. */
    public boolean lyricsUppercase = false;
    /** Glow effect on the lyrics. Off by default. */
    public boolean lyricsGlowEffect = false;
    /** Outline colour for world lyrics as 0xRRGGBB. */
    public int lyricsOutlineColorHex = 0xFFFFFF;
    public float outlineThickness = 1.0F;
    public float letterSpacing = 0.0F;
    public float lineSpacing = 0.0F;
    public boolean shareUsageStats = true;
    public boolean lyricsDropShadow = true;
    public boolean shadowThroughWalls = true;
    /** Lyrics background opacity. */
    public float lyricsBgAlpha = 0.0F;
    public boolean activeLineHighlight = false;
    public boolean showInstrumentalCountdown = false;
    public boolean showNextLinePreview = false;
    public String appearAnimation = "TYPEWRITER";
    public String disappearAnimation = "TYPEWRITER";
    public String idleAnimation = "NONE";
    /** Idle animation speed (at least 0.1). */
    public float idleSpeed = 1.0F;
    public float idleStrength = 1.0F;
    /** Use {@link #appearCurve} and {@link #disappearCurve}. */
    public boolean customCurves = false;
    /**
     * Each instance gets its own copy, because validCurve() keeps a valid array as is and sharing
     * would tie configs together.
     */
    public float[] appearCurve = DEFAULT_APPEAR_CURVE.clone();
    public float[] disappearCurve = DEFAULT_DISAPPEAR_CURVE.clone();
    /** Appear and disappear length multipliers (0.5-2). */
    public float appearLength = 1.0F;
    public float disappearLength = 1.0F;
    public String colorMode = "SOLID";
    /** Second colour as 0xRRGGBB. */
    public int secondColorHex = 0xDB9BE0;
    /** Colour-flow speed (at least 0.1). */
    public float colorFlowSpeed = 1.0F;
    /** Glow mode; 'OFF' by default. Colour in {@link #glowColor}. */
    public String glowMode = "OFF";
    public String glowColor = "MATCH";
    public int glowColorHex = 0xFFFFFF;
    /** Character sparkle. */
    public boolean textSparkle = false;
    /** Sparkle intensity (at least 0.25). */
    public float sparkleAmount = 1.0F;
    /** Layout mode; 'LINES' by default. */
    public String layoutMode = "LINES";
    /** Line tilt in degrees, within ±45. */
    public float lineTilt = DEFAULT_LINE_TILT;
    /** Randomize each line's tilt. */
    public boolean lineTiltRandom = false;
    /** Random-tilt span in degrees (5-30). */
    public float lineTiltRange = 15.0f;
    /** Scatter stacking: 'AROUND' or 'ROWS'. */
    public String stackStyle = "AROUND";
    /** Show the previous line beside the current one. */
    public boolean showPreviousLine = false;
    /** Scatter spread (0.25-4). */
    public float scatterSpread = 1.0f;
    /** Scatter variety (0-4). */
    public float scatterVariety = 1.0f;
    /** Scatter arc in degrees ({@link #MIN_SCATTER_ARC}-{@link #MAX_SCATTER_ARC}). */
    public float scatterArc = DEFAULT_SCATTER_ARC;
    public boolean scatterPvp = false;
    public boolean seenMusic = false;
    /** Config schema version this file was migrated to; see {@link #CURRENT_VERSION}. */
    public int configVersion = 0;
    /** 3D mode placement: 'FRONT' or 'SKY'. */
    public String placement3D = "FRONT";
    /** Sky placement radius, height and spread. */
    public float skyRadius = 20f;
    public float skyHeight = 14f;
    public float skySpread = 70f;
    /** How far sky lines lean toward the player (0-1.5). */
    public float skyLean = 1.0f;
    /** Player-widget progress bar style. */
    public String widgetBar = "THIN";

    /** Party mode. Off by default. */
    public boolean partyMode = false;
    /** Which party effects fire; 'BOTH' by default. */
    public String partyEffects = "BOTH";
    /** Party effect density multiplier. */
    public float partyDensity = 1.0F;
    /** Party line burst. */
    public boolean partyLineBurst = false;
    /** Party crit burst. */
    public boolean partyCritBurst = false;
    /** When crit bursts fire: 'PLAYING', 'LYRICS' or 'ALWAYS'. */
    public String partyCritWhen = "PLAYING";

    public List<SavedLook> savedLooks = new ArrayList<>();
    /** Player-widget style. */
    public String widgetStyle = "CARD";
    /** Cover art on the widget. */
    public boolean widgetArt = true;
    /** Show times on the widget. */
    public boolean widgetTimes = true;
    /** Dragged widget position; negative = default anchor. */
    public float widgetX = -1f, widgetY = -1f;
    /** Lyrics renderer: 'WORLD' or 'HUD'. */
    public String lyricsDisplay = "WORLD";
    /** HUD lyrics position; 'BOTTOM' by default. */
    public String hudPosition = "BOTTOM";
    /** Dragged HUD lyrics position; negative = default anchor. */
    public float hudX = -1f, hudY = -1f;
    /** HUD text scale (0.5-4). */
    public float hudScale = 1.5f;
    /** HUD mode: alternate lines left/right. */
    public boolean hudAlternate = false;

    // widget colours
    /** Widget accent mode; 'MATCH' by default. */
    public String widgetAccent = "MATCH";
    /** Solid accent colour as 0xRRGGBB. */
    public int widgetAccentHex = 0x8FC9F2;
    /** Widget title, subtitle and background colours as 0xRRGGBB. */
    public int widgetTitleColorHex = 0xF4F4F8;
    public int widgetSubColorHex = 0xA9A9BD;
    public int widgetBgColorHex = 0x0C0C12;
    /** Widget background opacity. */
    public float widgetBgAlpha = 0.85f;
    /** Widget text font. */
    public String widgetFont = "DEFAULT";
    /** Widget text effect. */
    public String widgetTextEffect = "NONE";
    /** Widget change animation. */
    public String widgetChangeAnim = "FADE";
    /** Marquee speed multiplier for scrolling widget text. */
    public float widgetMarqueeSpeed = 1.0f;

    /**
     * The copy holds only what Gson serializes and skips migrate(), so it carries this config's
     * values exactly.
     */
    public LyricsConfig copy() {
        // Deep copy through a JSON round trip.
        return GSON.fromJson(GSON.toJson(this), LyricsConfig.class);
    }

    /**
     * The first call reads the file, or writes a default one when none is readable. Shares
     * load()'s lock, so no caller gets a config that migrate() has not repaired yet.
     */
    public static synchronized LyricsConfig getInstance() {
        if (instance == null) {
            load();
        }
        return instance;
    }

    /**
     * Gson builds the object through the no-arg constructor, so keys missing from the file keep
     * their initial values. An explicit null in the file still becomes null.
     */
    public static synchronized void load() {
        Path file = configFile();
        if (Files.isReadable(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // An empty file parses to null and falls through to defaults without making a
                // .broken copy.
                instance = GSON.fromJson(reader, LyricsConfig.class);
            } catch (Exception unreadable) {
                // Clears any instance from an earlier load, so a failed reload falls back to
                // defaults rather than stale values.
                instance = null; // keep a copy of the broken file and start fresh
                try {
                    // The backup sits beside the file as daltador.json.broken and replaces an
                    // older backup. If the copy fails, the bad file is still overwritten below.
                    Files.copy(file, file.resolveSibling(file.getFileName() + ".broken"),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                }
            }
        }
        // Stamped with the current version so the version-gated steps in migrate(), such as
        // forcing the MINIMAL widget style, skip fresh installs.
        if (instance == null) {
            instance = new LyricsConfig();
            // Fresh installs start at the current version.
            instance.configVersion = CURRENT_VERSION;
            // Saving replaces an unreadable file with these defaults, so its old contents survive
            // only in the .broken copy.
            save();
        }
        // Fill in and repair missing or out-of-range values.
        instance.migrate();
    }

    /**
     * Writes to a sibling .tmp file first, so an interrupted write leaves the previous config
     * whole. I/O errors are dropped silently and may leave the .tmp file behind.
     */
    public static synchronized void save() {
        if (instance == null) {
            instance = new LyricsConfig();
        }
        Path file = configFile();
        Path partial = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(partial, StandardCharsets.UTF_8)) {
                GSON.toJson(instance, writer);
            }
            try {
                // Falls back to a plain replacing move when the file system rejects ATOMIC_MOVE.
                Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ignored) {
            // a failed save is ignored
        }
    }

    /**
     * Runs on every load and changes only memory; repaired values reach disk on the next save().
     * String checks are case-sensitive, except for the accent and the legacy animation, which are
     * upper-cased first.
     */
    private void migrate() {
        // Null or empty maps to ALBUM, and legacy names are renamed, e.g. "cyan" becomes ICE. Any
        // other name is kept, upper-cased.
        String legacyAccent = accentColor == null ? "" : accentColor.toUpperCase(Locale.ROOT);
        accentColor = switch (legacyAccent) {
            case "GREEN" -> "MINT";
            case "CYAN" -> "ICE";
            case "GOLD" -> "HONEY";
            case "PURPLE" -> "LAVENDER";
            case "RED" -> "CORAL";
            case "WHITE" -> "CREAM";
            case "" -> "ALBUM";
            default -> legacyAccent;
        };
        if (playerWidgetPosition == null) {
            playerWidgetPosition = WidgetPosition.TOP_LEFT;
        }
        if (opponentAnchor3D == null) {
            opponentAnchor3D = "OFF";
        }
        // Out-of-range or unknown values reset to the defaults.
        if (!(verticalDeadZone3D >= 0) || !(verticalDeadZone3D <= MAX_VERTICAL_DEAD_ZONE)) {
            verticalDeadZone3D = 8.0; // also catches NaN
        }
        // Null, "locked" and any other text all become SPEED.
        if (!"LOCKED".equals(followMode3D)) {
            followMode3D = "SPEED";
        }
        // Only the exact strings STAY and JUMP survive; null and everything else become GLIDE.
        if (!"STAY".equals(teleportFollow3D) && !"JUMP".equals(teleportFollow3D)) {
            teleportFollow3D = "GLIDE";
        }
        // Mod GUI language: missing or blank follows the client locale.
        if (Text.isBlank(modLanguage)) {
            modLanguage = "auto";
        }
        // Typewriter speed floor.
        if (!(typewriterSpeed >= 0.25F)) {
            typewriterSpeed = 1.0F; // also catches NaN
        }
        // Clamp the time offset to ±MAX_TIME_OFFSET_MS.
        timeOffsetMs = Math.max(-MAX_TIME_OFFSET_MS, Math.min(MAX_TIME_OFFSET_MS, timeOffsetMs));
        // Steps run in ascending order and each raises configVersion, so a file passes each step
        // once. A file without configVersion reads as 0 and gets all three steps.
        if (configVersion < 2) {
            // Older saves: the single animation seeds both the appear and disappear animations
            // ('WORDS' disappears with 'FADE').
            String old = lyricsAnimation == null ? "TYPEWRITER" : lyricsAnimation.toUpperCase(Locale.ROOT);
            appearAnimation = old;
            // For example, lyricsAnimation "words" gives appear WORDS and disappear FADE, while
            // null gives TYPEWRITER for both.
            disappearAnimation = "WORDS".equals(old) ? "FADE" : old;
            configVersion = 2;
        }
        if (configVersion < 3) {
            // Older saves switch to the MINIMAL widget style, once.
            widgetStyle = "MINIMAL";
            configVersion = 3;
        }
        if (configVersion < 4) {
            // Older saves start with the line burst off.
            partyLineBurst = false;
            configVersion = 4;
        }
        // These resets follow the version steps, so they also repair blanks those steps copy in,
        // such as a blank lyricsAnimation.
        if (savedLooks == null) {
            savedLooks = new ArrayList<>();
        }
        // Blank strings reset to defaults.
        if (Text.isBlank(widgetStyle)) {
            widgetStyle = "CARD";
        }
        if (Text.isBlank(appearAnimation)) {
            appearAnimation = "TYPEWRITER";
        }
        if (Text.isBlank(disappearAnimation)) {
            disappearAnimation = "TYPEWRITER";
        }
        if (Text.isBlank(idleAnimation)) {
            idleAnimation = "NONE";
        }
        if (Text.isBlank(colorMode)) {
            colorMode = "SOLID";
        }
        if (Text.isBlank(glowMode)) {
            glowMode = "OFF";
        }
        if (Text.isBlank(glowColor)) {
            glowColor = "MATCH";
        }
        // Numeric ranges (testing the good range also catches NaN).
        if (!(scatterSpread >= 0.25F) || !(scatterSpread <= 4.0F)) {
            scatterSpread = 1.0F;
        }
        // Zero variety is accepted; only negatives, NaN and values above 4 reset.
        if (!(scatterVariety >= 0) || !(scatterVariety <= 4)) {
            scatterVariety = 1.0F;
        }
        // The accepted range is 40-360 degrees, so a saved 30 or 400 resets to 100.
        if (!(scatterArc >= MIN_SCATTER_ARC) || !(scatterArc <= MAX_SCATTER_ARC)) {
            scatterArc = DEFAULT_SCATTER_ARC;
        }
        if (!(sparkleAmount >= 0.25F)) {
            sparkleAmount = 1.0F;
        }
        // Tilt stays within ±45 degrees.
        if (!(Math.abs(lineTilt) <= 45)) {
            // Math.abs keeps NaN as NaN, so a NaN tilt fails the test and resets too; a saved -50
            // becomes 6.
            lineTilt = DEFAULT_LINE_TILT;
        }
        if (!(lineTiltRange >= 5) || !(lineTiltRange <= 30)) {
            lineTiltRange = 15.0F;
        }
        // Only 'ROWS' is kept; anything else becomes 'AROUND'.
        if (!"ROWS".equals(stackStyle)) {
            stackStyle = "AROUND";
        }
        // 'LYRICS' and 'ALWAYS' are kept; anything else becomes 'PLAYING'.
        if (!"LYRICS".equals(partyCritWhen) && !"ALWAYS".equals(partyCritWhen)) {
            partyCritWhen = "PLAYING";
        }
        if (Text.isBlank(layoutMode)) {
            layoutMode = "LINES";
        }
        // Speed multipliers have a floor; NaN fails each check.
        if (!(idleSpeed >= 0.1F)) {
            idleSpeed = 1.0F;
        }
        if (!(colorFlowSpeed >= 0.1F)) {
            colorFlowSpeed = 1.0F;
        }
        // A curve out of range or of the wrong length falls back to the default.
        appearCurve = validCurve(appearCurve, DEFAULT_APPEAR_CURVE);
        disappearCurve = validCurve(disappearCurve, DEFAULT_DISAPPEAR_CURVE);
        if (!(appearLength >= 0.5F) || !(appearLength <= 2)) {
            appearLength = 1.0F;
        }
        if (!(disappearLength >= 0.5F) || !(disappearLength <= 2)) {
            disappearLength = 1.0F;
        }
        // The match is exact, so a lower-case "hud" also becomes WORLD.
        if (!"HUD".equals(lyricsDisplay)) {
            lyricsDisplay = "WORLD"; // anything but HUD is the world renderer
        }
        if (Text.isBlank(hudPosition)) {
            hudPosition = "BOTTOM";
        }
        if (!(hudScale >= 0.5F) || !(hudScale <= 4)) {
            hudScale = 1.5F;
        }
        // Anything but 'SKY' is 'FRONT'.
        if (!"SKY".equals(placement3D)) {
            placement3D = "FRONT";
        }
        // Sky values outside their ranges reset.
        if (!(skyRadius >= 10) || !(skyRadius <= 40)) {
            skyRadius = 20f;
        }
        if (!(skyHeight >= 6) || !(skyHeight <= 30)) {
            skyHeight = 14f;
        }
        if (!(skySpread >= 0) || !(skySpread <= 150)) {
            skySpread = 70f;
        }
        if (!(skyLean >= 0) || !(skyLean <= 1.5F)) {
            skyLean = 1.0f; // catches NaN too
        }
    }

    /** Returns the curve if it is a 4-long array of values in range, else a fresh copy of the fallback. */
    public static float[] validCurve(float[] curve, float[] fallback) {
        // Returns the given array itself when it is valid and a fresh fallback clone otherwise, so
        // callers never receive a default array. The fallback must be non-null.
        if (curve == null || curve.length != 4) {
            return fallback.clone();
        }
        for (int i = 0; i < 4; i++) {
            // x points stay 0-1; y points allow overshoot.
            float low = (i % 2 == 0) ? 0F : CURVE_LOW;
            // Even indices are x (0-1) and odd indices are y (-0.5 to 1.5); for example, {0.3,
            // 1.6, 0.7, 1.0} fails at index 1.
            float high = (i % 2 == 0) ? 1F : CURVE_HIGH;
            if (!(curve[i] >= low) || !(curve[i] <= high)) { // also catches NaN
                return fallback.clone();
            }
        }
        return curve;
    }

    /**
     * load and save use this same path, and the .tmp and .broken files sit beside it.
     */
    private static Path configFile() {
        return Platform.configDir().resolve("daltador.json");
    }
}
