package com.daltador.gui.controls;

/**
 * The colors the controls draw with: an accent that varies at runtime, and the fixed
 * scaffolding every panel shares.
 */
public record Theme(
        /** The accent: on-state track, selected segment, hovered frames. */
        int accent,
        /** The same accent at low alpha. */
        int accentSoft
) {
    /** Panel chrome. */
    public static final int PANEL = 0xE00E0E15;
    /**
     * All colors here are ARGB with alpha in the top byte. An alpha of 0x17 is about 9% white over
     * the panel.
     */
    public static final int BORDER = 0x17FFFFFF;
    public static final int DIVIDER = 0x14FFFFFF;

    /** Text: a soft white for labels, a brighter one, and the dimmed second line. */
    public static final int TEXT = 0xFFE6E6EE;
    public static final int TEXT_BRIGHT = 0xFFF4F4F8;
    public static final int MUTED = 0xFFA3A3B8;

    /** Text sitting on a lit accent fill. */
    public static final int ON_ACCENT = 0xFF14141B;

    /** Row and hover washes. */
    public static final int HOVER = 0x0BFFFFFF;
    public static final int HOVER_STRONG = 0x1AFFFFFF;

    /** Segment boxes and their outline. */
    public static final int BOX = 0x40000000;
    public static final int BOX_BORDER = 0x21FFFFFF;

    /** Slider and toggle track, the slider knob, and the off-state toggle knob. */
    public static final int TRACK = 0x29FFFFFF;
    public static final int KNOB = 0xFFF2F2F7;
    public static final int KNOB_OFF = 0xFFC9C9D6;

    /**
     * Builds the theme for an accent. The soft variant carries the same hue at low alpha, so
     * callers pick by weight rather than recomputing a color.
     */
    public static Theme of(int accentRgb) {
        // The input's alpha is dropped. The accent is always opaque, and the soft variant is alpha
        // 0x29, about 16%.
        int hue = accentRgb & 0x00FFFFFF;
        return new Theme(0xFF000000 | hue, 0x29000000 | hue);
    }
}
