package com.daltador.gui.controls;

import com.daltador.community.CommunityClient;
import com.daltador.config.LyricsConfig;
import com.daltador.gui.Canvas;
import com.daltador.gui.MenuSounds;
import com.daltador.gui.Presets;
import com.daltador.gui.PreviewBox;
import com.daltador.gui.SavedLooks;
import com.daltador.i18n.Lang;
import com.daltador.render.AccentColor;
import com.daltador.render.effects.LineText;
import com.daltador.render.effects.LyricEffects;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;

/**
 * One Community look as a wide row card:
 * an animated line of lyrics previewed in the look's own style and accent,
 * with the author and a ❤ count below. Clicking the preview applies the
 * look; the heart is the like toggle.
 */
public final class CommunityCardRow extends Row {

    /**
     * Height of the animated preview band. The whole card is 1 + 34 + 12 + 2 = 49 px tall.
     */
    private static final int PREVIEW_HEIGHT = 34;
    /** The author line under the preview. */
    private static final int INFO_HEIGHT = 12;
    /** Length of one animation loop. */
    private static final long LOOP_MS = 3400L;

    /**
     * Opaque ARGB fills: the preview backdrop, then the slightly lighter author band under it.
     */
    private static final int BACKDROP = 0xFF0F1424;
    private static final int INFO_BAND = 0xFF151A2C;
    /** The accent flash shown right after a click. */
    private static final long FLASH_MS = 700L;
    /** Heart colour when liked or hovered. */
    private static final int LIKED = 0xFFF090A8;

    private final CommunityClient.Look look;
    /**
     * Built once from the look, so every click and every preview frame reuses the same preset.
     */
    private final Presets.Preset preset;
    /** Stagger so a stack of cards doesn't animate in lockstep. */
    private final long offset;
    private final LyricEffects effects = new LyricEffects();
    private final Consumer<CommunityCardRow> onApply;
    private final Consumer<CommunityCardRow> onLike;

    /**
     * Seeded from the look, then kept locally: setLiked moves it optimistically, and likes(int)
     * overwrites it.
     */
    private int likes;
    private boolean liked;
    private long pressedAt;
    /**
     * Written by draw and read by mouseDown, so the heart's hit area is wherever it was last
     * drawn. Before the first draw both are 0, which gives the area no width.
     */
    private int heartX;
    private int heartWidth;

    public CommunityCardRow(CommunityClient.Look look, int index,
            Consumer<CommunityCardRow> onApply,
            Consumer<CommunityCardRow> onLike) {
        super("daltador.community.card");
        this.look = look;
        this.preset = presetOf(look);
        // Each card starts 530 ms further into the loop. For example, index 2 starts 1060 ms ahead
        // of index 0.
        this.offset = index * 530L;
        this.onApply = onApply;
        this.onLike = onLike;
        this.likes = look.likes();
        this.liked = look.liked();
    }

    /** The preset a Community look loads when clicked. */
    public static Presets.Preset presetOf(CommunityClient.Look look) {
        LyricsConfig.SavedLook saved = CommunityClient.asSaved(look);
        // The look is converted to a SavedLook once, and every apply of the preset reuses that
        // converted value.
        return new Presets.Preset("community", look.name(),
                config -> SavedLooks.apply(saved, config));
    }

    public CommunityClient.Look look() {
        return look;
    }

    public Presets.Preset preset() {
        return preset;
    }

    public boolean liked() {
        return liked;
    }

    /** Flip the like and move the count — the optimistic update. */
    public void setLiked(boolean liked) {
        // Only a real change moves the count, so setting the same state twice never counts twice.
        if (liked != this.liked) {
            likes += liked ? 1 : -1;
        }
        this.liked = liked;
    }

    /** Take the like count as reported. */
    public void likes(int likes) {
        // Replaces whatever the optimistic update left.
        this.likes = likes;
    }

    @Override
    public String label() {
        return look.name();
    }

