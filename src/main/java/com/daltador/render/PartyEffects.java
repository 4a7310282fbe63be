package com.daltador.render;

import com.daltador.config.LyricsConfig;
import com.daltador.lyrics.LyricsService;
import com.daltador.media.MediaManager;
import com.daltador.media.TrackInfo;
import com.daltador.util.Clock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Party Mode effects: a steady shower of notes and sparkles that drift upward
 * around the player, note bursts from a point, and an optional burst whenever
 * the player lands a critical hit on a living target.
 */
public final class PartyEffects {

    /** One particle, spawned once and integrated purely by its age. */
    public record Mote(Vec3 start, Vec3 velocity, long born, long life,
                       String glyph, int rgb, float size, float phase,
                       boolean burst) {

        /** Position at {@code now} — bursts slow to a stop, ambient motes drift with a gentle sway. */
        public Vec3 position(long now) {
            double t = (now - born) / 1000.0;
            // Bursts travel t - t²/(2·life), whose speed falls to zero exactly at end of life.
            // With life 2000 ms, t = 1 s gives 0.75 and t = 2 s gives 1.0, so the mote stops
            // there.
            double drop = burst ? t - t * t / (2.0 * life / 1000.0) : t; // bursts decelerate over their life
            // x and z share one sway, with z at 0.6 of the amplitude, so ambient motes sway along
            // a diagonal.
            double swirl = burst ? 0 : Math.sin(phase + t * 2.2) * 0.12;
            return start.add(velocity.x * drop + swirl, velocity.y * drop,
                    velocity.z * drop + swirl * 0.6);
        }

        /** Fade in over the first 12%, out over the last 40%. */
        public float alpha(long now) {
            float p = (float) (now - born) / life;
            float in = Math.min(1f, p / 0.12f);
            // Past its life p exceeds 1 and this goes negative, and the max below clamps it to 0.
            // Every mote created here has a life of at least 1300, so the division is never by
            // zero.
            float out = Math.min(1f, (1f - p) / 0.4f);
            return Math.max(0f, Math.min(in, out));
        }
    }

    // --- tuning ---

    /** Particles for the line-change burst. */
    public static final int LINE_BURST = 8;
    private static final int CRIT_BURST = 12;
    private static final int MAX_LIVE = 300;
    private static final double AMBIENT_PER_SECOND = 14.0;
    private static final double MIN_RADIUS = 3.0;      // blocks — spawn disc ring inner
    private static final double MAX_RADIUS = 15.0;     // blocks — spawn disc ring outer
    private static final double BELOW = -4.5;          // blocks relative to eye
    private static final double ABOVE = 6.5;

    /**
     * The first glyph is listed twice, so it is picked twice as often.
     */
    private static final String[] NOTES = {"♪", "♫", "♪"};   // ♪ ♫
    private static final String[] SPARKLES = {"✦", "✧", "•"}; // ✦ ✧ •

    private static final Random RANDOM = new Random();
    private static final List<Mote> LIVE = new ArrayList<>();
    private static long lastFrame;
    private static double owed; // fractional spawns carried between frames

    private PartyEffects() {}

    /** True when the Party Mode master switch is on. */
    public static boolean on(LyricsConfig config) {
        return config.partyMode;
    }

    /** True when Party Mode is on and line-change bursts are enabled. */
    public static boolean lineBurst(LyricsConfig config) {
        return config.partyMode && config.partyLineBurst;
    }

    /** True while any burst or ambient mote is still around to draw. */
    public static boolean hasLive() {
        return !LIVE.isEmpty();
    }

