package com.daltador.render.effects;

import com.daltador.config.LyricsConfig;

/**
 * Line intro, outro and idle motion. Each style is a pure function from progress to alpha /
 * offset / scale, evaluated per character.
 */
public final class Motion {

    // ---- tuned constants -------------------------------------------------------------------------
    /** Distance a rising line travels in / a falling line travels out (gui pixels). */
    static final float SLIDE_DISTANCE = 12f;
    /** WORDS intro: how much larger than 1x a word starts before settling. */
    static final float POP_SCALE = 0.15f;
    /** POP starts at this fraction of full size so it visibly blooms. */
    static final float POP_START_SCALE = 0.5f;
    /** POP outro: the scale a line shrinks toward. */
    static final float SHRINK_TO = 0.6f;

    /** WAVE: how far a letter travels into / out of place (gui pixels). */
    static final float WAVE_RISE = 8f;
    /** WAVE: share of the window across which the letters' starts are staggered - the rest of the
     *  time is each letter's own move, with the rightmost letter moving last. */
    static final float WAVE_STAGGER_SHARE = 0.6f;

    /** DRIFT: how far a letter drifts sideways on its way out (gui pixels). */
    static final float DRIFT_DISTANCE = 18f;
    /** DRIFT: how far a letter rises on its way out (gui pixels). */
    static final float DRIFT_RISE = 6f;

    // ---- intro / outro durations (ms) ------------------------------------------------------------
    /** Typewriter typing time per character (divided by the configured speed)... */
    private static final long MS_PER_CHAR_TYPE = 35;
    /** ...and deletion time per character (deletion reads faster than typing) */
    private static final long MS_PER_CHAR_DELETE = 18;
    /** Typewriter window shares: sequential typing / deleting caps, and the synced shares. */
    private static final double TYPE_WINDOW_SHARE = 0.45;
    private static final double DELETE_WINDOW_SHARE = 0.30;
    private static final double SYNC_TYPE_SHARE = 0.8;
    private static final double SYNC_DELETE_SHARE = 0.15;
    /** Intro window share. */
    private static final double INTRO_WINDOW_SHARE = 0.35;
    /** Outro window share. */
    private static final double OUTRO_WINDOW_SHARE = 0.3;
    private static final long MAX_INTRO_MS = 600;
    private static final long MAX_OUTRO_MS = 500;
    /** WAVE rolls in a bit slower than the plain styles. */
    private static final long MAX_WAVE_INTRO_MS = 900;
    /** DRIFT gets a longer outro so a letter has time to wander off. */
    private static final long MAX_DRIFT_OUTRO_MS = 800;

    // ---- idle-style periods (ms, scaled by the configured speed) ---------------------------------
    private static final double WAVE_PERIOD_MS = 1600;
    private static final double BOUNCE_PERIOD_MS = 1400;
    private static final double SHAKE_STEP_MS = 45;
    private static final double PULSE_PERIOD_MS = 1100;
    private static final double FLOAT_PERIOD_MS = 2600;
    private static final double SWAY_PERIOD_MS = 2400;
    /** WAVE: phase shift between neighbouring letters (radians per pixel of line x). */
    private static final double WAVE_PHASE_PER_PIXEL = 0.09;
    /** BOUNCE: delay between neighbouring letters as a fraction of the period, per pixel of x. */
    private static final double BOUNCE_DELAY_PER_PIXEL = 0.012;
    /** BOUNCE: fraction of one period spent in the air (the rest on the ground). */
    private static final double BOUNCE_AIR_SHARE = 0.22;
    private static final float WAVE_HEIGHT = 2.2f;
    private static final float BOUNCE_HEIGHT = 3.5f;
    private static final float SHAKE_SIZE = 1.4f;
    private static final float PULSE_SIZE = 0.06f;
    private static final float FLOAT_HEIGHT = 3f;
    private static final float SWAY_DEGREES = 3f;

    private Motion() {
    }

    // ---- per-letter transform accumulator --------------------------------------------------------

    static final class State {
        boolean visible;
        float alpha;
        float dx, dy;
        float introScale, outroScale;

        /**
         * Identity transform. Styles only multiply and add onto these values, so skipping a reset
         * carries the last letter's transform into the next.
         */
        void reset() {
            visible = true;
            alpha = 1f;
            dx = dy = 0f;
            introScale = 1f;
            outroScale = 1f;
        }
    }

