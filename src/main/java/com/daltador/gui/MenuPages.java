/*
 * Builds the config menu as a list of tabs, each a Page holding row controls bound to LyricsConfig
 * through Field getter/setter lambdas, so editing a row writes straight into the config instance
 * the lambdas are handed. Many rows carry shownWhen predicates that read the config when they are
 * called, which lets one row's value hide or reveal others on the same page. The presets page
 * keeps a mutable row list that save and remove callbacks edit after build returns. The link
 * buttons share two static fields with the note that reports their outcome. Labels come from
 * translation keys put together by the small helpers at the end.
 */
package com.daltador.gui;

import com.daltador.Platform;
import com.daltador.config.LyricsConfig;
import com.daltador.gui.controls.ActionRow;
import com.daltador.gui.controls.ButtonRow;
import com.daltador.gui.controls.ColorRow;
import com.daltador.gui.controls.CurveRow;
import com.daltador.gui.controls.CycleRow;
import com.daltador.gui.controls.Field;
import com.daltador.gui.controls.HeaderRow;
import com.daltador.gui.controls.KeyRow;
import com.daltador.gui.controls.NoteRow;
import com.daltador.gui.controls.PresetCardRow;
import com.daltador.gui.controls.Row;
import com.daltador.gui.controls.SegmentRow;
import com.daltador.gui.controls.SliderRow;
import com.daltador.gui.controls.ToggleRow;
import com.daltador.i18n.Lang;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.MediaManager;
import com.daltador.media.TrackInfo;
import com.daltador.render.AccentColor;
import com.daltador.render.Lyrics3DRenderer;
import com.daltador.render.PreviewState;
import com.daltador.render.ShaderFonts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleFunction;
import java.util.function.IntSupplier;

/**
 * The builder behind the config menu: it assembles each page out of the row
 * controls in {@link com.daltador.gui.controls}.
 *
 * <p>Most options are one line, using {@link #toggle}, {@link #slider} or
 * {@link #cycle}; labels and values are looked up through {@link Lang}.
 */
public final class MenuPages {

    /** One tab's contents: category id, icon, and the rows it shows. */
    public record Page(String id, String[] icon, List<Row> rows) {
        /**
         * The key comes from the id and is looked up on every call, so a language change shows on
         * the next draw. For example, "general" gives daltador.tab.general, and description()
         * gives daltador.tab.general.desc.
         */
        public String name() { return Lang.tr("daltador.tab." + id); }

        public String description() { return Lang.tr("daltador.tab." + id + ".desc"); }
    }

