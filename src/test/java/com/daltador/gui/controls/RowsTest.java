/*
 * Tests each menu control on its own against a freshly loaded config in a temp game folder. setUp
 * creates a Minecraft client, whose font the rows measure with, and a 200 by 120 image to draw
 * into. draw paints a row at the origin in the full column, with the mouse off screen at -1, -1.
 * The tests then press, drag or type into the row and check the config field that the row's Field
 * reads and writes.
 */
package com.daltador.gui.controls;

import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.MenuKey;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Each control as the menu drives it: drawn in a 200 px column at (0, 0), then pressed, dragged or typed into. */
class RowsTest {
    private static final int W = 200;
    private static final String[] PLACES = {"TOP", "BOTTOM", "LEFT"};

    private LyricsConfig config;
    private GuiGraphicsExtractor graphics;

    @BeforeEach
    void setUp(@TempDir Path game) {
        FabricLoader.getInstance().setGameDir(game);
        LyricsConfig.load();
        config = LyricsConfig.getInstance();
        new Minecraft();
        graphics = new GuiGraphicsExtractor(new BufferedImage(W, 120, BufferedImage.TYPE_INT_ARGB), 1);
    }

    private void draw(Row row) {
        // The mouse at -1, -1 leaves nothing hovered while drawing.
        row.draw(new Canvas(graphics, Minecraft.getInstance().font), 0, 0, W, -1, -1, Theme.of(0x55AAFF));
    }

    private static Field<String> place() {
        // A Field pairs a getter and a setter on the config; these rows write hudPosition through
        // it.
        return Field.of(c -> c.hudPosition, (c, v) -> c.hudPosition = v);
    }

    @Test
    void toggleFlipsItsField() {
        ToggleRow row = new ToggleRow("daltador.option.showLyrics", Field.of(c -> c.showLyrics, (c, v) -> c.showLyrics = v));
        config.showLyrics = true;
        draw(row);
        assertTrue(row.mouseDown(40, 8, 0, 0, 0, W));
        assertFalse(config.showLyrics);
    }

    @Test
    void sliderDragSnapsToItsStepAndClampsToItsRange() {
        SliderRow row = new SliderRow("daltador.option.hudScale",
                Field.of(c -> (double) c.hudScale, (c, v) -> c.hudScale = v.floatValue()), 0.5, 4, 0.5, v -> v + "x");
        draw(row);
        // 30 % along the track is 1.55, which snaps to 1.5.
        assertTrue(row.mouseDown(row.trackPoint(0, W, 0.3), 8, 0, 0, 0, W));
        assertEquals(1.5f, config.hudScale);
        // 200 % along the track would be 7.5, so the drag is clamped to the top of the range, 4.
        row.mouseDrag(row.trackPoint(0, W, 2.0), 8, 0, 0, W);
        assertEquals(4f, config.hudScale);
        // Ends the drag started by mouseDown.
        row.mouseUp();
    }

    @Test
    void cycleStepsForwardAndBackAndWraps() {
        config.hudPosition = "TOP";
        CycleRow row = new CycleRow("daltador.option.hudPosition", place(), PLACES, v -> v);
        draw(row);
        // With 1 as the third argument the row steps back, so TOP wraps round to LEFT.
        row.mouseDown(5, 8, 1, 0, 0, W);
        assertEquals("LEFT", config.hudPosition);
        // With 0 it steps forward, and LEFT wraps to TOP.
        row.mouseDown(5, 8, 0, 0, 0, W);
        assertEquals("TOP", config.hudPosition);
        // A press 3 px inside the value box, whose left edge is at W - 2 - BOX_WIDTH, turns TOP
        // into LEFT.
        row.mouseDown(W - 2 - CycleRow.BOX_WIDTH + 3, 8, 0, 0, 0, W);
        assertEquals("LEFT", config.hudPosition);
    }

