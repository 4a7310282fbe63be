package com.daltador.render.effects;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Per-letter glow placement: turns glowing layout pieces into mask samples, one per visible letter,
 * grouped by the space they are drawn in. Empty when nothing glows.
 *
 * Pieces drawn in line space share one group; each own-space piece gets its own group of samples
 * relative to the piece's center.
 */
public final class GlowLetters {

	private GlowLetters() {
	}

	/** Blur sigma and gain per strength. */
	public static final float SOFT_SIGMA = 2.0f;
	public static final float SOFT_GAIN = 0.55f;
	public static final float STRONG_SIGMA = 2.8f;
	public static final float STRONG_GAIN = 0.9f;
	/** STRONG's whiten amount; SOFT uses 0. */
	public static final float STRONG_WHITEN = 0.15f;
	/** The mask's occupied ink rows, in raw mask pixels from its top. */
	public static final float INK_TOP = 0.5f;
	public static final float INK_BOTTOM = 7.5f;

	public static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("daltador", "textures/effect/glow.png");
	public static final int TEXTURE_SIZE = 128;

	/** One glyph's mask placement: center, half extents in (scaled) line pixels, and the glow color. */
	public record Sample(float x, float y, float halfWidth, float halfHeight, int argb) {
		/** The raw-mask-px-to-drawn-px scale, from the half text height of 4.5 px. */
		public float scale() {
			// Example: at line scale 2, halfHeight is 9, so scale() is 2, inkTop is y - 8 and
			// inkBottom is y + 6.
			return halfHeight / LyricEffects.HALF_GLYPH;
		}
		// Ink rows of the raw mask in drawn pixels, measured down from the sample's top edge.
		public float inkTop() {
			return y - halfHeight + INK_TOP * scale();
		}
		public float inkBottom() {
			return y - halfHeight + INK_BOTTOM * scale();
		}
	}

	/** One group of samples; local is the own-space piece they are relative to, or null for line space. */
	public record Group(List<Sample> samples, Piece local) {
	}

	/** The chosen strength as tier 0/1/2 (OFF/SOFT/STRONG; null or an unknown value reads OFF). */
	public static int level(String glowMode) {
		// Locale.ROOT keeps the case mapping independent of the JVM locale.
		String m = glowMode == null ? "OFF" : glowMode.toUpperCase(Locale.ROOT);
		return "STRONG".equals(m) ? 2
				: "SOFT".equals(m) ? 1 : 0;
	}

	/** Blur sigma for a tier. */
	public static float sigma(int level) {
		// Any tier other than 2, OFF included, gets the SOFT values.
		return level == 2 ? STRONG_SIGMA : SOFT_SIGMA;
	}

	/** Gain for a tier. */
	public static float gain(int level) {
		return level == 2 ? STRONG_GAIN : SOFT_GAIN;
	}

	/** Whiten amount for a tier. */
	public static float whiten(int level) {
		return level == 2 ? STRONG_WHITEN : 0f;
	}

	/**
	 * Builds the glow groups for the given pieces, skipping pieces without glow: one group per own-space
	 * piece, plus one group for all line-space pieces.
	 */
	public static List<Group> of(List<Piece> raw, Font font, Style style) {
		List<Group> groups = new ArrayList<>();
		List<Sample> samples = new ArrayList<>();
		for (Piece p : raw) {
			if (p.glow() == 0) {
				continue;
			}
			if (p.ownSpace()) {
				// Own-space samples are placed relative to the piece's own center, unscaled.
				List<Sample> own = new ArrayList<>();
				letters(p, font, style, -p.width() / 2f, 0f, 1f, own);
				if (!own.isEmpty()) {
					groups.add(new Group(own, p));
				}
				continue;
			}
			float s = p.scale();
			// Line-space samples are scaled around the piece's center.
			float centerX = p.x() + (p.width() / 2f);
			// 4.5 is the half text height, so this is the vertical middle of a line starting at y.
			float centerY = p.y() + LyricEffects.HALF_GLYPH;
			// Example: x 10, width 20, scale 1.5 gives centerX 20 and a left edge of 20 - 15 = 5.
			letters(p, font, style, centerX - ((p.width() / 2f) * s), centerY, s, samples);
		}
		if (!samples.isEmpty()) {
			groups.add(new Group(samples, null));
		}
		return groups;
	}

	/**
	 * Appends one sample per visible letter of the piece's text, each centered on its cell between the
	 * previous and its own prefix advance. Whitespace and spacers get no sample.
	 */
	private static void letters(Piece piece, Font font, Style style, float left, float centerY, float s,
			List<Sample> out) {
		String word = piece.text();
		float halfH = LyricEffects.HALF_GLYPH * s;
		// Prefix advances follow logical order, which need not match the drawn order of
		// bidirectional text.
		if (Bidi.requiresBidi(word.toCharArray(), 0, word.length())) {
			// Bidirectional text gets one word-wide sample instead of per-letter cells.
			out.add(new Sample(left + ((piece.width() / 2f) * s), centerY, (piece.width() / 2f) * s,
					halfH, piece.glow()));
			return;
		}
		float[] rights = rights(font, style, word);
		float cursor = 0f;
		int index = 0;
		for (int i = 0; i < word.length(); i += Character.charCount(word.codePointAt(i))) {
			int c = word.codePointAt(i);
			float right = rights[index++];
			// Clamped to 0 when a longer prefix measures narrower; rights 6, 12, 11 give the third
			// cell width 0.
			float cellWidth = Math.max(0f, right - cursor);
			// Spacers get no sample; cursor still tracks their slots.
			if (!Character.isWhitespace(c) && !LineText.isSpacer(c)) {
				out.add(new Sample(left + ((cursor + (cellWidth / 2f)) * s), centerY,
						(cellWidth / 2f) * s, halfH, piece.glow()));
			}
			// The cursor never moves back, so later cells start at the widest edge seen so far.
			cursor = Math.max(cursor, right);
		}
	}

	/** Cache key for cell right-edges: text, style and LineText's widths epoch, so stale widths are not reused. */
	private record RightsKey(String text, Style style, int widthsEpoch) {
	}

	/**
	 * Access order plus eviction past 256 entries makes this an LRU cache; every access
	 * synchronizes on the map itself.
	 */
	private static final Map<RightsKey, float[]> RIGHTS = new LinkedHashMap<>(64, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<RightsKey, float[]> eldest) {
			return size() > 256;
		}
	};

	private static float[] rights(Font font, Style style, String word) {
		// Width of the prefix ending at every code point, cached in a small LRU map.
		RightsKey key = new RightsKey(word, style, LineText.widthsEpoch());
		synchronized (RIGHTS) {
			float[] cached = RIGHTS.get(key);
			if (cached != null) {
				// The cached array is shared between callers and must not be modified.
				return cached;
			}
		}
		// Built outside the lock, so two threads may compute the same key; the later put replaces
		// the earlier one.
		float[] rights = new float[word.codePointCount(0, word.length())];
		int i = 0, j = 0;
		while (i < word.length()) {
			i += Character.charCount(word.codePointAt(i));
			rights[j++] = LineText.width(font, style, word.substring(0, i));
		}
		synchronized (RIGHTS) {
			RIGHTS.put(key, rights);
		}
		return rights;
	}

}
