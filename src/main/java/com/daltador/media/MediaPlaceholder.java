package com.daltador.media;

import java.util.regex.Pattern;

/**
 * Recognises a generic {@code <player> is playing media} title that carries
 * no real track metadata.
 */
public final class MediaPlaceholder {
    /**
     * A non-space first character, up to 40 more, then the fixed wording: "Some Player is playing
     * media" matches; a prefix longer than 41 characters does not.
     */
    private static final Pattern PLAYING_MEDIA =
            Pattern.compile("^\\S.{0,40} is playing media$", Pattern.CASE_INSENSITIVE);

    private MediaPlaceholder() {
    }

    /**
     * True only for an artist-less title that matches the placeholder wording.
     * A frame carrying any artist is therefore never placeholder-shaped.
     */
    public static boolean is(String title, String artist) {
        // The title is trimmed before matching; a null title is never a placeholder.
        return (artist == null || artist.trim().isEmpty())
                && title != null
                && PLAYING_MEDIA.matcher(title.trim()).matches();
    }
}