    /** Intro animation length for a style within a window. */
    static long introMs(String style, long pause) {
        // E.g. pause 1000 gives 350 ms; pause 4000 gives 1400, capped at 600 (900 for WAVE and
        // WAVE_DOWN).
        long cap = ("WAVE".equals(style) || "WAVE_DOWN".equals(style)) ? MAX_WAVE_INTRO_MS : MAX_INTRO_MS;
        return Math.min(cap, (long) (pause * INTRO_WINDOW_SHARE));
    }

    /** Outro animation length for a style within a window. */
    static long outroMs(String style, long pause) {
        // E.g. pause 1000 gives 300 ms; long windows cap at 500, or 800 for DRIFT.
        long cap = "DRIFT".equals(style) ? MAX_DRIFT_OUTRO_MS : MAX_OUTRO_MS;
        return Math.min(cap, (long) (pause * OUTRO_WINDOW_SHARE));
    }

    /** How long typewriter typing takes for a line of {@code letters} characters within a window. */
    static long typeMs(LyricsConfig config, int letters, long introMs) {
        // Speed is not applied in sync mode: a 600 ms intro gives 480 ms of typing.
        if (config.typewriterSync) {
            // One shared share of the window regardless of line length.
            return (long) (introMs * SYNC_TYPE_SHARE);
        }
        // Otherwise keystrokes stream (35 ms/char, divided by the configured speed), capped so a
        // long line can't overrun its share of the window.
        double speed = Math.max(0.25, config.typewriterSpeed);
        // Speed floors at 0.25, so a letter never takes over 140 ms. E.g. 20 letters at speed 1
        // need 700 ms, but a 600 ms intro caps them at 270.
        return Math.min((long) (letters * MS_PER_CHAR_TYPE / speed), (long) (introMs * TYPE_WINDOW_SHARE));
    }

    /** How long typewriter deletion takes for a line of {@code letters} characters within a window. */
    static long deleteMs(LyricsConfig config, int letters, long outroMs) {
        // Sync deletion ignores the speed: 20 letters need 360 ms, capped at 75 in a 500 ms outro.
        if (config.typewriterSync) {
            // 18 ms per letter, capped at a small share of the window.
            return Math.min(letters * MS_PER_CHAR_DELETE, (long) (outroMs * SYNC_DELETE_SHARE));
        }
        // E.g. 20 letters at speed 1 need 360 ms, capped at 150 in a 500 ms outro.
        double speed = Math.max(0.25, config.typewriterSpeed);
        return Math.min((long) (letters * MS_PER_CHAR_DELETE / speed), (long) (outroMs * DELETE_WINDOW_SHARE));
    }

    // ---- scripted styles -------------------------------------------------------------------------

    /**
     * Apply an intro style. {@code t} is ms since the window opened, {@code introMs} its length;
     * the char/word indices drive the word-cascade, wave and typewriter styles; {@code curve} is
     * the timing curve (ease-out when null). Progress is {@code t / introMs} clamped - a window
     * already elapsed paints fully in.
     */
    static void intro(String style, State v, long t, long introMs, long typeMs,
                      int charIndex, int letters, int wordIndex, int words, float[] curve) {
        if ("NONE".equals(style)) {
            return;
        }
        if ("TYPEWRITER".equals(style)) {
            // While typing, letters past the cursor stay hidden.
            if (typeMs > 0 && t < typeMs) {
                float typed = curve != null ? clamp01(bezier(curve, (float) t / typeMs)) : (float) t / typeMs;
                // Truncation reveals a letter only once the cursor has fully passed it: 10 letters
                // at 35% typed shows indices 0..2. At t = 0 all are hidden; from typeMs on, or
                // when typeMs is 0, all show.
                if (charIndex >= (int) (letters * typed)) {
                    v.visible = false;
                }
            }
            return;
        }
        // A zero-length intro counts as complete, so the line paints fully in at once.
        float raw = introMs > 0 ? clamp01((float) t / introMs) : 1f;
        // With a curve, p may overshoot, so offsets and scale can carry past their rest spot.
        float p = curve != null ? bezier(curve, raw) : easeOut(raw); // a timing curve may overshoot;
        float shown = clamp01(p);                                    // alpha uses the clamped value
        switch (style) {
            case "FADE" -> v.alpha *= shown;
            case "RISE" -> {
                v.alpha *= shown;
                v.dy += SLIDE_DISTANCE * (1f - p);        // from SLIDE_DISTANCE below
            }
            case "POP" -> {
                v.alpha *= shown;
                // Without a curve, backOut runs 0 to 1 with a peak near 1.10 at about 58%
                // progress, so the scale goes 0.5, then about 1.05, then 1.
                v.introScale *= POP_START_SCALE + (1f - POP_START_SCALE) * (curve != null ? p : backOut(raw));
            }
            case "WORDS" -> {
                // At least one word always shows, even at zero progress. E.g. 4 words at 30% gives
                // ceil(1.2) = 2 words.
                int visible = Math.max(1, (int) Math.ceil(words * shown));
                if (wordIndex >= visible) {
                    v.visible = false;
                }
                v.alpha *= shown;
                v.introScale *= 1f + POP_SCALE * (1f - p); // starts 15% large then settles
            }
            case "WAVE" -> {
                // Each letter staggered by position rolls in from below, overshooting its rest
                // spot before settling.
                float lp = letterProgress(raw, charIndex, letters);
                v.alpha *= curve != null ? clamp01(bezier(curve, lp)) : easeOut(lp);
                float back = curve != null ? bezier(curve, lp) : backOut(lp);
                // y grows downward: the letter starts WAVE_RISE below rest, overshoots about 0.8
                // px above it (10% of 8), then settles.
                v.dy += WAVE_RISE * (1f - back);
            }
            case "WAVE_DOWN" -> {
                float lp = letterProgress(raw, charIndex, letters);
                v.alpha *= curve != null ? clamp01(bezier(curve, lp)) : easeOut(lp);
                float back = curve != null ? bezier(curve, lp) : backOut(lp);
                // Mirror of WAVE: starts above rest and overshoots below.
                v.dy -= WAVE_RISE * (1f - back);
            }
            default -> {
                v.alpha *= shown; // any other style comes in from above
                // Negative dy is up, so the line settles downward from above.
                v.dy -= SLIDE_DISTANCE * (1f - p);
            }
        }
    }