    @Test
    void segmentPicksTheClickedValue() {
        config.hudPosition = "TOP";
        SegmentRow row = new SegmentRow("daltador.option.hudPosition", place(), PLACES, v -> v);
        draw(row);
        // The last segment is taken as its label width plus 12 px, ending 2 px from the right
        // edge, and the press hits its middle.
        int last = Minecraft.getInstance().font.width("LEFT") + 12;
        assertTrue(row.mouseDown(W - 2 - last / 2, 8, 0, 0, 0, W));
        assertEquals("LEFT", config.hudPosition);
    }

    @Test
    void colourRowCommitsATypedHexAndPicksASwatch() {
        ColorRow row = ColorRow.plain("daltador.option.secondColor",
                Field.of(c -> c.secondColorHex, (c, v) -> c.secondColorHex = v),
                List.of(ColorRow.Swatch.solid("RED", "daltador.color.red", () -> 0xFF0000),
                        ColorRow.Swatch.solid(ColorRow.CUSTOM, "daltador.color.custom", () -> 0x808080)));
        row.mouseDown(5, 8, 0, 0, 0, W);
        // (200 - 24) / 7 gives 25 px cells.
        int cell = (W - 24) / 7;
        // x = 3 + 25 + 3 + 2 = 33 lands in the second cell at y 20, the custom swatch.
        row.mouseDown(3 + cell + 3 + 2, 20, 0, 0, 0, W);
        draw(row);
        // A press 6 px above the row's bottom, using its height at this width, focuses the hex
        // field.
        row.mouseDown(10, row.height(Minecraft.getInstance().font, W) - 6, 0, 0, 0, W);
        for (int i = 0; i < 6; i++) row.keyDown(42);
        row.typed("12ab34");
        // The six typed hex digits are committed without Enter.
        assertEquals(0x12AB34, config.secondColorHex);

        // x 5 at y 20 is the first cell, red.
        row.mouseDown(5, 20, 0, 0, 0, W);
        assertEquals(0xFF0000, config.secondColorHex);
    }

    @Test
    void curveRowMovesTheDraggedHandle() {
        CurveRow row = new CurveRow("daltador.option.appearCurve",
                Field.of(c -> c.appearCurve, (c, v) -> c.appearCurve = v), LyricsConfig.DEFAULT_APPEAR_CURVE);
        config.appearCurve = LyricsConfig.DEFAULT_APPEAR_CURVE.clone();
        draw(row);
        // An 84 px graph at (4, 19): x runs 0..1 over 83 px, y 1.5..-0.5 downwards. Handle one is at (0.33, 1).
        assertTrue(row.mouseDown(4 + 0.33 * 83, 19 + 0.25 * 83, 0, 0, 0, W));
        // The handle is dragged to (0.5, 0.5): x 4 + 0.5 * 83 gives 0.5, and y 19 + 0.5 * 83 maps
        // to 1.5 - 0.5 * 2 = 0.5.
        row.mouseDrag(4 + 0.5 * 83, 19 + 0.5 * 83, 0, 0, W);
        row.mouseUp();
        // Only the first handle moves; the second keeps its default (0.68, 1).
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.68f, 1f}, config.appearCurve);
    }

    @Test
    void actionRowSubmitsTypedTextOnEnter() {
        List<String> saved = new ArrayList<>();
        ActionRow row = new ActionRow("daltador.option.saveLook", "daltador.menu.save", "daltador.menu.save",
                saved::add, () -> true, () -> "Look 1");
        draw(row);
        // A press at 10, 20 focuses the row's text field.
        assertTrue(row.mouseDown(10, 20, 0, 0, 0, W));
        row.typed("Sunset");
        // Key code 40 submits the typed name and drops focus.
        row.keyDown(40);
        assertEquals(List.of("Sunset"), saved);
        assertFalse(row.hasFocus());
    }

    @Test
    void keyRowShowsTheBoundKey() {
        draw(new KeyRow("daltador.option.menuKey", MenuKey.KEY, () -> { }));
        // The key bound to MenuKey.KEY is drawn as B.
        assertTrue(graphics.texts().contains("B"));
    }
}
