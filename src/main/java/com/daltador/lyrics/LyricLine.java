package com.daltador.lyrics;

import com.daltador.util.Text;

import java.util.Objects;

/**
 * One timed line of synced lyrics, with a start and an end time in milliseconds.
 */
public final class LyricLine {

    private final long startMs;
    private final long endMs;
    private final String text;

    public LyricLine(long startMs, long endMs, String text)
    {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
    }

    public long startMs()
    {
        return startMs;
    }

    public long endMs()
    {
        return endMs;
    }

    public String text()
    {
        return text;
    }

    /** Duration in ms, never negative: an inverted pair is treated as empty. */
    public long durationMs()
    {
        return Math.max(0, endMs - startMs);
    }

    /** True while {@code positionMs} falls inside this line's time span. */
    public boolean covers(long positionMs)
    {
        return positionMs >= startMs && positionMs < endMs;
    }

    /**
     * Progress through the line as a fraction in 0..1. A zero-length line reads as fully
     * complete the instant its start is reached, rather than dividing by zero.
     */
    public float progress(long positionMs)
    {
        long span = durationMs();
        if (span <= 0) {
            return positionMs >= startMs ? 1f : 0f;
        }
        float raw = (float) (positionMs - startMs) / span;
        return Math.max(0f, Math.min(1f, raw));
    }

    /** False for a blank line, a pause in singing. */
    public boolean hasText()
    {
        return !Text.isBlank(text);
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (!(other instanceof LyricLine line)) return false;
        return startMs == line.startMs
                && endMs == line.endMs
                && Objects.equals(text, line.text);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(startMs, endMs, text);
    }

    @Override
    public String toString()
    {
        return "LyricLine[startMs=" + startMs + ", endMs=" + endMs + ", text=" + text + "]";
    }
}
