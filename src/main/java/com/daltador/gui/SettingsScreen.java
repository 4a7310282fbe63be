/*
 * Builds a tabbed, scrolling options screen over the shared LyricsConfig instance. rowsFor turns
 * the selected tab into a list of Row objects, each an anonymous subclass whose get and set read
 * and write one config field. func_73866_w_ then lays out only the window of rows that starts at
 * scroll, pairing each row with a button, a slider or a hex text field. Clicks, wheel, key and
 * tick events flow back through those placed controls into the rows, which write the config
 * directly, and the whole layout is rebuilt whenever the tab, the scroll position or the mod
 * language changes. Leaving through Done or key code 1 saves the config and shows the parent
 * screen.
 */
package com.daltador.gui;

import com.daltador.config.LyricsConfig;
import com.daltador.i18n.Lang;
import com.daltador.render.AccentColor;
import com.daltador.render.Lyrics3DRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * <p>Categorized settings screen. Top row selects a category (General /
 * Lyrics Widget / Lyrics); the body scrolls and shows only that category's
 * rows. Cycle rows step through their values on click ({@link CycleRow}),
 * and numeric settings use an Options-style slider ({@link SliderRow}).</p>
 */
public final class SettingsScreen extends GuiScreen {
    /**
     * Vertical pitch of each laid-out row; visibleRows divides the free height by it.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Y of the first row, below the title at y 10 and the tab strip at y 26.
     */
    private static final int TOP = 56;
    /**
     * Space kept under the rows for the Done button at field_146295_m - 28 and the page counter at
     * field_146295_m - 22.
     */
    private static final int BOTTOM_MARGIN = 36;
    /**
     * Width of every row control; the tooltip hit area also ends at the right edge of the
     * controls.
     */
    private static final int CONTROL_WIDTH = 150;
    /**
     * The three ID ranges must not overlap, because func_146284_a dispatches on them: Done is 0,
     * the three tabs are 1 to 3, and row controls start at 100.
     */
    private static final int DONE_ID = 0;
    private static final int TAB_ID = 1;
    private static final int ROW_ID = 100;
    /**
     * The position of a key in this array is the tab value that rowsFor switches on (0 general, 1
     * widget, anything else lyrics), and each key also forms the translation key
     * daltador.category.<key>.
     */
    private static final String[] TABS = {"general", "widget", "lyrics"};
    /**
     * These are the raw strings stored in the config; CycleRow matches them case-insensitively and
     * translates them through valueName.
     */
    private static final String[] ANIMATIONS = {"TYPEWRITER", "DROP", "RISE", "WORDS", "FADE", "POP", "WAVE"};
    private static final String[] FONTS = {"DEFAULT", "UNIFORM", "ALT"};
    private static final String[] OPPONENT_SPOTS = {"OFF", "ABOVE", "IN_FRONT", "BEHIND", "AROUND"};
    private static final String[] TELEPORT_MODES = {"STAY", "JUMP", "GLIDE"};
    private static final String[] FOLLOW_MODES = {"SPEED", "LOCKED"};
    /**
     * Built once when the class loads, so the accent cycle order is fixed for the life of the
     * screen class.
     */
    private static final String[] ACCENT_COLORS = accentList();

    private final GuiScreen parent;
    /**
     * Selected tab index; it survives rebuilds, and only a tab click changes it.
     */
    private int tab;
    /**
     * Index into rows of the first row shown; func_73866_w_ and the wheel handler clamp it to
     * 0..rows.size() - visibleRows().
     */
    private int scroll;
    /**
     * Every row of the current tab, including the ones scrolled out of view.
     */
    private final List<Row> rows = new ArrayList<Row>();
    /**
     * Only the rows that are currently visible, each paired with its y and its control.
     */
    private final List<Placed> placed = new ArrayList<Placed>();
    /**
     * Colour text fields are not buttons, so they are kept here and get key, mouse, tick and draw
     * calls forwarded by hand.
     */
    private final List<ColourField> fields = new ArrayList<ColourField>();

    public SettingsScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        // Key repeat stays on while the screen is open so that held keys repeat inside the colour
        // fields; func_146281_b turns it off again.
        Keyboard.enableRepeatEvents(true);
        // All three lists are cleared because this method also serves as the rebuild after a tab,
        // scroll or language change, and stale controls would otherwise pile up.
        field_146292_n.clear();
        placed.clear();
        fields.clear();

        // Rows are recreated on every rebuild; they hold no values themselves, because each get
        // reads the live config field.
        rows.clear();
        rows.addAll(rowsFor(tab));

