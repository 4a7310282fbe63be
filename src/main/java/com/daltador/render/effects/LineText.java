package com.daltador.render.effects;

import com.daltador.config.LyricsConfig;
import com.daltador.i18n.LangText;
import com.daltador.util.Romanize;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text helpers for lyric lines: glow outline offsets, the font/style map, text
 * cleanup, letter spacing, bidi checks, width measuring and wrapping.
 */
public final class LineText {
	/**
	 * The fonts bundled with the mod (under the {@code daltador} namespace);
	 * everything else is a vanilla font reference.
	 */
	public static final List<String> BUNDLED_FONTS = List.of(
			"MONTSERRAT", "BEBAS", "PACIFICO", "PRESS_START", "POPPINS",
			"LOBSTER", "PLAYFAIR", "RIGHTEOUS", "COMIC_RELIEF", "EAGLE_LAKE");

	/** Bundled fonts that have a separate bold face file. */
	private static final List<String> BOLD_FILES = List.of(
			"MONTSERRAT", "BEBAS", "PACIFICO", "PRESS_START", "POPPINS",
			"LOBSTER", "PLAYFAIR", "RIGHTEOUS", "COMIC_RELIEF", "EAGLE_LAKE");

	/** Row height per bundled font, in pixels. */
	private static final Map<String, Float> ROW_HEIGHTS = Map.of(
			"PRESS_START", 10.5F, "LOBSTER", 12.0F,
			"BEBAS", 12.5F, "MONTSERRAT", 12.5F, "PLAYFAIR", 12.5F,
			"RIGHTEOUS", 12.5F, "COMIC_RELIEF", 12.5F,
			"POPPINS", 13.5F, "PACIFICO", 14.5F, "EAGLE_LAKE", 15.5F);

	/** Row height of the plain in-game font. */
	public static final float MINECRAFT_ROW_HEIGHT = 10.0F;

	public static final float MIN_OUTLINE_THICKNESS = 0.75F;
	public static final float MAX_OUTLINE_THICKNESS = 1.50F;

	/** Extra pixels between letters; negative values pull glyphs closer together. */
	public static final float MIN_LETTER_SPACING = -1.0F;
	public static final float MAX_LETTER_SPACING = 3.0F;
	public static final float LETTER_SPACING_STEP = 0.25F;

	/** Extra pixels between lines. */
	public static final float MIN_LINE_SPACING = -2.0F;
	public static final float MAX_LINE_SPACING = 8.0F;
	public static final float LINE_SPACING_STEP = 0.5F;

	// Letter spacing is encoded into the string itself: spacer codepoints from a
	// private use area are inserted between letters and drawn with the mod's
	// spacing font, whose glyphs only advance the pen.

	/** First private-use codepoint of the spacer glyphs; width = MIN_LETTER_SPACING + (code - base) * step. */
	private static final char SPACER_BASE = 0xE200;
	/**
	 * Gives (3.0 - (-1.0)) / 0.25 + 1 = 17 spacer codes, one per quarter pixel from -1.0 to 3.0
	 * inclusive.
	 */
	private static final int SPACER_COUNT = Math.round((MAX_LETTER_SPACING - MIN_LETTER_SPACING) / LETTER_SPACING_STEP) + 1;
	/**
	 * This range has to cover exactly the SPACER_COUNT codes from SPACER_BASE (0xE200 to 0xE210,
	 * 17 codes); change it together with the spacing limits or step, or simplify will leave
	 * spacers behind.
	 */
	private static final Pattern SPACERS = Pattern.compile("[\\uE200-\\uE210]");
	/** Style routing spacer codepoints to the mod's spacing font. */
	private static final Style SPACER_STYLE = withFont(Style.EMPTY, "daltador", "spacing");
	/** Reach of the thin pixel outline per unit of thickness. */
	private static final float PIXEL_OUTLINE_REACH = 0.60F;
	/** Step size of the half-pixel outline grid. */
	private static final float FINE_STEP = 0.5F;

