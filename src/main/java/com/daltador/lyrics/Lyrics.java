package com.daltador.lyrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parsed set of lyric lines, sorted by start time.
 */
public final class Lyrics {

    public static final Lyrics EMPTY = new Lyrics("", Collections.emptyList());

    private final String trackKey;
    private final List<LyricLine> lines;

    Lyrics(String trackKey, List<LyricLine> lines) {
        this.trackKey = trackKey != null ? trackKey : "";
        // Copied, so later changes to the caller's list don't reach these lines. They are not
        // sorted here: indexAt's binary search needs them already in start-time order.
        this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
    }

    public static Lyrics of(String trackKey, List<LyricLine> lines) {
        return new Lyrics(trackKey, lines);
    }

    public String trackKey() {
        return trackKey;
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    public int size() {
        return lines.size();
    }

    public List<LyricLine> lines() {
        return lines;
    }

    /**
     * The line that should be shown at the given track position, or null before the first line.
     */
    public LyricLine lineAt(long positionMs) {
        int i = indexAt(positionMs);
        return i < 0 ? null : lines.get(i);
    }

    /**
     * The line after the current one, or null after the last line.
     */
    public LyricLine lineAfter(long positionMs) {
        // Before the first line indexAt gives -1, so this returns the first line.
        int i = indexAt(positionMs) + 1;
        return i >= lines.size() ? null : lines.get(i);
    }

    /**
     * The next {@code limit} lines after the current one, in time order. Empty when
     * everything has been sung.
     */
    public List<LyricLine> linesAfter(long positionMs, int limit) {
        if (limit <= 0 || lines.isEmpty()) {
            return Collections.emptyList();
        }
        int first = indexAt(positionMs) + 1;
        if (first >= lines.size()) {
            return Collections.emptyList();
        }
        int last = Math.min(lines.size(), first + limit);
        // The result is a view of the unmodifiable list, so it cannot be changed through it.
        return Collections.unmodifiableList(lines.subList(first, last));
    }

    /**
     * Binary search for the last line whose start is at or before {@code positionMs}, or -1.
     */
    public int indexAt(long positionMs) {
        int lo = 0;
        int hi = lines.size() - 1;
        int found = -1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint right even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            if (lines.get(mid).startMs() <= positionMs) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }
}
