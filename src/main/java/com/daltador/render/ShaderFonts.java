package com.daltador.render;

import com.daltador.config.LyricsConfig;
import com.daltador.render.effects.LineText;

/**
 * Swaps a TrueType lyrics font for the default font while a shader pack is on, and swaps the player's
 * selection back afterwards. The first swap raises a one-time notice.
 */
public final class ShaderFonts {
	private ShaderFonts() {
	}

	private static boolean noticed;
	private static boolean noticeDue;

	/**
	 * While a pack is on and a TrueType font is selected, sets the font to "DEFAULT" and returns the
	 * player's selection so it can be restored; otherwise returns null and changes nothing.
	 */
	static String standIn(LyricsConfig config) {
		if (!ShaderCompat.packInUse() || !LineText.trueType(config.lyricsFont)) {
			return null;
		}
		String chosen = config.lyricsFont;
		// This mutates the shared config; the caller must hand the returned name to restore
		// afterwards, or the player's choice is lost.
		config.lyricsFont = "DEFAULT";
		// noticed is never cleared, so the notice is due at most once per run.
		if (!noticed) {
			noticed = true;
			noticeDue = true; // announce only the first substitution
		}
		return chosen;
	}

	/** The same question without the swap: would standIn replace the selected font right now. */
	public static boolean swapping(LyricsConfig config) {
		// Unlike standIn, this neither changes the config nor raises the notice.
		return ShaderCompat.packInUse() && LineText.trueType(config.lyricsFont);
	}

	/** Puts the player's selection back; null means nothing was swapped. */
	static void restore(LyricsConfig config, String chosen) {
		if (chosen != null) {
			config.lyricsFont = chosen;
		}
	}

	/** True once after the first stand-in; cleared as it is taken. */
	public static boolean takeNotice() {
		boolean due = noticeDue;
		noticeDue = false;
		return due;
	}
}