    /**
     * Advances the system one frame: expires old motes, and spawns a steady
     * trickle of ambient motes while {@code spawning} is set.
     *
     * @return the live motes, for the renderer to draw
     */
    public static List<Mote> update(LyricsConfig config, boolean spawning, Vec3 eye, long now) {
        // The first frame has dt 0, so nothing spawns on it. The 250 ms clamp keeps a long pause
        // from owing a flood, since at density 1 it owes at most 3.5 spawns.
        long dt = lastFrame == 0 ? 0 : Math.min(250, now - lastFrame);
        lastFrame = now;

        Iterator<Mote> it = LIVE.iterator();
        while (it.hasNext()) {
            Mote m = it.next();
            if (now - m.born >= m.life) it.remove();
        }
        if (!spawning) {
            // The debt is cleared so that resuming spawning starts from nothing.
            owed = 0;
            // This returns the live list itself, which later updates and bursts keep changing.
            return LIVE;
        }

        owed += (dt / 1000.0) * AMBIENT_PER_SECOND
                * Math.max(0.1f, config.partyDensity);
        while (owed >= 1.0 && LIVE.size() < MAX_LIVE) {
            owed -= 1.0;
            double angle = RANDOM.nextDouble() * Math.PI * 2;
            // The square root skews radii outward so the ring fills less densely near the player.
            // The median radius is about 3 + 12 × 0.71 ≈ 11.5 blocks.
            double radius = MIN_RADIUS + (MAX_RADIUS - MIN_RADIUS) * Math.sqrt(RANDOM.nextDouble());
            Vec3 start = eye.add(Math.cos(angle) * radius,
                    BELOW + RANDOM.nextDouble() * (ABOVE - BELOW),
                    Math.sin(angle) * radius);
            Vec3 drift = new Vec3((RANDOM.nextDouble() - 0.5) * 0.15,
                    0.35 + RANDOM.nextDouble() * 0.3,
                    (RANDOM.nextDouble() - 0.5) * 0.15);
            LIVE.add(new Mote(start, drift, now, 2600 + RANDOM.nextInt(1600),
                    glyph(config), color(), 0.8f + RANDOM.nextFloat() * 0.5f,
                    RANDOM.nextFloat() * 6.28f, false));
        }
        // When MAX_LIVE stops the loop, this cap keeps the debt from growing and being paid off
        // all at once later.
        owed = Math.min(owed, 1.0); // never bank more than one spawn
        return LIVE;
    }

    /** Bursts {@code count} motes from a point — a line change, or a crit. */
    public static void burst(Vec3 center, int count) {
        long now = Clock.millis();
        // The live cap can cut a burst short.
        for (int i = 0; i < count && LIVE.size() < MAX_LIVE; i++) {
            // Angles are evenly spread around the circle, plus up to 0.5 rad of jitter. A count of
            // 0 skips the loop, so no division by zero occurs.
            double angle = Math.PI * 2 * i / count + RANDOM.nextDouble() * 0.5;
            double speed = 0.9 + RANDOM.nextDouble() * 0.6;
            Vec3 v = new Vec3(Math.cos(angle) * speed,
                    0.6 + RANDOM.nextDouble() * 0.8,
                    Math.sin(angle) * speed);
            LIVE.add(new Mote(center, v, now, 1300 + RANDOM.nextInt(700),
                    NOTES[RANDOM.nextInt(NOTES.length)], color(),
                    0.7f + RANDOM.nextFloat() * 0.4f, 0, true));
        }
    }

    /**
     * Fires a crit burst on a living target when the attack looks like a
     * jump-crit: nearly full charge, falling, not on the ground, climbable or
     * in water, not a passenger and not sprinting.
     */
    public static void onAttack(Player player, Entity target) {
        LyricsConfig config = LyricsConfig.getInstance();
        if (!config.partyCritBurst || !(target instanceof LivingEntity)) return;
        if (!critsNow(config)) return;
        boolean crit = player.getAttackStrengthScale(0.5f) > 0.9f
                && player.fallDistance > 0
                && !player.onGround() && !player.onClimbable() && !player.isInWater()
                && !player.isPassenger() && !player.isSprinting();
        // The burst starts at 0.6 of the target's height.
        if (crit) burst(target.position().add(0, target.getBbHeight() * 0.6, 0), CRIT_BURST);
    }

    /** Whether hits should be celebrating right now, by the crit rule setting. */
    private static boolean critsNow(LyricsConfig config) {
        if ("ALWAYS".equals(config.partyCritWhen)) return true;
        TrackInfo track = MediaManager.getInstance().getCurrentTrack();
        boolean active = track != null && track.isValidTrack() && track.isPlaying();
        if (!active) return false;
        // Any setting other than ALWAYS needs a playing valid track. LYRICS also needs lyrics to
        // be loaded.
        return !"LYRICS".equals(config.partyCritWhen)
                || !LyricsService.getInstance().lyrics().isEmpty();
    }

    private static String glyph(LyricsConfig config) {
        // A null setting and any unrecognised value both fall through to the even mix.
        switch (config.partyEffects == null ? "BOTH" : config.partyEffects.toUpperCase(Locale.ROOT)) {
            case "NOTES": return NOTES[RANDOM.nextInt(NOTES.length)];
            case "SPARKLES": return SPARKLES[RANDOM.nextInt(SPARKLES.length)];
            default: return RANDOM.nextBoolean()
                    ? NOTES[RANDOM.nextInt(NOTES.length)]
                    : SPARKLES[RANDOM.nextInt(SPARKLES.length)];
        }
    }

    /** A random colour from the rainbow palette. */
    private static int color() {
        int[] colors = AccentColor.rainbowColors();
        return colors[RANDOM.nextInt(colors.length)];
    }
}
