package com.daltador.gui;

import com.daltador.Platform;
import com.daltador.config.LyricsConfig;
import com.daltador.gui.controls.ActionRow;
import com.daltador.gui.controls.Row;
import com.daltador.gui.controls.SliderRow;
import com.daltador.gui.controls.Theme;
import com.daltador.i18n.Lang;
import com.daltador.i18n.LangText;
import com.daltador.media.MediaManager;
import com.daltador.render.AccentColor;
import com.daltador.render.HudLyricsRenderer;
import com.daltador.render.PlayerWidgetRenderer;
import com.daltador.render.PreviewState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLMouse;

/**
 * The settings panel — a dockable sidebar, not a window.
 *
 * <p>It is pinned to the left or right edge and runs the full height, like a
 * tool panel in any creative program. The whole screen stays visible and
 * usable beside it, which is the point: with a "place the HUD" tab you must
 * be able to see the place. {@link #isPauseScreen()} is false for the same
 * reason — singleplayer keeps running, as it does under the chat.
 */
public final class LyricsMenuScreen extends Screen {
    // ---- geometry ------------------------------------------------------

    /** Gap between the panel and the screen edges. */
    private static final int MARGIN = 8;
    /** Narrowest share of the screen the panel takes on a wide screen. */
    private static final int MIN_PANEL_WIDTH = 236;

    /** Widest share of the screen the panel will grow to. */
    private static final int MAX_PANEL_WIDTH = 300;
    /** Share of the screen width the panel takes, before clamping. */
    private static final float PANEL_SHARE = 0.41f;
    private static final int HEADER = 24;
    private static final int RAIL = 92;
    private static final int RAIL_GROWTH = 16;

    /** Height of a rail entry. */
    private static final int TAB_HEIGHT = 18;
    private static final int TAB_GAP = 2;

    /** Tightest the rail rows can get before a tab becomes unclickable. */
    private static final int MIN_TAB_PITCH = 12;
    private static final int PREVIEW_GAP = 6;

    /**
     * The live preview only joins the panel when it can stay readable. Below
     * this height it is dropped rather than rendered uselessly small.
     */
    private static final int MIN_PANEL_FOR_PREVIEW = 240;
    private static final int TOOLTIP_WIDTH = 200;

    /** Distance in pixels within which a dragged box snaps to an edge. */
    private static final int SNAP = 6;

    // ---- motion --------------------------------------------------------
    private static final long OPEN_MS = 180L;
    private static final long CLOSE_MS = 130L;

    /** How long a drag in flight takes to fade the panel out of the way. */
    private static final long HIDE_MS = 150;

    /** How far the panel slides in from its edge while opening. */
    private static final int SLIDE = 28;

    private static final int LIST_PAD = 6;
    private static final int PAGE_TITLE = 4;
    private static final int SCROLLBAR = 3;
    private static final int SCROLL_STEP = 20;
    private static final int BUTTON_HEIGHT = 15;
    private static final int ICON_BUTTON = 14;

    private final Screen parent;
    private final LyricsConfig defaults;
    private final List<MenuPages.Page> pages;
    private final String version;

    private int tab;
    private double scroll;

    /** Measured during placement, read back by the scroll bounds underneath. */
    private int contentHeight;

    /** Which row a press landed on, so that it owns the release too. */
    private Row pressed;

    /** The floating widget is being dragged. */
    private boolean draggingWidget;

    /** Same, for the HUD lyrics box. */
    private boolean draggingHud;

    /** Cursor-minus-origin at the start of a drag, in screen pixels. */
    private double grabX;
    private double grabY;

    /**
     * The HUD box being scaled, as opposed to moved. Grabbed by its
     * bottom-right corner; both boxes answer to the same grip.
     */
    private boolean resizingHud;

    /** Same, for the floating overlay. */
    private boolean resizingWidget;

    private double resizeFromX;
    private double resizeFromY;

    /** Scale the box had when the grab began, so the drag is a delta. */
    private float resizeFromScale;

    /** The unit direction of the box's diagonal — where the cursor must travel for scale to grow. */
    private double resizeDirX;
    private double resizeDirY;

    private double resizeDiagonal;

    /**
     * The two resizable elements answer to one grip but differ in what they may
     * become. The overlay stays near its own size; the lyrics box may grow
     * much larger or much smaller.
     */
    private enum ScaleRange {
        HUD(0.5f, 4f),
        WIDGET(0.6f, 1.6f);

        private final float min;
        private final float max;

        ScaleRange(float min, float max) {
            this.min = min;
            this.max = max;
        }

        float clamp(float scale) {
            // Rounds to the nearest 0.05 before clamping, so 1.234 becomes 1.25. A resize drag
            // changes the stored scale only when it crosses a step, and that is when the tick
            // sound plays.
            float stepped = Math.round(scale * 20) / 20f;
            return Math.max(min, Math.min(max, stepped));
        }
    }

    /**
     * How hidden the panel was when the current fade began. The fade is eased
     * rather than binary, so the panel follows the drag instead of vanishing.
     */
    private float hideFrom;
    private boolean hideTarget;
    private long hideSince = -1;

    /** The row that owns keyboard input, so closing can blur it. */
    private Row typing;

    /** Live preview of the lyric display, drawn in the footer. */
    private final PreviewBox preview = new PreviewBox();

    /**
     * When the panel appeared and when it began leaving. While {@code closingAt}
     * is set the menu is still on screen — closing is animated, not done.
     */
    private long openedAt = -1;
    private long closingAt = -1;

    /** Which edge the panel docks to; static so it survives reopening the menu. */
    private static Boolean panelOnRight;

    /**
     * The tab the last session ended on, so reopening lands where you left off.
     * Static for the same reason {@link #panelOnRight} is.
     */
    private static int lastTab;

    /**
     * A tab to open on once. Consumed on first open — otherwise it would steal
     * every later visit to the menu for as long as the game runs.
     */
    private static String nextTab;

    /** Open on a particular tab this once. */
    public static void openOn(String pageId) {
        nextTab = pageId;
    }

    /** Whether the live preview fits this panel height at all. */
    private boolean showPreview;

    /** Height of a rail entry, recomputed on layout. */
    private int tabHeight = TAB_HEIGHT;

    /** Row pitch for the rail, recomputed on layout. */
    private int tabPitch = TAB_HEIGHT + TAB_GAP;

    private int footerHeight;

    /** Panel and list rectangles in screen pixels, recomputed on layout. */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;

    public LyricsMenuScreen(Screen parent) {
        super(LangText.literal("Show the Lyrics"));
        this.parent = parent;
        this.defaults = new LyricsConfig();
        this.pages = MenuPages.build(this::openControls);

        // lastTab is a static value from an earlier menu, so it is clamped into the current page
        // range. With no pages at all this still yields 0.
        tab = Math.max(0, Math.min(lastTab, pages.size() - 1));
        // Only runs when a tab was requested. The last page whose id matches wins, and an id that
        // matches nothing leaves the remembered tab in place.
        for (int i = 0; nextTab != null && i < pages.size(); i++) {
            if (pages.get(i).id().equals(nextTab)) {
                tab = i;
            }
        }
        // Cleared whether or not a page matched, so the request lasts for one opening only.
        nextTab = null;

        String raw = Platform.modVersion();
        // Everything from the first '+' on is dropped, so "1.2.3+abc" shows as "v1.2.3". A '+' at
        // index 0, or none at all, keeps the whole string.
        int plus = raw.indexOf('+');
        version = "v" + (plus > 0 ? raw.substring(0, plus) : raw);
    }