    /**
     * Apply an outro style. {@code left} is ms until the window closes, {@code outroMs} the
     * animation length; the typewriter style deletes here. {@code curve} replaces the default
     * ease-in.
     */
    static void outro(String style, State v, long left, long outroMs, long deleteMs,
                      int charIndex, int letters, int wordIndex, int words, float[] curve) {
        if ("NONE".equals(style)) {
            return;
        }
        if ("TYPEWRITER".equals(style)) {
            // While deleting, letters past the shrinking cursor are hidden.
            if (deleteMs > 0 && left < deleteMs) {
                // With a curve, the curve eases the elapsed share of the deletion, which is then
                // flipped back to the share kept.
                float kept = curve != null ? 1f - clamp01(bezier(curve, 1f - (float) left / deleteMs))
                        : (float) left / deleteMs;
                // Ceil keeps a letter until the cursor fully passes it: 10 letters with 31% kept
                // shows 4. The line only empties when kept reaches 0.
                if (charIndex >= (int) Math.ceil(letters * kept)) {
                    v.visible = false;
                }
            }
            return;
        }
        // Before the outro starts (left above outroMs) progress clamps to 0. A zero-length outro
        // never starts, so the line stays fully shown.
        float raw = outroMs > 0 ? clamp01((float) (outroMs - left) / outroMs) : 0f;
        float p = curve != null ? bezier(curve, raw) : easeIn(raw);
        float gone = clamp01(p);
        switch (style) {
            case "FADE" -> v.alpha *= 1f - gone;
            case "RISE" -> {
                v.alpha *= 1f - gone;
                v.dy -= SLIDE_DISTANCE * p;               // up and out
            }
            case "POP" -> {
                v.alpha *= 1f - gone;
                v.outroScale *= 1f - (1f - SHRINK_TO) * p; // shrinks toward SHRINK_TO
            }
            case "WORDS" -> {
                // Word cascade: the trailing words disappear first.
                int visible = (int) Math.ceil(words * (1f - (curve != null ? gone : raw)));
                if (wordIndex >= visible) {
                    v.visible = false;
                }
                // Alpha only drops to half; hiding the trailing words does the disappearing.
                v.alpha *= 1f - gone * 0.5f;
            }
            case "WAVE" -> {
                // Letters leave staggered by position, rising and fading.
                float lp = letterProgress(raw, charIndex, letters);
                float q = curve != null ? bezier(curve, lp) : easeIn(lp);
                v.alpha *= 1f - clamp01(q);
                v.dy -= WAVE_RISE * q;
            }
            case "WAVE_DOWN" -> {
                float lp = letterProgress(raw, charIndex, letters);
                float q = curve != null ? bezier(curve, lp) : easeIn(lp);
                v.alpha *= 1f - clamp01(q);
                v.dy += WAVE_RISE * q;
            }
            case "DRIFT" -> {
                // Each letter, staggered by position, fades while drifting right and up by its own
                // stable random amounts (seeded per letter).
                float lp = letterProgress(raw, charIndex, letters);
                float q = curve != null ? bezier(curve, lp) : easeIn(lp);
                // Without a curve alpha fades on ease-out while the motion runs on ease-in, so a
                // letter is mostly faded before it moves far.
                v.alpha *= 1f - (curve != null ? clamp01(q) : easeOut(lp));
                // Bucket 0 fixes each letter's amounts for the whole outro: sideways 12.6 to 23.4
                // px, up 2.4 to 9.6 px.
                v.dx += DRIFT_DISTANCE * q * (0.7f + 0.6f * noise(charIndex, 0, 3));
                v.dy -= DRIFT_RISE * q * (0.4f + 1.2f * noise(charIndex, 0, 4));
            }
            default -> {
                v.alpha *= 1f - gone;
                v.dy += SLIDE_DISTANCE * p;               // down and out
            }
        }
    }

