package com.daltador.util;

import java.text.Normalizer;

/**
 * Render Sinhala and Thaana script in English letters.
 *
 * <p>A small transliteration, not a library: the Sinhala set is vowels, consonants with the
 * virama and vowel signs, and digits; the Thaana set is consonants, vowel signs (fili) and
 * the sukun.
 */
public final class Romanize {
	private Romanize() {
	}

	// ----- Sinhala -> Latin -----------------------------------------------------------

	// The Sinhala block, U+0D80..U+0DFF, indexed from U+0D80.
	private static final char FIRST = 0x0D80;
	private static final char LAST = 0x0DFF;

	private static final char AL_LAKUNA = 0x0DCA; // the virama: silences the inherent vowel
	private static final char ZWNJ = 0x200C;
	private static final char ZWJ = 0x200D;

	// romanization per code point; null = dropped
	private static final String[] LETTERS = new String[0x80];
	private static final boolean[] CONSONANT = new boolean[0x80];
	private static final boolean[] VOWEL_SIGN = new boolean[0x80];

	// ----- Thaana block, U+0780..U+07BF ------------------------------------------------
	private static final char THAANA_FIRST = 0x0780;
	private static final char THAANA_LAST = 0x07BF;
	private static final char ALIFU = 0x0787; // vowel carrier; with sukun it doubles the next consonant
	private static final char SHAVIYANI = 0x0781;
	private static final char ABAFILI = 0x07A6; // first of the vowel signs
	private static final char SUKUN = 0x07B0;
	private static final char NAA = 0x07B1;

	// romanization per Thaana code point, indexed from U+0780; null = dropped
	private static final String[] THAANA_LETTERS;

	static {
		// anusvara and visarga
		letter((char) 0x0D82, "n");
		letter((char) 0x0D83, "h");
		// standalone vowels
		String[] independent = {"a", "aa", "ae", "aae", "i", "ii", "u", "uu", "ru", "ruu",
			"lu", "luu", "e", "ee", "ai", "o", "oo", "au"};
		for (int i = 0; i < independent.length; i++) {
			letter((char) (0x0D85 + i), independent[i]);
		}

		// consonants (a null entry is a code point with no letter)
		String[] consonants = {"k", "kh", "g", "gh", "ng", "ng", "ch", "chh", "j", "jh",
			"gn", "gn", "nj", "t", "th", "d", "dh", "n", "nd", "th", "th", "d", "dh", "n", null,
			"nd", "p", "ph", "b", "bh", "m", "mb", "y", "r", null, "l", null, null, "w", "sh",
			"sh", "s", "h", "l", "f"};
		for (int i = 0; i < consonants.length; i++) {
			if (consonants[i] != null) {
				consonant((char) (0x0D9A + i), consonants[i]);
			}
		}

		// dependent vowel signs: applied over the preceding consonant
		sign((char) 0x0DCF, "aa");
		sign((char) 0x0DD0, "ae");
		sign((char) 0x0DD1, "aae");
		sign((char) 0x0DD2, "i");
		sign((char) 0x0DD3, "ii");
		sign((char) 0x0DD4, "u");
		sign((char) 0x0DD6, "uu");
		sign((char) 0x0DD8, "ru");
		sign((char) 0x0DD9, "e");
		sign((char) 0x0DDA, "ee");
		sign((char) 0x0DDB, "ai");
		sign((char) 0x0DDC, "o");
		sign((char) 0x0DDD, "oo");
		sign((char) 0x0DDE, "au");
		sign((char) 0x0DDF, "lu");
		sign((char) 0x0DF2, "ruu");
		sign((char) 0x0DF3, "luu");

		// Sinhala digits read as is; the punctuation mark U+0DF4 becomes a full stop
		for (int d = 0; d <= 9; d++) {
			letter((char) (0x0DE6 + d), String.valueOf(d));
		}
		letter((char) 0x0DF4, ".");

		// Thaana consonants, U+0780..U+07A5 (null: alifu, handled apart)
		THAANA_LETTERS = new String[0x40];
		String[] thaanaConsonants = {"h", "sh", "n", "r", "b", "lh", "k", null, "v", "m", "f",
			"dh", "th", "l", "g", "gn", "s", "d", "z", "t", "y", "p", "j", "ch", "th", "h", "kh",
			"dh", "z", "sh", "s", "dh", "t", "z", "'", "gh", "q", "w"};
		for (int i = 0; i < thaanaConsonants.length; i++) {
			THAANA_LETTERS[i] = thaanaConsonants[i];
		}
		// vowel signs (fili), U+07A6..U+07AF
		String[] fili = {"a", "aa", "i", "ee", "u", "oo", "e", "ey", "o", "oa"};
		for (int i = 0; i < fili.length; i++) {
			THAANA_LETTERS[ABAFILI - THAANA_FIRST + i] = fili[i];
		}
		THAANA_LETTERS[NAA - THAANA_FIRST] = "n";
	}