    // Enum-backed choice sets, in the order they appear in the cycler.
    private static final String[] APPEAR = {
        "TYPEWRITER", "DROP", "RISE", "WORDS", "FADE", "POP", "WAVE", "WAVE_DOWN", "NONE"
    };
    // "Goes Away" also offers Drift, which "Appears" does not.
    private static final String[] DISAPPEAR = {
        "TYPEWRITER", "DROP", "RISE", "WORDS", "FADE", "POP", "WAVE", "WAVE_DOWN", "DRIFT", "NONE"
    };
    /**
     * NONE must stay a member: the idle speed and strength rows hide while the idle value is NONE,
     * compared without regard to case.
     */
    private static final String[] IDLE = {
        "NONE", "WAVE", "BOUNCE", "SHAKE", "PULSE", "FLOAT", "SWAY"
    };
    /**
     * Cycler values only, not what is stored: colorModeOf and setColorMode fold ALBUM and
     * RAINBOW_LINES into colorMode SOLID plus an accent, while SOLID, GRADIENT and RAINBOW_FLOW go
     * to colorMode as they are.
     */
    private static final String[] COLOR_MODES = {
        "SOLID", "GRADIENT", "RAINBOW_FLOW", "RAINBOW_LINES", "ALBUM"
    };
    /**
     * Any value other than OFF, compared without regard to case, shows the glow colour row.
     */
    private static final String[] GLOW = {"OFF", "SOFT", "STRONG"};
    /**
     * SINGLE, SCATTER and STACK each gate rows in layoutRows, and SCATTER also gates the scatter
     * PvP toggle on the party page; those checks ignore case.
     */
    private static final String[] LAYOUTS =
        {"LINES", "WORDS", "WORDS_TILTED", "STACK", "SINGLE", "SCATTER"};
    /**
     * MINIMAL hides the widget's art toggle, background colour and background opacity rows.
     */
    private static final String[] WIDGET_STYLES = {"CARD", "COMPACT", "MINIMAL"};
    /**
     * Labels are looked up under the widgetBar kind, as in daltador.widgetBar.thin.
     */
    private static final String[] WIDGET_BARS = {"THIN", "THICK", "OFF"};
    // Effects for the widget's text.
    private static final String[] WIDGET_EFFECTS = {"NONE", "WAVE", "RAINBOW", "SHINE"};
    // How the title changes when the song does.
    private static final String[] WIDGET_CHANGES = {"NONE", "FADE", "SLIDE", "TYPEWRITER"};
    /**
     * Offered only while party mode is on.
     */
    private static final String[] PARTY_EFFECTS = {"NOTES", "SPARKLES", "BOTH"};
    // When the crit burst fires; OFF turns it off.
    private static final String[] CRIT_WHEN = {"OFF", "LYRICS", "PLAYING", "ALWAYS"};
    // The typefaces the lyrics and the widget can be set in.
    private static final String[] FONTS =
        {"DEFAULT", "UNIFORM",
         "MONTSERRAT", "POPPINS", "BEBAS", "RIGHTEOUS", "PLAYFAIR", "LOBSTER",
         "PACIFICO", "PRESS_START", "COMIC_RELIEF", "EAGLE_LAKE", "ALT", "ILLAGER",
         "PACK"};
    // Where the opponent's words stand in a fight.
    private static final String[] OPPONENT_SPOTS = {"OFF", "ABOVE", "IN_FRONT", "BEHIND", "AROUND"};
    /**
     * These must match LyricsConfig.WidgetPosition constant names exactly, because the position
     * setter calls valueOf on the chosen string, and a name not in that enum makes it throw
     * IllegalArgumentException.
     */
    private static final String[] POSITIONS = {"TOP_LEFT", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT", "CENTER"};
    // Where the lyrics are drawn: in the world, or on the HUD.
    private static final String[] DISPLAYS = {"WORLD", "HUD"};
    // Where the HUD lyrics sit on screen.
    private static final String[] HUD_SPOTS = {"BOTTOM", "TOP", "LEFT", "RIGHT", "CENTER"};
    // World lyrics either stand in front of you or sit up in the sky.
    private static final String[] PLACEMENTS = {"FRONT", "SKY"};
    /**
     * Labels are looked up under the teleport kind, for example daltador.teleport.glide.
     */
    private static final String[] TELEPORT_MODES = {"STAY", "JUMP", "GLIDE"};
    /**
     * Labels are looked up under the followMode kind, for example daltador.followMode.locked.
     */
    private static final String[] FOLLOW_MODES = {"SPEED", "LOCKED"};
    /**
     * Offered only while the layout is STACK; labels come from the stackStyle kind.
     */
    private static final String[] STACK_STYLES = {"AROUND", "ROWS"};

    // Longest paste the link field accepts.
    private static final int LINK_LETTERS = 120;

    // How long the note answering the link buttons stays up.
    private static final long LINK_MESSAGE_MS = 6_000L;
    /**
     * Outcome text of the last link button press. useLink and forgetLink write it and
     * linkMessage() reads it; being static, it outlives any one build of the pages, and it is null
     * until a button is first pressed.
     */
    private static String linkMessage;
    /**
     * Wall-clock time in milliseconds when linkMessage was set, measured against LINK_MESSAGE_MS
     * to decide whether the note still shows.
     */
    private static long linkMessageAt;

    /**
     * Only static members; no instances are made.
     */
    private MenuPages() {}

    /** Builds every page of the menu. */
    public static List<Page> build(Runnable openControls) {
        // Pages come back in the order they are added here. Each call builds fresh rows, so state
        // held inside rows, such as the preset list, belongs to that one build.
        List<Page> pages = new ArrayList<>();

        // The sync offset slider stores its value rounded to a whole millisecond and reads out
        // with an explicit sign above zero: 250 shows "+250 ms", -40 shows "-40 ms", 0 shows "0
        // ms". In the link section the action row is enabled only while songPlaying() is true, the
        // forget button appears only while LyricsService reports a link id above zero, and the two
        // notes show the link status and the short-lived outcome message.
        pages.add(new Page("general", Icons.GENERAL, List.of(
        toggle("showLyrics", Field.of(c -> c.showLyrics, (c, v) -> c.showLyrics = v)),
        toggle("hidePaused", Field.of(c -> c.autoHide, (c, v) -> c.autoHide = v)),
        // The menu's own language.
        new CycleRow("daltador.option.language",
            Field.of(c -> c.modLanguage, (c, v) -> c.modLanguage = v),
            Lang.LANGUAGES, Lang::label),
        new KeyRow("daltador.option.menuKey", MenuKey.KEY, openControls),
        header("timing"),
        new SliderRow("daltador.option.syncOffset",
            Field.of(c -> (double) c.timeOffsetMs, (c, v) -> c.timeOffsetMs = Math.round(v.doubleValue())),
            -3000, 3000, 10, v -> (v > 0 ? "+" : "") + Math.round(v) + " ms").curved(),
        header("scripts"),
        toggle("romanizeSinhala",
            Field.of(c -> c.romanizeSinhala, (c, v) -> c.romanizeSinhala = v)),
        toggle("romanizeThaana",
            Field.of(c -> c.romanizeThaana, (c, v) -> c.romanizeThaana = v)),
        // This song's LRCLIB link, set by hand.
        header("thisSong"),
        new NoteRow(MenuPages::linkStatus),
        new ActionRow("daltador.option.lrclibLink",
            "daltador.menu.useLink", "daltador.menu.useLink",
            MenuPages::useLink, MenuPages::songPlaying,
            () -> Lang.tr("daltador.option.lrclibLink.hint"))
            .maxLetters(LINK_LETTERS),
        // Only shown while the current song has a link to forget.
        new ButtonRow("daltador.option.forgetLink",
            () -> Lang.tr("daltador.option.forgetLink"),
            () -> Lang.tr("daltador.menu.forgetLink"),
            () -> true, MenuPages::forgetLink)
            .shownWhen(() -> LyricsService.getInstance().currentLink() > 0L),
        new NoteRow(MenuPages::linkMessage),
        header("notifications"),
        toggle("siteWarning",
            Field.of(c -> c.lrclibWarning, (c, v) -> c.lrclibWarning = v)),
        toggle("usageStats",
            Field.of(c -> c.shareUsageStats, (c, v) -> c.shareUsageStats = v)))));

        // presetRows returns a mutable list that save and remove callbacks keep editing after this
        // call returns.
        pages.add(new Page("presets", Icons.PRESETS, presetRows()));

        pages.add(new Page("community", Icons.COMMUNITY, CommunityPage.build()));

        pages.add(new Page("style", Icons.LOOK, styleRows()));

        pages.add(new Page("animation", Icons.ANIMATION, animationRows()));

        pages.add(new Page("layout", Icons.LAYOUT, layoutRows()));

        pages.add(new Page("place", Icons.PLACE, placeRows()));

        pages.add(new Page("widget", Icons.WIDGET, widgetRows()));

        pages.add(new Page("party", Icons.PARTY, partyRows()));

        pages.add(new Page("mods", Icons.MODS, modRows()));

        // The outer list is mutable, but the pages built with List.of keep fixed row lists; their
        // changing contents come from shownWhen predicates rather than from edits.
        return pages;
    }

    // ---------------------------------------------------------------- layout

    private static List<Row> placeRows() {
        // Rows for the display mode that is not chosen stay hidden.
        Field<String> display = Field.of(c -> c.lyricsDisplay, (c, v) -> c.lyricsDisplay = v);
        // Exact, case-sensitive match on "HUD". Any other stored value, null included, counts as
        // world display.
        BooleanSupplier hud = () -> "HUD".equals(display.get());
        // Each predicate reads the config through its Field every time it is called, so switching
        // the display segment shows the other set of rows without rebuilding the page.
        BooleanSupplier world = () -> !hud.getAsBoolean();
        Field<String> placement = Field.of(c -> c.placement3D, (c, v) -> c.placement3D = v);
        // Sky rows need world display and the SKY placement; with HUD display both sky and front
        // are false.
        BooleanSupplier sky = () -> world.getAsBoolean() && "SKY".equals(placement.get());
        // Any placement other than exactly "SKY", null included, counts as front.
        BooleanSupplier front = () -> world.getAsBoolean() && !"SKY".equals(placement.get());
        // Rows for the side that is off are hidden rather than removed, so a row keeps its place
        // in the list and shows again when the choice flips back.
        return List.of(
        new SegmentRow("daltador.option.lyricsDisplay", display,
            DISPLAYS, v -> valueName("display", v)),
        header("world").shownWhen(world),
        new SegmentRow("daltador.option.placement", placement,
            PLACEMENTS, v -> valueName("placement", v))
            .shownWhen(world),
        slider("distance", Field.of(c -> c.textDistance3D, (c, v) -> c.textDistance3D = v),
            3, 24, 1, v -> Lang.tr("daltador.value.blocks",
            String.format(Locale.ROOT, "%.0f", v))).shownWhen(front),
        slider("height", Field.of(c -> c.textHeightOffset3D, (c, v) -> c.textHeightOffset3D = v),
            -2, 5, 0.5, v -> String.format(Locale.ROOT, "%.1f", v)).shownWhen(front),
        slider("sideSpread", Field.of(c -> c.sideSpread3D, (c, v) -> c.sideSpread3D = v),
            10, 80, 5, v -> String.format(Locale.ROOT, "%.0f°", v)).shownWhen(front),
        toggle("keepOnScreen",
            Field.of(c -> c.keepOnScreen3D, (c, v) -> c.keepOnScreen3D = v)).shownWhen(front),
        // 20 reads as instant; only shown while keep-on-screen is on.
        slider("keepOnScreenSpeed",
            Field.of(c -> c.keepOnScreenSpeed3D, (c, v) -> c.keepOnScreenSpeed3D = v),
            1, 20, 1, v -> v >= 20.0 ? Lang.tr("daltador.value.instant")
                : String.format(Locale.ROOT, "%.0f", v)).shownWhen(
                () -> front.getAsBoolean() && LyricsConfig.getInstance().keepOnScreen3D),
        slider("skyRadius", Field.of(c -> (double) c.skyRadius, (c, v) -> c.skyRadius = v.floatValue()),
            10, 40, 1, v -> Lang.tr("daltador.value.blocks",
            String.format(Locale.ROOT, "%.0f", v))).shownWhen(sky),
        slider("skyHeight", Field.of(c -> (double) c.skyHeight, (c, v) -> c.skyHeight = v.floatValue()),
            6, 30, 1, v -> Lang.tr("daltador.value.blocks",
            String.format(Locale.ROOT, "%.0f", v))).shownWhen(sky),
        slider("skySpread", Field.of(c -> (double) c.skySpread, (c, v) -> c.skySpread = v.floatValue()),
            0, 150, 5, v -> String.format(Locale.ROOT, "%.0f°", v)).shownWhen(sky),
        slider("skyLean", Field.of(c -> (double) c.skyLean, (c, v) -> c.skyLean = v.floatValue()),
            0.0, 1.5, 0.05, v -> Math.round(v * 100) + "%").shownWhen(sky),
        toggle("facePlayer", Field.of(c -> c.facePlayer3D, (c, v) -> c.facePlayer3D = v))
            .shownWhen(world),
        toggle("seeThrough", Field.of(c -> c.seeThroughWalls3D, (c, v) -> c.seeThroughWalls3D = v))
            .shownWhen(world),
        header("moving").shownWhen(world),
        slider("speedLead", Field.of(c -> c.speedLead3D, (c, v) -> c.speedLead3D = v),
            0, 2.0, 0.1, v -> v <= 0 ? Lang.tr("daltador.value.off")
                : Lang.tr("daltador.value.secondsAhead", String.format(Locale.ROOT, "%.1f", v)))
            .shownWhen(world),
        slider("followYou", Field.of(c -> c.anchorFollow3D, (c, v) -> c.anchorFollow3D = v),
            0, 1.0, 0.1, v -> v <= 0 ? Lang.tr("daltador.value.fixedInWorld")
                : Math.round(v * 100) + "%").shownWhen(world),
        new SegmentRow("daltador.option.followMode",
            Field.of(c -> c.followMode3D, (c, v) -> c.followMode3D = v),
            FOLLOW_MODES, v -> valueName("followMode", v)).shownWhen(world),
        slider("heightDeadZone", Field.of(c -> c.verticalDeadZone3D, (c, v) -> c.verticalDeadZone3D = v),
            0, 20, 1, v -> v <= 0 ? Lang.tr("daltador.value.off")
                : Lang.tr("daltador.value.blocks", String.format(Locale.ROOT, "%.0f", v)))
            .shownWhen(world),
        new SegmentRow("daltador.option.teleportFollow",
            Field.of(c -> c.teleportFollow3D, (c, v) -> c.teleportFollow3D = v),
            TELEPORT_MODES, v -> valueName("teleport", v)).shownWhen(world),
        header("hud").shownWhen(hud),
        // Picking a spot clears any dragged position; while one is set the
        // value reads as "Free".
        new CycleRow("daltador.option.hudPosition",
            Field.of(c -> c.hudPosition, (c, v) -> {
                // Choosing a named spot discards any dragged position. -1 marks "no dragged
                // position", and the label below reads "Free" only while hudX is 0 or more.
                c.hudPosition = v;
                c.hudX = -1;
                c.hudY = -1;
            }), HUD_SPOTS, v -> LyricsConfig.getInstance().hudX >= 0
                ? Lang.tr("daltador.position.free") : valueName("hudSpot", v))
            .shownWhen(hud),
        slider("hudScale", Field.of(c -> (double) c.hudScale, (c, v) -> c.hudScale = v.floatValue()),
            0.5, 4.0, 0.05, v -> String.format(Locale.ROOT, "%.2fx", v)).shownWhen(hud),
        toggle("hudAlternate", Field.of(c -> c.hudAlternate, (c, v) -> c.hudAlternate = v))
            .shownWhen(hud),
        new NoteRow("daltador.menu.hudDragNote").shownWhen(hud),
        new ButtonRow("daltador.option.hudReset",
            () -> Lang.tr("daltador.option.hudReset"),
            () -> Lang.tr("daltador.menu.resetButton"), () -> true,
            MenuPages::resetHud).shownWhen(hud));
    }

    /** Puts the HUD's spot, dragged position and scale back to their defaults. */
    private static void resetHud() {
        // Defaults are taken from a newly constructed LyricsConfig, so they follow its field
        // initialisers and constructor. Only these four HUD fields change; every other setting is
        // left as it is.
        LyricsConfig config = LyricsConfig.getInstance();
        LyricsConfig defaults = new LyricsConfig();
        config.hudPosition = defaults.hudPosition;
        config.hudX = defaults.hudX;
        config.hudY = defaults.hudY;
        config.hudScale = defaults.hudScale;
    }

    // --------------------------------------------------------------- presets

    /** The catalogue, then the looks you have saved - and a button to make more. */
    private static List<Row> presetRows() {
        // A mutable list, because saveLook inserts into it and each saved card's remove callback
        // deletes from it after this method returns.
        List<Row> rows = new ArrayList<>();

        // Catalogue cards are indexed by their position in Presets.ALL, which here is also their
        // position in rows.
        for (int i = 0; i < Presets.ALL.size(); i++) {
            rows.add(new PresetCardRow(Presets.ALL.get(i), i));
        }

        // Read once, only to list the looks stored at build time; the callbacks below fetch the
        // instance again when they run.
        LyricsConfig config = LyricsConfig.getInstance();
        // Row layout after this point: the save action, one card per saved look, and the "no
        // looks" note last. saveLook depends on that note staying last.
        rows.add(header("myLooks"));

        // Saving is allowed while fewer than 12 looks are stored.
        rows.add(new ActionRow("daltador.option.saveLook",
            "daltador.menu.save", "daltador.menu.full",
            name -> saveLook(rows, name),
            () -> LyricsConfig.getInstance().savedLooks.size() < SavedLooks.MAX,
            () -> SavedLooks.nextName(LyricsConfig.getInstance())));

        // Each stored look becomes a card; savedCard gives it the current row count, which equals
        // the slot it is appended to.
        for (LyricsConfig.SavedLook look : config.savedLooks) {
            rows.add(savedCard(look, rows));
        }

        // Must remain the last row: saveLook inserts new cards at size() - 1 so they land above
        // it. With 5 catalogue cards and 2 saved looks the list holds 10 rows, and a new card goes
        // to index 9, pushing the note to 10.
        rows.add(new NoteRow("daltador.menu.noLooks")
            .shownWhen(() -> LyricsConfig.getInstance().savedLooks.isEmpty()));

        // Returned as is, so the page shares this very list with the callbacks that edit it.
        return rows;
    }

    /** Captures the present look and shows its card at once. */
    private static void saveLook(List<Row> rows, String name) {
        // Capture runs before the add, so the new look records the current settings rather than
        // the list it joins.
        LyricsConfig config = LyricsConfig.getInstance();
        LyricsConfig.SavedLook look = SavedLooks.capture(config, name);
        // Stored in the config first, then shown; the save row's enable check reads
        // savedLooks.size(), so after this add it compares the new count against SavedLooks.MAX.
        config.savedLooks.add(look);
        // Inserted just above the trailing "no looks" note.
        rows.add(rows.size() - 1, savedCard(look, rows));
    }

    /**
     * One of the player's own looks, built on the catalogue's own card.
     */
    private static Row savedCard(LyricsConfig.SavedLook look, List<Row> rows) {
        // The index passed is the row count at the moment the card is made.
        PresetCardRow card = new PresetCardRow(SavedLooks.preset(look), rows.size());
        // The callback captures both the look and this exact card, so it removes those objects
        // rather than whatever sits at some index.
        return card.removable(() -> {
            // Removing drops it from the config and from the list on screen.
            LyricsConfig.getInstance().savedLooks.remove(look);
            // card is a Row, so this calls List.remove(Object), not remove(int), and drops this
            // card whatever its position.
            rows.remove(card);
        });
    }

    // ----------------------------------------------------------------- party

    private static List<Row> partyRows() {
        // One Field serves as the toggle's binding and, through on::get, as the visibility check
        // for the three rows that follow.
        Field<Boolean> on = Field.of(c -> c.partyMode, (c, v) -> c.partyMode = v);
        // Reads the layout page's setting directly, ignoring case, so the scatter PvP toggle and
        // its note swap as soon as the layout changes.
        BooleanSupplier scatter = () -> "SCATTER".equalsIgnoreCase(LyricsConfig.getInstance().layoutMode);
        // Fixed list; the scatter toggle and the words note are never shown together, since one is
        // gated on scatter and the other on its negation.
        return List.of(
        toggle("partyMode", on),
        new SegmentRow("daltador.option.partyEffects",
            Field.of(c -> c.partyEffects, (c, v) -> c.partyEffects = v),
            PARTY_EFFECTS, v -> valueName("partyEffects", v)).shownWhen(on::get),
        slider("partyDensity", Field.of(c -> (double) c.partyDensity, (c, v) -> c.partyDensity = v.floatValue()),
            0.25, 3.0, 0.25, v -> String.format(Locale.ROOT, "%.2fx", v)).shownWhen(on::get),
        toggle("partyLineBurst", Field.of(c -> c.partyLineBurst, (c, v) -> c.partyLineBurst = v))
            .shownWhen(on::get),
        header("pvp"),
        cycle("opponent", Field.of(c -> c.opponentAnchor3D, (c, v) -> c.opponentAnchor3D = v),
            OPPONENT_SPOTS, "opponent"),
        // Only offered with the SCATTER layout; otherwise a note stands in.
        toggle("scatterPvp", Field.of(c -> c.scatterPvp, (c, v) -> c.scatterPvp = v)).shownWhen(scatter),
        new NoteRow("daltador.menu.pvpWordsNote").shownWhen(() -> !scatter.getAsBoolean()),
        // OFF disables the burst; any other value also picks when it fires.
        new SegmentRow("daltador.option.partyCritBurst",
            Field.of(c -> c.partyCritBurst ? c.partyCritWhen : "OFF",
                (c, v) -> {
                    // One segment drives two fields. Choosing LYRICS sets the burst on and the
                    // timing to LYRICS; choosing OFF turns the burst off and leaves partyCritWhen
                    // at LYRICS, and the getter then reads OFF because the burst flag is false.
                    c.partyCritBurst = !"OFF".equals(v);
                    // The timing is written only for a value other than OFF, so partyCritWhen
                    // never holds OFF through this row.
                    if (c.partyCritBurst) c.partyCritWhen = v;
                }),
            CRIT_WHEN, v -> valueName("critWhen", v)));
    }

    // ---------------------------------------------------------------- widget

    private static List<Row> widgetRows() {
        // Shared by the style segment and three MINIMAL checks below, so those rows follow the
        // style as soon as it changes.
        Field<String> style = Field.of(c -> c.widgetStyle, (c, v) -> c.widgetStyle = v);
        return List.of(
        toggle("showWidget", Field.of(c -> c.showPlayerWidget, (c, v) -> c.showPlayerWidget = v)),
        new SegmentRow("daltador.option.widgetStyle", style, WIDGET_STYLES,
            v -> valueName("widgetStyle", v)),
        // Picking a corner clears any dragged position; while one is set the
        // value reads as "Free".
        header("position"),
        new CycleRow("daltador.option.position",
            Field.of(c -> c.playerWidgetPosition.name(), (c, v) -> {
                // The enum constant's name is what the cycler shows and sets; a string not among
                // the WidgetPosition names throws here.
                c.playerWidgetPosition = LyricsConfig.WidgetPosition.valueOf(v);
                // -1 marks "no dragged position"; while widgetX is 0 or more the position label
                // reads "Free" instead of the corner name.
                c.widgetX = -1;
                c.widgetY = -1;
            }), POSITIONS,
            v -> LyricsConfig.getInstance().widgetX >= 0
                ? Lang.tr("daltador.position.free") : valueName("position", v)),
        new NoteRow("daltador.menu.dragNote"),
        header("size"),
        slider("widgetScale", Field.of(c -> (double) c.playerWidgetScale, (c, v) -> c.playerWidgetScale = v.floatValue()),
            0.6, 1.6, 0.05, v -> String.format(Locale.ROOT, "%.2fx", v)),
        slider("widgetOpacity", Field.of(c -> (double) c.playerWidgetAlpha, (c, v) -> c.playerWidgetAlpha = v.floatValue()),
            0.2, 1.0, 0.05, v -> Math.round(v * 100) + "%"),
        header("content"),
        toggle("widgetArt", Field.of(c -> c.widgetArt, (c, v) -> c.widgetArt = v))
            .shownWhen(() -> !"MINIMAL".equalsIgnoreCase(style.get())),
        toggle("widgetTimes", Field.of(c -> c.widgetTimes, (c, v) -> c.widgetTimes = v)),
        new SegmentRow("daltador.option.widgetBar",
            Field.of(c -> c.widgetBar, (c, v) -> c.widgetBar = v), WIDGET_BARS,
            v -> valueName("widgetBar", v)),
        header("widgetColors"),
        ColorRow.named("daltador.option.widgetAccent",
            Field.of(c -> c.widgetAccent, (c, v) -> c.widgetAccent = v),
            Field.of(c -> c.widgetAccentHex, (c, v) -> c.widgetAccentHex = v),
            widgetAccentSwatches()),
        ColorRow.plain("daltador.option.widgetTitleColor",
            Field.of(c -> c.widgetTitleColorHex, (c, v) -> c.widgetTitleColorHex = v),
            widgetTextSwatches(0xF4F4F8, () -> LyricsConfig.getInstance().widgetTitleColorHex)),
        ColorRow.plain("daltador.option.widgetSubColor",
            Field.of(c -> c.widgetSubColorHex, (c, v) -> c.widgetSubColorHex = v),
            widgetTextSwatches(0xA9A9BD, () -> LyricsConfig.getInstance().widgetSubColorHex)),
        ColorRow.plain("daltador.option.widgetBgColor",
            Field.of(c -> c.widgetBgColorHex, (c, v) -> c.widgetBgColorHex = v),
            widgetBackgroundSwatches())
            .shownWhen(() -> !"MINIMAL".equalsIgnoreCase(style.get())),
        slider("widgetBgAlpha", Field.of(c -> (double) c.widgetBgAlpha, (c, v) -> c.widgetBgAlpha = v.floatValue()),
            0, 1.0, 0.05, v -> Math.round(v * 100) + "%")
            .shownWhen(() -> !"MINIMAL".equalsIgnoreCase(style.get())),
        header("widgetText"),
        // The widget has its own typeface, separate from the lyrics font.
        cycle("widgetFont", Field.of(c -> c.widgetFont, (c, v) -> c.widgetFont = v), FONTS, "font"),
        cycle("widgetTextEffect",
            Field.of(c -> c.widgetTextEffect, (c, v) -> c.widgetTextEffect = v), WIDGET_EFFECTS, "widgetTextEffect"),
        cycle("widgetChangeAnim",
            Field.of(c -> c.widgetChangeAnim, (c, v) -> c.widgetChangeAnim = v), WIDGET_CHANGES, "widgetChangeAnim"),
        slider("widgetMarqueeSpeed",
            Field.of(c -> (double) c.widgetMarqueeSpeed, (c, v) -> c.widgetMarqueeSpeed = v.floatValue()),
            0.25, 3.0, 0.25, v -> String.format(Locale.ROOT, "%.2fx", v))
        );
    }

    // ----------------------------------------------------------- look & feel

    private static List<Row> styleRows() {
        // The cycler sees five values while the config keeps two fields; colorModeOf reads them
        // and setColorMode writes both back.
        Field<String> colorMode = Field.of(MenuPages::colorModeOf, MenuPages::setColorMode);
        // Drop shadow and background only show while the outline is off.
        Field<Boolean> outline = Field.of(c -> c.lyricsGlowEffect, (c, v) -> c.lyricsGlowEffect = v);
        // Only read to gate the through-walls shadow row, which needs the outline off and the drop
        // shadow on.
        Field<Boolean> dropShadow = Field.of(c -> c.lyricsDropShadow, (c, v) -> c.lyricsDropShadow = v);
        // Drives the glow segment and hides the glow colour row while it reads OFF.
        Field<String> glow = Field.of(c -> c.glowMode, (c, v) -> c.glowMode = v);
        // Shared by the sparkle toggle and the sparkle amount row it gates.
        Field<Boolean> sparkle = Field.of(c -> c.textSparkle, (c, v) -> c.textSparkle = v);
        // The text size label shows Lyrics3DRenderer.effectiveScale of the slider value rather
        // than the raw value. The text colour row shows under SOLID and GRADIENT, the second
        // colour only under GRADIENT, and the flow speed only under RAINBOW_FLOW, all compared by
        // exact value from the colour mode field.
        return List.of(
        header("text"),
        cycle("font", Field.of(c -> c.lyricsFont, (c, v) -> c.lyricsFont = v), FONTS, "font"),
        new NoteRow("daltador.menu.shaderFontNote")
            .shownWhen(() -> ShaderFonts.swapping(LyricsConfig.getInstance())),
        slider("textSize", Field.of(c -> (double) c.lyricsFontScale, (c, v) -> c.lyricsFontScale = v.floatValue()),
            0.5, 2.0, 0.25, v -> String.format(Locale.ROOT, "%.2fx",
            Lyrics3DRenderer.effectiveScale((float) v))),
        toggle("bold", Field.of(c -> c.boldActiveLyric, (c, v) -> c.boldActiveLyric = v)),
        toggle("uppercase", Field.of(c -> c.lyricsUppercase, (c, v) -> c.lyricsUppercase = v)),
        header("spacing"),
        slider("letterSpacing", Field.of(c -> (double) c.letterSpacing, (c, v) -> c.letterSpacing = v.floatValue()),
            -1, 3, 0.25, MenuPages::pixels),
        slider("lineSpacing", Field.of(c -> (double) c.lineSpacing, (c, v) -> c.lineSpacing = v.floatValue()),
            -2, 8, 0.5, MenuPages::pixels),
        header("color"),
        cycle("colorMode", colorMode, COLOR_MODES, "colorMode"),
        ColorRow.named("daltador.option.textColor",
            Field.of(c -> c.accentColor, (c, v) -> c.accentColor = v),
            Field.of(c -> c.lyricsColorHex, (c, v) -> c.lyricsColorHex = v),
            paletteSwatches(() -> LyricsConfig.getInstance().lyricsColorHex))
            .shownWhen(() -> "SOLID".equals(colorMode.get()) || "GRADIENT".equals(colorMode.get())),
        ColorRow.plain("daltador.option.secondColor",
            Field.of(c -> c.secondColorHex, (c, v) -> c.secondColorHex = v),
            paletteSwatches(() -> LyricsConfig.getInstance().secondColorHex))
            .shownWhen(() -> "GRADIENT".equals(colorMode.get())),
        slider("colorFlowSpeed", Field.of(c -> (double) c.colorFlowSpeed, (c, v) -> c.colorFlowSpeed = v.floatValue()),
            0.25, 3.0, 0.25, v -> String.format(Locale.ROOT, "%.2fx", v))
            .shownWhen(() -> "RAINBOW_FLOW".equals(colorMode.get())),
        header("outline"),
        toggle("outline", outline),
        ColorRow.plain("daltador.option.outlineColour",
            Field.of(c -> c.lyricsOutlineColorHex, (c, v) -> c.lyricsOutlineColorHex = v),
            outlineSwatches())
            .shownWhen(outline::get),
        slider("outlineThickness",
            Field.of(c -> (double) c.outlineThickness, (c, v) -> c.outlineThickness = v.floatValue()),
            0.75, 1.5, 0.05, v -> Math.round(v * 100) + "%")
            .shownWhen(outline::get),
        toggle("dropShadow", dropShadow).shownWhen(() -> !outline.get()),
        toggle("shadowThroughWalls",
            Field.of(c -> c.shadowThroughWalls, (c, v) -> c.shadowThroughWalls = v))
            .shownWhen(() -> !outline.get() && dropShadow.get()),
        slider("background", Field.of(c -> (double) c.lyricsBgAlpha, (c, v) -> c.lyricsBgAlpha = v.floatValue()),
            0, 1.0, 0.05, v -> v <= 0.01 ? Lang.tr("daltador.value.off") : Math.round(v * 100) + "%")
            .shownWhen(() -> !outline.get()),
        header("glow"),
        new SegmentRow("daltador.option.glow", glow, GLOW, v -> valueName("glow", v)),
        ColorRow.named("daltador.option.glowColor",
            Field.of(c -> c.glowColor, (c, v) -> c.glowColor = v),
            Field.of(c -> c.glowColorHex, (c, v) -> c.glowColorHex = v),
            glowSwatches())
            .shownWhen(() -> !"OFF".equalsIgnoreCase(glow.get())),
        toggle("sparkle", sparkle),
        slider("sparkleAmount", Field.of(c -> (double) c.sparkleAmount, (c, v) -> c.sparkleAmount = v.floatValue()),
            0.5, 4.0, 0.25, v -> String.format(Locale.ROOT, "%.2fx", v))
            .shownWhen(sparkle::get));
    }

    // --------------------------------------------------------------- reveal

    private static List<Row> animationRows() {
        // The appear setter writes two config fields, so each choice here lands in both
        // appearAnimation and lyricsAnimation.
        Field<String> appear = Field.of(c -> c.appearAnimation, (c, v) -> {
            c.appearAnimation = v;
            c.lyricsAnimation = v; // keep the older field in sync
        });
        // Goes Away reads and writes only its own field.
        Field<String> disappear = Field.of(c -> c.disappearAnimation, (c, v) -> c.disappearAnimation = v);
        // When sync is on the typewriter speed slider hides, even while either animation is
        // TYPEWRITER.
        Field<Boolean> typewriterSync = Field.of(c -> c.typewriterSync, (c, v) -> c.typewriterSync = v);
        Field<String> idle = Field.of(c -> c.idleAnimation, (c, v) -> c.idleAnimation = v);
        // Gates both curve editors and both length sliders.
        Field<Boolean> curves = Field.of(c -> c.customCurves, (c, v) -> c.customCurves = v);
        // The sync toggle looks only at Appears, while the speed slider looks at Appears or Goes
        // Away; both compare TYPEWRITER without regard to case.
        return List.of(
        header("intro"),
        new CycleRow("daltador.option.appear", appear,
            APPEAR, v -> valueName("animation", v)),
        new CycleRow("daltador.option.disappear", disappear,
            DISAPPEAR, v -> valueName("animationOut", v)),
        // The typewriter speed serves Appears and Goes Away both, so the row
        // shows when either one is typing and sync is off.
        slider("typewriterSpeed", Field.of(c -> (double) c.typewriterSpeed, (c, v) -> c.typewriterSpeed = v.floatValue()),
            0.25, 3.0, 0.25, v -> String.format(Locale.ROOT, "%.2fx", v))
            .shownWhen(() -> ("TYPEWRITER".equalsIgnoreCase(appear.get())
                || "TYPEWRITER".equalsIgnoreCase(disappear.get())) && !typewriterSync.get()),
        toggle("typewriterSync", typewriterSync)
            .shownWhen(() -> "TYPEWRITER".equalsIgnoreCase(appear.get())),
        toggle("customCurves", curves),
        new CurveRow("daltador.option.appearCurve",
            Field.of(c -> c.appearCurve, (c, v) -> c.appearCurve = v),
            LyricsConfig.DEFAULT_APPEAR_CURVE)
            .shownWhen(curves::get),
        slider("appearLength", Field.of(c -> (double) c.appearLength, (c, v) -> c.appearLength = v.floatValue()),
            0.5, 2.0, 0.1, v -> String.format(Locale.ROOT, "%.1fx", v))
            .shownWhen(curves::get),
        new CurveRow("daltador.option.disappearCurve",
            Field.of(c -> c.disappearCurve, (c, v) -> c.disappearCurve = v),
            LyricsConfig.DEFAULT_DISAPPEAR_CURVE)
            .shownWhen(curves::get),
        slider("disappearLength", Field.of(c -> (double) c.disappearLength, (c, v) -> c.disappearLength = v.floatValue()),
            0.5, 2.0, 0.1, v -> String.format(Locale.ROOT, "%.1fx", v))
            .shownWhen(curves::get),
        header("idle"),
        cycle("idle", idle, IDLE, "idle"),
        slider("idleSpeed", Field.of(c -> (double) c.idleSpeed, (c, v) -> c.idleSpeed = v.floatValue()),
            0.25, 3.0, 0.25, v -> String.format(Locale.ROOT, "%.2fx", v))
            .shownWhen(() -> !"NONE".equalsIgnoreCase(idle.get())),
        slider("idleStrength", Field.of(c -> (double) c.idleStrength, (c, v) -> c.idleStrength = v.floatValue()),
            0.25, 2.0, 0.25, v -> String.format(Locale.ROOT, "%.2fx", v))
            .shownWhen(() -> !"NONE".equalsIgnoreCase(idle.get())));
    }

    // ---------------------------------------------------------------- layout

    private static List<Row> layoutRows() {
        // All layout-gated rows below read this Field when checked, so changing the segment
        // reshows them without a rebuild.
        Field<String> layout = Field.of(c -> c.layoutMode, (c, v) -> c.layoutMode = v);
        // Compared without regard to case, like the other two layout checks.
        BooleanSupplier single = () -> "SINGLE".equalsIgnoreCase(layout.get());
        BooleanSupplier scatter = () -> "SCATTER".equalsIgnoreCase(layout.get());
        BooleanSupplier stack = () -> "STACK".equalsIgnoreCase(layout.get());
        // Also used to gate the tilt range slider, which shows only with SINGLE layout and random
        // tilt on.
        Field<Boolean> randomTilt = Field.of(c -> c.lineTiltRandom, (c, v) -> c.lineTiltRandom = v);
        // The wrap width slider stores a whole number of pixels (Math.round then an int cast) and
        // hides under SINGLE; every other layout shows it.
        return List.of(
        new SegmentRow("daltador.option.layout", layout,
            LAYOUTS, v -> valueName("layout", v)),
        // STACK only.
        new SegmentRow("daltador.option.stackStyle",
            Field.of(c -> c.stackStyle, (c, v) -> c.stackStyle = v),
            STACK_STYLES, v -> valueName("stackStyle", v)).shownWhen(stack),
        // SINGLE only.
        slider("lineTilt", Field.of(c -> (double) c.lineTilt, (c, v) -> c.lineTilt = v.floatValue()),
            -30, 30, 1, v -> String.format(Locale.ROOT, "%.0f°", v)).shownWhen(single),
        toggle("lineTiltRandom", randomTilt).shownWhen(single),
        slider("lineTiltRange", Field.of(c -> (double) c.lineTiltRange, (c, v) -> c.lineTiltRange = v.floatValue()),
            5, 30, 1, v -> String.format(Locale.ROOT, "±%.0f°", v))
            .shownWhen(() -> single.getAsBoolean() && randomTilt.get()),
        // SCATTER only.
        slider("scatterSpread", Field.of(c -> (double) c.scatterSpread, (c, v) -> c.scatterSpread = v.floatValue()),
            0.5, 2.0, 0.1, v -> String.format(Locale.ROOT, "%.1fx", v)).shownWhen(scatter),
        slider("scatterVariety", Field.of(c -> (double) c.scatterVariety, (c, v) -> c.scatterVariety = v.floatValue()),
            0.0, 2.0, 0.1, v -> String.format(Locale.ROOT, "%.1fx", v)).shownWhen(scatter),
        slider("scatterArc", Field.of(c -> (double) c.scatterArc, (c, v) -> c.scatterArc = v.floatValue()),
            40, 360, 10, v -> String.format(Locale.ROOT, "%.0f°", v)).shownWhen(scatter),
        slider("lineWidth", Field.of(c -> (double) c.lyricsWrapWidth, (c, v) -> c.lyricsWrapWidth = (int) Math.round(v)),
            60, 280, 10, v -> Math.round(v) + " px").shownWhen(() -> !single.getAsBoolean()),
        header("line"),
        toggle("karaoke", Field.of(c -> c.activeLineHighlight, (c, v) -> c.activeLineHighlight = v)),
        toggle("preview", Field.of(c -> c.showNextLinePreview, (c, v) -> c.showNextLinePreview = v)),
        toggle("previousLine", Field.of(c -> c.showPreviousLine, (c, v) -> c.showPreviousLine = v)),
        toggle("countdown", Field.of(c -> c.showInstrumentalCountdown, (c, v) -> c.showInstrumentalCountdown = v))
        );
    }

    // ----------------------------------------------------------------- color

    /** Folds the stored colour mode and accent into one cycler value:
     *  ALBUM and RAINBOW_LINES are kept as accent colours under SOLID. */
    private static String colorModeOf(LyricsConfig config) {
        // A null mode reads as SOLID; upper-casing with Locale.ROOT makes the later comparisons
        // case-insensitive.
        String mode = config.colorMode == null ? "SOLID" : config.colorMode.toUpperCase(Locale.ROOT);
        // These two modes come back as they are, whatever the accent holds.
        if ("GRADIENT".equals(mode) || "RAINBOW_FLOW".equals(mode)) {
            return mode;
        }
        // A null accent falls through to SOLID below.
        String accent = config.accentColor == null ? "" : config.accentColor.toUpperCase(Locale.ROOT);
        // For example colorMode "solid" with accent "rainbow" gives RAINBOW_LINES, and colorMode
        // "SOLID" with accent "ICE" gives SOLID. A stored mode other than GRADIENT or RAINBOW_FLOW
        // is also decided by the accent here.
        return switch (accent) {
            case "ALBUM" -> "ALBUM";
            case "RAINBOW" -> "RAINBOW_LINES";
            default -> "SOLID";
        };
    }

    /** Stores a cycler value back as colour mode plus accent. */
    private static void setColorMode(LyricsConfig config, String mode) {
        // Taken before the switch because the default branch needs to know what the accent held
        // before the new mode was written.
        boolean accentIsMode = "ALBUM".equalsIgnoreCase(config.accentColor)
            || "RAINBOW".equalsIgnoreCase(config.accentColor);
        // Matched exactly, so the incoming value needs the upper-case spelling used in
        // COLOR_MODES.
        switch (mode) {
            // ALBUM is stored as SOLID mode with ALBUM accent, which colorModeOf folds back into
            // ALBUM.
            case "ALBUM" -> {
                config.colorMode = "SOLID";
                config.accentColor = "ALBUM";
            }
            // RAINBOW_LINES is stored as SOLID mode with RAINBOW accent.
            case "RAINBOW_LINES" -> {
                config.colorMode = "SOLID";
                config.accentColor = "RAINBOW";
            }
            // SOLID, GRADIENT and RAINBOW_FLOW go to colorMode directly.
            default -> {
                config.colorMode = mode;
                // Leaving album/rainbow falls back to a plain accent.
                if (accentIsMode) {
                    // Example: from ALBUM (SOLID plus ALBUM) choosing GRADIENT stores GRADIENT
                    // with accent ICE, so the next colorModeOf read gives GRADIENT. Had the accent
                    // stayed ALBUM, picking SOLID would read back as ALBUM. A palette accent is
                    // left untouched.
                    config.accentColor = "ICE";
                }
            }
        }
    }

    // ------------------------------------------------------------------ link

    private static boolean songPlaying() {
        // A null track counts as nothing playing, as does one that fails isValidTrack.
        TrackInfo track = MediaManager.getInstance().getCurrentTrack();
        return track != null && track.isValidTrack();
    }

    /**
     * Three states: nothing playing, a linked song shown with its id after "#", or a hint on how
     * to link one. A link id of zero or below counts as no link.
     */
    private static String linkStatus() {
        if (!songPlaying()) {
            return Lang.tr("daltador.link.nothingPlaying");
        }
        long link = LyricsService.getInstance().currentLink();
        return link > 0L
            ? Lang.tr("daltador.link.linked", "#" + link)
            : Lang.tr("daltador.link.how");
    }

    /**
     * The pasted text is handed to LyricsService, which decides whether it is a link.
     */
    private static void useLink(String pasted) {
        LyricsService.LinkResult result = LyricsService.getInstance().linkCurrent(pasted);
        // Any result other than LINKED or NOT_A_LINK reports nothing playing.
        String key = result == LyricsService.LinkResult.LINKED ? "daltador.link.done"
            : result == LyricsService.LinkResult.NOT_A_LINK ? "daltador.link.notALink"
            : "daltador.link.nothingPlaying";
        // Translated now, at press time, so the message keeps the language in force when the
        // button was used.
        linkMessage = Lang.tr(key);
        // Starts the window during which linkMessage() returns the text.
        linkMessageAt = System.currentTimeMillis();
    }

    /**
     * Asks the service to drop the link, then shows the outcome through the same message fields as
     * useLink.
     */
    private static void forgetLink() {
        LyricsService.getInstance().forgetCurrentLink();
        linkMessage = Lang.tr("daltador.link.forgot");
        linkMessageAt = System.currentTimeMillis();
    }

    /** The last link message while it is still fresh, otherwise nothing. */
    private static String linkMessage() {
        // Example: set at time t, the message shows while now - t is below 6000 ms and null comes
        // back from t + 6000 on. Null also comes back before any button has been pressed.
        return linkMessage != null && System.currentTimeMillis() - linkMessageAt < LINK_MESSAGE_MS
            ? linkMessage : null;
    }

    // -------------------------------------------------------------- mod hook

    /**
     * Options for other mods. Each mod's switches show only when it is
     * installed; otherwise a note says what is missing.
     */
    private static List<Row> modRows() {
        // Each check asks Platform.hasMod when called, not once at build time.
        BooleanSupplier etched = () -> Platform.hasMod("etched");
        BooleanSupplier barrelRoll = () -> Platform.hasMod("do_a_barrel_roll");
        BooleanSupplier flashback = () -> Platform.hasMod("flashback");
        // Each mod gets a header, its toggles shown only while the mod is present, and a "missing"
        // note shown only while it is absent.
        List<Row> rows = new ArrayList<>();
        rows.add(header("etched"));
        // Shown only with the etched mod.
        rows.add(toggle("inGameRecords", Field.of(c -> c.inGameRecords, (c, v) -> c.inGameRecords = v))
            .shownWhen(etched));
        // The exact negation of the toggle's check, so one of the two always shows.
        rows.add(new NoteRow("daltador.menu.etchedMissing").shownWhen(() -> !etched.getAsBoolean()));
        rows.add(header("barrelRoll"));
        rows.add(toggle("rollWithCamera", Field.of(c -> c.rollWithCamera, (c, v) -> c.rollWithCamera = v))
            .shownWhen(barrelRoll)); // hidden, not greyed, when this mod is absent
        // Shown only while do_a_barrel_roll is absent.
        rows.add(new NoteRow("daltador.menu.barrelRollMissing").shownWhen(() -> !barrelRoll.getAsBoolean()));
        rows.add(header("flashback"));
        rows.add(toggle("flashbackLyrics", Field.of(c -> c.flashbackLyrics, (c, v) -> c.flashbackLyrics = v))
            .shownWhen(flashback));
        rows.add(toggle("flashbackFaceRecorder",
            Field.of(c -> c.flashbackFaceRecorder, (c, v) -> c.flashbackFaceRecorder = v)).shownWhen(flashback));
        // This note shows alongside the flashback toggles; the missing note below takes over when
        // the mod is absent.
        rows.add(new NoteRow("daltador.menu.flashbackNote").shownWhen(flashback));
        rows.add(new NoteRow("daltador.menu.flashbackMissing").shownWhen(() -> !flashback.getAsBoolean()));
        // Returned mutable, though nothing here edits it after building.
        return rows;
    }

    // -------------------------------------------------------------- helpers

    private static Row toggle(String option, Field<Boolean> field) {
        // Option keys take the form daltador.option.<option>. slider and cycle below use the
        // same prefix.
        return new ToggleRow("daltador.option." + option, field);
    }

    /**
     * Builds the option key the same way as toggle, then hands range, step and the label formatter
     * to SliderRow.
     */
    private static Row slider(String option, Field<Double> field, double min, double max, double step,
                              DoubleFunction<String> format) {
        return new SliderRow("daltador.option." + option, field, min, max, step, format);
    }

    /** Signed pixel readout, trailing zeroes dropped (-0.16, +2, 0). */
    private static String pixels(double value) {
        // Values within 1e-4 of zero print as "0", so a tiny remainder from a 0.25 step never
        // shows as "+0" or "-0".
        if (Math.abs(value) < 1e-4) return "0";
        // Formats the magnitude to two decimals, strips trailing zeros, then a trailing dot. 2.0
        // becomes "2.00", then "2.", then "2"; 0.5 becomes "0.5"; 10.0 becomes "10", because the
        // zero-stripping stops at the dot.
        String number = String.format(Locale.ROOT, "%.2f", Math.abs(value))
            .replaceAll("0+$", "").replaceAll("\\.$", "");
        // The sign is added by hand because the number was formatted from the absolute value.
        return (value > 0 ? "+" : "-") + number;
    }

    /**
     * Example: cycle("idle", field, IDLE, "idle") gives the row key daltador.option.idle and the
     * value labels daltador.idle.none, daltador.idle.wave and so on.
     */
    private static Row cycle(String option, Field<String> field, String[] values, String kind) {
        // Value labels come from valueName with the given kind, so a kind of "font" looks up
        // daltador.font.<lower-cased value>.
        return new CycleRow("daltador.option." + option, field, values, v -> valueName(kind, v));
    }

    /**
     * Group keys take the form daltador.group.<group>. For example, "timing" gives
     * daltador.group.timing.
     */
    private static Row header(String group) {
        // Every page starts its groups through this helper, so the group key prefix is set in one
        // place.
        return new HeaderRow("daltador.group." + group);
    }

    /**
     * Used by every segment, cycle and position label, so a value without a matching key shows
     * whatever Lang.tr returns for a missing key.
     */
    private static String valueName(String kind, String value) {
        // Builds the translation key from the lower-cased value using Locale.ROOT. For example,
        // kind "animation" with "WAVE_DOWN" looks up daltador.animation.wave_down. Every
        // entry in the choice arrays needs a matching key. A null value throws.
        return Lang.tr("daltador." + kind + "." + value.toLowerCase(Locale.ROOT));
    }

    /** The full palette as solid swatches, plus the player's own colour last. */
    private static List<ColorRow.Swatch> paletteSwatches(IntSupplier custom) {
        // Palette colours first, in the order AccentColor.PALETTE gives them.
        List<ColorRow.Swatch> swatches = new ArrayList<>();
        addPalette(swatches);
        // The custom swatch reads its supplier each time it is asked, so it follows the player's
        // stored colour.
        swatches.add(ColorRow.Swatch.solid("CUSTOM", "daltador.accent.custom", custom));
        return swatches;
    }

    /** White and black first, then the palette and a custom colour. */
    private static List<ColorRow.Swatch> outlineSwatches() {
        // Two fixed swatches come before the palette.
        List<ColorRow.Swatch> swatches = new ArrayList<>();
        swatches.add(ColorRow.Swatch.solid("WHITE", "daltador.color.white", () -> 0xFFFFFF));
        // BLACK here is 0x101014, not pure black.
        swatches.add(ColorRow.Swatch.solid("BLACK", "daltador.color.black", () -> 0x101014));
        addPalette(swatches);
        // The custom swatch follows the stored outline colour.
        swatches.add(ColorRow.Swatch.solid("CUSTOM", "daltador.accent.custom",
            () -> LyricsConfig.getInstance().lyricsOutlineColorHex));
        return swatches;
    }

    /** MATCH first: the colour the lyrics currently resolve to. */
    private static List<ColorRow.Swatch> glowSwatches() {
        // MATCH is worked out each time its supplier is called, so it follows colour mode, accent
        // and the current track.
        List<ColorRow.Swatch> swatches = new ArrayList<>();
        // The mask keeps only the low 24 RGB bits, dropping any alpha the resolver returns.
        swatches.add(ColorRow.Swatch.solid("MATCH", "daltador.color.match",
            () -> AccentColor.resolve(LyricsConfig.getInstance(),
                PreviewState.colourSource(MediaManager.getInstance().getCurrentTrack())) & 0xFFFFFF));
        addPalette(swatches);
        // The custom swatch reads glowColorHex when asked.
        swatches.add(ColorRow.Swatch.solid("CUSTOM", "daltador.accent.custom",
            () -> LyricsConfig.getInstance().glowColorHex));
        return swatches;
    }

    /** MATCH, a rainbow gradient, the palette and a custom colour. */
    private static List<ColorRow.Swatch> widgetAccentSwatches() {
        // Same MATCH swatch as the glow list: the lyrics colour resolved now, masked to RGB.
        List<ColorRow.Swatch> swatches = new ArrayList<>();
        swatches.add(ColorRow.Swatch.solid("MATCH", "daltador.color.match",
            () -> AccentColor.resolve(LyricsConfig.getInstance(),
                PreviewState.colourSource(MediaManager.getInstance().getCurrentTrack())) & 0xFFFFFF));
        // A gradient swatch showing the rainbow colours.
        int[] rainbow = AccentColor.rainbowColors();
        // The first rainbow entry serves as the swatch's single colour, and the full array goes
        // along as its gradient stops; its label reuses the colour-mode key for rainbow flow.
        swatches.add(new ColorRow.Swatch("RAINBOW", "daltador.colorMode.rainbow_flow",
            () -> rainbow[0], rainbow));
        addPalette(swatches);
        // The custom swatch follows the stored widget accent.
        swatches.add(ColorRow.Swatch.solid("CUSTOM", "daltador.accent.custom",
            () -> LyricsConfig.getInstance().widgetAccentHex));
        return swatches;
    }

    /**
     * standard is the default text colour for this row and custom supplies the player's stored
     * colour.
     */
    private static List<ColorRow.Swatch> widgetTextSwatches(int standard,
                                                            IntSupplier custom) {
        List<ColorRow.Swatch> swatches = new ArrayList<>();
        swatches.add(ColorRow.Swatch.solid("STANDARD", "daltador.color.standard", () -> standard));
        // WHITE is added only when the standard colour is not already pure white, so the list
        // never holds two white swatches at the top.
        if (standard != 0xFFFFFF) {
            swatches.add(ColorRow.Swatch.solid("WHITE", "daltador.color.white", () -> 0xFFFFFF));
        }
        addPalette(swatches);
        // Custom comes last, after the palette.
        swatches.add(ColorRow.Swatch.solid("CUSTOM", "daltador.accent.custom", custom));
        return swatches;
    }

    /**
     * Background choices: the standard dark fill, black, the palette, then custom.
     */
    private static List<ColorRow.Swatch> widgetBackgroundSwatches() {
        List<ColorRow.Swatch> swatches = new ArrayList<>();
        swatches.add(ColorRow.Swatch.solid("STANDARD", "daltador.color.standard", () -> 0x0C0C12));
        // Pure black, unlike the near-black used in the outline list.
        swatches.add(ColorRow.Swatch.solid("BLACK", "daltador.color.black", () -> 0));
        addPalette(swatches);
        swatches.add(ColorRow.Swatch.solid("CUSTOM", "daltador.accent.custom",
            () -> LyricsConfig.getInstance().widgetBgColorHex));
        return swatches;
    }

    /**
     * Appends one solid swatch per palette name, in palette order.
     */
    private static void addPalette(List<ColorRow.Swatch> swatches) {
        for (String name : AccentColor.PALETTE) {
            // The colour is read once per palette name when the page is built; the swatch then
            // always returns that fixed value. The label key is the lower-cased name under
            // daltador.accent.
            int rgb = AccentColor.paletteColor(name);
            // Example: a palette name "ICE" gets the label key daltador.accent.ice.
            swatches.add(ColorRow.Swatch.solid(name,
                "daltador.accent." + name.toLowerCase(Locale.ROOT), () -> rgb));
        }
    }
}
