package com.daltador.gui;

import java.util.Arrays;

/**
 * Time accounting: small slots for lyric rendering to charge into. {@link #start()}/{@link #end}
 * only read the nanotime while {@code on} is set.
 */
public final class Cost {
    /**
     * Indexed by the slot constants below; the two must stay in the same order.
     */
    public static final String[] NAMES = {
            "party", "line", "glow", "outline", "letters", "sparkles"};

    public static final int PARTY = 0, LINE = 1, GLOW = 2, OUTLINE = 3, LETTERS = 4, SPARKLES = 5;

    private static final long[] SPENT = new long[NAMES.length];

    static volatile boolean on;

    private Cost() {}

    /** Opening timestamp, or 0 while not measuring - paired with {@link #end}. */
    public static long start() {
        // 0 doubles as the "not measuring" marker that end() skips.
        return on ? System.nanoTime() : 0;
    }

    public static void end(int part, long start) {
        // part must be one of the slot constants 0 to 5; any other index throws.
        if (start != 0) SPENT[part] += System.nanoTime() - start;
    }

    /** Hands over what was charged since the last call and clears the slots. */
    public static long[] take() {
        // Copied before clearing, so the caller gets the totals as they stood.
        long[] spent = SPENT.clone();
        Arrays.fill(SPENT, 0);
        return spent;
    }
}