    /**
     * This letter's 0..1 progress inside a staggered window: every letter spends the same span,
     * the starts spread across the window so the rightmost letter starts last.
     */
    static float letterProgress(float progress, int charIndex, int letters) {
        float span = 1f - WAVE_STAGGER_SHARE;
        // Starts spread evenly over 0..0.6, so the last letter finishes exactly at progress 1.
        // E.g. 5 letters start at 0, 0.15, 0.3, 0.45, 0.6. A one-letter line starts at 0 and
        // finishes at 0.4.
        float start = letters > 1 ? WAVE_STAGGER_SHARE * charIndex / (letters - 1) : 0f;
        return clamp01((progress - start) / span);
    }

    // ---- easing ----------------------------------------------------------------------------------

    /** Ease-out cubic - the default timing for the intros. */
    static float easeOut(float t) {
        float u = 1f - t;
        // Half progress gives 0.875.
        return 1f - u * u * u;
    }

    /** Ease-in cubic - accelerating, the default timing for the outros. */
    static float easeIn(float t) {
        // Half progress gives 0.125.
        return t * t * t;
    }

    // ---- idle styles ----------------------------------------------------------------------------

    /**
     * Per-letter idle offsets (WAVE and BOUNCE ripple along the line by the letter's screen x).
     * Magnitudes scale by the configured strength; speed scales the rate.
     */
    static void idleLetter(String idle, State v, long now, float speed, float strength,
                           int charIndex, float screenX) {
        // Cast to double before multiplying: a long times a float is computed in float, which
        // cannot keep large millisecond counts exact.
        double t = (double) now * speed;
        switch (idle) {
            case "WAVE" -> {
                // A sine crest rolling left to right along the line - phase offset by x.
                double phase = 2 * Math.PI * (t / WAVE_PERIOD_MS) - screenX * WAVE_PHASE_PER_PIXEL;
                // The wavelength along the line is 2π / 0.09, about 70 px. Letters that far apart
                // move together.
                v.dy += (float) Math.sin(phase) * WAVE_HEIGHT * strength;
            }
            case "BOUNCE" -> {
                // Each letter is "in the air" for a fraction of the period, staggered by x so the
                // bounces chase each other instead of moving in lockstep.
                double phase = t / BOUNCE_PERIOD_MS - screenX * BOUNCE_DELAY_PER_PIXEL;
                // Math.floor, not a cast, keeps cycle in 0..1 when the x delay makes phase
                // negative. A cast would give negative cycles, and those pass the air test below.
                double cycle = phase - Math.floor(phase); // 0..1 within the period
                if (cycle < BOUNCE_AIR_SHARE) {
                    // half a sine arch over the air time (y-down, so a negative dy lifts the glyph)
                    v.dy -= (float) Math.sin(cycle / BOUNCE_AIR_SHARE * Math.PI) * BOUNCE_HEIGHT * strength;
                }
            }
            case "SHAKE" -> {
                // Jitter with one stable offset per time step, so the shake doesn't depend on the
                // frame rate.
                long step = (long) (t / SHAKE_STEP_MS);
                float nx = noise(charIndex, step, 1) - 0.5f;
                float ny = noise(charIndex, step, 2) - 0.5f;
                v.dx += nx * SHAKE_SIZE * strength;
                v.dy += ny * SHAKE_SIZE * strength;
            }
            default -> {
            }
        }
    }

    /** IDLE PULSE: the line's uniform size breathing, {@code 1.0 +/- 0.06 * strength} over the
     *  style period. */
    static float idleScale(String idle, long now, float speed, float strength) {
        if (!"PULSE".equals(idle)) {
            return 1f;
        }
        double phase = 2 * Math.PI * ((double) now * speed) / PULSE_PERIOD_MS;
        // Strength 1 gives 0.94 to 1.06.
        return 1f + (float) Math.sin(phase) * PULSE_SIZE * strength;
    }