	/**
	 * The radii pair with RING_COUNTS by index, so both arrays must keep the same length.
	 */
	private static final float[] RING_RADII = {1.0F, 0.75F, 0.5F, 0.25F};
	private static final int[] RING_COUNTS = {16, 12, 8, 4};

	private static final Map<String, float[][]> OUTLINES = new HashMap<>();

	private static final Pattern TURKISH_LETTERS = Pattern.compile("[\u011f\u011e\u015f\u015e\u0131\u0130]");
	private static final Locale TURKISH = Locale.forLanguageTag("tr");

	private enum Outline { THIN_PIXEL, HALF_PIXEL, ROUND }

	private LineText() {}

	/** The outline offsets for the glow pass behind a line, in GUI pixels. */
	public static float[][] outlineOffsets(String font, float thickness) {
		Outline kind = outlineKind(fontKey(font));
		float t = outlineThickness(thickness);
		// Thickness is snapped, so this holds at most 3 kinds * 16 thicknesses = 48 arrays; each
		// call hands back the same shared array, so callers must not modify it.
		return OUTLINES.computeIfAbsent(kind.name() + "@" + t, key -> buildOutline(kind, t));
	}

	/**
	 * Merges adjacent plain outlined pieces on the same row into single runs so
	 * their outline is drawn in one piece; pieces without an outline are dropped.
	 */
	public static List<Piece> outlineRuns(List<Piece> pieces) {
		List<Piece> runs = new ArrayList<>();
		Piece open = null;
		for (Piece piece : pieces) {
			if (piece.outline() == 0) continue;
			// Only touching pieces (gap under 0.01 px) merge, and only when they share a row and
			// an outline value.
			if (open != null && open.plain() && piece.plain()
					&& piece.outline() == open.outline() && piece.y() == open.y()
					&& Math.abs(piece.x() - (open.x() + open.width())) < 0.01F) {
				open = new Piece(open.text() + piece.text(), open.x(), open.y(),
						open.width() + piece.width(), 1.0F, 0.0F, open.color(),
						open.outline(), open.glow(), open.background());
			} else {
				if (open != null) runs.add(open);
				open = piece;
			}
		}
		if (open != null) runs.add(open);
		return runs;
	}

	/** Height of one line: the font's row plus line spacing, grown for thick glow outlines. */
	public static float rowHeight(LyricsConfig config) {
		String font = fontKey(config.lyricsFont);
		float base = ROW_HEIGHTS.getOrDefault(font, MINECRAFT_ROW_HEIGHT) + lineSpacing(config);
		if (!config.lyricsGlowEffect) return base;
		// Only the outline thickness beyond one unit adds to the row.
		Outline kind = outlineKind(font);
		float reach = (kind == Outline.THIN_PIXEL) ? PIXEL_OUTLINE_REACH : 1.0F;
		// A round outline at thickness 1.5 adds 2 * 1.0 * 0.5 = 1.0 px, and a thin pixel outline
		// at 1.5 adds 2 * 0.6 * 0.5 = 0.6 px.
		return base + 2.0F * reach * Math.max(0.0F, outlineThickness(config.outlineThickness) - 1.0F);
	}

	/** Extra pixels between adjacent lines, clamped and quantized. */
	public static float lineSpacing(LyricsConfig config) {
		return snap(config.lineSpacing, MIN_LINE_SPACING, MAX_LINE_SPACING, LINE_SPACING_STEP);
	}

	/** Wrap width for a config: the clamped slider value, or {@link #NO_WRAP} in single-line mode. */
	public static int wrapWidth(LyricsConfig config, int min, int max) {
		if ("SINGLE".equalsIgnoreCase(config.layoutMode)) return NO_WRAP;
		// When min is greater than max, min wins.
		return Math.max(min, Math.min(max, config.lyricsWrapWidth));
	}

	/** Letter spacing in pixels: clamped and quantized to the spacer grid. */
	public static float letterSpacing(LyricsConfig config) {
		return snap(config.letterSpacing, MIN_LETTER_SPACING, MAX_LETTER_SPACING, LETTER_SPACING_STEP);
	}

