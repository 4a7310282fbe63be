package com.daltador.media;

import java.util.regex.Pattern;

/**
 * Ranking between several players that report "Playing" at the same time.
 *
 * <p>Order of arrival cannot decide between them, because a player that just started and one
 * that has been going for twenty minutes look the same on the bus. What they <em>are</em>
 * can: a music app beats a browser.</p>
 */
public final class PlayerRank {

    static final int BROWSER = 1;

    /** Deliberate: anything unknown outranks a browser. */
    static final int OTHER = 2;

    static final int MUSIC_APP = 3;

    /** Known music players, matched case-insensitively anywhere in the player name. */
    private static final Pattern MUSIC_APPS = Pattern.compile(
        "spotify|applemusic|itunes|amazonmusic|amazon music|zunemusic|tidal|deezer|qobuz"
            + "|foobar2000|musicbee|aimp|winamp"
            + "|youtube.?music|th-ch|soundcloud|pandora|napster|cider"
            + "|strawberry|rhythmbox|clementine|elisa|lollypop|audacious|amarok|quodlibet"
            + "|cmus|mpd|spot\\b|ncspot|psst|feishin|sonixd|plexamp|navidrome",
        Pattern.CASE_INSENSITIVE);

    private static final Pattern BROWSERS = Pattern.compile(
        "chrome|chromium|msedge|edge|firefox|librewolf|waterfox|floorp|zen|brave"
            + "|opera|vivaldi|yandex|thorium|arc\\b|mullvad|tor ?browser|falkon|epiphany"
            + "|plasma-browser-integration|browser",
        Pattern.CASE_INSENSITIVE);

    private PlayerRank() {
    }

    /** Music apps are checked first, so a name matching both lists counts as a music app. */
    static int kind(final String player) {
        if (player == null || player.isEmpty()) {
            return OTHER;
        }

        if (MUSIC_APPS.matcher(player).find()) {
            return MUSIC_APP;
        }

        return BROWSERS.matcher(player).find() ? BROWSER : OTHER;
    }

    /**
     * A player's standing between several that are all playing.
     *
     * <p>A paused player ranks low, lowest without an artist. A playing one ranks by its kind,
     * and loses ground when it only reports a placeholder instead of the song.</p>
     */
    static int score(final String player, final boolean playing, final String title, final String artist) {
        final boolean identified = artist != null && !artist.trim().isEmpty();

        if (!playing) {
            // Paused scores 1 or -1, always below any playing score, whose minimum is 85.
            return identified ? 1 : -1;
        }

        // Music app 130, unknown 120, browser 110. A placeholder subtracts 25, so a music app
        // showing a placeholder scores 105 and loses to a browser naming the song.
        int score = 100 + kind(player) * 10;

        if (MediaPlaceholder.is(title, artist)) {
            score -= 25;
        }

        return score;
    }
}
