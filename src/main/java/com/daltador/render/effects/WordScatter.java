package com.daltador.render.effects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Lays words out in a few arrangements: words can sit straight and even, or drift – slightly
 * bigger or smaller, even tipped, with the small words riding the bigger ones.
 *
 * <ul>
 *   <li>{@link #place} – a big first word over flowing rows, plain or drifting.
 *   <li>{@link #stack} – the little words riding the big ones.
 *   <li>{@link #around} – packed around the first word.
 *   <li>{@link #scatter} – random positions in a floating cloud.
 * </ul>
 */
final class WordScatter {
    private WordScatter() {}

    /** One laid-out word: position of its top-left corner, final size, rotation and depth. */
    record Placed(float x, float y, float width, float height, float scale, float rotation, float z) {
        Placed(float x, float y, float width, float height, float scale, float rotation) {
            this(x, y, width, height, scale, rotation, 0f);
        }

        float centerX() {
            return x + width / 2f;
        }

        float centerY() {
            return y + height / 2f;
        }
    }

    private static final float FIRST_SCALE = 1.8f;
    private static final float SMALL_MIN = 0.85f, SMALL_MAX = 1.1f;
    private static final float WORD_GAP = 4f, ROW_GAP = 2f, JITTER_X = 2f, JITTER_Y = 1.5f, MAX_TILT = 5f;

    /** Words that read small: articles, pronouns and helping words. */
    private static final Set<String> LITTLE = new HashSet<>(Arrays.asList(
            "the", "and", "you", "your", "got", "was", "for", "but", "not", "are", "his", "her",
            "its", "our", "i'm", "im", "i'll", "i'd", "ain't", "can", "all", "too", "yeah", "they",
            "she", "him", "them", "this", "from", "that's", "it's", "don't",
            // Turkish little words
            "bir", "ve", "ile", "çok", "için", "gibi", "daha", "her", "şu", "ben", "sen", "biz",
            "siz", "onlar", "beni", "seni", "bana", "sana"));

    private static final float SCATTER_WIDTH = 2f;        // area width as a multiple of the row width
    private static final float SCATTER_MIN_WIDTH = 200f;  // smallest base width of the area
    private static final float SCATTER_ROWS = 4.5f;      // area height as a multiple of the glyph height
    private static final float SCATTER_MIN_SCALE = 0.9f, SCATTER_MAX_SCALE = 1.9f;
    private static final float SCATTER_TILT = 12f;        // degrees, at full variety
    private static final float SCATTER_GAP = 4f;          // clearance kept around words
    private static final int SCATTER_TRIES = 40;            // spots tried per word
    private static final float SCATTER_DEPTH = 45f;       // z range at full spread
    private static final float SCATTER_NEAR_SHARE = 0.25f; // share of the z range in front of the words
    private static final float SCATTER_SMALLEST = 0.5f;  // smallest word scale
    private static final float HOLE_HALF_WIDTH = 24f, HOLE_HEIGHT = 72f, HOLE_WEIGHT = 20f;
    // Area size factors in clear-middle mode
    private static final float AROUND_TALLER = 1.2f, AROUND_WIDER = 0.9f;

    /**
     * Lays out {@code widths} (word widths at scale 1, at one glyph height) into rows no wider
     * than {@code maxWidth}: a big word on top, flowing rows below. With {@code tilted} every word
     * gets a random size, tilt and jitter; otherwise they stand straight and even.
     */
    static List<Placed> place(float[] widths, float maxWidth, float glyphHeight, boolean tilted, long seed) {
        // The number of rng draws depends on the layout, so any change in draw order or count
        // changes every layout made from the same seed.
        Random rng = new Random(seed);
        List<Placed> out = new ArrayList<>();
        if (widths.length == 0) return out;

        float w1 = widths[0] * FIRST_SCALE, h1 = glyphHeight * FIRST_SCALE;
        out.add(new Placed(-w1 / 2f, 0f, w1, h1, FIRST_SCALE, 0f));
        float top = h1 + ROW_GAP;

        // The row loop advances i at least once per row, because the first word of a row is always
        // taken even when it is wider than maxWidth. So the outer loop always ends.
        for (int i = 1; i < widths.length; ) {
            List<Placed> row = new ArrayList<>();
            float rowWidth = 0f, rowHeight = 0f;

            while (i < widths.length) {
                // The scale is drawn before the fit check. A word that does not fit draws a fresh
                // scale when it opens the next row.
                float s = tilted ? SMALL_MIN + rng.nextFloat() * (SMALL_MAX - SMALL_MIN) : 1f;
                float w = widths[i] * s, h = glyphHeight * s;
                float next = row.isEmpty() ? w : rowWidth + WORD_GAP + w;
                if (!row.isEmpty() && next > maxWidth) break;
                float x = row.isEmpty() ? 0f : rowWidth + WORD_GAP;
                float rot = tilted ? (rng.nextFloat() * 2f - 1f) * MAX_TILT : 0f;
                row.add(new Placed(x, 0f, w, h, s, rot));
                rowWidth = next;
                rowHeight = Math.max(rowHeight, h);
                i++;
            }

            // Row x values are built from 0, then shifted by half the row width. This centres
            // every row on x = 0, like the first word.
            float leftX = -rowWidth / 2f;
            for (Placed p : row) {
                float jx = tilted ? (rng.nextFloat() * 2f - 1f) * JITTER_X : 0f;
                float jy = tilted ? (rng.nextFloat() * 2f - 1f) * JITTER_Y : 0f;
                // Each word is centred vertically in its row. For example, with rowHeight 11 and a
                // word height of 9, the word sits 1 below the row top, plus the jitter.
                float y = top + (rowHeight - p.height()) / 2f + jy;
                out.add(new Placed(leftX + p.x() + jx, y, p.width(), p.height(), p.scale(), p.rotation()));
            }
            top += rowHeight + ROW_GAP;
        }
        return out;
    }

    // ---- stack: small words riding the big ones ----

    private static final float STACK_GAP = 3f, STACK_ROW_GAP = 0.5f;
    // Scales: little words small, most others normal, some big.
    private static final float STACK_SMALL = 0.62f, STACK_SMALL_SPREAD = 0.12f;
    private static final float STACK_NORMAL = 0.95f, STACK_NORMAL_SPREAD = 0.30f;
    private static final float STACK_BIG = 1.75f, STACK_BIG_SPREAD = 0.45f;
    private static final float STACK_LITTLE_KEPT = 0.20f;  // share of little words that are not shrunk
    private static final float STACK_CLAUSE_BIG = 0.9f, STACK_RANDOM_BIG = 0.30f;
    private static final float STACK_ASPECT = 2.2f;
    /** How much a row is pushed off-centre, as a fraction of the free horizontal slack. */
    private static final float STACK_NUDGE = 0.6f;
    /**
     * Lays out {@code widths} in rows: little words shrink, and two little words in a row share
     * one column, one above the other. Rows are centred and nudged off-centre by a random part of
     * the free width. The row width is capped so the block comes out about
     * {@code STACK_ASPECT} times as wide as tall.
     */
    static List<Placed> stack(String[] words, float[] widths, float maxWidth, float glyphHeight, long seed) {
        Random rng = new Random(seed);
        int n = widths.length;
        List<Placed> out = new ArrayList<>();
        if (n == 0) return out;

        boolean[] isLittle = new boolean[n];
        float[] scale = sizes(words, widths, rng, isLittle);

        // Two little words in a row share one column, one above the other.
        List<int[]> groups = new ArrayList<>();
        for (int i = 0; i < n; ) {
            // Array initialisers evaluate left to right, so this gives {i, i+1} and advances i by
            // 2. A run of three little words becomes one pair and one single.
            if (isLittle[i] && i + 1 < n && isLittle[i + 1]) groups.add(new int[]{i++, i++});
            else groups.add(new int[]{i++});
        }

        // Cap the row width so the block comes out about STACK_ASPECT times as wide as tall.
        float area = 0f, maxGroupW = 0f;
        for (int[] g : groups) {
            float gw = 0f, gh = 0f;
            for (int k : g) { gw = Math.max(gw, widths[k] * scale[k]); gh += glyphHeight * scale[k]; }
            area += (gw + STACK_GAP) * gh;
            maxGroupW = Math.max(maxGroupW, gw);
        }
        // Rows always fit the widest group, and are never wider than the caller's maxWidth unless
        // that group needs it. For an area of 1000, sqrt(1000 * 2.2) ≈ 46.9. The capped value also
        // sets the slack below.
        maxWidth = Math.max(maxGroupW, Math.min(maxWidth, (float) Math.sqrt(area * STACK_ASPECT)));

        float[] left = new float[n], top = new float[n];
        float y = 0f;
        for (int gi = 0; gi < groups.size(); ) {
            List<int[]> row = new ArrayList<>();
            float rowW = 0f, rowH = 0f;
            while (gi < groups.size()) {
                int[] g = groups.get(gi);
                float gw = 0f, gh = 0f;
                for (int k : g) { gw = Math.max(gw, widths[k] * scale[k]); gh += glyphHeight * scale[k]; }
                // The gap grows with the group's height, capped at 1.5 gaps. For example, a pair
                // at scales 0.62 and 0.7 gives 3 * 1.32 ≈ 3.96.
                float gap = STACK_GAP * Math.min(1.5f, gh / glyphHeight);
                float next = row.isEmpty() ? gw : rowW + gap + gw;
                if (!row.isEmpty() && next > maxWidth) break;
                float x = row.isEmpty() ? 0f : rowW + gap;
                // This x is relative to the row start. The row's start offset is added once the
                // row is complete.
                for (int k : g) left[k] = x;
                row.add(g);
                rowW = next;
                rowH = Math.max(rowH, gh);
                gi++;
            }
            // Centred row, nudged randomly within part of the free width.
            float slack = (rng.nextFloat() * 2f - 1f) * STACK_NUDGE * Math.max(0f, maxWidth - rowW) / 2f;
            float start = -rowW / 2f + slack;
            for (int[] g : row) {
                // Bottom aligned: each group ends on the row's bottom line.
                float groupH = 0f;
                for (int k : g) groupH += glyphHeight * scale[k];
                // The first word of a pair sits on top and the second ends on the row's bottom
                // line.
                float yk = y + rowH - groupH;
                for (int k : g) {
                    left[k] += start;
                    top[k] = yk;
                    yk += glyphHeight * scale[k];
                }
            }
            y += rowH + STACK_ROW_GAP;
        }
        for (int i = 0; i < n; i++) {
            out.add(new Placed(left[i], top[i], widths[i] * scale[i], glyphHeight * scale[i], scale[i], 0f));
        }
        return out;
    }

    /**
     * Picks the word scales, shared by {@link #stack} and {@link #around}, and marks the little
     * words in {@code little}: little words small; the widest word, the last word, most clause
     * endings and a random share big; the rest normal.
     */
    private static float[] sizes(String[] words, float[] widths, Random rng, boolean[] little) {
        // words must be at least as long as widths, because words[i] is read for every width
        // index.
        int n = widths.length;
        float[] scale = new float[n];
        int heaviest = 0;
        for (int i = 0; i < n; i++) {
            // Little words are only chosen when there is more than one word. About 20% of
            // little-looking words draw at or below the kept share and stay regular-sized.
            little[i] = n > 1 && isLittle(words[i]) && rng.nextFloat() >= STACK_LITTLE_KEPT;
            // heaviest starts at 0 even if word 0 is little. A little word keeps its small scale,
            // because little is checked first below.
            if (widths[i] > widths[heaviest] && !little[i]) heaviest = i;
        }
        for (int i = 0; i < n; i++) {
            // Short-circuiting means the clause and random draws happen only when the earlier
            // terms are false. The draw count therefore varies per word.
            boolean big = n == 1 || i == heaviest || (i == n - 1 && !little[i])
                    || (!little[i] && endsClause(words[i]) && rng.nextFloat() < STACK_CLAUSE_BIG)
                    || (!little[i] && rng.nextFloat() < STACK_RANDOM_BIG);
            scale[i] = little[i] ? STACK_SMALL + rng.nextFloat() * STACK_SMALL_SPREAD
                    : big ? STACK_BIG + rng.nextFloat() * STACK_BIG_SPREAD
                    : STACK_NORMAL + rng.nextFloat() * STACK_NORMAL_SPREAD;
        }
        return scale;
    }

    // ---- around: words packed around the first one ----

    // Score per glyph-height square of bounding box growth.
    private static final float AROUND_GROWTH = 0.08f;
    // Spot scores, lower is better: spots at the previous word score by side, spots at any
    // other word score AROUND_ELSEWHERE (right, below) or a little worse (left, above).
    private static final float AROUND_DOWN = 1.0f, AROUND_BACK = 2.2f;
    private static final float AROUND_ELSEWHERE = 1.6f;
    private static final float AROUND_TOO_WIDE = 4f;     // per glyph height past the target block width
    private static final float AROUND_JITTER = 0.6f, AROUND_SLACK = 0.5f;
    /**
     * Lays out {@code widths} around the first word: every further word takes the best free spot
     * beside, below or above an already placed word. Spots at the previous word are preferred, a
     * little word right below a little word most of all; spots that grow the bounding box or make
     * it wider than a target width score worse, with some randomness. The result is centred
     * horizontally with its top edge at 0.
     */
    static List<Placed> around(String[] words, float[] widths, float maxWidth, float glyphHeight, long seed) {
        Random rng = new Random(seed);
        int n = widths.length;
        List<Placed> out = new ArrayList<>();
        if (n == 0) return out;

        boolean[] little = new boolean[n];
        float[] scale = sizes(words, widths, rng, little);
        // The first word is the centre: it is never shrunk as a little word.
        if (little[0]) { little[0] = false; scale[0] = STACK_NORMAL + rng.nextFloat() * STACK_NORMAL_SPREAD; }

        // Target width: the block about STACK_ASPECT times as wide as tall.
        float area = 0f, widest = 0f;
        for (int i = 0; i < n; i++) {
            float w = widths[i] * scale[i];
            area += (w + STACK_GAP) * glyphHeight * scale[i];
            widest = Math.max(widest, w);
        }
        // Unlike stack, the area is summed per word rather than per stacked pair.
        float targetW = Math.max(widest, Math.min(maxWidth, (float) Math.sqrt(area * STACK_ASPECT)));

        float[][] box = new float[n][];       // x, y, w, h per placed word
        float w0 = widths[0] * scale[0], h0 = glyphHeight * scale[0];
        box[0] = new float[]{-w0 / 2f, -h0 / 2f, w0, h0};
        // Box 0 is centred on the origin, so its far edges are the negated near edges.
        float minX = box[0][0], minY = box[0][1], maxX = -minX, maxY = -minY;  // the bounding box so far

        for (int i = 1; i < n; i++) {
            float w = widths[i] * scale[i], h = glyphHeight * scale[i];
            // The gap follows the larger of this word's and the previous word's scales, capped at
            // 1.5 gaps.
            float gap = STACK_GAP * Math.min(1.5f, Math.max(scale[i], scale[i - 1]));
            boolean stick = little[i] && little[i - 1];  // two little words in a row
            float[] bestBox = null;
            float bestScore = Float.MAX_VALUE;
            for (int j = 0; j < i; j++) {
                float[] b = box[j];
                boolean chain = j == i - 1;
                float right = b[0] + b[2] + gap, belowY = b[1] + b[3] + STACK_ROW_GAP;
                float aboveY = b[1] - STACK_ROW_GAP - h;
                float alignRight = b[0] + b[2] - w, centred = b[0] + (b[2] - w) / 2f;
                // Lower scores win. After the previous word, the best spot is right and
                // bottom-aligned (0). When two little words chain, directly below scores -0.4 and
                // beats even that.
                float[][] spots = {  // right, below, left and above the placed word
                        {right, b[1] + b[3] - h, chain ? 0f : AROUND_ELSEWHERE},
                        {right, b[1], chain ? 0.2f : AROUND_ELSEWHERE},
                        {b[0], belowY, chain ? (stick ? -0.4f : AROUND_DOWN) : AROUND_ELSEWHERE},
                        {alignRight, belowY, chain ? AROUND_DOWN : AROUND_ELSEWHERE},
                        {centred, belowY, chain ? 1.2f : AROUND_ELSEWHERE},
                        {b[0] - gap - w, b[1] + b[3] - h, chain ? AROUND_BACK : 2.1f},
                        {b[0] - gap - w, b[1], chain ? AROUND_BACK : 2.1f},
                        {b[0], aboveY, chain ? (stick ? 0.2f : AROUND_BACK) : 2.1f},
                        {alignRight, aboveY, chain ? AROUND_BACK : 2.1f}};
                for (float[] spot : spots) {
                    // Every spot that would crowd any placed word is skipped. If all are skipped,
                    // the fallback below applies.
                    if (touches(box, i, spot[0], spot[1], w, h)) continue;
                    float mnX = Math.min(minX, spot[0]), mnY = Math.min(minY, spot[1]);
                    float mxX = Math.max(maxX, spot[0] + w), mxY = Math.max(maxY, spot[1] + h);
                    // This is the growth in bounding-box area. For example, a growth of 2
                    // glyph-height squares adds 0.16.
                    float growth = (mxX - mnX) * (mxY - mnY) - (maxX - minX) * (maxY - minY);
                    // Widths up to 1.1 × targetW cost nothing extra. With targetW 100 and glyph
                    // 10, a width of 120 adds 4 × 10 / 10 = 4.
                    float score = spot[2] + AROUND_GROWTH * (growth / (glyphHeight * glyphHeight))
                            + rng.nextFloat() * AROUND_JITTER
                            + (mxX - mnX > targetW * 1.1f
                            ? AROUND_TOO_WIDE * (mxX - mnX - targetW * 1.1f) / glyphHeight : 0f);
                    if (score < bestScore) {
                        bestScore = score;
                        bestBox = new float[]{spot[0], spot[1], w, h};
                    }
                }
            }
            // With no free spot, the word goes below everything.
            box[i] = bestBox != null ? bestBox
                    : new float[]{minX, maxY + AROUND_SLACK, w, h};
            minX = Math.min(minX, box[i][0]);
            minY = Math.min(minY, box[i][1]);
            maxX = Math.max(maxX, box[i][0] + w);
            maxY = Math.max(maxY, box[i][1] + h);
        }

        // Centre horizontally and move the top edge to 0.
        float shiftX = -(minX + maxX) / 2f;
        for (int i = 0; i < n; i++) {
            // Subtracting minY puts the top edge at 0. shiftX centres the final bounding box.
            out.add(new Placed(box[i][0] + shiftX, box[i][1] - minY, box[i][2], box[i][3], scale[i], 0f));
        }
        return out;
    }

    /** Whether a word placed at the spot would crowd an already laid out word - 0.5pt of overlap is fine. */
    private static boolean touches(float[][] box, int placed, float x, float y, float w, float h) {
        for (int k = 0; k < placed; k++) {
            float[] b = box[k];
            // Each placed box is shrunk by 0.5 on every side. Boxes that touch or overlap by less
            // than that count as free, so a spot 0.5 below a word is accepted.
            if (x < b[0] + b[2] - AROUND_SLACK && x + w > b[0] + AROUND_SLACK
                    && y < b[1] + b[3] - AROUND_SLACK && y + h > b[1] + AROUND_SLACK) return true;
        }
        return false;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2, dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static boolean isLittle(String word) {
        String w = word.replaceAll("[^\\p{L}\\p{N}']", "").toLowerCase(Locale.ROOT);
        return w.length() <= 2 || LITTLE.contains(w);
    }

    private static boolean endsClause(String word) {
        // Only the final character is checked, so a trailing quote or bracket hides the clause
        // ending.
        return word.endsWith(",") || word.endsWith(".") || word.endsWith("!") || word.endsWith("?");
    }

    /** Height of the scatter area. */
    static float areaHeight(float glyphHeight, float scatterVariety, boolean clearMiddle) {
        // The 0.25 floor keeps the area from collapsing at low variety. For glyph 20 and variety
        // 1, the height is 20 × 4.5 × 1.9 = 171, or 205.2 in clear-middle mode.
        return glyphHeight * SCATTER_ROWS * SCATTER_MAX_SCALE * Math.max(0.25f, scatterVariety)
                * (clearMiddle ? AROUND_TALLER : 1f);
    }

    /**
     * Scatters {@code widths} (word widths at scale 1, at one glyph height) at random spots with
     * random sizes ({@code variety} sets their spread), tilts and depths. Each word tries several
     * spots and keeps the one with the least overlap, so every word lands somewhere even when
     * the cloud is too dense to fit freely. With {@code clearMiddle} a hole at the bottom centre
     * is kept clear as far as possible.
     */
    static List<Placed> scatter(float[] widths, float maxWidth, float glyphHeight, long seed,
                                float scatterVariety, float variety, boolean clearMiddle, float areaWidth,
                                float holeHalfWidth, float holeHeight) {
        Random rng = new Random(seed);
        List<Placed> out = new ArrayList<>();
        // A given width wins; otherwise the area grows with the row width and the spread.
        float width = areaWidth > 0f ? areaWidth
                : Math.max(SCATTER_MIN_WIDTH, maxWidth * SCATTER_WIDTH) * Math.max(0.25f, scatterVariety)
                * (clearMiddle ? AROUND_WIDER : 1f);
        float height = areaHeight(glyphHeight, scatterVariety, clearMiddle);
        // Depth has no floor, so at variety 0 every z is 0.
        float depth = SCATTER_DEPTH * scatterVariety;

        // Clear-middle mode keeps a hole at the bottom centre of the area.
        float halfHole = holeHalfWidth > 0f ? holeHalfWidth : HOLE_HALF_WIDTH;
        // The hole is centred on x = 0, sits on the area's bottom edge and is never taller than
        // the area.
        float holeH = Math.min(height, holeHeight > 0f ? holeHeight : HOLE_HEIGHT);
        Placed hole = clearMiddle
                ? new Placed(-halfHole, height - holeH, 2 * halfHole, holeH, 1f, 0f)
                : null;

        for (float baseWidth : widths) {
            float s = SCATTER_MIN_SCALE + rng.nextFloat(); // spread 0.9–1.9
            // With s at least 0.9, a word only shrinks by 0.1 × variety, and at variety 0 every
            // scale is 1. For a depth of 45, z ranges over -45..11.25 outside clear-middle mode.
            float scale = Math.max(SCATTER_SMALLEST, 1f + (s - 1f) * variety);
            float w = baseWidth * scale, h = glyphHeight * scale;
            float rot = (rng.nextFloat() * 2f - 1f) * SCATTER_TILT * variety;
            // Clear-middle: always behind; otherwise mostly behind, a small share in front.
            float z = clearMiddle ? -rng.nextFloat() * depth
                    : (rng.nextFloat() * (1f + SCATTER_NEAR_SHARE) - 1f) * depth;

            Placed best = null;         // the emptiest candidate seen, for when none fits free
            float bestOverlap = Float.MAX_VALUE;
            // Tries stop at the first spot with zero score. Since a finite first score beats
            // Float.MAX_VALUE, best is set before the add.
            for (int t = 0; t < SCATTER_TRIES && bestOverlap > 0f; t++) {
                // A word wider than the area is pinned to the left edge, -width/2.
                float x = -width / 2f + rng.nextFloat() * Math.max(0f, width - w);
                float y = rng.nextFloat() * Math.max(0f, height - h);
                Placed spot = new Placed(x, y, w, h, scale, rot, z);
                float score = overlap(spot, out)
                        // Overlapping the hole weighs far more than overlapping words.
                        + (hole == null ? 0f : HOLE_WEIGHT * overlap(spot, List.of(hole)));
                if (score < bestOverlap) {
                    best = spot;
                    bestOverlap = score;
                }
            }
            out.add(best);
        }
        return out;
    }

    /** Total overlap area of a candidate spot against already placed words, padded by the gap. */
    private static float overlap(Placed spot, List<Placed> placed) {
        float area = 0f;
        for (Placed p : placed) {
            // Only the candidate is padded by the gap, so words closer than 4 count as
            // overlapping. Rotation and z are ignored; only the axis-aligned boxes count.
            float ox = Math.min(spot.x() + spot.width() + SCATTER_GAP, p.x() + p.width())
                    - Math.max(spot.x() - SCATTER_GAP, p.x());
            float oy = Math.min(spot.y() + spot.height() + SCATTER_GAP, p.y() + p.height())
                    - Math.max(spot.y() - SCATTER_GAP, p.y());
            if (ox > 0 && oy > 0) area += ox * oy;
        }
        return area;
    }
}