	private static float snap(float value, float min, float max, float step) {
		float v = Float.isNaN(value) ? 0.0F : Math.max(min, Math.min(max, value));
		// The clamp bounds are multiples of the step, so rounding stays in range; NaN becomes 0,
		// and a letter spacing of 1.1 snaps to 1.0.
		return Math.round(v / step) * step;
	}

	/** The spacer codepoint advancing by {@code spacing} pixels, or "" when there is none. */
	public static String spacer(float spacing) {
		int step = Math.round((spacing - MIN_LETTER_SPACING) / LETTER_SPACING_STEP);
		// A spacing of 0 maps to step 4 but gets no spacer, so unspaced text stays unchanged; for
		// example 1.0 gives step 8, code 0xE208 and advance -1 + 8 * 0.25 = 1.0.
		return spacing == 0.0F || step < 0 || step >= SPACER_COUNT
				? "" : String.valueOf((char) (SPACER_BASE + step));
	}

	public static boolean isSpacer(int codePoint) {
		return codePoint >= SPACER_BASE && codePoint < SPACER_BASE + SPACER_COUNT;
	}

	/** Advance of a spacer codepoint, in pixels. */
	public static float spacerWidth(int codePoint) {
		return MIN_LETTER_SPACING + (codePoint - SPACER_BASE) * LETTER_SPACING_STEP;
	}

