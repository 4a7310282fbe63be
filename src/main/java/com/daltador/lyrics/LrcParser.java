package com.daltador.lyrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns LRC text into {@link Lyrics}: timed lines only, in time order, each ending where the
 * next one starts.
 */
public final class LrcParser {

    /** One time stamp at the start of the rest of a line: [mm:ss], [mm:ss.x], [mm:ss.xx] or [mm:ss.xxx]. */
    private static final Pattern STAMP = Pattern.compile("^\\s*\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    /** How long the last line stays, as nothing follows it. */
    static final long LAST_LINE_MS = 5_000L;

    private LrcParser() {
    }

    /** Never null: text without timed lines gives empty lyrics. */
    public static Lyrics parse(String trackKey, String lrc) {
        if (lrc == null) {
            return Lyrics.of(trackKey, new ArrayList<>());
        }
        List<long[]> starts = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (String raw : lrc.split("\\r?\\n|\\r")) {
            // Several stamps before one text: the line is sung at each of those times.
            List<Long> times = new ArrayList<>();
            String rest = raw;
            Matcher m;
            while ((m = STAMP.matcher(rest)).find()) {
                times.add(millis(m));
                rest = rest.substring(m.end());
            }
            String text = rest.trim();
            for (long t : times) {
                starts.add(new long[]{t, texts.size()});
                texts.add(text);
            }
        }
        // Sorted by time; lines at the same time keep their order in the text (the sort is stable).
        starts.sort(Comparator.comparingLong(s -> s[0]));
        List<LyricLine> lines = new ArrayList<>(starts.size());
        for (int i = 0; i < starts.size(); i++) {
            long start = starts.get(i)[0];
            long end = i + 1 < starts.size() ? starts.get(i + 1)[0] : start + LAST_LINE_MS;
            lines.add(new LyricLine(start, end, texts.get((int) starts.get(i)[1])));
        }
        return Lyrics.of(trackKey, lines);
    }

    private static long millis(Matcher m) {
        long ms = (Long.parseLong(m.group(1)) * 60L + Long.parseLong(m.group(2))) * 1000L;
        String fraction = m.group(3);
        if (fraction != null) {
            // ".5" is 500 ms, ".25" is 250 ms, ".250" is 250 ms.
            ms += Long.parseLong((fraction + "00").substring(0, 3));
        }
        return ms;
    }
}