    @Override
    protected void init() {
        PreviewState.menuOpened();
        // init runs again whenever the window is resized. This guard keeps that from restarting
        // the open animation or replaying the sound.
        if (openedAt < 0) {
            openedAt = System.currentTimeMillis();
            // Once per session of the menu, not per re-init of the screen.
            MenuSounds.open();
        }
        // Dock on the left unless a side was already chosen.
        if (panelOnRight == null) {
            // panelOnRight is a boxed Boolean so that null can mean "never chosen". Once it is
            // set, the choice lasts for the rest of the game run.
            panelOnRight = false;
        }
        layout();
    }

    /** Recompute the panel's pixel geometry from the current screen size. */
    private void layout() {
        // Screens narrower than two minimum panels give the panel everything but the margins.
        // Otherwise it takes 41% of the width, clamped to 236..300, plus both margins. At width
        // 854: round(350.14) = 350 → 300 → 316. At width 600: 246 → 262. At width 400: 384.
        panelWidth = width < MIN_PANEL_WIDTH * 2
                ? width - MARGIN * 2
                : Math.min(width - MARGIN * 2,
                        Math.max(MIN_PANEL_WIDTH, Math.min(MAX_PANEL_WIDTH, Math.round(width * PANEL_SHARE)))
                                + MARGIN * 2);
        panelHeight = height - MARGIN * 2;
        panelY = MARGIN;
        panelX = panelOnRight ? width - MARGIN - panelWidth : MARGIN;

        // The list takes whatever the rail and the scrollbar leave.
        listX = panelX + RAIL + LIST_PAD;
        // The rail, the padding on both sides and the scrollbar come off the panel width. A
        // 316-wide panel leaves a 209-pixel list.
        listWidth = panelWidth - RAIL - LIST_PAD * 2 - SCROLLBAR;
        listY = panelY + HEADER + 4;

        showPreview = panelHeight >= MIN_PANEL_FOR_PREVIEW;
        // Without the preview the footer is gap + button + margin = 29. With the preview it adds a
        // 52-pixel box and another gap, for 87.
        footerHeight = PREVIEW_GAP + BUTTON_HEIGHT + MARGIN + (showPreview ? PreviewBox.HEIGHT + PREVIEW_GAP : 0);
        // Vertical room left for tabs between the header and the footer. The 5 matches the offset
        // that tabY starts from.
        int rail = panelHeight - footerHeight - HEADER - 5;

        // If the tabs cannot fit at the tightest pitch, give up the preview to
        // make room for them.
        int count = Math.max(1, pages.size());
        // Dropping the preview frees 58 pixels. This only happens when the tabs would otherwise
        // fall below the 12-pixel pitch.
        if (showPreview && rail / count < MIN_TAB_PITCH) {
            showPreview = false;
            footerHeight = PREVIEW_GAP + BUTTON_HEIGHT + MARGIN;
            rail = panelHeight - footerHeight - HEADER - 5;
        }
        // Pitch is the share of the rail each tab gets, between 12 and 20. Eight tabs in 348
        // pixels give 43, which is capped to 20. A rail too short even for 12 still uses 12, and
        // the last tabs then run past the rail.
        tabPitch = Math.max(MIN_TAB_PITCH, Math.min(TAB_HEIGHT + TAB_GAP, rail / count));
        // Keeps a 2-pixel gap while the pitch is at least 18 and a 1-pixel gap below that. A pitch
        // of 20 gives 18-high tabs, and a pitch of 14 gives 13.
        tabHeight = Math.min(TAB_HEIGHT, tabPitch - (tabPitch >= TAB_HEIGHT ? 2 : 1));
        // The list uses the full height between header and footer, so it shrinks and grows with
        // the preview decision made above.
        listHeight = panelHeight - HEADER - footerHeight - 4;
    }

    /** Header buttons hang off the right edge: support, Discord, dock, close. */
    private int closeX() {
        return panelX + panelWidth - 5 - ICON_BUTTON;
    }

    private int flipX() {
        return closeX() - 2 - ICON_BUTTON;
    }

    private int discordX() {
        return flipX() - 2 - ICON_BUTTON;
    }

    private boolean overDiscord(double mouseX, double mouseY) {
        int y = panelY + 5;
        return inside(mouseX, mouseY, discordX(), y, discordX() + ICON_BUTTON, y + ICON_BUTTON);
    }

    private int supportX() {
        return discordX() - 2 - ICON_BUTTON;
    }

    private boolean overSupport(double mouseX, double mouseY) {
        int y = panelY + 5;
        return inside(mouseX, mouseY, supportX(), y, supportX() + ICON_BUTTON, y + ICON_BUTTON);
    }

    @Override
    public boolean isPauseScreen() {
        // Beside a docked panel the game has to keep playing too.
        return false;
    }

    @Override
    public void onClose() {
        // Only the first call starts the close timer and plays the sound. Repeated close requests
        // during the fade neither restart the animation nor add sounds.
        if (closingAt < 0) {
            closingAt = System.currentTimeMillis();
            MenuSounds.close();
        }
    }

    @Override
    public void tick() {
        super.tick();
        syncTyping();
        // The screen is replaced by its parent only after the close animation has had CLOSE_MS to
        // play. Until then, onClose has only marked the menu as closing.
        if (closingAt >= 0 && System.currentTimeMillis() - closingAt >= CLOSE_MS) {
            Screens.open(Minecraft.getInstance(), parent);
        }
    }

    /** Input stops the instant leaving starts — a fading panel must not respond. */
    private boolean closing() {
        return closingAt >= 0;
    }