	private static boolean hasSpacer(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (isSpacer(text.charAt(i))) return true;
		}
		return false;
	}

	/**
	 * {@code text} with a spacer between its codepoints; unchanged when the
	 * spacing has no spacer, the text is shorter than two chars, or it needs
	 * bidi reordering.
	 */
	public static String spaced(String text, float spacing) {
		String spacer = spacer(spacing);
		if (spacer.isEmpty() || text.length() < 2 || needsReordering(text)) {
			return text;
		}
		StringBuilder out = new StringBuilder(text.length() * 2);
		// The loop steps by codepoint, so a spacer never lands between the two halves of a
		// surrogate pair.
		for (int i = 0; i < text.length(); ) {
			int end = i + Character.charCount(text.codePointAt(i));
			if (i > 0) out.append(spacer);
			out.append(text, i, end);
			i = end;
		}
		return out.toString();
	}

	/** Whether text needs bidi reordering. */
	public static boolean needsReordering(String text) {
		return Bidi.requiresBidi(text.toCharArray(), 0, text.length());
	}

	/** Whether a line's base direction (defaulting to left-to-right) is right-to-left. */
	public static boolean rightToLeft(String text) {
		// The Bidi object is only built for text that needs reordering; text with no strong
		// characters counts as left-to-right.
		return needsReordering(text) && !new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
	}

	private static float outlineThickness(float thickness) {
		float t = Float.isNaN(thickness) ? 1.0F : Math.max(MIN_OUTLINE_THICKNESS, Math.min(MAX_OUTLINE_THICKNESS, thickness));
		// Snap to 0.05 steps so the outline cache stays small.
		return Math.round(t * 20.0F) / 20.0F;
	}

	private static String fontKey(String font) {
		return font != null ? font.toUpperCase(Locale.ROOT) : "DEFAULT";
	}

	private static Outline outlineKind(String font) {
		// Every font that is neither bundled nor UNIFORM, including the default, ALT, ILLAGER and
		// PACK, falls through to the thin pixel outline.
		if ("UNIFORM".equals(font) || "PRESS_START".equals(font)) return Outline.HALF_PIXEL;
		return BUNDLED_FONTS.contains(font) ? Outline.ROUND : Outline.THIN_PIXEL;
	}

	/** Builds the offsets of an outline kind at a given thickness. */
	private static float[][] buildOutline(Outline kind, float t) {
		return switch (kind) {
			case THIN_PIXEL -> grid(PIXEL_OUTLINE_REACH * t, 1);
			// The 0.001 keeps exact multiples from rounding up; t = 1.0 gives 2 steps, a 5x5 grid
			// of 0.5 px with 24 offsets, while t = 1.25 gives 3 steps of about 0.42 px.
			case HALF_PIXEL -> grid(t, (int) Math.ceil(t / FINE_STEP - 0.001F));
			case ROUND -> {
				float[] radii = new float[RING_RADII.length];
				int[] counts = new int[RING_COUNTS.length];
				for (int i = 0; i < radii.length; i++) {
					radii[i] = RING_RADII[i] * t;
					// Counts only grow above one unit; t = 1.5 gives 24 + 18 + 12 + 6 = 60
					// offsets, and any t up to 1.0 gives 40.
					counts[i] = (int) Math.ceil(RING_COUNTS[i] * Math.max(1.0F, t));
				}
				yield rings(radii, counts);
			}
		};
	}

	/** A square grid at {@code reach} pixels and {@code steps} per side. */
	private static float[][] grid(float reach, int steps) {
		List<float[]> offsets = new ArrayList<>();
		for (int i = -steps; i <= steps; i++) {
			for (int j = -steps; j <= steps; j++) {
				if (i != 0 || j != 0) {
					offsets.add(new float[]{reach * i / steps, reach * j / steps});
				}
			}
		}
		return offsets.toArray(new float[0][]);
	}

	/** Concentric rings, each half a step out of angular phase with the last. */
	private static float[][] rings(float[] radii, int[] counts) {
		List<float[]> offsets = new ArrayList<>();
		for (int ring = 0; ring < radii.length; ring++) {
			for (int i = 0; i < counts[ring]; i++) {
				// Odd rings are turned by half an angular step, so their points fall between those
				// of the ring before.
				double angle = 2 * Math.PI * (i + 0.5 * (ring % 2)) / counts[ring];
				offsets.add(new float[]{radii[ring] * (float) Math.cos(angle), radii[ring] * (float) Math.sin(angle)});
			}
		}
		return offsets.toArray(new float[0][]);
	}

	/** True only for the mod's bundled fonts. */
	public static boolean trueType(String font) {
		return font != null && BUNDLED_FONTS.contains(font.toUpperCase(Locale.ROOT));
	}

	/** The style a config's font selection maps to (falls back to the default font). */
	public static Style style(LyricsConfig config) {
		return fontStyle(config.lyricsFont, config.boldActiveLyric);
	}

	/**
	 * The style a font name maps to. Bundled fonts and the pack font come from the
	 * {@code daltador} namespace, the rest from vanilla font references; bold
	 * uses the bundled bold file when there is one, otherwise the style's bold flag.
	 */
	public static Style fontStyle(String font, boolean bold) {
		String f = font != null ? font.toUpperCase(Locale.ROOT) : "DEFAULT";
		// With a bold file the bold flag stays off, so the bold face is not drawn bold a second
		// time; the flag is only a fallback for fonts without one.
		boolean boldFile = bold && BOLD_FILES.contains(f);
		Style style = Style.EMPTY.withBold(bold && !boldFile);
		boolean ours = "PACK".equals(f) || BUNDLED_FONTS.contains(f);
		String namespace = ours ? "daltador" : "minecraft";
		String id = switch (f) {
			case "UNIFORM" -> "uniform";
			case "ALT" -> "alt";
			case "ILLAGER" -> "illageralt";
			case "PACK" -> "lyrics";
			// A name outside the cases and the bundled list yields null, which leaves the style on
			// the default font.
			default -> BUNDLED_FONTS.contains(f) ? f.toLowerCase(Locale.ROOT) + (boldFile ? "_bold" : "") : null;
		};
		return id == null ? style : withFont(style, namespace, id);
	}

	private static Style withFont(Style style, String namespace, String id) {
		return style.withFont(new FontDescription.Resource(Identifier.fromNamespaceAndPath(namespace, id)));
	}

	/**
	 * Strips spacer codepoints and parenthesized text (including an unclosed
	 * trailing bracket) and collapses whitespace; falls back to the trimmed
	 * original when nothing is left.
	 */
	public static String simplify(String text) {
		// Spacers go first so that they cannot stop the bracket and whitespace patterns from
		// matching.
		String cleaned = SPACERS.matcher(text).replaceAll("");
		// Closed pairs must go before the unclosed pattern, which would otherwise cut from the
		// first "(" to the end; "a (b) c (d" becomes "a c".
		cleaned = BRACKETED.matcher(cleaned).replaceAll(" ");
		cleaned = UNCLOSED_BRACKET.matcher(cleaned).replaceAll(" ");
		cleaned = SPACES.matcher(cleaned).replaceAll(" ").trim();
		// For a line that is only bracketed, like "(ooh)", the trimmed original is returned,
		// spacers and all.
		return cleaned.isEmpty() ? text.trim() : cleaned;
	}

	/**
	 * The text as it should be laid out: simplified, romanized as configured and
	 * optionally uppercased. Results are cached.
	 */
	public static String prepare(LyricsConfig config, String text) {
		// The key holds all three flags, so the same text under different settings is cached
		// separately.
		String key = (config.romanizeSinhala ? "s" : "-") + (config.romanizeThaana ? "t" : "-")
				+ (config.lyricsUppercase ? "U" : "-") + text;
		synchronized (PREPARED) {
			String known = PREPARED.get(key);
			if (known != null) return known;
		}
		// The lock is not held while romanizing, so two threads may prepare the same key and the
		// second put replaces the first.
		String shown = Romanize.scripts(simplify(text),
				config.romanizeSinhala, config.romanizeThaana);
		if (config.lyricsUppercase) {
			// Turkish text needs the dotted/dotless i rules when uppercasing.
			shown = shown.toUpperCase(TURKISH_LETTERS.matcher(shown).find() ? TURKISH : Locale.ROOT);
		}
		synchronized (PREPARED) {
			PREPARED.put(key, shown);
		}
		return shown;
	}

	// Small least-recently-used cache of prepared lines.
	private static final Map<String, String> PREPARED =
			new LinkedHashMap<>(32, 0.75F, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
					// With access order on, this drops the least recently read entry once 64 are
					// held.
					return size() > 64;
				}
			};

	private static final Pattern BRACKETED = Pattern.compile("\\([^)]*\\)");
	private static final Pattern UNCLOSED_BRACKET = Pattern.compile("\\(.*$");
	private static final Pattern SPACES = Pattern.compile("\\s+");

	/** The visual-order text of {@code text} drawn with {@code style}, cached by string and style. */
	public static FormattedCharSequence ordered(String text, Style style) {
		WidthKey key = new WidthKey(text, style);
		synchronized (ORDERED) {
			FormattedCharSequence known = ORDERED.get(key);
			if (known != null) return known;
		}
		FormattedCharSequence built = component(text, style).getVisualOrderText();
		synchronized (ORDERED) {
			ORDERED.put(key, built);
		}
		return built;
	}

	// Least-recently-used cache of ordered texts.
	private static final Map<WidthKey, FormattedCharSequence> ORDERED =
			new LinkedHashMap<WidthKey, FormattedCharSequence>(256, 0.75F, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<WidthKey, FormattedCharSequence> eldest) {
					return size() > 1024;
				}
			};

	/**
	 * The renderable text: {@code style} over the string, except spacer codepoints
	 * which carry {@link #SPACER_STYLE} so they only advance the pen.
	 */
	public static Component component(String text, Style style) {
		if (!hasSpacer(text)) {
			return LangText.literal(text).setStyle(style);
		}
		MutableComponent out = LangText.literal("");
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (isSpacer(text.charAt(i))) {
				if (i > start) out.append(LangText.literal(text.substring(start, i)).setStyle(style));
				out.append(LangText.literal(text.substring(i, i + 1)).setStyle(SPACER_STYLE));
				start = i + 1;
			}
		}
		if (start < text.length()) out.append(LangText.literal(text.substring(start)).setStyle(style));
		return out;
	}

	// Measured widths, cleared when the font changes or the cache gets old.
	private static final int WIDTH_CACHE_SIZE = 1024;
	private static final long WIDTH_CACHE_MS = 10_000L;
	private static final Map<WidthKey, Float> WIDTHS =
			new LinkedHashMap<WidthKey, Float>(256, 0.75F, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<WidthKey, Float> eldest) {
					return size() > WIDTH_CACHE_SIZE;
				}
			};
	private static Font widthFont;
	private static long widthsSince;
	private static int widthsEpoch;

	public static synchronized int widthsEpoch() {
		return widthsEpoch;
	}

	/** Cache key: the drawn string and its style. */
	private record WidthKey(String text, Style style) {}

	/**
	 * Rendered width in pixels of {@code text} drawn with {@code style}, cached;
	 * the cache resets when the font changes or after {@link #WIDTH_CACHE_MS}.
	 */
	public static synchronized float width(Font font, Style style, String text) {
		long now = System.currentTimeMillis();
		// The font is compared by identity, so any new Font instance clears the cache; the epoch
		// lets callers notice that earlier widths are stale.
		if (font != widthFont || now - widthsSince > WIDTH_CACHE_MS) {
			WIDTHS.clear();
			widthFont = font;
			widthsSince = now;
			widthsEpoch++;
		}
		WidthKey key = new WidthKey(text, style);
		Float known = WIDTHS.get(key);
		if (known != null) return known;
		float measured = measure(font, style, text);
		WIDTHS.put(key, measured);
		return measured;
	}

	/** Font width of the letters plus the advances of any spacer codepoints. */
	private static float measure(Font font, Style style, String text) {
		// Spacers are measured as their fixed advances, and the letters are measured without them.
		if (!hasSpacer(text)) return font.width(ordered(text, style));
		float spacing = 0.0F;
		StringBuilder letters = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (isSpacer(c)) spacing += spacerWidth(c);
			else letters.append(c);
		}
		return font.width(ordered(letters.toString(), style)) + spacing;
	}

	/**
	 * Width of {@code text} with a {@code spacing}-pixel advance between its
	 * codepoints, matching what {@link #spaced} would produce.
	 */
	public static float width(Font font, Style style, String text, float spacing) {
		float plain = width(font, style, text);
		// These three conditions must stay the same as in spaced, or the measured width will not
		// match the drawn string; for example "abc" at 0.5 gives plain + 0.5 * 2 = plain + 1.0.
		if (spacer(spacing).isEmpty() || text.length() < 2 || needsReordering(text)) {
			return plain;
		}
		return plain + spacing * (text.codePointCount(0, text.length()) - 1);
	}

	/**
	 * Greedy word wrap at {@code maxWidth} pixels as the line draws with
	 * {@code style} and {@code spacing}.
	 */
	public static List<String> wrap(Font font, Style style, String text, int maxWidth, float spacing) {
		List<String> rows = new ArrayList<>();
		// A line that fits is returned as it is, spaces included, and NO_WRAP makes this always
		// hold in practice.
		if (width(font, style, text, spacing) <= maxWidth) {
			rows.add(text);
			return rows;
		}
		StringBuilder row = new StringBuilder();
		// Empty words are skipped, so runs of spaces collapse; a single word wider than maxWidth
		// still gets a row of its own and is never cut.
		for (String word : text.split(" ")) {
			if (word.isEmpty()) continue;
			if (row.length() == 0) {
				row.append(word);
			} else {
				String candidate = row + " " + word;
				if (width(font, style, candidate, spacing) > maxWidth) {
					rows.add(row.toString());
					row.setLength(0);
					row.append(word);
				} else {
					row.setLength(0);
					row.append(candidate);
				}
			}
		}
		if (row.length() > 0) rows.add(row.toString());
		return rows;
	}

	/** Horizontal wrap disabled (single-line mode keeps the whole line on one row). */
	public static final int NO_WRAP = 1 << 24;
}