    /** IDLE FLOAT: the line's whole rise/fall in gui pixels over a gentle period. */
    static float idleLift(String idle, long now, float speed, float strength) {
        if (!"FLOAT".equals(idle)) {
            return 0f;
        }
        double phase = 2 * Math.PI * ((double) now * speed) / FLOAT_PERIOD_MS;
        // ±3 px at strength 1, one cycle per 2.6 s at speed 1.
        return (float) Math.sin(phase) * FLOAT_HEIGHT * strength;
    }

    /** IDLE SWAY: the line's rock in degrees over a slow period. */
    static float idleRotation(String idle, long now, float speed, float strength) {
        if (!"SWAY".equals(idle)) {
            return 0f;
        }
        double phase = 2 * Math.PI * ((double) now * speed) / SWAY_PERIOD_MS;
        return (float) Math.sin(phase) * SWAY_DEGREES * strength;
    }

    /**
     * Deterministic per-(char, bucket) noise in 0..1: hashes the letter and a time bucket so a
     * jittering glyph holds one offset per bucket instead of flickering every frame.
     */
    private static float noise(int charIndex, long bucket, int salt) {
        // The same inputs always give the same value, in [0, 1) and never 1. The salt separates
        // independent draws for one letter and bucket.
        long h = charIndex * 0x9e3779b97f4a7c15L ^ bucket * 0xc2b2ae3d27d4eb4fL ^ salt * 0x165667b19e3779f9L;
        h ^= h >>> 31;
        h *= 0xbf58476d1ce4e5b9L;
        h ^= h >>> 29;
        return (h >>> 40) / 16777216f; // 24 bits -> 0..1
    }

    // ---- curve easing ----------------------------------------------------------------------------

    /** Back-ease-out cubic: overshoots past 1 and settles at 1. */
    static float backOut(float t) {
        float overshoot = 1.70158f;
        float u = t - 1f;
        // backOut(0) = 0 and backOut(1) = 1; in between it peaks near 1.10 at t ≈ 0.58.
        return 1f + (overshoot + 1f) * u * u * u + overshoot * u * u;
    }

    static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    // ---- bezier timing interpolation -------------------------------------------------------------

    /**
     * cubic-bezier(x1,y1,x2,y2) easing (anchors 0,0 and 1,1) - returns the progress for linear
     * time {@code x}. Newton on the x-axis polynomial, bisection fallback; x outside 0..1 clamps.
     */
    public static float bezier(float[] c, float x) {
        x = clamp01(x);
        // Endpoints return as-is, so the curve always starts at 0 and ends at 1 whatever the
        // control points.
        if (x <= 0f || x >= 1f) {
            return x;
        }
        // c must hold at least four values: x1, y1, x2, y2.
        float x1 = c[0], y1 = c[1], x2 = c[2], y2 = c[3];
        // Newton from the guess t = x.
        float t = x;
        for (int i = 0; i < 8; i++) {
            float err = cubic(x1, x2, t) - x;
            if (Math.abs(err) < 1e-5f) {
                return cubic(y1, y2, t);
            }
            float d = bzCubicDeriv(x1, x2, t);
            // A near-flat slope would blow up the Newton step, so bisection takes over.
            if (Math.abs(d) < 1e-6f) {
                break;
            }
            t -= err / d;
        }
        // Bisection fallback (x is monotonic over 0..1 for in-range control points).
        float lo = 0f, hi = 1f;
        // Restarts from x, dropping where Newton ended, which may lie outside 0..1.
        t = x;
        // Narrows [lo, hi] toward the t whose x matches. After 30 steps the last t is used even if
        // the tolerance was not met.
        for (int i = 0; i < 30; i++) {
            float curveX = cubic(x1, x2, t);
            if (Math.abs(curveX - x) < 1e-5f) {
                break;
            }
            if (curveX < x) {
                lo = t;
            } else {
                hi = t;
            }
            t = (lo + hi) / 2f;
        }
        return cubic(y1, y2, t);
    }

    /** One cubic-bezier polynomial: anchors 0 and 1, control points a and b at parameter t. */
    public static float cubic(float a, float b, float t) {
        float u = 1f - t;
        return 3f * u * u * t * a + 3f * u * t * t * b + t * t * t;
    }

    private static float bzCubicDeriv(float a, float b, float t) {
        float u = 1f - t;
        // Derivative of cubic with respect to t; Newton divides by it.
        return 3f * u * u * a + 6f * u * t * (b - a) + 3f * t * t * (1f - b);
    }

}
