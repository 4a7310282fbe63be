// Stand-in for the game's text style: colour, bold and font; unset parts are inherited.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * @param color 0xRRGGBB, or null to keep the colour the text is drawn with
 * @param bold null to inherit
 * @param font null for the default font
 */
public record Style(Integer color, Boolean bold, FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style withBold(boolean bold) {
        return new Style(color, bold, font);
    }

    public Style withFont(FontDescription font) {
        return new Style(color, bold, font);
    }

    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.BOLD) return withBold(true);
        return new Style(format.getColor(), bold, font);
    }

    /** This style over a parent's: what this one leaves unset comes from the parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                font != null ? font : parent.font);
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }
}