    /**
     * Panel visibility in [0,1], easing in on open and out on close.
     *
     * @return 0..1 where 1 is fully shown (progress follows curve).
     */
    private float shown() {
        long now = System.currentTimeMillis();
        if (closing()) {
            // Closing eases in cubically: 1 - t³ is still 0.875 halfway through, then drops off
            // quickly to 0.
            float t = Math.min(1f, (now - closingAt) / (float) CLOSE_MS);
            return 1f - t * t * t;
        }
        // Opening eases out cubically: halfway (t = 0.5) the panel is already 1 - 0.5³ = 0.875
        // shown.
        float t = Math.min(1f, (now - openedAt) / (float) OPEN_MS);
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    @Override
    public void removed() {
        // Release keyboard focus before the config is saved.
        if (typing != null) {
            TextInput.focus(typing, false);
            typing = null;
        }
        LyricsConfig.save();
        PreviewState.menuClosed();
        lastTab = tab;
        // The cover fields are static and read by the overlay after this screen is gone. Zeroing
        // them makes cover() return null, so no matte is left behind.
        coverAmount = 0f;
    }

    // ---- the panel's cover ----------------------------------------------
    //
    // The overlay asks where the panel is and how opaque it is right now, so
    // it can draw its matte behind it. A held box lifts the cover entirely.

    /**
     * @param left      panel's left edge
     * @param right     panel's right edge
     * @param amount    how opaque the panel is right now
     */
    public record Cover(int left, int right, float amount) {
    }

    private static int coverLeft;
    private static int coverRight;
    private static float coverAmount;

    /**
     * Where the panel sits and how present it is, or null when it should not
     * cover anything.
     */
    public static Cover cover() {
        // A fully transparent panel reports null rather than a zero-opacity cover, so callers have
        // one case to check.
        return coverAmount > 0f ? new Cover(coverLeft, coverRight, coverAmount) : null;
    }

    /** Opens the vanilla key binds screen, returning here when it closes. */
    private void openControls() {
        Minecraft client = Minecraft.getInstance();
        Screens.open(client, new KeyBindsScreen(this, client.options));
    }

    private MenuPages.Page page() {
        return pages.get(tab);
    }

    private void selectTab(int index) {
        if (index == tab) {
            return;
        }
        MenuSounds.click();
        blurAll();
        tab = index;
        scroll = 0;
    }

    private void resetTab() {
        MenuSounds.click();
        for (Row row : page().rows()) {
            row.reset(defaults);
        }
    }

    /**
     * The theme is the accent the mod is currently wearing, so the panel and
     * the thing it controls share one colour. Rainbow falls back to lavender.
     */
    private static Theme theme() {
        LyricsConfig config = LyricsConfig.getInstance();
        int accent;
        if ("RAINBOW".equalsIgnoreCase(config.accentColor)) {
            accent = AccentColor.paletteColor("LAVENDER");
        } else {
            accent = AccentColor.resolve(config,
                    PreviewState.colourSource(MediaManager.getInstance().getCurrentTrack()));
        }

        // Alpha is stripped from the accent before it is passed on, so only the RGB part reaches
        // readable.
        return Theme.of(AccentColor.readable(accent & 0x00FFFFFF));
    }

    // ---- layout --------------------------------------------------------

    private record Placed(Row row, int y, int height) {
    }

    /** Measure and position every visible row; also sets {@link #contentHeight}. */
    private List<Placed> placeRows(Font font) {
        List<Placed> placed = new ArrayList<>();
        // Rows start 4 pixels below the list top and move up by the scroll offset, rounded to a
        // whole pixel.
        int y = listY + 4 - (int) Math.round(scroll);
        int start = y;
        for (Row row : page().rows()) {
            if (!row.visible()) {
                continue;
            }
            int height = row.height(font, listWidth);
            placed.add(new Placed(row, y, height));
            y += height + 1;
        }
        // 4 pixels of padding at each end, plus every visible row and its 1-pixel gap. Rows of 20
        // and 30 give 4 + 52 + 4 = 60. Hidden rows take no space.
        contentHeight = 4 + (y - start) + 4;
        return placed;
    }

    private double maxScroll() {
        // Zero when the content fits, so the scroll clamps in drawList and scrollMouse both pin it
        // to 0.
        return Math.max(0, contentHeight - listHeight);
    }

    // ---- geometry recorded each frame, read back by hit tests -----------

    private int tabY(int index) {
        return panelY + HEADER + 5 + index * tabPitch;
    }

    private int buttonY() {
        return panelY + panelHeight - MARGIN - BUTTON_HEIGHT;
    }

    private int resetWidth(Canvas canvas) {
        return canvas.width(Lang.tr("daltador.menu.resetTab")) + 14;
    }

    private int doneWidth(Canvas canvas) {
        return Math.max(44, canvas.width(Lang.tr("daltador.menu.done")) + 18);
    }

    private int footerTop() {
        return panelY + panelHeight - footerHeight;
    }

    private int previewTop() {
        return footerTop() + PREVIEW_GAP;
    }

    private static boolean inside(double x, double y, int x1, int y1, int x2, int y2) {
        return x >= x1 && x < x2 && y >= y1 && y < y2;
    }

    private boolean overList(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, listX - 2, listY, listX + listWidth + SCROLLBAR + 2, listY + listHeight);
    }

    // ---- test hooks ----------------------------------------------------

    /** Public so the QA driver can show a tab without guessing at coordinates. */
    public String testPage() {
        return page().id();
    }

    /** Centre of the Discord header button. */
    public double[] testDiscordPoint() {
        return new double[]{discordX() + ICON_BUTTON / 2.0, panelY + 5 + ICON_BUTTON / 2.0};
    }

    /** Centre of the support header button. */
    public double[] testSupportPoint() {
        return new double[]{supportX() + ICON_BUTTON / 2.0, panelY + 5 + ICON_BUTTON / 2.0};
    }

    /** What the field in focus is currently showing, to prove typing landed in it. */
    public String testTyped() {
        return focusedRow() instanceof ActionRow box
                ? box.typedText() : null;
    }

