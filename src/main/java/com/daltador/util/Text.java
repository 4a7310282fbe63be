package com.daltador.util;

/**
 * Small string helpers built on {@link Character#isWhitespace(int)} rather than
 * {@code String#isBlank()} or {@code String#strip()}, which need Java 11.
 */
public final class Text {
	private Text() {
	}

	/** True when null, empty, or containing nothing but whitespace. */
	public static boolean isBlank(String s) {
		// firstNonSpace returns the length when every character is whitespace.
		return s == null || firstNonSpace(s) == s.length();
	}

	/** Removes leading and trailing whitespace, like {@link String#strip()}. */
	public static String strip(String s) {
		// Walks by code point, so supplementary characters are tested whole.
		int start = firstNonSpace(s);
		int end = s.length();
		// Stops at start, so an all-whitespace string gives "".
		while (end > start) {
			int cp = s.codePointBefore(end);
			if (!Character.isWhitespace(cp)) {
				break;
			}
			end -= Character.charCount(cp);
		}
		return s.substring(start, end);
	}

	private static int firstNonSpace(String s) {
		int i = 0;
		while (i < s.length()) {
			int cp = s.codePointAt(i);
			if (!Character.isWhitespace(cp)) {
				break;
			}
			i += Character.charCount(cp);
		}
		return i;
	}
}