	/** Romanize Sinhala and/or Thaana in {@code text}, as selected. */
	public static String scripts(String text, boolean sinhala, boolean thaana) {
		// Each pass leaves the other script as it is, so the order of the two passes does not
		// change the result.
		String shown = sinhala ? sinhala(text) : text;
		return thaana ? thaana(shown) : shown;
	}

	private static boolean isThaana(char c) {
		return c >= THAANA_FIRST && c <= THAANA_LAST;
	}

	private static boolean thaanaConsonant(char c) {
		// && binds tighter than ||, so this means Thaana letters below the vowel signs except
		// alifu, or naa.
		return isThaana(c) && c != ALIFU && c < ABAFILI || c == NAA;
	}

	/** True when the text carries any Thaana script. */
	public static boolean hasThaana(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (isThaana(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Transliterate the Thaana in {@code s} to Latin, leaving everything else as is. Arabic
	 * comma, question mark and semicolon become their Latin forms; alifu with sukun doubles
	 * the following consonant (or reads "h"), and shaviyani with sukun not followed by a
	 * consonant reads "h".
	 */
	public static String thaana(String s) {
		if (!hasThaana(s)) {
			return s;
		}
		StringBuilder out = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// '\0' marks the end of the text and is never a Thaana consonant.
			char next = i + 1 < s.length() ? s.charAt(i + 1) : '\0';
			if (c == '\u060C') {
				out.append(',');
			} else if (c == '\u061F') {
				out.append('?');
			} else if (c == '\u061B') {
				out.append(';');
			} else if (isThaana(c) && c != SUKUN) {
				if (c == ALIFU) {
					// Alifu with sukun writes the first letter of the next consonant: alifu,
					// sukun, shaviyani gives "s" and then "sh". The sukun is skipped and the
					// consonant is read on the next round. Alifu without sukun writes nothing,
					// because its vowel sign follows.
					if (next == SUKUN) {
						char after = i + 2 < s.length() ? s.charAt(i + 2) : '\0';
						String doubled = thaanaConsonant(after) ? THAANA_LETTERS[after - THAANA_FIRST] : null;
						out.append(doubled != null ? doubled.substring(0, 1) : "h");
						i++;
					}
				} else {
					// Before a consonant, shaviyani with sukun keeps "sh", and the sukun is then
					// dropped on the next round.
					if (c == SHAVIYANI && next == SUKUN) {
						char after = i + 2 < s.length() ? s.charAt(i + 2) : '\0';
						if (!thaanaConsonant(after)) {
							out.append('h');
							i++;
							continue;
						}
					}
					String latin = THAANA_LETTERS[c - THAANA_FIRST];
					if (latin != null) {
						out.append(latin);
					}
				}
			} else if (!isThaana(c)) {
				out.append(c);
			}
		}
		return out.toString();
	}

	private static void letter(char c, String latin) {
		// The index is c - FIRST, in 0..0x7F.
		LETTERS[c - FIRST] = latin;
	}

	private static void consonant(char c, String latin) {
		letter(c, latin);
		CONSONANT[c - FIRST] = true;
	}

	private static void sign(char c, String latin) {
		letter(c, latin);
		VOWEL_SIGN[c - FIRST] = true;
	}

	private static boolean isSinhala(char c) {
		return c >= FIRST && c <= LAST;
	}

	/** True when the text carries any Sinhala script. */
	public static boolean hasSinhala(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (isSinhala(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Transliterate the Sinhala in {@code s} to Latin, leaving everything else as is. A
	 * consonant with no following vowel sign or virama is read with its inherent "a",
	 * including at the end of a word.
	 */
	public static String sinhala(String s) {
		if (!hasSinhala(s)) {
			return s;
		}
		// compose the two-part vowel signs so each romanizes as one sign
		s = Normalizer.normalize(s, Normalizer.Form.NFC);
		StringBuilder out = new StringBuilder(s.length() * 2);
		boolean owesA = false; // a consonant whose inherent "a" is not yet settled
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ZWJ || c == ZWNJ) {
				continue; // joiners are dropped
			}
			if (!isSinhala(c)) {
				// a non-Sinhala character settles the pending inherent "a"
				if (owesA) {
					out.append('a');
					owesA = false;
				}
				out.append(c);
				continue;
			}
			int at = c - FIRST;
			if (c == AL_LAKUNA) {
				owesA = false; // the virama kills the inherent vowel
			} else if (VOWEL_SIGN[at]) {
				out.append(LETTERS[at]); // it carries its own vowel
				owesA = false;
			} else {
				// U+0D9A alone gives "ka", with U+0DD2 "ki", and with the virama "k". Before the
				// anusvara it gives "kan".
				if (owesA) {
					out.append('a'); // the previous consonant never took a vowel sign
					owesA = false;
				}
				// A code point with no entry is dropped, and the "a" has already been settled.
				String latin = LETTERS[at];
				if (latin != null) {
					out.append(latin);
					// Independent vowels, digits and marks owe no "a".
					owesA = CONSONANT[at];
				}
			}
		}
		if (owesA) {
			out.append('a'); // a trailing bare consonant still carries its vowel
		}
		return out.toString();
	}

}