    @Override
    public String description() {
        return look.code() + "  -  " + Lang.tr("daltador.community.by", look.author());
    }

    @Override
    public int height(Font font, int width) {
        // 1 px top gap, the preview, the author band, and 2 px below.
        return 1 + PREVIEW_HEIGHT + INFO_HEIGHT + 2;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int mouseX, int mouseY, Theme theme) {
        int right = x + width;
        int top = y + 1;
        int previewBottom = top + PREVIEW_HEIGHT;
        int bottom = previewBottom + INFO_HEIGHT;

        boolean hover = inside(mouseX, mouseY, x, top, right, bottom);
        // Just picked it — flash the accent for a moment.
        boolean confirmed = System.currentTimeMillis() - pressedAt < FLASH_MS;

        // Dark animated preview, info band and frame.
        canvas.fill(x, top, right, previewBottom, BACKDROP);
        canvas.fill(x, previewBottom, right, bottom, INFO_BAND);
        canvas.frame(x, top, right, bottom,
                confirmed || hover ? theme.accent() : Theme.BORDER);
        if (confirmed) {
            // A brighter second ring during the flash.
            canvas.frame(x + 1, top + 1, right - 1, bottom - 1, theme.accentSoft());
        }

        // The look animating in its own style and accent.
        LyricsConfig previewConfig = preset.preview(LyricsConfig.getInstance());
        String sample = LineText.prepare(previewConfig, label());
        // floorMod keeps the loop time within 0..3399 ms.
        long time = Math.floorMod(System.currentTimeMillis() + offset, LOOP_MS);
        // Strips the alpha byte so the preview gets a plain RGB colour.
        int color = AccentColor.resolve(previewConfig, null) & 0xFFFFFF;
        PreviewBox.drawLine(canvas, previewConfig, effects, sample, time, LOOP_MS, offset, color,
                x, top, right, previewBottom, 1.6f);

        // ❤ + count, right of the info band; the author fills the rest.
        String heart = "\u2764 " + likes;
        // 4 px padding on each side of the text. The text is drawn at heartX + 4.
        heartWidth = canvas.width(heart) + 8;
        // The heart area ends 3 px in from the card's right edge.
        heartX = right - 3 - heartWidth;
        int textY = previewBottom + 2;
        boolean overHeart = inside(mouseX, mouseY, heartX, previewBottom, heartX + heartWidth, bottom);
        if (overHeart) {
            canvas.fill(heartX, previewBottom + 1, heartX + heartWidth, bottom - 1, Theme.HOVER_STRONG);
        }
        canvas.text(heart, heartX + 4, textY, liked || overHeart ? LIKED : Theme.MUTED, false);

        // Fitted between the 4 px left pad and a 4 px gap before the heart, so a long name never
        // runs under the count.
        String author = canvas.fit(Lang.tr("daltador.community.by", this.look.author()),
                heartX - x - 8);
        canvas.text(author, x + 4, textY, Theme.MUTED, false);
    }

    @Override
    public boolean mouseDown(double mouseX, double mouseY, int button, int x, int y, int width) {
        // Only the left button applies the look or likes it.
        if (button != 0) {
            return false;
        }
        // Same bottom edge as in draw, where the preview begins at y + 1.
        int previewBottom = y + 1 + PREVIEW_HEIGHT;
        // The heart is tested first, so liking never also applies the look.
        if (inside(mouseX, mouseY, heartX, previewBottom, heartX + heartWidth, previewBottom + INFO_HEIGHT)) {
            onLike.accept(this);
            MenuSounds.click();
            return true;
        }
        // Apply the look, then let the owner react.
        preset.apply(LyricsConfig.getInstance());
        // Starts the 700 ms accent flash that draw checks.
        pressedAt = System.currentTimeMillis();
        // Called after the apply, so the owner already sees the new config.
        onApply.accept(this);
        MenuSounds.click();
        return true;
    }

    @Override
    public void reset(LyricsConfig defaults) {
        // A card isn't a setting.
    }
}