    /** The rail row for a page, scroll-independent. */
    public double[] testTabPoint(String pageId) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).id().equals(pageId)) {
                return new double[]{panelX + RAIL / 2.0, tabY(i) + tabHeight / 2.0};
            }
        }
        return null;
    }

    /** The centre of a row on the current page, scrolled within view — or null. */
    public double[] testRowPoint(Class<? extends Row> kind, int index) {
        int seen = 0;
        for (Placed entry : placeRows(font)) {
            boolean inView = entry.y() >= listY && entry.y() + entry.height() <= listY + listHeight;
            if (!kind.isInstance(entry.row()) || !inView) {
                continue;
            }
            if (seen++ < index) {
                continue;
            }
            double y = entry.y() + entry.height() / 2.0;

            // A slider is aimed at a point on its track rather than its middle.
            if (entry.row() instanceof SliderRow slider) {
                return new double[]{slider.trackPoint(listX, listWidth, 0.25), y};
            }

            return new double[]{listX + listWidth / 2.0, y};
        }
        return null;
    }

    // ---- rendering -----------------------------------------------------

    private void draw(Canvas canvas, int mouseX, int mouseY) {
        float shown = shown();
        float panelShown = shown * (1f - dragHidden());
        coverLeft = panelX;
        coverRight = panelX + panelWidth;
        // No matte while a box is held: it would leave a dimmed rectangle
        // where the hidden panel was.
        coverAmount = holding() ? 0f : panelShown;

        // Nothing to draw once fully faded.
        if (shown <= 0.01f) {
            return;
        }

        // The box frames fade with the menu, not after it.
        canvas.setOpacity(shown);
        drawWidgetFrame(canvas, mouseX, mouseY);
        drawHudFrame(canvas, mouseX, mouseY);

        if (panelShown > 0.01f) {
            canvas.setOpacity(panelShown);
            canvas.push();
            // The panel slides in slightly from its own edge while it fades in.
            canvas.translate((1f - panelShown) * SLIDE * (panelOnRight ? 1 : -1), 0);
            drawPanel(canvas, mouseX, mouseY);
            canvas.pop();

            // No tooltip while closing or while a box is held.
            String tip = closing() || holding() ? null : tooltipAt(mouseX, mouseY);
            if (tip != null) {
                drawTooltip(canvas, tip, mouseX, mouseY);
            }
        }
        canvas.setOpacity(1f);
    }

    /** Whether a box is being dragged or resized. */
    private boolean holding() {
        return draggingWidget || draggingHud || resizingWidget || resizingHud;
    }

    /** Begin (or reverse) the timer that fades the panel. */
    private void hidePanel(boolean hide) {
        // Starts from wherever the fade currently is, so reversing mid-fade continues from that
        // point instead of jumping to fully shown or hidden.
        hideFrom = hideLinear();
        hideSince = System.currentTimeMillis();
        hideTarget = hide;
    }

    private float hideLinear() {
        if (hideSince < 0) {
            return 0f;
        }
        float step = (System.currentTimeMillis() - hideSince) / (float) HIDE_MS;
        // Linear progress at 1/HIDE_MS per millisecond, from hideFrom toward the target. Released
        // at 0.5 hidden, the panel takes 75 ms to return. Before any drag, hideSince is -1 and the
        // panel counts as not hidden.
        return hideTarget ? Math.min(1f, hideFrom + step) : Math.max(0f, hideFrom - step);
    }

    private float dragHidden() {
        float t = hideLinear();
        // Smoothstep (3t² - 2t³) turns the linear progress into an eased one. It stays within 0..1
        // and is 0.5 at the midpoint.
        return t * t * (3f - 2f * t);
    }

    /** How close the cursor must be to a corner grip to take it. */
    private static final int HANDLE_GRAB = 4;

    /** Whether the cursor is on a box's bottom-right grip. */
    private static boolean onHandle(double mouseX, double mouseY, PlayerWidgetRenderer.Box box) {
        // The grip sits 3 pixels past the box's corner, on the corner of the dashed frame. It
        // accepts the cursor within 4 pixels either way, a 9×9 target.
        double cornerX = box.x() + box.width() + 3;
        double cornerY = box.y() + box.height() + 3;
        return Math.abs(mouseX - cornerX) <= HANDLE_GRAB && Math.abs(mouseY - cornerY) <= HANDLE_GRAB;
    }

    /** The grip itself, drawn at the same corner the hit test answers to. */
    private static void drawHandle(Canvas canvas, PlayerWidgetRenderer.Box box, int color) {
        int cornerX = box.x() + box.width() + 3;
        int cornerY = box.y() + box.height() + 3;
        // Drawn as a 5×5 square around the same corner onHandle tests against.
        canvas.fill(cornerX - 2, cornerY - 2, cornerX + 3, cornerY + 3, color);
    }

    // ---- the same affordance, over the two boxes onscreen -------------

    /**
     * Outlines the floating widget with a corner grip while it is hovered,
     * held, or its tab is open.
     */
    private void drawWidgetFrame(Canvas canvas, int mouseX, int mouseY) {
        PlayerWidgetRenderer.Box box = PlayerWidgetRenderer.bounds(LyricsConfig.getInstance());
        if (box == null) {
            return;
        }

        // Hover only counts off the panel.
        boolean hover = !overPanel(mouseX, mouseY)
                && (inside(mouseX, mouseY, box.x(), box.y(), box.x() + box.width(), box.y() + box.height())
                || onHandle(mouseX, mouseY, box));
        boolean held = draggingWidget || resizingWidget;
        boolean relevant = "widget".equals(page().id());
        if (held || hover || relevant) {
            int accent = theme().accent();
            // Dimmed until it is aimed at or held.
            int color = held || hover ? accent : (0x99000000 | (accent & 0x00FFFFFF));
            canvas.dashedFrame(box.x() - 3, box.y() - 3, box.x() + box.width() + 3, box.y() + box.height() + 3, color);
            drawHandle(canvas, box, color);
        }
    }

    private String tooltipAt(int mouseX, int mouseY) {
        if (overDiscord(mouseX, mouseY)) {
            return Lang.tr("daltador.menu.discord");
        }
        if (overSupport(mouseX, mouseY)) {
            return Lang.tr("daltador.menu.support");
        }
        for (int i = 0; i < pages.size(); i++) {
            int y = tabY(i);
            if (inside(mouseX, mouseY, panelX + 4, y, panelX + RAIL - 4, y + tabHeight)) {
                return pages.get(i).description();
            }
        }
        if (overList(mouseX, mouseY)) {
            for (Row row : page().rows()) {
                if (row.overInfo(mouseX, mouseY)) {
                    return row.description();
                }
                if (row.overReset(mouseX, mouseY)) {
                    return Lang.tr("daltador.menu.resetOne");
                }
            }
        }
        return null;
    }

    private void drawTooltip(Canvas canvas, String text, int mouseX, int mouseY) {
        int maxWidth = Math.min(TOOLTIP_WIDTH, width - MARGIN * 2);
        List<String> lines = TextWrap.wrap(canvas.font(), text, maxWidth - 10);

        int boxWidth = 0;
        for (String line : lines) {
            boxWidth = Math.max(boxWidth, canvas.width(line));
        }
        boxWidth += 10;
        int boxHeight = lines.size() * 10 + 8;

        // Flip to the cursor's left when it would run off the right edge.
        int x = mouseX + 10;
        if (x + boxWidth > width - MARGIN / 2) {
            x = mouseX - 10 - boxWidth;
        }
        x = Math.max(MARGIN / 2, Math.min(width - MARGIN / 2 - boxWidth, x));
        // The vertical position is clamped the same way but never flipped. The box always starts
        // 10 pixels below the cursor unless the bottom edge pushes it up.
        int y = Math.max(MARGIN / 2, Math.min(height - MARGIN / 2 - boxHeight, mouseY + 10));

        // Its own layer, so nothing drawn earlier can come up on top of it.
        canvas.nextLayer();
        canvas.fill(x, y, x + boxWidth, y + boxHeight, 0xF20E0E15);
        canvas.frame(x, y, x + boxWidth, y + boxHeight, 0x99000000 | (theme().accent() & 0x00FFFFFF));
        for (int i = 0; i < lines.size(); i++) {
            canvas.text(lines.get(i), x + 5, y + 5 + i * 10, Theme.TEXT, false);
        }
    }

    private void drawPanel(Canvas canvas, int mouseX, int mouseY) {
        Theme theme = theme();
        int x2 = panelX + panelWidth;
        int y2 = panelY + panelHeight;

        canvas.fill(panelX, panelY, x2, y2, Theme.PANEL);
        canvas.frame(panelX, panelY, x2, y2, Theme.BORDER);

        drawHeader(canvas, mouseX, mouseY, theme);
        drawRail(canvas, mouseX, mouseY, theme);
        drawList(canvas, mouseX, mouseY, theme);
        drawFooter(canvas, mouseX, mouseY, theme);
    }

    private void drawHeader(Canvas canvas, int mouseX, int mouseY, Theme theme) {
        canvas.icon(Icons.NOTE, panelX + 9, panelY + 8, theme.accent());
        Component title = LangText.literal("SHOW THE LYRICS").withStyle(ChatFormatting.BOLD);
        canvas.text(title, panelX + 21, panelY + 8, Theme.TEXT_BRIGHT, false);

        int versionX = panelX + 21 + canvas.width(title) + 6;
        if (versionX + canvas.width(version) < supportX() - MARGIN / 2) {
            canvas.text(version, versionX, panelY + 8, Theme.MUTED, false);
        }

        // Support and Discord links, then the dock and close buttons.
        int discordY = panelY + 5;
        boolean overDiscord = overDiscord(mouseX, mouseY);
        if (overDiscord) {
            canvas.fill(discordX(), discordY, discordX() + ICON_BUTTON, discordY + ICON_BUTTON, Theme.HOVER_STRONG);
        }
        canvas.icon(Icons.DISCORD, discordX() + 3, discordY + 4, overDiscord ? 0xFF8C95FF : 0xFF5865F2);

        boolean overSupport = overSupport(mouseX, mouseY);
        if (overSupport) {
            canvas.fill(supportX(), discordY, supportX() + ICON_BUTTON, discordY + ICON_BUTTON, Theme.HOVER_STRONG);
        }
        canvas.icon(Icons.COFFEE, supportX() + 3, discordY + 4, overSupport ? 0xFFFFE97A : 0xFFFFDD00);

        iconButton(canvas, Icons.FLIP, flipX(), mouseX, mouseY, theme);
        iconButton(canvas, Icons.CLOSE, closeX(), mouseX, mouseY, theme);

        canvas.fill(panelX + 1, panelY + HEADER, panelX + panelWidth - 1, panelY + HEADER + 1, Theme.DIVIDER);
    }

    private void iconButton(Canvas canvas, String[] icon, int x, int mouseX, int mouseY, Theme theme) {
        int y = panelY + 5;
        boolean hover = inside(mouseX, mouseY, x, y, x + ICON_BUTTON, y + ICON_BUTTON);
        if (hover) {
            canvas.fill(x, y, x + ICON_BUTTON, y + ICON_BUTTON, Theme.HOVER_STRONG);
        }
        canvas.icon(icon, x + 4, y + 4, hover ? theme.accent() : Theme.MUTED);
    }

    private void drawRail(Canvas canvas, int mouseX, int mouseY, Theme theme) {
        for (int i = 0; i < pages.size(); i++) {
            MenuPages.Page tabPage = pages.get(i);
            int x1 = panelX + 4;
            int x2 = panelX + RAIL - 4;
            int y = tabY(i);
            boolean selected = i == tab;

            if (selected) {
                canvas.fill(x1, y, x2, y + tabHeight, theme.accentSoft());
            } else if (inside(mouseX, mouseY, x1, y, x2, y + tabHeight)) {
                canvas.frame(x1, y, x2, y + tabHeight, 0x24FFFFFF);
            }
            int color = selected ? theme.accent() : 0xFFB9B9CC;
            // Centres 8-pixel icons and text vertically in the tab: an 18-high tab gives an inset
            // of 5, a 13-high tab an inset of 2.
            int inset = (tabHeight - 8) / 2;
            canvas.icon(tabPage.icon(), x1 + 5, y + inset, color);
            canvas.text(canvas.fit(tabPage.name(), x2 - x1 - 18), x1 + 16, y + inset, color, false);
        }

        canvas.fill(panelX + RAIL, panelY + HEADER + 1, panelX + RAIL + 1, footerTop(), Theme.DIVIDER);
    }

    private void drawList(Canvas canvas, int mouseX, int mouseY, Theme theme) {
        for (Row row : page().rows()) {
            row.clearInfo();
        }

        // Placed once to measure, then again after the scroll is clamped to it.
        List<Placed> placed = placeRows(canvas.font());
        // The scroll is clamped to the content measured this frame. Rows that changed visibility,
        // or a window that grew, can leave the old offset past the end.
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
        placed = placeRows(canvas.font());

        boolean mouseInList = overList(mouseX, mouseY);
        int limit = listY + listHeight;

        // Clip to the viewport so scrolled-off rows cannot paint over the
        // header or the footer.
        canvas.clip(listX - 2, listY, listX + listWidth + 2, limit);

        for (Placed entry : placed) {
            // Rows wholly above or below the viewport are skipped. Rows partly inside are drawn
            // and trimmed by the clip.
            if (entry.y() + entry.height() < listY || entry.y() > limit) {
                continue;
            }

            // While a row is pressed, only that row highlights, even if the cursor has moved onto
            // another row or off the list.
            boolean hover = entry.row().interactive() && (pressed == null
                    ? mouseInList && mouseY >= entry.y() && mouseY < entry.y() + entry.height()
                    : pressed == entry.row());
            if (hover) {
                canvas.fill(listX - 2, entry.y(), listX + listWidth + 2, entry.y() + entry.height(), Theme.HOVER);
            }

            // Outside the list the rows get an x far off screen, so none of them reacts to hover.
            // The pressed row still gets the real position, so a slider keeps following the drag.
            int rowMouseX = mouseInList || pressed == entry.row() ? mouseX : Integer.MIN_VALUE;
            entry.row().showReset(entry.row().changed(defaults));
            entry.row().draw(canvas, listX, entry.y(), listWidth, rowMouseX, mouseY, theme);
        }
        canvas.unclip();

        drawScroll(canvas);
    }

    /** A thin bar is all that says "more below" without stealing width. */
    private void drawScroll(Canvas canvas) {
        if (maxScroll() <= 0) {
            return;
        }
        int trackX = listX + listWidth + 3;
        canvas.fill(trackX, listY, trackX + 2, listY + listHeight, 0x10FFFFFF);

        // The thumb is proportional to the visible share and at least 14 pixels. A 300-pixel list
        // over 600 pixels of content gives a 150-pixel thumb.
        int thumb = Math.max(14, listHeight * listHeight / contentHeight);
        // The thumb position is the scroll fraction of the free track. The early return above
        // keeps maxScroll from being zero here.
        int thumbY = listY + (int) Math.round((listHeight - thumb) * (scroll / maxScroll()));
        canvas.fill(trackX, thumbY, trackX + 2, thumbY + thumb, 0x4DFFFFFF);
    }

    private void drawFooter(Canvas canvas, int mouseX, int mouseY, Theme theme) {
        int footerTop = footerTop();
        canvas.fill(panelX + 1, footerTop, panelX + panelWidth - 1, footerTop + 1, Theme.DIVIDER);

        int x = panelX + 9;
        int width = panelWidth - 18;
        if (showPreview) {
            preview.draw(canvas, x - 1, previewTop(), x - 1 + width + 2, previewTop() + PreviewBox.HEIGHT);
        }

        // Reset this page, lower-left · Done, right · hint centred between,
        // only as much as remains.
        int buttonY = buttonY();
        int resetWidth = resetWidth(canvas);
        boolean overReset = inside(mouseX, mouseY, x - 1, buttonY, x - 1 + resetWidth, buttonY + BUTTON_HEIGHT);
        if (overReset) {
            canvas.fill(x - 1, buttonY, x - 1 + resetWidth, buttonY + BUTTON_HEIGHT, Theme.HOVER_STRONG);
        }
        canvas.frame(x - 1, buttonY, x - 1 + resetWidth, buttonY + BUTTON_HEIGHT,
                overReset ? theme.accent() : Theme.TRACK);
        canvas.text(Lang.tr("daltador.menu.resetTab"), x + 6, buttonY + 4, Theme.TEXT, false);

        int doneWidth = doneWidth(canvas);
        int doneX = panelX + panelWidth - MARGIN - doneWidth;
        boolean overDone = inside(mouseX, mouseY, doneX, buttonY, doneX + doneWidth, buttonY + BUTTON_HEIGHT);
        canvas.fill(doneX, buttonY, doneX + doneWidth, buttonY + BUTTON_HEIGHT, theme.accent());
        if (overDone) {
            canvas.fill(doneX, buttonY, doneX + doneWidth, buttonY + BUTTON_HEIGHT, 0x33FFFFFF);
        }
        canvas.textCentered(Lang.tr("daltador.menu.done"), doneX + doneWidth / 2, buttonY + 4, Theme.ON_ACCENT);

        // The hint names the key actually bound, trimmed to the room between
        // the two buttons.
        String keyName = MenuKey.KEY.getTranslatedKeyMessage().getString();
        // Six pixels are left clear on each side, and the hint is centred in whatever room is left
        // between the two buttons.
        int hintLeft = x - 1 + resetWidth + 6;
        int hintRight = doneX - 6;
        String hint = canvas.fit(Lang.tr("daltador.menu.hint", keyName), hintRight - hintLeft);
        canvas.textCentered(hint, (hintLeft + hintRight) / 2, buttonY + 4, 0xFF8E8EA6);
    }

    // ---- input ---------------------------------------------------------

    private Row focusedRow() {
        for (Row row : page().rows()) {
            if (row.hasFocus()) {
                return row;
            }
        }
        return null;
    }

    /** Tell {@link TextInput} which row has keyboard focus, if any. */
    private void syncTyping() {
        // While closing, the target is null, so the focused field is released even though its row
        // still reports focus.
        Row now = closing() ? null : focusedRow();
        if (now != typing) {
            if (typing != null) {
                TextInput.focus(typing, false);
            }
            if (now != null) {
                TextInput.focus(now, true);
            }
            typing = now;
        }
    }

    private void blurAll() {
        for (MenuPages.Page page : pages) {
            for (Row row : page.rows()) {
                row.blur();
            }
        }
    }

    private boolean overPanel(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, panelX, panelY, panelX + panelWidth, panelY + panelHeight);
    }

    /** Same frame and grip as the widget's, over the HUD lyrics box. */
    private void drawHudFrame(Canvas canvas, int mouseX, int mouseY) {
        PlayerWidgetRenderer.Box box = HudLyricsRenderer.bounds();
        if (box == null) {
            return;
        }

        boolean hover = !overPanel(mouseX, mouseY)
                && (inside(mouseX, mouseY, box.x(), box.y(), box.x() + box.width(), box.y() + box.height())
                || onHandle(mouseX, mouseY, box));
        boolean held = draggingHud || resizingHud;
        boolean relevant = "place".equals(page().id());
        if (held || hover || relevant) {
            int accent = theme().accent();
            // Dimmed until it is aimed at or held.
            int color = held || hover ? accent : (0x99000000 | (accent & 0x00FFFFFF));
            canvas.dashedFrame(box.x() - 3, box.y() - 3, box.x() + box.width() + 3, box.y() + box.height() + 3, color);
            drawHandle(canvas, box, color);
        }
    }

    /**
     * Hit tests run in a fixed order: the HUD grip, the HUD body, the widget grip, the widget
     * body, the header buttons, the tabs, the rows, then the footer. Where the two boxes overlap,
     * the HUD wins. Once closing, every press is swallowed so the fading panel cannot be used.
     */
    private boolean pressMouse(double mouseX, double mouseY, int button) {
        if (closing()) {
            return true;
        }

        // Take hold of the lyrics box before anything else: a press on the game
        // would otherwise fall through to the world, and nothing would move.
        // Off the panel only — the panel can sit over wherever the box is.
        if (button == 0 && !overPanel(mouseX, mouseY)) {
            PlayerWidgetRenderer.Box box = HudLyricsRenderer.bounds();
            if (box != null && onHandle(mouseX, mouseY, box)) {
                // startResize takes care of hiding the panel, lifting the cover and playing the
                // click.
                startResize(true, box, mouseX, mouseY);
                return true;
            }
            if (box != null
                    && inside(mouseX, mouseY, box.x(), box.y(), box.x() + box.width(), box.y() + box.height())) {
                draggingHud = true;
                // The offset inside the box is kept, so the box moves with the cursor instead of
                // jumping its corner to it.
                grabX = mouseX - box.x();
                grabY = mouseY - box.y();
                // Set here and not on the next draw, so the matte lifts in the same frame the box
                // is picked up.
                coverAmount = 0f;
                // Applied at once, so edge and centre snapping take effect on the press itself.
                moveHud(mouseX, mouseY);
                hidePanel(true);
                MenuSounds.click();
                return true;
            }

            PlayerWidgetRenderer.Box widget = PlayerWidgetRenderer.bounds(LyricsConfig.getInstance());
            if (widget != null && onHandle(mouseX, mouseY, widget)) {
                startResize(false, widget, mouseX, mouseY);
                return true;
            }
        }

        // Then the floating widget itself.
        if (button == 0 && !overPanel(mouseX, mouseY)) {
            PlayerWidgetRenderer.Box box = PlayerWidgetRenderer.bounds(LyricsConfig.getInstance());
            if (box != null
                    && inside(mouseX, mouseY, box.x(), box.y(), box.x() + box.width(), box.y() + box.height())) {
                draggingWidget = true;
                grabX = mouseX - box.x();
                grabY = mouseY - box.y();
                coverAmount = 0f;
                moveWidget(mouseX, mouseY);
                hidePanel(true);
                MenuSounds.click();
                return true;
            }
        }

        int headerY = panelY + 5;
        if (inside(mouseX, mouseY, closeX(), headerY, closeX() + ICON_BUTTON, headerY + ICON_BUTTON)) {
            onClose();
            return true;
        }
        if (overDiscord(mouseX, mouseY)) {
            MenuSounds.click();
            Links.open(Links.DISCORD);
            return true;
        }
        if (overSupport(mouseX, mouseY)) {
            MenuSounds.click();
            Links.open(Links.SUPPORT);
            return true;
        }
        if (inside(mouseX, mouseY, flipX(), headerY, flipX() + ICON_BUTTON, headerY + ICON_BUTTON)) {
            // The side is static, so the new dock also holds the next time the menu is opened.
            panelOnRight = !panelOnRight;
            MenuSounds.click();
            layout();
            return true;
        }

        for (int i = 0; i < pages.size(); i++) {
            int y = tabY(i);
            if (inside(mouseX, mouseY, panelX + 4, y, panelX + RAIL - 4, y + tabHeight)) {
                selectTab(i);
                return true;
            }
        }

        if (overList(mouseX, mouseY)) {
            // Placed again from the current scroll, so this press tests against the same positions
            // the last frame drew.
            for (Placed entry : placeRows(font)) {
                if (!entry.row().interactive() || mouseY < entry.y() || mouseY >= entry.y() + entry.height()) {
                    continue;
                }

                // A press on another row takes focus away from the field being
                // typed into.
                Row focused = focusedRow();
                if (focused != null && focused != entry.row()) {
                    focused.blur();
                }

                // A press on the reset marker restores the row's default.
                if (button == 0 && entry.row().overReset(mouseX, mouseY)) {
                    entry.row().reset(defaults);
                    MenuSounds.click();
                    return true;
                }

                // Only a row that accepts the press becomes the owner of the drag and the release.
                if (entry.row().mouseDown(mouseX, mouseY, button, listX, entry.y(), listWidth)) {
                    pressed = entry.row();
                }
                // Any press on an interactive row is consumed, even one the row declined.
                return true;
            }
        }

        // Clicking anywhere else surrenders the fields.
        blurAll();

        // These footer bounds repeat resetWidth and doneWidth from drawFooter, using the screen's
        // font. Both places must change together, or the buttons drawn and the buttons clicked
        // drift apart.
        int x = panelX + MARGIN;
        int buttonY = buttonY();
        if (inside(mouseX, mouseY, x, buttonY, x + font.width(Lang.tr("daltador.menu.resetTab")) + 14,
                buttonY + BUTTON_HEIGHT)) {
            resetTab();
            return true;
        }
        int doneWidth = Math.max(44, font.width(Lang.tr("daltador.menu.done")) + 18);
        int doneX = panelX + panelWidth - MARGIN - doneWidth;
        if (inside(mouseX, mouseY, doneX, buttonY, doneX + doneWidth, buttonY + BUTTON_HEIGHT)) {
            MenuSounds.click();
            onClose();
            return true;
        }

        // A press that lands inside the panel and nowhere in particular is not
        // for the world behind it.
        return inside(mouseX, mouseY, panelX, panelY, panelX + panelWidth, panelY + panelHeight);
    }

    private void dragMouse(double mouseX, double mouseY) {
        // Resizing is checked first. The move and resize flags are set in separate branches, but
        // releaseMouse clears all four together.
        if (resizingHud || resizingWidget) {
            resize(mouseX, mouseY);
            return;
        }
        if (draggingWidget) {
            moveWidget(mouseX, mouseY);
            return;
        }
        if (draggingHud) {
            moveHud(mouseX, mouseY);
            return;
        }
        if (pressed == null) {
            return;
        }
        // The row's position depends on the scroll, so it is looked up again.
        for (Placed entry : placeRows(font)) {
            if (entry.row() == pressed) {
                pressed.mouseDrag(mouseX, mouseY, listX, entry.y(), listWidth);
                return;
            }
        }
    }

    /**
     * Make room for a HUD box that has been dropped under the panel: dock the
     * panel on the other side, unless it would cover the box there too.
     */
    private void makeRoomForHud() {
        PlayerWidgetRenderer.Box box = HudLyricsRenderer.bounds();
        if (box == null) {
            return;
        }

        double middleX = box.x() + box.width() / 2.0;
        double middleY = box.y() + box.height() / 2.0;
        // The left edge the panel would have if docked on the opposite side, at its current width.
        int otherX = panelOnRight ? MARGIN : width - MARGIN - panelWidth;

        boolean coveredHere = inside(middleX, middleY, panelX, panelY, panelX + panelWidth, panelY + panelHeight);
        boolean coveredThere = inside(middleX, middleY, otherX, panelY, otherX + panelWidth, panelY + panelHeight);
        // Decided by the box's centre. If the panel would cover the centre on both sides, it stays
        // where it is.
        if (coveredHere && !coveredThere) {
            panelOnRight = !panelOnRight;
            layout();
        }
    }

    /**
     * Corner-grab scale, matching how dragging a window grows it.
     *
     * <p>Scale follows the cursor's travel along the box's diagonal, relative
     * to the diagonal's length, so boxes of any shape grow at the same rate.
     */
    private void startResize(boolean hud, PlayerWidgetRenderer.Box box, double mouseX, double mouseY) {
        LyricsConfig config = LyricsConfig.getInstance();

        resizingHud = hud;
        resizingWidget = !hud;
        resizeFromX = mouseX;
        resizeFromY = mouseY;
        resizeFromScale = hud ? config.hudScale : config.playerWidgetScale;

        // Floors of 1 keep a zero-sized box from producing a zero diagonal and dividing by it.
        double width = Math.max(1, box.width());
        double height = Math.max(1, box.height());
        // The unit vector along the diagonal. A 120×50 box has a diagonal of 130 and a direction
        // of (0.923, 0.385).
        resizeDiagonal = Math.sqrt(width * width + height * height);
        resizeDirX = width / resizeDiagonal;
        resizeDirY = height / resizeDiagonal;

        coverAmount = 0f;
        hidePanel(true);
        MenuSounds.click();
    }

    private void resize(double mouseX, double mouseY) {
        LyricsConfig config = LyricsConfig.getInstance();

        double along = (mouseX - resizeFromX) * resizeDirX + (mouseY - resizeFromY) * resizeDirY;
        // The cursor's travel is projected onto the diagonal and scaled by its length. On the
        // 120×50 box, 26 pixels along gives (130 + 26) / 130 = 1.2, so scale 1.0 becomes 1.2. The
        // 0.05 floor keeps the factor positive when the cursor crosses past the opposite corner.
        float scale = (float) (resizeFromScale * Math.max(0.05, (resizeDiagonal + along) / resizeDiagonal));

        if (resizingHud) {
            float next = ScaleRange.HUD.clamp(scale);
            // The comparison is against the stored value, so a drag that stays within one 0.05
            // step writes nothing and stays silent.
            if (next != config.hudScale) {
                config.hudScale = next;
                MenuSounds.tick();
            }
        } else {
            float next = ScaleRange.WIDGET.clamp(scale);
            if (next != config.playerWidgetScale) {
                config.playerWidgetScale = next;
                MenuSounds.tick();
            }
        }
    }

    /**
     * Move the floating widget so the grab point follows the cursor, stored as
     * a fraction of the free room on screen.
     */
    private void moveWidget(double mouseX, double mouseY) {
        LyricsConfig config = LyricsConfig.getInstance();
        PlayerWidgetRenderer.Box box = PlayerWidgetRenderer.bounds(config);
        if (box == null) {
            return;
        }

        // Free room is the screen minus the box and never negative, so a box wider than the screen
        // pins to 0.
        int roomX = Math.max(0, width - box.width());
        int roomY = Math.max(0, height - box.height());
        double x = Math.max(0, Math.min(roomX, mouseX - grabX));
        double y = Math.max(0, Math.min(roomY, mouseY - grabY));

        // Snap to the screen edges.
        if (x < SNAP) {
            x = 0;
        } else if (roomX - x < SNAP) {
            x = roomX;
        }
        if (y < SNAP) {
            y = 0;
        } else if (roomY - y < SNAP) {
            y = roomY;
        }

        // Stored as a fraction of the free room. On a screen 854 wide, a 200-wide box at x 327 has
        // a room of 654 and stores 0.5. With no room the value is 0.
        config.widgetX = roomX > 0 ? (float) (x / roomX) : 0f;
        config.widgetY = roomY > 0 ? (float) (y / roomY) : 0f;
    }

    private void moveHud(double mouseX, double mouseY) {
        LyricsConfig config = LyricsConfig.getInstance();
        PlayerWidgetRenderer.Box box = HudLyricsRenderer.bounds();
        if (box == null) {
            return;
        }

        int roomX = Math.max(0, width - box.width());
        int roomY = Math.max(0, height - box.height());
        double x = Math.max(0, Math.min(roomX, mouseX - grabX));
        double y = Math.max(0, Math.min(roomY, mouseY - grabY));

        // Snap to the screen's own geometry — edges and centreline — because an
        // exact number is unreachable by hand.
        if (x < SNAP) {
            x = 0;
        } else if (roomX - x < SNAP) {
            x = roomX;
        } else if (Math.abs(x - roomX / 2.0) < SNAP) {
            // The centreline snap applies only away from the edges, since the edge checks come
            // first.
            x = roomX / 2.0;
        }
        if (y < SNAP) {
            y = 0;
        } else if (roomY - y < SNAP) {
            y = roomY;
        }

        // With no horizontal room, the HUD defaults to centred (0.5), where the widget defaults to
        // 0.
        float across = roomX > 0 ? (float) (x / roomX) : 0.5f;
        // The saved value is the anchoring margin: for a right-anchored line it
        // is the right edge's fraction, so the mirror has to be taken back out.
        config.hudX = HudLyricsRenderer.mirrored(config) ? 1f - across : across;
        config.hudY = roomY > 0 ? (float) (y / roomY) : 0f;
    }

    private void releaseMouse() {
        // Must run before the flags below are cleared, since they tell whether it was the HUD that
        // was let go.
        if (draggingHud || resizingHud) {
            makeRoomForHud();
        }
        // Every drag and resize ends on any release, and the panel fades back in from wherever its
        // fade had reached.
        if (draggingWidget || draggingHud || resizingWidget || resizingHud) {
            draggingWidget = false;
            draggingHud = false;
            resizingWidget = false;
            resizingHud = false;
            hidePanel(false);
            MenuSounds.click();
        }
        if (pressed != null) {
            pressed.mouseUp();
            pressed = null;
        }
    }

    private boolean scrollMouse(double mouseX, double mouseY, double amount) {
        if (!overPanel(mouseX, mouseY)) {
            LyricsConfig config = LyricsConfig.getInstance();

            // The wheel over a box resizes it.
            PlayerWidgetRenderer.Box hud = HudLyricsRenderer.bounds();
            if (hud != null && inside(mouseX, mouseY, hud.x(), hud.y(), hud.x() + hud.width(), hud.y() + hud.height())) {
                // One wheel notch changes the HUD by 0.1 and the widget by 0.05, each clamped to
                // its own range. Where both boxes overlap, the HUD is checked first and wins.
                config.hudScale = ScaleRange.HUD.clamp(config.hudScale + (amount > 0 ? 0.1f : -0.1f));
                MenuSounds.tick();
                return true;
            }

            PlayerWidgetRenderer.Box widget = PlayerWidgetRenderer.bounds(config);
            if (widget != null
                    && inside(mouseX, mouseY, widget.x(), widget.y(), widget.x() + widget.width(),
                    widget.y() + widget.height())) {
                config.playerWidgetScale = ScaleRange.WIDGET.clamp(config.playerWidgetScale + (amount > 0 ? 0.05f : -0.05f));
                MenuSounds.tick();
                return true;
            }
        }

        if (overList(mouseX, mouseY)) {
            scroll = Math.max(0, Math.min(maxScroll(), scroll - amount * SCROLL_STEP));
            return true;
        }
        if (inside(mouseX, mouseY, panelX, panelY + HEADER, panelX + RAIL, footerTop())) {
            // Wheel up selects the previous tab and wheel down the next, clamped at the ends. At
            // an end, selectTab returns before playing its click.
            selectTab(Math.max(0, Math.min(pages.size() - 1, tab + (amount > 0 ? -1 : 1))));
            return true;
        }

        return false;
    }

    private boolean pressKey(int key, boolean menuKey, boolean paste) {
        if (closing()) {
            return true;
        }
        Row focused = focusedRow();
        if (focused != null) {
            if (paste) {
                // Without a client, the paste is treated as an empty string. Surrounding
                // whitespace is stripped before the row sees it.
                String clipboard = minecraft != null ? minecraft.keyboardHandler.getClipboard() : "";
                return focused.typed(clipboard.strip());
            }
            return focused.keyDown(key);
        }
        // The menu key closes the menu only when no field is focused, so typing that key into a
        // field does not dismiss the panel.
        if (menuKey) {
            onClose();
            return true;
        }
        return false;
    }

    private boolean typeText(String text) {
        Row focused = focusedRow();
        return focused != null && focused.typed(text);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        draw(new Canvas(graphics, font), mouseX, mouseY);
    }

    /**
     * Transparent: a screen that dims whatever is behind it would dim the very
     * game the HUD is being placed on.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** Maps the event's button number to the code the rows expect. */
    private static int rowButton(int button) {
        if (button == SDLMouse.SDL_BUTTON_LEFT) {
            return 0;
        }
        if (button == SDLMouse.SDL_BUTTON_RIGHT) {
            return 1;
        }
        if (button == SDLMouse.SDL_BUTTON_MIDDLE) {
            return 2;
        }
        return 3 + Math.abs(button);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // pressMouse and the rows see the remapped code from rowButton, not the event's raw button
        // number.
        boolean handled = pressMouse(event.x(), event.y(), rowButton(event.button()));
        // A press can move focus between fields, so keyboard focus is re-synced before the next
        // key arrives.
        syncTyping();
        return handled || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        releaseMouse();
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        dragMouse(event.x(), event.y());
        // Always consumed, so a drag that starts on the menu never reaches the screen's default
        // drag handling.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        boolean handled = pressKey(event.key(), MenuKey.KEY.matches(event), event.isPaste());
        syncTyping();
        return handled || super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // A focused row takes the character; otherwise the screen handles it.
        return typeText(event.codepointAsString()) || super.charTyped(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Unhandled wheel input falls through to the default screen handling.
        return scrollMouse(mouseX, mouseY, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
