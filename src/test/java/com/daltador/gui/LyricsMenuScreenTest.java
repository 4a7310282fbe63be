/*
 * Drives the settings menu through the host with keys, clicks, drags, the wheel and typing. One
 * host, one temp folder and the config singleton are shared by every test, and @Order fixes the
 * sequence: later tests assume the panel and config state the earlier ones leave. closeMenu runs
 * after each test so the next one begins with no screen. The helpers send commands with two rounds
 * each, assert that the open screen is the menu, and read the saved JSON from disk to check what
 * closing the menu wrote.
 */
package com.daltador.gui;

import com.daltador.TestHost;
import com.daltador.config.LyricsConfig;
import com.daltador.gui.controls.ActionRow;
import com.daltador.gui.controls.ButtonRow;
import com.daltador.gui.controls.PresetCardRow;
import com.daltador.i18n.Lang;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.TrackInfo;
import com.daltador.render.HudLyricsRenderer;
import com.daltador.render.PlayerWidgetRenderer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings menu as the host drives it: keys, clicks, drags, the wheel and typing. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LyricsMenuScreenTest {
    /** GUI spots with the panel docked left: first toggle, Done, Reset page, dock button, general tab. */
    static final String TOGGLE = "click 302 48", DONE = "click 294 456", RESET_PAGE = "click 45 456",
            DOCK = "click 296 20", GENERAL = "click 50 46";

    @TempDir
    static Path game;
    static Main host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(game);
    }

    @AfterEach
    void closeMenu() throws InterruptedException {
        // Escape only when a screen is open; the eight frames let the menu finish fading, and
        // setScreen(null) still clears anything left, such as the title screen from the first
        // test.
        if (host.client().screen != null) run("key escape");
        frames(8);
        host.client().setScreen(null);
    }

    static void run(String... commands) throws InterruptedException {
        TestHost.run(host, 2, commands);
    }

    static void frames(int count) throws InterruptedException {
        TestHost.frames(host, count);
    }

    static LyricsConfig config() {
        return LyricsConfig.getInstance();
    }

    static LyricsMenuScreen menu() {
        // assertInstanceOf both fails on another screen and returns the menu already cast.
        return assertInstanceOf(LyricsMenuScreen.class, host.client().screen);
    }

    static JsonObject saved() throws Exception {
        // Reads the file on disk rather than the in-memory config, so checks prove a save
        // happened.
        return JsonParser.parseString(Files.readString(game.resolve("config/daltador.json"))).getAsJsonObject();
    }

    /** The texts of a frame drawn with the mouse at x, y (tooltips included). */
    static List<String> texts(int x, int y) {
        return TestHost.screen(host, TestHost.frame(), x, y);
    }

    static String click(double[] point) {
        // The casts truncate, so 210.7 becomes 210.
        return "click " + (int) point[0] + " " + (int) point[1];
    }

    @Test
    @Order(1)
    void opensByKeyAndModMenuAndClosesToTheParentSavingTheConfig() throws Exception {
        // TOGGLE flips the first row on the general page, showLyrics.
        run("key b", TOGGLE);
        assertFalse(config().showLyrics);
        // A bare host.command runs no frames, so the menu is still on screen mid-fade.
        host.command("key escape");
        menu(); // still fading out
        frames(8);
        assertNull(host.client().screen);
        assertFalse(saved().get("showLyrics").getAsBoolean());

        TitleScreen title = new TitleScreen();
        host.client().setScreen(title);
        // Opened through the mod menu over the title screen; the toggle turns showLyrics back on,
        // and Done returns to that same screen.
        run("modmenu", TOGGLE, DONE);
        frames(8);
        assertEquals(title, host.client().screen);
        assertTrue(saved().get("showLyrics").getAsBoolean());
    }

    @Test
    @Order(2)
    void everyPageShowsRowsAndTooltipsWithoutRawKeys() throws Exception {
        run("key b");
        // The ten pages in tab order; tab i sits at y 46 + 20 * i, so i = 3 clicks y 106 for
        // style.
        String[] ids = {"general", "presets", "community", "style", "animation", "layout", "place", "widget", "party", "mods"};
        for (int i = 0; i < ids.length; i++) {
            run("click 50 " + (46 + 20 * i));
            assertEquals(ids[i], menu().testPage());
            String tip = Lang.tr("daltador.tab." + ids[i] + ".desc");
            List<String> shown = texts(50, 46 + 20 * i);
            // The page needs more than 15 texts, and a shown text must start the tab's
            // description, because the tooltip may show it wrapped over several lines.
            assertTrue(shown.size() > 15 && shown.stream().anyMatch(t -> !t.isBlank() && tip.startsWith(t)), ids[i]);
            // Scrolling far down brings the lower rows on screen too, so the raw-key check covers
            // the whole page.
            run("scroll 210 200 -50");
            shown.addAll(texts(0, 0));
            assertFalse(String.join("|", shown).contains("daltador."), ids[i]);
        }
        run(GENERAL);
        String info = Lang.tr("daltador.option.showLyrics.desc");
        // Hovering at 269, 50 shows the first row's description.
        assertTrue(texts(269, 50).stream().anyMatch(t -> !t.isBlank() && info.startsWith(t)));
    }

    @Test
    @Order(3)
    void hiddenRowsShowWhenTheirConditionHoldsAndResetsPutDefaultsBack() throws Exception {
        // y 166 is tab 6, the place page.
        run("key b", "click 50 166");
        String hudGroup = Lang.tr("daltador.group.hud");
        // The HUD group stays hidden while lyricsDisplay is not HUD.
        assertFalse(texts(0, 0).contains(hudGroup));
        run("click 297 48");
        assertEquals("HUD", config().lyricsDisplay);
        assertTrue(texts(0, 0).contains(hudGroup));
        // Resets the row to its default, WORLD.
        run("click 227 49"); // the row's reset marker
        assertEquals("WORLD", config().lyricsDisplay);
        // HUD again, then the page reset also brings back WORLD.
        run("click 297 48", RESET_PAGE);
        assertEquals("WORLD", config().lyricsDisplay);
    }

    @Test
    @Order(4)
    void wheelTurnsPagesAndScrolls() throws Exception {
        // The wheel over the tab column at x 50 turns one page forward, from general to presets.
        run("key b", GENERAL, "scroll 50 200 -1");
        assertEquals("presets", menu().testPage());
        // The first card's y before a wheel turn over the content column at x 210, which should
        // scroll the rows.
        double top = menu().testRowPoint(PresetCardRow.class, 0)[1];
        run("scroll 210 200 -1");
        assertNotEquals(top, menu().testRowPoint(PresetCardRow.class, 0)[1]);
    }

    @Test
    @Order(5)
    void presetsApplyAndLooksAreSavedUpToTheLimitAndRemoved() throws Exception {
        String accent = config().accentColor;
        // Tab 1, presets, then a preset card at 210, 97 changes the accent colour.
        run("key b", "click 50 66", "click 210 97");
        assertNotEquals(accent, config().accentColor);
        // At the bottom of the page, the save field takes the name and Enter stores it.
        run("scroll 210 200 -50", "click 190 340", "type Mine", "key enter");
        assertEquals("Mine", config().savedLooks.get(0).name);
        // Twelve more saves; the list must stop growing at SavedLooks.MAX.
        for (int i = 0; i < 12; i++) run("click 296 340");
        assertEquals(SavedLooks.MAX, config().savedLooks.size());

        run("scroll 210 200 -50");
        double[] card = null;
        // Walks the card points until none is returned, keeping the last card's point.
        for (int i = 0; menu().testRowPoint(PresetCardRow.class, i) != null; i++) card = menu().testRowPoint(PresetCardRow.class, i);
        LyricsConfig.SavedLook last = config().savedLooks.get(SavedLooks.MAX - 1);
        // The click 11 px above that card's point, at x 307, removes the last saved look.
        run("click 307 " + (int) (card[1] - 11));
        assertEquals(SavedLooks.MAX - 1, config().savedLooks.size());
        assertFalse(config().savedLooks.contains(last));
    }

    @Test
    @Order(6)
    void keyRowOpensTheControlsAndTheMenuComesBack() throws Exception {
        // The key row's button at 291, 103 opens the game's key binds screen; escape must return
        // to the menu.
        run("key b", GENERAL, "click 291 103");
        assertInstanceOf(KeyBindsScreen.class, host.client().screen);
        run("key escape");
        menu();
    }

    @Test
    @Order(7)
    void panelDocksOnTheOtherSideByItsButtonAndForADroppedHudBox() throws Exception {
        // The dock button moves the panel to the right side.
        run("key b", DOCK);
        BufferedImage frame = frame();
        // Alpha 0 at x 20 shows the left side is empty, while x 834 is drawn.
        assertEquals(0, frame.getRGB(20, 300) >>> 24);
        assertNotEquals(0, frame.getRGB(834, 300) >>> 24);

        run("click 576 166", "click 819 48"); // the place page, lyrics on the HUD
        PlayerWidgetRenderer.Box hud = hudBox();
        // Dropping the HUD box at x 700, on the panel's side, sends the panel back to the left.
        run("drag " + (hud.x() + 20) + " " + (hud.y() + 5) + " 700 300");
        assertNotEquals(0, frame().getRGB(20, 300) >>> 24);
    }

    /** A frame of the menu alone; it also checks the live preview box is in it. */
    static BufferedImage frame() {
        BufferedImage frame = TestHost.frame();
        assertTrue(TestHost.screen(host, frame, 0, 0).contains(Lang.tr("daltador.menu.preview")));
        return frame;
    }

    static PlayerWidgetRenderer.Box hudBox() throws InterruptedException {
        // Waits up to 50 frames for the renderer to report its box; the result can still be null.
        for (int i = 0; i < 50 && HudLyricsRenderer.bounds() == null; i++) frames(1);
        return HudLyricsRenderer.bounds();
    }

    @Test
    @Order(8)
    void hudBoxAndWidgetAreDraggedAndResizedOutsideThePanel() throws Exception {
        run("key b", "click 50 166");
        PlayerWidgetRenderer.Box hud = hudBox();
        // The box is picked up 20 px in and 5 px down, then dropped at 600, 300.
        run("drag " + (hud.x() + 20) + " " + (hud.y() + 5) + " 600 300");
        hud = HudLyricsRenderer.bounds();
        // The resize grip sits 3 px beyond the box's bottom-right corner.
        int gripX = hud.x() + hud.width() + 3, gripY = hud.y() + hud.height() + 3;
        // Dragging the grip 60 px right and 20 px down enlarges the box, which the saved hudScale
        // above 1.5 confirms.
        run("drag " + gripX + " " + gripY + " " + (gripX + 60) + " " + (gripY + 20));
        frames(10); // the panel fades back in, and the widget eases back beside it

        PlayerWidgetRenderer.Box widget = PlayerWidgetRenderer.bounds(config());
        // The widget is moved, then one wheel notch over it at 640, 130 changes its scale.
        run("drag " + (widget.x() + 20) + " " + (widget.y() + 10) + " 620 120", "scroll 640 130 1");
        // Escape closes the menu, which writes the positions and scales checked below.
        run("key escape");
        frames(8);
        JsonObject file = saved();
        assertTrue(file.get("hudX").getAsFloat() > 0.5f && file.get("hudY").getAsFloat() > 0.4f);
        assertTrue(file.get("hudScale").getAsFloat() > 1.5f);
        assertTrue(file.get("widgetX").getAsFloat() > 0.5f && file.get("widgetY").getAsFloat() > 0.1f);
        assertEquals(1.05f, file.get("playerWidgetScale").getAsFloat());
    }

    @Test
    @Order(9)
    void aPastedLrclibLinkHoldsForTheSongUntilForgotten() throws Exception {
        TestHost.playing(new TrackInfo("Paper Lanterns", "The Tidewaters", "Low Harbour", 96_400, 5_000, true, null, null,
                System.currentTimeMillis()));
        run("key b", GENERAL);
        frames(10);
        // The first action row takes the pasted link; after Enter the service holds id 102 for
        // this track.
        run(click(menu().testRowPoint(ActionRow.class, 0)), "paste https://lrclib.net/api/get/102", "key enter");
        assertEquals(102L, LyricsService.getInstance().currentLink());
        // The button at x 305 on the first button row forgets the link, and -1 then means none is
        // held.
        run("click 305 " + (int) menu().testRowPoint(ButtonRow.class, 0)[1]);
        assertEquals(-1L, LyricsService.getInstance().currentLink());
    }
}
