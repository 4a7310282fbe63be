// Stand-in for the game's chat formatting codes: the colours and the bold flag the mod applies.
package net.minecraft;

public enum ChatFormatting {
    AQUA(0x55FFFF),
    GRAY(0xAAAAAA),
    BOLD(-1);

    /** The colour as 0xRRGGBB, or -1 for a format that is no colour. */
    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color < 0 ? null : color;
    }
}