        int tabY = 26;
        int tabW = 100;
        // Centres the strip: with field_146294_l 400, tabStart = 200 - 150 - 4 = 46, so the tabs
        // sit at 46, 150 and 254, spanning 308 px around x 200.
        int tabStart = field_146294_l / 2 - TABS.length * tabW / 2 - 4;
        for (int i = 0; i < TABS.length; i++) {
            GuiButton button = new GuiButton(TAB_ID + i, tabStart + i * (tabW + 4), tabY, tabW, 20,
                    Lang.tr("daltador.category." + TABS[i]));
            // The current tab's button is disabled, so it reads as selected and cannot be clicked
            // again.
            button.field_146124_l = i != tab;
            field_146292_n.add(button);
        }
        field_146292_n.add(new GuiButton(DONE_ID, field_146294_l / 2 - 100, field_146295_m - 28, 200, 20,
                I18n.func_135052_a("gui.done", new Object[0])));

        int fitRows = visibleRows();
        // If the rows fit on screen, rows.size() - fitRows is negative and scroll becomes 0; with
        // 40 rows and 10 slots, scroll can reach at most 30.
        scroll = Math.max(0, Math.min(scroll, rows.size() - fitRows));

        // Controls start 5 px right of centre, while labels start 155 px left of centre in
        // func_73863_a, giving two columns of about 150 px.
        int controlX = field_146294_l / 2 + 5;
        // Slot i shows row scroll + i. IDs use the slot, so the same ID is reused at every scroll
        // position; clicks are matched through placed by object identity instead.
        for (int i = 0; i < fitRows; i++) {
            int rowIndex = scroll + i;
            if (rowIndex >= rows.size()) {
                // Reached when the last page holds fewer rows than there are slots.
                break;
            }
            Row row = rows.get(rowIndex);
            int y = TOP + i * ROW_HEIGHT;
            Placed spot = new Placed(row, y);
            placed.add(spot);
            // The row type picks the control: sliders get an OptionSlider, colour rows get a text
            // field with no button, headers get nothing, and toggle and cycle rows get a plain
            // button labelled with valueLabel.
            if (row instanceof SliderRow) {
                spot.control = new OptionSlider(ROW_ID + i, controlX, y, CONTROL_WIDTH, 20, (SliderRow) row);
                field_146292_n.add(spot.control);
            } else if (row instanceof ColourRow) {
                // The field is 26 px narrower than other controls to leave room for the 18 px
                // swatch, drawn 4 px past its right edge.
                ColourField field = new ColourField((ColourRow) row,
                        new GuiTextField(ROW_ID + i, field_146289_q, controlX + 1, y + 1, CONTROL_WIDTH - 26, 18));
                fields.add(field);
            } else if (!(row instanceof HeaderRow)) {
                spot.control = new GuiButton(ROW_ID + i, controlX, y, CONTROL_WIDTH, 20, row.valueLabel());
                field_146292_n.add(spot.control);
            }
        }
    }

    private int visibleRows() {
        // Never below 1, even on a very short screen; for example, with field_146295_m 240 the
        // result is (240 - 56 - 36) / 24 = 6 rows.
        return Math.max(1, (field_146295_m - TOP - BOTTOM_MARGIN) / ROW_HEIGHT);
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        if (button.field_146127_k == DONE_ID) {
            close();
            return;
        }
        // A tab click resets scroll to 0 because the new tab's list has a different length, and
        // then rebuilds the whole layout.
        if (button.field_146127_k >= TAB_ID && button.field_146127_k < TAB_ID + TABS.length) {
            tab = button.field_146127_k - TAB_ID;
            scroll = 0;
            func_73866_w_();
            return;
        }
        // The pressed button is found by identity among the placed rows. Sliders are skipped
        // because OptionSlider has already applied its own value on press.
        for (Placed spot : placed) {
            if (spot.control != button || spot.row instanceof SliderRow) {
                continue;
            }
            // The active language code is captured first, so the handler can tell whether this
            // click was the one that switched the mod language.
            String langBefore = Lang.activeCode();
            // func_146272_n() decides whether the row steps backwards through its values.
            spot.row.click(func_146272_n());
            if (!Lang.activeCode().equals(langBefore)) {
                func_73866_w_(); // language changed: re-translate every label
            } else {
                // Otherwise only this button's text needs refreshing, because no other label
                // depends on the value.
                button.field_146126_j = spot.row.valueLabel();
            }
            return;
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        // Each wheel event moves exactly one row whatever its magnitude: a positive value scrolls
        // up and a negative one scrolls down, clamped like in func_73866_w_.
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            int before = scroll;
            scroll = Math.max(0, Math.min(scroll + (wheel > 0 ? -1 : 1), rows.size() - visibleRows()));
            // Rebuilding only when scroll actually moved avoids recreating controls at either end
            // of the list.
            if (scroll != before) {
                func_73866_w_();
            }
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // Key code 1 closes the screen, saving first, just like the Done button.
        if (keyCode == 1) {
            close();
            return;
        }
        // Every colour field is offered the key; when func_146201_a returns true, apply re-parses
        // the text, so a valid hex value reaches the config while it is being typed.
        for (ColourField field : fields) {
            if (field.box.func_146201_a(typedChar, keyCode)) {
                field.apply();
            }
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // The colour fields live in fields rather than field_146292_n, so each one is handed the
        // press here after super has handled the buttons.
        super.func_73864_a(mouseX, mouseY, mouseButton);
        for (ColourField field : fields) {
            field.box.func_146192_a(mouseX, mouseY, mouseButton);
        }
    }

    @Override
    public void func_73876_c() {
        // Forwards the per-tick update to each colour field.
        for (ColourField field : fields) {
            field.box.func_146178_a();
        }
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        // The config is saved again here as well, so it is written even when the screen is left
        // some other way than close().
        LyricsConfig.save();
    }

    private void close() {
        // Saves before func_147108_a switches to the parent, so the parent screen sees the stored
        // values.
        LyricsConfig.save();
        field_146297_k.func_147108_a(parent);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_146276_q_();
        func_73732_a(field_146289_q, Lang.tr("daltador.title"), field_146294_l / 2, 10, 0xFFFFFF);
        // Labels start 155 px left of centre, mirroring the controls, which end 155 px right of
        // centre.
        int labelX = field_146294_l / 2 - 155;
        for (Placed spot : placed) {
            // Header rows are centred with the formatting codes for yellow and bold; every other
            // label is left-aligned at labelX.
            if (spot.row instanceof HeaderRow) {
                func_73732_a(field_146289_q, "\u00a7e\u00a7l" + spot.row.label(),
                        field_146294_l / 2, spot.y + 8, 0xFFFFFF);
            } else {
                field_146289_q.func_175063_a(spot.row.label(), labelX, spot.y + 6, 0xE0E0E0);
            }
        }

        // Labels are drawn first, then super draws the buttons and sliders; swatches, fields and
        // the tooltip follow so they end up on top.
        super.func_73863_a(mouseX, mouseY, partialTicks); // buttons and sliders

        for (ColourField field : fields) {
            field.box.func_146194_f();
            // The swatch shows the colour stored in the config, not the typed text, so an
            // incomplete or invalid entry keeps the last valid colour on display.
            int swatchX = field.box.field_146209_f + field.box.field_146218_h + 4;
            drawSwatch(swatchX, field.box.field_146210_g, 18, field.row.get());
        }
        for (Placed spot : placed) {
            // Only cycle rows built with swatch true (the accent row) that have a control get a
            // swatch, and a swatchColour of -1 means none is drawn.
            if (!(spot.row instanceof CycleRow) || !((CycleRow) spot.row).swatch || spot.control == null) {
                continue;
            }
            int rgb = ((CycleRow) spot.row).swatchColour();
            if (rgb >= 0) {
                drawSwatch(spot.control.field_146128_h + spot.control.field_146120_f + 4, spot.y + 1, 18, rgb);
            }
        }
        if (rows.size() > visibleRows()) {
            // For example, with 40 rows, 10 visible and scroll 5, the grey counter in the
            // bottom-right corner reads "6-15 / 40".
            String page = (scroll + 1) + "-" + Math.min(rows.size(), scroll + visibleRows()) + " / " + rows.size();
            field_146289_q.func_175063_a("\u00a77" + page,
                    field_146294_l - field_146289_q.func_78256_a(page) - 6, field_146295_m - 22, 0xFFFFFF);
        }

        // Description tooltip for whichever row the cursor is over.
        for (Placed spot : placed) {
            // The hit area is 20 px tall from the row's y and runs from labelX to the controls'
            // right edge. Headers, and rows built without a description, have a null descKey and
            // never show a tip.
            if (spot.row.descKey == null || mouseY < spot.y || mouseY >= spot.y + 20
                    || mouseX < labelX || mouseX >= field_146294_l / 2 + 5 + CONTROL_WIDTH) {
                continue;
            }
            List<String> tip = new ArrayList<String>();
            // Wrap each paragraph separately; empty paragraphs stay as blank lines.
            int wrapWidth = 240;
            // Translated descriptions may contain \n; each part is wrapped to 240 px on its own,
            // so deliberate line breaks survive the wrapping.
            for (String paragraph : Lang.tr(spot.row.descKey).split("\n")) {
                if (paragraph.isEmpty()) {
                    tip.add("");
                } else {
                    tip.addAll(field_146289_q.func_78271_c(paragraph, wrapWidth));
                }
            }
            func_146283_a(tip, mouseX, mouseY);
            GlStateManager.func_179140_f();
            // At most one tooltip is drawn, for the first row that matches.
            break;
        }
    }

    private static void drawSwatch(int x, int y, int size, int rgb) {
        // Draws a grey frame 1 px larger on every side, then fills it with the colour forced to
        // full alpha, so the alpha byte of rgb is ignored.
        Gui.func_73734_a(x - 1, y - 1, x + size + 1, y + size + 1, 0xFFA0A0A0);
        Gui.func_73734_a(x, y, x + size, y + size, 0xFF000000 | (rgb & 0xFFFFFF));
    }

    // ------------------------------------------------------------- rows ---

    private List<Row> rowsFor(int tab) {
        // Captured as final so every anonymous row reads and writes the live config instance when
        // clicked or drawn.
        final LyricsConfig config = LyricsConfig.getInstance();
        // Descriptions attach from each option's "<name>.desc" translation key.
        List<Row> list = new ArrayList<Row>();

        if (tab == 0) {
            list.add(new HeaderRow("daltador.category.general"));
            // The language row cycles over Lang.LANGUAGES and shows each entry through Lang.label;
            // changing it triggers a full relabel in func_146284_a.
            list.add(new CycleRow("language", Lang.LANGUAGES, false) {
                @Override String get() { return config.modLanguage; }
                @Override void set(String v) { config.modLanguage = v; }
                @Override String name(String v) { return Lang.label(v); }
            });
            list.add(new ToggleRow("siteWarning") {
                @Override boolean get() { return config.lrclibWarning; }
                @Override void set(boolean v) { config.lrclibWarning = v; }
            });
        } else if (tab == 1) {
            list.add(new HeaderRow("daltador.category.widget"));
            list.add(new ToggleRow("showWidget") {
                @Override boolean get() { return config.showPlayerWidget; }
                @Override void set(boolean v) { config.showPlayerWidget = v; }
            });
            // Values are the WidgetPosition constant names, so valueOf in set always receives a
            // name taken from that same enum.
            list.add(new CycleRow("position", names(LyricsConfig.WidgetPosition.values()), false) {
                @Override String get() { return config.playerWidgetPosition.name(); }
                @Override void set(String v) { config.playerWidgetPosition = LyricsConfig.WidgetPosition.valueOf(v); }
                @Override String name(String v) { return valueName("position", v); }
            });
            list.add(new HeaderRow("daltador.group.size"));
            // Scale and opacity are stored as floats, so the snapped double is narrowed on set.
            list.add(new SliderRow("widgetScale", false, 0.6, 1.6, 0.1) {
                @Override double get() { return config.playerWidgetScale; }
                @Override void set(double v) { config.playerWidgetScale = (float) v; }
                @Override String format(double v) { return String.format("%.1fx", v); }
            });
            list.add(new SliderRow("widgetOpacity", false, 0.2, 1.0, 0.05) {
                @Override double get() { return config.playerWidgetAlpha; }
                @Override void set(double v) { config.playerWidgetAlpha = (float) v; }
                @Override String format(double v) { return Math.round(v * 100) + "%"; }
            });
            list.add(new ToggleRow("hidePaused") {
                @Override boolean get() { return config.autoHide; }
                @Override void set(boolean v) { config.autoHide = v; }
            });
        } else {
            list.add(new HeaderRow("daltador.group.display"));
            list.add(new ToggleRow("showLyrics") {
                @Override boolean get() { return config.showLyrics; }
                @Override void set(boolean v) { config.showLyrics = v; }
            });
            // The only row built with swatch true, so it is the only cycle row that can show a
            // colour preview.
            list.add(new CycleRow("accent", ACCENT_COLORS, true) {
                @Override String get() { return config.accentColor; }
                @Override void set(String v) { config.accentColor = v; }
                // Accent names map to lower-case translation keys, for example
                // daltador.accent.rainbow.
                @Override String name(String v) { return Lang.tr("daltador.accent." + v.toLowerCase(Locale.ROOT)); }
                // ALBUM and RAINBOW have no single colour, so they return -1 and draw no swatch;
                // CUSTOM shows the custom hex, and any other name is looked up with
                // AccentColor.paletteColor.
                @Override int swatchColour() {
                    String accent = get() == null ? "" : get().toUpperCase(Locale.ROOT);
                    if ("ALBUM".equals(accent) || "RAINBOW".equals(accent)) {
                        return -1;
                    }
                    return "CUSTOM".equals(accent) ? config.lyricsColorHex & 0xFFFFFF : AccentColor.paletteColor(accent);
                }
            });
            list.add(new ColourRow("customColour") {
                // Masked to 24 bits so the text field always shows six hex digits.
                @Override int get() { return config.lyricsColorHex & 0xFFFFFF; }
                @Override void set(int rgb) { config.lyricsColorHex = rgb; }
            });
            list.add(new HeaderRow("daltador.group.world"));
            list.add(new CycleRow("animation", ANIMATIONS, false) {
                @Override String get() { return config.lyricsAnimation; }
                @Override void set(String v) { config.lyricsAnimation = v; }
                @Override String name(String v) { return valueName("animation", v); }
            });
            list.add(new SliderRow("typewriterSpeed", true, 0.25, 3.0, 0.25) {
                @Override double get() { return config.typewriterSpeed; }
                @Override void set(double v) { config.typewriterSpeed = (float) v; }
                @Override String format(double v) { return String.format("%.2fx", v); }
            });
            list.add(new ToggleRow("typewriterSync") {
                @Override boolean get() { return config.typewriterSync; }
                @Override void set(boolean v) { config.typewriterSync = v; }
            });
            // Whole-block steps from 3 to 24; the label is formatted with no decimals.
            list.add(new SliderRow("distance", true, 3, 24, 1) {
                @Override double get() { return config.textDistance3D; }
                @Override void set(double v) { config.textDistance3D = v; }
                @Override String format(double v) { return Lang.tr("daltador.value.blocks", String.format("%.0f", v)); }
            });
            list.add(new SliderRow("speedLead", true, 0, 2, 0.1) {
                @Override double get() { return config.speedLead3D; }
                @Override void set(double v) { config.speedLead3D = v; }
                @Override String format(double v) {
                    // A lead of 0 is shown as the translated "off" label rather than "0.0
                    // seconds".
                    return v <= 0 ? Lang.tr("daltador.value.off")
                            : Lang.tr("daltador.value.secondsAhead", String.format("%.1f", v));
                }
            });
            list.add(new SliderRow("followYou", true, 0, 1, 0.1) {
                @Override double get() { return config.anchorFollow3D; }
                @Override void set(double v) { config.anchorFollow3D = v; }
                @Override String format(double v) {
                    // At 0 the text is shown as fixed in the world; any higher value is shown as a
                    // percentage.
                    return v <= 0 ? Lang.tr("daltador.value.fixedInWorld") : Math.round(v * 100) + "%";
                }
            });
            list.add(new CycleRow("followMode", FOLLOW_MODES, false) {
                @Override String get() { return config.followMode3D; }
                @Override void set(String v) { config.followMode3D = v; }
                @Override String name(String v) { return valueName("followMode", v); }
            });
            list.add(new SliderRow("heightDeadZone", true, 0, 20, 1) {
                @Override double get() { return config.verticalDeadZone3D; }
                @Override void set(double v) { config.verticalDeadZone3D = v; }
                @Override String format(double v) {
                    return v <= 0 ? Lang.tr("daltador.value.off")
                            : Lang.tr("daltador.value.blocks", String.format("%.0f", v));
                }
            });
            list.add(new CycleRow("teleportFollow", TELEPORT_MODES, false) {
                @Override String get() { return config.teleportFollow3D; }
                @Override void set(String v) { config.teleportFollow3D = v; }
                // The value keys use "teleport" rather than the option name, for example
                // daltador.teleport.glide.
                @Override String name(String v) { return valueName("teleport", v); }
            });
            list.add(new SliderRow("sideSpread", true, 10, 80, 5) {
                @Override double get() { return config.sideSpread3D; }
                @Override void set(double v) { config.sideSpread3D = v; }
                @Override String format(double v) { return String.format("%.0f\u00b0", v); }
            });
            list.add(new ToggleRow("keepOnScreen") {
                @Override boolean get() { return config.keepOnScreen3D; }
                @Override void set(boolean v) { config.keepOnScreen3D = v; }
            });
            list.add(new SliderRow("keepOnScreenSpeed", true, 1, 20, 1) {
                @Override double get() { return config.keepOnScreenSpeed3D; }
                @Override void set(double v) { config.keepOnScreenSpeed3D = v; }
                // The top of the range, 20, is labelled "Instant"; lower values are shown as plain
                // integers.
                @Override String format(double v) { return v >= 20 ? "Instant" : String.format("%.0f", v); }
            });
            list.add(new ToggleRow("facePlayer") {
                @Override boolean get() { return config.facePlayer3D; }
                @Override void set(boolean v) { config.facePlayer3D = v; }
            });
            list.add(new ToggleRow("seeThrough") {
                @Override boolean get() { return config.seeThroughWalls3D; }
                @Override void set(boolean v) { config.seeThroughWalls3D = v; }
            });
            list.add(new SliderRow("height", true, -2, 5, 0.5) {
                @Override double get() { return config.textHeightOffset3D; }
                @Override void set(double v) { config.textHeightOffset3D = v; }
                @Override String format(double v) { return String.format("%.1f", v); }
            });
            list.add(new SliderRow("textSize", true, 0.5, 2.0, 0.25) {
                @Override double get() { return config.lyricsFontScale; }
                @Override void set(double v) { config.lyricsFontScale = (float) v; }
                // The label shows Lyrics3DRenderer.effectiveScale of the slider value rather than
                // the stored value itself.
                @Override String format(double v) { return String.format("%.2fx", Lyrics3DRenderer.effectiveScale((float) v)); }
            });
            list.add(new HeaderRow("daltador.group.pvp"));
            list.add(new CycleRow("opponent", OPPONENT_SPOTS, false) {
                @Override String get() { return config.opponentAnchor3D; }
                @Override void set(String v) { config.opponentAnchor3D = v; }
                @Override String name(String v) { return valueName("opponent", v); }
            });
            list.add(new HeaderRow("daltador.group.style"));
            list.add(new SliderRow("lineWidth", true, 60, 280, 10) {
                @Override double get() { return config.lyricsWrapWidth; }
                // Stored as an int, so the snapped value is rounded once more.
                @Override void set(double v) { config.lyricsWrapWidth = (int) Math.round(v); }
                @Override String format(double v) { return Math.round(v) + " px"; }
            });
            list.add(new CycleRow("font", FONTS, false) {
                @Override String get() { return config.lyricsFont; }
                @Override void set(String v) { config.lyricsFont = v; }
                @Override String name(String v) { return valueName("font", v); }
            });
            // Bold and uppercase pass false, so these two rows show no tooltip.
            list.add(new ToggleRow("bold", false) {
                @Override boolean get() { return config.boldActiveLyric; }
                @Override void set(boolean v) { config.boldActiveLyric = v; }
            });
            list.add(new ToggleRow("uppercase", false) {
                @Override boolean get() { return config.lyricsUppercase; }
                @Override void set(boolean v) { config.lyricsUppercase = v; }
            });
            list.add(new ToggleRow("outline") {
                @Override boolean get() { return config.lyricsGlowEffect; }
                @Override void set(boolean v) { config.lyricsGlowEffect = v; }
            });
            // Built without a description, so it has no tooltip.
            list.add(new ColourRow("outlineColour", false) {
                @Override int get() { return config.lyricsOutlineColorHex & 0xFFFFFF; }
                @Override void set(int rgb) { config.lyricsOutlineColorHex = rgb; }
            });
            list.add(new ToggleRow("dropShadow") {
                @Override boolean get() { return config.lyricsDropShadow; }
                @Override void set(boolean v) { config.lyricsDropShadow = v; }
            });
            list.add(new SliderRow("background", true, 0, 1, 0.05) {
                @Override double get() { return config.lyricsBgAlpha; }
                @Override void set(double v) { config.lyricsBgAlpha = (float) v; }
                // Anything at or below 0.01 is labelled off, which covers values that only round
                // to zero.
                @Override String format(double v) { return v <= 0.01 ? Lang.tr("daltador.value.off") : Math.round(v * 100) + "%"; }
            });
            list.add(new HeaderRow("daltador.group.extras"));
            list.add(new ToggleRow("karaoke") {
                @Override boolean get() { return config.activeLineHighlight; }
                @Override void set(boolean v) { config.activeLineHighlight = v; }
            });
            list.add(new ToggleRow("countdown") {
                @Override boolean get() { return config.showInstrumentalCountdown; }
                @Override void set(boolean v) { config.showInstrumentalCountdown = v; }
            });
            list.add(new ToggleRow("preview") {
                @Override boolean get() { return config.showNextLinePreview; }
                @Override void set(boolean v) { config.showNextLinePreview = v; }
            });
            list.add(new HeaderRow("daltador.group.timing"));
            list.add(new SliderRow("syncOffset", true, -3000, 3000, 50) {
                @Override double get() { return config.timeOffsetMs; }
                // Stored rounded to whole milliseconds; the 50 ms step keeps snapped values on
                // exact multiples of 50.
                @Override void set(double v) { config.timeOffsetMs = Math.round(v); }
                @Override String format(double v) { return Math.round(v) + " ms"; }
            });
            list.add(new HeaderRow("daltador.group.scripts"));
            list.add(new ToggleRow("romanizeSinhala") {
                @Override boolean get() { return config.romanizeSinhala; }
                @Override void set(boolean v) { config.romanizeSinhala = v; }
            });
            list.add(new ToggleRow("romanizeThaana") {
                @Override boolean get() { return config.romanizeThaana; }
                @Override void set(boolean v) { config.romanizeThaana = v; }
            });
        }
        return list;
    }

    /** Enum-ish option value name, translated (e.g. {@code daltador.animation.drop}). */
    private static String valueName(String kind, String value) {
        // For example, valueName("animation", "DROP") looks up daltador.animation.drop.
        return Lang.tr("daltador." + kind + "." + value.toLowerCase(Locale.ROOT));
    }

    /**
     * Produces the constant names in declaration order, which becomes the cycle order for the row.
     */
    private static String[] names(Enum<?>[] values) {
        String[] names = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            names[i] = values[i].name();
        }
        return names;
    }

    /**
     * Order matters because CycleRow steps through it: ALBUM first, then every AccentColor.PALETTE
     * entry, then RAINBOW and CUSTOM.
     */
    private static String[] accentList() {
        List<String> names = new ArrayList<String>();
        names.add("ALBUM");
        names.addAll(Arrays.asList(AccentColor.PALETTE));
        names.add("RAINBOW");
        names.add("CUSTOM");
        return names.toArray(new String[0]);
    }

    // ---------------------------------------------------------- row model ---

    private abstract static class Row {
        final String labelKey; // translation key of the label
        final String descKey;  // "<labelKey>.desc", or null for no tooltip

        Row(String labelKey, String descKey) {
            this.labelKey = labelKey;
            this.descKey = descKey;
        }

        /** Translated label, resolved at draw/layout time so a language change relabels live. */
        String label() {
            return Lang.tr(labelKey);
        }

        /**
         * Defaults for header and colour rows: an empty value label and a click that does nothing.
         */
        String valueLabel() {
            return "";
        }

        void click(boolean backwards) {
        }
    }

    private static final class HeaderRow extends Row {
        /**
         * Header keys are used as given, without the daltador.option prefix, and carry no
         * description.
         */
        HeaderRow(String key) {
            super(key, null);
        }
    }

    private abstract static class ToggleRow extends Row {
        ToggleRow(String option) {
            this(option, true);
        }

        ToggleRow(String option, boolean described) {
            // Both keys derive from the option name: daltador.option.<option>, plus .desc when the
            // row is described.
            super("daltador.option." + option,
                    described ? "daltador.option." + option + ".desc" : null);
        }

        abstract boolean get();

        abstract void set(boolean value);

        @Override
        String valueLabel() {
            // The formatting codes colour on green and off red.
            return get() ? "\u00a7a" + Lang.tr("daltador.value.on")
                    : "\u00a7c" + Lang.tr("daltador.value.off");
        }

        @Override
        void click(boolean backwards) {
            set(!get());
        }
    }

    private abstract static class CycleRow extends Row {
        final String[] values;
        final boolean swatch;

        /**
         * Cycle rows always carry a description key.
         */
        CycleRow(String option, String[] values, boolean swatch) {
            super("daltador.option." + option, "daltador.option." + option + ".desc");
            this.values = values;
            this.swatch = swatch;
        }

        abstract String get();

        abstract void set(String value);

        abstract String name(String value);

        /** Swatch colour for the accent row; -1 draws no swatch. */
        int swatchColour() {
            return -1;
        }

        /**
         * Matching ignores case. A null or unknown stored value falls back to index 0, so the
         * label shows the first value and the next click moves to index 1.
         */
        private int index() {
            String current = get();
            for (int i = 0; i < values.length; i++) {
                if (values[i].equalsIgnoreCase(current)) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        String valueLabel() {
            return name(values[index()]);
        }

        @Override
        void click(boolean backwards) {
            // Stepping by length - 1 is stepping back by one modulo the length; with 7 animations,
            // going backwards from index 0 gives (0 + 6) % 7 = 6, WAVE.
            int step = backwards ? values.length - 1 : 1;
            set(values[(index() + step) % values.length]);
        }
    }

    private abstract static class SliderRow extends Row {
        final double min;
        final double max;
        final double step;

        SliderRow(String option, boolean described, double min, double max, double step) {
            super("daltador.option." + option, described ? "daltador.option." + option + ".desc" : null);
            this.min = min;
            this.max = max;
            this.step = step;
        }

        abstract double get();

        abstract void set(double value);

        abstract String format(double value);

        double snap(double raw) {
            // Snaps to the grid anchored at min. For min 0.25 and step 0.25, a raw 1.13 gives
            // (0.88 / 0.25) = 3.52, which rounds to 4, so the result is 0.25 + 1.0 = 1.25.
            double snapped = min + Math.round((raw - min) / step) * step;
            // Rounding to thousandths removes floating-point drift such as 0.30000000000000004
            // before the value is stored and formatted.
            snapped = Math.round(snapped * 1000) / 1000.0;
            // Clamps last, so a raw value past either end of the track still lands on min or max.
            return Math.max(min, Math.min(max, snapped));
        }
    }

    private abstract static class ColourRow extends Row {
        ColourRow(String option) {
            this(option, true);
        }

        ColourRow(String option, boolean described) {
            super("daltador.option." + option, described ? "daltador.option." + option + ".desc" : null);
        }

        abstract int get();

        abstract void set(int rgb);
    }

    // ------------------------------------------------------------ widgets ---

    private static final class Placed {
        final Row row;
        final int y;
        GuiButton control; // click button or slider; null for colour fields/headers

        Placed(Row row, int y) {
            this.row = row;
            this.y = y;
        }
    }

    private static final class ColourField {
        final ColourRow row;
        final GuiTextField box;

        ColourField(ColourRow row, GuiTextField box) {
            this.row = row;
            this.box = box;
            box.func_146203_f(7); // #RRGGBB
            // Starts from the stored colour written as "#" plus six upper-case hex digits, which
            // exactly fills the 7-character limit.
            box.func_146180_a(String.format("#%06X", row.get()));
        }

        void apply() {
            // Whitespace is trimmed and one leading # is dropped; only exactly six hex digits are
            // accepted, so "#ff8800" stores 0xFF8800 and shorter or invalid text leaves the config
            // unchanged.
            String text = box.func_146179_b().trim();
            if (text.startsWith("#")) {
                text = text.substring(1);
            }
            if (text.matches("[0-9a-fA-F]{6}")) {
                row.set(Integer.parseInt(text, 16));
            }
        }
    }

    /** Options-style slider: click or drag to set the value. */
    private static final class OptionSlider extends GuiButton {
        private final SliderRow row;
        private boolean dragging;

        OptionSlider(int id, int x, int y, int width, int height, SliderRow row) {
            // The first label comes from format applied to the current config value.
            super(id, x, y, width, height, row.format(row.get()));
            this.row = row;
        }

        private double fraction() {
            // This can fall outside 0..1 when the stored value is outside the slider range, which
            // is why the knob position is clamped when drawn.
            return (row.get() - row.min) / (row.max - row.min);
        }

        private void setFromMouse(int mouseX) {
            // The track is inset 4 px at each side. With an x of 100, a width of 150 and the mouse
            // at 177: f = 73 / 142 ≈ 0.514, so for distance 3..24 the raw value is 3 + 0.514 × 21
            // ≈ 13.8, which snaps to 14.
            double f = Math.max(0, Math.min(1, (double) (mouseX - (field_146128_h + 4)) / (field_146120_f - 8)));
            double value = row.snap(row.min + f * (row.max - row.min));
            row.set(value);
            // The label is refreshed right away, because func_146284_a skips sliders and never
            // relabels them.
            field_146126_j = row.format(value);
        }

        @Override
        protected int func_146114_a(boolean mouseOver) {
            return 0; // track always uses the dark button texture
        }

        @Override
        protected void func_146119_b(Minecraft mc, int mouseX, int mouseY) {
            // Nothing is updated or drawn while field_146125_m is false.
            if (!field_146125_m) {
                return;
            }
            // While a drag is active, every draw call sets the value from the current mouse x, so
            // the value follows the cursor until func_146118_a clears dragging.
            if (dragging) {
                setFromMouse(mouseX);
            }
            mc.func_110434_K().func_110577_a(field_146122_a);
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            // The knob is 8 px wide, drawn as two 4 px halves taken from the texture at u 0 and u
            // 196; its x is the clamped fraction times the 8-px-shorter track width.
            int knob = field_146128_h + (int) (Math.max(0, Math.min(1, fraction())) * (field_146120_f - 8));
            func_73729_b(knob, field_146129_i, 0, 66, 4, 20);
            func_73729_b(knob + 4, field_146129_i, 196, 66, 4, 20);
        }

        @Override
        public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
            // A press inside the control sets the value at once and starts dragging.
            if (super.func_146116_c(mc, mouseX, mouseY)) {
                setFromMouse(mouseX);
                dragging = true;
                return true;
            }
            return false;
        }

        @Override
        public void func_146118_a(int mouseX, int mouseY) {
            // Releasing the mouse ends the drag wherever the cursor is.
            dragging = false;
        }
    }
}
