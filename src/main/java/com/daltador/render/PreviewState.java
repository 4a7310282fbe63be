package com.daltador.render;

import com.daltador.config.LyricsConfig;
import com.daltador.i18n.Lang;
import com.daltador.lyrics.LyricLine;
import com.daltador.lyrics.Lyrics;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.TrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A looping demo track and its lyrics that stand in for a missing track or missing lyrics,
 * so the live preview has something to show.
 *
 * <p>Live preview ({@link #menuOpened()}) and <em>demo</em> ({@link #setDemo}) are two
 * separate reasons to stand in, kept as separate flags.
 *
 * <p>Backed entirely by static state, so every caller sees the same values.
 */
public final class PreviewState {
    private static final int LINES = 4;
    private static final long LINE_MS = 4000L;
    private static final long GAP_MS = 250L;
    /**
     * 4 × 4000 = 16000 ms.
     */
    private static final long LOOP_MS = LINES * LINE_MS;

    /** The settings screen is open, so a missing track stands in with a looping demo animation. */
    private static volatile boolean menuOpen;

    /** The demo is switched on. (→ {@link #standsIn}.) */
    private static volatile boolean demo;

    /** When set, shown as one static line for the whole loop. */
    private static volatile String fixedLine;

    private static long startedAt;

    /** The demo lines are rebuilt whenever the client language changes. */
    private static String lyricsLanguage = "";
    private static Lyrics demoLyrics = Lyrics.EMPTY;

    private PreviewState() {}

    public static void menuOpened() {
        // Only the first open resets the loop; repeated calls while the menu is open keep the
        // position.
        if (!menuOpen) {
            menuOpen = true;
            startedAt = System.currentTimeMillis();
        }
    }

    public static void menuClosed() {
        menuOpen = false;
    }

    public static void setDemo(boolean on) {
        // Only an off-to-on switch restarts the loop.
        if (on && !demo) {
            startedAt = System.currentTimeMillis();
        }
        demo = on;
    }

    /** Shows the given line as the only demo lyric; {@code null} goes back to the looping lines. */
    static void fixLine(String line) {
        fixedLine = line;
    }

    /** Whether the demo track and lyrics stand in for the real ones. */
    static boolean standsIn(TrackInfo track, Lyrics lyrics, LyricsConfig config) {
        // && binds tighter than ||, so a fixed line or the demo always stands in. The open menu
        // stands in only when nothing plays or the lyrics are empty; lyrics must be non-null then.
        return fixedLine != null || demo || menuOpen && (nothingPlaying(track, config) || lyrics.isEmpty());
    }

    /** Whether the demo track stands in for the widgets. */
    static boolean widgetStandsIn(TrackInfo track, LyricsConfig config) {
        return demo || (menuOpen && nothingPlaying(track, config));
    }

    /**
     * Nothing is actually playing — no valid track, or (with auto-hide on) one that is not
     * playing.
     */
    private static boolean nothingPlaying(TrackInfo track, LyricsConfig config) {
        return track == null || !track.isValidTrack() || (config.autoHide && !track.isPlaying());
    }

    /** The playing track if it is valid, otherwise the demo track. */
    public static TrackInfo colourSource(TrackInfo playing) {
        return playing != null && playing.isValidTrack() ? playing : track();
    }

    /** Whether the given track is the demo track. */
    public static boolean isDemo(TrackInfo track) {
        // The key comes from the translated artist and title, so the match follows the current
        // language.
        return track != null && TrackInfo.keyOf(artist(), title()).equals(track.getTrackKey());
    }

    /** The demo lyrics for the demo track, otherwise the service's current lyrics. */
    public static Lyrics lyricsFor(TrackInfo track) {
        return isDemo(track) ? lyrics() : LyricsService.getInstance().lyrics();
    }

    /**
     * The demo track. Its position loops from when the menu was opened or the demo switched on,
     * and stays in the middle of the loop while a fixed line is shown.
     */
    public static TrackInfo track() {
        long now = System.currentTimeMillis();
        // With a fixed line the position stays at 8000 ms, mid-loop. Otherwise floorMod keeps it
        // in [0, 16000): 17000 ms after the start gives 1000.
        long position = fixedLine != null ? LINE_MS * 2 : Math.floorMod(now - startedAt, LOOP_MS);
        return new TrackInfo(
            title(),
            artist(),
            "",
            LOOP_MS,
            position,
            true,
            null,
            null,
            now
        );
    }

    /** The demo lyrics: the fixed line if one is set, otherwise the translated demo lines. */
    public static Lyrics lyrics() {
        // Read once, so a concurrent fixLine(null) cannot clear it between the check and its use.
        String line = fixedLine;
        if (line != null) {
            return Lyrics.of(TrackInfo.keyOf(artist(), title()), List.of(new LyricLine(0L, LOOP_MS, line)));
        }

        String language = Lang.activeCode();
        // Rebuilt only when the active language differs from the one last built, so each call does
        // not translate the lines again.
        if (!language.equals(lyricsLanguage)) {
            List<LyricLine> lines = new ArrayList<>();
            for (int i = 0; i < LINES; i++) {
                long start = i * LINE_MS;
                lines.add(new LyricLine(start, start + LINE_MS - GAP_MS, Lang.tr("daltador.preview.line" + (i + 1))));
            }
            demoLyrics = Lyrics.of(TrackInfo.keyOf(artist(), title()), lines);
            lyricsLanguage = language;
        }
        return demoLyrics;
    }

    private static String title() {
        return Lang.tr("daltador.preview.title");
    }

    private static String artist() {
        return Lang.tr("daltador.preview.artist");
    }

}
